package net.minecraft.item;

/** Stand-in for Minecraft's Item: just its registry id, e.g. "minecraft:stone". */
public record Item(String id) {
}
