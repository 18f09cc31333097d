/*
 * Builds, once at class load, a list of tutorial ingredient entries from the mod catalog and the
 * vanilla ingredient catalog, and provides search and tooltip text for them. Each entry has a
 * world Source (biomes plus a gather node or a creature), or a method text, or neither, in which
 * case it is reference-only. search matches accent-free, lower-case words against ids, names and
 * biomes. tooltip builds the hover lines from the same entry, using biomes and hour for biome
 * lists and activity times.
 */
package br.com.dalnoren.tutorial;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.IngredientDetails;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Ingredient catalogue of the tutorial book, with search and tooltips. */
public final class TutorialIngredients {
    /**
     * Source is null for vanilla entries and for mod ingredients the world catalog gives no source
     * for; method is empty for every mod entry.
     */
    public record Entry(
            String id, String name, String type,
            ExpansionWorldCatalog.Source source, String method
    ) {
        public boolean referenceOnly() {
            return source == null && method.isEmpty();
        }

        public Component title() {
            // Example: "minecraft:amethyst_shard" uses the key "item.minecraft.amethyst_shard";
            // other ids show their catalog name through L10n.
            return id.startsWith("minecraft:")
                    ? Component.translatable("item." + id.replace(':', '.'))
                    : L10n.component(name);
        }

        public String registryId() {
            // Ids without a namespace get the "lotm:" one.
            return id.contains(":") ? id : "lotm:" + id;
        }
    }

    /**
     * Filled during class initialization, so the catalogs it reads must be loaded before this
     * class is first used.
     */
    private static final List<Entry> ENTRIES = build();

    private static List<Entry> build() {
        ArrayList<Entry> list = new ArrayList<>();
        for (Catalog.Ingredient ingredient : Catalog.INSTANCE.ingredients()) {
            list.add(new Entry(ingredient.id(), ingredient.name(), ingredient.kind(),
                    ExpansionWorldCatalog.INSTANCE.source(ingredient.id()), ""));
        }
        for (Catalog.VanillaIngredient ingredient : Catalog.INSTANCE.vanillaIngredients()) {
            // Vanilla entries use the id as their name and take their type from IngredientDetails.
            list.add(new Entry(ingredient.id(), ingredient.id(), IngredientDetails.find(ingredient.id()).type(),
                    null, ingredient.method()));
        }
        // false sorts before true and List.sort is stable, so obtainable entries come before
        // reference-only ones, and each group keeps catalog order with mod ingredients ahead of
        // vanilla.
        list.sort(Comparator.comparing(Entry::referenceOnly));
        return List.copyOf(list);
    }

    public static List<Entry> entries() {
        return ENTRIES;
    }

    public static String normalize(String value) {
        // Decomposes accented letters, strips the combining marks, then lower-cases; "Café"
        // becomes "cafe".
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
    }

    /** Entries whose id, names or biomes contain every word of the query, ignoring accents and case. */
    public static List<Entry> search(String query) {
        // A blank query splits into a single empty needle, which every haystack contains, so all
        // entries match.
        String[] needles = normalize(query).trim().split("\\s+");
        return ENTRIES.stream().filter(entry -> {
            // Rebuilt for every entry on each call. It holds the id, the translated title, the
            // localized name and, when a source exists, the raw biome ids plus their translated
            // names.
            String haystack = normalize(entry.id() + " " + entry.title().getString() + " "
                    + L10n.string(entry.name()) + " " + (entry.source() == null
                    ? "" : String.join(" ", entry.source().biomes()) + " "
                    + biomes(entry.source()).getString()));
            for (String needle : needles) {
                if (!haystack.contains(needle)) {
                    return false;
                }
            }
            return true;
        }).toList();
    }

    private static Component tr(String key, Object... values) {
        return Component.translatable("lotm.tutorial.ingredients." + key, values);
    }

    public static Component biomes(ExpansionWorldCatalog.Source source) {
        MutableComponent result = Component.empty();
        for (String id : source.biomes()) {
            // The sibling check puts ", " before every name except the first.
            if (!result.getSiblings().isEmpty()) {
                result.append(", ");
            }
            result.append(Component.translatable("biome." + id.replace(':', '.')));
        }
        return result;
    }

    public static List<Component> tooltip(Entry entry) {
        ArrayList<Component> lines = new ArrayList<>();
        lines.add(entry.title().copy().withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable("lotm.ingredient.type." + entry.type()).withStyle(ChatFormatting.GRAY));
        ExpansionWorldCatalog.Source source = entry.source();
        if (entry.referenceOnly()) {
            lines.add(tr("reference").copy().withStyle(ChatFormatting.GRAY));
        } else if (source == null) {
            lines.add(L10n.component(entry.method()));
        } else {
            // With no colon, indexOf gives -1 and substring keeps the whole dimension string.
            int separator = source.dimension().indexOf(':');
            lines.add(tr("dimension", Component.translatable("lotm.tutorial.ingredients.dimension."
                    + source.dimension().substring(separator + 1))));
            lines.add(tr("biomes", biomes(source)));
            if (source.node()) {
                lines.add(Component.translatable("lotm.gather.tooltip"));
                // 1200 ticks is one minute at 20 ticks per second; 36000 ticks shows 30, and the
                // division truncates.
                lines.add(Component.translatable("lotm.acquisition.renewal", source.renewalTicks() / 1200)
                        .withStyle(ChatFormatting.GRAY));
            } else {
                ExpansionCreatureCatalog.Species species =
                        ExpansionCreatureCatalog.INSTANCE.species(source.speciesId());
                // An unknown species falls back to a translation key built from its species id.
                Component creature = species == null
                        ? Component.translatable("entity.lotm." + source.speciesId())
                        : L10n.component(species.name());
                lines.add(Component.translatable("lotm.acquisition.mob", creature));
                if (species != null) {
                    List<List<Integer>> periods = species.activity();
                    // A single period from 0 to 24000 covers the whole day and shows the anytime
                    // text instead of hours.
                    boolean alwaysAvailable = periods.size() == 1
                            && periods.getFirst().get(0) == 0
                            && periods.getFirst().get(1) == 24_000;
                    lines.add(alwaysAvailable ? tr("anytime") : tr("hours", String.join(" / ", periods.stream()
                            .map(period -> hour(period.get(0)) + "–" + hour(period.get(1)))
                            .toList())));
                    // Water takes precedence over flying when both are set.
                    if (species.water()) {
                        lines.add(tr("water"));
                    } else if (species.flying()) {
                        lines.add(tr("flying"));
                    }
                }
            }
        }
        return List.copyOf(lines);
    }

    /** Clock time of a day tick; tick 0 is 06:00. */
    private static String hour(int dayTick) {
        // Example: tick 13500 gives hour 6+13=19 and minutes 500*60/1000=30, so "19:30". Tick
        // 18000 wraps to "00:00", and 24000 comes back to "06:00".
        int total = Math.floorMod(6 + dayTick / 1000, 24);
        return String.format(Locale.ROOT, "%02d:%02d", total, dayTick % 1000 * 60 / 1000);
    }

    private TutorialIngredients() {
    }
}
