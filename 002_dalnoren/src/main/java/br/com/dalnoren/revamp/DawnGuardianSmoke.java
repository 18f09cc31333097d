/*
 * Runs an in-server smoke scenario for the six twilight-giant guardian modules and returns the
 * number of checks the fixture counted. A DawnFixture, closed by try-with-resources, supplies the
 * probe player p, the level l, zombies, clock and spirit readings, and the ck/near assertions.
 * Each block calls f.ready for a module, drives real casts, attacks and damage, then compares
 * player state or the dawn JSON against exact expected numbers. Blocks share one player, one
 * zombie and one ally, so each block repositions actors and resets the held item and facing before
 * the next. Two helpers measure a hit on the player and build a consenting ally.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class DawnGuardianSmoke {
    /**
     * Scenarios run in a fixed order and build on one another: the zombie z and the ally created
     * for the protection block are reused by later interposition and PvP blocks.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (DawnFixture f = new DawnFixture(server, 15_104)) {
            DawnFixture.Probe p = f.p;
            ServerLevel l = f.l;
            f.ready(6, "revamp_gigante_crepusculo_armamento");
            f.ck(DawnGuardian.ids().size() == 6, "six guardian modules");
            // Each module must be acquired at exactly its own sequence on the twilight_giant path,
            // must not be acquired at sequence + 1, and must not be acquired on the sun path at
            // sequence 5.
            for (String id : DawnGuardian.ids()) {
                RevampModules.Definition d = RevampModules.get(id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("twilight_giant", d.sequence()), id), "unlock " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("twilight_giant", d.sequence() + 1), id), "rank gate " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id), "path gate " + id);
            }

            Zombie z = f.zombie(0, 2);
            f.aim(z.getEyePosition());
            // Reach and spirit are captured before casting so later checks can compare deltas: the
            // cast must add exactly 0.5 reach and cost 17.5 spirit.
            double reach = p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
            double sp = f.sp();
            f.cast();
            f.ck(DawnGuardian.blade(p), "empty-hand native manifestation active");
            f.near(f.sp(), sp - 17.5, "armament entry cost");
            f.near(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach + .5, "manifestation native reach");
            f.ticks(1);
            f.ck(DawnGuardian.visualCount(p) > 0, "real server-tracked native model");
            f.ck(p.getMainHandItem().isEmpty(), "no temporary inventory sword to duplicate");

            // Three attacks follow. The first must deal 8, an immediate second must deal 0 because
            // of heavy recovery, and a third after 24 more ticks must deal 8 again.
            float hp = z.getHealth();
            p.attack(z);
            f.near(hp - z.getHealth(), 8, "one actual eight HP manifested hit");
            f.fresh(z);
            hp = z.getHealth();
            p.attack(z);
            f.near(hp - z.getHealth(), 0, "heavy attack recovery prevents spam");
            f.ticks(24);
            f.fresh(z);
            hp = z.getHealth();
            p.attack(z);
            f.near(hp - z.getHealth(), 8, "next heavy hit after real recovery");
            // The total drop of 19 is the 17.5 entry plus 1.5 upkeep for the second covered by the
            // 1 + 24 elapsed ticks.
            f.near(f.sp(), sp - 19, "one second upkeep paid");
            f.shift();
            f.ck(!DawnGuardian.blade(p) && p.getMainHandItem().isEmpty(), "free exit leaves no loot");
            // Reach must return exactly to the pre-cast value, so only the manifestation's own
            // modifier was removed.
            f.near(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach, "exit removes only own reach modifier");
            // A cooldown reading of 240 ticks right after exit shows the recovery timer starts
            // when the manifestation ends, not when it was cast.
            f.ck(PlayerService.state(p).cooldownRemaining("revamp_gigante_crepusculo_armamento", f.clock.getGameTime()) == 240,
                    "recovery begins after manifestation ends");

            f.ready(6, "revamp_gigante_crepusculo_armamento");
            // z goes back two blocks in front and a second zombie stands one block to the side at
            // the same depth, so a hit on z can sweep it.
            z.snapTo(f.at.add(0, 0, 2));
            Zombie sweepTarget = f.zombie(1, 2);
            f.area.ensureVisible();
            f.cast();
            f.ticks(21);
            f.bind("revamp_gigante_crepusculo_golpe");
            f.aux();
            // Yaw and pitch 0 face the player along +z toward both zombies.
            p.setYRot(0);
            p.setXRot(0);
            f.fresh(z);
            f.fresh(sweepTarget);
            float sweepHP = sweepTarget.getHealth();
            p.attack(z);
            // Only the side zombie's loss is measured here; exactly 2 means a single sweep landed.
            f.near(sweepHP - sweepTarget.getHealth(), 2,
                    "manifested sword uses its actual short mastery sweep once");
            // The sweep target is moved far away so it cannot absorb or receive later hits.
            sweepTarget.snapTo(f.at.add(12, 0, 12));
            f.ready(6, "revamp_gigante_crepusculo_armamento");

            f.aux(); // shield
            f.cast();
            f.cast();
            // hit() returns damage actually taken. The first front hit of 8 is halved to 4, a
            // second hit through the same activation passes all 8, and after another cast a zombie
            // moved behind the player at z -2 also lands the full 8.
            f.near(hit(f, z, 8), 4, "manual shield catches one front hit");
            f.near(hit(f, z, 8), 8, "same shield activation cannot catch twice");
            f.cast();
            z.snapTo(f.at.add(0, 0, -2));
            f.area.ensureVisible();
            f.near(hit(f, z, 8), 8, "light shield can be flanked");

            f.ready(6, "revamp_gigante_crepusculo_armamento");
            // A real iron sword is equipped, and an uncoated hit is measured first as base, so the
            // coated hit can be checked as exactly base + 2.2.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            f.aux();
            f.aux(); // coating
            z.snapTo(f.at.add(0, 0, 2));
            f.area.ensureVisible();
            f.aim(z.getEyePosition());
            f.fresh(z);
            hp = z.getHealth();
            p.attack(z);
            double base = hp - z.getHealth();
            f.ticks(21);
            f.cast();
            f.ck(f.dawn().get("mode").getAsInt() == 2 && f.dawn().get("armament").getAsBoolean(), "coating actual equipped weapon");
            f.fresh(z);
            hp = z.getHealth();
            p.attack(z);
            f.near(hp - z.getHealth(), base + 2.2, "coating adds finite base component rather than a second full strike");
            // The held stack must still be an iron sword with the stock item model, showing the
            // coating changed no components of the real item.
            f.ck(p.getMainHandItem().is(Items.IRON_SWORD)
                            && Objects.equals(p.getMainHandItem().get(DataComponents.ITEM_MODEL),
                            new ItemStack(Items.IRON_SWORD).get(DataComponents.ITEM_MODEL)),
                    "real item model/components not overwritten");

            f.ready(6, "revamp_gigante_crepusculo_armadura");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            f.cast();
            // Each side has a 3 HP plate. An 8 HP front hit leaves 5 and empties plate 0, the next
            // front hit passes all 8, and moving the zombie to +x reaches a separate, still intact
            // plate.
            f.near(hit(f, z, 8), 5, "front plate absorbs only its three HP budget");
            f.near(f.dawn().getAsJsonArray("plates").get(0).getAsDouble(), 0, "front plate actually broken");
            f.near(hit(f, z, 8), 8, "broken side remains open");
            z.snapTo(f.at.add(2, 0, 0));
            f.area.ensureVisible();
            f.near(hit(f, z, 8), 5, "another side has its own finite plate");
            f.fresh(p);
            hp = p.getHealth();
            // Indirect magic damage of 8 must pass in full; the plates absorb only mob-attack
            // style hits.
            p.hurtServer(l, l.damageSources().indirectMagic(z, z), 8);
            f.near(hp - p.getHealth(), 8, "spiritual/magic damage is not absorbed");
            f.shift();
            f.ck(f.dawn().getAsJsonArray("plates").asList().stream().allMatch(v -> v.getAsDouble() == 0),
                    "free shedding clears remaining plates");

            f.ready(6, "revamp_gigante_crepusculo_furacao");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            z.snapTo(f.at.add(0, 0, 4));
            Zombie rear = f.zombie(0, -4);
            f.area.ensureVisible();
            // Facing is yaw 0 at cast and turned to 90 before commitment. The rear zombie at z -4
            // must stay at full health, which shows the swept wedge is fixed at cast time and does
            // not follow the camera.
            p.setYRot(0);
            p.setXRot(0);
            sp = f.sp();
            f.cast();
            f.ck(DawnGuardian.busy(p), "one second sweep preparation");
            p.setYRot(90);
            f.ticks(20);
            // The 32.5 cost is taken only once the 20-tick preparation commits.
            f.near(f.sp(), sp - 32.5, "hurricane cost at commitment");
            f.ck(f.dawn().get("spin").getAsBoolean(), "actual blade sweep active");
            f.fresh(z);
            f.fresh(rear);
            hp = z.getHealth();
            f.ticks(40);
            // Over the 40-tick spin the front zombie must lose more than 0 and at most 10 HP.
            f.ck(hp - z.getHealth() > 0 && hp - z.getHealth() <= 10,
                    "real forward segment contact bounded to two hits");
            f.near(rear.getHealth(), rear.getMaxHealth(),
                    "captured rear wedge stays safe even after camera turn");
            f.ck(!f.dawn().get("spin").getAsBoolean(), "sweep finite after two seconds");
            rear.snapTo(f.at.add(12, 0, -12));

            f.ready(5, "revamp_gigante_crepusculo_armadura");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            z.snapTo(f.at.add(0, 0, 3));
            f.area.ensureVisible();
            // Armor is cast first, then protection is bound and cast on top. A 10 HP hit must come
            // through as 2.5, which is the 75% cap on the layers combined.
            f.cast();
            f.bind("revamp_gigante_crepusculo_protecao");
            p.setYRot(0);
            p.setXRot(0);
            f.cast(); // combined layered protection
            f.near(hit(f, z, 10), 2.5, "combined aurora layers respect seventy-five percent total reduction cap");
            f.ck(p.getForcedPose() == Pose.CROUCHING, "fixed guard uses native committed crouch");
            // The second cast ends the guard, and the forced pose must go back to null.
            f.cast();
            f.ck(p.getForcedPose() == null, "ending guard restores only owned forced pose");

            f.ready(5, "revamp_gigante_crepusculo_protecao");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            z.snapTo(f.at.add(0, 0, 3));
            f.area.ensureVisible();
            p.setYRot(0);
            p.setXRot(0);
            sp = f.sp();
            f.cast();
            f.ck(f.dawn().get("wall").getAsBoolean(), "fixed three-plane guardian");
            f.near(f.sp(), sp - 25.6, "guardian entry cost");
            // Entry costs 25.6. A 10 HP front hit passes 3 (70% absorbed) and the shared guard
            // falls to 23, so it started at 30. A rear hit then passes all 10 and leaves the guard
            // at 23.
            f.near(hit(f, z, 10), 3, "real front plane crossing absorbs seventy percent");
            f.near(f.dawn().get("guard").getAsDouble(), 23, "one shared budget spent seven HP");
            z.snapTo(f.at.add(0, 0, -3));
            f.area.ensureVisible();
            f.near(hit(f, z, 10), 10, "rear remains open");
            f.near(f.dawn().get("guard").getAsDouble(), 23, "flank does not spend protection budget");
            z.snapTo(f.at.add(0, 0, 3));
            f.area.ensureVisible();
            f.near(hit(f, z, 10), 3, "second front pressure");
            // Pressure must reach at least 8 after the front hits.
            f.ck(f.dawn().get("pressure").getAsDouble() >= 8,
                    "only confirmed hostile pressure charges riposte");
            f.bind("revamp_gigante_crepusculo_riposta");
            sp = f.sp();
            f.cast();
            f.near(f.sp(), sp - 9.6, "riposte activation cost");
            f.ck(!f.dawn().get("wall").getAsBoolean(), "riposte releases committed guard");
            // 40 technique ticks are the two-second riposte window at 20 ticks per second; the hit
            // must total 6.6, and the window must drop to 0 afterwards.
            f.ck(f.arts().get("techniqueTicks").getAsInt() == 40, "one two-second real riposte attempt");
            f.aim(z.getEyePosition());
            f.fresh(z);
            hp = z.getHealth();
            p.attack(z);
            f.near(hp - z.getHealth(), 6.6,
                    "riposte adds five base HP to actual native fixture sword contact");
            f.ck(f.arts().get("techniqueTicks").getAsInt() == 0, "riposte not reusable");

            f.ready(5, "revamp_gigante_crepusculo_protecao");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            p.setYRot(0);
            p.setXRot(0);
            f.cast();
            // Five front hits of 10 HP, each absorbing 7, would need 35 from a 30 budget, so the
            // guard must break; a broken guard sets a 600-tick cooldown.
            for (int i = 0; i < 5; ++i) hit(f, z, 10);
            f.ck(!f.dawn().get("wall").getAsBoolean(), "saturation breaks the finite guardian budget");
            f.ck(PlayerService.state(p).cooldownRemaining("revamp_gigante_crepusculo_protecao", f.clock.getGameTime()) == 600, "broken protection has thirty second recovery");

            f.ready(5, "revamp_gigante_crepusculo_protecao");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            DawnFixture.Probe q = ally(f);
            // The ally stands at (1,0,-1) behind the plane with the zombie in front at z 4. A 10
            // HP hit on the ally must pass 3 and spend the owner's guard down to 23.
            q.snapTo(f.at.add(1, 0, -1));
            z.snapTo(f.at.add(1, 0, 4));
            f.area.ensureVisible();
            p.setYRot(0);
            p.setXRot(0);
            f.cast();
            f.fresh(q);
            hp = q.getHealth();
            q.hurtServer(l, l.damageSources().mobAttack(z), 10);
            f.near(hp - q.getHealth(), 3, "consenting ally behind plane receives actual protection");
            f.near(f.dawn().get("guard").getAsDouble(), 23,
                    "ally protection spends same owner budget");
            q.snapTo(f.at.add(10, 0, 10));

            f.ready(5, "revamp_gigante_crepusculo_protecao");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            z.snapTo(f.at.add(0, 0, 6));
            p.setYRot(0);
            p.setXRot(0);
            f.area.ensureVisible();
            f.cast();
            Arrow arrow = new Arrow(l, z, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            // The zombie-owned arrow starts 3.5 blocks in +z from the player's eyes and moves 4
            // blocks per tick toward -z with no gravity, so one tick carries it through the plane
            // into the player.
            arrow.setPos(p.getEyePosition().add(0, 0, 3.5));
            arrow.setDeltaMovement(0, 0, -4);
            arrow.setNoGravity(true);
            l.addFreshEntity(arrow);
            f.actors.add(arrow);
            f.area.ensureVisible();
            // arrow.tick() is called directly rather than through the level's entity ticking, so
            // the Pre tick event is posted by hand first for listeners that act on it.
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(arrow));
            f.fresh(p);
            hp = p.getHealth();
            arrow.tick();
            // Damage must be above 0 but below 4, and the guard must fall below its starting 30.
            f.ck(hp - p.getHealth() > 0 && hp - p.getHealth() < 4,
                    "actual native arrow flight crosses tracked defensive plane");
            f.ck(f.dawn().get("guard").getAsDouble() < 30,
                    "native arrow collision spends finite protection");

            f.ready(5, "revamp_gigante_crepusculo_interpor");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            z.snapTo(f.at.add(10, 0, 10));
            f.area.ensureVisible();
            // Ground is placed four blocks south, below the player, so the solo advance has
            // support. After 18 ticks the body must be past z + 3.9 and 22.4 spent once, and the
            // arrival guard must close 21 ticks later.
            f.ground(f.base.south(4).below());
            sp = f.sp();
            f.cast();
            f.ticks(18);
            f.ck(p.getZ() > f.at.z + 3.9 && !p.isSpectator(),
                    "supported solo interposition moves real body four blocks");
            f.near(f.sp(), sp - 22.4, "one advance cost");
            f.ck(f.dawn().get("wall").getAsBoolean(),
                    "only on arrival one second front guard opens");
            f.ticks(21);
            f.ck(!f.dawn().get("wall").getAsBoolean(), "arrival guard finite");

            f.ready(5, "revamp_gigante_crepusculo_interpor");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            f.ground(f.base.south(4).below());
            sp = f.sp();
            f.cast();
            // Stone at foot and head height two blocks south is placed right after the cast,
            // before commitment. After 8 ticks no spirit may be spent and movement must have
            // stopped; the blocks are then cleared for later scenarios.
            l.setBlock(f.base.south(2), Blocks.STONE.defaultBlockState(), 2);
            l.setBlock(f.base.south(2).above(), Blocks.STONE.defaultBlockState(), 2);
            f.ticks(8);
            f.near(f.sp(), sp, "new obstruction before commitment unpaid");
            f.ck(!f.dawn().get("moving").getAsBoolean(), "no tunnelling through wall");
            l.setBlock(f.base.south(2), Blocks.AIR.defaultBlockState(), 2);
            l.setBlock(f.base.south(2).above(), Blocks.AIR.defaultBlockState(), 2);

            f.ready(5, "revamp_gigante_crepusculo_interpor");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            q.snapTo(f.at.add(3, 0, 0));
            z.snapTo(f.at.add(3, 0, 3));
            f.area.ensureVisible();
            f.fresh(q);
            // The zombie hurts the ally for 2 to create a witnessed attack. The interposer must
            // land at (3,0,1.5), midway between the ally at z 0 and the zombie at z 3, while the
            // ally stays put.
            q.hurtServer(l, l.damageSources().mobAttack(z), 2);
            f.aim(q.getEyePosition());
            sp = f.sp();
            f.cast();
            f.ticks(24);
            f.ck(p.position().distanceTo(f.at.add(3, 0, 1.5)) < .05,
                    "real witnessed attack selects point between consenting ally and threat");
            f.ck(q.position().distanceTo(f.at.add(3, 0, 0)) < .01,
                    "ally body is not teleported");
            f.near(f.sp(), sp - 22.4, "observed ally advance paid once");

            f.ready(6, "revamp_gigante_crepusculo_armamento");
            p.pvp = true;
            q.pvp = true;
            q.snapTo(f.at.add(0, 0, 2));
            // Armor is zeroed so the measured loss is the blade's own PvP cap of 5.
            q.getAttribute(Attributes.ARMOR).setBaseValue(0);
            f.area.ensureVisible();
            f.cast();
            f.aim(q.getEyePosition());
            f.fresh(q);
            hp = q.getHealth();
            p.attack(q);
            f.near(hp - q.getHealth(), 5,
                    "server-authorized manifested blade PvP cap");
            // 25 ticks outlast the 24-tick heavy recovery seen earlier, so the 0 damage that
            // follows comes from pvp being off, not from recovery.
            f.ticks(25);
            p.pvp = false;
            f.fresh(q);
            hp = q.getHealth();
            p.attack(q);
            f.near(hp - q.getHealth(), 0,
                    "disabled player harm cannot be bypassed");
            q.snapTo(f.at.add(12, 0, 12));

            f.ready(5, "revamp_gigante_crepusculo_protecao");
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            // The use permission denies any position with x at or beyond base.x + 2, so the
            // guardian field would cross a protected area. The cast must be refused with no spirit
            // spent, and the permission is then reset to allow-all so later code is unaffected.
            WorldService.setUsePermission((who, pos) -> pos.getX() < f.base.getX() + 2);
            sp = f.sp();
            f.cast();
            f.ck(!f.dawn().get("wall").getAsBoolean(),
                    "field cannot span a protected claim");
            f.near(f.sp(), sp, "invalid protected field unpaid");
            WorldService.setUsePermission((who, pos) -> true);

            RevampRuntime.clear(p);
            f.ck(DawnGuardian.visualCount(p) == 0, "all transient models cleaned on session exit");
            // Reach is compared with the value captured before the first cast, so no leftover
            // modifier survives cleanup.
            f.near(p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach,
                    "session cleanup preserves original reach");
            f.report("dawn-guardian", 6);
            return f.checks;
        }
    }

    /**
     * Hits the probe player with a mob attack of the given amount from the attacker and returns
     * the health actually lost after any active defences. f.fresh is applied to the player first,
     * as before every measured hit in this class.
     */
    private static float hit(DawnFixture f, LivingEntity attacker, float amount) {
        f.fresh(f.p);
        float before = f.p.getHealth();
        f.p.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), amount);
        return before - f.p.getHealth();
    }

    /**
     * Builds a second probe player on the sun path at sequence 9, places it at (3,0,0), and
     * registers it with the level and the fixture actors. It then sneak-interacts empty-handed
     * with p through a posted EntityInteract event and releases sneak. Consent from p to this
     * player must hold before it is returned.
     */
    private static DawnFixture.Probe ally(DawnFixture f) {
        DawnFixture.Probe q = new DawnFixture.Probe(f.l, "DawnAlly");
        q.snapTo(f.at.add(3, 0, 0));
        q.setOnGround(true);
        PlayerService.save(q, CharacterState.adminSequence("sun", 9));
        f.l.addNewPlayer(q);
        f.actors.add(q);
        f.area.ensureVisible();
        q.setShiftKeyDown(true);
        q.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                q, InteractionHand.MAIN_HAND, f.p, f.p.position()));
        q.setShiftKeyDown(false);
        f.ck(MentalPowers.consent(f.p, q), "real ally consent interaction");
        return q;
    }

    private DawnGuardianSmoke() {
    }
}
