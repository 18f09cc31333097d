/*
 * Runs three per-player Error skills, each tracked by a State in a weak map: an arrow guard that
 * catches and holds one incoming arrow, a stride seizure that moves movement speed from a running
 * enemy to the caster, and an intention seizure that interrupts an enemy's announced cast or bow
 * draw. cast starts each skill; the two targeted ones charge and store a Prep that tick(p), called
 * per player from outside, checks every tick and resolves through finish. Arrows are caught and
 * frozen inside the EntityTickEvent.Pre handler, with their motion, gravity, physics and pickup
 * stored in the arrow's persistent data so restore can undo the catch. release throws or drops the
 * arrow, and impact and redirectedDamage then apply a short self-hit grace and a damage cap.
 * Mirror item displays follow the caster and are discarded whenever their state ends or the chunk
 * reloads.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Real Error arrow catch/redirect and targeted mirror seizures plus physical overlay visuals. */
public final class ErrorSeizure {
  /**
   * HOLD marks a held arrow, with the catcher's UUID as its value, and is also the prefix of the
   * six saved-state keys; restore removes all seven together.
   */
  private static final String HOLD = "lotm_error_arrow";
  /**
   * Game tick until which the releasing player's own arrow cannot hit them; GRACE_OWNER below
   * stores that player's UUID.
   */
  private static final String GRACE = "lotm_error_arrow_grace";
  private static final String GRACE_OWNER = "lotm_error_arrow_grace_owner";
  /**
   * Set on thrown arrows so redirectedDamage can cap their damage at 12.
   */
  private static final String REDIRECT = "lotm_error_redirected";
  /**
   * Tick until which a target cannot be picked by either targeted skill; each successful finish
   * sets it 200 ticks ahead.
   */
  private static final String IMMUNE = "lotm_custody_immunity";
  /**
   * Fixed modifier ids, so modifier() replaces an earlier stride modifier instead of stacking a
   * second one.
   */
  private static final Identifier LOST =
      Identifier.fromNamespaceAndPath("lotm", "seized_stride_lost");
  private static final Identifier GAIN =
      Identifier.fromNamespaceAndPath("lotm", "seized_stride_gain");

  /**
   * Wind-up of a targeted skill. intention is the target's fingerprint from intent(), or empty for
   * the stride skill, and hurt is the caster's last-hurt-by-mob timestamp at cast, so a new mob
   * hit changes it and tick cancels.
   */
  private record Prep(String id, UUID target, String intention, long until, int hurt) {}

  /**
   * Stride lease: the target stays slowed until sourceUntil (40 ticks) and the caster keeps the
   * boost until ownerUntil (80 ticks).
   */
  private record Lease(LivingEntity source, long sourceUntil, long ownerUntil) {}

  /**
   * All "until" fields are RevampSupport.now ticks; zero or a past tick means that part is
   * inactive.
   */
  private static final class State {
    final RevampRuntime.Context context;
    long guardUntil;
    long heldUntil;
    long gestureUntil;
    Vec3 guardAim = Vec3.ZERO;
    AbstractArrow held;
    Prep prep;
    Lease lease;
    Display.ItemDisplay visual;
    String gesture = "";

    State(ServerPlayer p) {
      // Both state() and tick() discard the whole State once this captured context no longer
      // validates for the player.
      context = RevampRuntime.Context.capture(p);
    }
  }

  /**
   * Weak keys let a player object that is no longer referenced drop its state without clear()
   * being called.
   */
  private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

  public static Set<String> ids() {
    return Set.of(
        "revamp_error_interceptar", "revamp_error_funcao", "revamp_error_intencao");
  }

  public static void register() {
    NeoForge.EVENT_BUS.register(ErrorSeizure.class);
  }

  /**
   * Builds the state lazily and replaces a stale one, running clear() first so a held arrow, lease
   * or visual from the old context is undone.
   */
  private static State state(ServerPlayer p) {
    State s = STATES.get(p);
    if (s != null && !s.context.valid(p)) {
      clear(p);
      s = null;
    }
    if (s == null) {
      s = new State(p);
      STATES.put(p, s);
    }
    return s;
  }

  /**
   * Counts only a pending wind-up or a live guard; sustained also includes a held arrow, a lease
   * and an open gesture window.
   */
  public static boolean busy(ServerPlayer p) {
    var s = STATES.get(p);
    return s != null && (s.prep != null || s.guardUntil > RevampSupport.now(p));
  }

  public static boolean sustained(ServerPlayer p) {
    var s = STATES.get(p);
    return s != null
        && (busy(p)
            || s.held != null
            || s.lease != null
            || s.gestureUntil > RevampSupport.now(p));
  }

  private static void say(ServerPlayer p, String key, Object... a) {
    p.sendSystemMessage(Component.translatable("lotm.seizure." + key, a));
  }

  private static boolean permitted(ServerPlayer p, String id) {
    return RevampSupport.usable(p)
        && RevampModules.acquired(PlayerService.state(p), id)
        && !RevampLaw.blocks(p, id)
        && !RevampTransfers.blocked(p, id)
        && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L)
            <= RevampSupport.now(p);
  }

  /**
   * A valid target is visible within 12 blocks, hostile to the caster and accepted by
   * ArcaneGeometry as an ordinary target.
   */
  private static boolean target(ServerPlayer p, LivingEntity e) {
    return e != null
        && RevampSupport.visible(p, e, 12.0)
        && MartialPowers.enemy(p, e)
        && ArcaneGeometry.ordinaryTarget(p, e);
  }

  /**
   * 0.0025 is 0.05 squared, so a target counts as moving at more than 0.05 blocks per tick
   * horizontally, when sprinting or when under Speed, but never while riding or gliding.
   */
  private static boolean moving(LivingEntity e) {
    return e != null
        && (e.isSprinting()
            || e.getDeltaMovement().horizontalDistanceSqr() > 0.0025
            || e.hasEffect(MobEffects.SPEED))
        && !e.isPassenger()
        && !e.isFallFlying();
  }

  /**
   * Builds a fingerprint of what the target is doing: a ranked mob's wild power with its expiry
   * tick, a busy player's prepared skill, or a bow or crossbow draw, else empty. finish compares
   * it with the fingerprint taken at cast, so the target must still be doing the same thing; a mob
   * that starts a new power gets a different expiry tick and the seizure is lost.
   */
  private static String intent(LivingEntity e) {
    if (e instanceof Mob m && BeyonderActors.ranked(m)) {
      CompoundTag t = m.getPersistentData();
      String cast = t.getStringOr("lotm_wild_power_cast", "");
      long until = t.getLongOr("lotm_wild_power_until", 0L);
      if (!cast.isEmpty() && until > m.level().getServer().overworld().getGameTime()) {
        return "cast:" + cast + ":" + until;
      }
    }
    if (e instanceof ServerPlayer p && RevampRuntime.busy(p)) {
      String cast = SkillActions.preparing(p);
      if (!cast.isEmpty()) return "cast:" + cast;
    }
    if (e != null
        && e.isUsingItem()
        && (e.getUseItem().is(Items.BOW) || e.getUseItem().is(Items.CROSSBOW))) {
      return "draw:" + e.getUseItem().getItem();
    }
    return "";
  }

  /**
   * Returns false only for an id this class does not own. For the guard skill a second cast acts
   * as a toggle: it releases a held arrow, thrown unless sneaking, or cancels a live guard, and
   * both happen before the occupied check.
   */
  public static boolean cast(ServerPlayer p, String id) {
    if (!ids().contains(id)) return false;
    State s = state(p);
    if (id.equals("revamp_error_interceptar") && s.held != null) {
      release(p, s, !p.isShiftKeyDown());
      return true;
    }
    if (id.equals("revamp_error_interceptar") && s.guardUntil > RevampSupport.now(p)) {
      cancel(p);
      return true;
    }
    if (s.held != null || s.lease != null || s.gestureUntil > RevampSupport.now(p)) {
      say(p, "occupied");
      return true;
    }
    if (!ArcaneGeometry.canCast(p, id)) {
      RevampSupport.tell(p, "unavailable");
      return true;
    }
    // The guard lasts 10 ticks, and its aim is fixed at cast time, so turning afterwards does not
    // move the catch cone.
    if (id.equals("revamp_error_interceptar")) {
      if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
      s.guardUntil = RevampSupport.now(p) + 10;
      s.guardAim = p.getLookAngle();
      CastingFocus.begin(p, 10, 0.35);
      SkillFeedback.begin(p, id, 10);
      say(p, "guard");
      return true;
    }
    if (s.lease != null && id.equals("revamp_error_funcao")) {
      say(p, "occupied");
      return true;
    }
    if (s.gestureUntil > RevampSupport.now(p) && id.equals("revamp_error_intencao")) {
      say(p, "occupied");
      return true;
    }
    LivingEntity e = RevampSupport.looked(p, 12.0);
    if (!target(p, e)
        || e.getPersistentData().getLongOr(IMMUNE, 0L) > RevampSupport.now(p)) {
      say(p, "target");
      return true;
    }
    // Only the intention skill needs a fingerprint; for the stride skill the key stays empty and
    // is never compared.
    String key = id.equals("revamp_error_intencao") ? intent(e) : "";
    if (id.equals("revamp_error_funcao")
        && (!moving(e) || e.getAttribute(Attributes.MOVEMENT_SPEED) == null)) {
      say(p, "moving");
      return true;
    }
    if (id.equals("revamp_error_intencao") && key.isEmpty()) {
      say(p, "announced");
      return true;
    }
    // The cost is charged only after every target check passes; a failed charge returns with no
    // message here.
    if (!ArcaneGeometry.charge(p, id, RevampModules.get(id).cost())) return true;
    s.prep =
        new Prep(
            id,
            e.getUUID(),
            key,
            RevampSupport.now(p) + RevampModules.get(id).windup(),
            p.getLastHurtByMobTimestamp());
    CastingFocus.begin(p, RevampModules.get(id).windup(), 0.35);
    SkillFeedback.begin(p, id, RevampModules.get(id).windup());
    return true;
  }

  /**
   * Lets the player trigger early what tick would otherwise do at expiry: release the arrow, end
   * the lease or perform the gesture now.
   */
  public static void secondary(ServerPlayer p, String id) {
    State s = STATES.get(p);
    if (s == null) return;
    if (id.equals("revamp_error_interceptar") && s.held != null) {
      release(p, s, !p.isShiftKeyDown());
    } else if (id.equals("revamp_error_funcao") && s.lease != null) {
      endLease(p, s);
    } else if (id.equals("revamp_error_intencao") && s.gestureUntil > RevampSupport.now(p)) {
      perform(p, s);
    }
  }

  /**
   * Phases run in a fixed order of guard, held arrow, wind-up, lease and gesture; a cancelled
   * wind-up returns at once because cancel has already cleared every other phase.
   */
  public static void tick(ServerPlayer p) {
    State s = STATES.get(p);
    if (s == null) return;
    if (!s.context.valid(p)) {
      clear(p);
      return;
    }
    if (s.guardUntil > 0) {
      if (!permitted(p, "revamp_error_interceptar") || RevampSupport.now(p) >= s.guardUntil) {
        s.guardUntil = 0;
        CastingFocus.clear(p);
      } else if (RevampSupport.now(p) % 2 == 0) {
        ArcaneGeometry.particles(p, p.getEyePosition(), p.getEyePosition().add(s.guardAim), 0xD5C66C);
      }
    }
    if (s.held != null) {
      // The arrow is anchored here as well as in beforeTick, so it stays pinned in front of the
      // player even on ticks it is not processed.
      if (!permitted(p, "revamp_error_interceptar")
          || s.held.isRemoved()
          || s.held.level() != p.level()
          || RevampSupport.now(p) >= s.heldUntil) release(p, s, false);
      else anchor(p, s);
    }
    if (s.prep != null) {
      Prep pr = s.prep;
      // Taking mob damage during the wind-up, or losing permission, aborts the whole state rather
      // than only the Prep.
      if (!permitted(p, pr.id) || p.getLastHurtByMobTimestamp() != pr.hurt) {
        cancel(p);
        return;
      }
      if (RevampSupport.now(p) >= pr.until) {
        // The Prep is cleared before finish so finish can open a lease or gesture and busy() stops
        // reporting the wind-up.
        s.prep = null;
        CastingFocus.clear(p);
        finish(p, s, pr);
      }
    }
    if (s.lease != null) {
      Lease l = s.lease;
      // 144 is 12 squared, the same 12-block range used to pick the target.
      if (!permitted(p, "revamp_error_funcao")
          || !target(p, l.source)
          || p.distanceToSqr(l.source) > 144
          || RevampSupport.now(p) >= l.ownerUntil) endLease(p, s);
      else {
        // After 40 ticks the target's slowdown is removed while the caster keeps the boost until
        // 80; before then a player target's sprint is forced off every tick.
        if (RevampSupport.now(p) >= l.sourceUntil) modifier(l.source, LOST, 0);
        else if (l.source instanceof ServerPlayer q) q.setSprinting(false);
        if (s.visual != null) s.visual.setPos(p.position().add(0, 0.25, 0));
      }
    }
    if (s.gestureUntil > 0) {
      if (!permitted(p, "revamp_error_intencao")) {
        s.gestureUntil = 0;
        removeVisual(s);
      } else if (RevampSupport.now(p) >= s.gestureUntil) {
        // An unspent gesture window performs itself automatically when it expires.
        perform(p, s);
      } else if (s.visual != null) {
        s.visual.setPos(p.getEyePosition().add(p.getLookAngle().scale(0.7)));
        s.visual.setYRot(p.getYRot());
      }
    }
  }

  /**
   * Resolves the target again by UUID and repeats the range, hostility and immunity checks, since
   * the target may have moved or died during the wind-up.
   */
  private static void finish(ServerPlayer p, State s, Prep pr) {
    Entity e = p.level().getEntity(pr.target);
    if (!(e instanceof LivingEntity living)
        || !target(p, living)
        || living.getPersistentData().getLongOr(IMMUNE, 0L) > RevampSupport.now(p)) {
      say(p, "lost");
      return;
    }
    if (pr.id.equals("revamp_error_funcao")) {
      if (!moving(living) || living.getAttribute(Attributes.MOVEMENT_SPEED) == null) {
        say(p, "lost");
        return;
      }
      // ADD_MULTIPLIED_TOTAL scales the final value, so -0.25 and +0.25 multiply speed by 0.75 and
      // 1.25; a base of 0.1 becomes 0.075 for the target and 0.125 for the caster.
      modifier(living, LOST, -0.25);
      modifier(p, GAIN, 0.25);
      living.setSprinting(false);
      s.lease = new Lease(living, RevampSupport.now(p) + 40, RevampSupport.now(p) + 80);
      living.getPersistentData().putLong(IMMUNE, RevampSupport.now(p) + 200);
      removeVisual(s);
      s.visual = visual(p, "stride", p.position().add(0, 0.25, 0));
      say(p, "stride");
    } else {
      if (!pr.intention.equals(intent(living))) {
        say(p, "lost");
        return;
      }
      if (living instanceof ServerPlayer q) RevampRuntime.cancel(q);
      else if (living instanceof Mob m) WildBeyonderPowers.interrupted(m);
      living.stopUsingItem();
      living.getPersistentData().putLong(IMMUNE, RevampSupport.now(p) + 200);
      // Records only whether a draw or a cast was seized; the gesture then stays open for 20
      // ticks.
      s.gesture = pr.intention.startsWith("draw:") ? "draw" : "cast";
      s.gestureUntil = RevampSupport.now(p) + 20;
      removeVisual(s);
      s.visual = visual(p, "intent", p.getEyePosition().add(p.getLookAngle().scale(0.7)));
      say(p, "intent");
    }
    ArcaneGeometry.particles(p, living.getEyePosition(), p.getEyePosition(), 0xC9D06E);
    SkillFeedback.success(p, pr.id, living.getEyePosition());
    SkillActions.start(
        p,
        pr.id,
        ActionVisual.Profile.THREAD,
        "link",
        living.getEyePosition(),
        p.getEyePosition(),
        20);
  }

  private static void perform(ServerPlayer p, State s) {
    s.gestureUntil = 0;
    s.gesture = "";
    removeVisual(s);
    p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
    SkillActions.start(
        p,
        "revamp_error_intencao",
        ActionVisual.Profile.IMPACT,
        "impact",
        p.getEyePosition(),
        p.getEyePosition().add(p.getLookAngle()),
        8);
    say(p, "performed");
  }

  /**
   * Always removes the old modifier first; an amount of 0 therefore just clears it, which is how
   * leases are undone.
   */
  private static void modifier(LivingEntity e, Identifier id, double amount) {
    AttributeInstance speed = e.getAttribute(Attributes.MOVEMENT_SPEED);
    if (speed == null) return;
    speed.removeModifier(id);
    if (amount != 0) {
      speed.addTransientModifier(
          new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
  }

  /**
   * Also clears the caster's boost when there is no lease, so calling it is harmless when nothing
   * is active.
   */
  private static void endLease(ServerPlayer p, State s) {
    if (s.lease != null) modifier(s.lease.source, LOST, 0);
    modifier(p, GAIN, 0);
    s.lease = null;
    removeVisual(s);
  }

  /**
   * Only plain and spectral arrows still in flight qualify, and never the player's own or one
   * already held. An owner that is a living entity must be an enemy, while arrows with any other
   * owner pass. delta points from the eyes to the arrow, so a negative dot with its velocity means
   * it is approaching. It must be within 6 blocks and inside a cone of about 69.5 degrees (cos
   * 0.35) around the guard aim, unless within 1 block, with a clear line.
   */
  private static boolean eligible(ServerPlayer p, State s, AbstractArrow a) {
    if (!(a instanceof Arrow)
            && !(a instanceof SpectralArrow))
      return false;
    if (a.isRemoved()
        || a.isNoPhysics()
        || a.level() != p.level()
        || a.getDeltaMovement().lengthSqr() < 0.0025
        || a.getPersistentData().contains(HOLD)
        || a.getOwner() == p) return false;
    Entity owner = a.getOwner();
    if (owner instanceof LivingEntity o && !MartialPowers.enemy(p, o)) return false;
    Vec3 delta = a.position().subtract(p.getEyePosition());
    return delta.lengthSqr() <= 36
        && a.getDeltaMovement().dot(delta) < 0
        && (delta.lengthSqr() < 1 || delta.normalize().dot(s.guardAim) > 0.35)
        && ArcaneGeometry.line(p, p.getEyePosition(), a.position());
  }

  /**
   * Cancelling the pre-tick event skips the arrow's own movement for that tick, which keeps a
   * caught arrow frozen.
   */
  @SubscribeEvent
  public static void beforeTick(EntityTickEvent.Pre event) {
    if (!(event.getEntity() instanceof AbstractArrow a) || a.level().isClientSide()) return;
    // A marked arrow whose holder still qualifies is re-anchored; otherwise release restores it
    // and it ticks normally. A marked arrow no state refers to, for example after the holder's
    // state was cleared, is restored here.
    if (a.getPersistentData().contains(HOLD)) {
      for (var entry : List.copyOf(STATES.entrySet())) {
        if (entry.getValue().held == a) {
          ServerPlayer p = entry.getKey();
          State s = entry.getValue();
          if (!s.context.valid(p)
              || !permitted(p, "revamp_error_interceptar")
              || RevampSupport.now(p) >= s.heldUntil) {
            release(p, s, false);
          } else {
            anchor(p, s);
            event.setCanceled(true);
          }
          return;
        }
      }
      restore(a);
      return;
    }
    // The first qualifying entry in map iteration order catches the arrow, and the guard is
    // consumed so one guard catches at most one arrow.
    for (var entry : List.copyOf(STATES.entrySet())) {
      ServerPlayer p = entry.getKey();
      State s = entry.getValue();
      if (s.guardUntil > RevampSupport.now(p)
          && s.held == null
          && s.context.valid(p)
          && permitted(p, "revamp_error_interceptar")
          && eligible(p, s, a)) {
        CompoundTag data = a.getPersistentData();
        Vec3 v = a.getDeltaMovement();
        data.putString(HOLD, p.getUUID().toString());
        data.putDouble(HOLD + "x", v.x);
        data.putDouble(HOLD + "y", v.y);
        data.putDouble(HOLD + "z", v.z);
        // The previous flag values are saved, not assumed, so restore returns the arrow to its
        // exact pre-catch physics.
        data.putBoolean(HOLD + "gravity", a.isNoGravity());
        data.putBoolean(HOLD + "physics", a.isNoPhysics());
        data.putString(HOLD + "pickup", a.pickup.name());
        a.setNoGravity(true);
        a.setNoPhysics(true);
        a.pickup = AbstractArrow.Pickup.DISALLOWED;
        s.guardUntil = 0;
        s.held = a;
        // The arrow can be held for at most 40 ticks before tick or beforeTick drops it.
        s.heldUntil = RevampSupport.now(p) + 40;
        CastingFocus.clear(p);
        s.visual = visual(p, "clamp", a.position());
        anchor(p, s);
        SkillFeedback.success(p, "revamp_error_interceptar", a.position());
        say(p, "caught");
        event.setCanceled(true);
        return;
      }
    }
  }

  /**
   * Pins the arrow 0.9 blocks ahead of the eyes, or at the eyes when that spot is blocked. The
   * visual turns 12 degrees per tick, wrapping at 360.
   */
  private static void anchor(ServerPlayer p, State s) {
    Vec3 aim = p.getLookAngle();
    Vec3 at = p.getEyePosition().add(aim.scale(0.9));
    if (!ArcaneGeometry.line(p, p.getEyePosition(), at)) at = p.getEyePosition();
    s.held.setPos(at);
    s.held.setDeltaMovement(Vec3.ZERO);
    if (s.visual != null) {
      s.visual.setPos(at);
      s.visual.setYRot((RevampSupport.now(p) * 12) % 360);
    }
  }

  /**
   * Missing keys fall back to zero motion, gravity and physics on, and no pickup; an unknown
   * pickup name also becomes DISALLOWED.
   */
  private static void restore(AbstractArrow a) {
    CompoundTag d = a.getPersistentData();
    if (!d.contains(HOLD)) return;
    a.setDeltaMovement(
        d.getDoubleOr(HOLD + "x", 0), d.getDoubleOr(HOLD + "y", 0), d.getDoubleOr(HOLD + "z", 0));
    a.setNoGravity(d.getBooleanOr(HOLD + "gravity", false));
    a.setNoPhysics(d.getBooleanOr(HOLD + "physics", false));
    try {
      a.pickup =
          AbstractArrow.Pickup.valueOf(
              d.getStringOr(HOLD + "pickup", AbstractArrow.Pickup.DISALLOWED.name()));
    } catch (IllegalArgumentException bad) {
      a.pickup = AbstractArrow.Pickup.DISALLOWED;
    }
    for (String key :
        List.of(
            HOLD,
            HOLD + "x",
            HOLD + "y",
            HOLD + "z",
            HOLD + "gravity",
            HOLD + "physics",
            HOLD + "pickup"))
      d.remove(key);
  }

  /**
   * State is cleared before the arrow is checked, so the hold and visual end even when the arrow
   * is already gone. The 12-tick grace stops the released arrow from hitting the releaser straight
   * away.
   */
  private static void release(ServerPlayer p, State s, boolean throwIt) {
    AbstractArrow arrow = s.held;
    s.held = null;
    s.heldUntil = 0;
    removeVisual(s);
    if (arrow == null || arrow.isRemoved()) return;
    restore(arrow);
    arrow.getPersistentData().putLong(GRACE, RevampSupport.now(p) + 12);
    arrow.getPersistentData().putString(GRACE_OWNER, p.getUUID().toString());
    if (throwIt && arrow.level() == p.level()) {
      // Throw speed is the restored speed clamped to 0.5 to 2.5: an arrow caught at 3.0 leaves at
      // 2.5, and one caught at 0.2 leaves at 0.5, with zero inaccuracy.
      double speed = Math.min(2.5, Math.max(0.5, arrow.getDeltaMovement().length()));
      Vec3 aim = p.getLookAngle();
      Vec3 at = p.getEyePosition().add(aim.scale(0.9));
      if (!ArcaneGeometry.line(p, p.getEyePosition(), at)) at = p.getEyePosition();
      arrow.setOwner(p);
      arrow.setPos(at);
      arrow.shoot(aim.x, aim.y, aim.z, (float) speed, 0);
      arrow.getPersistentData().putBoolean(REDIRECT, true);
      SkillActions.start(
          p,
          "revamp_error_interceptar",
          ActionVisual.Profile.PROJECTILE,
          "travel",
          at,
          at.add(aim.scale(10)),
          12);
      say(p, "thrown");
    } else {
      // A dropped arrow keeps 15% of its speed, so 2.0 becomes 0.3 and it falls almost in place.
      arrow.setDeltaMovement(arrow.getDeltaMovement().scale(0.15));
      say(p, "dropped");
    }
  }

  /**
   * Cancels the hit only on the player named as grace owner, and only before the grace tick; other
   * players are hit as usual.
   */
  @SubscribeEvent
  public static void impact(ProjectileImpactEvent event) {
    if (!(event.getEntity() instanceof AbstractArrow a)
        || !(event.getRayTraceResult() instanceof EntityHitResult hit)
        || !(hit.getEntity() instanceof ServerPlayer p)) return;
    if (a.getPersistentData().getStringOr(GRACE_OWNER, "").equals(p.getUUID().toString())
        && a.getPersistentData().getLongOr(GRACE, 0L) > RevampSupport.now(p)) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent
  public static void redirectedDamage(LivingIncomingDamageEvent event) {
    // A redirected arrow deals at most 12; smaller amounts are left unchanged.
    if (event.getSource().getDirectEntity() instanceof AbstractArrow a
        && a.getPersistentData().getBooleanOr(REDIRECT, false)
        && event.getAmount() > 12) event.setAmount(12);
  }

  /**
   * Can return null when no display is created. The witch tag is swapped for a seizure tag so
   * loaded() discards these displays, and the model is chosen by name as seizure_<name>.
   */
  private static Display.ItemDisplay visual(ServerPlayer p, String name, Vec3 at) {
    var d = WitchVisuals.create(p, "mirror", at, .55f, .55f, .55f);
    if (d == null) return null;
    d.getPersistentData().remove("lotm_witch_visual");
    d.getPersistentData().putBoolean("lotm_seizure_visual", true);
    var item = new ItemStack(Items.STICK);
    item.set(
        DataComponents.ITEM_MODEL,
        Identifier.fromNamespaceAndPath("lotm", "seizure_" + name));
    d.getSlot(0).set(item);
    return d;
  }

  private static void removeVisual(State s) {
    if (s.visual != null) s.visual.discard();
    s.visual = null;
  }

  @SubscribeEvent
  public static void loaded(EntityJoinLevelEvent e) {
    // A saved arrow that was being held loads with its original physics restored, and seizure
    // displays are dropped because no state refers to them after a reload.
    if (!e.loadedFromDisk() || e.getLevel().isClientSide()) return;
    if (e.getEntity() instanceof AbstractArrow a) restore(a);
    if (e.getEntity().getPersistentData().getBooleanOr("lotm_seizure_visual", false)) {
      e.setCanceled(true);
      e.getEntity().discard();
    }
  }

  /**
   * release and endLease both remove the visual, so every phase's display is gone afterwards.
   */
  public static void cancel(ServerPlayer p) {
    State s = STATES.get(p);
    if (s == null) return;
    s.prep = null;
    s.guardUntil = 0;
    release(p, s, false);
    endLease(p, s);
    s.gestureUntil = 0;
    CastingFocus.clear(p);
  }

  /**
   * Removes the map entry after cancel, so the next state() call creates a fresh State.
   */
  public static void clear(ServerPlayer p) {
    cancel(p);
    STATES.remove(p);
  }

  /**
   * Remaining times are clamped to zero, so expired timers read 0 and never go negative.
   */
  public static void snapshot(ServerPlayer p, JsonObject out) {
    State s = STATES.get(p);
    if (s == null) return;
    JsonObject o = new JsonObject();
    o.addProperty("guardTicks", Math.max(0, s.guardUntil - RevampSupport.now(p)));
    o.addProperty("held", s.held == null ? "" : s.held.getUUID().toString());
    o.addProperty("heldTicks", Math.max(0, s.heldUntil - RevampSupport.now(p)));
    o.addProperty(
        "strideTicks", s.lease == null ? 0 : Math.max(0, s.lease.ownerUntil - RevampSupport.now(p)));
    o.addProperty("intention", s.gesture);
    o.addProperty("intentionTicks", Math.max(0, s.gestureUntil - RevampSupport.now(p)));
    out.add("errorSeizure", o);
  }

  private ErrorSeizure() {}
}
