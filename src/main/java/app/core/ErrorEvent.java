/*
 * A stats entry that adds a context text to the base session and time, written and read under the
 * "context" key.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error report: the error's text in context.
 */
public final class ErrorEvent extends StatsEventBase implements ResultCallback
{
	public String context;

	private final String keyContext = "context";

	@Override
	public final boolean isDone()
	{
		// A missing context, which parse leaves null, makes the entry not done.
		return context != null && super.isDone();
	}

	@Override
	public final void parse(JSONObject jsonObject)
	{
		super.parse(jsonObject);
		context = jsonObject.optString(keyContext, null);
	}

	@Override
	public final void accept(JSONObject jsonObject) throws JSONException
	{
		jsonObject.put(keyContext, context);
		super.accept(jsonObject);
	}
}
