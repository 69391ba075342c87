/*
 * Tagged event that extends StatsEventBase. parse reads the base fields first, then tag and acc as
 * required and label and du as optional, and accept writes them back. isDone adds its own checks
 * in front of the base class's.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatsTaggedEvent extends StatsEventBase implements ResultCallback
{
	private String tag;
	private String label;
	private int acc;
	private long du;

	private final String keyTag = "tag";
	private final String keyLabel = "label";
	private final String keyAcc = "acc";
	private final String keyDu = "du";

	@Override
	public final boolean isDone()
	{
		if (tag == null)
		{
			return false;
		}
		// acc must be in 1..10000.
		if (acc <= 0 || acc > 10000)
		{
			return false;
		}
		return super.isDone();
	}

	@Override
	public final void parse(JSONObject jsonObject)
	{
		if (jsonObject == null)
		{
			return;
		}

		try
		{
			super.parse(jsonObject);
			// A missing tag or acc throws into the catch below, leaving tag null or acc 0, so
			// isDone then rejects the event.
			tag = jsonObject.getString(keyTag);
			if (jsonObject.has(keyLabel))
			{
				label = jsonObject.getString(keyLabel);
			}
			acc = jsonObject.getInt(keyAcc);
			if (jsonObject.has(keyDu))
			{
				du = jsonObject.getLong(keyDu);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public final void accept(JSONObject jsonObject) throws JSONException
	{
		jsonObject.put(keyTag, tag);
		jsonObject.put(keyAcc, acc);
		if (label != null)
		{
			jsonObject.put(keyLabel, label);
		}
		// A du of 0 or less is left out, matching a du that was never read.
		if (du > 0)
		{
			jsonObject.put(keyDu, du);
		}
		// Base fields are written after this class's own keys.
		super.accept(jsonObject);
	}

}
