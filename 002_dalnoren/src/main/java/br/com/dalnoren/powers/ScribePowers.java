/*
 * Lets Door pathway characters at sequence 6 or 5 watch a creature or ally use a power, copy it as
 * a notebook page, and later replay that page. A call to prepare validates the request and stores
 * a Plan; execute must follow in the same tick and turns the Plan into a Watch (record) or a
 * Replay. The per-player tick then advances these. Manifestation hooks, Blaze fireballs or the
 * passage of time trigger capture, which rolls a chance and appends a page. Notebooks are read
 * once per player from a JSON archive, cached in BOOKS, and every change goes through store so the
 * cache and the file stay in step.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.ScribeNotebook;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.RevampTransfers;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.ScribeArchive;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class ScribePowers {
	public static final String RECORD="door_6_registrar_capacidade";
	public static final String REPLAY="door_6_reproduzir_registro";
	public static final String ADVANCED="door_5_registro_de_semideus";
	public static final String COOPERATIVE="door_6_r2_transcricao_cooperativa";
	/**
	 * Maps each recordable ability id to the pattern a captured page will hold; manifestation
	 * events for ids missing here are ignored.
	 */
	public static final Map<String,ScribeNotebook.Pattern> SOURCES=Map.ofEntries(
		Map.entry("red_priest_7_bola_de_fogo_comprimida",ScribeNotebook.Pattern.FIRE),Map.entry("red_priest_7_lanca_flamejante",ScribeNotebook.Pattern.FIRE),Map.entry("door_8_r2_fagulha_precisa",ScribeNotebook.Pattern.FIRE),Map.entry("sun_8_r2_chama_clara",ScribeNotebook.Pattern.FIRE),Map.entry("abyss_8_centelha_profana",ScribeNotebook.Pattern.FIRE),
		Map.entry("door_7_r2_geada_do_astrologo",ScribeNotebook.Pattern.FROST),Map.entry("door_7_r2_cometa_de_gelo",ScribeNotebook.Pattern.FROST),Map.entry("death_7_foice_de_geada",ScribeNotebook.Pattern.FROST),
		Map.entry("door_6_r2_descarga_encadeada",ScribeNotebook.Pattern.SHOCK),Map.entry("tyrant_5_descarga_maritima",ScribeNotebook.Pattern.SHOCK),
		Map.entry("twilight_giant_9_guarda_do_guerreiro",ScribeNotebook.Pattern.WARD),Map.entry("twilight_giant_8_aparar_com_o_corpo",ScribeNotebook.Pattern.WARD),Map.entry("twilight_giant_5_postura_de_guarda",ScribeNotebook.Pattern.WARD),
		Map.entry("moon_9_cataplasma_lunar",ScribeNotebook.Pattern.MEND),Map.entry("mother_8_tratamento_direcionado",ScribeNotebook.Pattern.MEND),Map.entry("mother_7_ciclo_de_nutricao",ScribeNotebook.Pattern.MEND),
		Map.entry("door_9_r2_escape_por_abertura",ScribeNotebook.Pattern.STEP),Map.entry("door_5_r2_salto_entre_passos",ScribeNotebook.Pattern.STEP),Map.entry("moon_7_passo_sanguineo",ScribeNotebook.Pattern.STEP),Map.entry("mother_7_trilha_da_colheita",ScribeNotebook.Pattern.STEP));
	/**
	 * Snapshot taken at prepare time; tick, epoch, dimension and last-hurt timestamp are compared
	 * again later to detect any change since then.
	 */
	private record Plan(String ability,UUID target,UUID page,Vec3 destination,Vec3 origin,String dimension,long epoch,long tick,int hurt,CastAim aim){}
	/**
	 * observed stays empty and started stays 0 until a listed manifestation begins on the target;
	 * start returns an updated copy rather than mutating.
	 */
	private record Watch(Plan plan,long until,String observed,long started){Watch start(String id,long now){return new Watch(plan,until,id,now);}}
	private record Replay(Plan plan,long until){}
	private record Book(ScribeArchive archive,ScribeNotebook value){}
	/**
	 * Keyed by UUID and consumed by the next execute call whether or not it matches.
	 */
	private static final Map<UUID,Plan> PREPARED=new HashMap<>();
	/**
	 * The weak maps below are keyed by player object. busy, clear and cancel therefore match
	 * entries by UUID, so an entry under any ServerPlayer instance with that id is found.
	 */
	private static final Map<ServerPlayer,Watch> WATCHES=new WeakHashMap<>();
	private static final Map<ServerPlayer,Replay> REPLAYS=new WeakHashMap<>();
	private static final Map<ServerPlayer,Book> BOOKS=new WeakHashMap<>();
	/**
	 * Blaze fireballs paired with the overworld game time at spawn; tick drops entries that are
	 * removed or more than 2 ticks old.
	 */
	private static final Map<SmallFireball,Long> FIREBALLS=new WeakHashMap<>();
	/**
	 * Tick of the last accepted notebook order per player, limiting orders to one per tick.
	 */
	private static final Map<ServerPlayer,Long> ORDERS=new WeakHashMap<>();
	private ScribePowers(){}
	public static int preparationTicks(String id){return REPLAY.equals(id)?20:10;} public static boolean handles(String id){return Set.of(RECORD,REPLAY,ADVANCED,COOPERATIVE).contains(id);}
	/**
	 * Any id other than the three named ones, RECORD included, falls back to the record help key.
	 */
	public static String description(String id){return id.equals(COOPERATIVE)?"lotm.scribe.cooperative_help":id.equals(REPLAY)?"lotm.aim.matrix":id.equals(ADVANCED)?"lotm.scribe.advanced_help":"lotm.scribe.record_help";}
	/**
	 * Requires a current sequence on the door pathway at level 5 or 6; with no sequence it returns
	 * false.
	 */
	public static boolean enabled(ServerPlayer p){Catalog.Sequence s=PlayerService.state(p).currentSequence();return s!=null&&s.pathwayId().equals("door")&&s.level()<=6&&s.level()>=5;}
	/**
	 * Loads lazily from <world>/lotm/scribe/<uuid>.json on first use; later calls return the
	 * cached pair.
	 */
	private static Book book(ServerPlayer p)throws IOException{Book b=BOOKS.get(p);if(b==null){ScribeArchive a=new ScribeArchive(p.level().getServer().getWorldPath(LevelResource.ROOT).resolve("lotm/scribe/"+p.getUUID()+".json"));b=new Book(a,a.read());BOOKS.put(p,b);}return b;}
	/**
	 * The archive commits the change from the held notebook to next. If that throws, the cache
	 * keeps the old value, so the memory state never runs ahead of the file.
	 */
	private static void store(ServerPlayer p,ScribeNotebook next)throws IOException{Book held=book(p);held.archive().commit(held.value(),next);BOOKS.put(p,new Book(held.archive(),next));}
	// Drops expired pages, persisting only when something was actually pruned.
	private static ScribeNotebook fresh(ServerPlayer p)throws IOException{ScribeNotebook n=book(p).value();var copy=n.copy();if(copy.prune(ExpansionPowers.now(p))){store(p,copy);return copy;}return n;}
	public static boolean busy(UUID id){return WATCHES.keySet().stream().anyMatch(p->p.getUUID().equals(id))||REPLAYS.keySet().stream().anyMatch(p->p.getUUID().equals(id));} public static void clear(UUID id){PREPARED.remove(id);WATCHES.keySet().removeIf(p->p.getUUID().equals(id));REPLAYS.keySet().removeIf(p->p.getUUID().equals(id));ORDERS.keySet().removeIf(p->p.getUUID().equals(id));}
	/**
	 * The reported ability comes from the watch if one exists, else from the replay, defaulting to
	 * RECORD; it is read before clear removes both.
	 */
	public static void cancel(ServerPlayer p){if(busy(p.getUUID())){String ability=WATCHES.entrySet().stream().filter(e->e.getKey().getUUID().equals(p.getUUID())).map(e->e.getValue().plan().ability()).findFirst().orElseGet(()->REPLAYS.entrySet().stream().filter(e->e.getKey().getUUID().equals(p.getUUID())).map(e->e.getValue().plan().ability()).findFirst().orElse(RECORD));clear(p.getUUID());SkillFeedback.cancel(p,ability,"lotm.scribe.interrupted");tell(p,"interrupted");}}
	/**
	 * While still enabled, the stored notebook is emptied on death; the cache entry is evicted in
	 * every case so the next access rereads the file.
	 */
	public static void death(ServerPlayer p){clear(p.getUUID());if(!enabled(p)){BOOKS.remove(p);return;}try{var copy=book(p).value().copy();copy.clear();store(p,copy);}catch(IOException e){tell(p,"storage");}BOOKS.remove(p);}
	private static String dimension(ServerPlayer p){return p.level().dimension().identifier().toString();}
	/**
	 * Returns null on success, otherwise a translation key naming the failure. Recording needs a
	 * free slot (at most 6 pages) and a looked-at player or Mob within 24 blocks that isn't
	 * summoned, owned, a service NPC or a training target. Cooperative recording also needs a
	 * friendly player. Replay checks depend on the selected page: attacks need bolt room; MEND
	 * picks a looked-at ally within 12 blocks or the caster and needs missing health; STEP needs a
	 * clear 4-block path; WARD refuses while 120 or more absorption ticks remain.
	 */
	public static String prepare(ServerPlayer p,String id){PREPARED.remove(p.getUUID());if(!enabled(p)||!ExpansionPowers.acquired(p,id)||!ExpansionPowers.canAct(p)||busy(p.getUUID()))return"lotm.scribe.unavailable";try{ScribeNotebook n=fresh(p);LivingEntity target=null;UUID page=null;Vec3 step=null;if(!id.equals(REPLAY)){if(n.pages().size()>=6)return"lotm.scribe.full";target=ExpansionPowers.looked(p,24,false);if(target==null||target.entityTags().contains("lotm_summoned")||target.entityTags().contains("lotm_owned"))return"lotm.scribe.aim_source";if(id.equals(COOPERATIVE)&&(!(target instanceof ServerPlayer)||!ExpansionPowers.friendly(p,target)))return"lotm.scribe.aim_ally";if(!(target instanceof ServerPlayer)&&!(target instanceof Mob)||target.entityTags().contains("lotm_service_npc")||target.entityTags().contains("lotm_training"))return"lotm.scribe.aim_source";}else{ScribeNotebook.Page selected=n.current(ExpansionPowers.now(p));if(selected==null)return"lotm.scribe.empty";page=selected.id();switch(selected.pattern()){case FIRE,FROST,SHOCK->{if(!SpellBolts.room(p))return"lotm.aim.busy";}case MEND->{target=ExpansionPowers.looked(p,12,false);if(target==null)target=p;if(!ExpansionPowers.friendly(p,target)||target.getHealth()>=target.getMaxHealth())return"lotm.scribe.aim_wounded";}case STEP->{step=step(p);if(step==null)return"lotm.scribe.blocked";}case WARD->{
				var effect=p.getEffect(MobEffects.ABSORPTION);if(effect!=null&&effect.getDuration()>=120)return"lotm.scribe.protected";}}}
			// The tick stored here is what execute compares against, so a Plan left over from an
			// earlier tick is ignored.
			PREPARED.put(p.getUUID(),new Plan(id,target==null?null:target.getUUID(),page,step,p.position(),dimension(p),PlayerService.state(p).epoch(),ExpansionPowers.now(p),p.getLastHurtByMobTimestamp(),CastAim.capture(p,20)));return null;}catch(IOException e){return"lotm.scribe.storage";}}
	/**
	 * Replays wait preparationTicks, 20 ticks; recordings watch for up to 160 ticks. The feedback
	 * bar shows 20 for body sources, since tick captures those after 20 ticks.
	 */
	public static void execute(ServerPlayer p,String id){Plan plan=PREPARED.remove(p.getUUID());if(plan==null||!plan.ability().equals(id)||plan.tick()!=ExpansionPowers.now(p)||plan.epoch()!=PlayerService.state(p).epoch())return;if(id.equals(REPLAY)){REPLAYS.put(p,new Replay(plan,ExpansionPowers.now(p)+preparationTicks(id)));SkillFeedback.begin(p,id,preparationTicks(id));}else{WATCHES.put(p,new Watch(plan,ExpansionPowers.now(p)+160,"",0));SkillFeedback.begin(p,id,bodySource(ExpansionPowers.entity(p,plan.target()))?20:160);tell(p,"watching");}}
	/**
	 * Any new mob hit since preparation changes the last-hurt timestamp and breaks the plan, as do
	 * a dimension change, a new epoch, or losing the ability or the pathway range.
	 */
	private static boolean valid(ServerPlayer p,Plan plan){return enabled(p)&&ExpansionPowers.canAct(p)&&ExpansionPowers.acquired(p,plan.ability())&&dimension(p).equals(plan.dimension())&&PlayerService.state(p).epoch()==plan.epoch()&&p.getLastHurtByMobTimestamp()==plan.hurt();}
	/**
	 * Plain mobs that show no tracked power, so only their bodies can be read; Blazes and wild
	 * beyonders are excluded because they are captured through their fireballs or manifestations.
	 */
	private static boolean bodySource(LivingEntity source){return source instanceof Mob&&!(source instanceof WildBeyonderEntity)&&!(source instanceof Blaze)&&Collections.disjoint(source.entityTags(),Set.of("lotm_owned","lotm_summoned","lotm_service_npc","lotm_training"));}
	/**
	 * Armoured bodies (armor value above 0) give WARD; all others give STEP.
	 */
	private static ScribeNotebook.Pattern bodyPattern(LivingEntity source){return source.getArmorValue()>0?ScribeNotebook.Pattern.WARD:ScribeNotebook.Pattern.STEP;}
	/**
	 * 576 is 24 squared, matching the 24-block reach used when choosing the target.
	 */
	private static boolean visibleSource(ServerPlayer p,LivingEntity source){return source!=null&&source.isAlive()&&!source.isRemoved()&&source.level()==p.level()&&p.distanceToSqr(source)<=576&&p.hasLineOfSight(source)&&ExpansionPowers.lineAllowed(p,p.getEyePosition(),source.getEyePosition());}
	/**
	 * Runs every tick for each player. A Blaze fireball counts only if the watched target fired it
	 * at least 10 ticks after preparation. A watch is cancelled as soon as the source is invalid,
	 * out of sight or, for cooperative recording, no longer friendly. Body sources are captured at
	 * 20 ticks. Otherwise the watch times out at until, and a reading visual is restarted every 10
	 * ticks meanwhile. A replay resolves when its wait ends.
	 */
	public static void tick(ServerPlayer p){SpellBolts.tick(p);for(var e:List.copyOf(FIREBALLS.entrySet())){var shot=e.getKey();if(shot.isRemoved()||ExpansionPowers.now(p)-e.getValue()>2){FIREBALLS.remove(shot);continue;}if(shot.level()==p.level()&&p.level().getEntity(shot.getUUID())==shot&&shot.getOwner() instanceof Blaze source){Watch pending=WATCHES.get(p);if(pending!=null&&pending.plan().target().equals(source.getUUID())&&e.getValue()>=pending.plan().tick()+10)capture(p,source,"vanilla_blaze_fireball",ScribeNotebook.Pattern.FIRE);}}var watch=WATCHES.get(p);if(watch!=null){LivingEntity source=ExpansionPowers.entity(p,watch.plan().target());if(!valid(p,watch.plan())||!visibleSource(p,source)||(watch.plan().ability().equals(COOPERATIVE)&&!ExpansionPowers.friendly(p,source))){cancel(p);return;}if(bodySource(source)&&ExpansionPowers.now(p)>=watch.plan().tick()+20){var pattern=bodyPattern(source);capture(p,source,pattern==ScribeNotebook.Pattern.WARD?"vanilla_body_guard":"vanilla_body_step",pattern);return;}if(ExpansionPowers.now(p)>=watch.until()){WATCHES.remove(p);SkillFeedback.cancel(p,watch.plan().ability(),"lotm.scribe.no_manifestation");tell(p,"no_manifestation");}else if(ExpansionPowers.now(p)%10==0)SkillActions.start(p,watch.plan().ability(),ActionVisual.Profile.READING,"divination",p.getEyePosition(),p.getEyePosition(),6);}var replay=REPLAYS.get(p);if(replay!=null){if(!valid(p,replay.plan())){cancel(p);return;}if(ExpansionPowers.now(p)>=replay.until()){REPLAYS.remove(p);resolve(p,replay.plan());}}}
	/**
	 * Transfers are told about every manifestation before filtering. A watch starts tracking only
	 * if the begin event arrives at least 10 ticks after preparation; a later begin overwrites the
	 * observed id.
	 */
	public static void manifestationBegan(LivingEntity source,String id){RevampTransfers.began(source,id);if(!SOURCES.containsKey(id))return;for(var e:List.copyOf(WATCHES.entrySet())){ServerPlayer p=e.getKey();Watch w=e.getValue();if(w.plan().target().equals(source.getUUID())&&ExpansionPowers.now(p)>=w.plan().tick()+10&&valid(p,w.plan())&&visibleSource(p,source))WATCHES.put(p,w.start(id,ExpansionPowers.now(p)));}}
	/**
	 * Captures only a completion whose id and source match a begin this watch already recorded, so
	 * a completion without a seen start records nothing.
	 */
	public static void manifestationCompleted(LivingEntity source,String id){RevampTransfers.completed(source,id);if(!SOURCES.containsKey(id))return;for(var e:List.copyOf(WATCHES.entrySet()))if(e.getValue().observed().equals(id)&&e.getValue().plan().target().equals(source.getUUID())&&ExpansionPowers.now(e.getKey())>=e.getValue().started())capture(e.getKey(),source,id,SOURCES.get(id));}
	/**
	 * Tracks at most 32 fireballs, and none when no one is watching.
	 */
	public static void fireball(SmallFireball shot){if(shot.getOwner() instanceof Blaze&&FIREBALLS.size()<32&&!WATCHES.isEmpty())FIREBALLS.put(shot,shot.level().getServer().overworld().getGameTime());}
	/**
	 * Rank starts at 7, which applies to Blaze fireballs. A player source must really have the
	 * ability available, and its rank is the ability's sequence level. A wild beyonder must list
	 * the spell for its pathway and sequence. A body source gets rank 9. Any other id is rejected.
	 * A chance of 0 leaves the watch running so it can time out. Otherwise the watch is removed
	 * before the roll, allowing one attempt: with chance 40, nextInt(100) values 0 to 39 succeed.
	 * Pages expire 24000 ticks after capture.
	 */
	private static void capture(ServerPlayer p,LivingEntity source,String id,ScribeNotebook.Pattern pattern){Watch watch=WATCHES.get(p);if(watch==null||ExpansionPowers.now(p)>=watch.until()||!valid(p,watch.plan())||!visibleSource(p,source))return;int rank=7;if(source instanceof ServerPlayer caster){Catalog.Ability ability=Catalog.INSTANCE.ability(id);if(ability==null||!PlayerService.state(caster).availableAbilityIds().contains(id))return;rank=Catalog.INSTANCE.sequence(ability.sequenceId()).level();}else if(source instanceof WildBeyonderEntity npc){if(WildBeyonderPowers.spells(npc.pathway(),npc.sequence()).stream().noneMatch(s->s.id().equals(id)))return;rank=Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(id).sequenceId()).level();}else if(bodySource(source)&&id.equals(bodyPattern(source)==ScribeNotebook.Pattern.WARD?"vanilla_body_guard":"vanilla_body_step")&&pattern==bodyPattern(source))rank=9;else if(!id.equals("vanilla_blaze_fireball"))return;if(watch.plan().ability().equals(COOPERATIVE)&&!ExpansionPowers.friendly(p,source)){cancel(p);return;}CharacterState state=PlayerService.state(p);int chance=ScribeNotebook.chance(state.currentSequence().level(),rank,state.actingPercent());if(chance==0){tell(p,"too_strong");return;}WATCHES.remove(p);if(p.getRandom().nextInt(100)>=chance){SkillFeedback.cancel(p,watch.plan().ability(),"lotm.scribe.failed");tell(p,"failed");return;}try{ScribeNotebook n=fresh(p).copy();if(!n.add(new ScribeNotebook.Page(UUID.randomUUID(),pattern,id,source.getUUID(),dimension(p),ExpansionPowers.now(p),ExpansionPowers.now(p)+24000L),ExpansionPowers.now(p))){tell(p,"full");return;}store(p,n);SkillFeedback.success(p,watch.plan().ability(),p.getEyePosition());tell(p,"captured",Component.translatable("lotm.scribe.pattern."+pattern.name().toLowerCase(Locale.ROOT)));}catch(IOException e){tell(p,"storage");}}
	/**
	 * After normalising, the horizontal look vector has length 1 unless the look has no horizontal
	 * part, which the check rejects. The destination is 4 blocks ahead and must pass safePath.
	 */
	private static Vec3 step(ServerPlayer p){Vec3 direction=new Vec3(p.getLookAngle().x,0,p.getLookAngle().z).normalize();if(direction.lengthSqr()<.5)return null;Vec3 to=p.position().add(direction.scale(4));return ExpansionPowers.safePath(p,p.position(),to)?to:null;}
	/**
	 * The selected page must still be the one chosen at preparation, since orders can change the
	 * selection in between. The page is consumed and stored before any effect runs. Attack pages
	 * launch a bolt that deals 10 (SHOCK) or 8 damage; on a hit that lost health, FIRE ignites for
	 * 3 seconds and FROST adds Slowness II for 60 ticks. STEP fails unless the recomputed
	 * destination lies within 0.1 blocks (squared 0.01) of the planned one. The final message says
	 * "spent" when the effect achieved nothing, for example healing a target already at full
	 * health.
	 */
	private static void resolve(ServerPlayer p,Plan plan){try{ScribeNotebook n=fresh(p);ScribeNotebook.Page page=n.current(ExpansionPowers.now(p));if(page==null||!page.id().equals(plan.page())){tell(p,"empty");return;}LivingEntity target=ExpansionPowers.entity(p,plan.target());if(target==null&&p.getUUID().equals(plan.target()))target=p;boolean attack=Set.of(ScribeNotebook.Pattern.FIRE,ScribeNotebook.Pattern.FROST,ScribeNotebook.Pattern.SHOCK).contains(page.pattern());if(attack&&!SpellBolts.room(p)){tell(p,"interrupted");return;}if(page.pattern()==ScribeNotebook.Pattern.MEND&&(target==null||!ExpansionPowers.friendly(p,target)||p.distanceToSqr(target)>144||!p.hasLineOfSight(target)||!ExpansionPowers.lineAllowed(p,p.getEyePosition(),target.getEyePosition())||target.getHealth()>=target.getMaxHealth())){tell(p,"interrupted");return;}if(page.pattern()==ScribeNotebook.Pattern.STEP&&(step(p)==null||step(p).distanceToSqr(plan.destination())>1E-2)){tell(p,"blocked");return;}if(page.pattern()==ScribeNotebook.Pattern.WARD&&p.hasEffect(MobEffects.ABSORPTION)&&p.getEffect(MobEffects.ABSORPTION).getDuration()>=120){tell(p,"protected");return;}ScribeNotebook next=n.copy();if(!next.consume(page.id(),ExpansionPowers.now(p)))return;store(p,next);if(attack){SpellBolts.launch(p,REPLAY,plan.aim(),20,page.pattern()==ScribeNotebook.Pattern.SHOCK?2:1.25,hit->{float before=hit.getHealth();PowerDamage.hurt(p,REPLAY,hit,page.pattern()==ScribeNotebook.Pattern.SHOCK?10:8);if(before>hit.getHealth()){if(page.pattern()==ScribeNotebook.Pattern.FIRE)hit.igniteForSeconds(3);if(page.pattern()==ScribeNotebook.Pattern.FROST)hit.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,60,1));}});SkillFeedback.resolved(p,REPLAY);p.sendOverlayMessage(Component.translatable("lotm.aim.launched"));return;}float actual=0;switch(page.pattern()){case FIRE,FROST,SHOCK->{float before=target.getHealth();PowerDamage.hurt(p,REPLAY,target,page.pattern()==ScribeNotebook.Pattern.SHOCK?10:8);actual=Math.max(0,before-target.getHealth());if(actual>0){if(page.pattern()==ScribeNotebook.Pattern.FIRE)target.igniteForSeconds(3);if(page.pattern()==ScribeNotebook.Pattern.FROST)target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,60,1));SkillActions.start(p,REPLAY,ActionVisual.Profile.PROJECTILE,"impact",p.getEyePosition(),target.getEyePosition(),8);}}case MEND->{float before=target.getHealth();target.heal(6);actual=Math.max(0,target.getHealth()-before);SkillFeedback.healing(p,REPLAY,target,actual);}case STEP->{if(PowerMovement.move(p,plan.destination()))actual=1;}case WARD->{p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION,120,0));SkillActions.start(p,REPLAY,ActionVisual.Profile.WARD,"ward",p.getEyePosition(),p.getEyePosition(),120);actual=1.0F;}}SkillFeedback.success(p,REPLAY,p.getEyePosition());tell(p,actual>0?"replayed":"spent",Component.translatable("lotm.scribe.pattern."+page.pattern().name().toLowerCase(Locale.ROOT)));}catch(IOException e){tell(p,"storage");}}
	/**
	 * Only one order per player is accepted each tick. Discarding removes the selected page and
	 * requires sneaking; any other action only sends the sneak hint and stores nothing. The
	 * selection is reported 1-based.
	 */
	public static void order(ServerPlayer p,String action){if(!enabled(p)||!ExpansionPowers.canAct(p)||PlayerService.channeling(p)||ExpansionPowers.now(p)<=ORDERS.getOrDefault(p,-1L))return;ORDERS.put(p,ExpansionPowers.now(p));try{ScribeNotebook n=fresh(p).copy();if(n.pages().isEmpty()){tell(p,"empty");return;}if(action.equals("scribe_next"))n.next(ExpansionPowers.now(p));else if(action.equals("scribe_discard")&&p.isShiftKeyDown())n.consume(n.current(ExpansionPowers.now(p)).id(),ExpansionPowers.now(p));else{tell(p,"sneak_discard");return;}store(p,n);var now=n.current(ExpansionPowers.now(p));if(now==null)tell(p,"empty");else tell(p,"selected",n.selected()+1,Component.translatable("lotm.scribe.pattern."+now.pattern().name().toLowerCase(Locale.ROOT)));}catch(IOException e){tell(p,"storage");}}
	/**
	 * Only attack patterns can counter; storage errors are reported as no page.
	 */
	public static ScribeNotebook.Page counterPage(ServerPlayer p){try{var page=fresh(p).current(ExpansionPowers.now(p));return page!=null&&Set.of(ScribeNotebook.Pattern.FIRE,ScribeNotebook.Pattern.FROST,ScribeNotebook.Pattern.SHOCK).contains(page.pattern())?page:null;}catch(IOException e){return null;}}
	/**
	 * The expected id guards against the selection changing between counterPage and this call;
	 * null means nothing was spent.
	 */
	public static ScribeNotebook.Pattern consumeCounterPage(ServerPlayer p,UUID expected)throws IOException{ScribeNotebook n=fresh(p);var page=n.current(ExpansionPowers.now(p));if(page==null||!page.id().equals(expected)||!Set.of(ScribeNotebook.Pattern.FIRE,ScribeNotebook.Pattern.FROST,ScribeNotebook.Pattern.SHOCK).contains(page.pattern()))return null;var next=n.copy();if(!next.consume(expected,ExpansionPowers.now(p)))return null;store(p,next);return page.pattern();}
	/**
	 * Reads the cached notebook without pruning, so expired pages are skipped here, while selected
	 * still compares against their index in the full list. Seconds round up: 21 ticks left gives
	 * (21+19)/20 = 2.
	 */
	public static JsonObject snapshot(ServerPlayer p){JsonObject out=new JsonObject();if(!enabled(p))return out;try{ScribeNotebook n=book(p).value();var pages=new JsonArray();for(int i=0;i<n.pages().size();i++){var page=n.pages().get(i);if(!page.live(ExpansionPowers.now(p)))continue;JsonObject item=new JsonObject();item.addProperty("selected",i==n.selected());item.addProperty("pattern",page.pattern().name().toLowerCase(Locale.ROOT));item.addProperty("ability",page.ability());item.addProperty("seconds",(page.expires()-ExpansionPowers.now(p)+19)/20);pages.add(item);}out.add("pages",pages);}catch(IOException e){out.addProperty("unavailable",true);}return out;}
	/**
	 * Sends the same translated message to chat and to the action-bar overlay.
	 */
	private static void tell(ServerPlayer p,String key,Object...args){MutableComponent message=Component.translatable("lotm.scribe."+key,args);p.sendSystemMessage(message);p.sendOverlayMessage(message);}
}
