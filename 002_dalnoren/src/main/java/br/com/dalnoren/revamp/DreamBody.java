/*
 * Defines an inert mob that stays in the world and carries an owner id. Construction and reload
 * both turn off its AI and loot pickup, and it drops no equipment and gives no experience. The
 * owner UUID is kept as a synced string, set by owner(UUID), read back by owner(), and copied to
 * and from saved data under DreamOwner so it survives a reload. Player interaction and leashing
 * are refused.
 */
package br.com.dalnoren.revamp;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class DreamBody extends PathfinderMob {
    /**
     * Stored as a string rather than a UUID so it can default to empty. owner() turns an empty or
     * malformed value into the all-zero UUID instead of throwing.
     */
    private static final EntityDataAccessor<String> OWNER =
            SynchedEntityData.defineId(DreamBody.class, EntityDataSerializers.STRING);

    public DreamBody(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setNoAi(true);
        setPersistenceRequired();
        setCanPickUpLoot(false);
        xpReward = 0;
        for (var slot : EquipmentSlot.values()) setDropChance(slot, 0f);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(OWNER, "");
    }

    public void owner(UUID uuid) { entityData.set(OWNER, uuid.toString()); }

    public UUID owner() {
        try { return UUID.fromString(entityData.get(OWNER)); }
        catch (IllegalArgumentException ignored) { return new UUID(0, 0); }
    }

    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("DreamOwner", entityData.get(OWNER));
    }

    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        entityData.set(OWNER, in.getStringOr("DreamOwner", ""));
        // The parent load can restore the AI and loot flags from saved data, so both are forced
        // again after it.
        setNoAi(true);
        setCanPickUpLoot(false);
    }

    @Override public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.FAIL;
    }

    @Override public boolean canBeLeashed() { return false; }
}
