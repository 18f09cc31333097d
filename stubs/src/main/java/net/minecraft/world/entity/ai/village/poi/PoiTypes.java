// Stand-in for Minecraft's PoiTypes: only what this mod calls.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public final class PoiTypes {
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    public static final ResourceKey<PoiType> ARMORER = register("armorer", 1, "blast_furnace");
    public static final ResourceKey<PoiType> BUTCHER = register("butcher", 1, "smoker");
    public static final ResourceKey<PoiType> CARTOGRAPHER = register("cartographer", 1, "cartography_table");
    public static final ResourceKey<PoiType> CLERIC = register("cleric", 1, "brewing_stand");
    public static final ResourceKey<PoiType> FARMER = register("farmer", 1, "composter");
    public static final ResourceKey<PoiType> FISHERMAN = register("fisherman", 1, "barrel");
    public static final ResourceKey<PoiType> FLETCHER = register("fletcher", 1, "fletching_table");
    public static final ResourceKey<PoiType> LEATHERWORKER = register("leatherworker", 1, "cauldron", "water_cauldron", "lava_cauldron", "powder_snow_cauldron");
    public static final ResourceKey<PoiType> LIBRARIAN = register("librarian", 1, "lectern");
    public static final ResourceKey<PoiType> MASON = register("mason", 1, "stonecutter");
    public static final ResourceKey<PoiType> SHEPHERD = register("shepherd", 1, "loom");
    public static final ResourceKey<PoiType> TOOLSMITH = register("toolsmith", 1, "smithing_table");
    public static final ResourceKey<PoiType> WEAPONSMITH = register("weaponsmith", 1, "grindstone");
    /**
     * Beds are matched by block id here, so every state of each bed counts as a home; in Minecraft
     * only a bed's head half is one.
     */
    public static final ResourceKey<PoiType> HOME = register("home", 1, Stream.of(COLORS).map(c -> c + "_bed").toArray(String[]::new));
    public static final ResourceKey<PoiType> MEETING = register("meeting", 32, "bell");

    private PoiTypes() {}

    /** The point-of-interest type the block of this state makes, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        Identifier block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return BuiltInRegistries.POINT_OF_INTEREST_TYPE.listElements()
                .filter(ref -> ref.value().matchingBlocks().contains(block))
                .<Holder<PoiType>>map(ref -> ref).findFirst();
    }

    private static ResourceKey<PoiType> register(String name, int maxTickets, String... blocks) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(name));
        Set<Identifier> ids = Stream.of(blocks).map(Identifier::withDefaultNamespace).collect(Collectors.toUnmodifiableSet());
        // Every type gets a valid range of 1 here; Minecraft gives the meeting type a range of 6.
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, new PoiType(ids, maxTickets, 1));
        return key;
    }
}
