/*
 * Runs a destructive in-world fixture. It places each catalogued source block at a fixed overworld
 * spot, drives it with a fake survival player and asserts harvesting, protection, copy rejection,
 * renewal staging and reload behaviour. It then checks that each formula sequence has four inputs,
 * each with a ready source. Small adapters dispatch to either ResourceEntity or
 * ExpansionSourceEntity, so legacy and expansion nodes share one script. check() counts assertions
 * in a static counter that run resets and returns, so runs must not overlap. The finally block
 * restores terrain, chunk biomes and the use-permission hook whether or not a check fails.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.ExpansionFormulaSources;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionWorld;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.mojang.authlib.GameProfile;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.util.FakePlayer;

public final class SourcePresentationSmoke {
	/**
	 * Reset at the start of run and returned as the number of assertions made.
	 */
	private static int checks;

	/**
	 * The first false condition aborts the run; the failing check is already included in the
	 * count.
	 */
	private static void check(boolean ok, String message) {
		checks++;
		if (!ok) {
			throw new IllegalStateException("P04 sources: " + message);
		}
	}

	/**
	 * These adapters cast anything that is not a ResourceEntity to ExpansionSourceEntity, so any
	 * other block entity type throws ClassCastException.
	 */
	private static long cycle(BlockEntity n) {
		return n instanceof ResourceEntity r ? r.cycle() : ((ExpansionSourceEntity) n).cycle();
	}

	private static int age(BlockEntity n) {
		return n instanceof ResourceEntity r ? r.age() : ((ExpansionSourceEntity) n).age();
	}

	private static UUID identity(BlockEntity n) {
		return n instanceof ResourceEntity r ? r.sourceId() : ((ExpansionSourceEntity) n).sourceId();
	}

	private static void begin(BlockEntity n, FakePlayer p) {
		if (n instanceof ResourceEntity r) {
			r.begin(p, InteractionHand.MAIN_HAND);
		} else {
			((ExpansionSourceEntity) n).begin(p, InteractionHand.MAIN_HAND);
		}
	}

	private static void ready(BlockEntity n) {
		if (n instanceof ResourceEntity r) {
			r.initializeNatural();
		} else {
			((ExpansionSourceEntity) n).initializeNatural();
		}
	}

	/**
	 * Calls the static ticker directly, times times, so a node advances deterministically without
	 * waiting on server ticks; zero does nothing.
	 */
	private static void tick(ServerLevel level, BlockEntity n, int times) {
		for (int i = 0; i < times; i++) {
			if (n instanceof ResourceEntity r) {
				ResourceEntity.tick(level, r.getBlockPos(), r.getBlockState(), r);
			} else {
				ExpansionSourceEntity.tick(level, n.getBlockPos(), n.getBlockState(), (ExpansionSourceEntity) n);
			}
		}
	}

	/**
	 * Counts only inventory slots 0 to 35 and sums stack sizes across every matching stack.
	 */
	private static int count(FakePlayer p, String id) {
		int total = 0;
		for (int i = 0; i < 36; i++) {
			ItemStack s = p.getInventory().getItem(i);
			if (s.is(LotmMod.item(id))) {
				total += s.getCount();
			}
		}
		return total;
	}

	/**
	 * Saves the node, overwrites its "age" entry and rebuilds a new block entity from that tag at
	 * the same position, replacing the old one in the level. Callers must keep using the returned
	 * instance, because the old reference is no longer in the level.
	 */
	private static BlockEntity reload(ServerLevel level, BlockEntity node, int age) {
		CompoundTag tag = node.saveWithFullMetadata(level.registryAccess());
		tag.putInt("age", age);
		BlockEntity restored = BlockEntity.loadStatic(node.getBlockPos(), node.getBlockState(), tag,
				level.registryAccess());
		check(restored != null, "native block-entity reload");
		level.setBlockEntity(restored);
		return restored;
	}

	public static int run(MinecraftServer server) throws Exception {
		// Requires the lotm.smoke system property, so these block edits only happen in a
		// deliberate test run.
		if (!Boolean.getBoolean("lotm.smoke")) {
			throw new IllegalStateException("Isolated fixture only");
		}
		checks = 0;
		ServerLevel level = server.overworld();
		BlockPos pos = new BlockPos(3720, 280, 3720);
		LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
		LinkedHashMap<LevelChunk, LevelChunkSection[]> biomes = new LinkedHashMap<>();
		FakePlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmP04Sources"));
		p.setGameMode(GameType.SURVIVAL);
		p.connection.markClientLoaded();
		p.setHealth(p.getMaxHealth());
		try (SmokeLoadedArea loaded = new SmokeLoadedArea(level, pos)) {
			// Snapshots every section of the 3×3 chunks around the fixture, so biomes can be put
			// back after the per-node biome overrides.
			for (int x = -1; x <= 1; x++) {
				for (int z = -1; z <= 1; z++) {
					LevelChunk c = level.getChunkAt(pos.offset(x * 16, 0, z * 16));
					biomes.put(c, Arrays.stream(c.getSections()).map(LevelChunkSection::copy).toArray(LevelChunkSection[]::new));
				}
			}
			// Clears a 10×9×5 box (x −4..5, z −4..4, y −1..3) to air over a dirt floor and records
			// each original state. Only block states are saved, so the run refuses any spot that
			// already holds a block entity. Flag 2 sends the change to clients without neighbour
			// updates.
			for (int x = -4; x <= 5; x++) {
				for (int z = -4; z <= 4; z++) {
					for (int y = -1; y <= 3; y++) {
						BlockPos at = pos.offset(x, y, z);
						check(level.getBlockEntity(at) == null, "fixture avoids existing block entities");
						blocks.put(at, level.getBlockState(at));
						level.setBlock(at, (y == -1 ? Blocks.DIRT : Blocks.AIR).defaultBlockState(), 2);
					}
				}
			}
			p.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2, 0, 0);
			level.addNewPlayer(p);
			loaded.ensureVisible();
			// One pass per art node; emptying the inventory first keeps the item counts below
			// exact.
			for (SourceArtCatalog.Node row : SourceArtCatalog.INSTANCE.nodes) {
				p.getInventory().clearContent();
				ExpansionWorldCatalog.Source source = ExpansionWorldCatalog.INSTANCE.source(row.ingredientId());
				check(source != null && source.node(), "art links physical source " + row.ingredientId());
				// Repaints all nine chunks with the first biome listed for this source, so the
				// node stands in its catalogued biome.
				Holder.Reference<Biome> biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
						.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(source.biomes().getFirst())));
				for (LevelChunk c : biomes.keySet()) {
					c.fillBiomesFromNoise((x, y, z) -> biome);
				}
				// Setting air first clears the previous node's block, so the placement below
				// creates a new block entity.
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
				WorldContent.Source legacy = WorldContent.Source.forIngredient(row.ingredientId());
				BaseEntityBlock block = row.legacy() ? WorldContent.SOURCES.get(legacy).get()
						: ExpansionContent.SOURCES.get(row.ingredientId()).get();
				level.setBlock(pos, block.defaultBlockState(), 2);
				BlockEntity n = level.getBlockEntity(pos);
				check(n != null, "real registered source " + row.blockId());
				// initializeNatural must leave the node mature, with age equal to renewalTicks and
				// no cycles used.
				ready(n);
				check(age(n) == source.renewalTicks() && cycle(n) == 0, "prepared natural source is mature");
				p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
				ItemStack tool = p.getMainHandItem().copy();
				// With permission denied, begin must neither give an item nor advance the cycle.
				WorldService.setUsePermission((who, at) -> false);
				begin(n, p);
				check(count(p, row.ingredientId()) == 0 && cycle(n) == 0, "territory protection blocks start");
				WorldService.setUsePermission((who, at) -> true);
				// Clones the saved tag, including the source UUID, three blocks east. Even after a
				// full harvest's worth of ticks the clone must yield nothing, which ties a
				// source's identity to its position.
				BlockPos copyPos = pos.east(3);
				level.setBlock(copyPos, n.getBlockState(), 2);
				BlockEntity copy = BlockEntity.loadStatic(copyPos, n.getBlockState(),
						n.saveWithFullMetadata(level.registryAccess()), level.registryAccess());
				check(copy != null, "native copied identity fixture");
				level.setBlockEntity(copy);
				p.snapTo(copyPos.getX() + 0.5, copyPos.getY(), copyPos.getZ() - 2, 0, 0);
				begin(copy, p);
				tick(level, copy, source.harvestTicks() + 1);
				check(cycle(copy) == 0 && count(p, row.ingredientId()) == 0,
						"copied source UUID at another position cannot produce an output");
				level.setBlock(copyPos, Blocks.AIR.defaultBlockState(), 2);
				p.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() - 2, 0, 0);

				// Harvests from 4.6 blocks west of the node's centre (x − 4.1 against x + 0.5).
				p.snapTo(pos.getX() - 4.1, pos.getY(), pos.getZ() + 0.5, 0, 0);
				begin(n, p);
				// One begin on a mature node pays out at once: one item, cycle 1 and age reset to
				// 0.
				check(cycle(n) == 1 && age(n) == 0 && count(p, row.ingredientId()) == 1,
						"one physical portion and one cycle " + row.ingredientId());
				check(ItemStack.isSameItemSameComponents(tool, p.getMainHandItem()), "tool preserved");
				// The receipt key is a prefix, then the source UUID, then cycle index 0; the claim
				// store must name the collector as its owner.
				String receipt = (row.legacy() ? "source:" : "expansion-source:") + identity(n) + ":0";
				check(p.getUUID().equals(WorldService.claimOwner(level, receipt)),
						"durable receipt belongs to collector");
				begin(n, p);
				tick(level, n, source.harvestTicks());
				check(count(p, row.ingredientId()) == 1 && cycle(n) == 1,
						"depleted source cannot be replayed");
				for (int growth = 1; growth <= 3; growth++) {
					// Stage boundaries are thirds of renewalTicks, rounded up by adding 2 before
					// the integer division. For example, renewalTicks 100 gives 34, 67 and 100.
					// Each loop reloads one tick short of a boundary, and a single tick must land
					// on it and set GROWTH to that stage.
					int threshold = (source.renewalTicks() * growth + 2) / 3;
					n = reload(level, n, threshold - 1);
					tick(level, n, 1);
					check(age(n) == threshold, "active native renewal reaches boundary " + row.blockId());
					int actual = row.legacy() ? n.getBlockState().getValue(ResourceBlock.GROWTH)
							: n.getBlockState().getValue(ExpansionSourceBlock.GROWTH);
					check(actual == growth, "actual blockstate advances to authored stage " + growth);
				}
				UUID same = identity(n);
				// Reloading at full maturity and ticking must not grant an item or change the
				// UUID; only the next begin does, raising both the count and the cycle to 2.
				n = reload(level, n, source.renewalTicks());
				tick(level, n, 1);
				check(count(p, row.ingredientId()) == 1 && identity(n).equals(same) && cycle(n) == 1,
						"save/reload cannot itself produce a second reward");
				begin(n, p);
				check(count(p, row.ingredientId()) == 2 && cycle(n) == 2,
						"renewed source is reusable immediately with a stick");
			}
			// Each sequence's recipe must have exactly four inputs, and each input needs a formula
			// description and a ready source.
			for (String id : SourceArtCatalog.INSTANCE.sequences) {
				Catalog.Recipe r = Catalog.INSTANCE
						.recipe(Catalog.INSTANCE.sequence(id).recipeId());
				check(r.inputItemIds().size() == 4, "formula keeps exactly four inputs");
				for (String ingredient : r.inputItemIds()) {
					check(ExpansionFormulaSources.descriptions().get(ingredient) != null
							&& ExpansionWorld.sourceReady(ingredient), "formula ingredient has a real ready source " + ingredient);
				}
			}
			return checks;
		} finally {
			// Restores in order: the permission hook, the fake player, the recorded blocks, then
			// the biomes.
			WorldService.setUsePermission((who, at) -> true);
			level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
			blocks.forEach((at, state) -> level.setBlock(at, state, 2));
			for (Map.Entry<LevelChunk, LevelChunkSection[]> e : biomes.entrySet()) {
				LevelChunkSection[] saved = e.getValue();
				// Biomes are stored in 4×4×4 cells, and y arrives in quarter units. floorDiv(y, 4)
				// minus the lowest section index picks the saved section, clamped to range, and &3
				// selects the cell inside it. For example, with min Y −64, min is −4, so quarter y
				// 20 maps to section 9 with local y 0.
				int min = Math.floorDiv(level.getMinY(), 16);
				e.getKey().fillBiomesFromNoise((x, y, z) -> saved[Math.max(0,
						Math.min(saved.length - 1, Math.floorDiv(y, 4) - min))].getNoiseBiome(x & 3, y & 3, z & 3));
			}
		}
	}
}
