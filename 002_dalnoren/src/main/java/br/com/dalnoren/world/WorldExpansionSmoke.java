/*
 * Runs an in-game smoke test on a live server's overworld and returns how many checks ran,
 * throwing on the first failed one. It lays a 12x8 stone floor with two air layers around
 * (1024,286,1024). It then drives the Hornacis encounter by setting the game clock and calling
 * HornacisEncounter.tick directly, covering charge timing, stone collision, three containment
 * steps and the 60-tick extraction. Next it exercises expedition reservations, generation checks,
 * NBT round trips, receipts and legacy reconciliation through WorldService and WorldExpeditions.
 * The finally block removes the goat, the fake player and the test expeditions, restores every
 * recorded block and resets game time.
 */
package br.com.dalnoren.world;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;

/** Smoke test em servidor isolado: fixture local, jogador sem conexão e Hornacis real spawnado. */
public final class WorldExpansionSmoke {
    /**
     * Reset at the start of run and returned at its end.
     */
    private static int checks;
    /**
     * Counts the check before testing it, so a failing check is counted when it throws.
     */
    private static void require(boolean ok,String message){checks++;if(!ok)throw new IllegalStateException("World expansion smoke: "+message);}
    public static int run(MinecraftServer server)throws Exception{
        // Refuses to run unless the JVM property lotm.smoke is true, because the test rewrites
        // blocks, game time and saved world state in the overworld.
        if(!Boolean.getBoolean("lotm.smoke"))throw new IllegalStateException("Isolated smoke server required");checks=0;
        // Game time is set through ServerLevelData so each tick call sees an exact timestamp;
        // originalTime is put back in finally.
        ServerLevel level=server.overworld();long originalTime=level.getGameTime();ServerLevelData clock=(ServerLevelData)level.getLevelData();
        // originals keeps insertion order so restoration replays blocks as captured;
        // reservationIds lists expedition keys to remove afterwards.
        WorldState state=WorldState.get(level);LinkedHashMap<BlockPos,BlockState>originals=new LinkedHashMap<>();ArrayList<String>reservationIds=new ArrayList<>();
        // A random UUID keeps the fake player's receipts and expeditions apart from any real
        // player's.
        FakePlayer player=new FakePlayer(level,new GameProfile(UUID.randomUUID(),"LotmWorldEight"));Goat goat=null;BlockPos center=new BlockPos(1024,286,1024);level.getChunk(center);
        // Covers x -6..5, z -4..3 and y -1..1, 288 positions, with stone at y -1 and air above.
        // Any block entity aborts the test because only the BlockState is saved and restoring it
        // could not bring that data back. Flag 3 updates neighbours and sends the change to
        // clients.
        try{for(int x=-6;x<6;x++)for(int z=-4;z<4;z++)for(int y=-1;y<=1;y++){BlockPos pos=center.offset(x,y,z);level.getChunk(pos);if(level.getBlockEntity(pos)!=null)throw new IllegalStateException("Fixture avoids block entities");originals.put(pos,level.getBlockState(pos));level.setBlock(pos,(y==-1?Blocks.STONE:Blocks.AIR).defaultBlockState(),3);}
            // plateau must accept the fixture, then reject it once the block under center is air;
            // the support is replaced before the next case.
            require(HornacisEncounter.plateau(level,center),"rocky standing point with at least two open exits accepted");level.setBlock(center.below(),Blocks.AIR.defaultBlockState(),3);require(!HornacisEncounter.plateau(level,center),"missing support under the body rejects plateau");level.setBlock(center.below(),Blocks.STONE.defaultBlockState(),3);
            // Same pattern for headroom: stone directly above center must reject the plateau.
            level.setBlock(center.above(),Blocks.STONE.defaultBlockState(),3);require(!HornacisEncounter.plateau(level,center),"blocked headroom rejects plateau");level.setBlock(center.above(),Blocks.AIR.defaultBlockState(),3);
            // The three newer plant sources must be registered as lotm:<blockId> and use the plant
            // renewal of 8, 20 harvest ticks (one second at 20 ticks per second) and the plant
            // flag.
            for(WorldContent.Source source:List.of(WorldContent.Source.ROSE,WorldContent.Source.TORN_APPLE,WorldContent.Source.SUNFLOWER)){ResourceBlock block=WorldContent.SOURCES.get(source).get();require(BuiltInRegistries.BLOCK.getKey(block).toString().equals("lotm:"+source.blockId),"new plant registered");require(source.renewal==WorldRules.sourceRenewal("plant",8)&&source.harvestTicks==20&&source.plant,"Clown plant cycle and one-second tool action");}
            // Checked while the fake player is not yet in the level.
            require(!WorldService.mayObtainBookEight(player),"human denied book8 by configured access gate");require(!WorldService.offerBookEight(player),"book8 cannot be issued without nearby tutor");
            // The player stands 4 blocks east of the goat and is added to the level without
            // joining the player list, so getPlayer must return null.
            player.snapTo(center.getX()+4.5,center.getY(),center.getZ()+.5,0,0);level.addNewPlayer(player);require(server.getPlayerList().getPlayer(player.getUUID())==null,"probe is not a connected player");
            // The HORNACIS type is created and cast to Goat, so it must produce a Goat.
            goat=(Goat)((EntityType<?>)MobContent.HORNACIS.get()).create(level,EntitySpawnReason.EVENT);require(goat!=null,"vanilla goat prototype exists");goat.snapTo(center.getX()+.5,center.getY(),center.getZ()+.5,0,0);
            // configure binds the goat to center and the fake player's UUID before it enters the
            // level.
            EventHooks.finalizeMobSpawn(goat,level,level.getCurrentDifficultyAt(center),EntitySpawnReason.EVENT,null);HornacisEncounter.configure(goat,level,center,player.getUUID(),1);require(level.addFreshEntity(goat),"Hornacis registered type enters entity lifecycle");require(WorldService.isHornacis(goat),"Hornacis classification");
            // Expected after configure: 40 health, armor 3 and AI off.
            require(goat.getHealth()==40f&&goat.getAttributeValue(Attributes.ARMOR)==3.0,"40HP and armor3");require(goat.isNoAi(),"vanilla random ram disabled");
            // Example: with telegraphStart = T, one tick schedules lotm_charge_start at T+30, a
            // 30-tick telegraph.
            clock.setGameTime(originalTime+60);long telegraphStart=level.getGameTime();CompoundTag tag=goat.getPersistentData();HornacisEncounter.tick(level);require(tag.getLongOr("lotm_charge_start",0L)==telegraphStart+30,"charge telegraph lasts30ticks");
            // At T+29, one tick early, no charge end may be set yet.
            clock.setGameTime(telegraphStart+29);HornacisEncounter.tick(level);require(tag.getLongOr("lotm_charge_end",0L)==0L,"charge cannot begin before full telegraph");
            // At T+30 the charge starts, and its end is now+27, under 30 ticks.
            clock.setGameTime(telegraphStart+30);long now=level.getGameTime();HornacisEncounter.tick(level);require(tag.getLongOr("lotm_charge_end",0L)==now+27,"charge burst capped below1.5seconds");
            // Stone east of center is the obstacle. Without advancing time, the next tick must
            // reset the charge end to 0 and set lotm_horn_exposed.
            level.setBlock(center.east(),Blocks.STONE.defaultBlockState(),3);HornacisEncounter.tick(level);require(tag.getLongOr("lotm_charge_end",-1L)==0L&&tag.getBooleanOr("lotm_horn_exposed",false),"stone collision exposes horn");
            // Both are measured from now, the charge start: 70 ticks of recovery and 140 until the
            // next charge, 3.5 and 7 seconds.
            require(tag.getLongOr("lotm_recovery_until",0L)==now+70&&tag.getLongOr("lotm_next_charge",0L)==now+140,"recovery3.5seconds and cooldown7seconds");
            // The player stands 2 blocks west of the goat (-1.5 against +0.5) with shears. The
            // first contain gives one step and no receipt under specimen:<goat uuid>, and
            // repeating it in the same recovery leaves the count at 1.
            player.snapTo(center.getX()-1.5,center.getY(),center.getZ()+.5,0,0);player.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.SHEARS));HornacisEncounter.contain(player,goat);require(tag.getIntOr("lotm_contain_steps",0)==1&&!tag.getBooleanOr("lotm_spent",false)&&WorldService.receipt(level,"specimen:"+goat.getUUID())==null,"first containment does not resolve or reward");HornacisEncounter.contain(player,goat);require(tag.getIntOr("lotm_contain_steps",0)==1,"same recovery cannot count twice");
            // Each pass clears the obstacle, moves the player back east and jumps to the next
            // charge time now+140, where window must equal phase. It then waits the 30-tick
            // telegraph, starts the charge, collides with fresh stone and contains from the west,
            // so the steps rise to 2, then 3.
            for(int phase=2;phase<=3;phase++){level.setBlock(center.east(),Blocks.AIR.defaultBlockState(),3);player.snapTo(center.getX()+4.5,center.getY(),center.getZ()+.5,0,0);clock.setGameTime(now+140);HornacisEncounter.tick(level);require(tag.getLongOr("lotm_window",0L)==phase,"next containment requires a distinct announced charge");clock.setGameTime(level.getGameTime()+30);now=level.getGameTime();HornacisEncounter.tick(level);level.setBlock(center.east(),Blocks.STONE.defaultBlockState(),3);HornacisEncounter.tick(level);player.snapTo(center.getX()-1.5,center.getY(),center.getZ()+.5,0,0);HornacisEncounter.contain(player,goat);require(tag.getIntOr("lotm_contain_steps",0)==phase,"valid distinct recovery advances containment");}
            // Three steps set lotm_contained but issue nothing yet.
            require(tag.getBooleanOr("lotm_contained",false)&&!tag.getBooleanOr("lotm_spent",false)&&WorldService.receipt(level,"specimen:"+goat.getUUID())==null,"third recovery contains without immediate output");
            // Extraction starts, then the player moves 6 blocks west of the goat; one tick later
            // nothing has been issued.
            HornacisEncounter.contain(player,goat);player.snapTo(center.getX()-5.5,center.getY(),center.getZ()+.5,0,0);clock.setGameTime(now+=1);HornacisEncounter.tick(level);require(WorldService.receipt(level,"specimen:"+goat.getUUID())==null&&!tag.getBooleanOr("lotm_spent",false),"distance cancels extraction without reward");
            // Restarted from 2 blocks away, emptying the main hand also cancels on the next tick.
            player.snapTo(center.getX()-1.5,center.getY(),center.getZ()+.5,0,0);HornacisEncounter.contain(player,goat);player.setItemInHand(InteractionHand.MAIN_HAND,ItemStack.EMPTY);clock.setGameTime(now+=1);HornacisEncounter.tick(level);require(WorldService.receipt(level,"specimen:"+goat.getUUID())==null,"tool removal cancels extraction");
            // Restarts with shears and runs 59 ticks, one game tick apart.
            player.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.SHEARS));HornacisEncounter.contain(player,goat);for(int tick=1;tick<=59;tick++){clock.setGameTime(now+=1);HornacisEncounter.tick(level);}
            // After 59 ticks there is no receipt; the single extra tick here makes 60.
            require(WorldService.receipt(level,"specimen:"+goat.getUUID())==null&&!tag.getBooleanOr("lotm_spent",false),"59 active ticks cannot complete three-second extraction");clock.setGameTime(now+=1);HornacisEncounter.tick(level);
            // The receipt must carry count 1 and the fake player's UUID as owner.
            require(tag.getBooleanOr("lotm_spent",false),"three recoveries and60active ticks resolve specimen");WorldClaims.Receipt first=WorldService.receipt(level,"specimen:"+goat.getUUID());require(first!=null&&first.count()==1&&first.owner().equals(player.getUUID().toString()),"one owner-bound horn receipt");
            // A further contain must leave the same receipt; the east stone is then cleared.
            HornacisEncounter.contain(player,goat);require(first.equals(WorldService.receipt(level,"specimen:"+goat.getUUID())),"containment cannot issue twice");level.setBlock(center.east(),Blocks.AIR.defaultBlockState(),3);
            // Builds a version 2, generation 1 ROSE expedition placed 2 blocks south of center,
            // inside the fixture, keyed owner:ingredient. The key is recorded for cleanup, and the
            // state is marked dirty before reserveReceipt must succeed.
            WorldState.Expedition e=new WorldState.Expedition();e.id=UUID.randomUUID().toString();e.owner=player.getUUID().toString();e.ingredient=WorldContent.Source.ROSE.ingredient;e.biome="minecraft:flower_forest";e.version=2;e.generation=1;e.state="PLACED";e.x=e.placedX=center.getX();e.y=e.placedY=center.getY();e.z=e.placedZ=center.getZ()+2;String key=e.owner+":"+e.ingredient;state.expeditions.put(key,e);reservationIds.add(key);state.setDirty();require(WorldService.reserveReceipt(level,e),"reservation durable before source");
            // The placement receipt is written before the block is set. The node is then stamped
            // with the expedition UUID, the owner and generation 1, which currentSource must
            // accept.
            WorldService.placementReceipt(level,e);BlockPos pos=new BlockPos(e.placedX,e.placedY,e.placedZ);ResourceBlock block=WorldContent.SOURCES.get(WorldContent.Source.ROSE).get();level.setBlock(pos,block.defaultBlockState(),3);ResourceEntity node=(ResourceEntity)level.getBlockEntity(pos);node.initializeExpedition(UUID.fromString(e.id),player.getUUID(),1);require(WorldExpeditions.currentSource(level,node),"current reservation source authorized");
            // Round-trips the entity through full NBT and loadStatic; the copy must keep the
            // expedition flag, UUID and generation.
            CompoundTag nbt=node.saveWithFullMetadata(level.registryAccess());ResourceEntity copy=(ResourceEntity)BlockEntity.loadStatic(pos,node.getBlockState(),nbt,level.registryAccess());require(copy!=null&&copy.expedition()&&copy.sourceId().toString().equals(e.id)&&copy.expeditionGeneration()==1,"reservation identity survives NBT");
            // Raising the receipt to generation 2 makes the generation 1 node no longer current.
            // Re-stamping it with generation 2 under the same UUID makes it current again.
            e.generation=2;WorldService.placementReceipt(level,e);require(!WorldExpeditions.currentSource(level,node),"superseded physical source becomes inert");node.initializeExpedition(UUID.fromString(e.id),player.getUUID(),2);require(WorldExpeditions.currentSource(level,node),"replacement retains UUID and new durable generation");
            // Claims one ingredient for slot 0 using only the owner's UUID, after which reconcile
            // must mark the expedition RESOLVED.
            require(WorldService.claimForOwner(level,"source:"+e.id+":0",player.getUUID(),e.ingredient,1,1),"commit ingredient without connected player");WorldExpeditions.reconcile(level,state,e,player);require(e.state.equals("RESOLVED"),"output receipt resolves expedition before replacement");
            // reconcile must also have written the propagule receipt under
            // source:<id>:0:propagule.
            require(WorldService.receipt(level,"source:"+e.id+":0:propagule")!=null,"missing child propagule receipt repaired for same owner");
            // Removing the block and reconciling again must leave RESOLVED.
            level.setBlock(pos,Blocks.AIR.defaultBlockState(),3);WorldExpeditions.reconcile(level,state,e,player);require(e.state.equals("RESOLVED"),"destroyed resolved source never becomes pending");
            // The legacy record has only id, owner, ingredient, biome, PLACED and placed
            // coordinates; version, generation and x/y/z keep their defaults. It replaces the
            // entry under the same key, so cleanup still removes it.
            WorldState.Expedition legacy=new WorldState.Expedition();legacy.id=UUID.randomUUID().toString();legacy.owner=player.getUUID().toString();legacy.ingredient=e.ingredient;legacy.biome=e.biome;legacy.state="PLACED";legacy.placedX=pos.getX();legacy.placedY=pos.getY();legacy.placedZ=pos.getZ();state.expeditions.put(key,legacy);
            // A natural node of the same type at the same position gets its own sourceId.
            // reconcile must mark the record LEGACY_UNCERTAIN and leave that node's id and
            // non-expedition state unchanged.
            level.setBlock(pos,block.defaultBlockState(),3);ResourceEntity unrelated=(ResourceEntity)level.getBlockEntity(pos);unrelated.initializeNatural();UUID unrelatedId=unrelated.sourceId();WorldExpeditions.reconcile(level,state,legacy,player);require(legacy.state.equals("LEGACY_UNCERTAIN"),"legacy position/type/cycle is not source identity proof");require(unrelated.sourceId().equals(unrelatedId)&&!unrelated.expedition(),"legacy recovery never adopts an unrelated replacement block");
        }finally{if(goat!=null)goat.discard();level.removePlayerImmediately(player,Entity.RemovalReason.DISCARDED);for(String key:reservationIds)state.expeditions.remove(key);state.setDirty();for(Map.Entry<BlockPos,BlockState> entry:originals.entrySet())level.setBlock(entry.getKey(),entry.getValue(),3);clock.setGameTime(originalTime);}return checks;
    }
}
