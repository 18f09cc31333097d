/*
 * Implements a court ward that forbids one category of action within a ten-block radius of a
 * chosen point for a limited time. A zone is created either by the menu path (cast, then a menu
 * choice, then activate) or by the staged path (prepare stores a zone, execute later activates
 * it), and each owning player holds at most one zone. blocks, flightBlocked and teleportBlocked
 * only test, while attempt and the event handlers go through violate, which also damages and
 * notifies. tick must run for each owner to expire zones, draw the boundary and ground fliers.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class RevampLaw {
  /**
   * Zones that are warming up or enforcing, keyed by their owner; a new activation replaces the
   * owner's previous zone, and the weak keys let a dropped player object leave the map.
   */
  private static final Map<ServerPlayer, Zone> ZONES = new WeakHashMap<>();
  /**
   * Zones staged by prepare and waiting for execute; only their center and rule are reused,
   * because activate rebuilds the timing and rank.
   */
  private static final Map<ServerPlayer, Zone> PREPARED = new WeakHashMap<>();

  /**
   * True during the 20-tick warm-up between activation and the moment the zone starts enforcing.
   */
  public static boolean busy(ServerPlayer player) {
    Zone zone = ZONES.get(player);
    return zone != null && RevampSupport.now(player) < zone.begins;
  }

  /**
   * Returns false only for other ids, so the caller can try other handlers; every failure for this
   * id still returns true after telling the player why.
   */
  public static boolean cast(ServerPlayer player, String id) {
    if (!id.equals("revamp_justiciar_proibicao")) return false;
    if (!ArcaneGeometry.canCast(player, id)) {
      RevampSupport.tell(player, "unavailable");
      return true;
    }
    // Looks for a floor within 12 blocks; the zone center is the bottom center of the block above
    // it.
    BlockPos floor = ArcaneGeometry.floor(player, 12);
    if (floor == null) {
      RevampSupport.tell(player, "court_floor");
      return true;
    }
    Vec3 center = Vec3.atBottomCenterOf(floor.above());
    List<InteractionMenus.Choice> rows = new ArrayList<>();
    for (Rule rule : Rule.values()) {
      rows.add(new InteractionMenus.Choice(
          rule.name(), "lotm.revamp.law." + rule.name().toLowerCase(Locale.ROOT), "lotm.revamp.court_rules", true));
    }
    InteractionMenus.open(player, "lotm.revamp.court_title", "lotm.revamp.court_rules",
        rows, choice -> {
          // The menu answer can arrive later, so castability, the floor, a 12-block reach (144 is
          // 12 squared) and the 64-zone cap are checked again; a player replacing their own zone
          // passes even at the cap.
          if (!ArcaneGeometry.canCast(player, id) || !ArcaneGeometry.floor(player, floor)
              || player.distanceToSqr(center) > 144 || ZONES.size() >= 64 && !ZONES.containsKey(player)) {
            return;
          }
          Rule rule = Rule.valueOf(choice);
          // Cost is charged only after every check passes and before the zone exists.
          if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) return;
          activate(player, center, rule);
        });
    return true;
  }

  private static void activate(ServerPlayer player, Vec3 center, Rule rule) {
    long now = RevampSupport.now(player);
    // Enforcement starts 20 ticks after now and ends 420 ticks after now, so a zone enforces for
    // 400 ticks; the owner's rank is frozen at this point.
    ZONES.put(player, new Zone(player, RevampRuntime.Context.capture(player), center,
        rule, now + 20, now + 420, rank(player), new HashMap<>()));
    SkillFeedback.begin(player, "revamp_justiciar_proibicao", 20);
    // Announces the rule to every player within 16 blocks of the center (256 is 16 squared), the
    // caster included.
    for (ServerPlayer other : player.level().players()) {
      if (other.distanceToSqr(center) <= 256) {
        RevampSupport.tell(other, "law_announced", player.getName(),
            Component.translatable("lotm.revamp.law." + rule.name().toLowerCase(Locale.ROOT)));
      }
    }
  }

  /**
   * Returns an error key, or null on success; the staged zone uses the player's current position
   * as its center.
   */
  public static String prepare(ServerPlayer player, String id) throws IOException {
    if (!id.equals("revamp_justiciar_proibicao")) return null;
    if (ZONES.size() >= 64 && !ZONES.containsKey(player)) return "law_capacity";
    // The stored law mode is reduced into 0..2, so only PROJECTILES, TELEPORT and FLIGHT can be
    // prepared; a mode of -1 maps to 2 (FLIGHT) and 4 maps to 1 (TELEPORT).
    Rule rule = Rule.values()[Math.floorMod(
        RevampStorage.book(player).lawMode, 3)];
    PREPARED.put(player, new Zone(player, RevampRuntime.Context.capture(player), player.position(),
        rule, RevampSupport.now(player) + 20,
        RevampSupport.now(player) + 420, rank(player), new HashMap<>()));
    return null;
  }

  /**
   * Consumes the staged zone, so a second execute without a new prepare does nothing.
   */
  public static void execute(ServerPlayer player, String id) {
    if (id.equals("revamp_justiciar_proibicao")) {
      Zone zone = PREPARED.remove(player);
      if (zone != null) activate(player, zone.center, zone.rule);
    }
  }

  public static void secondary(ServerPlayer player, String id) throws IOException {
    if (id.equals("revamp_justiciar_proibicao")) cast(player, id);
  }

  public static int rank(LivingEntity entity) {
    return SpiritSession.rank(entity);
  }

  /**
   * Covers an entity only while the zone is enforcing, within 10 blocks of the center (100 is 10
   * squared), at a position the owner may use, and when the entity is not a spectator or creative
   * player; other players count only if the owner may harm them and the PVP game rule is on, while
   * the owner passes that player test itself.
   */
  private static boolean inside(Zone zone, LivingEntity entity, Vec3 at) {
    return zone.owner.level() == entity.level()
        && zone.context.valid(zone.owner)
        && RevampSupport.now(zone.owner) >= zone.begins
        && RevampSupport.now(zone.owner) < zone.ends
        && zone.center.distanceToSqr(at) <= 100
        && WorldService.mayUse(zone.owner, entity.blockPosition())
        && (!(entity instanceof ServerPlayer target) || target == zone.owner
            || zone.owner.canHarmPlayer(target)
                && zone.owner.level().getGameRules().get(GameRules.PVP))
        && !entity.isSpectator()
        && !(entity instanceof ServerPlayer player && player.isCreative());
  }

  /**
   * An id counts as projectile-like when it is one of the listed ids, a manifest id, has a
   * projectile, explosive-projectile or chain mechanic, or is a catalog ability whose id contains
   * flecha.
   */
  public static boolean projectileClass(String id) {
    if (Set.of("revamp_tirano_lamina", "revamp_door_reproduzir",
        "revamp_fool_ar", "revamp_hanged_man_massa").contains(id)
        || RevampTransfers.manifestsView().containsKey(id)
        || id.equals("fool_7_bala_de_ar")) return true;
    PowerDefinitions.Definition definition = PowerDefinitions.get(id);
    if (definition != null
        && Set.of(PowerDefinitions.Mechanic.PROJECTILE,
        PowerDefinitions.Mechanic.EXPLOSIVE_PROJECTILE,
        PowerDefinitions.Mechanic.CHAIN).contains(definition.mechanic())) {
      return true;
    }
    Catalog.Ability ability = Catalog.INSTANCE.ability(id);
    return ability != null && id.contains("flecha");
  }

  /**
   * Maps an ability id to the rule that forbids it, or null when no rule applies; the projectile
   * test runs first, so a projectile-like id is never classed under another rule.
   */
  private static Rule action(String id) {
    if (projectileClass(id)) return Rule.PROJECTILES;
    if (Set.of("revamp_door_viagem", "revamp_door_salto", "revamp_door_passagem",
        "revamp_door_resgate", "revamp_door_companhia").contains(id)) return Rule.TELEPORT;
    if (id.equals("revamp_tirano_vento")) return Rule.FLIGHT;
    if (Set.of("revamp_fool_persona", "revamp_fool_fios", "revamp_visionary_hipnose",
        "revamp_moon_comando").contains(id)) return Rule.CONTROL;
    if (Set.of("revamp_mother_formas", "revamp_hanged_man_penumbra",
        "revamp_moon_luar", "revamp_hanged_man_carne",
        "revamp_sacerdote_vermelho_corpo_chamas").contains(id)) return Rule.TRANSFORMATION;
    return null;
  }

  /**
   * Checks without feedback: true if any enforcing zone with this rule covers the entity and the
   * entity's rank is not below the zone's rank.
   */
  private static boolean blocked(LivingEntity entity, Rule rule, Vec3 at) {
    return rule != null && ZONES.values().stream().anyMatch(zone -> zone.rule == rule
        && inside(zone, entity, at) && rank(entity) >= zone.rank);
  }

  public static boolean blocks(LivingEntity entity, String id) {
    return blocked(entity, action(id), entity.position());
  }

  public static boolean flightBlocked(LivingEntity entity) {
    return blocked(entity, Rule.FLIGHT, entity.position());
  }

  public static boolean teleportBlocked(LivingEntity entity, Vec3 at) {
    return blocked(entity, Rule.TELEPORT, at);
  }

  /**
   * Unlike blocks, this goes through violate, so it also damages or notifies.
   */
  public static boolean attempt(LivingEntity entity, String id) {
    return violate(entity, action(id), entity.position());
  }

  /**
   * Returns true if at least one covering zone with this rule denies the entity; an entity whose
   * rank is lower than a zone's rank resists that zone but still triggers its feedback.
   */
  private static boolean violate(LivingEntity entity, Rule rule, Vec3 at) {
    if (rule == null) return false;
    boolean denied = false;
    // Iterates over a snapshot so that changes to the zone map during damage or messaging cannot
    // break the loop.
    for (Zone zone : List.copyOf(ZONES.values())) {
      if (zone.rule != rule || !inside(zone, entity, at)) continue;
      boolean resists = rank(entity) < zone.rank;
      // Denial is recorded before the throttle check, so a throttled repeat is still denied, only
      // without new feedback or damage.
      denied |= !resists;
      long now = RevampSupport.now(zone.owner);
      // Receipts limit the feedback to one per entity every 20 ticks.
      if (now < zone.receipts.getOrDefault(entity.getUUID(), 0L)) continue;
      // Once there are more than 256 receipts, expired ones are pruned so the map does not keep
      // growing.
      if (zone.receipts.size() > 256) {
        zone.receipts.entrySet().removeIf(receipt -> receipt.getValue() <= now);
      }
      zone.receipts.put(entity.getUUID(), now + 20);
      SkillActions.start(zone.owner, "revamp_justiciar_proibicao",
          ActionVisual.Profile.WARD, resists ? "impact" : "ward", zone.center,
          entity.getEyePosition(), 16);
      ArcaneGeometry.particles(zone.owner, entity.position(), entity.getEyePosition()
          .add(0, 0.5, 0), resists ? 0xb997e5 : 0xffe4a0);
      if (resists) {
        RevampSupport.tell(zone.owner, "court_resisted", entity.getDisplayName());
        if (entity instanceof ServerPlayer target) RevampSupport.tell(target, "court_resist");
      } else {
        // Damage is 6 when the zone's frozen rank is 5 or less and 3 otherwise; for example, a
        // rank 4 owner deals 6.
        float damage = zone.rank <= 5 ? 6.0F : 3.0F;
        PowerDamage.tagged("revamp_justiciar_proibicao", () -> entity.hurtServer(
            zone.owner.level(), zone.owner.level().damageSources().indirectMagic(
                zone.owner, zone.owner), damage));
        // Horizontal speed is cut to 30 percent and marked for client sync, while vertical motion
        // is kept.
        entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.3, 1.0, 0.3));
        entity.syncVelocity = true;
        if (entity instanceof ServerPlayer target) {
          RevampSupport.tell(target, "court_sentence",
              Component.translatable("lotm.revamp.law." + rule.name().toLowerCase(Locale.ROOT)), damage);
        }
      }
    }
    return denied;
  }

  /**
   * Per-owner upkeep: drops the zone when the captured context is invalid, the ability is no
   * longer acquired, or the end tick has been reached.
   */
  public static void tick(ServerPlayer player) {
    Zone zone = ZONES.get(player);
    if (zone == null) return;
    long now = RevampSupport.now(player);
    if (!zone.context.valid(player)
        || !RevampModules.acquired(PlayerService.state(player), "revamp_justiciar_proibicao")
        || now >= zone.ends) {
      clear(player);
      return;
    }
    // Every 10 ticks this redraws the ring and the ward visual, showing the cast visual during the
    // warm-up.
    if (now % 10 == 0) {
      ArcaneGeometry.ring(player, BlockPos.containing(zone.center).below(), 10, 0xedd582);
      SkillActions.start(player, "revamp_justiciar_proibicao", ActionVisual.Profile.WARD,
          now < zone.begins ? "cast" : "ward", zone.center, zone.center, 12);
    }
    // Under a flight rule, every flying or fall-flying player in the level who is denied is forced
    // out of flight; players who resist keep flying.
    if (zone.rule == Rule.FLIGHT && now >= zone.begins) {
      for (ServerPlayer other : player.level().players()) {
        if ((other.isFallFlying() || other.getAbilities().flying)
            && violate(other, Rule.FLIGHT, other.position())) {
          other.stopFallFlying();
          other.getAbilities().flying = false;
          other.onUpdateAbilities();
        }
      }
    }
  }

  @SubscribeEvent
  public static void teleport(EntityTeleportEvent event) {
    if (event.isCanceled()) return;
    if (!(event.getEntity() instanceof LivingEntity entity)) return;
    // Cancels when the origin is covered, or when a destination in the same level is covered; a
    // destination in another level is checked only at the origin.
    if (violate(entity, Rule.TELEPORT, entity.position())
        || event.getTargetLevel() == entity.level()
            && violate(entity, Rule.TELEPORT, event.getTarget())) event.setCanceled(true);
  }

  /**
   * Cancels a server-side projectile spawn when its living owner, checked at the owner's own
   * position, is denied.
   */
  @SubscribeEvent
  public static void missile(EntityJoinLevelEvent event) {
    if (event.isCanceled()) return;
    if (!event.getLevel().isClientSide() && event.getEntity() instanceof Projectile shot
        && shot.getOwner() instanceof LivingEntity actor
        && violate(actor, Rule.PROJECTILES, actor.position())) event.setCanceled(true);
  }

  /**
   * Registers lotm_rescue with an invitation UUID; a malformed id, or an IllegalArgumentException
   * from the transfer, makes the command return 0.
   */
  @SubscribeEvent
  public static void commands(RegisterCommandsEvent event) {
    event.getDispatcher().register(Commands.literal("lotm_rescue")
        .then(Commands.argument("invitation", StringArgumentType.word())
            .executes(context -> {
              ServerPlayer player = ((CommandSourceStack) context.getSource()).getPlayerOrException();
              try {
                RevampTransfers.accept(player,
                    UUID.fromString(StringArgumentType.getString(context, "invitation")));
                return 1;
              } catch (IllegalArgumentException invalid) {
                return 0;
              }
            })));
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    // Drops the zones of players on the stopped server, so no state carries over to another server
    // in the same process.
    ZONES.keySet().removeIf(player -> player.level().getServer() == event.getServer());
    PREPARED.keySet().removeIf(player -> player.level().getServer() == event.getServer());
  }

  public static void clear(ServerPlayer player) {
    ZONES.remove(player);
    PREPARED.remove(player);
  }

  public enum Rule { PROJECTILES, TELEPORT, FLIGHT, CONTROL, TRANSFORMATION }

  /**
   * receipts maps entity UUIDs to the tick before which no new feedback is shown for that entity.
   */
  private record Zone(ServerPlayer owner, RevampRuntime.Context context, Vec3 center, Rule rule,
      long begins, long ends, int rank, Map<UUID, Long> receipts) {}

  private RevampLaw() {}
}
