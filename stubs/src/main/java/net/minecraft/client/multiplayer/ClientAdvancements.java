// Stand-in for Minecraft's ClientAdvancements: only what this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.Identifier;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();
    private AdvancementHolder selectedTab;

    public AdvancementTree tree() { return tree; }

    public AdvancementHolder get(Identifier id) {
        AdvancementNode node = tree.get(id);
        return node == null ? null : node.holder();
    }

    /**
     * Ignores tellServer; Minecraft sends the opened tab to the server when it is true.
     */
    public void setSelectedTab(AdvancementHolder tab, boolean tellServer) { selectedTab = tab; }
    public AdvancementHolder selectedTab() { return selectedTab; }
}
