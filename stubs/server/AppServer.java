/*
 * Stand-in for the app's own server (R.string.baseurl), JDK only. It keeps what it is sent and
 * answers from the data file it is started with: promo.<app id>=<html> and
 * user.<app id>.<email>=<password>. Run: java stubs/server/AppServer.java [data file]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {

	public static final int PORT = 8089;

	private final Properties data = new Properties();
	private final HttpServer http;
	/** Every form received, by the first part of its path. */
	public final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

	public AppServer(String dataFile) throws IOException {
		try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data.load(reader);
		}
		http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String appId = path.length > 1 ? path[1] : "";
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		received.computeIfAbsent(path[0], k -> new CopyOnWriteArrayList<>()).add(form);
		String answer;
		switch (path[0]) {
		case "device":
			String id = form.getOrDefault("appsbuilderid", "");
			answer = "{\"appsbuilderid\":" + quote(id.isEmpty() ? UUID.randomUUID().toString() : id) + "}";
			break;
		case "promo":
			answer = "{\"message\":" + quote(data.getProperty("promo." + appId, "")) + "}";
			break;
		case "facebook":
			String token = form.getOrDefault("token", "");
			answer = "{\"user_profile\":{\"id\":" + quote(Integer.toHexString(token.hashCode()))
					+ ",\"token\":" + quote(token) + "}}";
			break;
		case "login":
			String password = data.getProperty("user." + appId + "." + form.get("email"));
			answer = "{\"success\":" + (password != null && password.equals(form.get("password"))) + "}";
			break;
		case "mailinglist":
		case "logout":
			answer = "{\"success\":true}";
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	public static void main(String[] args) throws IOException {
		new AppServer(args.length > 0 ? args[0] : "stubs/server/data.properties");
		System.out.println("App server stand-in on http://localhost:" + PORT + "/");
	}
}
