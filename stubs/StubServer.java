/*
 * Stand-in for the ad server (CrossShockAD's Client/*.aspx and Icon/) and the push server
 * (newsos/push/*.php), which can't be had here. It keeps its own state in memory, takes its ads
 * from stubs/ads.txt and its icons from stubs/icon/, and prints one line for each request.
 *
 * Run from the project's folder: java stubs/StubServer.java [port]   (port 9696 by default)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
	static final Path DIR = Path.of("stubs");

	// One ad of the catalogue.
	record Ad(String name, String appKey, String iconName, String introduce, int reward, String url) {}

	// A click on an ad, paid once the user starts the clicked app.
	static class Click {
		String userKey, appKey;
		Ad ad;
		boolean paid;
	}

	static final List<Ad> ads = new ArrayList<>();
	static final List<Click> clicks = new ArrayList<>();
	static final Map<String, Integer> rewards = new HashMap<>();	// user|app -> credited reward
	static final Map<String, String> feeds = new HashMap<>();	// user|app|feed -> value
	static final Map<String, String> devices = new HashMap<>();	// imei -> regid

	public static void main(String[] args) throws IOException
	{
		for (String line : Files.readAllLines(DIR.resolve("ads.txt")))
		{
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|");
			ads.add(new Ad(f[0], f[1], f[2], f[3], Integer.parseInt(f[4]), f[5]));
		}
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9696;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", StubServer::handle);
		http.start();
		System.out.println("StubServer on http://127.0.0.1:" + port + " with " + ads.size() + " ads");
	}

	static synchronized void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " " + form);

		if (path.startsWith("/Icon/"))
		{
			String name = path.substring("/Icon/".length());
			Path file = DIR.resolve("icon").resolve(name);
			// Not image/png: for that the JVM's URL.getContent() gives no InputStream.
			if (name.contains("/") || !Files.isRegularFile(file))
				send(exchange, 404, null, null);
			else
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
			return;
		}
		String answer = answer(path, form);
		if (answer == null)
			send(exchange, 404, null, null);
		else
			send(exchange, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	static String answer(String path, Map<String, String> form)
	{
		String user = form.get("UserKey");
		String app = form.get("AppKey");
		switch (path)
		{
		case "/Client/GetList.aspx":
			if (app == null)
				return "0";
			StringBuilder list = new StringBuilder("1");
			for (Ad ad : ads)
				if (!ad.appKey().equals(app))
					list.append('|').append(String.join("&", ad.name(), ad.appKey(), ad.iconName(), ad.introduce(), String.valueOf(ad.reward())));
			return list.toString();
		case "/Client/Click.aspx":
			Ad dest = find(form.get("DestAppKey"));
			if (user == null || app == null || dest == null)
				return "0";
			Click click = new Click();
			click.userKey = user;
			click.appKey = app;
			click.ad = dest;
			clicks.add(click);
			return "1|" + dest.url();
		case "/Client/GameStart.aspx":
			if (user == null || app == null)
				return "0";
			for (Click c : clicks)
			{
				if (!c.paid && c.userKey.equals(user) && c.ad.appKey().equals(app))
				{
					c.paid = true;
					rewards.merge(user + "|" + c.appKey, c.ad.reward(), Integer::sum);
				}
			}
			return "1";
		case "/Client/RewardCheck.aspx":
			if (user == null || app == null)
				return "0";
			int sum = rewards.getOrDefault(user + "|" + app, 0);
			if ("1".equals(form.get("RewardClear")))
				rewards.remove(user + "|" + app);
			return "1|" + sum;
		case "/Client/RankingFeed.aspx":
			if (!isNumber(form.get("RankingFeed")))
				return "0";
			return keep(user, app, "RankingFeed", form.get("RankingFeed"));
		case "/Client/GameFeed.aspx":
			if (!isNumber(form.get("FeedType")))
				return "0";
			return keep(user, app, "GameFeed" + form.get("FeedType"), form.get("GameFeed"));
		case "/newsos/push/RegisterDeviceID.php":
			if (form.get("imei") == null || form.get("regid") == null)
				return "missing imei or regid";
			devices.put(form.get("imei"), form.get("regid"));
			return "registered " + form.get("imei");
		case "/newsos/push/UnregisterDeviceID.php":
			return devices.remove(String.valueOf(form.get("imei"))) != null ? "unregistered " + form.get("imei") : "unknown " + form.get("imei");
		default:
			return null;
		}
	}

	// Keeps a user's value for the app; "0" when something is missing.
	static String keep(String user, String app, String name, String value)
	{
		if (user == null || app == null || value == null)
			return "0";
		feeds.put(user + "|" + app + "|" + name, value);
		return "1";
	}

	static boolean isNumber(String value)
	{
		return value != null && value.matches("-?\\d+");
	}

	static Ad find(String appKey)
	{
		for (Ad ad : ads)
			if (ad.appKey().equals(appKey))
				return ad;
		return null;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		if (type != null)
			exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null)
			out.write(body);
		out.close();
	}
}
