package standin;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.materials.MaterialListBase;
import fi.dy.masa.litematica.materials.MaterialListEntry;
import fi.dy.masa.litematica.scheduler.TaskScheduler;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;
import fi.dy.masa.malilib.event.TickHandler;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Stand-in for the game: Minecraft with Fabric Loader, malilib and Litematica, as far as the mod needs them.
 * Starts the client mods named in fabric.mod.json, puts the material list file into Litematica and ticks.
 * Usage: Game <game dir> [material list file]
 */
public final class Game {
	private record ListFile(String name, boolean placement, List<Row> items) {
	}

	private record Row(String id, int total, int missing, int available) {
	}

	private final TickHandler tickHandler = new TickHandler();
	private final TaskScheduler scheduler = new TaskScheduler();

	public Game(Path gameDir, Path listFile) throws Exception {
		new FabricLoader(gameDir);
		MaterialListBase list = null;
		boolean placement = false;
		if (listFile != null) {
			ListFile file = new Gson().fromJson(Files.readString(listFile), ListFile.class);
			list = new MaterialListBase(file.name(), file.items().stream()
				.map(row -> new MaterialListEntry(new ItemStack(new Item(row.id())), row.total(), row.missing(), row.available()))
				.toList());
			placement = file.placement();
		}
		// A placement's list is not the open material list: the mod finds it through the only placement.
		new DataManager(placement ? null : list,
			new SchematicPlacementManager(placement ? List.of(new SchematicPlacement(list)) : List.of()));

		// Fabric's part: create each client entrypoint and start it
		try (InputStreamReader in = new InputStreamReader(Game.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			for (JsonElement entry : JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
				((ClientModInitializer) Class.forName(entry.getAsString()).getConstructor().newInstance()).onInitializeClient();
			}
		}
	}

	/** One game tick: malilib's tick handlers, then Litematica's due tasks. */
	public void tick() {
		this.tickHandler.onClientTick();
		this.scheduler.runTasks();
	}

	public static void main(String[] args) throws Exception {
		Game game = new Game(Path.of(args[0]), args.length > 1 ? Path.of(args[1]) : null);
		while (true) {
			game.tick();
			Thread.sleep(50); // 20 ticks a second
		}
	}
}
