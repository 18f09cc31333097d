/*
 * Runs a per-player wolf transformation on the server. cast stores a preparing Form in FORMS, and
 * tick turns it into the active form after 60 ticks, provided hold keeps arriving and the space
 * and cost checks pass. While active, tick handles expiry, upkeep every 20 ticks, claw sweeps,
 * scheduled leaps and landings, which claw, howl and leap only arm through Form fields. sync
 * broadcasts the form state as JSON, and clientShape keeps a client-side set that the size handler
 * reads to swap the hitbox. clear undoes modifiers, size and focus, and is the single exit used by
 * every failure path.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Incomplete wolf form: a channelled transformation with claw and bite sweeps, a howl, a leap with a landing
 * impact, and reversion on expiry, upkeep failure or loss of control.
 */
public final class NightWolf {
    /**
     * Fixed modifier ids, so that modifier() can remove the previous instance before adding and
     * never stacks two copies.
     */
    private static final Identifier SPEED = Identifier.fromNamespaceAndPath("lotm", "night_wolf_stride");
    private static final Identifier ARMOR = Identifier.fromNamespaceAndPath("lotm", "night_wolf_hide");
    /**
     * Per-player state; every time field is a tick from RevampSupport.now, and attackAt and leapAt
     * use 0 to mean nothing pending. active stays false through the 60-tick preparation, and hit
     * records the targets already struck by the current swing.
     */
    static final class Form {
        final RevampRuntime.Context context;
        final long start;
        long held;
        long until;
        long upkeep;
        long attackAt;
        long attackReady;
        long howlReady;
        long leapAt;
        long leapReady;
        long phaseUntil;
        boolean active;
        boolean ground;
        boolean leaping;
        int combo;
        String phase = "transform";
        Vec3 aim;
        Vec3 leapAim;
        final Set<UUID> hit = new HashSet<>();

        Form(ServerPlayer player) {
            context = RevampRuntime.Context.capture(player);
            start = RevampSupport.now(player);
            held = start;
        }
    }
    /**
     * Keyed weakly by player object, so an entry does not keep a player reachable on its own.
     */
    static final Map<ServerPlayer, Form> FORMS = new WeakHashMap<>();
    /**
     * UUIDs that this client was told are in wolf form; read by size() on the client side only.
     */
    private static final Set<UUID> CLIENT = new HashSet<>();
    public static EntityDimensions dimensions() {
        // The wolf box is 5 wide and 3 tall; the same box is tested for free space before
        // transforming and at each leap landing candidate.
        return EntityDimensions.scalable(5.0F, 3.0F).withEyeHeight(2.2F);
    }
    public static void clientShape(LivingEntity entity, boolean active) {
        // Set add and remove return true only on an actual change, so dimensions are refreshed
        // only when the state flips.
        if (active ? CLIENT.add(entity.getUUID()) : CLIENT.remove(entity.getUUID())) entity.refreshDimensions();
    }
    public static void resetClient() { CLIENT.clear(); }
    public static boolean active(ServerPlayer player) { Form form = FORMS.get(player); return form != null && form.active; }
    public static boolean preparing(ServerPlayer player) { Form form = FORMS.get(player); return form != null && !form.active; }
    /**
     * Acts as a toggle: casting while any Form exists, preparing or active, ends it instead. Every
     * failed precondition gives the same "wolf_space" message, and the 60-tick focus matches the
     * activation delay in tick.
     */
    public static void cast(ServerPlayer player) {
        if (FORMS.containsKey(player)) { clear(player); return; }
        if (!NightwatcherArts.permitted(player, "darkness_4_incomplete_wolf") || PlayerService.channeling(player)
            || player.isPassenger() || player.isInWater()
            || PlayerService.state(player).cooldownRemaining("darkness_4_incomplete_wolf", RevampSupport.now(player)) > 0L
            || !player.level().noCollision(player, dimensions().makeBoundingBox(player.position()))) {
            NightwatcherArts.say(player, "wolf_space"); return;
        }
        Form form = new Form(player); FORMS.put(player, form);
        CastingFocus.begin(player, 60, 0.25); sync(player, form);
    }
    /**
     * Must keep arriving during preparation; tick abandons the form once more than 25 ticks pass
     * without a call.
     */
    public static void hold(ServerPlayer player) { Form form = FORMS.get(player); if (form != null && !form.active) form.held = RevampSupport.now(player); }
    public static void release(ServerPlayer player) { if (preparing(player)) clear(player); }
    /**
     * A preparing form is removed outright, while an active one survives but loses any pending
     * sweep and scheduled leap.
     */
    static void cancelPreparation(ServerPlayer player) {
        if (preparing(player)) clear(player);
        Form form = FORMS.get(player); if (form != null) { form.leapAt = 0; form.attackAt = 0; }
    }
    /**
     * The value 0 only removes the modifier. Armor is added as flat points, while other attributes
     * are scaled on the total, so 0.35 movement speed means ×1.35.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, Identifier id, double value) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) return;
        instance.removeModifier(id);
        if (value != 0.0) instance.addTransientModifier(new AttributeModifier(id, value, attribute == Attributes.ARMOR
            ? AttributeModifier.Operation.ADD_VALUE : AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
    static void tick(ServerPlayer player) {
        Form form = FORMS.get(player); if (form == null) return;
        if (!form.context.valid(player) || !NightwatcherArts.permitted(player, "darkness_4_incomplete_wolf")) { clear(player); return; }
        if (!form.active) {
            // For example, with held at 100, tick 126 exceeds the 25-tick grace and clears the
            // form.
            if (RevampSupport.now(player) - form.held > 25L) { clear(player); return; }
            // Space and cost are checked again at activation because the player may have moved or
            // lost resources during preparation.
            if (RevampSupport.now(player) - form.start >= 60L) {
                if (!player.level().noCollision(player, dimensions().makeBoundingBox(player.position()))
                    || !NightwatcherArts.pay(player, "darkness_4_incomplete_wolf", NightwatcherConfig.wolfCost())) { clear(player); return; }
                // Upkeep first falls due 20 ticks after activation, which is also when the speed
                // modifier is first applied.
                form.active = true; form.until = RevampSupport.now(player) + NightwatcherConfig.wolfTicks();
                form.upkeep = RevampSupport.now(player) + 20L; CastingFocus.clear(player); player.refreshDimensions();
                modifier(player, Attributes.ARMOR, ARMOR, 8.0); animation(player, form, "land", 15);
            } else if (RevampSupport.now(player) % 10L == 0L) sync(player, form);
            return;
        }
        if (RevampSupport.now(player) >= form.until) { clear(player); return; }
        if (RevampSupport.now(player) >= form.upkeep) {
            form.upkeep = RevampSupport.now(player) + 20L;
            if (!NightwatcherArts.maintain(player, NightwatcherConfig.wolfUpkeep())) { clear(player); return; }
            OccultState state = OccultService.state(player);
            // Strain grows with total time since cast: 700 ticks in gives 0.25 + 700/1400 = 0.75
            // per upkeep.
            state.strain(0.25 + (RevampSupport.now(player) - form.start) / 1400.0, RevampSupport.now(player));
            OccultService.save(player, state);
            if (state.uncontrolled() || state.sanity <= 0) { clear(player); return; }
            // Reapplied on each upkeep, so the bonus follows whether the player is currently in
            // darkness.
            modifier(player, Attributes.MOVEMENT_SPEED, SPEED, NightwatcherArts.dark(player) ? 0.35 : 0.15);
        }
        // sweep runs on every tick of the swing but only hits on offsets 2 to 8; the swing is
        // closed after 10 ticks.
        if (form.attackAt > 0L) { sweep(player, form); if (RevampSupport.now(player) - form.attackAt >= 10L) form.attackAt = 0L; }
        if (form.leapAt > 0L && RevampSupport.now(player) >= form.leapAt) {
            form.leapAt = 0L;
            // The launch needs the player still grounded after the crouch delay, and the path
            // check covers twice leapAim, one fifth of the planned jump.
            if (player.onGround() && ArcaneGeometry.allowed(player, player.position(), player.position().add(form.leapAim.scale(2)))) {
                player.setDeltaMovement(form.leapAim.scale(0.95).add(0.0, 1.05, 0.0)); player.syncVelocity = true;
                form.leaping = true; player.resetFallDistance(); animation(player, form, "jump", 25);
            }
        }
        if (form.leaping) {
            Vec3 next = player.position().add(player.getDeltaMovement());
            // The move is previewed one tick ahead; if it is not allowed, horizontal and upward
            // motion are dropped and only falling is kept.
            if (!ArcaneGeometry.allowed(player, player.position(), next)) {
                player.setDeltaMovement(0.0, Math.min(0.0, player.getDeltaMovement().y), 0.0); player.syncVelocity = true;
            }
            player.resetFallDistance();
            if (player.onGround() && !form.ground) { land(player, form); form.leaping = false; }
        }
        // Runs on every touchdown, including the one that just triggered land().
        if (player.onGround() && !form.ground) animation(player, form, "land", 12);
        form.ground = player.onGround();
        if (RevampSupport.now(player) % 10L == 0L) sync(player, form);
    }
    /**
     * Combo steps 1, 2, 0, so presses cycle claw_right, bite, claw_left. The aim is flattened to
     * horizontal, and clearing hit lets each swing strike a target once.
     */
    static void claw(ServerPlayer player) {
        Form form = FORMS.get(player);
        if (form == null || !form.active || RevampSupport.now(player) < form.attackReady
            || !NightwatcherArts.permitted(player, "darkness_4_incomplete_wolf")) return;
        form.attackReady = RevampSupport.now(player) + 18L;
        form.attackAt = RevampSupport.now(player);
        form.combo = (form.combo + 1) % 3;
        form.aim = player.getLookAngle().multiply(1, 0, 1).normalize(); form.hit.clear();
        animation(player, form, form.combo == 2 ? "bite" : form.combo == 0 ? "claw_left" : "claw_right", 12);
    }
    private static void sweep(ServerPlayer player, Form form) {
        // Claws sweep 130 degrees over offsets 2 to 8, mirrored by combo, for example offset 5
        // gives -65 + 3 × 130/6 = 0, straight ahead. The bite stays at 0 degrees.
        int tick = (int) (RevampSupport.now(player) - form.attackAt);
        if (tick < 2 || tick > 8) return;
        double angle = form.combo == 2 ? 0.0 : Math.toRadians((form.combo == 0 ? 1 : -1) * (-65.0 + (tick - 2) * 130 / 6.0));
        Vec3 direction = form.aim.yRot((float) angle);
        // Claws reach 4.8 blocks and the bite 4.0, measured from 1.1 above the feet, and the ray
        // is cut short at the first solid block.
        Vec3 origin = player.position().add(0, 1.1, 0), end = origin.add(direction.scale(form.combo == 2 ? 4.0 : 4.8));
        BlockHitResult block = player.level().clip(new ClipContext(origin, end, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, player)); if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        for (LivingEntity target : player.level().getEntitiesOfClass(LivingEntity.class, new AABB(origin, end).inflate(0.45),
            candidate -> NightwatcherArts.enemy(player, candidate, 6.0))) {
            // Because hit spans the whole swing, one swing damages at most 12 distinct targets.
            if (form.hit.size() >= 12) break;
            // Being inside the broad AABB is not enough; the segment must cross the target's
            // slightly enlarged box and have a clear line to its centre.
            if (!form.hit.contains(target.getUUID()) && target.getBoundingBox().inflate(0.35).clip(origin, end).isPresent()
                && ArcaneGeometry.line(player, origin, target.getBoundingBox().getCenter())) {
                form.hit.add(target.getUUID());
                // Knockback is applied only when the hurt call reports damage, with the
                // player-minus-target offset as direction.
                if (PowerDamage.hurt(player, "darkness_4_incomplete_wolf", target, form.combo == 2 ? 15.0F : 12.0F))
                    target.knockback(0.65, player.getX() - target.getX(), player.getZ() - target.getZ(),
                        player.damageSources().playerAttack(player), 0.0F);
            }
        }
    }
    static void howl(ServerPlayer player) {
        Form form = FORMS.get(player);
        // The 15-point spend is evaluated last, so nothing is spent when an earlier check fails.
        if (form == null || !form.active || RevampSupport.now(player) < form.howlReady || !NightwatcherArts.permitted(player, "darkness_4_incomplete_wolf") || !RevampSupport.spend(player, 15)) return;
        form.howlReady = RevampSupport.now(player) + 160L; animation(player, form, "howl", 35);
        player.level().playSound(null, player.blockPosition(), SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("lotm", "nightwatcher_howl")),
            SoundSource.PLAYERS, 1.0F, 0.8F);
        int[] count = new int[] { 0 };
        // Candidates come from a box 14 out and qualify as enemies within 16, or as requiem
        // targets within 16 blocks (256 = 16²), each needing eye-to-eye sight.
        player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(14.0),
                candidate -> (NightwatcherArts.enemy(player, candidate, 16.0) || player.distanceToSqr(candidate) <= 256.0 && BlackKnightShadows.requiemTarget(player, candidate))
                    && ArcaneGeometry.line(player, player.getEyePosition(), candidate.getEyePosition()))
            .forEach(target -> {
                // Only the first 24 matches receive the requiem; the rest are iterated and
                // skipped.
                if (count[0]++ < 24) NightmareArts.requiem(player, target, 80);
            });
        MentalPowers.soothe(player, 4);
    }
    static void leap(ServerPlayer player) {
        Form form = FORMS.get(player);
        if (form == null || !form.active || RevampSupport.now(player) < form.leapReady || form.leapAt > 0L || !player.onGround()
            || !NightwatcherArts.permitted(player, "darkness_4_incomplete_wolf") || player.isPassenger()) return;
        // A near-vertical look leaves a short or zero vector after flattening, and the 0.9 check
        // rejects it.
        Vec3 horizontal = player.getLookAngle().multiply(1, 0, 1).normalize();
        if (horizontal.lengthSqr() < 0.9) return;
        BlockHitResult block = ArcaneGeometry.block(player, player.getLookAngle(), 14.0);
        // Aims at the looked-at block within 14 blocks, or otherwise 12 blocks straight ahead.
        Vec3 target = block.getType() == HitResult.Type.BLOCK ? block.getLocation() : player.position().add(horizontal.scale(12.0));
        Vec3 landing = null;
        // Scans from 3 blocks above to 4 below the player's height at the target column and keeps
        // the first spot that fits. That spot must be 3 to 15 blocks away (9 and 225 squared),
        // loaded and on a sturdy floor, with room for the wolf box.
        for (int dy = 3; dy >= -4 && landing == null; dy--) {
            BlockPos pos = BlockPos.containing(target.x, player.getY() + dy, target.z);
            Vec3 candidate = Vec3.atBottomCenterOf(pos);
            if (candidate.distanceToSqr(player.position()) < 9.0 || candidate.distanceToSqr(player.position()) > 225.0
                || !player.level().hasChunkAt(pos)
                || !player.level().getBlockState(pos.below()).isFaceSturdy(player.level(), pos.below(), Direction.UP)
                || !ArcaneGeometry.allowed(player, player.position(), candidate)
                || !player.level().noCollision(player, dimensions().makeBoundingBox(candidate))) continue;
            boolean passage = true;
            // Probes nine points 2 blocks up and up to 2 out around the spot, so the wolf's width
            // can pass over the landing.
            for (int dx = -2; dx <= 2; dx += 2) for (int dz = -2; dz <= 2; dz += 2)
                passage &= ArcaneGeometry.allowed(player, candidate, candidate.add(dx, 2.0, dz));
            if (passage && ArcaneGeometry.line(player, player.position().add(0, 2.0, 0), candidate.add(0, 2.0, 0))) landing = candidate;
        }
        if (landing == null) { NightwatcherArts.say(player, "leap_blocked"); return; }
        // Paid only after a landing is found, so a blocked leap costs nothing.
        if (!RevampSupport.spend(player, 12)) return;
        form.leapReady = RevampSupport.now(player) + 140L; form.leapAt = RevampSupport.now(player) + 12L;
        // Stores a tenth of the horizontal offset: a landing 10 blocks east gives (1, 0, 0),
        // launched as velocity (0.95, 1.05, 0).
        form.leapAim = landing.subtract(player.position()).multiply(1, 0, 1).scale(0.1);
        animation(player, form, "crouch", 12);
    }

    private static void land(ServerPlayer player, Form form) {
        int[] count = new int[] { 0 };
        // Hits enemies within 2 blocks of the player's box that have a clear line from 1 block
        // above the feet; 8 damage, up to 12 targets.
        player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(2.0),
                candidate -> NightwatcherArts.enemy(player, candidate, 5.0)
                    && ArcaneGeometry.line(player, player.position().add(0, 1.0, 0), candidate.getBoundingBox().getCenter()))
            .forEach(target -> {
                if (count[0]++ >= 12) return;
                if (PowerDamage.hurt(player, "darkness_4_incomplete_wolf", target, 8.0F))
                    target.knockback(0.9, player.getX() - target.getX(), player.getZ() - target.getZ(),
                        player.damageSources().playerAttack(player), 0.0F);
            });
        animation(player, form, "land", 16);
    }
    /**
     * Until phaseUntil passes, sync reports this phase instead of one derived from movement.
     */
    private static void animation(ServerPlayer player, Form form, String phase, int duration) {
        form.phase = phase; form.phaseUntil = RevampSupport.now(player) + duration; sync(player, form);
    }
    private static void sync(ServerPlayer player, Form form) {
        JsonObject data = new JsonObject(); data.addProperty("form", true); data.addProperty("entity", player.getId());
        data.addProperty("uuid", player.getUUID().toString()); data.addProperty("wolf", form != null && form.active);
        // Precedence runs revert (no form), transform (preparing), timed phase, jump when
        // airborne, crouch, run, then walk.
        data.addProperty("phase", form == null ? "revert" : !form.active ? "transform"
            : form.phaseUntil > RevampSupport.now(player) ? form.phase : !player.onGround() ? "jump"
                : player.isShiftKeyDown() ? "crouch" : player.isSprinting() ? "run" : "walk");
        // Preparation progress rises from 0 to 1 over 60 ticks, for example 30 ticks in gives 0.5.
        data.addProperty("progress", form == null ? 1.0 : form.active ? 1.0
            : Math.clamp((RevampSupport.now(player) - form.start) / 60.0, 0.0, 1.0));
        // Sent to the player and to others in the same level within 160 blocks (25600 = 160²).
        for (ServerPlayer other : player.level().players()) if (other == player || other.distanceToSqr(player) < 25600.0)
            NightwatcherNetwork.send(other, data.toString());
    }
    static void clear(ServerPlayer player) {
        // Removing the entry first makes active() false, so the refreshDimensions below restores
        // the normal size.
        Form form = FORMS.remove(player); if (form == null) return;
        CastingFocus.clear(player);
        modifier(player, Attributes.MOVEMENT_SPEED, SPEED, 0.0); modifier(player, Attributes.ARMOR, ARMOR, 0.0);
        player.refreshDimensions(); player.resetFallDistance();
        // The long cooldown and the exhaustion apply only when the transformation had completed.
        if (form.active) { NightwatcherArts.cooldown(player, "darkness_4_incomplete_wolf", 2400); player.getFoodData().addExhaustion(3.0F); }
        sync(player, null);
    }
    /**
     * Iterates over a copy because clear removes entries from FORMS.
     */
    static void stop() { for (ServerPlayer player : List.copyOf(FORMS.keySet())) clear(player); }
    /**
     * The client reads the synced UUID set and the server reads FORMS; sneaking lowers the eye
     * height to 1.95.
     */
    @SubscribeEvent public static void size(EntityEvent.Size event) {
        boolean wolf = event.getEntity().level().isClientSide() ? CLIENT.contains(event.getEntity().getUUID())
            : event.getEntity() instanceof ServerPlayer player && active(player);
        if (wolf) event.setNewSize(event.getEntity().isShiftKeyDown() ? dimensions().withEyeHeight(1.95F) : dimensions());
    }
    @SubscribeEvent public static void jump(LivingEvent.LivingJumpEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && active(player)) {
            player.setDeltaMovement(player.getDeltaMovement().add(0.0, 0.35, 0.0)); player.syncVelocity = true;
        }
    }
    /**
     * Any health damage during preparation interrupts it, while an active wolf only plays a short
     * hurt phase.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0 || !(event.getEntity() instanceof ServerPlayer player)) return;
        Form form = FORMS.get(player); if (form == null) return;
        if (!form.active) clear(player); else animation(player, form, "hurt", 8);
    }
    @SubscribeEvent public static void fall(LivingIncomingDamageEvent event) {
        // Fall damage is cut to 30%, so 10 becomes 3.
        if (event.getEntity() instanceof ServerPlayer player && active(player) && event.getSource().is(DamageTypeTags.IS_FALL))
            event.setAmount(event.getAmount() * 0.3F);
    }
    private NightWolf() {}
}
