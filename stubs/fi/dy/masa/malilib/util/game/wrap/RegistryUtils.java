package fi.dy.masa.malilib.util.game.wrap;

import net.minecraft.item.Item;

/** Stand-in for malilib's RegistryUtils: an item's registry id. */
public final class RegistryUtils {
	public static String getItemIdStr(Item item) {
		return item.id();
	}
}
