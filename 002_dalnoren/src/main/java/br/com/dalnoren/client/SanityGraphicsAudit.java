/*
 * Runs an automated client-side check of the madness presentation, advancing one step per client
 * tick through a state machine kept in static fields. It first prepares the integrated server's
 * player, casts once with spirituality drained and waits for the resulting lapse, then for each
 * entry in CASES resets the player to Sequence 9 of a pathway at a given sanity and reads
 * MadnessClient's static fields by reflection. Each case checks scene stage, shown pathway,
 * whether the whisper bed and foreground phrase play, and their volume ratio, then appends a row
 * to RESULTS. Server-side setup publishes completion through the volatile prepared token. report
 * rewrites the JSON file after each case and at the end; a pass stops the client and a failure
 * rethrows.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.presentation.MadnessTimeline;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.ClientAuditSupport;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;

/** Drives sanity scenes through the running client and writes the observed results to a report. */
final class SanityGraphicsAudit {
    /**
     * Pathway, sanity and the number of ticks to observe before checking the scene.
     */
    private record Case(String path, double sanity, int ticks) {}

    private static final List<Case> CASES = new ArrayList<>();
    private static final JsonArray RESULTS = new JsonArray();
    private static int state;
    private static int index;
    private static int checks;
    private static int ticks;
    private static int start;
    private static int await;
    /**
     * Written on the server thread and read on the client thread; -1 means no setup has finished.
     */
    private static volatile int prepared = -1;
    private static boolean finished;
    private static boolean lineSeen;
    /**
     * Smallest phrase-to-bed volume ratio seen during the current case, reset to positive
     * infinity.
     */
    private static double minimumGainRatio;
    private static String last = "startup";

    static {
        // One case per pathway at sanity 5, then fool across several sanities, a long 540-tick run
        // at 5, and finally fool at 100, so the end-of-run check expects both audio layers
        // stopped.
        for (String path : MadnessTimeline.PATHWAYS) {
            CASES.add(new Case(path, 5, 90));
        }
        for (double s : new double[]{79, 54, 29, 9, 80, 100}) {
            CASES.add(new Case("fool", s, 90));
        }
        CASES.add(new Case("fool", 5, 540));
        CASES.add(new Case("fool", 100, 90));
    }

    static void register() {
        if (ClientAuditSupport.sanityEnabled()) {
            NeoForge.EVENT_BUS.addListener(SanityGraphicsAudit::tick);
        }
    }

    /**
     * Counts the check before failing; the exception ends up in tick's catch, which records the
     * failure.
     */
    private static void ck(boolean value, String why) {
        checks++;
        if (!value) {
            throw new IllegalStateException(why);
        }
    }

    private static Object field(String name) throws Exception {
        // Reads a static field of MadnessClient; a renamed field throws NoSuchFieldException and
        // fails the audit.
        Field f = MadnessClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * True when the whisper-bed instance exists and the sound manager reports it playing.
     */
    private static boolean bed(Minecraft mc) throws Exception {
        SoundInstance voice = (SoundInstance) field("voice");
        return voice != null && mc.getSoundManager().isActive(voice);
    }

    private static void report(String status, String failure) throws Exception {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("checks", checks);
        r.addProperty("lastCase", last);
        r.addProperty("failure", failure);
        r.addProperty("actualClientWindow", true);
        r.addProperty("actualSoundEngine", true);
        // True once the real cast produced a lapse and its screenshot.
        r.addProperty("realClientCastAndDebitPacket", state >= 3);
        r.addProperty("syntheticSanityScenes", true);
        r.addProperty("humanListeningQa", false);
        r.add("cases", RESULTS);
        // Each call overwrites the same file, so the last report reflects the latest state.
        Path p = Path.of("build-reports/0740/sanity-client.json");
        Files.createDirectories(p.getParent());
        Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(r));
    }

    private static void setup(Minecraft mc, int token, String path, int rank, double sanity, boolean empty) {
        // Clearing the token before scheduling keeps a previous case's token from satisfying the
        // wait.
        prepared = -1;
        UUID uuid = mc.player.getUUID();
        // The work runs on the server thread; the token is set last, so the client continues only
        // after saves and syncs.
        mc.getSingleplayerServer().execute(() -> {
            ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(uuid);
            RevampRuntime.clear(p);
            p.setGameMode(GameType.CREATIVE);
            CharacterState c = CharacterState.adminSequence(path, rank);
            if (empty) {
                // Drains spirituality in chunks of at most 200: 450 goes 200, 200, 50.
                while (c.spirituality() > 0) {
                    c.spendSpirituality(Math.min(200, c.spirituality()));
                }
                c.bind(0, 0, "revamp_sol_halo");
            }
            PlayerService.save(p, c);
            p.setHealth(p.getMaxHealth());
            OccultState o = new OccultState();
            o.sanity = sanity;
            OccultService.save(p, o);
            PlayerService.sync(p, "");
            OccultService.sync(p, false, "");
            prepared = token;
        });
    }

    private static void shot(Minecraft mc, String name) {
        Screenshot.grab(mc.gameDirectory, "sanity-" + name + ".png", mc.gameRenderer.mainRenderTarget(), 1, c -> {});
    }

    private static void tick(ClientTickEvent.Post event) {
        if (finished) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            // With no world loaded, a loading-error screen is dismissed through its "Proceed to
            // main menu" button so startup cannot stall; otherwise the tick just waits.
            if (mc.gui.screen() instanceof LoadingErrorScreen warning) {
                for (GuiEventListener child : warning.children()) {
                    if (child instanceof Button b && b.active && b.getMessage().getString().equals("Proceed to main menu")) {
                        b.onPress(null);
                        return;
                    }
                }
            }
            return;
        }
        if (mc.gui.overlay() != null) {
            return;
        }
        // Any open screen is closed each tick so menus cannot cover or pause the scenes.
        if (mc.gui.screen() != null) {
            mc.gui.setScreen(null);
        }
        // ticks advances only while in a world with no overlay, so timeouts measure only those
        // ticks.
        ticks++;
        try {
            if (state == 0) {
                // Turning off pause on lost focus keeps an unfocused window ticking; state 0
                // prepares sun rank 5 at sanity 100 with spirituality drained.
                mc.options.pauseOnLostFocus = false;
                mc.gui.setScreen(null);
                setup(mc, 1000, "sun", 5, 100, true);
                start = ticks;
                state = 1;
                return;
            }
            if (state == 1) {
                // Waits until the token matches and the snapshot shows the sun pathway with zero
                // spirituality, failing after 600 ticks.
                if (prepared != 1000 || !LotmClient.state().pathway.equals(Catalog.INSTANCE.pathway("sun").name())
                        || LotmClient.state().spirituality > 0) {
                    if (ticks - start > 600) {
                        throw new IllegalStateException("server snapshot timeout");
                    }
                    return;
                }
                LotmNetwork.sendAction("cast", "", 0);
                start = ticks;
                state = 2;
                last = "real-Halo-overdraw";
                return;
            }
            if (state == 2) {
                // Age is MadnessClient's tick count since lapseAt; anything outside 1 to 5,
                // including a stale lapse, keeps waiting for up to 200 ticks.
                int age = (int) field("ticks") - (int) field("lapseAt");
                if (age < 1 || age > 5) {
                    if (ticks - start > 200) {
                        throw new IllegalStateException("actual debit did not generate a lapse packet");
                    }
                    return;
                }
                ck(OccultClient.number("sanity", 100) < 100, "actual server debit updates client sanity");
                // The screenshot waits until age 2, then 15 ticks pass before the cases begin.
                if (age >= 2) {
                    shot(mc, "paid-lapse");
                    state = 3;
                    await = ticks + 15;
                }
                return;
            }
            if (state == 3) {
                if (ticks < await) {
                    return;
                }
                // Falls through so the first case starts in this same tick.
                state = 4;
            }
            if (index >= CASES.size()) {
                ck(!bed(mc) && field("phraseVoice") == null, "recovery stops both actual audio layers");
                finished = true;
                report("PASS", "");
                mc.stop();
                return;
            }
            Case c = CASES.get(index);
            last = index + "/" + c.path + "/" + c.sanity;
            if (state == 4) {
                lineSeen = false;
                minimumGainRatio = Double.POSITIVE_INFINITY;
                // The case index is the token; spirituality is not drained here.
                setup(mc, index, c.path, 9, c.sanity, false);
                state = 5;
                start = ticks;
                return;
            }
            if (state == 5) {
                // Waits for this token, a sequence id of "<path>_9" and sanity within 0.1 of the
                // case value.
                if (prepared != index || !OccultClient.text("sequenceId").equals(c.path + "_9")
                        || Math.abs(OccultClient.number("sanity", 100) - c.sanity) > .1) {
                    if (ticks - start > 600) {
                        throw new IllegalStateException("scene snapshot timeout " + last);
                    }
                    return;
                }
                start = ticks;
                state = 6;
                return;
            }
            // State 6 observes every tick until the case's tick count has elapsed.
            int elapsed = ticks - start;
            SoundInstance phrase = (SoundInstance) field("phraseVoice");
            if (phrase != null && mc.getSoundManager().isActive(phrase)) {
                SoundInstance background = (SoundInstance) field("voice");
                // The floor on the divisor avoids dividing by zero; the ratio must exceed 1.65 on
                // every tick the phrase plays, e.g. phrase 0.5 over bed 0.25 gives 2.0.
                double ratio = phrase.getVolume() / Math.max(.0001, background.getVolume());
                ck(ratio > 1.65, "foreground phrase is louder than actual whisper bed " + last);
                minimumGainRatio = Math.min(minimumGainRatio, ratio);
                lineSeen = true;
            }
            // Screenshots at ticks 46 and 66 of the scene, the second only below sanity 80.
            if (elapsed == 46) {
                shot(mc, Integer.toString(index));
            }
            if (elapsed == 66 && c.sanity < 80) {
                shot(mc, "speech-" + index);
            }
            if (elapsed < c.ticks) {
                return;
            }
            MadnessTimeline scene = (MadnessTimeline) field("scene");
            String observed = " stage=" + scene.stage() + " path=" + scene.pathway()
                    + " sanity=" + OccultClient.number("sanity", 100) + " recent=" + OccultClient.recent()
                    + " age=" + OccultClient.elapsed() + " paused=" + mc.isPaused()
                    + " alive=" + mc.player.isAlive() + " spectator=" + mc.player.isSpectator()
                    + " uncontrolled=" + OccultClient.flag("uncontrolled") + " keys=" + OccultClient.data().size();
            // Stage must equal tier(sanity); the pathway must be blank at 80 and above and match
            // the case below; bed and phrase must play exactly when sanity is below 80.
            ck(scene.stage() == MadnessTimeline.tier(c.sanity), "native scene severity " + last + observed);
            ck(scene.pathway().equals(c.sanity >= 80 ? "" : c.path), "actual Pathway presentation " + last + observed);
            ck(bed(mc) == c.sanity < 80, "sound engine plays/stops matching bed " + last + observed);
            ck(lineSeen == c.sanity < 80, "foreground recording plays only during madness " + last);
            JsonObject row = new JsonObject();
            row.addProperty("pathway", c.path);
            row.addProperty("sanity", c.sanity);
            row.addProperty("ticksObserved", c.ticks);
            row.addProperty("bedActive", bed(mc));
            row.addProperty("foregroundPhraseHeardByEngine", lineSeen);
            if (lineSeen) {
                row.addProperty("minimumPhraseToBedGain", minimumGainRatio);
            }
            row.addProperty("status", "PASS");
            RESULTS.add(row);
            index++;
            // The next tick starts the next case, and the RUNNING report keeps partial results on
            // disk.
            state = 4;
            report("RUNNING", "");
        } catch (Throwable t) {
            // finished is set first so later ticks do nothing; the failure report is best effort,
            // and the rethrow carries the last case label.
            finished = true;
            try {
                report("FAIL", t.toString());
            } catch (Exception ignored) {}
            throw new IllegalStateException("Sanity graphical audit " + last, t);
        }
    }
}
