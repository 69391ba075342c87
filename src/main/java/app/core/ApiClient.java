/*
 * Channel lists, network calls and request signing for the app. The constructor fills channelMap
 * and channelNames from an asset file, while the static methods serve any caller: requestApi and
 * downloadString call download, which submits a ByteFetchTask to one shared four-thread pool and
 * blocks on its result. buildQuery adds client_info from buildClientInfo, signs the parameters
 * with computeSign using an appkey and secret read from the appInfo preferences plus a millisecond
 * timestamp, and joins them into a query string. The executor and the HTTP client are static,
 * created lazily by synchronized getters and shared across threads.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class ApiClient
{
	/**
	 * Map from channel name to its list of id pairs.
	 */
	public HashMap<String, ArrayList<Pair<String,String> > > channelMap = new HashMap<String, ArrayList<Pair<String,String> > >();		//vswf pair 
	/**
	 * Channel names in first-seen order, since channelMap keeps none; each one is also a key of
	 * channelMap.
	 */
	public ArrayList<String> channelNames = new ArrayList<String>();
	private static DefaultHttpClient httpClient;	
	private static ExecutorService executor;		//single instance for thread pool
	
	/**
	 * Each line of vswf.list must read name@first@second; a line that splits into any other count
	 * is skipped. E.g. "news@a1@b2" adds the pair (a1, b2) under news, creating the channel on its
	 * first line. If the asset cannot be read, both collections stay empty.
	 */
	public ApiClient(Activity act) 
	{
		String content = null;
		try 
		{
			//read vswf pair from assets file
			AssetManager assets = act.getAssets();
			InputStream is = assets.open("vswf.list");
			byte[] b = new byte[is.available()];
			is.read(b);
			content = EncodingUtils.getString(b, "UTF-8");
			is.close();
		}
		catch(IOException e)
		{
			content = null;
		}
		if(content == null)
		{
			return;
		}
		
		// Splitting on \n alone is enough because trim below also strips a trailing \r.
		String[] lines = content.split("[\\n]");
		for(String line: lines)
		{
			line = line.trim();
			String[] pair = line.split("@");
			if(pair==null || pair.length !=3) continue;
			//initialize vswf list
			if(channelMap.get(pair[0]) == null)
			{
				channelNames.add(pair[0]);
				channelMap.put(pair[0], new ArrayList<Pair<String,String> >());
			}
			ArrayList<Pair<String,String> > plist  = channelMap.get(pair[0]);
			if(plist == null) continue;
			plist.add(new Pair<String,String>(pair[1],pair[2]));
		}
	}

	public ApiClient() 
	{
	}
	
	/**
	 * Blocks on get() of the value returned by JsonFetchTask.execute, so the caller waits for the
	 * fetch; returns null for a null URL and for any exception, including a result that is not a
	 * JSONObject.
	 */
	public static JSONObject fetchJson(String url) 
	{
		if(url == null || url == "") return null;
		try 
		{
			JsonFetchTask fetchTask = new JsonFetchTask();
			return (JSONObject) fetchTask.execute(url).get();
		} 
		catch (Exception e) 
		{
			return null;
		}
	}
	
	/**
	 * Stores one string in the named private preferences file with a synchronous commit; failures
	 * are only printed.
	 */
	public static void savePreference(String fileName, Context context,
			String key, String value) 
	{
		try 
		{
			SharedPreferences preference = context.getSharedPreferences(
					fileName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString(key, value);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized static ExecutorService getExecutor() 
	{
		if (executor == null)
			executor = Executors.newFixedThreadPool(4);
		return executor;
	}

	/**
	 * Blocks the calling thread until the task finishes; returns null if the wait is interrupted
	 * or the task throws.
	 */
	private static byte[] download(String url)
	{
		ByteFetchTask task = new ByteFetchTask(url, null, null);
		Future<byte[]> res = ApiClient.getExecutor().submit(task);
		byte[] ret = null;
		try 
		{
			ret = res.get();
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		} 
		catch (ExecutionException e) 
		{
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the fixed error JSON text when download gives null or zero bytes, so the result is
	 * never null.
	 */
	private static String downloadString(String url)
	{
		String errJson = "{\"err\":\"network error\",\"errno\":\"000001\",\"api\":\"api\"}";		
		String jsonstr = errJson;
		try 
		{
			byte[] b = download(url);
			if (b != null && b.length > 0)
				jsonstr = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return jsonstr;
	}
	
	/**
	 * Built once: HTTP/1.1, UTF-8 content, expect-continue on, 20000 ms connect and socket
	 * timeouts, and a thread-safe connection manager with http on 80 and https on 443, so one
	 * client can serve several threads.
	 */
	public static synchronized DefaultHttpClient getHttpClient()
	{
		if (httpClient == null) 
		{
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params,
					"UTF-8");
			HttpProtocolParams.setUseExpectContinue(params, true);
			params.setParameter("http.connection.timeout", 20000);
			params.setParameter("http.socket.timeout", 20000);
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));
			ThreadSafeClientConnManager conMgr = new ThreadSafeClientConnManager(
					params, schReg);
			httpClient = new DefaultHttpClient(conMgr, params);
		}
		return httpClient;
	}
	
	/**
	 * Returns the parsed response, the error JSON when nothing was downloaded, or null when the
	 * text is not a JSON object. For the two api names checked below, a failure also sends a
	 * signed log request carrying the encoded URL and exception text, on this thread and with its
	 * result ignored.
	 */
	public static JSONObject requestApi(Context context, String url,String apiName) 
	{
		String errJson = "{\"err\":\"network error\",\"errno\":\"000001\",\"api\":\"api\"}";
		JSONObject json = null;
		try 
		{
			String jsonstr = errJson;
			byte[] b = download(url);
			if (b != null && b.length > 0)
				jsonstr = new String(b, "UTF-8");
			JSONTokener jsonParser = new JSONTokener(jsonstr);
			// nextValue gives a JSONArray or String for other text; the cast then throws before
			// assignment, leaving json null.
			json = (JSONObject) jsonParser.nextValue();
			// The error JSON's api value is nonempty, so it is replaced by apiName; a response
			// with no api field is left without one.
			if (!json.optString("api").equals(""))
				json.put("api", apiName);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			if ("getFTPAddress".equals(apiName) || "updateVideoInfo".equals(apiName)) 
			{
				JSONObject paramsJson = buildErrorJson(e.toString());
				ArrayList<String> arrayParams = new ArrayList<String>();
				arrayParams.add("host=" + URLEncoder.encode(url));
				arrayParams.add("msg=" + URLEncoder.encode(paramsJson.toString()));
				
				String newurl = "http://oapi.56.com/service/log.json";
				String deviceQuery = ApiClient.buildQuery(context, arrayParams);
				newurl = newurl + "?" + deviceQuery;
				downloadString(newurl);
			}
		}
		return json;
	}
	
	/**
	 * Returns "" instead of null for a missing key, so callers can concatenate the result.
	 */
	static String readPreference(String fileName, Context context,String key) 
	{
		SharedPreferences preference = context.getSharedPreferences(fileName,Context.MODE_PRIVATE);
		if (null == preference)
			return "";
		String value = preference.getString(key, null);
		if (value == null)
			return "";
		return value;
	}
	
	/**
	 * Mutates the caller's list: it gains client_info, is sorted by computeSign, then gets appkey,
	 * sign and ts appended unsorted. E.g. [vid=7] becomes
	 * "client_info=...&vid=7&appkey=K&sign=S&ts=T", since client_info sorts before vid.
	 */
	public static String buildQuery(Context context, 
			ArrayList<String> arrayParams) 
	{// 添加客户端相关信息
		arrayParams.add("client_info="
				+ URLEncoder.encode(buildClientInfo(context)
						.toString()));

		// 添加应用验证信息
		String appkey = ApiClient.readPreference("appInfo", context,
				"appkey");
		String secret = ApiClient.readPreference("appInfo", context,
				"secret");
		String timestamp = String.valueOf(System.currentTimeMillis());

		// 获取签名
		ArrayList<String> arraySecretsKey = new ArrayList<String>();
		arraySecretsKey.add(appkey);
		arraySecretsKey.add(secret);
		arraySecretsKey.add(timestamp);
		String sign = computeSign(arrayParams, arraySecretsKey);

		// Added after signing, so appkey, sign and ts are not among the signed parameters.
		arrayParams.add("appkey=" + appkey);
		arrayParams.add("sign=" + sign);
		arrayParams.add("ts=" + timestamp);

		String query = "";
		for (String param : arrayParams) {
			query += "&";
			query += param;
		}
		return query.substring(1);
	}
	
	/**
	 * Several fields fall back to a placeholder word when null or empty. The value stored in imei
	 * and used as uniqid comes from getSimSerialNumber.
	 */
	public static JSONObject buildClientInfo(Context context) 
	{
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tm.getSimSerialNumber();
		if (null == imei || imei.equals("")) 
			imei = "imei";
		
		String model = android.os.Build.MODEL;
		if (model == null || model.equals(""))
			model = "model";

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String mac = wm.getConnectionInfo().getMacAddress();
		if (mac == null || mac.equals(""))
			mac = "mac";

		mac = mac.replaceAll(":", "-");
		String uniqid = imei;
		if (uniqid.equals(""))
			uniqid = mac;

		JSONObject jo = new JSONObject();
		String os = "android";

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		String screen = dm.widthPixels + "x" + dm.heightPixels;

		String op = tm.getSimOperator();
		if (op == null || op.equals(""))
			op = "op";

		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		String net_type = "none";
		// wifi when the Wi-Fi network is connected, cellular otherwise even with no connection,
		// none only when the service is missing.
		if (cm == null) {
			net_type = "none";
		} else if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState()
				.equals(NetworkInfo.State.CONNECTED)) {
			net_type = "wifi";
		} else {
			net_type = "cellular";
		}
		String os_info = "android " + android.os.Build.VERSION.RELEASE;
		if (os_info == null || "".equals(os_info))
			os_info = "os_info";

		try {
			jo.put("model", model);
			jo.put("uniqid", uniqid);
			jo.put("mac", mac);
			jo.put("screen", screen);
			jo.put("os", os);
			jo.put("os_info", os_info);
			jo.put("from", "10000");
			jo.put("op", op);
			jo.put("product", "sdk");
			jo.put("net_type", net_type);
			jo.put("version", "1.0.1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (jo.length() > 0) {
			return jo;
		} else {
			return null;
		}
	}
	
	/**
	 * Sorts arrayParams in place, joins it with "&" and hashes it, then appends
	 * "#appkey#secret#ts" to that hex digest and hashes again. E.g. [b=2, a=1] gives
	 * md5(md5("a=1&b=2") + "#K#S#T"). With no params the inner hash is skipped, so only the "#"
	 * part is hashed.
	 */
	private static String computeSign(ArrayList<String> arrayParams,ArrayList<String> arraySecretsKey) 
	{
		String sign = "";

		// 对数组排序
		Collections.sort(arrayParams);

		for (String param : arrayParams) {
			sign += "&";
			sign += param;
		}
		if (sign.length() > 0) {
			sign = ApiClient.md5(sign.substring(1));
		}

		for (String param : arraySecretsKey) {
			sign += "#";
			sign += param;
		}
		sign = ApiClient.md5(sign);

		return sign;
	}
	
	/**
	 * Lowercase 32-character hex MD5 of the UTF-8 bytes, each byte padded to two digits (0x0A
	 * gives "0a"); returns "" only if no MD5 digest is available.
	 */
	private static String md5(String str) 
	{
		MessageDigest mdTemp = null;
		try 
		{
			mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.reset();
			mdTemp.update(str.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mdTemp != null) {
			byte[] md = mdTemp.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < md.length; i++) {
				String s = Integer.toHexString(md[i] & 0xFF);
				if (s.length() == 1) {
					sb.append("0").append(s);
				} else {
					sb.append(s);
				}
			}
			return sb.toString().toLowerCase();
		} else {
			return "";
		}
	}
	
	/**
	 * Builds an unsigned URL whose single client_info parameter holds the device JSON plus appkey,
	 * ts and api.
	 */
	public static String buildActiveUrl(Context context, String appKey) {
		ArrayList<String> arrayParams = new ArrayList<String>();
		JSONObject client_info = buildClientInfo(context);
		String timeStamp = String.valueOf(System.currentTimeMillis());

		try {
			client_info.put("appkey", appKey);
			client_info.put("ts", timeStamp);
			client_info.put("api", "open_active");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		arrayParams.add("client_info="
				+ URLEncoder.encode(client_info.toString()));
		String query = "";
		for (String param : arrayParams) {
			query += "&";
			query += param;
		}
		String url = "http://piwik.v-56.com/open_active.gif?" + query.substring(1);
		return url;
	}
	
	/**
	 * putOpt skips null values, so params is never stored and the object holds only exception, and
	 * only when error is non-null.
	 */
	private static JSONObject buildErrorJson(String error) 
	{
		JSONObject paramsJson = new JSONObject();
		try 
		{
			paramsJson.putOpt("exception", error);
			paramsJson.putOpt("params", null);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return paramsJson;
	}
}
