// Stand-in for NeoForge's InputEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    /** Fired when a key is pressed, repeated or released (action: 1, 2 or 0). */
    public static class Key extends InputEvent {
        private final KeyEvent keyEvent;
        private final int action;

        public Key(KeyEvent keyEvent, int action) {
            this.keyEvent = keyEvent;
            this.action = action;
        }

        public KeyEvent getKeyEvent() { return keyEvent; }

        public int getKey() { return keyEvent.key(); }

        public int getScanCode() { return keyEvent.scancode(); }

        public int getAction() { return action; }

        public int getModifiers() { return keyEvent.modifiers(); }
    }

    public abstract static class MouseButton extends InputEvent {
        private final MouseButtonInfo info;
        private final int action;

        protected MouseButton(MouseButtonInfo info, int action) {
            this.info = info;
            this.action = action;
        }

        public MouseButtonInfo getMouseButtonInfo() { return info; }

        public int getButton() { return info.button(); }

        public int getAction() { return action; }

        public int getModifiers() { return info.modifiers(); }

        /** Fired before the game handles a mouse button; cancelling stops it. */
        public static class Pre extends MouseButton implements ICancellableEvent {
            public Pre(MouseButtonInfo info, int action) {
                super(info, action);
            }
        }

        public static class Post extends MouseButton {
            public Post(MouseButtonInfo info, int action) {
                super(info, action);
            }
        }
    }

    /** Fired when the mouse wheel turns; cancelling stops the game handling it. */
    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaX;
        private final double scrollDeltaY;
        private final double mouseX;
        private final double mouseY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY, double mouseX, double mouseY) {
            this.scrollDeltaX = scrollDeltaX;
            this.scrollDeltaY = scrollDeltaY;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public double getScrollDeltaX() { return scrollDeltaX; }

        public double getScrollDeltaY() { return scrollDeltaY; }

        public double getMouseX() { return mouseX; }

        public double getMouseY() { return mouseY; }
    }
}
