/*
 * Client-side entry point of the mod: it wires the rendering, screen, audit and network pieces and
 * turns raw keyboard, mouse and scroll input into named actions sent to the server. The server
 * answers with JSON snapshots, which replace the shared `snapshot` field that the HUD, screens and
 * input handlers all read. Input is read through `InputModeState`: outside skill mode the player's
 * keys behave normally, while in skill mode hotbar keys cast the ability bound at `page * 9 +
 * slot` instead of switching items. The `preTick` handler resets all state when the player object
 * changes, cancels casts when the player leaves normal play, opens the menu, and polls for status.
 * The `guiLayer` handler swaps the vanilla hotbar for the ability bar.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.item.FormulaBookItem;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.BiologicalLab;
import br.com.dalnoren.revamp.BlackKnightAbilities;
import br.com.dalnoren.revamp.InteractionMenus;
import br.com.dalnoren.revamp.ManipulatorAbilities;
import br.com.dalnoren.revamp.NightwatcherAbilities;
import br.com.dalnoren.revamp.SecretsAbilities;
import br.com.dalnoren.revamp.ShepherdNetwork;
import br.com.dalnoren.revamp.SurfacePortals;
import br.com.dalnoren.revamp.UndyingAbilities;
import br.com.dalnoren.world.broker.BrokerNetwork;
import br.com.dalnoren.world.structures.ImportedPlantDecor;

import java.util.Locale;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "lotm", dist = Dist.CLIENT)
public final class LotmClient {
    /**
     * The latest server state, replaced whole by `receiveSnapshot` and reset to empty in `preTick`
     * whenever the player object changes; every binding lookup in this class reads
     * `snapshot.bindings` through it.
     */
    private static ClientSnapshot snapshot = ClientSnapshot.empty();
    /**
     * Tracks whether skill mode is active; its `input` method returns true when a status request
     * should be sent to refresh the snapshot.
     */
    private static final InputModeState inputState = new InputModeState();
    private static boolean hudEnabled = true;
    private static JournalPreferences journalPreferences;
    /**
     * `notice` holds a translation key; `notice()` returns it only until `noticeUntilNanos`, so
     * clearing the deadline to zero hides it at once.
     */
    private static String notice = "";
    private static long noticeUntilNanos;
    /**
     * Counts ticks spent in game since the last player change; it sets the hold heartbeat, sent
     * every 10 ticks, and the status poll, sent every 200 ticks.
     */
    private static int tick;
    /**
     * The current ability slot, 0 to 8, changed by scrolling and by casting from a slot; it is
     * combined with the page as `page * 9 + selectedSlot`.
     */
    private static int selectedSlot;
    /**
     * `Integer.MIN_VALUE` means no hold is active; otherwise this is a key code, or a mouse button
     * number when `heldSkillMouse` is true, so a key and a button with the same number are not
     * confused.
     */
    private static int heldSkillKey = Integer.MIN_VALUE;
    private static boolean heldSkillMouse;
    /**
     * The default release sends the "cancel" payload, so the server is told that the hold was
     * abandoned.
     */
    private static void releaseHold() { releaseHold(false); }

    /**
     * The sentinel is cleared before sending, so each hold produces at most one "revamp_release".
     * The payload is empty when `cross` is true and "cancel" otherwise. If no hold is active,
     * nothing is sent.
     */
    private static void releaseHold(boolean cross) {
        if (heldSkillKey != Integer.MIN_VALUE) { heldSkillKey = Integer.MIN_VALUE; LotmNetwork.sendAction("revamp_release", cross ? "" : "cancel", 0); }
    }

    /**
     * Any earlier hold is released first, so only one skill is held at a time. The binding is
     * looked up at `page * 9 + slot`; for example, page 1 and slot 3 give index 12. Callers run
     * this before sending "cast", so a direction action reaches the server ahead of the cast.
     * `heldSkillKey` is recorded only for ids in the second set, and those are the only casts that
     * are later released.
     */
    private static void holdSlot(int slot, int code, boolean mouse) {
        releaseHold();
        Minecraft mc = Minecraft.getInstance();
        // The direction favours left (2) over right (3) over back (1), and falls back to 0 when
        // none of these keys is down. One id is in both sets, so it sends a direction and also
        // becomes a hold.
        if (java.util.Set.of("revamp_fool_acrobacia", "revamp_tirano_arranco", "revamp_escuridao_passo", "revamp_gigante_crepusculo_passos").contains(snapshot.bindings.get(snapshot.page * 9 + slot)))
            LotmNetwork.sendAction("revamp_direction", "", mc.options.keyLeft.isDown() ? 2 : mc.options.keyRight.isDown() ? 3 : mc.options.keyDown.isDown() ? 1 : 0);
        if (java.util.Set.of("tyrant_4_abyssal_monster", "tyrant_4_cataclysm_command",
                "revamp_tirano_canto", "death_4_feathered_serpent", "darkness_4_incomplete_wolf",
                "visionary_4_mind_dragon", "revamp_morte_erguer",
                "revamp_sacerdote_vermelho_comprimir", "revamp_fool_papel", "revamp_fool_fios",
                "revamp_fool_acrobacia", "revamp_door_soleira", "revamp_gigante_crepusculo_guarda").contains(snapshot.bindings.get(snapshot.page * 9 + slot))) {
            heldSkillKey = code; heldSkillMouse = mouse;
        }
    }
    /**
     * All seven mappings stay null until `registerKeys` runs; the label getters and match helpers
     * below check for null before using them.
     */
    private static KeyMapping menuKey;
    private static KeyMapping dodgeKey;
    private static KeyMapping auxiliaryKey;
    private static KeyMapping modeKey;
    private static KeyMapping cancelKey;
    private static KeyMapping previousKey;
    private static KeyMapping nextKey;
    /**
     * The level's game time when the last snapshot arrived; `remaining` uses it to age the
     * cooldowns carried in the snapshot.
     */
    private static long snapshotTick;
    /**
     * Set by a menu key press and used on the next client tick, so the screen opens from `preTick`
     * and not from inside the input event.
     */
    private static boolean pendingMenuOpen;
    /**
     * While true, further menu key presses are ignored; only a release of the menu key clears it.
     */
    private static boolean menuSuppressedUntilRelease;
    /**
     * True after a tick spent in game; it makes sure leaving the game sends only one "ui" cancel.
     */
    private static boolean wasInteractive;

    /**
     * Subsystems that take `modBus` register mod-lifecycle listeners; handlers added to
     * `NeoForge.EVENT_BUS` receive per-frame and per-tick game events. The journal preferences are
     * loaded before `hudEnabled` is read from them.
     */
    public LotmClient(IEventBus modBus) {
        IronBloodedClient.register(modBus);
        ManipulatorClient.register(modBus);
        UndyingClient.register(modBus);
        BlackKnightClient.register(modBus);
        CataclysmClient.register(modBus);
        NightwatcherClient.register(modBus);
        ProphetClient.register(modBus);
        NightwatcherClientAudit.register();
        BlackKnightClientAudit.register();
        SunDemigodClientAudit.register();
        RevampGraphicsAudit.register();
        PortalGraphicsAudit.register();
        SkillScreensGraphicsAudit.register();
        SanityGraphicsAudit.register();
        modBus.addListener(DreamBodyRenderer::register);
        InteractionMenus.receiver(InteractionScreen::receive);
        SurfacePortals.receiver(SurfacePortalRendering::receive);
        modBus.addListener(SurfacePortalRendering::pipelines);
        NeoForge.EVENT_BUS.addListener(SurfacePortalRendering::disconnected);
        NeoForge.EVENT_BUS.addListener(SurfacePortalRendering::tick);
        // Outgoing packets from the interaction, shepherd, main and broker channels all go to the
        // server through `ClientPacketDistributor`.
        InteractionMenus.sender(packet -> ClientPacketDistributor.sendToServer(packet));
        ShepherdNetwork.receiver(ShepherdScreen::receive);
        ShepherdNetwork.sender(packet -> ClientPacketDistributor.sendToServer(packet));
        InfectedClient.register();
        OccultClient.register(modBus);
        MadnessClient.register();
        PassageVisor.register();
        ClientSkillEffects.initialize();
        AtmosphereClient.register();
        CrimsonMoonClient.register();
        // The HUD preference is kept in `lotm-journal.properties` inside the game's config
        // directory.
        journalPreferences = new JournalPreferences(FMLPaths.CONFIGDIR.get().resolve("lotm-journal.properties"));
        hudEnabled = journalPreferences.hud();
        // The mode is reset before the screen opens, so an active hold is released with "cancel".
        // An empty id opens the main screen, and any other id opens that formula book.
        FormulaBookItem.setClientOpener(id -> { Minecraft mc = Minecraft.getInstance(); resetMode(); mc.gui.setScreen(id.isEmpty() ? new LotmScreen() : new FormulaBookScreen(id, null)); });
        // Incoming status JSON arrives here and replaces `snapshot`.
        LotmNetwork.setClientReceiver(LotmClient::receiveSnapshot);
        LotmNetwork.setTutorialReceiver(TutorialBookScreen::receive);
        LotmNetwork.setNotaryReceiver(NotaryScreen::receive);
        LotmNetwork.setNotesReceiver(ClientNotebook::receive);
        LotmNetwork.setEffectReceiver(ClientSkillEffects::receive);
        LotmNetwork.setClientSender(packet -> ClientPacketDistributor.sendToServer(packet));
        BrokerNetwork.setReceiver(BrokerScreen::receive);
        BrokerNetwork.setSender(packet -> ClientPacketDistributor.sendToServer(packet));
        modBus.addListener(LotmClient::registerKeys);
        modBus.addListener(LotmClient::registerScreens);
        // Gives the imported plant block the grass tint source, so it takes its colour from the
        // biome like grass.
        modBus.addListener((RegisterColorHandlersEvent.Block event) -> event.register(java.util.List.of(BlockTintSources.grass()), ImportedPlantDecor.PLANT.get()));
        modBus.addListener(PyrePresentation::register);
        modBus.addListener(StageImageRenderer::register);
        modBus.addListener(MobRenderers::register);
        modBus.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, BlackHunterLizardRenderer::layers);
        modBus.addListener(BioCreatureRenderer::register);
        modBus.addListener(BioCreatureRenderer::layers);
        modBus.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, AnatomicalCreatureRenderer::layers);
        modBus.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, EnemyRenderer::layers);
        modBus.addListener(BestiaryRenderer::layers);
        modBus.addListener(MythicCreatureRenderer::layers);
        modBus.addListener(EntityRenderersEvent.RegisterLayerDefinitions.class, RefinedCreatureRenderer::layers);
        modBus.addListener(WildBeyonderRenderer::register);
        modBus.addListener(BrokerRenderer::register);
        modBus.addListener(SkillParticleRendering::register);
        PowerFormRendering.register(modBus);
        SecretsClient.register(modBus);
        SecretsClientAudit.register();
        CorruptionClient.register(modBus);
        CreatureVisualState.register(modBus);
        PlayerCastingGestures.register(modBus);
        // These game-bus handlers carry the whole input flow: keys, mouse buttons, scrolling, the
        // per-tick update and the two render hooks.
        NeoForge.EVENT_BUS.addListener(LotmClient::key);
        NeoForge.EVENT_BUS.addListener(LotmClient::mouse);
        NeoForge.EVENT_BUS.addListener(LotmClient::scroll);
        NeoForge.EVENT_BUS.addListener(LotmClient::preTick);
        NeoForge.EVENT_BUS.addListener(LotmClient::hud);
        NeoForge.EVENT_BUS.addListener(LotmClient::guiLayer);
        CompactHealthHud.register();
    }

    /**
     * Binds the lab, altar and workshop menu types to their screen classes, so opening those menus
     * on the server shows the matching screen on the client.
     */
    private static void registerScreens(RegisterMenuScreensEvent event) {
        event.register(BiologicalLab.MENU.get(), (menu, inventory, title) -> new BiologicalLabScreen(menu, inventory, title));
        event.register(LotmMod.ALTAR_MENU.get(), (menu, inventory, title) -> new PotionAltarScreen(menu, inventory, title));
        event.register(ArtifactWorkshop.MENU.get(),
                (menu, inventory, title) -> new ArtifactWorkshopScreen(menu, inventory, title));
    }

    /**
     * All seven mappings go into one "lotm:controls" category, and the fields are assigned here,
     * during registration.
     */
    private static void registerKeys(RegisterKeyMappingsEvent e) {
        KeyMapping.Category category = new KeyMapping.Category(Identifier.fromNamespaceAndPath("lotm", "controls"));
        e.registerCategory(category);
        // Default keys: R, V, G, left Alt, Backspace, [ and ]
        menuKey = new KeyMapping("key.lotm.menu", 21, category);
        e.register(menuKey);
        dodgeKey = new KeyMapping("key.lotm.dodge", 25, category);
        e.register(dodgeKey);
        auxiliaryKey = new KeyMapping("key.lotm.auxiliary", 10, category);
        e.register(auxiliaryKey);
        modeKey = new KeyMapping("lotm.experience.key.mode", 226, category);
        e.register(modeKey);
        cancelKey = new KeyMapping("lotm.experience.key.cancel", 42, category);
        e.register(cancelKey);
        previousKey = new KeyMapping("lotm.experience.key.previous", 47, category);
        e.register(previousKey);
        nextKey = new KeyMapping("lotm.experience.key.next", 48, category);
        e.register(nextKey);
    }

    public static ClientSnapshot state() { return snapshot; }
    public static boolean skillMode() { return inputState.skills(); }

    public static boolean hudEnabled() { return hudEnabled; }

    /**
     * Before registration each label falls back to its default key name; afterwards it shows
     * whatever the player has rebound the key to.
     */
    public static String menuKeyLabel() { return menuKey == null ? "R" : menuKey.getTranslatedKeyMessage().getString(); }
    public static String dodgeKeyLabel() { return dodgeKey == null ? "V" : dodgeKey.getTranslatedKeyMessage().getString(); }
    public static String auxiliaryKeyLabel() { return auxiliaryKey == null ? "G" : auxiliaryKey.getTranslatedKeyMessage().getString(); }
    public static String modeKeyLabel() { return modeKey == null ? Component.translatable("key.keyboard.left.alt").getString() : modeKey.getTranslatedKeyMessage().getString(); }
    public static String cancelKeyLabel() { return cancelKey == null ? Component.translatable("key.keyboard.backspace").getString() : cancelKey.getTranslatedKeyMessage().getString(); }
    public static String previousKeyLabel() { return previousKey == null ? "[" : previousKey.getTranslatedKeyMessage().getString(); }
    public static String nextKeyLabel() { return nextKey == null ? "]" : nextKey.getTranslatedKeyMessage().getString(); }
    /**
     * `slot` indexes the vanilla hotbar key array directly, so it must lie within that array's
     * range.
     */
    public static String slotKeyLabel(int slot) {
        return Minecraft.getInstance().options.keyHotbarSlots[slot].getTranslatedKeyMessage().getString();
    }
    /**
     * Elapsed time is measured from `snapshotTick`; with no level loaded, the current time is
     * taken as `snapshotTick`, so no time is counted as elapsed.
     */
    public static int remaining(ClientSnapshot.Ability ability) {
        ClientLevel level = Minecraft.getInstance().level;
        return AbilityHud.remaining(ability.cooldownRemainingTicks(), snapshotTick, level == null ? snapshotTick : level.getGameTime());
    }

    public static boolean matchesMenuKey(KeyEvent e) {
        return menuKey != null && menuKey.matches(e);
    }

    public static boolean previousKeyMatches(KeyEvent e) { return previousKey != null && previousKey.matches(e); }

    public static boolean nextKeyMatches(KeyEvent e) { return nextKey != null && nextKey.matches(e); }

    public static boolean menuKeyDown() { return menuKey != null && menuKey.isDown(); }

    /**
     * Used by screens that close on the menu key, so the same held press does not open the menu
     * again right away.
     */
    public static void suppressMenuUntilRelease() {
        pendingMenuOpen = false;
        menuSuppressedUntilRelease = true;
    }

    public static String notice() { return System.nanoTime() < noticeUntilNanos ? notice : ""; }

    /**
     * The toggle takes effect even when saving fails; in that case an eight-second notice reports
     * the failure.
     */
    public static void toggleHud() {
        hudEnabled = !hudEnabled;
        if (journalPreferences != null && !journalPreferences.save(hudEnabled)) {
            notice = "lotm.journal.save_failed";
            noticeUntilNanos = System.nanoTime() + 8_000_000_000L;
        }
    }

    /**
     * A snapshot that fails to parse is dropped and leaves the previous one in place. When a new
     * one has a message, the notice is always replaced and given an eight-second deadline, but
     * `AbilityHud.chatNotice` decides, from the previous notice and deadline, whether it is also
     * echoed into chat. Any of the four screens that is open is then refreshed.
     */
    public static void receiveSnapshot(String json) {
        try {
            snapshot = ClientSnapshot.parse(json);
        } catch (RuntimeException ignored) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!snapshot.message.isEmpty()) {
            long now = System.nanoTime();
            boolean show = AbilityHud.chatNotice(snapshot.message, notice, now, noticeUntilNanos);
            notice = snapshot.message;
            noticeUntilNanos = now + 8_000_000_000L;
            if (show && mc.player != null) mc.gui.hud.getChat().addClientSystemMessage(L10n.component(notice));
        }
        // The receive time is recorded even for snapshots without a message, so cooldowns are aged
        // from the newest data.
        snapshotTick = mc.level == null ? 0L : mc.level.getGameTime();
        if (mc.gui.screen() instanceof LotmScreen lotmScreen) lotmScreen.snapshotUpdated();
        if (mc.gui.screen() instanceof FormulaBookScreen formulaBookScreen) formulaBookScreen.snapshotUpdated();
        if (mc.gui.screen() instanceof RitualScreen ritualScreen) ritualScreen.snapshotUpdated();
        if (mc.gui.screen() instanceof AbilityDetailScreen abilityDetailScreen) abilityDetailScreen.snapshotUpdated();
    }

    public static void request() { LotmNetwork.sendAction("status", "", 0); }

    public static void resetMode() { releaseHold(); inputState.reset(); }

    /**
     * The page wraps through 0, 1 and 2: going back from page 0 gives -1, which becomes 2, and
     * going forward from page 2 gives 3, which becomes 0.
     */
    public static void choosePage(int page) { LotmNetwork.sendAction("page", "", Math.floorMod(page, 3)); }

    /**
     * In game means a player and a level exist, no screen is open, and the window has focus. The
     * system property `lotm.ironblood.audit` lifts the focus requirement.
     */
    private static boolean inGame(Minecraft mc) {
        return mc.player != null && mc.level != null && mc.gui.screen() == null
                && (mc.isWindowActive() || Boolean.getBoolean("lotm.ironblood.audit"));
    }

    /**
     * Handlers for other subsystems can claim the key first. A release (action 0) of the held key
     * is checked before the in-game test, so a hold still ends when a screen opens; it counts as a
     * release with an empty payload only while in game and in skill mode. After that, checks run
     * in a fixed order: menu, cancel, dodge, auxiliary, mode, paging, then hotbar. The first match
     * returns.
     */
    private static void key(net.neoforged.neoforge.client.event.InputEvent.Key e) {
        if (ManipulatorClient.key(e) || InfectedClient.key(e)) return;
        Minecraft mc = Minecraft.getInstance();
        if (e.getAction() == 0 && !heldSkillMouse && e.getKey() == heldSkillKey) releaseHold(inputState.skills() && inGame(mc));
        if (!inGame(mc)) { resetMode(); return; }
        // Holding Alt together with this key leaves skill mode without sending anything else.
        if (e.getKey() == 43 && mc.hasAltDown()) { resetMode(); return; }
        if (matchesMenuKey(e.getKeyEvent())) {
            // A hotbar key that shares the menu key's binding is drained and released, so vanilla
            // does not also switch the held item.
            for (KeyMapping mapping : mc.options.keyHotbarSlots) if (mapping.matches(e.getKeyEvent())) {
                while (mapping.consumeClick()) {}
                mapping.setDown(false);
            }
            // A release always clears the suppression, so the next press (action 1) can open the
            // menu again.
            if (e.getAction() == 0) menuSuppressedUntilRelease = false;
            if (e.getAction() == 1 && !menuSuppressedUntilRelease) pendingMenuOpen = true;
            while (menuKey.consumeClick()) {}
            return;
        }
        // The cancel key works in either mode; it sends "cancel_cast" only on a press, and it
        // takes the key away from any hotbar slot bound to the same key.
        if (cancelKey != null && cancelKey.matches(e.getKeyEvent())) {
            drainSlots(mc, e.getKeyEvent());
            while (cancelKey.consumeClick()) {}
            if (e.getAction() == 1) LotmNetwork.sendAction("cancel_cast", "", 0);
            return;
        }
        // Dodge and auxiliary keys are swallowed in any mode, but they act only on a press in
        // skill mode.
        if (dodgeKey != null && dodgeKey.matches(e.getKeyEvent())) {
            while (dodgeKey.consumeClick()) {}
            if (inputState.skills() && e.getAction() == 1) {
                for (KeyMapping mapping : mc.options.keyHotbarSlots) if (mapping.matches(e.getKeyEvent())) {
                    while (mapping.consumeClick()) {}
                    mapping.setDown(false);
                }
                int direction = mc.options.keyLeft.isDown() ? 2 : mc.options.keyRight.isDown() ? 3
                        : mc.options.keyDown.isDown() ? 1 : 0;
                LotmNetwork.sendAction("clown_dodge", "", direction);
            }
            return;
        }
        if (auxiliaryKey != null && auxiliaryKey.matches(e.getKeyEvent())) {
            while (auxiliaryKey.consumeClick()) {}
            if (inputState.skills() && e.getAction() == 1) {
                for (KeyMapping mapping : mc.options.keyHotbarSlots) if (mapping.matches(e.getKeyEvent())) {
                    while (mapping.consumeClick()) {}
                    mapping.setDown(false);
                }
                // The auxiliary action carries the current `selectedSlot`, not a slot read from
                // the key, so it applies to the last slot cast or scrolled to.
                LotmNetwork.sendAction("magician_aux", "", selectedSlot);
            }
            return;
        }
        // Every key that reaches this point goes to the mode state, not only the mode key; `alt`
        // tells it whether this key is the mode key.
        boolean alt = modeKey != null && modeKey.matches(e.getKeyEvent());
        if (inputState.input(e.getKey(), alt, e.getAction() == 1, e.getAction() == 0)) request();
        if (alt) {
            drainSlots(mc, e.getKeyEvent());
            while (modeKey.consumeClick()) {}
            return;
        }
        // The paging and hotbar handling below apply only in skill mode; in normal mode these keys
        // keep their vanilla behaviour.
        if (!inputState.skills()) return;
        if (previousKey.matches(e.getKeyEvent()) || nextKey.matches(e.getKeyEvent())) {
            drainSlots(mc, e.getKeyEvent());
            if (e.getAction() == 1) choosePage(snapshot.page + (previousKey.matches(e.getKeyEvent()) ? -1 : 1));
            return;
        }
        // A negative result means no hotbar mapping matches this key.
        int slot = HotbarInput.slot(mc.options.keyHotbarSlots, e.getKeyEvent());
        if (slot >= 0) {
            for (KeyMapping mapping : mc.options.keyHotbarSlots) if (mapping.matches(e.getKeyEvent())) {
                while (mapping.consumeClick()) {}
                mapping.setDown(false);
            }
            // On a press the slot becomes selected, the hold (if any) is recorded under the raw
            // key code, and the cast is sent. The matching release is then handled at the top of
            // this method.
            if (e.getAction() == 1) { selectedSlot = slot; holdSlot(slot, e.getKey(), false); LotmNetwork.sendAction("cast", "", slot); }
        }
    }

    /**
     * Consumes queued clicks and clears the pressed state of each hotbar mapping bound to this
     * key, so vanilla never sees it as a slot switch.
     */
    private static void drainSlots(Minecraft mc, KeyEvent key) {
        for (KeyMapping mapping : mc.options.keyHotbarSlots) if (mapping.matches(key)) {
            while (mapping.consumeClick()) {}
            mapping.setDown(false);
        }
    }

    /**
     * Each subsystem gets the selected binding, or an empty id outside skill mode, and the first
     * one that returns true takes the event. Mouse buttons then follow the key handling, but
     * matched events are canceled so vanilla attack or use does not fire.
     */
    private static void mouse(InputEvent.MouseButton.Pre e) {
        if (ProphetClient.mouse(e, inputState.skills() ? snapshot.bindings.get(snapshot.page * 9 + selectedSlot) : "", selectedSlot)
                || CataclysmClient.mouse(e, inputState.skills() ? snapshot.bindings.get(snapshot.page * 9 + selectedSlot) : "", selectedSlot)
                || UndyingClient.mouse(e, inputState.skills() ? snapshot.bindings.get(snapshot.page * 9 + selectedSlot) : "")
                || NightwatcherClient.mouse(e, inputState.skills() ? snapshot.bindings.get(snapshot.page * 9 + selectedSlot) : "")
                || BlackKnightClient.mouse(e, inputState.skills() ? snapshot.bindings.get(snapshot.page * 9 + selectedSlot) : "")
                || ManipulatorClient.mouse(e)) return;
        if (InfectedClient.mouse(e)) return;
        Minecraft mc = Minecraft.getInstance();
        // Mouse holds are matched by button number, and only when `heldSkillMouse` marks the hold
        // as coming from the mouse.
        if (e.getAction() == 0 && heldSkillMouse && e.getButton() == heldSkillKey) releaseHold(inputState.skills() && inGame(mc));
        if (!inGame(mc)) return;
        // This event is built only for the `matchesMouse` checks; the zero coordinates play no
        // part in matching.
        MouseButtonEvent mouse = new MouseButtonEvent(0, 0, e.getMouseButtonInfo());
        if (modeKey != null && modeKey.matchesMouse(mouse)) {
            // Mouse buttons are passed to the mode state as negative codes
            if (inputState.input(-100 - e.getButton(), true, e.getAction() == 1, e.getAction() == 0)) request();
            e.setCanceled(true);
            return;
        }
        if (cancelKey != null && cancelKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) LotmNetwork.sendAction("cancel_cast", "", 0);
            e.setCanceled(true);
            return;
        }
        if (menuKey != null && menuKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) pendingMenuOpen = true;
            e.setCanceled(true);
            return;
        }
        if (!inputState.skills()) return;
        // Button 1 is the right mouse button. When the selected binding belongs to one of these
        // registries, it casts the selected slot and is canceled on both press and release. The
        // Undying and Nightwatcher skills start a hold, and with Shift down they send the
        // auxiliary action instead. Black Knight and Secrets skills cast without a hold, and
        // Manipulator skills hold and cast.
        if (e.getButton() == 1 && UndyingAbilities.get(snapshot.bindings.get(snapshot.page * 9 + selectedSlot)) != null) {
            if (e.getAction() == 1) {
                holdSlot(selectedSlot, e.getButton(), true);
                LotmNetwork.sendAction(mc.options.keyShift.isDown() ? "magician_aux" : "cast", "", selectedSlot);
            }
            e.setCanceled(true);
            return;
        }
        if (e.getButton() == 1 && NightwatcherAbilities.get(snapshot.bindings.get(snapshot.page * 9 + selectedSlot)) != null) {
            if (e.getAction() == 1) {
                holdSlot(selectedSlot, e.getButton(), true);
                LotmNetwork.sendAction(mc.options.keyShift.isDown() ? "magician_aux" : "cast", "", selectedSlot);
            }
            e.setCanceled(true);
            return;
        }
        if (e.getButton() == 1 && BlackKnightAbilities.get(snapshot.bindings.get(snapshot.page * 9 + selectedSlot)) != null) {
            if (e.getAction() == 1) LotmNetwork.sendAction("cast", "", selectedSlot);
            e.setCanceled(true);
            return;
        }
        if (e.getButton() == 1 && ManipulatorAbilities.get(snapshot.bindings.get(snapshot.page * 9 + selectedSlot)) != null) {
            if (e.getAction() == 1) {
                holdSlot(selectedSlot, e.getButton(), true);
                LotmNetwork.sendAction("cast", "", selectedSlot);
            }
            e.setCanceled(true);
            return;
        }
        if (e.getButton() == 1 && SecretsAbilities.get(snapshot.bindings.get(snapshot.page * 9 + selectedSlot)) != null) {
            if (e.getAction() == 1) LotmNetwork.sendAction("cast", "", selectedSlot);
            e.setCanceled(true);
            return;
        }
        // The mouse versions of the paging, dodge and auxiliary bindings act only in skill mode,
        // unlike the keyboard dodge and auxiliary checks, which swallow the key in any mode.
        if (previousKey.matchesMouse(mouse) || nextKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) choosePage(snapshot.page + (previousKey.matchesMouse(mouse) ? -1 : 1));
            e.setCanceled(true);
            return;
        }
        if (dodgeKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) LotmNetwork.sendAction("clown_dodge", "", mc.options.keyLeft.isDown() ? 2 : mc.options.keyRight.isDown() ? 3 : mc.options.keyDown.isDown() ? 1 : 0);
            e.setCanceled(true);
            return;
        }
        if (auxiliaryKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) LotmNetwork.sendAction("magician_aux", "", selectedSlot);
            e.setCanceled(true);
            return;
        }
        // A mouse button bound to a hotbar slot casts that slot, and the hold is recorded under
        // the button number.
        int slot = HotbarInput.slot(mc.options.keyHotbarSlots, mouse);
        if (slot >= 0) {
            if (e.getAction() == 1) { selectedSlot = slot; holdSlot(slot, e.getButton(), true); LotmNetwork.sendAction("cast", "", slot); }
            e.setCanceled(true);
        }
    }

    /**
     * In skill mode, scrolling always stops vanilla from changing the hotbar item. A positive
     * delta moves one slot left and a negative delta one slot right, wrapping so that 0 goes back
     * to 8 and 8 goes on to 0.
     */
    private static void scroll(InputEvent.MouseScrollingEvent e) {
        Minecraft mc = Minecraft.getInstance();
        if (!inputState.skills() || mc.player == null || mc.gui.screen() != null) return;
        e.setCanceled(true);
        if (e.getScrollDeltaY() != 0) selectedSlot = Math.floorMod(
                selectedSlot + (e.getScrollDeltaY() > 0 ? -1 : 1), 9);
    }

    /**
     * Compared by identity each tick, so any replacement or clearing of the client's player object
     * triggers a full reset.
     */
    private static Object lastPlayer;

    /**
     * The steps run in a fixed order: reset on player change, leave-game handling, hold heartbeat,
     * draining keys, opening the menu, then polling. The leave-game branch returns early, so
     * nothing after it runs while out of game.
     */
    private static void preTick(ClientTickEvent.Pre e) {
        ClientActionEffects.tick();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != lastPlayer) {
            lastPlayer = mc.player;
            ClientNotebook.clear();
            snapshot = ClientSnapshot.empty();
            notice = "";
            noticeUntilNanos = 0L;
            pendingMenuOpen = false;
            menuSuppressedUntilRelease = false;
            wasInteractive = false;
            ClientSkillEffects.reset();
            resetMode();
            tick = 0;
            // The reset empties the snapshot, so a fresh status is requested as soon as a player
            // exists.
            if (mc.player != null) request();
        }
        // Leaving the interactive state sends one "ui" cancel, guarded by wasInteractive. It is
        // skipped while an interaction screen offers the choices of the cast that opened it, and
        // while sleeping, unless the window has lost focus.
        if (!inGame(mc)) {
            boolean sleeping = mc.gui.screen() instanceof InBedChatScreen || mc.player != null && mc.player.isSleeping();
            if (wasInteractive && mc.player != null
                    && !(mc.gui.screen() instanceof InteractionScreen)
                    && (!sleeping || !mc.isWindowActive()))
                LotmNetwork.sendAction("cancel_cast", "ui", 0);
            wasInteractive = false;
            resetMode();
            pendingMenuOpen = false;
            if (menuKey != null) while (menuKey.consumeClick()) {
            }
            return;
        }
        wasInteractive = true;
        // The heartbeat uses `tick` before this tick's increment below; leaving skill mode ends
        // any hold with "cancel".
        if (!inputState.skills()) releaseHold();
        else if (heldSkillKey != Integer.MIN_VALUE && tick % 10 == 0) LotmNetwork.sendAction("revamp_hold", "", 0);
        // In skill mode every hotbar key is drained each tick, catching clicks that the event
        // handlers did not see.
        if (inputState.skills()) for (KeyMapping key : mc.options.keyHotbarSlots) {
            while (key.consumeClick()) {}
            key.setDown(false);
        }
        for (KeyMapping key : new KeyMapping[] { modeKey, cancelKey, previousKey, nextKey }) {
            if (key != null) while (key.consumeClick()) {}
        }
        if (menuKey != null) while (menuKey.consumeClick()) {}
        // Opening the menu cancels any cast with "ui" itself and clears `wasInteractive`, so the
        // leave-game branch does not send a second cancel on the next tick.
        if (pendingMenuOpen) {
            pendingMenuOpen = false;
            wasInteractive = false;
            LotmNetwork.sendAction("cancel_cast", "ui", 0);
            resetMode();
            request();
            mc.gui.setScreen(new LotmScreen());
        }
        // Until a snapshot is marked as received, status is requested again every 200 ticks.
        if (++tick % 200 == 0 && !snapshot.received) request();
    }

    /**
     * Skill effects are drawn only when the HUD is enabled, the player is in game, and the vanilla
     * HUD is not hidden.
     */
    private static void hud(RenderGuiEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (!hudEnabled || !inGame(mc) || mc.gui.hud.isHidden()) return;
        ClientSkillEffects.render(e.getGuiGraphics());
    }

    /**
     * `AbilityHud.replaceLayer` chooses which layers to replace. Each replaced layer is canceled,
     * and only the hotbar layer has the ability bar drawn in its place.
     */
    private static void guiLayer(RenderGuiLayerEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        boolean eligible = mc.player != null && mc.level != null && !mc.player.isSpectator()
                && mc.gui.screen() == null && !mc.gui.hud.isHidden();
        if (!AbilityHud.replaceLayer(e.getName(), inputState.skills(), eligible)) return;
        if (e.getName().equals(net.neoforged.neoforge.client.gui.VanillaGuiLayers.HOTBAR)) {
            VanillaAbilityBar.render(e.getGuiGraphics(), snapshot, selectedSlot);
        }
        e.setCanceled(true);
    }

    /**
     * Whole numbers print without a decimal part, so 3.0 gives "3"; other values keep one decimal
     * with a '.' separator, so 1.04 gives "1.0".
     */
    public static String fmt(double v) { return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v); }
}
