// Stand-in for Minecraft's Blocks: only what this mod calls.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;

/** The vanilla blocks the mod names, each registered as minecraft:<name> when this class initialises. */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, P().air().noCollision().noLootTable().replaceable());
    public static final Block CAVE_AIR = register("cave_air", Block::new, P().air().noCollision().noLootTable().replaceable());
    /**
     * Vanilla stone also needs the correct tool to drop. In this stub that flag is set only on
     * deepslate, the ores, ancient debris, the gold and diamond blocks, both obsidians and the
     * iron door, so stone, cobblestone and the other stone types here drop without it.
     */
    public static final Block STONE = register("stone", Block::new, P().strength(1.5F, 6.0F));
    public static final Block GRANITE = register("granite", Block::new, P().strength(1.5F, 6.0F));
    public static final Block DIORITE = register("diorite", Block::new, P().strength(1.5F, 6.0F));
    public static final Block ANDESITE = register("andesite", Block::new, P().strength(1.5F, 6.0F));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", Block::new, P().strength(1.5F, 6.0F));
    public static final Block DEEPSLATE = register("deepslate", Block::new, P().strength(3.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", Block::new, P().strength(3.5F, 6.0F));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", Block::new, P().strength(55.0F, 1200.0F));
    public static final Block CALCITE = register("calcite", Block::new, P().strength(0.75F));
    public static final Block TUFF = register("tuff", Block::new, P().strength(1.5F, 6.0F));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", Block::new, P().strength(1.5F, 6.0F));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", Block::new, P().strength(1.5F, 3.0F).noOcclusion());
    public static final Block GRASS_BLOCK = register("grass_block", Block::new, P().strength(0.6F).randomTicks());
    public static final Block DIRT = register("dirt", Block::new, P().strength(0.5F));
    public static final Block PODZOL = register("podzol", Block::new, P().strength(0.5F));
    public static final Block CLAY = register("clay", Block::new, P().strength(0.6F));
    public static final Block MUD = register("mud", Block::new, P().strength(0.5F));
    public static final Block PACKED_MUD = register("packed_mud", Block::new, P().strength(1.0F, 3.0F));
    public static final Block MUD_BRICKS = register("mud_bricks", Block::new, P().strength(1.5F, 6.0F));
    public static final Block MUDDY_MANGROVE_ROOTS = register("muddy_mangrove_roots", Block::new, P().strength(0.7F));
    public static final Block MOSS_BLOCK = register("moss_block", Block::new, P().strength(0.1F));
    public static final Block COBBLESTONE = register("cobblestone", Block::new, P().strength(2.0F, 6.0F));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", Block::new, P().strength(2.0F, 6.0F));
    public static final Block BEDROCK = register("bedrock", Block::new, P().strength(-1.0F, 3600000.0F).noLootTable());
    public static final LiquidBlock WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p), P().noCollision().strength(100.0F).noLootTable().liquid().replaceable());
    public static final FallingBlock SAND = register("sand", FallingBlock::new, P().strength(0.5F));
    public static final FallingBlock RED_SAND = register("red_sand", FallingBlock::new, P().strength(0.5F));
    public static final FallingBlock GRAVEL = register("gravel", FallingBlock::new, P().strength(0.6F));
    public static final Block GOLD_ORE = register("gold_ore", Block::new, P().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block IRON_ORE = register("iron_ore", Block::new, P().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block COAL_ORE = register("coal_ore", Block::new, P().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block COPPER_ORE = register("copper_ore", Block::new, P().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block LAPIS_ORE = register("lapis_ore", Block::new, P().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DIAMOND_ORE = register("diamond_ore", Block::new, P().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", Block::new, P().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", Block::new, P().strength(4.5F, 3.0F).requiresCorrectToolForDrops());
    public static final Block NETHER_QUARTZ_ORE = register("nether_quartz_ore", Block::new, P().strength(3.0F, 3.0F).requiresCorrectToolForDrops());
    public static final Block ANCIENT_DEBRIS = register("ancient_debris", Block::new, P().strength(30.0F, 1200.0F).requiresCorrectToolForDrops());
    public static final Block OAK_LOG = register("oak_log", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final Block SPRUCE_LOG = register("spruce_log", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final LeavesBlock OAK_LEAVES = register("oak_leaves", LeavesBlock::new, P().strength(0.2F).randomTicks().noOcclusion().ignitedByLava());
    public static final Block OAK_PLANKS = register("oak_planks", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final Block SPRUCE_PLANKS = register("spruce_planks", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final Block GLASS = register("glass", Block::new, P().strength(0.3F).noOcclusion());
    public static final Block TINTED_GLASS = register("tinted_glass", Block::new, P().strength(0.3F).noOcclusion());
    public static final Block GLASS_PANE = register("glass_pane", Block::new, P().strength(0.3F).noOcclusion());
    public static final Block SANDSTONE = register("sandstone", Block::new, P().strength(0.8F));
    public static final Block RED_SANDSTONE = register("red_sandstone", Block::new, P().strength(0.8F));
    public static final Block COBWEB = register("cobweb", Block::new, P().noCollision().strength(4.0F));
    public static final VegetationBlock SHORT_GRASS = register("short_grass", VegetationBlock::new, P().noCollision().instabreak().replaceable().ignitedByLava());
    public static final VegetationBlock FERN = register("fern", VegetationBlock::new, P().noCollision().instabreak().replaceable().ignitedByLava());
    public static final DoublePlantBlock TALL_GRASS = register("tall_grass", DoublePlantBlock::new, P().noCollision().instabreak().replaceable().ignitedByLava());
    public static final VegetationBlock WITHER_ROSE = register("wither_rose", VegetationBlock::new, P().noCollision().instabreak());
    public static final Block GOLD_BLOCK = register("gold_block", Block::new, P().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block DIAMOND_BLOCK = register("diamond_block", Block::new, P().strength(5.0F, 6.0F).requiresCorrectToolForDrops());
    public static final Block COAL_BLOCK = register("coal_block", Block::new, P().strength(5.0F, 6.0F));
    public static final Block BRICKS = register("bricks", Block::new, P().strength(2.0F, 6.0F));
    /**
     * Vanilla builds TNT, fire, cactus, ice, anvil, composter and several others from their own
     * subclasses, such as TntBlock, FireBlock and CactusBlock. In this stub they are plain Block
     * instances, so behaviour such as priming, spreading or growing does not come with them.
     */
    public static final Block TNT = register("tnt", Block::new, P().instabreak().ignitedByLava());
    public static final Block BOOKSHELF = register("bookshelf", Block::new, P().strength(1.5F).ignitedByLava());
    public static final Block CHISELED_BOOKSHELF = register("chiseled_bookshelf", Block::new, P().strength(1.5F).ignitedByLava());
    public static final Block OBSIDIAN = register("obsidian", Block::new, P().strength(50.0F, 1200.0F).requiresCorrectToolForDrops());
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Block::new, P().strength(50.0F, 1200.0F).requiresCorrectToolForDrops().lightLevel(s -> 10));
    public static final BaseTorchBlock TORCH = register("torch", BaseTorchBlock::new, P().noCollision().instabreak().lightLevel(s -> 14));
    /**
     * Vanilla registers the wall torch as a WallTorchBlock with a facing property. Here it uses
     * the same BaseTorchBlock class as the standing torch.
     */
    public static final BaseTorchBlock WALL_TORCH = register("wall_torch", BaseTorchBlock::new, P().noCollision().instabreak().lightLevel(s -> 14));
    public static final BaseTorchBlock SOUL_TORCH = register("soul_torch", BaseTorchBlock::new, P().noCollision().instabreak().lightLevel(s -> 10));
    public static final Block FIRE = register("fire", Block::new, P().noCollision().instabreak().replaceable().noLootTable().lightLevel(s -> 15));
    public static final Block SOUL_FIRE = register("soul_fire", Block::new, P().noCollision().instabreak().replaceable().noLootTable().lightLevel(s -> 10));
    public static final ChestBlock CHEST = register("chest", ChestBlock::new, P().strength(2.5F).ignitedByLava());
    public static final BarrelBlock BARREL = register("barrel", BarrelBlock::new, P().strength(2.5F).ignitedByLava());
    public static final Block CRAFTING_TABLE = register("crafting_table", Block::new, P().strength(2.5F).ignitedByLava());
    public static final CropBlock WHEAT = register("wheat", CropBlock::new, P().noCollision().instabreak().randomTicks());
    public static final CropBlock CARROTS = register("carrots", CropBlock::new, P().noCollision().instabreak().randomTicks());
    public static final CropBlock TORCHFLOWER_CROP = register("torchflower_crop", CropBlock::new, P().noCollision().instabreak().randomTicks());
    public static final FarmlandBlock FARMLAND = register("farmland", FarmlandBlock::new, P().strength(0.6F).randomTicks());
    public static final DoorBlock OAK_DOOR = register("oak_door", p -> new DoorBlock(BlockSetType.OAK, p), P().strength(3.0F).noOcclusion().ignitedByLava());
    public static final DoorBlock IRON_DOOR = register("iron_door", p -> new DoorBlock(BlockSetType.IRON, p), P().strength(5.0F).noOcclusion().requiresCorrectToolForDrops());
    public static final LeverBlock LEVER = register("lever", LeverBlock::new, P().noCollision().strength(0.5F));
    public static final ButtonBlock STONE_BUTTON = register("stone_button", ButtonBlock::new, P().noCollision().strength(0.5F));
    /**
     * Vanilla wooden buttons stay pressed for 30 ticks. The one-argument constructor used here
     * gives 20, the same as the stone button.
     */
    public static final ButtonBlock OAK_BUTTON = register("oak_button", ButtonBlock::new, P().noCollision().strength(0.5F).ignitedByLava());
    public static final SnowLayerBlock SNOW = register("snow", SnowLayerBlock::new, P().strength(0.1F).replaceable());
    /**
     * Vanilla ice, packed ice and blue ice also raise friction to make them slippery. No friction
     * is set on them here.
     */
    public static final Block ICE = register("ice", Block::new, P().strength(0.5F).noOcclusion());
    public static final Block SNOW_BLOCK = register("snow_block", Block::new, P().strength(0.2F));
    public static final Block PACKED_ICE = register("packed_ice", Block::new, P().strength(0.5F));
    public static final Block BLUE_ICE = register("blue_ice", Block::new, P().strength(2.8F));
    public static final Block POWDER_SNOW = register("powder_snow", Block::new, P().strength(0.25F).noOcclusion());
    public static final Block CACTUS = register("cactus", Block::new, P().strength(0.4F).randomTicks());
    public static final Block BAMBOO = register("bamboo", Block::new, P().strength(1.0F).randomTicks().noOcclusion());
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", Block::new, P().strength(1.0F).noCollision().randomTicks());
    public static final Block OAK_FENCE = register("oak_fence", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final Block NETHERRACK = register("netherrack", Block::new, P().strength(0.4F));
    public static final Block BASALT = register("basalt", Block::new, P().strength(1.25F, 4.2F));
    public static final Block BLACKSTONE = register("blackstone", Block::new, P().strength(1.5F, 6.0F));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new, P().strength(2.0F, 6.0F));
    public static final Block MAGMA_BLOCK = register("magma_block", Block::new, P().strength(0.5F).lightLevel(s -> 3));
    public static final Block STONE_BRICKS = register("stone_bricks", Block::new, P().strength(1.5F, 6.0F));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", Block::new, P().strength(1.5F, 6.0F));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", Block::new, P().strength(1.5F, 6.0F));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", Block::new, P().strength(1.5F, 6.0F));
    public static final Block IRON_CHAIN = register("iron_chain", Block::new, P().strength(5.0F, 6.0F).noOcclusion());
    /**
     * Vanilla StairBlock also takes the state of the block the stairs copy. Here stairs are built
     * from properties alone.
     */
    public static final StairBlock COBBLESTONE_STAIRS = register("cobblestone_stairs", StairBlock::new, P().strength(2.0F, 6.0F));
    public static final StairBlock STONE_BRICK_STAIRS = register("stone_brick_stairs", StairBlock::new, P().strength(1.5F, 6.0F));
    public static final SlabBlock OAK_SLAB = register("oak_slab", SlabBlock::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final SlabBlock SPRUCE_SLAB = register("spruce_slab", SlabBlock::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final SlabBlock STONE_SLAB = register("stone_slab", SlabBlock::new, P().strength(2.0F, 6.0F));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall", Block::new, P().strength(2.0F, 6.0F));
    public static final Block SMOOTH_STONE = register("smooth_stone", Block::new, P().strength(2.0F, 6.0F));
    public static final Block QUARTZ_BLOCK = register("quartz_block", Block::new, P().strength(0.8F));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", Block::new, P().strength(0.8F));
    public static final Block QUARTZ_PILLAR = register("quartz_pillar", Block::new, P().strength(0.8F));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", Block::new, P().strength(2.0F, 6.0F));
    public static final Block PURPUR_BLOCK = register("purpur_block", Block::new, P().strength(1.5F, 6.0F));
    public static final Block HAY_BLOCK = register("hay_block", Block::new, P().strength(0.5F));
    /**
     * The vanilla honey block also slows movement and lowers jumps through speed and jump factors.
     * Only noOcclusion is set here.
     */
    public static final Block HONEY_BLOCK = register("honey_block", Block::new, P().noOcclusion());
    public static final Block TERRACOTTA = register("terracotta", Block::new, P().strength(1.25F, 4.2F));
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new, P().strength(0.3F).lightLevel(s -> 15));
    public static final LanternBlock LANTERN = register("lantern", LanternBlock::new, P().strength(3.5F).noOcclusion().lightLevel(s -> 15));
    public static final LanternBlock SOUL_LANTERN = register("soul_lantern", LanternBlock::new, P().strength(3.5F).noOcclusion().lightLevel(s -> 10));
    public static final CampfireBlock CAMPFIRE = register("campfire", CampfireBlock::new, P().strength(2.0F).noOcclusion().ignitedByLava().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0));
    public static final CampfireBlock SOUL_CAMPFIRE = register("soul_campfire", CampfireBlock::new, P().strength(2.0F).noOcclusion().ignitedByLava().lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 10 : 0));
    public static final CandleBlock CANDLE = register("candle", CandleBlock::new, P().noOcclusion().strength(0.1F).lightLevel(s -> s.getValue(CandleBlock.LIT) ? 3 * s.getValue(CandleBlock.CANDLES) : 0));
    public static final BellBlock BELL = register("bell", BellBlock::new, P().strength(5.0F));
    public static final LecternBlock LECTERN = register("lectern", LecternBlock::new, P().strength(2.5F).ignitedByLava());
    public static final Block ANVIL = register("anvil", Block::new, P().strength(5.0F, 1200.0F));
    public static final CauldronBlock CAULDRON = register("cauldron", CauldronBlock::new, P().strength(2.0F).noOcclusion());
    public static final Block BREWING_STAND = register("brewing_stand", Block::new, P().strength(0.5F).lightLevel(s -> 1).noOcclusion());
    public static final Block ENCHANTING_TABLE = register("enchanting_table", Block::new, P().strength(5.0F, 1200.0F).lightLevel(s -> 7));
    public static final Block BLAST_FURNACE = register("blast_furnace", Block::new, P().strength(3.5F));
    public static final Block SMOKER = register("smoker", Block::new, P().strength(3.5F));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final Block FLETCHING_TABLE = register("fletching_table", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final Block SMITHING_TABLE = register("smithing_table", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final Block LOOM = register("loom", Block::new, P().strength(2.0F, 3.0F).ignitedByLava());
    public static final Block STONECUTTER = register("stonecutter", Block::new, P().strength(3.5F));
    public static final Block COMPOSTER = register("composter", Block::new, P().strength(0.6F));
    public static final DispenserBlock DISPENSER = register("dispenser", DispenserBlock::new, P().strength(3.5F));
    public static final CrafterBlock CRAFTER = register("crafter", CrafterBlock::new, P().strength(1.5F, 3.5F));
    public static final ObserverBlock OBSERVER = register("observer", ObserverBlock::new, P().strength(3.0F));
    public static final PistonBaseBlock PISTON = register("piston", p -> new PistonBaseBlock(false, p), P().strength(1.5F));
    /**
     * Vanilla registers the comparator as a ComparatorBlock. Here it is built as a DiodeBlock.
     */
    public static final DiodeBlock COMPARATOR = register("comparator", DiodeBlock::new, P().instabreak());
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", Block::new, P().strength(0.2F).ignitedByLava());
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", Block::new, P().noCollision());
    /**
     * Vanilla's light block emits the value of its level property. Here every state emits 15.
     */
    public static final Block LIGHT = register("light", Block::new, P().strength(-1.0F, 3600000.8F).noLootTable().noOcclusion().noCollision().replaceable().lightLevel(s -> 15));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster", Block::new, P().strength(1.5F).noOcclusion().lightLevel(s -> 5));
    public static final Block SCULK = register("sculk", Block::new, P().strength(0.2F));
    public static final MultifaceBlock SCULK_VEIN = register("sculk_vein", MultifaceBlock::new, P().noCollision().strength(0.2F));
    public static final Block SCULK_CATALYST = register("sculk_catalyst", Block::new, P().strength(3.0F, 3.0F).lightLevel(s -> 6));
    public static final Block SCULK_SHRIEKER = register("sculk_shrieker", Block::new, P().strength(3.0F, 3.0F));
    public static final ColoredBlocks<BedBlock> BED = new ColoredBlocks<>(c -> register(c.getName() + "_bed", new BedBlock(c, props(c.getName() + "_bed").strength(0.2F).noOcclusion().ignitedByLava())));
    public static final ColoredBlocks<Block> CONCRETE = new ColoredBlocks<>(c -> register(c.getName() + "_concrete", new Block(props(c.getName() + "_concrete").strength(1.8F))));
    public static final ColoredBlocks<Block> DYED_TERRACOTTA = new ColoredBlocks<>(c -> register(c.getName() + "_terracotta", new Block(props(c.getName() + "_terracotta").strength(1.25F, 4.2F))));
    public static final ColoredBlocks<Block> STAINED_GLASS = new ColoredBlocks<>(c -> register(c.getName() + "_stained_glass", new Block(props(c.getName() + "_stained_glass").strength(0.3F).noOcclusion())));

    private Blocks() {}

    private static BlockBehaviour.Properties P() { return BlockBehaviour.Properties.of(); }

    private static BlockBehaviour.Properties props(String name) { return P().setId(key(name)); }

    private static ResourceKey<Block> key(String name) { return ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)); }

    private static <B extends Block> B register(String name, Function<BlockBehaviour.Properties, B> factory, BlockBehaviour.Properties properties) {
        return register(name, factory.apply(properties.setId(key(name))));
    }

    private static <B extends Block> B register(String name, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, key(name), block);
    }
}
