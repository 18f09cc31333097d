/*
 * Runs an in-world scenario, only when the lotm.smoke system property is true, that drives the
 * chained lupine form, venom and passive regeneration through the real action, tick and damage
 * paths. It returns the number of checks made. run clears a block region in the overworld and adds
 * a fake player, then advances game time by hand so costs and durations can be checked as exact
 * numbers. Each scenario starts with ready so state from the one before does not carry over. The
 * finally block restores blocks, time, difficulty and use permission and removes the spawned
 * player and entities, whether the checks pass or throw.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.FieldArts;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.world.WorldService;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;

/** System-property-gated behaviour smoke for the chained lupine path; never part of normal execution. */
public final class WerewolfSmoke {
    /**
     * The random UUID gives each run its own per-player entries. The probe is made vulnerable and
     * put in survival so that damage, healing and effects apply to it.
     */
    private static final class Probe extends net.neoforged.neoforge.common.util.FakePlayer {
        Probe(ServerLevel level){super(level,new GameProfile(UUID.randomUUID(),"LotmWerewolf"));
            setPermanentlyInvulnerable(false);setGameMode(GameType.SURVIVAL);connection.markClientLoaded();}
    }
    /**
     * Every check adds to the counter before testing, so the count returned by run is the number
     * of checks made. The first failure throws with its reason.
     */
    private static int checks; private static void check(boolean value,String why){checks++;if(!value)throw new IllegalStateException("Werewolf smoke: "+why);}
    /**
     * The 0.02 tolerance absorbs float rounding in health and spirituality, and the message
     * reports both values.
     */
    private static void near(double actual,double expected,String why){check(Math.abs(actual-expected)<.02,why+" actual="+actual+" expected="+expected);}

    /**
     * Resets what an earlier scenario could leave behind: runtime and power state, occult state,
     * effects, inventory, sneaking, ground contact, chained pressure and the regeneration
     * timestamp. It then sets an admin chained sequence 7 at full health and binds the given
     * module.
     */
    private static void ready(Probe p,String id){RevampRuntime.clear(p);ExpansionPowers.clear(p.getUUID());
        OccultService.save(p,new OccultState());p.removeAllEffects();p.getInventory().clearContent();p.setShiftKeyDown(false);p.setOnGround(true);
        p.getPersistentData().putInt("lotm_chained_pressure",0);p.getPersistentData().remove("lotm_chained_regen_at");
        PlayerService.save(p,CharacterState.adminSequence("chained",7));p.setHealth(p.getMaxHealth());bind(p,id);}
    /**
     * Binds to slot 0,0. A refused bind fails the run; an allowed one is saved.
     */
    private static void bind(ServerPlayer p,String id){var s=PlayerService.state(p);check(s.bind(0,0,id).allowed(),"bind current module "+id);PlayerService.save(p,s);}
    /**
     * The cast goes through PlayerService.action, the same entry point a network action uses.
     */
    private static void cast(ServerPlayer p){PlayerService.action(p,new LotmNetwork.Action("cast","",0));}
    /**
     * Game time and tickCount advance before each RevampRuntime.tick, so time-based logic sees
     * exactly one tick per loop.
     */
    private static void ticks(ServerPlayer p,ServerLevelData clock,int count){for(int i=0;i<count;i++){clock.setGameTime(clock.getGameTime()+1);p.tickCount++;RevampRuntime.tick(p);}}
    /**
     * Zeroing invulnerability and the damage cooldown lets hits in the same game time all land.
     * hurtServer must report that damage was applied.
     */
    private static void hit(ServerPlayer p,Mob target,float damage){target.setInvulnerableTime(0);target.damageCooldownTime=0;
        check(target.hurtServer(p.level(),p.level().damageSources().playerAttack(p),damage),"real native melee contact");}

    public static int run(MinecraftServer server) {
        // Refuses to run unless the property is set, and resets the counter so that each run
        // counts from zero.
        if(!Boolean.getBoolean("lotm.smoke"))throw new IllegalStateException("isolated smoke only");checks=0;
        var level=server.overworld();var clock=(ServerLevelData)level.getLevelData();long original=clock.getGameTime();var oldDifficulty=level.getDifficulty();
        // The LinkedHashMap keeps each original block state in visit order, and entities lists
        // every spawn that must be discarded.
        var blocks=new LinkedHashMap<BlockPos,BlockState>();var entities=new ArrayList<Entity>();Probe p=null;SmokeLoadedArea loading=null;try{
            server.setDifficulty(Difficulty.NORMAL,true);BlockPos base=new BlockPos(1600,280,1600);
            loading=new SmokeLoadedArea(level,base);
            // The region spans x -5..5, z -5..12 and y -1..5, which is 11×18×7 = 1386 positions: a
            // stone floor at y -1 with air above it. Flag 3 updates neighbours and clients.
            for(int x=-5;x<=5;x++)for(int z=-5;z<=12;z++)for(int y=-1;y<=5;y++){BlockPos pos=base.offset(x,y,z);level.getChunk(pos);
                    // Only block states are saved, so a block entity here could not be restored,
                    // and the run stops before touching it.
                    if(level.getBlockEntity(pos)!=null)throw new IllegalStateException("refuses preexisting block entity");blocks.put(pos,level.getBlockState(pos));
                    level.setBlock(pos,y==-1?Blocks.STONE.defaultBlockState():Blocks.AIR.defaultBlockState(),3);}
            // The time is rounded down to a multiple of 20 and moved 1000 ticks on: an original
            // time of 12345 gives (617+50)*20 = 13340. This puts the 20-tick upkeep pulses on
            // whole-second boundaries.
            p=new Probe(level);p.snapTo(base.getX()+.5,base.getY(),base.getZ()+.5,0,0);level.addNewPlayer(p);clock.setGameTime((original/20+50)*20);
            ready(p,"revamp_chained_lupina");loading.ensureVisible();
            check(RevampModules.canonical(PlayerService.state(p),"chained_7_subordinacao_por_veneno").equals("revamp_chained_veneno"),"old universal subordination is represented by the current finite venom module");
            // The form must be absent after 19 ticks and present after the 20th.
            double sp=PlayerService.state(p).spirituality();cast(p);ticks(p,clock,19);
            check(!FieldArts.active(p,"revamp_chained_lupina"),"transformation cannot appear before preparation");
            ticks(p,clock,1);check(FieldArts.active(p,"revamp_chained_lupina")&&PowerForms.remaining(p.getUUID())==300,"real hotbar creates the finite synchronized lupine form");
            // The first spend equals the module cost plus one 1.52 upkeep. Each further 20 ticks
            // costs 1.52.
            near(sp-PlayerService.state(p).spirituality(),RevampModules.get("revamp_chained_lupina").cost()+1.52,"form pays activation plus the first aligned upkeep pulse");
            sp=PlayerService.state(p).spirituality();ticks(p,clock,20);near(sp-PlayerService.state(p).spirituality(),1.52,"one second pays one current lupine upkeep");
            // Jump boost must be at amplifier 1.
            check(p.hasEffect(net.minecraft.world.effect.MobEffects.SPEED)&&p.hasEffect(net.minecraft.world.effect.MobEffects.JUMP_BOOST)&&p.getEffect(net.minecraft.world.effect.MobEffects.JUMP_BOOST).getAmplifier()==1,"lupine movement uses actual speed and jump effects");
            // A second cast of the same bound action ends the form and clears its remaining time.
            cast(p);check(!FieldArts.active(p,"revamp_chained_lupina")&&PowerForms.remaining(p.getUUID())==0,"same hotbar action voluntarily releases form and presentation");

            // Casting venom without the form must neither arm it nor spend spirituality.
            ready(p,"revamp_chained_veneno");sp=PlayerService.state(p).spirituality();cast(p);
            check(!FieldArts.active(p,"revamp_chained_veneno"),"venom requires the actual lupine state");near(PlayerService.state(p).spirituality(),sp,"missing form does not debit venom");
            // Enters the form, waits the 20 preparation ticks, then binds and casts venom.
            bind(p,"revamp_chained_lupina");cast(p);ticks(p,clock,20);bind(p,"revamp_chained_veneno");cast(p);
            check(FieldArts.active(p,"revamp_chained_veneno"),"venom arms while transformed");
            var enemy=EntityTypes.WITCH.create(level,EntitySpawnReason.COMMAND);check(enemy!=null,"native living opponent");
            // The witch stands two blocks in front of the probe, with no AI and 100 health so that
            // the hits cannot kill it.
            enemy.snapTo(base.getX()+.5,base.getY(),base.getZ()+2.5,0,0);enemy.setNoAi(true);enemy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);enemy.setHealth(100);entities.add(enemy);level.addFreshEntity(enemy);loading.ensureVisible();
            // Damage through the skill path must leave the claw-hit counter at zero.
            UUID originalId=enemy.getUUID();PowerDamage.hurt(p,"revamp_chained_veneno",enemy,1);
            check(p.getPersistentData().getIntOr("lotm_chained_venom_hits",0)==0,"scripted skill damage cannot fabricate physical claw contacts");
            // A hit of 1 must take 3.0 health, which is 1 plus the 2 lupine bonus.
            float hp=enemy.getHealth();hit(p,enemy,1);near(hp-enemy.getHealth(),3.0,"real lupine contact adds two HP");
            check(!enemy.hasEffect(net.minecraft.world.effect.MobEffects.POISON),"one physical contact does not consume the two-hit poison budget");
            // The second real hit applies 80 ticks of poison and disarms venom.
            hit(p,enemy,1);check(enemy.hasEffect(net.minecraft.world.effect.MobEffects.POISON)&&enemy.getEffect(net.minecraft.world.effect.MobEffects.POISON).getDuration()==80&&!FieldArts.active(p,"revamp_chained_veneno"),"second contact applies finite poison and spends venom once");
            // Poison is removed first, so its absence after the third hit shows that the venom was
            // not reused.
            enemy.removeEffect(net.minecraft.world.effect.MobEffects.POISON);hit(p,enemy,1);check(!enemy.hasEffect(net.minecraft.world.effect.MobEffects.POISON),"third contact cannot reuse spent venom");
            // The target keeps its UUID and no-AI flag and gains no power form.
            check(enemy.getUUID().equals(originalId)&&enemy.isNoAi()&&PowerForms.remaining(originalId)==0,"venom never steals identity, AI or creates an obsolete auxiliary");

            RevampRuntime.clear(p);check(!FieldArts.active(p,"revamp_chained_lupina")&&PowerForms.remaining(p.getUUID())==0,"cleanup removes temporary lupine state");
            // With pressure 8, 21 ticks covers the preparation window plus one tick, yet no form
            // may appear and nothing may be spent.
            ready(p,"revamp_chained_lupina");p.getPersistentData().putInt("lotm_chained_pressure",8);sp=PlayerService.state(p).spirituality();cast(p);ticks(p,clock,21);
            check(!FieldArts.active(p,"revamp_chained_lupina")&&PowerForms.remaining(p.getUUID())==0,"unsafe pressure blocks transformation");
            near(PlayerService.state(p).spirituality(),sp,"pressure rejection does not spend resources");

            // Regeneration is passive, so binding it to the hotbar must be refused.
            ready(p,"revamp_chained_lupina");check(!PlayerService.state(p).bind(0,0,"revamp_chained_regeneracao").allowed(),"lupine regeneration is a passive, not a redundant hotbar action");
            // Full food, and a tickCount at least 100 past the last hurt-by-mob time, make the
            // probe count as fed and out of combat.
            p.setHealth(p.getMaxHealth()-10);p.getFoodData().setFoodLevel(20);p.tickCount=Math.max(p.tickCount,p.getLastHurtByMobTimestamp()+100);
            sp=PlayerService.state(p).spirituality();hp=p.getHealth();ticks(p,clock,20);
            // One 20-tick pulse must heal 4 health and cost 1.9 spirituality.
            near(p.getHealth()-hp,4.0,"fed out-of-combat regeneration restores four real HP");near(sp-PlayerService.state(p).spirituality(),1.9,"passive regeneration spends its real resource");
            // The following 20 ticks must heal nothing, because of the regeneration cooldown.
            hp=p.getHealth();ticks(p,clock,20);near(p.getHealth(),hp,"regeneration cooldown prevents healing every pulse");
            check(PlayerService.state(p).actingPercent()==0,"skill fixture does not fabricate acting objectives");
            return checks;
        }finally{WorldService.setUsePermission((player,pos)->true);if(p!=null){RevampRuntime.clear(p);ExpansionPowers.clear(p.getUUID());level.removePlayerImmediately(p,Entity.RemovalReason.DISCARDED);}
            // Use permission has just been reset to allow all. Only entities not already removed
            // are discarded.
            for(var e:entities)if(!e.isRemoved())e.discard();
            // Original block states go back in recorded order, followed by the game time and the
            // difficulty.
            for(var e:blocks.entrySet())level.setBlock(e.getKey(),e.getValue(),3);clock.setGameTime(original);server.setDifficulty(oldDifficulty,true);
            // The loaded area is closed last, after every restore that needs its chunks has run.
            if(loading!=null)loading.close();
        }
    }
    private WerewolfSmoke(){}
}
