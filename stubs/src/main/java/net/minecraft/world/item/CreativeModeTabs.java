// Stand-in for Minecraft's CreativeModeTabs: only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;

/** The vanilla search tab, which gathers every other registered tab's search entries. */
public final class CreativeModeTabs {
    private static final CreativeModeTab SEARCH = Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB,
            Identifier.withDefaultNamespace("search"), CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.search"))
                    .icon(() -> new ItemStack(Items.COMPASS))
                    .withSearchBar()
                    .displayItems((parameters, output) -> {
                        // Everything goes in as SEARCH_TAB_ONLY, so this stub's search tab has
                        // empty getDisplayItems, whereas Minecraft adds them to both lists.
                        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB)
                            if (tab != CreativeModeTabs.searchTab())
                                for (ItemStack stack : tab.getSearchTabDisplayItems())
                                    output.accept(stack, CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
                    })
                    .build());

    private CreativeModeTabs() {}

    public static CreativeModeTab searchTab() { return SEARCH; }

    /** Builds every registered tab, the search tab last. */
    public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, RegistryAccess registries) {
        // This stub rebuilds on every call and always returns true, while Minecraft skips the
        // rebuild and returns false when the parameters are unchanged.
        CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(features, hasPermissions, registries);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) if (tab != SEARCH) tab.buildContents(parameters);
        SEARCH.buildContents(parameters);
        return true;
    }
}
