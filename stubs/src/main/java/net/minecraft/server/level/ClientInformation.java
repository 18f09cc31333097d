// Stand-in for Minecraft's ClientInformation: only what this mod calls.
package net.minecraft.server.level;

/** The settings a client reports for its player. */
public record ClientInformation(String language, int viewDistance, boolean chatColors, int modelCustomisation,
                                boolean textFilteringEnabled, boolean allowsListing, ParticleStatus particleStatus) {
    public static final int MAX_LANGUAGE_LENGTH = 16;

    public static ClientInformation createDefault() { return new ClientInformation("en_us", 2, true, 0, false, false, ParticleStatus.ALL); }
}
