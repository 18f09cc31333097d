/*
 * Runs the sun pathway's abilities on the server through a two-step cast. prepare checks the
 * request and stores a Plan; execute accepts that Plan only in the same game tick and epoch, and
 * turns it into a timed Channel. tick re-checks each open Channel every tick, calls complete when
 * its time runs out, and advances the lasting effects kept in each player's State: work rhythm,
 * vigil, gathering villagers and light foci. NeoForge event handlers read the same static
 * UUID-keyed maps to change spawns, melee damage, knockback and incoming effects. Signature, aura,
 * notary, purifier and priest ids go to their own classes, and clear removes everything a player
 * owns.
 */
package br.com.dalnoren.server.sun;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.AuraDefinitions;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerGrowth;
import br.com.dalnoren.powers.SignatureDefinitions;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.powers.SkillTargets;
import br.com.dalnoren.powers.SpellBolts;
import br.com.dalnoren.powers.SustainedAuras;
import br.com.dalnoren.revamp.LiturgyPowers;
import br.com.dalnoren.revamp.NotarialContracts;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/** Poderes da pathway solar. */
public final class SunPowers {
    /**
     * Key of the temporary MAX_ABSORPTION modifier; shield adds it and removeShield removes it, so
     * both must use this same key.
     */
    private static final Identifier ABSORPTION = Identifier.fromNamespaceAndPath("lotm", "sun_absorption");
    /**
     * Key of the BLOCK_BREAK_SPEED modifier that tickWork adds to workers and that tickWork or
     * removeMining later removes.
     */
    private static final Identifier MINING = Identifier.fromNamespaceAndPath("lotm", "sun_work_rhythm");
    /**
     * Custom-data key on a lantern stack; it holds the ledger token id that lamp writes and lampId
     * reads back.
     */
    private static final String LAMP_ID = "lotm_sun_lantern";
    /**
     * Vanilla entity paths, matched by undead only when the registry namespace is minecraft.
     */
    private static final Set<String> UNDEAD = Set.of("zombie","zombie_villager","husk","drowned","skeleton","stray","bogged","wither_skeleton","phantom","zoglin","zombified_piglin","zombie_horse","skeleton_horse");
    /**
     * Snapshot taken by prepare. at is the game tick of preparation and epoch is the player's
     * epoch; execute rejects the plan if either has changed. The target, block, blockState,
     * participants and facts fields are filled only by the abilities that need them, and shot is
     * the aim captured for bolts.
     */
    private record Plan(String id,long epoch,long at,Vec3 start,Vec3 aim,UUID target,BlockPos block,BlockState blockState,List<UUID> participants,List<String> facts,CastAim shot){}
    /**
     * A Plan in progress; until is the tick from which tickChannel resolves it.
     */
    private record Channel(Plan plan,long until){}
    /**
     * Runtime data for one caster. player, epoch and dimension are compared on every access so a
     * respawn, epoch change or dimension change throws the data away. rhythmHits counts
     * well-spaced hits from 0 to 3, with lastHit equal to 0 meaning no counted hit yet. bonusTick
     * marks the tick of the empowered hit so the Post handler does not count it again. Each *Until
     * field is a deadline compared with now(). noticed removes duplicate vigil reports.
     */
    private static final class State { final ServerPlayer player; final long epoch; final String dimension; long rhythmUntil,lastHit,bonusTick=-1; int rhythmHits; long flameUntil,workUntil,vigilUntil,refrainUntil,horrorUntil; boolean refrainFear,refrainPush; String workBlock; List<UUID> workers=List.of(),watchers=List.of(); Set<UUID> noticed=new HashSet<>(); Focus light,border; final List<Gather> gathering=new ArrayList<>(); State(ServerPlayer p){player=p;epoch=PlayerService.state(p).epoch();dimension=p.level().dimension().identifier().toString();} }
    /**
     * A light focus. It stays valid only while the block at that position still equals original.
     * normal is the horizontal direction the border uses to decide which side is which.
     */
    private record Focus(BlockPos at,BlockState original,long until,Vec3 normal){}
    /**
     * A villager being walked to destination; the entry is dropped at the until tick if it has not
     * already been dropped.
     */
    private record Gather(Villager npc,Vec3 destination,long until){}
    /**
     * Absorption given to target by owner. remaining begins at the amount actually added and goes
     * down as absorption soaks damage, so removeShield takes away only what is left of this
     * shield.
     */
    private static final class Shield { final ServerPlayer owner,target; final long until; float remaining; Shield(ServerPlayer o,ServerPlayer p,long until,float amount){owner=o;target=p;this.until=until;remaining=amount;} }
    /**
     * Shortens blindness and nausea durations by fraction while until has not passed and owner
     * still counts target as friendly.
     */
    private record FearWard(ServerPlayer owner,long until,double fraction){}
    /**
     * STATES, PREPARED and CHANNELS are keyed by caster. SHIELDS is keyed by the shielded player
     * and FEAR by the protected player. SOLAR_DAMAGE holds casters while damage() is running, so
     * the damage events it causes are not taken as melee.
     */
    private static final Map<UUID,State> STATES=new HashMap<>(); private static final Map<UUID,Plan> PREPARED=new HashMap<>(); private static final Map<UUID,Channel> CHANNELS=new HashMap<>(); private static final Map<UUID,Shield> SHIELDS=new HashMap<>(); private static final Map<UUID,FearWard> FEAR=new HashMap<>(); private static final Set<UUID> SOLAR_DAMAGE=new HashSet<>();
    /** Prova do último ataque corpo a corpo: alvo e tick do golpe. */
    private record Melee(UUID target,long tick){} private static final Map<UUID,Melee> MELEE=new HashMap<>();
    /**
     * Guard against re-entry: it is set while effect() re-adds a shortened effect, so the
     * Applicable event raised by that re-add goes through untouched.
     */
    private static boolean shorteningEffect;
    private SunPowers(){}
    public static void register(){NeoForge.EVENT_BUS.register(SunPowers.class);NeoForge.EVENT_BUS.register(SunPriestPowers.class);NeoForge.EVENT_BUS.register(SunNotaryPowers.class);NeoForge.EVENT_BUS.register(SunContracts.class);NeoForge.EVENT_BUS.register(SunPurifierPowers.class);}
    /**
     * Union of this class's ids and the ids of the notary and purifier helpers, returned as an
     * immutable copy.
     */
    public static Set<String> implemented(){HashSet<String> ids=new HashSet<>(SunPowerDefinitions.implemented());ids.addAll(SunNotaryPowers.abilityIds());ids.addAll(SunPurifierPowers.abilityIds());return Set.copyOf(ids);}
    /**
     * True if any of the four channel tables holds a cast by owner; prepare uses this to allow one
     * sun channel at a time.
     */
    public static boolean isChanneling(UUID owner){return CHANNELS.containsKey(owner)||SunPriestPowers.isChanneling(owner)||SunNotaryPowers.isChanneling(owner)||SunPurifierPowers.isChanneling(owner);}
    /**
     * Uses overworld game time, so every deadline shares one clock whichever dimension the player
     * is in.
     */
    static long now(ServerPlayer p){return p.level().getServer().overworld().getGameTime();}
    /**
     * At revamp revision 10 or higher, an id counts as not acquired when its replacement is a
     * different id, that replacement is a liturgy power, and the player has acquired it. Otherwise
     * the answer is plain membership in availableAbilityIds.
     */
    private static boolean acquired(ServerPlayer p,String id){CharacterState c=PlayerService.state(p);String replacement=RevampModules.replacement(id);if(c.revampRevision()>=10&&!replacement.equals(id)&&LiturgyPowers.ids().contains(replacement)&&RevampModules.acquired(c,replacement))return false;return c.availableAbilityIds().contains(id);}
    /** Estado por jogador; recriado quando a época ou a dimensão mudam. */
    private static State state(ServerPlayer p){State s=STATES.get(p.getUUID());if(s!=null&&(s.player!=p||s.epoch!=PlayerService.state(p).epoch()||!s.dimension.equals(p.level().dimension().identifier().toString()))){clear(p.getUUID());s=null;}if(s==null){s=new State(p);STATES.put(p.getUUID(),s);}return s;}
    static void say(ServerPlayer p,String text){p.sendSystemMessage(L10n.component(text));}
    /**
     * Cancels in the helpers and drops the prepared plan. The chat message is sent only if a sun
     * channel was actually removed; no cost is refunded here.
     */
    public static void cancel(ServerPlayer p){SunPriestPowers.cancel(p);SunNotaryPowers.cancel(p);SunPurifierPowers.cancel(p);PREPARED.remove(p.getUUID());if(CHANNELS.remove(p.getUUID())!=null)say(p,"Canto solar interrompido; custo, reagente e recarga permanecem.");}
    /**
     * Full teardown for a player. On top of dropping plans, channels and the melee proof, it
     * removes the mining modifier from each online worker and stops the navigation of villagers
     * being gathered. It removes every shield where this player is either the owner or the target,
     * and every fear ward keyed by or owned by this player.
     */
    public static void clear(UUID owner){SunPriestPowers.clear(owner);SunNotaryPowers.clear(owner);SunPurifierPowers.clear(owner);PREPARED.remove(owner);CHANNELS.remove(owner);MELEE.remove(owner);State s=STATES.remove(owner);if(s!=null){for(UUID id:s.workers){ServerPlayer target=player(s.player,id);if(target!=null)removeMining(target);}for(Gather g:s.gathering)if(g.npc.isAlive())g.npc.getNavigation().stop();}var it=SHIELDS.entrySet().iterator();while(it.hasNext()){var e=it.next();Shield sh=e.getValue();if(sh.owner.getUUID().equals(owner)||sh.target.getUUID().equals(owner)){removeShield(sh);it.remove();}}FEAR.entrySet().removeIf(e->e.getKey().equals(owner)||e.getValue().owner.getUUID().equals(owner));}
    /**
     * Returns null on success or a message on failure. Delegated ids return at once; for all other
     * ids the old plan is removed first, so a failed prepare also discards a stale plan. Each case
     * checks its own preconditions and fills in target, block, participants or facts: hymn leaves
     * out allies who already have a shield, rest song needs injured, fed allies out of combat,
     * ballad needs exactly three pending facts, and the lantern charges from glowstone only when
     * empty. Ids with no case return the adapter message and store no plan.
     */
    public static String prepare(ServerPlayer p,String id){if(SignatureDefinitions.get(id)!=null)return SignaturePowers.prepare(p,id);if(AuraDefinitions.get(id)!=null)return SustainedAuras.prepare(p,id);if(SunNotaryPowers.handles(id))return SunNotaryPowers.prepare(p,id);if(SunPurifierPowers.handles(id))return SunPurifierPowers.prepare(p,id);if(SunPriestPowers.handles(id))return SunPriestPowers.prepare(p,id);PREPARED.remove(p.getUUID());if(!implemented().contains(id)||!acquired(p,id)||!p.isAlive()||p.isSpectator())return"Este poder solar não foi adquirido.";if(!WorldService.mayUse(p,p.blockPosition())||p.isSleeping()||p.isPassenger())return"Acorde, desmonte e esteja em área autorizada.";if(isChanneling(p.getUUID()))return"Conclua ou cancele a canalização solar atual.";State s=state(p);UUID target=null;BlockPos block=null;BlockState blockState=null;List<UUID> participants=List.of();List<String> facts=List.of();switch(id){case"sun_9_hino_de_coragem"->{participants=party(p,4).stream().filter(e->!SHIELDS.containsKey(e.getUUID())).map(Entity::getUUID).toList();if(participants.isEmpty())return"Todos os aliados próximos já possuem absorção solar.";}case"sun_9_r2_cadencia_de_trabalho"->{if(s.workUntil>now(p))return"A cadência de trabalho ainda está ativa.";block=lookedBlock(p,5);if(block==null||p.level().getBlockState(block).isAir())return"Mire o tipo de bloco que deseja minerar a até cinco blocos.";blockState=p.level().getBlockState(block);participants=party(p,4).stream().map(Entity::getUUID).toList();}case"sun_9_r2_verso_de_vigilia"->{if(s.vigilUntil>now(p))return"O verso de vigília ainda está ativo.";participants=party(p,3).stream().map(Entity::getUUID).toList();}case"sun_9_r2_voz_que_reune"->{block=lookedBlock(p,12);if(block==null)return"Mire chão firme e livre a até doze blocos.";block=block.above();if(!safeFeet(p,Vec3.atBottomCenterOf(block))||gatherCandidates(p,Vec3.atBottomCenterOf(block)).isEmpty())return"Nenhum aldeão comum possui uma rota segura e livre até esse ponto.";}case"sun_9_r2_ritmo_de_combate"->{if(s.rhythmUntil>now(p))return"O ritmo de combate ainda está ativo.";}case"sun_9_r2_cancao_de_repouso"->{participants=party(p,3).stream().filter(e->fed(e)&&e.getHealth()<e.getMaxHealth()).map(Entity::getUUID).toList();if(participants.isEmpty())return"É necessário um aliado ferido e alimentado a até oito blocos.";for(UUID id2:participants){ServerPlayer member=player(p,id2);if(member==null||inCombat(member))return"O descanso exige participantes fora de combate.";}}case"sun_9_r2_memoria_em_balada"->{Villager v=community(p);if(v==null)return"Aproxime-se de um aldeão ou arquivista e apresente três observações inéditas. Pendentes: "+SunPowerState.get(p.level()).pending(p.getUUID()).size()+"/3.";facts=SunPowerState.get(p.level()).pending(p.getUUID());if(facts.size()!=3)return"Explore biomas e observe espécies naturais: há "+facts.size()+"/3 fatos inéditos.";target=v.getUUID();}case"sun_9_r2_refrao_de_resistencia"->{if(!announcedThreat(p))return"Reaja a um hostil visível mirando você ou a um projétil se aproximando.";if(s.refrainUntil>now(p))return"O refrão anterior ainda está ativo.";}case"sun_8_purificacao_solar"->{LivingEntity e=lookedHostile(p,16);if(e!=null)target=e.getUUID();else{block=lookedBlock(p,4);if(block==null||!p.level().getBlockState(block).is(Blocks.SCULK_VEIN))return"Mire um hostil comum visível, ou uma sculk vein a até quatro blocos.";blockState=p.level().getBlockState(block);}}case"sun_8_r2_chama_clara"->{if(!SpellBolts.room(p))return"lotm.aim.busy";}case"sun_8_ritual_de_luz","sun_8_r2_fronteira_de_claridade"->{block=lookedBlock(p,5);if(block==null||!litFocus(p.level().getBlockState(block)))return"Mire uma tocha, lanterna ou fogueira acesa a até cinco blocos.";blockState=p.level().getBlockState(block);if((id.equals("sun_8_ritual_de_luz")&&s.light!=null)||(id.equals("sun_8_r2_fronteira_de_claridade")&&s.border!=null))return"Esse foco solar já está ativo.";}case"sun_8_r2_resistir_ao_horror"->{if(s.horrorUntil>now(p))return"A proteção contra horror ainda está ativa.";}case"sun_8_r2_vigor_da_manha"->{if(!sunlight(p))return"Exige exposição real ao sol, sem chuva, durante o dia.";LivingEntity le=looked(p,8);ServerPlayer t=le instanceof ServerPlayer other&&friendly(p,other)?other:p;if(SHIELDS.containsKey(t.getUUID()))return"O alvo já possui absorção solar.";target=t.getUUID();}case"sun_8_r2_lamparina_consagrada"->{if(SunPowerState.get(p.level()).lanterns.size()>=50000)return"O arquivo de lanternas atingiu sua capacidade; nenhuma carga será cobrada.";ItemStack main=p.getMainHandItem();if(!main.is(Items.LANTERN)||main.getCount()!=1)return"Segure exatamente uma lanterna na mão principal.";if(charges(p,main)>0){if(revealTargets(p).isEmpty())return"Não há morto-vivo ou aparição visível no alcance da lanterna.";}else if(count(p,Items.GLOWSTONE_DUST)<1)return"Uma glowstone dust consagra três cargas na lanterna.";}case"sun_8_r2_toque_de_limpeza"->{LivingEntity le=looked(p,8);ServerPlayer t=le instanceof ServerPlayer other&&friendly(p,other)?other:p;if(!t.hasEffect(MobEffects.POISON))return"O alvo não tem veneno comum para limpar.";if(count(p,Items.HONEY_BOTTLE)<1)return"Leve uma honey bottle; o frasco vazio será devolvido.";target=t.getUUID();}default->{return"Adaptador solar ausente.";}}PREPARED.put(p.getUUID(),new Plan(id,s.epoch,now(p),p.position(),p.getLookAngle(),target,block,blockState,participants,facts,CastAim.capture(p,16)));return null;}
    /**
     * Takes the plan out of PREPARED and, if anything does not match (id, same tick, epoch),
     * returns silently. Honey is used up at this point, and the empty bottle is given back before
     * the channel starts. Durations are in ticks: 60 is 3 s, 160 is 8 s, 100 is 5 s, and the
     * default of 10 is 0.5 s. The refrain has duration 0 and resolves straight away through
     * tickChannel during this call.
     */
    public static void execute(ServerPlayer p,String id){if(SignatureDefinitions.get(id)!=null){SignaturePowers.execute(p,id);return;}if(AuraDefinitions.get(id)!=null){SustainedAuras.activate(p,id);return;}if(SunNotaryPowers.handles(id)){SunNotaryPowers.execute(p,id);return;}if(SunPurifierPowers.handles(id)){SunPurifierPowers.execute(p,id);return;}if(SunPriestPowers.handles(id)){SunPriestPowers.execute(p,id);return;}Plan plan=PREPARED.remove(p.getUUID());if(plan==null||!plan.id.equals(id)||plan.at!=now(p)||plan.epoch!=PlayerService.state(p).epoch())return;if(id.equals("sun_8_r2_toque_de_limpeza")){if(!consume(p,Items.HONEY_BOTTLE,1))return;give(p,new ItemStack(Items.GLASS_BOTTLE));}int duration=switch(id){case"sun_9_hino_de_coragem","sun_8_r2_toque_de_limpeza"->60;case"sun_9_r2_cancao_de_repouso"->160;case"sun_8_ritual_de_luz"->100;case"sun_9_r2_refrao_de_resistencia"->0;default->10;};CHANNELS.put(p.getUUID(),new Channel(plan,now(p)+duration));SkillFeedback.begin(p,id,duration);if(duration==0)tickChannel(p,state(p),CHANNELS.get(p.getUUID()),now(p));else say(p,"Preparando "+Catalog.INSTANCE.ability(id).name()+" · "+duration/20.0+" s.");}
    /**
     * Per-tick driver. It ticks the helpers first. For the ballad it records observations every 40
     * ticks (2 s). The rest runs only if State exists, and any mismatch of life, spectator mode,
     * player, epoch, dimension or permission clears everything. The combat rhythm resets when its
     * window closes or more than 80 ticks (4 s) pass since the last counted hit. Shields and wards
     * are expired only by their owner's tick, each in its own owner's loop.
     */
    public static void tick(ServerPlayer p){SpellBolts.tick(p);SignaturePowers.tick(p);SunPriestPowers.tick(p);SunNotaryPowers.tick(p);SunPurifierPowers.tick(p);if(acquired(p,"sun_9_r2_memoria_em_balada")&&p.isAlive()&&!p.isSpectator()&&!p.isCreative()&&now(p)%40==0)observe(p);State s=STATES.get(p.getUUID());if(s==null)return;long t=now(p);if(!p.isAlive()||p.isSpectator()||s.player!=p||s.epoch!=PlayerService.state(p).epoch()||!s.dimension.equals(p.level().dimension().identifier().toString())||!WorldService.mayUse(p,p.blockPosition())){clear(p.getUUID());return;}Channel channel=CHANNELS.get(p.getUUID());if(channel!=null)tickChannel(p,s,channel,t);tickWork(p,s,t);tickVigil(p,s,t);tickGather(p,s,t);tickFoci(p,s,t);if(s.rhythmUntil<=t||(s.lastHit>0&&t-s.lastHit>80)){s.rhythmHits=0;s.lastHit=0;}var it=SHIELDS.entrySet().iterator();while(it.hasNext()){Shield sh=it.next().getValue();if(sh.owner==p&&(t>=sh.until||!friendly(p,sh.target)||sh.target.level()!=p.level()||!sh.target.isAlive())){removeShield(sh);it.remove();}}FEAR.entrySet().removeIf(e->e.getValue().owner==p&&(e.getValue().until<=t||player(p,e.getKey())==null||!friendly(p,player(p,e.getKey()))));}
    /**
     * Checked every tick, not only at the end. Block-based plans need the exact captured block
     * state and a permitted line to it. The rest song needs every participant to stay friendly,
     * fed, out of combat, within 8 blocks (squared 64) and in sight. Any failure calls cancel,
     * which also removes every other pending cast of this player.
     */
    private static void tickChannel(ServerPlayer p,State s,Channel c,long t){Plan plan=c.plan;boolean valid=acquired(p,plan.id)&&p.containerMenu==p.inventoryMenu&&!p.isSleeping()&&!p.isPassenger()&&WorldService.mayUse(p,p.blockPosition());if(valid&&Set.of("sun_8_ritual_de_luz","sun_8_r2_fronteira_de_claridade","sun_9_r2_cadencia_de_trabalho","sun_8_purificacao_solar").contains(plan.id)&&plan.blockState!=null)valid=WorldService.mayUse(p,plan.block)&&p.level().getBlockState(plan.block).equals(plan.blockState)&&lineAllowed(p,p.getEyePosition(),Vec3.atCenterOf(plan.block));if(valid&&plan.id.equals("sun_9_r2_cancao_de_repouso"))for(UUID id:plan.participants){ServerPlayer member=player(p,id);if(member==null||!friendly(p,member)||!fed(member)||inCombat(member)||p.distanceToSqr(member)>64||!p.hasLineOfSight(member)){valid=false;break;}}if(!valid){cancel(p);return;}if(t<c.until)return;CHANNELS.remove(p.getUUID());SkillFeedback.resolved(p,plan.id);complete(p,s,plan,t);}
    /**
     * Applies each ability once its channel ends. The hymn gives 4 absorption for 240 ticks and,
     * only where that shield was added, a 20% fear ward. Vigil lowers slowness one level
     * (amplifier 2 becomes 1; amplifier 0 is removed). The rest song shares one healing budget in
     * participant order, caster first: with a budget of 6, a member missing 4 gets 4 and the next
     * gets at most 2. The ballad picks a hint at floorMod(trust-1, n), so trust 5 with 3 sources
     * gives index 1. Particles are sent even when the effect did nothing.
     */
    private static void complete(ServerPlayer p,State s,Plan plan,long t){switch(plan.id){case"sun_9_hino_de_coragem"->{for(UUID id:plan.participants){ServerPlayer member=player(p,id);if(nearFriendly(p,member,8)&&shield(p,member,4,t+240))FEAR.put(id,new FearWard(p,t+240,0.2));}}case"sun_9_r2_cadencia_de_trabalho"->{s.workUntil=t+400;s.workBlock=BuiltInRegistries.BLOCK.getKey(plan.blockState.getBlock()).toString();s.workers=plan.participants;}case"sun_9_r2_verso_de_vigilia"->{s.vigilUntil=t+600;s.watchers=plan.participants;s.noticed.clear();for(UUID id:s.watchers){ServerPlayer member=player(p,id);if(!nearFriendly(p,member,8))continue;MobEffectInstance slow=member.getEffect(MobEffects.SLOWNESS);if(slow==null)continue;member.removeEffect(MobEffects.SLOWNESS);if(slow.getAmplifier()>0)member.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,slow.getDuration(),slow.getAmplifier()-1));}}case"sun_9_r2_voz_que_reune"->{Vec3 destination=Vec3.atBottomCenterOf(plan.block);for(Villager npc:gatherCandidates(p,destination))if(npc.getNavigation().moveTo(destination.x,destination.y,destination.z,0.65))s.gathering.add(new Gather(npc,destination,t+200));say(p,"A voz reuniu "+s.gathering.size()+" aldeões; nenhuma pessoa foi teleportada.");}case"sun_9_r2_ritmo_de_combate"->{s.rhythmUntil=t+400;s.rhythmHits=0;s.lastHit=0;say(p,"Ritmo: três golpes com 0,5–1,5 s entre eles, depois um golpe fortalecido.");}case"sun_9_r2_cancao_de_repouso"->{float budget=(float)PowerGrowth.healing(PlayerService.state(p),"sun_9_r2_cancao_de_repouso",6);for(UUID id:plan.participants){ServerPlayer member=player(p,id);if(!nearFriendly(p,member,8)||!fed(member))continue;float before=member.getHealth();member.heal(Math.min(budget,member.getMaxHealth()-before));budget-=Math.max(0,member.getHealth()-before);if(budget<=0)break;}}case"sun_9_r2_memoria_em_balada"->{LivingEntity e=entity(p,plan.target);if(e instanceof Villager v&&p.distanceToSqr(v)<=36&&p.hasLineOfSight(v)&&WorldService.mayUse(p,v.blockPosition())){String community=communityId(p,v);SunPowerState ledger=SunPowerState.get(p.level());if(ledger.report(p.getUUID(),community,plan.facts)){say(p,"Balada registrada: "+String.join("; ",plan.facts)+". Confiança local: "+ledger.trust(p.getUUID(),community)+'.');List<ExpansionWorldCatalog.Source> sources=ExpansionWorldCatalog.INSTANCE.sources().stream().filter(source->source.pathwayId().equals("sun")).toList();if(!sources.isEmpty()){ExpansionWorldCatalog.Source clue=sources.get(Math.floorMod(ledger.trust(p.getUUID(),community)-1,sources.size()));say(p,"Dica do arquivo: "+clue.ingredientId()+" · "+clue.kind()+" · biomas "+String.join(", ",clue.biomes())+". Consulte a fórmula no menu para mapear esta fonte.");}}}}case"sun_9_r2_refrao_de_resistencia"->{s.refrainUntil=t+30;s.refrainFear=true;s.refrainPush=true;}case"sun_8_purificacao_solar"->{LivingEntity e=entity(p,plan.target);if(e!=null&&visibleHostile(p,e,16))damage(p,e,undead(e)?12:6,"sun_8_purificacao_solar");else if(plan.target==null&&plan.block!=null&&WorldService.mayUse(p,plan.block)&&p.level().getBlockState(plan.block).equals(plan.blockState)&&p.level().removeBlock(plan.block,false))SunNotaryPowers.actualCleanse(p,plan.block);}case"sun_8_r2_chama_clara"->SpellBolts.launch(p,"sun_8_r2_chama_clara",plan.shot,16,1.25,e->{if(damage(p,e,10,"sun_8_r2_chama_clara")){p.removeEffect(MobEffects.POISON);s.flameUntil=now(p)+60;}});case"sun_8_ritual_de_luz"->{if(litFocus(p.level().getBlockState(plan.block)))s.light=new Focus(plan.block,plan.blockState,t+600,plan.aim);}case"sun_8_r2_fronteira_de_claridade"->{if(litFocus(p.level().getBlockState(plan.block)))s.border=new Focus(plan.block,plan.blockState,t+160,horizontal(plan.aim));}case"sun_8_r2_resistir_ao_horror"->{s.horrorUntil=t+200;FEAR.put(p.getUUID(),new FearWard(p,t+200,0.6));}case"sun_8_r2_vigor_da_manha"->{ServerPlayer member=player(p,plan.target);if(sunlight(p)&&nearFriendly(p,member,8)&&shield(p,member,10,t+300))member.setAirSupply(member.getMaxAirSupply());}case"sun_8_r2_lamparina_consagrada"->lamp(p);case"sun_8_r2_toque_de_limpeza"->{ServerPlayer member=player(p,plan.target);if(nearFriendly(p,member,8))member.removeEffect(MobEffects.POISON);}default->{}}particles(p,p.getEyePosition(),8);}
    /**
     * Each online worker within 12 blocks who is looking at a block of the recorded type within 6
     * blocks gets a +15% total multiplier on break speed; otherwise the modifier is removed. Once
     * the window has ended, this loop still runs with active false before the list is emptied, so
     * modifiers are removed first.
     */
    private static void tickWork(ServerPlayer p,State s,long t){for(UUID id:s.workers){ServerPlayer member=player(p,id);if(member==null)continue;BlockPos block=lookedBlock(member,6);boolean active=s.workUntil>t&&nearFriendly(p,member,12)&&block!=null&&BuiltInRegistries.BLOCK.getKey(member.level().getBlockState(block).getBlock()).toString().equals(s.workBlock);var a=member.getAttribute(Attributes.BLOCK_BREAK_SPEED);if(a!=null){if(active)a.addOrUpdateTransientModifier(new AttributeModifier(MINING,0.15,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));else a.removeModifier(MINING);}}if(s.workUntil<=t)s.workers=List.of();}
    /**
     * Runs every 10 ticks while vigil is active. Each visible hostile within 16 blocks of a
     * watcher is reported once to all watchers in range, with noticed holding the entities already
     * reported. The pass ends early once more than 64 entities have been noticed.
     */
    private static void tickVigil(ServerPlayer p,State s,long t){if(s.vigilUntil<=t||t%10>0)return;for(UUID id:s.watchers){ServerPlayer observer=player(p,id);if(!nearFriendly(p,observer,16))continue;for(LivingEntity e:observer.level().getEntitiesOfClass(LivingEntity.class,observer.getBoundingBox().inflate(16),e->visibleHostile(observer,e,16))){if(!s.noticed.add(e.getUUID()))continue;for(UUID peer:s.watchers){ServerPlayer member=player(p,peer);if(nearFriendly(p,member,16))say(member,"Vigília: "+e.getName().getString()+" observado por "+observer.getName().getString()+" em "+e.blockPosition().toShortString()+'.');}if(s.noticed.size()>64)return;}}}
    /**
     * A gather entry is dropped and its navigation stopped on timeout, when the villager becomes
     * ineligible, when its straight route fails the route check, when it is more than 16 blocks
     * (squared 256) from the caster, or when it is within 1 block of the destination. Otherwise
     * its path is issued again every 20 ticks.
     */
    private static void tickGather(ServerPlayer p,State s,long t){var it=s.gathering.iterator();while(it.hasNext()){Gather g=it.next();if(t>=g.until||!eligibleVillager(p,g.npc)||!safeRoute(p,g.npc.position(),g.destination)||p.distanceToSqr(g.npc)>256||g.npc.position().distanceToSqr(g.destination)<1){g.npc.getNavigation().stop();it.remove();}else if(t%20==0)g.npc.getNavigation().moveTo(g.destination.x,g.destination.y,g.destination.z,0.65);}}
    /**
     * The light focus stays valid within 16 blocks and the border within 12. For the border,
     * across is the signed distance along the normal n, lateral is the distance along the border
     * line, and casterSide gives the caster's side. Example: with n=(0,0,1) and the caster 3
     * blocks ahead, a mob 1 block behind has across -1 and a product of -3 ≤ 0, so it is pushed
     * 0.15 toward -z, away from the caster. At most 8 mobs are pushed per tick, and only those
     * targeting the caster. Particles mark 7 points along the perpendicular (n.z, -n.x).
     */
    private static void tickFoci(ServerPlayer p,State s,long t){if(s.light!=null&&!validFocus(p,s.light,t,16))s.light=null;if(s.border!=null&&!validFocus(p,s.border,t,12))s.border=null;if(s.light!=null&&t%10==0)particles(p,Vec3.atCenterOf(s.light.at),4);if(s.border==null)return;Focus focus=s.border;Vec3 center=Vec3.atBottomCenterOf(focus.at),n=focus.normal;int affected=0;for(Mob e:p.level().getEntitiesOfClass(Mob.class,new AABB(focus.at).inflate(5),e->hostile(p,e)&&!SkillTargets.boss(e)&&e.getTarget()==p)){Vec3 d=e.position().subtract(center);double across=d.x*n.x+d.z*n.z,lateral=Math.abs(d.x*n.z-d.z*n.x),casterSide=p.position().subtract(center).dot(n);if(lateral<=3&&Math.abs(across)<=1.25&&across*casterSide<=0&&Math.abs(d.y)<=2&&visibleBetween(p,center.add(0,1,0),e.getEyePosition())&&lineAllowed(p,center,e.position())){Vec3 outward=n.scale(casterSide>=0?-.15:.15);e.getNavigation().stop();e.setDeltaMovement(e.getDeltaMovement().add(outward));if(++affected>=8)break;}}if(t%10==0){for(int i=-3;i<=3;i++)particles(p,center.add(n.z*i,.7,-n.x*i),1);}}

    /**
     * Cancels a natural spawn of a weak undead when it falls within 8 blocks (squared 64) of any
     * player's still-valid light focus, with a clear, permitted line from the focus to the mob.
     */
    @SubscribeEvent public static void spawning(FinalizeSpawnEvent event){if(event.getSpawnType()!=EntitySpawnReason.NATURAL||!(event.getEntity().level() instanceof ServerLevel)||!weakUndead(event.getEntity()))return;for(State s:STATES.values()){ServerPlayer p=s.player;Focus focus=s.light;if(focus!=null&&p.level()==event.getEntity().level()&&validFocus(p,focus,now(p),16)&&event.getEntity().position().distanceToSqr(Vec3.atCenterOf(focus.at))<=64&&WorldService.mayUse(p,event.getEntity().blockPosition())&&visibleBetween(p,Vec3.atCenterOf(focus.at).add(0,.3,0),event.getEntity().getEyePosition())&&lineAllowed(p,Vec3.atCenterOf(focus.at),event.getEntity().position())){event.setSpawnCancelled(true);return;}}}
    /**
     * Adds the fourth-hit bonus. With three counted hits, the last within 80 ticks, a proven melee
     * by the player and a visible hostile within 4 blocks, 6 damage is added and the counter
     * resets. bonusTick is set so the Post handler skips this hit.
     */
    @SubscribeEvent public static void damageBefore(LivingDamageEvent.Pre event){if(!(event.getSource().getEntity() instanceof ServerPlayer p)||!actualMelee(p,event.getEntity())||event.getSource().getDirectEntity()!=p||event.getNewDamage()<=0)return;State s=STATES.get(p.getUUID());if(s==null||s.rhythmUntil<=now(p)||s.rhythmHits!=3||now(p)-s.lastHit>80||!visibleHostile(p,event.getEntity(),4))return;event.setNewDamage(event.getNewDamage()+6);s.rhythmHits=0;s.lastHit=0;s.bonusTick=now(p);particles(p,event.getEntity().getEyePosition(),10);}
    /**
     * Lowers the shield's remaining amount by the absorption this hit used up. Any damage taken
     * removes, without a message, each channel that lists this entity as participant or target, or
     * that the entity itself owns. The rhythm then counts hits 10 to 30 ticks apart (0.5–1.5 s):
     * hits at ticks 100, 120 and 135 count 1, 2 and 3, while a gap of 50 starts again at 1.
     */
    @SubscribeEvent public static void damaged(LivingDamageEvent.Post event){if(!(event.getEntity().level() instanceof ServerLevel))return;Shield sh=SHIELDS.get(event.getEntity().getUUID());if(sh!=null)sh.remaining=Math.max(0,sh.remaining-event.getReduction(DamageContainer.Reduction.ABSORPTION));if(event.getInflictedDamage()>0){var it=CHANNELS.entrySet().iterator();while(it.hasNext()){Channel c=it.next().getValue();if(c.plan.participants.contains(event.getEntity().getUUID())||(c.plan.target!=null&&c.plan.target.equals(event.getEntity().getUUID()))||itOwner(c,event.getEntity().getUUID()))it.remove();}}if(event.getHealthDamage()<=0||!(event.getSource().getEntity() instanceof ServerPlayer p)||!actualMelee(p,event.getEntity())||event.getSource().getDirectEntity()!=p||!visibleHostile(p,event.getEntity(),4))return;State s=STATES.get(p.getUUID());if(s==null||s.rhythmUntil<=now(p)||s.bonusTick==now(p))return;long elapsed=now(p)-s.lastHit;s.rhythmHits=s.lastHit==0?1:elapsed>=10&&elapsed<=30?Math.min(3,s.rhythmHits+1):1;s.lastHit=now(p);p.sendOverlayMessage(L10n.component("Ritmo solar: "+s.rhythmHits+"/3"));}
    /**
     * The channel belongs to this entity only if it has a State with the same epoch and this exact
     * Channel object is its current entry.
     */
    private static boolean itOwner(Channel c,UUID id){State s=STATES.get(id);return s!=null&&c.plan.epoch==s.epoch&&CHANNELS.get(id)==c;}
    /**
     * One-shot refrain: only the first knockback within the window is cut to 60%, and then the
     * flag is used up.
     */
    @SubscribeEvent public static void knockback(LivingKnockBackEvent event){if(event.getEntity() instanceof ServerPlayer p){State s=STATES.get(p.getUUID());if(s!=null&&s.refrainPush&&s.refrainUntil>now(p)&&WorldService.mayUse(p,p.blockPosition())){event.setStrength(event.getStrength()*0.6F);s.refrainPush=false;}}}
    /**
     * Order matters. Poison is blocked while the clear flame lasts. Then the first blindness or
     * nausea during the refrain is blocked outright. Otherwise the larger of the priest focus
     * reduction and a valid ward's fraction shortens the effect: 200 ticks at 0.2 becomes 160, at
     * 0.6 becomes 80, and never less than 1. Infinite effects are left alone. The original is
     * rejected and the shortened copy is applied under the guard.
     */
    @SubscribeEvent public static void effect(MobEffectEvent.Applicable event){if(shorteningEffect||!(event.getEntity() instanceof ServerPlayer p)||!WorldService.mayUse(p,p.blockPosition()))return;MobEffectInstance effect=event.getEffectInstance();State s=STATES.get(p.getUUID());if(s!=null&&s.flameUntil>now(p)&&effect.getEffect().equals(MobEffects.POISON)){event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);return;}if(!effect.getEffect().equals(MobEffects.BLINDNESS)&&!effect.getEffect().equals(MobEffects.NAUSEA))return;if(s!=null&&s.refrainFear&&s.refrainUntil>now(p)){s.refrainFear=false;event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);return;}FearWard ward=FEAR.get(p.getUUID());double fraction=SunPriestPowers.focusFearReduction(p);if(ward!=null&&ward.until>now(p)&&friendly(ward.owner,p)&&ward.owner.level()==p.level())fraction=Math.max(fraction,ward.fraction);if(fraction<=0)return;int shortened=Math.max(1,(int)Math.floor(effect.getDuration()*(1.0-fraction)));if(!effect.isInfiniteDuration()){event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);shorteningEffect=true;try{p.addEffect(new MobEffectInstance(effect.getEffect(),shortened,effect.getAmplifier(),effect.isAmbient(),effect.isVisible(),effect.showIcon()));}finally{shorteningEffect=false;}}}
    /**
     * Records the melee proof only for a visible hostile within 4 blocks. An attack on anything
     * else clears the proof and resets the rhythm count.
     */
    @SubscribeEvent public static void attack(AttackEntityEvent event){if(event.getEntity() instanceof ServerPlayer p){if(event.getTarget() instanceof LivingEntity e&&visibleHostile(p,e,4))MELEE.put(p.getUUID(),new Melee(e.getUUID(),now(p)));else{MELEE.remove(p.getUUID());State s=STATES.get(p.getUUID());if(s!=null){s.rhythmHits=0;s.lastHit=0;}}}}
    /**
     * A hit counts as real melee only if it is not scripted power damage, not inside damage(), and
     * matches the proof recorded this same tick for this same target.
     */
    static boolean actualMelee(ServerPlayer p,LivingEntity target){var proof=MELEE.get(p.getUUID());return!PowerDamage.scripted()&&!SOLAR_DAMAGE.contains(p.getUUID())&&proof!=null&&proof.tick==now(p)&&proof.target.equals(target.getUUID());}
    /**
     * One shield per target. It raises the absorption cap by amount and then adds amount, but
     * records only what was actually added. If nothing was added, the cap modifier is taken back
     * off and the method returns false.
     */
    private static boolean shield(ServerPlayer owner,ServerPlayer p,float amount,long until){if(SHIELDS.containsKey(p.getUUID()))return false;var a=p.getAttribute(Attributes.MAX_ABSORPTION);if(a==null)return false;a.addOrUpdateTransientModifier(new AttributeModifier(ABSORPTION,amount,AttributeModifier.Operation.ADD_VALUE));float before=p.getAbsorptionAmount();p.setAbsorptionAmount(before+amount);float added=p.getAbsorptionAmount()-before;if(added<=0){a.removeModifier(ABSORPTION);return false;}SHIELDS.put(p.getUUID(),new Shield(owner,p,until,added));return true;}
    /**
     * Takes away min(remaining, current): with current 6 and remaining 4, 2 is left; with current
     * 3, it goes to 0. The cap modifier is removed after that.
     */
    private static void removeShield(Shield s){s.target.setAbsorptionAmount(Math.max(0,s.target.getAbsorptionAmount()-Math.min(s.remaining,s.target.getAbsorptionAmount())));var a=s.target.getAttribute(Attributes.MAX_ABSORPTION);if(a!=null)a.removeModifier(ABSORPTION);}
    private static void removeMining(ServerPlayer p){var a=p.getAttribute(Attributes.BLOCK_BREAK_SPEED);if(a!=null)a.removeModifier(MINING);}

    /** Registra somente fatos reais de bioma e criatura natural, nunca entidades de invocação. */
    private static void observe(ServerPlayer p){if(!WorldService.mayUse(p,p.blockPosition()))return;SunPowerState ledger=SunPowerState.get(p.level());String biome=p.level().getBiome(p.blockPosition()).unwrapKey().map(k->k.identifier().toString()).orElse("");if(!biome.isEmpty())ledger.observe(p.getUUID(),"bioma:"+biome);int count=0;for(Mob e:p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(16),e->e.isAlive()&&!e.entityTags().contains("lotm_summoned")&&!e.entityTags().contains("lotm_owned")&&!e.entityTags().contains("lotm_training")&&p.hasLineOfSight(e)&&lineAllowed(p,p.getEyePosition(),e.getEyePosition()))){ledger.observe(p.getUUID(),"espécie:"+BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));if(++count>=16)break;}}
    /**
     * Nearest living villager within 6 blocks (squared 36) that is in sight and stands in a
     * permitted area, or null if there is none.
     */
    private static Villager community(ServerPlayer p){return p.level().getEntitiesOfClass(Villager.class,p.getBoundingBox().inflate(6),e->e.isAlive()&&p.distanceToSqr(e)<=36&&p.hasLineOfSight(e)&&WorldService.mayUse(p,e.blockPosition())).stream().min(Comparator.comparingDouble(p::distanceToSqr)).orElse(null);}
    /**
     * A community is the dimension plus a 128-block grid cell from floorDiv: x=300, z=-1 gives
     * cell 2:-1.
     */
    private static String communityId(ServerPlayer p,LivingEntity e){return p.level().dimension().identifier()+":"+Math.floorDiv(e.blockPosition().getX(),128)+":"+Math.floorDiv(e.blockPosition().getZ(),128);}
    /**
     * Checks the hand item again at completion. A charged lantern uses one ledger charge and makes
     * targets glow for 100 ticks (5 s); with no targets nothing is spent. An empty lantern uses
     * one glowstone dust, drops the old token if this player owned it, registers a new random
     * token and writes its id onto the stack.
     */
    private static void lamp(ServerPlayer p){ItemStack stack=p.getMainHandItem();if(!stack.is(Items.LANTERN)||stack.getCount()!=1)return;SunPowerState ledger=SunPowerState.get(p.level());String id=lampId(stack);int charges=charges(p,stack);if(charges>0){List<LivingEntity> targets=revealTargets(p);if(targets.isEmpty())return;ledger.lanterns.get(id).charges--;ledger.setDirty();for(LivingEntity e:targets){e.addEffect(new MobEffectInstance(MobEffects.GLOWING,100,0,false,false,true));particles(p,e.getEyePosition(),4);}say(p,"Lamparina: "+(charges-1)+"/3 cargas restantes.");}else if(consume(p,Items.GLOWSTONE_DUST,1)){String created=UUID.randomUUID().toString();if(!id.isEmpty()&&ledger.lanterns.containsKey(id)&&ledger.lanterns.get(id).owner.equals(p.getUUID().toString()))ledger.lanterns.remove(id);ledger.lanterns.put(created,new SunPowerState.Lantern(p.getUUID()));ledger.setDirty();CustomData.update(DataComponents.CUSTOM_DATA,stack,tag->tag.putString(LAMP_ID,created));say(p,"Lamparina consagrada: 3/3 cargas físicas.");}}
    /**
     * Returns 0 unless the stack's token exists in the ledger and belongs to this player, so a
     * lantern consecrated by someone else reads as empty.
     */
    public static int charges(ServerPlayer p,ItemStack stack){SunPowerState.Lantern token=SunPowerState.get(p.level()).lanterns.get(lampId(stack));return token!=null&&token.owner.equals(p.getUUID().toString())?token.charges:0;}
    /**
     * A missing custom-data component or key gives an empty id, which matches no ledger entry.
     */
    private static String lampId(ItemStack stack){CustomData data=stack.get(DataComponents.CUSTOM_DATA);return data==null?"":data.copyTag().getStringOr(LAMP_ID,"");}
    /**
     * Undead or apparition-tagged hostiles in sight within 16 blocks, capped at 12.
     */
    private static List<LivingEntity> revealTargets(ServerPlayer p){return p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(16),e->(undead(e)||e.entityTags().contains("lotm_apparition"))&&visibleHostile(p,e,16)).stream().limit(12).toList();}
    /**
     * The caster sorts first (key -1) and the others by distance, so a cap of 4 means the caster
     * plus the three nearest friendly players within 8 blocks.
     */
    static List<ServerPlayer> party(ServerPlayer p,int cap){ArrayList<ServerPlayer> result=new ArrayList<>();result.add(p);for(ServerPlayer other:p.level().players())if(other!=p&&nearFriendly(p,other,8))result.add(other);result.sort(Comparator.comparingDouble(e->e==p?-1:p.distanceToSqr(e)));return result.stream().limit(cap).toList();}
    /**
     * Looks the id up on the caster first, then in the server player list, then among this level's
     * players; a null id returns null.
     */
    static ServerPlayer player(ServerPlayer p,UUID id){if(id==null)return null;if(p.getUUID().equals(id))return p;ServerPlayer online=p.level().getServer().getPlayerList().getPlayer(id);return online!=null?online:p.level().players().stream().filter(other->other.getUUID().equals(id)).findFirst().orElse(null);}
    static LivingEntity entity(ServerPlayer p,UUID id){if(id==null)return null;if(id.equals(p.getUUID()))return p;Entity e=p.level().getEntity(id);return e instanceof LivingEntity living?living:null;}
    /**
     * Friendly means alive, not a spectator, either the player itself or on the same non-null
     * team, in the same level, and standing on a usable position.
     */
    static boolean friendly(ServerPlayer p,ServerPlayer target){return target!=null&&target.isAlive()&&!target.isSpectator()&&(target==p||(p.getTeam()!=null&&target.getTeam()==p.getTeam()))&&p.level()==target.level()&&WorldService.mayUse(p,target.blockPosition());}
    /**
     * Compares squared distance with radius squared and also needs sight and a permitted line
     * between eyes.
     */
    static boolean nearFriendly(ServerPlayer p,ServerPlayer target,int radius){return friendly(p,target)&&p.distanceToSqr(target)<=radius*radius&&p.hasLineOfSight(target)&&lineAllowed(p,p.getEyePosition(),target.getEyePosition());}
    /**
     * Fed means a food level of at least 12 out of the 20 maximum.
     */
    static boolean fed(ServerPlayer p){return p.getFoodData().getFoodLevel()>=12;}
    /**
     * In combat if hurt by a mob within the last 200 ticks (10 s), or if a hostile mob within 12
     * blocks that the player can see is targeting them.
     */
    static boolean inCombat(ServerPlayer p){return(p.getLastHurtByMobTimestamp()>0&&p.tickCount-p.getLastHurtByMobTimestamp()<200)||!p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(12),e->hostile(p,e)&&e.getTarget()==p&&p.hasLineOfSight(e)).isEmpty();}
    static boolean hostile(ServerPlayer p,LivingEntity e){return SkillTargets.enemy(p,e);}
    /**
     * In range, in sight, and with a permitted line from eye to eye.
     */
    static boolean visibleHostile(ServerPlayer p,LivingEntity e,double range){return hostile(p,e)&&p.distanceToSqr(e)<=range*range&&p.hasLineOfSight(e)&&lineAllowed(p,p.getEyePosition(),e.getEyePosition());}
    /**
     * && binds before ||, so the vanilla list applies only in the minecraft namespace, while the
     * two tags count in any namespace.
     */
    static boolean undead(LivingEntity e){Identifier id=BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());return id.getNamespace().equals("minecraft")&&UNDEAD.contains(id.getPath())||e.entityTags().contains("lotm_undead")||e.entityTags().contains("lotm_apparition");}
    /**
     * Undead with max health of 40 or less, leaving out the wither and the warden.
     */
    static boolean weakUndead(LivingEntity e){return undead(e)&&e.getMaxHealth()<=40&&!Set.of("minecraft:wither","minecraft:warden").contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString());}
    /**
     * Overload for damage with no ability id.
     */
    static boolean damage(ServerPlayer p,LivingEntity target,float damage){return damage(p,target,damage,"");}
    /** Aplica dano verificado; perícia e pureza elevam o mesmo ato, nunca um segundo golpe. */
    public static boolean damage(ServerPlayer p,LivingEntity target,float damage,String id){float before=target.getHealth();float amount=damage+SunPurifierPowers.damageBonus(p,target,id);amount=(float)SunNotaryPowers.modifyMagnitude(p,id,amount,"actual_damage");SOLAR_DAMAGE.add(p.getUUID());var event=NotarialContracts.get(id)!=null&&NotarialContracts.get(id).adapter()==NotarialContracts.Adapter.SUN_DAMAGE?NotarialRuntime.obtain(p,id):null;float committed=amount;try{if(event==null)PowerDamage.hurt(p,id,target,committed);else NotarialRuntime.run(event,()->PowerDamage.hurt(p,id,target,committed));}finally{if(event!=null)NotarialRuntime.complete(event);SOLAR_DAMAGE.remove(p.getUUID());}float actual=Math.max(0,before-target.getHealth());if(actual>0){SunPurifierPowers.damageConfirmed(p,target,id,actual);SunNotaryPowers.usefulResult(p,id,target.getUUID(),actual,"actual_damage");}particles(p,target.getEyePosition(),12);return actual>0;}
    /**
     * The entity being looked at, kept only if it also passes visibleHostile within the same
     * range.
     */
    static LivingEntity lookedHostile(ServerPlayer p,int range){LivingEntity e=looked(p,range);return e!=null&&visibleHostile(p,e,range)?e:null;}
    /**
     * Adds a line-of-sight check and a permitted-line check to FoolAbilities.lookedAt.
     */
    static LivingEntity looked(ServerPlayer p,int range){LivingEntity e=FoolAbilities.lookedAt(p,range);return e!=null&&p.hasLineOfSight(e)&&lineAllowed(p,p.getEyePosition(),e.getEyePosition())?e:null;}
    /**
     * Ray from the eyes along the look direction for range blocks, using outline shapes and
     * ignoring fluids. The hit block must be permitted and reachable by a permitted line, or null
     * is returned.
     */
    static BlockPos lookedBlock(ServerPlayer p,int range){var hit=p.level().clip(new ClipContext(p.getEyePosition(),p.getEyePosition().add(p.getLookAngle().scale(range)),ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,p));return hit.getType()==HitResult.Type.BLOCK&&WorldService.mayUse(p,hit.getBlockPos())&&lineAllowed(p,p.getEyePosition(),hit.getLocation())?hit.getBlockPos():null;}
    /**
     * Lanterns and torches of any state count; a campfire-type block counts only when lit.
     */
    private static boolean litFocus(BlockState state){return state.is(Blocks.LANTERN)||state.is(Blocks.TORCH)||state.is(Blocks.WALL_TORCH)||(state.getBlock()instanceof CampfireBlock&&state.getValue(BlockStateProperties.LIT));}
    /**
     * Valid before the deadline, within range, in a loaded chunk, in a permitted area, and with
     * the exact captured state still in place.
     */
    private static boolean validFocus(ServerPlayer p,Focus f,long t,int range){return t<f.until&&p.distanceToSqr(Vec3.atCenterOf(f.at))<=range*range&&p.level().hasChunkAt(f.at)&&WorldService.mayUse(p,f.at)&&p.level().getBlockState(f.at).equals(f.original)&&litFocus(f.original);}
    /**
     * Overworld only, clock time mod 24000 below 12000 (30000 gives 6000, so day), no rain, and
     * open sky above the player's block.
     */
    private static boolean sunlight(ServerPlayer p){long day=Math.floorMod(p.level().getOverworldClockTime(),24000);return p.level().dimension()==Level.OVERWORLD&&day<12000&&!p.level().isRaining()&&p.level().canSeeSky(p.blockPosition());}
    /**
     * A threat is a hostile mob within 12 blocks that targets the player and is in sight, or a
     * projectile from a hostile owner within 16 blocks whose velocity points toward the player's
     * eyes (positive dot product).
     */
    private static boolean announcedThreat(ServerPlayer p){for(Mob e:p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(12),e->hostile(p,e)&&e.getTarget()==p&&p.hasLineOfSight(e)))return true;for(var projectile:p.level().getEntitiesOfClass(Projectile.class,p.getBoundingBox().inflate(16))){if(projectile.getOwner()instanceof LivingEntity owner&&hostile(p,owner)&&p.hasLineOfSight(projectile)&&projectile.getDeltaMovement().dot(p.getEyePosition().subtract(projectile.position()))>0)return true;}return false;}
    /**
     * At most 6 eligible villagers in sight within 12 blocks, each with a passing straight route
     * and a path that navigation can build.
     */
    private static List<Villager> gatherCandidates(ServerPlayer p,Vec3 destination){return p.level().getEntitiesOfClass(Villager.class,p.getBoundingBox().inflate(12),e->eligibleVillager(p,e)&&p.hasLineOfSight(e)&&safeRoute(p,e.position(),destination)&&e.getNavigation().createPath(BlockPos.containing(destination),0)!=null).stream().limit(6).toList();}
    /**
     * Excludes villagers that have no AI, are trading, carry service, summoned or owned tags, or
     * have any hostile mob within 6 blocks.
     */
    private static boolean eligibleVillager(ServerPlayer p,Villager v){return v.isAlive()&&!v.isNoAi()&&!v.isTrading()&&!v.entityTags().contains("lotm_service_npc")&&!v.entityTags().contains("lotm_summoned")&&!v.entityTags().contains("lotm_owned")&&WorldService.mayUse(p,v.blockPosition())&&p.level().getEntitiesOfClass(Mob.class,v.getBoundingBox().inflate(6),e->hostile(p,e)).isEmpty();}
    /**
     * Needs a loaded chunk, two air blocks to stand in, a floor whose top face is sturdy, no fluid
     * at the feet, and permission for both blocks.
     */
    static boolean safeFeet(ServerPlayer p,Vec3 at){BlockPos pos=BlockPos.containing(at);return p.level().hasChunkAt(pos)&&WorldService.mayUse(p,pos)&&WorldService.mayUse(p,pos.above())&&p.level().getBlockState(pos).isAir()&&p.level().getBlockState(pos.above()).isAir()&&p.level().getBlockState(pos.below()).isFaceSturdy(p.level(),pos.below(),Direction.UP)&&p.level().getFluidState(pos).isEmpty();}
    /**
     * Rejects anything over 16 blocks and checks foot positions every half block: d=5 gives n=10,
     * so 11 samples.
     */
    static boolean safeRoute(ServerPlayer p,Vec3 a,Vec3 b){double d=a.distanceTo(b);if(d>16)return false;int n=Math.max(1,(int)Math.ceil(d*2));for(int i=0;i<=n;i++)if(!safeFeet(p,a.lerp(b,i/(double)n)))return false;return true;}
    /**
     * Keeps only the horizontal part. A nearly vertical look (squared length under 1e-4) falls
     * back to +z so normalize never works on zero.
     */
    private static Vec3 horizontal(Vec3 v){Vec3 out=new Vec3(v.x,0,v.z);return out.lengthSqr()<1.0e-4?new Vec3(0,0,1):out.normalize();}
    /**
     * Visible when the collider ray misses, or stops within 0.2 blocks of b (squared 0.04), so the
     * target's own surface does not block it.
     */
    static boolean visibleBetween(ServerPlayer p,Vec3 a,Vec3 b){var hit=p.level().clip(new ClipContext(a,b,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));return hit.getType()==HitResult.Type.MISS||hit.getLocation().distanceToSqr(b)<0.04;}
    /**
     * Samples every quarter block, up to 40 blocks: d=10 gives 41 samples. Each one must be
     * loaded, permitted and inside the world border; a non-finite distance fails.
     */
    static boolean lineAllowed(ServerPlayer p,Vec3 a,Vec3 b){double d=a.distanceTo(b);if(!Double.isFinite(d)||d>40)return false;int n=Math.max(1,(int)Math.ceil(d*4));for(int i=0;i<=n;i++){BlockPos pos=BlockPos.containing(a.lerp(b,i/(double)n));if(!p.level().hasChunkAt(pos)||!WorldService.mayUse(p,pos)||!p.level().getWorldBorder().isWithinBounds(pos))return false;}return true;}
    /**
     * Adds up matching stack counts across every inventory slot.
     */
    static int count(ServerPlayer p,Item item){int amount=0;for(int i=0;i<p.getInventory().getContainerSize();i++){ItemStack stack=p.getInventory().getItem(i);if(stack.is(item))amount+=stack.getCount();}return amount;}
    /**
     * Checks the total first, so it never takes part of a cost, then shrinks matching stacks in
     * slot order.
     */
    static boolean consume(ServerPlayer p,Item item,int amount){if(count(p,item)<amount)return false;for(int i=0;i<p.getInventory().getContainerSize()&&amount>0;i++){ItemStack stack=p.getInventory().getItem(i);if(stack.is(item)){int taken=Math.min(amount,stack.getCount());stack.shrink(taken);amount-=taken;}}p.getInventory().setChanged();return true;}
    /**
     * Drops the stack at the player's position when the inventory cannot take it.
     */
    static void give(ServerPlayer p,ItemStack stack){if(!p.getInventory().add(stack))p.drop(stack,false,Prediction.SERVER_ONLY);p.getInventory().setChanged();}
    /**
     * End-rod burst with 0.15 spread on each axis and speed 0.02.
     */
    static void particles(ServerPlayer p,Vec3 at,int count){p.level().sendParticles(ParticleTypes.END_ROD,at.x,at.y,at.z,count,.15,.15,.15,.02);}
}
