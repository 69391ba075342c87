/*
 * Stand-in server, not the real services. It plays every outside service the app names, on a
 * loopback port that the app reaches as an HTTP proxy, so the app keeps its URLs:
 *   /open_active.gif    activation: records the client info
 *   /video/mobile.json  video API: checks the sign as ApiClient.buildQuery makes it, answers the vid's files
 *   /service/log.json   error log: checks the sign, records the report
 *   /tvgate.php         gateway: checks sign and extime as VideoActivity.getVideoUri makes them
 *   /swf/<id>.json      the document the gateway names
 *   /app_logs           usage collector: records each batch, answers with its online settings
 * The catalogue below is its own; the ids in assets/vswf.list point into it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ApiClient;

public final class StandInServer {
    // The app key and secret that the app is registered with, and the gateway's password and program.
    static final String APP_KEY = "YOUR_APP_KEY", APP_SECRET = "YOUR_APP_SECRET";
    static final String GATEWAY_SECRET = "YOUR_GATEWAY_SECRET", GATEWAY_PROGRAM = "2345";
    // vid -> its files on the video host. 90004 is not here: only the gateway knows that episode.
    static final Map<String, String> VIDEOS = Map.of(
            "90001", "nor.mp4 hd.mp4 hd_super.mp4", "90002", "hd.mp4 hd_x.mp4 nor.flv", "90003", "hd_super.mp4",
            "90101", "hd.mp4", "90102", "hd_super.mp4", "90103", "hd.mp4",
            "90201", "hd.mp4", "90202", "hd.mp4", "90203", "hd_super.mp4");
    // swf ids that the gateway knows
    static final List<String> SWF_IDS = List.of("100101", "100102", "100103", "100104",
            "200101", "200102", "200103", "300101", "300102", "300103");

    public final List<String> activations = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> errorReports = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> batches = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> settings;
    private final HttpServer server;

    public StandInServer(Map<String, String> settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points the app's shared client, and anything that opens a URL itself, at this server. */
    public void proxyTheApp() {
        int port = server.getAddress().getPort();
        ApiClient.getHttpClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", port));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JSONObject answer;
        try {
            if (path.equals("/open_active.gif")) {
                activations.add(q.get("client_info"));
                answer = new JSONObject().put("status", "ok");
            } else if (path.equals("/video/mobile.json")) {
                String files = VIDEOS.get(q.get("vid"));
                if (!signed(raw, q)) answer = error("invalid sign", "000403");
                else if (files == null) answer = error("no such video", "000404");
                else {
                    JSONArray rfiles = new JSONArray();
                    for (String file : files.split(" "))
                        rfiles.put(new JSONObject().put("url", "http://v.example/" + q.get("vid") + "_" + file));
                    answer = new JSONObject().put("info", new JSONObject().put("rfiles", rfiles));
                }
            } else if (path.equals("/service/log.json")) {
                if (!signed(raw, q)) answer = error("invalid sign", "000403");
                else {
                    errorReports.add(new JSONObject().put("host", q.get("host")).put("msg", new JSONObject(q.get("msg"))));
                    answer = new JSONObject().put("status", "ok");
                }
            } else if (path.equals("/tvgate.php")) {
                String vid = q.get("vid");
                long extime = Long.parseLong(q.get("extime"));
                String sign = md5(md5(vid) + GATEWAY_PROGRAM + GATEWAY_SECRET + extime);
                if (!sign.equals(q.get("sign")) || extime * 1000 < System.currentTimeMillis()) answer = error("invalid sign", "000403");
                else if (!SWF_IDS.contains(vid)) answer = error("no such video", "000404");
                else answer = new JSONObject().put("url", "http://doc.example/swf/" + vid + ".json")
                        .put("xpath", new JSONArray("[{type:object,name:data},{type:array,name:clips},{type:string,name:src}]"))
                        .put("contains", new JSONArray().put(".mp4"));
            } else if (path.startsWith("/swf/") && SWF_IDS.contains(path.substring(5).replace(".json", ""))) {
                String id = path.substring(5).replace(".json", "");
                answer = new JSONObject().put("data", new JSONObject().put("clips", new JSONArray()
                        .put(new JSONObject().put("src", "http://v.example/" + id + ".flv"))
                        .put(new JSONObject().put("src", "http://v.example/" + id + "_gw.mp4"))));
            } else if (path.equals("/app_logs") && ex.getRequestMethod().equals("POST")) {
                JSONObject report = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (!APP_KEY.equals(report.getJSONObject("header").optString("appkey")) || report.getJSONObject("body").length() == 0) {
                    reply(ex, 400, new JSONObject().put("status", "error"));
                    return;
                }
                batches.add(report.getJSONObject("body"));
                answer = new JSONObject().put("status", "ok").put("settings", new JSONObject(settings));
            } else {
                reply(ex, 404, "not found");
                return;
            }
        } catch (Exception e) {
            reply(ex, 400, "bad request: " + e);
            return;
        }
        reply(ex, 200, answer);
    }

    /** The sign of ApiClient.buildQuery: md5(md5(sorted params) + "#" + appkey + "#" + secret + "#" + ts). */
    private static boolean signed(String raw, Map<String, String> q) {
        List<String> params = new ArrayList<>();
        for (String pair : raw.split("&"))
            if (!pair.startsWith("appkey=") && !pair.startsWith("sign=") && !pair.startsWith("ts=")) params.add(pair);
        Collections.sort(params);
        String ts = q.getOrDefault("ts", "0");
        return APP_KEY.equals(q.get("appkey")) && Math.abs(System.currentTimeMillis() - Long.parseLong(ts)) < 600000
                && md5(md5(String.join("&", params)) + "#" + APP_KEY + "#" + APP_SECRET + "#" + ts).equals(q.get("sign"));
    }

    private static JSONObject error(String err, String errno) throws Exception {
        return new JSONObject().put("err", err).put("errno", errno);
    }

    private static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
