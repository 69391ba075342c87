/*
 * Adds the screen's class name and its time on screen, under activity and du, to the base fields.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pause of a screen: its activity name and the time spent on it in du.
 */
public final class TerminateEvent extends StatsEventBase implements ResultCallback
{
	public String activity;
	/**
	 * -1 marks an unknown duration: parse uses it for a missing du and isDone rejects it, while 0
	 * is valid.
	 */
	public long duration = -1;

	private final String keyActivity = "activity";
	private final String keyDu = "du";

	@Override
	public final boolean isDone()
	{
		return activity != null && duration >= 0 && super.isDone();
	}

	@Override
	public final void parse(JSONObject jsonObject)
	{
		super.parse(jsonObject);
		activity = jsonObject.optString(keyActivity, null);
		duration = jsonObject.optLong(keyDu, -1);
	}

	@Override
	public final void accept(JSONObject jsonObject) throws JSONException
	{
		jsonObject.put(keyActivity, activity);
		jsonObject.put(keyDu, duration);
		super.accept(jsonObject);
	}
}
