/*
 * One record inside an ekv group. accept writes id, ts, du only when positive, and each extra
 * param as a top-level key. isDone needs an id, a positive timestamp and at least one param.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class StatsRecord implements ResultCallback
{
	public String id;
	public long timestamp = 0;
	public long duration = 0;
	public final HashMap<String, String> params = new HashMap<String, String>();
	private final String keyId = "id";
	private final String keyTs = "ts";
	private final String keyDu = "du";

	@Override
	public final void accept(JSONObject obj)
	{
		try
		{
			obj.put(keyId, id);
			obj.put(keyTs, timestamp);
			if (duration > 0)
			{
				obj.put(keyDu, duration);
			}
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				obj.put(entry.getKey(), entry.getValue());
			}
		}
		catch (Exception ex)
		{
			// A failed put leaves the keys already written in obj.
			ex.printStackTrace();
		}
	}

	@Override
	public final boolean isDone()
	{
		if (id == null || timestamp <= 0)
		{
			return false;
		}

		// A record with only id and ts, and no extra keys, is treated as incomplete.
		return !params.isEmpty();
	}
}
