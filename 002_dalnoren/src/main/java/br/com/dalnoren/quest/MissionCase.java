/*
 * Holds one mission's persisted state, serialised with Gson, where a non-empty id marks the
 * mission as active. fromJson first checks raw JSON types, then binds the fields and enforces the
 * contract for the consultation, cache and haunting kinds. An inactive record must hold only
 * default values, apart from nextAccept and usedTargets. clear produces exactly that inactive
 * shape and keeps those two fields.
 */
package br.com.dalnoren.quest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Bounded persisted state of one mission. */
public final class MissionCase {
    private static final Gson JSON = new Gson();
    public int version = 1;
    public String id = "", owner = "", kind = "", dimension = "";
    public String tutor = "";
    public long epoch, started, nextAccept, origin, target, samples;
    /**
     * choice -1 means unanswered; active missions accept variant 0..2 and choice -1..2.
     */
    public int variant, choice = -1;
    public boolean consulted, compared, examined, dreamReady, dreamSolved, proof;
    /**
     * At most 512 distinct non-null entries, and an active mission's target must be among them.
     */
    public List<Long> usedTargets = new ArrayList<>();
    // Actors and outcome of a haunting mission.
    public String apparition = "", beneficiary = "";
    public boolean banished;
    public boolean active(){return !id.isEmpty();}
    /**
     * Throws IllegalArgumentException when id is empty or malformed.
     */
    public UUID uuid(){return UUID.fromString(id);}
    /**
     * Requires the stored owner string to equal the player's UUID text and the stored epoch to
     * equal the given cycle.
     */
    public boolean belongs(UUID player,long cycle){return active()&&owner.equals(player.toString())&&epoch==cycle;}
    public void clear(){beneficiary="";apparition="";tutor="";dimension="";kind="";owner="";id="";samples=0;target=0;origin=0;started=0;epoch=0;variant=0;choice=-1;dreamSolved=dreamReady=examined=compared=consulted=proof=banished=false;}
    public String toJson(){return JSON.toJson(this);}
    public static MissionCase fromJson(String source){
        if(source==null||source.isBlank())return new MissionCase();
        if(source.length()>65536)throw new IllegalArgumentException("Mission state exceeds bound");
        JsonObject root=JsonParser.parseString(source).getAsJsonObject();
        // The version must be written exactly as the number 1, so 1.0 fails because getAsString
        // returns the raw number text.
        if(!root.has("version")||!root.get("version").isJsonPrimitive()||!root.getAsJsonPrimitive("version").isNumber()||!root.get("version").getAsString().equals("1"))throw new IllegalArgumentException("Unsupported or missing mission schema");
        for(String key:java.util.List.of("id","owner","kind","dimension","tutor","apparition","beneficiary"))if(root.has(key)&&(!root.get(key).isJsonPrimitive()||!root.getAsJsonPrimitive(key).isString()))throw new IllegalArgumentException("Mission string type: "+key);
        // Each value must be a plain decimal integer that fits a long; variant and choice must
        // also fit an int, as the next line checks.
        for(String key:java.util.List.of("epoch","started","nextAccept","origin","target","samples","variant","choice"))if(root.has(key))strictLong(root.get(key));
        for(String key:java.util.List.of("variant","choice"))if(root.has(key))Integer.parseInt(root.get(key).getAsString());
        for(String key:java.util.List.of("consulted","compared","examined","dreamReady","dreamSolved","proof","banished"))if(root.has(key)&&(!root.get(key).isJsonPrimitive()||!root.getAsJsonPrimitive(key).isBoolean()))throw new IllegalArgumentException("Mission boolean type: "+key);
        // A null or non-numeric element fails strictLong's primitive test.
        if(root.has("usedTargets")){if(!root.get("usedTargets").isJsonArray())throw new IllegalArgumentException("Mission locations must be an array");for(var element:root.getAsJsonArray("usedTargets"))strictLong(element);}
        MissionCase state=JSON.fromJson(root,MissionCase.class);
        if(state==null||state.version!=1||state.usedTargets==null||state.usedTargets.size()>512||state.nextAccept<0||state.started<0)throw new IllegalArgumentException("Invalid mission state");
        if(state.id==null||state.owner==null||state.kind==null||state.dimension==null||state.tutor==null||state.apparition==null||state.beneficiary==null)throw new IllegalArgumentException("Null mission fields");
        // Duplicates show up as a HashSet smaller than the list.
        if(state.usedTargets.stream().anyMatch(java.util.Objects::isNull)||new java.util.HashSet<>(state.usedTargets).size()!=state.usedTargets.size())throw new IllegalArgumentException("Null or duplicate mission location");
        if(state.active()){
            // Throws on an empty or malformed UUID, so an active mission needs an id, owner and
            // tutor.
            canonicalUuid(state.id);canonicalUuid(state.owner);canonicalUuid(state.tutor);
            if(!java.util.Set.of("consultation","cache","haunting").contains(state.kind)||state.epoch<1||state.epoch>9||state.variant<0||state.variant>2||state.choice<-1||state.choice>2||state.dimension.length()>160||!state.dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")||!state.usedTargets.contains(state.target))throw new IllegalArgumentException("Invalid mission contract");
            if(state.kind.equals("haunting")){
                canonicalUuid(state.apparition);canonicalUuid(state.beneficiary);
                // On a haunting, banished must equal proof, and the dream and consultation flags
                // must stay unset with choice -1.
                if(state.banished!=state.proof||state.consulted||state.compared||state.examined||state.dreamReady||state.dreamSolved||state.choice!=-1)throw new IllegalArgumentException("Invalid haunting phase");
            }else{
                if(!state.apparition.isEmpty()||!state.beneficiary.isEmpty()||state.banished)throw new IllegalArgumentException("Haunting actors in another mission");
                // Proof needs consulted for consultation, plus examined when variant is 2; for
                // cache it needs compared.
                if(state.proof&&(state.kind.equals("consultation")?!state.consulted||(state.variant==2&&!state.examined):!state.compared))throw new IllegalArgumentException("Mission proof lacks prerequisite action");
                if(state.dreamReady&&state.choice!=-1)throw new IllegalArgumentException("Answered dream still pending");
                // dreamSolved must be true exactly when the answer equals the variant: variant 1
                // with choice 1 requires true, and choice -1 requires false.
                if(state.dreamSolved!=(state.choice!=-1&&state.choice==state.variant))throw new IllegalArgumentException("Dream result contradicts answer");
            }
        }else if(!state.owner.isEmpty()||!state.kind.isEmpty()||!state.dimension.isEmpty()||!state.tutor.isEmpty()||!state.apparition.isEmpty()||!state.beneficiary.isEmpty()||state.epoch!=0||state.started!=0||state.origin!=0||state.target!=0||state.samples!=0||state.variant!=0||state.choice!=-1||state.consulted||state.compared||state.examined||state.dreamReady||state.dreamSolved||state.proof||state.banished)throw new IllegalArgumentException("Inactive mission retains active state");
        return state;
    }
    /**
     * Rejects fractions, exponents and leading zeros, then overflow through parseLong.
     */
    private static void strictLong(JsonElement value){if(!value.isJsonPrimitive()||!value.getAsJsonPrimitive().isNumber()||!value.getAsString().matches("-?(0|[1-9][0-9]*)"))throw new IllegalArgumentException("Mission integer type");Long.parseLong(value.getAsString());}
    private static void canonicalUuid(String value){if(!UUID.fromString(value).toString().equals(value))throw new IllegalArgumentException("Noncanonical mission UUID");}
}
