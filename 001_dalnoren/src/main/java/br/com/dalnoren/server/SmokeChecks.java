/*
 * Runs an in-server smoke test when the JVM property lotm.smoke is true. On server start it drives
 * every altar recipe through a prepare, save, reload and commit cycle, then runs a long list of
 * named suites from other packages, writes a JSON report and halts the server. Each suite goes
 * through suite(), which reads lotm.smoke.suite to decide whether it runs, times it, catches its
 * failure and appends a row to SUITE_RESULTS. The static counter checks, EXECUTED_SUITES and
 * SUITE_RESULTS are shared by suite(), require() and started(), and started() resets them first.
 * Suite failures are collected as strings rather than thrown, so one failing suite doesn't stop
 * the rest, while a throw in the recipe checks, which run first, prevents every suite.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.AltarInteractionSmoke;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.artifact.ArtifactSmoke;
import br.com.dalnoren.artifact.WorkshopSmoke;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.item.CreativeContentSmoke;
import br.com.dalnoren.item.PotionAccessSmoke;
import br.com.dalnoren.item.PotionAppearanceSmoke;
import br.com.dalnoren.occult.CorruptionSmoke;
import br.com.dalnoren.occult.DivinationSmoke;
import br.com.dalnoren.occult.OccultInteractionsSmoke;
import br.com.dalnoren.occult.OccultSmoke;
import br.com.dalnoren.powers.AimSmoke;
import br.com.dalnoren.powers.CombatResonanceSmoke;
import br.com.dalnoren.powers.DoorKitSmoke;
import br.com.dalnoren.powers.ExpansionPowerSmoke;
import br.com.dalnoren.powers.P08Smoke;
import br.com.dalnoren.powers.PracticalSkillsSmoke;
import br.com.dalnoren.powers.ScribeSmoke;
import br.com.dalnoren.powers.SequenceNineSmoke;
import br.com.dalnoren.powers.SignatureSmoke;
import br.com.dalnoren.powers.SkillRefinementSmoke;
import br.com.dalnoren.powers.WerewolfSmoke;
import br.com.dalnoren.progression.ExpansionProgressionSmoke;
import br.com.dalnoren.revamp.AbyssBloodlineSmoke;
import br.com.dalnoren.revamp.ApothecarySmoke;
import br.com.dalnoren.revamp.ArcaneSmoke;
import br.com.dalnoren.revamp.ArtifactContractSmoke;
import br.com.dalnoren.revamp.BehaviorSmoke;
import br.com.dalnoren.revamp.BizarroMarionettesSmoke;
import br.com.dalnoren.revamp.BlackKnightSmoke;
import br.com.dalnoren.revamp.BodyRefugeSmoke;
import br.com.dalnoren.revamp.BodyRestartSmoke;
import br.com.dalnoren.revamp.CataclysmSmoke;
import br.com.dalnoren.revamp.CoastalDeckSmoke;
import br.com.dalnoren.revamp.CovertArtsSmoke;
import br.com.dalnoren.revamp.DawnArtsSmoke;
import br.com.dalnoren.revamp.DawnGuardianSmoke;
import br.com.dalnoren.revamp.DemigodProgressionSmoke;
import br.com.dalnoren.revamp.DoorPassagesSmoke;
import br.com.dalnoren.revamp.EmperorSmoke;
import br.com.dalnoren.revamp.ErrorSeizureSmoke;
import br.com.dalnoren.revamp.FinalSkillsSmoke;
import br.com.dalnoren.revamp.FleshArtsSmoke;
import br.com.dalnoren.revamp.FortuneInsightSmoke;
import br.com.dalnoren.revamp.FuneralSmoke;
import br.com.dalnoren.revamp.GatekeeperSmoke;
import br.com.dalnoren.revamp.HuntNocturneSmoke;
import br.com.dalnoren.revamp.InfectedControlSmoke;
import br.com.dalnoren.revamp.Interactive3Smoke;
import br.com.dalnoren.revamp.InvestigationSmoke;
import br.com.dalnoren.revamp.IronBloodedSmoke;
import br.com.dalnoren.revamp.JusticeSmoke;
import br.com.dalnoren.revamp.LaboratorySmoke;
import br.com.dalnoren.revamp.LiturgySmoke;
import br.com.dalnoren.revamp.LunarSmoke;
import br.com.dalnoren.revamp.ManipulatorSmoke;
import br.com.dalnoren.revamp.MartialSmoke;
import br.com.dalnoren.revamp.MentalSmoke;
import br.com.dalnoren.revamp.MoonBondSmoke;
import br.com.dalnoren.revamp.MotherUsabilitySmoke;
import br.com.dalnoren.revamp.NecromancySmoke;
import br.com.dalnoren.revamp.NightmareSmoke;
import br.com.dalnoren.revamp.NightwatcherSmoke;
import br.com.dalnoren.revamp.NotarialPactsSmoke;
import br.com.dalnoren.revamp.NotarizeSmoke;
import br.com.dalnoren.revamp.PerceptionSmoke;
import br.com.dalnoren.revamp.PersistentBodiesSmoke;
import br.com.dalnoren.revamp.PracticalUsabilitySmoke;
import br.com.dalnoren.revamp.PyromancySmoke;
import br.com.dalnoren.revamp.RevampSmoke;
import br.com.dalnoren.revamp.SanguineSmoke;
import br.com.dalnoren.revamp.SanityAdminSmoke;
import br.com.dalnoren.revamp.SanityImmersionSmoke;
import br.com.dalnoren.revamp.SeaArtsSmoke;
import br.com.dalnoren.revamp.SeaTempestSmoke;
import br.com.dalnoren.revamp.SecretsSorcererSmoke;
import br.com.dalnoren.revamp.ShadowArtsSmoke;
import br.com.dalnoren.revamp.ShepherdSmoke;
import br.com.dalnoren.revamp.SilkenArtsSmoke;
import br.com.dalnoren.revamp.SkillBoundsSmoke;
import br.com.dalnoren.revamp.SkillUsefulnessSmoke;
import br.com.dalnoren.revamp.SolarSmoke;
import br.com.dalnoren.revamp.SoulHostingSmoke;
import br.com.dalnoren.revamp.StageCraftSmoke;
import br.com.dalnoren.revamp.StellarSmoke;
import br.com.dalnoren.revamp.SunDemigodSmoke;
import br.com.dalnoren.revamp.SunProgressionSmoke;
import br.com.dalnoren.revamp.TravellerDoorsSmoke;
import br.com.dalnoren.revamp.TutorialBookSmoke;
import br.com.dalnoren.revamp.UndyingSmoke;
import br.com.dalnoren.revamp.WarpathSmoke;
import br.com.dalnoren.revamp.WhisperArtsSmoke;
import br.com.dalnoren.revamp.WitchArtsSmoke;
import br.com.dalnoren.server.sun.SunPriestSmoke;
import br.com.dalnoren.server.sun.SunSmoke;
import br.com.dalnoren.world.CreatureOverhaulSmoke;
import br.com.dalnoren.world.CrimsonMoonSmoke;
import br.com.dalnoren.world.MobIdentitySmoke;
import br.com.dalnoren.world.MobSpawnEggSmoke;
import br.com.dalnoren.world.SimpleGatheringSmoke;
import br.com.dalnoren.world.SourcePresentationSmoke;
import br.com.dalnoren.world.StructureSmoke;
import br.com.dalnoren.world.WorldExpansionSmoke;
import br.com.dalnoren.world.WorldMagicianSmoke;
import br.com.dalnoren.world.WorldSystemsSmoke;
import br.com.dalnoren.world.bestiary.BestiarySmoke;
import br.com.dalnoren.world.beyonder.BeyonderAiSmoke;
import br.com.dalnoren.world.beyonder.BeyonderAppearanceSmoke;
import br.com.dalnoren.world.beyonder.HumanPresentationSmoke;
import br.com.dalnoren.world.beyonder.WildBeyonderEntitySmoke;
import br.com.dalnoren.world.beyonder.WildBeyonderPowerSmoke;
import br.com.dalnoren.world.beyonder.WildBeyonderWorldSmoke;
import br.com.dalnoren.world.broker.BrokerQuestSmoke;
import br.com.dalnoren.world.broker.BrokerServiceSmoke;
import br.com.dalnoren.world.broker.BrokerTradeSmoke;
import br.com.dalnoren.world.enemy.EnemySmoke;
import br.com.dalnoren.world.expansion.CityQuarterSmoke;
import br.com.dalnoren.world.expansion.CivicSmoke;
import br.com.dalnoren.world.expansion.CreatureAnatomySmoke;
import br.com.dalnoren.world.expansion.ExpansionCreatureSmoke;
import br.com.dalnoren.world.expansion.ExpansionSourceSmoke;
import br.com.dalnoren.world.expansion.LandmarkEcologySmoke;
import br.com.dalnoren.world.expansion.LandmarkServicesSmoke;
import br.com.dalnoren.world.expansion.NativePilotSmoke;
import br.com.dalnoren.world.mythic.MythicSmoke;
import br.com.dalnoren.world.structures.ArchiveDungeonSmoke;
import br.com.dalnoren.world.structures.BeyonderVillageSmoke;
import br.com.dalnoren.world.structures.DivineSitesSmoke;
import br.com.dalnoren.world.structures.ExpansionStructureSmoke;
import br.com.dalnoren.world.structures.LandmarkCatalogueSmoke;
import br.com.dalnoren.world.structures.NativeWorldgenSmoke;
import br.com.dalnoren.world.structures.StructureGroundingSmoke;
import br.com.dalnoren.world.structures.VillageLifeSmoke;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Holds only static state and static methods. Its single entry point is started(), which is
 * reached as a ServerStartedEvent subscriber.
 */
public final class SmokeChecks {
    /**
     * Running total of checks for the report: require() adds one per call and started() adds the
     * count each suite() returns. It is incremented before the condition is tested, so a require()
     * that fails also counts.
     */
    private static int checks;
    /**
     * Names that the selection value "skills all" runs. After such a run, started() compares this
     * set with EXECUTED_SUITES in both directions and writes it sorted into the report. A name
     * here must match a suite() call string exactly, spacing included, or it shows up as missing.
     * Set.of throws at class load if two entries repeat.
     */
    private static final Set<String> SKILL_SUITES = Set.of(
            "demigod progression", "persistent bodies", "manipulator s4", "ironblood s4",
            "bizarro marionettes", "sun demigod", "sun progression", "secrets sorcerer", "vitals",
            "corruption", "mind systems", "infected control", "occult interactions",
            "sanity immersion", "practical usability", "mother usability", "artifact systems",
            "mega revamp", "aim", "p08", "interactive3", "emperor", "justice", "final skills",
            "fortune insight", "skill bounds", "skill usefulness", "signature skills",
            "practical skills", "skill refinement", "door kit", "scribe", "combat resonance",
            "journal refactor", "ritual ceremony", "occult", "divination", "traveller",
            "notarial pacts", "soul hosting", "nightmare arts", "sanity admin", "gatekeepers",
            "necromancy", "funeral arts", "artifact contract", "witch arts", "silken arts",
            "coastal deck", "covert arts", "sea arts",
            "sea tempest", "dawn arts", "dawn guardian", "pyromancy", "warpath tactics", "solar arts",
            "investigation arts", "stagecraft", "stellar arts", "mental arts", "behavior tools",
            "arcane arts", "solar liturgy", "hunting nocturne", "martial combat", "perception tricks",
            "notarize power", "short passages", "workshop", "wild powers", "action presentation",
            "skill feedback", "gameplay", "free seer", "clown abilities", "magician abilities",
            "beyonder systems", "lunar arts", "laboratory arts", "sanguine arts", "apothecary arts", "beast bond",
            "cataclysm", "nightwatcher", "black knight", "shepherd arts", "body refuge",
            "whisper arts", "flesh arts", "shadow arts", "error seizure",
            "human presentation",
            "solar priest", "solar powers", "expanded powers", "sequence nine", "werewolf");
    /**
     * Names of suites that got past the selection gate, in run order. Insertion order doesn't
     * affect equals(), which compares only contents with SKILL_SUITES.
     */
    private static final Set<String> EXECUTED_SUITES = new LinkedHashSet<>();
    /**
     * One JSON object per executed suite with name, status, checks or failure, and elapsedMs. It
     * is embedded whole in the report as executed_suites and is searched by the skills all
     * coverage audit.
     */
    private static final JsonArray SUITE_RESULTS = new JsonArray();

    /**
     * A suite body that may throw checked exceptions, which a plain Supplier lambda couldn't do.
     * It returns how many checks the suite performed.
     */
    @FunctionalInterface
    private interface Suite {
        int run() throws Exception;
    }

    /**
     * Runs one named suite if the selection property picks it. It returns the suite's own check
     * count on success, or 0 when the suite is skipped or fails. Failures never propagate: any
     * Throwable, Errors included, is logged, turned into a FAIL row and appended to failures as
     * "name: error". A skipped suite leaves no trace in EXECUTED_SUITES or SUITE_RESULTS.
     */
    private static int suite(String name, Suite action, List<String> failures) {
        // Read on every call. An unset property becomes the empty string, which the gate below
        // treats as run everything.
        String selected = System.getProperty("lotm.smoke.suite", "");
        // Two explicit forms. "skills all" picks every SKILL_SUITES member. Any value containing a
        // comma is split and trimmed, so "occult, divination" runs exactly those two. A single
        // name without a comma isn't handled here but by selected.equals(name) in the gate. A
        // value like "occult," still splits to ["occult"] and matches.
        boolean explicitSelection = (selected.equals("skills all") && SKILL_SUITES.contains(name))
                || (selected.indexOf(',') >= 0 && Arrays.stream(selected.split(",")).map(String::strip).anyMatch(name::equals));
        // The value "bounds regression" runs "skill bounds" plus a fixed group of skill suites.
        // Each flag below has the same shape: one property value, plus membership in its own name
        // set.
        boolean boundsRegression = selected.equals("bounds regression") && Set.of("skill bounds", "mega revamp", "occult", "hunting nocturne", "pyromancy", "arcane arts", "scribe", "door kit", "signature skills", "practical skills", "skill refinement", "divination", "ritual ceremony", "skill feedback", "wild powers", "artifact contract", "shepherd arts", "apothecary arts", "beast bond", "human presentation", "body refuge", "whisper arts", "flesh arts", "shadow arts", "error seizure", "soul hosting", "nightmare arts", "gatekeepers", "necromancy", "funeral arts", "witch arts", "silken arts", "coastal deck", "covert arts", "sea arts", "sea tempest", "dawn arts", "dawn guardian", "warpath tactics", "solar arts", "investigation arts", "stagecraft", "stellar arts", "mental arts", "behavior tools", "solar liturgy", "martial combat", "perception tricks", "notarize power", "short passages", "workshop", "notarial pacts", "traveller").contains(name);
        // Chained into corruptionRegression and then mindRegression. The skip gate tests only
        // mindRegression, so vitals and corruption selections reach it solely through this chain.
        // For example, with "vitals regression" and name "vitals", vitalsRegression is true, hence
        // corruptionRegression and mindRegression are true, and the suite runs.
        boolean vitalsRegression = selected.equals("vitals regression")
                && Set.of("vitals", "corruption", "mind systems", "beyonder systems", "occult", "artifact systems", "wild powers", "wild entity").contains(name);
        // Because && binds tighter than ||, this reads vitalsRegression || (value is "corruption
        // regression" && name in the set). The vitals result therefore passes through unchanged.
        boolean corruptionRegression = vitalsRegression || selected.equals("corruption regression")
                && Set.of("corruption", "mind systems", "beyonder systems", "occult", "artifact systems", "wild powers", "wild entity").contains(name);
        // Same grouping as the line above. "ritual ceremony" and "ritual choices" are reachable
        // here only through the "mind regression" value, not through vitals or corruption.
        boolean mindRegression = corruptionRegression || selected.equals("mind regression")
                && Set.of("mind systems", "beyonder systems", "occult", "ritual ceremony", "ritual choices", "artifact systems").contains(name);
        // Two separate property values share this one flag. "artifact regression" and "divine
        // sites regression" each select their own four suites.
        boolean divineRegression = (selected.equals("artifact regression") && Set.of("artifact systems", "occult", "wild world", "broker trade").contains(name))
                || (selected.equals("divine sites regression") && Set.of("divine sites", "landmark ecology", "landmark services", "beyonder systems").contains(name));
        // Each of these lines has its own selection value and a hand-kept name list. A listed name
        // that doesn't equal a suite() call string exactly is never run by that value.
        boolean skillRegression = selected.equals("skills regression") && Set.of("signature skills", "practical skills", "skill refinement", "door kit", "scribe", "combat resonance", "ritual ceremony", "divination", "action presentation", "skill feedback", "gameplay", "free seer", "clown abilities", "magician abilities", "solar priest", "solar powers", "expanded powers", "sequence nine", "werewolf").contains(name);
        // The "aim regression" list overlaps heavily with the skills regression list but adds
        // "aim" and "p08", so the two values run different sets.
        boolean aimRegression = selected.equals("aim regression") && Set.of("aim", "p08", "signature skills", "practical skills", "skill refinement", "door kit", "scribe", "combat resonance", "free seer", "clown abilities", "magician abilities", "solar powers", "solar priest", "expanded powers", "sequence nine", "werewolf", "divination", "ritual ceremony", "action presentation", "skill feedback").contains(name);
        // Covers the civic, broker, wild and landmark suites. It includes all three broker suites,
        // so for those it matches the shorter "broker" prefix selection handled in the gate.
        boolean p10Regression = selected.equals("p10 regression") && Set.of("civic life", "city quarter", "world systems", "broker trade", "broker services", "broker quests", "wild entity", "wild world", "wild powers", "human presentation", "world expansion", "expanded structures", "landmark services", "landmark ecology").contains(name);
        // Includes "enemy encounters" and "expanded creatures", so p08 regression reaches two
        // world suites alongside the skill ones.
        boolean p08Regression = selected.equals("p08 regression") && Set.of("p08", "scribe", "door kit", "expanded powers", "werewolf", "practical skills", "signature skills", "skill refinement", "action presentation", "skill feedback", "journal refactor", "wild powers", "enemy encounters", "expanded creatures").contains(name);
        // Only the value "creature overhaul regression" sets this flag, despite the local's name.
        boolean ecologyRegression = selected.equals("creature overhaul regression") && Set.of("creature overhaul", "enemy encounters", "combat resonance", "expanded creatures", "creature anatomy", "native pilot", "resources", "source presentation", "simple gathering", "expanded sources", "creative catalogue", "spawn eggs", "signature skills", "practical skills", "journal refactor", "world expansion", "magician world", "solar powers", "landmark ecology", "broker quests").contains(name);
        boolean gatheringRegression = selected.equals("gathering regression") && Set.of("simple gathering", "source presentation", "expanded sources", "resources", "world expansion", "magician world", "expanded creatures", "creature overhaul", "broker quests", "landmark ecology", "ritual choices", "creative catalogue", "spawn eggs").contains(name);
        // Twenty-one distinct property values all map to the same name set. For example, "hunt
        // regression" and "workshop regression" run exactly the same suites.
        boolean workshopRegression = (selected.equals("gatekeeper regression") || selected.equals("necromancy regression") || selected.equals("funeral regression") || selected.equals("witch regression")
                || selected.equals("covert regression") || selected.equals("sea regression")
                || selected.equals("dawn regression") || selected.equals("warpath regression")
                || selected.equals("solar investigation regression") || selected.equals("stagecraft regression")
                || selected.equals("stellar regression") || selected.equals("mental arts regression")
                || selected.equals("behavior regression") || selected.equals("arcane regression")
                || selected.equals("liturgy regression") || selected.equals("hunt regression")
                || selected.equals("martial regression") || selected.equals("perception regression")
                || selected.equals("notarize regression")
                || selected.equals("passage regression")
                || selected.equals("workshop regression"))
                && Set.of("sanity admin", "gatekeepers", "necromancy", "funeral arts", "artifact contract", "witch arts", "silken arts", "coastal deck", "covert arts", "sea arts", "sea tempest", "dawn arts", "dawn guardian", "pyromancy", "warpath tactics", "solar arts", "investigation arts", "stagecraft", "stellar arts", "mental arts", "behavior tools", "arcane arts", "solar liturgy", "hunting nocturne", "martial combat", "perception tricks", "notarize power", "short passages", "workshop", "artifact systems", "notarial pacts", "traveller", "mega revamp", "creative catalogue", "spawn eggs", "occult").contains(name);
        // Selects the three potion-related suites: creative catalogue, altar interactions and
        // potion inventory. "potion access" is not among them.
        boolean potionVisualFocused = selected.equals("potion presentation regression") && Set.of("creative catalogue", "altar interactions", "potion inventory").contains(name);
        // "moon focused" picks two suites. "moon regression" picks a wider set of fifteen that
        // starts with the same two.
        boolean moonFocused = (selected.equals("moon focused") && Set.of("apothecary arts", "beast bond").contains(name))
                || (selected.equals("moon regression") && Set.of("apothecary arts", "beast bond", "shepherd arts", "body refuge", "whisper arts", "flesh arts", "shadow arts", "solar arts", "occult", "mind systems", "artifact contract", "mega revamp", "skill feedback", "human presentation", "wild powers").contains(name));
        // This list equals the moon regression list without its first two entries, apothecary arts
        // and beast bond.
        boolean shepherdFocused = selected.equals("shepherd regression") && Set.of("shepherd arts", "body refuge", "whisper arts", "flesh arts", "shadow arts", "solar arts", "occult", "mind systems", "artifact contract", "mega revamp", "skill feedback", "human presentation", "wild powers").contains(name);
        boolean refugeFocused = selected.equals("refuge regression") && Set.of("body refuge", "flesh arts", "shadow arts", "whisper arts", "solar arts", "occult", "mind systems", "mega revamp", "artifact contract", "skill feedback", "human presentation").contains(name);
        boolean whisperFocused = selected.equals("whisper regression") && Set.of("whisper arts", "flesh arts", "shadow arts", "solar liturgy", "perception tricks", "occult", "mind systems", "artifact contract", "mega revamp", "skill feedback", "human presentation").contains(name);
        // The flesh list reaches "werewolf" and "nightmare arts", which the neighbouring refuge
        // and whisper lists don't include.
        boolean fleshFocused = selected.equals("flesh regression") && Set.of("flesh arts", "shadow arts", "solar arts", "nightmare arts", "silken arts", "mega revamp", "artifact contract", "skill feedback", "human presentation", "wild powers", "werewolf").contains(name);
        boolean shadowFocused = selected.equals("shadow regression") && Set.of("shadow arts", "solar arts", "covert arts", "nightmare arts", "error seizure", "artifact contract", "mega revamp", "skill feedback", "human presentation", "wild powers", "werewolf").contains(name);
        boolean seizureFocused = selected.equals("seizure regression") && Set.of("error seizure", "mega revamp", "behavior tools", "wild powers", "artifact contract", "skill feedback", "human presentation").contains(name);
        // Only the value "beyonder appearance regression" sets this flag, despite the local's
        // name.
        boolean outfitFocused = selected.equals("beyonder appearance regression") && Set.of("beyonder appearance", "beyonder ai", "wild entity", "wild powers", "human presentation").contains(name);
        boolean hostingFocused = (selected.equals("hosting regression") && Set.of("soul hosting", "nightmare arts", "hunting nocturne", "mental arts", "mega revamp", "occult", "artifact contract", "beyonder ai", "wild powers", "skill feedback", "human presentation", "expanded creatures", "corruption").contains(name));
        boolean nightmareFocused = selected.equals("nightmare regression") && Set.of("nightmare arts", "hunting nocturne", "mental arts", "mega revamp", "occult", "artifact contract", "beyonder ai", "wild powers", "skill feedback", "human presentation").contains(name);
        // The "beyonder ai regression" value is the only group here that includes "vitals", "civic
        // life" and "city quarter" together.
        boolean aiFocused = selected.equals("beyonder ai regression") && Set.of("beyonder ai", "wild powers", "wild entity", "wild world", "corruption", "occult", "beyonder systems", "mind systems", "human presentation", "civic life", "city quarter", "vitals").contains(name);
        boolean tutorialFocused = selected.equals("tutorial regression") && Set.of("tutorial book", "creative catalogue", "spawn eggs", "occult", "ritual choices", "simple gathering", "artifact contract").contains(name);
        // The focused values below each select a pair of suites. Apart from naming a single suite,
        // they are the smallest selections.
        boolean gatekeeperFocused = selected.equals("gatekeeper focused") && Set.of("sanity admin", "gatekeepers").contains(name);
        boolean funeralFocused = selected.equals("funeral focused") && Set.of("funeral arts", "artifact contract").contains(name);
        boolean witchFocused = selected.equals("witch focused") && Set.of("witch arts", "silken arts").contains(name);
        boolean covertFocused = selected.equals("covert focused") && Set.of("coastal deck", "covert arts").contains(name);
        boolean seaRegression = selected.equals("sea focused") && Set.of("sea arts", "sea tempest").contains(name);
        boolean dawnRegression = selected.equals("dawn focused") && Set.of("dawn arts", "dawn guardian").contains(name);
        // The pyre group includes "spawn eggs" alongside the three power suites.
        boolean pyreRegression = selected.equals("pyre regression") && Set.of("pyromancy", "warpath tactics", "notarize power", "spawn eggs").contains(name);
        boolean pactRegression = selected.equals("pact regression") && Set.of("notarial pacts", "traveller", "mega revamp", "creative catalogue", "spawn eggs", "occult").contains(name);
        // The traveller list is the pact list above without "notarial pacts".
        boolean travellerRegression = selected.equals("traveller regression")
                && Set.of("traveller", "mega revamp", "creative catalogue", "spawn eggs", "occult").contains(name);
        boolean creativeRegression = selected.equals("creative regression") && Set.of("creative catalogue", "spawn eggs").contains(name);
        // Skip the suite unless the lotm.smoke.suite property is empty or selects it.
        if (!explicitSelection && !boundsRegression && !moonFocused && !shepherdFocused && !refugeFocused && !whisperFocused && !fleshFocused && !shadowFocused && !seizureFocused && !outfitFocused && !potionVisualFocused && !hostingFocused && !nightmareFocused && !aiFocused && !tutorialFocused && !gatekeeperFocused && !funeralFocused && !witchFocused && !covertFocused && !seaRegression && !dawnRegression && !pyreRegression && !workshopRegression && !pactRegression && !travellerRegression && !creativeRegression && !mindRegression && !divineRegression && !gatheringRegression && !aimRegression && !p10Regression && !p08Regression && !ecologyRegression && !skillRegression && !selected.isEmpty() && !selected.equals(name)
                && (!selected.equals("wild") || !name.startsWith("wild "))
                && (!selected.equals("broker") || !name.startsWith("broker "))
                && (!selected.equals("fauna regression") || !Set.of("expanded creatures", "creature anatomy").contains(name))) return 0;
        // Timing starts only after the gate, so skipped suites cost nothing. nanoTime is
        // monotonic, and dividing by 1_000_000 gives whole milliseconds; for example,
        // 2_345_678_901 ns becomes 2345 ms.
        long started = System.nanoTime();
        // The BEGIN, PASS and FAIL lines let a log reader see which suite was running if the
        // process stops mid-suite, since the JSON report is written only at the end.
        System.out.println("LotM smoke BEGIN " + name);
        // Recorded before the suite runs, so a suite that throws still counts as executed for the
        // skills all comparison. Only its PASS status is missing.
        EXECUTED_SUITES.add(name);
        // The row is filled in on each path and appended in finally, so passing and failing suites
        // both get exactly one row.
        JsonObject row = new JsonObject();
        row.addProperty("name", name);
        try {
            // The value the suite returns becomes both the row's checks and the amount started()
            // adds to the total.
            int result = action.run();
            row.addProperty("status", "PASS");
            row.addProperty("checks", result);
            // Elapsed time is computed here and again in finally, so the printed and stored
            // figures can differ slightly.
            System.out.println("LotM smoke PASS " + name + " checks=" + result + " elapsedMs=" + ((System.nanoTime() - started) / 1_000_000L));
            return result;
        } catch (Throwable error) {
            row.addProperty("status", "FAIL");
            row.addProperty("failure", error.toString());
            failures.add(name + ": " + error);
            System.out.println("LotM smoke FAIL " + name + " elapsedMs=" + ((System.nanoTime() - started) / 1_000_000L));
            error.printStackTrace();
            // Returning 0 means a failed suite adds nothing to the check total.
            return 0;
        } finally {
            // Runs after either return, so the row gets its timing before it is appended.
            row.addProperty("elapsedMs", (System.nanoTime() - started) / 1_000_000L);
            SUITE_RESULTS.add(row);
        }
    }

    /**
     * Counts every call, passing or not, then throws IllegalStateException with the message if the
     * condition is false. In started()'s recipe loop, that throw escapes to the outer catch, so
     * the first failing recipe check ends the run before any suite starts.
     */
    private static void require(boolean condition, String message) {
        checks++;
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Handler for ServerStartedEvent. It does nothing unless the lotm.smoke system property is
     * "true" (Boolean.getBoolean ignores case). Once it passes that check, it always ends by
     * halting the server, pass or fail.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("lotm.smoke")) return;
        // The static collections outlive one event, so they are emptied here to keep a report from
        // mixing in suites from an earlier start in the same JVM. asList() is a live view of the
        // JsonArray, so clearing the view empties the array itself.
        EXECUTED_SUITES.clear();
        SUITE_RESULTS.asList().clear();
        // Per-area counters start at 0 and are assigned only by the matching suite() call. A
        // skipped or failed suite therefore reports 0 in its JSON field.
        int experienceChecks = 0;
        int skillRefinementChecks = 0;
        int cityChecks = 0;
        int doorChecks = 0;
        int scribeChecks = 0;
        int journalChecks = 0;
        int ceremonyChecks = 0;
        int divinationChecks = 0;
        int actionPresentationChecks = 0;
        int sourcePresentationChecks = 0;
        int creatureAnatomyChecks = 0;
        int humanPresentationChecks = 0;
        int nativePilotChecks = 0;
        int occultChecks = 0;
        int creativeChecks = 0;
        int spawnEggChecks = 0;
        int landmarkEcologyChecks = 0;
        int landmarkServiceChecks = 0;
        int wildEntityChecks = 0;
        int wildWorldChecks = 0;
        int wildPowerChecks = 0;
        int brokerTradeChecks = 0;
        int brokerQuestChecks = 0;
        int brokerServiceChecks = 0;
        // Taken before the try, so the report block and halt() can use the server even if the
        // checks throw.
        MinecraftServer server = event.getServer();
        // pass stays false unless the whole try block completes with no collected failures.
        // failure stays empty on success.
        boolean pass = false;
        String failure = "";
        int gameplayChecks = 0;
        int resourceChecks = 0;
        int clownChecks = 0;
        int trialChecks = 0;
        int worldExpansionChecks = 0;
        int magicianChecks = 0;
        int magicianTrialChecks = 0;
        int worldMagicianChecks = 0;
        int structureChecks = 0;
        int mobIdentityChecks = 0;
        int advancementRitualChecks = 0;
        int expansionProgressionChecks = 0;
        int expansionSourceChecks = 0;
        int expansionPowerChecks = 0;
        int sequenceNineChecks = 0;
        int expansionStructureChecks = 0;
        int expansionCreatureChecks = 0;
        int sunChecks = 0;
        int sunPriestChecks = 0;
        int werewolfChecks = 0;
        int journeyChecks = 0;
        // Reset before the first require(). Every require() and every suite() total after this
        // point goes into the report.
        checks = 0;
        int feedbackChecks = 0;
        int freeSeerChecks = 0;
        try {
            // Fixed catalogue size. The recipe loop below and the report's recipes field both
            // assume exactly 198.
            require(Catalog.INSTANCE.recipes().size() == 198, "198 recipes");
            // 702 content entries: 306 ingredients plus one book and one potion per recipe, so 306
            // + 198 + 198 = 702.
            require(LotmMod.CONTENT.size() == 702, "306 ingredients + 198 books + 198 potions");
            ServerLevel world = server.overworld();
            BlockState block = LotmMod.ALTAR.get().defaultBlockState();
            // Every recipe reuses this overworld position at height 80 and the default altar
            // state.
            BlockPos pos = new BlockPos(0, 80, 0);
            for (Catalog.Recipe recipe : Catalog.INSTANCE.recipes()) {
                // A fresh entity per recipe, so no slot contents or reservation carry over between
                // recipes. It is attached to the world only with setLevel, not placed as a block.
                PotionAltarEntity altar = new PotionAltarEntity(pos, block);
                altar.setLevel(world);
                ItemStack book = new ItemStack(LotmMod.item(recipe.bookItemId()));
                // The custom name gives the book a non-default component. The later
                // isSameItemSameComponents check then proves the altar hands back the same
                // components, not just the same item.
                book.set(DataComponents.CUSTOM_NAME, L10n.component("Keeper Â· " + recipe.sequenceId()));
                // A copy goes into the altar, so the local book stays untouched as the reference
                // for the hopper and component checks.
                altar.setItem(0, book.copy());
                // Materials go in reversed: slot 1 gets input 3, slot 2 input 2, and so on, with
                // slot 4 getting input 0. Each stack holds 2, so one can be consumed and one left
                // over.
                for (int i = 0; i < 4; i++) altar.setItem(i + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(3 - i)), 2));
                // start() reports whether preparation began. busy() then reports the reservation
                // that locks the slots.
                require(altar.start(), "start " + recipe.id());
                require(altar.busy(), "reserved");
                // While the altar is reserved, removeItem returns an empty stack, so neither the
                // book in slot 0 nor the material in slot 1 can be taken out.
                require(altar.removeItem(0, 1).isEmpty(), "book locked");
                require(altar.removeItem(1, 1).isEmpty(), "material locked");
                // Automation is checked from both sides: inserting into a material slot from above
                // and pulling the book out from below must both be refused.
                require(!altar.canPlaceItemThroughFace(1, ItemStack.EMPTY, Direction.UP), "hopper insert locked");
                require(!altar.canTakeItemThroughFace(0, book, Direction.DOWN), "hopper cannot extract book");
                // Ticks one short of processTicks, so the next tick should be the one that
                // completes. For a recipe of 200 ticks, this loop runs 199 ticks.
                for (int t = 0; t < recipe.processTicks() - 1; t++) PotionAltarEntity.tick(world, pos, block, altar);
                // Slot 5 is the output slot, and it must still be empty at this point.
                require(altar.getItem(5).isEmpty(), "no output before duration");
                // Saving and reloading one tick before completion checks that an in-progress
                // preparation survives a save. The reloaded entity must still be busy.
                CompoundTag tag = altar.saveWithFullMetadata(world.registryAccess());
                PotionAltarEntity restored = (PotionAltarEntity) BlockEntity.loadStatic(pos, block, tag, world.registryAccess());
                // The restored != null test short-circuits, so a failed load fails this check
                // instead of throwing on busy().
                require(restored != null && restored.busy(), "prepared persisted");
                // The loaded entity has no level until one is set, and the next tick needs it
                // attached.
                restored.setLevel(world);
                // This single tick reaches processTicks and commits: the reservation ends and
                // exactly one output appears.
                PotionAltarEntity.tick(world, pos, block, restored);
                require(!restored.busy(), "commit ends reservation");
                require(restored.getItem(5).is(LotmMod.item(recipe.outputItemId())) && restored.getItem(5).getCount() == 1, "exact result");
                // The output must carry a POTION_IDENTITY component. Its value is kept below to
                // detect a second output.
                require(restored.getItem(5).get(LotmMod.POTION_IDENTITY.get()) != null, "potion identity");
                // The book isn't consumed: slot 0 must hold one book with the same item and
                // components as the original, custom name included.
                require(ItemStack.isSameItemSameComponents(book, restored.getItem(0)) && restored.getItem(0).getCount() == 1, "same physical book components");
                // Slot i held input 4 - i, matching the reversed fill above. The expected count is
                // min(2, max stack) - 1, so an ordinary material goes from 2 to 1. For an item
                // with a max stack size of 1, the expected count is min(2, 1) - 1 = 0.
                for (int i = 1; i <= 4; i++) require(restored.getItem(i).getCount() == Math.min(2, LotmMod.item(recipe.inputItemIds().get(4 - i)).getDefaultMaxStackSize()) - 1, "one material consumed: " + recipe.id() + " slot " + i);
                String identity = restored.getItem(5).get(LotmMod.POTION_IDENTITY.get());
                // Ten more ticks after completion must not produce another output or replace the
                // existing one. An unchanged identity string shows slot 5 still holds the same
                // potion.
                for (int t = 0; t < 10; t++) PotionAltarEntity.tick(world, pos, block, restored);
                require(identity.equals(restored.getItem(5).get(LotmMod.POTION_IDENTITY.get())), "no duplicate tick output");
                // Refills the material slots with single items in forward order, input 0 in slot 1
                // up to input 3 in slot 4, the reverse of the first run.
                for (int i = 0; i < 4; i++) restored.setItem(i + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(i))));
                // With slot 5 still occupied, start() must refuse, so a finished potion is never
                // overwritten by a new preparation.
                require(!restored.start(), "full output denies next start");
                restored.removeItem(5, 1);
                // Once the output is removed, the same book and the forward-ordered materials must
                // start a new preparation.
                require(restored.start(), "second preparation valid");
                // Cancelling must release the reservation and leave the inputs in place. Slot 1
                // still holding its single item shows nothing was consumed.
                restored.cancel();
                require(!restored.busy() && restored.getItem(1).getCount() == 1, "cancel preserves input");
                // Copying slot 1 into slot 2 makes two material slots hold the same ingredient,
                // which start() must reject.
                restored.setItem(2, restored.getItem(1).copy());
                require(!restored.start(), "duplicate ingredient invalid");
            }
            // Suite failures accumulate here as strings. They decide pass and the failure text
            // after all suites have run.
            ArrayList<String> failures = new ArrayList<>();
            // Suites run in this fixed order, each against the same live server, and each call
            // adds its returned count to checks. Calls that also assign a local feed a dedicated
            // field in the report.
            checks += suite("persistent bodies", () -> PersistentBodiesSmoke.run(server), failures);
            // Runs only when the selection is exactly "body restart". It isn't part of a full run
            // or of any comma list.
            if (System.getProperty("lotm.smoke.suite", "").equals("body restart")) checks += suite("body restart", () -> BodyRestartSmoke.run(server), failures);
            checks += suite("manipulator s4", () -> ManipulatorSmoke.run(server), failures);
            checks += suite("ironblood s4", () -> IronBloodedSmoke.run(server), failures);
            checks += suite("bizarro marionettes", () -> BizarroMarionettesSmoke.run(server), failures);
            checks += suite("secrets sorcerer", () -> SecretsSorcererSmoke.run(server), failures);
            checks += suite("sun demigod", () -> SunDemigodSmoke.run(server), failures);
            checks += suite("sun progression", () -> SunProgressionSmoke.run(server), failures);
            checks += suite("demigod progression", () -> DemigodProgressionSmoke.run(server), failures);
            checks += suite("vitals", () -> VitalsSmoke.run(server), failures);
            checks += suite("corruption", () -> CorruptionSmoke.run(server), failures);
            checks += suite("mind systems", () -> MindSmoke.run(server), failures);
            checks += suite("infected control", () -> InfectedControlSmoke.run(server), failures);
            checks += suite("occult interactions", () -> OccultInteractionsSmoke.run(server), failures);
            checks += suite("sanity immersion", () -> SanityImmersionSmoke.run(server), failures);
            checks += suite("artifact systems", () -> ArtifactSmoke.run(server), failures);
            checks += suite("mega revamp", () -> RevampSmoke.run(server), failures);
            checks += suite("aim", () -> AimSmoke.run(server), failures);
            checks += suite("civic life", () -> CivicSmoke.run(server), failures);
            checks += suite("p08", () -> P08Smoke.run(server), failures);
            checks += suite("creature overhaul", () -> CreatureOverhaulSmoke.run(server), failures);
            checks += suite("interactive3", () -> Interactive3Smoke.run(server), failures);
            checks += suite("emperor", () -> EmperorSmoke.run(server), failures);
            checks += suite("justice", () -> JusticeSmoke.run(server), failures);
            checks += suite("final skills", () -> FinalSkillsSmoke.run(server), failures);
            checks += suite("practical usability", () -> PracticalUsabilitySmoke.run(server), failures);
            checks += suite("mother usability", () -> MotherUsabilitySmoke.run(server), failures);
            // Runs only when "abyss bloodline" is one of the comma-separated entries or the whole
            // value. It is left out of a full run.
            if (Arrays.stream(System.getProperty("lotm.smoke.suite", "").split(",")).map(String::strip).anyMatch("abyss bloodline"::equals)) checks += suite("abyss bloodline", () -> AbyssBloodlineSmoke.run(server), failures);
            checks += suite("fortune insight", () -> FortuneInsightSmoke.run(server), failures);
            checks += suite("skill bounds", () -> SkillBoundsSmoke.run(server), failures);
            checks += suite("skill usefulness", () -> SkillUsefulnessSmoke.run(server), failures);
            checks += suite("signature skills", () -> SignatureSmoke.run(server), failures);
            checks += suite("practical skills", () -> PracticalSkillsSmoke.run(server), failures);
            // The chained assignment stores the suite's count in a local for its own report field
            // and adds the same value to checks.
            checks += skillRefinementChecks = suite("skill refinement", () -> SkillRefinementSmoke.run(server), failures);
            checks += cityChecks = suite("city quarter", () -> CityQuarterSmoke.run(server), failures);
            checks += doorChecks = suite("door kit", () -> DoorKitSmoke.run(server), failures);
            checks += scribeChecks = suite("scribe", () -> ScribeSmoke.run(server), failures);
            checks += experienceChecks = suite("experience", () -> ExperienceSmoke.run(server), failures);
            checks += suite("structure grounding", () -> StructureGroundingSmoke.run(server), failures);
            checks += suite("landmark audit", () -> LandmarkCatalogueSmoke.run(server), failures);
            checks += suite("divine sites", () -> DivineSitesSmoke.run(server), failures);
            checks += suite("world systems", () -> WorldSystemsSmoke.run(server), failures);
            checks += suite("beyonder villages", () -> BeyonderVillageSmoke.run(server), failures);
            checks += suite("archive dungeons", () -> ArchiveDungeonSmoke.run(server), failures);
            checks += suite("native village life", () -> VillageLifeSmoke.run(server), failures);
            // Skipped when the selection is blank, so a full run never includes native worldgen.
            // With a value set, the gate in suite() still requires that name to be selected, and
            // none of the group selections list it.
            if (!System.getProperty("lotm.smoke.suite", "").isBlank()) checks += suite("native worldgen", () -> NativeWorldgenSmoke.run(server), failures);
            // A second entry point on ExpansionStructureSmoke. The same class's run() is called
            // later under "expanded structures".
            checks += suite("small organization structures", () -> ExpansionStructureSmoke.runSmallBranches(server), failures);
            checks += suite("enemy encounters", () -> EnemySmoke.run(server), failures);
            checks += suite("pathway bestiary", () -> BestiarySmoke.run(server), failures);
            checks += suite("mythic creatures", () -> MythicSmoke.run(server), failures);
            checks += suite("combat resonance", () -> CombatResonanceSmoke.run(server), failures);
            checks += journalChecks = suite("journal refactor", () -> JournalRefactorSmoke.run(server), failures);
            checks += ceremonyChecks = suite("ritual ceremony", () -> RitualCeremonySmoke.run(server), failures);
            checks += occultChecks = suite("occult", () -> OccultSmoke.run(server), failures);
            checks += divinationChecks = suite("divination", () -> DivinationSmoke.run(server), failures);
            checks += suite("traveller", () -> TravellerDoorsSmoke.run(server), failures);
            checks += suite("notarial pacts", () -> NotarialPactsSmoke.run(server), failures);
            checks += suite("tutorial book", () -> TutorialBookSmoke.run(server), failures);
            checks += suite("soul hosting", () -> SoulHostingSmoke.run(server), failures);
            checks += suite("nightmare arts", () -> NightmareSmoke.run(server), failures);
            checks += suite("sanity admin", () -> SanityAdminSmoke.run(server), failures);
            checks += suite("gatekeepers", () -> GatekeeperSmoke.run(server), failures);
            checks += suite("necromancy", () -> NecromancySmoke.run(server), failures);
            checks += suite("funeral arts", () -> FuneralSmoke.run(server), failures);
            checks += suite("artifact contract", () -> ArtifactContractSmoke.run(server), failures);
            checks += suite("witch arts", () -> WitchArtsSmoke.run(server), failures);
            checks += suite("silken arts", () -> SilkenArtsSmoke.run(server), failures);
            checks += suite("coastal deck", () -> CoastalDeckSmoke.run(server), failures);
            checks += suite("covert arts", () -> CovertArtsSmoke.run(server), failures);
            checks += suite("sea arts", () -> SeaArtsSmoke.run(server), failures);
            checks += suite("sea tempest", () -> SeaTempestSmoke.run(server), failures);
            checks += suite("dawn arts", () -> DawnArtsSmoke.run(server), failures);
            checks += suite("dawn guardian", () -> DawnGuardianSmoke.run(server), failures);
            checks += suite("pyromancy", () -> PyromancySmoke.run(server), failures);
            checks += suite("warpath tactics", () -> WarpathSmoke.run(server), failures);
            checks += suite("solar arts", () -> SolarSmoke.run(server), failures);
            checks += suite("investigation arts", () -> InvestigationSmoke.run(server), failures);
            checks += suite("stagecraft", () -> StageCraftSmoke.run(server), failures);
            checks += suite("stellar arts", () -> StellarSmoke.run(server), failures);
            checks += suite("mental arts", () -> MentalSmoke.run(server), failures);
            checks += suite("behavior tools", () -> BehaviorSmoke.run(server), failures);
            checks += suite("arcane arts", () -> ArcaneSmoke.run(server), failures);
            checks += suite("solar liturgy", () -> LiturgySmoke.run(server), failures);
            checks += suite("hunting nocturne", () -> HuntNocturneSmoke.run(server), failures);
            checks += suite("martial combat", () -> MartialSmoke.run(server), failures);
            checks += suite("perception tricks", () -> PerceptionSmoke.run(server), failures);
            checks += suite("notarize power", () -> NotarizeSmoke.run(server), failures);
            checks += suite("short passages", () -> DoorPassagesSmoke.run(server), failures);
            checks += suite("workshop", () -> WorkshopSmoke.run(server), failures);
            checks += creativeChecks = suite("creative catalogue", () -> CreativeContentSmoke.run(server), failures);
            // This suite and "wild powers" receive a level instead of the server. Spawn eggs gets
            // the overworld captured before the recipe loop, and wild powers asks the server for
            // it again.
            checks += spawnEggChecks = suite("spawn eggs", () -> MobSpawnEggSmoke.run(world), failures);
            checks += brokerTradeChecks = suite("broker trade", () -> BrokerTradeSmoke.run(server), failures);
            checks += brokerQuestChecks = suite("broker quests", () -> BrokerQuestSmoke.run(server), failures);
            checks += brokerServiceChecks = suite("broker services", () -> BrokerServiceSmoke.run(server), failures);
            checks += wildEntityChecks = suite("wild entity", () -> WildBeyonderEntitySmoke.run(server), failures);
            checks += wildWorldChecks = suite("wild world", () -> WildBeyonderWorldSmoke.run(server), failures);
            checks += suite("beyonder ai", () -> BeyonderAiSmoke.run(server), failures);
            checks += wildPowerChecks = suite("wild powers", () -> WildBeyonderPowerSmoke.run(server.overworld()), failures);
            checks += actionPresentationChecks = suite("action presentation", () -> SkillActionSmoke.run(server), failures);
            checks += suite("crimson moon", () -> CrimsonMoonSmoke.run(server), failures);
            checks += feedbackChecks = suite("skill feedback", () -> SkillFeedbackSmoke.run(server), failures);
            checks += suite("potion inventory", () -> PotionAppearanceSmoke.run(server), failures);
            checks += suite("altar interactions", () -> AltarInteractionSmoke.run(server), failures);
            checks += suite("potion access", () -> PotionAccessSmoke.run(server), failures);
            checks += gameplayChecks = suite("gameplay", () -> GameplaySmoke.run(server), failures);
            checks += freeSeerChecks = suite("free seer", () -> SeerWorldSmoke.run(server), failures);
            checks += resourceChecks = suite("resources", () -> WorldResourceSmoke.run(server), failures);
            checks += sourcePresentationChecks = suite("source presentation", () -> SourcePresentationSmoke.run(server), failures);
            checks += clownChecks = suite("clown abilities", () -> ClownAbilitySmoke.run(server), failures);
            checks += worldExpansionChecks = suite("world expansion", () -> WorldExpansionSmoke.run(server), failures);
            checks += trialChecks = suite("clown ritual", () -> ClownTrialSmoke.run(server), failures);
            checks += magicianChecks = suite("magician abilities", () -> MagicianAbilitySmoke.run(server), failures);
            checks += worldMagicianChecks = suite("magician world", () -> WorldMagicianSmoke.run(server), failures);
            checks += magicianTrialChecks = suite("magician ritual", () -> MagicianTrialSmoke.run(server), failures);
            checks += structureChecks = suite("imported structures", () -> StructureSmoke.run(server), failures);
            checks += mobIdentityChecks = suite("mob identity", () -> MobIdentitySmoke.run(server), failures);
            checks += advancementRitualChecks = suite("advancement rituals", () -> AdvancementRitualSmoke.run(server), failures);
            checks += suite("ritual choices", () -> RitualChoicesSmoke.run(server), failures);
            checks += suite("simple gathering", () -> SimpleGatheringSmoke.run(server), failures);
            checks += suite("beyonder systems", () -> BeyonderSystemsSmoke.run(server), failures);
            checks += expansionProgressionChecks = suite("expanded progression", () -> ExpansionProgressionSmoke.run(server), failures);
            checks += expansionCreatureChecks = suite("expanded creatures", () -> ExpansionCreatureSmoke.run(server), failures);
            checks += nativePilotChecks = suite("native pilot", () -> NativePilotSmoke.run(server), failures);
            checks += creatureAnatomyChecks = suite("creature anatomy", () -> CreatureAnatomySmoke.run(server), failures);
            checks += suite("lunar arts", () -> LunarSmoke.run(server), failures);
            checks += suite("laboratory arts", () -> LaboratorySmoke.run(server), failures);
            checks += suite("sanguine arts", () -> SanguineSmoke.run(server), failures);
            checks += suite("apothecary arts", () -> ApothecarySmoke.run(server), failures);
            checks += suite("beast bond", () -> MoonBondSmoke.run(server), failures);
            checks += suite("shepherd arts", () -> ShepherdSmoke.run(server), failures);
            checks += suite("nightwatcher", () -> NightwatcherSmoke.run(server), failures);
            checks += suite("undying", () -> UndyingSmoke.run(server), failures);
            checks += suite("cataclysm", () -> CataclysmSmoke.run(server), failures);
            checks += suite("black knight", () -> BlackKnightSmoke.run(server), failures);
            checks += suite("body refuge", () -> BodyRefugeSmoke.run(server), failures);
            checks += suite("whisper arts", () -> WhisperArtsSmoke.run(server), failures);
            checks += suite("flesh arts", () -> FleshArtsSmoke.run(server), failures);
            checks += suite("shadow arts", () -> ShadowArtsSmoke.run(server), failures);
            checks += suite("error seizure", () -> ErrorSeizureSmoke.run(server), failures);
            checks += suite("beyonder appearance", () -> BeyonderAppearanceSmoke.run(server), failures);
            checks += humanPresentationChecks = suite("human presentation", () -> HumanPresentationSmoke.run(server), failures);
            checks += sunPriestChecks = suite("solar priest", () -> SunPriestSmoke.run(server), failures);
            checks += sunChecks = suite("solar powers", () -> SunSmoke.run(server), failures);
            checks += expansionSourceChecks = suite("expanded sources", () -> ExpansionSourceSmoke.run(server), failures);
            checks += expansionPowerChecks = suite("expanded powers", () -> ExpansionPowerSmoke.run(server), failures);
            checks += sequenceNineChecks = suite("sequence nine", () -> SequenceNineSmoke.run(server), failures);
            checks += werewolfChecks = suite("werewolf", () -> WerewolfSmoke.run(server), failures);
            // Results of the suites from here to landmark services are the last ones counted
            // before the skills all audit reads EXECUTED_SUITES and SUITE_RESULTS.
            checks += journeyChecks = suite("expansion journey", () -> ExpansionJourneySmoke.run(server), failures);
            checks += expansionStructureChecks = suite("expanded structures", () -> ExpansionStructureSmoke.run(server), failures);
            checks += landmarkEcologyChecks = suite("landmark ecology", () -> LandmarkEcologySmoke.run(server), failures);
            checks += landmarkServiceChecks = suite("landmark services", () -> LandmarkServicesSmoke.run(server), failures);
            // Coverage audit for a skills all run. Both set differences are computed because
            // equality alone can't say which side is off, and TreeSet keeps each list sorted in
            // the failure text.
            if (System.getProperty("lotm.smoke.suite", "").equals("skills all")) {
                // SKILL_SUITES names that never passed the gate, for example a name with no
                // suite() call below.
                TreeSet<String> missing = new TreeSet<>(SKILL_SUITES);
                missing.removeAll(EXECUTED_SUITES);
                if (!missing.isEmpty()) failures.add("Selected skill fixtures were not executed: " + missing);
                // With the value "skills all", the gate in suite() lets through only SKILL_SUITES
                // names, so the unexpected list stays empty unless that gate changes.
                if (!EXECUTED_SUITES.equals(SKILL_SUITES)) {
                    TreeSet<String> unexpected = new TreeSet<>(EXECUTED_SUITES);
                    unexpected.removeAll(SKILL_SUITES);
                    if (!unexpected.isEmpty()) failures.add("Unexpected fixtures in skills all: " + unexpected);
                }
                // Six suite classes each name further suites that must pass for coverage. The
                // union, sorted and without duplicates, is checked below.
                TreeSet<String> replacementSuites = new TreeSet<>(SignatureSmoke.requiredNativeSuites());
                replacementSuites.addAll(PracticalSkillsSmoke.requiredNativeSuites());
                replacementSuites.addAll(GameplaySmoke.requiredNativeSuites());
                replacementSuites.addAll(SeerWorldSmoke.requiredNativeSuites());
                replacementSuites.addAll(ClownAbilitySmoke.requiredNativeSuites());
                replacementSuites.addAll(MagicianAbilitySmoke.requiredNativeSuites());
                // A required name is verified only if SUITE_RESULTS has a row with that name and
                // status PASS. Rows come only from executed suites, so a required name outside
                // SKILL_SUITES never ran in this mode and is reported as a failure.
                for (String required : replacementSuites) {
                    boolean verified = false;
                    // Scans every row for each required name. There is no early exit, but any
                    // matching PASS row sets verified, so the outcome is the same.
                    for (JsonElement entry : SUITE_RESULTS) {
                        JsonObject row = entry.getAsJsonObject();
                        if (row.get("name").getAsString().equals(required) && row.get("status").getAsString().equals("PASS")) {
                            verified = true;
                        }
                    }
                    if (!verified) failures.add("Canonical replacement effect coverage did not pass: " + required);
                }
            }
            // pass depends only on the collected failures. A recipe check that threw would have
            // skipped this line entirely.
            pass = failures.isEmpty();
            failure = String.join("; ", failures);
        } catch (Throwable error) {
            failure = error.toString();
            error.printStackTrace();
        }
        // Report writing has its own try, so a report is attempted whether or not the checks
        // succeeded. An I/O failure here is only printed, and the server still halts.
        try {
            // A relative path, so the file lands in the server process's working directory.
            // Files.writeString replaces any earlier report there.
            Path output = Path.of("lotm-smoke-result.json");
            JsonObject result = new JsonObject();
            result.addProperty("creative_catalogue_checks", creativeChecks);
            result.addProperty("spawn_egg_checks", spawnEggChecks);
            // recipes is written as the constant 198, matching the first require(). catalog
            // records the catalogue's fingerprint so runs can be compared.
            result.addProperty("passed", pass); result.addProperty("checks", checks); result.addProperty("gameplay_checks", gameplayChecks); result.addProperty("resource_checks", resourceChecks); result.addProperty("recipes", 198); result.addProperty("catalog", Catalog.INSTANCE.fingerprint()); result.addProperty("failure", failure);
            // scope is set up to three times. The next addProperty with the same key replaces this
            // value, and the skills all branch replaces that one, so only the last applicable
            // description remains.
            result.addProperty("scope", "Real NeoForge development dedicated server: registration, 198 altar recipes, mission markers, FakePlayer quest adapters and aura classification, source NBT persistence and renewal tick boundary. No visual client, connected-player harvesting, real network multiplayer or complete survival playthrough proof.");
            result.addProperty("clown_ability_checks", clownChecks); result.addProperty("clown_trial_checks", trialChecks);
            result.addProperty("world_expansion_checks", worldExpansionChecks); result.addProperty("magician_ability_checks", magicianChecks); result.addProperty("magician_trial_checks", magicianTrialChecks); result.addProperty("world_magician_checks", worldMagicianChecks);
            result.addProperty("scope", "Real NeoForge development dedicated server using controlled fixtures: 198 altar recipes, progression journeys, ability adapters, source persistence/renewal, native rituals, all landmark template decoding, full placement of Nomport and two cities, chunk checkpoint resume, landmark ecology, native contacts, trade access and physical formulas. No visual client, connected-player harvesting, real network multiplayer, natural structure incidence, all-seed placement or complete natural survival playthrough proof.");
            result.addProperty("structure_checks", structureChecks); result.addProperty("mob_identity_checks", mobIdentityChecks); result.addProperty("advancement_ritual_checks", advancementRitualChecks); result.addProperty("expansion_progression_checks", expansionProgressionChecks); result.addProperty("expansion_source_checks", expansionSourceChecks); result.addProperty("expansion_power_checks", expansionPowerChecks); result.addProperty("sun_priest_checks", sunPriestChecks); result.addProperty("sun_checks", sunChecks); result.addProperty("expansion_creature_checks", expansionCreatureChecks); result.addProperty("sequence_nine_checks", sequenceNineChecks); result.addProperty("expansion_structure_checks", expansionStructureChecks); result.addProperty("werewolf_checks", werewolfChecks); result.addProperty("expansion_journey_checks", journeyChecks);
            // Embeds SUITE_RESULTS itself, so the report lists every executed suite with its
            // status and timing in run order.
            result.addProperty("selected_suite", System.getProperty("lotm.smoke.suite", "")); result.add("executed_suites", SUITE_RESULTS);
            if (System.getProperty("lotm.smoke.suite", "").equals("skills all")) {
                JsonArray requested = new JsonArray();
                // Sorted because Set.of has no fixed iteration order. The boolean written next
                // repeats the set comparison from the audit above.
                SKILL_SUITES.stream().sorted().forEach(requested::add);
                result.add("requested_skill_suites", requested);
                result.addProperty("all_requested_skill_suites_executed", EXECUTED_SUITES.equals(SKILL_SUITES));
                result.addProperty("scope", "Native dedicated-server controlled skill fixtures: real dispatch, bounded input, successful effect scenarios, empty/stale targets, archives, costs, cleanup and subsystem integration. No client rendering, connected multiplayer, complete natural survival playthrough or proof of every possible gameplay context.");
            }
            result.addProperty("action_presentation_checks", actionPresentationChecks); result.addProperty("skill_feedback_checks", feedbackChecks); result.addProperty("free_seer_checks", freeSeerChecks); result.addProperty("landmark_ecology_checks", landmarkEcologyChecks); result.addProperty("landmark_service_checks", landmarkServiceChecks);
            // full_suite is true only for an unset or empty selection, where suite() runs every
            // suite called without an extra condition. fixture_max_heap_bytes records the JVM's
            // maximum heap for the run.
            result.addProperty("full_suite", System.getProperty("lotm.smoke.suite", "").isEmpty()); result.addProperty("occult_checks", occultChecks); result.addProperty("divination_checks", divinationChecks); result.addProperty("ritual_ceremony_checks", ceremonyChecks); result.addProperty("experience_checks", experienceChecks); result.addProperty("skill_refinement_checks", skillRefinementChecks); result.addProperty("journal_refactor_checks", journalChecks); result.addProperty("scribe_checks", scribeChecks); result.addProperty("door_kit_checks", doorChecks); result.addProperty("city_quarter_checks", cityChecks); result.addProperty("native_pilot_checks", nativePilotChecks); result.addProperty("creature_anatomy_checks", creatureAnatomyChecks); result.addProperty("source_presentation_checks", sourcePresentationChecks); result.addProperty("human_presentation_checks", humanPresentationChecks); result.addProperty("fixture_max_heap_bytes", Runtime.getRuntime().maxMemory()); result.addProperty("wild_entity_checks", wildEntityChecks); result.addProperty("wild_world_checks", wildWorldChecks); result.addProperty("wild_power_checks", wildPowerChecks); result.addProperty("broker_trade_checks", brokerTradeChecks); result.addProperty("broker_quest_checks", brokerQuestChecks); result.addProperty("broker_service_checks", brokerServiceChecks); Files.writeString(output, result.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) { e.printStackTrace(); }
        // Always stops the server after a smoke run, pass or fail, so the result file and the log
        // are what remain.
        server.halt(false);
    }
}
