/*
 * Runs a special goat encounter: it spawns marked goats on rocky daytime plateaus, moves them and
 * drives their ram charges by hand each server tick, and rewards either a shears-based containment
 * and extraction or a player kill with one ingredient through WorldService.claim. The join event
 * fills the per-level LOADED set, and tick walks that set. Almost all encounter state lives in the
 * goat's persistent data, so it survives reloads. EXTRACTIONS is the one exception: it is
 * memory-only and is cleared when a goat joins or leaves. The required order is a charge that hits
 * rock, then three containment interactions during separate recoveries, then one more interaction
 * and three seconds of holding shears.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.L10n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class HornacisEncounter {
    public static final String INGREDIENT = "reagent_cristal_de_chifre_de_cabra_cinzenta_madura_de_hornacis";
    public static final Set<String> BIOMES = Set.of("minecraft:stony_peaks", "minecraft:windswept_hills", "minecraft:windswept_gravelly_hills");
    /**
     * Goat UUIDs that tick inspects, keyed by level. Weak keys let an unloaded level be collected
     * along with its set.
     */
    private static final Map<ServerLevel, Set<UUID>> LOADED = new WeakHashMap<>();
    /**
     * In-progress horn extractions keyed by goat UUID. They are held only in memory, so a restart
     * or an unload cancels them.
     */
    private static final Map<UUID, Extraction> EXTRACTIONS = new HashMap<>();
    /**
     * ticks counts 60 game ticks, which is the 3 s promised to the player. lastTick makes sure the
     * countdown drops at most once per game tick.
     */
    private static final class Extraction { final UUID owner; int ticks = 60; long lastTick; Extraction(UUID owner, long now) { this.owner = owner; lastTick = now; } }
    /**
     * The persistent flag is written only by configure, so ordinary goats never match.
     */
    public static boolean isGoat(Entity e) { return e instanceof Goat && e.getPersistentData().getBooleanOr("lotm_hornacis", false); }
    /**
     * A goat that rejoins, for example after a chunk reload or a dimension change, loses any stale
     * extraction and is tracked again in its new level.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent e) { if (e.getLevel() instanceof ServerLevel level && isGoat(e.getEntity())) { EXTRACTIONS.remove(e.getEntity().getUUID()); LOADED.computeIfAbsent(level, k -> new HashSet<>()).add(e.getEntity().getUUID()); } }
    /**
     * The UUID stays in LOADED here. tick drops it later once the entity can no longer be found in
     * this level.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent e) { if (isGoat(e.getEntity())) EXTRACTIONS.remove(e.getEntity().getUUID()); }
    /**
     * Blocks with a block entity never count, whatever their state. The same test decides both
     * plateau footing and whether a running charge hits rock.
     */
    private static boolean rock(ServerLevel level, BlockPos p) { BlockState s = level.getBlockState(p); return level.getBlockEntity(p) == null && (s.is(Blocks.STONE) || s.is(Blocks.GRANITE) || s.is(Blocks.DIORITE) || s.is(Blocks.ANDESITE) || s.is(Blocks.DEEPSLATE) || s.is(Blocks.GRAVEL) || s.is(Blocks.CALCITE)); }
    // A plateau needs rock underfoot and at least two walkable rocky exits around it.
    public static boolean plateau(ServerLevel level, BlockPos pos) { if (!WorldService.safeEmptySurface(level, pos) || !rock(level, pos.below())) return false; int exits = 0; for (Direction direction : Direction.Plane.HORIZONTAL) { BlockPos step = pos.relative(direction); if (level.hasChunkAt(step) && WorldService.safeEmptySurface(level, step) && rock(level, step.below())) exits++; } return exits >= 2; }
    /**
     * Returns true only if every placement check passes and the level accepts the entity. A
     * non-null expedition gives the goat that UUID and makes focus its owner.
     */
    public static boolean spawn(ServerLevel level, BlockPos pos, ServerPlayer focus, UUID expedition, int generation) {
        // An unregistered biome yields "", which is not in BIOMES, so the spawn is refused.
        String biome = level.getBiome(pos).unwrapKey().map(k -> k.identifier().toString()).orElse("");
        // Only the first half of each 24000-tick day is allowed. A clock of 30000 gives 6000 and
        // passes, while 13000 fails.
        if (!BIOMES.contains(biome) || Math.floorMod(level.getOverworldClockTime(), 24000) >= 12000 || !WorldService.spawnSafe(level, pos, focus) || !WorldService.populationRoom(level, pos) || !plateau(level, pos)) return false;
        EntitySpawnReason reason = expedition == null ? EntitySpawnReason.NATURAL : EntitySpawnReason.EVENT;
        MobContent.Hornacis goat = MobContent.HORNACIS.get().create(level, reason);
        if (goat == null) return false; if (expedition != null) goat.setUUID(expedition);
        goat.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        // finalizeMobSpawn runs before configure, so the health, armour and name set by configure
        // are the ones that remain.
        EventHooks.finalizeMobSpawn(goat, level, level.getCurrentDifficultyAt(pos), reason, null);
        configure(goat, level, pos, expedition == null ? null : focus.getUUID(), generation);
        return level.addFreshEntity(goat);
    }
    /**
     * With AI off, vanilla goat behaviour cannot move the entity, and tick supplies every
     * movement. Persistence keeps the goat from despawning naturally.
     */
    static void configure(Goat goat, ServerLevel level, BlockPos pos, UUID owner, int generation) {
        goat.setNoAi(true); goat.setPersistenceRequired(); goat.setCustomName(L10n.component(owner == null ? "Bode Cinzento de Hornacis" : "Bode de Hornacis · expedição"));
        goat.setCustomNameVisible(true); goat.getAttribute(Attributes.MAX_HEALTH).setBaseValue(40.0); goat.getAttribute(Attributes.ARMOR).setBaseValue(3.0); goat.setHealth(40.0f);
        // lotm_next_charge is set 60 ticks ahead, matching the grace period that tick gives a
        // newly spawned goat before it may charge.
        CompoundTag t = goat.getPersistentData(); t.putBoolean("lotm_hornacis", true); t.putLong("lotm_spawn", level.getGameTime()); t.putLong("lotm_origin", pos.asLong()); t.putLong("lotm_region", WorldRules.region(pos.getX(), pos.getZ())); t.putLong("lotm_next_charge", level.getGameTime() + 60L);
        if (owner != null) { t.putBoolean("lotm_drop_contract", true); t.putString("lotm_expedition_owner", owner.toString()); t.putInt("lotm_expedition_generation", generation); }
    }
    /**
     * Handles each tracked goat in strict priority order: pruning, custody release, spent cleanup,
     * contained extraction, the leash to its origin, spawn grace, running charge, windup,
     * recovery, and finally target selection.
     */
    static void tick(ServerLevel level) {
        Set<UUID> tracked = LOADED.computeIfAbsent(level, k -> new HashSet<>()); long now = level.getGameTime();
        // The loop iterates over a copy because entries are removed from tracked inside it.
        for (UUID id : new ArrayList<>(tracked)) {
            // A goat found in another dimension is dropped from this level's set. The join event
            // registers it again wherever it arrived.
            Entity entity = level.getEntityInAnyDimension(id); if (!(entity instanceof Goat goat) || !goat.isAlive() || goat.level() != level) { EXTRACTIONS.remove(id); tracked.remove(id); continue; }
            CompoundTag t = goat.getPersistentData(); if (SpecimenCustody.releaseAbandoned(level, goat, now)) { EXTRACTIONS.remove(id); goat.setCustomName(L10n.component("Hornacis")); }
            // A spent goat is discarded once more than 1200 ticks have passed since resolution and
            // no player is within 32 blocks. If lotm_resolved_at is missing, the difference is 0
            // and the goat is kept.
            if (t.getBooleanOr("lotm_spent", false)) { EXTRACTIONS.remove(id); if (now - t.getLongOr("lotm_resolved_at", now) > 1200L && level.getNearestPlayer(goat, 32.0) == null) goat.discard(); continue; }
            // A contained goat keeps its vertical motion so it can still fall, but it never
            // charges again.
            if (t.getBooleanOr("lotm_contained", false)) { goat.setDeltaMovement(0.0, goat.getDeltaMovement().y(), 0.0); tickExtraction(level, goat, now); continue; }
            // 2304 is 48 squared, so a goat 50 blocks from its origin (2500) is steered back at
            // 0.19 per tick. A missing origin defaults to the goat's own position, so the leash
            // never triggers.
            BlockPos origin = BlockPos.of(t.getLongOr("lotm_origin", goat.blockPosition().asLong())); if (goat.distanceToSqr(Vec3.atCenterOf(origin)) > 2304.0) { goat.setDeltaMovement(Vec3.atCenterOf(origin).subtract(goat.position()).normalize().scale(0.19)); continue; }
            if (now - t.getLongOr("lotm_spawn", now) < 60L || t.contains("lotm_clown_restore_ai")) continue;
            // Charge cycle: windup (charge_start) -> running charge (charge_end) -> recovery.
            long windup = t.getLongOr("lotm_charge_start", 0L), end = t.getLongOr("lotm_charge_end", 0L);
            // A charge stops on the first of four events: rock ahead at foot or head height, no
            // solid block beneath the next step, the 27-tick limit, or 8 blocks travelled.
            if (end > 0L) {
                Vec3 direction = new Vec3(t.getDoubleOr("lotm_charge_x", 0.0), 0.0, t.getDoubleOr("lotm_charge_z", 0.0));
                double travelled = Math.hypot(goat.getX() - t.getDoubleOr("lotm_charge_origin_x", goat.getX()), goat.getZ() - t.getDoubleOr("lotm_charge_origin_z", goat.getZ()));
                BlockPos ahead = BlockPos.containing(goat.position().add(direction.scale(0.9))); boolean impact = rock(level, ahead) || rock(level, ahead.above()); boolean supported = level.getBlockState(ahead.below()).isSolidRender();
                if (impact || !supported || now >= end || travelled >= 8.0) { recover(goat, now, impact); continue; }
                // The step is capped at the distance left. After 7.9 blocks the goat moves only
                // 0.1, so it never passes 8. At full speed, 27 ticks × 0.304 ≈ 8.2, so the
                // distance and time limits nearly coincide.
                goat.setDeltaMovement(direction.scale(Math.min(0.304, 8.0 - travelled)).add(0.0, goat.getDeltaMovement().y(), 0.0));
                // lotm_charge_hit allows at most one 5-damage hit per charge. The hit goes to the
                // first player in the list within 1.5 blocks (2.25 squared) who passes the
                // permission checks.
                if (!t.getBooleanOr("lotm_charge_hit", false) && level.getDifficulty() != Difficulty.PEACEFUL) for (ServerPlayer player : level.players()) if (player.isAlive() && !player.isCreative() && !player.isSpectator() && goat.distanceToSqr(player) < 2.25 && goat.hasLineOfSight(player) && SpecimenCustody.ownerMayFight(player, goat) && WorldService.mayUse(player, goat.blockPosition()) && WorldService.mayUse(player, player.blockPosition())) { player.hurtServer(level, level.damageSources().mobAttack(goat), 5.0f); t.putBoolean("lotm_charge_hit", true); break; }
                continue;
            }
            // The goat stands still until the windup time is reached. The charge then starts from
            // its current position, lasts 27 ticks and has the hit flag reset.
            if (windup > 0L) { goat.setDeltaMovement(0.0, goat.getDeltaMovement().y(), 0.0); if (now >= windup) { t.putLong("lotm_charge_start", 0L); t.putLong("lotm_charge_end", now + 27L); t.putDouble("lotm_charge_origin_x", goat.getX()); t.putDouble("lotm_charge_origin_z", goat.getZ()); t.putBoolean("lotm_charge_hit", false); } continue; }
            if (t.getLongOr("lotm_recovery_until", 0L) > now) { goat.setDeltaMovement(0.0, goat.getDeltaMovement().y(), 0.0); continue; }
            // Picks the nearest eligible player within 16 blocks (256 squared) in line of sight.
            ServerPlayer target = null; for (ServerPlayer candidate : level.players()) if (candidate.isAlive() && !candidate.isCreative() && !candidate.isSpectator() && candidate.distanceToSqr(goat) <= 256.0 && goat.hasLineOfSight(candidate) && SpecimenCustody.ownerMayFight(candidate, goat) && WorldService.mayUse(candidate, goat.blockPosition()) && WorldService.mayUse(candidate, candidate.blockPosition()) && (target == null || candidate.distanceToSqr(goat) < target.distanceToSqr(goat))) target = candidate;
            // The target is set even during cooldown. The direction is horizontal only, so a
            // height difference does not tilt the charge.
            if (target == null) continue; goat.setTarget(target); Vec3 delta = target.position().subtract(goat.position()); Vec3 direction = new Vec3(delta.x(), 0, delta.z()).normalize(); if (now < t.getLongOr("lotm_next_charge", 0L)) continue;
            // Beyond 10 blocks (100 squared) the goat walks instead, and only if the block one
            // step ahead is a safe empty surface. Otherwise it waits where it is.
            if (delta.lengthSqr() > 100.0) { BlockPos ahead = BlockPos.containing(goat.position().add(direction)); if (WorldService.safeEmptySurface(level, ahead)) goat.setDeltaMovement(direction.scale(0.19).add(0, goat.getDeltaMovement().y(), 0)); continue; }
            // The 30-tick windup matches the 1.5 s warning. Each windup increments lotm_window and
            // hides the horn, which ends any containment chance left from the previous charge.
            t.putDouble("lotm_charge_x", direction.x()); t.putDouble("lotm_charge_z", direction.z()); t.putLong("lotm_charge_start", now + 30L); t.putLong("lotm_window", t.getLongOr("lotm_window", 0L) + 1L); t.putBoolean("lotm_horn_exposed", false);
            level.playSound(null, goat.blockPosition(), SoundEvents.GOAT_PREPARE_RAM, SoundSource.HOSTILE, 1.0f, 0.8f); level.sendParticles(ParticleTypes.CRIT, goat.getX(), goat.getY() + 0.3, goat.getZ(), 12, 0.5, 0.1, 0.5, 0.02);
            target.sendSystemMessage(L10n.component("Hornacis raspa o chão — 1,5 s! Faça a investida atingir uma rocha."), true);
        }
    }
    /**
     * Recovery lasts 70 ticks, and the next charge is allowed 140 ticks from now, so the goat
     * idles 70 more ticks after recovering. Only an impact on rock exposes the horn, and only the
     * nearest player within 12 blocks is told.
     */
    private static void recover(Goat goat, long now, boolean impact) { CompoundTag t = goat.getPersistentData(); t.putLong("lotm_charge_end", 0L); t.putLong("lotm_recovery_until", now + 70L); t.putLong("lotm_next_charge", now + 140L); t.putBoolean("lotm_horn_exposed", impact); goat.setDeltaMovement(0.0, goat.getDeltaMovement().y(), 0.0); if (impact && goat.level() instanceof ServerLevel level) { level.sendParticles(ParticleTypes.CRIT, goat.getX(), goat.getY() + 1.0, goat.getZ(), 16, 0.5, 0.3, 0.5, 0.0); Player p = level.getNearestPlayer(goat, 12.0); if (p instanceof ServerPlayer player) player.sendSystemMessage(L10n.component("Chifre exposto! Use a tesoura durante a recuperação."), true); } }
    /**
     * The player must still be the containment owner, stand within 4 blocks, see the goat and hold
     * shears in the main hand. These checks are repeated on every tick of an extraction.
     */
    private static boolean canExtract(ServerPlayer player, Goat goat) { return player.isAlive() && !player.isCreative() && !player.isSpectator() && player.level() == goat.level() && goat.isAlive() && player.getMainHandItem().is(Items.SHEARS) && player.distanceToSqr(goat) <= 16.0 && player.hasLineOfSight(goat) && WorldService.mayUse(player, goat.blockPosition()) && goat.getPersistentData().getStringOr("lotm_contain_owner", "").equals(player.getUUID().toString()); }
    /**
     * If the owner is offline or fails canExtract, the work is dropped. After 60 distinct ticks
     * the work is removed before the claim runs. If the claim fails, the goat stays contained and
     * not spent, so another interaction starts a new extraction.
     */
    private static void tickExtraction(ServerLevel level, Goat goat, long now) { Extraction work = EXTRACTIONS.get(goat.getUUID()); if (work == null) return; Player actor = level.getPlayerByUUID(work.owner); if (!(actor instanceof ServerPlayer player) || !canExtract(player, goat)) { EXTRACTIONS.remove(goat.getUUID()); if (actor instanceof ServerPlayer p) p.sendSystemMessage(L10n.component("Extração cancelada. Interaja novamente com tesoura, perto do chifre."), true); return; } if (now <= work.lastTick) return; work.lastTick = now; if (--work.ticks > 0) return; EXTRACTIONS.remove(goat.getUUID()); if (WorldService.claim(level, "specimen:" + goat.getUUID(), player, INGREDIENT, 1, 6)) { CompoundTag t = goat.getPersistentData(); t.putBoolean("lotm_spent", true); t.putLong("lotm_resolved_at", now); goat.setCustomName(L10n.component("Hornacis · extraído")); } }
    /**
     * Handles a shears interaction. It either starts or cancels extraction on a contained goat, or
     * counts one containment step during a rock-impact recovery.
     */
    static void contain(ServerPlayer player, Entity entity) {
        if (!(entity instanceof Goat goat) || !(player.level() instanceof ServerLevel level)) return;
        CompoundTag t = goat.getPersistentData();
        if (!player.isAlive() || player.isCreative() || player.isSpectator() || !player.getMainHandItem().is(Items.SHEARS) || player.distanceToSqr(goat) > 16.0 || !player.hasLineOfSight(goat) || !WorldService.mayUse(player, goat.blockPosition())) { player.sendSystemMessage(L10n.component("Use uma tesoura perto do chifre após a investida bater em pedra."), true); return; }
        // A spent goat is ignored silently. An expedition goat answers only to the player recorded
        // as its owner.
        if (t.getBooleanOr("lotm_spent", false)) return; if (t.getBooleanOr("lotm_drop_contract", false) && !t.getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString())) { player.sendSystemMessage(L10n.component("Este espécime pertence à expedição de outra pessoa.")); return; }
        // The first player who scores a containment step becomes the only one allowed to continue
        // it.
        String owner = t.getStringOr("lotm_contain_owner", ""); if (!owner.isEmpty() && !owner.equals(player.getUUID().toString())) { player.sendSystemMessage(L10n.component("Outra pessoa já está realizando a contenção."), true); return; }
        // Sneaking cancels only the running extraction, and containment is kept. A second normal
        // interaction while work is running does not restart the countdown.
        if (t.getBooleanOr("lotm_contained", false)) { if (player.isShiftKeyDown()) { EXTRACTIONS.remove(goat.getUUID()); player.sendSystemMessage(L10n.component("Extração cancelada; a contenção foi preservada."), true); return; } if (!EXTRACTIONS.containsKey(goat.getUUID())) { EXTRACTIONS.put(goat.getUUID(), new Extraction(player.getUUID(), level.getGameTime())); player.sendSystemMessage(L10n.component("Cristal de chifre selecionado. Permaneça perto com a tesoura por 3 s; agache e interaja para cancelar."), true); } return; }
        // Both conditions must hold: the last charge hit rock, and its 70-tick recovery has not
        // yet ended.
        if (!t.getBooleanOr("lotm_horn_exposed", false) || t.getLongOr("lotm_recovery_until", 0L) <= level.getGameTime()) { player.sendSystemMessage(L10n.component("Atraia a investida para uma rocha; o chifre precisa estar exposto."), true); return; }
        // Each charge window may count only once towards containment.
        long window = t.getLongOr("lotm_window", 0L); if (window <= 0L || t.getLongOr("lotm_last_contain_window", -1L) == window) { player.sendSystemMessage(L10n.component("Espere outra investida e recuperação; cada janela conta uma vez."), true); return; }
        // Steps are capped at 3. For example, a goat at 2 steps that is hit in a new window
        // reaches 3 and is contained.
        t.putString("lotm_contain_owner", player.getUUID().toString()); t.putLong("lotm_last_contain_window", window); int steps = Math.min(3, t.getIntOr("lotm_contain_steps", 0) + 1); t.putInt("lotm_contain_steps", steps); player.sendSystemMessage(L10n.component("Contenção Hornacis: " + steps + " / 3 recuperações."), true);
        // The windup and charge timers are cleared so that no charge is pending once the goat is
        // contained.
        if (steps >= 3) { t.putBoolean("lotm_contained", true); t.putLong("lotm_charge_start", 0L); t.putLong("lotm_charge_end", 0L); goat.setDeltaMovement(0.0, goat.getDeltaMovement().y(), 0.0); goat.setCustomName(L10n.component("Hornacis · contido")); player.sendSystemMessage(L10n.component("Contido! Interaja novamente para escolher e extrair o cristal de chifre por 3 s."), true); }
    }
    /**
     * Vanilla drops are always removed for these goats. The ingredient is awarded only through
     * claim, and only when mob drops are enabled and the killer is an allowed non-creative player.
     */
    @SubscribeEvent public static void drops(LivingDropsEvent event) {
        if (!isGoat(event.getEntity()) || !(event.getEntity().level() instanceof ServerLevel level)) return; event.getDrops().clear(); if (!level.getGameRules().get(GameRules.MOB_DROPS)) return; LivingEntity goat = event.getEntity();
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator() || !WorldService.mayUse(player, goat.blockPosition())) return;
        // Expedition goats pay out only to their recorded owner.
        CompoundTag t = goat.getPersistentData(); if (t.getBooleanOr("lotm_drop_contract", false) && !t.getStringOr("lotm_expedition_owner", "").equals(player.getUUID().toString())) return;
        // The roll's seed comes from the two halves of the goat's UUID rather than from the world
        // random.
        int looting = EnchantmentHelper.getEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING), player); Random random = new Random(WorldRules.mix(goat.getUUID().getMostSignificantBits(), goat.getUUID().getLeastSignificantBits(), 0L));
        // Expedition goats always yield 1. Other goats yield 1 only when the seeded roll falls
        // below the looting-dependent death chance, and 0 otherwise.
        int count = t.getBooleanOr("lotm_drop_contract", false) || random.nextDouble() < WorldRules.deathChance(looting) ? 1 : 0;
        WorldService.claim(level, "specimen:" + goat.getUUID(), player, INGREDIENT, count, 6);
    }
}
