/*
 * Draws short-lived dust particles that are sent only to the given player. link marks both sides
 * of the eyes and records a trace. Each later tick call turns that trace into a ten-dot ring
 * moving from just above the eyes to the host's eyes. The trace is dropped after 20 ticks, when
 * the host dies or changes level, or by clear. sigil rings a host's head.
 */
package br.com.dalnoren.revamp;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class ManipulatorVisuals {
    private record Trace(LivingEntity host,Vec3 start,int appearance,long startTick) {}
    private static final java.util.Map<ServerPlayer,Trace> TRACES=new java.util.WeakHashMap<>();

    static void link(ServerPlayer p,LivingEntity host,int appearance){
        Vec3 side=p.getLookAngle().cross(new Vec3(0,1,0)).normalize().scale(0.12);
        dot(p,p.getEyePosition().add(side),0xdae8ff);
        dot(p,p.getEyePosition().subtract(side),0xdae8ff);
        TRACES.put(p,new Trace(host,p.getEyePosition().add(0,0.15,0),appearance,RevampSupport.now(p)));
    }

    static void tick(ServerPlayer p){
        Trace t=TRACES.get(p);
        if(t==null)return;
        long age=RevampSupport.now(p)-t.startTick;
        if(age>20||!t.host.isAlive()||t.host.level()!=p.level()){TRACES.remove(p);return;}
        if(age%3!=0)return;
        // The ring is drawn every third tick, and its centre reaches the host at age 18, so age 9
        // is halfway.
        Vec3 at=t.start.lerp(t.host.getEyePosition(),Math.clamp(age/18.0,0,1));
        Vec3 side=t.host.position().subtract(t.start).cross(new Vec3(0,1,0)).normalize();
        // With the host straight above or below the start, the cross product is near zero, so the
        // x axis is used instead.
        if(side.lengthSqr()<0.1)side=new Vec3(1,0,0);
        for(int i=0;i<10;i++){
            double a=i*Math.PI/5;double x=Math.cos(a)*0.19;double y=Math.sin(a)*0.22;
            // Appearance 1 flattens the ring, 2 narrows and stretches it, and 3 widens it at the
            // diagonals.
            if(t.appearance==1)y*=0.45;else if(t.appearance==2){x*=0.6;y*=1.6;}
            else if(t.appearance==3){x*=1+Math.abs(Math.sin(a*2));y*=0.8;}
            dot(p,at.add(side.scale(x)).add(0,y,0),0xcfc4e2);
        }
    }

    static void sigil(ServerPlayer p,LivingEntity host){
        Vec3 at=host.getEyePosition().add(0,0.4,0);
        for(int i=0;i<7;i++){
            double a=i*Math.PI/3;
            dot(p,at.add(Math.cos(a)*0.18,Math.sin(a)*0.13,0),0xcfd7ef);
        }
    }

    private static void dot(ServerPlayer p,Vec3 at,int color){
        // Nothing is sent unless the chunk is loaded and WorldService.mayUse allows the spot.
        if(p.level().hasChunkAt(net.minecraft.core.BlockPos.containing(at))&&br.com.dalnoren.world.WorldService.mayUse(p,net.minecraft.core.BlockPos.containing(at)))
            p.level().sendParticles(p,new DustParticleOptions(color,0.35f),false,false,at.x,at.y,at.z,1,0,0,0,0);
    }

    static void clear(ServerPlayer p){TRACES.remove(p);}

    private ManipulatorVisuals(){}
}
