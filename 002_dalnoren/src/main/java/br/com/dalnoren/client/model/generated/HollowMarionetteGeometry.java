/*
 * Builds the static geometry for a jointed humanoid figure as a Minecraft entity-model layer. A
 * single static method grows a tree of named parts, each holding zero or more cubes plus a pivot
 * offset and rotation relative to its parent. The tree runs root, body, then head, arms, legs,
 * coat pieces and a ring of halo pieces with hanging threads. Each child is added through the
 * PartDefinition its parent returned, so parents must be built before their children. Poses
 * compose down the tree, so turning the body turns everything below it. No state is kept between
 * calls: every call builds a new mesh and returns it as a 512 by 512 layer.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds only the layer factory and a private constructor, so it is used purely through its static
 * method and is never instantiated.
 */
public final class HollowMarionetteGeometry {
    /**
     * Returns a new LayerDefinition on every call; nothing is cached, so callers that register the
     * layer once get one tree and repeated calls just rebuild an identical one. Part names are the
     * keys a model later looks parts up by, and addOrReplaceChild replaces an earlier child of the
     * same name under the same parent, so names must stay unique per parent. Rotations passed to
     * PartPose are in radians and offsets are in model units, where +y points down.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Every part below hangs off this mesh root; the mesh itself is what
        // LayerDefinition.create receives at the end.
        PartDefinition meshRoot = mesh.getRoot();
        // An empty pivot bone placed at y = 24, the model-space floor line for entity models, so
        // the rest of the figure can be positioned upward from the feet with negative y offsets.
        PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0F, 24F, 0F, 0F, 0F, 0F));
        // Torso pivot sits 22 units above the root, at absolute y = 2, and its 0.05235988 rad (3
        // degree) z tilt carries over to every child, including the halo. Each addBox passes a
        // trailing 0.5F, 0.5F texture scale, and baking multiplies the 512 texture size by it, so
        // texOffs and cube sizes address a 256 by 256 grid stretched over the sheet. Offsets are
        // packed left to right: the first cube's net is 2 × (4.5 + 3.5) = 16 wide, ending at u =
        // 17, and the next cube starts at u = 19.
        PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1)
                .addBox(-2.25F, -3.5F, -1.75F, 4.5F, 5.0F, 3.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(19, 1)
                .addBox(-1.0F, -2.0F, -2.4F, 2.0F, 2.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(27, 1)
                .addBox(-3.0F, -8.0F, -2.0F, 6.0F, 6.0F, 4.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(49, 1)
                .addBox(-3.5F, -8.5F, -2.3F, 7.0F, 3.0F, 4.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(75, 1)
                .addBox(-2.5F, -5.25F, -1.9F, 5.0F, 2.5F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -22F, 0.0F, 0.0F, 0.0F, 0.05235988F));
        // The cube runs from y = -5.8737 up to 0, so its pivot is its lower end and the
        // -0.44075084 rad z rotation swings the top outward. The left lapel uses the same numbers
        // with the x offset and z rotation negated; keep the pair in step when editing.
        bone_body.addOrReplaceChild("lapel_right", CubeListBuilder.create().texOffs(95, 1)
                .addBox(-0.45F, -5.8737F, -0.25F, 0.9F, 5.8737F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.8F, -3F, -2.4F, 0.06815327F, 0.0F, -0.44075084F));
        // A thin vertical strip at the front corner of the torso (z = -2.0), leaning about 9.3
        // degrees; mirrored by the left strip with x and z rotation negated.
        bone_body.addOrReplaceChild("corset_edge_right", CubeListBuilder.create().texOffs(100, 1)
                .addBox(-0.2F, -5.5875F, -0.2F, 0.4F, 5.5875F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.9F, 0.5F, -2.0F, 0.07164984F, 0.0F, -0.16219883F));
        // Four lacing rods share one cube shape and one rotation and differ only in y offset (-1,
        // -2, -3, -4), giving one-unit spacing up the front. Each needs its own texOffs because
        // every cube gets its own patch of the sheet.
        bone_body.addOrReplaceChild("lacing_right_0", CubeListBuilder.create().texOffs(104, 1)
                .addBox(-0.11F, -1.2659F, -0.11F, 0.22F, 1.2659F, 0.22F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.35F, -1.0F, -2.1F, 0.07907764F, 0.0F, -0.98279375F));
        bone_body.addOrReplaceChild("lacing_right_1", CubeListBuilder.create().texOffs(107, 1)
                .addBox(-0.11F, -1.2659F, -0.11F, 0.22F, 1.2659F, 0.22F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.35F, -2.0F, -2.1F, 0.07907764F, 0.0F, -0.98279375F));
        bone_body.addOrReplaceChild("lacing_right_2", CubeListBuilder.create().texOffs(110, 1)
                .addBox(-0.11F, -1.2659F, -0.11F, 0.22F, 1.2659F, 0.22F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.35F, -3.0F, -2.1F, 0.07907764F, 0.0F, -0.98279375F));
        bone_body.addOrReplaceChild("lacing_right_3", CubeListBuilder.create().texOffs(113, 1)
                .addBox(-0.11F, -1.2659F, -0.11F, 0.22F, 1.2659F, 0.22F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.35F, -4.0F, -2.1F, 0.07907764F, 0.0F, -0.98279375F));
        // Three stacked panels, each followed by a 0.4-high hem strip at its lower edge: panels
        // start at y = 1.3, 6.3 and 11.3 and each is 5.4 tall, so every panel overlaps the next by
        // 0.4. Each step also moves back 0.3 in z and narrows (3.5, 3.0, 2.2 wide). The whole
        // piece pivots behind the hip at z = 1.5, with a 5 degree x tilt and a 9 degree z splay.
        bone_body.addOrReplaceChild("coat_right", CubeListBuilder.create().texOffs(116, 1)
                .addBox(-2.35F, 1.3F, -0.15F, 3.5F, 5.4F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(127, 1)
                .addBox(-2.35F, 6.3F, -0.35F, 3.5F, 0.4F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(139, 1)
                .addBox(-2.1F, 6.3F, 0.15F, 3.0F, 5.4F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(149, 1)
                .addBox(-2.1F, 11.3F, -0.05F, 3.0F, 0.4F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(160, 1)
                .addBox(-1.7F, 11.3F, 0.45F, 2.2F, 5.4F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(169, 1)
                .addBox(-1.7F, 16.3F, 0.25F, 2.2F, 0.4F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.0F, -1.0F, 1.5F, 0.08726646F, 0.0F, -0.15707964F));
        // Mirror of the right lapel: the x offset goes from -0.8 to 0.8 and the z rotation from
        // -0.44075084 to 0.44075084, while the cube itself is unchanged because it is centred on
        // x.
        bone_body.addOrReplaceChild("lapel_left", CubeListBuilder.create().texOffs(178, 1)
                .addBox(-0.45F, -5.8737F, -0.25F, 0.9F, 5.8737F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.8F, -3F, -2.4F, 0.06815327F, 0.0F, 0.44075084F));
        bone_body.addOrReplaceChild("corset_edge_left", CubeListBuilder.create().texOffs(183, 1)
                .addBox(-0.2F, -5.5875F, -0.2F, 0.4F, 5.5875F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.9F, 0.5F, -2.0F, 0.07164984F, 0.0F, 0.16219883F));
        bone_body.addOrReplaceChild("lacing_left_0", CubeListBuilder.create().texOffs(187, 1)
                .addBox(-0.11F, -1.2659F, -0.11F, 0.22F, 1.2659F, 0.22F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.35F, -1.0F, -2.1F, 0.07907764F, 0.0F, 0.98279375F));
        bone_body.addOrReplaceChild("lacing_left_1", CubeListBuilder.create().texOffs(190, 1)
                .addBox(-0.11F, -1.2659F, -0.11F, 0.22F, 1.2659F, 0.22F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.35F, -2.0F, -2.1F, 0.07907764F, 0.0F, 0.98279375F));
        bone_body.addOrReplaceChild("lacing_left_2", CubeListBuilder.create().texOffs(193, 1)
                .addBox(-0.11F, -1.2659F, -0.11F, 0.22F, 1.2659F, 0.22F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.35F, -3.0F, -2.1F, 0.07907764F, 0.0F, 0.98279375F));
        bone_body.addOrReplaceChild("lacing_left_3", CubeListBuilder.create().texOffs(196, 1)
                .addBox(-0.11F, -1.2659F, -0.11F, 0.22F, 1.2659F, 0.22F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.35F, -4.0F, -2.1F, 0.07907764F, 0.0F, 0.98279375F));
        // Mirror of the right coat: each cube's x range is flipped about the pivot (for example
        // -2.35..1.15 becomes -1.15..2.35) and the pivot and z rotation change sign. The last hem
        // wraps to texOffs (1, 13) because the previous cube at u = 243 with net width 2 × (2.2 +
        // 1.1) = 6.6 already reaches 249.6, near the 256 grid edge.
        bone_body.addOrReplaceChild("coat_left", CubeListBuilder.create().texOffs(199, 1)
                .addBox(-1.15F, 1.3F, -0.15F, 3.5F, 5.4F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(210, 1)
                .addBox(-1.15F, 6.3F, -0.35F, 3.5F, 0.4F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(222, 1)
                .addBox(-0.9F, 6.3F, 0.15F, 3.0F, 5.4F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(232, 1)
                .addBox(-0.9F, 11.3F, -0.05F, 3.0F, 0.4F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(243, 1)
                .addBox(-0.5F, 11.3F, 0.45F, 2.2F, 5.4F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(1, 13)
                .addBox(-0.5F, 16.3F, 0.25F, 2.2F, 0.4F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.0F, -1.0F, 1.5F, 0.08726646F, 0.0F, 0.15707964F));
        // Head pivot sits 10 units above the torso pivot and is tilted -9 degrees in z, against
        // the body's +3 degrees. Its cubes form neck, skull, mask plates, a row of three small
        // teeth-like bars at x = -0.625, 0.075 and 0.775, a brim, and five spikes whose tops climb
        // to -10.15 at the centre and fall back symmetrically. This texture row starts at v = 13
        // because the tallest net in row one, 6 + 4 = 10 high from v = 1, ends at v = 11.
        PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(10, 13)
                .addBox(-1.15F, -1.6F, -1.15F, 2.3F, 3.0F, 2.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(22, 13)
                .addBox(-2.7F, -7.0F, -2.4F, 5.4F, 6.0F, 4.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(45, 13)
                .addBox(-3.0F, -7.35F, -3.05F, 5.5F, 2.3F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(60, 13)
                .addBox(0.75F, -5.0F, -3.05F, 2.0F, 3.2F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(68, 13)
                .addBox(-1.45F, -2.4F, -3.05F, 3.7F, 1.2F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(80, 13)
                .addBox(-0.2F, -4.9F, -4.05F, 0.8F, 1.8F, 1.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(87, 13)
                .addBox(0.6F, -5.075F, -3.35F, 1.6F, 0.35F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(93, 13)
                .addBox(-2.3F, -5.45F, -3.0F, 1.2F, 1.7F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(99, 13)
                .addBox(-1.875F, -5.35F, -3.245F, 0.35F, 1.1F, 0.25F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(103, 13)
                .addBox(-0.625F, -3.125F, -3.31F, 0.25F, 0.65F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(107, 13)
                .addBox(0.075F, -3.125F, -3.31F, 0.25F, 0.65F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(111, 13)
                .addBox(0.775F, -3.125F, -3.31F, 0.25F, 0.65F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(134, 13)
                .addBox(-3.2F, -8.1F, -2.55F, 6.4F, 0.8F, 5.1F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(159, 13)
                .addBox(-2.7F, -9.45F, -2.1F, 0.6F, 1.5F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(165, 13)
                .addBox(-1.5F, -9.8F, -2.1F, 0.6F, 1.5F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(171, 13)
                .addBox(-0.3F, -10.15F, -2.1F, 0.6F, 1.5F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(177, 13)
                .addBox(0.9F, -9.8F, -2.1F, 0.6F, 1.5F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(183, 13)
                .addBox(2.1F, -9.45F, -2.1F, 0.6F, 1.5F, 1.0F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -10.0F, 0.0F, 0.0F, 0.0F, -0.15707964F));
        // The mask shards are children of the head rather than extra head cubes, so each keeps its
        // own pivot and small y and z rotations yet still follows every head movement.
        bone_head.addOrReplaceChild("mask_shard_0", CubeListBuilder.create().texOffs(115, 13)
                .addBox(-0.7F, -1.2F, -0.325F, 1.4F, 2.4F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.7F, -2.8F, -2.3F, 0.0F, -0.20943952F, 0.31415927F));
        bone_head.addOrReplaceChild("mask_shard_1", CubeListBuilder.create().texOffs(122, 13)
                .addBox(-0.7F, -0.7F, -0.35F, 1.4F, 1.4F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.9F, -6.2F, -2.6F, 0.0F, 0.2617994F, -0.31415927F));
        bone_head.addOrReplaceChild("mask_shard_2", CubeListBuilder.create().texOffs(129, 13)
                .addBox(-0.4F, -1.0F, -0.3F, 0.8F, 2.0F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.8F, -3.0F, -2.4F, 0.0F, -0.31415927F, 0.2268928F));
        // A two-layer plate set on the chest front at z = -2.8, just ahead of the torso's front
        // face at -2.0. It is a direct body child, so it tilts with the body but not with the
        // head.
        bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(189, 13)
                .addBox(-1.2F, -1.35F, -0.45F, 2.4F, 2.7F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(198, 13)
                .addBox(-0.65F, -0.9F, -0.7F, 1.3F, 1.8F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -6F, -2.8F, 0.0F, 0.0F, 0.0F));
        // Shoulder pivot at x = -4 and y = -7.8, near the top of the torso cubes. The chain runs
        // arm, forearm, hand, fingers, fingertips, and each link's y offset puts its pivot at the
        // lower end of the link above, so bending a joint moves everything below it.
        PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(204, 13)
                .addBox(-1.9F, -0.7F, -1.5F, 3.0F, 3.0F, 3.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(218, 13)
                .addBox(-2.45F, -0.75F, -1.9F, 3.7F, 1.7F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(235, 13)
                .addBox(-1.9F, 1.8F, -1.0F, 1.8F, 6.0F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(245, 13)
                .addBox(-1.225F, 2.8F, -1.23F, 0.45F, 4.0F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.0F, -7.8F, 0.0F, 0.06981317F, 0.0F, 0.15707964F));
        // The elbow pivot at y = 7.9 sits just past the upper arm's long cube, which spans 1.8 to
        // 7.8. The extra 4 degree x and 6 degree z rotations add to the shoulder's, giving a
        // slight forward bend.
        PartDefinition bone_forearm_right = bone_arm_right.addOrReplaceChild("forearm_right", CubeListBuilder.create().texOffs(1, 26)
                .addBox(-1.1F, -1.0F, -1.1F, 2.2F, 2.0F, 2.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(12, 26)
                .addBox(-0.825F, 0.9F, -0.9F, 1.65F, 6.0F, 1.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(21, 26)
                .addBox(-1.0F, 6.3F, -1.05F, 2.0F, 0.8F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.0F, 7.9F, 0.0F, 0.06981317F, 0.0F, 0.10471976F));
        // Wrist pivot at y = 7.3 sits on the forearm's cuff cube (6.3 to 7.1), and the hand is
        // pitched -12 degrees in x.
        PartDefinition bone_hand_right = bone_forearm_right.addOrReplaceChild("hand_right", CubeListBuilder.create().texOffs(32, 26)
                .addBox(-1.4F, 0.15F, -0.7F, 2.8F, 2.5F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 7.3F, 0.0F, -0.20943952F, 0.0F, 0.12217305F));
        // The four fingers fan out by offset x = -1.05, -0.35, 0.35, 1.05 with z rotations of 9,
        // 3, -3 and -9 degrees. Their x curl grows from -4 to -13 degrees across the hand. Each
        // finger is a 3.2-long shaft plus a knuckle cube at 2.8 to 3.4.
        PartDefinition bone_finger_right_0 = bone_hand_right.addOrReplaceChild("finger_right_0", CubeListBuilder.create().texOffs(42, 26)
                .addBox(-0.24F, 0.0F, -0.3F, 0.48F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(47, 26)
                .addBox(-0.325F, 2.8F, -0.35F, 0.65F, 0.6F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.05F, 2.5F, -0.1F, -0.06981317F, 0.0F, 0.15707964F));
        // The fingertip pivot at y = 3.3 falls inside the knuckle cube, so the joint stays covered
        // when the tip bends. The -0.38397244 rad (-22 degree) curl is the same on all eight
        // fingertips.
        bone_finger_right_0.addOrReplaceChild("fingertip_right_0", CubeListBuilder.create().texOffs(52, 26)
                .addBox(-0.2F, 0.05F, -0.25F, 0.4F, 2.2F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(56, 26)
                .addBox(-0.19F, 1.85F, -0.425F, 0.38F, 0.6F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.3F, 0.0F, -0.38397244F, 0.0F, 0.0F));
        PartDefinition bone_finger_right_1 = bone_hand_right.addOrReplaceChild("finger_right_1", CubeListBuilder.create().texOffs(61, 26)
                .addBox(-0.24F, 0.0F, -0.3F, 0.48F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(66, 26)
                .addBox(-0.325F, 2.8F, -0.35F, 0.65F, 0.6F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.35F, 2.5F, -0.1F, -0.12217305F, 0.0F, 0.05235988F));
        bone_finger_right_1.addOrReplaceChild("fingertip_right_1", CubeListBuilder.create().texOffs(71, 26)
                .addBox(-0.2F, 0.05F, -0.25F, 0.4F, 2.2F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(75, 26)
                .addBox(-0.19F, 1.85F, -0.425F, 0.38F, 0.6F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.3F, 0.0F, -0.38397244F, 0.0F, 0.0F));
        PartDefinition bone_finger_right_2 = bone_hand_right.addOrReplaceChild("finger_right_2", CubeListBuilder.create().texOffs(80, 26)
                .addBox(-0.24F, 0.0F, -0.3F, 0.48F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(85, 26)
                .addBox(-0.325F, 2.8F, -0.35F, 0.65F, 0.6F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.35F, 2.5F, -0.1F, -0.17453294F, 0.0F, -0.05235988F));
        bone_finger_right_2.addOrReplaceChild("fingertip_right_2", CubeListBuilder.create().texOffs(90, 26)
                .addBox(-0.2F, 0.05F, -0.25F, 0.4F, 2.2F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(94, 26)
                .addBox(-0.19F, 1.85F, -0.425F, 0.38F, 0.6F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.3F, 0.0F, -0.38397244F, 0.0F, 0.0F));
        PartDefinition bone_finger_right_3 = bone_hand_right.addOrReplaceChild("finger_right_3", CubeListBuilder.create().texOffs(99, 26)
                .addBox(-0.24F, 0.0F, -0.3F, 0.48F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(104, 26)
                .addBox(-0.325F, 2.8F, -0.35F, 0.65F, 0.6F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.05F, 2.5F, -0.1F, -0.2268928F, 0.0F, -0.15707964F));
        bone_finger_right_3.addOrReplaceChild("fingertip_right_3", CubeListBuilder.create().texOffs(109, 26)
                .addBox(-0.2F, 0.05F, -0.25F, 0.4F, 2.2F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(113, 26)
                .addBox(-0.19F, 1.85F, -0.425F, 0.38F, 0.6F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.3F, 0.0F, -0.38397244F, 0.0F, 0.0F));
        // The thumb cube runs along negative y from its pivot, and the large z rotation turns it
        // to point back up and across the palm. The left thumb negates this rotation and the x
        // offset.
        bone_hand_right.addOrReplaceChild("thumb_right", CubeListBuilder.create().texOffs(118, 26)
                .addBox(-0.325F, -2.7074F, -0.325F, 0.65F, 2.7074F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.1F, 1.1F, -0.2F, 0.2234704F, 0.0F, -2.7118304F));
        // Hip pivot at body y = 0, absolute y = 2. Before rotations the chain reaches 9.5 (knee) +
        // 9.1 (ankle) + 2.5 (sole cube bottom) = 21.1 units down, ending near absolute y = 23,
        // just above the root's y = 24 floor.
        PartDefinition bone_leg_right = bone_body.addOrReplaceChild("leg_right", CubeListBuilder.create().texOffs(123, 26)
                .addBox(-1.35F, -0.65F, -1.35F, 2.7F, 2.7F, 2.7F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(136, 26)
                .addBox(-1.2F, 1.6F, -1.2F, 2.2F, 7.0F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(148, 26)
                .addBox(-0.35F, 2.85F, -1.475F, 0.5F, 4.9F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.6F, 0.0F, 0.0F, 0.0F, 0.0F, -0.06981317F));
        // The knee pivot is set 0.1 inward (x = -0.1) and tilted 7 degrees in x. The knee cap cube
        // spans -1.25 to 1.05 around the pivot so the joint stays covered when bent.
        PartDefinition bone_shin_right = bone_leg_right.addOrReplaceChild("shin_right", CubeListBuilder.create().texOffs(152, 26)
                .addBox(-1.3F, -1.25F, -1.3F, 2.6F, 2.3F, 2.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(165, 26)
                .addBox(-0.85F, 0.8F, -0.95F, 1.7F, 8.0F, 1.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(175, 26)
                .addBox(-0.2F, 1.8F, -1.18F, 0.4F, 6.0F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.1F, 9.5F, 0.0F, 0.12217305F, 0.0F, 0.0F));
        // The foot's main cube reaches forward to z = -3.55 and the toe cap to -3.95, in front of
        // the ankle pivot. The 8 degree x tilt adds to the knee's 7 degrees.
        bone_shin_right.addOrReplaceChild("foot_right", CubeListBuilder.create().texOffs(179, 26)
                .addBox(-1.05F, -0.35F, -1.1F, 2.1F, 0.9F, 2.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(190, 26)
                .addBox(-1.0F, 0.3F, -3.55F, 2.0F, 2.2F, 4.7F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(206, 26)
                .addBox(-0.75F, 1.3F, -3.95F, 1.5F, 1.2F, 1.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 9.1F, 0.0F, 0.13962634F, 0.0F, 0.0F));
        // Mirror of the right arm: the pivot x goes from -4 to 4, the z rotation changes sign, and
        // each cube's x range is flipped about the pivot.
        PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(215, 26)
                .addBox(-1.1F, -0.7F, -1.5F, 3.0F, 3.0F, 3.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(229, 26)
                .addBox(-1.25F, -0.75F, -1.9F, 3.7F, 1.7F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(246, 26)
                .addBox(0.1F, 1.8F, -1.0F, 1.8F, 6.0F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(1, 38)
                .addBox(0.775F, 2.8F, -1.23F, 0.45F, 4.0F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.0F, -7.8F, 0.0F, 0.06981317F, 0.0F, -0.15707964F));
        // Mirror of the right forearm, with x offset 1.0 and z rotation -6 degrees.
        PartDefinition bone_forearm_left = bone_arm_left.addOrReplaceChild("forearm_left", CubeListBuilder.create().texOffs(5, 38)
                .addBox(-1.1F, -1.0F, -1.1F, 2.2F, 2.0F, 2.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(16, 38)
                .addBox(-0.825F, 0.9F, -0.9F, 1.65F, 6.0F, 1.8F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(25, 38)
                .addBox(-1.0F, 6.3F, -1.05F, 2.0F, 0.8F, 2.1F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.0F, 7.9F, 0.0F, 0.06981317F, 0.0F, -0.10471976F));
        // Mirror of the right hand, with z rotation -7 degrees; the x tilt stays -12 degrees.
        PartDefinition bone_hand_left = bone_forearm_left.addOrReplaceChild("hand_left", CubeListBuilder.create().texOffs(36, 38)
                .addBox(-1.4F, 0.15F, -0.7F, 2.8F, 2.5F, 1.2F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 7.3F, 0.0F, -0.20943952F, 0.0F, -0.12217305F));
        // Finger and fingertip poses on this hand use exactly the same offsets and rotations as on
        // the right hand; only the texOffs differ. Editing one hand's fingers does not carry over
        // to the other.
        PartDefinition bone_finger_left_0 = bone_hand_left.addOrReplaceChild("finger_left_0", CubeListBuilder.create().texOffs(46, 38)
                .addBox(-0.24F, 0.0F, -0.3F, 0.48F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(51, 38)
                .addBox(-0.325F, 2.8F, -0.35F, 0.65F, 0.6F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.05F, 2.5F, -0.1F, -0.06981317F, 0.0F, 0.15707964F));
        bone_finger_left_0.addOrReplaceChild("fingertip_left_0", CubeListBuilder.create().texOffs(56, 38)
                .addBox(-0.2F, 0.05F, -0.25F, 0.4F, 2.2F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(60, 38)
                .addBox(-0.19F, 1.85F, -0.425F, 0.38F, 0.6F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.3F, 0.0F, -0.38397244F, 0.0F, 0.0F));
        PartDefinition bone_finger_left_1 = bone_hand_left.addOrReplaceChild("finger_left_1", CubeListBuilder.create().texOffs(65, 38)
                .addBox(-0.24F, 0.0F, -0.3F, 0.48F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(70, 38)
                .addBox(-0.325F, 2.8F, -0.35F, 0.65F, 0.6F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.35F, 2.5F, -0.1F, -0.12217305F, 0.0F, 0.05235988F));
        bone_finger_left_1.addOrReplaceChild("fingertip_left_1", CubeListBuilder.create().texOffs(75, 38)
                .addBox(-0.2F, 0.05F, -0.25F, 0.4F, 2.2F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(79, 38)
                .addBox(-0.19F, 1.85F, -0.425F, 0.38F, 0.6F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.3F, 0.0F, -0.38397244F, 0.0F, 0.0F));
        PartDefinition bone_finger_left_2 = bone_hand_left.addOrReplaceChild("finger_left_2", CubeListBuilder.create().texOffs(84, 38)
                .addBox(-0.24F, 0.0F, -0.3F, 0.48F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(89, 38)
                .addBox(-0.325F, 2.8F, -0.35F, 0.65F, 0.6F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.35F, 2.5F, -0.1F, -0.17453294F, 0.0F, -0.05235988F));
        bone_finger_left_2.addOrReplaceChild("fingertip_left_2", CubeListBuilder.create().texOffs(94, 38)
                .addBox(-0.2F, 0.05F, -0.25F, 0.4F, 2.2F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(98, 38)
                .addBox(-0.19F, 1.85F, -0.425F, 0.38F, 0.6F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.3F, 0.0F, -0.38397244F, 0.0F, 0.0F));
        PartDefinition bone_finger_left_3 = bone_hand_left.addOrReplaceChild("finger_left_3", CubeListBuilder.create().texOffs(103, 38)
                .addBox(-0.24F, 0.0F, -0.3F, 0.48F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(108, 38)
                .addBox(-0.325F, 2.8F, -0.35F, 0.65F, 0.6F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.05F, 2.5F, -0.1F, -0.2268928F, 0.0F, -0.15707964F));
        bone_finger_left_3.addOrReplaceChild("fingertip_left_3", CubeListBuilder.create().texOffs(113, 38)
                .addBox(-0.2F, 0.05F, -0.25F, 0.4F, 2.2F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(117, 38)
                .addBox(-0.19F, 1.85F, -0.425F, 0.38F, 0.6F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 3.3F, 0.0F, -0.38397244F, 0.0F, 0.0F));
        // Mirror of the right thumb: x offset 1.1 and z rotation +2.7118304 rad.
        bone_hand_left.addOrReplaceChild("thumb_left", CubeListBuilder.create().texOffs(122, 38)
                .addBox(-0.325F, -2.7074F, -0.325F, 0.65F, 2.7074F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.1F, 1.1F, -0.2F, 0.2234704F, 0.0F, 2.7118304F));
        // Mirror of the right leg, with hip pivot x = 1.6 and z splay +4 degrees.
        PartDefinition bone_leg_left = bone_body.addOrReplaceChild("leg_left", CubeListBuilder.create().texOffs(127, 38)
                .addBox(-1.35F, -0.65F, -1.35F, 2.7F, 2.7F, 2.7F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(140, 38)
                .addBox(-1.0F, 1.6F, -1.2F, 2.2F, 7.0F, 2.4F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(152, 38)
                .addBox(-0.15F, 2.85F, -1.475F, 0.5F, 4.9F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.6F, 0.0F, 0.0F, 0.0F, 0.0F, 0.06981317F));
        // Same as the right shin except the x offset, which is +0.1 instead of -0.1.
        PartDefinition bone_shin_left = bone_leg_left.addOrReplaceChild("shin_left", CubeListBuilder.create().texOffs(156, 38)
                .addBox(-1.3F, -1.25F, -1.3F, 2.6F, 2.3F, 2.6F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(169, 38)
                .addBox(-0.85F, 0.8F, -0.95F, 1.7F, 8.0F, 1.9F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(179, 38)
                .addBox(-0.2F, 1.8F, -1.18F, 0.4F, 6.0F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.1F, 9.5F, 0.0F, 0.12217305F, 0.0F, 0.0F));
        // Identical cubes and pose to the right foot, since the foot is symmetric about its own
        // pivot.
        bone_shin_left.addOrReplaceChild("foot_left", CubeListBuilder.create().texOffs(183, 38)
                .addBox(-1.05F, -0.35F, -1.1F, 2.1F, 0.9F, 2.2F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(194, 38)
                .addBox(-1.0F, 0.3F, -3.55F, 2.0F, 2.2F, 4.7F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(210, 38)
                .addBox(-0.75F, 1.3F, -3.95F, 1.5F, 1.2F, 1.7F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 9.1F, 0.0F, 0.13962634F, 0.0F, 0.0F));
        // The halo pivot sits 22 units above the body pivot, at absolute y = -20, and inherits the
        // body's tilt. Its four small cubes act as anchors, each centred on one thread's pivot.
        // For example, the first spans x -8.45..-7.55 and z 1.75..2.25, centred at (-8, 2), where
        // spirit_thread_0 is placed.
        PartDefinition bone_halo = bone_body.addOrReplaceChild("halo", CubeListBuilder.create().texOffs(31, 50)
                .addBox(-8.45F, 0.1F, 1.75F, 0.9F, 1.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(39, 50)
                .addBox(-4.95F, 0.1F, -2.25F, 0.9F, 1.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(47, 50)
                .addBox(7.55F, 0.1F, 1.75F, 0.9F, 1.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
                .texOffs(55, 50)
                .addBox(4.05F, 0.1F, -2.25F, 0.9F, 1.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -22.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The halo pieces sit on an ellipse with radius 10 along x and 6 along z, in steps of 22.5
        // degrees: piece k is at (10 cos(22.5k°), 0, 6 sin(22.5k°)). Pieces 0 to 7 take a z
        // rotation of -90 degrees and pieces 8 to 13 take +90 degrees, so each rod lies flat in
        // the ring plane. Their x rotations run from -1.2506781 to +1.2506781 and back as k goes
        // round.
        bone_halo.addOrReplaceChild("broken_fate_halo_0", CubeListBuilder.create().texOffs(219, 38)
                .addBox(-0.25F, -2.419F, -0.25F, 0.5F, 2.419F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(10.0F, 0.0F, 0.0F, -1.2506781F, 0.0F, -1.5707964F));
        // Worked example for k = 1: x = 10 × cos 22.5° = 9.238795 and z = 6 × sin 22.5° =
        // 2.2961006. The tiny non-0.25 cube origins keep each rod centred on its pivot.
        bone_halo.addOrReplaceChild("broken_fate_halo_1", CubeListBuilder.create().texOffs(223, 38)
                .addBox(-0.24999534F, -2.9134F, -0.2500006F, 0.5F, 2.9134F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(9.238795F, 0.0F, 2.2961006F, -0.7316888F, 0.0F, -1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_2", CubeListBuilder.create().texOffs(227, 38)
                .addBox(-0.24996781F, -3.4952F, -0.25004068F, 0.5F, 3.4952F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(7.071068F, 0.0F, 4.2426405F, -0.3812882F, 0.0F, -1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_3", CubeListBuilder.create().texOffs(232, 38)
                .addBox(-0.25003433F, -3.854F, -0.2499772F, 0.5F, 3.854F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.8268342F, 0.0F, 5.5432773F, -0.11878556F, 0.0F, -1.5707964F));
        // The k = 4 piece sits at (0, 0, 6), the far end of the ellipse's short axis. Rod lengths
        // grow from 2.419 at k = 0 to 3.854 here and shrink again after.
        bone_halo.addOrReplaceChild("broken_fate_halo_4", CubeListBuilder.create().texOffs(237, 38)
                .addBox(-0.25F, -3.854F, -0.25F, 0.5F, 3.854F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 0.0F, 6.0F, 0.11878556F, 0.0F, -1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_5", CubeListBuilder.create().texOffs(241, 38)
                .addBox(-0.24996568F, -3.4952F, -0.2499772F, 0.5F, 3.4952F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.8268342F, 0.0F, 5.5432773F, 0.3812882F, 0.0F, -1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_6", CubeListBuilder.create().texOffs(246, 38)
                .addBox(-0.2500322F, -2.9134F, -0.25004068F, 0.5F, 2.9134F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-7.071068F, 0.0F, 4.2426405F, 0.7316888F, 0.0F, -1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_7", CubeListBuilder.create().texOffs(251, 38)
                .addBox(-0.25000468F, -2.419F, -0.2500006F, 0.5F, 2.419F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-9.238795F, 0.0F, 2.2961006F, 1.2506781F, 0.0F, -1.5707964F));
        // From k = 8, at (-10, 0, 0), the z rotation flips to +90 degrees and the x rotations
        // change sign relative to the matching earlier piece. This keeps rods symmetric about the
        // x axis: piece 9 mirrors piece 7, piece 10 mirrors piece 6, and so on.
        bone_halo.addOrReplaceChild("broken_fate_halo_8", CubeListBuilder.create().texOffs(1, 50)
                .addBox(-0.25F, -2.419F, -0.25F, 0.5F, 2.419F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-10.0F, 0.0F, 0.0F, 1.2506781F, 0.0F, 1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_9", CubeListBuilder.create().texOffs(5, 50)
                .addBox(-0.25000468F, -2.9134F, -0.2499994F, 0.5F, 2.9134F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-9.238795F, 0.0F, -2.2961006F, 0.7316888F, 0.0F, 1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_10", CubeListBuilder.create().texOffs(9, 50)
                .addBox(-0.2500322F, -3.4952F, -0.2499593F, 0.5F, 3.4952F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-7.071068F, 0.0F, -4.2426405F, 0.3812882F, 0.0F, 1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_11", CubeListBuilder.create().texOffs(14, 50)
                .addBox(-0.24996568F, -3.854F, -0.2500228F, 0.5F, 3.854F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.8268342F, 0.0F, -5.5432773F, 0.11878556F, 0.0F, 1.5707964F));
        bone_halo.addOrReplaceChild("broken_fate_halo_12", CubeListBuilder.create().texOffs(19, 50)
                .addBox(-0.25F, -3.854F, -0.25F, 0.5F, 3.854F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.0F, 0.0F, -6.0F, -0.11878556F, 0.0F, 1.5707964F));
        // The last piece is k = 13, at 292.5 degrees. With 14 pieces on 22.5-degree steps, the
        // ring covers k = 0 to 13 and the arc from here back to k = 0 has no rod.
        bone_halo.addOrReplaceChild("broken_fate_halo_13", CubeListBuilder.create().texOffs(23, 50)
                .addBox(-0.25003433F, -3.4952F, -0.2500228F, 0.5F, 3.4952F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.8268342F, 0.0F, -5.5432773F, -0.3812882F, 0.0F, 1.5707964F));
        // Each thread is a 0.16-thick cube running along negative y from its pivot. A z rotation
        // close to π flips it to hang downward, since +y is down. The small x and z offsets from π
        // give each thread a slight slant.
        bone_halo.addOrReplaceChild("spirit_thread_0", CubeListBuilder.create().texOffs(28, 50)
                .addBox(-0.08F, -14.2113F, -0.08F, 0.16F, 14.2113F, 0.16F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-8.0F, 0.0F, 2.0F, 0.09867345F, 0.0F, 2.9996955F));
        // The inner threads at x = ±4.5 are 22.0732 long, against 14.2113 for the outer pair at x
        // = ±8. Hanging from the halo at body y = -22, an inner thread reaches about body y = 0,
        // near the hip pivots.
        bone_halo.addOrReplaceChild("spirit_thread_1", CubeListBuilder.create().texOffs(36, 50)
                .addBox(-0.08F, -22.0732F, -0.08F, 0.16F, 22.0732F, 0.16F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.5F, 0.0F, -2.0F, -0.06346797F, 0.0F, 3.0905008F));
        // Mirror of spirit_thread_0: x offset +8 and z rotation negated; the x tilt and length are
        // kept.
        bone_halo.addOrReplaceChild("spirit_thread_2", CubeListBuilder.create().texOffs(44, 50)
                .addBox(-0.08F, -14.2113F, -0.08F, 0.16F, 14.2113F, 0.16F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(8.0F, 0.0F, 2.0F, 0.09867345F, 0.0F, -2.9996955F));
        // Mirror of spirit_thread_1, with its pivot centred on the anchor cube spanning x
        // 4.05..4.95 and z -2.25..-1.75.
        bone_halo.addOrReplaceChild("spirit_thread_3", CubeListBuilder.create().texOffs(52, 50)
                .addBox(-0.08F, -22.0732F, -0.08F, 0.16F, 22.0732F, 0.16F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.5F, 0.0F, -2.0F, -0.06346797F, 0.0F, -3.0905008F));
        // The 512 by 512 size, multiplied by each cube's 0.5 texture scale, gives the 256-unit UV
        // grid used by every texOffs above. Changing either value without the other shifts every
        // cube's texture mapping.
        return LayerDefinition.create(mesh, 512, 512);
    }

    /**
     * Private and empty, so the class is only ever used through createLayer.
     */
    private HollowMarionetteGeometry() {}
}
