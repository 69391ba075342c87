/*
 * Switches the frame of the owning SelectionItemView to xiangkuang_click.png on focus and back to
 * xiangkuang.png when focus leaves.
 */
package app.core;

import android.view.View;

final class SelectionFocusListener implements View.OnFocusChangeListener
{
	private SelectionItemView selectionView;

	SelectionFocusListener(SelectionItemView selectionView)
	{
		this.selectionView = selectionView;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus) {
			selectionView.frameView.setPic("xiangkuang_click.png");
			return;
		}
		selectionView.frameView.setPic("xiangkuang.png");
	}
}
