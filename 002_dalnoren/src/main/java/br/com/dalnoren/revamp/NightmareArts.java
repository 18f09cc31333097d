/*
 * Runs six nightmare arts for players: entering a foe's dream, shaping that dream, summoned limbs,
 * a calming or stilling requiem, a cone-shaped cry, and a warded vigil. Casting is split in two:
 * cast checks the request and stores a Prep with a windup deadline, and the per-player tick later
 * calls finish, which checks the target again, charges the cost and applies the effect. Three weak
 * maps hold shared state: per-caster State, per-target Repose (a movement slow with optional spell
 * silence), and per-attacker Feint. The event handlers stop reposed or dreaming mobs from picking
 * targets, let players break limbs and the vigil focus by attacking them, halve feinted hits,
 * interrupt casting on damage and record who hurt whom for the memory shaping.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class NightmareArts {
    /**
     * The skill ids this class owns; cast returns false for anything else so other handlers can
     * take it.
     */
    private static final Set<String> IDS = Set.of("revamp_escuridao_pesadelo", "revamp_escuridao_moldar",
            "revamp_escuridao_membros", "revamp_escuridao_requiem", "revamp_escuridao_grito",
            "revamp_escuridao_vigilia_ritual");
    /**
     * Movement-speed modifier ids. PACE carries the repose slow; in this class DREAM is only ever
     * reset to zero, on join and in clear.
     */
    private static final Identifier DREAM = key("night_dream");
    private static final Identifier PACE = key("night_repose");
    private static Identifier key(String n) {return Identifier.fromNamespaceAndPath("lotm", n);}
    public static Set<String> ids() {return IDS;}
    /**
     * Both this class and NightmareVisuals are subscribed through their static handler methods.
     */
    public static void register() {NeoForge.EVENT_BUS.register(NightmareArts.class); NeoForge.EVENT_BUS.register(NightmareVisuals.class);}
    private static void say(ServerPlayer p, String k, Object...args) {p.sendSystemMessage(Component.translatable("lotm.night." + k, args));}
    /**
     * Returns the caster's State, creating it on demand. A stored state whose captured context is
     * no longer valid is fully torn down by clear first, so callers never act on state from an old
     * context.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p); if (s != null && !s.context.valid(p)) {clear(p); s = null;}
        if (s == null) {s = new State(p); STATES.put(p, s);} return s;
    }
    /**
     * Every gate must hold. The silence check compares the timestamp that repose writes onto
     * silenced players, so a reposed caster cannot cast until that tick passes.
     */
    private static boolean permitted(ServerPlayer p, String id) {return RevampSupport.usable(p)
            && RevampModules.acquired(PlayerService.state(p), id) && !RevampLaw.blocks(p, id)
            && !RevampTransfers.blocked(p, id) && !p.isSleeping()
            && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);}
    /**
     * A hostile target within range: visible, damageable, a player only if MartialPowers counts it
     * as an enemy, not friendly, and either an ArcaneGeometry enemy or the caster's current dream
     * victim.
     */
    private static boolean foe(ServerPlayer p, LivingEntity e, double range) {
        return e != null && RevampSupport.visible(p, e, range) && !e.isInvulnerable()
                && (!(e instanceof ServerPlayer) || MartialPowers.enemy(p, e)) && !RevampSupport.friendly(p, e)
                && (ArcaneGeometry.enemy(p, e, range) || DreamRealm.target(p) == e)
                && !e.getPersistentData().getBooleanOr("lotm_funeral_echo", false);}
    /**
     * Dream candidates use a fixed 14-block range and skip service, summoned, owned and training
     * entities and tamed animals, but unlike foe they need no ArcaneGeometry enemy check.
     */
    private static boolean dreamTarget(ServerPlayer p, LivingEntity e) {
        return e != null && RevampSupport.visible(p, e, 14) && !e.isInvulnerable()
                && !RevampSupport.friendly(p, e) && (!(e instanceof ServerPlayer) || MartialPowers.enemy(p, e))
                && Collections.disjoint(e.entityTags(), Set.of("lotm_service_npc", "lotm_summoned",
                        "lotm_owned", "lotm_training"))
                && (!(e instanceof TamableAnimal pet) || !pet.isTame())
                && !e.getPersistentData().getBooleanOr("lotm_funeral_echo", false);}
    /**
     * Allies are the caster, friendly entities or any villager, in the same level within 10 blocks
     * (100 is 10 squared), visible unless it is the caster, and at a position the caster may use.
     */
    private static boolean ally(ServerPlayer p, LivingEntity e) {
        return e != null && e.isAlive() && (e == p || RevampSupport.friendly(p, e) || e instanceof Villager)
                && e.level() == p.level() && p.distanceToSqr(e) <= 100
                && (e == p || RevampSupport.visible(p, e, 10)) && WorldService.mayUse(p, e.blockPosition());}
    /**
     * A ranked mob counts as ordinary only when its sequence number is at least the caster's
     * current level; for example a caster at level 7 treats a sequence 8 mob as ordinary and a
     * sequence 5 mob as not.
     */
    private static boolean ordinary(ServerPlayer p, LivingEntity e) {
        if (!ArcaneGeometry.ordinaryTarget(p, e)) return false;
        return !(e instanceof Mob m) || !BeyonderActors.ranked(m)
                || BeyonderActors.sequence(m) >= PlayerService.state(p).currentSequence().level();}
    /**
     * Replaces any earlier modifier with the same id; a value of 0 only removes it.
     * ADD_MULTIPLIED_TOTAL scales the speed by 1 + value, so -0.4 leaves 60% of the speed.
     */
    private static void modifier(LivingEntity e, Identifier id, double value) {
        AttributeInstance a = e.getAttribute(Attributes.MOVEMENT_SPEED); if (a == null) return;
        a.removeModifier(id); if (value != 0) a.addTransientModifier(new AttributeModifier(id, value, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}
    /**
     * True only while a windup is pending, not while effects are running.
     */
    public static boolean busy(ServerPlayer p) {State s = STATES.get(p); return s != null && s.prep != null;}
    public static boolean sustained(ServerPlayer p) {State s = STATES.get(p); return s != null && (s.prep != null
            || DreamRealm.owned(p) || s.vigil != null || !s.limbs.isEmpty());}
    /**
     * A mob dreaming, or held in a repose (the requiem's shared state), neither acts nor takes new
     * targets.
     */
    public static boolean suppresses(Mob m) {return DreamRealm.sleeping(m) || REPOSE.containsKey(m);}
    /**
     * Toggles come first, so an active dream, vigil or limb set can always be ended or commanded,
     * even on cooldown. Every owned id returns true, even when rejected, because the request is
     * handled here either way. A cast that passes only stores a Prep; the effect happens in
     * finish.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) return false; State s = state(p);
        if (id.equals("revamp_escuridao_pesadelo") && DreamRealm.owned(p)) {DreamRealm.end(p); return true;}
        if (id.equals("revamp_escuridao_vigilia_ritual") && s.vigil != null) {s.vigil.remove(); s.vigil = null; say(p, "vigil_end"); return true;}
        // With limbs out, sneaking dismisses them; otherwise the cast becomes a limb command,
        // provided the caster is permitted and no other windup is pending.
        if (id.equals("revamp_escuridao_membros") && !s.limbs.isEmpty()) {
            if (p.isShiftKeyDown()) endLimbs(p, s); else if (permitted(p, id) && s.prep == null) command(p, s); return true;}
        if (!ArcaneGeometry.canCast(p, id)) {RevampSupport.tell(p, "unavailable"); return true;}
        if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0)
            {RevampSupport.tell(p, "denied", "COOLDOWN"); return true;}
        // The default target is whatever the caster looks at within 14 blocks. f and mode are
        // filled only by the vigil and shaping branches.
        LivingEntity t = RevampSupport.looked(p, 14); BlockPos f = null; int mode = 0;
        if (id.equals("revamp_escuridao_pesadelo") && (!dreamTarget(p, t) || !DreamRealm.canEnter(p, t)
                || t.getPersistentData().getLongOr("lotm_dream_resist", 0L) > RevampSupport.now(p)))
            {say(p, "target"); return true;}
        // Shaping works on the current dream victim and only once per dream, because finish resets
        // shaped when a new dream begins. The shape mode is copied now, so cycling it during the
        // windup has no effect.
        if (id.equals("revamp_escuridao_moldar")) {
            if (!DreamRealm.owned(p) || s.shaped) {say(p, "link_needed"); return true;}
            t = DreamRealm.target(p); mode = s.shape;}
        // The requiem falls back to the caster when nothing is looked at. It accepts an ally, a
        // foe within 10, or a visible entity that SoulHosting gives a kind.
        if (id.equals("revamp_escuridao_requiem")) {
            if (t == null) t = p; if (!ally(p, t) && !foe(p, t, 10) && (SoulHosting.kind(t) == null
                    || !RevampSupport.visible(p, t, 10))) {say(p, "target"); return true;}}
        // The cry has no single target; finish picks victims from the aim stored in the Prep.
        if (id.equals("revamp_escuridao_grito")) t = null;
        // The vigil needs a floor block within 6 and at least one amethyst shard; the shard is
        // taken only in finish.
        if (id.equals("revamp_escuridao_vigilia_ritual")) {
            f = ArcaneGeometry.floor(p, 6); if (f == null || ArcaneGeometry.count(p, Items.AMETHYST_SHARD) < 1)
                {say(p, "focus_needed"); return true;} t = null;}
        // The target is kept by UUID and looked up again at finish, because the entity may be gone
        // by then. The aim is frozen at the cast-time look direction.
        s.prep = new Prep(id, RevampSupport.now(p) + RevampModules.get(id).windup(),
                t == null ? null : t.getUUID(), p.getLookAngle(), f, mode);
        SkillFeedback.begin(p, id, RevampModules.get(id).windup()); return true;}
    /**
     * Each mode cycles through 0, 1 and 2; from 2, (2 + 1) % 3 wraps back to 0.
     */
    public static void secondary(ServerPlayer p, String id) {
        State s = STATES.get(p); if (s == null) s = state(p);
        if (id.equals("revamp_escuridao_moldar")) {s.shape = (s.shape + 1) % 3; say(p, "mode", Component.translatable("lotm.night.shape." + s.shape));}
        if (id.equals("revamp_escuridao_membros")) {s.limbMode = (s.limbMode + 1) % 3; say(p, "mode", Component.translatable("lotm.night.limb." + s.limbMode));}}
    /**
     * The Prep is cleared before any check, so every early return leaves no windup pending. Each
     * branch checks its target again because the world changed during the windup, and charges only
     * after those checks. Branches that return early skip the shared success feedback at the end.
     */
    private static void finish(ServerPlayer p, State s) {
        Prep prep = s.prep; s.prep = null; CastingFocus.clear(p); if (prep == null || !permitted(p, prep.id)) return;
        // Resolves the stored UUID in the caster's current level; the result is null if the entity
        // is gone or not living.
        LivingEntity t = prep.target == null ? null : p.level().getEntity(prep.target) instanceof LivingEntity e ? e : null;
        if (prep.id.equals("revamp_escuridao_pesadelo")) {
            if (!dreamTarget(p, t) || !DreamRealm.canEnter(p, t)
                    || t.getPersistentData().getLongOr("lotm_dream_resist", 0L) > RevampSupport.now(p)) return;
            // A target that is not ordinary resists: the cost is still charged, it gets a short
            // 20-tick repose at 0.2 slow without silence, and a 200-tick resist stamp blocks
            // further dream attempts.
            if (!ordinary(p, t)) {
                if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) return;
                repose(p, t, 20, false, .2); t.getPersistentData().putLong("lotm_dream_resist", RevampSupport.now(p) + 200); say(p, "resisted");
            } else {
                // Before the dream begins, hunt effects on the victim end and any limbs are
                // dismissed. After it begins, the context is captured again so that state() keeps
                // this State, and shaped is reset so the new dream can be shaped once.
                HuntNocturne.wake(t); endLimbs(p, s);
                if (!DreamRealm.begin(p, t)) return; s.context = RevampRuntime.Context.capture(p); s.shaped = false;
            }
        } else if (prep.id.equals("revamp_escuridao_moldar")) {
            // The dream must still be owned, aimed at the same victim, unshaped, and the victim
            // still a foe within 48 blocks.
            if (!DreamRealm.owned(p) || DreamRealm.target(p) != t || s.shaped || !foe(p, t, 48)) return;
            // Witnesses are keyed by the UUID of the damaged entity, so the lookup uses
            // DreamRealm.sourceId for the dream victim.
            Witness w = s.witnesses.get(DreamRealm.sourceId(t));
            // Memory shaping needs a witnessed hit no older than 600 ticks and fails before any
            // cost is charged.
            if (prep.mode == 0 && (w == null || RevampSupport.now(p) - w.at > 600)) {say(p, "no_memory"); return;}
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) return;
            s.shaped = true;
            // Mode 0 reports who last hurt the victim, how long ago in seconds (ticks / 20) and
            // how much. Mode 1 plants fear and adds a 40-tick repose at 0.35. Mode 2 sets a
            // 160-tick feint that halves the victim's next direct hit on the caster.
            if (prep.mode == 0) say(p, "memory", t.getDisplayName(), w.source, Math.max(0, (RevampSupport.now(p) - w.at) / 20), w.damage);
            else if (prep.mode == 1) {MindFacts.put(t, "fear", 2, p, 7, RevampSupport.now(p), 80); repose(p, t, 40, false, .35); say(p, "fear");}
            else {FEINTS.put(t, new Feint(p, RevampSupport.now(p) + 160)); say(p, "feint");}
            ArcaneGeometry.particles(p, p.getEyePosition(), t.getEyePosition(), prep.mode == 1 ? 0xBB4466 : 0xB8B6E2);
        } else if (prep.id.equals("revamp_escuridao_membros")) {
            // One limb is made for each side, -1 and 1. Limbs are spawned before charging, so a
            // failed spawn costs nothing.
            for (int side : List.of(-1, 1)) {
                Limb limb = new Limb(p, side);
                // The failed limb is not yet in s.limbs, so it is removed on its own before
                // endLimbs clears the rest.
                if (limb.handle == null || limb.upper == null || limb.lower == null || limb.claw == null)
                    {limb.remove(); endLimbs(p, s); return;} s.limbs.add(limb);}
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) {endLimbs(p, s); return;}
            // Limbs last 120 ticks; tick dismisses them after that.
            s.limbsUntil = RevampSupport.now(p) + 120; say(p, "limbs");
        } else if (prep.id.equals("revamp_escuridao_requiem")) {
            // The resist stamp blocks the requiem only on non-allies; allies can always be calmed
            // again.
            if (t == null || (!ally(p, t) && !foe(p, t, 10) && (SoulHosting.kind(t) == null
                    || !RevampSupport.visible(p, t, 10)))
                    || (!ally(p, t) && t.getPersistentData().getLongOr("lotm_dream_resist", 0L) > RevampSupport.now(p))) return;
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) return;
            // An ally is pacified, woken from dream and hunt effects and soothed. Someone else's
            // repose on it is lifted only when that repose's owner is at sequence level 6 or
            // above.
            if (ally(p, t)) {
                SoulHosting.pacified(p, t); awaken(t); HuntNocturne.wake(t); Repose old = REPOSE.get(t);
                if (old != null && PlayerService.state(old.owner).currentSequence() != null
                        && PlayerService.state(old.owner).currentSequence().level() >= 6) release(old);
                MentalPowers.soothe(t, 6); say(p, "calmed", t.getDisplayName());
            } else {
                // A foe rests 40 ticks at 0.4 slow if ordinary, otherwise 12 ticks at 0.15,
                // silenced in both cases, then gets the 200-tick resist stamp.
                int duration = ordinary(p, t) ? 40 : 12;
                repose(p, t, duration, true, ordinary(p, t) ? .4 : .15); SoulHosting.pacified(p, t);
                t.getPersistentData().putLong("lotm_dream_resist", RevampSupport.now(p) + 200);
            }
            // The star display is given a 20-tick life in stars, and tick discards it after that.
            Display.ItemDisplay star = NightmareVisuals.create(p, "star", t.getEyePosition(), .6F);
            if (star != null) s.stars.put(star, RevampSupport.now(p) + 20);
            ArcaneGeometry.particles(p, p.getEyePosition(), t.getEyePosition(), 0xB8B6E2);
        } else if (prep.id.equals("revamp_escuridao_grito")) {
            // The cost is paid before the scan, so a cry that hits nobody still charges. n counts
            // the victims.
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) return; int n = 0;
            // Hits at most six foes inside the cone in front of the caster, nearest first
            for (LivingEntity victim : p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(7),
                    e -> foe(p, e, 7) && prep.aim.dot(e.getEyePosition().subtract(p.getEyePosition()).normalize()) > .72)
                    .stream().sorted(Comparator.comparingDouble(p::distanceToSqr)).toList()) {
                // n is compared before it is incremented, so victims at n = 0 to 5 are hit and the
                // seventh breaks with n = 7. That is why the message clamps n to 6. A dot product
                // above 0.72 means within about 44 degrees of the stored aim.
                if (n++ == 6) break; float hp = victim.getHealth();
                // Each victim takes 5 magic damage. Impact feedback is sent only for health that
                // was actually lost.
                PowerDamage.tagged(prep.id, () -> victim.hurtServer(p.level(), p.level().damageSources().indirectMagic(p, p), 5));
                if (victim.getHealth() < hp) SkillFeedback.impact(p, prep.id, victim, hp - victim.getHealth());
                // Victims still resisting are hurt but not reposed. Others rest 20 ticks if
                // ordinary, otherwise 6.
                if (victim.getPersistentData().getLongOr("lotm_dream_resist", 0L) <= RevampSupport.now(p)) {
                    repose(p, victim, ordinary(p, victim) ? 20 : 6, true, .15); victim.getPersistentData().putLong("lotm_dream_resist", RevampSupport.now(p) + 200);}}
            p.level().playSound(null, p.blockPosition(), SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.PLAYERS, .35F, .65F);
            // Three wave displays are placed at 1, 3 and 5 blocks along the aim, at scales 0.52,
            // 0.76 and 1.0, each living 12 ticks.
            for (int distance : List.of(1, 3, 5)) {
                Display.ItemDisplay wave = NightmareVisuals.create(p, "wave",
                        p.getEyePosition().add(prep.aim.scale(distance)), .4F + distance * .12F);
                if (wave != null) {NightmareVisuals.update(wave, "wave", wave.position(), p.getYRot(), p.getXRot());
                    s.stars.put(wave, RevampSupport.now(p) + 12);}}
            // Points the stretch effect 7 blocks along the aim for 10 ticks; tick draws particles
            // toward it.
            s.stretch = p.getEyePosition().add(prep.aim.scale(7)); s.stretchUntil = RevampSupport.now(p) + 10; say(p, "cry", Math.min(n, 6));
        } else if (prep.id.equals("revamp_escuridao_vigilia_ritual")) {
            // The floor, a shard and a clear line from the eye to just above the floor are all
            // checked again.
            if (!ArcaneGeometry.floor(p, prep.floor) || ArcaneGeometry.count(p, Items.AMETHYST_SHARD) < 1
                    || !ArcaneGeometry.line(p, p.getEyePosition(), Vec3.atCenterOf(prep.floor).add(0, .6, 0))) return;
            // The focus is spawned before charging and discarded if the charge fails, so a failed
            // spawn costs nothing.
            Vec3 at = Vec3.atBottomCenterOf(prep.floor.above()); Interaction h = NightmareVisuals.handle(p, at, .6F, .7F);
            if (h == null) return;
            if (!ArcaneGeometry.charge(p, prep.id, RevampModules.get(prep.id).cost())) {h.discard(); return;}
            // Entities already within 3 blocks at placement are recorded as inside, so tick does
            // not report them as crossing.
            ArcaneGeometry.take(p, Items.AMETHYST_SHARD, 1); s.vigil = new Vigil(p, prep.floor, h);
            for (LivingEntity inside : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(3)))
                s.vigil.inside.add(inside.getUUID()); say(p, "vigil");
        }
        SkillFeedback.success(p, prep.id, p.position()); OccultService.sync(p, false, "");
    }
    /**
     * Issues one limb action at most every 16 ticks, using the first limb that still has
     * integrity. limbMode 0 strikes, 1 grabs and 2 pulls the caster along a surface.
     */
    private static void command(ServerPlayer p, State s) {
        if (RevampSupport.now(p) < s.commandAt || !s.context.valid(p)) return;
        Limb l = s.limbs.stream().filter(v -> v.integrity > 0).findFirst().orElse(null); if (l == null) return;
        // Rays 5 blocks ahead; end is the block hit point, or the point 5 blocks out when nothing
        // is hit.
        Vec3 aim = p.getLookAngle(), from = p.getEyePosition(); BlockHitResult hit = ArcaneGeometry.block(p, aim, 5);
        Vec3 end = hit.getType() == HitResult.Type.BLOCK ? hit.getLocation() : from.add(aim.scale(5));
        if (s.limbMode == 2) {
            if (hit.getType() != HitResult.Type.BLOCK || p.isPassenger() || !ArcaneGeometry.allowed(p, p.position(), end))
                {say(p, "surface"); return;}
            // Only horizontal movement is used. A surface under 1 block away is ignored, and the
            // step is capped at 2 and stops a block short: a surface 4 blocks away moves 2, one
            // 1.5 away moves 0.5.
            Vec3 delta = end.subtract(p.position()).multiply(1, 0, 1); if (delta.lengthSqr() < 1) return;
            delta = delta.normalize().scale(Math.min(2, delta.length() - 1));
            // Eight evenly spaced points along the path must all be safe before anything is spent.
            for (int n = 1; n <= 8; n++) if (!RevampSupport.safe(p, p.position().add(delta.scale(n / 8.0)))) {say(p, "surface"); return;}
            if (!RevampSupport.spend(p, RevampModules.referenceCost(7, 1))) return;
            p.move(MoverType.SELF, delta); p.syncVelocity = true;
        } else {
            LivingEntity e = RevampSupport.looked(p, 5);
            // Grabbing only works on ordinary targets; striking works on any foe within 5 blocks.
            if (e == null || !foe(p, e, 5) || (!ordinary(p, e) && s.limbMode == 1)) {say(p, "target"); return;}
            if (!RevampSupport.spend(p, RevampModules.referenceCost(7, 1))) return; end = e.getBoundingBox().getCenter();
            if (s.limbMode == 0) {float hp = e.getHealth();
                PowerDamage.tagged("revamp_escuridao_membros", () -> e.hurtServer(p.level(), p.level().damageSources().indirectMagic(p, p), 5));
                if (e.getHealth() < hp) SkillFeedback.impact(p, "revamp_escuridao_membros", e, hp - e.getHealth());}
            else {s.grabbed = e; s.grabUntil = RevampSupport.now(p) + (e instanceof ServerPlayer ? 8 : 16);
                repose(p, e, (int) (s.grabUntil - RevampSupport.now(p)), false, .8);}}
        // The command cooldown and the stretch effect are set only after an action goes through.
        s.commandAt = RevampSupport.now(p) + 16; s.stretch = end; s.stretchUntil = RevampSupport.now(p) + 10; OccultService.sync(p, false, "");
    }
    /**
     * The requiem's repose for other arts (the wolf's howl, a resisted dream): ordinary targets
     * rest the full ticks at .4 slow, others only a contestable 12 at most at .15, as the requiem
     * skill gives. It pacifies spirits and stamps the usual 200-tick resist, and a target still
     * resisting is left alone.
     */
    public static void requiem(ServerPlayer p, LivingEntity e, int ticks) {
        if (e.getPersistentData().getLongOr("lotm_dream_resist", 0L) > RevampSupport.now(p)) return;
        repose(p, e, ordinary(p, e) ? ticks : Math.min(ticks, 12), true, ordinary(p, e) ? .4 : .15); SoulHosting.pacified(p, e);
        e.getPersistentData().putLong("lotm_dream_resist", RevampSupport.now(p) + 200);}
    /**
     * Unlike requiem, this uses the full tick count at a flat 0.15 slow whatever the target, and
     * does not pacify.
     */
    public static void disrupt(ServerPlayer p, LivingEntity e, int ticks) {
        if (e.getPersistentData().getLongOr("lotm_dream_resist", 0L) > RevampSupport.now(p)) return;
        repose(p, e, ticks, true, .15); e.getPersistentData().putLong("lotm_dream_resist", RevampSupport.now(p) + 200);}
    /**
     * An unexpired repose from another caster wins and the call does nothing; the same caster
     * simply refreshes its own. The caster's epoch is stored so tick can release reposes once that
     * epoch changes.
     */
    private static void repose(ServerPlayer p, LivingEntity e, int ticks, boolean silence, double slow) {
        Repose old = REPOSE.get(e); if (old != null && old.owner != p && old.until > RevampSupport.now(p)) return;
        REPOSE.put(e, new Repose(p, PlayerService.state(p).epoch(), e, RevampSupport.now(p) + ticks, silence));
        // For example a slow of 0.4 becomes modifier -0.4, leaving the target at 60% speed.
        modifier(e, PACE, -slow);
        // Silence lasts at most 20 ticks and never shortens an existing silence, because Math.max
        // keeps the later tick. Players also lose their current cast, and mobs are interrupted.
        if (silence) {
            if (e instanceof ServerPlayer q) {RevampRuntime.cancel(q); q.getPersistentData().putLong("lotm_spell_silence_until",
                    Math.max(q.getPersistentData().getLongOr("lotm_spell_silence_until", 0L), RevampSupport.now(p) + Math.min(ticks, 20)));}
            else if (e instanceof Mob m) {m.getPersistentData().putLong("lotm_spell_silence_until",
                    Math.max(m.getPersistentData().getLongOr("lotm_spell_silence_until", 0L), RevampSupport.now(p) + Math.min(ticks, 20)));
                WildBeyonderPowers.interrupted(m);}}
    }
    /**
     * Only the map entry and the slow are removed; any silence timestamp runs out on its own.
     */
    private static void release(Repose r) {REPOSE.remove(r.target); modifier(r.target, PACE, 0);}
    private static void sync(ServerPlayer p, LivingEntity target) {OccultService.sync(p, false, ""); if (target instanceof ServerPlayer q) OccultService.sync(q, false, "");}
    public static void awaken(LivingEntity e) {if (!DreamRealm.active(e)) DreamRealm.end(e);}
    /**
     * Does nothing when no limbs are out. Otherwise it removes every limb entity, drops the grab
     * and ends the limbs cooldown.
     */
    private static void endLimbs(ServerPlayer p, State s) {if (s.limbs.isEmpty()) return; s.limbs.forEach(Limb::remove);
        s.limbs.clear(); s.grabbed = null; RevampSupport.endCooldown(p, "revamp_escuridao_membros");}
    /**
     * Places each limb every tick. The horizontal look direction is front, with a fixed fallback
     * when looking straight up or down, and side is perpendicular to it. The root sits 1.2 above
     * the feet and 0.2 behind; the elbow is 0.95 out and 0.55 up with a small sine bob offset by
     * side; the tip reaches forward, outward and down.
     */
    private static void pose(ServerPlayer p, State s) {
        Vec3 front = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize();
        if (front.lengthSqr() < .1) front = new Vec3(0, 0, 1);
        Vec3 side = new Vec3(front.z, 0, -front.x);
        for (Limb l : s.limbs) {
            Vec3 root = p.position().add(0, 1.2, 0).add(front.scale(-.2)), elbow = root.add(side.scale(l.side * .95)).add(0, .55 + Math.sin(RevampSupport.now(p) * .13 + l.side) * .1, 0),
                    tip = elbow.add(front.scale(.7)).add(side.scale(l.side * .35)).add(0, -.5, 0);
            // During a stretch, only the first limb reaches 85% of the way from its elbow toward
            // the stretch point.
            if (s.stretchUntil > RevampSupport.now(p) && l == s.limbs.getFirst()) tip = elbow.lerp(s.stretch, .85);
            // Collapse the limb onto its root when a segment would pass through blocks
            if (!ArcaneGeometry.line(p, root, elbow) || !ArcaneGeometry.line(p, elbow, tip)) {elbow = root; tip = root;}
            segment(l.upper, root, elbow); segment(l.lower, elbow, tip); NightmareVisuals.update(l.claw, "claw", tip, p.getYRot(), 0);
            // The hit box sits 0.25 below the claw tip, so attacks on the claw land on the limb's
            // handle.
            l.tip = tip; l.handle.setPos(tip.add(0, -.25, 0));}}
    /**
     * Centres the display on the segment's midpoint. Yaw comes from atan2(-x, z); pitch has its
     * horizontal length floored at 0.001 so that a vertical segment gives a pitch of ±90 degrees.
     */
    private static void segment(Display.ItemDisplay display, Vec3 from, Vec3 to) {
        Vec3 v = to.subtract(from); Vec3 mid = from.lerp(to, .5);
        NightmareVisuals.update(display, "limb", mid, (float) Math.toDegrees(Math.atan2(-v.x, v.z)),
                (float) -Math.toDegrees(Math.atan2(v.y, Math.max(.001, v.horizontalDistance()))));}
    /**
     * Reposes owned by p end when they expire, when the owner dies or changes epoch, when the
     * target dies or is in another level, or when p may use neither the requiem nor the limbs.
     * Reposes and feints are expired before the early return below, so they expire even when p has
     * no State.
     */
    public static void tick(ServerPlayer p) {
        DreamRealm.tick(p); State s = STATES.get(p);
        for (Repose r : List.copyOf(REPOSE.values())) if (r.owner == p && (RevampSupport.now(p) >= r.until || !r.owner.isAlive()
                || r.epoch != PlayerService.state(p).epoch() || r.target.level() != p.level() || !r.target.isAlive()
                || (!permitted(p, "revamp_escuridao_requiem") && !permitted(p, "revamp_escuridao_membros")))) release(r);
        FEINTS.entrySet().removeIf(e -> e.getValue().owner == p && (e.getValue().until < RevampSupport.now(p) || !e.getKey().isAlive()));
        // An invalid context tears everything down through clear.
        if (s == null) return; if (!s.context.valid(p)) {clear(p); return;}
        // A windup is dropped if permission is lost midway; otherwise finish runs on the first
        // tick at or past its deadline.
        if (s.prep != null) {if (!permitted(p, s.prep.id)) {cancel(p); return;} if (RevampSupport.now(p) >= s.prep.until) finish(p, s);}
        if (!s.limbs.isEmpty()) {if (RevampSupport.now(p) >= s.limbsUntil || !permitted(p, "revamp_escuridao_membros")) endLimbs(p, s); else pose(p, s);}
        if (s.grabbed != null && (RevampSupport.now(p) >= s.grabUntil || !RevampSupport.visible(p, s.grabbed, 5))) s.grabbed = null;
        if (s.vigil != null) {
            Vigil v = s.vigil; boolean dreaming = DreamRealm.owned(p);
            // The vigil ends after 1800 ticks, when its focus dies, or when permission is lost.
            // While the caster is awake it also ends on another level, beyond 24 blocks (576 is 24
            // squared), or off a valid floor; while dreaming those checks are skipped.
            if (RevampSupport.now(p) >= v.until || !v.focus.isAlive() || !permitted(p, "revamp_escuridao_vigilia_ritual")
                    || (!dreaming && (p.level() != v.level || p.distanceToSqr(v.center()) > 576 || !ArcaneGeometry.floor(p, v.floor)))) {v.remove(); s.vigil = null;}
            else if (RevampSupport.now(p) % 5 == 0) { Set<UUID> within = new HashSet<>();
                for (LivingEntity e : v.level.getEntitiesOfClass(LivingEntity.class, new AABB(v.center(), v.center()).inflate(3),
                        x -> x.isAlive() && !(x instanceof DreamBody) && (!(x instanceof Mob m) || !DreamRealm.sleeping(m))
                                && x.position().distanceToSqr(v.center()) <= 9 && (dreaming || RevampSupport.visible(p, x, 24)))) {
                    // A newcomer is announced and ends the caster's dream. Replacing inside with
                    // the current set means each entity is reported once per entry, and again only
                    // after it leaves and returns.
                    within.add(e.getUUID()); if (!v.inside.contains(e.getUUID())) {say(p, "crossing", e.getDisplayName()); if (dreaming) DreamRealm.end(p);}
                    if (!dreaming && ally(p, e)) {awaken(e); HuntNocturne.wake(e);}}
                v.inside.clear(); v.inside.addAll(within);}}
        // Particles are drawn every other tick while a stretch lasts.
        if (s.stretchUntil > RevampSupport.now(p) && s.stretch != null && RevampSupport.now(p) % 2 == 0)
            ArcaneGeometry.particles(p, p.getEyePosition(), s.stretch, 0xA79BD9);
        // Iterates over a copy so expired displays can be removed during the loop.
        for (Display.ItemDisplay e : List.copyOf(s.stars.keySet())) if (s.stars.get(e) <= RevampSupport.now(p)) {e.discard(); s.stars.remove(e);}
        s.witnesses.values().removeIf(w -> RevampSupport.now(p) - w.at > 600);}
    /**
     * Blocks any new target for a dreaming or reposed mob.
     */
    @SubscribeEvent public static void changed(LivingChangeTargetEvent e) {
        if (e.getEntity() instanceof Mob m && suppresses(m)) e.setNewAboutToBeSetTarget(null);}
    /**
     * Lowest priority plus the cancel check means only attacks that actually go through wake the
     * attacker and can hit limbs or a vigil focus.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void attack(AttackEntityEvent e) {
        if (e.isCanceled()) return;
        awaken(e.getEntity());
        if (e.getEntity() instanceof ServerPlayer p) handle(p, e.getTarget(), true);}
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract e) {
        if (e.getEntity() instanceof ServerPlayer p && handle(p, e.getTarget(), false)) {e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);}}
    /**
     * Checks every caster's effects for the hit entity. A caster in another level is skipped
     * unless its vigil is in the actor's level, and hits farther than 6 blocks (36 is 6 squared)
     * are ignored. Anyone, the owner included, can end a vigil by attacking its focus. A limb
     * takes three hits from a non-friendly other player, and when it breaks its owner takes 1
     * damage credited to the attacker.
     */
    private static boolean handle(ServerPlayer actor, Entity hit, boolean attack) {
        for (Map.Entry<ServerPlayer, State> entry : List.copyOf(STATES.entrySet())) {
            ServerPlayer p = entry.getKey(); State s = entry.getValue();
            if ((actor.level() != p.level() && (s.vigil == null || s.vigil.level != actor.level()))
                    || actor.distanceToSqr(hit) > 36 || !WorldService.mayUse(actor, hit.blockPosition())) continue;
            if (s.vigil != null && s.vigil.focus == hit && attack) {s.vigil.remove(); s.vigil = null; say(p, "vigil_end"); return true;}
            for (Limb l : List.copyOf(s.limbs)) if (l.handle == hit && attack && actor != p && !RevampSupport.friendly(p, actor)) {
                l.integrity--;
                if (l.integrity <= 0) {l.remove(); s.limbs.remove(l); p.hurtServer(p.level(), p.level().damageSources().indirectMagic(actor, actor), 1);
                    if (s.limbs.isEmpty()) RevampSupport.endCooldown(p, "revamp_escuridao_membros");} return true;}}
        return false;}
    /**
     * High priority applies the halving before later handlers see the amount. Only a direct hit by
     * the feinted body on the feint's owner counts, with a clear line between them. The feint is
     * used up at once, so an 8-damage blow becomes 4 and the next is unchanged.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void feint(LivingIncomingDamageEvent e) {
        if (e.getAmount() <= 0 || !(e.getSource().getEntity() instanceof LivingEntity body)) return;
        Feint f = FEINTS.get(body); if (f == null || f.owner != e.getEntity() || f.until < RevampSupport.now(f.owner)
                || e.getSource().getDirectEntity() != body || !ArcaneGeometry.line(f.owner, body.getEyePosition(), f.owner.getEyePosition())) return;
        e.setAmount(e.getAmount() * .5F); FEINTS.remove(body);}
    /**
     * Any real health loss, outside DreamRealm.active, wakes the victim. A hurt caster loses its
     * windup and its own dream.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() <= 0 || DreamRealm.active(e.getEntity())) return; awaken(e.getEntity());
        if (e.getEntity() instanceof ServerPlayer p) {State s = STATES.get(p); if (s != null) {s.prep = null; CastingFocus.clear(p);
            if (DreamRealm.owned(p)) DreamRealm.end(p);}}
        // Nearby nightmare users remember who hurt whom, for the memory shaping
        if (e.getEntity().level() instanceof ServerLevel level) for (ServerPlayer viewer : level.players()) if (viewer != e.getEntity() &&
                RevampModules.acquired(PlayerService.state(viewer), "revamp_escuridao_pesadelo") && RevampSupport.visible(viewer, e.getEntity(), 14)) {
                    // Each player who has the dream art and can see the victim within 14 blocks
                    // records the hit. The source is shown by its name, or by the damage type id
                    // when there is no source entity.
                    State s = state(viewer); Entity source = e.getSource().getEntity();
                    s.witnesses.put(e.getEntity().getUUID(),
                            new Witness(e.getEntity().getUUID(), source == null
                                    ? Component.literal(e.getSource().type().msgId()) : source.getDisplayName(),
                                    RevampSupport.now(viewer), e.getHealthDamage()));
                    // Keeps at most 16 entries by evicting in insertion order; re-putting an
                    // existing key keeps its original place, so that key may be evicted first even
                    // though it was just updated.
                    while (s.witnesses.size() > 16) s.witnesses.remove(s.witnesses.keySet().iterator().next());}}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);}
    /**
     * Entities loaded from disk have both modifiers reset so no slow remains after a reload.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk() && e.getEntity() instanceof LivingEntity l) {modifier(l, DREAM, 0); modifier(l, PACE, 0);}}
    /**
     * DreamRealm.end runs even when the caster has no State.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p); if (s != null) {s.prep = null; if (DreamRealm.owned(p)) DreamRealm.end(p); endLimbs(p, s);}
        CastingFocus.clear(p); DreamRealm.end(p);}
    /**
     * Full teardown: the cast, the vigil, timed displays, every repose where p is owner or target,
     * feints on either side, and p's own modifiers.
     */
    public static void clear(ServerPlayer p) {
        cancel(p); State s = STATES.remove(p); if (s != null) {if (s.vigil != null) s.vigil.remove(); s.stars.keySet().forEach(NightmareVisuals::remove);}
        for (Repose r : List.copyOf(REPOSE.values())) if (r.owner == p || r.target == p) release(r);
        FEINTS.entrySet().removeIf(e -> e.getValue().owner == p || e.getKey() == p);
        modifier(p, DREAM, 0); modifier(p, PACE, 0);}
    /**
     * Writes zeros and false when the caster has no State.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        State s = STATES.get(p); JsonObject j = new JsonObject(); j.addProperty("limbs", s == null ? 0 : s.limbs.size());
        j.addProperty("vigil", s != null && s.vigil != null); j.addProperty("shape", s == null ? 0 : s.shape);
        j.addProperty("limbMode", s == null ? 0 : s.limbMode); DreamRealm.snapshot(p, j); out.add("nightmare", j);}
    private NightmareArts() {}
    /**
     * The pending cast: its deadline tick, the target UUID, the look direction and the floor
     * frozen at cast time, and the shape mode.
     */
    private record Prep(String id, long until, UUID target, Vec3 aim, BlockPos floor, int mode) {}
    /**
     * One witnessed hit: the damaged entity, who or what caused it, the tick and the health lost.
     */
    private record Witness(UUID target, Component source, long at, float damage) {}
    /**
     * Limb: an interaction hit box and three displays, all spawned at the eye and moved by pose;
     * integrity counts the three hits it can take.
     */
    private static final class Limb {final Interaction handle; final Display.ItemDisplay upper, lower, claw; final int side; int integrity = 3; Vec3 tip;
        Limb(ServerPlayer p, int side) {this.side = side; tip = p.getEyePosition(); handle = NightmareVisuals.handle(p, tip, .55F, .55F);
            upper = NightmareVisuals.create(p, "limb", tip, 1); lower = NightmareVisuals.create(p, "limb", tip, 1); claw = NightmareVisuals.create(p, "claw", tip, .6F);}
        void remove() {NightmareVisuals.remove(handle); NightmareVisuals.remove(upper); NightmareVisuals.remove(lower); NightmareVisuals.remove(claw);}}
    /**
     * Vigil: lasts 1800 ticks; four marks sit 2.6 blocks from the centre at 90-degree steps, and
     * the centre is the top of the floor block.
     */
    private static final class Vigil {final BlockPos floor; final ServerLevel level; final Interaction focus;
        final List<Display.ItemDisplay> marks = new ArrayList<>(); final long until; final Set<UUID> inside = new HashSet<>();
        Vigil(ServerPlayer p, BlockPos anchor, Interaction handle) {floor = anchor; level = p.level(); focus = handle;
            until = RevampSupport.now(p) + 1800; for (int n = 0; n < 4; n++) {double angle = n * Math.PI / 2.0;
                marks.add(NightmareVisuals.create(p, "vigil", center().add(Math.cos(angle) * 2.6, .03, Math.sin(angle) * 2.6), .55F));}}
        Vec3 center() {return Vec3.atBottomCenterOf(floor.above());}
        void remove() {NightmareVisuals.remove(focus); marks.forEach(NightmareVisuals::remove);}}
    /**
     * Per-caster state. shaped limits shaping to once per dream, commandAt spaces limb commands,
     * stars maps timed displays to their expiry tick, and witnesses is ordered for eviction.
     */
    private static final class State {RevampRuntime.Context context; Prep prep; boolean shaped; Vigil vigil; int shape; int limbMode; long limbsUntil; long commandAt;
        long stretchUntil; Vec3 stretch; LivingEntity grabbed; long grabUntil;
        final List<Limb> limbs = new ArrayList<>(); final Map<Display.ItemDisplay, Long> stars = new IdentityHashMap<>();
        final LinkedHashMap<UUID, Witness> witnesses = new LinkedHashMap<>(); State(ServerPlayer p) {context = RevampRuntime.Context.capture(p);}}
    /**
     * Repose: epoch ties it to the caster's state at the time, and tick releases it when that
     * epoch changes.
     */
    private record Repose(ServerPlayer owner, long epoch, LivingEntity target, long until, boolean silence) {}
    /**
     * Feint: keyed in FEINTS by the entity whose next direct hit on the owner is halved.
     */
    private record Feint(ServerPlayer owner, long until) {}
    /**
     * Weak keys let entries vanish once entities are no longer referenced; REPOSE and FEINTS are
     * keyed by the affected entity, not by the caster.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<LivingEntity, Repose> REPOSE = new WeakHashMap<>();
    private static final Map<LivingEntity, Feint> FEINTS = new WeakHashMap<>();
}
