/*
 * Runs an end-to-end server-side smoke test of five red_priest pyromancy modules using PyreFixture
 * in one throwaway arena. Each scenario resets the probe with ready(), casts through the normal
 * action path, and then asserts the spirituality spent, the projectiles or actors created, and the
 * native health lost by zombies or by the probe. Scenarios cover unlock sequences, lance, whip,
 * crows, seeds, charged compression, stored reserves with Salvo, fire passage, fire resistance and
 * a claim denial. The fixture undoes its world changes on exit, and the run writes a PASS report
 * and returns the number of checks.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public final class PyromancySmoke {
  public static int run(MinecraftServer server) throws Exception {
    try (PyreFixture f = new PyreFixture(server, 13568)) {
      PyreFixture.Probe p = f.p;
      ServerLevel l = f.l;

      f.ready(7, "revamp_sacerdote_vermelho_piromancia");
      f.ck(Pyromancy.ids().size() == 5, "five pyromancy modules");
      // Each module must be available at its own sequence, not at the next higher sequence number,
      // and not on the fool path.
      for (String id : Pyromancy.ids()) {
        RevampModules.Definition d = RevampModules.get(id);
        f.ck(RevampModules.acquired(CharacterState.adminSequence("red_priest", d.sequence()), id), "correct unlock " + id);
        f.ck(!RevampModules.acquired(CharacterState.adminSequence("red_priest", d.sequence()+1), id), "no early unlock " + id);
        f.ck(!RevampModules.acquired(CharacterState.adminSequence("fool", 5), id), "no other path " + id);
      }

      Zombie z = f.zombie(0, 6);
      Zombie z2 = f.zombie(0, 8);
      f.aim(z.getEyePosition());
      double sp = f.sp();
      f.cast();
      f.near(f.sp(), sp - 7.6D, "lance real cost");
      f.ck(Pyromancy.shots(p).size() == 1, "one physical lance");
      // getFirst needs Java 21 or later; this and later casts assume the spell creates snowball
      // entities.
      Snowball shot = (Snowball) Pyromancy.shots(p).getFirst();
      f.ck(shot.getItem().get(DataComponents.ITEM_MODEL).getPath().equals("pyre_lance"), "custom native model component");
      double hp = z.getHealth();
      f.impact(shot, z, z.getEyePosition());
      f.near(hp - z.getHealth(), 7D, "lance actual native HP");
      // The lance survives its first body hit, is still alive to hit a second, distinct zombie,
      // and is gone after that second hit.
      f.ck(shot.isAlive(), "first lance hit continues");
      f.fresh(z2);
      hp = z2.getHealth();
      f.impact(shot, z2, z2.getEyePosition());
      f.near(hp - z2.getHealth(), 7D, "second distinct body hit");
      f.ck(!shot.isAlive(), "lance capped at two bodies");

      f.ready(7, "revamp_sacerdote_vermelho_piromancia");
      f.aux();
      f.aim(z.getEyePosition());
      z.snapTo(f.at.add(0D,0D,2D));
      f.area.ensureVisible();
      f.fresh(z);
      hp = z.getHealth();
      sp = f.sp();
      f.cast();
      // Turning the probe 90° during the eight ticks sweeps the whip past the zombie two blocks
      // ahead, and the zombie must take damage exactly once.
      p.setYRot(90F);
      f.ticks(8);
      f.near(hp - z.getHealth(), 5D, "actual local whip contact once while turning");
      f.near(f.sp(), sp - 7.6D, "whip cost");

      f.ready(7, "revamp_sacerdote_vermelho_piromancia");
      // The two aux presses here, like the single press before the whip, set up the form that the
      // following cast takes.
      f.aux();
      f.aux();
      z.snapTo(f.at.add(0D,0D,8D));
      f.area.ensureVisible();
      f.aim(z.getEyePosition());
      sp = f.sp();
      f.cast();
      f.ck(Pyromancy.actors(p).size() == 3, "three real crow bodies");
      f.near(f.sp(), sp - 13.3D, "crow cost");
      PyreActor crow = (PyreActor) Pyromancy.actors(p).getFirst();
      f.ck(crow.isPickable() && crow.canBeHitByProjectile(), "crow attackable and projectile-hittable");
      // A second fake player eight blocks behind the probe supplies a projectile owned by someone
      // else, to prove crows die to ranged hits.
      PyreFixture.Probe other = new PyreFixture.Probe(l, "CrowArcher");
      other.snapTo(f.at.add(0D,0D,-8D));
      l.addNewPlayer(other);
      f.actors.add(other);
      Snowball arrow = new Snowball(l, other, Items.SNOWBALL.getDefaultInstance());
      f.impact(arrow, crow, crow.position());
      f.ck(!crow.isAlive() && Pyromancy.actors(p).size() == 2, "ranged hit beyond melee reach destroys crow");
      Pyromancy.clear(p);

      f.ready(7, "revamp_sacerdote_vermelho_piromancia");
      f.aim(z.getEyePosition());
      f.cast();
      shot = (Snowball) Pyromancy.shots(p).getFirst();
      Vec3 initial = shot.position();
      // Yaw 0 faces +z toward the zombie, so a single native tick should move the lance more than
      // half a block.
      shot.tick();
      f.ck(shot.position().distanceTo(initial) > .5D, "native projectile tick moves through world");
      BlockPos wall = f.base.south(3);
      l.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 2);
      ProjectileImpactEvent event = new ProjectileImpactEvent(shot, new BlockHitResult(
          Vec3.atCenterOf(wall.above()), Direction.NORTH, wall.above(), false));
      NeoForge.EVENT_BUS.post(event);
      // The spell must both cancel the impact event and remove the lance.
      f.ck(event.isCanceled() && !shot.isAlive(),
          "native block collision consumes and cancels default snowball effect");
      l.setBlock(wall.above(), Blocks.AIR.defaultBlockState(), 2);

      f.ready(7, "revamp_sacerdote_vermelho_piromancia");
      BlockPos floor = f.base.south(3).below();
      f.ground(floor);
      sp = f.sp();
      f.shift();
      f.ck(Pyromancy.prepared(p, floor), "paid physical flame seed");
      f.near(f.sp(), sp - 7.6D, "seed paid");
      f.ck(l.getBlockState(floor.above()).isAir(), "seed never ignites terrain");
      // 601 ticks is one past 600, the last age at which a seed can still count as prepared.
      f.ticks(601);
      f.ck(!Pyromancy.prepared(p, floor), "seed expires");

      f.ready(7, "revamp_sacerdote_vermelho_comprimir");
      sp = f.sp();
      f.cast();
      f.hold(10);
      f.release(false);
      // With only 10 ticks held, the release fires nothing and costs nothing; the 16-tick hold
      // below is the shortest charge that fires.
      f.ck(Pyromancy.shots(p).isEmpty(), "too-short compression no shot");
      f.near(f.sp(), sp, "too-short compression free");

      f.cast();
      f.hold(16);
      p.setYRot(90F);
      // Turning and shifting the probe before release checks that movement does not block firing
      // and that the shot keeps the direction it had when charging began.
      p.setPos(p.position().add(.2D,0D,0D));
      f.release(false);
      f.ck(Pyromancy.shots(p).size() == 1, "moving compression releases");
      f.near(f.sp(), sp - 15.2D, "minimum compression cost");
      shot = (Snowball) Pyromancy.shots(p).getFirst();
      // Costs traced: 16 ticks cost 15.2 and deal 8; 40 ticks cost 22.8 and deal 13.
      f.ck(shot.getDeltaMovement().z > .7D, "initial direction retained despite turn");
      f.fresh(z);
      f.fresh(z2);
      hp = z.getHealth();
      f.impact(shot, z, z.getEyePosition());
      f.near(hp - z.getHealth(), 8D, "minimum orb direct actual damage");
      f.ck(z2.getHealth() < z2.getMaxHealth(), "orb nearby area damage");

      f.ready(7, "revamp_sacerdote_vermelho_comprimir");
      sp = f.sp();
      f.cast();
      f.hold(40);
      f.release(false);
      f.near(f.sp(), sp - 22.8D, "maximum compression cost");
      f.fresh(z);
      hp = z.getHealth();
      f.impact((Projectile) Pyromancy.shots(p).getFirst(), z, z.getEyePosition());
      f.near(hp - z.getHealth(), 13D, "maximum orb native damage");

      f.ready(7, "revamp_sacerdote_vermelho_comprimir");
      sp = f.sp();
      f.cast();
      // With no hold heartbeat for 22 ticks the charge must drop unpaid, so no heartbeat is sent
      // here.
      f.ticks(22);
      f.ck(!Pyromancy.busy(p), "lost hold heartbeat cancels");
      f.near(f.sp(), sp, "lost input free");
      f.cast();
      // Silence lasts 80 ticks past the current game time, so one tick is enough for the charge to
      // see it.
      p.getPersistentData().putLong("lotm_spell_silence_until", f.clock.getGameTime()+80L);
      f.ticks(1);
      f.ck(!Pyromancy.busy(p), "silence cancels charge");
      f.near(f.sp(), sp, "silence free");

      f.ready(7, "revamp_sacerdote_vermelho_comprimir");
      f.ticks(21);
      sp = f.sp();
      f.cast();
      f.hold(60);
      f.ck(!Pyromancy.busy(p) && Pyromancy.shots(p).size() == 1,
          "overholding auto releases a bounded projectile");
      f.near(f.sp(), sp - 22.8D, "overhold cannot grow beyond maximum cost");
      // Holding for 60 ticks is past the 40-tick maximum: the shot fires by itself at the maximum
      // cost, and the overhold shows up as heat instead.
      f.ck(f.pyre().get("heat").getAsDouble() >= 49D, "overholding adds visible heat penalty");

      f.ready(7, "revamp_sacerdote_vermelho_comprimir");
      sp = f.sp();
      f.cast();
      f.hold(16);
      p.hurtServer(l, l.damageSources().mobAttack(z), 2F);
      f.ck(!Pyromancy.busy(p) && Pyromancy.shots(p).isEmpty(), "actual health damage cancels charge");
      f.near(f.sp(), sp, "interrupted charge never paid");

      f.ready(5, "revamp_sacerdote_vermelho_salva");
      sp = f.sp();
      f.cast();
      f.near(f.sp(), sp, "Salvo without reserve free");
      f.ck(Pyromancy.shots(p).isEmpty(), "no invented reserve");
      f.bind("revamp_sacerdote_vermelho_comprimir");
      f.cast();
      f.hold(40);
      f.release(true);
      // 120 ticks is six seconds at 20 ticks per second.
      f.ck(f.pyre().get("reserveTicks").getAsInt() == 120, "paid reserve exactly six seconds");
      f.near(f.sp(), sp - 22.8D, "reserve preparation paid");
      f.bind("revamp_sacerdote_vermelho_salva");
      f.aim(z.getEyePosition());
      f.cast();
      // 38.4 − 22.8 = 15.6 is charged for Salvo itself, on top of the 22.8 already paid for the
      // stored compression.
      f.near(f.sp(), sp - 38.4D, "total Salvo cost credits prior paid compression");
      // Firing Salvo puts the compression spell on a 400-tick cooldown.
      f.ck(PlayerService.state(p).cooldownRemaining(
          "revamp_sacerdote_vermelho_comprimir", f.clock.getGameTime()) == 400L,
          "shared compression recovery");
      f.fresh(z);
      hp = z.getHealth();
      f.ticks(1);
      f.impact((Projectile) Pyromancy.shots(p).getFirst(), z, z.getEyePosition());
      f.near(hp - z.getHealth(), 6D, "first Salvo hit");
      f.ticks(6);
      // Clearing the native hurt timers shows that the unchanged health comes from Salvo's own
      // once-per-target rule, not from vanilla invulnerability.
      z.setInvulnerableTime(0);
      z.damageCooldownTime = 0;
      f.impact((Projectile) Pyromancy.shots(p).getFirst(), z, z.getEyePosition());
      f.near(hp - z.getHealth(), 6D, "second Salvo same target cannot repeat damage");
      f.ticks(6);
      f.impact((Projectile) Pyromancy.shots(p).getFirst(), z, z.getEyePosition());
      f.near(hp - z.getHealth(), 6D, "third Salvo same target cannot repeat damage");

      f.ready(5, "revamp_sacerdote_vermelho_comprimir");
      sp = f.sp();
      f.cast();
      f.hold(16);
      f.release(true);
      // One tick past the 120-tick reserve; the 15.2 paid must stay spent.
      f.ticks(121);
      f.ck(f.pyre().get("reserveTicks").getAsInt() == 0, "reserved flame expires");
      f.near(f.sp(), sp - 15.2D, "no refund on expired reserve");

      f.ready(5, "revamp_sacerdote_vermelho_comprimir");
      f.cast();
      f.hold(16);
      f.release(true);
      sp = f.sp();
      Pyromancy.clear(p);
      f.ticks(1);
      f.ck(f.pyre().get("reserveTicks").getAsInt() == 0, "session clear cannot restore reserve");
      f.near(f.sp(), sp, "session clear no refund");

      f.ready(6, "revamp_sacerdote_vermelho_piromancia");
      p.setYRot(0F);
      f.cast();
      shot = (Snowball) Pyromancy.shots(p).getFirst();
      // Placing the probe's own lance two blocks in front of its eyes and aiming at it gives the
      // passage a flame to travel to.
      shot.setPos(p.getEyePosition().add(0D,0D,2D));
      f.aim(shot.position());
      f.bind("revamp_sacerdote_vermelho_corpo_chamas");
      sp = f.sp();
      f.cast();
      f.ticks(18);
      // After 18 ticks the probe must be more than 7 blocks further along +z, and the lance must
      // be used up.
      f.ck(p.getZ() > f.at.z + 7D, "real-body fire passage moves eight blocks");
      f.ck(!p.isSpectator() && !shot.isAlive(), "travel consumes own flame without spectator");
      f.near(f.sp(), sp - 25D, "travel start cost");

      f.ready(7, "revamp_sacerdote_vermelho_piromancia");
      double life = p.getHealth();
      p.hurtServer(l, l.damageSources().onFire(), 4F);
      // With armor zeroed by ready(), a 4-point fire hit must take 2 health, while lava must still
      // take the full 4.
      f.near(life-p.getHealth(), 2D, "ordinary native fire halved");
      f.fresh(p);
      life = p.getHealth();
      p.hurtServer(l, l.damageSources().lava(), 4F);
      f.near(life-p.getHealth(), 4D, "lava remains dangerous");

      f.ready(7, "revamp_sacerdote_vermelho_piromancia");
      // A use-permission check that denies every position must stop the cast before any
      // spirituality is spent; it is set back to allow-all before reporting.
      WorldService.setUsePermission((who, pos) -> false);
      sp = f.sp();
      f.cast();
      f.ck(Pyromancy.shots(p).isEmpty(), "claim forbids casting");
      f.near(f.sp(), sp, "denied cast unpaid");
      WorldService.setUsePermission((who, pos) -> true);
      f.report("pyromancy", 5);
      return f.checks;
    }
  }

  private PyromancySmoke() {
  }
}
