// Stand-in for Minecraft's sixteen-colour block sets (Blocks.BED, Blocks.CONCRETE, ...): only what this mod calls.
package net.minecraft.world.level.block;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

/** One block per dye colour, registered as {@code minecraft:<color>_<name>}. */
public final class ColoredBlocks<T extends Block> {
    private final Map<DyeColor, T> byColor = new EnumMap<>(DyeColor.class);

    ColoredBlocks(Function<DyeColor, T> factory) {
        for (DyeColor color : DyeColor.values()) byColor.put(color, factory.apply(color));
    }

    public T pick(DyeColor color) { return byColor.get(color); }
    public T red() { return pick(DyeColor.RED); }
    public Collection<T> all() { return Collections.unmodifiableCollection(byColor.values()); }
}
