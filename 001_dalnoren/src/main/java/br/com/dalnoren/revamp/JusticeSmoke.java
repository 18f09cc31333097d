/*
 * Runs an in-game smoke test of the justiciar arts on a live server. It first checks each art's
 * registry entry and unlock rule. Then, for each art, it resets the fixture to a rank, binds the
 * art when it is bindable, stages zombies, walls, a wolf or an arrow, and checks visible results
 * such as spirit cost, health, speed, effects and position. All scenarios share one fixture, one
 * enemy zombie and the baseline speed captured early, so their order and the cleanup steps between
 * them matter. It returns the number of checks performed.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class JusticeSmoke {
	/**
	 * Every scenario starts here. The fixture is reset at the given rank and the character is
	 * saved as a justiciar of that rank. The art is bound only when bindable, which passive arts
	 * are not. One runtime tick then lets the new state take effect before casting.
	 */
	private static void ready(SeaFixture f, int rank, String id) {
		f.ready(rank, "");
		PlayerService.save(f.p, CharacterState.adminSequence("justiciar", rank));
		if (PowerDefinitions.bindable(id)) f.bind(id);
		RevampRuntime.tick(f.p);
	}

	private static void sword(SeaFixture f) {
		f.p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
	}

	/**
	 * The selection uses a nonce issued by the server for this player, so it goes through the same
	 * path a real menu choice takes.
	 */
	private static void choose(SeaFixture f, String id) {
		f.ck(InteractionMenus.select(f.p, InteractionMenus.nonce(f.p), id),
				"server-issued choice accepted " + id);
	}

	public static int run(MinecraftServer server) throws Exception {
		// Try-with-resources closes the fixture even when a check throws partway through.
		try (SeaFixture f = new SeaFixture(server, 23296)) { SeaFixture.Probe p = f.p;
			for (String id : JusticeArts.ids()) {
				RevampModules.Definition d = RevampModules.get(id);
				f.ck(d != null && d.design().pathway().equals("justiciar"), "owned registry " + id);
				// Each art must unlock at its own sequence for a justiciar and stay locked for a
				// fool at sequence 5.
				f.ck(RevampModules.acquired(CharacterState.adminSequence("justiciar", d.sequence()), id),
						"unlock " + id);
				f.ck(!RevampModules.acquired(CharacterState.adminSequence("fool", 5), id),
						"other paths unchanged " + id); }

			ready(f, 9, "revamp_justiciar_presenca");
			Zombie enemy = f.zombie(0, 3); enemy.setTarget(p);
			// The order scenario later reuses this baseline speed and expects the enemy to return
			// to it.
			double speed = enemy.getAttributeValue(Attributes.MOVEMENT_SPEED), sp = f.sp();
			f.cast();
			f.ck(enemy.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed, "warning has actual hesitation");
			// Presence costs 3 spirit. After 14 more ticks the slow must have lapsed and the
			// enemy's speed must be back at baseline.
			f.near(f.sp(), sp - 3, "presence cost"); f.ticks(14);
			f.near(enemy.getAttributeValue(Attributes.MOVEMENT_SPEED), speed, "lease recovers speed");

			ready(f, 9, "revamp_justiciar_procedimento");
			enemy.snapTo(f.at.add(0, 0, 3)); f.aim(enemy.getEyePosition()); sp = f.sp();
			f.ck(!PlayerService.state(p).bind(0, 0, "revamp_justiciar_procedimento").allowed(),
					"testimony is passive");
			Zombie attacker = f.zombie(2, 3);
			// Damage dealt in view by another mob must leave the player's spirit unchanged.
			enemy.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), 2.0F);
			f.near(f.sp(), sp, "witnessed evidence does not charge");

			ready(f, 9, "revamp_justiciar_disciplina");
			sword(f); enemy.snapTo(f.at.add(0, 0, 2)); f.aim(enemy.getEyePosition());
			p.setShiftKeyDown(true); f.ticks(1);
			float hp = p.getHealth();
			// With a sword held and sneaking on for one tick, an 8-point frontal hit should cost 6
			// health and one point of sword durability. After fresh resets the player, the next
			// 8-point hit lands in full because the guard is still recovering.
			p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8.0F);
			f.near(hp - p.getHealth(), 6.0, "timed guard reduces one frontal impact");
			f.ck(p.getMainHandItem().getDamageValue() == 1, "guard consumes true weapon wear");
			f.fresh(p);
			hp = p.getHealth();
			p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 8.0F);
			f.near(hp - p.getHealth(), 8.0, "guard cannot repeat during recovery");

			ready(f, 8, "revamp_justiciar_rastro");
			enemy.snapTo(f.at.add(0, 0, 3)); f.fresh(p); sp = f.sp();
			p.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 2.0F);
			f.ck(p.hasEffect(MobEffects.SPEED),
					"passive pursuit reacts to actual attacker");
			f.near(f.sp(), sp, "passive pursuit is free");

			ready(f, 8, "revamp_justiciar_captura");
			sword(f); enemy.snapTo(f.at.add(0, 0, 4)); f.aim(enemy.getEyePosition());
			hp = enemy.getHealth(); f.cast();
			// The enemy stands at z+4, so the dash must end between z+2 and z+3: past the start
			// but stopped short by the body. It must also deal damage on contact.
			f.ck(p.getZ() > f.at.z + 2 && p.getZ() <= f.at.z + 3,
					"capture physically advances with collision");
			f.ck(enemy.getHealth() < hp, "capture requires actual contact");

			ready(f, 8, "revamp_justiciar_captura");
			// The wall one block south sits between player and enemy. Casting must neither charge
			// spirit nor move the player. The wall is removed afterwards so later scenarios have a
			// clear line.
			sword(f); enemy.snapTo(f.at.add(0, 0, 4)); f.wall(f.base.south(1), true);
			f.aim(enemy.getEyePosition()); sp = f.sp(); f.cast();
			f.near(f.sp(), sp, "capture cannot charge through wall"); f.near(p.getZ(), f.at.z, "wall preserves location");
			f.wall(f.base.south(1), false);

			ready(f, 7, "revamp_justiciar_firmeza");
			// A 100-tick nausea at amplifier 0 drops to 80 ticks, a 20 percent cut, while
			// amplifier 1 keeps its full 100.
			p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100));
			f.ck(p.getEffect(MobEffects.NAUSEA).getDuration() == 80,
					"weak nausea shortens twenty percent");
			p.removeAllEffects();
			p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 100, 1));
			f.ck(p.getEffect(MobEffects.NAUSEA).getDuration() == 100,
					"strong nausea unaffected");

			ready(f, 7, "revamp_justiciar_interrogacao");
			enemy.snapTo(f.at.add(0, 0, 4)); enemy.removeAllEffects(); enemy.setTarget(null);
			// The enemy's target and effects are cleared first, so no crime is witnessed. The
			// question must still cost 7.6 spirit, slow the enemy and silence it, with the silence
			// read from a game time stored in the enemy's persistent data.
			f.aim(enemy.getEyePosition()); sp = f.sp(); f.cast(); f.ticks(12);
			f.near(f.sp(), sp - 7.6, "question pays without witnessed crime");
			f.ck(enemy.hasEffect(MobEffects.SLOWNESS) && enemy.getPersistentData()
					.getLongOr("lotm_spell_silence_until", 0) > f.clock.getGameTime(),
					"question has slowing and silence");
			enemy.removeAllEffects();

			ready(f, 7, "revamp_justiciar_perfuracao");
			enemy.snapTo(f.at.add(0, 0, 4)); f.aim(enemy.getEyePosition()); hp = enemy.getHealth();
			// After casting, the player turns to yaw 90 and steps sideways. The hit must still
			// land within 10 ticks because the lock holds.
			f.cast(); p.setYRot(90); p.move(MoverType.SELF, new Vec3(0.1, 0, 0)); f.ticks(10);
			f.ck(enemy.getHealth() < hp, "piercing lock survives look-away and walking");

			ready(f, 7, "revamp_justiciar_perfuracao");
			enemy.snapTo(f.at.add(0, 0, 4)); f.aim(enemy.getEyePosition()); hp = enemy.getHealth();
			// The wall goes up after the cast but before the ticks, so cover arrives before the
			// delayed resolution. The expected result is no damage and no spirit spent.
			sp = f.sp(); f.cast(); f.wall(f.base.south(2), true); f.ticks(10);
			f.near(enemy.getHealth(), hp, "cover before resolution blocks psychic hit");
			f.near(f.sp(), sp, "lost target does not pay"); f.wall(f.base.south(2), false);

			ready(f, 6, "revamp_justiciar_sentenca");
			enemy.snapTo(f.at.add(0, 0, 4)); f.aim(enemy.getEyePosition()); sp = f.sp(); f.cast();
			// Choosing hold costs 15 spirit and slows the enemy. After 30 further ticks the
			// enemy's speed must be back at baseline.
			choose(f, "hold"); f.ticks(12);
			f.near(f.sp(), sp - 15, "order price");
			f.ck(enemy.getAttributeValue(Attributes.MOVEMENT_SPEED) < speed,
					"order creates physical restraint"); f.ticks(30);
			f.near(enemy.getAttributeValue(Attributes.MOVEMENT_SPEED), speed,
					"order releases after 1.5 seconds");

			ready(f, 6, "revamp_justiciar_sentenca");
			enemy.snapTo(f.at.add(0, 0, 4)); f.aim(enemy.getEyePosition()); f.cast();
			choose(f, "repel"); f.ticks(12);
			// Repel must move the enemy from z+4 to about z+7, a three-block shift.
			f.near(enemy.getZ(), f.at.z + 7, "repel uses supported three-block move");

			ready(f, 5, "revamp_justiciar_punicao");
			enemy.snapTo(f.at.add(0, 0, 4)); f.fresh(enemy); f.aim(enemy.getEyePosition());
			sp = f.sp(); hp = enemy.getHealth(); f.cast();
			// Without an infraction the sanction deals 6 damage for 22.4 spirit. In the next
			// scenario, after violation records an infraction, the same cast must deal 9.
			f.near(hp - enemy.getHealth(), 6.0, "sanction has useful baseline without infraction");
			f.near(f.sp(), sp - 22.4, "sanction exact base cost");

			ready(f, 5, "revamp_justiciar_punicao");
			enemy.snapTo(f.at.add(0, 0, 4)); f.fresh(enemy); f.aim(enemy.getEyePosition());
			JusticeArts.violation(p, enemy); hp = enemy.getHealth(); f.cast();
			f.near(hp - enemy.getHealth(), 9.0, "real infraction improves sanction");

			ready(f, 5, "revamp_justiciar_custodia");
			Wolf wolf = EntityTypes.WOLF.create(f.l, EntitySpawnReason.COMMAND);
			f.ck(wolf != null, "native ally");
			wolf.snapTo(f.at.add(0, 0, 3)); wolf.tame(p); wolf.setNoAi(true);
			f.l.addFreshEntity(wolf); f.actors.add(wolf);
			// The enemy is moved to z+8 so only its arrow reaches the player. Aiming at the tamed,
			// AI-less wolf at z+3 selects it as the escort.
			enemy.snapTo(f.at.add(0, 0, 8)); f.area.ensureVisible(); f.aim(wolf.getEyePosition());
			f.cast();
			Arrow shot = new Arrow(f.l, enemy, new ItemStack(Items.ARROW),
					new ItemStack(Items.BOW));
			// The arrow is owned by the enemy, starts one block south of the player's eyes and
			// flies north at 0.8 per tick, so it must be stopped within one tick.
			shot.snapTo(p.getEyePosition().add(0, 0, 1));
			shot.setDeltaMovement(0, 0, -0.8);
			f.l.addFreshEntity(shot); f.actors.add(shot); f.area.ensureVisible();
			f.ticks(1);
			f.ck(!shot.isAlive(), "escort intercepts one real frontal incoming arrow");

			ready(f, 5, "revamp_justiciar_tregua");
			enemy.snapTo(f.at.add(0, 0, 4)); enemy.setTarget(p); sp = f.sp(); f.cast();
			// After 40 ticks the truce must have cost 32 spirit and the zombie must have dropped
			// its target. Once the player strikes it, retargeting the player must stick.
			f.ticks(40); f.near(f.sp(), sp - 32, "truce ritual cost");
			f.ck(enemy.getTarget() == null, "ordinary pursuer respects truce");
			enemy.hurtServer(f.l, f.l.damageSources().playerAttack(p), 1.0F);
			enemy.setTarget(p); f.ticks(1);
			f.ck(enemy.getTarget() == p, "attacking breaks initiator protection");

			ready(f, 7, "revamp_justiciar_perfuracao");
			enemy.snapTo(f.at.add(0, 0, 4)); f.aim(enemy.getEyePosition()); sp = f.sp();
			// Use permission is denied at every position for this cast and restored afterwards.
			// The cast must cost no spirit.
			WorldService.setUsePermission((who, pos) -> false); f.cast(); f.ticks(20);
			f.near(f.sp(), sp, "protected world no charge"); WorldService.setUsePermission((who, pos) -> true);
			f.report("justice", 13);
		return f.checks; }
	}

	private JusticeSmoke() { }
}
