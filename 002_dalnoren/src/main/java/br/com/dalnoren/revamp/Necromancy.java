/*
 * Lets a player use four necromancy skills, each started by cast() and completed by finish() once
 * its windup has passed: taking over or raising undead bodies, marking or pushing a target with a
 * word, sending a held item to another player by a ghost courier, and placing a guide marker.
 * Per-player State lives in STATES. A cast stores a Prep there, and tick() finishes it, then each
 * tick drives bodies, the word, the courier and the guide until each expires or fails its checks.
 * cancel() drops the pending cast, the word and the courier but keeps bodies; clear() releases
 * everything. Event handlers handle consent, the soul damage bonus, cleanup on death, respawn,
 * reload and server stop, and remove drops from the creatures the skills spawn.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class Necromancy {
    /**
     * The four skill ids this class handles; cast() and secondary() ignore any other id, and
     * cast() returns false only for such ids.
     */
    private static final Set<String> IDS = Set.of(
            "revamp_morte_erguer", "revamp_morte_linguagem", "revamp_morte_mensageiro", "revamp_morte_orientacao");
    /**
     * LEASE marks a mob frozen by lease() and is also the prefix of the keys that save its AI flag
     * and target; RAISED marks mobs spawned from a corpse, which lose their drops and experience
     * and are discarded when loaded from disk.
     */
    private static final String LEASE = "lotm_dead_lease", RAISED = "lotm_dead_raised";
    /**
     * COURIER marks the ghost that carries a parcel; ALLOW is stored on the receiving player and
     * holds the UUID string of the single sender that player currently accepts.
     */
    private static final String COURIER = "lotm_dead_courier", ALLOW = "lotm_dead_mail_allow";
    /**
     * A pending cast: until is the game time when the windup ends, context is captured at cast
     * time and rechecked in finish(), target is a UUID to resolve later, trace is an evidence id
     * or an empty string, aim is the look vector at cast time, and mode is the word or guide mode
     * chosen then.
     */
    private record Prep(String id, long until, RevampRuntime.Context context, UUID target, String trace, Vec3 aim, int mode) {}
    /**
     * A mob under the player's command; raised bodies were spawned from a corpse and are discarded
     * on release, the rest are leased living undead and get restored. order 0 follows, 1 guards
     * the guard point, 2 attacks target; attack is the earliest tick of the next hit.
     */
    private static final class Body {
        final Mob mob; final boolean raised; final Display.ItemDisplay spine; final Vec3 origin; final long until; int order; UUID target; Vec3 guard; long attack; long nextUpkeep;
        // the first upkeep payment falls due 20 ticks after the body is taken
        Body(Mob m, boolean r, Display.ItemDisplay d, long end){mob=m;raised=r;spine=d;origin=m.position();guard=origin;until=end;nextUpkeep=end-1180L;}
    }
    /**
     * An active word on one target; leased is true when the word froze an ownerless undead, so
     * stopWord() must restore it.
     */
    private static final class Word {
        final LivingEntity target; final Vec3 direction; final long until; final Display.ItemDisplay glyph; final boolean leased;
        Word(LivingEntity e, Vec3 d, long t, Display.ItemDisplay v, boolean lease){target=e;direction=d;until=t;glyph=v;leased=lease;}
    }
    /**
     * The ghost carrying a parcel; pact holds the id of the spirit trace that powers it, and until
     * is the tick at which delivery gives up.
     */
    private static final class Courier {
        final Mob body; final Display.ItemDisplay envelope; final UUID recipient; final String pact; final long until;
        Courier(Mob b, Display.ItemDisplay d, UUID to, String spirit, long end){body=b;envelope=d;recipient=to;pact=spirit;until=end;}
    }
    /**
     * order is the order chosen with secondary(), copied into every body when issued;
     * commandPending makes the next raise cast issue that order instead of raising.
     */
    private static final class State {
        final RevampRuntime.Context context; Prep prep; final List<Body> bodies=new ArrayList<>(); int order; int wordMode; int guideMode; boolean commandPending;
        UUID recipient; Word word; Courier courier; Display.ItemDisplay guide; long guideUntil;
        State(ServerPlayer p){context=RevampRuntime.Context.capture(p);}
    }
    /**
     * Keyed weakly by player object, so entries for unreachable players can vanish; death, invalid
     * context and server stop remove them explicitly through clear().
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    public static Set<String> ids() { return IDS; }
    public static void register() { NeoForge.EVENT_BUS.register(Necromancy.class); }
    private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(Component.translatable("lotm.necromancy." + key, args)); }

    /**
     * Returns the existing state unless its captured context no longer fits the player; in that
     * case clear() first releases every body, word, courier and guide, and a new state is created.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p)) { clear(p); s = null; }
        if (s == null) { s = new State(p); STATES.put(p, s); }
        return s;
    }
    /**
     * A skill is usable only if the player can act, has learned it, no law or transfer blocks it,
     * they are awake, and any silence timestamp has passed; the word skill silences player targets
     * this way for 8 ticks.
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id)
                && !RevampLaw.blocks(p, id) && !RevampTransfers.blocked(p, id)
                && !p.isSleeping() && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
    }
    private static boolean enemy(ServerPlayer p, LivingEntity e, double range) {
        return RevampSupport.visible(p, e, range) && MartialPowers.enemy(p, e);
    }
    /**
     * True only during a windup, which makes secondary() ignore mode changes.
     */
    public static boolean busy(ServerPlayer p) { State s = STATES.get(p); return s != null && s.prep != null; }
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p); return s != null && (s.prep != null || !s.bodies.isEmpty() || s.word != null || s.courier != null);
    }

    private static boolean undead(LivingEntity e) {
        return e != null && e.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD);
    }
    /**
     * An undead mob can be taken over only if it has at most 100 max health, is not friendly,
     * tagged as service, owned, summoned or training, already leased, or marked by other effects,
     * is not a wild beyonder, rides nothing and carries nothing, is unleashed, and is visible
     * within 12 blocks.
     */
    private static boolean ownerless(ServerPlayer p, LivingEntity e) {
        return e instanceof Mob m && undead(m) && ArcaneGeometry.ordinaryTarget(p, m)
                && m.getMaxHealth() <= 100.0F && !RevampSupport.friendly(p, m)
                && Collections.disjoint(m.entityTags(), Set.of("lotm_service_npc", "lotm_owned", "lotm_summoned", "lotm_training"))
                && !m.getPersistentData().contains(LEASE)
                && !m.getPersistentData().contains("lotm_revamp_threads_prior")
                && !m.getPersistentData().contains("lotm_funeral_echo")
                && !(m instanceof WildBeyonderEntity) && m.getVehicle() == null && !m.isVehicle()
                && m.getLeashHolder() == null && RevampSupport.visible(p, m, 12.0);
    }
    // freezes the mob, remembering its AI flag and target so restore() can undo it
    private static void lease(Mob m) {
        CompoundTag n = m.getPersistentData();
        n.putBoolean(LEASE + "_ai", m.isNoAi());
        // An empty string stands for no target, and restore() treats it that way.
        n.putString(LEASE + "_target", m.getTarget() == null ? "" : m.getTarget().getUUID().toString());
        // The original AI flag and target are saved before being overwritten, so restore() puts
        // back the real prior state.
        n.putBoolean(LEASE, true); m.setNoAi(true); m.getNavigation().stop(); m.setTarget(null);
    }
    /**
     * Does nothing for mobs without LEASE, so stopWord(), release() and the reload handler can
     * call it on any mob.
     */
    private static void restore(Mob m) {
        CompoundTag n = m.getPersistentData();
        if (!n.contains(LEASE)) return;
        m.setNoAi(n.getBooleanOr(LEASE + "_ai", false));
        String old = n.getStringOr(LEASE + "_target", ""); m.setTarget(null);
        // The old target comes back only if it still exists in this level, is alive and can be
        // attacked; a malformed UUID string is ignored and the mob keeps no target.
        if (!old.isEmpty() && m.level() instanceof ServerLevel level) {
            try {
                if (level.getEntity(UUID.fromString(old)) instanceof LivingEntity e
                        && e.isAlive() && m.canAttack(e)) m.setTarget(e);
            } catch (IllegalArgumentException ignored) {}
        }
        // Removing all three keys means a second restore() returns at once, and the saved target
        // never revives later.
        n.remove(LEASE); n.remove(LEASE + "_ai"); n.remove(LEASE + "_target"); m.setDeltaMovement(Vec3.ZERO);
    }
    /**
     * Removes the spine marker, then discards a raised body or unfreezes a leased one.
     */
    private static void release(Body b) { WitchVisuals.remove(b.spine); if (b.raised) b.mob.discard(); else restore(b.mob); }

    /**
     * A corpse trace can be raised only if it is eligible and fresh, its entity type is in the
     * undead tag, it lies within 12 blocks (144 is 12 squared), and there is a clear line to a
     * point 0.6 above it.
     */
    private static boolean freshCorpse(ServerPlayer p, FuneralRecords.Trace t) {
        return t != null && t.eligible && t.fresh(RevampSupport.now(p))
                && BuiltInRegistries.ENTITY_TYPE.get(Identifier.parse(t.type)).map(h -> h.is(EntityTypeTags.UNDEAD)).orElse(false)
                && p.position().distanceToSqr(t.position()) <= 144.0
                && ArcaneGeometry.line(p, p.getEyePosition(), t.position().add(0.0, 0.6, 0.0));
    }
    /**
     * Compares by identity against the mobs currently held as bodies.
     */
    private static boolean own(State s, LivingEntity e) { return s.bodies.stream().anyMatch(b -> b.mob == e); }

    /**
     * Sneaking with the courier or raise skill acts at once, before any permission or cooldown
     * check. Every other cast is validated here and only stores a Prep; effects and costs happen
     * in finish() once the windup has passed.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) return false;
        State s = state(p);
        // Sneak-casting the courier cancels any courier in flight and tries to hand the parcel
        // back to the sender.
        if (id.equals("revamp_morte_mensageiro") && p.isShiftKeyDown()) { stopCourier(p, s); recover(p); return true; }
        // Sneak-casting the raise skill dismisses every body at once.
        if (id.equals("revamp_morte_erguer") && p.isShiftKeyDown()) {
            for (Body b : s.bodies) release(b); s.bodies.clear(); say(p, "dismiss"); return true;
        }
        if (!ArcaneGeometry.canCast(p, id) || !permitted(p, id)) { RevampSupport.tell(p, "unavailable"); return true; }
        LivingEntity target = RevampSupport.looked(p, 12.0);
        FuneralRecords.Trace trace = id.equals("revamp_morte_erguer") ? FuneralArts.aimedEvidence(p) : null;
        // With bodies already held, the raise skill gives an order instead of raising when an
        // order was just chosen or nothing raisable is aimed at. For example, with order 1
        // selected and the player aiming at empty air, every body starts guarding where it stands.
        if (id.equals("revamp_morte_erguer") && !s.bodies.isEmpty()
                && (s.commandPending || (!ownerless(p, target) && !freshCorpse(p, trace)))) {
            // The attack order needs a visible enemy that is not one of the player's own bodies;
            // since a null target fails this check, the next line can read target.getUUID() only
            // when the order is 2 and the target exists.
            if (s.order == 2 && (target == null || own(s, target) || !enemy(p, target, 12.0))) { say(p, "enemy"); return true; }
            for (Body b : s.bodies) { b.order = s.order; b.target = s.order == 2 ? target.getUUID() : null; b.guard = b.mob.position(); }
            s.commandPending = false; say(p, "issued", Component.translatable("lotm.necromancy.order." + s.order)); return true;
        }
        // The cooldown applies only to real casts, not to issuing orders.
        long cooldown = PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p));
        if (cooldown > 0L) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; }
        UUID captured = target == null ? null : target.getUUID(); String evidence = ""; int mode = 0;
        if (id.equals("revamp_morte_erguer")) {
            // At most two bodies at once; finish() checks the same cap again.
            if (s.bodies.size() >= 2) { say(p, "cap"); return true; }
            // A live ownerless undead is preferred; otherwise the aimed corpse trace id becomes
            // the evidence and the live target is dropped.
            if (!ownerless(p, target)) {
                if (!freshCorpse(p, trace)) { say(p, "corpse"); return true; }
                evidence = trace.id; captured = null;
            }
        }
        if (id.equals("revamp_morte_linguagem")) {
            if (target == null || own(s, target) || !enemy(p, target, 12.0)
                    || target.getPersistentData().getLongOr("lotm_dead_word_resist", 0L) > RevampSupport.now(p)) {
                say(p, "word_target"); return true;
            }
            mode = s.wordMode;
        }
        if (id.equals("revamp_morte_mensageiro")) {
            // While a parcel is still stored on the sender, this cast only tries to return it, so
            // a second parcel never starts.
            if (p.getPersistentData().contains("lotm_funeral_parcel_v1")) { recover(p); return true; }
            FuneralRecords.Trace spirit = FuneralArts.chosenPact(p); ServerPlayer q = recipient(p, s);
            if (!FuneralArts.pactAvailable(p, spirit) || q == null || !authorized(p, q) || p.getMainHandItem().isEmpty()
                    || !FuneralParcel.fits(q, p.getMainHandItem())) { say(p, "mail_needed"); return true; }
            // The courier Prep stores the recipient as its target and the spirit trace id as its
            // evidence.
            captured = q.getUUID(); evidence = spirit.id;
        }
        if (id.equals("revamp_morte_orientacao")) {
            if (FuneralArts.chosenPact(p) == null) { say(p, "guide_pact"); return true; }
            mode = s.guideMode; captured = null;
        }
        // The windup ends at now plus the skill's windup; the context and look vector are captured
        // now for the checks and aim in finish().
        s.prep = new Prep(id, RevampSupport.now(p) + RevampModules.get(id).windup(), RevampRuntime.Context.capture(p), captured, evidence, p.getLookAngle(), mode);
        SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        return true;
    }

    /**
     * Resolves the chosen recipient only if that UUID is a server player in the sender's level;
     * otherwise null.
     */
    private static ServerPlayer recipient(ServerPlayer p, State s) {
        return s.recipient == null ? null : p.level().getEntity(s.recipient) instanceof ServerPlayer q ? q : null;
    }
    /**
     * 576 is 24 squared, so the recipient must be within 24 blocks, in line of sight, able to act,
     * and must have consented to this exact sender through consent().
     */
    private static boolean authorized(ServerPlayer p, ServerPlayer q) {
        return q != p && q.isAlive() && !q.isRemoved() && !q.isSpectator() && q.level() == p.level()
                && p.distanceToSqr(q) <= 576.0
                && q.getPersistentData().getStringOr(ALLOW, "").equals(p.getUUID().toString())
                && RevampSupport.usable(q) && ArcaneGeometry.line(p, p.getEyePosition(), q.getEyePosition());
    }

    /**
     * prep is cleared before any check, so every early return still ends the cast. Each branch
     * checks its conditions again because the world may have changed during the windup, and it
     * charges the cost only after those checks.
     */
    private static void finish(ServerPlayer p, State s) {
        Prep prep = s.prep; s.prep = null; CastingFocus.clear(p);
        if (prep == null || !prep.context.valid(p) || !permitted(p, prep.id)) return;
        LivingEntity target = prep.target == null ? null : p.level().getEntity(prep.target) instanceof LivingEntity e ? e : null;
        FuneralRecords ledger = FuneralRecords.get(p.level());
        if (prep.id.equals("revamp_morte_erguer")) {
            if (s.bodies.size() >= 2) return;
            // A non-empty trace id means a corpse is raised; an empty one means the aimed live
            // undead is taken over.
            boolean raised = !prep.trace.isEmpty(); FuneralRecords.Trace t = raised ? ledger.find(prep.trace) : null;
            Mob mob;
            if (raised) {
                if (!freshCorpse(p, t)) return;
                // freshCorpse() has already confirmed the registry entry exists and is undead, so
                // orElseThrow does not throw here.
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(Identifier.parse(t.type)).orElseThrow().value();
                Entity body = type.create(p.level(), EntitySpawnReason.EVENT);
                if (!(body instanceof Mob m)) return; mob = m; mob.setPos(t.position());
                // A raised body comes back with no equipment and 16 health, whatever the type's
                // usual values.
                for (EquipmentSlot slot : EquipmentSlot.values()) mob.setItemSlot(slot, ItemStack.EMPTY);
                mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(16.0); mob.setHealth(16.0F);
                mob.getPersistentData().putBoolean(RAISED, true); mob.getPersistentData().putBoolean("lotm_combat_actor", true);
                mob.entityTags().add("lotm_summoned");
                // If the spot is blocked or the spawn is refused, the cast ends before any charge.
                if (!p.level().noCollision(mob) || !p.level().addFreshEntity(mob)) return;
            } else { if (!ownerless(p, target)) return; mob = (Mob) target; }
            // If the cost cannot be paid, a spawned body is discarded, while a leased target has
            // not been touched yet.
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) { if (raised) mob.discard(); return; }
            // Records the trace as raised and marks the ledger dirty so the change is saved.
            if (raised) { t.phase = "raised"; ledger.setDirty(); FuneralArts.dismissEvidence(p, t.id); }
            // Each body lasts 1200 ticks, with its spine marker 0.8 above its feet.
            lease(mob); s.bodies.add(new Body(mob, raised, FuneralVisuals.create(p, "spine", mob.position().add(0.0, 0.8, 0.0)), RevampSupport.now(p) + 1200L));
            say(p, "raised", s.bodies.size());
        } else if (prep.id.equals("revamp_morte_linguagem")) {
            if (target == null || !enemy(p, target, 12.0) || target.getPersistentData().getLongOr("lotm_dead_word_resist", 0L) > RevampSupport.now(p)
                    || !ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) return;
            // Any earlier word is ended first, which also restores its leased mob. The resist
            // stamp blocks another word on this target for 200 ticks.
            stopWord(s); target.getPersistentData().putLong("lotm_dead_word_resist", RevampSupport.now(p) + 200L);
            boolean command = ownerless(p, target); if (command) lease((Mob) target);
            // A command on ownerless undead lasts 40 ticks; a soul mark on anything else lasts 16.
            int length = command ? 40 : 16;
            // The direction is horizontal from caster to target: mode 0 stays still, 1 pushes
            // away, 2 pulls toward. With the target 3 east and 4 south of the caster, mode 1 gives
            // (0.6, 0, 0.8) and mode 2 gives (-0.6, 0, -0.8).
            Vec3 direction = prep.mode == 0 ? Vec3.ZERO : target.position().subtract(p.position()).multiply(1.0, 0.0, 1.0).normalize().scale(prep.mode == 1 ? 1.0 : -1.0);
            s.word = new Word(target, command ? direction : Vec3.ZERO, RevampSupport.now(p) + length,
                    FuneralVisuals.create(p, "glyph", target.position().add(0.0, target.getBbHeight() * 0.65, 0.0)), command);
            if (!command) {
                // A soul mark slows ordinary targets for 16 ticks, and for players it also cancels
                // their casting and silences them for 8 ticks.
                if (ArcaneGeometry.ordinaryTarget(p, target)) {
                    target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 16, 0, false, true, true), p);
                    if (target instanceof ServerPlayer q) { RevampRuntime.cancel(q); q.getPersistentData().putLong("lotm_spell_silence_until", RevampSupport.now(p) + 8L); }
                }
                // The exposure stamp with its owner lets soul() add a one-time magic damage bonus
                // within 60 ticks.
                target.getPersistentData().putLong("lotm_dead_exposed", RevampSupport.now(p) + 60L);
                target.getPersistentData().putString("lotm_dead_exposed_owner", p.getUUID().toString());
            }
            say(p, command ? "word_order" : "word_soul");
            ArcaneGeometry.particles(p, p.getEyePosition(), target.getEyePosition(), 0xA7D6D0);
        } else if (prep.id.equals("revamp_morte_mensageiro")) {
            ServerPlayer q = target instanceof ServerPlayer player ? player : null;
            FuneralRecords.Trace t = FuneralArts.boundEvidence(p, prep.trace);
            if (q == null || !authorized(p, q) || !FuneralArts.pactAvailable(p, t) || p.getMainHandItem().isEmpty()
                    || p.getPersistentData().contains("lotm_funeral_parcel_v1") || !FuneralParcel.fits(q, p.getMainHandItem())) return;
            // The ghost is an invisible, silent vex with no AI and no gravity; tick() moves it by
            // setting its position directly.
            Vex ghost = EntityTypes.VEX.create(p.level(), EntitySpawnReason.EVENT);
            if (ghost == null) return; ghost.setPos(p.getEyePosition()); ghost.setNoAi(true); ghost.setInvisible(true);
            ghost.setSilent(true); ghost.setNoGravity(true); ghost.getPersistentData().putBoolean(COURIER, true);
            ghost.getPersistentData().putBoolean("lotm_combat_actor", true); ghost.entityTags().add("lotm_summoned");
            ghost.getAttribute(Attributes.MAX_HEALTH).setBaseValue(8.0); ghost.setHealth(8.0F);
            if (!p.level().addFreshEntity(ghost)) return;
            // The ghost is spawned before the charge and discarded if the charge fails.
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) { ghost.discard(); return; }
            // Reserves the parcel for this recipient and keeps the spirit busy for 300 ticks,
            // longer than the courier's 240-tick lifetime.
            FuneralParcel.reserve(p, q.getUUID()); t.taskUntil = RevampSupport.now(p) + 300L; FuneralArts.dirtyBound(p, t);
            s.courier = new Courier(ghost, FuneralVisuals.create(p, "envelope", ghost.position()), q.getUUID(), t.id, RevampSupport.now(p) + 240L);
            say(p, "sent", q.getDisplayName());
        } else if (prep.id.equals("revamp_morte_orientacao")) {
            if (FuneralArts.chosenPact(p) == null) return;
            Vec3 found = null; Component label = null;
            if (prep.mode == 0) {
                // Mode 0 picks the nearest fresh trace within 24 blocks that has a clear line to a
                // point half a block above it.
                FuneralRecords.Trace t = ledger.all().stream().filter(v -> v.fresh(RevampSupport.now(p))
                        && p.position().distanceToSqr(v.position()) <= 576.0 && ArcaneGeometry.line(p, p.getEyePosition(), v.position().add(0.0, 0.5, 0.0)))
                        .min(Comparator.comparingDouble(v -> p.position().distanceToSqr(v.position()))).orElse(null);
                if (t != null) { found = t.position(); label = Component.translatable("lotm.necromancy.trace"); }
            } else if (prep.mode == 1) {
                // Mode 1 scans a 25 by 7 by 25 box, skipping unloaded chunks, for the nearest
                // expansion source or resource block; starting at 145 keeps only blocks closer
                // than about 12 blocks.
                double best = 145.0;
                for (BlockPos cell : BlockPos.betweenClosed(p.blockPosition().offset(-12,-3,-12), p.blockPosition().offset(12,3,12))) {
                    if (!p.level().hasChunkAt(cell)) continue;
                    Block block = p.level().getBlockState(cell).getBlock();
                    if (!(block instanceof ExpansionSourceBlock) && !(block instanceof ResourceBlock)) continue;
                    Vec3 at = Vec3.atCenterOf(cell); double d = p.position().distanceToSqr(at);
                    if (d < best && sourceVisible(p, cell)) { best = d; found = at; label = block.getName(); }
                }
            } else {
                // Mode 2 walks the flattened look direction from 3 to 12 blocks and keeps the last
                // safe, visible point, stopping at the first bad one. Looking straight up or down
                // flattens to a zero vector and finds nothing. If 3, 4 and 5 are safe but 6 is
                // not, the marker lands 5 blocks ahead.
                Vec3 aim = prep.aim.multiply(1.0, 0.0, 1.0).normalize(); if (aim.lengthSqr() > 0.9) for (int d=3; d<=12; d++) {
                    Vec3 at = p.position().add(aim.scale(d));
                    if (!RevampSupport.safe(p, at) || !ArcaneGeometry.line(p, p.getEyePosition(), at.add(0.0, 1.0, 0.0))) break;
                    found = at; label = Component.translatable("lotm.necromancy.exit");
                }
            }
            // Nothing found means nothing is charged.
            if (found == null) { say(p, "unknown"); return; }
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) return;
            // Only one guide marker exists at a time, and it lasts 160 ticks.
            WitchVisuals.remove(s.guide); s.guide = FuneralVisuals.create(p, "guide", found.add(0.0, 0.4, 0.0));
            s.guideUntil = RevampSupport.now(p) + 160L; BlockPos at = BlockPos.containing(found);
            say(p, "guide", label, at.getX(), at.getY(), at.getZ());
            ArcaneGeometry.particles(p, p.getEyePosition(), found.add(0.0, 0.5, 0.0), 0xA7D6D0);
        }
        SkillFeedback.success(p, prep.id, p.position()); OccultService.sync(p, false, "");
    }

    /**
     * A resource block counts as visible when the ray from the eyes reaches its center without
     * hitting anything, or when the first block it hits is that very block.
     */
    private static boolean sourceVisible(ServerPlayer p, BlockPos cell) {
        Vec3 to = Vec3.atCenterOf(cell); if (!ArcaneGeometry.allowed(p, p.getEyePosition(), to)) return false;
        BlockHitResult hit = p.level().clip(new ClipContext(p.getEyePosition(), to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(cell);
    }
    /**
     * Each use steps a mode through 0, 1 and 2; the courier skill instead chooses the looked-at
     * player as recipient if that player has consented.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (!IDS.contains(id) || busy(p)) { return; }
        State s = state(p);
        if (id.equals("revamp_morte_erguer")) { s.order = (s.order + 1) % 3; s.commandPending = true; say(p, "order", Component.translatable("lotm.necromancy.order." + s.order)); }
        if (id.equals("revamp_morte_linguagem")) { s.wordMode = (s.wordMode + 1) % 3; say(p, "order", Component.translatable("lotm.necromancy.word." + s.wordMode)); }
        if (id.equals("revamp_morte_orientacao")) { s.guideMode = (s.guideMode + 1) % 3; say(p, "guide_mode", Component.translatable("lotm.necromancy.guide." + s.guideMode)); }
        if (id.equals("revamp_morte_mensageiro")) {
            LivingEntity e = RevampSupport.looked(p, 12.0);
            if (e instanceof ServerPlayer q && authorized(p, q)) { s.recipient = q.getUUID(); say(p, "recipient", q.getDisplayName()); }
            else say(p, "consent");
        }
    }
    /**
     * Moves a mob one horizontal step toward a point, or not at all when it is within about 0.32
     * blocks (0.1 squared) or the step is disallowed, out of sight, blocked, or has no sturdy
     * floor. With step 0.12 toward a point (3, 0, 4) away, the mob moves (0.072, 0, 0.096) and
     * turns to face that way.
     */
    private static void move(ServerPlayer p, Mob m, Vec3 toward, double step) {
        Vec3 delta = toward.subtract(m.position()).multiply(1.0, 0.0, 1.0); if (delta.lengthSqr() < 0.1) return;
        delta = delta.normalize().scale(step); Vec3 next = m.position().add(delta); if (!ArcaneGeometry.allowed(p, m.position(), next)
                || !ArcaneGeometry.line(p, m.getEyePosition(), next.add(0.0, m.getEyeHeight(), 0.0))
                || !p.level().noCollision(m, m.getBoundingBox().move(delta))
                || !p.level().getBlockState(BlockPos.containing(next).below()).isFaceSturdy(p.level(), BlockPos.containing(next).below(), Direction.UP)) return;
        m.move(MoverType.SELF, delta); m.setDeltaMovement(Vec3.ZERO);
        m.setYRot((float)Math.toDegrees(Math.atan2(-delta.x, delta.z)));
    }
    /**
     * Runs once per player tick in this order: the pending cast, bodies, the word, the courier,
     * then the guide expiry.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p);
        // Without state, this still tries every 20 ticks to return a parcel left on the player.
        if (s == null) { if (p.tickCount % 20 == 0 && p.getPersistentData().contains("lotm_funeral_parcel_v1")) recover(p); return; }
        // Losing the raise skill clears every effect, not only the bodies.
        if (!s.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_morte_erguer")) { clear(p); return; }
        if (s.prep != null) { if (!permitted(p, s.prep.id)) { cancel(p); return; } if (RevampSupport.now(p) >= s.prep.until) finish(p, s); }
        // Iterates over a copy because failing bodies are removed inside the loop.
        for (Body b : List.copyOf(s.bodies)) {
            // A body is released when it dies or expires, strays beyond 24 blocks, leaves allowed
            // space, the skill stops being usable, or its upkeep falls due and cannot be paid.
            if (!b.mob.isAlive() || RevampSupport.now(p) >= b.until || p.distanceToSqr(b.mob) > 576.0 || !permitted(p, "revamp_morte_erguer")
                    || !ArcaneGeometry.allowed(p, p.position(), b.mob.position()) || (RevampSupport.now(p) >= b.nextUpkeep
                    && !RevampSupport.spend(p, RevampModules.referenceCost(6, 0.5)))) { release(b); s.bodies.remove(b); continue; }
            // After a paid upkeep, the next one falls due 20 ticks later.
            if (RevampSupport.now(p) >= b.nextUpkeep) b.nextUpkeep = RevampSupport.now(p) + 20L;
            LivingEntity enemy = b.target == null ? null : p.level().getEntity(b.target) instanceof LivingEntity e ? e : null;
            // When attacking, a body walks until within 2 blocks (4.0 squared) of its enemy, then
            // hits every 20 ticks for 2 damage against players and 4 against others; impact
            // feedback uses the actual health lost.
            if (b.order == 2 && enemy != null && enemy(p, enemy, 24.0) && !own(s, enemy) && b.mob.hasLineOfSight(enemy)) {
                if (b.mob.distanceToSqr(enemy) > 4.0) move(p, b.mob, enemy.position(), 0.12);
                else if (RevampSupport.now(p) >= b.attack) {
                    b.attack = RevampSupport.now(p) + 20L; LivingEntity victim = enemy; float hp = enemy.getHealth();
                    PowerDamage.tagged("revamp_morte_erguer", () -> victim.hurtServer(p.level(), p.level().damageSources().mobAttack(b.mob), victim instanceof ServerPlayer ? 2.0F : 4.0F));
                    if (enemy.getHealth() < hp) SkillFeedback.impact(p, "revamp_morte_erguer", enemy, hp - enemy.getHealth());
                }
            } else if (b.order == 0 && b.mob.distanceToSqr(p) > 9.0) move(p, b.mob, p.position(), 0.12);
            else if (b.order == 1 && b.mob.position().distanceToSqr(b.guard) > 1.0) move(p, b.mob, b.guard, 0.12);
            FuneralVisuals.update(b.spine, "spine", b.mob.position().add(0.0, 0.8, 0.0), b.mob.getYRot());
        }
        if (s.word != null) {
            Word w = s.word;
            if (RevampSupport.now(p) >= w.until || !w.target.isAlive() || !RevampSupport.visible(p, w.target, 16.0)
                    || !permitted(p, "revamp_morte_linguagem")) stopWord(s);
            else {
                // Only a mob frozen by the word is pushed; the player's own bodies also carry
                // LEASE but are skipped.
                if (w.target instanceof Mob m && m.getPersistentData().contains(LEASE) && !own(s, m)) move(p, m, m.position().add(w.direction), 0.10);
                FuneralVisuals.update(w.glyph, "glyph", w.target.position().add(0.0, w.target.getBbHeight() * 0.65, 0.0), RevampSupport.now(p) % 360L);
            }
        }
        if (s.courier != null) {
            Courier c = s.courier; ServerPlayer q = p.level().getEntity(c.recipient) instanceof ServerPlayer player ? player : null;
            if (!c.body.isAlive() || RevampSupport.now(p) >= c.until || q == null || !authorized(p, q) || !permitted(p, "revamp_morte_mensageiro")) { stopCourier(p, s); recover(p); }
            else {
                // The ghost flies up to 0.28 blocks per tick straight at the recipient's eyes,
                // never overshooting; from 10 blocks away it needs about 36 ticks.
                Vec3 from = c.body.position(); Vec3 to = q.getEyePosition(); Vec3 delta = to.subtract(from); Vec3 next = from.add(delta.normalize().scale(Math.min(0.28, delta.length())));
                if (!ArcaneGeometry.line(p, from, next)) { stopCourier(p, s); recover(p); }
                else if (delta.lengthSqr() < 1.0) {
                    if (FuneralParcel.transfer(p, q)) { say(p, "delivered", q.getDisplayName()); stopCourier(p, s); }
                    else { stopCourier(p, s); recover(p); }
                } else { c.body.setPos(next); c.body.setDeltaMovement(Vec3.ZERO); FuneralVisuals.update(c.envelope, "envelope", next, RevampSupport.now(p) % 360L); }
            }
        } else if (p.tickCount % 20 == 0 && p.getPersistentData().contains("lotm_funeral_parcel_v1")) recover(p);
        if (s.guide != null && RevampSupport.now(p) >= s.guideUntil) { WitchVisuals.remove(s.guide); s.guide = null; }
    }
    private static void stopWord(State s) { if (s.word != null) { if (s.word.leased && s.word.target instanceof Mob m) restore(m); WitchVisuals.remove(s.word.glyph); s.word = null; } }
    private static void stopCourier(ServerPlayer p, State s) { if (s.courier != null) { Courier c = s.courier; c.body.discard(); WitchVisuals.remove(c.envelope); s.courier = null; } }
    /**
     * Does nothing while the player is dead, leaving the parcel for cloned() to carry to the
     * respawned player. A malformed parcel is reported instead of thrown.
     */
    private static void recover(ServerPlayer p) { if (!p.isAlive()) return; try { if (FuneralParcel.returnToSender(p)) say(p, "returned"); else say(p, "mail_full"); } catch (IllegalArgumentException ignored) { say(p, "invalid_parcel"); } }
    /**
     * Stops the windup, the word and the courier, returning its parcel, but keeps bodies and the
     * guide.
     */
    public static void cancel(ServerPlayer p) { State s = STATES.get(p); if (s != null) { s.prep = null; stopWord(s); if (s.courier != null) { stopCourier(p, s); recover(p); } CastingFocus.clear(p); } }
    /**
     * Removes the state and ends everything, then returns any stored parcel even when there was no
     * state.
     */
    public static void clear(ServerPlayer p) { State s = STATES.remove(p); if (s != null) { for (Body b : s.bodies) release(b); stopWord(s); stopCourier(p, s); WitchVisuals.remove(s.guide); } if (p.getPersistentData().contains("lotm_funeral_parcel_v1")) recover(p); CastingFocus.clear(p); }

    @SubscribeEvent
    public static void consent(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer receiver) || !(e.getTarget() instanceof ServerPlayer sender)
                || e.getHand() != InteractionHand.MAIN_HAND || !receiver.isShiftKeyDown()
                || !receiver.getMainHandItem().isEmpty()
                || !RevampModules.acquired(PlayerService.state(sender), "revamp_morte_mensageiro")
                || !RevampSupport.visible(receiver, sender, 4.0)) return;
        String old = receiver.getPersistentData().getStringOr(ALLOW, "");
        if (old.equals(sender.getUUID().toString())) receiver.getPersistentData().remove(ALLOW);
        else receiver.getPersistentData().putString(ALLOW, sender.getUUID().toString());
        say(receiver, old.equals(sender.getUUID().toString()) ? "revoked" : "allowed", sender.getDisplayName());
    }
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void soul(LivingIncomingDamageEvent e) {
        LivingEntity target = e.getEntity(); if (!(target.level() instanceof ServerLevel level)) return;
        if (!e.getSource().is(DamageTypes.MAGIC) && !e.getSource().is(DamageTypes.INDIRECT_MAGIC)) return;
        long time = level.getServer().overworld().getGameTime();
        if (target.getPersistentData().getLongOr("lotm_dead_exposed", 0L) > time
                && e.getSource().getEntity() instanceof ServerPlayer p
                && target.getPersistentData().getStringOr("lotm_dead_exposed_owner", "").equals(p.getUUID().toString())
                && enemy(p, target, 16.0) && permitted(p, "revamp_morte_linguagem")) {
            e.setAmount(e.getAmount() + 2.0F); target.getPersistentData().remove("lotm_dead_exposed");
        }
    }
    /**
     * Any real health damage to a player interrupts their windup, word and courier.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post e) { if (e.getHealthDamage() > 0.0F && e.getEntity() instanceof ServerPlayer p) cancel(p); }
    @SubscribeEvent public static void died(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
    /**
     * Moves a stored parcel to the new player object on respawn without overwriting one already
     * there, and removes it from the old object.
     */
    @SubscribeEvent public static void cloned(PlayerEvent.Clone e) {
        CompoundTag old = e.getOriginal().getPersistentData(); CompoundTag fresh = e.getEntity().getPersistentData();
        if (old.contains("lotm_funeral_parcel_v1")) { if (!fresh.contains("lotm_funeral_parcel_v1")) fresh.put("lotm_funeral_parcel_v1", old.getCompoundOrEmpty("lotm_funeral_parcel_v1").copy()); old.remove("lotm_funeral_parcel_v1"); }
    }
    /**
     * Runs at lowest priority so raised bodies and couriers drop nothing, whatever earlier
     * handlers added.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void drops(LivingDropsEvent e) {
        if (e.getEntity().getPersistentData().contains(RAISED) || e.getEntity().getPersistentData().contains(COURIER)) e.getDrops().clear();
    }
    @SubscribeEvent public static void xp(LivingExperienceDropEvent e) {
        if (e.getEntity().getPersistentData().contains(RAISED) || e.getEntity().getPersistentData().contains(COURIER)) e.setDroppedExperience(0);
    }
    /**
     * Raised bodies and couriers loaded from disk are removed because no state owns them any more;
     * any other mob is restored in case it was saved while leased.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) {
        if (!(e.loadedFromDisk() && e.getEntity() instanceof Mob m)) return;
        if (m.getPersistentData().contains(RAISED) || m.getPersistentData().contains(COURIER)) { e.setCanceled(true); m.discard(); }
        else restore(m);
    }
    /**
     * Clears every player on the stopping server so leased mobs are unfrozen and spawned ones
     * discarded before shutdown.
     */
    @SubscribeEvent public static void stopped(ServerStoppingEvent e) { for (ServerPlayer p : List.copyOf(STATES.keySet())) if (p.level().getServer() == e.getServer()) clear(p); }
    /**
     * Reports counts and active flags under a "necromancy" entry, with zeros and false when there
     * is no state.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        State s = STATES.get(p); JsonObject j = new JsonObject();
        j.addProperty("bodies", s == null ? 0 : s.bodies.size()); j.addProperty("word", s != null && s.word != null);
        j.addProperty("courier", s != null && s.courier != null); j.addProperty("parcel", p.getPersistentData().contains("lotm_funeral_parcel_v1"));
        j.addProperty("guidance", s != null && s.guide != null); out.add("necromancy", j);
    }
    private Necromancy() {}
}
