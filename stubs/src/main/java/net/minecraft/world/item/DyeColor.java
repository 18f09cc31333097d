// Stand-in for Minecraft's DyeColor: only what this mod calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;

/**
 * Unlike Minecraft's DyeColor, this enum is not a StringRepresentable, though getSerializedName
 * gives the same lowercase name.
 */
public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public static final Codec<DyeColor> CODEC = Codec.STRING.comapFlatMap(name -> {
        DyeColor color = byName(name, null);
        return color == null ? DataResult.error(() -> "Unknown dye colour: " + name) : DataResult.success(color);
    }, DyeColor::getName);

    public int getId() { return ordinal(); }
    public String getName() { return name().toLowerCase(Locale.ROOT); }
    public String getSerializedName() { return getName(); }

    public static DyeColor byId(int id) { return id >= 0 && id < values().length ? values()[id] : WHITE; }
    public static DyeColor byName(String name, DyeColor fallback) {
        for (DyeColor color : values()) if (color.getName().equals(name)) return color;
        return fallback;
    }
}
