// Stand-in for Minecraft's GuiGraphicsExtractor: only what this mod calls. Drawing does nothing.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Only records the size it was made with and the last tooltip text; setTooltipForNextFrame ignores
 * its coordinates and replaces any earlier tooltip, whereas Minecraft's queues a tooltip drawn
 * near that position once the frame ends.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private Component tooltip;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public GuiGraphicsExtractor() {
        this(Minecraft.getInstance().getWindow().getGuiScaledWidth(), Minecraft.getInstance().getWindow().getGuiScaledHeight());
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void fill(RenderPipeline pipeline, int x1, int y1, int x2, int y2, int color) {}
    public void outline(int x, int y, int width, int height, int color) {}
    public void hLine(int x1, int x2, int y, int color) {}
    public void vLine(int x, int y1, int y2, int color) {}
    public void enableScissor(int x1, int y1, int x2, int y2) {}
    public void disableScissor() {}

    public void text(Font font, String text, int x, int y, int color) {}
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, Component text, int x, int y, int color) {}
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}
    public void centeredText(Font font, String text, int x, int y, int color) {}
    public void centeredText(Font font, Component text, int x, int y, int color) {}
    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {}
    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color, boolean shadow) {}

    public void item(ItemStack stack, int x, int y) {}
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {}

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {}
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height, int color) {}
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int spriteWidth, int spriteHeight, int u, int v, int x, int y, int width, int height) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {}
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {}

    public void setTooltipForNextFrame(Component text, int x, int y) { tooltip = text; }
    public Component tooltipForNextFrame() { return tooltip; }
}
