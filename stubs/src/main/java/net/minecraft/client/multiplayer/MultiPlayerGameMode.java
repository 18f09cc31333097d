// Stand-in for Minecraft's MultiPlayerGameMode: only what this mod calls. There is no socket: a
// container button click goes to the sink the start connects to the server side.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    @FunctionalInterface
    public interface ButtonSink {
        void click(int containerId, int buttonId);
    }

    private ButtonSink buttonSink;

    public void setButtonSink(ButtonSink sink) { buttonSink = sink; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (buttonSink != null) buttonSink.click(containerId, buttonId);
    }
}
