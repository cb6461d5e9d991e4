/*
 * Carries only its constructor's material list.
 */
package fi.dy.masa.litematica.schematic.placement;

import fi.dy.masa.litematica.materials.MaterialListBase;

/** Stand-in for Litematica's SchematicPlacement: only its material list. */
public final class SchematicPlacement {
	private final MaterialListBase materialList;

	public SchematicPlacement(MaterialListBase materialList) {
		this.materialList = materialList;
	}

	public MaterialListBase getMaterialList() {
		return this.materialList;
	}
}
