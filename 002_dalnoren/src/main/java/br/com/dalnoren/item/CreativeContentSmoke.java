/*
 * Runs a self-check of the mod's creative inventory through run, which needs a live server and
 * only proceeds when the lotm.smoke system property is set. Every assertion goes through require,
 * which bumps the shared static checks counter and throws IllegalStateException on the first
 * failure. A normal return therefore means every check passed, and the returned number says how
 * many ran. run builds each category tab twice and cross-checks the collected stacks against the
 * catalogue, the item registry and global search. It then calls sequenceOrdering,
 * ingredientDescriptions and sourcePlacement in that order and writes a JSON summary.
 * sourcePlacement edits real overworld blocks and saved data, and undoes these edits in a finally
 * block.
 */
package br.com.dalnoren.item;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.IngredientDetails;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.powers.ExpandedMechanics;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.presentation.IngredientDescriptions;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.WorldContent;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.ExpansionContent;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionState;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CreativeModeTabRegistry;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.registries.DeferredItem;

public final class CreativeContentSmoke {
    /**
     * Counts require calls in the current run. It is reset at the start of run and shared by the
     * helper methods, so the total is only meaningful once run returns.
     */
    private static int checks;

    /**
     * The check is counted before it is tested, so a failing check is already in the count when it
     * throws. The first false condition aborts the whole run, with the reason as the exception
     * message.
     */
    private static void require(boolean condition, String reason) {
        checks++;
        if (!condition) throw new IllegalStateException(reason);
    }

    public static int run(MinecraftServer server) {
        // Refuses to run unless the JVM was started with -Dlotm.smoke=true, because later steps
        // rebuild tabs and change overworld blocks and saved data.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Isolated smoke server required");
        checks = 0;
        require(LotmMod.CREATIVE_TABS.size() == 8, "Eight registered browsing categories");
        // The utilities category must reuse the mod's single TAB handle, so any code that still
        // refers to TAB lands in the utilities tab.
        require(LotmMod.TAB.get() == LotmMod.CREATIVE_TABS.get(CreativeContent.Category.UTILITIES).get(), "Original tab ID retained for utilities");
        List<ItemStack> visible = new ArrayList<>();
        Map<String, Integer> categoryCounts = new LinkedHashMap<>();
        for (CreativeContent.Category category : CreativeContent.Category.values()) {
            CreativeModeTab tab = LotmMod.CREATIVE_TABS.get(category).get();
            require(BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab).equals(category.registryId()), "Registered category ID: " + category);
            require(tab.getDisplayName().equals(Component.translatable(category.titleKey())), "Translatable title: " + category);
            require(!tab.getIconItem().isEmpty() && tab.getIconItem().getCount() == 1, "Real item icon: " + category);
            require(tab.hasSearchBar(), "Category-specific search: " + category);
            // Each category after the first must list the previous category's registry ID in
            // tabsBefore, which chains all eight tabs in enum order. The first category has no
            // predecessor to check.
            if (category.ordinal() > 0) {
                require(tab.tabsBefore.contains(CreativeContent.Category.values()[category.ordinal() - 1].registryId()),
                        "Category ordering edge: " + category);
            }

            // First build, with operator permissions off. The display items are copied straight
            // away because the second build later in this iteration replaces the tab's contents.
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
                    server.overworld().enabledFeatures(), false, server.registryAccess()));
            List<ItemStack> categoryEntries = tab.getDisplayItems().stream().map(ItemStack::copy).toList();
            Collection<ItemStack> searchEntries = tab.getSearchTabDisplayItems();
            // The search view must hold exactly as many stacks as the browsing view. The loop
            // below then proves that each browsing stack has a match with the same item and the
            // same components in it.
            require(!categoryEntries.isEmpty() && categoryEntries.size() == searchEntries.size(),
                    "Nonempty category and complete search: " + category);
            categoryCounts.put(category.tabId(), categoryEntries.size());
            for (ItemStack stack : categoryEntries) {
                require(CreativeContent.category(stack) == category, "Every entry in its browsing home: " + stack);
                require(searchEntries.stream().anyMatch(candidate -> ItemStack.isSameItemSameComponents(stack, candidate)),
                        "Category entry searchable: " + stack);
            }
            // Second build, with operator permissions on. The list must keep the same length and
            // the same stack at each index, so operator-only items never join or reorder these
            // tabs. sequenceOrdering later reads the contents left by this build.
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(
                    server.overworld().enabledFeatures(), true, server.registryAccess()));
            List<ItemStack> operatorEntries = new ArrayList<>(tab.getDisplayItems());
            require(categoryEntries.size() == operatorEntries.size(), "Operator toggle retains category: " + category);
            for (int i = 0; i < categoryEntries.size(); i++) {
                require(ItemStack.isSameItemSameComponents(categoryEntries.get(i), operatorEntries.get(i)),
                        "Stable category order: " + category + " / " + i);
            }
            visible.addAll(categoryEntries);
        }

        // Equal sizes, plus every catalogue stack being found here, plus the duplicate check
        // further down, together make the tabs an exact one-to-one split of the full catalogue.
        List<ItemStack> catalogue = CreativeContent.stacks();
        require(catalogue.size() == visible.size(), "Categorization preserves the complete previous catalogue");
        for (ItemStack expected : catalogue) {
            require(visible.stream().anyMatch(stack -> ItemStack.isSameItemSameComponents(expected, stack)),
                    "No lost variant: " + expected);
        }

        // Rebuilds every tab so that the global search tab reflects current contents before each
        // categorized stack is looked up in it.
        CreativeModeTabs.tryRebuildTabContents(server.overworld().enabledFeatures(), false, server.registryAccess());
        Collection<ItemStack> combined = CreativeModeTabs.searchTab().getSearchTabDisplayItems();
        for (ItemStack stack : visible) {
            require(combined.stream().anyMatch(candidate -> ItemStack.isSameItemSameComponents(stack, candidate)),
                    "Global creative search retains entry: " + stack);
        }
        // The tabs' positions in the sorted list must rise strictly in enum order. A tab missing
        // from the list gives an indexOf of -1, which fails against the starting value of -1 for
        // previous.
        List<CreativeModeTab> ordered = CreativeModeTabRegistry.getSortedCreativeModeTabs();
        int previous = -1;
        for (CreativeContent.Category category : CreativeContent.Category.values()) {
            int index = ordered.indexOf(LotmMod.CREATIVE_TABS.get(category).get());
            require(index > previous, "Native tab order: " + category);
            previous = index;
        }

        // Collects the distinct items seen, so the registry sweep below can test membership by
        // item alone and ignore components.
        Set<Item> registeredItems = new HashSet<>();
        for (int i = 0; i < visible.size(); i++) {
            ItemStack stack = visible.get(i);
            require(!stack.isEmpty() && stack.getCount() == 1, "Valid single creative entry: " + i);
            registeredItems.add(stack.getItem());
            boolean duplicate = false;
            // Quadratic scan against all earlier stacks. Two stacks of the same item are allowed
            // only when their components differ, as with propagule or scroll variants.
            for (int j = 0; j < i; j++) {
                if (ItemStack.isSameItemSameComponents(stack, visible.get(j))) {
                    duplicate = true;
                    break;
                }
            }
            require(!duplicate, "No duplicate creative stack: " + stack);
            // A propagule's SOURCE_VARIANT must resolve back to a Source flagged as a plant. If
            // forIngredient returns null, the check fails here too.
            if (stack.is(WorldContent.PROPAGULE.get())) {
                WorldContent.Source source = WorldContent.Source.forIngredient(
                        stack.get(WorldContent.SOURCE_VARIANT.get()));
                require(source != null && source.plant, "Creative propagule is plantable");
            }
            if (stack.getItem() instanceof BeyonderPotionItem) {
                require(!stack.has(LotmMod.POTION_IDENTITY.get()), "Creative catalogue does not forge altar identity");
            }
        }

        int registeredCount = 0;
        // Every item registered under the lotm namespace must appear in some tab. Items from other
        // namespaces are skipped, and registeredCount feeds the report.
        for (Item item : BuiltInRegistries.ITEM) {
            Identifier id = BuiltInRegistries.ITEM.getKey(item);
            if (!"lotm".equals(id.getNamespace())) continue;
            registeredCount++;
            require(registeredItems.contains(item), "Registered LotM item absent from creative: " + id);
        }

        // Each plant Source needs its own propagule stack whose SOURCE_VARIANT equals the source's
        // ingredient. Non-plant sources are skipped.
        for (WorldContent.Source source : WorldContent.Source.values()) {
            if (!source.plant) continue;
            require(visible.stream().anyMatch(stack -> stack.is(WorldContent.PROPAGULE.get())
                            && source.ingredient.equals(stack.get(WorldContent.SOURCE_VARIANT.get()))),
                    "Plant variant: " + source);
        }
        // Recipe inputs are resolved through LotmMod.item, so vanilla plants used as inputs must
        // also be shown, and they must be placed in INGREDIENTS.
        for (Catalog.Recipe recipe : Catalog.INSTANCE.recipes()) {
            for (String ingredientId : recipe.inputItemIds()) {
                require(registeredItems.contains(LotmMod.item(ingredientId)), "Recipe ingredient in creative: " + ingredientId);
                require(CreativeContent.category(new ItemStack(LotmMod.item(ingredientId))) == CreativeContent.Category.INGREDIENTS,
                        "Every recipe material is an ingredient, including vanilla plants: " + ingredientId);
            }
        }
        // Only FOCUS_ITEM powers whose operation starts with scroll_ are checked. For each of
        // these, the stack built by ExpandedMechanics.preparedScroll must exactly match a visible
        // stack, components included.
        for (PowerDefinitions.Definition definition : PowerDefinitions.all().values()) {
            if (definition.mechanic() != PowerDefinitions.Mechanic.FOCUS_ITEM
                    || !definition.operation().startsWith("scroll_")) continue;
            require(visible.stream().anyMatch(stack -> ItemStack.isSameItemSameComponents(
                            stack, ExpandedMechanics.preparedScroll(definition.id()))),
                    "Functional scroll variant: " + definition.id());
        }

        // Must run after the tab loop, because it reads the display items left by the operator
        // build.
        sequenceOrdering();
        require(CreativeContent.category(new ItemStack(LotmMod.GUIDE.get())) == CreativeContent.Category.UTILITIES,
                "Guide is not a potion formula");
        require(CreativeContent.category(new ItemStack(BrokerContent.PENNY.get())) == CreativeContent.Category.UTILITIES,
                "Coins in utilities");
        for (Catalog.Ingredient ingredient : Catalog.INSTANCE.ingredients()) {
            require(CreativeContent.category(new ItemStack(LotmMod.item(ingredient.id()))) == CreativeContent.Category.INGREDIENTS,
                    "Custom ingredient category: " + ingredient.id());
        }
        for (DeferredItem<SpawnEggItem> egg : MobSpawnEggs.EGGS.values()) {
            require(CreativeContent.category(new ItemStack(egg.get())) == CreativeContent.Category.MOBS,
                    "Egg category: " + egg.getId());
        }
        // Block items and propagules from the lotm namespace belong in BLOCKS. Any stack whose
        // custom data contains the lotm_prepared_scroll key belongs in UTILITIES, whatever its
        // item is.
        for (ItemStack stack : visible) {
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if ("lotm".equals(id.getNamespace()) && (stack.getItem() instanceof BlockItem
                    || stack.is(WorldContent.PROPAGULE.get()))) {
                require(CreativeContent.category(stack) == CreativeContent.Category.BLOCKS,
                        "Source/block category: " + stack);
            }
            CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
            if (custom != null && custom.copyTag().contains("lotm_prepared_scroll")) {
                require(CreativeContent.category(stack) == CreativeContent.Category.UTILITIES,
                        "Prepared scroll remains usable equipment");
            }
        }

        // Mutates the first potion stack from one call and then asks for a fresh one. If stacks()
        // handed out shared instances, the second stack would show a count of 17 or the custom
        // name.
        ItemStack fixture = CreativeContent.stacks(CreativeContent.Category.POTIONS).getFirst();
        fixture.setCount(17);
        fixture.set(DataComponents.CUSTOM_NAME, Component.literal("fixture"));
        ItemStack fresh = CreativeContent.stacks(CreativeContent.Category.POTIONS).getFirst();
        require(fresh.getCount() == 1 && !fresh.has(DataComponents.CUSTOM_NAME), "Fresh stacks on every build");

        ingredientDescriptions(server);

        sourcePlacement(server);

        // The report is only written after every check has passed, so status is always PASS and
        // both verified flags are constant true.
        JsonObject report = new JsonObject();
        report.addProperty("status", "PASS");
        report.addProperty("checks", checks);
        report.addProperty("registeredItems", registeredCount);
        report.addProperty("visibleStacks", visible.size());
        report.add("categories", new Gson().toJsonTree(categoryCounts));
        report.addProperty("globalSearchVerified", true);
        report.addProperty("nativeOrderVerified", true);
        try {
            // Relative path, resolved against the server's working directory. The parent folder is
            // created if missing, and the file is overwritten on each run.
            Path output = Path.of("build-reports/0310/creative-categories.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (IOException error) {
            throw new IllegalStateException("Creative report", error);
        }
        System.out.println("LotM creative catalogue: registeredItems=" + registeredCount
                + " visibleStacks=" + visible.size() + " categories=" + categoryCounts);
        return checks;
    }

    /**
     * Checks that FORMULAS, POTIONS, CHARACTERISTICS and ARTIFACTS list their items in exact
     * catalogue order: pathways in Catalog order, and within each pathway, sequences counting down
     * from 9. For a pathway with id x, POTIONS expects potion_x_9 through potion_x_1 (nine
     * entries), and CHARACTERISTICS expects characteristic_x_9 through characteristic_x_5 (five
     * entries). Whole path lists are compared, so any missing, extra or misplaced item fails.
     */
    private static void sequenceOrdering() {
        for (CreativeContent.Category category : List.of(CreativeContent.Category.FORMULAS,
                CreativeContent.Category.POTIONS, CreativeContent.Category.CHARACTERISTICS,
                CreativeContent.Category.ARTIFACTS)) {
            String prefix = switch (category) {
                case FORMULAS -> "formula_book_";
                case POTIONS -> "potion_";
                case CHARACTERISTICS -> "characteristic_";
                case ARTIFACTS -> "sealed_artifact_";
                // Unreachable for the four categories iterated above. The default is required
                // because Category has other constants.
                default -> throw new IllegalStateException();
            };
            List<String> expected = new ArrayList<>();
            for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
                int firstSequence = category == CreativeContent.Category.FORMULAS
                        || category == CreativeContent.Category.POTIONS ? 1 : 5;
                for (int sequence = 9; sequence >= firstSequence; sequence--) {
                    expected.add(prefix + pathway.id() + "_" + sequence);
                }
            }
            // Reads the contents left by the last buildContents call in run, without rebuilding.
            List<String> actual = LotmMod.CREATIVE_TABS.get(category).get().getDisplayItems().stream()
                    .map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()).toList();
            require(actual.equals(expected), "Complete path/sequence order 9 to 1 (or 5): " + category);
        }
    }

    /**
     * Checks that each IngredientDetails entry resolves to a registered item whose ordinary
     * tooltip carries its description lines. It also checks that the uses each entry lists match
     * what the recipes actually contain.
     */
    private static void ingredientDescriptions(MinecraftServer server) {
        Map<String, IngredientDetails.Entry> catalogue = IngredientDetails.all();
        // The total must be exactly 437, the sum of the three groups. The groups themselves are
        // not counted separately.
        require(catalogue.size() == 306 + 21 + 110, "All 306 custom, 21 vanilla and 110 characteristics have metadata");
        for (Map.Entry<String, IngredientDetails.Entry> candidate : catalogue.entrySet()) {
            String id = candidate.getKey();
            IngredientDetails.Entry details = candidate.getValue();
            // Bare ids get the lotm namespace, so x becomes lotm:x while minecraft:wheat keeps its
            // own namespace. An id that resolves to no item gives an empty stack and fails the
            // next check.
            Identifier registryId = Identifier.parse(id.contains(":") ? id : "lotm:" + id);
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(registryId));
            require(!stack.isEmpty(), "Ingredient or characteristic is registered: " + id);
            // Builds the tooltip without a player and with the normal, non-advanced flag, matching
            // what an ordinary inventory hover shows.
            List<Component> tooltip = stack.getTooltipLines(
                    Item.TooltipContext.of(server.overworld()), null, TooltipFlag.NORMAL);
            List<Component> description = IngredientDescriptions.lines(id);
            require(!description.isEmpty() && !details.uses().isEmpty(), "Material has a type and actual formula uses: " + id);
            for (Component line : description) {
                require(tooltip.contains(line), "Native inventory tooltip contains metadata: " + id);
            }
            // The first tooltip line must still be the item's hover name, so the added metadata
            // never replaces the title.
            require(tooltip.getFirst().getString().equals(stack.getHoverName().getString()),
                    "Item title is preserved: " + id);
            // Looking up by the full registry key must return the same details, so bare and
            // namespaced ids lead to one entry.
            require(IngredientDetails.find(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()).equals(details),
                    "Registry and catalogue IDs resolve identically: " + id);
            Set<String> displayed = new HashSet<>();
            // Flattens the listed uses into pathway_sequence strings, which are compared with
            // sequence ids further down.
            for (IngredientDetails.Use use : details.uses()) {
                for (int sequence : use.sequences()) displayed.add(use.pathwayId() + "_" + sequence);
            }
            // A characteristic must list exactly one use, named by the rest of its id:
            // characteristic_x_7 must show only x_7. OccultContent.compatible must also accept the
            // stack for that same sequence.
            if (details.type().equals("characteristic")) {
                String sequence = id.substring("characteristic_".length());
                require(displayed.equals(Set.of(sequence)) && OccultContent.compatible(stack, sequence),
                        "Characteristic matches native altar substitution identity: " + id);
                continue;
            }
            // Gathers the sequence of every recipe that takes this id as an input. Levels below 5
            // are counted only when the entry is referenceOnly. The shown uses must equal this set
            // exactly, so no use may be missing or extra.
            Set<String> actual = new HashSet<>();
            for (Catalog.Recipe recipe : Catalog.INSTANCE.recipes()) {
                if (!recipe.inputItemIds().contains(id)) continue;
                Catalog.Sequence sequence = Catalog.INSTANCE.sequence(recipe.sequenceId());
                if (details.referenceOnly() || sequence.level() >= 5) actual.add(sequence.id());
            }
            require(displayed.equals(actual), "All actual shared recipe uses; no invented owner: " + id);
        }
        // Negative cases: a vanilla item with no entry and an id from another namespace must both
        // yield no description lines.
        require(IngredientDescriptions.lines("minecraft:dirt").isEmpty(), "Unrelated vanilla items unchanged");
        require(IngredientDescriptions.lines("othermod:reagent_cristal_estelar").isEmpty(),
                "Another namespace is never mistaken for a LotM ingredient");
    }
    /**
     * Places every legacy and expansion source block through its real BlockItem, using a fake
     * player standing on a temporary dirt support. In creative mode the item must be kept and the
     * source must be mature. In survival, two samples must consume the item and start depleted.
     * The try/finally restores both blocks and removes the added expansion anchors even when a
     * check throws.
     */
    private static void sourcePlacement(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Temporary fixture column; the original blocks are restored afterwards.
        BlockPos pos = new BlockPos(2688, 290, 2688);
        // Loads the chunk so that the block queries and edits below act on real terrain.
        level.getChunk(pos);
        // Stops before touching a spot that holds a block entity, because restoring only the block
        // state would not bring its data back.
        require(level.getBlockEntity(pos) == null && level.getBlockEntity(pos.below()) == null,
                "Fixture avoids saved block entities");
        BlockState originalBody = level.getBlockState(pos);
        BlockState originalSupport = level.getBlockState(pos.below());

        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "LotmCreative"));
        // Expansion sources register anchors in this saved state. Their ids are collected in
        // addedNodes so the finally block can remove them.
        ExpansionState expansion = ExpansionState.get(level);
        List<String> addedNodes = new ArrayList<>();
        player.setGameMode(GameType.CREATIVE);
        player.connection.markClientLoaded();
        // Stands the player three and a half blocks away along x, so its hitbox does not overlap
        // the target position and obstruct placement.
        player.snapTo(pos.getX() + 3.5D, pos.getY(), pos.getZ() + 0.5D, 0F, 0F);
        try {
            // The dirt support gives the placement a solid top face to click on.
            level.setBlock(pos.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL);

            List<Block> blocks = new ArrayList<>();
            WorldContent.SOURCES.values().forEach(block -> blocks.add(block.get()));
            ExpansionContent.SOURCES.values().forEach(block -> blocks.add(block.get()));
            // The target is reset to air on each pass and the click hits the top face of the
            // support, so each block is placed at pos.
            for (Block block : blocks) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                ItemStack stack = new ItemStack(block);
                player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP,
                        pos.below(), false);
                stack.useOn(new UseOnContext(player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
                require(level.getBlockState(pos).is(block), "Native creative BlockItem placement: " + block);
                // Creative mode must not shrink the held stack.
                require(stack.getCount() == 1, "Creative placement keeps source item");
                // Expansion sources carry a block entity, which must start at full age
                // (renewalTicks) and unreserved. Other sources are checked through the MATURE
                // block state property instead.
                if (level.getBlockEntity(pos) instanceof ExpansionSourceEntity node) {
                    addedNodes.add(node.sourceId().toString());
                    require(node.age() == node.source().renewalTicks() && !node.reserved(),
                            "Creative expansion source is mature and public");
                } else {
                    require(level.getBlockState(pos).getValue(ResourceBlock.MATURE),
                            "Creative legacy source is mature");
                }
            }

            // The survival samples are the first block in the list, from WorldContent.SOURCES, and
            // the last, from ExpansionContent.SOURCES. getFirst and getLast throw if the list is
            // empty.
            player.setGameMode(GameType.SURVIVAL);
            for (Block block : List.of(blocks.getFirst(), blocks.getLast())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                ItemStack stack = new ItemStack(block);
                player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP,
                        pos.below(), false);
                stack.useOn(new UseOnContext(player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
                // Placement must empty the single-item stack, and the placed source must start
                // with no growth.
                require(level.getBlockState(pos).is(block) && stack.isEmpty(),
                        "Native survival placement consumes source item");
                if (level.getBlockEntity(pos) instanceof ExpansionSourceEntity node) {
                    require(node.age() == 0, "Survival expansion source remains depleted");
                } else {
                    require(!level.getBlockState(pos).getValue(ResourceBlock.MATURE),
                            "Survival legacy source remains depleted");
                }
            }
        } finally {
            // Cleanup removes the fake player first. It then drops the recorded anchors and marks
            // the state dirty so the removal is saved. Last, it puts back the original target and
            // support states.
            player.discard();
            for (String id : addedNodes) expansion.anchors.remove(id);
            expansion.setDirty();
            level.setBlock(pos, originalBody, Block.UPDATE_ALL);
            level.setBlock(pos.below(), originalSupport, Block.UPDATE_ALL);
        }
    }

    private CreativeContentSmoke() {}
}
