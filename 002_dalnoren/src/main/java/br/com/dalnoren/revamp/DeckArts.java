/*
 * Manages one rope line per player: a cast throws a hook, impact attaches the line to a living
 * entity or anchors it to a block, and each later cast pulls along it. The hook is a snowball
 * shown as a hook when the hand is empty, or a copy of the held trident. All state lives in LINES,
 * which cast fills and clear empties. Tick, pull and impact drop any line that fails valid, and
 * the cut, logout and clone handlers drop lines too. A player who controls a boat steers or brakes
 * it instead of casting. Events reach the handlers only after register runs.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Rope line cast from a trident or an empty hand, used to pull, rescue or steer a boat. */
public final class DeckArts {
  /**
   * A line has three states. It is in flight while body and anchor are both null, attached once
   * body is set, and anchored once anchor is set. Only impact moves it out of flight.
   */
  private static final class Line {
    final RevampRuntime.Context context;
    final Projectile shot;
    final boolean rescue;
    final Vec3 origin;
    final long until;
    LivingEntity body;
    Vec3 anchor;
    /**
     * The line expires 160 ticks after the cast, and valid enforces this deadline. The origin is
     * recorded but is not read by any code in this class.
     */
    Line(ServerPlayer p, Projectile shot, boolean rescue) { context = RevampRuntime.Context.capture(p); this.shot = shot; this.rescue = rescue; origin = p.position(); until = RevampSupport.now(p) + 160; }
  }
  /**
   * Each player holds at most one line, and casting again replaces it. A player's entry is
   * cleared on logout or when the player object is replaced.
   */
  private static final Map<ServerPlayer, Line> LINES = new WeakHashMap<>();
  public static void register() { NeoForge.EVENT_BUS.register(DeckArts.class); }
  static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(Component.translatable("lotm.deck." + key, args)); }
  public static boolean supports(ServerPlayer p) { return RevampModules.acquired(PlayerService.state(p), "revamp_tirano_conves"); }
  public static boolean busy(ServerPlayer p) { return false; }
  /**
   * True from a successful cast until clear removes the entry.
   */
  public static boolean sustained(ServerPlayer p) { return LINES.containsKey(p); }
  /**
   * Returns false only for a different ability id. Every other path, including refusals, returns
   * true, so the caller treats the cast as handled. The order of checks matters: boat control
   * comes first, then an existing line (shift cuts it, otherwise it pulls), and only then is a new
   * line thrown.
   */
  public static boolean cast(ServerPlayer p, String id) { if (!id.equals("revamp_tirano_conves")) return false; if (!ArcaneGeometry.canCast(p, id)) { RevampSupport.tell(p, "unavailable"); return true; }
    if (p.getVehicle() instanceof AbstractBoat boat && boat.getControllingPassenger() == p) { steer(p, boat, p.isShiftKeyDown()); return true; }
    Line link = LINES.get(p); if (link != null) { if (p.isShiftKeyDown()) { clear(p); say(p, "off"); } else pull(p, link); return true; }
    // The condition groups as (not rescue and no trident) or no string. One string is therefore
    // needed for both kinds of line.
    boolean rescue = p.getMainHandItem().isEmpty(); if (!rescue && !p.getMainHandItem().is(net.minecraft.world.item.Items.TRIDENT) || ArcaneGeometry.count(p, net.minecraft.world.item.Items.STRING) < 1) { say(p, "equipment"); return true; }
    CharacterState c = PlayerService.state(p); if (c.cooldownRemaining(id, RevampSupport.now(p)) > 0) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; }
    Projectile shot = rescue ? new net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball(p.level(), p, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.SNOWBALL)) : new net.minecraft.world.entity.projectile.arrow.ThrownTrident(p.level(), p, p.getMainHandItem().copyWithCount(1));
    // The rescue hook is shown as a stick carrying the custom deck_hook model.
    if (rescue) { net.minecraft.world.item.ItemStack art = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.STICK); art.set(net.minecraft.core.component.DataComponents.ITEM_MODEL, net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "deck_hook")); ((net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball) shot).setItem(art); }
    // The persistent flag is true only for rescue hooks, so staleHook removes only those after a
    // reload.
    shot.shoot(p.getLookAngle().x, p.getLookAngle().y, p.getLookAngle().z, rescue ? 1.4F : 2.0F, 0); shot.getPersistentData().putBoolean("lotm_deck_hook", rescue);
    // If spawning is refused, the shot is discarded before any trident or string is used up.
    if (!ArcaneGeometry.allowed(p, p.getEyePosition(), shot.position().add(shot.getDeltaMovement())) || !p.level().addFreshEntity(shot)) { shot.discard(); return true; }
    if (!rescue) p.getMainHandItem().shrink(1); ArcaneGeometry.take(p, net.minecraft.world.item.Items.STRING, 1); LINES.put(p, new Line(p, shot, rescue)); say(p, rescue ? "rescue_cast" : "cast"); return true; }
  /**
   * Speed is capped at 0.45 and half of it is added along the horizontal look direction. For
   * example, an old horizontal speed of 0.6 gives 0.5 × old plus 0.225 along the aim. A brake
   * keeps a quarter of the old velocity. A blocked or colliding move is dropped without a message.
   */
  private static void steer(ServerPlayer p, AbstractBoat boat, boolean brake) { Vec3 old = boat.getDeltaMovement(); Vec3 aim = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize(); double speed = Math.min(0.45, old.horizontalDistance()); Vec3 v = brake ? old.scale(0.25) : old.scale(0.5).add(aim.scale(speed * 0.5)); if (ArcaneGeometry.allowed(p, boat.position(), boat.position().add(v)) && p.level().noCollision(boat, boat.getBoundingBox().move(v))) { boat.setDeltaMovement(v); boat.syncVelocity = true; say(p, brake ? "brake" : "steer"); } }
  /**
   * The line's end is the body 0.7 above its feet, else the anchor, else the flying shot. It must
   * stay within 16 blocks (256 is the squared distance) and before the deadline. A rescue body
   * must also still consent.
   */
  private static boolean valid(ServerPlayer p, Line l) { Vec3 end = l.body == null ? (l.anchor == null ? l.shot.position() : l.anchor) : l.body.position().add(0, 0.7, 0); return l.context.valid(p) && supports(p) && !RevampLaw.blocks(p, "revamp_tirano_conves") && !RevampTransfers.blocked(p, "revamp_tirano_conves") && RevampSupport.now(p) < l.until && p.position().distanceToSqr(end) <= 256 && ArcaneGeometry.allowed(p, p.position(), end) && (l.body == null || l.body.isAlive() && l.body.level() == p.level() && (!l.rescue || MentalPowers.consent(p, l.body))); }
  /**
   * A line still in flight gives "flying" and stays in place.
   */
  private static void pull(ServerPlayer p, Line l) { if (!valid(p, l)) { clear(p); say(p, "off"); return; } if (l.body == null && l.anchor == null) { say(p, "flying"); return; }
    // The cooldown is read here but never set anywhere in this class.
    CharacterState c = PlayerService.state(p); if (c.cooldownRemaining("revamp_tirano_conves", RevampSupport.now(p)) > 0) { RevampSupport.tell(p, "denied", "COOLDOWN"); return; }
    // Without a body the owner is drawn to the anchor, only while in water;
    // an ordinary line pulls only small, ordinary enemies.
    net.minecraft.world.entity.LivingEntity moving = l.body == null ? p : l.body; Vec3 end = l.body == null ? l.anchor : p.position(); if ((l.body == null && !p.isInWater()) || (l.body != null && !l.rescue && (!MartialPowers.enemy(p, l.body) || !ArcaneGeometry.ordinaryTarget(p, l.body) || l.body.getBbWidth() > 1.1 || l.body.getBbHeight() > 2.4))) { say(p, "heavy"); return; } if (!ArcaneGeometry.line(p, p.getEyePosition(), moving == p ? end : moving.getEyePosition())) { clear(p); say(p, "off"); return; } Vec3 move = end.subtract(moving.position()).normalize().scale(l.rescue ? 0.5 : 0.35)
      .add(0, 0.12, 0); if (!ArcaneGeometry.allowed(p, moving.position(), moving.position().add(move)) || !p.level().noCollision(moving, moving.getBoundingBox().move(move))) { say(p, "blocked"); return; } if (!ArcaneGeometry.charge(p, "revamp_tirano_conves", l.rescue ? 3.0 : 0)) return; moving.setDeltaMovement(moving.getDeltaMovement().scale(0.4).add(move)); moving.syncVelocity = true; say(p, "pulled"); }
  /**
   * The entries are copied because clear changes the map while the loop runs. The loop returns at
   * the first line that owns the projectile.
   */
  @SubscribeEvent public static void impact(ProjectileImpactEvent event) { for (Map.Entry<ServerPlayer, Line> entry : List.copyOf(LINES.entrySet())) { ServerPlayer p = entry.getKey(); Line l = entry.getValue(); if (l.shot != event.getProjectile()) continue;
    // Rescue impacts are always cancelled, so the hook never hits anything. Ordinary trident hits
    // go ahead as normal. On a block, the anchor sits 0.03 out from the face that was hit, so it
    // does not lie inside the block.
    if (!valid(p, l)) { if (l.rescue) event.setCanceled(true); clear(p); return; } if (l.rescue) event.setCanceled(true); if (event.getRayTraceResult() instanceof EntityHitResult hit) { if (hit.getEntity() instanceof LivingEntity e && RevampSupport.visible(p, e, 16) && (l.rescue ? MentalPowers.consent(p, e) : MartialPowers.enemy(p, e))) { l.body = e; if (l.rescue) l.shot.discard(); say(p, "attached"); } else clear(p); } else if (event.getRayTraceResult() instanceof BlockHitResult b) { if (l.rescue) { clear(p); return; } l.anchor = b.getLocation().add(b.getDirection().getUnitVec3().scale(0.03)); say(p, "anchor"); } return; } }
  // Shears used on a roped entity or a line owner cut every line touching it.
  @SubscribeEvent public static void cut(PlayerInteractEvent.EntityInteract event) { if (!(event.getEntity() instanceof ServerPlayer who) || !event.getItemStack().is(net.minecraft.world.item.Items.SHEARS) || who.distanceToSqr(event.getTarget()) > 16 || !br.com.dalnoren.world.WorldService.mayUse(who, event.getTarget().blockPosition())) return; for (var pair : List.copyOf(LINES.entrySet())) if (pair.getKey() == event.getTarget() || pair.getValue().body == event.getTarget()) { clear(pair.getKey()); event.setCanceled(true); event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS); say(who, "cut"); } }
  /**
   * Only entities loaded from disk are checked. A rescue hook saved with the world therefore never
   * comes back without its line.
   */
  @SubscribeEvent public static void staleHook(EntityJoinLevelEvent e) { if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_deck_hook", false)) { e.setCanceled(true); e.getEntity().discard(); } }
  // A player who logs out or is replaced on respawn leaves no line behind.
  @SubscribeEvent public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
  @SubscribeEvent public static void cloned(PlayerEvent.Clone e) { if (e.getOriginal() instanceof ServerPlayer p) clear(p); }
  /** Secondary use brakes a boat the player is steering. */
  public static void secondary(ServerPlayer p, String id) { if (id.equals("revamp_tirano_conves") && p.getVehicle() instanceof AbstractBoat b && b.getControllingPassenger() == p) steer(p, b, true); }
  /**
   * Line of sight is checked only once the line is attached or anchored. A hook in flight only
   * needs to stay alive. The rope is drawn every fourth tick, from chest height to the end point.
   */
  public static void tick(ServerPlayer p) { Line l = LINES.get(p); if (l == null) return; if (!valid(p, l) || l.anchor == null && l.body == null && !l.shot.isAlive()) { clear(p); return; } Vec3 end = l.body != null ? l.body.position().add(0, 0.7, 0) : (l.anchor != null ? l.anchor : l.shot.position()); if ((l.anchor != null || l.body != null) && !ArcaneGeometry.line(p, p.getEyePosition(), end)) { clear(p); return; } if (RevampSupport.now(p) % 4 == 0) ArcaneGeometry.particles(p, p.position().add(0, 0.8, 0), end, 0xA69570); }
  /**
   * Writes only whether a line exists, under "deck.rope".
   */
  public static void snapshot(ServerPlayer p, JsonObject out) { JsonObject o = new JsonObject(); o.addProperty("rope", LINES.containsKey(p)); out.add("deck", o); }
  /**
   * The reported cost matches the charge in pull: 3 for a rescue line, 0 otherwise.
   */
  public static void describe(ServerPlayer p, String id, JsonObject row) { if (id.equals("revamp_tirano_conves")) row.addProperty("cost", LINES.containsKey(p) && LINES.get(p).rescue ? 3 : 0); }
  public static void cancel(ServerPlayer p) { clear(p); }
  /**
   * Only the rescue snowball is discarded. A thrown trident stays in the world when its line ends.
   */
  public static void clear(ServerPlayer p) { Line l = LINES.remove(p); if (l != null && l.rescue) l.shot.discard(); }
  private DeckArts() {}
}
