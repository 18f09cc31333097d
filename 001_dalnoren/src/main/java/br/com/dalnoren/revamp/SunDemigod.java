/*
 * Runs two sustained powers for a player on the server: a holy armor that drains spirituality on a
 * timer and absorbs damage, and a holy spear that can be swung, charged and thrown, then flies,
 * strikes and comes back. Each active player gets a State in STATES. The cast method and the
 * right-click handlers create or change that State, tick advances upkeep and any thrown Flight,
 * and clear tears everything down. A State is tied to the epoch and dimension seen when it was
 * made, and valid rejects it once either changes or the player can no longer act. Event handlers
 * clear the State on death, login, logout, dimension change, container opening and tossing the
 * temporary item, and carry the terrain flag across player clones.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.server.SunProgression;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SunDemigod {
    /**
     * Per-player record of which powers are up. The epoch and dimension are snapshots taken at
     * creation that valid compares against later, so a reset or a dimension change invalidates the
     * whole record.
     */
    private static final class State {
        final long epoch;
        final String dimension;
        boolean armor;
        boolean spear;
        /**
         * Time of the last armor upkeep charge, in RevampSupport.now units; tick charges again
         * once 20 units have passed since this value.
         */
        long upkeep;
        /**
         * Earliest time the next spear melee hit may land; attack sets it 20 units ahead after
         * each hit.
         */
        long melee;
        /**
         * Non-null only while the spear is thrown; many spear checks treat a non-null flight as
         * "spear is away" and refuse to act.
         */
        Flight flight;

        State(ServerPlayer player) {
            epoch = PlayerService.state(player).epoch();
            dimension = player.level().dimension().identifier().toString();
            upkeep = RevampSupport.now(player);
        }
    }

    /**
     * A thrown spear's position, motion and limits, advanced one step per tick by flight until it
     * is caught or ended.
     */
    private static final class Flight {
        Vec3 at;
        Vec3 velocity;
        final Vec3 origin;
        final double range;
        final float damage;
        boolean returning;
        int age;
        Display.ItemDisplay model;

        /**
         * Quality runs from 0 to 1. At quality 0 the speed is 1.3 per tick, the range is 20 and
         * the damage is 14. At quality 1 they are 2.8, 64 and 36. At quality 0.5 they are 2.05, 42
         * and 25.
         */
        Flight(ServerPlayer player, double quality) {
            // Starts 0.7 blocks in front of the eyes so the first collision step does not begin
            // inside the thrower.
            at = player.getEyePosition().add(player.getLookAngle().scale(0.7));
            // Origin is kept fixed so the outbound range check measures straight-line distance
            // from the throw point, not the path length.
            origin = at;
            velocity = player.getLookAngle().scale(1.3 + 1.5 * quality);
            range = 20.0 + 44.0 * quality;
            damage = (float) (14.0 + 22.0 * quality);
            model = DawnVisuals.create(
                    player,
                    "holy_spear",
                    at,
                    0.9F,
                    0.9F,
                    0.9F);
        }
    }

    /**
     * Weak keys let an entry go away once the ServerPlayer object is no longer referenced
     * elsewhere; tick and clear also remove entries explicitly.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.register(SunDemigod.class);
    }

    /**
     * True if any of the three sources reports activity, so a player counts as active even with no
     * State here while MiniSun or HolyEquipment still reports itself active.
     */
    public static boolean active(ServerPlayer player) {
        return STATES.containsKey(player) || HolyEquipment.active(player) || MiniSun.active(player);
    }

    /**
     * The stored flag means "terrain off" and defaults to false, so terrain breaking is on unless
     * the player has turned it off.
     */
    public static boolean terrain(ServerPlayer player) {
        return !player.getPersistentData().getBooleanOr("lotm_holy_terrain_off", false);
    }

    public static void toggleTerrain(ServerPlayer player) {
        // Writing the current terrain() value into the "off" key flips it: with terrain on, true
        // is stored and terrain() then returns false, and the reverse.
        player.getPersistentData().putBoolean("lotm_holy_terrain_off", terrain(player));
        OccultService.sync(player, false, "");
        PlayerService.sync(player, "");
    }

    private static void say(ServerPlayer player, String key) {
        player.sendSystemMessage(Component.translatable("lotm.holy." + key));
    }

    /**
     * Every condition must hold. A false result makes callers clear the State rather than keep
     * using it.
     */
    private static boolean valid(ServerPlayer player, State state) {
        return player.isAlive()
                && !player.isSpectator()
                && DemigodAbilities.acquired(PlayerService.state(player))
                && state.epoch == PlayerService.state(player).epoch()
                && state.dimension.equals(player.level().dimension().identifier().toString())
                && RevampSupport.usable(player);
    }

    static boolean pay(ServerPlayer player, double amount) {
        CharacterState characterState = PlayerService.state(player);
        // The 1.0E-7 slack lets a balance that is a rounding hair below the cost still pay; for
        // example, 39.99999995 covers a cost of 40.
        if (characterState.spirituality() + 1.0E-7 < amount) {
            say(player, "empty");
            return false;
        }
        // The spend can still be refused by CharacterState after the balance check; in that case
        // nothing is saved and no message is sent.
        if (!characterState.spendSpirituality(amount).allowed()) {
            return false;
        }
        PlayerService.save(player, characterState);
        return true;
    }

    /**
     * The cooldown end is set to now plus amount through extendCooldown. Players who have not
     * acquired the demigod abilities are skipped silently.
     */
    static void cooldown(ServerPlayer player, String ability, int amount) {
        CharacterState characterState = PlayerService.state(player);
        if (!DemigodAbilities.acquired(characterState)) {
            return;
        }
        characterState.extendCooldown(ability, RevampSupport.now(player) + amount);
        PlayerService.save(player, characterState);
    }

    /**
     * Returns false only for an unknown ability; every other path returns true, meaning the
     * request was handled even when it was refused with a message. The order of checks matters:
     * mini sun goes out first, then dismissals run before canUse so armor and spear can always be
     * put away, and only then are availability, a stale state, an in-flight spear and the cooldown
     * checked.
     */
    public static boolean cast(ServerPlayer player, String ability) {
        if (DemigodAbilities.get(ability) == null) {
            return false;
        }

        State state = STATES.get(player);

        // Mini sun is passed straight to MiniSun and bypasses every check and state change below.
        if (ability.equals("sun_4_mini_sun")) {
            MiniSun.cast(player);
            return true;
        }
        // Casting armor while it is up turns it off, which also starts its 200-unit cooldown in
        // endArmor.
        if (state != null && ability.equals("sun_4_holy_armor") && state.armor) {
            endArmor(player, state);
            return true;
        }
        // Crouching dismisses the spear.
        if (state != null && ability.equals("sun_4_holy_spear") && player.isShiftKeyDown()) {
            endSpear(player, state);
            return true;
        }
        if (!canUse(player, ability)) {
            say(player, "unavailable");
            return true;
        }

        // A stale State is dropped through clear, which also runs endArmor and endSpear, so a new
        // State is built below.
        if (state != null && !valid(player, state)) {
            clear(player);
            state = null;
        }
        // Casting the spear while it is thrown only recalls it; flight then homes it back to the
        // player.
        if (state != null && ability.equals("sun_4_holy_spear") && state.flight != null) {
            state.flight.returning = true;
            return true;
        }
        if (state != null && ability.equals("sun_4_holy_spear") && state.spear) {
            say(player, "spear_on");
            return true;
        }
        if (PlayerService.state(player).cooldownRemaining(ability, RevampSupport.now(player)) > 0L) {
            say(player, "cooldown");
            return true;
        }

        // HolyEquipment.recover runs before the new State exists, so the temporary equipment is
        // handed back before a fresh start.
        if (state == null) {
            HolyEquipment.recover(player);
            state = new State(player);
            STATES.put(player, state);
        }

        if (ability.equals("sun_4_holy_armor")) {
            // Armor costs 40 spirituality up front. Its upkeep clock starts now, so the first
            // 4-point drain comes 20 units later.
            if (!pay(player, 40.0)) {
                return true;
            }
            HolyEquipment.armor(player);
            state.armor = true;
            state.upkeep = RevampSupport.now(player);
            say(player, "armor_on");
            burstVisual(player, player.position().add(0.0, 1.0, 0.0), 0.8);
        } else if (!state.spear) {
            if (!pay(player, 25.0)) {
                return true;
            }
            HolyEquipment.spear(player);
            state.spear = true;
            say(player, "spear_on");
        }

        PlayerService.sync(player, "");
        return true;
    }

    /**
     * Shared gate for starting or using powers. The player must have acquired the abilities, be
     * usable, not be channeling, carry nothing on the cursor, be past any stored spell-silence
     * time, and not be blocked by RevampLaw or RevampTransfers.
     */
    static boolean canUse(ServerPlayer player, String ability) {
        return DemigodAbilities.acquired(PlayerService.state(player))
                && RevampSupport.usable(player)
                && !PlayerService.channeling(player)
                && player.containerMenu.getCarried().isEmpty()
                && player.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) <= RevampSupport.now(player)
                && !RevampLaw.blocks(player, ability)
                && !RevampTransfers.blocked(player, ability);
    }

    /**
     * Returns true whenever the main-hand item is the holy spear, so the caller cancels the
     * vanilla interaction even when the throw is refused. Only when every server check passes, or
     * on the non-server side, does it start item use so the release event can later measure the
     * charge.
     */
    private static boolean useSpear(PlayerInteractEvent event) {
        if (event.getHand() != InteractionHand.MAIN_HAND || !HolyEquipment.spearItem(event.getItemStack())) {
            return false;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            State state = STATES.get(player);
            // A spear item in hand without a matching valid spear State is stray equipment, so
            // clear runs to recover it.
            if (state == null || !state.spear || !valid(player, state)) {
                clear(player);
                return true;
            }
            if (state.flight != null) {
                return true;
            }
            if (!canUse(player, "sun_4_holy_spear")) {
                say(player, "unavailable");
                return true;
            }
            if (!HolyEquipment.handIntact(player, false)) {
                endSpear(player, state);
                return true;
            }
            if (PlayerService.state(player).cooldownRemaining("sun_4_holy_spear", RevampSupport.now(player)) > 0L) {
                say(player, "cooldown");
                return true;
            }
            // This is only a pre-check against the 20 spirituality the throw will cost; the actual
            // payment happens in releaseSpear.
            if (PlayerService.state(player).spirituality() < 20.0) {
                say(player, "empty");
                return true;
            }
        }
        if (!event.getEntity().isUsingItem()) {
            event.getEntity().startUsingItem(event.getHand());
        }
        return true;
    }

    /**
     * Repeats every use-time check because the state may have changed during the charge. At least
     * 10 ticks of charge are required, and the throw costs 20 spirituality and starts a 60-unit
     * cooldown.
     */
    public static boolean releaseSpear(ServerPlayer player, ItemStack stack, int charged) {
        State state = STATES.get(player);
        if (charged < 10 || state == null || !state.spear || state.flight != null
                || !HolyEquipment.spearItem(stack)
                || !valid(player, state)
                || !canUse(player, "sun_4_holy_spear")
                || !HolyEquipment.handIntact(player, false)
                || PlayerService.state(player).cooldownRemaining("sun_4_holy_spear", RevampSupport.now(player)) > 0L) {
            return false;
        }
        if (!pay(player, 20.0)) {
            return false;
        }

        // Charge maps linearly onto quality between 10 and 30 ticks: 10 gives 0, 20 gives 0.5, and
        // 30 or more is capped at 1.
        double quality = Math.min(1.0, Math.max(0.0, (charged - 10) / 20.0));
        state.flight = new Flight(player, quality);
        HolyEquipment.thrown(player);
        cooldown(player, "sun_4_holy_spear", 60);
        // Throw pitch rises with quality, from 0.85 at quality 0 to 1.25 at quality 1.
        sound(player, player.position(), SoundEvents.TRIDENT_THROW.value(), 1.0F, 0.85F + (float) quality * 0.4F);
        PlayerService.sync(player, "");
        return true;
    }

    /**
     * The three right-click handlers share useSpear and report SUCCESS so the hand action counts
     * as done once the spear logic has taken the click.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (useSpear(event)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Letting go of the charged spear throws it: the use ends with its remaining duration, so the
     * ticks charged are the use duration less what remains.
     */
    @SubscribeEvent
    public static void release(LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            releaseSpear(player, event.getItem(), event.getItem().getUseDuration(player) - event.getDuration());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (useSpear(event)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (useSpear(event)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Returns early if the armor is already off, so repeated calls neither restore the armor twice
     * nor restart the 200-unit cooldown.
     */
    private static void endArmor(ServerPlayer player, State state) {
        if (!state.armor) {
            return;
        }
        state.armor = false;
        HolyEquipment.restoreArmor(player);
        cooldown(player, "sun_4_holy_armor", 200);
    }

    /**
     * Each part acts only if it is active: a charging use is stopped, a thrown model is removed,
     * and the spear is restored with a 60-unit cooldown. Any combination therefore tears down
     * cleanly.
     */
    private static void endSpear(ServerPlayer player, State state) {
        if (HolyEquipment.spearItem(player.getUseItem())) {
            player.stopUsingItem();
        }
        if (state.flight != null) {
            DawnVisuals.remove(state.flight.model);
            state.flight = null;
        }
        if (state.spear) {
            state.spear = false;
            HolyEquipment.restoreSpear(player);
            cooldown(player, "sun_4_holy_spear", 60);
        }
    }

    /**
     * The State is removed from the map before armor and spear are ended, so nothing else sees a
     * half-torn-down entry. HolyEquipment.recover runs even when no State existed.
     */
    public static void clear(ServerPlayer player) {
        MiniSun.clear(player);
        State state = STATES.remove(player);
        if (state != null) {
            endArmor(player, state);
            endSpear(player, state);
        }
        HolyEquipment.recover(player);
    }

    /**
     * Order per tick: MiniSun, then validity, then armor upkeep and visuals, then the spear hand
     * check, then flight. The entry is removed once neither power remains.
     */
    public static void tick(ServerPlayer player) {
        MiniSun.tick(player);
        State state = STATES.get(player);
        // Without a State, any equipment HolyEquipment still reports as active is recovered.
        if (state == null) {
            if (HolyEquipment.active(player)) {
                HolyEquipment.recover(player);
            }
            return;
        }
        if (!valid(player, state)) {
            clear(player);
            return;
        }

        if (state.armor) {
            if (!HolyEquipment.armorIntact(player)) {
                endArmor(player, state);
            } else if (RevampSupport.now(player) - state.upkeep >= 20L) {
                state.upkeep = RevampSupport.now(player);
                if (!pay(player, 4.0)) {
                    endArmor(player, state);
                }
            }
            if (state.armor) {
                armorVisual(player, state);
            }
        }
        // The flag passed to handIntact tells it whether the spear is currently thrown, since the
        // hand is expected to be empty then.
        if (state.spear && !HolyEquipment.handIntact(player, state.flight != null)) {
            endSpear(player, state);
        }
        if (state.flight != null) {
            flight(player, state);
        }
        if (!state.armor && !state.spear) {
            STATES.remove(player);
        }
    }

    private static void armorVisual(ServerPlayer player, State state) {
        // Shows the aura only on every 12th tick of the player's life, to keep the particle
        // traffic low.
        if (player.tickCount % 12 == 0) {
            Vec3 center = player.position().add(0.0, 1.0, 0.0);
            player.level().sendParticles(
                    new DustParticleOptions(0xFFE29A, 0.65F),
                    center.x,
                    center.y,
                    center.z,
                    3,
                    0.35,
                    0.6,
                    0.35,
                    0.01);
        }
    }

    /**
     * A valid target is anyone other than the caster who is alive, not a spectator, not friendly
     * and inside an area the caster may use. It must also be a monster, a player the caster may
     * harm, or a mob currently targeting the caster.
     */
    private static boolean enemy(ServerPlayer player, LivingEntity target) {
        return target != player
                && target.isAlive()
                && !target.isSpectator()
                && !RevampSupport.friendly(player, target)
                && WorldService.mayUse(player, target.blockPosition())
                && (target instanceof Enemy
                || target instanceof ServerPlayer other
                && player.canHarmPlayer(other)
                || target instanceof Mob mob && mob.getTarget() == player);
    }

    /**
     * Health is read before and after the hit, so impact feedback fires only when health actually
     * dropped, with the amount lost. A blocked or cancelled hit reports nothing.
     */
    private static void damage(ServerPlayer player, LivingEntity target, float amount) {
        float before = target.getHealth();
        PowerDamage.tagged("sun_4_holy_spear", () ->
                target.hurtServer(player.level(), player.damageSources().indirectMagic(player, player), amount));
        if (target.getHealth() < before) {
            SkillFeedback.impact(player, "sun_4_holy_spear", target, before - target.getHealth());
        }
    }

    /**
     * Advances the thrown spear one step. It ends outright after 160 ticks or when farther than
     * 128 blocks from the player (16384 is 128 squared). Otherwise it either homes back to the
     * hand or flies forward, then updates the model and the trail particles.
     */
    private static void flight(ServerPlayer player, State state) {
        Flight holy = state.flight;
        holy.age++;
        if (holy.age > 160 || holy.at.distanceToSqr(player.position()) > 16384.0) {
            endSpear(player, state);
            return;
        }

        if (holy.returning) {
            Vec3 hand = player.getEyePosition().add(0.0, -0.35, 0.0);
            Vec3 remaining = hand.subtract(holy.at);
            // The spear is caught once it comes within 2.2 of a point 0.35 below the eyes. The
            // homing speed is also 2.2 per tick, so it cannot overshoot that radius in one step.
            if (remaining.length() < 2.2) {
                DawnVisuals.remove(holy.model);
                state.flight = null;
                HolyEquipment.returned(player);
                sound(player, hand, SoundEvents.TRIDENT_RETURN, 0.7F, 1.3F);
                return;
            }
            holy.velocity = remaining.normalize().scale(2.2);
            holy.at = holy.at.add(holy.velocity);
        } else {
            Vec3 next = holy.at.add(holy.velocity);
            // A segment that ArcaneGeometry refuses turns the spear around without moving it this
            // tick.
            if (!ArcaneGeometry.allowed(player, holy.at, next)) {
                holy.returning = true;
                return;
            }
            BlockHitResult blockHit = player.level().clip(new ClipContext(
                    holy.at,
                    next,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            // The segment is cut at the first solid block so entities behind a wall cannot be hit.
            Vec3 end = blockHit.getType() == HitResult.Type.MISS
                    ? next
                    : blockHit.getLocation();
            LivingEntity hitTarget = null;
            // Starting nearest at the full segment length keeps only entity hits before the
            // segment end. Each closer hit shortens end, so the first enemy along the path wins.
            double nearest = holy.at.distanceToSqr(end);
            for (LivingEntity candidate : player.level().getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(holy.at, end).inflate(0.5),
                    entity -> enemy(player, entity))) {
                // Entity boxes are widened by 0.18, and the search box by 0.5, so a thin spear
                // path still hits small targets.
                var clip = candidate.getBoundingBox().inflate(0.18).clip(holy.at, end);
                if (clip.isPresent() && clip.get().distanceToSqr(holy.at) < nearest) {
                    nearest = clip.get().distanceToSqr(holy.at);
                    hitTarget = candidate;
                    end = clip.get();
                }
            }
            holy.at = end;
            if (hitTarget != null) {
                damage(player, hitTarget, holy.damage);
                burstVisual(player, end, 1.0);
                holy.returning = true;
            } else if (blockHit.getType() != HitResult.Type.MISS) {
                explode(player, end, blockHit.getDirection());
                holy.returning = true;
            } else {
                // Only a miss adds gravity of 0.025 per tick. The spear turns back at tick 55 or
                // once it is range away from the throw origin, compared in squares; for example,
                // range 42 means 1764.
                holy.velocity = holy.velocity.add(0.0, -0.025, 0.0);
                if (holy.age >= 55 || holy.origin.distanceToSqr(holy.at) >= holy.range * holy.range) {
                    holy.returning = true;
                }
            }
        }

        if (holy.model != null) {
            Vec3 direction = holy.velocity;
            // Yaw and pitch come from the velocity, and 90 degrees is subtracted from pitch to
            // tilt the model. Moving straight along +z gives yaw 0 and pitch -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(
                    direction.y,
                    Math.sqrt(direction.x * direction.x + direction.z * direction.z))) - 90.0F;
            DawnVisuals.update(holy.model, "holy_spear", holy.at, yaw, pitch);
        }
        player.level().sendParticles(
                new DustParticleOptions(0xFFD45A, 0.8F),
                holy.at.x,
                holy.at.y,
                holy.at.z,
                2,
                0.06,
                0.06,
                0.06,
                0.01);
    }

    /**
     * A spear block impact. Enemies within 6 take 24 × (1 − 0.65 × distance / 6) damage: 24 at the
     * center, 16.2 at 3 and 8.4 at 6. Each is pushed 0.9 outward with 0.3 lift. With terrain on,
     * blocks are then broken.
     */
    static void explode(ServerPlayer player, Vec3 hit, Direction face) {
        // The center is moved 0.1 off the struck face so the particles and the line-of-sight
        // checks start outside the block.
        Vec3 center = hit.add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.1));
        burstVisual(player, center, 6.0);
        sound(player, center, SoundEvents.GENERIC_EXPLODE.value(), 1.6F, 1.15F);

        List<LivingEntity> targets = player.level().getEntitiesOfClass(
                LivingEntity.class,
                new AABB(center, center).inflate(6.0),
                entity -> enemy(player, entity));
        targets.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(center)));
        // Only the 24 nearest candidates are processed. The box query reaches the box corners, so
        // each target's distance is checked again against 6.
        for (LivingEntity target : targets.stream().limit(24).toList()) {
            double distance = target.position().distanceTo(center);
            if (distance <= 6.0 && ArcaneGeometry.line(player, center, target.getBoundingBox().getCenter())) {
                damage(player, target, (float) (24.0 * (1.0 - 0.65 * distance / 6.0)));
                Vec3 push = target.position().subtract(center).normalize().scale(0.9);
                target.setDeltaMovement(target.getDeltaMovement().add(push.x, 0.3, push.z));
                // syncVelocity makes the server send the changed motion to clients.
                target.syncVelocity = true;
            }
        }
        if (!terrain(player)) {
            return;
        }

        // Collects the cells of the 7×7×7 cube around the hit whose centers lie within 3 blocks (a
        // squared distance of at most 9), sorted nearest-first. Up to 96 are then broken.
        List<BlockPos> cells = new ArrayList<>();
        BlockPos origin = BlockPos.containing(hit);
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-3, -3, -3), origin.offset(3, 3, 3))) {
            if (Vec3.atCenterOf(pos).distanceToSqr(hit) <= 9.0) {
                cells.add(pos.immutable());
            }
        }
        cells.sort(Comparator.comparingDouble(pos -> Vec3.atCenterOf(pos).distanceToSqr(hit)));
        int removed = 0;
        for (BlockPos pos : cells) {
            if (removed >= 96) {
                break;
            }
            if (player.level().hasChunkAt(pos)
                    && player.level().getWorldBorder().isWithinBounds(pos)
                    && WorldService.mayUse(player, pos)) {
                BlockState state = player.level().getBlockState(pos);
                // Air, block entities, unbreakable blocks (negative destroy speed) and blocks with
                // explosion resistance of 1200 or more are skipped. A block counts toward the 96
                // only if destroyBlock reports success, and that call drops items.
                if (!state.isAir()
                        && !state.hasBlockEntity()
                        && !(state.getDestroySpeed(player.level(), pos) < 0.0F)
                        && !(state.getBlock().getExplosionResistance() >= 1200.0F)
                        && ArcaneGeometry.mayRemove(player, pos)
                        && player.level().destroyBlock(pos, true, player)) {
                    removed++;
                }
            }
        }
    }

    private static void burstVisual(ServerPlayer player, Vec3 center, double size) {
        player.level().sendParticles(
                ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFD45A),
                center.x,
                center.y,
                center.z,
                1,
                0.0,
                0.0,
                0.0,
                0.0);
        player.level().sendParticles(
                ParticleTypes.END_ROD,
                center.x,
                center.y,
                center.z,
                24,
                0.2,
                0.2,
                0.2,
                0.2);
        // 40 points at π/20 steps form one full circle of radius size, slightly above the center.
        for (int index = 0; index < 40; index++) {
            double angle = index * Math.PI / 20.0;
            Vec3 point = center.add(Math.cos(angle) * size, 0.08, Math.sin(angle) * size);
            player.level().sendParticles(
                    new DustParticleOptions(0xFFD45A, 1.2F),
                    point.x,
                    point.y,
                    point.z,
                    1,
                    0.0,
                    0.0,
                    0.0,
                    0.0);
        }
    }

    private static void sound(
            ServerPlayer player,
            Vec3 at,
            SoundEvent sound,
            float volume,
            float pitch) {
        // A null player argument sends the sound to everyone nearby, the caster included.
        player.level().playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * Lowest priority lets the armor see the damage after other handlers have changed it. Damage
     * that bypasses invulnerability passes through untouched.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void protect(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getNewDamage() <= 0.0F
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return;
        }
        State state = STATES.get(player);
        if (state == null || !state.armor || !valid(player, state) || !HolyEquipment.armorIntact(player)) {
            return;
        }
        CharacterState characterState = PlayerService.state(player);
        // Up to 90% of the damage is blocked, at 2 spirituality per point blocked. With 10 damage
        // and 6 spirituality, prevented is min(9, 3) = 3, the spend is 6, and 7 damage goes
        // through.
        double prevented = Math.min(event.getNewDamage() * 0.9, characterState.spirituality() / 2.0);
        if (prevented > 0.0) {
            double remaining = prevented * 2.0;
            // The spend is made in chunks of at most 200. If any chunk is refused, the method
            // returns before saving and before reducing the damage.
            while (remaining > 0.0) {
                double cost = Math.min(200.0, remaining);
                if (!characterState.spendSpirituality(cost).allowed()) {
                    return;
                }
                remaining -= cost;
            }
            PlayerService.save(player, characterState);
            event.setNewDamage((float) (event.getNewDamage() - prevented));
            if (event.getSource().getEntity() instanceof LivingEntity attacker) {
                SunProgression.absorbed(player, attacker, prevented);
            }
            player.level().sendParticles(
                    ParticleTypes.END_ROD,
                    player.getX(),
                    player.getY() + 1.0,
                    player.getZ(),
                    6,
                    0.4,
                    0.6,
                    0.4,
                    0.03);
        }
        // The armor ends once spirituality falls below 0.01, even when nothing was blocked this
        // hit.
        if (characterState.spirituality() < 0.01) {
            endArmor(player, state);
        }
    }

    /**
     * Every attack while holding a temporary holy item is cancelled, so vanilla damage never
     * applies. Only a spear that is held, not thrown, can deal its own 18-damage hit to a visible
     * enemy within 4, at most once per 20 time units.
     */
    @SubscribeEvent
    public static void attack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !HolyEquipment.temporary(player.getMainHandItem())) {
            return;
        }
        event.setCanceled(true);
        State state = STATES.get(player);
        if (state != null
                && state.spear
                && state.flight == null
                && valid(player, state)
                && state.melee <= RevampSupport.now(player)
                && event.getTarget() instanceof LivingEntity target
                && enemy(player, target)
                && RevampSupport.visible(player, target, 4.0)) {
            state.melee = RevampSupport.now(player) + 20L;
            damage(player, target, 18.0F);
            burstVisual(player, target.getBoundingBox().getCenter(), 0.45);
        }
    }

    /**
     * The dropped temporary item is cancelled and its entity discarded, then the thrower's powers
     * are cleared so the equipment is recovered.
     */
    @SubscribeEvent
    public static void toss(ItemTossEvent event) {
        if (HolyEquipment.temporary(event.getEntity().getItem())) {
            event.setCanceled(true);
            event.getEntity().discard();
            if (event.getPlayer() instanceof ServerPlayer player) {
                clear(player);
            }
        }
    }

    /**
     * Highest priority runs the clear before other death handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void container(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Copies only the terrain setting onto the new player entity, so a player's choice survives
     * respawns.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        event.getEntity().getPersistentData().putBoolean(
                "lotm_holy_terrain_off",
                event.getOriginal().getPersistentData().getBooleanOr("lotm_holy_terrain_off", false));
    }

    /**
     * The class is used only through its static members.
     */
    private SunDemigod() {
    }
}
