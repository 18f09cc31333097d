// Stand-in for Minecraft's ItemStack: only what this mod calls.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();
    /** Fields "id", "count" (default 1) and "components": the changes from the item's defaults, "!id" for a removed one. */
    public static final MapCodec<ItemStack> MAP_CODEC = new MapCodec<>() {
        @Override public <T> DataResult<ItemStack> decode(DynamicOps<T> ops, Map<String, T> input) { return read(ops, input); }
        @Override public <T> DataResult<Map<String, T>> encode(ItemStack stack, DynamicOps<T> ops, Map<String, T> output) { return write(stack, ops, output); }
        @Override public String toString() { return "ItemStack"; }
    };
    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec();
    /** Like {@link #CODEC}, but an empty stack is an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            return stack.isEmpty() ? DataResult.success(ops.createMap(Stream.empty())) : CODEC.encode(stack, ops, prefix);
        }
        @Override public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            // Null or ops.empty() gives EMPTY in this stub; Minecraft's optional stack codec takes
            // only an empty map as empty and sends anything else on to the full codec.
            if (input == null || input.equals(ops.empty())) return DataResult.success(Pair.of(EMPTY, input));
            DataResult<Stream<Pair<T, T>>> entries = ops.getMapValues(input);
            if (entries.isSuccess() && entries.getOrThrow().findAny().isEmpty()) return DataResult.success(Pair.of(EMPTY, input));
            return CODEC.decode(ops, input);
        }
        @Override public String toString() { return "OptionalItemStack"; }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    private ItemStack() {
        item = null;
        components = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new LinkedHashMap<>();
        if (this.item != null) this.item.components().forEach(components::put);
    }

    public ItemStack(Holder<Item> item) { this(item.value(), 1); }

    public ItemStack(Holder<Item> item, int count) { this(item.value(), count); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public Holder<Item> getItemHolder() { return getItem().builtInRegistryHolder(); }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }
    public void limitSize(int max) { if (!isEmpty() && count > max) setCount(max); }
    public void consume(int amount, LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.isCreative()) shrink(amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }
    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }
    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(Holder<Item> holder) { return getItem() == holder.value(); }
    public boolean is(TagKey<Item> tag) { return getItem().builtInRegistryHolder().is(tag); }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged()); }

    public boolean isDamageableItem() { return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE); }
    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }
    public int getDamageValue() { return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage()); }
    public void setDamageValue(int damage) { set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage())); }
    public int getMaxDamage() { return getOrDefault(DataComponents.MAX_DAMAGE, 0); }
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike Minecraft, there is no Unbreaking roll, no break sound and no broken-item
        // callback; the stack just loses one item once damage reaches its maximum.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof Player player && player.isCreative()) return;
        int damage = getDamageValue() + amount;
        setDamageValue(damage);
        if (damage >= getMaxDamage()) shrink(1);
    }

    public DataComponentMap getComponents() { return DataComponentMap.of(components); }
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) { return get(type.get()); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value == null ? fallback : value;
    }
    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) { return getOrDefault(type.get(), fallback); }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    public boolean has(Supplier<? extends DataComponentType<?>> type) { return has(type.get()); }
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }
    public <T> T set(Supplier<? extends DataComponentType<T>> type, T value) { return set(type.get(), value); }
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : (T) components.remove(type); }
    public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) { return remove(type.get()); }
    public <T> T update(DataComponentType<T> type, T fallback, UnaryOperator<T> updater) {
        return set(type, updater.apply(getOrDefault(type, fallback)));
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        enchantments.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
    }
    public ItemEnchantments getEnchantments() { return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY); }
    public boolean isEnchanted() { return !getEnchantments().isEmpty(); }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }
    public Component getItemName() { return getItem().getName(this); }
    /**
     * This stub gives a plain bracketed literal, while Minecraft's display name also carries the
     * rarity colour and a hover event that shows the stack.
     */
    public Component getDisplayName() { return Component.literal("[" + getHoverName().getString() + "]"); }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // This stub gives only the name and the item's own lines, while Minecraft also adds
        // enchantments, attribute modifiers and, for advanced tooltips, durability and the item
        // id.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, TooltipDisplay.DEFAULT, lines::add, flag);
        return lines;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) { return getItem().use(level, player, hand); }
    /**
     * This stub passes straight to the item, without Minecraft's mayBuild and adventure-mode
     * placement check or its use statistic.
     */
    public InteractionResult useOn(UseOnContext context) { return getItem().useOn(context); }
    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return getItem().interactLivingEntity(this, player, target, hand);
    }
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }
    public void releaseUsing(Level level, LivingEntity entity, int timeLeft) { getItem().releaseUsing(this, level, entity, timeLeft); }
    public void onUseTick(Level level, LivingEntity entity, int remaining) { getItem().onUseTick(level, entity, this, remaining); }
    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    /** Whether breaking the block with this stack drops it: any stack with a tool component counts. */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) { return get(DataComponents.TOOL) != null; }
    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }
    public static int hashItemAndComponents(ItemStack stack) {
        return stack.isEmpty() ? 0 : 31 * stack.getItem().hashCode() + stack.components.hashCode();
    }

    @Override public String toString() { return getCount() + " " + getItem(); }

    private static <T> DataResult<ItemStack> read(DynamicOps<T> ops, Map<String, T> input) {
        T idValue = input.get("id");
        if (idValue == null) return DataResult.error(() -> "Item stack without id");
        DataResult<String> id = ops.getStringValue(idValue);
        if (id.isError()) return DataResult.error(() -> "Bad item id: " + idValue);
        Identifier key = Identifier.tryParse(id.getOrThrow());
        Item item = key == null ? null : BuiltInRegistries.ITEM.getOptional(key).orElse(null);
        if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item: " + id.getOrThrow());
        // This stub takes any number, zero and negatives included, while Minecraft's codec accepts
        // counts from 1 to 99 only.
        int count = 1;
        T countValue = input.get("count");
        if (countValue != null) {
            DataResult<Number> n = ops.getNumberValue(countValue);
            if (n.isError()) return DataResult.error(() -> "Bad item count: " + countValue);
            count = n.getOrThrow().intValue();
        }
        ItemStack stack = new ItemStack(item, count);
        T patch = input.get("components");
        if (patch == null) return DataResult.success(stack);
        DataResult<Stream<Pair<T, T>>> entries = ops.getMapValues(patch);
        if (entries.isError()) return DataResult.error(() -> "Bad item components: " + patch);
        for (Pair<T, T> entry : (Iterable<Pair<T, T>>) entries.getOrThrow()::iterator) {
            String name = ops.getStringValue(entry.getFirst()).result().orElse("");
            boolean removed = name.startsWith("!");
            Identifier typeId = Identifier.tryParse(removed ? name.substring(1) : name);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
            if (type == null) return DataResult.error(() -> "Unknown component: " + name);
            if (removed) { stack.components.remove(type); continue; }
            if (type.codec() == null) return DataResult.error(() -> "Component is not persistent: " + name);
            DataResult<?> value = type.codec().parse(ops, entry.getSecond());
            if (value.isError()) return DataResult.error(() -> name + ": " + value.error().get().message());
            stack.components.put(type, value.getOrThrow());
        }
        return DataResult.success(stack);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> DataResult<Map<String, T>> write(ItemStack stack, DynamicOps<T> ops, Map<String, T> output) {
        if (stack.isEmpty()) return DataResult.error(() -> "Empty item stack");
        output.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
        output.put("count", ops.createInt(stack.getCount()));
        Map<T, T> patch = new LinkedHashMap<>();
        DataComponentMap prototype = stack.getItem().components();
        for (DataComponentType<?> type : prototype.keySet())
            if (!stack.components.containsKey(type))
                patch.put(ops.createString("!" + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)), ops.createMap(Stream.empty()));
        for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
            DataComponentType type = entry.getKey();
            if (Objects.equals(prototype.get(type), entry.getValue()) || type.codec() == null) continue;
            DataResult<T> value = type.codec().encodeStart(ops, entry.getValue());
            if (value.isError()) return DataResult.error(() -> type + ": " + value.error().get().message());
            patch.put(ops.createString(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString()), value.getOrThrow());
        }
        if (!patch.isEmpty()) output.put("components", ops.createMap(patch));
        return DataResult.success(output);
    }
}
