/*
 * Lets a player open a passage through a thin wall of common blocks, one or two blocks deep, and
 * be moved to the far side. cast finds a Plan from the wall the player faces and records a Drawing
 * in DRAWING. Each tick, tickServer checks the Drawing and draws the frame in particles. It then
 * either cancels the Drawing or, once crossing has run 16 ticks, calls finish to charge and move
 * the owner. The passagem variant must be kept alive by hold, is ended by release, and offers a
 * remote view of the exit while waiting; the companhia variant crosses at once and then leaves a
 * Gate in GATES through which up to two other players can follow. Damage, logout and server
 * shutdown drop a player's entries through leave.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerMovement;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DoorPassages {
  /**
   * Entry and exit are foot positions on either side of the wall, and direction points from entry
   * into the wall. wall snapshots the blocks passed through so later checks can detect any change;
   * the compact constructor copies it into an unmodifiable map.
   */
  public record Plan(Vec3 entry, Vec3 exit, Direction direction, Map<BlockPos, BlockState> wall) {
    public Plan { wall = Map.copyOf(wall); }
    Vec3 normal() { return direction.getUnitVec3(); }
    AABB frame() { return new AABB(entry.add(-1, -0.1, -1), entry.add(1, 2.2, 1)); }
    /**
     * Tests a thin box around the entry: under 0.4 along the normal, under 0.65 sideways along the
     * horizontal perpendicular (n.z, 0, -n.x), and under 0.7 vertically, so a player must stand
     * right in the doorway.
     */
    boolean contains(ServerPlayer p) {
      var d = p.position().subtract(entry);
      var n = normal();
      return Math.abs(d.dot(n)) < 0.4 && Math.abs(d.dot(new Vec3(n.z, 0, -n.x))) < 0.65
          && Math.abs(d.y) < 0.7;
    }
  }

  /**
   * Per-caster state of one passage in progress. crossing stays -1 until the crossing countdown
   * starts; the companhia id starts it at creation, so that variant never waits for release and
   * never opens the view. heartbeat is the last tick hold was seen, and peek records that the view
   * fee was paid.
   */
  private static final class Drawing {
    final ServerPlayer owner;
    final String id;
    final Plan plan;
    final RevampRuntime.Context context;
    final long began;
    long heartbeat;
    long crossing = -1;
    boolean peek;

    Drawing(ServerPlayer p, String id, Plan plan) {
      owner = p;
      this.id = id;
      this.plan = plan;
      context = RevampRuntime.Context.capture(p);
      began = heartbeat = RevampSupport.now(p);
      if (id.equals("revamp_door_companhia")) crossing = began;
    }
  }

  /**
   * Lingering doorway left after a companhia crossing, open for 60 ticks. used holds guests
   * already moved, capped at two. touching holds players standing in the doorway; it is seeded
   * with whoever is there when the gate opens, so those players must step out and back in before
   * they count.
   */
  private static final class Gate {
    final Drawing drawing;
    final long until;
    final Set<UUID> used = new HashSet<>();
    final Set<UUID> touching = new HashSet<>();

    Gate(Drawing d) {
      drawing = d;
      until = RevampSupport.now(d.owner) + 60;
      for (var p : d.owner.level().getPlayers(candidate -> d.plan.contains(candidate))) {
        touching.add(p.getUUID());
      }
    }
  }

  /**
   * Keyed weakly by player, so entries do not keep a player object alive; each player has at most
   * one drawing and one gate.
   */
  private static final Map<ServerPlayer, Drawing> DRAWING = new WeakHashMap<>();
  private static final Map<ServerPlayer, Gate> GATES = new WeakHashMap<>();

  public static void register() { NeoForge.EVENT_BUS.register(DoorPassages.class); }
  public static boolean busy(ServerPlayer p) { return DRAWING.containsKey(p); }
  public static boolean sustained(ServerPlayer p) { return busy(p) || GATES.containsKey(p); }
  /**
   * True only while the view is paid for and crossing has not begun; the interaction handlers at
   * the end cancel actions for such players.
   */
  public static boolean peeking(ServerPlayer p) {
    var d = DRAWING.get(p);
    return d != null && d.peek && d.crossing < 0;
  }
  public static int gates(MinecraftServer server) {
    return (int) GATES.keySet().stream().filter(p -> p.level().getServer() == server).count();
  }
  private static void tell(ServerPlayer p, String key, Object... args) {
    p.sendSystemMessage(Component.translatable("lotm.passage." + key, args));
  }

  /**
   * A block qualifies only if it is a full solid cube with no block entity or fluid, has a destroy
   * speed from 0 to 3 (negative speeds, used for unbreakable blocks, fail), and is natural stone,
   * dirt, planks, a log or one of the listed masonry blocks.
   */
  static boolean ordinary(ServerLevel level, BlockPos pos) {
    var s = level.getBlockState(pos);
    if (s.hasBlockEntity() || !s.getFluidState().isEmpty() || !s.isCollisionShapeFullBlock(level, pos)) return false;
    var b = s.getBlock();
    return s.getDestroySpeed(level, pos) >= 0 && s.getDestroySpeed(level, pos) <= 3
        && (s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)
          || s.is(BlockTags.DIRT) || s.is(BlockTags.PLANKS) || s.is(BlockTags.LOGS)
          || b == Blocks.COBBLESTONE || b == Blocks.MOSSY_COBBLESTONE
          || b == Blocks.STONE_BRICKS || b == Blocks.MOSSY_STONE_BRICKS
          || b == Blocks.CRACKED_STONE_BRICKS || b == Blocks.BRICKS
          || b == Blocks.SANDSTONE || b == Blocks.RED_SANDSTONE
          || b == Blocks.CALCITE || b == Blocks.TUFF
          || b == Blocks.PACKED_MUD || b == Blocks.MUD_BRICKS);
  }

  /**
   * Casts a 4-block ray from the eyes, which must hit the side face of a block with pitch within
   * 35 degrees of level. normal is the opposite of the hit face, pointing into the wall. base is
   * the hit column at the player's foot height, with 0.05 added so that standing exactly on a
   * block top does not floor one block low.
   */
  public static Plan find(ServerPlayer p) {
    var level = p.level();
    var from = p.getEyePosition();
    var hit = level.clip(new ClipContext(from, from.add(p.getLookAngle().scale(4.0)),
        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
    if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection().getAxis() == Direction.Axis.Y
        || Math.abs(p.getXRot()) > 35) return null;
    var normal = hit.getDirection().getOpposite();
    var base = new BlockPos(hit.getBlockPos().getX(), (int) Math.floor(p.getY() + 0.05),
        hit.getBlockPos().getZ());
    var wall = new LinkedHashMap<BlockPos, BlockState>();
    // Both entry and exit sit 0.85 from a block center, which puts them 0.35 outside the wall
    // face.
    var entry = Vec3.atBottomCenterOf(base).subtract(normal.getUnitVec3().scale(0.85));
    if (!TravellerDoors.safe(p, p, entry)) return null;
    // Tries a wall one block deep, then two; each depth adds a 2-high column to the snapshot, and
    // the first depth with a safe exit wins. Example: a one-block wall gives two snapshot blocks
    // and an exit 0.35 past its far face; if that spot is unsafe, the next column is added and the
    // exit moves one block further.
    for (int depth = 0; depth < 2; depth++) {
      var cell = base.relative(normal, depth);
      for (int y = 0; y < 2; y++) {
        var at = cell.above(y);
        if (!level.hasChunkAt(at) || !ordinary(level, at) || !WorldService.mayUse(p, at)) return null;
        wall.put(at, level.getBlockState(at));
      }
      var exit = Vec3.atBottomCenterOf(cell).add(normal.getUnitVec3().scale(0.85));
      if (TravellerDoors.safe(p, p, exit)) {
        var plan = new Plan(entry, exit, normal, wall);
        return permitted(p, plan) ? plan : null;
      }
    }
    return null;
  }

  /**
   * Rechecked every tick through valid. The plan fails as soon as a wall block changes state
   * (compared by identity, as block states are shared instances), a chunk unloads, or use is
   * denied anywhere in the 3x3x3 block region around the exit.
   */
  private static boolean permitted(ServerPlayer owner, Plan plan) {
    if (RevampLaw.teleportBlocked(owner, plan.entry) || RevampLaw.teleportBlocked(owner, plan.exit)) return false;
    for (var e : plan.wall.entrySet()) if (!owner.level().hasChunkAt(e.getKey())
        || owner.level().getBlockState(e.getKey()) != e.getValue()
        || !WorldService.mayUse(owner, e.getKey())) return false;
    for (var at : BlockPos.betweenClosed(BlockPos.containing(plan.exit.add(-1, 0, -1)),
        BlockPos.containing(plan.exit.add(1, 2, 1))))
      if (!owner.level().hasChunkAt(at) || !WorldService.mayUse(owner, at)) return false;
    return true;
  }

  // The exit must be dry, free of blocks and standing on solid ground.
  private static boolean exitClear(ServerPlayer p, Plan plan) {
    // The player's current box is shifted so its feet sit at exit; standing on solid ground means
    // the same box lowered by 0.08 collides with something.
    var box = p.getBoundingBox().move(plan.exit.subtract(p.position()));
    var at = BlockPos.containing(plan.exit);
    return p.level().getFluidState(at).isEmpty() && p.level().getFluidState(at.above()).isEmpty()
        && !p.level().getBlockCollisions(p, box).iterator().hasNext()
        && !p.level().noCollision(null, box.move(0, -0.08, 0));
  }

  /**
   * Full check repeated by tickServer and payAndMove: the casting context, ownership of the
   * module, both block lists, and the plan and exit tests.
   */
  private static boolean valid(Drawing d) {
    var p = d.owner;
    return d.context.valid(p) && RevampModules.acquired(PlayerService.state(p), d.id)
        && !RevampLaw.blocks(p, d.id) && !RevampTransfers.blocked(p, d.id)
        && permitted(p, d.plan) && exitClear(p, d.plan);
  }

  /**
   * Returns false only for ids this class does not handle; a handled id always returns true, with
   * a message saying why nothing started if it fails. On success, feedback and focus run 100 ticks
   * for passagem, matching its hold limit, and 16 for companhia, matching its crossing delay.
   */
  public static boolean cast(ServerPlayer p, String id) {
    if (!id.equals("revamp_door_passagem") && !id.equals("revamp_door_companhia")) return false;
    if (busy(p) || GATES.containsKey(p)) { tell(p, "already"); return true; }
    if (!RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p), id)
        || PlayerService.channeling(p) || RevampLaw.blocks(p, id)
        || RevampTransfers.blocked(p, id)) { tell(p, "unavailable"); return true; }
    var c = PlayerService.state(p);
    if (c.cooldownRemaining(id, RevampSupport.now(p)) > 0
        || !OccultService.canPay(p, RevampModules.get(id).cost())) { tell(p, "resources"); return true; }
    var plan = find(p);
    if (plan == null) { tell(p, "unsafe"); return true; }
    DRAWING.put(p, new Drawing(p, id, plan));
    SkillFeedback.begin(p, id, id.equals("revamp_door_passagem") ? 100 : 16);
    CastingFocus.begin(p, id.equals("revamp_door_passagem") ? 100 : 16, 0.45);
    tell(p, id.equals("revamp_door_passagem") ? "drawing" : "company_drawing");
    return true;
  }

  /**
   * Must be called repeatedly: tickServer cancels a passagem drawing once more than 25 ticks pass
   * without it, as long as crossing has not begun.
   */
  public static void hold(ServerPlayer p) {
    var d = DRAWING.get(p);
    if (d != null && d.id.equals("revamp_door_passagem") && d.crossing < 0) d.heartbeat = RevampSupport.now(p);
  }

  /**
   * Without cross the drawing is cancelled; with it, the view closes and the 16-tick crossing
   * countdown starts, which finish completes.
   */
  public static void release(ServerPlayer p, boolean cross) {
    var d = DRAWING.get(p);
    if (d == null || !d.id.equals("revamp_door_passagem") || d.crossing >= 0) return;
    if (!cross) { cancel(p); return; }
    stopVisor(d); d.crossing = RevampSupport.now(p); CastingFocus.begin(p, 16, 0.45); SkillFeedback.begin(p, d.id, 16);
  }

  /**
   * Sends the close message only if the view was ever opened.
   */
  private static void stopVisor(Drawing d) {
    if (d.peek) LotmNetwork.sendVisor(d.owner, new LotmNetwork.Visor(false, d.plan.exit.x, d.plan.exit.y, d.plan.exit.z, 0, d.context.dimension()));
  }

  public static void cancel(ServerPlayer p) {
    var d = DRAWING.remove(p);
    if (d != null) { stopVisor(d); CastingFocus.clear(p); SkillFeedback.cancel(p, d.id, "lotm.passage.cancelled"); }
  }

  /**
   * Unlike cancel, also drops an open gate, silently.
   */
  public static void leave(ServerPlayer p) { cancel(p); GATES.remove(p); }

  /**
   * Moves actor, who is either the owner or a guest, while the owner pays in both cases. If any
   * check fails it returns before spending; otherwise it charges price, moves the actor, extends
   * the module cooldown only when asked, and saves the owner's state.
   */
  private static boolean payAndMove(ServerPlayer owner, ServerPlayer actor, Drawing d, double price, boolean cooldown) {
    var at = arrival(owner, actor, d.plan);
    if (!valid(d) || actor.level() != owner.level() || !actor.isAlive() || actor.isSpectator()
        || actor.isPassenger() || actor.isVehicle() || at == null || RevampLaw.teleportBlocked(actor, actor.position())
        || RevampLaw.teleportBlocked(actor, at)) return false;
    var c = PlayerService.state(owner);
    if (!OccultService.spend(owner, c, price).allowed() || !PowerMovement.move(actor, at)) return false;
    if (cooldown) c.extendCooldown(d.id, RevampSupport.now(owner) + RevampModules.get(d.id).cooldown());
    PlayerService.save(owner, c);
    return true;
  }

  /**
   * Candidate spots in order: the exit, one block further from the wall, then 1.15 to either side.
   * The first safe, unblocked spot wins, or null if none.
   */
  private static Vec3 arrival(ServerPlayer owner, ServerPlayer actor, Plan plan) {
    var n = plan.normal();
    var r = new Vec3(n.z, 0, -n.x);
    for (var at : List.of(plan.exit, plan.exit.add(n), plan.exit.add(r.scale(1.15)), plan.exit.add(r.scale(-1.15))))
      if (TravellerDoors.safe(owner, actor, at) && !RevampLaw.teleportBlocked(actor, at)) return at;
    return null;
  }

  /**
   * The drawing is removed before the checks, so a failed crossing is not retried next tick; the
   * owner must still be within 4 blocks (16 squared) of the entry.
   */
  private static void finish(Drawing d) {
    var p = d.owner;
    DRAWING.remove(p);
    stopVisor(d);
    CastingFocus.clear(p);
    if (p.position().distanceToSqr(d.plan.entry) > 16
        || !payAndMove(p, p, d, RevampModules.get(d.id).cost(), true)) {
      tell(p, "unsafe");
      return;
    }
    // Age 20 is past the 16-tick growth, so the frame is drawn whole with its top bar; a companhia
    // door also shows two seat markers.
    draw(p.level(), d.plan, 20, d.id.equals("revamp_door_companhia") ? 2 : 0);
    p.level().playSound(null, p.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.55F, 1.3F);
    SkillFeedback.success(p, d.id, p.getEyePosition());
    tell(p, "crossed");
    if (d.id.equals("revamp_door_companhia")) GATES.put(p, new Gate(d));
  }

  /**
   * Draws two posts 0.52 either side of center, at both entry and exit, with 9 points each up to
   * 2.15 high. Only the fraction age/16 of the points is shown, so the frame grows. Example: at
   * age 8, t reaches 0.5, so points 0 to 4 appear, up to 1.075 high. From age 16 a top bar of five
   * points crosses at 2.15.
   */
  private static void draw(ServerLevel level, Plan plan, long age, int seats) {
    var n = plan.normal();
    var right = new Vec3(n.z, 0, -n.x);
    for (var feet : List.of(plan.entry, plan.exit)) {
      for (int i = 0; i <= 8; i++) {
        double t = i / 8.0;
        if (t > Math.min(1, age / 16.0)) continue;
        for (double k : new double[] { -0.52, 0.52 }) {
          var at = feet.add(right.scale(k)).add(0, 2.15 * t, 0);
          level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        if (age >= 16 && i % 2 == 0) {
          var at = feet.add(right.scale(-0.52 + t * 1.04)).add(0, 2.15, 0);
          level.sendParticles(ParticleTypes.ENCHANT, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
      }
    }
    // Seat markers float 2.4 above the entry, spaced by (i - 0.5) * 0.32, so two seats sit at
    // -0.16 and 0.16.
    for (int i = 0; i < seats; i++) {
      var at = plan.entry.add(right.scale((i - 0.5) * 0.32)).add(0, 2.4, 0);
      level.sendParticles(ParticleTypes.END_ROD, at.x, at.y, at.z, 1, 0, 0, 0, 0);
    }
  }

  public static void tickServer(MinecraftServer server) {
    // Iterates a copy because cancel and finish remove entries from DRAWING during the loop;
    // entries of other servers are skipped.
    for (var d : List.copyOf(DRAWING.values())) {
      if (d.owner.level().getServer() != server) continue;
      var p = d.owner;
      long age = RevampSupport.now(p) - d.began;
      // holding is true once crossing has begun; before that, the drawing must be under 100 ticks
      // old and refreshed by hold within 25 ticks. Example: a drawing begun at tick 0 and last
      // held at 30 is cancelled at tick 56. An age over 120 cancels in every case.
      boolean holding = d.crossing >= 0 || age < 100 && RevampSupport.now(p) - d.heartbeat <= 25;
      if (!valid(d) || !TravellerDoors.safe(p, p, d.plan.exit)
          || p.position().distanceToSqr(d.plan.entry) > 16 || age > 120 || !holding) cancel(p);
      else {
        if (d.crossing >= 0) { if (RevampSupport.now(p) - d.crossing >= 16) finish(d); }
        else if (age >= 4) {
          if (!d.peek) {
            if (!RevampSupport.spend(p, RevampModules.referenceCost(9, 1))) { cancel(p); continue; }
            d.peek = true;
            RevampSupport.endCooldown(p, d.id);
            tell(p, "visor");
          }
          if (age % 5 == 4) {
            float yaw = d.plan.direction.toYRot();
            LotmNetwork.sendVisor(p, new LotmNetwork.Visor(true, d.plan.exit.x, d.plan.exit.y, d.plan.exit.z, yaw, d.context.dimension()));
          }
        }
        if (age % 4 == 0) draw(p.level(), d.plan, age, 0);
      }
    }
    // Gates close at until, when the plan stops being valid, or when the owner strays more than 10
    // blocks (100 squared) from the exit.
    for (var gate : List.copyOf(GATES.values())) {
      var d = gate.drawing;
      var p = d.owner;
      if (p.level().getServer() != server) continue;
      if (RevampSupport.now(p) >= gate.until || !valid(d) || p.position().distanceToSqr(d.plan.exit) > 100) {
        GATES.remove(p);
        continue;
      }
      if (RevampSupport.now(p) % 4 == 0) draw(p.level(), d.plan, RevampSupport.now(p), 2 - gate.used.size());
      // A guest counts only on the tick they newly enter the doorway, while sneaking and with no
      // container open. Someone already inside, including a guest who just failed, must step out
      // and back in. The owner pays the guest fee, and no cooldown is set.
      for (var guest : p.level().getPlayers(g -> g != p && d.plan.contains(g))) {
        if (gate.used.size() >= 2) break;
        if (!gate.touching.add(guest.getUUID()) || !guest.isShiftKeyDown() || gate.used.contains(guest.getUUID())
            || guest.containerMenu != guest.inventoryMenu || PlayerService.channeling(guest)
            || !RevampSupport.usable(guest)) continue;
        if (payAndMove(p, guest, d, RevampModules.referenceCost(7, 1), false)) {
          gate.used.add(guest.getUUID());
          tell(guest, "guest");
          tell(p, "seats", 2 - gate.used.size());
        } else tell(guest, "unsafe");
      }
      // Forgets players who have left the doorway, re-arming them for a later entry.
      gate.touching.removeIf(id -> p.level().getPlayers(g -> g.getUUID().equals(id) && d.plan.contains(g)).isEmpty());
      if (gate.used.size() >= 2) GATES.remove(p);
    }
  }

  @SubscribeEvent public static void tick(ServerTickEvent.Post e) { tickServer(e.getServer()); }
  /**
   * Any damage actually dealt ends both the drawing and the gate.
   */
  @SubscribeEvent public static void damage(LivingDamageEvent.Post e) {
    if (e.getInflictedDamage() > 0 && e.getEntity() instanceof ServerPlayer p) leave(p);
  }
  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
    if (e.getEntity() instanceof ServerPlayer p) leave(p);
  }
  /**
   * leave already drops the gates of drawing players; the second pass clears gates whose owners
   * were not drawing.
   */
  @SubscribeEvent public static void stop(ServerStoppingEvent e) {
    for (var p : List.copyOf(DRAWING.keySet())) if (p.level().getServer() == e.getServer()) leave(p);
    GATES.keySet().removeIf(p -> p.level().getServer() == e.getServer());
  }
  /**
   * Only a player currently peeking counts as acting remotely; the handlers below cancel their
   * attacks and clicks.
   */
  private static boolean remote(Player p) { return p instanceof ServerPlayer s && peeking(s); }
  @SubscribeEvent public static void attack(AttackEntityEvent e) { if (remote(e.getEntity())) e.setCanceled(true); }
  @SubscribeEvent public static void breakBlock(PlayerInteractEvent.LeftClickBlock e) { if (remote(e.getEntity())) e.setCanceled(true); }
  @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock e) { if (remote(e.getEntity())) e.setCanceled(true); }
  @SubscribeEvent public static void item(PlayerInteractEvent.RightClickItem e) { if (remote(e.getEntity())) e.setCanceled(true); }
  @SubscribeEvent public static void entity(PlayerInteractEvent.EntityInteract e) { if (remote(e.getEntity())) e.setCanceled(true); }
  private DoorPassages() {}
}
