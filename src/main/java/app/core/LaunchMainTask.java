/*
 * Runnable that opens MainActivity from the given LoadingActivity, then finishes that activity so
 * it leaves the back stack.
 */
package app.core;

import android.content.Intent;

import com.valreno.bbxxm.LoadingActivity;

public final class LaunchMainTask implements Runnable
{
	private LoadingActivity activity;

	public LaunchMainTask(LoadingActivity actv)
	{
		activity = actv;
	}

	@Override
	public final void run()
	{
		Intent mainIntent = new Intent(activity, MainActivity.class);
		activity.startActivity(mainIntent);
		activity.finish();
	}
}
