/*
 * Builds the static mesh for a many-eyed humanoid model and packages it with its texture size as a
 * layer definition. A single static method creates a mesh whose only top-level part is the torso.
 * The head, arms, legs, spine, chest maw and two tentacle roots all hang off the torso, and the
 * eyes and cranium hang off the head. Each child's pose is expressed in its parent's space, so
 * moving a parent carries its whole subtree with it.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Layer geometry for the corrupt visionary: a humanoid torso with a tilted head
 * under an enlarged cranium, a brow eye and a 3×3 grid of mind-eyes, long arms
 * ending in finger-bones, a lower maw on the chest, a spine ridge and two
 * three-segment thought-tentacles rising from the shoulders. UV 1536×1024.
 */
public final class CorruptVisionaryGeometry
{
    /**
     * Builds a new mesh on every call. The pose angles are in radians: 0.08726646 is 5°,
     * 0.20943952 is 12° and 0.7853982 is 45°.
     */
    public static LayerDefinition createLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        // The torso is the only part attached directly to this root, so it is the single handle
        // for the whole body.
        PartDefinition root = mesh.getRoot();

        // Box coordinates are relative to the torso pivot at y = 11. The body shell spans y -11 to
        // 1, so the legs are pivoted at 1, the bottom of the shell.
        PartDefinition torso = root.addOrReplaceChild("torso",
            CubeListBuilder.create()
                // Body shell
                .texOffs(780, 12).addBox(-4.0F, -11.0F, -3.0F, 8.0F, 12.0F, 6.0F)
                .texOffs(804, 42).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F) // hem overhang
                .texOffs(960, 64).addBox(-1.0F, -10.0F, -4.0F, 2.0F, 8.0F, 1.0F), // front seam panel
            PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Head: 8×8×7 skull with lower jaw and maw plate, tilted 5° around Z
        PartDefinition head = torso.addOrReplaceChild("head",
            CubeListBuilder.create()
                .texOffs(780, 12).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
                .texOffs(960, 36).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F) // lower jaw
                .texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F), // bone maw plate
            PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, 0.08726646F));

        // Brow eye: socket, iris and pupil slit
        head.addOrReplaceChild("brow_eye",
            CubeListBuilder.create()
                .texOffs(960, 36).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
                .texOffs(896, 202).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
                .texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F),
            PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));

        // Enlarged cranium shell with an occipital dome
        head.addOrReplaceChild("g7_cranium", CubeListBuilder.create().texOffs(780, 12)
                    .addBox(-7.0F, -7.0F, -3.0F, 14.0F, 9.0F, 8.0F)
                    .texOffs(960, 36).addBox(-2.0F, -10.0F, -4.0F, 5.0F, 5.0F, 7.0F), // occipital bubble
                PartPose.offsetAndRotation(0.0F, -5.0F, 1.0F, 0.0F, 0.0F, 0.0F));

        // Mind-eyes: 3×3 grid, columns at x = -4/0/4, rows at y = -4/-8/-12
        for (int eye = 0; eye < 9; ++ eye)
            {
                // The index suffix gives each eye a distinct name; a repeated name would make
                // addOrReplaceChild overwrite the earlier eye. The x offset comes from eye % 3 and
                // the y offset from eye / 3. For example, eye 5 gives column 2, so x = (2 - 1) * 4
                // = 4, and row 1, so y = -4 - 4 = -8, at z = -4.5.
                head.addOrReplaceChild("mind_eye_" + eye,
                CubeListBuilder.create()
                    .texOffs(960, 64).addBox(-1.05F, -1.05F, -0.5F, 2.1F, 2.1F, 1.0F)
                    .texOffs(896, 202).addBox(-0.675F, -0.675F, -1.0F, 1.35F, 1.35F, 0.65F)
                    .texOffs(268, 16).addBox(-0.195F, -0.48F, -1.15F, 0.39F, 0.96F, 0.3F),
                PartPose.offsetAndRotation(((eye % 3) - 1) * 4.0F, 
                                    - 4.0F - ((eye / 3) * 4.0F),
                                    - 4.5F, 0.0F, 0.0F, 0.0F));
            }

        // ---- Arms: upper arm + forearm + three finger-bones, splayed 12° outwards ----
        torso.addOrReplaceChild("left_arm",
            CubeListBuilder.create()
                .texOffs(780, 12).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(960, 36).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F) // forearm
                .texOffs(960, 64).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F) // finger-bone L
                .texOffs(960, 8).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F) // finger-bone M
                .texOffs(960, 36).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), // finger-bone R
            PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
        // The leg hangs from the torso rather than the root, so any torso rotation also swings the
        // legs. Its boot box reaches further forward (z -3.5) than the shin.
        torso.addOrReplaceChild("left_leg",
            CubeListBuilder.create()
                .texOffs(828, 72).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(780, 12).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(960, 36).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), // boot
            PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Mirrors the left arm at x = +6 and negates its Z rotation, so both arms splay outward
        // from the body. The finger-bone texture offsets are assigned in a different order than on
        // the left arm.
        torso.addOrReplaceChild("right_arm",
            CubeListBuilder.create()
                .texOffs(828, 72).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(960, 8).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F) // forearm
                .texOffs(960, 36).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F) // finger-bone L
                .texOffs(960, 64).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F) // finger-bone M
                .texOffs(960, 8).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), // finger-bone R
            PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
        // Mirrors the left leg at x = +2.5 with the same box sizes but different texture offsets.
        torso.addOrReplaceChild("right_leg",
            CubeListBuilder.create()
                .texOffs(804, 42).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(828, 72).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(960, 8).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), // boot
            PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Spine ridge along the back
        torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(960, 36)
                    .addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F),
                PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));

        // Lower maw on the chest
        torso.addOrReplaceChild("g6_lower_maw",
            CubeListBuilder.create().texOffs(852, 196)
                .addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F),
            PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));

        // Thought-tentacles: three tapering segments per side, each one attached to the tip of the previous
        PartDefinition ThoughtLeft0 = torso.addOrReplaceChild("thought_l_0",
            CubeListBuilder.create().texOffs(828, 72)
                .addBox(-1.15F, -11.357817F, -1.15F, 2.3F, 11.357817F, 2.3F),
            PartPose.offsetAndRotation(-4.0F, -14.0F, 1.0F, -0.08815924F, 0.0F, -0.7853982F));
        // The pivot y of -11.357817 equals the parent box's height. That box runs from -11.357817
        // to 0, so this segment starts exactly at the parent's tip. Changing either the parent's
        // length or this offset without the other opens a gap or creates an overlap.
        PartDefinition ThoughtLeft1 = ThoughtLeft0.addOrReplaceChild("thought_l_1",
            CubeListBuilder.create().texOffs(780, 12)
                .addBox(-0.925F, -8.774964F, -0.925F, 1.85F, 8.774964F, 1.85F),
            PartPose.offsetAndRotation(0.0F, -11.357817F, -0.0F, 0.19338304F, 0.08023937F, -1.9988915F));
        // The same tip-chaining rule applies here: the offset -8.774964 matches the middle
        // segment's height. Widths taper from 2.3 to 1.85 to 1.4 along the tentacle.
        ThoughtLeft1.addOrReplaceChild("thought_l_2",
            CubeListBuilder.create().texOffs(804, 42)
                .addBox(-0.7F, -8.717798F, -0.7F, 1.4F, 8.717798F, 1.4F),
            PartPose.offsetAndRotation(-0.0F, -8.774964F, 0.0F, 0.13491467F, -0.20901023F, -1.1340328F));
        // Mirrors the left root segment across X: the x offset becomes +4 and the Z tilt becomes
        // +45°, while the X tilt stays the same.
        PartDefinition ThoughtRight0 = torso.addOrReplaceChild("thought_r_0",
            CubeListBuilder.create().texOffs(828, 72)
                .addBox(-1.15F, -11.357817F, -1.15F, 2.3F, 11.357817F, 2.3F),
            PartPose.offsetAndRotation(4.0F, -14.0F, 1.0F, -0.08815924F, 0.0F, 0.7853982F));
        // For the mirrored chain, the Y and Z rotations are negated relative to the left side and
        // the X rotation is kept. This is what keeps the two tentacles symmetric about the body's
        // centre plane.
        PartDefinition ThoughtRight1 = ThoughtRight0.addOrReplaceChild("thought_r_1",
            CubeListBuilder.create().texOffs(780, 12)
                .addBox(-0.925F, -8.774964F, -0.925F, 1.85F, 8.774964F, 1.85F),
            PartPose.offsetAndRotation(0.0F, -11.357817F, -0.0F, 0.19338304F, -0.08023937F, 1.9988915F));
        // The pivot again sits at the middle segment's tip, with the Y and Z angles negated
        // relative to thought_l_2.
        ThoughtRight1.addOrReplaceChild("thought_r_2",
            CubeListBuilder.create().texOffs(804, 42)
                .addBox(-0.7F, -8.717798F, -0.7F, 1.4F, 8.717798F, 1.4F),
            PartPose.offsetAndRotation(0.0F, -8.774964F, 0.0F, 0.13491467F, 0.20901023F, 1.1340328F));

        // The 1536×1024 size must match the bound texture, because every texOffs above is a pixel
        // position within that sheet.
        return LayerDefinition.create(mesh, 1536, 1024);
    }

    /**
     * Keeps the class from being instantiated, since it only exposes the static factory.
     */
    private CorruptVisionaryGeometry()
    {

    }
}
