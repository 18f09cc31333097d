// Stand-in for Minecraft's AdvancementNode: only what this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;

/** An advancement in its tree: its parent and children. */
public class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    private final List<AdvancementNode> children = new ArrayList<>();

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
    }

    public AdvancementHolder holder() { return holder; }
    public Advancement advancement() { return holder.value(); }
    public AdvancementNode parent() { return parent; }
    public Iterable<AdvancementNode> children() { return children; }
    void addChild(AdvancementNode child) { children.add(child); }

    public AdvancementNode root() {
        AdvancementNode n = this;
        while (n.parent != null) n = n.parent;
        return n;
    }
}
