// Stand-in for Minecraft's Explosion: only what this mod calls (added by the neoforge area for ExplosionEvent).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    Vec3 center();

    Entity getDirectSourceEntity();
}
