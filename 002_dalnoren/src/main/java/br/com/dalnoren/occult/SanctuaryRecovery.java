/*
 * Decides whether a player stands in a sanctuary of their own pathway and slowly restores sanity
 * while they stay there safely. tick relies on inside and keeps per-player visits in a
 * WeakHashMap, so the dwell timer restarts on leaving, danger, or a pathway or dimension change.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.expansion.ExpansionState;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

public final class SanctuaryRecovery{
    private record Visit(String path,String dimension,long since,boolean announced){}private static final Map<ServerPlayer,Visit>VISITS=new WeakHashMap<>();
    /**
     * Any containing landmark that is not a sanctuary vetoes shelter, even when another containing
     * landmark matches the pathway.
     */
    public static boolean inside(ServerPlayer p){CharacterState c=PlayerService.state(p);if(c.currentSequence()==null)return false;String path=c.currentSequence().pathwayId();List<MonumentalStructures.CompletedLandmark>sites=MonumentalStructures.completedNear(p.level(),p.blockPosition(),0).stream().filter(s->s.bounds().contains(p.position())).toList();if(sites.stream().anyMatch(s->!MonumentalStructureCatalog.definition(s.id()).sanctuary()))return false;if(sites.stream().anyMatch(s->s.pathway().equals(path)))return true;
        // Pathway contacts only shelter a player who has cover overhead
        if(p.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,p.blockPosition().getX(),p.blockPosition().getZ())<=p.blockPosition().getY()+1)return false;
        // A contact counts within 6 blocks vertically and a squared distance of 144, that is 12
        // blocks, of its stored position.
        return ExpansionState.get(p.level()).contacts.values().stream().anyMatch(s->!s.itinerant&&MonumentalStructures.supportsSanctuaryBranch(s.branch)&&path.equals(s.pathway)&&Math.abs(p.getY()-s.y)<=6&&p.blockPosition().distSqr(new BlockPos(s.x,s.y,s.z))<=144);}
    /**
     * A hazard, or mob damage within the last 200 ticks, clears the visit, so the wait starts
     * over.
     */
    public static boolean tick(ServerPlayer p){CharacterState c=PlayerService.state(p);if(!p.isAlive()||p.isSpectator()||c.currentSequence()==null||!inside(p)||OccultService.hazard(p)>0||p.getLastHurtByMobTimestamp()>0&&p.getLastHurtByMobTimestamp()>p.tickCount-200){VISITS.remove(p);return false;}
        // Recovery starts after 100 units of OccultService.now. Each call then adds 100/9000, so
        // 9,000 calls restore a full 100. The message is sent once per visit, and full sanity
        // returns true without saving.
        String path=c.currentSequence().pathwayId();String dimension=p.level().dimension().identifier().toString();long now=OccultService.now(p);Visit v=VISITS.get(p);if(v==null||!v.path.equals(path)||!v.dimension.equals(dimension)){v=new Visit(path,dimension,now,false);VISITS.put(p,v);}OccultState s=OccultService.state(p);if(s.sanity>=100)return true;if(now-v.since<100)return false;if(!v.announced){p.sendSystemMessage(Component.translatable("lotm.ritual.choices.sanctuary"));VISITS.put(p,new Visit(path,dimension,v.since,true));}s.recover(100.0/(100*90));OccultService.save(p,s);return true;}
    private SanctuaryRecovery(){}
}
