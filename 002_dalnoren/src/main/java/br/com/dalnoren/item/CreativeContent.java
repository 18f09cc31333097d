/*
 * Registers one creative tab per Category, chained in enum order, and fills each tab by
 * classifying stacks. stacks() gathers every item in the lotm namespace sorted by group, pathway,
 * sequence and path, and expands the propagule into one stack per plant source. It then appends
 * prepared scrolls and the vanilla items used as recipe inputs. Each tab calls stacks(category),
 * which rebuilds that full list and keeps the entries category() assigns to it. A stack's tab
 * therefore depends on category() alone, while its position comes from stacks().
 */
package br.com.dalnoren.item;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.powers.ExpandedMechanics;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.WorldContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Creative tabs and their ordered contents for the mod's items and recipe ingredients. */
public final class CreativeContent {
	private CreativeContent() {
	}

	/**
	 * Declaration order is the tab order, because registerTabs places each tab after the one with
	 * the previous ordinal. tabId serves as both the registry path and the translation key suffix.
	 */
	public enum Category {
		UTILITIES("beyond_the_veil"), FORMULAS("formulas"), POTIONS("potions"),
		INGREDIENTS("ingredients"), CHARACTERISTICS("characteristics"),
		ARTIFACTS("artifacts"), BLOCKS("blocks"), MOBS("mobs");

		private final String tabId;

		Category(String tabId) {
			this.tabId = tabId;
		}

		public String tabId() {
			return tabId;
		}

		public String titleKey() {
			return "itemGroup.lotm." + tabId;
		}

		public Identifier registryId() {
			return Identifier.fromNamespaceAndPath("lotm", tabId);
		}
	}

	public static Map<Category, DeferredHolder<CreativeModeTab, CreativeModeTab>> registerTabs(
			DeferredRegister<CreativeModeTab> register) {
		EnumMap<Category, DeferredHolder<CreativeModeTab, CreativeModeTab>> tabs = new EnumMap<>(Category.class);
		// Suppliers run later, when the register fires, and displayItems is called when the tab's
		// contents are built, so the item registries are read then rather than here.
		for (Category category : Category.values())
			tabs.put(category, register.register(category.tabId(), () -> {
				CreativeModeTab.Builder builder = CreativeModeTab.builder()
						.title(Component.translatable(category.titleKey()))
						.icon(() -> icon(category))
						.withSearchBar(60)
						.displayItems((parameters, output) -> display(category, parameters, output));
				// Every tab except the first is ordered after its predecessor; for example,
				// POTIONS comes after FORMULAS.
				if (category.ordinal() > 0)
					builder.withTabsBefore(Category.values()[category.ordinal() - 1].registryId());
				return builder.build();
			}));
		return Collections.unmodifiableMap(tabs);
	}

	/**
	 * Each icon comes from a fixed id, so fool_9, potion_fool_9, wild_beyonder and at least one
	 * catalog ingredient must exist.
	 */
	@SuppressWarnings("null")
	private static ItemStack icon(Category category) {
		return new ItemStack(switch (category) {
			case UTILITIES -> LotmMod.GUIDE.get();
			case FORMULAS -> LotmMod.item("formula_book_fool_9");
			case POTIONS -> LotmMod.item("potion_fool_9");
			case INGREDIENTS -> LotmMod.item(Catalog.INSTANCE.ingredients().getFirst().id());
			case CHARACTERISTICS -> OccultContent.CHARACTERISTICS.get("fool_9").get();
			case ARTIFACTS -> OccultContent.ARTIFACTS.get("fool_9").get();
			case BLOCKS -> LotmMod.ALTAR_ITEM.get();
			case MOBS -> MobSpawnEggs.EGGS.get("wild_beyonder").get();
		});
	}

	public static void display(Category category, CreativeModeTab.ItemDisplayParameters parameters,
			CreativeModeTab.Output output) {
		// Items disabled by the world's feature flags are left out.
		for (ItemStack stack : stacks(category))
			if (stack.getItem().isEnabled(parameters.enabledFeatures()))
				output.accept(stack);
	}

	public static List<ItemStack> stacks(Category category) {
		// Rebuilds the whole ordered list on each call and keeps only the stacks this category
		// claims.
		return stacks().stream().filter(stack -> category(stack) == category).toList();
	}

	/**
	 * Checks run in a fixed order and the first hit wins: type checks, then the prepared-scroll
	 * tag, then ingredients, then blocks, with UTILITIES as the fallback. A formula book with an
	 * empty sequence id skips FORMULAS and is classified by the later checks.
	 */
	public static Category category(ItemStack stack) {
		Item item = stack.getItem();
		if (item instanceof FormulaBookItem book && !book.sequenceId().isEmpty())
			return Category.FORMULAS;
		if (item instanceof BeyonderPotionItem)
			return Category.POTIONS;
		if (item instanceof OccultContent.Characteristic)
			return Category.CHARACTERISTICS;
		if (item instanceof OccultContent.Artifact)
			return Category.ARTIFACTS;
		if (item instanceof SpawnEggItem)
			return Category.MOBS;
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data != null && data.copyTag().contains("lotm_prepared_scroll"))
			return Category.UTILITIES;
		Identifier registryId = BuiltInRegistries.ITEM.getKey(item);
		// && binds tighter than ||. A lotm item counts when the catalog lists its path as an
		// ingredient, and any item counts when its full id appears among the vanilla recipe
		// inputs.
		if ("lotm".equals(registryId.getNamespace()) && Catalog.INSTANCE.ingredient(registryId.getPath()) != null
				|| VANILLA_INGREDIENTS.contains(registryId.toString()))
			return Category.INGREDIENTS;
		if (item instanceof BlockItem || item == WorldContent.PROPAGULE.get())
			return Category.BLOCKS;
		return Category.UTILITIES;
	}

	/**
	 * Full ids of every minecraft: recipe input, deduplicated; category() uses this set to send
	 * those items to INGREDIENTS.
	 */
	private static final Set<String> VANILLA_INGREDIENTS = Set.copyOf(Catalog.INSTANCE.recipes().stream()
			.flatMap(recipe -> recipe.inputItemIds().stream()).filter(id -> id.startsWith("minecraft:")).toList());

	public static List<ItemStack> stacks() {
		ArrayList<ItemStack> result = new ArrayList<>();
		ArrayList<Item> items = new ArrayList<>();
		for (Item item : BuiltInRegistries.ITEM)
			if ("lotm".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace()))
				items.add(item);
		// Sort keys are the fixed group, the pathway index, the negated sequence level, then the
		// registry path. Negation puts higher level numbers first, so a level 9 potion (key -9)
		// sorts before a level 8 one (key -8) of the same pathway. Items without a sequence share
		// key 0.
		items.sort(Comparator.comparingInt(CreativeContent::group)
				.thenComparingInt(CreativeContent::pathwayOrder)
				.thenComparingInt(item -> sequence(item) == null ? 0 : -sequence(item).level())
				.thenComparing(CreativeContent::id));
		for (Item item : items) {
			// The propagule is not listed bare here: each plant source gets its own stack carrying
			// SOURCE_VARIANT and a name built from that source's registered name.
			if (item == WorldContent.PROPAGULE.get()) {
				for (WorldContent.Source source : WorldContent.Source.values())
					if (source.plant) {
						ItemStack stack = new ItemStack(item);
						stack.set(WorldContent.SOURCE_VARIANT.get(), source.ingredient);
						stack.set(DataComponents.ITEM_NAME, Component.translatable(
								"item.lotm.ingredient_propagule.named",
								WorldContent.SOURCES.get(source).get().getName()));
						result.add(stack);
					}
			} else {
				result.add(new ItemStack(item));
			}
		}
		// Prepared scrolls for every focus-item scroll power.
		PowerDefinitions.all().values().stream()
				.filter(definition -> definition.mechanic() == PowerDefinitions.Mechanic.FOCUS_ITEM
						&& definition.operation().startsWith("scroll_"))
				.sorted(Comparator.comparing(PowerDefinitions.Definition::id))
				.map(definition -> ExpandedMechanics.preparedScroll(definition.id()))
				.forEach(result::add);
		// Vanilla recipe inputs go last, deduplicated and sorted alphabetically; ids that resolve
		// to air are skipped.
		Catalog.INSTANCE.recipes().stream().flatMap(recipe -> recipe.inputItemIds().stream())
				.filter(name -> name.startsWith("minecraft:")).distinct().sorted().map(LotmMod::item)
				.filter(item -> item != Items.AIR)
				.forEach(item -> result.add(new ItemStack(item)));
		return result;
	}

	private static String id(Item item) {
		return BuiltInRegistries.ITEM.getKey(item).getPath();
	}

	private static Catalog.Sequence sequence(Item item) {
		// Only formula books, potions, characteristics and artifacts supply a sequence id; every
		// other item passes an empty id to the catalog lookup.
		String id = switch (item) {
			case FormulaBookItem book -> book.sequenceId();
			case BeyonderPotionItem potion -> potion.sequenceId();
			case OccultContent.Characteristic characteristic -> characteristic.sequence;
			case OccultContent.Artifact artifact -> artifact.sequence;
			default -> "";
		};
		return Catalog.INSTANCE.sequence(id);
	}

	/**
	 * Returns the index of the sequence's pathway in the catalog list; items without a matching
	 * pathway sort after all others in their group.
	 */
	private static int pathwayOrder(Item item) {
		Catalog.Sequence sequence = sequence(item);
		if (sequence == null)
			return Integer.MAX_VALUE;
		List<Catalog.Pathway> paths = Catalog.INSTANCE.pathways();
		for (int i = 0; i < paths.size(); i++)
			if (paths.get(i).id().equals(sequence.pathwayId()))
				return i;
		return Integer.MAX_VALUE;
	}

	/**
	 * Fixed sort buckets: specific named utility items take 0 to 3, then come formulas, potions,
	 * catalog ingredients, blocks and spawn eggs, with 9 for the rest.
	 */
	private static int group(Item item) {
		String id = id(item);
		if (id.equals("field_guide")) return 0;
		if (id.equals("potion_altar")) return 1;
		if (id.equals("penny") || id.equals("soli")) return 2;
		if (id.equals("ritual_chalk") || id.equals("self_control_amulet")
				|| id.startsWith("field_medicine_") || id.equals("sun_consecrated_water")) return 3;
		if (item instanceof FormulaBookItem) return 4;
		if (item instanceof BeyonderPotionItem) return 5;
		if (Catalog.INSTANCE.ingredient(id) != null) return 6;
		if (item instanceof BlockItem || item == WorldContent.PROPAGULE.get()) return 7;
		if (item instanceof SpawnEggItem) return 8;
		return 9;
	}
}
