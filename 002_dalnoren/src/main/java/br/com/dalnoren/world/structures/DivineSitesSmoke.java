/*
 * Runs a server-side smoke check, only when the lotm.smoke system property is set, showing that
 * four divine monumental sites act as sacred sites rather than villages. It spawns a fake survival
 * player inside a force-loaded area. For each id it writes a temporary branch into
 * OrganizationStructureState, first pending and then complete. It then checks site bounds,
 * pathway-specific sanctuary recovery, that SettlementLife refuses residents and districts, and
 * the lore and ecology lookups. Each check feeds a static counter that run returns, and every
 * branch and the player are removed afterwards.
 */
package br.com.dalnoren.world.structures;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.SanctuaryRecovery;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;
import br.com.dalnoren.world.expansion.LandmarkEcology;
import br.com.dalnoren.world.expansion.SettlementLife;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Real server proof that divine projects become sacred sites without ordinary settlements. */
public final class DivineSitesSmoke {
	/**
	 * Number of checks attempted in the current run; static and reset at the start of run, so the
	 * returned value covers one run only.
	 */
	private static int checks;

	/**
	 * The counter is bumped before testing, so a failing check is counted too, and its
	 * IllegalStateException message is "divine_site_" followed by the id.
	 */
	private static void check(boolean ok, String id) {
		checks++;
		if (!ok) throw new IllegalStateException("divine_site_" + id);
	}

	public static int run(MinecraftServer server) {
		if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("smoke_only");
		checks = 0;
		ServerLevel level = server.overworld();
		OrganizationStructureState state = OrganizationStructureState.get(level);
		FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmDivineSites"));
		player.setGameMode(GameType.SURVIVAL);
		player.connection.markClientLoaded();
		BlockPos origin = new BlockPos(24_000, -64, 24_000);
		// The player stands at origin offset by (80, 164, 80), i.e. (24080, 100, 24080), snapped
		// to the block centre with zero yaw and pitch.
		BlockPos at = origin.offset(80, 164, 80);
		player.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, 0, 0);
		level.addNewPlayer(player);
		// Try-with-resources closes the loaded area before the outer finally marks state dirty and
		// removes the player.
		try (SmokeLoadedArea area = new SmokeLoadedArea(level, at)) {
			area.ensureVisible();
			for (String id : List.of("parasitic", "remembrance", "astra_ring_complex",
					"vivid")) {
				MonumentalStructureCatalog.Definition d = MonumentalStructureCatalog.definition(
						id);
				check(d != null, id + "_registered");
				check(!d.settlement() && !MonumentalStructures.supportsSettlement(id), id
						+ "_sacred_site_not_village");
				// Only remembrance and vivid must report a sanctuary; for example parasitic must
				// report false.
				check(d.sanctuary() == Set.of("remembrance", "vivid").contains(id), id
						+ "_sanctuary_policy");
				String key = "landmark08:" + id + ":fixture:divine0240";
				try {
					PlayerService.save(player, CharacterState.adminSequence(d.pathway(), 9));
					// The branch's last field is "pending:0" here, so completedNear must not yet
					// list this key as a completed landmark.
					state.branches.put(key, new OrganizationStructureState.Branch(
							d.pathway(), origin.getX(), origin.getY(), origin.getZ(), d.sha256(),
							"pending:0"));
					check(MonumentalStructures.completedNear(level, at, 0).stream().noneMatch(
							s -> s.key().equals(key)), id + "_pending_not_complete");
					// Rewriting the branch with the key itself as the last field must make
					// completedNear return it; orElseThrow fails the run with
					// NoSuchElementException otherwise.
					state.branches.put(key, new OrganizationStructureState.Branch(
							d.pathway(), origin.getX(), origin.getY(), origin.getZ(), d.sha256(),
							key));
					MonumentalStructures.CompletedLandmark site = MonumentalStructures
							.completedNear(level, at, 0).stream().filter(s -> s.key().equals(key))
							.findFirst().orElseThrow();
					check(site.bounds().contains(player.position()), id + "_visited_bounds");
					check(SanctuaryRecovery.inside(player) == d.sanctuary(), id
							+ "_matching_path_recovery");
					// Switching the player to the sun pathway must switch sanctuary recovery off,
					// even on sites whose own pathway gets it.
					PlayerService.save(player, CharacterState.adminSequence("sun", 9));
					check(!SanctuaryRecovery.inside(player), id + "_other_path_not_sanctuary");
					check(SettlementLife.ensure(level, key, at, d.pathway(), site.bounds(), true)
							== null, id + "_no_furniture_or_residents");
					check(!SettlementLife.State.get(level).towns.containsKey(key), id
							+ "_no_persisted_village");
					// A district key derived from the site key must be refused as well, so no
					// sub-area can hold a settlement.
					check(SettlementLife.ensure(level, key + ":district:0:0", at, d.pathway(),
							site.bounds(), true) == null, id + "_district_not_colonized");
					check(MonumentalStructures.loreForBranch(key).equals("lotm.site." + id
							+ ".lore"), id + "_lore_in_journal");
					// Takes the first catalog source for the site's pathway and expects its
					// ingredient weight there to be exactly 3.
					check(LandmarkEcology.ingredientWeight(d.pathway(),
							ExpansionWorldCatalog.INSTANCE.sources().stream().filter(
									s -> s.pathwayId().equals(d.pathway())).findFirst().orElseThrow()
									.ingredientId()) == 3, id + "_path_ecology");
				} finally {
					// Removing the branch even on failure keeps a failed id from leaking into
					// later ids or later runs.
					state.branches.remove(key);
				}
			}
			// Ordinary cities must still support settlements, and acropolis_sun must keep its
			// sanctuary.
			check(MonumentalStructures.supportsSettlement("fantasy_town") && MonumentalStructures
					.supportsSettlement("mountain_town"), "existing_cities_keep_residents");
			check(MonumentalStructureCatalog.definition("acropolis_sun").sanctuary(),
					"existing_sanctuary_default");
			return checks;
		} finally {
			state.setDirty();
			level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
		}
	}

	private DivineSitesSmoke() {
	}
}
