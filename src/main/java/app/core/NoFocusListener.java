/*
 * Focus listener that shows no_a.png while its PicImageView holds focus and no_n.png after it
 * loses focus. The view must be a PicImageView.
 */
package app.core;

import android.view.View;

final class NoFocusListener implements View.OnFocusChangeListener
{
	private MainActivity activity;

	NoFocusListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus) {
			((PicImageView) v).setPic("no_a.png");
			return;
		}
		((PicImageView) v).setPic("no_n.png");
	}
}
