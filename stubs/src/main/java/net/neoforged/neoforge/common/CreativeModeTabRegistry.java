// Stand-in for NeoForge's CreativeModeTabRegistry: only what this mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabRegistry {
    private CreativeModeTabRegistry() {
    }

    /** The registered tabs ordered so each comes after the tabs it names as before it and before those it names as after it. */
    public static List<CreativeModeTab> getSortedCreativeModeTabs() {
        // Sorts afresh from the registry on every call, unlike NeoForge, which sorts the tabs once
        // when they are registered and returns that kept list.
        Map<Identifier, CreativeModeTab> tabs = new LinkedHashMap<>();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tabs.put(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab), tab);
        Map<Identifier, Set<Identifier>> after = new LinkedHashMap<>();
        tabs.keySet().forEach(id -> after.put(id, new LinkedHashSet<>()));
        tabs.forEach((id, tab) -> {
            for (Identifier before : tab.tabsBefore) if (tabs.containsKey(before)) after.get(id).add(before);
            for (Identifier later : tab.tabsAfter) if (tabs.containsKey(later)) after.get(later).add(id);
        });
        List<CreativeModeTab> sorted = new ArrayList<>();
        Set<Identifier> placed = new LinkedHashSet<>();
        while (placed.size() < tabs.size()) {
            Identifier next = null;
            for (Identifier id : tabs.keySet()) {
                if (!placed.contains(id) && placed.containsAll(after.get(id))) { next = id; break; }
            }
            if (next == null) throw new IllegalStateException("Creative mode tabs are ordered in a cycle: " + after);
            placed.add(next);
            sorted.add(tabs.get(next));
        }
        return sorted;
    }
}
