// Stand-in for the renderer's InputConstants: only what this mod calls. Keyboard codes are SDL
// scancodes; mouse buttons are numbered as the mod's mouse handlers compare them (GLFW's numbers:
// 0 left, 1 right, 2 middle); screens get them in their own numbering (MouseButtonInfo).
package com.mojang.blaze3d.platform;

import java.util.Objects;

public final class InputConstants {
    public static final int KEY_ESCAPE = 41;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        /**
         * Makes a new Key on every call, while the game caches one Key per code; equals and
         * hashCode still make two keys with the same type and value match.
         */
        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() { return type; }
        public int getValue() { return value; }

        public String getName() {
            if (type == Type.MOUSE) return "Button " + value;
            if (value >= 4 && value <= 29) return String.valueOf((char) ('A' + value - 4));
            if (value >= 30 && value <= 38) return String.valueOf((char) ('1' + value - 30));
            return switch (value) {
                case 39 -> "0";
                case 40 -> "Enter";
                case 41 -> "Escape";
                case 42 -> "Backspace";
                case 43 -> "Tab";
                case 44 -> "Space";
                case 47 -> "[";
                case 48 -> "]";
                case 224 -> "Left Control";
                case 225 -> "Left Shift";
                case 226 -> "Left Alt";
                default -> "Key " + value;
            };
        }

        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }
        @Override public int hashCode() { return Objects.hash(type, value); }
        @Override public String toString() { return type + ":" + value; }
    }
}
