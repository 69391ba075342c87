/*
 * Turns screen resumes and pauses into stats events and folds them into a JSON batch kept in
 * private preferences between runs. Each EventThread takes its time when built and, once started,
 * is queued on a single worker instead of running as a thread of its own. The worker stores the
 * session keys, then reads, merges and rewrites the batch while holding the tracker's monitor,
 * which the report sender also takes.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Records each screen's resume and pause into the stats batch kept between runs.
 */
final class ActivityTracker
{
	// A resume more than 30 s after the last pause starts a new session.
	private static final long SESSION_GAP = 30000L;
	// Events are recorded one at a time, in the order they happened.
	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	volatile String activityName;

	static SharedPreferences state(Context context)
	{
		// The session keys and the batch share this one file per package.
		return context.getSharedPreferences("stats_" + context.getPackageName(), Context.MODE_PRIVATE);
	}

	static StatsBatch readBatch(SharedPreferences state) throws Exception
	{
		StatsBatch batch = new StatsBatch();
		// A missing batch parses from an empty object, giving an empty batch.
		batch.parse(new JSONObject(state.getString("batch", "{}")));
		return batch;
	}

	static void writeBatch(SharedPreferences state, StatsBatch batch) throws Exception
	{
		JSONObject json = new JSONObject();
		batch.accept(json);
		state.edit().putString("batch", json.toString()).commit();
	}

	/**
	 * Records a resume (type 1), a LaunchEvent when it starts a session, or a pause (type 0), a
	 * TerminateEvent with the time since the resume.
	 */
	final class EventThread extends Thread
	{
		private final Activity activity;
		private final int type;
		/**
		 * Set when the event is built, not when the queue runs it, so queued events keep the times
		 * they happened.
		 */
		private final long time = System.currentTimeMillis();

		EventThread(Activity activity, int type)
		{
			this.activity = activity;
			this.type = type;
		}

		@Override
		public final void start()
		{
			// Queues run() on the single worker instead of starting a thread, so events are
			// written one by one in call order.
			queue.execute(this);
		}

		@Override
		public final void run()
		{
			synchronized (ActivityTracker.this)
			{
				try
				{
					SharedPreferences state = state(activity);
					SharedPreferences.Editor editor = state.edit();
					StatsBatch entries = new StatsBatch();
					String session = state.getString("session_id", null);
					if (type == 1)
					{
						// Example: a resume at 100000 after a pause at 60000 comes 40000 ms later,
						// over the gap, so a launch with session "100000" starts.
						if (session == null || time - state.getLong("pause_ts", 0) > SESSION_GAP)
						{
							session = String.valueOf(time);
							LaunchEvent launch = new LaunchEvent();
							launch.sessionId = session;
							launch.timestamp = time;
							entries.launchEvents.add(launch);
						}
						editor.putString("session_id", session).putLong("resume_ts", time);
					}
					else
					{
						TerminateEvent terminate = new TerminateEvent();
						terminate.sessionId = session;
						terminate.timestamp = time;
						terminate.activity = activity.getClass().getName();
						// Without a stored resume the default is the pause time itself, giving a
						// duration of 0.
						terminate.duration = time - state.getLong("resume_ts", time);
						entries.terminateEvents.add(terminate);
						editor.putLong("pause_ts", time);
					}
					editor.commit();
					StatsBatch kept = readBatch(state);
					kept.merge(entries);
					writeBatch(state, kept);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
