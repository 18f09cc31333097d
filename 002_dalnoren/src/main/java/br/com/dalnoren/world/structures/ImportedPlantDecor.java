/*
 * Swaps vanilla grass, fern and flower states in imported structures for one registered block
 * whose 'form' property records the species and, for two-block plants, the half. freeze maps a
 * vanilla state to a form by a name lookup. SceneryBlock turns each form back into the vanilla
 * state through Form.original to borrow its shape, clone item and drops. register must receive the
 * mod event bus, because the deferred block and item registers take effect only there.
 */
package br.com.dalnoren.world.structures;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decorative stand-ins for vanilla grass and flowers in imported structures. Each form
 * takes its shape, clone item and drops from the matching vanilla block.
 */
public final class ImportedPlantDecor {
    public enum Form implements StringRepresentable {
        SHORT_GRASS, FERN, TALL_GRASS_LOWER, TALL_GRASS_UPPER,
        LARGE_FERN_LOWER, LARGE_FERN_UPPER, DANDELION, POPPY,
        BLUE_ORCHID, ALLIUM, AZURE_BLUET, RED_TULIP,
        ORANGE_TULIP, WHITE_TULIP, PINK_TULIP, OXEYE_DAISY,
        CORNFLOWER, LILY_OF_THE_VALLEY, WITHER_ROSE, TORCHFLOWER,
        SUNFLOWER_LOWER, SUNFLOWER_UPPER, LILAC_LOWER, LILAC_UPPER,
        ROSE_BUSH_LOWER, ROSE_BUSH_UPPER, PEONY_LOWER, PEONY_UPPER,
        PITCHER_PLANT_LOWER, PITCHER_PLANT_UPPER;

        /**
         * Lowercased enum names serve as both property values and FORMS keys, e.g.
         * TALL_GRASS_UPPER becomes 'tall_grass_upper'.
         */
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }

        public String species() {
            // Strips a trailing half suffix: 'tall_grass_upper' gives 'tall_grass', while
            // 'short_grass' stays as it is.
            return getSerializedName().replaceAll("_(lower|upper)$", "");
        }

        /**
         * Looks up the vanilla block by species, and for double plants takes the half from the
         * enum name, so SUNFLOWER_UPPER yields the sunflower's upper half.
         */
        public BlockState original() {
            BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("minecraft", species())).defaultBlockState();
            if (state.hasProperty(net.minecraft.world.level.block.DoublePlantBlock.HALF)) {
                state = state.setValue(net.minecraft.world.level.block.DoublePlantBlock.HALF, name().endsWith("_UPPER") ? net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER : net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER);
            }
            return state;
        }
    }

    public static final EnumProperty<Form> FORM = EnumProperty.create("form", Form.class);
    private static final net.neoforged.neoforge.registries.DeferredRegister.Blocks BLOCKS =
            net.neoforged.neoforge.registries.DeferredRegister.createBlocks("lotm");
    private static final net.neoforged.neoforge.registries.DeferredRegister.Items ITEMS =
            net.neoforged.neoforge.registries.DeferredRegister.createItems("lotm");
    /**
     * Loot tables are disabled on this block, and drops come from the getDrops override instead.
     * The block has no collision and is replaceable.
     */
    public static final net.neoforged.neoforge.registries.DeferredBlock<SceneryBlock> PLANT =
            BLOCKS.registerBlock("imported_plant_decor", SceneryBlock::new,
                    p -> p.instabreak().noCollision().noOcclusion().replaceable().noLootTable().sound(net.minecraft.world.level.block.SoundType.GRASS).offsetType(net.minecraft.world.level.block.state.BlockBehaviour.OffsetType.XZ));
    static { ITEMS.registerSimpleBlockItem(PLANT); }
    /**
     * Filled by the static block just below, which runs after this declaration because static
     * initializers run in textual order.
     */
    private static final Map<String, Form> FORMS = new HashMap<>();
    static { for (Form form : Form.values()) FORMS.put(form.getSerializedName(), form); }

    public static void register(net.neoforged.bus.api.IEventBus bus) { BLOCKS.register(bus); ITEMS.register(bus); }

    /**
     * Replaces a vanilla plant with the decor block of the matching form.
     * States without a matching form are returned unchanged.
     */
    public static BlockState freeze(BlockState original) {
        // Only the registry path is used, with '_lower' or '_upper' appended for double plants,
        // which matches the Form serialized names.
        String key = BuiltInRegistries.BLOCK.getKey(original.getBlock()).getPath();
        if (original.hasProperty(net.minecraft.world.level.block.DoublePlantBlock.HALF)) {
            key += "_" + original.getValue(net.minecraft.world.level.block.DoublePlantBlock.HALF).getSerializedName();
        }
        Form form = FORMS.get(key);
        // Keys with no form, such as any non-plant block, return the input state unchanged.
        return form == null ? original : PLANT.get().defaultBlockState().setValue(FORM, form);
    }

    public static final class SceneryBlock extends Block {
        SceneryBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // Short grass is the form of the default state.
            registerDefaultState(stateDefinition.any().setValue(FORM, Form.SHORT_GRASS));
        }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FORM); }
        @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return state.getValue(FORM).original().getShape(level, pos, context); }
        @Override protected ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level, BlockPos pos, BlockState state, boolean includeData) { return state.getValue(FORM).original().getCloneItemStack(level, pos, includeData); }
        /**
         * Loot is rolled for the vanilla state, with the block-state parameter replaced by it, so
         * a frozen poppy drops what a poppy would.
         */
        @Override protected List<ItemStack> getDrops(BlockState state, net.minecraft.world.level.storage.loot.LootParams.Builder params) {
            BlockState original = state.getValue(FORM).original();
            return original.getDrops(params.withParameter(net.minecraft.world.level.storage.loot.parameters.LootContextParams.BLOCK_STATE, original));
        }
    }

    private ImportedPlantDecor() {}
}
