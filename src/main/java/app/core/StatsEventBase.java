/*
 * Base of the stats entries: writes and reads session_id and ts on a JSONObject, and counts an
 * entry as done only when both are set.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields every stats entry shares: its session and its time in milliseconds.
 */
public class StatsEventBase
{
	public String sessionId;
	public long timestamp;

	private final String keySession = "session_id";
	private final String keyTs = "ts";

	/**
	 * A missing field stays unset, so isDone() rejects the entry.
	 */
	public void parse(JSONObject jsonObject)
	{
		sessionId = jsonObject.optString(keySession, null);
		timestamp = jsonObject.optLong(keyTs);
	}

	public void accept(JSONObject jsonObject) throws JSONException
	{
		jsonObject.put(keySession, sessionId);
		jsonObject.put(keyTs, timestamp);
	}

	public boolean isDone()
	{
		// A timestamp of 0, which parse leaves for a missing ts, fails here.
		return sessionId != null && timestamp > 0;
	}
}
