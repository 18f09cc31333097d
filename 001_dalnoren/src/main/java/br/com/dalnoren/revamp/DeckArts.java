/*
 * Runs a rope ability keyed "revamp_tirano_conves". A cast throws either a snowball hook (the
 * rescue line) or the held trident, and records one Line per player in LINES.
 * ProjectileImpactEvent turns the flight into an anchor point on a block or an attached living
 * body. Later casts pull the player toward the anchor, or pull the body toward the player. tick,
 * impact and pull all re-run valid and drop the line when it fails. Shears, player cloning, cancel
 * and a sneaking cast clear the line; when the caster controls a boat, cast and secondary steer or
 * brake it instead of throwing.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** A rope line thrown as a hook or trident that pulls its user or a target; also steers a controlled boat. */
public final class DeckArts {
    /**
     * State of one thrown line; rescue is true for the snowball hook and false for a trident. body
     * and anchor start null and are filled by impact; valid, pull and tick prefer body over anchor
     * when both are set.
     */
    private static final class Line {
        final RevampRuntime.Context context;
        final Projectile shot;
        final boolean rescue;
        final Vec3 origin;
        /**
         * Expiry time, 160 units of RevampSupport.now after the throw; valid rejects the line once
         * now reaches it.
         */
        final long until;
        LivingEntity body;
        Vec3 anchor;

        Line(ServerPlayer player, Projectile shot, boolean rescue) {
            this.context = RevampRuntime.Context.capture(player);
            this.shot = shot;
            this.rescue = rescue;
            this.origin = player.position();
            this.until = RevampSupport.now(player) + 160L;
        }
    }

    /**
     * One line per player, and weak keys let a discarded player object drop out without a clear
     * call. The event handlers iterate over a copy of the entries because clear removes from this
     * map while they loop.
     */
    private static final Map<ServerPlayer, Line> LINES = new WeakHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.register(DeckArts.class);
    }

    static void say(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable("lotm.deck." + key, args));
    }

    public static boolean supports(ServerPlayer player) {
        return RevampModules.acquired(PlayerService.state(player), "revamp_tirano_conves");
    }

    public static boolean busy(ServerPlayer player) {
        return false;
    }

    public static boolean sustained(ServerPlayer player) {
        return LINES.containsKey(player);
    }

    /**
     * Returns false only for other ids; every handled path returns true, even when nothing is
     * thrown, so the caller treats the id as consumed.
     */
    public static boolean cast(ServerPlayer player, String id) {
        if (!id.equals("revamp_tirano_conves")) {
            return false;
        }
        if (!ArcaneGeometry.canCast(player, id)) {
            RevampSupport.tell(player, "unavailable");
            return true;
        }
        if (player.getVehicle() instanceof AbstractBoat boat && boat.getControllingPassenger() == player) {
            steer(player, boat, player.isShiftKeyDown());
            return true;
        }
        // With a line already out, a cast never throws a second one: sneaking drops the line,
        // otherwise the cast pulls.
        Line link = LINES.get(player);
        if (link != null) {
            if (player.isShiftKeyDown()) {
                clear(player);
                say(player, "off");
            } else {
                pull(player, link);
            }
            return true;
        }
        // Anything but a trident in the main hand, including an empty hand, makes a rescue hook.
        boolean rescue = !player.getMainHandItem().is(Items.TRIDENT);
        CharacterState state = PlayerService.state(player);
        // Only the cooldown is checked here; throwing spends nothing, and the charge is taken in
        // pull.
        if (state.cooldownRemaining("revamp_tirano_conves", RevampSupport.now(player)) > 0) {
            RevampSupport.tell(player, "denied", "COOLDOWN");
            return true;
        }
        Projectile thrown;
        if (rescue) {
            // The hook is a snowball displaying a stick with the deck_hook model, so it flies as a
            // snowball but shows the hook art.
            Snowball hook = new Snowball(player.level(), player, new ItemStack(Items.SNOWBALL));
            ItemStack art = new ItemStack(Items.STICK);
            art.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("lotm", "deck_hook"));
            hook.setItem(art);
            thrown = hook;
        } else {
            // The thrown trident is a one-item copy; the held stack is shrunk only after the
            // entity is actually added.
            thrown = new ThrownTrident(player.level(), player, player.getMainHandItem().copyWithCount(1));
        }
        thrown.shoot(player.getLookAngle().x, player.getLookAngle().y, player.getLookAngle().z,
                rescue ? 1.4F : 2.0F, 0.0F);
        // The tag is true only for hooks, so staleHook removes reloaded hooks but leaves tridents.
        thrown.getPersistentData().putBoolean("lotm_deck_hook", rescue);
        // The first movement step must be allowed and the spawn must succeed; otherwise the
        // projectile is discarded and no line is recorded.
        if (!ArcaneGeometry.allowed(player, player.getEyePosition(),
                thrown.position().add(thrown.getDeltaMovement()))
                || !player.level().addFreshEntity(thrown)) {
            thrown.discard();
            return true;
        }
        if (!rescue) {
            player.getMainHandItem().shrink(1);
        }
        LINES.put(player, new Line(player, thrown, rescue));
        say(player, rescue ? "rescue_cast" : "cast");
        return true;
    }

    /**
     * The new velocity keeps half the old motion and adds half of the old horizontal speed, capped
     * at 0.45, along the flat look direction. Example: a horizontal speed of 0.6 gives speed 0.45,
     * so the velocity is old*0.5 plus 0.225 toward the look. A boat at rest gains nothing, since
     * speed is 0. Braking keeps a quarter of the old motion.
     */
    private static void steer(ServerPlayer player, AbstractBoat boat, boolean brake) {
        Vec3 old = boat.getDeltaMovement();
        Vec3 aim = new Vec3(player.getLookAngle().x, 0.0, player.getLookAngle().z).normalize();
        double speed = Math.min(0.45, old.horizontalDistance());
        Vec3 velocity = brake
                ? old.scale(0.25)
                : old.scale(0.5).add(aim.scale(speed * 0.5));
        // If the region check or the collision test fails, the boat is left unchanged and no
        // message is sent.
        if (ArcaneGeometry.allowed(player, boat.position(), boat.position().add(velocity))
                && player.level().noCollision(boat, boat.getBoundingBox().move(velocity))) {
            boat.setDeltaMovement(velocity);
            boat.syncVelocity = true;
            say(player, brake ? "brake" : "steer");
        }
    }

    /**
     * By operator precedence, consent alone is enough and skips the size limits. Otherwise the
     * body must be an enemy and an ordinary target, no wider than 1.1 and no taller than 2.4.
     */
    private static boolean attachable(ServerPlayer player, LivingEntity body) {
        return MentalPowers.consent(player, body) || MartialPowers.enemy(player, body)
                && ArcaneGeometry.ordinaryTarget(player, body)
                && body.getBbWidth() <= 1.1 && body.getBbHeight() <= 2.4;
    }

    /**
     * The end checked is the body's position raised 0.7, else the anchor, else the flying
     * projectile. The line must stay within 16 blocks (256 squared) and before until, and the
     * ability must still be acquired and not blocked. Any body must be alive, in the player's
     * level and still attachable.
     */
    private static boolean valid(ServerPlayer player, Line line) {
        Vec3 end = line.body == null ? (line.anchor == null ? line.shot.position() : line.anchor)
                : line.body.position().add(0.0, 0.7, 0.0);
        return line.context.valid(player) && supports(player) && !RevampLaw.blocks(player, "revamp_tirano_conves")
                && !RevampTransfers.blocked(player, "revamp_tirano_conves") && RevampSupport.now(player) < line.until
                && player.position().distanceToSqr(end) <= 256.0
                && ArcaneGeometry.allowed(player, player.position(), end)
                && (line.body == null || line.body.isAlive() && line.body.level() == player.level()
                && attachable(player, line.body));
    }

    /**
     * Applies one impulse per call. Example: a rescue anchor due east gives move (0.5, 0.12, 0),
     * and a trident line gives (0.35, 0.12, 0).
     */
    private static void pull(ServerPlayer player, Line line) {
        if (!valid(player, line)) {
            clear(player);
            say(player, "off");
            return;
        }
        // Still in flight, so there is nothing to pull yet, but the line is kept.
        if (line.body == null && line.anchor == null) {
            say(player, "flying");
            return;
        }
        CharacterState state = PlayerService.state(player);
        if (state.cooldownRemaining("revamp_tirano_conves", RevampSupport.now(player)) > 0) {
            RevampSupport.tell(player, "denied", "COOLDOWN");
            return;
        }
        LivingEntity moving = line.body == null ? player : line.body;
        Vec3 end = line.body == null ? line.anchor : player.position();
        if (line.body != null && !attachable(player, line.body)) {
            say(player, "heavy");
            return;
        }
        // Sight is checked to the anchor when the player moves, or to the target's eyes when the
        // body moves; losing sight drops the line.
        if (!ArcaneGeometry.line(player, player.getEyePosition(), moving == player ? end : moving.getEyePosition())) {
            clear(player);
            say(player, "off");
            return;
        }
        Vec3 move = end.subtract(moving.position()).normalize()
                .scale(line.rescue ? 0.5 : 0.35).add(0.0, 0.12, 0.0);
        // A blocked step keeps the line, so a later cast can try again.
        if (!ArcaneGeometry.allowed(player, moving.position(), moving.position().add(move))
                || !player.level().noCollision(moving, moving.getBoundingBox().move(move))) {
            say(player, "blocked");
            return;
        }
        // Rescue pulls cost 3 and trident pulls 0, matching the cost describe reports; a failed
        // charge ends the pull with no message from this code.
        if (!ArcaneGeometry.charge(player, "revamp_tirano_conves", line.rescue ? 3.0 : 0.0)) {
            return;
        }
        // Keeps 40% of current motion and adds the step. Ignoring other forces, repeated pulls in
        // one direction approach move/0.6, about 0.83 for a 0.5 rescue step.
        moving.setDeltaMovement(moving.getDeltaMovement().scale(0.4).add(move));
        moving.syncVelocity = true;
        say(player, "pulled");
    }

    /**
     * Matches the impacting projectile to at most one line. Hook impacts are always canceled, so
     * the snowball does no normal hit; trident impacts run normally.
     */
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        for (var entry : List.copyOf(LINES.entrySet())) {
            ServerPlayer player = entry.getKey();
            Line line = entry.getValue();
            if (line.shot != event.getProjectile()) {
                continue;
            }
            if (!valid(player, line)) {
                if (line.rescue) {
                    event.setCanceled(true);
                }
                clear(player);
                return;
            }
            if (line.rescue) {
                event.setCanceled(true);
            }
            // An entity hit attaches only if it is living, visible within 16 and attachable; any
            // other entity hit clears the line.
            if (event.getRayTraceResult() instanceof EntityHitResult entityHit) {
                if (entityHit.getEntity() instanceof LivingEntity e && RevampSupport.visible(player, e, 16.0)
                        && attachable(player, e)) {
                    line.body = e;
                    if (line.rescue) {
                        line.shot.discard();
                    }
                    say(player, "attached");
                } else {
                    clear(player);
                }
            } else if (event.getRayTraceResult() instanceof BlockHitResult blockHit) {
                // The anchor sits 0.03 out from the hit face, just outside the block rather than
                // inside it.
                line.anchor = blockHit.getLocation().add(blockHit.getDirection().getUnitVec3().scale(0.03));
                if (line.rescue) {
                    line.shot.discard();
                }
                say(player, "anchor");
            }
            return;
        }
    }

    @SubscribeEvent
    public static void cut(PlayerInteractEvent.EntityInteract event) {
        // Shears used on an entity within 4 blocks (16 squared), at a position the user may use,
        // cut every line whose owner or attached body is that entity.
        if (event.getEntity() instanceof ServerPlayer who && event.getItemStack().is(Items.SHEARS)
                && who.distanceToSqr(event.getTarget()) <= 16
                && WorldService.mayUse(who, event.getTarget().blockPosition())) {
            for (var pair : List.copyOf(LINES.entrySet())) {
                if (pair.getKey() == event.getTarget() || pair.getValue().body == event.getTarget()) {
                    clear(pair.getKey());
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    say(who, "cut");
                }
            }
        }
    }

    @SubscribeEvent
    public static void staleHook(EntityJoinLevelEvent event) {
        // LINES lives only in memory, so a hook loaded from a save has no line; it is refused and
        // discarded.
        if (event.loadedFromDisk()
                && event.getEntity().getPersistentData().getBooleanOr("lotm_deck_hook", false)) {
            event.setCanceled(true);
            event.getEntity().discard();
        }
    }

    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        // The rope's projectile holds the player, so a replaced player object leaves no line behind.
        if (event.getOriginal() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * An alternate use of the same id only brakes a controlled boat and does nothing otherwise.
     */
    public static void secondary(ServerPlayer player, String id) {
        if (id.equals("revamp_tirano_conves") && player.getVehicle() instanceof AbstractBoat boat
                && boat.getControllingPassenger() == player) {
            steer(player, boat, true);
        }
    }

    public static void tick(ServerPlayer player) {
        Line line = LINES.get(player);
        if (line == null) {
            return;
        }
        // A line also ends when a projectile that has neither attached nor anchored is no longer
        // alive.
        if (!valid(player, line) || line.anchor == null && line.body == null && !line.shot.isAlive()) {
            clear(player);
            return;
        }
        Vec3 end = line.body != null ? line.body.position().add(0.0, 0.7, 0.0)
                : (line.anchor != null ? line.anchor : line.shot.position());
        if ((line.anchor != null || line.body != null)
                && !ArcaneGeometry.line(player, player.getEyePosition(), end)) {
            clear(player);
            return;
        }
        // Draws the rope from chest height to the end on every fourth time unit.
        if (RevampSupport.now(player) % 4 == 0) {
            ArcaneGeometry.particles(player, player.position().add(0.0, 0.8, 0.0), end, 0xA69570);
        }
    }

    public static void snapshot(ServerPlayer player, JsonObject out) {
        JsonObject rope = new JsonObject();
        // Writes an object "deck" holding a boolean "rope" that reports whether a line is out.
        rope.addProperty("rope", LINES.containsKey(player));
        out.add("deck", rope);
    }

    public static void describe(ServerPlayer player, String id, JsonObject row) {
        if (id.equals("revamp_tirano_conves")) {
            Line link = LINES.get(player);
            // With a line out, the cost follows that line's kind; otherwise it follows the held
            // item. Riding any boat shows 0, and a rescue line shows 3, as pull charges.
            boolean physical = link != null ? !link.rescue : player.getMainHandItem().is(Items.TRIDENT);
            row.addProperty("cost", player.getVehicle() instanceof AbstractBoat || physical ? 0 : 3);
        }
    }

    public static void cancel(ServerPlayer player) {
        clear(player);
    }

    public static void clear(ServerPlayer player) {
        // Only hooks are discarded; a thrown trident stays in the world when its line ends.
        Line line = LINES.remove(player);
        if (line != null && line.rescue) {
            line.shot.discard();
        }
    }

    private DeckArts() {
    }
}
