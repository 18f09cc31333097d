/*
 * Runs the server side of a player's mod character. It reads and writes the character state stored
 * as JSON on the player, checks and applies potion drinking through one ingestion journal per
 * server, routes client action packets to the ability, ritual and occult modules, and sends a full
 * JSON snapshot back through sync. Most changing paths follow one order: state(p) parses the
 * stored JSON, the result is changed, save writes it back and reconciles attributes, and sync
 * rebuilds the client view. Tick and event handlers drive spirituality regeneration, journal
 * recovery at login, cleanup at logout and respawn, and death handling that waits until the next
 * server tick.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.artifact.ArtifactWorkshop;
import br.com.dalnoren.domain.ActingProgress;
import br.com.dalnoren.domain.AuraFamily;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.MindProgression;
import br.com.dalnoren.domain.ProgressionPolicy;
import br.com.dalnoren.domain.WorldAbilities;
import br.com.dalnoren.item.BeyonderPotionItem;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultPolicy;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.AnalystPowers;
import br.com.dalnoren.powers.AuraDefinitions;
import br.com.dalnoren.powers.CombatOpportunities;
import br.com.dalnoren.powers.DoorPowers;
import br.com.dalnoren.powers.ExpandedMechanics;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.FacelessPowers;
import br.com.dalnoren.powers.GrazingPowers;
import br.com.dalnoren.powers.MadmanPowers;
import br.com.dalnoren.powers.MotherPowers;
import br.com.dalnoren.powers.PathwayCombat;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.PowerGrowth;
import br.com.dalnoren.powers.SanityCare;
import br.com.dalnoren.powers.ScribePowers;
import br.com.dalnoren.powers.SequenceNinePowers;
import br.com.dalnoren.powers.SignatureDefinitions;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.powers.SkillMetrics;
import br.com.dalnoren.powers.SkillRevisions;
import br.com.dalnoren.powers.SustainedAuras;
import br.com.dalnoren.powers.WerewolfPowers;
import br.com.dalnoren.progression.ExpansionActingServer;
import br.com.dalnoren.revamp.BiologicalLab;
import br.com.dalnoren.revamp.BizarroAbilities;
import br.com.dalnoren.revamp.BlackKnightAbilities;
import br.com.dalnoren.revamp.BodyRefuge;
import br.com.dalnoren.revamp.CataclysmAbilities;
import br.com.dalnoren.revamp.CataclysmArts;
import br.com.dalnoren.revamp.CorpseServants;
import br.com.dalnoren.revamp.CovertArts;
import br.com.dalnoren.revamp.DeckArts;
import br.com.dalnoren.revamp.DemigodAbilities;
import br.com.dalnoren.revamp.DoorArcana;
import br.com.dalnoren.revamp.DoorPassages;
import br.com.dalnoren.revamp.ErrorArts;
import br.com.dalnoren.revamp.FleshArts;
import br.com.dalnoren.revamp.FuneralArts;
import br.com.dalnoren.revamp.HermitArts;
import br.com.dalnoren.revamp.HuntNocturne;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.InscribedArts;
import br.com.dalnoren.revamp.IronBloodedAbilities;
import br.com.dalnoren.revamp.LiturgyPowers;
import br.com.dalnoren.revamp.MagicianArts;
import br.com.dalnoren.revamp.ManipulatorAbilities;
import br.com.dalnoren.revamp.MartialPowers;
import br.com.dalnoren.revamp.MentalPowers;
import br.com.dalnoren.revamp.MindDragon;
import br.com.dalnoren.revamp.MinorTricks;
import br.com.dalnoren.revamp.MovementPowers;
import br.com.dalnoren.revamp.NightWolf;
import br.com.dalnoren.revamp.NightwatcherAbilities;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.revamp.PaperCraft;
import br.com.dalnoren.revamp.ParasiteAbilities;
import br.com.dalnoren.revamp.ProphetAbilities;
import br.com.dalnoren.revamp.Pyromancy;
import br.com.dalnoren.revamp.RevampBodies;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampPacts;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.RevampStorage;
import br.com.dalnoren.revamp.RevampSupport;
import br.com.dalnoren.revamp.RevampTransfers;
import br.com.dalnoren.revamp.SeaArts;
import br.com.dalnoren.revamp.SeaTempest;
import br.com.dalnoren.revamp.SecretsAbilities;
import br.com.dalnoren.revamp.ShadowArts;
import br.com.dalnoren.revamp.ShepherdArts;
import br.com.dalnoren.revamp.SilkenArts;
import br.com.dalnoren.revamp.SolarArts;
import br.com.dalnoren.revamp.SunDemigod;
import br.com.dalnoren.revamp.TravellerDoors;
import br.com.dalnoren.revamp.UndyingAbilities;
import br.com.dalnoren.revamp.UndyingArts;
import br.com.dalnoren.revamp.WhisperArts;
import br.com.dalnoren.revamp.WitchArts;
import br.com.dalnoren.server.sun.SunPowerDefinitions;
import br.com.dalnoren.server.sun.SunPowers;
import br.com.dalnoren.tutorial.TutorialBookService;
import br.com.dalnoren.world.CrimsonMoon;
import br.com.dalnoren.world.WorldService;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PlayerService {
    public static final String VISION="fool_9_visao_espiritual";
    /**
     * Union of the id sets that each ability module reports, built once when the class loads; ids
     * present in several sets appear once. castId refuses any id outside it with a "not
     * implemented" message, and sync sends membership as each ability row's "implemented" flag.
     */
    public static final Set<String> IMPLEMENTED=Stream.of(FoolAbilities.implemented(),ClownAbilities.implemented(),
            MagicianAbilities.implemented(),ExpansionPowers.implemented(),SunPowers.implemented(),
            RevampModules.ids(),NightwatcherAbilities.ids(),ManipulatorAbilities.ids(),BizarroAbilities.ids(),
            ParasiteAbilities.ids(),SecretsAbilities.ids(),DemigodAbilities.ids(),CataclysmAbilities.ids(),
            ProphetAbilities.ids(),BlackKnightAbilities.ids(),UndyingAbilities.ids(),IronBloodedAbilities.ids())
            .flatMap(Set::stream).collect(Collectors.toUnmodifiableSet());
    /**
     * Shared Gson that sync uses to turn bindings, combat details, acting counters and
     * requirements into JSON trees.
     */
    private static final Gson JSON=new Gson();
    /**
     * One journal per server, created on first use; weak keys let a server's entry go once nothing
     * else references that server.
     */
    private static final Map<MinecraftServer,IngestionJournal> JOURNALS=new WeakHashMap<>();
    /**
     * window is overworld game time divided by 20; count is how many actions were accepted in that
     * window.
     */
    private record Rate(long window,int count){}
    /**
     * Per-player rate state for action packets; logout removes the entry.
     */
    private static final Map<UUID,Rate> RATES=new HashMap<>();
    /**
     * Bestiary page each player last chose; login and logout both remove it, so a new session
     * starts at page 0.
     */
    private static final Map<UUID,Integer> BESTIARY_PAGES=new HashMap<>();
    /**
     * Deaths seen by died and waiting for finishDeaths; a second death of the same player before
     * the next server tick replaces the first entry.
     */
    private static final Map<UUID,LivingDeathEvent> PENDING_DEATHS=new HashMap<>();

    /**
     * Parses the stored JSON on every call, so changes to the returned state last only once they
     * are passed to save.
     */
    public static CharacterState state(ServerPlayer p){ return CharacterState.fromJson(p.getData(LotmMod.CHARACTER)); }
    public static void save(ServerPlayer p,CharacterState s){
        // The stored JSON is checked for a "death_" (or "mother_") sequence before it is
        // overwritten, so FuneralArts.lostPath (or BiologicalLab.lostPath) runs only when that
        // sequence is being replaced. This check must stay ahead of setData, because afterwards
        // the old value is gone.
        if(!s.sequenceId().startsWith("death_") && p.getData(LotmMod.CHARACTER).contains("\"sequenceId\":\"death_")) FuneralArts.lostPath(p);
        if(!s.sequenceId().startsWith("mother_") && p.getData(LotmMod.CHARACTER).contains("\"sequenceId\":\"mother_")) BiologicalLab.lostPath(p);
        // Attributes are reconciled right after the write, so values such as max health already
        // match the new sequence when save returns; drink depends on this when it computes the
        // health gain.
        p.setData(LotmMod.CHARACTER,s.toJson()); SequenceAttributes.reconcile(p,s);
    }
    public static int bestiaryPage(ServerPlayer p){ return BESTIARY_PAGES.getOrDefault(p.getUUID(),0); }
    /**
     * All dimensions use the overworld clock, so rate windows and cooldown math give the same
     * "now" wherever the player stands.
     */
    private static long now(ServerPlayer p){return p.level().getServer().overworld().getGameTime();}
    private static IngestionJournal journal(ServerPlayer p) throws IOException{ return ingestionJournal(p.level().getServer()); }
    /**
     * The one journal of the server, shared by players and by the bodies that digest potions, so a
     * bottle is consumed only once whoever drinks it.
     */
    public static IngestionJournal ingestionJournal(MinecraftServer s) throws IOException{
        // The journal file sits at lotm/ingestions.jsonl under the world root and is opened when
        // it is first requested.
        IngestionJournal j=JOURNALS.get(s);
        if(j==null){
            j=new IngestionJournal(s.getWorldPath(LevelResource.ROOT)
                    .resolve("lotm/ingestions.jsonl"));
            JOURNALS.put(s,j);
        }
        return j;
    }
    /**
     * Replays journal data over the stored character at login. If the journal holds a checkpoint
     * and the player's stored checkpoint marker differs, the latest receipt's after-state is
     * written and the marker is updated. Otherwise only a version-1 receipt whose epoch is newer
     * than the stored state is replayed. Example: stored epoch 4 with a receipt at epoch 5
     * replaces the state; a receipt at epoch 4 leaves it as it is.
     */
    static void recover(ServerPlayer p)throws IOException{
        var r=journal(p).latest(p.getUUID());
        // A player with no receipt has nothing to replay, so the checkpoint is not even read.
        if(r==null)return;
        var checkpoint=journal(p).latestCheckpoint(p.getUUID());
        if(!checkpoint.isEmpty()&&!p.getData(LotmMod.PROGRESSION_CHECKPOINT).equals(checkpoint)){
            save(p,CharacterState.fromJson(r.characterAfter()));
            p.setData(LotmMod.PROGRESSION_CHECKPOINT,checkpoint);
        }else if(r.version()==1&&r.epoch()>state(p).epoch()) save(p,CharacterState.fromJson(r.characterAfter()));
    }
    /**
     * The checkpoint is written to the journal before the state and the marker are stored. If the
     * journal write throws, neither changes, and afterwards the matching marker keeps recover from
     * replaying the older receipt.
     */
    public static void administrativeSave(ServerPlayer p,CharacterState s)throws IOException{
        var id=journal(p).checkpoint(p.getUUID(),s);
        save(p,s);
        p.setData(LotmMod.PROGRESSION_CHECKPOINT,id.toString());
    }
    static void seedBaselineJournalForSmoke(ServerPlayer p,List<CharacterState> baseline)
            throws IOException{
        // Works only when the lotm.smoke system property is true; otherwise it throws before
        // touching the journal.
        if(!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Baseline receipts require isolated smoke server");
        // Each baseline state gets a fresh random receipt id, so commit returning false here
        // cannot be a normal duplicate and is raised as an IOException.
        for(var state:baseline) if(!journal(p).commit(UUID.randomUUID(),p.getUUID(),state))
            throw new IOException("Synthetic baseline receipt unexpectedly duplicated");
    }
    /**
     * An empty sequence only shows the general hint. An unknown sequence id returns without any
     * message or sync. A known one marks its recipe's book as discovered and saves before the
     * message is sent.
     */
    public static void readBook(ServerPlayer p,String sequence){
        CharacterState s=state(p);String message="Use R para consultar status, habilidades, fórmulas, atuação e rituais.";
        if(!sequence.isEmpty()){
            Catalog.Sequence seq=Catalog.INSTANCE.sequence(sequence);
            if(seq==null)return;
            var recipe=Catalog.INSTANCE.recipe(seq.recipeId());
            s.discoverBook(recipe.bookItemId());save(p,s);
            message="Fórmula registrada: "+seq.name()+". "+L10n.string("lotm.potion.book_optional");
        }
        p.sendOverlayMessage(L10n.component(message));
        sync(p,message);
    }

    private static boolean ritualSatisfied(ServerPlayer p,Catalog.Sequence target){
        // Sequences that need no ritual pass at once; the rest depend on AdvancementRituals for
        // the target id.
        if(!ProgressionPolicy.requiresRitual(target)) return true;
        return AdvancementRituals.satisfied(p,target.id());
    }
    public static boolean canDrink(ServerPlayer p,String id,boolean notify){return canDrink(p,id,notify,false);}
    /**
     * A controlled real player advances only with its own consent (/lotm_body_progression allow).
     */
    public static boolean canConsume(ServerPlayer p,String id,boolean notify){return (InfectedControl.controller(p)==null||p.getPersistentData().getBooleanOr("lotm_body_progression_consent",false))&&canDrink(p,id,notify,true);}
    /**
     * Returns 0 for an unknown target or for a player with no current sequence. Otherwise the cost
     * comes from the current acting percent and whether the ritual is satisfied; drink treats a
     * result of 100 or more as lethal.
     */
    public static double potionRisk(ServerPlayer p,String id){
        var c=state(p); var target=Catalog.INSTANCE.sequence(id);
        return target==null||c.currentSequence()==null?0:MindProgression.potionCost(c.actingPercent(),ritualSatisfied(p,target));
    }
    /**
     * Checks run in order: ritual migration, alive and not spectator, known id, readiness owner,
     * pending expansion rejection, then eligibility from the state. The first two failures return
     * false silently; later ones sync a reason only when notify is true.
     */
    private static boolean canDrink(ServerPlayer p,String id,boolean notify,boolean withRisk){
        AdvancementRituals.migrate(p);
        if(!p.isAlive()||p.isSpectator())return false;var target=Catalog.INSTANCE.sequence(id);
        if(target==null)return false;
        if(!ExpansionActingServer.validateReadinessOwner(p)){
            if(notify) sync(p,"A atuação desta aquisição não pôde ser validada. Dados preservados."); return false;
        }
        var pending=ExpansionReadiness.rejection(id);
        if(pending!=null){
            if(notify)sync(p,pending);return false;
        }
        // withRisk selects the risky eligibility rule used by consume; drink and canDrink(…,
        // notify) use the plain rule.
        var result=withRisk?state(p).eligibilityRisky(id,ritualSatisfied(p,target)):state(p).eligibility(id,ritualSatisfied(p,target));
        if(!result.allowed()&&notify)sync(p,explain(result.code()));
        return result.allowed();
    }
    public static boolean drink(ServerPlayer p,String id,ItemStack stack){return drink(p,id,stack,false);}
    public static boolean consume(ServerPlayer p,String id,ItemStack stack){return drink(p,id,stack,true);}
    private static boolean drink(ServerPlayer p,String id,ItemStack stack,boolean withRisk){
        // The stack must be a potion item whose own sequence id matches the requested id; anything
        // else is refused before any check or side effect.
        if(stack.isEmpty()||!(stack.getItem() instanceof BeyonderPotionItem item)||!item.sequenceId().equals(id))return false;
        // The risk is read from the stored state before ingest changes s below, so it reflects the
        // acting progress of the sequence being left.
        if(!canDrink(p,id,true,withRisk))return false;double risk=potionRisk(p,id);boolean lethal=risk>=100;
        // s is changed in memory only; nothing is stored until the journal has accepted the
        // receipt.
        var s=state(p);var result=withRisk?s.ingestRisky(id):s.ingest(id,ritualSatisfied(p,Catalog.INSTANCE.sequence(id)));
        if(!result.allowed())return false;
        // A stack without an identity gets a random UUID written onto it. Any later drink attempt
        // with that stack presents the same id, which the journal then refuses as a duplicate.
        String identity=stack.get(LotmMod.POTION_IDENTITY.get());
        if(identity==null){
            identity=UUID.randomUUID().toString();
            stack.set(LotmMod.POTION_IDENTITY.get(),identity);
        }
        final UUID potionId;
        // A malformed identity string refuses the drink before the journal or the state is
        // touched.
        try{ potionId=UUID.fromString(identity); }catch(IllegalArgumentException bad){
            sync(p,"Identidade da poção inválida."); return false;
        }
        try{
            // commit returns false when this potion id already has a receipt; the drink then ends
            // without saving.
            if(!journal(p).commit(potionId,p.getUUID(),s)){
                sync(p,"Esta poção já foi consumida; recibo duplicado recusado."); return false;
            }
            // The unguided flag is ignored for a lethal drink, so the lethal case keeps the full
            // strain of 100.
            boolean unguided=stack.getOrDefault(LotmMod.POTION_UNGUIDED.get(),false)&&!lethal;
            // unguided potions take a fixed 1-10 sanity cost derived from the potion identity
            if(unguided) risk=1+Math.floorMod(potionId.getMostSignificantBits()^potionId.getLeastSignificantBits(),10);
            if(risk>0){
                var occult=OccultService.state(p);
                // Strain is 100 when lethal, the fixed value when unguided, and otherwise the risk
                // capped at sanity minus 1 (never below 0). Example: risk 30 with sanity 12
                // strains 11. The amount strain returns is what the message shows, with one
                // decimal.
                double paid=occult.strain(lethal?100:unguided?risk:Math.min(risk,Math.max(0,occult.sanity-1)),OccultService.now(p));
                OccultService.save(p,occult);
                p.sendSystemMessage(Component.translatable(unguided?"lotm.potion.unguided_paid":"lotm.ritual.choices.risk_paid",
                    String.format(Locale.ROOT,"%.1f",paid)));
            }
            // The old maximum is taken before save because save reconciles attributes. Health
            // rises by any growth of the maximum, never falls, and stays within the new maximum.
            // Example: maximum 20 to 24 with health 15 gives 19.
            float previousMaximum=p.getMaxHealth();
            save(p,s);
            p.setHealth(Math.min(p.getMaxHealth(),p.getHealth()+Math.max(0f,p.getMaxHealth()-previousMaximum)));
            // After the new state is stored, each ability module's per-player state is cleared,
            // and the acting, mission and trial modules are told that the acquisition changed.
            CombatOpportunities.clear(p);
            FoolAbilities.clear(p.getUUID());
            ClownAbilities.clear(p.getUUID());
            MagicianAbilities.clear(p.getUUID());
            ExpansionPowers.clear(p.getUUID());SunPowers.clear(p.getUUID());
            ExpansionActingServer.acquisitionChanged(p);
            FoolMissions.acquisitionChanged(p);
            ClownTrials.acquisitionChanged(p);
            MagicianTrials.acquisitionChanged(p);
            // Loss of control starts only after the new state and the strain are stored.
            if(lethal) LossOfControl.begin(p);
            sync(p,"Poção ingerida. Consulte habilidades e atuação em R.");return true;
        }catch(IOException ignored){
            p.sendSystemMessage(L10n.component("Não foi possível gravar a progressão. A poção foi preservada."));
            return false;
        }
    }

    // at most 10 actions per player in each 20-tick window
    private static boolean allowedRate(ServerPlayer p){
        // Example: at tick 1005 the window is 50; ten actions are accepted, the eleventh returns
        // false without raising the count, and tick 1020 starts window 51 at zero.
        long t=now(p),window=t/20;Rate old=RATES.get(p.getUUID());
        int c=old!=null&&old.window==window?old.count:0;
        if(c>=10)return false;RATES.put(p.getUUID(),new Rate(window,c+1));return true;
    }
    /**
     * The order of the checks matters. The infected-control and body-refuge interceptors run
     * before the rate limit, so actions they take are not counted. Silk closure and deferral come
     * next, then status, tutorial, direction, notes and ritual, which are handled before the
     * ceremony lock. Occult comes after that lock, then phasing, alive and soul-link checks.
     */
    public static void action(ServerPlayer p,LotmNetwork.Action a){
        if(InfectedControl.intercept(p,a))return;
        if(BodyRefuge.intercept(p,a))return;
        if(!allowedRate(p))return;
        // While SilkenArts reports closed, cast, occult, magician_aux and ritual are refused with
        // a notice; other actions continue.
        if(SilkenArts.closed(p)&&Set.of("cast","occult","magician_aux","ritual").contains(a.action())){
            RevampSupport.tell(p,"unavailable");return;
        }
        if(SilkenArts.defer(p,a))return;
        try{
        if(a.action().equals("status")){sync(p,"");return;}
        // The tutorial refreshes only for an empty argument and number 0; any other tutorial
        // packet is dropped.
        if(a.action().equals("tutorial")){if(a.argument().isEmpty()&&a.number()==0)TutorialBookService.refresh(p);return;}
        if(a.action().equals("revamp_direction")){MovementPowers.direction(p,a.number());MartialPowers.direction(p,a.number());HuntNocturne.direction(p,a.number());return;}
        if(a.action().equals("notes")){ExplorationJournal.action(p,a.argument());return;}
        if(a.action().equals("ritual")){RitualCeremony.action(p,a.argument());return;}
        // During a ritual ceremony only cancel_cast gets past this point; ritual actions were
        // already routed above, so the ceremony itself stays reachable.
        if(RitualCeremony.busy(p)&&!a.action().equals("cancel_cast")){
            p.sendSystemMessage(Component.translatable("lotm.ritual.channel"));return;
        }
        if(a.action().equals("occult")){OccultService.action(p,a.argument(),a.number());return;}
        // While phasing through doors, every action is dropped except cancel_cast with a non-"ui"
        // argument, which requests the exit.
        if(TravellerDoors.phasing(p)){
            if(a.action().equals("cancel_cast")&&!a.argument().equals("ui"))TravellerDoors.requestExit(p);
            return;
        }
        if(!p.isAlive()||p.isSpectator())return;
        // A soul-linked player may only cast or cancel; castId repeats the link check itself, so a
        // cast still ends with the leave-soul notice unless an earlier handler there takes it.
        if(OccultService.linked(p)&&!Set.of("cancel_cast","cast").contains(a.action())){
            OccultService.tell(p,"leave_soul");return;
        }
        // s is read once here. Cases that assign r fall through to the shared save and sync after
        // the switch; all other cases return on their own.
        var s=state(p);CharacterState.Result r;
        switch(a.action()){
            case "bestiary_page"->{
                // Only pages 0 to 7 with an empty argument are accepted. total is the number of
                // keys in the stored bestiary JSON, and BestiaryPresentation.page maps the request
                // against it.
                if(a.argument().isEmpty()&&a.number()>=0&&a.number()<8){
                    int total=JsonParser.parseString(p.getData(LotmMod.BESTIARY)).getAsJsonObject().size();
                    BESTIARY_PAGES.put(p.getUUID(),BestiaryPresentation.page(a.number(),total));
                    sync(p,"");
                }
                return;
            }
            case "page"->r=s.setPage(a.number());
            case "bind","clear"->{
                // Editing is refused within 200 ticks (10 seconds) of the last hit from a mob; a
                // timestamp of 0 means the player was never hit and passes.
                if(p.getLastHurtByMobTimestamp()>0&&p.getLastHurtByMobTimestamp()>p.tickCount-200){
                    sync(p,"Edite vínculos após 10 segundos fora de combate."); return;
                }
                // n is a flat binding index split into nine-slot pages. Example: n=20 gives page
                // 2, slot 2. An index outside 0 to BINDING_COUNT-1 is dropped without a message.
                int n=a.number();if(n<0||n>=CharacterState.BINDING_COUNT)return;int page=n/9,slot=n%9;
                r=a.action().equals("bind")?s.bind(page,slot,a.argument()):s.clearBinding(page,slot);
            }
            // cast returns directly because castId does its own saving and syncing.
            case "cast"->{cast(p,s,a.number());return;}
            case "notary"->{NotarialRuntime.action(p,a.argument(),a.number());return;}
            // A held input is passed to every hold-driven module in turn; each one decides whether
            // the hold concerns it.
            case "revamp_hold"-> {CorpseServants.hold(p);Pyromancy.hold(p);MartialPowers.heartbeat(p);MovementPowers.heartbeat(p);MinorTricks.heartbeat(p);PaperCraft.hold(p);RevampBodies.hold(p);DoorPassages.hold(p);MindDragon.hold(p);NightWolf.hold(p);UndyingArts.hold(p);CataclysmArts.hold(p); return; }
            // The argument "cancel" aborts the release. DoorPassages gets the negation instead, so
            // it receives true when the release should go through.
            case "revamp_release"-> { CorpseServants.cancel(p);Pyromancy.release(p,a.argument().equals("cancel"));MartialPowers.release(p);MovementPowers.release(p,a.argument().equals("cancel"));MinorTricks.release(p,a.argument().equals("cancel"));PaperCraft.release(p);RevampBodies.release(p);DoorPassages.release(p,!a.argument().equals("cancel"));MindDragon.release(p);NightWolf.release(p);UndyingArts.release(p);CataclysmArts.release(p); return; }
            // The night-vision flag in persistent data toggles only when that ability is acquired;
            // otherwise the packet does nothing.
            case "night_vision_setting"-> { if(RevampModules.acquired(s,"revamp_escuridao_insone")){p.getPersistentData().putBoolean("lotm_night_vision_off",!p.getPersistentData().getBooleanOr("lotm_night_vision_off",false));sync(p,"");} return; }
            case "holy_terrain_setting"-> { SunDemigod.toggleTerrain(p); return; }
            case "power_option"-> {SequenceNinePowers.option(p,a.argument());MadmanPowers.option(p,a.argument());WerewolfPowers.option(p,a.argument());sync(p,"");return;}
            case "quest"->{FoolMissions.action(p,a.argument(),a.number());return;}
            case "cancel_cast"->{
                if(!a.argument().equals("ui")){TravellerDoors.cancelInput(p);SpiritSession.exit(p);}
                RevampRuntime.cancel(p);RitualCeremony.cancel(p);FoolAbilities.cancel(p);ClownAbilities.cancel(p);MagicianAbilities.cancel(p);ExpansionPowers.cancel(p);SunPowers.cancel(p);Divination.cancel(p);return;
            }
            case "source_map"->{WorldService.supplyHint(p,a.argument());return;}
            case "organization_book"->{ExpansionPresentation.requestBook(p);return;}
            case "book_eight"->{WorldService.offerBookEight(p);sync(p,"");return;}
            case "book_seven"->{WorldService.offerBookSeven(p);sync(p,"");return;}
            case "trial"->{ClownTrials.action(p,a.argument());sync(p,"");return;}
            case "magician_trial"->{MagicianTrials.action(p,a.argument());sync(p,"");return;}
            case "magician_mode"->{MagicianAbilities.setMode(p,a.argument());sync(p,"");return;}
            // In werewolf form with no container open this triggers the wolf arc. Otherwise the
            // bound id for the slot is made canonical and offered to the revamp secondary first.
            // It must then be an available ability, and it falls to the magician auxiliary only if
            // neither the faceless nor the expanded-mechanics secondary takes it.
            case "magician_aux"->{
                if(WerewolfPowers.form(p)&&p.containerMenu==p.inventoryMenu){WerewolfPowers.option(p,"wolf_arc");return;}
                int slot=a.number();
                if(slot<0||slot>=9||p.containerMenu!=p.inventoryMenu)return;
                String bound=RevampModules.canonical(s,s.bindings().get(s.page()*9+slot));
                if(RevampRuntime.secondary(p,bound))return;
                if(!s.availableAbilityIds().contains(bound))return;
                if(!FacelessPowers.secondary(p,bound,true)&&!ExpandedMechanics.secondary(p,bound))
                MagicianAbilities.auxiliary(p,bound);
                return;
            }
            case "clown_expression"->{ClownAbilities.setExpression(p,a.argument());sync(p,"");return;}
            // Only with no container open: werewolf form turns the dodge into a wolf jump;
            // otherwise movement reactions get the first try and the clown dodge runs only if they
            // decline.
            case "clown_dodge"->{if(p.containerMenu==p.inventoryMenu){if(WerewolfPowers.form(p)){WerewolfPowers.option(p,"wolf_jump");return;}if(!MovementPowers.reaction(p,a.number()))ClownAbilities.dodge(p,a.number());}return;}
            default->{return;}
        }
        // Only an allowed result is saved; either way the client gets a fresh snapshot with
        // "Atualizado." or the explained refusal code.
        if(r.allowed())save(p,s);sync(p,r.allowed()?"Atualizado.":explain(r.code()));
        }catch(IllegalArgumentException corrupt){
            p.sendSystemMessage(L10n.component("Dados de personagem inválidos. Operação recusada; procure o administrador."));
        }
    }
    /**
     * Casts a 16-block ray from the eyes, cut at the first colliding block, then tests living
     * entities near that segment, excluding the player, dead, spectator and invisible ones. best
     * starts at the squared distance to the ray's end, so only entities hit before a blocking wall
     * count, and the nearest hit on a box grown by 0.15 wins.
     */
    private static LivingEntity lookedAt(ServerPlayer p){Vec3 start=p.getEyePosition(),end=start.add(p.getLookAngle().scale(16));
        var block=p.level().clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));
        if(block.getType()!=HitResult.Type.MISS)end=block.getLocation();
        Vec3 limit=end;
        double best=start.distanceToSqr(end);LivingEntity result=null;
        for(LivingEntity candidate:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(start,end).inflate(1),
                e->e!=p&&e.isAlive()&&!e.isSpectator()&&!e.isInvisibleTo(p))){
            var clip=candidate.getBoundingBox().inflate(.15).clip(start,limit);
            if(clip.isPresent()){double d=start.distanceToSqr(clip.get());if(d<best){best=d;result=candidate;}}
        }
        return result;
    }
    private static void cast(ServerPlayer p,CharacterState s,int slot){
        // Only slots 0 to 8 work, and only with no container open; the binding is read at index
        // page*9+slot of the current page.
        if(slot<0||slot>=9||p.containerMenu!=p.inventoryMenu)return;String id=s.bindings().get(s.page()*9+slot);
        if(id.isEmpty()){sync(p,"Este slot está vazio.");return;}castId(p,s,id);
    }
    /**
     * Casts an id granted from outside the hotbar. It needs a living, non-spectator player with no
     * container open, and the canonical id must be either an available ability or an acquired
     * world ability; otherwise it returns silently.
     */
    public static void castBorrowed(ServerPlayer p,String id){
        if(id==null||!p.isAlive()||p.isSpectator()||p.containerMenu!=p.inventoryMenu)return;
        var s=state(p);var canonical=RevampModules.canonical(s,id);
        if(!s.availableAbilityIds().contains(canonical)&&!WorldAbilities.acquired(s,canonical))return;
        castId(p,s,canonical);
    }

    /**
     * A chain of handlers where the first to claim the id ends the cast. Revamp flight, law and
     * runtime handlers come first, then retired, deferred and blocked ids, toggle-style
     * secondaries and world abilities, then occult and channeling locks, divination, and the
     * implementation check. Only after all of these are the prepare, activation and execute steps
     * reached.
     */
    private static void castId(ServerPlayer p,CharacterState s,String id){
        id=RevampModules.canonical(s,id);if(SeaArts.exitFlight(p,id))return;if(RevampLaw.attempt(p,id))return;if(RevampRuntime.cast(p,id))return;
        if(RevampModules.retired(id)){p.sendSystemMessage(Component.translatable("lotm.notary.retired"));return;}
        if(RevampModules.deferred(id)){RevampSupport.tell(p,"deferred");return;}
        if(RevampTransfers.blocked(p,id)||RevampLaw.blocks(p,id)){RevampSupport.tell(p,"law_or_theft");return;}
        if(FacelessPowers.secondary(p,id,false))return;
        if(SustainedAuras.stopIfActive(p,id))return;
        if(SignaturePowers.secondary(p,id))return;
        if(WorldAbilityService.cast(p,id))return;
        if(OccultService.linked(p)){OccultService.tell(p,"leave_soul");return;}
        if(RitualCeremony.busy(p)||SpiritSession.entered(p)||Divination.busy(p)){OccultService.tell(p,"leave_soul");return;}
        if(OccultPolicy.DIVINATION.contains(id)){Divination.open(p,id);return;}
        if(!IMPLEMENTED.contains(id)){sync(p,"Este poder está no catálogo, mas seu efeito ainda não foi implementado.");return;}
        // Divination.busy is left out of this list because the check two lines above already stops
        // a cast during divination.
        if(RevampRuntime.busy(p)||FoolAbilities.isChanneling(p.getUUID())||ClownAbilities.isChanneling(p.getUUID())||MagicianAbilities.isChanneling(p.getUUID())||ExpansionPowers.isChanneling(p.getUUID())||SunPowers.isChanneling(p.getUUID())){
            sync(p,"Conclua ou cancele a concentração em andamento."); return;
        }
        // An id can belong to several sets; prepare and execute both follow the same priority,
        // signature, aura, sun, expansion, magician, clown, and Fool as the fallback.
        boolean clown=ClownAbilities.implemented().contains(id),magician=MagicianAbilities.implemented().contains(id),expansion=ExpansionPowers.implemented().contains(id),sun=SunPowers.implemented().contains(id),signature=SignatureDefinitions.get(id)!=null,aura=AuraDefinitions.get(id)!=null;
        // prepare returns null to accept; any other value is a refusal message that is synced and
        // ends the cast.
        var rejected=signature?SignaturePowers.prepare(p,id):aura?SustainedAuras.prepare(p,id):sun?SunPowers.prepare(p,id):expansion?ExpansionPowers.prepare(p,id):magician?MagicianAbilities.prepare(p,id):(clown?ClownAbilities.prepare(p,id):FoolAbilities.prepare(p,id));
        if(rejected!=null){sync(p,rejected);return;}
        // Only expansion powers pass a prepared target. A discounted cost of 0 or more means the
        // MotherPowers discount applies, which the next calls and sync's triage display both read
        // as "treatment given".
        var targetId=expansion?ExpansionPowers.preparedTarget(p,id):null;double treatment=MotherPowers.discountedCost(p,id,targetId);
        // Activation decides whether the cast may go ahead on s; a refusal code is explained to
        // the client and nothing is saved.
        var occult=OccultService.activation(p,s,id,treatment);if(!occult.allowed()){sync(p,explain(occult.code()));return;}
        MotherPowers.activationAccepted(p,id,targetId,treatment>=0);
        // s is saved after activation and before the chosen executor runs, once, by the same
        // priority as prepare; feedback then records the accepted cast and the current channeling
        // state.
        save(p,s);SkillFeedback.trackAccepted(p,id);if(signature)SignaturePowers.execute(p,id);else if(aura)SustainedAuras.activate(p,id);else if(sun)SunPowers.execute(p,id);else if(expansion)ExpansionPowers.execute(p,id);else if(magician)MagicianAbilities.execute(p,id);else if(clown)ClownAbilities.execute(p,id);else FoolAbilities.execute(p,id);SkillFeedback.acceptedFallback(p,id);SkillFeedback.channels(p,channeling(p));
    }
    public static boolean abilityChanneling(ServerPlayer p){
        return RevampRuntime.busy(p)||Divination.busy(p)||FoolAbilities.isChanneling(p.getUUID())||ClownAbilities.isChanneling(p.getUUID())||MagicianAbilities.isChanneling(p.getUUID())||ExpansionPowers.isChanneling(p.getUUID())||SunPowers.isChanneling(p.getUUID());
    }
    /**
     * The same as abilityChanneling, but also true while a ritual ceremony is running.
     */
    public static boolean channeling(ServerPlayer p){return RitualCeremony.busy(p)||abilityChanneling(p);}

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event){
        if(!(event.getEntity() instanceof ServerPlayer p))return;
        SkillActions.tick(p);
        if(!p.isAlive()||p.isSpectator())CastingFocus.clear(p);
        OccultService.tick(p);
        RitualCeremony.tick(p);
        // Loss of control stops ability ticks, casting focus, regeneration and the per-second sync
        // until the occult state is controlled again.
        if(OccultService.state(p).uncontrolled())return;
        AdvancementRituals.migrate(p);
        FoolAbilities.tick(p);ClownAbilities.tick(p);ClownTrials.tick(p);MagicianAbilities.tick(p);MagicianTrials.tick(p);ExpansionPowers.tick(p);SunPowers.tick(p);SustainedAuras.tick(p);RevampRuntime.tick(p);CastingFocus.tick(p,channeling(p));SkillFeedback.channels(p,channeling(p));
        // Everything from here on runs once every 20 ticks; the state is read only after
        // reconciliation and digestion have run.
        if(p.tickCount%20!=0)return;ExpansionActingServer.reconcile(p);AdvancementRituals.reconcile(p);FoolMissions.tick(p);LivingDigestion.tick(p);CharacterState s=state(p);
        // Regeneration happens only on a pathway and only when nothing is sustained or channeling.
        if(s.currentSequence()!=null&&!RevampRuntime.sustained(p)&&!SustainedAuras.any(p)&&!FoolAbilities.isChanneling(p.getUUID())&&!ClownAbilities.isChanneling(p.getUUID())&&!MagicianAbilities.isChanneling(p.getUUID())&&!ExpansionPowers.isChanneling(p.getUUID())&&!SunPowers.isChanneling(p.getUUID())){
            // slower regeneration while hurt by a mob in the last 8 seconds
            boolean combat=p.getLastHurtByMobTimestamp()>0&&p.getLastHurtByMobTimestamp()>p.tickCount-160;
            // Each second restores 2% of max spirituality, or 0.4% after recent mob damage, times
            // the crimson moon factor. Example: max 100 with factor 1 gives 2 per second, or 0.4
            // in combat.
            s.regenerate(s.maxSpirituality()*(combat?.004:.02)*CrimsonMoon.regeneration(p.level()));
            save(p,s);
        }
        // A player on a pathway gets a snapshot every second even when no regeneration happened.
        if(s.currentSequence()!=null)sync(p,"");
    }

    /**
     * Builds the whole client snapshot from a fresh state after acting and ritual reconciliation,
     * and sends it as one JSON string. Within each ability row, later blocks overwrite
     * description, cost and cooldown set by earlier ones, so the order of the blocks decides what
     * the client shows.
     */
    public static void sync(ServerPlayer p,String message){
        ExpansionActingServer.ensureInitialized(p);AdvancementRituals.reconcile(p);CharacterState s=state(p);SequenceAttributes.reconcile(p,s);Catalog.Sequence seq=s.currentSequence();JsonObject out=new JsonObject();
        // With no sequence the pathway shows a placeholder name and sequence level 10.
        out.addProperty("pathway",seq==null?"Sem caminho":Catalog.INSTANCE.pathway(seq.pathwayId()).name());
        out.addProperty("sequence",seq==null?10:seq.level());out.addProperty("sequenceName",seq==null?"Não iniciado":seq.name());
        out.add("livedDigestion",new Gson().toJsonTree(s.livedDigestion()));
        out.addProperty("livedTimePoints",s.livedTimePoints());out.addProperty("livedExperiencePoints",s.livedExperiencePoints());out.addProperty("livedRitualPoints",s.livedRitualPoints());
        out.addProperty("health",p.getHealth());out.addProperty("maxHealth",p.getMaxHealth());out.addProperty("sanity",OccultService.state(p).sanity);out.addProperty("spirituality",s.spirituality());out.addProperty("maxSpirituality",s.maxSpirituality());out.addProperty("digestion",s.actingPercent());out.addProperty("actingOverride",s.administrativeActing());
        out.addProperty("page",s.page());out.addProperty("revision",s.epoch());out.addProperty("message",message);
        SeerWorldReading.appendSnapshot(p,out);
        RitualCeremony.appendSnapshot(p,out);out.add("bindings",JSON.toJsonTree(s.bindings()));JsonArray abilities=new JsonArray();
        // Rows are built only for canonical ids that are neither deferred nor retired. Each row is
        // added to the array before the later blocks fill it further; they change the same object,
        // so those later changes are sent too.
        for(String id:s.availableAbilityIds())if(RevampModules.canonical(s,id).equals(id)&&!RevampModules.deferred(id)&&!RevampModules.retired(id)){Catalog.Ability a=Catalog.INSTANCE.ability(id);JsonObject row=new JsonObject();row.addProperty("id",id);row.addProperty("name",a.name());row.addProperty("description",a.description());row.addProperty("cost",a.cost());row.addProperty("cooldownTicks",a.cooldownTicks());row.addProperty("cooldownRemainingTicks",s.cooldownRemaining(id,now(p)));row.addProperty("implemented",IMPLEMENTED.contains(id));row.addProperty("passive",!PowerDefinitions.bindable(id));abilities.add(row);row.addProperty("familyId",a.familyId());row.addProperty("mechanicLabel",PowerDefinitions.mechanicLabel(id));row.addProperty("targetLabel",PowerDefinitions.targetLabel(id));row.add("combatDetails",JSON.toJsonTree(SkillMetrics.details(p,id)));
            if(FoolAbilities.implemented().contains(id))row.addProperty("description",FoolAbilities.description(id));
            if(id.equals("fool_8_controle_de_expressao"))row.addProperty("description",ClownAbilities.expressionDescription());
            if(id.equals("fool_8_r2_palco_improvisado"))row.addProperty("description","Apresente-se em chão firme, diante de ao menos 1 aldeão adulto visível a até 8 blocos. Preparo de 0,5 s. Sem ensaio em andamento, faça os 3 gestos pedidos em até 30 s para conceder 6 HP de absorção ao seu grupo por 12 s. Durante outro ensaio, aplica a proteção imediatamente. Nenhuma missão prévia é exigida; deixe a plateia viva e permaneça até 3 blocos do palco.");
            if(SunPowers.implemented().contains(id))row.addProperty("description",SunPowerDefinitions.description(id));
            // Sun ids also belong to the expansion set; excluding them here keeps the Sun
            // description set above. A triage value of 0 or more replaces the cost and appends the
            // discount note.
            if(ExpansionPowers.implemented().contains(id)&&!SunPowers.implemented().contains(id)){row.addProperty("description",ExpansionPowers.describe(id));row.addProperty("cost",PowerDefinitions.effectiveCost(id));row.addProperty("cooldownTicks",PowerDefinitions.effectiveCooldown(id));double triage=MotherPowers.displayedCost(p,id);if(triage>=0){row.addProperty("cost",triage);row.addProperty("description",ExpansionPowers.describe(id)+" Posto de triagem aplicado: desconto de 4 SP neste paciente.");}}
            if(AuraDefinitions.get(id)!=null){row.addProperty("description",AuraDefinitions.get(id).descriptionKey());row.addProperty("cost",PowerDefinitions.effectiveCost(id));row.addProperty("cooldownTicks",PowerDefinitions.effectiveCooldown(id));}
            if(SkillRevisions.description(id)!=null&&AuraDefinitions.get(id)==null)row.addProperty("description",SkillRevisions.description(id));
            if(SignatureDefinitions.get(id)!=null){var spec=SignatureDefinitions.get(id);row.addProperty("description",spec.key());row.addProperty("cost",spec.cost());row.addProperty("cooldownTicks",spec.cooldownTicks());}
            // Extra detail keys are added to the combat-details array; the PathwayCombat hint is
            // skipped when it is already present. Divination rows are then overwritten with fixed
            // labels and details, a cooldown of at least 240 ticks, and a remaining time equal to
            // the larger of the ability cooldown and the time left until divinationUntil.
            JsonArray details=row.getAsJsonArray("combatDetails");if(AuraDefinitions.get(id)!=null)details.add(SustainedAuras.active(p,id)?"lotm.skills.aura_active":"lotm.skills.aura_inactive");if(SanityCare.supports(id))details.add("lotm.combat.sanity_care");if(!CombatOpportunities.help(id).isEmpty())details.add(CombatOpportunities.help(id));double inherited=PowerGrowth.multiplier(s,id);if(inherited>1){details.add("lotm.combat.inherited");details.add("lotm.combat.inherited_status");}if(!PathwayCombat.help(id).isEmpty()&&!details.asList().contains(new JsonPrimitive(PathwayCombat.help(id))))details.add(PathwayCombat.help(id));if(OccultPolicy.DIVINATION.contains(id)){row.addProperty("description","lotm.divination.skill_help");row.addProperty("mechanicLabel","lotm.occult.divination");row.addProperty("targetLabel","lotm.occult.empty_discoveries");row.add("combatDetails",JSON.toJsonTree(List.of("lotm.occult.empty_discoveries","lotm.occult.reading_started")));row.addProperty("cooldownTicks",Math.max(240L,PowerDefinitions.effectiveCooldown(id)));row.addProperty("cooldownRemainingTicks",Math.max(s.cooldownRemaining(id,now(p)),OccultService.state(p).divinationUntil-now(p)));}
            // Revamp rows replace description, cost and cooldowns; revamp_door_salto shows a
            // 200-tick cooldown. The describers may add their own fields, but combatDetails is
            // replaced at the end of this block.
            if(RevampModules.get(id)!=null){var r=RevampModules.get(id);row.addProperty("description",r.description());row.addProperty("cost",LiturgyPowers.displayCost(p,id,RevampTransfers.displayCost(p,id)));row.addProperty("cooldownTicks",id.equals("revamp_door_salto")?200:r.cooldown());row.addProperty("cooldownRemainingTicks",TravellerDoors.displayCooldown(p,id,RevampTransfers.displayCooldown(p,id,s.cooldownRemaining(id,now(p)))));
                if(id.equals("revamp_fool_acrobacia")){row.addProperty("cooldownTicks",140);row.addProperty("cooldownRemainingTicks",Math.max(s.cooldownRemaining(id,now(p)),MovementPowers.recharge(p)));}
                DoorArcana.describe(p,id,row);HermitArts.describe(p,id,row);WhisperArts.describe(p,id,row);ShepherdArts.describe(p,id,row);BodyRefuge.describe(p,id,row);FleshArts.describe(p,id,row);ShadowArts.describe(p,id,row);ErrorArts.describe(p,id,row);WitchArts.describe(p,id,row);SilkenArts.describe(p,id,row);DeckArts.describe(p,id,row);CovertArts.describe(p,id,row);SeaArts.describe(p,id,row);SeaTempest.describe(p,id,row);Pyromancy.describe(p,id,row);SolarArts.describe(p,id,row);PaperCraft.describe(p,id,row);MagicianArts.describe(p,id,row);MentalPowers.describe(p,id,row);InscribedArts.describe(p,id,row);row.add("combatDetails",JSON.toJsonTree(List.of("lotm.revamp.controls","lotm.revamp.cost_units",r.description())));}}
        // A row that a describer gave "shepherdDetails" has those copied over combatDetails here,
        // after the revamp block replaced it.
        for(JsonElement element:abilities)if(element.getAsJsonObject().has("shepherdDetails"))element.getAsJsonObject().add("combatDetails",element.getAsJsonObject().get("shepherdDetails"));WorldAbilityService.append(p,abilities);out.add("grazing",GrazingPowers.snapshot(p));out.add("scribe",ScribePowers.snapshot(p));out.add("door",DoorPowers.snapshot(p));out.add("abilities",abilities);
        ExplorationJournal.appendSnapshot(p,out);
        JsonArray acting=new JsonArray();
        // Each objective's progress comes from actingDetails by objective id. "implemented" is
        // true only while the current sequence is fool_9, fool_8 or fool_7.
        if(seq!=null)for(var o:s.actingObjectives()){ActingProgress detail=s.actingDetails().get(o.id());JsonObject row=new JsonObject();row.addProperty("id",o.id());row.addProperty("title",o.description());row.addProperty("current",detail.count());row.addProperty("target",o.target());row.addProperty("complete",detail.complete());row.addProperty("implemented",Set.of("fool_9","fool_8","fool_7").contains(seq.id()));row.add("counters",JSON.toJsonTree(detail.counters()));row.add("requirements",JSON.toJsonTree(detail.requirements()));acting.add(row);}
        out.add("acting",acting);
        Map<String,Integer> physicalItems=new HashMap<>();
        // Inventory stacks are summed by item id, with "lotm" items keyed by bare path and others
        // by full id. Example: two stacks of 16 and 5 of one item give 21.
        for(int index=0;index<p.getInventory().getContainerSize();index++){ItemStack stack=p.getInventory().getItem(index);if(!stack.isEmpty()){var identifier=BuiltInRegistries.ITEM.getKey(stack.getItem());var local=identifier.getNamespace().equals("lotm")?identifier.getPath():identifier.toString();physicalItems.merge(local,stack.getCount(),Integer::sum);}}
        FormulaPresentation.compactSources(ExpansionPresentation.books(p,physicalItems),out);
        FoolMissions.appendSnapshot(p,out);
        ClownTrials.appendSnapshot(p,out);
        MagicianTrials.appendSnapshot(p,out);
        AdvancementRituals.appendSnapshot(p,out);
        MagicianAbilities.modeSnapshot(p,out);out.addProperty("clownExpression",ClownAbilities.expression(p));
        ExpansionActingServer.appendSnapshot(p,out);
        ExpansionReadiness.appendSnapshot(s,out);
        ExpansionPresentation.appendSnapshot(p,out);
        LotmNetwork.send(p,out.toString());
    }

    /**
     * Login clears the stored bestiary page, replays the journal, then runs the storage, pact and
     * workshop recoveries before the first sync. Any exception on this path disconnects the player
     * with a message.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){
        if(event.getEntity() instanceof ServerPlayer p)try{BESTIARY_PAGES.remove(p.getUUID());recover(p);RevampStorage.migrate(p);RevampPacts.recover(p);ArtifactWorkshop.recover(p);sync(p,"LotM: abra R para consultar o diário. Leia livros físicos para revelar as fórmulas e suas fontes.");}
        catch(Exception e){p.connection.disconnect(L10n.component("LotM: estado ou journal inválido. Dados preservados para recuperação pelo administrador."));}
    }
    /**
     * Runtime, feedback and combat state are cleared only for server players; the map removals and
     * ability clears run for any player entity.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){
        if(event.getEntity() instanceof ServerPlayer p){RevampRuntime.clear(p);SkillFeedback.clear(p);CombatOpportunities.clear(p);}
        BESTIARY_PAGES.remove(event.getEntity().getUUID());RATES.remove(event.getEntity().getUUID());FoolAbilities.clear(event.getEntity().getUUID()); ClownAbilities.clear(event.getEntity().getUUID());MagicianAbilities.clear(event.getEntity().getUUID());ExpansionPowers.clear(event.getEntity().getUUID());SunPowers.clear(event.getEntity().getUUID());
    }
    /**
     * The death is only recorded here; nothing is applied until finishDeaths runs on a later
     * server tick.
     */
    @SubscribeEvent public static void died(LivingDeathEvent event){
        if(event.getEntity() instanceof ServerPlayer p)PENDING_DEATHS.put(p.getUUID(),event);
    }
    // deaths are applied on the next server tick, once other handlers had a chance to cancel them
    @SubscribeEvent public static void finishDeaths(ServerTickEvent.Post tick){
        // Iterates over a copy so entries can be removed during the loop. Entries of another
        // server stay for that server's own tick. Canceled deaths and players alive again are
        // dropped without applying anything.
        for(var entry:new ArrayList<>(PENDING_DEATHS.entrySet())){
            LivingDeathEvent event=entry.getValue();ServerPlayer p=(ServerPlayer)event.getEntity();
            if(p.level().getServer()!=tick.getServer())continue;
            PENDING_DEATHS.remove(entry.getKey());
            if(event.isCanceled()||p.isAlive())continue;
            applyDeath(p);
            // If the player list holds a different object for the same UUID, that current object
            // has death applied as well as the one that died.
            ServerPlayer current=tick.getServer().getPlayerList().getPlayer(p.getUUID());
            if(current!=null&&current!=p)applyDeath(current);
        }
    }
    private static void applyDeath(ServerPlayer p){
        RevampRuntime.clear(p);AnalystPowers.death(p);GrazingPowers.death(p);DoorPowers.death(p);ScribePowers.death(p);
        ExpansionPowers.clear(p.getUUID());SunPowers.clear(p.getUUID());FoolAbilities.clear(p.getUUID());ClownAbilities.clear(p.getUUID());MagicianAbilities.death(p);FoolMissions.death(p);ClownTrials.death(p);MagicianTrials.death(p);
    }
    /**
     * Drops pending deaths of the stopped server so they are not kept after it.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){
        PENDING_DEATHS.entrySet().removeIf(e->e.getValue().getEntity().level().getServer()==event.getServer());
    }
    /**
     * Respawn clears only the per-player ability runtime; the stored character state is left as it
     * is and re-sent.
     */
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event){
        if(event.getEntity() instanceof ServerPlayer p){RevampRuntime.clear(p);FoolAbilities.clear(p.getUUID());ClownAbilities.clear(p.getUUID());MagicianAbilities.clear(p.getUUID());ExpansionPowers.clear(p.getUUID());SunPowers.clear(p.getUUID());sync(p,"Personagem preservado após renascer.");}
    }
    /**
     * Records an aura observation of a living target. Players, spectators, dead, tagged training,
     * summoned, contract or service entities, tamed pets, and mobs from spawners, items, commands,
     * summons, dispensers or breeding are ignored, as are mobs with no spawn type.
     */
    public static void recordAura(ServerPlayer p,LivingEntity target){
        if(target instanceof Player||target.isSpectator()||!target.isAlive()||
                target.entityTags().contains("lotm_training")||target.entityTags().contains("lotm_summoned")||
                target.entityTags().contains("lotm_contract_actor")||target.entityTags().contains("lotm_service_npc")||(target instanceof TamableAnimal pet&&pet.isTame()))return;
        if(target instanceof Mob mob){
            var spawn=mob.getSpawnType();if(spawn==null)return;
            switch(spawn){
                case SPAWNER,TRIAL_SPAWNER,SPAWN_ITEM_USE,COMMAND,MOB_SUMMONED,DISPENSER,BREEDING->{return;}
                default->{}
            }
        }
        EntityType<?> type=target.getType();
        String key=BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        // The first match wins: undead, arthropod and aquatic tags, the apparition tag, then
        // Animal, then registry path checks. Example: "pillager" contains "illager" and becomes
        // HUMANOID; "vindicator" matches none of these and falls to OTHER.
        AuraFamily family=target.typeHolder().is(EntityTypeTags.UNDEAD)?AuraFamily.UNDEAD:
                target.typeHolder().is(EntityTypeTags.ARTHROPOD)?AuraFamily.ARTHROPOD:
                target.typeHolder().is(EntityTypeTags.AQUATIC)?AuraFamily.AQUATIC:
                target.entityTags().contains("lotm_apparition")?AuraFamily.SPIRIT:
                target instanceof Animal?AuraFamily.ANIMAL:key.contains("illager")||key.contains("piglin")||key.equals("witch")?AuraFamily.HUMANOID:key.equals("blaze")||key.equals("breeze")?AuraFamily.ELEMENTAL:AuraFamily.OTHER;
        // Each observation is recorded under the current epoch with a fresh random id and saved
        // only when the state accepts it.
        var s=state(p);var result=s.recordAuraObservation(s.epoch(),UUID.randomUUID(),target.getUUID(),family,true);
        if(result.allowed())save(p,s);
    }
    /**
     * /lotm status works for any player and also sends a snapshot. /lotm kit needs gamemaster
     * permission, suggests every catalog sequence id, and returns 0 for an unknown id.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent event){
        event.getDispatcher().register(Commands.literal("lotm")
            .then(Commands.literal("status").executes(c->{ServerPlayer p=c.getSource().getPlayerOrException();sync(p,"");c.getSource().sendSuccess(()->L10n.component("LotM: "+state(p).sequenceId()+" · atuação "+state(p).actingPercent()+"%"),false);return 1;}))
            .then(Commands.literal("kit").requires(s->s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.argument("sequence",StringArgumentType.word()).suggests((c,b)->{Catalog.INSTANCE.sequences().forEach(s->b.suggest(s.id()));return b.buildFuture();}).executes(c->{
                    ServerPlayer p=c.getSource().getPlayerOrException();Catalog.Sequence s=Catalog.INSTANCE.sequence(StringArgumentType.getString(c,"sequence"));if(s==null)return 0;
                    // The kit holds the altar item, the guide, the sequence's recipe book and one
                    // of each recipe input; items that do not fit the inventory are dropped at the
                    // player.
                    Catalog.Recipe r=Catalog.INSTANCE.recipe(s.recipeId());List<ItemStack> items=new ArrayList<>();items.add(new ItemStack(LotmMod.ALTAR_ITEM.get()));items.add(new ItemStack(LotmMod.GUIDE.get()));items.add(new ItemStack(LotmMod.item(r.bookItemId())));r.inputItemIds().forEach(id->items.add(new ItemStack(LotmMod.item(id))));
                    for(ItemStack item:items)if(!p.getInventory().add(item))p.spawnAtLocation(p.level(),item);
                    p.sendSystemMessage(L10n.component("Kit de desenvolvimento entregue. Não conclui atuação nem ritual."));return 1;}))));
    }
    /**
     * Maps refusal codes to messages; RITUAL_INCOMPLETE returns a translation key rather than
     * text, and an unknown code is shown after a generic refusal prefix.
     */
    private static String explain(String code){return switch(code){
        case "MUST_START_AT_9"->"Comece por uma poção da Sequência 9.";
        case "MUST_ADVANCE_ONE_SEQUENCE"->"Avance apenas para a sequência imediatamente seguinte.";
        case "ACTING_INCOMPLETE"->"Conclua os quatro objetivos de atuação da poção atual.";
        case "RITUAL_INCOMPLETE"->"lotm.ritual.choices.incomplete";
        case "PATH_SWITCH_NOT_IMPLEMENTED"->"Troca de caminho ainda não implementada.";
        case "NOT_ACQUIRED"->"Esta habilidade não foi adquirida.";
        case "NOT_BINDABLE"->"Passivas e melhorias não ocupam slots de ativação.";
        case "DUPLICATE_PAGE_BINDING"->"Esta habilidade já está nesta página.";
        case "COOLDOWN"->"Habilidade em recarga.";
        case "INSUFFICIENT_SPIRITUALITY"->"Espiritualidade insuficiente.";
        default->"Operação recusada: "+code;
    };}
}
