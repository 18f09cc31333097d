// Stand-in for Minecraft's Item: only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    /** Each block's item form, filled by BlockItem's constructor. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final DataComponentMap components;
    private final ResourceKey<Item> id;
    private final String descriptionId;
    private final Item craftingRemainingItem;
    private final boolean fireResistant;

    public Item(Properties properties) {
        this.id = properties.id;
        this.components = properties.buildComponents();
        // With no id set, this stub uses "item.unregistered", where Minecraft's Item constructor
        // throws because the item id is not set.
        this.descriptionId = properties.descriptionId != null ? properties.descriptionId
                : id == null ? "item.unregistered"
                : (properties.blockPrefix ? "block." : "item.") + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.fireResistant = properties.fireResistant;
    }

    @Override public Item asItem() { return this; }
    public DataComponentMap components() { return components; }
    public int getDefaultMaxStackSize() { return components.getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public String getDescriptionId() { return descriptionId; }
    public Component getName() { return Component.translatable(descriptionId); }
    public Component getName(ItemStack stack) { return stack.getOrDefault(DataComponents.ITEM_NAME, getName()); }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Item getCraftingRemainder() { return craftingRemainingItem; }
    /**
     * This stub ignores the feature flags, where Minecraft checks them against the item's required
     * features.
     */
    public boolean isEnabled(FeatureFlagSet enabled) { return true; }
    public boolean canFitInsideContainerItems() { return true; }
    public boolean isFireResistant() { return fireResistant; }
    /**
     * Enchantments give no glint here; Minecraft's Item.isFoil returns whether the stack is
     * enchanted.
     */
    public boolean isFoil(ItemStack stack) { return stack.has(DataComponents.ENCHANTMENT_GLINT_OVERRIDE) ? Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE)) : false; }

    /**
     * These defaults ignore the stack's components, unlike Minecraft, whose Item starts consuming
     * for a consumable component and swaps gear for an equippable one, and takes use duration and
     * animation from the consumable.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) { return false; }
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) { }
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) { }

    /** The item form of a block, or AIR when it has none. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }

    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    @Override public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "unregistered_item" : key.toString();
    }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() { };
        default Level level() { return null; }
        static TooltipContext of(Level level) {
            return new TooltipContext() { @Override public Level level() { return level; } };
        }
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();
        private ResourceKey<Item> id;
        private String descriptionId;
        private Item craftingRemainingItem;
        private boolean fireResistant;
        private boolean blockPrefix;

        public Properties() { components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE); }

        public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }
        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }
        public Properties fireResistant() { fireResistant = true; return this; }
        public Properties craftRemainder(Item item) { craftingRemainingItem = item; return this; }
        public Properties setId(ResourceKey<Item> key) { id = key; return this; }
        public Properties overrideDescription(String key) { descriptionId = key; return this; }
        public Properties useBlockDescriptionPrefix() { blockPrefix = true; return this; }
        public Properties spawnEgg(EntityType<?> type) { return component(DataComponents.ENTITY_DATA, type); }
        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type); else components.put(type, value);
            return this;
        }
        public ResourceKey<Item> id() { return id; }
        DataComponentMap buildComponents() { return DataComponentMap.of(components); }
    }
}
