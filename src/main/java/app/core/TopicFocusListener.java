/*
 * Swaps a topic tile's frame between the highlighted and the plain picture as focus comes and
 * goes.
 */
package app.core;

import android.view.View;

final class TopicFocusListener implements View.OnFocusChangeListener
{
	private TopicItemView topicView;

	TopicFocusListener(TopicItemView topicView)
	{
		this.topicView = topicView;
	}

	@Override
	public final void onFocusChange(View v, boolean hasFocus)
	{
		if (hasFocus) {
			topicView.picView.setPic("xiangkuang_click.png");
			return;
		}
		topicView.picView.setPic("xiangkuang.png");
	}
}
