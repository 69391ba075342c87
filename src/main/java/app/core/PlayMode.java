/*
 * Stores the play mode as an int in its own preferences file, and a mode never set reads as 0, in
 * order.
 */
package app.core;

import android.content.Context;

/**
 * The stored play mode: 0 plays in order, REPEAT_ONE repeats the episode, SHUFFLE picks at random.
 */
final class PlayMode
{
	static final int REPEAT_ONE = 1;
	static final int SHUFFLE = 2;

	static int get(Context context)
	{
		return context.getSharedPreferences("playmode", Context.MODE_PRIVATE).getInt("mode", 0);
	}

	static void set(Context context, int mode)
	{
		context.getSharedPreferences("playmode", Context.MODE_PRIVATE).edit().putInt("mode", mode).commit();
	}
}
