// Stand-in for Minecraft's Items: only what this mod calls.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.enchantment.Repairable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, each registered as minecraft:<name> when this class initialises. */
public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item CLAY_BALL = register("clay_ball", new Item.Properties());
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item.Properties());
    /**
     * Registered as a plain item, whereas Minecraft's pink petals and sunflower are block items
     * that place their block.
     */
    public static final Item PINK_PETALS = register("pink_petals", new Item.Properties());
    public static final Item SUNFLOWER = register("sunflower", new Item.Properties());
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item.Properties());
    /**
     * These foods (apple, bread, the meats, golden apple and the like) get bare properties here,
     * without the food and consumable components Minecraft's versions carry.
     */
    public static final Item APPLE = register("apple", new Item.Properties());
    public static final Item ARROW = register("arrow", new Item.Properties());
    public static final Item SPECTRAL_ARROW = register("spectral_arrow", new Item.Properties());
    public static final Item BEEF = register("beef", new Item.Properties());
    public static final Item BLAZE_POWDER = register("blaze_powder", new Item.Properties());
    public static final Item BLAZE_ROD = register("blaze_rod", new Item.Properties());
    public static final Item BONE = register("bone", new Item.Properties());
    public static final Item BONE_MEAL = register("bone_meal", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties());
    public static final Item BRICK = register("brick", new Item.Properties());
    public static final Item CHARCOAL = register("charcoal", new Item.Properties());
    public static final Item CLOCK = register("clock", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item COD = register("cod", new Item.Properties());
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item COOKED_BEEF = register("cooked_beef", new Item.Properties());
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item.Properties());
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item.Properties());
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item.Properties());
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item.Properties());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item.Properties());
    public static final Item DIAMOND = register("diamond", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    public static final Item ENDER_EYE = register("ender_eye", new Item.Properties());
    public static final Item FEATHER = register("feather", new Item.Properties());
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item.Properties());
    public static final Item FLINT = register("flint", new Item.Properties());
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item.Properties());
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item.Properties());
    public static final Item GLOW_INK_SAC = register("glow_ink_sac", new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties());
    public static final Item GOLD_INGOT = register("gold_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = register("gold_nugget", new Item.Properties());
    public static final Item HONEYCOMB = register("honeycomb", new Item.Properties());
    public static final Item INK_SAC = register("ink_sac", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item IRON_NUGGET = register("iron_nugget", new Item.Properties());
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item.Properties());
    public static final Item LEATHER = register("leather", new Item.Properties());
    public static final Item MAP = register("map", new Item.Properties());
    public static final Item NAME_TAG = register("name_tag", new Item.Properties());
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item.Properties());
    public static final Item NETHER_STAR = register("nether_star", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item PRISMARINE_SHARD = register("prismarine_shard", new Item.Properties());
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item.Properties());
    public static final Item SLIME_BALL = register("slime_ball", new Item.Properties());
    public static final Item SPIDER_EYE = register("spider_eye", new Item.Properties());
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item SUGAR = register("sugar", new Item.Properties());
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item WIND_CHARGE = register("wind_charge", new Item.Properties());
    public static final Item ARMOR_STAND = register("armor_stand", new Item.Properties().stacksTo(16));
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16));
    public static final Item EGG = register("egg", new Item.Properties().stacksTo(16));
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item.Properties().stacksTo(16));
    public static final Item SNOWBALL = register("snowball", new Item.Properties().stacksTo(16));
    public static final Item POTION = register("potion", new Item.Properties().stacksTo(1));
    /**
     * Use lasts 72000 ticks here, while Minecraft's spyglass caps its use at 1200 ticks.
     */
    public static final Item SPYGLASS = register("spyglass", new Item.Properties().stacksTo(1), p -> new HeldUseItem(p, ItemUseAnimation.SPYGLASS));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item.Properties().stacksTo(1));
    /**
     * These are registered as plain items, though in Minecraft each of them down to sweet berries
     * is a block item that places a block (string places tripwire, redstone places wire).
     */
    public static final Item BIRCH_PLANKS = register("birch_planks", new Item.Properties());
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", new Item.Properties());
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", new Item.Properties());
    public static final Item DANDELION = register("dandelion", new Item.Properties());
    public static final Item KELP = register("kelp", new Item.Properties());
    public static final Item LILAC = register("lilac", new Item.Properties());
    public static final Item LILY_OF_THE_VALLEY = register("lily_of_the_valley", new Item.Properties());
    public static final Item POPPY = register("poppy", new Item.Properties());
    public static final Item REDSTONE = register("redstone", new Item.Properties());
    public static final Item RED_MUSHROOM = register("red_mushroom", new Item.Properties());
    public static final Item SOUL_SAND = register("soul_sand", new Item.Properties());
    public static final Item STRING = register("string", new Item.Properties());
    public static final Item SWEET_BERRIES = register("sweet_berries", new Item.Properties());
    public static final Item ANVIL = registerBlock("anvil", Blocks.ANVIL);
    public static final Item CANDLE = registerBlock("candle", Blocks.CANDLE);
    public static final Item COBBLESTONE = registerBlock("cobblestone", Blocks.COBBLESTONE);
    public static final Item COMPARATOR = registerBlock("comparator", Blocks.COMPARATOR);
    public static final Item DIRT = registerBlock("dirt", Blocks.DIRT);
    public static final Item GLASS_PANE = registerBlock("glass_pane", Blocks.GLASS_PANE);
    public static final Item GOLD_BLOCK = registerBlock("gold_block", Blocks.GOLD_BLOCK);
    public static final Item GRAVEL = registerBlock("gravel", Blocks.GRAVEL);
    public static final Item LANTERN = registerBlock("lantern", Blocks.LANTERN);
    public static final Item OAK_PLANKS = registerBlock("oak_planks", Blocks.OAK_PLANKS);
    public static final Item STONE = registerBlock("stone", Blocks.STONE);
    /**
     * A plain BlockItem here, while Minecraft's torch item also places a wall torch when used on a
     * wall.
     */
    public static final Item TORCH = registerBlock("torch", Blocks.TORCH);
    /**
     * Named with the block's description key here, whereas Minecraft gives wheat seeds and
     * torchflower seeds their own item names.
     */
    public static final Item TORCHFLOWER_SEEDS = registerBlock("torchflower_seeds", Blocks.TORCHFLOWER_CROP);
    public static final Item TRIPWIRE_HOOK = registerBlock("tripwire_hook", Blocks.TRIPWIRE_HOOK);
    public static final Item WHEAT_SEEDS = registerBlock("wheat_seeds", Blocks.WHEAT);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", durable(1561, DIAMOND).component(DataComponents.TOOL, new Tool(1.0F, 1)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", durable(1561, DIAMOND).component(DataComponents.TOOL, new Tool(1.0F, 2)));
    public static final Item IRON_AXE = register("iron_axe", durable(250, IRON_INGOT).component(DataComponents.TOOL, new Tool(1.0F, 1)));
    public static final Item IRON_HOE = register("iron_hoe", durable(250, IRON_INGOT).component(DataComponents.TOOL, new Tool(1.0F, 1)));
    public static final Item IRON_PICKAXE = register("iron_pickaxe", durable(250, IRON_INGOT).component(DataComponents.TOOL, new Tool(1.0F, 1)));
    public static final Item IRON_SWORD = register("iron_sword", durable(250, IRON_INGOT).component(DataComponents.TOOL, new Tool(1.0F, 2)));
    public static final Item NETHERITE_SWORD = register("netherite_sword", durable(2031, NETHERITE_INGOT).component(DataComponents.TOOL, new Tool(1.0F, 2)));
    /**
     * Repair materials here are single items, while Minecraft repairs stone tools with a tag that
     * also holds blackstone, and wooden tools and shields with any planks, not just oak and birch.
     */
    public static final Item STONE_SWORD = register("stone_sword", durable(131, COBBLESTONE, COBBLED_DEEPSLATE).component(DataComponents.TOOL, new Tool(1.0F, 2)));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", durable(59, OAK_PLANKS, BIRCH_PLANKS).component(DataComponents.TOOL, new Tool(1.0F, 1)));
    public static final Item WOODEN_SWORD = register("wooden_sword", durable(59, OAK_PLANKS, BIRCH_PLANKS).component(DataComponents.TOOL, new Tool(1.0F, 2)));
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", durable(195, IRON_INGOT));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", durable(240, IRON_INGOT));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", durable(165, IRON_INGOT));
    public static final Item CHAINMAIL_LEGGINGS = register("chainmail_leggings", durable(225, IRON_INGOT));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", durable(429, DIAMOND));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", durable(528, DIAMOND));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", durable(363, DIAMOND));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", durable(495, DIAMOND));
    public static final Item GOLDEN_BOOTS = register("golden_boots", durable(91, GOLD_INGOT));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", durable(112, GOLD_INGOT));
    public static final Item GOLDEN_HELMET = register("golden_helmet", durable(77, GOLD_INGOT));
    public static final Item GOLDEN_LEGGINGS = register("golden_leggings", durable(105, GOLD_INGOT));
    public static final Item IRON_BOOTS = register("iron_boots", durable(195, IRON_INGOT));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", durable(240, IRON_INGOT));
    public static final Item IRON_HELMET = register("iron_helmet", durable(165, IRON_INGOT));
    public static final Item IRON_LEGGINGS = register("iron_leggings", durable(225, IRON_INGOT));
    public static final Item LEATHER_BOOTS = register("leather_boots", durable(65, LEATHER));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", durable(80, LEATHER));
    public static final Item LEATHER_HELMET = register("leather_helmet", durable(55, LEATHER));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", durable(75, LEATHER));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", durable(481, NETHERITE_INGOT));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", durable(592, NETHERITE_INGOT));
    public static final Item NETHERITE_HELMET = register("netherite_helmet", durable(407, NETHERITE_INGOT));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", durable(555, NETHERITE_INGOT));
    public static final Item BOW = register("bow", durable(384), ProjectileWeaponItem::new);
    public static final Item BRUSH = register("brush", durable(64));
    /**
     * Built as the bow-like item, so it reports the BOW use animation, whereas Minecraft's
     * crossbow is its own item with the CROSSBOW animation and loading behaviour.
     */
    public static final Item CROSSBOW = register("crossbow", durable(465), ProjectileWeaponItem::new);
    /**
     * No repair material here, whereas Minecraft's mace is repaired with breeze rods.
     */
    public static final Item MACE = register("mace", durable(500));
    public static final Item SHEARS = register("shears", durable(238));
    public static final Item SHIELD = register("shield", durable(336, OAK_PLANKS, BIRCH_PLANKS), p -> new HeldUseItem(p, ItemUseAnimation.BLOCK));
    public static final Item TRIDENT = register("trident", durable(250), p -> new HeldUseItem(p, ItemUseAnimation.TRIDENT));
    /**
     * Minecraft has one field per dye (WHITE_DYE and so on) and no such grouping class, and here
     * the dyes are reached through this object instead.
     */
    public static final ColoredItems DYE = new ColoredItems("dye");

    private Items() {}

    private static Item.Properties durable(int durability, Item... repairedWith) {
        Item.Properties properties = new Item.Properties().durability(durability);
        if (repairedWith.length > 0) properties.component(DataComponents.REPAIRABLE, new Repairable(List.of(repairedWith)));
        return properties;
    }

    private static ResourceKey<Item> key(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }

    private static Item register(String name, Item.Properties properties) { return register(name, properties, Item::new); }

    private static Item register(String name, Item.Properties properties, Function<Item.Properties, Item> factory) {
        ResourceKey<Item> key = key(name);
        return Registry.register(BuiltInRegistries.ITEM, key, factory.apply(properties.setId(key)));
    }

    private static Item registerBlock(String name, Block block) {
        ResourceKey<Item> key = key(name);
        return Registry.register(BuiltInRegistries.ITEM, key, new BlockItem(block, new Item.Properties().setId(key).useBlockDescriptionPrefix()));
    }

    /** A vanilla item that is held in use (trident, shield, spyglass) until released. */
    private static final class HeldUseItem extends Item {
        private final ItemUseAnimation animation;

        HeldUseItem(Item.Properties properties, ItemUseAnimation animation) {
            super(properties);
            this.animation = animation;
        }

        @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }
        @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return animation; }
    }

    /** One item per dye colour, registered as minecraft:<colour>_<suffix>. */
    public static final class ColoredItems {
        private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

        ColoredItems(String suffix) {
            // Each dye is a plain item here, not Minecraft's dye item that can colour sheep and
            // signs.
            for (DyeColor color : DyeColor.values()) items.put(color, register(color.getName() + "_" + suffix, new Item.Properties()));
        }

        public Item pick(DyeColor color) { return items.get(color); }
        public Item white() { return pick(DyeColor.WHITE); }
        public Item black() { return pick(DyeColor.BLACK); }
        public Item red() { return pick(DyeColor.RED); }
        public List<Item> all() { return List.copyOf(items.values()); }
    }
}
