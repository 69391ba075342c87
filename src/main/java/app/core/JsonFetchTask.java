/*
 * Runs one background GET of a URL and decodes the answer as UTF-8 JSON.
 */
package app.core;

import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Params: [0] is the URL string. The result is the answer parsed as a JSONObject, null on any
 * failure.
 */
final class JsonFetchTask extends AsyncTask {
	@Override
	protected final Object doInBackground(Object... params) {
		try {
			// A connection failure and an answer that is not a JSON object both end as null.
			return new JSONObject(new String(new ByteFetchTask((String) params[0], null, null).call(), "UTF-8"));
		} catch (Exception ex) {
			return null;
		}
	}
}
