/*
 * Loads the pathway, sequence, ability, ingredient and recipe catalogue from a bundled JSON
 * resource once, at class initialisation. The constructor builds id indices and then checks every
 * cross-reference and identity rule, so any inconsistency stops loading. A SHA-256 fingerprint
 * over the raw file bytes plus DemigodProgression material identifies the exact catalogue content.
 * Lookups return from these indices, except ability(), which first asks several ability modules
 * and falls back to the catalogue index partway through that order.
 */
package br.com.dalnoren.domain;

import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.revamp.BizarroAbilities;
import br.com.dalnoren.revamp.BlackKnightAbilities;
import br.com.dalnoren.revamp.CataclysmAbilities;
import br.com.dalnoren.revamp.DemigodAbilities;
import br.com.dalnoren.revamp.IronBloodedAbilities;
import br.com.dalnoren.revamp.LegacyPracticalPassives;
import br.com.dalnoren.revamp.ManipulatorAbilities;
import br.com.dalnoren.revamp.NightwatcherAbilities;
import br.com.dalnoren.revamp.ParasiteAbilities;
import br.com.dalnoren.revamp.ProphetAbilities;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.SecretsAbilities;
import br.com.dalnoren.revamp.UndyingAbilities;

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
     * Allows only lowercase letters, digits and "_./-", so no colon. It is declared before
     * INSTANCE because load() runs during static initialisation and index() needs this field
     * already set.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_./-]+");
    /**
     * If load() throws, class initialisation fails and first use of Catalog raises
     * ExceptionInInitializerError.
     */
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
     * Not final because load() assigns it after the constructor returns.
     */
    private String fingerprint;

    private static Catalog load() {
        try (InputStream stream = Catalog.class.getResourceAsStream("/lotm/catalog.json")) {
            if (stream == null) throw new IllegalStateException("Missing LotM runtime catalog");
            // The bytes are kept so the hash covers the exact file content, not the parsed form.
            byte[] bytes = stream.readAllBytes();
            Data data = new Gson().fromJson(new String(bytes, StandardCharsets.UTF_8), Data.class);
            Catalog catalog = new Catalog(data);
            var digest = MessageDigest.getInstance("SHA-256");
            digest.update(bytes);
            // The fingerprint changes if either the JSON bytes or the DemigodProgression material
            // change.
            digest.update(DemigodProgression.fingerprintMaterial());
            catalog.fingerprint = HexFormat.of().formatHex(digest.digest());
            return catalog;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid LotM runtime catalog", exception);
        }
    }

    private Catalog(Data data) {
        require(data.schemaVersion() == 1, "Unsupported catalog version");
        pathways = List.copyOf(data.pathways());
        sequences = List.copyOf(data.sequences());
        // The stored abilities and recipes are the mapped results, so every check below validates
        // those values, not the raw JSON.
        abilities = data.abilities().stream().map(LegacyPracticalPassives::catalogue).toList();
        ingredients = List.copyOf(data.ingredients());
        recipes = data.recipes().stream().map(DemigodProgression::recipe).toList();
        vanillaIngredients = List.copyOf(data.vanillaIngredients());
        var vanillaIds = new HashSet<String>();
        // Vanilla ids go through a separate check because the ID pattern rejects the colon in
        // "minecraft:". A repeated id fails the HashSet add.
        for (var vanilla : vanillaIngredients) require(vanilla.id().matches("minecraft:[a-z0-9_]+") && vanillaIds.add(vanilla.id()), "Invalid vanilla ingredient");
        // The indices are built before the rules below, which resolve references through
        // sequence(), recipe() and ability().
        pathIndex = index(pathways, Pathway::id);
        sequenceIndex = index(sequences, Sequence::id);
        abilityIndex = index(abilities, Ability::id);
        ingredientIndex = index(ingredients, Ingredient::id);
        recipeIndex = index(recipes, Recipe::id);
        // A second index over the same recipes, keyed by book item, so a duplicate book id also
        // fails.
        bookIndex = index(recipes, Recipe::bookItemId);
        // Fixed totals: 22 pathways × 9 sequences = 198, with exactly one recipe per sequence.
        require(pathways.size() == 22 && sequences.size() == 198 && abilities.size() == 1344 && ingredients.size() == 306 && recipes.size() == 198, "Catalog coverage changed without migration");
        for (var path : pathways) {
            require(path.sequenceIds().size() == 9, "Path requires nine sequences");
            var levels = new HashSet<Integer>();
            for (var sequenceId : path.sequenceIds()) {
                var sequence = sequence(sequenceId);
                require(sequence != null && sequence.pathwayId().equals(path.id()), "Broken path sequence");
                levels.add(sequence.level());
            }
            // With nine entries required above, set equality means each level 1 to 9 appears
            // exactly once.
            require(levels.equals(Set.of(1,2,3,4,5,6,7,8,9)), "Invalid path levels");
        }
        var actingIds = new HashSet<String>();
        for (var sequence : sequences) {
            // A sequence at level 9 of pathway "p" must have id "p_9".
            require(sequence.id().equals(sequence.pathwayId() + "_" + sequence.level()), "Sequence identity mismatch");
            require(sequence.acting().size() == 4 && sequence.ritual() != null, "Missing progression contract");
            // The four weights of 25 sum to 100. Objective ids must be unique across the whole
            // catalogue, not just within one sequence.
            for (var objective : sequence.acting()) require(objective.target() > 0 && objective.target() <= 4096 && objective.weight() == 25 && actingIds.add(objective.id()), "Invalid acting objective");
            // Uses ability(), so a module definition that shadows the catalogue entry must also
            // name this sequence as its owner.
            for (var abilityId : sequence.abilityIds()) require(ability(abilityId) != null && ability(abilityId).sequenceId().equals(sequence.id()), "Broken ability owner");
            require(recipe(sequence.recipeId()) != null && recipe(sequence.recipeId()).sequenceId().equals(sequence.id()), "Broken sequence recipe");
        }
        for (var ability : abilities) {
            require(ability.status().equals("UNIMPLEMENTED"), "Catalog must not declare runtime effect implementation");
            // −1 is the lowest cost or cooldown allowed. Range only has to be finite.
            require(Double.isFinite(ability.cost()) && Double.isFinite(ability.rangeBlocks()) && ability.cost() >= -1 && ability.cooldownTicks() >= -1, "Invalid effect numbers");
            for (var required : ability.upgradeOf()) require(ability(required) != null, "Broken upgrade prerequisite");
            for (var replacement : ability.replaces()) require(ability(replacement) != null, "Broken replacement");
        }
        for (var recipe : recipes) {
            // For sequence "p_9", the book must be "formula_book_p_9", and the output and recipe
            // id must both be "potion_p_9".
            require(sequence(recipe.sequenceId()) != null && recipe.bookItemId().equals("formula_book_" + recipe.sequenceId()), "Invalid formula identity");
            require(recipe.outputItemId().equals("potion_" + recipe.sequenceId()) && recipe.id().equals(recipe.outputItemId()) && recipe.processTicks() > 0, "Invalid potion identity");
            // Copying the inputs into a set catches repeats: four entries with one repeated leave
            // a set of size 3.
            require(recipe.inputItemIds().size() == 4 && new HashSet<>(recipe.inputItemIds()).size() == 4, "Potion needs four distinct ingredients");
            for (var item : recipe.inputItemIds()) require(ingredient(item) != null || vanillaIds.contains(item), "Unknown recipe ingredient " + item);
        }
    }

    /**
     * The LinkedHashMap keeps file order for iteration. A null key, a key outside the ID pattern
     * or a repeated key throws.
     */
    private static <T> Map<String, T> index(List<T> values, Function<T, String> id) {
        var result = new LinkedHashMap<String, T>();
        for (var value : values) {
            var key = id.apply(value);
            require(key != null && ID.matcher(key).matches(), "Invalid identifier");
            require(result.put(key, value) == null, "Duplicate identifier " + key);
        }
        return Collections.unmodifiableMap(result);
    }
    /**
     * Throws IllegalArgumentException, which load() wraps in IllegalStateException.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
    public List<Pathway> pathways() { return pathways; }
    public List<Sequence> sequences() { return sequences; }
    public List<Ability> abilities() { return abilities; }
    public List<Ingredient> ingredients() { return ingredients; }
    public List<Recipe> recipes() { return recipes; }
    public List<VanillaIngredient> vanillaIngredients() { return vanillaIngredients; }
    public Pathway pathway(String id) { return pathIndex.get(id); }
    public Sequence sequence(String id) { return sequenceIndex.get(id); }
    /**
     * The first non-null answer wins. Eight modules are asked before the catalogue index and three
     * after it, with RevampModules as the final fallback, so a module can override a catalogue id.
     */
    public Ability ability(String id) {
        var prophet = ProphetAbilities.get(id); if (prophet != null) return prophet;
        var cataclysm = CataclysmAbilities.get(id); if (cataclysm != null) return cataclysm;
        var undying = UndyingAbilities.get(id); if (undying != null) return undying;
        var night = NightwatcherAbilities.get(id); if (night != null) return night;
        var knight = BlackKnightAbilities.get(id); if (knight != null) return knight;
        var manipulator = ManipulatorAbilities.get(id); if (manipulator != null) return manipulator;
        var secret = SecretsAbilities.get(id); if (secret != null) return secret;
        var parasite = ParasiteAbilities.get(id); if (parasite != null) return parasite;
        var old = abilityIndex.get(id); if (old != null) return old;
        var bizarro = BizarroAbilities.get(id); if (bizarro != null) return bizarro;
        var iron = IronBloodedAbilities.get(id); if (iron != null) return iron;
        var demigod = DemigodAbilities.get(id); return demigod != null ? demigod : RevampModules.ability(id);
    }
    public Ingredient ingredient(String id) { return ingredientIndex.get(id); }
    public Recipe recipe(String id) { return recipeIndex.get(id); }
    /**
     * Keyed by the "formula_book_" item id checked in the constructor.
     */
    public Recipe recipeForBook(String bookItemId) { return bookIndex.get(bookItemId); }
    public String fingerprint() { return fingerprint; }

    /**
     * The compact constructors copy their lists with List.copyOf, which rejects null lists and
     * null elements and yields unmodifiable lists.
     */
    public record Pathway(String id, String name, String theme, List<String> sequenceIds) { public Pathway { sequenceIds = List.copyOf(sequenceIds); } }
    public record Objective(String id, String description, String eventId, int target, int weight, List<String> conditions) { public Objective { conditions = List.copyOf(conditions); } }
    public record RitualCriterion(String id, String description, int target) {}
    public record Ritual(String id, String name, boolean mandatory, List<RitualCriterion> criteria) { public Ritual { criteria = List.copyOf(criteria); } }
    public record Sequence(String id, String pathwayId, int level, String name, String nameEn, String summary, List<String> abilityIds, List<Objective> acting, Ritual ritual, String recipeId) { public Sequence { abilityIds = List.copyOf(abilityIds); acting = List.copyOf(acting); } }
    /**
     * bindable() is true only for non-passive abilities whose activationRole is "capability".
     */
    public record Ability(String id, String name, String description, String role, String sequenceId, String familyId, double cost, long cooldownTicks, double rangeBlocks, String costText, String cooldownText, String activationRole, String relation, List<String> upgradeOf, List<String> replaces, String status) { public Ability { upgradeOf = List.copyOf(upgradeOf); replaces = List.copyOf(replaces); } public boolean bindable() { return !role.equals("passive") && activationRole.equals("capability"); } }
    public record Ingredient(String id, String name, String sourceId, int stackSize, String kind, List<String> biomes, String dimension) { public Ingredient { biomes = List.copyOf(biomes); } }
    public record VanillaIngredient(String id, String sourceId, String method) {}
    public record Recipe(String id, String sequenceId, String bookItemId, List<String> inputItemIds, String outputItemId, int processTicks) { public Recipe { inputItemIds = List.copyOf(inputItemIds); } }
    private record Data(int schemaVersion, String designRevision, List<Pathway> pathways, List<Sequence> sequences, List<Ability> abilities, List<Ingredient> ingredients, List<Recipe> recipes, List<VanillaIngredient> vanillaIngredients) {}
}
