// Stand-in for Minecraft's CreativeModeTab: only what this mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ItemLike;

/** A creative inventory tab: title, icon and the stacks its generator puts out when built. */
public class CreativeModeTab {
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final int searchBarWidth;
    private final boolean hasSearchBar;
    public final List<Identifier> tabsBefore;
    public final List<Identifier> tabsAfter;
    private ItemStack iconItemStack;
    private Collection<ItemStack> displayItems = new ArrayList<>();
    private Set<ItemStack> displayItemsSearchTab = new LinkedHashSet<>();

    protected CreativeModeTab(Builder builder) {
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
        this.searchBarWidth = builder.searchBarWidth;
        this.hasSearchBar = builder.hasSearchBar;
        this.tabsBefore = List.copyOf(builder.tabsBefore);
        this.tabsAfter = List.copyOf(builder.tabsAfter);
    }

    public static Builder builder() { return new Builder(); }

    public Component getDisplayName() { return displayName; }
    public ItemStack getIconItem() {
        if (iconItemStack == null) iconItemStack = iconGenerator.get();
        return iconItemStack;
    }
    public boolean hasSearchBar() { return hasSearchBar; }
    public int getSearchBarWidth() { return searchBarWidth; }
    public Collection<ItemStack> getDisplayItems() { return displayItems; }
    public Collection<ItemStack> getSearchTabDisplayItems() { return displayItemsSearchTab; }
    public boolean contains(ItemStack stack) {
        return displayItemsSearchTab.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, stack));
    }

    /** Runs the tab's generator and keeps what it puts out, in order. */
    public void buildContents(ItemDisplayParameters parameters) {
        List<ItemStack> tab = new ArrayList<>();
        Set<ItemStack> search = new LinkedHashSet<>();
        // Checks less than Minecraft, which throws for a stack whose count is not exactly one and
        // for a repeated stack in the parent tab. Minecraft's search set also holds one stack per
        // item and components, while the set here goes by identity and keeps repeats.
        displayItemsGenerator.accept(parameters, (stack, visibility) -> {
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) tab.add(stack);
            if (visibility != TabVisibility.PARENT_TAB_ONLY) search.add(stack);
        });
        displayItems = tab;
        displayItemsSearchTab = search;
    }

    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, RegistryAccess holders) {
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public enum TabVisibility { PARENT_AND_SEARCH_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) { accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS); }
        default void accept(ItemLike item) { accept(new ItemStack(item)); }
        default void accept(ItemLike item, TabVisibility visibility) { accept(new ItemStack(item), visibility); }
        default void acceptAll(Collection<ItemStack> stacks) { stacks.forEach(this::accept); }
    }

    public static class Builder {
        private Component displayName = Component.empty();
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> { };
        private boolean hasSearchBar;
        private int searchBarWidth = 89;
        private final List<Identifier> tabsBefore = new ArrayList<>();
        private final List<Identifier> tabsAfter = new ArrayList<>();

        public Builder title(Component title) { displayName = title; return this; }
        public Builder icon(Supplier<ItemStack> icon) { iconGenerator = icon; return this; }
        public Builder displayItems(DisplayItemsGenerator generator) { displayItemsGenerator = generator; return this; }
        public Builder withSearchBar() { hasSearchBar = true; return this; }
        public Builder withSearchBar(int width) { hasSearchBar = true; searchBarWidth = width; return this; }
        public Builder withTabsBefore(Identifier... ids) { tabsBefore.addAll(List.of(ids)); return this; }
        public Builder withTabsAfter(Identifier... ids) { tabsAfter.addAll(List.of(ids)); return this; }
        public CreativeModeTab build() { return new CreativeModeTab(this); }
    }
}
