/*
 * Implements a set of player arts keyed by string ids. Each art is gated by module acquisition and
 * charged through ArcaneGeometry before it takes effect. cast dispatches each id: some act at once
 * (dashes, a thrown brick, a bribe offer, effect bending, mob disorder), while others store a
 * timed Prep that tick resolves after its deadline, rechecking the target or block first.
 * Per-player State lives in a weak map and holds the pending Prep, the bribe Offer, a REACTION
 * window, a one-shot weapon strike bonus, witnessed attack Intents and stacked Fractures. Mob
 * retargeting is tracked as Leases, which tick, damage and clear end and restore, while event
 * handlers feed intents, apply modifiers and resolve or discard thrown bricks.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class EmperorArts {
    /**
     * Module ids; RevampModules looks these up for cost and acquisition, and cast handles only ids
     * in IDS.
     */
    public static final String LOOPHOLE = "revamp_black_emperor_brecha";
    public static final String PERSUADE = "revamp_black_emperor_persuasao";
    public static final String BRUTAL = "revamp_black_emperor_brutalidade";
    public static final String BODY = "revamp_black_emperor_corpo";
    public static final String DEMOLISH = "revamp_black_emperor_demolicao";
    public static final String BRIBE = "revamp_black_emperor_suborno";
    public static final String BENEFIT = "revamp_black_emperor_vantagem";
    public static final String CORRODE = "revamp_black_emperor_corrosao";
    public static final String SHORTCUT = "revamp_black_emperor_atalho";
    public static final String DISORDER = "revamp_black_emperor_desordem";
    public static final String EXPLOIT = "revamp_black_emperor_explorar";
    public static final String REACTION = "revamp_black_emperor_inversao";
    private static final Set<String> IDS = Set.of(
            LOOPHOLE, PERSUADE, BRUTAL, BODY, DEMOLISH, BRIBE, BENEFIT,
            CORRODE, SHORTCUT, DISORDER, EXPLOIT, REACTION
    );
    private EmperorArts() {
    }

    /**
     * A pending cast holds either an entity target (target set, block null) or a block target with
     * its expected state, and tick resolves it once game time reaches until.
     */
    private record Prep(String id, UUID target, BlockPos block, BlockState expected, ItemStack tool, Vec3 aim, long until) {
    }
    /**
     * Records that an entity attacked victim at game time at; CORRODE accepts only an intent no
     * older than 100 ticks.
     */
    private record Intent(UUID victim, long at) {
    }
    /**
     * An accepted bribe: target is the bribed entity and until is the expiry; spent marks that
     * BENEFIT has consumed it, so it cannot be used twice while still active.
     */
    private record Offer(UUID target, long until, boolean spent) {
    }
    /**
     * CORRODE marks on one entity: count is capped at 2, until is the expiry, and lastAct is the
     * Intent time behind the latest mark, so one attack cannot be cited twice.
     */
    private record Fracture(int count, long until, long lastAct) {
    }
    /**
     * A temporary override of a mob's target: prior is what it targeted before, and assigned is
     * the forced target, or null when the mob must have no target.
     */
    private record Lease(ServerPlayer owner, RevampRuntime.Context context, Mob mob, LivingEntity prior, LivingEntity assigned, long until) {
    }

    /**
     * Per-player scratch state; state() rebuilds it whenever the captured Context stops being
     * valid.
     */
    private static final class State {
        final RevampRuntime.Context context;
        Prep prep;
        Offer offer;
        /**
         * Game time until which REACTION may be used; distorted and disorder set it, and
         * committing REACTION zeroes it.
         */
        long opening;
        /**
         * Game time until which the next qualifying weapon hit gets +2 damage in incoming;
         * strikeTarget limits this to one entity, or null allows any enemy.
         */
        long strike;
        UUID strikeTarget;
        /**
         * Last mechanism reported by the passive LOOPHOLE scan, kept so the overlay message
         * repeats only when the position or state changes.
         */
        BlockPos mechanismAt;
        BlockState mechanismState;
        /**
         * Keyed by attacker UUID; incoming caps it at 32 entries and tick prunes entries older
         * than 100 ticks.
         */
        final Map<UUID, Intent> intent = new HashMap<>();
        final Map<UUID, Fracture> fractures = new HashMap<>();

        State(ServerPlayer p) {
            context = RevampRuntime.Context.capture(p);
        }
    }

    /**
     * Weak keys let an entry drop once its ServerPlayer object is otherwise unreferenced; clear
     * removes entries explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    /**
     * One lease per mob: putting a new lease for the same mob replaces the old one without
     * restoring the old one's target.
     */
    private static final Map<Mob, Lease> LEASES = new WeakHashMap<>();
    /**
     * The only effect types EXPLOIT may bend.
     */
    private static final Set<MobEffect> EFFECTS = Set.of(
            MobEffects.SPEED.value(), MobEffects.SLOWNESS.value(), MobEffects.STRENGTH.value(),
            MobEffects.WEAKNESS.value(), MobEffects.RESISTANCE.value(), MobEffects.NAUSEA.value()
    );
    /**
     * Reentrancy guard: effect re-adds a shortened nausea instance, which fires the Applicable
     * event again, and while this flag is true the handler returns early instead of shortening its
     * own reapplication.
     */
    private static boolean shortening;

    public static Set<String> ids() {
        return IDS;
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(EmperorArts.class);
    }

    /**
     * True only when RevampSupport reports the player usable and the module id has been acquired.
     */
    private static boolean has(ServerPlayer p, String id) {
        return RevampSupport.usable(p) && RevampModules.acquired(PlayerService.state(p), id);
    }

    /**
     * Creates the State lazily. A stale State is first torn down with clear, so its pending prep
     * and owned leases end before a fresh State replaces it.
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

    private static void say(ServerPlayer p, String key, Object... a) {
        p.sendSystemMessage(Component.translatable("lotm.emperor." + key, a));
    }

    /**
     * Charges the module cost first, then rechecks usability; callers proceed only when both hold.
     */
    private static boolean pay(ServerPlayer p, String id) {
        return ArcaneGeometry.charge(p, id, RevampModules.get(id).cost()) && RevampSupport.usable(p);
    }

    /**
     * Gates both the passive LOOPHOLE scan and each pending Prep in tick; a missing spell-silence
     * timestamp defaults to 0 and so counts as expired.
     */
    private static boolean permitted(ServerPlayer p, String id) {
        return has(p, id) && !RevampTransfers.blocked(p, id) && !RevampLaw.blocks(p, id)
                && !p.isSleeping()
                && p.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(p);
    }

    /**
     * Swords, axes and tridents count; BENEFIT and REACTION need one to arm a strike, and incoming
     * checks again when the strike lands.
     */
    private static boolean weapon(ServerPlayer p) {
        return p.getMainHandItem().is(ItemTags.SWORDS) || p.getMainHandItem().is(ItemTags.AXES)
                || p.getMainHandItem().is(Items.TRIDENT);
    }

    /**
     * True while any Prep is pending, regardless of its deadline.
     */
    public static boolean busy(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && s.prep != null;
    }

    /**
     * Also true while an unexpired bribe offer exists, whether or not BENEFIT has spent it.
     */
    public static boolean sustained(ServerPlayer p) {
        State s = STATES.get(p);
        return s != null && (s.prep != null || s.offer != null && s.offer.until > RevampSupport.now(p));
    }

    /**
     * Opens a 40-tick REACTION window when the owner is an enemy within 24 blocks and the player
     * has REACTION.
     */
    public static void distorted(ServerPlayer p, LivingEntity owner) {
        if (owner != null && ArcaneGeometry.enemy(p, owner, 24) && has(p, REACTION)) {
            state(p).opening = RevampSupport.now(p) + 40L;
            say(p, "opening");
        }
    }

    /**
     * Counts only a two-stack fracture that has not expired, on an entity ranked at most one below
     * the player; for example, a rank-5 player needs a target of rank 4 or higher.
     */
    public static boolean fractured(ServerPlayer p, LivingEntity e) {
        State s = STATES.get(p);
        Fracture f = s == null ? null : s.fractures.get(e.getUUID());
        return f != null && f.count >= 2 && f.until > RevampSupport.now(p)
                && RevampLaw.rank(e) >= RevampLaw.rank(p) - 1;
    }

    /**
     * Returns true for every id in IDS, even when nothing happened, so the caller treats the cast
     * as handled; it returns false only for foreign ids.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) {
            return false;
        }
        // BODY and LOOPHOLE have no active cast here; their effects come from the event handlers
        // and the tick scan.
        if (id.equals(BODY) || id.equals(LOOPHOLE)) {
            return true;
        }
        if (!ArcaneGeometry.canCast(p, id)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        State s = state(p);
        // The looked-at entity within 12 blocks, possibly null; each branch below decides whether
        // null is acceptable.
        LivingEntity target = RevampSupport.looked(p, 12);
        // DEMOLISH has two forms: without sneaking it preps a 30-tick hit on an enemy, and while
        // sneaking it preps a block break.
        if (id.equals(DEMOLISH) && !p.isShiftKeyDown()) {
            if (target == null || !ArcaneGeometry.enemy(p, target, 12) || !ArcaneGeometry.ordinaryTarget(p, target)) {
                say(p, "target");
                return true;
            }
            s.prep = new Prep(id, target.getUUID(), null, null, ItemStack.EMPTY, p.getLookAngle(), RevampSupport.now(p) + 30L);
        } else if (id.equals(DEMOLISH)) {
            // Raycasts up to 5 blocks along the look direction.
            BlockHitResult h = ArcaneGeometry.block(p, p.getLookAngle(), 5);
            if (h.getType() != HitResult.Type.BLOCK) {
                say(p, "mechanism");
                return true;
            }
            BlockState b = p.level().getBlockState(h.getBlockPos());
            boolean mechanism = b.getBlock() instanceof LeverBlock || b.getBlock() instanceof ButtonBlock || b.getBlock() instanceof DoorBlock
                    || b.getBlock() instanceof FenceGateBlock || b.getBlock() instanceof TrapDoorBlock;
            if (id.equals(LOOPHOLE) && !mechanism) {
                say(p, "mechanism");
                return true;
            }
            // Only blocks with hardness from 0 to 5 inclusive and no block entity qualify;
            // negative hardness marks an unbreakable block.
            if (id.equals(DEMOLISH) && (!p.mayBuild() || b.getDestroySpeed(p.level(), h.getBlockPos()) < 0f
                    || b.getDestroySpeed(p.level(), h.getBlockPos()) > 5f
                    || p.level().getBlockEntity(h.getBlockPos()) != null)) {
                say(p, "tool");
                return true;
            }
            // The block state is stored so tick can refuse if it changed during the wait;
            // immutable() detaches the position from any mutable cursor.
            s.prep = new Prep(id, null, h.getBlockPos().immutable(), b, p.getMainHandItem().copy(), p.getLookAngle(),
                    RevampSupport.now(p) + (id.equals(LOOPHOLE) ? 40 : 30));
        } else if (id.equals(SHORTCUT)) {
            // SHORTCUT is an instant 8-block horizontal dash; the vertical part of the look vector
            // is dropped before normalizing.
            move(p, id, p.getLookAngle().multiply(1, 0, 1).normalize().scale(8));
            return true;
        } else if (id.equals(BRUTAL)) {
            brutal(p, target);
            return true;
        } else if (id.equals(BRIBE)) {
            offer(p, target);
            return true;
        } else if (id.equals(BENEFIT) || id.equals(REACTION)) {
            // BENEFIT needs a live, unspent bribe offer, and REACTION needs an open window;
            // sneaking turns either one into a 3-block backstep instead of a strike.
            boolean linked = id.equals(BENEFIT);
            if (linked && (s.offer == null || s.offer.spent || s.offer.until <= RevampSupport.now(p))
                    || !linked && s.opening <= RevampSupport.now(p)) {
                say(p, "no_link");
                return true;
            }
            boolean committed;
            if (p.isShiftKeyDown()) {
                committed = move(p, id, p.getLookAngle().multiply(1, 0, 1).normalize().scale(-3));
            } else {
                if (!weapon(p)) {
                    say(p, "weapon");
                    return true;
                }
                // Without sneaking, this arms a 40-tick strike bonus; BENEFIT ties it to the
                // bribed entity.
                committed = pay(p, id);
                if (committed) {
                    s.strike = RevampSupport.now(p) + 40L;
                    s.strikeTarget = linked ? s.offer.target : null;
                    say(p, "strike");
                }
            }
            // The link is consumed only when the backstep or strike went through, so a blocked
            // step or a failed payment leaves it available.
            if (committed) {
                if (linked) {
                    s.offer = new Offer(s.offer.target, s.offer.until, true);
                } else {
                    s.opening = 0L;
                }
            }
            return true;
        } else if (id.equals(EXPLOIT)) {
            // EXPLOIT works on the looked-at entity, or on the player when nothing is looked at.
            effects(p, target == null ? p : target);
            return true;
        } else if (id.equals(DISORDER)) {
            disorder(p);
            return true;
        } else if (target == null || !ArcaneGeometry.enemy(p, target, 12) || !ArcaneGeometry.ordinaryTarget(p, target)) {
            say(p, "target");
            return true;
        } else if (id.equals(CORRODE)) {
            // Refuses unless this target made an attack that was witnessed within the last 100
            // ticks; tick checks this again at resolution.
            Intent event = s.intent.get(target.getUUID());
            if (event == null || RevampSupport.now(p) - event.at > 100L) {
                say(p, "evidence");
                return true;
            }
            s.prep = new Prep(id, target.getUUID(), null, null, ItemStack.EMPTY, p.getLookAngle(), RevampSupport.now(p) + 24L);
        } else {
            // Only PERSUADE reaches this branch, and it resolves after 16 ticks.
            s.prep = new Prep(id, target.getUUID(), null, null, ItemStack.EMPTY, p.getLookAngle(), RevampSupport.now(p) + (id.equals(PERSUADE) ? 16L : 24L));
        }
        // Only prepping branches reach here; ticks is the wait length, for example 30 for
        // DEMOLISH, and it drives the casting focus and the feedback bar.
        int ticks = (int) (s.prep.until - RevampSupport.now(p));
        CastingFocus.begin(p, ticks, 0.35D);
        SkillFeedback.begin(p, id, ticks);
        return true;
    }

    /**
     * Samples 32 evenly spaced points along the path, for example every 0.25 blocks on an 8-block
     * dash, and fails with no charge if any point fails RevampSupport.safe or collides; only then
     * does it pay and teleport. Deltas shorter than one block and mounted players are rejected.
     */
    private static boolean move(ServerPlayer p, String id, Vec3 delta) {
        if (delta.lengthSqr() < 1.0 || p.isPassenger()) {
            return false;
        }
        for (int i = 1; i <= 32; i++) {
            Vec3 at = p.position().add(delta.scale(i / 32.0));
            if (!RevampSupport.safe(p, at) || !p.level().noCollision(p,
                    p.getBoundingBox().move(at.subtract(p.position())))) {
                say(p, "blocked");
                return false;
            }
        }
        if (!pay(p, id)) {
            return false;
        }
        Vec3 before = p.position();
        Vec3 to = before.add(delta);
        // Teleports with the current yaw and pitch, so the view direction is kept.
        p.teleportTo(p.level(), to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot(), false);
        ArcaneGeometry.particles(p, before.add(0, .1, 0), p.position().add(0, .1, 0), 0xa582b8);
        SkillFeedback.success(p, id, p.position());
        return true;
    }

    /**
     * Three forms: sneaking throws a brick-looking snowball; sprinting dashes toward the target,
     * stopping 1.5 blocks short and moving at most 5, then strikes if the target is within 3;
     * otherwise a plain strike needs an enemy within 3. For example, a target 4 blocks away gives
     * a 2.5-block dash, and one 10 blocks away gives 5.
     */
    private static void brutal(ServerPlayer p, LivingEntity target) {
        if (p.isShiftKeyDown()) {
            Item item = Items.BRICK;
            Snowball shot = EntityTypes.SNOWBALL.create(p.level(), EntitySpawnReason.EVENT);
            if (shot == null) {
                return;
            }
            shot.setOwner(p);
            shot.setItem(new ItemStack(item));
            shot.snapTo(p.getEyePosition());
            shot.setDeltaMovement(p.getLookAngle().scale(1.5));
            // These persistent tags let impact, loaded and projectileTick recognize the brick; it
            // expires 80 ticks after the throw.
            shot.getPersistentData().putBoolean("lotm_brutal_object", true);
            shot.getPersistentData().putLong("lotm_brutal_expires", RevampSupport.now(p) + 80L);
            // Payment comes after building the entity but before adding it, so a failed charge
            // leaves the snowball unspawned.
            if (!pay(p, BRUTAL)) {
                return;
            }
            p.level().addFreshEntity(shot);
            SkillFeedback.success(p, BRUTAL, p.getEyePosition());
            return;
        }
        if (p.isSprinting()) {
            Vec3 delta = p.getLookAngle().multiply(1, 0, 1).normalize().scale(
                    target == null ? 5 : Math.clamp(p.distanceTo(target) - 1.5, 0, 5));
            if (!move(p, BRUTAL, delta)) {
                return;
            }
        } else if (target == null || !ArcaneGeometry.enemy(p, target, 3)) {
            say(p, "target");
            return;
        } else if (!pay(p, BRUTAL)) {
            return;
        }
        // Reached after a dash or a paid plain strike; a blocking target takes 6 instead of 4 and,
        // if ordinary, is forced to stop using its item.
        if (target != null && ArcaneGeometry.enemy(p, target, 3)) {
            PowerDamage.hurt(p, BRUTAL, target, target.isBlocking() ? 6 : 4);
            if (ArcaneGeometry.ordinaryTarget(p, target) && target.isBlocking()) {
                target.stopUsingItem();
            }
            SkillFeedback.success(p, BRUTAL, target.getEyePosition());
        }
    }

    private static boolean gift(ItemStack item) {
        return item.is(Items.BREAD) || item.is(Items.GOLD_INGOT)
                || BuiltInRegistries.ITEM.getKey(item.getItem()).toString().equals("lotm:penny");
    }

    /**
     * Players are shown a one-choice menu and the bond forms only if they accept, while other
     * entities accept immediately. Payment happens at acceptance, and the callback re-resolves the
     * target by UUID and rechecks context, castability and visibility, because it may run later.
     */
    private static void offer(ServerPlayer p, LivingEntity target) {
        if (target == null || !RevampSupport.visible(p, target, 10) || !MentalPowers.apt(target)
                || !ArcaneGeometry.ordinaryTarget(p, target)) {
            say(p, "offer");
            return;
        }
        UUID actor = target.getUUID();
        RevampRuntime.Context ctx = RevampRuntime.Context.capture(p);
        Runnable accept = () -> {
            Entity e = p.level().getEntity(actor);
            if (!ctx.valid(p) || !ArcaneGeometry.canCast(p, BRIBE)
                    || !(e instanceof LivingEntity recipient) || !RevampSupport.visible(p, recipient, 10)) {
                return;
            }
            if (!pay(p, BRIBE)) {
                return;
            }
            ArcaneGeometry.particles(p, p.getEyePosition(), recipient.getEyePosition(), 0xd6ad57);
            // The bond lasts 200 ticks and starts unspent.
            state(p).offer = new Offer(actor, RevampSupport.now(p) + 200L, false);
            p.containerMenu.broadcastChanges();
            say(p, "bound");
        };
        if (target instanceof ServerPlayer q) {
            InteractionMenus.open(q, "lotm.emperor.offer_title", "lotm.emperor.offer_help",
                    List.of(new InteractionMenus.Choice("accept", "lotm.emperor.accept", "lotm.emperor.offer_help", true)),
                    choice -> accept.run());
        } else {
            accept.run();
        }
    }

    /**
     * Lists the target's eligible effects in a menu, and the choice callback rechecks everything
     * because the menu may close later. A beneficial effect is lengthened by 25% and a harmful one
     * shortened by 25%, rounded up; for example, 400 ticks becomes 500 or 300.
     */
    private static void effects(ServerPlayer p, LivingEntity target) {
        if (target != p && (!RevampSupport.visible(p, target, 12)
                || !RevampSupport.friendly(p, target) && !MentalPowers.consent(p, target))) {
            say(p, "ally");
            return;
        }
        ArrayList<InteractionMenus.Choice> choices = new ArrayList<>();
        for (MobEffectInstance f : target.getActiveEffects()) {
            if (effectEligible(p, target, f)) {
                String key = BuiltInRegistries.MOB_EFFECT.getKey(f.getEffect().value()).toString();
                choices.add(new InteractionMenus.Choice(key, f.getEffect().value().getDescriptionId(),
                        "lotm.emperor.effect_help", true));
            }
        }
        if (choices.isEmpty()) {
            say(p, "no_effect");
            return;
        }
        UUID chosen = target.getUUID();
        InteractionMenus.open(p, "lotm.revamp.name." + EXPLOIT, "lotm.emperor.effect_help", choices, key -> {
            Entity e = p.level().getEntity(chosen);
            if (!(e instanceof LivingEntity actor) || !ArcaneGeometry.canCast(p, EXPLOIT)
                    || actor != p && (!RevampSupport.visible(p, actor, 12)
                            || !RevampSupport.friendly(p, actor) && !MentalPowers.consent(p, actor))) {
                return;
            }
            MobEffectInstance found = actor.getActiveEffects().stream()
                    .filter(a -> BuiltInRegistries.MOB_EFFECT.getKey(a.getEffect().value()).toString().equals(key))
                    .findFirst().orElse(null);
            if (found == null || !effectEligible(p, actor, found)) {
                return;
            }
            if (!pay(p, EXPLOIT)) {
                return;
            }
            int duration = found.getDuration();
            int changed = (int) Math.ceil(duration * (found.getEffect().value().isBeneficial() ? 1.25 : .75));
            // Stamps a cooldown lasting the longer of the old and new durations, so the same
            // effect can't be bent again while either would still run; for example, shortening 400
            // to 300 locks it for 400 ticks.
            actor.getPersistentData().putLong(effectKey(found), RevampSupport.now(p) + Math.max(duration, changed));
            // Removing the effect first makes the new duration replace the old one even when it is
            // shorter, because adding onto an existing instance merges rather than overwrites.
            actor.removeEffect(found.getEffect());
            actor.addEffect(new MobEffectInstance(found.getEffect(), changed, found.getAmplifier(), found.isAmbient(),
                    found.isVisible(), found.showIcon()));
            say(p, "effect");
        });
    }

    private static String effectKey(MobEffectInstance f) {
        return "lotm_effect_bent_" + BuiltInRegistries.MOB_EFFECT.getKey(f.getEffect().value());
    }

    /**
     * Accepts only listed types that are finite and visible, last 21 to 1200 ticks, have amplifier
     * 0 or 1, carry no active bend cooldown, and sit on an entity ranked no lower than the player.
     */
    private static boolean effectEligible(ServerPlayer p, LivingEntity e, MobEffectInstance f) {
        return EFFECTS.contains(f.getEffect().value()) && !f.isInfiniteDuration() && f.isVisible()
                && f.getDuration() > 20 && f.getDuration() <= 1200 && f.getAmplifier() <= 1
                && e.getPersistentData().getLongOr(effectKey(f), 0L) <= RevampSupport.now(p)
                && RevampLaw.rank(e) >= RevampLaw.rank(p);
    }

    /**
     * First looks for a pair of leased-free enemy mobs whose targets differ and are not allied to
     * them, where each mob can see the other's target, and swaps their targets for 60 ticks.
     * Failing that, it strips the nearest mob's target for 60 ticks. Either success opens a
     * 40-tick REACTION window and charges once.
     */
    private static void disorder(ServerPlayer p) {
        List<Mob> mobs = p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(10.0),
                m -> ArcaneGeometry.enemy(p, m, 10) && ArcaneGeometry.ordinaryTarget(p, m) && m.getTarget() != null && !LEASES.containsKey(m));
        for (int i = 0; i < mobs.size(); i++) {
            for (int j = i + 1; j < mobs.size(); j++) {
                Mob a = mobs.get(i), b = mobs.get(j);
                LivingEntity av = a.getTarget(), bv = b.getTarget();
                // The swap is refused when both mobs already chase the same victim, or when either
                // mob would end up set on the other.
                if (av != bv && av != b && bv != a && !a.isAlliedTo(bv) && !b.isAlliedTo(av)
                        && ArcaneGeometry.line(p, a.getEyePosition(), bv.getEyePosition())
                        && ArcaneGeometry.line(p, b.getEyePosition(), av.getEyePosition())) {
                    if (!pay(p, DISORDER)) {
                        return;
                    }
                    LEASES.put(a, new Lease(p, RevampRuntime.Context.capture(p), a, av, bv, RevampSupport.now(p) + 60L));
                    LEASES.put(b, new Lease(p, RevampRuntime.Context.capture(p), b, bv, av, RevampSupport.now(p) + 60L));
                    a.setTarget(bv);
                    b.setTarget(av);
                    ArcaneGeometry.particles(p, a.getEyePosition(), b.getEyePosition(), 0xba82c8);
                    state(p).opening = RevampSupport.now(p) + 40L;
                    say(p, "disorder");
                    return;
                }
            }
        }
        if (mobs.isEmpty()) {
            say(p, "pair");
            return;
        }
        mobs.sort(Comparator.comparingDouble(p::distanceToSqr));
        Mob mob = mobs.getFirst();
        if (!pay(p, DISORDER)) {
            return;
        }
        // A null assigned marks a suppression lease, and attention cancels any new target for as
        // long as the lease lasts.
        LEASES.put(mob, new Lease(p, RevampRuntime.Context.capture(p), mob, mob.getTarget(), null, RevampSupport.now(p) + 60L));
        mob.setTarget(null);
        mob.getNavigation().stop();
        state(p).opening = RevampSupport.now(p) + 40L;
        ArcaneGeometry.particles(p, p.getEyePosition(), mob.getEyePosition(), 0xba82c8);
        say(p, "disrupted");
    }

    /**
     * Runs per player: it ends this player's expired or broken leases, then, for LOOPHOLE holders
     * only, runs the passive scan, prunes intents and fractures, and resolves a Prep whose
     * deadline has passed.
     */
    public static void tick(ServerPlayer p) {
        // Iterates over a copy because end removes entries from LEASES during the loop.
        for (Lease l : List.copyOf(LEASES.values())) {
            if (l.owner == p && (!l.context.valid(p) || RevampSupport.now(p) >= l.until || !l.mob.isAlive()
                    || l.assigned != null && !l.assigned.isAlive() || l.mob.level() != p.level())) {
                end(l);
            }
        }
        // Without LOOPHOLE the whole State is cleared, which also drops pending preps of other
        // arts.
        if (!has(p, LOOPHOLE)) {
            if (STATES.containsKey(p)) {
                clear(p);
            }
            return;
        }
        State s = state(p);
        // Once per 20 ticks, reports the looked-at lever, button, door, gate or trapdoor and
        // whether it receives redstone power, but only when the position or state differs from the
        // last report.
        if (p.tickCount % 20 == 0 && permitted(p, LOOPHOLE)) {
            BlockHitResult hit = ArcaneGeometry.block(p, p.getLookAngle(), 5);
            if (hit.getType() == HitResult.Type.BLOCK && WorldService.mayUse(p, hit.getBlockPos())) {
                BlockState b = p.level().getBlockState(hit.getBlockPos());
                boolean button = b.getBlock() instanceof LeverBlock || b.getBlock() instanceof ButtonBlock;
                boolean gate = b.getBlock() instanceof DoorBlock || b.getBlock() instanceof FenceGateBlock || b.getBlock() instanceof TrapDoorBlock;
                // BlockState objects are shared per property combination, so reference inequality
                // detects any state change.
                if ((button || gate) && (!hit.getBlockPos().equals(s.mechanismAt) || b != s.mechanismState)) {
                    s.mechanismAt = hit.getBlockPos().immutable();
                    s.mechanismState = b;
                    p.sendOverlayMessage(Component.translatable("lotm.emperor." + (button ? "switch_fact" : "door_fact"),
                            hit.getBlockPos().toShortString(), Component.translatable("lotm.emperor." + (p.level().hasNeighborSignal(hit.getBlockPos()) ? "powered" : "unpowered"))));
                }
            }
        }
        s.intent.entrySet().removeIf(entry -> RevampSupport.now(p) - entry.getValue().at > 100);
        s.fractures.entrySet().removeIf(entry -> entry.getValue().until <= RevampSupport.now(p));
        Prep prep = s.prep;
        if (prep == null) {
            return;
        }
        // A pending cast is cancelled if the art stops being permitted during the wait, for
        // example when the player is silenced or asleep.
        if (!permitted(p, prep.id)) {
            cancel(p);
            return;
        }
        if (RevampSupport.now(p) < prep.until) {
            return;
        }
        // The Prep is cleared before any recheck, so every outcome below, including each refusal,
        // ends the cast.
        s.prep = null;
        CastingFocus.clear(p);
        if (prep.block != null) {
            // The block must still lie within 6 blocks (36 squared) and be in line of sight at a
            // point 0.55 above its centre.
            if (p.distanceToSqr(Vec3.atCenterOf(prep.block)) > 36.0 || !WorldService.mayUse(p, prep.block)
                    || !ArcaneGeometry.line(p, p.getEyePosition(), Vec3.atCenterOf(prep.block).add(0, .55, 0))) {
                say(p, "changed");
                return;
            }
            BlockState block = p.level().getBlockState(prep.block);
            // Any change to the block during the wait aborts the cast without charge.
            if (block != prep.expected) {
                say(p, "changed");
                return;
            }
            if (prep.id.equals(DEMOLISH)) {
                if (!p.mayBuild() || block.getDestroySpeed(p.level(), prep.block) < 0f
                        || block.getDestroySpeed(p.level(), prep.block) > 5f
                        || p.level().getBlockEntity(prep.block) != null
                        || !ArcaneGeometry.mayRemove(p, prep.block)) {
                    say(p, "changed");
                    return;
                }
                if (!pay(p, DEMOLISH)) {
                    return;
                }
                // Break the block as if mined with a pickaxe, then give back the held item.
                ItemStack held = p.getMainHandItem();
                // The finally clause puts the original stack back even if destroyBlock throws, and
                // broadcastChanges resyncs the inventory to the client.
                p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
                try {
                    p.gameMode.destroyBlock(prep.block);
                } finally {
                    p.setItemInHand(InteractionHand.MAIN_HAND, held);
                    p.containerMenu.broadcastChanges();
                }
                return;
            }
            boolean button = block.getBlock() instanceof LeverBlock || block.getBlock() instanceof ButtonBlock;
            boolean gate = block.getBlock() instanceof DoorBlock || block.getBlock() instanceof FenceGateBlock
                    || block.getBlock() instanceof TrapDoorBlock;
            if (!button && !gate) {
                say(p, "changed");
                return;
            }
            if (!pay(p, LOOPHOLE)) {
                return;
            }
            boolean powered = p.level().hasNeighborSignal(prep.block);
            say(p, button ? "switch_fact" : "door_fact", BlockPos.containing(Vec3.atCenterOf(prep.block)).toShortString(),
                    powered ? Component.translatable("lotm.emperor.powered") : Component.translatable("lotm.emperor.unpowered"));
            ArcaneGeometry.ring(p, prep.block, .35, 0xbc9b77);
            return;
        }
        // Entity preps re-resolve the target by UUID; a target that is gone, out of range or no
        // longer an enemy aborts the cast without charge.
        Entity e = p.level().getEntity(prep.target);
        if (!(e instanceof LivingEntity actor) || !ArcaneGeometry.enemy(p, actor, 12)
                || !ArcaneGeometry.ordinaryTarget(p, actor)) {
            say(p, "changed");
            return;
        }
        if (prep.id.equals(DEMOLISH)) {
            if (!pay(p, DEMOLISH)) {
                return;
            }
            float hp = actor.getHealth();
            PowerDamage.hurt(p, DEMOLISH, actor, 6f);
            // Knockback, feedback and particles follow only when health actually dropped, so
            // absorbed or cancelled damage produces nothing more.
            if (actor.getHealth() < hp) {
                actor.knockback(.65, p.getX() - actor.getX(), p.getZ() - actor.getZ(), p.level().damageSources().playerAttack(p), 0f);
                actor.syncVelocity = true;
                SkillFeedback.impact(p, DEMOLISH, actor, hp - actor.getHealth());
                ArcaneGeometry.particles(p, p.getEyePosition(), actor.getEyePosition(), 0xba82c8);
            }
            return;
        }
        if (prep.id.equals(PERSUADE)) {
            if (!pay(p, PERSUADE)) {
                return;
            }
            // Arms a 60-tick strike bonus bound to this actor; a mob target also loses its target
            // for 10 ticks through a suppression lease.
            s.strike = RevampSupport.now(p) + 60L;
            s.strikeTarget = actor.getUUID();
            if (actor instanceof Mob mob) {
                Lease l = new Lease(p, RevampRuntime.Context.capture(p), mob,
                        mob.getTarget(), null, RevampSupport.now(p) + 10L);
                LEASES.put(mob, l);
                mob.setTarget(null);
                mob.getNavigation().stop();
            }
            say(p, "strike");
            return;
        }
        // Needs a fresh intent whose time is newer than the one behind the last fracture, so each
        // witnessed attack feeds at most one mark.
        Intent intent = s.intent.get(actor.getUUID());
        Fracture old = s.fractures.get(actor.getUUID());
        if (intent == null || RevampSupport.now(p) - intent.at > 100L || old != null && old.lastAct >= intent.at) {
            say(p, "evidence");
            return;
        }
        if (!pay(p, CORRODE)) {
            return;
        }
        // A live fracture grows to 2 and then lasts only 80 ticks, while a first or expired mark
        // starts at 1 and lasts 600. For example, an active count of 1 becomes 2 for 80 ticks, and
        // an active 2 stays at 2 with another 80.
        int n = old != null && old.until > RevampSupport.now(p) ? Math.min(2, old.count + 1) : 1;
        s.fractures.put(actor.getUUID(), new Fracture(n, RevampSupport.now(p) + (n == 2 ? 80L : 600L), intent.at));
        say(p, "fracture", n);
        ArcaneGeometry.particles(p, p.getEyePosition(), actor.getEyePosition(), 0x9573aa);
    }

    /**
     * Restores the prior target only if the mob still holds the assigned one, so a suppression
     * lease restores only while the mob is still targetless; a dead prior becomes null.
     */
    private static void end(Lease l) {
        LEASES.remove(l.mob);
        if (l.mob.getTarget() == l.assigned) {
            l.mob.setTarget(l.prior != null && l.prior.isAlive() ? l.prior : null);
        }
    }

    /**
     * While a suppression lease is active, every attempt to give the mob a target is replaced with
     * no target.
     */
    @SubscribeEvent
    public static void attention(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        Lease lease = LEASES.get(mob);
        if (lease != null && lease.assigned == null && lease.context.valid(lease.owner)
                && RevampSupport.now(lease.owner) < lease.until) {
            event.setNewAboutToBeSetTarget(null);
        }
    }

    /**
     * Real health damage to a leased mob ends its lease early.
     */
    @SubscribeEvent
    public static void hurt(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0f) {
            return;
        }
        Lease lease = LEASES.get(event.getEntity());
        if (lease != null) {
            end(lease);
        }
    }

    /**
     * A marked brick is consumed on its first impact, and the impact itself is cancelled. It deals
     * damage only to a living enemy within 24 blocks of the thrower, and only while the throw is
     * unexpired and the thrower still has BRUTAL.
     */
    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        if (event.isCanceled() || !(event.getProjectile() instanceof Snowball shot)
                || !shot.getPersistentData().getBooleanOr("lotm_brutal_object", false)
                || !(shot.getOwner() instanceof ServerPlayer p)) {
            return;
        }
        if (RevampSupport.now(p) > shot.getPersistentData().getLongOr("lotm_brutal_expires", 0L)
                || !has(p, BRUTAL)) {
            shot.discard();
            event.setCanceled(true);
            return;
        }
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.getEntity() instanceof LivingEntity e && ArcaneGeometry.enemy(p, e, 24)) {
            PowerDamage.hurt(p, BRUTAL, e, 4f);
            SkillFeedback.success(p, BRUTAL, hit.getLocation());
        }
        shot.discard();
        event.setCanceled(true);
    }

    /**
     * Handles each incoming hit with a living source in three ways: it records the attack as an
     * Intent for each CORRODE holder who sees the attacker and the victim within 16 blocks, cuts
     * by 20% the damage a player takes from their bribed entity, and adds the armed strike bonus.
     */
    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0f || !(event.getSource().getEntity() instanceof LivingEntity actor)
                || !(actor.level() instanceof ServerLevel level)) {
            return;
        }
        for (ServerPlayer p : level.players()) {
            if (has(p, CORRODE) && RevampSupport.visible(p, actor, 16)
                    && (event.getEntity() == p || RevampSupport.visible(p, event.getEntity(), 16))) {
                State s = state(p);
                // At 32 entries no intents are recorded, not even refreshes of existing attackers,
                // until tick prunes old ones.
                if (s.intent.size() < 32) {
                    s.intent.put(actor.getUUID(), new Intent(event.getEntity().getUUID(), RevampSupport.now(p)));
                }
            }
        }
        if (event.getEntity() instanceof ServerPlayer p) {
            State s = STATES.get(p);
            if (s != null && s.offer != null && s.offer.until > RevampSupport.now(p)
                    && s.offer.target.equals(actor.getUUID()) && has(p, BRIBE)) {
                // For example, 10 incoming damage becomes 8.
                event.setAmount(event.getAmount() * .8f);
            }
        }
        // The bonus applies only to direct hits outside scripted power damage, with a weapon held,
        // at least 90% attack charge and an enemy within 4 blocks; it is spent on the first such
        // hit, for example turning 7 damage into 9.
        if (actor instanceof ServerPlayer attacker && event.getSource().getDirectEntity() == attacker
                && !PowerDamage.scripted()) {
            State s = STATES.get(attacker);
            if (s != null && s.strike > RevampSupport.now(attacker)
                    && (s.strikeTarget == null || s.strikeTarget.equals(event.getEntity().getUUID()))
                    && weapon(attacker)
                    && attacker.getAttackStrengthScale(.5f) >= .9f
                    && ArcaneGeometry.enemy(attacker, event.getEntity(), 4)) {
                s.strike = 0L;
                event.setAmount(event.getAmount() + 2f);
            }
        }
    }

    @SubscribeEvent
    public static void knock(LivingKnockBackEvent event) {
        // BODY passive: knockback is 20% weaker while the player stands on the ground.
        if (event.getEntity() instanceof ServerPlayer p && has(p, BODY) && p.onGround()) {
            event.setStrength(event.getStrength() * .8f);
        }
    }

    @SubscribeEvent
    public static void effect(MobEffectEvent.Applicable event) {
        if (shortening || !(event.getEntity() instanceof ServerPlayer p) || !has(p, BODY)) {
            return;
        }
        MobEffectInstance f = event.getEffectInstance();
        if (f.is(MobEffects.NAUSEA) && f.getAmplifier() == 0
                && !f.isInfiniteDuration() && f.getDuration() <= 600) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            shortening = true;
            try {
                p.addEffect(new MobEffectInstance(f.getEffect(), Math.max(1, (int) (f.getDuration() * .9)), 0,
                        f.isAmbient(), f.isVisible(), f.showIcon()));
            } finally {
                shortening = false;
            }
        }
    }

    /**
     * Marked bricks reloaded from disk are discarded, so they never outlive a save.
     */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() && event.getEntity().getPersistentData().getBooleanOr("lotm_brutal_object", false)) {
            event.getEntity().discard();
        }
    }

    /**
     * Discards a marked brick once overworld game time reaches its stored expiry, even if it never
     * hit anything.
     */
    @SubscribeEvent
    public static void projectileTick(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        if (!(e.level() instanceof ServerLevel l) || !e.getPersistentData().getBooleanOr("lotm_brutal_object", false)) {
            return;
        }
        if (l.getServer().overworld().getGameTime()
                >= e.getPersistentData().getLongOr("lotm_brutal_expires", 0L)) {
            e.discard();
        }
    }

    /**
     * Drops any pending Prep and armed strike, and clears the casting focus only if a Prep was
     * pending; offer, opening, intents and fractures are kept.
     */
    public static void cancel(ServerPlayer p) {
        State s = STATES.get(p);
        if (s != null) {
            boolean busy = s.prep != null;
            s.prep = null;
            s.strike = 0L;
            if (busy) {
                CastingFocus.clear(p);
            }
        }
    }

    /**
     * Full teardown: cancels, forgets the State, and ends every lease this player owns, restoring
     * each mob's prior target where the lease still applies.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        STATES.remove(p);
        for (Lease l : List.copyOf(LEASES.values())) {
            if (l.owner == p) {
                end(l);
            }
        }
    }
}
