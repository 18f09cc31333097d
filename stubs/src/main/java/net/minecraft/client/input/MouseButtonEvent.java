// Stand-in for Minecraft's MouseButtonEvent: only what this mod calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public MouseButtonEvent(double x, double y, int button) { this(x, y, new MouseButtonInfo(button, 0)); }

    /**
     * A null buttonInfo gives button 0 here, and modifiers 0 below; Minecraft's record would throw
     * instead.
     */
    public int button() { return buttonInfo == null ? 0 : buttonInfo.button(); }

    @Override public int modifiers() { return buttonInfo == null ? 0 : buttonInfo.modifiers(); }
}
