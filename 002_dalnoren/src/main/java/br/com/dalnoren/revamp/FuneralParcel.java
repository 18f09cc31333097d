/*
 * Holds one item taken from a player's main hand as a pending parcel in that player's persistent
 * data, then delivers it to a recipient's inventory or back to the sender. reserve writes the
 * record and removes the item, read validates it, and transfer checks room with fits, adds the
 * item and only then deletes the record.
 */
package br.com.dalnoren.revamp;

import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/** Durable exact-one-item reservation kept in the sender's persistent data. */
public final class FuneralParcel {
    /**
     * At most one parcel per player is stored under this key, because reserve refuses while the
     * key is present.
     */
    public static final String KEY = "lotm_funeral_parcel_v1"; private FuneralParcel(){}
    /**
     * The token is a random UUID created by reserve, and item has a count of exactly 1 once read
     * accepts it.
     */
    public record Parcel(UUID token, UUID recipient, ItemStack item) {}
    /**
     * Returns null only when the key is absent. A wrong schema, an empty or multi-count item, or a
     * missing token or recipient string throws, since UUID.fromString rejects the empty default.
     */
    public static Parcel read(ServerPlayer player){if(!player.getPersistentData().contains(KEY))return null;CompoundTag tag=player.getPersistentData().getCompoundOrEmpty(KEY);if(tag.getIntOr("schema",0)!=1)throw new IllegalArgumentException("parcel_schema");NonNullList<ItemStack> items=NonNullList.withSize(1,ItemStack.EMPTY);ContainerHelper.loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING,player.registryAccess(),tag),items);if(items.getFirst().isEmpty()||items.getFirst().getCount()!=1)throw new IllegalArgumentException("parcel_item");return new Parcel(UUID.fromString(tag.getStringOr("token","")),UUID.fromString(tag.getStringOr("recipient","")),items.getFirst());}
    /**
     * Throws if a parcel already exists or the hand is empty. A one-count copy is saved before the
     * hand stack shrinks, so a stack of 64 becomes 63 and the record holds the 64th.
     */
    public static void reserve(ServerPlayer player,UUID recipient){if(player.getPersistentData().contains(KEY)||player.getMainHandItem().isEmpty())throw new IllegalStateException("parcel_occupied");NonNullList<ItemStack> items=NonNullList.withSize(1,ItemStack.EMPTY);items.set(0,player.getMainHandItem().copyWithCount(1));var output=TagValueOutput.createWithContext(ProblemReporter.DISCARDING,player.registryAccess());ContainerHelper.saveAllItems(output,items);CompoundTag tag=output.buildResult();tag.putInt("schema",1);tag.putString("token",UUID.randomUUID().toString());tag.putString("recipient",recipient.toString());player.getPersistentData().put(KEY,tag);player.getMainHandItem().shrink(1);player.getInventory().setChanged();player.containerMenu.broadcastChanges();}
    /**
     * Scans the 36 main inventory slots and returns true at the first empty slot or matching stack
     * below its limit, for example a stack of 15 against a maximum of 16.
     */
    public static boolean fits(ServerPlayer player, ItemStack parcel){for(int slot=0;slot<36;slot++){var existing=player.getInventory().getItem(slot);if(existing.isEmpty()||ItemStack.isSameItemSameComponents(existing,parcel)&&existing.getCount()<Math.min(existing.getMaxStackSize(),player.getInventory().getMaxStackSize()))return true;}return false;}
    /**
     * Returns false without changing anything when no parcel exists or there is no room. The
     * sender's record is removed only after add has taken the whole item. If add leaves anything
     * behind, this throws and the record stays.
     */
    public static boolean transfer(ServerPlayer sender,ServerPlayer recipient){Parcel parcel=read(sender);if(parcel==null||!fits(recipient,parcel.item()))return false;ItemStack physical=parcel.item().copy();if(!recipient.getInventory().add(physical)||!physical.isEmpty())throw new IllegalStateException("parcel_atomic_capacity_changed");sender.getPersistentData().remove(KEY);recipient.getInventory().setChanged();recipient.containerMenu.broadcastChanges();return true;}
    /**
     * Returns true when nothing is pending. Otherwise it delivers the parcel into the owner's own
     * inventory and returns false if there is no room.
     */
    public static boolean returnToSender(ServerPlayer player){return !player.getPersistentData().contains(KEY)||transfer(player,player);}
}
