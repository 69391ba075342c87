/*
 * Sends every player error to VideoActivity.showNetworkError, whatever its codes.
 */
package app.core;

import android.media.MediaPlayer;

/**
 * A player error shows the network error, so the progress task replays the episode once the network
 * answers.
 */
final class ErrorListener implements MediaPlayer.OnErrorListener
{
	private VideoActivity activity;

	ErrorListener(VideoActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onError(MediaPlayer mp, int what, int extra)
	{
		VideoActivity.showNetworkError(activity);
		// True marks the error handled, so the player does not go on to call its completion
		// listener.
		return true;
	}
}
