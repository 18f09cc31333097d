/*
 * Runs server-side behaviour for catalog-defined specimen creatures. It decides where a species
 * may appear and spawns and configures it. Each tick it drives a combat state machine kept in
 * persistent-data "lotm_" tags, where IDLE leads to TELEGRAPH, then a dash ATTACK or an area
 * pulse, then RECOVERY and back to IDLE. A player holding shears contains a specimen over three
 * separate recovery windows and then extracts one output item. Rewards and kill rolls go through
 * WorldService claims keyed by "expansion-specimen:" plus the mob UUID, so a specimen pays out
 * once. Reservations created by hint are placed near their owner by tickReservations, and
 * tickNetherEcology spawns unowned magma titans per region.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.powers.CombatResonance;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.revamp.DreamRealm;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.PerceptionPowers;
import br.com.dalnoren.revamp.SoulHosting;
import br.com.dalnoren.server.ExpansionFormulaSources;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.world.SpecimenCustody;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class ExpansionCreatures {
    /**
     * Reads a "water_volume>=WxHxD" rule from a species' microhabitat text; eligible uses the
     * three numbers in place of its default water box of 7 by 7 by depth.
     */
    private static final Pattern VOLUME = Pattern.compile("water_volume>=(\\d+)x(\\d+)x(\\d+)");
    private ExpansionCreatures() {}
    public static boolean isCreature(Entity e) { return e instanceof ExpansionCreatureContent.SpecimenActor; }
    /**
     * Returns null for any entity that is not a SpecimenActor, and many callers treat that null as
     * "not one of ours".
     */
    public static ExpansionCreatureCatalog.Species species(Entity e) { return e instanceof ExpansionCreatureContent.SpecimenActor a ? ExpansionCreatureCatalog.INSTANCE.species(a.speciesId()) : null; }
    public static boolean handles(String id) { return ExpansionCreatureCatalog.INSTANCE.species(id) != null; }
    /**
     * True only when the catalog knows the id, an entity type is registered for it, the creature
     * asset exists and every output item has a texture; spawn, hint, tickReservations and
     * tickNetherEcology all refuse species that fail this.
     */
    public static boolean ready(String id) {
        var s = ExpansionCreatureCatalog.INSTANCE.species(id);
        return s != null && ExpansionCreatureContent.SPECIES.containsKey(id) && ExpansionAssets.creature(id)
                && s.outputs().stream().allMatch(i -> ExpansionAssets.png("item/" + i));
    }
    /**
     * Gives an empty string when the biome holder carries no registry key, so such a position
     * matches no catalog biome entry that names a real biome.
     */
    private static String biome(ServerLevel level, BlockPos pos) { return level.getBiome(pos).unwrapKey().map(k -> k.identifier().toString()).orElse(""); }
    /**
     * Accepts only plain terrain blocks with no block entity, so containers and other block-entity
     * blocks never count as ground for land spawns or the nether floor search.
     */
    private static boolean naturalFloor(ServerLevel level, BlockPos pos) {
        var state = level.getBlockState(pos);
        return level.getBlockEntity(pos) == null
                && (state.is(BlockTags.DIRT) || state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND) || state.is(Blocks.GRAVEL) || state.is(BlockTags.TERRACOTTA)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.CALCITE)
                || state.is(Blocks.MUD) || state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.CLAY)
                || state.is(Blocks.DRIPSTONE_BLOCK) || state.is(Blocks.NETHERRACK) || state.is(Blocks.BASALT)
                || state.is(Blocks.BLACKSTONE));
    }
    /**
     * Scans one column outward from preferredY, clamped to 10..115, trying above before below at
     * each offset up to 48 and skipping heights outside 8..120. It returns the first spot with
     * natural floor underneath and three air blocks from the spot upward, or null. Example:
     * preferredY 130 gives center 115; offsets 1 to 5 test 116..120 upward, and from offset 6 only
     * the downward side (109, 108, ...) remains.
     */
    private static BlockPos netherFloor(ServerLevel level, int x, int z, int preferredY) {
        int center = Math.max(10, Math.min(115, preferredY));
        for (int offset = 0; offset <= 48; offset++) for (int sign : offset == 0 ? new int[] {1} : new int[] {1, -1}) {
            int y = center + offset * sign;
            if (y < 8 || y > 120) continue;
            var candidate = new BlockPos(x, y, z);
            if (naturalFloor(level, candidate.below()) && level.getBlockState(candidate).isAir()
                    && level.getBlockState(candidate.above()).isAir() && level.getBlockState(candidate.above(2)).isAir()) return candidate;
        }
        return null;
    }
    /**
     * Checks dimension, biome list, the species' active clock window, chunk loading and the world
     * border first, then applies either the water-volume test or the land footprint test; any
     * failure returns false without side effects.
     */
    public static boolean eligible(ServerLevel level, BlockPos pos, ExpansionCreatureCatalog.Species s) {
        if (!s.dimension().equals(level.dimension().identifier().toString()) || !s.biomes().contains(biome(level, pos))
                || !s.active(level.getOverworldClockTime()) || !level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        if (s.water()) {
            // the whole water volume around the spawn point must be loaded and filled with water
            int w = 7, h = 7, d = Math.max(3, s.waterDepth());
            Matcher m = VOLUME.matcher(s.microhabitat());
            if (m.find()) { w = Integer.parseInt(m.group(1)); h = Integer.parseInt(m.group(2)); d = Integer.parseInt(m.group(3)); }
            // Each axis is centered on pos, from -(n/2) up to n - n/2 exclusive. Width 7 covers
            // -3..3 and width 6 covers -3..2, so even sizes extend one block further on the
            // negative side.
            for (int x = -(w / 2); x < w - w / 2; x++) for (int z = -(h / 2); z < h - h / 2; z++) for (int y = -(d / 2); y < d - d / 2; y++) {
                var p = pos.offset(x, y, z);
                if (!level.hasChunkAt(p) || !level.getFluidState(p).is(FluidTags.WATER)) return false;
            }
            return true;
        }
        // The four larger body models check a 3 by 3 footprint; every other model checks only the
        // single column at pos.
        int radius = Set.of("horse", "iron_golem", "ravager", "spider").contains(s.model()) ? 1 : 0;
        // Iron golem and ravager models and fauna_demoness_9 need three clear blocks above the
        // floor, all others two; clear means air, short or tall grass, fern, flowers or a snow
        // layer.
        int clearance = !s.model().equals("iron_golem") && !s.model().equals("ravager") && !s.id().equals("fauna_demoness_9") ? 2 : 3;
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
            var floor = pos.offset(x, -1, z);
            if (!level.hasChunkAt(floor) || !naturalFloor(level, floor) || level.getBlockState(floor).is(Blocks.POWDER_SNOW)) return false;
            for (int y = 0; y < clearance; y++) {
                var p = pos.offset(x, y, z);
                var state = level.getBlockState(p);
                if (!state.isAir() && !state.is(Blocks.SHORT_GRASS) && !state.is(Blocks.TALL_GRASS)
                        && !state.is(Blocks.FERN) && !state.is(BlockTags.FLOWERS) && !state.is(Blocks.SNOW)) return false;
            }
        }
        // fauna_demoness_9 also needs water within a disc of radius 6 (x² + z² ≤ 36) between two
        // blocks below and one block above the spawn point.
        if (s.id().equals("fauna_demoness_9")) {
            boolean water = false;
            // The inner break leaves only the y loop; the !water tests in the x and z loop
            // conditions stop the remaining scan.
            for (int x = -6; x <= 6 && !water; x++) for (int z = -6; z <= 6 && !water; z++) for (int y = -2; y <= 1; y++) {
                var p = pos.offset(x, y, z);
                if (x * x + z * z <= 36 && level.hasChunkAt(p) && level.getFluidState(p).is(FluidTags.WATER)) { water = true; break; }
            }
            if (!water) return false;
        }
        return true;
    }
    /**
     * Returns false at the first failed check, and nothing is added to the world in that case.
     * When reservation is non-null the mob gets that fixed UUID and an EVENT spawn reason, and
     * focus becomes its expedition owner; otherwise it spawns as NATURAL and unowned.
     */
    public static boolean spawn(ServerLevel level, BlockPos ground, ServerPlayer focus, String id, UUID reservation, String requestedOutput) {
        var s = ExpansionCreatureCatalog.INSTANCE.species(id);
        if (s == null || !ready(id)) return false;
        // Water species are placed below the given ground point by max(2, waterDepth / 2 + 1).
        // Example: waterDepth 6 puts the mob 4 blocks down, and waterDepth 1 puts it 2 blocks
        // down.
        BlockPos pos = s.water() ? ground.below(Math.max(2, s.waterDepth() / 2 + 1)) : ground;
        // In the Nether the given Y is ignored and a floor is searched in the same column around
        // the focus player's height.
        if (level.dimension() == net.minecraft.world.level.Level.NETHER) {
            pos = netherFloor(level, ground.getX(), ground.getZ(), focus.blockPosition().getY());
            if (pos == null) return false;
        }
        // eligible runs against the final position, so the nether floor and the lowered water
        // point are what get tested.
        if (!eligible(level, pos, s) || !WorldService.spawnSafe(level, pos, focus) || !WorldService.populationRoom(level, pos)) return false;
        // A blank requestedOutput means no request; a non-blank one must be one of the species'
        // outputs.
        if (!requestedOutput.isBlank() && !s.outputs().contains(requestedOutput)) return false;
        // ready(id) has already confirmed that the SPECIES entry exists, so get() here has a
        // registered type behind it.
        var mob = (Mob) ExpansionCreatureContent.SPECIES.get(id).get().create(level, reservation == null ? EntitySpawnReason.NATURAL : EntitySpawnReason.EVENT);
        if (mob == null) return false;
        // The UUID is set before the entity is added, which lets tickReservations later find the
        // live mob by the reservation id.
        if (reservation != null) mob.setUUID(reservation);
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        // Collision is tested after snapTo so the bounding box sits at the real spawn position.
        if (!level.noCollision(mob, mob.getBoundingBox())) return false;
        // Only reserved spawns pass an owner, and that owner turns on the drop contract in
        // configure.
        configure(mob, level, pos, reservation == null ? null : focus.getUUID(), requestedOutput);
        return level.addFreshEntity(mob);
    }
    /**
     * Throws for mobs that are not specimens. Vanilla AI is switched off, so all motion comes from
     * tick and move. Persistence is required so vanilla despawning never removes the mob; discards
     * happen only in tick. The first combat cycle can start 60 ticks after configuration.
     */
    public static void configure(Mob mob, ServerLevel level, BlockPos origin, UUID owner, String requestedOutput) {
        var s = species(mob);
        if (s == null) throw new IllegalArgumentException("Not an expansion specimen");
        mob.setNoAi(true);
        mob.setPersistenceRequired();
        mob.setCustomName(L10n.component(s.name()));
        mob.setCustomNameVisible(true);
        mob.setHealth((float) s.health());
        var tag = mob.getPersistentData();
        tag.putBoolean("lotm_source_actor", true);
        tag.putLong("lotm_origin", origin.asLong());
        tag.putLong("lotm_region", WorldRules.region(origin.getX(), origin.getZ()));
        tag.putLong("lotm_spawn", level.getGameTime());
        phase(mob, "IDLE", level.getGameTime());
        tag.putLong("lotm_next", level.getGameTime() + 60L);
        if (owner != null) { tag.putBoolean("lotm_drop_contract", true); tag.putString("lotm_expedition_owner", owner.toString()); }
        // With no request, the output is chosen from the UUID hash. Example: hash -7 with three
        // outputs gives floorMod(-7, 3) = 2, the third output; floorMod keeps negative hashes in
        // range.
        String output = requestedOutput.isBlank()
                ? s.outputs().get(Math.floorMod(mob.getUUID().hashCode(), s.outputs().size()))
                : requestedOutput;
        tag.putString("lotm_selected_output", output);
    }
    /**
     * A joining specimen loses any running extraction, so a reload or dimension change requires
     * the player to start the 3-second extraction again. Spent takes precedence over contained
     * when restoring the phase. Live specimens return to IDLE with a fresh 60-tick delay, and the
     * magma titan gets back the armor that recover sets to zero.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob) || !isCreature(mob)) return;
        var tag = mob.getPersistentData();
        if (!tag.getBooleanOr("lotm_source_actor", false)) return;
        tag.remove("lotm_extract_player"); tag.remove("lotm_extract_end");
        if (tag.getBooleanOr("lotm_contained", false) || tag.getBooleanOr("lotm_spent", false)) phase(mob, tag.getBooleanOr("lotm_spent", false) ? "SPENT" : "CONTAINED", level.getGameTime());
        else { phase(mob, "IDLE", level.getGameTime()); tag.putLong("lotm_next", level.getGameTime() + 60L);
            var s = species(mob); if (s != null && s.id().equals("magma_titan")) mob.getAttribute(Attributes.ARMOR).setBaseValue(s.armor()); }
    }
    @SubscribeEvent public static void tickEvent(EntityTickEvent.Post event) {
        // Only server-side specimen mobs are ticked; client copies just show the visual phase sent
        // by phase().
        if (event.getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel level && isCreature(mob)) tick(level, mob);
    }
    /**
     * Records the phase and pushes it to the visual state. The start tick is rewritten only when
     * the phase changes or has never been stored, so calling this again with the same phase
     * refreshes the visuals without restarting timing.
     */
    private static void phase(Mob mob, String phase, long now) {
        var tag = mob.getPersistentData();
        if (!tag.getStringOr("lotm_phase", "").equals(phase) || !tag.contains("lotm_phase_started")) tag.putLong("lotm_phase_started", now);
        tag.putString("lotm_phase", phase);
        // visual state: phase index plus the low 24 bits of the tick the phase started
        if (mob instanceof ExpansionCreatureContent.SpecimenActor actor) actor.visualPhase(
                switch (phase) { case "TELEGRAPH" -> 1; case "ATTACK" -> 2; case "RECOVERY" -> 3; case "CONTAINED" -> 4; case "SPENT" -> 5; default -> 0; },
                (int) (tag.getLongOr("lotm_phase_started", now) & 0xFFFFFFL));
    }
    /**
     * The per-tick state machine. Early exits come first in a fixed order: sleep or infection
     * control, despawn, spent, contained, a paused "clown" state, skill control, then combat
     * suppression. Only after these does recovery, leash, targeting, the attack or windup step, or
     * a new cycle run.
     */
    public static void tick(ServerLevel level, Mob mob) {
        var s = species(mob); var tag = mob.getPersistentData();
        if (s == null || !mob.isAlive() || !tag.getBooleanOr("lotm_source_actor", false)) return;
        long now = level.getGameTime();
        // tick is public as well as driven by tickEvent; this guard makes any second call in the
        // same game tick return at once, so timers and movement advance once per tick.
        if (tag.getLongOr("lotm_last_tick", Long.MIN_VALUE) == now) return;
        tag.putLong("lotm_last_tick", now);
        // A sleeping or externally controlled specimen is forced to IDLE with its target and
        // navigation cleared, and the titan's armor is restored so it does not stay at the
        // recovery value.
        if (DreamRealm.sleeping(mob) || InfectedControl.controller(mob) != null) {
            phase(mob, "IDLE", now);
            if (s.id().equals("magma_titan")) mob.getAttribute(Attributes.ARMOR).setBaseValue(s.armor());
            mob.setTarget(null); mob.getNavigation().stop(); return;
        }
        CombatResonance.aura(level, mob);
        // Re-stating the current phase keeps its start tick and resends the visual state every
        // tick.
        phase(mob, tag.getStringOr("lotm_phase", "IDLE"), now);
        releaseAbandonedContainment(level, mob, now);
        // Unowned, uncontained, unbound specimens are removed once 12000 ticks (ten minutes at 20
        // ticks per second) have passed since spawning and no player is within 48 blocks.
        if (!InfectedControl.bound(mob) && !tag.getBooleanOr("lotm_drop_contract", false) && !tag.getBooleanOr("lotm_contained", false)
                && now - tag.getLongOr("lotm_spawn", now) >= 12000L
                && level.getNearestPlayer(mob, 48.0) == null) { mob.discard(); return; }
        // A spent specimen stays frozen and is discarded once more than 1200 ticks have passed
        // since lotm_resolved_at while no player is within 32 blocks.
        if (tag.getBooleanOr("lotm_spent", false)) { phase(mob, "SPENT", now); mob.setTarget(null); mob.setDeltaMovement(Vec3.ZERO);
            if (now - tag.getLongOr("lotm_resolved_at", now) > 1200L && level.getNearestPlayer(mob, 32.0) == null) mob.discard(); return; }
        // Contained specimens stay frozen, and this tick only advances a pending extraction.
        if (tag.getBooleanOr("lotm_contained", false)) { phase(mob, "CONTAINED", now); mob.setTarget(null); mob.setDeltaMovement(Vec3.ZERO); extractTick(level, mob, now); return; }
        // While this tag exists the specimen does nothing else in combat.
        if (tag.contains("lotm_clown_restore_ai")) return;
        // Skill control leaves the specimen in IDLE; leaving another phase clears lotm_until and
        // delays the next cycle by the full cooldown.
        if (tag.getBooleanOr("lotm_skill_controlled", false)) {
            if (!tag.getStringOr("lotm_phase", "IDLE").equals("IDLE")) { phase(mob, "IDLE", now); tag.putLong("lotm_until", 0L); tag.putLong("lotm_next", now + s.cooldownTicks());
                if (s.id().equals("magma_titan")) mob.getAttribute(Attributes.ARMOR).setBaseValue(s.armor()); }
            return;
        }
        // Suppression turns an active windup or attack into RECOVERY; otherwise the specimen
        // simply waits.
        if (SignaturePowers.suppressesMobCombat(mob)) { if (Set.of("TELEGRAPH", "ATTACK").contains(tag.getStringOr("lotm_phase", ""))) recover(mob, s, now); return; }
        String p = tag.getStringOr("lotm_phase", "IDLE");
        long until = tag.getLongOr("lotm_until", 0L);
        // Silence affects only the spell-like styles. It cancels a windup or attack here, and
        // further down it blocks a new cycle from starting.
        boolean silence = Set.of("ring", "gaze", "ray", "cone", "fissure", "broken_ring").contains(s.combatStyle()) && tag.getLongOr("lotm_spell_silence_until", 0L) > now;
        if (silence && (p.equals("TELEGRAPH") || p.equals("ATTACK"))) { recover(mob, s, now); return; }
        // During RECOVERY the mob holds still while a flyer settles back toward its attack height.
        // When recovery ends, the next cycle is due at max(now + 20, cycle start + cooldown).
        // Example: cycle started at 1000 with cooldown 100; recovery ending at 1060 gives 1100,
        // ending at 1150 gives 1170.
        if (p.equals("RECOVERY")) {
            mob.setDeltaMovement(Vec3.ZERO);
            land(level, mob, s);
            if (now >= until) {
                if (s.id().equals("magma_titan")) mob.getAttribute(Attributes.ARMOR).setBaseValue(s.armor());
                phase(mob, "IDLE", now);
                tag.putLong("lotm_next", Math.max(now + 20L, tag.getLongOr("lotm_cycle_start", now) + s.cooldownTicks()));
            }
            return;
        }
        // A missing origin tag falls back to the current block, which makes the leash test pass.
        BlockPos origin = BlockPos.of(tag.getLongOr("lotm_origin", mob.blockPosition().asLong()));
        // Beyond the leash radius the specimen drops its target, resets to IDLE and walks home at
        // 0.15 blocks per tick before any combat.
        if (mob.distanceToSqr(Vec3.atCenterOf(origin)) > s.leash() * s.leash()) {
            mob.setTarget(null); phase(mob, "IDLE", now); tag.putLong("lotm_next", now + 60L);
            move(level, mob, Vec3.atCenterOf(origin).subtract(mob.position()).normalize().scale(0.15)); return;
        }
        ServerPlayer target = null;
        // The current target is kept while it stays eligible and visible; only otherwise is the
        // nearest eligible, visible player chosen.
        if (mob.getTarget() instanceof ServerPlayer old && eligibleTarget(old, mob, s) && mob.hasLineOfSight(old)) target = old;
        if (target == null) for (ServerPlayer player : level.players()) if (eligibleTarget(player, mob, s) && mob.hasLineOfSight(player)
                && (target == null || player.distanceToSqr(mob) < target.distanceToSqr(mob))) target = player;
        // Losing every target turns a windup or attack into RECOVERY, which opens a containment
        // window; an idle specimen wanders instead.
        if (target == null) {
            mob.setTarget(null);
            if (p.equals("ATTACK") || p.equals("TELEGRAPH")) recover(mob, s, now);
            else wander(level, mob, s, origin, now);
            return;
        }
        mob.setTarget(target); mob.getLookControl().setLookAt(target, 30, 30);
        if (!p.equals("ATTACK")) {
            // During a non-evasion windup the body is locked to the stored attack direction, so
            // the marked line and the later dash agree; otherwise it faces the target.
            var orientation = p.equals("TELEGRAPH") && !s.combatStyle().equals("evasion")
                    ? new Vec3(tag.getDoubleOr("lotm_dx", 0), 0, tag.getDoubleOr("lotm_dz", 0))
                    : target.position().subtract(mob.position());
            // atan2 gives the angle from +X, and subtracting 90 converts it to yaw, where 0 faces
            // +Z. Example: direction (0, 0, 1) gives 90 − 90 = 0.
            mob.setYRot((float) (Math.toDegrees(Math.atan2(orientation.z, orientation.x)) - 90));
            mob.yBodyRot = mob.getYRot();
            mob.setYHeadRot(mob.getYRot());
        }
        // No attacking or new cycle during the first 60 ticks after spawning; turning and chasing
        // above still happen.
        if (now - tag.getLongOr("lotm_spawn", now) < 60L || tag.contains("lotm_clown_restore_ai")) return;
        if (p.equals("ATTACK")) {
            // The dash ends when its time runs out or the distance travelled reaches combatReach.
            if (now >= until || tag.getDoubleOr("lotm_travelled", 0.0) >= s.combatReach()) { recover(mob, s, now); return; }
            // The hit test runs both before and after the move. The lotm_hit flag allows one hit
            // per dash, within max(1.5, hitbox width) blocks and with line of sight from the
            // target.
            if (!s.combatStyle().equals("evasion") && !tag.getBooleanOr("lotm_hit", false) && target.distanceToSqr(mob) <= Math.pow(Math.max(1.5, mob.getBbWidth()), 2) && target.hasLineOfSight(mob)) {
                hit(level, mob, target, s); tag.putBoolean("lotm_hit", true);
            }
            // The spin only changes yaw; the dash keeps following the stored lotm_dx/lotm_dz
            // direction.
            if (s.id().equals("mirror_hedgehog")) {
                mob.setYRot(mob.getYRot() + 40.0F); mob.yBodyRot = mob.getYRot();
            }
            var direction = new Vec3(tag.getDoubleOr("lotm_dx", 0), 0, tag.getDoubleOr("lotm_dz", 0));
            int steps = (int) (now - tag.getLongOr("lotm_attack_start", now));
            // Speed per tick is the smallest of 0.55, speed / 20 × 1.25 and the reach still left.
            // Example: speed 8 gives 0.5; with reach 6 and 5.8 already travelled, only 0.2 is
            // used, so the dash stops exactly at reach.
            double speed = Math.min(Math.min(0.55, s.speed() / 20.0 * 1.25),
                    Math.max(0.0, s.combatReach() - tag.getDoubleOr("lotm_travelled", 0.0)));
            // Flyers follow an arc of height 0.65 above their start height across attackTicks, and
            // vertical is the gap from the current Y to that arc. Example: attackTicks 10 at step
            // 4 gives sin(π × 0.5) = 1, so +0.65; at the last step sin(π) = 0 returns to the start
            // height.
            double vertical = s.flying()
                    ? tag.getDoubleOr("lotm_attack_y", mob.getY())
                    + Math.sin(Math.PI * Math.min(1.0, (steps + 1.0) / s.attackTicks())) * 0.65 - mob.getY() : 0.0;
            var movement = direction.scale(speed).add(0, vertical, 0);
            var before = mob.position();
            move(level, mob, movement);
            // Only horizontal progress counts toward the reach limit.
            double advanced = mob.position().subtract(before).multiply(1, 0, 1).length();
            tag.putDouble("lotm_travelled", tag.getDoubleOr("lotm_travelled", 0.0) + advanced);
            // If move moved less than 10% of the intended step, the dash is treated as blocked and
            // ends in RECOVERY.
            if (advanced < speed * 0.1) { recover(mob, s, now); return; }
            if (!s.combatStyle().equals("evasion") && !tag.getBooleanOr("lotm_hit", false) && target.distanceToSqr(mob) <= Math.pow(Math.max(1.5, mob.getBbWidth()), 2) && target.hasLineOfSight(mob)) {
                hit(level, mob, target, s); tag.putBoolean("lotm_hit", true);
            }
            return;
        }
        if (p.equals("TELEGRAPH")) {
            // A fire bird standing in water abandons its windup.
            if (s.id().equals("fire_bird") && mob.isInWater()) { recover(mob, s, now); return; }
            // A player standing 3 to 5 blocks away (squared 9 to 25) inside the gap, where the
            // cosine with the gap direction is above 0.75 (about 41°), crosses the broken ring.
            // That sets lotm_gap_crossed and ends the windup without a pulse.
            if (s.id().equals("spirit_contract_bird")) {
                var from = target.position().subtract(mob.position()).multiply(1, 0, 1);
                var gap = new Vec3(tag.getDoubleOr("lotm_dx", 0), 0, tag.getDoubleOr("lotm_dz", 0));
                if (from.lengthSqr() >= 9 && from.lengthSqr() <= 25 && gap.dot(from.normalize()) > 0.75) {
                    tag.putBoolean("lotm_gap_crossed", true); recover(mob, s, now); return;
                }
            }
            // While the windup lasts the marker is redrawn every 8 ticks. At the end, fissure,
            // cone and broken_ring styles fire sunPulse, ring, gaze and ray styles fire pulse, and
            // every other style starts a dash.
            if (now < until) { if (now % 8 == 0) telegraph(level, mob, s); }
            else if (Set.of("fissure", "cone", "broken_ring").contains(s.combatStyle())) { sunPulse(level, mob, target, s); recover(mob, s, now); }
            else if (Set.of("ring", "gaze", "ray").contains(s.combatStyle())) { pulse(level, mob, target, s); recover(mob, s, now); }
            else {
            // Dash state is reset here: start tick, start height for the flight arc, distance
            // travelled, end time and the one-hit flag.
            phase(mob, "ATTACK", now); tag.putLong("lotm_attack_start", now); tag.putDouble("lotm_attack_y", mob.getY()); tag.putDouble("lotm_travelled", 0.0); tag.putLong("lotm_until", now + s.attackTicks());
            tag.putBoolean("lotm_hit", false);
            }
            return;
        }
        // Non-evasion styles first close to within max(1.8, combatReach − 0.5) blocks. The step is
        // at most 0.13 blocks, and water species also follow the target vertically at 30% weight.
        double combatDistance = Math.max(1.8, s.combatReach() - 0.5);
        if (!s.combatStyle().equals("evasion") && target.distanceToSqr(mob) > combatDistance * combatDistance) {
            var step = target.position().subtract(mob.position()).multiply(1, s.water() ? 0.3 : 0, 1).normalize().scale(Math.min(0.13, s.speed() / 60.0));
            move(level, mob, step); return;
        }
        // A new cycle waits for lotm_next and is blocked while the spell style is silenced.
        if (now < tag.getLongOr("lotm_next", 0L)) return; if (silence) return;
        var safeDirection = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
        // Evasion styles mark a path directly away from the target, so their dash moves away from
        // the player.
        if (s.combatStyle().equals("evasion")) safeDirection = safeDirection.scale(-1);
        tag.putDouble("lotm_dx", safeDirection.x); tag.putDouble("lotm_dz", safeDirection.z);
        // Every new cycle gets a new window number; contain uses it so that each containment step
        // needs a different cycle.
        tag.putLong("lotm_window", tag.getLongOr("lotm_window", 0L) + 1L);
        tag.putLong("lotm_cycle_start", now); phase(mob, "TELEGRAPH", now); tag.putLong("lotm_until", now + s.telegraphTicks());
        // Both silk threads start uncut in every new windup.
        tag.putInt("lotm_silk_cut_mask", 0);
        if (target instanceof ServerPlayer player) PerceptionPowers.threat(mob, player, s.telegraphTicks());
        announce(level, mob, target, s); telegraph(level, mob, s);
    }
    /**
     * Moves a flyer back toward its dash start height by at most 0.2 blocks per tick and stops
     * within 0.01.
     */
    private static void land(ServerLevel level, Mob mob, ExpansionCreatureCatalog.Species s) {
        var tag = mob.getPersistentData();
        if (!s.flying() || !tag.contains("lotm_attack_y")) return;
        double drop = tag.getDoubleOr("lotm_attack_y", mob.getY()) - mob.getY();
        if (Math.abs(drop) > 0.01) move(level, mob, new Vec3(0, Math.max(-0.2, Math.min(0.2, drop)), 0));
    }
    /**
     * Wandering happens only in the first 16 ticks of each 80-tick period. The heading comes from
     * the UUID and the period index, so it stays the same within a period. The low 16 bits map to
     * an angle; for example 16384 gives π/2. More than 8 blocks from origin (64 squared), the
     * specimen heads home instead.
     */
    private static void wander(ServerLevel level, Mob mob, ExpansionCreatureCatalog.Species s, BlockPos origin, long now) {
        if (now % 80 >= 16) return;
        double angle = (WorldRules.mix(mob.getUUID().getLeastSignificantBits(), 0, now / 80) & 0xFFFFL) * Math.PI * 2 / 65536.0;
        var direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
        if (mob.distanceToSqr(Vec3.atCenterOf(origin)) > 64.0) direction = Vec3.atCenterOf(origin).subtract(mob.position()).multiply(1, 0, 1).normalize();
        mob.setYRot((float) (Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90)); mob.yBodyRot = mob.getYRot();
        move(level, mob, direction.scale(Math.min(0.08, s.speed() / 80.0)));
    }
    /**
     * When custody releases an abandoned containment, the normal name and the titan's armor are
     * restored along with the IDLE phase.
     */
    private static void releaseAbandonedContainment(ServerLevel level, Mob mob, long now) {
        if (!SpecimenCustody.releaseAbandoned(level, mob, now)) return;
        phase(mob, "IDLE", now); mob.setCustomName(L10n.component(species(mob).name()));
        if (species(mob).id().equals("magma_titan")) mob.getAttribute(Attributes.ARMOR).setBaseValue(species(mob).armor());
    }
    /**
     * Reserved specimens attack only their expedition owner; anyone else is never a target.
     * Protection is checked at both the mob's and the player's position.
     */
    private static boolean eligibleTarget(ServerPlayer player, Mob mob, ExpansionCreatureCatalog.Species s) {
        return !SoulHosting.obscures(mob, player)
                && player.isAlive() && !player.isCreative() && !player.isSpectator() && player.level() == mob.level()
                && player.distanceToSqr(mob) <= s.aggroRange() * s.aggroRange()
                && WorldService.mayUse(player, mob.blockPosition()) && WorldService.mayUse(player, player.blockPosition())
                && (!mob.getPersistentData().getBooleanOr("lotm_drop_contract", false)
                || mob.getPersistentData().getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString()));
    }
    /**
     * Only the "ring" style counts as radial for markers and pulses.
     */
    private static boolean radial(ExpansionCreatureCatalog.Species s) { return s.combatStyle().equals("ring"); }
    /**
     * Sends the player a style-specific cue naming the safe response, with a fixed override for
     * the spectral silk spider. The sound is bubbles for water species, a flute for evasion and a
     * chime otherwise; evasion uses the higher pitch.
     */
    private static void announce(ServerLevel level, Mob mob, ServerPlayer target, ExpansionCreatureCatalog.Species s) {
        String cue = switch (s.combatStyle()) {
            case "evasion" -> "vai recuar sem causar dano; aproxime-se na pausa com tesoura.";
            case "ring" -> "pulso em 3 blocos; saia do anel ou use cobertura!";
            case "gaze" -> "olhar perigoso; vire o rosto ou use cobertura!";
            case "ray", "fissure" -> "faixa luminosa; dê um passo para o lado!";
            case "cone" -> "cone de luz; saia pelos flancos!";
            case "broken_ring" -> "anel incompleto; atravesse a abertura!";
            default -> "trajetória marcada; esquive de lado ou bloqueie!";
        };
        if (s.id().equals("spectral_silk_spider")) cue = "corte um fio de cada flanco com tesoura ou esquive do bote!";
        say(target, s.name() + ": " + cue);
        level.playSound(null, mob.blockPosition(), s.water() ? SoundEvents.BUBBLE_COLUMN_BUBBLE_POP
                : s.combatStyle().equals("evasion") ? SoundEvents.NOTE_BLOCK_FLUTE.value() : SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.HOSTILE, 0.65F, s.combatStyle().equals("evasion") ? 1.3F : 0.7F);
    }
    /**
     * Draws the windup marker for the current attack direction. The silk spider, contract bird and
     * magma titan have their own shapes and return early; the flint bird adds crits and then falls
     * through to the generic marker.
     */
    private static void telegraph(ServerLevel level, Mob mob, ExpansionCreatureCatalog.Species s) {
        var tag = mob.getPersistentData();
        if (s.id().equals("spectral_silk_spider")) {
            // The side vector is the attack direction rotated 90° in the horizontal plane. Bit 1
            // marks the negative flank and bit 2 the positive one, the same mapping contain uses
            // when cutting.
            var side = new Vec3(-tag.getDoubleOr("lotm_dz", 0), 0, tag.getDoubleOr("lotm_dx", 0));
            int mask = tag.getIntOr("lotm_silk_cut_mask", 0);
            for (int index : new int[] {-1, 1}) {
                int bit = index < 0 ? 1 : 2;
                if ((mask & bit) != 0) continue;
                // Ten particles 0.25 blocks apart draw each uncut thread out to 2.5 blocks from
                // the body.
                for (int distance = 1; distance <= 10; distance++) level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        mob.getX() + side.x * index * distance * 0.25, mob.getY() + 0.5,
                        mob.getZ() + side.z * index * distance * 0.25, 1, 0, 0, 0, 0);
            }
            return;
        }
        if (s.id().equals("spirit_contract_bird")) {
            var gap = new Vec3(tag.getDoubleOr("lotm_dx", 0), 0, tag.getDoubleOr("lotm_dz", 0));
            // A ring of 24 points at radius 4, skipping those within the gap cone (cosine above
            // 0.75), which leaves the opening visible.
            for (int index = 0; index < 24; index++) {
                double angle = Math.PI * 2 * index / 24.0;
                var direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                if (gap.dot(direction) > 0.75) continue;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, mob.getX() + direction.x * 4,
                        mob.getY() + 0.3, mob.getZ() + direction.z * 4, 1, 0, 0, 0, 0);
            }
            return;
        }
        if (s.id().equals("magma_titan")) {
            for (int distance = 1; distance <= 8; distance++) level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLAME,
                    mob.getX() + tag.getDoubleOr("lotm_dx", 0) * distance, mob.getY() + 0.1,
                    mob.getZ() + tag.getDoubleOr("lotm_dz", 0) * distance, 2, 0.15, 0.05, 0.15, 0);
            return;
        }
        if (s.id().equals("flint_bird")) level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, mob.getX(), mob.getY() + 0.5, mob.getZ(), 4, 0.15, 0.1, 0.15, 0);
        // Ring styles mark 16 points at radius 3, the same radius pulse uses.
        if (radial(s)) {
            for (int i = 0; i < 16; i++) {
                double a = Math.PI * 2 * i / 16;
                level.sendParticles(s.water() ? net.minecraft.core.particles.ParticleTypes.BUBBLE : s.id().equals("fire_bird") ? net.minecraft.core.particles.ParticleTypes.FLAME : net.minecraft.core.particles.ParticleTypes.END_ROD, mob.getX() + Math.cos(a) * 3.0, mob.getY() + 0.25, mob.getZ() + Math.sin(a) * 3.0, 1, 0, 0, 0, 0);
            }
        } else {
            var d = new Vec3(tag.getDoubleOr("lotm_dx", 0), 0, tag.getDoubleOr("lotm_dz", 0));
            // Directed styles mark the path from 0.5 blocks out to combatReach every 0.75 blocks.
            // Gaze and cone styles add two edge lines at ±acos(0.75), the half-angle of the cone
            // that pulse and sunPulse test.
            for (double distance = 0.5; distance <= s.combatReach(); distance += 0.75) {
                level.sendParticles(s.water() ? net.minecraft.core.particles.ParticleTypes.BUBBLE : s.combatStyle().equals("evasion") ? net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER : net.minecraft.core.particles.ParticleTypes.END_ROD, mob.getX() + d.x * distance, mob.getY() + 0.2, mob.getZ() + d.z * distance, 1, 0, 0, 0, 0);
                if (Set.of("gaze", "cone").contains(s.combatStyle())) for (int side : new int[] {-1, 1}) {
                    double angle = Math.atan2(d.z, d.x) + side * Math.acos(0.75);
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, mob.getX() + Math.cos(angle) * distance, mob.getY() + 0.2, mob.getZ() + Math.sin(angle) * distance, 1, 0, 0, 0, 0);
                }
            }
        }
    }
    /**
     * Hits at most four eligible players who can see the mob, in level.players() order. Position
     * is measured on the horizontal plane against the stored direction. Only the three species ids
     * below define a hit shape.
     */
    private static void sunPulse(ServerLevel level, Mob mob, ServerPlayer target, ExpansionCreatureCatalog.Species s) {
        var tag = mob.getPersistentData();
        var direction = new Vec3(tag.getDoubleOr("lotm_dx", 0), 0, tag.getDoubleOr("lotm_dz", 0));
        int targets = 4;
        for (ServerPlayer player : level.players()) {
            if (targets <= 0) break;
            if (!eligibleTarget(player, mob, s) || !player.hasLineOfSight(mob)) continue;
            var offset = player.position().subtract(mob.position());
            var flat = offset.multiply(1, 0, 1);
            double forward = flat.dot(direction);
            double side = flat.subtract(direction.scale(forward)).length();
            boolean hit = false;
            // Titan: a strip 0 to 8 blocks ahead, at most 0.65 to the side, within 0.8 vertically.
            // Rooster: within 8 blocks inside the cone. Contract bird: 3 to 5 blocks away and
            // outside the gap.
            if (s.id().equals("magma_titan")) hit = forward >= 0 && forward <= 8 && side <= 0.65 && Math.abs(offset.y) < 0.8;
            else if (s.id().equals("aurora_rooster")) hit = flat.lengthSqr() <= 64 && flat.normalize().dot(direction) > 0.75;
            else if (s.id().equals("spirit_contract_bird")) hit = flat.lengthSqr() >= 9 && flat.lengthSqr() <= 25 && flat.normalize().dot(direction) <= 0.75;
            if (hit) { hit(level, mob, player, s); targets--; }
        }
        // The marker is drawn once more as the visual for the release.
        telegraph(level, mob, s);
    }
    /**
     * Ring styles hit up to four eligible players within 3 blocks who can see the mob. The fire
     * bird deals fire damage that spares players in water. Other styles test only the current
     * target. A ray needs a strip at most 0.65 wide with at most 2 blocks height difference; the
     * others need the cone. Distance is measured eye to eye against combatReach.
     */
    private static void pulse(ServerLevel l, Mob m, ServerPlayer t, ExpansionCreatureCatalog.Species s) {
        if (l.getDifficulty() == Difficulty.PEACEFUL) return;
        if (radial(s)) { int limit = 4; for (ServerPlayer p : l.players()) if (limit > 0 && eligibleTarget(p, m, s) && p.distanceToSqr(m) <= 9 && p.hasLineOfSight(m)) {
            if (s.id().equals("fire_bird")) { if (!p.isInWater()) p.hurtServer(l, l.damageSources().inFire(), (float) s.damage()); }
            else hit(l, m, p, s); limit--; } }
        else { var d = t.getEyePosition().subtract(m.getEyePosition()); var forward = new Vec3(m.getPersistentData().getDoubleOr("lotm_dx", 0), 0, m.getPersistentData().getDoubleOr("lotm_dz", 0));
            var flat = d.multiply(1, 0, 1); double ahead = flat.dot(forward); boolean aligned = s.combatStyle().equals("ray")
                    ? ahead >= 0 && flat.subtract(forward.scale(ahead)).length() <= 0.65 && Math.abs(d.y) <= 2
                    : forward.dot(flat.normalize()) > 0.75;
            // Gazer-family attacks miss a target whose view points away from the mob, that is with
            // a cosine below 0.4.
            boolean gaze = s.family().equals("gazer") && t.getLookAngle().dot(m.getEyePosition().subtract(t.getEyePosition()).normalize()) < 0.4;
            if (!gaze && aligned && d.lengthSqr() <= s.combatReach() * s.combatReach() && t.hasLineOfSight(m)) hit(l, m, t, s); }
    }
    /**
     * Applies species damage as a mob attack. Charger, colossus and construct families also knock
     * the target away. A slowing, blinding or poison effect follows at most once per 200 ticks per
     * player; that timer is stored on the player and shared by every specimen.
     */
    private static void hit(ServerLevel level, Mob mob, ServerPlayer target, ExpansionCreatureCatalog.Species s) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) return;
        if (!WorldService.mayUse(target, mob.blockPosition()) || !WorldService.mayUse(target, target.blockPosition())) return;
        boolean damaged = target.hurtServer(level, level.damageSources().mobAttack(mob), (float) s.damage());
        if (damaged) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CRIT, target.getX(), target.getY() + 0.8, target.getZ(), 6, 0.2, 0.3, 0.2, 0.04);
            if (Set.of("charger", "colossus", "construct").contains(s.family())) target.knockback(0.35, mob.getX() - target.getX(), mob.getZ() - target.getZ(), level.damageSources().mobAttack(mob), (float) s.damage());
        }
        if (damaged && target.getPersistentData().getLongOr("lotm_ecology_control_until", 0L) <= level.getGameTime()) {
            if (s.id().equals("fauna_demoness_9")) target.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.POISON, 60, 0));
            else if (Set.of("spider", "serpent", "insect").contains(s.family())) target.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.SLOWNESS, 40, 0));
            else if (Set.of("specter", "gazer").contains(s.family())) target.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.BLINDNESS, 40, 0));
            target.getPersistentData().putLong("lotm_ecology_control_until", level.getGameTime() + 200L);
        }
    }
    /**
     * Performs every move for these no-AI mobs. Horizontal motion is scaled by movement speed /
     * 0.25 clamped to 0.1..1; for example 0.125 halves it. The move is refused when the target
     * block is unloaded or outside the border, when a water species would leave water, when a
     * walker would step onto an empty collision shape or into fluid, or when it would collide.
     */
    private static void move(ServerLevel level, Mob mob, Vec3 movement) {
        double mobility = Math.clamp(mob.getAttributeValue(Attributes.MOVEMENT_SPEED) / 0.25, 0.1, 1.0);
        movement = movement.multiply(mobility, 1.0, mobility);
        var next = BlockPos.containing(mob.position().add(movement));
        if (!level.hasChunkAt(next) || !level.getWorldBorder().isWithinBounds(next)) return;
        var s = species(mob);
        if (s.water() && !level.getFluidState(next).is(FluidTags.WATER)) return;
        if (!s.water() && !s.flying() && (level.getBlockState(next.below()).getCollisionShape(level, next.below()).isEmpty()
                || !level.getFluidState(next).isEmpty())) return;
        if (!level.noCollision(mob, mob.getBoundingBox().move(movement))) return;
        // Velocity is zeroed after the move so vanilla physics does not add drift to the scripted
        // step.
        mob.move(MoverType.SELF, movement); mob.setDeltaMovement(Vec3.ZERO);
    }
    /**
     * Cancels only a TELEGRAPH on a live, uncontained, unspent specimen, sending it into RECOVERY;
     * returns false in every other case.
     */
    public static boolean interruptWindup(Mob mob, long now) {
        var s = species(mob); var tag = mob.getPersistentData();
        if (s == null || !tag.getBooleanOr("lotm_source_actor", false) || tag.getBooleanOr("lotm_contained", false)
                || tag.getBooleanOr("lotm_spent", false) || !tag.getStringOr("lotm_phase", "").equals("TELEGRAPH")) return false;
        recover(mob, s, now); return true;
    }
    /**
     * Enters RECOVERY for recoveryTicks. lotm_recovery_until is what contain checks for the
     * containment window. A flyer caught mid-dash drops back to its start height only when it is
     * at most 0.651 above it. The magma titan's armor is zero until the next return to IDLE.
     */
    private static void recover(Mob mob, ExpansionCreatureCatalog.Species s, long now) {
        var tag = mob.getPersistentData();
        if (s.flying() && tag.getStringOr("lotm_phase", "").equals("ATTACK") && tag.contains("lotm_attack_y")) {
            double drop = tag.getDoubleOr("lotm_attack_y", mob.getY()) - mob.getY();
            if (drop <= 0 && drop >= -0.651 && mob.level() instanceof ServerLevel level) move(level, mob, new Vec3(0, drop, 0));
        }
        phase(mob, "RECOVERY", now);
        tag.putLong("lotm_until", now + s.recoveryTicks());
        tag.putLong("lotm_recovery_until", now + s.recoveryTicks());
        mob.setDeltaMovement(Vec3.ZERO);
        if (s.id().equals("magma_titan")) mob.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        // A target holding shears is told the containment progress so far.
        if (mob.getTarget() instanceof ServerPlayer player && player.getMainHandItem().is(Items.SHEARS))
            say(player, s.name() + " em recuperação: aproxime-se a até 4 blocos e interaja com tesoura ("
                    + tag.getIntOr("lotm_contain_steps", 0) + "/3 contenções).");
    }
    /**
     * Every interaction with a specimen is cancelled for both hands so vanilla handling does not
     * run, but only the main hand of a server player reaches contain.
     */
    @SubscribeEvent public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!isCreature(event.getTarget()) || !(event.getTarget() instanceof Mob mob)) return;
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer player) contain(player, mob);
    }
    /**
     * Checks run in a fixed order: player and mob validity, distance, sight, protection and
     * shears, then source tag, spent, reservation owner and the single-container lock. Then come
     * the spider thread cut, shift-cycling of the output, starting extraction, and finally one
     * containment step per recovery window.
     */
    public static void contain(ServerPlayer player, Mob mob) {
        var s = species(mob);
        if (s == null || !player.isAlive() || player.isCreative() || player.isSpectator()
                || player.level() != mob.level() || !mob.isAlive()) return;
        String gatheringProblem = gatheringProblem(player, mob);
        if (gatheringProblem != null) { say(player, gatheringProblem); return; }
        var tag = mob.getPersistentData();
        if (!tag.getBooleanOr("lotm_source_actor", false)) { say(player, "Este espécime não oferece material de coleta."); return; }
        if (tag.getBooleanOr("lotm_spent", false)) {
            say(player, "A porção deste espécime já foi retirada. Procure outro; cada criatura rende uma única porção."); WorldService.deliverPending(player); return;
        }
        long now = player.level().getGameTime();
        if (tag.getBooleanOr("lotm_drop_contract", false) && !tag.getStringOr("lotm_expedition_owner", "")
                .equals(player.getUUID().toString())) { say(player, "Espécime reservado para outra expedição."); return; }
        String owner = tag.getStringOr("lotm_contain_owner", "");
        if (!owner.isBlank() && !owner.equals(player.getUUID().toString())) {
            say(player, "Outra pessoa já está contendo este espécime."); return;
        }
        // During the silk spider's windup the player's offset is projected onto the flank axis,
        // and a player within 0.8 of the center line is refused. Cutting the second thread forces
        // RECOVERY. The method then continues below without returning, so the same interaction can
        // count a containment step in the new recovery window.
        if (s.id().equals("spectral_silk_spider") && tag.getStringOr("lotm_phase", "").equals("TELEGRAPH")) {
            var side = new Vec3(-tag.getDoubleOr("lotm_dz", 0), 0, tag.getDoubleOr("lotm_dx", 0));
            double flank = player.position().subtract(mob.position()).dot(side);
            if (Math.abs(flank) < 0.8) { say(player, "Vá para um dos flancos da aranha para alcançar o fio luminoso."); return; }
            int bit = flank < 0 ? 1 : 2;
            int mask = tag.getIntOr("lotm_silk_cut_mask", 0);
            if ((mask & bit) != 0) { say(player, "Este fio já foi cortado; vá ao lado oposto."); return; }
            tag.putString("lotm_contain_owner", player.getUUID().toString());
            tag.putLong("lotm_contain_seen", now);
            mask |= bit;
            tag.putInt("lotm_silk_cut_mask", mask);
            if (mask == 3) { recover(mob, s, now); say(player, "Dois fios cortados: bote interrompido e uma contenção concluída."); }
            else { say(player, "Um fio cortado. Atravesse para o outro flanco antes do bote."); return; }
        }
        // Sneaking cycles the chosen output on unreserved multi-output species and cancels any
        // running extraction. An unknown current choice gives index -1, so the cycle starts at the
        // first output.
        if (player.isShiftKeyDown() && !tag.getBooleanOr("lotm_drop_contract", false)) {
            if (s.outputs().size() > 1) {
                int next = Math.floorMod(s.outputs().indexOf(tag.getStringOr("lotm_selected_output", "")) + 1, s.outputs().size());
                tag.putString("lotm_selected_output", s.outputs().get(next)); tag.remove("lotm_extract_player");
                tag.remove("lotm_extract_end");
                say(player, "Porção escolhida: " + LotmMod.itemName(s.outputs().get(next))
                        + ". Uma única porção por espécime; interaja sem agachar para iniciar a extração.");
                return;
            }
        }
        // A contained specimen starts a 60-tick extraction for this player, and only one
        // extraction runs at a time.
        if (tag.getBooleanOr("lotm_contained", false)) {
            if (tag.contains("lotm_extract_player")) { say(player, "A extração já está em curso."); return; }
            tag.putString("lotm_extract_player", player.getUUID().toString()); tag.putLong("lotm_extract_end", now + 60L);
        say(player, "Extraindo " + LotmMod.itemName(output(mob)) + " por 3 s: mantenha tesoura, visão e distância de até 4 blocos."); return;
        }
        // A step counts only during RECOVERY, before lotm_recovery_until, and in a window not
        // already used. Example: three distinct cycles each give one step, and clicking twice in
        // one recovery counts once.
        if (!tag.getStringOr("lotm_phase", "").equals("RECOVERY") || tag.getLongOr("lotm_recovery_until", 0L) <= now
                || tag.getLongOr("lotm_last_contain_window", -1L) == tag.getLongOr("lotm_window", 0L)) {
            say(player, "Aguarde uma recuperação após a esquiva ou o pouso; use tesoura durante a pausa."); return;
        }
        tag.putString("lotm_contain_owner", player.getUUID().toString());
        tag.putLong("lotm_contain_seen", now); tag.putLong("lotm_last_contain_window", tag.getLongOr("lotm_window", 0L));
        int steps = tag.getIntOr("lotm_contain_steps", 0) + 1; tag.putInt("lotm_contain_steps", steps);
        say(player, "Contenção: " + steps + " / 3 janelas distintas.");
        // The third step contains the specimen, freezes it and renames it; tick then handles only
        // extraction.
        if (steps >= 3) {
            tag.putBoolean("lotm_contained", true); phase(mob, "CONTAINED", now); mob.setTarget(null); mob.setDeltaMovement(Vec3.ZERO);
            mob.setCustomName(L10n.component(s.name() + " · contido"));
            say(player, "Contido. Interaja novamente com tesoura para extrair uma porção, sem matar.");
        }
    }
    /**
     * Returns the first blocking reason as a message for the player, or null. 16.0 is the square
     * of the 4-block gathering range.
     */
    private static String gatheringProblem(ServerPlayer player, Mob mob) {
        if (player.distanceToSqr(mob) > 16.0) return "Aproxime-se a até 4 blocos para conter ou extrair; nada foi consumido.";
        if (!player.hasLineOfSight(mob)) return "Mantenha visão direta do espécime para coletar.";
        if (!WorldService.mayUse(player, mob.blockPosition()))
            return "A proteção deste local bloqueia a coleta; o espécime foi preservado.";
        if (!player.getMainHandItem().is(Items.SHEARS)) return "Use tesoura na mão principal: 3 recuperações distintas para conter, depois 3 s para extrair sem matar.";
        return null;
    }
    private static boolean validGatherer(ServerPlayer p, Mob mob) { return p.isAlive() && !p.isCreative() && !p.isSpectator()
            && mob.isAlive() && p.level() == mob.level() && gatheringProblem(p, mob) == null; }
    /**
     * Falls back to the first output when the stored choice is not in the species list.
     */
    private static String output(Mob mob) { var s = species(mob); String chosen = mob.getPersistentData().getStringOr("lotm_selected_output", ""); return s.outputs().contains(chosen) ? chosen : s.outputs().getFirst(); }
    /**
     * Runs each tick while contained. The extraction is dropped, with containment kept, when the
     * player is offline, unusable or no longer the containment owner. A message goes out every 20
     * ticks; ceil(remaining / 20) turns 60 remaining ticks into 3 s and 41 into 3 s. At zero
     * remaining, one portion is resolved.
     */
    private static void extractTick(ServerLevel level, Mob mob, long now) {
        var tag = mob.getPersistentData(); String id = tag.getStringOr("lotm_extract_player", ""); if (id.isBlank()) return;
        // A malformed stored id is treated as no player, which cancels the extraction.
        ServerPlayer p = null; try { var found = level.getPlayerByUUID(java.util.UUID.fromString(id)); if (found instanceof ServerPlayer sp) p = sp; }
        catch (IllegalArgumentException ignored) {}
        if (p == null || !validGatherer(p, mob) || !tag.getStringOr("lotm_contain_owner", "").equals(id)) {
            tag.remove("lotm_extract_player"); tag.remove("lotm_extract_end");
            if (p != null && p.isAlive()) say(p, "Extração interrompida; contenção preservada. Reaproxime-se com tesoura e visão direta e interaja para recomeçar os 3 s.");
            return;
        }
        long remaining = tag.getLongOr("lotm_extract_end", Long.MAX_VALUE) - now;
        if (remaining > 0) { if (remaining % 20L == 0L) say(p, "Extraindo " + LotmMod.itemName(output(mob))
                + ": " + ((remaining + 19L) / 20L) + " s. Mantenha tesoura e fique perto."); return; }
        resolve(level, mob, p, 1); tag.remove("lotm_extract_player"); tag.remove("lotm_extract_end");
    }
    /**
     * If the key already has a claim owner, the specimen is only marked spent and no second reward
     * is created. An I/O error, or a refused claim, returns false and leaves the specimen unspent.
     * A count of 0 still records a claim, so a failed kill roll also uses the specimen up.
     */
    private static boolean resolve(ServerLevel level, Mob mob, ServerPlayer killer, int count) {
        String key = "expansion-specimen:" + mob.getUUID();
        try { if (WorldService.claimOwner(level, key) != null) { markSpent(mob, level.getGameTime()); return true; } }
        catch (java.io.IOException e) { return false; }
        if (!WorldService.claim(level, key, killer, output(mob), count, species(mob).xp())) return false;
        if (count > 0) ExplorationJournal.specimenResolved(killer, mob, output(mob));
        markSpent(mob, level.getGameTime());
        if (count == 0) say(killer, "Nenhuma porção recuperada. Matar tem chance de falha; conter com tesoura em 3 pausas e extrair garante a porção.");
        else {
            // The message depends on whether the portion is waiting in custody; an I/O error while
            // checking still reports the portion as registered.
            try { say(killer, LotmMod.itemName(output(mob)) + ": " + (WorldService.claimPending(level, key)
                    ? "porção guardada em custódia. Libere espaço e interaja com uma fonte ou arquivista."
                    : "uma porção no inventário. Este espécime já foi utilizado; procure outro para repetir.")); }
            catch (java.io.IOException e) { say(killer, "Porção registrada; recibo preservado. Consulte um arquivista para verificar a entrega."); }
        }
        return true;
    }
    /**
     * lotm_resolved_at starts the 1200-tick timer after which tick may discard the spent body.
     */
    private static void markSpent(Mob mob, long now) {
        mob.getPersistentData().putBoolean("lotm_spent", true); phase(mob, "SPENT", now);
        mob.getPersistentData().putLong("lotm_resolved_at", now);
        mob.setCustomName(L10n.component(species(mob).name() + " · espécime extraído"));
    }
    /**
     * Vanilla drops are always cleared. A reserved specimen's reservation is reopened so
     * tickReservations can place it again. A reward is resolved only for a player kill with
     * MOB_DROPS on, in a permitted area, by a non-creative, non-spectator player who is the owner
     * for reserved specimens.
     */
    @SubscribeEvent public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !isCreature(mob) || !(mob.level() instanceof ServerLevel level)) return;
        event.getDrops().clear();
        // A reserved specimen that dies may be placed again; an existing claim still resolves the reservation first.
        if (mob.getPersistentData().getBooleanOr("lotm_drop_contract", false)) {
            var reservations = ExpansionState.get(level);
            for (var r : reservations.reservations.values()) if (mob.getUUID().toString().equals(r.id)) { r.placed = false; reservations.setDirty(); }
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (player.isCreative() || player.isSpectator() || !WorldService.mayUse(player, mob.blockPosition())
                || !level.getGameRules().get(GameRules.MOB_DROPS) || !mob.getPersistentData().getBooleanOr("lotm_source_actor", false)) return;
        var tag = mob.getPersistentData();
        if (tag.getBooleanOr("lotm_drop_contract", false)
                && !tag.getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString())) return;
        int looting = EnchantmentHelper.getEnchantmentLevel(level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING), player);
        // the roll is seeded by the specimen's UUID so a kill always gives the same outcome
        var random = new Random(WorldRules.mix(mob.getUUID().getMostSignificantBits(), mob.getUUID().getLeastSignificantBits(), 0));
        // Reserved kills always give one portion; otherwise the seeded roll must fall under
        // deathChance for the killer's looting level.
        int count = tag.getBooleanOr("lotm_drop_contract", false) || random.nextDouble() < WorldRules.deathChance(looting) ? 1 : 0;
        resolve(level, mob, player, count);
    }
    /**
     * Vanilla experience is removed; species xp is passed to the claim in resolve.
     */
    @SubscribeEvent public static void experience(LivingExperienceDropEvent event) { if (isCreature(event.getEntity())) event.setDroppedExperience(0); }
    /**
     * Handles a request for a creature map for an ingredient. Without an archivist or organization
     * within 16 blocks the player is only told where the species spawns naturally. Otherwise an
     * existing reservation is described, or a new one is created at the nearest matching biome in
     * the species' dimension.
     */
    public static void hint(ServerPlayer player, String ingredient) {
        if (!(player.level() instanceof ServerLevel)) return;
        var s = ExpansionCreatureCatalog.INSTANCE.forOutput(ingredient);
        if (s == null || !ready(s.id())) {
            say(player, "Espécie indisponível nesta instalação: comportamento ou skin ausente."); return;
        }
        if (WorldService.findNearbyTutor(player, 16) == null && ExpansionOrganizations.nearby(player, 16) == null) {
            say(player, "Para pedir um mapa, visite um arquivista a até 16 blocos. A reserva é opcional: "
                    + s.name() + " também nasce naturalmente em "
                    + ExpansionFormulaSources.habitat(s.biomes()) + ", " + ExpansionFormulaSources.activity(s) + ".");
            return;
        }
        var target = s.dimension().equals("minecraft:the_nether") ? net.minecraft.world.level.Level.NETHER
                : s.dimension().equals("minecraft:the_end") ? net.minecraft.world.level.Level.END
                : net.minecraft.world.level.Level.OVERWORLD;
        var level = player.level().getServer().getLevel(target);
        if (level == null) { say(player, "A dimensão do habitat não está disponível: " + s.dimension()); return; }
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) return;
        var state = ExpansionState.get(level); var key = player.getUUID() + ":" + ingredient;
        var existing = state.reservations.get(key);
        if (existing != null) { describe(player, existing, s); return; }
        long now = level.getGameTime();
        // One biome search per 200 ticks is allowed for each level, shared by all players.
        if (state.nextBiomeSearchTick > now) { say(player, "O cartógrafo conclui outra consulta; aguarde 10 s."); return; }
        state.nextBiomeSearchTick = now + 200L; state.setDirty();
        BlockPos origin = player.blockPosition();
        if (player.level().dimension() != target) {
            // Coordinates are converted between dimensions at the Nether's 1:8 scale, and the
            // search starts at Y 64. Example: player X 800 in the Overworld searching the Nether
            // starts at X 100.
            double scale = target == net.minecraft.world.level.Level.NETHER ? 0.125
                    : player.level().dimension() == net.minecraft.world.level.Level.NETHER ? 8.0 : 1.0;
            origin = new BlockPos((int) Math.floor(player.getX() * scale), 64, (int) Math.floor(player.getZ() * scale));
        }
        // Searches up to 3000 blocks, sampling every 64 blocks horizontally and every 32
        // vertically.
        var found = level.findClosestBiome3d(biome -> biome.unwrapKey().map(k -> s.biomes().contains(k.identifier().toString())).orElse(false), origin, 3000, 64, 32);
        if (found == null) { say(player, "Nenhum habitat encontrado na amostragem de 3.000 blocos: " + String.join(", ", s.biomes())); return; }
        var pos = found.getFirst();
        // The specimen UUID is name-based on the world seed and the player:ingredient key, so the
        // same player and ingredient in the same world get the same specimen id again.
        var r = new ExpansionState.Reservation(); r.id = java.util.UUID.nameUUIDFromBytes(("lotm:creature:" + level.getSeed() + ":" + key).getBytes(StandardCharsets.UTF_8)).toString();
        r.owner = player.getUUID().toString(); r.ingredient = ingredient;
        r.biome = found.getSecond().unwrapKey().map(k -> k.identifier().toString()).orElse("");
        r.x = pos.getX(); r.y = pos.getY(); r.z = pos.getZ(); state.reservations.put(key, r); state.setDirty(); describe(player, r, s);
    }
    /**
     * A resolved reservation only restates that it is finished and retries pending delivery;
     * otherwise the coordinates and the containment and chance rules are sent.
     */
    private static void describe(ServerPlayer player, ExpansionState.Reservation r, ExpansionCreatureCatalog.Species s) {
        if (r.resolved) { say(player, "Esta expedição já foi resolvida; o mesmo espécime não gera uma segunda porção."); WorldService.deliverPending(player); return; }
        say(player, s.name() + " · " + s.dimension() + " · " + r.biome + " · X " + r.x + ", Y " + r.y + ", Z " + r.z
                + ". Explore até 128 blocos do ponto. " + s.runtimeMechanic());
        say(player, "Após três contenções com tesoura, interaja novamente e permaneça perto por 3 s. A expedição rende a porção reservada com 100% de chance; morte natural 60% (+5 p.p./Saque, até 3).");
    }
    /**
     * For each open reservation: a claimed key marks it resolved; a live entity marks it placed
     * and updates its coordinates. Otherwise, when the owner is alive in this level within 128
     * blocks, a placement is attempted. At most four reservations get a placement search per call.
     */
    public static void tickReservations(ServerLevel world) {
        var state = ExpansionState.get(world); int budget = 4;
        for (var r : state.reservations.values()) {
            var s = ExpansionCreatureCatalog.INSTANCE.forOutput(r.ingredient);
            if (s == null || r.resolved || !ready(s.id())) continue;
            try { if (WorldService.claimOwner(world, "expansion-specimen:" + r.id) != null) { r.resolved = true; state.setDirty(); continue; } }
            catch (java.io.IOException e) { continue; }
            var live = world.getEntityInAnyDimension(java.util.UUID.fromString(r.id));
            if (live != null && live.isAlive()) { r.placed = true; r.x = live.blockPosition().getX(); r.y = live.blockPosition().getY(); r.z = live.blockPosition().getZ(); state.setDirty(); continue; }
            if (r.placed || budget <= 0) continue;
            var player = world.getServer().getPlayerList().getPlayer(java.util.UUID.fromString(r.owner));
            if (player == null || player.level() != world || !player.isAlive() || player.isCreative() || player.isSpectator()
                    || player.blockPosition().distSqr(new BlockPos(r.x, r.y, r.z)) > 128 * 128) continue;
            budget--;
            // The seed changes every 200 ticks, so the eight candidate points repeat within one
            // ten-second period and change after it.
            Random reserve = new Random(WorldRules.mix(world.getSeed(), java.util.UUID.fromString(r.id).getLeastSignificantBits(),
                    world.getGameTime() / 200L));
            // Candidates lie 32 to 64 blocks from the owner in already-loaded chunks. The
            // Overworld uses the candidate heights from ExpansionWorld; elsewhere the owner's Y is
            // used, and spawn then searches a floor in the Nether.
            for (int attempt = 0; attempt < 8; attempt++) {
                double angle = reserve.nextDouble() * Math.PI * 2, distance = 32.0 + reserve.nextDouble() * 32.0;
                int x = (int) (player.getX() + Math.cos(angle) * distance);
                int z = (int) (player.getZ() + Math.sin(angle) * distance);
                if (!world.hasChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16))) continue;
                List<BlockPos> positions = world.dimension() == net.minecraft.world.level.Level.OVERWORLD
                        ? ExpansionWorld.reservationPositions(world, x, z, r.y)
                        : List.of(new BlockPos(x, player.blockPosition().getY(), z));
                for (var pos : positions) {
                    if (spawn(world, pos, player, s.id(), java.util.UUID.fromString(r.id), r.ingredient)) {
                        r.placed = true; state.setDirty();
                        var spawned = world.getEntityInAnyDimension(java.util.UUID.fromString(r.id));
                        if (spawned != null) { r.x = spawned.blockPosition().getX(); r.y = spawned.blockPosition().getY(); r.z = spawned.blockPosition().getZ(); }
                        say(player, s.name() + " reservado em " + r.x + ", " + r.y + ", " + r.z + ". Vá até o espécime e realize a coleta.");
                        break;
                    }
                }
                if (r.placed) break;
            }
        }
    }
    /**
     * Keeps one player per region, the first found in level.players() order, with regions visited
     * in key order. A region is considered only when its clock's advance(200) returns true and its
     * epoch has reached the stored next epoch, with at most four regions handled per call. A 75%
     * seeded roll then tries up to 24 points 24 to 96 blocks away inside the same region.
     */
    public static void tickNetherEcology(ServerLevel level) {
        if (level.dimension() != net.minecraft.world.level.Level.NETHER || !ready("magma_titan")) return;
        var state = WorldState.get(level); var players = new TreeMap<Long, ServerPlayer>();
        for (var player : level.players()) if (player.isAlive() && !player.isCreative() && !player.isSpectator()) players.putIfAbsent(
                WorldRules.region(player.blockPosition().getX(), player.blockPosition().getZ()), player);
        int budget = 4;
        for (var entry : players.entrySet()) {
            var clock = state.regions.computeIfAbsent(entry.getKey(), ignored -> new WorldRules.Clock());
            if (!clock.advance(200) || budget-- <= 0 || clock.epoch < state.nextEcologyEpoch.getOrDefault(entry.getKey(), 0L)) continue;
            Random random = new Random(WorldRules.mix(level.getSeed() + 2634002L, entry.getKey(), clock.epoch));
            if (random.nextDouble() >= 0.75) continue;
            var player = entry.getValue();
            for (int candidate = 0; candidate < 24; candidate++) {
                double angle = random.nextDouble() * Math.PI * 2, distance = 24.0 + random.nextDouble() * 72.0;
                int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
                int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
                if (level.hasChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)) && WorldRules.region(x, z) == entry.getKey()
                        && spawn(level, new BlockPos(x, player.blockPosition().getY(), z), player, "magma_titan", null, "")) {
                    // After a successful spawn, the next ecology spawn in that region waits two
                    // epochs.
                    state.nextEcologyEpoch.put(entry.getKey(), clock.epoch + 2); break;
                }
            }
        }
        // Region clocks may have advanced whenever any player was present, so the state is marked
        // for saving.
        if (!players.isEmpty()) state.setDirty();
    }
    /**
     * Sends the text as an overlay message rather than to chat.
     */
    private static void say(ServerPlayer p, String text) { p.sendSystemMessage(L10n.component(text), true); }
}
