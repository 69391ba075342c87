/*
 * A name and count pair; the JSON constructor reads index 0 as the name and index 1 as the count.
 */
package app.core;

import org.json.JSONArray;
import org.json.JSONException;

public final class NamedCount {
	public String name;
	public int count;

	public NamedCount() {
	}

	public NamedCount(JSONArray jsonArray) throws JSONException {
		name = jsonArray.getString(0);
		count = jsonArray.getInt(1);
	}
}
