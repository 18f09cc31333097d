/*
 * Builds a static layer definition for a humanoid entity model. A torso part hangs off the mesh
 * root, and every other part sits beneath it, either directly or through chains of segments. Each
 * child's pose is given in its parent's space, so moving or rotating the torso carries the head,
 * limbs, collar ring and chains with it. The left and right sets of chains are sign-flipped
 * mirrors of each other. The returned definition declares a 1536 by 1024 texture, which all
 * texOffs values index into.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Has no state, so each createLayer call builds a fresh, independent mesh.
 */
public final class CorruptChainedGeometry {
	/**
	 * Builds the part tree top-down, so a parent part must be created before any child is added to
	 * it. addOrReplaceChild replaces an existing child of the same name, so each name must be
	 * unique under its parent or the earlier part is silently dropped.
	 */
	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		// The torso pivot sits 11 units below the root origin, and its main box spans y -11 to 1,
		// so the torso top lands at root y 0. The leg boxes end 12 below their pivot at torso y 1,
		// which puts the soles at root y 24.
		PartDefinition bone_torso = root.addOrReplaceChild("torso", CubeListBuilder.create()
				.texOffs(268, 780).addBox(-4.5F, -11.0F, -3.0F, 9.0F, 12.0F, 6.0F)
				.texOffs(292, 810).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
				.texOffs(448, 832).addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F)
				.texOffs(340, 964).addBox(-5.0F, -9.0F, -3.8F, 10.0F, 7.0F, 1.0F),
				PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// The head pivot is at torso y -12 and its box spans -7 to 1, so the head's underside
		// lands at torso y -11, flush with the torso top. The z-roll of 0.0873 rad tilts the head
		// about 5 degrees.
		PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create()
				.texOffs(268, 780).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
				.texOffs(448, 804).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
				.texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F),
				PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));
		// The eye is pivoted at head z -4.2, and its boxes run from z -1.15 to 0.5, i.e. head z
		// -5.35 to -3.7. It therefore protrudes 1.35 units past the head's front face at z -4
		// while its back stays inside the head.
		bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create()
				.texOffs(448, 804).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
				.texOffs(384, 970).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
				.texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F),
				PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
		// The pivot at x -6 with a box 3 wide centred on it puts the upper arm flush against the
		// torso side at x -4.5. The stacked boxes (y 0-9, 8-17, fingers from 16) overlap by one
		// unit instead of merely touching. The z-roll of 0.2094 rad tilts the arm 12 degrees.
		bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create()
				.texOffs(268, 780).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
				.texOffs(448, 804).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
				.texOffs(448, 832).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
				.texOffs(448, 776).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
				.texOffs(448, 804).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
		// The leg pivot at torso y 1 with boxes starting at -1 makes the thigh overlap the lower
		// torso box (y -1 to 3). The foot box runs z -3.5 to 1.5, reaching forward past the shin.
		bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create()
				.texOffs(316, 840).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
				.texOffs(268, 780).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
				.texOffs(448, 804).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
				PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// Mirrors left_arm: the x offset and z-roll are negated, the box geometry is identical,
		// and only the texture offsets differ.
		bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create()
				.texOffs(316, 840).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
				.texOffs(448, 776).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
				.texOffs(448, 804).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
				.texOffs(448, 832).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
				.texOffs(448, 776).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F),
				PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
		bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create()
				.texOffs(292, 810).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
				.texOffs(316, 840).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
				.texOffs(448, 776).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F),
				PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		// The pivot at torso z 3 matches the main box's back face, so the spine (box z 0 to 3)
		// sits on the back rather than inside the torso.
		bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create()
				.texOffs(448, 804).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F),
				PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
		bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create()
				.texOffs(340, 964).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
		// Each chain segment's box extends from its pivot to y = -length, and the next segment is
		// pivoted at exactly that y, so links join end to end. For example, shackle_l_0 is 6.78233
		// tall and shackle_l_1 sits at y -6.78233. Rotations compound down the chain. Changing a
		// segment's length requires the same change to its child's y offset.
		PartDefinition bone_shackle_l_0 = bone_torso.addOrReplaceChild("shackle_l_0", CubeListBuilder.create()
				.texOffs(448, 776).addBox(-1.0F, -6.78233F, -1.0F, 2.0F, 6.78233F, 2.0F),
				PartPose.offsetAndRotation(-3.0F, -9.0F, 2.0F, -0.14798146F, 0.0F, -1.1071488F));
		PartDefinition bone_shackle_l_1 = bone_shackle_l_0.addOrReplaceChild("shackle_l_1", CubeListBuilder.create()
				.texOffs(448, 804).addBox(-0.775F, -7.8740077F, -0.775F, 1.55F, 7.8740077F, 1.55F),
				PartPose.offsetAndRotation(-0.0F, -6.78233F, 0.0F, -0.09321412F, 0.14401989F, -1.3372434F));
		bone_shackle_l_1.addOrReplaceChild("shackle_l_2", CubeListBuilder.create()
				.texOffs(448, 832).addBox(-0.55F, -11.045361F, -0.55F, 1.1F, 11.045361F, 1.1F),
				PartPose.offsetAndRotation(0.0F, -7.8740077F, 0.0F, 0.18870516F, 0.08139334F, -0.69074273F));
		// Uses the same chain pattern, rooted at the lower back (torso y 0, z 2). The -2.356 rad
		// (135 degree) roll turns the upward-built segment past horizontal so it points downward.
		PartDefinition bone_torn_wraith_l_0 = bone_torso.addOrReplaceChild("torn_wraith_l_0", CubeListBuilder.create()
				.texOffs(268, 780).addBox(-1.4F, -8.717798F, -1.4F, 2.8F, 8.717798F, 2.8F),
				PartPose.offsetAndRotation(-3.0F, 0.0F, 2.0F, -0.23147736F, 0.0F, -2.3561945F));
		bone_torn_wraith_l_0.addOrReplaceChild("torn_wraith_l_1", CubeListBuilder.create()
				.texOffs(292, 810).addBox(-1.175F, -7.6811457F, -1.175F, 2.35F, 7.6811457F, 2.35F),
				PartPose.offsetAndRotation(-0.0F, -8.717798F, 0.0F, 0.08488795F, 0.08530629F, -0.37127563F));
		// The right chains copy the left ones with the x offset, y-rotation and z-rotation negated
		// and the x-rotation kept, mirroring them across x = 0. An edit to one side needs the same
		// sign-flipped edit on the other.
		PartDefinition bone_shackle_r_0 = bone_torso.addOrReplaceChild("shackle_r_0", CubeListBuilder.create()
				.texOffs(448, 832).addBox(-1.0F, -6.78233F, -1.0F, 2.0F, 6.78233F, 2.0F),
				PartPose.offsetAndRotation(3.0F, -9.0F, 2.0F, -0.14798146F, 0.0F, 1.1071488F));
		PartDefinition bone_shackle_r_1 = bone_shackle_r_0.addOrReplaceChild("shackle_r_1", CubeListBuilder.create()
				.texOffs(448, 776).addBox(-0.775F, -7.8740077F, -0.775F, 1.55F, 7.8740077F, 1.55F),
				PartPose.offsetAndRotation(0.0F, -6.78233F, 0.0F, -0.09321412F, -0.14401989F, 1.3372434F));
		bone_shackle_r_1.addOrReplaceChild("shackle_r_2", CubeListBuilder.create()
				.texOffs(448, 804).addBox(-0.55F, -11.045361F, -0.55F, 1.1F, 11.045361F, 1.1F),
				PartPose.offsetAndRotation(-0.0F, -7.8740077F, 0.0F, 0.18870516F, -0.08139334F, 0.69074273F));
		PartDefinition bone_torn_wraith_r_0 = bone_torso.addOrReplaceChild("torn_wraith_r_0", CubeListBuilder.create()
				.texOffs(316, 840).addBox(-1.4F, -8.717798F, -1.4F, 2.8F, 8.717798F, 2.8F),
				PartPose.offsetAndRotation(3.0F, 0.0F, 2.0F, -0.23147736F, 0.0F, 2.3561945F));
		bone_torn_wraith_r_0.addOrReplaceChild("torn_wraith_r_1", CubeListBuilder.create()
				.texOffs(268, 780).addBox(-1.175F, -7.6811457F, -1.175F, 2.35F, 7.6811457F, 2.35F),
				PartPose.offsetAndRotation(0.0F, -8.717798F, 0.0F, 0.08488795F, -0.08530629F, 0.37127563F));
		// Holds no boxes and serves only as the pivot for the rib ring, so moving or rotating it
		// moves every rib together.
		PartDefinition bone_collar = bone_torso.addOrReplaceChild("collar", CubeListBuilder.create(),
				PartPose.offsetAndRotation(0.0F, -14.0F, 1.0F, 0.0F, 0.0F, 0.0F));
		// The ten ribs sit on a circle of radius 8 around the collar pivot, at steps of 0.6283 rad
		// (36 degrees). Rib k is placed at (8 cos θ, -8 sin θ) with θ = k·36°; for example, rib 1
		// sits at (6.472, -4.702). Each rib has a z-roll of -θ, so it turns with its place on the
		// ring.
		bone_collar.addOrReplaceChild("collar_rib_0", CubeListBuilder.create()
				.texOffs(448, 804).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(8.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
		bone_collar.addOrReplaceChild("collar_rib_1", CubeListBuilder.create()
				.texOffs(448, 832).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(6.472136F, -4.702282F, 0.0F, 0.0F, 0.0F, -0.62831855F));
		bone_collar.addOrReplaceChild("collar_rib_2", CubeListBuilder.create()
				.texOffs(448, 776).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(2.472136F, -7.6084523F, 0.0F, 0.0F, 0.0F, -1.2566371F));
		bone_collar.addOrReplaceChild("collar_rib_3", CubeListBuilder.create()
				.texOffs(448, 804).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(-2.472136F, -7.6084523F, 0.0F, 0.0F, 0.0F, -1.8849556F));
		bone_collar.addOrReplaceChild("collar_rib_4", CubeListBuilder.create()
				.texOffs(448, 832).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(-6.472136F, -4.702282F, 0.0F, 0.0F, 0.0F, -2.5132742F));
		bone_collar.addOrReplaceChild("collar_rib_5", CubeListBuilder.create()
				.texOffs(448, 776).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(-8.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1415927F));
		bone_collar.addOrReplaceChild("collar_rib_6", CubeListBuilder.create()
				.texOffs(448, 804).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(-6.472136F, 4.702282F, 0.0F, 0.0F, 0.0F, -3.7699113F));
		bone_collar.addOrReplaceChild("collar_rib_7", CubeListBuilder.create()
				.texOffs(448, 832).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(-2.472136F, 7.6084523F, 0.0F, 0.0F, 0.0F, -4.3982296F));
		bone_collar.addOrReplaceChild("collar_rib_8", CubeListBuilder.create()
				.texOffs(448, 776).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(2.472136F, 7.6084523F, 0.0F, 0.0F, 0.0F, -5.0265484F));
		bone_collar.addOrReplaceChild("collar_rib_9", CubeListBuilder.create()
				.texOffs(448, 804).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F),
				PartPose.offsetAndRotation(6.472136F, 4.702282F, 0.0F, 0.0F, 0.0F, -5.6548667F));
		// Uses the same chain pattern as the shackles, but starts at torso y -17, above the collar
		// pivot at -14. It has a 0.7854 rad (45 degree) roll.
		PartDefinition bone_spectral_manacle_l_0 = bone_torso.addOrReplaceChild("spectral_manacle_l_0", CubeListBuilder.create()
				.texOffs(268, 964).addBox(-1.0F, -8.5440035F, -1.0F, 2.0F, 8.5440035F, 2.0F),
				PartPose.offsetAndRotation(-4.0F, -17.0F, 3.0F, -0.11731003F, 0.0F, -0.7853982F));
		PartDefinition bone_spectral_manacle_l_1 = bone_spectral_manacle_l_0.addOrReplaceChild("spectral_manacle_l_1", CubeListBuilder.create()
				.texOffs(304, 964).addBox(-0.775F, -5.8309517F, -0.775F, 1.55F, 5.8309517F, 1.55F),
				PartPose.offsetAndRotation(0.0F, -8.5440035F, 0.0F, 0.02857532F, 0.11379201F, -1.32419F));
		bone_spectral_manacle_l_1.addOrReplaceChild("spectral_manacle_l_2", CubeListBuilder.create()
				.texOffs(340, 964).addBox(-0.55F, -11.445523F, -0.55F, 1.1F, 11.445523F, 1.1F),
				PartPose.offsetAndRotation(-0.0F, -5.8309517F, 0.0F, 0.08748195F, 0.0F, -0.76412475F));
		// Mirrors spectral_manacle_l_0, using the same sign rules as the shackle chains.
		PartDefinition bone_spectral_manacle_r_0 = bone_torso.addOrReplaceChild("spectral_manacle_r_0", CubeListBuilder.create()
				.texOffs(268, 964).addBox(-1.0F, -8.5440035F, -1.0F, 2.0F, 8.5440035F, 2.0F),
				PartPose.offsetAndRotation(4.0F, -17.0F, 3.0F, -0.11731003F, 0.0F, 0.7853982F));
		PartDefinition bone_spectral_manacle_r_1 = bone_spectral_manacle_r_0.addOrReplaceChild("spectral_manacle_r_1", CubeListBuilder.create()
				.texOffs(304, 964).addBox(-0.775F, -5.8309517F, -0.775F, 1.55F, 5.8309517F, 1.55F),
				PartPose.offsetAndRotation(0.0F, -8.5440035F, 0.0F, 0.02857532F, -0.11379201F, 1.32419F));
		bone_spectral_manacle_r_1.addOrReplaceChild("spectral_manacle_r_2", CubeListBuilder.create()
				.texOffs(340, 964).addBox(-0.55F, -11.445523F, -0.55F, 1.1F, 11.445523F, 1.1F),
				PartPose.offsetAndRotation(0.0F, -5.8309517F, 0.0F, 0.08748195F, 0.0F, 0.76412475F));
		// Every texOffs used above, up to (448, 970), lies inside this 1536 by 1024 texture size.
		return LayerDefinition.create(mesh, 1536, 1024);
	}

	/**
	 * Private, so the class is used only through its static factory.
	 */
	private CorruptChainedGeometry() {
	}
}
