/*
 * A player-owned companion mob that registers its entity type and base attributes on the mod bus,
 * takes its stats from a lab creation record, and on each server tick checks its owner, picks a
 * target and runs a timed attack in two steps. KIND and PHASE are synced to clients; the owner id,
 * epoch and cooldown time are saved with the entity, while the pending hit and its victim are not.
 * A creature whose owner can't be found freezes and turns invulnerable. One whose owner is dead,
 * whose epoch no longer matches, or that fails lab validation is discarded. The inner Follow goal
 * walks it toward its target or back to its owner.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BioCreature extends PathfinderMob {
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "lotm");
    public static final DeferredHolder<EntityType<?>, EntityType<BioCreature>> TYPE = TYPES.register("bred_creation", () -> EntityType.Builder.of(BioCreature::new, MobCategory.CREATURE).sized(1.1F, 1.3F).clientTrackingRange(10).updateInterval(2).noLootTable().build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lotm", "bred_creation"))));
    /**
     * Kind is kept in 0..2: 0 is melee with strong knockback, 1 shoots fireballs from range, 2 is
     * faster melee that also poisons.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(BioCreature.class, EntityDataSerializers.INT);
    /**
     * 0 is idle, 1 is winding up, 2 is the strike; synced so clients can read it through phase().
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(BioCreature.class, EntityDataSerializers.INT);
    /**
     * Owner UUID kept as a string; owner() returns null when it doesn't parse.
     */
    private String keeper = "";
    /**
     * epoch must equal the owner's player-state epoch or the creature is discarded; ready and
     * resolve are overworld game times, and resolve of 0 means no hit is pending.
     */
    private long epoch, ready, resolve;
    private UUID victim;

    public BioCreature(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Persistence keeps it from despawning like an ordinary creature.
        setPersistenceRequired();
        setCanPickUpLoot(false);
        entityTags().add("lotm_owned");
        entityTags().add("lotm_summoned");
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        // These are only defaults; initialize overwrites health, damage, armour and speed for each
        // creation.
        bus.addListener((EntityAttributeCreationEvent event) -> event.put(TYPE.get(), Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 32).add(Attributes.ATTACK_DAMAGE, 5).add(Attributes.MOVEMENT_SPEED, .3).add(Attributes.ARMOR, 4).add(Attributes.FOLLOW_RANGE, 24).build()));
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, 0);
        builder.define(PHASE, 0);
    }

    @Override protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new Follow());
        goalSelector.addGoal(3, new LookAtPlayerGoal(this, Player.class, 8));
    }

    public int kind() { return entityData.get(KIND); }

    public int phase() { return entityData.get(PHASE); }

    public long nextPower() { return ready; }

    public void preview(int kind) {
        // Client-only preview, clamped so 5 becomes 2 and -1 becomes 0.
        if (level().isClientSide()) entityData.set(KIND, Math.clamp(kind, 0, 2));
    }

    public ServerPlayer owner() {
        if (!(level() instanceof ServerLevel level)) return null;
        try {
            // Looks in this level first, then falls back to the server player list, so an owner in
            // another dimension is still found; an offline owner yields null.
            Entity loaded = level.getEntity(UUID.fromString(keeper));
            return loaded instanceof ServerPlayer player ? player : level.getServer().getPlayerList().getPlayer(UUID.fromString(keeper));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Order matters: the saved body is loaded first, so the setters below override whatever it
     * held, including the UUID it carried.
     */
    void initialize(ServerPlayer player, BiologicalLab.Creation state, BiologicalLab.Recipe recipe) {
        if (!state.body.isEmpty()) {
            try {
                load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), TagParser.parseCompoundFully(state.body)));
            } catch (Exception corrupt) {
                throw new IllegalStateException("invalid_biological_body", corrupt);
            }
        }
        setUUID(UUID.fromString(state.id));
        keeper = player.getUUID().toString();
        epoch = state.epoch;
        entityData.set(KIND, recipe.kind());
        entityData.set(PHASE, 0);
        // The later of the stored and loaded cooldowns wins, so restoring a body never shortens a
        // cooldown.
        ready = Math.max(state.ready, ready);
        resolve = 0;
        victim = null;
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(BiologicalLab.health(state.investment));
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(BiologicalLab.damage(state.investment));
        // For example, recipe armour 4 with investment 50 gives 4 + 2 = 6.
        getAttribute(Attributes.ARMOR).setBaseValue(recipe.armour() + state.investment * .04);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(kind() == 2 ? .36 : .28);
        // Saved health is capped at the newly computed maximum.
        setHealth(Math.min(state.health, getMaxHealth()));
        setCustomName(Component.translatable("lotm.interactive.bio." + recipe.id()));
        getPersistentData().putString("lotm_companion_owner", keeper);
        getPersistentData().putBoolean("lotm_combat_actor", true);
    }

    private boolean enemy(ServerPlayer owner, LivingEntity target) {
        // A valid target is alive, isn't the owner or a creature of the same owner, counts as an
        // enemy under MartialPowers, and stands where the owner may act.
        return target != owner && target.isAlive() && (!(target instanceof BioCreature creature) || !creature.keeper.equals(keeper)) && MartialPowers.enemy(owner, target) && WorldService.mayUse(owner, target.blockPosition());
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        ServerPlayer master = owner();
        if (master == null) {
            setNoAi(true);
            setPermanentlyInvulnerable(true);
            return;
        }
        setPermanentlyInvulnerable(false);
        // Short-circuiting means lab validation runs only once every 20 ticks.
        if (!master.isAlive() || PlayerService.state(master).epoch() != epoch || tickCount % 20 == 0 && !BiologicalLab.validate(master, this)) {
            discard();
            return;
        }
        setNoAi(false);
        // Drops a target that stopped qualifying, e.g. one that died or became friendly.
        if (getTarget() != null && !enemy(master, getTarget())) setTarget(null);
        if (tickCount % 10 == 0 && getTarget() == null) {
            LivingEntity attacker = master.getLastHurtByMob();
            // Every 10 ticks without a target, the owner's last attacker is preferred if within 24
            // blocks (576 is 24 squared); otherwise the nearest visible enemy in a box grown by 16
            // blocks is chosen.
            if (attacker != null && enemy(master, attacker) && distanceToSqr(attacker) < 576) setTarget(attacker);
            else setTarget(level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(16), entity -> enemy(master, entity) && hasLineOfSight(entity)).stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null));
        }
        // All cooldown times are read from the overworld clock, so they compare the same in any
        // dimension.
        long now = level.getServer().overworld().getGameTime();
        LivingEntity target = getTarget();
        // Start a wind-up; the hit lands 12 ticks later if the victim is still valid.
        if (resolve == 0 && now >= ready && target != null && distanceToSqr(target) < (kind() == 1 ? 36 : 5.8) && hasLineOfSight(target)) {
            victim = target.getUUID();
            resolve = now + 12;
            entityData.set(PHASE, 1);
            // Ranges are squared: 36 means 6 blocks for kind 1, and 5.8 about 2.4 for melee. For
            // example, kind 0 starting at time 1000 hits at 1012 and may start again at 1060.
            ready = now + (kind() == 1 ? 100 : kind() == 0 ? 60 : 40);
        }
        if (resolve > 0 && now >= resolve) {
            resolve = 0;
            entityData.set(PHASE, 2);
            Entity found = level.getEntity(victim);
            // Rechecks the victim at resolve time; melee allows 6.5 rather than 5.8, so a target
            // that stepped back slightly is still hit.
            if (found instanceof LivingEntity living && enemy(master, living) && hasLineOfSight(living) && distanceToSqr(living) < (kind() == 1 ? 36 : 6.5)) {
                if (kind() == 1) {
                    // Aimed along the unit vector from this eye to the victim's eye; the owner and
                    // damage go into persistent data for whatever handles the fireball's impact.
                    SmallFireball ball = new SmallFireball(level, this, living.getEyePosition().subtract(getEyePosition()).normalize());
                    ball.setPos(getEyePosition());
                    ball.getPersistentData().putString("lotm_bio_owner", keeper);
                    ball.getPersistentData().putDouble("lotm_bio_damage", getAttributeValue(Attributes.ATTACK_DAMAGE));
                    level.addFreshEntity(ball);
                } else {
                    float before = living.getHealth();
                    living.hurtServer(level, level.damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
                    // Extra effects apply only if health actually dropped, so blocked or ignored
                    // hits get no poison or knockback.
                    if (living.getHealth() < before) {
                        if (kind() == 2) {
                            living.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), this);
                            living.knockback(.35, getX() - living.getX(), getZ() - living.getZ(), level.damageSources().mobAttack(this), 0.0F);
                        } else {
                            living.knockback(.7, getX() - living.getX(), getZ() - living.getZ(), level.damageSources().mobAttack(this), 0.0F);
                        }
                    }
                }
            }
            victim = null;
        }
        // Phase goes back to idle on the next tick whose time is a multiple of 10, so the strike
        // phase can show for up to 10 ticks.
        if (resolve == 0 && now % 10 == 0) entityData.set(PHASE, 0);
        // Kind 1 never stays on fire.
        if (kind() == 1) clearFire();
        // Reports the creature to the lab every 100 ticks.
        if (tickCount % 100 == 0) BiologicalLab.update(master, this);
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        // resolve and victim aren't written, so a pending hit is lost when the entity is reloaded.
        super.addAdditionalSaveData(output);
        output.putString("BioOwner", keeper);
        output.putLong("BioEpoch", epoch);
        output.putLong("BioReady", ready);
        output.putInt("BioKind", kind());
    }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        keeper = input.getStringOr("BioOwner", "");
        epoch = input.getLongOr("BioEpoch", 0);
        ready = input.getLongOr("BioReady", 0);
        // Clamped so a bad saved kind can't leave the 0..2 range.
        entityData.set(KIND, Math.clamp(input.getIntOr("BioKind", 0), 0, 2));
    }

    private final class Follow extends Goal {
        Follow() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        /**
         * Runs whenever an owner is found and holds both the move and look controls.
         */
        @Override public boolean canUse() { return owner() != null; }
        @Override public void tick() {
            ServerPlayer master = owner();
            if (master == null) return;
            LivingEntity target = getTarget();
            // Without a valid target it walks back to the owner when more than 3 blocks away (9 is
            // 3 squared) and in the same level.
            if (target != null && enemy(master, target)) {
                getLookControl().setLookAt(target, 40, 40);
                // Reach matches the attack thresholds: 6 squared is 36, and 2.4 squared is 5.76,
                // just under 5.8.
                double reach = kind() == 1 ? 6 : 2.4;
                if (distanceToSqr(target) > reach * reach) getNavigation().moveTo(target, 1.1);
                else getNavigation().stop();
            } else if (distanceToSqr(master) > 9 && master.level() == level()) getNavigation().moveTo(master, 1.15);
            else getNavigation().stop();
        }
    }
}
