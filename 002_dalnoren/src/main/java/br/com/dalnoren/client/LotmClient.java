/*
 * Client-side hub for the mod. It wires network receivers and senders, renderers, menu screens and
 * key mappings, and keeps the latest server snapshot where screens and HUD code can read it
 * through state(). Keyboard, mouse and scroll events are turned into named actions sent to the
 * server, mostly only while the input state reports skill mode. Vanilla hotbar keys that share a
 * binding are drained so they do not also change the selected item. A per-tick hook resets
 * everything when the player object changes, opens the menu requested by input handlers, sends
 * hold heartbeats and retries the status request until a snapshot arrives.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarMenu;
import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.artifact.ArtifactWorkshopMenu;
import br.com.dalnoren.item.FormulaBookItem;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.BiologicalLab;
import br.com.dalnoren.revamp.BiologicalLabMenu;
import br.com.dalnoren.revamp.InteractionMenus;
import br.com.dalnoren.revamp.ShepherdNetwork;
import br.com.dalnoren.revamp.SurfacePortals;
import br.com.dalnoren.world.broker.BrokerNetwork;
import br.com.dalnoren.world.structures.ImportedPlantDecor;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSources;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Loaded only on the client distribution; all state is static, so every method here shares one set
 * of fields for the whole client session.
 */
@Mod(value = "lotm", dist = Dist.CLIENT)
public final class LotmClient {
    /**
     * heldSkillKey uses Integer.MIN_VALUE as "nothing held", and heldSkillMouse tells whether it
     * stores a key code or a mouse button. snapshotTick is the level game time when the last
     * snapshot arrived. The KeyMapping fields stay null until registerKeys runs, which is why most
     * readers null-check them.
     */
    private static ClientSnapshot snapshot = ClientSnapshot.empty(); private static final InputModeState inputState = new InputModeState(); private static boolean hudEnabled = true; private static JournalPreferences journalPreferences; private static String notice = ""; private static long noticeUntilNanos; private static int tick, selectedSlot, heldSkillKey = Integer.MIN_VALUE; private static boolean heldSkillMouse; private static Object lastPlayer; private static KeyMapping menuKey, dodgeKey, auxiliaryKey; private static KeyMapping modeKey, cancelKey, previousKey, nextKey; private static long snapshotTick; private static boolean pendingMenuOpen, menuSuppressedUntilRelease, wasInteractive;
    private static void releaseHold() { releaseHold(false); }
    /**
     * Does nothing when no skill is held, so repeated calls send at most one release. With cross
     * false the payload is "cancel"; the no-argument overload always takes that path.
     */
    private static void releaseHold(boolean cross) {
        if (heldSkillKey != Integer.MIN_VALUE) {
            heldSkillKey = Integer.MIN_VALUE;
            LotmNetwork.sendAction("revamp_release", cross ? "" : "cancel", 0);
        }
    }
    /**
     * Any previous hold is released (with "cancel") before the new one is considered. The binding
     * index is page * 9 + slot, so page 1, slot 4 reads entry 13. A skill can be in both sets, and
     * "revamp_fool_acrobacia" is, so it sends a direction and is also held.
     */
    private static void holdSlot(int slot, int code, boolean mouse) {
        releaseHold();
        Minecraft m = Minecraft.getInstance(); String binding = snapshot.bindings.get(snapshot.page * 9 + slot);
        // skills that take a movement direction when cast
        if (Set.of(
                "revamp_fool_acrobacia", "revamp_tirano_arranco",
                "revamp_escuridao_passo", "revamp_gigante_crepusculo_passos").contains(binding))
            LotmNetwork.sendAction("revamp_direction", "", m.options.keyLeft.isDown() ? 2 : m.options.keyRight.isDown() ? 3 : m.options.keyDown.isDown() ? 1 : 0);
        // skills that stay active while their key is held
        if (Set.of(
                "revamp_morte_erguer", "revamp_sacerdote_vermelho_comprimir",
                "revamp_fool_papel", "revamp_fool_fios",
                "revamp_fool_acrobacia", "revamp_door_soleira",
                "revamp_gigante_crepusculo_guarda").contains(binding)) {
            // Remembering the code and the source lets key() or mouse() recognise the matching
            // release and end the hold.
            heldSkillKey = code; heldSkillMouse = mouse;
        }
    }

    /**
     * Runs once with the mod event bus. Registry-time hooks go on modBus, while per-frame input,
     * tick and render hooks go on the game bus. Preferences are loaded here, so hudEnabled
     * reflects the saved choice before any HUD rendering.
     */
    public LotmClient(IEventBus modBus) {
        RevampGraphicsAudit.register();
        SanityGraphicsAudit.register();
        modBus.addListener(DreamBodyRenderer::register);
        InteractionMenus.receiver(InteractionScreen::receive);
        SurfacePortals.receiver(SurfacePortalRendering::receive);
        modBus.addListener(SurfacePortalRendering::pipelines);
        NeoForge.EVENT_BUS.addListener(SurfacePortalRendering::disconnected);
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
        journalPreferences = new JournalPreferences(FMLPaths.CONFIGDIR.get().resolve("lotm-journal.properties"));
        hudEnabled = journalPreferences.hud();
        // An empty id opens the main screen, any other id opens that formula page. The input mode
        // is reset first so a held skill is not left running behind the screen.
        FormulaBookItem.setClientOpener(id -> { Minecraft m = Minecraft.getInstance(); resetMode(); m.gui.setScreen(id.isEmpty() ? new LotmScreen() : new FormulaBookScreen(id, null)); });
        LotmNetwork.setClientReceiver(LotmClient::receiveSnapshot); LotmNetwork.setTutorialReceiver(TutorialBookScreen::receive);
        LotmNetwork.setNotaryReceiver(NotaryScreen::receive); LotmNetwork.setNotesReceiver(ClientNotebook::receive);
        LotmNetwork.setEffectReceiver(ClientSkillEffects::receive);
        LotmNetwork.setClientSender(packet -> ClientPacketDistributor.sendToServer(packet));
        BrokerNetwork.setReceiver(BrokerScreen::receive);
        BrokerNetwork.setSender(packet -> ClientPacketDistributor.sendToServer(packet));
        modBus.addListener(LotmClient::registerKeys); modBus.addListener(LotmClient::registerScreens);
        // Tints the imported plant block with the standard grass colour source.
        modBus.addListener((RegisterColorHandlersEvent.Block e) -> e.register(List.of(BlockTintSources.grass()), ImportedPlantDecor.PLANT.get()));
        modBus.addListener(PyrePresentation::register); modBus.addListener(StageImageRenderer::register); modBus.addListener(MobRenderers::register); modBus.addListener(BlackHunterLizardRenderer::layers); modBus.addListener(BioCreatureRenderer::register); modBus.addListener(BioCreatureRenderer::layers); modBus.addListener(AnatomicalCreatureRenderer::layers); modBus.addListener(EnemyRenderer::layers); modBus.addListener(BestiaryRenderer::layers); modBus.addListener(MythicCreatureRenderer::layers); modBus.addListener(RefinedCreatureRenderer::layers); modBus.addListener(WildBeyonderRenderer::register); modBus.addListener(BrokerRenderer::register);
        modBus.addListener(SkillParticleRendering::register); PowerFormRendering.register(modBus); CorruptionClient.register(modBus); CreatureVisualState.register(modBus);
        PlayerCastingGestures.register(modBus);
        NeoForge.EVENT_BUS.addListener(LotmClient::key); NeoForge.EVENT_BUS.addListener(LotmClient::mouse);
        NeoForge.EVENT_BUS.addListener(LotmClient::scroll);
        NeoForge.EVENT_BUS.addListener(LotmClient::preTick); NeoForge.EVENT_BUS.addListener(LotmClient::hud);
        NeoForge.EVENT_BUS.addListener(LotmClient::guiLayer); CompactHealthHud.register();
    }

    private static void registerScreens(RegisterMenuScreensEvent e) {
        e.register((MenuType<BiologicalLabMenu>) BiologicalLab.MENU.get(), (m, inv, t) -> new BiologicalLabScreen(m, inv, t));
        e.register((MenuType<PotionAltarMenu>) LotmMod.ALTAR_MENU.get(), (m, inv, t) -> new PotionAltarScreen(m, inv, t));
        e.register((MenuType<ArtifactWorkshopMenu>) ArtifactWorkshop.MENU.get(), (m, inv, t) -> new ArtifactWorkshopScreen(m, inv, t));
    }
    /**
     * The category must be registered before the mappings that use it. The numeric defaults are
     * left as given.
     */
    private static void registerKeys(RegisterKeyMappingsEvent e) {
        KeyMapping.Category cat = new KeyMapping.Category(Identifier.fromNamespaceAndPath("lotm", "controls"));
        e.registerCategory(cat);
        menuKey = new KeyMapping("key.lotm.menu", 21, cat); e.register(menuKey);
        dodgeKey = new KeyMapping("key.lotm.dodge", 25, cat); e.register(dodgeKey);
        auxiliaryKey = new KeyMapping("key.lotm.auxiliary", 10, cat); e.register(auxiliaryKey);
        modeKey = new KeyMapping("lotm.experience.key.mode", 226, cat); e.register(modeKey);
        cancelKey = new KeyMapping("lotm.experience.key.cancel", 42, cat); e.register(cancelKey);
        previousKey = new KeyMapping("lotm.experience.key.previous", 47, cat); e.register(previousKey);
        nextKey = new KeyMapping("lotm.experience.key.next", 48, cat); e.register(nextKey);
    }

    public static ClientSnapshot state() { return snapshot; }
    public static boolean skillMode() { return inputState.skills(); }
    public static boolean hudEnabled() { return hudEnabled; }
    /**
     * The label getters fall back to fixed text while mappings are still null, so screens can show
     * hints before registration completes.
     */
    public static String menuKeyLabel() { return menuKey == null ? "R" : menuKey.getTranslatedKeyMessage().getString(); }
    public static String dodgeKeyLabel() { return dodgeKey == null ? "V" : dodgeKey.getTranslatedKeyMessage().getString(); }
    public static String auxiliaryKeyLabel() { return auxiliaryKey == null ? "G" : auxiliaryKey.getTranslatedKeyMessage().getString(); }
    public static String modeKeyLabel() { return modeKey == null ? Component.translatable("key.keyboard.left.alt").getString() : modeKey.getTranslatedKeyMessage().getString(); }
    public static String cancelKeyLabel() { return cancelKey == null ? Component.translatable("key.keyboard.backspace").getString() : cancelKey.getTranslatedKeyMessage().getString(); }
    public static String previousKeyLabel() { return previousKey == null ? "[" : previousKey.getTranslatedKeyMessage().getString(); }
    public static String nextKeyLabel() { return nextKey == null ? "]" : nextKey.getTranslatedKeyMessage().getString(); }
    public static String slotKeyLabel(int slot) { return Minecraft.getInstance().options.keyHotbarSlots[slot].getTranslatedKeyMessage().getString(); }
    /**
     * Passes the tick the snapshot arrived at and the current game time. With no level, both ticks
     * are the same value.
     */
    public static int remaining(ClientSnapshot.Ability ability) { ClientLevel level = Minecraft.getInstance().level; return AbilityHud.remaining(ability.cooldownRemainingTicks(), snapshotTick, level == null ? snapshotTick : level.getGameTime()); }
    public static boolean matchesMenuKey(KeyEvent e) { return menuKey != null && menuKey.matches(e); }
    public static boolean menuKeyDown() { return menuKey != null && menuKey.isDown(); }
    /**
     * The next menu-key press is ignored until key() sees that key released, which stops a key
     * held from a closing screen from reopening the menu.
     */
    public static void suppressMenuUntilRelease() { pendingMenuOpen = false; menuSuppressedUntilRelease = true; }
    public static String notice() { return System.nanoTime() < noticeUntilNanos ? notice : ""; }
    public static void toggleHud() {
        hudEnabled = !hudEnabled;
        // If saving fails, the toggle still takes effect for this session, and a translated
        // failure notice shows for 8 seconds (8_000_000_000 ns).
        if (journalPreferences != null && !journalPreferences.save(hudEnabled)) {
            notice = "lotm.journal.save_failed"; noticeUntilNanos = System.nanoTime() + 8_000_000_000L;
        }
    }

    public static void receiveSnapshot(String json) {
        // A malformed payload throws before the assignment, so the previous snapshot is kept and
        // nothing else below runs.
        try { snapshot = ClientSnapshot.parse(json); } catch (RuntimeException malformed) { return; }
        Minecraft minecraft = Minecraft.getInstance();
        if (!snapshot.message.isEmpty()) {
            long now = System.nanoTime();
            // chatNotice is asked with the previous notice and deadline before they are
            // overwritten. Reordering these lines would compare the message against itself.
            boolean record = AbilityHud.chatNotice(snapshot.message, notice, now, noticeUntilNanos);
            notice = snapshot.message; noticeUntilNanos = now + 8_000_000_000L;
            if (record && minecraft.player != null) minecraft.gui.hud.getChat().addClientSystemMessage(L10n.component(notice));
        }
        snapshotTick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // Each open screen type that depends on the snapshot is told to refresh. Other screens are
        // left alone.
        if (minecraft.gui.screen() instanceof LotmScreen screen) screen.snapshotUpdated();
        if (minecraft.gui.screen() instanceof FormulaBookScreen book) book.snapshotUpdated();
        if (minecraft.gui.screen() instanceof RitualScreen ritual) ritual.snapshotUpdated();
        if (minecraft.gui.screen() instanceof AbilityDetailScreen detail) detail.snapshotUpdated();
    }
    public static void request() { LotmNetwork.sendAction("status", "", 0); }
    public static void resetMode() { releaseHold(); inputState.reset(); }
    /**
     * Wraps to pages 0 to 2: page 0 minus 1 becomes 2, and page 2 plus 1 becomes 0.
     */
    public static void choosePage(int page) { LotmNetwork.sendAction("page", "", Math.floorMod(page, 3)); }
    /**
     * Skill input only counts with a player and level present, no screen open and the window
     * focused.
     */
    private static boolean inGame(Minecraft mc) { return mc.player != null && mc.level != null && mc.gui.screen() == null && mc.isWindowActive(); }
    private static void key(InputEvent.Key e) {
        if (InfectedClient.key(e)) return;
        Minecraft mc = Minecraft.getInstance();
        // Action 0 is a release and 1 is a press. The release check runs before the in-game test,
        // so a hold still ends if a screen opened meanwhile. It is a normal release only if skill
        // mode and play are both still active.
        if (e.getAction() == 0 && !heldSkillMouse && e.getKey() == heldSkillKey)
            releaseHold(inputState.skills() && inGame(mc));
        if (!inGame(mc)) { resetMode(); return; }
        // This key together with Alt leaves skill mode at once, whatever else is bound to it.
        if (e.getKey() == 43 && mc.hasAltDown()) { resetMode(); return; }
        // The menu is never opened from here. Only pendingMenuOpen is set, and preTick opens the
        // screen on the next tick. Hotbar keys sharing the binding are cleared so the vanilla slot
        // does not change too.
        if (matchesMenuKey(e.getKeyEvent())) {
            for (KeyMapping slot : mc.options.keyHotbarSlots) if (slot.matches(e.getKeyEvent())) {
                while (slot.consumeClick()) {}
                slot.setDown(false);
            }
            if (e.getAction() == 0) menuSuppressedUntilRelease = false;
            if (e.getAction() == 1 && !menuSuppressedUntilRelease) pendingMenuOpen = true;
            while (menuKey.consumeClick()) {}
            return;
        }
        if (cancelKey != null && cancelKey.matches(e.getKeyEvent())) {
            drainSlots(mc, e.getKeyEvent());
            while (cancelKey.consumeClick()) {}
            // Only the press sends the cancel. Releases and repeats are swallowed.
            if (e.getAction() == 1) LotmNetwork.sendAction("cancel_cast", "", 0);
            return;
        }
        if (dodgeKey != null && dodgeKey.matches(e.getKeyEvent())) {
            while (dodgeKey.consumeClick()) {}
            // The dodge and auxiliary keys are consumed in every mode, but only act on a press in
            // skill mode. The auxiliary action carries the currently selected slot.
            if (inputState.skills() && e.getAction() == 1) {
                for (KeyMapping slot : mc.options.keyHotbarSlots) if (slot.matches(e.getKeyEvent())) {
                    while (slot.consumeClick()) {}
                    slot.setDown(false);
                }
                int direction = mc.options.keyLeft.isDown() ? 2 : mc.options.keyRight.isDown() ? 3 : mc.options.keyDown.isDown() ? 1 : 0;
                LotmNetwork.sendAction("clown_dodge", "", direction);
            }
            return;
        }
        if (auxiliaryKey != null && auxiliaryKey.matches(e.getKeyEvent())) {
            while (auxiliaryKey.consumeClick()) {}
            if (inputState.skills() && e.getAction() == 1) {
                for (KeyMapping slot : mc.options.keyHotbarSlots) if (slot.matches(e.getKeyEvent())) {
                    while (slot.consumeClick()) {}
                    slot.setDown(false);
                }
                LotmNetwork.sendAction("magician_aux", "", selectedSlot);
            }
            return;
        }
        boolean triggerKey = modeKey != null && modeKey.matches(e.getKeyEvent());
        // The input state sees every remaining key event, including non-trigger keys, and a true
        // result asks the server for fresh status.
        if (inputState.input(e.getKey(), triggerKey, e.getAction() == 1, e.getAction() == 0)) request();
        if (triggerKey) { drainSlots(mc, e.getKeyEvent()); while (modeKey.consumeClick()) {} return; }
        if (!inputState.skills()) return;
        // previousKey and nextKey are used without null checks here, because this point is reached
        // only after registration has happened. Repeats (action 2) drain but do not change the
        // page.
        if (previousKey.matches(e.getKeyEvent()) || nextKey.matches(e.getKeyEvent())) {
            drainSlots(mc, e.getKeyEvent());
            if (e.getAction() == 1) choosePage(snapshot.page + (previousKey.matches(e.getKeyEvent()) ? -1 : 1));
            return;
        }
        // A negative result means the key is not a hotbar binding, so the event is left for
        // vanilla handling.
        int slot = HotbarInput.slot(mc.options.keyHotbarSlots, e.getKeyEvent());
        if (slot < 0) return;
        for (KeyMapping binding : mc.options.keyHotbarSlots) if (binding.matches(e.getKeyEvent())) {
            while (binding.consumeClick()) {}
            binding.setDown(false);
        }
        // On press the slot becomes selected, a hold is registered if the skill needs one, and
        // then the cast is sent. Releases only cleared the vanilla bindings above.
        if (e.getAction() == 1) {
            selectedSlot = slot; holdSlot(slot, e.getKey(), false); LotmNetwork.sendAction("cast", "", slot);
        }
    }
    private static void drainSlots(Minecraft mc, KeyEvent key) {
        for (KeyMapping slot : mc.options.keyHotbarSlots) if (slot.matches(key)) {
            while (slot.consumeClick()) {}
            slot.setDown(false);
        }
    }
    private static void mouse(InputEvent.MouseButton.Pre e) {
        if (InfectedClient.mouse(e)) return;
        Minecraft mc = Minecraft.getInstance();
        // The same release logic as key(), matched against the stored mouse button instead of a
        // key code.
        if (e.getAction() == 0 && heldSkillMouse && e.getButton() == heldSkillKey)
            releaseHold(inputState.skills() && inGame(mc));
        if (!inGame(mc)) return;
        // A synthetic event with zero coordinates, used only so the mappings can test the button.
        MouseButtonEvent mouse = new MouseButtonEvent(0, 0, e.getMouseButtonInfo());
        if (modeKey != null && modeKey.matchesMouse(mouse)) {
            // mouse buttons are mapped to negative codes so they never collide with key codes
            if (inputState.input(-100 - e.getButton(), true, e.getAction() == 1, e.getAction() == 0)) request();
            // Matched mouse bindings cancel the event so vanilla attack or use does not fire as
            // well. Unlike the key path, a menu press here is not blocked by
            // suppressMenuUntilRelease.
            e.setCanceled(true); return;
        }
        if (cancelKey != null && cancelKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) LotmNetwork.sendAction("cancel_cast", "", 0);
            e.setCanceled(true); return;
        }
        if (menuKey != null && menuKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) pendingMenuOpen = true;
            e.setCanceled(true); return;
        }
        if (!inputState.skills()) return;
        if (previousKey.matchesMouse(mouse) || nextKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) choosePage(snapshot.page + (previousKey.matchesMouse(mouse) ? -1 : 1));
            e.setCanceled(true); return;
        }
        if (dodgeKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) LotmNetwork.sendAction("clown_dodge", "", mc.options.keyLeft.isDown() ? 2 : mc.options.keyRight.isDown() ? 3 : mc.options.keyDown.isDown() ? 1 : 0);
            e.setCanceled(true); return;
        }
        if (auxiliaryKey.matchesMouse(mouse)) {
            if (e.getAction() == 1) LotmNetwork.sendAction("magician_aux", "", selectedSlot);
            e.setCanceled(true); return;
        }
        // In skill mode a mouse button bound to a hotbar slot casts on press. The event is
        // cancelled on release too, so vanilla never sees either edge.
        int slot = HotbarInput.slot(mc.options.keyHotbarSlots, mouse);
        if (slot < 0) return;
        if (e.getAction() == 1) {
            selectedSlot = slot; holdSlot(slot, e.getButton(), true); LotmNetwork.sendAction("cast", "", slot);
        }
        e.setCanceled(true);
    }
    private static void scroll(InputEvent.MouseScrollingEvent e) {
        Minecraft m = Minecraft.getInstance();
        // In skill mode with no screen, vanilla hotbar scrolling is blocked and selectedSlot
        // cycles 0 to 8 instead. A positive delta moves back: slot 0 scrolled up becomes 8.
        if(inputState.skills() && m.player != null && m.gui.screen() == null) {
            e.setCanceled(true);
            if(e.getScrollDeltaY()!=0.0) selectedSlot = Math.floorMod(selectedSlot + (e.getScrollDeltaY()>0.0 ? -1 : 1), 9);
        }
    }
    private static void preTick(ClientTickEvent.Pre event) {
        ClientActionEffects.tick();
        Minecraft mc = Minecraft.getInstance();
        // A different player object (joining, leaving or a new player instance) wipes notes,
        // snapshot, notice, menu flags, effects and mode, so nothing leaks between sessions.
        if (mc.player != lastPlayer) {
            lastPlayer = mc.player; ClientNotebook.clear(); snapshot = ClientSnapshot.empty();
            notice = ""; noticeUntilNanos = 0L; pendingMenuOpen = false; menuSuppressedUntilRelease = false; wasInteractive = false; ClientSkillEffects.reset(); resetMode(); tick = 0;
            if (mc.player != null) request();
        }
        if (!inGame(mc)) {
            // Leaving play sends one "ui" cancel, but not when the bed chat or sleeping is the
            // reason, unless the window has also lost focus. wasInteractive going false makes this
            // fire only on the first tick out of play.
            boolean restingMenu = mc.gui.screen() instanceof InBedChatScreen || mc.player != null && mc.player.isSleeping();
            if (wasInteractive && mc.player != null && (!restingMenu || !mc.isWindowActive()))
                LotmNetwork.sendAction("cancel_cast", "ui", 0);
            wasInteractive = false; resetMode(); pendingMenuOpen = false; if (menuKey != null) while (menuKey.consumeClick()) {} return;
        }
        wasInteractive = true;
        if (!inputState.skills()) releaseHold();
        else if (heldSkillKey != Integer.MIN_VALUE && tick % 10 == 0) LotmNetwork.sendAction("revamp_hold", "", 0);
        // Clicks that slipped past the event handlers are drained each tick, so they cannot build
        // up and fire later.
        if (inputState.skills()) for (KeyMapping key : mc.options.keyHotbarSlots) { while (key.consumeClick()) {} key.setDown(false); }
        for (KeyMapping key : new KeyMapping[] {modeKey, cancelKey, previousKey, nextKey}) if (key != null) while (key.consumeClick()) {}
        if (menuKey != null) while (menuKey.consumeClick()) {}
        // wasInteractive is cleared before the screen opens, so the next out-of-play tick does not
        // send a second "ui" cancel on top of this one.
        if (pendingMenuOpen) { pendingMenuOpen = false; wasInteractive = false; LotmNetwork.sendAction("cancel_cast", "ui", 0); resetMode(); request(); mc.gui.setScreen(new LotmScreen()); }
        // Until a snapshot marked received arrives, status is requested again every 200 ticks.
        if (++tick % 200 == 0 && !snapshot.received) request();
    }
    private static void hud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (hudEnabled && inGame(mc) && !mc.gui.hud.isHidden()) ClientSkillEffects.render(event.getGuiGraphics());
    }
    private static void guiLayer(RenderGuiLayerEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // A layer counts as active only for a non-spectator in play with no screen open and the
        // HUD not hidden. Window focus is not required here.
        boolean active = mc.player != null && mc.level != null && !mc.player.isSpectator() && mc.gui.screen() == null && !mc.gui.hud.isHidden();
        // AbilityHud decides which layers to take over. The hotbar is redrawn as the ability bar,
        // and any other replaced layer is simply suppressed.
        if (!AbilityHud.replaceLayer(event.getName(), inputState.skills(), active)) return;
        if (event.getName().equals(VanillaGuiLayers.HOTBAR))
            VanillaAbilityBar.render(event.getGuiGraphics(), snapshot, selectedSlot);
        event.setCanceled(true);
    }
    /**
     * Whole values print without decimals and others with one decimal in root locale, so 3.0 gives
     * "3" and 1.26 gives "1.3".
     */
    public static String fmt(double v) { return v==Math.rint(v) ? Long.toString((long)v) : String.format(Locale.ROOT,"%.1f",v); }
}
