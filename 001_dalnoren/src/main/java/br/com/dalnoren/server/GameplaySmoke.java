/*
 * Runs a server-side scenario for an optional Fool mission and aura discovery inside a
 * FoolSkillSmokeSupport arena. It sets up an owner probe, a second probe, a tutor villager and
 * real marker blocks. It then drives FoolMissions through sample collection, comparison, proof
 * issue and delivery, asserting after each step that forged, remote, duplicated or replayed inputs
 * earn nothing. Finally it feeds naturally and artificially spawned mobs to
 * PlayerService.recordAura and checks that the natural origin counts only once. Assertions go
 * through require, whose count is merged into the fixture's count before the report is written.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.quest.MissionCase;
import br.com.dalnoren.quest.MissionMarkerEntity;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;

public final class GameplaySmoke {
	private static int checks;

	private static void require(boolean value, String description) {
		checks++;
		if (!value) {
			throw new IllegalStateException("Gameplay smoke: " + description);
		}
	}

	private static int progress(ServerPlayer p, String objective) {
		return PlayerService.state(p).actingDetails().get(objective).count();
	}

	private static void move(ServerPlayer p, BlockPos pos) {
		p.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
	}

	/**
	 * Quest item identity in the form "<owner>:<id>:sample:2", the four parts joined by colons.
	 */
	private static String identity(MissionCase m, String role, int index) {
		return m.owner + ":" + m.id + ":" + role + ":" + index;
	}

	/**
	 * Sums stack sizes across every inventory slot whose quest-identity component equals the
	 * string, so a stack of two counts as 2.
	 */
	private static int count(ServerPlayer p, String identity) {
		int n = 0;
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			ItemStack s = p.getInventory().getItem(i);
			if (identity.equals(s.get(LotmMod.QUEST_IDENTITY.get()))) {
				n += s.getCount();
			}
		}
		return n;
	}

	/**
	 * Role "proof" yields a proof item and any other role yields a clue item; both are stamped
	 * with the identity.
	 */
	private static ItemStack token(MissionCase m, String role, int index) {
		ItemStack stack = new ItemStack(role.equals("proof") ? LotmMod.QUEST_PROOF.get() : LotmMod.QUEST_CLUE.get());
		stack.set(LotmMod.QUEST_IDENTITY.get(), identity(m, role, index));
		return stack;
	}

	private static void save(ServerPlayer p, MissionCase m) {
		p.setData(LotmMod.MISSIONS, m.toJson());
	}

	/**
	 * Builds a mission directly: owned by p, stamped with its current epoch, dimension and start
	 * time, with the target already listed in usedTargets.
	 */
	private static MissionCase contract(ServerPlayer p, LivingEntity tutor, String kind, BlockPos target, BlockPos samples) {
		MissionCase m = new MissionCase();
		m.id = UUID.randomUUID().toString();
		m.owner = p.getUUID().toString();
		m.kind = kind;
		m.epoch = PlayerService.state(p).epoch();
		m.dimension = p.level().dimension().identifier().toString();
		m.tutor = tutor.getUUID().toString();
		m.origin = tutor.blockPosition().asLong();
		m.target = target.asLong();
		m.samples = samples.asLong();
		m.started = p.level().getGameTime();
		m.usedTargets.add(m.target);
		return m;
	}

	private static void bind(ServerPlayer p, int slot, String ability) {
		CharacterState s = PlayerService.state(p);
		require(s.bind(0, slot, ability).allowed(), "bind " + ability);
		PlayerService.save(p, s);
	}

	private static void cast(ServerPlayer p, int slot) {
		PlayerService.action(p, new LotmNetwork.Action("cast", "", slot));
	}

	private static void replenish(ServerPlayer p) {
		CharacterState s = PlayerService.state(p);
		s.regenerate(s.maxSpirituality());
		PlayerService.save(p, s);
	}

	/**
	 * Creates a mob with the given spawn reason, positions it and runs NeoForge's finalize-spawn
	 * hook, then requires the reason to survive finalization.
	 */
	private static <T extends Mob> T auraMob(ServerLevel world, EntityType<T> type, EntitySpawnReason reason, BlockPos pos) {
		T mob = type.create(world, reason);
		require(mob != null, "aura fixture created: " + reason);
		mob.snapTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0f, 0f);
		EventHooks.finalizeMobSpawn(mob, world, world.getCurrentDifficultyAt(pos), reason, null);
		require(mob.getSpawnType() == reason, "finalized aura origin retained: " + reason);
		return mob;
	}

	/**
	 * Round-trips a mob through saved data into a new instance created with LOAD; the copy must
	 * keep the spawn reason and UUID, giving a second object with the same identity.
	 */
	private static Mob reloadMob(ServerLevel world, Mob mob) {
		TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, world.registryAccess());
		mob.saveWithoutId(out);
		Mob loaded = (Mob) mob.getType().create(world, EntitySpawnReason.LOAD);
		require(loaded != null, "aura reload fixture");
		loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, world.registryAccess(), out.buildResult()));
		require(loaded.getSpawnType() == mob.getSpawnType() && loaded.getUUID().equals(mob.getUUID()), "origin and target UUID persist in entity NBT");
		return loaded;
	}

	private static FakePlayer player(ServerLevel world, String name) {
		FakePlayer p = new FakePlayer(world, new GameProfile(UUID.randomUUID(), name));
		CharacterState s = CharacterState.fromJson(null);
		require(s.ingest("fool_9", false).allowed(), "fixture acquisition");
		PlayerService.save(p, s);
		return p;
	}

	/**
	 * Places a real mission marker with flag 3, which notifies neighbours and clients, after
	 * loading the chunk. putIfAbsent keeps the first recorded state, so the fixture's close
	 * restores the original terrain even if a cell is reused.
	 */
	private static MissionMarkerEntity marker(ServerLevel world, BlockPos pos, MissionCase m, String role, int index, Map<BlockPos, BlockState> restored) {
		world.getChunk(pos);
		require(world.getBlockEntity(pos) == null, "fixture does not replace existing block entity");
		restored.putIfAbsent(pos, world.getBlockState(pos));
		require(world.setBlock(pos, LotmMod.MISSION_MARKER.get().defaultBlockState(), 3), "place real marker");
		MissionMarkerEntity marker = (MissionMarkerEntity) world.getBlockEntity(pos);
		require(marker != null, "registered marker block entity");
		marker.configure(m.owner, m.id, role, index);
		return marker;
	}

	public static Set<String> requiredNativeSuites() {
		return Set.of("free seer", "solar liturgy");
	}

	public static int run(MinecraftServer server) throws Exception {
		checks = 0;
		// The arena is centred at x = z = 320; try-with-resources restores blocks and removes
		// actors even when a require throws.
		try (FoolSkillSmokeSupport f = new FoolSkillSmokeSupport(server, 320, "LotmMissionQA", UUID.randomUUID())) {
			f.ready(9, "");
			FoolSkillSmokeSupport.Probe owner = f.p;
			ServerLevel world = f.level;
			FoolMissions.installBridge();
			FoolSkillSmokeSupport.Probe other = new FoolSkillSmokeSupport.Probe(world, "LotmMissionOther", UUID.randomUUID());
			other.snapTo(f.origin.add(3, 0, 0));
			world.addNewPlayer(other);
			f.actors.add(other);
			PlayerService.save(other, CharacterState.adminSequence("fool", 9));
			f.area.ensureVisible();
			// The target is six blocks south, the samples four east and the tutor four west of
			// base, all inside the cleared box.
			BlockPos targetPos = f.base.south(6);
			BlockPos samplesPos = f.base.east(4);
			BlockPos tutorPos = f.base.west(4);
			Villager tutor = EntityTypes.VILLAGER.create(world, EntitySpawnReason.COMMAND);
			require(tutor != null, "real contact");
			tutor.snapTo(Vec3.atBottomCenterOf(tutorPos));
			tutor.setNoAi(true);
			tutor.addTag("lotm_service_npc");
			tutor.getPersistentData().putBoolean("lotm_tutor", true);
			world.addFreshEntity(tutor);
			f.actors.add(tutor);
			MissionCase m = contract(owner, tutor, "cache", targetPos, samplesPos);
			save(owner, m);
			MissionMarkerEntity target = marker(world, targetPos, m, "target", 0, f.blocks);
			ArrayList<MissionMarkerEntity> samples = new ArrayList<>();
			// Three sample markers at x offsets -1, 0 and +1, with indices 0 to 2.
			for (int i = 0; i < 3; i++) {
				samples.add(marker(world, samplesPos.offset(i - 1, 0, 0), m, "sample", i, f.blocks));
			}
			// The target is saved and reloaded from NBT, and the reloaded copy is used from here
			// on to show that owner and contract survive serialisation.
			CompoundTag nbt = target.saveWithFullMetadata(world.registryAccess());
			MissionMarkerEntity loaded = (MissionMarkerEntity) BlockEntity.loadStatic(targetPos, target.getBlockState(), nbt, world.registryAccess());
			require(loaded != null && loaded.owner().equals(m.owner) && loaded.contract().equals(m.id), "marker custody survives native NBT");
			loaded.setLevel(world);

			// Touching the target before any comparison must not give proof.
			move(owner, targetPos);
			FoolMissions.interact(owner, loaded);
			require(!FoolMissions.state(owner).proof, "no proof without confirmed comparison");
			// The second player gets a copy of the owner's mission data; collecting a sample with
			// it must still give nothing, and their data is then reset.
			save(other, m);
			move(other, samplesPos);
			FoolMissions.interact(other, samples.getFirst());
			require(count(other, identity(m, "sample", 0)) == 0, "copied attachment cannot impersonate owner");
			save(other, new MissionCase());
			// Twenty blocks south of the samples the owner is out of range.
			move(owner, samplesPos.offset(0, 0, 20));
			FoolMissions.interact(owner, samples.getFirst());
			require(count(owner, identity(m, "sample", 0)) == 0, "remote source rejected");
			move(owner, samplesPos);
			// Collects all three samples, then touches the first again: each sample must be held
			// exactly once.
			for (MissionMarkerEntity sample : samples) {
				FoolMissions.interact(owner, sample);
			}
			FoolMissions.interact(owner, samples.getFirst());
			for (int i = 0; i < 3; i++) {
				require(count(owner, identity(m, "sample", i)) == 1, "unique physical sample " + i);
			}
			// A clue token together with the samples must let the prospecting pendulum validate,
			// shown by a null result; completion then records the comparison but no acting credit.
			owner.getInventory().add(token(m, "clue", 0));
			require(FoolMissions.validateAbility(owner, "fool_9_r2_pendulo_de_prospeccao") == null, "contract evidence validated before completion callback");
			FoolMissions.completeAbility(owner, "fool_9_r2_pendulo_de_prospeccao");
			require(FoolMissions.state(owner).compared && progress(owner, "acting_fool_9_3") == 0, "completion callback records comparison without acting credit");
			// An unplaced marker one block east carries the same owner, contract and role; it must
			// not issue proof.
			MissionMarkerEntity moved = new MissionMarkerEntity(targetPos.east(), target.getBlockState());
			moved.setLevel(world);
			moved.configure(m.owner, m.id, "target", 0);
			move(owner, targetPos);
			FoolMissions.interact(owner, moved);
			require(!FoolMissions.state(owner).proof, "cloned marker at wrong coordinates rejected");
			// 36 stacks of 64 stone fill the main inventory, so no proof may be issued.
			owner.getInventory().clearContent();
			for (int i = 0; i < 36; i++) {
				owner.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
			}
			FoolMissions.interact(owner, loaded);
			require(!FoolMissions.state(owner).proof, "full inventory cannot create ghost proof");
			// Freeing slot 0 and interacting twice must issue exactly one proof item.
			owner.getInventory().setItem(0, ItemStack.EMPTY);
			FoolMissions.interact(owner, loaded);
			FoolMissions.interact(owner, loaded);
			require(FoolMissions.state(owner).proof && count(owner, identity(m, "proof", 0)) == 1, "physical proof issued once");
			// Mission JSON saved before delivery so it can be replayed below.
			String before = owner.getData(LotmMod.MISSIONS);
			// The owner still stands at the target, away from the tutor, so this contact counts as
			// remote: the mission stays active and no credit is given.
			FoolMissions.contact(owner, tutorPos);
			require(FoolMissions.state(owner).active() && progress(owner, "acting_fool_9_3") == 0, "remote contact gives no reward");
			move(owner, tutorPos);
			FoolMissions.contact(owner, tutorPos);
			require(progress(owner, "acting_fool_9_3") == 1 && !FoolMissions.state(owner).active() && count(owner, identity(m, "proof", 0)) == 0, "physical delivery commits one owned fact and consumes proof");
			// Restores the pre-delivery mission and a proof token, as if an old save were
			// replayed; the credit must stay at 1.
			owner.setData(LotmMod.MISSIONS, before);
			owner.getInventory().setItem(0, token(m, "proof", 0));
			FoolMissions.contact(owner, tutorPos);
			require(progress(owner, "acting_fool_9_3") == 1 && !FoolMissions.state(owner).active(), "replayed persisted mission cannot duplicate credit");

			// A natural cow gives acting_fool_9_2 one credit; recording it again, or recording a
			// reloaded copy with the same UUID, must not add more.
			Cow natural = auraMob(world, EntityTypes.COW, EntitySpawnReason.NATURAL, f.base);
			f.actors.add(natural);
			PlayerService.recordAura(owner, natural);
			int naturalCount = progress(owner, "acting_fool_9_2");
			require(naturalCount == 1, "native aura discovery records actual natural origin");
			PlayerService.recordAura(owner, natural);
			Mob copy = reloadMob(world, natural);
			f.actors.add(copy);
			PlayerService.recordAura(owner, copy);
			require(progress(owner, "acting_fool_9_2") == naturalCount, "same natural identity cannot duplicate via NBT reload");
			// Each of the seven artificial spawn reasons must leave the count unchanged.
			for (EntitySpawnReason reason : List.of(EntitySpawnReason.COMMAND, EntitySpawnReason.SPAWN_ITEM_USE, EntitySpawnReason.SPAWNER, EntitySpawnReason.TRIAL_SPAWNER, EntitySpawnReason.MOB_SUMMONED, EntitySpawnReason.DISPENSER, EntitySpawnReason.BREEDING)) {
				Zombie artificial = auraMob(world, EntityTypes.ZOMBIE, reason, f.base);
				f.actors.add(artificial);
				PlayerService.recordAura(owner, artificial);
				require(progress(owner, "acting_fool_9_2") == naturalCount, "artificial origin rejected " + reason);
			}
			// Adds this class's assertion count to the fixture's, so the report totals both.
			f.checks += checks;
			f.report("gameplay-server", requiredNativeSuites(), "Retained optional mission custody, proof delivery, replay protection and natural-aura origin. Current free divination and ward effects belong to named native suites; this fixture does not claim retired quest casts.");
			return f.checks;
		}
	}
}
