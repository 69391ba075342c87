/*
 * Callback that says whether it is done and accepts a JSON result.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResultCallback 
{
	public abstract boolean isDone();
	public abstract void accept(JSONObject json) throws JSONException;
}
