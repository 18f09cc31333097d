/*
 * Runs three player skills: a crawl that forces a swimming pose to slip through low gaps, an
 * illusion that replays recorded movement with spawned StageImage actors or veils a dropped item,
 * and a wound shift that heals part of recent damage now and repays it later as self damage.
 * Per-player State lives in a weak map. cast and secondary change that state, and tick advances
 * timers, samples recordings and drives live scenes. The event handlers record wounds and end
 * scenes when an image is struck, used or seen through. tick always settles wound debt first, so
 * repayment continues even after a player's state is cleared.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class FoolStage {
  /**
   * One recorded sample: an offset from the recording's start, which at replay is applied from the
   * stage anchor, plus facing and crouch.
   */
  public record Frame(double x, double y, double z, float yaw, float pitch, boolean crouch) {
    Vec3 relative() { return new Vec3(x, y, z); }
  }
  /**
   * The last qualifying hit. Its tick, the player's epoch and the level let cast reject a wound
   * that is stale or from another life or level.
   */
  private record Wound(float damage, long at, long epoch, Object level) {}
  private static final class Recording {
    final Vec3 start;
    final long at;
    final List<Frame> frames = new ArrayList<>();
    /**
     * Start position and tick are fixed here; tick appends frames as offsets from this start.
     */
    Recording(ServerPlayer p) { start = p.position(); at = RevampSupport.now(p); }
  }
  /**
   * A live illusion lasting 160 ticks. object holds the UUID of a veiled item in mode 2 and is
   * null for actor scenes. lures maps each steered mob to the target it had when first lured.
   */
  private static final class Scene {
    final Vec3 anchor;
    final long until;
    final List<StageImage> images = new ArrayList<>();
    final List<Frame> frames;
    final UUID object;
    final Set<UUID> tested = new HashSet<>();
    final Map<Mob, LivingEntity> lures = new WeakHashMap<>();
    Scene(ServerPlayer p, Vec3 at, List<Frame> frames, UUID object) {
      anchor = at;
      until = RevampSupport.now(p) + 160L;
      this.frames = List.copyOf(frames);
      this.object = object;
    }
  }
  /**
   * boneUntil is the crawl expiry tick, and lastHumanSafe is the latest spot where a standing body
   * fit. ownsPose marks that this class set the forced pose. sceneMode cycles 0 to 2, limb is 0 or
   * 1, and take holds the last finished recording.
   */
  private static final class State {
    final RevampRuntime.Context context;
    long boneUntil;
    Vec3 lastHumanSafe;
    boolean ownsPose;
    int sceneMode;
    int limb;
    BlockPos stage;
    Recording recording;
    List<Frame> take = List.of();
    Scene scene;
    State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); lastHumanSafe = p.position(); }
  }
  /**
   * Both maps are weak on the player key, so an entry does not keep a removed player reachable.
   */
  private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
  private static final Map<ServerPlayer, Wound> WOUNDS = new WeakHashMap<>();
  /**
   * Persistent-data key holding the pending repayment: remaining health, pulses left, next pulse
   * tick and the chosen limb.
   */
  private static final String DEBT = "lotm_stage_wound_debt";
  private static final Identifier LIMB = Identifier.fromNamespaceAndPath("lotm", "transferred_limb");
  public static final ResourceKey<DamageType> DEBT_TYPE =
    ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("lotm", "wound_debt"));

  public static Set<String> ids() { return Set.of("revamp_fool_ossos", "revamp_fool_ilusao", "revamp_fool_ferida"); }
  public static void register() { NeoForge.EVENT_BUS.register(FoolStage.class); }
  private static State state(ServerPlayer p) { return STATES.computeIfAbsent(p, State::new); }
  private static void say(ServerPlayer p, String key, Object... args) {
    p.sendSystemMessage(Component.translatable("lotm.foolstage." + key, args));
  }
  public static boolean busy(ServerPlayer p) { return false; }
  public static boolean sustained(ServerPlayer p) {
    var s = STATES.get(p);
    return s != null && (s.boneUntil > RevampSupport.now(p) || s.scene != null || s.recording != null);
  }
  /**
   * Requires a loaded chunk, build permission and the world border, then checks for collision with
   * a 0.6-wide box that is 0.6 tall when small (crawling) and 1.8 tall otherwise (standing).
   */
  private static boolean fits(ServerPlayer p, Vec3 at, boolean small) {
    return p.level().hasChunkAt(BlockPos.containing(at))
      && WorldService.mayUse(p, BlockPos.containing(at))
      && p.level().getWorldBorder().isWithinBounds(BlockPos.containing(at))
      && p.level().noCollision(p, EntityDimensions.scalable(0.6F, small ? 0.6F : 1.8F).makeBoundingBox(at));
  }
  // A gap ahead that fits a crawling body but not a standing one, over solid ground.
  private static boolean gap(ServerPlayer p) {
    // Flattens the look vector to the horizontal. Looking straight up or down normalizes to zero,
    // and the length check then rejects it.
    var v = p.getLookAngle().multiply(1, 0, 1).normalize();
    if (v.lengthSqr() < .5) return false;
    // The probe point sits 0.8 blocks ahead. It must fit crawling but not standing, hold no fluid
    // and have a sturdy top face below it.
    Vec3 to = p.position().add(v.scale(.8));
    return ArcaneGeometry.allowed(p, p.position(), to) && fits(p, to, true) && !fits(p, to, false)
      && p.level().getFluidState(BlockPos.containing(to)).isEmpty()
      && p.level().getBlockState(BlockPos.containing(to).below()).isFaceSturdy(p.level(), BlockPos.containing(to).below(), Direction.UP);
  }

  public static boolean cast(ServerPlayer p, String id) {
    if (!ids().contains(id)) return false;
    var s = state(p);
    // The toggle-off branches run before the availability check, so an active crawl or scene can
    // always be ended.
    if (id.equals("revamp_fool_ossos") && s.ownsPose) { endBones(p, s); return true; }
    if (id.equals("revamp_fool_ilusao") && s.scene != null) { endScene(s); say(p, "scene_off"); return true; }
    if (!ArcaneGeometry.canCast(p, id) || !s.context.valid(p)) { say(p, "unavailable"); return true; }
    if (id.equals("revamp_fool_ossos")) {
      // The crawl needs sneaking, no vehicle, bed, water, existing forced pose or strong grapple,
      // and a real gap ahead.
      if (!p.isShiftKeyDown() || p.isPassenger() || p.isSleeping() || p.isInWater()
          || p.getForcedPose() != null || p.entityTags().contains("lotm_strong_grapple")
          || !gap(p)) {
        say(p, "gap"); return true;
      }
      // Payment is taken before any state changes, so a failed charge leaves the player untouched.
      if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
      // The start point becomes the fallback standing spot that endBones may return the player to.
      s.lastHumanSafe = p.position();
      s.boneUntil = RevampSupport.now(p) + 120L;
      s.ownsPose = true;
      // Setting both the forced pose and the current pose, then refreshing dimensions, shrinks the
      // hitbox at once for this tick.
      p.setForcedPose(Pose.SWIMMING);
      p.setPose(Pose.SWIMMING);
      p.refreshDimensions();
      say(p, "bones_on");
      SkillFeedback.success(p, id, p.getEyePosition());
      return true;
    }
    if (id.equals("revamp_fool_ferida")) {
      var w = WOUNDS.get(p);
      // The wound must be at most 30 ticks old, from the same epoch and level, with no debt
      // running and no paper recovery pending.
      if (w == null || RevampSupport.now(p) - w.at > 30L || w.epoch != PlayerService.state(p).epoch()
          || w.level != p.level() || debt(p) > 0 || p.getPersistentData().getLongOr("lotm_paper_recovery", 0L) > RevampSupport.now(p)) {
        say(p, "wound"); return true;
      }
      // Heals the least of 6, half the damage and the missing health. For example, 10 damage with
      // 4 health missing gives min(6, 5, 4) = 4.
      float refund = Math.min(6F, Math.min(w.damage * .5F, p.getMaxHealth() - p.getHealth()));
      if (refund < .1) { say(p, "wound"); return true; }
      if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
      // Removing the wound here stops a second cast from reusing it.
      WOUNDS.remove(p);
      // The healed amount is paid back later in pulses of self damage.
      var d = new CompoundTag();
      // Repayment is split over 6 pulses, with the first due 20 ticks from now.
      d.putDouble("remaining", refund);
      d.putInt("pulses", 6);
      d.putLong("next", RevampSupport.now(p) + 20L);
      d.putInt("limb", s.limb);
      p.getPersistentData().put(DEBT, d);
      p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + refund));
      // The limb penalty starts now and is kept by tickDebt until the debt ends.
      limb(p, s.limb, true);
      say(p, "wound_shift", String.format(Locale.ROOT, "%.1f", refund),
        Component.translatable("lotm.foolstage.limb." + s.limb));
      SkillFeedback.success(p, id, p.getEyePosition());
      return true;
    }
    // Sneak-cast marks a floor within 12 blocks as the stage instead of performing.
    if (p.isShiftKeyDown()) {
      BlockPos floor = ArcaneGeometry.floor(p, 12);
      if (floor == null) { say(p, "stage_floor"); return true; }
      s.stage = floor;
      say(p, "stage_mark", floor.getX(), floor.getY() + 1, floor.getZ());
      return true;
    }
    if (s.recording != null) { say(p, "recording"); return true; }
    // Mode 2 veils a looked-at dropped item instead of spawning actors. It has no frames, and
    // scene watches the item.
    if (s.sceneMode == 2) {
      ItemEntity object = ownedLooked(p);
      if (object == null) { say(p, "own_object"); return true; }
      if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
      s.scene = new Scene(p, object.position(), List.of(), object.getUUID());
      say(p, "veil_on");
      SkillFeedback.success(p, id, object.position());
      return true;
    }
    // The stage must still be valid floor within 13 blocks (169 = 13 squared).
    if (s.stage == null || !ArcaneGeometry.floor(p, s.stage)
        || p.distanceToSqr(Vec3.atCenterOf(s.stage)) > 169) { say(p, "stage_floor"); return true; }
    // With no recording, a single frame of the caster's current facing gives a still image.
    List<Frame> frames = s.take.isEmpty()
      ? List.of(new Frame(0, 0, 0, p.getYRot(), p.getXRot(), p.isShiftKeyDown())) : s.take;
    Vec3 at = Vec3.atBottomCenterOf(s.stage.above());
    // Mode 1 places two actors, the second shifted 1.2 blocks along x.
    int count = s.sceneMode == 1 ? 2 : 1;
    // Every frame position for every actor is checked for standing room and line of sight before
    // anything spawns.
    for (Frame frame : frames) for (int i = 0; i < count; i++) {
      Vec3 place = at.add(frame.relative()).add(i * 1.2, 0, 0);
      if (!fits(p, place, false) || !ArcaneGeometry.line(p, at.add(0, 1, 0), place.add(0, 1, 0))) {
        say(p, "stage_blocked");
        return true;
      }
    }

    // A skin of -1 with slim false is used unless an active persona supplies them.
    int skin = -1;
    boolean slim = false;
    try {
      var persona = RevampStorage.book(p).persona();
      if (persona != null && RevampBodies.personaActive(p)) {
        skin = persona.skin();
        slim = persona.slim();
      }
    } catch (IOException bad) {
      say(p, "storage");
      return true;
    }
    var scene = new Scene(p, at, frames, null);
    // If creation or adding fails, the actors already placed are discarded, so no partial scene
    // remains.
    for (int i = 0; i < count; i++) {
      StageImage actor = StageImage.TYPE.get().create(p.level(), EntitySpawnReason.EVENT);
      if (actor == null) {
        scene.images.forEach(Entity::discard);
        return true;
      }
      actor.appearance(p.getUUID(), skin, slim);
      Frame start = frames.getFirst();
      actor.snapTo(at.x + i * 1.2 + start.x, at.y + start.y, at.z + start.z,
        start.yaw, start.pitch);
      if (!p.level().addFreshEntity(actor)) {
        actor.discard();
        scene.images.forEach(Entity::discard);
        return true;
      }
      scene.images.add(actor);
    }
    // Charging after spawning means a failed spawn costs nothing. A failed charge removes the
    // actors.
    if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) {
      scene.images.forEach(Entity::discard);
      return true;
    }
    s.scene = scene;
    say(p, "scene_on");
    SkillFeedback.success(p, id, at);
    return true;
  }
  /**
   * Finds the caster's own dropped stack of 16 or fewer items that is not pinned to another
   * player. Of those hit by an 8-block look ray, it picks the nearest hit that is in sight. 64 is
   * 8 squared, the ray's full length.
   */
  private static ItemEntity ownedLooked(ServerPlayer p) {
    Vec3 from = p.getEyePosition();
    Vec3 to = from.add(p.getLookAngle().scale(8));
    ItemEntity best = null;
    double dist = 64;
    for (ItemEntity item : p.level().getEntitiesOfClass(ItemEntity.class,
        new AABB(from, to).inflate(.4), e -> e.isAlive() && e.getItem().getCount() <= 16
          && e.getOwner() == p && (e.getTarget() == null || e.getTarget().equals(p.getUUID())))) {
      Optional<Vec3> cross = item.getBoundingBox().inflate(.15).clip(from, to);
      if (cross.isPresent() && from.distanceToSqr(cross.get()) < dist
          && ArcaneGeometry.line(p, from, item.position().add(0, .1, 0))) {
        best = item;
        dist = from.distanceToSqr(cross.get());
      }
    }
    return best;
  }

  public static void secondary(ServerPlayer p, String id) {
    if (!ids().contains(id)) return;
    var s = state(p);
    if (id.equals("revamp_fool_ferida")) {
      // The limb cannot change while a debt runs; the debt keeps its own copy of the limb.
      if (debt(p) > 0) say(p, "debt_active");
      else {
        s.limb = 1 - s.limb;
        say(p, "limb_selected", Component.translatable("lotm.foolstage.limb." + s.limb));
      }
    }
    else if (id.equals("revamp_fool_ilusao")) {
      if (p.isShiftKeyDown()) {
        // Sneak-secondary starts a fresh recording. It ends any scene and drops the previous take.
        endScene(s);
        s.recording = new Recording(p);
        s.take = List.of();
        say(p, "recording");
      } else if (s.recording != null) {
        s.recording = null;
        say(p, "record_cancel");
      } else {
        endScene(s);
        // Cycles modes 0, 1, 2, 0 and ends the current scene so it cannot outlive its mode.
        s.sceneMode = (s.sceneMode + 1) % 3;
        say(p, "mode", Component.translatable("lotm.foolstage.scene." + s.sceneMode));
      }
    } else if (id.equals("revamp_fool_ossos") && s.ownsPose) {
      endBones(p, s);
    }
  }

  public static void tick(ServerPlayer p) {
    tickDebt(p);
    var s = STATES.get(p);
    if (s == null) return;
    // A changed context or a lost crawl skill clears all of this player's state, not just the
    // crawl.
    if (!s.context.valid(p) || !RevampModules.acquired(PlayerService.state(p), "revamp_fool_ossos")) {
      clear(p); return;
    }
    if (s.ownsPose) {
      // Something else replaced the forced pose, so ownership is dropped without touching the
      // pose.
      if (p.getForcedPose() != Pose.SWIMMING) { s.ownsPose = false; s.boneUntil = 0; }
      else if (RevampSupport.now(p) >= s.boneUntil || p.isPassenger() || p.isInWater()) endBones(p, s);
      else if (fits(p, p.position(), false)) s.lastHumanSafe = p.position();
    }
    if (s.recording != null) {
      var r = s.recording;
      // Moving more than 6 blocks from the start (36 = 6 squared), riding or a law block cancels
      // the recording.
      if (p.position().distanceToSqr(r.start) > 36 || p.isPassenger() || RevampLaw.blocks(p, "revamp_fool_ilusao")) {
        s.recording = null; say(p, "record_cancel");
      } else if ((RevampSupport.now(p) - r.at) % 3L == 0 && r.frames.size() < 20) {
        Vec3 v = p.position().subtract(r.start);
        r.frames.add(new Frame(v.x, v.y, v.z, p.getYRot(), p.getXRot(), p.isShiftKeyDown()));
      }
      // After 60 ticks the frames become the take used by the next performance.
      if (s.recording != null && RevampSupport.now(p) - r.at >= 60L) {
        s.take = List.copyOf(r.frames);
        s.recording = null;
        say(p, "recorded", s.take.size());
      }
    }
    if (s.scene != null) scene(p, s);
  }
  private static void scene(ServerPlayer p, State state) {
    var scene = state.scene;
    // The scene ends at expiry, beyond 32 blocks from the anchor (1024 = 32 squared), or when law
    // or a transfer blocks it.
    if (RevampSupport.now(p) >= scene.until || p.distanceToSqr(scene.anchor) > 1024
        || RevampLaw.blocks(p, "revamp_fool_ilusao") || RevampTransfers.blocked(p, "revamp_fool_ilusao")) {
      endScene(state); return;
    }
    if (scene.object != null) {
      // The veiled item must still exist, belong to the caster, stay within 0.5 blocks of the
      // anchor (0.25 = 0.5 squared) and remain permitted. No other living thing may touch it.
      if (!(p.level().getEntity(scene.object) instanceof ItemEntity item) || item.getOwner() != p
          || item.position().distanceToSqr(scene.anchor) > .25 || !WorldService.mayUse(p, item.blockPosition())
          || !p.level().getEntitiesOfClass(LivingEntity.class, item.getBoundingBox().inflate(.5),
            a -> a != p && a.isAlive()).isEmpty()) {
        endScene(state);
        return;
      }
    } else {
      // Replay the recorded frames, one every three ticks, interpolated in between.
      double phase = (160L - (scene.until - RevampSupport.now(p))) / 3.0;
      // Example: 7 ticks elapsed gives phase 2.333, so frame 2 is shown blended a third of the way
      // to frame 3. The modulo loops the take, and the last frame blends back toward the first.
      int frame = (int) phase % scene.frames.size();
      float alpha = (float) (phase - Math.floor(phase));
      Frame f = scene.frames.get(frame), next = scene.frames.get((frame + 1) % scene.frames.size());
      for (int i = 0; i < scene.images.size(); i++) {
        StageImage image = scene.images.get(i);
        Vec3 at = scene.anchor.add(f.relative().lerp(next.relative(), alpha)).add(i * 1.2, 0, 0);
        // An image that died or was hit by anything ends the whole scene.
        if (!image.isAlive() || image.getLastAttacker() != null) {
          endScene(state);
          return;
        }
        // The line check from the image's current spot to its next one keeps it from stepping
        // through walls.
        if (!fits(p, at, false) || !ArcaneGeometry.line(p, image.position().add(0, .8, 0), at.add(0, .8, 0))
            || !WorldService.mayUse(p, BlockPos.containing(at))) {
          endScene(state);
          return;
        }
        Vec3 old = image.position();
        image.setPos(at);
        image.setYRot(Mth.rotLerp(alpha, f.yaw, next.yaw));
        image.setXRot(Mth.lerp(alpha, f.pitch, next.pitch));
        // The movement amount is scaled by 4 and capped at 1. For example, a 0.1-block step gives
        // 0.4.
        image.pose(f.crouch, (float) Math.min(1, old.distanceTo(at) * 4));
        // Any living thing other than the caster touching the image breaks the illusion.
        if (!p.level().getEntitiesOfClass(LivingEntity.class, image.getBoundingBox().inflate(.2),
            a -> a != p && a.isAlive()).isEmpty()) {
          endScene(state);
          return;
        }
        for (Projectile projectile : p.level().getEntitiesOfClass(Projectile.class,
            image.getBoundingBox().inflate(3), Entity::isAlive)) {
          // Ends the scene if a projectile's next-tick path crosses the image's box.
          if (image.getBoundingBox().clip(projectile.position(),
            projectile.position().add(projectile.getDeltaMovement())).isPresent()) {
            endScene(state);
            return;
          }
        }
        // Once a second, keyed to the caster's tick count, each image makes a step sound and draws
        // nearby enemy mobs that are idle or targeting the caster.
        if (p.tickCount % 20 == 0) {
          p.level().playSound(null, image.blockPosition(), SoundEvents.STONE_STEP,
            SoundSource.PLAYERS, .45F, 1);
          int n = 0;
          for (Mob mob : p.level().getEntitiesOfClass(Mob.class, image.getBoundingBox().inflate(10),
              m -> !m.isNoAi() && SkillTargets.enemy(p, m)
                && (m.getTarget() == null || m.getTarget() == p))) {
            // n counts every candidate, including skipped ones, so at most six mobs are considered
            // per image.
            if (++n > 6) break;
            if (!ArcaneGeometry.line(p, mob.getEyePosition(), image.position().add(0, 1, 0))) continue;
            Path path = mob.getNavigation().createPath(image.blockPosition(), 1);
            if (!ArcaneGeometry.pathAllowed(p, path)) continue;
            // putIfAbsent keeps the target from the first lure, which endScene compares against.
            scene.lures.putIfAbsent(mob, mob.getTarget());
            mob.getNavigation().moveTo(path, .8);
          }
        }
      }
    }
    // Every 5 ticks, a perceptive observer within 16 blocks who looks within about 16 degrees of
    // the anchor (dot 0.96) with a clear line reveals and ends the scene.
    if (p.tickCount % 5 == 0) {
      for (ServerPlayer observer : p.level().players()) {
        if (observer == p || (!PerceptionPowers.active(observer) && !HermitArts.mysteryActive(observer))
            || observer.distanceToSqr(scene.anchor) > 256
            || observer.getLookAngle().dot(scene.anchor.add(0, .7, 0)
              .subtract(observer.getEyePosition()).normalize()) < .96
            || !ArcaneGeometry.line(observer, observer.getEyePosition(), scene.anchor.add(0, .7, 0))) continue;
        say(observer, "scene_revealed");
        endScene(state);
        return;
      }
    }
  }
  /**
   * Discards the images, then stops navigation only for lured mobs that are alive and whose target
   * is still null or unchanged. A mob that picked a new target keeps pursuing it.
   */
  private static void endScene(State s) {
    if (s.scene == null) return;
    for (StageImage e : s.scene.images) e.discard();
    for (Mob mob : s.scene.lures.keySet())
      if (mob.isAlive() && (mob.getTarget() == null || mob.getTarget() == s.scene.lures.get(mob)))
        mob.getNavigation().stop();
    s.scene = null;
  }
  private static void endBones(ServerPlayer p, State s) {
    if (!s.ownsPose) return;
    // If the dimension, epoch or skill changed, the pose is dropped in place without relocating or
    // messaging.
    if (!s.context.dimension().equals(p.level().dimension().identifier().toString())
        || s.context.epoch() != PlayerService.state(p).epoch()
        || !RevampModules.acquired(PlayerService.state(p), "revamp_fool_ossos")) {
      if (p.getForcedPose() == Pose.SWIMMING) p.setForcedPose(null);
      s.ownsPose = false; s.boneUntil = 0; p.refreshDimensions(); return;
    }
    // If standing does not fit here, the player is moved back to the last spot where standing fit.
    // If that spot is unfit or unsafe, the pose is still released and the player stays put.
    if (p.isAlive() && !fits(p, p.position(), false)) {
      if (!fits(p, s.lastHumanSafe, false) || !RevampSupport.safe(p, s.lastHumanSafe)) {
        p.setForcedPose(null); s.ownsPose = false; s.boneUntil = 0;
        p.refreshDimensions(); say(p, "bones_off"); return;
      }
      Vec3 at = s.lastHumanSafe;
      p.teleportTo(p.level(), at.x, at.y, at.z, Set.of(), p.getYRot(), p.getXRot(), false);
    }
    // The pose is cleared only if it is still the swimming one set here.
    if (p.getForcedPose() == Pose.SWIMMING) {
      p.setForcedPose(null); p.setPose(p.isShiftKeyDown() ? Pose.CROUCHING : Pose.STANDING);
    }
    s.ownsPose = false; s.boneUntil = 0; p.refreshDimensions(); say(p, "bones_off");
  }

  /**
   * The stored remainder is read clamped to 0 through 6, matching the largest possible refund.
   */
  public static double debt(ServerPlayer p) {
    return Math.clamp(p.getPersistentData().getCompoundOrEmpty(DEBT).getDoubleOr("remaining", 0D), 0D, 6D);
  }
  /**
   * First strips the modifier from both attributes, then adds a 35% total reduction to attack
   * speed (limb 0) or movement speed (limb 1). Calling with on false clears both whatever the
   * limb.
   */
  private static void limb(ServerPlayer p, int which, boolean on) {
    AttributeInstance speed = p.getAttribute(which == 0 ? Attributes.ATTACK_SPEED : Attributes.MOVEMENT_SPEED);
    for (Holder<Attribute> key : List.of(Attributes.ATTACK_SPEED, Attributes.MOVEMENT_SPEED)) {
      var a = p.getAttribute(key);
      if (a != null) a.removeModifier(LIMB);
    }
    if (on && speed != null) speed.addTransientModifier(new AttributeModifier(
      LIMB, -.35, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
  }
  private static void tickDebt(ServerPlayer p) {
    double left = debt(p);
    // With no debt, any leftover limb modifier is cleared every tick.
    if (left <= 0) { limb(p, 0, false); return; }
    // Death wipes the debt instead of carrying it into the next life.
    if (!p.isAlive()) {
      p.getPersistentData().remove(DEBT);
      limb(p, 0, false);
      return;
    }
    var d = p.getPersistentData().getCompoundOrEmpty(DEBT);
    int pulses = Math.clamp(d.getIntOr("pulses", 1), 1, 6);
    int which = Math.clamp(d.getIntOr("limb", 0), 0, 1);
    limb(p, which, true);
    // A missing next tick defaults to now, so that pulse is due at once.
    if (RevampSupport.now(p) < d.getLongOr("next", RevampSupport.now(p))) return;
    // Each pulse takes an equal share. For example, 4 remaining over 6 pulses deals 0.667 and
    // leaves 3.333 over 5, the same 0.667 each time, for 4 in total.
    double amount = left / pulses;
    d.putDouble("remaining", Math.max(0, left - amount));
    d.putInt("pulses", pulses - 1);
    d.putLong("next", RevampSupport.now(p) + 20L);
    // The final pulse removes the tag and the modifier before the damage is dealt.
    if (pulses <= 1) {
      p.getPersistentData().remove(DEBT);
      limb(p, which, false);
    } else p.getPersistentData().put(DEBT, d);
    // The stored data is updated before the hurt call, so the remaining amount is already reduced
    // when the damage lands.
    var source = new DamageSource(p.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DEBT_TYPE));
    p.hurtServer(p.level(), source, (float) amount);
  }
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void damage(LivingDamageEvent.Post e) {
    // Lowest priority on the Post event reads the final health damage. Only physical sources
    // count, and hits from bosses are ignored.
    if (!(e.getEntity() instanceof ServerPlayer p) || e.getHealthDamage() <= 0 || !PaperCraft.physical(e.getSource())) return;
    Entity actor = e.getSource().getEntity();
    if (actor instanceof LivingEntity l && SkillTargets.boss(l)) return;
    WOUNDS.put(p, new Wound(e.getHealthDamage(), RevampSupport.now(p), PlayerService.state(p).epoch(), p.level()));
    var s = STATES.get(p);
    // Taking such a hit also breaks any recording in progress.
    if (s != null && s.recording != null) { s.recording = null; say(p, "record_cancel"); }
  }
  @SubscribeEvent
  public static void hit(AttackEntityEvent e) {
    if (!(e.getEntity() instanceof ServerPlayer p)) return;
    // Striking any player's image from within 4 blocks (16 = 4 squared) with permission ends that
    // scene and cancels the attack.
    for (var entry : List.copyOf(STATES.entrySet()))
      if (entry.getValue().scene != null && entry.getValue().scene.images.contains(e.getTarget())
          && p.distanceToSqr(e.getTarget()) <= 16 && WorldService.mayUse(p, e.getTarget().blockPosition())) {
        endScene(entry.getValue());
        e.setCanceled(true);
        say(p, "scene_revealed");
        return;
      }
  }
  @SubscribeEvent
  public static void use(PlayerInteractEvent.EntityInteract e) {
    if (!(e.getEntity() instanceof ServerPlayer p)) return;
    // Interacting with an image ends its scene like a hit does, but sends no message.
    for (State s : STATES.values()) if (s.scene != null && s.scene.images.contains(e.getTarget())
        && p.distanceToSqr(e.getTarget()) <= 16 && WorldService.mayUse(p, e.getTarget().blockPosition())) {
      endScene(s);
      e.setCanceled(true);
      return;
    }
  }
  @SubscribeEvent
  public static void load(EntityJoinLevelEvent e) {
    // Images loaded from a save are refused, since their scene state is never saved.
    if (e.loadedFromDisk() && e.getEntity() instanceof StageImage) e.setCanceled(true);
  }
  /**
   * Stops only a recording; a crawl, scene or debt is left running.
   */
  public static void cancel(ServerPlayer p) { var s = STATES.get(p); if (s != null) s.recording = null; }
  public static void clear(ServerPlayer p) {
    var s = STATES.remove(p);
    if (s != null) { endScene(s); endBones(p, s); }
    WOUNDS.remove(p);
    // The limb modifier stays while a debt remains, since tickDebt still manages it.
    if (debt(p) <= 0) limb(p, 0, false);
  }
  /**
   * Exports this player's stage state. veils lists up to 32 items veiled by other players in the
   * same level, within 32 blocks of this player, whose scenes have not expired.
   */
  public static void snapshot(ServerPlayer p, JsonObject out) {
    var d = new JsonObject();
    var s = STATES.get(p);
    d.addProperty("debt", debt(p));
    d.addProperty("limb", p.getPersistentData().getCompoundOrEmpty(DEBT).getIntOr("limb", 0));
    d.addProperty("bones", s != null && s.ownsPose);
    d.addProperty("recording", s != null && s.recording != null);
    d.addProperty("frames", s == null ? 0 : s.take.size());
    d.addProperty("scene", s != null && s.scene != null);
    d.addProperty("mode", s == null ? 0 : s.sceneMode);
    var veils = new JsonArray();
    for (var entry : STATES.entrySet()) {
      ServerPlayer owner = entry.getKey();
      Scene sc = entry.getValue().scene;
      if (owner == p || sc == null || sc.object == null || owner.level() != p.level()
          || RevampSupport.now(p) >= sc.until) continue;
      var item = p.level().getEntity(sc.object);
      if (item == null || p.distanceToSqr(item) > 1024) continue;
      var row = new JsonObject();
      row.addProperty("entity", item.getId());
      row.addProperty("uuid", item.getUUID().toString());
      veils.add(row);
      if (veils.size() >= 32) break;
    }
    d.add("veils", veils);
    out.add("foolStage", d);
  }
  public static List<StageImage> images(ServerPlayer p) {
    var s = STATES.get(p);
    // Returns a copy, so callers cannot change the live scene's list.
    return s == null || s.scene == null ? List.of() : List.copyOf(s.scene.images);
  }
  private FoolStage() {}
}
