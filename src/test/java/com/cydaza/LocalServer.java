/*
 * One server per JVM: reset creates it on first use and keeps it for later tests, and url() needs
 * that first reset, as it reads the port the system picked. A test calls reset, sets an answer for
 * each path the app will call, runs the app and reads its forms back through posted; handle runs
 * on the server's own thread, so a test may block on a request while it is served.
 */
package com.cydaza;

import android.provider.Settings;

import com.cydaza.crossshock.CrossShockAD;
import com.cydaza.push.PushManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' server on 127.0.0.1: records the form posted to each path and answers what the test
 * set for that path, 404 otherwise.
 */
public class LocalServer {
	private static HttpServer http;
	/**
	 * Both maps are keyed by the request path without its query, and are concurrent because handle
	 * writes on the server thread while tests read on theirs.
	 */
	private static final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, Map<String, String>> posts = new ConcurrentHashMap<String, Map<String, String>>();

	/**
	 * Starts the server once, forgets earlier answers and posts, points fresh app parts at it and
	 * gives the device the ANDROID_ID "aid-1".
	 */
	public static void reset() throws IOException
	{
		if (http == null)
		{
			// Port 0 asks the system for any free port; a backlog of 0 takes the system default.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", LocalServer::handle);
			http.start();
		}
		answers.clear();
		posts.clear();
		// Dropping the held ad client, push manager and badge count keeps one test's state out of
		// the next.
		CrossShockAD.crossShock = null;
		PushManager.global = null;
		PushManager.count = 0;
		pointApp(url(""));
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
	}

	/** Points the ad client and push manager at a server, as the start does. */
	public static void pointApp(String server)
	{
		CrossShockAD.getInstance().BaseUrl = server + "/Client/";
		CrossShockAD.getInstance().BaseIconUrl = server + "/Icon/";
		PushManager.REG_URL = server + "/newsos/push/RegisterDeviceID.php";
		PushManager.UNREG_URL = server + "/newsos/push/UnregisterDeviceID.php";
	}

	public static String url(String path)
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	public static void answer(String path, String body)
	{
		answer(path, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void answer(String path, byte[] body)
	{
		answers.put(path, body);
	}

	/** The form last posted to path, or null. */
	public static Map<String, String> posted(String path)
	{
		return posts.get(path);
	}

	private static void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// A pair without '=' is dropped and a repeated key keeps its last value; the limit of 2
		// keeps later '=' in the value, so a=b=c stores b=c under a.
		for (String pair : body.split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		// Each POST replaces the form stored for its path; other methods are answered but not
		// recorded.
		if ("POST".equals(exchange.getRequestMethod()))
			posts.put(path, form);
		byte[] answer = answers.get(path);
		// Not image/png: for that the JVM's URL.getContent() gives no InputStream.
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		// An empty answer passes length 0, which HttpServer takes as a chunked body; closing the
		// stream below still ends it.
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		if (answer != null)
			out.write(answer);
		out.close();
	}
}
