/*
 * When the MediaPlayer finishes a clip, hands the held activity to VideoActivity.playNext.
 */
package app.core;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
	private VideoActivity activity;

	PlaybackCompletionListener(VideoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCompletion(MediaPlayer mp)
	{
		VideoActivity.playNext(activity);
	}
}
