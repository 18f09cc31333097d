/*
 * Checks that each shipped data resource loads without throwing, by running the code that reads
 * it: initialising a loader class, calling a load method, building templates, or parsing metadata,
 * mixin and language JSON. Each check is wrapped by loads into an Executable whose failure names
 * the file, and assertAll runs a whole group so that every broken file is reported in one run
 * instead of stopping at the first. The structure check needs the running server's overworld from
 * the shared session.
 */
package br.com.dalnoren;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.AuraDefinitions;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SignatureDefinitions;
import br.com.dalnoren.presentation.BeyonderAppearance;
import br.com.dalnoren.presentation.CastingGesture;
import br.com.dalnoren.presentation.RitualText;
import br.com.dalnoren.progression.CataclysmProgression;
import br.com.dalnoren.progression.DemigodProgression;
import br.com.dalnoren.progression.ExpansionProgression;
import br.com.dalnoren.progression.ProphetProgression;
import br.com.dalnoren.progression.UndyingProgression;
import br.com.dalnoren.revamp.RevampDesign;
import br.com.dalnoren.server.AdvancementRituals;
import br.com.dalnoren.server.RitualChoices;
import br.com.dalnoren.world.PopulationPool;
import br.com.dalnoren.world.SourceArtCatalog;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;
import br.com.dalnoren.world.structures.ExpansionStructures;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.OrganizationStructureCatalog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** Every shipped data file passes its loader's checks: class initialisation, load methods and the templates they read. */
class DataFilesTest {
    /**
     * Started once before all tests; the null check in stop keeps close from being called when
     * start never assigned a session.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { if (session != null) session.close(); }

    /**
     * The load is deferred, so nothing runs until assertAll executes the returned check; any
     * exception becomes a failure reading "file breaks its loader".
     */
    private static Executable loads(String file, Executable load) { return () -> assertDoesNotThrow(load, file + " breaks its loader"); }

    private static Executable loads(String file, Class<?> loader) {
        // Passing true makes forName run the class's static initialiser; a class already
        // initialised is not run again, and one whose initialiser failed earlier throws
        // NoClassDefFoundError here.
        return loads(file, () -> Class.forName(loader.getName(), true, loader.getClassLoader()));
    }

    private static JsonElement json(String resource) throws Exception {
        // The leading slash resolves the path from the classpath root; try-with-resources closes
        // the stream after parsing.
        try (InputStream in = DataFilesTest.class.getResourceAsStream("/" + resource)) {
            // A missing resource fails with its name instead of a NullPointerException inside the
            // reader.
            assertNotNull(in, resource + " is missing");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * The last entries pass method references instead of classes, so the named entry method is
     * called directly rather than only initialising the class.
     */
    @Test
    void catalogsAndProgressionLoad() {
        assertAll(
                loads("lotm/catalog.json", Catalog.class),
                loads("lotm/revamp-design.json", RevampDesign.class),
                loads("lotm/expansion-powers.json", PowerDefinitions.class),
                loads("lotm/expansion-progression.json", ExpansionProgression.class),
                loads("lotm/expansion-creatures.json", ExpansionCreatureCatalog.class),
                loads("lotm/expansion-world.json", ExpansionWorldCatalog.class),
                loads("lotm/signature-powers.json", SignatureDefinitions.class),
                loads("lotm/sustained-powers.json", AuraDefinitions.class),
                loads("lotm/beyonder-appearance.json", BeyonderAppearance.class),
                loads("lotm/casting-gestures.json", CastingGesture.class),
                loads("lotm/source-art.json", SourceArtCatalog.class),
                loads("lotm/ritual-text.json", RitualText.class),
                loads("lotm/ritual-legacy-v1.json", RitualChoices.class),
                loads("lotm/advancement-rituals.json", AdvancementRituals.class),
                loads("lotm/demigod-progression.json", DemigodProgression.class),
                loads("lotm/prophet-progression.json", ProphetProgression::entry),
                loads("lotm/cataclysm-progression.json", CataclysmProgression::entry),
                loads("lotm/undying-progression.json", UndyingProgression::entry),
                loads("data/lotm/world/population_pool.json", PopulationPool.class),
                // the 110 NPC kits: each anchor must be a catalog ability with an NPC-adaptable expansion power
                loads("lotm/catalog.json + lotm/expansion-powers.json (NPC kits)", WildBeyonderSpellbook.class));
    }

    @Test
    void structureCatalogsAndTheirTemplatesLoad() {
        // The monument check expects validateCatalog to return 300 per catalog id, so a catalog of
        // 4 ids must return 1200; a different total fails even without an exception.
        assertAll(
                loads("lotm/organization-structures.json + organization templates", () -> {
                    // A blueprint is built for every organization building's pathway id; the first
                    // one that throws fails this check.
                    for (var building : OrganizationStructureCatalog.buildings()) ExpansionStructures.blueprint(building.pathwayId());
                }),
                // reads, hashes and parses every monument template and checks its geometry against the catalog
                loads("lotm-monumental-structures.json + monument templates",
                        () -> assertEquals(MonumentalStructureCatalog.ids().size() * 300,
                                MonumentalStructureCatalog.validateCatalog(session.server().overworld()))));
    }

    @Test
    void modMetadataMixinsAndLanguageFilesLoad() throws Exception {
        String toml;
        // The metadata is read as plain text and probed with substring and regex matches, not
        // parsed as TOML.
        try (InputStream in = DataFilesTest.class.getResourceAsStream("/META-INF/neoforge.mods.toml")) {
            toml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<Executable> checks = new ArrayList<>();
        checks.add(() -> assertTrue(toml.contains("modId = \"lotm\"") && toml.contains("enumExtensions = \"META-INF/enumextensions.json\""),
                "neoforge.mods.toml declares mod lotm and its enum extensions"));
        // Each quoted config value in the metadata is taken as the classpath path of a mixin
        // config JSON.
        Matcher configs = Pattern.compile("config = \"([^\"]+)\"").matcher(toml);
        while (configs.find()) {
            String config = configs.group(1);
            // This parse runs at once, not inside assertAll, so a missing or malformed config
            // fails the test before the other checks are collected.
            JsonObject mixins = json(config).getAsJsonObject();
            // The mixin and client arrays are read when present; a config without one of them
            // simply adds nothing for it.
            for (String side : List.of("mixins", "client"))
                if (mixins.has(side)) for (JsonElement name : mixins.getAsJsonArray(side))
                    checks.add(loads(config + " names " + name.getAsString(), () -> Class.forName(
                            mixins.get("package").getAsString() + "." + name.getAsString(), false, DataFilesTest.class.getClassLoader())));
        }
        for (JsonElement entry : json("META-INF/enumextensions.json").getAsJsonObject().getAsJsonArray("entries")) {
            JsonObject parameters = entry.getAsJsonObject().getAsJsonObject("parameters");
            // The entry's class is written with slashes and is converted to a dotted name;
            // getField finds public fields only, so a missing or non-public field throws
            // NoSuchFieldException.
            checks.add(loads("META-INF/enumextensions.json", () -> Class.forName(parameters.get("class").getAsString().replace('/', '.'),
                    false, DataFilesTest.class.getClassLoader()).getField(parameters.get("field").getAsString())));
        }
        // L10n falls back to plain text on a broken file, so its two files are read here as it reads them
        for (String file : List.of("assets/lotm/l10n-map.json", "assets/lotm/lang/en_us.json", "assets/lotm/sounds.json"))
            checks.add(loads(file, () -> json(file).getAsJsonObject().entrySet()));
        // The list holds one metadata check, one per listed mixin, one per enum extension entry
        // and three file checks, each of which must parse as a JSON object; all run even when some
        // fail.
        assertAll(checks);
    }
}
