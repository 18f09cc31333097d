// Stand-in for Minecraft's KeyMapping: only what this mod calls. Every mapping is kept by name;
// press/release (or click/set by key) drive isDown and consumeClick as the game's input would.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        this.category = category;
        ALL.put(name, this);
    }

    public static KeyMapping get(String name) { return ALL.get(name); }
    public static Collection<KeyMapping> all() { return Collections.unmodifiableCollection(ALL.values()); }

    public static List<KeyMapping> boundTo(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping m : ALL.values()) if (m.key.equals(key)) out.add(m);
        return out;
    }

    /** Counts one click on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : boundTo(key)) m.clickCount++;
    }

    /** Sets the held state of every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : boundTo(key)) m.setDown(down);
    }

    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.release();
    }

    /** Presses this mapping: held from now on, and one click to consume. */
    public void press() {
        setDown(true);
        clickCount++;
    }

    public void release() { setDown(false); }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() { return isDown; }
    public void setDown(boolean down) { isDown = down; }

    public boolean matches(KeyEvent event) {
        return key.getType() != InputConstants.Type.MOUSE && event.key() == key.getValue();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return key.getType() == InputConstants.Type.MOUSE && event.button() == key.getValue();
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public InputConstants.Key getKey() { return key; }
    public InputConstants.Key getDefaultKey() { return defaultKey; }
    public void setKey(InputConstants.Key key) { this.key = key; }
    public boolean isUnbound() { return key.getValue() < 0; }
    /**
     * Gives the key's raw name as a literal, unlike Minecraft, which gives the key's translated
     * display name.
     */
    public Component getTranslatedKeyMessage() { return Component.literal(key.getName()); }

    /**
     * Orders by raw name only, unlike Minecraft, which sorts by category first and then by
     * translated name.
     */
    @Override
    public int compareTo(KeyMapping other) { return name.compareTo(other.name); }

    public record Category(Identifier id) {
        public static final Category MOVEMENT = new Category(Identifier.withDefaultNamespace("movement"));
        public static final Category GAMEPLAY = new Category(Identifier.withDefaultNamespace("gameplay"));
        public static final Category INVENTORY = new Category(Identifier.withDefaultNamespace("inventory"));
        public static final Category MISC = new Category(Identifier.withDefaultNamespace("misc"));

        public Component label() { return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath()); }
    }
}
