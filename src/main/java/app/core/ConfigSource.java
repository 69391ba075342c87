/*
 * Groups stats records under one key and writes them as a JSON array, each record wrapped in a
 * ConfigJsonObject that also receives this group.
 */
package app.core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ekv group: its key and its records, written as {key: [record, ...]}.
 */
final class ConfigSource implements ResultCallback
{
	String key;
	final ArrayList<StatsRecord> items = new ArrayList<StatsRecord>();

	/**
	 * Done with a key and at least one record, every record done.
	 */
	@Override
	public final boolean isDone()
	{
		// An empty group counts as not done, just like a missing key.
		if (key == null || items.isEmpty())
		{
			return false;
		}
		for (StatsRecord record : items)
		{
			if (!record.isDone())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public final void accept(JSONObject obj) throws JSONException
	{
		JSONArray records = new JSONArray();
		for (StatsRecord record : items)
		{
			records.put(new ConfigJsonObject(this, record));
		}
		obj.put(key, records);
	}
}
