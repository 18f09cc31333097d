/*
 * Loads the bundled LotM catalog JSON once, during class initialization. Gson parses it into
 * immutable record lists, and the constructor checks all cross-references before any caller can
 * read them. Lookups go through id-keyed indexes built in the constructor. fingerprint is the
 * SHA-256 hex of the exact resource bytes, so any edit to the file changes it. Loading runs in a
 * static initializer, so any validation failure makes class initialization fail; no partial
 * catalog is ever returned.
 */
package br.com.dalnoren.domain;

import br.com.dalnoren.revamp.RevampModules;

import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class Catalog {
    /**
     * Must stay above INSTANCE: static fields initialize in order, and load() reaches index(),
     * which would otherwise match against a null pattern.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_./-]+");
    public static final Catalog INSTANCE = load();

    private final List<Pathway> pathways;
    private final List<Sequence> sequences;
    private final List<Ability> abilities;
    private final List<Ingredient> ingredients;
    private final List<Recipe> recipes;
    private final List<VanillaIngredient> vanillaIngredients;
    private final Map<String, Pathway> pathIndex;
    private final Map<String, Sequence> sequenceIndex;
    private final Map<String, Ability> abilityIndex;
    private final Map<String, Ingredient> ingredientIndex;
    private final Map<String, Recipe> recipeIndex;
    private final Map<String, Recipe> bookIndex;
    /**
     * Not final because load() assigns it after the constructor returns, hashing the same bytes
     * the parser read.
     */
    private String fingerprint;

    private static Catalog load() {
        try (InputStream stream = Catalog.class.getResourceAsStream("/lotm/catalog.json")) {
            if (stream == null) throw new IllegalStateException("Missing LotM runtime catalog");
            byte[] bytes = stream.readAllBytes();
            Data data = new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), Data.class);
            Catalog result = new Catalog(data);
            result.fingerprint = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            return result;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid LotM runtime catalog", exception);
        }
    }

    private Catalog(Data d) {
        // Only schema version 1 is accepted, and this is checked before any list is read.
        require(d.schemaVersion() == 1, "Unsupported catalog version");
        // List.copyOf throws on a null list or a null element, so every array must be present and
        // free of nulls.
        pathways = List.copyOf(d.pathways()); sequences = List.copyOf(d.sequences());
        abilities = List.copyOf(d.abilities()); ingredients = List.copyOf(d.ingredients());
        recipes = List.copyOf(d.recipes()); vanillaIngredients = List.copyOf(d.vanillaIngredients());
        Set<String> vanillaIds = new HashSet<>();
        for (VanillaIngredient v : vanillaIngredients) {
            // Vanilla ids must be unique minecraft-namespaced ids; the set is reused below to
            // accept them as recipe inputs.
            require(v.id().matches("minecraft:[a-z0-9_]+") && vanillaIds.add(v.id()),
                    "Invalid vanilla ingredient");
        }
        // The indexes are built before the checks below, because those checks resolve ids through
        // sequence(), ability() and recipe().
        pathIndex = index(pathways, Pathway::id); sequenceIndex = index(sequences, Sequence::id);
        abilityIndex = index(abilities, Ability::id); ingredientIndex = index(ingredients, Ingredient::id);
        // Book item ids get their own index, so they too must be unique and match ID.
        recipeIndex = index(recipes, Recipe::id); bookIndex = index(recipes, Recipe::bookItemId);
        // Exact counts pin the catalog size, so changing the data without updating these numbers
        // fails loading.
        require(pathways.size() == 22 && sequences.size() == 198 && abilities.size() == 1344
                && ingredients.size() == 306 && recipes.size() == 198, "Catalog coverage changed without migration");
        for (Pathway p : pathways) {
            // The path must list nine sequence ids. Each must belong to the path, and together
            // they must cover levels 1 to 9 exactly once, because a repeated level leaves the set
            // short.
            require(p.sequenceIds().size() == 9, "Path requires nine sequences");
            Set<Integer> levels = new HashSet<>();
            for (String id : p.sequenceIds()) {
                Sequence s = sequence(id);
                require(s != null && s.pathwayId().equals(p.id()), "Broken path sequence");
                levels.add(s.level());
            }
            require(levels.equals(Set.of(1,2,3,4,5,6,7,8,9)), "Invalid path levels");
        }
        Set<String> actingIds = new HashSet<>();
        for (Sequence s : sequences) {
            // Sequence ids must be pathwayId_level; for example, pathway p at level 8 must be p_8.
            require(s.id().equals(s.pathwayId() + "_" + s.level()), "Sequence identity mismatch");
            require(s.acting().size() == 4 && s.ritual() != null, "Missing progression contract");
            // Four objectives of weight 25 sum to 100. Objective ids must be unique across all
            // sequences, not just within one.
            for (Objective o : s.acting()) require(o.target() > 0 && o.target() <= 4096 && o.weight() == 25
                    && actingIds.add(o.id()), "Invalid acting objective");
            // ability() also consults RevampModules for ids absent from this catalog, so such an
            // id passes when that lookup returns an ability with this owner.
            for (String id : s.abilityIds()) require(ability(id) != null && ability(id).sequenceId().equals(s.id()), "Broken ability owner");
            require(recipe(s.recipeId()) != null && recipe(s.recipeId()).sequenceId().equals(s.id()), "Broken sequence recipe");
        }
        for (Ability a : abilities) {
            require(a.status().equals("UNIMPLEMENTED"), "Catalog must not declare runtime effect implementation");
            // Cost and cooldown may be -1 or higher, while range only needs to be finite.
            require(Double.isFinite(a.cost()) && Double.isFinite(a.rangeBlocks()) && a.cost() >= -1 && a.cooldownTicks() >= -1, "Invalid effect numbers");
            for (String id : a.upgradeOf()) require(ability(id) != null, "Broken upgrade prerequisite");
            for (String id : a.replaces()) require(ability(id) != null, "Broken replacement");
        }
        for (Recipe r : recipes) {
            // Recipe names are derived from the sequence: for sequence s the book is
            // formula_book_s, and both output and id are potion_s.
            require(sequence(r.sequenceId()) != null && r.bookItemId().equals("formula_book_" + r.sequenceId()), "Invalid formula identity");
            require(r.outputItemId().equals("potion_" + r.sequenceId()) && r.id().equals(r.outputItemId()) && r.processTicks() > 0, "Invalid potion identity");
            // Exactly four inputs, none repeated; each one must be a catalog ingredient or a
            // listed vanilla id.
            require(r.inputItemIds().size() == 4 && new HashSet<>(r.inputItemIds()).size() == 4, "Potion needs four distinct ingredients");
            for (String id : r.inputItemIds()) require(ingredient(id) != null || vanillaIds.contains(id), "Unknown recipe ingredient " + id);
        }
    }

    /**
     * Builds an insertion-ordered, read-only map. A null key, a key not matching ID, or a
     * duplicate key aborts loading.
     */
    private static <T> Map<String, T> index(List<T> values, Function<T, String> id) {
        Map<String, T> map = new LinkedHashMap<>();
        for (T value : values) {
            String key = id.apply(value);
            require(key != null && ID.matcher(key).matches(), "Invalid identifier");
            require(map.put(key, value) == null, "Duplicate identifier " + key);
        }
        return Collections.unmodifiableMap(map);
    }

    private static void require(boolean value, String message) { if (!value) throw new IllegalArgumentException(message); }
    public List<Pathway> pathways() { return pathways; }
    public List<Sequence> sequences() { return sequences; }
    public List<Ability> abilities() { return abilities; }
    public List<Ingredient> ingredients() { return ingredients; }
    public List<Recipe> recipes() { return recipes; }
    public List<VanillaIngredient> vanillaIngredients() { return vanillaIngredients; }
    public Pathway pathway(String id) { return pathIndex.get(id); }
    public Sequence sequence(String id) { return sequenceIndex.get(id); }
    /**
     * Falls back to RevampModules when this catalog has no ability with that id.
     */
    public Ability ability(String id) {
        Ability old = abilityIndex.get(id);
        return old != null ? old : RevampModules.ability(id);
    }
    public Ingredient ingredient(String id) { return ingredientIndex.get(id); }
    public Recipe recipe(String id) { return recipeIndex.get(id); }
    public Recipe recipeForBook(String id) { return bookIndex.get(id); }
    public String fingerprint() { return fingerprint; }

    /**
     * The record constructors copy their lists, so catalog entries cannot be changed after
     * loading.
     */
    public record Pathway(String id, String name, String theme, List<String> sequenceIds) {
        public Pathway { sequenceIds = List.copyOf(sequenceIds); }
    }

    public record Objective(String id, String description, String eventId, int target, int weight, List<String> conditions) {
        public Objective { conditions = List.copyOf(conditions); }
    }

    public record RitualCriterion(String id, String description, int target) {}
    public record Ritual(String id, String name, boolean mandatory, List<RitualCriterion> criteria) {
        public Ritual { criteria = List.copyOf(criteria); }
    }

    public record Sequence(String id, String pathwayId, int level, String name, String nameEn, String summary,
                           List<String> abilityIds, List<Objective> acting, Ritual ritual, String recipeId) {
        public Sequence { abilityIds = List.copyOf(abilityIds); acting = List.copyOf(acting); }
    }

    public record Ability(String id, String name, String description, String role, String sequenceId, String familyId,
                          double cost, long cooldownTicks, double rangeBlocks, String costText, String cooldownText,
                          String activationRole, String relation, List<String> upgradeOf, List<String> replaces,
                          String status) {
        public Ability { upgradeOf = List.copyOf(upgradeOf); replaces = List.copyOf(replaces); }
        public boolean bindable() {
            return !role.equals("passive") && activationRole.equals("capability");
        }
    }
    public record Ingredient(String id, String name, String sourceId, int stackSize, String kind,
                             List<String> biomes, String dimension) {
        public Ingredient { biomes = List.copyOf(biomes); }
    }
    public record VanillaIngredient(String id, String sourceId, String method) {}
    public record Recipe(String id, String sequenceId, String bookItemId, List<String> inputItemIds,
                         String outputItemId, int processTicks) {
        public Recipe { inputItemIds = List.copyOf(inputItemIds); }
    }
    /**
     * Shape of the JSON root that Gson fills before the constructor validates it.
     */
    private record Data(int schemaVersion, String designRevision, List<Pathway> pathways, List<Sequence> sequences,
                        List<Ability> abilities, List<Ingredient> ingredients, List<Recipe> recipes,
                        List<VanillaIngredient> vanillaIngredients) {}
}
