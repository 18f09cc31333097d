/*
 * Server-side smoke test that drives three coastal tyrant modules through a `SeaFixture` on a
 * running server: the deck hook (`revamp_tirano_conves`), current reading
 * (`revamp_tirano_leitura`) and navigation (`revamp_tirano_navegacao`). `run` opens the fixture
 * and checks rank and path gating for each module id. It then plays a series of scenarios, each
 * started by `ready`, which resets the hook, navigation and covert session state and the saved
 * coastal notes. Each scenario posts native interaction or impact events and ticks the world. It
 * then compares SP, velocities, air, effects and persistent data through the fixture's checks.
 * `report` finally writes the accumulated check count to a JSON file under build-reports/0500.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class CoastalDeckSmoke {

    /**
     * Resets the fixture to the given sequence, then clears session state so no rope, route or
     * mark carries over from the previous scenario. With an empty id it stops after the reset. A
     * bindable id is bound; any other id is instead checked to be refused by `bind(0, 0, id)`.
     */
    static void ready(SeaFixture f, int sequence, String id) {
        f.ready(sequence, "");
        DeckArts.clear(f.p);
        CoastalNavigation.clear(f.p);
        CovertArts.clear(f.p);
        // Removed here explicitly because `CoastalNavigation.clear` keeps the saved notes, as the
        // navigation scenario below verifies.
        f.p.getPersistentData().remove("lotm_coastal_notes_v1");
        if (id.isEmpty()) {
            return;
        }
        if (PowerDefinitions.bindable(id)) {
            f.bind(id);
        } else {
            f.ck(!PlayerService.state(f.p).bind(0, 0, id).allowed(), "innate coastal skill cannot bind");
        }
    }

    /**
     * `snapshot` writes its data into the fresh object under "coast", and only that nested object
     * is returned. Callers test it for an "x" member to tell whether a destination heading was
     * produced.
     */
    static JsonObject coast(SeaFixture f) {
        var o = new JsonObject();
        CoastalNavigation.snapshot(f.p, o);
        return o.getAsJsonObject("coast");
    }

    /**
     * The status is fixed to PASS and is written only if `run` reaches its end. For example, the
     * name "coastal-deck" yields build-reports/0500/coastal-deck-server.json. The directories are
     * created first so that `writeString` does not fail on a fresh checkout.
     */
    static void report(SeaFixture f, String name, int modules) throws Exception {
        var o = new JsonObject();
        o.addProperty("status", "PASS");
        o.addProperty("checks", f.checks);
        o.addProperty("modulesExercised", modules);
        o.addProperty("clientOpened", false);
        o.addProperty("nativeInputDamageGeometry", true);
        var out = Path.of("build-reports/0500/" + name + "-server.json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(o));
    }

    /**
     * Returns the number of checks performed; try-with-resources closes the fixture even when a
     * scenario throws.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (var f = new SeaFixture(server, 16768)) {
            var p = f.p;
            // For each module: it must be acquired at its own tyrant sequence, but not at the next
            // higher sequence number, nor on the sun path. A sequence-9 module has no higher
            // number to compare against, so a fresh state is used instead. For example, navegacao
            // at sequence 7 is refused for tyrant 8.
            for (var id : List.of(
                    "revamp_tirano_conves",
                    "revamp_tirano_leitura",
                    "revamp_tirano_navegacao")) {
                var d = RevampModules.get(id);
                f.ck(RevampModules.acquired(
                        CharacterState.adminSequence("tyrant", d.sequence()), id), "rank acquired " + id);
                f.ck(!RevampModules.acquired(
                        d.sequence() == 9
                                ? CharacterState.newState()
                                : CharacterState.adminSequence("tyrant", d.sequence() + 1), id),
                        "rank gate " + id);
                f.ck(!RevampModules.acquired(
                        CharacterState.adminSequence("sun", 5), id), "path gate " + id);
            }

            // First scenario: casting with an empty hand must spawn no trident and cost no SP, yet
            // still leave a sustained temporary hook.
            ready(f, 9, "revamp_tirano_conves");
            var sp = f.sp();
            f.cast();
            f.near(f.sp(), sp, "conjured hook launch has no premature payment");
            f.ck(p.level().getEntitiesOfClass(
                    ThrownTrident.class, p.getBoundingBox().inflate(20)).isEmpty(),
                    "no invented valuable harpoon");
            f.ck(DeckArts.sustained(p), "empty inventory creates functional temporary hook");
            DeckArts.clear(p);

            // The damage value 17 and the custom name let the check at the harpoon confirm that
            // the exact stack moved into the thrown entity. The two strings must still be present
            // after the cast.
            var weapon = new ItemStack(Items.TRIDENT);
            weapon.setDamageValue(17);
            weapon.set(DataComponents.CUSTOM_NAME, Component.literal("FixtureHarpoon"));
            p.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            p.getInventory().add(new ItemStack(Items.STRING, 2));
            Zombie z = f.zombie(0, 6);
            f.aim(z.getEyePosition());
            f.cast();
            var shots = p.level().getEntitiesOfClass(
                    ThrownTrident.class, p.getBoundingBox().inflate(20));
            f.ck(shots.size() == 1, "one native harpoon entity");
            var harpoon = shots.getFirst();
            f.actors.add(harpoon);
            f.ck(p.getMainHandItem().isEmpty(), "physical weapon transferred once");
            f.ck(ArcaneGeometry.count(p, Items.STRING) == 2,
                    "spiritual rope never consumes inventory material");
            f.ck(harpoon.getWeaponItem().getDamageValue() == 17
                            && harpoon.getWeaponItem().getHoverName().getString().equals("FixtureHarpoon"),
                    "exact weapon components preserved");
            // The world tick alone is not relied on to move the trident, so the harpoon is also
            // ticked directly, eight times, before damage is checked.
            for (var i = 0; i < 8; i++) {
                f.ticks(1);
                harpoon.tick();
            }
            f.ck(z.getHealth() < 100, "native ballistic trident deals actual damage");
            f.ck(DeckArts.sustained(p), "contact retains finite rope");
            // A second cast while the rope is held is the pull. It must cost zero SP, move the
            // zombie along negative z and start the module's cooldown.
            sp = f.sp();
            f.cast();
            f.near(f.sp(), sp, "ordinary strong pull zero SP");
            f.ck(z.getDeltaMovement().z < 0, "native body pulled toward owner");
            f.ck(PlayerService.state(p).cooldownRemaining(
                    "revamp_tirano_conves", f.clock.getGameTime()) > 0, "strong pull has shared recovery");
            DeckArts.clear(p);
            // Detaching must leave the thrown trident in the world so it can still be picked up.
            f.ck(harpoon.isAlive(), "detaching never deletes recoverable trident");

            // Rescue scenario: aiming at a consenting player fires a harmless snowball tagged
            // `lotm_deck_hook`. Impact must leave health unchanged. After moving the ally 5 blocks
            // along +z, the recast must cost exactly 3 SP and pull them back along negative z.
            ready(f, 9, "revamp_tirano_conves");
            var ally = SeaArtsSmoke.ally(f, "DeckFriend", 1, 0);
            p.getInventory().setItem(1, new ItemStack(Items.STRING));
            f.aim(ally.getEyePosition());
            f.cast();
            var hooks = p.level().getEntitiesOfClass(Snowball.class, p.getBoundingBox().inflate(20),
                    s -> s.getPersistentData().getBooleanOr("lotm_deck_hook", false));
            f.ck(hooks.size() == 1, "harmless native rescue hook");
            var hook = hooks.getFirst();
            var hp = ally.getHealth();
            f.impact(hook, ally, ally.getEyePosition());
            f.near(ally.getHealth(), hp, "hook cannot hurt consenting ally");
            ally.snapTo(f.at.add(0, 0, 5));
            f.area.ensureVisible();
            sp = f.sp();
            f.cast();
            f.near(f.sp(), sp - 3, "consensual rescue exact cost");
            f.ck(ally.getDeltaMovement().z < 0, "consenting real player rescued by velocity");
            // A plain interaction is posted first. A shift interaction from 1 block away must then
            // revoke consent, and after one tick the rope must be gone.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                    ally, InteractionHand.MAIN_HAND, p, p.position()));
            ally.snapTo(f.at.add(1, 0, 0));
            ally.setShiftKeyDown(true);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                    ally, InteractionHand.MAIN_HAND, p, p.position()));
            ally.setShiftKeyDown(false);
            f.ck(!MentalPowers.consent(p, ally), "rescue permission revoke");
            f.ticks(1);
            f.ck(!DeckArts.sustained(p), "revocation immediately detaches");

            // Explicit cancellation through `RevampRuntime.cancel` must drop a held hook just as
            // `DeckArts.clear` does.
            ready(f, 9, "revamp_tirano_conves");
            p.getInventory().setItem(1, new ItemStack(Items.STRING));
            f.cast();
            f.ck(DeckArts.sustained(p), "new rope before cancel");
            RevampRuntime.cancel(p);
            f.ck(!DeckArts.sustained(p), "explicit cancellation clears harmless hook");

            // Boat scenario: a second real player shares p's connection, holds tyrant sequence 9,
            // and becomes the boat's controlling passenger. p is moved 6 blocks away first.
            ready(f, 9, "revamp_tirano_conves");
            Boat boat = EntityTypes.OAK_BOAT.create(f.l, EntitySpawnReason.COMMAND);
            f.ck(boat != null, "native pilot boat");
            boat.snapTo(f.at.add(0, 0.1, 0));
            f.l.addFreshEntity(boat);
            f.actors.add(boat);
            var pilot = new ServerPlayer(server, f.l, new GameProfile(UUID.randomUUID(),
                    "NativePilot"), ClientInformation.createDefault());
            pilot.connection = p.connection;
            pilot.setGameMode(GameType.SURVIVAL);
            pilot.snapTo(f.at);
            PlayerService.save(pilot, CharacterState.adminSequence("tyrant", 9));
            f.l.addNewPlayer(pilot);
            f.actors.add(pilot);
            p.snapTo(f.at.add(6, 0, 0));
            f.ck(pilot.startRiding(boat), "real native controlling passenger");
            f.ck(boat.getControllingPassenger() == pilot, "pilot has actual native authority");
            // The boat drifts along +x while the pilot faces yaw 0, which points along +z. The
            // cast must turn momentum toward +z. The secondary action must then cut speed below
            // 30%; for instance a drift of 0.5 must fall under 0.15.
            boat.setDeltaMovement(0.4, 0, 0);
            pilot.setYRot(0);
            pilot.setXRot(0);
            DeckArts.cast(pilot, "revamp_tirano_conves");
            f.ck(boat.getDeltaMovement().z > 0.1, "pilot guidance corrects actual boat momentum");
            var drift = boat.getDeltaMovement().length();
            DeckArts.secondary(pilot, "revamp_tirano_conves");
            f.ck(boat.getDeltaMovement().length() < drift * 0.3,
                    "secondary action really brakes own boat");
            // The pilot is parked far away and the boat removed so neither interferes with later
            // scenarios.
            pilot.stopRiding();
            boat.discard();
            pilot.snapTo(f.at.add(13, 0, 13));

            // A shears interaction from an adjacent player must cut a held rope.
            ready(f, 9, "revamp_tirano_conves");
            p.getInventory().setItem(1, new ItemStack(Items.STRING));
            f.cast();
            f.ck(DeckArts.sustained(p), "cuttable rope exists");
            ally.snapTo(f.at.add(1, 0, 0));
            ally.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                    ally, InteractionHand.MAIN_HAND, p, p.position()));
            f.ck(!DeckArts.sustained(p), "real shears gesture cuts rope endpoint");
            ally.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

            // Twenty ticks is one second in water. Starting from 100 air, the check expects 104, a
            // net gain of four, plus Dolphin's Grace, with no SP spent and no busy state.
            ready(f, 9, "revamp_tirano_leitura");
            sp = f.sp();
            f.fluid(true);
            p.setAirSupply(100);
            f.ticks(20);
            f.ck(p.isInWater(), "native water contact is real");
            f.near(p.getAirSupply(), 104,
                    "current reading refunds four air each second without infinite breath");
            f.ck(p.hasEffect(MobEffects.DOLPHINS_GRACE),
                    "water contact grants useful native swimming effect automatically");
            f.ck(!CoastalNavigation.busy(p), "innate swimming never occupies preparation");
            f.near(f.sp(), sp, "passive swimming has no resource fee");
            f.fluid(false);

            // Navigation at sequence 7: with no saved marks, a cast must cost nothing and report
            // no heading. A shift input then records one mark at the player's block coordinates.
            // After moving 4 blocks on x and z, a cast yields a heading.
            ready(f, 7, "revamp_tirano_navegacao");
            sp = f.sp();
            f.cast();
            f.near(f.sp(), sp, "unknown destination fails free");
            f.ck(!coast(f).has("x"), "cannot invent unobserved destination");
            f.shift();
            var notes = CoastalNotes.read(p);
            f.ck(notes.marks.size() == 1, "Shift physical input records location");
            f.ck(notes.chosen().x() == p.getBlockX(), "mark is actual server coordinate");
            p.snapTo(f.at.add(4, 0, 4));
            f.cast();
            f.ck(coast(f).has("x"), "known destination produces heading data");
            f.near(f.sp(), sp, "self route is free");
            CoastalNavigation.clear(p);
            f.ck(CoastalNotes.read(p).marks.size() == 1, "notes survive session cleanup");
            // The cooldown is saved, then 201 ticks pass before recasting, so the route must
            // recalculate once recovery has elapsed.
            f.bind("revamp_tirano_navegacao");
            var c = PlayerService.state(p);
            c.extendCooldown("revamp_tirano_navegacao", 0);
            PlayerService.save(p, c);
            f.ticks(201);
            f.cast();
            f.ck(coast(f).has("x"), "known route recalculates after actual recovery");

            // Eight more marks 5 blocks apart are added to the existing one, nine in total. The
            // list must be capped at six with the newest, index 5, selected, and the raw saved
            // string must parse back to six marks.
            for (var i = 0; i < 8; i++) {
                p.snapTo(f.at.add(i * 5.0, 0, 0));
                CoastalNotes.read(p).mark(p);
            }
            notes = CoastalNotes.read(p);
            f.ck(notes.marks.size() == 6, "six destination bound");
            f.ck(notes.selected == 5, "bounded newest selection");
            var raw = p.getPersistentData().getStringOr("lotm_coastal_notes_v1", "");
            f.ck(CoastalNotes.parse(raw).marks.size() == 6,
                    "schema round trip");
            // A corrupt string must read as invalid, and a later shift must leave the stored text
            // untouched rather than overwrite it.
            p.getPersistentData().putString("lotm_coastal_notes_v1", "{invalid");
            f.ck(!CoastalNotes.read(p).valid, "corrupt notes fail closed");
            f.shift();
            f.ck(p.getPersistentData().getStringOr("lotm_coastal_notes_v1", "")
                    .equals("{invalid"), "corrupt notes preserved");

            ready(f, 9, "revamp_tirano_leitura");
            f.fluid(true);
            p.setAirSupply(100);
            // Use permission is global static state; denying it must withhold both the air refund
            // and the effect. It is restored to allow right afterwards so the remaining scenarios
            // are not blocked.
            WorldService.setUsePermission((who, b) -> false);
            f.ticks(20);
            f.near(p.getAirSupply(), 100, "protected area blocks passive water bonus");
            f.ck(!p.hasEffect(MobEffects.DOLPHINS_GRACE),
                    "protected area does not receive swimming effect");
            WorldService.setUsePermission((who, b) -> true);
            f.fluid(false);

            // Land grapple: aiming 6 blocks ahead with an empty inventory must still launch a
            // tagged hook snowball.
            ready(f, 9, "revamp_tirano_conves");
            sp = f.sp();
            f.aim(f.at.add(0, 1, 6));
            f.cast();
            var projected = p.level().getEntitiesOfClass(Snowball.class,
                    p.getBoundingBox().inflate(20),
                    s -> s.getPersistentData().getBooleanOr("lotm_deck_hook", false));
            f.ck(projected.size() == 1, "land grapple launches with no materials");
            BlockPos endpoint = f.base.south(6);
            f.l.setBlock(endpoint, Blocks.STONE.defaultBlockState(), 2);
            // The hit point is the block center moved 0.501 along negative z. That is 0.001
            // outside the stone's north face, matching the NORTH hit direction.
            NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(
                    projected.getFirst(), new BlockHitResult(
                    Vec3.atCenterOf(endpoint).add(0, 0, -0.501),
                    Direction.NORTH, endpoint, false)));
            f.ck(DeckArts.sustained(p), "conjured hook anchors on a real block");
            f.ck(!p.isInWater(), "land grapple does not need water");
            // `sp` was taken before the launch, so the launch and this pull together must cost
            // exactly 3 SP and produce positive z velocity.
            f.cast();
            f.ck(p.getDeltaMovement().z > 0,
                    "land grapple gives actual collision-checked pulling velocity");
            f.near(f.sp(), sp - 3,
                    "conjured land grapple pays exactly three SP");
            f.ck(p.getInventory().isEmpty(), "conjured hook creates no inventory economy items");
            DeckArts.clear(p);

            // Reports three modules exercised, one per gated id above.
            report(f, "coastal-deck", 3);
            return f.checks;
        }
    }

    private CoastalDeckSmoke() {}
}
