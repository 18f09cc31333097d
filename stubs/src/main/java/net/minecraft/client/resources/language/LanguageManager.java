// Stand-in for Minecraft's LanguageManager: only what this mod calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private String selected = "en_us";

    public void setSelected(String code) { selected = code; }
    public String getSelected() { return selected; }
}
