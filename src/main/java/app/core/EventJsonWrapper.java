/*
 * A JSONObject that fills itself at construction by asking the given entry to write its fields
 * into it.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON object that one entry of a batch writes itself into.
 */
final class EventJsonWrapper extends JSONObject
{
	EventJsonWrapper(StatsBatch batch, ResultCallback entry) throws JSONException
	{
		super();
		entry.accept(this);
	}
}
