/*
 * Runs an automated check of every registered revamp module in each of three locales, inside a
 * live client with an integrated server. A client tick listener drives a per-module state machine.
 * It asks the server thread to rebuild the fixture player at the module's pathway and sequence,
 * then waits for the synced snapshot. It then opens the native detail screen and counts the frames
 * in which it was drawn. In the first locale only, it also feeds synthetic skill cues and
 * particles and waits for world frames. A render listener counts frames for the tick side through
 * shared static fields, and passed cases build up in CASES, which is written to a JSON report
 * while the run is in progress, on pass and on failure.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.ClientAuditSupport;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;

/** Boots the real client, displays synthetic in-world receipts and checks every registered native detail page. */
final class RevampGraphicsAudit {
    /**
     * Sorted so that case order and the module index used in screenshot names come out the same on
     * every run.
     */
    private static final List<String> IDS = RevampModules.ids().stream().sorted().toList();
    private static final List<String> LOCALES = List.of("en_us", "pt_br", "zh_cn");
    /**
     * One row per locale and module pair that reached the end of step 4, in run order.
     */
    private static final JsonArray CASES = new JsonArray();

    /**
     * Index into LOCALES. It only advances after every module in that locale has passed, so it
     * also serves as the completed-locale count in the report.
     */
    private static int locale;
    private static int index;
    /**
     * Step 0 prepares the server fixture, 1 waits for the snapshot and opens the screen, 2 waits
     * for screen frames, 3 queues particles, and 4 records the case.
     */
    private static int step;
    /**
     * Ticks to skip before the next step. Once the run has started, every tick decrements it
     * through the wait-- > 0 test.
     */
    private static int wait;
    private static int checks;
    private static int cosmeticCases;
    private static int screenFrames;
    private static int renderFrames;
    private static int worldStartFrame;
    /**
     * Incremented for every synthetic ActionVisual and particle action, so each one gets a
     * distinct serial.
     */
    private static long serial = 1_000_000L;
    private static boolean started;
    private static boolean loading, finished;
    /**
     * Written on the server thread by prepare and polled on the client thread in step 1, hence
     * volatile. preparationFailure crosses threads the same way.
     */
    private static volatile String prepared = "";
    private static String last = "";
    /**
     * Start time in nanoseconds for the 30-second timeouts in steps 1, 2 and 4.
     */
    private static long queuedAt;
    private static int startupTicks;
    private static volatile Throwable preparationFailure;
    private static AbilityDetailScreen expectedScreen;
    private static JsonObject pendingCase;

    /**
     * With ClientAuditSupport disabled no listener is added, and the client runs without any audit
     * behaviour.
     */
    static void register() {
        if (ClientAuditSupport.enabled()) {
            NeoForge.EVENT_BUS.addListener(RevampGraphicsAudit::tick);
            NeoForge.EVENT_BUS.addListener(RevampGraphicsAudit::rendered);
        }
    }

    /**
     * Counts every frame until the run finishes. screenFrames only grows while the current screen
     * is the exact instance opened in screen(), which proves that screen was drawn.
     */
    private static void rendered(RenderFrameEvent.Post event) {
        if (!finished) {
            renderFrames++;
            if (expectedScreen != null && Minecraft.getInstance().gui.screen() == expectedScreen) {
                screenFrames++;
            }
        }
    }

    /**
     * Resolves a module id to the skill id the player actually sees, using the admin character
     * state for the module's pathway and sequence. Several modules can resolve to the same visible
     * id.
     */
    private static String canonical(String id) {
        RevampModules.Definition d = RevampModules.get(id);
        return RevampModules.canonical(CharacterState.adminSequence(d.design().pathway(), d.sequence()), id);
    }

    /**
     * Counts every assertion, including the one that fails, then throws with the reason. The catch
     * in tick turns that into fail().
     */
    private static void ck(boolean value, String why) { checks++; if (!value) throw new IllegalStateException(why); }

    /**
     * Overwrites the same report file on each call with the full cumulative CASES array. Any write
     * error becomes an IllegalStateException.
     */
    private static void report(String status, String failure) {
        try {
            JsonObject r = new JsonObject();
            r.addProperty("status", status); r.addProperty("checks", checks);
            r.addProperty("modules", IDS.size()); r.addProperty("localesCompleted", locale);
            r.addProperty("lastCase", last); r.addProperty("failure", failure);
            r.addProperty("actualClientWindow", true); r.addProperty("actualRenderFrames", renderFrames);
            r.addProperty("nativeParticleEngine", true); r.addProperty("serverSnapshotTransport", true);
            r.addProperty("syntheticVisualReceipts", true);
            r.addProperty("cosmeticCases", cosmeticCases); r.addProperty("visualProfilesPerCosmeticCase", ActionVisual.Profile.values().length);
            // The number of distinct visible ids. It is smaller than modules whenever modules
            // share a canonical skill.
            r.addProperty("canonicalVisibleIds", IDS.stream().map(RevampGraphicsAudit::canonical).distinct().count());
            r.addProperty("allGameplaySkillsProven", false);
            r.addProperty("scope", "Every registered definition mapped to its actual visible canonical skill, native detail screen in all three locales, plus synthetic receipts and native particle rendering. This does not execute every skill's gameplay action.");
            r.add("cases", CASES);
            Path p = Path.of("build-reports/0731/graphics-client.json"); Files.createDirectories(p.getParent());
            Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(r));
        } catch (Exception e) { throw new IllegalStateException("Unable to write client regression report", e); }
    }

    /**
     * Sets loading so that tick does nothing while resource packs reload. On completion, back on
     * the client thread, a reload error ends the run through fail; otherwise loading clears and 30
     * ticks are skipped before the next case.
     */
    private static void language(Minecraft mc) {
        loading = true; mc.gui.setScreen(null); mc.getLanguageManager().setSelected(LOCALES.get(locale));
        mc.options.languageCode = LOCALES.get(locale);
        mc.reloadResourcePacks().whenComplete((v, error) -> mc.execute(() -> { if (error != null) fail(error); loading = false; wait = 30; }));
    }

    /**
     * Sets finished before reporting, so both listeners go idle, then rethrows with the label of
     * the last case.
     */
    private static void fail(Throwable error) { finished = true; report("FAIL", error.toString());
        throw new IllegalStateException("Graphical regression case " + last, error); }

    /**
     * Resets the shared result fields on the client thread before queuing the work on the server
     * thread. Step 1 then polls prepared, and tick checks preparationFailure on every tick.
     */
    private static void prepare(Minecraft mc, String id) {
        prepared = ""; preparationFailure = null; queuedAt = System.nanoTime();
        IntegratedServer server = mc.getSingleplayerServer(); ck(server != null, "isolated integrated server is required");
        UUID uuid = mc.player.getUUID();
        server.execute(() -> { try {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid); if (p == null) throw new IllegalStateException("Fixture player disconnected");
            // Clears runtime, feedback and any open container so nothing from the previous module
            // carries into this case.
            p.closeContainer(); RevampRuntime.clear(p); SkillFeedback.clear(p); RevampModules.Definition d = RevampModules.get(id);
            p.setGameMode(GameType.CREATIVE);
            // Saves the admin state first, then reads it back before binding the visible skill to
            // slot 0,0, but only if it is bindable.
            PlayerService.save(p, CharacterState.adminSequence(d.design().pathway(), d.sequence()));
            CharacterState c = PlayerService.state(p); String visible = canonical(id);
            if (PowerDefinitions.bindable(visible)) c.bind(0, 0, visible);
            // prepared is set last, after sync is issued, so step 1 only sees this id once every
            // save has run.
            PlayerService.save(p, c); OccultService.save(p, new OccultState()); PlayerService.sync(p, ""); prepared = id;
        } catch (Throwable failure) { preparationFailure = failure; } });
    }

    /**
     * Sends one cast cue per visual profile plus a single impact cue. All of them run from one
     * block above the player's feet to a point three blocks along the look direction, over game
     * ticks now+2 to now+4.
     */
    private static void receipts(Minecraft mc, String id) {
        // For example, a player at (0,64,0) looking along +X gives p = (3,64,0), and the cue
        // target is then (3,65,0).
        long now = mc.level.getGameTime(); Vec3 p = mc.player.position().add(mc.player.getLookAngle().scale(3));
        ActionVisual.Point from = new ActionVisual.Point(mc.player.getX(), mc.player.getY() + 1, mc.player.getZ());
        ActionVisual.Point to = new ActionVisual.Point(p.x, p.y + 1, p.z);
        for (ActionVisual.Profile profile : ActionVisual.Profile.values()) { ActionVisual a = new ActionVisual(serial++, 0, mc.player.getUUID(), mc.level.dimension().identifier().toString(), profile, now + 2, now + 4, from, to, 0xDAB66F); LotmNetwork.SkillCue cue = new LotmNetwork.SkillCue(id, "cast", "lotm.revamp.controls", 8, a, true); ClientSkillEffects.receive(cue); }
        ActionVisual a = new ActionVisual(serial++, 0, mc.player.getUUID(), mc.level.dimension().identifier().toString(), ActionVisual.Profile.IMPACT, now + 2, now + 4, from, to, 0xDAB66F); ClientSkillEffects.receive(new LotmNetwork.SkillCue(id, "impact", "lotm.revamp.cost_units", 0, a, true));
    }

    /**
     * Checks the real snapshot entry and the localized text, opens the screen, resets screenFrames
     * and the timeout clock, and leaves the report row in pendingCase for step 4 to complete.
     */
    private static void screen(Minecraft mc, String id) throws Exception {
        ClientSnapshot state = LotmClient.state(); String visible = canonical(id); ClientSnapshot.Ability ability = state.ability(visible);
        ck(ability != null, "real snapshot contains " + id + " as " + visible); ck(ability.implemented(), "snapshot declares registered executor " + visible);
        RevampModules.Definition d = RevampModules.get(id); String name = L10n.string(ability.name()); String description = L10n.string(ability.description());
        // The name is checked for any "lotm." prefix, but the description only for "lotm.revamp."
        // keys.
        ck(!name.contains("lotm.") && !description.contains("lotm.revamp."), "no raw language keys on actual client " + id);
        ck(!name.isBlank() && !description.isBlank(), "nonblank native client title and description");
        // Wraps the description at a width of 350 and needs at least one line.
        ck(mc.font.width(name) > 0 && mc.font.split(Component.literal(description), 350).size() > 0, "native font lays out localized title and description");
        expectedScreen = new AbilityDetailScreen(visible, null); screenFrames = 0; queuedAt = System.nanoTime(); mc.gui.setScreen(expectedScreen);
        JsonObject row = new JsonObject(); row.addProperty("id", id); row.addProperty("visibleId", visible); row.addProperty("canonicalAlias", !id.equals(visible)); row.addProperty("locale", LOCALES.get(locale)); row.addProperty("name", name); row.addProperty("description", description); row.addProperty("snapshotCost", ability.cost()); row.addProperty("sequence", d.sequence()); row.addProperty("screen", "AbilityDetailScreen"); pendingCase = row;
    }

    private static void tick(ClientTickEvent.Post event) {
        if (finished || loading) return;
        Minecraft mc = Minecraft.getInstance();
        // Until a world exists, the run clicks startup confirmation buttons found by their English
        // label. Every 200 such ticks it writes a WAITING_FOR_WORLD report and a screenshot.
        if (mc.level == null || mc.player == null) {
            // Accept the startup confirmations so the fixture can reach a world with no user input.
            if (mc.gui.screen() instanceof BackupConfirmScreen backupWarning) {
                for (GuiEventListener child : backupWarning.children()) if (child instanceof Button button && button.active && button.getMessage().getString().equals("I Know What I'm Doing!")) { button.onPress(null); return; }
            }
            if (mc.gui.screen() instanceof LoadingErrorScreen loadingWarning) {
                for (GuiEventListener child : loadingWarning.children()) if (child instanceof Button button && button.active && button.getMessage().getString().equals("Proceed to main menu")) { button.onPress(null); return; }
            }
            if (++startupTicks % 200 == 0) { last = "startup/" + (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName()); report("WAITING_FOR_WORLD", ""); Screenshot.grab(mc.gameDirectory, "audit-startup.png", mc.gameRenderer.mainRenderTarget(), 1, component -> {}); }
            return;
        }
        // Nothing advances while an overlay is shown.
        if (mc.gui.overlay() != null) return;
        try {
            // Runs once when the world is first ready. Disabling pause on focus loss keeps ticks
            // flowing when the window is unfocused, and the first language switch starts locale 0.
            if (!started) { started = true; mc.options.pauseOnLostFocus = false; mc.getWindow().setTitle("LotM - disposable skill rendering regression 0.79.6"); language(mc); return; }
            // Once every locale is done, the run writes PASS and stops the client.
            if (wait-- > 0) return; if (locale >= LOCALES.size()) { finished = true; report("PASS", ""); mc.gui.setScreen(null); mc.stop(); return; }
            // A server-side preparation error is checked on every tick, so it fails the current
            // case.
            String id = IDS.get(index); last = LOCALES.get(locale) + "/" + id; if (preparationFailure != null) throw new IllegalStateException("Server fixture preparation failed", preparationFailure);
            // wait = 1 gives the server thread at least a tick before polling begins.
            if (step == 0) { mc.gui.setScreen(null); prepare(mc, id); step = 1; wait = 1; return; }
            // Ready only when the server has marked this id prepared, the snapshot's sequence and
            // pathway name match the definition, and the visible ability is present. Otherwise it
            // times out after 30_000_000_000 ns, which is 30 s.
            if (step == 1) { RevampModules.Definition definition = RevampModules.get(id); ClientSnapshot snapshot = LotmClient.state(); if (prepared.equals(id) && snapshot.sequence == definition.sequence() && snapshot.pathway.equals(Catalog.INSTANCE.pathway(definition.design().pathway()).name()) && snapshot.ability(canonical(id)) != null) { screen(mc, id); step = 2; wait = 2; } else if (System.nanoTime() - queuedAt > 30_000_000_000L) throw new IllegalStateException("snapshot timeout " + last + " canonical=" + canonical(id)); return; }
            // Needs at least two frames of the open detail screen. It takes a screenshot for
            // modules 0, 50, 100 and so on. Locales after the first skip the cosmetic steps and
            // jump to step 4.
            if (step == 2) { ck(mc.gui.screen() == expectedScreen, "Native detail remains open " + last); if (screenFrames < 2) { if (System.nanoTime() - queuedAt > 30_000_000_000L) throw new IllegalStateException("No actual detail screen frames " + last); return; } pendingCase.addProperty("screenRenderFrames", screenFrames); if (index % 50 == 0) Screenshot.grab(mc.gameDirectory, "audit-" + LOCALES.get(locale) + "-" + index + ".png", mc.gameRenderer.mainRenderTarget(), 1, component -> {}); expectedScreen = null; mc.gui.setScreen(null); if (locale > 0) { step = 4; wait = 0; return; }
                // The 8-tick wait covers the cues' now+2 to now+4 window.
                ClientActionEffects.reset(); receipts(mc, id); step = 3; wait = 8; return; }
            // Emits one particle action per profile at a point offset by one block on each axis.
            // It then records the frame count that step 4 measures from.
            if (step == 3) { for (ActionVisual.Profile profile : ActionVisual.Profile.values()) { ActionVisual.Point at = new ActionVisual.Point(mc.player.getX() + 1, mc.player.getY() + 1, mc.player.getZ() + 1); SkillParticleRendering.action(serial++, profile, at, 0xDAB66F, -8L, at, at); } worldStartFrame = renderFrames; queuedAt = System.nanoTime(); step = 4; wait = 1; return; }
            // In locale 0, step 4 needs two world frames after the particles before the case
            // counts as cosmetic. Until then it returns without recording.
            if (step == 4 && locale == 0) { if (renderFrames - worldStartFrame < 2) { if (System.nanoTime() - queuedAt > 30_000_000_000L) throw new IllegalStateException("No native particle render frames " + last); return; } cosmeticCases++; pendingCase.addProperty("syntheticVisualProfiles", ActionVisual.Profile.values().length); pendingCase.addProperty("particleRenderFrames", renderFrames - worldStartFrame); }
            // Any step reaching here is step 4. The case passes and index advances. After the last
            // module, index wraps, locale increments, a report is written and the next language is
            // loaded. Otherwise a report is written every 25 modules.
            if (step == 4 && locale == 0 && index % 50 == 0) Screenshot.grab(mc.gameDirectory, "audit-world-" + index + ".png", mc.gameRenderer.mainRenderTarget(), 1, component -> {}); pendingCase.addProperty("status", "PASS"); CASES.add(pendingCase); pendingCase = null; index++; step = 0; if (index == IDS.size()) { index = 0; locale++; report("RUNNING", ""); if (locale < LOCALES.size()) language(mc); } else if (index % 25 == 0) report("RUNNING", "");
        } catch (Throwable error) { fail(error); }
    }

    private RevampGraphicsAudit() { }
}
