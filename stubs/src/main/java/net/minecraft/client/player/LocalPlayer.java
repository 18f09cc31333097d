// Stand-in for Minecraft's LocalPlayer: only what this mod calls. The client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        input = new KeyboardInput(Minecraft.getInstance().options);
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    /** Tells the server that the open menu is closed, then closes the client's copy and its screen. */
    public void closeContainer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (containerMenu != inventoryMenu && minecraft.getConnection() != null) minecraft.getConnection().sendContainerClose(containerMenu.containerId);
        clientSideCloseContainer();
    }

    /** The client's menu and screen close (the server closed the menu, or the player did). */
    public void clientSideCloseContainer() {
        Minecraft minecraft = Minecraft.getInstance();
        containerMenu = inventoryMenu;
        if (minecraft.gui.screen() != null) minecraft.gui.setScreen(null);
    }
}
