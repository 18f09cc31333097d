package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Blank placeholder mesh: the generated art for this creature is missing. It holds only the bones
 * AnatomicalCreatureModel looks up (a "head" and a "focus" child), with no boxes.
 */
public final class MirrorWraithGeometry {
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        // y=24 is the ground line of entity model space.
        PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.00F, 24.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offsetAndRotation(0.00F, -8.00F, 0.00F, 0.00F, 0.00F, 0.00F));
        PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offsetAndRotation(0.00F, -4.00F, -4.00F, 0.00F, 0.00F, 0.00F));
        bone_head.addOrReplaceChild("focus", CubeListBuilder.create(), PartPose.offsetAndRotation(0.00F, -1.00F, -2.00F, 0.00F, 0.00F, 0.00F));

        return LayerDefinition.create(mesh, 192, 128);
    }

    private MirrorWraithGeometry() {}
}
