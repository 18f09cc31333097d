// Stand-in for Minecraft's AdvancementsScreen: only what this mod calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.network.chat.Component;

/**
 * Keeps the advancements without ever reading them, unlike Minecraft's screen, which listens to
 * them and builds a tab for each root.
 */
public class AdvancementsScreen extends Screen {
    private final ClientAdvancements advancements;
    private final Screen lastScreen;

    public AdvancementsScreen(ClientAdvancements advancements, Screen lastScreen) {
        super(Component.translatable("gui.advancements"));
        this.advancements = advancements;
        this.lastScreen = lastScreen;
    }

    public AdvancementsScreen(ClientAdvancements advancements) { this(advancements, null); }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.gui.setScreen(lastScreen);
        else super.onClose();
    }
}
