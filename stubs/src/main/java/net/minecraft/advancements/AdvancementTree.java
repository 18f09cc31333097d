// Stand-in for Minecraft's AdvancementTree: only what this mod calls.
package net.minecraft.advancements;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** The advancements by id, linked to their parents (an advancement whose parent is missing is left out). */
public class AdvancementTree {
    private final Map<Identifier, AdvancementNode> nodes = new LinkedHashMap<>();

    /**
     * Advancements whose parent never arrives are left out silently in this stub; the game also
     * leaves them out, but logs an error listing them.
     */
    public void addAll(Collection<AdvancementHolder> holders) {
        Map<Identifier, AdvancementHolder> pending = new LinkedHashMap<>();
        for (AdvancementHolder h : holders) pending.put(h.id(), h);
        boolean progress = true;
        while (!pending.isEmpty() && progress) {
            progress = false;
            var it = pending.values().iterator();
            while (it.hasNext()) {
                AdvancementHolder h = it.next();
                Identifier parentId = h.value().parent().orElse(null);
                AdvancementNode parent = parentId == null ? null : nodes.get(parentId);
                if (parentId == null || parent != null) {
                    AdvancementNode node = new AdvancementNode(h, parent);
                    if (parent != null) parent.addChild(node);
                    nodes.put(h.id(), node);
                    it.remove();
                    progress = true;
                }
            }
        }
    }

    public AdvancementNode get(Identifier id) { return nodes.get(id); }
    public AdvancementNode get(AdvancementHolder holder) { return nodes.get(holder.id()); }
    public Collection<AdvancementNode> nodes() { return nodes.values(); }
    public void clear() { nodes.clear(); }
}
