// Stand-in for Minecraft's LocalPlayer: only what this mod calls. The client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Input;

public class LocalPlayer extends AbstractClientPlayer {
    public ClientInput input;
    private Input lastSentInput = Input.EMPTY;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        input = new KeyboardInput(Minecraft.getInstance().options);
    }

    @Override
    public boolean isLocalPlayer() { return true; }

    /** After the input is read: the player sneaks while shift is held, and the keys held go to the server when they change (the player-input packet). */
    public void sendInput() {
        setShiftKeyDown(input.keyPresses.shift());
        Minecraft minecraft = Minecraft.getInstance();
        if (!input.keyPresses.equals(lastSentInput) && minecraft.getConnection() != null) minecraft.getConnection().sendPlayerInput(lastSentInput = input.keyPresses);
    }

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
