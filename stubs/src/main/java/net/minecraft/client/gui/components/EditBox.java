// Stand-in for Minecraft's EditBox: only what this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Keeps text up to a maximum length with a cursor and calls the responder after each change;
 * unlike Minecraft's box, there is no selection, clipboard, word movement or character filter, and
 * only Backspace, Delete, Home, End and the left and right arrows are handled.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    private boolean bordered = true;
    private boolean textShadow = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        String next = text == null ? "" : text.length() > maxLength ? text.substring(0, maxLength) : text;
        value = next;
        cursor = value.length();
        changed();
    }

    public String getValue() { return value; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) { value = value.substring(0, maxLength); cursor = Math.min(cursor, maxLength); changed(); }
    }

    public int getMaxLength() { return maxLength; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int pos) { cursor = Math.clamp(pos, 0, value.length()); }
    /**
     * The select flag is ignored; Minecraft's box would extend a selection when it is true.
     */
    public void moveCursorTo(int pos, boolean select) { setCursorPosition(pos); }
    public void moveCursorToEnd(boolean select) { setCursorPosition(value.length()); }
    public void setTextColor(int color) { textColor = color; }
    public void setTextColorUneditable(int color) { textColorUneditable = color; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setTextShadow(boolean shadow) { textShadow = shadow; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public boolean isEditable() { return editable; }

    public void insertText(String text) {
        if (!editable || text == null) return;
        int room = maxLength - value.length();
        if (room <= 0) return;
        String add = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        changed();
    }

    private void changed() { if (responder != null) responder.accept(value); }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !editable || Character.isISOControl(event.codepoint())) return false;
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible) return false;
        // SDL scancodes: Backspace 42, Delete 76, Home 74, End 77, Right 79, Left 80.
        switch (event.key()) {
            case 42 -> {
                if (editable && cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; changed(); }
                return true;
            }
            case 76 -> {
                if (editable && cursor < value.length()) { value = value.substring(0, cursor) + value.substring(cursor + 1); changed(); }
                return true;
            }
            case 74 -> { cursor = 0; return true; }
            case 77 -> { cursor = value.length(); return true; }
            case 79 -> { cursor = Math.min(value.length(), cursor + 1); return true; }
            case 80 -> { cursor = Math.max(0, cursor - 1); return true; }
            default -> { return false; }
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setFocused(true);
        cursor = value.length();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
