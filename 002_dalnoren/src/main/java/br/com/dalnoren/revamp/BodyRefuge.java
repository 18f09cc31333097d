/*
 * Lets a player hide inside a nearby animal or a consenting player by riding it while invisible
 * and shrunk. A cast either records a consent request (for a player host) or queues a Preparation.
 * tick waits out that wind-up, then calls begin, which opens a Session, mounts the host, charges
 * the cost and hides the player. tick then upkeeps the session until requestExit or release finds
 * a way out. State lives in three weak maps keyed by the server player, a client-side UUID set and
 * a persisted recovery tag; event handlers block the hidden player's actions, pass on host damage
 * and tear everything down on logout, dimension change or server stop.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.SustainedAuras;
import br.com.dalnoren.revamp.mixin.DisplayAccess;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;
import com.mojang.math.Transformation;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.joml.Vector3f;

public final class BodyRefuge {

    /**
     * Key of the persistent-data tag that begin writes and release or recover remove; while it
     * exists, recover can restore the player's earlier invisibility.
     */
    private static final String RECOVERY = "lotm_refuge_recovery";
    /**
     * Guest player to active session; closed() is membership here. Weak keys let entries drop once
     * a player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    /**
     * Players in the wind-up between cast and begin; busy() is membership here.
     */
    private static final Map<ServerPlayer, Preparation> PREPARING = new WeakHashMap<>();
    /**
     * Keyed by the requested host, so each host holds at most one request at a time, whichever
     * guest it names.
     */
    private static final Map<ServerPlayer, Consent> CONSENTS = new WeakHashMap<>();
    /**
     * Client-side only: UUIDs of players currently drawn as hidden, fed by visualShape and read by
     * size and ridingPosition when the level is client side. It is a plain set, emptied only by
     * resetVisuals or by visualShape.
     */
    private static final Set<UUID> CLIENT_HIDDEN = new HashSet<>();

    /**
     * Every message key gets the "lotm.refuge." prefix, so callers pass only the suffix.
     */
    private static void say(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.refuge." + key, args));
    }

    /**
     * Snapshot taken at cast: tick and begin compare against the captured context, and any later
     * health below this value aborts the wind-up.
     */
    private record Preparation(LivingEntity host, RevampRuntime.Context context, long until, float health) {
    }

    /**
     * The two epochs are copied at request time; consent() fails once either player's state epoch
     * changes. until is reset to now + 200 when the host accepts, so acceptance buys a fresh
     * window.
     */
    private record Consent(
            ServerPlayer guest,
            ServerPlayer host,
            long guestEpoch,
            long hostEpoch,
            long until,
            boolean accepted
    ) {
    }

    /**
     * Per-guest mutable state; one instance per entry in SESSIONS.
     */
    private static final class Session {
        final LivingEntity host;
        final RevampRuntime.Context context;
        final Vec3 origin;
        final boolean invisible;
        final long until;
        /**
         * Time of the last upkeep payment; tick spends 1.0 each time 20 units have passed since
         * this.
         */
        long paid;
        /**
         * Earliest time the "blocked" message may be sent again, throttling it to one per 100
         * units.
         */
        long warning;
        /**
         * Earliest time an exposed session retries the exit search, 5 units after each failure.
         */
        long retry;
        /**
         * Set once by show: the player is visible again but stays in SESSIONS, so actions remain
         * blocked until an exit spot is found.
         */
        boolean exposed;
        /**
         * Set by release before the player stops riding.
         */
        boolean exiting;
        /**
         * Reentrancy guard held true while wounded forwards damage to the guest, so that forwarded
         * hit does not itself trigger an exit or be forwarded again.
         */
        boolean shared;
        /**
         * Item display following the host; null if creating it failed.
         */
        Display.ItemDisplay scar;

        Session(ServerPlayer p, LivingEntity host) {
            this.host = host;
            context = RevampRuntime.Context.capture(p);
            origin = p.position();
            // Records only invisibility not explained by the potion effect, so restoring keeps
            // other sources of invisibility while the effect is re-checked at restore time.
            invisible = p.isInvisible() && !p.hasEffect(MobEffects.INVISIBILITY);
            // Hard time limit: 15 * 20 = 300 units of RevampSupport.now after entry.
            until = RevampSupport.now(p) + 15L * 20L;
            paid = RevampSupport.now(p);
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(BodyRefuge.class);
    }

    public static boolean closed(ServerPlayer p) {
        return SESSIONS.containsKey(p);
    }

    public static boolean busy(ServerPlayer p) {
        return PREPARING.containsKey(p);
    }

    public static boolean sustained(ServerPlayer p) {
        return closed(p) || busy(p);
    }

    /**
     * Null when the player is not inside anything.
     */
    static LivingEntity host(ServerPlayer p) {
        Session s = SESSIONS.get(p);
        return s == null ? null : s.host;
    }

    /**
     * Inside and not yet exposed; this is what shrinks the hitbox and moves the riding point on
     * the server side.
     */
    static boolean concealed(ServerPlayer p) {
        Session s = SESSIONS.get(p);
        return s != null && !s.exposed;
    }

    /**
     * Linear scan over all sessions; used to stop an entity from hosting twice or from hiding
     * while it hosts.
     */
    private static boolean hosting(LivingEntity e) {
        return SESSIONS.values().stream().anyMatch(s -> s.host == e);
    }

    /**
     * Conditions the guest must meet at cast, on every wind-up tick and again in begin: the
     * ability is acquired, the player stands on the ground, is not flying, riding or carrying
     * anyone, has no active power form, is not in an animal body, is not hosting anyone, and is
     * neither silenced nor blocked by law or transfer rules.
     */
    private static boolean authority(ServerPlayer p) {
        return RevampSupport.usable(p)
                && RevampModules.acquired(PlayerService.state(p), "revamp_hanged_man_refugio")
                && p.onGround()
                && !p.isSleeping()
                && !p.isFallFlying()
                && !p.getAbilities().flying
                && !p.isPassenger()
                && p.getPassengers().isEmpty()
                && PowerForms.remaining(p.getUUID()) == 0L
                && !RevampBodies.animal(p)
                && !hosting(p)
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p)
                && !RevampLaw.blocks(p, "revamp_hanged_man_refugio")
                && !RevampTransfers.blocked(p, "revamp_hanged_man_refugio");
    }

    /**
     * Looks up the request stored under the host q; it must name p as guest, be accepted,
     * unexpired, and both epochs must still match.
     */
    private static boolean consent(ServerPlayer p, ServerPlayer q) {
        Consent c = CONSENTS.get(q);
        return c != null
                && c.guest == p
                && c.accepted
                && c.until > RevampSupport.now(p)
                && c.guestEpoch == PlayerService.state(p).epoch()
                && c.hostEpoch == PlayerService.state(q).epoch();
    }

    /**
     * Allowed animal bodies: cows, sheep, goats, and wolves only when tame.
     */
    private static boolean body(LivingEntity e) {
        return e instanceof Cow
                || e instanceof Sheep
                || e instanceof Goat
                || e instanceof Wolf w && w.isTame();
    }

    /**
     * With agreement false, a player host is judged without consent, as cast's first pass and the
     * accept handler need; with true, the host must also not be sneaking and must have accepted.
     * Any host must be within 4.0 and visible, free of riders, grounded, dry, not burning, not
     * invulnerable, at least 0.59 wide and 0.8 tall, and must carry none of the reserved tags.
     */
    private static boolean candidate(ServerPlayer p, LivingEntity e, boolean agreement) {
        if (!RevampSupport.visible(p, e, 4.0)
                || e.isPassenger()
                || !e.getPassengers().isEmpty()
                || hosting(e)
                || e.isSleeping()
                || !e.onGround()
                || e.getBbWidth() < 0.59F
                || e.getBbHeight() < 0.8F
                || e.isInWater()
                || e.isOnFire()
                || e.isInvulnerable()
                || !Collections.disjoint(e.entityTags(), Set.of(
                "lotm_service_npc",
                "lotm_summoned",
                "lotm_owned",
                "lotm_training",
                "lotm_skill_projection"
        ))
                || e.getPersistentData().getBooleanOr("lotm_combat_actor", false)) {
            return false;
        }
        if (e instanceof ServerPlayer q) {
            return !closed(q)
                    && !busy(q)
                    && !q.getAbilities().flying
                    && !q.isFallFlying()
                    && RevampSupport.usable(q)
                    && WorldService.mayUse(q, p.blockPosition())
                    && (!agreement || !q.isShiftKeyDown() && consent(p, q));
        }
        // Non-player hosts must be adult animals of an allowed kind; tamable ones must be owned by
        // the caster, and mobs must have no current target.
        return body(e)
                && e instanceof Animal a
                && !a.isBaby()
                && (!(e instanceof TamableAnimal pet) || pet.isOwnedBy(p))
                && (!(e instanceof Mob m) || m.getTarget() == null);
    }

    /**
     * Returns false only for other ability ids; true means the cast was handled, even when
     * refused. Casting again while inside is how the player asks to leave.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!id.equals("revamp_hanged_man_refugio")) {
            return false;
        }
        if (closed(p)) {
            requestExit(p);
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id) || !authority(p)) {
            say(p, "body");
            return true;
        }
        if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0L) {
            RevampSupport.tell(p, "denied", "COOLDOWN");
            return true;
        }
        LivingEntity e = RevampSupport.looked(p, 4.0);
        if (!candidate(p, e, false)) {
            say(p, "host");
            return true;
        }
        // A player host must first agree to the request
        if (e instanceof ServerPlayer q && !consent(p, q)) {
            // An unexpired request from a different guest blocks this one; an expired one, or one
            // from this same guest, is overwritten with a fresh unaccepted request.
            Consent old = CONSENTS.get(q);
            if (old != null && old.until > RevampSupport.now(p) && old.guest != p) {
                say(p, "pending");
                return true;
            }
            CONSENTS.put(q, new Consent(
                    p,
                    q,
                    PlayerService.state(p).epoch(),
                    PlayerService.state(q).epoch(),
                    RevampSupport.now(p) + 10L * 20L,
                    false
            ));
            say(p, "requested", q.getDisplayName());
            say(q, "request", p.getDisplayName());
            return true;
        }
        // Consent now holds, so this pass mainly rejects a host who is sneaking to refuse.
        if (!candidate(p, e, true)) {
            say(p, "release");
            return true;
        }
        // The wind-up lasts 20 units; tick calls begin once now reaches this deadline.
        PREPARING.put(p, new Preparation(e, RevampRuntime.Context.capture(p), RevampSupport.now(p) + 20L, p.getHealth()));
        SkillFeedback.begin(p, id, 20);
        return true;
    }

    /**
     * Returns true when the action is consumed. A host's aux or non-UI cancel ejects every guest
     * it carries; for a hidden guest, casting the slot bound to this ability exits, menu actions
     * pass through, and everything else is refused.
     */
    public static boolean intercept(ServerPlayer p, LotmNetwork.Action action) {
        if ((action.action().equals("magician_aux")
                || action.action().equals("cancel_cast") && !action.argument().equals("ui"))
                && hosting(p)) {
            for (Map.Entry<ServerPlayer, Session> entry : List.copyOf(SESSIONS.entrySet())) {
                if (entry.getValue().host == p) {
                    requestExit(entry.getKey());
                }
            }
            return true;
        }
        if (!closed(p)) {
            return false;
        }
        if (action.action().equals("magician_aux")
                || action.action().equals("cancel_cast") && !action.argument().equals("ui")) {
            requestExit(p);
            return true;
        }
        if (action.action().equals("cast")) {
            CharacterState c = PlayerService.state(p);
            // Binding index is page * 9 + slot, for example page 1 slot 2 reads binding 11; slots
            // outside 0..8 never count as the exit.
            if (action.number() >= 0 && action.number() < 9 && RevampModules.canonical(c, c.bindings().get(c.page() * 9 + action.number())).equals("revamp_hanged_man_refugio")) {
                requestExit(p);
            } else {
                say(p, "inside");
            }
            return true;
        }
        if (action.action().equals("cancel_cast")) {
            return true;
        }
        if (Set.of("status", "tutorial", "notes", "bind", "clear", "page").contains(action.action())) {
            return false;
        }
        say(p, "inside");
        return true;
    }

    /**
     * A player may ride another player only as that player's recorded guest with a live accepted
     * consent; host(p) must already be set, which is why begin stores the session before mounting.
     */
    public static boolean ridingAuthorized(Entity passenger, Entity carrier) {
        return passenger instanceof ServerPlayer p
                && carrier instanceof ServerPlayer q
                && p.level() == q.level()
                && host(p) == q
                && consent(p, q);
    }

    /**
     * Returns null when the passenger is not hidden, leaving normal placement. Otherwise the seat
     * is raised by min(0.5, 0.35 * host height): a 1.4-tall cow gives 0.49 and a 1.8-tall player
     * is capped at 0.5.
     */
    public static Vec3 ridingPosition(Entity carrier, Entity passenger) {
        boolean hidden = passenger.level().isClientSide()
                ? CLIENT_HIDDEN.contains(passenger.getUUID())
                : passenger instanceof ServerPlayer p && concealed(p) && host(p) == carrier;
        return hidden
                ? carrier.position()
                .add(0.0, Math.min(0.5, carrier.getBbHeight() * 0.35), 0.0)
                .add(passenger.getVehicleAttachmentPoint(carrier))
                : null;
    }

    /**
     * Client-side mirror of the server's power form: "flesh_refuge" marks the entity hidden, any
     * other kind clears it, and dimensions are refreshed only when the state actually flips.
     */
    public static void visualShape(LivingEntity e, String kind) {
        if (!e.level().isClientSide()) {
            return;
        }
        boolean next = kind.equals("flesh_refuge");
        if (next != CLIENT_HIDDEN.contains(e.getUUID())) {
            if (next) {
                CLIENT_HIDDEN.add(e.getUUID());
            } else {
                CLIENT_HIDDEN.remove(e.getUUID());
            }
            e.refreshDimensions();
        }
    }

    public static void resetVisuals() {
        CLIENT_HIDDEN.clear();
    }

    /**
     * Hidden players get a 0.25 by 0.3 box with eye height 0.2, small enough to sit inside the
     * host.
     */
    @SubscribeEvent
    public static void size(EntityEvent.Size e) {
        boolean hidden = e.getEntity().level().isClientSide()
                ? CLIENT_HIDDEN.contains(e.getEntity().getUUID())
                : e.getEntity() instanceof ServerPlayer p && concealed(p);
        if (hidden) {
            e.setNewSize(EntityDimensions
                    .scalable(0.25F, 0.3F)
                    .withEyeHeight(0.2F));
        }
    }

    /**
     * Tests whether a standing player box of 0.6 by 1.8 fits at a spot: the spot must be inside
     * the world height with two blocks of headroom, in a loaded chunk and within the border,
     * usable at feet and head, free of fluid, on a sturdy floor and free of collisions.
     */
    private static boolean fit(ServerPlayer p, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        return pos.getY() >= p.level().getMinY()
                && pos.getY() + 2 < p.level().getMaxY()
                && p.level().hasChunkAt(pos)
                && p.level().getWorldBorder().isWithinBounds(pos)
                && WorldService.mayUse(p, pos)
                && WorldService.mayUse(p, pos.above())
                && p.level().getFluidState(pos).isEmpty()
                && p.level().getBlockState(pos.below()).isFaceSturdy(p.level(), pos.below(), Direction.UP)
                && p.level().noCollision(p, EntityDimensions.scalable(0.6F, 1.8F).makeBoundingBox(at));
    }

    // Searches rings around the host for a free spot, falling back to the original position
    private static Vec3 exit(ServerPlayer p, Session s) {
        // Falls back to the player's own position when the host is in another level.
        Vec3 center = s.host.level() == p.level() ? s.host.position() : p.position();
        // Nearest ring first; each ring tries the same height, then one up, then one down, for at
        // most 3 * 3 * 16 = 144 candidates.
        for (int radius = 1; radius <= 3; radius++) {
            for (int dy : new int[]{0, 1, -1}) {
                for (int n = 0; n < 16; n++) {
                    // 16 directions in steps of pi/8, that is 22.5 degrees.
                    double angle = n * Math.PI / 8.0;
                    // Snapping to the bottom centre of a block means nearby angles on a small ring
                    // can land on the same block.
                    Vec3 at = Vec3.atBottomCenterOf(BlockPos.containing(center.add(
                            Math.cos(angle) * radius,
                            dy,
                            Math.sin(angle) * radius
                    )));
                    // 0.36 is 0.6 squared: this rejects spots that snap back into the host's own
                    // block. The two line checks, near the floor and at head height, keep the exit
                    // from passing through walls.
                    if (at.distanceToSqr(center) < 0.36
                            || !fit(p, at)
                            || !ArcaneGeometry.line(p, center.add(0.0, 0.35, 0.0), at.add(0.0, 0.35, 0.0))
                            || !ArcaneGeometry.line(p, center.add(0.0, Math.min(1.2, s.host.getBbHeight()), 0.0), at.add(0.0, 1.4, 0.0))) {
                        continue;
                    }
                    return at;
                }
            }
        }
        // Last resort is the entry position, only if the host is still within 16 blocks of it (256
        // squared) and the spot fits and is in line of sight; null means no exit exists.
        return center.distanceToSqr(s.origin) <= 16.0 * 16.0
                && fit(p, s.origin)
                && ArcaneGeometry.line(p, center.add(0.0, 0.35, 0.0), s.origin.add(0.0, 0.35, 0.0))
                ? s.origin
                : null;
    }

    private static void scar(ServerPlayer p, Session s) {
        // If the display cannot be created, the session simply has no scar.
        Display.ItemDisplay d = (Display.ItemDisplay) EntityTypes.ITEM_DISPLAY.create(p.level(), EntitySpawnReason.EVENT);
        if (d == null) {
            return;
        }
        ItemStack stack = new ItemStack(Items.STICK);
        stack.set(
                DataComponents.ITEM_MODEL,
                Identifier.fromNamespaceAndPath("lotm", "refuge_seam")
        );
        d.getSlot(0).set(stack);
        CompoundTag n = new CompoundTag();
        n.putFloat("view_range", 1.0F);
        n.putInt("interpolation_duration", 2);
        n.putInt("teleport_duration", 1);
        d.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), n));
        d.getSlot(0).set(stack);
        // Initial offset is 0.51 of the host's width to one side at 0.57 of its height; tick
        // rotates this offset with the host's yaw.
        d.setPos(s.host.position()
                .add(s.host.getBbWidth() * 0.51, s.host.getBbHeight() * 0.57, 0.0));
        // Marker that lets loaded discard any of these displays saved to disk.
        d.getPersistentData().putBoolean("lotm_refuge_visual", true);
        s.scar = d;
        p.level().addFreshEntity(d);
    }

    /**
     * Idempotent: the player becomes visible and normal-sized, loses the hidden form and the scar,
     * but stays in SESSIONS, so interaction remains blocked until release.
     */
    private static void show(ServerPlayer p, Session s) {
        if (s.exposed) {
            return;
        }
        s.exposed = true;
        p.setInvisible(s.invisible || p.hasEffect(MobEffects.INVISIBILITY));
        p.refreshDimensions();
        PowerForms.clear(p.getUUID());
        PowerForms.refresh(p.level());
        if (s.scar != null) {
            s.scar.discard();
        }
        RevampSupport.endCooldown(p, "revamp_hanged_man_refugio");
        say(p, "exposed");
    }

    /**
     * With no session this only aborts a wind-up. An exposed session retries at most every 5
     * units; a failed search exposes the player, schedules the retry and warns at most once per
     * 100 units.
     */
    public static void requestExit(ServerPlayer p) {
        Session s = SESSIONS.get(p);
        if (s == null) {
            cancel(p);
            return;
        }
        if (s.exposed && RevampSupport.now(p) < s.retry) {
            return;
        }
        Vec3 at = exit(p, s);
        if (at == null) {
            show(p, s);
            s.retry = RevampSupport.now(p) + 5L;
            if (RevampSupport.now(p) >= s.warning) {
                say(p, "blocked");
                s.warning = RevampSupport.now(p) + 5L * 20L;
            }
            return;
        }
        release(p, s, at);
    }

    /**
     * The session is removed first so closed() and concealed() are already false while the player
     * is unmounted and resized. The teleport happens only for a found spot and a living player.
     */
    private static void release(ServerPlayer p, Session s, Vec3 at) {
        SESSIONS.remove(p);
        s.exiting = true;
        show(p, s);
        p.getPersistentData().remove(RECOVERY);
        if (p.getVehicle() == s.host) {
            p.stopRiding();
        }
        p.refreshDimensions();
        p.setInvisible(s.invisible || p.hasEffect(MobEffects.INVISIBILITY));
        if (at != null && p.isAlive()) {
            p.teleportTo(p.level(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot(), false);
        }
        SkillFeedback.success(p, "revamp_hanged_man_refugio", p.position());
        OccultService.sync(p, false, "");
    }

    /**
     * Re-validates everything, because the world may have changed during the wind-up; the player's
     * own spot must also fit.
     */
    private static void begin(ServerPlayer p, Preparation prep) {
        if (!prep.context.valid(p)
                || !authority(p)
                || p.getHealth() < prep.health
                || !candidate(p, prep.host, true)
                || !fit(p, p.position())) {
            say(p, "changed");
            return;
        }
        // Running casts and sustained auras are stopped so nothing keeps acting from inside the
        // host.
        RevampRuntime.cancel(p);
        SustainedAuras.clear(p.getUUID());
        Session s = new Session(p, prep.host);
        // Stored before mounting so ridingAuthorized sees host(p) for a player host; each failure
        // below removes it again.
        SESSIONS.put(p, s);
        if (!p.startRiding(s.host, true, true) || p.getVehicle() != s.host) {
            SESSIONS.remove(p);
            p.refreshDimensions();
            say(p, "changed");
            return;
        }
        if (!ArcaneGeometry.charge(p, "revamp_hanged_man_refugio", RevampModules.get("revamp_hanged_man_refugio").cost())) {
            SESSIONS.remove(p);
            p.stopRiding();
            p.refreshDimensions();
            return;
        }
        if (s.host instanceof ServerPlayer q) {
            // The consent is used up once mounting and payment both succeeded.
            CONSENTS.remove(q);
        }
        // Persisted so visibility can be restored after a crash or relog
        CompoundTag recovery = new CompoundTag();
        recovery.putBoolean("invisible", s.invisible);
        p.getPersistentData().put(RECOVERY, recovery);
        p.stopUsingItem();
        p.setInvisible(true);
        p.refreshDimensions();
        // The form lasts 40 units and tick renews it each tick, so it lapses shortly after upkeep
        // stops.
        PowerForms.set(p, "flesh_refuge", RevampSupport.now(p) + 40L);
        PowerForms.refresh(p.level());
        scar(p, s);
        SkillFeedback.success(p, "revamp_hanged_man_refugio", s.host.position());
        say(p, "entered", s.host.getDisplayName());
        if (s.host instanceof ServerPlayer q) {
            say(q, "hosting", p.getDisplayName());
        }
    }

    /**
     * Handles the wind-up first; if it finishes here, the new session is upkept in the same call.
     */
    public static void tick(ServerPlayer p) {
        Preparation prep = PREPARING.get(p);
        if (prep != null) {
            if (!prep.context.valid(p)
                    || p.getHealth() < prep.health
                    || !authority(p)
                    || !candidate(p, prep.host, true)) {
                cancel(p);
                return;
            }
            if (RevampSupport.now(p) >= prep.until) {
                PREPARING.remove(p);
                CastingFocus.clear(p);
                begin(p, prep);
            }
        }

        Session s = SESSIONS.get(p);
        if (s == null) {
            // No session: clear any leftover recovery tag, for example after a crash.
            recover(p);
            return;
        }
        // Hard failures release at once with whatever exit is found; a null exit means the player
        // stays where they are.
        if (!p.isAlive()
                || s.host.isRemoved()
                || !s.host.isAlive()
                || s.host.level() != p.level()
                || s.context.epoch() != PlayerService.state(p).epoch()
                || !s.context.dimension().equals(p.level().dimension().identifier().toString())) {
            release(p, s, exit(p, s));
            return;
        }
        if (s.exposed) {
            requestExit(p);
            return;
        }
        // Soft failures go through requestExit, which may only expose the player when no spot
        // exists; 144 is 12 squared, the host's maximum drift from the entry point.
        boolean invalid = !s.context.valid(p)
                || p.getVehicle() != s.host
                || p.isShiftKeyDown()
                || s.host instanceof ServerPlayer q && q.isShiftKeyDown()
                || RevampSupport.now(p) >= s.until
                || s.host.position().distanceToSqr(s.origin) > 144.0
                || !WorldService.mayUse(p, s.host.blockPosition())
                || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > RevampSupport.now(p)
                || RevampLaw.blocks(p, "revamp_hanged_man_refugio")
                || RevampTransfers.blocked(p, "revamp_hanged_man_refugio");
        if (invalid) {
            requestExit(p);
            return;
        }
        // Upkeep: 1.0 is spent per 20 elapsed units, and a failed payment ends the stay.
        if (RevampSupport.now(p) - s.paid >= 20L) {
            if (!RevampSupport.spend(p, 1.0)) {
                requestExit(p);
                return;
            }
            s.paid = RevampSupport.now(p);
        }
        p.setInvisible(true);
        p.stopUsingItem();
        PowerForms.set(p, "flesh_refuge", RevampSupport.now(p) + 40L);
        if (s.scar != null) {
            // The side offset is rotated by the host's yaw: at yaw 0 it points along +x, at 90
            // degrees along +z.
            double a = Math.toRadians(s.host.getYRot());
            s.scar.setPos(s.host.position().add(
                    Math.cos(a) * s.host.getBbWidth() * 0.51,
                    s.host.getBbHeight() * 0.57,
                    Math.sin(a) * s.host.getBbWidth() * 0.51
            ));
            s.scar.setYRot(-s.host.getYRot());
            // Scale oscillates uniformly between 0.82 and 0.98.
            double pulse = 0.9D + 0.08D * Math.sin(RevampSupport.now(p) * 0.25D);
            ((DisplayAccess) s.scar).lotm$transform(new Transformation(
                    null,
                    null,
                    new Vector3f((float) pulse),
                    null
            ));
        }
    }

    /**
     * Aborts a wind-up with feedback, and asks a hidden player to leave.
     */
    public static void cancel(ServerPlayer p) {
        if (PREPARING.remove(p) != null) {
            CastingFocus.clear(p);
            SkillFeedback.cancel(p, "revamp_hanged_man_refugio", "lotm.refuge.changed");
        }
        if (closed(p)) {
            requestExit(p);
        }
    }

    /**
     * Full teardown for a player leaving: releases their own stay, drops any consent naming them,
     * recursively clears guests they carry, then restores from the recovery tag if one remains.
     */
    public static void clear(ServerPlayer p) {
        PREPARING.remove(p);
        Session s = SESSIONS.get(p);
        if (s != null) {
            release(p, s, exit(p, s));
        }
        CONSENTS.values().removeIf(c -> c.guest == p || c.host == p);
        // Iterates over a copy because the recursive clear removes entries from SESSIONS.
        for (Map.Entry<ServerPlayer, Session> entry : List.copyOf(SESSIONS.entrySet())) {
            if (entry.getValue().host == p) {
                clear(entry.getKey());
            }
        }
        recover(p);
    }

    /**
     * Does nothing without the tag; otherwise it removes the tag, dismounts and restores the saved
     * invisibility plus any potion invisibility.
     */
    private static void recover(ServerPlayer p) {
        if (!p.getPersistentData().contains(RECOVERY)) {
            return;
        }
        boolean invisible = p.getPersistentData().getCompoundOrEmpty(RECOVERY).getBooleanOr("invisible", false);
        p.getPersistentData().remove(RECOVERY);
        p.stopRiding();
        p.setInvisible(invisible || p.hasEffect(MobEffects.INVISIBILITY));
        p.refreshDimensions();
    }

    /**
     * Shown as costing 0 while inside, because casting again only exits.
     */
    public static void describe(ServerPlayer p, String id, JsonObject row) {
        if (id.equals("revamp_hanged_man_refugio") && closed(p)) {
            row.addProperty("cost", 0);
        }
    }

    /**
     * True when the target is a host or a guest whose guest's sequence level is at least
     * purifierRank; for example, rank 5 against level 7 is true.
     */
    public static boolean harmful(LivingEntity target, int purifierRank) {
        return SESSIONS.entrySet().stream().anyMatch(e ->
                (e.getValue().host == target || e.getKey() == target)
                        && PlayerService.state(e.getKey()).currentSequence() != null
                        && purifierRank <= PlayerService.state(e.getKey()).currentSequence().level()
        );
    }

    /**
     * The purifier must be friendly to or an enemy of the guest, and harmful is judged on the
     * guest using the purifier's own sequence level.
     */
    public static boolean mayPurify(ServerPlayer purifier, LivingEntity target) {
        return SESSIONS.entrySet().stream().anyMatch(e ->
                e.getValue().host == target
                        && (RevampSupport.friendly(purifier, e.getKey()) || MartialPowers.enemy(purifier, e.getKey()))
                        && PlayerService.state(purifier).currentSequence() != null
                        && harmful(e.getKey(), PlayerService.state(purifier).currentSequence().level())
        );
    }

    public static void purge(LivingEntity target, int purifierRank) {
        for (Map.Entry<ServerPlayer, Session> entry : List.copyOf(SESSIONS.entrySet())) {
            // Each matching guest is asked to leave, so a blocked exit may only expose them.
            if ((entry.getValue().host == target || entry.getKey() == target) && harmful(entry.getKey(), purifierRank)) {
                requestExit(entry.getKey());
            }
        }
    }

    @SubscribeEvent
    public static void wounded(LivingDamageEvent.Post event) {
        // Only positive health damage counts; absorbed or cancelled hits are ignored.
        if (event.getHealthDamage() <= 0.0F) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer p) {
            Session s = SESSIONS.get(p);
            // A direct hit on a hidden guest, as opposed to damage forwarded from the host, pushes
            // them out.
            if (s != null && !s.shared) {
                requestExit(p);
            }
            Preparation prep = PREPARING.get(p);
            if (prep != null) {
                cancel(p);
            }
        }

        // Half of the damage dealt to a host is passed on to the hidden player
        for (Map.Entry<ServerPlayer, Session> entry : List.copyOf(SESSIONS.entrySet())) {
            ServerPlayer p = entry.getKey();
            Session s = entry.getValue();
            if (s.host == event.getEntity() && !s.exposed && !s.shared) {
                Entity attacker = event.getSource().getEntity();
                // Forwarding needs the guest to be allowed at the host's spot; a player attacker
                // must be someone else, both sides must allow PvP, and the attacker must be
                // allowed at the guest's position.
                boolean permitted = WorldService.mayUse(p, s.host.blockPosition())
                        && (!(attacker instanceof ServerPlayer q)
                        || q != p && q.canHarmPlayer(p) && p.canHarmPlayer(q) && WorldService.mayUse(q, p.blockPosition()));
                if (permitted) {
                    s.shared = true;
                    try {
                        p.hurtServer(p.level(), event.getSource(), event.getHealthDamage() * 0.5F);
                    } finally {
                        s.shared = false;
                    }
                }
                // A hit of 4 or more on the host, or a dead guest, forces an exit even when
                // forwarding was not permitted.
                if (event.getHealthDamage() >= 4.0F || !p.isAlive()) {
                    requestExit(p);
                }
            }
        }
    }

    /**
     * Keeps the guest seated: any dismount is cancelled but exposes the player, and mounting
     * anything other than the host is refused.
     */
    @SubscribeEvent
    public static void mount(EntityMountEvent e) {
        if (!(e.getEntityMounting() instanceof ServerPlayer p)) {
            return;
        }
        Session s = SESSIONS.get(p);
        // Players without a session are left alone, and so is a session flagged as exiting.
        if (s == null || s.exiting) {
            return;
        }
        if (e.isDismounting()) {
            e.setCanceled(true);
            show(p, s);
            return;
        }
        if (e.getEntityBeingMounted() != s.host) {
            e.setCanceled(true);
        }
    }

    /**
     * A hidden player cannot interact with entities. Otherwise this handles a requested host
     * accepting the pending request.
     */
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }

        if (closed(p)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        // The requested host accepts by sneak-clicking the guest with an empty hand
        Consent c = CONSENTS.get(p);
        if (e.getHand() == InteractionHand.MAIN_HAND
                && p.isShiftKeyDown()
                && p.getMainHandItem().isEmpty()
                && c != null
                && !c.accepted
                && c.until > RevampSupport.now(p)
                && e.getTarget() == c.guest
                && candidate(c.guest, p, false)
                && PlayerService.state(p).epoch() == c.hostEpoch
                && PlayerService.state(c.guest).epoch() == c.guestEpoch) {
            CONSENTS.put(p, new Consent(
                    c.guest,
                    p,
                    c.guestEpoch,
                    c.hostEpoch,
                    RevampSupport.now(p) + 10L * 20L,
                    true
            ));
            say(p, "accepted", c.guest.getDisplayName());
            say(c.guest, "accepted", p.getDisplayName());
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * This and the following handlers refuse attacks, block and item use, mining and item
     * use-start while the player is hidden.
     */
    @SubscribeEvent
    public static void attack(AttackEntityEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && closed(p)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer p && closed(p)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void item(PlayerInteractEvent.RightClickItem e) {
        if (e.getEntity() instanceof ServerPlayer p && closed(p)) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void left(PlayerInteractEvent.LeftClickBlock e) {
        if (e.getEntity() instanceof ServerPlayer p && closed(p)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void mine(BreakBlockEvent e) {
        if (e.getPlayer() instanceof ServerPlayer p && closed(p)) {
            e.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void use(LivingEntityUseItemEvent.Start e) {
        if (e.getEntity() instanceof ServerPlayer p && closed(p)) {
            e.setCanceled(true);
        }
    }

    /**
     * Logout and dimension change both run the full teardown; login only restores from the
     * recovery tag.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            clear(p);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            recover(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            clear(p);
        }
    }

    /**
     * Scar displays saved into chunks are dropped on load, because their sessions cannot survive a
     * reload.
     */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent e) {
        if (e.loadedFromDisk()
                && e.getEntity().getPersistentData().getBooleanOr("lotm_refuge_visual", false)) {
            e.setCanceled(true);
            e.getEntity().discard();
        }
    }

    /**
     * Only players belonging to the stopping server are cleared, including their wind-ups and
     * consents.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        for (ServerPlayer p : List.copyOf(SESSIONS.keySet())) {
            if (p.level().getServer() == e.getServer()) {
                clear(p);
            }
        }
        PREPARING.keySet().removeIf(p -> p.level().getServer() == e.getServer());
        CONSENTS.keySet().removeIf(p -> p.level().getServer() == e.getServer());
    }

    private BodyRefuge() {
    }
}
