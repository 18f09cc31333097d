/*
 * Runs the server-side lifecycle of field techniques. It tracks two kinds of per-player activity:
 * one timed cast, which commits when its finish tick arrives, and any number of sustained pulses
 * keyed by skill id, which step every 20 ticks until they expire. tick drives both and then hands
 * off to each art family, and cast asks each family in turn to handle an id. Damage, server
 * shutdown and clear end the activity early, and pulses always run their close action when they
 * are removed.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/** Field implementation hub: timed casts, sustained pulses, and helpers shared by the art families. */
public final class FieldArts {
  public static void register() {
    // Static @SubscribeEvent handlers in each listed class are registered by passing the class
    // object, so loaded, hurt and stopped below take effect only after this runs.
    for (Class<?> type : List.of(LegacyPracticalPassives.class, PracticalPassives.class, FieldArts.class, MotherArts.class, ParagonArts.class, AbyssArts.class, ChainedArts.class, FinalLoreArts.class)) NeoForge.EVENT_BUS.register(type);
  }

  @SubscribeEvent
  public static void loaded(EntityJoinLevelEvent e) {
    // Entities tagged as temporary are cancelled and discarded when they are loaded from disk, so
    // they never outlast a save and reload.
    if (e.loadedFromDisk() && e.getEntity().getPersistentData().getBooleanOr("lotm_field_temporary", false)) {
      e.setCanceled(true);
      e.getEntity().discard();
    }
  }

  @SubscribeEvent
  public static void hurt(LivingDamageEvent.Post e) {
    // A hurt player loses a timed cast unless all three hold: they have the cold-blood skill, the
    // hit is 3 or less, and the composure tick has not passed. For example, 2 damage inside the
    // composure window keeps the cast, but 4 damage ends it.
    if (e.getHealthDamage() > 0 && e.getEntity() instanceof ServerPlayer p && busy(p)
        && (!has(p, "revamp_abyss_sangue_frio") || !(e.getHealthDamage() <= 3) || p.getPersistentData().getLongOr("lotm_field_composure", 0) < RevampSupport.now(p))) {
      cancel(p); message(p, "interrupted");
    }
  }

  /**
   * The key sets are copied because clear removes entries from both maps during the loop.
   */
  @SubscribeEvent public static void stopped(ServerStoppingEvent e) { for (ServerPlayer p : List.copyOf(PULSES.keySet())) if (p.level().getServer() == e.getServer()) clear(p); for (ServerPlayer p : List.copyOf(WORK.keySet())) if (p.level().getServer() == e.getServer()) clear(p); }

  private record Work(String id, RevampRuntime.Context context, long finish, BooleanSupplier valid, Runnable commit) {}
  private record Pulse(String id, RevampRuntime.Context context, long end, BooleanSupplier valid, Runnable step, Runnable close) {}
  /**
   * Each player holds at most one timed cast, and a new one replaces the old entry. Weak keys let
   * entries go once a player object is no longer referenced.
   */
  private static final Map<ServerPlayer, Work> WORK = new WeakHashMap<>();
  private static final Map<ServerPlayer, Map<String, Pulse>> PULSES = new WeakHashMap<>();

  public static boolean has(ServerPlayer p, String id) { return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id); }
  public static boolean ready(ServerPlayer p, String id) { return ArcaneGeometry.canCast(p, id) && PlayerService.state(p).cooldownRemaining(id, RevampSupport.now(p)) == 0; }
  public static boolean busy(ServerPlayer p) { return WORK.containsKey(p); }
  /**
   * True while a timed cast is pending or while at least one pulse runs. stop removes empty inner
   * maps, which keeps this check accurate.
   */
  public static boolean sustained(ServerPlayer p) { return busy(p) || !PULSES.getOrDefault(p, Map.of()).isEmpty(); }
  public static void message(ServerPlayer p, String key, Object... a) { p.sendSystemMessage(Component.translatable("lotm.field." + key, a)); }
  /**
   * Names are looked up in order: revamp module, catalog ability, wild spellbook, and then a
   * generic unknown label.
   */
  public static Component skillName(String id) {
    RevampModules.Definition definition = RevampModules.get(id);
    if (definition != null) return Component.translatable(definition.name());
    Catalog.Ability ability = Catalog.INSTANCE.ability(id);
    if (ability != null) return L10n.component(ability.name());
    WildBeyonderSpellbook.Spell spell = WildBeyonderSpellbook.get(id);
    return spell == null ? Component.translatable("lotm.field.unknown_technique") : L10n.component(spell.name());
  }
  public static boolean pay(ServerPlayer p, String id) { return pay(p, id, 1); }
  /**
   * Charging runs first, and usable is checked only after a successful charge. Callers pass scale
   * to multiply the module's base cost, so 0.5 charges half.
   */
  public static boolean pay(ServerPlayer p, String id, double scale) { return ArcaneGeometry.charge(p, id, RevampModules.get(id).cost() * scale) && RevampSupport.usable(p); }

  public static void work(ServerPlayer p, String id, int ticks, BooleanSupplier valid, Runnable commit) {
    // The validity supplier is checked now and again on every tick while the cast is pending.
    if (!ready(p, id) || !valid.getAsBoolean()) { message(p, "conditions"); return; }
    WORK.put(p, new Work(id, RevampRuntime.Context.capture(p), RevampSupport.now(p) + ticks, valid, commit));
    CastingFocus.begin(p, ticks, .30); SkillFeedback.begin(p, id, ticks);
  }

  public static void choose(ServerPlayer p, String id, List<String> modes, Consumer<String> commit) {
    if (!ready(p, id)) { message(p, "conditions"); return; }
    var rows = modes.stream().map(mode -> new InteractionMenus.Choice(mode, "lotm.field.mode." + mode, "lotm.field.mode_help." + mode, true)).toList();
    // ready is checked again when a mode is picked, because the menu can be answered after the
    // cooldown or casting state has changed.
    InteractionMenus.open(p, "lotm.revamp.name." + id, "lotm.revamp.help." + id, rows, mode -> { if (ready(p, id)) commit.accept(mode); });
  }

  /**
   * Any pulse with the same id is stopped first, so its close action runs before the new pulse
   * takes its slot.
   */
  public static void pulse(ServerPlayer p, String id, int ticks, BooleanSupplier valid, Runnable step, Runnable close) { stop(p, id); PULSES.computeIfAbsent(p, k -> new HashMap<>()).put(id, new Pulse(id, RevampRuntime.Context.capture(p), RevampSupport.now(p) + ticks, valid, step, close)); }
  public static boolean active(ServerPlayer p, String id) { return PULSES.getOrDefault(p, Map.of()).containsKey(id); }
  public static void stop(ServerPlayer p, String id) { var map = PULSES.get(p); if (map == null) return; Pulse old = map.remove(id); if (old != null) old.close.run(); if (map.isEmpty()) PULSES.remove(p); }
  /**
   * Only the pending cast is dropped, and its commit never runs.
   */
  public static void cancel(ServerPlayer p) { if (WORK.remove(p) != null) CastingFocus.clear(p); }
  public static void clear(ServerPlayer p) { cancel(p); var map = PULSES.remove(p); if (map != null) for (Pulse pulse : List.copyOf(map.values())) pulse.close.run(); MotherArts.clear(p); AbyssArts.clear(p); FinalLoreArts.clear(p); }

  public static void tick(ServerPlayer p) {
    Work work = WORK.get(p);
    if (work != null) {
      // Any failed condition interrupts the cast, including the caller's own validity check.
      if (!work.context.valid(p) || !has(p, work.id) || RevampLaw.blocks(p, work.id) || RevampTransfers.blocked(p, work.id) || p.isSleeping() || p.getPersistentData().getLongOr("lotm_spell_silence_until", 0) > RevampSupport.now(p) || !work.valid.getAsBoolean()) { cancel(p); message(p, "interrupted"); }
      else if (RevampSupport.now(p) >= work.finish) { cancel(p); work.commit.run(); }
    }
    var map = PULSES.get(p);
    // The values are copied because stop edits the map. Steps follow the absolute tick count, so
    // the first step comes 0 to 19 ticks after a pulse starts, depending on when it began.
    if (map != null) for (Pulse pulse : List.copyOf(map.values())) if (!pulse.context.valid(p) || !has(p, pulse.id) || RevampSupport.now(p) >= pulse.end || !pulse.valid.getAsBoolean() || RevampLaw.blocks(p, pulse.id) || RevampTransfers.blocked(p, pulse.id)) stop(p, pulse.id); else if (RevampSupport.now(p) % 20 == 0) pulse.step.run();
    MotherArts.tick(p); ParagonArts.tick(p); AbyssArts.tick(p); ChainedArts.tick(p); FinalLoreArts.tick(p);
  }

  public static boolean cast(ServerPlayer p, String id) {
    // Short-circuit: the first family that returns true handles the id, and later families are not
    // asked.
    return MotherArts.cast(p, id) || ParagonArts.cast(p, id) || AbyssArts.cast(p, id) || ChainedArts.cast(p, id) || FinalLoreArts.cast(p, id);
  }

  /**
   * The player always counts as their own ally. Anyone else must be visible within 8 blocks and
   * either friendly or consenting.
   */
  public static boolean ally(ServerPlayer p, LivingEntity e) { return e == p || RevampSupport.visible(p, e, 8) && (RevampSupport.friendly(p, e) || MentalPowers.consent(p, e)); }
  public static boolean entity(ServerPlayer p, LivingEntity e, double range) { return e == p && RevampSupport.usable(p) || RevampSupport.visible(p, e, range) && WorldService.mayUse(p, e.blockPosition()); }
  /**
   * The difference in health is reported, not the requested amount, so healing 5 at 18 of 20
   * reports 2.
   */
  public static void heal(ServerPlayer p, String id, LivingEntity e, float hp) { float before = e.getHealth(); e.heal(hp); SkillFeedback.healing(p, id, e, e.getHealth() - before); }
  public static void success(ServerPlayer p, String id, Vec3 pos) { SkillFeedback.success(p, id, pos); }

  public static boolean move(ServerPlayer p, String id, Vec3 delta) {
    // Deltas shorter than 0.1 blocks (squared length below .01) are refused.
    if (delta.lengthSqr() < .01 || p.isPassenger()) return false;
    // Twenty-four evenly spaced points along the path, ending at the destination, must all be
    // safe. This check runs before pay, so a blocked move costs nothing.
    for (int n = 1; n <= 24; n++) if (!RevampSupport.safe(p, p.position().add(delta.scale(n / 24D)))) { message(p, "blocked"); return false; }
    if (!pay(p, id)) return false;
    Vec3 from = p.position();
    // MoverType.SELF moves the player with normal collision, so the final position can fall short
    // of from plus delta. The particle trail uses the real end point.
    p.move(MoverType.SELF, delta);
    p.syncVelocity = true;
    ArcaneGeometry.particles(p, from.add(0, .2, 0), p.position().add(0, .2, 0), 0xB1A7DA);
    return true;
  }

  public static boolean target(ServerPlayer p, LivingEntity e, double range) { return PlayerService.state(p).currentSequence() != null && ArcaneGeometry.enemy(p, e, range) && ArcaneGeometry.ordinaryTarget(p, e); }
  /**
   * An empty original stack never counts as held. Otherwise the item in the main hand must match
   * in both item and components.
   */
  public static boolean held(ServerPlayer p, ItemStack original) { return !original.isEmpty() && ItemStack.isSameItemSameComponents(original, p.getMainHandItem()); }
  /**
   * Bolt room is checked before pay, so the cost is not charged when no bolt can be launched.
   */
  public static void projectile(ServerPlayer p, String id, CastAim aim, double range, Consumer<LivingEntity> hit) { if (!SpellBolts.room(p)) { message(p, "conditions"); return; } if (pay(p, id)) SpellBolts.launch(p, id, aim, range, 1.25, hit); }

  private FieldArts() {}
}
