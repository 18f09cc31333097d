/*
 * Keeps at most one summoned mob per player, built from a soul record in ShepherdArchive, and
 * drives it until it is recalled or dies. `command` turns UI requests into actions. `manifest`
 * checks the soul, spawns and equips the mob, takes payment, records a lease in the archive, then
 * registers the mob in `BODIES` and `OWNERS`. `tick` runs per player: it validates the body,
 * charges upkeep, picks targets, casts and moves the mob. `clear` and the deferred death path
 * write the mob's health, spirituality and cooldowns back to the archive before removing it.
 * `snapshot` turns the archive into a nine-slot JSON view.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class BlackKnightFlock {
  /**
   * One Body per player; `containsKey` is the "already manifested" test used by `active`,
   * `command` and `manifest`. Weak keys let an entry go once its player object is no longer
   * referenced.
   */
  private static final Map<ServerPlayer, Body> BODIES = new WeakHashMap<>();
  /**
   * Reverse index from summoned mob to owner, used by the event handlers and the technique checks;
   * `remove(Body)` takes entries out of it.
   */
  private static final Map<Mob, ServerPlayer> OWNERS = new WeakHashMap<>();
  /**
   * Pending aim request per player, set by the attack and ability commands and consumed by `aim`.
   */
  private static final Map<ServerPlayer, Pending> AIM = new WeakHashMap<>();

  private BlackKnightFlock() {
  }

  private static ShepherdArchive archive(ServerPlayer player) {
    return ShepherdArchive.get(player.level().getServer());
  }

  public static boolean active(ServerPlayer player) {
    return BODIES.containsKey(player);
  }

  /**
   * Identity comparison: true only when this exact player object is recorded as the mob's owner.
   */
  public static boolean owned(ServerPlayer player, Entity entity) {
    return entity instanceof Mob mob && OWNERS.get(mob) == player;
  }

  /**
   * Returns the owner only while the mob is still that player's current body, the captured context
   * is valid and the power is permitted; otherwise returns null.
   */
  public static ServerPlayer commander(Mob mob) {
    ServerPlayer player = OWNERS.get(mob);
    Body body = player == null ? null : BODIES.get(player);
    return body != null && body.actor == mob && body.context.valid(player)
      && BlackKnightArts.permitted(player, "hanged_man_4_nine_souls") ? player : null;
  }

  /**
   * Mobs with no owner are not restricted and get true. An owned mob may only use a technique
   * listed in its soul's candidates while the soul is still SOUL. A storage error denies the
   * technique.
   */
  public static boolean allowedTechnique(Mob mob, String technique) {
    ServerPlayer player = OWNERS.get(mob);
    if (player == null) return true;
    try {
      Body body = BODIES.get(player);
      ShepherdArchive.Soul soul = body == null ? null : archive(player).find(body.source);
      return soul != null && soul.status() == ShepherdArchive.Status.SOUL
        && soul.candidates().contains(technique);
    } catch (java.io.IOException error) {
      return false;
    }
  }

  /**
   * Active souls come first, then released ones in reverse of the order the archive returns them,
   * added only while fewer than nine rows exist. Exactly nine slot objects are always emitted; a
   * slot with no soul carries only its index.
   */
  static void snapshot(ServerPlayer player, JsonObject root) throws java.io.IOException {
    ShepherdArchive archive = archive(player);
    ShepherdArchive.Owner owner = archive.owner(player.getUUID());
    JsonArray souls = new JsonArray();
    ArrayList<ShepherdArchive.Soul> rows =
      new ArrayList<>(archive.owned(player.getUUID(), ShepherdArchive.Status.SOUL));
    for (ShepherdArchive.Soul lost :
      archive.owned(player.getUUID(), ShepherdArchive.Status.RELEASED).reversed()) {
      if (rows.size() < 9) {
        rows.add(lost);
      }
    }
    Body body = BODIES.get(player);
    root.addProperty("manifested", body == null ? "" : body.source.toString());
    for (int slot = 0; slot < 9; slot++) {
      JsonObject row = new JsonObject();
      row.addProperty("slot", slot);
      if (slot < rows.size()) {
        ShepherdArchive.Soul soul = rows.get(slot);
        ShepherdArchive.Vessel vessel = archive.vessel(soul);
        row.addProperty("source", soul.source().toString());
        row.addProperty("name", soul.name());
        row.addProperty("species", vessel.species());
        row.addProperty("path", Catalog.INSTANCE.pathway(soul.path()).name());
        row.addProperty("rank", soul.rank());
        // One decimal place: integrity 17.46 gives round(174.6) = 175, then 17.5. Released souls
        // always show 0.
        row.addProperty("integrity", soul.status() == ShepherdArchive.Status.RELEASED ? 0D
          : Math.round(vessel.integrity() * 10D) / 10D);
        row.addProperty("spirituality", Math.round(vessel.spirituality()));
        // Precedence is lost, then manifested, then active, then stored. A soul whose vessel has
        // no integrity left shows as lost even if its status is still SOUL.
        row.addProperty("state", soul.status() == ShepherdArchive.Status.RELEASED || vessel.integrity() <= 0D
          ? "lost"
          : body != null && body.source.equals(soul.source())
          ? "manifested"
          : soul.source().equals(owner.active)
          ? "active"
          : "stored");
        JsonArray skills = new JsonArray();
        // Technique ids the spellbook does not know are skipped rather than emitted.
        for (String techniqueId : soul.candidates()) {
          WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(techniqueId);
          if (spell == null) {
            continue;
          }
          JsonObject skill = new JsonObject();
          skill.addProperty("id", techniqueId);
          skill.addProperty("name", spell.name());
          skill.addProperty("cost", spell.cost());
          // Clock values are divided by 20 to give seconds: a 100 cooldown shows 5.0. With until
          // 1300 and now 1000, remaining is 300 / 20 = 15.0; it is clamped to 0 once the cooldown
          // has passed.
          skill.addProperty("cooldown", spell.cooldown() / 20D);
          skill.addProperty("remaining", Math.max(0L,
            vessel.cooldowns().getOrDefault(techniqueId, 0L) - RevampSupport.now(player)) / 20D);
          skills.add(skill);
        }
        row.add("skills", skills);
      }
      souls.add(row);
    }
    root.add("souls", souls);
  }

  /**
   * Every action is gated on the nine-souls permission. `manifest` and `borrow` expect the
   * argument to be UUID text.
   */
  static void command(ServerPlayer player, BlackKnightNetwork.Command command)
    throws java.io.IOException {
    if (!BlackKnightArts.permitted(player, "hanged_man_4_nine_souls")) return;
    switch (command.action()) {
      case "manifest" -> manifest(player, UUID.fromString(command.argument()));
      case "borrow" -> {
        ShepherdArchive.Soul soul = archive(player).find(UUID.fromString(command.argument()));
        // Borrowing needs a soul the player owns, still SOUL and not the one currently manifested.
        // It then opens the shepherd window and sends a techniques action tagged with that
        // window's nonce.
        if (soul == null || !soul.owner().equals(player.getUUID())
          || soul.status() != ShepherdArchive.Status.SOUL
          || BODIES.containsKey(player) && BODIES.get(player).source.equals(soul.source())) {
          return;
        }
        ShepherdArts.open(player);
        ShepherdArts.action(player, new ShepherdNetwork.Action(
          ShepherdArts.windowNonce(player), "techniques",
          soul.source().toString(), ""));
      }
      case "recall" -> clear(player);
      case "follow", "defend", "retreat" -> {
        Body body = BODIES.get(player);
        if (body == null) return;
        // Changing order drops any requested spell and current target. It re-anchors the defend
        // point at the mob's present position.
        body.order = command.action();
        body.requested = "";
        body.defend = body.actor.position();
        body.target = null;
        body.actor.setTarget(null);
        WildBeyonderPowers.resetTransient(body.actor);
      }
      case "attack" -> {
        if (!BODIES.containsKey(player)) return;
        // The aim window lasts 200 on the `RevampSupport.now` clock, the same clock `snapshot`
        // divides by 20 for seconds. An empty spell id means a plain attack.
        AIM.put(player, new Pending("", RevampSupport.now(player) + 200));
        aimNotice(player);
      }
      case "ability" -> {
        Body body = BODIES.get(player);
        if (body == null || !allowedTechnique(body.actor, command.argument())) return;
        WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(command.argument());
        if (spell == null) return;
        // Self-targeted spells fire at once on the mob itself; any other spell waits for the
        // player to aim.
        if (spell.self()) cast(player, body, spell.id(), body.actor);
        else {
          AIM.put(player, new Pending(spell.id(), RevampSupport.now(player) + 200));
          aimNotice(player);
        }
      }
      default -> {
      }
    }
  }

  private static void aimNotice(ServerPlayer player) {
    BlackKnightNetwork.send(player, "{\"aim\":true}");
    BlackKnightArts.say(player, "aim");
  }

  static void cancelAim(ServerPlayer player) {
    AIM.remove(player);
  }

  /**
   * The pending request is removed before any checks, so an expired or refused aim is discarded,
   * not retried.
   */
  static void aim(ServerPlayer player) {
    Pending pending = AIM.remove(player);
    Body body = BODIES.get(player);
    if (pending == null || pending.until < RevampSupport.now(player) || body == null
      || !BlackKnightArts.permitted(player, "hanged_man_4_nine_souls")) {
      return;
    }
    // The target must be under the player's gaze within 24 blocks, count as an enemy and not be
    // the summoned mob itself.
    LivingEntity target = RevampSupport.looked(player, 24.0);
    if (!BlackKnightArts.enemy(player, target, 24.0)
      || target == body.actor) {
      return;
    }
    body.target = target;
    body.actor.setTarget(target);
    body.order = "attack";
    body.requested = pending.id;
    // A successful aim switches to attack order and gives the requested spell a fresh 200-unit
    // deadline; `tick` carries out the cast.
    body.requestedUntil = RevampSupport.now(player) + 200;
  }

  /**
   * Returns false with no side effects when the player lacks permission, when the soul is missing,
   * not SOUL or not theirs, or when a body already exists or the shepherd side is busy.
   */
  static boolean manifest(ServerPlayer player, UUID source) throws java.io.IOException {
    ShepherdArchive archive = archive(player);
    ShepherdArchive.Soul soul = archive.find(source);
    if (!BlackKnightArts.permitted(player, "hanged_man_4_nine_souls") || soul == null
      || soul.status() != ShepherdArchive.Status.SOUL || !soul.owner().equals(player.getUUID())
      || BODIES.containsKey(player) || ShepherdArts.busy(player)) return false;
    ShepherdArchive.Vessel vessel = archive.vessel(soul);
    if (vessel.integrity() <= 0D
      || archive.owner(player.getUUID()).manifestationReady > RevampSupport.now(player))
      return false;
    // The spawn point is 2 blocks ahead along the horizontal part of the look direction.
    Vec3 place = player.position().add(player.getLookAngle().multiply(1, 0, 1).normalize()
      .scale(2.0));
    if (!RevampSupport.safe(player, place)) {
      BlackKnightArts.say(player, "space");
      return false;
    }
    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(vessel.species()));
    // The species must equal the registry key of the type it resolves to. An id the registry does
    // not hold exactly, which resolves to some other type, is refused.
    if (type == null || !BuiltInRegistries.ENTITY_TYPE.getKey(type).toString().equals(vessel.species())) return false;
    Entity created = type.create(player.level(), EntitySpawnReason.EVENT);
    if (!(created instanceof Mob mob)) {
      if (created != null) created.discard();
      return false;
    }
    // Wild beyonders take path, rank and appearance through `configure`; any other mob gets the
    // pathway and sequence as persistent data.
    if (mob instanceof WildBeyonderEntity wild) {
      wild.configure(soul.path(), soul.rank(), vessel.skin(), vessel.slim());
      wild.manifestedSoul(true);
    } else {
      mob.getPersistentData().putString("lotm_pathway", soul.path());
      mob.getPersistentData().putInt("lotm_sequence", soul.rank());
      mob.getPersistentData().putInt("lotm_actor_rank", soul.rank());
    }
    mob.snapTo(place);
    // AI is off, so all movement comes from `controlledNavigate` calls in `tick`.
    mob.setNoAi(true);
    mob.setCustomName(Component.literal(soul.name()));
    mob.entityTags().addAll(Set.of("lotm_skill_projection", "lotm_summoned", "lotm_black_soul"));
    mob.getPersistentData().putBoolean("lotm_black_knight_visual", true);
    mob.getPersistentData().putBoolean("lotm_skill_controlled", true);
    mob.getPersistentData().putString("lotm_black_source", source.toString());
    ShepherdArchive.Physique physique = soul.physique();
    if (physique != null) {
      // Attack damage is null-checked because not every mob type has that attribute.
      mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(physique.health());
      if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
        mob.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(physique.attack());
      }
      mob.getAttribute(Attributes.ARMOR).setBaseValue(physique.armor());
      mob.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(physique.speed());
    }
    // Stored integrity is the health saved by `save`, capped at the new maximum: integrity 30 with
    // max health 20 spawns at 20.
    mob.setHealth((float) Math.min(mob.getMaxHealth(), vessel.integrity()));
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      mob.setItemSlot(slot, ItemStack.EMPTY);
      mob.setDropChance(slot, 0F);
    }
    mob.setCanPickUpLoot(false);
    mob.getPersistentData().putDouble("lotm_wild_power_sp", vessel.spirituality());
    ShepherdArchive.Owner owner = archive.owner(player.getUUID());
    // Each technique starts on whichever cooldown ends later, the vessel's own or the owner-wide
    // one.
    for (String techniqueId : soul.candidates()) {
      mob.getPersistentData().putLong("lotm_wild_power_cd_" + techniqueId, Math.max(
        vessel.cooldowns().getOrDefault(techniqueId, 0L),
        owner.cooldowns.getOrDefault(techniqueId, 0L)));
    }
    // The refund is captured before paying so a later failure can return it. Steps run as pay,
    // then lease, then spawn, and each failure undoes the earlier steps.
    OccultService.Refund payment = OccultService.refundable(player, 40.0);
    if (!BlackKnightArts.pay(player, "hanged_man_4_nine_souls", 40.0, 100)) {
      mob.discard();
      return false;
    }
    UUID lease = UUID.randomUUID();
    // The lease ties this Body to the archive's manifestation; `tick` clears the body once the
    // owner's lease no longer matches.
    if (!archive.manifest(player.getUUID(), soul, lease, RevampSupport.now(player))) {
      mob.discard();
      OccultService.refund(player, payment);
      return false;
    }
    mob.getPersistentData().putString("lotm_black_lease", lease.toString());
    ShepherdArts.clear(player);
    // If the world refuses the entity, the lease taken just before is suspended and the payment
    // refunded.
    if (!player.level().addFreshEntity(mob)) {
      archive.suspend(player.getUUID());
      mob.discard();
      OccultService.refund(player, payment);
      return false;
    }
    Body body = new Body(player, source, lease, mob,
      BlackKnightVisuals.create(player, "soul_seal", place.add(0, 0.05, 0), 1F));
    BODIES.put(player, body);
    OWNERS.put(mob, player);
    // The first save writes the freshly spawned state back to the vessel.
    save(player, body);
    BlackKnightArts.say(player, "manifested", soul.name());
    return true;
  }

  /**
   * Skipped unless the soul is still SOUL. It stores health clamped at 0, current spirituality and
   * only those cooldowns still in the future, and keeps species, skin and slim from the prior
   * vessel.
   */
  static void save(ServerPlayer player, Body body) throws java.io.IOException {
    ShepherdArchive archive = archive(player);
    ShepherdArchive.Soul soul = archive.find(body.source);
    if (soul == null || soul.status() != ShepherdArchive.Status.SOUL) return;
    ShepherdArchive.Vessel prior = archive.vessel(soul);
    LinkedHashMap<String, Long> cooldowns = new LinkedHashMap<>();
    for (String techniqueId : soul.candidates()) {
      long until = body.actor.getPersistentData().getLongOr("lotm_wild_power_cd_" + techniqueId, 0L);
      if (until > RevampSupport.now(player)) cooldowns.put(techniqueId, until);
    }
    archive.vessel(soul, new ShepherdArchive.Vessel(Math.max(0F, body.actor.getHealth()),
      WildBeyonderPowers.spirituality(body.actor), cooldowns, prior.species(), prior.skin(), prior.slim()));
  }

  /**
   * Casting needs the soul to allow the technique and the world to permit use at the mob's
   * position. A successful cast is saved at once, so spent spirituality and the new cooldown
   * persist.
   */
  private static boolean cast(ServerPlayer player, Body body, String techniqueId, LivingEntity target)
    throws java.io.IOException {
    if (!allowedTechnique(body.actor, techniqueId)
      || !WorldService.mayUse(player, body.actor.blockPosition())) {
      return false;
    }
    boolean cast = WildBeyonderPowers.controlledCast(body.actor, player, techniqueId, target);
    if (cast) save(player, body);
    return cast;
  }

  public static void tick(ServerPlayer player) {
    // Pending deaths are settled first, so a mob that died is removed before it is validated.
    confirmedDeaths();
    Body body = BODIES.get(player);
    if (body == null) return;
    try {
      ShepherdArchive archive = archive(player);
      ShepherdArchive.Soul soul = archive.find(body.source);
      ShepherdArchive.Owner owner = archive.owner(player.getUUID());
      // Any broken condition recalls the body. The leash is 48 blocks, checked squared against
      // 2304.
      if (!body.context.valid(player)
        || !BlackKnightArts.permitted(player, "hanged_man_4_nine_souls") || soul == null
        || soul.status() != ShepherdArchive.Status.SOUL
        || !body.lease.equals(owner.manifestationLease) || !body.actor.isAlive()
        || body.actor.isRemoved() || body.actor.level() != player.level()
        || body.actor.distanceToSqr(player) > 48.0 * 48.0
        || !player.level().hasChunkAt(body.actor.blockPosition())
        || !WorldService.mayUse(player, body.actor.blockPosition())) {
        clear(player);
        return;
      }
      // Upkeep runs every 20: with paid at 1000, a charge happens at 1020. State is saved first,
      // then 3.0 is spent, and a failed spend recalls the body.
      if (RevampSupport.now(player) - body.paid >= 20L) {
        body.paid = RevampSupport.now(player);
        save(player, body);
        if (!RevampSupport.spend(player, 3.0)) {
          clear(player);
          return;
        }
      }
      LivingEntity target = body.target;
      // A target that is no longer a valid enemy within 48 blocks is dropped.
      if (target != null && !BlackKnightArts.enemy(player, target, 48.0)) {
        body.target = null;
        body.actor.setTarget(null);
        target = null;
      }
      // Auto-targeting runs only on every 20th clock value and never in retreat. In defend order
      // candidates must be within 12 of the defend anchor, otherwise within 12 of the mob; the one
      // nearest the mob wins.
      if (target == null && !body.order.equals("retreat") && RevampSupport.now(player) % 20 == 0L) {
        Vec3 center = body.order.equals("defend") ? body.defend : body.actor.position();
        target = player.level().getEntitiesOfClass(LivingEntity.class,
          body.actor.getBoundingBox().inflate(12), entity -> entity != body.actor
            && BlackKnightArts.enemy(player, entity, 32.0)
            && entity.position().distanceToSqr(center) < 12.0 * 12.0).stream()
          .min(Comparator.comparingDouble(body.actor::distanceToSqr)).orElse(null);
        body.target = target;
        body.actor.setTarget(target);
      }
      if (target != null) {
        // A requested spell is dropped with a notice once its deadline passes or the spellbook
        // lacks it. Otherwise the mob approaches unless it is mid-cast. For range 8 it approaches
        // beyond 7.5 blocks, 56.25 squared, or without line of sight.
        if (!body.requested.isEmpty()) {
          WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(body.requested);
          if (RevampSupport.now(player) > body.requestedUntil || spell == null) {
            body.requested = "";
            BlackKnightArts.say(player, "conditions");
          } else if (cast(player, body, body.requested, target)) {
            body.requested = "";
          } else if (!body.actor.getPersistentData().contains("lotm_wild_power_cast")
            && (body.actor.distanceToSqr(target) > Math.pow(Math.max(1D,
            spell.range() - 0.5), 2D) || !body.actor.hasLineOfSight(target))) {
            WildBeyonderPowers.controlledNavigate(body.actor, player, target.position(), 0.12);
          }
        } else if (RevampSupport.now(player) % 20L == 0L) {
          for (String techniqueId : soul.candidates()) {
            WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(techniqueId);
            if (spell != null && cast(player, body, techniqueId, spell.self() ? body.actor : target)) break;
          }
        }
        // Outside 3 blocks (9 squared) the mob closes in, unless a cast is in progress.
        if (body.actor.distanceToSqr(target) > 9D
          && !body.actor.getPersistentData().contains("lotm_wild_power_cast")) {
          WildBeyonderPowers.controlledNavigate(body.actor, player, target.position(), 0.12);
        }
      } else {
        // With no target the mob returns to the defend anchor or the player once it is more than 2
        // blocks away (4 squared).
        Vec3 goal = body.order.equals("defend") ? body.defend : player.position();
        if (body.actor.position().distanceToSqr(goal) > 4.0) {
          WildBeyonderPowers.controlledNavigate(body.actor, player, goal, 0.12);
        }
      }
      if (!(body.actor instanceof WildBeyonderEntity)) {
        // Non-wild mobs have the power form refreshed every tick with a 30-unit expiry, so it
        // lapses soon after ticking stops.
        PowerForms.set(body.actor, "black_knight_soul", RevampSupport.now(player) + 30L);
      }
      WildBeyonderPowers.controlledTick(body.actor, player);
      BlackKnightVisuals.update(body.seal, "soul_seal",
        body.actor.position().add(0, 0.05, 0), RevampSupport.now(player) * 2L, 0F);
    } catch (java.io.IOException error) {
      // A storage error reports to the player and recalls the body.
      fail(player);
    }
  }

  /**
   * Undoes only the runtime and world side: form, owner index, transient powers, the mob and its
   * seal. The archive is not touched.
   */
  private static void remove(Body body) {
    PowerForms.clear(body.actor.getUUID());
    OWNERS.remove(body.actor);
    WildBeyonderPowers.resetTransient(body.actor);
    body.actor.discard();
    BlackKnightVisuals.remove(body.seal);
  }

  /**
   * `AIM` is cleared even with no body. `remove` runs in `finally`, so the mob is discarded even
   * when saving or suspending fails.
   */
  public static void clear(ServerPlayer player) {
    AIM.remove(player);
    Body body = BODIES.remove(player);
    if (body == null) return;
    try {
      save(player, body);
      archive(player).suspend(player.getUUID());
    } catch (java.io.IOException failure) {
      BlackKnightArts.say(player, "storage");
    } finally {
      remove(body);
    }
  }

  private static void fail(ServerPlayer player) {
    BlackKnightArts.say(player, "storage");
    clear(player);
  }

  /**
   * Suspends the player's archived manifestation without touching any in-memory body.
   */
  static void recover(ServerPlayer player) {
    try {
      archive(player).suspend(player.getUUID());
    } catch (java.io.IOException failure) {
      BlackKnightArts.say(player, "storage");
    }
  }

  @SubscribeEvent
  public static void damaged(LivingDamageEvent.Post event) {
    if (!(event.getEntity() instanceof Mob mob)) return;
    ServerPlayer player = OWNERS.get(mob);
    if (player == null) return;
    try {
      save(player, BODIES.get(player));
    } catch (java.io.IOException failure) {
      fail(player);
    }
  }

  // Deaths are only acted on later, once it is known no other handler cancelled them.
  private static final Map<Mob, LivingDeathEvent> DEATHS = new WeakHashMap<>();

  /**
   * Runs at the lowest priority, after other handlers, and only records the event;
   * `confirmedDeaths` later checks whether it was cancelled.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void died(LivingDeathEvent event) {
    if (event.getEntity() instanceof Mob mob && OWNERS.containsKey(mob)) {
      DEATHS.put(mob, event);
    }
  }

  /**
   * Each entry is removed before it is handled, so repeated calls from `tick` and the server tick
   * do no double work. Cancelled deaths and mobs still alive are skipped.
   */
  static void confirmedDeaths() {
    for (Iterator<Map.Entry<Mob, LivingDeathEvent>> iterator = DEATHS.entrySet().iterator();
         iterator.hasNext(); ) {
      Map.Entry<Mob, LivingDeathEvent> item = iterator.next();
      Mob mob = item.getKey();
      LivingDeathEvent event = item.getValue();
      iterator.remove();
      if (event.isCanceled() || mob.isAlive()) continue;
      ServerPlayer player = OWNERS.get(mob);
      // Removing from `BODIES` first stops `tick` from handling the body again. Then the vessel is
      // saved, the soul released and the lease suspended.
      Body body = player == null ? null : BODIES.remove(player);
      if (body == null) continue;
      try {
        save(player, body);
        ShepherdArchive archive = archive(player);
        ShepherdArchive.Soul soul = archive.find(body.source);
        if (soul != null) archive.release(soul);
        archive.suspend(player.getUUID());
        BlackKnightArts.say(player, "lost", mob.getName());
      } catch (java.io.IOException failure) {
        BlackKnightArts.say(player, "storage");
      } finally {
        remove(body);
      }
    }
  }

  @SubscribeEvent
  public static void confirmed(ServerTickEvent.Post event) {
    confirmedDeaths();
  }

  @SubscribeEvent
  public static void touch(PlayerInteractEvent.EntityInteract event) {
    // Any soul-tagged mob swallows interaction with SUCCESS for every player; only its owner,
    // seeing it within 6 blocks, gets the flock screen.
    if (!event.getTarget().entityTags().contains("lotm_black_soul")) return;
    event.setCanceled(true);
    event.setCancellationResult(InteractionResult.SUCCESS);
    if (event.getEntity() instanceof ServerPlayer player
      && owned(player, event.getTarget())
      && RevampSupport.visible(player, (LivingEntity) event.getTarget(), 6.0)) {
      BlackKnightArts.open(player, "flock");
    }
  }

  @SubscribeEvent
  public static void drops(LivingDropsEvent event) {
    // Soul mobs drop no items and no experience.
    if (event.getEntity().entityTags().contains("lotm_black_soul")) {
      event.getDrops().clear();
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void xp(LivingExperienceDropEvent event) {
    if (event.getEntity().entityTags().contains("lotm_black_soul")) event.setDroppedExperience(0);
  }

  static Mob body(ServerPlayer player) {
    Body body = BODIES.get(player);
    return body == null ? null : body.actor;
  }

  /**
   * Runtime state of one manifestation. Identity fields are final; order, request, target, anchor
   * and payment time are changed by `command`, `aim` and `tick`.
   */
  static final class Body {
    final RevampRuntime.Context context;
    final UUID source;
    final UUID lease;
    final Mob actor;
    final Display.ItemDisplay seal;
    String order = "follow";
    String requested = "";
    long requestedUntil;
    LivingEntity target;
    Vec3 defend;
    /**
     * Time of the last upkeep charge; it starts at creation, so the first charge comes 20 later.
     */
    long paid;

    Body(ServerPlayer player, UUID source, UUID lease, Mob actor, Display.ItemDisplay seal) {
      context = RevampRuntime.Context.capture(player);
      this.source = source;
      this.lease = lease;
      this.actor = actor;
      this.seal = seal;
      paid = RevampSupport.now(player);
      defend = actor.position();
    }
  }

  /**
   * Spell id, empty for a plain attack, plus the deadline after which `aim` ignores it.
   */
  private record Pending(String id, long until) {
  }
}
