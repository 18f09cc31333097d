/*
 * Turns a recorded corpse trace into a living mob that follows its caster and drains Spirituality
 * while it remains. cast checks the aimed trace and opens a 40-tick channel kept in PREPARING.
 * hold refreshes that channel's heartbeat, and tick cancels it when any condition breaks, then
 * calls raise once the channel completes. raise rebuilds the mob from the trace's saved NBT, marks
 * the trace raised with owner, epoch and servant UUID, and installs the Escort goal. From then on
 * bodyTick checks each marked mob against its trace every tick and charges upkeep every 20 ticks,
 * while end buries the trace for 1200 ticks and discards the body.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.revamp.FuneralRecords.Trace;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/// Raises a recorded corpse Trace as a servant with continued Spirituality upkeep.
public final class CorpseServants {
    /**
     * Keys in the mob's persistent data; the presence of OWNER is what every event handler below
     * uses to recognise a servant.
     */
    static final String OWNER = "lotm_corpse_owner";
    static final String RECEIPT = "lotm_corpse_receipt";
    static final String EPOCH = "lotm_corpse_epoch";
    static final String ORDER = "lotm_corpse_order";
    static final String TARGET = "lotm_corpse_target";
    /**
     * In-progress channels per caster; weak keys let the entry of a player object that is no
     * longer referenced be collected.
     */
    private static final Map<ServerPlayer, Prep> PREPARING = new WeakHashMap<>();
    /**
     * Mobs whose goals were already replaced, so install does its work once per mob instance even
     * though bodyTick calls it every tick.
     */
    private static final Set<Mob> INSTALLED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * One channel: the context captured at start, the trace id, the tick it completes and the last
     * tick the caster held the cast.
     */
    private static final class Prep {
        final RevampRuntime.Context context;
        final String trace;
        final long finish;
        long heartbeat;

        Prep(ServerPlayer p, String trace) {
            context = RevampRuntime.Context.capture(p);
            this.trace = trace;
            // 40 ticks from now, matching the 40-tick CastingFocus and SkillFeedback started in
            // cast.
            finish = RevampSupport.now(p) + 40L;
            heartbeat = RevampSupport.now(p);
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(CorpseServants.class);
    }

    private static void say(ServerPlayer p, String key) {
        p.sendSystemMessage(Component.translatable("lotm.interactive.dead." + key));
    }

    public static boolean busy(ServerPlayer p) {
        return PREPARING.containsKey(p);
    }

    /**
     * Checked again at every stage, because usability or the module can change while a channel
     * runs or a servant lives.
     */
    private static boolean has(ServerPlayer p) {
        return RevampSupport.usable(p)
                && RevampModules.acquired(PlayerService.state(p), "revamp_morte_erguer");
    }

    /**
     * Resolves the owner only when that player is loaded in the body's own level; an empty or
     * malformed OWNER string makes UUID.fromString throw and yields null.
     */
    private static ServerPlayer owner(Mob body) {
        if (!(body.level() instanceof ServerLevel level)) {
            return null;
        }
        String raw = body.getPersistentData().getStringOr(OWNER, "");
        try {
            return level.getEntity(UUID.fromString(raw)) instanceof ServerPlayer p ? p : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The trace must be fresh, hold a non-empty serialized corpse of at most 32768 characters, and
     * have a corpseRank at least the caster's rank. It must also lie within 12 blocks (144 is 12
     * squared) with a clear line from the eyes to a point 0.6 above it.
     */
    private static boolean allowedCorpse(ServerPlayer p, Trace t) {
        return t != null && t.fresh(RevampSupport.now(p)) && t.corpse != null && !t.corpse.isEmpty()
                && t.corpse.length() <= 32768
                && t.corpseRank >= RevampLaw.rank(p)
                && p.position().distanceToSqr(t.position()) <= 144.0
                && ArcaneGeometry.line(p, p.getEyePosition(), t.position().add(0.0, 0.6, 0.0));
    }

    /**
     * Returns false only for other ids so the caller can try other handlers; every outcome for
     * this id returns true after feedback. Sneaking opens the servant list instead of casting.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!id.equals("revamp_morte_erguer")) {
            return false;
        }
        if (!has(p)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        if (p.isShiftKeyDown()) {
            list(p);
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id) || busy(p)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        Trace t = FuneralArts.aimedEvidence(p);
        if (!allowedCorpse(p, t)) {
            say(p, "corpse");
            return true;
        }
        // Only the trace id is stored, so tick fetches and re-validates the trace on every tick.
        PREPARING.put(p, new Prep(p, t.id));
        CastingFocus.begin(p, 40, 0.3);
        SkillFeedback.begin(p, id, 40);
        say(p, "hold");
        return true;
    }

    /**
     * The caster must call this at least every 15 ticks, otherwise tick cancels the channel.
     */
    public static void hold(ServerPlayer p) {
        var prep = PREPARING.get(p);
        if (prep != null) {
            prep.heartbeat = RevampSupport.now(p);
        }
    }

    /**
     * Focus is cleared only when a channel actually existed.
     */
    public static void cancel(ServerPlayer p) {
        if (PREPARING.remove(p) != null) {
            CastingFocus.clear(p);
        }
    }

    public static void tick(ServerPlayer p) {
        var prep = PREPARING.get(p);
        if (prep == null) {
            return;
        }
        Trace t = FuneralRecords.get(p.level()).find(prep.trace);
        // Any lost context, lost module, heartbeat gap over 15 ticks, or trace that no longer
        // passes allowedCorpse ends the channel.
        if (!prep.context.valid(p) || !has(p)
                || RevampSupport.now(p) - prep.heartbeat > 15L
                || !allowedCorpse(p, t)) {
            cancel(p);
            return;
        }
        // now - finish + 40 is the number of ticks since the start, so the particle column grows
        // by that over 22, capped at 1.8; for example 11 ticks in gives 0.5, and at 40 ticks 1.82
        // is capped to 1.8.
        ArcaneGeometry.particles(p, t.position(), t.position().add(0.0,
                Math.min(1.8, (double) (RevampSupport.now(p) - prep.finish + 40L) / 22.0), 0.0), 0x9CCBC5);
        if (RevampSupport.now(p) >= prep.finish) {
            // Cancelling first removes the PREPARING entry whatever raise returns.
            cancel(p);
            if (raise(p, t) == null) {
                RevampSupport.tell(p, "unavailable");
            }
        }
    }

    /**
     * Re-checks everything because it may be reached outside tick. The servant cap is 4 for rank 5
     * or lower and 2 otherwise, counted over all levels for the current epoch.
     */
    static Mob raise(ServerPlayer p, Trace t) {
        if (!has(p) || !allowedCorpse(p, t)
                || owned(p).size() >= (RevampLaw.rank(p) <= 5 ? 4 : 2)) {
            return null;
        }
        Holder.Reference<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.get(Identifier.parse(t.type))
                .orElse(null);
        if (type == null) {
            return null;
        }
        Entity entity = type.value().create(p.level(), EntitySpawnReason.EVENT);
        if (!(entity instanceof Mob body)) {
            return null;
        }
        try {
            CompoundTag saved = TagParser.parseCompoundFully(t.corpse);
            // UUID, passengers and leash are stripped from the saved tag before loading; the UUID
            // is then set from the trace id below.
            saved.remove("UUID");
            saved.remove("Passengers");
            saved.remove("leash");
            body.load(TagValueInput.create(
                    ProblemReporter.DISCARDING, p.registryAccess(), saved));
        } catch (Exception ignored) {
            return null;
        }
        // A name-based UUID from the trace id, so a given trace always yields the same servant
        // UUID, which bodyTick compares against trace.servant.
        body.setUUID(UUID.nameUUIDFromBytes(("lotm_servant:" + t.id)
                .getBytes(StandardCharsets.UTF_8)));
        body.setPos(t.position());
        // 65% of max health but at least 1; for example max 20 gives 13, and max 1 gives 1.
        body.setHealth(Math.max(1.0F, body.getMaxHealth() * 0.65F));
        body.deathTime = 0;
        body.setInvulnerableTime(0);
        body.setNoAi(false);
        body.setCanPickUpLoot(false);
        body.setPersistenceRequired();
        body.getPersistentData().putBoolean("lotm_dead_raised", true);
        body.getPersistentData().putBoolean("lotm_combat_actor", true);
        body.entityTags().add("lotm_summoned");
        body.entityTags().add("lotm_owned");
        // A zero drop chance in every slot keeps equipment from dropping.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            body.setDropChance(slot, 0.0F);
        }
        CompoundTag tag = body.getPersistentData();
        tag.putString(OWNER, p.getUUID().toString());
        tag.putString(RECEIPT, t.id);
        tag.putLong(EPOCH, PlayerService.state(p).epoch());
        tag.putString(ORDER, "follow");
        tag.remove(TARGET);
        // Gives up while the trace is still untouched if the body would collide at the trace
        // position.
        if (!p.level().noCollision(body)) {
            return null;
        }
        // The trace is marked raised before spawning and reverted to fresh if the level refuses
        // the entity or the cost cannot be paid.
        FuneralRecords data = FuneralRecords.get(p.level());
        t.phase = "raised";
        t.owner = p.getUUID().toString();
        t.epoch = PlayerService.state(p).epoch();
        t.servant = body.getUUID().toString();
        t.lastHealth = body.getHealth();
        data.setDirty();
        // The entity is spawned before the cost is charged; if either step fails, the body is
        // discarded and the trace is returned to fresh with no servant.
        if (!p.level().addFreshEntity(body)
                || !ArcaneGeometry.charge(p, "revamp_morte_erguer",
                RevampModules.get("revamp_morte_erguer").cost())) {
            body.discard();
            t.phase = "fresh";
            t.servant = "";
            data.setDirty();
            return null;
        }
        // Goals are installed only after the spawn and payment both succeeded.
        install(body);
        FuneralArts.dismissEvidence(p, t.id);
        say(p, "raised");
        return body;
    }

    /**
     * Gathers, across every server level, the traces that are raised, owned by this player, from
     * the player's current epoch and linked to a servant, so servants from an earlier epoch do not
     * count toward the cap.
     */
    private static List<Trace> owned(ServerPlayer p) {
        ArrayList<Trace> all = new ArrayList<>();
        for (var level : p.level().getServer().getAllLevels()) {
            for (Trace t : FuneralRecords.get(level).all()) {
                if (t.phase.equals("raised") && t.owner.equals(p.getUUID().toString())
                        && t.epoch == PlayerService.state(p).epoch() && !t.servant.isEmpty()) {
                    all.add(t);
                }
            }
        }
        return all;
    }

    /**
     * Each row uses the servant UUID as its id and shows the type, the last stored health and the
     * rounded stored position; picking a row opens the order menu for that servant.
     */
    public static void list(ServerPlayer p) {
        if (!has(p)) {
            return;
        }
        ArrayList<InteractionMenus.Choice> rows = new ArrayList<>();
        for (Trace t : owned(p)) {
            rows.add(new InteractionMenus.Choice(t.servant, t.type,
                    String.format(Locale.ROOT, "%.1f HP | %.0f %.0f %.0f",
                            t.lastHealth, t.x, t.y, t.z), true));
        }
        InteractionMenus.open(p, "lotm.interactive.dead.list",
                "lotm.interactive.dead.orders", rows, id -> commands(p, id));
    }

    private static void commands(ServerPlayer p, String id) {
        ArrayList<InteractionMenus.Choice> rows = new ArrayList<>();
        for (String order : List.of("follow", "guard", "attack", "retreat", "dismiss")) {
            rows.add(new InteractionMenus.Choice(order, "lotm.interactive.dead." + order,
                    "lotm.interactive.dead.orders", true));
        }
        // The target is taken when the order menu opens, not when an order is chosen, and is
        // passed to order as a UUID.
        LivingEntity target = RevampSupport.looked(p, 24.0);
        UUID marked = target == null ? null : target.getUUID();
        InteractionMenus.open(p, "lotm.interactive.dead.list",
                "lotm.interactive.dead.orders", rows, chosen -> order(p, id, chosen, marked));
    }

    /**
     * Rejects unknown orders and servants not in this player's owned traces, and requires the
     * servant to be loaded in the player's level with this player as owner. attack needs a valid
     * enemy, while every other order clears the target.
     */
    static boolean order(ServerPlayer p, String id, String order, UUID target) {
        if (!has(p) || !Set.of("follow", "guard", "attack", "retreat", "dismiss").contains(order)) {
            return false;
        }
        Trace t = owned(p).stream().filter(v -> v.servant.equals(id)).findFirst().orElse(null);
        if (t == null) {
            return false;
        }
        var e = p.level().getEntity(UUID.fromString(id));
        if (!(e instanceof Mob mob) || owner(mob) != p) {
            say(p, "unloaded");
            return false;
        }
        if (order.equals("attack")) {
            Entity victim = target == null ? null : p.level().getEntity(target);
            if (!(victim instanceof LivingEntity living) || !enemy(p, living)) {
                return false;
            }
            mob.getPersistentData().putString(TARGET, target.toString());
            mob.setTarget(living);
        } else {
            mob.setTarget(null);
            mob.getPersistentData().remove(TARGET);
        }
        // dismiss buries the trace through end and returns before any order is stored.
        if (order.equals("dismiss")) {
            end(mob);
            return true;
        }
        mob.getPersistentData().putString(ORDER, order);
        // Every stored order also records the mob's current block as its guard post, so guard
        // holds the spot where the mob stood when ordered.
        mob.getPersistentData().putLong("lotm_corpse_guard", mob.blockPosition().asLong());
        return true;
    }

    /**
     * The owner, dead entities and other servants of the same owner are never enemies;
     * MartialPowers and WorldService must also allow it.
     */
    private static boolean enemy(ServerPlayer p, LivingEntity other) {
        return other != p && other.isAlive()
                && !other.getPersistentData().getStringOr(OWNER, "").equals(p.getUUID().toString())
                && MartialPowers.enemy(p, other) && WorldService.mayUse(p, other.blockPosition());
    }

    /**
     * All target goals are removed so targets come only from this class, and Escort is added at
     * priority -10 so it runs ahead of the mob's own goals.
     */
    private static void install(Mob m) {
        if (!INSTALLED.add(m)) {
            return;
        }
        m.targetSelector.removeAllGoals(goal -> true);
        m.goalSelector.addGoal(-10, new Escort(m));
    }

    /**
     * Moves the body only when it has no target or is ordered to retreat; the MOVE flag keeps it
     * from clashing with other movement goals.
     */
    private static final class Escort extends Goal {
        final Mob body;

        Escort(Mob body) {
            this.body = body;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            ServerPlayer p = owner(body);
            return p != null && (body.getTarget() == null
                    || body.getPersistentData().getStringOr(ORDER, "").equals("retreat"));
        }

        @Override
        public void tick() {
            ServerPlayer p = owner(body);
            if (p == null) {
                return;
            }
            String order = body.getPersistentData().getStringOr(ORDER, "follow");
            // guard heads to the stored post, falling back to the current block if none is stored,
            // and every other order follows the owner.
            Vec3 at = order.equals("guard")
                    ? Vec3.atBottomCenterOf(BlockPos.of(body.getPersistentData().getLongOr("lotm_corpse_guard",
                    body.blockPosition().asLong())))
                    : p.position();
            // It moves only when farther than 2 blocks (4.0 squared) and ArcaneGeometry allows the
            // path, otherwise navigation stops.
            if (body.distanceToSqr(at) > 4.0 && ArcaneGeometry.allowed(p, body.position(), at)) {
                body.getNavigation().moveTo(at.x, at.y, at.z, 1.1);
            } else {
                body.getNavigation().stop();
            }
        }
    }

    /**
     * The trace is looked up in every level, since the body and its trace can sit in different
     * levels' records; the body is discarded even when no trace is found.
     */
    private static void end(Mob body) {
        if (body.level() instanceof ServerLevel level) {
            FuneralRecords data = recordsOf(level, body.getPersistentData().getStringOr(RECEIPT, ""));
            Trace t = data.find(body.getPersistentData().getStringOr(RECEIPT, ""));
            if (t != null) {
                t.phase = "buried";
                t.until = level.getGameTime() + 1200L;
                data.setDirty();
            }
        }
        body.discard();
    }

    /**
     * The records holding the trace with this id in any level, or the given level's records.
     */
    private static FuneralRecords recordsOf(ServerLevel level, String id) {
        for (var other : level.getServer().getAllLevels()) {
            FuneralRecords records = FuneralRecords.get(other);
            if (records.find(id) != null) {
                return records;
            }
        }
        return FuneralRecords.get(level);
    }

    /**
     * Runs for every mob carrying OWNER, so servants reloaded from disk are checked and
     * reinstalled here as well.
     */
    @SubscribeEvent
    public static void bodyTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof Mob m) || !(m.level() instanceof ServerLevel level)
                || !m.getPersistentData().contains(OWNER)) {
            return;
        }
        Trace receipt = recordsOf(level, m.getPersistentData().getStringOr(RECEIPT, ""))
                .find(m.getPersistentData().getStringOr(RECEIPT, ""));
        // A body whose trace is missing, no longer raised, or linked to another UUID is discarded
        // without touching any trace.
        if (receipt == null || !receipt.phase.equals("raised")
                || !receipt.servant.equals(m.getUUID().toString())) {
            m.discard();
            return;
        }
        install(m);
        ServerPlayer p = owner(m);
        if (p == null) {
            // Owner not loaded: the servant waits idle instead of being buried.
            m.setNoAi(true);
            m.setTarget(null);
            return;
        }
        // A dead owner, lost module or changed epoch buries the servant.
        if (!p.isAlive() || !RevampModules.acquired(PlayerService.state(p), "revamp_morte_erguer")
                || PlayerService.state(p).epoch() != m.getPersistentData().getLongOr(EPOCH, -1L)) {
            end(m);
            return;
        }
        m.setNoAi(false);
        String order = m.getPersistentData().getStringOr(ORDER, "follow");
        // retreat drops the target, a target that is no longer an enemy is dropped, and an idle
        // servant searches every 20 ticks for the nearest visible enemy within 12 blocks.
        if (order.equals("retreat")) {
            m.setTarget(null);
        } else if (m.getTarget() != null && !enemy(p, m.getTarget())) {
            m.setTarget(null);
        } else if (m.getTarget() == null && m.tickCount % 20 == 0) {
            LivingEntity target = level.getEntitiesOfClass(LivingEntity.class,
                    m.getBoundingBox().inflate(12.0),
                    candidate -> enemy(p, candidate) && m.hasLineOfSight(candidate)).stream()
                    .min(Comparator.comparingDouble(m::distanceToSqr)).orElse(null);
            m.setTarget(target);
        }
        // Upkeep is 1 Spirituality every 20 ticks; a refused spend buries the servant. Otherwise
        // the trace in this level's records stores the body's position and health for the list
        // menu.
        if (m.tickCount % 20 == 0) {
            CharacterState character = PlayerService.state(p);
            if (!character.spendSpirituality(1.0).allowed()) {
                end(m);
                return;
            }
            PlayerService.save(p, character);
            FuneralRecords data = FuneralRecords.get(level);
            Trace t = data.find(m.getPersistentData().getStringOr(RECEIPT, ""));
            if (t != null) {
                t.x = m.getX();
                t.y = m.getY();
                t.z = m.getZ();
                t.lastHealth = m.getHealth();
                data.setDirty();
            }
            level.sendParticles(ParticleTypes.SOUL, m.getX(), m.getEyeY(), m.getZ(), 1,
                    0.08, 0.04, 0.08, 0.0);
        }
    }

    /**
     * Vetoes any target change for a servant whose owner is not loaded, and any new target that is
     * not an enemy of the owner.
     */
    @SubscribeEvent
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob m && m.getPersistentData().contains(OWNER)) {
            ServerPlayer p = owner(m);
            if (p == null || event.getNewAboutToBeSetTarget() != null
                    && !enemy(p, event.getNewAboutToBeSetTarget())) {
                event.setNewAboutToBeSetTarget(null);
            }
        }
    }

    /**
     * Players cannot interact with servants at all.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget().getPersistentData().contains(OWNER)) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority and the cancel check make this act only on deaths that stand; a dead servant
     * buries its trace, and a dead player loses all their servants.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (event.getEntity() instanceof Mob m && m.getPersistentData().contains(OWNER)) {
            end(m);
        } else if (event.getEntity() instanceof ServerPlayer p) {
            endOwned(p);
        }
    }

    /**
     * Buries every raised trace owned by the player in every level, whatever its epoch, for 1200
     * ticks, and discards each body that is loaded there.
     */
    static void endOwned(ServerPlayer p) {
        for (var level : p.level().getServer().getAllLevels()) {
            FuneralRecords records = FuneralRecords.get(level);
            for (Trace t : records.all()) {
                if (!t.phase.equals("raised") || !t.owner.equals(p.getUUID().toString())) {
                    continue;
                }
                t.phase = "buried";
                t.until = RevampSupport.now(p) + 1200L;
                records.setDirty();
                var entity = level.getEntity(UUID.fromString(t.servant));
                if (entity instanceof Mob m) {
                    m.discard();
                }
            }
        }
    }

    /**
     * LOWEST priority lets this clear drops after other handlers have added theirs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity().getPersistentData().contains(OWNER)) {
            event.getDrops().clear();
        }
    }

    @SubscribeEvent
    public static void xp(LivingExperienceDropEvent event) {
        if (event.getEntity().getPersistentData().contains(OWNER)) {
            event.setDroppedExperience(0);
        }
    }

    private CorpseServants() {
    }
}
