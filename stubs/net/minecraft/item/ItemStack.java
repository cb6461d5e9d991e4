package net.minecraft.item;

/** Stand-in for Minecraft's ItemStack: its item. */
public record ItemStack(Item item) {
}
