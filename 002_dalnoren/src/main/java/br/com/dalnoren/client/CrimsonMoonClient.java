/*
 * Follows the crimson-night state pushed by the server and turns it into a tint strength for
 * rendering. receive() stores the packet together with the level and game time it arrived in.
 * active() decides whether that packet still applies. The client tick recomputes the strength each
 * tick, and color()/tint() use it to pull down the green and blue channels.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.world.CrimsonMoonPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector4f;

public final class CrimsonMoonClient {
    /**
     * Starts inactive, so nothing is tinted before the first packet arrives.
     */
    private static LotmNetwork.CrimsonNight state =
            new LotmNetwork.CrimsonNight(false, Long.MIN_VALUE, 1, 100, 1);
    /**
     * The level that was current when the packet arrived. It is compared by identity, so after a
     * world change the old packet stops applying.
     */
    private static Object world;
    private static long received;
    /**
     * Written on receipt and on every client tick; volatile so readers on other threads see the
     * newest value.
     */
    private static volatile float strength;

    static void register() {
        LotmNetwork.setCrimsonReceiver(CrimsonMoonClient::receive);
        NeoForge.EVENT_BUS.addListener(CrimsonMoonClient::tick);
    }

    private static void receive(LotmNetwork.CrimsonNight night) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Compared before overwriting. An open LotmScreen re-requests its data only when the night
        // actually changed.
        boolean changed = !state.equals(night);
        state = night;
        world = level;
        received = level == null ? 0 : level.getGameTime();
        update();
        if (changed && mc.gui.screen() instanceof LotmScreen) {
            LotmClient.request();
        }
    }

    public static boolean active() {
        ClientLevel level = Minecraft.getInstance().level;
        // A packet applies only in the overworld at night, and only for the same night number the
        // server sent. It must also be between 0 and 600 ticks old, so a time jump backwards or 30
        // seconds without a refresh turns it off.
        return level != null && level == world
                && level.dimension().equals(Level.OVERWORLD)
                && state.active() && CrimsonMoonPolicy.nightTime(level.getOverworldClockTime())
                && CrimsonMoonPolicy.night(level.getOverworldClockTime()) == state.night()
                && level.getGameTime() - received >= 0
                && level.getGameTime() - received <= 600;
    }

    private static void update() {
        strength = active() ? CrimsonMoonPolicy.strength(
                Minecraft.getInstance().level.getOverworldClockTime()) : 0;
    }

    private static void tick(ClientTickEvent.Post event) {
        update();
        if (Minecraft.getInstance().level == null) {
            world = null;
        }
    }

    public static float strength() {
        return strength;
    }

    public static Vector4f color(Vector4f original) {
        return tint(original, strength);
    }

    static Vector4f tint(Vector4f original, float intensity) {
        // Red and alpha are untouched. At strength 0.5, green becomes 58 percent and blue 62
        // percent of the original. At 0 or below, the same vector is returned.
        float s = Math.clamp(intensity, 0, 1);
        return s <= 0 ? original : new Vector4f(
                original.x, original.y * (1 - 0.84f * s), original.z * (1 - 0.76f * s), original.w);
    }

    static Component description() {
        // Spirit is passed minus 100, so the default of 100 in the initial state is shown as 0.
        return Component.translatable(
                "lotm.crimson.bonuses", state.spawns(), state.spirit() - 100, state.acting());
    }

    private CrimsonMoonClient() {
    }
}
