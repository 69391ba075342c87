/*
 * Builds the home screen from nested full-screen ContainerLayouts: a root holding a content layer
 * with the play-mode tile and a topic grid. Choosing a topic adds an episode grid over the hidden
 * topic grid, and Back unwinds these layers. The quit question is a third layer on the root; while
 * it shows, the content layer is blocked from focus and the earlier focus is saved for restoring.
 * Resume and pause are reported to OnlineConfig.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Main screen: one tile per topic and the play-mode tile. A topic shows its episodes, and Back asks
 * before leaving.
 */
public class MainActivity extends Activity
{
	private ContainerLayout rootLayout;
	private ContainerLayout contentLayout;
	private ItemGridView topicGrid;
	private ItemGridView selectionGrid;
	private View selectedTopic;
	private ContainerLayout quitView;
	private View questionFocus;
	private ApiClient client;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		client = new ApiClient(this);
		rootLayout = new ContainerLayout(this);
		// setFullScreen has to come before any createLayoutParams call on this layout, since the
		// fractions are taken of its width and height.
		rootLayout.setFullScreen();
		setContentView(rootLayout);
		contentLayout = new ContainerLayout(this);
		contentLayout.setLayoutParams(rootLayout.createLayoutParams(0.0, 0.0, 1.0, 1.0));
		contentLayout.setFullScreen();
		rootLayout.addView(contentLayout);

		PlayTypeView playType = new PlayTypeView(this);
		playType.setLayoutParams(contentLayout.createLayoutParams(0.85, 0.05, 0.1, 0.15));
		contentLayout.addView(playType);
		topicGrid = addGrid();
		for (String topic : client.channelNames)
			topicGrid.addItem(new TopicItemView(this, topic));
		// Posted so that focus is asked for after onCreate returns and the grid is attached.
		topicGrid.post(topicGrid::requestFocus);
	}

	private ItemGridView addGrid()
	{
		ItemGridView grid = new ItemGridView(this);
		// Every grid covers the same area, 90% wide and 70% high below the top quarter, with items
		// a fifth of the width by a quarter of the height.
		grid.setLP(contentLayout.createLayoutParams(0.05, 0.25, 0.9, 0.7));
		grid.setItemSize(contentLayout.width * 0.2, contentLayout.height * 0.25);
		contentLayout.addView(grid);
		return grid;
	}

	/**
	 * Replaces the topic tiles with one tile per episode of the tile's topic.
	 */
	final void showSelections(TopicItemView tile, String topic)
	{
		selectedTopic = tile;
		selectionGrid = addGrid();
		List<?> videos = client.channelMap.get(topic);
		for (int i = 0; i < videos.size(); i++)
			selectionGrid.addItem(new SelectionItemView(this, topic, i));
		// The topic grid is only hidden, not removed, so Back can show it again and refocus the
		// chosen tile.
		topicGrid.setVisibility(View.GONE);
		selectionGrid.post(selectionGrid::requestFocus);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		OnlineConfig.reportInBackground(this);
		OnlineConfig.reportResume(this);
	}

	@Override
	protected void onPause()
	{
		OnlineConfig.reportPause(this);
		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the question, then the episodes, and only then asks before leaving.
		if (quitView != null) {
			closeQuestion();
		} else if (selectionGrid != null) {
			contentLayout.removeView(selectionGrid);
			selectionGrid = null;
			topicGrid.setVisibility(View.VISIBLE);
			selectedTopic.requestFocus();
		} else {
			showQuestion();
		}
	}

	private void showQuestion()
	{
		// Saved so that closeQuestion can give focus back to whatever had it; it may be null.
		questionFocus = getWindow().getDecorView().findFocus();
		quitView = new ContainerLayout(this);
		quitView.setLayoutParams(rootLayout.createLayoutParams(0.0, 0.0, 1.0, 1.0));
		quitView.setFullScreen();
		quitView.setBackgroundColor(0xc0000000);
		addChoice("yes_n.png", 0.3, new YesFocusListener(this), v -> finish());
		PicImageView noView = addChoice("no_n.png", 0.55, new NoFocusListener(this), v -> closeQuestion());
		rootLayout.addView(quitView);
		// The screen behind the question takes no focus until it closes.
		contentLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		// No takes focus first, so pressing OK straight away only closes the question.
		noView.requestFocus();
	}

	private PicImageView addChoice(String pic, double x, View.OnFocusChangeListener focus, View.OnClickListener click)
	{
		PicImageView choice = new PicImageView(this, pic);
		choice.setLayoutParams(quitView.createLayoutParams(x, 0.4, 0.15, 0.15));
		choice.setFocusable(true);
		choice.setOnFocusChangeListener(focus);
		choice.setOnClickListener(click);
		quitView.addView(choice);
		return choice;
	}

	private void closeQuestion()
	{
		rootLayout.removeView(quitView);
		quitView = null;
		// Undoes the focus block set in showQuestion; without it the home screen could not take
		// focus again.
		contentLayout.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		if (questionFocus != null) questionFocus.requestFocus();
	}
}
