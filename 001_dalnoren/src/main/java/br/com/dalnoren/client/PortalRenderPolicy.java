/*
 * Reports whether a mod is loaded, and treats live views as possible whenever a mod list exists.
 */
package br.com.dalnoren.client;

import net.neoforged.fml.ModList;

final class PortalRenderPolicy {
    static boolean loaded(String id) {
        ModList mods=ModList.get(); return mods!=null && mods.isLoaded(id);
    }
    static boolean liveViews() {
        return ModList.get()!=null;
    }
    private PortalRenderPolicy() {}
}
