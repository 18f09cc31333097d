/*
 * A monster whose xp, tags and identity come from the MythicKind it is built with. The only goal
 * it has is floating. Two synced integers record a phase number and the tick it began; the server
 * sets them through phase(int, long), and both sides read them through the getters.
 */
package br.com.dalnoren.world.mythic;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class MythicEntity extends Monster {
    private static final EntityDataAccessor<Integer> PHASE =
            SynchedEntityData.defineId(MythicEntity.class, EntityDataSerializers.INT);
    /**
     * Holds only the low 24 bits of the game time, as written by phase(int, long).
     */
    private static final EntityDataAccessor<Integer> START =
            SynchedEntityData.defineId(MythicEntity.class, EntityDataSerializers.INT);
    public final MythicKind kind;

    public MythicEntity(EntityType<? extends Monster> type, Level level, MythicKind kind) {
        super(type, level);
        this.kind = kind;
        // ANCIENT_DUSK_DRAGON gives 35, other large kinds such as TWILIGHT_GIANT (height 5) give
        // 20, and small ones such as CRYPT_GHOUL give 12.
        this.xpReward = kind == MythicKind.ANCIENT_DUSK_DRAGON ? 35 : kind.large() ? 20 : 12;
        // Builds a tag from the kind's pathway, for example "lotm_pathway_chained" for
        // CRYPT_GHOUL.
        entityTags().add("lotm_pathway_" + kind.pathway);
        if (kind == MythicKind.CRYPT_GHOUL || kind == MythicKind.LUNAR_REVENANT)
            entityTags().add("lotm_undead");
        if (kind == MythicKind.LUNAR_REVENANT) {
            entityTags().add("lotm_spirit");
            entityTags().add("lotm_apparition");
        }
    }

    @Override protected void registerGoals() { goalSelector.addGoal(0, new FloatGoal(this)); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(PHASE, 0);
        builder.define(START, 0);
    }

    public int phase() { return entityData.get(PHASE); }
    public int phaseStart() { return entityData.get(START); }
    /**
     * Writes happen only when the phase changes, so repeated calls keep the first start tick. The
     * start is masked to 24 bits, for example 0x1000005 becomes 5, so it wraps every 16,777,216
     * ticks and any elapsed-time check must mask the same way.
     */
    public void phase(int phase, long now) { if (phase() != phase) { entityData.set(PHASE, phase); entityData.set(START, (int) (now & 0x00ffffff)); } }
}
