/*
 * Keeps a spirituality-funded shield around each player who toggles it on, and bends projectiles
 * aimed at that player. Cast toggles the ACTIVE entry and pays the module cost up front. Tick then
 * charges 2 every 20 ticks and draws a ring of particles. The check runs both when a projectile
 * starts its tick and when it hits. Both paths go through reflect, which uses redirect for the
 * geometry. A timestamp stored on the projectile stops the two paths from reflecting the same shot
 * twice in one tick.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Sustained field that reflects projectiles headed at its owner,
 * paid for in spirituality every 20 ticks.
 */
public final class DistortionBarrier {
  public static final String ID = "revamp_black_emperor_distorcao";
  /**
   * The start of the current payment period is kept in a one-element array, so tick can update it
   * without replacing the record.
   */
  private record Shield(RevampRuntime.Context context, long[] paid) {}
  private static final Map<ServerPlayer, Shield> ACTIVE = new WeakHashMap<>();
  public static void register() { NeoForge.EVENT_BUS.register(DistortionBarrier.class); }
  public static boolean active(ServerPlayer p) { Shield s = ACTIVE.get(p); return s != null && s.context.valid(p) && RevampModules.acquired(PlayerService.state(p), ID) && PlayerService.state(p).spirituality() > 0; }
  /**
   * Toggles the shield. A second cast ends the shield and refunds nothing.
   */
  public static boolean cast(ServerPlayer p, String id) { if (!id.equals(ID)) return false; if (ACTIVE.remove(p) != null) { RevampSupport.tell(p, "distortion_off"); return true; } if (!ArcaneGeometry.canCast(p, id) || PlayerService.state(p).spirituality() < RevampModules.get(id).cost()) { RevampSupport.tell(p, "unavailable"); return true; } if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true; ACTIVE.put(p, new Shield(RevampRuntime.Context.capture(p), new long[]{RevampSupport.now(p)})); RevampSupport.tell(p, "distortion_on"); return true; }
  /**
   * When a payment leaves spirituality at zero or below, the shield is removed with no message.
   */
  public static void tick(ServerPlayer p) { Shield s = ACTIVE.get(p); if (s == null) return; if (!active(p) || RevampTransfers.blocked(p, ID)) { clear(p); return; } long t = RevampSupport.now(p); if (t - s.paid[0] >= 20) { CharacterState c = PlayerService.state(p); if (!c.spendSpirituality(2).allowed()) { clear(p); RevampSupport.tell(p, "distortion_off"); return; } PlayerService.save(p, c); s.paid[0] = t; if (c.spirituality() <= 0) { clear(p); return; } }
    // Draws eight vertical strokes on a circle of radius 1.15 around the body, slowly turning as
    // the game time advances.
    if (t % 8 == 0) { Vec3 center = p.position().add(0, 1, 0); for (int i = 0; i < 8; i++) { double a = (i + t * 0.02) * Math.PI / 4; ArcaneGeometry.particles(p, center.add(Math.cos(a) * 1.15, -0.45, Math.sin(a) * 1.15), center.add(Math.cos(a + 0.12) * 1.15, 0.45, Math.sin(a + 0.12) * 1.15), 0x9A6ED8); } } }
  /** Returns the reflected velocity for a shot entering an active barrier, or null. */
  public static Vec3 redirect(ServerLevel level, LivingEntity owner, Vec3 from, Vec3 velocity) { if (velocity.lengthSqr() < 1.0E-8) return null; for (ServerPlayer p : List.copyOf(ACTIVE.keySet())) { if (p.level() != level || !active(p) || p == owner || !WorldService.mayUse(p, net.minecraft.core.BlockPos.containing(from))) continue; if (owner != null && RevampLaw.rank(owner) < RevampLaw.rank(p)) continue; AABB field = p.getBoundingBox().inflate(1.25); Vec3 c = p.getBoundingBox().getCenter(); if (velocity.dot(c.subtract(from)) <= 0) continue; if (!field.contains(from) && field.clip(from, from.add(velocity)).isEmpty()) continue; Vec3 normal = from.subtract(c).normalize(); if (normal.lengthSqr() < 0.1) normal = velocity.normalize().scale(-1); Vec3 reflected = velocity.subtract(normal.scale(2 * velocity.dot(normal))); if (reflected.dot(normal) <= 0) reflected = normal.scale(velocity.length()); ArcaneGeometry.particles(p, from, from.add(reflected.normalize()), 0xD5ACFF); return reflected; } return null; }
  /**
   * The "lotm_distorted_at" timestamp allows at most one reflection per game tick. Pitch and yaw
   * are then set to match the new velocity, so the projectile faces the way it moves.
   */
  private static boolean reflect(Projectile shot) { if (shot.level().isClientSide() || !shot.isAlive()) return false; LivingEntity owner = shot.getOwner() instanceof LivingEntity l ? l : null; long t = shot.level().getGameTime(); if (shot.getPersistentData().getLongOr("lotm_distorted_at", Long.MIN_VALUE) == t) return false; Vec3 changed = redirect((net.minecraft.server.level.ServerLevel) shot.level(), owner, shot.position(), shot.getDeltaMovement()); if (changed == null) return false; shot.getPersistentData().putLong("lotm_distorted_at", t); shot.setDeltaMovement(changed); shot.syncVelocity = true; shot.setYRot((float) (Math.atan2(changed.x, changed.z) * 180 / Math.PI)); shot.setXRot((float) (Math.atan2(changed.y, Math.sqrt(changed.x * changed.x + changed.z * changed.z)) * 180 / Math.PI)); return true; }
  /** Checks every projectile at the start of its tick. */
  @SubscribeEvent(priority = EventPriority.HIGHEST) public static void projectileTick(net.neoforged.neoforge.event.tick.EntityTickEvent.Pre e) { if (e.getEntity() instanceof Projectile p) reflect(p); }
  /**
   * The hit on the shielded player is cancelled either when reflect succeeds now or when the shot
   * was already reflected earlier in this same tick.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST) public static void impact(ProjectileImpactEvent e) { if (e.isCanceled()) return; if (e.getRayTraceResult() instanceof EntityHitResult h && h.getEntity() instanceof ServerPlayer p && active(p) && (!(e.getProjectile().getOwner() instanceof LivingEntity l) || RevampLaw.rank(l) >= RevampLaw.rank(p)) && (reflect(e.getProjectile()) || e.getProjectile().getPersistentData().getLongOr("lotm_distorted_at", Long.MIN_VALUE) == p.level().getGameTime())) e.setCanceled(true); }
  public static void clear(ServerPlayer p) { ACTIVE.remove(p); }
  /**
   * Removes only the players whose level belongs to the server that stopped.
   */
  @SubscribeEvent public static void stopped(ServerStoppedEvent e) { ACTIVE.keySet().removeIf(p -> p.level().getServer() == e.getServer()); }
  private DistortionBarrier() {}
}
