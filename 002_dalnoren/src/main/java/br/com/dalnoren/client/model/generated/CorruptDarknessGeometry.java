/*
 * Builds the layer definition for one creature model as a tree of textured boxes. A torso part
 * hangs off the mesh root, and the head, arms, legs, a back spine, a lower maw and two fans of
 * feathers all hang off the torso, so posing the torso carries everything else. Each part's pose
 * is relative to its parent's pivot, and each feather is a two-segment chain whose second segment
 * starts at the tip of the first. The single static factory returns the mesh paired with a 1536 by
 * 1024 texture size.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only static geometry; being final with a private constructor, it is never subclassed or
 * instantiated.
 */
public final class CorruptDarknessGeometry {
    /**
     * Makes a new MeshDefinition on every call, so each returned layer is independent; parts are
     * attached in one pass and wrapped only at the end.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The torso pivot sits 11 units down from the root origin, and its main box spans y -11 to
        // 1 around that pivot, which is why the arms attach at y -9 and the legs at y 1, near its
        // top and bottom edges.
        PartDefinition bone_torso = root.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(524, 268).addBox(-5.0F, -11.0F, -2.5F, 10.0F, 12.0F, 5.0F).texOffs(548, 298).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F).texOffs(704, 320).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Placed 12 units above the torso pivot, at the top of the torso box; the roll of
        // -0.08726646 radians, about -5 degrees, tilts the head together with the eye and veil
        // attached to it.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(524, 268).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F).texOffs(704, 292).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F).texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));
        // Pivot is 0.2 in front of the head box's front face at z -4, and its three boxes shrink
        // in width while sitting further forward (z from -0.5 to -1.15), so they stack outward
        // from the face.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(704, 292).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F).texOffs(640, 458).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F).texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
        // The panel's box ends at z 0 relative to a pivot at z -4, so it lies against the head's
        // front face; spanning y -6 to 8 from a pivot at -3, it hangs past the head box's bottom
        // edge at 1.
        bone_head.addOrReplaceChild("g6_veil", CubeListBuilder.create().texOffs(596, 452).addBox(-5.0F, -6.0F, -1.0F, 10.0F, 14.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -3.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // Pivot at the shoulder, so the roll of 0.20943952 radians, about 12 degrees, swings the
        // whole arm; the forearm starts at y 8 and overlaps the upper arm by one unit, and three
        // digits of length 5, 5.5 and 6 start at y 16.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(524, 268).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(704, 292).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(704, 320).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(704, 264).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(704, 292).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
        // Thigh, shin and foot stack from y -1 to 12 and overlap by one unit at each joint; the
        // foot box reaches z -3.5, further forward than the shin.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(572, 328).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(524, 268).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(704, 292).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Mirrors the left arm by negating the x offset and the roll; the box shapes are identical
        // and only the texture offsets differ.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(572, 328).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F).texOffs(704, 264).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F).texOffs(704, 292).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F).texOffs(704, 320).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F).texOffs(704, 264).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
        // Same boxes as the left leg at the mirrored x offset of 2.5, with different texture
        // offsets.
        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(548, 298).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F).texOffs(572, 328).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F).texOffs(704, 264).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // Pivot at z 3, just behind the torso box's back face at 2.5, with the box extending a
        // further 3 units backward.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(704, 292).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // Parented to the torso rather than the head, so the head's tilt does not move it.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(596, 452).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // Each feather box runs from y -length to 0, so the segment grows upward from its pivot
        // before rotation. The five left feathers attach at x -4 and z 3, at y -11, -9, -7, -5 and
        // -3; going down, the first segment lengthens from 8.77 to 12.53 while the roll steepens
        // from -1.3258 to -1.7359.
        PartDefinition bone_night_feather_l_0_0 = bone_torso.addOrReplaceChild("night_feather_l_0_0", CubeListBuilder.create().texOffs(524, 268).addBox(-1.0F, -8.774964F, -1.0F, 2.0F, 8.774964F, 2.0F), PartPose.offsetAndRotation(-4.0F, -11.0F, 3.0F, -0.34891856F, 0.0F, -1.3258177F));
        // The child pivot y equals the parent's negated box length, -8.774964, placing it exactly
        // at the parent's tip; changing one length means changing the other. The thinner 1.55
        // segment adds its own yaw and roll on top of the parent's.
        bone_night_feather_l_0_0.addOrReplaceChild("night_feather_l_0_1", CubeListBuilder.create().texOffs(548, 298).addBox(-0.775F, -12.569805F, -0.775F, 1.55F, 12.569805F, 1.55F), PartPose.offsetAndRotation(0.0F, -8.774964F, 0.0F, 0.01165092F, 0.33723682F, -1.3008769F));
        PartDefinition bone_night_feather_l_1_0 = bone_torso.addOrReplaceChild("night_feather_l_1_0", CubeListBuilder.create().texOffs(572, 328).addBox(-1.0F, -9.539392F, -1.0F, 2.0F, 9.539392F, 2.0F), PartPose.offsetAndRotation(-4.0F, -9.0F, 3.0F, -0.31991455F, 0.0F, -1.4601392F));
        bone_night_feather_l_1_0.addOrReplaceChild("night_feather_l_1_1", CubeListBuilder.create().texOffs(524, 268).addBox(-0.775F, -11.7046995F, -0.775F, 1.55F, 11.7046995F, 1.55F), PartPose.offsetAndRotation(-0.0F, -9.539392F, 0.0F, 0.05162859F, 0.2899326F, -1.120978F));
        // A roll of exactly -pi/2 turns this segment's upward axis fully sideways; lower feathers
        // roll past it.
        PartDefinition bone_night_feather_l_2_0 = bone_torso.addOrReplaceChild("night_feather_l_2_0", CubeListBuilder.create().texOffs(548, 298).addBox(-1.0F, -10.440307F, -1.0F, 2.0F, 10.440307F, 2.0F), PartPose.offsetAndRotation(-4.0F, -7.0F, 3.0F, -0.2914568F, 0.0F, -1.5707964F));
        bone_night_feather_l_2_0.addOrReplaceChild("night_feather_l_2_1", CubeListBuilder.create().texOffs(572, 328).addBox(-0.775F, -10.862781F, -0.775F, 1.55F, 10.862781F, 1.55F), PartPose.offsetAndRotation(-0.0F, -10.440307F, 0.0F, 0.07271101F, 0.2414264F, -0.9627462F));
        PartDefinition bone_night_feather_l_3_0 = bone_torso.addOrReplaceChild("night_feather_l_3_0", CubeListBuilder.create().texOffs(524, 268).addBox(-1.0F, -11.445523F, -1.0F, 2.0F, 11.445523F, 2.0F), PartPose.offsetAndRotation(-4.0F, -5.0F, 3.0F, -0.26520926F, 0.0F, -1.6614562F));
        bone_night_feather_l_3_0.addOrReplaceChild("night_feather_l_3_1", CubeListBuilder.create().texOffs(548, 298).addBox(-0.775F, -10.049875F, -0.775F, 1.55F, 10.049875F, 1.55F), PartPose.offsetAndRotation(0.0F, -11.445523F, 0.0F, 0.08032911F, 0.195839F, -0.81890607F));
        PartDefinition bone_night_feather_l_4_0 = bone_torso.addOrReplaceChild("night_feather_l_4_0", CubeListBuilder.create().texOffs(572, 328).addBox(-1.0F, -12.529964F, -1.0F, 2.0F, 12.529964F, 2.0F), PartPose.offsetAndRotation(-4.0F, -3.0F, 3.0F, -0.24177468F, 0.0F, -1.735945F));
        bone_night_feather_l_4_0.addOrReplaceChild("night_feather_l_4_1", CubeListBuilder.create().texOffs(524, 268).addBox(-0.775F, -9.273619F, -0.775F, 1.55F, 9.273619F, 1.55F), PartPose.offsetAndRotation(0.0F, -12.529964F, -0.0F, 0.07883223F, 0.154308F, -0.6825326F));
        // The right fan reuses the left lengths, heights and pitches, with the x offset at +4 and
        // the roll sign flipped.
        PartDefinition bone_night_feather_r_0_0 = bone_torso.addOrReplaceChild("night_feather_r_0_0", CubeListBuilder.create().texOffs(548, 298).addBox(-1.0F, -8.774964F, -1.0F, 2.0F, 8.774964F, 2.0F), PartPose.offsetAndRotation(4.0F, -11.0F, 3.0F, -0.34891856F, 0.0F, 1.3258177F));
        // Yaw and roll are negated relative to the left counterpart while pitch is kept, which
        // mirrors the bend across x.
        bone_night_feather_r_0_0.addOrReplaceChild("night_feather_r_0_1", CubeListBuilder.create().texOffs(572, 328).addBox(-0.775F, -12.569805F, -0.775F, 1.55F, 12.569805F, 1.55F), PartPose.offsetAndRotation(-0.0F, -8.774964F, 0.0F, 0.01165092F, -0.33723682F, 1.3008769F));
        PartDefinition bone_night_feather_r_1_0 = bone_torso.addOrReplaceChild("night_feather_r_1_0", CubeListBuilder.create().texOffs(524, 268).addBox(-1.0F, -9.539392F, -1.0F, 2.0F, 9.539392F, 2.0F), PartPose.offsetAndRotation(4.0F, -9.0F, 3.0F, -0.31991455F, 0.0F, 1.4601392F));
        bone_night_feather_r_1_0.addOrReplaceChild("night_feather_r_1_1", CubeListBuilder.create().texOffs(548, 298).addBox(-0.775F, -11.7046995F, -0.775F, 1.55F, 11.7046995F, 1.55F), PartPose.offsetAndRotation(0.0F, -9.539392F, 0.0F, 0.05162859F, -0.2899326F, 1.120978F));
        PartDefinition bone_night_feather_r_2_0 = bone_torso.addOrReplaceChild("night_feather_r_2_0", CubeListBuilder.create().texOffs(572, 328).addBox(-1.0F, -10.440307F, -1.0F, 2.0F, 10.440307F, 2.0F), PartPose.offsetAndRotation(4.0F, -7.0F, 3.0F, -0.2914568F, 0.0F, 1.5707964F));
        bone_night_feather_r_2_0.addOrReplaceChild("night_feather_r_2_1", CubeListBuilder.create().texOffs(524, 268).addBox(-0.775F, -10.862781F, -0.775F, 1.55F, 10.862781F, 1.55F), PartPose.offsetAndRotation(0.0F, -10.440307F, 0.0F, 0.07271101F, -0.2414264F, 0.9627462F));
        PartDefinition bone_night_feather_r_3_0 = bone_torso.addOrReplaceChild("night_feather_r_3_0", CubeListBuilder.create().texOffs(548, 298).addBox(-1.0F, -11.445523F, -1.0F, 2.0F, 11.445523F, 2.0F), PartPose.offsetAndRotation(4.0F, -5.0F, 3.0F, -0.26520926F, 0.0F, 1.6614562F));
        bone_night_feather_r_3_0.addOrReplaceChild("night_feather_r_3_1", CubeListBuilder.create().texOffs(572, 328).addBox(-0.775F, -10.049875F, -0.775F, 1.55F, 10.049875F, 1.55F), PartPose.offsetAndRotation(0.0F, -11.445523F, 0.0F, 0.08032911F, -0.195839F, 0.81890607F));
        PartDefinition bone_night_feather_r_4_0 = bone_torso.addOrReplaceChild("night_feather_r_4_0", CubeListBuilder.create().texOffs(524, 268).addBox(-1.0F, -12.529964F, -1.0F, 2.0F, 12.529964F, 2.0F), PartPose.offsetAndRotation(4.0F, -3.0F, 3.0F, -0.24177468F, 0.0F, 1.735945F));
        bone_night_feather_r_4_0.addOrReplaceChild("night_feather_r_4_1", CubeListBuilder.create().texOffs(548, 298).addBox(-0.775F, -9.273619F, -0.775F, 1.55F, 9.273619F, 1.55F), PartPose.offsetAndRotation(0.0F, -12.529964F, -0.0F, 0.07883223F, -0.154308F, 0.6825326F));
        // Every texOffs above is a pixel coordinate in this 1536 by 1024 texture.
        return LayerDefinition.create(mesh, 1536, 1024);
    }

    private CorruptDarknessGeometry() {
    }
}
