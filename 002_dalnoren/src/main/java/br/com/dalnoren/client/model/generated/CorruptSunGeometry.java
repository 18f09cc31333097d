/*
 * Builds the Minecraft layer definition for one model as a tree of posed boxes, with every part
 * placed under a single torso part. Each call makes a new mesh and keeps no state. A child part's
 * pose is relative to its parent's pivot and rotation, so moving or turning the torso carries the
 * whole figure. The wheel ribs, rays and wing segments get their placement from circle and chain
 * arithmetic, which the comments below trace.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Layer definition for the Corrupt Sun model. Every part hangs off the
 * {@code torso} root: head with brow eye, arms, legs, spine, lower maw,
 * a ring of solar wheel ribs, sun rays and two jointed sun wings.
 */
public final class CorruptSunGeometry {

    /**
     * The class has only a static factory, so it cannot be instantiated.
     */
    private CorruptSunGeometry() { }

    /**
     * Part names passed to addOrReplaceChild become the keys under which the baked ModelPart
     * returns children from getChild. Reusing a name under the same parent would replace the
     * earlier part, which is why every name here is distinct.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();

        // The torso pivot sits 11 units down from the root, and every offset below is measured
        // from this point. Negative y is upward in model space, so the head at -12 and the wheel
        // at -13 sit above it.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create()
            .texOffs(1036, 12).addBox(-4.5F, -11.0F, -2.5F, 9.0F, 12.0F, 5.0F)
            .texOffs(1060, 42).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
            .texOffs(1216, 64).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F),
            PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The head leans by -0.08726646 rad (5 degrees) about z. Its second box reaches z -4.8 and
        // its thin strip reaches -4.95, both in front of the main head face at -4, so they stand
        // out from it.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create()
            .texOffs(1036, 12).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
            .texOffs(1216, 36).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
            .texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F)
            .texOffs(1036, 196).addBox(-4.5F, -5.0F, -4.7F, 9.0F, 2.0F, 1.0F),
            PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));

        // The three eye boxes shrink in width and step forward in z (front faces at -0.5, -1.0 and
        // -1.15). Each one therefore shows in front of the larger box behind it instead of sharing
        // a face with it.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create()
            .texOffs(1216, 36).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
            .texOffs(1152, 202).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
            .texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F),
            PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

        // The arm hangs from its pivot along +y: the upper box covers 0 to 9, the forearm covers 8
        // to 17, and three finger boxes of length 5, 5.5 and 6 start at 16. The +0.2094 rad (12
        // degree) z rotation splays the arm outward on the -x side.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create()
            .texOffs(1036, 12).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
            .texOffs(1216, 36).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
            .texOffs(1216, 64).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
            .texOffs(1216, 8).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
            .texOffs(1216, 36).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
            PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));

        // The last box is the foot. It runs in z from -3.5 to 1.5 and so reaches forward past the
        // shin.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create()
            .texOffs(1084, 72).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
            .texOffs(1036, 12).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
            .texOffs(1216, 36).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
            PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The right arm mirrors the left one: the x offset becomes +6 and the z rotation becomes
        // -0.2094. Only the texture offsets differ between the two.
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create()
            .texOffs(1084, 72).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
            .texOffs(1216, 8).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
            .texOffs(1216, 36).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
            .texOffs(1216, 64).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
            .texOffs(1216, 8).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
            PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));

        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create()
            .texOffs(1060, 42).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
            .texOffs(1084, 72).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
            .texOffs(1216, 8).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
            PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The spine box covers z 3 to 6, so it sits behind the torso's back face at 2.5.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create()
            .texOffs(1216, 36).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F),
            PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        // The maw's front face ends at z -4.2 in torso space, which is ahead of the torso front at
        // -2.5.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create()
            .texOffs(1108, 196).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

        // This part has no boxes and serves only as a pivot at the wheel's centre, (0, -13, 4) in
        // torso space. The ribs hang from it, so turning this one part spins the whole ring.
        PartDefinition bone_solar_wheel = bone_torso.addOrReplaceChild("solar_wheel", CubeListBuilder.create(),
            PartPose.offsetAndRotation(0.0F, -13.0F, 4.0F, 0.0F, 0.0F, 0.0F));

        // There are sixteen ribs. Rib k sits at (13·cos(kπ/8), -13·sin(kπ/8)) and has z rotation
        // -kπ/8, so each 2 by 4 box stays aligned with the circle of radius 13. The texture offset
        // cycles through 1036, 1072 and 1108.
        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_0", CubeListBuilder.create()
            .texOffs(1036, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(13.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Here is the formula for k = 1. 13·cos(22.5°) ≈ 12.0104 and 13·sin(22.5°) ≈ 4.9749, which
        // gives y -4.9749, and the rotation is -π/8 ≈ -0.3927.
        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_1", CubeListBuilder.create()
            .texOffs(1072, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(12.010434F, -4.9748845F, 0.0F, 0.0F, 0.0F, -0.3926991F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_2", CubeListBuilder.create()
            .texOffs(1108, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(9.192389F, -9.192389F, 0.0F, 0.0F, 0.0F, -0.7853982F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_3", CubeListBuilder.create()
            .texOffs(1036, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(4.9748845F, -12.010434F, 0.0F, 0.0F, 0.0F, -1.1780972F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_4", CubeListBuilder.create()
            .texOffs(1072, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(0.0F, -13.0F, 0.0F, 0.0F, 0.0F, -1.5707964F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_5", CubeListBuilder.create()
            .texOffs(1108, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(-4.9748845F, -12.010434F, 0.0F, 0.0F, 0.0F, -1.9634954F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_6", CubeListBuilder.create()
            .texOffs(1036, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(-9.192389F, -9.192389F, 0.0F, 0.0F, 0.0F, -2.3561945F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_7", CubeListBuilder.create()
            .texOffs(1072, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(-12.010434F, -4.9748845F, 0.0F, 0.0F, 0.0F, -2.7488935F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_8", CubeListBuilder.create()
            .texOffs(1108, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(-13.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1415927F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_9", CubeListBuilder.create()
            .texOffs(1036, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(-12.010434F, 4.9748845F, 0.0F, 0.0F, 0.0F, -3.5342917F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_10", CubeListBuilder.create()
            .texOffs(1072, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(-9.192389F, 9.192389F, 0.0F, 0.0F, 0.0F, -3.9269907F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_11", CubeListBuilder.create()
            .texOffs(1108, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(-4.9748845F, 12.010434F, 0.0F, 0.0F, 0.0F, -4.3196898F));

        // k = 12 gives angle 270°. The result is x = -0.0, y = +13 (straight down from the
        // centre), and rotation -3π/2 ≈ -4.712.
        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_12", CubeListBuilder.create()
            .texOffs(1036, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(-0.0F, 13.0F, 0.0F, 0.0F, 0.0F, -4.712389F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_13", CubeListBuilder.create()
            .texOffs(1072, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(4.9748845F, 12.010434F, 0.0F, 0.0F, 0.0F, -5.105088F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_14", CubeListBuilder.create()
            .texOffs(1108, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(9.192389F, 9.192389F, 0.0F, 0.0F, 0.0F, -5.497787F));

        bone_solar_wheel.addOrReplaceChild("solar_wheel_rib_15", CubeListBuilder.create()
            .texOffs(1036, 196).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(12.010434F, 4.9748845F, 0.0F, 0.0F, 0.0F, -5.8904862F));

        // The eight rays are hung from the torso and not from the wheel, so spinning the wheel
        // part leaves them still. Their pivots lie on a circle of radius 8 around the same centre,
        // (0, -13) at z 4. Each box runs from its pivot along local -y for 11 units. Its z
        // rotation turns that direction outward, so the tip reaches 19 units from the centre, past
        // the ribs at 13.
        bone_torso.addOrReplaceChild("sun_ray_0_0", CubeListBuilder.create()
            .texOffs(1216, 36).addBox(-0.75F, -11.0F, -0.75F, 1.5F, 11.0F, 1.5F),
            PartPose.offsetAndRotation(8.0F, -13.0F, 4.0F, 0.0F, 0.0F, 1.5707964F));

        // Ray 1 sits 45 degrees around the circle. Its pivot is (8·cos45°, -13 - 8·sin45°) =
        // (5.657, -18.657), and its rotation is π/4. The rays then step by -π/4 each.
        bone_torso.addOrReplaceChild("sun_ray_1_0", CubeListBuilder.create()
            .texOffs(1216, 64).addBox(-0.75F, -11.0F, -0.75F, 1.5F, 11.0F, 1.5F),
            PartPose.offsetAndRotation(5.656854F, -18.656855F, 4.0F, 0.0F, 0.0F, 0.7853982F));

        bone_torso.addOrReplaceChild("sun_ray_2_0", CubeListBuilder.create()
            .texOffs(1216, 8).addBox(-0.75F, -11.0F, -0.75F, 1.5F, 11.0F, 1.5F),
            PartPose.offsetAndRotation(0.0F, -21.0F, 4.0F, 0.0F, 0.0F, 0.0F));

        bone_torso.addOrReplaceChild("sun_ray_3_0", CubeListBuilder.create()
            .texOffs(1216, 36).addBox(-0.75F, -11.0F, -0.75F, 1.5F, 11.0F, 1.5F),
            PartPose.offsetAndRotation(-5.656854F, -18.656855F, 4.0F, 0.0F, 0.0F, -0.7853982F));

        bone_torso.addOrReplaceChild("sun_ray_4_0", CubeListBuilder.create()
            .texOffs(1216, 64).addBox(-0.75F, -11.0F, -0.75F, 1.5F, 11.0F, 1.5F),
            PartPose.offsetAndRotation(-8.0F, -13.0F, 4.0F, 0.0F, 0.0F, -1.5707964F));

        bone_torso.addOrReplaceChild("sun_ray_5_0", CubeListBuilder.create()
            .texOffs(1216, 8).addBox(-0.75F, -11.0F, -0.75F, 1.5F, 11.0F, 1.5F),
            PartPose.offsetAndRotation(-5.656854F, -7.343146F, 4.0F, 0.0F, 0.0F, -2.3561945F));

        bone_torso.addOrReplaceChild("sun_ray_6_0", CubeListBuilder.create()
            .texOffs(1216, 36).addBox(-0.75F, -11.0F, -0.75F, 1.5F, 11.0F, 1.5F),
            PartPose.offsetAndRotation(-0.0F, -5.0F, 4.0F, 0.0F, 0.0F, -3.1415927F));

        // The +2.3561945 (3π/4) here equals -5π/4 modulo 2π. It is therefore the next -π/4 step
        // after ray 6's -π, and it points this ray to the lower right.
        bone_torso.addOrReplaceChild("sun_ray_7_0", CubeListBuilder.create()
            .texOffs(1216, 64).addBox(-0.75F, -11.0F, -0.75F, 1.5F, 11.0F, 1.5F),
            PartPose.offsetAndRotation(5.656854F, -7.343146F, 4.0F, 0.0F, 0.0F, 2.3561945F));

        // Each wing is a three-segment chain. Every box runs from y = -length to 0 above its
        // pivot, and each child is offset by (0, -parent length). That offset puts each joint
        // exactly at the parent's tip. Changing a segment's length needs the matching change to
        // its child's y offset.
        PartDefinition bone_sun_wing_l_0 = bone_torso.addOrReplaceChild("sun_wing_l_0", CubeListBuilder.create()
            .texOffs(1072, 196).addBox(-1.5F, -11.575837F, -1.5F, 3.0F, 11.575837F, 3.0F),
            PartPose.offsetAndRotation(-4.0F, -8.0F, 3.0F, -0.173645F, 0.0F, -0.90975314F));

        // The y offset -11.575837 equals the height of sun_wing_l_0's box, so this segment starts
        // at that segment's tip. The segment's own rotations then bend it further relative to the
        // parent.
        PartDefinition bone_sun_wing_l_1 = bone_sun_wing_l_0.addOrReplaceChild("sun_wing_l_1", CubeListBuilder.create()
            .texOffs(1108, 196).addBox(-1.275F, -11.313708F, -1.275F, 2.55F, 11.313708F, 2.55F),
            PartPose.offsetAndRotation(0.0F, -11.575837F, -0.0F, 0.0217537F, 0.17229062F, -1.4445627F));

        // This is the last segment. Its offset -11.313708 matches sun_wing_l_1's box height, and
        // its extra z bend of -1.6475682 rad curls the tip further around.
        bone_sun_wing_l_1.addOrReplaceChild("sun_wing_l_2", CubeListBuilder.create()
            .texOffs(1036, 196).addBox(-1.05F, -9.219544F, -1.05F, 2.1F, 9.219544F, 2.1F),
            PartPose.offsetAndRotation(-0.0F, -11.313708F, 0.0F, 0.0F, 0.0F, -1.6475682F));

        // The right wing mirrors the left. The x offset is +4, and the y and z rotations are
        // negated at every joint, while the x rotation and all box sizes stay the same.
        PartDefinition bone_sun_wing_r_0 = bone_torso.addOrReplaceChild("sun_wing_r_0", CubeListBuilder.create()
            .texOffs(1072, 196).addBox(-1.5F, -11.575837F, -1.5F, 3.0F, 11.575837F, 3.0F),
            PartPose.offsetAndRotation(4.0F, -8.0F, 3.0F, -0.173645F, 0.0F, 0.90975314F));

        PartDefinition bone_sun_wing_r_1 = bone_sun_wing_r_0.addOrReplaceChild("sun_wing_r_1", CubeListBuilder.create()
            .texOffs(1108, 196).addBox(-1.275F, -11.313708F, -1.275F, 2.55F, 11.313708F, 2.55F),
            PartPose.offsetAndRotation(-0.0F, -11.575837F, -0.0F, 0.0217537F, -0.17229062F, 1.4445627F));

        bone_sun_wing_r_1.addOrReplaceChild("sun_wing_r_2", CubeListBuilder.create()
            .texOffs(1036, 196).addBox(-1.05F, -9.219544F, -1.05F, 2.1F, 9.219544F, 2.1F),
            PartPose.offsetAndRotation(0.0F, -11.313708F, 0.0F, 0.0F, 0.0F, 1.6475682F));

        // 1536 by 1024 is the texture size the UVs are scaled against. Every texOffs above, plus
        // its box's unwrapped size, has to fall inside it, and the texture the renderer binds
        // should match these dimensions.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
}
