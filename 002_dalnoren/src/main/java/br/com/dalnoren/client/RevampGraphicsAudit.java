/*
 * Drives an opt-in client regression run, advancing one small step per client tick once
 * ClientAuditSupport reports it enabled. For each locale it reloads resources, then walks every
 * sorted module id through a step machine. The server thread resets the player and binds the
 * ability, the client waits for the synced snapshot, opens the real screen and records a case row,
 * and in the first locale only it also fires synthetic skill cues and direct particle calls.
 * Progress, failure and the final pass are written to one JSON report, and the client stops when
 * every locale is done.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.ClientAuditSupport;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.LoadingErrorScreen;
import net.neoforged.neoforge.common.NeoForge;

/** Opt-in client regression run through actual widgets and native particle submission. */
final class RevampGraphicsAudit {
	/**
	 * Sorted so each index maps to the same id for a given module set, which keeps report rows and
	 * screenshot names comparable.
	 */
	private static final List<String> IDS = RevampModules.ids().stream().sorted().toList();
	private static final List<String> LOCALES = List.of("en_us", "pt_br", "zh_cn");
	/**
	 * Shared across locales: screen() appends one row per id per locale, so a full pass over N
	 * modules ends with 3N rows.
	 */
	private static final JsonArray CASES = new JsonArray();
	private static int locale;
	private static int index;
	/**
	 * 0 queues server preparation, 1 waits for the snapshot and opens the screen, 2 screenshots
	 * and either skips to 4 or sends synthetic cues, 3 makes direct particle calls, 4 advances to
	 * the next id.
	 */
	private static int step;
	/**
	 * Ticks to skip before acting: with wait = 2 the test `wait-- > 0` skips two ticks and acts on
	 * the third.
	 */
	private static int wait;
	private static int checks;
	/**
	 * Incremented for every synthetic visual and particle call, so none of them share a serial.
	 */
	private static long serial = 1_000_000;
	private static boolean started, loading, finished;
	/**
	 * Written on the server thread inside prepare() and read on the client tick, hence volatile;
	 * empty means not yet ready.
	 */
	private static volatile String prepared = "";
	private static String last = "";
	private static long queuedAt;
	/**
	 * Counts ticks spent without a world; every 200th one writes a WAITING_FOR_WORLD report.
	 */
	private static int startupTicks;

	static void register() {
		if (ClientAuditSupport.enabled())
			NeoForge.EVENT_BUS.addListener(RevampGraphicsAudit::tick);
	}

	/**
	 * Counts passing checks too, so the reported total is the number of checks evaluated, not
	 * failures.
	 */
	private static void ck(boolean value, String why) {
		checks++;
		if (!value)
			throw new IllegalStateException(why);
	}

	/**
	 * Overwrites the same file on every call, so the latest status wins; localesCompleted is the
	 * current locale index.
	 */
	private static void report(String status, String failure) {
		try {
			JsonObject r = new JsonObject();
			r.addProperty("status", status);
			r.addProperty("checks", checks);
			r.addProperty("modules", IDS.size());
			r.addProperty("localesCompleted", locale);
			r.addProperty("lastCase", last);
			r.addProperty("failure", failure);
			r.addProperty("actualClientWindow", true);
			r.addProperty("nativeParticleEngine", true);
			r.addProperty("serverSnapshotTransport", true);
			r.addProperty("syntheticVisualReceipts", true);
			r.addProperty("cosmeticCases", Math.min(IDS.size(), CASES.size()));
			r.addProperty("visualProfilesPerCosmeticCase", ActionVisual.Profile.values().length);
			r.add("cases", CASES);
			Path p = Path.of("build-reports/0731/graphics-client.json");
			Files.createDirectories(p.getParent());
			Files.writeString(p, new GsonBuilder().setPrettyPrinting().create().toJson(r));
		} catch (Exception e) {
			throw new IllegalStateException("Unable to write client regression report", e);
		}
	}

	/**
	 * Sets loading so tick() idles until the reload finishes; the completion hops back to the
	 * client thread, then waits 30 ticks. On error, fail() throws first, so loading is never
	 * cleared.
	 */
	private static void language(Minecraft mc) {
		loading = true;
		mc.gui.setScreen(null);
		mc.getLanguageManager().setSelected(LOCALES.get(locale));
		mc.options.languageCode = LOCALES.get(locale);
		mc.reloadResourcePacks().whenComplete((v, error) -> mc.execute(() -> {
			if (error != null)
				fail(error);
			loading = false;
			wait = 30;
		}));
	}

	/**
	 * Sets finished before reporting so later ticks return at once, then rethrows with the last
	 * case name.
	 */
	private static void fail(Throwable error) {
		finished = true;
		report("FAIL", error.toString());
		throw new IllegalStateException("Graphical regression case " + last, error);
	}

	/**
	 * Clears prepared and stamps queuedAt before queueing; if the server cannot find the player,
	 * prepared stays empty and step 1 times out after 30 seconds.
	 */
	private static void prepare(Minecraft mc, String id) {
		prepared = "";
		queuedAt = System.nanoTime();
		IntegratedServer server = mc.getSingleplayerServer();
		ck(server != null, "isolated integrated server is required");
		UUID uuid = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer p = server.getPlayerList().getPlayer(uuid);
			if (p == null)
				return;
			RevampRuntime.clear(p);
			SkillFeedback.clear(p);
			RevampModules.Definition d = RevampModules.get(id);
			p.setGameMode(GameType.CREATIVE);
			PlayerService.save(p, CharacterState.adminSequence(d.design().pathway(), d.sequence()));
			CharacterState c = PlayerService.state(p);
			if (d.ability().bindable())
				c.bind(0, 0, id);
			PlayerService.save(p, c);
			OccultService.save(p, new OccultState());
			PlayerService.sync(p, "");
			// Set last, so the client sees the id only after the state was saved and the sync was
			// issued.
			prepared = id;
		});
	}

	/**
	 * Sends one cast cue per visual profile along a line from one block above the player's feet to
	 * three blocks ahead, plus one extra IMPACT cue, each timed 2 to 4 game ticks ahead.
	 */
	private static void receipts(Minecraft mc, String id) {
		long now = mc.level.getGameTime();
		Vec3 p = mc.player.position().add(mc.player.getLookAngle().scale(3.0));
		ActionVisual.Point from = new ActionVisual.Point(mc.player.getX(), mc.player.getY() + 1.0, mc.player.getZ());
		ActionVisual.Point to = new ActionVisual.Point(p.x, p.y + 1.0, p.z);
		for (ActionVisual.Profile profile : ActionVisual.Profile.values()) {
			ActionVisual a = new ActionVisual(serial++, 0, mc.player.getUUID(), mc.level.dimension().identifier().toString(), profile, now + 2, now + 4, from, to, 0xDAB66F);
			LotmNetwork.SkillCue cue = new LotmNetwork.SkillCue(id, "cast", "lotm.revamp.controls", 8, a, true);
			ClientSkillEffects.receive(cue);
		}
		ActionVisual a = new ActionVisual(serial++, 0, mc.player.getUUID(), mc.level.dimension().identifier().toString(), ActionVisual.Profile.IMPACT, now + 2, now + 4, from, to, 0xDAB66F);
		ClientSkillEffects.receive(new LotmNetwork.SkillCue(id, "impact", "lotm.revamp.cost_units", 0, a, true));
	}

	/**
	 * Private LotmScreen fields are set by name through reflection; renaming any of them raises an
	 * exception, which tick() turns into a FAIL report.
	 */
	@SuppressWarnings("unchecked")
	private static void screen(Minecraft mc, String id) throws Exception {
		ClientSnapshot state = LotmClient.state();
		ClientSnapshot.Ability ability = state.ability(id);
		ck(ability != null, "real snapshot contains " + id);
		ck(ability.implemented(), "snapshot declares registered executor " + id);
		RevampModules.get(id);
		String name = L10n.string(ability.name()), description = L10n.string(ability.description());
		ck(!name.contains("lotm.") && !description.contains("lotm.revamp."), "no raw language keys on actual client " + id);
		ck(!name.isBlank() && !description.isBlank(), "nonblank native client title and description");
		ck(mc.font.width(name) > 0 && mc.font.split(Component.literal(description), 350).size() > 0, "native font lays out localized title and description");
		LotmScreen page = new LotmScreen();
		Field tab = LotmScreen.class.getDeclaredField("tab");
		tab.setAccessible(true);
		tab.setInt(page, 1);
		Field query = LotmScreen.class.getDeclaredField("abilityQuery");
		query.setAccessible(true);
		query.set(page, name);
		Field expanded = LotmScreen.class.getDeclaredField("expanded");
		expanded.setAccessible(true);
		((Set<String>) expanded.get(page)).add("ability:" + id);
		mc.gui.setScreen(page);
		// Reached only after every check passed, so rows are always PASS; a failing check goes
		// through fail() instead.
		JsonObject row = new JsonObject();
		row.addProperty("id", id);
		row.addProperty("locale", LOCALES.get(locale));
		row.addProperty("name", name);
		row.addProperty("description", description);
		row.addProperty("snapshotCost", ability.cost());
		row.addProperty("status", "PASS");
		CASES.add(row);
	}

	private static void tick(ClientTickEvent.Post event) {
		if (finished || loading)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) {
			// The error screen is dismissed by matching the button's English label text.
			if (mc.gui.screen() instanceof LoadingErrorScreen warning) {
				for (GuiEventListener child : warning.children()) {
					if (child instanceof Button button && button.active
							&& button.getMessage().getString().equals("Proceed to main menu")) {
						button.onPress(null);
						return;
					}
				}
			}
			if (++startupTicks % 200 == 0) {
				last = "startup/" + (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getName());
				report("WAITING_FOR_WORLD", "");
				Screenshot.grab(mc.gameDirectory, "audit-startup.png", mc.gameRenderer.mainRenderTarget(), 1,
						c -> {
						});
			}
			return;
		}
		// Overlays such as resource reloads pause the run.
		if (mc.gui.overlay() != null)
			return;
		try {
			// The first tick inside a world disables pause-on-focus-loss and starts the first
			// locale load.
			if (!started) {
				started = true;
				mc.options.pauseOnLostFocus = false;
				mc.getWindow().setTitle("LotM — disposable skill regression 0.73.1");
				language(mc);
				return;
			}
			if (wait-- > 0)
				return;
			// Hit on the tick after the last locale's final id, because language() is not called
			// once locale reaches the list size.
			if (locale >= LOCALES.size()) {
				finished = true;
				report("PASS", "");
				mc.gui.setScreen(null);
				mc.stop();
				return;
			}
			String id = IDS.get(index);
			last = LOCALES.get(locale) + "/" + id;
			if (step == 0) {
				mc.gui.setScreen(null);
				prepare(mc, id);
				step = 1;
				wait = 1;
			} else if (step == 1) {
				// Needs both the server's prepared flag and the ability in the client snapshot;
				// otherwise it retries each tick until 30 seconds after queuedAt.
				if (prepared.equals(id) && LotmClient.state().ability(id) != null) {
					screen(mc, id);
					step = 2;
					wait = 2;
				} else if (System.nanoTime() - queuedAt > 30_000_000_000L)
					throw new IllegalStateException("snapshot timeout " + last);
			} else if (step == 2) {
				// Screenshots ids 0, 50, 100 and so on.
				if (index % 50 == 0)
					Screenshot.grab(mc.gameDirectory, "audit-" + LOCALES.get(locale) + "-" + index + ".png",
							mc.gameRenderer.mainRenderTarget(), 1, c -> {
							});
				mc.gui.setScreen(null);
				// Later locales only verify text and layout and skip the particle steps.
				if (locale > 0) {
					step = 4;
					wait = 0;
					return;
				}
				ClientActionEffects.reset();
				receipts(mc, id);
				step = 3;
				// Eight ticks outlast the cues scheduled two to four game ticks ahead.
				wait = 8;
			} else if (step == 3) {
				for (ActionVisual.Profile profile : ActionVisual.Profile.values()) {
					ActionVisual.Point at = new ActionVisual.Point(mc.player.getX() + 1.0, mc.player.getY() + 1.0,
							mc.player.getZ() + 1.0);
					SkillParticleRendering.action(serial++, profile, at, 0xDAB66F, -8, at, at);
				}
				step = 4;
				wait = 1;
			} else if (step == 4) {
				if (locale == 0 && index % 50 == 0)
					Screenshot.grab(mc.gameDirectory, "audit-world-" + index + ".png",
							mc.gameRenderer.mainRenderTarget(), 1, c -> {
							});
				// At the end of the id list it resets index, moves to the next locale and reports;
				// otherwise it reports every 25 ids.
				index++;
				step = 0;
				if (index == IDS.size()) {
					index = 0;
					locale++;
					report("RUNNING", "");
					if (locale < LOCALES.size())
						language(mc);
				} else if (index % 25 == 0) {
					report("RUNNING", "");
				}
			}
		} catch (Throwable error) {
			fail(error);
		}
	}

	private RevampGraphicsAudit() {
	}
}
