// Stand-in for Minecraft's ModelLayers: only what this mod calls.
package net.minecraft.client.model.geom;

import net.minecraft.client.renderer.entity.ArmorModelSet;
import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = layer("player", "main");
    public static final ModelLayerLocation PLAYER_SLIM = layer("player_slim", "main");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_ARMOR = armor("player");
    public static final ArmorModelSet<ModelLayerLocation> PLAYER_SLIM_ARMOR = armor("player_slim");
    public static final ModelLayerLocation SQUID = layer("squid", "main");
    public static final ModelLayerLocation WOLF = layer("wolf", "main");
    public static final ModelLayerLocation POLAR_BEAR = layer("polar_bear", "main");

    private ModelLayers() {}

    /**
     * Unlike Minecraft's ModelLayers, a location made here is not also added to a set of known
     * layers.
     */
    private static ModelLayerLocation layer(String model, String layer) {
        return new ModelLayerLocation(Identifier.withDefaultNamespace(model), layer);
    }

    private static ArmorModelSet<ModelLayerLocation> armor(String model) {
        return new ArmorModelSet<>(layer(model, "helmet"), layer(model, "chestplate"), layer(model, "leggings"), layer(model, "boots"));
    }
}
