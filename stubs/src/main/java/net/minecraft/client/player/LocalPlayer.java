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

    public void closeContainer() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui.screen() != null) minecraft.gui.setScreen(null);
        containerMenu = inventoryMenu;
    }
}
