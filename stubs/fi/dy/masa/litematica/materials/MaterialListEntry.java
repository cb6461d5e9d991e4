/*
 * Counts are fixed at construction; nothing here recounts them.
 */
package fi.dy.masa.litematica.materials;

import net.minecraft.item.ItemStack;

/** Stand-in for Litematica's MaterialListEntry: an item and its counts. */
public final class MaterialListEntry {
	private final ItemStack stack;
	private final int total, missing, available;

	public MaterialListEntry(ItemStack stack, int total, int missing, int available) {
		this.stack = stack;
		this.total = total;
		this.missing = missing;
		this.available = available;
	}

	public ItemStack getStack() {
		return this.stack;
	}

	public int getCountTotal() {
		return this.total;
	}

	public int getCountMissing() {
		return this.missing;
	}

	public int getCountAvailable() {
		return this.available;
	}
}
