/*
 * Builds the rest geometry and texture layout of a winged, haloed humanoid and returns it as a
 * layer definition ready to bake. createLayer grows one part tree from the top down. An empty root
 * carries a body part, and everything else hangs from body or from a chain below it: the head, a
 * halo of bars and rays, jointed arms ending in fingers, legs, robe panels and three wing rows per
 * side. Each pose is relative to its parent, so rotating a part carries its whole subtree with it.
 * The left side reflects the right across x = 0, except for the finger poses. Texture offsets are
 * packed in order along rows, so each box's offset depends on the sizes of the boxes before it.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only the static factory and no fields, so calls share no state.
 */
public final class SolarSeraphGeometry {
    private SolarSeraphGeometry() {
    }

    // Every box uses no inflation and a 0.5 texture scale on both axes.
    public static LayerDefinition createLayer() {
        // A new mesh is built on every call and nothing is cached, so two returned layers share no
        // part definitions.
        MeshDefinition mesh = new MeshDefinition();
        // Child names must stay unique under any one parent, because addOrReplaceChild replaces an
        // existing child of the same name and drops its whole subtree.
        PartDefinition meshRoot = mesh.getRoot();

        // Root holds no boxes, only a placement. Its y of 24 plus the body's -22 leaves the body
        // pivot at y 2 in the y-down model space, and a pose set on root moves the entire figure.
        PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Three boxes are stacked on the y axis: the lower spans y -4..2, the torso -10.75..-3.25
        // and the top -12..-10, each overlapping its neighbour by 0.75. Each box's texture
        // footprint is 2 × (width + depth) wide, rounded up, plus a gap of 2. For example, 1 + 2 ×
        // (5 + 4) = 19, plus 2 gives the torso's 21; 21 + 27.4 = 48.4 rounds up to 49, plus 2
        // gives 51.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1).addBox(-2.5F, -4.0F, -2.0F, 5.0F, 6.0F, 4.0F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(21, 1).addBox(-4.25F, -10.75F, -2.6F, 8.5F, 7.5F, 5.2F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(51, 1).addBox(-3.5F, -12.0F, -2.7F, 7.0F, 2.0F, 5.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -22.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The box spans z -0.6..0.2 from a pivot at z -3, so it sits at body z -3.6..-2.8. That is
        // 0.2 in front of the torso face at -2.6, on the same side the head's thin strips face,
        // and at y -9..-5, within the torso's height.
        bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(78, 1).addBox(-1.5F, -2.0F, -0.6F, 3.0F, 4.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -7.0F, -3.0F, 0.0F, 0.0F, 0.0F));

        // The neck box reaches down to body y -11.1, into the top body box, so the head turns
        // about its base. The last three thin boxes sit at z -3.05..-2.55, standing 0.45 proud of
        // the head front at -2.6. One is a 0.45-wide vertical strip on x 0; the other two are
        // 1.8-wide strips mirrored about x 0, with 1.2 between them.
        bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(88, 1).addBox(-1.35F, -1.1F, -1.35F, 2.7F, 3.0F, 2.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(101, 1).addBox(-2.9F, -6.25F, -2.6F, 5.8F, 6.5F, 4.8F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(125, 1).addBox(-0.225F, -5.8F, -3.05F, 0.45F, 5.6F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(129, 1).addBox(-2.4F, -3.975F, -3.05F, 1.8F, 0.55F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(136, 1).addBox(0.6F, -3.975F, -3.05F, 1.8F, 0.55F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -13.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The halo hangs from body rather than head, so posing the head leaves it in place. Its
        // empty cube list only marks the centre of 28 bars (16 discs and 12 rays), and rotating it
        // about z spins them all around this point. At y -20 the centre sits 0.75 above the
        // unposed head top, which is at body y -19.25.
        PartDefinition bone_halo = bone_body.addOrReplaceChild("halo", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -20.0F, 2.0F, 0.0F, 0.0F, 0.0F));

        // The sixteen disc pivots lie on a circle of radius 9, with disc k at k × 22.5° measured
        // from +x toward negative y, which is up. Each bar reaches 3.5116 along its local -y,
        // which equals 2 × 9 × sin 11.25°, the chord between neighbouring pivots. A z rotation of
        // -(11.25° + k × 22.5°) aims each bar at the next pivot. Here -0.19635 tilts the bar
        // toward -x, so its tip lands at (9 - 0.685, -3.444), which is disc_1's pivot.
        bone_halo.addOrReplaceChild("solar_disc_0", CubeListBuilder.create().texOffs(143, 1).addBox(-0.35F, -3.5116F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(9.0F, 0.0F, 0.0F, 0.0F, 0.0F, -0.19634955F));

        // The pivot is (9 cos 22.5°, -9 sin 22.5°) = (8.314916, -3.444151) and the rotation is
        // -3π/16. Changing the radius means recomputing every disc offset, bar length and angle
        // together, or the bars stop meeting end to end.
        bone_halo.addOrReplaceChild("solar_disc_1", CubeListBuilder.create().texOffs(148, 1).addBox(-0.3500158F, -3.5116491F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.314916F, -3.444151F, 0.0F, 0.0F, 0.0F, -0.5890486F));

        bone_halo.addOrReplaceChild("solar_disc_2", CubeListBuilder.create().texOffs(153, 1).addBox(-0.34996104F, -3.5116389F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.363961F, -6.363961F, 0.0F, 0.0F, 0.0F, -0.9817477F));

        bone_halo.addOrReplaceChild("solar_disc_3", CubeListBuilder.create().texOffs(158, 1).addBox(-0.34995088F, -3.5115843F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.444151F, -8.314916F, 0.0F, 0.0F, 0.0F, -1.3744467F));

        // At 90° the pivot is straight above the centre, and -(π/16 + π/2) = -1.7671 lays the bar
        // toward -x and slightly down, ending at (-3.444, -8.315), the next pivot.
        bone_halo.addOrReplaceChild("solar_disc_4", CubeListBuilder.create().texOffs(163, 1).addBox(-0.35F, -3.5116F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -9.0F, 0.0F, 0.0F, 0.0F, -1.7671459F));

        bone_halo.addOrReplaceChild("solar_disc_5", CubeListBuilder.create().texOffs(168, 1).addBox(-0.3500491F, -3.5115843F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.444151F, -8.314916F, 0.0F, 0.0F, 0.0F, -2.1598449F));

        bone_halo.addOrReplaceChild("solar_disc_6", CubeListBuilder.create().texOffs(173, 1).addBox(-0.35003898F, -3.5116389F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.363961F, -6.363961F, 0.0F, 0.0F, 0.0F, -2.552544F));

        bone_halo.addOrReplaceChild("solar_disc_7", CubeListBuilder.create().texOffs(178, 1).addBox(-0.3499842F, -3.5116491F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.314916F, -3.444151F, 0.0F, 0.0F, 0.0F, -2.9452431F));

        // The formula gives -17π/16 here. Adding 2π gives the equivalent 15π/16 ≈ 2.9452, and from
        // this disc on each angle keeps falling by π/8 within the positive range.
        bone_halo.addOrReplaceChild("solar_disc_8", CubeListBuilder.create().texOffs(183, 1).addBox(-0.35F, -3.5116F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-9.0F, 0.0F, 0.0F, 0.0F, 0.0F, 2.9452431F));

        bone_halo.addOrReplaceChild("solar_disc_9", CubeListBuilder.create().texOffs(188, 1).addBox(-0.3499842F, -3.5116508F, -0.35F, 0.7F, 3.5117F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.314916F, 3.444151F, 0.0F, 0.0F, 0.0F, 2.552544F));

        bone_halo.addOrReplaceChild("solar_disc_10", CubeListBuilder.create().texOffs(193, 1).addBox(-0.35003898F, -3.511661F, -0.35F, 0.7F, 3.5117F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.363961F, 6.363961F, 0.0F, 0.0F, 0.0F, 2.1598449F));

        bone_halo.addOrReplaceChild("solar_disc_11", CubeListBuilder.create().texOffs(198, 1).addBox(-0.3500491F, -3.5116158F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.444151F, 8.314916F, 0.0F, 0.0F, 0.0F, 1.7671459F));

        bone_halo.addOrReplaceChild("solar_disc_12", CubeListBuilder.create().texOffs(203, 1).addBox(-0.35F, -3.5116F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.0F, 9.0F, 0.0F, 0.0F, 0.0F, 1.3744467F));

        bone_halo.addOrReplaceChild("solar_disc_13", CubeListBuilder.create().texOffs(208, 1).addBox(-0.34995088F, -3.5116158F, -0.35F, 0.7F, 3.5116F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.444151F, 8.314916F, 0.0F, 0.0F, 0.0F, 0.9817477F));

        bone_halo.addOrReplaceChild("solar_disc_14", CubeListBuilder.create().texOffs(213, 1).addBox(-0.34996104F, -3.511661F, -0.35F, 0.7F, 3.5117F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.363961F, 6.363961F, 0.0F, 0.0F, 0.0F, 0.5890486F));

        // A rotation of π/16 aims this bar up and toward +x, and 3.5116 × (0.195, -0.981) brings
        // its tip to (9, 0), disc_0's pivot, which closes the ring.
        bone_halo.addOrReplaceChild("solar_disc_15", CubeListBuilder.create().texOffs(218, 1).addBox(-0.3500158F, -3.5116508F, -0.35F, 0.7F, 3.5117F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.314916F, 3.444151F, 0.0F, 0.0F, 0.0F, 0.19634955F));

        // The twelve ray pivots sit on a circle of radius 10, spaced 30° apart starting at +x and
        // turning toward up. A z rotation of 90° - θ turns each 2.5-long bar radially outward, so
        // every ray spans radius 10 to 12.5, outside the disc ring. Here θ = 0, and π/2 points the
        // ray along +x.
        bone_halo.addOrReplaceChild("ray_0", CubeListBuilder.create().texOffs(223, 1).addBox(-0.325F, -2.5F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(10.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.5707964F));

        // At θ = 30° the pivot is (10 cos 30°, -10 sin 30°) = (8.6602545, -5) and the rotation is
        // π/3.
        bone_halo.addOrReplaceChild("ray_1", CubeListBuilder.create().texOffs(228, 1).addBox(-0.32495403F, -2.5F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.6602545F, -5.0F, 0.0F, 0.0F, 0.0F, 1.0471976F));

        bone_halo.addOrReplaceChild("ray_2", CubeListBuilder.create().texOffs(233, 1).addBox(-0.325F, -2.500046F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(5.0F, -8.6602545F, 0.0F, 0.0F, 0.0F, 0.5235988F));

        bone_halo.addOrReplaceChild("ray_3", CubeListBuilder.create().texOffs(238, 1).addBox(-0.325F, -2.5F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -10.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        bone_halo.addOrReplaceChild("ray_4", CubeListBuilder.create().texOffs(243, 1).addBox(-0.325F, -2.500046F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.0F, -8.6602545F, 0.0F, 0.0F, 0.0F, -0.5235988F));

        bone_halo.addOrReplaceChild("ray_5", CubeListBuilder.create().texOffs(248, 1).addBox(-0.32504597F, -2.5F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.6602545F, -5.0F, 0.0F, 0.0F, 0.0F, -1.0471976F));

        bone_halo.addOrReplaceChild("ray_6", CubeListBuilder.create().texOffs(253, 1).addBox(-0.325F, -2.5F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-10.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.5707964F));

        bone_halo.addOrReplaceChild("ray_7", CubeListBuilder.create().texOffs(258, 1).addBox(-0.32504597F, -2.5F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.6602545F, 5.0F, 0.0F, 0.0F, 0.0F, -2.0943952F));

        bone_halo.addOrReplaceChild("ray_8", CubeListBuilder.create().texOffs(263, 1).addBox(-0.325F, -2.499954F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.0F, 8.6602545F, 0.0F, 0.0F, 0.0F, -2.6179938F));

        // At θ = 270° the pivot is straight down, and a rotation of -π flips the bar so it points
        // away from the centre.
        bone_halo.addOrReplaceChild("ray_9", CubeListBuilder.create().texOffs(268, 1).addBox(-0.325F, -2.5F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.0F, 10.0F, 0.0F, 0.0F, 0.0F, -3.1415927F));

        // 90° - 300° = -210° is stored as the equivalent +150° = 5π/6; ray_11 likewise uses +120°
        // in place of -240°.
        bone_halo.addOrReplaceChild("ray_10", CubeListBuilder.create().texOffs(273, 1).addBox(-0.325F, -2.499954F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(5.0F, 8.6602545F, 0.0F, 0.0F, 0.0F, 2.6179938F));

        bone_halo.addOrReplaceChild("ray_11", CubeListBuilder.create().texOffs(278, 1).addBox(-0.32495403F, -2.5F, -0.325F, 0.65F, 2.5F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.6602545F, 5.0F, 0.0F, 0.0F, 0.0F, 2.0943952F));

        // The shoulder box spans body x -6.5..-3.5, overlapping the torso edge at -4.25 by 0.75. A
        // z rotation of 0.12217 rad (7°) swings the hanging arm's lower end out toward -x. The
        // upper-arm box is centred on x -0.4 and ends at y 6.75.
        PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(283, 1).addBox(-1.7F, -1.0F, -1.7F, 3.0F, 3.0F, 3.4F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(298, 1).addBox(-1.45F, 1.25F, -1.2F, 2.1F, 5.5F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.8F, -10.0F, 0.0F, 0.0F, 0.0F, 0.12217305F));

        // A pivot at x -0.4 centres the forearm under the upper arm, and y 7 leaves a gap of 0.25
        // below that box. The forearm is tilted 10° about x.
        PartDefinition bone_forearm_right = bone_arm_right.addOrReplaceChild("forearm_right", CubeListBuilder.create().texOffs(309, 1).addBox(-1.15F, 0.0F, -1.3F, 2.3F, 6.0F, 2.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.4F, 7.0F, 0.0F, 0.17453294F, 0.0F, 0.0F));

        // The pivot sits at the forearm box's lower end, y 6, so the hand stays attached whatever
        // the forearm's rotation.
        PartDefinition bone_hand_right = bone_forearm_right.addOrReplaceChild("hand_right", CubeListBuilder.create().texOffs(321, 1).addBox(-0.84F, -0.14F, -0.42F, 1.68F, 1.68F, 0.84F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The finger pivots sit 0.455 apart at x ±0.2275 and ±0.6825, at y 1.4. With 0.336-wide
        // boxes the outer edges reach ±0.8505, just past the hand's ±0.84. This first finger curls
        // -8° about x and fans +9° about z.
        bone_hand_right.addOrReplaceChild("finger_right_0", CubeListBuilder.create().texOffs(329, 1).addBox(-0.168F, -0.07F, -0.21F, 0.336F, 1.54F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.6825F, 1.4F, 0.0F, -0.13962634F, 0.0F, 0.15707964F));

        // The curl deepens by 5° per finger, to -13° here, and the fan drops to +3°.
        bone_hand_right.addOrReplaceChild("finger_right_1", CubeListBuilder.create().texOffs(333, 1).addBox(-0.168F, -0.07F, -0.21F, 0.336F, 1.54F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.2275F, 1.4F, 0.0F, -0.2268928F, 0.0F, 0.05235988F));

        bone_hand_right.addOrReplaceChild("finger_right_2", CubeListBuilder.create().texOffs(337, 1).addBox(-0.168F, -0.07F, -0.21F, 0.336F, 1.54F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.2275F, 1.4F, 0.0F, -0.31415927F, 0.0F, -0.05235988F));

        // This finger has the deepest curl, -23°, and a fan of -9°, so the four fan angles are
        // symmetric about the hand's centre.
        bone_hand_right.addOrReplaceChild("finger_right_3", CubeListBuilder.create().texOffs(341, 1).addBox(-0.168F, -0.07F, -0.21F, 0.336F, 1.54F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.6825F, 1.4F, 0.0F, -0.40142572F, 0.0F, -0.15707964F));

        // The pivot sits near the hand's upper outer corner. The z rotation of -2.678 rad, past
        // 90°, turns the box from pointing up to pointing down and toward -x, so it ends roughly
        // at (-1.41, 1.62) before its small x tilt.
        bone_hand_right.addOrReplaceChild("thumb_right", CubeListBuilder.create().texOffs(345, 1).addBox(-0.21F, -1.4243F, -0.21F, 0.42F, 1.4243F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.77F, 0.35F, 0.0F, 0.14798146F, 0.0F, -2.6779451F));

        // The leg spans body x -3.15..-0.45, leaving 0.9 to the mirrored left leg. The second box
        // continues straight below to y 16.5. It is 0.15 wider on each side and reaches z -3.25,
        // which is 1.75 past the leg's front at -1.5.
        bone_body.addOrReplaceChild("leg_right", CubeListBuilder.create().texOffs(349, 1).addBox(-1.35F, 0.5F, -1.5F, 2.7F, 11.0F, 3.0F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(363, 1).addBox(-1.5F, 11.5F, -3.25F, 3.0F, 5.0F, 4.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.8F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // A +5° z rotation flares the panel's lower edge out toward -x. The 0.35-wide strip runs
        // the panel's length near its outer edge and straddles the panel's z 0 face by 0.25 on
        // each side.
        bone_body.addOrReplaceChild("robe_right", CubeListBuilder.create().texOffs(380, 1).addBox(-1.9F, 0.5F, 0.0F, 3.2F, 15.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(391, 1).addBox(-1.675F, 0.5F, -0.25F, 0.35F, 15.0F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.0F, -1.0F, 1.0F, 0.0F, 0.0F, 0.08726646F));

        // The spar and seven feathers are siblings under this empty pivot, so rotating the row
        // moves them all, while rotating the spar alone leaves the feathers in place. The right
        // rows sit 3 apart at y -9, -6 and -3 and share an 8° y rotation. Their z rotations of
        // 22°, -2° and -26° set each row's slope: a positive angle lifts the outer end, so this
        // top row rises outward.
        PartDefinition bone_wing_right_0 = bone_body.addOrReplaceChild("wing_right_0", CubeListBuilder.create(), PartPose.offsetAndRotation(-3.3F, -9.0F, 2.0F, 0.0F, 0.13962634F, 0.38397244F));

        // The z rotation of -1.3213 rad points this 16.2324-long bar along (-0.969, -0.247). It
        // ends near (-15.7, -4.0), by the last feather's outer edge at -15.8 and about one unit
        // above that feather's top.
        bone_wing_right_0.addOrReplaceChild("wing_bone_right_0", CubeListBuilder.create().texOffs(395, 1).addBox(-0.4F, -16.2324F, -0.4F, 0.8F, 16.2324F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.06164431F, 0.0F, -1.3213267F));

        // The feather pivots step outward by 2, from x -2.7 to -14.7. The 1.4-wide tip box starts
        // 1 before the main box's lower end and extends 1 past it; here the main box spans y -1..9
        // and the tip 8..10. Packing works as before: 401 + 5.8 = 406.8 rounds up to 407, plus 2
        // gives the tip's 409.
        bone_wing_right_0.addOrReplaceChild("feather_right_0_0", CubeListBuilder.create().texOffs(401, 1).addBox(-1.1F, -1.0F, -0.35F, 2.2F, 10.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(409, 1).addBox(-0.7F, 8.0F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.20943952F));

        // Each step outward makes the feather 0.5 shorter and raises its top by 0.15. The tip
        // follows at top + length - 2; here it is 7.35. Every right feather turns -3° about y, and
        // the z rotation climbs 4° per feather, from -12° to +12°.
        bone_wing_right_0.addOrReplaceChild("feather_right_0_1", CubeListBuilder.create().texOffs(416, 1).addBox(-1.1F, -1.15F, -0.35F, 2.2F, 9.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(424, 1).addBox(-0.7F, 7.35F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.13962634F));

        bone_wing_right_0.addOrReplaceChild("feather_right_0_2", CubeListBuilder.create().texOffs(431, 1).addBox(-1.1F, -1.3F, -0.35F, 2.2F, 9.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(439, 1).addBox(-0.7F, 6.7F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.06981317F));

        bone_wing_right_0.addOrReplaceChild("feather_right_0_3", CubeListBuilder.create().texOffs(446, 1).addBox(-1.1F, -1.45F, -0.35F, 2.2F, 8.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(454, 1).addBox(-0.7F, 6.05F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.0F));

        bone_wing_right_0.addOrReplaceChild("feather_right_0_4", CubeListBuilder.create().texOffs(461, 1).addBox(-1.1F, -1.6F, -0.35F, 2.2F, 8.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(469, 1).addBox(-0.7F, 5.4F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-10.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.06981317F));

        bone_wing_right_0.addOrReplaceChild("feather_right_0_5", CubeListBuilder.create().texOffs(476, 1).addBox(-1.1F, -1.75F, -0.35F, 2.2F, 7.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(484, 1).addBox(-0.7F, 4.75F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-12.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.13962634F));

        bone_wing_right_0.addOrReplaceChild("feather_right_0_6", CubeListBuilder.create().texOffs(491, 1).addBox(-1.1F, -1.9F, -0.35F, 2.2F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(499, 1).addBox(-0.7F, 4.1F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-14.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.20943952F));

        // The middle row is nearly level at -2°. Its feathers repeat the top row's poses and sizes
        // exactly, and only the spar and the texture offsets differ.
        PartDefinition bone_wing_right_1 = bone_body.addOrReplaceChild("wing_right_1", CubeListBuilder.create(), PartPose.offsetAndRotation(-3.3F, -6.0F, 2.0F, 0.0F, 0.13962634F, -0.03490659F));

        // This spar has its own length and z angle, 16.0153 and -1.382 rad, where the feathers are
        // shared across rows.
        bone_wing_right_1.addOrReplaceChild("wing_bone_right_1", CubeListBuilder.create().texOffs(506, 1).addBox(-0.4F, -16.0153F, -0.4F, 0.8F, 16.0153F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.06248092F, 0.0F, -1.3819895F));

        // Packing starts a new row here, 20 below. The previous row's spar at u 506 ends at 509.2,
        // and rounding up plus the gap reaches 512, which is 1024 × 0.5. The tallest footprint in
        // any row, a spar at 0.8 + 16.2324 ≈ 17.03, fits within the 20.
        bone_wing_right_1.addOrReplaceChild("feather_right_1_0", CubeListBuilder.create().texOffs(1, 21).addBox(-1.1F, -1.0F, -0.35F, 2.2F, 10.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(9, 21).addBox(-0.7F, 8.0F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.20943952F));

        bone_wing_right_1.addOrReplaceChild("feather_right_1_1", CubeListBuilder.create().texOffs(16, 21).addBox(-1.1F, -1.15F, -0.35F, 2.2F, 9.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(24, 21).addBox(-0.7F, 7.35F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.13962634F));

        bone_wing_right_1.addOrReplaceChild("feather_right_1_2", CubeListBuilder.create().texOffs(31, 21).addBox(-1.1F, -1.3F, -0.35F, 2.2F, 9.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(39, 21).addBox(-0.7F, 6.7F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.06981317F));

        bone_wing_right_1.addOrReplaceChild("feather_right_1_3", CubeListBuilder.create().texOffs(46, 21).addBox(-1.1F, -1.45F, -0.35F, 2.2F, 8.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(54, 21).addBox(-0.7F, 6.05F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.0F));

        bone_wing_right_1.addOrReplaceChild("feather_right_1_4", CubeListBuilder.create().texOffs(61, 21).addBox(-1.1F, -1.6F, -0.35F, 2.2F, 8.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(69, 21).addBox(-0.7F, 5.4F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-10.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.06981317F));

        bone_wing_right_1.addOrReplaceChild("feather_right_1_5", CubeListBuilder.create().texOffs(76, 21).addBox(-1.1F, -1.75F, -0.35F, 2.2F, 7.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(84, 21).addBox(-0.7F, 4.75F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-12.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.13962634F));

        bone_wing_right_1.addOrReplaceChild("feather_right_1_6", CubeListBuilder.create().texOffs(91, 21).addBox(-1.1F, -1.9F, -0.35F, 2.2F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(99, 21).addBox(-0.7F, 4.1F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-14.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.20943952F));

        // The bottom row droops at -26°, with a 15.8584-long spar at -1.444 rad.
        PartDefinition bone_wing_right_2 = bone_body.addOrReplaceChild("wing_right_2", CubeListBuilder.create(), PartPose.offsetAndRotation(-3.3F, -3.0F, 2.0F, 0.0F, 0.13962634F, -0.4537856F));

        bone_wing_right_2.addOrReplaceChild("wing_bone_right_2", CubeListBuilder.create().texOffs(106, 21).addBox(-0.4F, -15.8584F, -0.4F, 0.8F, 15.8584F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.06309978F, 0.0F, -1.4440902F));

        bone_wing_right_2.addOrReplaceChild("feather_right_2_0", CubeListBuilder.create().texOffs(112, 21).addBox(-1.1F, -1.0F, -0.35F, 2.2F, 10.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(120, 21).addBox(-0.7F, 8.0F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.20943952F));

        bone_wing_right_2.addOrReplaceChild("feather_right_2_1", CubeListBuilder.create().texOffs(127, 21).addBox(-1.1F, -1.15F, -0.35F, 2.2F, 9.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(135, 21).addBox(-0.7F, 7.35F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.13962634F));

        bone_wing_right_2.addOrReplaceChild("feather_right_2_2", CubeListBuilder.create().texOffs(142, 21).addBox(-1.1F, -1.3F, -0.35F, 2.2F, 9.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(150, 21).addBox(-0.7F, 6.7F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, -0.06981317F));

        bone_wing_right_2.addOrReplaceChild("feather_right_2_3", CubeListBuilder.create().texOffs(157, 21).addBox(-1.1F, -1.45F, -0.35F, 2.2F, 8.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(165, 21).addBox(-0.7F, 6.05F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.0F));

        bone_wing_right_2.addOrReplaceChild("feather_right_2_4", CubeListBuilder.create().texOffs(172, 21).addBox(-1.1F, -1.6F, -0.35F, 2.2F, 8.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(180, 21).addBox(-0.7F, 5.4F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-10.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.06981317F));

        bone_wing_right_2.addOrReplaceChild("feather_right_2_5", CubeListBuilder.create().texOffs(187, 21).addBox(-1.1F, -1.75F, -0.35F, 2.2F, 7.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(195, 21).addBox(-0.7F, 4.75F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-12.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.13962634F));

        bone_wing_right_2.addOrReplaceChild("feather_right_2_6", CubeListBuilder.create().texOffs(202, 21).addBox(-1.1F, -1.9F, -0.35F, 2.2F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(210, 21).addBox(-0.7F, 4.1F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-14.7F, -1.0F, 1.0F, 0.0F, -0.05235988F, 0.20943952F));

        // Reflecting across x = 0 negates the pivot x and swaps and negates each box's x range, so
        // -1.7..1.3 becomes -1.3..1.7. Rotations about x stay the same, while those about y and z
        // change sign; every mirrored part below follows this rule.
        PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(217, 21).addBox(-1.3F, -1.0F, -1.7F, 3.0F, 3.0F, 3.4F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(232, 21).addBox(-0.65F, 1.25F, -1.2F, 2.1F, 5.5F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.8F, -10.0F, 0.0F, 0.0F, 0.0F, -0.12217305F));

        // The pivot at x 0.4 matches the reflected upper arm's centre, and the 10° x rotation is
        // kept.
        PartDefinition bone_forearm_left = bone_arm_left.addOrReplaceChild("forearm_left", CubeListBuilder.create().texOffs(243, 21).addBox(-1.15F, 0.0F, -1.3F, 2.3F, 6.0F, 2.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.4F, 7.0F, 0.0F, 0.17453294F, 0.0F, 0.0F));

        PartDefinition bone_hand_left = bone_forearm_left.addOrReplaceChild("hand_left", CubeListBuilder.create().texOffs(255, 21).addBox(-0.84F, -0.14F, -0.42F, 1.68F, 1.68F, 0.84F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 6.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // These finger offsets and rotations repeat the right hand's values unreflected, so on
        // both hands the curl deepens toward +x, while the thumb is reflected.
        bone_hand_left.addOrReplaceChild("finger_left_0", CubeListBuilder.create().texOffs(263, 21).addBox(-0.168F, -0.07F, -0.21F, 0.336F, 1.54F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.6825F, 1.4F, 0.0F, -0.13962634F, 0.0F, 0.15707964F));

        bone_hand_left.addOrReplaceChild("finger_left_1", CubeListBuilder.create().texOffs(267, 21).addBox(-0.168F, -0.07F, -0.21F, 0.336F, 1.54F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.2275F, 1.4F, 0.0F, -0.2268928F, 0.0F, 0.05235988F));

        bone_hand_left.addOrReplaceChild("finger_left_2", CubeListBuilder.create().texOffs(271, 21).addBox(-0.168F, -0.07F, -0.21F, 0.336F, 1.54F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.2275F, 1.4F, 0.0F, -0.31415927F, 0.0F, -0.05235988F));

        bone_hand_left.addOrReplaceChild("finger_left_3", CubeListBuilder.create().texOffs(275, 21).addBox(-0.168F, -0.07F, -0.21F, 0.336F, 1.54F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.6825F, 1.4F, 0.0F, -0.40142572F, 0.0F, -0.15707964F));

        bone_hand_left.addOrReplaceChild("thumb_left", CubeListBuilder.create().texOffs(279, 21).addBox(-0.21F, -1.4243F, -0.21F, 0.42F, 1.4243F, 0.42F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.77F, 0.35F, 0.0F, 0.14798146F, 0.0F, 2.6779451F));

        // Only the pivot x changes, because the leg boxes are symmetric about their own x 0.
        bone_body.addOrReplaceChild("leg_left", CubeListBuilder.create().texOffs(283, 21).addBox(-1.35F, 0.5F, -1.5F, 2.7F, 11.0F, 3.0F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(297, 21).addBox(-1.5F, 11.5F, -3.25F, 3.0F, 5.0F, 4.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.8F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // A -5° z rotation flares this panel toward +x, and the thin strip sits at 1.325..1.675 on
        // the outer side.
        bone_body.addOrReplaceChild("robe_left", CubeListBuilder.create().texOffs(314, 21).addBox(-1.3F, 0.5F, 0.0F, 3.2F, 15.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(325, 21).addBox(1.325F, 0.5F, -0.25F, 0.35F, 15.0F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.0F, -1.0F, 1.0F, 0.0F, 0.0F, -0.08726646F));

        // A y rotation of -8° and a z rotation of -22° reflect the top right row, so this row's
        // outer end, toward +x, rises as well.
        PartDefinition bone_wing_left_0 = bone_body.addOrReplaceChild("wing_left_0", CubeListBuilder.create(), PartPose.offsetAndRotation(3.3F, -9.0F, 2.0F, 0.0F, -0.13962634F, -0.38397244F));

        bone_wing_left_0.addOrReplaceChild("wing_bone_left_0", CubeListBuilder.create().texOffs(329, 21).addBox(-0.4F, -16.2324F, -0.4F, 0.8F, 16.2324F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.06164431F, 0.0F, 1.3213267F));

        // The feathers step outward along +x, with a y rotation of +3° and z rotations falling
        // from +12° to -12°.
        bone_wing_left_0.addOrReplaceChild("feather_left_0_0", CubeListBuilder.create().texOffs(335, 21).addBox(-1.1F, -1.0F, -0.35F, 2.2F, 10.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(343, 21).addBox(-0.7F, 8.0F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.20943952F));

        bone_wing_left_0.addOrReplaceChild("feather_left_0_1", CubeListBuilder.create().texOffs(350, 21).addBox(-1.1F, -1.15F, -0.35F, 2.2F, 9.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(358, 21).addBox(-0.7F, 7.35F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.13962634F));

        bone_wing_left_0.addOrReplaceChild("feather_left_0_2", CubeListBuilder.create().texOffs(365, 21).addBox(-1.1F, -1.3F, -0.35F, 2.2F, 9.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(373, 21).addBox(-0.7F, 6.7F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.06981317F));

        bone_wing_left_0.addOrReplaceChild("feather_left_0_3", CubeListBuilder.create().texOffs(380, 21).addBox(-1.1F, -1.45F, -0.35F, 2.2F, 8.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(388, 21).addBox(-0.7F, 6.05F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.0F));

        bone_wing_left_0.addOrReplaceChild("feather_left_0_4", CubeListBuilder.create().texOffs(395, 21).addBox(-1.1F, -1.6F, -0.35F, 2.2F, 8.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(403, 21).addBox(-0.7F, 5.4F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(10.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.06981317F));

        bone_wing_left_0.addOrReplaceChild("feather_left_0_5", CubeListBuilder.create().texOffs(410, 21).addBox(-1.1F, -1.75F, -0.35F, 2.2F, 7.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(418, 21).addBox(-0.7F, 4.75F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(12.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.13962634F));

        bone_wing_left_0.addOrReplaceChild("feather_left_0_6", CubeListBuilder.create().texOffs(425, 21).addBox(-1.1F, -1.9F, -0.35F, 2.2F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(433, 21).addBox(-0.7F, 4.1F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(14.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.20943952F));

        PartDefinition bone_wing_left_1 = bone_body.addOrReplaceChild("wing_left_1", CubeListBuilder.create(), PartPose.offsetAndRotation(3.3F, -6.0F, 2.0F, 0.0F, -0.13962634F, 0.03490659F));

        bone_wing_left_1.addOrReplaceChild("wing_bone_left_1", CubeListBuilder.create().texOffs(440, 21).addBox(-0.4F, -16.0153F, -0.4F, 0.8F, 16.0153F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.06248092F, 0.0F, 1.3819895F));

        bone_wing_left_1.addOrReplaceChild("feather_left_1_0", CubeListBuilder.create().texOffs(446, 21).addBox(-1.1F, -1.0F, -0.35F, 2.2F, 10.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(454, 21).addBox(-0.7F, 8.0F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.20943952F));

        bone_wing_left_1.addOrReplaceChild("feather_left_1_1", CubeListBuilder.create().texOffs(461, 21).addBox(-1.1F, -1.15F, -0.35F, 2.2F, 9.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(469, 21).addBox(-0.7F, 7.35F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.13962634F));

        bone_wing_left_1.addOrReplaceChild("feather_left_1_2", CubeListBuilder.create().texOffs(476, 21).addBox(-1.1F, -1.3F, -0.35F, 2.2F, 9.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(484, 21).addBox(-0.7F, 6.7F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.06981317F));

        bone_wing_left_1.addOrReplaceChild("feather_left_1_3", CubeListBuilder.create().texOffs(491, 21).addBox(-1.1F, -1.45F, -0.35F, 2.2F, 8.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(499, 21).addBox(-0.7F, 6.05F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.0F));

        // Packing moves to the third row here, starting again at (1, 41).
        bone_wing_left_1.addOrReplaceChild("feather_left_1_4", CubeListBuilder.create().texOffs(1, 41).addBox(-1.1F, -1.6F, -0.35F, 2.2F, 8.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(9, 41).addBox(-0.7F, 5.4F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(10.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.06981317F));

        bone_wing_left_1.addOrReplaceChild("feather_left_1_5", CubeListBuilder.create().texOffs(16, 41).addBox(-1.1F, -1.75F, -0.35F, 2.2F, 7.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(24, 41).addBox(-0.7F, 4.75F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(12.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.13962634F));

        bone_wing_left_1.addOrReplaceChild("feather_left_1_6", CubeListBuilder.create().texOffs(31, 41).addBox(-1.1F, -1.9F, -0.35F, 2.2F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(39, 41).addBox(-0.7F, 4.1F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(14.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.20943952F));

        // The bottom left row droops at +26°, with its spar at +1.444 rad.
        PartDefinition bone_wing_left_2 = bone_body.addOrReplaceChild("wing_left_2", CubeListBuilder.create(), PartPose.offsetAndRotation(3.3F, -3.0F, 2.0F, 0.0F, -0.13962634F, 0.4537856F));

        bone_wing_left_2.addOrReplaceChild("wing_bone_left_2", CubeListBuilder.create().texOffs(46, 41).addBox(-0.4F, -15.8584F, -0.4F, 0.8F, 15.8584F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 0.0F, -0.06309978F, 0.0F, 1.4440902F));

        bone_wing_left_2.addOrReplaceChild("feather_left_2_0", CubeListBuilder.create().texOffs(52, 41).addBox(-1.1F, -1.0F, -0.35F, 2.2F, 10.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(60, 41).addBox(-0.7F, 8.0F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.20943952F));

        bone_wing_left_2.addOrReplaceChild("feather_left_2_1", CubeListBuilder.create().texOffs(67, 41).addBox(-1.1F, -1.15F, -0.35F, 2.2F, 9.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(75, 41).addBox(-0.7F, 7.35F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.13962634F));

        bone_wing_left_2.addOrReplaceChild("feather_left_2_2", CubeListBuilder.create().texOffs(82, 41).addBox(-1.1F, -1.3F, -0.35F, 2.2F, 9.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(90, 41).addBox(-0.7F, 6.7F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.06981317F));

        bone_wing_left_2.addOrReplaceChild("feather_left_2_3", CubeListBuilder.create().texOffs(97, 41).addBox(-1.1F, -1.45F, -0.35F, 2.2F, 8.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(105, 41).addBox(-0.7F, 6.05F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, 0.0F));

        bone_wing_left_2.addOrReplaceChild("feather_left_2_4", CubeListBuilder.create().texOffs(112, 41).addBox(-1.1F, -1.6F, -0.35F, 2.2F, 8.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(120, 41).addBox(-0.7F, 5.4F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(10.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.06981317F));

        bone_wing_left_2.addOrReplaceChild("feather_left_2_5", CubeListBuilder.create().texOffs(127, 41).addBox(-1.1F, -1.75F, -0.35F, 2.2F, 7.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(135, 41).addBox(-0.7F, 4.75F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(12.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.13962634F));

        bone_wing_left_2.addOrReplaceChild("feather_left_2_6", CubeListBuilder.create().texOffs(142, 41).addBox(-1.1F, -1.9F, -0.35F, 2.2F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
        .texOffs(150, 41).addBox(-0.7F, 4.1F, -0.4F, 1.4F, 2.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(14.7F, -1.0F, 1.0F, 0.0F, 0.05235988F, -0.20943952F));

        // Every box passes a 0.5 texture scale, so baked UVs are divided by 1024 × 0.5 = 512, and
        // texOffs count in 1/512ths of the image. Changing either this size or the per-box scale
        // rescales every offset above.
        return LayerDefinition.create(mesh, 1024, 1024);
    }
}
