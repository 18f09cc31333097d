/*
 * Drives the red_priest tactics modules through a PyreFixture on a live server. Each scenario
 * resets with f.ready, then binds an ability, aims, casts and advances ticks. It compares zombie
 * health loss and changes in f.sp with f.near. The scenarios cover unlocks, weakness reading,
 * Reaping, wound mode and its healing cut, Sun purification, projectile precision, cover
 * cancelling observation, the ordered plan over Pyromancy preparations, the feather lure and
 * denied use permission.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public final class WarpathSmoke {
    /**
     * Casts the weakness reading at the target's eyes and waits 24 ticks so the observation can
     * finish before a node point is required.
     */
    private static void read(PyreFixture f, LivingEntity z) {
        f.bind("revamp_sacerdote_vermelho_fraqueza"); f.aim(z.getEyePosition()); f.cast(); f.ticks(24);
        f.ck(WarpathTactics.nodePoint(f.p) != null, "native weakness point created");
    }

    /**
     * Casts Reaping and waits 10 ticks, then requires the armed flag from the war state.
     */
    private static void arm(PyreFixture f) {
        f.bind("revamp_sacerdote_vermelho_ceifar"); f.cast(); f.ticks(10);
        f.ck(f.war().get("armed").getAsBoolean(), "Reaping armed after preparation");
    }

    private static void attack(PyreFixture f, LivingEntity z, float base) {
        // Posts the attack event and then deals base damage as a player attack, so any health loss
        // beyond base is extra damage from the tactics.
        NeoForge.EVENT_BUS.post(new AttackEntityEvent(f.p, z)); z.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), base);
    }

    public static int run(MinecraftServer server) throws Exception {
        try (PyreFixture f = new PyreFixture(server, 14080)) {
            PyreFixture.Probe p = f.p; ServerLevel l = f.l; f.ready(5, "revamp_sacerdote_vermelho_fraqueza");
            f.ck(WarpathTactics.ids().size() == 5, "five tactics modules");
            for (String id : WarpathTactics.ids()) {
                var d = RevampModules.get(id);
                // A module must be held at exactly its own d.sequence() on red_priest, not at the
                // next number up, and not on the sun pathway.
                f.ck(RevampModules.acquired(CharacterState.adminSequence("red_priest", d.sequence()), id), "correct unlock " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("red_priest", d.sequence() + 1), id), "no early unlock " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id), "no wrong pathway " + id);
            }
            Zombie z = f.zombie(0, 2); z.setYRot(0); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            // Reading costs 16, charged only after the observation completes.
            double sp = f.sp(); read(f, z); f.near(f.sp(), sp - 16, "read cost only after observation");
            f.ck(f.war().get("exposed").getAsBoolean(), "side/back opens actual posture");
            var point = WarpathTactics.nodePoint(p); f.aim(point); sp = f.sp(); arm(f); f.near(f.sp(), sp - 32, "arming cost");
            // Health loss expected is 3 base plus 8 Reaping, which is 11.
            double hp = z.getHealth(); f.aim(point); attack(f, z, 3); f.near(hp - z.getHealth(), 11, "real native melee plus single eight HP Reaping");
            f.ck(!f.war().get("armed").getAsBoolean(), "armed attempt consumed");
            // After f.fresh, a second hit on the same point loses only the 3 base.
            f.fresh(z); hp = z.getHealth(); attack(f, z, 3); f.near(hp - z.getHealth(), 3, "no repeated precision bonus");

            f.bind("revamp_sacerdote_vermelho_fraqueza"); f.aim(z.getEyePosition()); sp = f.sp(); f.cast();
            // Recasting on the same target neither starts a reading nor charges anything, and the
            // lock still holds after WarpathTactics.clear.
            f.ck(!WarpathTactics.busy(p), "target-specific reread lock"); f.near(f.sp(), sp, "locked reading free"); WarpathTactics.clear(p);
            f.cast(); f.ck(!WarpathTactics.busy(p), "reread lock survives transient state clear");
            f.ready(5, "revamp_sacerdote_vermelho_fraqueza"); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            // Facing the zombie at yRot 180 keeps the point closed, so the armed hit below deals
            // only the 3 base.
            z.setYRot(180); read(f, z); f.ck(!f.war().get("exposed").getAsBoolean(), "frontal posture remains closed"); arm(f);
            f.aim(WarpathTactics.nodePoint(p)); f.fresh(z); hp = z.getHealth(); attack(f, z, 3);
            f.near(hp - z.getHealth(), 3, "closed point gives no Reaping bonus"); f.ck(!f.war().get("armed").getAsBoolean(), "closed attempt consumed");

            f.ready(5, "revamp_sacerdote_vermelho_fraqueza"); p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            // f.aux switches Reaping to wound mode without opening a menu.
            z.setYRot(0); read(f, z); f.bind("revamp_sacerdote_vermelho_ceifar"); f.aux();
            f.ck(f.war().get("woundMode").getAsBoolean(), "G selects Wound without menu");
            sp = f.sp(); arm(f); f.near(f.sp(), sp - 32, "wound not charged before actual damage");
            f.aim(WarpathTactics.nodePoint(p)); f.fresh(z); hp = z.getHealth(); sp = f.sp(); attack(f, z, 3);
            // Health loss expected is 3 base plus a 5 HP bonus, which is 8.
            f.near(hp - z.getHealth(), 8, "wound mode five HP precision bonus");
            // The 6.4 charge is taken only once health damage has landed.
            f.near(f.sp(), sp - 6.4, "extra wound cost only after native health damage");
            // Amplifier 2 means three layers, because amplifiers count from zero.
            f.ck(z.hasEffect(WarpathContent.WOUND) && z.getEffect(WarpathContent.WOUND).getAmplifier() == 2, "native wound effect three layers");
            // Healing 10 from 40 gives 46.5, so only 6.5 lands, a 35 percent cut.
            z.setHealth(40); z.heal(10); f.near(z.getHealth(), 46.5, "native healing actually reduced 35 percent");

            // A second player probe three blocks east acts as the Sun purifier and is tracked in
            // f.actors.
            PyreFixture.Probe healer = new PyreFixture.Probe(l, "WoundPurifier"); healer.snapTo(f.at.add(3, 0, 0)); l.addNewPlayer(healer); f.actors.add(healer);
            var hc = CharacterState.adminSequence("sun", 5); f.ck(hc.bind(0, 0, "revamp_sol_purificacao").allowed(), "native purifier binding");
            PlayerService.save(healer, hc); f.area.ensureVisible(); healer.lookAt(EntityAnchorArgument.Anchor.EYES, z.getEyePosition());
            // The purifier casts through the real action path and must be busy. After 24 ticks one
            // manual SolarArts.tick resolves it.
            PlayerService.action(healer, new LotmNetwork.Action("cast", "", 0)); f.ck(SolarArts.busy(healer), "native Sun purification can select actual wound"); f.ticks(24); SolarArts.tick(healer);
            f.ck(z.getEffect(WarpathContent.WOUND).getAmplifier() == 1, "Sun removes one actual wound layer"); RevampRuntime.clear(healer);
            // At amplifier 1, healing 10 from 40 yields 7.5, which is 75 percent.
            z.setHealth(40); z.heal(10); f.near(z.getHealth(), 47.5, "one removed layer heals at 75 percent");
            z.removeAllEffects(); z.setHealth(40); z.heal(10); f.near(z.getHealth(), 50, "removing native effect restores full healing");
            // Confirming a wound strike straight after removal must add no wound and charge
            // nothing.
            sp = f.sp(); WarpathTactics.confirm(p, z, new WarpathTactics.Strike(0, true));
            f.ck(!z.hasEffect(WarpathContent.WOUND), "immunity prevents immediate wound reapplication"); f.near(f.sp(), sp, "immune target no wound charge");

            f.ready(5, "revamp_sacerdote_vermelho_fraqueza"); z.setYRot(0); f.fresh(z); read(f, z); arm(f); f.aim(WarpathTactics.nodePoint(p));
            WarpathTactics.Strike strike = WarpathTactics.projectile(p, z, "revamp_sacerdote_vermelho_comprimir", WarpathTactics.nodePoint(p), 8f, true);
            // An 8 base orb on an armed node deals 16; a second orb at the old point gets no bonus
            // and stays at 8.
            f.near(strike.damage(), 16, "direct physical precision orb can spend one armed node");
            WarpathTactics.Strike repeat = WarpathTactics.projectile(p, z, "revamp_sacerdote_vermelho_comprimir", point, 8f, true);
            f.near(repeat.damage(), 8, "second orb receives no repeated bonus");

            f.ready(5, "revamp_sacerdote_vermelho_fraqueza"); f.aim(z.getEyePosition()); sp = f.sp(); f.cast();
            // The wall goes up after the cast but before the 24 ticks pass, so the reading must
            // fail unpaid.
            BlockPos wall = f.base.south(1); f.wall(wall, true); f.ticks(24);
            f.ck(WarpathTactics.nodePoint(p) == null, "new real cover cancels observation"); f.near(f.sp(), sp, "cover before finish unpaid"); f.wall(wall, false);

            f.ready(6, "revamp_sacerdote_vermelho_plano"); z.snapTo(f.at.add(10, 0, 10)); f.area.ensureVisible();
            BlockPos a = f.base.offset(-2, -1, 3), b = f.base.offset(2, -1, 3);
            // 121 ticks pass between the two Pyromancy preparations.
            f.bind("revamp_sacerdote_vermelho_piromancia"); f.ground(a); f.shift(); f.ticks(121);
            f.ground(b); f.shift(); f.ck(Pyromancy.prepared(p, a) && Pyromancy.prepared(p, b), "two paid preparations actually exist");
            f.bind("revamp_sacerdote_vermelho_plano"); f.ground(a); f.shift(); f.ground(b); f.shift();
            f.ck(f.war().get("selected").getAsInt() == 2, "two actual prepared points selected"); sp = f.sp(); f.cast();
            // Starting the plan on two prepared points costs 17.5.
            f.near(f.sp(), sp - 17.5, "plan cost"); f.ck(f.war().get("plan").getAsBoolean(), "ordered plan active");
            z.snapTo(Vec3.atBottomCenterOf(a.above())); f.fresh(z); f.area.ensureVisible(); hp = z.getHealth(); f.ticks(1);
            // Stepping on point a deals 4 and consumes only a. Stage 2 then opens with a 60 tick
            // window, three seconds at 20 ticks per second.
            f.near(hp - z.getHealth(), 4, "first original focus consumed once for actual damage"); f.ck(!Pyromancy.prepared(p, a) && Pyromancy.prepared(p, b), "no duplicate first focus"); f.ck(f.war().get("stage").getAsInt() == 2 && f.war().get("window").getAsInt() == 60, "next stage has three second window");
            // Invulnerability and damage cooldown are reset so the next hit can land one tick
            // later.
            z.snapTo(Vec3.atBottomCenterOf(b.above())); z.setInvulnerableTime(0); z.damageCooldownTime = 0; f.area.ensureVisible(); f.ticks(1);
            // hp is still the baseline from before point a, so 8 is cumulative: 4 from a plus 4
            // from b.
            f.near(hp - z.getHealth(), 8, "second physical stage actual hit"); f.ck(!f.war().get("plan").getAsBoolean() && !Pyromancy.prepared(p, b), "completed chain consumes both original sources");

            // With no preparations, casting the plan charges nothing and starts no plan.
            f.ready(6, "revamp_sacerdote_vermelho_plano"); sp = f.sp(); f.cast(); f.near(f.sp(), sp, "unprepared plan free");
            f.ck(!f.war().get("plan").getAsBoolean(), "no invented preparations");

            f.ready(6, "revamp_sacerdote_vermelho_ardil"); z.snapTo(f.at.add(0, 0, 6)); z.setNoAi(false); z.setOnGround(true); z.setTarget(null); f.area.ensureVisible();
            // The zombie six blocks south has a line to the player, so this cast must fail, charge
            // nothing and keep all three feathers.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FEATHER, 3)); f.ground(f.base.south(5).below()); sp = f.sp(); f.cast();
            f.near(f.sp(), sp, "mob that saw player ignores lure"); f.ck(p.getMainHandItem().getCount() == 3, "failed lure consumes no item");
            // A wall at two blocks south hides the player before baiting one block south, which
            // costs 7.5.
            f.wall(f.base.south(2), true); f.ground(f.base.south(1).below()); f.cast(); f.near(f.sp(), sp - 7.5, "real bait cost");
            f.ck(p.getMainHandItem().getCount() == 2, "exactly one physical item consumed"); f.area.ensureVisible();
            // Searches ten blocks around the player for feather item entities; exactly one stack
            // of one must exist.
            List<ItemEntity> items = l.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(10), entity -> entity.getItem().is(Items.FEATHER));
            f.ck(items.size() == 1 && items.getFirst().getItem().getCount() == 1, "one real native item with no clone"); ItemEntity bait = items.getFirst(); f.actors.add(bait);
            // The bait is moved beside the zombie. One tick later the zombie must have a
            // navigation path toward it.
            f.ck(bait.getOwner() == p, "native item remembers thrower"); bait.snapTo(f.at.add(1, 0, 5)); bait.setOnGround(true); bait.setDeltaMovement(Vec3.ZERO);
            f.area.ensureVisible(); f.ticks(1); f.ck(z.getNavigation().getPath() != null, "unaware mob receives a real native inspection path");
            WarpathTactics.clear(p); f.ck(bait.isAlive() && bait.getItem().getCount() == 1, "clearing lure leaves collectible real item");
            f.wall(f.base.south(2), false);

            // Every use permission is denied for this cast, and the reading must charge nothing
            // and leave no node; permission is then granted again.
            f.ready(5, "revamp_sacerdote_vermelho_fraqueza"); WorldService.setUsePermission((player, pos) -> false); sp = f.sp(); f.cast();
            f.near(f.sp(), sp, "claim denied reading unpaid"); f.ck(WarpathTactics.nodePoint(p) == null, "claim denied no hidden node"); WorldService.setUsePermission((player, pos) -> true);
            f.report("warpath", 5); return f.checks;
        }
    }
    private WarpathSmoke() {}
}
