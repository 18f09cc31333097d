/*
 * Runs a server-side smoke test when the started server was launched with the lotm.smoke system
 * property set to true. started() first drives every catalogue recipe through a freshly built
 * potion altar, checking locking, persistence through a save and reload, the single committed
 * output, cancellation and duplicate inputs. It then calls a long ordered list of named suites
 * through suite(), which filters them by the lotm.smoke.suite property and turns anything they
 * throw into a recorded failure. Check counts gather in the static checks field and in per-suite
 * locals, are written to a JSON report in the working directory, and the server is then halted.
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
import br.com.dalnoren.revamp.ApothecarySmoke;
import br.com.dalnoren.revamp.ArcaneSmoke;
import br.com.dalnoren.revamp.ArtifactContractSmoke;
import br.com.dalnoren.revamp.BehaviorSmoke;
import br.com.dalnoren.revamp.BodyRefugeSmoke;
import br.com.dalnoren.revamp.CoastalDeckSmoke;
import br.com.dalnoren.revamp.CovertArtsSmoke;
import br.com.dalnoren.revamp.DawnArtsSmoke;
import br.com.dalnoren.revamp.DawnGuardianSmoke;
import br.com.dalnoren.revamp.DoorPassagesSmoke;
import br.com.dalnoren.revamp.ErrorSeizureSmoke;
import br.com.dalnoren.revamp.FleshArtsSmoke;
import br.com.dalnoren.revamp.FuneralSmoke;
import br.com.dalnoren.revamp.GatekeeperSmoke;
import br.com.dalnoren.revamp.HuntNocturneSmoke;
import br.com.dalnoren.revamp.InfectedControlSmoke;
import br.com.dalnoren.revamp.Interactive3Smoke;
import br.com.dalnoren.revamp.InvestigationSmoke;
import br.com.dalnoren.revamp.LaboratorySmoke;
import br.com.dalnoren.revamp.LiturgySmoke;
import br.com.dalnoren.revamp.LunarSmoke;
import br.com.dalnoren.revamp.MartialSmoke;
import br.com.dalnoren.revamp.MentalSmoke;
import br.com.dalnoren.revamp.MoonBondSmoke;
import br.com.dalnoren.revamp.NecromancySmoke;
import br.com.dalnoren.revamp.NightmareSmoke;
import br.com.dalnoren.revamp.NotarialPactsSmoke;
import br.com.dalnoren.revamp.NotarizeSmoke;
import br.com.dalnoren.revamp.PerceptionSmoke;
import br.com.dalnoren.revamp.PyromancySmoke;
import br.com.dalnoren.revamp.RevampSmoke;
import br.com.dalnoren.revamp.SanguineSmoke;
import br.com.dalnoren.revamp.SanityAdminSmoke;
import br.com.dalnoren.revamp.SanityImmersionSmoke;
import br.com.dalnoren.revamp.SeaArtsSmoke;
import br.com.dalnoren.revamp.SeaTempestSmoke;
import br.com.dalnoren.revamp.ShadowArtsSmoke;
import br.com.dalnoren.revamp.ShepherdSmoke;
import br.com.dalnoren.revamp.SilkenArtsSmoke;
import br.com.dalnoren.revamp.SkillBoundsSmoke;
import br.com.dalnoren.revamp.SkillUsefulnessSmoke;
import br.com.dalnoren.revamp.SolarSmoke;
import br.com.dalnoren.revamp.SoulHostingSmoke;
import br.com.dalnoren.revamp.StageCraftSmoke;
import br.com.dalnoren.revamp.StellarSmoke;
import br.com.dalnoren.revamp.TravellerDoorsSmoke;
import br.com.dalnoren.revamp.TutorialBookSmoke;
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

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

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
 * All members are static; started() is the only public one and is the event handler that drives
 * the whole run, with suite() and require() as its helpers.
 */
public final class SmokeChecks {
    /**
     * Running total shared by require() and started(): each require() call adds one before testing
     * its condition, so a failing check is counted too, and started() adds each suite's returned
     * count on top.
     */
    private static int checks;

    /**
     * Suite bodies return their own check count and may throw checked exceptions, which a plain
     * Supplier could not declare; suite() catches whatever they throw.
     */
    @FunctionalInterface
    private interface Suite { int run() throws Exception; }
    // Skips the suite (returning 0) unless the lotm.smoke.suite property is empty or selects it.
    private static int suite(String name, Suite action, List<String> failures) {
        // An empty selection, the default when the property is unset, runs every suite; otherwise
        // the string is a single suite name, a comma-separated list of names, or one of the preset
        // or prefix keywords tested below.
        String selected = System.getProperty("lotm.smoke.suite", "");
        // Applies only when the selection contains a comma; each piece is stripped, so "aim, p08"
        // selects both the aim and p08 suites. A single name without a comma is matched later by
        // selected.equals(name).
        boolean explicitSelection = selected.indexOf(',') >= 0
                && Arrays.stream(selected.split(",")).map(String::strip).anyMatch(name::equals);
        // Each preset flag is true only when the selection equals that preset's exact text and
        // this suite's name is in its set, so a preset runs a fixed group of suites. Example: with
        // "bounds regression", the suite named "scribe" runs while "vitals" is skipped.
        boolean boundsRegression = selected.equals("bounds regression")
                && Set.of("skill bounds", "mega revamp", "occult", "hunting nocturne", "pyromancy",
                        "arcane arts", "scribe", "door kit", "signature skills", "practical skills",
                        "skill refinement", "divination", "ritual ceremony", "skill feedback",
                        "wild powers", "artifact contract", "shepherd arts", "apothecary arts",
                        "beast bond", "human presentation", "body refuge", "whisper arts", "flesh arts",
                        "shadow arts", "error seizure", "soul hosting", "nightmare arts",
                        "gatekeepers", "necromancy", "funeral arts", "witch arts", "silken arts",
                        "coastal deck", "covert arts", "sea arts", "sea tempest", "dawn arts",
                        "dawn guardian", "warpath tactics", "solar arts", "investigation arts",
                        "stagecraft", "stellar arts", "mental arts", "behavior tools", "solar liturgy",
                        "martial combat", "perception tricks", "notarize power", "short passages",
                        "workshop", "notarial pacts", "traveller").contains(name);
        // Vitals preset; this flag is not tested directly in the skip condition but reaches it
        // through corruptionRegression and then mindRegression.
        boolean vitalsRegression = selected.equals("vitals regression")
                && Set.of("vitals", "corruption", "mind systems", "beyonder systems", "occult", "artifact systems", "wild powers", "wild entity").contains(name);
        // && binds tighter than ||, so this is true for every suite the vitals preset picks, or
        // for a name in the corruption set when the corruption preset is selected. Example:
        // selection "vitals regression" with name "vitals" gives true here even though "vitals" is
        // absent from the corruption set.
        boolean corruptionRegression = vitalsRegression || selected.equals("corruption regression")
                && Set.of("corruption", "mind systems", "beyonder systems", "occult", "artifact systems", "wild powers", "wild entity").contains(name);
        // Chains the same way, so mindRegression is true for anything the vitals or corruption
        // presets pick as well as for the mind preset's own set; it is the only one of these three
        // flags tested in the skip condition.
        boolean mindRegression = corruptionRegression || selected.equals("mind regression")
                && Set.of("mind systems", "beyonder systems", "occult", "ritual ceremony", "ritual choices", "artifact systems").contains(name);
        // One flag covering two presets: the artifact preset with its four names, or the divine
        // sites preset with its own four; && again binds tighter than the || between them.
        boolean divineRegression = selected.equals("artifact regression")
                && Set.of("artifact systems", "occult", "wild world", "broker trade").contains(name)
                || selected.equals("divine sites regression")
                && Set.of("divine sites", "landmark ecology", "landmark services", "beyonder systems").contains(name);
        // Skills preset: nineteen suite names, from signature skills through werewolf, including
        // the gameplay suite.
        boolean skillRegression = selected.equals("skills regression")
                && Set.of("signature skills", "practical skills", "skill refinement", "door kit",
                        "scribe", "combat resonance", "ritual ceremony", "divination",
                        "action presentation", "skill feedback", "gameplay", "free seer",
                        "clown abilities", "magician abilities", "solar priest", "solar powers",
                        "expanded powers", "sequence nine", "werewolf").contains(name);
        // Aim preset: the skills preset's list without gameplay, plus aim and p08.
        boolean aimRegression = selected.equals("aim regression") && Set.of(
                "aim", "p08", "signature skills", "practical skills", "skill refinement", "door kit",
                "scribe", "combat resonance", "free seer", "clown abilities", "magician abilities",
                "solar powers", "solar priest", "expanded powers", "sequence nine", "werewolf",
                "divination", "ritual ceremony", "action presentation", "skill feedback").contains(name);
        // p10 preset covering civic, city, broker, wild, human presentation, world expansion,
        // structure and landmark suites; the .contains(name) on the following line still belongs
        // to this expression.
        boolean p10Regression = selected.equals("p10 regression") && Set.of(
                "civic life", "city quarter", "world systems", "broker trade", "broker services",
                "broker quests", "wild entity", "wild world", "wild powers", "human presentation",
                "world expansion", "expanded structures", "landmark services", "landmark ecology")
                .contains(name);
        // p08 preset, mixing power and skill suites with journal refactor, wild powers, enemy
        // encounters and expanded creatures.
        boolean p08Regression = selected.equals("p08 regression") && Set.of(
                "p08", "scribe", "door kit", "expanded powers", "werewolf",
                "practical skills", "signature skills", "skill refinement",
                "action presentation", "skill feedback", "journal refactor",
                "wild powers", "enemy encounters", "expanded creatures").contains(name);
        // Named ecologyRegression but selected by the text "creature overhaul regression"; only
        // that text is compared against the property.
        boolean ecologyRegression = selected.equals("creature overhaul regression") && Set.of(
                "creature overhaul", "enemy encounters", "combat resonance", "expanded creatures",
                "creature anatomy", "native pilot", "resources", "source presentation",
                "simple gathering", "expanded sources", "creative catalogue", "spawn eggs",
                "signature skills", "practical skills", "journal refactor", "world expansion",
                "magician world", "solar powers", "landmark ecology", "broker quests").contains(name);
        // Gathering preset; it shares many names with the creature overhaul preset but adds ritual
        // choices and drops, among others, the signature, practical, combat resonance and enemy
        // encounter suites.
        boolean gatheringRegression = selected.equals("gathering regression") && Set.of(
                "simple gathering", "source presentation", "expanded sources", "resources",
                "world expansion", "magician world", "expanded creatures", "creature overhaul",
                "broker quests", "landmark ecology", "ritual choices",
                "creative catalogue", "spawn eggs").contains(name);
        // Twenty-one preset texts map to one shared set, so for example "sea regression" and
        // "workshop regression" run exactly the same suites. The parentheses around the equals()
        // calls matter: without them && would bind only to the last equals().
        boolean workshopRegression = (selected.equals("gatekeeper regression")
                || selected.equals("necromancy regression") || selected.equals("funeral regression")
                || selected.equals("witch regression") || selected.equals("covert regression")
                || selected.equals("sea regression") || selected.equals("dawn regression")
                || selected.equals("warpath regression") || selected.equals("solar investigation regression")
                || selected.equals("stagecraft regression") || selected.equals("stellar regression")
                || selected.equals("mental arts regression") || selected.equals("behavior regression")
                || selected.equals("arcane regression") || selected.equals("liturgy regression")
                || selected.equals("hunt regression") || selected.equals("martial regression")
                || selected.equals("perception regression") || selected.equals("notarize regression")
                || selected.equals("passage regression") || selected.equals("workshop regression"))
                && Set.of("sanity admin", "gatekeepers", "necromancy", "funeral arts", "artifact contract", "witch arts", "silken arts", "coastal deck", "covert arts", "sea arts", "sea tempest", "dawn arts", "dawn guardian", "pyromancy", "warpath tactics", "solar arts", "investigation arts", "stagecraft", "stellar arts", "mental arts", "behavior tools", "arcane arts", "solar liturgy", "hunting nocturne", "martial combat", "perception tricks", "notarize power", "short passages", "workshop", "artifact systems", "notarial pacts", "traveller", "mega revamp", "creative catalogue", "spawn eggs", "occult").contains(name);
        // Potion presentation preset: only the creative catalogue, altar interaction and potion
        // inventory suites.
        boolean potionVisualFocused = selected.equals("potion presentation regression")
                && Set.of("creative catalogue", "altar interactions", "potion inventory").contains(name);
        // Two presets in one flag: "moon focused" runs just apothecary arts and beast bond, while
        // "moon regression" widens that to fifteen names.
        boolean moonFocused = selected.equals("moon focused") && Set.of("apothecary arts", "beast bond").contains(name)
                || selected.equals("moon regression") && Set.of("apothecary arts", "beast bond", "shepherd arts", "body refuge",
                        "whisper arts", "flesh arts", "shadow arts", "solar arts", "occult", "mind systems", "artifact contract",
                        "mega revamp", "skill feedback", "human presentation", "wild powers").contains(name);
        // Shepherd preset: the moon regression list minus apothecary arts and beast bond.
        boolean shepherdFocused = selected.equals("shepherd regression")
                && Set.of("shepherd arts", "body refuge", "whisper arts", "flesh arts", "shadow arts", "solar arts",
                "occult", "mind systems", "artifact contract", "mega revamp", "skill feedback", "human presentation",
                "wild powers").contains(name);
        // Refuge preset: the shepherd list minus shepherd arts and wild powers.
        boolean refugeFocused = selected.equals("refuge regression")
                && Set.of("body refuge", "flesh arts", "shadow arts", "whisper arts", "solar arts",
                "occult", "mind systems", "mega revamp", "artifact contract", "skill feedback",
                "human presentation").contains(name);
        // Whisper preset: like the refuge list but without body refuge and solar arts, adding
        // solar liturgy and perception tricks.
        boolean whisperFocused = selected.equals("whisper regression")
                && Set.of("whisper arts", "flesh arts", "shadow arts", "solar liturgy", "perception tricks",
                "occult", "mind systems", "artifact contract", "mega revamp", "skill feedback",
                "human presentation").contains(name);
        // The flesh, shadow and seizure presets follow the same pattern, each naming its own suite
        // first, then neighbouring arts and the shared artifact contract, mega revamp, skill
        // feedback and human presentation suites.
        boolean fleshFocused = selected.equals("flesh regression")
                && Set.of("flesh arts", "shadow arts", "solar arts", "nightmare arts",
                        "silken arts", "mega revamp", "artifact contract", "skill feedback",
                        "human presentation", "wild powers", "werewolf")
                        .contains(name);
        boolean shadowFocused = selected.equals("shadow regression")
                && Set.of("shadow arts", "solar arts", "covert arts", "nightmare arts",
                        "error seizure", "artifact contract", "mega revamp",
                        "skill feedback", "human presentation", "wild powers", "werewolf")
                        .contains(name);
        boolean seizureFocused = selected.equals("seizure regression")
                && Set.of("error seizure", "mega revamp", "behavior tools", "wild powers", "artifact contract",
                "skill feedback", "human presentation").contains(name);
        // Named outfitFocused but selected by the text "beyonder appearance regression".
        boolean outfitFocused = selected.equals("beyonder appearance regression")
                && Set.of("beyonder appearance", "beyonder ai", "wild entity", "wild powers",
                "human presentation").contains(name);
        // Hosting preset; the nightmare preset below is this same list without soul hosting,
        // expanded creatures and corruption.
        boolean hostingFocused = selected.equals("hosting regression") && Set.of("soul hosting", "nightmare arts",
                "hunting nocturne", "mental arts", "mega revamp", "occult", "artifact contract",
                "beyonder ai", "wild powers", "skill feedback", "human presentation",
                "expanded creatures", "corruption").contains(name);
        boolean nightmareFocused = selected.equals("nightmare regression") && Set.of(
                "nightmare arts", "hunting nocturne", "mental arts", "mega revamp", "occult",
                "artifact contract", "beyonder ai", "wild powers", "skill feedback",
                "human presentation").contains(name);
        // Beyonder AI preset, reaching into wild, occult, mind, civic, city quarter and vitals
        // suites.
        boolean aiFocused = selected.equals("beyonder ai regression") && Set.of(
                "beyonder ai", "wild powers", "wild entity", "wild world", "corruption",
                "occult", "beyonder systems", "mind systems", "human presentation",
                "civic life", "city quarter", "vitals").contains(name);
        // Tutorial preset: the tutorial book plus the catalogue, spawn egg, occult, ritual choice,
        // gathering and artifact contract suites.
        boolean tutorialFocused = selected.equals("tutorial regression") && Set.of(
                "tutorial book", "creative catalogue", "spawn eggs", "occult",
                "ritual choices", "simple gathering", "artifact contract").contains(name);
        // Small two-name presets follow, each selected by its own exact text; several are named
        // ...Regression although their text ends in "focused", such as seaRegression for "sea
        // focused".
        boolean gatekeeperFocused = selected.equals("gatekeeper focused")
                && Set.of("sanity admin", "gatekeepers").contains(name);
        boolean funeralFocused = selected.equals("funeral focused") && Set.of("funeral arts", "artifact contract").contains(name);
        boolean witchFocused = selected.equals("witch focused") && Set.of("witch arts", "silken arts").contains(name);
        boolean covertFocused = selected.equals("covert focused") && Set.of("coastal deck", "covert arts").contains(name);
        boolean seaRegression = selected.equals("sea focused") && Set.of("sea arts", "sea tempest").contains(name);
        boolean dawnRegression = selected.equals("dawn focused") && Set.of("dawn arts", "dawn guardian").contains(name);
        // Pyre preset: pyromancy, warpath tactics, notarize power and spawn eggs.
        boolean pyreRegression = selected.equals("pyre regression") && Set.of("pyromancy", "warpath tactics", "notarize power", "spawn eggs").contains(name);
        // The pact preset is the traveller preset below plus notarial pacts.
        boolean pactRegression = selected.equals("pact regression") && Set.of("notarial pacts", "traveller", "mega revamp", "creative catalogue", "spawn eggs", "occult").contains(name);
        boolean travellerRegression = selected.equals("traveller regression") && Set.of("traveller", "mega revamp", "creative catalogue", "spawn eggs", "occult").contains(name);
        boolean creativeRegression = selected.equals("creative regression") && Set.of("creative catalogue", "spawn eggs").contains(name);
        // A suite is skipped only when every preset flag is false, the selection is non-empty, it
        // is not this exact name, and none of three inline keywords matches: "wild" picks every
        // name starting with "wild ", "broker" every name starting with "broker ", and "fauna
        // regression" picks expanded creatures and creature anatomy. Example: with selection
        // "wild", the wild entity, wild world and wild powers suites run.
        if (!explicitSelection && !boundsRegression && !moonFocused && !shepherdFocused && !refugeFocused
                && !whisperFocused && !fleshFocused
                && !shadowFocused && !seizureFocused && !outfitFocused
                && !potionVisualFocused && !hostingFocused
                && !nightmareFocused && !aiFocused && !tutorialFocused && !gatekeeperFocused
                && !funeralFocused && !witchFocused && !covertFocused && !seaRegression && !dawnRegression && !pyreRegression
                && !workshopRegression && !pactRegression && !travellerRegression && !creativeRegression
                && !mindRegression && !divineRegression && !gatheringRegression && !aimRegression && !p10Regression && !p08Regression && !ecologyRegression && !skillRegression
                && !selected.isEmpty() && !selected.equals(name)
                && !(selected.equals("wild") && name.startsWith("wild "))
                && !(selected.equals("broker") && name.startsWith("broker "))
                && !(selected.equals("fauna regression")
                && Set.of("expanded creatures", "creature anatomy").contains(name))) return 0;
        // nanoTime is a monotonic clock; integer division by 1_000_000 truncates to whole
        // milliseconds, so 2,499,999 ns prints as 2.
        long started = System.nanoTime();
        // BEGIN, PASS and FAIL lines carry the suite name so a log reader can pair them; a suite
        // still running when the process stops leaves only its BEGIN line.
        System.out.println("LotM smoke BEGIN " + name);
        try {
            // The count comes from the suite itself and is passed straight back to the caller,
            // which adds it to the running total.
            int result = action.run();
            System.out.println("LotM smoke PASS " + name + " checks=" + result
                    + " elapsedMs=" + ((System.nanoTime() - started) / 1_000_000L));
            return result;
        } catch (Throwable error) {
            // The shared failures list gets the name, ": " and the throwable's toString();
            // started() later joins these into the report's failure text.
            failures.add(name + ": " + error);
            System.out.println("LotM smoke FAIL " + name + " elapsedMs="
                    + ((System.nanoTime() - started) / 1_000_000L));
            // The stack trace goes to standard error, while the status lines above go to standard
            // output.
            error.printStackTrace();
            // A failed suite adds zero checks, so its partial progress never shows in the totals.
            return 0;
        }
    }
    /**
     * Counts first and then throws IllegalStateException carrying the message; in started(), a
     * throw from the altar loop escapes to the outer catch, which ends the run before any suite
     * starts.
     */
    private static void require(boolean condition, String message) { checks++; if (!condition) throw new IllegalStateException(message); }

    /**
     * Runs on ServerStartedEvent; with the lotm.smoke flag off it returns at once, halt() is never
     * called and the server keeps running.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean reads a system property and is true only for the text "true",
        // ignoring case; an unset property means no smoke run.
        if (!Boolean.getBoolean("lotm.smoke")) return;
        // Per-suite counters are declared outside the try so the report written after it can still
        // print them; any suite that never ran, was filtered out or failed stays at zero.
        int experienceChecks = 0, skillRefinementChecks = 0, cityChecks = 0, doorChecks = 0, scribeChecks = 0, journalChecks = 0;
        int gameplayChecks = 0, resourceChecks = 0, clownChecks = 0, trialChecks = 0, worldExpansionChecks = 0;
        int magicianChecks = 0, magicianTrialChecks = 0, worldMagicianChecks = 0, structureChecks = 0, mobIdentityChecks = 0;
        int advancementRitualChecks = 0, creativeChecks = 0, spawnEggChecks = 0, occultChecks = 0;
        int ceremonyChecks = 0, divinationChecks = 0, actionPresentationChecks = 0;
        int sourcePresentationChecks = 0, creatureAnatomyChecks = 0, humanPresentationChecks = 0, nativePilotChecks = 0;
        int landmarkEcologyChecks = 0, landmarkServiceChecks = 0, wildEntityChecks = 0, wildWorldChecks = 0, wildPowerChecks = 0, brokerTradeChecks = 0;
        int brokerQuestChecks = 0, brokerServiceChecks = 0;
        int expansionProgressionChecks = 0, expansionSourceChecks = 0, expansionPowerChecks = 0;
        int sequenceNineChecks = 0, expansionStructureChecks = 0, expansionCreatureChecks = 0, sunChecks = 0, sunPriestChecks = 0, werewolfChecks = 0, journeyChecks = 0;
        // checks is static and keeps its value between calls, so it is reset here before the altar
        // loop starts counting.
        checks = 0;
        int feedbackChecks = 0, freeSeerChecks = 0;
        MinecraftServer server = event.getServer();
        // pass starts false and becomes true only when the suite phase finishes with no failures,
        // so an exception in the altar loop leaves the report marked failed.
        boolean pass = false;
        // Stays empty on success; otherwise it ends up holding either the altar error's text or
        // the joined suite failures.
        String failure = "";
        try {
            // These fixed totals are checked before the loop, so a catalogue change that adds or
            // removes recipes fails here first. The content total is 306 + 198 + 198 = 702
            // entries.
            require(Catalog.INSTANCE.recipes().size() == 198, "198 recipes");
            require(LotmMod.CONTENT.size() == 702, "306 ingredients + 198 books + 198 potions");
            // Every altar in the loop uses the overworld, the altar block's default state and the
            // same position; the entity is built directly and given the level with setLevel, with
            // no block placed there by this code.
            ServerLevel world = server.overworld();
            BlockState block = LotmMod.ALTAR.get().defaultBlockState();
            BlockPos pos = new BlockPos(0, 80, 0);
            // Each recipe gets a fresh altar, so state from one recipe cannot carry into the next.
            for (Catalog.Recipe recipe : Catalog.INSTANCE.recipes()) {
                PotionAltarEntity altar = new PotionAltarEntity(pos, block);
                altar.setLevel(world);
                ItemStack book = new ItemStack(LotmMod.item(recipe.bookItemId()));
                // The custom name gives the book a component beyond its defaults, which the
                // same-components check after reload uses to show the altar returns this exact
                // book rather than a new default one.
                book.set(DataComponents.CUSTOM_NAME, L10n.component("Keeper Â· " + recipe.sequenceId()));
                altar.setItem(0, book.copy());
                // Slots 1 to 4 get the recipe's inputs in reverse list order, two of each: slot 1
                // holds input 3 and slot 4 holds input 0. start() must accept this order here and
                // the forward order later.
                for (int i = 0; i < 4; ++i) altar.setItem(i + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(3 - i)), 2));
                // start() must succeed and leave the altar busy; while busy, taking from the book
                // slot or a material slot must return an empty stack.
                require(altar.start(), "start " + recipe.id()); require(altar.busy(), "reserved");
                require(altar.removeItem(0, 1).isEmpty(), "book locked"); require(altar.removeItem(1, 1).isEmpty(), "material locked");
                // Side access is also closed while busy: nothing may be inserted into slot 1 from
                // above, and the book may not be extracted from below.
                require(!altar.canPlaceItemThroughFace(1, ItemStack.EMPTY, Direction.UP), "hopper insert locked");
                require(!altar.canTakeItemThroughFace(0, book, Direction.DOWN), "hopper cannot extract book");
                // Runs one tick short of the recipe's duration. Example: with processTicks of 200,
                // ticks 1 to 199 run here and output slot 5 must still be empty.
                for (int t = 0; t < recipe.processTicks() - 1; ++t) PotionAltarEntity.tick(world, pos, block, altar);
                require(altar.getItem(5).isEmpty(), "no output before duration");
                // The half-finished state is saved and loaded into a new entity, so the final tick
                // runs on the restored copy and proves the progress and the reservation survive
                // persistence.
                CompoundTag tag = altar.saveWithFullMetadata(world.registryAccess());
                PotionAltarEntity restored = (PotionAltarEntity) BlockEntity.loadStatic(pos, block, tag, world.registryAccess());
                // The short-circuit makes a null result fail the check instead of throwing
                // NullPointerException; the level is set before the restored entity ticks.
                require(restored != null && restored.busy(), "prepared persisted"); restored.setLevel(world);
                // This is the duration's final tick (the 200th in the example), which must commit
                // the result and clear busy.
                PotionAltarEntity.tick(world, pos, block, restored); require(!restored.busy(), "commit ends reservation");
                // Slot 5 must hold exactly one of the recipe's output item carrying a potion
                // identity, and slot 0 must hold the same book with count 1.
                require(restored.getItem(5).is(LotmMod.item(recipe.outputItemId())) && restored.getItem(5).getCount() == 1, "exact result");
                require(restored.getItem(5).get(LotmMod.POTION_IDENTITY.get()) != null, "potion identity");
                require(ItemStack.isSameItemSameComponents(book, restored.getItem(0)) && restored.getItem(0).getCount() == 1, "same physical book components");
                // Slot i held input 4 - i, matching the reversed loading above, and must have lost
                // exactly one. Example: a normal input expects min(2, 64) - 1 = 1 left; one whose
                // max stack size is 1 expects min(2, 1) - 1 = 0.
                for (int i = 1; i <= 4; ++i) require(restored.getItem(i).getCount() == Math.min(2, LotmMod.item(recipe.inputItemIds().get(4 - i)).getDefaultMaxStackSize()) - 1, "one material consumed: " + recipe.id() + " slot " + i);
                // Remembers the committed potion's identity so the extra ticks can be compared
                // against it.
                String identity = restored.getItem(5).get(LotmMod.POTION_IDENTITY.get());
                // Ten more ticks after the commit must leave slot 5 with the same identity,
                // showing finished work is not committed again.
                for (int t = 0; t < 10; ++t) PotionAltarEntity.tick(world, pos, block, restored);
                require(identity.equals(restored.getItem(5).get(LotmMod.POTION_IDENTITY.get())), "no duplicate tick output");
                // Refills slots 1 to 4 with one of each input in forward order, replacing the
                // leftovers, while the previous potion still sits in slot 5.
                for (int i = 0; i < 4; ++i) restored.setItem(i + 1, new ItemStack(LotmMod.item(recipe.inputItemIds().get(i))));
                // An occupied output slot must block a new start; removing that one potion frees
                // it.
                require(!restored.start(), "full output denies next start"); restored.removeItem(5, 1);
                // Cancelling after a valid start must clear busy and leave the inputs in place, so
                // slot 1 still holds its single item.
                require(restored.start(), "second preparation valid"); restored.cancel(); require(!restored.busy() && restored.getItem(1).getCount() == 1, "cancel preserves input");
                // Copying slot 1 into slot 2 leaves two slots with the same input and input 1
                // missing; start() must refuse it.
                restored.setItem(2, restored.getItem(1).copy()); require(!restored.start(), "duplicate ingredient invalid");
            }
            // Collects failures from every suite; unlike the altar loop, a failed suite is only
            // recorded here and the next suite still runs.
            ArrayList<String> failures = new ArrayList<>();
            // Suites run one after another in this fixed order, each through suite(), which may
            // skip it under the current selection; the altar loop above runs for every selection.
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
            checks += suite("skill bounds", () -> SkillBoundsSmoke.run(server), failures);
            checks += suite("skill usefulness", () -> SkillUsefulnessSmoke.run(server), failures);
            checks += suite("signature skills", () -> SignatureSmoke.run(server), failures);
            checks += suite("practical skills", () -> PracticalSkillsSmoke.run(server), failures);
            // Suites the report lists separately store their count in a local first and then add
            // it to the total; the rest are added straight in.
            skillRefinementChecks = suite("skill refinement", () -> SkillRefinementSmoke.run(server), failures);
            checks += skillRefinementChecks;
            cityChecks = suite("city quarter", () -> CityQuarterSmoke.run(server), failures);
            checks += cityChecks;
            doorChecks = suite("door kit", () -> DoorKitSmoke.run(server), failures);
            checks += doorChecks;
            scribeChecks = suite("scribe", () -> ScribeSmoke.run(server), failures);
            checks += scribeChecks;
            experienceChecks = suite("experience", () -> ExperienceSmoke.run(server), failures);
            checks += experienceChecks;
            checks += suite("structure grounding", () -> StructureGroundingSmoke.run(server), failures);
            checks += suite("landmark audit", () -> LandmarkCatalogueSmoke.run(server), failures);
            checks += suite("divine sites", () -> DivineSitesSmoke.run(server), failures);
            checks += suite("world systems", () -> WorldSystemsSmoke.run(server), failures);
            checks += suite("beyonder villages", () -> BeyonderVillageSmoke.run(server), failures);
            checks += suite("archive dungeons", () -> ArchiveDungeonSmoke.run(server), failures);
            checks += suite("native village life", () -> VillageLifeSmoke.run(server), failures);
            // native worldgen runs only when some selection is set, so a full run with an empty
            // property never includes it; since no preset or prefix names it, in practice it runs
            // only when given by name, alone or in a comma list.
            if (!System.getProperty("lotm.smoke.suite", "").isBlank()) {
                checks += suite("native worldgen", () -> NativeWorldgenSmoke.run(server), failures);
            }
            // ExpansionStructureSmoke is used twice: runSmallBranches here under its own suite
            // name, and run() near the end as "expanded structures", so each can be selected
            // separately.
            checks += suite("small organization structures", () -> ExpansionStructureSmoke.runSmallBranches(server), failures);
            checks += suite("enemy encounters", () -> EnemySmoke.run(server), failures);
            checks += suite("pathway bestiary", () -> BestiarySmoke.run(server), failures);
            checks += suite("mythic creatures", () -> MythicSmoke.run(server), failures);
            checks += suite("combat resonance", () -> CombatResonanceSmoke.run(server), failures);
            journalChecks = suite("journal refactor", () -> JournalRefactorSmoke.run(server), failures);
            checks += journalChecks;
            ceremonyChecks = suite("ritual ceremony", () -> RitualCeremonySmoke.run(server), failures);
            checks += ceremonyChecks;
            occultChecks = suite("occult", () -> OccultSmoke.run(server), failures);
            checks += occultChecks;
            divinationChecks = suite("divination", () -> DivinationSmoke.run(server), failures);
            checks += divinationChecks;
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
            creativeChecks = suite("creative catalogue", () -> CreativeContentSmoke.run(server), failures);
            checks += creativeChecks;
            // The spawn egg suite takes the overworld level rather than the server, as does the
            // wild powers suite further down.
            spawnEggChecks = suite("spawn eggs", () -> MobSpawnEggSmoke.run(world), failures);
            checks += spawnEggChecks;
            brokerTradeChecks = suite("broker trade", () -> BrokerTradeSmoke.run(server), failures);
            checks += brokerTradeChecks;
            brokerQuestChecks = suite("broker quests", () -> BrokerQuestSmoke.run(server), failures);
            checks += brokerQuestChecks;
            brokerServiceChecks = suite("broker services", () -> BrokerServiceSmoke.run(server), failures);
            checks += brokerServiceChecks;
            wildEntityChecks = suite("wild entity", () -> WildBeyonderEntitySmoke.run(server), failures);
            checks += wildEntityChecks;
            wildWorldChecks = suite("wild world", () -> WildBeyonderWorldSmoke.run(server), failures);
            checks += wildWorldChecks;
            checks += suite("beyonder ai", () -> BeyonderAiSmoke.run(server), failures);
            wildPowerChecks = suite("wild powers", () -> WildBeyonderPowerSmoke.run(server.overworld()), failures);
            checks += wildPowerChecks;
            actionPresentationChecks = suite("action presentation", () -> SkillActionSmoke.run(server), failures);
            checks += actionPresentationChecks;
            checks += suite("crimson moon", () -> CrimsonMoonSmoke.run(server), failures);
            feedbackChecks = suite("skill feedback", () -> SkillFeedbackSmoke.run(server), failures);
            checks += feedbackChecks;
            checks += suite("potion inventory", () -> PotionAppearanceSmoke.run(server), failures);
            checks += suite("altar interactions", () -> AltarInteractionSmoke.run(server), failures);
            checks += suite("potion access", () -> PotionAccessSmoke.run(server), failures);
            gameplayChecks = suite("gameplay", () -> GameplaySmoke.run(server), failures);
            checks += gameplayChecks;
            freeSeerChecks = suite("free seer", () -> SeerWorldSmoke.run(server), failures);
            checks += freeSeerChecks;
            resourceChecks = suite("resources", () -> WorldResourceSmoke.run(server), failures);
            checks += resourceChecks;
            sourcePresentationChecks = suite("source presentation", () -> SourcePresentationSmoke.run(server), failures);
            checks += sourcePresentationChecks;
            clownChecks = suite("clown abilities", () -> ClownAbilitySmoke.run(server), failures);
            checks += clownChecks;
            worldExpansionChecks = suite("world expansion", () -> WorldExpansionSmoke.run(server), failures);
            checks += worldExpansionChecks;
            trialChecks = suite("clown ritual", () -> ClownTrialSmoke.run(server), failures);
            checks += trialChecks;
            magicianChecks = suite("magician abilities", () -> MagicianAbilitySmoke.run(server), failures);
            checks += magicianChecks;
            worldMagicianChecks = suite("magician world", () -> WorldMagicianSmoke.run(server), failures);
            checks += worldMagicianChecks;
            magicianTrialChecks = suite("magician ritual", () -> MagicianTrialSmoke.run(server), failures);
            checks += magicianTrialChecks;
            structureChecks = suite("imported structures", () -> StructureSmoke.run(server), failures);
            checks += structureChecks;
            mobIdentityChecks = suite("mob identity", () -> MobIdentitySmoke.run(server), failures);
            checks += mobIdentityChecks;
            advancementRitualChecks = suite("advancement rituals", () -> AdvancementRitualSmoke.run(server), failures);
            checks += advancementRitualChecks;
            checks += suite("ritual choices", () -> RitualChoicesSmoke.run(server), failures);
            checks += suite("simple gathering", () -> SimpleGatheringSmoke.run(server), failures);
            checks += suite("beyonder systems", () -> BeyonderSystemsSmoke.run(server), failures);
            expansionProgressionChecks = suite("expanded progression", () -> ExpansionProgressionSmoke.run(server), failures);
            checks += expansionProgressionChecks;
            expansionCreatureChecks = suite("expanded creatures", () -> ExpansionCreatureSmoke.run(server), failures);
            checks += expansionCreatureChecks;
            nativePilotChecks = suite("native pilot", () -> NativePilotSmoke.run(server), failures);
            checks += nativePilotChecks;
            creatureAnatomyChecks = suite("creature anatomy", () -> CreatureAnatomySmoke.run(server), failures);
            checks += creatureAnatomyChecks;
            checks += suite("lunar arts", () -> LunarSmoke.run(server), failures);
            checks += suite("laboratory arts", () -> LaboratorySmoke.run(server), failures);
            checks += suite("sanguine arts", () -> SanguineSmoke.run(server), failures);
            checks += suite("apothecary arts", () -> ApothecarySmoke.run(server), failures);
            checks += suite("beast bond", () -> MoonBondSmoke.run(server), failures);
            checks += suite("shepherd arts", () -> ShepherdSmoke.run(server), failures);
            checks += suite("body refuge", () -> BodyRefugeSmoke.run(server), failures);
            checks += suite("whisper arts", () -> WhisperArtsSmoke.run(server), failures);
            checks += suite("flesh arts", () -> FleshArtsSmoke.run(server), failures);
            checks += suite("shadow arts", () -> ShadowArtsSmoke.run(server), failures);
            checks += suite("error seizure", () -> ErrorSeizureSmoke.run(server), failures);
            checks += suite("beyonder appearance", () -> BeyonderAppearanceSmoke.run(server), failures);
            humanPresentationChecks = suite("human presentation", () -> HumanPresentationSmoke.run(server), failures);
            checks += humanPresentationChecks;
            sunPriestChecks = suite("solar priest", () -> SunPriestSmoke.run(server), failures);
            checks += sunPriestChecks;
            sunChecks = suite("solar powers", () -> SunSmoke.run(server), failures);
            checks += sunChecks;
            expansionSourceChecks = suite("expanded sources", () -> ExpansionSourceSmoke.run(server), failures);
            checks += expansionSourceChecks;
            expansionPowerChecks = suite("expanded powers", () -> ExpansionPowerSmoke.run(server), failures);
            checks += expansionPowerChecks;
            sequenceNineChecks = suite("sequence nine", () -> SequenceNineSmoke.run(server), failures);
            checks += sequenceNineChecks;
            werewolfChecks = suite("werewolf", () -> WerewolfSmoke.run(server), failures);
            checks += werewolfChecks;
            journeyChecks = suite("expansion journey", () -> ExpansionJourneySmoke.run(server), failures);
            checks += journeyChecks;
            expansionStructureChecks = suite("expanded structures", () -> ExpansionStructureSmoke.run(server), failures);
            checks += expansionStructureChecks;
            landmarkEcologyChecks = suite("landmark ecology", () -> LandmarkEcologySmoke.run(server), failures);
            checks += landmarkEcologyChecks;
            landmarkServiceChecks = suite("landmark services", () -> LandmarkServicesSmoke.run(server), failures);
            checks += landmarkServiceChecks;
            // Reached only if the altar loop passed; pass is true when no suite failed, which also
            // holds when the selection skipped every suite.
            pass = failures.isEmpty();
            // Failure texts are joined with "; "; an empty list gives an empty string.
            failure = String.join("; ", failures);
        } catch (Throwable error) {
            failure = error.toString();
            error.printStackTrace();
        }
        // The report is written whether the run passed, failed or was cut short, since this block
        // follows the try rather than sitting inside it.
        try {
            // A relative path, so the file lands in the server process's working directory.
            Path output = Path.of("lotm-smoke-result.json");
            JsonObject result = new JsonObject();
            result.addProperty("creative_catalogue_checks", creativeChecks);
            result.addProperty("spawn_egg_checks", spawnEggChecks);
            // checks includes every require() call made in the altar loop plus each suite's
            // returned count.
            result.addProperty("passed", pass);
            result.addProperty("checks", checks);
            result.addProperty("gameplay_checks", gameplayChecks);
            result.addProperty("resource_checks", resourceChecks);
            // Written as the constant; when the altar loop passed, the first require() confirmed
            // the catalogue has that many recipes.
            result.addProperty("recipes", 198);
            result.addProperty("catalog", Catalog.INSTANCE.fingerprint());
            result.addProperty("failure", failure);
            result.addProperty("scope", "Real NeoForge development dedicated server: registration, 198 altar recipes, mission markers, FakePlayer quest adapters and aura classification, source NBT persistence and renewal tick boundary. No visual client, connected-player harvesting, real network multiplayer or complete survival playthrough proof.");
            result.addProperty("clown_ability_checks", clownChecks);
            result.addProperty("clown_trial_checks", trialChecks);
            result.addProperty("world_expansion_checks", worldExpansionChecks);
            result.addProperty("magician_ability_checks", magicianChecks);
            result.addProperty("magician_trial_checks", magicianTrialChecks);
            result.addProperty("world_magician_checks", worldMagicianChecks);
            result.addProperty("scope", "Real NeoForge development dedicated server using controlled fixtures: 198 altar recipes, progression journeys, ability adapters, source persistence/renewal, native rituals, all landmark template decoding, full placement of Nomport and two cities, chunk checkpoint resume, landmark ecology, native contacts, trade access and physical formulas. No visual client, connected-player harvesting, real network multiplayer, natural structure incidence, all-seed placement or complete natural survival playthrough proof.");
            result.addProperty("structure_checks", structureChecks);
            result.addProperty("mob_identity_checks", mobIdentityChecks);
            result.addProperty("advancement_ritual_checks", advancementRitualChecks);
            result.addProperty("expansion_progression_checks", expansionProgressionChecks);
            result.addProperty("expansion_source_checks", expansionSourceChecks);
            result.addProperty("expansion_power_checks", expansionPowerChecks);
            result.addProperty("sun_priest_checks", sunPriestChecks);
            result.addProperty("sun_checks", sunChecks);
            result.addProperty("expansion_creature_checks", expansionCreatureChecks);
            result.addProperty("sequence_nine_checks", sequenceNineChecks);
            result.addProperty("expansion_structure_checks", expansionStructureChecks);
            result.addProperty("werewolf_checks", werewolfChecks);
            result.addProperty("expansion_journey_checks", journeyChecks);
            // The raw selection and the full_suite flag below let a reader tell a full run from a
            // filtered one; full_suite uses isEmpty, matching how suite() treats an empty
            // selection.
            result.addProperty("selected_suite", System.getProperty("lotm.smoke.suite", ""));
            result.addProperty("action_presentation_checks", actionPresentationChecks);
            result.addProperty("skill_feedback_checks", feedbackChecks);
            result.addProperty("free_seer_checks", freeSeerChecks);
            result.addProperty("landmark_ecology_checks", landmarkEcologyChecks);
            result.addProperty("landmark_service_checks", landmarkServiceChecks);
            result.addProperty("full_suite", System.getProperty("lotm.smoke.suite", "").isEmpty());
            result.addProperty("occult_checks", occultChecks);
            result.addProperty("divination_checks", divinationChecks);
            result.addProperty("ritual_ceremony_checks", ceremonyChecks);
            result.addProperty("experience_checks", experienceChecks);
            result.addProperty("skill_refinement_checks", skillRefinementChecks);
            result.addProperty("journal_refactor_checks", journalChecks);
            result.addProperty("scribe_checks", scribeChecks);
            result.addProperty("door_kit_checks", doorChecks);
            result.addProperty("city_quarter_checks", cityChecks);
            result.addProperty("native_pilot_checks", nativePilotChecks);
            result.addProperty("creature_anatomy_checks", creatureAnatomyChecks);
            result.addProperty("source_presentation_checks", sourcePresentationChecks);
            result.addProperty("human_presentation_checks", humanPresentationChecks);
            // The JVM's maximum heap size at report time, from Runtime.maxMemory(), recorded
            // alongside the results.
            result.addProperty("fixture_max_heap_bytes", Runtime.getRuntime().maxMemory());
            result.addProperty("wild_entity_checks", wildEntityChecks);
            result.addProperty("wild_world_checks", wildWorldChecks);
            result.addProperty("wild_power_checks", wildPowerChecks);
            result.addProperty("broker_trade_checks", brokerTradeChecks);
            result.addProperty("broker_quest_checks", brokerQuestChecks);
            result.addProperty("broker_service_checks", brokerServiceChecks);
            // Writes the whole object as one compact JSON text in UTF-8; Files.writeString creates
            // the file or truncates an existing one.
            Files.writeString(output, result.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops the server once the report is written, whatever the outcome; the argument false
        // means the call does not wait for the server thread to finish.
        server.halt(false);
    }
}
