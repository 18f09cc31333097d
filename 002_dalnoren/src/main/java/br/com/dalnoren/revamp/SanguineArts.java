/*
 * Implements a blood-reserve skill set built from three ids: a passive reserve with timed
 * self-healing, a short clawed dash, and a shadow shot that snares what it hits or, in its other
 * mode, hands off to MoonBond. Event handlers fill the reserve from cooked meat and from hard
 * melee hits on certain mobs, mark the time a player was last hurt, and cut healing on scarred
 * targets. Casting only arms state; the externally called per-player tick drives the dash, the
 * recovery pulses and the expiry of snares, scars, shots and ornaments. Per-player state, shots,
 * snares, scars and ornaments live only in memory, while the reserve, mode and timers sit in
 * player persistent data.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class SanguineArts {
    /**
     * Persistent-data keys: the reserve, the next tick recovery may start, the last tick the
     * player took health damage, the shot mode, a marker on spawned helper entities, and a
     * per-target tick before which blood cannot be drawn again.
     */
    private static final String BLOOD = "lotm_sanguine_blood", NEXT = "lotm_sanguine_next", HURT = "lotm_sanguine_hurt", MODE = "lotm_sanguine_mode", VISUAL = "lotm_sanguine_visual", DRAWN = "lotm_sanguine_drawn_until";
    private static final Identifier SPEED = key("sanguine_speed"), JUMP = key("sanguine_jump"), SNARE = key("sanguine_snare");
    /**
     * Pending dash: the tick it fires, the health at cast time (any drop below it aborts), and the
     * unit horizontal direction.
     */
    private record Prep(long until, float hp, Vec3 direction) {}
    /**
     * A live shadow shot; from is the caster's eye position at cast, used for the 16-block range
     * and line-of-sight checks, and until is the expiry tick.
     */
    private record Shot(ServerPlayer owner, RevampRuntime.Context context, Snowball body, Vec3 from, long until) {}
    /**
     * Seal is the display that follows the snared target; it may be null if creating it failed.
     */
    private record Restriction(ServerPlayer owner, LivingEntity target, RevampRuntime.Context context, long until, Display.ItemDisplay seal) {}
    /**
     * While until has not passed, the scarred entity heals at 75 percent of the normal amount.
     */
    private record Scar(ServerPlayer owner, long until) {}
    private record Ornament(ServerPlayer owner, Display.ItemDisplay body, long until) {}
    /**
     * Per-player runtime: stride, origin and steps drive the dash, struck limits it to one hit,
     * and pulses with nextPulse drive recovery healing.
     */
    private static final class State {
        final RevampRuntime.Context context; Prep prep; Vec3 stride, origin; int steps; boolean struck; long nextPulse; int pulses;
        State(ServerPlayer player) { this.context = RevampRuntime.Context.capture(player); }
    }
    /**
     * Players and targets are weak keys, so entries for unloaded entities can vanish without
     * cleanup; shots are keyed by projectile UUID so the impact event can find them.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();
    private static final Map<UUID, Shot> SHOTS = new HashMap<>();
    private static final Map<LivingEntity, Restriction> SNARES = new WeakHashMap<>();
    private static final Map<LivingEntity, Scar> SCARS = new WeakHashMap<>();
    private static final List<Ornament> ORNAMENTS = new ArrayList<>();
    private static Identifier key(String path) { return Identifier.fromNamespaceAndPath("lotm", path); }
    /**
     * Only these three ids are handled by cast; the first is passive and needs no casting.
     */
    public static Set<String> ids() { return Set.of("revamp_moon_sanguine", "revamp_moon_garras", "revamp_moon_sombras"); }
    public static void register() { NeoForge.EVENT_BUS.register(SanguineArts.class); }
    private static void say(ServerPlayer player, String path, Object... args) { player.sendSystemMessage(Component.translatable("lotm.sanguine." + path, args)); }
    private static boolean enabled(ServerPlayer player) { return RevampSupport.usable(player) && RevampModules.acquired(PlayerService.state(player), "revamp_moon_sanguine"); }
    /**
     * Drops and rebuilds the state when its captured context no longer matches the player,
     * clearing every effect tied to the old one first.
     */
    private static State state(ServerPlayer player) { State stored = STATES.get(player); if (stored != null && !stored.context.valid(player)) { clear(player); stored = null; } if (stored == null) { stored = new State(player); STATES.put(player, stored); } return stored; }
    /**
     * The stored value passes through SanguinePolicy.reserve on both read and write, so callers
     * never see or store a raw value.
     */
    public static int blood(ServerPlayer player) { return SanguinePolicy.reserve(player.getPersistentData().getIntOr(BLOOD, 0)); }
    private static void blood(ServerPlayer player, int amount) { player.getPersistentData().putInt(BLOOD, SanguinePolicy.reserve(amount)); }
    public static boolean busy(ServerPlayer player) { State stored = STATES.get(player); return stored != null && stored.prep != null; }
    /**
     * True while anything is in flight: a pending dash, remaining dash steps, remaining heal
     * pulses, or a live shot or snare owned by this player.
     */
    public static boolean sustained(ServerPlayer player) { State stored = STATES.get(player); return busy(player) || stored != null && (stored.steps > 0 || stored.pulses > 0) || SHOTS.values().stream().anyMatch(it -> it.owner == player) || SNARES.values().stream().anyMatch(it -> it.owner == player); }
    /**
     * Reapplies the modifier only when its amount changes; an amount of zero leaves it removed,
     * which is how the traits and snares are lifted.
     */
    private static void attribute(LivingEntity entity, Holder<Attribute> id, Identifier modifier, double amount, AttributeModifier.Operation operation) { AttributeInstance instance = entity.getAttribute(id); if (instance == null) return; AttributeModifier existing = instance.getModifier(modifier); if (existing != null && existing.amount() == amount) return; instance.removeModifier(modifier); if (amount != 0.0) instance.addTransientModifier(new AttributeModifier(modifier, amount, operation)); }
    /**
     * Both passive bonuses go through attribute, so the tick can call this every tick at little
     * cost; passing false removes them.
     */
    private static void traits(ServerPlayer player, boolean on) { attribute(player, Attributes.MOVEMENT_SPEED, SPEED, on ? 0.10 : 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); attribute(player, Attributes.JUMP_STRENGTH, JUMP, on ? 0.08 : 0.0, AttributeModifier.Operation.ADD_VALUE); }
    /**
     * A spot counts as shadow when its chunk is loaded, the player may act there, and the max
     * local raw brightness is 11 or less.
     */
    static boolean shadow(ServerPlayer player, Vec3 position) { BlockPos pos = BlockPos.containing(position); return player.level().hasChunkAt(pos) && WorldService.mayUse(player, pos) && player.level().getMaxLocalRawBrightness(pos) <= 11; }
    private static boolean doseFood(ItemStack stack) { return stack.is(Items.COOKED_BEEF) || stack.is(Items.COOKED_PORKCHOP) || stack.is(Items.COOKED_CHICKEN) || stack.is(Items.COOKED_MUTTON) || stack.is(Items.COOKED_RABBIT); }
    /**
     * Feeding goes through SanguinePolicy.fed; the reserve message is sent only when the amount
     * actually rose, so eating at full reserve says nothing.
     */
    @SubscribeEvent public static void ate(LivingEntityUseItemEvent.Finish event) { if (!(event.getEntity() instanceof ServerPlayer player) || !enabled(player) || !doseFood(event.getItem())) return; int before = blood(player); blood(player, SanguinePolicy.fed(before)); if (blood(player) > before) say(player, "reserve", blood(player), SanguinePolicy.CAPACITY); }
    private static boolean biological(LivingEntity entity) { EntityType<?> type = entity.getType(); return type == EntityTypes.SPIDER || type == EntityTypes.CAVE_SPIDER || type == EntityTypes.WITCH || type == EntityTypes.PILLAGER || type == EntityTypes.VINDICATOR || type == EntityTypes.RAVAGER || type == EntityTypes.HOGLIN || type == EntityTypes.PIGLIN || type == EntityTypes.PIGLIN_BRUTE || entity instanceof WildBeyonderEntity; }
    /**
     * Any real health damage to a player stamps the hurt tick, stops heal pulses, ends the dash
     * and, when a dash is pending, runs cancel, which also drops this player's snares, shots,
     * scars and ornaments.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post event) { if (event.getHealthDamage() <= 0.0F) return; if (event.getEntity() instanceof ServerPlayer player) { player.getPersistentData().putLong(HURT, RevampSupport.now(player)); State stored = STATES.get(player); if (stored != null) { stored.pulses = 0; endStride(player, stored); if (stored.prep != null) cancel(player); } }
        // Drawing blood needs a direct hit of at least 2 health from the player (so not from a
        // projectile) on one of the listed mobs or a wild beyonder that is an enemy within 4
        // blocks, an ordinary target, and in eye-to-eye sight.
        if (event.getHealthDamage() < 2.0F || !(event.getSource().getEntity() instanceof ServerPlayer player) || event.getSource().getDirectEntity() != player || !enabled(player) || !biological(event.getEntity()) || !ArcaneGeometry.enemy(player, event.getEntity(), 4) || !ArcaneGeometry.ordinaryTarget(player, event.getEntity()) || !ArcaneGeometry.line(player, player.getEyePosition(), event.getEntity().getEyePosition())) return;
        // The per-target lock of 12000 ticks is set only when blood is actually gained; at full
        // reserve the target stays unlocked and nothing changes. Each draw adds 2 before the
        // reserve policy is applied.
        CompoundTag tags = event.getEntity().getPersistentData(); if (tags.getLongOr(DRAWN, 0L) > RevampSupport.now(player)) return; if (blood(player) < SanguinePolicy.CAPACITY) { tags.putLong(DRAWN, RevampSupport.now(player) + 12_000L); blood(player, blood(player) + 2); say(player, "reserve", blood(player), SanguinePolicy.CAPACITY); } }
    /**
     * Uses the scar owner's clock and requires the owner alive and in the same level; heal 4
     * becomes 3.
     */
    @SubscribeEvent public static void healing(LivingHealEvent event) { Scar scar = SCARS.get(event.getEntity()); if (scar != null && scar.until > RevampSupport.now(scar.owner) && scar.owner.isAlive() && scar.owner.level() == event.getEntity().level()) event.setAmount(event.getAmount() * 0.75F); }
    /**
     * Only effects from rank 7 or lower count as removable, and purge applies the same cutoff.
     */
    public static boolean harmful(LivingEntity target, int rank) { return rank <= 7 && (SNARES.containsKey(target) || SCARS.containsKey(target)); }
    public static void purge(LivingEntity target, int rank) { if (rank > 7) return; Restriction snare = SNARES.get(target); if (snare != null) release(snare); SCARS.remove(target); }
    /**
     * Returns false only for ids outside this set; every handled id returns true even when
     * refused, after telling the player why.
     */
    public static boolean cast(ServerPlayer player, String id) { if (!ids().contains(id)) return false; if (id.equals("revamp_moon_sanguine")) return true; if (!ArcaneGeometry.canCast(player, id)) { RevampSupport.tell(player, "unavailable"); return true; }
        if (PlayerService.state(player).cooldownRemaining(id, RevampSupport.now(player)) > 0L) { RevampSupport.tell(player, "denied", "COOLDOWN"); return true; } State stored = state(player);
        // The dash needs an empty main hand and a look vector whose horizontal part is at least
        // 0.2 long (squared 0.04), so looking almost straight up or down is refused. Nothing is
        // charged yet; the cost is taken in tick when the 6-tick wind-up ends.
        if (id.equals("revamp_moon_garras")) { if (!player.getMainHandItem().isEmpty()) { say(player, "empty_hand"); return true; } if (stored.steps > 0 || stored.prep != null) { RevampSupport.tell(player, "unavailable"); return true; } Vec3 look = player.getLookAngle().multiply(1, 0, 1); if (look.lengthSqr() < 0.04) { say(player, "horizontal"); return true; } stored.prep = new Prep(RevampSupport.now(player) + 6, player.getHealth(), look.normalize()); SkillFeedback.begin(player, id, 6); return true; }
        // In the alternate mode the shot is replaced by MoonBond.nightCall, still only from
        // shadow.
        if (SanguinePolicy.mode(player.getPersistentData().getIntOr(MODE, 0))) { if (!shadow(player, player.position())) { say(player, "light"); return true; } MoonBond.nightCall(player, id); return true; }
        // The snowball is spawned first and discarded if the charge fails, so cost is taken only
        // for a shot that exists. It flies without gravity at 0.9 blocks per tick and lives 40
        // ticks; the marker makes any copy loaded from disk get discarded.
        if (!shadow(player, player.position())) { say(player, "light"); return true; } Snowball body = EntityTypes.SNOWBALL.create(player.level(), EntitySpawnReason.EVENT); if (body == null) return true; Vec3 origin = player.getEyePosition(); body.setOwner(player); body.setPos(origin.add(player.getLookAngle().scale(0.25))); body.setNoGravity(true); body.setItem(model("moon_night_knot")); body.setDeltaMovement(player.getLookAngle().scale(0.90)); body.getPersistentData().putBoolean(VISUAL, true); if (!player.level().addFreshEntity(body)) return true; if (!ArcaneGeometry.charge(player, id, RevampModules.get(id).cost())) { body.discard(); return true; } SHOTS.put(body.getUUID(), new Shot(player, stored.context, body, origin, RevampSupport.now(player) + 40)); SkillFeedback.success(player, id, origin); return true; }
    /**
     * Flips the stored mode: when SanguinePolicy.mode reads the current value as true it stores 0,
     * otherwise 1.
     */
    public static void secondary(ServerPlayer player, String id) { if (!id.equals("revamp_moon_sombras") || !ArcaneGeometry.canCast(player, id)) return; int mode = SanguinePolicy.mode(player.getPersistentData().getIntOr(MODE, 0)) ? 0 : 1; player.getPersistentData().putInt(MODE, mode); say(player, "mode", Component.translatable("lotm.sanguine.mode." + mode)); }
    /**
     * A stick whose item model is replaced by the given lotm model, used only as display art.
     */
    private static ItemStack model(String id) { ItemStack stack = new ItemStack(Items.STICK); stack.set(DataComponents.ITEM_MODEL, key(id)); return stack; }
    /**
     * Swaps the witch marker for this class's marker so that the load handler here discards the
     * display if it is ever read back from disk.
     */
    private static Display.ItemDisplay visual(ServerPlayer player, String id, Vec3 position) { Display.ItemDisplay body = WitchVisuals.create(player, "mirror", position, 0.70F, 0.70F, 0.70F); if (body != null) { body.getPersistentData().remove("lotm_witch_visual"); body.getPersistentData().putBoolean(VISUAL, true); body.getSlot(0).set(model(id)); } return body; }
    /**
     * Ornaments face the player's yaw and are removed by the tick after 10 ticks.
     */
    private static void ornament(ServerPlayer player, String id, Vec3 position) { Display.ItemDisplay body = visual(player, id, position); if (body != null) { body.setYRot(player.getYRot()); ORNAMENTS.add(new Ornament(player, body, RevampSupport.now(player) + 10)); } }
    /**
     * At most one hit per dash: struck is set only when the 6 damage landed and lowered health,
     * and only then is a 60-tick scar placed on the target.
     */
    private static void strike(ServerPlayer player, State state) { if (state.struck) return; LivingEntity target = ArcaneGeometry.target(player, state.stride, 3.10); if (target == null) return; float before = target.getHealth(); boolean landed = target.hurtServer(player.level(), player.level().damageSources().playerAttack(player), 6); if (!landed || target.getHealth() >= before) return; state.struck = true; SCARS.put(target, new Scar(player, RevampSupport.now(player) + 60)); SkillFeedback.impact(player, "revamp_moon_garras", target, before - target.getHealth()); ornament(player, "moon_claw_arc", target.position().add(0, 0.90, 0)); }
    /**
     * Rejects the step when the swept box's average edge length exceeds 8, or when any block it
     * covers is unloaded, outside the world border, or not usable by the player.
     */
    private static boolean stepAllowed(ServerPlayer player, Vec3 delta) { AABB swept = player.getBoundingBox().expandTowards(delta).inflate(0.01); if (swept.getSize() > 8.0) return false; for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(swept.minX, swept.minY, swept.minZ), BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ))) if (!player.level().hasChunkAt(pos) || !player.level().getWorldBorder().isWithinBounds(pos) || !WorldService.mayUse(player, pos)) return false; return true; }
    /**
     * Removing the shot first means a projectile resolves at most once; the event is canceled and
     * the body discarded on every path. A snare needs a live enemy within 17 blocks, hit within 16
     * blocks of the cast point, in sight of it and standing in shadow. It cuts total speed by 85
     * percent for 24 ticks and sets a 124-tick resist, leaving 100 ticks after release during
     * which the target cannot be snared again.
     */
    @SubscribeEvent public static void impact(ProjectileImpactEvent event) { Shot shot = SHOTS.remove(event.getEntity().getUUID()); if (shot == null) return; event.setCanceled(true); shot.body.discard(); ServerPlayer player = shot.owner; Vec3 location = event.getRayTraceResult().getLocation(); if (!shot.context.valid(player) || !RevampModules.acquired(PlayerService.state(player), "revamp_moon_sombras") || RevampSupport.now(player) > shot.until || location.distanceToSqr(shot.from) > 256.0 || !ArcaneGeometry.allowed(player, shot.from, location)) return; if (!(event.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.getEntity() instanceof LivingEntity target) || !ArcaneGeometry.enemy(player, target, 17) || !ArcaneGeometry.ordinaryTarget(player, target) || !ArcaneGeometry.line(player, shot.from, target.getEyePosition()) || !shadow(player, target.position())) return; if (SNARES.containsKey(target) || target.getPersistentData().getLongOr("lotm_moon_snare_resist", 0L) > RevampSupport.now(player)) return; attribute(target, Attributes.MOVEMENT_SPEED, SNARE, -0.85, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); target.getPersistentData().putLong("lotm_moon_snare_resist", RevampSupport.now(player) + 124); SNARES.put(target, new Restriction(player, target, shot.context, RevampSupport.now(player) + 24, visual(player, "moon_night_knot", target.position().add(0, 0.10, 0)))); SkillFeedback.success(player, "revamp_moon_sombras", target.position()); say(player, "snared", target.getDisplayName()); }
    /**
     * Zero amount removes the slow modifier; the seal removal and map removal follow so the snare
     * is fully forgotten.
     */
    private static void release(Restriction restriction) { attribute(restriction.target, Attributes.MOVEMENT_SPEED, SNARE, 0.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); WitchVisuals.remove(restriction.seal); SNARES.remove(restriction.target); }
    // Takes back the stride's push only while the velocity still looks like it.
    private static void endStride(ServerPlayer player, State state) { if (state.stride != null) { Vec3 velocity = player.getDeltaMovement(); double forward = velocity.dot(state.stride); Vec3 off = velocity.multiply(1, 0, 1).subtract(state.stride.scale(forward)); if (Math.abs(forward - 0.50) < 0.12 && off.lengthSqr() < 0.0144) { player.setDeltaMovement(velocity.subtract(state.stride.scale(forward))); player.syncVelocity = true; } } state.steps = 0; state.stride = null; state.origin = null; }
    /**
     * Expects to run every tick for each player; losing the module clears everything, and the
     * passive bonuses are reapplied each call.
     */
    public static void tick(ServerPlayer player) { State stored = STATES.get(player); if (stored != null && !stored.context.valid(player)) { clear(player); stored = null; } if (!enabled(player)) { clear(player); return; } if (stored == null) stored = state(player); traits(player, true);
        // The wind-up aborts on losing the preconditions or any health drop; when it finishes, a
        // failed charge simply ends it without a dash. A successful one arms 8 steps and tries a
        // strike from the starting position at once.
        if (stored.prep != null) { Prep prep = stored.prep; if (!canPrepare(player) || player.getHealth() < prep.hp) cancel(player); else if (RevampSupport.now(player) >= prep.until) { stored.prep = null; CastingFocus.clear(player); if (ArcaneGeometry.charge(player, "revamp_moon_garras", RevampModules.get("revamp_moon_garras").cost())) { stored.stride = prep.direction; stored.origin = player.position(); stored.steps = 8; stored.struck = false; strike(player, stored); player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true); SkillFeedback.success(player, "revamp_moon_garras", player.position()); } } }
        // A dash whose steps have just run out is ended here so its leftover push can be taken
        // back. Each step sets horizontal velocity to 0.5 blocks per tick and keeps vertical
        // speed, so 8 steps cover about 4 blocks; it stops early on water, lava, mounts, blocked
        // or forbidden space, or once 4 blocks (16 squared) from the origin.
        if (stored.steps == 0 && stored.stride != null) endStride(player, stored); if (stored.steps > 0) { Vec3 delta = stored.stride.scale(0.50); if (!canPrepare(player) || player.isPassenger() || player.isInWater() || player.isInLava() || player.position().distanceToSqr(stored.origin) >= 16.0 || !stepAllowed(player, delta) || !player.level().noCollision(player, player.getBoundingBox().move(delta))) endStride(player, stored); else { stored.steps--; strike(player, stored); Vec3 vertical = player.getDeltaMovement(); player.setDeltaMovement(delta.x, vertical.y, delta.z); player.syncVelocity = true; if (RevampSupport.now(player) % 2 == 0) ArcaneGeometry.particles(player, player.position().add(0, 0.30, 0), player.position().subtract(delta).add(0, 0.30, 0), 0xB73657); } }
        long now = RevampSupport.now(player); CompoundTag tags = player.getPersistentData();
        // A player never hurt reads a hurt tick of -80, so the time since hurt is now plus 80.
        // When SanguinePolicy.recovery allows it, 4 pulses are armed and the next window is pushed
        // out by RECOVERY_INTERVAL.
        if (stored.pulses == 0 && now >= tags.getLongOr(NEXT, 0) && SanguinePolicy.recovery(player.getHealth(), player.getMaxHealth(), player.getFoodData().getFoodLevel(), blood(player), now - tags.getLongOr(HURT, -80))) { stored.pulses = 4; stored.nextPulse = now; tags.putLong(NEXT, now + SanguinePolicy.RECOVERY_INTERVAL); }
        // Each pulse trades 1 blood and a mana spend for 1 health; full health, empty reserve,
        // food 6 or lower, a recent hurt or a failed spend stop the remaining pulses. Four pulses
        // at most restore 4 health for 4 blood.
        if (stored.pulses > 0 && now >= stored.nextPulse) { if (player.getHealth() >= player.getMaxHealth() || blood(player) < 1 || player.getFoodData().getFoodLevel() <= 6 || now - tags.getLongOr(HURT, -80) < SanguinePolicy.RECOVERY_WAIT || !RevampSupport.spend(player, RevampModules.referenceCost(7, 1))) stored.pulses = 0; else { float before = player.getHealth(); blood(player, blood(player) - 1); player.heal(1.0F); SkillFeedback.healing(player, "revamp_moon_sanguine", player, player.getHealth() - before); ornament(player, "moon_blood_seal", player.position().add(0, 0.10, 0)); stored.pulses--; stored.nextPulse = now + SanguinePolicy.PULSE_INTERVAL; } }
        // Iterates a copy because release removes entries. A snare ends early when the target
        // dies, changes level, leaves shadow or stops being an enemy within 24 blocks; otherwise
        // the seal follows it, turning 6 degrees per tick, with dust every 6 ticks.
        for (Restriction restriction : List.copyOf(SNARES.values())) { if (restriction.owner != player) continue; if (!restriction.context.valid(player) || !restriction.target.isAlive() || restriction.target.level() != player.level() || now >= restriction.until || !shadow(player, restriction.target.position()) || !ArcaneGeometry.enemy(player, restriction.target, 24)) { release(restriction); continue; } if (restriction.seal != null) { restriction.seal.setPos(restriction.target.position().add(0, 0.10, 0)); restriction.seal.setYRot(now * 6); } if (now % 6 == 0) player.level().sendParticles(new DustParticleOptions(0x583957, 0.70F), restriction.target.getX(), restriction.target.getY() + 0.10, restriction.target.getZ(), 4, 0.25, 0.05, 0.25, 0.0); }
        // Scars are only expired from their owner's tick; cancel and clear remove them when the
        // owner leaves.
        for (Map.Entry<LivingEntity, Scar> entry : List.copyOf(SCARS.entrySet())) { if (entry.getValue().owner == player && (now >= entry.getValue().until || !entry.getKey().isAlive() || entry.getKey().level() != player.level())) SCARS.remove(entry.getKey()); }
        // Shots that outlive 40 ticks, fly past 16 blocks, leave the allowed path or lose their
        // context are discarded without any effect.
        for (Shot active : List.copyOf(SHOTS.values())) { if (active.owner == player && (!active.context.valid(player) || active.body.isRemoved() || active.body.level() != player.level() || now >= active.until || active.body.position().distanceToSqr(active.from) > 256.0 || !ArcaneGeometry.allowed(player, active.from, active.body.position()))) { active.body.discard(); SHOTS.remove(active.body.getUUID()); } }
        for (Ornament ornament : List.copyOf(ORNAMENTS)) { if (ornament.owner == player && (now >= ornament.until || ornament.body.isRemoved() || ornament.body.level() != player.level())) { WitchVisuals.remove(ornament.body); ORNAMENTS.remove(ornament); } } }
    /**
     * Both the wind-up and every dash step require this, including an empty main hand and no
     * active spell silence.
     */
    private static boolean canPrepare(ServerPlayer player) { return enabled(player) && player.getMainHandItem().isEmpty() && !player.isSleeping() && !RevampLaw.blocks(player, "revamp_moon_garras") && !RevampTransfers.blocked(player, "revamp_moon_garras") && player.getPersistentData().getLongOr("lotm_spell_silence_until", 0) <= RevampSupport.now(player); }
    /**
     * Ends every effect this player owns: the pending dash (with feedback), the stride, pulses,
     * snares, shots, scars and ornaments.
     */
    public static void cancel(ServerPlayer player) { State stored = STATES.get(player); if (stored != null) { if (stored.prep != null) { stored.prep = null; CastingFocus.clear(player); SkillFeedback.cancel(player, "revamp_moon_garras", "lotm.sanguine.interrupted"); } endStride(player, stored); stored.pulses = 0; } for (Restriction restriction : List.copyOf(SNARES.values())) if (restriction.owner == player) release(restriction); for (Shot shot : List.copyOf(SHOTS.values())) if (shot.owner == player) { shot.body.discard(); SHOTS.remove(shot.body.getUUID()); } SCARS.entrySet().removeIf(entry -> entry.getValue().owner == player); for (Ornament ornament : List.copyOf(ORNAMENTS)) if (ornament.owner == player) { WitchVisuals.remove(ornament.body); ORNAMENTS.remove(ornament); } }
    /**
     * Also removes the passive speed and jump bonuses, and drops the state so the next tick builds
     * a fresh one.
     */
    public static void clear(ServerPlayer player) { cancel(player); STATES.remove(player); traits(player, false); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    /**
     * Effects of the old entity are cleared, while the reserve, mode, next recovery tick and last
     * hurt tick are copied onto the new one; blood-draw locks live on targets and are untouched.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { if (event.getOriginal() instanceof ServerPlayer original) clear(original); for (String key : List.of(BLOOD, MODE)) event.getEntity().getPersistentData().putInt(key, event.getOriginal().getPersistentData().getIntOr(key, 0)); for (String key : List.of(NEXT, HURT)) event.getEntity().getPersistentData().putLong(key, event.getOriginal().getPersistentData().getLongOr(key, 0)); }
    /**
     * Any helper snowball or display carrying the marker is refused when read from disk, since the
     * maps that would manage it are in memory only.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent event) { if (event.loadedFromDisk() && event.getEntity().getPersistentData().getBooleanOr(VISUAL, false)) { event.setCanceled(true); event.getEntity().discard(); } }
    /**
     * Clears only players belonging to the server that stopped.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { for (ServerPlayer player : List.copyOf(STATES.keySet())) if (player.level().getServer() == event.getServer()) clear(player); }
    /**
     * Reports the reserve, capacity, mode as 0 or 1, and the ticks until recovery may start again,
     * never below zero.
     */
    public static void snapshot(ServerPlayer player, JsonObject out) { if (!RevampModules.acquired(PlayerService.state(player), "revamp_moon_sanguine")) return; JsonObject signs = new JsonObject(); signs.addProperty("blood", blood(player)); signs.addProperty("capacity", SanguinePolicy.CAPACITY); signs.addProperty("mode", SanguinePolicy.mode(player.getPersistentData().getIntOr(MODE, 0)) ? 1 : 0); signs.addProperty("recoveryWait", Math.max(0, player.getPersistentData().getLongOr(NEXT, 0) - RevampSupport.now(player))); out.add("sanguine", signs); }
    private SanguineArts() {}
}
