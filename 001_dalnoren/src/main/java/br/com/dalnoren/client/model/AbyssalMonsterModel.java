/*
 * Builds a large creature mesh (torso, hips, head with jaw, eyes and teeth, legs, side plates and
 * six three-segment tentacles) and poses it each frame. A Pose record stored in the render state
 * under POSE supplies time, attack and combo counters, movement flags and an optional grip point,
 * with a fallback when it is absent. Tentacle paths come from AbyssalGeometry as points in blocks,
 * which setupAnim converts to pixels by multiplying by 16 and lays one segment between each pair
 * of consecutive points.
 */
package br.com.dalnoren.client.model;

import br.com.dalnoren.revamp.AbyssalGeometry;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.phys.Vec3;

/** Client-only humanoid/tentacle posing for the monstrous abyssal state. */
public final class AbyssalMonsterModel extends EntityModel<LivingEntityRenderState> {
    /**
     * When grip is non-null, it redirects the first two tentacles to end at that point.
     */
    public record Pose(double time, int attack, int combo, boolean swimming, boolean flying, boolean roar, Vec3 grip) {}
    public static final ContextKey<Pose> POSE = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "abyssal_monster_pose"));
    private final ModelPart head, jaw;
    /**
     * Entry [i][j] is segment j of tentacle i; the constructor fills it from root children named
     * tentacle{i}_{j}, so create must add all eighteen.
     */
    private final ModelPart[][] tentacles = new ModelPart[6][3];

    public AbyssalMonsterModel() { super(create()); head = root().getChild("head"); jaw = head.getChild("jaw");
        for (int i = 0; i < 6; i++) for (int j = 0; j < 3; j++) tentacles[i][j] = root().getChild("tentacle" + i + "_" + j); }

    /** Model coordinates are pixels. */
    public static ModelPart create() {
        MeshDefinition mesh = new MeshDefinition(); PartDefinition r = mesh.getRoot(), h;
        r.addOrReplaceChild("torso", CubeListBuilder.create().texOffs(0,0).addBox(-15,-28,-10,30,36,22), PartPose.offset(0,-39,0));
        r.addOrReplaceChild("hips", CubeListBuilder.create().texOffs(0,70).addBox(-14,-7,-10,28,14,22), PartPose.offset(0,-17,0));
        // The head is turned half a turn about Y.
        h = r.addOrReplaceChild("head", CubeListBuilder.create().texOffs(110,0).addBox(-12,-14,-12,24,22,26).texOffs(110,50).addBox(-9,1,10,18,7,8), PartPose.offsetAndRotation(0,-59,0,0,(float)Math.PI,0));
        h.addOrReplaceChild("jaw", CubeListBuilder.create().texOffs(110,75).addBox(-10,0,-3,20,5,22), PartPose.offset(0,7,0));
        for (int s : new int[]{-1,1}) {
            r.addOrReplaceChild("leg"+s, CubeListBuilder.create().texOffs(0,110).addBox(-6,-8,-6,12,16,14), PartPose.offset(s*9,-8,0));
            r.addOrReplaceChild("plate"+s, CubeListBuilder.create().texOffs(70,110).addBox(-2,-18,-8,4,30,16), PartPose.offsetAndRotation(s*16,-44,0,0,0,s*.28f));
            for (int i=0;i<4;i++) h.addOrReplaceChild("eye"+s+i, CubeListBuilder.create().texOffs(240,0).addBox(-1.5f,-1.5f,0,3,3,1), PartPose.offset(s*(3+i*2),-7+i*3,14));
            for (int i=0;i<4;i++) h.addOrReplaceChild("tooth"+s+i, CubeListBuilder.create().texOffs(220,0).addBox(-.7f,0,-.7f,1.4f,5,1.4f), PartPose.offset(s*7,5,3+i*4));
        }
        for (int i=0;i<6;i++) for (int j=0;j<3;j++) {
            // Segment widths shrink from 7 through 5.4 to 3.8 pixels toward the tip. Each box is
            // 16 pixels long along +Z, so the zScale set in setupAnim (segment length in blocks)
            // stretches it to the true length. The pose is ZERO because setupAnim places every
            // segment each frame.
            float w=7-j*1.6f; r.addOrReplaceChild("tentacle"+i+"_"+j, CubeListBuilder.create().texOffs(j*45,155).addBox(-w/2,-w/2,0,w,w,16).texOffs(220,40).addBox(-w*.3f,w*.3f,2,w*.6f,1,12), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 256, 256).bakeRoot();
    }

    @Override public void setupAnim(LivingEntityRenderState s) {
        super.setupAnim(s);
        // Without a stored pose, time falls back to ageInTicks with attack -100, combo 0, no
        // movement flags and no grip.
        Pose p = s.getRenderData(POSE); if (p == null) p = new Pose(s.ageInTicks,-100,0,false,false,false,null);
        double t = p.time; int attack = p.attack, combo = p.combo; boolean swim = p.swimming, fly = p.flying, roar = p.roar; Vec3 grip = p.grip;
        head.xRot = (float)Math.toRadians(s.xRot) * .3f; jaw.xRot = roar ? -.75f : 0;
        // Flying fixes the legs at 0.55 and swimming at -0.6. Otherwise they swing on a sine of
        // walk position with amplitude walkAnimationSpeed*2 capped at 0.7, and the two sides (s2 =
        // -1 and 1) are 2 radians out of phase.
        for (int s2 : new int[]{-1,1}) root().getChild("leg"+s2).xRot = fly ? .55f : swim ? -.6f : (float)Math.sin(s.walkAnimationPos*.6+s2) * Math.min(.7f, s.walkAnimationSpeed*2);
        for (int i = 0; i < 6; i++) {
            // While flying with attack above 14, every point past the base bobs up to 0.5 blocks
            // vertically and shifts 0.4 blocks along -Z.
            Vec3[] pts = AbyssalGeometry.tentacle(i, t, attack, combo, swim); if (fly && attack > 14) for (int k=1;k<pts.length;k++) pts[k] = pts[k].add(0,.5*Math.sin(s.ageInTicks*.12+i),-.4);
            // A grip replaces the paths of tentacles 0 and 1 with four points: the base, 35% and
            // 75% of the way to the grip nudged sideways, and the grip itself offset 0.5 to either
            // side so the two tips stay apart.
            if (grip != null && i < 2) { Vec3 a = pts[0]; pts = new Vec3[]{a, a.lerp(grip,.35).add(i==0?-1:1,.4,0), a.lerp(grip,.75).add(i==0?-1:1,0,0), grip.add(i==0?-.5:.5,0,0)}; }
            // The loop reads pts[0] through pts[3], so every path needs at least four points. Each
            // segment sits at point j with Y and Z negated into model space. Yaw and pitch come
            // from atan2 of the direction d. For example, d=(0,0,-1) gives yaw 0, pitch 0 and
            // zScale 1.
            for (int j=0;j<3;j++) { Vec3 a=pts[j], d=pts[j+1].subtract(a); ModelPart m=tentacles[i][j]; m.x=(float)a.x*16; m.y=(float)-a.y*16; m.z=(float)-a.z*16; m.yRot=(float)Math.atan2(d.x,-d.z); m.xRot=(float)Math.atan2(d.y,Math.sqrt(d.x*d.x+d.z*d.z)); m.zScale=(float)d.length(); }
        }
    }
}
