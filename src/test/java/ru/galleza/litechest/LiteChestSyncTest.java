package ru.galleza.litechest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;
import standin.SyncSite;

/** The mod's jobs, run through the game and site stand-ins as a player would. */
class LiteChestSyncTest {
	/**
	 * code() takes the first match in the whole output, so the buffer must be reset before a later
	 * code can be read.
	 */
	private static final Pattern CODE = Pattern.compile("link\\?code=(\\d+)");

	/**
	 * JUnit gives each test a fresh directory, so config and list files never leak between tests.
	 */
	@TempDir
	Path gameDir;
	/**
	 * Collects the mod's chat lines and the site's log alike, since both print to standard output.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	/**
	 * Set by siteConfig(); get() and the restarted site reuse it.
	 */
	private int port;
	private SyncSite site;

	@BeforeEach
	void captureOutput() {
		// Autoflush makes each println reach the buffer at once, so tickUntil sees it between
		// ticks.
		System.setOut(new PrintStream(this.output, true, StandardCharsets.UTF_8));
	}

	@AfterEach
	void stop() {
		System.setOut(this.stdout);
		// Tests of the config alone start no site, so this is null there.
		if (this.site != null) {
			this.site.stop();
		}
	}

	// Start

	@Test
	void startWritesTheDefaultConfigAndHooksIntoMalilib() throws Exception {
		// No options.txt, config or list file is written first, so the mod is expected to create
		// the default config itself.
		new Game(this.gameDir, null);
		assertTrue(this.output().contains("[LiteChest] ready, server https://sync.example, not linked yet"));
		assertEquals("https://sync.example", this.config().get("server").getAsString());
		assertNull(this.token());
	}

	@Test
	void configKeepsServerAndTokenAndFallsBackWhenNotJson() throws Exception {
		this.game("en_us", "{\"server\": \"http://127.0.0.1:1234/\", \"token\": \"t\"}", null);
		assertTrue(this.output().contains("ready, server http://127.0.0.1:1234, linked"));
		assertEquals("http://127.0.0.1:1234", this.config().get("server").getAsString());
		assertEquals("t", this.token());

		// Overwrites the config in the same dir with text that is not JSON; the new game is
		// expected to fall back to the default server and no token.
		this.game("en_us", "server = 1234", null);
		assertEquals("https://sync.example", this.config().get("server").getAsString());
		assertNull(this.token());
	}

	// Link the game

	@Test
	void linkSavesTheTokenOnceTheLinkIsOpened() throws Exception {
		this.link(this.game("en_us", this.siteConfig(null), null));
		// The chat shows the address without its scheme.
		assertTrue(this.output().contains("[chat INFO] LiteChest: to connect the game, open 127.0.0.1:" + this.port + "/link?code="));
		assertNotNull(this.token());
	}

	@Test
	void chatFollowsTheGameLanguage() throws Exception {
		// ru_ru is written to options.txt, which is where the mod is expected to read the
		// language.
		this.tickUntil(this.game("ru_ru", this.siteConfig(null), null), "[chat INFO] LiteChest: чтобы подключить игру, открой 127.0.0.1:");
	}

	@Test
	void expiredSessionStartsANewOne() throws Exception {
		Game game = this.game("en_us", this.siteConfig(null), null);
		this.tickUntil(game, "[chat INFO] LiteChest: to connect the game, open");
		String code = this.code();
		// A restarted site knows no session: the poll answers expired.
		this.site.stop();
		this.site = new SyncSite(this.port);
		// Without this reset, tickUntil would pass at once on the old prompt and code() would
		// return the old code.
		this.output.reset();
		this.tickUntil(game, "[chat INFO] LiteChest: to connect the game, open");
		assertNotEquals(code, this.code());
	}

	// Sync the material list

	@Test
	void syncSendsThePickedListOnce() throws Exception {
		Game game = this.synced(false);
		// The site logs each stored item as compact JSON, so this line proves the counts reached
		// it.
		assertTrue(this.output().contains("{\"id\":\"minecraft:stone\",\"total\":64,\"missing\":10,\"available\":5}"));
		// An unchanged list waits five minutes.
		for (int i = 0; i < 300; i++) {
			game.tick();
			Thread.sleep(1);
		}
		// Splitting on the log text gives one more part than there are matches: one sync leaves
		// two parts, so 1.
		assertEquals(1, this.output().split("\\[site\\] sync of").length - 1);
	}

	@Test
	void placementListIsSyncedAndRecounted() throws Exception {
		// With placement true the list is reachable only through the placement, so the count task
		// the mod schedules is expected to print this.
		this.tickUntil(this.synced(true), "[Litematica] counted the blocks of House");
	}

	@Test
	void noPickedListWarnsToPickOne() throws Exception {
		// The game has a list, but the site was never told which list to fill, so its sync answers
		// 409.
		Game game = this.game("en_us", this.siteConfig(null), false);
		this.link(game);
		this.tickUntil(game, "[chat WARNING] LiteChest: open a list on the site and press \"Sync from the game\"");
	}

	@Test
	void unknownTokenSignsOutAndLinksAgain() throws Exception {
		// The site never issued "stale", so its sync answers 401 and the mod must clear the token
		// and start a new sign-in.
		Game game = this.game("en_us", this.siteConfig("stale"), false);
		this.tickUntil(game, "[chat WARNING] LiteChest: signed out, connect the game again");
		assertNull(this.token());
		this.tickUntil(game, "[chat INFO] LiteChest: to connect the game, open");
	}

	// Helpers

	/** Writes the game dir (language, config, a one-item list unless placement is null) and starts the game. */
	private Game game(String lang, String config, Boolean placement) throws Exception {
		Files.writeString(this.gameDir.resolve("options.txt"), "lang:" + lang + "\n");
		Files.createDirectories(this.gameDir.resolve("config"));
		Files.writeString(this.gameDir.resolve("config/litechest.json"), config);
		Path list = null;
		// A null placement writes no list file, so the game starts with no material list at all.
		if (placement != null) {
			list = Files.writeString(this.gameDir.resolve("list.json"), "{\"name\": \"House\", \"placement\": " + placement
				+ ", \"items\": [{\"id\": \"minecraft:stone\", \"total\": 64, \"missing\": 10, \"available\": 5}]}");
		}
		return new Game(this.gameDir, list);
	}

	/** Starts the site on a free port and gives the config that points the mod at it. */
	private String siteConfig(String token) throws Exception {
		// Port 0 asks the system for a free port; the socket is closed before the site binds that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			this.port = socket.getLocalPort();
		}
		this.site = new SyncSite(this.port);
		// A null token becomes JSON null, otherwise it is quoted: "stale" gives "token": "stale".
		return "{\"server\": \"http://127.0.0.1:" + this.port + "\", \"token\": " + (token == null ? null : "\"" + token + "\"") + "}";
	}

	/** Opens the link from the chat, as the player does, and waits for the game to connect. */
	private void link(Game game) throws Exception {
		this.tickUntil(game, "[chat INFO] LiteChest: to connect the game, open");
		this.get("/link?code=" + this.code());
		this.tickUntil(game, "[chat SUCCESS] LiteChest: game connected");
	}

	/** A linked game, after the first sync of its list into the list that the site picked. */
	private Game synced(boolean placement) throws Exception {
		Game game = this.game("en_us", this.siteConfig(null), placement);
		// Picking the list before linking gives the first sync a target; "House" matches the list
		// name that game() writes.
		this.get("/sync-from-game?list=House");
		this.link(game);
		// The one stone row is new to the empty list, so the site counts one update.
		this.tickUntil(game, "[LiteChest] updated 1 items in \"House\"");
		return game;
	}

	private void tickUntil(Game game, String text) throws Exception {
		// Ten seconds of ticking; fail() throws, which ends the loop.
		long deadline = System.currentTimeMillis() + 10_000L;
		while (!this.output().contains(text)) {
			if (System.currentTimeMillis() > deadline) {
				fail("no \"" + text + "\" in:\n" + this.output());
			}
			game.tick();
			// The short sleep lets the site's thread and the mod's requests make progress between
			// ticks.
			Thread.sleep(1);
		}
	}

	private String get(String path) throws Exception {
		return new String(URI.create("http://127.0.0.1:" + this.port + path).toURL().openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private String code() {
		Matcher matcher = CODE.matcher(this.output());
		// Fails the test if no link prompt has been printed yet.
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	private String output() {
		return this.output.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Read from disk on each call, so a check sees what the mod last wrote.
	 */
	private JsonObject config() throws Exception {
		return JsonParser.parseString(Files.readString(this.gameDir.resolve("config/litechest.json"))).getAsJsonObject();
	}

	private String token() throws Exception {
		JsonElement token = this.config().get("token");
		// A missing key and a JSON null both count as not linked.
		return token == null || token.isJsonNull() ? null : token.getAsString();
	}
}
