/*
 * Runs a per-player target picker for a dream ability. `open` gathers eligible living entities in
 * the player's level, nearest first, and stores them as a window with a random nonce, an expiry,
 * the captured context and an empty selection, then pushes a JSON view to the client. Each
 * incoming `dream_` command must match that nonce, arrive before expiry and still pass the context
 * and permission checks. `dream_select` toggles a candidate, and `dream_begin` weighs each pick
 * against its resistance and hands the winners to `DreamRealm.beginGroup`.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class NightDreamSelection {
  private record Window(String nonce, RevampRuntime.Context context, long until, List<UUID> candidates,
      Set<UUID> selected) {}
  /**
   * Holds at most one window per player, so a new `open` replaces any earlier one; weak keys keep
   * entries from holding the player object reachable.
   */
  private static final Map<ServerPlayer, Window> WINDOWS = new WeakHashMap<>();

  public static void open(ServerPlayer player) {
    if (!NightwatcherArts.permitted(player, "darkness_4_night_domain") || PlayerService.channeling(player)
        || DreamRealm.owned(player)) return;
    var found = new ArrayList<LivingEntity>();
    for (Entity entity : player.level().getAllEntities())
      if (entity instanceof LivingEntity living && eligible(player, living)) found.add(living);
    // Sorting before the limit of 48 keeps the closest candidates when more are found.
    found.sort(Comparator.comparingDouble(player::distanceToSqr));
    // The expiry is now plus 600 in `RevampSupport.now` units. The fresh nonce makes commands that
    // echo an older window's nonce fail the check in `command`.
    WINDOWS.put(player, new Window(UUID.randomUUID().toString(), RevampRuntime.Context.capture(player),
        RevampSupport.now(player) + 600,
        found.stream().limit(48).map(Entity::getUUID).toList(), new LinkedHashSet<>()));
    send(player);
  }

  private static boolean eligible(ServerPlayer player, LivingEntity target) {
    // A target whose `lotm_dream_resist` timestamp (0 when absent) is later than now stays
    // ineligible until that time passes.
    return NightwatcherArts.enemy(player, target, 1_000) && DreamRealm.canEnter(player, target)
        && !NightBindings.hiddenFrom(player, target)
        && target.getPersistentData().getLongOr("lotm_dream_resist", 0) <= RevampSupport.now(player);
  }

  public static boolean command(ServerPlayer player, NightwatcherNetwork.Command command) {
    // Returns false only for actions without the prefix, leaving them to other handlers. Every
    // `dream_` action is consumed, even when rejected.
    if (!command.action().startsWith("dream_")) return false;
    var window = WINDOWS.get(player);
    // A rejected command changes nothing and keeps the window, so a later command with the right
    // nonce can still act.
    if (window == null || !window.nonce.equals(command.nonce()) || window.until < RevampSupport.now(player)
        || !window.context.valid(player) || !NightwatcherArts.permitted(player, "darkness_4_night_domain")) {
      return true;
    }
    if (command.action().equals("dream_select")) {
      // A malformed UUID throws `IllegalArgumentException`, which is swallowed without re-sending.
      try {
        var id = UUID.fromString(command.argument());
        if (window.candidates.contains(id)) {
          // A pick that is already selected gets removed; otherwise it is added only while fewer
          // than 8 are chosen. A ninth pick is ignored but still re-sends the view.
          if (!window.selected.remove(id) && window.selected.size() < 8) window.selected.add(id);
          send(player);
        }
      } catch (IllegalArgumentException ignored) {}
      return true;
    }
    if (command.action().equals("dream_begin")) {
      var accepted = new ArrayList<LivingEntity>();
      for (UUID id : window.selected) {
        // Eligibility is rechecked here, and targets that are absent or no longer eligible are
        // skipped with no penalty.
        Entity raw = player.level().getEntity(id);
        if (!(raw instanceof LivingEntity target) || !eligible(player, target)) continue;
        // The comparison is strict, so a tie fails: 5 authority + 2 bonus against 7 resistance
        // triggers the requiem and the resisted message.
        if (NightwatcherArts.authority(player) + NightwatcherArts.sleepBonus(player, target)
            > NightwatcherArts.resistance(target)) accepted.add(target);
        else {
          NightmareArts.requiem(player, target, 10);
          NightwatcherArts.say(player, "dream_resisted", target.getDisplayName());
        }
      }
      // Removing the window before starting the group makes `begin` one-shot, even when nobody was
      // accepted.
      WINDOWS.remove(player);
      if (!accepted.isEmpty()) DreamRealm.beginGroup(player, accepted);
      return true;
    }
    // Any other `dream_` action closes the window.
    WINDOWS.remove(player);
    return true;
  }

  private static void send(ServerPlayer player) {
    // Expects a window to exist, which holds because it is called only right after `put` or a
    // successful lookup.
    var window = WINDOWS.get(player);
    var root = new JsonObject();
    root.addProperty("open", true);
    root.addProperty("kind", "dream");
    root.addProperty("nonce", window.nonce);
    var rows = new JsonArray();
    for (UUID id : window.candidates) {
      Entity raw = player.level().getEntity(id);
      // Rows are re-filtered on every send, so a selected id can drop out of the rows while still
      // counting in `selectedCount`.
      if (!(raw instanceof LivingEntity living) || !eligible(player, living)) continue;
      var row = new JsonObject();
      row.addProperty("id", id.toString());
      row.addProperty("name", living.getDisplayName().getString());
      row.addProperty("distance", Math.round(player.distanceTo(living)));
      row.addProperty("selected", window.selected.contains(id));
      rows.add(row);
    }
    root.add("dreams", rows);
    root.addProperty("selectedCount", window.selected.size());
    NightwatcherNetwork.send(player, root.toString());
  }

  public static void clear(ServerPlayer player) {
    WINDOWS.remove(player);
  }

  private NightDreamSelection() {}
}
