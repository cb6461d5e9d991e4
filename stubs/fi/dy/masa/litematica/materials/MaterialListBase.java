package fi.dy.masa.litematica.materials;

import java.util.List;

/** Stand-in for Litematica's MaterialListBase: a named list of entries, as the game stand-in loaded it. */
public class MaterialListBase implements IMaterialList {
	private final String name;
	private final List<MaterialListEntry> entries;

	public MaterialListBase(String name, List<MaterialListEntry> entries) {
		this.name = name;
		this.entries = entries;
	}

	public String getName() {
		return this.name;
	}

	public List<MaterialListEntry> getMaterialsAll() {
		return this.entries;
	}

	public void updateCounts() {
		// Litematica counts the player's inventory here; the stand-in has none, so the counts stay
	}
}
