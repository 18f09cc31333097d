/*
 * Builds the part tree for one entity model and returns it as a LayerDefinition with a 512×512
 * texture. The single static method creates a MeshDefinition and attaches each part to the parent
 * it is built from. Every part's offset and rotation are therefore relative to its parent's pivot,
 * and the part moves with that parent. The tree runs root → body; body carries the rib groups,
 * clavicles, legs with shins and toes, arms down to claws and thumbs, a head with horns and jaw, a
 * second head and a row of thorns. Left-side parts mostly mirror the right by negating x offsets
 * and z rotations. Each call builds a fresh definition and keeps no state.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Layer definition for the Grazed Abomination model.
 */
public final class GrazedAbominationGeometry {
    /**
     * The class has only static members, and the private constructor keeps it from being
     * instantiated.
     */
    private GrazedAbominationGeometry() {
    }

    /**
     * Builds the tree top-down, so a parent's PartDefinition must exist before any child call is
     * made on it. Offsets and box corners are in model pixels, with y pointing down, so parts
     * above a pivot have negative y. Rotations are in radians, and a part's rotation is applied
     * after its parent's transform.
     */
    public static LayerDefinition createLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        // Every part hangs from this root. Child names must be unique per parent, because
        // addOrReplaceChild with a name already used under that parent replaces the earlier part
        // together with its whole subtree.
        final PartDefinition meshRoot = mesh.getRoot();

        // The empty cube list makes root a pure pivot that draws nothing. Its y of 24 puts the
        // tree's origin at the usual entity-model ground line, so parts built upward from it use
        // negative y.
        final PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The body pivot ends at y = 24 - 17 = 7 in model space, tilted -π/20 (-9°) about x, and
        // every part below inherits that lean. Each texOffs sets the UV corner for the box that
        // follows it. Among the body boxes are six outer/inner pairs, where the inner box is
        // centred on the outer in x and y and sits 0.3 further forward: outer x -7.2 + 2.4/2 =
        // -6.0 and inner -6.75 + 1.5/2 = -6.0. The last seven boxes step 2.8 up from y 1.15 to
        // -15.65 at z 5.15.
        final PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1).addBox(-7F, -14F, -5F, 14F, 16F, 10F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(51, 1).addBox(-8F, -17F, -2.9F, 16F, 10F, 11F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(107, 1).addBox(-5F, -1.5F, -4F, 10F, 7F, 8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(145, 1).addBox(-6F, 3F, -3F, 12F, 4F, 8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(187, 1).addBox(-4.5F, -11.5F, -6.35F, 9F, 11F, 1.5F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(210, 1).addBox(-2.15F, -7.5F, -6.65F, 4.3F, 5F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(137, 89).addBox(-7.2F, -11.95F, -5.5F, 2.4F, 1.9F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(146, 89).addBox(-6.75F, -11.525F, -5.8F, 1.5F, 1.05F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(152, 89).addBox(5.2F, -8.95F, -5.6F, 2.4F, 1.9F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(161, 89).addBox(5.65F, -8.525F, -5.9F, 1.5F, 1.05F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(167, 89).addBox(-8F, -4.95F, -5.4F, 2.4F, 1.9F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(176, 89).addBox(-7.55F, -4.525F, -5.7F, 1.5F, 1.05F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(182, 89).addBox(-1.2F, -12.95F, -6.5F, 2.4F, 1.9F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(191, 89).addBox(-0.75F, -12.525F, -6.8F, 1.5F, 1.05F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(197, 89).addBox(-8.9F, -12.95F, 3.3F, 2.4F, 1.9F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(206, 89).addBox(-8.45F, -12.525F, 3F, 1.5F, 1.05F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(212, 89).addBox(6.5F, -9.95F, 3.4F, 2.4F, 1.9F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(221, 89).addBox(6.95F, -9.525F, 3.1F, 1.5F, 1.05F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(227, 89).addBox(-1.3F, 1.15F, 5.15F, 2.6F, 1.7F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(1, 101).addBox(-1.3F, -1.65F, 5.15F, 2.6F, 1.7F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(19, 101).addBox(-1.3F, -4.45F, 5.15F, 2.6F, 1.7F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(37, 101).addBox(-1.3F, -7.25F, 5.15F, 2.6F, 1.7F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(55, 101).addBox(-1.3F, -10.05F, 5.15F, 2.6F, 1.7F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(73, 101).addBox(-1.3F, -12.85F, 5.15F, 2.6F, 1.7F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(91, 101).addBox(-1.3F, -15.65F, 5.15F, 2.6F, 1.7F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -17.0F, 1.0F, -0.15707964F, 0.0F, 0.0F));

        // This is a separate part rather than another body box, so the baked model gets its own
        // ModelPart for it that can be posed or hidden alone. Its 0.7-deep box runs from z -6.8 -
        // 0.25 = -7.05 to -6.35, ending exactly at the front face of the 9×11 body plate.
        bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(222, 1).addBox(-1.15F, -1.75F, -0.25F, 2.3F, 3.5F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -6.0F, -6.8F, 0.0F, 0.0F, 0.0F));

        // An empty grouping pivot, so changing this one offset moves all fifteen right ribs
        // together. The ribs form five rows of root, arch and tooth, one row every 2.2 down from y
        // 6.8 to -2.0.
        final PartDefinition bone_ribjaw_right = bone_body.addOrReplaceChild("ribjaw_right", CubeListBuilder.create(), PartPose.offsetAndRotation(-5.7F, -9.0F, -4.3F, 0.0F, 0.0F, 0.0F));

        // Like every rod in this model, the box is centred on its pivot in x and z and runs from y
        // = -length to 0. The pivot is thus the rod's base, and the rotation swings the whole
        // length about that end.
        bone_ribjaw_right.addOrReplaceChild("rib_root_right_0", CubeListBuilder.create().texOffs(230, 1).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, 6.8F, 0.3F, 1.0911623F, 0.0F, 2.0899425F));

        // Each arch pivot sits 0.8 below its row's root pivot (7.6 against 6.8) and 3.1 further
        // forward. Arch lengths run 2.5632, 2.9056, 3.2496, 2.9056, 2.5632 over the rows, and the
        // x tilt shrinks as the length grows.
        bone_ribjaw_right.addOrReplaceChild("rib_arch_right_0", CubeListBuilder.create().texOffs(236, 1).addBox(-0.4F, -2.5632F, -0.4F, 0.8F, 2.5632F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.9F, 7.6F, -2.8F, 0.1566953F, 0.0F, 1.7294515F));

        // Tooth pivots sit 1.2 below the row's root pivot. Their x goes 3.4, 3.75, 4.1, 3.75, 3.4
        // over the five rows and peaks at the middle row together with the longest arch.
        bone_ribjaw_right.addOrReplaceChild("rib_tooth_right_0", CubeListBuilder.create().texOffs(242, 1).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.4F, 8.0F, -3.2F, 0.0F, 0.0F, 2.4805496F));

        // The rows differ only in y, texture offset and the arch and tooth values. The root's size
        // and rotation are the same in all five rows.
        bone_ribjaw_right.addOrReplaceChild("rib_root_right_1", CubeListBuilder.create().texOffs(246, 1).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, 4.6F, 0.3F, 1.0911623F, 0.0F, 2.0899425F));

        bone_ribjaw_right.addOrReplaceChild("rib_arch_right_1", CubeListBuilder.create().texOffs(1, 29).addBox(-0.4F, -2.9056F, -0.4F, 0.8F, 2.9056F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.9F, 5.4F, -2.8F, 0.13810387F, 0.0F, 1.7102364F));

        bone_ribjaw_right.addOrReplaceChild("rib_tooth_right_1", CubeListBuilder.create().texOffs(7, 29).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.75F, 5.8F, -3.2F, 0.0F, 0.0F, 2.4805496F));

        bone_ribjaw_right.addOrReplaceChild("rib_root_right_2", CubeListBuilder.create().texOffs(12, 29).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, 2.4F, 0.3F, 1.0911623F, 0.0F, 2.0899425F));

        bone_ribjaw_right.addOrReplaceChild("rib_arch_right_2", CubeListBuilder.create().texOffs(18, 29).addBox(-0.4F, -3.2496F, -0.4F, 0.8F, 3.2496F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.9F, 3.2F, -2.8F, 0.12340447F, 0.0F, 1.6951513F));

        bone_ribjaw_right.addOrReplaceChild("rib_tooth_right_2", CubeListBuilder.create().texOffs(24, 29).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.1F, 3.6F, -3.2F, 0.0F, 0.0F, 2.4805496F));

        bone_ribjaw_right.addOrReplaceChild("rib_root_right_3", CubeListBuilder.create().texOffs(28, 29).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, 0.2F, 0.3F, 1.0911623F, 0.0F, 2.0899425F));

        bone_ribjaw_right.addOrReplaceChild("rib_arch_right_3", CubeListBuilder.create().texOffs(34, 29).addBox(-0.4F, -2.9056F, -0.4F, 0.8F, 2.9056F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.9F, 1.0F, -2.8F, 0.13810387F, 0.0F, 1.7102364F));

        bone_ribjaw_right.addOrReplaceChild("rib_tooth_right_3", CubeListBuilder.create().texOffs(40, 29).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.75F, 1.4F, -3.2F, 0.0F, 0.0F, 2.4805496F));

        // The last row's pivots have negative y, so the rib set spans both sides of the group
        // pivot.
        bone_ribjaw_right.addOrReplaceChild("rib_root_right_4", CubeListBuilder.create().texOffs(45, 29).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.5F, -2.0F, 0.3F, 1.0911623F, 0.0F, 2.0899425F));

        bone_ribjaw_right.addOrReplaceChild("rib_arch_right_4", CubeListBuilder.create().texOffs(51, 29).addBox(-0.4F, -2.5632F, -0.4F, 0.8F, 2.5632F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.9F, -1.2F, -2.8F, 0.1566953F, 0.0F, 1.7294515F));

        bone_ribjaw_right.addOrReplaceChild("rib_tooth_right_4", CubeListBuilder.create().texOffs(57, 29).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.4F, -0.8F, -3.2F, 0.0F, 0.0F, 2.4805496F));

        // Attached to body rather than to arm_right, so rotating the arm part leaves it in place.
        // Rotating (0, -7.3675, 0) by x -0.164 and then z -1.709 gives about (-7.2, 1.0, 1.2), so
        // the rod runs from x -0.8 to about x -8.0, the arm pivot's x.
        bone_body.addOrReplaceChild("clavicle_right", CubeListBuilder.create().texOffs(61, 29).addBox(-0.65F, -7.3675F, -0.65F, 1.3F, 7.3675F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.8F, -14.0F, -5.7F, -0.1636065F, 0.0F, -1.7088023F));

        // The pivot is at (-4.2, 4, 0) on the body. The +9° x rotation tilts the leg against the
        // body's -9° lean, and the +5° z rotation swings the leg's lower end toward -x, away from
        // the midline.
        final PartDefinition bone_leg_right = bone_body.addOrReplaceChild("leg_right", CubeListBuilder.create().texOffs(69, 29).addBox(-3.35F, -0.7F, -2.4F, 5.5F, 7.2F, 6.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(96, 29).addBox(-3.75F, -2F, -1.55F, 2.5F, 6F, 5.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.2F, 4F, 0.0F, 0.15707964F, 0.0F, 0.08726646F));

        // The shin hinges at y 6, within the bottom of the leg's box (y -0.7 to 6.5), and bends
        // -22° in x. Its third box runs forward from z 0.1 to -6.1 at the bottom.
        final PartDefinition bone_shin_right = bone_leg_right.addOrReplaceChild("shin_right", CubeListBuilder.create().texOffs(115, 29).addBox(-1.4F, -0.3F, -1.85F, 2.8F, 5.8F, 3.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(129, 29).addBox(-1.85F, -0.5F, -0.1F, 3.7F, 2.4F, 2F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(143, 29).addBox(-2.3F, 4.45F, -6.1F, 4.6F, 2.3F, 6.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.6F, 6.0F, 2.0F, -0.38397244F, 0.0F, 0.0F));

        // The three toes share y 5.7 and z -4.9 and fan out at x -1.3, 0 and 1.3. A z rotation of
        // π turns the upward-built rod to point down, and ±2.7367 is π ∓ 0.405, so the outer toes
        // splay equally to either side of the middle one.
        bone_shin_right.addOrReplaceChild("toe_right_0", CubeListBuilder.create().texOffs(167, 29).addBox(-0.45F, -2.6134F, -0.45F, 0.9F, 2.6134F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.3F, 5.7F, -4.9F, 1.2750964F, 0.0F, -2.7367008F));

        bone_shin_right.addOrReplaceChild("toe_right_1", CubeListBuilder.create().texOffs(173, 29).addBox(-0.45F, -2.5962F, -0.45F, 0.9F, 2.5962F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 5.7F, -4.9F, 1.2977877F, 0.0F, 3.1415927F));

        bone_shin_right.addOrReplaceChild("toe_right_2", CubeListBuilder.create().texOffs(179, 29).addBox(-0.45F, -2.6134F, -0.45F, 0.9F, 2.6134F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.3F, 5.7F, -4.9F, 1.2750964F, 0.0F, 2.7367008F));

        // The shoulder pivot is at (-8, -12, 0). The 9° z rotation swings the arm's lower end
        // toward -x, away from the torso. The second box is wider and shallower and starts 0.8
        // higher, overlapping the top of the first.
        final PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(185, 29).addBox(-3.6F, -2F, -3F, 6F, 7F, 6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(211, 29).addBox(-4.4F, -2.8F, -2.65F, 6.8F, 4F, 6.7F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(1, 45).addBox(-3.6F, 2.7F, -3F, 4.2F, 6F, 4.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.15707964F));

        // The three spikes stand at x 0.6, -1.0 and -2.6 along y -2. Going toward -x, each spike
        // is shorter (4.61, 4.06, 3.56) and leans further in z (-0.022, -0.128, -0.266).
        bone_arm_right.addOrReplaceChild("shoulder_spike_right_0", CubeListBuilder.create().texOffs(21, 45).addBox(-0.6F, -4.6109F, -0.6F, 1.2F, 4.6109F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.6F, -2.0F, 1.2F, -0.21861668F, 0.0F, -0.02221857F));

        bone_arm_right.addOrReplaceChild("shoulder_spike_right_1", CubeListBuilder.create().texOffs(28, 45).addBox(-0.6F, -4.0571F, -0.6F, 1.2F, 4.0571F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.0F, -2.0F, 1.2F, -0.2490485F, 0.0F, -0.12750956F));

        bone_arm_right.addOrReplaceChild("shoulder_spike_right_2", CubeListBuilder.create().texOffs(35, 45).addBox(-0.6F, -3.5637F, -0.6F, 1.2F, 3.5637F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.6F, -2.0F, 1.2F, -0.2844262F, 0.0F, -0.26625204F));

        // The elbow pivot is at y 8.5, 0.2 above the bottom of the arm's lowest box (y 2.7 to
        // 8.7). It adds a 13° x bend and a 6° z bend on top of the arm's own pose.
        final PartDefinition ForearmChild = bone_arm_right.addOrReplaceChild("forearm_right", CubeListBuilder.create().texOffs(42, 45).addBox(-2.15F, -1.7F, -2.15F, 4.3F, 3.4F, 4.7F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(62, 45).addBox(-2.4F, 0.7F, -2.8F, 4.4F, 6.6F, 4.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(82, 45).addBox(-2.85F, 0.35F, -1.85F, 1.5F, 6.7F, 3.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.5F, 8.5F, -1.0F, 0.2268928F, 0.0F, 0.10471976F));

        // The wrist pivot is 0.1 above the bottom of the forearm's 0.7-to-7.3 box. Because the
        // hand box starts at y -0.1, it overlaps the forearm's lower edge.
        final PartDefinition HandChild = ForearmChild.addOrReplaceChild("hand_right", CubeListBuilder.create().texOffs(94, 45).addBox(-2.5F, -0.1F, -2.2F, 5F, 3.4F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.2F, 7.2F, -0.5F, -0.12217305F, 0.0F, 0.12217305F));

        // Each claw is a short block whose tip is its own child, pivoted 2.1 down inside the
        // claw's y -0.4 to 2.4 span, so the tip can bend relative to the claw. The claws sit at x
        // -1.55, 0 and 1.55. The outer two tilt ±9° in z, and the three bend -8°, -15° and -22° in
        // x.
        final PartDefinition ClawChild = HandChild.addOrReplaceChild("claw_right_0", CubeListBuilder.create().texOffs(114, 45).addBox(-0.65F, -0.4F, -0.8F, 1.3F, 2.8F, 1.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.55F, 2.7F, -0.9F, -0.13962634F, 0.0F, 0.15707964F));

        // The π z rotation turns the upward-built rod to point down, continuing the claw, and the
        // 0.446 rad x rotation tilts it off that line. All three tips share this exact pose.
        ClawChild.addOrReplaceChild("claw_tip_right_0", CubeListBuilder.create().texOffs(122, 45).addBox(-0.45F, -2.5495F, -0.45F, 0.9F, 2.5495F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.1F, 0.0F, 0.44610554F, 0.0F, 3.1415927F));

        final PartDefinition ClawChild2 = HandChild.addOrReplaceChild("claw_right_1", CubeListBuilder.create().texOffs(128, 45).addBox(-0.65F, -0.4F, -0.8F, 1.3F, 2.8F, 1.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, -0.9F, -0.2617994F, 0.0F, 0.0F));

        ClawChild2.addOrReplaceChild("claw_tip_right_1", CubeListBuilder.create().texOffs(136, 45).addBox(-0.45F, -2.5495F, -0.45F, 0.9F, 2.5495F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.1F, 0.0F, 0.44610554F, 0.0F, 3.1415927F));

        final PartDefinition ClawChild4 = HandChild.addOrReplaceChild("claw_right_2", CubeListBuilder.create().texOffs(142, 45).addBox(-0.65F, -0.4F, -0.8F, 1.3F, 2.8F, 1.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.55F, 2.7F, -0.9F, -0.38397244F, 0.0F, -0.15707964F));

        ClawChild4.addOrReplaceChild("claw_tip_right_2", CubeListBuilder.create().texOffs(150, 45).addBox(-0.45F, -2.5495F, -0.45F, 0.9F, 2.5495F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.1F, 0.0F, 0.44610554F, 0.0F, 3.1415927F));

        // The thumb pivots at x -2.3, near the hand box's -2.5 edge. A z rotation of -2.7234,
        // which is -(π - 0.418), points it mostly down and out toward -x.
        HandChild.addOrReplaceChild("thumb_right", CubeListBuilder.create().texOffs(156, 45).addBox(-0.6F, -3.189F, -0.6F, 1.2F, 3.189F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.3F, 1.3F, -0.1F, 0.38578692F, 0.0F, -2.7233684F));

        // Mirrors ribjaw_right: each offset here has its x negated and each z rotation its sign
        // flipped. Everything else is copied: y and z offsets, x rotations, sizes and box corners,
        // all of which are already centred in x.
        final PartDefinition bone_ribjaw_left = bone_body.addOrReplaceChild("ribjaw_left", CubeListBuilder.create(), PartPose.offsetAndRotation(5.7F, -9.0F, -4.3F, 0.0F, 0.0F, 0.0F));

        bone_ribjaw_left.addOrReplaceChild("rib_root_left_0", CubeListBuilder.create().texOffs(163, 45).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, 6.8F, 0.3F, 1.0911623F, 0.0F, -2.0899425F));

        bone_ribjaw_left.addOrReplaceChild("rib_arch_left_0", CubeListBuilder.create().texOffs(169, 45).addBox(-0.4F, -2.5632F, -0.4F, 0.8F, 2.5632F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.9F, 7.6F, -2.8F, 0.1566953F, 0.0F, -1.7294515F));

        bone_ribjaw_left.addOrReplaceChild("rib_tooth_left_0", CubeListBuilder.create().texOffs(175, 45).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.4F, 8.0F, -3.2F, 0.0F, 0.0F, -2.4805496F));

        bone_ribjaw_left.addOrReplaceChild("rib_root_left_1", CubeListBuilder.create().texOffs(179, 45).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, 4.6F, 0.3F, 1.0911623F, 0.0F, -2.0899425F));

        bone_ribjaw_left.addOrReplaceChild("rib_arch_left_1", CubeListBuilder.create().texOffs(185, 45).addBox(-0.4F, -2.9056F, -0.4F, 0.8F, 2.9056F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.9F, 5.4F, -2.8F, 0.13810387F, 0.0F, -1.7102364F));

        bone_ribjaw_left.addOrReplaceChild("rib_tooth_left_1", CubeListBuilder.create().texOffs(191, 45).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.75F, 5.8F, -3.2F, 0.0F, 0.0F, -2.4805496F));

        bone_ribjaw_left.addOrReplaceChild("rib_root_left_2", CubeListBuilder.create().texOffs(196, 45).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, 2.4F, 0.3F, 1.0911623F, 0.0F, -2.0899425F));

        bone_ribjaw_left.addOrReplaceChild("rib_arch_left_2", CubeListBuilder.create().texOffs(202, 45).addBox(-0.4F, -3.2496F, -0.4F, 0.8F, 3.2496F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.9F, 3.2F, -2.8F, 0.12340447F, 0.0F, -1.6951513F));

        bone_ribjaw_left.addOrReplaceChild("rib_tooth_left_2", CubeListBuilder.create().texOffs(208, 45).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.1F, 3.6F, -3.2F, 0.0F, 0.0F, -2.4805496F));

        bone_ribjaw_left.addOrReplaceChild("rib_root_left_3", CubeListBuilder.create().texOffs(212, 45).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, 0.2F, 0.3F, 1.0911623F, 0.0F, -2.0899425F));

        bone_ribjaw_left.addOrReplaceChild("rib_arch_left_3", CubeListBuilder.create().texOffs(218, 45).addBox(-0.4F, -2.9056F, -0.4F, 0.8F, 2.9056F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.9F, 1.0F, -2.8F, 0.13810387F, 0.0F, -1.7102364F));

        bone_ribjaw_left.addOrReplaceChild("rib_tooth_left_3", CubeListBuilder.create().texOffs(224, 45).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.75F, 1.4F, -3.2F, 0.0F, 0.0F, -2.4805496F));

        bone_ribjaw_left.addOrReplaceChild("rib_root_left_4", CubeListBuilder.create().texOffs(229, 45).addBox(-0.475F, -3.4943F, -0.475F, 0.95F, 3.4943F, 0.95F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5F, -2.0F, 0.3F, 1.0911623F, 0.0F, -2.0899425F));

        bone_ribjaw_left.addOrReplaceChild("rib_arch_left_4", CubeListBuilder.create().texOffs(235, 45).addBox(-0.4F, -2.5632F, -0.4F, 0.8F, 2.5632F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.9F, -1.2F, -2.8F, 0.1566953F, 0.0F, -1.7294515F));

        bone_ribjaw_left.addOrReplaceChild("rib_tooth_left_4", CubeListBuilder.create().texOffs(241, 45).addBox(-0.25F, -1.1402F, -0.25F, 0.5F, 1.1402F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.4F, -0.8F, -3.2F, 0.0F, 0.0F, -2.4805496F));

        // This is clavicle_right with x and the z rotation negated, so its far end lands near x
        // +8.0, the left arm pivot's x.
        bone_body.addOrReplaceChild("clavicle_left", CubeListBuilder.create().texOffs(245, 45).addBox(-0.65F, -7.3675F, -0.65F, 1.3F, 7.3675F, 1.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.8F, -14.0F, -5.7F, -0.1636065F, 0.0F, 1.7088023F));

        // Box x ranges are the right leg's mirrored. A box mirrors by taking -(origin + size) as
        // its new origin, so -3.35 with width 5.5 becomes -2.15, and -3.75 with width 2.5 becomes
        // 1.25.
        final PartDefinition bone_leg_left = bone_body.addOrReplaceChild("leg_left", CubeListBuilder.create().texOffs(1, 59).addBox(-2.15F, -0.7F, -2.4F, 5.5F, 7.2F, 6.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(28, 59).addBox(1.25F, -2F, -1.55F, 2.5F, 6F, 5.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.2F, 4F, 0.0F, 0.15707964F, 0.0F, -0.08726646F));

        // Only the pivot x flips sign here. All three shin boxes are centred in x (for example
        // -1.4 with width 2.8), so they stay unchanged.
        final PartDefinition bone_shin_left = bone_leg_left.addOrReplaceChild("shin_left", CubeListBuilder.create().texOffs(47, 59).addBox(-1.4F, -0.3F, -1.85F, 2.8F, 5.8F, 3.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(61, 59).addBox(-1.85F, -0.5F, -0.1F, 3.7F, 2.4F, 2F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(75, 59).addBox(-2.3F, 4.45F, -6.1F, 4.6F, 2.3F, 6.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.6F, 6.0F, 2.0F, -0.38397244F, 0.0F, 0.0F));

        // The toes repeat the right foot's values and order, so toe_left_0 sits at x -1.3 just as
        // toe_right_0 does.
        bone_shin_left.addOrReplaceChild("toe_left_0", CubeListBuilder.create().texOffs(99, 59).addBox(-0.45F, -2.6134F, -0.45F, 0.9F, 2.6134F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.3F, 5.7F, -4.9F, 1.2750964F, 0.0F, -2.7367008F));

        bone_shin_left.addOrReplaceChild("toe_left_1", CubeListBuilder.create().texOffs(105, 59).addBox(-0.45F, -2.5962F, -0.45F, 0.9F, 2.5962F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 5.7F, -4.9F, 1.2977877F, 0.0F, 3.1415927F));

        bone_shin_left.addOrReplaceChild("toe_left_2", CubeListBuilder.create().texOffs(111, 59).addBox(-0.45F, -2.6134F, -0.45F, 0.9F, 2.6134F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.3F, 5.7F, -4.9F, 1.2750964F, 0.0F, 2.7367008F));

        // The boxes are mirrored as for the legs. The right arm's -3.6..2.4 becomes -2.4..3.6, and
        // the shoulder box's -4.4..2.4 becomes -2.4..4.4.
        final PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(117, 59).addBox(-2.4F, -2F, -3F, 6F, 7F, 6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(143, 59).addBox(-2.4F, -2.8F, -2.65F, 6.8F, 4F, 6.7F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(172, 59).addBox(-0.6F, 2.7F, -3F, 4.2F, 6F, 4.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.15707964F));

        // The spikes mirror the right ones, so index 0 is again the one nearest the torso and the
        // tallest, at length 4.61.
        bone_arm_left.addOrReplaceChild("shoulder_spike_left_0", CubeListBuilder.create().texOffs(192, 59).addBox(-0.6F, -4.6109F, -0.6F, 1.2F, 4.6109F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.6F, -2.0F, 1.2F, -0.21861668F, 0.0F, 0.02221857F));

        bone_arm_left.addOrReplaceChild("shoulder_spike_left_1", CubeListBuilder.create().texOffs(199, 59).addBox(-0.6F, -4.0571F, -0.6F, 1.2F, 4.0571F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.0F, -2.0F, 1.2F, -0.2490485F, 0.0F, 0.12750956F));

        bone_arm_left.addOrReplaceChild("shoulder_spike_left_2", CubeListBuilder.create().texOffs(206, 59).addBox(-0.6F, -3.5637F, -0.6F, 1.2F, 3.5637F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.6F, -2.0F, 1.2F, -0.2844262F, 0.0F, 0.26625204F));

        // The first forearm box is centred in x (-2.15..2.15) and copied as is. The other two are
        // mirrored, for example -2.4..2.0 becomes -2.0..2.4.
        final PartDefinition ForearmChild1 = bone_arm_left.addOrReplaceChild("forearm_left", CubeListBuilder.create().texOffs(213, 59).addBox(-2.15F, -1.7F, -2.15F, 4.3F, 3.4F, 4.7F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(233, 59).addBox(-2F, 0.7F, -2.8F, 4.4F, 6.6F, 4.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(1, 75).addBox(1.35F, 0.35F, -1.85F, 1.5F, 6.7F, 3.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.5F, 8.5F, -1.0F, 0.2268928F, 0.0F, -0.10471976F));

        // Only the wrist's x and z rotation flip sign here. The 5-wide hand box is centred, so it
        // is unchanged.
        final PartDefinition HandChild1 = ForearmChild1.addOrReplaceChild("hand_left", CubeListBuilder.create().texOffs(13, 75).addBox(-2.5F, -0.1F, -2.2F, 5F, 3.4F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.2F, 7.2F, -0.5F, -0.12217305F, 0.0F, -0.12217305F));

        // Unlike the other left parts, the claws and their tips reuse the right hand's values
        // unchanged. As a result, claw_left_0 sits at x -1.55 with +9° z just as claw_right_0
        // does, and the index order runs the same way across both hands.
        final PartDefinition ClawChild6 = HandChild1.addOrReplaceChild("claw_left_0", CubeListBuilder.create().texOffs(33, 75).addBox(-0.65F, -0.4F, -0.8F, 1.3F, 2.8F, 1.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.55F, 2.7F, -0.9F, -0.13962634F, 0.0F, 0.15707964F));

        ClawChild6.addOrReplaceChild("claw_tip_left_0", CubeListBuilder.create().texOffs(41, 75).addBox(-0.45F, -2.5495F, -0.45F, 0.9F, 2.5495F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.1F, 0.0F, 0.44610554F, 0.0F, 3.1415927F));

        final PartDefinition ClawChild8 = HandChild1.addOrReplaceChild("claw_left_1", CubeListBuilder.create().texOffs(47, 75).addBox(-0.65F, -0.4F, -0.8F, 1.3F, 2.8F, 1.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, -0.9F, -0.2617994F, 0.0F, 0.0F));

        ClawChild8.addOrReplaceChild("claw_tip_left_1", CubeListBuilder.create().texOffs(55, 75).addBox(-0.45F, -2.5495F, -0.45F, 0.9F, 2.5495F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.1F, 0.0F, 0.44610554F, 0.0F, 3.1415927F));

        final PartDefinition ClawChild10 = HandChild1.addOrReplaceChild("claw_left_2", CubeListBuilder.create().texOffs(61, 75).addBox(-0.65F, -0.4F, -0.8F, 1.3F, 2.8F, 1.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.55F, 2.7F, -0.9F, -0.38397244F, 0.0F, -0.15707964F));

        ClawChild10.addOrReplaceChild("claw_tip_left_2", CubeListBuilder.create().texOffs(69, 75).addBox(-0.45F, -2.5495F, -0.45F, 0.9F, 2.5495F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.1F, 0.0F, 0.44610554F, 0.0F, 3.1415927F));

        // The thumb is mirrored (x 2.3, z rotation +2.7234), so on this hand it points out toward
        // +x.
        HandChild1.addOrReplaceChild("thumb_left", CubeListBuilder.create().texOffs(75, 75).addBox(-0.6F, -3.189F, -0.6F, 1.2F, 3.189F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.3F, 1.3F, -0.1F, 0.38578692F, 0.0F, 2.7233684F));

        // The neck pivot is at (0, -14, -2.6) on the body. Its only rotation is +π/20 in x, the
        // exact opposite of the body's -π/20. Two rotations about the same axis cancel, so the
        // head sits level in model space while the body leans. The five 0.55-wide boxes at z -4.6
        // step by 1.0 from x -2.275 and are centred on -2, -1, 0, 1 and 2.
        final PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(82, 75).addBox(-2.7F, -3F, -2.75F, 5.4F, 4F, 5.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(105, 75).addBox(-3.7F, -7.35F, -3.7F, 7.4F, 5.5F, 5.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(134, 75).addBox(-3.9F, -8.2F, -2.55F, 7.8F, 2.4F, 5.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(162, 75).addBox(-2.55F, -4.3F, -4.3F, 5.1F, 2.4F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(176, 75).addBox(-0.75F, -5.85F, -4.55F, 1.5F, 2.5F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(184, 75).addBox(-3.25F, -6F, -4.3F, 2.3F, 1.2F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(193, 75).addBox(-2.95F, -5.2F, -4.55F, 1.5F, 0.8F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(211, 75).addBox(0.95F, -6F, -4.3F, 2.3F, 1.2F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(220, 75).addBox(1.45F, -5.2F, -4.55F, 1.5F, 0.8F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(38, 89).addBox(-2.275F, -3.5F, -4.6F, 0.55F, 1.4F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(43, 89).addBox(-1.275F, -3.5F, -4.6F, 0.55F, 1.4F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(48, 89).addBox(-0.275F, -3.5F, -4.6F, 0.55F, 1.4F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(53, 89).addBox(0.725F, -3.5F, -4.6F, 0.55F, 1.4F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(58, 89).addBox(1.725F, -3.5F, -4.6F, 0.55F, 1.4F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -14.0F, -2.6F, 0.15707964F, 0.0F, 0.0F));

        // horn_tip_right is a sibling of this part, not its child, so its pivot is placed where
        // this rod ends. Rotating (0, -3.8328, 0) by x -0.318 and then z -0.365 gives about
        // (-1.30, -3.40, 1.20). Adding this pivot (-2.6, -7.3, 0.3) gives (-3.9, -10.7, 1.5), the
        // tip's pivot. Moving this part does not carry the tip along.
        bone_head.addOrReplaceChild("horn_base_right", CubeListBuilder.create().texOffs(199, 75).addBox(-0.6F, -3.8328F, -0.6F, 1.2F, 3.8328F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.6F, -7.3F, 0.3F, -0.31844574F, 0.0F, -0.36520144F));

        // Its +0.714 z rotation tilts the tip the opposite way from the base's -0.365, so the two
        // rods meet at an angle instead of lying in line.
        bone_head.addOrReplaceChild("horn_tip_right", CubeListBuilder.create().texOffs(206, 75).addBox(-0.35F, -2.0469F, -0.35F, 0.7F, 2.0469F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.9F, -10.7F, 1.5F, 0.24676268F, 0.0F, 0.7140907F));

        // The left horn negates the x offsets and z rotations of the right. The same calculation
        // therefore puts its end at (3.9, -10.7, 1.5), which is horn_tip_left's pivot.
        bone_head.addOrReplaceChild("horn_base_left", CubeListBuilder.create().texOffs(226, 75).addBox(-0.6F, -3.8328F, -0.6F, 1.2F, 3.8328F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.6F, -7.3F, 0.3F, -0.31844574F, 0.0F, 0.36520144F));

        bone_head.addOrReplaceChild("horn_tip_left", CubeListBuilder.create().texOffs(233, 75).addBox(-0.35F, -2.0469F, -0.35F, 0.7F, 2.0469F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.9F, -10.7F, 1.5F, 0.24676268F, 0.0F, -0.7140907F));

        // The jaw hinges at (0, -2.8, -0.7) in head space with no rotation of its own. Its four
        // 0.55-wide boxes at z -3.7 are centred on -1.5, -0.5, 0.5 and 1.5. That is half a step
        // off the head's row at -2..2, so the two rows interleave.
        bone_head.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(1, 89).addBox(-2.8F, 0.15F, -3.55F, 5.6F, 1.5F, 4.3F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(23, 89).addBox(-2.1F, -0.3F, -3.3F, 4.2F, 0.6F, 2.2F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(63, 89).addBox(-1.775F, -0.85F, -3.7F, 0.55F, 1.3F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(68, 89).addBox(-0.775F, -0.85F, -3.7F, 0.55F, 1.3F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(73, 89).addBox(0.225F, -0.85F, -3.7F, 0.55F, 1.3F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(78, 89).addBox(1.225F, -0.85F, -3.7F, 0.55F, 1.3F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -2.8F, -0.7F, 0.0F, 0.0F, 0.0F));

        // Attached to body at (7.1, -14.2, -2.8), to the +x side of the head's x 0. It is the only
        // part here with a nonzero y rotation (-π/10, or -18°), combined with 5° in x and -22° in
        // z.
        bone_body.addOrReplaceChild("grazed_head", CubeListBuilder.create().texOffs(83, 89).addBox(-2.6F, -5.2F, -2.65F, 5.2F, 5.2F, 4.7F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(105, 89).addBox(-2.2F, -4.7F, -3.2F, 4.4F, 4.2F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(118, 89).addBox(-1.7F, -3.45F, -3.5F, 1.2F, 0.7F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(124, 89).addBox(0.5F, -3.45F, -3.5F, 1.2F, 0.7F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(130, 89).addBox(-0.9F, -1.9F, -3.55F, 1.8F, 1F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(7.1F, -14.2F, -2.8F, 0.08726646F, -0.31415927F, -0.38397244F));

        // Seven thorns share x 0 and z 6.8 and step 2.8 up from y 2.0 to -14.8, the same spacing
        // as body's seven back boxes. Each pivot sits at a back box's vertical centre, for example
        // 1.15 + 1.7/2 = 2.0. The z of 6.8 also lies inside that box's 5.15 to 7.25 span.
        bone_body.addOrReplaceChild("spinal_thorn_0", CubeListBuilder.create().texOffs(239, 89).addBox(-0.45F, -3.1305F, -0.45F, 0.9F, 3.1305F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.0F, 6.8F, -1.1071488F, 0.0F, 0.0F));

        // Lengths and tilts alternate along the row. Even thorns are 3.1305 long at -1.107 rad,
        // and odd ones are 4.2379 long at -1.234 rad, so the longer thorns lean further toward +z.
        bone_body.addOrReplaceChild("spinal_thorn_1", CubeListBuilder.create().texOffs(13, 101).addBox(-0.45F, -4.2379F, -0.45F, 0.9F, 4.2379F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -0.8F, 6.8F, -1.2341216F, 0.0F, 0.0F));

        bone_body.addOrReplaceChild("spinal_thorn_2", CubeListBuilder.create().texOffs(31, 101).addBox(-0.45F, -3.1305F, -0.45F, 0.9F, 3.1305F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -3.6F, 6.8F, -1.1071488F, 0.0F, 0.0F));

        bone_body.addOrReplaceChild("spinal_thorn_3", CubeListBuilder.create().texOffs(49, 101).addBox(-0.45F, -4.2379F, -0.45F, 0.9F, 4.2379F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -6.4F, 6.8F, -1.2341216F, 0.0F, 0.0F));

        bone_body.addOrReplaceChild("spinal_thorn_4", CubeListBuilder.create().texOffs(67, 101).addBox(-0.45F, -3.1305F, -0.45F, 0.9F, 3.1305F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -9.2F, 6.8F, -1.1071488F, 0.0F, 0.0F));

        bone_body.addOrReplaceChild("spinal_thorn_5", CubeListBuilder.create().texOffs(85, 101).addBox(-0.45F, -4.2379F, -0.45F, 0.9F, 4.2379F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -12.0F, 6.8F, -1.2341216F, 0.0F, 0.0F));

        // This last pivot at y -14.8 is the centre of the top back box, which spans -15.65 to
        // -13.95.
        bone_body.addOrReplaceChild("spinal_thorn_6", CubeListBuilder.create().texOffs(103, 101).addBox(-0.45F, -3.1305F, -0.45F, 0.9F, 3.1305F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -14.8F, 6.8F, -1.1071488F, 0.0F, 0.0F));

        // Every box above passes a texture scale of 0.5. Their cubes therefore compute UVs against
        // 256×256 rather than this 512×512 size, and that is the grid the texOffs values (u up to
        // 246, v up to 101) address.
        return LayerDefinition.create(mesh, 512, 512);
    }
}
