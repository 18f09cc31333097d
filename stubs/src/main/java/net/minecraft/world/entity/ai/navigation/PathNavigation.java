// Stand-in for Minecraft's PathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * No pathfinding: a path is the straight line of blocks from the mob to the target, or none when a block that
 * stops movement stands on it. Each AI step the mob walks toward the path's next node at its movement speed
 * times the requested speed.
 */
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

    /** The blocks on the line from the mob's block to the target, one node per step along the longest axis. */
    public Path createPath(BlockPos pos, int accuracy) {
        BlockPos from = mob.blockPosition();
        int dx = pos.getX() - from.getX(), dy = pos.getY() - from.getY(), dz = pos.getZ() - from.getZ();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            Node node = new Node(from.getX() + (int) Math.round(dx * t), from.getY() + (int) Math.round(dy * t), from.getZ() + (int) Math.round(dz * t));
            if (level.getBlockState(node.asBlockPos()).blocksMotion()) return null;
            nodes.add(node);
        }
        return new Path(nodes, pos, true);
    }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }
    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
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
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    public void stop() { path = null; targetPos = null; }
    public void setSpeedModifier(double speed) { this.speedModifier = speed; }

    /** One step toward the next node; a node the mob stands in, short of the last, or one within the step is reached and passed. */
    public void tick() {
        if (isDone()) return;
        while (path.getNextNodeIndex() < path.getNodeCount() - 1 && mob.blockPosition().equals(path.getNextNodePos())) path.advance();
        Vec3 to = path.getNextEntityPos(mob).subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (to.length() <= step) {
            mob.move(MoverType.SELF, to);
            path.advance();
        } else {
            mob.move(MoverType.SELF, to.normalize().scale(step));
        }
    }
}
