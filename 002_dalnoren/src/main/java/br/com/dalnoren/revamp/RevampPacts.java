/*
 * Runs a notarial pact skill: a cast drafts a pact between the caster and an optional partner, and
 * the pact is offered through clickable chat buttons that invoke the /lotm_pact command. Signing
 * moves a pact to PREPARING. About 20 ticks later tickServer takes the deposits and the activation
 * cost and makes it ACTIVE. tickServer then checks the clause goal each tick until it completes,
 * breaches at the deadline, or is rescinded. Pacts are stored in a PactLedger created lazily per
 * server, alongside in-memory preparation contexts. Damage, leaving, shutdown and failed checks
 * end pacts through settle, which refunds, notifies and punishes any offender.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

public final class RevampPacts {
  /**
   * Skill id that cast and secondary answer to; it is also the module key for cost, cooldown and
   * transfer checks.
   */
  private static final String ID = "revamp_sol_pacto";

  /**
   * Per-server state: the ledger stored on disk plus captured casting contexts, keyed by pact id,
   * for pacts in PREPARING. The contexts exist in memory only.
   */
  private record World(PactLedger ledger, Map<UUID, RevampRuntime.Context> contexts) {}
  /**
   * Target point set by a sneaking cast, with its dimension so that a focus from another dimension
   * can be ignored later.
   */
  private record Focus(String dimension, Vec3 point) {}

  /**
   * Weak keys let a discarded server instance be collected; stopped() also removes the entry
   * explicitly.
   */
  private static final Map<MinecraftServer, World> WORLDS = new WeakHashMap<>();
  private static final Map<ServerPlayer, Focus> FOCI = new WeakHashMap<>();

  private RevampPacts() {}

  private static World world(ServerPlayer p) throws IOException { return world(p.level().getServer()); }
  /**
   * Builds the ledger from a JSON file under the world root on first use and caches it. Ledger I/O
   * failures propagate as IOException to callers.
   */
  private static World world(MinecraftServer server) throws IOException {
    World w = WORLDS.get(server);
    if (w != null) return w;
    PactLedger ledger = new PactLedger(server.getWorldPath(LevelResource.ROOT).resolve("lotm/skill-revamp/notarial-pacts.json"));
    // Pacts still live from a previous run are rescinded on load.
    for (PactLedger.Pact pact : ledger.all()) if (pact.live()) {
      // The status is set directly rather than through settle, so no refund or message happens
      // here. Those players' reserves are released when refunds later runs for them, for example
      // from recover().
      pact.status = PactLedger.Status.RESCINDED;
      ledger.update(pact);
    }
    w = new World(ledger, new HashMap<>());
    WORLDS.put(server, w);
    return w;
  }

  private static Component clause(PactLedger.Pact p) {
    return Component.translatable("lotm.pact.clause." + p.clause.name().toLowerCase(Locale.ROOT));
  }

  private static void message(ServerPlayer p, String key, Object... args) {
    p.sendSystemMessage(Component.translatable("lotm.pact." + key, args));
  }

  private static MutableComponent button(String key, String action, UUID id) {
    // The click runs "/lotm_pact <action> <pact id>", which matches the command tree registered in
    // commands().
    return Component.translatable("lotm.pact.button." + key).withStyle((UnaryOperator<Style>) s -> s.withColor(0xEACB75).withUnderlined(true).withClickEvent(new ClickEvent.RunCommand("/lotm_pact " + action + " " + id)));
  }

  private static Vec3 point(PactLedger.Pact p) { return new Vec3(p.x, p.y, p.z); }

  /**
   * Checks the online player list first, then searches each level's entity lookup. Returns null
   * for a null UUID, as with solo pacts that have no partner.
   */
  private static ServerPlayer person(MinecraftServer server, UUID who) {
    if (who == null) return null;
    ServerPlayer p = server.getPlayerList().getPlayer(who);
    if (p != null) return p;
    for (ServerLevel level : server.getAllLevels()) if (level.getEntity(who) instanceof ServerPlayer found) return found;
    return null;
  }

  /**
   * Null-safe test that a player can act in the world: alive, not a spectator, not in a spirit
   * session, and not in an uncontrolled occult state.
   */
  private static boolean body(ServerPlayer p) {
    return p != null && p.isAlive() && !p.isSpectator() && !SpiritSession.entered(p) && !OccultService.state(p).uncontrolled();
  }

  private static boolean together(ServerPlayer a, ServerPlayer b) {
    // The squared distance limit of 64 means within 8 blocks: players 6 blocks apart give 36 and
    // pass, players 9 apart give 81 and fail. Each player must also be allowed to use the other's
    // position.
    return body(a) && body(b) && a.level() == b.level() && a.distanceToSqr(b) <= 64 && a.hasLineOfSight(b)
      && WorldService.mayUse(a, b.blockPosition()) && WorldService.mayUse(b, a.blockPosition());
  }

  // A vanilla item without any extra components.
  private static boolean plain(ItemStack stack) {
    // Comparing against a fresh stack of the same item rejects any added components; stack size is
    // not part of this comparison.
    return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().equals("minecraft")
      && ItemStack.isSameItemSameComponents(stack, new ItemStack(stack.getItem()));
  }

  /**
   * True while the player owns a PREPARING pact. It reads the cache only, so it returns false
   * instead of creating the ledger.
   */
  public static boolean busy(ServerPlayer p) {
    World w = WORLDS.get(p.level().getServer());
    return w != null && w.ledger.all().stream().anyMatch(c -> c.status == PactLedger.Status.PREPARING && c.owner.equals(p.getUUID()));
  }

  /**
   * Returns false just for another skill's id. Otherwise it returns true even when refused,
   * because the refusal is reported by message.
   */
  public static boolean cast(ServerPlayer p, String id) {
    if (!ID.equals(id)) return false;
    try {
      if (!RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p), ID) || PlayerService.channeling(p) || RevampTransfers.blocked(p, ID)) {
        message(p, "unavailable");
        return true;
      }
      World w = world(p);
      // The stored index is used directly; secondary keeps it in range with a modulo.
      PactLedger.Clause mode = PactLedger.Clause.values()[RevampStorage.book(p).oathMode];
      // A sneaking cast only sets the focus point and creates no pact.
      if (p.isShiftKeyDown()) {
        Vec3 from = p.getEyePosition();
        // Ray of 32 blocks from the eyes, stopping at block colliders and passing through fluids.
        BlockHitResult hit = p.level().clip(new ClipContext(from, from.add(p.getLookAngle().scale(32.0)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // The ray must hit the upper face of a block.
        if (hit.getType() == HitResult.Type.MISS || hit.getDirection() != Direction.UP) {
          message(p, "focus_invalid");
          return true;
        }
        // Raised 0.02 above the surface so the point sits just over the block top.
        Vec3 at = hit.getLocation().add(0, 0.02, 0);
        if (!RevampSupport.safe(p, at)) {
          message(p, "focus_invalid");
          return true;
        }
        FOCI.put(p, new Focus(p.level().dimension().identifier().toString(), at));
        message(p, "focus", BlockPos.containing(at).getX(), BlockPos.containing(at).getY(), BlockPos.containing(at).getZ());
        return true;
      }

      // Looks up to 8 blocks ahead; a looked-at entity that is not a player counts as no partner.
      LivingEntity target = RevampSupport.looked(p, 8.0);
      ServerPlayer other = target instanceof ServerPlayer ally ? ally : null;
      // A live pact with the same owner and the same partner, or solo if both are null, is shown
      // again instead of drafting a duplicate.
      List<PactLedger.Pact> existing = w.ledger.all().stream()
        .filter(pact -> pact.live() && pact.owner.equals(p.getUUID()) && Objects.equals(pact.partner, other == null ? null : other.getUUID()))
        .toList();
      if (!existing.isEmpty()) {
        for (PactLedger.Pact c : existing) show(p, c);
        return true;
      }
      // Solo pacts are allowed for GUARD alone; a partnered pact needs the two players together.
      if ((other == null && mode != PactLedger.Clause.GUARD) || (other != null && !together(p, other))) {
        message(p, "need_partner");
        return true;
      }
      // Refused when 64 or more pacts in the ledger are not yet disposable, or when the ledger
      // reports no room for this clause for either party.
      if (w.ledger.all().stream().filter(pact -> !pact.disposable(RevampSupport.now(p))).count() >= 64 || !w.ledger.capacity(p.getUUID(), mode)
        || (other != null && !w.ledger.capacity(other.getUUID(), mode))) {
        message(p, "capacity");
        return true;
      }
      Focus focus = FOCI.get(p);
      Vec3 at = p.position();
      // GUARD uses a focus in the current dimension and otherwise falls back to the caster's
      // position. ESCORT requires such a focus.
      if (mode == PactLedger.Clause.GUARD || mode == PactLedger.Clause.ESCORT) {
        if (focus != null && focus.dimension.equals(p.level().dimension().identifier().toString())) at = focus.point;
        else if (mode == PactLedger.Clause.ESCORT) {
          message(p, "need_focus");
          return true;
        }
      }
      // 1024 is 32 blocks squared: a focus 40 blocks away gives 1600 and is refused. The caster
      // may have moved since setting the focus.
      if (at.distanceToSqr(p.position()) > 1024 || !RevampSupport.safe(p, at)) {
        message(p, "focus_invalid");
        return true;
      }
      // DELIVER records the item id held as a sample; the partner must later hand over that same
      // item.
      if (mode == PactLedger.Clause.DELIVER && !plain(p.getMainHandItem())) {
        message(p, "need_sample");
        return true;
      }

      PactLedger.Pact c = new PactLedger.Pact();
      c.id = UUID.randomUUID();
      c.owner = p.getUUID();
      c.partner = other == null ? null : other.getUUID();
      c.clause = mode;
      c.dimension = p.level().dimension().identifier().toString();
      c.x = at.x;
      c.y = at.y;
      c.z = at.z;
      c.offered = RevampSupport.now(p);
      // Offers last 600 ticks, which show() displays as 30 seconds after dividing by 20.
      c.deadline = RevampSupport.now(p) + 600;
      // Epochs are stored so that validEpoch can void the pact if either player's state epoch
      // changes.
      c.ownerEpoch = PlayerService.state(p).epoch();
      c.partnerEpoch = other == null ? 0 : PlayerService.state(other).epoch();
      if (mode == PactLedger.Clause.DELIVER) {
        c.item = BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()).toString();
      }
      w.ledger.add(c, RevampSupport.now(p));
      show(p, c);
      if (other != null) show(other, c);
    } catch (IOException failure) {
      message(p, "storage");
    }
    return true;
  }

  public static void secondary(ServerPlayer p, String id) throws IOException {
    if (!ID.equals(id)) return;
    RevampBook b = RevampStorage.book(p).copy();
    // Cycles through the clauses, wrapping from the last value back to index 0. The book is copied
    // before the change and then stored.
    b.oathMode = (b.oathMode + 1) % PactLedger.Clause.values().length;
    RevampStorage.store(p, b);
    message(p, "selected", Component.translatable("lotm.pact.clause." + PactLedger.Clause.values()[b.oathMode].name().toLowerCase(Locale.ROOT)));
  }

  /**
   * Deposit computed from the player's current state. It is shown while the pact is an offer; the
   * amount actually reserved is recorded at activation.
   */
  private static double deposit(ServerPlayer p) { return PactLedger.guarantee(PlayerService.state(p)); }

  /**
   * Sends the terms, costs, goal and limits, then the buttons that fit the status. On a partnered
   * offer, only the partner gets a sign button; the owner can only decline.
   */
  private static void show(ServerPlayer p, PactLedger.Pact c) {
    MinecraftServer server = p.level().getServer();
    ServerPlayer owner = person(server, c.owner);
    ServerPlayer partner = person(server, c.partner);
    message(p, "terms", clause(c), owner == null ? c.owner.toString() : owner.getName(),
      partner == null ? Component.translatable("lotm.pact.solo") : partner.getName(),
      c.clause == PactLedger.Clause.DELIVER ? c.item : BlockPos.containing(point(c)).toShortString(),
      PactLedger.duration(c.clause) / 20);
    message(p, "financial", RevampModules.get(ID).cost(),
      c.status == PactLedger.Status.OFFER && owner != null ? deposit(owner) : c.ownerReserve,
      c.status == PactLedger.Status.OFFER && partner != null ? deposit(partner) : c.partnerReserve);
    message(p, "goal." + c.clause.name().toLowerCase(Locale.ROOT));
    message(p, "limits");
    if (c.status == PactLedger.Status.OFFER) {
      MutableComponent buttons = button("decline", "rescind", c.id);
      if (c.partner == null || p.getUUID().equals(c.partner)) {
        buttons = button("sign", "sign", c.id).append("  ").append(buttons);
      }
      p.sendSystemMessage(buttons);
    } else {
      // Remaining time in seconds for live pacts, never below zero; finished pacts show 0.
      message(p, "status", Component.translatable("lotm.pact.status." + c.status.name().toLowerCase(Locale.ROOT)), c.live() ? Math.max(0, c.deadline - RevampSupport.now(p)) / 20 : 0);
      if (c.status == PactLedger.Status.ACTIVE) p.sendSystemMessage(button("rescind", "rescind", c.id));
      if (c.status == PactLedger.Status.ACTIVE && c.clause == PactLedger.Clause.DELIVER && p.getUUID().equals(c.partner)) {
        p.sendSystemMessage(button("deliver", "deliver", c.id));
      }
    }
  }

  /**
   * Handles a command verb for a pact. Unknown ids and players who are not party to the pact get
   * the same "expired" reply. Returns true when the verb took effect.
   */
  public static boolean command(ServerPlayer p, String verb, UUID id) throws IOException {
    World w = world(p);
    PactLedger.Pact c = w.ledger.get(id);
    if (c == null || !c.includes(p.getUUID())) {
      message(p, "expired");
      return false;
    }
    if (verb.equals("show")) {
      show(p, c);
      return true;
    }
    ServerPlayer owner = person(p.level().getServer(), c.owner);
    ServerPlayer partner = person(p.level().getServer(), c.partner);
    if (verb.equals("sign")) {
      // Signing needs an unexpired offer, the partner as signer (any member for solo pacts), an
      // owner who is online and able to cast, a partner who is together with the owner and has no
      // container open, and unchanged epochs.
      if (c.status != PactLedger.Status.OFFER || RevampSupport.now(p) > c.deadline || (c.partner != null && !p.getUUID().equals(c.partner))
        || owner == null || !RevampSupport.usable(owner) || !RevampModules.acquired(PlayerService.state(owner), ID)
        || PlayerService.channeling(owner) || RevampTransfers.blocked(owner, ID)
        || (c.partner != null && (!together(owner, partner) || partner.containerMenu != partner.inventoryMenu))
        || !validEpoch(c, owner, partner)) {
        message(p, "expired");
        return false;
      }
      double own = deposit(owner);
      double guest = partner == null ? 0 : deposit(partner);
      CharacterState state = PlayerService.state(owner);
      // The 1e-8 tolerance absorbs rounding: spirituality of 9.999999999 against a deposit of 10
      // passes. Nothing is spent yet; tickServer spends at activation.
      if (!state.canReservePact() || (partner != null && !PlayerService.state(partner).canReservePact())
        || state.cooldownRemaining(ID, RevampSupport.now(p)) > 0 || state.spirituality() + 1.0E-8 < own
        || !OccultService.canPay(owner, RevampModules.get(ID).cost())
        || (partner != null && PlayerService.state(partner).spirituality() + 1.0E-8 < guest)) {
        message(p, "resources");
        return false;
      }
      c.status = PactLedger.Status.PREPARING;
      // The deadline is reset to the start plus the clause duration, replacing the offer deadline.
      c.starts = RevampSupport.now(p) + 20;
      c.deadline = c.starts + PactLedger.duration(c.clause);
      w.ledger.update(c);
      // The context and the owner's last-hurt timestamp are compared each tick during preparation
      // to abort on interference.
      w.contexts.put(c.id, RevampRuntime.Context.capture(owner));
      CastingFocus.begin(owner, 20, 0.45);
      SkillFeedback.begin(owner, ID, 20);
      notifyAll(c, p.level().getServer(), "preparing");
      return true;
    }
    if (verb.equals("rescind")) {
      if (!c.live()) {
        message(p, "expired");
        return false;
      }
      // Active pacts with a partner need both parties to agree.
      if (c.status == PactLedger.Status.OFFER || c.status == PactLedger.Status.PREPARING || c.partner == null) {
        // Offers, preparations and solo pacts end at once, with no offender.
        settle(w, c, PactLedger.Status.RESCINDED, null, p.level().getServer());
      } else {
        // Membership was checked above, so a non-owner here is the partner.
        if (p.getUUID().equals(c.owner)) c.ownerVote = true;
        else c.partnerVote = true;
        w.ledger.update(c);
        if (c.ownerVote && c.partnerVote) settle(w, c, PactLedger.Status.RESCINDED, null, p.level().getServer());
        else {
          // The vote prompt goes to the other party if online, with a button to cast the matching
          // vote.
          ServerPlayer other = p.getUUID().equals(c.owner) ? partner : owner;
          if (other != null) {
            message(other, "rescind_requested", p.getName());
            other.sendSystemMessage(button("rescind", "rescind", c.id));
          }
          message(p, "vote_recorded");
        }
      }
      return true;
    }
    if (verb.equals("repair")) {
      // Repair is open to a non-offender of a partnered pact while the breach's repair window is
      // open.
      if (c.status == PactLedger.Status.BREACHED && RevampSupport.now(p) <= c.repairUntil && !p.getUUID().equals(c.offender) && c.partner != null) {
        c.status = PactLedger.Status.REPAIRED;
        w.ledger.update(c);
        // REPAIRED lets refunds pay the offender half instead of nothing.
        refunds(w, c, p.level().getServer());
        notifyAll(c, p.level().getServer(), "repaired");
        return true;
      }
      message(p, "expired");
      return false;
    }
    if (verb.equals("deliver")) {
      if (c.status != PactLedger.Status.ACTIVE || c.clause != PactLedger.Clause.DELIVER || !p.getUUID().equals(c.partner)
        || !together(p, owner) || RevampSupport.now(p) > c.deadline || !plain(p.getMainHandItem())
        || !BuiltInRegistries.ITEM.getKey(p.getMainHandItem().getItem()).toString().equals(c.item)) {
        message(p, "delivery_invalid");
        return false;
      }
      c.status = PactLedger.Status.COMPLETE;
      w.ledger.update(c);
      // One item is split from the partner's hand. Whatever the owner's inventory cannot take is
      // dropped at the owner.
      ItemStack gift = p.getMainHandItem().split(1);
      if (!owner.getInventory().add(gift) && !gift.isEmpty()) owner.drop(gift, false, Prediction.SERVER_ONLY);
      owner.getInventory().setChanged();
      p.getInventory().setChanged();
      refunds(w, c, p.level().getServer());
      notifyAll(c, p.level().getServer(), "complete");
      return true;
    }
    return false;
  }

  /**
   * Solo pacts check only the owner's epoch; a partnered pact also needs the partner online with a
   * matching epoch.
   */
  private static boolean validEpoch(PactLedger.Pact c, ServerPlayer owner, ServerPlayer partner) {
    return owner != null && PlayerService.state(owner).epoch() == c.ownerEpoch
      && (c.partner == null || (partner != null && PlayerService.state(partner).epoch() == c.partnerEpoch));
  }

  private static void notifyAll(PactLedger.Pact c, MinecraftServer server, String key) {
    for (UUID who : c.people()) {
      ServerPlayer p = person(server, who);
      if (p != null) p.sendSystemMessage(Component.translatable("lotm.pact.record", clause(c), Component.translatable("lotm.pact." + key)).append(" ").append(button("view", "show", c.id)));
    }
  }

  /**
   * Does nothing while the pact is live. Each member is paid once, tracked by markPaid. Offline
   * members are skipped and retried on later ticks or by recover(). Ratios: 1 for non-offenders,
   * 0.5 for the offender of a repaired pact, 0 for a breach offender.
   */
  private static void refunds(World w, PactLedger.Pact c, MinecraftServer server) throws IOException {
    if (c.live()) return;
    for (UUID who : c.people()) {
      ServerPlayer p = person(server, who);
      if (p == null || c.paid(who)) continue;
      // The offender of a breach waits until the repair window has passed.
      if (c.status == PactLedger.Status.BREACHED && who.equals(c.offender) && server.overworld().getGameTime() <= c.repairUntil) continue;
      double ratio = who.equals(c.offender) ? (c.status == PactLedger.Status.REPAIRED ? 0.5 : 0) : 1;
      CharacterState s = PlayerService.state(p);
      // releasePact returns the amount given back, which is announced if positive.
      double n = s.releasePact(c.id, ratio);
      PlayerService.save(p, s);
      w.ledger.markPaid(c.id, who);
      if (n > 0) message(p, "refund", n);
    }
  }

  /**
   * Sets the final status and a repair window of 600 ticks, drops the preparation context, clears
   * the owner's casting focus, pays refunds and notifies members. An offender who can act is then
   * punished, and the other members are offered repair.
   */
  private static void settle(World w, PactLedger.Pact c, PactLedger.Status status, UUID offender, MinecraftServer server) throws IOException {
    c.status = status;
    c.offender = offender;
    c.repairUntil = server.overworld().getGameTime() + 600;
    w.ledger.update(c);
    w.contexts.remove(c.id);
    ServerPlayer owner = person(server, c.owner);
    if (owner != null) CastingFocus.clear(owner);
    refunds(w, c, server);
    notifyAll(c, server, status == PactLedger.Status.COMPLETE ? "complete" : status == PactLedger.Status.BREACHED ? "breached" : "rescinded");
    if (offender != null) {
      ServerPlayer actor = person(server, offender);
      if (body(actor)) {
        actor.addEffect(new MobEffectInstance(MobEffects.GLOWING, 100));
        actor.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100));
        // Takes up to 6 health but leaves at least 1: health 4 loses 3, health 10 loses 6, and
        // health 1 takes no damage.
        float loss = Math.min(6, Math.max(0, actor.getHealth() - 1));
        if (loss > 0) actor.hurtServer(actor.level(), actor.damageSources().magic(), loss);
        SkillActions.start(actor, ID, ActionVisual.Profile.IMPACT, "impact", actor.getEyePosition(), actor.getEyePosition(), 16);
      }
      for (UUID who : c.people()) if (!who.equals(offender)) {
        ServerPlayer victim = person(server, who);
        if (victim != null) {
          message(victim, "repair_offer");
          victim.sendSystemMessage(button("repair", "repair", c.id));
        }
      }
    }
  }

  /**
   * Requires an able player in the pact's dimension within the radius; a null player fails through
   * body.
   */
  private static boolean at(PactLedger.Pact c, ServerPlayer p, double radius) {
    return body(p) && p.level().dimension().identifier().toString().equals(c.dimension) && p.position().distanceToSqr(point(c)) <= radius * radius;
  }

  /**
   * Advances every pact once per server tick. Pacts that are no longer live only retry pending
   * refunds.
   */
  public static void tickServer(MinecraftServer server) throws IOException {
    World w = WORLDS.get(server);
    if (w == null) return;
    long t = server.overworld().getGameTime();
    for (PactLedger.Pact c : w.ledger.all()) {
      if (!c.live()) {
        refunds(w, c, server);
        continue;
      }
      ServerPlayer owner = person(server, c.owner);
      ServerPlayer partner = person(server, c.partner);
      // Any live pact, active ones included, is rescinded once its owner or partner can no longer
      // act, loses the skill, changes epoch, leaves the pact's dimension or level, or may not use
      // their own or the pact's position. An offline partner counts as unable.
      if (!body(owner) || !RevampModules.acquired(PlayerService.state(owner), ID) || !validEpoch(c, owner, partner)
        || !owner.level().dimension().identifier().toString().equals(c.dimension) || !WorldService.mayUse(owner, owner.blockPosition())
        || !WorldService.mayUse(owner, BlockPos.containing(point(c))) || (c.partner != null && (!body(partner) || partner.level() != owner.level()
        || !WorldService.mayUse(partner, partner.blockPosition()) || !WorldService.mayUse(partner, BlockPos.containing(point(c)))))) {
        settle(w, c, PactLedger.Status.RESCINDED, null, server);
        continue;
      }
      if (c.status == PactLedger.Status.OFFER) {
        // Offers lapse after their deadline.
        if (t > c.deadline) settle(w, c, PactLedger.Status.RESCINDED, null, server);
        continue;
      }
      if (c.status == PactLedger.Status.PREPARING) {
        RevampRuntime.Context context = w.contexts.get(c.id);
        // Aborts preparation if no context exists, the context is invalid, the owner was hurt
        // since capture, or the partner moved apart.
        if (context == null || !context.valid(owner) || owner.getLastHurtByMobTimestamp() != context.hurt() || (c.partner != null && !together(owner, partner))) {
          settle(w, c, PactLedger.Status.RESCINDED, null, server);
          continue;
        }
        if (t < c.starts) continue;
        double own = deposit(owner);
        double guest = partner == null ? 0 : deposit(partner);
        CharacterState s = PlayerService.state(owner);
        CharacterState other = partner == null ? null : PlayerService.state(partner);
        // Rechecks resources at activation, because state may have changed since signing.
        if (!s.canReservePact() || (other != null && !other.canReservePact()) || RevampTransfers.blocked(owner, ID)
          || s.cooldownRemaining(ID, t) > 0 || s.spirituality() + 1.0E-8 < own
          || !OccultService.canPay(owner, RevampModules.get(ID).cost())
          || (other != null && other.spirituality() + 1.0E-8 < guest)) {
          settle(w, c, PactLedger.Status.RESCINDED, null, server);
          continue;
        }
        // The owner pays the deposit plus the activation cost; the partner pays only a deposit.
        // Both deposits are reserved under the pact id for later release.
        c.ownerReserve = own;
        c.partnerReserve = guest;
        c.status = PactLedger.Status.ACTIVE;
        w.ledger.update(c);
        w.contexts.remove(c.id);
        s.spendSpirituality(own);
        OccultService.activation(owner, s, ID, RevampModules.get(ID).cost());
        s.reservePact(c.id, own);
        PlayerService.save(owner, s);
        if (other != null) {
          other.spendSpirituality(guest);
          other.reservePact(c.id, guest);
          PlayerService.save(partner, other);
        }
        CastingFocus.clear(owner);
        SkillFeedback.success(owner, ID, point(c));
        notifyAll(c, server, "sealed");
        for (UUID who : c.people()) {
          ServerPlayer member = person(server, who);
          if (member != null) show(member, c);
        }
        continue;
      }

      // PEACE completes at the deadline. ESCORT needs both players within 3 blocks of the point,
      // so a solo pact cannot meet it. DELIVER is completed by the deliver command, not here.
      boolean reached = false;
      if (c.clause == PactLedger.Clause.PEACE) reached = t >= c.deadline;
      else if (c.clause == PactLedger.Clause.ESCORT) reached = at(c, owner, 3.0) && at(c, partner, 3.0);
      else if (c.clause == PactLedger.Clause.GUARD) {
        boolean inside = at(c, owner, 6.0) && (partner == null || at(c, partner, 6.0));
        if (inside && c.guardSince < 0) {
          c.guardSince = t;
          w.ledger.update(c);
        } else if (!inside && c.guardSince >= 0) {
          c.guardSince = -1;
          w.ledger.update(c);
        }
        // For example, guardSince 1000 and t 1400 give 400 ticks inside, which completes the
        // guard. Stepping outside resets the count to -1.
        reached = inside && c.guardSince >= 0 && t - c.guardSince >= 400;
      }
      if (reached) {
        settle(w, c, PactLedger.Status.COMPLETE, null, server);
        continue;
      }
      // PEACE has already completed at its deadline, so breaches come from the other clauses. The
      // partner is blamed for DELIVER and the owner for the rest.
      if (t > c.deadline) {
        settle(w, c, PactLedger.Status.BREACHED, c.clause == PactLedger.Clause.DELIVER ? c.partner : c.owner, server);
        continue;
      }
      // Once every 20 ticks, shows the ward visual. Guard progress is shown in seconds, capped at
      // 20, which matches the 400-tick requirement.
      if (t % 20 == 0) {
        SkillActions.start(owner, ID, ActionVisual.Profile.WARD, "ward", point(c), point(c), 16);
        if (c.clause == PactLedger.Clause.GUARD && c.guardSince >= 0) {
          message(owner, "guard_progress", Math.min(20, (t - c.guardSince) / 20));
        }
      }
    }
  }

  @SubscribeEvent
  public static void tick(ServerTickEvent.Post event) {
    try {
      tickServer(event.getServer());
    } catch (IOException failure) {
      LoggerFactory.getLogger(RevampPacts.class).error("Notarial authority unavailable; no fallback ledger was created", failure);
    }
  }

  @SubscribeEvent
  public static void damage(LivingDamageEvent.Post event) {
    // Any damage to an owner who is preparing rescinds the pact. A player hurting another party to
    // an active pact breaches it as offender.
    if (event.getInflictedDamage() <= 0 || !(event.getEntity() instanceof ServerPlayer victim)) return;
    World w = WORLDS.get(victim.level().getServer());
    if (w == null) return;
    try {
      for (PactLedger.Pact c : w.ledger.all()) if (c.status == PactLedger.Status.PREPARING && c.owner.equals(victim.getUUID())) {
        settle(w, c, PactLedger.Status.RESCINDED, null, victim.level().getServer());
      }
      if (event.getSource().getEntity() instanceof ServerPlayer actor && actor != victim) {
        for (PactLedger.Pact c : w.ledger.all()) if (c.status == PactLedger.Status.ACTIVE && c.includes(actor.getUUID()) && c.includes(victim.getUUID())) {
          settle(w, c, PactLedger.Status.BREACHED, actor.getUUID(), victim.level().getServer());
        }
      }
    } catch (IOException failure) {
      message(victim, "storage");
    }
  }

  /**
   * Clears the player's focus and rescinds their live pacts, without creating a ledger.
   */
  public static void leave(ServerPlayer p) {
    FOCI.remove(p);
    World w = WORLDS.get(p.level().getServer());
    if (w == null) return;
    try {
      for (PactLedger.Pact c : w.ledger.all()) if (c.live() && c.includes(p.getUUID())) {
        settle(w, c, PactLedger.Status.RESCINDED, null, p.level().getServer());
      }
    } catch (IOException failure) {
      message(p, "storage");
    }
  }

  public static void cancelPreparation(ServerPlayer p) {
    World w = WORLDS.get(p.level().getServer());
    if (w == null) return;
    try {
      for (PactLedger.Pact c : w.ledger.all())
        if (c.status == PactLedger.Status.PREPARING && c.owner.equals(p.getUUID()))
          settle(w, c, PactLedger.Status.RESCINDED, null, p.level().getServer());
    } catch (IOException failure) { message(p, "storage"); }
  }

  /**
   * Pays any refunds owed to the player. It then releases, with ratio 0, reservation tokens whose
   * pact is missing, excludes the player, or has already paid them.
   */
  public static void recover(ServerPlayer p) throws IOException {
    World w = world(p);
    for (PactLedger.Pact c : w.ledger.all()) if (c.includes(p.getUUID())) refunds(w, c, p.level().getServer());
    CharacterState s = PlayerService.state(p);
    boolean changed = false;
    // Drop reservations that no longer belong to an unpaid pact of this player.
    for (UUID token : s.pactTokens()) {
      PactLedger.Pact c = w.ledger.get(token);
      if (c == null || !c.includes(p.getUUID()) || c.paid(p.getUUID())) {
        s.releasePact(token, 0);
        changed = true;
      }
    }
    if (changed) PlayerService.save(p, s);
  }

  @SubscribeEvent
  public static void stopping(ServerStoppingEvent event) {
    World w = WORLDS.get(event.getServer());
    if (w == null) return;
    try {
      for (PactLedger.Pact c : w.ledger.all()) if (c.live()) {
        settle(w, c, PactLedger.Status.RESCINDED, null, event.getServer());
      }
    } catch (IOException failure) {
      LoggerFactory.getLogger(RevampPacts.class).error("Notarial shutdown settlement failed", failure);
    }
  }

  @SubscribeEvent
  public static void stopped(ServerStoppedEvent event) {
    WORLDS.remove(event.getServer());
    FOCI.keySet().removeIf(p -> p.level().getServer() == event.getServer());
  }

  @SubscribeEvent
  public static void commands(RegisterCommandsEvent event) {
    // Each verb takes a single word as the pact id. A malformed UUID raises
    // IllegalArgumentException and is reported as expired.
    LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("lotm_pact");
    for (String verb : List.of("sign", "show", "rescind", "deliver", "repair")) {
      root.then(Commands.literal(verb).then(Commands.argument("contract", StringArgumentType.word()).executes(c -> {
        ServerPlayer p = c.getSource().getPlayerOrException();
        try {
          return command(p, verb, UUID.fromString(StringArgumentType.getString(c, "contract"))) ? 1 : 0;
        } catch (IOException failure) {
          message(p, "storage");
          return 0;
        } catch (IllegalArgumentException invalid) {
          message(p, "expired");
          return 0;
        }
      })));
    }
    event.getDispatcher().register(root);
  }

  /**
   * Test helper that creates the ledger if needed.
   */
  static PactLedger ledgerForSmoke(MinecraftServer server) throws IOException { return world(server).ledger; }

  static void reloadForSmoke(MinecraftServer server) {
    // Requires the lotm.smoke system property. Dropping the cache makes the next world() call
    // reload from disk and rescind live pacts.
    if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException();
    WORLDS.remove(server);
  }
}
