/*
 * Turns a server snapshot JSON string into an immutable Java view for client code, giving each
 * value it reads a fallback when the data is absent, null or of the wrong type. parse runs
 * SnapshotLimits.validate on the raw text before Gson parses it. empty feeds an empty object
 * through the same constructor, so both paths share one set of defaults. The constructor reads
 * each section through small lenient helpers, then clamps numbers to fixed ranges, caps list and
 * map sizes, and replaces unlisted strings with defaults. The ritual helper serves both the ritual
 * list and the progress map, and the list and map fields all end up unmodifiable.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.SnapshotLimits;
import br.com.dalnoren.presentation.RitualCriteria;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Immutable copy of the server snapshot with safe defaults for malformed or legacy payloads. */
public final class ClientSnapshot {
    /**
     * One ability entry. The compact constructor copies combatDetails, so later changes to the
     * caller's list do not show through, and List.copyOf rejects a null list or null elements.
     */
    public record Ability(String id, String name, String description, String familyId, double cost,
                          int cooldownTicks, int cooldownRemainingTicks, boolean implemented, boolean passive,
                          String mechanicLabel, String targetLabel, List<String> combatDetails) {
        public Ability {
            combatDetails = List.copyOf(combatDetails);
        }

        /**
         * Shorter form for payloads without labels or combat details: both labels become empty
         * strings and combatDetails becomes an empty list.
         */
        public Ability(String id, String name, String description, String familyId, double cost,
                       int cooldownTicks, int cooldownRemainingTicks, boolean implemented, boolean passive) {
            this(id, name, description, familyId, cost, cooldownTicks, cooldownRemainingTicks,
                    implemented, passive, "", "", List.of());
        }
    }
    /**
     * Per-objective acting progress. The parser passes counters and requirements already
     * unmodifiable from numbers and criteria from Stream.toList, so this record has no copying
     * constructor.
     */
    public record Objective(String id, String title, double current, double target, boolean implemented,
                            boolean complete, Map<String, Double> counters, Map<String, Double> requirements,
                            String advancementId, List<RitualCriterion> criteria) {}
    /**
     * The two-argument form leaves label empty, as used for acting objectives' nativeCriteria.
     */
    public record RitualCriterion(String name, boolean complete, String label) {
        public RitualCriterion(String name, boolean complete) {
            this(name, complete, "");
        }
    }
    public record Ritual(String id, String title, String description, String source, boolean available, boolean complete,
                         int completedCriteria, int totalCriteria, List<RitualCriterion> criteria,
                         List<List<String>> groups) {
        /**
         * Each inner group list is copied as well as the outer one, so neither level can be
         * modified through the record.
         */
        public Ritual {
            criteria = List.copyOf(criteria);
            groups = groups.stream().map(List::copyOf).toList();
        }

        /**
         * Form without groups; completedGroups then works with an empty group list.
         */
        public Ritual(String id, String title, String description, String source, boolean available,
                      boolean complete, int completedCriteria, int totalCriteria,
                      List<RitualCriterion> criteria) {
            this(id, title, description, source, available, complete, completedCriteria,
                    totalCriteria, criteria, List.of());
        }

        /**
         * Collects the names of the criteria marked complete into a set and hands it, with groups,
         * to RitualCriteria.completedGroups, so the value is recomputed on each call. For example,
         * criteria a (done) and b (open) give the set {a}.
         */
        public int completedGroups() {
            return RitualCriteria.completedGroups(groups, criteria.stream()
                    .filter(RitualCriterion::complete).map(RitualCriterion::name)
                    .collect(Collectors.toSet()));
        }
    }
    public record RitualConditions(int targetSequence, String targetName, String aggregateId,
                                   boolean implemented, boolean required, boolean complete,
                                   boolean legacyAccepted, boolean formulaKnown, boolean formulaRequired,
                                   double digestionCurrent, double digestionRequired, String nextTitle, String nextAction,
                                   int completedSteps, int totalSteps, String summary) {
    }
    public record Divination(String title, String summary, String kind, long ageTicks, int range,
                             boolean hasLocation, int x, int y, int z, String dimension) {
        /**
         * A reading counts as present only when both title and summary contain non-whitespace
         * text. The empty defaults built for a missing divination object make this false.
         */
        public boolean available() {
            return !title.isBlank() && !summary.isBlank();
        }
    }
    public record Ingredient(String id, String name, String source, boolean implemented,
                             int inventoryCount, int quantity) {
        /**
         * The short form sets quantity to 1, which matches the parser's default and minimum.
         */
        public Ingredient(String id, String name, String source, boolean implemented, int inventoryCount) {
            this(id, name, source, implemented, inventoryCount, 1);
        }
    }
    public record FormulaRitual(String id, String title, String description, String source) {}
    public record Book(String id, String name, boolean known, String sequenceId, int sequence,
                       String pathway, int processTicks, int physicalCount,
                       boolean survivalSourcesImplemented, List<Ingredient> ingredients,
                       boolean ritualRequired, List<FormulaRitual> rituals) {
        /**
         * Copies both lists, so the book cannot be changed through the lists passed in.
         */
        public Book {
            ingredients = List.copyOf(ingredients);
            rituals = List.copyOf(rituals);
        }

        /**
         * The short form derives ritualRequired from the sequence, where anything below 9 needs a
         * ritual: sequence 8 gives true and 9 gives false. No formula rituals are attached.
         */
        public Book(String id, String name, boolean known, String sequenceId, int sequence, String pathway,
                    int processTicks, int physicalCount, boolean survivalSourcesImplemented,
                    List<Ingredient> ingredients) {
            this(id, name, known, sequenceId, sequence, pathway, processTicks, physicalCount,
                    survivalSourcesImplemented, ingredients, sequence < 9, List.of());
        }
    }
    public record Organization(String name, String status, String description) {}
    public record Mission(String id, String title, String description, String status) {}
    public record Trial(String description, String status, String mode, boolean active, boolean completed,
                        boolean canStart, boolean canResume, int remainingTicks) {}

    /**
     * True when built by parse and false for empty; the constructor also uses it to pick the
     * default message.
     */
    public final boolean received;
    public final String pathway;
    public final String sequenceName;
    public final String message;
    public final int sequence;
    public final int page;
    public final int actingOverride;
    public final double spirituality;
    public final double maxSpirituality;
    public final double digestion;
    public final double health;
    public final double maxHealth;
    public final double sanity;
    public final long playedSeconds;
    public final long gainedExperience;
    public final int livedTimePoints;
    public final int livedExperiencePoints;
    public final int livedRitualPoints;
    public final long revision;
    /**
     * Always holds 27 entries, one per slot, with empty strings for slots that are unbound or
     * unreadable.
     */
    public final List<String> bindings;
    public final List<Ability> abilities;
    public final List<Objective> acting;
    public final List<Ritual> rituals;
    /**
     * Rituals by id, seeded from the rituals list and then overwritten or extended from the
     * ritual_progress object. Because it is built with Map.copyOf, its iteration order is
     * unspecified, so lookups must go by id.
     */
    public final Map<String, Ritual> ritualProgress;
    public final JsonObject ceremony;
    public final JsonObject scribe;
    public final JsonObject grazing;
    public final JsonObject door;
    public final RitualConditions ritualConditions;
    public final Divination divination;
    public final List<Book> books;
    public final List<Organization> organizations;
    public final List<Mission> missions;
    public final List<String> dreamChoices;
    public final List<String> bestiaryEntries;
    public final int bestiaryTotal;
    public final int bestiaryPage;
    public final int bestiaryPages;
    public final boolean contactAvailable;
    public final Trial trial;
    public final Trial magicianTrial;
    public final String clownExpression;
    public final String magicianAirMode;
    public final String magicianPaperMode;
    public final String magicianFlameMode;
    public final String medicineMode;
    public final String contactPathway;
    public final String nextSequenceId;
    public final String contactGuidance;
    public final String contactBookLabel;
    public final String contactBookStatus;
    public final int contactSequence;
    public final List<String> contactIngredientRoutes;
    public final int vigorCharges;
    public final int madmanPressure;
    public final boolean madmanFrenzy;
    public final int werewolfTicks;
    public final boolean werewolfAuxiliary;
    public final boolean nightVisionEnabled;
    public final boolean nextSequenceReady;
    public final List<String> nextSequenceMissing;

    /**
     * Field order matters in a few places: bestiaryTotal uses bestiaryEntries, bestiaryPages uses
     * bestiaryTotal, bestiaryPage uses bestiaryPages, and ritualProgress starts from rituals.
     */
    private ClientSnapshot(JsonObject j, boolean received) {
        this.received = received;
        // grazing is kept only when it has at most 4 members, so a fifth key drops the whole
        // object instead of trimming it. deepCopy detaches the kept object from the parsed tree.
        grazing = j.has("grazing") && j.get("grazing").isJsonObject()
                && j.getAsJsonObject("grazing").size() <= 4
                ? j.getAsJsonObject("grazing").deepCopy() : new JsonObject();
        door = j.has("door") && j.get("door").isJsonObject()
                ? j.getAsJsonObject("door").deepCopy() : new JsonObject();
        scribe = j.has("scribe") && j.get("scribe").isJsonObject()
                ? j.getAsJsonObject("scribe").deepCopy() : new JsonObject();
        pathway = str(j, "pathway", "");
        sequenceName = str(j, "sequenceName", "Sem poção");
        // Casting a large double to int saturates at Integer.MAX_VALUE before the clamp, so 1e12
        // becomes 100 here. The same cast-then-clamp pattern recurs throughout.
        actingOverride = Math.clamp((int) number(j, "actingOverride", 0), 0, 100);
        // Without data, the message tells the player the client is waiting for the server; a
        // parsed snapshot defaults to an empty message instead.
        message = str(j, "message", received ? "" : "Aguardando os dados do servidor...");
        sequence = (int) number(j, "sequence", 10);
        page = Math.clamp((int) number(j, "page", 0), 0, 2);
        spirituality = Math.max(0, number(j, "spirituality", 0));
        maxSpirituality = Math.max(0, number(j, "maxSpirituality", 0));
        digestion = Math.clamp(number(j, "digestion", 0), 0, 100);
        revision = (long) number(j, "revision", 0);
        health = Math.max(0, number(j, "health", 0));
        maxHealth = Math.max(0, number(j, "maxHealth", 0));
        sanity = Math.clamp(number(j, "sanity", 100), 0, 100);
        // The two lived counters come from a nested livedDigestion object and are capped at one
        // billion, while the point totals below are read from the root.
        JsonObject lived = j.has("livedDigestion") && j.get("livedDigestion").isJsonObject()
                ? j.getAsJsonObject("livedDigestion") : new JsonObject();
        playedSeconds = Math.clamp((long) number(lived, "seconds", 0), 0, 1_000_000_000L);
        gainedExperience = Math.clamp((long) number(lived, "experience", 0), 0, 1_000_000_000L);
        livedTimePoints = Math.clamp((int) number(j, "livedTimePoints", 0), 0, 50);
        livedExperiencePoints = Math.clamp((int) number(j, "livedExperiencePoints", 0), 0, 30);
        livedRitualPoints = Math.clamp((int) number(j, "livedRitualPoints", 0), 0, 20);
        // There are exactly 27 slots, so array entries past index 26 are ignored and non-primitive
        // entries leave their slot as an empty string. For example, 5 bindings fill slots 0–4 and
        // slots 5–26 stay empty. A numeric primitive is stored as its text.
        List<String> slots = new ArrayList<>(java.util.Collections.nCopies(27, ""));
        JsonArray rawBindings = array(j, "bindings");
        for (int i = 0; i < Math.min(27, rawBindings.size()); i++) {
            if (rawBindings.get(i).isJsonPrimitive()) slots.set(i, rawBindings.get(i).getAsString());
        }
        bindings = List.copyOf(slots);
        List<Ability> aa = new ArrayList<>();
        // Reads at most 2048 ability objects. A missing cost or cooldownTicks defaults to -1, and
        // any smaller value is raised to -1. Remaining cooldown floors at 0, and familyId falls
        // back to the ability's own id.
        for (JsonObject o : objects(j, "abilities", 2048)) aa.add(new Ability(str(o, "id", ""),
                str(o, "name", "Habilidade"), str(o, "description", ""), str(o, "familyId", str(o, "id", "")),
                Math.max(-1, number(o, "cost", -1)),
                Math.max(-1, (int) number(o, "cooldownTicks", -1)),
                Math.max(0, (int) number(o, "cooldownRemainingTicks", 0)),
                bool(o, "implemented", false), bool(o, "passive", false),
                str(o, "mechanicLabel", ""), str(o, "targetLabel", ""),
                strings(o, "combatDetails", 24)));
        abilities = List.copyOf(aa);
        List<Objective> oo = new ArrayList<>();
        // Reads up to 32 objectives; target defaults to 1 and current to 0. A nativeCriteria entry
        // counts as complete only with a real JSON boolean, so the string "true" counts as
        // incomplete.
        for (JsonObject o : objects(j, "acting", 32)) oo.add(new Objective(str(o, "id", ""), str(o, "title", "Atuação"),
                number(o, "current", 0), number(o, "target", 1), bool(o, "implemented", false),
                bool(o, "complete", false), numbers(o, "counters"), numbers(o, "requirements"),
                str(o, "advancementId", ""),
                objects(o, "nativeCriteria", 128).stream()
                        .map(c -> new RitualCriterion(str(c, "name", ""),
                                explicitBoolean(c, "complete", false))).toList()));
        acting = List.copyOf(oo);
        List<Ritual> rr = new ArrayList<>();
        // Reads up to 64 rituals, each parsed by ritual. Duplicate ids all stay in this list, but
        // only the last one survives in the map below.
        for (JsonObject o : objects(j, "rituals", 64)) rr.add(ritual(o));
        rituals = List.copyOf(rr);
        LinkedHashMap<String, Ritual> progress = new LinkedHashMap<>();
        // Duplicate ids collapse here, with the later ritual replacing the earlier one.
        for (Ritual r : rituals) progress.put(r.id(), r);
        if (j.has("ritual_progress") && j.get("ritual_progress").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : j.getAsJsonObject("ritual_progress").entrySet()) {
                // The cap is checked before every entry, including ones that would only replace an
                // existing id, so once 256 ids are held no further entry is applied. For example,
                // 64 listed rituals leave room for 192 new ids.
                if (progress.size() >= 256) break;
                if (entry.getValue().isJsonObject()) {
                    Ritual r = ritual(entry.getValue().getAsJsonObject());
                    // An entry is used only when its parsed id matches its key. A mismatch skips
                    // it, and a missing id (read as "") matches only an empty key.
                    if (r.id().equals(entry.getKey())) progress.put(r.id(), r);
                }
            }
        }
        ritualProgress = Map.copyOf(progress);
        // ceremony is dropped entirely when it has more than 24 members.
        ceremony = j.has("ceremony") && j.get("ceremony").isJsonObject()
                && j.getAsJsonObject("ceremony").size() <= 24
                ? j.getAsJsonObject("ceremony").deepCopy() : new JsonObject();
        JsonObject conditions = j.has("ritualConditions") && j.get("ritualConditions").isJsonObject()
                ? j.getAsJsonObject("ritualConditions") : new JsonObject();
        // implemented must be an explicit JSON true. Without it, complete and legacyAccepted are
        // forced false whatever the server sends.
        boolean ritualImplemented = explicitBoolean(conditions, "implemented", false);
        // required and formulaRequired default to true when absent, and the other flags default to
        // false. Both digestion values are clamped to 0–100, with digestionRequired defaulting to
        // 100.
        ritualConditions = new RitualConditions(
                Math.clamp((int) number(conditions, "targetSequence", 10), 0, 10),
                str(conditions, "targetName", ""), str(conditions, "aggregateId", ""),
                ritualImplemented,
                explicitBoolean(conditions, "required", true),
                ritualImplemented && explicitBoolean(conditions, "complete", false),
                ritualImplemented && explicitBoolean(conditions, "legacyAccepted", false),
                explicitBoolean(conditions, "formulaKnown", false),
                explicitBoolean(conditions, "formulaRequired", true),
                Math.clamp(number(conditions, "digestionCurrent", 0), 0, 100),
                Math.clamp(number(conditions, "digestionRequired", 100), 0, 100),
                str(conditions, "nextTitle", ""), str(conditions, "nextAction", ""),
                Math.clamp((int) number(conditions, "completedSteps", 0), 0, 64),
                Math.clamp((int) number(conditions, "totalSteps", 0), 0, 64),
                str(conditions, "summary", ""));
        JsonObject reading = j.has("divination") && j.get("divination").isJsonObject()
                ? j.getAsJsonObject("divination") : new JsonObject();
        String readingDimension = str(reading, "dimension", "");
        // hasLocation needs an explicit true, a non-blank dimension and x, y, z that are JSON
        // numbers. A numeric string such as "12" fails finiteNumber, even though number() would
        // still parse it for the clamped coordinate. The coordinates are filled in even when
        // hasLocation is false.
        divination = new Divination(str(reading, "title", ""), str(reading, "summary", ""),
                str(reading, "kind", ""), Math.clamp((long) number(reading, "ageTicks", 0), 0,
                630_720_000L),
                Math.clamp((int) number(reading, "range", 0), 0, 4096),
                explicitBoolean(reading, "hasLocation", false) && !readingDimension.isBlank()
                        && finiteNumber(reading, "x") && finiteNumber(reading, "y")
                        && finiteNumber(reading, "z"),
                Math.clamp((int) number(reading, "x", 0), -30_000_000, 30_000_000),
                Math.clamp((int) number(reading, "y", 0), -2048, 2048),
                Math.clamp((int) number(reading, "z", 0), -30_000_000, 30_000_000), readingDimension);
        List<Book> bb = new ArrayList<>();
        // Reads up to 256 books. A book that is not known keeps empty ingredient and ritual lists,
        // processTicks 0, and survivalSourcesImplemented and ritualRequired both false.
        for (JsonObject o : objects(j, "books", 256)) {
            boolean known = bool(o, "known", false);
            List<Ingredient> ingredients = new ArrayList<>();
            if (known) {
                // Reads at most 4 ingredients per book.
                for (JsonObject ingredient : objects(o, "ingredients", 4)) {
                    String id = str(ingredient, "id", "");
                    // source and implemented come from the root ingredientSources entry keyed by
                    // this ingredient's id when that entry is an object, and otherwise from the
                    // ingredient itself. name and both counts always come from the ingredient.
                    JsonObject source = ingredient;
                    if (j.has("ingredientSources") && j.get("ingredientSources").isJsonObject()) {
                        JsonObject dictionary = j.getAsJsonObject("ingredientSources");
                        if (dictionary.has(id) && dictionary.get(id).isJsonObject()) {
                            source = dictionary.getAsJsonObject(id);
                        }
                    }
                    // quantity is clamped to 1–64 with default 1, and inventoryCount to 0–2304.
                    ingredients.add(new Ingredient(id, str(ingredient, "name", "Ingrediente"),
                            str(source, "source", "Fonte não informada"),
                            bool(source, "implemented", false),
                            Math.clamp((int) number(ingredient, "inventoryCount", 0), 0, 2304),
                            Math.clamp((int) number(ingredient, "quantity", 1), 1, 64)));
                }
            }
            List<FormulaRitual> formulaRituals = new ArrayList<>();
            if (known) {
                // Each ritual element is either an inline object or a string id looked up in the
                // root ritualSources object. Numbers, arrays, and ids without an object entry are
                // skipped.
                for (JsonElement raw : array(o, "rituals")) {
                    JsonObject requirement = null;
                    if (raw.isJsonObject()) {
                        requirement = raw.getAsJsonObject();
                    } else if (raw.isJsonPrimitive() && raw.getAsJsonPrimitive().isString()
                            && j.has("ritualSources") && j.get("ritualSources").isJsonObject()) {
                        JsonObject dictionary = j.getAsJsonObject("ritualSources");
                        String id = raw.getAsString();
                        if (dictionary.has(id) && dictionary.get(id).isJsonObject()) {
                            requirement = dictionary.getAsJsonObject(id);
                        }
                    }
                    // A string reference whose entry has no id field keeps the reference itself as
                    // id, while an inline object without one gets "". A source other than vanilla
                    // or mod becomes unknown.
                    if (requirement != null) {
                        formulaRituals.add(new FormulaRitual(
                                str(requirement, "id", raw.isJsonPrimitive() ? raw.getAsString() : ""),
                                str(requirement, "title", "Conquista"),
                                str(requirement, "description", "Requisito não informado pelo servidor."),
                                choice(requirement, "source", "unknown", Set.of("vanilla", "mod"))));
                    }
                    // The count is checked after every element, and skipped elements add nothing,
                    // so only kept rituals count toward the 16.
                    if (formulaRituals.size() >= 16) break;
                }
            }
            // Sequence is clamped to 1–10 and then sets the ritualRequired default. A known book
            // at level 8 needs a ritual unless the server sends an explicit false, while level 9
            // does not.
            int level = Math.clamp((int) number(o, "sequence", 10), 1, 10);
            bb.add(new Book(str(o, "id", ""), str(o, "name", "Fórmula"), known,
                    str(o, "sequenceId", ""), level, str(o, "pathway", ""),
                    known ? Math.clamp((int) number(o, "processTicks", 0), 0, 72_000) : 0,
                    Math.clamp((int) number(o, "physicalCount", 0), 0, 2304),
                    known && bool(o, "survivalSourcesImplemented", false), ingredients,
                    known && explicitBoolean(o, "ritualRequired", level < 9),
                    formulaRituals));
        }
        books = List.copyOf(bb);
        List<Organization> org = new ArrayList<>();
        for (JsonObject o : objects(j, "organizations", 64)) org.add(new Organization(str(o, "name", "Organização"),
                str(o, "status", ""), str(o, "description", "")));
        organizations = List.copyOf(org);
        List<Mission> mm = new ArrayList<>();
        for (JsonObject o : objects(j, "missions", 32)) mm.add(new Mission(str(o, "id", ""), str(o, "title", "Contrato"),
                str(o, "description", ""), str(o, "status", "")));
        missions = List.copyOf(mm);
        List<String> choices = new ArrayList<>();
        // Keeps up to 3 choices. Any primitive is accepted, so the number 5 becomes "5", unlike
        // strings(), which keeps only actual strings.
        for (JsonElement e : array(j, "dreamChoices")) {
            if (e.isJsonPrimitive()) choices.add(e.getAsString());
            if (choices.size() == 3) break;
        }
        dreamChoices = List.copyOf(choices);
        List<String> bestiary = new ArrayList<>();
        for (JsonElement e : array(j, "bestiaryEntries")) {
            if (e.isJsonPrimitive()) bestiary.add(e.getAsString());
            if (bestiary.size() == 512) break;
        }
        bestiaryEntries = List.copyOf(bestiary);
        // The total never falls below the number of entries actually received. For example, 10
        // entries with bestiaryTotal 5 give 10, and a server total above 512 is cut to 512.
        bestiaryTotal = Math.max(bestiaryEntries.size(), Math.clamp((int) number(j, "bestiaryTotal",
                bestiaryEntries.size()), 0, 512));
        // 64 entries per page
        bestiaryPages = Math.clamp((int) number(j, "bestiaryPages", 1), 1,
                Math.max(1, (bestiaryTotal + 63) / 64));
        // The page index is clamped to the page count computed above. For example, a total of 130
        // allows at most (130+63)/64 = 3 pages, so bestiaryPages is 1–3 and bestiaryPage is 0–2.
        bestiaryPage = Math.clamp((int) number(j, "bestiaryPage", 0), 0, bestiaryPages - 1);
        contactAvailable = bool(j, "contactAvailable", false);
        // Both trials go through readTrial and differ only in their key and in the cap on
        // remainingTicks, 6000 versus 7200.
        trial = readTrial(j, "trial", 6000);
        magicianTrial = readTrial(j, "magicianTrial", 7200);
        String expression = str(j, "clownExpression", "calm");
        // Applies the same whitelist rule as choice, written inline: any unknown expression falls
        // back to calm.
        clownExpression = Set.of("calm", "joy", "fearless").contains(expression) ? expression : "calm";
        magicianAirMode = choice(j, "magicianAirMode", "quick", Set.of("quick", "charged"));
        magicianPaperMode = choice(j, "magicianPaperMode", "blade",
                Set.of("blade", "spear", "shield"));
        magicianFlameMode = choice(j, "magicianFlameMode", "move", Set.of("move", "extinguish"));
        medicineMode = choice(j, "medicineMode", "healing", Set.of("healing", "antidote", "vigor"));
        vigorCharges = Math.clamp((int) number(j, "vigorCharges", 0), 0, 10);
        // Unlike the other flags here, night vision defaults to on, and only an explicit JSON
        // false turns it off.
        nightVisionEnabled = explicitBoolean(j, "nightVisionEnabled", true);
        madmanPressure = Math.clamp((int) number(j, "madmanPressure", 0), 0, 100);
        madmanFrenzy = explicitBoolean(j, "madmanFrenzy", false);
        werewolfTicks = Math.clamp((int) number(j, "werewolfTicks", 0), 0, 12_000);
        werewolfAuxiliary = explicitBoolean(j, "werewolfAuxiliary", false);
        contactPathway = str(j, "contactPathway", "");
        contactGuidance = str(j, "contactGuidance", "");
        contactBookLabel = str(j, "contactBookLabel", "");
        contactBookStatus = str(j, "contactBookStatus", "");
        contactSequence = Math.clamp((int) number(j, "contactSequence", 10), 0, 10);
        // Keeps at most 8 routes, and only string values.
        contactIngredientRoutes = strings(j, "contactIngredientRoutes", 8);
        // Readiness is nested in its own object. When it is absent, the sequence id is empty,
        // ready is false and the missing list is empty.
        JsonObject readiness = j.has("nextSequenceReadiness") && j.get("nextSequenceReadiness").isJsonObject()
                ? j.getAsJsonObject("nextSequenceReadiness") : new JsonObject();
        nextSequenceId = str(readiness, "sequenceId", "");
        nextSequenceReady = explicitBoolean(readiness, "ready", false);
        ArrayList<String> missing = new ArrayList<>();
        // Keeps only real strings, up to 64.
        for (JsonElement value : array(readiness, "missing")) {
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                missing.add(value.getAsString());
            }
            if (missing.size() == 64) break;
        }
        nextSequenceMissing = List.copyOf(missing);
    }

    /**
     * Builds one Ritual from an object and serves both the rituals list and the ritual_progress
     * map. Criteria are read first because group members are checked against their names.
     */
    private static Ritual ritual(JsonObject o) {
        List<RitualCriterion> criteria = new ArrayList<>();
        for (JsonObject c : objects(o, "criteria", 128)) {
            criteria.add(new RitualCriterion(str(c, "name", ""), explicitBoolean(c, "complete", false),
                    str(c, "label", "")));
        }
        Set<String> names = criteria.stream().map(RitualCriterion::name).collect(Collectors.toSet());
        ArrayList<List<String>> groups = new ArrayList<>();
        boolean valid = true;
        // Groups are all-or-nothing. A non-array group, a member that is not a string or not a
        // criterion name, an empty group, or more than 128 groups or members clears every group.
        // For example, criteria a and b with groups [["a"],["c"]] end with no groups because c is
        // unknown.
        for (JsonElement raw : array(o, "groups")) {
            if (groups.size() >= 128 || !raw.isJsonArray()) { valid = false; break; }
            ArrayList<String> group = new ArrayList<>();
            for (JsonElement value : raw.getAsJsonArray()) {
                if (group.size() >= 128 || !value.isJsonPrimitive()
                        || !value.getAsJsonPrimitive().isString()
                        || !names.contains(value.getAsString())) { valid = false; break; }
                group.add(value.getAsString());
            }
            // This runs after the inner loop, so an empty array invalidates the whole set as well.
            if (group.isEmpty()) valid = false;
            if (!valid) break;
            groups.add(List.copyOf(group));
        }
        // Discards the groups already accepted before the failing one.
        if (!valid) groups.clear();
        // completedCriteria is clamped to the total, so a total of 4 with 7 completed reports 4.
        // complete also needs available to be an explicit true.
        int total = Math.clamp((int) number(o, "totalCriteria", 0), 0, 1024);
        boolean available = explicitBoolean(o, "available", false);
        return new Ritual(str(o, "id", ""), str(o, "title", ""), str(o, "description", ""),
                choice(o, "source", "unknown", Set.of("vanilla", "mod")), available,
                available && explicitBoolean(o, "complete", false),
                Math.clamp((int) number(o, "completedCriteria", 0), 0, total), total, criteria, groups);
    }

    /**
     * A missing or non-object trial section yields a trial with empty texts, every flag false,
     * mode "" and 0 remaining ticks. Mode values outside the five listed also become "".
     */
    private static Trial readTrial(JsonObject root, String key, int maxTicks) {
        JsonObject j = root.has(key) && root.get(key).isJsonObject()
                ? root.getAsJsonObject(key) : new JsonObject();
        return new Trial(str(j, "description", ""), str(j, "status", ""),
                choice(j, "mode", "", Set.of("ritual", "traverse", "performance", "flame", "rescue")),
                bool(j, "active", false), bool(j, "completed", false),
                bool(j, "canStart", false), bool(j, "canResume", false),
                Math.clamp((int) number(j, "remainingTicks", 0), 0, maxTicks));
    }

    /**
     * Reads a string and returns it only when it appears in allowed, otherwise fallback. The
     * fallback need not be in allowed, as with "unknown" or "".
     */
    private static String choice(JsonObject j, String key, String fallback, Set<String> allowed) {
        String value = str(j, key, fallback);
        return allowed.contains(value) ? value : fallback;
    }

    /**
     * Snapshot made only of defaults with received false, for example sequence 10, sanity 100 and
     * the waiting message.
     */
    public static ClientSnapshot empty() { return new ClientSnapshot(new JsonObject(), false); }

    /**
     * Gson parse errors propagate, and getAsJsonObject throws IllegalStateException when the top
     * level is not an object; nothing is caught here.
     */
    public static ClientSnapshot parse(String json) {
        SnapshotLimits.validate(json);
        return new ClientSnapshot(JsonParser.parseString(json).getAsJsonObject(), true);
    }

    /**
     * A linear search that returns the first ability with this id, or null when none matches.
     */
    public Ability ability(String id) {
        return abilities.stream().filter(a -> a.id().equals(id)).findFirst().orElse(null);
    }
    /**
     * Returns d for absent keys and JSON null. A number or boolean primitive comes back as its
     * text, and any value whose getAsString throws falls back to d.
     */
    private static String str(JsonObject j, String k, String d) {
        try { return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : d; }
        catch (RuntimeException e) { return d; }
    }
    /**
     * Non-numeric strings, null, objects, and NaN or infinite values all give d. A numeric string
     * such as "3.5" is parsed as 3.5.
     */
    private static double number(JsonObject j, String k, double d) {
        try { double n = j.has(k) ? j.get(k).getAsDouble() : d; return Double.isFinite(n) ? n : d; }
        catch (RuntimeException e) { return d; }
    }
    /**
     * Lenient: a non-boolean primitive goes through Boolean.parseBoolean, so "TRUE" reads as true
     * while "yes" or the number 1 reads as false rather than d.
     */
    private static boolean bool(JsonObject j, String k, boolean d) {
        try { return j.has(k) ? j.get(k).getAsBoolean() : d; }
        catch (RuntimeException e) { return d; }
    }
    /**
     * Strict counterpart of bool: only an actual JSON true or false is used, and strings, numbers
     * and null give the fallback.
     */
    private static boolean explicitBoolean(JsonObject j, String k, boolean fallback) {
        JsonElement value = j.get(k);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                ? value.getAsBoolean() : fallback;
    }
    /**
     * True only for a JSON number primitive with a finite value; absent keys and numeric strings
     * give false.
     */
    private static boolean finiteNumber(JsonObject j, String k) {
        JsonElement value = j.get(k);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                && Double.isFinite(value.getAsDouble());
    }
    /**
     * Returns a new empty array for absent or non-array keys, so callers can loop without checks.
     */
    private static JsonArray array(JsonObject j, String k) {
        return j.has(k) && j.get(k).isJsonArray() ? j.getAsJsonArray(k) : new JsonArray();
    }
    /**
     * Keeps only string primitives, stops once limit values are collected, and returns an
     * unmodifiable list.
     */
    private static java.util.List<String> strings(JsonObject j, String key, int limit) {
        ArrayList<String> result = new ArrayList<>();
        for (JsonElement value : array(j, key)) {
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                result.add(value.getAsString());
            }
            if (result.size() >= limit) break;
        }
        return java.util.List.copyOf(result);
    }
    /**
     * Keeps at most 32 entries in key order. Each value goes through number with default 0, so a
     * non-numeric value keeps its key with 0.0.
     */
    private static Map<String, Double> numbers(JsonObject j, String k) {
        Map<String, Double> result = new LinkedHashMap<>();
        if (j.has(k) && j.get(k).isJsonObject()) for (Map.Entry<String, JsonElement> e : j.getAsJsonObject(k).entrySet()) {
            if (result.size() >= 32) break;
            result.put(e.getKey(), number(j.getAsJsonObject(k), e.getKey(), 0));
        }
        return Collections.unmodifiableMap(result);
    }
    /**
     * Returns the parsed JsonObject elements themselves, up to limit, and skips non-objects
     * without counting them. The returned list is mutable and is used only while the snapshot is
     * built.
     */
    private static List<JsonObject> objects(JsonObject j, String key, int limit) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : array(j, key)) { if (e.isJsonObject()) r.add(e.getAsJsonObject()); if (r.size() >= limit) break; }
        return r;
    }
}
