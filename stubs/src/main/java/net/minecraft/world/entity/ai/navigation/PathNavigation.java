// Stand-in for Minecraft's PathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** No pathfinding: it keeps the requested target and speed; no path is ever computed, so it is always done. */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected BlockPos targetPos;
    protected double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path createPath(BlockPos pos, int accuracy) { return null; }
    public Path createPath(Entity entity, int accuracy) { return null; }
    public Path createPath(double x, double y, double z, int accuracy) { return null; }
    public boolean moveTo(double x, double y, double z, double speed) {
        targetPos = BlockPos.containing(x, y, z);
        speedModifier = speed;
        return moveTo(createPath(x, y, z, 1), speed);
    }
    public boolean moveTo(Entity entity, double speed) {
        targetPos = entity.blockPosition();
        speedModifier = speed;
        return moveTo(createPath(entity, 1), speed);
    }
    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }
    public Path getPath() { return path; }
    public BlockPos getTargetPos() { return targetPos; }
    public boolean isDone() { return path == null; }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { path = null; targetPos = null; }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }
    public void tick() { }
}
