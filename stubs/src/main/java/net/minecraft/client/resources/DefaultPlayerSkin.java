// Stand-in for Minecraft's DefaultPlayerSkin: only what this mod's client stand-ins need.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public final class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = skin("entity/player/wide/steve", PlayerModelType.WIDE);
    private static final PlayerSkin SLIM = skin("entity/player/slim/alex", PlayerModelType.SLIM);

    private DefaultPlayerSkin() {}

    /**
     * Picks between two skins by the hash's parity here, whereas Minecraft picks from its full set
     * of default skins.
     */
    public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? WIDE : SLIM; }

    public static PlayerSkin getDefaultSkin() { return WIDE; }

    private static PlayerSkin skin(String path, PlayerModelType model) {
        Identifier id = Identifier.withDefaultNamespace(path);
        Identifier texture = Identifier.withDefaultNamespace("textures/" + path + ".png");
        return new PlayerSkin(new ClientAsset.ResourceTexture(id, texture), null, null, model, true);
    }
}
