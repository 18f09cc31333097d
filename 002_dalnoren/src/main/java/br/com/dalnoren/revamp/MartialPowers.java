/*
 * Server-side handling of a set of martial abilities: guard stances, dashes, wind-up strikes, a
 * grapple, a recovery breath, rage charges and fist combos. Entry points such as cast, secondary,
 * direction, heartbeat and release change a per-player State, and tick, called per player, runs
 * the timers, finishes wind-ups and steps dashes. The event handlers record a melee contact or a
 * guarded hit in identity maps keyed by the DamageSource in the incoming-damage phase; the
 * post-damage handler takes these records out and applies parry openings, rage gain, combo counts
 * and finishers. Guard, fatigue and recovery are stored as JSON in the player's persistent data
 * together with the character epoch. A State is discarded and rebuilt whenever that epoch or the
 * player's level changes.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class MartialPowers {
    /**
     * Persistent-data key for a small JSON object holding epoch, guard, fatigue and recovery;
     * resources writes it after each change, and it is read only when a new State is built.
     */
    private static final String RESOURCE = "lotm_martial_resource_v1";
    /**
     * Persistent-data key on a target that stores the tick until which it can't be grappled again
     * or frozen by a finisher; both of those set it 200 ticks ahead.
     */
    private static final String IMMUNITY = "lotm_martial_control_until";
    /**
     * Swim-speed modifier id: reconcile adds it while revamp_tirano_corpo is acquired and removes
     * it otherwise, and clear also removes it.
     */
    private static final Identifier SWIM = Identifier.fromNamespaceAndPath("lotm", "sailor_swim");
    /**
     * Movement-speed modifier id for the stance penalty; at -0.45 with ADD_MULTIPLIED_TOTAL the
     * final speed becomes 0.55 of its value.
     */
    private static final Identifier SLOW = Identifier.fromNamespaceAndPath("lotm", "martial_guard_slow");
    /**
     * Ability ids owned by this class: cast returns false for any other id, and active is true
     * when the character has acquired at least one of them.
     */
    private static final Set<String> IDS = Set.of(
            "revamp_tirano_corpo", "revamp_tirano_furia", "revamp_tirano_quebramar", "revamp_tirano_arranco",
            "revamp_gigante_crepusculo_guerreiro", "revamp_gigante_crepusculo_golpe",
            "revamp_gigante_crepusculo_guarda", "revamp_gigante_crepusculo_passos",
            "revamp_gigante_crepusculo_punhos", "revamp_gigante_crepusculo_agarrar",
            "revamp_gigante_crepusculo_respiracao");
    /**
     * Per-thread name of the ability whose scripted physical action is running, or an empty string
     * when none is. incoming reads it to add the golpe bonus, and nativeSpecial reads it so
     * scripted hits don't count as punches or rage bursts.
     */
    private static final ThreadLocal<String> SPECIAL = ThreadLocal.withInitial(() -> "");

    /**
     * Epoch and level captured when a State is built. state() drops the State when either differs,
     * and valid also fails once RevampSupport.usable is false.
     */
    private static final class Context {
        final long epoch;
        final Object world;

        Context(ServerPlayer p) {
            epoch = PlayerService.state(p).epoch();
            world = p.level();
        }

        boolean valid(ServerPlayer p) {
            return p.level() == world && PlayerService.state(p).epoch() == epoch && RevampSupport.usable(p);
        }
    }

    /**
     * Active guard stance. start stays fixed; heartbeat is refreshed by heartbeat(); parried turns
     * true after the first perfect block, so each stance gives at most one perfect block.
     */
    private static final class Guard {
        final String id; final long start; long heartbeat; boolean parried;

        Guard(ServerPlayer p, String id) {
            this.id = id;
            start = heartbeat = RevampSupport.now(p);
        }
    }

    /**
     * Pending wind-up. finish is the tick when it resolves; hand is a copy of the main-hand stack,
     * used to detect a swap; aim is the look direction at cast. target and targetAt are set only
     * for the grapple.
     */
    private record Preparation(String id, long finish, ItemStack hand, Vec3 aim, UUID target, Vec3 targetAt) {}

    /**
     * Dash in progress. left is the remaining distance; tick takes up to 0.5 of it per step and
     * ends the dash when it is used up or blocked.
     */
    private static final class Motion {
        final String id; final Vec3 direction; final boolean water; double left;

        Motion(String id, Vec3 direction, double distance, boolean water) {
            this.id = id; this.direction = direction; this.left = distance; this.water = water;
        }
    }

    /**
     * Last directional input (0 to 3), usable until the until tick; motion takes it out of INPUTS.
     */
    private record Input(int direction, long until) {}
    /**
     * Swing recorded by the attack handler. incoming treats a hit as a native swing only when
     * target and tick both match this frame.
     */
    private record AttackFrame(LivingEntity target, long at, float strength) {}
    /**
     * Guarded hit passed from incoming to damaged: the amount absorbed and whether it counts as a
     * parry (a perfect guarda block or any revamp_tirano_quebramar block).
     */
    private record Blocked(ServerPlayer owner, LivingEntity attacker, long tick, double amount, boolean parry) {}
    /**
     * Native melee contact passed from incoming to damaged, with the flags decided there: fist
     * punch, rage burst, charges spent and fist finisher.
     */
    private record NativeHit(
            ServerPlayer owner, LivingEntity target, long tick, boolean fist, boolean burst, int charges,
            boolean finisher) {}

    /**
     * Per-player martial state. guard stays in 0..20 and fatigue in 0..12; the long fields are
     * ticks from RevampSupport.now, and each *Until field is a deadline compared with the current
     * tick.
     */
    private static final class State {
        final Context context;
        double guard = 20.0;
        double fatigue;
        long lastCombat;
        long lastSelf;
        long recovery;
        long comboStart;
        long lastPunch;
        long comboUntil;
        long openingUntil;
        long burstUntil;
        long lastRageContact;
        long lastRageGain;
        int combo;
        int finishMode;
        int rage;
        UUID comboTarget;
        UUID openingTarget;
        long rageUntil;
        Vec3 rageOrigin;
        Guard stance;
        Preparation preparation;
        Motion motion;

        /**
         * lastCombat starts at the current tick, so regeneration waits 160 ticks after a State is
         * rebuilt; readResources can then replace guard, fatigue and recovery with stored values.
         */
        State(ServerPlayer p) {
            context = new Context(p);
            lastCombat = RevampSupport.now(p);
            readResources(p, this);
        }
    }

    /**
     * Weak keys let entries go once a player object is no longer referenced. The two identity maps
     * match the exact DamageSource instance, so incoming and damaged pair records for the same
     * hit; tick prunes records more than one tick old.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<ServerPlayer, AttackFrame> ATTACKS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Input> INPUTS = new WeakHashMap<>();
    private static final Map<DamageSource, Blocked> BLOCKED = new IdentityHashMap<>();
    private static final Map<DamageSource, NativeHit> CONTACTS = new IdentityHashMap<>();

    /**
     * Subscribes the static handlers of this class and of MartialProjectiles on the NeoForge event
     * bus; it should run once, during setup.
     */
    public static void register() {
        NeoForge.EVENT_BUS.register(MartialPowers.class);
        NeoForge.EVENT_BUS.register(MartialProjectiles.class);
    }

    public static Set<String> ids() {
        return IDS;
    }

    /**
     * Get-or-create. A stale State (epoch or level changed) is first passed to clear, which
     * cancels its actions and removes the player's inputs, attack frame, hit records, swim bonus
     * and projectile state, and is then replaced by a fresh one.
     */
    private static State state(ServerPlayer p) {
        State state = STATES.get(p);
        if (state != null
                && (state.context.epoch != PlayerService.state(p).epoch() || state.context.world != p.level())) {
            clear(p);
            state = null;
        }
        if (state == null) {
            state = new State(p);
            STATES.put(p, state);
        }
        return state;
    }

    /**
     * Checks the acquired set on every call; tick uses the result to tear down state once none of
     * the abilities is held.
     */
    private static boolean active(ServerPlayer p) {
        return IDS.stream().anyMatch(id -> RevampModules.acquired(PlayerService.state(p), id));
    }

    /**
     * Loads stored values only when the text is non-blank, at most 512 characters and from the
     * same epoch; non-finite numbers are ignored and the defaults (guard 20, fatigue 0) stay. A
     * stored recovery is kept only when it lies between 0 and now+160. Any parse or type error
     * leaves the player depleted: guard 0, fatigue 12.
     */
    private static void readResources(ServerPlayer p, State state) {
        try {
            String raw = p.getPersistentData().getStringOr(RESOURCE, "");
            if (raw.isBlank() || raw.length() > 512) {
                return;
            }
            JsonObject object = JsonParser.parseString(raw).getAsJsonObject();
            if (object.get("epoch").getAsLong() != state.context.epoch) {
                return;
            }
            double guard = object.get("guard").getAsDouble();
            double fatigue = object.get("fatigue").getAsDouble();
            if (Double.isFinite(guard) && Double.isFinite(fatigue)) {
                state.guard = Math.clamp(guard, 0, 20);
                state.fatigue = Math.clamp(fatigue, 0, 12);
                if (object.has("recovery")) {
                    long recovery = object.get("recovery").getAsLong();
                    if (recovery >= 0 && recovery <= RevampSupport.now(p) + 160) {
                        state.recovery = recovery;
                    }
                }
            }
        } catch (RuntimeException ignored) {
            state.guard = 0;
            state.fatigue = 12;
        }
    }

    /**
     * Stores the current epoch, guard, fatigue and recovery, overwriting the previous entry;
     * callers run it after each change to these fields.
     */
    private static void resources(ServerPlayer p, State state) {
        JsonObject object = new JsonObject();
        object.addProperty("epoch", state.context.epoch);
        object.addProperty("guard", state.guard);
        object.addProperty("fatigue", state.fatigue);
        object.addProperty("recovery", state.recovery);
        p.getPersistentData().putString(RESOURCE, object.toString());
    }

    private static void message(ServerPlayer p, String key, Object... args) {
        p.sendSystemMessage(Component.translatable("lotm.martial." + key, args));
    }

    private static void sync(ServerPlayer p) {
        OccultService.sync(p, false, "");
    }

    /**
     * Reads the map without creating a State, so a player with none is never busy: true during a
     * wind-up, a dash or a recovery delay.
     */
    public static boolean busy(ServerPlayer p) {
        State state = STATES.get(p);
        return state != null && (state.preparation != null || state.motion != null
                || state.recovery > RevampSupport.now(p));
    }

    /**
     * Adds an open stance and a running rage window to the cases covered by busy.
     */
    public static boolean sustained(ServerPlayer p) {
        State state = STATES.get(p);
        return busy(p) || state != null && (state.stance != null || state.rageUntil > RevampSupport.now(p));
    }

    /**
     * Reports charges only while the rage window is open and the State is still valid; otherwise
     * 0.
     */
    public static int rage(ServerPlayer p) {
        State state = STATES.get(p);
        return state != null && state.context.valid(p) && state.rageUntil > RevampSupport.now(p) ? state.rage : 0;
    }

    /**
     * Uses state(), so calling it may create a State and load stored values.
     */
    public static double guard(ServerPlayer p) {
        return state(p).guard;
    }

    public static boolean guarding(ServerPlayer p) {
        State state = STATES.get(p);
        return state != null && state.stance != null;
    }

    /**
     * Public entry to rupture: breaks a player's guard stance and interrupts shield blocking; it
     * has no effect on non-players.
     */
    public static void disruptGuard(LivingEntity target) {
        rupture(target);
    }

    public static double fatigue(ServerPlayer p) {
        return state(p).fatigue;
    }

    /**
     * True only while a physical(String, Supplier) call is running on this thread.
     */
    public static boolean nativeSpecial() {
        return !SPECIAL.get().isEmpty();
    }

    /**
     * Nests: saves the outer ability name, sets the new one for the call through
     * PowerDamage.tagged, and restores the outer name afterwards. When the outer value was empty
     * it removes the thread-local, so no value stays on the thread.
     */
    public static <T> T physical(String ability, Supplier<T> action) {
        String previous = SPECIAL.get();
        SPECIAL.set(ability);
        try {
            return PowerDamage.tagged(ability, action);
        } finally {
            if (previous.isEmpty()) {
                SPECIAL.remove();
            } else {
                SPECIAL.set(previous);
            }
        }
    }

    /**
     * Hostility test used for rage, bursts and guard checks. For a player target it needs the PVP
     * game rule, canHarmPlayer, no creative mode and no alliance; for other entities it defers to
     * SkillTargets.enemy. Both cases need the same level and WorldService.mayUse at the target's
     * block.
     */
    public static boolean enemy(ServerPlayer player, LivingEntity target) {
        return target != player && target.isAlive() && !target.isSpectator() && !target.isInvulnerable()
                && target.level() == player.level() && WorldService.mayUse(player, target.blockPosition())
                && (target instanceof ServerPlayer targetPlayer
                ? player.level().getGameRules().get(GameRules.PVP) && player.canHarmPlayer(targetPlayer)
                && !targetPlayer.isCreative() && !player.isAlliedTo(targetPlayer)
                : SkillTargets.enemy(player, target));
    }

    /**
     * A source counts as physical when it is not scripted power damage, it carries no ability tag
     * (or runs inside a native special, or comes from revamp_gigante_crepusculo_armamento), and
     * its type is a melee, arrow, trident, thrown or sting type.
     */
    public static boolean physical(DamageSource source) {
        return !PowerDamage.scripted()
                && (PowerDamage.ability().isEmpty() || nativeSpecial()
                || PowerDamage.ability().equals("revamp_gigante_crepusculo_armamento"))
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypes.ARROW)
                || source.is(DamageTypes.TRIDENT) || source.is(DamageTypes.THROWN) || source.is(DamageTypes.STING));
    }

    /**
     * Looser than enemy for non-players: any living thing except allies, entities tagged
     * lotm_service_npc and the caster's own tamed pets. Player targets still need the PVP rule,
     * canHarmPlayer and no creative mode.
     */
    public static boolean manualTarget(ServerPlayer player, LivingEntity target) {
        return target != player && target.isAlive() && !target.isSpectator() && !target.isInvulnerable()
                && target.level() == player.level() && WorldService.mayUse(player, target.blockPosition())
                && !player.isAlliedTo(target) && !target.entityTags().contains("lotm_service_npc")
                && (!(target instanceof ServerPlayer targetPlayer)
                || player.level().getGameRules().get(GameRules.PVP)
                && player.canHarmPlayer(targetPlayer) && !targetPlayer.isCreative())
                && (!(target instanceof TamableAnimal pet) || !pet.isOwnedBy(player));
    }

    /**
     * A hit counts as melee only when it is a direct player attack by p, not armamento damage, on
     * a valid manual target that is visible within 4.5 blocks and inside the held item's attack
     * range measured to the bounding box.
     */
    private static boolean melee(ServerPlayer p, LivingEntity target, DamageSource source) {
        return !PowerDamage.ability().equals("revamp_gigante_crepusculo_armamento") && physical(source)
                && source.is(DamageTypes.PLAYER_ATTACK) && source.getDirectEntity() == p
                && manualTarget(p, target) && RevampSupport.visible(p, target, 4.5) && p.getAttackRangeWith(p.getMainHandItem())
                .isInRange(p, target.getBoundingBox(), 0);
    }

    /**
     * Melee weapons that enable the guerreiro damage bonus and, at high sequence levels, the
     * guarda stance.
     */
    private static boolean weapon(ItemStack stack) {
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.is(Items.TRIDENT)
                || stack.is(Items.MACE);
    }

    /**
     * True when the threat lies within 50 degrees of the horizontal look direction. It uses the
     * direct entity's position, else the source position; with neither it returns false. A threat
     * straight above or below has no horizontal offset and fails the length check. Example: a
     * threat 90 degrees to the side gives dot 0, below cos 50 ≈ 0.643, so it is not in front.
     */
    private static boolean front(ServerPlayer p, DamageSource source) {
        Entity direct = source.getDirectEntity();
        Vec3 at = direct != null ? direct.position() : source.getSourcePosition();
        if (at == null) {
            return false;
        }
        Vec3 toThreat = at.subtract(p.position()).multiply(1, 0, 1).normalize();
        if (toThreat.lengthSqr() <= 0.1) {
            return false;
        }
        Vec3 look = p.getLookAngle().multiply(1, 0, 1).normalize();
        return look.dot(toThreat) >= Math.cos(Math.toRadians(50));
    }

    /**
     * Charges the module cost through OccultService.activation. On refusal it tells the player the
     * result code and returns false; on success it saves the character and records the accepted
     * skill.
     */
    private static boolean pay(ServerPlayer p, String id) {
        CharacterState state = PlayerService.state(p);
        CharacterState.Result result = OccultService.activation(p, state, id, RevampModules.get(id).cost());
        if (!result.allowed()) {
            RevampSupport.tell(p, "denied", result.code());
            return false;
        }
        PlayerService.save(p, state);
        SkillFeedback.trackAccepted(p, id);
        return true;
    }

    /**
     * The add is guarded with hasModifier so the same modifier id is never added twice; removal
     * runs on any inactive call.
     */
    private static void slow(ServerPlayer p, boolean active) {
        AttributeInstance movement = p.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) {
            return;
        }
        if (active && !movement.hasModifier(SLOW)) {
            movement.addTransientModifier(new AttributeModifier(
                    SLOW, -0.45, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!active) {
            movement.removeModifier(SLOW);
        }
    }

    /**
     * Neither persists nor syncs; the callers do that when needed.
     */
    private static void endGuard(ServerPlayer p, State state) {
        state.stance = null;
        slow(p, false);
    }

    /**
     * Ends the stance, sets a 14-tick recovery and persists it. If guarda is acquired, its
     * cooldown is extended 160 ticks, even when the broken stance was quebramar.
     */
    private static void breakGuard(ServerPlayer p, State state) {
        endGuard(p, state);
        state.recovery = RevampSupport.now(p) + 14;
        resources(p, state);
        CharacterState character = PlayerService.state(p);
        if (RevampModules.acquired(character, "revamp_gigante_crepusculo_guarda")) {
            character.extendCooldown("revamp_gigante_crepusculo_guarda", RevampSupport.now(p) + 160);
            PlayerService.save(p, character);
        }
        message(p, "guard_broken");
    }

    /**
     * Values outside 0..3 are ignored; an accepted input stays valid for 5 ticks and is consumed
     * by the next dash.
     */
    public static void direction(ServerPlayer p, int direction) {
        if (direction < 0 || direction > 3) {
            return;
        }
        INPUTS.put(p, new Input(direction, RevampSupport.now(p) + 5L));
    }

    /**
     * Keeps a guarda stance alive; tick ends it after more than 25 ticks without a heartbeat.
     */
    public static void heartbeat(ServerPlayer p) {
        State state = STATES.get(p);
        if (state != null && state.stance != null) {
            state.stance.heartbeat = RevampSupport.now(p);
        }
    }

    /**
     * Only guarda is ended early here; quebramar runs its fixed 30 ticks or ends on its first
     * guarded hit.
     */
    public static void release(ServerPlayer p) {
        State state = STATES.get(p);
        if (state != null && state.stance != null && state.stance.id.equals("revamp_gigante_crepusculo_guarda")) {
            endGuard(p, state);
            sync(p);
        }
    }

    /**
     * Returns false only for ids outside IDS; true means the request was handled, including
     * refusals reported by a message. Checks run before payment, so a refused cast costs nothing.
     */
    public static boolean cast(ServerPlayer p, String id) {
        if (!IDS.contains(id)) {
            return false;
        }
        State state = state(p);
        // Casting either stance ability while any stance is up ends it; this runs before the
        // usability checks, so a stance can always be dropped.
        if ((id.equals("revamp_gigante_crepusculo_guarda") || id.equals("revamp_tirano_quebramar"))
                && state.stance != null) {
            endGuard(p, state);
            sync(p);
            return true;
        }
        // A second cast during rage arms a burst instead of paying again.
        if (id.equals("revamp_tirano_furia") && state.rageUntil > RevampSupport.now(p)) {
            primeRage(p, state);
            return true;
        }
        // Passive abilities need no action and are accepted silently.
        if (RevampModules.get(id).design().kind().equals("passiva")) {
            return true;
        }
        if (DawnGuardian.exclusive(p)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        if (!RevampSupport.usable(p) || !RevampModules.acquired(PlayerService.state(p), id)
                || PlayerService.channeling(p) || state.stance != null || RevampTransfers.blocked(p, id)) {
            RevampSupport.tell(p, "unavailable");
            return true;
        }
        // The fist finisher isn't paid here: with a live 3-hit combo, an empty main hand, no
        // cooldown and enough to pay, it only arms a 20-tick burst window. incoming pays when the
        // finisher hit lands.
        if (id.equals("revamp_gigante_crepusculo_punhos")) {
            if (state.combo < 3 || state.comboUntil <= RevampSupport.now(p) || !p.getMainHandItem().isEmpty()
                    || PlayerService.state(p).cooldownRemaining("revamp_gigante_crepusculo_punhos", RevampSupport.now(p)) > 0
                    || !OccultService.canPay(p, RevampModules.get(id).cost())) {
                message(p, "need_combo");
                return true;
            }
            state.burstUntil = RevampSupport.now(p) + 20L;
            message(p, "finisher_armed");
            sync(p);
            return true;
        }
        // Dashes do their own checks and payment in motion.
        if (id.equals("revamp_gigante_crepusculo_passos") || id.equals("revamp_tirano_arranco")) {
            motion(p, state, id);
            return true;
        }
        if (id.equals("revamp_gigante_crepusculo_guarda") || id.equals("revamp_tirano_quebramar")) {
            // Needs at least 1 guard and fatigue below 12. At a sequence level above 8, guarda
            // also needs a weapon in the main hand or a shield in the offhand.
            if (state.guard < 1 || state.fatigue >= 12
                    || id.equals("revamp_gigante_crepusculo_guarda")
                    && PlayerService.state(p).currentSequence().level() > 8 && !weapon(p.getMainHandItem())
                    && !p.getOffhandItem().is(Items.SHIELD)) {
                message(p, "need_guard");
                return true;
            }
            if (!pay(p, id)) {
                return true;
            }
            state.stance = new Guard(p, id);
            slow(p, true);
            sync(p);
            return true;
        }
        LivingEntity grapple = null;
        // The grapple needs the looked-at target within 2 blocks to be the current opening target
        // (set by a parry or a finisher), the opening still open, and at least one hand empty.
        if (id.equals("revamp_gigante_crepusculo_agarrar")) {
            grapple = RevampSupport.looked(p, 2);
            if (grapple == null || !grappleEligible(p, grapple) || !grapple.getUUID().equals(state.openingTarget)
                    || state.openingUntil <= RevampSupport.now(p)
                    || !p.getMainHandItem().isEmpty() && !p.getOffhandItem().isEmpty()) {
                message(p, "need_opening");
                return true;
            }
        }
        // Refused when guard and fatigue are already full and empty, or within 60 ticks of
        // self-inflicted damage.
        if (id.equals("revamp_gigante_crepusculo_respiracao") && (state.guard >= 20 && state.fatigue == 0
                || RevampSupport.now(p) - state.lastSelf < 60)) {
            message(p, "no_recovery");
            return true;
        }
        // Refused above 9 fatigue, or for a melee swing below 0.9 attack strength; throwable ammo
        // skips the strength check but needs MartialProjectiles.room.
        if (id.equals("revamp_gigante_crepusculo_golpe") && (state.fatigue > 9
                || !MartialProjectiles.ammo(p.getMainHandItem()) && p.getAttackStrengthScale(0) < 0.9)) {
            message(p, "tired");
            return true;
        }
        if (id.equals("revamp_gigante_crepusculo_golpe") && MartialProjectiles.ammo(p.getMainHandItem())
                && !MartialProjectiles.room(p)) {
            message(p, "tired");
            return true;
        }
        if (!pay(p, id)) {
            return true;
        }
        if (id.equals("revamp_tirano_furia")) {
            // Opens a 160-tick rage window with no charges; rage has no wind-up, and the origin
            // point feeds the distance check in tick.
            state.rage = 0;
            state.rageUntil = RevampSupport.now(p) + 160L;
            state.lastRageContact = RevampSupport.now(p);
            state.rageOrigin = p.position();
            message(p, "rage_on");
            sync(p);
            return true;
        }
        // Every remaining ability waits for its module wind-up, and finish resolves it with the
        // stored hand copy, aim and grapple target.
        state.preparation = new Preparation(
                id, RevampSupport.now(p) + RevampModules.get(id).windup(), p.getMainHandItem().copy(),
                p.getLookAngle(), grapple == null ? null : grapple.getUUID(),
                grapple == null ? null : grapple.position());
        SkillFeedback.begin(p, id, RevampModules.get(id).windup());
        if (id.equals("revamp_gigante_crepusculo_golpe")) {
            SkillActions.start(
                    p, id, ActionVisual.Profile.IMPACT, "cast", p.getEyePosition(),
                    p.getEyePosition().add(p.getLookAngle().scale(0.7)), RevampModules.get(id).windup());
        }
        // A player target of a grapple gets a threat warning lasting the wind-up and a chat
        // warning.
        if (grapple instanceof ServerPlayer target) {
            PerceptionPowers.threat(p, target, RevampModules.get(id).windup());
            message(target, "grapple_warning");
        }
        sync(p);
        return true;
    }

    /**
     * Needs at least one charge; arms a 40-tick window in which the next native hit spends all
     * stored charges.
     */
    private static void primeRage(ServerPlayer p, State state) {
        if (state.rage < 1) {
            message(p, "need_rage");
            return;
        }
        state.burstUntil = RevampSupport.now(p) + 40L;
        message(p, "rage_armed", state.rage);
        sync(p);
    }

    public static void secondary(ServerPlayer p, String id) {
        State state = state(p);
        if (id.equals("revamp_tirano_furia") && state.rageUntil > RevampSupport.now(p)) {
            primeRage(p, state);
        } else if (id.equals("revamp_gigante_crepusculo_punhos")) {
            // Cycles 0 → 1 → 2 → 0; finishFists reads it: 0 knocks back, 1 ruptures, 2 stops and
            // slows.
            state.finishMode = (state.finishMode + 1) % 3;
            message(p, "mode", Component.translatable("lotm.martial.finish." + state.finishMode));
            sync(p);
        }
    }

    /**
     * Rejects non-enemies, bosses, targets wider than 1.2 or taller than 2.5, riders and targets
     * still immune. The target's level comes from a player's current sequence or a wild beyonder's
     * sequence, else 10, and must be at least the caster's. Example: caster level 7 against a
     * plain mob (10) passes; against a level-6 player it fails.
     */
    private static boolean grappleEligible(ServerPlayer p, LivingEntity target) {
        if (!enemy(p, target) || SkillTargets.boss(target) || target.getBbWidth() > 1.2 || target.getBbHeight() > 2.5
                || target.isPassenger()
                || target.getPersistentData().getLongOr(IMMUNITY, 0L) > RevampSupport.now(p)) {
            return false;
        }
        int own = PlayerService.state(p).currentSequence().level();
        int rank = target instanceof ServerPlayer player && PlayerService.state(player).currentSequence() != null
                ? PlayerService.state(player).currentSequence().level()
                : target instanceof WildBeyonderEntity beyonder ? beyonder.sequence() : 10;
        return rank >= own;
    }

    private static void motion(ServerPlayer p, State state, String id) {
        // Refused above 9 fatigue, while riding, sleeping, gliding or tagged lotm_strong_grapple
        // or lotm_weak_root, and for arranco on land without sprinting outside rage. In water the
        // dash follows the look vector; otherwise MovementPowers.vector uses the fresh input, or 0
        // when there is none.
        boolean water = p.isInWater();
        if (state.fatigue > 9 || p.isPassenger() || p.isSleeping() || p.isFallFlying()
                || p.entityTags().contains("lotm_strong_grapple")
                || p.entityTags().contains("lotm_weak_root")
                || id.equals("revamp_tirano_arranco") && !water && !p.isSprinting()
                && state.rageUntil <= RevampSupport.now(p)) {
            message(p, "tired");
            return;
        }
        Input input = INPUTS.remove(p);
        int direction = input == null || input.until < RevampSupport.now(p) ? 0 : input.direction;
        Vec3 vector = water ? p.getLookAngle() : MovementPowers.vector(p, direction);
        // Arranco covers 4 blocks; passos covers 2.5 reduced by armor. Example: armor 20 gives 1 −
        // 0.36 = 0.64, floored to 0.65, so 1.625 blocks.
        double distance = id.equals("revamp_tirano_arranco")
                ? 4.0 : 2.5 * Math.max(0.65, 1.0 - p.getArmorValue() * 0.018);
        // The whole route is checked before payment, so a blocked dash costs nothing; a paid one
        // adds 3 fatigue for arranco or 2 for passos.
        if (!path(p, p, p.position(), vector, distance, water)) {
            RevampSupport.tell(p, "blocked");
            return;
        }
        if (!pay(p, id)) {
            return;
        }
        state.fatigue = Math.min(12, state.fatigue + (id.equals("revamp_tirano_arranco") ? 3 : 2));
        resources(p, state);
        state.motion = new Motion(id, vector, distance, water);
        sync(p);
    }

    /**
     * Samples the route every 0.125 blocks, endpoints included (4 blocks gives 32 steps and 33
     * samples; 0 gives two samples at the start). At each sample the body's moved box must be on
     * loaded chunks inside the border and usable, hold no fluid except water when water is true,
     * and collide with no block or other live entity. On land it needs a supporting block within
     * 0.15 below; in water the point or the block under it must be water.
     */
    public static boolean path(
            ServerPlayer owner, LivingEntity body, Vec3 start, Vec3 direction, double distance, boolean water) {
        // 4.01 leaves room for the 4-block arranco; a non-finite or negative distance fails.
        if (!Double.isFinite(distance) || distance < 0 || distance > 4.01) {
            return false;
        }
        int steps = Math.max(1, (int) Math.ceil(distance / 0.125));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(direction.scale(distance * i / steps));
            AABB box = body.getBoundingBox().move(point.subtract(body.position()));
            for (BlockPos position : BlockPos.betweenClosed(
                    BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (!owner.level().hasChunkAt(position) || !owner.level().getWorldBorder().isWithinBounds(position)
                        || !WorldService.mayUse(owner, position)) {
                    return false;
                }
                FluidState fluid = owner.level().getFluidState(position);
                if (!fluid.isEmpty() && (!water || !fluid.is(FluidTags.WATER))) {
                    return false;
                }
            }
            if (!owner.level().noCollision(body, box) || !owner.level().getEntitiesOfClass(
                    LivingEntity.class, box, entity -> entity != body && entity.isAlive() && !entity.isSpectator())
                    .isEmpty()) {
                return false;
            }
            if (water) {
                BlockPos position = BlockPos.containing(point);
                if (!owner.level().getFluidState(position).is(FluidTags.WATER)
                        && !owner.level().getFluidState(position.below()).is(FluidTags.WATER)) {
                    return false;
                }
            } else if (owner.level().findSupportingBlock(body, box.move(0, -0.15, 0))
                    .isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Players are teleported with their rotation kept; other entities are snapped. Fall distance
     * is saved and restored, so the move leaves it unchanged.
     */
    private static boolean move(ServerPlayer owner, LivingEntity body, Vec3 target) {
        double fall = body.fallDistance;
        if (body instanceof ServerPlayer player) {
            if (!player.teleportTo(player.level(), target.x, target.y, target.z, Set.of(),
                    player.getYRot(), player.getXRot(), false)) {
                return false;
            }
        } else {
            body.snapTo(target.x, target.y, target.z, body.getYRot(), body.getXRot());
        }
        body.fallDistance = fall;
        return true;
    }

    /**
     * Order matters: tear-down when no ability is held, swim reconciliation, cancel on an invalid
     * context, pruning of hit records, regeneration, rage timeout, stance expiry, combo timeout,
     * wind-up completion, dash stepping, then projectiles.
     */
    public static void tick(ServerPlayer p) {
        if (!active(p)) {
            if (STATES.containsKey(p)) {
                clear(p);
            }
            return;
        }
        State state = state(p);
        reconcile(p);
        if (!state.context.valid(p)) {
            cancel(p);
            return;
        }
        long now = RevampSupport.now(p);
        // incoming and damaged for one hit normally share a tick, so records more than one tick
        // old are stale.
        BLOCKED.entrySet()
                .removeIf(
                        entry -> entry.getValue().owner == p && entry.getValue().tick < now - 1);
        CONTACTS.entrySet()
                .removeIf(entry -> entry.getValue().owner == p && entry.getValue().tick < now - 1);
        // On player ticks that are multiples of 40, after 160 ticks without combat and with no
        // stance, wind-up or dash, 1 guard is restored and 1 fatigue removed; an empty pool needs
        // 20 such steps.
        if (p.tickCount % 40 == 0 && now - state.lastCombat >= 160 && state.stance == null
                && state.preparation == null && state.motion == null) {
            state.guard = Math.min(20, state.guard + 1);
            state.fatigue = Math.max(0, state.fatigue - 1);
            resources(p, state);
        }
        // Rage ends at its deadline, or earlier once more than 60 ticks pass without contact while
        // the player is more than 6 blocks (36 squared) from where it started.
        if (state.rageUntil > 0 && (state.rageUntil <= now || now - state.lastRageContact > 60
                && p.position().distanceToSqr(state.rageOrigin) > 36)) {
            state.rageUntil = 0;
            state.rage = 0;
            state.burstUntil = 0;
            sync(p);
        }
        if (state.stance != null) {
            Guard guard = state.stance;
            // Quebramar lasts a fixed 30 ticks; guarda ends after more than 25 ticks without a
            // heartbeat or more than 120 ticks in total.
            boolean expired = guard.id.equals("revamp_tirano_quebramar") ? now - guard.start >= 30
                    : now - guard.heartbeat > 25 || now - guard.start > 120;
            if (expired) {
                endGuard(p, state);
            } else {
                if (p.tickCount % 4 == 0) {
                    arc(p, guard.id);
                }
            }
        }
        // An expired combo also drops an armed burst, so a finisher can't fire on a stale combo.
        if (state.comboUntil > 0 && state.comboUntil <= now) {
            state.combo = 0;
            state.comboUntil = 0;
            state.burstUntil = 0;
        }
        if (state.preparation != null && state.preparation.finish <= now) {
            // The wind-up is cleared before finish runs, so it resolves once even when finish
            // returns early.
            Preparation preparation = state.preparation;
            state.preparation = null;
            CastingFocus.clear(p);
            finish(p, state, preparation);
        }
        if (state.motion != null) {
            Motion motion = state.motion;
            // At most 0.5 blocks per step, each rechecked with path, so a 4-block arranco takes 8
            // steps. A blocked step or a failed teleport ends the dash; 0.001 absorbs rounding.
            double step = Math.min(0.5, motion.left);
            if (path(p, p, p.position(), motion.direction, step, motion.water)
                    && move(p, p, p.position().add(motion.direction.scale(step)))) {
                motion.left -= step;
                p.level().sendParticles(
                        motion.water ? ParticleTypes.SPLASH : ParticleTypes.CLOUD, p.getX(), p.getY() + 0.1,
                        p.getZ(), 3, 0.15, 0.05, 0.15, 0.01);
                if (motion.left < 0.001) {
                    state.motion = null;
                }
            } else {
                state.motion = null;
            }
        }
        MartialProjectiles.tick(p);
    }

    /**
     * Gives +25% of base swim speed while corpo is acquired and the player is alive, not a
     * spectator and not linked; otherwise removes it.
     */
    private static void reconcile(ServerPlayer p) {
        AttributeInstance swim = p.getAttribute(NeoForgeMod.SWIM_SPEED);
        if (swim == null) {
            return;
        }
        boolean needed = RevampModules.acquired(PlayerService.state(p), "revamp_tirano_corpo")
                && p.isAlive() && !p.isSpectator() && !OccultService.linked(p);
        if (needed && !swim.hasModifier(SWIM)) {
            swim.addTransientModifier(new AttributeModifier(
                    SWIM, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        if (!needed) {
            swim.removeModifier(SWIM);
        }
    }

    private static void finish(ServerPlayer p, State state, Preparation preparation) {
        // Nothing happens when the ability was lost during the wind-up, and no refund is made.
        if (!RevampModules.acquired(PlayerService.state(p), preparation.id)) {
            return;
        }
        if (preparation.id.equals("revamp_gigante_crepusculo_respiracao")) {
            // Breath restores 8 guard and removes 6 fatigue, within the usual limits.
            state.guard = Math.min(20, state.guard + 8);
            state.fatigue = Math.max(0, state.fatigue - 6);
            resources(p, state);
            message(p, "breath_done");
            SkillFeedback.resolved(p, "revamp_gigante_crepusculo_respiracao");
            sync(p);
            return;
        }
        if (preparation.id.equals("revamp_gigante_crepusculo_agarrar")) {
            // The grapple misses when the target is gone, no longer eligible, not visible within 2
            // blocks or more than 0.6 blocks (0.36 squared) from where it stood. A sneaking player
            // target that shifted over 0.1 blocks also escapes unless the shift was roughly back
            // along the aim toward the caster (dot at most -0.2).
            LivingEntity target = p.level().getEntity(preparation.target) instanceof LivingEntity living ? living : null;
            if (target == null || !grappleEligible(p, target) || !RevampSupport.visible(p, target, 2)
                    || target.position().distanceToSqr(preparation.targetAt) > 0.36
                    || target instanceof ServerPlayer player && player.isShiftKeyDown()
                    && target.position().distanceToSqr(preparation.targetAt) > 0.01
                    && target.position().subtract(preparation.targetAt).normalize().dot(preparation.aim) > -0.2) {
                message(p, "grapple_missed");
                state.recovery = RevampSupport.now(p) + 8L;
                resources(p, state);
                return;
            }
            // Horizontal perpendicular to the aim: (x, z) becomes (z, −x); an aim of (0, 0, 1)
            // gives (1, 0, 0), so the target is moved one block sideways.
            Vec3 side = new Vec3(preparation.aim.z, 0, -preparation.aim.x).normalize();
            if (!path(p, target, target.position(), side, 1, false)
                    || !move(p, target, target.position().add(side))) {
                message(p, "grapple_missed");
                return;
            }
            // A grappled player's own dash is stopped so it doesn't carry them on.
            if (target instanceof ServerPlayer player) {
                State targetState = STATES.get(player);
                if (targetState != null) {
                    targetState.motion = null;
                }
            }
            target.setDeltaMovement(Vec3.ZERO);
            target.syncVelocity = true;
            // Gives 200 ticks of immunity, uses up the opening and adds 3 fatigue.
            target.getPersistentData().putLong(IMMUNITY, RevampSupport.now(p) + 200L);
            state.openingUntil = 0;
            state.fatigue = Math.min(12, state.fatigue + 3);
            resources(p, state);
            impact(p, "revamp_gigante_crepusculo_agarrar", target, 1);
            message(p, "grapple_done");
            return;
        }
        // The strike needs the same item and components in the main hand and at least as many
        // items as at cast; otherwise it fails with a 14-tick recovery.
        if (!ItemStack.isSameItemSameComponents(preparation.hand, p.getMainHandItem())
                || p.getMainHandItem().getCount() < preparation.hand.getCount()) {
            message(p, "weapon_changed");
            state.recovery = RevampSupport.now(p) + 14L;
            resources(p, state);
            return;
        }
        // Fatigue is charged before the throw or swing, whether or not it hits.
        state.fatigue = Math.min(12, state.fatigue + 3);
        resources(p, state);
        // Ammo items are thrown through MartialProjectiles instead of swung.
        if (MartialProjectiles.ammo(preparation.hand)) {
            if (!MartialProjectiles.launch(p, preparation.hand, preparation.aim)) {
                message(p, "weapon_changed");
            }
            return;
        }
        // Range is the weapon's effective range, capped at 4.5; the target is searched along the
        // aim stored at cast, not the current look.
        double range = Math.min(4.5, p.getAttackRangeWith(p.getMainHandItem()).effectiveMaxRange(p));
        LivingEntity target = lookedAlong(p, preparation.aim, range);
        p.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        if (target == null) {
            state.recovery = RevampSupport.now(p) + 14;
            resources(p, state);
            message(p, "strike_missed");
            return;
        }
        // Swinging inside physical sets the ability name, so incoming adds the golpe bonus to this
        // hit.
        physical("revamp_gigante_crepusculo_golpe", () -> {
            p.attack(target);
            return true;
        });
        state.recovery = RevampSupport.now(p) + 8;
        resources(p, state);
        SkillFeedback.resolved(p, "revamp_gigante_crepusculo_golpe");
    }

    /**
     * Shortens the ray at the first block collider, then among valid manual targets in a search
     * box widened by 0.4 picks the one whose box, widened by 0.1, the ray enters first. Returns
     * null when none does.
     */
    private static LivingEntity lookedAlong(ServerPlayer p, Vec3 direction, double range) {
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(direction.scale(range));
        BlockHitResult block = p.level().clip(
                new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
        }
        LivingEntity result = null;
        double best = eye.distanceToSqr(end);
        for (LivingEntity entity : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(eye, end).inflate(0.4),
                candidate -> manualTarget(p, candidate) && RevampSupport.visible(p, candidate, range)
                        && p.getAttackRangeWith(p.getMainHandItem()).isInRange(p, candidate.getBoundingBox(), 0))) {
            Optional<Vec3> hit = entity.getBoundingBox().inflate(0.1).clip(eye, end);
            if (hit.isPresent() && eye.distanceToSqr(hit.get()) < best) {
                best = eye.distanceToSqr(hit.get());
                result = entity;
            }
        }
        return result;
    }

    @SubscribeEvent
    public static void breathe(LivingBreatheEvent event) {
        // For corpo holders under water without breathable air, air is not consumed on two ticks
        // out of three, so it drains at a third of the normal rate.
        if (event.getEntity() instanceof ServerPlayer player
                && RevampModules.acquired(PlayerService.state(player), "revamp_tirano_corpo")
                && player.isAlive() && !player.isSpectator() && !event.canBreathe()
                && player.isUnderWater() && player.tickCount % 3 != 0) {
            event.setConsumeAirAmount(0);
        }
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.isAlive() && !player.isSpectator()
                && player.onGround()) {
            // Only on the ground: corpo scales knockback to 0.75, otherwise guerreiro to 0.85;
            // corpo wins when both are held.
            double multiplier = RevampModules.acquired(PlayerService.state(player), "revamp_tirano_corpo") ? 0.75
                    : RevampModules.acquired(PlayerService.state(player), "revamp_gigante_crepusculo_guerreiro")
                    ? 0.85 : 1;
            event.setStrength((float) (event.getStrength() * multiplier));
        }
    }

    /**
     * Any swing interrupts a breath wind-up. While a stance, another wind-up, a dash or a recovery
     * is running, the swing is cancelled; otherwise the frame is recorded for incoming to match.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        State state = STATES.get(player);
        if (state == null) {
            return;
        }
        if (state.preparation != null && state.preparation.id.equals("revamp_gigante_crepusculo_respiracao")) {
            state.preparation = null;
            CastingFocus.clear(player);
            message(player, "breath_interrupted");
        }
        if (state.stance != null || state.preparation != null || state.motion != null
                || state.recovery > RevampSupport.now(player)) {
            event.setCanceled(true);
        } else if (event.getTarget() instanceof LivingEntity target) {
            ATTACKS.put(player, new AttackFrame(target, RevampSupport.now(player), player.getAttackStrengthScale(0)));
        }
    }

    /**
     * Two independent parts: bonuses when the damage comes from an active martial attacker, then
     * guard absorption when the damaged entity is a player in a stance.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void incoming(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide() || event.getAmount() <= 0) {
            return;
        }
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        if (source.getEntity() instanceof ServerPlayer attacker && active(attacker)
                && RevampSupport.usable(attacker) && melee(attacker, target, source)) {
            State attackerState = state(attacker);
            float amount = event.getAmount();
            AttackFrame frame = ATTACKS.get(attacker);
            // A native hit is one from a swing recorded this same tick on this same target.
            boolean native_ = frame != null && frame.target == target && frame.at == RevampSupport.now(attacker);
            // A punch needs a native hit at strength 0.9 or more with an empty main hand, punhos
            // acquired and no scripted special running.
            boolean punch = native_ && frame.strength >= 0.9 && attacker.getMainHandItem().isEmpty()
                    && RevampModules.acquired(PlayerService.state(attacker), "revamp_gigante_crepusculo_punhos")
                    && !nativeSpecial();
            if (RevampModules.acquired(PlayerService.state(attacker), "revamp_gigante_crepusculo_guerreiro")
                    && weapon(attacker.getMainHandItem())) {
                // Guerreiro with a weapon adds 10%, capped at 3: 8 damage gets +0.8, 40 gets +3.
                amount += Math.min(3, amount * 0.1F);
            }
            if (SPECIAL.get().equals("revamp_gigante_crepusculo_golpe")) {
                // The golpe bonus is 30% of the original amount, capped at 5.4: 10 gives +3, 20
                // gives +5.4 instead of 6.
                amount += Math.min(5.4F, event.getAmount() * 0.3F);
            }
            if (punch) {
                // A punch adds 2 plus 0.5 per combo hit on the same live combo target: with combo
                // 2 the bonus is 3.
                amount += 2 + (target.getUUID().equals(attackerState.comboTarget)
                        && attackerState.comboUntil > RevampSupport.now(attacker) ? attackerState.combo : 0) * 0.5F;
            }
            boolean burst = false;
            boolean finish = false;
            int charges = 0;
            // A rage burst spends all stored charges for +2 damage each. One or two charges are
            // free; three also need RevampSupport.spend and additionally rupture the target. If
            // that payment fails, charges and the burst window stay.
            if (native_ && enemy(attacker, target) && !nativeSpecial()
                    && attackerState.rageUntil > RevampSupport.now(attacker)
                    && attackerState.burstUntil > RevampSupport.now(attacker) && attackerState.rage > 0) {
                int stored = attackerState.rage;
                boolean paid = stored < 3 || RevampSupport.spend(
                        attacker, RevampModules.referenceCost(8, 3.0));
                if (paid) {
                    burst = true;
                    charges = stored;
                    amount += charges * 2.0F;
                    attackerState.rage = 0;
                    attackerState.burstUntil = 0;
                    if (charges == 3) {
                        rupture(target);
                    }
                }
            }
            // The finisher needs a punch on the combo target with a live 3-hit combo and an armed
            // burst; it pays the punhos cost here, adds 3 and resets the combo.
            if (punch && attackerState.combo >= 3 && attackerState.comboUntil > RevampSupport.now(attacker)
                    && attackerState.burstUntil > RevampSupport.now(attacker)
                    && target.getUUID().equals(attackerState.comboTarget)
                    && pay(attacker, "revamp_gigante_crepusculo_punhos")) {
                finish = true;
                amount += 3;
                attackerState.combo = 0;
                attackerState.comboUntil = 0;
                attackerState.burstUntil = 0;
            }
            event.setAmount(amount);
            // Only native contacts are recorded for damaged; scripted hits and non-swing damage
            // leave no record.
            if (native_) {
                CONTACTS.put(source, new NativeHit(
                        attacker, target, RevampSupport.now(attacker), punch, burst, charges, finish));
            }
        }
        // Defender side: applies only to a living player hit by physical damage.
        if (!(target instanceof ServerPlayer player) || !physical(source) || !player.isAlive()) {
            return;
        }
        State state = STATES.get(player);
        // Needs a valid State with a stance, a threat in front, no shield block already in use,
        // and a living hostile attacker.
        if (state == null || !state.context.valid(player) || state.stance == null || !front(player, source)
                || player.isBlocking() || !(source.getEntity() instanceof LivingEntity attacker)
                || !enemy(player, attacker)) {
            return;
        }
        Guard guard = state.stance;
        // A perfect block is the first guarded hit within 5 ticks of starting guarda. Quebramar
        // absorbs 50%, a perfect guarda 85%, a normal guarda 35%, limited by the guard pool.
        // Example: 10 damage, normal guarda, 2 guard left: wants 3.5, absorbs 2, lets 8 through
        // and breaks the guard.
        boolean perfect = guard.id.equals("revamp_gigante_crepusculo_guarda") && !guard.parried
                && RevampSupport.now(player) - guard.start <= 5;
        double desired = event.getAmount()
                * (guard.id.equals("revamp_tirano_quebramar") ? 0.5 : perfect ? 0.85 : 0.35);
        double absorbed = Math.min(state.guard, desired);
        state.guard -= absorbed;
        // Each guarded hit adds 0.5 fatigue, even when nothing is absorbed.
        state.fatigue = Math.min(12, state.fatigue + 0.5);
        resources(player, state);
        event.setAmount(Math.max(0, event.getAmount() - (float) absorbed));
        guard.parried |= perfect;
        // Only a hit that absorbed something is recorded, so credit, openings and rage charges
        // need a real block.
        if (absorbed > 0) {
            BLOCKED.put(source, new Blocked(
                    player, attacker, RevampSupport.now(player), absorbed,
                    perfect || guard.id.equals("revamp_tirano_quebramar")));
        }
        // A pool under 0.001 breaks the guard; otherwise quebramar ends after its single guarded
        // hit.
        if (state.guard < 0.001) {
            breakGuard(player, state);
        } else if (guard.id.equals("revamp_tirano_quebramar")) {
            endGuard(player, state);
        }
    }

    /**
     * Runs after damage is applied. It takes out the blocked and contact records for this exact
     * source and then handles the damaged player's own state.
     */
    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        DamageSource source = event.getSource();
        Blocked blocked = BLOCKED.remove(source);
        // For a guarded hit: credits the block, opens a 60-tick grapple window on a parry and
        // extends the guarda cooldown by 80 ticks. During rage it adds a charge (up to 3); a
        // non-boss attacker within 3 blocks (9 squared) is pushed back.
        if (blocked != null) {
            State state = state(blocked.owner);
            DawnGuardian.martialCredit(
                    blocked.owner, blocked.attacker, (float) blocked.amount, source);
            if (blocked.parry) {
                DawnArts.parried(blocked.owner, blocked.attacker);
                state.openingTarget = blocked.attacker.getUUID();
                state.openingUntil = RevampSupport.now(blocked.owner) + 60L;
            }
            if (blocked.parry
                    && RevampModules.acquired(PlayerService.state(blocked.owner), "revamp_gigante_crepusculo_guarda")) {
                CharacterState character = PlayerService.state(blocked.owner);
                character.extendCooldown("revamp_gigante_crepusculo_guarda",
                        RevampSupport.now(blocked.owner) + 80L);
                PlayerService.save(blocked.owner, character);
            }
            if (state.rageUntil > RevampSupport.now(blocked.owner)) {
                state.rage = Math.min(3, state.rage + 1);
                state.lastRageContact = RevampSupport.now(blocked.owner);
            }
            if (!SkillTargets.boss(blocked.attacker) && blocked.attacker.distanceToSqr(blocked.owner) < 9) {
                blocked.attacker.knockback(
                        0.25, blocked.owner.getX() - blocked.attacker.getX(),
                        blocked.owner.getZ() - blocked.attacker.getZ(),
                        blocked.owner.level().damageSources().playerAttack(blocked.owner), 0);
            }
            arc(blocked.owner, "revamp_tirano_quebramar");
            sync(blocked.owner);
        }
        NativeHit hit = CONTACTS.remove(source);
        // Only contacts that dealt health damage count. Rage gains a charge at most once per 6
        // ticks, not from the burst hit itself, capped at 3.
        if (hit != null && event.getHealthDamage() > 0) {
            ServerPlayer attacker = hit.owner;
            State state = state(attacker);
            state.lastCombat = RevampSupport.now(attacker);
            if (state.rageUntil > RevampSupport.now(attacker) && !hit.burst && enemy(attacker, hit.target)
                    && RevampSupport.now(attacker) - state.lastRageGain >= 6L) {
                state.rage = Math.min(3, state.rage + 1);
                state.lastRageContact = state.lastRageGain = RevampSupport.now(attacker);
            }
            // A landed finisher applies the selected mode and opens a 60-tick grapple window on
            // that target.
            if (hit.finisher) {
                finishFists(attacker, state, hit.target);
                state.openingTarget = hit.target.getUUID();
                state.openingUntil = RevampSupport.now(attacker) + 60L;
            } else if (hit.fist && enemy(attacker, hit.target)
                    && RevampSupport.now(attacker) - state.lastPunch >= 6L) {
                if (!hit.target.getUUID().equals(state.comboTarget) || RevampSupport.now(attacker) - state.comboStart > 48L) {
                    state.combo = 0;
                    state.comboStart = RevampSupport.now(attacker);
                }
                state.comboTarget = hit.target.getUUID();
                state.combo = Math.min(3, state.combo + 1);
                state.comboUntil = RevampSupport.now(attacker) + Math.max(
                        1L, 48L - (RevampSupport.now(attacker) - state.comboStart));
                state.lastPunch = RevampSupport.now(attacker);
                impact(attacker, "revamp_gigante_crepusculo_punhos", hit.target, state.combo);
            }
            if (hit.burst) {
                if (!SkillTargets.boss(hit.target)) {
                    // Burst knockback grows with charges: 0.25 + 0.12 each, so 3 charges push at
                    // 0.61; bosses aren't pushed.
                    hit.target.knockback(
                            (float) (0.25 + hit.charges * 0.12), attacker.getX() - hit.target.getX(),
                            attacker.getZ() - hit.target.getZ(),
                            attacker.level().damageSources().playerAttack(attacker), 0);
                }
                impact(attacker, "revamp_tirano_furia", hit.target, hit.charges);
            }
            sync(attacker);
        }
        // Damage to the player ends a wind-up or dash and drops combo and burst, but keeps the
        // stance. Self-inflicted damage also blocks breath for 60 ticks.
        if (event.getEntity() instanceof ServerPlayer player && event.getInflictedDamage() > 0) {
            State state = STATES.get(player);
            if (state != null) {
                state.lastCombat = RevampSupport.now(player);
                if (source.getEntity() == player) {
                    state.lastSelf = RevampSupport.now(player);
                }
                state.preparation = null;
                state.motion = null;
                state.combo = 0;
                state.burstUntil = 0;
                resources(player, state);
                CastingFocus.clear(player);
                sync(player);
            }
        }
    }

    /**
     * Mode 1 ruptures regardless of boss status. Modes 0 and 2 skip bosses and immune targets: 0
     * knocks back at 0.65; 2 stops the target, gives Slowness amplifier 1 for 8 ticks and sets 200
     * ticks of immunity.
     */
    private static void finishFists(ServerPlayer attacker, State state, LivingEntity target) {
        if (state.finishMode == 1) {
            rupture(target);
        } else if (!SkillTargets.boss(target)
                && target.getPersistentData().getLongOr(IMMUNITY, 0L) <= RevampSupport.now(attacker)) {
            if (state.finishMode == 0) {
                target.knockback(
                        0.65F, attacker.getX() - target.getX(), attacker.getZ() - target.getZ(),
                        attacker.level().damageSources().playerAttack(attacker), 0);
            } else {
                target.setDeltaMovement(Vec3.ZERO);
                target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 1));
                target.getPersistentData().putLong(IMMUNITY, RevampSupport.now(attacker) + 200L);
            }
        }
        impact(attacker, "revamp_gigante_crepusculo_punhos", target, 3);
    }

    /**
     * Affects players only: an active stance is broken with its recovery and cooldown, and a
     * raised shield is lowered with its item put on a 40-tick cooldown.
     */
    private static void rupture(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            State state = STATES.get(player);
            if (state != null && state.stance != null) {
                breakGuard(player, state);
            }
            if (player.isBlocking()) {
                ItemStack used = player.getUseItem().copy();
                // The stack is copied before stopUsingItem so the cooldown still targets the item
                // that was in use.
                player.stopUsingItem();
                player.getCooldowns().addCooldown(used, 40);
            }
        }
    }

    /**
     * Visuals only. For punhos, five dust points trace a shape set by stage: 1 a line from beside
     * the caster's eye down to the target, 2 a quarter arc beside the target, 3 a rise from below
     * toward the target. The final burst has 3 + stage particles.
     */
    private static void impact(ServerPlayer p, String id, LivingEntity target, int stage) {
        Vec3 point = target.getEyePosition();
        if (id.equals("revamp_gigante_crepusculo_punhos")) {
            Vec3 direction = target.position().subtract(p.position()).multiply(1, 0, 1).normalize();
            Vec3 right = new Vec3(direction.z, 0, -direction.x);
            Vec3 tail = point.add(0, -0.35, 0);
            for (int i = 0; i < 5; i++) {
                double t = i / 4.0;
                Vec3 particle = stage == 1
                        ? p.getEyePosition().add(right.scale(0.18))
                        .add(0, -0.35, 0).lerp(tail, t) : stage == 2
                        ? tail.add(right.scale(Math.cos(t * Math.PI / 2) * 0.65))
                        .add(direction.scale(-Math.sin(t * Math.PI / 2) * 0.25))
                        : tail.add(0, -0.9 * (1 - t), 0).add(direction.scale(-0.25 * (1 - t)));
                p.level().sendParticles(
                        new DustParticleOptions(0xD6B77B, 0.55F), particle.x, particle.y, particle.z, 1, 0, 0,
                        0, 0);
            }
        }
        SkillActions.start(
                p, id, ActionVisual.Profile.IMPACT, "impact", p.getEyePosition(), point, 6);
        p.level().sendParticles(
                new DustParticleOptions(id.equals("revamp_tirano_furia") ? 0x9EDCEC : 0xD6B77B, 0.75F), point.x,
                point.y - 0.35, point.z, 3 + stage, 0.1, 0.15, 0.1, 0.01);
    }

    /**
     * Five dust points in a horizontal row 0.55 ahead of the eyes and 0.4 below them, spaced 0.13
     * apart.
     */
    private static void arc(ServerPlayer p, String id) {
        Vec3 direction = p.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 right = new Vec3(direction.z, 0, -direction.x);
        for (int i = -2; i <= 2; i++) {
            Vec3 point = p.getEyePosition().add(direction.scale(0.55)).add(right.scale(i * 0.13)).add(0, -0.4, 0);
            p.level().sendParticles(
                    new DustParticleOptions(id.equals("revamp_tirano_quebramar") ? 0xC6E9EF : 0xD3B781, 0.6F),
                    point.x, point.y, point.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Adds a "martial" object for the client; nothing is written without a valid State. Expired
     * rage and recovery timers are reported as 0.
     */
    public static void snapshot(ServerPlayer p, JsonObject out) {
        State state = STATES.get(p);
        if (state == null || !state.context.valid(p)) {
            return;
        }
        JsonObject object = new JsonObject();
        object.addProperty("guard", state.guard);
        object.addProperty("fatigue", state.fatigue);
        object.addProperty("stance", state.stance == null ? "" : state.stance.id);
        object.addProperty("rage", state.rageUntil > RevampSupport.now(p) ? state.rage : 0);
        object.addProperty("rageTicks", Math.max(0, state.rageUntil - RevampSupport.now(p)));
        object.addProperty("combo", state.combo);
        object.addProperty("mode", state.finishMode);
        object.addProperty("opening", state.openingUntil > RevampSupport.now(p));
        object.addProperty(
                "recovering", state.preparation != null
                        && state.preparation.id.equals("revamp_gigante_crepusculo_respiracao"));
        object.addProperty("recoveryTicks", Math.max(0, state.recovery - RevampSupport.now(p)));
        out.add("martial", object);
    }

    /**
     * Stops actions, rage, combo and stance but keeps guard, fatigue, openings and finish mode,
     * and persists them.
     */
    public static void cancel(ServerPlayer p) {
        State state = STATES.get(p);
        if (state == null) {
            return;
        }
        state.preparation = null;
        state.motion = null;
        state.rageUntil = 0;
        state.rage = 0;
        state.combo = 0;
        state.comboUntil = 0;
        state.burstUntil = 0;
        endGuard(p, state);
        CastingFocus.clear(p);
        resources(p, state);
    }

    /**
     * Full tear-down used when no ability is held or a State is stale: removes the player's
     * entries from every map, the swim bonus and any projectile state.
     */
    public static void clear(ServerPlayer p) {
        cancel(p);
        STATES.remove(p);
        INPUTS.remove(p);
        ATTACKS.remove(p);
        BLOCKED.entrySet().removeIf(entry -> entry.getValue().owner == p);
        CONTACTS.entrySet().removeIf(entry -> entry.getValue().owner == p);
        AttributeInstance swim = p.getAttribute(NeoForgeMod.SWIM_SPEED);
        if (swim != null) {
            swim.removeModifier(SWIM);
        }
        MartialProjectiles.clear(p);
    }

    /**
     * Only static members; never instantiated.
     */
    private MartialPowers() {
    }
}
