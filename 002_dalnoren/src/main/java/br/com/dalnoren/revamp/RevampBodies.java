/*
 * Runs three sustained body powers for server players: a borrowed persona that fools wild Beyonder
 * NPCs, binding threads that slow and then freeze an enemy, and a bear or wolf animal form. A
 * power first passes checks in prepare, which parks a Body in PREPARED. Then execute or evidence
 * moves it to ACTIVE, and tick drives it every server tick until clear ends it. The same Body is
 * used in evidence mode to learn a new persona or the wolf form by watching a subject for 100
 * ticks. Animal shapes live in side-specific maps that the size, attack and interaction event
 * handlers read.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderRelations;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class RevampBodies {
    /**
     * Prefix shared by the persistent-data keys written on a bound mob; the literal keys below
     * spell it out rather than build on this field.
     */
    private static final String LEASE="lotm_revamp_threads";
    /**
     * Identifier of the movement-speed modifier added for an animal form, so clear can remove
     * exactly that modifier.
     */
    private static final Identifier SPEED=Identifier.fromNamespaceAndPath("lotm","organic_locomotion");
    /**
     * Per-player session state. held is when the threads were last held, obscured is when the
     * target went out of sight (-1 while visible), until is the expiry tick, and attack is the
     * earliest tick for the next animal bite. stage goes 0, then 1 (active), and for threads up to
     * 3. lease records that a mob's AI was taken over. suspicion counts each NPC's doubt of the
     * persona on a 0–100 scale, and lastHumanSafe is the latest spot where a human-sized player
     * fits.
     */
    private static final class Body{final RevampRuntime.Context context;final String id;final UUID target;final LivingEntity targetRef;final long started;final boolean evidence;long held;long obscured=-1L;long until;long attack;int stage;boolean lease;boolean priorAI;RevampBook.Persona persona;String shape="";final Map<UUID,Integer> suspicion=new HashMap<>();Vec3 lastHumanSafe;
        /**
         * Captures the player's context at creation. Every body starts with a 12000-tick limit;
         * tick later shortens it for forms or lifts it for personas.
         */
        Body(ServerPlayer p,String id,LivingEntity target,boolean evidence){context=RevampRuntime.Context.capture(p);this.id=id;this.target=target==null?null:target.getUUID();targetRef=target;started=RevampSupport.now(p);held=started;this.evidence=evidence;until=started+12000L;lastHumanSafe=p.position();}}
    /**
     * Weak keys let a session vanish with its player object; ACTIVE holds running bodies, PREPARED
     * holds ones that passed prepare but were not started yet.
     */
    private static final Map<ServerPlayer,Body> ACTIVE=new WeakHashMap<>();
    private static final Map<ServerPlayer,Body> PREPARED=new WeakHashMap<>();
    /**
     * Shape strings keyed by entity UUID, kept apart for the server and the client so each side
     * sizes entities on its own.
     */
    private static final Map<UUID,String> SHAPES=new HashMap<>();
    private static final Map<UUID,String> CLIENT_SHAPES=new HashMap<>();

    /**
     * True while evidence is being gathered, while threads run, or during the module windup; a
     * persona or form past its windup is not busy.
     */
    public static boolean busy(ServerPlayer p){Body b=ACTIVE.get(p);return b!=null&&(b.evidence||b.id.equals("revamp_fool_fios")||RevampSupport.now(p)<b.started+RevampModules.get(b.id).windup());}
    /**
     * The persona only counts as worn 40 ticks after start, matching the check in perceived.
     */
    public static boolean personaActive(ServerPlayer p){Body b=ACTIVE.get(p);return b!=null&&b.id.equals("revamp_fool_persona")&&!b.evidence&&RevampSupport.now(p)>=b.started+40L;}
    public static boolean sustained(ServerPlayer p){return ACTIVE.containsKey(p);}
    public static boolean animal(ServerPlayer p){return SHAPES.containsKey(p.getUUID());}
    public static String shape(UUID id){return SHAPES.getOrDefault(id,"");}
    /**
     * Client only: any kind without the nature_ prefix collapses to the human shape, and setShape
     * runs only on a change to avoid needless dimension refreshes.
     */
    public static void visualShape(LivingEntity e,String kind){if(!e.level().isClientSide())return;String next=kind.startsWith("nature_")?kind:"";if(!CLIENT_SHAPES.getOrDefault(e.getUUID(),"").equals(next))setShape(e,next);}
    /**
     * refreshDimensions fires EntityEvent.Size, which size below answers from this same map.
     */
    private static void setShape(LivingEntity e,String kind){Map<UUID,String> shapes=e.level().isClientSide()?CLIENT_SHAPES:SHAPES;if(kind.startsWith("nature_"))shapes.put(e.getUUID(),kind);else shapes.remove(e.getUUID());e.refreshDimensions();}
    public static void resetVisuals(){CLIENT_SHAPES.clear();}
    /**
     * Bizarro's animal form (FoolStage) takes the wolf shape on the server: native size, and the
     * item, block and mining locks of animal bodies. false returns the human shape.
     */
    public static void bizarroShape(ServerPlayer p,boolean wolf){setShape(p,wolf?"nature_wolf":"");}
    /**
     * A mob counts as bound while its stored expiry is later than the overworld game time; stage 3
     * of threads keeps pushing that expiry forward.
     */
    public static boolean controls(LivingEntity e){var t=e.getPersistentData();return t.getLongOr("lotm_revamp_threads_until",0L)>e.level().getServer().overworld().getGameTime();}
    private static LivingEntity target(ServerPlayer p,Body b){return p.level().getEntity(b.target) instanceof LivingEntity e?e:null;}
    public static boolean threadEligible(ServerPlayer p,LivingEntity e){return acceptable(e)&&SkillTargets.enemy(p,e);}
    /**
     * Only mobs qualify, minus the three boss types, entities tagged as service NPCs or owned, and
     * tamed animals.
     */
    private static boolean acceptable(LivingEntity e){return e instanceof Mob&&!(e instanceof EnderDragon)&&!(e instanceof WitherBoss)&&!(e instanceof Warden)&&!e.entityTags().contains("lotm_service_npc")&&!e.entityTags().contains("lotm_owned")&&!(e instanceof TamableAnimal t&&t.isTame());}

    /**
     * Returns null when the body is prepared, or a message key naming why it was refused; unknown
     * ids also give null but prepare nothing.
     */
    public static String prepare(ServerPlayer p,String id)throws IOException{
        // Any older prepared body is dropped first, so a refusal leaves nothing prepared.
        if(!Set.of("revamp_fool_persona","revamp_fool_fios","revamp_mother_formas").contains(id))return null;PREPARED.remove(p);LivingEntity e=null;boolean evidence=false;RevampBook book=RevampStorage.book(p);
        // With no personas yet, the call turns into learning: the player must look at an
        // uncorrupted wild Beyonder within 24 blocks. Otherwise a hostile NPC in sight blocks the
        // disguise.
        if(id.equals("revamp_fool_persona")){evidence=book.personas.isEmpty();if(evidence){e=RevampSupport.looked(p,24);if(!(e instanceof WildBeyonderEntity npc)||npc.corrupted())return "aim_human";}else if(hostileWitness(p))return "watched";}
        // Threads need perception or a spirit session and an enemy within 16 blocks that is either
        // a player or an acceptable mob, not already bound, and past any resist period left by an
        // earlier binding.
        if(id.equals("revamp_fool_fios")){if(!PerceptionPowers.active(p)&&!SpiritSession.active(p))return "need_sight";e=RevampSupport.looked(p,16.0);if(e==null||!SkillTargets.enemy(p,e)||!(e instanceof ServerPlayer)&&!acceptable(e)||controls(e)||e.getPersistentData().getLongOr("lotm_revamp_threads_resist",0L)>RevampSupport.now(p))return "thread_target";}
        // The chosen animal box must fit at the player's feet while standing on ground and not
        // riding; wolf only if learned and selected (natureMode 1), else bear.
        if(id.equals("revamp_mother_formas")){String form=book.natureMode==1&&book.wolfLearned?"nature_wolf":"nature_bear";EntityDimensions size=dimensions(form);if(!p.onGround()||p.isPassenger()||!p.level().noCollision(p,size.makeBoundingBox(p.position())))return "form_space";}
        Body b=new Body(p,id,e,evidence);b.persona=book.persona();b.shape=book.natureMode==1&&book.wolfLearned?"nature_wolf":"nature_bear";PREPARED.put(p,b);return null;
    }
    /**
     * Only a prepared learning body with the same id is started here; it returns false otherwise
     * so the caller can fall back to execute.
     */
    public static boolean evidence(ServerPlayer p,String id){Body b=PREPARED.get(p);if(b==null||!b.id.equals(id)||!b.evidence)return false;PREPARED.remove(p);ACTIVE.put(p,b);SkillFeedback.begin(p,id,100);RevampSupport.tell(p,"observing");return true;}
    /**
     * Threads get a 1200-tick feedback bar because they last while held, not for a fixed windup.
     */
    public static void execute(ServerPlayer p,String id){Body b=PREPARED.remove(p);if(b==null||!b.id.equals(id))return;ACTIVE.put(p,b);SkillFeedback.begin(p,id,id.equals("revamp_fool_fios")?1200:RevampModules.get(id).windup());if(id.equals("revamp_fool_fios"))RevampSupport.tell(p,"threads_hold");}
    /**
     * Called while the input stays held; threads end once this goes unrefreshed for more than 25
     * ticks.
     */
    public static void hold(ServerPlayer p){Body b=ACTIVE.get(p);if(b!=null&&b.id.equals("revamp_fool_fios"))b.held=RevampSupport.now(p);}
    public static void release(ServerPlayer p){Body b=ACTIVE.get(p);if(b!=null&&b.id.equals("revamp_fool_fios"))clear(p);}
    public static boolean exitIfActive(ServerPlayer p,String id){Body b=ACTIVE.get(p);if(b==null||!b.id.equals(id))return false;clear(p);RevampSupport.tell(p,"ended");return true;}
    /**
     * Alternate use: sneaking starts learning from a looked-at subject, and otherwise it cycles
     * the stored persona or animal form. The book is copied, edited and stored back.
     */
    public static void secondary(ServerPlayer p,String id)throws IOException{
        if(!Set.of("revamp_fool_persona","revamp_mother_formas").contains(id))return;RevampBook book=RevampStorage.book(p).copy();
        if(id.equals("revamp_fool_persona")&&p.isShiftKeyDown()){LivingEntity e=RevampSupport.looked(p,24);if(e instanceof WildBeyonderEntity npc&&!npc.corrupted()){Body b=new Body(p,id,e,true);ACTIVE.put(p,b);SkillFeedback.begin(p,id,100);RevampSupport.tell(p,"observing");return;}RevampSupport.tell(p,"aim_human");return;}
        // Wolf learning needs a wolf within 12 blocks and an altar block directly below the player
        // or one block north of them.
        if(id.equals("revamp_mother_formas")&&p.isShiftKeyDown()){LivingEntity e=RevampSupport.looked(p,12.0);if(e instanceof Wolf&&(p.level().getBlockState(p.blockPosition().below()).is((Block)LotmMod.ALTAR.get())||p.level().getBlockState(p.blockPosition().relative(Direction.NORTH)).is((Block)LotmMod.ALTAR.get()))){Body b=new Body(p,id,e,true);ACTIVE.put(p,b);SkillFeedback.begin(p,id,100);RevampSupport.tell(p,"observing");return;}RevampSupport.tell(p,"learn_wolf");return;}
        // Persona choice wraps around: with 3 personas and index 2 selected, (2+1)%3 gives 0.
        // natureMode flips between 0 and 1 only once the wolf is learned; before that it stays 0,
        // the bear.
        if(id.equals("revamp_fool_persona")){book.selectedPersona=book.personas.isEmpty()?0:(book.selectedPersona+1)%book.personas.size();RevampStorage.store(p,book);RevampSupport.tell(p,"persona_selected",book.persona()==null?"—":book.persona().label());}else{book.natureMode=book.wolfLearned?1-book.natureMode:0;RevampStorage.store(p,book);RevampSupport.tell(p,"form_selected",book.natureMode==0?"Bear":"Wolf");}}
    /**
     * Any wild Beyonder within 16 blocks that is hostile to the player and has line of sight
     * counts as a witness.
     */
    private static boolean hostileWitness(ServerPlayer p){for(WildBeyonderEntity e:p.level().getEntitiesOfClass(WildBeyonderEntity.class,p.getBoundingBox().inflate(16)))if(WildBeyonderRelations.isHostile(e,p)&&e.hasLineOfSight(p))return true;return false;}
    /**
     * Item ids of the four armor slots, feet to head; order matters because lists are compared
     * with equals.
     */
    private static List<String> armor(LivingEntity e){return List.of(EquipmentSlot.FEET,EquipmentSlot.LEGS,EquipmentSlot.CHEST,EquipmentSlot.HEAD).stream().map(s->BuiltInRegistries.ITEM.getKey(e.getItemBySlot(s).getItem()).toString()).toList();}

    /**
     * NPCs see the persona's pathway only while the persona is worn past 40 ticks and this NPC's
     * suspicion stays below 100; otherwise they see the player's real pathway.
     */
    public static String perceived(WildBeyonderEntity npc,ServerPlayer p){Body b=ACTIVE.get(p);if(b!=null&&b.id.equals("revamp_fool_persona")&&!b.evidence&&RevampSupport.now(p)>=b.started+40L&&b.persona!=null&&b.suspicion.getOrDefault(npc.getUUID(),0)<100)return b.persona.path();return WildBeyonderRelations.playerPath(p);}
    public static void tick(ServerPlayer p)throws IOException{
        // Ends the body when the captured context no longer holds, the power is no longer owned,
        // the time limit passes, or a mob has hurt the player since capture. The persona is exempt
        // from that last rule and pays SP for damage instead.
        Body b=ACTIVE.get(p);if(b==null)return;long age=RevampSupport.now(p)-b.started;if(!b.context.valid(p)||!RevampModules.acquired(PlayerService.state(p),b.id)||RevampSupport.now(p)>=b.until||p.getLastHurtByMobTimestamp()!=b.context.hurt()&&!b.id.equals("revamp_fool_persona")){clear(p);return;}
        // Learning fails the moment the subject leaves view or the player looks away. After 100
        // ticks it records the wolf or a persona with its name cut to 64 characters, and the body
        // is removed without clear, so no cooldown starts.
        if(b.evidence){LivingEntity target=target(p,b);if(!RevampSupport.visible(p,target,b.id.equals("revamp_mother_formas")?12.0:24.0)||RevampSupport.looked(p,24)!=target){clear(p);return;}if(age<100L)return;RevampBook book=RevampStorage.book(p).copy();if(b.id.equals("revamp_mother_formas")){book.wolfLearned=true;RevampSupport.tell(p,"wolf_learned");}else if(target instanceof WildBeyonderEntity npc){String label=npc.getName().getString();book.addPersona(new RevampBook.Persona(npc.getUUID(),label.substring(0,Math.min(64,label.length())),npc.pathway(),npc.sequence(),npc.skinVariant(),npc.slim(),armor(npc),RevampSupport.now(p)));RevampSupport.tell(p,"persona_learned",label);}RevampStorage.store(p,book);ACTIVE.remove(p);SkillFeedback.success(p,b.id,p.getEyePosition());return;}
        if(b.id.equals("revamp_fool_fios")){threads(p,b,age);return;}if(age<RevampModules.get(b.id).windup())return;
        // First tick after windup: re-checks witnesses or room, then moves to stage 1. Forms last
        // 240 more ticks while a persona has no time limit. The speed modifier is removed before
        // it is added so it never stacks: +25% for the wolf, +10% for the bear.
        if(b.stage==0){if(b.id.equals("revamp_fool_persona")&&hostileWitness(p)){clear(p);RevampSupport.tell(p,"watched");return;}if(b.id.equals("revamp_mother_formas")&&!p.level().noCollision(p,dimensions(b.shape).makeBoundingBox(p.position()))){clear(p);RevampSupport.tell(p,"form_space");return;}b.stage=1;b.until=b.id.equals("revamp_mother_formas")?RevampSupport.now(p)+240L:Long.MAX_VALUE;if(b.id.equals("revamp_mother_formas")){setShape(p,b.shape);AttributeInstance attr=p.getAttribute(Attributes.MOVEMENT_SPEED);if(attr!=null){attr.removeModifier(SPEED);attr.addTransientModifier(new AttributeModifier(SPEED,b.shape.endsWith("wolf")?.25:.1,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}}SkillFeedback.success(p,b.id,p.getEyePosition());RevampSupport.tell(p,b.id.equals("revamp_mother_formas")?"form_active":"persona_active");}
        // Refreshed every tick with a 40-tick expiry, so the visible form lapses 40 ticks after
        // ticking stops.
        if(b.id.equals("revamp_mother_formas"))PowerForms.set(p,b.shape,RevampSupport.now(p)+40L);else PowerForms.set(p,"persona_"+b.persona.skin()+"_"+(b.persona.slim()?"s":"w"),RevampSupport.now(p)+40L);
        // The upkeep below runs once per second.
        if(p.tickCount%20!=0)return;
        // The last human-safe spot is saved before paying, so clear can move the player back to it
        // if SP runs out inside a tight space.
        if(b.id.equals("revamp_mother_formas")){if(humanFits(p,p.position()))b.lastHumanSafe=p.position();if(!RevampSupport.spend(p,RevampModules.referenceCost(5,0.8))){clear(p);RevampSupport.tell(p,"empty_sp");return;}}
        // The persona costs SP only while a mob hurt the player in the last 160 ticks. Each NPC in
        // sight within 12 blocks gains 2 suspicion if the armor matches the persona, or 12 if not,
        // plus 8 within 4 blocks, plus 100 if it is retaliating. For example, wrong armor at close
        // range adds 20 per second and exposes the player after 5 seconds. A 65th new watcher ends
        // the disguise.
        if(b.id.equals("revamp_fool_persona")){if(p.getLastHurtByMobTimestamp()>0&&p.getLastHurtByMobTimestamp()>p.tickCount-160&&!RevampSupport.spend(p,RevampModules.referenceCost(6,0.1))){clear(p);RevampSupport.tell(p,"empty_sp");return;}for(WildBeyonderEntity npc:p.level().getEntitiesOfClass(WildBeyonderEntity.class,p.getBoundingBox().inflate(12.0))){if(!npc.hasLineOfSight(p))continue;if(b.suspicion.size()>=64&&!b.suspicion.containsKey(npc.getUUID())){clear(p);return;}int add=(armor(p).equals(b.persona.armor())?2:12)+(p.distanceToSqr(npc)<16?8:0)+(WildBeyonderRelations.retaliating(npc,p)?100:0);int prior=b.suspicion.getOrDefault(npc.getUUID(),0);int value=Math.min(100,prior+add);b.suspicion.put(npc.getUUID(),value);if(value>=100&&prior<100)RevampSupport.tell(p,"exposed");}}
    }
    /**
     * Threads end if not held, sight powers lapse, or the target dies, changes level, goes past 16
     * blocks or stops being an enemy. Losing view is forgiven for 20 ticks. The stage is 1 below
     * 40 ticks, 2 below 80 and 3 after that. At stage 3 a player target gets a 240-tick resist and
     * breaks free. A mob's AI and target are saved once, then its AI is turned off with an expiry
     * 30 ticks ahead. The body ends at 180 ticks, so a mob stays frozen for about 100 ticks.
     */
    private static void threads(ServerPlayer p,Body b,long age){LivingEntity e=target(p,b);if(RevampSupport.now(p)-b.held>25L||!(PerceptionPowers.active(p)||SpiritSession.active(p))||e==null||!e.isAlive()||e.level()!=p.level()||p.distanceToSqr(e)>256.0||!SkillTargets.enemy(p,e)){clear(p);return;}if(!RevampSupport.visible(p,e,16.0)){if(b.obscured<0)b.obscured=RevampSupport.now(p);if(RevampSupport.now(p)-b.obscured>20L)clear(p);return;}b.obscured=-1;if(age>0&&age%20==0&&!RevampSupport.spend(p,RevampModules.referenceCost(5,1.0))){clear(p);RevampSupport.tell(p,"empty_sp");return;}if(p.tickCount%10==0)SkillActions.start(p,"revamp_fool_fios",ActionVisual.Profile.THREAD,"link",p.getEyePosition(),e.getEyePosition(),12);int stage=age>=80L?3:age>=40L?2:1;if(stage>b.stage){b.stage=stage;RevampSupport.tell(p,"thread_stage",stage);}e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,12,stage==1?0:1));if(stage==3){if(e instanceof ServerPlayer){e.getPersistentData().putLong("lotm_revamp_threads_resist",RevampSupport.now(p)+240L);clear(p);return;}if(e instanceof Mob mob){if(!b.lease){b.priorAI=mob.isNoAi();mob.getPersistentData().putBoolean("lotm_revamp_threads_prior",b.priorAI);if(mob.getTarget()!=null)mob.getPersistentData().putString("lotm_revamp_threads_target",mob.getTarget().getUUID().toString());b.lease=true;}mob.getPersistentData().putLong("lotm_revamp_threads_until",RevampSupport.now(p)+30L);mob.setNoAi(true);mob.getNavigation().stop();mob.setTarget(null);}if(age>=180L)clear(p);}}

    /**
     * Ending order matters: the bound mob is restored first. A form is cleared only after an
     * optional teleport back to the last spot where a human fits, done only in the same dimension.
     * The cooldown starts only for real use, not for learning.
     */
    public static void clear(ServerPlayer p){PREPARED.remove(p);Body b=ACTIVE.remove(p);if(b==null)return;if(b.lease&&b.targetRef instanceof Mob m)restore(m);if(b.id.equals("revamp_mother_formas")){if(p.isAlive()&&b.context.dimension().equals(p.level().dimension().identifier().toString())&&!humanFits(p,p.position())&&RevampSupport.safe(p,b.lastHumanSafe)&&humanFits(p,b.lastHumanSafe))p.teleportTo(p.level(),b.lastHumanSafe.x,b.lastHumanSafe.y,b.lastHumanSafe.z,Set.of(),p.getYRot(),p.getXRot(),false);setShape(p,"");AttributeInstance speed=p.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null)speed.removeModifier(SPEED);}PowerForms.clear(p.getUUID());if(!b.evidence)RevampSupport.endCooldown(p,b.id);SkillFeedback.cancel(p,b.id,"lotm.revamp.ended");}
    /**
     * Does nothing unless the saved AI flag exists, so calling it on untouched mobs is harmless.
     * The old target is restored only if it is still alive and attackable, and a malformed stored
     * UUID is ignored.
     */
    private static void restore(Mob m){var t=m.getPersistentData();if(!t.contains("lotm_revamp_threads_prior"))return;m.setNoAi(t.getBooleanOr("lotm_revamp_threads_prior",false));String prior=t.getStringOr("lotm_revamp_threads_target","");if(!prior.isBlank()&&m.level() instanceof ServerLevel level)try{if(level.getEntity(UUID.fromString(prior)) instanceof LivingEntity old&&old.isAlive()&&m.canAttack(old))m.setTarget(old);}catch(IllegalArgumentException _e){}
        t.remove("lotm_revamp_threads_prior");t.remove("lotm_revamp_threads_until");t.remove("lotm_revamp_threads_target");}

    /**
     * A mob loaded while still frozen gets its AI back here, since the session that froze it no
     * longer exists.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent e){if(!e.getLevel().isClientSide()&&e.getEntity() instanceof Mob m)restore(m);}
    @SubscribeEvent public static void size(EntityEvent.Size e){String s=(e.getEntity().level().isClientSide()?CLIENT_SHAPES:SHAPES).get(e.getEntity().getUUID());if(s!=null)e.setNewSize(dimensions(s));}
    /**
     * Any shape other than the wolf uses the bear box.
     */
    public static EntityDimensions dimensions(String shape){return shape.equals("nature_wolf")?EntityDimensions.scalable(.80f,.85f).withEyeHeight(.65f):EntityDimensions.scalable(1.4f,1.4f).withEyeHeight(1.15f);}
    /**
     * Checks a standard 0.6×1.8 player box, and treats unloaded chunks as not fitting.
     */
    private static boolean humanFits(ServerPlayer p,Vec3 at){return p.level().hasChunkAt(BlockPos.containing(at))&&p.level().noCollision(p,EntityDimensions.scalable(.6f,1.8f).makeBoundingBox(at));}
    /**
     * Animal bodies never make a vanilla attack. With an active body they bite for 6 as a bear or
     * 4 as a wolf, at most once per 20 ticks, within 2.8 blocks and in view. A shape set by
     * bizarroShape has no body, so its hits are just cancelled.
     */
    @SubscribeEvent public static void attack(AttackEntityEvent e){if(!(e.getEntity() instanceof ServerPlayer p)||!animal(p))return;e.setCanceled(true);Body b=ACTIVE.get(p);if(b==null||RevampSupport.now(p)<b.attack||!(e.getTarget() instanceof LivingEntity target)||!RevampSupport.visible(p,target,2.8)||!SkillTargets.enemy(p,target))return;b.attack=RevampSupport.now(p)+20;p.swing(InteractionHand.MAIN_HAND,SwingAnimation.DEFAULT,true);PowerDamage.hurt(p,"revamp_mother_formas",target,b.shape.equals("nature_bear")?6f:4f);}
    /**
     * Animal bodies cannot use items, use blocks or break blocks.
     */
    @SubscribeEvent public static void item(PlayerInteractEvent.RightClickItem e){if(e.getEntity() instanceof ServerPlayer p&&animal(p))e.setCanceled(true);}
    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock e){if(e.getEntity() instanceof ServerPlayer p&&animal(p))e.setCanceled(true);}
    @SubscribeEvent public static void mine(BreakBlockEvent e){if(e.getPlayer() instanceof ServerPlayer p&&animal(p))e.setCanceled(true);}
    private RevampBodies(){}
}
