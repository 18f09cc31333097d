/*
 * Runs a smoke check, only when the lotm.smoke system property is set, that places every catalog
 * organization building into a cleared fixture and verifies the placement rules. The full entry
 * point first validates the monumental landmarks and places three of them; runSmallBranches skips
 * that block. For each building it records the original blocks and lays a stone floor under air.
 * It then exercises a denied, a touched-chunk, an occupied and a rolled-back placement before
 * doing a real one, and checks the live contact NPC, the altar, the NPC anchor, every block state,
 * persistence and duplicate refusal. The finally block restores the recorded blocks, deletes
 * branches and contacts, and closes the loaded areas.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ExpansionStructureSmoke {
	/**
	 * Count of require calls in the current run; static and reset at the start of run, so the
	 * return value covers one run.
	 */
	private static int checks;

	/**
	 * Counts before testing, so a failing requirement is included; failure throws with the label
	 * appended to a fixed prefix.
	 */
	private static void require(boolean value, String label) {
		checks++;
		if (!value) throw new IllegalStateException("Organization structure smoke: " + label);
	}

	private ExpansionStructureSmoke() {
	}

	/**
	 * Full run, including the landmark checks.
	 */
	public static int run(MinecraftServer server) {
		return run(server, true);
	}

	/**
	 * Same run without the landmark block, checking only the small organization buildings.
	 */
	public static int runSmallBranches(MinecraftServer server) {
		return run(server, false);
	}

	private static int run(MinecraftServer server, boolean landmarks) {
		if (!Boolean.getBoolean("lotm.smoke"))
			throw new IllegalStateException("Isolated structure fixtures only");
		checks = 0;
		ServerLevel level = server.overworld();
		OrganizationStructureState state = OrganizationStructureState.get(level);
		// Keyed by position and filled with putIfAbsent, so if two fixtures overlap the first
		// recorded, pre-test state is the one restored.
		LinkedHashMap<BlockPos, BlockState> originals = new LinkedHashMap<>();
		ArrayList<String> branchKeys = new ArrayList<>();
		// Loaded areas stay open until the finally block, so earlier fixtures remain loaded while
		// later ones are checked.
		ArrayList<SmokeLoadedArea> loadedAreas = new ArrayList<>();
		try {
			require(OrganizationStructureCatalog.buildings().size() == 22,
					"22 imported building definitions");
			int index = 0;
			int total = 0;
			if (landmarks) {
				require(MonumentalStructures.ids().size() >= 12 && MonumentalStructures.ids()
						.containsAll(Set.of("fantasy_town", "mountain_town")) && MonumentalStructures
						.validateCatalog(level) > 500_000, "all imported source-scale landmarks keep every authored block, with unique coordinates and supported public services");
				require(MonumentalStructures.smokePlacementBounds(level) > 0,
						"fixed source footprints stay within radius and do not overlap, occupied height fits without clipping");
				require(MonumentalStructures.smokePlace(level, "nomport_darkness",
								new BlockPos(8_192, 180, 8_192)),
						"source-scale cathedral places with a live organization contact and working altar");
				require(MonumentalStructures.smokePlace(level, "fantasy_town",
								new BlockPos(10_240, 100, 8_192)),
						"downloaded fantasy town places every source block, clears interiors, resumes and supplies working contacts");
				require(MonumentalStructures.smokePlace(level, "mountain_town",
								new BlockPos(12_288, 100, 8_192)),
						"downloaded mountain town places every source block, clears interiors, resumes and supplies working contacts");
			}
			for (OrganizationStructureCatalog.Building definition : OrganizationStructureCatalog
					.buildings()) {
				ExpansionStructures.Blueprint blueprint = ExpansionStructures.blueprint(level,
						definition.pathwayId());
				total += blueprint.blocks().size();
				require(blueprint.blocks().size() == definition.blocks(),
						"all authored safe geometry loaded " + definition.pathwayId());
				// index is post-incremented, so buildings sit 32 blocks apart along x; for example
				// the third building (index 2) gets origin (2112, 180, 2048).
				BlockPos origin = new BlockPos(2_048 + 32 * index++, 180, 2_048);
				BlockPos size = blueprint.size();
				SmokeLoadedArea loaded = new SmokeLoadedArea(level, origin);
				loadedAreas.add(loaded);
				level.waitForEntities(ChunkPos.containing(origin), 1);
				// Every column of the blueprint footprint is cleared from one below origin up to
				// its height: y = -1 becomes stone, the rest becomes air, each original state
				// recorded first.
				for (int x = 0; x < size.getX(); x++) for (int z = 0; z < size.getZ(); z++) {
					BlockPos floor = origin.offset(x, -1, z);
					level.getChunk(floor);
					for (int y = -1; y < size.getY(); y++) {
						BlockPos at = origin.offset(x, y, z);
						originals.putIfAbsent(at, level.getBlockState(at));
						level.setBlock(at,
								y == -1 ? Blocks.STONE.defaultBlockState() :
										Blocks.AIR.defaultBlockState(), 50);
					}
				}
				// The entity box spans from the world's minimum Y up to the top of the blueprint,
				// so it covers everything below the fixture as well.
				AABB footprint = new AABB(origin.getX(), level.getMinY(), origin.getZ(),
						origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ()
						+ size.getZ());
				// Players are checked before the discard, so the discard below never removes a
				// player.
				require(level.getEntities(null, footprint).stream().noneMatch(
								e -> e instanceof Player), "fixture does not remove players");
				level.getEntities(null, footprint).forEach(Entity::discard);
				// A placement predicate that always denies must give the rejection "permission"
				// and leave the origin air.
				require(ExpansionStructures.rejection(level, origin, definition.pathwayId(),
								(l, p) -> false).equals("permission"),
						"denied placement writes nothing " + definition.pathwayId());
				require(level.getBlockState(origin).isAir(), "permission leaves fixture empty");
				// Whether the chunk was already marked touched is remembered, so the finally only
				// removes a mark this test added.
				long chunk = ChunkPos.containing(origin).pack();
				boolean previouslyTouched = WorldState.get(level).touchedChunks.contains(chunk);
				WorldState.get(level).touchedChunks.add(chunk);
				try {
					require(ExpansionStructures.rejection(level, origin, definition.pathwayId(),
							(l, p) -> true).isEmpty(),
							"player-touched chunk remains eligible for explicit replacement policy");
				} finally {
					if (!previouslyTouched) WorldState.get(level).touchedChunks.remove(chunk);
				}
				// A chest above the origin must not cause a rejection; it is removed again before
				// the prepared-fixture check.
				level.setBlock(origin.above(), Blocks.CHEST.defaultBlockState(), 2);
				require(ExpansionStructures.rejection(level, origin, definition.pathwayId(),
						(l, p) -> true).isEmpty(), "occupied blocks do not block structure placement");
				level.setBlock(origin.above(), Blocks.AIR.defaultBlockState(), 50);
				require(ExpansionStructures.rejection(level, origin, definition.pathwayId(),
						(l, p) -> true).isEmpty(), "prepared fixture acceptable " + definition
						.pathwayId());
				// The rollback predicate allows writes only until the first blueprint block is
				// present at its world position. Permission is therefore withdrawn after the first
				// write, and place must return null, persist no branch and put air back there.
				ExpansionStructures.PlacedBlock first = blueprint.blocks().getFirst();
				BlockPos firstWorld = origin.offset(first.offset());
				String rollback = "fixture:rollback:" + definition.pathwayId();
				ExpansionStructures.Placement rolled = ExpansionStructures.place(level, origin,
						definition.pathwayId(), rollback,
						(l, pos) -> !l.getBlockState(firstWorld).equals(first.state()), false);
				require(rolled == null && !state.branches.containsKey(rollback),
						"changed permission causes owned rollback");
				require(level.getBlockState(firstWorld).isAir(), "owned first write restored");
				String key = "fixture:structure:" + definition.pathwayId();
				branchKeys.add(key);
				// A chest is placed at the reserved NPC anchor beforehand, so the real placement
				// must leave that spot as air with no block entity.
				BlockPos overwrite = origin.offset(blueprint.npc());
				level.setBlock(overwrite, Blocks.CHEST.defaultBlockState(), 2);
				ExpansionStructures.Placement result = ExpansionStructures.place(level, origin,
						definition.pathwayId(), key, (l, p) -> true, true);
				require(result != null, "place complete authored building " + definition
						.pathwayId());
				ExpansionState.Contact contact = ExpansionState.get(level).contacts.get(key);
				require(contact != null && level.getEntityInAnyDimension(UUID.fromString(contact.actor))
								instanceof ExpansionOrganizations.ContactNpc,
						"live organization contact " + definition.pathwayId());
				require(level.getBlockState(overwrite).isAir() && level.getBlockEntity(overwrite)
								== null,
						"organization building replaces container at its reserved interior anchor");
				require(level.getBlockState(result.altar()).is(LotmMod.ALTAR.get())
						&& level.getBlockEntity(result.altar())
						instanceof PotionAltarEntity, "functional altar block entity");
				// The service anchor must have air at the NPC position and above it, and a floor
				// whose top face is sturdy.
				require(level.getBlockState(result.npc()).isAir()
								&& level.getBlockState(result.npc().above()).isAir()
								&& level.getBlockState(result.npc().below()).isFaceSturdy(level,
								result.npc().below(), Direction.UP),
						"safe NPC service anchor");
				for (ExpansionStructures.PlacedBlock block : blueprint.blocks())
					require(level.getBlockState(origin.offset(block.offset())).equals(block.state()),
							"authored palette state preserved " + definition.pathwayId() + " "
									+ block.offset());
				require(state.branches.containsKey(key), "branch persisted in SavedData");
				// A second placement under the same key must be refused.
				require(ExpansionStructures.place(level, origin, definition.pathwayId(), key,
						(l, p) -> true, false) == null, "same branch cannot duplicate");
			}
			// The block total is summed over all buildings and must match exactly.
			require(total == 7_162, "7162 sanitized authored blocks");
			return checks;
		} finally {
			ArrayList<BlockPos> positions = new ArrayList<>(originals.keySet());
			// Positions are restored in order of descending Y, so higher blocks are written back
			// before the ones beneath them.
			positions.sort(Comparator.comparingInt(BlockPos::getY).reversed());
			for (BlockPos at : positions) level.setBlock(at, originals.get(at), 50);
			// Each placed branch is removed along with its contact, and the contact's entity is
			// discarded if it can still be found.
			for (String key : branchKeys) {
				state.branches.remove(key);
				ExpansionState.Contact c = ExpansionState.get(level).contacts.remove(key);
				if (c != null && c.actor != null) {
					Entity actor = level.getEntityInAnyDimension(UUID.fromString(c.actor));
					if (actor != null) actor.discard();
				}
			}
			ExpansionState.get(level).setDirty();
			state.setDirty();
			// Loaded areas are closed in the reverse of the order they were opened.
			for (SmokeLoadedArea loaded : loadedAreas.reversed()) loaded.close();
		}
	}
}
