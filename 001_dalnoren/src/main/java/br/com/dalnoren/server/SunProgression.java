/*
 * Turns qualifying actions by Sun players in server events into advancement criteria. Acting
 * objectives apply only to a living survival player at sequence "sun_4". Their running totals sit
 * in persistent data under the "lotm_sun4_act_" prefix, capped by ACT_TARGETS, and each whole unit
 * awards one step criterion before ExpansionActingServer.reconcile runs. Ritual requirements (an
 * undead purge count and a daytime 3x3 gold foundation) apply to Sun-pathway players at sequence
 * level 5 or lower and then call AdvancementRituals.reconcile. Prefixed counters are copied across
 * player clones, and Sun contact NPCs get a formula-book trade.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.progression.ExpansionActingServer;
import br.com.dalnoren.progression.SunProgressionDefinitions;
import br.com.dalnoren.revamp.RevampSupport;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;

import java.util.Arrays;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriterionProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Server events that translate Sun progression and rituals into advancements. */
public final class SunProgression {
    private static final String PREFIX = "lotm_sun4_act_";
    private static boolean survival(ServerPlayer p){return p.isAlive()&&!p.isCreative()&&!p.isSpectator();}
    /**
     * Short-circuiting means ensureInitialized is only called once the player is in survival and
     * at sun_4.
     */
    private static boolean acting(ServerPlayer p){return survival(p)&&"sun_4".equals(PlayerService.state(p).sequenceId())&&ExpansionActingServer.ensureInitialized(p);}
    private static boolean ritualPlayer(ServerPlayer p){Catalog.Sequence c=PlayerService.state(p).currentSequence();return survival(p)&&c!=null&&c.pathwayId().equals("sun")&&c.level()<=5;}
    /**
     * The target counts as hostile if it is an Enemy, or a Mob that targets the player, is
     * corrupted, or is judged hostile by BeyonderActors. It must also not be friendly, and the
     * player must be allowed to use the target's block position.
     */
    private static boolean hostile(ServerPlayer p,LivingEntity e){return e!=p&&(e instanceof Enemy||e instanceof Mob m&&(m.getTarget()==p||BeyonderActors.corrupted(m)||BeyonderActors.hostile(m,p)))&&!RevampSupport.friendly(p,e)&&WorldService.mayUse(p,e.blockPosition());}
    /**
     * Copies the key set before removing so the tag is not changed while iterating; this also
     * drops the spear target list, which shares the prefix.
     */
    public static void resetActing(ServerPlayer p){for(String k:new java.util.ArrayList<>(p.getPersistentData().keySet()))if(k.startsWith(PREFIX))p.getPersistentData().remove(k);}
    /**
     * Does nothing if the advancement is not loaded or lacks the criterion.
     */
    private static void award(ServerPlayer p,String id,String criterion){AdvancementHolder h=p.level().getServer().getAdvancements().get(Identifier.parse(id));if(h!=null&&h.value().criteria().containsKey(criterion))p.getAdvancements().award(h,criterion);}
    /**
     * Awards only the lowest unfinished step among step_1 to step_limit, so each call adds at most
     * one step.
     */
    private static void advance(ServerPlayer p,String id,int limit){AdvancementHolder h=p.level().getServer().getAdvancements().get(Identifier.parse(id));if(h==null)return;AdvancementProgress pr=p.getAdvancements().getOrStartProgress(h);for(int n=1;n<=limit;n++){String k="step_"+n;CriterionProgress x=pr.getCriterion(k);if(x!=null&&!x.isDone()){p.getAdvancements().award(h,k);return;}}}
    /**
     * Objectives 1 and 3 count ten per step; for example, a stored 27 plus 8 gives 35, then 3
     * units, and step_1 to step_3 are awarded. Other objectives count one per unit. The objective
     * number is 1-based into ACT_TARGETS, and non-finite or non-positive amounts are ignored.
     */
    private static void total(ServerPlayer p,int objective,double amount){if(!Double.isFinite(amount)||amount<=0||!acting(p))return;String k=PREFIX+objective;double v=Math.min(SunProgressionDefinitions.ACT_TARGETS[objective-1],p.getPersistentData().getDoubleOr(k,0)+amount);p.getPersistentData().putDouble(k,v);int units=objective==1||objective==3?(int)(v/10):(int)v;for(int i=1;i<=units;i++)award(p,"lotm:acting/sun_4/objective_"+objective,"step_"+i);ExpansionActingServer.reconcile(p);}
    /**
     * Credits objective 1 with damage prevented from a hostile attacker; a null attacker adds
     * nothing.
     */
    public static void absorbed(ServerPlayer p,LivingEntity attacker,double prevented){if(attacker!=null&&hostile(p,attacker))total(p,1,prevented);}
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event){
        if(!(event.getSource().getEntity() instanceof ServerPlayer p)||event.getHealthDamage()<=0||!hostile(p,event.getEntity())||!acting(p))return;
        // The power in effect when this event fires decides the objective: mini sun adds its
        // health damage to objective 3, and holy spear adds 1 to objective 2 per new target.
        String power=PowerDamage.ability();
        if("sun_4_mini_sun".equals(power))total(p,3,event.getHealthDamage());
        // Splitting an empty string yields one empty entry, so the first UUID makes size 2. The
        // size<=17 test before adding caps the list at 17 distinct targets.
        if("sun_4_holy_spear".equals(power)){String key=PREFIX+"spear_targets";String identity=event.getEntity().getUUID().toString();java.util.ArrayList<String> prior=new java.util.ArrayList<>(Arrays.asList(p.getPersistentData().getStringOr(key,"").split(",")));if(prior.size()<=17&&!prior.contains(identity)){prior.add(identity);p.getPersistentData().putString(key,String.join(",",prior));total(p,2,1);}}
    }
    /**
     * Runs at lowest priority and skips cancelled deaths, so only deaths that stand count. An
     * undead kill by a ritual player advances purge by one of its 32 steps; a hostile kill adds 1
     * to objective 4 when acting.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void killed(LivingDeathEvent event){if(event.isCanceled()||!(event.getSource().getEntity() instanceof ServerPlayer p)||!survival(p)||!WorldService.mayUse(p,event.getEntity().blockPosition()))return;LivingEntity target=event.getEntity();if(ritualPlayer(p)&&target.typeHolder().is(EntityTypeTags.UNDEAD)){advance(p,"lotm:ritual_requirements/sun_4/purge",32);AdvancementRituals.reconcile(p);}if(hostile(p,target))total(p,4,1);}
    public static boolean goldenFoundation(ServerPlayer p,BlockPos placed){
        // Requires the Overworld, a clock time below 12000 within the 24000 cycle, and a gold
        // block at the placed position.
        if(!ritualPlayer(p)||p.level().dimension()!=Level.OVERWORLD||Math.floorMod(p.level().getOverworldClockTime(),24000)>=12000||!p.level().getBlockState(placed).is(Blocks.GOLD_BLOCK))return false;
        // Tries all nine 3x3 squares containing the placed block. For a placed block at
        // (10,64,10), corners run from (8,64,8) to (10,64,10). Each cell must be loaded, be gold,
        // have a surface height no higher than its y+1, and be usable by the player.
        for(int dx=-2;dx<=0;dx++)for(int dz=-2;dz<=0;dz++){BlockPos corner=placed.offset(dx,0,dz);boolean ok=true;for(int x=0;x<3&&ok;x++)for(int z=0;z<3;z++){BlockPos at=corner.offset(x,0,z);if(!p.level().hasChunkAt(at)||!p.level().getBlockState(at).is(Blocks.GOLD_BLOCK)||p.level().getHeight(Heightmap.Types.WORLD_SURFACE,at.getX(),at.getZ())>at.getY()+1||!WorldService.mayUse(p,at)){ok=false;break;}}if(ok){award(p,"lotm:ritual_requirements/sun_4/golden_foundation","foundation");AdvancementRituals.reconcile(p);return true;}}
        return false;
    }
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void placed(BlockEvent.EntityPlaceEvent event){if(!event.isCanceled()&&event.getEntity() instanceof ServerPlayer p)goldenFoundation(p,event.getPos());}
    /**
     * Copies each prefixed tag from the original player so acting totals and spear targets survive
     * death and dimension return.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event){if(event.getEntity() instanceof ServerPlayer p){var from=event.getOriginal().getPersistentData();for(String k:from.keySet())if(k.startsWith(PREFIX))p.getPersistentData().put(k,from.get(k).copy());}}
    /**
     * Only server-side Sun NPCs get the offer. Previous uses are looked up under the contact key
     * plus the offer's future index, and the offer costs 8 SOLI for a formula book, with 2 maximum
     * uses, 0 XP and 0 price multiplier.
     */
    public static void formulaOffer(ExpansionOrganizations.ContactNpc npc,MerchantOffers offers){if(!npc.pathway().equals("sun")||npc.level().isClientSide())return;ExpansionState state=ExpansionState.get((net.minecraft.server.level.ServerLevel)npc.level());int used=state.tradeUses.getOrDefault(ContactStock.key(npc)+offers.size(),0);offers.add(new MerchantOffer(new ItemCost(BrokerContent.SOLI.get(),8),java.util.Optional.empty(),new ItemStack(LotmMod.item("formula_book_sun_4")),used,2,0,0));}
    private SunProgression(){}
}
