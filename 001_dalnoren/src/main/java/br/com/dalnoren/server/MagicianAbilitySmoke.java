/*
 * Checks the level 7 abilities of one pathway on a real server through FoolSkillSmokeSupport,
 * which holds the fixture player, level, base, origin and clock and counts checks. It registers
 * nine legacy ability ids as aliases of current module ids, then casts each alias against a
 * hostile and real blocks. It compares spirituality cost, damage, block changes, cooldown, pose
 * and hitbox with fixed expected values. The try-with-resources closes the fixture when the run
 * ends or fails, and the check count is returned.
 */
package br.com.dalnoren.server;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Pose;

public final class MagicianAbilitySmoke {
    public static int run(MinecraftServer server) throws Exception {
        // The fixed UUID gives the fixture player the same identity on every run.
        try (var f = new FoolSkillSmokeSupport(server, 960, "CurrentMagician",
                UUID.fromString("c606a97c-13ee-4b99-8808-eb2b28970ebe"))) {
            // Both flame entries map to one module, so the nine aliases resolve to eight distinct
            // ids.
            f.aliases(7, Map.ofEntries(
                    Map.entry("fool_7_transferencia_de_dano", "revamp_fool_ferida"),
                    Map.entry("fool_7_salto_flamejante", "revamp_fool_chamas"),
                    Map.entry("fool_7_bala_de_ar", "revamp_fool_ar"),
                    Map.entry("fool_7_substituto_de_papel", "revamp_fool_substituto"),
                    Map.entry("fool_7_controle_de_chamas", "revamp_fool_chamas"),
                    Map.entry("fool_7_criacao_de_ilusao", "revamp_fool_ilusao"),
                    Map.entry("fool_7_respiracao_por_tubo_de_ar", "revamp_fool_tubo"),
                    Map.entry("fool_7_amolecimento_osseo", "revamp_fool_ossos"),
                    Map.entry("fool_7_armas_de_papel", "revamp_fool_papel")));

            // Quick air bullet: exact cost, and the hit follows the captured aim after moving and turning.
            f.ready(7, "fool_7_bala_de_ar");
            var hostile = f.enemy(7.0);
            f.aim(hostile.getEyePosition());
            var sp = f.sp();
            float hp = hostile.getHealth();
            f.cast();
            // Turning and moving after the cast tests that the shot keeps the aim captured at cast
            // time.
            f.p.setYRot(90F);
            f.p.snapTo(f.origin.add(.2, 0, 0));
            f.ticks(3);
            // The cost must be 3.8 after three ticks, then the hit must deal 4.5 damage within six
            // more.
            f.near(f.sp(), sp - 3.8, "quick air exact current cost");
            f.ticks(6);
            f.near(hp - hostile.getHealth(), 4.5,
                    "native air projectile follows captured aim despite walking and turning");

            // Charged mode: nothing is paid before the charge completes, then exact cost and damage.
            f.ready(7, "fool_7_bala_de_ar");
            // Health is raised to 200 so damage is measured as 200 minus the remaining health.
            FoolSkillSmokeSupport.fresh(hostile);
            hostile.setHealth(200F);
            f.aux();
            f.aim(hostile.getEyePosition());
            sp = f.sp();
            f.cast();
            // Spirituality must be unchanged after 13 ticks and down by 7.6 after 21, so the
            // charge commits between those ticks.
            f.ticks(13);
            f.near(f.sp(), sp, "charged air does not commit early");
            f.ticks(8);
            f.near(f.sp(), sp - 7.6, "charged air exact current cost");
            f.near(200F - hostile.getHealth(), 8.0, "charged projectile finite actual damage");

            // A solid block between caster and target stops the air bullet.
            f.ready(7, "fool_7_bala_de_ar");
            FoolSkillSmokeSupport.fresh(hostile);
            hostile.setHealth(200F);
            var wall = f.base.offset(0, 1, 3);
            // Flag 2 sends the change to clients without neighbour updates; the stone sits between
            // caster and hostile.
            f.level.setBlock(wall, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
            f.aim(hostile.getEyePosition());
            f.cast();
            f.ticks(12);
            f.near(hostile.getHealth(), 200.0,
                    "physical wall intercepts actual air missile");
            // Removing the wall keeps it from blocking the later casts.
            f.level.setBlock(wall, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);

            // Fire control moves the existing fire block; flame jump lands beside that same fire.
            var fire = f.base.offset(-3, 0, 4);
            // Fire on netherrack does not burn out, so the block is still present when control is
            // cast.
            f.level.setBlock(fire.below(), net.minecraft.world.level.block.Blocks.NETHERRACK.defaultBlockState(), 2);
            f.level.setBlock(fire, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState(), 2);
            f.ready(7, "fool_7_controle_de_chamas");
            // Sneak is held only for the cast that picks up the fire.
            f.p.setShiftKeyDown(true);
            f.aim(net.minecraft.world.phys.Vec3.atCenterOf(fire));
            f.cast();
            f.p.setShiftKeyDown(false);
            f.ticks(10);
            f.aux();
            var destination = f.base.offset(3, -1, 5);
            // Aiming just below the bottom centre of the block above the destination puts the hit
            // on the destination's top face.
            f.aim(net.minecraft.world.phys.Vec3.atBottomCenterOf(destination.above())
                    .add(0, -.005, 0));
            sp = f.sp();
            f.cast();
            // The old fire position must be air and only the target position must hold fire.
            f.check(f.level.getBlockState(fire).isAir()
                    && f.level.getBlockState(destination.above()).is(net.minecraft.world.level.block.Blocks.FIRE),
                    "fire alias moves one real block without duplication");
            f.near(f.sp(), sp - 3.8, "flame manipulation exact current cost");

            f.ready(7, "fool_7_salto_flamejante");
            f.aim(net.minecraft.world.phys.Vec3.atCenterOf(destination.above()));
            sp = f.sp();
            f.cast();
            // A squared distance above 4 means the player moved more than two blocks, but must not
            // stand inside the fire block.
            f.check(f.p.position().distanceToSqr(f.origin) > 4.0
                    && !f.p.blockPosition().equals(destination.above()),
                    "jump alias reaches safe floor beside same actual flame");
            f.near(f.sp(), sp - 9.5, "flame jump exact current cost");
            // The cooldown is read under the canonical module id, so both flame aliases share the
            // 160-tick value.
            f.check(PlayerService.state(f.p).cooldownRemaining(
                    "revamp_fool_chamas", f.clock.getGameTime()) == 160,
                    "shared canonical jump cooldown");

            // Extinguish mode removes the fire.
            f.ready(7, "fool_7_controle_de_chamas");
            // Two aux calls pick the mode whose cast removes the fire.
            f.aux();
            f.aux();
            f.aim(net.minecraft.world.phys.Vec3.atCenterOf(destination.above()));
            sp = f.sp();
            f.cast();
            f.check(f.level.getBlockState(destination.above()).isAir(),
                    "extinguish mode removes actual flame");
            f.near(f.sp(), sp - 3.8, "extinguish exact current cost");

            // Contortion under a low ceiling shrinks the hitbox; casting again restores standing collision.
            f.ready(7, "fool_7_amolecimento_osseo");
            // Stone one block above the block south of base forms the low ceiling.
            var ceiling = f.base.south().above();
            f.level.setBlock(ceiling, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 2);
            f.p.setShiftKeyDown(true);
            sp = f.sp();
            f.cast();
            f.p.setShiftKeyDown(false);
            f.check(f.p.getForcedPose() == Pose.SWIMMING,
                    "current bone alias enables physical low pose");
            // Expected heights: 0.6 in the swimming pose, 1.8 standing.
            f.near(f.p.getBoundingBox().getYsize(), 0.6,
                    "actual native hitbox shrinks");
            f.near(f.sp(), sp - 3.8, "contortion exact current cost");
            // Casting again right away must end the pose even though a cooldown was just set.
            f.cast();
            f.check(f.p.getForcedPose() == null, "contortion exits safely without waiting for cooldown");
            f.near(f.p.getBoundingBox().getYsize(), 1.8, "standing collision restored");

            f.report("magician-server", requiredNativeSuites(),
                    "Nine legacy aliases resolve to eight current modules; real aimed air missiles "
                            + "with movement/turn/cover, charge timing, real flame conservation and "
                            + "safe travel, and native contortion collision. Required stagecraft and "
                            + "stellar arts suites execute paper weapons, substitution, scene illusions, "
                            + "conserved wound debt and physical air conduit. No retired Magician trial bridge enabled.");
            return f.checks;
        }
    }

    /**
     * Suite names the report lists as required for this run.
     */
    public static Set<String> requiredNativeSuites() {
        return Set.of("stagecraft", "stellar arts");
    }

    private MagicianAbilitySmoke() {}
}
