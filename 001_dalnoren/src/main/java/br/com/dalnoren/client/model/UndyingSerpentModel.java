/*
 * Builds and animates a fourteen-segment serpent. It has a head with a hinged jaw and a crown of
 * spikes, and each body segment carries feathers and a crest. The create method bakes the part
 * tree, and the constructor looks parts up by the same names it gave them. Before each frame, the
 * renderer writes the public fields phase, trail, coilX and coilZ. setupAnim then combines a
 * travelling sine wave with per-segment yaw lag, and the current phase can replace or add to that
 * motion.
 */
package br.com.dalnoren.client.model;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

public final class UndyingSerpentModel extends EntityModel<LivingEntityRenderState> {
    private final ModelPart head;
    private final ModelPart jaw;
    /**
     * Index 0 is the segment nearest the head. They are root children, not head children, so head
     * rotation does not carry the body.
     */
    private final ModelPart[] segments = new ModelPart[14];
    /**
     * Compared by string equality against "embrace", "tail", "hurt", "wind", "bite", "transform"
     * and "revert". Any other value, including the default, leaves only the base wave and feather
     * motion. Because it is one string, only one phase applies at a time.
     */
    public String phase = "float";
    /**
     * Per-segment yaw in degrees, compared with bodyRot. Segments whose index is past the array
     * length get no lag, so the empty default gives a body that only waves.
     */
    public float[] trail = new float[0];
    /**
     * coilX and coilZ are the coil centre's offset from the entity in world blocks. They are read
     * only in the "embrace" phase and scaled by 16 into model units.
     */
    public float coilX;
    public float coilZ;

    public UndyingSerpentModel() {
        super(create());
        head = root().getChild("head");
        jaw = head.getChild("jaw");
        // The "segment" + i names must match the ones create() gives, or getChild fails.
        for (int i = 0; i < segments.length; i++) segments[i] = root().getChild("segment" + i);
    }

    public static ModelPart create() {
        var mesh = new MeshDefinition();
        var root = mesh.getRoot();
        var h = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8f, -7f, -13f, 16f, 13f, 18f)
                .texOffs(0, 32).addBox(-5f, -2f, -22f, 10f, 5f, 12f)
                .texOffs(96, 0).addBox(-8.3f, -4f, -10f, 1f, 3f, 5f).addBox(7.3f, -4f, -10f, 1f, 3f, 5f),
                PartPose.offset(0, -15, 0));
        // The jaw is a child of the head, so it follows head pitch and yaw. Its pivot at y 4 is
        // the hinge that jaw.xRot opens.
        h.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(40, 32)
                .addBox(-5f, 0f, -22f, 10f, 3f, 16f)
                .texOffs(96, 16).addBox(-4f, -5f, -18f, 2f, 5f, 2f).addBox(2f, -5f, -18f, 2f, 5f, 2f),
                PartPose.offset(0, 4, 0));
        // Ten spikes, five per side, fanning outward as j grows. The x offset runs 4 to 8, z runs
        // 2 to 10, backward tilt runs 0.3 to 0.7 rad and sideways splay runs 0.2 to 1.0 rad.
        for (int side : new int[]{-1, 1}) for (int j = 0; j < 5; j++) {
            h.addOrReplaceChild("crown" + side + "_" + j, CubeListBuilder.create().texOffs(80, 32)
                    .addBox(-2f, -20f, -0.5f, 4f, 20f, 1f),
                    PartPose.offsetAndRotation(side * (4 + j), -6, 2 + j * 2, 0.3f + j * 0.1f, 0, side * (0.2f + j * 0.2f)));
        }
        for (int i = 0; i < 14; i++) {
            // Half-width tapers 0.38 per segment: i = 0 gives 7 (a 14-unit cube) and i = 13 gives
            // 2.06.
            float r = Math.max(1.5f, 7 - i * 0.38f);
            // Rest spacing is 9 along z starting at 7 (7, 16, … 124). Each box spans z −5 to 6, so
            // neighbours overlap by 2 units.
            var segment = root.addOrReplaceChild("segment" + i, CubeListBuilder.create().texOffs(0, 56)
                    .addBox(-r, -r, -5, r * 2, r * 2, 11), PartPose.offset(0, -12, i * 9 + 7));
            for (int side : new int[]{-1, 1}) for (int j = 0; j < 3; j++) {
                // Six feathers per segment are pinned at the side edge (x = ±r). Their length
                // shrinks from 16 at i = 0 to 9.5 at i = 13, and the texture alternates between u
                // 64 and 80 with the parity of i + j.
                segment.addOrReplaceChild("feather" + side + "_" + j, CubeListBuilder.create().texOffs(
                        ((i + j) % 2 == 0 ? 64 : 80), 56).addBox(-2, 0, -0.5f, 4, 16 - i * 0.5f, 1),
                        PartPose.offsetAndRotation(side * r, -r * 0.5f, j * 3 - 2, 0.2f, side * 0.5f, side * (1.1f + j * 0.18f)));
            }
            segment.addOrReplaceChild("crest", CubeListBuilder.create().texOffs(96, 32).addBox(-0.5f, -8, -3, 1, 8, 8), PartPose.ZERO);
        }
        // The 128×128 texture size must match the texOffs values above. bakeRoot yields the
        // ModelPart the constructor receives.
        return LayerDefinition.create(mesh, 128, 128).bakeRoot();
    }

    @Override public void setupAnim(LivingEntityRenderState state) {
        super.setupAnim(state);
        float t = state.ageInTicks;
        // The head follows only part of the look angles: 55% of pitch and 35% of yaw.
        head.xRot = (float) Math.toRadians(state.xRot) * 0.55f;
        head.yRot = (float) Math.toRadians(state.yRot) * 0.35f;
        head.y += Math.sin(t * 0.08) * 1.7f;
        boolean coil = phase.equals("embrace"), reversed = phase.equals("tail");
        float hyaw = (float) Math.toRadians(state.bodyRot);
        for (int i = 0; i < segments.length; i++) {
            var segment = segments[i];
            float wave = (float) Math.sin(t * 0.13f - i * 0.5f);
            // Example: trail[i] = 350 and bodyRot = 10 wrap to −20°, which is −0.349 rad; times
            // 0.45 this gives −0.157 rad of extra yaw for that segment.
            float lag = trail.length > i ? (float) Math.toRadians(Mth.wrapDegrees(trail[i] - state.bodyRot)) * 0.45f : 0;
            // Sideways sway grows down the body (amplitude 2 at the head end, 6.55 at i = 13),
            // plus a lag term scaled by i × 3.
            segment.x = wave * (2 + i * 0.35f) + (float) Math.sin(lag) * i * 3;
            segment.y = -12 + (float) Math.sin(t * 0.08f - i * 0.4f) * 2;
            segment.yRot = wave * 0.15f + lag;
            // z is set back to the rest spacing each frame before the coil and transform phases
            // change it, so those changes do not build up.
            segment.z = 7 + i * 9;
            segment.zRot = wave * 0.06f;
            if (coil) {
                float angle = i * 0.55f + t * 0.02f;
                float radius = 21;
                // Coil centre rotated from world offsets into the body's local frame
                float localX = -(coilX * (float) Math.cos(hyaw) + coilZ * (float) Math.sin(hyaw)) * 16;
                float localZ = (coilZ * (float) Math.cos(hyaw) - coilX * (float) Math.sin(hyaw)) * 16;
                // Segment 0 keeps its wave position, segments 1 and 2 sit a third and two thirds
                // of the way onto the circle, and segments 3 onward lie fully on the radius-21
                // ring.
                float blend = Math.min(1, i / 3f);
                segment.x = segment.x * (1 - blend) + (localX + (float) Math.cos(angle) * radius) * blend;
                segment.z = segment.z * (1 - blend) + (localZ + (float) Math.sin(angle) * radius) * blend;
                // Each segment sits 0.65 lower than the one before, so the coil spirals down, and
                // yRot = −angle turns each segment along the circle.
                segment.y = -10 - i * 0.65f;
                segment.yRot = -angle;
            }
            // Only segments 7 to 13 whip, with sideways amplitude (i − 6) × 3, from 3 up to 21.
            if (reversed && i > 6) { segment.x += (float) Math.sin(t * 0.65f) * (i - 6) * 3; segment.yRot += (float) Math.sin(t * 0.65f) * 0.6f; }
            if (phase.equals("hurt")) segment.zRot += (float) Math.sin(t * 1.2) * 0.2f;
            for (int side : new int[]{-1, 1}) for (int j = 0; j < 3; j++) {
                // Each feather's flap is phase-shifted by segment index and by j, so a ripple runs
                // along the body.
                segment.getChild("feather" + side + "_" + j).xRot += (float) Math.sin(t * 0.18f - i * 0.4f + j) * 0.15f;
            }
        }
        // These run after the segment loop and only touch the jaw and head. "wind" holds the mouth
        // open and tips the head back, while "bite" snaps the jaw and thrusts the head forward by
        // up to 6 units.
        if (phase.equals("wind")) { jaw.xRot = 0.75f; head.xRot -= 0.12f; }
        if (phase.equals("bite")) { jaw.xRot = 0.25f + (float) Math.abs(Math.sin(t * 0.5)) * 0.6f; head.z -= (float) Math.abs(Math.sin(t * 0.5)) * 6; }
        // Pulls the body to 65% of its length and adds a stronger sideways writhe than the base
        // wave.
        if (phase.equals("transform") || phase.equals("revert")) for (int i = 0; i < segments.length; i++) {
            segments[i].z *= 0.65f; segments[i].x += (float) Math.sin(t * 0.2 - i * 0.7) * 5;
        }
    }
}
