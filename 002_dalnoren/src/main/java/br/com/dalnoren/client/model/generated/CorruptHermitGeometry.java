/*
 * Builds the static mesh for one entity model and packs it into a layer definition backed by a
 * 1536 by 1024 texture. A torso hangs off the root, and every other part is a child of the torso
 * or of one of its children, so each PartPose offset is measured in its parent's frame and moves
 * with it. Besides a head, arms and legs, the torso carries five two-segment limbs, a separate
 * three-box eye near each limb's tip, and an empty pivot holding a ring of ten identical ribs.
 * createLayer keeps no state and builds a fresh mesh on each call.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CorruptHermitGeometry {
	/**
	 * Private and empty so the class is used only through createLayer.
	 */
	private CorruptHermitGeometry() {
	}

	/**
	 * Returns a new LayerDefinition on each call; texOffs values are pixel positions in the
	 * texture sized at the end, so boxes that reuse an offset, such as 268, 524, sample the same
	 * region.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition meshDefinition = new MeshDefinition();
		// Only the torso is added to the root directly; all later parts hang below it.
		PartDefinition root = meshDefinition.getRoot();
		// Torso pivot is 11 units down from the root and its first box spans y -11 to 1, so the
		// star limbs attached at -11 start on its top face and the head at -12 sits one unit above
		// it.
		PartDefinition torso = root.addOrReplaceChild(
			"torso",
			CubeListBuilder
				.create()
				.texOffs(268, 524)
				.addBox(-4.5F, -11.0F, -3.0F, 9.0F, 12.0F, 6.0F)
				.texOffs(292, 554)
				.addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
				.texOffs(448, 576)
				.addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F),
			PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Head pivot at -12 in torso space is y -1 in root space after adding the torso's 11; the
		// z roll of 0.08726646 rad is 5 degrees and tilts both eyes below with it.
		PartDefinition head = torso.addOrReplaceChild(
			"head",
			CubeListBuilder
				.create()
				.texOffs(268, 524)
				.addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
				.texOffs(448, 548)
				.addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
				.texOffs(268, 16)
				.addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F),
			PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));
		// Eye made of three nested boxes, each narrower and further forward: 2.52 wide over z -0.5
		// to 0.5, 1.62 wide over -1.0 to -0.35, then a 0.468 by 1.152 slit over -1.15 to -0.85, so
		// the front faces never coincide.
		head.addOrReplaceChild(
			"brow_eye",
			CubeListBuilder
				.create()
				.texOffs(448, 548)
				.addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
				.texOffs(384, 714)
				.addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
				.texOffs(268, 16)
				.addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F),
			PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
		// Same three-box eye scaled down: 1.96 over 2.52 and 1.26 over 1.62 both give about 0.78,
		// and the slit keeps 0.1857 of the outer width, so reshaping an eye means changing all
		// three boxes together.
		head.addOrReplaceChild(
			"hidden_astral_eye",
			CubeListBuilder
				.create()
				.texOffs(448, 520)
				.addBox(-0.98F, -0.98F, -0.5F, 1.96F, 1.96F, 1.0F)
				.texOffs(384, 714)
				.addBox(-0.63F, -0.63F, -1.0F, 1.26F, 1.26F, 0.65F)
				.texOffs(268, 16)
				.addBox(-0.182F, -0.448F, -1.15F, 0.364F, 0.896F, 0.3F),
			PartPose.offsetAndRotation(0.0F, -8.0F, -3.5F, 0.0F, 0.0F, 0.0F));
		// Pivot at x -6, y -9 with a 0.20943952 rad (12 degree) roll; upper box covers y 0 to 9,
		// forearm 8 to 17, and three one-unit digits start at 16 with lengths 5, 5.5 and 6.
		torso.addOrReplaceChild(
			"left_arm",
			CubeListBuilder
				.create()
				.texOffs(268, 524)
				.addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
				.texOffs(448, 548)
				.addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
				.texOffs(448, 576)
				.addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
				.texOffs(448, 520)
				.addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
				.texOffs(448, 548)
				.addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
			PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
		// Leg pivot at y 1 matches the torso box's lower edge; the last box runs z -3.5 to 1.5,
		// pushing the foot forward of the shin.
		torso.addOrReplaceChild(
			"left_leg",
			CubeListBuilder
				.create()
				.texOffs(316, 584)
				.addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
				.texOffs(268, 524)
				.addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
				.texOffs(448, 548)
				.addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
			PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Mirror of the left arm: x +6 and roll -0.20943952 with the same boxes, only texture
		// offsets differing.
		torso.addOrReplaceChild(
			"right_arm",
			CubeListBuilder
				.create()
				.texOffs(316, 584)
				.addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
				.texOffs(448, 520)
				.addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
				.texOffs(448, 548)
				.addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
				.texOffs(448, 576)
				.addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
				.texOffs(448, 520)
				.addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
			PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
		// Same boxes as the left leg at x +2.5, again with different texture offsets.
		torso.addOrReplaceChild(
			"right_leg",
			CubeListBuilder
				.create()
				.texOffs(292, 554)
				.addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
				.texOffs(316, 584)
				.addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
				.texOffs(448, 520)
				.addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
			PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Pivot z of 3 matches the torso box's back face, so this strip extends behind it from z 3
		// to 6.
		torso.addOrReplaceChild(
			"g8_spine",
			CubeListBuilder
				.create()
				.texOffs(448, 548)
				.addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F),
			PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
		// Box z starts at -0.2 from a pivot at -4, covering -4.2 to -2.2, so it overlaps the
		// torso's front face at -3.
		torso.addOrReplaceChild(
			"g6_lower_maw",
			CubeListBuilder
				.create()
				.texOffs(340, 708)
				.addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F),
			PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
		// First segment of limb 0: the box runs y -12.083046 to 0, pointing along local -Y from
		// the torso's top face before the x and z rotations aim it outward.
		PartDefinition star0 = torso.addOrReplaceChild(
			"star_0_0",
			CubeListBuilder
				.create()
				.texOffs(268, 524)
				.addBox(-1.0F, -12.083046F, -1.0F, 2.0F, 12.083046F, 2.0F),
			PartPose.offsetAndRotation(3.0F, -11.0F, 3.0F, -0.08285536F, 0.0F, 0.844154F));
		// Offset equals the parent box's length, so this segment starts exactly at the first one's
		// tip; changing one length without the other separates them.
		star0.addOrReplaceChild(
			"star_0_1",
			CubeListBuilder
				.create()
				.texOffs(292, 554)
				.addBox(-0.775F, -7.81025F, -0.775F, 1.55F, 7.81025F, 1.55F),
			PartPose.offsetAndRotation(-0.0F, -12.083046F, 0.0F, 0.01236155F, -0.08193012F, 1.420874F));
		// Attached to the torso, not the chain. Tracing in the x-y plane: 12.083 units at 0.844
		// rad go from (3, -11) to about (12.03, -19.03), then 7.81 units at 0.844 + 1.421 = 2.265
		// rad add about (6.0, 5.0), ending near (18, -14), this offset. It only matches the tip in
		// this rest pose.
		torso.addOrReplaceChild(
			"star_eye_0",
			CubeListBuilder
				.create()
				.texOffs(448, 576)
				.addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
				.texOffs(384, 714)
				.addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
				.texOffs(268, 16)
				.addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
			PartPose.offsetAndRotation(18.0F, -14.0F, 4.0F, 0.0F, 0.0F, 0.0F));
		// The five limb bases share y -11 and z 3; their x values are 3, 0.927051, -2.427051,
		// -2.427051 and 0.927051.
		PartDefinition star1 = torso.addOrReplaceChild(
			"star_1_0",
			CubeListBuilder
				.create()
				.texOffs(316, 584)
				.addBox(-1.0F, -14.952393F, -1.0F, 2.0F, 14.952393F, 2.0F),
			PartPose.offsetAndRotation(0.927051F, -11.0F, 3.0F, -0.06692888F, 0.0F, 0.18751486F));
		star1.addOrReplaceChild(
			"star_1_1",
			CubeListBuilder
				.create()
				.texOffs(268, 524)
				.addBox(-0.775F, -1.870182F, -0.775F, 1.55F, 1.870182F, 1.55F),
			PartPose.offsetAndRotation(0.0F, -14.952393F, 0.0F, 0.00377081F, -0.06682273F, 1.5143839F));
		// Tip check for limb 1: 14.952 units at 0.1875 rad reach about (3.72, -25.69), and 1.870
		// units at 1.702 rad add about (1.85, 0.24), giving roughly this offset.
		torso.addOrReplaceChild(
			"star_eye_1",
			CubeListBuilder
				.create()
				.texOffs(448, 548)
				.addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
				.texOffs(384, 714)
				.addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
				.texOffs(268, 16)
				.addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
			PartPose.offsetAndRotation(5.562306F, -25.412678F, 4.0F, 0.0F, 0.0F, 0.0F));
		// Negative roll of -0.5411751 leans limb 2 toward negative x, where its eye is placed.
		PartDefinition star2 = torso.addOrReplaceChild(
			"star_2_0",
			CubeListBuilder
				.create()
				.texOffs(292, 554)
				.addBox(-1.0F, -14.169553F, -1.0F, 2.0F, 14.169553F, 2.0F),
			PartPose.offsetAndRotation(-2.427051F, -11.0F, 3.0F, -0.07063257F, 0.0F, -0.5411751F));
		// Child y rotation is positive here and in limb 3, whose parents roll negative, and
		// negative in limbs 0, 1 and 4.
		star2.addOrReplaceChild(
			"star_2_1",
			CubeListBuilder
				.create()
				.texOffs(316, 584)
				.addBox(-0.775F, -5.27355F, -0.775F, 1.55F, 5.27355F, 1.55F),
			PartPose.offsetAndRotation(0.0F, -14.169553F, 0.0F, 0.00984714F, 0.06994393F, -1.4308124F));
		// Every star eye uses the same 2.1, 1.35 and 0.39 by 0.96 boxes at z 4; only the first
		// texOffs varies.
		torso.addOrReplaceChild(
			"star_eye_2",
			CubeListBuilder
				.create()
				.texOffs(448, 520)
				.addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
				.texOffs(384, 714)
				.addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
				.texOffs(268, 16)
				.addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
			PartPose.offsetAndRotation(-14.562305F, -21.053423F, 4.0F, 0.0F, 0.0F, 0.0F));
		// Shares limb 2's base and differs only in roll, -1.0806015, and segment lengths.
		PartDefinition star3 = torso.addOrReplaceChild(
			"star_3_0",
			CubeListBuilder
				.create()
				.texOffs(268, 524)
				.addBox(-1.0F, -8.313382F, -1.0F, 2.0F, 8.313382F, 2.0F),
			PartPose.offsetAndRotation(-2.427051F, -11.0F, 3.0F, -0.12057997F, 0.0F, -1.0806015F));
		star3.addOrReplaceChild(
			"star_3_1",
			CubeListBuilder
				.create()
				.texOffs(292, 554)
				.addBox(-0.775F, -9.305313F, -0.775F, 1.55F, 9.305313F, 1.55F),
			PartPose.offsetAndRotation(0.0F, -8.313382F, 0.0F, 0.00709469F, 0.12037208F, -1.5117817F));
		// x -14.562305 equals star_eye_2's, so the two left eyes stack vertically about 14.1 units
		// apart.
		torso.addOrReplaceChild(
			"star_eye_3",
			CubeListBuilder
				.create()
				.texOffs(448, 576)
				.addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
				.texOffs(384, 714)
				.addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
				.texOffs(268, 16)
				.addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
			PartPose.offsetAndRotation(-14.562305F, -6.946577F, 4.0F, 0.0F, 0.0F, 0.0F));
		// First segment is only 3.246136 long, so most of this limb's reach comes from its
		// 9.929916 child.
		PartDefinition star4 = torso.addOrReplaceChild(
			"star_4_0",
			CubeListBuilder
				.create()
				.texOffs(316, 584)
				.addBox(-1.0F, -3.246136F, -1.0F, 2.0F, 3.246136F, 2.0F),
			PartPose.offsetAndRotation(0.927051F, -11.0F, 3.0F, -0.3131517F, 0.0F, 1.1210428F));
		star4.addOrReplaceChild(
			"star_4_1",
			CubeListBuilder
				.create()
				.texOffs(268, 524)
				.addBox(-0.775F, -9.929916F, -0.775F, 1.55F, 9.929916F, 1.55F),
			PartPose.offsetAndRotation(-0.0F, -3.246136F, 0.0F, -0.08365308F, -0.3021266F, 1.8454698F));
		// x 5.562306 repeats star_eye_1's, as limb 4 repeats limb 1's base x.
		torso.addOrReplaceChild(
			"star_eye_4",
			CubeListBuilder
				.create()
				.texOffs(448, 548)
				.addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
				.texOffs(384, 714)
				.addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
				.texOffs(268, 16)
				.addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
			PartPose.offsetAndRotation(5.562306F, -2.5873218F, 4.0F, 0.0F, 0.0F, 0.0F));
		// Empty pivot; the ribs below sit on a ring around it
		PartDefinition orbit = torso.addOrReplaceChild(
			"astral_orbit",
			CubeListBuilder.create(),
			PartPose.offsetAndRotation(0.0F, -15.0F, 6.0F, 0.0F, 0.0F, 0.0F));
		// Ribs sit on a radius 17 ring in steps of 0.62831855 rad (36 degrees): rib k is at (17
		// cos 36k, -17 sin 36k) with roll -36k degrees, so rib 1 lands at (13.753289, -9.99235)
		// with roll -0.62831855, and three texture offsets repeat in turn.
		orbit.addOrReplaceChild("astral_orbit_rib_0", CubeListBuilder.create().texOffs(304, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(17.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		orbit.addOrReplaceChild("astral_orbit_rib_1", CubeListBuilder.create().texOffs(340, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(13.753289F, -9.99235F, 0.0F, 0.0F, 0.0F, -0.62831855F));
		orbit.addOrReplaceChild("astral_orbit_rib_2", CubeListBuilder.create().texOffs(268, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(5.2532887F, -16.167961F, 0.0F, 0.0F, 0.0F, -1.2566371F));
		orbit.addOrReplaceChild("astral_orbit_rib_3", CubeListBuilder.create().texOffs(304, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-5.2532887F, -16.167961F, 0.0F, 0.0F, 0.0F, -1.8849556F));
		orbit.addOrReplaceChild("astral_orbit_rib_4", CubeListBuilder.create().texOffs(340, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-13.753289F, -9.99235F, 0.0F, 0.0F, 0.0F, -2.5132742F));
		orbit.addOrReplaceChild("astral_orbit_rib_5", CubeListBuilder.create().texOffs(268, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-17.0F, -0.0F, 0.0F, 0.0F, 0.0F, -3.1415927F));
		orbit.addOrReplaceChild("astral_orbit_rib_6", CubeListBuilder.create().texOffs(304, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-13.753289F, 9.99235F, 0.0F, 0.0F, 0.0F, -3.7699113F));
		orbit.addOrReplaceChild("astral_orbit_rib_7", CubeListBuilder.create().texOffs(340, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-5.2532887F, 16.167961F, 0.0F, 0.0F, 0.0F, -4.3982296F));
		orbit.addOrReplaceChild("astral_orbit_rib_8", CubeListBuilder.create().texOffs(268, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(5.2532887F, 16.167961F, 0.0F, 0.0F, 0.0F, -5.0265484F));
		orbit.addOrReplaceChild("astral_orbit_rib_9", CubeListBuilder.create().texOffs(304, 708).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(13.753289F, 9.99235F, 0.0F, 0.0F, 0.0F, -5.6548667F));
		// UVs are computed against these dimensions, so they must match the texture image's size
		// or every texOffs above samples the wrong region.
		return LayerDefinition.create(meshDefinition, 1536, 1024);
	}
}
