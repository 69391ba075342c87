/*
 * A MediaController for the player, where useFastForward decides whether the fast-forward and
 * rewind buttons are shown.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.widget.MediaController;

/**
 * The player's controller for the held activity.
 */
final class PlaybackController extends MediaController
{
	PlaybackController(Context context, Activity activity, boolean useFastForward)
	{
		super(context, useFastForward);
	}
}
