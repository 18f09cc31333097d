/*
 * Swaps a server player's four armor slots or main hand for marked golden armor or a stick-based
 * spear, and later gives back the original stacks. armor and spear first encode the current stacks
 * as NBT into one compound in the player's persistent data, then fill the slots with stacks from
 * manifest. manifest tags each stack with its part name and the owner's UUID. armorIntact and
 * handIntact check that those marked stacks are still in place; thrown and returned empty and
 * refill the hand while the spear is away. restoreArmor and restoreSpear, also reached through
 * recover, decode the saved stacks, strip marked items, put the originals back and remove the
 * compound once it is empty.
 */
package br.com.dalnoren.revamp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;
import net.minecraft.world.item.equipment.Equippable;

public final class HolyEquipment {

    /**
     * Name of the persistent-data compound that holds the "armor", "hand" and "slot" entries;
     * active reports whether it exists.
     */
    static final String KEY = "lotm_holy_custody_v1";
    /**
     * Custom-data key whose value is the part name, "spear" or a slot name such as "head";
     * temporary, spearItem, ours and strip all read it.
     */
    static final String MARK = "lotm_holy_manifest";
    /**
     * The same order is used when saving, checking and restoring, so the entries in the saved
     * "armor" compound line up with these slots.
     */
    static final List<EquipmentSlot> ARMOR = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);

    /**
     * Vanilla base items for the manifested pieces; manifest replaces their look with a custom
     * equipment asset.
     */
    private static final Map<EquipmentSlot, Item> ITEMS = Map.of(
            EquipmentSlot.HEAD, Items.GOLDEN_HELMET,
            EquipmentSlot.CHEST, Items.GOLDEN_CHESTPLATE,
            EquipmentSlot.LEGS, Items.GOLDEN_LEGGINGS,
            EquipmentSlot.FEET, Items.GOLDEN_BOOTS);

    /**
     * Matches any marked stack, whatever its part or owner.
     */
    public static boolean temporary(ItemStack item) {
        return !item.isEmpty()
                && item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().contains(MARK);
    }

    /**
     * The tag is read before the emptiness check, but an empty stack still yields false.
     */
    public static boolean spearItem(ItemStack item) {
        CompoundTag t = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return !item.isEmpty() && t.getStringOr(MARK, "").equals("spear");
    }

    /**
     * Clearing the attribute modifiers removes the base item's armor values, and removing the max
     * damage and damage components means the stack takes no wear. Any part other than "spear" must
     * be a slot name from ARMOR, or orElseThrow throws; "head" gets the lotm:holy_helmet asset,
     * while "chest", "legs" and "feet" get lotm:holy_armor.
     */
    static ItemStack manifest(ServerPlayer p, Item item, String part) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = new CompoundTag();
        tag.putString(MARK, part);
        tag.putString("owner", p.getUUID().toString());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.ITEM_NAME, Component.translatable("lotm.holy.item." + part));
        stack.set(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        stack.remove(DataComponents.MAX_DAMAGE);
        stack.remove(DataComponents.DAMAGE);
        if (part.equals("spear")) {
            stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", "dawn_holy_spear"));
        } else {
            EquipmentSlot slot = ARMOR.stream().filter(s -> s.getName().equals(part)).findFirst().orElseThrow();
            ResourceKey<EquipmentAsset> asset =
                    ResourceKey.create(EquipmentAssets.ROOT_ID, Identifier.fromNamespaceAndPath("lotm",
                            slot == EquipmentSlot.HEAD ? "holy_helmet" : "holy_armor"));
            // The piece cannot be swapped by right-click or equipped by a dispenser, and taking
            // hits does not damage it.
            stack.set(DataComponents.EQUIPPABLE, Equippable.builder(slot)
                    .setAsset(asset).setDamageOnHurt(false).setDispensable(false).setSwappable(false).build());
        }
        return stack;
    }

    /**
     * Needs both the part name and the owner UUID to match, so another player's manifested piece
     * fails the check.
     */
    private static boolean ours(ServerPlayer p, ItemStack item, String part) {
        CompoundTag t = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return t.getStringOr(MARK, "").equals(part) && t.getStringOr("owner", "").equals(p.getUUID().toString());
    }

    /**
     * OPTIONAL_CODEC lets empty slots be encoded and decoded too; the registry-aware context is
     * needed for components that refer to registries, and getOrThrow throws on failure.
     */
    private static Tag encode(ServerPlayer p, ItemStack stack) {
        return ItemStack.OPTIONAL_CODEC.encodeStart(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack)
                .getOrThrow();
    }

    private static ItemStack decode(ServerPlayer p, Tag tag) {
        return ItemStack.OPTIONAL_CODEC.parse(p.registryAccess().createSerializationContext(NbtOps.INSTANCE), tag).getOrThrow();
    }

    /** Salva a panóplia e transfigura os slots; os originais ficam intactos no NBT. */
    static void armor(ServerPlayer p) {
        // An existing compound is reused so that a saved "hand" entry survives alongside "armor".
        CompoundTag root = p.getPersistentData().getCompoundOrEmpty(KEY);
        CompoundTag saved = new CompoundTag();
        // All four slots are encoded before any of them is overwritten.
        for (EquipmentSlot slot : ARMOR) {
            saved.put(slot.getName(), encode(p, p.getItemBySlot(slot)));
        }
        root.put("armor", saved);
        p.getPersistentData().put(KEY, root);
        for (EquipmentSlot slot : ARMOR) {
            p.setItemSlot(slot, manifest(p, ITEMS.get(slot), slot.getName()));
        }
        sync(p);
    }

    static void spear(ServerPlayer p) {
        CompoundTag root = p.getPersistentData().getCompoundOrEmpty(KEY);
        root.put("hand", encode(p, p.getMainHandItem()));
        // The hotbar index is stored so that handIntact can tie the spear to that slot and
        // restoreSpear can return the original there.
        root.putInt("slot", p.getInventory().getSelectedSlot());
        p.getPersistentData().put(KEY, root);
        p.setItemSlot(EquipmentSlot.MAINHAND, manifest(p, Items.STICK, "spear"));
        sync(p);
    }

    static boolean armorIntact(ServerPlayer p) {
        return ARMOR.stream().allMatch(slot -> ours(p, p.getItemBySlot(slot), slot.getName()));
    }

    /**
     * When flying is true, the spear is away and the hand must be empty. Otherwise the hand must
     * hold this player's spear. Changing the selected slot fails either way: for example, saved
     * slot 3 with slot 4 selected returns false.
     */
    static boolean handIntact(ServerPlayer p, boolean flying) {
        CompoundTag root = p.getPersistentData().getCompoundOrEmpty(KEY);
        return root.contains("hand") && root.getIntOr("slot", -1) == p.getInventory().getSelectedSlot()
                && (flying ? p.getMainHandItem().isEmpty() : ours(p, p.getMainHandItem(), "spear"));
    }

    /** Esvazia a mão principal enquanto a lança está lançada. */
    static void thrown(ServerPlayer p) {
        // The spear stack is discarded; returned builds a new one through manifest.
        p.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        sync(p);
    }

    /** Recoloca a lança manifestada na mão principal. */
    static void returned(ServerPlayer p) {
        p.setItemSlot(EquipmentSlot.MAINHAND, manifest(p, Items.STICK, "spear"));
        sync(p);
    }

    private static void give(ServerPlayer p, ItemStack item) {
        // If the inventory cannot take the stack, it is dropped at the player instead; empty
        // stacks are skipped.
        if (!item.isEmpty() && !p.getInventory().add(item)) p.drop(item, false, Prediction.SERVER_ONLY);
    }

    /** Devolve a armadura original aos slots vazios; o resto vai para o inventário. */
    static void restoreArmor(ServerPlayer p) {
        CompoundTag root = p.getPersistentData().getCompoundOrEmpty(KEY);
        if (!root.contains("armor")) return;
        CompoundTag saved = root.getCompoundOrEmpty("armor");
        // All originals are decoded before strip runs; the LinkedHashMap keeps them in ARMOR
        // order.
        Map<EquipmentSlot, ItemStack> originals = new LinkedHashMap<>();
        for (EquipmentSlot slot : ARMOR) {
            originals.put(slot, decode(p, saved.get(slot.getName())));
        }
        // Removes every marked non-spear item from each inventory index and from the cursor, so
        // the armor slots are emptied unless something else was put there.
        strip(p, false);
        for (Map.Entry<EquipmentSlot, ItemStack> e : originals.entrySet()) {
            ItemStack current = p.getItemBySlot(e.getKey());
            // For example, if something unmarked now sits on the head slot, the saved helmet goes
            // to the inventory through give instead.
            if (current.isEmpty()) {
                p.setItemSlot(e.getKey(), e.getValue());
            } else {
                give(p, e.getValue());
            }
        }
        root.remove("armor");
        // If no "hand" entry is left, the compound is now empty and finish deletes it.
        finish(p, root);
    }

    static void restoreSpear(ServerPlayer p) {
        CompoundTag root = p.getPersistentData().getCompoundOrEmpty(KEY);
        if (!root.contains("hand")) return;
        ItemStack original = decode(p, root.get("hand"));
        int slot = root.getIntOr("slot", -1);
        // Only spear-marked items are removed here, so any armor manifestation stays in place.
        strip(p, true);
        // O original volta ao slot da hotbar de onde saiu, se ainda estiver livre;
        // senão vai para o inventário.
        if (slot >= 0 && slot < 9 && p.getInventory().getItem(slot).isEmpty()) {
            p.getInventory().setItem(slot, original);
        } else {
            give(p, original);
        }
        root.remove("hand");
        root.remove("slot");
        finish(p, root);
    }

    /** Remove os itens manifestados do inventário e do cursor. */
    private static void strip(ServerPlayer p, boolean spear) {
        // Comparing the spear test with the flag picks only spears when spear is true, and only
        // armor pieces when it is false.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack item = p.getInventory().getItem(i);
            if (temporary(item) && item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag().getStringOr(MARK, "").equals("spear") == spear) {
                p.getInventory().setItem(i, ItemStack.EMPTY);
            }
        }
        // The stack held on the cursor of an open menu is checked too, so a marked item picked up
        // with the mouse is also removed.
        ItemStack carried = p.containerMenu.getCarried();
        if (temporary(carried) && carried.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getStringOr(MARK, "").equals("spear") == spear) {
            p.containerMenu.setCarried(ItemStack.EMPTY);
        }
    }

    private static void finish(ServerPlayer p, CompoundTag root) {
        // Deleting the empty compound makes active return false.
        if (root.isEmpty()) p.getPersistentData().remove(KEY); else p.getPersistentData().put(KEY, root);
        sync(p);
    }

    /** Devolve a lança e a armadura guardadas, se houver. */
    public static void recover(ServerPlayer p) {
        // Each restore returns at once if its entry is missing, so this is harmless when nothing
        // is saved.
        restoreSpear(p);
        restoreArmor(p);
    }

    static void sync(ServerPlayer p) {
        // Both the inventory menu and the open container menu broadcast changes, so the client
        // sees the new slots whichever screen is showing.
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
        p.containerMenu.broadcastChanges();
    }

    public static boolean active(ServerPlayer p) {
        return p.getPersistentData().contains(KEY);
    }

    private HolyEquipment() {
    }
}
