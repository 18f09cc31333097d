/*
 * Runs three skills that bind, wake and wear spirit creatures. Sealing takes a weakened hostable
 * mob that this player has pacified and stores it as a guest in a per-server archive. Waking a
 * guest spawns a hidden Vex body with item-display visuals, and wearing one attaches a mantle to
 * the player. cast and manifestSelected only validate and record a Prep with a windup deadline.
 * tick later runs finish, which rechecks everything, pays through payAndCommit and creates the
 * body or mantle; it then maintains, expires and animates them. Event handlers add effects by
 * kind: guardian damage absorption, banshee melee bonus and mist sight blocking. They also tear
 * down per-player State on damage, logout, server stop and reload.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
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
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class SoulHosting {
    /**
     * Only these ids are handled; cast returns false and secondary does nothing for any other id.
     * The first id seals, the second wakes a body (with shift, dismisses all bodies), and the
     * third wears or removes a mantle.
     */
    private static final Set<String> IDS = Set.of(
            "revamp_escuridao_hospedar",
            "revamp_escuridao_coro",
            "revamp_escuridao_manto");
    /**
     * Player persistent-data key holding the UUID string of the selected guest; chosen falls back
     * to the first owned guest when it is missing or matches none.
     */
    private static final String SELECTED = "lotm_night_guest_selected";
    /**
     * Marker written on each spawned Vex body so join can recognise and discard bodies reloaded
     * from a saved chunk.
     */
    private static final String BODY = "lotm_night_guest_body";
    /**
     * A pending cast: the skill id, the UUID of the mob to seal or of the guest to use, and the
     * tick at which tick hands it to finish.
     */
    private record Prep(String id, UUID source, long until) {}

    /**
     * One woken guest and its spawned body. Here at is the spawn position, fixed for the body's
     * life, and face is the player's flat look direction at waking; the mist zone, the banshee
     * cone and the visual yaw all use these two values, not later ones.
     */
    private static final class Awake {
        final UUID source;
        final NightGuestArchive.Kind kind;
        final Mob body;
        final Vec3 at, face;
        final List<Display.ItemDisplay> parts = new ArrayList<>();
        final long until;
        /**
         * Tick at which the next upkeep charge is due; tick moves it 20 ticks forward after each
         * successful charge.
         */
        long upkeep;
        long pulse;
        /**
         * Earliest tick at which watch may issue another warning for this body.
         */
        long notice;
        /**
         * Set before the banshee cry runs, so each waking cries once at most.
         */
        boolean cried;
        /**
         * Last position seen for each foe, so watch warns only about new foes or foes that moved;
         * cleared whenever it exceeds 16 entries.
         */
        final Map<UUID, Vec3> seen = new HashMap<>();

        Awake(ServerPlayer p, NightGuestArchive.Guest g, Mob b) {
            source = g.source();
            kind = g.kind();
            body = b;
            at = b.position();
            face = SoulHosting.horizontal(p);
            // Example: woken at tick 1000, the body expires at 1160, first pays upkeep at 1020,
            // and a banshee cries at 1016.
            until = RevampSupport.now(p) + 160L;
            upkeep = RevampSupport.now(p) + 20L;
            pulse = RevampSupport.now(p) + 16L;
        }
    }

    /**
     * Most recent warning, which snapshot reports for 200 ticks after it happened.
     */
    private record Sighting(UUID source, String label, Vec3 at, long tick) {}

    /**
     * A worn guest: its source and kind, the expiry tick (100 ticks after wearing), and the two
     * displays that follow the player.
     */
    private record Mantle(UUID source, NightGuestArchive.Kind kind, long until,
            Display.ItemDisplay mask, Display.ItemDisplay cloth) {}

    /**
     * All live hosting data for one player. context is captured at creation, and once
     * context.valid fails the whole State is discarded rather than repaired.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Prep prep;
        Sighting last;
        /**
         * Insertion-ordered, so when several guardians are awake shield picks the one woken
         * earliest.
         */
        final Map<UUID, Awake> awake = new LinkedHashMap<>();
        Mantle mantle;
        /**
         * Warning throttle for the sentinel mantle, kept apart from the per-body notice fields.
         */
        long notice;
        /**
         * Display shown near the player while they own any guest; created lazily by tick.
         */
        Display.ItemDisplay talisman;

        State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); }
    }

    /**
     * Keyed weakly by player object, so an entry alone does not keep a player alive; clear is the
     * explicit removal path used on logout, server stop and context loss.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    public static Set<String> ids() { return IDS; }

    public static void register() {
        NeoForge.EVENT_BUS.register(SoulHosting.class);
        NeoForge.EVENT_BUS.register(HostedSpiritVisuals.class);
    }

    private static void say(ServerPlayer p, String k, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.hosting." + k, args));
    }

    private static Component label(NightGuestArchive.Kind kind) {
        return Component.translatable("lotm.hosting.kind." + kind.key());
    }

    private static NightGuestArchive archive(ServerPlayer p) {
        return NightGuestArchive.get(p.level().getServer());
    }

    /**
     * Returns the existing State only while its context is still valid. A stale one is passed to
     * clear, which removes bodies, mantle and talisman, and a fresh State is created in its place.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && !s.context.valid(p)) {
            clear(p);
            s = null;
        }
        return s == null ? STATES.computeIfAbsent(p, State::new) : s;
    }

    /**
     * A missing silence timestamp reads as 0, which is never after now, so the player is then not
     * silenced.
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return RevampSupport.usable(p)
                && RevampModules.acquired(PlayerService.state(p), id)
                && !RevampLaw.blocks(p, id)
                && !RevampTransfers.blocked(p, id)
                && !p.isSleeping()
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L)
                <= RevampSupport.now(p);
    }

    /**
     * Flattens the look vector onto the XZ plane. Looking straight up or down leaves almost no
     * length, and the 0.9 test on the normalized result detects that and substitutes +Z.
     */
    private static Vec3 horizontal(ServerPlayer p) {
        Vec3 v = p.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
        return v.lengthSqr() > 0.9 ? v : new Vec3(0.0, 0.0, 1.0);
    }

    /**
     * A null result means the entity can't be hosted; this null serves as the gate in eligible,
     * pacified, join and inspect. A null argument also yields null, since both tests fail on null.
     */
    public static NightGuestArchive.Kind kind(LivingEntity e) {
        if (e instanceof ExpansionCreatureContent.SpecimenActor s) {
            return switch (s.speciesId()) {
                case "spirit_contract_bird" -> NightGuestArchive.Kind.SENTINEL;
                case "fauna_death_9", "ancestral_wraith" -> NightGuestArchive.Kind.MIST;
                case "fauna_darkness_5" -> NightGuestArchive.Kind.BANSHEE;
                case "ancient_wraith" -> NightGuestArchive.Kind.GUARDIAN;
                default -> null;
            };
        }
        return e != null && e.getType() == EntityTypes.PHANTOM
                ? NightGuestArchive.Kind.SENTINEL : null;
    }

    /**
     * Stored into the archive when claiming; any entity that is not a specimen is recorded as a
     * phantom, since kind only admits phantoms among vanilla entities.
     */
    private static String species(LivingEntity e) {
        return e instanceof ExpansionCreatureContent.SpecimenActor s
                ? s.speciesId() : "minecraft:phantom";
    }

    /**
     * Requires a hostable Mob visible within 12 blocks that is not invulnerable, not a boss, not
     * riding or ridden, not leashed and not tamed. It also must have none of the ownership tags
     * and none of the persistent-data flags, and must not be under WildBeyonderPowers control. The
     * lotm_funeral_echo key checked here is written on this class's own Vex bodies.
     */
    private static boolean eligible(ServerPlayer p, LivingEntity e) {
        return e instanceof Mob m && kind(e) != null && RevampSupport.visible(p, e, 12.0)
                && !e.isInvulnerable() && !SkillTargets.boss(e) && !m.isPassenger()
                && !m.isVehicle() && m.getLeashHolder() == null && !(m instanceof TamableAnimal t
                && t.isTame()) && Collections.disjoint(e.entityTags(),
                Set.of("lotm_summoned", "lotm_owned", "lotm_training",
                        "lotm_service_npc")) && !e.getPersistentData()
                        .getBooleanOr("lotm_spent", false) && !e.getPersistentData()
                        .getBooleanOr("lotm_contained", false) && !e.getPersistentData()
                        .getBooleanOr("lotm_drop_contract", false) && !e.getPersistentData().contains("lotm_funeral_echo")
                && !WildBeyonderPowers.controlled(m);
    }

    /**
     * Marks a hostable mob as pacified by this player for 120 ticks; calling again overwrites the
     * player and restarts the window, and non-hostable entities are ignored.
     */
    public static void pacified(ServerPlayer p, LivingEntity e) {
        if (kind(e) == null) return;
        e.getPersistentData().putString("lotm_night_pacified_by", p.getUUID().toString());
        e.getPersistentData().putLong("lotm_night_pacified_until",
                RevampSupport.now(p) + 120L);
    }

    /**
     * True only for the player who pacified the mob and only before the window ends; a missing
     * owner reads as "", which never equals a UUID string.
     */
    private static boolean calm(ServerPlayer p, LivingEntity e) {
        return e.getPersistentData().getStringOr("lotm_night_pacified_by", "")
                .equals(p.getUUID().toString())
                && e.getPersistentData().getLongOr("lotm_night_pacified_until", 0) > RevampSupport.now(p);
    }

    /**
     * Adds the health limit to eligibility. Example: a mob with max health 20 can be sealed at 10
     * or less, and only while still pacified by this player.
     */
    private static boolean sealable(ServerPlayer p, LivingEntity e) {
        return eligible(p, e) && e.getHealth() <= e.getMaxHealth() * 0.5
                && calm(p, e);
    }

    /**
     * Returns null when the player owns nothing; otherwise the guest named by SELECTED, or the
     * first owned guest when that key is absent or stale.
     */
    private static NightGuestArchive.Guest chosen(ServerPlayer p) throws IOException {
        List<NightGuestArchive.Guest> list = archive(p).owned(p.getUUID());
        if (list.isEmpty()) return null;
        String id = p.getPersistentData().getStringOr(SELECTED, "");
        return list.stream().filter(g -> g.source().toString().equals(id)).findFirst()
                .orElse(list.getFirst());
    }

    /**
     * A worn mantle counts like an awake body. With one body and a mantle the count is 2, the cap
     * checked in cast and finish, so neither can be added to.
     */
    private static int awakeCount(State s) {
        return s.awake.size() + (s.mantle == null ? 0 : 1);
    }

    /**
     * && binds tighter than ||, so the mantle comparison only runs when a mantle exists.
     */
    private static boolean occupied(State s, UUID source) {
        return s.awake.containsKey(source) || s.mantle != null && s.mantle.source.equals(source);
    }

    /**
     * Reports only a pending windup; active bodies or mantles don't count.
     */
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.prep != null;
    }

    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && (s.prep != null || !s.awake.isEmpty() || s.mantle != null);
    }

    /**
     * Message arguments are: kind label, first 8 characters of the UUID, this guest's slots, total
     * slots owned, current stability, and whole seconds until ready, rounded up. Example: readyAt
     * 21 ticks ahead gives (21 + 19) / 20 = 2; a guest already ready clamps to 0.
     */
    private static void describe(ServerPlayer p, NightGuestArchive.Guest g) throws IOException {
        if (g == null) {
            say(p, "empty");
            return;
        }
        say(p, "guest", label(g.kind()), g.source().toString().substring(0, 8),
                g.kind().slots, archive(p).owned(p.getUUID()).stream()
                        .mapToInt(v -> v.kind().slots).sum(),
                g.rested(RevampSupport.now(p)), Math.max(0L, g.readyAt()
                        - RevampSupport.now(p) + 19) / 20);
    }

    /**
     * Returns true for each of its ids whether it acts or refuses, and false only for foreign ids.
     * Dismissing with shift on the second id and removing an active mantle come before the
     * permission check, so both still work while silenced or channeling.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) return false;
        try {
            State s = state(p);
            if (id.equals("revamp_escuridao_coro") && p.isShiftKeyDown()) {
                dismiss(p, s);
                return true;
            }
            if (id.equals("revamp_escuridao_manto") && s.mantle != null) {
                endMantle(p, s);
                return true;
            }
            if (!permitted(p, id) || PlayerService.channeling(p)) {
                RevampSupport.tell(p, "unavailable");
                return true;
            }
            // With shift, the first id inspects the looked-at hostable mob or, failing that,
            // describes the selected guest; neither costs anything.
            if (id.equals("revamp_escuridao_hospedar") && p.isShiftKeyDown()) {
                LivingEntity e = RevampSupport.looked(p, 12.0);
                if (kind(e) != null) {
                    // Health is shown as a rounded percentage: 7 of 20 gives 35.
                    say(p, "inspect", e.getDisplayName(), label(kind(e)), kind(e).slots,
                            Math.round(e.getHealth() * 100f / e.getMaxHealth()),
                            Component.translatable(calm(p, e) ? "gui.yes" : "gui.no"));
                    return true;
                }
                describe(p, chosen(p));
                return true;
            }
            if (id.equals("revamp_escuridao_hospedar")) {
                // Only sealing and the mantle check the cooldown here; waking a body has no
                // cooldown check in cast.
                if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0) {
                    RevampSupport.tell(p, "denied", "COOLDOWN");
                    return true;
                }
                LivingEntity e = RevampSupport.looked(p, 12.0);
                // A null look result fails too, because eligible requires a Mob.
                if (!sealable(p, e)) {
                    say(p, "sealing_needed");
                    return true;
                }
                if (archive(p).find(e.getUUID()) != null) {
                    say(p, "already_bound");
                    return true;
                }
                // Total slots may not exceed 3. Example: owning 2 slots and targeting a 2-slot
                // kind gives 4 and is refused.
                if (archive(p).owned(p.getUUID()).stream().mapToInt(g -> g.kind().slots).sum()
                        + kind(e).slots > 3) {
                    say(p, "capacity");
                    return true;
                }
                // Sealing always winds up for 40 ticks; nothing is paid until finish.
                s.prep = new Prep(id, e.getUUID(), RevampSupport.now(p) + 40);
            } else {
                NightGuestArchive.Guest g = chosen(p);
                if (g == null) {
                    say(p, "empty");
                    return true;
                }
                // Casting the second id on a guest whose body is already awake ends that body
                // without the dispersal penalty.
                if (id.equals("revamp_escuridao_coro") && s.awake.containsKey(g.source())) {
                    end(p, s, s.awake.get(g.source()), false);
                    return true;
                }
                if (occupied(s, g.source()) || awakeCount(s) >= 2) {
                    say(p, "occupied");
                    return true;
                }
                // A guest still recovering or with stability under 20 is only described, which
                // shows the wait.
                if (g.readyAt() > RevampSupport.now(p) || g.rested(RevampSupport.now(p)) < 20) {
                    describe(p, g);
                    return true;
                }
                if (id.equals("revamp_escuridao_manto") && PlayerService.state(p)
                        .cooldownRemaining(id, RevampSupport.now(p)) > 0) {
                    RevampSupport.tell(p, "denied", "COOLDOWN");
                    return true;
                }
                // Other windups come from the module definition; finish rechecks these conditions
                // when the deadline arrives.
                s.prep = new Prep(id, g.source(), RevampSupport.now(p)
                        + RevampModules.get(id).windup());
            }
            // Feedback gets the remaining windup in ticks, computed from the Prep just stored.
            SkillFeedback.begin(p, id, (int) (s.prep.until - RevampSupport.now(p)));
            return true;
        } catch (IOException corrupt) {
            RevampSupport.tell(p, "storage");
            return true;
        }
    }

    /**
     * Selects the named bound spirit and wakes it as the chorus does, with the chorus windup,
     * payment and checks, for menus that pick a spirit directly (the Nightwatcher's manifestations).
     * A spirit the player does not own is refused, and an already awake one is left awake.
     */
    public static void manifestSelected(ServerPlayer p, String spiritId) {
        // Unlike cast, this refuses while any Prep is pending and has no shift branches.
        String id = "revamp_escuridao_coro";
        try {
            // The search covers only this player's guests, so an id owned by someone else falls
            // through to the empty message.
            NightGuestArchive.Guest g = archive(p).owned(p.getUUID()).stream()
                    .filter(v -> v.source().toString().equals(spiritId)).findFirst().orElse(null);
            if (g == null) {
                say(p, "empty");
                return;
            }
            State s = state(p);
            if (!permitted(p, id) || PlayerService.channeling(p) || s.prep != null) {
                RevampSupport.tell(p, "unavailable");
                return;
            }
            // The selection is written before the occupancy and readiness checks, so it changes
            // even when waking is then refused.
            p.getPersistentData().putString(SELECTED, spiritId);
            if (occupied(s, g.source()) || awakeCount(s) >= 2) {
                say(p, "occupied");
                return;
            }
            if (g.readyAt() > RevampSupport.now(p) || g.rested(RevampSupport.now(p)) < 20) {
                describe(p, g);
                return;
            }
            s.prep = new Prep(id, g.source(), RevampSupport.now(p) + RevampModules.get(id).windup());
            SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        } catch (IOException corrupt) {
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * Does nothing during a windup or when the skill is not permitted. With shift, the first id
     * releases the selected guest unless it is awake or worn; all other uses cycle the selection.
     */
    public static void secondary(ServerPlayer p, String id) {
        if (!IDS.contains(id) || busy(p) || !permitted(p, id)) return;
        try {
            List<NightGuestArchive.Guest> list = archive(p).owned(p.getUUID());
            if (list.isEmpty()) {
                say(p, "empty");
                return;
            }
            NightGuestArchive.Guest g = chosen(p);
            State s = state(p);
            if (id.equals("revamp_escuridao_hospedar") && p.isShiftKeyDown()) {
                if (occupied(s, g.source())) {
                    say(p, "occupied");
                    return;
                }
                archive(p).release(g);
                p.getPersistentData().remove(SELECTED);
                say(p, "released", label(g.kind()));
                return;
            }
            // Wraps around: with 3 guests and index 2 selected, (2 + 1) % 3 selects index 0. If
            // the guest is not found, indexOf gives -1 and selection moves to index 0.
            int i = (list.indexOf(g) + 1) % list.size();
            p.getPersistentData().putString(SELECTED, list.get(i).source().toString());
            describe(p, list.get(i));
            OccultService.sync(p, false, "");
        } catch (IOException corrupt) {
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * Charges first and then commits the archive change. The second id pays through spend, and the
     * other two go through activation with their id. With a source mob, claim creates the guest
     * record, and a null result means it is already bound. Without one, the existing guest is
     * exhausted, with 440 used for the mantle and 240 otherwise.
     */
    private static boolean payAndCommit(ServerPlayer p, String id,
            NightGuestArchive.Guest g, Mob source) throws IOException {
        CharacterState c = PlayerService.state(p);
        CharacterState.Result result = id.equals("revamp_escuridao_coro")
                ? OccultService.spend(p, c, RevampModules.get(id).cost())
                : OccultService.activation(p, c, id, RevampModules.get(id).cost());
        if (!result.allowed()) {
            RevampSupport.tell(p, "denied", result.code());
            return false;
        }
        if (source != null) {
            g = archive(p).claim(source.getUUID(), p.getUUID(), kind(source),
                    species(source), RevampSupport.now(p));
            if (g == null) {
                say(p, "already_bound");
                return false;
            }
        } else {
            archive(p).exhaust(g, RevampSupport.now(p), 10,
                    id.equals("revamp_escuridao_manto") ? 440 : 240);
        }
        // Character state is saved only after both the charge and the archive change succeeded.
        PlayerService.save(p, c);
        SkillFeedback.trackAccepted(p, id);
        return true;
    }

    /**
     * The Prep and casting focus are cleared before any check, so an early return or exception
     * never leaves a windup pending. Every cast-time condition is then rechecked, since the
     * target, guest or player may have changed during the windup.
     */
    private static void finish(ServerPlayer p, State s) throws IOException {
        Prep prep = s.prep;
        s.prep = null;
        CastingFocus.clear(p);
        if (prep == null || !permitted(p, prep.id)) return;
        if (prep.id.equals("revamp_escuridao_hospedar")) {
            Entity e = p.level().getEntity(prep.source);
            if (!(e instanceof Mob m) || !sealable(p, m)) {
                // A target still eligible but no longer sealable (healed above half, or
                // pacification expired) charges a reference fee and reports failure. A vanished or
                // ineligible target costs nothing.
                if (e instanceof LivingEntity t && eligible(p, t) && !sealable(p, t)) {
                    CharacterState c = PlayerService.state(p);
                    if (OccultService.activation(p, c, "revamp_escuridao_hospedar",
                            RevampModules.referenceCost(5, 3.0)).allowed()) {
                        PlayerService.save(p, c);
                        say(p, "failed");
                    }
                }
                return;
            }
            // The duplicate and capacity rules are rechecked silently here.
            if (archive(p).find(m.getUUID()) != null || archive(p).owned(p.getUUID()).stream()
                    .mapToInt(g -> g.kind().slots).sum() + kind(m).slots > 3)
                return;
            if (!payAndCommit(p, prep.id, null, m)) return;
            // The new guest becomes the selection and the live mob is removed; join keeps saved
            // copies of a bound mob out of the world.
            p.getPersistentData().putString(SELECTED, m.getUUID().toString());
            m.discard();
            say(p, "sealed", label(kind(m)));
            describe(p, chosen(p));
        } else {
            NightGuestArchive.Guest g = archive(p).find(prep.source);
            if (g == null || g.released() || !g.owner().equals(p.getUUID())
                    || g.readyAt() > RevampSupport.now(p) || g.rested(RevampSupport.now(p)) < 20
                    || occupied(s, g.source()) || awakeCount(s) >= 2) return;
            if (prep.id.equals("revamp_escuridao_manto")) {
                Display.ItemDisplay mask = HostedSpiritVisuals.create(p, g.kind().key(), p.getEyePosition(), .45f);
                Display.ItemDisplay cloth = HostedSpiritVisuals.create(p, "mantle", p.position().add(0, 1, 0), 1f);
                // Displays are created before paying, so a failed display costs nothing. Every
                // exit after creation removes both displays.
                if (mask == null || cloth == null) {
                    HostedSpiritVisuals.remove(mask);
                    HostedSpiritVisuals.remove(cloth);
                    return;
                }
                try {
                    if (!payAndCommit(p, prep.id, g, null)) {
                        HostedSpiritVisuals.remove(mask);
                        HostedSpiritVisuals.remove(cloth);
                        return;
                    }
                } catch (IOException corrupt) {
                    HostedSpiritVisuals.remove(mask);
                    HostedSpiritVisuals.remove(cloth);
                    throw corrupt;
                }
                s.mantle = new Mantle(g.source(), g.kind(), RevampSupport.now(p) + 100,
                        mask, cloth);
                say(p, "worn", label(g.kind()));
            } else {
                // The body needs a free 0.8 x 0.9 x 0.8 box at its spot, and a clear line from the
                // player's eyes to half a block above it.
                Vec3 at = manifestPosition(p, g.kind());
                if (!p.level().noCollision(new AABB(at.add(-.4, 0, -.4),
                        at.add(.4, .9, .4)))
                        || !ArcaneGeometry.line(p, p.getEyePosition(), at.add(0, .5, 0))) {
                    say(p, "space");
                    return;
                }
                // The Vex only carries position and health. AI, gravity and sound are off, it is
                // invisible, and it has 8 health and no equipment. The lotm_summoned tag and
                // lotm_funeral_echo flag also keep eligible from ever treating it as sealable.
                Vex body = EntityTypes.VEX.create(p.level(), EntitySpawnReason.EVENT);
                if (body == null) return;
                body.setPos(at);
                body.setNoAi(true);
                body.setNoGravity(true);
                body.setInvisible(true);
                body.setSilent(true);
                body.getAttribute(Attributes.MAX_HEALTH).setBaseValue(8);
                body.setHealth(8);
                for (EquipmentSlot slot : EquipmentSlot.values())
                    body.setItemSlot(slot, ItemStack.EMPTY);
                body.getPersistentData().putBoolean(BODY, true);
                body.getPersistentData().putBoolean("lotm_funeral_echo", true);
                body.getPersistentData().putBoolean("lotm_combat_actor", true);
                body.entityTags().add("lotm_summoned");
                // If the level rejects the entity, nothing has been paid yet.
                if (!p.level().addFreshEntity(body)) return;
                Awake a = new Awake(p, g, body);
                // Part order matters: tick updates index 0 as the kind visual and index 1 as the
                // jaw or orbit.
                a.parts.add(HostedSpiritVisuals.create(p, g.kind().key(), at
                        .add(0, .4, 0), 1f));
                a.parts.add(HostedSpiritVisuals.create(p, g.kind() == NightGuestArchive.Kind.BANSHEE
                        ? "jaw" : "orbit", at.add(0, .7, 0), .65f));
                // Mist adds five displays along the side axis (face.z, -face.x) at offsets -1.2 to
                // 1.2. Example: face (0, 0, 1) places them at x offsets -1.2, -0.6, 0, 0.6 and
                // 1.2.
                if (g.kind() == NightGuestArchive.Kind.MIST) {
                    for (int i = -2; i <= 2; i++)
                        a.parts.add(HostedSpiritVisuals.create(p, "mist",
                                at.add(a.face.z * i * .6, 0, -a.face.x * i * .6), 1.0f));
                }
                // create may return null; any missing display aborts the waking and removes the
                // body and parts before payment.
                if (a.parts.contains(null)) {
                    body.discard();
                    a.parts.forEach(HostedSpiritVisuals::remove);
                    return;
                }
                try {
                    if (!payAndCommit(p, prep.id, g, null)) {
                        body.discard();
                        a.parts.forEach(HostedSpiritVisuals::remove);
                        return;
                    }
                } catch (IOException invalid) {
                    body.discard();
                    a.parts.forEach(HostedSpiritVisuals::remove);
                    throw invalid;
                }
                // The body is registered only after payment succeeded.
                s.awake.put(a.source, a);
                say(p, "awakened", label(a.kind));
            }
        }
        // Sealing plays a lower pitch than waking or wearing.
        p.level().playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, .25f, prep.id.equals("revamp_escuridao_hospedar") ? .65f : 1.1f);
        SkillFeedback.success(p, prep.id, p.position());
        OccultService.sync(p, false, "");
    }

    /**
     * A mist body appears 2.5 blocks ahead and 0.2 up with no sideways shift. Others appear 0.5
     * ahead, 1 along (front.z, 0, -front.x) and 1 up. Example: front (0, 0, 1) puts a non-mist
     * body at the player's position plus (1, 1, 0.5).
     */
    private static Vec3 manifestPosition(ServerPlayer p, NightGuestArchive.Kind kind) {
        Vec3 front = horizontal(p);
        return p.position().add(front.scale(kind == NightGuestArchive.Kind.MIST ? 2.5 : .5))
                .add(new Vec3(front.z, 0, -front.x).scale(kind == NightGuestArchive.Kind.MIST ? 0 : 1))
                .add(0, kind == NightGuestArchive.Kind.MIST ? .2 : 1, 0);
    }

    /**
     * A foe must be visible within range and be either a MartialPowers enemy or a ranked beyonder
     * mob hostile to this player.
     */
    private static boolean foe(ServerPlayer p, LivingEntity e, int range) {
        return RevampSupport.visible(p, e, range) && (MartialPowers.enemy(p, e)
                || e instanceof Mob m && BeyonderActors.ranked(m) && BeyonderActors.hostile(m, p));
    }

    /**
     * Removed from the map first so callers iterating a copy see it gone. A broken end (body died
     * or guardian absorbed a hit) exhausts the guest with 20 and 400, heavier than the 10 and 240
     * of a normal waking, and announces it. Voluntary ends only clean up.
     */
    private static void end(ServerPlayer p, State s, Awake a, boolean broken) throws IOException {
        s.awake.remove(a.source);
        HostedSpiritVisuals.remove(a.body);
        a.parts.forEach(HostedSpiritVisuals::remove);
        if (broken) {
            NightGuestArchive.Guest g = archive(p).find(a.source);
            if (g != null && !g.released())
                archive(p).exhaust(g, RevampSupport.now(p), 20, 400);
            say(p, "dispersed", label(a.kind));
        }
    }

    /**
     * A mantle ends with no archive penalty; does nothing when none is worn.
     */
    private static void endMantle(ServerPlayer p, State s) {
        if (s.mantle == null) return;
        HostedSpiritVisuals.remove(s.mantle.mask);
        HostedSpiritVisuals.remove(s.mantle.cloth);
        s.mantle = null;
        OccultService.sync(p, false, "");
    }

    /**
     * Iterates a copy because end removes entries from the map.
     */
    private static void dismiss(ServerPlayer p, State s) throws IOException {
        for (Awake a : List.copyOf(s.awake.values())) end(p, s, a, false);
    }

    /**
     * Records the sighting for snapshot only when the player already has a State; the chat message
     * is sent either way.
     */
    private static void warning(ServerPlayer p, LivingEntity e) {
        State s = STATES.get(p);
        if (s != null) s.last = new Sighting(e.getUUID(), e.getDisplayName().getString(),
                e.position(), RevampSupport.now(p));
        say(p, "warning", e.getDisplayName(), e.blockPosition().getX(),
                e.blockPosition().getY(), e.blockPosition().getZ());
    }

    /**
     * Looks for foes within 12 blocks of the body, within 16 of the player and in the body's line
     * of sight. It warns about the first foe that is new or has moved at least 2 blocks (squared
     * distance 4), then waits 40 ticks. Foes checked before the break still get their positions
     * updated.
     */
    private static void watch(ServerPlayer p, Awake a) {
        if (RevampSupport.now(p) < a.notice) return;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                a.body.getBoundingBox().inflate(12), e -> foe(p, e, 16) && a.body.hasLineOfSight(e))) {
            Vec3 last = a.seen.put(e.getUUID(), e.position());
            if (last == null || last.distanceToSqr(e.position()) >= 4) {
                warning(p, e);
                a.notice = RevampSupport.now(p) + 40;
                break;
            }
        }
        // Clearing the whole map lets previously known foes trigger warnings again.
        if (a.seen.size() > 16) a.seen.clear();
    }

    /**
     * Hits foes within 7 blocks (49 squared) in a cone of dot > 0.55 around face, about 57 degrees
     * either side, nearest first. Each takes 3 indirect magic damage attributed to the body and
     * player, plus disruption (5 for bosses, 10 otherwise) and a fear fact.
     */
    private static void cry(ServerPlayer p, Awake a) {
        int hits = 0;
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
                a.body.getBoundingBox().inflate(7), e -> foe(p, e, 14)
                        && a.body.distanceToSqr(e) <= 49 && a.body.hasLineOfSight(e)
                        && a.face.dot(e.getEyePosition().subtract(a.body.getEyePosition()).normalize()) > .55)
                .stream().sorted(Comparator.comparingDouble(a.body::distanceToSqr)).toList()) {
            // Post-increment: the fifth foe raises hits to 5 and stops the loop, so at most four
            // are hit and the message is capped at 4. Example: six foes in the cone report 4.
            if (hits++ >= 4) break;
            float hp = e.getHealth();
            PowerDamage.tagged("revamp_escuridao_coro", () -> e.hurtServer(p.level(),
                    p.level().damageSources().indirectMagic(a.body, p), 3));
            // Impact feedback only when health actually dropped, using the difference as the
            // amount.
            if (e.getHealth() < hp) SkillFeedback.impact(p, "revamp_escuridao_coro", e, hp - e.getHealth());
            NightmareArts.disrupt(p, e, SkillTargets.boss(e) ? 5 : 10);
            MindFacts.put(e, "fear", 2, p, 5, RevampSupport.now(p), 40);
        }
        say(p, "cry", Math.min(4, hits));
        p.level().playSound(null, a.body.blockPosition(),
                SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.PLAYERS, .3f, .8f);
    }

    /**
     * Does nothing without a State. It tears everything down when the context is stale or the
     * sealing skill is lost. Otherwise it runs in order: the pending cast, awake bodies, the
     * mantle, then the talisman.
     */
    public static void tick(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) return;
        if (!s.context.valid(p) || !RevampModules.acquired(PlayerService.state(p),
                "revamp_escuridao_hospedar")) {
            clear(p);
            return;
        }
        try {
            if (s.prep != null) {
                // Losing permission during a windup calls cancel, which also dismisses awake
                // bodies and removes the mantle.
                if (!permitted(p, s.prep.id)) {
                    cancel(p);
                    return;
                }
                if (RevampSupport.now(p) >= s.prep.until) finish(p, s);
            }
            for (Awake a : List.copyOf(s.awake.values())) {
                // A dead or removed body counts as broken and applies the exhaustion penalty.
                if (!a.body.isAlive() || a.body.isRemoved()) {
                    end(p, s, a, true);
                    continue;
                }
                // Ends without penalty on expiry, lost permission, distance over 12 blocks (144
                // squared), a disallowed region or a blocked line of sight.
                if (RevampSupport.now(p) >= a.until || !permitted(p, "revamp_escuridao_coro")
                        || p.distanceToSqr(a.body) > 144
                        || !ArcaneGeometry.allowed(p, p.position(), a.body.position())
                        || !ArcaneGeometry.line(p, p.getEyePosition(), a.body.getEyePosition())) {
                    end(p, s, a, false);
                    continue;
                }
                // Upkeep is charged every 20 ticks; a failed charge ends the body.
                if (RevampSupport.now(p) >= a.upkeep) {
                    if (!RevampSupport.spend(p, RevampModules.referenceCost(5, .5))) {
                        end(p, s, a, false);
                        continue;
                    }
                    a.upkeep = RevampSupport.now(p) + 20;
                }
                // Non-mist bodies trail the player, moving 35% of the way to their target spot per
                // call when the path and box are clear. Mist bodies stay put, matching their zone
                // anchored at at.
                if (a.kind != NightGuestArchive.Kind.MIST) {
                    Vec3 dest = manifestPosition(p, a.kind);
                    if (ArcaneGeometry.line(p, a.body.position(), dest)
                            && p.level().noCollision(a.body, a.body.getBoundingBox()
                            .move(dest.subtract(a.body.position()))))
                        a.body.setPos(a.body.position().lerp(dest, .35));
                }
                // Yaw derived from face: (0, 0, 1) gives 0 degrees and (1, 0, 0) gives -90.
                float yaw = (float) Math.toDegrees(Math.atan2(-a.face.x, a.face.z));
                // The main visual bobs by up to 0.06 above 0.45. A sentinel spins 4 degrees per
                // tick, a guardian matches the player's yaw, and other kinds keep the fixed face
                // yaw.
                HostedSpiritVisuals.update(a.parts.get(0), a.kind.key(), a.body.position()
                        .add(0, .45 + Math.sin(RevampSupport.now(p) * .1) * .06, 0),
                        a.kind == NightGuestArchive.Kind.SENTINEL ? RevampSupport.now(p) * 4f
                                : a.kind == NightGuestArchive.Kind.GUARDIAN ? p.getYRot() : yaw, 0);
                // A banshee jaw bobs faster at 0.15 high; other kinds show an orbit at 0.7. Both
                // turn 3 degrees per tick.
                HostedSpiritVisuals.update(a.parts.get(1), a.kind == NightGuestArchive.Kind.BANSHEE
                        ? "jaw" : "orbit", a.body.position().add(0, a.kind == NightGuestArchive.Kind.BANSHEE
                        ? .15 + Math.sin(RevampSupport.now(p) * .4) * .06 : .7, 0),
                        RevampSupport.now(p) * 3L, 0);
                // A sentinel scans only on ticks divisible by 10, and watch adds its own 40-tick
                // throttle.
                if (a.kind == NightGuestArchive.Kind.SENTINEL && RevampSupport.now(p) % 10 == 0) watch(p, a);
                // A banshee cries once, when the pulse tick set 16 ticks after waking is reached.
                if (a.kind == NightGuestArchive.Kind.BANSHEE && !a.cried && RevampSupport.now(p) >= a.pulse) {
                    a.cried = true;
                    cry(p, a);
                }
            }
            if (s.mantle != null) {
                Mantle m = s.mantle;
                // A mist mantle also ends when the player sprints, burns or glows.
                if (RevampSupport.now(p) >= m.until || !permitted(p, "revamp_escuridao_manto")
                        || m.kind == NightGuestArchive.Kind.MIST && (p.isSprinting() || p.isOnFire()
                        || p.hasEffect(MobEffects.GLOWING))) endMantle(p, s);
                else {
                    Vec3 front = horizontal(p);
                    HostedSpiritVisuals.update(m.mask, m.kind.key(), p.position()
                            .add(front.scale(-.3)).add(0, 1.65, 0), p.getYRot(), 0);
                    HostedSpiritVisuals.update(m.cloth, "mantle", p.position()
                            .add(front.scale(-.12)).add(0, 1, 0), p.getYRot(), 0);
                    // A sentinel mantle warns about one mob at most within 10 blocks that targets
                    // the player, then waits 40 ticks.
                    if (m.kind == NightGuestArchive.Kind.SENTINEL
                            && RevampSupport.now(p) >= s.notice) for (Mob e : p.level()
                            .getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(10),
                                    e -> foe(p, e, 10) && e.getTarget() == p)) {
                        warning(p, e);
                        s.notice = RevampSupport.now(p) + 40;
                        break;
                    }
                }
            }
            if (!archive(p).owned(p.getUUID()).isEmpty()) {
                // Created lazily; if create returns null, the next call tries again.
                if (s.talisman == null) s.talisman = HostedSpiritVisuals.create(p, "talisman", p.position(), .25f);
                Vec3 front = horizontal(p);
                HostedSpiritVisuals.update(s.talisman, "talisman", p.position()
                        .add(front.scale(.23)).add(0, 1.2, 0), p.getYRot(), 0);
            } else {
                HostedSpiritVisuals.remove(s.talisman);
                s.talisman = null;
            }
        } catch (IOException corrupt) {
            cancel(p);
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * Damage types this class treats as spiritual for the guardian shield.
     */
    private static boolean spiritual(DamageSource source) {
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.is(DamageTypes.SONIC_BOOM) || source.is(DamageTypes.DRAGON_BREATH);
    }

    /**
     * Acts only on spiritual damage that does not bypass invulnerability, from a living foe within
     * 16 blocks and in front (dot > 0.25 with the flat look). An awake guardian within 6 blocks
     * (36 squared) and in sight takes up to 8 and is broken. Otherwise a guardian mantle takes up
     * to 4 and ends.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void shield(LivingIncomingDamageEvent e) {
        if (e.getAmount() <= 0 || !spiritual(e.getSource())
                || e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || !(e.getEntity() instanceof ServerPlayer p)
                || !(e.getSource().getEntity() instanceof LivingEntity attacker)
                || !foe(p, attacker, 16)) return;
        State s = STATES.get(p);
        if (s == null || !s.context.valid(p) || !permitted(p, "revamp_escuridao_coro")) return;
        boolean front = attacker.getEyePosition().subtract(p.getEyePosition()).normalize()
                .dot(horizontal(p)) > .25;
        if (!front) return;
        try {
            Awake guardian = s.awake.values().stream().filter(a ->
                            a.kind == NightGuestArchive.Kind.GUARDIAN && a.body.isAlive()
                                    && RevampSupport.now(p) < a.until && p.distanceToSqr(a.body) <= 36
                                    && ArcaneGeometry.line(p, p.getEyePosition(), a.body.getEyePosition()))
                    .findFirst().orElse(null);
            if (guardian != null) {
                // Example: 11 incoming leaves 3 through a guardian body, or 7 through a guardian
                // mantle.
                float amount = Math.min(8, e.getAmount());
                e.setAmount(e.getAmount() - amount);
                end(p, s, guardian, true);
                say(p, "guarded", amount);
            } else if (s.mantle != null && s.mantle.kind == NightGuestArchive.Kind.GUARDIAN
                    && s.mantle.until > RevampSupport.now(p)) {
                float amount = Math.min(4, e.getAmount());
                e.setAmount(e.getAmount() - amount);
                endMantle(p, s);
                say(p, "guarded", amount);
            }
        } catch (IOException corrupt) {
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * Applies to the player's own direct melee hits on a foe within 4 blocks, and is skipped while
     * PowerDamage.scripted() reports true. A live banshee mantle adds 3 damage and fear, and is
     * consumed by the hit.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void touch(LivingDamageEvent.Pre e) {
        if (e.getNewDamage() <= 0 || !e.getSource().is(DamageTypes.PLAYER_ATTACK)
                || PowerDamage.scripted()
                || !(e.getSource().getEntity() instanceof ServerPlayer p)
                || e.getSource().getDirectEntity() != p || !foe(p, e.getEntity(), 4)) return;
        State s = STATES.get(p);
        if (s == null || !s.context.valid(p) || s.mantle == null
                || s.mantle.kind != NightGuestArchive.Kind.BANSHEE
                || s.mantle.until <= RevampSupport.now(p)
                || !permitted(p, "revamp_escuridao_manto")) return;
        e.setNewDamage(e.getNewDamage() + 3);
        MindFacts.put(e.getEntity(), "fear", 2, p, 5, RevampSupport.now(p), 40);
        endMantle(p, s);
    }

    /**
     * True when the target is the player and wears a mist mantle hidden from this watcher.
     * Otherwise, when the watcher-to-target sight line crosses any active mist body's zone. That
     * host must be within 20 blocks (400 squared) of a non-boss watcher that is hostile to them.
     * The target need not be the host.
     */
    public static boolean obscures(Mob watcher, LivingEntity target) {
        if (target == null || !target.isAlive() || watcher.level() != target.level()) return false;
        if (target instanceof ServerPlayer q && concealed(q, watcher)) return true;
        for (var entry : STATES.entrySet()) {
            ServerPlayer p = entry.getKey();
            State s = entry.getValue();
            if (p.level() != watcher.level() || !s.context.valid(p)
                    || !permitted(p, "revamp_escuridao_coro")
                    || p.distanceToSqr(watcher) > 400
                    || !(MartialPowers.enemy(p, watcher) || BeyonderActors.hostile(watcher, p))
                    || SkillTargets.boss(watcher)) continue;
            for (Awake a : s.awake.values()) {
                if (a.kind == NightGuestArchive.Kind.MIST && a.body.isAlive()
                        && RevampSupport.now(p) < a.until && crosses(a,
                        watcher.getEyePosition(), target.getEyePosition())) return true;
            }
        }
        return false;
    }

    /**
     * Box relative to the spawn point: 0 to 2.8 up, within 1 along face and within 3 sideways,
     * anchored at at rather than the body's current position.
     */
    private static boolean inside(Awake a, Vec3 at) {
        Vec3 d = at.subtract(a.at), side = new Vec3(a.face.z, 0, -a.face.x);
        return d.y >= 0 && d.y <= 2.8 && Math.abs(d.dot(a.face)) <= 1
                && Math.abs(d.dot(side)) <= 3;
    }

    private static boolean crosses(Awake a, Vec3 from, Vec3 to) {
        // About four samples per block, clamped to 1..128 steps with n + 1 points. Example: a
        // 5-block line gives 20 steps every 0.25 block; lines past 32 blocks are sampled more
        // sparsely.
        int n = Math.clamp((int) Math.ceil(from.distanceTo(to) * 4), 1, 128);
        for (int i = 0; i <= n; i++) if (inside(a, from.lerp(to, i / (double) n))) return true;
        return false;
    }

    /**
     * A live mist mantle hides the player from non-boss watchers more than 4 blocks away (16
     * squared), except the mob the player last hurt.
     */
    public static boolean concealed(ServerPlayer p, Mob watcher) {
        State s = STATES.get(p);
        return s != null && s.context.valid(p) && s.mantle != null
                && s.mantle.kind == NightGuestArchive.Kind.MIST
                && s.mantle.until > RevampSupport.now(p)
                && permitted(p, "revamp_escuridao_manto")
                && watcher.distanceToSqr(p) > 16 && !SkillTargets.boss(watcher)
                && watcher.getLastHurtByMob() != p;
    }

    @SubscribeEvent
    public static void target(LivingChangeTargetEvent e) {
        // Cancels the retarget by setting the new target to null.
        if (e.getEntity() instanceof Mob m && obscures(m, e.getNewAboutToBeSetTarget()))
            e.setNewAboutToBeSetTarget(null);
    }

    /**
     * Only a mist mantle ends; other mantles survive.
     */
    public static void reveal(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null && s.mantle != null && s.mantle.kind == NightGuestArchive.Kind.MIST)
            endMantle(p, s);
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        // Any attack by the player ends their mist concealment.
        if (e.getEntity() instanceof ServerPlayer p) reveal(p);
    }

    /**
     * Health damage interrupts a windup and breaks mist concealment; awake bodies stay.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post e) {
        if (e.getHealthDamage() > 0 && e.getEntity() instanceof ServerPlayer p) {
            State s = STATES.get(p);
            if (s != null) {
                s.prep = null;
                CastingFocus.clear(p);
                reveal(p);
            }
        }
    }

    /**
     * Body state is not saved, so a marked Vex reloaded from disk is cancelled and discarded,
     * while a fresh spawn passes. A hostable mob whose UUID is already in the archive, such as a
     * saved copy of a sealed mob, is kept out. If the archive can't be read, the join is cancelled
     * without discarding.
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (!(e.getLevel() instanceof ServerLevel l)) return;
        if (e.getEntity().getPersistentData().contains(BODY)) {
            if (e.loadedFromDisk()) {
                e.setCanceled(true);
                e.getEntity().discard();
            }
            return;
        }
        if (e.getEntity() instanceof LivingEntity body && kind(body) != null) {
            try {
                if (NightGuestArchive.get(l.getServer()).find(body.getUUID()) != null) {
                    e.setCanceled(true);
                    body.discard();
                }
            } catch (IOException corrupt) {
                e.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) clear(p);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent e) {
        // Iterates a copy because clear removes from STATES; only players on the stopping server
        // are cleared.
        for (ServerPlayer p : List.copyOf(STATES.keySet()))
            if (p.level().getServer() == e.getServer()) clear(p);
        NightGuestArchive.stopped(e.getServer());
    }

    /**
     * Ends the windup, bodies and mantle but keeps the State and talisman; clear also drops those.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p);
        if (s == null) return;
        s.prep = null;
        CastingFocus.clear(p);
        try {
            dismiss(p, s);
        } catch (IOException corrupt) {
            RevampSupport.tell(p, "storage");
        }
        endMantle(p, s);
    }

    public static void clear(ServerPlayer p) {
        cancel(p);
        State s = STATES.remove(p);
        if (s != null) HostedSpiritVisuals.remove(s.talisman);
    }

    /**
     * Clears the player and then releases every owned guest.
     */
    public static void lostPath(ServerPlayer p) {
        clear(p);
        try {
            for (NightGuestArchive.Guest g : archive(p).owned(p.getUUID()))
                archive(p).release(g);
        } catch (IOException corrupt) {
            RevampSupport.tell(p, "storage");
        }
    }

    /**
     * Writes JSON for the client. The guest list appears only while the sealing skill is acquired,
     * and storage failures set storageError. lastWarning is included for 200 ticks. hostedMist is
     * true when the player's eyes are inside any player's active mist zone in the same level.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        JsonObject j = new JsonObject();
        State s = STATES.get(p);
        JsonArray guests = new JsonArray();
        if (RevampModules.acquired(PlayerService.state(p), "revamp_escuridao_hospedar")) {
            try {
                NightGuestArchive.Guest chosen = chosen(p);
                for (NightGuestArchive.Guest g : archive(p).owned(p.getUUID())) {
                    JsonObject row = new JsonObject();
                    row.addProperty("id", g.source().toString());
                    row.addProperty("kind", g.kind().key());
                    row.addProperty("slots", g.kind().slots);
                    row.addProperty("stability", g.rested(RevampSupport.now(p)));
                    row.addProperty("readyTicks", Math.max(
                            0L, g.readyAt() - RevampSupport.now(p)));
                    // chosen is null when no guest is owned; then no row is marked selected.
                    row.addProperty("selected", chosen != null && chosen.source().equals(g.source()));
                    row.addProperty("awake", s != null && occupied(s, g.source()));
                    guests.add(row);
                }
            } catch (IOException corrupt) {
                j.addProperty("storageError", true);
            }
        }
        j.add("guests", guests);
        j.addProperty("awake", s == null ? 0 : awakeCount(s));
        if (s != null && s.last != null && RevampSupport.now(p) - s.last.tick <= 200) {
            JsonObject seen = new JsonObject();
            seen.addProperty("source", s.last.source.toString());
            seen.addProperty("label", s.last.label);
            seen.addProperty("x", s.last.at.x);
            seen.addProperty("y", s.last.at.y);
            seen.addProperty("z", s.last.at.z);
            seen.addProperty("age", RevampSupport.now(p) - s.last.tick);
            j.add("lastWarning", seen);
        }
        out.add("hosting", j);
        boolean inside = false;
        for (var entry : STATES.entrySet()) {
            if (entry.getKey().level() != p.level()) continue;
            for (Awake a : entry.getValue().awake.values())
                if (a.kind == NightGuestArchive.Kind.MIST && a.body.isAlive()
                        && a.until > RevampSupport.now(p) && inside(a, p.getEyePosition()))
                    inside = true;
        }
        out.addProperty("hostedMist", inside);
    }

    private SoulHosting() {}
}
