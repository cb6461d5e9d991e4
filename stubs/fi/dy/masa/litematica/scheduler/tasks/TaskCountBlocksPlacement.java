package fi.dy.masa.litematica.scheduler.tasks;

import fi.dy.masa.litematica.materials.IMaterialList;
import fi.dy.masa.litematica.scheduler.ITask;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;

/** Stand-in for Litematica's block count of a placement: there is no world to count in, so it only says it ran. */
public final class TaskCountBlocksPlacement implements ITask {
	private final SchematicPlacement placement;

	public TaskCountBlocksPlacement(SchematicPlacement placement, IMaterialList materialList, boolean ignoreState) {
		this.placement = placement;
	}

	@Override
	public void execute() {
		System.out.println("[Litematica] counted the blocks of " + this.placement.getMaterialList().getName());
	}
}
