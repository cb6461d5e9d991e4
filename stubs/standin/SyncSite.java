/*
 * Plays the site's side of device sign-in and sync. /api/device/start makes a session with a
 * random six-digit code, /link marks the session with that code linked with no sign-in step, and
 * /api/device/poll trades a linked session for a token once, answering expired when the session is
 * unknown or older than ten minutes. /api/mod/sync takes only issued bearer tokens, answers 409
 * until /sync-from-game has picked a list, and merges the items by id into that list.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the LiteChest site: device sign-in and the material list sync, in memory, on 127.0.0.1.
 * It prints what it does. A restart forgets every token, so the game is signed out and links again.
 * Usage: SyncSite [port], 8080 by default.
 */
public final class SyncSite {
	private static final long SESSION_MS = 10 * 60_000L;

	/** A sign-in session, linked once its link is opened. */
	private static final class Session {
		final String code = String.valueOf(ThreadLocalRandom.current().nextInt(100_000, 1_000_000));
		final long startedAt = System.currentTimeMillis();
		boolean linked;
	}

	// The server's one dispatcher thread handles every request, so plain collections do.
	private final HttpServer server;
	private final Map<String, Session> sessions = new HashMap<>();
	private final Set<String> tokens = new HashSet<>();
	/** Each list by name: its items by id. */
	private final Map<String, Map<String, JsonObject>> lists = new HashMap<>();
	/** The list that the site's "Sync from the game" button picked. */
	private String picked;

	public SyncSite(int port) throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", this::handle);
		this.server.start();
		log("listening on http://127.0.0.1:" + port);
	}

	public void stop() {
		this.server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery(); // code=… or list=…
		String param = query == null ? "" : query.substring(query.indexOf('=') + 1);
		JsonObject answer = new JsonObject();
		int status = 200;
		switch (exchange.getRequestURI().getPath()) {
			case "/api/device/start" -> {
				String device = UUID.randomUUID().toString();
				Session session = new Session();
				this.sessions.put(device, session);
				answer.addProperty("device", device);
				answer.addProperty("code", session.code);
				log("sign-in started, code " + session.code);
			}
			case "/link" -> { // the sign-in page: the player is signed in, so the session is linked at once
				Session session = this.sessions.values().stream().filter(s -> s.code.equals(param)).findFirst().orElse(null);
				if (session == null) {
					status = 404;
				} else {
					session.linked = true;
					answer.addProperty("linked", true);
					log("code " + param + " linked");
				}
			}
			case "/api/device/poll" -> {
				String device = body(exchange).get("device").getAsString();
				Session session = this.sessions.get(device);
				if (session == null || System.currentTimeMillis() - session.startedAt > SESSION_MS) {
					this.sessions.remove(device);
					answer.addProperty("status", "expired");
				} else if (session.linked) {
					this.sessions.remove(device);
					String token = UUID.randomUUID().toString();
					this.tokens.add(token);
					answer.addProperty("status", "ok");
					answer.addProperty("token", token);
					log("game linked, token issued");
				} else {
					answer.addProperty("status", "pending");
				}
			}
			case "/sync-from-game" -> {
				this.picked = param;
				this.lists.putIfAbsent(param, new HashMap<>());
				answer.addProperty("list", param);
				log("list \"" + param + "\" syncs from the game");
			}
			case "/api/mod/sync" -> {
				String auth = exchange.getRequestHeaders().getFirst("authorization");
				if (auth == null || !this.tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
					status = 401;
				} else if (this.picked == null) {
					status = 409;
				} else {
					JsonObject body = body(exchange);
					Map<String, JsonObject> items = this.lists.get(this.picked);
					int updated = 0;
					for (JsonElement element : body.getAsJsonArray("items")) {
						JsonObject item = element.getAsJsonObject();
						if (!item.equals(items.put(item.get("id").getAsString(), item))) {
							updated++;
						}
					}
					log("sync of " + body.get("name") + " into \"" + this.picked + "\", " + updated + " updated: " + items.values());
					JsonObject list = new JsonObject();
					list.addProperty("name", this.picked);
					answer.addProperty("updated", updated);
					answer.add("list", list);
				}
				if (status != 200) {
					log("sync refused: " + status);
				}
			}
			default -> status = 404;
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("content-type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static void log(String text) {
		System.out.println("[site] " + text);
	}

	public static void main(String[] args) throws IOException {
		new SyncSite(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	}
}
