/*
 * Opens a topic's episodes when its tile is clicked; the tile's context must be the MainActivity,
 * or the cast fails.
 */
package app.core;

import android.view.View;

final class TopicClickListener implements View.OnClickListener
{
	private TopicItemView topicView;
	private String topic;

	TopicClickListener(TopicItemView topicView, String topic)
	{
		this.topicView = topicView;
		this.topic = topic;
	}

	@Override
	public final void onClick(View v)
	{
		((MainActivity) topicView.getContext()).showSelections(topicView, topic);
	}
}
