/*
 * Runs a server-side smoke test of three tyrant-path revamp modules: a deck harpoon and rope,
 * coastal reading, and coastal navigation. run opens a SeaFixture and first checks rank and path
 * gating for each module. It then walks a series of scenarios, each reset by ready, asserting
 * through f.ck and f.near against the fixture's probe player, its inventory and its persistent
 * data. A global WorldService use permission is switched off and on again during one scenario. The
 * result is written as a JSON report, and run returns f.checks.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Holds only static members and is never instantiated; the entry point is run.
 */
public final class CoastalDeckSmoke {
    /**
     * Resets the fixture to the given sequence and clears deck, navigation and covert session
     * state, plus the stored coastal notes. Without this, a rope, heading or mark left by one
     * scenario would leak into the next. An empty id skips binding, so no ability is selected.
     */
    static void ready(SeaFixture f, int sequence, String id) {
        f.ready(sequence, "");
        DeckArts.clear(f.p);
        CoastalNavigation.clear(f.p);
        CovertArts.clear(f.p);
        f.p.getPersistentData().remove("lotm_coastal_notes_v1");
        if (!id.isEmpty()) {
            f.bind(id);
        }
    }

    /**
     * snapshot fills a fresh object, and only its "coast" child is handed back to the checks.
     */
    static JsonObject coast(SeaFixture f) {
        JsonObject o = new JsonObject();
        CoastalNavigation.snapshot(f.p, o);
        return o.getAsJsonObject("coast");
    }

    /**
     * The status field is written as PASS with no condition, alongside the check count and fixed
     * flags. Parent directories are created first so the write cannot fail on a missing folder.
     */
    static void report(SeaFixture f, String name, int modules) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("status", "PASS");
        o.addProperty("checks", f.checks);
        o.addProperty("modulesExercised", modules);
        o.addProperty("clientOpened", false);
        o.addProperty("nativeInputDamageGeometry", true);
        // For example, name "coastal-deck" gives build-reports/0500/coastal-deck-server.json.
        Path out = Path.of("build-reports/0500/" + name + "-server.json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(o));
    }

    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture even when a check or a file write throws.
        try (SeaFixture f = new SeaFixture(server, 16768)) {
            SeaFixture.Probe p = f.p;
            // Each module must be acquired at its own sequence and refused one rank below it.
            // Sequence 9 has no lower sequence, so a fresh state is used instead; a sequence 7
            // module is tested against tyrant 8. A sun character at 5 is also refused.
            for (String id : List.of(
                    "revamp_tirano_conves", "revamp_tirano_leitura", "revamp_tirano_navegacao")) {
                RevampModules.Definition d = RevampModules.get(id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("tyrant", d.sequence()), id),
                        "rank acquired " + id);
                f.ck(!RevampModules.acquired(
                        d.sequence() == 9 ? CharacterState.newState()
                                : CharacterState.adminSequence("tyrant", d.sequence() + 1), id),
                        "rank gate " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun", 5), id), "path gate " + id);
            }

            // With an empty hand, the cast must cost no SP and spawn no ThrownTrident within 20
            // blocks.
            ready(f, 9, "revamp_tirano_conves");
            double sp = f.sp();
            f.cast();
            f.near(f.sp(), sp, "no equipment no payment");
            f.ck(p.level().getEntitiesOfClass(
                            ThrownTrident.class, p.getBoundingBox().inflate(20)).isEmpty(),
                    "no invented harpoon");

            // Damage 17 and a custom name let the thrown entity's weapon be compared component by
            // component. Two strings are given so that consuming exactly one leaves one.
            ItemStack weapon = new ItemStack(Items.TRIDENT);
            weapon.setDamageValue(17);
            weapon.set(DataComponents.CUSTOM_NAME, Component.literal("FixtureHarpoon"));
            p.setItemInHand(InteractionHand.MAIN_HAND, weapon);
            p.getInventory().add(new ItemStack(Items.STRING, 2));
            Zombie z = f.zombie(0.0, 6.0);
            f.aim(z.getEyePosition());
            f.cast();
            List<ThrownTrident> shots = p.level().getEntitiesOfClass(
                    ThrownTrident.class, p.getBoundingBox().inflate(20));
            f.ck(shots.size() == 1, "one native harpoon entity");
            ThrownTrident harpoon = shots.getFirst();
            f.actors.add(harpoon);
            f.ck(p.getMainHandItem().isEmpty(), "physical weapon transferred once");
            f.ck(ArcaneGeometry.count(p, Items.STRING) == 1, "one physical rope consumed");
            f.ck(harpoon.getWeaponItem().getDamageValue() == 17
                            && harpoon.getWeaponItem().getHoverName().getString().equals("FixtureHarpoon"),
                    "exact weapon components preserved");
            // Each step advances the fixture one tick and also ticks the harpoon directly, for
            // eight steps.
            for (int i = 0; i < 8; i++) {
                f.ticks(1);
                harpoon.tick();
            }
            f.ck(z.getHealth() < 100.0f, "native ballistic trident deals actual damage");
            f.ck(DeckArts.sustained(p), "contact retains finite rope");

            // A second cast while the rope holds must be free, give the zombie negative z velocity
            // toward the player, and start a cooldown on the module.
            sp = f.sp();
            f.cast();
            f.near(f.sp(), sp, "ordinary strong pull zero SP");
            f.ck(z.getDeltaMovement().z < 0.0, "native body pulled toward owner");
            f.ck(PlayerService.state(p).cooldownRemaining(
                    "revamp_tirano_conves", f.clock.getGameTime()) > 0, "strong pull has shared recovery");
            // Detaching the rope must leave the trident entity alive.
            DeckArts.clear(p);
            f.ck(harpoon.isAlive(), "detaching never deletes recoverable trident");

            // Rescue hook: a single string in slot 1 and an ally as target must yield one Snowball
            // tagged lotm_deck_hook. Its impact must leave the ally's health unchanged.
            ready(f, 9, "revamp_tirano_conves");
            SeaFixture.Probe ally = SeaArtsSmoke.ally(f, "DeckFriend", 1.0, 0.0);
            p.getInventory().setItem(1, new ItemStack(Items.STRING));
            f.aim(ally.getEyePosition());
            f.cast();
            List<Snowball> hooks = p.level().getEntitiesOfClass(
                    Snowball.class, p.getBoundingBox().inflate(20),
                    s -> s.getPersistentData().getBooleanOr("lotm_deck_hook", false));
            f.ck(hooks.size() == 1, "harmless native rescue hook");
            Snowball hook = hooks.getFirst();
            float hp = ally.getHealth();
            f.impact(hook, ally, ally.getEyePosition());
            f.near(ally.getHealth(), hp, "hook cannot hurt consenting ally");

            // With the ally moved 5 blocks along +z, the cast must cost exactly 3 SP, and the ally
            // must gain negative z velocity back toward the player.
            ally.snapTo(f.at.add(0.0, 0.0, 5.0));
            f.area.ensureVisible();
            sp = f.sp();
            f.cast();
            f.near(f.sp(), sp - 3.0, "consensual rescue exact cost");
            f.ck(ally.getDeltaMovement().z < 0.0, "consenting real player rescued by velocity");
            // The interaction is posted twice: first standing, then sneaking from one block away.
            // Only the state after the sneaking post is asserted: consent gone and, after one
            // tick, the rope detached.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                    ally, InteractionHand.MAIN_HAND, p, p.position()));
            ally.snapTo(f.at.add(1.0, 0.0, 0.0));
            ally.setShiftKeyDown(true);
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                    ally, InteractionHand.MAIN_HAND, p, p.position()));
            ally.setShiftKeyDown(false);
            f.ck(!MentalPowers.consent(p, ally), "rescue permission revoke");
            f.ticks(1);
            f.ck(!DeckArts.sustained(p), "revocation immediately detaches");

            // Cancelling through RevampRuntime must clear a freshly cast hook.
            ready(f, 9, "revamp_tirano_conves");
            p.getInventory().setItem(1, new ItemStack(Items.STRING));
            f.cast();
            f.ck(DeckArts.sustained(p), "new rope before cancel");
            RevampRuntime.cancel(p);
            f.ck(!DeckArts.sustained(p), "explicit cancellation clears harmless hook");

            // The pilot is a separate ServerPlayer that reuses the probe's connection, is saved as
            // tyrant 9 and is added to the level. The probe is moved 6 blocks away from it.
            ready(f, 9, "revamp_tirano_conves");
            Boat boat = EntityTypes.OAK_BOAT.create(f.l, EntitySpawnReason.COMMAND);
            f.ck(boat != null, "native pilot boat");
            boat.snapTo(f.at.add(0.0, 0.1, 0.0));
            f.l.addFreshEntity(boat);
            f.actors.add(boat);
            ServerPlayer pilot = new ServerPlayer(
                    server, f.l, new GameProfile(UUID.randomUUID(), "NativePilot"),
                    ClientInformation.createDefault());
            pilot.connection = p.connection;
            pilot.setGameMode(GameType.SURVIVAL);
            pilot.snapTo(f.at);
            PlayerService.save(pilot, CharacterState.adminSequence("tyrant", 9));
            f.l.addNewPlayer(pilot);
            f.actors.add(pilot);
            p.snapTo(f.at.add(6.0, 0.0, 0.0));
            f.ck(pilot.startRiding(boat), "real native controlling passenger");
            f.ck(boat.getControllingPassenger() == pilot, "pilot has actual native authority");
            // The boat drifts at 0.4 along +x while the pilot faces yaw 0, which is +z in
            // Minecraft. The cast must bend the momentum to a z component above 0.1.
            boat.setDeltaMovement(0.4, 0.0, 0.0);
            pilot.setYRot(0.0f);
            pilot.setXRot(0.0f);
            DeckArts.cast(pilot, "revamp_tirano_conves");
            f.ck(boat.getDeltaMovement().z > 0.1, "pilot guidance corrects actual boat momentum");
            double drift = boat.getDeltaMovement().length();
            DeckArts.secondary(pilot, "revamp_tirano_conves");
            // The brake must cut speed below 30% of the prior speed; for example, a speed of 0.5
            // must drop under 0.15.
            f.ck(boat.getDeltaMovement().length() < drift * 0.3, "secondary action really brakes own boat");
            // The pilot dismounts and is moved to (13, 13), clear of the scenarios that follow.
            pilot.stopRiding();
            pilot.snapTo(f.at.add(13.0, 0.0, 13.0));

            // An ally holding shears who interacts with the player must cut the rope. The hand is
            // emptied afterwards so later interactions carry no item.
            ready(f, 9, "revamp_tirano_conves");
            p.getInventory().setItem(1, new ItemStack(Items.STRING));
            f.cast();
            f.ck(DeckArts.sustained(p), "cuttable rope exists");
            ally.snapTo(f.at.add(1.0, 0.0, 0.0));
            ally.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(
                    ally, InteractionHand.MAIN_HAND, p, p.position()));
            f.ck(!DeckArts.sustained(p), "real shears gesture cuts rope endpoint");
            ally.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);

            // Observation must start busy, then finish within 20 ticks despite a turn to yaw 30
            // and a small move, leaving SP at 120 and a cooldown set.
            ready(f, 9, "revamp_tirano_leitura");
            f.cast();
            f.ck(CoastalNavigation.busy(p), "coastal observation has actual preparation");
            p.setYRot(30.0f);
            p.move(MoverType.SELF, new Vec3(0.1, 0.0, 0.0));
            f.ticks(20);
            f.ck(!CoastalNavigation.busy(p), "moving and turning do not self-cancel");
            f.near(f.sp(), 120.0, "coastal reading no resource cost");
            f.ck(PlayerService.state(p).cooldownRemaining(
                    "revamp_tirano_leitura", f.clock.getGameTime()) > 0, "voluntary refresh recovery");

            // At sequence 7, with no marks stored, the cast must be free and produce no x
            // coordinate. The shift input then records exactly one mark at the player's block x.
            ready(f, 7, "revamp_tirano_navegacao");
            sp = f.sp();
            f.cast();
            f.near(f.sp(), sp, "unknown destination fails free");
            f.ck(!coast(f).has("x"), "cannot invent unobserved destination");
            f.shift();
            CoastalNotes notes = CoastalNotes.read(p);
            f.ck(notes.marks.size() == 1, "Shift physical input records location");
            f.ck(notes.chosen().x() == p.getBlockX(), "mark is actual server coordinate");
            p.snapTo(f.at.add(4.0, 0.0, 4.0));
            f.cast();
            f.ck(coast(f).has("x"), "known destination produces heading data");
            f.near(f.sp(), sp, "self route is free");
            // Clearing the navigation session must keep the notes, because they live under the
            // persistent-data key.
            CoastalNavigation.clear(p);
            f.ck(CoastalNotes.read(p).marks.size() == 1, "notes survive session cleanup");
            // The module is rebound, the cooldown state is saved and 201 ticks pass before the
            // cast, which must then report a heading again.
            f.bind("revamp_tirano_navegacao");
            CharacterState c = PlayerService.state(p);
            c.extendCooldown("revamp_tirano_navegacao", 0);
            PlayerService.save(p, c);
            f.ticks(201);
            f.cast();
            f.ck(coast(f).has("x"), "known route recalculates after actual recovery");
            // Eight marks are taken at x offsets 0, 5, ..., 35. Only six are kept, and index 5 is
            // selected, the newest kept mark.
            for (int i = 0; i < 8; i++) {
                p.snapTo(f.at.add(i * 5, 0.0, 0.0));
                CoastalNotes.read(p).mark(p);
            }
            notes = CoastalNotes.read(p);
            f.ck(notes.marks.size() == 6, "six destination bound");
            f.ck(notes.selected == 5, "bounded newest selection");
            String raw = p.getPersistentData().getStringOr("lotm_coastal_notes_v1", "");
            f.ck(CoastalNotes.parse(raw).marks.size() == 6, "schema round trip");
            // Malformed JSON must read as invalid, and a later shift must leave the stored string
            // exactly as written.
            p.getPersistentData().putString("lotm_coastal_notes_v1", "{invalid");
            f.ck(!CoastalNotes.read(p).valid, "corrupt notes fail closed");
            f.shift();
            f.ck(p.getPersistentData().getStringOr("lotm_coastal_notes_v1", "").equals("{invalid"),
                    "corrupt notes preserved");

            ready(f, 9, "revamp_tirano_leitura");
            f.cast();
            // Denying use permission right after the cast must end the observation within 20 ticks
            // with SP still at 120. Permission is restored at once so later code runs with use
            // allowed.
            WorldService.setUsePermission((who, b) -> false);
            f.ticks(20);
            f.ck(!CoastalNavigation.busy(p), "claim change cancels unpaid observation");
            f.near(f.sp(), 120.0, "denied observation no charge");
            WorldService.setUsePermission((who, b) -> true);

            // The 3 matches the three module ids gated at the start.
            report(f, "coastal-deck", 3);
            return f.checks;
        }
    }

    /**
     * The private constructor prevents instances.
     */
    private CoastalDeckSmoke() {
    }
}
