/*
 * Casts five powers through a Mob host that a player controls, and keeps each running effect going
 * or tears it down from the level tick. cast checks the full permission test in valid and the
 * host's cooldown, then hands off to a routine per power. Each routine checks geometry first,
 * spawns any entity, and only then charges through pay, discarding the spawn if payment fails.
 * Running effects live in four static collections, and each stores the owner's epoch from creation
 * so that a later epoch change invalidates it. The impact, incoming-damage and tick handlers check
 * the owner again before acting, while clear, the server-stopping handler and the disk-load filter
 * remove leftovers.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class BizarroPowers {
    /**
     * One castable power: cost is the spirituality charged by pay, and cooldown is the number of
     * ticks pay adds to the current time to form the host's cooldown deadline.
     */
    public record Definition(String id, double cost, int cooldown, int worms) {}

    public static final String AIR = "air_cannon";
    public static final String JUMP = "flame_jump";
    public static final String ILLUSION = "illusion";
    public static final String PAPER = "paper_substitute";
    public static final String FLAME = "flame_manipulation";

    /**
     * Lookup order for get; the ids are distinct, so the first match is the only one. Example:
     * air_cannon costs 12.0 and locks the host for 40 ticks.
     */
    private static final List<Definition> DEFINITIONS = List.of(
            new Definition(AIR, 12.0, 40, 1),
            new Definition(JUMP, 18.0, 120, 1),
            new Definition(ILLUSION, 16.0, 160, 1),
            new Definition(PAPER, 20.0, 400, 1),
            new Definition(FLAME, 14.0, 80, 1));
    /**
     * Prefix of a host persistent-data key that holds an absolute tick deadline for one power,
     * formed as this prefix followed by the power id.
     */
    private static final String CD = "lotm_bizarro_power_cd_";
    /**
     * Flag put on every projectile, stage image and paper doll this class spawns; loaded uses it
     * to refuse such entities when a saved chunk brings them back, because the tracking
     * collections are not saved.
     */
    private static final String TRANSIENT = "lotm_bizarro_power_visual";

    /**
     * Live projectile record; the Snowball only carries the shot, damage is dealt in impact, and
     * the distance flown is measured each tick so the shot can be cut off at its range.
     */
    private static final class Shot {
        final ServerPlayer owner;
        final Mob host;
        final String power;
        final Snowball body;
        /**
         * epoch is captured so that valid fails once the owner's epoch moves on; until allows 60
         * ticks of flight from creation.
         */
        final long epoch;
        final long until;
        final double range;
        /**
         * last is the position at the previous check and travelled is the summed path length so
         * far; tick and impact both measure the new leg from last.
         */
        Vec3 last;
        double travelled;

        Shot(ServerPlayer owner, Mob host, String power, Snowball body) {
            this.owner = owner;
            this.host = host;
            this.power = power;
            this.body = body;
            this.epoch = PlayerService.state(owner).epoch();
            this.until = now(owner) + 60;
            // Must match the range that projectile used when the shot was aimed.
            this.range = power.equals(AIR) ? 48.0 : 32.0;
            this.last = body.position();
        }
    }

    /**
     * Illusion state for one host: the stage images that spawned and the mobs they pulled away,
     * lasting 120 ticks from creation.
     */
    private static final class Scene {
        final ServerPlayer owner;
        final Mob host;
        final long epoch;
        final long until;
        final Vec3 anchor;
        final List<StageImage> images = new ArrayList<>();
        /**
         * Maps each lured mob to the target it had before it was lured, possibly null, so end can
         * give that target back; weak keys let a collected mob drop out without explicit removal.
         */
        final Map<Mob, LivingEntity> lures = new WeakHashMap<>();

        Scene(ServerPlayer owner, Mob host) {
            this.owner = owner;
            this.host = host;
            this.epoch = PlayerService.state(owner).epoch();
            this.until = now(owner) + 120;
            this.anchor = host.position();
        }
    }

    /**
     * A paper substitute armed on a host: the spot it will swap to and the doll display marking
     * that spot, valid until the until tick.
     */
    private record Guard(ServerPlayer owner, Mob host, long epoch, long until, Vec3 destination,
                         Display.ItemDisplay image) {}

    /**
     * Purely visual particle trail between player and host that runs 20 ticks from started;
     * returning flips the direction to host-to-player.
     */
    private record Transfer(ServerPlayer owner, LivingEntity host, long epoch, long started,
                            boolean returning) {}

    /**
     * Keyed by projectile UUID so that impact can find a shot from the event's entity.
     */
    private static final Map<UUID, Shot> SHOTS = new HashMap<>();
    /**
     * Keyed by host UUID, so each host holds at most one scene; GUARDS is keyed the same way.
     */
    private static final Map<UUID, Scene> SCENES = new HashMap<>();
    private static final Map<UUID, Guard> GUARDS = new HashMap<>();
    /**
     * Plain list; transfer caps it at 64 entries, with at most 4 per player.
     */
    private static final List<Transfer> TRANSFERS = new ArrayList<>();

    public static List<Definition> definitions() {
        return DEFINITIONS;
    }

    /**
     * Linear search over the definitions; an unknown id returns null, which cast treats as a
     * failed cast.
     */
    public static Definition get(String id) {
        return DEFINITIONS.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Ticks left before the power can be used again: the stored deadline minus the overworld game
     * time, clamped at zero. A host without the key reads 0 and is ready. Example: deadline 1040
     * at time 1000 gives 40.
     */
    public static long remaining(Mob host, String id) {
        return Math.max(0L, host.getPersistentData().getLongOr(CD + id, 0L)
                - host.level().getServer().overworld().getGameTime());
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(BizarroPowers.class);
    }

    /**
     * Drops the request silently when the global cap of 64 or the per-player cap of 4 is reached,
     * or when the pair fails transferValid. This method only bursts particles at the player; tick
     * draws the trail itself.
     */
    public static void transfer(ServerPlayer player, LivingEntity host, boolean returning) {
        if (TRANSFERS.size() >= 64 || TRANSFERS.stream()
                .filter(transfer -> transfer.owner == player).count() >= 4 || !transferValid(player, host)) return;
        TRANSFERS.add(new Transfer(player, host, PlayerService.state(player).epoch(), now(player), returning));
        // These particle sets are respectively the owner's face and both hands.
        Vec3 face = player.getEyePosition().add(player.getLookAngle().scale(.25));
        // Crossing the look vector with world up gives a sideways axis. Scaled to 0.3, it offsets
        // the two hand points left and right of a spot half a block below the eyes and 0.4
        // forward.
        Vec3 right = player.getLookAngle().cross(new Vec3(0, 1, 0)).normalize().scale(.3);
        for (Vec3 hand : List.of(face,
                player.getEyePosition().add(0, -.5, 0).add(player.getLookAngle().scale(.4)).add(right),
                player.getEyePosition().add(0, -.5, 0).add(player.getLookAngle().scale(.4)).subtract(right))) {
            player.level().sendParticles(ParticleTypes.ENCHANT, hand.x, hand.y, hand.z,
                    5, .07, .09, .07, .02);
        }
    }

    /**
     * A looser check than valid, with no epoch, grant or silence test. Both entities must be alive
     * in one level within 150 blocks (22500 is 150 squared), the host must be the player's
     * marionette, its chunk must be loaded, and the player must be allowed to use its position.
     */
    private static boolean transferValid(ServerPlayer player, LivingEntity host) {
        return player.isAlive() && !player.isRemoved() && player.level().players().contains(player)
                && host.isAlive() && !host.isRemoved() && host.level() == player.level()
                && player.distanceToSqr(host) <= 22500.0
                && BizarroMarionettes.owned(player, host)
                && player.level().hasChunkAt(host.blockPosition())
                && WorldService.mayUse(player, host.blockPosition());
    }

    /**
     * Cooldown deadlines written by pay and the lifetimes of shots, scenes, guards and trails all
     * come from this clock.
     */
    private static long now(ServerPlayer player) {
        return RevampSupport.now(player);
    }

    /**
     * Full permission test behind every cast and every upkeep of a running effect. Both entities
     * must be alive in one level and the owner must not be uncontrolled. The epoch must be
     * unchanged, the ability acquired and this power granted on an active marionette. Both
     * positions must be usable, the mapped base ability must not be barred by law or transfer, and
     * neither entity may have a spell-silence deadline later than now.
     */
    private static boolean valid(ServerPlayer p, Mob host, String id, long epoch) {
        return p.isAlive() && !p.isRemoved() && p.level().players().contains(p)
                && host.isAlive() && !host.isRemoved() && p.level() == host.level()
                && !OccultService.state(p).uncontrolled()
                && PlayerService.state(p).epoch() == epoch
                && BizarroAbilities.acquired(PlayerService.state(p))
                && BizarroMarionettes.granted(p, host, id)
                && BizarroMarionettes.active(p, host)
                && WorldService.mayUse(p, p.blockPosition()) && WorldService.mayUse(p, host.blockPosition())
                && !RevampLaw.blocks(p, baseAbility(id))
                && !RevampTransfers.blocked(p, baseAbility(id))
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= now(p)
                && host.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= now(p);
    }

    /**
     * Maps each power to the ability id checked against law and transfer blocks. Both flame powers
     * share one id, and any unlisted id, air_cannon included, falls to the default.
     */
    private static String baseAbility(String id) {
        return switch (id) {
            case JUMP, FLAME -> "revamp_fool_chamas";
            case ILLUSION -> "revamp_fool_ilusao";
            case PAPER -> "revamp_fool_substituto";
            default -> "revamp_fool_ar";
        };
    }

    /**
     * Validates with the player's current epoch, so the epoch test always passes here and only
     * matters for later checks on running effects. Each branch charges only after its own checks
     * pass, and the jump branch takes the charge back if the teleport itself fails.
     */
    public static boolean cast(ServerPlayer p, Mob host, String id, LivingEntity target) {
        Definition d = get(id);
        if (d == null || !valid(p, host, id, PlayerService.state(p).epoch())
                || remaining(host, id) > 0) return false;
        if (id.equals(AIR) || id.equals(FLAME)) return projectile(p, host, d, target);
        if (id.equals(JUMP)) return jump(p, host, d, target);
        if (id.equals(ILLUSION)) return illusion(p, host, d);
        if (id.equals(PAPER)) return paper(p, host, d);
        return false;
    }

    /**
     * The spirituality check comes first, then OccultService.pay. Only on success is the cooldown
     * deadline written as now plus the cooldown, so flame_jump cast at time 500 becomes ready at
     * 620.
     */
    private static boolean pay(ServerPlayer p, Mob host, Definition d) {
        if (PlayerService.state(p).spirituality() < d.cost || !OccultService.pay(p, d.cost)) return false;
        host.getPersistentData().putLong(CD + d.id, now(p) + d.cooldown);
        return true;
    }

    /**
     * Samples the segment twice per block, both ends included, and fails at the first sample that
     * lies in an unloaded chunk, outside the world border or where the player may not act.
     * Example: 10 blocks gives 20 steps and 21 samples. Beyond 128 blocks more than 256 steps
     * would be needed, and the path is refused outright. A zero-length segment still takes one
     * step.
     */
    public static boolean allowedPath(ServerPlayer p, Vec3 start, Vec3 end) {
        double distance = start.distanceTo(end);
        int steps = Math.max(1, (int) Math.ceil(distance * 2.0));
        if (steps > 256) return false;
        for (int i = 0; i <= steps; i++) {
            BlockPos cell = BlockPos.containing(start.lerp(end, (double) i / steps));
            if (!p.level().hasChunkAt(cell) || !p.level().getWorldBorder().isWithinBounds(cell)
                    || !WorldService.mayUse(p, cell)) return false;
        }
        return true;
    }

    private static boolean allowed(ServerPlayer p, Vec3 start, Vec3 end) {
        return allowedPath(p, start, end);
    }

    /**
     * Posts the event so other handlers can veto or redirect the teleport. A redirect also counts
     * as refusal, because the target must stay within 0.001 blocks (1.0E-6 squared) of the
     * requested point. An entity that is not in a ServerLevel is always refused.
     */
    public static boolean teleportAllowed(Entity entity, Vec3 destination) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        EntityTeleportEvent event = new EntityTeleportEvent(
                entity, level, destination.x, destination.y, destination.z);
        NeoForge.EVENT_BUS.post(event);
        return !event.isCanceled() && event.getTarget().distanceToSqr(destination) < 1.0E-6;
    }

    /**
     * Needs both the region rules along the whole segment and a block ray that hits nothing;
     * fluids are ignored.
     */
    private static boolean line(ServerPlayer p, Entity host, Vec3 a, Vec3 b) {
        return allowed(p, a, b) && p.level().clip(new ClipContext(
                a, b, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, host)).getType() == HitResult.Type.MISS;
    }

    /**
     * A null target fails here, so projectile skips this call when there is no target. The range
     * is compared squared.
     */
    private static boolean target(ServerPlayer p, Mob host, LivingEntity target, double range) {
        return target != null && InfectedControl.mayAttack(p, host, target)
                && host.distanceToSqr(target) <= range * range
                && !BizarroMarionettes.owned(p, target)
                && line(p, host, host.getEyePosition(), target.getEyePosition());
    }

    /**
     * Checks the target, the cap of 8 shots per owner and the muzzle line before spawning. It
     * spawns before paying so a refused spawn costs nothing, and it discards the snowball if
     * payment then fails.
     */
    private static boolean projectile(ServerPlayer p, Mob host, Definition d, LivingEntity target) {
        double range = d.id.equals(AIR) ? 48.0 : 32.0;
        if (target != null && !target(p, host, target, range)) return false;
        if (SHOTS.values().stream().filter(shot -> shot.owner == p).count() >= 8) return false;
        Vec3 direction = target == null ? host.getLookAngle()
                : target.getEyePosition().subtract(host.getEyePosition()).normalize();
        // Puts the muzzle clear of the host's own box, at 0.6 of its width but at least 0.35
        // blocks out. For example, width 0.9 puts the muzzle 0.54 ahead of the eyes.
        Vec3 muzzle = host.getEyePosition().add(direction.scale(
                Math.max(.35, host.getBbWidth() * .6)));
        if (!line(p, host, host.getEyePosition(), muzzle)) return false;
        Snowball ball = new Snowball(p.level(), host,
                new ItemStack(d.id.equals(AIR) ? Items.WIND_CHARGE : Items.BLAZE_POWDER));
        ball.setPos(muzzle);
        // Without gravity the shot flies straight along the aimed direction. Speed is 2.5 for air
        // and 1.6 for flame, with zero spread.
        ball.setNoGravity(true);
        ball.getPersistentData().putBoolean(TRANSIENT, true);
        ball.shoot(direction.x, direction.y, direction.z, d.id.equals(AIR) ? 2.5F : 1.6F, 0.0F);
        if (!p.level().addFreshEntity(ball)) return false;
        if (!pay(p, host, d)) {
            ball.discard();
            return false;
        }
        SHOTS.put(ball.getUUID(), new Shot(p, host, d.id, ball));
        ArcaneGeometry.particles(p, p.getEyePosition(), host.getEyePosition(), 0xB9B0D2);
        return true;
    }

    /**
     * Accepts a destination only if the path there is usable and the block under the feet is
     * loaded, sturdy on top and not magma. The host's box must fit there with no block collision
     * and no other living entity, and teleport law must allow both ends. Every block cell the
     * moved box touches must also be loaded, usable, without fluid and free of fire.
     */
    private static boolean safe(ServerPlayer p, Mob host, Vec3 destination) {
        AABB localBox = host.getBoundingBox();
        // Shifts the host's current box by the move offset, so the fit checks use the host's real
        // size.
        AABB box = localBox.move(destination.subtract(host.position()));
        BlockPos feet = BlockPos.containing(destination);
        if (!allowed(p, host.position(), destination)
                || !p.level().hasChunkAt(feet.below())
                || !p.level().getBlockState(feet.below()).isFaceSturdy(
                        p.level(), feet.below(), Direction.UP)
                || p.level().getBlockState(feet.below()).is(Blocks.MAGMA_BLOCK)
                || !p.level().noCollision(host, box)
                || !p.level().getEntities(host, box,
                        entity -> entity instanceof LivingEntity && entity.isAlive()).isEmpty()
                || RevampLaw.teleportBlocked(p, host.position())
                || RevampLaw.teleportBlocked(p, destination)) {
            return false;
        }
        // Corner cells of the moved box; betweenClosed walks every cell between them, both corners
        // included.
        BlockPos floor = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos ceiling = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos cell : BlockPos.betweenClosed(floor, ceiling)) {
            if (!p.level().hasChunkAt(cell) || !WorldService.mayUse(p, cell)
                    || !p.level().getFluidState(cell).isEmpty()
                    || p.level().getBlockState(cell).is(Blocks.FIRE)
                    || p.level().getBlockState(cell).is(Blocks.SOUL_FIRE)) return false;
        }
        return true;
    }

    /**
     * Marches from the host's eyes in quarter-block steps, up to 96 blocks, looking for fire or
     * soul fire. The march stops early at the first point whose path is disallowed, or at a block
     * with a collision shape.
     */
    private static boolean jump(ServerPlayer p, Mob host, Definition d, LivingEntity target) {
        Vec3 start = host.getEyePosition();
        Vec3 direction = target == null ? host.getLookAngle()
                : target.getEyePosition().subtract(start).normalize();
        BlockPos flame = null;
        for (double distance = 0.25; distance <= 96.0; distance += 0.25) {
            Vec3 point = start.add(direction.scale(distance));
            BlockPos cell = BlockPos.containing(point);
            if (!allowed(p, start, point)) break;
            BlockState state = p.level().getBlockState(cell);
            // Fire is tested first, so a fire cell is reported as the flame even where the
            // collision test would also stop the march.
            if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                flame = cell;
                break;
            }
            if (!state.getCollisionShape(p.level(), cell).isEmpty()) break;
        }
        if (flame == null) return false;
        Vec3 destination = null;
        // Tries the neighbours in horizontal-plane order and takes the first that passes safe; the
        // flame cell itself is never a destination.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            Vec3 candidate = Vec3.atBottomCenterOf(flame.relative(side));
            if (safe(p, host, candidate)) {
                destination = candidate;
                break;
            }
        }
        if (destination == null || !teleportAllowed(host, destination)) return false;
        // The refund snapshot is taken before paying so a failed teleport can hand back the
        // spirituality and clear the cooldown that pay just wrote.
        OccultService.Refund refund = OccultService.refundable(p, d.cost);
        if (refund == null || !pay(p, host, d)) return false;
        Vec3 origin = host.position();
        if (!host.teleportTo(p.level(), destination.x, destination.y, destination.z,
                Set.of(), host.getYRot(), host.getXRot(), false)) {
            OccultService.refund(p, refund);
            host.getPersistentData().remove(CD + d.id);
            return false;
        }
        // Cancels the momentum and fall distance the host carried into the jump.
        host.setDeltaMovement(Vec3.ZERO);
        host.fallDistance = 0.0F;
        p.level().sendParticles(ParticleTypes.FLAME, origin.x, origin.y + 1, origin.z,
                12, 0.3, 0.5, 0.3, 0.01);
        p.level().sendParticles(ParticleTypes.FLAME, destination.x, destination.y + 1, destination.z,
                12, 0.3, 0.5, 0.3, 0.01);
        return true;
    }

    /**
     * One scene per host and at most four per owner. Three anchors sit 2.5 blocks from the host at
     * its yaw plus 0, 120 and 240 degrees. An anchor is skipped when the host cannot see the point
     * one block above it or when a 0.6 by 1.8 box there collides. The cast is paid for only if at
     * least one image spawned.
     */
    private static boolean illusion(ServerPlayer p, Mob host, Definition d) {
        if (SCENES.containsKey(host.getUUID())
                || SCENES.values().stream().filter(scene -> scene.owner == p).count() >= 4) return false;
        Scene scene = new Scene(p, host);
        double yaw = host.getYRot() * Math.PI / 180.0;
        for (int i = 0; i < 3; i++) {
            double angle = yaw + i * Math.PI * 2.0 / 3.0;
            Vec3 anchor = host.position().add(Math.cos(angle) * 2.5, 0.0, Math.sin(angle) * 2.5);
            if (!line(p, host, host.getEyePosition(), anchor.add(0, 1, 0))
                    || !p.level().noCollision(host, EntityDimensions.fixed(.6F, 1.8F)
                    .makeBoundingBox(anchor))) continue;
            StageImage image = StageImage.TYPE.get().create(p.level(), EntitySpawnReason.EVENT);
            if (image == null) continue;
            image.appearance(p.getUUID(), -1, false);
            image.snapTo(anchor.x, anchor.y, anchor.z, host.getYRot(), 0.0F);
            image.getPersistentData().putBoolean(TRANSIENT, true);
            if (p.level().addFreshEntity(image)) scene.images.add(image);
        }
        if (scene.images.isEmpty() || !pay(p, host, d)) {
            scene.images.forEach(Entity::discard);
            return false;
        }
        SCENES.put(host.getUUID(), scene);
        return true;
    }

    /**
     * Takes as the swap destination the first horizontal spot three blocks away that passes safe
     * and can be seen at the host's eye height, and marks it with a doll 0.6 above it. The guard
     * lasts 120 ticks.
     */
    private static boolean paper(ServerPlayer p, Mob host, Definition d) {
        if (GUARDS.containsKey(host.getUUID())) return false;
        Vec3 destination = null;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            Vec3 candidate = host.position().add(side.getStepX() * 3, 0, side.getStepZ() * 3);
            if (safe(p, host, candidate) && line(p, host, host.getEyePosition(),
                    candidate.add(0, host.getEyeHeight(), 0))) {
                destination = candidate;
                break;
            }
        }
        if (destination == null) return false;
        Display.ItemDisplay image = EntityTypes.ITEM_DISPLAY.create(p.level(), EntitySpawnReason.EVENT);
        if (image == null) return false;
        image.getSlot(0).set(PaperCraft.visual("doll"));
        image.snapTo(destination.add(0, .6, 0));
        image.getPersistentData().putBoolean(TRANSIENT, true);
        if (!p.level().addFreshEntity(image)) return false;
        if (!pay(p, host, d)) {
            image.discard();
            return false;
        }
        GUARDS.put(host.getUUID(), new Guard(
                p, host, PlayerService.state(p).epoch(), now(p) + 120, destination, image));
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void impact(ProjectileImpactEvent event) {
        Shot shot = SHOTS.get(event.getEntity().getUUID());
        if (shot == null) return;
        // Tracked shots never fall through to the regular projectile impact handling.
        event.setCanceled(true);
        HitResult hit = event.getRayTraceResult();
        boolean authorized = shot.body.level() == shot.host.level()
                && valid(shot.owner, shot.host, shot.power, shot.epoch)
                && allowed(shot.owner, shot.last, hit.getLocation())
                && shot.travelled + shot.last.distanceTo(hit.getLocation()) <= shot.range;
        remove(shot);
        if (!authorized || !(hit instanceof EntityHitResult found)
                || !(found.getEntity() instanceof LivingEntity victim)
                || !InfectedControl.mayAttack(shot.owner, shot.host, victim)
                || BizarroMarionettes.owned(shot.owner, victim)) return;
        boolean air = shot.power.equals(AIR);
        DamageSource source = shot.owner.level().damageSources().thrown(shot.body, shot.owner);
        // Air deals 18 and flame deals 8 through the tagged damage wrapper; knockback or burning
        // follows only a hit that landed.
        boolean hurt = PowerDamage.tagged("fool_4_spirit_worms",
                () -> victim.hurtServer(shot.owner.level(), source, air ? 18.0F : 8.0F));
        if (hurt) {
            if (air) {
                Vec3 horizontal = victim.position().subtract(shot.host.position());
                // Knockback strength is 0.9, and the direction argument is the negated offset from
                // host to victim.
                victim.knockback(.9, -horizontal.x, -horizontal.z, source, 18.0F);
            } else {
                victim.igniteForSeconds(4);
            }
        }
        Vec3 at = hit.getLocation();
        shot.owner.level().sendParticles(air ? ParticleTypes.CLOUD : ParticleTypes.FLAME,
                at.x, at.y, at.z, 10, 0.2, 0.2, 0.2, 0.03);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void substitute(LivingIncomingDamageEvent event) {
        Guard guard = GUARDS.get(event.getEntity().getUUID());
        if (guard == null || event.isCanceled() || event.getAmount() <= 0.0F
                || !PaperCraft.physical(event.getSource())) return;
        ServerPlayer owner = guard.owner;
        Mob host = guard.host;
        if (!valid(owner, host, PAPER, guard.epoch) || now(owner) >= guard.until
                || !guard.image.isAlive()
                || guard.image.level() != host.level()
                || host.distanceToSqr(guard.destination) > 36.0
                || !safe(owner, host, guard.destination)) return;
        Entity attacker = event.getSource().getEntity();
        if (attacker instanceof LivingEntity living
                && !InfectedControl.mayAttack(owner, host, living)) return;
        Vec3 destination = guard.destination;
        Vec3 origin = host.position();
        if (!teleportAllowed(host, destination)) return;
        if (!host.teleportTo(owner.level(), destination.x, destination.y, destination.z,
                Set.of(), host.getYRot(), host.getXRot(), false)) return;
        // The guard is used up only after a successful teleport.
        GUARDS.remove(host.getUUID());
        guard.image.discard();
        host.setDeltaMovement(Vec3.ZERO);
        host.fallDistance = 0.0F;
        event.setAmount(Math.max(0.0F, event.getAmount() - 8.0F));
        owner.level().sendParticles(ParticleTypes.POOF, origin.x, origin.y + 1, origin.z,
                14, 0.3, 0.5, 0.3, 0.02);
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        for (Transfer transfer : List.copyOf(TRANSFERS)) {
            if (transfer.host.level() != level) continue;
            ServerPlayer translator = transfer.owner;
            // A trail is dropped once more than 20 ticks have passed, when the owner's epoch
            // changed, or when the pair no longer passes transferValid.
            long elapsed = now(translator) - transfer.started;
            if (elapsed > 20 || PlayerService.state(translator).epoch() != transfer.epoch
                    || !transferValid(translator, transfer.host)) {
                TRANSFERS.remove(transfer);
                continue;
            }
            Vec3 start = transfer.returning ? transfer.host.getEyePosition()
                    : translator.getEyePosition();
            Vec3 end = transfer.returning ? translator.getEyePosition()
                    : transfer.host.getEyePosition();
            // Position of the trail's head along the line; for example, elapsed 10 gives progress
            // 0.5 and a tail at 0.455.
            double progress = Math.clamp(elapsed / 20.0, 0.0, 1.0);
            Vec3 point = start.lerp(end, progress);
            // A head that enters an unloaded chunk or an area the player may not use ends the
            // trail early.
            if (!level.hasChunkAt(BlockPos.containing(point))
                    || !WorldService.mayUse(translator, BlockPos.containing(point))) {
                TRANSFERS.remove(transfer);
                continue;
            }
            level.sendParticles(new DustParticleOptions(0xCEEEDC, .55F),
                    point.x, point.y, point.z, 1, 0, 0, 0, 0);
            // A sample slightly behind the head forms the trailing tail.
            Vec3 tail = start.lerp(end, Math.max(0.0, progress - .045));
            if (level.hasChunkAt(BlockPos.containing(tail))) {
                level.sendParticles(ParticleTypes.END_ROD, tail.x, tail.y, tail.z,
                        1, .015, .025, .015, 0.0);
            }
            // The last frame adds a burst at the destination and removes the trail.
            if (elapsed == 20) {
                level.sendParticles(ParticleTypes.ENCHANT, end.x, end.y, end.z,
                        8, .12, .25, .12, .04);
                TRANSFERS.remove(transfer);
            }
        }
        // Range is checked with the new leg added before that leg is recorded. For example, an air
        // shot that has travelled 45 blocks and then moves a 4-block leg exceeds 48 and is
        // removed. The leg must also pass the path rules.
        for (Shot shot : List.copyOf(SHOTS.values())) {
            if (shot.body.level() != level) continue;
            Vec3 current = shot.body.position();
            if (!shot.body.isAlive() || now(shot.owner) >= shot.until
                    || shot.body.level() != shot.host.level()
                    || !valid(shot.owner, shot.host, shot.power, shot.epoch)
                    || shot.travelled + shot.last.distanceTo(current) > shot.range
                    || !allowed(shot.owner, shot.last, current)) {
                remove(shot);
                continue;
            }
            shot.travelled += shot.last.distanceTo(current);
            shot.last = current;
            level.sendParticles(shot.power.equals(AIR) ? ParticleTypes.CLOUD : ParticleTypes.FLAME,
                    current.x, current.y, current.z, 2, 0.05, 0.05, 0.05, 0.0);
        }
        // Guards only expire here; triggering happens in substitute.
        for (Guard guard : List.copyOf(GUARDS.values())) {
            if (guard.host.level() != level) continue;
            if (!valid(guard.owner, guard.host, PAPER, guard.epoch) || now(guard.owner) >= guard.until
                    || !guard.image.isAlive() || guard.image.level() != guard.host.level()) {
                guard.image.discard();
                GUARDS.remove(guard.host.getUUID());
            }
        }
        // A scene breaks when the owner check fails, when it times out, or when any image died,
        // left the host's level, was attacked or now stands where the owner may not act.
        for (Scene scene : List.copyOf(SCENES.values())) {
            if (scene.host.level() != level) continue;
            boolean broken = !valid(scene.owner, scene.host, ILLUSION, scene.epoch)
                    || now(scene.owner) >= scene.until || scene.images.stream().anyMatch(
                            image -> !image.isAlive() || image.level() != scene.host.level()
                                    || image.getLastAttacker() != null
                                    || !WorldService.mayUse(scene.owner, image.blockPosition()));
            if (broken) {
                end(scene);
                continue;
            }
            // Luring only happens on game ticks divisible by 10.
            if (level.getGameTime() % 10 != 0) continue;
            int drawn = 0;
            for (StageImage image : scene.images) {
                image.setYRot(image.getYRot() + 15.0F);
                image.pose(false, .3F);
                level.playSound(null, image.blockPosition(), SoundEvents.STONE_STEP,
                        SoundSource.PLAYERS, .35F, 1.0F);
                // Candidates are mobs within 10 blocks of the image's box. The host, mobs without
                // AI, mobs the owner may not attack and the owner's own marionettes are left out.
                List<Mob> mobs = level.getEntitiesOfClass(Mob.class, image.getBoundingBox().inflate(10.0),
                        mob -> mob != scene.host && !mob.isNoAi()
                                && InfectedControl.mayAttack(scene.owner, scene.host, mob)
                                && !BizarroMarionettes.owned(scene.owner, mob));
                for (Mob mob : mobs) {
                    // drawn counts every mob examined, lured or not, across all images, so one
                    // pass handles at most 8 mobs per scene.
                    if (++drawn > 8) break;
                    // Only mobs already targeting the host or the owner, or lured earlier, are
                    // pulled, and only when they have a clear line to one block above the image.
                    if ((mob.getTarget() == scene.host || mob.getTarget() == scene.owner
                            || scene.lures.containsKey(mob))
                            && line(scene.owner, mob, mob.getEyePosition(),
                            image.position().add(0, 1, 0))) {
                        PathNavigation navigation = mob.getNavigation();
                        Path path = navigation.createPath(image.blockPosition(), 1);
                        if (!ArcaneGeometry.pathAllowed(scene.owner, path)) continue;
                        // putIfAbsent keeps the target from the first lure; on later passes the
                        // mob's target is null and must not overwrite it.
                        scene.lures.putIfAbsent(mob, mob.getTarget());
                        mob.setTarget(null);
                        navigation.moveTo(path, 1.0);
                    }
                }
                if (drawn > 8) break;
            }
        }
    }

    /**
     * Shared by tick, impact, clear and the stopping handler; discarding the body ends its flight.
     */
    private static void remove(Shot shot) {
        SHOTS.remove(shot.body.getUUID());
        shot.body.discard();
    }

    /**
     * Restores lured mobs. A mob that died or has since chosen a new target is left alone. Any
     * other has its navigation stopped and gets its old target back if that entity is alive in the
     * same level.
     */
    private static void end(Scene scene) {
        SCENES.remove(scene.host.getUUID());
        scene.images.forEach(Entity::discard);
        scene.lures.forEach((mob, previous) -> {
            if (!mob.isAlive() || mob.getTarget() != null) return;
            mob.getNavigation().stop();
            if (previous != null && previous.isAlive() && previous.level() == mob.level()) {
                mob.setTarget(previous);
            }
        });
    }

    /**
     * Ends every effect this player owns and discards the entities spawned for them; lured mobs
     * get their old targets back.
     */
    public static void clear(ServerPlayer player) {
        for (Shot shot : List.copyOf(SHOTS.values())) if (shot.owner == player) remove(shot);
        TRANSFERS.removeIf(transfer -> transfer.owner == player);
        for (Scene scene : List.copyOf(SCENES.values())) if (scene.owner == player) end(scene);
        for (Guard guard : List.copyOf(GUARDS.values())) {
            if (guard.owner == player) {
                guard.image.discard();
                GUARDS.remove(guard.host.getUUID());
            }
        }
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() && event.getEntity().getPersistentData()
                .getBooleanOr(TRANSIENT, false)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppingEvent event) {
        TRANSFERS.removeIf(transfer -> transfer.owner.level().getServer() == event.getServer());
        for (Shot shot : List.copyOf(SHOTS.values()))
            if (shot.owner.level().getServer() == event.getServer()) remove(shot);
        for (Scene scene : List.copyOf(SCENES.values()))
            if (scene.owner.level().getServer() == event.getServer()) end(scene);
        for (Guard guard : List.copyOf(GUARDS.values())) {
            if (guard.owner.level().getServer() == event.getServer()) {
                guard.image.discard();
                GUARDS.remove(guard.host.getUUID());
            }
        }
    }

    private BizarroPowers() {
    }
}
