// Stand-in for Minecraft's ItemAttributeModifiers: only what this mod calls.
package net.minecraft.world.item.component;

import java.util.List;

/** Attribute modifiers an item grants; the stand-in keeps only their presence. */
public record ItemAttributeModifiers(List<Object> modifiers) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of());
}
