/*
 * Builds the static mesh for a second mob model with a 1536×1024 texture size. The torso is the
 * only part under the root, and every other part hangs from it. A tilted throne plate and
 * two-segment throne legs sit behind the body, and six single-box crown spikes stand above it.
 * Each child's offset is measured from its parent's pivot, and its rotations are in radians.
 * Chained segments join because each child's offset equals its parent box's length. Right-side
 * parts mirror left-side ones by negating x and the y and z rotations.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Geometria bruta (textura 1536×1024) do Corrupt Black Emperor.
 */
public final class CorruptBlackEmperorGeometry {

    /**
     * Private, so the class is never instantiated; only the static factory is used.
     */
    private CorruptBlackEmperorGeometry() {
    }

    /**
     * Each call assembles a new mesh and holds no state between calls.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The body box is 10×12×6, spanning z -3 to 3. The strip at z -4 to -3 sits flush on its
        // front face.
        PartDefinition bone_torso = root.addOrReplaceChild("torso", CubeListBuilder.create()
                .texOffs(1292, 524).addBox(-5.0F, -11.0F, -3.0F, 10.0F, 12.0F, 6.0F)
                .texOffs(1316, 554).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
                .texOffs(1472, 576).addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F),
            PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // A roll of 0.08726646 rad is +5°, and brow_eye inherits it. The crown spikes hang on the
        // torso instead, so they do not tilt with the head.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(1292, 524).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
                .texOffs(1472, 548).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
                .texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F),
            PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));
        // The nested boxes step forward in z, from -0.5 to -1.0 to -1.15, so each smaller layer
        // shows in front of the larger one.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create()
                .texOffs(1472, 548).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
                .texOffs(1408, 714).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
                .texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F),
            PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
        // The upper arm spans y 0–9, and the forearm overlaps it from y 8. The three fingers start
        // at y 16, with lengths 5, 5.5 and 6. The roll is 12°.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(1292, 524).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(1472, 548).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(1472, 576).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(1472, 520).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(1472, 548).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
            PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
        // The thigh starts at y -1 and overlaps the torso's lower block.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(1340, 584).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(1292, 524).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(1472, 548).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
            PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Only the pose is mirrored, with x +6 and -12°. The finger x positions stay identical to
        // left_arm's.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(1340, 584).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(1472, 520).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(1472, 548).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(1472, 576).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(1472, 520).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
            PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
        // This leg matches left_leg except for the x offset and the texture offsets.
        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(1316, 554).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(1340, 584).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(1472, 520).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
            PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The box spans z 3–6 in torso space, flush with the body's back face at z 3.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create()
                .texOffs(1472, 548).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F),
            PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // This part is attached to the torso, so the head's roll does not affect it.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create()
                .texOffs(1364, 708).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // The 20×25×3 plate spans z 4–7 in torso space, overlapping the spine's z 3–6. Its roll of
        // -0.19198622 rad is -11°.
        bone_torso.addOrReplaceChild("g7_throne", CubeListBuilder.create()
                .texOffs(1472, 520).addBox(-10.0F, -15.0F, 0.0F, 20.0F, 25.0F, 3.0F),
            PartPose.offsetAndRotation(0.0F, -8.0F, 4.0F, 0.0F, 0.0F, -0.19198622F));
        // A z rotation of -2.2655346 rad, about -129.8°, swings the leg box, which points along
        // -Y, down and outward. The length 7.8740077 is reused as the child's offset.
        PartDefinition bone_throne_leg_l_0 = bone_torso.addOrReplaceChild("throne_leg_l_0", CubeListBuilder.create()
                .texOffs(1472, 548).addBox(-1.75F, -7.8740077F, -1.75F, 3.5F, 7.8740077F, 3.5F),
            PartPose.offsetAndRotation(-7.0F, 0.0F, 4.0F, -0.12734403F, 0.0F, -2.2655346F));
        // The offset equals the parent box's length, so this segment starts at its tip.
        bone_throne_leg_l_0.addOrReplaceChild("throne_leg_l_1", CubeListBuilder.create()
                .texOffs(1472, 576).addBox(-1.525F, -9.433981F, -1.525F, 3.05F, 9.433981F, 3.05F),
            PartPose.offsetAndRotation(0.0F, -7.8740077F, 0.0F, 0.4403869F, 0.05092605F, -0.40943313F));
        // Each crown spike is a single box on the torso at y -18, 6 above the head pivot. Moving
        // outward, the spikes get shorter (8.12, 6.16, 4.24) and lean further (z -0.124, -0.165,
        // -0.245).
        bone_torso.addOrReplaceChild("crown_l_0_0", CubeListBuilder.create()
                .texOffs(1292, 708).addBox(-0.75F, -8.124039F, -0.75F, 1.5F, 8.124039F, 1.5F),
            PartPose.offsetAndRotation(-1.0F, -18.0F, 0.0F, -0.12340447F, 0.0F, -0.12435499F));
        // This is the middle spike, at x -2.
        bone_torso.addOrReplaceChild("crown_l_1_0", CubeListBuilder.create()
                .texOffs(1328, 708).addBox(-0.75F, -6.164414F, -0.75F, 1.5F, 6.164414F, 1.5F),
            PartPose.offsetAndRotation(-2.0F, -18.0F, 0.0F, -0.16294149F, 0.0F, -0.16514868F));
        // This is the outermost and shortest spike, at x -3.
        bone_torso.addOrReplaceChild("crown_l_2_0", CubeListBuilder.create()
                .texOffs(1364, 708).addBox(-0.75F, -4.2426405F, -0.75F, 1.5F, 4.2426405F, 1.5F),
            PartPose.offsetAndRotation(-3.0F, -18.0F, 0.0F, -0.23794112F, 0.0F, -0.24497867F));
        // This mirrors throne_leg_l_0 with x +7 and z +2.2655346.
        PartDefinition bone_throne_leg_r_0 = bone_torso.addOrReplaceChild("throne_leg_r_0", CubeListBuilder.create()
                .texOffs(1472, 520).addBox(-1.75F, -7.8740077F, -1.75F, 3.5F, 7.8740077F, 3.5F),
            PartPose.offsetAndRotation(7.0F, 0.0F, 4.0F, -0.12734403F, 0.0F, 2.2655346F));
        // The y and z rotations are negated from throne_leg_l_1.
        bone_throne_leg_r_0.addOrReplaceChild("throne_leg_r_1", CubeListBuilder.create()
                .texOffs(1472, 548).addBox(-1.525F, -9.433981F, -1.525F, 3.05F, 9.433981F, 3.05F),
            PartPose.offsetAndRotation(-0.0F, -7.8740077F, 0.0F, 0.4403869F, -0.05092605F, 0.40943313F));
        // The right spikes reuse the left texture offsets in a rotated order, so matching spikes
        // sample different regions.
        bone_torso.addOrReplaceChild("crown_r_0_0", CubeListBuilder.create()
                .texOffs(1364, 708).addBox(-0.75F, -8.124039F, -0.75F, 1.5F, 8.124039F, 1.5F),
            PartPose.offsetAndRotation(1.0F, -18.0F, 0.0F, -0.12340447F, 0.0F, 0.12435499F));
        // This mirrors crown_l_1_0 at x +2.
        bone_torso.addOrReplaceChild("crown_r_1_0", CubeListBuilder.create()
                .texOffs(1292, 708).addBox(-0.75F, -6.164414F, -0.75F, 1.5F, 6.164414F, 1.5F),
            PartPose.offsetAndRotation(2.0F, -18.0F, 0.0F, -0.16294149F, 0.0F, 0.16514868F));
        // This mirrors crown_l_2_0 at x +3.
        bone_torso.addOrReplaceChild("crown_r_2_0", CubeListBuilder.create()
                .texOffs(1328, 708).addBox(-0.75F, -4.2426405F, -0.75F, 1.5F, 4.2426405F, 1.5F),
            PartPose.offsetAndRotation(3.0F, -18.0F, 0.0F, -0.23794112F, 0.0F, 0.24497867F));
        // These sizes scale the texOffs UVs, so they must match the texture image. Offsets here
        // reach u 1472 and v 714.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
