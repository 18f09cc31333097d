/*
 * Builds one of six all-cube meshes chosen by kind and animates it from the render state's age,
 * plus its power for kind 0. Kind 0 is a twisting stack of ribbon rings under clouds, 1 a row of
 * wave columns, 2 a fault line with magma strips, 3 a cloud grid with falling rain and 4 a
 * tumbling rock. Any other kind builds a ring of pressure blocks that spreads outward. setupAnim
 * finds parts by the names create gave them for the same kind, so both must stay in step.
 */
package br.com.dalnoren.client.model;

import br.com.dalnoren.client.CataclysmRenderer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Cataclysm models use deterministic cube pools so every mesh is generated from normal cuboids. */
public final class CataclysmModel extends EntityModel<CataclysmRenderer.State> {
    /**
     * Fixed at construction, this value chooses both the mesh built by create and the branch
     * setupAnim runs.
     */
    private final int kind;
    public CataclysmModel(int kind) { super(create(kind)); this.kind = kind; }
    private static CubeListBuilder cube(float x, float y, float z, float sx, float sy, float sz) { return CubeListBuilder.create().texOffs(0,0).addBox(x,y,z,sx,sy,sz); }

    public static ModelPart create(int kind) {
        MeshDefinition mesh = new MeshDefinition(); PartDefinition r = mesh.getRoot();
        // There are 25 rings stacked 16 pixels apart, with radius 14+3.7i, so the top ring (i=24)
        // sits at y -384 with radius 102.8. Each ring has eight ribbons at 45° steps, placed on
        // its circle and turned by the same angle.
        if (kind == 0) { for (int i=0;i<25;i++) { float rr=14+i*3.7f; PartDefinition p=r.addOrReplaceChild("ring"+i,CubeListBuilder.create(),PartPose.offset(0,-i*16,0)); for(int a=0;a<8;a++) { float angle=(float)(a*Math.PI/4); p.addOrReplaceChild("ribbon"+a, cube(-rr*.45f,-8,-3,rr*.9f,11,6), PartPose.offsetAndRotation((float)Math.sin(angle)*rr,0,(float)Math.cos(angle)*rr,0,angle,0)); } }
            // Eight cloud slabs sit 90 pixels out at y -404, just above the top ring.
            for (int i=0;i<8;i++) { double a=i*Math.PI/4; r.addOrReplaceChild("cloud"+i,cube(-55,-8,-48,110,16,96),PartPose.offset((float)Math.sin(a)*90,-404,(float)Math.cos(a)*90)); } }
        else if (kind == 1) for (int i=0;i<20;i++) { PartDefinition c=r.addOrReplaceChild("column"+i,cube(-8,-144,-12,16,144,24),PartPose.offset(-152+i*16,0,0)); c.addOrReplaceChild("crest",cube(-8,-12,-12,16,24,36),PartPose.offsetAndRotation(0,-140,-10,.7f,0,0)); c.addOrReplaceChild("foam",cube(-8,-6,-5,16,8,23),PartPose.offset(0,-151,-24)); }
        else if (kind == 2) for (int i=0;i<25;i++) { float x=(float)Math.sin(i*.8)*10.4f; r.addOrReplaceChild("fault"+i,cube(-10,-12,-8,20,12,16),PartPose.offset(x,0,-(i-12.5f)*16)); r.addOrReplaceChild("magma"+i,CubeListBuilder.create().texOffs(512,512).addBox(-4,-.6f,-8,8,1,16),PartPose.offset(x,0,-(i-12.5f)*16)); }
        else if (kind == 3) { for (int i=0;i<9;i++) r.addOrReplaceChild("cloud"+i,cube(-160,-10,-160,320,20,320),PartPose.offset((i%3-1)*300,-360,(i/3-1)*300)); for(int i=0;i<70;i++){float a=i*2.39996f,d=(float)Math.sqrt((i+.5)/70)*470;r.addOrReplaceChild("rain"+i,cube(-.7f,-50,-.7f,1.4f,90,1.4f),PartPose.offset((float)Math.sin(a)*d,-(i%5)*64,(float)Math.cos(a)*d));} }
        else if (kind == 4) r.addOrReplaceChild("rock", cube(-8,-8,-8,16,16,16), PartPose.ZERO);
        else for(int i=0;i<20;i++){float a=(float)(i*Math.PI/10);r.addOrReplaceChild("pressure"+i,cube(-3,-2,-2,6,4,4),PartPose.offsetAndRotation((float)Math.sin(a)*16,(float)Math.cos(a)*16,0,0,0,-a));}
        // The texture is 2048 square, which keeps the magma strip's texture offset of 512 in
        // range.
        return LayerDefinition.create(mesh, 2048, 2048).bakeRoot();
    }

    @Override public void setupAnim(CataclysmRenderer.State s) {
        // super.setupAnim resets parts to their baked pose, so the += and *= below act on the
        // initial offsets each frame.
        super.setupAnim(s); float t=s.age;
        // Each ring spins a little faster than the one below it. Its sideways wobble is capped at
        // 9 pixels, which i*0.4 reaches from ring 23. Power scales the ring horizontally with a
        // ±7% pulse.
        if(kind==0) { for(int i=0;i<25;i++){ModelPart p=root().getChild("ring"+i); p.yRot=t*(.07f+i*.001f)+i*.36f; p.x=(float)Math.sin(t*.035+i*.17)*Math.min(9,i*.4f); p.z=(float)Math.cos(t*.041+i*.16)*Math.min(9,i*.4f); p.xScale=p.zScale=s.power*(1+(float)Math.sin(t*.08+i)*.07f);} for(int i=0;i<8;i++) root().getChild("cloud"+i).y+=(float)Math.sin(t*.03+i)*6; }
        else if(kind==1) for(int i=0;i<20;i++){ModelPart c=root().getChild("column"+i); c.yScale=.94f+(float)Math.sin(t*.18+i*.4)*.06f; c.z=(float)Math.sin(t*.12+i*.5)*4;}
        else if(kind==2) for(int i=0;i<25;i++){root().getChild("fault"+i).visible=Math.abs(i-12.5)<=Math.min(25,t*.65)/2; root().getChild("magma"+i).visible=Math.abs(i-12.5)<=Math.min(25,t*.65)/2; root().getChild("fault"+i).y=-(float)Math.abs(Math.sin(t*.3+i))*.6f;}
        else if(kind==3) for(int i=0;i<70;i++) root().getChild("rain"+i).y=-340+((t*16+i*49)%330);
        else if(kind==4){ModelPart rock=root().getChild("rock");rock.xRot=t*.08f;rock.zRot=t*.06f;}else if(kind==5){float d=Math.max(1,t*.45f);for(int i=0;i<20;i++){ModelPart p=root().getChild("pressure"+i);p.x*=d;p.y*=d;p.xScale=p.yScale=d*.15f;}}
    }
}
