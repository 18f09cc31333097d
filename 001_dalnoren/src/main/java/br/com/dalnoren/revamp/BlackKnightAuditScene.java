/*
 * Stages a scripted scene for the Black Knight abilities on one server player. setup resets the
 * player to a hanged_man level-4 character, rebuilds a stone-floored empty box near the origin at
 * height 100, equips gear, binds the three abilities and casts the armor. scene then runs a named
 * step: cage, flock, manifest, shadows or fracture. Both entry points throw unless enabled. The
 * static soul field passes the captured source from flock to manifest, so manifest needs flock
 * first in the same server run.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SequenceAttributes;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

/** Isolated visual audit fixture; only enabled by a system property in one game directory. */
public final class BlackKnightAuditScene {
	/**
	 * Null until the flock step stores the captured source.
	 */
	private static UUID soul;
	public static boolean enabled() {
		// Needs the system property set true and the game directory equal to a fixed path; both
		// sides are made absolute and normalized before comparing.
		return Boolean.getBoolean("lotm.blackKnightAudit") && FMLPaths.GAMEDIR.get()
				.toAbsolutePath().normalize().equals(Path
						.of("E:/AI/MinecraftAgentStation/experiments/lotm-black-knight-s4/client").toAbsolutePath()
						.normalize());
	}

	public static void setup(ServerPlayer p) {
		if (!enabled()) { throw new IllegalStateException("isolated_audit_only"); }
		// Clears runtime effects, closes any menu and forces survival before the character is
		// replaced.
		RevampRuntime.clear(p);
		p.closeContainer();
		p.setGameMode(GameType.SURVIVAL);
		// New character and empty occult state are saved first, so reconcile sets attributes for
		// the new sequence and the heal uses the new maximum.
		PlayerService.save(p, CharacterState.adminSequence("hanged_man", 4));
		OccultService.save(p, new OccultState());
		SequenceAttributes.reconcile(p, PlayerService.state(p));
		p.setHealth(p.getMaxHealth());
		BlockPos base = new BlockPos(0, 100, 0);
		// The box spans x and z from -12 to 12 and 14, y 99 to 106; the y 99 layer becomes stone
		// and the rest air. Each chunk is loaded first, and flag 2 sends changes to clients.
		for (BlockPos at : BlockPos.betweenClosed(base.offset(-12, -1, -12), base.offset(12, 6, 14))) {
			p.level().getChunkAt(at);
			p.level().setBlock(at, at.getY() == 99 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(),
					2);
		}
		// Puts the player on the centre of the new floor.
		p.teleportTo(p.level(), .5, 100, .5, Set.of(), 0, 0, false);
		p.getInventory().clearContent();
		p.setItemSlot(EquipmentSlot.MAINHAND,
				new ItemStack(Items.DIAMOND_SWORD));
		p.setItemSlot(EquipmentSlot.HEAD,
				new ItemStack(Items.DIAMOND_HELMET));
		p.getPersistentData().putInt("lotm_black_plates", 3);
		// State is re-read after the save above, so the bindings are applied to the stored
		// character.
		CharacterState c = PlayerService.state(p);
		c.bind(0, 0, BlackKnightAbilities.ARMOR);
		c.bind(0, 1, BlackKnightAbilities.SHADOWS);
		c.bind(0, 2, BlackKnightAbilities.FLOCK);
		PlayerService.save(p, c);
		// The armor is cast after the bindings are saved, then the state is synced to the client.
		BlackKnightArts.cast(p, BlackKnightAbilities.ARMOR);
		PlayerService.sync(p, "");
	}

	public static void scene(ServerPlayer p, String s) throws Exception {
		if (!enabled()) { throw new IllegalStateException("isolated_audit_only"); }
		if (s.equals("cage")) {
			BlackKnightArts.endArmor(p);
			// The zombie has no AI and 100 health so it stays put as a target for both shadow
			// effects.
			Zombie mob = (Zombie) EntityTypes.ZOMBIE.create(p.level(), EntitySpawnReason.EVENT);
			mob.setNoAi(true);
			mob.setPos(.5, 100, 5.5);
			mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
			mob.setHealth(100);
			p.level().addFreshEntity(mob);
			BlackKnightShadows.create(p, BlackKnightShadows.state(p), "cage",
					new Vec3(.5, 100, 5.5), null, 3, 600);
			BlackKnightShadows.create(p, BlackKnightShadows.state(p), "bind", mob.position(), mob, .6, 600);
		}
		if (s.equals("flock")) {
			BlackKnightShadows.clear(p);
			WildBeyonderEntity npc = (WildBeyonderEntity) ((EntityType<?>) WildBeyonderContent.TYPE.get()).create(p.level(),
					EntitySpawnReason.EVENT);
			// The spawned beyonder is configured, then killed by a player-attributed hit so
			// confirmDeaths can record it in the shepherd archive.
			npc.configure("tyrant", 5, 4, false);
			npc.snapTo(.5, 100, 3.5, 0, 0);
			p.level().addFreshEntity(npc);
			npc.hurtServer(p.level(), p.damageSources().playerAttack(p), 10000);
			ShepherdArts.confirmDeaths(p.level().getServer());
			var a = ShepherdArchive.get(p.level().getServer());
			var r = a.find(npc.getUUID());
			// Fails if the archive has no record for the killed entity; otherwise the capture's
			// source is kept in soul and the flock view opens.
			if (r == null) throw new IllegalStateException("source echo missing"); r = a.capture(r, 9,
			RevampSupport.now(p)); soul = r.source();BlackKnightArts.open(p,"flock"); }
		// Uses the source saved by an earlier flock step; soul is null if that step has not run.
		if (s.equals("manifest")) BlackKnightFlock.manifest(p, soul);
		if (s.equals("shadows")) BlackKnightArts.open(p, "shadows");
		// Only acts when the player has an armor state.
		if (s.equals("fracture")) { var st = BlackKnightArts.ARMORS.get(p); if (st != null) { st.layers = 1;
			BlackKnightShadows.fragment(p);}}
	}

	private BlackKnightAuditScene() {}
}
