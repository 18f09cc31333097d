/*
 * Routes each per-player ability action of the revamp system to a long list of static module
 * classes. Cast and secondary hand an ability id to the modules in a fixed order until one claims
 * it. Tick advances each module once, and cancel and clear tear their state down. The queries busy
 * and sustained OR together each module's own report. Context snapshots the player's epoch and
 * dimension so that a later valid call can tell whether either has changed. Cast and secondary
 * return false only for ids this system does not own, so other handlers can still try those ids.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;

import java.io.IOException;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

public final class RevampRuntime {
    /**
     * Immutable snapshot of a player taken at capture time: the state epoch, the dimension
     * identifier as a string, and the last-hurt-by-mob timestamp.
     */
    public record Context(long epoch, String dimension, int hurt) {
        /**
         * Reads all three values from the live player at once, so later changes to the player do
         * not alter the record.
         */
        public static Context capture(ServerPlayer player) { return new Context(PlayerService.state(player).epoch(), player.level().dimension().identifier().toString(), player.getLastHurtByMobTimestamp()); }
        /**
         * True only when RevampSupport still reports the player usable and both the epoch and the
         * dimension string match the snapshot; hurt is not part of this test. For example, a
         * snapshot taken at epoch 7 fails once the state reports epoch 8, even in the same
         * dimension.
         */
        public boolean valid(ServerPlayer player) { return RevampSupport.usable(player) && epoch == PlayerService.state(player).epoch() && dimension.equals(player.level().dimension().identifier().toString()); }
    }

    /**
     * Short-circuit OR: evaluation stops at the first module that reports busy, so no later busy
     * check is called. A module that gains its own busy state must be added here, or this method
     * will not see it.
     */
    public static boolean busy(ServerPlayer player) { return CorpseServants.busy(player) || InfectedControl.busy(player) || LunarArts.busy(player) || LaboratoryArts.busy(player) || SanguineArts.busy(player) || ApothecaryArts.busy(player) || MoonBond.busy(player) || ShepherdArts.busy(player) || BodyRefuge.busy(player) || WhisperArts.busy(player) || FleshArts.busy(player) || ShadowArts.busy(player) || ErrorSeizure.busy(player) || SoulHosting.busy(player) || NightmareArts.busy(player) || Gatekeepers.busy(player) || Necromancy.busy(player) || FuneralArts.busy(player) || WitchArts.busy(player) || SilkenArts.busy(player) || DeckArts.busy(player) || CoastalNavigation.busy(player) || CovertArts.busy(player) || SeaArts.busy(player) || SeaTempest.busy(player) || DawnArts.busy(player) || DawnGuardian.busy(player) || Pyromancy.busy(player) || WarpathTactics.busy(player) || SolarArts.busy(player) || InvestigationArts.busy(player) || PaperCraft.busy(player) || ScholarResearch.busy(player) || StellarArts.busy(player) || MagicianArts.busy(player) || MentalPowers.busy(player) || InscribedArts.busy(player) || BehaviorPowers.busy(player) || ErrorArts.busy(player) || PhysicalTools.busy(player) || DoorArcana.busy(player) || HermitArts.busy(player) || LiturgyPowers.busy(player) || HuntNocturne.busy(player) || MartialPowers.busy(player) || MovementPowers.busy(player) || MinorTricks.busy(player) || NotarialRuntime.busy(player) || DoorPassages.busy(player) || RevampPacts.busy(player) || TravellerDoors.busy(player) || RevampBodies.busy(player) || RevampTransfers.busy(player) || RevampLaw.busy(player)
            || UndyingArts.busy(player) || CataclysmArts.busy(player) || BlackKnightArts.busy(player) || ManipulatorArts.busy(player) || NightwatcherArts.busy(player) || ProphetArts.busy(player) || SecretsSorcerer.busy(player) || ParasiteArts.busy(player) || FieldArts.busy(player) || EmperorArts.busy(player) || JusticeArts.busy(player) || FortuneInsight.busy(player); }
    /**
     * Broader than busy. It includes RevampRuntime.busy itself, so any busy player is also
     * sustained, and it adds DistortionBarrier.active, ArtifactWorkshop.busy and
     * MovementPowers.busy alongside the other modules' sustained checks. Like busy, it stops at
     * the first true term.
     */
    public static boolean sustained(ServerPlayer player) { return DistortionBarrier.active(player) || InfectedControl.sustained(player) || LunarArts.sustained(player) || LaboratoryArts.sustained(player) || SanguineArts.sustained(player) || ApothecaryArts.sustained(player) || MoonBond.sustained(player) || ShepherdArts.sustained(player) || BodyRefuge.sustained(player) || WhisperArts.sustained(player) || FleshArts.sustained(player) || ShadowArts.sustained(player) || ErrorSeizure.sustained(player) || SoulHosting.sustained(player) || NightmareArts.sustained(player) || Gatekeepers.sustained(player) || Necromancy.sustained(player) || FuneralArts.sustained(player) || WitchArts.sustained(player) || SilkenArts.sustained(player) || DeckArts.sustained(player) || CoastalNavigation.sustained(player) || CovertArts.sustained(player) || SeaArts.sustained(player) || SeaTempest.sustained(player) || DawnArts.sustained(player) || DawnGuardian.sustained(player) || Pyromancy.sustained(player) || WarpathTactics.sustained(player) || SolarArts.sustained(player) || InvestigationArts.sustained(player) || PaperCraft.sustained(player) || FoolStage.sustained(player) || ScholarResearch.sustained(player) || StellarArts.sustained(player) || MagicianArts.sustained(player) || MentalPowers.sustained(player) || InscribedArts.sustained(player) || BehaviorPowers.sustained(player) || ErrorArts.sustained(player) || DoorArcana.sustained(player) || HermitArts.sustained(player) || LiturgyPowers.sustained(player) || HuntNocturne.sustained(player) || MartialPowers.sustained(player) || PerceptionPowers.sustained(player) || MovementPowers.busy(player) || MinorTricks.sustained(player) || NotarialRuntime.sustained(player) || DoorPassages.sustained(player) || ArtifactWorkshop.busy(player) || TravellerDoors.sustained(player) || RevampRuntime.busy(player) || RevampBodies.sustained(player)
            || FieldArts.sustained(player) || EmperorArts.sustained(player) || JusticeArts.sustained(player) || FortuneInsight.sustained(player); }

    /**
     * Returns false only when no early handler claims the id and RevampModules has no entry for
     * it. Every other path, including refusals and storage failures, returns true, so the caller
     * treats the id as handled.
     */
    public static boolean cast(ServerPlayer player, String id) {
        // These handlers run before the registration check below, so they can own ids that
        // RevampModules does not know. The first one to return true wins, and the rest are not
        // called.
        if (SurfacePortals.cast(player, id) || BiologicalLab.cast(player, id) || LearnedImitation.cast(player, id) || FortuneActs.cast(player, id) || CorpseServants.cast(player, id) || RevampLaw.cast(player, id) || DistortionBarrier.cast(player, id) || SurfaceThreads.cast(player, id)) return true;
        if (InfectedControl.cast(player, id)) return true;
        // While the body refuge is closed, every id is consumed here. Only the refuge id asks to
        // exit, any other id just gets the unavailable message, and no later module can act.
        if (BodyRefuge.closed(player)) { if (id.equals("revamp_hanged_man_refugio")) BodyRefuge.requestExit(player); else RevampSupport.tell(player, "unavailable"); return true; }
        // The Sequence 4 arts own ids that RevampModules does not register.
        if (UndyingArts.cast(player, id) || CataclysmArts.cast(player, id) || CataclysmSong.cast(player, id) || BlackKnightArts.cast(player, id) || ManipulatorArts.cast(player, id) || NightwatcherArts.cast(player, id) || ProphetArts.cast(player, id) || SecretsSorcerer.cast(player, id) || BizarroMarionettes.cast(player, id) || IronBloodedKnight.cast(player, id) || SunDemigod.cast(player, id) || ParasiteArts.cast(player, id)) return true;
        // Ids unknown to RevampModules stop here with false; everything after this line runs only
        // for registered ids.
        if (RevampModules.get(id) == null) return false;
        if (LunarArts.cast(player, id) || LaboratoryArts.cast(player, id) || SanguineArts.cast(player, id) || ApothecaryArts.cast(player, id) || MoonBond.cast(player, id) || ShepherdArts.cast(player, id)) return true;
        if (BodyRefuge.cast(player, id)) return true;
        // Divination has its own gate: the player must be usable, have acquired the id, not be
        // channeling, and not be blocked by transfers or law. Any failure gives the single
        // unavailable message; otherwise the divination screen opens, and no cost is spent in this
        // branch.
        if (id.equals("revamp_fool_adivinhacao")) {
            if (!RevampSupport.usable(player) || !RevampModules.acquired(PlayerService.state(player), id) || PlayerService.channeling(player) || RevampTransfers.blocked(player, id) || RevampLaw.blocks(player, id)) RevampSupport.tell(player, "unavailable"); else Divination.open(player, id);
            return true;
        }
        // Order matters in these chains: if two modules would both claim an id, the earlier one
        // wins and the later one is never called.
        if (WhisperArts.cast(player, id) || FleshArts.cast(player, id) || ShadowArts.cast(player, id) || ErrorSeizure.cast(player, id) || SoulHosting.cast(player, id) || NightmareArts.cast(player, id) || Gatekeepers.cast(player, id) || Necromancy.cast(player, id) || FuneralArts.cast(player, id) || WitchArts.cast(player, id) || SilkenArts.cast(player, id) || DeckArts.cast(player, id) || CoastalNavigation.cast(player, id) || CovertArts.cast(player, id) || SeaArts.cast(player, id) || SeaTempest.cast(player, id) || DawnArts.cast(player, id) || DawnGuardian.cast(player, id) || Pyromancy.cast(player, id) || WarpathTactics.cast(player, id) || SolarArts.cast(player, id) || InvestigationArts.cast(player, id) || PaperCraft.cast(player, id) || FoolStage.cast(player, id)) return true;
        if (CounterRepertoire.cast(player, id) || StellarArts.cast(player, id) || MagicianArts.cast(player, id) || MentalPowers.cast(player, id) || InscribedArts.cast(player, id) || BehaviorPowers.cast(player, id) || ErrorArts.cast(player, id)) return true;
        if (FieldArts.cast(player, id) || EmperorArts.cast(player, id) || JusticeArts.cast(player, id) || FortuneInsight.cast(player, id)) return true;
        if (DoorArcana.cast(player, id) || HermitArts.cast(player, id) || LiturgyPowers.cast(player, id) || HuntNocturne.cast(player, id) || MartialPowers.cast(player, id) || PerceptionPowers.cast(player, id) || MovementPowers.cast(player, id) || MinorTricks.cast(player, id)) return true;
        if (NotarialRuntime.cast(player, id) || DoorPassages.cast(player, id)) return true;
        if (TravellerDoors.cast(player, id)) return true;
        if (SolarDocuments.cast(player, id)) return true;
        // The forge opens the artifact workshop directly and skips the usable, acquired and
        // channeling checks that the generic path below applies.
        if (id.equals("revamp_paragon_forja")) { ArtifactWorkshop.open(player); return true; }
        // Generic path for registered ids that no module claimed. Any IOException thrown inside
        // ends with the storage message, and every step after the throwing call is skipped.
        try {
            // An id tied to an active body or transfer first undoes it and stops, so a second use
            // turns it off before any check or cost.
            if (RevampBodies.exitIfActive(player, id) || RevampTransfers.returnIfActive(player, id)) return true;
            // These three failures share the generic unavailable message, while a law block below
            // gets its own law_blocked message.
            if (!RevampSupport.usable(player) || !RevampModules.acquired(PlayerService.state(player), id) || PlayerService.channeling(player)) { RevampSupport.tell(player, "unavailable"); return true; }
            if (RevampLaw.blocks(player, id)) { RevampSupport.tell(player, "law_blocked"); return true; }
            // Each prepare runs only while no denial has been found, so the first non-null message
            // skips the later preparations. The order is bodies, then transfers, then law.
            String denial = RevampBodies.prepare(player, id);
            if (denial == null) denial = RevampTransfers.prepare(player, id);
            if (denial == null) denial = RevampLaw.prepare(player, id);
            if (denial != null) { RevampSupport.tell(player, denial); return true; }
            // When evidence returns true, the cast ends before any cost is taken.
            if (RevampBodies.evidence(player, id)) return true;
            // The cost comes from RevampTransfers, so a transfer can change what this use charges.
            double cost = RevampTransfers.cost(player, id); CharacterState current = PlayerService.state(player);
            // A borrowed use is charged through spend with only the cost, while a normal use goes
            // through activation, which also takes the id. Both receive the same CharacterState
            // instance that is saved below.
            CharacterState.Result accepted = RevampTransfers.borrowUse(player, id) ? OccultService.spend(player, current, cost) : OccultService.activation(player, current, id, cost);
            // On refusal, the result's code is sent along with the denied message, and nothing is
            // saved or executed.
            if (!accepted.allowed()) { RevampSupport.tell(player, "denied", accepted.code()); return true; }
            // Saving comes before any execute call, so if save throws, none of the effects run.
            PlayerService.save(player, current); SkillFeedback.trackAccepted(player, id);
            // Effects run in the same bodies, transfers, law order as the prepare step, and the
            // fallback feedback comes after all three.
            RevampBodies.execute(player, id); RevampTransfers.execute(player, id); RevampLaw.execute(player, id);
            SkillFeedback.acceptedFallback(player, id);
        } catch (IOException failure) { RevampSupport.tell(player, "storage"); }
        return true;
    }

    /**
     * Handles the alternate use of an id. As with cast, false means only that the early handlers
     * did not claim the id and it is not registered; refusals return true, and the storage failure
     * is the only one that gives the player a message.
     */
    public static boolean secondary(ServerPlayer player, String id) {
        if (id.equals("revamp_morte_erguer")) { CorpseServants.list(player); return true; }
        if (id.equals("revamp_sol_pacto")) return SolarDocuments.cast(player, id);
        // Presents the player as holding shift while SurfaceThreads.cast runs, then restores the
        // earlier flag in finally, even if the call throws, so the player's real input state is
        // left as it was. The cast's own result is returned unchanged and can be false.
        if (id.equals("revamp_demonia_fios")) { boolean shift = player.isShiftKeyDown(); player.setShiftKeyDown(true); try { return SurfaceThreads.cast(player, id); } finally { player.setShiftKeyDown(shift); } }
        // Set.of builds an immutable two-element set on each call, and only these two ids go to
        // InfectedControl.
        if (Set.of("revamp_fool_persona", "revamp_fool_fios").contains(id)) { InfectedControl.secondary(player, id); return true; }
        // A closed or busy refuge takes every secondary id and cancels the refuge instead.
        if (BodyRefuge.closed(player) || BodyRefuge.busy(player)) { BodyRefuge.cancel(player); return true; }
        if (WhisperArts.exitSecondary(player, id)) return true;
        if (UndyingArts.secondary(player, id) || CataclysmArts.secondary(player, id) || BlackKnightArts.secondary(player, id) || ManipulatorArts.secondary(player, id) || NightwatcherArts.secondary(player, id) || ProphetArts.secondary(player, id) || SecretsSorcerer.secondary(player, id) || IronBloodedKnight.secondary(player, id) || ParasiteArts.secondary(player, id)) return true;
        if (RevampModules.get(id) == null) return false;
        // While StellarArts is viewing, the hermit eye id goes only to StellarArts; otherwise it
        // falls through to the broadcast below.
        if (id.equals("revamp_hermit_olho") && StellarArts.viewing(player)) { StellarArts.secondary(player, id); return true; }
        try {
            // Failing any gate returns true without a message, unlike cast, which tells the
            // player.
            if (!RevampSupport.usable(player) || !RevampModules.acquired(PlayerService.state(player), id) || PlayerService.channeling(player)) return true;
            // Each module is called as a plain statement, so all of them receive the id whatever
            // the earlier ones did. Only an IOException from one of them stops the later calls.
            LunarArts.secondary(player, id); LaboratoryArts.secondary(player, id); SanguineArts.secondary(player, id); ApothecaryArts.secondary(player, id); MoonBond.secondary(player, id); ShepherdArts.secondary(player, id); WhisperArts.secondary(player, id); FleshArts.secondary(player, id); ShadowArts.secondary(player, id); ErrorSeizure.secondary(player, id); SoulHosting.secondary(player, id); NightmareArts.secondary(player, id); Gatekeepers.secondary(player, id); Necromancy.secondary(player, id); FuneralArts.secondary(player, id); WitchArts.secondary(player, id); SilkenArts.secondary(player, id); DeckArts.secondary(player, id); CoastalNavigation.secondary(player, id); CovertArts.secondary(player, id); SeaArts.secondary(player, id); SeaTempest.secondary(player, id); DawnArts.secondary(player, id); DawnGuardian.secondary(player, id); Pyromancy.secondary(player, id); WarpathTactics.secondary(player, id); SolarArts.secondary(player, id); InvestigationArts.secondary(player, id); PaperCraft.secondary(player, id); FoolStage.secondary(player, id); CounterRepertoire.secondary(player, id); StellarArts.secondary(player, id);
            MagicianArts.secondary(player, id); MentalPowers.secondary(player, id); InscribedArts.secondary(player, id); BehaviorPowers.secondary(player, id); ErrorArts.secondary(player, id); DoorArcana.secondary(player, id); HermitArts.secondary(player, id); LiturgyPowers.secondary(player, id); HuntNocturne.secondary(player, id); MartialPowers.secondary(player, id); MinorTricks.secondary(player, id); NotarialRuntime.secondary(player, id); RevampBodies.secondary(player, id); RevampTransfers.secondary(player, id); RevampLaw.secondary(player, id); RevampPacts.secondary(player, id);
        } catch (IOException e) { RevampSupport.tell(player, "storage"); }
        return true;
    }

    /**
     * Advances every module once per call in a fixed order. An IOException from any tick skips the
     * remaining ticks for this call; cancel then tears down all module state, and the player gets
     * the storage message.
     */
    public static void tick(ServerPlayer player) {
        try {
            LearnedImitation.tick(player); FortuneActs.tick(player); CorpseServants.tick(player); TidalArts.tick(player); DistortionBarrier.tick(player); SurfaceThreads.tick(player); InfectedControl.tick(player); LunarArts.tick(player); LaboratoryArts.tick(player); SanguineArts.tick(player); ApothecaryArts.tick(player); MoonBond.tick(player); ShepherdArts.tick(player); BodyRefuge.tick(player); WhisperArts.tick(player); FleshArts.tick(player); ShadowArts.tick(player); ErrorSeizure.tick(player); SoulHosting.tick(player); NightmareArts.tick(player); Gatekeepers.tick(player); Necromancy.tick(player); FuneralArts.tick(player); WitchArts.tick(player); SilkenArts.tick(player); DeckArts.tick(player); CoastalNavigation.tick(player); CovertArts.tick(player); SeaArts.tick(player); SeaTempest.tick(player); DawnArts.tick(player); DawnGuardian.tick(player); Pyromancy.tick(player); WarpathTactics.tick(player); SolarArts.tick(player); InvestigationArts.tick(player); FoolStage.tick(player); PaperCraft.tick(player); ScholarResearch.tick(player); StellarArts.tick(player); MagicianArts.tick(player); MentalPowers.tick(player); InscribedArts.tick(player); BehaviorPowers.tick(player); ErrorArts.tick(player); DoorArcana.tick(player); HermitArts.tick(player); LiturgyPowers.tick(player); HuntNocturne.tick(player); MartialPowers.tick(player); PerceptionPowers.tick(player); MovementPowers.tick(player); MinorTricks.tick(player); RevampBodies.tick(player); RevampTransfers.tick(player); RevampLaw.tick(player);
            UndyingArts.tick(player); CataclysmArts.tick(player); BlackKnightArts.tick(player); ManipulatorArts.tick(player); NightwatcherArts.tick(player); ProphetArts.tick(player); BizarroMarionettes.tick(player); IronBloodedKnight.tick(player); SunDemigod.tick(player); ParasiteArts.tick(player); FieldArts.tick(player); EmperorArts.tick(player); JusticeArts.tick(player); FortuneInsight.tick(player);
        } catch (IOException e) { cancel(player); RevampSupport.tell(player, "storage"); }
    }

    /**
     * Interrupts in-flight work across the modules and ends with CastingFocus. The hook names
     * differ by module (clear, cancel, leave, cancelPreparation), and the calls run in sequence.
     * Notarial work is both cancelled and marked interrupted, and transfers are cleared before the
     * loan is returned. No IOException can escape, because this method declares none.
     */
    public static void cancel(ServerPlayer player) { SurfacePortals.clear(player); LearnedImitation.clear(player); FortuneActs.clear(player); CorpseServants.cancel(player); TidalArts.cancel(player); SurfaceThreads.cancelPlacement(player); InteractionMenus.clear(player); DistortionBarrier.clear(player); InfectedControl.cancel(player); LunarArts.cancel(player); LaboratoryArts.cancel(player); SanguineArts.cancel(player); ApothecaryArts.cancel(player); MoonBond.cancel(player); ShepherdArts.cancel(player); BodyRefuge.cancel(player); WhisperArts.cancel(player); FleshArts.cancel(player); ShadowArts.cancel(player); ErrorSeizure.cancel(player); SoulHosting.cancel(player); NightmareArts.cancel(player); Gatekeepers.cancel(player); Necromancy.cancel(player); FuneralArts.cancel(player); WitchArts.cancel(player); SilkenArts.cancel(player); DeckArts.cancel(player); CoastalNavigation.cancel(player); CovertArts.cancel(player); SeaArts.cancel(player); SeaTempest.cancel(player); DawnArts.cancel(player); DawnGuardian.cancel(player); Pyromancy.cancel(player); WarpathTactics.cancel(player); SolarArts.cancel(player); InvestigationArts.cancel(player); PaperCraft.clear(player); FoolStage.clear(player); ScholarResearch.cancel(player); StellarArts.clear(player); MagicianArts.clear(player); MentalPowers.cancel(player); InscribedArts.cancel(player); BehaviorPowers.cancel(player); ErrorArts.cancel(player); PhysicalTools.cancel(player); DoorArcana.cancel(player); HermitArts.cancel(player); LiturgyPowers.cancel(player); HuntNocturne.cancel(player); MartialPowers.cancel(player); PerceptionPowers.leave(player); MovementPowers.clear(player); MinorTricks.leave(player); NotarialRuntime.cancelPreparation(player); NotarialRuntime.interrupted(player); DoorPassages.leave(player); RevampPacts.cancelPreparation(player); TravellerDoors.cancelPreparation(player); RevampBodies.clear(player); RevampTransfers.clear(player); RevampTransfers.returnLoan(player); RevampLaw.clear(player); UndyingArts.cancel(player); CataclysmArts.cancel(player); BlackKnightArts.cancel(player); ManipulatorArts.cancel(player); NightwatcherArts.cancel(player); ProphetArts.cancel(player); SecretsSorcerer.cancel(player); ParasiteArts.cancel(player); FieldArts.cancel(player); EmperorArts.cancel(player); JusticeArts.cancel(player); FortuneInsight.cancel(player); CastingFocus.clear(player); }
    /**
     * Fullest reset: module clear calls run first, then cancel, then RevampStorage.clear last, so
     * storage is dropped only after every module has been cleared and cancelled.
     */
    public static void clear(ServerPlayer player) { SurfaceThreads.clear(player); InfectedControl.clear(player); LunarArts.clear(player); LaboratoryArts.clear(player); SanguineArts.clear(player); ApothecaryArts.clear(player); MoonBond.clear(player); ShepherdArts.clear(player); BodyRefuge.clear(player); WhisperArts.clear(player); FleshArts.clear(player); ShadowArts.clear(player); ErrorSeizure.clear(player); SoulHosting.clear(player); NightmareArts.clear(player); Gatekeepers.clear(player); Necromancy.clear(player); FuneralArts.clear(player); WitchArts.clear(player); SilkenArts.clear(player); DeckArts.clear(player); CoastalNavigation.clear(player); CovertArts.clear(player); SeaArts.clear(player); SeaTempest.clear(player); DawnArts.clear(player); DawnGuardian.clear(player); Pyromancy.clear(player); WarpathTactics.clear(player); SolarArts.clear(player); InvestigationArts.clear(player); ScholarResearch.clear(player); CounterRepertoire.clear(player); StellarArts.clear(player); MagicianArts.clear(player); MentalPowers.clear(player); InscribedArts.clear(player); BehaviorPowers.clear(player); ErrorArts.clear(player); DoorArcana.clear(player); HermitArts.clear(player); LiturgyPowers.clear(player); HuntNocturne.clear(player); MartialPowers.clear(player); PerceptionPowers.clear(player); NotarialRuntime.leave(player); DoorPassages.leave(player); RevampPacts.leave(player); TravellerDoors.leave(player); UndyingArts.clear(player); CataclysmArts.clear(player); BlackKnightArts.clear(player); NightwatcherArts.clear(player); ProphetArts.clear(player); SecretsSorcerer.clear(player); BizarroMarionettes.clear(player); IronBloodedKnight.clear(player); SunDemigod.clear(player); FieldArts.clear(player); EmperorArts.clear(player); JusticeArts.clear(player); FortuneInsight.clear(player); cancel(player); RevampStorage.clear(player); }
    /**
     * The class has only static members, and the private constructor prevents instances.
     */
    private RevampRuntime() {}
}
