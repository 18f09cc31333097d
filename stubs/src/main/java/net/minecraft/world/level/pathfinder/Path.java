// Stand-in for Minecraft's Path: only what this mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A list of nodes to walk, the index of the next one, the target and whether the path reaches it. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public int getNodeCount() { return nodes.size(); }
    public Node getNode(int index) { return nodes.get(index); }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.getLast(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public void setNextNodeIndex(int index) { nextNodeIndex = index; }
    public Node getNextNode() { return nodes.get(nextNodeIndex); }
    public BlockPos getNextNodePos() { return getNextNode().asBlockPos(); }
    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public boolean notStarted() { return nextNodeIndex <= 0; }
    public boolean canReach() { return reached; }
    public BlockPos getTarget() { return target; }
    /** Where an entity's centre stands on the node: the node's bottom centre (nodes are the blocks its centre crosses). */
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = nodes.get(index);
        return new Vec3(node.x + 0.5, node.y, node.z + 0.5);
    }
    public Vec3 getNextEntityPos(Entity entity) { return getEntityPosAtNode(entity, nextNodeIndex); }
}
