package net.fabricmc.loader.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Stand-in for Fabric Loader: the game dir the game stand-in was started in, and its config dir. */
public final class FabricLoader {
	private static FabricLoader instance;

	private final Path gameDir;

	/** Made by the game stand-in at start; Fabric makes the config dir before any mod runs. */
	public FabricLoader(Path gameDir) throws IOException {
		this.gameDir = gameDir;
		Files.createDirectories(this.getConfigDir());
		instance = this;
	}

	public static FabricLoader getInstance() {
		return instance;
	}

	public Path getGameDir() {
		return this.gameDir;
	}

	public Path getConfigDir() {
		return this.gameDir.resolve("config");
	}
}
