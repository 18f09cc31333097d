/*
 * One mob class serves every bestiary kind, told apart by the BestiaryKind that the entity type's
 * factory passes in. That kind also fixes the XP reward and the pathway and role tags. Only a
 * float goal is registered, so movement and attacks are driven from outside this class. Two synced
 * integers carry the current phase and the tick it began to clients, and phase(int, long) is their
 * only setter here.
 */
package br.com.dalnoren.world.bestiary;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class BestiaryEntity extends Monster {
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(BestiaryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> START =
            SynchedEntityData.defineId(BestiaryEntity.class, EntityDataSerializers.INT);
    public final BestiaryKind kind;

    public BestiaryEntity(EntityType<? extends Monster> type, Level level, BestiaryKind kind) {
        super(type, level);
        this.kind = kind;
        this.xpReward = kind == BestiaryKind.GRAZED_ABOMINATION ? 15 : 10;
        // A hollow marionette, for example, gets "lotm_pathway_fool".
        this.entityTags().add("lotm_pathway_" + kind.pathway);
        if (kind == BestiaryKind.IRONBOUND_WRAITH) {
            entityTags().add("lotm_apparition");
            entityTags().add("lotm_spirit");
            entityTags().add("lotm_undead");
        }
        if (kind == BestiaryKind.HOLLOW_MARIONETTE) entityTags().add("lotm_marionette");
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, 0);
        builder.define(START, 0);
    }

    public int phase() { return entityData.get(PHASE); }
    /**
     * Only the low 24 bits of the start tick are kept, so elapsed time has to be measured against
     * the current tick masked with 0xFFFFFF. The stored value wraps every 16,777,216 ticks.
     */
    public int phaseStart() { return entityData.get(START); }

    public void phase(int value, long now) {
        // Setting the phase the entity already has returns early, so the recorded start is not
        // reset.
        if (phase() == value) return;
        entityData.set(PHASE, value);
        // Start tick kept in the low 24 bits.
        entityData.set(START, (int) (now & 0xFFFFFFL));
    }
}
