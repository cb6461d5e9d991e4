package fi.dy.masa.litematica.schematic.placement;

import java.util.List;

/** Stand-in for Litematica's SchematicPlacementManager: the placements the game stand-in loaded. */
public final class SchematicPlacementManager {
	private final List<SchematicPlacement> placements;

	public SchematicPlacementManager(List<SchematicPlacement> placements) {
		this.placements = placements;
	}

	public SchematicPlacement getSelectedSchematicPlacement() {
		return null; // the stand-in has no GUI to select one in
	}

	public List<SchematicPlacement> getAllSchematicsPlacements() {
		return this.placements;
	}
}
