/*
 * Static hooks through which activities report resume, pause and background events, plus a reader
 * for stored online settings. One shared tracker keeps the class name of the last resumed
 * activity, and the static block gives the reporter that same tracker. Each report runs on a new
 * thread, and an exception while starting one is swallowed.
 */
package app.core;

import android.app.Activity;
import android.content.SharedPreferences;

public final class OnlineConfig 
{
	private final static ActivityTracker tracker = new ActivityTracker();
	private final static ReportRunner reporter  = new ReportRunner();
	static
	{
		reporter.tracker = OnlineConfig.tracker;
	}
	public static void reportPause(Activity unit)
	{
		if(unit == null) return;
		try
		{
			//only the activity that was resumed last reports its pause
			if(!unit.getClass().getName().equals(tracker.activityName)) return;
			tracker.new EventThread(unit, 0).start();
		}
		catch(Exception e)
		{
		}
	}
	public static void reportResume(Activity unit)
	{
		try
		{
			if(unit != null)
				tracker.activityName = unit.getClass().getName();
			// Resume is reported even for a null unit, leaving the stored name unchanged.
			tracker.new EventThread(unit, 1).start();
		}
		catch(Exception e)
		{
		}
	}
	
	public static void reportInBackground(Activity activity)
	{
		if(activity == null) return;
		try
		{
			new Thread(reporter.new ReportTask(activity)).start();
		}
		catch(Exception e)
		{
		}
	}
	public static String getSetting(Activity activity,String key)
	{
		SharedPreferences sp = settings(activity);
		return sp.getString(key, "");
	}

	/**
	 * Where the online settings are kept; ReportRunner stores the collector's settings here.
	 */
	static SharedPreferences settings(Activity activity)
	{
		return activity.getSharedPreferences("mobclick_agent_online_setting_" + activity.getPackageName(), 0);
	}
}
