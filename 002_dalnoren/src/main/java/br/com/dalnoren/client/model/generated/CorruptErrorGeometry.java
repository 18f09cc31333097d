/*
 * Builds the baked mesh for one creature model. A single static factory assembles a tree of parts
 * under the mesh root and wraps it with the texture size. The torso is the only part attached to
 * the root, and every other part descends from it, so posing the torso carries the head, limbs,
 * insect legs, mandibles and crown along. Each two-segment part attaches its second segment to the
 * first, with the child pivot placed at the tip of the parent box. Right-side insect legs and
 * mandibles copy the left ones with the x offset, yaw and roll negated.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Body mesh for the corrupt error model.
 *
 * <p>Texture: 1536x1024.</p>
 */
public final class CorruptErrorGeometry {

    /**
     * Each call builds a new MeshDefinition, so callers never share part state. Parts must be
     * added parent first, because a child can only be attached through the PartDefinition its
     * parent's call returned. Sibling names must stay distinct, since addOrReplaceChild with a
     * repeated name overwrites the earlier part.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // Every pose below is relative to its parent; only the torso offset is in mesh space. For
        // example, the head pivot sits at torso y -12 and its box spans y -7 to 1, so the head's
        // lower face lands at -11, flush with the torso box top.
        PartDefinition root = mesh.getRoot();

        // ── Torso ──
        PartDefinition torso = root.addOrReplaceChild("torso",
                CubeListBuilder.create()
                        .texOffs(268, 12).addBox(-4.5f, -11.0f, -3.0f, 9.0f, 12.0f, 6.0f)
                        .texOffs(292, 42).addBox(-4.0f, -1.0f, -2.0f, 8.0f, 4.0f, 5.0f)
                        .texOffs(448, 64).addBox(-1.0f, -10.0f, -4.0f, 2.0f, 8.0f, 1.0f),
                PartPose.offsetAndRotation(0.0f, 11.0f, 0.0f, 0.0f, 0.0f, 0.0f));

        // ── Head ──
        PartDefinition head = torso.addOrReplaceChild("head",
                CubeListBuilder.create()
                        .texOffs(268, 12).addBox(-4.0f, -7.0f, -4.0f, 8.0f, 8.0f, 7.0f)
                        .texOffs(448, 36).addBox(-3.0f, 0.0f, -4.8f, 6.0f, 3.0f, 5.0f)
                        .texOffs(268, 16).addBox(-2.4f, -0.25f, -4.95f, 4.8f, 0.75f, 0.3f),
                PartPose.offsetAndRotation(0.0f, -12.0f, 0.0f, 0.0f, 0.0f, 0.08726646f));

        // Brow eye
        head.addOrReplaceChild("brow_eye",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-1.26f, -1.26f, -0.5f, 2.52f, 2.52f, 1.0f)
                        .texOffs(384, 202).addBox(-0.81f, -0.81f, -1.0f, 1.62f, 1.62f, 0.65f)
                        .texOffs(268, 16).addBox(-0.234f, -0.576f, -1.15f, 0.468f, 1.152f, 0.3f),
                PartPose.offsetAndRotation(0.0f, -4.0f, -4.2f, 0.0f, 0.0f, 0.0f));

        // ── Arms and legs ──
        torso.addOrReplaceChild("left_arm",
                CubeListBuilder.create()
                        .texOffs(268, 12).addBox(-1.5f, 0.0f, -1.5f, 3.0f, 9.0f, 3.0f)
                        .texOffs(448, 36).addBox(-1.0f, 8.0f, -1.5f, 2.0f, 9.0f, 3.0f)
                        .texOffs(448, 64).addBox(-1.8f, 16.0f, -2.0f, 1.0f, 5.0f, 1.0f)
                        .texOffs(448, 8).addBox(-0.55f, 16.0f, -2.0f, 1.0f, 5.5f, 1.0f)
                        .texOffs(448, 36).addBox(0.7f, 16.0f, -2.0f, 1.0f, 6.0f, 1.0f),
                PartPose.offsetAndRotation(-6.0f, -9.0f, 0.0f, 0.0f, 0.0f, 0.20943952f));

        // The leg pivot is at torso y 1, the torso box bottom, and its boxes run from y -1 to 12.
        // With the torso at 11, the foot's lower face ends at 11 + 1 + 12 = 24 in mesh space. The
        // foot box starts at z -3.5, so it reaches forward past the shin.
        torso.addOrReplaceChild("left_leg",
                CubeListBuilder.create()
                        .texOffs(316, 72).addBox(-1.7f, -1.0f, -1.5f, 3.4f, 7.0f, 3.5f)
                        .texOffs(268, 12).addBox(-1.2f, 5.0f, -0.8f, 2.4f, 6.0f, 2.5f)
                        .texOffs(448, 36).addBox(-1.7f, 10.0f, -3.5f, 3.4f, 2.0f, 5.0f),
                PartPose.offsetAndRotation(-2.5f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f));

        // Mirrors the left arm: the x offset is 6 instead of -6 and the roll is -0.20943952 (12
        // degrees) instead of +0.20943952, so both arms splay outward equally. Box coordinates are
        // identical; only the texture offsets differ.
        torso.addOrReplaceChild("right_arm",
                CubeListBuilder.create()
                        .texOffs(316, 72).addBox(-1.5f, 0.0f, -1.5f, 3.0f, 9.0f, 3.0f)
                        .texOffs(448, 8).addBox(-1.0f, 8.0f, -1.5f, 2.0f, 9.0f, 3.0f)
                        .texOffs(448, 36).addBox(-1.8f, 16.0f, -2.0f, 1.0f, 5.0f, 1.0f)
                        .texOffs(448, 64).addBox(-0.55f, 16.0f, -2.0f, 1.0f, 5.5f, 1.0f)
                        .texOffs(448, 8).addBox(0.7f, 16.0f, -2.0f, 1.0f, 6.0f, 1.0f),
                PartPose.offsetAndRotation(6.0f, -9.0f, 0.0f, 0.0f, 0.0f, -0.20943952f));
        // Same boxes as the left leg at x 2.5 with no rotation. Keep the two legs' box lists in
        // step when resizing either one.
        torso.addOrReplaceChild("right_leg",
                CubeListBuilder.create()
                        .texOffs(292, 42).addBox(-1.7f, -1.0f, -1.5f, 3.4f, 7.0f, 3.5f)
                        .texOffs(316, 72).addBox(-1.2f, 5.0f, -0.8f, 2.4f, 6.0f, 2.5f)
                        .texOffs(448, 8).addBox(-1.7f, 10.0f, -3.5f, 3.4f, 2.0f, 5.0f),
                PartPose.offsetAndRotation(2.5f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f));

        // ── Spine column + lower maw ──
        torso.addOrReplaceChild("g8_spine",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-1.0f, -3.0f, 0.0f, 2.0f, 13.0f, 3.0f),
                PartPose.offsetAndRotation(0.0f, -9.0f, 3.0f, 0.0f, 0.0f, 0.0f));
        // The pivot at z -4 plus the box z range of -0.2 to 1.8 places the maw from -4.2 to -2.2.
        // It therefore sticks 1.2 units past the torso's front face at z -3.
        torso.addOrReplaceChild("g6_lower_maw",
                CubeListBuilder.create()
                        .texOffs(340, 196).addBox(-3.0f, -2.0f, -0.2f, 6.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(0.0f, -4.0f, -4.0f, 0.0f, 0.0f, 0.0f));

        // ── Insect legs, left side (two segments each) ──
        PartDefinition insectL0 = torso.addOrReplaceChild("insect_l_0_0",
                CubeListBuilder.create()
                        .texOffs(448, 8).addBox(-0.95f, -5.91608f, -0.95f, 1.9f, 5.91608f, 1.9f),
                PartPose.offsetAndRotation(-4.0f, -8.0f, 2.0f, -0.1698463f, 0.0f, -1.0303768f));
        // The child pivot y equals minus the parent box height (5.91608, about the square root of
        // 35). The parent box extends from its pivot to y -5.91608, so this joint sits exactly at
        // the parent's tip. Every segment pair below uses the same pairing, so changing a length
        // means changing both numbers.
        insectL0.addOrReplaceChild("insect_l_0_1",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-0.725f, -16.881943f, -0.725f, 1.45f, 16.881943f, 1.45f),
                PartPose.offsetAndRotation(0.0f, -5.91608f, 0.0f, 0.0784157f, 0.16503276f, -1.8116671f));

        // Insect leg roots step down the torso three units apart (y -8, -5, -2, 1). Their roll
        // grows from about 59 to 90 degrees, and their first segments lengthen (5.92, 6.40, 7.14,
        // 8.06) while the second segments shorten (16.88, 15, 13.15, 11.36).
        PartDefinition insectL1 = torso.addOrReplaceChild("insect_l_1_0",
                CubeListBuilder.create()
                        .texOffs(448, 64).addBox(-0.95f, -6.4031243f, -0.95f, 1.9f, 6.4031243f, 1.9f),
                PartPose.offsetAndRotation(-4.0f, -5.0f, 2.0f, -0.1568157f, 0.0f, -1.2490457f));
        insectL1.addOrReplaceChild("insect_l_1_1",
                CubeListBuilder.create()
                        .texOffs(448, 8).addBox(-0.725f, -15.0f, -0.725f, 1.45f, 15.0f, 1.45f),
                PartPose.offsetAndRotation(0.0f, -6.4031243f, 0.0f, 0.13709494f, 0.15677992f, -1.5492587f));

        PartDefinition insectL2 = torso.addOrReplaceChild("insect_l_2_0",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-0.95f, -7.1414285f, -0.95f, 1.9f, 7.1414285f, 1.9f),
                PartPose.offsetAndRotation(-4.0f, -2.0f, 2.0f, -0.1404897f, 0.0f, -1.4288993f));
        insectL2.addOrReplaceChild("insect_l_2_1",
                CubeListBuilder.create()
                        .texOffs(448, 64).addBox(-0.725f, -13.152946f, -0.725f, 1.45f, 13.152946f, 1.45f),
                PartPose.offsetAndRotation(0.0f, -7.1414285f, 0.0f, 0.18801919f, 0.13599284f, -1.3154932f));

        // A roll of -1.5707964 is -π/2, which turns the box's -y extent toward -x, so this root
        // points mostly straight out from the left side. The small pitch only tilts it slightly.
        PartDefinition insectL3 = torso.addOrReplaceChild("insect_l_3_0",
                CubeListBuilder.create()
                        .texOffs(448, 8).addBox(-0.95f, -8.062258f, -0.95f, 1.9f, 8.062258f, 1.9f),
                PartPose.offsetAndRotation(-4.0f, 1.0f, 2.0f, -0.12435499f, 0.0f, -1.5707964f));
        // The -0.0 x offset places the pivot the same as 0.0.
        insectL3.addOrReplaceChild("insect_l_3_1",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-0.725f, -11.357817f, -0.725f, 1.45f, 11.357817f, 1.45f),
                PartPose.offsetAndRotation(-0.0f, -8.062258f, 0.0f, 0.23285672f, 0.11116888f, -1.1040406f));

        // ── Mandibles ──
        PartDefinition mandibleLRoot = torso.addOrReplaceChild("mandible_l_0",
                CubeListBuilder.create()
                        .texOffs(448, 64).addBox(-0.9f, -5.3851647f, -0.9f, 1.8f, 5.3851647f, 1.8f),
                PartPose.offsetAndRotation(-3.0f, -11.0f, -3.0f, 0.38050637f, 0.0f, -2.2142975f));
        // Attached at the root mandible's tip (-5.3851647, about the square root of 29). Its
        // pitch, yaw and roll bend the shorter tip segment away from the root's line.
        mandibleLRoot.addOrReplaceChild("mandible_l_1",
                CubeListBuilder.create()
                        .texOffs(448, 8).addBox(-0.675f, -4.1231055f, -0.675f, 1.35f, 4.1231055f, 1.35f),
                PartPose.offsetAndRotation(-0.0f, -5.3851647f, 0.0f, 0.6387945f, -0.35780364f, -1.9340563f));

        // ── Insect legs, right side (mirror of the left) ──
        PartDefinition insectR0 = torso.addOrReplaceChild("insect_r_0_0",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-0.95f, -5.91608f, -0.95f, 1.9f, 5.91608f, 1.9f),
                PartPose.offsetAndRotation(4.0f, -8.0f, 2.0f, -0.1698463f, 0.0f, 1.0303768f));
        // Right-side segments keep the left side's pitch but negate yaw and roll, and their roots
        // sit at x +4 instead of -4. Editing one side without the other breaks the symmetry.
        insectR0.addOrReplaceChild("insect_r_0_1",
                CubeListBuilder.create()
                        .texOffs(448, 64).addBox(-0.725f, -16.881943f, -0.725f, 1.45f, 16.881943f, 1.45f),
                PartPose.offsetAndRotation(-0.0f, -5.91608f, 0.0f, 0.0784157f, -0.16503276f, 1.8116671f));

        PartDefinition insectR1 = torso.addOrReplaceChild("insect_r_1_0",
                CubeListBuilder.create()
                        .texOffs(448, 8).addBox(-0.95f, -6.4031243f, -0.95f, 1.9f, 6.4031243f, 1.9f),
                PartPose.offsetAndRotation(4.0f, -5.0f, 2.0f, -0.1568157f, 0.0f, 1.2490457f));
        insectR1.addOrReplaceChild("insect_r_1_1",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-0.725f, -15.0f, -0.725f, 1.45f, 15.0f, 1.45f),
                PartPose.offsetAndRotation(0.0f, -6.4031243f, 0.0f, 0.13709494f, -0.15677992f, 1.5492587f));

        PartDefinition insectR2 = torso.addOrReplaceChild("insect_r_2_0",
                CubeListBuilder.create()
                        .texOffs(448, 64).addBox(-0.95f, -7.1414285f, -0.95f, 1.9f, 7.1414285f, 1.9f),
                PartPose.offsetAndRotation(4.0f, -2.0f, 2.0f, -0.1404897f, 0.0f, 1.4288993f));
        insectR2.addOrReplaceChild("insect_r_2_1",
                CubeListBuilder.create()
                        .texOffs(448, 8).addBox(-0.725f, -13.152946f, -0.725f, 1.45f, 13.152946f, 1.45f),
                PartPose.offsetAndRotation(-0.0f, -7.1414285f, 0.0f, 0.18801919f, -0.13599284f, 1.3154932f));

        PartDefinition insectR3 = torso.addOrReplaceChild("insect_r_3_0",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-0.95f, -8.062258f, -0.95f, 1.9f, 8.062258f, 1.9f),
                PartPose.offsetAndRotation(4.0f, 1.0f, 2.0f, -0.12435499f, 0.0f, 1.5707964f));
        // Texture offsets on this side cycle through the same three regions at u 448 as the left
        // side, shifted one step along the sequence.
        insectR3.addOrReplaceChild("insect_r_3_1",
                CubeListBuilder.create()
                        .texOffs(448, 64).addBox(-0.725f, -11.357817f, -0.725f, 1.45f, 11.357817f, 1.45f),
                PartPose.offsetAndRotation(0.0f, -8.062258f, 0.0f, 0.23285672f, -0.11116888f, 1.1040406f));

        // R mandible mirror
        PartDefinition mandibleRRoot = torso.addOrReplaceChild("mandible_r_0",
                CubeListBuilder.create()
                        .texOffs(448, 8).addBox(-0.9f, -5.3851647f, -0.9f, 1.8f, 5.3851647f, 1.8f),
                PartPose.offsetAndRotation(3.0f, -11.0f, -3.0f, 0.38050637f, 0.0f, 2.2142975f));
        // Mirrors mandible_l_1: same pivot and pitch, with yaw and roll negated, hanging from the
        // root at x 3.
        mandibleRRoot.addOrReplaceChild("mandible_r_1",
                CubeListBuilder.create()
                        .texOffs(448, 36).addBox(-0.675f, -4.1231055f, -0.675f, 1.35f, 4.1231055f, 1.35f),
                PartPose.offsetAndRotation(0.0f, -5.3851647f, 0.0f, 0.6387945f, 0.35780364f, 1.9340563f));

        // Clock crown — 12 ribs on a ring of radius 8, each turned 30 degrees further
        PartDefinition crown = torso.addOrReplaceChild("clock_crown",
                CubeListBuilder.create(),
                PartPose.offsetAndRotation(0.0f, -19.0f, 3.0f, 0.0f, 0.0f, 0.0f));
        // The crown part holds no boxes and serves only as a shared pivot at torso y -19, z 3. Rib
        // k sits at (8·cos(30k°), -8·sin(30k°)) from that pivot with roll -k·π/6, so every 2x4x2
        // rib box stays centred on its pivot. Rib 0 is the angle-zero case with no roll.
        crown.addOrReplaceChild("clock_crown_rib_0",
                CubeListBuilder.create().texOffs(448, 64).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(8.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f));
        // Worked case for k = 1: 8·cos 30° = 6.928203, -8·sin 30° = -4, and the roll is -π/6 =
        // -0.5235988.
        crown.addOrReplaceChild("clock_crown_rib_1",
                CubeListBuilder.create().texOffs(448, 8).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(6.928203f, -4.0f, 0.0f, 0.0f, 0.0f, -0.5235988f));
        crown.addOrReplaceChild("clock_crown_rib_2",
                CubeListBuilder.create().texOffs(448, 36).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(4.0f, -6.928203f, 0.0f, 0.0f, 0.0f, -1.0471976f));
        crown.addOrReplaceChild("clock_crown_rib_3",
                CubeListBuilder.create().texOffs(448, 64).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(0.0f, -8.0f, 0.0f, 0.0f, 0.0f, -1.5707964f));
        // For k = 4 (120 degrees): x = 8·cos 120° = -4, y = -8·sin 120° = -6.928203, and the roll
        // is -4π/6 = -2.0943952.
        crown.addOrReplaceChild("clock_crown_rib_4",
                CubeListBuilder.create().texOffs(448, 8).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(-4.0f, -6.928203f, 0.0f, 0.0f, 0.0f, -2.0943952f));
        crown.addOrReplaceChild("clock_crown_rib_5",
                CubeListBuilder.create().texOffs(448, 36).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(-6.928203f, -4.0f, 0.0f, 0.0f, 0.0f, -2.6179938f));
        // Halfway round the ring: 180 degrees gives x -8, y 0 and a roll of -π.
        crown.addOrReplaceChild("clock_crown_rib_6",
                CubeListBuilder.create().texOffs(448, 64).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(-8.0f, 0.0f, 0.0f, 0.0f, 0.0f, -3.1415927f));
        crown.addOrReplaceChild("clock_crown_rib_7",
                CubeListBuilder.create().texOffs(448, 8).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(-6.928203f, 4.0f, 0.0f, 0.0f, 0.0f, -3.6651914f));
        crown.addOrReplaceChild("clock_crown_rib_8",
                CubeListBuilder.create().texOffs(448, 36).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(-4.0f, 6.928203f, 0.0f, 0.0f, 0.0f, -4.1887903f));
        // The -0.0 x offset equals 0; at 270 degrees the rib sits straight along +y at distance 8.
        crown.addOrReplaceChild("clock_crown_rib_9",
                CubeListBuilder.create().texOffs(448, 64).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(-0.0f, 8.0f, 0.0f, 0.0f, 0.0f, -4.712389f));
        crown.addOrReplaceChild("clock_crown_rib_10",
                CubeListBuilder.create().texOffs(448, 8).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(4.0f, 6.928203f, 0.0f, 0.0f, 0.0f, -5.2359877f));
        // At 330 degrees, 8·cos = 6.928203 and -8·sin = +4, with a roll of -11π/6. One more
        // 30-degree step would repeat rib 0's pose.
        crown.addOrReplaceChild("clock_crown_rib_11",
                CubeListBuilder.create().texOffs(448, 36).addBox(-1.0f, -2.0f, -1.0f, 2.0f, 4.0f, 2.0f),
                PartPose.offsetAndRotation(6.928203f, 4.0f, 0.0f, 0.0f, 0.0f, -5.7595863f));

        // UVs are computed by dividing the texOffs values by these sizes, so they must match the
        // texture sheet. Offsets such as u 448 only fit because the width is 1536.
        return LayerDefinition.create(mesh, 1536, 1024);
    }

    /**
     * A private constructor with only a static factory means the class is never instantiated.
     */
    private CorruptErrorGeometry() {}
}
