// Stand-in for the renderer's Window: only what this mod calls. A fixed size, GUI scale 1.
package com.mojang.blaze3d.platform;

public class Window {
    private int width;
    private int height;
    private int guiScale = 1;
    private String title = "";

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    /**
     * Rounds down, while the game rounds a partial unit up: a width of 1001 at scale 2 gives 500
     * here and 501 in the game.
     */
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }
    public int getGuiScale() { return guiScale; }
    public void setGuiScale(int scale) { guiScale = Math.max(1, scale); }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
}
