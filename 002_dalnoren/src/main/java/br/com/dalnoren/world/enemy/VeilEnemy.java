/*
 * Defines a hostile mob whose kind is fixed at construction. The kind sets the experience reward,
 * and for the mirror wraith it also adds three tags. The entity holds two synced integers: the
 * current phase, and the game tick at which that phase began. The tick is stored only when the
 * phase actually changes. The phase is also copied into persistent data on every call, so the
 * saved NBT always holds the last phase that was set.
 */
package br.com.dalnoren.world.enemy;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class VeilEnemy extends Monster {
    /**
     * Synced to clients; defaults to 0 until the first phase change.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(VeilEnemy.class, EntityDataSerializers.INT);
    /**
     * Holds only the low 24 bits of the game time at which the phase last changed, so the value
     * wraps around rather than growing without limit.
     */
    private static final EntityDataAccessor<Integer> START = SynchedEntityData.defineId(VeilEnemy.class, EntityDataSerializers.INT);

    public final EnemyKind kind;

    public VeilEnemy(EntityType<? extends Monster> type, Level level, EnemyKind kind) {
        super(type, level);
        this.kind = kind;
        // Reliquary guardians give 12 experience; every other kind gives 7.
        this.xpReward = kind == EnemyKind.RELIQUARY_GUARDIAN ? 12 : 7;
        if (kind == EnemyKind.MIRROR_WRAITH) {
            entityTags().add("lotm_apparition");
            entityTags().add("lotm_spirit");
            entityTags().add("lotm_undead");
        }
    }

    @Override
    protected void registerGoals() {
        // No vanilla goals are registered.
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The superclass must define its own synced fields first; both new fields start at 0.
        super.defineSynchedData(builder);
        builder.define(PHASE, 0);
        builder.define(START, 0);
    }

    public int phase() { return this.entityData.get(PHASE); }
    public int phaseStart() { return this.entityData.get(START); }

    public void phase(int value, long now) {
        if (phase() != value) {
            this.entityData.set(PHASE, value);
            // The mask keeps the value non-negative after the cast to int. For example, a time of
            // 0x123456789 is stored as 0x456789.
            this.entityData.set(START, (int) (now & 0x00FF_FFFFL));
        }
        // This runs even when the phase is unchanged, so the persisted value is refreshed on every
        // call.
        getPersistentData().putInt("lotm_enemy_phase", value);
    }
}
