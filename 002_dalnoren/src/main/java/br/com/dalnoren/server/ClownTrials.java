/*
 * Runs the optional Clown trials for a player on the server: a ritual rehearsal, a repeatable beam
 * traversal and a short staged performance. Each attempt's progress is a TrialState that is parsed
 * from the player's TRIALS data and written back after each change. Shield blocks caught by an
 * event handler wait in a static map and are judged on a later tick. action() builds a block arena
 * near a tutor, and tick() checks and advances the active attempt every game tick. Ritual progress
 * is mirrored into three criteria of the ritual advancement, while traversals, deflections,
 * counterstrikes and performances are recorded as ClownFacts on the character state.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ClownFacts;
import br.com.dalnoren.quest.TrialState;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/**
 * Holds only static members, and the private constructor prevents instances. Apart from SHIELDS,
 * all per-player state is kept in the player's data.
 */
public final class ClownTrials {
    public static final String RITUAL = "lotm:ritual/fool_8";
    public static final String VANILLA_SHIELD = "minecraft:story/deflect_arrow";
    /**
     * The only stage id this class answers in the ClownAbilities bridge. Every other id is left to
     * other code.
     */
    private static final String STAGE = "fool_8_r2_palco_improvisado";
    /**
     * Keeps the event itself, not a copy of its outcome, so that settleShield can read whether it
     * was blocked after the other handlers have run. The tick is taken from the overworld clock.
     */
    private record ShieldObservation(LivingShieldBlockEvent event, long tick) {}
    /**
     * Holds at most one pending observation per player, so a second block before settling replaces
     * the first. It is not persisted, and entries are removed when settled or when the player
     * dies.
     */
    private static final Map<UUID, ShieldObservation> SHIELDS = new HashMap<>();
    private ClownTrials() {}

    /**
     * Parses the data again on each call. A changed TrialState is kept only if it is passed to
     * save, and callers must read it again after another method has saved.
     */
    public static TrialState state(ServerPlayer p) { return TrialState.fromJson(p.getData(LotmMod.TRIALS)); }
    private static void save(ServerPlayer p, TrialState s) { p.setData(LotmMod.TRIALS, s.toJson()); }
    /**
     * Uses overworld game time so that ticks compare the same way whichever dimension the player
     * is in.
     */
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    private static void say(ServerPlayer p, String message) { p.sendSystemMessage(L10n.component(message)); }
    /**
     * Counts a survival-mode player who is flying as not in survival, so every trial check also
     * rejects flight.
     */
    private static boolean survival(ServerPlayer p) { return p.isAlive() && !p.isCreative() && !p.isSpectator() && !p.getAbilities().flying; }
    /**
     * An advancement id that is not loaded counts as not done.
     */
    private static boolean advancement(ServerPlayer p, String id) {
        AdvancementHolder a = p.level().getServer().getAdvancements().get(Identifier.parse(id)); return a != null && p.getAdvancements().getOrStartProgress(a).isDone();
    }
    /**
     * Does nothing when the ritual advancement is not loaded.
     */
    private static void award(ServerPlayer p, String criterion) {
        AdvancementHolder a = p.level().getServer().getAdvancements().get(Identifier.parse(RITUAL)); if (a != null) p.getAdvancements().award(a, criterion);
    }
    /**
     * Revokes only criteria 2 and 3. The shield criterion 1 survives, so a new or failed ritual
     * must redo the gestures and the return, but not the shield block.
     */
    private static void resetActiveCriteria(ServerPlayer p) {
        AdvancementHolder a = p.level().getServer().getAdvancements().get(Identifier.parse(RITUAL));
        if (a != null) { p.getAdvancements().revoke(a, "criterion_2"); p.getAdvancements().revoke(a, "criterion_3"); }
    }
    /**
     * All four conditions must hold: a shield proof, a ritual completed in the character's current
     * epoch, this player as owner, and the advancement marked done.
     */
    public static boolean ritualSatisfied(ServerPlayer p) {
        TrialState s = state(p); return s.shieldProof && s.ritualComplete(PlayerService.state(p).epoch()) && s.owner.equals(p.getUUID().toString()) && advancement(p, RITUAL);
    }

    /**
     * Records only a survival server player whose shield is in use against a projectile. Whether
     * the block succeeded is not read here, because later handlers may still change the event.
     */
    @SubscribeEvent public static void shield(LivingShieldBlockEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && survival(p) && event.getDamageSource().getDirectEntity() instanceof Projectile && p.getUseItem().is(Items.SHIELD))
            SHIELDS.put(p.getUUID(), new ShieldObservation(event, now(p)));
    }
    private static void settleShield(ServerPlayer p) {
        ShieldObservation observation = SHIELDS.get(p.getUUID());
        // Waits while the stored tick is the current tick or later. The outcome is read at least
        // one tick after the event fired.
        if (observation == null || observation.tick >= now(p)) return;
        SHIELDS.remove(p.getUUID());
        // An observation older than 20 ticks is dropped. For example, one seen at tick 1000 and
        // settled at 1021 gives 21 > 20 and is ignored. The block must also have stopped a
        // positive amount of damage, and the vanilla deflect-arrow advancement must be done.
        if (now(p) - observation.tick > 20 || !survival(p) || !observation.event.getBlocked() || observation.event.getDamageContainer().getBlockedDamage() <= 0.0F
                || !advancement(p, VANILLA_SHIELD)) return;
        TrialState s = state(p); s.shieldProof = true; save(p, s); award(p, "criterion_1");
        say(p, "Preparo do ensaio opcional de Palhaço registrado: projétil bloqueado com escudo em survival. O ritual usa conquistas em R → Rituais.");
    }

    /**
     * Registers the callbacks that ClownAbilities invokes. validate returns null for other ids,
     * the same value validateStage returns when nothing blocks the stage.
     */
    public static void installBridge() { ClownAbilities.setTrialBridge(new ClownAbilities.TrialBridge() {
        @Override public String validate(ServerPlayer p, String id) { return id.equals(STAGE) ? validateStage(p) : null; }
        @Override public void complete(ServerPlayer p, String id) { if (id.equals(STAGE)) startPerformance(p); }
        // Each deflection gets a fresh random event id, so it is told apart from others by that id
        // rather than by the shot alone.
        @Override public void onDeflected(ServerPlayer p, Projectile shot, LivingEntity shooter) {
            if (eligibleHostile(p, shooter)) record(p, new ClownFacts.Deflection(UUID.randomUUID(), shot.getUUID(), shooter.getUUID(), true, true));
        }
        @Override public void onHitAfterEvade(ServerPlayer p, LivingEntity attacker, int ticks) {
            if (eligibleHostile(p, attacker)) record(p, new ClownFacts.Counterstrike(UUID.randomUUID(), attacker.getUUID(), ticks, true, true, true, true));
        }
    }); }
    /**
     * Only a Mob qualifies. It must not be allied to the player and must carry none of the four
     * service, training, summoned or contract tags.
     */
    private static boolean eligibleHostile(ServerPlayer p, LivingEntity target) {
        if (!(target instanceof Mob mob) || target.isAlliedTo(p) || target.entityTags().contains("lotm_service_npc")
                || target.entityTags().contains("lotm_training") || target.entityTags().contains("lotm_summoned")
                || target.entityTags().contains("lotm_contract_actor")) return false;
        // A null spawn reason is rejected. Mobs from spawners, commands, spawn items, dispensers,
        // breeding or summoning are also rejected, and any other reason passes.
        EntitySpawnReason reason = mob.getSpawnType();
        return reason != null && switch (reason) {
            case SPAWNER, TRIAL_SPAWNER, COMMAND, SPAWN_ITEM_USE, DISPENSER, BREEDING, MOB_SUMMONED -> false;
            default -> true;
        };
    }
    /**
     * Ignored outside survival. When the character state refuses the fact, nothing is saved or
     * synced.
     */
    private static void record(ServerPlayer p, ClownFacts fact) {
        if (!survival(p)) return;
        CharacterState character = PlayerService.state(p);
        CharacterState.Result result = character.recordClownFact(character.epoch(), fact);
        if (result.allowed()) { PlayerService.save(p, character); PlayerService.sync(p, "Resultado de Palhaço registrado."); }
    }

    /**
     * Returns null when the player may rehearse: in survival as fool_9, with acting at 100 and the
     * fool_8 formula book known. Otherwise it returns the first failing message.
     */
    private static String candidateError(ServerPlayer p) {
        CharacterState c = PlayerService.state(p); if (!survival(p) || !c.sequenceId().equals("fool_9")) return "O ensaio opcional de Palhaço exige Vidente em survival.";
        if (c.actingPercent() != 100) return "Conclua a atuação de Vidente antes do ensaio opcional.";
        if (!c.knownBooks().contains("formula_book_fool_8")) return "Leia seu livro físico da fórmula de Palhaço antes do ensaio opcional.";
        return null;
    }

    /**
     * "traverse" while READY delivers the parcel, and "cancel" ends the attempt. "prepare" and
     * "traverse" build an arena, "start" and "resume" begin the ritual, and any other string is
     * ignored.
     */
    public static void action(ServerPlayer p, String action) {
        if (action.equals("traverse") && state(p).status.equals("READY")) { contact(p); return; }
        if (action.equals("cancel")) {
            TrialState s = state(p); if (!s.owner.equals(p.getUUID().toString())) return;
            // Only a live attempt is failed. The cleanup that follows runs for leftover blocks or
            // a terminal status, and cancel always returns here.
            if (s.active() || s.status.equals("PREPARED") || s.status.equals("READY")) fail(p, s, "Tentativa cancelada.");
            if (!s.placed.isEmpty() || Set.of("FAILED", "COMPLETE").contains(s.status)) { cleanup(p, s); save(p, s); } return;
        }
        if (!action.equals("start") && !action.equals("resume")) {
            if (!action.equals("prepare") && !action.equals("traverse")) return;
            if (WorldService.findNearbyTutor(p, 6) == null) { say(p, "Aproxime-se de um tutor da Igreja do Louco."); return; }
            CharacterState c = PlayerService.state(p);
            boolean ritual = action.equals("prepare");
            // A ritual needs a fool_9 candidate, while a traversal needs a survival player already
            // at fool_8.
            String error = ritual ? candidateError(p) : survival(p) && c.sequenceId().equals("fool_8") ? null : "A travessia exige Palhaço em survival.";
            if (error != null) { say(p, error); return; }
            TrialState s = state(p); if (s.active()) { say(p, "Conclua ou cancele a tentativa atual."); return; }
            if (ritual && s.ritualComplete(c.epoch())) { say(p, "O ensaio opcional desta aquisição já foi concluído. O ritual usa conquistas em R → Rituais."); return; }
            // The previous arena must be fully removed before a new one is built, so placed never
            // covers two arenas at once.
            if (!cleanup(p, s)) { say(p, "Visite a arena anterior para descarregar seus blocos antes de criar outra."); return; }
            // A traversal is refused once 64 route ids are stored.
            if (!ritual && s.usedRoutes.size() >= 64) { say(p, "Limite de rotas desta aquisição preservado."); return; }
            // The beam is 12 blocks for the ritual and 6 for the traversal. The same length must
            // reach build, beamTick and appendSnapshot.
            BlockPos site = findSite(p, s, ritual ? 12 : 6);
            if (site == null) { say(p, "Não há área vazia, segura e carregada para a arena. Explore terreno plano perto da organização."); return; }
            s.begin(p.getUUID().toString(), ritual ? "ritual" : "traverse", c.epoch(), p.level().dimension().identifier().toString(), site.asLong());
            // A refused build fails the attempt and cleans up the blocks placed so far, which
            // build saved one by one.
            if (!build(p, s, ritual ? 12 : 6)) {
                s.fail("Construção recusada pela proteção local."); cleanup(p, s); save(p, s); say(p, s.lastFailure); return;
            }
            // The ritual keeps the status begin gave it until the player chooses start. A
            // traversal goes ACTIVE at once in phase 0, and tick then waits for the player to
            // reach the stage.
            if (ritual) resetActiveCriteria(p); else { s.status = "ACTIVE"; s.phase = 0; }
            save(p, s); say(p, ritual ? "Ensaio opcional preparado em " + coords(site) + ". Suba pelos degraus, confira seu escudo e escolha Iniciar. O ritual usa conquistas em R → Rituais." : "Nova travessia em " + coords(site) + ". Suba ao palco; use Equilíbrio e acrobacia e atravesse a viga até o destino amarelo sem cair."); return;
        }
        TrialState s = state(p); String error = candidateError(p);
        if (error != null) { say(p, error); return; }
        // Only the player's own ritual from the current epoch, either prepared or already active,
        // can be started or resumed. Resuming an active one passes through the same path.
        if (s.mode.equals("ritual") && s.owner.equals(p.getUUID().toString()) && s.epoch == PlayerService.state(p).epoch() && (s.status.equals("PREPARED") || s.active())) {
            if (s.shieldProof && advancement(p, VANILLA_SHIELD)) {
                // hasLast is cleared so that the first tick after starting does not compare
                // against an old position and fail the movement check.
                if (sameWorld(p, s) && onStage(p, s)) { s.status = "ACTIVE"; s.hasLast = false; save(p, s); award(p, "criterion_1"); say(p, "Ensaio opcional iniciado: seis gestos no palco; depois atravesse a viga, recolha a máscara e retorne. Tempo ativo: 5 minutos. O ritual usa conquistas em R → Rituais."); cue(p, s); return; }
                say(p, "Suba pelos degraus até o palco azul em " + coords(BlockPos.of(s.origin)) + "."); return;
            } say(p, "Bloqueie um projétil real com escudo em survival; concessão administrativa não valida o preparo."); return;
        } say(p, "Prepare o palco do ensaio opcional na organização. O ritual usa conquistas em R → Rituais."); return;
    }
    /**
     * Builds a name-based UUID from the dimension and the packed origin. The same spot in the same
     * dimension always yields the same route id, which is how used routes are matched.
     */
    private static UUID routeId(TrialState s) { return UUID.nameUUIDFromBytes((s.dimension + ":" + s.origin).getBytes(StandardCharsets.UTF_8)); }
    /**
     * The order is stage, steps, beam, then goal. With length 6 that is a 5x5 stage at y-1, two
     * steps going down toward -z, beam blocks at x 3..8 on z 0, and a 3x3 goal at x 9..11. That
     * makes 25+2+6+9 = 42 blocks, or 48 with length 12.
     */
    private static LinkedHashMap<BlockPos, Block> layout(BlockPos center, int length) {
        LinkedHashMap<BlockPos, Block> out = new LinkedHashMap<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) out.put(center.offset(x, -1, z), LotmMod.TRIAL_STAGE.get());
        out.put(center.offset(0, -2, -3), LotmMod.TRIAL_STEP.get()); out.put(center.offset(0, -3, -4), LotmMod.TRIAL_STEP.get());
        for (int x = 3; x < 3 + length; x++) out.put(center.offset(x, -1, 0), LotmMod.TRIAL_BEAM.get());
        for (int x = 3 + length; x <= 5 + length; x++) for (int z = -1; z <= 1; z++) out.put(center.offset(x, -1, z), LotmMod.TRIAL_GOAL.get());
        return out;
    }
    private static boolean safeLayout(ServerPlayer p, BlockPos pos, int length) {
        ServerLevel level = p.level();
        // Each block must be loaded, inside the world border, usable by the player and empty with
        // two empty blocks above it, and must have no block entity.
        for (var entry : layout(pos, length).entrySet()) { BlockPos b = entry.getKey(); if (!level.isLoaded(b) || !level.getWorldBorder().isWithinBounds(b) || !WorldService.mayUse(p, b) || !level.isEmptyBlock(b) || !level.isEmptyBlock(b.above()) || !level.isEmptyBlock(b.above(2)) || level.getBlockEntity(b) != null) return false; }
        return true;
    }
    private static BlockPos findSite(ServerPlayer p, TrialState s, int length) {
        LivingEntity tutor = WorldService.findNearbyTutor(p, 6); if (tutor == null) return null;
        // widening golden-angle spiral around the tutor
        for (int i = 0; i < 48; i++) {
            // Candidate i sits at radius 18+i, and the int cast truncates toward zero. i=0 lands
            // 18 blocks east of the tutor. i=1 is at 137.508° and radius 19, giving an x offset of
            // -14 and a z offset of 12.
            double angle = Math.toRadians(i * 137.508); int x = tutor.blockPosition().getX() + (int) (Math.cos(angle) * (18 + i)); int z = tutor.blockPosition().getZ() + (int) (Math.sin(angle) * (18 + i));
            BlockPos column = new BlockPos(x, tutor.blockPosition().getY(), z); if (!p.level().isLoaded(column)) continue;
            // The origin is three blocks above the highest motion-blocking non-leaf block. The
            // stage floor at origin-1 is raised and the steps lead down toward the ground.
            BlockPos candidate = p.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column).above(3);
            // A throwaway state is used only so that routeId can compute the id for this
            // candidate.
            TrialState probe = new TrialState(); probe.dimension = p.level().dimension().identifier().toString(); probe.origin = candidate.asLong();
            if (!s.usedRoutes.contains(routeId(probe).toString()) && safeLayout(p, candidate, length)) return candidate;
        } return null;
    }
    private static boolean build(ServerPlayer p, TrialState s, int length) {
        for (var entry : layout(BlockPos.of(s.origin), length).entrySet()) {
            BlockSnapshot snapshot = BlockSnapshot.create(p.level().dimension(), p.level(), entry.getKey());
            // Flags 3 update neighbours and send the change to clients. If the set is refused, the
            // block is not recorded.
            if (!p.level().setBlock(entry.getKey(), entry.getValue().defaultBlockState(), 3)) return false;
            // A cancelled place event restores the snapshot taken before the set, so that block is
            // neither left standing nor recorded.
            if (EventHooks.onBlockPlace(p, snapshot, Direction.UP)) { snapshot.restore(); return false; }
            s.placed.add(new TrialState.Placed(entry.getKey().asLong(), BuiltInRegistries.BLOCK.getKey(entry.getValue()).toString()));
            save(p, s); // persisted per block so a partially built arena can still be cleaned up
        } return true;
    }
    private static ServerLevel world(ServerPlayer p, TrialState s) {
        // With no stored dimension, or with that level absent, there is no world to clean.
        if (s.dimension.isEmpty()) return null;
        return p.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(s.dimension)));
    }
    private static boolean cleanup(ServerPlayer p, TrialState s) {
        // Refuses another owner's arena. Without a world, cleanup counts as done only if nothing
        // was placed.
        if (!s.owner.isEmpty() && !s.owner.equals(p.getUUID().toString())) return false; ServerLevel level = world(p, s); if (level == null) return s.placed.isEmpty();
        ArrayList<TrialState.Placed> remaining = new ArrayList<>();
        for (TrialState.Placed placed : s.placed) {
            BlockPos at = BlockPos.of(placed.position());
            // Blocks that are unloaded, in a dimension the player is not currently in, or not
            // usable are kept for a later visit.
            if (!level.isLoaded(at) || !sameWorld(p, s) || !WorldService.mayUse(p, at)) { remaining.add(placed); continue; }
            // Only a block that still matches its recorded id and has no block entity is removed.
            // A changed block is dropped from the list without being removed.
            if (BuiltInRegistries.BLOCK.getKey(level.getBlockState(at).getBlock()).toString().equals(placed.block()) && level.getBlockEntity(at) == null) level.removeBlock(at, false);
        } s.placed = remaining; removeMask(p, s); return remaining.isEmpty();
    }
    private static boolean sameWorld(ServerPlayer p, TrialState s) { return s.dimension.equals(p.level().dimension().identifier().toString()); }
    /**
     * Allows 2.4 blocks horizontally from the center of the 5x5 stage. Feet may be from 0.15 below
     * to 2.5 above origin y, which is one above the stage floor.
     */
    private static boolean onStage(ServerPlayer p, TrialState s) { BlockPos c = BlockPos.of(s.origin); return Math.abs(p.getX() - (c.getX() + .5)) <= 2.4 && Math.abs(p.getZ() - (c.getZ() + .5)) <= 2.4 && p.getY() >= c.getY() - .15 && p.getY() <= c.getY() + 2.5; }
    private static boolean loaded(ServerPlayer p, TrialState s) { for (TrialState.Placed b : s.placed) if (!p.level().isLoaded(BlockPos.of(b.position()))) return false; return true; }
    /**
     * Fails as soon as any recorded position holds a different block id.
     */
    private static boolean intact(ServerPlayer p, TrialState s) { for (TrialState.Placed b : s.placed) if (!BuiltInRegistries.BLOCK.getKey(p.level().getBlockState(BlockPos.of(b.position())).getBlock()).toString().equals(b.block())) return false; return true; }

    public static void tick(ServerPlayer p) {
        // The shield is settled before anything else, so it is judged even when no attempt is
        // active.
        settleShield(p); TrialState s = state(p);
        // Once every 20 ticks, leftover blocks from an older epoch trigger acquisitionChanged, and
        // the saved result is read again.
        if (p.tickCount % 20 == 0 && s.owner.equals(p.getUUID().toString()) && s.epoch != PlayerService.state(p).epoch() && !s.placed.isEmpty()) { acquisitionChanged(p); s = state(p); }
        // While a completed ritual for the current epoch exists but the advancement is not done,
        // all three criteria are granted again and the mask is removed.
        if (s.status.equals("COMPLETE") && s.mode.equals("ritual") && s.shieldProof && s.owner.equals(p.getUUID().toString()) && s.ritualComplete(PlayerService.state(p).epoch()) && advancement(p, VANILLA_SHIELD) && !advancement(p, RITUAL)) { award(p, "criterion_1"); award(p, "criterion_2"); award(p, "criterion_3"); removeMask(p, s); }
        if (!s.active()) return; if (!p.isAlive()) { death(p); return; }
        if (!s.owner.equals(p.getUUID().toString()) || s.epoch != PlayerService.state(p).epoch()) { fail(p, s, "Aquisição mudou."); return; }
        if (!sameWorld(p, s)) { fail(p, s, "A tentativa saiu da dimensão do cenário."); return; }
        // While any arena block is unloaded, the attempt pauses without counting time and restarts
        // the movement check.
        if (!loaded(p, s)) { s.hasLast = false; save(p, s); return; }
        if (!survival(p) || !intact(p, s)) { fail(p, s, "Modo de jogo ou arena alterados."); return; }
        // Moving more than 3 blocks (9 squared) between two checked ticks fails the attempt.
        if (s.hasLast && p.position().distanceToSqr(new Vec3(s.lastX, s.lastY, s.lastZ)) > 9.0) { fail(p, s, "Deslocamento incompatível com a prova."); return; }
        s.lastX = p.getX(); s.lastY = p.getY(); s.lastZ = p.getZ(); s.hasLast = true;
        // A traversal in phase 0 waits for the stage without spending time. Reaching the stage
        // starts phase 1 with a fresh movement baseline.
        if (s.mode.equals("traverse") && s.phase == 0) { if (!onStage(p, s)) { save(p, s); return; } s.phase = 1; s.hasLast = false; }
        s.elapsed++;
        // The performance has 600 ticks and every other mode 6000, which is 30 seconds and 5
        // minutes at 20 ticks per second.
        if (s.elapsed >= (s.mode.equals("performance") ? 600 : 6000)) { fail(p, s, "Tempo ativo esgotado."); return; }
        if (s.mode.equals("performance")) { performTick(p, s); return; }
        // During ritual gestures the player must stay on the stage. The sixth gesture opens the
        // beam phase and grants criterion 2.
        if (s.mode.equals("ritual") && s.phase == 0) { if (!onStage(p, s)) { fail(p, s, "Você saiu da zona marcada durante os gestos."); return; } gestureTick(p, s, 6); if (s.gestures == 6) { s.phase = 1; award(p, "criterion_2"); say(p, "Seis gestos concluídos. Atravesse a viga de 12 blocos até a máscara amarela e volte ao palco."); } save(p, s); return; }
        beamTick(p, s); save(p, s);
    }
    private static void gestureTick(ServerPlayer p, TrialState s, int total) {
        // With a total of 3 the gestures run 0,1,2 in order. With 6 they are offset by the
        // attempt's hash mod 4, so an offset of 2 gives 2,3,4,5,0,1.
        int gesture = total == 3 ? s.gestures : (s.gestures + Math.floorMod(UUID.fromString(s.attempt).hashCode(), 4)) % 6; boolean correct = switch (gesture) { case 0 -> p.isShiftKeyDown() && p.onGround(); case 1 -> !p.onGround() && p.getY() > BlockPos.of(s.origin).getY() + .15; case 2 -> p.getDirection() == Direction.NORTH; case 3 -> p.getDirection() == Direction.EAST; case 4 -> p.getDirection() == Direction.SOUTH; default -> p.getDirection() == Direction.WEST; };
        // The player must first be seen in a wrong pose, so the pose that finished the previous
        // gesture cannot count straight away.
        if (!s.gestureArmed) { if (!correct) s.gestureArmed = true; return; }
        s.held = correct ? s.held + 1 : 0;
        // A gesture needs 10 consecutive correct ticks, while the jump needs only 3 because it is
        // judged while airborne.
        if (s.held >= (gesture == 1 ? 3 : 10)) { s.gestures++; s.held = 0; s.gestureArmed = false; if (s.gestures < total) cue(p, s); }
    }
    /**
     * Uses the same index rule as gestureTick, keyed on the performance mode where gestureTick
     * uses its total of 3.
     */
    private static void cue(ServerPlayer p, TrialState s) { int n = s.mode.equals("performance") ? s.gestures : (s.gestures + Math.floorMod(UUID.fromString(s.attempt).hashCode(), 4)) % 6; String text = switch (n) { case 0 -> "Agache por meio segundo"; case 1 -> "Salte no lugar"; case 2 -> "Vire para o norte"; case 3 -> "Vire para o leste"; case 4 -> "Vire para o sul"; default -> "Vire para o oeste"; }; say(p, "Gesto " + (s.gestures + 1) + ": " + text + "; permaneça no palco."); }
    private static void beamTick(ServerPlayer p, TrialState s) {
        // x and z are measured from the center of the origin block, so beam block offset k spans x
        // from k-0.5 to k+0.5.
        BlockPos c = BlockPos.of(s.origin); int length = s.mode.equals("ritual") ? 12 : 6; double x = p.getX() - (c.getX() + .5), z = p.getZ() - (c.getZ() + .5);
        // z may stray only 0.55 while over the beam span and 2.4 on the stage or goal. x may not
        // go behind the stage or past the goal's far edge.
        if (p.getY() < c.getY() - .2 || p.getY() > c.getY() + 2.5 || x < -2.5 || x > length + 5.5 || Math.abs(z) > (x > 2.5 && x < length + 2.5 ? .55 : 2.4)) { fail(p, s, "Você deixou a viga ou caiu da travessia."); return; }
        if (s.mode.equals("traverse") && s.phase == 1 && x > 2.5 && !ClownAbilities.acrobaticsActive(p)) { fail(p, s, "A ida da travessia exige Equilíbrio e acrobacia ativos."); return; }
        // floor(x-1.5) makes beam offset k into step k-2, clamped to 0..length. With length 6,
        // x=3.0 gives step 1, and x=8.6 gives 7, clamped to 6.
        int step = Math.max(0, Math.min(length, (int) Math.floor(x - 1.5)));
        // Steps may rise by at most one per tick. The mask is given only on the goal with every
        // step walked, and a full inventory keeps retrying on later ticks.
        if (s.phase == 1) { if (step > s.outbound + 1) { fail(p, s, "Etapa da viga ignorada."); return; } s.outbound = Math.max(s.outbound, step); if (x >= length + 3 && s.outbound == length) { if (!giveMask(p, s)) { say(p, "Abra um espaço para o objeto de cenário."); return; } s.mask = true; s.phase = 2; s.returned = 0; say(p, s.mode.equals("traverse") ? "Roteiro selado recuperado. Volte pela viga e entregue o roteiro ao tutor." : "Máscara recuperada. Volte pela mesma viga ao palco azul."); } }
        else if (s.phase == 2) {
            // The return count is length minus step and rises the same way. With length 6, x=3.0
            // is step 1 and gives a return of 5.
            if (!hasMask(p, s)) { fail(p, s, "A máscara vinculada foi perdida."); return; } int back = length - step; if (back > s.returned + 1) { fail(p, s, "Etapa de retorno ignorada."); return; } s.returned = Math.max(s.returned, back);
            // A traversal becomes READY and waits for delivery. A ritual saves its completion
            // before granting criterion 3.
            if (onStage(p, s) && s.returned == length) { if (s.mode.equals("traverse")) { s.status = "READY"; say(p, "Travessia e retorno seguros. Leve o roteiro físico ao tutor para concluir a entrega."); } else { s.completedEpoch = s.epoch; s.completedAttempt = s.attempt; s.status = "COMPLETE"; save(p, s); award(p, "criterion_3"); removeMask(p, s); say(p, "Ensaio opcional concluído: O rosto sob a máscara. O ritual de avanço usa conquistas em R → Rituais; este ensaio não libera a poção."); } }
        }
    }
    public static void contact(ServerPlayer p) {
        // Every condition must hold: survival, a READY traversal owned by the player in the
        // current epoch, a nearby tutor, and the parcel in the inventory.
        TrialState s = state(p); if (!survival(p) || !s.status.equals("READY") || !s.mode.equals("traverse") || !s.owner.equals(p.getUUID().toString()) || s.epoch != PlayerService.state(p).epoch() || WorldService.findNearbyTutor(p, 6) == null || !hasMask(p, s)) return;
        CharacterState c = PlayerService.state(p); UUID route = routeId(s); CharacterState.Result result = c.recordClownFact(s.epoch, new ClownFacts.Traversal(UUID.fromString(s.attempt), route, 6, true, true, true));
        // Duplicate and objective-complete results also count as delivered, so a repeated delivery
        // still closes the attempt. The route is stored only once.
        if (result.allowed() || Set.of("DUPLICATE_EVENT", "DUPLICATE_RESULT", "OBJECTIVE_COMPLETE").contains(result.code())) { PlayerService.save(p, c); if (!s.usedRoutes.contains(route.toString())) s.usedRoutes.add(route.toString()); removeMask(p, s); s.status = "COMPLETE"; save(p, s); say(p, "Roteiro entregue ao tutor. Travessia registrada uma vez para este destino."); }
    }
    /**
     * Ties the item to one owner, one attempt and one mode, so items from other attempts never
     * match.
     */
    private static String maskId(TrialState s) { return s.owner + ":" + s.attempt + (s.mode.equals("traverse") ? ":traversal_parcel" : ":ritual_mask"); }
    private static boolean hasMask(ServerPlayer p, TrialState s) { for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (maskId(s).equals(p.getInventory().getItem(i).get(LotmMod.QUEST_IDENTITY.get()))) return true; return false; }
    /**
     * Returns true without a second item if one is already held, and false when the inventory
     * cannot take it.
     */
    private static boolean giveMask(ServerPlayer p, TrialState s) { if (hasMask(p, s)) return true; ItemStack item = new ItemStack(LotmMod.QUEST_PROOF.get()); item.set(LotmMod.QUEST_IDENTITY.get(), maskId(s)); item.set(DataComponents.CUSTOM_NAME, L10n.component(s.mode.equals("traverse") ? "Roteiro selado solicitado pelo tutor" : "Máscara do ensaio de Palhaço")); return p.getInventory().add(item); }
    /**
     * Clears every matching slot. It skips entirely when no attempt has started, since any id
     * would then hold an empty attempt.
     */
    private static void removeMask(ServerPlayer p, TrialState s) { if (s.attempt.isEmpty()) return; for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (maskId(s).equals(p.getInventory().getItem(i).get(LotmMod.QUEST_IDENTITY.get()))) p.getInventory().setItem(i, ItemStack.EMPTY); }
    /**
     * Failing a ritual also revokes criteria 2 and 3.
     */
    private static void fail(ServerPlayer p, TrialState s, String reason) { s.fail(reason); removeMask(p, s); if (s.mode.equals("ritual")) resetActiveCriteria(p); save(p, s); say(p, reason + " O preparo foi preservado; a poção não foi consumida."); }
    public static void death(ServerPlayer p) { SHIELDS.remove(p.getUUID()); TrialState s = state(p); if (s.active() || s.status.equals("PREPARED") || s.status.equals("READY")) fail(p, s, "Morte do candidato."); }
    public static void acquisitionChanged(ServerPlayer p) { TrialState s = state(p); if (!s.owner.equals(p.getUUID().toString()) || s.epoch == PlayerService.state(p).epoch()) return; if (s.active() || s.status.equals("PREPARED") || s.status.equals("READY")) s.fail("A sequência avançou; ensaio anterior encerrado. Volte ao local para limpar blocos pendentes."); cleanup(p, s); save(p, s); }
    /**
     * Counts adult villagers within the box inflated by 8 that are in the player's line of sight
     * and carry no contract tag, keeping at most 8.
     */
    private static List<LivingEntity> witnesses(ServerPlayer p) { return p.level().getEntitiesOfClass(Villager.class, p.getBoundingBox().inflate(8.0), e -> e.isAlive() && !e.isBaby() && p.hasLineOfSight(e) && !e.entityTags().contains("lotm_contract_actor")).stream().limit(8L).<LivingEntity>map(e -> e).toList(); }
    /**
     * Returns null when the stage can go ahead. Leftover blocks from an earlier arena must all be
     * loaded before a performance.
     */
    private static String validateStage(ServerPlayer p) { if (!survival(p)) return "Apresente-se em survival."; TrialState s = state(p); if (s.active() || s.status.equals("READY")) return "Conclua ou cancele sua tentativa atual."; if (!s.placed.isEmpty() && (world(p, s) == null || s.placed.stream().anyMatch(b -> !world(p, s).isLoaded(BlockPos.of(b.position()))))) return "Visite a arena anterior antes da apresentação."; if (witnesses(p).isEmpty()) return "O palco precisa de ao menos um NPC adulto visível a até 8 blocos."; if (!p.onGround() || !WorldService.mayUse(p, p.blockPosition())) return "O palco precisa de chão autorizado."; return null; }
    /**
     * The player's own block becomes the origin, and the audience is fixed to the witnesses
     * present at start.
     */
    private static void startPerformance(ServerPlayer p) { if (validateStage(p) != null) return; TrialState s = state(p); if (!cleanup(p, s)) { say(p, "Visite a arena anterior antes da apresentação."); return; } s.begin(p.getUUID().toString(), "performance", PlayerService.state(p).epoch(), p.level().dimension().identifier().toString(), p.blockPosition().asLong()); s.witnesses = witnesses(p).stream().map(e -> e.getUUID().toString()).toList(); s.status = "ACTIVE"; save(p, s); cue(p, s); }
    private static void performTick(ServerPlayer p, TrialState s) {
        if (!onStage(p, s)) { fail(p, s, "Apresentação interrompida fora da área marcada."); return; }
        // Only the recorded witnesses count, and each must be alive, within 8 blocks (64 squared)
        // and still in line of sight.
        ArrayList<LivingEntity> observed = new ArrayList<>(); for (String id : s.witnesses) if (p.level().getEntity(UUID.fromString(id)) instanceof Villager v && v.isAlive() && p.distanceToSqr(v) <= 64 && p.hasLineOfSight(v)) observed.add(v); if (observed.isEmpty()) { fail(p, s, "A plateia saiu do palco."); return; }
        // Every 10 counted ticks, particles mark the four corners 2 blocks from the center.
        if (s.elapsed % 10 == 0) { BlockPos c = BlockPos.of(s.origin); for (int x : new int[] { -2, 2 }) for (int z : new int[] { -2, 2 }) p.level().sendParticles(ParticleTypes.END_ROD, c.getX() + .5 + x, c.getY() + .1, c.getZ() + .5 + z, 1, 0, 0, 0, 0); } gestureTick(p, s, 3);
        // After three gestures the stage effect must still complete, and only then is a
        // Performance with the observing witnesses recorded.
        if (s.gestures == 3) { if (ClownAbilities.completeStage(p, observed)) { record(p, new ClownFacts.Performance(UUID.fromString(s.attempt), UUID.fromString(s.scenario), observed.stream().map(Entity::getUUID).collect(Collectors.toSet()), 3, true)); s.status = "COMPLETE"; say(p, "Apresentação concluída diante da plateia."); } else s.fail("O efeito do palco expirou ou foi interrompido."); } save(p, s);
    }
    public static void appendSnapshot(ServerPlayer p, JsonObject out) {
        TrialState s = state(p); CharacterState c = PlayerService.state(p); JsonObject row = new JsonObject(); boolean candidate = c.sequenceId().equals("fool_9");
        // Beam length follows the mode just as beamTick does. The performance shows 3 gestures and
        // no beam figures.
        int length = s.mode.equals("traverse") ? 6 : 12; row.addProperty("description", s.attempt.isEmpty() ? "Ensaio opcional: bloqueie um projétil real com escudo, leia a fórmula de Palhaço e prepare o palco na organização. O ritual usa conquistas em R → Rituais." : "Palco " + coords(BlockPos.of(s.origin)) + " · gestos " + s.gestures + "/" + (s.mode.equals("performance") ? 3 : 6) + (s.mode.equals("performance") ? "" : " · viga " + s.outbound + "/" + length + " · retorno " + s.returned + "/" + length) + ". " + s.lastFailure);
        // canStart needs a prepared attempt from the current epoch with shield proof, and
        // remainingTicks never goes below zero.
        row.addProperty("status", s.status); row.addProperty("mode", s.mode); row.addProperty("active", s.active()); row.addProperty("completed", s.ritualComplete(c.epoch())); row.addProperty("canStart", candidate && s.epoch == c.epoch() && s.status.equals("PREPARED") && s.shieldProof); row.addProperty("canResume", candidate && s.epoch == c.epoch() && s.active()); row.addProperty("remainingTicks", Math.max(0, (s.mode.equals("performance") ? 600 : 6000) - s.elapsed)); row.addProperty("shield", s.shieldProof); row.addProperty("gestures", s.gestures); row.addProperty("mask", s.mask); out.add("trial", row);
        // The rituals entry is added only for fool_9 candidates, and its completion comes from
        // ritualSatisfied.
        if (candidate) { JsonArray rituals = new JsonArray(); JsonObject entry = new JsonObject(); entry.addProperty("title", "Ensaio opcional: O rosto sob a máscara · escudo " + (s.shieldProof ? "1" : "0") + "/1 · gestos " + s.gestures + "/6 · retorno " + (s.ritualComplete(c.epoch()) ? "1" : "0") + "/1"); entry.addProperty("complete", ritualSatisfied(p)); rituals.add(entry); out.add("rituals", rituals); }
    }
    private static String coords(BlockPos p) { return "X " + p.getX() + ", Y " + p.getY() + ", Z " + p.getZ(); }
}
