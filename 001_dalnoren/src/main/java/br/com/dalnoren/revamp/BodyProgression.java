/*
 * Keeps the progression of a player-controlled mob body: a CharacterState stored as JSON in the
 * mob's persistent data, an item bag of at most 18 stacks serialized beside it, and a timed
 * potion-drinking flow held in memory. initialize reconciles the stored state with the server's
 * ingestion journal and removes potions the journal already records as consumed. tick counts lived
 * seconds and ritual readiness, and completes a drink begun by drink by calling consume once its
 * deadline passes. consume commits the potion token to the journal before spending the item, then
 * saves the state and mirrors the sequence onto the mob through apply.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.MindProgression;
import br.com.dalnoren.domain.ProgressionPolicy;
import br.com.dalnoren.domain.SequenceVitals;
import br.com.dalnoren.item.BeyonderPotionItem;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.server.AdvancementRituals;
import br.com.dalnoren.server.ExpansionReadiness;
import br.com.dalnoren.server.IngestionJournal;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.neoforge.event.EventHooks;

public final class BodyProgression {
  /**
   * Persistent-data keys: CHARACTER holds the state JSON, BAG the encoded item list, SECOND the
   * last second bucket counted by tick, and CHECKPOINT the journal checkpoint UUID written by
   * initialize.
   */
  static final String CHARACTER = "lotm_body_character";
  static final String BAG = "lotm_body_inventory";
  private static final String SECOND = "lotm_body_second";
  private static final String CHECKPOINT = "lotm_body_checkpoint";

  /**
   * A pending drink: the controlling player, the potion's identity token, the RevampSupport.now
   * value at which it completes, and the state epoch when it began. tick cancels it as soon as any
   * of these stops matching.
   */
  private record Drinking(ServerPlayer owner, UUID potion, long until, long epoch) {}

  /**
   * Held only in memory with weak keys, so a mob that is no longer referenced elsewhere drops out
   * of the map, and a pending drink is never persisted.
   */
  private static final Map<Mob, Drinking> DRINKING = new WeakHashMap<>();

  /**
   * Stored JSON takes priority; without it an unranked body starts from a fresh state and a ranked
   * one is seeded from its actor pathway and sequence. Nothing is written here, so a caller must
   * call save to keep the derived state.
   */
  public static CharacterState state(Mob body) {
    String raw = body.getPersistentData().getStringOr(CHARACTER, "");
    if (!raw.isEmpty()) {
      return CharacterState.fromJson(raw);
    }
    if (!BeyonderActors.ranked(body)) {
      return CharacterState.newState();
    }
    return CharacterState.adminSequence(
      BeyonderActors.pathway(body),
      BeyonderActors.sequence(body)
    );
  }

  /**
   * Overwrites the whole stored state, so the last save wins.
   */
  public static void save(Mob body, CharacterState c) {
    body.getPersistentData().putString(CHARACTER, c.toJson());
  }

  /** Imports the legacy actor once and aligns the individual baseline with its journal. */
  public static void initialize(Mob body) throws IOException {
    // Unranked bodies are left untouched, including their bag and equipment.
    if (!BeyonderActors.ranked(body)) {
      return;
    }
    IngestionJournal journal = PlayerService.ingestionJournal(body.level().getServer());
    IngestionJournal.Receipt latest = journal.latest(body.getUUID());
    CharacterState c = state(body);
    // The journal has no receipt for this body yet, so it records a checkpoint of the current
    // state, and both the checkpoint id and the state are persisted on the mob.
    if (latest == null) {
      UUID checkpoint = journal.checkpoint(body.getUUID(), c);
      body.getPersistentData().putString(CHECKPOINT, checkpoint.toString());
      save(body, c);
    } else if (latest.epoch() > c.epoch()) {
      c = CharacterState.fromJson(latest.characterAfter());
      save(body, c);
      apply(body, c);
    }
    /*
     * Remove every potion, equipped or carried, whose identity the journal
     * already records as consumed.
     */
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      ItemStack stack = body.getItemBySlot(slot);
      String token = stack.get(LotmMod.POTION_IDENTITY);
      if (token != null && journal.consumed(token)) {
        body.setItemSlot(slot, ItemStack.EMPTY);
      }
    }
    // The bag is only written back when something was removed, which avoids re-encoding an
    // unchanged list.
    List<ItemStack> items = inventory(body);
    boolean changed = items.removeIf(
      s -> {
        String id = s.get(LotmMod.POTION_IDENTITY);
        return id != null && journal.consumed(id);
      }
    );
    if (changed) {
      inventory(body, items);
    }
  }

  /**
   * Decodes the bag with the body's registry context. A missing tag yields an empty list; a
   * malformed tag or more than 18 stacks throws rather than returning partial data. The result is
   * a new mutable list whose changes persist only through the private writer below.
   */
  public static List<ItemStack> inventory(Mob body) {
    Tag tag = body.getPersistentData().get(BAG);
    if (tag == null) {
      return new ArrayList<>();
    }
    List<ItemStack> list = ItemStack.CODEC.listOf()
      .parse(
        body.registryAccess().createSerializationContext(NbtOps.INSTANCE),
        tag
      )
      .getOrThrow();
    if (list.size() > 18) {
      throw new IllegalStateException("body_inventory_bound");
    }
    return new ArrayList<>(list);
  }

  /**
   * Empty stacks are dropped before the 18-stack bound is checked, so a stack shrunk to zero never
   * occupies a slot; the caller's list is mutated in place.
   */
  private static void inventory(Mob body, List<ItemStack> list) {
    list.removeIf(ItemStack::isEmpty);
    if (list.size() > 18) {
      throw new IllegalStateException("body_inventory_bound");
    }
    body.getPersistentData().put(BAG, ItemStack.CODEC.listOf()
      .encodeStart(body.registryAccess().createSerializationContext(NbtOps.INSTANCE), list).getOrThrow());
  }

  /**
   * Pulls live item entities within 2 blocks of the body's box into its bag and returns whether
   * anything was taken. Each entity becomes its own bag entry, without merging into existing
   * stacks.
   */
  public static boolean collect(ServerPlayer owner, Mob body) {
    if (!canAct(owner, body)) {
      return false;
    }
    List<ItemStack> bag = inventory(body);
    boolean changed = false;
    for (
      ItemEntity item : body
        .level()
        .getEntitiesOfClass(
          ItemEntity.class,
          body.getBoundingBox().inflate(2.0),
          Entity::isAlive
        )
    ) {
      // The bound is checked before each pickup, so collection stops quietly at 18 stacks and
      // leaves the remaining entities in the world.
      if (bag.size() >= 18) {
        break;
      }
      // Skips items still on pickup delay, items reserved for someone other than the owner, items
      // in a position the owner may not use, and items the body cannot see.
      if (
        item.hasPickUpDelay() ||
        (item.getTarget() != null &&
          !item.getTarget().equals(owner.getUUID())) ||
        !WorldService.mayUse(owner, item.blockPosition()) ||
        !body.hasLineOfSight(item)
      ) {
        continue;
      }
      ItemStack stack = item.getItem();
      if (stack.isEmpty()) {
        continue;
      }
      bag.add(stack);
      // The entity's item is cleared before discarding, so the stack now in the bag is no longer
      // held by the world entity.
      item.setItem(ItemStack.EMPTY);
      item.discard();
      changed = true;
    }
    if (changed) {
      inventory(body, bag);
    }
    return changed;
  }

  /**
   * The body must be this player's current host without observing, be alive, share the owner's
   * level, stand where the owner may act, and not be corrupted.
   */
  private static boolean canAct(ServerPlayer owner, Mob body) {
    return InfectedControl.host(owner) == body &&
      !InfectedControl.observing(owner) &&
      body.isAlive() &&
      body.level() == owner.level() &&
      WorldService.mayUse(owner, body.blockPosition()) &&
      !BeyonderActors.corrupted(body);
  }

  /**
   * Returns true when the target sequence needs no ritual, and false when it needs one but
   * AdvancementRituals has no plan for it.
   */
  public static boolean ritual(Mob body, String target) {
    Catalog.Sequence seq = Catalog.INSTANCE.sequence(target);
    if (!ProgressionPolicy.requiresRitual(seq)) {
      return true;
    }
    AdvancementRituals.Plan plan = AdvancementRituals.plan(target);
    if (plan == null) {
      return false;
    }
    // Any single requirement met by the body's items satisfies the ritual.
    for (AdvancementRituals.Requirement requirement : plan.requirements()) {
      if (stockRequirement(body, requirement.advancementId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Judges a ritual requirement against the body's own items by reading the bundled advancement
   * JSON. Only ids under lotm:ritual_requirements/ qualify; substring(5) strips the lotm: prefix,
   * so lotm:ritual_requirements/x loads /data/lotm/advancement/ritual_requirements/x.json.
   */
  private static boolean stockRequirement(Mob body, String id) {
    if (!id.startsWith("lotm:ritual_requirements/")) {
      return false;
    }
    try (
      InputStream in = BodyProgression.class.getResourceAsStream(
        "/data/lotm/advancement/" + id.substring(5) + ".json"
      )
    ) {
      // A missing resource counts as an unmet requirement.
      if (in == null) {
        return false;
      }
      JsonObject root = JsonParser.parseReader(
        new InputStreamReader(in, StandardCharsets.UTF_8)
      ).getAsJsonObject();
      HashSet<String> pass = new HashSet<>();
      // Each criterion is evaluated on its own, and its name goes into pass only when every one of
      // its item predicates holds.
      for (var entry : root.getAsJsonObject("criteria").entrySet()) {
        JsonObject c = entry.getValue().getAsJsonObject();
        if (
          !c.get("trigger")
            .getAsString()
            .equals("minecraft:inventory_changed")
        ) {
          continue;
        }
        JsonObject conditions = c.getAsJsonObject("conditions");
        // Only inventory_changed criteria whose conditions contain exactly the items key are
        // understood; any other shape is skipped and counts as unmet.
        if (!conditions.keySet().equals(Set.of("items"))) {
          continue;
        }
        boolean ok = true;
        for (JsonElement element : conditions.getAsJsonArray("items")) {
          JsonObject item = element.getAsJsonObject();
          // An item predicate may carry only a single item id string and an optional count; any
          // other key or a non-string items value fails the whole criterion.
          if (
            !Set.of("items", "count").containsAll(item.keySet()) ||
            !item.get("items").isJsonPrimitive()
          ) {
            ok = false;
            break;
          }
          String key = item.get("items").getAsString();
          // The count defaults to one; a count object may hold only min, so {"min": 3} needs three
          // or more of that item across the bag and equipment together.
          int min = 1;
          if (item.has("count")) {
            JsonObject count = item.getAsJsonObject("count");
            if (!count.keySet().equals(Set.of("min"))) {
              ok = false;
              break;
            }
            min = count.get("min").getAsInt();
          }
          // Using &= keeps checking later predicates, but any single shortfall leaves the
          // criterion failed.
          ok &= count(body, key) >= min;
        }
        if (ok) {
          pass.add(entry.getKey());
        }
      }
      // Requirements form an AND of OR groups: every group needs at least one passing criterion
      // name. The non-empty pass test stops an empty requirements array from succeeding when
      // nothing matched.
      return (
        !pass.isEmpty() &&
        root
          .getAsJsonArray("requirements")
          .asList()
          .stream()
          .allMatch(group ->
            group
              .getAsJsonArray()
              .asList()
              .stream()
              .anyMatch(v -> pass.contains(v.getAsString()))
          )
      );
    } catch (IOException | RuntimeException failure) {
      return false;
    }
  }

  /**
   * Sums stack counts of one item across the decoded bag and every equipment slot, matched by full
   * registry key such as minecraft:diamond. The bag is decoded again on each call.
   */
  private static int count(Mob body, String id) {
    int count = 0;
    for (ItemStack stack : inventory(body)) {
      if (
        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)
      ) {
        count += stack.getCount();
      }
    }
    for (EquipmentSlot slot : EquipmentSlot.values()) {
      ItemStack stack = body.getItemBySlot(slot);
      if (
        BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(id)
      ) {
        count += stack.getCount();
      }
    }
    return count;
  }

  public static void tick(ServerPlayer owner, Mob body) {
    // Any loss of control cancels a pending drink before anything else happens.
    if (!canAct(owner, body)) {
      cancel(body);
      return;
    }
    CharacterState c = state(body);
    long now = RevampSupport.now(owner);
    // now / 20 serves as a second bucket. SECOND defaults to -1, so the first tick of a body with
    // a sequence always counts, and further ticks within the same bucket count only once.
    long second = now / 20;
    if (
      c.currentSequence() != null &&
      body.getPersistentData().getLongOr(SECOND, -1) != second
    ) {
      body.getPersistentData().putLong(SECOND, second);
      c.livedSecond();
      // The next sequence is one level lower: pathway tyrant at level 8 probes tyrant_7 for ritual
      // readiness.
      String next =
        c.currentSequence().pathwayId() + "_" + (c.currentSequence().level() - 1);
      if (ritual(body, next)) {
        c.livedRitual();
      }
      save(body, c);
    }
    Drinking drinking = DRINKING.get(body);
    if (drinking != null) {
      // The drink is void if another player now controls the body, the state epoch changed, or the
      // offhand no longer holds the potion with the same identity.
      if (
        drinking.owner != owner ||
        drinking.epoch != c.epoch() ||
        !body.getOffhandItem().has(LotmMod.POTION_IDENTITY) ||
        !drinking.potion
          .toString()
          .equals(body.getOffhandItem().get(LotmMod.POTION_IDENTITY))
      ) {
        cancel(body);
        return;
      }
      if (now >= drinking.until) {
        // The entry is removed before consume runs, so a refused consume is not retried on later
        // ticks.
        DRINKING.remove(body);
        body.stopUsingItem();
        consume(owner, body, body.getOffhandItem());
      }
    }
  }

  /** Adds lived experience to the body's durable state; non-positive amounts are ignored. */
  public static void experience(Mob body, int amount) {
    if (amount <= 0) {
      return;
    }
    CharacterState c = state(body);
    c.livedExperience(amount);
    save(body, c);
  }

  /**
   * Routes the victim's experience reward to a controlled killer body. Returns
   * ``true`` whenever the killer is a controlled body, even if nothing was awarded.
   */
  public static boolean dropExperience(
    LivingEntity victim,
    ServerLevel level,
    Entity killer
  ) {
    if (
      !(killer instanceof Mob body) ||
      InfectedControl.controller(body) == null
    ) {
      return false;
    }
    // Experience is awarded only when the victim still owes it, may drop it, and the mob-drops
    // game rule is on; skipDropExperience then suppresses the normal drop.
    if (
      !victim.wasExperienceConsumed() &&
      victim.shouldDropExperience() &&
      level.getGameRules().get(GameRules.MOB_DROPS)
    ) {
      // EventHooks lets event listeners change the amount; a non-positive result is ignored by
      // experience.
      int amount = EventHooks.getExperienceDrop(
        victim,
        null,
        victim.getExperienceReward(level, killer)
      );
      experience(body, amount);
      victim.skipDropExperience();
    }
    return true;
  }

  public static void cancel(Mob body) {
    // The item use stops only when a drink was actually pending.
    if (DRINKING.remove(body) != null) {
      body.stopUsingItem();
    }
  }

  /**
   * Returns an empty string when the stack may be drunk, or otherwise a code that message turns
   * into a lotm.bodies. translation key.
   */
  public static String rejection(Mob body, ItemStack stack) {
    if (!(stack.getItem() instanceof BeyonderPotionItem potion)) {
      return "potion_required";
    }
    CharacterState c = state(body);
    Catalog.Sequence target = Catalog.INSTANCE.sequence(potion.sequenceId());
    String ready = ExpansionReadiness.rejection(potion.sequenceId());
    // Sequences below level 5 pass only where DemigodProgression supports them, and any
    // expansion-readiness rejection also blocks the potion.
    if (target == null || (target.level() < 5 && !DemigodProgression.supported(target.id())) || ready != null) {
      return "unsupported_sequence";
    }
    CharacterState.Result result = c.eligibility(
      potion.sequenceId(),
      ritual(body, potion.sequenceId())
    );
    return result.allowed() ? "" : result.code();
  }

  public static void drink(ServerPlayer owner, Mob body) {
    // A body drinks at most one potion at a time, so calls while one is pending do nothing.
    if (!canAct(owner, body) || DRINKING.containsKey(body)) {
      return;
    }
    // With an empty offhand, a single item is split from the first potion in the bag and moved
    // there; writing the bag back first drops the stack if the split emptied it.
    if (body.getOffhandItem().isEmpty()) {
      List<ItemStack> bag = inventory(body);
      int at = -1;
      for (int i = 0; i < bag.size(); i++) {
        if (bag.get(i).getItem() instanceof BeyonderPotionItem) {
          at = i;
          break;
        }
      }
      if (at >= 0) {
        ItemStack moved = bag.get(at).split(1);
        inventory(body, bag);
        body.setItemInHand(InteractionHand.OFF_HAND, moved);
      }
    }
    ItemStack stack = body.getOffhandItem();
    String reject = rejection(body, stack);
    if (!reject.isEmpty()) {
      message(owner, reject);
      return;
    }
    // A potion without an identity gets a random UUID stamped on it, so the journal can tie it to
    // a single consumption.
    String identity = stack.get(LotmMod.POTION_IDENTITY);
    if (identity == null) {
      identity = UUID.randomUUID().toString();
      stack.set(LotmMod.POTION_IDENTITY, identity);
    }
    try {
      // A pre-existing identity that is not a UUID is rejected with invalid_potion instead of
      // starting the drink.
      UUID token = UUID.fromString(identity);
      // Completion is due 60 RevampSupport.now units later, and the epoch is recorded so that an
      // ingestion elsewhere in the meantime voids this drink.
      DRINKING.put(
        body,
        new Drinking(
          owner,
          token,
          RevampSupport.now(owner) + 60,
          state(body).epoch()
        )
      );
      body.startUsingItem(InteractionHand.OFF_HAND);
      message(owner, "drinking");
    } catch (IllegalArgumentException bad) {
      message(owner, "invalid_potion");
    }
  }

  /**
   * The potion is only spent after the ingestion journal accepts its token.
   */
  static boolean consume(ServerPlayer owner, Mob body, ItemStack stack) {
    // Control and eligibility are re-checked on completion, because the body or its state may have
    // changed while drinking.
    if (!canAct(owner, body) || !rejection(body, stack).isEmpty()) {
      return false;
    }
    CharacterState c = state(body);
    String id = ((BeyonderPotionItem) stack.getItem()).sequenceId();
    boolean ritual = ritual(body, id);
    // A body without a sequence pays no risk; otherwise MindProgression derives it from the acting
    // percent and the ritual result.
    double risk = c.currentSequence() == null
      ? 0
      : MindProgression.potionCost(c.actingPercent(), ritual);
    try {
      UUID token = UUID.fromString(
        stack.get(LotmMod.POTION_IDENTITY)
      );
      // Unguided potions replace that with a fixed risk derived from their token: floorMod of the
      // XOR of both UUID halves by 10, plus one, always lies between 1 and 10.
      if (stack.getOrDefault(LotmMod.POTION_UNGUIDED, false)) {
        risk = 1 + Math.floorMod(
          token.getMostSignificantBits() ^ token.getLeastSignificantBits(),
          10
        );
      }
      double sanity = BeyonderActors.sanity(body);
      // A non-finite sanity stops consumption before any state changes.
      if (!Double.isFinite(sanity)) {
        message(owner, "sanity");
        return false;
      }
      // Worked example: sanity 5 and risk 7 gives min(7, 4) = 4, which leaves sanity at 1.
      if (!stack.getOrDefault(LotmMod.POTION_UNGUIDED, false)) {
        // Guided potions never take the last point of sanity.
        risk = Math.min(risk, Math.max(0, sanity - 1));
      }
      // ingest mutates c; when it is refused nothing is saved and the potion stays.
      if (!c.ingest(id, ritual).allowed()) {
        return false;
      }
      // The journal commit comes before the item shrinks, so a token the journal refuses keeps the
      // stack and reports spent_potion.
      if (
        !PlayerService.ingestionJournal(body.level().getServer()).commit(
            token,
            body.getUUID(),
            c
          )
      ) {
        message(owner, "spent_potion");
        return false;
      }
      stack.shrink(1);
      save(body, c);
      apply(body, c);
      // The stored sanity is clamped at zero.
      body.getPersistentData().putDouble("lotm_sanity", Math.max(0, sanity - risk));
      PersistentBodies.checkpoint(body);
      // Control is lost when risk reaches sanity; with the guided cap this happens only when
      // sanity was already zero or below.
      if (sanity <= risk) {
        PersistentBodies.uncontrolled(body);
        message(owner, "lost_control");
      } else {
        message(owner, "advanced");
      }
      return true;
    } catch (IOException | IllegalArgumentException ex) {
      message(owner, "storage");
      return false;
    }
  }

  /** Mirrors the current sequence onto the body's native pathway and stats. */
  private static void apply(Mob body, CharacterState c) {
    Catalog.Sequence seq = c.currentSequence();
    if (seq == null) {
      return;
    }
    // Wild beyonders reconcile through their own method; other mobs get the pathway and rank keys
    // and their attributes set directly.
    if (body instanceof WildBeyonderEntity wild) {
      wild.reconcileControlledSequence(seq.pathwayId(), seq.level());
    } else {
      body
        .getPersistentData()
        .putString("lotm_pathway", seq.pathwayId());
      body.getPersistentData().putInt("lotm_sequence", seq.level());
      // Health gained from a larger maximum is added to current health and capped at the new
      // maximum: old max 20, new max 30 and health 15 give min(30, 25) = 25. A lower maximum
      // subtracts the difference instead.
      float old = body.getMaxHealth();
      body
        .getAttribute(Attributes.MAX_HEALTH)
        .setBaseValue(SequenceVitals.health(seq));
      body.setHealth(Math.min(body.getMaxHealth(), body.getHealth() + body.getMaxHealth() - old));
      body.getPersistentData().putInt("lotm_actor_rank", seq.level());
      // Attack damage becomes 12 minus the level, so level 8 gets 4; mobs without that attribute
      // are skipped.
      if (body.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
        body
          .getAttribute(Attributes.ATTACK_DAMAGE)
          .setBaseValue(12 - seq.level());
      }
    }
    WildBeyonderPowers.resetTransient(body);
  }

  /**
   * Spills the bag as item entities at the body's position only once. The flag is set and the bag
   * cleared before any spawning, so a repeated call returns early.
   */
  static void drops(Mob body, ServerLevel level) {
    if (body.getPersistentData().getBooleanOr("lotm_body_bag_dropped", false)) {
      return;
    }
    List<ItemStack> bag = inventory(body);
    body.getPersistentData().putBoolean("lotm_body_bag_dropped", true);
    inventory(body, new ArrayList<>());
    for (ItemStack stack : bag) {
      level.addFreshEntity(
        new ItemEntity(
          level,
          body.getX(),
          body.getY(),
          body.getZ(),
          stack
        )
      );
    }
  }

  /**
   * Every key resolves under lotm.bodies., so drinking becomes lotm.bodies.drinking.
   */
  public static void message(ServerPlayer p, String key) {
    p.sendSystemMessage(
      Component.translatable("lotm.bodies." + key)
    );
  }

  private BodyProgression() {}
}
