package br.com.dalnoren.client;

import br.com.dalnoren.presentation.AtmosphereSounds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.sounds.Music;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client atmosphere: painted landscapes behind the menus and the journal, and the mod's menu and
 * world music in place of the vanilla tracks. Each part can be switched off in the journal.
 */
public final class AtmosphereClient {
    /**
     * Scene colours: sky top, horizon glow, far hills, near hills and ground, and the disc.
     */
    private record Scene(int sky, int horizon, int far, int near, int disc) {}

    /**
     * Dusk over the city, the crimson night and the spirit veil, shown in this order.
     */
    private static final List<Scene> SCENES = List.of(
            new Scene(0xFF0B0E1F, 0xFF6B4A3A, 0xFF241C2A, 0xFF0C0A10, 0xFFF0D9A0),
            new Scene(0xFF12060A, 0xFF7A1A1E, 0xFF2A0C12, 0xFF0E0508, 0xFFD8323A),
            new Scene(0xFF060A1A, 0xFF2E3E78, 0xFF151C38, 0xFF070A16, 0xFFB9C8F5));
    /**
     * Each scene holds 20 s; with transitions on, its last 3 s fade into the next scene.
     */
    private static final int HOLD = 20, FADE = 3;
    private static final long START = System.nanoTime();
    private static AtmospherePreferences preferences;

    private AtmosphereClient() {}

    public static void register() {
        preferences = new AtmospherePreferences(FMLPaths.CONFIGDIR.get().resolve("lotm-atmosphere.properties"));
        NeoForge.EVENT_BUS.addListener(AtmosphereClient::music);
    }

    static AtmospherePreferences preferences() { return preferences; }

    /**
     * Paints the landscape over the whole area and reports true, or draws nothing and reports
     * false while landscapes are switched off, so the caller keeps its own background.
     */
    public static boolean drawLandscape(GuiGraphicsExtractor g, int width, int height) {
        if (preferences == null || !preferences.backgrounds()) return false;
        double seconds = (System.nanoTime() - START) / 1e9;
        int scene = (int) (seconds / HOLD) % SCENES.size();
        paint(g, width, height, SCENES.get(scene), 255, seconds);
        double into = seconds % HOLD;
        // Without transitions the next scene simply replaces this one when its time is up.
        if (preferences.transitions() && into > HOLD - FADE)
            paint(g, width, height, SCENES.get((scene + 1) % SCENES.size()), (int) (255 * (into - (HOLD - FADE)) / FADE), seconds);
        return true;
    }

    private static void paint(GuiGraphicsExtractor g, int width, int height, Scene s, int alpha, double seconds) {
        // The sky blends from its top colour to the horizon glow in 16 bands over the upper 60%.
        int horizon = height * 3 / 5;
        for (int band = 0; band < 16; band++)
            g.fill(0, horizon * band / 16, width, horizon * (band + 1) / 16, shade(blend(s.sky(), s.horizon(), band / 15.0), alpha));
        g.fill(0, horizon, width, height, shade(s.near(), alpha));
        // The disc crosses the sky once every 120 s, a third of the way down to the horizon.
        int r = Math.max(6, height / 14), cx = (int) (width * (seconds / 120.0 % 1.0)), cy = horizon / 3;
        for (int row = -r; row <= r; row++) {
            int half = (int) Math.sqrt(r * r - row * row);
            g.fill(cx - half, cy + row, cx + half, cy + row + 1, shade(s.disc(), alpha));
        }
        // Two hill ranges in 4 px columns in front of the disc; the near range drifts faster.
        for (int x = 0; x < width; x += 4) {
            int far = horizon - (int) (height * (0.10 + 0.05 * Math.sin(x * 0.011 + seconds * 0.02) + 0.03 * Math.sin(x * 0.037)));
            g.fill(x, far, x + 4, horizon, shade(s.far(), alpha));
            int near = horizon - (int) (height * (0.04 + 0.03 * Math.sin(x * 0.021 + 1.7 + seconds * 0.05) + 0.02 * Math.sin(x * 0.063)));
            g.fill(x, near, x + 4, horizon + 1, shade(s.near(), alpha));
        }
    }

    private static int blend(int from, int to, double f) {
        int r = (int) (((from >> 16) & 0xFF) * (1 - f) + ((to >> 16) & 0xFF) * f);
        int gr = (int) (((from >> 8) & 0xFF) * (1 - f) + ((to >> 8) & 0xFF) * f);
        int b = (int) ((from & 0xFF) * (1 - f) + (to & 0xFF) * f);
        return 0xFF000000 | r << 16 | gr << 8 | b;
    }

    private static int shade(int color, int alpha) { return (((color >>> 24) * alpha / 255) << 24) | (color & 0xFFFFFF); }

    /**
     * On the menus the menu theme replaces the vanilla one. In the overworld the world theme takes
     * the vanilla game music's place, and the veil theme plays at once while spirit vision is on.
     * Elsewhere, or with a switch off, vanilla chooses. The volume is the vanilla music slider.
     */
    private static void music(SelectMusicEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            if (preferences.menuMusic()) event.setMusic(new Music(AtmosphereSounds.MENU, 20, 600, true));
        } else if (preferences.worldMusic() && mc.level.dimension() == Level.OVERWORLD) {
            event.setMusic(OccultClient.flag("spirit") ? new Music(AtmosphereSounds.VEIL, 20, 600, true)
                    : new Music(AtmosphereSounds.WORLD, 12000, 24000, false));
        }
    }
}
