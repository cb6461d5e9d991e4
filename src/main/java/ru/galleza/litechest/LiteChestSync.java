package ru.galleza.litechest;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Sends the in-game Litematica material list to the server every 5 s.
 *
 * Everything that touches Litematica or malilib happens on the game thread inside
 * the tick handler.
 *
 * Server and token live in config/litechest.json. On first launch there's no
 * token: the mod shows instructions, and once the player signs in on the site
 * with the link code, the token appears and syncing starts by itself.
 */
public final class LiteChestSync implements ClientModInitializer {
	private static final String DEFAULT_SERVER = "https://sync.example";
	/**
	 * 100 ticks is 5 seconds at 20 ticks per second.
	 */
	private static final int CHECK_EVERY_TICKS = 5 * 20;
	private static final long RESEND_SAME_MS = 5 * 60_000L;
	/**
	 * This also serves as the retry delay after a sync error or a 409.
	 */
	private static final long LOGIN_REMINDER_MS = 30_000L;
	private static final long RECOUNT_MS = 60_000L;
	/** Mod messages follow the game language: Russian UI gets Russian chat lines. */
	private static boolean RU = Locale.getDefault().getLanguage().equals("ru");

	private final Gson gson = new Gson();
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	/** Messages from the HTTP threads, shown on the game thread next tick. */
	private final Queue<String[]> messages = new ConcurrentLinkedQueue<>();

	private Path configFile;
	private String server = DEFAULT_SERVER;
	private volatile String token;

	private long tick;
	private volatile boolean busy;
	private String lastHash = "";
	private long lastSentAt;
	private long lastChooseWarnAt;
	/**
	 * This is pushed forward after errors and 409 answers, and is written from HTTP threads.
	 */
	private volatile long nextSyncAt;
	private volatile String device;
	private volatile String code;
	private volatile long loginRetryAt;
	private long lastReminderAt;
	private boolean browserOpened;

	private Method getMaterialList, getMaterialsAll, getName, updateCounts;
	private Method getStack;
	// per-entry counts and the item id lookup, resolved once by reflection
	private Method getTotal, getMissing, getAvailable, itemIdStr, stackGetItem;
	private Object msgInfo, msgSuccess, msgWarning;
	private Method showMessage;
	// Used when there is no single material list: the selected placement's list
	// is taken, or the only placement's list if there is just one.
	private Method getPlacementManager, getSelectedPlacement, getAllPlacements, placementMaterialList;
	private Class<?> countTask;
	private Object ignoreStateConfig; // Configs.Generic.MATERIAL_LIST_IGNORE_STATE may be null on older versions
	private Object currentPlacement;
	private long lastRecountAt;

	@Override
	public void onInitializeClient() {
		this.configFile = FabricLoader.getInstance().getConfigDir().resolve("litechest.json");
		this.loadConfig();
		readGameLanguage();

		try {
			ClassLoader loader = LiteChestSync.class.getClassLoader();
			Class<?> tickIface = Class.forName("fi.dy.masa.malilib.interfaces.IClientTickHandler", true, loader);
			// The tick interface is implemented through a proxy so malilib is only needed at
			// runtime. Object methods also reach this handler, and returning null where hashCode
			// expects an int would throw, so those three cases must return real values.
			Object proxy = Proxy.newProxyInstance(loader, new Class<?>[]{tickIface}, (p, m, a) -> {
				switch (m.getName()) {
					case "onClientTick" -> safeTick();
					case "hashCode" -> { return System.identityHashCode(p); }
					case "equals" -> { return p == a[0]; }
					case "toString" -> { return "LiteChestSync"; }
					default -> { }
				}
				return null;
			});
			Class<?> th = Class.forName("fi.dy.masa.malilib.event.TickHandler", true, loader);
			Object handler = th.getMethod("getInstance").invoke(null);
			th.getMethod("registerClientTickHandler", tickIface).invoke(handler, proxy);
			log("ready, server " + this.server + (this.token == null ? ", not linked yet" : ", linked"));
		} catch (Throwable t) {
			log("could not hook into malilib, sync disabled: " + t);
		}
	}

	private void safeTick() {
		try {
			flushMessages();
			this.tick++;
			// The logic runs once per 20 ticks (about once a second). The sync check below narrows
			// this to once per 100 ticks.
			if (this.tick % 20 != 0) {
				return;
			}
			if (this.token == null) {
				this.loginStep();
				return;
			}
			Object materialList = this.materialList();
			if (materialList == null) {
				return; // no list open - nothing to recount or reread
			}
			if (this.tick % CHECK_EVERY_TICKS != 0 || this.busy || System.currentTimeMillis() < this.nextSyncAt) {
				return;
			}
			this.syncStep(materialList);
		} catch (Throwable t) {
			log("tick error: " + t);
		}
	}

	/** One sync cycle: recount if stale, read the list, send it to the server. */
	private void syncStep(Object materialList) throws Exception {
		this.recount(materialList);
		try {
			// If the inventory refresh fails, this cycle is dropped silently and tried again on
			// the next check.
			this.updateCounts.invoke(materialList); // refresh availability from the inventory
		} catch (Throwable ignored) {
			return;
		}
		JsonArray itemsArray = new JsonArray();
		StringBuilder hashBuilder = new StringBuilder();
		for (Object entry : (List<?>) this.getMaterialsAll.invoke(materialList)) {
			String id = this.itemId(this.getStack.invoke(entry));
			if (id == null) {
				continue;
			}
			// invoke returns a boxed Integer, which this cast unboxes.
			int total = (int) this.getTotal.invoke(entry);
			int missing = (int) this.getMissing.invoke(entry);
			int available = (int) this.getAvailable.invoke(entry);
			JsonObject item = new JsonObject();
			item.addProperty("id", id);
			item.addProperty("total", total);
			item.addProperty("missing", missing);
			item.addProperty("available", available);
			itemsArray.add(item);
			// The hash holds, per item, what is placed plus what the available items can cover.
			hashBuilder.append(id).append(':').append((total - missing) + Math.min(available, missing)).append(';');
		}
		// An empty result is never sent, so the server keeps whatever it had.
		if (itemsArray.isEmpty()) {
			return;
		}

		long now = System.currentTimeMillis();
		String hash = hashBuilder.toString();
		// An unchanged list is still sent again once RESEND_SAME_MS (5 minutes) has passed since
		// the last accepted send.
		if (hash.equals(this.lastHash) && now - this.lastSentAt < RESEND_SAME_MS) {
			return;
		}

		JsonObject body = new JsonObject();
		body.addProperty("name", String.valueOf(this.getName.invoke(materialList)));
		body.add("items", itemsArray);
		// busy is shared by login and sync requests. It is set before the request and cleared in
		// its callback, so at most one request is in flight.
		this.busy = true;
		// This callback runs on an HTTP client thread, so chat output goes through say() and the
		// queue instead of malilib.
		this.post("/api/mod/sync", body, true).whenComplete((res, err) -> {
			this.busy = false;
			if (err != null) {
				log("sync failed: " + err);
				// After a network error the next sync waits LOGIN_REMINDER_MS (30 seconds).
				this.nextSyncAt = System.currentTimeMillis() + LOGIN_REMINDER_MS;
				return;
			}
			JsonObject json = parse(res.body());
			switch (res.statusCode()) {
				case 200 -> {
					this.lastHash = hash;
					this.lastSentAt = System.currentTimeMillis();
					int updated = json.has("updated") ? json.get("updated").getAsInt() : 0;
					String listName = json.has("list") ? json.getAsJsonObject("list").get("name").getAsString() : "";
					if (updated > 0) {
						log("updated " + updated + " items in \"" + listName + "\"");
					}
				}
				// Clearing the token sends the next tick into loginStep, so a new sign-in starts
				// automatically.
				case 401 -> {
					this.token = null;
					this.saveConfig();
					this.say("warning", RU
						? "LiteChest: вход сброшен, подключи игру заново"
						: "LiteChest: signed out, connect the game again");
				}
				case 409 -> {
					// Retry rarely, and warn in chat at most once per five minutes.
					// The hash isn't saved, so the same list is sent again on the next try.
					long answeredAt = System.currentTimeMillis();
					this.nextSyncAt = answeredAt + LOGIN_REMINDER_MS;
					if (answeredAt - this.lastChooseWarnAt > 5 * 60_000L) {
						this.lastChooseWarnAt = answeredAt;
						this.say("warning", RU
							? "LiteChest: открой список на сайте и нажми «Синхронизировать из игры»"
							: "LiteChest: open a list on the site and press \"Sync from the game\"");
					}
				}
				// Other statuses do not save the hash, so the same list is sent again on the next
				// check.
				default -> log("sync HTTP " + res.statusCode() + ": " + res.body());
			}
		});
	}

	/**
	 * Talks the player through the one-time sign-in. Starts a device session, shows
	 * the link in the chat, opens the browser, and polls until a token arrives.
	 */
	private void loginStep() {
		long now = System.currentTimeMillis();
		if (this.device == null) {
			if (this.busy || now < this.loginRetryAt) {
				return;
			}
			this.busy = true;
			this.post("/api/device/start", new JsonObject(), false).whenComplete((res, err) -> {
				this.busy = false;
				if (err != null || res.statusCode() != 200) {
					// A failed start is retried after 60 seconds, not every second.
					this.loginRetryAt = System.currentTimeMillis() + 60_000L;
					return;
				}
				JsonObject json = parse(res.body());
				this.device = json.get("device").getAsString();
				this.code = json.get("code").getAsString();
				// Zero makes the link show in chat on the next pass instead of after 30 seconds.
				this.lastReminderAt = 0L;
				// The browser opens at most once per game session, even when an expired session is
				// replaced by a new one.
				if (!this.browserOpened) {
					this.browserOpened = true;
					openBrowser(this.linkUrl());
				}
			});
			return;
		}

		if (now - this.lastReminderAt > LOGIN_REMINDER_MS) {
			this.lastReminderAt = now;
			this.say("info", RU
				? "LiteChest: чтобы подключить игру, открой " + this.linkUrl()
				: "LiteChest: to connect the game, open " + this.linkUrl());
		}
		// loginStep only runs on ticks divisible by 20, so this polls on ticks divisible by 60,
		// about every 3 seconds.
		if (this.tick % 60 != 0 || this.busy) {
			return;
		}

		JsonObject body = new JsonObject();
		body.addProperty("device", this.device);
		this.busy = true;
		this.post("/api/device/poll", body, false).whenComplete((res, err) -> {
			this.busy = false;
			if (err != null || res.statusCode() != 200) {
				return; // keep polling - network blips must not kill the session
			}
			JsonObject json = parse(res.body());
			String status = json.get("status").getAsString();
			if (status.equals("ok")) {
				this.token = json.get("token").getAsString();
				this.device = null;
				this.code = null;
				this.saveConfig();
				this.say("success", RU
					? "LiteChest: игра подключена"
					: "LiteChest: game connected");
			} else if (status.equals("expired")) {
				// With device null, the next tick starts a new session and shows a new code.
				this.device = null; // a fresh session is started on a later tick
			}
		});
	}

	private String linkUrl() {
		return this.server.replaceFirst("^https?://", "") + "/link?code=" + this.code;
	}

	/** Opens url in the default browser without an extra dependency. */
	private static void openBrowser(String url) {
		final String fullUrl = url.startsWith("http") ? url : "https://" + url;
		final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		final String[] cmd;
		if (os.contains("win")) {
			cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", fullUrl};
		} else if (os.contains("mac")) {
			cmd = new String[]{"open", fullUrl};
		} else {
			cmd = new String[]{"xdg-open", fullUrl};
		}
		try {
			new ProcessBuilder(cmd).start();
		} catch (Throwable t) {
			log("could not open browser: " + t);
		}
	}

	/** Reads the game UI language from options.txt ("ru_ru" gives Russian chat). */
	private static void readGameLanguage() {
		try {
			Path opts = FabricLoader.getInstance().getGameDir().resolve("options.txt");
			if (!Files.exists(opts)) {
				return;
			}
			for (String line : Files.readAllLines(opts, StandardCharsets.UTF_8)) {
				if (line.startsWith("lang:")) {
					// This replaces the JVM locale guess. The first "lang:" line wins, for example
					// "ru_ru" gives true and "en_us" gives false.
					RU = line.substring("lang:".length()).trim().startsWith("ru");
					return;
				}
			}
		} catch (Throwable ignored) {
		}
	}

	/**
	 * The lookups happen on first use, on the game thread, once Litematica is loaded.
	 */
	private Object materialList() throws Exception {
		if (this.getMaterialList == null) {
			ClassLoader loader = LiteChestSync.class.getClassLoader();
			Class<?> dm = Class.forName("fi.dy.masa.litematica.data.DataManager", true, loader);
			this.getMaterialList = dm.getMethod("getMaterialList");
			this.getPlacementManager = dm.getMethod("getSchematicPlacementManager");
			Class<?> pm = Class.forName("fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager", true, loader);
			this.getSelectedPlacement = pm.getMethod("getSelectedSchematicPlacement");
			this.getAllPlacements = pm.getMethod("getAllSchematicsPlacements");
			this.placementMaterialList = Class.forName("fi.dy.masa.litematica.schematic.placement.SchematicPlacement", true, loader)
				.getMethod("getMaterialList");
			Class<?> base = Class.forName("fi.dy.masa.litematica.materials.MaterialListBase", true, loader);
			this.getMaterialsAll = base.getMethod("getMaterialsAll");
			this.getName = base.getMethod("getName");
			this.updateCounts = base.getMethod("updateCounts");
			Class<?> entry = Class.forName("fi.dy.masa.litematica.materials.MaterialListEntry", true, loader);
			this.getStack = entry.getMethod("getStack");
			this.getTotal = entry.getMethod("getCountTotal");
			this.getMissing = entry.getMethod("getCountMissing");
			this.getAvailable = entry.getMethod("getCountAvailable");
			Class<?> reg = Class.forName("fi.dy.masa.malilib.util.game.wrap.RegistryUtils", true, loader);
			for (Method m : reg.getMethods()) {
				// Only the one-argument overload is used. If several match, the last one found is
				// kept.
				if (m.getName().equals("getItemIdStr") && m.getParameterCount() == 1) {
					this.itemIdStr = m;
				}
			}
		}

		// This is cleared on every call, so recount() only acts when the list came from a
		// placement, not from the direct list.
		this.currentPlacement = null;
		Object direct = this.getMaterialList.invoke(null);
		if (direct != null) {
			return direct;
		}
		// No single material list: fall back to the selected placement, or the
		// only placement if there is just one.
		Object placementManager = this.getPlacementManager.invoke(null);
		if (placementManager == null) {
			return null;
		}
		Object placement = this.getSelectedPlacement.invoke(placementManager);
		if (placement == null) {
			@SuppressWarnings("unchecked")
			List<Object> all = (List<Object>) this.getAllPlacements.invoke(placementManager);
			// With several placements and none selected, no list is chosen and nothing is synced.
			if (all.size() == 1) {
				placement = all.get(0);
			}
		}
		if (placement == null) {
			return null;
		}
		this.currentPlacement = placement;
		return this.placementMaterialList.invoke(placement);
	}

	/**
	 * Recounts a placement's material list by scheduling a block counting task
	 * through the scheduler, at most once per RECOUNT_MS.
	 */
	private void recount(Object materialList) {
		long now = System.currentTimeMillis();
		// Only placement lists are recounted, and at most once per 60 seconds.
		if (this.currentPlacement == null || now - this.lastRecountAt < RECOUNT_MS) {
			return;
		}
		this.lastRecountAt = now;
		try {
			ClassLoader loader = LiteChestSync.class.getClassLoader();
			if (this.countTask == null) {
				this.countTask = Class.forName("fi.dy.masa.litematica.scheduler.tasks.TaskCountBlocksPlacement", true, loader);
				try { // may not exist in older versions
					Class<?> generic = Class.forName("fi.dy.masa.litematica.config.Configs$Generic", true, loader);
					this.ignoreStateConfig = generic.getField("MATERIAL_LIST_IGNORE_STATE").get(null);
				} catch (Throwable ignored) {
				}
			}
			Class<?> schedulerClass = Class.forName("fi.dy.masa.litematica.scheduler.TaskScheduler", true, loader);
			Object scheduler = schedulerClass.getMethod("getInstanceClient").invoke(null);
			// An already queued counting task is not stacked with a second one.
			if ((boolean) schedulerClass.getMethod("hasTask", Class.class).invoke(scheduler, this.countTask)) {
				return;
			}
			Object task;
			// Two constructor shapes exist: with the ignore-state flag when the setting was found,
			// and without it otherwise.
			if (this.ignoreStateConfig != null) {
				// Ignore-state setting exists - pass its current value to the counting task
				boolean ignorePlacementState = (boolean) this.ignoreStateConfig.getClass().getMethod("getBooleanValue").invoke(this.ignoreStateConfig);
				Class<?> placementType = Class.forName("fi.dy.masa.litematica.schematic.placement.SchematicPlacement", true, loader);
				Class<?> listType = Class.forName("fi.dy.masa.litematica.materials.IMaterialList", true, loader);
				task = this.countTask
					.getConstructor(placementType, listType, boolean.class)
					.newInstance(this.currentPlacement, materialList, ignorePlacementState);
			} else {
				Class<?> placementType = Class.forName("fi.dy.masa.litematica.schematic.placement.SchematicPlacement", true, loader);
				Class<?> listType = Class.forName("fi.dy.masa.litematica.materials.IMaterialList", true, loader);
				task = this.countTask
					.getConstructor(placementType, listType)
					.newInstance(this.currentPlacement, materialList);
			}
			Class<?> iTask = Class.forName("fi.dy.masa.litematica.scheduler.ITask", true, loader);
			// The new counts land a few ticks later and go to the server on a later sync.
			schedulerClass.getMethod("scheduleTask", iTask, int.class).invoke(scheduler, task, 20);
		} catch (Throwable t) {
			log("recount failed: " + t);
		}
	}

	/** The "minecraft:stone" id of a stack, whatever Minecraft version this is. */
	private String itemId(Object stack) {
		if (stack == null) {
			return null;
		}
		try {
			if (this.itemIdStr != null) {
				if (this.stackGetItem == null) {
					// Find the ItemStack -> item method by its return type, everything
					// else depends on Minecraft version and may be obfuscated.
					Class<?> itemType = this.itemIdStr.getParameterTypes()[0];
					for (Method m : stack.getClass().getMethods()) {
						if (m.getParameterCount() == 0 && m.getReturnType() == itemType) {
							this.stackGetItem = m;
							break;
						}
					}
				}
				if (this.stackGetItem != null) {
					Object resource = this.itemIdStr.invoke(null, this.stackGetItem.invoke(stack));
					if (resource != null) {
						return resource.toString();
					}
				}
			}
		} catch (Throwable ignored) {
		}
		// Fall back to parsing the "1x Stone minecraft:stone" string and keep only
		// the token that looks like a registry id.
		String text = String.valueOf(stack).trim();
		// Example: "1x Stone minecraft:stone" gives "minecraft:stone". Text without a space is
		// taken whole. Anything not matching the id pattern returns null, and the entry is
		// skipped.
		String last = text.substring(text.lastIndexOf(' ') + 1);
		return last.matches("[a-z0-9_.-]+(:[a-z0-9_./-]+)?") ? last : null;
	}

	private void say(String kind, String text) {
		this.messages.add(new String[]{kind, text});
		log(text);
	}

	/** Shows queued messages in the game chat. Runs on the game thread. */
	private void flushMessages() {
		String[] msg;
		// The whole queue is drained every tick, before the once-per-second filter.
		while ((msg = this.messages.poll()) != null) {
			try {
				if (this.showMessage == null) {
					ClassLoader loader = LiteChestSync.class.getClassLoader();
					Class<?> mt = Class.forName("fi.dy.masa.malilib.gui.Message$MessageType", true, loader);
					this.msgInfo = mt.getField("INFO").get(null);
					this.msgSuccess = mt.getField("SUCCESS").get(null);
					this.msgWarning = mt.getField("WARNING").get(null);
					Class<?> utils = Class.forName("fi.dy.masa.malilib.util.InfoUtils", true, loader);
					try {
						// prefer the GUI and in-game variant, fall back to in-game only
						this.showMessage = utils.getMethod("showGuiAndInGameMessage", mt, String.class, Object[].class);
					} catch (NoSuchMethodException e) {
						this.showMessage = utils.getMethod("showInGameMessage", mt, String.class, Object[].class);
					}
				}
				Object type = switch (msg[0]) {
					case "success" -> this.msgSuccess;
					case "warning" -> this.msgWarning;
					default -> this.msgInfo;
				};
				// '%' in text would be read as a format code, the url/reason would break
				this.showMessage.invoke(null, type, msg[1].replace("%", "%%"), new Object[0]);
			} catch (Throwable t) {
				log("could not show message: " + t);
			}
		}
	}

	private CompletableFuture<HttpResponse<String>> post(String path, JsonObject body, boolean auth) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(this.server + path))
			.timeout(Duration.ofSeconds(20))
			.header("content-type", "application/json")
			.header("user-agent", "LiteChestSync/1.0")
			.POST(HttpRequest.BodyPublishers.ofString(this.gson.toJson(body), StandardCharsets.UTF_8));
		// Only the sync request carries the token. The device endpoints are called without it.
		if (auth && this.token != null) {
			builder.header("authorization", "Bearer " + this.token);
		}
		return this.http.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	private static JsonObject parse(String text) {
		try {
			return JsonParser.parseString(text).getAsJsonObject();
		} catch (Throwable t) {
			// Bad or non-object JSON becomes an empty object, so has() checks on it see no fields.
			return new JsonObject();
		}
	}

	private void loadConfig() {
		try {
			if (Files.exists(this.configFile)) {
				JsonObject json = parse(Files.readString(this.configFile));
				if (json.has("server")) {
					this.server = json.get("server").getAsString().replaceAll("/+$", "");
				}
				if (json.has("token") && !json.get("token").isJsonNull()) {
					this.token = json.get("token").getAsString();
				}
			}
		} catch (Throwable t) {
			log("could not read config: " + t);
		}
		// This also runs after a failed read, and then writes out the values held in memory.
		this.saveConfig(); // write the file out so the user can fill it in
	}

	private void saveConfig() {
		try {
			JsonObject json = new JsonObject();
			json.addProperty("server", this.server);
			// A null token is written as null or left out. loadConfig treats both as not linked.
			json.addProperty("token", this.token);
			Files.writeString(this.configFile, this.gson.toJson(json));
		} catch (Throwable t) {
			log("could not save config: " + t);
		}
	}

	private static void log(String text) {
		System.out.println("[LiteChest] " + text);
	}
}
