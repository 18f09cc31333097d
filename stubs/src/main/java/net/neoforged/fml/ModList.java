// Stand-in for FML's ModList: only what this mod calls. The ids of the mods the host loaded.
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>(Set.of("minecraft", "neoforge"));

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Marks a mod as loaded (the host does this as it constructs each mod). */
    public void add(String modId) { loaded.add(modId); }
}
