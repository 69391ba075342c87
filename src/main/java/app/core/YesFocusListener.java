/*
 * Focus listener that shows yes_a.png while its PicImageView holds focus and yes_n.png after it
 * loses focus. The view must be a PicImageView.
 */
package app.core;

import android.view.View;

final class YesFocusListener implements View.OnFocusChangeListener
{
	private MainActivity activity;

	YesFocusListener(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus) {
			((PicImageView) v).setPic("yes_a.png");
			return;
		}
		((PicImageView) v).setPic("yes_n.png");
	}
}
