/*
 * Runs a summoned armor ability on the server and routes two companion abilities to their own
 * classes. Casting deploys seven display pieces; client commands then slash, charge, switch stroke
 * mode, fracture or rebuild plates, and selection windows authorize one follow-up action each by
 * nonce. Each player tick drains upkeep, expires stale charges, finishes rebuilds, applies scale
 * and knockback modifiers once the armor is formed, and poses the pieces. Event handlers cut
 * incoming damage by the remaining plates, turn melee attacks into slashes, and clear all state on
 * logout, login, dimension change, death and server stop. Plate count and readiness ticks live in
 * player persistent data so they outlast the armor.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Black Knight armor, plus dispatch to the shadow and flock abilities.
 */
public final class BlackKnightArts {
    /**
     * Fixed modifier ids let modifier() find and replace its own earlier modifier instead of
     * stacking, and let endArmor() remove it.
     */
    static final Identifier SCALE = Identifier.fromNamespaceAndPath("lotm", "black_knight_scale");
    static final Identifier KNOCKBACK = Identifier.fromNamespaceAndPath("lotm", "black_knight_stability");
    /**
     * A player's presence here means the armor is deployed; active(), attack() and the armor
     * commands all test this. Entries are removed explicitly by endArmor(), and the weak keys also
     * drop a player object that is no longer referenced.
     */
    static final Map<ServerPlayer, Armor> ARMORS = new WeakHashMap<>();

    /**
     * Server-side state of one deployed Black Knight armor.
     * <p>{@code layers} holds the remaining plates (zero to three), {@code charge} is the charge start tick or
     * negative when idle, {@code held} the latest hold input tick, and {@code mode} is zero for flesh and one
     * for cull strokes.</p>
     */
    static final class Armor {
        /**
         * Captured at deployment; tick() ends the armor as soon as this context stops being valid
         * for the player.
         */
        final RevampRuntime.Context context;
        /**
         * Deployment tick. The armor counts as formed 30 ticks later, and slashing, charging and
         * damage reduction all wait for that.
         */
        final long began;
        /**
         * Filled in the fixed order torso, helmet, arm, arm, leg, leg, sword; pose() indexes its
         * parallel arrays by this position, so the order must not change.
         */
        final List<Display.ItemDisplay> pieces = new ArrayList<>();
        int layers;
        /**
         * Last upkeep tick. It starts equal to began, so the first upkeep charge falls 20 ticks
         * after deployment.
         */
        long paid;
        /**
         * Earliest tick at which the next slash or charge may start.
         */
        long attack;
        /**
         * Last tick of an open fracture window; protect() consumes it on a strong hit.
         */
        long guard;
        /**
         * Tick at which a pending rebuild completes, or zero when none is pending.
         */
        long rebuild;
        long charge = -1L;
        long held;
        /**
         * Tick of the last slash; pose() animates the sword for 10 ticks after it.
         */
        long swing;
        int mode = 1;

        Armor(ServerPlayer player) {
            context = RevampRuntime.Context.capture(player);
            began = paid = RevampSupport.now(player);
            // Plates persist across deployments. A missing key gives a full set of 3, and any
            // stored value is clamped into 0..3, so a stored 5 becomes 3 and a stored -1 becomes
            // 0.
            layers = Math.clamp(player.getPersistentData().getIntOr("lotm_black_plates", 3), 0, 3);
        }
    }

    /** An open "flock" or "shadows" selection that authorizes one follow-up command carrying its nonce. */
    record Window(
            String nonce, String kind, RevampRuntime.Context context, long expires, UUID target, net.minecraft.core.BlockPos floor) {
    }

    /**
     * At most one open window per player; opening a new one replaces the old one, so the old nonce
     * no longer matches.
     */
    private static final Map<ServerPlayer, Window> WINDOWS = new WeakHashMap<>();
    /**
     * Earliest tick at which the next rate-limited command is accepted.
     */
    private static final Map<ServerPlayer, Long> INPUT = new WeakHashMap<>();

    public static void register(IEventBus bus) {
        bus.addListener(BlackKnightNetwork::register);
        NeoForge.EVENT_BUS.register(BlackKnightArts.class);
        NeoForge.EVENT_BUS.register(BlackKnightShadows.class);
        NeoForge.EVENT_BUS.register(BlackKnightFlock.class);
    }

    /**
     * Every listed condition must hold. A missing silence key reads as 0, which never blocks.
     */
    public static boolean permitted(ServerPlayer player, String id) {
        return BlackKnightAbilities.acquired(PlayerService.state(player)) && RevampSupport.usable(player)
                && !player.isSleeping()
                && !player.isPassenger()
                && !BodyRefuge.closed(player)
                && !RevampLaw.blocks(player, id)
                && !RevampTransfers.blocked(player, id)
                && player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(player);
    }

    /**
     * Permission and cooldown are checked before anything is spent, and the cooldown is started
     * only after spend reports success, so a refused cast costs nothing.
     */
    static boolean pay(ServerPlayer player, String id, double cost, int cooldown) {
        if (!permitted(player, id)
                || PlayerService.state(player).cooldownRemaining(id, RevampSupport.now(player)) > 0L
                || !RevampSupport.spend(player, cost)) return false;
        cooldown(player, id, cooldown);
        return true;
    }

    /**
     * Sets the cooldown to end ticks after now and saves the state at once.
     */
    static void cooldown(ServerPlayer player, String id, int ticks) {
        CharacterState state = PlayerService.state(player);
        state.extendCooldown(id, RevampSupport.now(player) + ticks);
        PlayerService.save(player, state);
    }

    public static boolean busy(ServerPlayer player) {
        return BlackKnightShadows.preparing(player);
    }

    public static boolean active(ServerPlayer player) {
        return ARMORS.containsKey(player) || BlackKnightShadows.active(player) || BlackKnightFlock.active(player);
    }

    /**
     * Keys are prefixed, so "unavailable" resolves to the translation key
     * lotm.blackknight.unavailable.
     */
    public static void say(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable("lotm.blackknight." + key, args));
    }

    /**
     * Returns false only for ids outside this ability set. Any other outcome returns true,
     * including a refusal, which is reported by message instead. Casting the armor while wearing
     * it dismisses it before any permission check, so the armor can be ended even when it could
     * not be cast.
     */
    public static boolean cast(ServerPlayer player, String id) {
        if (!BlackKnightAbilities.ids().contains(id)) return false;
        if (id.equals("hanged_man_4_black_knight") && ARMORS.containsKey(player)) {
            endArmor(player);
            return true;
        }
        if (!permitted(player, id) || PlayerService.channeling(player)) {
            say(player, "unavailable");
            return true;
        }
        if (id.equals("hanged_man_4_black_knight")) {
            // The armor enlarges the player, so the space around the player, widened 0.14 on each
            // horizontal side and extended 0.7 upward, must be free. The collision test runs
            // before pay(), so a blocked cast spends nothing; a paid cast costs 40 and starts a
            // 100-tick cooldown.
            if (!player.level().noCollision(player, player.getBoundingBox()
                            .inflate(0.14D, 0.0D, 0.14D)
                            .expandTowards(0.0D, 0.7D, 0.0D))
                    || !BlackKnightArts.pay(player, id, 40.0D, 100)) {
                say(player, "unavailable");
                return true;
            }
            Armor armor = new Armor(player);
            ARMORS.put(player, armor);
            // Pieces start at scale 1 at the player's position; pose() then places and scales them
            // every tick.
            for (String model : List.of("torso","helmet","arm","arm","leg","leg","sword")) {
                armor.pieces.add(BlackKnightVisuals.create(player, model, player.position(), 1F));
            }
            sound(player, SoundEvents.ARMOR_EQUIP_NETHERITE.value());
            status(player, true);
            return true;
        }
        // The nine-souls id opens a flock window; the other non-armor ids open a shadows window.
        open(player, id.equals("hanged_man_4_nine_souls") ? "flock" : "shadows");
        return true;
    }

    public static boolean secondary(ServerPlayer player, String id) {
        if (!BlackKnightAbilities.ids().contains(id)) return false;
        if (id.equals("hanged_man_4_black_knight")) {
            // Sneaking rebuilds and otherwise fractures. Both return early when no armor is worn.
            if (player.isShiftKeyDown()) rebuild(player); else fracture(player);
        } else open(player, id.equals("hanged_man_4_nine_souls") ? "flock" : "shadows");
        return true;
    }

    public static void open(ServerPlayer player, String kind) {
        // The permission check uses the ability id that matches the window kind.
        if (!permitted(player, kind.equals("flock") ? "hanged_man_4_nine_souls" : "hanged_man_4_corrupted_shadows")) return;
        LivingEntity looked = RevampSupport.looked(player, 20.0D);
        net.minecraft.core.BlockPos base = ArcaneGeometry.floor(player, 20);
        // The looked-at entity (within 20 blocks) and the floor position are fixed when the window
        // opens and reused by the later command. The window expires 1200 ticks after opening.
        Window window = new Window(UUID.randomUUID().toString(), kind, RevampRuntime.Context.capture(player),
                RevampSupport.now(player) + 1200L, looked == null ? null : looked.getUUID(), base);
        WINDOWS.put(player, window);
        try {
            var data = new com.google.gson.JsonObject();
            data.addProperty("open", true);
            data.addProperty("nonce", window.nonce);
            data.addProperty("kind", kind);
            // Flock windows carry a snapshot; shadows windows carry the options computed for that
            // target and floor.
            if (kind.equals("flock")) BlackKnightFlock.snapshot(player, data); else BlackKnightShadows.options(player, looked, base, data);
            BlackKnightNetwork.send(player, data.toString());
        } catch (java.io.IOException failure) {
            say(player, "storage");
        }
    }

    /**
     * @param player acting avatar
     * @return nonce of the open window, or empty when none is open
     */
    static String nonce(ServerPlayer player) {
        Window window = WINDOWS.get(player);
        return window == null ? "" : window.nonce;
    }

    /**
     * Handles a client command: armor inputs are rate limited, window actions must match the open window's nonce.
     * @param player avatar to authorize
     * @param command received client command
     */
    public static void command(ServerPlayer player, BlackKnightNetwork.Command command) {
        if (command.action().equals("audit_peer_seen") && BlackKnightAuditScene.enabled()) {
            BlackKnightMultiplayerAudit.peerSeen(player);
            return;
        }
        // Only refreshes the timestamp while a charge is running. tick() drops a charge after more
        // than 25 ticks without a hold, so the client must keep sending it.
        if (command.action().equals("hold")) {
            Armor held = ARMORS.get(player);
            if (held != null && held.charge >= 0L) held.held = RevampSupport.now(player);
            return;
        }
        // Charge cancellation, like hold, bypasses the rate limit below.
        if (command.action().equals("cancel_charge")) {
            Armor held = ARMORS.get(player);
            if (held != null) held.charge = -1L;
            return;
        }
        // Accepts at most one command every 2 ticks: one accepted at tick 100 sets the gate to
        // 102, so a command at 101 is dropped and one at 102 passes. The gate advances before the
        // command is validated, so a rejected command still uses up the slot.
        if (RevampSupport.now(player) < INPUT.getOrDefault(player, 0L)) return;
        INPUT.put(player, RevampSupport.now(player) + 2L);
        if (java.util.Set.of("slash","charge","release","mode","fracture","rebuild").contains(command.action())) {
            if (!permitted(player, "hanged_man_4_black_knight") || !ARMORS.containsKey(player)) return;
            Armor armor = ARMORS.get(player);
            switch (command.action()) {
                case "slash" -> slash(player, false);
                case "charge" -> {
                    // A charge can start only after the slash cooldown and the 30-tick formation;
                    // it records both the charge start and the first hold.
                    if (RevampSupport.now(player) >= armor.attack && RevampSupport.now(player) - armor.began >= 30L)
                        armor.charge = armor.held = RevampSupport.now(player);
                }
                case "release" -> {
                    // Charge time is measured from its start. Charging at tick 100 and releasing
                    // at 135 gives 35, which is at least 30, so a slash follows: fatal in cull
                    // mode and ordinary in flesh mode. Under 30 ticks the charge is spent without
                    // a slash.
                    long amount = armor.charge < 0L ? 0L : RevampSupport.now(player) - armor.charge;
                    armor.charge = -1L;
                    if (amount >= 30L) slash(player, armor.mode == 1);
                }
                case "mode" -> {
                    // Flips between 0 (flesh) and 1 (cull).
                    armor.mode = 1 - armor.mode;
                    say(player, armor.mode == 0 ? "flesh" : "cull");
                }
                case "fracture" -> fracture(player);
                case "rebuild" -> rebuild(player);
                default -> {
                }
            }
            return;
        }
        // Aim commands go straight to the flock class and need no window.
        if (command.action().equals("aim_cast")) {
            BlackKnightFlock.aim(player);
            return;
        }
        if (command.action().equals("cancel_aim")) {
            BlackKnightFlock.cancelAim(player);
            return;
        }
        Window window = WINDOWS.get(player);
        // The command must carry the open window's nonce, the window context must still be valid,
        // and the window must not be expired; a command arriving exactly on the expiry tick is
        // still accepted.
        if (window == null || !window.nonce.equals(command.nonce()) || !window.context.valid(player)
                || window.expires < RevampSupport.now(player)) return;
        // Closing discards the window without a permission check.
        if (command.action().equals("close")) {
            WINDOWS.remove(player);
            return;
        }
        if (!permitted(player, window.kind.equals("flock") ? "hanged_man_4_nine_souls" : "hanged_man_4_corrupted_shadows"))
            return;
        try {
            if (window.kind.equals("flock")) BlackKnightFlock.command(player, command);
            else {
                // The stored UUID is resolved now; the target becomes null if the entity is gone
                // or is not living.
                LivingEntity target = window.target == null || !(player.level().getEntity(window.target) instanceof LivingEntity living) ? null : living;
                BlackKnightShadows.command(player, command.action(), target, window.floor);
            }
            // Removal follows a successful dispatch, so each nonce authorizes one action. If the
            // handler throws, the window stays open until it expires.
            WINDOWS.remove(player);
        } catch (java.io.IOException | IllegalArgumentException failure) {
            say(player, "storage");
        }
    }

    static int rank(LivingEntity entity) {
        return PsychologicalSuggestions.rank(entity);
    }

    /**
     * @param actor acting player
     * @param target affected entity
     * @return effect multiplier from the rank difference, clamped to [0.15, 1.4]
     */
    static double authority(ServerPlayer actor, LivingEntity target) {
        // Each rank step moves the multiplier by 0.12. Target rank 5 against actor rank 3 gives
        // 1.24; a difference of 4 gives 1.48, clamped to 1.4; a difference of -8 gives 0.04,
        // raised to 0.15.
        return Math.clamp(1.0D + (rank(target) - rank(actor)) * 0.12D, 0.15D, 1.4D);
    }

    static boolean enemy(ServerPlayer player, LivingEntity entity, double range) {
        // Besides visibility, manual targeting, friendliness, the player's own flock and service
        // NPCs, the entity must be hostile, a player this player may harm, a ranked mob, or a mob
        // currently targeting this player.
        return RevampSupport.visible(player, entity, range) && MartialPowers.manualTarget(player, entity)
                && !RevampSupport.friendly(player, entity) && !BlackKnightFlock.owned(player, entity)
                && !entity.entityTags().contains("lotm_service_npc")
                && (entity instanceof net.minecraft.world.entity.monster.Enemy
                || entity instanceof net.minecraft.server.level.ServerPlayer other && player.canHarmPlayer(other)
                || entity instanceof net.minecraft.world.entity.Mob rankedMob && BeyonderActors.ranked(rankedMob)
                || entity instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() == player);
    }

    /**
     * Any one of four signs counts: a corrupted wild entity, an uncontrolled player, or either
     * timed persistent mark still in the future.
     */
    static boolean degenerate(LivingEntity entity, long now) {
        return entity instanceof WildBeyonderEntity wild && wild.corrupted()
                || entity instanceof ServerPlayer other && OccultService.state(other).uncontrolled()
                || entity.getPersistentData().getLongOr("lotm_corrupted_until", 0L) > now
                || entity.getPersistentData().getLongOr("lotm_black_degeneration", 0L) > now;
    }

    /**
     * Every drain is scaled by authority. Absorption is lowered without going below zero; players
     * then lose spirituality capped at what they hold, saved only when the spend is allowed, and
     * ranked mobs have their stored spirituality lowered and floored at zero.
     */
    static void erode(ServerPlayer actor, LivingEntity target, double amount) {
        double authority = authority(actor, target);
        float absorption = target.getAbsorptionAmount();
        if (absorption > 0F) target.setAbsorptionAmount(Math.max(0F, absorption - (float)(amount * authority)));
        if (target instanceof ServerPlayer other) {
            var state = PlayerService.state(other);
            double spent = Math.min(state.spirituality(), amount * authority);
            if (spent > 0D && state.spendSpirituality(spent).allowed()) PlayerService.save(other, state);
        } else if (target instanceof net.minecraft.world.entity.Mob actorMob && BeyonderActors.ranked(actorMob)) {
            actorMob.getPersistentData().putDouble("lotm_wild_power_sp", Math.max(0D,
                    WildBeyonderPowers.spirituality(actorMob) - amount * authority));
        }
    }

    static void strike(ServerPlayer actor, LivingEntity target, boolean fatal) {
        // A fatal stroke erodes 12 extra from a degenerate target before the damage is dealt.
        boolean weak = fatal && degenerate(target, RevampSupport.now(actor));
        if (weak) erode(actor, target, 12D);
        // Fatal strokes start from 28 and ordinary ones from 14, scaled by authority: at 1.24 a
        // fatal stroke deals 34.72. Fatal strokes use an indirect-magic source, ordinary ones a
        // player-attack source, both dealt inside a call tagged with the armor's ability id.
        float base = (float)((fatal ? 28 : 14) * authority(actor, target));
        float before = target.getHealth();
        boolean hit = PowerDamage.tagged("hanged_man_4_black_knight", () -> fatal ? target.hurtServer(actor.level(),
                actor.damageSources().indirectMagic(actor, actor), base)
                : target.hurtServer(actor.level(), actor.damageSources().playerAttack(actor), base));
        // The follow-up runs only when health actually fell, with the amount lost reported as
        // feedback. A fatal hit marks the target degenerate for 160 ticks, so the next fatal
        // stroke on it within that time also takes the extra erosion.
        if (hit && target.getHealth() < before) {
            erode(actor, target, fatal ? 8D : 3D);
            if (fatal) target.getPersistentData().putLong("lotm_black_degeneration", RevampSupport.now(actor) + 160L);
            SkillFeedback.impact(actor, "hanged_man_4_black_knight", target, before - target.getHealth());
        }
    }

    static void slash(ServerPlayer player, boolean fatal) {
        if (PlayerService.channeling(player)) return;
        Armor armor = ARMORS.get(player);
        // A slash needs the armor, permission, an elapsed slash cooldown and a formed armor, and
        // costs 24 when fatal or 3 when ordinary; if any check fails, nothing is spent.
        if (armor == null || !permitted(player, "hanged_man_4_black_knight") || RevampSupport.now(player) < armor.attack
                || RevampSupport.now(player) - armor.began < 30L || !RevampSupport.spend(player, fatal ? 24.0D : 3.0D)) return;
        // Fatal slashes lock further attacks for 35 ticks and ordinary ones for 14.
        armor.attack = RevampSupport.now(player) + (fatal ? 35 : 14);
        armor.swing = RevampSupport.now(player);
        // Rays start 0.35 below eye height.
        Vec3 eye = player.getEyePosition().add(0.0D, -0.35D, 0.0D);
        Vec3 view = player.getLookAngle().normalize();
        double reach = fatal ? 6.0D : 4.8D;
        var touched = new java.util.HashSet<UUID>();
        // Sweep 17 rays across the arc; each target is struck at most once, up to 12 targets.
        for (int index = 0; index < 17; index++) {
            // Ray angles are spread evenly over the arc: ordinary slashes run from -65 to +65
            // degrees in steps of 8.125, fatal slashes from -12 to +12 in steps of 1.5, each
            // rotating the look vector about the vertical axis.
            double yaw = Math.toRadians((fatal ? -12 : -65) + (fatal ? 24 : 130) * index / 16.0D);
            Vec3 direction = view.yRot((float)yaw);
            Vec3 end = eye.add(direction.scale(reach));
            net.minecraft.world.phys.BlockHitResult wall = player.level().clip(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A ray that hits a block is cut short there, so entities behind a wall are not
            // struck.
            if (wall.getType() != HitResult.Type.MISS) end = wall.getLocation();
            for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class,
                    new AABB(eye, end).inflate(0.35D), hit -> enemy(player, hit, reach + 1.0D))) {
                // This break only ends the current ray, but the set keeps its size, so every later
                // ray also stops at once.
                if (touched.size() >= 12) break;
                // The segment must cross the target's box inflated by 0.22, the target's centre
                // must be on a clear line, and the UUID must not already be in the set.
                if (!target.getBoundingBox().inflate(0.22D).clip(eye, end).isPresent()
                        || !ArcaneGeometry.line(player, eye, target.getBoundingBox().getCenter()) || !touched.add(target.getUUID())) continue;
                strike(player, target, fatal);
            }
            // Each fatal ray that hit a block offers that block to the shadows class for breaking.
            if (fatal && wall.getType() != HitResult.Type.MISS) BlackKnightShadows.breakEligible(player, wall.getBlockPos());
        }
        sound(player, fatal ? SoundEvents.WITHER_SHOOT : SoundEvents.PLAYER_ATTACK_SWEEP);
    }

    static void fracture(ServerPlayer player) {
        Armor armor = ARMORS.get(player);
        // Fracture needs at least one plate, no rebuild pending, no guard already open, an elapsed
        // readiness tick, permission and 8 spent.
        if (armor == null || armor.layers <= 0 || armor.rebuild > 0L || armor.guard > RevampSupport.now(player)
                || RevampSupport.now(player) < player.getPersistentData().getLongOr("lotm_black_fracture_ready", 0L)
                || !permitted(player, "hanged_man_4_black_knight")
                || !RevampSupport.spend(player, 8.0D)) return;
        // Opens a 12-tick guard window; the next fracture is allowed 40 ticks later.
        armor.guard = RevampSupport.now(player) + 12L;
        player.getPersistentData().putLong("lotm_black_fracture_ready", RevampSupport.now(player) + 40L);
        say(player, "reaction");
    }

    static void rebuild(ServerPlayer player) {
        Armor armor = ARMORS.get(player);
        // Rebuilding needs a missing plate, no rebuild already pending, an elapsed readiness tick,
        // permission and 25 spent; tick() completes it 60 ticks later.
        if (armor == null || armor.layers >= 3 || armor.rebuild > 0L
                || RevampSupport.now(player) < player.getPersistentData().getLongOr("lotm_black_rebuild_ready", 0L)
                || !permitted(player, "hanged_man_4_black_knight")
                || !RevampSupport.spend(player, 25.0D)) return;
        armor.rebuild = RevampSupport.now(player) + 60L;
        say(player, "rebuilding");
    }

    public static void tick(ServerPlayer player) {
        // Both companion abilities are ticked for every player, whether or not the armor is worn.
        BlackKnightShadows.tick(player);
        BlackKnightFlock.tick(player);
        Armor armor = ARMORS.get(player);
        if (armor == null) return;
        if (!armor.context.valid(player) || !permitted(player, "hanged_man_4_black_knight")) {
            endArmor(player);
            return;
        }
        // Upkeep is 4 every 20 ticks; a failed payment ends the armor, and each successful one
        // resends the status.
        if (RevampSupport.now(player) - armor.paid >= 20L) {
            armor.paid = RevampSupport.now(player);
            if (!RevampSupport.spend(player, 4.0D)) {
                endArmor(player);
                return;
            }
            status(player, true);
        }
        // A charge with no hold for more than 25 ticks is dropped.
        if (armor.charge >= 0L && RevampSupport.now(player) - armor.held > 25L) armor.charge = -1L;
        // A finished rebuild adds one plate up to 3, persists the count, and blocks the next
        // rebuild for 100 ticks.
        if (armor.rebuild > 0L && RevampSupport.now(player) >= armor.rebuild) {
            armor.rebuild = 0L;
            armor.layers = Math.min(3, armor.layers + 1);
            player.getPersistentData().putInt("lotm_black_plates", armor.layers);
            player.getPersistentData().putLong("lotm_black_rebuild_ready", RevampSupport.now(player) + 100L);
        }
        // Formation runs from 0 to 1 over 30 ticks, so 15 ticks after deployment it is 0.5.
        // Modifiers are applied only once fully formed; they are reapplied every tick, but
        // modifier() returns early when nothing changes.
        float formed = Math.min(1.0F, (RevampSupport.now(player) - armor.began) / 30.0F);
        if (formed >= 1.0F) {
            modifier(player, Attributes.SCALE, SCALE, 0.38888888888888884D);
            // Knockback resistance holds only while at least one plate remains; at zero plates the
            // modifier is removed.
            modifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, armor.layers > 0 ? 0.7D : 0.0D);
        }
        pose(player, armor, formed);
    }

    private static void pose(ServerPlayer player, Armor armor, float scale) {
        double yaw = Math.toRadians(player.getYRot());
        // The side vector comes from the player's yaw; arm, leg and sword offsets along it place
        // pieces on either side of the body.
        Vec3 side = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        // Walking swing of arms and legs, growing with horizontal speed.
        float conflict = (float)Math.sin(RevampSupport.now(player) * 0.5D)
                * Math.min(1.0F, (float)player.getDeltaMovement().horizontalDistance() * 12.0F) * 25.0F;
        Vec3 origin = player.position();
        String[] models = {"torso","helmet","arm","arm","leg","leg","sword"};
        double[] side_offset = {0,0,.52D,-.52D,.22D,-.22D,.65D};
        double[] layer = {1.5D,2.2D,1.46D,1.46D,.65D,.65D,1.3D};
        for (int index = 0; index < armor.pieces.size(); index++) {
            Display.ItemDisplay piece = armor.pieces.get(index);
            // Indices 2 and 5 swing one way and 3 and 4 the other, so each arm moves with the
            // opposite leg. The swing reaches its full 25 degrees at a horizontal speed of about
            // 0.083 blocks per tick (1/12).
            float pitch = switch (index) { case 2,5 -> conflict; case 3,4 -> -conflict; default -> 0F; };
            float yaw_degrees = player.getYRot();
            // For 10 ticks after a slash the sword turns from -70 degrees in steps of 14, reaching
            // +56 at the ninth tick; it is pitched -45 while charging and -15 otherwise.
            if (index == 6) {
                yaw_degrees += RevampSupport.now(player) - armor.swing < 10L
                        ? (RevampSupport.now(player) - armor.swing) * 14F - 70F : 0F;
                pitch = armor.charge >= 0L ? -45F : -15F;
            }
            String model = models[index];
            // With fewer than 3 plates the torso uses a model per plate count, from torso_0 to
            // torso_2.
            if (index == 0 && armor.layers < 3) model = "torso_" + armor.layers;
            BlackKnightVisuals.update(piece, model,
                    origin.add(side.scale(side_offset[index])).add(0.0D,layer[index] * scale,0.0D), yaw_degrees, pitch);
            BlackKnightVisuals.scale(piece, 1F, scale, 1F);
        }
    }

    static void modifier(LivingEntity entity, Holder<Attribute> attribute,
                         Identifier id, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier old = instance.getModifier(id);
        // Does nothing when the modifier already has this value, or when none exists and the value
        // is zero; otherwise the old one is removed first, so at most one modifier per id remains.
        if (old != null && old.amount() == value || old == null && value == 0.0D) return;
        instance.removeModifier(id);
        // A zero value leaves the modifier removed. Scale multiplies the total, while other
        // attributes add the value directly.
        if (value != 0.0D) instance.addTransientModifier(new AttributeModifier(id, value,
                attribute == Attributes.SCALE ? AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                        : AttributeModifier.Operation.ADD_VALUE));
        // The hitbox is recalculated after any scale change, so collision follows the new size.
        if (attribute == Attributes.SCALE) entity.refreshDimensions();
    }

    /**
     * Removes the armor and its display pieces, starts its cooldown and clears the attribute modifiers.
     *
     * @param player armor owner
     */
    static void endArmor(ServerPlayer player) {
        // Without armor only the modifiers are reset and the status is sent; the pieces are
        // removed and the 100-tick cooldown starts only when armor existed.
        Armor armor = ARMORS.remove(player);
        if (armor != null) {
            armor.pieces.forEach(BlackKnightVisuals::remove);
            cooldown(player, "hanged_man_4_black_knight", 100);
        }
        modifier(player, Attributes.SCALE, SCALE, 0.0D);
        modifier(player, Attributes.KNOCKBACK_RESISTANCE, KNOCKBACK, 0.0D);
        status(player, false);
    }

    private static void status(ServerPlayer player, boolean armorPresent) {
        var out = new com.google.gson.JsonObject();
        Armor armor = ARMORS.get(player);
        out.addProperty("status", true);
        // Reports no armor unless the caller says armor is present and an armor entry exists;
        // plates and mode are 0 without armor.
        out.addProperty("armor", armorPresent && armor != null);
        out.addProperty("layers", armor == null ? 0 : armor.layers);
        out.addProperty("rebuilding", armor != null && armor.rebuild > 0L);
        out.addProperty("mode", armor == null ? 0 : armor.mode);
        BlackKnightNetwork.send(player, out.toString());
    }

    /**
     * Called whenever the player takes health damage; it drops any charge and interrupts shadow
     * preparation and flock aiming.
     */
    public static void cancel(ServerPlayer player) {
        Armor armor = ARMORS.get(player);
        if (armor != null) armor.charge = -1L;
        BlackKnightShadows.cancel(player);
        BlackKnightFlock.cancelAim(player);
    }

    /**
     * Full reset of every piece of per-player state across all three abilities.
     */
    public static void clear(ServerPlayer player) {
        endArmor(player);
        BlackKnightShadows.clear(player);
        BlackKnightFlock.clear(player);
        WINDOWS.remove(player);
        INPUT.remove(player);
    }

    /**
     * Reduces incoming damage by the remaining plates; during an active fracture a strong hit breaks a plate
     * and part of it is redirected at the attacker.
     *
     * @param event incoming damage
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOW)
    public static void protect(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Armor armor = ARMORS.get(player);
        // No reduction before formation, without plates or permission, or for damage that bypasses
        // invulnerability, drowning, falls or fire.
        if (armor == null || armor.layers <= 0 || RevampSupport.now(player) - armor.began < 30L
                || !permitted(player, "hanged_man_4_black_knight") || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || event.getSource().is(DamageTypeTags.IS_DROWNING) || event.getSource().is(DamageTypeTags.IS_FALL)
                || event.getSource().is(DamageTypeTags.IS_FIRE))
            return;
        // Damage counts as etheric when an ability tag is active or the source bypasses armor,
        // which halves the base reduction.
        boolean etheric = !PowerDamage.ability().isEmpty() || event.getSource().is(DamageTypeTags.BYPASSES_ARMOR);
        net.minecraft.world.entity.Entity source = event.getSource().getEntity();
        // A source that is not a living entity counts as rank 10.
        int sourceRank = source instanceof LivingEntity living ? rank(living) : 10;
        String ability = PowerDamage.ability();
        boolean divine = ability.startsWith("sun_") || ability.startsWith("revamp_sol_");
        // Each rank step moves the source factor by 0.15, capped at 1. Source rank 2 against
        // player rank 5 gives 1 - 0.45 = 0.55.
        double sourceAuthority = Math.clamp(1.0D + (sourceRank - rank(player)) * 0.15D, 0.15D, 1.0D);
        // With 3 plates, non-etheric damage and a source factor of 1, the reduction is 0.70, so 10
        // damage becomes 3. With 2 plates and etheric damage it is 0.35 × 2/3 ≈ 0.233.
        double reduction = (etheric ? 0.35D : 0.70D) * (armor.layers / 3.0D) * sourceAuthority;
        if (divine) reduction *= 0.50D;
        float amount = event.getNewDamage();
        // A hit of at least 4 during the guard window uses up the guard and one plate. The plate
        // count cannot go negative, because plate-less armor returned above.
        if (armor.guard >= RevampSupport.now(player) && amount >= 4F) {
            armor.guard = 0L;
            armor.layers--;
            player.getPersistentData().putInt("lotm_black_plates", armor.layers);
            player.getPersistentData().putLong("lotm_black_rebuild_ready", RevampSupport.now(player) + 100L);
            // 10 damage at source factor 1 redirects 4.5; the rest is reduced with the reduction
            // computed before the plate broke, so at 0.70 the player takes 1.65. Divine damage
            // from a lower-ranked source redirects only 10%.
            double redirect = amount * (divine && sourceRank < rank(player) ? 0.10D : 0.45D) * sourceAuthority;
            event.setNewDamage((float)((amount - redirect) * (1.0D - reduction)));
            BlackKnightShadows.fragment(player);
            // The attacker takes half the redirected amount, at most 12, and only when it
            // qualifies as an enemy within 8 blocks.
            if (source instanceof LivingEntity living && enemy(player, living, 8.0D)) {
                PowerDamage.tagged("hanged_man_4_black_knight", () -> living.hurtServer(player.level(),
                        player.damageSources().indirectMagic(player, player), (float)Math.min(12.0D, redirect * 0.50D)));
            }
            return;
        }
        event.setNewDamage((float)(amount * (1.0D - reduction)));
    }

    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        // While the armor is worn, melee attacks are cancelled and replaced by an ordinary slash.
        if (event.getEntity() instanceof ServerPlayer player && ARMORS.containsKey(player)) {
            event.setCanceled(true);
            slash(player, false);
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        // Only hits that actually removed health interrupt charging and aiming.
        if (event.getHealthDamage() <= 0F || !(event.getEntity() instanceof ServerPlayer player)) return;
        cancel(player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login clears any leftover state before the flock is recovered.
            clear(player);
            BlackKnightFlock.recover(player);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // Carries plate count and readiness ticks over to the new player entity; keys absent on
        // the original are left unset.
        for (String key : List.of("lotm_black_plates", "lotm_black_fracture_ready", "lotm_black_rebuild_ready"))
            if (event.getOriginal().getPersistentData().contains(key))
                event.getEntity().getPersistentData().put(key, event.getOriginal().getPersistentData().get(key).copy());
    }

    @SubscribeEvent
    public static void stopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // Iterates over a copy of the player list while each player is cleared.
        for (ServerPlayer player : List.copyOf(event.getServer().getPlayerList().getPlayers())) clear(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // Runs at lowest priority and skips cancelled deaths, so only deaths that actually happen
        // clear the state.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) clear(player);
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        // Entities loaded from disk with the visual flag are cancelled and discarded, so display
        // pieces saved in the world do not come back as orphans.
        if (event.loadedFromDisk() && event.getEntity().getPersistentData().getBooleanOr("lotm_black_knight_visual", false)) {
            event.setCanceled(true);
            event.getEntity().discard();
        }
    }

    private static void sound(ServerPlayer player, net.minecraft.sounds.SoundEvent sound) {
        // A null player argument sends the sound to every nearby client, including the acting
        // player.
        player.level().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, 1.0F, 0.65F);
    }

    private BlackKnightArts() {}
}
