// Stand-in for Minecraft's ColorParticleOption: only what this mod calls.
package net.minecraft.core.particles;

/** A particle of a type that takes an ARGB colour. */
public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int color;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int color) {
        this.type = type;
        this.color = color;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) { return new ColorParticleOption(type, argb); }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float r, float g, float b) {
        // Rounds each channel, so 0.5 gives 128, whereas Minecraft floors the value times 255 and
        // gives 127.
        return create(type, 0xFF000000 | (Math.round(r * 255) & 0xFF) << 16 | (Math.round(g * 255) & 0xFF) << 8 | (Math.round(b * 255) & 0xFF));
    }

    public int color() { return color; }
    public float getRed() { return ((color >> 16) & 0xFF) / 255F; }
    public float getGreen() { return ((color >> 8) & 0xFF) / 255F; }
    public float getBlue() { return (color & 0xFF) / 255F; }
    public float getAlpha() { return ((color >>> 24) & 0xFF) / 255F; }
    @Override public ParticleType<ColorParticleOption> getType() { return type; }
}
