/*
 * Builds a humanoid model that holds only one material's outfit boxes from a BeyonderAppearance
 * profile, each attached under its body part. It then shows or hides those boxes according to
 * which outfit slots the render state marks as worn. Texture offsets depend on the material, so
 * each material needs its own instance.
 */
package br.com.dalnoren.client.model;

import br.com.dalnoren.presentation.BeyonderAppearance;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class BeyonderOutfitModel<S extends HumanRenderState> extends HumanModel<S> {
    private final BeyonderAppearance.Profile profile;
    private final String material;

    public BeyonderOutfitModel(BeyonderAppearance.Profile profile, boolean slim, String material) {
        // The geometry is built statically before super runs, so profile and material are stored
        // afterward for setupAnim.
        super(createRoot(profile, slim, material), slim);
        this.profile = profile;
        this.material = material;
    }

    public static ModelPart createRoot(BeyonderAppearance.Profile profile, boolean slim, String material) {
        var mesh = new MeshDefinition();
        var root = mesh.getRoot();
        var poses = HumanModel.createRoot(slim);
        for (var name : List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg")) {
            // Only the initial poses of the vanilla player mesh are reused, and the six parts
            // themselves get empty cubes.
            var parent = root.addOrReplaceChild(name, CubeListBuilder.create(), poses.getChild(name).getInitialPose());
            // HumanoidModel fetches a hat child under head, so an empty one is supplied.
            if (name.equals("head")) parent.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);
            for (var b : profile.boxes()) {
                if (!b.part().equals(name) || !b.material().equals(material)) continue;
                // Each box list holds x, y, z, width, height and depth, in that order.
                var v = b.box();
                float x = v.get(0), y = v.get(1), z = v.get(2), w = v.get(3), h = v.get(4), d = v.get(5);
                // Slim arms scale x and width by 0.75 and then shift x by ±0.25. For example, a
                // right-arm box at x −3 with width 4 becomes x −2.0 with width 3.
                if (slim && name.endsWith("_arm")) {
                    x = x * 0.75F + (name.equals("right_arm") ? 0.25F : -0.25F);
                    w *= 0.75F;
                }
                // Each material picks a 32×32 quadrant of the 64×64 texture. Metal and accent use
                // (32,0), leather uses (0,32), embroidery uses (32,32), and any other material
                // uses (0,0).
                int u = material.equals("metal") || material.equals("accent") || material.equals("embroidery") ? 32 : 0;
                int t = material.equals("leather") || material.equals("embroidery") ? 32 : 0;
                parent.addOrReplaceChild(b.name(), CubeListBuilder.create()
                        .texOffs(u, t).addBox(x, y, z, w, h, d), PartPose.ZERO);
            }
        }
        return LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    @Override
    public void setupAnim(S state) {
        super.setupAnim(state);
        for (var box : profile.boxes()) {
            if (!box.material().equals(material)) continue;
            // This lookup relies on createRoot having added every box of this material under its
            // named part.
            var part = root().getChild(box.part()).getChild(box.name());
            // A slot other than head, chest, legs or feet leaves the box always visible.
            boolean worn = switch (box.slot()) {
                case "head" -> state.outfitHelmet;
                case "chest" -> state.outfitChest;
                case "legs" -> state.outfitLegs;
                case "feet" -> state.outfitBoots;
                default -> true;
            };
            part.visible = worn;
        }
    }
}
