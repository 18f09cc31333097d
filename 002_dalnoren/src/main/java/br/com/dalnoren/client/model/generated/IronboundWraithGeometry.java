/*
 * Builds the fixed geometry of a hooded, armored figure and returns it as a LayerDefinition over a
 * 512 × 512 texture. The figure has ribs, stepped shoulder plates, an open collar ring, six
 * hanging cloth strips and a chain of hexagonal links below each forearm. The single entry point,
 * createLayer, grows one tree of named parts: root carries body, and body carries everything else,
 * either directly or through arm, forearm, hand, finger, shroud, chain and collar parents. Each
 * child's PartPose is relative to its parent, so posing a forearm also moves its hand, fingers,
 * talons and chain. Nothing is kept in fields, and each call starts from a new MeshDefinition.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

// Ironbound wraith: hooded armored frame with spectral ribs, a broken collar,
// trailing shroud strips and chains hanging from both forearms.
public final class IronboundWraithGeometry {
   /**
    * Parts are added parent first, because addOrReplaceChild is called on the parent's
    * PartDefinition and returns the child used for the next level. In model space +Y points down,
    * so a negative y offset sits higher and a box spanning negative y grows upward from its pivot.
    * Every addBox passes 0.5 for both texture-scale factors, so each baked cube normalizes its UVs
    * against 512 × 0.5 = 256. That means texOffs and box sizes are read on a 256-unit grid laid
    * over the 512-pixel sheet, and every texOffs here stays within u 1–251 and v 1–51.
    */
   public static LayerDefinition createLayer() {
      // The mesh is local to the call, so each returned LayerDefinition owns its own tree.
      MeshDefinition mesh = new MeshDefinition();
      // This is the mesh's built-in unnamed root; every named part hangs below the "root" child
      // added next.
      PartDefinition meshRoot = mesh.getRoot();
      // "root" holds no boxes and only shifts its subtree down 24 units, the usual ground line for
      // entity models, so the offsets below are measured up from the feet. Changing this offset
      // moves the whole figure at once.
      PartDefinition bone_root = meshRoot.addOrReplaceChild("root", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

      // The body pivot lands at 24 − 22 = 2 in model space. Its four boxes are a 1.6-wide core
      // column from y −8.5 to 2.5, a 10 × 3.5 × 5 top block from −9.75 to −6.25, a 6.6 × 8 × 3.1
      // torso block, and a thin 7.7 × 10 × 0.85 plate whose z runs from 2.375 to 3.225, on the +z
      // side, which faces backward in entity models. Every part below descends from body, so a
      // body pose carries the whole figure.
      PartDefinition bone_body = bone_root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(1, 1).addBox(-0.8F, -8.5F, 0.15F, 1.6F, 11.0F, 1.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(10, 1).addBox(-5.0F, -9.75F, -1.5F, 10.0F, 3.5F, 5.0F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(42, 1).addBox(-3.3F, -7.0F, -0.85F, 6.6F, 8.0F, 3.1F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(64, 1).addBox(-3.85F, -8.6F, 2.375F, 7.7F, 10.0F, 0.85F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, -22.0F, 0.0F, 0.0F, 0.0F, 0.0F));

      // The collar bone bar is built entirely on local −Y from its pivot, so the pivot is one end
      // and the 4.9285-long bar swings about it. A z rotation of −1.3654 rad (about −78°) turns
      // the bar's direction (sin θ, −cos θ) into roughly (−0.98, −0.20): nearly horizontal toward
      // −x and slightly upward. The small x rotation of −0.1016 rad then leans it a little.
      PartDefinition bone_collar_bone_right = bone_body.addOrReplaceChild("collar_bone_right", CubeListBuilder.create().texOffs(84, 1).addBox(-0.425F, -4.9285F, -0.425F, 0.85F, 4.9285F, 0.85F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -7.0F, -1.2F, -0.10162582F, 0.0F, -1.3654009F));
      // The four right ribs share one 3.6579-long end-pivot bar and one rotation (x 0.4834, z
      // −1.7258 rad ≈ −98.9°), which points each one out toward −x and slightly down before the x
      // tilt. They differ only in pivot y: −1.0, −2.7, −4.4 and −6.1, a step of 1.7 upward, all at
      // x −0.6.
      PartDefinition bone_spectral_rib_right_0 = bone_body.addOrReplaceChild("spectral_rib_right_0", CubeListBuilder.create().texOffs(90, 1).addBox(-0.275F, -3.6579F, -0.275F, 0.55F, 3.6579F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.6F, -1.0F, 0.0F, 0.48335403F, 0.0F, -1.7257931F));
      PartDefinition bone_spectral_rib_right_1 = bone_body.addOrReplaceChild("spectral_rib_right_1", CubeListBuilder.create().texOffs(95, 1).addBox(-0.275F, -3.6579F, -0.275F, 0.55F, 3.6579F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.6F, -2.7F, 0.0F, 0.48335403F, 0.0F, -1.7257931F));
      PartDefinition bone_spectral_rib_right_2 = bone_body.addOrReplaceChild("spectral_rib_right_2", CubeListBuilder.create().texOffs(100, 1).addBox(-0.275F, -3.6579F, -0.275F, 0.55F, 3.6579F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.6F, -4.4F, 0.0F, 0.48335403F, 0.0F, -1.7257931F));
      // The topmost rib at −6.1 sits 0.9 below the collar bones' pivot at −7.0, so the ladder
      // stops short of them.
      PartDefinition bone_spectral_rib_right_3 = bone_body.addOrReplaceChild("spectral_rib_right_3", CubeListBuilder.create().texOffs(105, 1).addBox(-0.275F, -3.6579F, -0.275F, 0.55F, 3.6579F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.6F, -6.1F, 0.0F, 0.48335403F, 0.0F, -1.7257931F));
      // The three right shoulder plates step outward and down as a regular progression. Pivot x
      // goes −3.4, −4.7, −6.0 (step 1.3); pivot y goes −8.0, −7.2, −6.4 (step 0.8); the z tilt
      // goes −18°, −23°, −28° (0.3142, 0.4014, 0.4887 rad, step 5°); and depth goes 4.8, 4.3, 3.8
      // (step 0.5). Each box is centred on its pivot, so the tilt turns the plate about its
      // middle.
      PartDefinition bone_pauldron_right_0 = bone_body.addOrReplaceChild("pauldron_right_0", CubeListBuilder.create().texOffs(110, 1).addBox(-1.1F, -0.7F, -2.4F, 2.2F, 1.4F, 4.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.4F, -8.0F, 0.6F, 0.0F, 0.0F, -0.31415927F));
      PartDefinition bone_pauldron_right_1 = bone_body.addOrReplaceChild("pauldron_right_1", CubeListBuilder.create().texOffs(126, 1).addBox(-1.1F, -0.7F, -2.15F, 2.2F, 1.4F, 4.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.7F, -7.2F, 0.6F, 0.0F, 0.0F, -0.40142572F));
      // At x −6.0 the outermost plate lies beyond the arm pivot at x −5.0, so it overhangs the top
      // of the arm.
      PartDefinition bone_pauldron_right_2 = bone_body.addOrReplaceChild("pauldron_right_2", CubeListBuilder.create().texOffs(141, 1).addBox(-1.1F, -0.7F, -1.9F, 2.2F, 1.4F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.0F, -6.4F, 0.6F, 0.0F, 0.0F, -0.48869219F));
      PartDefinition bone_collar_bone_left = bone_body.addOrReplaceChild("collar_bone_left", CubeListBuilder.create().texOffs(155, 1).addBox(-0.425F, -4.9285F, -0.425F, 0.85F, 4.9285F, 0.85F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -7.0F, -1.2F, -0.10162582F, 0.0F, 1.3654009F));
      // The left ribs climb the same 1.7-step ladder, with pivot x +0.6 and z rotation +1.7258
      // mirroring the right set.
      PartDefinition bone_spectral_rib_left_0 = bone_body.addOrReplaceChild("spectral_rib_left_0", CubeListBuilder.create().texOffs(161, 1).addBox(-0.275F, -3.6579F, -0.275F, 0.55F, 3.6579F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.6F, -1.0F, 0.0F, 0.48335403F, 0.0F, 1.7257931F));
      PartDefinition bone_spectral_rib_left_1 = bone_body.addOrReplaceChild("spectral_rib_left_1", CubeListBuilder.create().texOffs(166, 1).addBox(-0.275F, -3.6579F, -0.275F, 0.55F, 3.6579F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.6F, -2.7F, 0.0F, 0.48335403F, 0.0F, 1.7257931F));
      PartDefinition bone_spectral_rib_left_2 = bone_body.addOrReplaceChild("spectral_rib_left_2", CubeListBuilder.create().texOffs(171, 1).addBox(-0.275F, -3.6579F, -0.275F, 0.55F, 3.6579F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.6F, -4.4F, 0.0F, 0.48335403F, 0.0F, 1.7257931F));
      PartDefinition bone_spectral_rib_left_3 = bone_body.addOrReplaceChild("spectral_rib_left_3", CubeListBuilder.create().texOffs(176, 1).addBox(-0.275F, -3.6579F, -0.275F, 0.55F, 3.6579F, 0.55F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.6F, -6.1F, 0.0F, 0.48335403F, 0.0F, 1.7257931F));
      // The left plates negate the right plates' pivot x and z tilts (3.4, 4.7, 6.0 and +18°,
      // +23°, +28°) and keep y, depth and the 1.3/0.8/5° steps.
      PartDefinition bone_pauldron_left_0 = bone_body.addOrReplaceChild("pauldron_left_0", CubeListBuilder.create().texOffs(181, 1).addBox(-1.1F, -0.7F, -2.4F, 2.2F, 1.4F, 4.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.4F, -8.0F, 0.6F, 0.0F, 0.0F, 0.31415927F));
      PartDefinition bone_pauldron_left_1 = bone_body.addOrReplaceChild("pauldron_left_1", CubeListBuilder.create().texOffs(197, 1).addBox(-1.1F, -0.7F, -2.15F, 2.2F, 1.4F, 4.3F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.7F, -7.2F, 0.6F, 0.0F, 0.0F, 0.40142572F));
      PartDefinition bone_pauldron_left_2 = bone_body.addOrReplaceChild("pauldron_left_2", CubeListBuilder.create().texOffs(212, 1).addBox(-1.1F, -0.7F, -1.9F, 2.2F, 1.4F, 3.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.0F, -6.4F, 0.6F, 0.0F, 0.0F, 0.48869219F));
      // The focus plate is 3.2 × 4.4 × 1.4, centred in x on pivot (0, −3, −1.6). Its z span is
      // −2.6 to −1.2 in body space, just in front of the torso block's front face at z −0.85. The
      // two smaller boxes start at local z −1.45, that is −3.05 in body space, so they stand 0.45
      // proud of the plate's front face.
      PartDefinition bone_focus = bone_body.addOrReplaceChild("focus", CubeListBuilder.create().texOffs(226, 1).addBox(-1.6F, -2.2F, -1.0F, 3.2F, 4.4F, 1.4F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(238, 1).addBox(-0.6F, -1.25F, -1.45F, 1.2F, 1.7F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(244, 1).addBox(-0.25F, 0.55F, -1.45F, 0.5F, 0.9F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, -3.0F, -1.6F, 0.0F, 0.0F, 0.0F));

      // The head pivots 9 units above the body pivot and leans 0.0873 rad (5°) about z. Everything
      // on the head, including the hood arches below, tilts with it. The last five boxes form a
      // row of 0.4-wide pieces at y −3.1, with x −1.4, −0.8, −0.2, 0.4 and 1.0. That 0.6 step
      // spans −1.4 to 1.4, symmetric about x 0, as are the paired boxes at x −1.75/0.55 and
      // −1.975/1.225.
      PartDefinition bone_head = bone_body.addOrReplaceChild("head", CubeListBuilder.create().texOffs(1, 16).addBox(-2.9F, -8.05F, 1.0F, 5.8F, 7.7F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(19, 16).addBox(-3.05F, -9.1F, -2.45F, 6.1F, 1.8F, 5.5F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(75, 16).addBox(-2.4F, -7.35F, 0.15F, 4.8F, 5.7F, 1.1F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(89, 16).addBox(-2.1F, -6.3F, -0.625F, 4.2F, 1.4F, 0.85F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(102, 16).addBox(-0.4F, -5.25F, -1.0F, 0.8F, 1.7F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(108, 16).addBox(-1.75F, -5.2F, -1.05F, 1.2F, 0.6F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(114, 16).addBox(-1.975F, -4.3F, -0.45F, 0.75F, 1.8F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(119, 16).addBox(0.55F, -5.2F, -1.05F, 1.2F, 0.6F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(125, 16).addBox(1.225F, -4.3F, -0.45F, 0.75F, 1.8F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(130, 16).addBox(-1.4F, -3.1F, -0.75F, 0.4F, 0.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(134, 16).addBox(-0.8F, -3.1F, -0.75F, 0.4F, 0.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(138, 16).addBox(-0.2F, -3.1F, -0.75F, 0.4F, 0.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(142, 16).addBox(0.4F, -3.1F, -0.75F, 0.4F, 0.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(146, 16).addBox(1.0F, -3.1F, -0.75F, 0.4F, 0.8F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));
      // The hood arch is a 1.7 × 6.6948 × 2.8 slab built on local −Y from pivot (−2.3, −7.7,
      // −1.0). A z rotation of −2.9002 rad (about −166°) gives it the direction (sin θ, −cos θ) ≈
      // (−0.24, 0.97), so it hangs mostly downward and drifts toward −x. The trim on the next line
      // sits 1.5 further forward at z −2.5, with a near-equal angle and a slightly shorter 6.5031
      // length, so it follows the arch's front edge.
      PartDefinition bone_hood_arch_right = bone_head.addOrReplaceChild("hood_arch_right", CubeListBuilder.create().texOffs(45, 16).addBox(-0.85F, -6.6948F, -1.4F, 1.7F, 6.6948F, 2.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.3F, -7.7F, -1.0F, -0.01493758F, 0.0F, -2.900237F));
      PartDefinition bone_hood_trim_right = bone_head.addOrReplaceChild("hood_trim_right", CubeListBuilder.create().texOffs(56, 16).addBox(-0.175F, -6.5031F, -0.175F, 0.35F, 6.5031F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.2F, -7.5F, -2.5F, -0.03075953F, 0.0F, -2.8928826F));
      // The left arch and trim negate pivot x and the z rotation of the right pair and keep every
      // other value.
      PartDefinition bone_hood_arch_left = bone_head.addOrReplaceChild("hood_arch_left", CubeListBuilder.create().texOffs(60, 16).addBox(-0.85F, -6.6948F, -1.4F, 1.7F, 6.6948F, 2.8F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.3F, -7.7F, -1.0F, -0.01493758F, 0.0F, 2.900237F));
      PartDefinition bone_hood_trim_left = bone_head.addOrReplaceChild("hood_trim_left", CubeListBuilder.create().texOffs(71, 16).addBox(-0.175F, -6.5031F, -0.175F, 0.35F, 6.5031F, 0.35F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.2F, -7.5F, -2.5F, -0.03075953F, 0.0F, 2.8928826F));
      // The six strips hang from pivots at y −1 around the body. Four sit near the corners at
      // (±2.6847, ±1.1) and two at front and back centre at (0, ±2.2). Each main box is 2.9 wide
      // and runs from y −0.2 down to 8.8. A 0.25-wide rib sits on its −z face and reaches 0.25
      // further out.
      PartDefinition bone_shroud_0 = bone_body.addOrReplaceChild("shroud_0", CubeListBuilder.create().texOffs(150, 16).addBox(-1.4499787F, -0.2F, -0.4F, 2.9F, 9.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(160, 16).addBox(-0.92497873F, -0.1F, -0.65F, 0.25F, 8.8F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(2.6846788F, -1.0F, 1.1F, -0.12091996F, 0.0F, 0.06981317F));
      // The tip pivots at y 8.9, and its box starts at local −0.1, so its top edge lands exactly
      // on the strip's bottom at 8.8 and bending the tip leaves no gap. The two narrow pieces
      // start at y 6.2 and 5.3 and end at 9.4 and 8.3, past the tip box's bottom at 6.9, which
      // gives a ragged lower hem. The tip adds its own bend of 12° in x and 12.5° in z.
      PartDefinition bone_shroud_tip_0 = bone_shroud_0.addOrReplaceChild("shroud_tip_0", CubeListBuilder.create().texOffs(164, 16).addBox(-1.0499787F, -0.1F, -0.35F, 2.1F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(172, 16).addBox(0.05002125F, 6.2F, -0.3F, 0.9F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(177, 16).addBox(-0.69997877F, 5.3F, -0.4F, 0.4F, 3.0F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, 8.9F, 0.0F, 0.20943952F, 0.0F, 0.21816616F));
      // The back-centre strip at z 2.2 has no x tilt and only an 8° z tilt (0.1396 rad). Its box
      // offsets are the plain ±1.45 / −0.925 values that the side strips nudge by a few
      // hundred-thousandths.
      PartDefinition bone_shroud_1 = bone_body.addOrReplaceChild("shroud_1", CubeListBuilder.create().texOffs(181, 16).addBox(-1.45F, -0.2F, -0.4F, 2.9F, 9.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(191, 16).addBox(-0.925F, -0.1F, -0.65F, 0.25F, 8.8F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, -1.0F, 2.2F, -0.0F, 0.0F, 0.13962634F));
      // This tip's longer hem piece starts at 5.2 instead of 6.2, so it ends at 8.4 rather than
      // 9.4.
      PartDefinition bone_shroud_tip_1 = bone_shroud_1.addOrReplaceChild("shroud_tip_1", CubeListBuilder.create().texOffs(195, 16).addBox(-1.05F, -0.1F, -0.35F, 2.1F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(203, 16).addBox(0.05F, 5.2F, -0.3F, 0.9F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(208, 16).addBox(-0.7F, 5.3F, -0.4F, 0.4F, 3.0F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, 8.9F, 0.0F, 0.15707964F, 0.0F, 0.13089968F));
      // This strip mirrors shroud_0 across x: pivot x and the x rotation are negated, the z
      // rotation of 0.0698 rad is kept, and its box offsets are nudged the opposite way
      // (−1.4500213 against −1.4499787).
      PartDefinition bone_shroud_2 = bone_body.addOrReplaceChild("shroud_2", CubeListBuilder.create().texOffs(212, 16).addBox(-1.4500213F, -0.2F, -0.4F, 2.9F, 9.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(222, 16).addBox(-0.92502123F, -0.1F, -0.65F, 0.25F, 8.8F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(-2.6846788F, -1.0F, 1.1F, 0.12091996F, 0.0F, 0.06981317F));
      PartDefinition bone_shroud_tip_2 = bone_shroud_2.addOrReplaceChild("shroud_tip_2", CubeListBuilder.create().texOffs(226, 16).addBox(-1.0500213F, -0.1F, -0.35F, 2.1F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(234, 16).addBox(0.04997875F, 6.2F, -0.3F, 0.9F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(239, 16).addBox(-0.70002127F, 5.3F, -0.4F, 0.4F, 3.0F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, 8.9F, 0.0F, 0.10471976F, 0.0F, 0.04363323F));
      // This strip repeats shroud_2 on the −z side: pivot z and the z rotation are negated. Its
      // first texOffs wraps to u 1 on the next texture row at v 28, because the previous row had
      // reached u 243.
      PartDefinition bone_shroud_3 = bone_body.addOrReplaceChild("shroud_3", CubeListBuilder.create().texOffs(243, 16).addBox(-1.4500213F, -0.2F, -0.4F, 2.9F, 9.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(1, 28).addBox(-0.92502123F, -0.1F, -0.65F, 0.25F, 8.8F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(-2.6846788F, -1.0F, -1.1F, 0.12091996F, 0.0F, -0.06981317F));
      // The tip's z bend of −0.0436 rad (2.5°) is the negation of tip_2's, matching the mirrored
      // strip above it.
      PartDefinition bone_shroud_tip_3 = bone_shroud_3.addOrReplaceChild("shroud_tip_3", CubeListBuilder.create().texOffs(5, 28).addBox(-1.0500213F, -0.1F, -0.35F, 2.1F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(13, 28).addBox(0.04997875F, 5.2F, -0.3F, 0.9F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(18, 28).addBox(-0.70002127F, 5.3F, -0.4F, 0.4F, 3.0F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, 8.9F, 0.0F, 0.05235988F, 0.0F, -0.04363323F));
      // This is the front-centre strip at z −2.2. It mirrors shroud_1 in z with the z rotation
      // negated, and its tip on the next line likewise negates tip_1's z bend.
      PartDefinition bone_shroud_4 = bone_body.addOrReplaceChild("shroud_4", CubeListBuilder.create().texOffs(22, 28).addBox(-1.45F, -0.2F, -0.4F, 2.9F, 9.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(32, 28).addBox(-0.925F, -0.1F, -0.65F, 0.25F, 8.8F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(-0.0F, -1.0F, -2.2F, 0.0F, 0.0F, -0.13962634F));
      PartDefinition bone_shroud_tip_4 = bone_shroud_4.addOrReplaceChild("shroud_tip_4", CubeListBuilder.create().texOffs(36, 28).addBox(-1.05F, -0.1F, -0.35F, 2.1F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(44, 28).addBox(0.05F, 6.2F, -0.3F, 0.9F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(49, 28).addBox(-0.7F, 5.3F, -0.4F, 0.4F, 3.0F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, 8.9F, 0.0F, 0.0F, 0.0F, -0.13089968F));
      // shroud_5 at (+2.6847, −1.1) completes the six. Its tip's z bend of −12.5° is the opposite
      // of tip_0's +12.5°, so the two +x strips splay apart at their ends.
      PartDefinition bone_shroud_5 = bone_body.addOrReplaceChild("shroud_5", CubeListBuilder.create().texOffs(53, 28).addBox(-1.4499787F, -0.2F, -0.4F, 2.9F, 9.0F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(63, 28).addBox(-0.92497873F, -0.1F, -0.65F, 0.25F, 8.8F, 0.3F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(2.6846788F, -1.0F, -1.1F, -0.12091996F, 0.0F, -0.06981317F));
      PartDefinition bone_shroud_tip_5 = bone_shroud_5.addOrReplaceChild("shroud_tip_5", CubeListBuilder.create().texOffs(67, 28).addBox(-1.0499787F, -0.1F, -0.35F, 2.1F, 7.0F, 0.7F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(75, 28).addBox(0.05002125F, 5.2F, -0.3F, 0.9F, 3.2F, 0.6F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(80, 28).addBox(-0.69997877F, 5.3F, -0.4F, 0.4F, 3.0F, 0.5F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.0F, 8.9F, 0.0F, -0.05235988F, 0.0F, -0.21816616F));
      // The arm pivot sits at the shoulder, (−5, −7, 0.2), splayed −18° in z (0.3142 rad) and
      // swung 6° in x. The limb box runs from y −0.1 to 6.5, and a 3 × 7.2 × 0.8 plate sits behind
      // it at z 0.5 to 1.3. The forearm pivot at y 6.7 lies just past the limb's end at 6.5, so a
      // forearm pose bends at the elbow.
      PartDefinition bone_arm_right = bone_body.addOrReplaceChild("arm_right", CubeListBuilder.create().texOffs(84, 28).addBox(-1.1F, -0.1F, -1.2F, 1.8F, 6.6F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(94, 28).addBox(-1.9F, -0.4F, 0.5F, 3.0F, 7.2F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(-5.0F, -7.0F, 0.2F, 0.10471976F, 0.0F, 0.31415927F));
      // The forearm stacks several boxes. A 2.2-wide joint block is centred near the pivot. Two
      // parallel 0.65-wide rods run from y 0.65 to 6.95. A cuff is formed by plates at y 5.65–6.55
      // and 7.25–7.95, with side walls at x −1.825 and 1.175 spanning 6.05–7.55 between them. The
      // pose adds 15° in x and 7° in z. The hand pivots at 7.9 inside the lower plate, and the
      // chain hangs from y 6.8 near the cuff's −x wall.
      PartDefinition bone_forearm_right = bone_arm_right.addOrReplaceChild("forearm_right", CubeListBuilder.create().texOffs(104, 28).addBox(-1.1F, -0.8F, -1.15F, 2.2F, 2.2F, 2.3F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(115, 28).addBox(0.125F, 0.65F, -0.45F, 0.65F, 6.3F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(121, 28).addBox(-0.775F, 0.65F, -0.45F, 0.65F, 6.3F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(127, 28).addBox(-1.8F, 5.65F, -1.6F, 3.6F, 0.9F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(143, 28).addBox(-1.8F, 7.25F, -1.6F, 3.6F, 0.7F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(159, 28).addBox(-1.825F, 6.05F, -1.6F, 0.65F, 1.5F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(169, 28).addBox(1.175F, 6.05F, -1.6F, 0.65F, 1.5F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(-0.2F, 6.7F, -0.2F, 0.2617994F, 0.0F, 0.12217305F));
      // The hand box runs from y −0.1 to 2.3, and the fingers pivot at 2.2, 0.1 inside its bottom
      // edge, so they stay joined when bent. The pose is −12° in x and 9° in z.
      PartDefinition bone_hand_right = bone_forearm_right.addOrReplaceChild("hand_right", CubeListBuilder.create().texOffs(179, 28).addBox(-1.35F, -0.1F, -0.8F, 2.7F, 2.4F, 1.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 7.9F, 0.0F, -0.20943952F, 0.0F, 0.15707964F));
      // The four fingers pivot at x −1.17, −0.39, 0.39 and 1.17, a symmetric 0.78 step, and each
      // runs 2.8 down from its pivot. Their z angles of 12°, 4°, −4° and −12° fan them out, and
      // their x curl deepens by 5° per finger: −10°, −15°, −20°, −25°.
      PartDefinition bone_finger_right_0 = bone_hand_right.addOrReplaceChild("finger_right_0", CubeListBuilder.create().texOffs(190, 28).addBox(-0.275F, 0.0F, -0.325F, 0.55F, 2.8F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.17F, 2.2F, -0.2F, -0.17453294F, 0.0F, 0.20943952F));
      // The talon box is built upward on −Y, and the z rotation of π flips it to point down,
      // continuing past the finger. Its pivot at 2.7 is 0.1 short of the finger's 2.8 end, so the
      // two overlap. An x rotation of 0.6202 rad (about 35.5°) hooks it. Every talon on both hands
      // uses this same pose.
      PartDefinition bone_talon_right_0 = bone_finger_right_0.addOrReplaceChild("talon_right_0", CubeListBuilder.create().texOffs(195, 28).addBox(-0.2F, -1.7205F, -0.2F, 0.4F, 1.7205F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, 0.0F, 0.6202495F, 0.0F, 3.1415927F));
      PartDefinition bone_finger_right_1 = bone_hand_right.addOrReplaceChild("finger_right_1", CubeListBuilder.create().texOffs(199, 28).addBox(-0.275F, 0.0F, -0.325F, 0.55F, 2.8F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.39F, 2.2F, -0.2F, -0.2617994F, 0.0F, 0.06981317F));
      PartDefinition bone_talon_right_1 = bone_finger_right_1.addOrReplaceChild("talon_right_1", CubeListBuilder.create().texOffs(204, 28).addBox(-0.2F, -1.7205F, -0.2F, 0.4F, 1.7205F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, 0.0F, 0.6202495F, 0.0F, 3.1415927F));
      PartDefinition bone_finger_right_2 = bone_hand_right.addOrReplaceChild("finger_right_2", CubeListBuilder.create().texOffs(208, 28).addBox(-0.275F, 0.0F, -0.325F, 0.55F, 2.8F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.39F, 2.2F, -0.2F, -0.34906584F, 0.0F, -0.06981317F));
      PartDefinition bone_talon_right_2 = bone_finger_right_2.addOrReplaceChild("talon_right_2", CubeListBuilder.create().texOffs(213, 28).addBox(-0.2F, -1.7205F, -0.2F, 0.4F, 1.7205F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, 0.0F, 0.6202495F, 0.0F, 3.1415927F));
      PartDefinition bone_finger_right_3 = bone_hand_right.addOrReplaceChild("finger_right_3", CubeListBuilder.create().texOffs(217, 28).addBox(-0.275F, 0.0F, -0.325F, 0.55F, 2.8F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.17F, 2.2F, -0.2F, -0.43633232F, 0.0F, -0.20943952F));
      PartDefinition bone_talon_right_3 = bone_finger_right_3.addOrReplaceChild("talon_right_3", CubeListBuilder.create().texOffs(222, 28).addBox(-0.2F, -1.7205F, -0.2F, 0.4F, 1.7205F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, 0.0F, 0.6202495F, 0.0F, 3.1415927F));
      // The thumb starts near the hand's top edge at (−1.1, 0.6). With z −2.7118 rad (about
      // −155°), its −Y box gets the direction (sin θ, −cos θ) ≈ (−0.42, 0.91), pointing mostly
      // down and out toward −x.
      PartDefinition bone_thumb_right = bone_hand_right.addOrReplaceChild("thumb_right", CubeListBuilder.create().texOffs(226, 28).addBox(-0.325F, -2.687F, -0.325F, 0.65F, 2.687F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.1F, 0.6F, -0.2F, 0.18717168F, 0.0F, -2.7118304F));
      // chain_right has no boxes and acts as a shared pivot on the forearm at (−1.6, 6.8, 0).
      // Every link is its child and is placed in its space, so moving or rotating this one part
      // carries the whole chain.
      PartDefinition bone_chain_right = bone_forearm_right.addOrReplaceChild("chain_right", CubeListBuilder.create(), PartPose.offsetAndRotation(-1.6F, 6.8F, 0.0F, 0.0F, 0.0F, 0.0F));
      // Each ring is six end-pivot bars, each ending where the next begins, which closes an
      // elongated hexagon. Ring 0 lies in the x–y plane at z 0.8. Link 0_0 starts at (0.55, 0), is
      // 1.163 long, and has z −0.3741, so its direction is (−0.3655, −0.9308) and its step is
      // (−0.425, −1.0825). That lands on 0_1's pivot at (0.125, −1.0825). Link 0_1, 0.85 long at
      // −π/2, then runs along −x to (−0.725, −1.0825), which is 0_2's pivot. Moving one pivot
      // opens the loop unless its neighbours' lengths and angles change too.
      PartDefinition bone_link_right_0_0 = bone_chain_right.addOrReplaceChild("link_right_0_0", CubeListBuilder.create().texOffs(231, 28).addBox(-0.19F, -1.163F, -0.19F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.55F, 0.0F, 0.8F, 0.0F, 0.0F, -0.37410927F));
      PartDefinition bone_link_right_0_1 = bone_chain_right.addOrReplaceChild("link_right_0_1", CubeListBuilder.create().texOffs(235, 28).addBox(-0.19F, -0.84996825F, -0.19F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.125F, -1.0825317F, 0.8F, 0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_0_2 = bone_chain_right.addOrReplaceChild("link_right_0_2", CubeListBuilder.create().texOffs(239, 28).addBox(-0.19F, -1.1629683F, -0.19F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.725F, -1.0825317F, 0.8F, 0.0F, 0.0F, -2.7674835F));
      // The bar lengths in every ring run 1.163, 0.85, 1.163, 1.163, 0.85, 1.163, so the long axis
      // of each hexagon is along its two 0.85 bars' direction.
      PartDefinition bone_link_right_0_3 = bone_chain_right.addOrReplaceChild("link_right_0_3", CubeListBuilder.create().texOffs(243, 28).addBox(-0.19F, -1.163F, -0.19F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.15F, 0.0F, 0.8F, 0.0F, 0.0F, 2.7674835F));
      PartDefinition bone_link_right_0_4 = bone_chain_right.addOrReplaceChild("link_right_0_4", CubeListBuilder.create().texOffs(247, 28).addBox(-0.19F, -0.85003173F, -0.19F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.725F, 1.0825317F, 0.8F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_right_0_5 = bone_chain_right.addOrReplaceChild("link_right_0_5", CubeListBuilder.create().texOffs(251, 28).addBox(-0.19F, -1.1629318F, -0.19F, 0.38F, 1.1629F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.125F, 1.0825317F, 0.8F, 0.0F, 0.0F, 0.37410927F));
      // Ring 1 repeats the hexagon in the x–z plane. All its pivots share y 1.65, and the paired x
      // ±1.1967 / z ±π/2 rotations lay its bars flat. For example, 1_0 at (−1.04, 1.65, 0.7605)
      // reaches 1_1 at (−1.465, 1.65, 1.843), a step of (−0.425, 0, 1.0825). That is ring 0's
      // first step with y traded for z. Rings alternate between the two planes every 1.65 units
      // down, at y 0, 1.65, 3.3, 4.95, 6.6 and 8.25, so neighbouring rings sit crosswise.
      PartDefinition bone_link_right_1_0 = bone_chain_right.addOrReplaceChild("link_right_1_0", CubeListBuilder.create().texOffs(1, 40).addBox(-0.18998356F, -1.163F, -0.1900305F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.0400164F, 1.65F, 0.7605305F, -1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_1_1 = bone_chain_right.addOrReplaceChild("link_right_1_1", CubeListBuilder.create().texOffs(5, 40).addBox(-0.18998356F, -0.85F, -0.18996225F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.4650165F, 1.65F, 1.8430623F, -0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_1_2 = bone_chain_right.addOrReplaceChild("link_right_1_2", CubeListBuilder.create().texOffs(9, 40).addBox(-0.18998356F, -1.163F, -0.18996225F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.3150165F, 1.65F, 1.8430623F, 1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_1_3 = bone_chain_right.addOrReplaceChild("link_right_1_3", CubeListBuilder.create().texOffs(13, 40).addBox(-0.18998356F, -1.163F, -0.1900305F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.7400165F, 1.65F, 0.7605305F, 1.1966871F, 0.0F, 1.5707964F));
      PartDefinition bone_link_right_1_4 = bone_chain_right.addOrReplaceChild("link_right_1_4", CubeListBuilder.create().texOffs(17, 40).addBox(-0.18998356F, -0.85F, -0.18999875F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.3150165F, 1.65F, -0.32200125F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_right_1_5 = bone_chain_right.addOrReplaceChild("link_right_1_5", CubeListBuilder.create().texOffs(21, 40).addBox(-0.18998356F, -1.163F, -0.18999875F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.4650165F, 1.65F, -0.32200125F, -1.1966871F, 0.0F, 1.5707964F));
      // Ring 2 returns to the x–y plane at z 0.648. The ring centres drift in x: −0.3 for ring 0,
      // −1.89 for ring 1, −3.06 for ring 2, −3.50 for ring 3, −3.09 for ring 4 and −1.95 for ring
      // 5. The chain therefore bows out toward −x and swings back near its lower end.
      PartDefinition bone_link_right_2_0 = bone_chain_right.addOrReplaceChild("link_right_2_0", CubeListBuilder.create().texOffs(25, 40).addBox(-0.19000646F, -1.163F, -0.18995336F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.2096934F, 3.3F, 0.64835334F, 0.0F, 0.0F, -0.37410927F));
      PartDefinition bone_link_right_2_1 = bone_chain_right.addOrReplaceChild("link_right_2_1", CubeListBuilder.create().texOffs(29, 40).addBox(-0.19000646F, -0.84996825F, -0.18995336F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.6346936F, 2.2174683F, 0.64835334F, 0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_2_2 = bone_chain_right.addOrReplaceChild("link_right_2_2", CubeListBuilder.create().texOffs(33, 40).addBox(-0.19000646F, -1.1629683F, -0.18995336F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.4846935F, 2.2174683F, 0.64835334F, 0.0F, 0.0F, -2.7674835F));
      PartDefinition bone_link_right_2_3 = bone_chain_right.addOrReplaceChild("link_right_2_3", CubeListBuilder.create().texOffs(37, 40).addBox(-0.19000646F, -1.163F, -0.18995336F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.9096935F, 3.3F, 0.64835334F, 0.0F, 0.0F, 2.7674835F));
      PartDefinition bone_link_right_2_4 = bone_chain_right.addOrReplaceChild("link_right_2_4", CubeListBuilder.create().texOffs(41, 40).addBox(-0.19000646F, -0.85003173F, -0.18995336F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.4846935F, 4.3825316F, 0.64835334F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_right_2_5 = bone_chain_right.addOrReplaceChild("link_right_2_5", CubeListBuilder.create().texOffs(45, 40).addBox(-0.19000646F, -1.1629318F, -0.18995336F, 0.38F, 1.1629F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.6346936F, 4.3825316F, 0.64835334F, 0.0F, 0.0F, 0.37410927F));
      // Ring 3 is flat again at y 4.95 and spans z from −0.60 to 1.56.
      PartDefinition bone_link_right_3_0 = bone_chain_right.addOrReplaceChild("link_right_3_0", CubeListBuilder.create().texOffs(49, 40).addBox(-0.1899865F, -1.163F, -0.18997888F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.6498134F, 4.95F, 0.48117888F, -1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_3_1 = bone_chain_right.addOrReplaceChild("link_right_3_1", CubeListBuilder.create().texOffs(53, 40).addBox(-0.1899865F, -0.85F, -0.19001064F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.0748136F, 4.95F, 1.5637107F, -0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_3_2 = bone_chain_right.addOrReplaceChild("link_right_3_2", CubeListBuilder.create().texOffs(57, 40).addBox(-0.1899865F, -1.163F, -0.19001064F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.9248135F, 4.95F, 1.5637107F, 1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_3_3 = bone_chain_right.addOrReplaceChild("link_right_3_3", CubeListBuilder.create().texOffs(61, 40).addBox(-0.1899865F, -1.163F, -0.18997888F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-4.3498135F, 4.95F, 0.48117888F, 1.1966871F, 0.0F, 1.5707964F));
      PartDefinition bone_link_right_3_4 = bone_chain_right.addOrReplaceChild("link_right_3_4", CubeListBuilder.create().texOffs(65, 40).addBox(-0.1899865F, -0.85F, -0.19004712F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.9248135F, 4.95F, -0.6013529F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_right_3_5 = bone_chain_right.addOrReplaceChild("link_right_3_5", CubeListBuilder.create().texOffs(69, 40).addBox(-0.1899865F, -1.163F, -0.19004712F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.0748136F, 4.95F, -0.6013529F, -1.1966871F, 0.0F, 1.5707964F));
      // Ring 4 stands in the x–y plane at z 0.285 and uses the same rotation sequence as rings 0
      // and 2.
      PartDefinition bone_link_right_4_0 = bone_chain_right.addOrReplaceChild("link_right_4_0", CubeListBuilder.create().texOffs(73, 40).addBox(-0.18997447F, -1.163F, -0.19000024F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.2440255F, 6.6F, 0.28540024F, 0.0F, 0.0F, -0.37410927F));
      PartDefinition bone_link_right_4_1 = bone_chain_right.addOrReplaceChild("link_right_4_1", CubeListBuilder.create().texOffs(77, 40).addBox(-0.18997447F, -0.84996825F, -0.19000024F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.6690254F, 5.5174685F, 0.28540024F, 0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_4_2 = bone_chain_right.addOrReplaceChild("link_right_4_2", CubeListBuilder.create().texOffs(81, 40).addBox(-0.18997447F, -1.1629683F, -0.19000024F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.5190256F, 5.5174685F, 0.28540024F, 0.0F, 0.0F, -2.7674835F));
      PartDefinition bone_link_right_4_3 = bone_chain_right.addOrReplaceChild("link_right_4_3", CubeListBuilder.create().texOffs(85, 40).addBox(-0.18997447F, -1.163F, -0.19000024F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.9440255F, 6.6F, 0.28540024F, 0.0F, 0.0F, 2.7674835F));
      PartDefinition bone_link_right_4_4 = bone_chain_right.addOrReplaceChild("link_right_4_4", CubeListBuilder.create().texOffs(89, 40).addBox(-0.18997447F, -0.85003173F, -0.19000024F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.5190256F, 7.682532F, 0.28540024F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_right_4_5 = bone_chain_right.addOrReplaceChild("link_right_4_5", CubeListBuilder.create().texOffs(93, 40).addBox(-0.18997447F, -1.1629318F, -0.19000024F, 0.38F, 1.1629F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.6690254F, 7.682532F, 0.28540024F, 0.0F, 0.0F, 0.37410927F));
      // Ring 5 is the lowest, flat at y 8.25, and sits about 1.45 below the ring above.
      PartDefinition bone_link_right_5_0 = bone_chain_right.addOrReplaceChild("link_right_5_0", CubeListBuilder.create().texOffs(97, 40).addBox(-0.18999562F, -1.163F, -0.19002658F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.0996044F, 8.25F, 0.09192658F, -1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_5_1 = bone_chain_right.addOrReplaceChild("link_right_5_1", CubeListBuilder.create().texOffs(101, 40).addBox(-0.18999562F, -0.85F, -0.18995833F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.5246044F, 8.25F, 1.1744584F, -0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_5_2 = bone_chain_right.addOrReplaceChild("link_right_5_2", CubeListBuilder.create().texOffs(105, 40).addBox(-0.18999562F, -1.163F, -0.18995833F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.3746045F, 8.25F, 1.1744584F, 1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_right_5_3 = bone_chain_right.addOrReplaceChild("link_right_5_3", CubeListBuilder.create().texOffs(109, 40).addBox(-0.18999562F, -1.163F, -0.19002658F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.7996044F, 8.25F, 0.09192658F, 1.1966871F, 0.0F, 1.5707964F));
      PartDefinition bone_link_right_5_4 = bone_chain_right.addOrReplaceChild("link_right_5_4", CubeListBuilder.create().texOffs(113, 40).addBox(-0.18999562F, -0.85F, -0.18999483F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-2.3746045F, 8.25F, -0.9906052F, 0.0F, 0.0F, 1.5707964F));
      // The left arm mirrors the right one about its pivot. The pivot is at x +5 with z +18°, and
      // the boxes shift so the limb spans x −0.7 to 1.1 and the plate −1.1 to 1.9, instead of −1.1
      // to 0.7 and −1.9 to 1.1.
      PartDefinition bone_arm_left = bone_body.addOrReplaceChild("arm_left", CubeListBuilder.create().texOffs(117, 40).addBox(-0.7F, -0.1F, -1.2F, 1.8F, 6.6F, 2.0F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(127, 40).addBox(-1.1F, -0.4F, 0.5F, 3.0F, 7.2F, 0.8F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(5.0F, -7.0F, 0.2F, 0.10471976F, 0.0F, -0.31415927F));
      // The left forearm swaps the order of its two rods, moves its pivot to x +0.2 and negates
      // the 7° z angle. The cuff walls at −1.825 and 1.175 are already symmetric about x 0, so
      // they keep the right side's values.
      PartDefinition bone_forearm_left = bone_arm_left.addOrReplaceChild("forearm_left", CubeListBuilder.create().texOffs(137, 40).addBox(-1.1F, -0.8F, -1.15F, 2.2F, 2.2F, 2.3F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(148, 40).addBox(-0.775F, 0.65F, -0.45F, 0.65F, 6.3F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(154, 40).addBox(0.125F, 0.65F, -0.45F, 0.65F, 6.3F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(160, 40).addBox(-1.8F, 5.65F, -1.6F, 3.6F, 0.9F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(176, 40).addBox(-1.8F, 7.25F, -1.6F, 3.6F, 0.7F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(192, 40).addBox(-1.825F, 6.05F, -1.6F, 0.65F, 1.5F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F)
         .texOffs(202, 40).addBox(1.175F, 6.05F, -1.6F, 0.65F, 1.5F, 3.2F, CubeDeformation.NONE, 0.5F, 0.5F),
         PartPose.offsetAndRotation(0.2F, 6.7F, -0.2F, 0.2617994F, 0.0F, -0.12217305F));
      // The left hand matches the right hand's box and pivot, with the z angle negated to −9°.
      PartDefinition bone_hand_left = bone_forearm_left.addOrReplaceChild("hand_left", CubeListBuilder.create().texOffs(212, 40).addBox(-1.35F, -0.1F, -0.8F, 2.7F, 2.4F, 1.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 7.9F, 0.0F, -0.20943952F, 0.0F, -0.15707964F));
      PartDefinition bone_finger_left_0 = bone_hand_left.addOrReplaceChild("finger_left_0", CubeListBuilder.create().texOffs(223, 40).addBox(-0.275F, 0.0F, -0.325F, 0.55F, 2.8F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-1.17F, 2.2F, -0.2F, -0.17453294F, 0.0F, 0.20943952F));
      PartDefinition bone_talon_left_0 = bone_finger_left_0.addOrReplaceChild("talon_left_0", CubeListBuilder.create().texOffs(228, 40).addBox(-0.2F, -1.7205F, -0.2F, 0.4F, 1.7205F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, 0.0F, 0.6202495F, 0.0F, 3.1415927F));
      PartDefinition bone_finger_left_1 = bone_hand_left.addOrReplaceChild("finger_left_1", CubeListBuilder.create().texOffs(232, 40).addBox(-0.275F, 0.0F, -0.325F, 0.55F, 2.8F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.39F, 2.2F, -0.2F, -0.2617994F, 0.0F, 0.06981317F));
      PartDefinition bone_talon_left_1 = bone_finger_left_1.addOrReplaceChild("talon_left_1", CubeListBuilder.create().texOffs(237, 40).addBox(-0.2F, -1.7205F, -0.2F, 0.4F, 1.7205F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, 0.0F, 0.6202495F, 0.0F, 3.1415927F));
      PartDefinition bone_finger_left_2 = bone_hand_left.addOrReplaceChild("finger_left_2", CubeListBuilder.create().texOffs(241, 40).addBox(-0.275F, 0.0F, -0.325F, 0.55F, 2.8F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.39F, 2.2F, -0.2F, -0.34906584F, 0.0F, -0.06981317F));
      PartDefinition bone_talon_left_2 = bone_finger_left_2.addOrReplaceChild("talon_left_2", CubeListBuilder.create().texOffs(246, 40).addBox(-0.2F, -1.7205F, -0.2F, 0.4F, 1.7205F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, 0.0F, 0.6202495F, 0.0F, 3.1415927F));
      PartDefinition bone_finger_left_3 = bone_hand_left.addOrReplaceChild("finger_left_3", CubeListBuilder.create().texOffs(250, 40).addBox(-0.275F, 0.0F, -0.325F, 0.55F, 2.8F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.17F, 2.2F, -0.2F, -0.43633232F, 0.0F, -0.20943952F));
      // This texOffs wraps to u 1 on a new row at v 51, because the row at v 40 had reached u 250.
      // The texture rows used are v 1, 16, 28, 40 and 51.
      PartDefinition bone_talon_left_3 = bone_finger_left_3.addOrReplaceChild("talon_left_3", CubeListBuilder.create().texOffs(1, 51).addBox(-0.2F, -1.7205F, -0.2F, 0.4F, 1.7205F, 0.4F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, 2.7F, 0.0F, 0.6202495F, 0.0F, 3.1415927F));
      PartDefinition bone_thumb_left = bone_hand_left.addOrReplaceChild("thumb_left", CubeListBuilder.create().texOffs(5, 51).addBox(-0.325F, -2.687F, -0.325F, 0.65F, 2.687F, 0.65F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.1F, 0.6F, -0.2F, 0.18717168F, 0.0F, 2.7118304F));
      // chain_left is the left chain's empty shared pivot, placed at x +1.6 on the forearm to
      // mirror chain_right.
      PartDefinition bone_chain_left = bone_forearm_left.addOrReplaceChild("chain_left", CubeListBuilder.create(), PartPose.offsetAndRotation(1.6F, 6.8F, 0.0F, 0.0F, 0.0F, 0.0F));
      // The left links take mirrored positions but keep the right chain's rotation order, and the
      // loop still closes. Link 0_0 starts at (1.15, 0) and steps (−0.425, −1.0825) to 0_1's pivot
      // at (0.725, −1.0825). The left pivots are the right ones' x values negated, listed in a
      // different order round the ring.
      PartDefinition bone_link_left_0_0 = bone_chain_left.addOrReplaceChild("link_left_0_0", CubeListBuilder.create().texOffs(10, 51).addBox(-0.19F, -1.163F, -0.19F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.15F, 0.0F, 0.8F, 0.0F, 0.0F, -0.37410927F));
      PartDefinition bone_link_left_0_1 = bone_chain_left.addOrReplaceChild("link_left_0_1", CubeListBuilder.create().texOffs(14, 51).addBox(-0.19F, -0.84996825F, -0.19F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.725F, -1.0825317F, 0.8F, 0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_0_2 = bone_chain_left.addOrReplaceChild("link_left_0_2", CubeListBuilder.create().texOffs(18, 51).addBox(-0.19F, -1.1629683F, -0.19F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.125F, -1.0825317F, 0.8F, 0.0F, 0.0F, -2.7674835F));
      PartDefinition bone_link_left_0_3 = bone_chain_left.addOrReplaceChild("link_left_0_3", CubeListBuilder.create().texOffs(22, 51).addBox(-0.19F, -1.163F, -0.19F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.55F, 0.0F, 0.8F, 0.0F, 0.0F, 2.7674835F));
      PartDefinition bone_link_left_0_4 = bone_chain_left.addOrReplaceChild("link_left_0_4", CubeListBuilder.create().texOffs(26, 51).addBox(-0.19F, -0.85003173F, -0.19F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-0.125F, 1.0825317F, 0.8F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_left_0_5 = bone_chain_left.addOrReplaceChild("link_left_0_5", CubeListBuilder.create().texOffs(30, 51).addBox(-0.19F, -1.1629318F, -0.19F, 0.38F, 1.1629F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.725F, 1.0825317F, 0.8F, 0.0F, 0.0F, 0.37410927F));
      // Left ring 1 is flat at y 1.65, centred near x +1.89, mirroring the right chain's drift.
      PartDefinition bone_link_left_1_0 = bone_chain_left.addOrReplaceChild("link_left_1_0", CubeListBuilder.create().texOffs(34, 51).addBox(-0.19001643F, -1.163F, -0.1900305F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.7400165F, 1.65F, 0.7605305F, -1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_1_1 = bone_chain_left.addOrReplaceChild("link_left_1_1", CubeListBuilder.create().texOffs(38, 51).addBox(-0.19001643F, -0.85F, -0.18996225F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.3150165F, 1.65F, 1.8430623F, -0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_1_2 = bone_chain_left.addOrReplaceChild("link_left_1_2", CubeListBuilder.create().texOffs(42, 51).addBox(-0.19001643F, -1.163F, -0.18996225F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.4650165F, 1.65F, 1.8430623F, 1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_1_3 = bone_chain_left.addOrReplaceChild("link_left_1_3", CubeListBuilder.create().texOffs(46, 51).addBox(-0.19001643F, -1.163F, -0.1900305F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.0400164F, 1.65F, 0.7605305F, 1.1966871F, 0.0F, 1.5707964F));
      PartDefinition bone_link_left_1_4 = bone_chain_left.addOrReplaceChild("link_left_1_4", CubeListBuilder.create().texOffs(50, 51).addBox(-0.19001643F, -0.85F, -0.18999875F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.4650165F, 1.65F, -0.32200125F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_left_1_5 = bone_chain_left.addOrReplaceChild("link_left_1_5", CubeListBuilder.create().texOffs(54, 51).addBox(-0.19001643F, -1.163F, -0.18999875F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.3150165F, 1.65F, -0.32200125F, -1.1966871F, 0.0F, 1.5707964F));
      // Left ring 2 is upright at z 0.648, centred near x +3.06.
      PartDefinition bone_link_left_2_0 = bone_chain_left.addOrReplaceChild("link_left_2_0", CubeListBuilder.create().texOffs(58, 51).addBox(-0.18999353F, -1.163F, -0.18995336F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.9096935F, 3.3F, 0.64835334F, 0.0F, 0.0F, -0.37410927F));
      PartDefinition bone_link_left_2_1 = bone_chain_left.addOrReplaceChild("link_left_2_1", CubeListBuilder.create().texOffs(62, 51).addBox(-0.18999353F, -0.84996825F, -0.18995336F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.4846935F, 2.2174683F, 0.64835334F, 0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_2_2 = bone_chain_left.addOrReplaceChild("link_left_2_2", CubeListBuilder.create().texOffs(66, 51).addBox(-0.18999353F, -1.1629683F, -0.18995336F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.6346936F, 2.2174683F, 0.64835334F, 0.0F, 0.0F, -2.7674835F));
      PartDefinition bone_link_left_2_3 = bone_chain_left.addOrReplaceChild("link_left_2_3", CubeListBuilder.create().texOffs(70, 51).addBox(-0.18999353F, -1.163F, -0.18995336F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.2096934F, 3.3F, 0.64835334F, 0.0F, 0.0F, 2.7674835F));
      PartDefinition bone_link_left_2_4 = bone_chain_left.addOrReplaceChild("link_left_2_4", CubeListBuilder.create().texOffs(74, 51).addBox(-0.18999353F, -0.85003173F, -0.18995336F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.6346936F, 4.3825316F, 0.64835334F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_left_2_5 = bone_chain_left.addOrReplaceChild("link_left_2_5", CubeListBuilder.create().texOffs(78, 51).addBox(-0.18999353F, -1.1629318F, -0.18995336F, 0.38F, 1.1629F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.4846935F, 4.3825316F, 0.64835334F, 0.0F, 0.0F, 0.37410927F));
      // Left ring 3 is flat at y 4.95, centred at x +3.50, the furthest point of the bow.
      PartDefinition bone_link_left_3_0 = bone_chain_left.addOrReplaceChild("link_left_3_0", CubeListBuilder.create().texOffs(82, 51).addBox(-0.1900135F, -1.163F, -0.18997888F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(4.3498135F, 4.95F, 0.48117888F, -1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_3_1 = bone_chain_left.addOrReplaceChild("link_left_3_1", CubeListBuilder.create().texOffs(86, 51).addBox(-0.1900135F, -0.85F, -0.19001064F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.9248135F, 4.95F, 1.5637107F, -0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_3_2 = bone_chain_left.addOrReplaceChild("link_left_3_2", CubeListBuilder.create().texOffs(90, 51).addBox(-0.1900135F, -1.163F, -0.19001064F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.0748136F, 4.95F, 1.5637107F, 1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_3_3 = bone_chain_left.addOrReplaceChild("link_left_3_3", CubeListBuilder.create().texOffs(94, 51).addBox(-0.1900135F, -1.163F, -0.18997888F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.6498134F, 4.95F, 0.48117888F, 1.1966871F, 0.0F, 1.5707964F));
      PartDefinition bone_link_left_3_4 = bone_chain_left.addOrReplaceChild("link_left_3_4", CubeListBuilder.create().texOffs(98, 51).addBox(-0.1900135F, -0.85F, -0.19004712F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.0748136F, 4.95F, -0.6013529F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_left_3_5 = bone_chain_left.addOrReplaceChild("link_left_3_5", CubeListBuilder.create().texOffs(102, 51).addBox(-0.1900135F, -1.163F, -0.19004712F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.9248135F, 4.95F, -0.6013529F, -1.1966871F, 0.0F, 1.5707964F));
      // Left ring 4 is upright at z 0.285, centred near x +3.09.
      PartDefinition bone_link_left_4_0 = bone_chain_left.addOrReplaceChild("link_left_4_0", CubeListBuilder.create().texOffs(106, 51).addBox(-0.19002552F, -1.163F, -0.19000024F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.9440255F, 6.6F, 0.28540024F, 0.0F, 0.0F, -0.37410927F));
      PartDefinition bone_link_left_4_1 = bone_chain_left.addOrReplaceChild("link_left_4_1", CubeListBuilder.create().texOffs(110, 51).addBox(-0.19002552F, -0.84996825F, -0.19000024F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.5190256F, 5.5174685F, 0.28540024F, 0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_4_2 = bone_chain_left.addOrReplaceChild("link_left_4_2", CubeListBuilder.create().texOffs(114, 51).addBox(-0.19002552F, -1.1629683F, -0.19000024F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.6690254F, 5.5174685F, 0.28540024F, 0.0F, 0.0F, -2.7674835F));
      PartDefinition bone_link_left_4_3 = bone_chain_left.addOrReplaceChild("link_left_4_3", CubeListBuilder.create().texOffs(118, 51).addBox(-0.19002552F, -1.163F, -0.19000024F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.2440255F, 6.6F, 0.28540024F, 0.0F, 0.0F, 2.7674835F));
      PartDefinition bone_link_left_4_4 = bone_chain_left.addOrReplaceChild("link_left_4_4", CubeListBuilder.create().texOffs(122, 51).addBox(-0.19002552F, -0.85003173F, -0.19000024F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.6690254F, 7.682532F, 0.28540024F, 0.0F, 0.0F, 1.5707964F));
      PartDefinition bone_link_left_4_5 = bone_chain_left.addOrReplaceChild("link_left_4_5", CubeListBuilder.create().texOffs(126, 51).addBox(-0.19002552F, -1.1629318F, -0.19000024F, 0.38F, 1.1629F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.5190256F, 7.682532F, 0.28540024F, 0.0F, 0.0F, 0.37410927F));
      // Left ring 5 is flat at y 8.25, centred near x +1.95.
      PartDefinition bone_link_left_5_0 = bone_chain_left.addOrReplaceChild("link_left_5_0", CubeListBuilder.create().texOffs(130, 51).addBox(-0.1900044F, -1.163F, -0.19002658F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.7996044F, 8.25F, 0.09192658F, -1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_5_1 = bone_chain_left.addOrReplaceChild("link_left_5_1", CubeListBuilder.create().texOffs(134, 51).addBox(-0.1900044F, -0.85F, -0.18995833F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(2.3746045F, 8.25F, 1.1744584F, -0.0F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_5_2 = bone_chain_left.addOrReplaceChild("link_left_5_2", CubeListBuilder.create().texOffs(138, 51).addBox(-0.1900044F, -1.163F, -0.18995833F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.5246044F, 8.25F, 1.1744584F, 1.1966871F, 0.0F, -1.5707964F));
      PartDefinition bone_link_left_5_3 = bone_chain_left.addOrReplaceChild("link_left_5_3", CubeListBuilder.create().texOffs(142, 51).addBox(-0.1900044F, -1.163F, -0.19002658F, 0.38F, 1.163F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.0996044F, 8.25F, 0.09192658F, 1.1966871F, 0.0F, 1.5707964F));
      PartDefinition bone_link_left_5_4 = bone_chain_left.addOrReplaceChild("link_left_5_4", CubeListBuilder.create().texOffs(146, 51).addBox(-0.1900044F, -0.85F, -0.18999483F, 0.38F, 0.85F, 0.38F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(1.5246044F, 8.25F, -0.9906052F, 0.0F, 0.0F, 1.5707964F));
      // The collar is an empty pivot at (0, −9, 2.5) in body space, level with the head pivot and
      // set back toward the body's rear plate. Its nine bars are placed in this space.
      PartDefinition bone_collar = bone_body.addOrReplaceChild("collar", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -9.0F, 2.5F, 0.0F, 0.0F, 0.0F));
      // The nine bars run round an ellipse centred at (0, −1) with semi-axes of 6 in x and 5.5 in
      // y. Pivots sit at 30° steps from 0° to 240°, at (6 cos a, −1 − 5.5 sin a). Each bar is the
      // chord to the next point. Bar 0 goes from (6, −1) to (5.196, −3.75): a step of (−0.804,
      // −2.75), length 2.865, which equals its box height. Its z of −0.2844 gives the direction
      // (sin, −cos) = (−0.2806, −0.9598), matching that step. The last chord ends at 270°, so
      // nothing spans 270° to 360° and the ring stays open.
      PartDefinition bone_broken_collar_0 = bone_collar.addOrReplaceChild("broken_collar_0", CubeListBuilder.create().texOffs(150, 51).addBox(-0.45F, -2.8651F, -0.45F, 0.9F, 2.8651F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(6.0F, -1.0F, 0.5F, 0.0F, 0.0F, -0.28438526F));
      PartDefinition bone_broken_collar_1 = bone_collar.addOrReplaceChild("broken_collar_1", CubeListBuilder.create().texOffs(156, 51).addBox(-0.44995242F, -2.9792F, -0.45F, 0.9F, 2.9792F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(5.196152F, -3.75F, 0.5F, 0.0F, 0.0F, -0.8288491F));
      PartDefinition bone_broken_collar_2 = bone_collar.addOrReplaceChild("broken_collar_2", CubeListBuilder.create().texOffs(162, 51).addBox(-0.45F, -3.0891602F, -0.45F, 0.9F, 3.0892F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(3.0F, -5.7631397F, 0.5F, 0.0F, 0.0F, -1.3299441F));
      // This bar sits at the ellipse top, 90° at (0, −6.5). Its chord to (−3, −5.763) has length
      // 3.0892, the longest with bar 2, which mirrors it.
      PartDefinition bone_broken_collar_3 = bone_collar.addOrReplaceChild("broken_collar_3", CubeListBuilder.create().texOffs(168, 51).addBox(-0.45F, -3.0892F, -0.45F, 0.9F, 3.0892F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(0.0F, -6.5F, 0.5F, 0.0F, 0.0F, -1.8116485F));
      PartDefinition bone_broken_collar_4 = bone_collar.addOrReplaceChild("broken_collar_4", CubeListBuilder.create().texOffs(174, 51).addBox(-0.45F, -2.9792602F, -0.45F, 0.9F, 2.9793F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.0F, -5.7631397F, 0.5F, 0.0F, 0.0F, -2.3127437F));
      PartDefinition bone_broken_collar_5 = bone_collar.addOrReplaceChild("broken_collar_5", CubeListBuilder.create().texOffs(180, 51).addBox(-0.45004758F, -2.8651F, -0.45F, 0.9F, 2.8651F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.196152F, -3.75F, 0.5F, 0.0F, 0.0F, -2.8572073F));
      // Bar 6 at 180°, (−6, −1), mirrors bar 0: its z of 2.8572 equals π − 0.2844, and it keeps
      // the 2.8651 length.
      PartDefinition bone_broken_collar_6 = bone_collar.addOrReplaceChild("broken_collar_6", CubeListBuilder.create().texOffs(186, 51).addBox(-0.45F, -2.8651F, -0.45F, 0.9F, 2.8651F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-6.0F, -1.0F, 0.5F, 0.0F, 0.0F, 2.8572073F));
      PartDefinition bone_broken_collar_7 = bone_collar.addOrReplaceChild("broken_collar_7", CubeListBuilder.create().texOffs(192, 51).addBox(-0.45004758F, -2.9792F, -0.45F, 0.9F, 2.9792F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-5.196152F, 1.75F, 0.5F, 0.0F, 0.0F, 2.3127437F));
      // The final chord runs from (−3, 3.763) to the 270° point (0, 4.5), a step of (3, 0.737) and
      // length 3.089. Moving any collar pivot means recomputing the lengths and angles of both
      // bars that meet there.
      PartDefinition bone_broken_collar_8 = bone_collar.addOrReplaceChild("broken_collar_8", CubeListBuilder.create().texOffs(198, 51).addBox(-0.45F, -3.0891397F, -0.45F, 0.9F, 3.0891F, 0.9F, CubeDeformation.NONE, 0.5F, 0.5F), PartPose.offsetAndRotation(-3.0F, 3.7631397F, 0.5F, 0.0F, 0.0F, 1.8116485F));

      // The 512 × 512 size is what the 0.5 texture scale above multiplies, so changing it changes
      // every UV on the model.
      return LayerDefinition.create(mesh, 512, 512);
   }

   /**
    * The private constructor prevents instances, so the class is used only through the static
    * createLayer.
    */
   private IronboundWraithGeometry() {
   }
}
