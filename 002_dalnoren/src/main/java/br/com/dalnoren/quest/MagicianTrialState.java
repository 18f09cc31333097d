/*
 * Holds one player's progress in the Magician trial as public mutable fields that Gson writes out
 * in toJson and rebuilds in fromJson. fromJson rejects any document that breaks fixed bounds or
 * cross-field rules. begin starts a fresh scenario in PREPARED. retry draws a new attempt inside
 * the same scenario. fail moves the state to FAILED. The completedEpoch and completedAttempt pair
 * acts as a completion receipt, which ritualComplete compares against an acquisition epoch.
 */
package br.com.dalnoren.quest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Per-player bounded state for the Magician trial. */
public final class MagicianTrialState {
    /**
     * A block placed by the scenario: its packed position, the block identifier
     * that was placed and the identifier of the block it replaced.
     */
    public record Placed(long position, String block, String previous) {}
    /**
     * Shared by toJson and fromJson, so both sides use the same field naming and default Gson
     * settings.
     */
    private static final Gson JSON = new Gson();
    public int version = 1;
    /**
     * fromJson accepts epoch and completedEpoch only from 0 to 9, and epoch must be non-zero once
     * an attempt exists.
     */
    public long epoch, origin, completedEpoch;
    /**
     * fromJson accepts status IDLE, PREPARED, ACTIVE, READY, COMPLETE or FAILED, and mode "",
     * ritual, flame or rescue.
     */
    public String owner = "", mode = "", status = "IDLE", completedAttempt = "";
    /**
     * fromJson bounds: elapsed 0..7200, phase 0..3, phaseTicks 0..1200, prepared 0..7 and escapes
     * 0..3.
     */
    public int prepared, elapsed, phase, phaseTicks, escapes;
    public boolean mechanism, contributed, jumped, cargo, surfaced;
    public String lastFailure = "", attempt = "", scenario = "", dimension = "";
    public long destination;
    /**
     * fromJson allows at most 512 entries, each with a distinct position.
     */
    public java.util.List<Placed> placed = new ArrayList<>();
    /**
     * Each list holds distinct canonical UUID strings, at most 5 spectators and 64 routes.
     */
    public List<String> spectators = new ArrayList<>(), usedRoutes = new ArrayList<>();
    /**
     * hasLast flags whether lastX..lastZ hold a recorded position; begin and fail clear it, and
     * fromJson requires all three coordinates to be finite.
     */
    public boolean hasLast;
    public double lastX, lastY, lastZ;

    public boolean active(){return status.equals("ACTIVE");}
    /**
     * Requires both a matching epoch and a recorded attempt; for example, completedEpoch 3 with
     * acquisition 3 and a non-empty completedAttempt gives true.
     */
    public boolean ritualComplete(long acquisition){return completedEpoch==acquisition&&!completedAttempt.isEmpty();}
    /**
     * Attempt and scenario start as the same new UUID; placed, usedRoutes and the completion
     * receipt are left untouched, while spectators is replaced with an empty list.
     */
    public void begin(String owner,String mode,long epoch,String dimension,long origin,long destination){this.owner=owner;this.mode=mode;this.epoch=epoch;this.dimension=dimension;this.origin=origin;this.destination=destination;attempt=UUID.randomUUID().toString();scenario=attempt;status="PREPARED";prepared=elapsed=phase=phaseTicks=escapes=0;hasLast=surfaced=cargo=jumped=contributed=mechanism=false;lastFailure="";spectators=new ArrayList<>();}
    /**
     * Keeps owner, mode, epoch, scenario, prepared and spectators, so after a retry attempt no
     * longer equals scenario.
     */
    public void retry(){attempt=UUID.randomUUID().toString();elapsed=phase=phaseTicks=escapes=0;hasLast=surfaced=cargo=jumped=contributed=mechanism=false;lastFailure="";status="PREPARED";}
    /**
     * Only status, reason, hasLast and cargo change; the counters and the attempt stay in place.
     */
    public void fail(String reason){status="FAILED";lastFailure=reason;hasLast=false;cargo=false;}
    public String toJson(){return JSON.toJson(this);}
    /**
     * Raw JSON types are checked before Gson binding, so a wrong type or a non-integer number
     * fails with IllegalArgumentException instead of being coerced; null or blank input yields a
     * default IDLE state.
     */
    public static MagicianTrialState fromJson(String source){
        if(source==null||source.isBlank())return new MagicianTrialState();
        // The size cap is applied before any parsing work is done.
        if(source.length()>180000)throw new IllegalArgumentException("Magician scenario JSON bound");
        JsonObject r=JsonParser.parseString(source).getAsJsonObject();
        // Integer keys must be JSON numbers written as plain decimal integers: 5 passes, while
        // 5.0, 05 and 1e2 fail; parseLong and parseInt throw NumberFormatException, itself an
        // IllegalArgumentException, on overflow.
        for(String k:java.util.List.of("version","elapsed","phase","phaseTicks","prepared","escapes","epoch","origin","destination","completedEpoch"))if(r.has(k)){var e=r.get(k);if(!e.isJsonPrimitive()||!e.getAsJsonPrimitive().isNumber()||!e.getAsString().matches("-?(0|[1-9][0-9]*)"))throw new IllegalArgumentException("Scenario integer type");Long.parseLong(e.getAsString());if(java.util.Set.of("version","elapsed","phase","phaseTicks","prepared","escapes").contains(k))Integer.parseInt(e.getAsString());}
        // Runs after the integer check, so getAsInt here cannot meet a fractional or oversized
        // value.
        if(!r.has("version")||r.get("version").getAsInt()!=1)throw new IllegalArgumentException("Unsupported Magician scenario schema");
        for (String k : List.of("owner","attempt","scenario","dimension","mode","status","completedAttempt","lastFailure")) if (r.has(k) && (!r.get(k).isJsonPrimitive() || !r.getAsJsonPrimitive(k).isString())) throw new IllegalArgumentException("Scenario string type");
        for (String k : List.of("mechanism","contributed","jumped","cargo","surfaced","hasLast")) if (r.has(k) && (!r.get(k).isJsonPrimitive() || !r.getAsJsonPrimitive(k).isBoolean())) throw new IllegalArgumentException("Scenario boolean type");
        for (String k : List.of("lastX","lastY","lastZ")) if (r.has(k) && (!r.get(k).isJsonPrimitive() || !r.getAsJsonPrimitive(k).isNumber())) throw new IllegalArgumentException("Scenario coordinate type");
        // Every placement must be an object with a strict integer position and string block and
        // previous values.
        if(r.has("placed")){if(!r.get("placed").isJsonArray())throw new IllegalArgumentException("Placement array type");for(var e:r.getAsJsonArray("placed")){if(!e.isJsonObject())throw new IllegalArgumentException("Placement object type");var o=e.getAsJsonObject();if(!o.has("position")||!o.get("position").isJsonPrimitive()||!o.getAsJsonPrimitive("position").isNumber()||!o.get("position").getAsString().matches("-?(0|[1-9][0-9]*)"))throw new IllegalArgumentException("Placement position type");Long.parseLong(o.get("position").getAsString());for(String k:java.util.List.of("block","previous"))if(!o.has(k)||!o.get(k).isJsonPrimitive()||!o.getAsJsonPrimitive(k).isString())throw new IllegalArgumentException("Placement block type");}}
        MagicianTrialState s=JSON.fromJson(r,MagicianTrialState.class);
        // Rejects any field that binding left null, for example an explicit null for spectators.
        if(s.owner==null||s.attempt==null||s.scenario==null||s.dimension==null||s.mode==null||s.status==null||s.completedAttempt==null||s.lastFailure==null||s.placed==null||s.spectators==null||s.usedRoutes==null)throw new IllegalArgumentException("Missing scenario fields");
        if(s.epoch<0||s.epoch>9||s.completedEpoch<0||s.completedEpoch>9||s.elapsed<0||s.elapsed>7200||s.phase<0||s.phase>3||s.phaseTicks<0||s.phaseTicks>1200||s.prepared<0||s.prepared>7||s.escapes<0||s.escapes>3||s.placed.size()>512||s.spectators.size()>5||s.usedRoutes.size()>64||s.lastFailure.length()>256)throw new IllegalArgumentException("Scenario bounds");
        if(!java.util.Set.of("IDLE","PREPARED","ACTIVE","READY","COMPLETE","FAILED").contains(s.status)||!java.util.Set.of("","ritual","flame","rescue").contains(s.mode))throw new IllegalArgumentException("Scenario phase");
        // With an attempt, owner, attempt and scenario must be canonical UUIDs, and dimension must
        // be a namespaced id such as "minecraft:overworld"; without one, the state must be IDLE at
        // epoch 0 with nothing placed.
        if(!s.attempt.isEmpty()){uuid(s.owner);uuid(s.attempt);uuid(s.scenario);if(s.epoch==0||s.mode.isEmpty()||s.dimension.length()>160||!s.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))throw new IllegalArgumentException("Scenario identity");}
        else if(!s.status.equals("IDLE")||s.epoch!=0||!s.placed.isEmpty())throw new IllegalArgumentException("Scenario lacks identity");
        // completedAttempt and a non-zero completedEpoch must appear together or not at all.
        if(!s.completedAttempt.isEmpty()){uuid(s.completedAttempt);if(s.completedEpoch==0)throw new IllegalArgumentException("Missing completion epoch");}
        else if(s.completedEpoch!=0)throw new IllegalArgumentException("Missing completion receipt");
        // A completed ritual needs prepared 7, escapes 3 and a receipt matching the current
        // attempt and epoch.
        if(s.status.equals("COMPLETE")&&s.mode.equals("ritual")&&(s.prepared!=7||s.escapes!=3||s.completedEpoch!=s.epoch||!s.completedAttempt.equals(s.attempt)))throw new IllegalArgumentException("Ritual lacks physical phases");
        // READY needs cargo plus the mode's own result: three escapes for ritual, jumped for
        // flame, surfaced for rescue.
        if(s.status.equals("READY")&&(!s.cargo||(s.mode.equals("ritual")&&s.escapes!=3)||(s.mode.equals("flame")&&!s.jumped)||(s.mode.equals("rescue")&&!s.surfaced)))throw new IllegalArgumentException("Delivery lacks physical result");
        if(!Double.isFinite(s.lastX)||!Double.isFinite(s.lastY)||!Double.isFinite(s.lastZ))throw new IllegalArgumentException("Scenario movement");
        // Placements need a listed block, a previous block of air or water and unique positions;
        // spectators and routes must be canonical UUIDs with no repeats.
        java.util.HashSet<Long> positions=new java.util.HashSet<>();for(Placed p:s.placed)if(p==null||p.block==null||p.previous==null||!positions.add(p.position)||!java.util.Set.of("lotm:trial_stage","lotm:trial_beam","lotm:trial_goal","lotm:trial_step","minecraft:lever","minecraft:campfire","minecraft:water").contains(p.block)||!java.util.Set.of("minecraft:air","minecraft:water").contains(p.previous))throw new IllegalArgumentException("Scenario placement");java.util.HashSet<String> ids=new java.util.HashSet<>();for(String id:s.spectators){uuid(id);if(!ids.add(id))throw new IllegalArgumentException("Repeated spectator");}ids=new java.util.HashSet<>();for(String id:s.usedRoutes){uuid(id);if(!ids.add(id))throw new IllegalArgumentException("Repeated route");}
        return s;
    }
    /**
     * The round-trip comparison rejects forms that UUID.fromString accepts but prints differently,
     * such as uppercase hex; malformed text makes fromString throw IllegalArgumentException.
     */
    private static void uuid(String value){if(value==null||!UUID.fromString(value).toString().equals(value))throw new IllegalArgumentException("Noncanonical scenario UUID");}
}
