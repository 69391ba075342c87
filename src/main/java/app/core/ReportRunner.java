/*
 * Builds one JSON report with a header of appkey, client info and the last activity name, plus the
 * kept batch as body, and posts it with ByteFetchTask. On an ok answer it empties the batch and
 * copies the answer's settings into OnlineConfig's preferences. The whole task holds the monitor
 * of tracker, which an EventThread of that tracker also holds while writing.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Sends the kept stats batch to the usage collector and stores the online settings it answers with.
 */
final class ReportRunner
{
	private static final String COLLECTOR_URL = "http://stats.example/app_logs";
	ActivityTracker tracker;

	/**
	 * Sends a done batch with the saved appkey and client info. The batch is emptied once the
	 * collector answers status ok, and kept for the next send otherwise.
	 */
	final class ReportTask implements Runnable
	{
		private final Activity activity;

		ReportTask(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Holding the lock through the send makes events recorded meanwhile wait, so clearing
			// the batch cannot drop one written after it was read.
			synchronized (tracker)
			{
				try
				{
					SharedPreferences state = ActivityTracker.state(activity);
					StatsBatch batch = ActivityTracker.readBatch(state);
					// A batch that is not done is neither sent nor cleared and stays for a later
					// run.
					if (!batch.isDone()) return;
					JSONObject header = new JSONObject();
					header.put("appkey", ApiClient.readPreference("appInfo", activity, "appkey"));
					header.put("client_info", new JSONObject(activity.getSharedPreferences("clientInfo", 0).getString("clientInfo", "{}")));
					header.put("activity", tracker.activityName);
					JSONObject body = new JSONObject();
					batch.accept(body);
					String report = new JSONObject().put("header", header).put("body", body).toString();
					byte[] answer = new ByteFetchTask(COLLECTOR_URL, report, "application/json").call();
					JSONObject result = new JSONObject(new String(answer, "UTF-8"));
					if (!"ok".equals(result.optString("status"))) return;
					batch.clearAll();
					ActivityTracker.writeBatch(state, batch);
					JSONObject settings = result.optJSONObject("settings");
					if (settings == null) return;
					SharedPreferences.Editor editor = OnlineConfig.settings(activity).edit();
					for (Iterator<String> keys = settings.keys(); keys.hasNext();)
					{
						String key = keys.next();
						// Every value is stored through getString, so numbers and booleans are
						// kept as their text.
						editor.putString(key, settings.getString(key));
					}
					editor.commit();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
