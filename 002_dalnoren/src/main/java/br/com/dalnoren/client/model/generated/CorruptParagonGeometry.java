/*
 * Builds the mesh for a humanoid body fitted with extra mechanical parts, and returns it as a
 * layer definition on a 1536 by 1024 texture. The torso is the only child of the root. The head,
 * limbs, spine, jaw, six two-segment machine arms and a ring of twelve ribs all hang below it,
 * directly or through another part, so moving the torso carries the whole body. Each string name
 * is the key a part is stored under on its parent. addOrReplaceChild replaces any earlier child
 * with the same name there.
 */
package br.com.dalnoren.client.model.generated;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class CorruptParagonGeometry {

    /**
     * Starts from a new MeshDefinition each time and keeps nothing in fields, so every call
     * returns an independent definition.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition meshRoot = mesh.getRoot();
        // The torso pivot sits at root y 11, and its boxes span y -11 to 3 around it. Each texOffs
        // applies to the addBox that follows it and to later boxes until the next texOffs.
        PartDefinition bone_torso = meshRoot.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(524, 524).addBox(-5.0F, -11.0F, -2.5F, 10.0F, 12.0F, 5.0F)
                .texOffs(548, 554).addBox(-4.0F, -1.0F, -2.0F, 8.0F, 4.0F, 5.0F)
                .texOffs(704, 576).addBox(-1.0F, -10.0F, -3.5F, 2.0F, 8.0F, 1.0F), PartPose.offsetAndRotation(0.0F, 11.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // A head offset of -12 puts its pivot at root y -1. The z rotation of -0.08726646 rad
        // tilts it about 5 degrees, and brow_eye inherits that tilt because it is added to
        // bone_head, not to the torso.
        PartDefinition bone_head = bone_torso.addOrReplaceChild("head", CubeListBuilder.create().texOffs(524, 524).addBox(-4.0F, -7.0F, -4.0F, 8.0F, 8.0F, 7.0F)
                .texOffs(704, 548).addBox(-3.0F, 0.0F, -4.8F, 6.0F, 3.0F, 5.0F)
                .texOffs(268, 16).addBox(-2.4F, -0.25F, -4.95F, 4.8F, 0.75F, 0.3F)
                .texOffs(524, 708).addBox(-4.5F, -6.0F, -4.8F, 9.0F, 5.0F, 1.0F), PartPose.offsetAndRotation(0.0F, -12.0F, 0.0F, 0.0F, 0.0F, -0.08726646F));
        // The pivot at z -4.2 lies just in front of the head box's front face at z -4. The three
        // nested boxes step further forward (front faces at -0.5, -1.0 and -1.15) so that each
        // stays visible over the one behind it.
        bone_head.addOrReplaceChild("brow_eye", CubeListBuilder.create().texOffs(704, 548).addBox(-1.26F, -1.26F, -0.5F, 2.52F, 2.52F, 1.0F)
                .texOffs(640, 714).addBox(-0.81F, -0.81F, -1.0F, 1.62F, 1.62F, 0.65F)
                .texOffs(268, 16).addBox(-0.234F, -0.576F, -1.15F, 0.468F, 1.152F, 0.3F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.2F, 0.0F, 0.0F, 0.0F));
        // The boxes stack downward from the shoulder pivot: the upper arm covers y 0 to 9 and the
        // forearm 8 to 17, overlapping by one unit. Three digits start at y 16 with lengths 5, 5.5
        // and 6. A z rotation of 0.20943952 rad, about 12 degrees, splays the arm, and right_arm
        // uses the negated angle.
        bone_torso.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(524, 524).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(704, 548).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(704, 576).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(704, 520).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(704, 548).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(-6.0F, -9.0F, 0.0F, 0.0F, 0.0F, 0.20943952F));
        // The leg pivot is torso y 1, which is root y 12. The foot box bottom is at 10 + 2 = 12
        // below that, so the soles land at root y 11 + 1 + 12 = 24. The foot starts at z -3.5 so
        // it sticks out past the leg's front face.
        bone_torso.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(572, 584).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(524, 524).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(704, 548).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(-2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_torso.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(572, 584).addBox(-1.5F, 0.0F, -1.5F, 3.0F, 9.0F, 3.0F)
                .texOffs(704, 520).addBox(-1.0F, 8.0F, -1.5F, 2.0F, 9.0F, 3.0F)
                .texOffs(704, 548).addBox(-1.8F, 16.0F, -2.0F, 1.0F, 5.0F, 1.0F)
                .texOffs(704, 576).addBox(-0.55F, 16.0F, -2.0F, 1.0F, 5.5F, 1.0F)
                .texOffs(704, 520).addBox(0.7F, 16.0F, -2.0F, 1.0F, 6.0F, 1.0F), PartPose.offsetAndRotation(6.0F, -9.0F, 0.0F, 0.0F, 0.0F, -0.20943952F));
        bone_torso.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(548, 554).addBox(-1.7F, -1.0F, -1.5F, 3.4F, 7.0F, 3.5F)
                .texOffs(572, 584).addBox(-1.2F, 5.0F, -0.8F, 2.4F, 6.0F, 2.5F)
                .texOffs(704, 520).addBox(-1.7F, 10.0F, -3.5F, 3.4F, 2.0F, 5.0F), PartPose.offsetAndRotation(2.5F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        // The spine box begins at z 3, just behind the torso's back face at z 2.5.
        bone_torso.addOrReplaceChild("g8_spine", CubeListBuilder.create().texOffs(704, 548).addBox(-1.0F, -3.0F, 0.0F, 2.0F, 13.0F, 3.0F), PartPose.offsetAndRotation(0.0F, -9.0F, 3.0F, 0.0F, 0.0F, 0.0F));
        // The jaw pivot at z -4 places it in front of the torso's front face at z -2.5.
        bone_torso.addOrReplaceChild("g6_lower_maw", CubeListBuilder.create().texOffs(596, 708).addBox(-3.0F, -2.0F, -0.2F, 6.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -4.0F, -4.0F, 0.0F, 0.0F, 0.0F));
        // Each machine arm is a two-part chain. The first box spans y -L to 0 from its pivot, and
        // the child pivot is placed at y -L with the same L, here 7.1414285. That makes the second
        // segment hinge at the far end of the first. If a box length changes, the child offset
        // must change with it, or the joint will open or overlap.
        PartDefinition bone_machine_arm_l_0_0 = bone_torso.addOrReplaceChild("machine_arm_l_0_0", CubeListBuilder.create().texOffs(704, 520).addBox(-1.4F, -7.1414285F, -1.4F, 2.8F, 7.1414285F, 2.8F), PartPose.offsetAndRotation(-4.0F, -10.0F, 4.0F, -0.1404897F, 0.0F, -1.4288993F));
        bone_machine_arm_l_0_0.addOrReplaceChild("machine_arm_l_0_1", CubeListBuilder.create().texOffs(704, 548).addBox(-1.175F, -9.949874F, -1.175F, 2.35F, 9.949874F, 2.35F), PartPose.offsetAndRotation(0.0F, -7.1414285F, 0.0F, 0.3315702F, 0.13820893F, -1.3891921F));
        // The three left chains share x -4 and z 4 and step down the back at y -10, -6 and -2.
        PartDefinition bone_machine_arm_l_1_0 = bone_torso.addOrReplaceChild("machine_arm_l_1_0", CubeListBuilder.create().texOffs(704, 576).addBox(-1.4F, -9.110434F, -1.4F, 2.8F, 9.110434F, 2.8F), PartPose.offsetAndRotation(-4.0F, -6.0F, 4.0F, -0.10998587F, 0.0F, -1.4601392F));
        bone_machine_arm_l_1_0.addOrReplaceChild("machine_arm_l_1_1", CubeListBuilder.create().texOffs(704, 520).addBox(-1.175F, -9.69536F, -1.175F, 2.35F, 9.69536F, 2.35F), PartPose.offsetAndRotation(-0.0F, -9.110434F, 0.0F, 0.3264939F, 0.10934235F, -1.4621332F));
        PartDefinition bone_machine_arm_l_2_0 = bone_torso.addOrReplaceChild("machine_arm_l_2_0", CubeListBuilder.create().texOffs(704, 548).addBox(-1.4F, -11.090536F, -1.4F, 2.8F, 11.090536F, 2.8F), PartPose.offsetAndRotation(-4.0F, -2.0F, 4.0F, -0.09028959F, 0.0F, -1.4801364F));
        bone_machine_arm_l_2_0.addOrReplaceChild("machine_arm_l_2_1", CubeListBuilder.create().texOffs(704, 576).addBox(-1.175F, -9.539392F, -1.175F, 2.35F, 9.539392F, 2.35F), PartPose.offsetAndRotation(-0.0F, -11.090536F, 0.0F, 0.3217249F, 0.09027149F, -1.5507172F));
        // The right chains mirror the left ones: the x offset changes sign, the y and z rotations
        // are negated, and x rotations and lengths are kept.
        PartDefinition bone_machine_arm_r_0_0 = bone_torso.addOrReplaceChild("machine_arm_r_0_0", CubeListBuilder.create().texOffs(704, 520).addBox(-1.4F, -7.1414285F, -1.4F, 2.8F, 7.1414285F, 2.8F), PartPose.offsetAndRotation(4.0F, -10.0F, 4.0F, -0.1404897F, 0.0F, 1.4288993F));
        bone_machine_arm_r_0_0.addOrReplaceChild("machine_arm_r_0_1", CubeListBuilder.create().texOffs(704, 548).addBox(-1.175F, -9.949874F, -1.175F, 2.35F, 9.949874F, 2.35F), PartPose.offsetAndRotation(-0.0F, -7.1414285F, 0.0F, 0.3315702F, -0.13820893F, 1.3891921F));
        PartDefinition bone_machine_arm_r_1_0 = bone_torso.addOrReplaceChild("machine_arm_r_1_0", CubeListBuilder.create().texOffs(704, 576).addBox(-1.4F, -9.110434F, -1.4F, 2.8F, 9.110434F, 2.8F), PartPose.offsetAndRotation(4.0F, -6.0F, 4.0F, -0.10998587F, 0.0F, 1.4601392F));
        bone_machine_arm_r_1_0.addOrReplaceChild("machine_arm_r_1_1", CubeListBuilder.create().texOffs(704, 520).addBox(-1.175F, -9.69536F, -1.175F, 2.35F, 9.69536F, 2.35F), PartPose.offsetAndRotation(0.0F, -9.110434F, 0.0F, 0.3264939F, -0.10934235F, 1.4621332F));
        PartDefinition bone_machine_arm_r_2_0 = bone_torso.addOrReplaceChild("machine_arm_r_2_0", CubeListBuilder.create().texOffs(704, 548).addBox(-1.4F, -11.090536F, -1.4F, 2.8F, 11.090536F, 2.8F), PartPose.offsetAndRotation(4.0F, -2.0F, 4.0F, -0.09028959F, 0.0F, 1.4801364F));
        bone_machine_arm_r_2_0.addOrReplaceChild("machine_arm_r_2_1", CubeListBuilder.create().texOffs(704, 576).addBox(-1.175F, -9.539392F, -1.175F, 2.35F, 9.539392F, 2.35F), PartPose.offsetAndRotation(0.0F, -11.090536F, 0.0F, 0.3217249F, -0.09027149F, 1.5507172F));
        // With no boxes, this part is only a pivot at z 7 behind the spine. Rotating it about z
        // turns all twelve ribs at once.
        PartDefinition bone_flywheel = bone_torso.addOrReplaceChild("flywheel", CubeListBuilder.create(), PartPose.offsetAndRotation(0.0F, -9.0F, 7.0F, 0.0F, 0.0F, 0.0F));
        // The ribs lie on a circle of radius 10 in 30-degree steps. Rib k sits at (10 cos 30k°,
        // -10 sin 30k°) with z rotation -k × 0.5235988 rad, so each rib keeps the same angle to
        // the rim. For example, rib 1 is at (8.6602545, -5) and is turned -0.5235988 rad.
        bone_flywheel.addOrReplaceChild("flywheel_rib_0", CubeListBuilder.create().texOffs(704, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(10.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_1", CubeListBuilder.create().texOffs(704, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(8.6602545F, -5.0F, 0.0F, 0.0F, 0.0F, -0.5235988F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_2", CubeListBuilder.create().texOffs(704, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(5.0F, -8.6602545F, 0.0F, 0.0F, 0.0F, -1.0471976F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_3", CubeListBuilder.create().texOffs(704, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(0.0F, -10.0F, 0.0F, 0.0F, 0.0F, -1.5707964F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_4", CubeListBuilder.create().texOffs(704, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-5.0F, -8.6602545F, 0.0F, 0.0F, 0.0F, -2.0943952F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_5", CubeListBuilder.create().texOffs(704, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-8.6602545F, -5.0F, 0.0F, 0.0F, 0.0F, -2.6179938F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_6", CubeListBuilder.create().texOffs(704, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-10.0F, 0.0F, 0.0F, 0.0F, 0.0F, -3.1415927F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_7", CubeListBuilder.create().texOffs(704, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-8.6602545F, 5.0F, 0.0F, 0.0F, 0.0F, -3.6651914F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_8", CubeListBuilder.create().texOffs(704, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-5.0F, 8.6602545F, 0.0F, 0.0F, 0.0F, -4.1887903F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_9", CubeListBuilder.create().texOffs(704, 520).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(-0.0F, 10.0F, 0.0F, 0.0F, 0.0F, -4.712389F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_10", CubeListBuilder.create().texOffs(704, 548).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(5.0F, 8.6602545F, 0.0F, 0.0F, 0.0F, -5.2359877F));
        bone_flywheel.addOrReplaceChild("flywheel_rib_11", CubeListBuilder.create().texOffs(704, 576).addBox(-1.0F, -2.0F, -1.0F, 2.0F, 4.0F, 2.0F), PartPose.offsetAndRotation(8.6602545F, 5.0F, 0.0F, 0.0F, 0.0F, -5.7595863F));
        // Texture offsets and box sizes are measured against this 1536 by 1024 grid. Every texOffs
        // here stays below 720 on both axes, well inside it.
        return LayerDefinition.create(mesh, 1536, 1024);
    }
    /**
     * The constructor is private, so the class cannot be instantiated; createLayer is reached only
     * statically.
     */
    @SuppressWarnings("unused")
    private CorruptParagonGeometry() {
    }
}
