/*
 * Builds the rest pose of a humanoid model as a tree of named parts and returns it as a layer
 * definition with a 1024 by 1024 texture. The tree hangs from a single "root" part, and each part
 * holds boxes with texture offsets. createLayer is the only entry point and keeps no state, so
 * each call builds a fresh mesh. A child inherits its parent's offset and rotation, so the body
 * node places the head, three curved rods, six hanging strips, two arm chains and two ringed orbs.
 * Each curved rod is a chain of thin boxes, and each box is rotated so it reaches the next box's
 * pivot.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only the static factory below, and the private constructor stops anyone creating an
 * instance.
 */
public final class LunarRevenantGeometry {

    /**
     * Each statement attaches one part to a parent variable created earlier, so a parent must be
     * built before its children. Names under one parent must differ, because addOrReplaceChild
     * replaces an existing child of the same name and drops that child's subtree. Every addBox
     * here passes CubeDeformation.NONE and then 0.5F, 0.5F as the texture-scale pair of that
     * overload.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The mesh's own root is the top of the tree, and the part named "root" below is an
        // ordinary child of it.
        PartDefinition meshRoot = mesh.getRoot();

        // Holds no boxes and only shifts the whole tree by 24 on Y. Neither this part nor the body
        // rotates, so the two offsets simply add: 24 + (-23) puts the body pivot at y=1 in mesh
        // space.
        PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Holds four boxes. The torso is 8x8x5 and spans y -10..-2. A 5.5x6x4 piece spans y -3..3,
        // overlapping the torso by one unit. A 9x2x5.6 collar spans y -11..-9. A 10x10x1 plate
        // sits behind the torso at z 2.5..3.5 and spans y -10..0.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1).addBox(-4.0F, -10.0F, -2.5F, 8.0F, 8.0F, 5.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(29, 1).addBox(-2.75F, -3.0F, -2.0F, 5.5F, 6.0F, 4.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(50, 1).addBox(-4.5F, -11.0F, -2.8F, 9.0F, 2.0F, 5.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(82, 1).addBox(-5.0F, -10.0F, 2.5F, 10.0F, 10.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -23.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // An empty pivot at the torso's mid-height and 3 units in front of the body pivot. Its
        // eight children sit at local z=-0.1, so their 0.6-thick boxes lie just in front of the
        // torso's front face at z=-2.5.
        PartDefinition bone_focus = bone_body.addOrReplaceChild("focus", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -5.0F, -3.0F, 0.0F, 0.0F, 0.0F));

        // Every crescent and orb-ring segment follows one rule. Its box spans local y=-L..0, so it
        // grows along -Y from the pivot, and zRot turns that direction to (sin zRot, -cos zRot). L
        // equals the distance to the next segment's pivot. Here L=1.4851 and zRot=-0.8489 give
        // (-0.750, -0.661)×1.4851 = (-1.114, -0.981). That step moves (1.695, -1.912) to (0.581,
        // -2.893), which is chest_crescent_1's pivot.
        bone_focus.addOrReplaceChild("chest_crescent_0", CubeListBuilder.create().texOffs(106, 1).addBox(-0.30002913F, -1.485128F, -0.3F, 0.6F, 1.4851F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.6951292F, -1.912272F, -0.1F, 0.0F, 0.0F, -0.84886605F));

        bone_focus.addOrReplaceChild("chest_crescent_1", CubeListBuilder.create().texOffs(111, 1).addBox(-0.30002072F, -1.3276278F, -0.3F, 0.6F, 1.3276F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5805207F, -2.8936722F, -0.1F, 0.0F, 0.0F, -1.6243225F));

        bone_focus.addOrReplaceChild("chest_crescent_2", CubeListBuilder.create().texOffs(116, 1).addBox(-0.2999766F, -1.5222577F, -0.3F, 0.6F, 1.5223F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.7452234F, -2.8226423F, -0.1F, 0.0F, 0.0F, -2.3761332F));

        bone_focus.addOrReplaceChild("chest_crescent_3", CubeListBuilder.create().texOffs(121, 1).addBox(-0.29997063F, -1.7707843F, -0.3F, 0.6F, 1.7708F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.7999294F, -1.7250158F, -0.1F, 0.0F, 0.0F, -2.9136987F));

        // The segment at (-2.2, 0) lies on the mirror line. Pivot k mirrors pivot 8-k in y, and
        // segment k's zRot is the negative of segment 7-k's. The chain therefore ends near (1.695,
        // 1.912), the mirror of its start, which leaves the shape open on the +X side.
        bone_focus.addOrReplaceChild("chest_crescent_4", CubeListBuilder.create().texOffs(126, 1).addBox(-0.3F, -1.7708F, -0.3F, 0.6F, 1.7708F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.2F, 0.0F, -0.1F, 0.0F, 0.0F, 2.9136987F));

        bone_focus.addOrReplaceChild("chest_crescent_5", CubeListBuilder.create().texOffs(131, 1).addBox(-0.29997063F, -1.5222157F, -0.3F, 0.6F, 1.5222F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.7999294F, 1.7250158F, -0.1F, 0.0F, 0.0F, 2.3761332F));

        bone_focus.addOrReplaceChild("chest_crescent_6", CubeListBuilder.create().texOffs(136, 1).addBox(-0.2999766F, -1.3276423F, -0.3F, 0.6F, 1.3276F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.7452234F, 2.8226423F, -0.1F, 0.0F, 0.0F, 1.6243225F));

        bone_focus.addOrReplaceChild("chest_crescent_7", CubeListBuilder.create().texOffs(141, 1).addBox(-0.30002072F, -1.4850723F, -0.3F, 0.6F, 1.4851F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.5805207F, 2.8936722F, -0.1F, 0.0F, 0.0F, 0.84886605F));

        // The head pivot sits 12 units above the body pivot, so the head follows any body
        // rotation. It has a back panel, a hood top spanning y -6.9..-5.1, a face block and a thin
        // front plate at z -2.2..-1.6. Two bar-and-stripe pairs mirror each other about x=0: the
        // bars span x ±0.6..±1.8 and the stripes x ±1.025..±1.375, on the front at z -2.5 and
        // -2.45.
        PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(146, 1).addBox(-3.25F, -5.5F, 0.75F, 6.5F, 7.0F, 2.5F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(166, 1).addBox(-3.65F, -6.9F, -2.45F, 7.3F, 1.8F, 5.7F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(194, 1).addBox(-2.4F, -4.7F, -1.7F, 4.8F, 5.4F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(210, 1).addBox(-2.3F, -4.7F, -2.2F, 4.6F, 5.4F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(231, 1).addBox(-1.8F, -3.1F, -2.5F, 1.2F, 0.6F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(236, 1).addBox(-1.375F, -2.3F, -2.45F, 0.35F, 2.0F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(248, 1).addBox(0.6F, -3.1F, -2.5F, 1.2F, 0.6F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(253, 1).addBox(1.025F, -2.3F, -2.45F, 0.35F, 2.0F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // A rod 6.044 long hangs from y=-5, just below the hood top. zRot -3.0255 falls about 6.6
        // degrees short of a half turn, so the -Y-growing box points down and slightly toward -X,
        // ending near (-3.50, 1.00) in head space. The small xRot of about -1.9 degrees tips it
        // slightly.
        bone_head.addOrReplaceChild("hood_edge_right", CubeListBuilder.create().texOffs(223, 1).addBox(-0.75F, -6.044F, -0.75F, 1.5F, 6.044F, 1.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.8F, -5.0F, -1.0F, -0.03309668F, 0.0F, -3.025451F));

        // Mirrors the right edge: x and zRot are negated, so this rod ends near (3.50, 1.00).
        bone_head.addOrReplaceChild("hood_edge_left", CubeListBuilder.create().texOffs(240, 1).addBox(-0.75F, -6.044F, -0.75F, 1.5F, 6.044F, 1.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.8F, -5.0F, -1.0F, -0.03309668F, 0.0F, 3.025451F));

        // Placed 15 units above and 3 units behind the body pivot, level with the back plate. Its
        // children all sit at local z=0.5 and form two nested arcs in the X-Y plane, both open on
        // the +X side. The outer arc has 20 segments 1.1 thick, and the inner arc has 16 segments
        // 0.45 thick.
        PartDefinition bone_crescent = bone_body.addOrReplaceChild("crescent", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -15.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        // Uses the same chaining rule as the chest rod. Length 3.1396 and zRot -0.6137 give the
        // direction (-0.576, -0.817), which carries (9.288, -6.966) to about (7.479, -9.532), the
        // pivot of great_crescent_1. The pivots do not lie on a circle: this one is 11.61 from the
        // crescent pivot, while great_crescent_10 is exactly 11 away.
        bone_crescent.addOrReplaceChild("great_crescent_0", CubeListBuilder.create().texOffs(257, 1).addBox(-0.55000716F, -3.1395516F, -0.55F, 1.1F, 3.1396F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(9.287607F, -6.9657483F, 0.5F, 0.0F, 0.0F, -0.6137321F));

        bone_crescent.addOrReplaceChild("great_crescent_1", CubeListBuilder.create().texOffs(264, 1).addBox(-0.5499872F, -3.0085804F, -0.55F, 1.1F, 3.0086F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(7.479487F, -9.532319F, 0.5F, 0.0F, 0.0F, -0.87111807F));

        bone_crescent.addOrReplaceChild("great_crescent_2", CubeListBuilder.create().texOffs(271, 1).addBox(-0.5500432F, -2.895114F, -0.55F, 1.1F, 2.8951F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(5.1777434F, -11.469786F, 0.5F, 0.0F, 0.0F, -1.1507969F));

        bone_crescent.addOrReplaceChild("great_crescent_3", CubeListBuilder.create().texOffs(278, 1).addBox(-0.5499837F, -2.8319194F, -0.55F, 1.1F, 2.8319F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.5342836F, -12.650281F, 0.5F, 0.0F, 0.0F, -1.4484476F));

        bone_crescent.addOrReplaceChild("great_crescent_4", CubeListBuilder.create().texOffs(285, 1).addBox(-0.54996896F, -2.8390055F, -0.55F, 1.1F, 2.839F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.27643105F, -12.995894F, 0.5F, 0.0F, 0.0F, -1.7521589F));

        bone_crescent.addOrReplaceChild("great_crescent_5", CubeListBuilder.create().texOffs(292, 1).addBox(-0.5499978F, -2.9141822F, -0.55F, 1.1F, 2.9142F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.0689023F, -12.483818F, 0.5F, 0.0F, 0.0F, -2.0470295F));

        bone_crescent.addOrReplaceChild("great_crescent_6", CubeListBuilder.create().texOffs(299, 1).addBox(-0.54996514F, -3.0339534F, -0.55F, 1.1F, 3.034F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.658835F, -11.147846F, 0.5F, 0.0F, 0.0F, -2.3224468F));

        bone_crescent.addOrReplaceChild("great_crescent_7", CubeListBuilder.create().texOffs(306, 1).addBox(-0.5499987F, -3.1640496F, -0.55F, 1.1F, 3.164F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-7.8753014F, -9.076151F, 0.5F, 0.0F, 0.0F, -2.5756135F));

        bone_crescent.addOrReplaceChild("great_crescent_8", CubeListBuilder.create().texOffs(313, 1).addBox(-0.5499787F, -3.2716446F, -0.55F, 1.1F, 3.2716F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-9.5720215F, -6.4054556F, 0.5F, 0.0F, 0.0F, -2.8100264F));

        bone_crescent.addOrReplaceChild("great_crescent_9", CubeListBuilder.create().texOffs(320, 1).addBox(-0.5499836F, -3.3318806F, -0.55F, 1.1F, 3.3319F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-10.637016F, -3.3120193F, 0.5F, 0.0F, 0.0F, -3.0324326F));

        // The segment at (-11, 0) lies on the mirror line. Pivot k mirrors pivot 20-k in y, and
        // segment k has the same length as segment 19-k with the opposite zRot. Editing one
        // segment without its partner breaks the symmetry.
        bone_crescent.addOrReplaceChild("great_crescent_10", CubeListBuilder.create().texOffs(327, 1).addBox(-0.55F, -3.3319F, -0.55F, 1.1F, 3.3319F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-11.0F, 0.0F, 0.5F, 0.0F, 0.0F, 3.0324326F));

        bone_crescent.addOrReplaceChild("great_crescent_11", CubeListBuilder.create().texOffs(334, 1).addBox(-0.5499836F, -3.2716193F, -0.55F, 1.1F, 3.2716F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-10.637016F, 3.3120193F, 0.5F, 0.0F, 0.0F, 2.8100264F));

        bone_crescent.addOrReplaceChild("great_crescent_12", CubeListBuilder.create().texOffs(341, 1).addBox(-0.5499787F, -3.1640553F, -0.55F, 1.1F, 3.1641F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-9.5720215F, 6.4054556F, 0.5F, 0.0F, 0.0F, 2.5756135F));

        bone_crescent.addOrReplaceChild("great_crescent_13", CubeListBuilder.create().texOffs(348, 1).addBox(-0.5499987F, -3.0339506F, -0.55F, 1.1F, 3.034F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-7.8753014F, 9.076151F, 0.5F, 0.0F, 0.0F, 2.3224468F));

        bone_crescent.addOrReplaceChild("great_crescent_14", CubeListBuilder.create().texOffs(355, 1).addBox(-0.54996514F, -2.9142466F, -0.55F, 1.1F, 2.9142F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.658835F, 11.147846F, 0.5F, 0.0F, 0.0F, 2.0470295F));

        bone_crescent.addOrReplaceChild("great_crescent_15", CubeListBuilder.create().texOffs(362, 1).addBox(-0.5499978F, -2.8390179F, -0.55F, 1.1F, 2.839F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.0689023F, 12.483818F, 0.5F, 0.0F, 0.0F, 1.7521589F));

        bone_crescent.addOrReplaceChild("great_crescent_16", CubeListBuilder.create().texOffs(369, 1).addBox(-0.54996896F, -2.8318944F, -0.55F, 1.1F, 2.8319F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.27643105F, 12.995894F, 0.5F, 0.0F, 0.0F, 1.4484476F));

        bone_crescent.addOrReplaceChild("great_crescent_17", CubeListBuilder.create().texOffs(376, 1).addBox(-0.5499837F, -2.8950806F, -0.55F, 1.1F, 2.8951F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.5342836F, 12.650281F, 0.5F, 0.0F, 0.0F, 1.1507969F));

        bone_crescent.addOrReplaceChild("great_crescent_18", CubeListBuilder.create().texOffs(383, 1).addBox(-0.5500432F, -3.008586F, -0.55F, 1.1F, 3.0086F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(5.1777434F, 11.469786F, 0.5F, 0.0F, 0.0F, 0.87111807F));

        // The last outer segment ends near (9.288, 6.966), the mirror of great_crescent_0's pivot,
        // and no part continues from there.
        bone_crescent.addOrReplaceChild("great_crescent_19", CubeListBuilder.create().texOffs(390, 1).addBox(-0.5499872F, -3.1395195F, -0.55F, 1.1F, 3.1395F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(7.479487F, 9.532319F, 0.5F, 0.0F, 0.0F, 0.6137321F));

        // The inner arc uses the same rule. Length 3.0304 and zRot -0.7442 give (-0.677, 0.736
        // negated)×3.0304 = (-2.053, -2.230), which moves (6.935, -7.012) to (4.882, -9.241),
        // crescent_inner_1's pivot. The chain ends near (6.935, 7.012).
        bone_crescent.addOrReplaceChild("crescent_inner_0", CubeListBuilder.create().texOffs(397, 1).addBox(-0.22501919F, -3.030436F, -0.225F, 0.45F, 3.0304F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.934619F, -7.011664F, 0.5F, 0.0F, 0.0F, -0.7441513F));

        bone_crescent.addOrReplaceChild("crescent_inner_1", CubeListBuilder.create().texOffs(401, 1).addBox(-0.22497383F, -2.856571F, -0.225F, 0.45F, 2.8566F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.8819737F, -9.241029F, 0.5F, 0.0F, 0.0F, -1.0709627F));

        bone_crescent.addOrReplaceChild("crescent_inner_2", CubeListBuilder.create().texOffs(405, 1).addBox(-0.22495745F, -2.7547684F, -0.225F, 0.45F, 2.7548F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.3748574F, -10.610131F, 0.5F, 0.0F, 0.0F, -1.4319016F));

        bone_crescent.addOrReplaceChild("crescent_inner_3", CubeListBuilder.create().texOffs(409, 1).addBox(-0.22496165F, -2.7706807F, -0.225F, 0.45F, 2.7707F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.35333833F, -10.991519F, 0.5F, 0.0F, 0.0F, -1.8045719F));

        bone_crescent.addOrReplaceChild("crescent_inner_4", CubeListBuilder.create().texOffs(413, 1).addBox(-0.22495872F, -2.8969116F, -0.225F, 0.45F, 2.8969F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.0486412F, -10.349689F, 0.5F, 0.0F, 0.0F, -2.1581194F));

        bone_crescent.addOrReplaceChild("crescent_inner_5", CubeListBuilder.create().texOffs(417, 1).addBox(-0.22495884F, -3.078212F, -0.225F, 0.45F, 3.0782F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.460141F, -8.744388F, 0.5F, 0.0F, 0.0F, -2.475035F));

        bone_crescent.addOrReplaceChild("crescent_inner_6", CubeListBuilder.create().texOffs(421, 1).addBox(-0.22495253F, -3.245242F, -0.225F, 0.45F, 3.2452F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-7.3633475F, -6.325058F, 0.5F, 0.0F, 0.0F, -2.7569423F));

        bone_crescent.addOrReplaceChild("crescent_inner_7", CubeListBuilder.create().texOffs(425, 1).addBox(-0.22501245F, -3.3432825F, -0.225F, 0.45F, 3.3433F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.581087F, -3.3169177F, 0.5F, 0.0F, 0.0F, -3.0159621F));

        // The mirror line of the inner arc is at (-9, 0), 2 units inside the outer arc's (-11, 0).
        // Pivot k mirrors pivot 16-k in y, and segment k's zRot is the negative of segment 15-k's.
        bone_crescent.addOrReplaceChild("crescent_inner_8", CubeListBuilder.create().texOffs(429, 1).addBox(-0.225F, -3.3433F, -0.225F, 0.45F, 3.3433F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-9.0F, 0.0F, 0.5F, 0.0F, 0.0F, 3.0159621F));

        bone_crescent.addOrReplaceChild("crescent_inner_9", CubeListBuilder.create().texOffs(433, 1).addBox(-0.22501245F, -3.2453175F, -0.225F, 0.45F, 3.2453F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.581087F, 3.3169177F, 0.5F, 0.0F, 0.0F, 2.7569423F));

        bone_crescent.addOrReplaceChild("crescent_inner_10", CubeListBuilder.create().texOffs(437, 1).addBox(-0.22495253F, -3.0781577F, -0.225F, 0.45F, 3.0782F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-7.3633475F, 6.325058F, 0.5F, 0.0F, 0.0F, 2.475035F));

        bone_crescent.addOrReplaceChild("crescent_inner_11", CubeListBuilder.create().texOffs(441, 1).addBox(-0.22495884F, -2.896988F, -0.225F, 0.45F, 2.897F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.460141F, 8.744388F, 0.5F, 0.0F, 0.0F, 2.1581194F));

        bone_crescent.addOrReplaceChild("crescent_inner_12", CubeListBuilder.create().texOffs(445, 1).addBox(-0.22495872F, -2.7706885F, -0.225F, 0.45F, 2.7707F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.0486412F, 10.349689F, 0.5F, 0.0F, 0.0F, 1.8045719F));

        bone_crescent.addOrReplaceChild("crescent_inner_13", CubeListBuilder.create().texOffs(449, 1).addBox(-0.22496165F, -2.7547195F, -0.225F, 0.45F, 2.7547F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.35333833F, 10.991519F, 0.5F, 0.0F, 0.0F, 1.4319016F));

        bone_crescent.addOrReplaceChild("crescent_inner_14", CubeListBuilder.create().texOffs(453, 1).addBox(-0.22495745F, -2.8566315F, -0.225F, 0.45F, 2.8566F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.3748574F, 10.610131F, 0.5F, 0.0F, 0.0F, 1.0709627F));

        bone_crescent.addOrReplaceChild("crescent_inner_15", CubeListBuilder.create().texOffs(457, 1).addBox(-0.22497383F, -3.0304291F, -0.225F, 0.45F, 3.0304F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.8819737F, 9.241029F, 0.5F, 0.0F, 0.0F, 0.7441513F));

        // Six strips hang from the body pivot's height and run 14 units down. Their x positions
        // step by 1.7 from -4.25 to 4.25. Their z alternates between -1.4 and 1.4, so neighbours
        // sit front and back. Their zRot fans them out at 10, 6, 2, -2, -6 and -10 degrees from -X
        // to +X (0.17453 rad is 10 degrees).
        PartDefinition bone_shroud_0 = bone_body.addOrReplaceChild("shroud_0", CubeListBuilder.create().texOffs(461, 1).addBox(-1.3F, 0.0F, -0.5F, 2.6F, 14.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.25F, 0.0F, -1.4F, 0.0F, 0.0F, 0.17453294F));

        // The tip's pivot at y=14 is the strip's lower end. Its zRot repeats the parent's, so the
        // tilt doubles to 20 degrees at the tip. Tip xRot falls by 3 degrees per strip, from 8
        // here to -7 on shroud_tip_5. The second box, 0.4 thick, spans y 3..7, so it extends 2
        // units past the 5-long tip and crosses the tip's front face at z=-0.5.
        bone_shroud_0.addOrReplaceChild("shroud_tip_0", CubeListBuilder.create().texOffs(471, 1).addBox(-0.85F, 0.0F, -0.5F, 1.7F, 5.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(479, 1).addBox(-0.2F, 3.0F, -0.8F, 0.4F, 4.0F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 14.0F, 0.0F, 0.13962634F, 0.0F, 0.17453294F));

        PartDefinition bone_shroud_1 = bone_body.addOrReplaceChild("shroud_1", CubeListBuilder.create().texOffs(483, 1).addBox(-1.3F, 0.0F, -0.5F, 2.6F, 14.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.55F, 0.0F, 1.4F, 0.0F, 0.0F, 0.10471976F));

        bone_shroud_1.addOrReplaceChild("shroud_tip_1", CubeListBuilder.create().texOffs(493, 1).addBox(-0.85F, 0.0F, -0.5F, 1.7F, 5.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(501, 1).addBox(-0.2F, 3.0F, -0.8F, 0.4F, 4.0F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 14.0F, 0.0F, 0.08726646F, 0.0F, 0.10471976F));

        // Texture offsets switch to a second row at v=18 and start again from u=1.
        PartDefinition bone_shroud_2 = bone_body.addOrReplaceChild("shroud_2", CubeListBuilder.create().texOffs(1, 18).addBox(-1.3F, 0.0F, -0.5F, 2.6F, 14.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.85F, 0.0F, -1.4F, 0.0F, 0.0F, 0.03490659F));

        bone_shroud_2.addOrReplaceChild("shroud_tip_2", CubeListBuilder.create().texOffs(11, 18).addBox(-0.85F, 0.0F, -0.5F, 1.7F, 5.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(19, 18).addBox(-0.2F, 3.0F, -0.8F, 0.4F, 4.0F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 14.0F, 0.0F, 0.03490659F, 0.0F, 0.03490659F));

        // Mirrors shroud_2 in x and zRot, but sits on the back at z=1.4.
        PartDefinition bone_shroud_3 = bone_body.addOrReplaceChild("shroud_3", CubeListBuilder.create().texOffs(23, 18).addBox(-1.3F, 0.0F, -0.5F, 2.6F, 14.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.85F, 0.0F, 1.4F, 0.0F, 0.0F, -0.03490659F));

        bone_shroud_3.addOrReplaceChild("shroud_tip_3", CubeListBuilder.create().texOffs(33, 18).addBox(-0.85F, 0.0F, -0.5F, 1.7F, 5.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(41, 18).addBox(-0.2F, 3.0F, -0.8F, 0.4F, 4.0F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 14.0F, 0.0F, -0.01745329F, 0.0F, -0.03490659F));

        PartDefinition bone_shroud_4 = bone_body.addOrReplaceChild("shroud_4", CubeListBuilder.create().texOffs(45, 18).addBox(-1.3F, 0.0F, -0.5F, 2.6F, 14.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.55F, 0.0F, -1.4F, 0.0F, 0.0F, -0.10471976F));

        bone_shroud_4.addOrReplaceChild("shroud_tip_4", CubeListBuilder.create().texOffs(55, 18).addBox(-0.85F, 0.0F, -0.5F, 1.7F, 5.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(63, 18).addBox(-0.2F, 3.0F, -0.8F, 0.4F, 4.0F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 14.0F, 0.0F, -0.06981317F, 0.0F, -0.10471976F));

        // The outermost strip on +X mirrors shroud_0's x and zRot, but sits on the back (z=1.4)
        // where shroud_0 sits on the front.
        PartDefinition bone_shroud_5 = bone_body.addOrReplaceChild("shroud_5", CubeListBuilder.create().texOffs(67, 18).addBox(-1.3F, 0.0F, -0.5F, 2.6F, 14.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.25F, 0.0F, 1.4F, 0.0F, 0.0F, -0.17453294F));

        // Ends the 3-degree xRot sequence at -7 degrees. The repeated zRot brings this tip's total
        // tilt to -20 degrees.
        bone_shroud_5.addOrReplaceChild("shroud_tip_5", CubeListBuilder.create().texOffs(77, 18).addBox(-0.85F, 0.0F, -0.5F, 1.7F, 5.0F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(85, 18).addBox(-0.2F, 3.0F, -0.8F, 0.4F, 4.0F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 14.0F, 0.0F, -0.12217305F, 0.0F, -0.17453294F));

        // The shoulder pivot at (-4.7, -8) lies just outside the torso's -4 edge. zRot of 16
        // degrees turns the downward arm to (-0.275, 0.961), swinging it outward toward -X. The
        // upper-arm box spans y -0.1..6.9, and a slightly wider 3.5x0.7x3.6 cuff sits at y
        // 6.15..6.85.
        PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(89, 18).addBox(-1.9F, -0.1F, -1.7F, 3.2F, 7.0F, 3.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(105, 18).addBox(-2.05F, 6.15F, -1.8F, 3.5F, 0.7F, 3.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.7F, -8.0F, 0.0F, 0.0F, 0.0F, 0.27925268F));

        // The elbow pivot at y=7 sits at the upper arm's lower end. xRot of 15 degrees bends the
        // forearm, whose 6.4-long box runs down from the pivot.
        PartDefinition bone_forearm_right = bone_arm_right.addOrReplaceChild("forearm_right", CubeListBuilder.create().texOffs(122, 18).addBox(-0.8F, 0.0F, -0.9F, 1.6F, 6.4F, 1.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.3F, 7.0F, 0.0F, 0.2617994F, 0.0F, 0.0F));

        // The wrist sits at y=6.5 along the forearm, inside its 6.4-long box. The hand box spans y
        // -0.15..1.65.
        PartDefinition bone_hand_right = bone_forearm_right.addOrReplaceChild("hand_right", CubeListBuilder.create().texOffs(131, 18).addBox(-0.9F, -0.15F, -0.45F, 1.8F, 1.8F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 6.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Four fingers start at hand y=1.5, with x stepping by 0.4875 from -0.73125 to 0.73125.
        // xRot curls them by -8, -13, -18 and -23 degrees, and zRot spreads them by 9, 3, -3 and
        // -9 degrees. Each finger box is 1.65 long and starts at y=-0.075.
        PartDefinition bone_finger_right_0 = bone_hand_right.addOrReplaceChild("finger_right_0", CubeListBuilder.create().texOffs(139, 18).addBox(-0.17995F, -0.075F, -0.225F, 0.3599F, 1.65F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.73125F, 1.5F, 0.0F, -0.13962634F, 0.0F, 0.15707964F));

        // The talon pivot sits at finger y=1.5. zRot of pi flips the -Y-growing box so it points
        // along +Y, continuing past the finger, and xRot of about 38.7 degrees hooks it. All eight
        // talons share this pose.
        bone_finger_right_0.addOrReplaceChild("talon_right_0", CubeListBuilder.create().texOffs(143, 18).addBox(-0.13125F, -0.9605F, -0.1312F, 0.2625F, 0.9605F, 0.2624F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_right_1 = bone_hand_right.addOrReplaceChild("finger_right_1", CubeListBuilder.create().texOffs(147, 18).addBox(-0.18005F, -0.075F, -0.225F, 0.36F, 1.65F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.24375F, 1.5F, 0.0F, -0.2268928F, 0.0F, 0.05235988F));

        bone_finger_right_1.addOrReplaceChild("talon_right_1", CubeListBuilder.create().texOffs(151, 18).addBox(-0.13125F, -0.9605F, -0.1312F, 0.2625F, 0.9605F, 0.2624F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_right_2 = bone_hand_right.addOrReplaceChild("finger_right_2", CubeListBuilder.create().texOffs(155, 18).addBox(-0.17995F, -0.075F, -0.225F, 0.36F, 1.65F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.24375F, 1.5F, 0.0F, -0.31415927F, 0.0F, -0.05235988F));

        bone_finger_right_2.addOrReplaceChild("talon_right_2", CubeListBuilder.create().texOffs(159, 18).addBox(-0.13125F, -0.9605F, -0.1312F, 0.2625F, 0.9605F, 0.2624F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_right_3 = bone_hand_right.addOrReplaceChild("finger_right_3", CubeListBuilder.create().texOffs(163, 18).addBox(-0.17995F, -0.075F, -0.225F, 0.3599F, 1.65F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.73125F, 1.5F, 0.0F, -0.40142572F, 0.0F, -0.15707964F));

        bone_finger_right_3.addOrReplaceChild("talon_right_3", CubeListBuilder.create().texOffs(167, 18).addBox(-0.13125F, -0.9605F, -0.1312F, 0.2625F, 0.9605F, 0.2624F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        // The thumb pivot at (-0.825, 0.375) lies near the top of the hand's -X edge. zRot -2.678
        // gives the direction (-0.447, 0.894), so the 1.526-long box points down and out toward
        // -X.
        bone_hand_right.addOrReplaceChild("thumb_right", CubeListBuilder.create().texOffs(171, 18).addBox(-0.225F, -1.526F, -0.225F, 0.45F, 1.526F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.825F, 0.375F, 0.0F, 0.14798146F, 0.0F, -2.6779451F));

        // Attached to the body rather than the hand chain, so rotating the arm, forearm or hand
        // leaves the orb in place. It sits at x=-11, y=-3 in body space, and its 2.6x3.2x2.6 box
        // is centred on the pivot.
        PartDefinition orb_right = bone_body.addOrReplaceChild("orb_right", CubeListBuilder.create().texOffs(175, 18).addBox(-1.3F, -1.6F, -1.3F, 2.6F, 3.2F, 2.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-11.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Eight segments form a closed loop. The pivots lie on the ellipse x=2.8 cos a, y=-3.2 sin
        // a at 45-degree steps, since 1.979899 = 2.8×0.7071 and 2.2627 = 3.2×0.7071. Each segment
        // ends at the next pivot, and orb_ring_right_7 returns to (2.8, 0). The loop clears the
        // orb box by 1.5 in x and 1.6 in y.
        orb_right.addOrReplaceChild("orb_ring_right_0", CubeListBuilder.create().texOffs(188, 18).addBox(-0.175F, -2.4068F, -0.175F, 0.35F, 2.4068F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.8F, 0.0F, 0.0F, 0.0F, 0.0F, -0.34771118F));

        // Length 2.1906 and zRot -1.1287 give (-0.904, -0.428)×2.1906 = (-1.980, -0.937), which
        // moves (1.980, -2.263) to (0, -3.2), orb_ring_right_2's pivot.
        orb_right.addOrReplaceChild("orb_ring_right_1", CubeListBuilder.create().texOffs(192, 18).addBox(-0.17499898F, -2.1905582F, -0.175F, 0.35F, 2.1906F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.979899F, -2.2627418F, 0.0F, 0.0F, 0.0F, -1.128665F));

        orb_right.addOrReplaceChild("orb_ring_right_2", CubeListBuilder.create().texOffs(196, 18).addBox(-0.175F, -2.1905F, -0.175F, 0.35F, 2.1905F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -3.2F, 0.0F, 0.0F, 0.0F, -2.0129278F));

        orb_right.addOrReplaceChild("orb_ring_right_3", CubeListBuilder.create().texOffs(200, 18).addBox(-0.17500101F, -2.4067583F, -0.175F, 0.35F, 2.4068F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.979899F, -2.2627418F, 0.0F, 0.0F, 0.0F, -2.7938814F));

        orb_right.addOrReplaceChild("orb_ring_right_4", CubeListBuilder.create().texOffs(204, 18).addBox(-0.175F, -2.4068F, -0.175F, 0.35F, 2.4068F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.8F, 0.0F, 0.0F, 0.0F, 0.0F, 2.7938814F));

        orb_right.addOrReplaceChild("orb_ring_right_5", CubeListBuilder.create().texOffs(208, 18).addBox(-0.17500101F, -2.1905417F, -0.175F, 0.35F, 2.1905F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.979899F, 2.2627418F, 0.0F, 0.0F, 0.0F, 2.0129278F));

        orb_right.addOrReplaceChild("orb_ring_right_6", CubeListBuilder.create().texOffs(212, 18).addBox(-0.175F, -2.1905F, -0.175F, 0.35F, 2.1905F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.2F, 0.0F, 0.0F, 0.0F, 1.128665F));

        // Closes the loop. Length 2.4067 and zRot 0.3477 give (0.341, -0.940)×2.4067 = (0.820,
        // -2.263), which brings (1.980, 2.263) back to (2.8, 0).
        orb_right.addOrReplaceChild("orb_ring_right_7", CubeListBuilder.create().texOffs(216, 18).addBox(-0.17499898F, -2.4067416F, -0.175F, 0.35F, 2.4067F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.979899F, 2.2627418F, 0.0F, 0.0F, 0.0F, 0.34771118F));

        // Mirrors arm_right: the pivot x, zRot and both box x-ranges are negated, for example
        // -1.3..1.9 against -1.9..1.3.
        PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(220, 18).addBox(-1.3F, -0.1F, -1.7F, 3.2F, 7.0F, 3.4F, CubeDeformation.NONE, 0.5F, 0.5F).texOffs(236, 18).addBox(-1.45F, 6.15F, -1.8F, 3.5F, 0.7F, 3.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.7F, -8.0F, 0.0F, 0.0F, 0.0F, -0.27925268F));

        // Mirrors forearm_right with +0.3 in place of -0.3.
        PartDefinition bone_forearm_left = bone_arm_left.addOrReplaceChild("forearm_left", CubeListBuilder.create().texOffs(253, 18).addBox(-0.8F, 0.0F, -0.9F, 1.6F, 6.4F, 1.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.3F, 7.0F, 0.0F, 0.2617994F, 0.0F, 0.0F));

        PartDefinition bone_hand_left = bone_forearm_left.addOrReplaceChild("hand_left", CubeListBuilder.create().texOffs(262, 18).addBox(-0.9F, -0.15F, -0.45F, 1.8F, 1.8F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 6.5F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The left fingers and talons repeat the right ones' x offsets and rotations exactly
        // rather than negating them. Only the thumb below is mirrored.
        PartDefinition bone_finger_left_0 = bone_hand_left.addOrReplaceChild("finger_left_0", CubeListBuilder.create().texOffs(270, 18).addBox(-0.17995F, -0.075F, -0.225F, 0.3599F, 1.65F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.73125F, 1.5F, 0.0F, -0.13962634F, 0.0F, 0.15707964F));

        bone_finger_left_0.addOrReplaceChild("talon_left_0", CubeListBuilder.create().texOffs(274, 18).addBox(-0.13125F, -0.9605F, -0.1312F, 0.2625F, 0.9605F, 0.2624F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_left_1 = bone_hand_left.addOrReplaceChild("finger_left_1", CubeListBuilder.create().texOffs(278, 18).addBox(-0.18005F, -0.075F, -0.225F, 0.36F, 1.65F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.24375F, 1.5F, 0.0F, -0.2268928F, 0.0F, 0.05235988F));

        bone_finger_left_1.addOrReplaceChild("talon_left_1", CubeListBuilder.create().texOffs(282, 18).addBox(-0.13125F, -0.9605F, -0.1312F, 0.2625F, 0.9605F, 0.2624F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_left_2 = bone_hand_left.addOrReplaceChild("finger_left_2", CubeListBuilder.create().texOffs(286, 18).addBox(-0.17995F, -0.075F, -0.225F, 0.36F, 1.65F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.24375F, 1.5F, 0.0F, -0.31415927F, 0.0F, -0.05235988F));

        bone_finger_left_2.addOrReplaceChild("talon_left_2", CubeListBuilder.create().texOffs(290, 18).addBox(-0.13125F, -0.9605F, -0.1312F, 0.2625F, 0.9605F, 0.2624F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        PartDefinition bone_finger_left_3 = bone_hand_left.addOrReplaceChild("finger_left_3", CubeListBuilder.create().texOffs(294, 18).addBox(-0.17995F, -0.075F, -0.225F, 0.3599F, 1.65F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.73125F, 1.5F, 0.0F, -0.40142572F, 0.0F, -0.15707964F));

        bone_finger_left_3.addOrReplaceChild("talon_left_3", CubeListBuilder.create().texOffs(298, 18).addBox(-0.13125F, -0.9605F, -0.1312F, 0.2625F, 0.9605F, 0.2624F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 1.5F, 0.0F, 0.6747409F, 0.0F, 3.1415927F));

        // Mirrors thumb_right: x is 0.825 and zRot is +2.678, so the thumb points toward +X.
        bone_hand_left.addOrReplaceChild("thumb_left", CubeListBuilder.create().texOffs(302, 18).addBox(-0.225F, -1.526F, -0.225F, 0.45F, 1.526F, 0.45F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.825F, 0.375F, 0.0F, 0.14798146F, 0.0F, 2.6779451F));

        // The second orb sits at x=+11 and also hangs from the body.
        PartDefinition orb_left = bone_body.addOrReplaceChild("orb_left", CubeListBuilder.create().texOffs(306, 18).addBox(-1.3F, -1.6F, -1.3F, 2.6F, 3.2F, 2.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(11.0F, -3.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // These ring segments repeat the right orb's offsets, rotations and sizes. Only the names
        // and texture offsets differ.
        orb_left.addOrReplaceChild("orb_ring_left_0", CubeListBuilder.create().texOffs(319, 18).addBox(-0.175F, -2.4068F, -0.175F, 0.35F, 2.4068F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.8F, 0.0F, 0.0F, 0.0F, 0.0F, -0.34771118F));

        orb_left.addOrReplaceChild("orb_ring_left_1", CubeListBuilder.create().texOffs(323, 18).addBox(-0.17499898F, -2.1905582F, -0.175F, 0.35F, 2.1906F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.979899F, -2.2627418F, 0.0F, 0.0F, 0.0F, -1.128665F));

        orb_left.addOrReplaceChild("orb_ring_left_2", CubeListBuilder.create().texOffs(327, 18).addBox(-0.175F, -2.1905F, -0.175F, 0.35F, 2.1905F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -3.2F, 0.0F, 0.0F, 0.0F, -2.0129278F));

        orb_left.addOrReplaceChild("orb_ring_left_3", CubeListBuilder.create().texOffs(331, 18).addBox(-0.17500101F, -2.4067583F, -0.175F, 0.35F, 2.4068F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.979899F, -2.2627418F, 0.0F, 0.0F, 0.0F, -2.7938814F));

        orb_left.addOrReplaceChild("orb_ring_left_4", CubeListBuilder.create().texOffs(335, 18).addBox(-0.175F, -2.4068F, -0.175F, 0.35F, 2.4068F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.8F, 0.0F, 0.0F, 0.0F, 0.0F, 2.7938814F));

        orb_left.addOrReplaceChild("orb_ring_left_5", CubeListBuilder.create().texOffs(339, 18).addBox(-0.17500101F, -2.1905417F, -0.175F, 0.35F, 2.1905F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.979899F, 2.2627418F, 0.0F, 0.0F, 0.0F, 2.0129278F));

        orb_left.addOrReplaceChild("orb_ring_left_6", CubeListBuilder.create().texOffs(343, 18).addBox(-0.175F, -2.1905F, -0.175F, 0.35F, 2.1905F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.2F, 0.0F, 0.0F, 0.0F, 1.128665F));

        orb_left.addOrReplaceChild("orb_ring_left_7", CubeListBuilder.create().texOffs(347, 18).addBox(-0.17499898F, -2.4067416F, -0.175F, 0.35F, 2.4067F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.979899F, 2.2627418F, 0.0F, 0.0F, 0.0F, 0.34771118F));

        // All texOffs values are measured against this 1024 by 1024 size. Offsets here reach u=501
        // on the v=1 row and u=347 on the v=18 row.
        return LayerDefinition.create(mesh, 1024, 1024);
    }

    private LunarRevenantGeometry() {
    }
}
