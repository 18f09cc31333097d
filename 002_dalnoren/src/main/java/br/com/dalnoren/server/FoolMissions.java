/*
 * Runs Seer contracts for players. A contract starts when a player accepts one from a nearby
 * tutor. The code then places owned marker blocks for one target and three samples and hands out
 * clue, sample and proof items that carry the contract identity. Ability use is gated on that
 * state, and a turn-in records an acting fact. Contract state is stored as JSON in player data:
 * each step parses a fresh MissionCase with state(), changes it and writes it back with save().
 * The usual path is action() to accept, then abilities through the bridge and marker interact(),
 * then contact() to turn in. Event handlers freeze haunting actors while their owner is absent and
 * strip their loot.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.FoolActingFact;
import br.com.dalnoren.quest.MissionCase;
import br.com.dalnoren.quest.MissionMarkerEntity;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Holds no instance state. Each method reloads the MissionCase and saves its own copy, so a
 * MissionCase kept from before another call will not see the changes that call saved.
 */
public final class FoolMissions {
    /**
     * These ability ids are matched in validateAbility and completeAbility. SEAL is checked only
     * against land protection, while the other four need an active contract of the right kind.
     */
    private static final String RITUAL = "fool_9_adivinhacao_ritual";
    private static final String DREAM = "fool_9_adivinhacao_onirica";
    private static final String PENDULUM = "fool_9_r2_pendulo_de_prospeccao";
    private static final String EXAMINE = "fool_9_r2_conferencia_de_pressagios";
    private static final String SEAL = "fool_9_r2_selo_contra_assombracao";

    /**
     * Parses the MISSIONS attachment on every call and returns a new object, so edits stay local
     * until save() writes them.
     */
    public static MissionCase state(ServerPlayer p) { return MissionCase.fromJson(p.getData(LotmMod.MISSIONS)); }
    private static void save(ServerPlayer p, MissionCase m) { p.setData(LotmMod.MISSIONS, m.toJson()); }
    /**
     * Reads time from the overworld so that nextAccept cooldowns count on one clock whatever
     * dimension the player is in.
     */
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    /**
     * Sends the text as chat and also passes it to PlayerService.sync for the client view.
     */
    private static void say(ServerPlayer p, String text) { p.sendSystemMessage(L10n.component(text)); PlayerService.sync(p, text); }
    /**
     * Finds a tutor within 6 blocks and returns null when there is none. This gates every
     * tutor-only action.
     */
    private static LivingEntity tutor(ServerPlayer p) { return WorldService.findNearbyTutor(p, 6); }

    /**
     * Runs only on ticks divisible by 200, which is every 10 seconds, and only for markers that
     * have an owner. If the owner is online and their saved contract id no longer matches the
     * marker, the block is removed. Offline owners leave markers in place. A malformed owner
     * string makes UUID.fromString throw IllegalArgumentException, which is swallowed.
     */
    public static void pruneMarker(Level level, BlockPos pos, BlockState block, MissionMarkerEntity marker) {
        if (level.getGameTime() % 200 != 0 || marker.owner().isEmpty()) return;
        try {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(UUID.fromString(marker.owner()));
            if (owner != null && !state(owner).id.equals(marker.contract())) level.removeBlock(pos, false);
        } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Registers an adapter so FoolAbilities calls back into this class for validation, completion,
     * banishment, block inspection and bestiary echoes.
     */
    public static void installBridge() {
        FoolAbilities.setMissionBridge(new FoolAbilities.MissionBridge() {
            @Override public String validate(ServerPlayer p, String id) { return FoolMissions.validateAbility(p, id); }
            @Override public void complete(ServerPlayer p, String id) { FoolMissions.completeAbility(p, id); }
            @Override public void onAura(ServerPlayer p, LivingEntity target) { PlayerService.recordAura(p, target); }
            @Override public void onBanished(ServerPlayer p, LivingEntity apparition) { FoolMissions.onBanished(p, apparition); }
            // Returns null for any block that is not this player's own marker, so other players'
            // markers reveal nothing. The sample index is shown 1-based.
            @Override public String inspectBlock(ServerPlayer p, BlockPos pos) {
                if (!(p.level().getBlockEntity(pos) instanceof MissionMarkerEntity marker) || !marker.owner().equals(p.getUUID().toString())) return null;
                return "Selo de contrato: " + (marker.role().equals("target") ? "vestígio protegido" : "amostra marcada " + (marker.index() + 1)) + "; sem ferimento espiritual detectável.";
            }
            @Override public void onEcho(ServerPlayer p, String entityType, String biome) { FoolMissions.recordBestiary(p, entityType, biome); }
        });
    }

    /**
     * Players at fool_7 or fool_8 get only guidance text. Anyone else turns in when an active
     * contract already has its proof flag set.
     */
    public static void contact(ServerPlayer p, BlockPos anchor) {
        if (PlayerService.state(p).sequenceId().equals("fool_7")) {
            say(p, "Tutor de Mágico: consulte R → Organizações para rotas entre chamas e resgates aquáticos. A entrega da carga física conclui o contrato; combate e substituições são comprovados no mundo.");
            return;
        }
        if (PlayerService.state(p).sequenceId().equals("fool_8")) {
            say(p, "Tutor de Palhaço: R → Organizações oferece mapas e entregas de travessia. Apresente-se a NPCs com Palco improvisado e consulte os quatro objetivos em Atuação.");
            return;
        }
        MissionCase m = state(p);
        if (m.active() && m.proof) { turnIn(p, m); return; }
        say(p, "Contato da Igreja do Louco: abra R → Organizações para aceitar consultas, buscas ou assombrações. As provas exigem seus poderes de Vidente.");
    }

    /**
     * dream_choice is handled before the tutor-distance check, so a dream answer can be given away
     * from the tutor.
     */
    public static void action(ServerPlayer p, String action, int number) {
        if (action.equals("dream_choice")) { chooseDream(p, number); return; }
        if (tutor(p) == null) { say(p, "Aproxime-se de um tutor da Igreja do Louco (até 6 blocos)."); return; }
        MissionCase m = state(p);
        // cleanup and removeTokens read m.id and m.owner, so they must run before m.clear(). The
        // 200-tick cooldown is 10 seconds.
        if (action.equals("cancel")) {
            FoolAbilities.cancel(p);
            cleanup(p, m);
            removeTokens(p, m);
            m.clear();
            m.nextAccept = now(p) + 200;
            save(p, m);
            say(p, "Contrato cancelado. Nenhum progresso concedido.");
            return;
        }
        // Recovery re-issues items only for a contract of the current epoch. Once proof exists,
        // only the proof is restored.
        if (action.equals("recover")) {
            if (!m.belongs(p.getUUID(), PlayerService.state(p).epoch())) { say(p, "Nenhum contrato ativo desta aquisição."); return; }
            if (m.proof) {
                say(p, give(p, m, "proof", 0) ? "A prova vinculada foi reemitida. Entregue-a ao tutor." : "Abra espaço para recuperar sua prova física.");
                return;
            }
            // restoreMarkers re-places missing markers but fails when a site is unsafe or the
            // player is in another dimension, so it never writes over changed terrain.
            if (!restoreMarkers(p, m)) { say(p, "O local mudou ou está descarregado. Visite-o antes de recuperar; não sobrescrevemos construções."); return; }
            boolean first = give(p, m, "clue", 0), second = give(p, m, "clue", 1);
            say(p, first && second ? "Pistas recuperadas; identidade e progresso do contrato foram preservados." : "Abra espaço e recupere as pistas restantes. O contrato permanece ativo.");
            return;
        }
        // Any other action string is ignored without a message.
        if (!Set.of("consultation", "cache", "haunting").contains(action)) return;
        if (!PlayerService.state(p).sequenceId().equals("fool_9")) { say(p, "Estes contratos de atuação exigem a poção de Vidente já ingerida."); return; }
        if (m.active()) { say(p, "Conclua ou cancele o contrato atual primeiro."); return; }
        // Rounds the remaining ticks up to whole seconds, for example 21 ticks gives (21 + 19) /
        // 20 = 2 seconds.
        if (now(p) < m.nextAccept) { say(p, "O tutor prepara o próximo contrato; espere " + ((m.nextAccept - now(p) + 19) / 20) + " segundos."); return; }
        // Caps the list of used targets at 512 entries. Below, each accepted contract appends its
        // target to that list.
        if (m.usedTargets.size() >= 512) { say(p, "Limite de contratos desta alpha atingido; dados preservados."); return; }
        // Needs six empty slots among the 36 main slots counted by emptySlots, enough for two
        // clues, three samples and one proof.
        if (emptySlots(p) < 6) { say(p, "Deixe seis espaços livres para pistas, amostras e prova."); return; }
        LivingEntity contact = tutor(p);
        if (contact == null) return;
        // Samples go 8 to 24 blocks from the tutor and also need safe east and west neighbours.
        // The target goes 40 to 120 blocks out. Both searches skip spots within 10 blocks of
        // earlier targets.
        BlockPos sample = findSite(p, contact.blockPosition(), 8, 24, m.usedTargets, true);
        BlockPos target = findSite(p, contact.blockPosition(), 40, 120, m.usedTargets, false);
        if (sample == null || target == null) { say(p, "Não há terreno natural seguro e carregado perto da filial. Explore os arredores e tente novamente."); return; }
        m.id = UUID.randomUUID().toString();
        m.owner = p.getUUID().toString();
        m.kind = action;
        m.epoch = PlayerService.state(p).epoch();
        m.dimension = p.level().dimension().identifier().toString();
        m.origin = contact.blockPosition().asLong();
        m.tutor = contact.getUUID().toString();
        m.target = target.asLong();
        m.samples = sample.asLong();
        m.started = now(p);
        // floorMod keeps the variant in 0..2 even for a negative hash, for example floorMod(-7, 3)
        // = 2. The sample with this index is the genuine one.
        m.variant = Math.floorMod(m.uuid().hashCode(), 3);
        m.usedTargets.add(m.target);
        // On failure, cleanup removes any markers already placed for this contract id before the
        // state is cleared.
        if (!restoreMarkers(p, m)) {
            cleanup(p, m);
            m.clear(); save(p, m);
            say(p, "Área protegida ou modificada: contrato recusado sem conceder recompensas.");
            return;
        }
        // Only haunting contracts spawn actors. If that fails, the markers are removed and no
        // contract is saved.
        if (action.equals("haunting") && !spawnHaunting(p, m, contact)) {
            cleanup(p, m);
            m.clear();
            save(p, m);
            say(p, "Não foi possível iniciar a assombração neste local/dificuldade.");
            return;
        }
        save(p, m);
        // Results of giving the clues are ignored here. The recover action re-issues any clue that
        // did not fit.
        give(p, m, "clue", 0); give(p, m, "clue", 1);
        say(p, action.equals("haunting") ? "Uma assombração ameaça um visitante perto do contato. Use giz e o selo em chão contínuo para afastá-la, mantendo o visitante vivo." : "Contrato aceito. Colete as três amostras nos marcos em " + coords(sample) + "; use suas habilidades nas pistas. A prova está em um local real da região.");
    }

    /**
     * Probes up to 96 columns along a golden-angle spiral that starts at a random phase, and
     * returns null if none qualify. The radius cycles through min..max: for min 8 and max 24 the
     * span is 17, so n = 20 gives radius 8 + 3 = 11. Each column is raised to the heightmap
     * surface, ignoring leaves, before it is tested.
     */
    private static BlockPos findSite(ServerPlayer p, BlockPos center, int min, int max, List<Long> used, boolean samples) {
        ServerLevel level = p.level();
        int phase = p.getRandom().nextInt(360);
        for (int n = 0; n < 96; n++) {
            double angle = Math.toRadians(phase + n * 137.508);
            int radius = min + (n % (max - min + 1));
            int x = center.getX() + (int)Math.round(Math.cos(angle) * radius), z = center.getZ() + (int)Math.round(Math.sin(angle) * radius);
            BlockPos column = new BlockPos(x, center.getY(), z);
            if (!level.isLoaded(column)) continue;
            BlockPos pos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            // Rejects any surface position within 10 blocks of a used target, since the squared
            // distance limit is 100.
            if (used.stream().anyMatch(v -> BlockPos.of(v).distSqr(pos) < 100)) continue;
            if (safe(p, pos) && (!samples || (safe(p, pos.east()) && safe(p, pos.west())))) return pos;
        }
        return null;
    }

    /**
     * A site needs two empty blocks inside the border on land the player may use, standing on one
     * of six natural ground blocks. It then scans a 5 by 4 by 5 box from one block below to two
     * above. Any loaded block entity there other than this player's own marker rejects the site,
     * and so does any unloaded position.
     */
    private static boolean safe(ServerPlayer p, BlockPos pos) {
        ServerLevel l = p.level();
        if (!l.isLoaded(pos) || !l.getWorldBorder().isWithinBounds(pos) || !WorldService.mayUse(p, pos) || !l.isEmptyBlock(pos) || !l.isEmptyBlock(pos.above())) return false;
        BlockState ground = l.getBlockState(pos.below());
        if (!ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.DIRT) && !ground.is(Blocks.STONE) && !ground.is(Blocks.SAND) && !ground.is(Blocks.PODZOL) && !ground.is(Blocks.MOSS_BLOCK)) return false;
        for (BlockPos test : BlockPos.betweenClosed(pos.offset(-2, -1, -2), pos.offset(2, 2, 2))) {
            if (!l.isLoaded(test)) return false;
            BlockEntity be = l.getBlockEntity(test);
            if (be != null && (!(be instanceof MissionMarkerEntity marker) || !marker.owner().equals(p.getUUID().toString()))) return false;
        }
        return true;
    }

    /**
     * Is idempotent: an existing marker counts as success only if its owner, contract, role and
     * index all match, and any other marker fails. A snapshot is taken before setBlock so that a
     * cancelled place event, or a missing block entity, restores the previous block. Flag 3
     * updates neighbours and notifies clients.
     */
    private static boolean place(ServerPlayer p, MissionCase m, BlockPos pos, String role, int index) {
        if (p.level().getBlockEntity(pos) instanceof MissionMarkerEntity existing) return existing.owner().equals(m.owner) && existing.contract().equals(m.id) && existing.role().equals(role) && existing.index() == index;
        if (!safe(p, pos)) return false;
        BlockSnapshot snapshot = BlockSnapshot.create(p.level().dimension(), p.level(), pos);
        if (!p.level().setBlock(pos, LotmMod.MISSION_MARKER.get().defaultBlockState(), 3)) return false;
        if (EventHooks.onBlockPlace(p, snapshot, Direction.UP)) { snapshot.restore(); return false; }
        if (p.level().getBlockEntity(pos) instanceof MissionMarkerEntity marker) { marker.configure(m.owner, m.id, role, index); return true; }
        snapshot.restore(); return false;
    }

    /**
     * Places the target first, then samples 0, 1 and 2 at west, centre and east. It stops at the
     * first failure and leaves any earlier markers placed.
     */
    private static boolean restoreMarkers(ServerPlayer p, MissionCase m) {
        if (!m.dimension.equals(p.level().dimension().identifier().toString())) return false;
        BlockPos s = BlockPos.of(m.samples);
        return place(p, m, BlockPos.of(m.target), "target", 0) && place(p, m, s.west(), "sample", 0) && place(p, m, s, "sample", 1) && place(p, m, s.east(), "sample", 2);
    }

    /**
     * Works in the contract's own dimension, not the player's, and only on loaded positions.
     * Markers are removed and entities discarded only when they carry both this contract's id and
     * owner, so other contracts' objects are untouched.
     */
    private static void cleanup(ServerPlayer p, MissionCase m) {
        if (!m.active()) return;
        ServerLevel world = p.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(m.dimension)));
        if (world == null) return;
        BlockPos s = BlockPos.of(m.samples);
        for (BlockPos pos : List.of(BlockPos.of(m.target), s.west(), s, s.east()))
            if (world.isLoaded(pos) && world.getBlockEntity(pos) instanceof MissionMarkerEntity b && b.owner().equals(m.owner) && b.contract().equals(m.id)) world.removeBlock(pos, false);
        if (!m.apparition.isEmpty()) {
            Entity e = world.getEntity(UUID.fromString(m.apparition));
            if (e != null && e.entityTags().contains("lotm_contract_" + m.id) && e.entityTags().contains("lotm_owner_" + m.owner)) e.discard();
        }
        if (!m.beneficiary.isEmpty()) {
            Entity e = world.getEntity(UUID.fromString(m.beneficiary));
            if (e != null && e.entityTags().contains("lotm_contract_" + m.id) && e.entityTags().contains("lotm_owner_" + m.owner)) e.discard();
        }
    }

    /**
     * The player must own a contract of the current epoch that matches this marker and be in the
     * same dimension within 6 blocks (squared distance 36).
     */
    public static void interact(ServerPlayer p, MissionMarkerEntity marker) {
        MissionCase m = state(p);
        if (!m.belongs(p.getUUID(), PlayerService.state(p).epoch()) || !marker.owner().equals(m.owner) || !marker.contract().equals(m.id) || !m.dimension.equals(p.level().dimension().identifier().toString()) || p.distanceToSqr(Vec3.atCenterOf(marker.getBlockPos())) > 36) { say(p, "Este vestígio pertence a outro contrato ou aquisição."); return; }
        if (!WorldService.mayUse(p, marker.getBlockPos())) { say(p, "A proteção local impede recolher este vestígio."); return; }
        // A sample marker with index i must sit at the centre sample offset by i - 1 on x. Index 0
        // is west and index 2 is east, mirroring restoreMarkers, so a moved marker is refused.
        boolean sample = marker.role().equals("sample") && marker.index() >= 0 && marker.index() < 3 && marker.getBlockPos().equals(BlockPos.of(m.samples).offset(marker.index() - 1, 0, 0)), target = marker.role().equals("target") && marker.index() == 0 && marker.getBlockPos().equals(BlockPos.of(m.target));
        if (!sample && !target) { say(p, "Marco alterado ou deslocado: prova recusada."); return; }
        // Sample markers hand out their item for any contract kind. The checks below apply only to
        // the target marker.
        if (marker.role().equals("sample")) { say(p, give(p, m, "sample", marker.index()) ? "Amostra " + (marker.index() + 1) + " registrada: " + sampleDescription(m, marker.index()) + ". Compare as três com o Pêndulo." : "Abra espaço para recolher a amostra física."); return; }
        if (m.kind.equals("haunting")) { say(p, "Proteja o visitante perto dos marcos; afaste a assombração com o selo."); return; }
        // A consultation needs the ritual first. Variant 2 blocks the ritual's omen, so it also
        // needs the omen conference.
        if (m.kind.equals("consultation") && (!m.consulted || (m.variant == 2 && !m.examined))) { say(p, "A pista ainda não foi interpretada. Adivinhação e, se bloqueada, Conferência de Presságios precisam preceder a confirmação."); return; }
        if (m.kind.equals("cache") && !m.compared) { say(p, "Compare as três amostras com o Pêndulo antes de recolher esta prova."); return; }
        // The proof flag is saved only after the item fits, so a full inventory leaves the
        // contract unchanged.
        if (!give(p, m, "proof", 0)) { say(p, "Abra espaço no inventário para a prova física."); return; }
        m.proof = true; save(p, m); say(p, "Origem confirmada no mundo. Leve a prova ao tutor para concluir o contrato.");
    }

    /**
     * The sample whose index equals variant gets the description the dream scene refers to. Every
     * other sample gets the decoy text.
     */
    private static String sampleDescription(MissionCase m, int i) { return i == m.variant ? "mineral com veios dourados e selo triangular" : "fragmento com ressonância alheia ao depósito"; }

    /**
     * Returns null when the ability may proceed and otherwise a refusal message. Abilities outside
     * the four contract abilities and SEAL are always allowed. Checks run in order, so the first
     * failing rule decides the message.
     */
    public static String validateAbility(ServerPlayer p, String ability) {
        MissionCase m = state(p);
        if (ability.equals(SEAL)) return WorldService.mayUse(p, p.blockPosition()) ? null : "Proteção local impede criar o selo aqui.";
        if (!Set.of(RITUAL, DREAM, PENDULUM, EXAMINE).contains(ability)) return null;
        if (!m.belongs(p.getUUID(), PlayerService.state(p).epoch()) || !m.dimension.equals(p.level().dimension().identifier().toString())) return "Aceite um contrato desta aquisição na Igreja do Louco.";
        if (m.kind.equals("haunting")) return "Esta assombração exige o selo; aceite consulta ou busca para usar pistas.";
        if (!has(p, m, "clue", 0)) return "Tenha a amostra física vinculada ao contrato; o tutor pode recuperar pistas.";
        if (ability.equals(EXAMINE) && !has(p, m, "clue", 1)) return "A conferência exige as duas pistas independentes deste contrato.";
        if (ability.equals(PENDULUM)) {
            // The pendulum needs the player within 3 blocks of the centre sample (squared distance
            // 9) and holding all three sample items.
            if (p.distanceToSqr(Vec3.atCenterOf(BlockPos.of(m.samples))) > 9) return "Compare as amostras a até 3 blocos dos três marcos.";
            for (int i = 0; i < 3; i++) if (!has(p, m, "sample", i)) return "Recolha as três amostras físicas nos marcos antes de comparar.";
        }
        // A player who is awake must have a bed within a 7 by 3 by 7 box around them to start the
        // dream.
        if (ability.equals(DREAM) && !p.isSleeping()) {
            boolean bed = false;
            for (BlockPos pos : BlockPos.betweenClosed(p.blockPosition().offset(-3, -1, -3), p.blockPosition().offset(3, 1, 3))) if (p.level().getBlockState(pos).getBlock() instanceof BedBlock) { bed = true; break; }
            if (!bed) return "Aproxime-se de uma cama com a pista física; ative o sonho e deite.";
        }
        // choice stays -1 until the dream is answered, which allows one answer per contract.
        if (ability.equals(DREAM) && m.choice != -1) return "Este sonho já foi respondido. Use as outras pistas para concluir o contrato.";
        return null;
    }

    /**
     * Runs validation again at completion so that state changed since the ability began, such as a
     * dropped clue, still blocks it. Each branch sets one progress flag, then saves.
     */
    public static void completeAbility(ServerPlayer p, String ability) {
        String error = validateAbility(p, ability);
        if (error != null) { say(p, error); return; }
        MissionCase m = state(p);
        String message;
        if (ability.equals(RITUAL)) {
            m.consulted = true;
            // Only variant 0 gives a distance band on the first try. Variant 1 gives a direction
            // only, and variant 2 gives nothing useful.
            message = switch (m.variant) {
                case 0 -> "Presságio claro: a origem está a " + direction(p, BlockPos.of(m.target)) + ", na faixa de " + distanceBand(p, BlockPos.of(m.target)) + " blocos.";
                case 1 -> "Presságio ambíguo: dois ecos na direção " + direction(p, BlockPos.of(m.target)) + ". Compare as amostras ou durma com a pista para refinar.";
                default -> "Presságio bloqueado por uma inscrição forjada. Cruze as duas pistas com Conferência de Presságios.";
            };
        } else if (ability.equals(PENDULUM)) {
            m.compared = true;
            message = "A amostra " + (m.variant + 1) + " pertence à origem procurada. Siga " + direction(p, BlockPos.of(m.target)) + " por aproximadamente " + distanceBand(p, BlockPos.of(m.target)) + " blocos; procure o marco de vestígio.";
        } else if (ability.equals(EXAMINE)) {
            m.examined = true;
            message = "Contradição: a inscrição aponta uma fonte que não corresponde ao testemunho. Marca falsa invalidada; rota confirmada: " + direction(p, BlockPos.of(m.target)) + ", entrada em " + coords(BlockPos.of(m.target)) + ".";
        } else if (ability.equals(DREAM)) {
            // The dream completes only while the player is actually asleep, even though a nearby
            // bed was enough to start it.
            if (!p.isSleeping()) { say(p, "O sonho exige sono real; deite com a pista antes de concluir."); return; }
            m.dreamReady = true;
            message = "Cena onírica: três vestígios orbitam a entrada. Procure aquele compatível com os veios dourados e o selo triangular. Abra R → Organizações para escolher.";
        } else return;
        save(p, m);
        say(p, message);
    }

    /**
     * Ignores the choice silently unless a ready dream is still unanswered and the choice is in
     * 0..2. A wrong answer uses up the single attempt.
     */
    private static void chooseDream(ServerPlayer p, int choice) {
        MissionCase m = state(p);
        if (!m.belongs(p.getUUID(), PlayerService.state(p).epoch()) || !m.dreamReady || m.choice != -1 || choice < 0 || choice > 2) return;
        m.choice = choice; m.dreamReady = false; m.dreamSolved = choice == m.variant; save(p, m);
        say(p, m.dreamSolved ? "Vestígio correto. Entrada do contrato marcada: " + coords(BlockPos.of(m.target)) + "." : "O vestígio não corresponde às pistas. A cena se desfez; consulte outras técnicas.");
    }

    /**
     * Refuses on Peaceful, when 8 or more tagged apparitions are within 128 blocks, or when the
     * two blocks 3 north of the centre sample are not empty. The visitor is placed at that block's
     * centre: z minus 3 plus 0.5 gives z - 2.5. The vex appears 7 blocks east and 1 up. Its
     * limited life of 6000 ticks is 5 minutes. If adding the vex fails, the visitor is discarded
     * and beneficiary is reset, so nothing is left behind.
     */
    private static boolean spawnHaunting(ServerPlayer p, MissionCase m, LivingEntity contact) {
        if (p.level().getDifficulty() == Difficulty.PEACEFUL) return false;
        if (p.level().getEntitiesOfClass(Vex.class, p.getBoundingBox().inflate(128), e -> e.entityTags().contains("lotm_apparition")).size() >= 8) return false;
        BlockPos site = BlockPos.of(m.samples);
        if (!p.level().isEmptyBlock(site.north(3)) || !p.level().isEmptyBlock(site.north(3).above())) return false;
        Villager visitor = EntityTypes.VILLAGER.create(p.level(), EntitySpawnReason.EVENT);
        Vex vex = EntityTypes.VEX.create(p.level(), EntitySpawnReason.EVENT);
        if (visitor == null || vex == null) return false;
        visitor.snapTo(site.getX() + 0.5, site.getY(), site.getZ() - 2.5, 0f, 0f);
        visitor.setCustomName(L10n.component("Visitante ameaçado")); visitor.setCustomNameVisible(true); visitor.setNoAi(true); visitor.setPersistenceRequired();
        // These tags let cleanup and pauseAbsentOwner find this contract's actors and check who
        // owns them.
        visitor.addTag("lotm_contract_actor"); visitor.addTag("lotm_service_npc"); visitor.addTag("lotm_owner_" + p.getUUID()); visitor.addTag("lotm_contract_" + m.id);
        if (!p.level().addFreshEntity(visitor)) return false; m.beneficiary = visitor.getUUID().toString();
        vex.setPos(visitor.getX() + 7, visitor.getY() + 1, visitor.getZ()); vex.setCustomName(L10n.component("Assombração do contrato")); vex.setPersistenceRequired();
        vex.addTag("lotm_apparition"); vex.addTag("lotm_contract_actor"); vex.addTag("lotm_owner_" + p.getUUID()); vex.addTag("lotm_contract_" + m.id);
        vex.setTarget(visitor); vex.setBoundOrigin(visitor.blockPosition()); vex.setLimitedLife(6000);
        if (!p.level().addFreshEntity(vex)) { visitor.discard(); m.beneficiary = ""; return false; }
        m.apparition = vex.getUUID().toString();
        return true;
    }

    /**
     * Counts only when the banished entity is this haunting's own tagged apparition. The visitor
     * must still be alive within 16 blocks (squared distance 256).
     */
    public static void onBanished(ServerPlayer p, LivingEntity apparition) {
        MissionCase m = state(p);
        if (!m.belongs(p.getUUID(), PlayerService.state(p).epoch()) || !m.kind.equals("haunting") || !m.apparition.equals(apparition.getUUID().toString()) || !apparition.entityTags().contains("lotm_contract_" + m.id)) return;
        Entity protectedNpc = p.level().getEntity(UUID.fromString(m.beneficiary));
        if (!(protectedNpc instanceof LivingEntity npc) || !npc.isAlive() || p.distanceToSqr(npc) > 256) return;
        // Flags are saved before the apparition is discarded. If giving the proof fails, the
        // recover action can re-issue it because proof is already set.
        m.banished = true; m.proof = true; save(p, m); apparition.discard(); give(p, m, "proof", 0);
        say(p, "Assombração afastada do visitante com o selo. Entregue a prova vinculada; sem loot adicional.");
    }

    /**
     * Needs the proof item and a tutor nearby. The fact submitted depends on the contract kind.
     */
    private static void turnIn(ServerPlayer p, MissionCase m) {
        if (!m.belongs(p.getUUID(), PlayerService.state(p).epoch()) || !has(p, m, "proof", 0) || tutor(p) == null) { say(p, "Traga a prova física do contrato atual ao tutor."); return; }
        CharacterState s = PlayerService.state(p); UUID id = m.uuid();
        // nameUUIDFromBytes is deterministic, so repeated turn-ins of the same contract produce
        // the same clue, target and cache ids.
        CharacterState.Result result; if (m.kind.equals("consultation")) result = s.recordFoolFact(m.epoch, new FoolActingFact.Prediction(id, id, UUID.nameUUIDFromBytes((m.id + ":clue:0").getBytes(StandardCharsets.UTF_8)), UUID.nameUUIDFromBytes((m.id + ":target").getBytes(StandardCharsets.UTF_8)), has(p, m, "clue", 0), m.consulted && m.proof, true));
        else if (m.kind.equals("cache")) result = s.recordFoolFact(m.epoch, new FoolActingFact.Cache(id, id, UUID.nameUUIDFromBytes((m.dimension + ":" + m.target).getBytes(StandardCharsets.UTF_8)), m.compared, m.proof, true));
        else result = s.recordFoolFact(m.epoch, new FoolActingFact.Banish(id, id, UUID.fromString(m.apparition), UUID.fromString(m.beneficiary), m.banished, true, m.banished, true));
        // Duplicate and already-complete codes are accepted, so a repeat turn-in still clears the
        // contract instead of leaving it stuck.
        if (!result.allowed() && !Set.of("OBJECTIVE_COMPLETE", "DUPLICATE_PROOF", "DUPLICATE_EVENT", "DUPLICATE_RESULT").contains(result.code())) { say(p, "Prova recusada pelo servidor: " + result.code()); return; }
        // The 1200-tick cooldown matches the 60 seconds stated in the message.
        PlayerService.save(p, s); cleanup(p, m); removeTokens(p, m); m.clear(); m.nextAccept = now(p) + 1200; save(p, m);
        say(p, "Contrato entregue. Atuação: " + s.actingPercent() + "%. Próxima oferta em 60 s.");
    }

    /**
     * Builds the client JSON. missions holds at most one row, dreamChoices is filled only while a
     * dream waits for an answer, and organizations is filled only near a tutor. The bestiary
     * follows at the end.
     */
    public static void appendSnapshot(ServerPlayer p, JsonObject out) {
        MissionCase m = state(p); out.addProperty("contactAvailable", tutor(p) != null); JsonArray list = new JsonArray();
        // The destination coordinates appear only after the examine or dream step has confirmed
        // them.
        if (m.active()) { JsonObject row = new JsonObject(); row.addProperty("id", m.id); row.addProperty("title", switch (m.kind) { case "cache" -> "O depósito esquecido"; case "haunting" -> "Afastar a assombração"; default -> "Uma origem perdida"; }); row.addProperty("status", m.proof ? "Entregar prova ao tutor" : "Em andamento"); row.addProperty("description", m.kind.equals("haunting") ? "Proteja o visitante usando o selo e giz perto de " + coords(BlockPos.of(m.samples)) + ". A ameaça pausa se você sair da dimensão, desconectar ou se afastar mais de 128 blocos." : "Três amostras: " + coords(BlockPos.of(m.samples)) + ". Use as pistas físicas, encontre o marco e devolva a prova ao tutor. " + (m.examined || m.dreamSolved ? "Destino confirmado: " + coords(BlockPos.of(m.target)) : "O destino será revelado pelas suas técnicas.")); list.add(row); }
        out.add("missions", list); JsonArray choices = new JsonArray(); if (m.dreamReady && m.choice == -1) for (int i = 0; i < 3; i++) choices.add("Vestígio " + (i + 1) + ": " + sampleDescription(m, i)); out.add("dreamChoices", choices);
        JsonArray organizations = new JsonArray(); if (tutor(p) != null) { JsonObject org = new JsonObject(); org.addProperty("name", "Igreja do Louco · contato de fronteira"); org.addProperty("status", "Contato próximo"); org.addProperty("description", "Livros, orientação, suprimentos e contratos de atuação. Filial inicial; cidade completa ainda em desenvolvimento."); organizations.add(org); } out.add("organizations", organizations);
        BestiaryPresentation.append(out, readBestiary(p), PlayerService.bestiaryPage(p));
    }

    /**
     * Bounds the stored bestiary to 131072 characters, 512 entries, and keys and values of at most
     * 160 characters. Values must be strings. Anything else throws IllegalArgumentException.
     */
    private static JsonObject readBestiary(ServerPlayer p) {
        String raw = p.getData(LotmMod.BESTIARY);
        if (raw.length() > 131_072) throw new IllegalArgumentException("Bestiary too large");
        JsonObject obj = JsonParser.parseString(raw).getAsJsonObject();
        if (obj.size() > 512) throw new IllegalArgumentException("Bestiary exceeds species bound");
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) if (e.getKey().length() > 160 || !e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString() || e.getValue().getAsString().length() > 160) throw new IllegalArgumentException("Invalid bestiary record");
        return obj;
    }

    /**
     * Overwrites the biome for a species already recorded. A new species is dropped once 512 are
     * stored, and oversized strings are ignored.
     */
    private static void recordBestiary(ServerPlayer p, String type, String biome) {
        JsonObject obj = readBestiary(p);
        if (type.length() > 160 || biome.length() > 160 || (!obj.has(type) && obj.size() >= 512)) return;
        obj.addProperty(type, biome); p.setData(LotmMod.BESTIARY, obj.toString());
        PlayerService.sync(p, "Habitat observado registrado no bestiário.");
    }

    /**
     * Removes markers and actors and sets a 10-second cooldown. Unlike acquisitionChanged, it
     * leaves the contract items in the inventory.
     */
    public static void death(ServerPlayer p) { MissionCase m = state(p); if (m.active()) { cleanup(p, m); m.clear(); m.nextAccept = now(p) + 200; save(p, m); } }
    /**
     * Also strips this contract's items, since they are tied to the old owner and contract
     * identity.
     */
    public static void acquisitionChanged(ServerPlayer p) { MissionCase m = state(p); if (m.active()) { cleanup(p, m); removeTokens(p, m); m.clear(); m.nextAccept = now(p) + 200; save(p, m); } }
    /**
     * Checks only an unbanished haunting in the player's dimension with its area loaded and within
     * 128 blocks. Inside that range, if the visitor or the apparition cannot be found or is dead,
     * the contract fails with no progress.
     */
    public static void tick(ServerPlayer p) { MissionCase m = state(p); if (!m.active() || !m.kind.equals("haunting") || m.banished || !m.dimension.equals(p.level().dimension().identifier().toString())) return; BlockPos area = BlockPos.of(m.samples); if (!p.level().isLoaded(area) || p.distanceToSqr(Vec3.atCenterOf(area)) > 128 * 128) return; Entity beneficiary = p.level().getEntity(UUID.fromString(m.beneficiary)), threat = p.level().getEntity(UUID.fromString(m.apparition)); if (beneficiary == null || !beneficiary.isAlive() || threat == null || !threat.isAlive()) { cleanup(p, m); removeTokens(p, m); m.clear(); m.nextAccept = now(p) + 200; save(p, m); say(p, "A proteção falhou: o visitante ou a assombração deixou de existir antes do banimento. Nenhum progresso concedido."); } }

    /**
     * Cancels each tick of a tagged contract actor unless its owner is online, alive, not
     * spectating, in the same level within 128 blocks, and holds the matching unbanished haunting.
     * An online owner without this contract gets the actor discarded, while an offline owner only
     * pauses it. A tag must round-trip as a canonical UUID. Any parsing exception leaves active
     * false, which pauses the actor.
     */
    @SubscribeEvent
    public static void pauseAbsentOwner(EntityTickEvent.Pre event) {
        Entity actor = event.getEntity();
        if (actor.level().isClientSide() || !actor.entityTags().contains("lotm_contract_actor")) return;
        boolean active = false;
        try {
            List<String> owners = actor.entityTags().stream().filter(tag -> tag.startsWith("lotm_owner_")).toList();
            // Excludes the contract_actor tag, which shares the lotm_contract_ prefix with the id
            // tag.
            List<String> contracts = actor.entityTags().stream().filter(tag -> tag.startsWith("lotm_contract_") && !tag.equals("lotm_contract_actor")).toList();
            if (owners.size() == 1 && contracts.size() == 1) {
                String identity = owners.getFirst().substring("lotm_owner_".length()); UUID id = UUID.fromString(identity);
                String contract = contracts.getFirst().substring("lotm_contract_".length()); UUID contractId = UUID.fromString(contract);
                if (id.toString().equals(identity) && contractId.toString().equals(contract)) {
                    ServerPlayer owner = actor.level().getServer().getPlayerList().getPlayer(id);
                    if (owner != null) {
                        MissionCase stored = state(owner);
                        if (!stored.active() || !stored.id.equals(contract)) { actor.discard(); event.setCanceled(true); return; }
                    }
                    if (owner != null && owner.isAlive() && !owner.isSpectator() && owner.level() == actor.level() && owner.distanceToSqr(actor) <= 128 * 128) {
                        MissionCase m = state(owner);
                        active = m.belongs(id, PlayerService.state(owner).epoch()) && m.kind.equals("haunting") && !m.banished && m.dimension.equals(actor.level().dimension().identifier().toString()) && actor.entityTags().contains("lotm_contract_" + m.id) && (m.apparition.equals(actor.getUUID().toString()) || m.beneficiary.equals(actor.getUUID().toString())) && owner.distanceToSqr(Vec3.atCenterOf(BlockPos.of(m.samples))) <= 128 * 128;
                    }
                }
            }
        } catch (RuntimeException ignored) {}
        if (!active) event.setCanceled(true);
    }
    /**
     * Contract actors drop no items and no experience.
     */
    @SubscribeEvent public static void drops(LivingDropsEvent e) { if (e.getEntity().entityTags().contains("lotm_contract_actor")) e.getDrops().clear(); }
    @SubscribeEvent public static void experience(LivingExperienceDropEvent e) { if (e.getEntity().entityTags().contains("lotm_contract_actor")) e.setDroppedExperience(0); }

    /**
     * Counts empty slots among indices 0..35, the hotbar and main inventory, and leaves out armour
     * and offhand.
     */
    private static int emptySlots(ServerPlayer p) { int n = 0; for (int i = 0; i < 36; i++) if (p.getInventory().getItem(i).isEmpty()) n++; return n; }
    /**
     * Builds owner:contract:role:index, for example ending in :sample:2. The index keeps the two
     * clues and three samples apart.
     */
    private static String identity(MissionCase m, String role, int index) { return m.owner + ":" + m.id + ":" + role + ":" + index; }
    /**
     * Searches the whole container, armour and offhand included, for an exact identity match.
     */
    private static boolean has(ServerPlayer p, MissionCase m, String role, int index) { String id = identity(m, role, index); for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (id.equals(p.getInventory().getItem(i).get(LotmMod.QUEST_IDENTITY.get()))) return true; return false; }
    /**
     * Returns true without adding anything when the item is already held, so repeated calls do not
     * duplicate tokens. Otherwise it returns whether the inventory had room.
     */
    private static boolean give(ServerPlayer p, MissionCase m, String role, int index) { if (has(p, m, role, index)) return true; Item item = role.equals("sample") ? LotmMod.QUEST_SAMPLE.get() : role.equals("proof") ? LotmMod.QUEST_PROOF.get() : LotmMod.QUEST_CLUE.get(); ItemStack stack = new ItemStack(item); stack.set(LotmMod.QUEST_IDENTITY.get(), identity(m, role, index)); stack.set(DataComponents.CUSTOM_NAME, L10n.component(role.equals("sample") ? "Amostra " + (index + 1) : role.equals("proof") ? "Prova de contrato" : index == 0 ? "Pista: fragmento da origem" : "Pista: testemunho independente")); return p.getInventory().add(stack); }
    /**
     * Clears only stacks whose identity starts with this owner and contract, so other contracts'
     * items stay.
     */
    private static void removeTokens(ServerPlayer p, MissionCase m) { String prefix = m.owner + ":" + m.id + ":"; for (int i = 0; i < p.getInventory().getContainerSize(); i++) { ItemStack stack = p.getInventory().getItem(i); String id = stack.get(LotmMod.QUEST_IDENTITY.get()); if (id != null && id.startsWith(prefix)) p.getInventory().setItem(i, ItemStack.EMPTY); } }
    private static String coords(BlockPos p) { return "X " + p.getX() + ", Y " + p.getY() + ", Z " + p.getZ(); }
    /**
     * Uses an 8-block dead zone on each axis. With dx = 20 and dz = -30 the result is "N + E".
     * With dx = 5 and dz = 3 it returns an empty string.
     */
    private static String direction(ServerPlayer p, BlockPos target) { double x = target.getX() - p.getX(), z = target.getZ() - p.getZ(); return (z < -8 ? "N" : z > 8 ? "S" : "") + (Math.abs(x) > 8 ? ((z < -8 || z > 8) ? " + " : "") + (x > 0 ? "E" : "O") : ""); }
    /**
     * Floors the distance to a 16-block band, for example a distance of 37 gives "32–48".
     */
    private static String distanceBand(ServerPlayer p, BlockPos target) { int d = (int)Math.sqrt(p.distanceToSqr(Vec3.atCenterOf(target))); return Math.max(0, (d / 16) * 16) + "–" + ((d / 16) * 16 + 16); }
}
