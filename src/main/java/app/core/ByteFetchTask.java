/*
 * Performs one blocking HTTP request on the shared client and returns the raw answer bytes, which
 * JsonFetchTask and the report task then decode.
 */
package app.core;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/**
 * Fetches the bytes of url with the shared client: a GET, or a POST of body as contentType when body
 * is given. The answer's bytes come back whatever its status; a failed connection throws.
 */
final class ByteFetchTask implements Callable<byte[]>
{
	private String url;
	private String body;
	private String contentType;

	ByteFetchTask(String url, String body, String contentType)
	{
		this.url = url;
		this.body = body;
		this.contentType = contentType;
	}

	@Override
	public final byte[] call() throws Exception
	{
		HttpUriRequest request = new HttpGet(url);
		if (body != null)
		{
			HttpPost post = new HttpPost(url);
			// The body is encoded as UTF-8 whatever the content type names.
			post.setEntity(new StringEntity(body, "UTF-8"));
			post.setHeader("Content-Type", contentType);
			request = post;
		}
		// Blocks the calling thread until the answer arrives.
		HttpResponse response = ApiClient.getHttpClient().execute(request);
		return EntityUtils.toByteArray(response.getEntity());
	}
}
