/*
 * Binds one wolf, cat, fox or ocelot to a player through a timed feeding cast, then steers it with
 * an injected AI goal. The bond is saved as JSON per owner under the world folder. cast handles
 * three skill ids: binding, ordering and releasing the animal; commanding it to a point; and a
 * perception channel that roots the player and reports what the animal sees. Short-lived
 * per-player State sits in a weak map, while the saved Bond is read through the cached Entry
 * (entry/book) and written only through save, which requires the revision that was read. The
 * per-player tick finishes pending binds and keeps the collar visual and perception upkeep
 * running; event handlers attach or strip the goal as animals load, unload or die.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MoonBond {
  /**
   * OWNER is the persistent-data key on the animal that holds the handler's UUID as a string;
   * owner() parses it back.
   */
  private static final String OWNER = "lotm_moon_handler", VISUAL = "lotm_moon_bond_visual";
  /**
   * Identifies the movement-speed modifier added during perception; cast removes any existing one
   * before adding it so it never stacks.
   */
  private static final Identifier STILL = Identifier.fromNamespaceAndPath("lotm", "beast_perception");
  private static final Gson JSON = new Gson();
  /**
   * Registry ids of the species that can be bound; validate also requires a bound Bond's type to
   * be in this set.
   */
  private static final Set<String> SPECIES = Set.of("minecraft:wolf", "minecraft:cat", "minecraft:fox", "minecraft:ocelot");

  /**
   * Saved bond state. revision goes up by one on every save. order is 0 for follow or 1 for guard;
   * validate rejects other values, so the attack order 2 lives only in State. The guard
   * coordinates are the point the animal holds in guard mode.
   */
  static final class Bond {
    long revision; UUID animal; String type = "", dimension = ""; int order; long boundAt;
    double guardX, guardY, guardZ;
    /**
     * The Gson round trip yields an independent object, so editing a copy leaves the cached Entry
     * untouched until save replaces it.
     */
    Bond copy() { return JSON.fromJson(JSON.toJson(this), Bond.class); }
  }
  /**
   * raw is the exact text last read or written; save passes it to commit as the expected prior
   * content of the file.
   */
  private record Entry(FinitePowerArchive file, String raw, Bond bond) {}
  private static final Map<MinecraftServer, Map<UUID, Entry>> BOOKS = new WeakHashMap<>();
  /**
   * A bind in progress: target animal, the food stack object itself, its hotbar slot, the
   * completion tick and the player's health at the start. finish rejects the bind if any of these
   * changed.
   */
  private record Prep(UUID animal, ItemStack food, int slot, long until, float hp) {}
  private static final class State {
    /**
     * order and command are the selected modes (0..2, cycled by secondary). target, special and
     * orderUntil hold a temporary order. release and releaseUntil hold a two-step release
     * confirmation. attack and nextPath throttle strikes and pathing.
     */
    final RevampRuntime.Context context; Prep prep; int order, command; UUID target, release; long releaseUntil, orderUntil, attack, nextPath;
    Vec3 special, origin; long senseUntil, sensePay, senseRead; Display.ItemDisplay collar;
    /**
     * The captured context is checked by state(); a State whose context is no longer valid is
     * cleared and rebuilt.
     */
    State(ServerPlayer p) { context = RevampRuntime.Context.capture(p); }
  }
  private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
  private static final Map<Animal, Handling> GOALS = new WeakHashMap<>();
  /**
   * Death events waiting to be confirmed, keyed by animal UUID; confirmDeaths drains them each
   * server tick.
   */
  private static final Map<UUID, LivingDeathEvent> DEATHS = new HashMap<>();
  public static Set<String> ids() { return Set.of("revamp_moon_fera", "revamp_moon_comando", "revamp_moon_percepcao"); }
  public static void register() { NeoForge.EVENT_BUS.register(MoonBond.class); }
  private static void say(ServerPlayer p, String k, Object... a) { p.sendSystemMessage(Component.translatable("lotm.beast." + k, a)); }
  /**
   * Loads lazily and caches per server and owner. An empty file yields a fresh Bond (no animal,
   * revision 0). A parse or schema failure becomes IOException "moon_bond_corrupt" and nothing is
   * cached, so the next call reads the file again.
   */
  private static Entry entry(MinecraftServer server, UUID owner) throws IOException {
    Map<UUID, Entry> map = BOOKS.computeIfAbsent(server, k -> new HashMap<>()); Entry r = map.get(owner); if (r != null) return r;
    FinitePowerArchive f = new FinitePowerArchive(server.getWorldPath(LevelResource.ROOT).resolve("lotm/moon_bonds/" + owner + ".json"), 16384);
    String raw = f.read(); Bond b;
    try { b = raw.isEmpty() ? new Bond() : JSON.fromJson(raw, Bond.class); validate(b) ; }
    catch (RuntimeException bad) { throw new IOException("moon_bond_corrupt", bad); } 
    r = new Entry(f, raw, b); map.put(owner, r); return r;
  }
  /**
   * Any NaN or infinite guard coordinate makes the sum non-finite. The species and
   * dimension-format checks apply only while an animal is bound, so an unbound Bond with empty
   * strings passes.
   */
  static void validate(Bond b) { if (b == null || b.type == null || b.dimension == null || b.revision < 0 || b.boundAt < 0 || b.order < 0 || b.order > 1 || !Double.isFinite(b.guardX + b.guardY + b.guardZ) || Math.abs(b.guardX) > 30000000 || Math.abs(b.guardZ) > 30000000 || b.guardY < -2048 || b.guardY > 4096 || b.animal != null && (!SPECIES.contains(b.type) || !b.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) throw new IllegalArgumentException("moon_bond_schema"); }
  /**
   * Returns an editable copy; callers change it and hand it to save.
   */
  private static Bond book(ServerPlayer p) throws IOException { return entry(p.level().getServer(), p.getUUID()).bond.copy(); }
  private static void save(MinecraftServer server, UUID owner, Bond b) throws IOException {
    // Optimistic check: if the cached revision is 3, a copy carrying 3 is saved as 4, and any
    // other copy still carrying 3 then fails as stale.
    Entry old = entry(server, owner); if (b.revision != old.bond.revision) throw new IOException("moon_bond_stale");
    // Validation runs after the increment and before commit, so an invalid bond never reaches the
    // file. If commit throws, the cache keeps the old entry.
    b.revision++; validate(b); String next = JSON.toJson(b); old.file.commit(old.raw, next);
    // The cache stores its own copy, so later edits to b by the caller don't leak into it.
    BOOKS.get(server).put(owner, new Entry(old.file, next, b.copy()));
  }
  /**
   * Only allowed when the system property lotm.smoke is set; dropping the server's cache forces
   * the next entry() to reread from disk.
   */
  static void reload(MinecraftServer server) { if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only"); BOOKS.remove(server); }
  private static boolean enabled(ServerPlayer p) { return RevampModules.acquired(PlayerService.state(p), "revamp_moon_fera"); }
  /**
   * Also rejects casting while asleep, riding, or before the stored spell-silence tick has passed.
   */
  private static boolean permitted(ServerPlayer p, String id) { return RevampSupport.usable(p) && !BodyRefuge.closed(p) && RevampModules.acquired(PlayerService.state(p), id) && !RevampLaw.blocks(p, id) && !RevampTransfers.blocked(p, id) && !p.isSleeping() && !p.isPassenger() && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p); }
  private static State state(ServerPlayer p) { State s = STATES.get(p); if (s != null && !s.context.valid(p)) { clear(p); s = null; } if (s == null) { s = new State(p); STATES.put(p, s); } return s; }
  /**
   * A missing or unparsable marker yields null, meaning the animal is not handled.
   */
  private static UUID owner(Animal a) { try { return UUID.fromString(a.getPersistentData().getStringOr(OWNER, "")); } catch (IllegalArgumentException ignored) { return null; } }
  /**
   * True for a tamed animal whose owner reference is absent or points to someone other than owner.
   */
  private static boolean foreignPet(Animal a, UUID owner) { return a instanceof TamableAnimal t && (t.isTame() && (t.getOwnerReference() == null || !t.getOwnerReference().getUUID().equals(owner))); }
  /**
   * All three must agree: the animal's marker names this player, it is not someone else's pet, and
   * the cached bond names this exact entity. A storage error counts as not owned.
   */
  public static boolean owned(ServerPlayer p, LivingEntity e) { if (!(e instanceof Animal a) || !p.getUUID().equals(owner(a)) || foreignPet(a, p.getUUID())) return false; try { Bond b = entry(p.level().getServer(), p.getUUID()).bond; return e.getUUID().equals(b.animal); } catch (IOException bad) { return false; } }
  /**
   * Resolves only when the player is in the stored dimension and the entity is loaded, alive and
   * owned; otherwise null.
   */
  private static Animal animal(ServerPlayer p, Bond b) { return b.animal == null || !b.dimension.equals(p.level().dimension().identifier().toString()) || !(p.level().getEntity(b.animal) instanceof Animal a) || !owned(p, a) || !a.isAlive() ? null : a; }
  /**
   * Unclaimed, adult, AI-enabled, untamed or tamed by this player, free of the listed tags,
   * leashes and riders, and visible within 4 blocks.
   */
  private static boolean eligible(ServerPlayer p, Animal a) { return SPECIES.contains(BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).toString()) && !a.isBaby() && !a.isNoAi() && a.isAlive() && owner(a) == null && (!(a instanceof TamableAnimal t) || !t.isTame() || t.isOwnedBy(p)) && Collections.disjoint(a.entityTags(), Set.of("lotm_summoned", "lotm_owned", "lotm_service_npc", "lotm_training")) && !a.isPassenger() && !a.isVehicle() && a.getLeashHolder() == null && !a.getPersistentData().contains("lotm_revamp_threads_prior") && !a.getPersistentData().contains("lotm_dead_lease") && RevampSupport.visible(p, a, 4); }
  private static boolean access(ServerPlayer p, Animal a, double range) { return a != null && owned(p, a) && a.level() == p.level() && a.isAlive() && !a.isRemoved() && p.distanceToSqr(a) <= range * range && WorldService.mayUse(p, a.blockPosition()); }
  /**
   * True while a bind is pending or perception is running; secondary and nightCall refuse while
   * busy.
   */
  public static boolean busy(ServerPlayer p) { State s = STATES.get(p); return s != null && (s.prep != null || s.senseUntil > RevampSupport.now(p)); }
  public static boolean sustained(ServerPlayer p) { State s = STATES.get(p); return s != null && (busy(p) || s.collar != null); }

  public static boolean cast(ServerPlayer p, String id) {
    // Returns false only for an unknown id; every handled path returns true, even when it only
    // sends a message.
    if (!ids().contains(id)) return false; State s = state(p);
    // Turning perception off is checked before permissions, so an active channel can always be
    // stopped.
    if (id.equals("revamp_moon_percepcao") && s.senseUntil > RevampSupport.now(p)) { endSense(p, s); return true; }
    if (!permitted(p, id) || PlayerService.channeling(p)) { RevampSupport.tell(p, "unavailable"); return true; }
    try {
      Bond b = book(p); Animal a = animal(p, b);
      if (id.equals("revamp_moon_fera")) {
        if (b.animal != null) {
          // Sneaking with a bound animal starts or confirms a release.
          if (p.isShiftKeyDown()) {
            // The confirmation must name the same animal within 100 ticks of the first sneak-cast.
            // The animal must be loaded so its marker can be stripped.
            if (b.animal.equals(s.release) && s.releaseUntil > RevampSupport.now(p)) {
              if (a == null) { say(p, "loaded_release"); return true; }
              b.animal = null; b.type = ""; b.dimension = "";
              // save runs before restore, so a storage failure leaves both the file and the
              // animal's marker unchanged.
              save(p.level().getServer(), p.getUUID(), b); restore(a); s.release = null;
              WitchVisuals.remove(s.collar); s.collar = null; s.target = null; endSense(p, s);
              say(p, "released"); return true;
            }
            s.release = b.animal; s.releaseUntil = RevampSupport.now(p) + 100; say(p, "release_confirm"); return true;
          }
          if (!access(p, a, 24)) { say(p, "near"); return true; }
          // Attack order: sets a transient target for 100 ticks and saves order 0, so the animal
          // goes back to following when it expires.
          if (s.order == 2) {
            LivingEntity target = RevampSupport.looked(p, 16);
            if (!foe(p, a, target)) { say(p, "target"); return true; }
            s.target = target.getUUID(); s.orderUntil = RevampSupport.now(p) + 100; b.order = 0;
          } else { b.order = s.order; s.target = null; b.guardX = a.getX(); b.guardY = a.getY(); b.guardZ = a.getZ(); }
          save(p.level().getServer(), p.getUUID(), b);
          say(p, "issued", Component.translatable("lotm.beast.order." + s.order)); return true;
        }
        // No animal bound: start a bind. The cooldown is checked only on this path of the fera id.
        if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; }
        LivingEntity e = RevampSupport.looked(p, 4.0);
        if (!(e instanceof Animal beast) || !eligible(p, beast) || !beast.isFood(p.getMainHandItem())) { say(p, "food"); return true; }
        // Stores the stack reference itself; finish compares by identity, so swapping in an equal
        // stack also aborts.
        s.prep = new Prep(beast.getUUID(), p.getMainHandItem(), p.getInventory().getSelectedSlot(), RevampSupport.now(p) + 60, p.getHealth());
        SkillFeedback.begin(p, id, 60); return true;
      }
      // Command and perception both need the bound animal accessible within 24 blocks.
      if (!access(p, a, 24)) { say(p, "near"); return true; }
      if (PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) > 0) { RevampSupport.tell(p, "denied", "COOLDOWN"); return true; }
      if (id.equals("revamp_moon_comando")) {
        LivingEntity target = RevampSupport.looked(p, 16); Vec3 goal;
        // Command 0 places the goal 1.8 blocks ahead of the player on the horizontal plane.
        if (s.command == 0) goal = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(1.8));
        else if (s.command == 1) {
          if (!foe(p, a, target)) { say(p, "target"); return true; }
          // Command 1 flanks: with the player at (0,0,0) and the target at (10,0,0), away is
          // (1,0,0), so the goal is (10,0,-2).
          Vec3 away = target.position().subtract(p.position()).multiply(1, 0, 1).normalize();
          goal = target.position().add(away.z * 2, 0, -away.x * 2);
        } else goal = p.position();
        if (!route(p, a, goal)) { say(p, "route"); return true; }
        // Charging comes after the route check, so a failed route costs nothing.
        if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
        s.special = goal; s.orderUntil = RevampSupport.now(p) + 100; s.target = s.command == 1 ? target.getUUID() : null;
        say(p, "issued", Component.translatable("lotm.beast.command." + s.command)); return true;
      }
      if (!p.onGround() || !p.hasLineOfSight(a)) { say(p, "sense_need"); return true; }
      if (ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) {
        // The channel lasts 120 ticks, and the first upkeep payment falls 20 ticks in. senseRead 0
        // makes the first report come on the next tick.
        s.origin = p.position(); s.senseUntil = RevampSupport.now(p) + 120; s.sensePay = RevampSupport.now(p) + 20; s.senseRead = 0;
        AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED); speed.removeModifier(STILL);
        // A -0.95 ADD_MULTIPLIED_TOTAL modifier scales final speed by 0.05, nearly rooting the
        // player.
        speed.addTransientModifier(new AttributeModifier(STILL, -.95, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        say(p, "sense_start");
      }
      return true;
    } catch (IOException bad) { say(p, "storage"); return true; }
  }

  /**
   * 576 is 24 squared, so both the player and the animal must be within 24 blocks of the target.
   * Allies, bosses and protected positions are excluded.
   */
  private static boolean foe(ServerPlayer p, Animal a, LivingEntity e) { return e != null && e != a && e.isAlive() && !e.isRemoved() && e.level() == p.level() && !e.isSpectator() && !e.isInvisible() && p.distanceToSqr(e) <= 576 && a.distanceToSqr(e) <= 576 && WorldService.mayUse(p, e.blockPosition()) && MartialPowers.enemy(p, e) && ArcaneGeometry.ordinaryTarget(p, e) && !ApothecaryArts.medicalAlly(p, e) && !SkillTargets.boss(e); }
  /**
   * The goal must be a usable block within 24 blocks of the animal, and the computed path must
   * pass ArcaneGeometry.pathAllowed.
   */
  private static boolean route(ServerPlayer p, Animal a, Vec3 at) { if (!WorldService.mayUse(p, BlockPos.containing(at)) || at.distanceToSqr(a.position()) > 576) return false; return ArcaneGeometry.pathAllowed(p, a.getNavigation().createPath(BlockPos.containing(at), 1)); }
  public static void secondary(ServerPlayer p, String id) {
    if (!ids().contains(id) || !enabled(p) || busy(p)) return;
    State s = state(p);
    // Cycles follow (0), guard (1) and attack (2); only cast applies the chosen order.
    if (id.equals("revamp_moon_fera")) { s.order = (s.order + 1) % 3; say(p, "mode", Component.translatable("lotm.beast.order." + s.order)); }
    else if (id.equals("revamp_moon_comando")) { s.command = (s.command + 1) % 3; say(p, "mode", Component.translatable("lotm.beast.command." + s.command)); }
  }
  private static void finish(ServerPlayer p, State s) throws IOException {
    // prep is cleared before any check, so a failed check drops the bind silently.
    Prep x = s.prep; s.prep = null; CastingFocus.clear(p); Bond b = book(p); Entity e = p.level().getEntity(x.animal);
    // Rechecks everything against the snapshot: permissions, no bond yet, eligibility, no health
    // loss, same slot, same food stack object, still valid food.
    if (!permitted(p, "revamp_moon_fera") || b.animal != null || !(e instanceof Animal a) || !eligible(p, a) || p.getHealth() < x.hp || p.getInventory().getSelectedSlot() != x.slot || p.getMainHandItem() != x.food || x.food.isEmpty() || !a.isFood(x.food)) return;
    if (!ArcaneGeometry.charge(p, "revamp_moon_fera", RevampModules.get("revamp_moon_fera").cost())) return;
    b.animal = a.getUUID(); b.dimension = p.level().dimension().identifier().toString(); b.type = BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).toString(); b.boundAt = RevampSupport.now(p); b.guardX = a.getX(); b.guardY = a.getY(); b.guardZ = a.getZ();
    // The bond is saved before the food is consumed and the marker set, so a storage failure
    // leaves the animal unmarked.
    save(p.level().getServer(), p.getUUID(), b); x.food.shrink(1);
    a.getPersistentData().putString(OWNER, p.getUUID().toString()); a.entityTags().add("lotm_owned"); a.setPersistenceRequired();
    // A tamable animal becomes tamed to the player and stops sitting so the goal can move it.
    if (a instanceof TamableAnimal tame) { if (!tame.isTame()) tame.tame(p); tame.setOrderedToSit(false); }
    install(a); SkillFeedback.success(p, "revamp_moon_fera", a.position()); say(p, "bound", a.getDisplayName());
  }

  /**
   * Added at priority -10 to both selectors. The main goal claims MOVE and LOOK, and targetGuard
   * only claims TARGET while an owner marker exists, keeping other targeting goals from taking
   * over.
   */
  private static final class Handling extends Goal {
    final Animal animal; final Goal targetGuard;
    Handling(Animal a) { animal = a; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
      targetGuard = new Goal() { { setFlags(EnumSet.of(Flag.TARGET)); } @Override public boolean canUse() { return owner(animal) != null; } };
    }
    @Override public boolean canUse() { return owner(animal) != null; }
    @Override public boolean canContinueToUse() { return canUse(); }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public void tick() {
      UUID id = owner(animal); if (id == null || !(animal.level() instanceof ServerLevel l)) return;
      // The handler is looked up in the animal's own level, so an owner in another dimension reads
      // as absent.
      ServerPlayer p = l.getEntity(id) instanceof ServerPlayer sp ? sp : null;
      // Without a usable handler within 24 blocks, the animal drops its target and stands still.
      if (p == null || p.level() != l || !enabled(p) || !p.isAlive() || p.distanceToSqr(animal) > 576 || !WorldService.mayUse(p, animal.blockPosition())) { animal.setTarget(null); animal.getNavigation().stop(); return; }
      try {
        Bond b = entry(l.getServer(), p.getUUID()).bond;
        // The marker is stale when the bond now names another entity, so the animal is released.
        if (!animal.getUUID().equals(b.animal)) { restore(animal); return; }
        // Becoming another player's pet dissolves the bond on disk as well as on the animal.
        if (foreignPet(animal, p.getUUID())) { b = b.copy(); b.animal = null; b.type = ""; b.dimension = ""; save(l.getServer(), p.getUUID(), b); restore(animal); return; }
        // Temporary orders from cast and nightCall expire after their 100-tick window.
        State s = state(p); long n = RevampSupport.now(p); if (s.orderUntil <= n) { s.special = null; s.target = null; }
        LivingEntity target = s.target != null && l.getEntity(s.target) instanceof LivingEntity e ? e : null;
        if (!foe(p, animal, target)) target = null;
        // Target priority is the ordered target, then whatever hurt the animal within 100 ticks of
        // its stored hurt time, then whatever hurt the player within 100 of the player's ticks.
        if (target == null && animal.getLastHurtByMob() != null && n - animal.getPersistentData().getLongOr("lotm_moon_hurt_at", 0L) < 100 && foe(p, animal, animal.getLastHurtByMob())) target = animal.getLastHurtByMob();
        if (target == null && p.getLastHurtByMob() != null && p.tickCount - p.getLastHurtByMobTimestamp() < 100 && foe(p, animal, p.getLastHurtByMob())) target = p.getLastHurtByMob();
        animal.setTarget(target);
        // Destination priority is the command point, then the target, then the guard point in
        // guard mode, otherwise the player.
        Vec3 goal = s.special != null ? s.special : target != null ? target.position() : b.order == 1 ? new Vec3(b.guardX, b.guardY, b.guardZ) : p.position();
        // Strikes only without a command point, within 2.2 blocks (4.84 = 2.2²), in sight, and at
        // most every 25 ticks. Wolves deal 4 damage and other species 2.
        if (target != null && s.special == null && animal.distanceToSqr(target) <= 4.84 && animal.hasLineOfSight(target) && n >= s.attack) { s.attack = n + 25; target.hurtServer(l, l.damageSources().mobAttack(animal), BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath().equals("wolf") ? 4 : 2); animal.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true); }
        // Repaths every 10 ticks and stops within about 1.73 blocks (√3) of the goal or when the
        // path is disallowed.
        if (n >= s.nextPath) { s.nextPath = n + 10; if (animal.position().distanceToSqr(goal) > 3) { Path path = animal.getNavigation().createPath(BlockPos.containing(goal), 1); if (ArcaneGeometry.pathAllowed(p, path)) animal.getNavigation().moveTo(path, 1.15); else animal.getNavigation().stop(); } else animal.getNavigation().stop(); }
        if (target != null) animal.getLookControl().setLookAt(target, 30, 30);
      } catch (IOException bad) { animal.setTarget(null); animal.getNavigation().stop(); }
    }
    @Override public void stop() { animal.getNavigation().stop(); animal.setTarget(null); } 
  }
  /**
   * Any real health damage to the player cancels a pending bind and perception. Damage to a
   * handled animal stamps the overworld game time used by the retaliation check.
   */
  @SubscribeEvent public static void damage(LivingDamageEvent.Post e) { if (e.getHealthDamage() <= 0) return;
    if (e.getEntity() instanceof ServerPlayer p) cancel(p);
    if (e.getEntity() instanceof Animal a && owner(a) != null && a.level() instanceof ServerLevel l) a.getPersistentData().putLong("lotm_moon_hurt_at", l.getServer().overworld().getGameTime());
  }
  @SubscribeEvent public static void attack(AttackEntityEvent e) { if (e.getEntity() instanceof ServerPlayer p) { State s = STATES.get(p); if (s != null) endSense(p, s); } }
  /**
   * Deaths are only queued; another listener may still cancel the event, so confirmDeaths decides
   * on the next server tick.
   */
  @SubscribeEvent public static void died(LivingDeathEvent e) { if (e.getEntity() instanceof Animal a && owner(a) != null) DEATHS.put(a.getUUID(), e); }
  static void confirmDeaths(MinecraftServer server) { Iterator<LivingDeathEvent> it = DEATHS.values().iterator(); while (it.hasNext()) {
    // Only this server's events are handled. Canceled events, revived animals and unmarked animals
    // are dropped without touching the bond.
    LivingDeathEvent e = it.next(); LivingEntity dead = e.getEntity(); if (dead.level().getServer() != server) continue; if (e.isCanceled() || dead.isAlive() || !(dead instanceof Animal a) || owner(a) == null) { it.remove(); continue; }
    // If the dead animal is still the bonded one, the bond is cleared and the online owner's state
    // is reset. On a storage error the event stays queued and is retried next tick.
    UUID owner = owner(a); try { Bond b = entry(server, owner).bond.copy(); if (a.getUUID().equals(b.animal)) { b.animal = null; b.type = ""; b.dimension = ""; save(server, owner, b); if (a.level().getEntity(owner) instanceof ServerPlayer p) { clear(p); say(p, "died", a.getDisplayName()); } } restore(a); it.remove(); } catch (IOException ignored) {}
  } }
  @SubscribeEvent public static void confirmed(ServerTickEvent.Post e) { confirmDeaths(e.getServer()); }
  /**
   * When a marked animal enters a level, a stale marker is stripped and a species mismatch or
   * foreign pet dissolves the bond. After a dimension change the bond is resaved with the new
   * dimension, follow order and a guard point at the arrival spot.
   */
  @SubscribeEvent public static void loaded(EntityJoinLevelEvent e) { if (!(e.getEntity() instanceof Animal a) || owner(a) == null || !(a.level() instanceof ServerLevel l)) return;
    try { UUID handler = owner(a); Bond b = entry(l.getServer(), handler).bond; if (!a.getUUID().equals(b.animal)) { restore(a); return; } if (b.type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(a.getType()).toString()) && !foreignPet(a, handler)) { String dimension = l.dimension().identifier().toString(); if (!dimension.equals(b.dimension)) { Bond next = b.copy(); next.dimension = dimension; next.order = 0; next.guardX = a.getX(); next.guardY = a.getY(); next.guardZ = a.getZ(); save(l.getServer(), handler, next); } install(a); } else { Bond next = b.copy(); next.animal = null; next.type = ""; next.dimension = ""; save(l.getServer(), handler, next); restore(a); } } catch (IOException corrupt) { a.getNavigation().stop(); }
  }
  /**
   * Removes the goals on unload; install attaches them again when the animal rejoins or the
   * owner's tick finds it.
   */
  @SubscribeEvent public static void unloaded(EntityLeaveLevelEvent e) { if (e.getEntity() instanceof Animal a) { Handling g = GOALS.remove(a); if (g != null) { a.goalSelector.removeGoal(g); a.targetSelector.removeGoal(g.targetGuard); } } }
  /**
   * Drops a pending bind with an interrupted message, ends perception, and clears temporary
   * orders; order modes are kept.
   */
  public static void cancel(ServerPlayer p) { State s = STATES.get(p); if (s == null) return; if (s.prep != null) { s.prep = null; CastingFocus.clear(p); SkillFeedback.cancel(p, "revamp_moon_fera", "lotm.beast.interrupted"); } endSense(p, s); s.special = null; s.target = null; }
  public static void clear(ServerPlayer p) { cancel(p); State s = STATES.remove(p); if (s != null) WitchVisuals.remove(s.collar); }
  /**
   * Does nothing if the animal already has goals, so the per-tick call in tick() is harmless.
   */
  private static void install(Animal a) { if (GOALS.containsKey(a)) return; Handling goal = new Handling(a); GOALS.put(a, goal); a.goalSelector.addGoal(-10, goal); a.targetSelector.addGoal(-10, goal.targetGuard); }
  /**
   * Removes the goals, the marker and the tag, and halts the animal; the saved bond is left for
   * the caller to handle.
   */
  private static void restore(Animal a) { Handling goal = GOALS.remove(a); if (goal != null) { a.goalSelector.removeGoal(goal); a.targetSelector.removeGoal(goal.targetGuard); } a.getPersistentData().remove(OWNER); a.entityTags().remove("lotm_owned"); a.setTarget(null); a.getNavigation().stop(); }
  /**
   * Does nothing when perception is inactive. Otherwise it removes the root modifier and calls
   * endCooldown for the perception id.
   */
  private static void endSense(ServerPlayer p, State s) { if (s.senseUntil == 0) return; s.senseUntil = 0; AttributeInstance speed = p.getAttribute(Attributes.MOVEMENT_SPEED); if (speed != null) speed.removeModifier(STILL); RevampSupport.endCooldown(p, "revamp_moon_percepcao"); say(p, "sense_end"); }
  private static void read(ServerPlayer p, Animal a) {
    // Nearest visible living entity within 12 blocks that lies within roughly 72° of the animal's
    // look direction (dot ≥ 0.3), excluding the player.
    LivingEntity seen = a.level().getEntitiesOfClass(LivingEntity.class, a.getBoundingBox().inflate(12), e -> e != a && e != p && e.isAlive() && !e.isInvisible() && a.hasLineOfSight(e) && WorldService.mayUse(p, e.blockPosition()) && a.getLookAngle().dot(e.getEyePosition().subtract(a.getEyePosition()).normalize()) >= .3).stream().min(Comparator.comparingDouble(a::distanceToSqr)).orElse(null);
    BlockHitResult hit = p.level().clip(new ClipContext(a.getEyePosition(), a.getEyePosition().add(a.getLookAngle().scale(8)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, a));
    // Falls back to the first block hit within 8 blocks if the player may use that position, else
    // reports no sight.
    Component sight = seen != null ? seen.getDisplayName() : hit.getType() == HitResult.Type.BLOCK && WorldService.mayUse(p, hit.getBlockPos()) ?
      p.level().getBlockState(hit.getBlockPos()).getBlock().getName() : Component.translatable("lotm.beast.no_sight");
    say(p, "sense_read", a.getDisplayName(), a.blockPosition().getX(), a.blockPosition().getY(), a.blockPosition().getZ(), sight);
  }
  public static void tick(ServerPlayer p) {
    // Losing the module wipes all state, including the collar.
    State s = STATES.get(p); if (!enabled(p)) { if (s != null) clear(p); return; } s = state(p);
    try {
      if (s.prep != null) {
        // Any health drop or loss of permission aborts the bind; it completes once the until tick
        // is reached.
        if (!permitted(p, "revamp_moon_fera") || p.getHealth() < s.prep.hp) { cancel(p); return; }
        if (RevampSupport.now(p) >= s.prep.until) finish(p, s);
      }
      // Reads the cached bond directly because this path never modifies it.
      Bond b = entry(p.level().getServer(), p.getUUID()).bond; Animal a = animal(p, b);
      if (a != null) {
        install(a);
        // The collar floats 0.22 above the animal's eyes, bobbing ±0.025 with a period of about 63
        // ticks (2π/0.1).
        if (s.collar == null || s.collar.isRemoved()) s.collar = ApothecaryArts.visual(p, "moon_bond_collar", a.getEyePosition().add(0, .22, 0));
        else { s.collar.setPos(a.getEyePosition().add(0, .22 + Math.sin(RevampSupport.now(p) * .1) * .025, 0)); s.collar.setYRot(-a.getYRot()); }
      } else { WitchVisuals.remove(s.collar); s.collar = null; }
      if (s.senseUntil > 0) {
        // Perception ends on timeout, lost permission, the animal out of reach, or the player
        // drifting more than 0.3 blocks (0.09 = 0.3²) from where it started.
        if (RevampSupport.now(p) >= s.senseUntil || !permitted(p, "revamp_moon_percepcao") || !access(p, a, 24) || p.position().distanceToSqr(s.origin) > .09) { endSense(p, s); return; }
        // Every 20 ticks it charges upkeep; failing to pay ends the channel.
        if (RevampSupport.now(p) >= s.sensePay) { s.sensePay = RevampSupport.now(p) + 20; if (!RevampSupport.spend(p, RevampModules.referenceCost(8, .5))) { endSense(p, s); return; } }
        if (RevampSupport.now(p) >= s.senseRead) { s.senseRead = RevampSupport.now(p) + 20; read(p, a); }
      }
    } catch (IOException bad) { cancel(p); say(p, "storage"); }
  }
  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
  /**
   * Iterates a copy because clear removes entries from STATES. Then it drops this server's goals,
   * queued deaths and bond cache.
   */
  @SubscribeEvent public static void stopped(ServerStoppedEvent e) { for (ServerPlayer p : List.copyOf(STATES.keySet())) if (p.level().getServer() == e.getServer()) clear(p); GOALS.entrySet().removeIf(x -> x.getKey().level().getServer() == e.getServer()); DEATHS.values().removeIf(d -> d.getEntity().level().getServer() == e.getServer()); BOOKS.remove(e.getServer()); }
  /**
   * Adds a moonBond object describing the bond and, if loaded, the animal's health. It is silently
   * skipped when the module is missing or storage fails.
   */
  public static void snapshot(ServerPlayer p, JsonObject out) { if (!enabled(p)) return; try { Bond b = book(p); JsonObject o = new JsonObject(); o.addProperty("animal", b.animal == null ? "" : b.animal.toString()); o.addProperty("type", b.type); o.addProperty("dimension", b.dimension); o.addProperty("guarding", b.order == 1); Animal a = animal(p, b); o.addProperty("loaded", a != null); if (a != null) { o.addProperty("health", a.getHealth()); o.addProperty("maxHealth", a.getMaxHealth()); } out.add("moonBond", o); } catch (IOException ignored) {} }
  /**
   * Recalls the animal to the player's current position as command 2 for 100 ticks, charging only
   * after the route check passes.
   */
  public static void nightCall(ServerPlayer p, String id) { if (!enabled(p) || !RevampModules.acquired(PlayerService.state(p), id) || busy(p)) return;
    try { Animal a = animal(p, book(p)); if (!access(p, a, 24)) { say(p, "near"); return; }
      if (!route(p, a, p.position())) { say(p, "route"); return; }
      if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return;
      State s = state(p); s.special = p.position(); s.target = null; s.orderUntil = RevampSupport.now(p) + 100; say(p, "issued", Component.translatable("lotm.beast.command.2")); SkillFeedback.success(p, id, a.position());
    } catch (IOException bad) { say(p, "storage"); }
  }
  private MoonBond() {}
}
