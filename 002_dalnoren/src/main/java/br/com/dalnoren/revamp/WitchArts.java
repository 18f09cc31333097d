/*
 * Runs six witch abilities for each server player: a passive, flame and frost bolts or coatings, a
 * curse, a mirror reading or veil, and a mirror substitute that moves the caster out of a hit.
 * cast checks the request and stores a Prep with a wind-up deadline. tick calls finish once that
 * deadline passes, then advances queued hits, ember marks, frost patches, curses and the
 * substitute. Per-player State lives in a weak map and is rebuilt when its captured context stops
 * being valid, while flying bolts are tracked by projectile UUID. Event handlers resolve bolt
 * impacts, the substitute reaction, melee follow-ups, cutting of patches and exits, and villager
 * goodwill.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Static-only holder: runtime state sits in the two maps below and in persistent-data keys
 * prefixed lotm_witch_ on players, villagers and bolts.
 */
public final class WitchArts {
    /**
     * Ability ids handled here; cast and secondary ignore any other id.
     */
    private static final Set<String> IDS = Set.of("revamp_demonia_bruxa", "revamp_demonia_chama", "revamp_demonia_geada", "revamp_demonia_maldicao", "revamp_demonia_substituto", "revamp_demonia_espelho");
    /**
     * A cast in wind-up: until is the tick at which finish runs, aim is the look vector at cast
     * time, and hand is a copy of the held stack so finish can demand the same focus or blade.
     * floor, target and sample are set only by the abilities that need them and stay null
     * otherwise.
     */
    private record Prep(String id,long until,Vec3 aim,BlockPos floor,UUID target,ItemStack hand,int mode,WitchEvidence.Sample sample) {}
    /**
     * Ember left by a flame hit; fire mode 2 can detonate it only while until is still ahead.
     */
    private record Mark(LivingEntity body,long until) {}
    /**
     * Delayed spiritual damage that tick resolves once due; ember makes a hit that lands leave a
     * Mark.
     */
    private record Pending(String id,LivingEntity body,float amount,long due,boolean ember) {}
    /**
     * Active curse; effect holds the exact instance applied so endCurse and tick can tell whether
     * it was replaced, and start times the damage pulses of mode 0.
     */
    private record Curse(LivingEntity body,int mode,long until,long start,MobEffectInstance effect) {}
    /**
     * One frost floor cell; the constructor spawns its display one block above the floor, so every
     * removal path must also pass model to WitchVisuals.remove.
     */
    private static final class Patch { final BlockPos floor; final Display.ItemDisplay model; final long until;
        Patch(ServerPlayer p, BlockPos f, long u){floor=f;until=u;model=WitchVisuals.create(p,"frost",Vec3.atBottomCenterOf(f.above()),1f,1f,1f);} }
    /**
     * The mode ints are cycled by secondary. coats counts the remaining conducted strikes and coat
     * is the exact stack they are bound to. subUntil, react and exit describe an active
     * substitute, with react ending the reaction window opened by recasting. subResult records how
     * far the last substitute attempt got, for snapshot.
     */
    private static final class State { final RevampRuntime.Context context; Prep prep; int fireMode,frostMode,curseMode,mirrorMode,coats; String subResult="idle"; long coatUntil,subUntil,react; ItemStack coat=ItemStack.EMPTY; BlockPos exit; Display.ItemDisplay substitute;
        /**
         * marks keeps insertion order so its first key is the oldest when the six-mark cap evicts;
         * context is captured here and checked by state().
         */
        final Map<UUID,Mark> marks=new LinkedHashMap<>(); final List<Pending> hits=new ArrayList<>(); final List<Patch> patches=new ArrayList<>(); final List<Curse> curses=new ArrayList<>(); State(ServerPlayer p){context=RevampRuntime.Context.capture(p);} }
    /**
     * Weak keys let a discarded player object be collected; clear also removes entries explicitly.
     */
    private static final Map<ServerPlayer,State> STATES=new WeakHashMap<>();
    /**
     * authority is the ability id whose permission the bolt needs, which differs from id when
     * frost is imitated; origin is the spawn point used for the 14-block range limit.
     */
    private record Bolt(ServerPlayer owner, RevampRuntime.Context context, Snowball body, String id, String authority, double efficiency, Vec3 origin) {}
    /**
     * In-memory only; loaded discards any tagged bolt read back from disk.
     */
    private static final Map<UUID,Bolt> BOLTS=new HashMap<>();
    public static void register(){ NeoForge.EVENT_BUS.register(WitchArts.class); NeoForge.EVENT_BUS.register(WitchVisuals.class); }
    public static Set<String> ids(){ return IDS; }
    /**
     * Keys are prefixed, so say(p,"focus") sends the translatable lotm.witch.focus with the given
     * arguments.
     */
    public static void say(ServerPlayer p,String key,Object... a){ p.sendSystemMessage(Component.translatable("lotm.witch."+key,a)); }
    /**
     * Returns the stored State unless its context no longer matches the player; then clear removes
     * visuals, curses and bolts first, and a fresh State is stored and returned.
     */
    static State state(ServerPlayer p){ State s=STATES.get(p); if(s!=null&&!s.context.valid(p)){clear(p);s=null;} if(s==null){s=new State(p);STATES.put(p,s);} return s; }
    /**
     * A player with a current sequence gives its level, a wild beyonder its sequence, anything
     * else 9. Callers compare these directly: a curse or reading is resisted when the target's
     * value is below the caster's.
     */
    static int rank(LivingEntity e){ return e instanceof ServerPlayer p&&PlayerService.state(p).currentSequence()!=null?PlayerService.state(p).currentSequence().level():e instanceof WildBeyonderEntity w?w.sequence():9; }
    /**
     * Every condition must hold: support usable, module acquired, not blocked by law or transfer,
     * awake, and the stored spell-silence tick not in the future. finish, tick and impact check it
     * again, so losing any of them mid-cast drops the effect.
     */
    static boolean permitted(ServerPlayer p,String id){ return RevampSupport.usable(p)&&RevampModules.acquired(PlayerService.state(p),id)&&!RevampLaw.blocks(p,id)&&!RevampTransfers.blocked(p,id)&&!p.isSleeping()&&p.getPersistentData().getLongOr("lotm_spell_silence_until",0)<=RevampSupport.now(p); }
    /**
     * Enemy, visible within r, and a clear line from eyes to eyes.
     */
    static boolean hostile(ServerPlayer p,LivingEntity e,double r){ return MartialPowers.enemy(p,e)&&RevampSupport.visible(p,e,r)&&ArcaneGeometry.line(p,p.getEyePosition(),e.getEyePosition()); }
    /**
     * A main-hand glass pane or blaze rod is the focus for curse, mirror and substitute.
     */
    static boolean focus(ServerPlayer p){ return p.getMainHandItem().is(Items.GLASS_PANE)||p.getMainHandItem().is(Items.BLAZE_ROD); }
    /**
     * Stricter sight than hostile and with no enemy check: visible within 12 plus clear lines from
     * the caster's eyes to the target's eyes, to 0.2 above its feet and to its mid-height. A curse
     * without a sample needs it.
     */
    static boolean reflection(ServerPlayer p,LivingEntity e){ return RevampSupport.visible(p,e,12)&&ArcaneGeometry.line(p,p.getEyePosition(),e.getEyePosition())&&ArcaneGeometry.line(p,p.getEyePosition(),e.position().add(0,.2,0))&&ArcaneGeometry.line(p,p.getEyePosition(),e.position().add(0,e.getBbHeight()*.5,0)); }
    /**
     * Items that permit flame coating and cutting patches or exits.
     */
    static boolean blade(ItemStack s){ return s.is(ItemTags.SWORDS)||s.is(ItemTags.AXES)||s.is(Items.TRIDENT); }
    /**
     * True only during wind-up; uses get, so it never creates a State.
     */
    public static boolean busy(ServerPlayer p){ State s=STATES.get(p); return s!=null&&s.prep!=null; }
    /**
     * Any lingering effect keeps this true, including queued hits not yet resolved.
     */
    public static boolean sustained(ServerPlayer p){ State s=STATES.get(p); return s!=null&&(s.prep!=null||s.subUntil>0||s.coats>0||!s.patches.isEmpty()||!s.marks.isEmpty()||!s.curses.isEmpty()||!s.hits.isEmpty()); }
    public static boolean substituted(ServerPlayer p){ State s=STATES.get(p); return s!=null&&s.subUntil>RevampSupport.now(p); }

    /**
     * Queues damage for tick to resolve; due is now plus delay, so delay 0 resolves on the next
     * tick. Once 24 hits are queued, new ones are dropped silently.
     */
    public static void spiritual(ServerPlayer p,String id,LivingEntity body,float amount,int delay,boolean ember){ State s=state(p); if(s.hits.size()<24) s.hits.add(new Pending(id,body,amount,RevampSupport.now(p)+delay,ember)); }
    /**
     * Deals indirect magic damage tagged with id, capped at 3 against players. Success is measured
     * by health actually lost, so a blocked or absorbed hit returns false, skips feedback and, for
     * embers, leaves no mark.
     */
    private static boolean damage(ServerPlayer p,String id,LivingEntity e,float amount){ if(!hostile(p,e,32)) return false; float hp=e.getHealth(); PowerDamage.tagged(id,()->e.hurtServer(p.level(),p.level().damageSources().indirectMagic(p,p),e instanceof ServerPlayer?Math.min(3f,amount):amount)); float actual=hp-e.getHealth(); if(actual>0){SkillFeedback.impact(p,id,e,actual);p.level().playSound(null,e.blockPosition(),SoundEvents.AMETHYST_BLOCK_CHIME,SoundSource.PLAYERS,.45f,.65f);return true;}return false;}
    /**
     * Spends one coating charge and queues 5 ember damage 12 ticks later. Example: after coating,
     * three melee hits within 160 ticks each queue one follow-up, and a fourth does nothing.
     */
    public static boolean conduct(ServerPlayer p,LivingEntity e){ State s=state(p); if(s.coats<=0||s.coatUntil<=RevampSupport.now(p)||!permitted(p,"revamp_demonia_chama")) return false; s.coats--; spiritual(p,"revamp_demonia_chama",e,5,12,true); return true; }

    /**
     * Returns false only for unknown ids; every refusal still returns true after telling the
     * player why.
     */
    public static boolean cast(ServerPlayer p,String id){
        if(!IDS.contains(id)) return false;
        // The passive has nothing to cast.
        if(id.equals("revamp_demonia_bruxa")) return true;
        State s=state(p);
        // Recasting during an active substitute opens a 12-tick reaction window instead of a new
        // cast; the substitute handler only teleports while that window is open.
        if(id.equals("revamp_demonia_substituto")&&s.subUntil>RevampSupport.now(p)){ s.react=RevampSupport.now(p)+12; say(p,"reaction"); return true; }
        if(!ArcaneGeometry.canCast(p,id)||SilkenArts.closed(p)){RevampSupport.tell(p,"unavailable");return true;}
        // Fire mode 2 detonates an existing ember at once, skipping the cooldown check and
        // wind-up: it pays reference cost (7,2), removes the mark and queues 3 damage with no
        // delay and no new ember.
        if(id.equals("revamp_demonia_chama")&&s.fireMode==2){
            LivingEntity e=RevampSupport.looked(p,14); Mark m=e==null?null:s.marks.get(e.getUUID());
            if(m==null||m.until<=RevampSupport.now(p)||!hostile(p,e,14)){say(p,"ember_needed");return true;}
            if(!OccultService.pay(p,RevampModules.referenceCost(7,2))) return true;
            s.marks.remove(e.getUUID()); spiritual(p,id,e,3,0,false); SkillFeedback.success(p,id,e.position()); return true;
        }
        CharacterState c=PlayerService.state(p);
        if(c.cooldownRemaining(id,RevampSupport.now(p))>0){RevampSupport.tell(p,"denied","COOLDOWN");return true;}
        // A second cast during a pending wind-up is ignored rather than replacing it.
        if(s.prep!=null) return true;
        // The mode comes from each ability's own counter; substituto falls through to mirrorMode,
        // which its finish branch never reads. wind is the module wind-up in ticks.
        int mode=id.equals("revamp_demonia_chama")?s.fireMode:id.equals("revamp_demonia_geada")?s.frostMode:id.equals("revamp_demonia_maldicao")?s.curseMode:s.mirrorMode; UUID target=null; WitchEvidence.Sample sample=null; BlockPos floor=null; int wind=RevampModules.get(id).windup();
        // Coating mode needs a blade in hand now and again at finish.
        if(id.equals("revamp_demonia_chama")&&mode==1&&!blade(p.getMainHandItem())){say(p,"blade");return true;}
        // A frost field looks for a floor within 12, a substitute within 6; the substitute also
        // needs a focus and no substitute already running.
        if((id.equals("revamp_demonia_geada")&&mode==1)||id.equals("revamp_demonia_substituto")){floor=ArcaneGeometry.floor(p,id.equals("revamp_demonia_substituto")?6:12);if(floor==null){say(p,"floor");return true;}if(id.equals("revamp_demonia_substituto")&&(!focus(p)||substituted(p))){say(p,"focus");return true;}}
        if(id.equals("revamp_demonia_maldicao")||id.equals("revamp_demonia_espelho")){
            if(!focus(p)){say(p,"focus");return true;}
            // Curses in every mode and mirror readings (mode 0) need a target; the veil (mirror
            // mode 1) skips this.
            if(id.equals("revamp_demonia_maldicao")||mode==0){
                WitchEvidence book=WitchEvidence.read(p);sample=book.chosen(p);LivingEntity e=null;
                // By operator precedence this reads (sneaking and rank at most 6) or mirror; those
                // cases take the looked-at entity within 12. Otherwise the selected sample
                // supplies the target if it is in this dimension and loaded.
                if(p.isShiftKeyDown()&&rank(p)<=6||id.equals("revamp_demonia_espelho")) e=RevampSupport.looked(p,12);
                if(e==null&&sample!=null&&sample.dimension().equals(p.level().dimension().identifier().toString())&&p.level().getEntity(sample.target()) instanceof LivingEntity living) e=living;
                // The target must be alive, loaded, not the caster, within 32 blocks (1024
                // squared) and in an allowed area, and for curses an enemy.
                if(e==null||e==p||!e.isAlive()||!p.level().hasChunkAt(e.blockPosition())||p.distanceToSqr(e)>1024||!ArcaneGeometry.allowed(p,p.position(),e.position())||(id.equals("revamp_demonia_maldicao")&&!MartialPowers.enemy(p,e))){say(p,"sample_needed");return true;}
                // Casting without a sample is allowed only for curses at rank 6 or below and for
                // mirror readings; the empty branch accepts those cases.
                if(sample==null&&(rank(p)<=6&&id.equals("revamp_demonia_maldicao")||id.equals("revamp_demonia_espelho"))){}else if(sample==null){say(p,"sample_needed");return true;}
                // A sample for some other entity than the chosen one is dropped, so the cast goes
                // on without a sample, and a curse without a sample then needs full reflection
                // sight.
                if(sample!=null&&!sample.target().equals(e.getUUID()))sample=null;if(id.equals("revamp_demonia_maldicao")&&sample==null&&!reflection(p,e)){say(p,"sample_needed");return true;}target=e.getUUID();
            }
        }
        // With zero wind-up finish runs at once; otherwise tick runs it when until is reached.
        s.prep=new Prep(id,RevampSupport.now(p)+wind,p.getLookAngle(),floor,target,p.getMainHandItem().copy(),mode,sample); SkillFeedback.begin(p,id,wind); if(wind==0) finish(p,s); return true;
    }

    /**
     * Refused during wind-up so a pending Prep keeps its mode.
     */
    public static void secondary(ServerPlayer p,String id){
        if(!IDS.contains(id)||busy(p)) return;
        State s=state(p);
        // Sneaking with curse or mirror steps through stored samples and wraps: with 3 samples and
        // selected 2, the next is 0. Invalid or empty evidence only reports that a sample is
        // needed.
        if(p.isShiftKeyDown()&&(id.equals("revamp_demonia_maldicao")||id.equals("revamp_demonia_espelho"))){WitchEvidence b=WitchEvidence.read(p);if(!b.valid||b.samples.isEmpty()){say(p,"sample_needed");return;}b.selected=(b.selected+1)%b.samples.size();b.save(p);say(p,"selected",b.samples.get(b.selected).label());return;}
        int mode=0;
        // Flame cycles 0 bolt, 1 coating, 2 detonation; frost toggles bolt and field; curse cycles
        // pulses, slowness and glowing; mirror toggles reading and veil. Other ids announce mode
        // 0.
        if(id.equals("revamp_demonia_chama")) mode=s.fireMode=(s.fireMode+1)%3;
        if(id.equals("revamp_demonia_geada")) mode=s.frostMode=1-s.frostMode;
        if(id.equals("revamp_demonia_maldicao")) mode=s.curseMode=(s.curseMode+1)%3;
        if(id.equals("revamp_demonia_espelho")) mode=s.mirrorMode=1-s.mirrorMode;
        say(p,"mode",Component.translatable("lotm.witch.mode."+id+"."+mode)); OccultService.sync(p,false,"");
    }

    /**
     * Own casts: authority equals id and efficiency is 1, so the bolt deals the full 5.
     */
    private static void launch(ServerPlayer p,String id,Vec3 aim){ launch(p,id,id,aim,1); }

    /**
     * Allows at most four live bolts per owner, counting own and imitated ones alike.
     */
    public static boolean imitationRoom(ServerPlayer p){ return BOLTS.values().stream().filter(b->b.owner==p).count()<4; }
    /**
     * What a frost bolt does on landing, for frost cast by other means (the Prophet's grimoire):
     * 5 damage scaled by efficiency clamped to 0.5–1, then 30 ticks of slowness if the target took
     * health loss and is not already slowed.
     */
    public static void frostImpact(ServerPlayer p,LivingEntity target,double efficiency){ if(damage(p,"revamp_demonia_geada",target,(float)(5*Math.clamp(efficiency,.5,1)))&&target.getEffect(MobEffects.SLOWNESS)==null) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,30,0,false,true,true),p); }
    /**
     * Frost bolt fired for the imitation ability: permission is checked against that id, and
     * efficiency, clamped to 0.5–1 in launch, scales the 5 damage, so 0.8 gives 4.
     */
    public static boolean imitateFrost(ServerPlayer p,CastAim aim,double efficiency){ return permitted(p,"revamp_white_tower_imitar")&&imitationRoom(p)&&launch(p,"revamp_demonia_geada","revamp_white_tower_imitar",aim.direction(p,14),efficiency); }
    /**
     * Builds a gravity-free snowball shot at speed 1.15 with no spread, shows a per-element item,
     * and tags it so loaded can discard it after a reload. It is tracked only if the level accepts
     * it, and only own casts, where id equals authority, report to LearnedImitation.
     */
    private static boolean launch(ServerPlayer p,String id,String authority,Vec3 aim,double efficiency){ Snowball b=new Snowball(p.level(),p,new ItemStack(Items.SNOWBALL)); b.setItem(WitchVisuals.item(id.equals("revamp_demonia_chama")?"flame":"spear")); b.shoot(aim.x,aim.y,aim.z,1.15f,0); b.setNoGravity(true); b.getPersistentData().putBoolean("lotm_witch_bolt",true); if(!p.level().addFreshEntity(b)) return false; BOLTS.put(b.getUUID(),new Bolt(p,RevampRuntime.Context.capture(p),b,id,authority,Math.clamp(efficiency,.5,1),b.position())); if(id.equals(authority)){LearnedImitation.began(p,id);LearnedImitation.completed(p,id);} return true; }
    /**
     * Discards this owner's bolts once context, permission or life fails, once one is more than 14
     * blocks from origin (196 squared), or once it leaves an allowed area. It iterates a copy
     * because entries are removed, and spawns particles every second tick.
     */
    private static void tickBolts(ServerPlayer p){ for(Bolt b:List.copyOf(BOLTS.values())){ if(b.owner!=p) continue; if(!b.context.valid(p)||!permitted(p,b.authority)||!b.body.isAlive()||b.origin.distanceToSqr(b.body.position())>196||!ArcaneGeometry.allowed(p,b.origin,b.body.position())){BOLTS.remove(b.body.getUUID());b.body.discard();continue;} if(RevampSupport.now(p)%2==0) ArcaneGeometry.particles(p,b.body.position(),b.body.position().add(0,.2,0),b.id.equals("revamp_demonia_chama")?0x482259:0xA7D9E9);}}
    /**
     * Clears prep before any check so a failing finish never retries, then checks again against
     * the current world. The mirror branch charges its cost and then either stores a 600-tick veil
     * with the caster's rank on the caster or, for a reading, names the side along the larger axis
     * gap (east for greater X, south for greater Z) with 75% when a sample backed it, else 55%.
     */
    private static void finish(ServerPlayer p,State s){ Prep prep=s.prep; s.prep=null; CastingFocus.clear(p); if(prep==null||!permitted(p,prep.id)) return;
        LivingEntity e=prep.target==null?null:p.level().getEntity(prep.target) instanceof LivingEntity living?living:null;
        // Curse and mirror require the same focus stack, with identical components, as at cast
        // time.
        if((prep.id.equals("revamp_demonia_maldicao")||prep.id.equals("revamp_demonia_espelho"))&&(!focus(p)||!ItemStack.isSameItemSameComponents(prep.hand,p.getMainHandItem()))) return;
        // A chosen target must still be alive, within 32 blocks and allowed; without a sample it
        // must also still be visible within 12.
        if(prep.target!=null&&(e==null||!e.isAlive()||p.distanceToSqr(e)>1024||!ArcaneGeometry.allowed(p,p.position(),e.position())||prep.sample==null&&!RevampSupport.visible(p,e,12))){say(p,"changed");return;}
        if(prep.id.equals("revamp_demonia_maldicao")){
            // A sample-backed curse needs the token still held and the sample still in the book,
            // so a sample used up elsewhere during wind-up stops it.
            if(prep.sample==null&&!reflection(p,e)) return; if(prep.sample!=null&&(!WitchEvidence.has(p,prep.sample.token())||!WitchEvidence.read(p).samples.contains(prep.sample))) return;
            // Resistance is decided before charging; a resisted curse still pays the lower
            // reference cost (7,2) instead of (7,8) and still consumes the sample.
            boolean failed=rank(e)<rank(p)||divinationBlocked(p,e); double cost=RevampModules.referenceCost(7,failed?2:8); if(!ArcaneGeometry.charge(p,prep.id,cost)) return; if(prep.sample!=null) WitchEvidence.read(p).consume(p,prep.sample); if(failed){say(p,"resisted");return;}
            // At four curses the oldest ends first. Mode 1 slows and mode 2 applies glowing for 60
            // ticks, but only if the target lacks that effect; otherwise no effect is tracked.
            // Mode 0 stores none and pulses damage in tick.
            if(s.curses.size()==4) endCurse(s,s.curses.getFirst()); MobEffectInstance effect=null; if(prep.mode==1&&e.getEffect(MobEffects.SLOWNESS)==null){effect=new MobEffectInstance(MobEffects.SLOWNESS,60,0,false,true,true);e.addEffect(effect,p);} if(prep.mode==2&&e.getEffect(MobEffects.GLOWING)==null){effect=new MobEffectInstance(MobEffects.GLOWING,60,0,false,true,true);e.addEffect(effect,p);} s.curses.add(new Curse(e,prep.mode,RevampSupport.now(p)+60,RevampSupport.now(p),effect)); ArcaneGeometry.particles(p,p.getEyePosition(),e.getEyePosition(),0x8A508D); say(p,"curse"); }
        else if(prep.id.equals("revamp_demonia_espelho")){ if(!ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost())) return; if(prep.mode==1){p.getPersistentData().putLong("lotm_witch_veil_until",RevampSupport.now(p)+600);p.getPersistentData().putInt("lotm_witch_veil_rank",rank(p));say(p,"veil");} else {if(divinationBlocked(p,e)||rank(e)<rank(p)){say(p,"resisted");return;} double a=Math.toDegrees(Math.atan2(e.getZ()-p.getZ(),e.getX()-p.getX()));say(p,"reading",Component.translatable(Math.abs(e.getX()-p.getX())>Math.abs(e.getZ()-p.getZ())?e.getX()>p.getX()?"lotm.witch.east":"lotm.witch.west":e.getZ()>p.getZ()?"lotm.witch.south":"lotm.witch.north"),prep.sample!=null?"75%":"55%");} }
        else if(prep.id.equals("revamp_demonia_chama")){ if(prep.mode==1&&(!blade(p.getMainHandItem())||!ItemStack.isSameItemSameComponents(prep.hand,p.getMainHandItem()))) return; if(!ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost())) return; if(prep.mode==0) launch(p,prep.id,prep.aim); else {s.coats=3;s.coatUntil=RevampSupport.now(p)+160;s.coat=p.getMainHandItem();say(p,"coated");}}
        else if(prep.id.equals("revamp_demonia_geada")){ if(prep.mode!=0){ ArrayList<BlockPos> cells=new ArrayList<>(); if(prep.floor==null) return;Direction dir=p.getDirection();for(int n=0;n<5;n++){BlockPos cell=prep.floor.relative(dir,n);if(!ArcaneGeometry.floor(p,cell)||!ArcaneGeometry.allowed(p,p.position(),Vec3.atCenterOf(cell)))break;cells.add(cell);}if(cells.isEmpty()||!ArcaneGeometry.charge(p,prep.id,RevampModules.referenceCost(7,7)))return;for(Patch patch:s.patches)WitchVisuals.remove(patch.model);s.patches.clear();for(BlockPos cell:cells)s.patches.add(new Patch(p,cell,RevampSupport.now(p)+100));} else if(ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost())) launch(p,prep.id,prep.aim); }
        else if(prep.id.equals("revamp_demonia_substituto")){ if(prep.floor==null||!ArcaneGeometry.floor(p,prep.floor)||p.distanceToSqr(Vec3.atBottomCenterOf(prep.floor.above()))>36||!ArcaneGeometry.line(p,p.getEyePosition(),Vec3.atBottomCenterOf(prep.floor.above()).add(0,.2,0))||!focus(p)||SilkenArts.closed(p)||!ArcaneGeometry.charge(p,prep.id,RevampModules.get(prep.id).cost())) return; p.getMainHandItem().shrink(1); s.exit=prep.floor; s.subUntil=RevampSupport.now(p)+160; s.substitute=WitchVisuals.create(p,"mirror",Vec3.atBottomCenterOf(prep.floor.above()).add(0,.6,0),1,1,1); say(p,"substitute");}
        // Reached only if the chosen branch did not return early. Coating grants three charges for
        // 160 ticks bound to the held stack. A frost field walks up to five cells from the floor
        // along the caster's facing, stops at the first bad one, and replaces all old patches with
        // 100-tick ones. A substitute consumes one focus item and lasts 160 ticks.
        SkillFeedback.success(p,prep.id,p.position()); OccultService.sync(p,false,""); }

    /**
     * Blocked while the target's veil is active and the reader's rank is at or above the rank
     * stored with it (9 when absent). A veiled player is told at most once per 100 ticks, and the
     * -1000 default lets the first notice through.
     */
    public static boolean divinationBlocked(ServerPlayer reader,LivingEntity target){ long n=RevampSupport.now(reader); boolean blocked=target.getPersistentData().getLongOr("lotm_witch_veil_until",0)>n&&rank(reader)>=target.getPersistentData().getIntOr("lotm_witch_veil_rank",9); if(blocked&&target instanceof ServerPlayer p&&n-p.getPersistentData().getLongOr("lotm_witch_veil_notice",-1000)>100){p.getPersistentData().putLong("lotm_witch_veil_notice",n);say(p,"contested");} return blocked; }
    /**
     * Ends the cooldown only when asked; clear passes false.
     */
    private static void endSub(ServerPlayer p,State s,boolean cooldown){ WitchVisuals.remove(s.substitute); s.substitute=null; s.subUntil=0; s.react=0; s.exit=null; if(cooldown)RevampSupport.endCooldown(p,"revamp_demonia_substituto"); }
    /**
     * Removes the effect only if the body still carries the very instance this curse applied, so a
     * later effect of the same type from elsewhere survives.
     */
    private static void endCurse(State s,Curse c){ s.curses.remove(c); if(c.effect!=null&&c.body.getEffect(c.effect.getEffect())==c.effect) c.body.removeEffect(c.effect.getEffect()); }
    /**
     * Harmed if any owner with rank at or above tier holds a mark or curse on e; otherwise the
     * answer comes from SilkenArts.
     */
    public static boolean harmful(LivingEntity e,int tier){ for(Map.Entry<ServerPlayer,State> pair:STATES.entrySet()) if(rank(pair.getKey())>=tier&&(pair.getValue().marks.containsKey(e.getUUID())||pair.getValue().curses.stream().anyMatch(c->c.body==e))) return true; return SilkenArts.harmful(e,tier); }
    /**
     * Same tier rule as harmful; queued hits are also dropped, though that alone does not set
     * changed. SilkenArts.purge always runs because it is the left operand.
     */
    public static boolean purge(LivingEntity e,int tier){ boolean changed=false; for(Map.Entry<ServerPlayer,State> pair:STATES.entrySet()) if(rank(pair.getKey())>=tier){State s=pair.getValue();changed|=s.marks.remove(e.getUUID())!=null;for(Curse c:List.copyOf(s.curses)) if(c.body==e){endCurse(s,c);changed=true;}s.hits.removeIf(h->h.body==e);} return SilkenArts.purge(e,tier)||changed; }

    /**
     * Bolts tick before the acquisition check, so a player who lost the ability still has stray
     * bolts discarded. The awakening notice fires once per epoch value.
     */
    public static void tick(ServerPlayer p){ tickBolts(p); State s=STATES.get(p); if(!RevampModules.acquired(PlayerService.state(p),"revamp_demonia_bruxa")){ if(s!=null) clear(p); return; } s=state(p); String key="lotm_witch_awakening"; if(p.getPersistentData().getLongOr(key,-1)!=PlayerService.state(p).epoch()){p.getPersistentData().putLong(key,PlayerService.state(p).epoch());say(p,"awakening");SkillFeedback.success(p,"revamp_demonia_bruxa",p.position());}
        // Losing permission during wind-up cancels it and skips the rest of this tick.
        if(s.prep!=null){ if(!permitted(p,s.prep.id)){cancel(p);return;} if(RevampSupport.now(p)>=s.prep.until) finish(p,s); }
        // Due hits resolve in queue order; an ember hit that lands marks the target for 80 ticks.
        // At six marks the oldest is evicted unless the target is already marked, in which case
        // put only renews its expiry.
        for(Pending hit:List.copyOf(s.hits)) if(RevampSupport.now(p)>=hit.due){s.hits.remove(hit);if(permitted(p,hit.id)&&damage(p,hit.id,hit.body,hit.amount)&&hit.ember){if(s.marks.size()==6&&!s.marks.containsKey(hit.body.getUUID()))s.marks.remove(s.marks.keySet().iterator().next());s.marks.put(hit.body.getUUID(),new Mark(hit.body,RevampSupport.now(p)+80));}}
        // Coating charges vanish when time runs out or the held stack is no longer the same
        // object, for example after switching slots.
        s.marks.values().removeIf(m->m.until<=RevampSupport.now(p)||!m.body.isAlive()||m.body.level()!=p.level()); if(s.coats>0&&(s.coatUntil<=RevampSupport.now(p)||s.coat!=p.getMainHandItem())) s.coats=0;
        // A patch breaks on expiry, lost floor, caster over 32 blocks away, unusable area, or
        // light above 10 from the block above. Every fifth tick, hostile bodies in a 1.2 by 2 box
        // above it have horizontal speed scaled by 0.7 plus a 0.025 push along +X; a burning one
        // melts the patch instead.
        for(Patch patch:List.copyOf(s.patches)) if(RevampSupport.now(p)>=patch.until||!ArcaneGeometry.floor(p,patch.floor)||p.distanceToSqr(Vec3.atCenterOf(patch.floor))>1024||!WorldService.mayUse(p,patch.floor)||p.level().getBlockState(patch.floor.above()).getLightEmission(p.level(),patch.floor.above())>10){s.patches.remove(patch);WitchVisuals.remove(patch.model);} else if(RevampSupport.now(p)%5==0){Vec3 at=Vec3.atBottomCenterOf(patch.floor.above());for(LivingEntity e:p.level().getEntitiesOfClass(LivingEntity.class,new AABB(at.add(-.6,0,-.6),at.add(.6,2,.6)),other->hostile(p,other,24))){if(e.isOnFire()){s.patches.remove(patch);WitchVisuals.remove(patch.model);break;}Vec3 v=e.getDeltaMovement();e.setDeltaMovement(v.x*.7+.025,v.y,v.z*.7);e.syncVelocity=true;}}
        // Curses end on expiry, death, lost permission, distance over 32 or a replaced effect.
        // Mode 0 deals 2 only on ticks exactly 20 and 40 after start.
        for(Curse c:List.copyOf(s.curses)) if(RevampSupport.now(p)>=c.until||!c.body.isAlive()||!permitted(p,"revamp_demonia_maldicao")||p.distanceToSqr(c.body)>1024||c.effect!=null&&c.body.getEffect(c.effect.getEffect())!=c.effect) endCurse(s,c); else if(c.mode==0&&(RevampSupport.now(p)-c.start==20||RevampSupport.now(p)-c.start==40))damage(p,"revamp_demonia_maldicao",c.body,2);
        // The substitute ends with cooldown once expired or once its exit can no longer be used.
        if(s.subUntil>0&&(s.subUntil<=RevampSupport.now(p)||!focusExit(p,s))) endSub(p,s,true);
    }
    /**
     * The exit must be within 6 blocks (36 squared), its floor still valid, and a clear line must
     * reach 0.3 above it.
     */
    private static boolean focusExit(ServerPlayer p,State s){ return s.exit!=null&&p.distanceToSqr(Vec3.atBottomCenterOf(s.exit.above()))<=36&&ArcaneGeometry.floor(p,s.exit)&&ArcaneGeometry.line(p,p.getEyePosition(),Vec3.atBottomCenterOf(s.exit.above()).add(0,.3,0)); }

    /**
     * Highest priority so the snowball's own impact is cancelled before other handlers act;
     * removing the entry first turns any later impact for this projectile into a no-op.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void impact(ProjectileImpactEvent e){ Bolt b=BOLTS.remove(e.getProjectile().getUUID()); if(b==null) return; e.setCanceled(true); ServerPlayer p=b.owner; HitResult hit=e.getRayTraceResult();
        // Damage needs every check to pass; otherwise the bolt just bursts. A flame bolt that
        // lands marks the target for 80 ticks, evicting the oldest of six even when the target is
        // already marked; frost adds 30 ticks of slowness if none is present.
        if(b.context.valid(p)&&permitted(p,b.authority)&&b.origin.distanceToSqr(hit.getLocation())<=196&&ArcaneGeometry.allowed(p,b.origin,hit.getLocation())&&hit instanceof EntityHitResult h&&h.getEntity() instanceof LivingEntity target&&hostile(p,target,16)&&damage(p,b.id,target,(float)(5*b.efficiency))){if(b.id.equals("revamp_demonia_chama")){State s=state(p);if(s.marks.size()==6)s.marks.remove(s.marks.keySet().iterator().next());s.marks.put(target.getUUID(),new Mark(target,RevampSupport.now(p)+80));}else if(target.getEffect(MobEffects.SLOWNESS)==null)target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,30,0,false,true,true),p);} p.level().sendParticles(ParticleTypes.END_ROD,hit.getLocation().x,hit.getLocation().y,hit.getLocation().z,6,.13,.13,.13,.02); b.body.discard(); }

    /**
     * Acts only while react is at or after now. subResult keeps the last stage reached for
     * snapshot: damage means the source was excluded, and teleport means payment succeeded but the
     * move failed. Magic and invulnerability-bypassing damage never trigger it, and the attacker
     * must be a living enemy.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void substitute(LivingIncomingDamageEvent e){ if(!(e.getEntity() instanceof ServerPlayer p)) return; State s=STATES.get(p); if(s==null||s.subUntil<=RevampSupport.now(p)||s.react<RevampSupport.now(p)) return; s.subResult="damage"; if(!(e.getSource().getEntity() instanceof LivingEntity attacker)||!MartialPowers.enemy(p,attacker)||e.getSource().is(DamageTypes.MAGIC)||e.getSource().is(DamageTypes.INDIRECT_MAGIC)||e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return; s.subResult="exit"; if(!focusExit(p,s)) return; s.subResult="permission"; if(!permitted(p,"revamp_demonia_substituto")||SilkenArts.closed(p)) return; Vec3 to=Vec3.atBottomCenterOf(s.exit.above()); s.subResult="body"; if(!RevampSupport.safe(p,to)) return; s.subResult="spirituality"; var payment=OccultService.refundable(p,RevampModules.referenceCost(7,4)); if(!OccultService.pay(p,RevampModules.referenceCost(7,4))) return; s.subResult="teleport";
        // A failed teleport refunds the payment. On success the substitute ends with cooldown,
        // motion and fall distance reset, and the hit shrinks by 8: 11 becomes 3, and 5 becomes 0.
        if(!p.teleportTo(p.level(),to.x,to.y,to.z,Set.of(),p.getYRot(),p.getXRot(),false)){OccultService.refund(p,payment);return;} s.subResult="used"; endSub(p,s,true); p.level().playSound(null,p.blockPosition(),SoundEvents.GLASS_BREAK,SoundSource.PLAYERS,.7f,1.2f); p.setDeltaMovement(Vec3.ZERO); p.fallDistance=0; e.setAmount(Math.max(0,e.getAmount()-8)); p.level().sendParticles(ParticleTypes.END_ROD,to.x,to.y+1,to.z,12,.3,.5,.3,.03); }

    /**
     * Only direct player melee outside any ability damage collects evidence and spends a coating
     * charge; conduct's follow-up is indirect magic, not PLAYER_ATTACK, so it cannot chain. Any
     * health damage to a player cancels their wind-up.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post e){ if(e.getHealthDamage()>0&&e.getSource().getEntity() instanceof ServerPlayer p&&e.getSource().getDirectEntity()==p&&PowerDamage.ability().isEmpty()&&e.getSource().is(DamageTypes.PLAYER_ATTACK)){WitchEvidence.collect(p,e.getEntity());State s=STATES.get(p);if(s!=null&&s.coats>0&&s.coat==p.getMainHandItem())conduct(p,e.getEntity());} if(e.getHealthDamage()>0&&e.getEntity() instanceof ServerPlayer victim) cancel(victim); }

    /**
     * Needs shears or a blade used on a block within about 4.5 blocks (20 squared) in a usable
     * area.
     */
    @SubscribeEvent public static void cut(PlayerInteractEvent.RightClickBlock e){ if(!(e.getEntity() instanceof ServerPlayer p)||(!e.getItemStack().is(Items.SHEARS)&&!blade(e.getItemStack()))||p.distanceToSqr(Vec3.atCenterOf(e.getPos()))>20||!WorldService.mayUse(p,e.getPos())) return;
        // Affects every owner in the same level: an exit on or face-adjacent to the block
        // (distance squared at most 1) ends that substitute with cooldown, and a patch on exactly
        // that block is removed.
        for(Map.Entry<ServerPlayer,State> pair:STATES.entrySet()){ServerPlayer owner=pair.getKey();State s=pair.getValue();if(owner.level()!=p.level())continue;if(s.exit!=null&&s.exit.distSqr(e.getPos())<=1)endSub(owner,s,true);for(Patch f:List.copyOf(s.patches))if(f.floor.equals(e.getPos())){s.patches.remove(f);WitchVisuals.remove(f.model);}} }

    /**
     * Adds 5 minor positive gossip at most once per 24000 ticks per villager and key. The key
     * takes the low five bits of the player's UUID hash, so players sharing one of the 32 values
     * share the timer.
     */
    @SubscribeEvent public static void goodwill(PlayerInteractEvent.EntityInteract e){ if(!(e.getEntity() instanceof ServerPlayer p)||!RevampModules.acquired(PlayerService.state(p),"revamp_demonia_bruxa")||!(e.getTarget() instanceof Villager v)||v instanceof WildBeyonderEntity||!RevampSupport.visible(p,v,4)) return; String key="lotm_witch_goodwill_"+(p.getUUID().hashCode()&31); long n=RevampSupport.now(p); if(v.getPersistentData().getLongOr(key,-24000)+24000>n) return; v.getPersistentData().putLong(key,n); v.getGossips().add(p.getUUID(),GossipType.MINOR_POSITIVE,5); }
    /**
     * Bolts are tracked only in memory, so a tagged bolt read back from disk is removed before it
     * joins.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent e){ if(e.loadedFromDisk()&&e.getEntity().getPersistentData().getBooleanOr("lotm_witch_bolt",false)){e.setCanceled(true);e.getEntity().discard();}}

    /**
     * Debug JSON under witch; remaining times are clamped at 0, and a missing State reports idle
     * and zeros.
     */
    public static void snapshot(ServerPlayer p, JsonObject out){ JsonObject o=new JsonObject(); State s=STATES.get(p); o.addProperty("subResult",s==null?"idle":s.subResult); o.addProperty("reaction",s==null?0:Math.max(0,s.react-RevampSupport.now(p))); o.addProperty("curses",s==null?0:s.curses.size()); o.addProperty("coats",s==null?0:s.coats); o.addProperty("embers",s==null?0:s.marks.size()); o.addProperty("substitute",s==null?0:Math.max(0,s.subUntil-RevampSupport.now(p))); o.addProperty("patches",s==null?0:s.patches.size()); o.addProperty("veil",Math.max(0,p.getPersistentData().getLongOr("lotm_witch_veil_until",0)-RevampSupport.now(p))); WitchEvidence b=WitchEvidence.read(p); o.addProperty("samples",b.samples.size()); o.addProperty("samplesValid",b.valid); out.add("witch",o); }
    /**
     * Overrides the shown cost for the modes whose price differs from the module cost.
     */
    public static void describe(ServerPlayer p,String id,JsonObject row){ State s=STATES.get(p); if(s==null) return; if(id.equals("revamp_demonia_chama")&&s.fireMode==2) row.addProperty("cost",RevampModules.referenceCost(7,2)); if(id.equals("revamp_demonia_geada")&&s.frostMode==1) row.addProperty("cost",RevampModules.referenceCost(7,7)); if(id.equals("revamp_demonia_substituto")&&s.subUntil>RevampSupport.now(p)) row.addProperty("cost",RevampModules.referenceCost(7,4)); }
    /**
     * Drops only the wind-up; queued hits and lasting effects go on.
     */
    public static void cancel(ServerPlayer p){ State s=STATES.get(p); if(s!=null&&s.prep!=null){s.prep=null;CastingFocus.clear(p);} }
    /**
     * Full teardown: the substitute without cooldown, patch visuals, curses with their effects,
     * this player's bolts and the veil timestamp.
     */
    public static void clear(ServerPlayer p){ cancel(p); State s=STATES.remove(p); if(s!=null){endSub(p,s,false);for(Patch f:s.patches)WitchVisuals.remove(f.model);for(Curse c:List.copyOf(s.curses))endCurse(s,c);} for(Bolt b:List.copyOf(BOLTS.values())) if(b.owner==p){BOLTS.remove(b.body.getUUID());b.body.discard();} p.getPersistentData().remove("lotm_witch_veil_until"); }
    private WitchArts(){}
}
