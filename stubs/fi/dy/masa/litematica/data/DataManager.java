/*
 * Serves whatever the newest constructor call was given; no GUI choice changes it.
 */
package fi.dy.masa.litematica.data;

import fi.dy.masa.litematica.materials.MaterialListBase;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacementManager;

/** Stand-in for Litematica's DataManager: the open material list and the placements the game stand-in loaded. */
public final class DataManager {
	private static DataManager instance;

	private final MaterialListBase materialList;
	private final SchematicPlacementManager placementManager;

	public DataManager(MaterialListBase materialList, SchematicPlacementManager placementManager) {
		this.materialList = materialList;
		this.placementManager = placementManager;
		instance = this;
	}

	public static MaterialListBase getMaterialList() {
		return instance.materialList;
	}

	public static SchematicPlacementManager getSchematicPlacementManager() {
		return instance.placementManager;
	}
}
