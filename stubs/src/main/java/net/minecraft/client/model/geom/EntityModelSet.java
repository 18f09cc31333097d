// Stand-in for Minecraft's EntityModelSet: only what this mod calls. Layer definitions by
// location (the game's own and those registered by mods); baking one builds its part tree.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.ArmorModelSet;

public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    public EntityModelSet() { roots.putAll(vanillaRoots()); }

    public void register(ModelLayerLocation location, LayerDefinition definition) { roots.put(location, definition); }

    public boolean has(ModelLayerLocation location) { return roots.containsKey(location); }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.bakeRoot();
    }

    /** The game's layers this mod bakes: players, their armour, squid, wolf and polar bear. */
    public static Map<ModelLayerLocation, LayerDefinition> vanillaRoots() {
        Map<ModelLayerLocation, LayerDefinition> out = new HashMap<>();
        out.put(ModelLayers.PLAYER, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, false), 64, 64));
        out.put(ModelLayers.PLAYER_SLIM, LayerDefinition.create(PlayerModel.createMesh(CubeDeformation.NONE, true), 64, 64));
        for (ArmorModelSet<ModelLayerLocation> set : List.of(ModelLayers.PLAYER_ARMOR, ModelLayers.PLAYER_SLIM_ARMOR)) {
            LayerDefinition inner = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(0.5F), 0.0F), 64, 32);
            LayerDefinition outer = LayerDefinition.create(HumanoidModel.createMesh(new CubeDeformation(1.0F), 0.0F), 64, 32);
            out.put(set.head(), outer);
            out.put(set.chest(), outer);
            out.put(set.legs(), inner);
            out.put(set.feet(), outer);
        }
        // Squid, wolf and polar bear get one 8-unit cube per listed part, each at its part's
        // origin. They do not get the game's shapes or its full part lists, so getChild throws for
        // any part name that is not listed here.
        out.put(ModelLayers.SQUID, simple(new String[] {"body"}, 64, 32));
        out.put(ModelLayers.WOLF, simple(new String[] {"head", "body", "upper_body", "tail"}, 64, 32));
        out.put(ModelLayers.POLAR_BEAR, simple(new String[] {"head", "body"}, 128, 64));
        return out;
    }

    private static LayerDefinition simple(String[] parts, int texWidth, int texHeight) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (String name : parts) root.addOrReplaceChild(name, CubeListBuilder.create().addBox(-4, -4, -4, 8, 8, 8), PartPose.ZERO);
        return LayerDefinition.create(mesh, texWidth, texHeight);
    }
}
