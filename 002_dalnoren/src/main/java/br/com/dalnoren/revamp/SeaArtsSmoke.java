/*
 * Runs an end-to-end smoke test of the five sea arts on one SeaFixture, recording each expectation
 * through ck or near and returning the fixture's check count. The run method goes through fixed
 * sections in order: rank gating, the underwater air reserve, flight, the wind blade, the pressure
 * plane, the water jet, pocket and rescue, loop deflection, and consent-scoped help. The sections
 * share the player, the zombie, the rescue ally and the game clock, so a later section relies on
 * positions, blocks and consent that an earlier one left behind. Each protected case replaces the
 * world use-permission hook and then restores an allow-all hook.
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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SeaArtsSmoke {
    /**
     * Creates a player who has opted in to sea support: a probe holding a sun sequence 9 state,
     * added to the level and to the fixture's actors. It sneak-interacts with the fixture player,
     * and the opt-in is checked through MentalPowers.consent.
     */
    static SeaFixture.Probe ally(SeaFixture f, String name, double x, double z) {
        SeaFixture.Probe q = new SeaFixture.Probe(f.l, name);
        q.snapTo(f.at.add(Math.clamp(x, -3, 3), 0, Math.clamp(z, -3, 3)));
        q.setOnGround(true);
        PlayerService.save(q, CharacterState.adminSequence("sun", 9)); f.l.addNewPlayer(q); f.actors.add(q);
        // Shift is held only while the interact event is posted, so the probe is not left sneaking
        // after the gesture.
        f.area.ensureVisible(); q.setShiftKeyDown(true);
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(q, InteractionHand.MAIN_HAND, f.p, f.p.position()));
        q.setShiftKeyDown(false); f.ck(MentalPowers.consent(f.p, q), "physical opt-in gesture works for sea support");
        q.snapTo(f.at.add(x, 0, z)); f.area.ensureVisible(); return q;
    }

    /**
     * Advances the fixture one tick and then ticks the projectile itself, at most ticks times, and
     * stops as soon as the projectile is no longer alive.
     */
    private static void flight(Projectile b, SeaFixture f, int ticks) {
        for (int i = 0; i < ticks && b.isAlive(); i++) { f.ticks(1); b.tick(); }
    }

    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 15744)) {
            // The loop below grants each module at exactly its sequence. Sequence + 1 must be
            // refused as an earlier rank, and another pathway must be refused too.
            var p = f.p; var l = f.l; f.ck(SeaArts.ids().size() == 5, "five sea-body/wind/water modules");
            for (String id : SeaArts.ids()) {
                var d = RevampModules.get(id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("tyrant", d.sequence()), id), "correct rank " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("tyrant", d.sequence() + 1), id), "early rank denied " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id), "other pathway denied " + id);
            }
            // Binding the affinity passive to a hotbar slot must be refused, because it is not
            // castable.
            f.ready(7, ""); f.ck(!PlayerService.state(p).bind(0, 0, "revamp_tirano_afinidade").allowed(), "passive is not an active hotbar cast");
            // Finite reserve is spent before native air, survives session clear/reload and clock skips.
            f.fluid(true); p.setAirSupply(300); double start = f.sea().get("air").getAsDouble();
            for (int i = 0; i < 60; i++) { f.ticks(1); p.baseTick(); }
            f.ck(p.isUnderWater(), "native eye really underwater"); f.near(p.getAirSupply(), 300, "custom reserve pays before native air");
            f.near(start - f.sea().get("air").getAsDouble(), 60, "sixty real submerged ticks cost sixty reserve");
            // Clear followed by a tick stands in for a session reload, and the reserve must be
            // unchanged afterwards.
            RevampRuntime.clear(p); RevampRuntime.tick(p);
            f.near(f.sea().get("air").getAsDouble(), start - 60, "reserve conserved through session clear/reload");
            // 60 + 3550 = 3610 submerged ticks, which is more than the 180-second budget of 3600
            // ticks. By the end the reserve is empty and native air has begun to fall.
            for (int i = 0; i < 3550; i++) { f.ticks(1); p.baseTick(); }
            f.near(f.sea().get("air").getAsDouble(), 0, "finite reserve exhausts after 180 seconds");
            f.ck(p.getAirSupply() < 300, "ordinary native breathing resumes after reserve"); f.fluid(false);
            double drained = f.sea().get("air").getAsDouble(); f.ticks(10);
            // Ten dry ticks should add 20, which is two per tick.
            f.near(f.sea().get("air").getAsDouble(), drained + 20, "air restores two per active dry tick");
            // A 10000-tick clock jump followed by one tick adds only 2, for drained + 22 in total.
            // Elapsed game time is never turned into air.
            f.clock.setGameTime(f.clock.getGameTime() + 10000); f.ticks(1);
            f.near(f.sea().get("air").getAsDouble(), drained + 22, "clock skip does not refill offline reserve");

            // Real flight: actual anti-gravity, directed thrust upkeep, glide state, free exits, ownership.
            f.ready(6, "revamp_tirano_vento"); p.setXRot(-35); double sp = f.sp(); f.cast();
            f.ck(f.sea().get("flight").getAsInt() == 160, "eight-second directed flight started");
            f.near(f.sp(), sp - 12.5, "flight entry payment");
            f.ck(p.getAbilities().mayfly && !p.getAbilities().flying && !p.isSpectator(), "temporary anti-floating permission without creative flight mode");
            f.flightTicks(20); f.ck(p.getY() > f.at.y + 0.1, "actual body moved above supporting native floor");
            // After 20 ticks the total cost is 15, so the upkeep is 2.5 per second.
            f.near(f.sp(), sp - 15, "flight exact one-second upkeep"); f.aux();
            f.ck(f.sea().get("glide").getAsBoolean(), "G selects glide");
            // Twenty more ticks while gliding cost only 1.25 (15 to 16.25), which is half of 2.5.
            f.flightTicks(20); f.near(f.sp(), sp - 16.25, "glide halves real upkeep");
            f.ck(p.getDeltaMovement().y < 0, "glide really descends");
            // A second cast ends flight and costs nothing. The temporary mayfly must be gone after
            // 41 ticks of descent.
            f.cast(); f.ck(f.sea().get("flight").getAsInt() == 0, "free exit ends thrust");
            f.flightTicks(41); f.ck(!p.getAbilities().mayfly && !p.getAbilities().flying, "descent ends temporary permission");
            f.ck(PlayerService.state(p).cooldownRemaining("revamp_tirano_vento", f.clock.getGameTime()) > 0, "flight recovery conserved");
            f.ready(6, "revamp_tirano_vento"); p.getAbilities().mayfly = true; f.cast(); RevampRuntime.clear(p);
            f.ck(p.getAbilities().mayfly, "existing flight permission is preserved by ownership cleanup");
            p.getAbilities().mayfly = false;
            // The hook refuses every position, so the cast must fail before any spirit is charged.
            f.ready(6, "revamp_tirano_vento"); WorldService.setUsePermission((who, at) -> false); sp = f.sp(); f.cast();
            f.near(f.sp(), sp, "protected flight denied before charge"); WorldService.setUsePermission((who, at) -> true);

            // Actual native wind projectile: real collision flight, payment, two hidden charges, refill.
            f.ready(6, "revamp_tirano_lamina"); var z = f.zombie(0, 6); f.aim(z.getEyePosition()); sp = f.sp(); f.cast();
            f.ck(f.bolts().size() == 1, "custom model attached to real native travelling projectile");
            f.near(f.sp(), sp - 10, "wind blade payment");
            var blade = (Snowball) f.bolts().getFirst();
            f.ck(blade.getItem().get(DataComponents.ITEM_MODEL).toString().equals("lotm:sea_blade"), "native blade uses authored model");
            // Nine manual flight steps must deal exactly 7 damage, and the projectile must be dead
            // afterwards.
            float hp = z.getHealth(); flight(blade, f, 9); f.near(hp - z.getHealth(), 7, "actual native wind flight collision damages once");
            f.ck(!blade.isAlive(), "projectile cannot repeatedly contact");
            // The first cast spends the second charge. The next cast must cost nothing, because no
            // charge is left.
            f.cast(); sp = f.sp(); f.cast(); f.near(f.sp(), sp, "spent two charges cannot create a third shot");
            f.near(f.sea().get("charges").getAsInt(), 0, "shared charges depleted"); RevampRuntime.clear(p); RevampRuntime.tick(p);
            f.ck(f.sea().get("charges").getAsInt() == 0, "charges do not refill by reconnecting executor");
            // 140 ticks, or seven seconds, should bring back exactly one charge.
            f.ticks(140); f.ck(f.sea().get("charges").getAsInt() == 1, "one charge regenerates in seven seconds");
            f.ready(6, "revamp_tirano_lamina"); z.snapTo(f.at.add(0, 0, 7)); f.aim(z.getEyePosition());
            // A wall at south(3) stands between the player and the zombie seven blocks away, so
            // the blade must deal no damage.
            f.wall(f.base.south(3), true); hp = z.getHealth(); f.cast(); flight((Projectile) f.bolts().getFirst(), f, 9);
            f.near(hp - z.getHealth(), 0, "native cover stops the wind blade"); f.wall(f.base.south(3), false);

            // Plane: deliberate preparation, directional reflection, impulse consumption, no repeat, free stop.
            f.ready(6, "revamp_tirano_pressao"); z.snapTo(f.at.add(0, 0, 6)); p.setYRot(0); p.setXRot(0); sp = f.sp(); f.cast();
            f.ck(SeaArts.busy(p), "plane has actual preparation"); f.ticks(12);
            // The cost is 20, taken only when the preparation completes. A dry plane starts with
            // an impulse of 8.
            f.near(f.sp(), sp - 20, "plane pays only on valid completion");
            f.near(f.sea().get("plane").getAsDouble(), 8, "dry plane finite impulse");
            var arrow = new Arrow(l, z, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            // The arrow is placed three blocks in front of the eyes and moves back toward the
            // player at 1.5 with gravity off. A positive z velocity after one tick means it was
            // reflected.
            arrow.setPos(p.getEyePosition().add(0, 0, 3)); arrow.setDeltaMovement(0, 0, -1.5); arrow.setNoGravity(true); l.addFreshEntity(arrow); f.actors.add(arrow);
            f.ticks(1); f.ck(arrow.getDeltaMovement().z > 0, "front-crossing real arrow is reflected");
            // The impulse falls from 8 to 5.75, so this 1.5-speed arrow used 2.25. Four more ticks
            // near the same arrow must not take any more.
            f.near(f.sea().get("plane").getAsDouble(), 5.75, "actual speed consumes bounded impulse");
            double plane = f.sea().get("plane").getAsDouble(); f.ticks(4);
            f.near(f.sea().get("plane").getAsDouble(), plane, "same projectile cannot farm repeated impulse costs");
            // Casting again removes the plane and sets the impulse to 0.
            f.cast(); f.near(f.sea().get("plane").getAsDouble(), 0, "plane can be dismissed freely");
            f.ready(6, "revamp_tirano_pressao"); p.setYRot(0); p.setXRot(0); f.cast(); f.ticks(12);
            arrow = new Arrow(l, z, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            // At speed 9 the arrow keeps moving in -z and the impulse drops to 0, so the plane is
            // saturated rather than reflecting it.
            arrow.setPos(p.getEyePosition().add(0, 0, 3)); arrow.setDeltaMovement(0, 0, -9); l.addFreshEntity(arrow); f.actors.add(arrow);
            f.ticks(1); f.ck(arrow.getDeltaMovement().z < 0 && f.sea().get("plane").getAsDouble() == 0, "heavy projectile saturates plane and passes");
            // The wall goes up after the cast but before the 12-tick preparation ends, so the
            // plane must never be paid for.
            f.ready(6, "revamp_tirano_pressao"); p.setYRot(0); p.setXRot(0); sp = f.sp(); f.cast(); f.wall(f.base.south(2), true); f.ticks(12);
            f.near(f.sp(), sp, "obstruction before plane commitment is unpaid"); f.wall(f.base.south(2), false);

            // Water jet, finite pocket and rescue: real water placed and removed, actual flow and impact.
            f.ready(6, "revamp_tirano_agua"); z.snapTo(f.at.add(0, 0, 4)); f.aim(z.getEyePosition()); sp = f.sp(); f.cast(); p.setYRot(90); f.ticks(12);
            f.near(f.sp(), sp - 20, "dry water jet has higher cost"); f.ck(f.bolts().size() == 1, "jet follows captured aim after turning");
            hp = z.getHealth(); flight((Projectile) f.bolts().getFirst(), f, 8); f.near(hp - z.getHealth(), 3, "native water jet actual impact");
            // The jet marks the target as wet, and that state must be gone after 101 dry ticks.
            f.ck(SeaTempest.wet(z), "water jet leaves bounded conductivity state"); f.ticks(101); f.ck(!SeaTempest.wet(z), "dry target conductivity expires");
            // With a water source at east(2), one aux press gives the pocket. Real water nearby
            // lowers the cost to 12.5.
            f.ready(6, "revamp_tirano_agua"); l.setBlock(f.base.east(2), Blocks.WATER.defaultBlockState(), 2); f.aux(); sp = f.sp(); f.cast(); f.ticks(12);
            f.near(f.sp(), sp - 12.5, "nearby real water reduces setup cost");
            // 120 ticks is six seconds.
            f.ck(f.sea().get("bubble").getAsInt() == 120, "fixed six-second air pocket created");
            p.setAirSupply(20); f.ticks(1); f.ck(p.getAirSupply() > 20, "pocket restores actual native air");
            // Twenty ticks bring the total to 15, so the pocket's upkeep is 2.5 per second.
            f.ticks(19); f.near(f.sp(), sp - 15, "pocket upkeep separate and exact");
            // Eight blocks east is outside the pocket, so native air stays at 20.
            p.snapTo(f.at.add(8, 0, 0)); p.setAirSupply(20); f.ticks(1); f.near(p.getAirSupply(), 20, "leaving fixed pocket stops its benefit");
            f.ck(l.getBlockState(f.base.east(2)).is(Blocks.WATER), "pocket preserves actual source water");
            // The ally stays in the world and is used again by the consent section. The pocket
            // water is removed first so that it cannot serve as a source here.
            l.removeBlock(f.base.east(2), false); f.ready(6, "revamp_tirano_agua"); var q = ally(f, "SeaRescue", 0, 3);
            for (var b : BlockPos.betweenClosed(f.base.south(3), f.base.south(3).above(2))) l.setBlock(b, Blocks.WATER.defaultBlockState(), 2);
            // A three-block water column covers the ally. Two aux presses are made before aiming
            // at the ally, where one press chose the pocket.
            q.refreshFluids(); q.baseTick(); f.ck(q.isInWater(), "rescue body actually submerged"); f.aux(); f.aux(); f.aim(q.getEyePosition()); sp = f.sp(); f.cast();
            // Upward motion above 0.2 after the camera turns shows the target was captured at the
            // cast. The 0.01 distance check rules out teleporting.
            p.setYRot(90); f.ticks(12); f.ck(q.getDeltaMovement().y > 0.2, "captured consenting body receives real upward flow after camera turns");
            f.ck(!q.isSpectator() && q.position().distanceTo(f.at.add(0, 0, 3)) < 0.01, "rescue never teleports ally or changes game mode");
            f.near(f.sp(), sp - 12.5, "rescue source validated and paid once");
            for (var b : BlockPos.betweenClosed(f.base.south(3), f.base.south(3).above(2))) l.removeBlock(b, false);
            // water(p, 5) returning null confirms that no fixture water is left, so the next case
            // truly has no source.
            f.ready(6, "revamp_tirano_agua"); f.ck(SeaArts.water(p, 5) == null, "fixture water removed before dry-pocket case");
            f.aux(); f.ck(f.sea().get("waterMode").getAsInt() == 1, "dry-pocket test selects pocket rather than rescue or jet");
            // Thirteen ticks cover the preparation, and the spirit must be unchanged.
            sp = f.sp(); f.cast(); f.ticks(13); f.near(f.sp(), sp, "air pocket without real water rejected before charge");

            // Real incoming arrow enters a loop and is bent as the same native projectile.
            f.ready(6, "revamp_tirano_lamina"); z.snapTo(f.at.add(0, 0, 8)); f.aux(); p.setYRot(0); p.setXRot(0); f.cast();
            var loop = (Snowball) f.bolts().getFirst(); var bend = new Arrow(l, z, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
            bend.setPos(loop.position().add(0, 0, .1)); bend.setDeltaMovement(0, 0, -1.5); l.addFreshEntity(bend); f.actors.add(bend);
            // After one tick the arrow must have x speed above 0.5, the same UUID and the same
            // owner, so it is redirected rather than replaced.
            var original = bend.getUUID(); f.ticks(1); f.ck(Math.abs(bend.getDeltaMovement().x) > .5 && bend.getUUID().equals(original) && bend.getOwner() == z, "real loop bends same native arrow preserving owner and identity");
            f.ck(!loop.isAlive(), "one loop cannot deflect repeatedly");

            // Consent-scoped assistance: the pocket helps an opted-in ally until opt-in is revoked.
            f.ready(6, "revamp_tirano_agua"); l.setBlock(f.base.east(2), Blocks.WATER.defaultBlockState(), 2); q.snapTo(f.at.add(1, 0, 0)); f.area.ensureVisible();
            f.aux(); f.cast(); f.ticks(12); q.setAirSupply(20); f.ticks(1); f.ck(q.getAirSupply() > 20, "opted-in companion restores actual air inside pocket");
            // The same sneak-interact gesture is made again and must withdraw consent, so the
            // ally's air stays at 20.
            q.setShiftKeyDown(true); NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(q, InteractionHand.MAIN_HAND, p, p.position())); q.setShiftKeyDown(false); q.setAirSupply(20); f.ticks(1);
            f.near(q.getAirSupply(), 20, "revocation immediately stops ally pocket benefit");
            // Flight is bound without ready while the pocket is running. Twenty ticks take 12.5
            // for flight entry, 2.5 for flight upkeep and 2.5 for pocket upkeep, which adds up to
            // 17.5.
            f.bind("revamp_tirano_vento"); p.setXRot(-10); sp = f.sp(); f.cast(); f.ticks(20);
            f.near(sp - f.sp(), 17.5, "simultaneous pocket and flight pay distinct setup and upkeep budgets");
            // The hook only allows x < base.x + 2, so a plane that crosses into refused cells must
            // fail without charging.
            f.ready(6, "revamp_tirano_pressao"); WorldService.setUsePermission((who, pos) -> pos.getX() < f.base.getX() + 2); sp = f.sp(); f.cast(); f.ticks(12);
            f.near(f.sp(), sp, "pressure plane cannot straddle protected cells"); WorldService.setUsePermission((who, pos) -> true);
            // The flight started at 151 granted mayfly, and cleanup must remove it.
            RevampRuntime.clear(p); f.ck(!p.getAbilities().mayfly, "cleanup leaves no owned flight authority");
            f.report("sea-arts", 5); return f.checks;
        }
    }

    /**
     * The constructor is private, so the class is used only through its static methods.
     */
    private SeaArtsSmoke() {}
}
