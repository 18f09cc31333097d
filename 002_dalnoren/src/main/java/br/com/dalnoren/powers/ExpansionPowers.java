/*
 * Runs the character powers on the server. Each power id is first routed to the specialised power
 * class that owns it. The rest go through a cycle kept here: prepare checks the target and
 * materials and stores a Plan, execute turns that plan into a Channel, and tick rechecks the
 * channel every tick until it resolves by consuming materials and applying the definition's
 * mechanic. Per-player state lives in static maps keyed by UUID and moves forward only when
 * tick(p) is called for that player; clear and cancel drop it. Event handlers scale damage and
 * knockback under a guard, block healing and cleansed effects, and break channels on damage.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.IngredientDetails;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.DistortionBarrier;
import br.com.dalnoren.revamp.LearnedImitation;
import br.com.dalnoren.revamp.MartialPowers;
import br.com.dalnoren.revamp.NotarialContracts;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.revamp.ProphetArts;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionCreatures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Has no instance state. Each map below is static and shared by all players. Timed values in them
 * are overworld game ticks from now(p), so comparisons still hold after a player changes
 * dimension.
 */
public final class ExpansionPowers {
    /**
     * Callback for outcomes worth counting, each with an amount and a label: damage dealt, healing
     * done, effects removed, new observations and crop stages advanced. The default method does
     * nothing.
     */
    public interface ProgressBridge { default void usefulResult(ServerPlayer p, String id, UUID target, double amount, String label) {} }
    /**
     * Starts as a bridge that ignores every report, until setProgressBridge installs another one.
     */
    static ProgressBridge bridge = new ProgressBridge() { };

    /**
     * Snapshot taken by prepare. validateChannel and resolve read it. The prepared tick and epoch
     * must match when execute runs. hurtStamp is the caster's last-hurt-by-mob timestamp, so a new
     * hit during the channel ends it. item is the held item id for ITEM_SCAN and empty otherwise.
     * aim keeps the direction chosen at prepare time for cones, beams and shots.
     */
    private record Plan(PowerDefinitions.Definition d, UUID target, BlockPos block, Vec3 dash, Vec3 origin,
                        ResourceKey<Level> dimension, long epoch, long prepared, int hurtStamp, String item, CastAim aim) {}
    /**
     * A running preparation. It resolves on the first tick at or after until on which
     * validateChannel still passes.
     */
    private record Channel(Plan plan, long until) {}
    /**
     * A projectile in flight and changed in place by tickShots. at moves forward each tick by up
     * to speed, and travelled adds up until it reaches range. visual is a SkillActions handle that
     * stays 0 until the shot is first drawn. visualFrom is where the next drawn segment begins.
     */
    private static final class Shot {
        /**
         * Obtained from NotarialRuntime.flying when the shot is built. It is discarded if the shot
         * dies without a hit and completed on any hit, including a hit on a block.
         */
        final NotarialRuntime.Event notary;
        /**
         * Read when the shot is built: non-null only for shots made inside ProphetCasting.run, as
         * imitateFrom does, which leave from the casting origin on behalf of that body.
         */
        final ProphetCasting.Context casting = ProphetCasting.context();
        /**
         * authority is the ability id whose ownership is rechecked each tick. It equals d.id() for
         * normal shots but names the imitating power for copies made by imitate.
         */
        final PowerDefinitions.Definition d; final String authority; final Vec3 origin; Vec3 dir; Vec3 at; Vec3 visualFrom; double travelled; long visual;
        final ResourceKey<Level> dimension; final long epoch;
        Shot(PowerDefinitions.Definition d, ServerPlayer p, CastAim aim) { this(d, p, aim, d.id()); }
        /**
         * The direction comes from aim.direction when there is no casting context. Inside a
         * casting it points from the casting origin toward the aim point, so the shot heads where
         * the player aimed even though it starts somewhere else. The dimension and epoch are
         * recorded so tickShots can drop the shot when either changes.
         */
        Shot(PowerDefinitions.Definition d, ServerPlayer p, CastAim aim, String authority) { this.authority = authority; this.d = d; this.origin = ProphetCasting.origin(p); this.at = origin; notary = NotarialRuntime.flying(p, d.id(), at); visualFrom = origin; dir = casting == null ? aim.direction(p, d.range()) : aim.point().subtract(origin).normalize(); dimension = p.level().dimension(); epoch = PlayerService.state(p).epoch(); }
    }
    /**
     * Keyed in CONTROLS by the controlled mob. priorTarget is the UUID the mob was attacking,
     * restored on release. anchor is where it is held. target keeps a direct reference, so
     * tickControls needs no lookup.
     */
    private record Control(UUID owner, UUID priorTarget, Vec3 anchor, long until, long epoch, ResourceKey<Level> dimension, String condition, Mob target, long visual) {}
    /**
     * A heal-over-time pulse schedule. next is the tick of the next pulse. remaining is the
     * healing budget still unspent. hurtStamp is the target's timestamp at the start, so a mob hit
     * on the target ends it.
     */
    private record Treatment(PowerDefinitions.Definition d, UUID target, long until, long next, double remaining, int hurtStamp) {}
    /**
     * An active guard. beforeDamage and knockback read it, and tick ends it when it expires or the
     * epoch or dimension changes.
     */
    private record Guard(PowerDefinitions.Definition d, long until, long epoch, ResourceKey<Level> dimension, long visual) {}
    /**
     * A lingering cleanse. tickCleanse removes matching effects every tick, and effectApplicable
     * refuses new ones until until.
     */
    private record Cleanse(PowerDefinitions.Definition d, UUID target, long until) {}
    /**
     * A dash in progress toward destination. tickDash moves the player a little each tick.
     */
    private record Dash(PowerDefinitions.Definition d, Vec3 destination, long epoch, ResourceKey<Level> dimension) {}

    /**
     * At most one plan per player. Each prepare that reaches this class's own cycle removes the
     * earlier plan first, and execute removes it whether or not it matches.
     */
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Each list holds at most four shots, enforced by resolve and imitationRoom. tickShots removes
     * a list once it empties.
     */
    private static final Map<UUID, List<Shot>> SHOTS = new HashMap<>();
    /**
     * Keyed by the controlled mob, so each mob has a single controller. Code that works per owner
     * scans all entries for a matching owner.
     */
    private static final Map<UUID, Control> CONTROLS = new HashMap<>();
    /**
     * True while the entity is held by a control. The entry is not removed until tickControls or
     * clear releases it.
     */
    public static boolean controls(LivingEntity entity) { return CONTROLS.containsKey(entity.getUUID()); }
    /**
     * Mob UUID mapped to the tick until which new control is refused. control sets it to the
     * control's end plus 100 ticks.
     */
    private static final Map<UUID, Long> CONTROL_IMMUNITY = new HashMap<>();
    private static final Map<UUID, Treatment> TREATMENTS = new HashMap<>();
    private static final Map<UUID, Guard> GUARDS = new HashMap<>();
    private static final Map<UUID, Cleanse> CLEANSES = new HashMap<>();
    private static final Map<UUID, Dash> DASHES = new HashMap<>();
    /**
     * Entity UUID mapped to the tick until which the healing handler cancels heals. tick prunes
     * expired entries every 100 ticks.
     */
    private static final Map<UUID, Long> ANTI_HEAL = new HashMap<>();
    /**
     * KNOWLEDGE holds newline-joined observation keys in the player's persistent data. FATIGUE
     * holds the tick at which vigor fatigue begins, or 0 when none is pending.
     */
    private static final String KNOWLEDGE = "lotm_power_observations"; private static final String FATIGUE = "lotm_vigor_fatigue_at";
    /**
     * Entity type paths counted as undead, but only when the type's namespace is minecraft.
     * undead() applies that check.
     */
    private static final Set<String> UNDEAD = Set.of("zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray", "bogged", "wither_skeleton", "zombified_piglin", "zoglin", "phantom", "wither", "skeleton_horse", "zombie_horse");

    private ExpansionPowers() {}

    public static Set<String> implemented() { return PowerDefinitions.ids(); }
    public static String describe(String id) { return PowerDefinitions.describe(id); }
    /**
     * requireNonNull rejects null here, so bridge is never null when it is called.
     */
    public static void setProgressBridge(ProgressBridge value) { bridge = Objects.requireNonNull(value); }

    /**
     * True if any subsystem reports the player busy, or if this class holds a channel or dash for
     * them. Shots in flight, guards, treatments and controls do not count. prepare uses this to
     * refuse a second preparation.
     */
    public static boolean isChanneling(UUID player) { return AnalystPowers.busy(player) || FacelessPowers.busy(player) || SignaturePowers.busy(player) || GrazingPowers.busy(player) || DoorPowers.channeling(player) || ScribePowers.busy(player) || ExpandedMechanics.isChanneling(player) || CHANNELS.containsKey(player) || DASHES.containsKey(player) || SequenceNinePowers.isChanneling(player) || PrisonerPowers.isChanneling(player) || AssassinPowers.isChanneling(player) || MadmanPowers.isChanneling(player) || WerewolfPowers.isChanneling(player) || MotherPowers.isChanneling(player); }
    /**
     * Drops every per-player state in every subsystem and here, with no feedback. tick calls it on
     * death, on entering spectator mode, or when the player stands where WorldService.mayUse
     * refuses. Entries keyed by other entities, namely anti-heal and control immunity, are left to
     * expire.
     */
    public static void clear(UUID player) {
        SpellBolts.clear(player);
        AnalystPowers.clear(player);
        FacelessPowers.clear(player);
        SignaturePowers.clear(player);
        SustainedAuras.clear(player);
        SkillActions.clear(player);
        GrazingPowers.clear(player);
        DoorPowers.clear(player);
        ScribePowers.clear(player);
        ExpandedMechanics.clear(player);
        SequenceNinePowers.clear(player);
        PrisonerPowers.clear(player);
        AssassinPowers.clear(player);
        MadmanPowers.clear(player);
        WerewolfPowers.clear(player);
        MotherPowers.clear(player);
        PREPARED.remove(player); CHANNELS.remove(player); SHOTS.remove(player); TREATMENTS.remove(player); GUARDS.remove(player); CLEANSES.remove(player); DASHES.remove(player);
        // Controls are keyed by mob, so the caster's entries are found by scanning owners. Each is
        // released, so the mob may return to its prior target, and then removed through the
        // iterator so the map is not changed under the loop.
        var iterator = CONTROLS.entrySet().iterator();
        while (iterator.hasNext()) { var row = iterator.next(); if (row.getValue().owner().equals(player)) { release(row.getValue()); iterator.remove(); } }
    }

    /**
     * A stop the player asks for. Only preparations, channels and dashes end here, along with
     * whatever each subsystem's cancel drops. Shots, controls, treatments, guards and cleanses
     * keep running.
     */
    public static void cancel(ServerPlayer player) {
        AnalystPowers.cancel(player);
        FacelessPowers.cancel(player);
        SignaturePowers.cancel(player);
        GrazingPowers.cancel(player);
        DoorPowers.cancel(player);
        ScribePowers.cancel(player);
        ExpandedMechanics.cancel(player);
        SequenceNinePowers.cancel(player);
        PrisonerPowers.cancel(player);
        AssassinPowers.cancel(player);
        MadmanPowers.cancel(player);
        WerewolfPowers.cancel(player);
        MotherPowers.cancel(player);
        PREPARED.remove(player.getUUID());
        Channel previous = CHANNELS.remove(player.getUUID());
        boolean interrupted = previous != null;
        if (previous != null) SkillFeedback.cancel(player, previous.plan().d.id(), "Concentração encerrada.");
        // The remove call is on the left of || so it always runs. With the operands swapped, an
        // earlier true would short-circuit and leave the dash going.
        interrupted = DASHES.remove(player.getUUID()) != null || interrupted;
        if (interrupted) say(player, "Concentração encerrada; custo e recarga permanecem.");
    }

    /**
     * Returns null on success, or a message or translation key saying why it cannot start.
     * Subsystems that own the id are asked first and do their own checks. Then come the definition
     * lookup, canAct and ownership. Later, for this class's own mechanics, it checks busy state,
     * material presence and a target chosen for the mechanic, and finally stores a Plan.
     */
    public static String prepare(ServerPlayer p, String id) {
        if (AnalystPowers.handles(id)) return AnalystPowers.prepare(p, id);
        if (FacelessPowers.handles(id)) return FacelessPowers.prepare(p);
        if (SignatureDefinitions.get(id) != null) return SignaturePowers.prepare(p, id);
        if (AuraDefinitions.get(id) != null) return SustainedAuras.prepare(p, id);
        // The old plan is removed before any check. A failed prepare therefore also discards a
        // plan that succeeded earlier.
        PREPARED.remove(p.getUUID());
        PowerDefinitions.Definition d = PowerDefinitions.get(id);
        if (d == null || !canAct(p) || !acquired(p, id)) return "Poder indisponível para este personagem ou local.";
        if (GrazingPowers.handles(id)) return isChanneling(p.getUUID()) ? "lotm.grazing.busy" : GrazingPowers.prepare(p, id);
        if (DoorPowers.handles(id)) return DoorPowers.prepare(p, id);
        if (ScribePowers.handles(id)) return ScribePowers.prepare(p, id);
        // A SPECIAL id goes to the first of Mother, Werewolf, Madman, Assassin and Prisoner whose
        // implemented set contains it, and to SequenceNinePowers otherwise. execute uses the same
        // order, so both calls reach the same class.
        if (d.mechanic() == PowerDefinitions.Mechanic.SPECIAL) return MotherPowers.implemented().contains(id) ? MotherPowers.prepare(p, id) : WerewolfPowers.implemented().contains(id) ? WerewolfPowers.prepare(p, id) : MadmanPowers.implemented().contains(id) ? MadmanPowers.prepare(p, id) : AssassinPowers.implemented().contains(id) ? AssassinPowers.prepare(p, id) : PrisonerPowers.implemented().contains(id) ? PrisonerPowers.prepare(p, id) : SequenceNinePowers.prepare(p, id);
        // This busy check comes after the delegations above, so those classes decide for
        // themselves whether a running channel blocks them. The grazing branch tests it
        // explicitly.
        if (isChanneling(p.getUUID())) return "Conclua ou cancele o preparo atual.";
        if (ExpandedMechanics.handles(d.mechanic())) return ExpandedMechanics.prepare(p, d);
        // Materials are only counted here. consume takes them in resolve, after the channel
        // completes.
        if (!materialsPresent(p, d)) return "Faltam os insumos reais: " + materialsText(d) + ".";
        LivingEntity target = null; BlockPos block = null; Vec3 dash = null; String held = "";
        switch (d.mechanic()) {
            case OBSERVE, OBSERVE_OR_BLOCK -> {
                // Players are never taken as observation targets. With no creature,
                // OBSERVE_OR_BLOCK falls back to the looked-at block.
                target = looked(p, d.range(), false); if (target instanceof Player) target = null;
                if (target == null && d.mechanic() == PowerDefinitions.Mechanic.OBSERVE_OR_BLOCK) block = lookedBlock(p, d.range());
                if (target == null && block == null) return "Observe uma criatura ou bloco elegível, visível e autorizado.";
            }
            // The held item id is recorded in the plan. validateChannel compares it every tick, so
            // switching items cancels the reading.
            case ITEM_SCAN -> { held = BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()).toString(); if (IngredientDetails.find(held) == null) return "Segure um ingrediente LotM registrado."; }
            case BLOCK_SCAN, GROW -> {
                block = lookedBlock(p, d.range());
                if (block == null) return "Observe um bloco visível.";
                if (d.inspection().equals("door") && !door(p.level().getBlockState(block))) return "Observe uma porta, alçapão ou portão.";
                if (d.inspection().equals("soil") && !soil(p.level(), block)) return "Observe uma cultura ou terra arada.";
                // GROW needs at least one immature crop that growable accepts near the block.
                // resolve calls growable again, so crops that change mid-channel are handled then.
                if (d.mechanic() == PowerDefinitions.Mechanic.GROW && growable(p, block, d).isEmpty()) return "Não há culturas imaturas visíveis e autorizadas junto ao ponto observado.";
            }
            case DIAGNOSE, HEAL_OVER_TIME, TREAT, CLEANSE -> {
                // Self-treatment ids always target the caster. Otherwise friendlyTarget falls back
                // to the caster when the looked-at entity is not an ally.
                target = PowerDefinitions.selfTreatment(id) ? p : friendlyTarget(p, d.range());
                if (!usefulFriendly(p, target, d)) return "O alvo não precisa deste tratamento ou não está elegível.";
                // The out_of_combat condition needs both caster and target to have gone 200 ticks
                // without being hurt by a mob, which is the ten seconds the message names.
                if (d.condition().equals("out_of_combat") && (recentlyHurt(p) || recentlyHurt(target))) return "Espere dez segundos sem sofrer dano antes do cataplasma.";
            }
            // attack=true makes looked return only hostiles. targetCondition then rejects bosses
            // and immune mobs for CONTROL.
            case MELEE, CONTROL -> { target = looked(p, d.range(), true); if (target == null) return "Mire em um hostil comum visível e autorizado."; String rejection = targetCondition(p, target, d); if (rejection != null) return rejection; }
            // Returns a translation key instead of text. At least one hostile must pass the cone
            // or area filter in hostiles.
            case CONE, AREA_CONTROL -> { if (hostiles(p, d).isEmpty()) return "lotm.usability.no_hostile"; }
            // Uses the same capped, most-wounded-first list as resolve, so an ally outside the cap
            // does not count.
            case GROUP_HEAL -> { if (allies(p, d).stream().noneMatch(e -> e.getHealth() < e.getMaxHealth())) return "Nenhum aliado alimentado e ferido está ao alcance."; }
            case DASH -> {
                // The look is flattened to horizontal before normalizing. A normalized vector has
                // length 1, so this rejects only the case where the horizontal part is too small
                // to normalize, as when looking straight up or down.
                Vec3 direction = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize();
                if (direction.lengthSqr() < 0.5) return "Olhe horizontalmente para uma rota livre.";
                // Rotates a quarter turn in the horizontal plane: (x, z) becomes (-z, x). For
                // example, facing +x, as (1, 0), dashes toward +z, as (0, 1).
                if (d.condition().equals("sideways")) direction = new Vec3(-direction.z, 0, direction.x);
                // Destination is position + direction × range, for example 6 blocks ahead for
                // range 6. safePath checks that distance against PowerDefinitions.finite with
                // bounds 0 and 16, then checks the whole route.
                dash = p.position().add(direction.scale(d.range()));
                if (!safePath(p, p.position(), dash)) return "A rota inteira precisa estar livre, carregada, autorizada e com chão seguro.";
            }
            // Refused while the FATIGUE tick lies in the future, that is, during the previous
            // infusion.
            case VIGOR -> { if (p.getPersistentData().getLongOr(FATIGUE, 0L) > now(p)) return "Conclua a infusão e a fadiga anterior."; }
            default -> {}
        }
        // Stores the target's UUID rather than the entity, so resolve looks it up again and gets
        // null if it has left the level.
        PREPARED.put(p.getUUID(), new Plan(d, target == null ? null : target.getUUID(), block, dash, p.position(), p.level().dimension(), PlayerService.state(p).epoch(), now(p), p.getLastHurtByMobTimestamp(), held, CastAim.capture(p, d.range())));
        return null;
    }

    /**
     * Uses the same delegation order as prepare. For this class's own mechanics it takes the
     * prepared plan and starts a channel that ends channelTicks later. Cost and cooldown are not
     * handled here.
     */
    public static void execute(ServerPlayer p, String id) {
        if (AnalystPowers.handles(id)) { AnalystPowers.execute(p, id); return; }
        if (FacelessPowers.handles(id)) { FacelessPowers.execute(p); return; }
        if (SignatureDefinitions.get(id) != null) { SignaturePowers.execute(p, id); return; }
        if (AuraDefinitions.get(id) != null) { SustainedAuras.activate(p, id); return; }
        if (GrazingPowers.handles(id)) { GrazingPowers.execute(p, id); return; }
        if (DoorPowers.handles(id)) { DoorPowers.execute(p, id); return; }
        if (ScribePowers.handles(id)) { ScribePowers.execute(p, id); return; }
        if (PowerDefinitions.get(id) != null && ExpandedMechanics.handles(PowerDefinitions.get(id).mechanic())) { ExpandedMechanics.execute(p, id); return; }
        if (PowerDefinitions.get(id) != null && PowerDefinitions.get(id).mechanic() == PowerDefinitions.Mechanic.SPECIAL) { if (MotherPowers.implemented().contains(id)) MotherPowers.execute(p, id); else if (WerewolfPowers.implemented().contains(id)) WerewolfPowers.execute(p, id); else if (MadmanPowers.implemented().contains(id)) MadmanPowers.execute(p, id); else if (AssassinPowers.implemented().contains(id)) AssassinPowers.execute(p, id); else if (PrisonerPowers.implemented().contains(id)) PrisonerPowers.execute(p, id); else SequenceNinePowers.execute(p, id); return; }
        // The plan is removed before the checks, so a mismatched execute also discards it.
        Plan plan = PREPARED.remove(p.getUUID());
        // Only a plan prepared in this same tick and epoch may begin channeling.
        if (plan == null || !plan.d.id().equals(id) || plan.prepared != now(p) || plan.epoch != PlayerService.state(p).epoch()) return;
        // The channel resolves on the first tick call where t >= until. With zero channel ticks
        // that is the next tick seen.
        CHANNELS.put(p.getUUID(), new Channel(plan, now(p) + plan.d.channelTicks()));
        SkillFeedback.begin(p, id, plan.d.channelTicks());
        particles(p, p.getEyePosition(), plan.d, 5);
    }

    /**
     * Returns the target UUID chosen during prepare, but only if the stored plan belongs to this
     * id. Otherwise it returns null.
     */
    public static UUID preparedTarget(ServerPlayer p, String id) { if (PowerDefinitions.get(id) != null && ExpandedMechanics.handles(PowerDefinitions.get(id).mechanic())) return ExpandedMechanics.preparedTarget(p, id); Plan plan = PREPARED.get(p.getUUID()); return plan != null && plan.d.id().equals(id) ? plan.target : null; }

    /**
     * Must run once per server tick per player. SignaturePowers ticks even for dead players. The
     * channel is resolved before shots advance, so a shot created by resolve is stepped in the
     * same tick.
     */
    public static void tick(ServerPlayer p) {
        SignaturePowers.tick(p);
        if (!p.isAlive() || p.isSpectator()) { clear(p.getUUID()); return; }
        long t = now(p);
        // Standing where world rules forbid powers clears everything, including controls and
        // flying shots.
        if (!WorldService.mayUse(p, p.blockPosition())) { clear(p.getUUID()); return; }
        AnalystPowers.tick(p);
        FacelessPowers.tick(p);
        GrazingPowers.tick(p);
        DoorPowers.tick(p);
        ScribePowers.tick(p);
        SequenceNinePowers.tick(p);
        PrisonerPowers.tick(p);
        AssassinPowers.tick(p);
        MadmanPowers.tick(p);
        WerewolfPowers.tick(p);
        MotherPowers.tick(p);
        Channel channel = CHANNELS.get(p.getUUID());
        // The channel is rechecked every tick. It resolves only when the check passes on a tick at
        // or after its end, so a failure on the last tick still cancels it.
        if (channel != null) {
            String problem = validateChannel(p, channel.plan());
            // On failure the channel is dropped, MotherPowers is told the treatment failed, and
            // the message says cost and cooldown stay spent.
            if (problem != null) { CHANNELS.remove(p.getUUID()); MotherPowers.treatmentFailed(p, channel.plan().d.id(), channel.plan().target); SkillFeedback.cancel(p, channel.plan().d.id(), problem); say(p, problem + " Custo e recarga mantidos."); }
            else if (t >= channel.until()) { CHANNELS.remove(p.getUUID()); resolve(p, channel.plan()); }
        }
        tickShots(p);
        SpellBolts.tick(p);
        tickControls(p, t);
        tickTreatment(p, t);
        tickCleanse(p, t);
        tickDash(p);
        ExpandedMechanics.tick(p);
        Guard guard = GUARDS.get(p.getUUID());
        // The guard expires on its end tick, an epoch change or a dimension change. Otherwise its
        // visual is refreshed every 4 ticks with a lifetime of at most 6, so it outlasts the gap
        // between refreshes.
        if (guard != null) {
            if (guard.until() <= t || guard.epoch() != PlayerService.state(p).epoch() || !guard.dimension().equals(p.level().dimension())) { GUARDS.remove(p.getUUID()); SkillActions.end(p, guard.visual()); }
            else if (t % 4 == 0) SkillActions.update(p, guard.visual(), "ward", p.position().add(0, 1, 0), p.position().add(0, 1, 0), (int) Math.min(6, guard.until() - t));
        }
        long fatigue = p.getPersistentData().getLongOr(FATIGUE, 0L);
        // When the fatigue tick arrives, slowness lasts for whatever is left of a 60-tick window
        // after it, and then the marker is reset to 0. With fatigue at 1000, a first check at 1000
        // gives 60 ticks, a check at 1030 gives 30, and one at 1060 or later gives none.
        if (fatigue > 0 && t >= fatigue) { long remaining = fatigue + 60 - t; if (remaining > 0) p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, (int) remaining, 0)); p.getPersistentData().putLong(FATIGUE, 0L); }
        // These two maps are global but are pruned from each player's tick on multiples of 100.
        // With several players online the pruning repeats, which does no harm.
        if (t % 100 == 0) {
            CONTROL_IMMUNITY.values().removeIf(until -> until <= t);
            ANTI_HEAL.values().removeIf(until -> until <= t);
        }
    }

    /**
     * Returns the first reason the channel can no longer continue, or null. The order fixes which
     * message the player sees when several checks fail.
     */
    private static String validateChannel(ServerPlayer p, Plan plan) {
        PowerDefinitions.Definition d = plan.d;
        if (!canAct(p) || plan.epoch != PlayerService.state(p).epoch() || !plan.dimension.equals(p.level().dimension()) || !acquired(p, d.id())) return "O personagem ou a área mudou.";
        // A different timestamp means a mob hurt the caster after prepare.
        if (p.getLastHurtByMobTimestamp() != plan.hurtStamp) return "O preparo foi interrompido.";
        if (!materialsPresent(p, d)) return "Os insumos deixaram o inventário.";
        // Distances are compared squared. Range 8 allows a squared distance up to 64, that is, 8
        // blocks.
        if (plan.target != null) { LivingEntity target = entity(p, plan.target); if (target == null || !target.isAlive() || p.distanceToSqr(target) > d.range() * d.range() || !p.hasLineOfSight(target) || !WorldService.mayUse(p, target.blockPosition())) return "O alvo saiu do alcance ou da linha de visão."; }
        if (plan.block != null && !visibleBlock(p, plan.block, d.range())) return "Você perdeu o bloco observado.";
        if (!plan.item.isEmpty() && !BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()).toString().equals(plan.item)) return "Você trocou o ingrediente examinado.";
        return null;
    }

    /**
     * The target is looked up again. An offensive power whose target has stopped being hostile or
     * now fails its condition returns before consume, so the materials stay. If consume fails,
     * nothing else happens.
     */
    private static void resolve(ServerPlayer p, Plan plan) {
        PowerDefinitions.Definition d = plan.d;
        LivingEntity target = entity(p, plan.target);
        if (target != null && offensive(d) && (!hostile(p, target) || targetCondition(p, target, d) != null)) return;
        if (!consume(p, d)) return;
        SkillFeedback.resolved(p, d.id());
        switch (d.mechanic()) {
            case OBSERVE, OBSERVE_OR_BLOCK, BLOCK_SCAN, ITEM_SCAN, DIAGNOSE -> inspect(p, plan, target);
            case GROW -> grow(p, plan.block, d);
            // Stores the whole budget from PowerGrowth.healing. The first pulse comes 20 ticks
            // later, and a new treatment by the same caster replaces the old one.
            case HEAL_OVER_TIME -> { if (target != null && usefulFriendly(p, target, d)) TREATMENTS.put(p.getUUID(), new Treatment(d, target.getUUID(), now(p) + d.durationTicks(), now(p) + 20, PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal()), target.getLastHurtByMobTimestamp())); }
            // Removing poison takes priority. The heal runs only when no poison was removed.
            // MotherPowers learns whether anything was treated, even when the target is gone.
            case TREAT -> { boolean treated = false; if (target != null && friendly(p, target)) { if (target.removeEffect(MobEffects.POISON)) { bridge.usefulResult(p, d.id(), target.getUUID(), 1.0, "negative_effect_removed"); treated = true; } else treated = heal(p, target, d, PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal())) > 0; } MotherPowers.treatmentResult(p, d.id(), target == null ? null : target.getUUID(), treated); }
            // The count includes one for a sanity recovery. A lingering Cleanse is stored only
            // when durationTicks is positive, and then tickCleanse keeps removing matching
            // effects.
            case CLEANSE -> { int removed = 0; if (target != null && friendly(p, target)) { removed = clean(p, target, d); if (SanityCare.recover(d.id(), target)) removed++; if (d.id().equals("mother_8_sutura_espiritual")) target.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 80, 0, false, true, true)); if (d.durationTicks() > 0) CLEANSES.put(p.getUUID(), new Cleanse(d, target.getUUID(), now(p) + d.durationTicks())); } MotherPowers.treatmentResult(p, d.id(), target == null ? null : target.getUUID(), removed > 0); }
            case MELEE -> { if (target != null) impact(p, target, d, d.damage()); }
            // Only Mob targets can be controlled. Other living entities are skipped after the
            // materials are spent.
            case CONTROL -> { if (target instanceof Mob mob) control(p, mob, d); }
            // CONE uses the direction captured at prepare. AREA_CONTROL passes the current look,
            // but hostiles skips the facing test for it. In the group heal below, each wounded
            // ally gets the remaining budget divided by the allies still left. With 9 to share
            // among three, the first is offered 3; if it takes only 1, the next two are offered 4
            // each.
            case CONE -> hostiles(p, d, plan.aim.direction(p, d.range())).forEach(e -> impact(p, e, d, d.damage()));
            case AREA_CONTROL -> hostiles(p, d).forEach(e -> { if (e instanceof Mob mob) control(p, mob, d); });
            // The healing budget is split evenly over the remaining wounded allies, so leftovers carry forward.
            case GROUP_HEAL -> { var group = allies(p, d).stream().filter(e -> e.getHealth() < e.getMaxHealth()).toList(); double budget = PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal()); for (int i = 0; i < group.size(); i++) budget -= heal(p, group.get(i), d, budget / (group.size() - i)); }
            // The route is checked again from the caster's current position, since the caster may
            // have moved while channeling. tickDash then does the movement.
            case DASH -> { if (safePath(p, p.position(), plan.dash)) { DASHES.put(p.getUUID(), new Dash(d, plan.dash, plan.epoch, plan.dimension)); effects(p, p, d); } }
            // Fatigue is scheduled to start when the infusion's duration ends. tick then applies
            // the slowness.
            case VIGOR -> { effects(p, p, d); p.getPersistentData().putLong(FATIGUE, now(p) + d.durationTicks()); SkillFeedback.success(p, d.id(), p.position()); }
            case SUPPORT_SCAN -> scanSupports(p, d);
            // With four shots already in flight nothing is added, and LearnedImitation is not
            // told, though the materials were spent.
            case PROJECTILE, EXPLOSIVE_PROJECTILE, CHAIN -> { var shots = SHOTS.computeIfAbsent(p.getUUID(), ignored -> new ArrayList<>()); if (shots.size() < 4) { shots.add(new Shot(d, p, plan.aim)); LearnedImitation.completed(p, d.id()); } }
            // If any sample of the full-range line is not allowed, the beam does nothing.
            // Otherwise it hits the hostiles lineTargets returns, and the visual runs to the first
            // block hit or to full range.
            case BEAM -> { Vec3 direction = plan.aim.direction(p, d.range()); if (!lineAllowed(p, p.getEyePosition(), p.getEyePosition().add(direction.scale(d.range())))) break; lineTargets(p, d, direction).forEach(e -> impact(p, e, d, d.damage())); Vec3 from = p.getEyePosition(); BlockHitResult hit = p.level().clip(new ClipContext(from, from.add(direction.scale(d.range())), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); SkillActions.start(p, d.id(), ActionVisual.Profile.PROJECTILE, "impact", from, hit.getLocation(), 8); }
            case SELF_EFFECT -> { effects(p, p, d); SkillFeedback.success(p, d.id(), p.position()); }
            // A previous guard is removed and its visual ended before the new one starts, so only
            // one ward visual per player exists.
            case GUARD -> { effects(p, p, d); Guard previous = GUARDS.remove(p.getUUID()); if (previous != null) SkillActions.end(p, previous.visual()); long visual = SkillActions.start(p, d.id(), ActionVisual.Profile.WARD, "ward", p.position().add(0, 1, 0), p.position().add(0, 1, 0), 6); GUARDS.put(p.getUUID(), new Guard(d, now(p) + d.durationTicks(), PlayerService.state(p).epoch(), p.level().dimension(), visual)); SkillFeedback.success(p, d.id(), p.position()); }
            default -> {}
        }
    }

    /**
     * The mechanics that need a hostile target at resolve time. Projectiles are not listed; they
     * check each victim when they hit.
     */
    private static boolean offensive(PowerDefinitions.Definition d) { return java.util.Set.of(PowerDefinitions.Mechanic.MELEE, PowerDefinitions.Mechanic.BEAM, PowerDefinitions.Mechanic.CHAIN, PowerDefinitions.Mechanic.CONTROL, PowerDefinitions.Mechanic.AREA_CONTROL, PowerDefinitions.Mechanic.CONE).contains(d.mechanic()); }
    /**
     * Returns a refusal message or key, or null when the target is accepted. Bosses and immune
     * mobs are refused only for the two control mechanics. The definition's condition string then
     * goes through a switch whose only branch gives null.
     */
    private static String targetCondition(ServerPlayer p, LivingEntity target, PowerDefinitions.Definition d) { if ((d.mechanic() == PowerDefinitions.Mechanic.CONTROL || d.mechanic() == PowerDefinitions.Mechanic.AREA_CONTROL) && SkillTargets.boss(target)) return "lotm.skills.boss_control"; if ((d.mechanic() == PowerDefinitions.Mechanic.CONTROL || d.mechanic() == PowerDefinitions.Mechanic.AREA_CONTROL) && CONTROL_IMMUNITY.getOrDefault(target.getUUID(), 0L) > now(p)) return "Este alvo está resistente a novo controle."; String s = d.condition(); return switch (s) {
        default -> null;
    }; }
    static void impact(ServerPlayer p, LivingEntity target, PowerDefinitions.Definition d, double base) { impact(p, target, d, base, p.getEyePosition()); }
    /**
     * The target must be a projectile target, visible from origin, and joined to it by an allowed
     * line. Only when base equals d.damage() is the amount recomputed by primaryDamage, using
     * undead, below 30% health, spiritual, and light level 12 or more. Splash and chain bases are
     * used as given, unless one happens to equal d.damage().
     */
    private static void impact(ServerPlayer p, LivingEntity target, PowerDefinitions.Definition d, double base, Vec3 origin) {
        if (!projectileTarget(p, target, d) || !visibleBetween(p, origin, target.getEyePosition()) || !lineAllowed(p, origin, target.getEyePosition())) return;
        float amount = (float) (base == d.damage() ? PowerDefinitions.primaryDamage(d, undead(target), target.getHealth() / target.getMaxHealth() < 0.30, spiritual(target), p.level().getMaxLocalRawBrightness(target.blockPosition()) >= 12) : base);
        // Each condition string picks at most one multiplier. For example, wet_primary on a dry
        // target takes 8 to 5, weakened takes 8 to 10.8, wounded below 75% health takes 8 to 10,
        // and undead_only takes 8 to 12. The one id that sets the amount to zero on a wet target
        // wins over any multiplier.
        if (d.condition().equals("wet_primary") && !target.isInWaterOrRain()) amount *= 0.625f; if (d.condition().equals("weakened") && target.hasEffect(MobEffects.WEAKNESS)) amount *= 1.35f; if (d.condition().equals("wounded") && target.getHealth() < target.getMaxHealth() * 0.75f) amount *= 1.25f; if (d.condition().equals("undead_only") && undead(target)) amount *= 1.50f; if (d.id().equals("abyss_8_centelha_profana") && target.isInWaterOrRain()) amount = 0;
        float before = target.getHealth();
        // A zero amount counts as accepted without calling hurt, so powers that only apply effects
        // still reach the steps below. Real damage is the health lost, measured before and after.
        boolean accepted = amount <= 0 || PowerDamage.hurt(p, d.id(), target, amount);
        float actual = Math.max(0, before - target.getHealth());
        // If the hurt is rejected, there are no effects, no anti-heal, no knockback and no
        // particles.
        if (!accepted) return;
        if (actual > 0) bridge.usefulResult(p, d.id(), target.getUUID(), actual, "actual_damage");
        effects(p, target, d);
        if (d.id().equals("sun_5_luz_da_santidade")) target.removeEffect(MobEffects.INVISIBILITY);
        if (amount <= 0 && !d.effects().isEmpty()) SkillFeedback.effect(p, d.id(), target.position(), "Efeito aplicado ao alvo.");
        if (d.condition().equals("anti_heal")) ANTI_HEAL.put(target.getUUID(), now(p) + d.durationTicks());
        // The push is horizontal and away from the caster's position, not from origin, so splash
        // and chain hits are pushed away from the player. syncVelocity makes the change go to
        // clients.
        if (d.knockback() != 0) { Vec3 dir = target.position().subtract(p.position()).multiply(1, 0, 1).normalize().scale(d.knockback()); target.setDeltaMovement(target.getDeltaMovement().add(dir)); target.syncVelocity = true; }
        particles(p, target.getEyePosition(), d, 8);
    }
    /**
     * Only projectile-like mechanics with a range above 0 and at most 48 can be copied.
     */
    public static boolean imitates(String id) {
        PowerDefinitions.Definition d = PowerDefinitions.get(id);
        return d != null && java.util.Set.of(PowerDefinitions.Mechanic.PROJECTILE, PowerDefinitions.Mechanic.EXPLOSIVE_PROJECTILE, PowerDefinitions.Mechanic.CHAIN).contains(d.mechanic()) && d.range() > 0 && d.range() <= 48;
    }
    /**
     * Uses the same limit of four shots in flight that resolve uses.
     */
    public static boolean imitationRoom(ServerPlayer p) { return SHOTS.getOrDefault(p.getUUID(), List.of()).size() < 4; }
    /**
     * source is the power being copied. authority is the power the player must own, and tickShots
     * checks it again every tick. Unlike resolve, nothing is consumed here, and the copy's numbers
     * are scaled by imitation.
     */
    public static boolean imitate(ServerPlayer p, String authority, String source, CastAim aim, double efficiency) {
        PowerDefinitions.Definition d = PowerDefinitions.get(source);
        if (!imitates(source) || !imitationRoom(p) || !canAct(p) || !acquired(p, authority) || RevampLaw.blocks(p, source)) return false;
        PowerDefinitions.Definition copy = imitation(d, efficiency);
        SHOTS.computeIfAbsent(p.getUUID(), ignored -> new ArrayList<>()).add(new Shot(copy, p, aim, authority));
        return true;
    }
    /**
     * imitate on behalf of a casting body, as SpellBolts.launchFrom does for bolts: the shot leaves
     * from origin, its damage is credited to that body, and the body's permission is rechecked
     * every tick while it flies.
     */
    public static boolean imitateFrom(ServerPlayer p, LivingEntity caster, String id, Vec3 origin, CastAim aim, double efficiency) {
        // Checks the casting body's permission, an allowed line from its eyes to origin, and
        // whether RevampLaw blocks that body, instead of the player's own ownership of the id.
        if (!imitates(id) || !imitationRoom(p) || !ProphetArts.permitted(p, caster) || !lineAllowed(p, caster.getEyePosition(), origin) || RevampLaw.blocks(caster, id)) return false;
        PowerDefinitions.Definition copy = imitation(PowerDefinitions.get(id), efficiency);
        // The shot must be built inside the run so that its casting field captures this body and
        // origin.
        return ProphetCasting.run(new ProphetCasting.Context(caster, origin), () -> SHOTS.computeIfAbsent(p.getUUID(), ignored -> new ArrayList<>()).add(new Shot(copy, p, aim, id)));
    }
    /**
     * Efficiency is clamped to [0.5, 1]. With 0.3 the copy does half damage, so 10 becomes 5; with
     * 1.7 it does full damage. Damage, heal and knockback are scaled. One list argument after the
     * effects is replaced by an empty list, and all other fields are copied.
     */
    private static PowerDefinitions.Definition imitation(PowerDefinitions.Definition d, double efficiency) {
        double scale = Math.clamp(efficiency, 0.50, 1.0);
        return new PowerDefinitions.Definition(d.id(), d.mechanic(), d.runtimeDescription(), d.limitations(), d.adaptationComplete(), d.sourceMechanic(), d.cost(), d.cooldownTicks(), d.channelTicks(), d.range(), d.durationTicks(), d.damage() * scale, d.heal() * scale, d.radius(), d.targetCap(), d.speed(), d.knockback() * scale, d.effects(), List.of(), d.condition(), d.inspection(), d.operation(), d.activeAdaptation());
    }
    /**
     * Each shot runs these steps in order: permission, dimension and epoch checks; a step clipped
     * to the remaining range; redirection; allowed-line and block checks; finding the nearest
     * entity; the visual update; then either moving forward or resolving the hit.
     */
    private static void tickShots(ServerPlayer p) {
        List<Shot> shots = SHOTS.get(p.getUUID()); if (shots == null) return;
        var iterator = shots.iterator();
        while (iterator.hasNext()) {
            Shot shot = iterator.next(); PowerDefinitions.Definition d = shot.d;
            // A plain shot needs its authority still owned. A shot fired for a casting body needs
            // that body still permitted. Any failure ends the visual and discards the notary
            // event, with no damage.
            if ((shot.casting == null ? !acquired(p, shot.authority) : !ProphetArts.permitted(p, shot.casting.body())) || !shot.dimension.equals(p.level().dimension()) || shot.epoch != PlayerService.state(p).epoch()) { SkillActions.end(p, shot.visual); NotarialRuntime.discard(shot.notary); iterator.remove(); continue; }
            // The step is capped to the range left. With speed 3, range 10 and 9 travelled, this
            // step is 1 block.
            Vec3 step = shot.dir.scale(Math.min(d.speed(), d.range() - shot.travelled));
            // Null means the step is not affected. Otherwise the redirected vector replaces both
            // the step and the shot's direction for later ticks.
            Vec3 reflected = DistortionBarrier.redirect(p.level(), p, shot.at, step);
            if (reflected != null) { shot.dir = reflected.normalize(); step = reflected; }
            Vec3 end = shot.at.add(step);
            if (!lineAllowed(p, shot.at, end)) { SkillActions.end(p, shot.visual); NotarialRuntime.discard(shot.notary); iterator.remove(); continue; }
            BlockHitResult block = p.level().clip(new ClipContext(shot.at, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            // The segment is cut off at the first block, so entities behind a wall are never
            // found.
            if (block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) end = block.getLocation();
            LivingEntity first = null; double nearest = shot.at.distanceToSqr(end);
            // nearest starts as the squared length of the whole segment, so any crossing along it
            // counts. The <= lets a later entity at the same distance replace an earlier one. The
            // shooter and any casting body are excluded.
            for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(shot.at, end).inflate(0.30), e -> e != p && (shot.casting == null || e != shot.casting.body()) && e.isAlive() && !e.isSpectator())) { Optional<Vec3> hit = e.getBoundingBox().inflate(0.08).clip(shot.at, end); if (hit.isPresent() && shot.at.distanceToSqr(hit.get()) <= nearest) { first = e; nearest = shot.at.distanceToSqr(hit.get()); } }
            Vec3 visualEnd = end;
            if (first != null) visualEnd = first.getBoundingBox().inflate(0.08).clip(shot.at, end).orElse(end);
            // Visuals are sent on even ticks or on a hit. visualFrom moves only when one is sent,
            // so the drawn segments join end to end.
            if (now(p) % 2 == 0 || first != null || block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                if (shot.visual == 0) shot.visual = SkillActions.start(p, d.id(), ActionVisual.Profile.PROJECTILE, "travel", shot.visualFrom, visualEnd, 5);
                else SkillActions.update(p, shot.visual, "travel", shot.visualFrom, visualEnd, 5);
                shot.visualFrom = visualEnd;
            }
            // With no hit the shot moves and the notary position follows. It ends once travelled
            // reaches range; the 0.001 allowance absorbs rounding in the summed distances.
            if (first == null && block.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) { shot.travelled += shot.at.distanceTo(end); shot.at = end; NotarialRuntime.position(shot.notary, end); if (shot.travelled >= d.range() - 0.001) { SkillActions.end(p, shot.visual); NotarialRuntime.discard(shot.notary); iterator.remove(); } continue; }
            SkillActions.update(p, shot.visual, "complete", visualEnd, visualEnd, 0);
            // The entity search does not filter by target, so any living entity in the path, an
            // ally included, stops the shot. Damage is dealt only when that entity is a projectile
            // target. The notary and casting contexts wrap the hit, so effects and credit go to
            // the right event and body.
            if (first != null && projectileTarget(p, first, d)) { LivingEntity victim = first; NotarialRuntime.run(shot.notary, () -> ProphetCasting.run(shot.casting, () -> { impact(p, victim, d, d.damage(), shot.at); if (d.mechanic() == PowerDefinitions.Mechanic.CHAIN) chain(p, victim, d); return true; })); }
            if (d.mechanic() == PowerDefinitions.Mechanic.EXPLOSIVE_PROJECTILE) {
                // The blast is centred on the hit entity's feet, or on the block or end point when
                // no entity was hit.
                LivingEntity direct = first; Vec3 center = first == null ? end : first.position();
                // Splash victims must be within the radius sphere, not the direct victim, and
                // visible from 0.3 above the centre.
                List<LivingEntity> splash = p.level().getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(d.radius()), e -> e != direct && projectileTarget(p, e, d) && e.position().distanceToSqr(center) <= d.radius() * d.radius() && visibleBetween(p, center.add(0, 0.3, 0), e.getEyePosition()));
                splash.sort(Comparator.comparingDouble(e -> e.position().distanceToSqr(center)));
                // Victims are taken nearest first, up to splashTargets. Whether the direct hit was
                // a valid target changes that count.
                for (LivingEntity e : splash.stream().limit(PowerDefinitions.splashTargets(d, direct != null && projectileTarget(p, direct, d))).toList()) NotarialRuntime.run(shot.notary, () -> ProphetCasting.run(shot.casting, () -> { impact(p, e, d, PowerDefinitions.splashDamage(d), center.add(0, 0.3, 0)); return true; }));
            }
            // Reached for entity and block hits alike, so the notary event completes even when
            // nothing took damage.
            NotarialRuntime.complete(shot.notary);
            iterator.remove();
        }
        // Players with no shots left are removed, keeping the shot map down to active shooters.
        if (shots.isEmpty()) SHOTS.remove(p.getUUID());
    }
    /**
     * Extra targets must be within the radius of the primary, within the caster's range, and
     * visible along an allowed line from the primary. The primary counts toward targetCap, so a
     * cap of 3 adds 2 jumps, nearest to the primary first. Wet targets take chainDamage(d, 1) and
     * dry targets a flat 9.0, both aimed from the primary's eyes.
     */
    private static void chain(ServerPlayer p, LivingEntity primary, PowerDefinitions.Definition d) { List<LivingEntity> next = p.level().getEntitiesOfClass(LivingEntity.class, primary.getBoundingBox().inflate(d.radius()), e -> e != primary && projectileTarget(p, e, d) && primary.distanceToSqr(e) <= d.radius() * d.radius() && p.distanceToSqr(e) <= d.range() * d.range() && visibleBetween(p, primary.getEyePosition(), e.getEyePosition()) && lineAllowed(p, primary.getEyePosition(), e.getEyePosition())); next.sort(Comparator.comparingDouble(primary::distanceToSqr)); for (LivingEntity e : next.stream().limit(Math.max(0, d.targetCap() - 1)).toList()) { impact(p, e, d, e.isInWaterOrRain() ? PowerDefinitions.chainDamage(d, 1) : 9.0, primary.getEyePosition()); SkillActions.start(p, d.id(), ActionVisual.Profile.PROJECTILE, "impact", primary.getEyePosition(), e.getEyePosition(), 6); } }

    /**
     * Hostility, condition and immunity are checked again here, because area control reaches this
     * for every mob. Damaging controls go through impact; others apply effects and madness 8.
     * Immunity runs 100 ticks past the end: a 60-tick control at tick 1000 holds until 1060 and
     * refuses new control until 1160.
     */
    private static void control(ServerPlayer p, Mob target, PowerDefinitions.Definition d) {
        if (!hostile(p, target) || targetCondition(p, target, d) != null || CONTROL_IMMUNITY.getOrDefault(target.getUUID(), 0L) > now(p)) return;
        if (d.damage() > 0) impact(p, target, d, d.damage());
        else { effects(p, target, d); OccultService.madness(target, d.id(), 8); }
        UUID prior = target.getTarget() == null ? null : target.getTarget().getUUID();
        CONTROLS.put(target.getUUID(), new Control(p.getUUID(), prior, target.position(), now(p) + d.durationTicks(), PlayerService.state(p).epoch(), p.level().dimension(), d.condition(), target, SkillActions.start(p, d.id(), ActionVisual.Profile.THREAD, "link", p.getEyePosition(), target.getBoundingBox().getCenter(), 6)));
        CONTROL_IMMUNITY.put(target.getUUID(), now(p) + d.durationTicks() + 100);
        target.getNavigation().stop(); target.setTarget(null); target.setDeltaMovement(Vec3.ZERO); target.syncVelocity = true;
        if (d.condition().equals("face_caster")) target.getLookControl().setLookAt(p, 90, 90);
        particles(p, target.getEyePosition(), d, 6); SkillFeedback.success(p, d.id(), target.position());
    }
    /**
     * Looks at every control but acts only on this owner's. A control breaks on expiry, death,
     * removal, an epoch or dimension change, loss of hostility, loss of line of sight, distance
     * over 32 blocks (1024 = 32²), or, for break_in_light, light level 12 or more at the mob.
     */
    private static void tickControls(ServerPlayer p, long t) {
        Iterator<Map.Entry<UUID, Control>> it = CONTROLS.entrySet().iterator();
        while (it.hasNext()) {
            Control c = it.next().getValue(); if (!c.owner().equals(p.getUUID())) continue;
            Mob m = c.target();
            if (t >= c.until() || !m.isAlive() || m.isRemoved() || c.epoch() != PlayerService.state(p).epoch() || !c.dimension().equals(p.level().dimension()) || !hostile(p, m) || !p.hasLineOfSight(m) || p.distanceToSqr(m) > 1024 || (c.condition().equals("break_in_light") && p.level().getMaxLocalRawBrightness(m.blockPosition()) >= 12)) { release(c); it.remove(); continue; }
            if (t % 4 == 0) SkillActions.update(p, c.visual(), "link", p.getEyePosition(), m.getBoundingBox().getCenter(), (int) Math.min(6, c.until() - t));
            // The freeze is applied again every tick because the mob's own AI would otherwise
            // choose a path or a target again.
            m.getNavigation().stop(); m.setTarget(null); m.setDeltaMovement(Vec3.ZERO); m.syncVelocity = true;
            // A mob that drifted less than 2 blocks (4 = 2²) is put back on its anchor, if its box
            // fits there. A mob farther away is left where it is.
            if (m.position().distanceToSqr(c.anchor()) < 4 && p.level().noCollision(m, m.getBoundingBox().move(c.anchor().subtract(m.position())))) m.setPos(c.anchor());
            if (c.condition().equals("face_caster")) m.getLookControl().setLookAt(p, 90, 90);
        }
    }
    /**
     * Always ends the visual. The prior target is restored only if the mob is alive, has no new
     * target of its own, and the prior entity is still alive and attackable.
     */
    private static void release(Control c) {
        Mob m = c.target(); SkillActions.end(c.owner(), c.visual());
        if (!m.isAlive() || m.isRemoved() || m.getTarget() != null || c.priorTarget() == null || !(m.level() instanceof ServerLevel level)) return;
        if (level.getEntity(c.priorTarget()) instanceof LivingEntity living && living.isAlive() && m.canAttack(living)) m.setTarget(living);
    }

    /**
     * Ends if the target is gone, no longer an ally, hurt by a mob since the start, beyond 8
     * blocks (64 = 8²), or out of sight. Each pulse gives the total divided by the duration in
     * seconds, capped by what remains. A total of 10 over 100 ticks gives 2 per pulse. With zero
     * duration the share is infinite, so the cap gives the whole remainder.
     */
    private static void tickTreatment(ServerPlayer p, long t) {
        Treatment h = TREATMENTS.get(p.getUUID()); if (h == null) return;
        LivingEntity e = entity(p, h.target());
        if (e == null || !friendly(p, e) || e.getLastHurtByMobTimestamp() != h.hurtStamp || p.distanceToSqr(e) > 64 || !p.hasLineOfSight(e)) { TREATMENTS.remove(p.getUUID()); return; }
        if (t >= h.next()) {
            double amount = Math.min(h.remaining(), PowerGrowth.healing(PlayerService.state(p), h.d.id(), h.d.heal()) / (h.d.durationTicks() / 20.0));
            double actual = heal(p, e, h.d, amount);
            double remaining = h.remaining() - amount;
            // A pulse that heals nothing, such as on a full-health target, ends the treatment, as
            // do its end tick and a spent budget.
            if (t >= h.until() || remaining <= 0.001 || actual == 0) TREATMENTS.remove(p.getUUID());
            else TREATMENTS.put(p.getUUID(), new Treatment(h.d, h.target(), h.until(), h.next() + 20, remaining, h.hurtStamp()));
        }
    }
    /**
     * While active it removes matching effects every tick. It ends on expiry, or when the target
     * is gone, not an ally, beyond 8 blocks or out of sight.
     */
    private static void tickCleanse(ServerPlayer p, long t) { Cleanse c = CLEANSES.get(p.getUUID()); if (c == null) return; LivingEntity e = entity(p, c.target()); if (t >= c.until() || e == null || !friendly(p, e) || p.distanceToSqr(e) > 64 || !p.hasLineOfSight(e)) CLEANSES.remove(p.getUUID()); else clean(p, e, c.d); }
    /**
     * The mental condition removes nausea and blindness; any other condition removes poison. It
     * returns how many were removed, and reports only a positive count.
     */
    private static int clean(ServerPlayer p, LivingEntity e, PowerDefinitions.Definition d) {
        int removed = 0;
        if (d.condition().equals("mental")) { if (e.removeEffect(MobEffects.NAUSEA)) removed++; if (e.removeEffect(MobEffects.BLINDNESS)) removed++; }
        else if (e.removeEffect(MobEffects.POISON)) removed++;
        if (removed > 0) bridge.usefulResult(p, d.id(), e.getUUID(), removed, "negative_effect_removed");
        return removed;
    }
    /**
     * Each tick moves up to 0.8 blocks toward the destination: at 4 blocks away the lerp fraction
     * is 0.2. Arrival counts below 0.05 blocks and gives success feedback. A failed path check or
     * a refused move drops the dash with no message.
     */
    private static void tickDash(ServerPlayer p) { Dash dash = DASHES.get(p.getUUID()); if (dash == null) return; if (!dash.dimension().equals(p.level().dimension()) || dash.epoch() != PlayerService.state(p).epoch() || !canAct(p)) { DASHES.remove(p.getUUID()); return; } double distance = p.position().distanceTo(dash.destination()); if (distance < 0.05) { DASHES.remove(p.getUUID()); SkillFeedback.success(p, dash.d.id(), p.position()); return; } Vec3 next = p.position().lerp(dash.destination(), Math.min(1, 0.80 / distance)); if (!safePath(p, p.position(), next)) { DASHES.remove(p.getUUID()); return; } if (!PowerMovement.move(p, next)) { DASHES.remove(p.getUUID()); return; } particles(p, p.position().add(0, 0.2, 0), dash.d, 3); }

    /**
     * Any damage from a living attacker that is under control becomes zero. A guarded player takes
     * less only from an attacker within about 63° of where they face, since the dot product is at
     * least 0.45. physical_front applies only when the attacker dealt the hit directly, and scales
     * 10 to 6.5; other guards scale 10 to 8.
     */
    @SubscribeEvent public static void beforeDamage(LivingDamageEvent.Pre event) {
        DoorPowers.counterDamage(event);
        if (event.getSource().getEntity() instanceof LivingEntity attacker && CONTROLS.containsKey(attacker.getUUID())) { event.setNewDamage(0); return; }
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Guard guard = GUARDS.get(p.getUUID());
        if (guard == null || guard.until() <= now(p) || guard.epoch() != PlayerService.state(p).epoch() || !guard.dimension().equals(p.level().dimension()) || !WorldService.mayUse(p, p.blockPosition())) return;
        Entity attacker = event.getSource().getEntity(); if (attacker == null) return;
        Vec3 direction = attacker.position().subtract(p.position()).multiply(1, 0, 1).normalize();
        if (p.getLookAngle().multiply(1, 0, 1).normalize().dot(direction) < 0.45) return;
        if (guard.d.condition().equals("physical_front") && event.getSource().getDirectEntity() != attacker) return;
        event.setNewDamage(event.getNewDamage() * (guard.d.condition().equals("physical_front") ? 0.65f : 0.80f));
    }

    /**
     * Cancels every heal event for any entity while its anti-heal tick lies in the future.
     */
    @SubscribeEvent public static void healing(LivingHealEvent event) { if (event.getEntity().level() instanceof ServerLevel level && ANTI_HEAL.getOrDefault(event.getEntity().getUUID(), 0L) > level.getServer().overworld().getGameTime()) event.setCanceled(true); }
    /**
     * Merging with max means a shorter call never cuts an existing window short.
     */
    static void preventHealing(LivingEntity target, int ticks) {
        if (target.level() instanceof ServerLevel level)
            ANTI_HEAL.merge(target.getUUID(), level.getServer().overworld().getGameTime() + ticks, Math::max);
    }
    /**
     * Only damage that removed health counts. A player who takes it loses their grazing and
     * channel. Every caster's treatment that targets the damaged entity is removed.
     */
    @SubscribeEvent public static void afterDamage(LivingDamageEvent.Post event) { if (event.getHealthDamage() <= 0) return; if (event.getEntity() instanceof ServerPlayer p) { GrazingPowers.cancel(p); Channel interrupted = CHANNELS.remove(p.getUUID()); if (interrupted != null) { MotherPowers.treatmentFailed(p, interrupted.plan().d.id(), interrupted.plan().target); SkillFeedback.cancel(p, interrupted.plan().d.id(), "Dano interrompeu o preparo."); } } TREATMENTS.entrySet().removeIf(e -> e.getValue().target().equals(event.getEntity().getUUID())); }
    /**
     * Cuts knockback to 40% while the guard is valid, from any direction and any source.
     */
    @SubscribeEvent public static void knockback(LivingKnockBackEvent event) { if (!(event.getEntity() instanceof ServerPlayer p)) return; Guard guard = GUARDS.get(p.getUUID()); if (guard != null && guard.until() > now(p) && guard.epoch() == PlayerService.state(p).epoch() && guard.dimension().equals(p.level().dimension()) && WorldService.mayUse(p, p.blockPosition())) event.setStrength(event.getStrength() * 0.40f); }
    /**
     * Scans every caster's cleanses. An active one on this entity refuses the effects it removes:
     * nausea and blindness for mental, poison otherwise.
     */
    @SubscribeEvent public static void effectApplicable(MobEffectEvent.Applicable event) { if (!(event.getEntity().level() instanceof ServerLevel level)) return; long t = level.getServer().overworld().getGameTime(); for (Cleanse c : CLEANSES.values()) if (c.until() > t && c.target().equals(event.getEntity().getUUID())) { var effect = event.getEffectInstance().getEffect(); boolean denied = c.d.condition().equals("mental") ? effect.equals(MobEffects.NAUSEA) || effect.equals(MobEffects.BLINDNESS) : effect.equals(MobEffects.POISON); if (denied) { event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY); return; } } }

    /**
     * The heal is capped at missing health, and the return is the health actually gained. It is 0
     * when the target is not an ally, stands where it is not allowed, or is out of the caster's
     * sight.
     */
    static double heal(ServerPlayer p, LivingEntity target, PowerDefinitions.Definition d, double budget) {
        if (!friendly(p, target) || !WorldService.mayUse(p, target.blockPosition()) || !p.hasLineOfSight(target)) return 0;
        float before = target.getHealth(); target.heal((float) Math.min(budget, target.getMaxHealth() - before)); float actual = Math.max(0, target.getHealth() - before);
        if (actual > 0) { bridge.usefulResult(p, d.id(), target.getUUID(), actual, "actual_healing"); particles(p, target.getEyePosition(), d, 5); SkillFeedback.healing(p, d.id(), target, actual); }
        return actual;
    }

    /**
     * With no caster there is no growth scaling, and the current event is looked up with a null
     * caster.
     */
    static void effects(LivingEntity e, PowerDefinitions.Definition d) { effects(null, e, d); }
    /**
     * Contracts with the EFFECT adapter obtain their own notary event and complete it afterwards.
     * Other definitions use the current event. Beneficial durations are scaled by growth, rounded
     * up and capped at 2400 ticks: 200 × 1.25 gives 250, and 2000 × 1.5 gives 2400. Harmful
     * durations are not scaled.
     */
    static void effects(ServerPlayer caster, LivingEntity e, PowerDefinitions.Definition d) {
        NotarialContracts.Contract contract = NotarialContracts.get(d.id());
        NotarialRuntime.Event event = caster != null && contract != null && contract.adapter() == NotarialContracts.Adapter.EFFECT ? NotarialRuntime.obtain(caster, d.id()) : NotarialRuntime.currentEvent(caster, d.id());
        double growth = caster == null ? 1 : PowerGrowth.multiplier(PlayerService.state(caster), d.id());
        for (PowerDefinitions.Effect configured : d.effects()) {
            Holder<MobEffect> type = effect(configured.id());
            MobEffectInstance before = e.getEffect(type);
            int ticks = type.value().isBeneficial() ? (int) Math.min(2400, Math.ceil(configured.ticks() * growth)) : configured.ticks();
            boolean applied = e.addEffect(new MobEffectInstance(type, NotarialRuntime.duration(event, ticks), configured.amplifier(), false, true, true));
            NotarialRuntime.effect(event, e, type, before, ticks);
            // LearnedImitation is told only when the add succeeded and the effect is still
            // present, for casts that have a caster.
            if (applied && caster != null && e.hasEffect(type)) LearnedImitation.effectReceived(caster, d.id(), e);
        }
        if (contract != null && contract.adapter() == NotarialContracts.Adapter.EFFECT) NotarialRuntime.complete(event);
    }
    /**
     * Maps the effect names used in definitions to holders. An unknown name throws
     * IllegalArgumentException, so a definition with one fails at the first effects call.
     */
    public static Holder<MobEffect> effect(String id) { return switch (id) { case "speed" -> MobEffects.SPEED; case "slowness" -> MobEffects.SLOWNESS; case "weakness" -> MobEffects.WEAKNESS; case "regeneration" -> MobEffects.REGENERATION; case "water_breathing" -> MobEffects.WATER_BREATHING; case "dolphins_grace" -> MobEffects.DOLPHINS_GRACE; case "night_vision" -> MobEffects.NIGHT_VISION; case "fire_resistance" -> MobEffects.FIRE_RESISTANCE; case "jump_boost" -> MobEffects.JUMP_BOOST; case "absorption" -> MobEffects.ABSORPTION; case "resistance" -> MobEffects.RESISTANCE; case "slow_falling" -> MobEffects.SLOW_FALLING; case "poison" -> MobEffects.POISON; case "blindness" -> MobEffects.BLINDNESS; case "glowing" -> MobEffects.GLOWING; case "invisibility" -> MobEffects.INVISIBILITY; case "strength" -> MobEffects.STRENGTH; case "haste" -> MobEffects.HASTE; case "levitation" -> MobEffects.LEVITATION; case "nausea" -> MobEffects.NAUSEA; case "mining_fatigue" -> MobEffects.MINING_FATIGUE; case "wither" -> MobEffects.WITHER; case "hunger" -> MobEffects.HUNGER; case "luck" -> MobEffects.LUCK; default -> throw new IllegalArgumentException(id); }; }

    /**
     * Builds one reading string and one observation key. A diagnosis needs a target, an item scan
     * uses the recorded item, an entity reading uses the inspection kind, and a block reading
     * needs the plan's block. The reading is sent to the player and the key recorded.
     */
    private static void inspect(ServerPlayer p, Plan plan, LivingEntity target) {
        PowerDefinitions.Definition d = plan.d; String result; String key;
        if (d.mechanic() == PowerDefinitions.Mechanic.DIAGNOSE) {
            // The target counts as exhausted while its fatigue tick lies ahead, or, for players,
            // at 20% spirituality or below, for example 18 of 100. The key includes the target's
            // UUID, so each patient is a new observation.
            if (target == null) return; boolean exhausted = target.getPersistentData().getLongOr(FATIGUE, 0L) > now(p); String reserves = ""; if (target instanceof ServerPlayer patient) { CharacterState character = PlayerService.state(patient); exhausted |= character.spirituality() <= character.maxSpirituality() * 0.20; reserves = "; espiritualidade=" + (int) Math.ceil(character.spirituality()) + "/" + (int) character.maxSpirituality(); } result = target.getName().getString() + ": " + target.getHealth() + "/" + target.getMaxHealth() + " HP; veneno=" + target.hasEffect(MobEffects.POISON) + "; wither=" + target.hasEffect(MobEffects.WITHER) + "; exaustão=" + exhausted + reserves + ". " + (target.hasEffect(MobEffects.POISON) ? "Tratamento direcionado remove veneno." : target.getHealth() < target.getMaxHealth() ? "Sutura estabiliza; tratamento direcionado cura feridas." : "Sem ferida ou afecção rastreável pelo mod."); effects(p, target, d); key = "diagnosis:" + target.getUUID();
        } else if (d.mechanic() == PowerDefinitions.Mechanic.ITEM_SCAN) {
            // A lotm: prefix is cut off before the catalog lookup. Only recipes from books the
            // player knows are listed, each as one unit.
            String id = plan.item.startsWith("lotm:") ? plan.item.substring(5) : plan.item; Catalog.INSTANCE.ingredient(id); List<String> recipes = new ArrayList<>(); for (var recipe : Catalog.INSTANCE.recipes()) if (recipe.inputItemIds().contains(id) && PlayerService.state(p).knownBooks().contains(recipe.bookItemId())) recipes.add(Catalog.INSTANCE.sequence(recipe.sequenceId()).name() + ": 1 unidade"); result = p.getMainHandItem().getHoverName().getString() + "; " + (recipes.isEmpty() ? "nenhuma fórmula conhecida usa este ingrediente" : String.join("; ", recipes)) + ". Fonte observada: não confirmada pelo registro de receitas."; key = "ingredient:" + id;
        } else if (target != null) {
            // Keyed by entity type, so a second creature of the same type records nothing new. The
            // behavior reading calls a target moving when its horizontal speed squared exceeds
            // 0.0025, which is 0.05 blocks per tick.
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString(); String nature = spiritual(target) ? "espírito" : undead(target) ? "morto-vivo" : "vivo"; result = switch (d.inspection()) { case "behavior" -> target.getName().getString() + ": " + (target.getDeltaMovement().horizontalDistanceSqr() > 0.0025 ? "em movimento" : "parado") + "; " + (target instanceof Mob m && m.getTarget() != null ? "em combate" : "sem alvo de combate atual") + "; mão principal: " + target.getMainHandItem().getHoverName().getString() + "; mão secundária: " + target.getOffhandItem().getHoverName().getString() + "."; case "aura" -> nature + "; vida " + target.getHealth() + "/" + target.getMaxHealth() + " HP; medo registrado=" + target.entityTags().contains("lotm_fear") + "; confusão=" + target.hasEffect(MobEffects.NAUSEA) + "; influência registrada=" + target.entityTags().contains("lotm_influence") + "."; case "resonance" -> type + "; natureza=" + nature + "; ressonância=" + (target.entityTags().contains("lotm_profane") ? "profana" : target.entityTags().contains("lotm_sealed") ? "selada" : "desconhecida") + "."; default -> type + "; natureza=" + nature + "; vida=" + target.getHealth() + "/" + target.getMaxHealth() + "; hostilidade atual=" + (target instanceof Mob m && m.getTarget() != null) + "."; }; key = "entity:" + type;
        } else {
            // Soil readings take the moisture from the block under a crop. Door readings check the
            // block next to it in the direction the player faces. Blocks are keyed by registry id.
            if (plan.block == null) return; BlockPos pos = plan.block; BlockState state = p.level().getBlockState(pos); String block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); if (d.inspection().equals("soil")) { BlockState ground = state.getBlock() instanceof CropBlock ? p.level().getBlockState(pos.below()) : state; String age = state.getBlock() instanceof CropBlock crop ? crop.getAge(state) + "/" + crop.getMaxAge() : "sem cultura"; result = "Cultivo=" + age + "; umidade=" + (ground.hasProperty(BlockStateProperties.MOISTURE) ? ground.getValue(BlockStateProperties.MOISTURE) : "solo não arado") + "; luz=" + p.level().getMaxLocalRawBrightness(pos) + " (culturas vanilla precisam de 9 ou mais para crescimento)."; } else if (d.inspection().equals("door")) result = block + "; aberta=" + (state.hasProperty(BlockStateProperties.OPEN) && state.getValue(BlockStateProperties.OPEN)) + "; energizada=" + (state.hasProperty(BlockStateProperties.POWERED) && state.getValue(BlockStateProperties.POWERED)) + "; lado imediato livre=" + p.level().getBlockState(pos.relative(p.getDirection())).isAir() + "; selo adicional=desconhecido."; else result = block + "; dureza=" + state.getDestroySpeed(p.level(), pos) + "; luz=" + p.level().getMaxLocalRawBrightness(pos) + "; ressonância=" + (block.startsWith("lotm:") ? "material LotM registrado" : "desconhecida") + "."; key = "block:" + block;
        }
        say(p, result); SkillFeedback.reading(p, d.id(), result); recordObservation(p, d, key, target == null ? null : target.getUUID());
    }
    /**
     * Keys are stored as one newline-joined string. Removing "" covers the empty start, where
     * split gives a single empty entry. Only a new key is reported, and a key seen again keeps its
     * old place instead of moving to the newest.
     */
    private static void recordObservation(ServerPlayer p, PowerDefinitions.Definition d, String key, UUID target) {
        String existing = p.getPersistentData().getStringOr(KNOWLEDGE, "");
        LinkedHashSet<String> entries = new LinkedHashSet<>(List.of(existing.split("\\n")));
        entries.remove("");
        if (entries.add(key)) {
            // Keep only the most recent observations, dropping the oldest first.
            while (entries.size() > 128) entries.remove(entries.iterator().next());
            p.getPersistentData().putString(KNOWLEDGE, String.join("\n", entries));
            bridge.usefulResult(p, d.id(), target, 1.0, "observed_variant");
        }
    }

    /**
     * Scans a box 25 by 9 by 25 around the player for standing points on top of blocks. Each point
     * must be within range, within 60° of the look (dot above 0.5), visible, and pass safePoint.
     * The stop at 128 applies in scan order, before sorting; then the targetCap nearest points are
     * highlighted.
     */
    private static void scanSupports(ServerPlayer p, PowerDefinitions.Definition d) { List<BlockPos> found = new ArrayList<>(); BlockPos base = p.blockPosition(); for (BlockPos at : BlockPos.betweenClosed(base.offset(-12, -4, -12), base.offset(12, 4, 12))) { if (found.size() >= 128) break; Vec3 point = Vec3.atBottomCenterOf(at.above()); if (point.distanceToSqr(p.position()) <= d.range() * d.range() && point.subtract(p.position()).normalize().dot(p.getLookAngle()) > 0.50 && visible(p, point.add(0, 0.10, 0)) && safePoint(p, point)) found.add(at.immutable()); } found.sort(Comparator.comparingDouble(at -> at.distToCenterSqr(p.position()))); for (BlockPos at : found.stream().limit(d.targetCap()).toList()) particles(p, Vec3.atCenterOf(at).add(0, 0.6, 0), d, 12); say(p, "Apoios visíveis destacados: " + Math.min(found.size(), d.targetCap()) + ". Não são blocos criados nem prova de salto possível."); }
    /**
     * Searches a box 5 by 3 by 5 around the block for immature crops that can survive, in loaded,
     * allowed, visible positions within range. They are sorted nearest the centre and cut to
     * targetCap.
     */
    private static List<BlockPos> growable(ServerPlayer p, BlockPos center, PowerDefinitions.Definition d) { List<BlockPos> result = new ArrayList<>(); for (BlockPos at : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 1, 2))) { if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at) || !visible(p, Vec3.atCenterOf(at)) || at.distToCenterSqr(p.position()) > d.range() * d.range()) continue; BlockState state = p.level().getBlockState(at); if (state.getBlock() instanceof CropBlock crop && !crop.isMaxAge(state) && state.canSurvive(p.level(), at)) result.add(at.immutable()); } result.sort(Comparator.comparingDouble(center::distSqr)); return result.stream().limit(d.targetCap()).toList(); }
    /**
     * Each crop goes up exactly one age stage. A place event carrying the new state is posted so
     * listeners can cancel it. After that, permission is checked again and the block must be
     * unchanged since it was read. setBlock uses flag 3, which updates neighbours and sends the
     * change to clients.
     */
    private static void grow(ServerPlayer p, BlockPos center, PowerDefinitions.Definition d) { int changed = 0; for (BlockPos at : growable(p, center, d)) { BlockState before = p.level().getBlockState(at); CropBlock crop = (CropBlock) before.getBlock(); BlockState after = crop.getStateForAge(crop.getAge(before) + 1); var event = new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(p.level().dimension(), p.level(), at), p.level().getBlockState(at.below()), p) { @Override public BlockState getPlacedBlock() { return after; } @Override public BlockState getState() { return after; } }; NeoForge.EVENT_BUS.post(event); if (!event.isCanceled() && WorldService.mayUse(p, at) && p.level().getBlockState(at).equals(before) && p.level().setBlock(at, after, 3)) { changed++; particles(p, Vec3.atCenterOf(at), d, 5); } } if (changed > 0) bridge.usefulResult(p, d.id(), null, changed, "crop_stage_advanced"); say(p, "Culturas avançadas: " + changed + ". A farinha de osso foi consumida uma vez."); }
    private static boolean soil(ServerLevel level, BlockPos at) { Block b = level.getBlockState(at).getBlock(); return b instanceof CropBlock || b == Blocks.FARMLAND; }
    private static boolean door(BlockState s) { return s.getBlock() instanceof DoorBlock || s.getBlock() instanceof TrapDoorBlock || s.getBlock() instanceof FenceGateBlock; }
    /**
     * Undead means inverted heal and harm, a vanilla type on the list, or the lotm_undead tag.
     */
    static boolean undead(LivingEntity e) { Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()); return e.isInvertedHealAndHarm() || (id.getNamespace().equals("minecraft") && UNDEAD.contains(id.getPath())) || e.entityTags().contains("lotm_undead"); }
    /**
     * Spiritual means a Vex, one of two tags, or an expansion species whose id contains wraith or
     * spirit.
     */
    static boolean spiritual(LivingEntity e) { var species = ExpansionCreatures.species(e); return e instanceof Vex || e.entityTags().contains("lotm_spirit") || e.entityTags().contains("lotm_apparition") || (species != null && (species.id().contains("wraith") || species.id().contains("spirit"))); }
    /**
     * Besides hostiles, players count as targets only for copyable projectile powers and only when
     * MartialPowers marks them as enemies.
     */
    private static boolean projectileTarget(ServerPlayer p, LivingEntity e, PowerDefinitions.Definition d) { return hostile(p, e) || (e instanceof ServerPlayer && imitates(d.id()) && MartialPowers.enemy(p, e)); }
    static boolean hostile(ServerPlayer p, LivingEntity e) { return SkillTargets.enemy(p, e); }
    static boolean friendly(ServerPlayer p, LivingEntity e) { return SkillTargets.ally(p, e); }
    /**
     * Falls back to the caster, so treating empty air or a non-ally treats the caster instead.
     */
    static LivingEntity friendlyTarget(ServerPlayer p, double range) { LivingEntity found = looked(p, range, false); return friendly(p, found) ? found : p; }
    /**
     * Decides whether a treatment would do anything. Diagnosis always does. Lingering cleanses,
     * the one id with its resistance bonus, and cases where SanityCare says recovery is needed
     * pass without a matching effect. The default needs missing health.
     */
    private static boolean usefulFriendly(ServerPlayer p, LivingEntity e, PowerDefinitions.Definition d) { if (!friendly(p, e)) return false; return switch (d.mechanic()) { case DIAGNOSE -> true; case TREAT -> e.hasEffect(MobEffects.POISON) || e.getHealth() < e.getMaxHealth(); case CLEANSE -> d.durationTicks() > 0 || d.id().equals("mother_8_sutura_espiritual") || SanityCare.needed(d.id(), e) || (d.condition().equals("mental") ? e.hasEffect(MobEffects.NAUSEA) || e.hasEffect(MobEffects.BLINDNESS) : e.hasEffect(MobEffects.POISON)); default -> e.getHealth() < e.getMaxHealth(); }; }
    /**
     * A timestamp of 0 means never hurt. The 200-tick window is measured against tickCount.
     */
    private static boolean recentlyHurt(LivingEntity e) { return e.getLastHurtByMobTimestamp() > 0 && e.tickCount - e.getLastHurtByMobTimestamp() < 200; }
    /**
     * Allies must be in the radius sphere, in line of sight and joined by an allowed line. For
     * fed, players need a food level of 12 or more, while other allies pass. The result is sorted
     * by health fraction so the most wounded come first, then cut to targetCap.
     */
    static List<LivingEntity> allies(ServerPlayer p, PowerDefinitions.Definition d) { List<LivingEntity> result = p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(d.radius()), e -> friendly(p, e) && p.distanceToSqr(e) <= d.radius() * d.radius() && p.hasLineOfSight(e) && lineAllowed(p, p.getEyePosition(), e.getEyePosition()) && (!d.condition().equals("fed") || !(e instanceof Player user) || user.getFoodData().getFoodLevel() >= 12)); result.sort(Comparator.comparingDouble(e -> e.getHealth() / e.getMaxHealth())); return result.stream().limit(d.targetCap()).toList(); }
    static List<LivingEntity> hostiles(ServerPlayer p, PowerDefinitions.Definition d) { return hostiles(p, d, p.getLookAngle()); }
    /**
     * Hostiles must be within the range sphere, in sight, joined by an allowed line, and pass
     * targetCondition. Except for AREA_CONTROL they must be within 60° of direction (dot of at
     * least 0.5). The result is nearest first, cut to targetCap.
     */
    static List<LivingEntity> hostiles(ServerPlayer p, PowerDefinitions.Definition d, Vec3 direction) { List<LivingEntity> result = p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(d.range()), e -> hostile(p, e) && p.distanceToSqr(e) <= d.range() * d.range() && p.hasLineOfSight(e) && lineAllowed(p, p.getEyePosition(), e.getEyePosition()) && targetCondition(p, e, d) == null && (d.mechanic() == PowerDefinitions.Mechanic.AREA_CONTROL || direction.dot(e.getEyePosition().subtract(p.getEyePosition()).normalize()) >= 0.50)); result.sort(Comparator.comparingDouble(p::distanceToSqr)); return result.stream().limit(d.targetCap()).toList(); }
    /**
     * The beam stops at the first block. Entities whose box it crosses are sorted by distance, and
     * collection stops at the first non-hostile, so an ally in front shields everything behind it.
     */
    private static List<LivingEntity> lineTargets(ServerPlayer p, PowerDefinitions.Definition d, Vec3 direction) {
        Vec3 start = p.getEyePosition(); Vec3 end = start.add(direction.scale(d.range())); if (!lineAllowed(p, start, end)) return List.of();
        BlockHitResult block = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); if (block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) end = block.getLocation();
        Vec3 finish = end; List<LivingEntity> result = p.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(0.20), e -> e != p && e.isAlive() && e.getBoundingBox().inflate(0.08).clip(start, finish).isPresent()); result.sort(Comparator.comparingDouble(p::distanceToSqr)); List<LivingEntity> hits = new ArrayList<>(); for (LivingEntity e : result) { if (!hostile(p, e) || hits.size() >= d.targetCap()) break; hits.add(e); } return hits;
    }
    /**
     * Picks the nearest living entity the look ray crosses before any block, skipping invisible
     * ones. It returns null when that entity stands in a forbidden spot, the line to its eyes is
     * not allowed (also past 40 blocks), or attack is set and it is not hostile.
     */
    static LivingEntity looked(ServerPlayer p, double range, boolean attack) { Vec3 start = p.getEyePosition(); Vec3 end = start.add(p.getLookAngle().scale(range)); BlockHitResult block = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); if (block.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) end = block.getLocation(); Vec3 finish = end; LivingEntity chosen = null; double nearest = start.distanceToSqr(end); for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(0.20), e -> e != p && e.isAlive() && !e.isInvisibleTo(p))) { Optional<Vec3> hit = e.getBoundingBox().inflate(0.10).clip(start, finish); if (hit.isPresent() && start.distanceToSqr(hit.get()) < nearest) { nearest = start.distanceToSqr(hit.get()); chosen = e; } } return chosen == null || !WorldService.mayUse(p, chosen.blockPosition()) || !lineAllowed(p, start, chosen.getEyePosition()) || (attack && !hostile(p, chosen)) ? null : chosen; }
    /**
     * Uses outline shapes so blocks without collision, such as crops, can be aimed at. Positions
     * that are forbidden or out of allowed reach give null.
     */
    static BlockPos lookedBlock(ServerPlayer p, double range) { Vec3 eye = p.getEyePosition(); BlockHitResult hit = p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(range)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p)); return hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK || !WorldService.mayUse(p, hit.getBlockPos()) || !lineAllowed(p, eye, hit.getLocation()) ? null : hit.getBlockPos(); }
    /**
     * Returns the caster for its own UUID, and otherwise searches only the caster's current level.
     * A null id gives null.
     */
    static LivingEntity entity(ServerPlayer p, UUID id) { if (id == null) return null; if (id.equals(p.getUUID())) return p; Entity e = p.level().getEntity(id); return e instanceof LivingEntity living ? living : null; }
    static boolean visible(ServerPlayer p, Vec3 point) { return visibleBetween(p, p.getEyePosition(), point); }
    /**
     * Allows one block beyond range. It tests points just outside each face of each shape box: the
     * block is visible if a ray misses or hits this block first along an allowed line. A block
     * with an empty shape is never visible.
     */
    static boolean visibleBlock(ServerPlayer p, BlockPos at, double range) { if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at) || at.distToCenterSqr(p.getEyePosition()) > (range + 1) * (range + 1)) return false; Vec3 origin = Vec3.atLowerCornerOf(at); Vec3 eye = p.getEyePosition(); for (AABB shape : p.level().getBlockState(at).getShape(p.level(), at).toAabbs()) { Vec3 center = shape.getCenter(); List<Vec3> faces = List.of(new Vec3(center.x, shape.maxY + 0.001, center.z), new Vec3(center.x, shape.minY - 0.001, center.z), new Vec3(shape.minX - 0.001, center.y, center.z), new Vec3(shape.maxX + 0.001, center.y, center.z), new Vec3(center.x, center.y, shape.minZ - 0.001), new Vec3(center.x, center.y, shape.maxZ + 0.001)); for (Vec3 local : faces) { Vec3 point = origin.add(local); BlockHitResult hit = p.level().clip(new ClipContext(eye, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); if ((hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS || hit.getBlockPos().equals(at)) && lineAllowed(p, eye, hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? point : hit.getLocation())) return true; } } return false; }
    /**
     * Clear when the ray misses, or when it stops within 0.2 blocks (0.04 = 0.2²) of the target
     * point.
     */
    static boolean visibleBetween(ServerPlayer p, Vec3 from, Vec3 to) { BlockHitResult hit = p.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)); return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS || hit.getLocation().distanceToSqr(to) < 0.04; }
    /**
     * Rejects lines longer than 40 blocks and non-finite ones. It samples every 0.25 blocks with
     * both ends included, so a 10-block line checks 41 points. Each must be loaded, allowed and
     * inside the world border.
     */
    public static boolean lineAllowed(ServerPlayer p, Vec3 from, Vec3 to) { double distance = from.distanceTo(to); if (!Double.isFinite(distance) || distance > 40) return false; int steps = Math.max(1, (int) Math.ceil(distance / 0.25)); for (int i = 0; i <= steps; i++) { BlockPos at = BlockPos.containing(from.lerp(to, (double) i / steps)); if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at) || !p.level().getWorldBorder().isWithinBounds(at)) return false; } return true; }
    /**
     * Moves the player's box to point. Every block it overlaps must be loaded, allowed, inside the
     * border and free of fluid. The block under the point must be allowed, the box must not
     * collide, and a supporting block must exist within 0.15 blocks below.
     */
    static boolean safePoint(ServerPlayer p, Vec3 point) { AABB box = p.getBoundingBox().move(point.subtract(p.position())); for (BlockPos at : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at) || !p.level().getWorldBorder().isWithinBounds(at) || !p.level().getFluidState(at).isEmpty()) return false; return WorldService.mayUse(p, BlockPos.containing(point).below()) && p.level().noCollision(p, box) && p.level().findSupportingBlock(p, box.move(0, -0.15, 0)).isPresent(); }
    /**
     * Checks a point every 0.125 blocks with both ends included, so an 8-block route checks 65
     * points. A null destination fails at once.
     */
    static boolean safePath(ServerPlayer p, Vec3 from, Vec3 to) { if (to == null || !PowerDefinitions.finite(from.distanceTo(to), 0, 16)) return false; int steps = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 0.125)); for (int i = 0; i <= steps; i++) if (!safePoint(p, from.lerp(to, (double) i / steps))) return false; return true; }
    private static String materialsText(PowerDefinitions.Definition d) { return String.join(", ", d.materials().stream().map(m -> m.count() + " × " + PowerDefinitions.materialLabel(m.id())).toList()); }
    /**
     * Counts matching stacks across every inventory slot. An id that resolves to air fails, so a
     * misspelled material blocks the power.
     */
    static boolean materialsPresent(ServerPlayer p, PowerDefinitions.Definition d) { for (PowerDefinitions.Material m : d.materials()) { Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(m.id())); if (item == null || item == Items.AIR) return false; int count = 0; for (int i = 0; i < p.getInventory().getContainerSize(); i++) { ItemStack stack = p.getInventory().getItem(i); if (stack.is(item)) count += stack.getCount(); } if (count < m.count()) return false; } return true; }
    /**
     * Checks presence again, then shrinks stacks in slot order until each count is met. Each honey
     * bottle taken returns one glass bottle, which is dropped at the player if the inventory has
     * no room.
     */
    static boolean consume(ServerPlayer p, PowerDefinitions.Definition d) {
        if (!materialsPresent(p, d)) return false;
        int bottles = 0;
        for (PowerDefinitions.Material m : d.materials()) {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(m.id())); int need = m.count();
            for (int i = 0; i < p.getInventory().getContainerSize() && need > 0; i++) { ItemStack stack = p.getInventory().getItem(i); if (stack.is(item)) { int take = Math.min(need, stack.getCount()); stack.shrink(take); need -= take; if (item == Items.HONEY_BOTTLE) bottles += take; } }
        }
        // Consumed honey bottles give their glass bottles back.
        if (bottles > 0) { ItemStack returned = new ItemStack(Items.GLASS_BOTTLE, bottles); if (!p.getInventory().add(returned)) p.drop(returned, false, net.minecraft.util.Prediction.SERVER_ONLY); }
        p.getInventory().setChanged();
        return true;
    }

    /**
     * Projectile, thread and ward profiles have their own visuals, so none are added here. The
     * particle type follows the power's pathway. Reading profiles are sent only to the caster, and
     * others go to everyone nearby.
     */
    static void particles(ServerPlayer p, Vec3 point, PowerDefinitions.Definition d, int count) {
        ActionVisual.Profile profile = SkillActions.profile(d.id());
        if (profile == ActionVisual.Profile.PROJECTILE || profile == ActionVisual.Profile.THREAD || profile == ActionVisual.Profile.WARD) return;
        var type = switch (Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(d.id()).sequenceId()).pathwayId()) { case "sun","paragon","justiciar" -> ParticleTypes.END_ROD; case "mother","moon" -> ParticleTypes.HAPPY_VILLAGER; case "abyss","red_priest" -> ParticleTypes.FLAME; case "death","hanged_man","darkness","chained" -> ParticleTypes.SOUL; default -> ParticleTypes.ENCHANT; };
        if (profile == ActionVisual.Profile.READING) p.level().sendParticles(p, type, false, false, point.x, point.y, point.z, count, 0.12, 0.12, 0.12, 0.01);
        else p.level().sendParticles(type, point.x, point.y, point.z, count, 0.12, 0.12, 0.12, 0.01);
    }

    /**
     * Uses overworld time for every player, so ticks stored in one dimension still compare
     * correctly in another.
     */
    static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    /**
     * Sends the message both to chat and to the action-bar overlay.
     */
    static void say(ServerPlayer p, String message) { p.sendSystemMessage(L10n.component(message)); p.sendOverlayMessage(L10n.component(message)); }
    static boolean acquired(ServerPlayer p, String id) { return PlayerService.state(p).availableAbilityIds().contains(id); }
    /**
     * The caster must be alive, not a spectator, not sleeping, not riding, have no container open
     * beyond the inventory, and stand where world rules allow powers.
     */
    static boolean canAct(ServerPlayer p) { return p.isAlive() && !p.isSpectator() && !p.isSleeping() && !p.isPassenger() && p.containerMenu == p.inventoryMenu && WorldService.mayUse(p, p.blockPosition()); }

}
