// Stand-in for NeoForge's LoadingErrorScreen: the screen listing mod loading warnings (never opened here).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class LoadingErrorScreen extends Screen {
    public LoadingErrorScreen(Component title) {
        super(title);
    }
}
