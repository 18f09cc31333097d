/*
 * Stores a per-player notebook as JSON in the player's persistent data under one key. The notebook
 * holds lists of marked places, a movement trail, doors, formula studies and observations. parse
 * throws on oversized text, a wrong version, null lists, lists over their caps, or any malformed
 * entry. write re-parses its own output, so save never stores text that load would reject. load
 * turns a failed parse into an empty notebook flagged invalid, and save then writes nothing,
 * leaving the stored text as it was.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Bounded notebook: world marks, door ledger, formula study, and field observations. */
public final class ArcaneFieldNotes {
    private static final Gson JSON = new Gson();
    private static final String KEY = "lotm_arcane_notes_v1";
    public record Place(String dimension,int x,int y,int z,long at,boolean mystical){public BlockPos pos(){return new BlockPos(x,y,z);}}
    public record Door(String dimension,int x,int y,int z,long at,boolean open,String type){public BlockPos pos(){return new BlockPos(x,y,z);}}
    public record Study(String formula,String source,long at,boolean tested){}
    public record Observation(String kind,String dimension,int x,int y,int z,long at,boolean dangerous){}
    /**
     * selected indexes marks. parse limits it to 0..5, matching the six-mark cap, and selected()
     * wraps it with floorMod in case the list is shorter.
     */
    public int version=1,selected; public List<Place> marks=new ArrayList<>(),trail=new ArrayList<>();
    public List<Door> doors=new ArrayList<>(); public List<Study> studies=new ArrayList<>();
    public List<Observation> observations=new ArrayList<>();
    /**
     * Transient, so Gson neither writes nor reads it; only load sets it false, after a failed
     * parse.
     */
    public transient boolean valid=true;

    public static ArcaneFieldNotes parse(String raw){
        // The length cap runs before Gson, so oversized text is rejected unparsed.
        if(raw.length()>24_000) throw new IllegalArgumentException("arcane_notes_bound");
        ArcaneFieldNotes n=JSON.fromJson(raw,ArcaneFieldNotes.class);
        // An explicit JSON null for a list, or blank input (which makes n null), fails here. The
        // size caps match the mutators' eviction limits: 6 marks, 32 trail points, 8 doors, 16
        // studies, 16 observations.
        if(n==null||n.version!=1||n.marks==null||n.trail==null||n.doors==null||
           n.studies==null||n.observations==null||n.marks.size()>6||n.trail.size()>32||
           n.doors.size()>8||n.studies.size()>16||n.observations.size()>16||
           n.selected<0||n.selected>5) throw new IllegalArgumentException("arcane_notes");
        for(Place p:n.marks) place(p); for(Place p:n.trail) place(p);
        for(Door d:n.doors) if(d==null||!id(d.dimension)||!id(d.type)||!coords(d.x,d.y,d.z)||
            d.at<0) throw new IllegalArgumentException("arcane_door");
        Set<String> forms=new HashSet<>();
        // Each formula must come from HermitArts.formulas() and appear once; forms.add returns
        // false on a repeat, failing the whole parse. The source must start with "hermit_" and
        // resolve to a catalog sequence.
        for(Study f:n.studies) if(f==null||!HermitArts.formulas().contains(f.formula)||!forms.add(f.formula)||
            f.source==null||f.source.length()>120||!f.source.startsWith("hermit_")||
            Catalog.INSTANCE.sequence(f.source)==null||f.at<0) throw new IllegalArgumentException("arcane_study");
        for(Observation o:n.observations) if(o==null||o.kind==null||o.kind.length()>120||!id(o.dimension)||
            !coords(o.x,o.y,o.z)||o.at<0) throw new IllegalArgumentException("arcane_observation");
        return n;
    }
    private static void place(Place p){ if(p==null||!id(p.dimension)||!coords(p.x,p.y,p.z)||p.at<0) throw new IllegalArgumentException("arcane_place");}
    /**
     * Requires a lowercase namespaced id: namespace, colon, path, at most 160 characters.
     */
    private static boolean id(String s){ return s!=null&&s.length()<=160&&s.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"); }
    /**
     * Widening to long before abs keeps Integer.MIN_VALUE from staying negative. For example, x =
     * -30,000,001 fails and y = 4096 passes.
     */
    private static boolean coords(int x,int y,int z){ return Math.abs((long)x)<=30_000_000&&Math.abs((long)z)<=30_000_000&&Math.abs((long)y)<=4096; }
    public String write(){ String s=JSON.toJson(this); parse(s); return s; }
    public static ArcaneFieldNotes load(ServerPlayer p){
        String raw=p.getPersistentData().getStringOr(KEY,"");
        // A missing key reads as "", which yields a fresh notebook rather than a parse error.
        try{return raw.isEmpty()?new ArcaneFieldNotes():parse(raw);}
        catch(RuntimeException bad){ArcaneFieldNotes n=new ArcaneFieldNotes();n.valid=false;return n;}
    }
    public void save(ServerPlayer p){if(valid)p.getPersistentData().putString(KEY,write());}
    public static String dimension(ServerPlayer p){return p.level().dimension().identifier().toString();}
    public static Place here(ServerPlayer p,boolean mystical){BlockPos at=p.blockPosition();return new Place(dimension(p),at.getX(),at.getY(),at.getZ(),RevampSupport.now(p),mystical);}
    public Place selected(){return marks.isEmpty()?null:marks.get(Math.floorMod(selected,marks.size()));}
    /**
     * An existing mark in the same dimension with squared distance under 4 is replaced. At six
     * marks the oldest is dropped, and the new mark becomes selected.
     */
    public void mark(Place p){marks.removeIf(o->o.dimension.equals(p.dimension)&&o.pos().distSqr(p.pos())<4);if(marks.size()==6)marks.removeFirst();marks.add(p);selected=marks.size()-1;}
    /**
     * Skips a point within squared distance 64 of the last trail point in the same dimension. From
     * (0,64,0), a point at (7,64,0) gives 49 and is skipped; one at (8,64,0) gives 64 and is kept.
     */
    public void trail(Place p){if(!trail.isEmpty()){Place last=trail.getLast();if(last.dimension.equals(p.dimension)&&last.pos().distSqr(p.pos())<64)return;}if(trail.size()==32)trail.removeFirst();trail.add(p);}
    public boolean learned(String f){return studies.stream().anyMatch(s->s.formula.equals(f));}
    /**
     * Returns false for a formula already studied, keeping formulas unique as parse requires.
     */
    public boolean learn(String f,String source,long now){if(learned(f))return false;studies.add(new Study(f,source,now,false));return true;}
    /**
     * Records are immutable, so a tested study is replaced in place with a copy marked true.
     */
    public void tested(String f){for(int i=0;i<studies.size();i++){Study s=studies.get(i);if(s.formula.equals(f)&&!s.tested)studies.set(i,new Study(f,s.source,s.at,true));}}
    /**
     * Dedupes like mark but also matches on kind, then evicts the oldest at 16.
     */
    public void observation(Observation o){observations.removeIf(x->x.kind.equals(o.kind)&&x.dimension.equals(o.dimension)&&new BlockPos(x.x,x.y,x.z).distSqr(new BlockPos(o.x,o.y,o.z))<4);if(observations.size()==16)observations.removeFirst();observations.add(o);}
    private ArcaneFieldNotes(){}
}
