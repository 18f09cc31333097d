/*
 * Tracks stones thrown by a player skill, each spawned as a Snowball and held in SHOTS under the
 * entity's UUID. launch checks the player's shot count and held ammo, spawns the body, uses up one
 * item and records the start point. tick, called for each owner, re-checks every shot and the path
 * since the last tick, adding up distance and discarding any shot that fails. impact cancels the
 * normal hit for tracked shots, discards them, and deals damage only if the shot was still valid.
 * loaded drops marked stones that come back from disk, because the in-memory map does not survive
 * a reload.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class MartialProjectiles {
    /**
     * Persistent-data key set on each launched body; loaded uses it to recognise these stones
     * after a reload.
     */
    private static final String MARK = "lotm_committed_stone";
    // previous and travelled are single-element arrays so the tracked path can be updated in place
    private record Shot(ServerPlayer owner, Snowball body, long epoch, long until,
            net.minecraft.world.level.Level level, Vec3[] previous, double[] travelled) {
        /**
         * A shot stays live only while the owner is alive, not spectating, in the launch level
         * with the same epoch, still has the skill, may use their own position, the body is alive
         * in that level, and the deadline has not passed.
         */
        boolean valid() {
            return owner.isAlive() && !owner.isSpectator() && owner.level() == level
                    && epoch == PlayerService.state(owner).epoch()
                    && RevampModules.acquired(PlayerService.state(owner), "revamp_gigante_crepusculo_golpe")
                    && WorldService.mayUse(owner, owner.blockPosition()) && body.isAlive() && body.level() == level
                    && RevampSupport.now(owner) < until;
        }
    }
    /**
     * Keyed by projectile UUID so impact can look up the event's entity directly.
     */
    private static final Map<UUID, Shot> SHOTS = new HashMap<>();
    public static boolean ammo(ItemStack s) { return s.is(Items.COBBLESTONE) || s.is(Items.COBBLED_DEEPSLATE) || s.is(Items.GRAVEL) || s.is(Items.SNOWBALL) || s.is(Items.EGG); }
    /**
     * Caps each player at four tracked shots by scanning all shots.
     */
    public static boolean room(ServerPlayer p) { return SHOTS.values().stream().filter(s -> s.owner == p).count() < 4; }

    public static boolean launch(ServerPlayer p, ItemStack expected, Vec3 aim) {
        // The held stack must match expected in item and components, so a swap after the request
        // aborts the launch.
        if (!room(p) || !ammo(p.getMainHandItem()) || !ItemStack.isSameItemSameComponents(expected, p.getMainHandItem()) || p.getMainHandItem().isEmpty()) return false;
        // The body carries a one-count copy, so the held stack is untouched unless the spawn
        // succeeds.
        Snowball body = new Snowball(p.level(), p, p.getMainHandItem().copyWithCount(1));
        body.getPersistentData().putBoolean(MARK, true);
        body.shoot(aim.x, aim.y, aim.z, 1.25F, 0);
        // One item is removed only after the entity has joined the level, so a failed spawn costs
        // nothing.
        if (!p.level().addFreshEntity(body)) return false;
        p.getMainHandItem().shrink(1);
        // Lifetime is 80 units of RevampSupport.now; the path starts at the spawn point with zero
        // distance travelled.
        SHOTS.put(body.getUUID(), new Shot(p, body, PlayerService.state(p).epoch(), RevampSupport.now(p) + 80, p.level(), new Vec3[]{body.position()}, new double[1]));
        SkillFeedback.resolved(p, "revamp_gigante_crepusculo_golpe");
        return true;
    }

    private static boolean permitted(Shot s, Vec3 to) {
        double length = s.previous[0].distanceTo(to);
        // Rejects one segment over 8 blocks or a total path over 16; for example, travelled 12
        // plus a segment of 5 gives 17, which is rejected.
        if (length > 8 || s.travelled[0] + length > 16) return false;
        // Samples every eighth of a block: a length of 2.5 gives 20 steps and 21 points, both ends
        // included; a zero length still checks one step.
        int steps = Math.max(1, (int) Math.ceil(length * 8));
        for (int i = 0; i <= steps; i++) {
            var at = BlockPos.containing(s.previous[0].lerp(to, i / (double) steps));
            // Each sampled block must be loaded, inside the world border and usable by the owner.
            if (!s.owner.level().hasChunkAt(at) || !s.owner.level().getWorldBorder().isWithinBounds(at) || !WorldService.mayUse(s.owner, at)) return false;
        }
        return true;
    }

    public static void tick(ServerPlayer p) {
        // Iterates a copy because discard removes entries from SHOTS.
        for (Shot s : List.copyOf(SHOTS.values())) {
            if (s.owner != p) continue;
            if (!s.valid() || !permitted(s, s.body.position())) { discard(s); continue; }
            // Distance and position advance only after the segment passed permitted.
            s.travelled[0] += s.previous[0].distanceTo(s.body.position()); s.previous[0] = s.body.position();
            // Shows a particle on every third tick of the owner.
            if (p.tickCount % 3 == 0) p.level().sendParticles(ParticleTypes.CRIT, s.body.getX(), s.body.getY(), s.body.getZ(), 1, 0, 0, 0, 0);
        }
    }

    @SubscribeEvent public static void impact(ProjectileImpactEvent e) {
        Shot s = SHOTS.get(e.getEntity().getUUID());
        if (s == null) return;
        // Every tracked shot ends here, whether it hits or not.
        e.setCanceled(true); Vec3 at = e.getRayTraceResult().getLocation();
        // Validity is computed before discard, since valid needs body.isAlive to be true.
        boolean valid = s.valid() && permitted(s, at); discard(s);
        if (valid && e.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof LivingEntity target && MartialPowers.manualTarget(s.owner, target)) {
            float before = target.getHealth();
            MartialPowers.physical("revamp_gigante_crepusculo_golpe", () -> target.hurtServer(s.owner.level(), s.owner.level().damageSources().thrown(s.body, s.owner), 5.2F));
            // Damage dealt is the drop in health, never below zero, so feedback is skipped when
            // nothing was lost.
            float dealt = Math.max(0, before - target.getHealth());
            if (dealt > 0) SkillFeedback.impact(s.owner, "revamp_gigante_crepusculo_golpe", target, dealt);
        }
    }

    // Marked stones are never restored from disk
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) { if (e.loadedFromDisk() && e.getEntity() instanceof Snowball body && body.getPersistentData().getBooleanOr(MARK, false)) e.setCanceled(true); }
    /**
     * Removes the entry and the world entity together.
     */
    private static void discard(Shot s) { SHOTS.remove(s.body.getUUID()); s.body.discard(); }
    public static void clear(ServerPlayer p) { for (Shot s : List.copyOf(SHOTS.values())) if (s.owner == p) discard(s); }
    public static List<Projectile> active(ServerPlayer p) { return SHOTS.values().stream().filter(s -> s.owner == p).map(s -> (Projectile) s.body).toList(); }
    private MartialProjectiles() {}
}
