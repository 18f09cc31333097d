/*
 * Runs a live-server smoke check of the five sea modules listed by SeaArts.ids(). It first checks
 * rank and pathway gating, then works through scenarios for the breathing reserve, native flight,
 * wind blade, pressure plane, water-menu operations, arrow bending and narrow displacement. Each
 * scenario calls f.ready, casts or selects, advances real ticks, and records results through f.ck
 * and f.near. The scenarios share one fixture, player p, level l, zombie z and the pool position,
 * so later sections rely on earlier ones restoring blocks, permission hooks and positions.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Real-entity/runtime proof for the complete Sea Body Archetype. */
public final class SeaArtsSmoke {
    /**
     * Creates a probe player that first stands within three blocks of the fixture origin on each
     * axis, because dx and dz are clamped for the consent gesture. It posts a sneaking
     * entity-interact event on f.p to opt in, checks that consent holds, and then moves to the
     * unclamped offset. For example, dx 5 stands at x+3 for the gesture and then moves to x+5; the
     * rescue call (0, 3) never moves. The sneak flag is cleared right after the post so the probe
     * does not stay crouched.
     */
    static SeaFixture.Probe ally(SeaFixture f, String name, double dx, double dz) {
        var q = new SeaFixture.Probe(f.l, name);
        q.snapTo(f.at.add(Math.clamp(dx, -3, 3), 0, Math.clamp(dz, -3, 3)));
        q.setOnGround(true);
        PlayerService.save(q, CharacterState.adminSequence("sun", 9));
        f.l.addNewPlayer(q);
        f.actors.add(q);
        f.area.ensureVisible();
        q.setShiftKeyDown(true);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                q, InteractionHand.MAIN_HAND, f.p, f.p.position()));
        q.setShiftKeyDown(false);
        f.ck(MentalPowers.consent(f.p, q), "physical opt-in gesture works for sea support");
        q.snapTo(f.at.add(dx, 0, dz));
        f.area.ensureVisible();
        return q;
    }

    /**
     * Each iteration advances the fixture one tick and then calls the projectile's own tick. The
     * loop stops at max iterations or as soon as the projectile dies, so a hit ends it early.
     */
    private static void flight(Projectile b, SeaFixture f, int max) {
        for (int i = 0; i < max && b.isAlive(); i++) {
            f.ticks(1);
            b.tick();
        }
    }

    /**
     * The try-with-resources closes the fixture even when a check throws. The return value is the
     * fixture's count of checks.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (var f = new SeaFixture(server, 15744)) {
            var p = f.p;
            var l = f.l;
            // For each module, the test accepts the tyrant pathway at exactly its listed sequence.
            // It refuses the same module at sequence plus one and on the sun pathway at sequence
            // 5.
            f.ck(SeaArts.ids().size() == 5, "five sea-body/wind/water modules");
            for (var id : SeaArts.ids()) {
                var d = RevampModules.get(id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("tyrant", d.sequence()), id),
                        "correct rank " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("tyrant", d.sequence() + 1), id),
                        "early rank denied " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id),
                        "other pathway denied " + id);
            }
            // Finite breathing reserve: spent while submerged, restored while dry.
            f.ready(7, "");
            // Binding the passive module to hotbar slot 0 must be refused.
            f.ck(!PlayerService.state(p).bind(0, 0, "revamp_tirano_afinidade").allowed(),
                    "passive is not an active hotbar cast");
            f.fluid(true);
            // Native air is pinned at 300, so any drop in it shows that the custom reserve was
            // skipped. Sixty baseTicks must leave it at 300 and lower the reserve by 60, which is
            // one unit per submerged tick.
            p.setAirSupply(300);
            double start = f.sea().get("air").getAsDouble();
            for (int i = 0; i < 60; i++) {
                f.ticks(1);
                p.baseTick();
            }
            f.ck(p.isUnderWater(), "native eye really underwater");
            f.near(p.getAirSupply(), 300, "custom reserve pays before native air");
            f.near(start - f.sea().get("air").getAsDouble(), 60, "sixty real submerged ticks cost sixty reserve");
            // Clearing and re-ticking the runtime must return start minus 60. This shows the
            // reserve is saved with the character, not only held in session state.
            RevampRuntime.clear(p);
            RevampRuntime.tick(p);
            f.near(f.sea().get("air").getAsDouble(), start - 60, "reserve conserved through session clear/reload");
            // Together with the earlier 60, this makes 3610 submerged ticks. The reserve must
            // reach about zero, and native air must fall below 300 once the reserve is gone.
            for (int i = 0; i < 3550; i++) {
                f.ticks(1);
                p.baseTick();
            }
            f.near(f.sea().get("air").getAsDouble(), 0, "finite reserve exhausts after 180 seconds");
            f.ck(p.getAirSupply() < 300, "ordinary native breathing resumes after reserve");
            f.fluid(false);
            double drained = f.sea().get("air").getAsDouble();
            // Ten dry ticks must add 20, which is two per tick.
            f.ticks(10);
            f.near(f.sea().get("air").getAsDouble(), drained + 20, "air restores two per active dry tick");
            // Jumping game time forward by 10000 and ticking once must add only 2, so restoration
            // counts processed ticks rather than elapsed clock time.
            f.clock.setGameTime(f.clock.getGameTime() + 10000);
            f.ticks(1);
            f.near(f.sea().get("air").getAsDouble(), drained + 22, "clock skip does not refill offline reserve");

            // Native flight has discrete entry, per-second maintenance and ownership-bound temporary grant.
            f.ready(6, "revamp_tirano_vento");
            // A pitch of -35 looks upward. Together with the zeroed motion below, this shows that
            // gaze alone does not move the body.
            p.setXRot(-35);
            double sp = f.sp();
            f.cast();
            f.ck(f.sea().get("flight").getAsLong() > 0, "sustained native flight started");
            // Entry costs 12.5 SP. After twenty ticks the total is 14.5, which is 2 per second.
            // After the aux call and twenty more ticks it is 16.5, the same upkeep again.
            f.near(f.sp(), sp - 12.5, "flight entry payment");
            f.ck(p.getAbilities().mayfly && p.getAbilities().flying && !p.isSpectator(),
                    "survival retains native player-controlled flight");
            // Looking upward while stationary does not thrust the body.
            p.setDeltaMovement(Vec3.ZERO);
            f.ticks(20);
            f.near(p.position().distanceTo(f.at), 0, "looking upward does not automatically thrust body");
            f.near(f.sp(), sp - 14.5, "sustained flight costs exactly two SP per second");
            // The second flight second costs the same upkeep as the first.
            f.aux();
            f.ck(p.getAbilities().flying, "secondary does not replace native controls with obsolete glide");
            f.ticks(20);
            f.near(f.sp(), sp - 16.5, "second flight second has identical upkeep");
            // The second cast exits for free. The 41 descent ticks must then remove the temporary
            // mayfly, while the flight cooldown stays.
            f.cast();
            f.ck(f.sea().get("flight").getAsInt() == 0, "free exit ends thrust");
            f.flightTicks(41);
            f.ck(!p.getAbilities().mayfly && !p.getAbilities().flying, "descent ends temporary permission");
            f.ck(PlayerService.state(p).cooldownRemaining("revamp_tirano_vento", f.clock.getGameTime()) > 0,
                    "flight recovery conserved");
            f.ready(6, "revamp_tirano_vento");
            var abilities = p.getAbilities();
            // Setting mayfly before the cast simulates a permission the module did not grant. The
            // cleanup must leave it in place, and it is reset afterwards so the final check at the
            // end stays meaningful.
            abilities.mayfly = true;
            f.cast();
            RevampRuntime.clear(p);
            f.ck(p.getAbilities().mayfly, "existing flight permission is preserved by ownership cleanup");
            p.getAbilities().mayfly = false;
            f.ready(6, "revamp_tirano_vento");
            // A hook that denies every position must stop the cast before any SP is taken. The
            // hook is restored right away so later sections are not refused.
            WorldService.setUsePermission((player, at) -> false);
            sp = f.sp();
            f.cast();
            f.near(f.sp(), sp, "protected flight denied before charge");
            WorldService.setUsePermission((player, at) -> true);

            // The wind blade is a custom-modelled native projectile.
            f.ready(6, "revamp_tirano_lamina");
            // The zombie stands six blocks along z. The blade costs 10 SP and must be a Snowball
            // whose item model is lotm:sea_blade. Within nine flight steps it must deal 7 damage
            // once and die.
            var z = f.zombie(0, 6);
            f.aim(z.getEyePosition());
            sp = f.sp();
            f.cast();
            f.ck(f.bolts().size() == 1, "custom model attached to real native travelling projectile");
            f.near(f.sp(), sp - 10, "wind blade payment");
            var blade = (Snowball) f.bolts().getFirst();
            f.ck(blade.getItem().get(DataComponents.ITEM_MODEL).toString().equals("lotm:sea_blade"),
                    "native blade uses authored model");
            float hp = z.getHealth();
            flight(blade, f, 9);
            f.near(hp - z.getHealth(), 7, "actual native wind flight collision damages once");
            f.ck(!blade.isAlive(), "projectile cannot repeatedly contact");
            // The two finite charges do not refill on reconnect. The runtime is
            // cleared only to prove bounded state recreation cannot invent charges.
            f.cast();
            double after = f.sp();
            f.cast();
            f.near(f.sp(), after, "spent two charges cannot create a third shot");
            f.near(f.sea().get("charges").getAsInt(), 0, "shared charges depleted");
            RevampRuntime.clear(p);
            RevampRuntime.tick(p);
            f.ck(f.sea().get("charges").getAsInt() == 0, "charges do not refill by reconnecting executor");
            f.ticks(140);
            f.ck(f.sea().get("charges").getAsInt() == 1, "one charge regenerates in seven seconds");

            // Real wall cover stops the blade.
            f.ready(6, "revamp_tirano_lamina");
            // The zombie moves to seven blocks away, and a wall at base.south(3) sits between it
            // and the player. The blade must deal no damage, and the wall is removed afterwards.
            z.snapTo(f.at.add(0, 0, 7));
            f.aim(z.getEyePosition());
            f.wall(f.base.south(3), true);
            hp = z.getHealth();
            f.cast();
            flight((Projectile) f.bolts().getFirst(), f, 9);
            f.near(hp - z.getHealth(), 0, "native cover stops the wind blade");
            f.wall(f.base.south(3), false);

            // The pressure plane prepares, pays on completion and reflects slow projectiles.
            f.ready(6, "revamp_tirano_pressao");
            z.snapTo(f.at.add(0, 0, 6));
            // Yaw 0 and pitch 0 face along positive z, toward the zombie and the arrow spawn
            // point.
            p.setYRot(0);
            p.setXRot(0);
            sp = f.sp();
            // The cast only starts preparation. The 20 SP is taken after 12 ticks, and the plane
            // then holds an impulse of 8.
            f.cast();
            f.ck(SeaArts.busy(p), "plane has actual preparation");
            f.ticks(12);
            f.near(f.sp(), sp - 20, "plane pays only on valid completion");
            f.near(f.sea().get("plane").getAsDouble(), 8, "dry plane finite impulse");
            // The arrow starts three blocks in front of the eyes, moving toward the player at 1.5
            // with gravity off. After one tick its z velocity must be positive, and the impulse
            // must drop from 8 to 5.75, a cost of 2.25. Four more ticks must leave the impulse
            // unchanged, so the same arrow is charged only once.
            var arrow = new Arrow(l, z, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            arrow.setPos(p.getEyePosition().add(0, 0, 3));
            arrow.setDeltaMovement(0, 0, -1.5);
            arrow.setNoGravity(true);
            l.addFreshEntity(arrow);
            f.actors.add(arrow);
            f.ticks(1);
            f.ck(arrow.getDeltaMovement().z > 0, "front-crossing real arrow is reflected");
            f.near(f.sea().get("plane").getAsDouble(), 5.75, "actual speed consumes bounded impulse");
            double plane = f.sea().get("plane").getAsDouble();
            f.ticks(4);
            f.near(f.sea().get("plane").getAsDouble(), plane, "same projectile cannot farm repeated impulse costs");
            // Casting again dismisses the plane at no cost and sets the impulse to 0.
            f.cast();
            f.near(f.sea().get("plane").getAsDouble(), 0, "plane can be dismissed freely");
            // A single arrow whose speed exceeds the remaining impulse saturates
            // the plane and keeps its direction.
            f.ready(6, "revamp_tirano_pressao");
            p.setYRot(0);
            p.setXRot(0);
            f.cast();
            f.ticks(12);
            // A z speed of -9 is more than the impulse left after setup. The plane must reach 0
            // while the arrow keeps moving toward the player.
            arrow = new Arrow(l, z, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            arrow.setPos(p.getEyePosition().add(0, 0, 3));
            arrow.setDeltaMovement(0, 0, -9);
            l.addFreshEntity(arrow);
            f.actors.add(arrow);
            f.ticks(1);
            f.ck(arrow.getDeltaMovement().z < 0 && f.sea().get("plane").getAsDouble() == 0,
                    "heavy projectile saturates plane and passes");
            // Actual obstruction before plane commitment is validated without charging.
            f.ready(6, "revamp_tirano_pressao");
            p.setYRot(0);
            p.setXRot(0);
            // The wall is placed after the cast but before the 12-tick completion, so the plane
            // must fail without taking SP. The wall is removed afterwards.
            sp = f.sp();
            f.cast();
            f.wall(f.base.south(2), true);
            f.ticks(12);
            f.near(f.sp(), sp, "obstruction before plane commitment is unpaid");
            f.wall(f.base.south(2), false);

            // Observed water opens a real menu; the jet spends on selection
            // and captures aim when the choice is confirmed.
            f.ready(6, "revamp_tirano_agua");
            // A single water block three blocks east acts as the observed source. Casting while
            // looking at it must open a menu with a non-empty nonce.
            var pool = f.base.east(3);
            l.setBlock(pool, Blocks.WATER.defaultBlockState(), 2);
            z.snapTo(f.at.add(0, 0, 5));
            f.fresh(z);
            f.aim(Vec3.atCenterOf(pool));
            sp = f.sp();
            f.cast();
            f.ck(!InteractionMenus.nonce(p).isEmpty(), "observed water opens real operation menu");
            // The aim moves to the zombie before selection, and selecting the jet costs 12 SP. The
            // yaw turn to 90 comes after the bolt exists, so a hit proves the aim was taken at
            // selection, not at launch.
            f.aim(z.getEyePosition());
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "jet"), "actual jet selected");
            f.near(f.sp(), sp - 12, "water jet exact operation cost");
            p.setYRot(90);
            f.ck(f.bolts().size() == 1, "jet captures aim when choice is confirmed");
            hp = z.getHealth();
            flight((Projectile) f.bolts().getFirst(), f, 12);
            f.near(hp - z.getHealth(), 3, "native jet actually hits after camera turn");
            f.ck(SeaTempest.wet(z), "jet leaves finite conductivity");
            // After 101 ticks the wet mark from the jet hit must have expired.
            f.ticks(101);
            f.ck(!SeaTempest.wet(z), "conductivity expires in dry space");

            f.ready(6, "revamp_tirano_agua");
            l.setBlock(pool, Blocks.WATER.defaultBlockState(), 2);
            // The same jet aimed at a target eight blocks away must deal no damage and leave no
            // wet mark.
            z.snapTo(f.at.add(0, 0, 8));
            f.fresh(z);
            f.aim(Vec3.atCenterOf(pool));
            f.cast();
            f.aim(z.getEyePosition());
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "jet"), "range-bound jet launched");
            hp = z.getHealth();
            flight((Projectile) f.bolts().getFirst(), f, 12);
            f.near(hp - z.getHealth(), 0, "six-block water jet cannot hit an eight-block target");
            f.ck(!SeaTempest.wet(z), "out-of-range target gains no conductivity");

            // Real 3x3x3 source selection runs the whole prepare/protect/operate path once.
            f.ready(6, "revamp_tirano_agua");
            // This fills a 3x3x3 water cube around the pool, so the air pocket has real fluid to
            // displace.
            for (var cell : BlockPos.betweenClosed(pool.offset(-1, -1, -1), pool.offset(1, 1, 1)))
                l.setBlock(cell, Blocks.WATER.defaultBlockState(), 2);
            f.aim(Vec3.atCenterOf(pool));
            sp = f.sp();
            f.cast();
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "air"),
                    "air pocket selected from actual water");
            f.near(f.sp(), sp - 12, "pocket setup debit exact");
            f.ck(TidalArts.hasPocket(p) && l.getFluidState(pool).isEmpty(),
                    "pocket really displaces fluid");
            // This advances to the next game time that is a multiple of 20. For example, at time
            // 1234 floorMod gives 14, so it runs 6 ticks to 1240. The global tick handler is then
            // posted by hand, and it must take exactly 2 SP of upkeep.
            f.ticks(20 - Math.floorMod(f.clock.getGameTime(), 20));
            TidalArts.global(new ServerTickEvent.Post(() -> true, server));
            f.near(f.sp(), sp - 14, "world pocket upkeep exact two SP");
            // Casting again from the same slot must clear the pocket and put the water back
            // without extra SP.
            f.cast();
            f.ck(!TidalArts.hasPocket(p) && l.getBlockState(pool).is(Blocks.WATER),
                    "same slot restores original water without extra charge");

            // Casting with no water in sight is refused without charge.
            f.ready(6, "revamp_tirano_agua");
            sp = f.sp();
            f.cast();
            // An empty nonce and unchanged SP show the cast was refused before any menu or charge.
            f.ck(InteractionMenus.nonce(p).isEmpty() && f.sp() == sp, "dry cast refuses without resource loss");

            // A consenting submerged ally is lifted by physical flow.
            f.ready(6, "revamp_tirano_agua");
            // The ally stands three blocks south in a three-block-high water column. refreshFluids
            // updates its water flag after the blocks change.
            var q = ally(f, "SeaRescue", 0, 3);
            for (var cell : BlockPos.betweenClosed(f.base.south(3), f.base.south(3).above(2)))
                l.setBlock(cell, Blocks.WATER.defaultBlockState(), 2);
            q.refreshFluids();
            f.ck(q.isInWater(), "real companion submerged");
            f.aim(Vec3.atCenterOf(f.base.south(3)));
            sp = f.sp();
            f.cast();
            // Selecting rescue must give the ally upward velocity without changing its game mode,
            // at a cost of 10 SP.
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "rescue"),
                    "consenting actual rescue selected");
            f.ck(q.getDeltaMovement().y > 0 && !q.isSpectator(),
                    "rescue adds physical flow without mode replacement");
            f.near(f.sp(), sp - 10, "rescue operation exact cost");

            // If the claim is revoked before selection, the transaction is rejected.
            f.ready(6, "revamp_tirano_agua");
            l.setBlock(pool, Blocks.WATER.defaultBlockState(), 2);
            f.aim(Vec3.atCenterOf(pool));
            f.cast();
            // Use permission is revoked only for the pool, and only after the menu is open.
            // Selecting air must then create no pocket, take no SP and leave the water in place.
            WorldService.setUsePermission((player, at) -> !at.equals(pool));
            sp = f.sp();
            InteractionMenus.select(p, InteractionMenus.nonce(p), "air");
            f.ck(!TidalArts.hasPocket(p) && f.sp() == sp && l.getBlockState(pool).is(Blocks.WATER),
                    "claim revoked while menu open rejects transaction and preserves source");
            WorldService.setUsePermission((player, at) -> true);

            // One loop bends a nearby native arrow once.
            f.ready(6, "revamp_tirano_lamina");
            z.snapTo(f.at.add(0, 0, 8));
            // The aux call comes before the cast. The shot created with yaw 0 and pitch 0 is then
            // treated as a loop rather than a plain blade.
            f.aux();
            p.setYRot(0);
            p.setXRot(0);
            f.cast();
            var loop = (Snowball) f.bolts().getFirst();
            // The arrow starts 0.1 beyond the loop, moving back along z. After one tick its x
            // speed must be above 0.5, with the same UUID and the zombie still as owner, and the
            // loop must have died.
            var bend = new Arrow(l, z, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            bend.setPos(loop.position().add(0, 0, 0.1));
            bend.setDeltaMovement(0, 0, -1.5);
            l.addFreshEntity(bend);
            f.actors.add(bend);
            var original = bend.getUUID();
            f.ticks(1);
            f.ck(Math.abs(bend.getDeltaMovement().x) > 0.5 && bend.getUUID().equals(original)
                            && bend.getOwner() == z, "real loop bends same native arrow preserving owner and identity");
            f.ck(!loop.isAlive(), "one loop cannot deflect repeatedly");

            // Narrow displacement is a finite lease that cancellation rolls back.
            f.ready(6, "revamp_tirano_agua");
            l.setBlock(pool, Blocks.WATER.defaultBlockState(), 2);
            f.aim(Vec3.atCenterOf(pool));
            f.cast();
            // Displacement must save a pocket and empty the pool. TidalArts.cancel must restore
            // the water.
            f.ck(InteractionMenus.select(p, InteractionMenus.nonce(p), "displace"),
                    "narrow displacement selected");
            f.ck(TidalArts.hasPocket(p) && l.getFluidState(pool).isEmpty(),
                    "displacement creates finite saved lease");
            TidalArts.cancel(p);
            f.ck(l.getBlockState(pool).is(Blocks.WATER), "displacement cancellation restores fluid");
            // This final clear checks that no module-granted flight is left. The report is then
            // recorded under the "sea-arts" label.
            RevampRuntime.clear(p);
            f.ck(!p.getAbilities().mayfly, "cleanup leaves no owned flight authority");
            f.report("sea-arts", 5);
            return f.checks;
        }
    }

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private SeaArtsSmoke() {
    }
}
