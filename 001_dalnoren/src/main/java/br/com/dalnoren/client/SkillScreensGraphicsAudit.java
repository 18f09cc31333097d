/*
 * Runs an automated client-side render test that walks a fixed list of screen cases, one per step,
 * from the per-frame render event. For each case it resets the fixture player on the integrated
 * server thread and applies the case's server-side setup. It then waits until the client snapshot
 * shows the expected pathway and sequence, holds the expected screen open for several frames, runs
 * the case's client checks and may grab a screenshot. Progress lives in static fields shared by
 * the render thread and the queued server task, and a JSON report is rewritten at startup, before
 * each case, and on pass or failure.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.artifact.ArtifactWorkshopMenu;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.BioCreature;
import br.com.dalnoren.revamp.BiologicalLab;
import br.com.dalnoren.revamp.BiologicalLabMenu;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.InteractionMenus;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.ShepherdArts;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;

/** Opt-in graphics regression for the client skill and container screens. */
final class SkillScreensGraphicsAudit {
    /**
     * One case: id names the result and screenshot, path is the pathway given to the player,
     * prepare runs on the server thread, screen is the class to wait for (null accepts any
     * screen), opened runs once it appears, verify runs after the frame hold, and origin is copied
     * into the result.
     */
    private record Case(String id, String path, Consumer<ServerPlayer> prepare,
                        Class<? extends Screen> screen, Consumer<Minecraft> opened,
                        Consumer<Minecraft> verify, boolean screenshot, String origin) { }

    /**
     * Filled once by cases() during register; frame walks it in order using index.
     */
    private static final List<Case> CASES = new ArrayList<>();
    /**
     * One PASS entry per finished case, embedded in every report write.
     */
    private static final JsonArray RESULTS = new JsonArray();
    /**
     * Position of the current case; reaching CASES.size() ends the run with PASS.
     */
    private static int index;
    /**
     * 0 queues server preparation, 1 waits for the snapshot and screen, 2 counts render frames and
     * then verifies.
     */
    private static int phase;
    /**
     * Frames for the current case only, reset to zero when phase 2 begins.
     */
    private static int frames;
    /**
     * Incremented by every check call, including the one that throws.
     */
    private static int checks;
    /**
     * Render frames counted across all cases, reported as actualRenderedFrames.
     */
    private static int renderedFrames;
    /**
     * Time of the first handled frame; zero means the run has not started, which the ten-minute
     * limit relies on.
     */
    private static long started;
    private static long queuedAt;
    private static long screenAt;
    /**
     * Written by the server-thread task and read by the render thread, so both outcome flags are
     * volatile.
     */
    private static volatile boolean prepared;
    private static volatile Throwable serverFailure;
    private static boolean initialized;
    private static boolean finished;
    private static boolean detachedCameraVerified;
    /**
     * Screen instance captured when phase 2 begins; every later frame of the case must still show
     * this same instance.
     */
    private static Screen expected;

    /**
     * Both conditions are needed: the system property must be true and the game directory must
     * equal one of two fixed subdirectories; both sides are absolute and normalized so equivalent
     * spellings compare equal.
     */
    static boolean enabled() {
        if (!Boolean.getBoolean("lotm.skillScreensAudit")) return false;
        // Runs only inside the two dedicated audit game directories.
        Path actual = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        Path base = Path.of("E:/AI/MinecraftAgentStation/experiments/skill-screens-0797");
        return actual.equals(base.resolve("vanilla").toAbsolutePath().normalize())
                || actual.equals(base.resolve("iris-on").toAbsolutePath().normalize());
    }

    /**
     * The case list is built before the listener is added, so frame never sees a partial list.
     */
    static void register() {
        if (!enabled()) return;
        cases();
        System.out.println("SKILL_SCREENS_AUDIT registered cases=" + CASES.size());
        NeoForge.EVENT_BUS.addListener(SkillScreensGraphicsAudit::frame);
    }

    /**
     * Throwing on false lets the frame handler's catch record the detail text as the run's
     * failure.
     */
    private static void check(boolean value, String detail) {
        checks++;
        if (!value) throw new IllegalStateException(detail);
    }

    /**
     * Only the object's own class is searched, so a field declared in a superclass fails with
     * IllegalStateException carrying the field name.
     */
    private static Object field(Object object, String name) {
        try {
            var f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /**
     * Same lookup rule as field: only the runtime class's own declared fields, with reflective
     * errors wrapped under the field name.
     */
    private static void set(Object object, String name, Object value) {
        try {
            var f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name, e);
        }
    }

    /**
     * A preview counts as detached when it exists, has a negative id that reads the same twice,
     * cannot be found by id in the client level, and still reports that level as its own.
     */
    private static void detached(Entity entity, Minecraft mc) {
        check(entity != null, "Preview was constructed by actual screen extraction");
        int id = entity.getId();
        check(id < 0, "Preview has a detached negative identity");
        check(entity.getId() == id, "Identity stays stable");
        check(mc.level.getEntity(id) == null, "Preview was not inserted into the client world");
        check(entity.level() == mc.level, "Preview belongs to the current client level");
    }

    /**
     * Builds an invisible armor stand at the player's position with zero pitch, then drives a
     * fresh Camera through update and render-state extraction with it; it checks that the gameplay
     * camera entity is unchanged and repeats the detached check afterwards to show extraction did
     * not add the stand to the world.
     */
    private static void detachedCamera(Minecraft mc) {
        Entity prior = mc.getCameraEntity();
        ArmorStand stand = DetachedClientEntities.create(
                new ArmorStand(EntityTypes.ARMOR_STAND, mc.level));
        stand.setInvisible(true);
        stand.snapTo(mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                mc.player.getYRot(), 0f);
        detached(stand, mc);
        check(mc.getEntityRenderDispatcher().extractEntity(stand, 0f) != null,
                "Native dispatcher extracts detached visor ArmorStand without accessing an unassigned ID");

        Camera camera = new Camera();
        camera.setLevel(mc.level);
        camera.setEntity(stand);
        camera.update(mc.getDeltaTracker());
        CameraRenderState state = new CameraRenderState();
        camera.extractRenderState(state, mc.getDeltaTracker());
        check(camera.entity() == stand && state.initialized,
                "Native detached-camera extraction succeeds");
        check(mc.getCameraEntity() == prior,
                "Detached-camera probe preserves the gameplay camera");
        detached(stand, mc);
        detachedCameraVerified = true;
    }
    /**
     * Loop values are copied into effectively final locals because the lambdas capture them. Case
     * count is 3 lab cases, 3 roster cases, 4 divination, 3 occult, one per distinct pathway, 3
     * single cases, and one per module id.
     */
    private static void cases() {
        Consumer<Minecraft> none = mc -> { };
        // n serves both as the lab button offset and as an index into BiologicalLab.RECIPES, so at
        // least three recipes must exist.
        for (int n = 0; n < 3; n++) {
            final int variant = n;
            CASES.add(new Case("biology-lab-" + n, "mother", p -> {
                CharacterState state = PlayerService.state(p);
                state.bind(0, 0, "revamp_mother_hibridos");
                PlayerService.save(p, state);
                PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
                check(p.containerMenu instanceof BiologicalLabMenu, "Biology hotbar action opened native menu");
                BiologicalLabMenu menu = (BiologicalLabMenu) p.containerMenu;
                // Button id is 100 plus the variant; for variant 2 the server receives 102 and the
                // client check later expects selected() to be 2 after container data sync.
                check(menu.clickMenuButton(p, 100 + variant), "Native recipe selection accepted");
                menu.broadcastChanges();
            }, BiologicalLabScreen.class, none, mc -> {
                BiologicalLabScreen screen = (BiologicalLabScreen) mc.gui.screen();
                check(((BiologicalLabMenu) screen.getMenu()).selected() == variant,
                        "Recipe selection crossed the container data transport");
                detached((Entity) field(screen, "preview"), mc);
            }, true, "native hotbar action / container packets"));

            String recipe = BiologicalLab.RECIPES.get(n).id();
            // Opens a contextual menu with a single summon choice whose callback does nothing, so
            // only rendering and the preview entity are tested.
            CASES.add(new Case("biology-roster-" + recipe, "mother", p -> InteractionMenus.open(p,
                    "lotm.interactive.bio." + recipe, "lotm.interactive.bio.help",
                    List.of(new InteractionMenus.Choice("act", "lotm.interactive.bio.summon",
                            "lotm.interactive.bio.help", true)), v -> { }),
                    InteractionScreen.class, none,
                    mc -> detached((Entity) field(mc.gui.screen(), "preview"), mc),
                    true, "native contextual packet / fixture-owned choice"));
        }

        // Every category gets the same seeded state: one mob, one ore and the player itself as a
        // met entry. The opened step writes the screen's private category field and reruns init at
        // the current scaled size so the layout is rebuilt for that category.
        for (String category : List.of("players", "mobs", "ingredients", "ores")) {
            CASES.add(new Case("divination-" + category, "fool", p -> {
                OccultState s = OccultService.state(p);
                s.discoverMob("minecraft:zombie");
                s.discoverOre("minecraft:diamond_ore");
                s.meet(p.getUUID(), p.getName().getString());
                OccultService.save(p, s);
                OccultService.sync(p, true, "divination");
            }, OccultScreen.class, mc -> {
                Screen screen = mc.gui.screen();
                set(screen, "category", category);
                screen.init(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }, mc -> check(OccultClient.data().has(category),
                    "Native divination category available: " + category),
                    true, "native occult snapshot / category selection"));
        }

        for (String mode : List.of("history", "soul", "characteristic")) {
            CASES.add(new Case("occult-" + mode, "fool", p -> {
                // A fool characteristic at sequence 5 is placed in the main hand before the
                // snapshot is sent in the given mode.
                p.setItemInHand(InteractionHand.MAIN_HAND, OccultContent.characteristic("fool", 5));
                OccultService.sync(p, true, mode);
            }, OccultScreen.class, none, none, true,
                    "native occult snapshot / empty-history-or-target state"));
        }

        // One workshop case per distinct pathway, sorted; only the paragon case takes a
        // screenshot.
        List<String> paths = RevampModules.ids().stream()
                .map(id -> RevampModules.get(id).design().pathway()).distinct().sorted().toList();
        for (String path : paths) {
            CASES.add(new Case("artifact-workshop-" + path, "paragon", p -> {
                ArtifactWorkshop.open(p);
                check(p.containerMenu instanceof ArtifactWorkshopMenu, "Workshop opened");
                ArtifactWorkshopMenu menu = (ArtifactWorkshopMenu) p.containerMenu;
                // Slot 0 gets a characteristic of that pathway at sequence 5; broadcastChanges
                // pushes it to the client so verify can see a non-empty characteristic and recipe
                // options.
                menu.getSlot(0).set(OccultContent.characteristic(path, 5));
                menu.broadcastChanges();
            }, ArtifactWorkshopScreen.class, none, mc -> {
                ArtifactWorkshopMenu menu = (ArtifactWorkshopMenu) ((ArtifactWorkshopScreen) mc.gui.screen()).getMenu();
                check(!menu.characteristic().isEmpty(), "Physical characteristic transported");
                check(!menu.options().isEmpty(), "Workshop offers actual skills for " + path);
            }, path.equals("paragon"), "native workshop / physical input / actual recipe options"));
        }

        CASES.add(new Case("infected-empty-roster", "fool",
                p -> InfectedControl.secondary(p, "revamp_fool_fios"), InfectedScreen.class,
                none, none, true, "native owned-body menu"));
        CASES.add(new Case("shepherd-empty-roster", "hanged_man", ShepherdArts::open,
                ShepherdScreen.class, none, none, true, "native soul archive menu"));

        CASES.add(new Case("notary-populated", "sun", p -> LotmNetwork.sendNotary(p, notary()),
                NotaryScreen.class, none, none, true,
                "native packet / synthetic bounded quote for rendering only"));

        // One render-only case per module id; screen is null so phase 1 accepts the current screen
        // and opened checks the snapshot before opening the detail screen itself. Screenshots are
        // taken for two ids only.
        for (String id : RevampModules.ids().stream().sorted().toList()) {
            String path = RevampModules.get(id).design().pathway();
            // The client snapshot keys abilities by this canonical id, derived from the admin
            // state for the module's pathway and sequence.
            String visibleId = RevampModules.canonical(CharacterState
                    .adminSequence(path, RevampModules.get(id).sequence()), id);
            CASES.add(new Case("ability-detail-" + id, path, p -> { }, null, mc -> {
                var ability = LotmClient.state().ability(visibleId);
                check(ability != null, "Actual player snapshot contains " + id + " as " + visibleId);
                check(ability.implemented(), "Registered executor advertised for " + id);
                check(!L10n.string(ability.name()).contains("lotm.revamp."),
                        "Localized ability title " + id);
                check(!L10n.string(ability.description())
                        .contains("lotm.revamp."), "Localized ability description " + id);
                mc.gui.setScreen(new AbilityDetailScreen(visibleId, null));
            }, mc -> check(mc.gui.screen() instanceof AbilityDetailScreen,
                    "Native ability detail render"), id.equals("revamp_door_passagem")
                    || id.equals("revamp_mother_hibridos"),
                    "native server snapshot / render-only, not a gameplay cast"));
        }
    }

    /**
     * Builds a one-row notary payload with a fresh random nonce on each call.
     */
    private static String notary() {
        JsonObject data = new JsonObject();
        data.addProperty("nonce", UUID.randomUUID().toString());
        data.addProperty("selected", "fixture");
        data.addProperty("mode", "EFFICACY");
        data.addProperty("cooldown", 0);
        data.addProperty("cost", 12);
        JsonArray rows = new JsonArray();
        JsonObject row = new JsonObject();
        row.addProperty("key", "fixture");
        row.addProperty("ability", "revamp_door_passagem");
        row.addProperty("actor", "Isolated render fixture");
        row.addProperty("stage", "PREPARED");
        row.addProperty("efficacy", true);
        row.addProperty("duration", true);
        row.addProperty("damage", 8);
        row.addProperty("boostedDamage", 10);
        row.addProperty("extraTicks", 40);
        rows.add(row);
        data.add("rows", rows);
        return data.toString();
    }

    /**
     * Runs on the render thread: clears the outcome flags, closes the client screen, and refuses
     * to continue unless an integrated server exists and its world root is saves/SkillRegression
     * under the game directory.
     */
    private static void prepare(Minecraft mc, Case test) {
        prepared = false;
        serverFailure = null;
        queuedAt = System.nanoTime();
        expected = null;
        mc.gui.setScreen(null);
        IntegratedServer server = mc.getSingleplayerServer();
        check(server != null, "Fixture requires a disposable integrated server");
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        check(world.equals(mc.gameDirectory.toPath().resolve("saves/SkillRegression")
                .toAbsolutePath().normalize()), "Only the disposable SkillRegression world may be changed: " + world);
        UUID uuid = mc.player.getUUID();
        // The task runs later on the server thread; its exceptions are stored in serverFailure
        // because they would otherwise never reach frame.
        server.execute(() -> {
            try {
                ServerPlayer p = server.getPlayerList().getPlayer(uuid);
                if (p == null) throw new IllegalStateException("Fixture player disconnected");
                p.closeContainer();
                RevampRuntime.clear(p);
                SkillFeedback.clear(p);
                p.setGameMode(GameType.CREATIVE);
                p.setShiftKeyDown(false);
                // The first case builds a stone floor with clear air above it.
                if (index == 0) for (BlockPos at : BlockPos.betweenClosed(-4, 95, -4, 4, 99, 4))
                    p.level().setBlock(at, (at.getY() == 95 ? Blocks.SMOOTH_STONE : Blocks.AIR)
                            .defaultBlockState(), 3);
                // Every case places the player just above the floor at y 95, facing yaw and pitch
                // zero.
                p.teleportTo(p.level(), 0.5, 96.0, 0.5, Set.of(), 0f, 0f, true);
                // Ability-detail cases use the module's own sequence; all others use 5. frame
                // computes the same rank in phase 1 and waits for it, so both formulas must match.
                int rank = test.id().startsWith("ability-detail-")
                        ? RevampModules.get(test.id().substring("ability-detail-".length())).sequence() : 5;
                // Each case starts from a fresh admin character state and an empty occult state
                // before its own prepare step runs.
                PlayerService.save(p, CharacterState.adminSequence(test.path(), rank));
                OccultService.save(p, new OccultState());
                test.prepare().accept(p);
                // Syncing after prepare sends the final state, which is what phase 1 waits for on
                // the client.
                PlayerService.sync(p, "");
                prepared = true;
            } catch (Throwable failure) {
                serverFailure = failure;
            }
        });
    }

    /**
     * Overwrites skill-screens-graphics.json in the game directory as pretty-printed JSON;
     * currentCase becomes complete once index passes the last case, and any write error is wrapped
     * and thrown.
     */
    private static void report(String status, String failure) {
        try {
            JsonObject out = new JsonObject();
            out.addProperty("status", status);
            out.addProperty("checks", checks);
            out.addProperty("casesPlanned", CASES.size());
            out.addProperty("casesRendered", RESULTS.size());
            out.addProperty("revampAbilityDetailsPlanned", RevampModules.ids().size());
            out.addProperty("currentCase", index < CASES.size() ? CASES.get(index).id() : "complete");
            out.addProperty("actualClientWindow", true);
            out.addProperty("actualRenderedFrames", renderedFrames);
            out.addProperty("nativeDetachedArmorStandCameraExtraction",
                    detachedCameraVerified);
            out.addProperty("foregroundVisorActivationTested", false);
            out.addProperty("iris", PortalRenderPolicy.loaded("iris"));
            out.addProperty("shadersActive", PortalIrisBridge.shaders());
            out.addProperty("allGameplaySkillsProven", false);
            out.addProperty("scope", "Actual native screen rendering, entity preview identities, transport and per-skill detail snapshots. Combat, connected multiplayer and all gameplay actions require separate server/client fixtures.");
            out.addProperty("failure", failure);
            out.add("cases", RESULTS);
            Path target = Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("skill-screens-graphics.json");
            Files.writeString(target, new GsonBuilder().setPrettyPrinting().create().toJson(out));
        } catch (Exception e) {
            throw new IllegalStateException("Writing graphical regression report", e);
        }
    }

    /**
     * Advances at most one step per rendered frame, so all case work happens between frames on the
     * render thread.
     */
    private static void frame(RenderFrameEvent.Post event) {
        if (finished) return;
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        if (started == 0) started = now;
        try {
            // Whole run is limited to ten minutes.
            if (now - started > 600_000_000_000L) throw new IllegalStateException("Skill screen fixture timeout");
            // Until a world and player exist, presses only buttons whose English labels match
            // exactly, so other languages will stall until the ten-minute limit.
            if (mc.level == null || mc.player == null) {
                // Click through the startup warnings until the fixture world is loaded.
                if (mc.gui.screen() instanceof BackupConfirmScreen confirm) {
                    for (var child : confirm.children()) if (child instanceof Button b && b.active
                            && b.getMessage().getString().equals("I Know What I'm Doing!")) {
                        b.onPress(null);
                        return;
                    }
                }
                if (mc.gui.screen() instanceof LoadingErrorScreen warning) {
                    for (var child : warning.children()) if (child instanceof Button b && b.active
                            && b.getMessage().getString().equals("Proceed to main menu")) {
                        b.onPress(null);
                        return;
                    }
                    return;
                }
                return;
            }
            // Waits while an overlay is shown so cases do not start during loading.
            if (mc.gui.overlay() != null) return;
            // One-time startup probes: a normally built BioCreature must fail getId with the
            // unassigned-ID message, then two detached instances must pass the detached check,
            // have distinct ids and be extractable, then the camera probe runs.
            if (!initialized) {
                initialized = true;
                mc.options.pauseOnLostFocus = false;
                boolean nativeGuard = false;
                try {
                    new BioCreature(BioCreature.TYPE.get(), mc.level).getId();
                } catch (IllegalStateException expectedGuard) {
                    nativeGuard = expectedGuard.getMessage().contains("before ID assignment");
                }
                check(nativeGuard,
                        "Native unassigned entity regression precondition reproduced");
                BioCreature a = DetachedClientEntities.create(new BioCreature(BioCreature.TYPE.get(), mc.level));
                BioCreature b = DetachedClientEntities.create(new BioCreature(BioCreature.TYPE.get(), mc.level));
                detached(a, mc);
                detached(b, mc);
                check(a.getId() != b.getId(), "Detached IDs are unique");
                check(mc.getEntityRenderDispatcher().extractEntity(a, 0f) != null,
                        "Native dispatcher extracts detached BioCreature");
                detachedCamera(mc);
                report("RUNNING", "");
            }
            // All cases passed: write PASS, close the screen and stop the client.
            if (index == CASES.size()) {
                finished = true;
                report("PASS", "");
                mc.gui.setScreen(null);
                mc.stop();
                return;
            }
            Case test = CASES.get(index);
            // Phase 0 writes a RUNNING report and queues preparation; the next frame moves to the
            // waiting phase.
            if (phase == 0) {
                report("RUNNING", "");
                prepare(mc, test);
                phase = 1;
                return;
            }
            // Checked on every frame after phase 0, so a server-side failure ends the run at once.
            if (serverFailure != null) throw new IllegalStateException("Server preparation failed", serverFailure);
            if (phase == 1) {
                // Each case has 30 seconds from queuing to reach its screen.
                if (now - queuedAt > 30_000_000_000L) throw new IllegalStateException("Skill menu/snapshot timeout " + test.id());
                int rank = test.id().startsWith("ability-detail-")
                        ? RevampModules.get(test.id().substring("ability-detail-".length())).sequence() : 5;
                // Waits until the server task finished and the snapshot shows the rank and the
                // pathway's display name; for a module at sequence 3, phase 1 spins until sequence
                // reads 3.
                if (!prepared || LotmClient.state().sequence != rank
                        || !LotmClient.state().pathway.equals(Catalog.INSTANCE.pathway(test.path()).name())) return;
                if (test.screen() == null || test.screen().isInstance(mc.gui.screen())) {
                    test.opened().accept(mc);
                    expected = mc.gui.screen();
                    check(expected != null, "Screen reached: " + test.id());
                    phase = 2;
                    frames = 0;
                    screenAt = now;
                }
                return;
            }
            // The screen instance must not change or close during the hold.
            check(mc.gui.screen() == expected, "Expected screen remains open through actual render frames: " + test.id());
            frames++;
            renderedFrames++;
            // Keep the screen up for at least 8 frames and 160 ms before verifying.
            if (frames < 8 || now - screenAt < 160_000_000L) return;
            test.verify().accept(mc);
            if (test.screenshot()) Screenshot.grab(mc.gameDirectory, "skill-screen-" + test.id() + ".png",
                    mc.gameRenderer.mainRenderTarget(), 1, image -> { });
            JsonObject result = new JsonObject();
            result.addProperty("case", test.id());
            result.addProperty("status", "PASS");
            result.addProperty("renderedFrames", frames);
            result.addProperty("screen", expected.getClass().getSimpleName());
            result.addProperty("origin", test.origin());
            RESULTS.add(result);
            // Resetting phase to 0 makes the next frame prepare the next case; progress is printed
            // every 25 cases.
            index++;
            phase = 0;
            if (index % 25 == 0) System.out.println("SKILL_SCREENS_AUDIT rendered=" + index + "/" + CASES.size());
        } catch (Throwable failure) {
            finished = true;
            report("FAIL", failure.toString());
            throw new IllegalStateException("Skill screen graphics regression " + (index < CASES.size() ? CASES.get(index).id() : "startup"), failure);
        }
    }

    /**
     * Static-only class; never instantiated.
     */
    private SkillScreensGraphicsAudit() { }
}
