/*
 * Runs one player's Magician trials: an optional ritual rehearsal with three lever-driven escapes
 * in front of five villager spectators, and two contracts, a leap between campfires and a
 * submerged cargo rescue. All progress lives in a MagicianTrialState that is stored as JSON on the
 * player, read with state() and written back with save(). action() sends player commands to
 * handlePrepare, which builds the arena, and handleResume, which starts the run. tick() and the
 * right-click hook move the run forward, and contact() turns delivered cargo into a recorded fact
 * or a completed ritual. Each placed block and spawned spectator is recorded so that cleanup can
 * undo it.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.MagicianFacts;
import br.com.dalnoren.quest.MagicianTrialState;
import br.com.dalnoren.quest.TrialState;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Static-only holder; every method takes the player explicitly and keeps no state of its own.
 */
public final class MagicianTrials {
    /**
     * Advancement id whose criteria act as the ritual progress; award, reset and ritualSatisfied
     * all look it up on each call and skip silently when it does not exist.
     */
    public static final String RITUAL = "lotm:ritual/fool_7";
    private MagicianTrials() {}

    /**
     * Parses the attachment JSON on each call, so edits to the returned object last only once they
     * are passed to save().
     */
    public static MagicianTrialState state(ServerPlayer player) { return MagicianTrialState.fromJson(player.getData(LotmMod.MAGICIAN_TRIALS)); }
    static void save(ServerPlayer player, MagicianTrialState state) { player.setData(LotmMod.MAGICIAN_TRIALS, state.toJson()); }
    /**
     * Flying is rejected as well as creative and spectator mode, so any ability that enables
     * flight also counts as leaving survival.
     */
    private static boolean survival(ServerPlayer player) { return player.isAlive() && !player.isCreative() && !player.isSpectator() && !player.getAbilities().flying; }
    private static void say(ServerPlayer player, String text) { player.sendSystemMessage(L10n.component(text)); }
    /**
     * Compares the stored dimension id string with the player's current dimension id.
     */
    private static boolean sameWorld(ServerPlayer player, MagicianTrialState state) { return state.dimension.equals(player.level().dimension().identifier().toString()); }
    /**
     * Ownership needs both the player's UUID and the character epoch recorded at start, so a trial
     * begun under an earlier epoch stops counting as owned.
     */
    private static boolean owner(ServerPlayer player, MagicianTrialState state) { return state.owner.equals(player.getUUID().toString()) && state.epoch == PlayerService.state(player).epoch(); }
    private static ServerLevel world(ServerPlayer player, MagicianTrialState state) {
        // An empty dimension string yields null, which cleanup and removeSpectators read as having
        // no arena world to touch.
        return state.dimension.isEmpty() ? null : player.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(state.dimension)));
    }
    private static BlockPos center(MagicianTrialState state) { return BlockPos.of(state.origin); }
    /**
     * Stations sit four blocks apart along X: phase 0 is at center x-4, phase 1 at the center, and
     * phase 2 at x+4.
     */
    private static BlockPos station(MagicianTrialState state, int phase) { return center(state).offset((phase - 1) * 4, 0, 0); }
    /**
     * Each lever is one block west of its station, so phase 0 uses center x-5, matching the lever
     * entries in layout().
     */
    private static BlockPos lever(MagicianTrialState state, int phase) { return station(state, phase).offset(-1, 0, 0); }
    /**
     * Each escape target is five blocks south (+Z) of its station, directly above that station's
     * goal block at y-1.
     */
    private static BlockPos exit(MagicianTrialState state, int phase) { return station(state, phase).offset(0, 0, 5); }
    /**
     * Compares squared distances, so a range of 2.5 allows up to 6.25 from the bottom center of
     * the block.
     */
    private static boolean near(ServerPlayer player, BlockPos pos, double range) { return player.position().distanceToSqr(Vec3.atBottomCenterOf(pos)) <= range * range; }
    private static String coords(BlockPos p) { return "X " + p.getX() + ", Y " + p.getY() + ", Z " + p.getZ(); }

    private static void award(ServerPlayer player, String criterion) {
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(Identifier.parse(RITUAL));
        // A missing advancement makes the award a no-op rather than an error.
        if (advancement != null) player.getAdvancements().award(advancement, criterion);
    }
    private static void reset(ServerPlayer player) {
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(Identifier.parse(RITUAL));
        if (advancement == null) return;
        // Revokes every criterion of the ritual advancement, which returns the ritual to zero
        // before a fresh or retried rehearsal.
        for (String criterion : advancement.value().criteria().keySet()) player.getAdvancements().revoke(advancement, criterion);
    }
    public static boolean ritualSatisfied(ServerPlayer player) {
        MagicianTrialState state = state(player);
        AdvancementHolder advancement = player.level().getServer().getAdvancements().get(Identifier.parse(RITUAL));
        // All four checks must hold: the trial is owned, the state marks the ritual complete for
        // this epoch, the advancement exists, and its progress is done.
        return owner(player, state) && state.ritualComplete(PlayerService.state(player).epoch()) && advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
    }

    public static void installBridge() {
        // Connects ability callbacks to fact recording; until this runs, air hits, substitutions
        // and flame travel do not affect trial progress.
        MagicianAbilities.setProgressBridge(new MagicianAbilities.ProgressBridge() {
            // Each hit gets a new random event id, so duplicates are told apart only by whatever
            // checks recordMagicianFact applies to the target and values.
            @Override public void onAirHit(ServerPlayer player, LivingEntity target, double distance, float damageApplied) { if (MagicianTrials.eligibleHostile(player, target)) MagicianTrials.record(player, new MagicianFacts.AirHit(UUID.randomUUID(), target.getUUID(), distance, damageApplied, true)); }
            // The attack id passed in is forwarded as the canonical attack, next to a new random
            // event id.
            @Override public void onSubstitute(ServerPlayer player, LivingEntity attacker, float attackDamage, float remaining, UUID canonicalAttack) { if (MagicianTrials.eligibleHostile(player, attacker)) MagicianTrials.record(player, new MagicianFacts.Substitute(UUID.randomUUID(), canonicalAttack, attacker.getUUID(), attackDamage, remaining, true, true)); }
            @Override public void onFlameTravel(ServerPlayer player, Vec3 origin, Vec3 destination) {
                MagicianTrialState state = MagicianTrials.state(player);
                // Only an owned, active flame contract in the arena's dimension and in survival
                // can record a jump.
                if (!survival(player) || !owner(player, state) || !state.active() || !state.mode.equals("flame") || !sameWorld(player, state)) return;
                Vec3 start = Vec3.atBottomCenterOf(center(state)); Vec3 intended = Vec3.atBottomCenterOf(BlockPos.of(state.destination));
                // Both ends must lie within 4 blocks (squared 16) of the two campfire pads, and
                // the trip must cover at least 8 blocks (squared 64); the pads are 12 blocks
                // apart, so a real crossing passes.
                if (origin.distanceToSqr(start) <= 16 && destination.distanceToSqr(intended) <= 16 && origin.distanceToSqr(destination) >= 64) {
                    // hasLast is cleared so that the next tick does not compare against a position
                    // from before the jump.
                    state.jumped = true; state.hasLast = false; MagicianTrials.save(player, state);
                    say(player, "Salto registrado. Recolha a carga no pedestal amarelo e entregue ao tutor.");
                }
            }
        });
    }

    private static boolean eligibleHostile(ServerPlayer player, LivingEntity target) {
        // Rejects anything that is not a Mob, or that is neither an Enemy nor an ecology threat,
        // or that stands where the player may not act, or that is allied, bound by a drop
        // contract, or carrying any of the four mod tags, such as trial spectators and summons.
        if (!(target instanceof Mob) || (!(target instanceof Enemy) && !WorldService.isEcologyThreat(player, target)) || !WorldService.mayUse(player, target.blockPosition()) || target.isAlliedTo(player) || target.getPersistentData().getBooleanOr("lotm_drop_contract", false) || target.entityTags().stream().anyMatch(tag -> Set.of("lotm_training", "lotm_service_npc", "lotm_contract_actor", "lotm_summoned").contains(tag))) return false;
        EntitySpawnReason reason = ((Mob) target).getSpawnType();
        // A missing spawn reason or a spawner, command, item, dispenser, breeding or mob-summon
        // origin excludes the target; every other reason is accepted.
        return reason != null && switch (reason) { case SPAWNER, TRIAL_SPAWNER, COMMAND, SPAWN_ITEM_USE, DISPENSER, BREEDING, MOB_SUMMONED -> false; default -> true; };
    }
    private static void record(ServerPlayer player, MagicianFacts fact) {
        // Facts are dropped outside survival.
        if (!survival(player)) return;
        CharacterState state = PlayerService.state(player);
        // The character is saved and synced only when recordMagicianFact allows the fact; a
        // refused fact changes nothing.
        if (state.recordMagicianFact(state.epoch(), fact).allowed()) { PlayerService.save(player, state); PlayerService.sync(player, "Resultado concreto de Mágico registrado."); }
    }

    private static String candidateError(ServerPlayer player) {
        // Returns the first unmet requirement as a player message, or null when the player may
        // attempt the rehearsal.
        CharacterState state = PlayerService.state(player);
        // The rehearsal is only for a character currently on sequence fool_8.
        if (!survival(player) || !state.sequenceId().equals("fool_8")) return "O ensaio opcional de Mágico exige Palhaço em survival.";
        if (state.actingPercent() != 100) return "Conclua a atuação de Palhaço antes do ensaio opcional.";
        if (!state.knownBooks().contains("formula_book_fool_7")) return "Leia a fórmula física de Mágico antes do ensaio opcional.";
        return null;
    }

    /**
     * Entry point for player commands; unknown action strings are ignored.
     */
    public static void action(ServerPlayer player, String action) {
        MagicianTrialState state = state(player);
        // "deliver" goes straight to contact(), which checks everything itself.
        if (action.equals("deliver")) { contact(player); return; }
        if (action.equals("cancel")) {
            // Only the recorded owner UUID may cancel; the epoch is not checked, so an owner whose
            // epoch has changed can still clear old leftovers.
            if (!state.owner.equals(player.getUUID().toString())) return;
            // A live attempt is first marked failed, which removes the cargo and, for the ritual,
            // revokes the criteria.
            if (state.active() || state.status.equals("PREPARED") || state.status.equals("READY")) fail(player, state, "Tentativa cancelada.");
            // Cleanup runs when blocks or spectators remain or the attempt is already finished;
            // its result is ignored, so anything it could not remove stays recorded for a later
            // call.
            if (!state.placed.isEmpty() || !state.spectators.isEmpty() || Set.of("FAILED", "COMPLETE").contains(state.status)) { cleanup(player, state); save(player, state); }
            return;
        }
        // "start" and "resume" share one path; the four listed setup actions go to handlePrepare.
        if (action.equals("start") || action.equals("resume")) handleResume(player, state, action);
        else if (Set.of("prepare", "flame", "rescue", "recover").contains(action)) handlePrepare(player, state, action);
    }

    private static void handleResume(ServerPlayer player, MagicianTrialState state, String action) {
        // The candidate requirements are checked again on start, so a character that changed
        // sequence cannot start an arena it prepared earlier.
        String error = candidateError(player); if (error != null) { say(player, error); return; }
        // Starting needs an owned ritual in this dimension, status PREPARED or active, and all
        // three levers prepared (bitmask 7).
        if (owner(player, state) && state.mode.equals("ritual") && sameWorld(player, state) && (state.status.equals("PREPARED") || state.active()) && state.prepared == 7) {
            // Because && binds tighter than ||, the nearness check applies only while phase < 3;
            // the loaded, intact, authorized and spectator checks always apply.
            if (state.phase < 3 && !near(player, station(state, state.phase), 2.5) || !loaded(player, state) || !intact(player, state) || !authorized(player, state) || !spectatorsAlive(player, state)) { say(player, "Volte ao mecanismo indicado; arena e cinco espectadores devem estar presentes."); return; }
            // Clearing hasLast stops the distance check in tick from comparing against a stale
            // position.
            state.status = "ACTIVE"; state.hasLast = false; save(player, state); award(player, "criterion_1"); cue(player, state); return;
        }
        say(player, "Prepare as três alavancas com recursos antes de começar.");
    }

    private static void handlePrepare(ServerPlayer player, MagicianTrialState state, String action) {
        // Preparing, contracts and recovery all require a tutor within 6 blocks.
        if (!survival(player) || WorldService.findNearbyTutor(player, 6) == null) { say(player, "Fale com um tutor próximo, em survival."); return; }
        // Only one scenario runs at a time: an active or READY clown trial blocks any Magician
        // setup.
        TrialState clown = ClownTrials.state(player); if (clown.active() || clown.status.equals("READY")) { say(player, "Conclua ou cancele a atividade atual de Palhaço antes de iniciar outro cenário."); return; }
        if (state.active() || state.status.equals("READY")) { say(player, "Conclua ou cancele sua tentativa atual."); return; }
        if (action.equals("recover")) {
            // Recovery applies only to the player's own FAILED attempt.
            if (!owner(player, state) || !state.status.equals("FAILED")) { say(player, "Não há tentativa falha sua para recuperar."); return; }
            // A ritual is rebuilt in place only when its recorded blocks are all loaded and still
            // unchanged.
            if (state.mode.equals("ritual") && sameWorld(player, state) && loaded(player, state) && intact(player, state)) {
                String preparation = candidateError(player); if (preparation != null) { say(player, preparation); return; }
                // Spectators and mechanism blocks must be cleared completely; anything left in an
                // unloaded or protected spot aborts recovery before state changes.
                removeSpectators(player, state); if (!state.spectators.isEmpty() || !resetMechanisms(player, state)) { say(player, "Protecao ou chunk indisponivel impediu recuperar o cenario."); return; }
                // retry() keeps the arena and lever preparation, the criteria are revoked, and new
                // spectators are spawned; if spawning fails the attempt is failed again.
                state.retry(); reset(player); if (!spawnSpectators(player, state)) state.fail("Não foi possível recuperar os cinco espectadores.");
                save(player, state); say(player, "Ensaio opcional recuperado com o preparo preservado. Retorne ao primeiro mecanismo e escolha Iniciar. O ritual usa conquistas em R → Rituais."); return;
            }
            // Contracts are not repaired: recovery re-runs the flame or rescue action, which
            // cleans up and builds a new contract site.
            if (state.mode.equals("flame") || state.mode.equals("rescue")) { action(player, state.mode); return; }
            say(player, "Recuperação exige visitar a arena intacta; cancele e peça novo contrato quando o cenário foi alterado."); return;
        }
        boolean ritual = action.equals("prepare"); CharacterState character = PlayerService.state(player);
        // The ritual uses the candidate checks, while the flame and rescue contracts require
        // sequence fool_7 instead.
        String error = ritual ? candidateError(player) : !character.sequenceId().equals("fool_7") ? "Os contratos exigem Mágico realmente adquirido." : null;
        if (error != null) { say(player, error); return; }
        // A ritual completed in this epoch cannot be prepared again.
        if (ritual && state.ritualComplete(character.epoch())) { say(player, "O ensaio opcional desta aquisição já foi concluído. O ritual usa conquistas em R → Rituais."); return; }
        // A previous scenario must be fully removed first; when cleanup leaves anything behind, no
        // new site is built.
        if (!cleanup(player, state)) { say(player, "Visite a arena anterior e resolva sua proteção antes de substituir o cenário."); return; }
        // At most 64 used routes are kept per state; at the cap, no new contract or arena is
        // created.
        if (state.usedRoutes.size() >= 64) { say(player, "Limite de destinos desta aquisição preservado."); return; }
        String mode = ritual ? "ritual" : action;
        // Rescue looks for natural water around the player; the ritual and flame modes look for an
        // open site around the tutor.
        BlockPos origin = mode.equals("rescue") ? findWater(player, state) : findSite(player, state, mode);
        if (origin == null) { say(player, mode.equals("rescue") ? "Não há água natural carregada com três blocos de profundidade perto do tutor; explore um lago próximo." : "Falta uma área aberta carregada e autorizada perto do tutor."); return; }
        // The flame destination is the second campfire, 12 blocks east; the other modes use the
        // origin as their destination.
        BlockPos destination = mode.equals("flame") ? origin.offset(12, 0, 0) : origin;
        state.begin(player.getUUID().toString(), mode, character.epoch(), player.level().dimension().identifier().toString(), origin.asLong(), destination.asLong());
        // On a partial build the state is failed and cleaned up, so blocks placed before the
        // refusal are removed where possible.
        if (!build(player, state) || ritual && !spawnSpectators(player, state)) { state.fail("Proteção ou espaço recusou parte do cenário."); cleanup(player, state); save(player, state); say(player, state.lastFailure); return; }
        // The ritual resets its advancement and keeps the status begin() gave it, awaiting lever
        // preparation; contracts become ACTIVE at once.
        if (ritual) reset(player); else state.status = "ACTIVE"; save(player, state);
        say(player, switch (mode) { case "ritual" -> "Ensaio opcional preparado no anfiteatro em " + coords(origin) + ". Use cada alavanca: carvão, balde de água e tábuas de carvalho. Depois inicie junto ao primeiro mecanismo. O ritual usa conquistas em R → Rituais."; case "flame" -> "Contrato em " + coords(origin) + ": salte entre as fogueiras, recolha a carga além da lacuna e entregue ao tutor."; default -> "Carga submersa em " + coords(origin) + ". Use tubo de ar durante a coleta, alcance a superfície e entregue ao tutor."; });
    }

    /**
     * Builds the blocks to place for a mode, keyed by position; LinkedHashMap keeps the insertion
     * order that build() follows, and a second put on the same position replaces the state while
     * keeping its first slot.
     */
    private static LinkedHashMap<BlockPos, BlockState> layout(BlockPos c, String mode) {
        LinkedHashMap<BlockPos, BlockState> out = new LinkedHashMap<>();
        // Rescue places only the goal block, at the water position.
        if (mode.equals("rescue")) { out.put(c, LotmMod.TRIAL_GOAL.get().defaultBlockState()); return out; }
        if (mode.equals("flame")) {
            // Two 5x5 pads one block below the centers at x 0 and x 12: the start pad uses stage
            // blocks and the far pad uses goal blocks, 50 blocks in all.
            for (int base : new int[]{0, 12}) for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) out.put(c.offset(x + base, -1, z), (base == 0 ? LotmMod.TRIAL_STAGE.get() : LotmMod.TRIAL_GOAL.get()).defaultBlockState());
            out.put(c, Blocks.CAMPFIRE.defaultBlockState()); out.put(c.offset(12, 0, 0), Blocks.CAMPFIRE.defaultBlockState());
            // Two descending steps west of the start pad, at (-3,-2,0) and (-4,-3,0).
            for (int i = 1; i <= 2; i++) out.put(c.offset(-2 - i, -1 - i, 0), LotmMod.TRIAL_STEP.get().defaultBlockState());
            return out;
        }
        // Floor of 13 by 11 = 143 positions at y-1, minus the 3x3 gap at x 3..5, z 2..4 and the
        // 3-block channel at x 0, z 2..4, leaving 131 stage blocks.
        for (int x = -6; x <= 6; x++) for (int z = -3; z <= 7; z++) if ((x < 3 || x > 5 || z < 2 || z > 4) && (x != 0 || z < 2 || z > 4)) out.put(c.offset(x, -1, z), LotmMod.TRIAL_STAGE.get().defaultBlockState());
        for (int phase = 0; phase < 3; phase++) {
            int x = (phase - 1) * 4;
            // Floor levers facing north at x -5, -1 and 3, one west of each station.
            out.put(c.offset(x - 1, 0, 0), Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.FLOOR).setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            // Goal blocks at x -4, 0 and 4, z 5 replace floor entries already in the map, marking
            // each exit pedestal.
            out.put(c.offset(x, -1, 5), LotmMod.TRIAL_GOAL.get().defaultBlockState());
        }
        // Bottom of the water channel, one level below the floor gap at x 0.
        for (int z = 2; z <= 4; z++) out.put(c.offset(0, -2, z), LotmMod.TRIAL_STAGE.get().defaultBlockState());
        // Steps at (0,-2,-4) and (0,-3,-5) leading down from the arena's north edge.
        for (int i = 1; i <= 2; i++) out.put(c.offset(0, -1 - i, -3 - i), LotmMod.TRIAL_STEP.get().defaultBlockState());
        return out;
    }
    /**
     * Name-based UUID over dimension, packed position and mode: the same site in the same mode
     * always gives the same id, which usedRoutes uses to refuse repeat destinations.
     */
    private static UUID route(String dimension, long origin, String mode) { return UUID.nameUUIDFromBytes((dimension + ":" + origin + ":" + mode).getBytes(StandardCharsets.UTF_8)); }
    private static boolean safe(ServerPlayer player, BlockPos c, String mode) {
        for (var entry : layout(c, mode).entrySet()) {
            BlockPos p = entry.getKey();
            // Every layout position must be loaded, inside the border, usable, and empty with two
            // empty blocks above it and no block entity.
            if (!player.level().isLoaded(p) || !player.level().getWorldBorder().isWithinBounds(p) || !WorldService.mayUse(player, p) || !player.level().isEmptyBlock(p) || !player.level().isEmptyBlock(p.above()) || !player.level().isEmptyBlock(p.above(2)) || player.level().getBlockEntity(p) != null) return false;
        }
        return true;
    }
    private static BlockPos findSite(ServerPlayer player, MagicianTrialState state, String mode) {
        LivingEntity tutor = WorldService.findNearbyTutor(player, 6); if (tutor == null) return null;
        for (int attempt = 0; attempt < 48; attempt++) {
            // Golden-angle spiral with radius 22 + attempt, so radii run from 22 to 69; attempt 1
            // gives 137.508° at radius 23, which truncates to an offset of (-16, 15).
            double angle = Math.toRadians(attempt * 137.508); BlockPos column = tutor.blockPosition().offset((int) (Math.cos(angle) * (22 + attempt)), 0, (int) (Math.sin(angle) * (22 + attempt)));
            if (!player.level().isLoaded(column)) continue;
            // The center is placed three blocks above the top motion-blocking non-leaf block of
            // the column.
            BlockPos c = player.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column).above(3);
            // The first site whose route is unused and whose layout is free is taken.
            if (!state.usedRoutes.contains(route(player.level().dimension().identifier().toString(), c.asLong(), mode).toString()) && safe(player, c, mode)) return c;
        }
        return null;
    }
    private static BlockPos findWater(ServerPlayer player, MagicianTrialState state) {
        ServerLevel level = player.level();
        // Twelve rings from 8 to 96 blocks around the player, each sampled at 24 points 15° apart.
        for (int radius = 8; radius <= 96; radius += 8) for (int step = 0; step < 24; step++) {
            double angle = Math.PI * step / 12d; BlockPos column = player.blockPosition().offset((int) (Math.cos(angle) * radius), 0, (int) (Math.sin(angle) * radius));
            if (!level.isLoaded(column)) continue;
            BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // Tries depths of 3 to 8 below the surface block, so the chosen spot has water above
            // it.
            for (int depth = 3; depth <= 8; depth++) {
                BlockPos c = top.below(depth);
                // The spot needs water at its own level and two blocks up, a solid block below, no
                // block entity, permission, and an unused rescue route.
                if (!level.getFluidState(c).is(FluidTags.WATER) || !level.getFluidState(c.above(2)).is(FluidTags.WATER) || !level.getBlockState(c.below()).isSolidRender() || level.getBlockEntity(c) != null || !WorldService.mayUse(player, c) || state.usedRoutes.contains(route(level.dimension().identifier().toString(), c.asLong(), "rescue").toString())) continue;
                return c;
            }
        }
        return null;
    }
    private static boolean place(ServerPlayer player, MagicianTrialState state, BlockPos pos, BlockState value) {
        // Refuses unloaded or protected positions and block entities.
        if (!player.level().isLoaded(pos) || !WorldService.mayUse(player, pos) || player.level().getBlockEntity(pos) != null) return false;
        // Only air or water is replaced, so placement never destroys other blocks; the recorded
        // previous value is one of just those two.
        BlockState old = player.level().getBlockState(pos); if (!old.isAir() && !old.is(Blocks.WATER)) return false;
        BlockSnapshot snapshot = BlockSnapshot.create(player.level().dimension(), player.level(), pos);
        // After setBlock with flags 3, the placement event is fired; if a listener cancels it, the
        // snapshot restores the old block and the spot is treated as refused.
        if (!player.level().setBlock(pos, value, 3)) return false; if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) { snapshot.restore(); return false; }
        // Each placed block is recorded and saved right away, so cleanup can undo it even if a
        // later step aborts.
        state.placed.add(new MagicianTrialState.Placed(pos.asLong(), BuiltInRegistries.BLOCK.getKey(value.getBlock()).toString(), old.is(Blocks.WATER) ? "minecraft:water" : "minecraft:air")); save(player, state); return true;
    }
    /**
     * Stops at the first refusal; blocks placed before it stay recorded for cleanup.
     */
    private static boolean build(ServerPlayer player, MagicianTrialState state) { for (var entry : layout(center(state), state.mode).entrySet()) if (!place(player, state, entry.getKey(), entry.getValue())) return false; return true; }
    private static boolean spawnSpectators(ServerPlayer player, MagicianTrialState state) {
        // Five villagers at x -4, -2, 0, 2, 4, z -2, without AI and tagged so that eligibleHostile
        // excludes them; each is bound to owner and scenario in persistent data and saved as soon
        // as it is added.
        for (int i = 0; i < 5; i++) { BlockPos at = center(state).offset(-4 + i * 2, 0, -2); if (!WorldService.mayUse(player, at)) return false; Villager actor = EntityTypes.VILLAGER.create(player.level(), EntitySpawnReason.EVENT); if (actor == null) return false; actor.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0); actor.setNoAi(true); actor.setPersistenceRequired(); actor.addTag("lotm_contract_actor"); actor.addTag("lotm_service_npc"); actor.getPersistentData().putString("lotm_magician_spectator", state.owner + ":" + state.scenario); actor.setCustomName(L10n.component("Espectador do ensaio " + (i + 1))); if (!player.level().addFreshEntity(actor)) return false; state.spectators.add(actor.getUUID().toString()); save(player, state); }
        return true;
    }
    private static boolean spectatorsAlive(ServerPlayer player, MagicianTrialState state) {
        // Exactly five recorded spectators are required.
        if (state.spectators.size() != 5) return false;
        // Each must be found in the player's level as a living villager with the matching owner
        // and scenario tag, within 12 blocks (squared 144) of the center.
        for (String uuid : state.spectators) { Entity entity = player.level().getEntity(UUID.fromString(uuid)); if (!(entity instanceof Villager villager) || !villager.isAlive() || !villager.getPersistentData().getStringOr("lotm_magician_spectator", "").equals(state.owner + ":" + state.scenario) || villager.position().distanceToSqr(Vec3.atBottomCenterOf(center(state))) > 144) return false; }
        return true;
    }
    private static void removeSpectators(ServerPlayer player, MagicianTrialState state) {
        // Without a resolvable arena world, nothing is removed and the list stays as it was.
        ServerLevel level = world(player, state); if (level == null) return;
        ArrayList<String> remaining = new ArrayList<>();
        // A missing entity is kept only while some arena block is unloaded, since it may still be
        // in an unloaded chunk; protected or other-world spectators are kept, and a found entity
        // without the matching tag is dropped from the list without being discarded.
        for (String uuid : state.spectators) { Entity entity = level.getEntity(UUID.fromString(uuid)); if (entity == null) { if (state.placed.stream().anyMatch(p -> !level.isLoaded(BlockPos.of(p.position())))) remaining.add(uuid); continue; } if (!sameWorld(player, state) || !WorldService.mayUse(player, entity.blockPosition())) { remaining.add(uuid); continue; } if (entity.getPersistentData().getStringOr("lotm_magician_spectator", "").equals(state.owner + ":" + state.scenario)) entity.discard(); }
        state.spectators = remaining;
    }
    /**
     * Every recorded block must be loaded in the player's current dimension.
     */
    private static boolean loaded(ServerPlayer player, MagicianTrialState state) { return sameWorld(player, state) && state.placed.stream().allMatch(p -> player.level().isLoaded(BlockPos.of(p.position()))); }
    /**
     * An empty record is not intact, and each recorded position must still hold the block id that
     * was placed.
     */
    private static boolean intact(ServerPlayer player, MagicianTrialState state) { return !state.placed.isEmpty() && state.placed.stream().allMatch(p -> BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(BlockPos.of(p.position())).getBlock()).toString().equals(p.block())); }
    private static boolean authorized(ServerPlayer player, MagicianTrialState state) { return state.placed.stream().allMatch(p -> WorldService.mayUse(player, BlockPos.of(p.position()))); }
    private static boolean cleanup(ServerPlayer player, MagicianTrialState state) {
        if (!state.owner.isEmpty() && !state.owner.equals(player.getUUID().toString())) return false;
        removeCargo(player, state); removeSpectators(player, state); ServerLevel level = world(player, state);
        if (level == null) return state.placed.isEmpty() && state.spectators.isEmpty();
        ArrayList<MagicianTrialState.Placed> remaining = new ArrayList<>();
        // Blocks in unloaded, protected or other-world spots stay recorded; a block that no longer
        // matches its record is forgotten without being changed, and a matching one returns to
        // water or air.
        for (MagicianTrialState.Placed placed : state.placed) { BlockPos pos = BlockPos.of(placed.position()); if (!level.isLoaded(pos) || !sameWorld(player, state) || !WorldService.mayUse(player, pos)) { remaining.add(placed); continue; } if (BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString().equals(placed.block())) level.setBlock(pos, placed.previous().equals("minecraft:water") ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3); }
        state.placed = remaining;
        // True only when neither blocks nor spectators remain recorded.
        return remaining.isEmpty() && state.spectators.isEmpty();
    }

    @SubscribeEvent public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // Canceling stops vanilla behaviour, such as toggling a trial lever, once interactAt has
        // handled the click.
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player && event.getHand() == InteractionHand.MAIN_HAND && interactAt(player, event.getPos())) event.setCanceled(true);
    }
    static boolean interactAt(ServerPlayer player, BlockPos pos) {
        // Clicks count only from the owner in survival, in the arena's dimension, within 6 blocks
        // (squared 36) of the block, and where the player may act.
        MagicianTrialState state = state(player); if (!survival(player) || !owner(player, state) || !sameWorld(player, state) || player.position().distanceToSqr(Vec3.atCenterOf(pos)) > 36 || !WorldService.mayUse(player, pos)) return false;
        if (state.mode.equals("rescue") && state.active() && pos.asLong() == state.origin) {
            // The click is consumed even when refused, so the goal block ignores its normal use.
            if (!player.isEyeInFluid(FluidTags.WATER) || !MagicianAbilities.airTubeActive(player)) { say(player, "A coleta exige estar submerso com tubo de ar realmente conectado à superfície."); return true; }
            // Cargo is marked only when the inventory accepted the item.
            if (giveCargo(player, state)) { state.cargo = true; save(player, state); say(player, "Carga recuperada. Mantenha a rota de ar e chegue à superfície antes de entregar."); }
            return true;
        }
        // Outside a prepared or active ritual, nothing else is handled here.
        if (!state.mode.equals("ritual") || !state.status.equals("PREPARED") && !state.active()) return false;
        for (int phase = 0; phase < 3; phase++) if (lever(state, phase).equals(pos)) {
            // A lever that was replaced still consumes the click but does nothing; intact() will
            // then fail the run.
            if (!player.level().getBlockState(pos).is(Blocks.LEVER)) return true;
            if (state.status.equals("PREPARED")) {
                // Bits 1, 2 and 4 mark phases 0, 1 and 2, so all three prepared equals 7.
                if ((state.prepared & (1 << phase)) != 0) { say(player, "Mecanismo já preparado nesta tentativa."); return true; }
                Item material = switch (phase) { case 0 -> Items.COAL; case 1 -> Items.WATER_BUCKET; default -> Items.OAK_PLANKS; };
                int slot = findItem(player, material); if (slot < 0) { say(player, "Preparação requer " + new ItemStack(material).getHoverName().getString() + "."); return true; }
                // One item is consumed from the first matching slot.
                ItemStack stack = player.getInventory().getItem(slot); stack.shrink(1);
                // The water bucket gives back an empty bucket: into the same slot if the stack
                // emptied, otherwise by adding to the inventory.
                if (phase == 1) { if (stack.isEmpty()) player.getInventory().setItem(slot, new ItemStack(Items.BUCKET)); else player.getInventory().add(new ItemStack(Items.BUCKET)); }
                // The lever is shown as powered to mark it as prepared; bitCount reports progress,
                // for example 5 (0b101) shows 2/3.
                state.prepared |= 1 << phase; player.level().setBlock(pos, player.level().getBlockState(pos).setValue(BlockStateProperties.POWERED, true), 3); save(player, state); say(player, "Mecanismo preparado: " + Integer.bitCount(state.prepared) + "/3."); return true;
            }
            // During the run only the current phase's lever works, only after its trap was
            // announced, and only once per escape.
            if (state.phase != phase || state.phaseTicks == 0 || state.mechanism) { say(player, "Aguarde o aviso deste mecanismo e use-o uma vez nesta fuga."); return true; }
            if (!activateMechanism(player, state, phase)) { fail(player, state, "A proteção recusou o mecanismo físico."); return true; }
            state.mechanism = true; save(player, state); return true;
        }
        return false;
    }
    private static int findItem(ServerPlayer player, Item item) { for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (player.getInventory().getItem(i).is(item)) return i; return -1; }
    private static boolean activateMechanism(ServerPlayer player, MagicianTrialState state, int phase) {
        // Phase 0 only emits smoke particles and places no blocks, so it cannot be refused.
        if (phase == 0) { player.level().sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, station(state, 0).getX() + 0.5, station(state, 0).getY() + 1, station(state, 0).getZ() + 0.5, 35, 1, 1, 1, 0.03); say(player, "Cortina de fumaça: atravesse até o pedestal amarelo em " + coords(exit(state, 0)) + "."); return true; }
        // Phase 1 fills the three-block channel at x 0, z 2..4 with water, each block recorded
        // through place().
        if (phase == 1) { for (int z = 2; z <= 4; z++) if (!place(player, state, station(state, 1).offset(0, -1, z), Blocks.WATER.defaultBlockState())) return false; say(player, "Canal de agua liberado: atravesse ate o pedestal em " + coords(exit(state, 1)) + "."); return true; }
        // Phase 2 places beam blocks across the gap at x 4, z 2..4.
        for (int z = 2; z <= 4; z++) if (!place(player, state, station(state, 2).offset(0, -1, z), LotmMod.TRIAL_BEAM.get().defaultBlockState())) return false;
        say(player, "Ponte liberada: atravesse a lacuna até " + coords(exit(state, 2)) + "."); return true;
    }
    /**
     * After the third escape, the cue asks for inventory space for the token instead of pointing
     * to a lever.
     */
    private static void cue(ServerPlayer player, MagicianTrialState state) { if (state.phase >= 3) { say(player, "Abra espaço para a ficha da apresentação e entregue-a ao tutor."); return; } say(player, "Fuga " + (state.phase + 1) + "/3: aproxime-se da alavanca em " + coords(lever(state, state.phase)) + ". Ao entrar na estação, a zona sinalizada dispara em 3 segundos: acrobacia ou mecanismo, depois pedestal amarelo."); }

    public static void tick(ServerPlayer player) {
        MagicianTrialState state = state(player);
        // Once a second, an epoch change with leftover blocks or spectators triggers
        // acquisitionChanged, and the state is re-read because that call saves its own copy.
        if (player.tickCount % 20 == 0 && state.owner.equals(player.getUUID().toString()) && state.epoch != PlayerService.state(player).epoch() && (!state.placed.isEmpty() || !state.spectators.isEmpty())) { acquisitionChanged(player); state = state(player); }
        // While a ritual is complete for the current epoch, all three criteria are awarded again
        // and any leftover token is removed on each tick.
        if (state.status.equals("COMPLETE") && state.mode.equals("ritual") && owner(player, state) && state.ritualComplete(PlayerService.state(player).epoch())) { for (String c : List.of("criterion_1", "criterion_2", "criterion_3")) award(player, c); removeCargo(player, state); }
        // Only active or READY attempts advance past this point.
        if (!state.active() && !state.status.equals("READY")) return;
        if (!player.isAlive()) { death(player); return; }
        if (!owner(player, state)) { fail(player, state, "Aquisição mudou."); return; }
        if (!sameWorld(player, state)) { fail(player, state, "Você saiu da dimensão do cenário."); return; }
        // Unloaded arena chunks pause the run without failing it; clearing hasLast skips the
        // movement check when they load again.
        if (!loaded(player, state)) { state.hasLast = false; save(player, state); return; }
        if (!survival(player) || !intact(player, state) || !authorized(player, state)) { fail(player, state, "Modo de jogo, proteção ou cenário físico alterado."); return; }
        // Moving more than 4 blocks (squared 16) in one tick fails the ritual and the rescue; the
        // flame contract is exempt because its leap covers 12 blocks.
        if (!state.mode.equals("flame") && state.hasLast && player.position().distanceToSqr(new Vec3(state.lastX, state.lastY, state.lastZ)) > 16) { fail(player, state, "Deslocamento incompatível com a prova."); return; }
        state.hasLast = true; state.lastX = player.getX(); state.lastY = player.getY(); state.lastZ = player.getZ(); state.elapsed++;
        // 7200 ticks is six minutes at 20 ticks per second, counted only on ticks that reach this
        // step.
        if (state.elapsed >= 7200) { fail(player, state, "Tempo ativo de seis minutos esgotado."); return; }
        // The ritual also needs its spectators every tick; a flame contract gives cargo once the
        // jump is recorded and the player is within 3 blocks of the far campfire; a rescue with
        // cargo becomes READY on leaving the water at more than 2 blocks above the goal.
        if (state.mode.equals("ritual")) { if (!spectatorsAlive(player, state)) { fail(player, state, "Um dos cinco espectadores não está vivo no anfiteatro."); return; } if (state.active()) ritualTick(player, state); }
        else if (state.mode.equals("flame") && state.active() && state.jumped && near(player, BlockPos.of(state.destination), 3)) { if (giveCargo(player, state)) { state.cargo = true; state.status = "READY"; say(player, "Carga física recolhida. Entregue ao tutor para registrar este destino."); } }
        else if (state.mode.equals("rescue") && state.active() && state.cargo) { if (!hasCargo(player, state)) { fail(player, state, "Carga vinculada perdida."); return; } if (!player.isEyeInFluid(FluidTags.WATER) && player.getY() > center(state).getY() + 2) { state.surfaced = true; state.status = "READY"; say(player, "Resgate chegou à superfície. Entregue a carga ao tutor."); } }
        // READY requires the bound cargo to stay in the inventory; dropping it fails the attempt.
        if (state.status.equals("READY") && !hasCargo(player, state)) { fail(player, state, "Ficha ou carga vinculada perdida."); return; }
        // Saves once per tick, after all the fields changed above.
        save(player, state);
    }
    private static void ritualTick(ServerPlayer player, MagicianTrialState state) {
        // Phase 3 is reached here only when the token could not be handed over after the third
        // escape; it is retried every tick until it fits.
        if (state.phase >= 3) { if (giveCargo(player, state)) { state.cargo = true; state.status = "READY"; award(player, "criterion_2"); say(player, "Ficha recolhida: entregue ao tutor com os cinco espectadores vivos."); } return; }
        // The trap zone is centered on the station, the block east of the lever.
        BlockPos lever = station(state, state.phase);
        // The timer starts only when the player comes within 1.8 blocks of the station.
        if (state.phaseTicks == 0) { if (near(player, lever, 1.8)) { state.phaseTicks = 1; say(player, "Armadilha anunciada! Saia da zona da alavanca em 3 segundos. Destino: " + coords(exit(state, state.phase)) + "."); } return; }
        state.phaseTicks++;
        // Every 10 ticks, eight flame particles in a ring of radius 1.8 mark the trap zone.
        if (state.phaseTicks % 10 == 0) for (int i = 0; i < 8; i++) { double angle = i * Math.PI / 4; player.level().sendParticles(ParticleTypes.FLAME, lever.getX() + 0.5 + Math.cos(angle) * 1.8, lever.getY() + 0.1, lever.getZ() + 0.5 + Math.sin(angle) * 1.8, 1, 0, 0, 0, 0); }
        // The lane is the channel or bridge strip: within 0.8 of the station's X center and
        // between 2 and 4.5 blocks south of it.
        boolean inLane = Math.abs(player.getX() - (lever.getX() + 0.5)) < 0.8 && player.getZ() >= lever.getZ() + 2 && player.getZ() <= lever.getZ() + 4.5;
        if (!state.contributed) {
            // Acrobatics in the lane count for any phase without using the lever.
            if (inLane && ClownAbilities.acrobaticsActive(player)) state.contributed = true;
            else if (state.mechanism) {
                // Smoke counts only if the player is still in the zone before tick 140.
                if (state.phase == 0 && near(player, lever, 1.8) && state.phaseTicks < 140) state.contributed = true;
                // The water mechanism counts once the player stands in water in the lane.
                if (state.phase == 1 && inLane && player.level().getFluidState(player.blockPosition()).is(FluidTags.WATER)) state.contributed = true;
                // The bridge counts once the player stands on a beam block in the lane.
                if (state.phase == 2 && inLane && player.level().getBlockState(player.blockPosition().below()).is((Block) LotmMod.TRIAL_BEAM.get())) state.contributed = true;
            }
        }
        // More than 1200 ticks, one minute, in a single escape fails the run.
        if (state.phaseTicks > 1200) { fail(player, state, "Fuga não concluída em um minuto ativo."); return; }
        // From tick 60 (three seconds) the trap catches a player still in the zone; in phase 0,
        // smoke extends this to tick 140.
        if (state.phaseTicks >= 60 && near(player, lever, 1.8) && (state.phase != 0 || !state.mechanism || state.phaseTicks >= 140)) { fail(player, state, "A armadilha anunciada alcançou você na zona marcada."); return; }
        // Phase 1 allows 1.3 blocks below the center for the water channel, the others 0.3;
        // leaving 20 blocks (squared 400) also counts as a fall.
        if (player.getY() < center(state).getY() - (state.phase == 1 ? 1.3 : 0.3) || player.position().distanceToSqr(Vec3.atBottomCenterOf(center(state))) > 400) { fail(player, state, "Você caiu ou saiu do anfiteatro."); return; }
        // Exiting needs at least 20 ticks, arrival within 1.25 blocks of the pedestal, and a
        // counted contribution.
        if (state.phaseTicks >= 20 && near(player, exit(state, state.phase), 1.25) && state.contributed) {
            // Each escape resets the timer and the per-escape flags before the next phase.
            state.escapes++; state.phase++; state.phaseTicks = 0; state.mechanism = false; state.contributed = false;
            if (state.phase == 3) {
                // When the inventory is full the run stays ACTIVE at phase 3, and the branch at
                // the top of this method retries.
                if (!giveCargo(player, state)) { say(player, "Abra espaço no inventário para a ficha da apresentação."); return; }
                state.cargo = true; state.status = "READY"; award(player, "criterion_2"); say(player, "Três fugas concluídas. Entregue a ficha física ao tutor, mantendo os cinco espectadores vivos.");
            } else cue(player, state);
        }
    }

    /**
     * Binds an item to owner, epoch, attempt and mode, so items from other attempts never match.
     */
    private static String cargoId(MagicianTrialState state) { return state.owner + ":" + state.epoch + ":" + state.attempt + ":" + state.mode + ":magician_cargo"; }
    private static boolean hasCargo(ServerPlayer player, MagicianTrialState state) { for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (cargoId(state).equals(player.getInventory().getItem(i).get(LotmMod.QUEST_IDENTITY.get()))) return true; return false; }
    /**
     * Returns true when the item is already held; otherwise the result of adding it, so a full
     * inventory gives false.
     */
    private static boolean giveCargo(ServerPlayer player, MagicianTrialState state) { if (hasCargo(player, state)) return true; ItemStack stack = new ItemStack(LotmMod.QUEST_PROOF.get()); stack.set(LotmMod.QUEST_IDENTITY.get(), cargoId(state)); stack.set(DataComponents.CUSTOM_NAME, L10n.component(state.mode.equals("ritual") ? "Ficha: Um truque impossível" : state.mode.equals("flame") ? "Carga da margem distante" : "Carga de resgate submerso")); return player.getInventory().add(stack); }
    /**
     * With no attempt id nothing is removed; otherwise every stack carrying the current id is
     * cleared.
     */
    private static void removeCargo(ServerPlayer player, MagicianTrialState state) { if (state.attempt.isEmpty()) return; for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (cargoId(state).equals(player.getInventory().getItem(i).get(LotmMod.QUEST_IDENTITY.get()))) player.getInventory().setItem(i, ItemStack.EMPTY); }
    public static void contact(ServerPlayer player) {
        // Delivery is silently ignored unless the attempt is owned, READY, near a tutor, holding
        // the cargo, and the arena is loaded, intact and authorized.
        MagicianTrialState state = state(player); if (!survival(player) || !owner(player, state) || !sameWorld(player, state) || !state.status.equals("READY") || WorldService.findNearbyTutor(player, 6) == null || !hasCargo(player, state) || !loaded(player, state) || !intact(player, state) || !authorized(player, state)) return;
        // The ritual additionally needs the candidate checks again, all three levers, three
        // escapes and five spectators; completion stores the epoch and attempt and then grants all
        // three criteria.
        if (state.mode.equals("ritual")) { if (candidateError(player) != null || state.prepared != 7 || state.escapes != 3 || !spectatorsAlive(player, state)) return; state.completedEpoch = state.epoch; state.completedAttempt = state.attempt; state.status = "COMPLETE"; save(player, state); removeCargo(player, state); for (String c : List.of("criterion_1", "criterion_2", "criterion_3")) award(player, c); say(player, "Ensaio opcional concluído: Um truque impossível. O ritual de avanço usa conquistas em R → Rituais; este ensaio não libera a poção."); return; }
        // Contract facts reuse the attempt id as the event id and the route UUID as the
        // destination key.
        UUID route = route(state.dimension, state.origin, state.mode); MagicianFacts fact = state.mode.equals("flame") ? new MagicianFacts.FlameTravel(UUID.fromString(state.attempt), route, state.jumped, true, 12) : new MagicianFacts.Rescue(UUID.fromString(state.attempt), route, UUID.fromString(state.scenario), true, state.surfaced, true);
        CharacterState character = PlayerService.state(player); var result = character.recordMagicianFact(state.epoch, fact);
        // Duplicate or already-complete results still finish the attempt, so repeated delivery
        // does not leave it stuck in READY; the route is added to usedRoutes only once.
        if (result.allowed() || Set.of("DUPLICATE_EVENT", "DUPLICATE_RESULT", "OBJECTIVE_COMPLETE").contains(result.code())) { PlayerService.save(player, character); if (!state.usedRoutes.contains(route.toString())) state.usedRoutes.add(route.toString()); removeCargo(player, state); state.status = "COMPLETE"; save(player, state); say(player, "Carga entregue; resultado registrado uma vez por destino e aquisição."); }
    }
    /**
     * Failing removes the cargo, and for the ritual it revokes all criteria before saving.
     */
    private static void fail(ServerPlayer player, MagicianTrialState state, String reason) { removeCargo(player, state); state.fail(reason); if (state.mode.equals("ritual")) reset(player); save(player, state); say(player, reason + " A poção não foi consumida; recursos de preparo já usados permanecem gastos."); }
    private static boolean resetMechanisms(ServerPlayer player, MagicianTrialState state) {
        // Mechanism-owned positions are the three channel blocks under station 1 and the three gap
        // blocks under station 2.
        HashSet<Long> owned = new HashSet<>(); for (int z = 2; z <= 4; z++) { owned.add(station(state, 1).offset(0, -1, z).asLong()); owned.add(station(state, 2).offset(0, -1, z).asLong()); }
        // Checked before any change: if one of these is unloaded or protected, nothing is removed.
        for (MagicianTrialState.Placed placed : state.placed) if (owned.contains(placed.position()) && (!player.level().isLoaded(BlockPos.of(placed.position())) || !WorldService.mayUse(player, BlockPos.of(placed.position())))) return false;
        ArrayList<MagicianTrialState.Placed> remaining = new ArrayList<>();
        // Only mechanism records are dropped; each is set to air only if it still holds the placed
        // block, while arena blocks stay recorded.
        for (MagicianTrialState.Placed placed : state.placed) { if (!owned.contains(placed.position())) { remaining.add(placed); continue; } BlockPos pos = BlockPos.of(placed.position()); if (BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()).toString().equals(placed.block())) player.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
        state.placed = remaining; return true;
    }
    /**
     * Runs only for the recorded owner whose epoch differs; live attempts are failed, then cleanup
     * removes what it can reach.
     */
    public static void acquisitionChanged(ServerPlayer player) { MagicianTrialState state = state(player); if (state.owner.equals(player.getUUID().toString()) && state.epoch != PlayerService.state(player).epoch()) { if (state.active() || state.status.equals("PREPARED") || state.status.equals("READY")) state.fail("A sequência avançou; ensaio anterior encerrado. Volte ao local para limpar blocos pendentes."); cleanup(player, state); save(player, state); } }
    /**
     * Death ends only owned attempts that are live, READY or PREPARED.
     */
    public static void death(ServerPlayer player) { MagicianTrialState state = state(player); if (owner(player, state) && (state.active() || state.status.equals("READY") || state.status.equals("PREPARED"))) fail(player, state, "Morte do candidato."); }

    public static void appendSnapshot(ServerPlayer player, JsonObject snapshot) {
        CharacterState character = PlayerService.state(player); MagicianTrialState sourceState = state(player);
        // Leftover blocks or spectators keep the row visible even for characters on other
        // sequences.
        boolean pending = sourceState.owner.equals(player.getUUID().toString()) && (!sourceState.placed.isEmpty() || !sourceState.spectators.isEmpty());
        if (!character.sequenceId().equals("fool_8") && !character.sequenceId().equals("fool_7") && !pending) return;
        // A state from another epoch is shown as a fresh default unless it still has leftovers.
        MagicianTrialState state = sourceState.epoch == character.epoch() || pending ? sourceState : new MagicianTrialState();
        JsonObject row = new JsonObject(); boolean candidate = character.sequenceId().equals("fool_8");
        // With no attempt, the row shows guidance for the candidate or contract path; otherwise it
        // shows mode, center, lever count, escapes and the last failure reason.
        row.addProperty("description", state.attempt.isEmpty() ? (candidate ? "Ensaio opcional: leia a fórmula de Mágico e prepare o anfiteatro no tutor, com três mecanismos, três fugas, cinco espectadores e entrega da ficha. O ritual usa conquistas em R → Rituais." : "Peça ao tutor uma travessia entre chamas ou resgate submerso; só a entrega física conclui a atuação.") : ((state.mode.equals("ritual") ? "Ensaio opcional" : state.mode.equals("flame") ? "Contrato de travessia" : "Contrato de resgate") + " · " + coords(center(state)) + " · mecanismos " + Integer.bitCount(state.prepared) + "/3 · fugas " + state.escapes + "/3 · " + state.lastFailure));
        row.addProperty("status", state.status); row.addProperty("mode", state.mode); row.addProperty("active", state.active());
        row.addProperty("completed", state.ritualComplete(character.epoch()));
        // Start is offered only to a fool_8 candidate with a PREPARED ritual in this epoch and all
        // levers prepared (bitmask 7).
        row.addProperty("canStart", candidate && state.epoch == character.epoch() && state.status.equals("PREPARED") && state.prepared == 7);
        // Remaining time counts down from the 7200-tick limit and never goes below zero.
        row.addProperty("canResume", candidate && state.epoch == character.epoch() && state.active()); row.addProperty("remainingTicks", Math.max(0, 7200 - state.elapsed));
        snapshot.add("magicianTrial", row);
        // Candidates also get a ritual entry whose title tallies levers, escapes and the token,
        // and whose completion uses ritualSatisfied.
        if (candidate) { JsonArray rituals = new JsonArray(); JsonObject ritual = new JsonObject(); ritual.addProperty("title", "Ensaio opcional: Um truque impossível · mecanismos " + Integer.bitCount(state.prepared) + "/3 · fugas " + state.escapes + "/3 · ficha " + (state.ritualComplete(character.epoch()) ? "1" : "0") + "/1"); ritual.addProperty("complete", ritualSatisfied(player)); rituals.add(ritual); snapshot.add("rituals", rituals); }
    }
}
