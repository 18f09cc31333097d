/*
 * Drives a server-side smoke run of sequence 4 advancement for every entry in DemigodProgression,
 * with each entry getting its own SeaFixture. Per entry it resets a probe player to sequence 5 and
 * checks readiness and ritual gating through real advancements. It then brews and drinks the
 * potion from a physical altar and verifies stats, skill bindings, JSON round-trips, legacy
 * migration with its raw backup, and acting objectives fed by native triggers. It also covers
 * bookless and characteristic brews and the rejected foreign characteristic, then drinks an unsafe
 * potion and follows the corrupted body through reload and death. Each entry becomes a PASS or
 * FAIL row in a JSON report, which is written before any collected failures are thrown.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.progression.ExpansionActingServer;
import br.com.dalnoren.server.AdvancementRituals;
import br.com.dalnoren.server.ExpansionReadiness;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionWorld;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Static-only holder: the private constructor below blocks instantiation, and run is the single
 * public entry point.
 */
public final class DemigodProgressionSmoke {
    /**
     * Puts the probe player into a known starting state: sequence 5 of the given pathway with the
     * given acting percent, an empty inventory, survival mode and a fresh OccultState. The
     * character is saved before acquisitionChanged runs, so that call sees the new sequence rather
     * than whatever the previous scenario left behind.
     */
    private static void ready(SeaFixture f, String path, int acting) throws Exception {
        RevampRuntime.clear(f.p);
        f.p.getInventory().clearContent();
        f.p.setGameMode(GameType.SURVIVAL);
        // Clears the death animation counter left over if an earlier scenario in this fixture
        // killed the player.
        f.p.deathTime = 0;
        // Sequence 5 is one rank below the S4 potion tested here, so the next drink is the demigod
        // advancement.
        CharacterState c = CharacterState.adminSequence(path, 5);
        c.adminActing(acting);
        PlayerService.administrativeSave(f.p, c);
        OccultService.save(f.p, new OccultState());
        ExpansionActingServer.acquisitionChanged(f.p);
        f.fresh(f.p);
    }

    /**
     * Awards (yes) or revokes (no) every criterion of a loaded server advancement, which fully
     * completes or fully clears it for the probe. The id must resolve to an advancement with at
     * least one criterion; that condition goes to ck before the loop runs.
     */
    private static void grant(SeaFixture f, String advancement, boolean yes) {
        var h = f.server.getAdvancements().get(Identifier.parse(advancement));
        f.ck(h != null && !h.value().criteria().isEmpty(), "real advancement source: " + advancement);
        for (String key : h.value().criteria().keySet()) {
            if (yes) f.p.getAdvancements().award(h, key);
            else f.p.getAdvancements().revoke(h, key);
        }
    }

    /**
     * Clears every advancement the ritual plan lists, so the ritual starts unsatisfied no matter
     * which options were granted earlier.
     */
    private static void revokeRitual(SeaFixture f, String id) {
        for (var r : AdvancementRituals.plan(id).requirements()) grant(f, r.advancementId(), false);
    }

    /**
     * Brews the entry's S4 potion on a real PotionAltarEntity rather than creating the item
     * directly. Slot 0 holds the formula book when book is true. Slots 1 to 4 hold the recipe
     * inputs in order, and when characteristic is true, slot 1 gets a sequence 4 characteristic of
     * the pathway instead. After start, the altar is ticked exactly processTicks times and the
     * output is taken from slot 5.
     */
    private static ItemStack brew(
        SeaFixture f,
        DemigodProgression.Entry e,
        boolean book,
        boolean characteristic
    ) {
        var recipe = Catalog.INSTANCE.recipe("potion_" + e.sequenceId());
        var altar = new PotionAltarEntity(
            f.base,
            LotmMod.ALTAR.get().defaultBlockState()
        );
        altar.setLevel(f.l);
        if (book) altar.setItem(0, new ItemStack(
            LotmMod.item(recipe.bookItemId())
        ));
        // Reads inputs 0 to 3 of the recipe, so the recipe must list at least four input ids.
        for (int i = 0; i < 4; ++i) altar.setItem(
            i + 1,
            characteristic && i == 0
                ? OccultContent.characteristic(e.pathway(), 4)
                : new ItemStack(LotmMod.item(recipe.inputItemIds().get(i)))
        );
        f.ck(altar.start(), "physical S4 altar starts " + e.sequenceId()
            + " book=" + book + " characteristic=" + characteristic);
        // Ticks the altar by hand for the recipe's full duration, so the brew finishes within this
        // call.
        for (int i = 0; i < recipe.processTicks(); ++i)
            PotionAltarEntity.tick(
                f.l,
                f.base,
                altar.getBlockState(),
                altar
            );
        ItemStack result = altar.removeItem(5, 1);
        f.ck(result.is(LotmMod.item(recipe.outputItemId())),
            "actual S4 potion output");
        // With a book, slot 0 must be non-empty afterwards (the formula is handed back). Without
        // one, slot 0 stays empty and the brew still succeeds.
        f.ck(altar.getItem(0).isEmpty() != book, "formula returned or optional");
        // The POTION_UNGUIDED component must be exactly the opposite of book: true for a bookless
        // brew, and false or absent with a book.
        f.ck(
            result.getOrDefault(
                LotmMod.POTION_UNGUIDED.get(),
                false
            ) == !book,
            "native bookless origin"
        );
        return result;
    }

    /**
     * Returns the summed check count of the entries that passed. Any entry that failed still gets
     * a row in the report, and run then ends by throwing.
     */
    public static int run(MinecraftServer server) throws Exception {
        int checks = 0;
        int index = 0;
        JsonArray rows = new JsonArray();
        ArrayList<String> failures = new ArrayList<>();
        // Each entry gets a fresh fixture whose constructor value is spaced 64 apart: 30144 for
        // the first entry, 30208 for the second, 30272 for the third. Any exception inside the try
        // becomes a FAIL row, and the loop moves on to the next entry.
        for (DemigodProgression.Entry e : DemigodProgression.entries())
            try (SeaFixture f = new SeaFixture(
                server,
                30144 + index++ * 64
            )) {
                SeaFixture.Probe p = f.p;
                Path dir = Path.of(
                    "build-reports/0810/advancements"
                );
                Files.createDirectories(dir);
                // Gives the probe its own advancement file, named by UUID, so the grant and revoke
                // calls below act on real persisted advancement data.
                p.useNativeAdvancements(
                    dir.resolve(p.getUUID() + ".json")
                );
                // Starts at 80 percent acting with every ritual source revoked, so the acting
                // requirement is met and only the ritual is missing.
                ready(f, e.pathway(), 80);
                revokeRitual(f, e.sequenceId());
                f.ck(
                    ExpansionReadiness.status(e.sequenceId()).ready(),
                    "ready S4 " + e.sequenceId() + ": "
                        + ExpansionReadiness.status(e.sequenceId())
                        .missing()
                );
                // Sequence 3 of the same pathway must still report not ready, confirming that
                // readiness is granted per sequence.
                f.ck(
                    !ExpansionReadiness.status(
                        e.pathway() + "_3"
                    ).ready(),
                    "unsupported S3 remains closed"
                );
                f.ck(
                    !PlayerService.canDrink(
                        p,
                        e.sequenceId(),
                        false
                    ),
                    "ritual still required"
                );
                // A duplicate ingredient id would shrink the set below four, so this catches
                // recipes that repeat an item.
                f.ck(
                    new HashSet<>(e.ingredients()).size() == 4,
                    "four distinct physical ingredients"
                );
                // Each ingredient must be a vanilla item or one for which ExpansionWorld reports a
                // ready source.
                for (String material : e.ingredients()) f.ck(
                    material.startsWith("minecraft:")
                        || ExpansionWorld.sourceReady(material),
                    "obtainable source " + material
                );
                // Tries each ritual option on its own: granting just that one must satisfy the
                // ritual, and revoking it again must unsatisfy it. This shows that any single
                // requirement is enough and that none is needed beyond it.
                for (var option : AdvancementRituals
                    .plan(e.sequenceId()).requirements()) {
                    grant(
                        f,
                        option.advancementId(),
                        true
                    );
                    f.ck(
                        AdvancementRituals.satisfied(
                            p,
                            e.sequenceId()
                        ),
                        "one existing ritual source suffices"
                    );
                    grant(
                        f,
                        option.advancementId(),
                        false
                    );
                    f.ck(
                        !AdvancementRituals.satisfied(
                            p,
                            e.sequenceId()
                        ),
                        "revoked sole source closes ritual"
                    );
                }
                // Leaves the first option granted for the drink below. getFirst throws on an empty
                // requirement list, which would turn this entry into a FAIL row.
                grant(
                    f,
                    AdvancementRituals.plan(e.sequenceId())
                        .requirements().getFirst().advancementId(),
                    true
                );
                f.ck(
                    PlayerService.canDrink(
                        p,
                        e.sequenceId(),
                        false
                    ),
                    "80 percent and one ritual permit advance"
                );
                // Spawns the pathway's organization contact 8 blocks away on both horizontal axes
                // and adds it to f.actors alongside the other spawned entities. Its trade offers
                // must include the formula book for this sequence.
                var npc = ExpansionOrganizations.CONTACTS.get(
                    e.pathway()
                ).get().create(
                    f.l,
                    EntitySpawnReason.EVENT
                );
                npc.snapTo(f.at.add(8.0, 0.0, 8.0));
                f.l.addFreshEntity(npc);
                f.actors.add(npc);
                f.ck(
                    ContactStock.offers(npc).stream().anyMatch(
                        o -> o.getResult().is(
                            LotmMod.item(
                                "formula_book_" + e.sequenceId()
                            )
                        )
                    ),
                    "organization stocks S4 formula"
                );
                ItemStack potion = brew(
                    f,
                    e,
                    true,
                    false
                );
                p.setItemInHand(
                    InteractionHand.MAIN_HAND,
                    potion
                );
                // Drinks through the item's own finishUsingItem, the same path as finishing a use,
                // rather than setting the sequence directly. The stack must be emptied and the
                // stored sequence must become the entry's.
                potion.getItem().finishUsingItem(
                    potion,
                    f.l,
                    p
                );
                f.ck(
                    potion.isEmpty()
                        && PlayerService.state(p).sequenceId().equals(
                            e.sequenceId()
                        ),
                    "actual item consumption advances "
                        + e.sequenceId()
                );
                // Health 120 and spirituality 750 are shared by every demigod entry. A sanity of
                // 95 reflects the five-point cost of drinking at 80 percent acting.
                f.near(
                    p.getMaxHealth(),
                    120.0,
                    "shared demigod health"
                );
                f.near(
                    PlayerService.state(p).maxSpirituality(),
                    750.0,
                    "shared demigod spirituality"
                );
                f.near(
                    OccultService.state(p).sanity,
                    95.0,
                    "80 percent pays five sanity"
                );
                var c = PlayerService.state(p);
                // Advancing starts the new sequence's acting over, so the percent must be back to
                // 0.
                f.ck(
                    c.actingPercent() == 0,
                    "fresh acting acquisition"
                );
                // Binds the entry's first three abilities to slots 0 to 2 of bar 0. Each must
                // exist in the Catalog and its bind must be allowed, which requires abilityIds to
                // hold at least three ids.
                for (int slot = 0; slot < 3; ++slot) {
                    String power = e.abilityIds().get(slot);
                    f.ck(
                        Catalog.INSTANCE.ability(power) != null
                            && c.bind(0, slot, power).allowed(),
                        "real S4 skill binds " + power
                    );
                }
                // Catalog abilities of the sequence that are not in the entry's ability list must
                // not show up as available, so only the entry's listed abilities can be bound.
                for (String old : Catalog.INSTANCE.sequence(
                    e.sequenceId()
                ).abilityIds()) if (
                    !e.abilityIds().contains(old)
                )
                    f.ck(
                        !c.availableAbilityIds().contains(old),
                        "literary reference does not create a fake S4 button"
                    );
                // Round-trips the state through JSON and saves it; the first three bindings read
                // back must equal the entry's abilities in order.
                PlayerService.save(
                    p,
                    CharacterState.fromJson(c.toJson())
                );
                f.ck(
                    PlayerService.state(p).bindings().subList(0, 3).equals(
                        e.abilityIds()
                    ),
                    "all S4 bindings survive native state serialization"
                );
                // Builds a legacy save by hand: the revision is set to 0 and binding slot 1 is
                // replaced with a bindable Catalog ability that is not in the entry's list.
                // orElseThrow fails the entry if the sequence has no such ability.
                JsonObject oldRevision = JsonParser.parseString(
                    c.toJson()
                ).getAsJsonObject();
                oldRevision.addProperty(
                    "revampRevision",
                    0
                );
                String reference = Catalog.INSTANCE.sequence(
                    e.sequenceId()
                ).abilityIds().stream().filter(
                    id -> !e.abilityIds().contains(id)
                        && Catalog.INSTANCE.ability(id).bindable()
                ).findFirst().orElseThrow();
                oldRevision.getAsJsonArray(
                    "bindings"
                ).set(1, new JsonPrimitive(reference));
                String original = oldRevision.toString();
                // Parsing alone must keep the stale reference; only migration is expected to
                // remove it.
                var legacy = CharacterState.fromJson(original);
                f.ck(
                    legacy.bindings().get(1).equals(reference),
                    "legacy S4 reference remains intact until its durable backup"
                );
                // Writes the raw legacy JSON straight into the CHARACTER attachment, so
                // RevampStorage.migrate reads the old revision. After migration, slot 0 must still
                // hold the first implemented ability and slot 1 must be empty.
                p.setData(LotmMod.CHARACTER, original);
                RevampStorage.migrate(p);
                legacy = PlayerService.state(p);
                f.ck(
                    legacy.availableAbilityIds().containsAll(
                        e.abilityIds()
                    )
                        && legacy.bindings().getFirst().equals(
                            e.abilityIds().getFirst()
                        )
                        && legacy.bindings().get(1).isEmpty(),
                    "migration preserves implemented S4 bindings and removes only obsolete references"
                );
                for (String old : Catalog.INSTANCE.sequence(
                    e.sequenceId()
                ).abilityIds()) if (
                    !e.abilityIds().contains(old)
                )
                    f.ck(
                        !legacy.availableAbilityIds().contains(old),
                        "migrated saves never expose unimplemented S4 reference buttons"
                    );
                // Some file in the player's character-backups folder must match the raw legacy
                // JSON byte for byte, showing that the pre-migration state was stored unchanged.
                var backups = RevampStorage.root(p).resolve(
                    "character-backups/" + p.getUUID()
                );
                try (var files = Files.list(backups)) {
                    boolean exact = false;
                    for (var file : files.toList()) if (
                        Files.readString(file).equals(original)
                    )
                        exact = true;
                    f.ck(
                        exact,
                        "native S4 migration stores the exact raw character backup before changing bindings"
                    );
                }
                // sun_4 skips the acting-objective section. Every other entry reads the crafted
                // recipe id for objective 1 from the bundled advancement JSON, at
                // criteria.crafted.conditions.recipes, so the resource must exist with that shape.
                if (!e.sequenceId().equals("sun_4")) {
                    String id = "lotm:acting/" + e.sequenceId()
                        + "/objective_1";
                    String recipe;
                    try (InputStream in = DemigodProgressionSmoke.class
                        .getResourceAsStream(
                            "/data/lotm/advancement/acting/"
                                + e.sequenceId() + "/objective_1.json"
                        )) {
                        recipe = JsonParser.parseString(
                            new String(
                                in.readAllBytes(),
                                StandardCharsets.UTF_8
                            )
                        ).getAsJsonObject()
                            .getAsJsonObject("criteria")
                            .getAsJsonObject("crafted")
                            .getAsJsonObject("conditions")
                            .get("recipes").getAsString();
                    }
                    // A stick craft must leave objective 1 undone, while firing the trigger with
                    // the recipe read above must complete it, proving the criterion matches on the
                    // recipe key.
                    CriteriaTriggers.RECIPE_CRAFTED.trigger(
                        p,
                        ResourceKey.create(
                            Registries.RECIPE,
                            Identifier.parse("minecraft:stick")
                        ),
                        List.of()
                    );
                    f.ck(
                        !AdvancementRituals.done(p, id),
                        "different craft cannot digest S4"
                    );
                    CriteriaTriggers.RECIPE_CRAFTED.trigger(
                        p,
                        ResourceKey.create(
                            Registries.RECIPE,
                            Identifier.parse(recipe)
                        ),
                        List.of()
                    );
                    f.ck(
                        AdvancementRituals.done(p, id),
                        "actual matching native recipe trigger digests S4"
                    );
                    // Objective 2 is granted directly, and reconcile runs before the damage step
                    // so the acting state reflects it.
                    grant(
                        f,
                        "lotm:acting/" + e.sequenceId()
                            + "/objective_2",
                        true
                    );
                    ExpansionActingServer.reconcile(p);
                    // One zombie takes four 80-point indirect magic hits from the player, with
                    // fresh called before each hit. Objective 3 must then count as done.
                    var victim = f.zombie(0.0, 5.0);
                    for (int n = 0; n < 4; ++n) {
                        f.fresh(victim);
                        victim.hurtServer(
                            f.l,
                            p.damageSources().indirectMagic(p, p),
                            80.0f
                        );
                    }
                    f.ck(
                        AdvancementRituals.done(
                            p,
                            "lotm:acting/" + e.sequenceId()
                                + "/objective_3"
                        ),
                        "actual hostile health damage digests S4"
                    );
                    // Kills 24 zombies with 10000-point player attacks. Together with the earlier
                    // objectives, acting must then read exactly 100.
                    for (int n = 0; n < 24; ++n) {
                        var z = f.zombie(0.0, 6.0);
                        z.hurtServer(
                            f.l,
                            p.damageSources().playerAttack(p),
                            10000.0f
                        );
                    }
                    f.ck(
                        PlayerService.state(p).actingPercent() == 100,
                        "four S4 result objectives digest the potion"
                    );
                    // A second reconcile must leave the percent at 100 rather than recomputing it
                    // downward.
                    ExpansionActingServer.reconcile(p);
                    f.ck(
                        PlayerService.state(p).actingPercent() == 100,
                        "reconciliation never resets acquired S4 progress"
                    );
                }
                // Also covers a bookless brew (slot 0 empty, unguided output) and a book brew
                // whose first input is the pathway's own characteristic. The checks inside brew
                // apply to both.
                brew(f, e, false, false);
                brew(f, e, true, true);
                // Fills a second altar with the book, a sequence 4 characteristic from another
                // pathway in slot 1 (fool for sun, sun for every other pathway), and the entry's
                // ingredients 1 to 3 in slots 2 to 4. start must refuse it.
                var wrong = new PotionAltarEntity(
            f.base,
            LotmMod.ALTAR.get().defaultBlockState()
        );
                wrong.setLevel(f.l);
                wrong.setItem(
                    0,
                    new ItemStack(
                        LotmMod.item(
                            "formula_book_" + e.sequenceId()
                        )
                    )
                );
                for (int n = 0; n < 4; ++n) wrong.setItem(
                    n + 1,
                    n == 0
                        ? OccultContent.characteristic(
                            e.pathway().equals("sun")
                                ? "fool"
                                : "sun",
                            4
                        )
                        : new ItemStack(
                            LotmMod.item(
                                e.ingredients().get(n)
                            )
                        )
                );
                f.ck(
                    !wrong.start(),
                    "foreign characteristic cannot substitute a S4 ingredient"
                );
                // Resets to 0 percent acting, clears the ritual and drinks a freshly brewed potion
                // anyway. The drink goes straight through finishUsingItem, so canDrink is never
                // consulted. The player must die and the stored current sequence must be null.
                ready(
                    f,
                    e.pathway(),
                    0
                );
                revokeRitual(f, e.sequenceId());
                potion = brew(
                    f,
                    e,
                    true,
                    false
                );
                p.setItemInHand(
                    InteractionHand.MAIN_HAND,
                    potion
                );
                potion.getItem().finishUsingItem(
                    potion,
                    f.l,
                    p
                );
                f.area.ensureVisible();
                f.ck(
                    !p.isAlive()
                        && PlayerService.state(p).currentSequence()
                            == null,
                    "unsafe S4 potion causes actual death and ordinary checkpoint"
                );
                // Collects corrupted WildBeyonderEntity instances within 8 blocks whose
                // corruptionOwner equals the player's UUID string. Exactly one must exist.
                List<WildBeyonderEntity> bodies = f.l
                    .getEntitiesOfClass(
                        WildBeyonderEntity.class,
                        p.getBoundingBox().inflate(8.0),
                        b -> b.corrupted() && b
                            .corruptionOwner().equals(
                                p.getUUID().toString()
                            )
                    );
                f.actors.addAll(bodies);
                f.ck(
                    bodies.size() == 1,
                    "exactly one corrupted body"
                );
                WildBeyonderEntity body = bodies.getFirst();
                // The body must keep the drinker's pathway at sequence 4, count as ranked, cap
                // health at 120, and have a non-empty spellbook for that pathway and sequence.
                f.ck(
                    body.pathway().equals(e.pathway())
                        && body.sequence() == 4
                        && BeyonderActors.ranked(body),
                    "corrupted body retains authoritative S4 pathway/rank"
                );
                f.near(
                    body.getMaxHealth(),
                    120.0,
                    "corrupted body health cap"
                );
                f.ck(
                    !WildBeyonderSpellbook.spells(
                        e.pathway(),
                        4
                    ).isEmpty(),
                    "inherited NPC combat remains available"
                );
                // Saves the body to a tag and loads it into a new entity created with the LOAD
                // reason. The reloaded copy must still be corrupted, pathway-matched and sequence
                // 4. It is never added to the level and is discarded afterwards.
                TagValueOutput out = TagValueOutput
                    .createWithContext(
                        ProblemReporter.DISCARDING,
                        f.l.registryAccess()
                    );
                body.save(out);
                var restored = ((EntityType<WildBeyonderEntity>)
                    WildBeyonderContent.TYPE.get()).create(
                    f.l,
                    EntitySpawnReason.LOAD
                );
                restored.load(
                    TagValueInput.create(
                        ProblemReporter.DISCARDING,
                        f.l.registryAccess(),
                        out.buildResult()
                    )
                );
                f.ck(
                    restored.corrupted()
                        && restored.sequence() == 4
                        && restored.pathway().equals(e.pathway()),
                    "native corrupted S4 reload never downgrades"
                );
                restored.discard();
                // Kills the body outright, then looks for item entities within 4 blocks carrying
                // the pathway's characteristic item. There must be exactly one such entity,
                // holding a single item.
                body.hurtServer(
                    f.l,
                    body.damageSources().genericKill(),
                    10000.0f
                );
                f.area.ensureVisible();
                List<ItemEntity> drops = f.l.getEntitiesOfClass(
                    ItemEntity.class,
                    body.getBoundingBox().inflate(4.0),
                    v -> v.getItem().is(
                        OccultContent.characteristic(
                            e.pathway(),
                            4
                        ).getItem()
                    )
                );
                f.actors.addAll(drops);
                f.ck(
                    !body.isAlive()
                        && drops.size() == 1
                        && drops.getFirst().getItem().getCount() == 1,
                    "actual corrupted death drops one correct S4 characteristic"
                );
                // Success row: sequence id, this fixture's check count, PASS, and Gson trees of
                // the catalog abilities, potion recipe and ritual plan for the entry.
                JsonObject row = new JsonObject();
                row.addProperty(
                    "sequence",
                    e.sequenceId()
                );
                row.addProperty(
                    "checks",
                    f.checks
                );
                row.addProperty(
                    "status",
                    "PASS"
                );
                row.add(
                    "abilities",
                    new Gson().toJsonTree(
                        e.abilityIds().stream().map(
                            Catalog.INSTANCE::ability
                        ).toList()
                    )
                );
                row.add(
                    "recipe",
                    new Gson().toJsonTree(
                        Catalog.INSTANCE.recipe(
                            "potion_" + e.sequenceId()
                        )
                    )
                );
                row.add(
                    "ritual",
                    new Gson().toJsonTree(
                        AdvancementRituals.plan(
                            e.sequenceId()
                        )
                    )
                );
                rows.add(row);
                // Only passing entries add to the total, so the reported count covers completed
                // fixtures alone.
                checks += f.checks;
            } catch (Exception failure) {
                JsonObject row = new JsonObject();
                row.addProperty(
                    "sequence",
                    e.sequenceId()
                );
                row.addProperty(
                    "status",
                    "FAIL"
                );
                row.addProperty(
                    "failure",
                    failure.toString()
                );
                rows.add(row);
                failures.add(e.sequenceId() + ": " + failure);
            }
        // The summary is PASS only when no entry failed. The three trailing flags are fixed false
        // in this server-only run.
        JsonObject result = new JsonObject();
        result.addProperty(
            "status",
            failures.isEmpty() ? "PASS" : "FAIL"
        );
        result.addProperty(
            "checks",
            checks
        );
        result.add(
            "pathways",
            rows
        );
        result.addProperty(
            "naturalCampaign",
            false
        );
        result.addProperty(
            "clientOpened",
            false
        );
        result.addProperty(
            "connectedMultiplayer",
            false
        );
        // The report is written before the failure check, so it exists even when run ends by
        // throwing.
        Path file = Path.of(
            "build-reports/0810/demigod-progression"
                + "-native.json"
        );
        Files.createDirectories(file.getParent());
        Files.writeString(
            file,
            new GsonBuilder().setPrettyPrinting().create()
                .toJson(result)
        );
        // Joins every failed entry as "sequence: exception" with "; " separators into one
        // exception.
        if (!failures.isEmpty())
            throw new IllegalStateException(
                String.join("; ", failures)
            );
        return checks;
    }

    /**
     * No instances; everything here is static.
     */
    private DemigodProgressionSmoke() {}
}
