/*
 * Reshapes the requested movement of each entity at the start of Entity.move, except entities that
 * are CataclysmEntity. On the server the request first goes through AbyssalMonster.constrain.
 * Fault boxes that CataclysmPhysics reports near the swept bounding box are then turned into voxel
 * shapes. The movement is clipped against those shapes one axis at a time.
 */
package br.com.dalnoren.revamp.mixin;

import br.com.dalnoren.revamp.AbyssalMonster;
import br.com.dalnoren.revamp.CataclysmEntity;
import br.com.dalnoren.revamp.CataclysmPhysics;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Entity.class)
public abstract class CataclysmMovement {

    @ModifyVariable(
            method = "move",
            at = @At("HEAD"), argsOnly = true
    )
    private Vec3 lotm$cataclysm(Vec3 requested) {
        Entity e = (Entity) (Object) this;
        if (e instanceof CataclysmEntity) return requested;

        // server physics only -- clients keep the requested movement
        Vec3 v = e.level().isClientSide() ? requested : AbyssalMonster.constrain(e, requested);

        AABB box = e.getBoundingBox();
        // The box is stretched along the whole movement and grown by 0.01 on every side, so faults
        // that only touch the path are still found.
        java.util.List<AABB> faults = CataclysmPhysics.faults(
                e, box.expandTowards(v).inflate(1.0E-2));
        // With no faults, the vector from the constrain step is used unclipped.
        if (faults.isEmpty()) return v;

        java.util.List<net.minecraft.world.phys.shapes.VoxelShape> shapes = faults.stream()
                .map(net.minecraft.world.phys.shapes.Shapes::create).toList();
        // vanilla order (Y, X, Z)
        double y = net.minecraft.world.phys.shapes.Shapes.collide(
                net.minecraft.core.Direction.Axis.Y, box, shapes, v.y);
        // Each later axis is tested from the box already moved along the earlier ones. For
        // example, if a fall is stopped at y = -0.3, the X test starts from the lowered box.
        box = box.move(0, y, 0);
        double x = net.minecraft.world.phys.shapes.Shapes.collide(
                net.minecraft.core.Direction.Axis.X, box, shapes, v.x);
        box = box.move(x, 0, 0);
        double z = net.minecraft.world.phys.shapes.Shapes.collide(
                net.minecraft.core.Direction.Axis.Z, box, shapes, v.z);
        // The box is not moved after the Z clip because nothing reads it afterwards.
        return new Vec3(x, y, z);
    }
}
