/*
 * Runs a player's shadow abilities: timed regions (bind, cage, corrode, pressure), an invisible
 * zombie copy called depravation, short-lived shard visuals, and the expulsion of an intruder
 * hosted by the caster. command validates, charges and then creates a region or starts a 40-tick
 * preparation. tick is run per caster and does all later work in a fixed order: the preparation,
 * then the regions, then the copy, then the shards. Event handlers and the public queries scan the
 * shared STATES map to find regions, knots and copies owned by other players, and clear tears all
 * of a caster's entities down.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Corrupted shadow arts: ground-shadow binding, cages, corrosive and pressure regions,
 * depravation copies and expulsion of intruders.
 */
public final class BlackKnightShadows {
    /**
     * One State per caster, held with weak keys. Lookups that must not create an entry use get;
     * state() creates one on demand.
     */
    private static final Map<ServerPlayer, State> STATES = new WeakHashMap<>();

    private BlackKnightShadows() {
    }

    /**
     * prepare holds the game tick at which the copy spawns, and 0 means no preparation. born and
     * paid are timestamps for the copy's lifetime and its upkeep. expelled makes the copy turn on
     * its own caster.
     */
    private static final class State {
        final RevampRuntime.Context context;
        long prepare;
        Vec3 origin;
        final List<Region> regions = new ArrayList<>();
        Zombie depravation;
        Display.ItemDisplay body;
        long born;
        long paid;
        boolean expelled;
        final List<Shard> shards = new ArrayList<>();

        State(ServerPlayer player) {
            // tick clears every ability of the caster once this captured context stops being valid
            // for the player.
            context = RevampRuntime.Context.capture(player);
        }
    }

    /**
     * A falling visual fragment; until is its spawn tick plus 20, and tick derives the shard's
     * elapsed time from it.
     */
    private record Shard(Display.ItemDisplay model, Vec3 origin, Vec3 velocity, long until) {
    }

    /**
     * caught maps each held entity to its last in-bounds position, which tick snaps it back to.
     * Integrity starts at 40 and drains from light, escapes, hits and held targets; tick removes
     * the region once it reaches 0.
     */
    static final class Region {
        final String mode;
        final Vec3 at;
        final long until;
        final LivingEntity target;
        final double radius;
        final Map<LivingEntity, Vec3> caught = new LinkedHashMap<>();
        final List<Entity> models = new ArrayList<>();
        Interaction knot;
        double integrity = 40.0;

        Region(String mode, Vec3 at, long until, LivingEntity target, double radius) {
            this.mode = mode;
            this.at = at;
            this.until = until;
            this.target = target;
            this.radius = radius;
        }

        /**
         * Only discards the visuals; the caller must also drop the region from State.regions.
         */
        void remove() {
            models.forEach(Entity::discard);
            if (knot != null) knot.discard();
        }
    }

    /**
     * Creates the State lazily, so even read-only callers such as options leave an entry behind.
     */
    static State state(ServerPlayer caster) {
        return STATES.computeIfAbsent(caster, State::new);
    }

    public static boolean preparing(ServerPlayer caster) {
        State s = STATES.get(caster);
        return s != null && s.prepare > 0L;
    }

    /**
     * True while anything of this caster still needs ticking: a preparation, a copy, a region or a
     * shard.
     */
    public static boolean active(ServerPlayer caster) {
        State s = STATES.get(caster);
        return s != null && (s.prepare > 0L || s.depravation != null || !s.regions.isEmpty() || !s.shards.isEmpty());
    }

    /**
     * Bind is possible only on a visible enemy within 20 blocks that stands on the ground above a
     * sturdy block found by support.
     */
    static boolean shadow(ServerPlayer caster, LivingEntity target) {
        return BlackKnightArts.enemy(caster, target, 20.0) && target.onGround()
                && !target.isInvisible() && support(caster, target.position()) != null;
    }

    /**
     * Scans the three blocks below the block holding the position, e.g. feet at y=64 checks 63,
     * 62, 61. An unloaded or disallowed block ends the scan with null, even when a sturdy block
     * lies further down.
     */
    private static BlockPos support(ServerPlayer caster, Vec3 at) {
        BlockPos foot = BlockPos.containing(at);
        for (int i = 0; i < 3; i++) {
            BlockPos p = foot.below(i + 1);
            if (!caster.level().hasChunkAt(p) || !WorldService.mayUse(caster, p)) return null;
            if (caster.level().getBlockState(p).isFaceSturdy(caster.level(), p, Direction.UP)) return p;
        }
        return null;
    }

    static boolean darkFloor(ServerPlayer caster, BlockPos floor) {
        // The light check is made on the block above the floor, where the region's entities stand,
        // and must be below 10.
        return ArcaneGeometry.floor(caster, floor)
                && caster.level().getMaxLocalRawBrightness(floor.above()) < 10;
    }

    static List<VirtualPersonaArchive.Persona> intrusions(ServerPlayer caster) throws IOException {
        return VirtualPersonaArchive.get(caster.level().getServer()).hosted(caster.getUUID());
    }

    /**
     * Returns the infection only when it is alive, uses the error_4_parasitism skill and its host
     * body is at the "hidden" stage; in any other case it returns null.
     */
    private static InfectedArchive.Infection shallowParasite(ServerPlayer caster) throws IOException {
        InfectedArchive archive = InfectedArchive.get(caster.level().getServer());
        InfectedArchive.Infection infection = archive.find(caster.getUUID());
        return infection != null && !infection.dead()
                && infection.skill().equals("error_4_parasitism")
                && archive.stage(infection.body()).equals("hidden")
                ? infection : null;
    }

    private static boolean recognizes(ServerPlayer caster) throws IOException {
        // Expulsion needs the acquired module plus at least one hosted persona or a shallow
        // parasite.
        return RevampModules.acquired(PlayerService.state(caster), "revamp_hanged_man_segredo")
                && (!intrusions(caster).isEmpty() || shallowParasite(caster) != null);
    }

    static void options(ServerPlayer caster, LivingEntity target, BlockPos floor, JsonObject data) throws IOException {
        // Each property reports whether an action is currently offered; the terrain value is the
        // caster's current toggle.
        data.addProperty("terrain", caster.getPersistentData().getBooleanOr("lotm_black_terrain", false));
        data.addProperty("target", target == null ? "" : target.getDisplayName().getString());
        data.addProperty("bind", shadow(caster, target));
        data.addProperty("tide", darkFloor(caster, floor));
        // Depravation is offered only while no copy exists and no preparation is running.
        data.addProperty("depravation", state(caster).depravation == null && state(caster).prepare == 0L);
        data.addProperty("expel", recognizes(caster));
    }

    static void command(ServerPlayer caster, String action, LivingEntity target, BlockPos floor) throws IOException {
        // The permission check comes first, so an unpermitted caster gets no message and no state
        // change.
        if (!BlackKnightArts.permitted(caster, "hanged_man_4_corrupted_shadows")) return;
        State state = state(caster);
        // The cap of three regions applies only to region-creating actions; depravation, expel and
        // terrain are unaffected.
        if (state.regions.size() >= 3 && Set.of("bind", "cage", "corrode", "pressure").contains(action)) {
            BlackKnightArts.say(caster, "region_limit");
            return;
        }
        if (action.equals("bind")) {
            // The payment is taken before the contest, so a resisted bind still costs its price.
            if (!shadow(caster, target) || RevampSupport.looked(caster, 20.0) != target
                    || !BlackKnightArts.pay(caster, "hanged_man_4_corrupted_shadows", 30.0, 60)) return;
            if (!contest(caster, target)) {
                BlackKnightArts.say(caster, "resisted");
                return;
            }
            // Duration is 100 plus 20 per rank of the target above the caster, clamped to 30..200
            // ticks. Example: target rank 7 and caster rank 4 give 160; target 2 and caster 5 give
            // 40.
            create(caster, state, "bind", target.position(), target, 0.6,
                    Math.clamp(100 + (BlackKnightArts.rank(target) - BlackKnightArts.rank(caster)) * 20, 30, 200));
        } else if (Set.of("cage", "corrode", "pressure").contains(action)) {
            // The checks run in order, so payment is taken only after darkness, line of sight to
            // 0.6 above the floor centre and the whole area have passed.
            if (!darkFloor(caster, floor)
                    || !ArcaneGeometry.line(caster, caster.getEyePosition(), Vec3.atCenterOf(floor).add(0, 0.6, 0))
                    || !regionAllowed(caster, floor, 3)
                    || !BlackKnightArts.pay(caster, "hanged_man_4_corrupted_shadows", 40.0, 100)) return;
            // Area regions stand on top of the chosen floor block with radius 3 and last 200
            // ticks; the pressure wall formula relies on this 200.
            create(caster, state, action, Vec3.atBottomCenterOf(floor.above()), null, 3.0, 200);
        } else if (action.equals("depravation")) {
            if (state.depravation != null || state.prepare > 0L
                    || !BlackKnightArts.pay(caster, "hanged_man_4_corrupted_shadows", 55.0, 240)) return;
            // tick spawns the copy once now reaches prepare; origin lets tick cancel the cast if
            // the caster moves.
            state.prepare = RevampSupport.now(caster) + 40L;
            state.origin = caster.position();
            CastingFocus.begin(caster, 40, 0.0);
        } else if (action.equals("expel")) {
            expel(caster, state);
        } else if (action.equals("terrain")) {
            // Flips the flag that breakEligible reads.
            caster.getPersistentData().putBoolean("lotm_black_terrain",
                    !caster.getPersistentData().getBooleanOr("lotm_black_terrain", false));
        }
    }

    /**
     * Checks a box from range blocks around the floor and from its level up to 3 above; with range
     * 3 that is 7×7×4 = 196 positions, and every one must be loaded, usable and inside the world
     * border.
     */
    private static boolean regionAllowed(ServerPlayer caster, BlockPos floor, int range) {
        for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-range, 0, -range),
                floor.offset(range, 3, range))) {
            if (!caster.level().hasChunkAt(pos) || !WorldService.mayUse(caster, pos)
                    || !caster.level().getWorldBorder().isWithinBounds(pos)) return false;
        }
        return true;
    }

    static boolean contest(ServerPlayer caster, LivingEntity target) {
        // The caster wins only when strength plus 20 is strictly greater, e.g. strength 30 against
        // resistance 50 fails because 50 is not greater than 50.
        return PsychologicalSuggestions.strength(caster) + 20 > PsychologicalSuggestions.resistance(caster, target);
    }

    static Region create(ServerPlayer caster, State state, String mode, Vec3 at, LivingEntity target,
                         double radius, int ticks) {
        // until is an absolute tick. If the knot fails to spawn, the region is still stored, and
        // tick removes it on its next pass because knot is null.
        Region region = new Region(mode, at, RevampSupport.now(caster) + ticks, target, radius);
        region.knot = NightmareVisuals.handle(caster, at.add(0, 0.1, 0), 1.1f, 1.5f);
        if (region.knot != null) {
            region.knot.getPersistentData().putBoolean("lotm_black_knight_visual", true);
            region.knot.setCustomName(Component.translatable("lotm.blackknight.knot"));
        }
        // The pool visual is scaled to the region's diameter.
        Display.ItemDisplay pool = BlackKnightVisuals.create(caster, "pool", at.add(0, 0.02, 0), (float) (radius * 2));
        if (pool != null) region.models.add(pool);
        if (target != null) {
            // A bound target starts with its current spot as the snap-back point, which is the
            // region centre.
            region.caught.put(target, at);
            Display.ItemDisplay bind = BlackKnightVisuals.create(caster, "binding", at.add(0, 0.85, 0), 1f);
            if (bind != null) region.models.add(bind);
        }
        if (mode.equals("cage")) {
            for (int i = 0; i < 4; i++) {
                // Angles 0, π/2, π and 3π/2 place the four walls radius blocks out along +z, +x,
                // -z and -x, and each wall is turned i*90 degrees to face the centre.
                double angle = i * Math.PI / 2;
                Display.ItemDisplay wall = BlackKnightVisuals.create(caster, "wall",
                        at.add(Math.sin(angle) * radius, 1.3, Math.cos(angle) * radius), 1f);
                if (wall != null) {
                    BlackKnightVisuals.scale(wall, 2.0f, 1.0f, 1.0f);
                    wall.setYRot(i * 90);
                    region.models.add(wall);
                }
            }
            // The box search is narrowed to a circle (distance squared under radius², 9 for radius
            // 3). Only enemies in line of sight that lose the contest are caught, and at most the
            // first 12 found.
            for (LivingEntity candidate : caster.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(at, at).inflate(radius, 2.0, radius),
                            entity -> BlackKnightArts.enemy(caster, entity, 24.0)
                                    && entity.position().distanceToSqr(at) < radius * radius
                                    && ArcaneGeometry.line(caster, at.add(0, 0.5, 0), entity.getBoundingBox().getCenter())
                                    && contest(caster, entity))
                    .stream().limit(12L).toList())
                region.caught.put(candidate, candidate.position());
        }
        state.regions.add(region);
        return region;
    }

    private static void expel(ServerPlayer caster, State state) throws IOException {
        // Expulsion is refused while a copy exists or is being prepared, because it spawns its own
        // copy into the same slot.
        if (state.depravation != null || state.prepare > 0L || !recognizes(caster)
                || !BlackKnightArts.pay(caster, "hanged_man_4_corrupted_shadows", 45.0, 160)) return;
        List<VirtualPersonaArchive.Persona> hosted = intrusions(caster);
        // A hosted persona takes priority; the shallow parasite is looked up only when none is
        // hosted.
        VirtualPersonaArchive.Persona residue = hosted.isEmpty() ? null : hosted.getFirst();
        InfectedArchive.Infection parasite = residue == null ? shallowParasite(caster) : null;
        if (residue == null && parasite == null) return;
        UUID source = residue != null ? residue.owner() : parasite.owner();
        ServerPlayer sourcePlayer = caster.level().getServer().getPlayerList().getPlayer(source);
        // An offline source counts as rank 4 with an acting share of 10. Example: an online rank 6
        // source at 50 percent acting gives 4*16 + 5 = 69, plus 5 for a parasite. The caster then
        // needs strength + 8 above 69.
        int sourceRank = sourcePlayer == null ? 4 : BlackKnightArts.rank(sourcePlayer);
        int sourceStrength = (10 - sourceRank) * 16
                + (sourcePlayer == null ? 10 : PlayerService.state(sourcePlayer).actingPercent() / 10)
                + (parasite != null ? 5 : 0);
        if (PsychologicalSuggestions.strength(caster) + 8 <= sourceStrength) {
            BlackKnightArts.say(caster, "resisted");
            return;
        }
        // The copy is spawned before any release, so a lack of space leaves the intrusion in
        // place, though the payment is already spent.
        if (!spawn(caster, state, true)) {
            BlackKnightArts.say(caster, "space");
            return;
        }
        try {
            // Both release paths set a follow-up time 1200 ticks from now.
            if (residue != null) {
                VirtualPersonaArchive.get(caster.level().getServer())
                        .replace(residue, residue.free(RevampSupport.now(caster) + 1200L));
            } else {
                InfectedArchive.get(caster.level().getServer())
                        .release(parasite, false, RevampSupport.now(caster) + 1200L);
                if (sourcePlayer != null && InfectedControl.host(sourcePlayer) == caster)
                    InfectedControl.clear(sourcePlayer);
                PersistentBodies.released(caster);
            }
        } catch (IOException ex) {
            // If storage fails, the copy is removed before the exception is rethrown, so no
            // hostile copy remains for an intrusion that was not released.
            endShadow(state);
            throw ex;
        }
        if (sourcePlayer != null && ManipulatorArts.view(sourcePlayer) == caster)
            ManipulatorArts.stopView(sourcePlayer);
        BlackKnightArts.say(caster, "expelled");
    }

    /**
     * Returns false only when the sacrifice's exit lies inside a live pressure or corrode region
     * of an enemy owner and the sacrifice cannot spend 4. Owners whose rank is above the
     * sacrifice's are skipped.
     */
    public static boolean passage(ServerPlayer sacrifice, Vec3 exit) {
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet()) {
            ServerPlayer owner = entry.getKey();
            if (owner.level() != sacrifice.level() || !BlackKnightArts.enemy(owner, sacrifice, 32.0)
                    || BlackKnightArts.rank(sacrifice) < BlackKnightArts.rank(owner)) continue;
            for (Region region : entry.getValue().regions) {
                if ((!region.mode.equals("pressure") && !region.mode.equals("corrode"))
                        || region.integrity <= 0.0 || region.until <= RevampSupport.now(owner)
                        || exit.distanceToSqr(region.at) > region.radius * region.radius
                        || !ArcaneGeometry.line(owner, region.at.add(0, 0.4, 0), exit.add(0, 0.5, 0))) continue;
                // Only the first matching region is charged. Paying costs it 12 integrity, e.g. 40
                // drops to 28.
                if (!RevampSupport.spend(sacrifice, 4.0)) return false;
                region.integrity = Math.max(0.0, region.integrity - 12.0);
                return true;
            }
        }
        return true;
    }

    private static boolean spawn(ServerPlayer caster, State state, boolean expelled) {
        // The copy appears two blocks ahead of the caster along the horizontal part of the look
        // direction.
        Vec3 at = caster.position().add(caster.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
        if (!RevampSupport.safe(caster, at)) return false;
        Zombie body = EntityTypes.ZOMBIE.create(caster.level(), EntitySpawnReason.EVENT);
        if (body == null) return false;
        body.snapTo(at);
        // A frozen, invisible and persistent zombie; movement and attacks come from tick.
        body.setNoAi(true);
        body.setInvisible(true);
        body.setPersistenceRequired();
        body.setCanPickUpLoot(false);
        body.getAttribute(Attributes.MAX_HEALTH).setBaseValue(50.0);
        body.setHealth(50.0f);
        // The lotm_black_depravation tag is what the drops and xp handlers match on.
        body.entityTags().addAll(Set.of("lotm_skill_projection", "lotm_summoned",
                "lotm_black_depravation"));
        body.getPersistentData().putBoolean("lotm_black_knight_visual", true);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            body.setItemSlot(slot, ItemStack.EMPTY);
            body.setDropChance(slot, 0f);
        }
        // State only records the copy once it is really in the world.
        if (!caster.level().addFreshEntity(body)) return false;
        state.depravation = body;
        state.body = BlackKnightVisuals.create(caster, "depravation", at.add(0, 1.1, 0), 1f);
        // Both the lifetime (600 ticks) and the upkeep interval (20 ticks) count from the spawn
        // tick.
        state.born = state.paid = RevampSupport.now(caster);
        state.expelled = expelled;
        return true;
    }

    public static void tick(ServerPlayer caster) {
        State state = STATES.get(caster);
        if (state == null) return;
        // Losing the context or the permission tears down everything at once, including a running
        // preparation.
        if (!state.context.valid(caster) || !BlackKnightArts.permitted(caster, "hanged_man_4_corrupted_shadows")) {
            clear(caster);
            return;
        }
        long now = RevampSupport.now(caster);
        if (state.prepare > 0L) {
            // 0.16 is 0.4 squared, so moving more than 0.4 blocks from the origin cancels the cast
            // without refund.
            if (caster.position().distanceToSqr(state.origin) > 0.16) cancel(caster);
            else {
                // The caster is held in place each tick, and syncVelocity pushes the zero motion
                // to the client.
                caster.setDeltaMovement(Vec3.ZERO);
                caster.syncVelocity = true;
                if (now >= state.prepare) {
                    state.prepare = 0L;
                    CastingFocus.clear(caster);
                    // The spawn result is ignored; if spawning fails, the preparation still ends
                    // with its cost paid and no copy.
                    spawn(caster, state, false);
                }
            }
        }
        Iterator<Region> regions = state.regions.iterator();
        while (regions.hasNext()) {
            Region region = regions.next();
            // Removal happens on expiry, zero integrity, the caster being over 32 blocks away
            // (1024 = 32²), a disallowed centre or a missing knot.
            if (now >= region.until || region.integrity <= 0.0 || caster.position().distanceToSqr(region.at) > 1024.0
                    || !WorldService.mayUse(caster, BlockPos.containing(region.at)) || region.knot == null
                    || region.knot.isRemoved()) {
                region.remove();
                regions.remove();
                continue;
            }
            // Bright light (12 or more) costs 3 integrity every 10 ticks, so light alone ends a
            // region from 40 after 14 checks, about 140 ticks.
            if (now % 10 == 0 && caster.level().getMaxLocalRawBrightness(BlockPos.containing(region.at)) >= 12)
                region.integrity -= 3.0;
            // Only bind and cage regions have caught entries; corrode and pressure act through the
            // area scans below.
            for (Map.Entry<LivingEntity, Vec3> entry : region.caught.entrySet()) {
                LivingEntity target = entry.getKey();
                if (!target.isAlive() || target.level() != caster.level()
                        || !BlackKnightArts.enemy(caster, target, 32.0) || !contest(caster, target)
                        || !WorldService.mayUse(caster, target.blockPosition())) {
                    // One invalid target breaks the whole region. The loop still goes on for the
                    // rest this tick, and the removal happens next tick.
                    region.integrity = 0.0;
                    continue;
                }
                if (target instanceof Mob mob) mob.getNavigation().stop();
                // Allowed drift: 0.35 blocks for bind, radius minus 0.65 for the others (2.35 for
                // a radius-3 cage), and 2.5 blocks vertically.
                double limit = region.mode.equals("bind") ? 0.35 : Math.max(0.4, region.radius - 0.65);
                Vec3 center = region.at;
                Vec3 offset = target.position().subtract(center);
                boolean escaped = offset.horizontalDistance() > limit || Math.abs(offset.y) > 2.5;
                if (escaped) {
                    // More than 12 blocks away in total (144 = 12²) counts as a full escape and
                    // breaks the region.
                    if (offset.lengthSqr() > 144.0) {
                        region.integrity = 0.0;
                        continue;
                    }
                    Vec3 last = entry.getValue();
                    Vec3 delta = last.subtract(target.position()); // keep the whole bounding box away from rock
                    // The snap-back happens only if the target's box fits at the last in-bounds
                    // spot. Players are teleported so that their client follows; other entities
                    // are moved directly.
                    if (caster.level().noCollision(target, target.getBoundingBox().move(delta))
                            && WorldService.mayUse(caster, BlockPos.containing(last))) {
                        if (target instanceof ServerPlayer player) {
                            player.teleportTo(player.level(), last.x, last.y, last.z, Set.of(),
                                    player.getYRot(), player.getXRot(), false);
                        } else target.setPos(last);
                    }
                    // Each tick outside the bounds costs 2 integrity, whether or not the snap-back
                    // happened.
                    region.integrity -= 2.0;
                } else entry.setValue(target.position());
                // Horizontal motion is cut to 8 percent while vertical motion is kept, so held
                // targets can still fall or jump.
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.08, 1, 0.08));
                target.syncVelocity = true;
                if (now % 20 == 0)
                    region.integrity -= Math.max(0.5, (10 - BlackKnightArts.rank(target)) * 0.5);
            }
            if (now % 20 == 0 && region.mode.equals("corrode"))
                DawnGuardian.corrode(caster, region.at, region.radius, 6f);
            // The search is a box, so enemies in its corners beyond the radius are also eroded; at
            // most 12 are hit. Each gets a degeneration mark 80 ticks ahead.
            if (now % 20 == 0 && region.mode.equals("corrode"))
                for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(region.at, region.at).inflate(region.radius, 2.0, region.radius),
                        entity -> BlackKnightArts.enemy(caster, entity, 28.0)).stream().limit(12L).toList()) {
                    BlackKnightArts.erode(caster, target, 4.0);
                    target.getPersistentData().putLong("lotm_black_degeneration", now + 80L);
                }
            if (now % 4 == 0 && region.mode.equals("pressure")) {
                // Because pressure regions last 200 ticks, 200 - (until - now) is the elapsed
                // time. The wall advances 0.035 blocks per tick up to 6, e.g. 100 ticks gives 3.5,
                // and it reaches the cap after about 172 ticks.
                double progress = Math.min(6.0, (200L - (region.until - now)) * 0.035);
                // The wall moves horizontally away from the caster through the region centre.
                Vec3 push = region.at.subtract(caster.position()).multiply(1, 0, 1).normalize();
                Vec3 wall = region.at.add(push.scale(progress));
                for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(wall, wall).inflate(2.0, 1.6, 2.0),
                        entity -> BlackKnightArts.enemy(caster, entity, 28.0)).stream().limit(12L).toList())
                    if (ArcaneGeometry.line(caster, wall.add(0, 0.4, 0), target.getBoundingBox().getCenter())) {
                        // Each push adds 0.28 scaled by the caster's authority over that target,
                        // every 4 ticks.
                        target.setDeltaMovement(target.getDeltaMovement().add(
                                push.scale(0.28 * BlackKnightArts.authority(caster, target))));
                        target.syncVelocity = true;
                    }
                // The first model is the pool when it spawned, so the pool visual rides along with
                // the wall.
                if (!region.models.isEmpty()) region.models.getFirst().setPos(wall);
            }
        }
        if (state.depravation != null) {
            Zombie body = state.depravation;
            // The copy ends when dead, removed, on another level, older than 600 ticks, over 32
            // blocks from the caster or on a disallowed block.
            if (!body.isAlive() || body.isRemoved() || body.level() != caster.level() || now - state.born > 600L
                    || body.distanceToSqr(caster) > 1024.0 || !WorldService.mayUse(caster, body.blockPosition())) {
                endShadow(state);
            } else {
                if (now - state.paid >= 20L) {
                    state.paid = now;
                    // Upkeep is 3 every 20 ticks. Failing to pay ends the copy and returns from
                    // tick, so shards skip their update this tick.
                    if (!RevampSupport.spend(caster, 3.0)) {
                        endShadow(state);
                        return;
                    }
                }
                // Target choice goes in order: its last attacker if that is a live enemy; the
                // caster itself when expelled or older than 260 ticks; otherwise the nearest enemy
                // within 12 blocks.
                LivingEntity target = body.getLastHurtByMob();
                if (target == null || !target.isAlive() || !BlackKnightArts.enemy(caster, target, 28.0)) target = null;
                if (state.expelled || now - state.born > 260L) target = caster;
                if (target == null) {
                    target = caster.level().getEntitiesOfClass(LivingEntity.class, body.getBoundingBox().inflate(12.0),
                                    entity -> BlackKnightArts.enemy(caster, entity, 28.0)).stream()
                            .min(Comparator.comparingDouble(body::distanceToSqr)).orElse(null);
                }
                if (target != null && !NightmareArts.suppresses(body) && body.hasLineOfSight(target)
                        && WorldService.mayUse(caster, target.blockPosition())) {
                    Vec3 step = target.position().subtract(body.position());
                    // Farther than √3 (about 1.73 blocks), the copy steps 0.13 blocks horizontally
                    // per tick if the space is free. Closer than that, it strikes only on ticks
                    // divisible by 25.
                    if (step.lengthSqr() > 3.0) {
                        Vec3 movement = step.multiply(1, 0, 1).normalize().scale(0.13);
                        if (caster.level().noCollision(body, body.getBoundingBox().move(movement))
                                && WorldService.mayUse(caster, BlockPos.containing(body.position().add(movement))))
                            body.move(MoverType.SELF, movement);
                    } else if (now % 25 == 0) {
                        LivingEntity victim = target;
                        // The hit is credited to the caster through a mob-attack source from the
                        // copy and tagged with the ability, so handlers such as purified can read
                        // the tag.
                        PowerDamage.tagged("hanged_man_4_corrupted_shadows",
                                () -> victim.hurtServer(caster.level(), caster.damageSources().mobAttack(body), 7.0f));
                        victim.getPersistentData().putLong("lotm_black_degeneration", now + 100L);
                        BlackKnightArts.erode(caster, victim, 2.0);
                    }
                }
                // Gives the visual a slow yaw sway and a pitch bob that follow the zombie.
                BlackKnightVisuals.update(state.body, "depravation", body.position().add(0, 1.05, 0),
                        body.getYRot() + 5.0f * (float) Math.sin(now * 0.15),
                        (float) Math.sin(now * 0.25) * 8.0f);
            }
        }
        Iterator<Shard> shards = state.shards.iterator();
        while (shards.hasNext()) {
            Shard shard = shards.next();
            if (now >= shard.until) {
                shard.model.discard();
                shards.remove();
                continue;
            }
            // t is the elapsed ticks, 0..19. Position is origin + velocity*t with 0.012*t² of
            // fall, e.g. at t=10 the shard is 0.9 blocks out and 1.3 - 1.2 = 0.1 above origin. It
            // spins 18 degrees per tick.
            double t = 20L - (shard.until - now);
            shard.model.setPos(shard.origin.add(shard.velocity.scale(t))
                    .add(0, -0.012 * t * t, 0));
            shard.model.setYRot((float) t * 18.0f);
        }
    }

    static void fragment(ServerPlayer caster) {
        State state = state(caster);
        // Adds up to five shards, stopping once the list holds 20. A step of 1.256 rad (about 72
        // degrees) spreads the five around a full circle.
        for (int i = 0; i < 5 && state.shards.size() < 20; i++) {
            double angle = i * 1.256;
            Display.ItemDisplay model = BlackKnightVisuals.create(caster, "fragment",
                    caster.position().add(0, 1.5, 0), 1f);
            if (model != null) state.shards.add(new Shard(model, model.position(),
                    new Vec3(Math.cos(angle) * 0.09, 0.13, Math.sin(angle) * 0.09),
                    RevampSupport.now(caster) + 20L));
        }
    }

    /** Breaks a fragile block at the position when the terrain toggle is on. */
    static void breakEligible(ServerPlayer caster, BlockPos pos) {
        // Works only while the terrain toggle is on and the chunk is loaded.
        if (!caster.getPersistentData().getBooleanOr("lotm_black_terrain", false)
                || !caster.level().hasChunkAt(pos)) return;
        BlockState block = caster.level().getBlockState(pos);
        // Blocks with a block entity are never broken. Broken blocks drop their items, and the
        // caster is credited as the breaker.
        if (!block.hasBlockEntity() && (block.is(Blocks.GLASS) || block.is(Blocks.GLASS_PANE)
                || block.is(Blocks.COBWEB) || block.is(BlockTags.LEAVES))
                && ArcaneGeometry.mayRemove(caster, pos))
            caster.level().destroyBlock(pos, true, caster);
    }

    /**
     * Lets an attacker hit another player's copy only under the same conditions as harming that
     * owner: same level, PvP rule on, owner harmable and not allied, and a usable position.
     */
    public static boolean requiemTarget(ServerPlayer attacker, LivingEntity target) {
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet())
            if (entry.getValue().depravation == target && entry.getKey() != attacker
                    && entry.getKey().level() == attacker.level()
                    && attacker.canHarmPlayer(entry.getKey())
                    && attacker.level().getGameRules().get(GameRules.PVP)
                    && WorldService.mayUse(attacker, target.blockPosition())
                    && !attacker.isAlliedTo(entry.getKey())) return true;
        return false;
    }

    /**
     * True when the entity is a copy or a caught entity of any owner whose rank is at least the
     * given rank.
     */
    public static boolean harmful(LivingEntity entity, int rank) {
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet()) {
            if (rank <= BlackKnightArts.rank(entry.getKey()) && (entry.getValue().depravation == entity
                    || entry.getValue().regions.stream().anyMatch(region -> region.caught.containsKey(entity))))
                return true;
        }
        return false;
    }

    /**
     * Ends the copy and zeroes matching regions for each owner whose rank is at least the given
     * rank; tick removes those regions on its next pass.
     */
    public static void purge(LivingEntity entity, int rank) {
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet()) {
            if (rank > BlackKnightArts.rank(entry.getKey())) continue;
            State state = entry.getValue();
            if (state.depravation == entity) endShadow(state);
            for (Region region : state.regions) if (region.caught.containsKey(entity)) region.integrity = 0.0;
        }
    }

    /**
     * Any attack on a knot is cancelled, whoever swings. Integrity drops only when the attacker is
     * within 5 blocks, on the same level, has line of sight, and is the owner or an enemy of the
     * owner. It drops by the attack damage value, at least 3. The first matching knot ends the
     * scan.
     */
    @SubscribeEvent
    public static void hitKnot(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer caster)) return;
        for (Map.Entry<ServerPlayer, State> entry : STATES.entrySet())
            for (Region region : entry.getValue().regions) {
                if (event.getTarget() != region.knot) continue;
                event.setCanceled(true);
                if (caster.level() == entry.getKey().level() && caster.distanceToSqr(region.knot) <= 25.0
                        && WorldService.mayUse(caster, region.knot.blockPosition())
                        && ArcaneGeometry.line(caster, caster.getEyePosition(), region.knot.position().add(0, 0.5, 0))
                        && (caster == entry.getKey() || BlackKnightArts.enemy(caster, entry.getKey(), 32.0))) {
                    // A 10-tick cooldown per attacker is kept in persistent data; attacks during
                    // it are cancelled with no effect.
                    if (RevampSupport.now(caster) < caster.getPersistentData().getLongOr("lotm_black_cut_ready", 0L)) return;
                    caster.getPersistentData().putLong("lotm_black_cut_ready", RevampSupport.now(caster) + 10L);
                    double damage = Math.max(3.0, caster.getAttributeValue(Attributes.ATTACK_DAMAGE));
                    region.integrity -= damage;
                    // Breaking a bind knot with an attacker of rank 4 or below also erodes the
                    // bound enemy and hurts it for 4.
                    if (region.integrity <= 0.0 && region.target != null
                            && BlackKnightArts.enemy(caster, region.target, 24.0) && BlackKnightArts.rank(caster) <= 4) {
                        BlackKnightArts.erode(caster, region.target, 6.0);
                        PowerDamage.hurt(caster, "hanged_man_4_corrupted_shadows", region.target, 4f);
                    }
                }
                return;
            }
    }

    @SubscribeEvent
    public static void purified(LivingDamageEvent.Post event) {
        // Only damage that took health and came from a player counts; the ability name is the one
        // PowerDamage currently reports.
        if (event.getHealthDamage() <= 0f || !(event.getSource().getEntity() instanceof ServerPlayer caster)) return;
        String ability = PowerDamage.ability();
        // Sun abilities purge shadows up to the attacker's rank.
        if (ability.startsWith("sun_") || ability.startsWith("revamp_sol_"))
            purge(event.getEntity(), BlackKnightArts.rank(caster));
    }

    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity().entityTags().contains("lotm_black_depravation")) {
            // The copy leaves no items; the handler both clears the list and cancels the event.
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void xp(LivingExperienceDropEvent event) {
        if (event.getEntity().entityTags().contains("lotm_black_depravation"))
            event.setDroppedExperience(0);
    }

    static void cancel(ServerPlayer caster) {
        State state = STATES.get(caster);
        // Clears only a running preparation; the preparation cost is not returned.
        if (state != null && state.prepare > 0L) {
            state.prepare = 0L;
            CastingFocus.clear(caster);
        }
    }

    /**
     * Resets just the copy and its visual; born, paid and expelled stay until the next spawn
     * overwrites them.
     */
    private static void endShadow(State state) {
        if (state.depravation != null) state.depravation.discard();
        BlackKnightVisuals.remove(state.body);
        state.depravation = null;
        state.body = null;
    }

    public static void clear(ServerPlayer caster) {
        // cancel looks up STATES, so it must run before the entry is removed.
        cancel(caster);
        State state = STATES.remove(caster);
        if (state != null) {
            state.regions.forEach(Region::remove);
            state.shards.forEach(shard -> shard.model.discard());
            endShadow(state);
        }
    }
}
