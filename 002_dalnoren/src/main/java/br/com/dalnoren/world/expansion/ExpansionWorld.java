/*
 * Puts ingredient sources into the world along three paths. The first is a one-time deterministic
 * pick per 32×32-block cell when the chunk holding the chosen point is generated. The second is
 * periodic replenishment in regions around active survival players. The third is per-player
 * reservations created by hint and filled by the tick handler when the owner comes near. Natural
 * sites pass through placeNatural and are recorded in WorldState.sourceSites; reservations live in
 * ExpansionState. Each Random is seeded from the world seed, a cell, region or reservation key
 * and, where it repeats, a game-time bucket, so the same inputs give the same picks.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.ExpansionFormulaSources;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.structures.MonumentalStructures;

import com.mojang.datafixers.util.Pair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class ExpansionWorld {
	/** Fontes/criaturas vinculadas a assets são cataláveis apenas quando completas nesta instalação. */
	public static boolean sourceReady(String ingredient) {
		// Vanilla ingredients are always ready, and one named reagent needs only its item texture.
		// Catalog sources are ready if they already exist, need their node assets if they are
		// expansion nodes, and otherwise need a ready creature species plus an item texture.
		// Unknown ingredients are never ready.
		if (ingredient.startsWith("minecraft:"))
			return true;
		if (ingredient.equals("reagent_sangue_cristalizado_de_lula_lavos"))
			return ExpansionAssets.png("item/" + ingredient);
		ExpansionWorldCatalog.Source source =
				ExpansionWorldCatalog.INSTANCE.source(ingredient);
		if (source == null)
			return false;
		if (source.existingSource())
			return true;
		if (source.expansionNode())
			return ExpansionAssets.source(source);
		ExpansionCreatureCatalog.Species species =
				ExpansionCreatureCatalog.INSTANCE.forOutput(ingredient);
		return species != null && ExpansionCreatures.ready(species.id()) && ExpansionAssets.png("item/" + ingredient);
	}

	public static boolean habitat(ServerLevel level, BlockPos pos, ExpansionWorldCatalog.Source source) {
		// Both the level's dimension id and the biome id at pos must be listed by the source.
		return source.dimension().equals(level.dimension().identifier().toString()) && source.biomes()
				.contains(biome(level, pos));
	}

	private static String biome(ServerLevel level, BlockPos pos) {
		return level.getBiome(pos).unwrapKey().map(key -> key.identifier().toString()).orElse("");
	}

	private static BlockPos surface(ServerLevel level, int x, int z) {
		return WorldService.naturalSurface(level, x, z);
	}

	/** Lista a superfície natural e as cavidades de caverna da coluna, sem alterar o terreno. */
	public static List<BlockPos> naturalPositions(ServerLevel level, int x, int z) {
		// The surface is always the first entry. Cave entries follow in descending Y, from 8 below
		// the surface down to the higher of minY+4 and -56.
		BlockPos top = surface(level, x, z);
		ArrayList<BlockPos> result = new ArrayList<>();
		result.add(top);
		for (int y = top.getY() - 8; y >= Math.max(level.getMinY() + 4, -56); y--) {
			BlockPos at = new BlockPos(x, y, z);
			// Air sitting over water in a cave biome counts as a waterside cavity.
			if (level.getBlockState(at).isAir()
					&& level.getFluidState(at.below()).is(FluidTags.WATER)) {
				String habitat = biome(level, at);
				if (habitat.endsWith("_caves"))
					result.add(at);
			}
			// A two-block air pocket with a safe floor in a cave biome or deep_dark is listed. The
			// extra skip of 5, plus the loop's own step, moves down 6 blocks so one cavity is not
			// listed row after row.
			if (level.getBlockState(at).isAir()
					&& level.getBlockState(at.above()).isAir()
					&& WorldService.safeEmptySurface(level, at)) {
				String habitat = biome(level, at);
				if (habitat.endsWith("_caves")
						|| habitat.equals("minecraft:deep_dark"))
					result.add(at);
				y -= 5;
			}
		}
		return result;
	}
	/** Ordena as posições da coluna pela proximidade da altura preferida, sem scans adicionais. */
	public static List<BlockPos> reservationPositions(ServerLevel level, int x, int z, int preferredY) {
		List<BlockPos> result = naturalPositions(level, x, z);
		// List.sort is stable, so positions at equal distance keep column order. With preferredY
		// 40 and positions at Y 70, 45 and 20, the order becomes 45 (5), 20 (20), 70 (30).
		result.sort(Comparator.comparingInt(pos -> Math.abs(pos.getY() - preferredY)));
		return result;
	}

	/** Coloca o bloco de fonte da expansão quando habitat e terreno permitem. */
	public static boolean place(ServerLevel level, BlockPos pos, ExpansionWorldCatalog.Source source) {
		// Returns false without touching the world for non-expansion sources, missing assets,
		// wrong habitat, an unsafe spot, or a chunk already in touchedChunks.
		if (!source.expansionNode() || !ExpansionAssets.source(source)
						|| !habitat(level, pos, source)
				|| !WorldService.safeEmptySurface(level, pos)
				|| WorldState.get(level).touchedChunks.contains(ChunkPos.containing(pos).pack()))
			return false;
		var block = ExpansionContent.SOURCES.get(source.ingredientId());
		if (block == null)
			return false;
		// Flag 3 notifies neighbours and sends the change to clients; a false result means the
		// block did not change.
		if (!level.setBlock(pos, block.get().defaultBlockState(), 3))
			return false;
		// Only natural initialisation happens here; the reservation tick calls place and then
		// initialises the node for its reservation instead.
		if (level.getBlockEntity(pos) instanceof ExpansionSourceEntity node)
			node.initializeNatural();
		else
			return false;
		return true;
	}

	/** Gera origem deterministicamente na primeira carga de sua célula global. */
	public static void generateNewChunk(ServerLevel level, ChunkPos chunk) {
		if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD)
			return;
		WorldState state = WorldState.get(level);
		if (state.touchedChunks.contains(chunk.pack()))
			return;
		// Cells are 32 blocks wide and the cell key seeds the Random, so each cell always picks
		// the same point. For example, chunk x 3 has min block 48, which gives cellX 1 and a
		// candidate x between 32 and 63, that is chunk 2 or 3.
		int cellX = Math.floorDiv(chunk.getMinBlockX(), 32), cellZ = Math.floorDiv(chunk.getMinBlockZ(), 32);
		long key = WorldRules.cell(chunk.getMinBlockX(), chunk.getMinBlockZ());
		Random random = new Random(WorldRules.mix(level.getSeed() + 2634001L, key, 0L));
		int x = cellX * 32 + random.nextInt(32), z = cellZ * 32 + random.nextInt(32);
		// Only the chunk containing the candidate continues. generatedCells.add rejects a cell
		// seen before, so each cell runs once. The state is marked dirty even when the category is
		// "none", so the cell stays used up.
		if (Math.floorDiv(x, 16) != chunk.x() || Math.floorDiv(z, 16) != chunk.z() || !state.generatedCells.add(key))
			return;
		state.setDirty();
		// The order of draws from random (two ints, the category, the shuffle, then one weight
		// draw per position) fixes where sources appear for a seed; reordering them moves every
		// generated site.
		String kind = WorldRules.siteCategory(random.nextDouble());
		if (kind.equals("none"))
			return;
		List<BlockPos> positions = naturalPositions(level, x, z);
		Collections.shuffle(positions, random);
		for (BlockPos pos : positions) {
			biome(level, pos);
			List<ExpansionWorldCatalog.Source> choices = ExpansionWorldCatalog.INSTANCE.sources().stream()
					.filter(source -> source.node() && ExpansionAssets.source(source) && source.kind().equals(kind)
							&& habitat(level, pos, source))
					.toList();
			// A negative index means nothing was selected, for example when no source fits this
			// position; the loop then tries the next position.
			int selected = WorldRules.weighted(random.nextDouble(), choices.stream()
					.map(source -> (double) source.weight()).toList());
			if (selected >= 0 && placeNatural(level, pos, choices.get(selected), state))
				break;
		}
	}

	static boolean placeNatural(ServerLevel level, BlockPos pos, ExpansionWorldCatalog.Source source,
			WorldState state) {
		// Rejects touched chunks, regions that already hold 96 sites, and the same ingredient
		// within 32 blocks (distSqr below 1024, which is 32²).
		long region = WorldRules.region(pos.getX(), pos.getZ());
		if (state.touchedChunks.contains(ChunkPos.containing(pos).pack()))
			return false;
		if (state.sourceSites.stream().filter(site -> WorldRules.region(site.x, site.z) == region).count() >= 96)
			return false;
		for (WorldState.Site prior : state.sourceSites)
			if (prior.ingredient.equals(source.ingredientId())
					&& new BlockPos(prior.x, prior.y, prior.z).distSqr(pos) < 1024)
				return false;
		// Already-existing sources are placed by WorldService, expansion nodes by place; the site
		// is recorded only when placement succeeds.
		boolean placed = source.existingSource()
				? WorldService.placeExpeditionSource(level, pos, source.ingredientId())
				: place(level, pos, source);
		if (placed) {
			state.sourceSites.add(new WorldState.Site(source.ingredientId(), pos.getX(), pos.getY(), pos.getZ()));
			state.setDirty();
		}
		return placed;
	}

	/** Reaprovisiona fontes no anel próximo com o mesmo filtro/densidade/replay. */
	public static void replenishNatural(ServerLevel level) {
		// Runs only in the overworld and only when the game time is a multiple of 400, which is
		// every other call from the 200-tick handler.
		if (level.dimension() != net.minecraft.world.level.Level.OVERWORLD || level.getGameTime() % 400 != 0)
			return;
		WorldState state = WorldState.get(level);
		// The TreeMap keeps one player per region, the first found in level.players(), in key
		// order so the rotation below is deterministic.
		TreeMap<Long, ServerPlayer> active = new TreeMap<>();
		for (ServerPlayer player : level.players())
			if (player.isAlive() && !player.isCreative() && !player.isSpectator())
				active.putIfAbsent(WorldRules.region(player.blockPosition().getX(), player.blockPosition().getZ()),
						player);
		int budget = 4; // no máximo quatro regiões por ciclo
		// Amostra determinística sem starvation: o início do ciclo
		// rotaciona a partir do jogador ativo seguinte.
		ArrayList<Map.Entry<Long, ServerPlayer>> regions = new ArrayList<>(active.entrySet());
		// The cycle index is gameTime/400 modulo the region count. With 6 regions in cycle 7 the
		// list rotates by 1 and starts at the second region; only four are served, and the rest
		// come first in later cycles.
		if (!regions.isEmpty())
			Collections.rotate(regions, -Math.floorMod(level.getGameTime() / 400,
					regions.size()));
		for (Map.Entry<Long, ServerPlayer> entry : regions) {
			// The post-decrement lets exactly four regions through.
			if (budget-- <= 0)
				break;
			ServerPlayer player = entry.getValue();
			long region = entry.getKey();
			// Drops sites in this region whose chunk is loaded but whose block entity is no longer
			// either source type; sites in unloaded chunks are kept because they can't be checked.
			state.sourceSites.removeIf(site -> {
				BlockPos pos = new BlockPos(site.x, site.y, site.z);
				return WorldRules.region(site.x, site.z) == region
						&& level.hasChunkAt(pos) && !(level.getBlockEntity(pos) instanceof ExpansionSourceEntity)
						&& !(level.getBlockEntity(pos) instanceof ResourceEntity);
			});
			long count = state.sourceSites.stream()
					.filter(site -> WorldRules.region(site.x, site.z) == region)
					.count();
			if (count >= 96)
				continue;
			Random random = new Random(WorldRules.mix(level.getSeed() + 2639001L, region,
					level.getGameTime() / 400));
			boolean boosted = LandmarkEcology.near(level, player.blockPosition()).isPresent();
			int placed = 0;
			// Being near a completed landmark raises both the attempt count and the placement
			// target through LandmarkEcology.
			for (int attempt = 0; attempt < LandmarkEcology.sourceAttempts(boosted); attempt++) {
				double angle = random.nextDouble() * Math.PI * 2;
				// Candidates lie on a ring 24 to 96 blocks from the player; those outside the
				// region or in unloaded chunks are skipped.
				double distance = 24 + random.nextDouble() * 72;
				int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
				int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
				if (WorldRules.region(x, z) != region || !level.hasChunk(Math.floorDiv(x, 16),
						Math.floorDiv(z, 16)))
					continue;
				List<BlockPos> positions = naturalPositions(level, x, z);
				Collections.shuffle(positions, random);
				boolean done = false;
				for (BlockPos pos : positions) {
					// 9216 is 96², so positions are limited to 96 blocks from the player in 3D, Y
					// included.
					if (pos.distSqr(player.blockPosition()) > 9216 || !WorldService.safeEmptySurface(level, pos))
						continue;
					String habitat = biome(level, pos);
					Optional<MonumentalStructures.CompletedLandmark> landmark = LandmarkEcology.near(level, pos);
					// Away from a landmark, positions are considered only in the first 24 attempts
					// and before the first placement; near a landmark neither limit applies.
					if (landmark.isEmpty() && (attempt >= 24 || placed >= 1))
						continue;
					List<ExpansionWorldCatalog.Source> choices = ExpansionWorldCatalog.INSTANCE.sources().stream()
							.filter(source -> source.node() && source.dimension().equals("minecraft:overworld")
									&& source.biomes().contains(habitat) && ExpansionAssets.source(source))
							.toList();
					if (choices.isEmpty())
						continue;
					// Sources with the fewest sites in this region are preferred. If A has 2 sites
					// and B and C have 0, minimum is 0 and only B and C stay in sparse.
					long minimum = choices.stream()
							.mapToLong(source -> state.sourceSites.stream()
							.filter(site -> site.ingredient.equals(source.ingredientId())
									&& WorldRules.region(site.x, site.z) == region)
							.count()).min().orElse(0);
					List<ExpansionWorldCatalog.Source> sparse = choices.stream()
							.filter(source -> state.sourceSites.stream()
							.filter(site -> site.ingredient.equals(source.ingredientId())
									&& WorldRules.region(site.x, site.z) == region)
							.count() == minimum)
							.toList();
					// The landmark's pathway, or "" without one, scales each source's weight.
					String pathway = landmark.map(site -> site.pathway() == null ? "" : site.pathway()).orElse("");
					int selected = WorldRules.weighted(random.nextDouble(), sparse.stream()
							.map(source -> source.weight()
							* LandmarkEcology.ingredientWeight(pathway, source.ingredientId()))
							.toList());
					if (selected >= 0 && placeNatural(level, pos, sparse.get(selected), state)) {
						done = true;
						break;
					}
				}
				// placed counts only successful positions, and the attempts stop once sourceTarget
				// is reached.
				if (done && ++placed >= LandmarkEcology.sourceTarget(boosted))
					break;
			}
		}
		// Marked dirty whenever any player was active, since pruning may have removed sites even
		// when nothing was placed.
		if (!active.isEmpty())
			state.setDirty();
	}

	/** Indica se a expansão trata este ingrediente. */
	public static boolean handles(String ingredient) {
		ExpansionWorldCatalog.Source source =
				ExpansionWorldCatalog.INSTANCE.source(ingredient);
		// True only for catalog sources that are expansion nodes or that some creature species
		// outputs.
		return source != null && (source.expansionNode()
				|| ExpansionCreatureCatalog.INSTANCE.forOutput(ingredient) != null);
	}

	public static void hint(ServerPlayer player, String ingredient) {
		if (ExpansionCreatureCatalog.INSTANCE.forOutput(ingredient) != null) {
			ExpansionCreatures.hint(player, ingredient);
			return;
		}
		if (!(player.level() instanceof ServerLevel level) || level.dimension() != net.minecraft.world.level.Level.OVERWORLD)
			return;
		ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE.source(ingredient);
		if (source == null || !source.expansionNode())
			return;
		if (!ExpansionAssets.source(source)) {
			say(player, "A fonte não está disponível nesta instalação: recursos visuais ausentes.");
			return;
		}
		// A tutor or an organization within 16 blocks is required to reserve; without one the
		// player is told they can explore the habitat instead.
		if (WorldService.findNearbyTutor(player, 16) == null
				&& ExpansionOrganizations.nearby(player, 16) == null) {
			say(player, "Para pedir um mapa, visite um arquivista a até 16 blocos. A reserva é opcional: você também pode explorar "
					+ ExpansionFormulaSources.habitat(source.biomes())
					+ " e coletar fontes naturais sem contrato.");
			return;
		}
		if (player.isCreative() || player.isSpectator() || !player.isAlive())
			return;
		ExpansionState state = ExpansionState.get(level);
		// One reservation per player and ingredient; an existing one is reconciled and described
		// again instead of being searched for anew.
		String key = player.getUUID() + ":" + ingredient;
		ExpansionState.Reservation reservation = state.reservations.get(key);
		if (reservation != null) {
			reconcile(level, reservation);
			describe(player, reservation, source);
			return;
		}
		long now = level.getGameTime();
		// The cooldown is shared by all players. The wait is rounded up to seconds: 25 ticks left
		// gives (25+19)/20 = 2 s.
		if (state.nextBiomeSearchTick > now) {
			say(player, "O cartógrafo termina outra consulta. Aguarde "
					+ ((state.nextBiomeSearchTick - now + 19) / 20) + " s.");
			return;
		}
		// The 200-tick cooldown is set before the search, so a search that finds nothing still
		// starts it.
		state.nextBiomeSearchTick = now + 200;
		state.setDirty();
		// Searches up to 3000 blocks from the player in steps of 64 horizontally and 64 vertically
		// for a biome the source lists.
		Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(holder -> holder.unwrapKey()
				.map(biomeKey -> source.biomes().contains(biomeKey.identifier().toString())).orElse(false),
				player.blockPosition(), 3000, 64, 64);
		if (found == null) {
			say(player, "Nenhum habitat desta fonte encontrado na amostragem de 3.000 blocos. Biomas: "
					+ String.join(", ", source.biomes()) + ". Explore outra região.");
			return;
		}
		BlockPos pos = found.getFirst();
		reservation = new ExpansionState.Reservation();
		// A name-based UUID from the seed and key gives the same id for the same player,
		// ingredient and world; reconcile builds its claim key from it.
		reservation.id = UUID.nameUUIDFromBytes(("lotm:expansion:" + level.getSeed() + ":" + key)
			.getBytes(StandardCharsets.UTF_8)).toString();
		reservation.owner = player.getUUID().toString();
		reservation.ingredient = ingredient;
		reservation.biome = found.getSecond().unwrapKey().map(biome -> biome.identifier().toString()).orElse("");
		reservation.x = pos.getX();
		reservation.y = pos.getY();
		reservation.z = pos.getZ();
		state.reservations.put(key, reservation);
		state.setDirty();
		reconcile(level, reservation);
		describe(player, reservation, source);
	}

	private static void describe(ServerPlayer player, ExpansionState.Reservation reservation,
			ExpansionWorldCatalog.Source source) {
		if (reservation.resolved) {
			say(player, "Esta expedição já registrou sua porção. Fontes naturais podem renovar; a mesma reserva não concede uma segunda recompensa.");
			WorldService.deliverPending(player);
			return;
		}
		say(player, (reservation.placed ? "Fonte física" : "Habitat localizado") + ": " + source.name()
				+ " · " + reservation.biome + " · X " + reservation.x + ", Y " + reservation.y
				+ ", Z " + reservation.z + ". " + (reservation.placed
						? "Colete no bloco reservado."
						: "Explore até 128 blocos deste ponto; colocação exige terreno seguro carregado."));
		say(player, "lotm.ritual.choices.collect_node");
	}

	private static void reconcile(ServerLevel level, ExpansionState.Reservation reservation) {
		// An owner on the claim "expansion-source:<id>:0" means the portion was collected. An
		// IOException leaves the reservation unresolved, so a later tick retries.
		try {
			if (WorldService.claimOwner(level, "expansion-source:" + reservation.id + ":0") != null) {
				reservation.resolved = true;
				ExpansionState.get(level).setDirty();
			}
		} catch (IOException ignored) {
		}
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		// Runs every 200 ticks in every server level; the overworld-only work comes after the
		// reservation loop.
		if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 200 != 0)
			return;
		ExpansionState state = ExpansionState.get(level);
		int budget = 4;
		// The budget is spent only by reservations that reach placement work; resolved, absent,
		// distant or non-node ones are skipped for free.
		for (ExpansionState.Reservation reservation : state.reservations.values()) {
			if (budget <= 0)
				break;
			if (reservation.resolved)
				continue;
			reconcile(level, reservation);
			if (reservation.resolved)
				continue;
			final ServerPlayer player;
			try {
				// A malformed owner string makes UUID.fromString throw, and that reservation is
				// skipped.
				player = level.getServer().getPlayerList().getPlayer(UUID.fromString(reservation.owner));
			} catch (IllegalArgumentException failure) {
				continue;
			}
			// The owner must be online in this level, alive, in survival, and within 128 blocks of
			// the reserved point.
			if (player == null || player.level() != level || !player.isAlive()
					|| player.isSpectator() || player.isCreative()
					|| player.distanceToSqr(Vec3.atCenterOf(new BlockPos(reservation.x, reservation.y,
						reservation.z))) > 128 * 128)
				continue;
			ExpansionWorldCatalog.Source source =
					ExpansionWorldCatalog.INSTANCE.source(reservation.ingredient);
			if (source == null || !source.expansionNode())
				continue;
			budget--;
			if (reservation.placed) {
				BlockPos pos = new BlockPos(reservation.x, reservation.y, reservation.z);
				// A placed reservation is re-placed only when its chunk is loaded and no node
				// carrying this reservation's id stands there; the new node is then bound to the
				// reservation and its owner.
				if (!level.hasChunkAt(pos)
							|| level.getBlockEntity(pos) instanceof ExpansionSourceEntity existing
									&& existing.sourceId().toString().equals(reservation.id)
							|| !place(level, pos, source) || !(level.getBlockEntity(pos) instanceof ExpansionSourceEntity node))
					continue;
				node.initializeReservation(UUID.fromString(reservation.id), player.getUUID());
				continue;
			}
			// Seeded per reservation and 200-tick bucket, eight columns are tried 32 to 64 blocks
			// from the player, each sorted toward the stored Y.
			Random random = new Random(WorldRules.mix(level.getSeed(), UUID.fromString(reservation.id).getLeastSignificantBits(),
				level.getGameTime() / 200));
			boolean placed = false;
			for (int i = 0; i < 8; i++) {
				double angle = random.nextDouble() * Math.PI * 2;
				double radius = 32 + random.nextDouble() * 32;
				int x = (int) Math.floor(player.getX() + Math.cos(angle) * radius);
				int z = (int) Math.floor(player.getZ() + Math.sin(angle) * radius);
				if (!level.hasChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)))
					continue;
				java.util.List<BlockPos> positions =
						reservationPositions(level, x, z, reservation.y);
				for (BlockPos pos : positions) {
					if (!place(level, pos, source) || !(level.getBlockEntity(pos) instanceof ExpansionSourceEntity node))
						continue;
					node.initializeReservation(UUID.fromString(reservation.id), player.getUUID());
					// The reservation moves from the biome-search point to the placed block, so
					// later descriptions and the 128-block check use the real position.
					reservation.x = x;
					reservation.y = pos.getY();
					reservation.z = z;
					reservation.placed = true;
					state.setDirty();
					say(player, "Fonte de expedição: " + source.name() + " em " + x + ", "
							+ pos.getY() + ", " + z + ". Colete fisicamente no local.");
					placed = true;
					break;
				}
				if (placed)
					break;
			}
			// The waiting notice is sent at most once per 1200 ticks.
			if (!placed && level.getGameTime() - reservation.lastNotice >= 1200) {
				reservation.lastNotice = level.getGameTime();
				state.setDirty();
				say(player, "A fonte aguarda terreno seguro no habitat carregado. Explore o bioma; nenhum ingrediente foi entregue pelo menu.");
			}
		}
		if (level.dimension() == net.minecraft.world.level.Level.OVERWORLD) {
			replenishNatural(level);
			ExpansionOrganizations.tick(level);
		}
		ExpansionCreatures.tickReservations(level);
		ExpansionCreatures.tickNetherEcology(level);
	}

	private static void say(ServerPlayer player, String message) {
		// Both literal sentences and the key "lotm.ritual.choices.collect_node" are passed through
		// L10n.component.
		player.sendSystemMessage(L10n.component(message));
	}

	private ExpansionWorld() {
	}
}
