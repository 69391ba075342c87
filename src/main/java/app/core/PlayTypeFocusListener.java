/*
 * Toggles the play-mode tile's clickOverlay as focus moves, using GONE rather than INVISIBLE so
 * the hidden overlay takes no layout space.
 */
package app.core;

import android.view.View;

final class PlayTypeFocusListener implements View.OnFocusChangeListener
{
	private PlayTypeView playTypeView;

	PlayTypeFocusListener(PlayTypeView playTypeView)
	{
		this.playTypeView = playTypeView;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus)
	{
		// The highlight shows only while the tile has focus.
		playTypeView.clickOverlay.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
	}
}
