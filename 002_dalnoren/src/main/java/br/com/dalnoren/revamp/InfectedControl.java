/*
 * Lets a player infect a weakened mob or hostile player and later drive or only watch that body
 * while their own body stays frozen in place. A cast stores a Prep in PREPARING. tick counts it
 * down, pays the cost, claims the body in InfectedArchive and opens the body menu. From that menu,
 * input calls begin, which records a Session in SESSIONS, leases and freezes the host and moves
 * the camera to it. tick then spends upkeep, pins the caster and replays move packets on the host,
 * while attack, skill and intercept route the caster's actions through it. clear undoes a session,
 * and the event handlers call it on damage, death, logout, dimension change and shutdown.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.SustainedAuras;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class InfectedControl {
    /**
     * Persistent-data key on a driven host that holds the driver's UUID as a string. eligible
     * refuses any entity carrying it, restore removes it, and joined removes it from a body that
     * loads with the key but has no live controller.
     */
    private static final String LEASE = "lotm_infected_controller";
    /**
     * Persistent-data key that stores a mob's own no-AI flag from before begin set it. restore
     * changes the flag only when this key is present, so a mob that was never driven keeps its
     * setting.
     */
    private static final String PRIOR = "lotm_infected_prior_ai";
    /**
     * Id of the movement-speed modifier that root adds. An amount of -1 with ADD_MULTIPLIED_TOTAL
     * multiplies the final speed by 1 + (-1) = 0. movementSpeed leaves this modifier out to get
     * the body's real speed.
     */
    private static final Identifier ROOT = Identifier.fromNamespaceAndPath("lotm", "infection_body_anchor");
    /**
     * The ids cast here: the Sequence 9, 8 and 5 marionettes and the Bizarro Sorcerer's theatre.
     */
    private static final Set<String> SKILLS = Set.of("revamp_fool_persona","revamp_fool_fios","revamp_fool_marionete","fool_4_marionette_theatre");
    /**
     * A conversion in progress: the target, the tick it completes at, the context captured at
     * cast, and the caster's health at that moment, which tick treats as a floor.
     */
    private record Prep(String skill, LivingEntity host, long until, RevampRuntime.Context context, float health) {}
    private static final class Session {
        final LivingEntity host; final RevampRuntime.Context context; final Vec3 origin; final String skill; final long until;
        /**
         * fee is the next tick at which a unit is spent, and input is the tick of the last
         * accepted move packet. action is the tick before which attack and skill do nothing, and
         * escaped is the tick a player host started sneaking. flags, yaw and pitch come from the
         * latest move packet. borrowed is true only while the host's own attack or cast runs for
         * the driver, so that blocked and intercept let it through.
         */
        long fee, input, action, escaped; int flags; float yaw, pitch; boolean borrowed;
        /**
         * An observing session only watches through the host: no lease, no input, and the host
         * keeps its own AI.
         */
        final boolean observe;
        /**
         * Player hosts are held for at most 600 ticks, and other hosts without a limit
         * (Long.MAX_VALUE, which send shows as -1 seconds). input starts at the current tick so
         * tick's 60-tick silence check does not end the session at once. The first unit is spent
         * 20 ticks in.
         */
        Session(ServerPlayer player, LivingEntity host, String skill, boolean observe) {
            this.host = host; this.skill = skill; this.observe = observe; this.context = RevampRuntime.Context.capture(player); this.origin = player.position();
            this.until = host instanceof ServerPlayer ? RevampSupport.now(player) + 600L : Long.MAX_VALUE;
            this.fee = RevampSupport.now(player)+20L; this.input = RevampSupport.now(player); this.yaw = host.getYRot(); this.pitch = host.getXRot();
        }
    }
    /**
     * All four maps are keyed by the caster and hold it weakly, so an entry goes once its
     * ServerPlayer object is no longer referenced. SESSIONS holds running sessions and PREPARING
     * holds conversions in progress. MENUS holds the tick the menu was last opened, and REQUESTS
     * the tick of the last rate-limited input.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Prep> PREPARING = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> MENUS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Long> REQUESTS = new WeakHashMap<>();
    public static void register() { NeoForge.EVENT_BUS.register(InfectedControl.class); }
    private static void say(ServerPlayer p, String key, Object... args) { p.sendSystemMessage(Component.translatable("lotm.infected."+key,args)); }
    public static boolean busy(ServerPlayer p) { return PREPARING.containsKey(p); }
    /**
     * busy covers only preparation. sustained adds a running session of either kind.
     */
    public static boolean sustained(ServerPlayer p) { return busy(p) || SESSIONS.containsKey(p); }
    public static boolean controlling(ServerPlayer p) { return SESSIONS.containsKey(p); }
    public static boolean observing(ServerPlayer p) { Session session=SESSIONS.get(p); return session!=null&&session.observe; }
    /**
     * The body the player is in, whether driving or only observing it; null without a session.
     */
    public static LivingEntity host(ServerPlayer p) { Session session=SESSIONS.get(p); return session==null?null:session.host; }
    /**
     * A body counts as bound while InfectedArchive has a row for it that is not dead. If the
     * archive cannot be read, the persistent lotm_infection_bound tag decides instead, so despawn
     * still keeps such a body.
     */
    public static boolean bound(LivingEntity entity) { if (!(entity.level() instanceof ServerLevel level)) return false; try { InfectedArchive.Infection row=InfectedArchive.get(level.getServer()).find(entity.getUUID()); return row!=null && !row.dead(); } catch (IOException exception) { return entity.getPersistentData().contains("lotm_infection_bound"); } }
    /**
     * Observers hold no input lease, so they never count as a host's controller.
     */
    public static ServerPlayer controller(LivingEntity entity) { for (var value: SESSIONS.entrySet()) if (value.getValue().host==entity&&!value.getValue().observe) return value.getKey(); return null; }
    /**
     * A Bizarro Sorcerer has his theatre's roster. Otherwise Fios allows 3 bodies, and otherwise 1.
     */
    private static int capacity(ServerPlayer player) { return BizarroMarionettes.demigod(player)?BizarroMarionettes.capacity(player):RevampModules.acquired(PlayerService.state(player),"revamp_fool_fios")?3:1; }
    /**
     * Mobs report their sequence only when ranked, and players only when they have a current
     * sequence. Everything else gets 10, which eligible treats as unranked.
     */
    private static int rank(LivingEntity entity) { if (entity instanceof Mob m) return BeyonderActors.ranked(m)?BeyonderActors.sequence(m):10; return entity instanceof ServerPlayer p && PlayerService.state(p).currentSequence()!=null?PlayerService.state(p).currentSequence().level():10; }
    /**
     * Empty for an unranked player. For a mob, the pathway comes straight from BeyonderActors.
     */
    private static String path(LivingEntity entity) { if (entity instanceof Mob m) return BeyonderActors.pathway(m); return entity instanceof ServerPlayer p && PlayerService.state(p).currentSequence()!=null?PlayerService.state(p).currentSequence().pathwayId():""; }
    /**
     * A body is out of reach when it is a dream avatar or dream body, carries a dream return tag
     * or a non-empty soul owner, or, for a player, is in a spirit session, a body refuge, a
     * stellar art or a door phase. The check runs on the caster (through permitted) and on the
     * host.
     */
    private static boolean isolated(LivingEntity entity) { CompoundTag t=entity.getPersistentData(); return t.getBooleanOr("lotm_dream_avatar",false)||t.getBooleanOr("lotm_dream_body",false)||t.contains("lotm_dream_return_v2")||!t.getStringOr("lotm_soul_owner","").isEmpty()||entity instanceof ServerPlayer p&&(SpiritSession.entered(p)||BodyRefuge.sustained(p)||StellarArts.busy(p)||TravellerDoors.phasing(p)); }
    /**
     * The Sequence 4 ids (the theatre, parasitism and time worms) are no revamp modules.
     */
    private static boolean acquired(ServerPlayer p,String skill){ CharacterState c=PlayerService.state(p); return RevampModules.acquired(c,skill)||BizarroAbilities.available(c).contains(skill)||ParasiteAbilities.available(c).contains(skill); }
    /**
     * Every condition must hold. controller(p)==null keeps a player who is being driven from
     * casting. The silence timestamp must not lie in the future, and an absent one reads as 0.
     */
    private static boolean permitted(ServerPlayer p,String skill){ return RevampSupport.usable(p)&&!isolated(p)&&acquired(p,skill)&&!RevampLaw.blocks(p,skill)&&!RevampTransfers.blocked(p,skill)&&!p.isPassenger()&&!p.isSleeping()&&controller(p)==null&&p.getPersistentData().getLongOr("lotm_spell_silence_until",0L)<=RevampSupport.now(p); }
    /**
     * Range 16 is the cast range, so this overload also demands line of sight.
     */
    private static boolean eligible(ServerPlayer p,LivingEntity e){ return eligible(p,e,16); }
    /**
     * A body PersistentBodies holds (bound at claim or load) is reached at any distance in the level.
     */
    private static boolean held(LivingEntity e){ return e.getPersistentData().getBooleanOr("lotm_infection_bound",false); }
    /**
     * Distances compare squared. range 16 also needs line of sight. The host's rank number may not
     * be below the caster's sequence level, and unranked (10) is refused, except mobs for a Bizarro
     * Sorcerer or an Error 4 parasite, whose bodies include vanilla and Sequence 4 mobs. Player
     * hosts must be hostile, non-creative, have no container open, and not be controlling or
     * preparing themselves.
     */
    public static boolean acquisitionEligible(ServerPlayer p,LivingEntity e,int range){ return eligible(p,e,range); }
    /**
     * The conditions short-circuit in order, so a null target returns false before anything reads
     * it, and the null check on the current sequence runs before its level is read. Example: a
     * Sequence 7 caster may take a rank 8 or rank 7 body but not a rank 6 one, and a rank 10 mob
     * passes only for a demigod or parasite. The range is compared squared, so 16 becomes 256.
     * Service, summoned, owned and training tags refuse a body, and a living entity that is
     * neither a player nor a mob always fails.
     */
    private static boolean eligible(ServerPlayer p,LivingEntity e,int range){ boolean any=BizarroMarionettes.demigod(p)||ParasiteAbilities.acquired(PlayerService.state(p)); if(e==null||e==p||e.level()!=p.level()||!e.isAlive()||e.isRemoved()||e.isSpectator()||isolated(e)||p.distanceToSqr(e)>(double)range*range||!WorldService.mayUse(p,e.blockPosition())||range==16&&!p.hasLineOfSight(e)||rank(e)>9&&!(any&&e instanceof Mob)||PlayerService.state(p).currentSequence()==null||rank(e)<PlayerService.state(p).currentSequence().level()||e.isInvulnerable()||e.isPassenger()||e.isVehicle()||controller(e)!=null||e.getPersistentData().contains(LEASE)) return false; if(!Collections.disjoint(e.entityTags(),Set.of("lotm_service_npc","lotm_summoned","lotm_owned","lotm_training"))) return false; if(e instanceof ServerPlayer q) return !q.isCreative()&&q.containerMenu==q.inventoryMenu&&MartialPowers.enemy(p,q)&&q.canHarmPlayer(p)&&!controlling(q)&&!busy(q); return e instanceof Mob m&&(BeyonderActors.ranked(m)||any)&&!WildBeyonderPowers.controlled(m)&&!BeyonderActors.trading(m)&&!p.isAlliedTo(m); }
    /**
     * Order matters. While controlling, sneak opens the menu and a plain cast ends the session. A
     * second cast during preparation cancels it. The host must be at or under half its max health,
     * e.g. at most 10 of 20. Claim and capacity are checked before cooldown. The theatre's
     * conversion takes 300 ticks, the others 60.
     */
    public static boolean cast(ServerPlayer player,String skill){ if(!SKILLS.contains(skill)) return false; if(controlling(player)){ if(player.isShiftKeyDown()) open(player); else clear(player); return true; } if(!permitted(player,skill)){ say(player,"unavailable"); return true; } if(player.isShiftKeyDown()){ open(player); return true; } if(busy(player)){ cancel(player); return true; } if(PlayerService.channeling(player)){ say(player,"unavailable"); return true; } LivingEntity host=RevampSupport.looked(player,16); if(!eligible(player,host)||host.getHealth()>host.getMaxHealth()*.5F){ say(player,"weaken"); return true; } try{ InfectedArchive archive=InfectedArchive.get(player.level().getServer()); if(archive.find(host.getUUID())!=null&&!archive.find(host.getUUID()).dead()){ say(player,"claimed"); return true; } if(archive.owned(player.getUUID()).size()>=capacity(player)){ say(player,"full",capacity(player)); return true; } }catch(IOException exception){ RevampSupport.tell(player,"storage"); return true; } if(PlayerService.state(player).cooldownRemaining(skill,RevampSupport.now(player))>0){ RevampSupport.tell(player,"denied","COOLDOWN"); return true; } int ticks=skill.equals("fool_4_marionette_theatre")?300:60; PREPARING.put(player,new Prep(skill,host,RevampSupport.now(player)+ticks,RevampRuntime.Context.capture(player),player.getHealth())); SkillFeedback.begin(player,skill,ticks); say(player,"infecting",host.getDisplayName()); return true; }
    /**
     * Only Persona and Fios open the menu here, and only once the module is acquired. Other ids do
     * nothing.
     */
    public static void secondary(ServerPlayer player,String skill){ if(Set.of("revamp_fool_persona","revamp_fool_fios").contains(skill)&&RevampModules.acquired(PlayerService.state(player),skill)) open(player); }
    /**
     * Safe to call with nothing to cancel, because each part checks its own state. Cancelling also
     * ends a running session.
     */
    public static void cancel(ServerPlayer player){ Prep prep=PREPARING.remove(player); if(prep!=null){ CastingFocus.clear(player); SkillFeedback.cancel(player,prep.skill,"lotm.infected.interrupted"); } if(controlling(player)) clear(player); }
    /**
     * Looks only in the player's current level, so a body in another dimension, or one that is
     * unloaded, dead or removed, resolves to null.
     */
    private static LivingEntity resolve(ServerPlayer player,InfectedArchive.Infection row){ Entity e=player.level().getEntity(row.body()); return e instanceof LivingEntity l&&l.isAlive()&&!l.isRemoved()?l:null; }
    /**
     * Capped at 90 distinct entries. Player host lists are sorted, and mob lists follow spellbook
     * order, then the Bizarro powers the body's controller granted it. The marionette ids are left
     * out so a host's own infection skills cannot be used.
     */
    public static List<String> hostSkills(LivingEntity host){ if(host instanceof Mob m){ ServerPlayer owner=controller(m); return Stream.concat(WildBeyonderPowers.spells(BeyonderActors.pathway(m),BeyonderActors.sequence(m)).stream().map(WildBeyonderSpellbook.Spell::id),BizarroPowers.definitions().stream().map(BizarroPowers.Definition::id).filter(id->owner!=null&&BizarroMarionettes.granted(owner,m,id))).distinct().limit(90).toList(); } if(host instanceof ServerPlayer p){ CharacterState c=PlayerService.state(p); return c.availableAbilityIds().stream().map(v->RevampModules.canonical(c,v)).filter(v->{RevampModules.Definition d=RevampModules.get(v); Catalog.Ability a=d==null?Catalog.INSTANCE.ability(v):d.ability(); return a!=null&&a.bindable()&&!SKILLS.contains(v);}).distinct().sorted().limit(90).toList(); } return List.of(); }
    /**
     * The modifier is always removed first. Calling with on set to true twice therefore leaves a
     * single modifier, and calling with on set to false works when none is present.
     */
    private static void root(ServerPlayer player,boolean on){ AttributeInstance attribute=player.getAttribute(Attributes.MOVEMENT_SPEED); if(attribute!=null){ attribute.removeModifier(ROOT); if(on) attribute.addTransientModifier(new AttributeModifier(ROOT,-1,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)); } }
    /**
     * Uses 48 blocks without a line-of-sight check, unlike the 16-block cast, or any distance for a
     * body PersistentBodies holds; the chunk view follows the body while the session lasts. Active
     * casts and auras of both bodies are cancelled before the session exists. PRIOR keeps the mob's own
     * no-AI flag so restore can put it back, and LEASE makes eligible reject the host for anyone
     * else. An observing session takes neither, so the host keeps its own AI.
     */
    private static void begin(ServerPlayer player,InfectedArchive.Infection row,boolean observe){ LivingEntity host=resolve(player,row); if(host==null||!permitted(player,row.skill())||row.readyAt()>RevampSupport.now(player)||!eligible(player,host,held(host)?Integer.MAX_VALUE:48)){ say(player,"unavailable"); return; } RevampRuntime.cancel(player); SustainedAuras.clear(player.getUUID()); if(host instanceof ServerPlayer p){ RevampRuntime.cancel(p); SustainedAuras.clear(p.getUUID()); } Session session=new Session(player,host,row.skill(),observe); SESSIONS.put(player,session); RemoteBodyTracking.update(player); if(!observe){ if(host instanceof Mob m){ m.getPersistentData().putBoolean(PRIOR,m.isNoAi()); m.setNoAi(true); m.getNavigation().stop(); WildBeyonderPowers.resetTransient(m); } host.getPersistentData().putString(LEASE,player.getUUID().toString()); if(host instanceof ServerPlayer p) root(p,true); } root(player,true); player.stopUsingItem(); player.connection.send(new ClientboundSetCameraPacket(host)); MENUS.remove(player); send(player,false); say(player,"entered",host.getDisplayName()); if(!observe&&host instanceof ServerPlayer p) say(p,"controlled"); }
    /**
     * Callable with no session: it still drops preparation and the menu and unroots the player
     * before returning. In the archive, a dead host is released as dead and a living player host
     * rests for 1200 ticks, which send shows as wait 60. A living mob's row stays unchanged. A
     * storage error is reported, and the menu update and return message still follow.
     */
    public static void clear(ServerPlayer player){ PREPARING.remove(player); MENUS.remove(player); Session session=SESSIONS.remove(player); root(player,false); if(session==null) return; if(!session.observe) restore(session.host); RemoteBodyTracking.update(player); player.connection.send(new ClientboundSetCameraPacket(player)); try{ InfectedArchive archive=InfectedArchive.get(player.level().getServer()); InfectedArchive.Infection row=archive.find(session.host.getUUID()); if(row!=null&&!row.dead()){ if(!session.host.isAlive()) archive.release(row,true,0); else if(session.host instanceof ServerPlayer) archive.rest(row,RevampSupport.now(player)+1200L); } }catch(IOException exception){ RevampSupport.tell(player,"storage"); } send(player,false); say(player,"returned"); }
    /**
     * Also called on login for every player and on load for leftover leases, so each step is
     * guarded. A missing PRIOR leaves the mob's no-AI flag alone.
     */
    private static void restore(LivingEntity host){ host.getPersistentData().remove(LEASE); if(host instanceof ServerPlayer p) root(p,false); if(host instanceof Mob m){ if(m.getPersistentData().contains(PRIOR)){ m.setNoAi(m.getPersistentData().getBooleanOr(PRIOR,false)); m.getPersistentData().remove(PRIOR); } WildBeyonderPowers.resetTransient(m); } }
    /**
     * Preparation is cancelled if the player loses any health below the snapshot taken at cast
     * time, or if the target stops being eligible at the 16-block line-of-sight range. If the
     * charge fails when the preparation ends, the method returns before the session part, which
     * is empty then anyway. The theatre, a Bizarro art and no module, is paid as a plain spend. A
     * session ends after more than 60 ticks without a move packet, beyond 64 blocks unless
     * PersistentBodies holds the body, or when a player host sneaks for 40 ticks in a row (escaped
     * 0 means not sneaking).
     * One unit is spent every 20 ticks. The body is pulled back once it drifts more than 0.2
     * blocks (0.04 squared). Movement is applied only while input is at most 5 ticks old, so old
     * flags do not keep the host walking.
     */
    public static void tick(ServerPlayer player){ Prep prep=PREPARING.get(player); if(prep!=null){ if(!prep.context.valid(player)||!permitted(player,prep.skill)||!eligible(player,prep.host)||player.getHealth()<prep.health) cancel(player); else if(RevampSupport.now(player)>=prep.until){ PREPARING.remove(player); CastingFocus.clear(player); try{ double cost=Catalog.INSTANCE.ability(prep.skill).cost(); if(!(prep.skill.equals("fool_4_marionette_theatre")?RevampSupport.spend(player,cost):ArcaneGeometry.charge(player,prep.skill,cost))) return; InfectedArchive archive=InfectedArchive.get(player.level().getServer()); InfectedArchive.Infection row=archive.claim(prep.host.getUUID(),player.getUUID(),prep.host.getName().getString(),path(prep.host),rank(prep.host),player.level().dimension().identifier().toString(),prep.skill,prep.host instanceof ServerPlayer,RevampSupport.now(player),capacity(player)); if(row!=null){ PersistentBodies.acquired(player,prep.host,row,"deep"); BizarroMarionettes.captured(player,prep.host,archive.find(row.body())); SkillFeedback.success(player,prep.skill,prep.host.position()); say(player,"infected",prep.host.getDisplayName()); open(player); } else say(player,"claimed"); }catch(IOException exception){ RevampSupport.tell(player,"storage"); } } } Session session=SESSIONS.get(player); if(session==null) return; if(!session.context.valid(player)||!permitted(player,session.skill)||!session.host.isAlive()||session.host.isRemoved()||session.host.level()!=player.level()||isolated(session.host)||rank(session.host)<PlayerService.state(player).currentSequence().level()||RevampSupport.now(player)>=session.until||RevampSupport.now(player)-session.input>60||!held(session.host)&&player.distanceToSqr(session.host)>64*64||!WorldService.mayUse(player,session.host.blockPosition())||session.host instanceof ServerPlayer q&&(!q.canHarmPlayer(player)||!MartialPowers.enemy(player,q))){ clear(player); return; } if(session.host instanceof ServerPlayer q){ if(q.isShiftKeyDown()){ if(session.escaped==0) session.escaped=RevampSupport.now(player); if(RevampSupport.now(player)-session.escaped>=40) { clear(player); return; } } else session.escaped=0; } if(RevampSupport.now(player)>=session.fee){ if(!RevampSupport.spend(player,1)){ clear(player); return; } session.fee=RevampSupport.now(player)+20L; send(player,false); } if(player.position().distanceToSqr(session.origin)>.04) player.teleportTo(player.level(),session.origin.x,session.origin.y,session.origin.z,Set.of(),player.getYRot(),player.getXRot(),false); player.setDeltaMovement(Vec3.ZERO); if(session.observe) return; if(RevampSupport.now(player)-session.input<=5) move(player,session); if(session.host instanceof Mob m){ WildBeyonderPowers.controlledTick(m,player); BodyProgression.tick(player,m); } }
    // Input flags: 1/2 forward/back, 4/8 strafe, 16 jump.
    private static void move(ServerPlayer player,Session session){ LivingEntity host=session.host; host.setYRot(session.yaw); host.setYHeadRot(session.yaw); host.setXRot(session.pitch); double forward=((session.flags&1)!=0?1:0)-((session.flags&2)!=0?1:0), side=((session.flags&4)!=0?1:0)-((session.flags&8)!=0?1:0), length=Math.hypot(forward,side); if(length>1){forward/=length; side/=length;} double yaw=Math.toRadians(session.yaw), speed=Math.min(.32,Math.max(.05,movementSpeed(host))); Vec3 v=new Vec3((-Math.sin(yaw)*forward+Math.cos(yaw)*side)*speed,0,(Math.cos(yaw)*forward+Math.sin(yaw)*side)*speed); double dy=(session.flags&16)!=0&&host.onGround()?.42:host.getDeltaMovement().y; Vec3 at=host.position().add(v.x,dy,v.z); BlockPos block=BlockPos.containing(at); if(!host.level().hasChunkAt(block)||!host.level().getWorldBorder().isWithinBounds(block)||!WorldService.mayUse(player,block)) return; if(host instanceof ServerPlayer p){ if(host.level().noCollision(host,host.getBoundingBox().move(at.subtract(host.position())))) p.teleportTo(p.level(),at.x,at.y,at.z,Set.of(),session.yaw,session.pitch,false); } else { host.move(MoverType.SELF,new Vec3(v.x,dy,v.z)); host.setDeltaMovement(0,dy,0); } }
    /**
     * Recomputes the value in vanilla order without ROOT, so a rooted player host still moves at
     * its own speed: add values first, then base multipliers, then total multipliers. Example: a
     * base of 0.1 plus 0.02 gives 0.12, a 0.5 base multiplier adds 0.06 for 0.18, and a 0.2 total
     * multiplier gives 0.216. A missing attribute gives 0.1, and a non-finite or negative result
     * gives 0. move then clamps the value between 0.05 and 0.32.
     */
    private static double movementSpeed(LivingEntity host){ AttributeInstance a=host.getAttribute(Attributes.MOVEMENT_SPEED); if(a==null) return .1; double base=a.getBaseValue(); List<AttributeModifier> modifiers=a.getModifiers().stream().filter(m->!m.id().equals(ROOT)).toList(); for(AttributeModifier m:modifiers) if(m.operation()==AttributeModifier.Operation.ADD_VALUE) base+=m.amount(); double value=base; for(AttributeModifier m:modifiers) if(m.operation()==AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value+=base*m.amount(); for(AttributeModifier m:modifiers) if(m.operation()==AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value*=1+m.amount(); return Double.isFinite(value)?Math.max(0,value):0; }
    /**
     * Decides whom a driven body may hit. The target must not be the driver or the host, and must
     * be alive and in the host's level. The driver must be allowed to use both positions, and
     * MartialPowers.manualTarget must accept the target.
     */
    public static boolean mayAttack(ServerPlayer owner,LivingEntity host,LivingEntity target){ return owner!=target&&host!=target&&target.isAlive()&&host.level()==target.level()&&WorldService.mayUse(owner,host.blockPosition())&&WorldService.mayUse(owner,target.blockPosition())&&MartialPowers.manualTarget(owner,target); }
    /**
     * Casts from the host's eyes along its look, stopping at the first colliding block and
     * ignoring fluids. Candidates come from the ray's box grown by 0.5, and each hit test uses the
     * candidate's box grown by 0.12. best starts at the ray length squared, so only the nearest
     * entity in front of any block wins. Returns null when there is none.
     */
    private static LivingEntity aimed(ServerPlayer player,Session session,double range){ Vec3 eye=session.host.getEyePosition(); Vec3 end=eye.add(session.host.getLookAngle().scale(range)); BlockHitResult block=session.host.level().clip(new ClipContext(eye,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,session.host)); if(block.getType()!=HitResult.Type.MISS) end=block.getLocation(); LivingEntity found=null; double best=eye.distanceToSqr(end); for(LivingEntity e:player.level().getEntitiesOfClass(LivingEntity.class,new AABB(eye,end).inflate(.5),c->mayAttack(player,session.host,c))){ Optional<Vec3> hit=e.getBoundingBox().inflate(.12).clip(eye,end); if(hit.isPresent()&&hit.get().distanceToSqr(eye)<best){ best=hit.get().distanceToSqr(eye); found=e; } } return found; }
    /**
     * Reach is 3 blocks. The 20-tick gate is set only when a target is found, so a miss can be
     * retried on the next packet. borrowed is reset in finally, so a throwing attack still returns
     * the host to blocked.
     */
    private static void attack(ServerPlayer player,Session session){ if(RevampSupport.now(player)<session.action) return; LivingEntity target=aimed(player,session,3); if(target==null) return; session.action=RevampSupport.now(player)+20L; if(session.host instanceof ServerPlayer p){ session.borrowed=true; try{ p.attack(target); }finally{ session.borrowed=false; } } else if(session.host instanceof Mob m) m.doHurtTarget(player.level(),target); }
    /**
     * The 3-tick gate is set before casting, so a refused cast still waits. Mob casts aim up to 28
     * blocks and may pass a null target. A granted Bizarro power goes to BizarroMarionettes and
     * anything else to the wild spellbook, and a false result reports skill_denied.
     */
    private static void skill(ServerPlayer player,Session session,String skill){ if(RevampSupport.now(player)<session.action||!hostSkills(session.host).contains(skill)) return; session.action=RevampSupport.now(player)+3L; if(session.host instanceof ServerPlayer p){ session.borrowed=true; try{ PlayerService.castBorrowed(p,skill); }finally{ session.borrowed=false; } } else if(session.host instanceof Mob m){ LivingEntity target=aimed(player,session,28); if(!(BizarroMarionettes.granted(player,m,skill)?BizarroMarionettes.invoke(player,m,skill,target):WildBeyonderPowers.controlledCast(m,player,skill,target))) say(player,"skill_denied"); } }
    /**
     * Returns true to swallow the packet. A driven host's own cast, aux, dodge, occult and ritual
     * packets are swallowed unless its driver is borrowing it. For a driver, a cancel_cast from
     * the UI is swallowed without ending the session, and any other cancel_cast ends it. Cast
     * number n picks entry n of hostSkills, only from 0 to 8 and within the list, and never for
     * observers. All other packets are swallowed except status, notes and tutorial.
     */
    public static boolean intercept(ServerPlayer player,LotmNetwork.Action packet){ ServerPlayer owner=controller(player); if(owner!=null){ Session session=SESSIONS.get(owner); if(!session.borrowed&&Set.of("cast","magician_aux","clown_dodge","occult","ritual").contains(packet.action())) return true; } Session session=SESSIONS.get(player); if(session==null) return false; if(packet.action().equals("cancel_cast")){ if(!packet.argument().equals("ui")) clear(player); return true; } if(packet.action().equals("cast")){ List<String> list=hostSkills(session.host); if(!session.observe&&packet.number()>=0&&packet.number()<Math.min(9,list.size())) skill(player,session,list.get(packet.number())); return true; } if(packet.action().equals("magician_aux")){ open(player); return true; } return !Set.of("status","notes","tutorial").contains(packet.action()); }
    /**
     * exit always clears, and consent sets or clears the sender's own consent to body
     * progression. A move packet is taken at most once per tick, and later ones in the same
     * tick are dropped. collect and drink act on the driven body. All other requests, including
     * attack and skill without a session, share a 5-tick per-player limit; the Bizarro commands go
     * to BizarroMarionettes. release, select, observe and deepen need a menu opened within the
     * last 1200 ticks and a live row owned by this player. A malformed UUID argument is ignored.
     */
    public static void input(ServerPlayer player,InfectedNetwork.Input packet){ Session session=SESSIONS.get(player); if(packet.action().equals("exit")){ clear(player); return; } if(packet.action().equals("consent")){ player.getPersistentData().putBoolean("lotm_body_progression_consent",packet.flags()==1); return; } if(session!=null){ if(packet.action().equals("move")){ if(session.input==RevampSupport.now(player)) return; session.input=RevampSupport.now(player); session.flags=packet.flags(); session.yaw=packet.yaw(); session.pitch=packet.pitch(); return; } if(packet.action().equals("attack")){ if(!session.observe) attack(player,session); return; } if(packet.action().equals("skill")){ if(!session.observe) skill(player,session,packet.argument()); return; } if(packet.action().equals("collect")||packet.action().equals("drink")){ if(session.host instanceof Mob m){ if(packet.action().equals("collect")) BodyProgression.collect(player,m); else BodyProgression.drink(player,m); send(player,false); } return; } } long last=REQUESTS.getOrDefault(player,Long.MIN_VALUE); if(last!=Long.MIN_VALUE&&RevampSupport.now(player)-last<5) return; REQUESTS.put(player,RevampSupport.now(player)); if(BizarroMarionettes.command(player,packet.action(),packet.argument(),packet.flags())){ send(player,false); return; } if(packet.action().equals("list")){ if(RevampModules.acquired(PlayerService.state(player),"revamp_fool_persona")||RevampModules.acquired(PlayerService.state(player),"revamp_fool_fios")) open(player); return; } if(!MENUS.containsKey(player)||RevampSupport.now(player)-MENUS.get(player)>1200) return; try{ InfectedArchive a=InfectedArchive.get(player.level().getServer()); InfectedArchive.Infection row=a.find(UUID.fromString(packet.argument())); if(row==null||row.dead()||!row.owner().equals(player.getUUID())) return; if(packet.action().equals("release")){ if(session!=null&&session.host.getUUID().equals(row.body())) clear(player); LivingEntity host=resolve(player,row); a.release(a.find(row.body()),false,0); if(host!=null){ BizarroMarionettes.released(host); PersistentBodies.released(host); } open(player); } else if(packet.action().equals("select")||packet.action().equals("observe")){ if(session!=null) clear(player); begin(player,row,packet.action().equals("observe")); } else if(packet.action().equals("deepen")){ LivingEntity host=resolve(player,row); if(host!=null) ParasiteArts.prepare(player,host); } }catch(IllegalArgumentException ignored){}catch(IOException exception){ RevampSupport.tell(player,"storage"); } }
    /**
     * Stamps the menu time that input's 1200-tick gate reads, then pushes the state with open set.
     */
    static void open(ServerPlayer player){ MENUS.put(player,RevampSupport.now(player)); send(player,true); }
    /**
     * available mirrors begin's range and readyAt. wait and seconds are ticks divided by 20.
     */
    private static void send(ServerPlayer player,boolean open){ JsonObject root=new JsonObject(); root.addProperty("open",open); Session session=SESSIONS.get(player); root.addProperty("active",session!=null); root.addProperty("observing",session!=null&&session.observe); root.addProperty("capacity",capacity(player)); JsonArray bodies=new JsonArray(); try{ for(InfectedArchive.Infection row:InfectedArchive.get(player.level().getServer()).owned(player.getUUID())){ JsonObject item=new JsonObject(); item.addProperty("id",row.body().toString()); item.addProperty("name",row.label()); item.addProperty("path",row.path()); item.addProperty("sequence",row.sequence()); item.addProperty("player",row.player()); item.addProperty("dimension",row.dimension()); LivingEntity host=resolve(player,row); item.addProperty("available",host!=null&&(held(host)||player.distanceToSqr(host)<=48*48)&&row.readyAt()<=RevampSupport.now(player)); item.addProperty("health",host==null?0F:host.getHealth()); item.addProperty("maxHealth",host==null?0F:host.getMaxHealth()); item.addProperty("wait",Math.max(0L,row.readyAt()-RevampSupport.now(player))/20L); bodies.add(item); } }catch(IOException exception){ RevampSupport.tell(player,"storage"); } root.add("bodies",bodies); if(session!=null){ root.addProperty("entity",session.host.getId()); root.addProperty("uuid",session.host.getUUID().toString()); root.addProperty("health",session.host.getHealth()); root.addProperty("maxHealth",session.host.getMaxHealth()); root.addProperty("sp",session.host instanceof Mob m?WildBeyonderPowers.spirituality(m):PlayerService.state((ServerPlayer)session.host).spirituality()); root.addProperty("seconds",session.until==Long.MAX_VALUE?-1:Math.max(0L,session.until-RevampSupport.now(player))/20L); JsonArray skills=new JsonArray(); for(String id:hostSkills(session.host)){ JsonObject skill=new JsonObject(); skill.addProperty("id",id); RevampModules.Definition definition=RevampModules.get(id); Catalog.Ability ability=definition==null?Catalog.INSTANCE.ability(id):definition.ability(); skill.addProperty("name",ability==null?id:ability.name()); double cost=ability==null?0:ability.cost(); long cooldown=ability==null?0:ability.cooldownTicks(), remaining=0; if(session.host instanceof Mob m){ WildBeyonderSpellbook.Spell spell=WildBeyonderPowers.spells(BeyonderActors.pathway(m),BeyonderActors.sequence(m)).stream().filter(value->value.id().equals(id)).findFirst().orElse(null); if(spell!=null){ cost=spell.cost(); cooldown=spell.cooldown(); remaining=Math.max(0L,m.getPersistentData().getLongOr("lotm_wild_power_cd_"+id,0)-m.level().getGameTime()); } else if(BizarroPowers.get(id) instanceof BizarroPowers.Definition power){ cost=power.cost(); cooldown=power.cooldown(); remaining=BizarroPowers.remaining(m,id); } } else if(session.host instanceof ServerPlayer p) remaining=PlayerService.state(p).cooldownRemaining(id,RevampSupport.now(player)); skill.addProperty("cost",cost); skill.addProperty("cooldown",cooldown); skill.addProperty("remaining",remaining); skills.add(skill); } root.add("skills",skills); } PersistentBodies.snapshot(player,root); BizarroMarionettes.snapshot(player,root); InfectedNetwork.send(player,root.toString()); }
    /**
     * Any health loss to a driver or observer ends the session. Only keys of SESSIONS match here,
     * so a hurt host is not caught by this check.
     */
    @SubscribeEvent public static void hurt(LivingDamageEvent.Post event){ if(event.getHealthDamage()>0&&event.getEntity() instanceof ServerPlayer player&&SESSIONS.containsKey(player)) clear(player); }
    /**
     * The driver is released first, then the row is marked dead unless clear already did so. If
     * the dying entity is itself a driver, its own session ends last. With no player to tell, a
     * storage error is logged instead.
     */
    @SubscribeEvent public static void died(LivingDeathEvent event){ if(!(event.getEntity().level() instanceof ServerLevel level)) return; LivingEntity entity=event.getEntity(); ServerPlayer player=controller(entity); if(player!=null) clear(player); try{ InfectedArchive archive=InfectedArchive.get(level.getServer()); InfectedArchive.Infection row=archive.find(entity.getUUID()); if(row!=null&&!row.dead()) archive.release(row,true,0); }catch(IOException exception){ System.getLogger("lotm.infections").log(System.Logger.Level.ERROR,"Cannot persist dead infection",exception); } if(entity instanceof ServerPlayer p) clear(p); }
    /**
     * A body that loads with a lease but has no running session is restored, so a saved lease
     * cannot leave a mob without its AI.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event){ if(!event.getLevel().isClientSide()&&event.getEntity() instanceof LivingEntity entity&&controller(entity)==null&&entity.getPersistentData().contains(LEASE)) restore(entity); }
    /**
     * Bound bodies never despawn. For all others, a stale bound tag is dropped so that held no
     * longer reaches them.
     */
    @SubscribeEvent public static void despawn(MobDespawnEvent event){ if(bound(event.getEntity())) event.setResult(MobDespawnEvent.Result.DENY); else event.getEntity().getPersistentData().remove("lotm_infection_bound"); }
    /**
     * When a host leaves, its driver's session ends first, then the leaver's own session and
     * preparation. clear also drops the leaver's menu entry.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){ if(event.getEntity() instanceof ServerPlayer player){ ServerPlayer owner=controller(player); if(owner!=null) clear(owner); clear(player); REQUESTS.remove(player); } }
    /**
     * Removes any leftover root and lease from the joining player, so a player who was a host does
     * not start rooted or leased.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){ if(event.getEntity() instanceof ServerPlayer player){ root(player,false); restore(player); } }
    /**
     * Same as logout without the rate-limit entry, so a session cannot span dimensions from either
     * side.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){ if(event.getEntity() instanceof ServerPlayer player){ ServerPlayer owner=controller(player); if(owner!=null) clear(owner); clear(player); } }
    /**
     * The keys are copied because clear removes entries from SESSIONS during the loop. Sessions
     * end before the archive's stopped hook runs.
     */
    @SubscribeEvent public static void stopped(ServerStoppingEvent event){ for(ServerPlayer p:List.copyOf(SESSIONS.keySet())) clear(p); PREPARING.clear(); MENUS.clear(); REQUESTS.clear(); InfectedArchive.stopped(event.getServer()); }
    /**
     * A driver's own body is always blocked. A driven host is blocked unless its driver is
     * borrowing it. Observers never count as controllers, so an observed body acts freely.
     */
    private static boolean blocked(ServerPlayer player){ ServerPlayer owner=controller(player); return controlling(player)||owner!=null&&!(SESSIONS.get(owner).borrowed); }
    /**
     * Each handler below cancels the matching action for a blocked player, and the interaction
     * handlers also report FAIL.
     */
    @SubscribeEvent public static void attack(AttackEntityEvent event){ if(event.getEntity() instanceof ServerPlayer player&&blocked(player)) event.setCanceled(true); }
    @SubscribeEvent public static void block(PlayerInteractEvent.RightClickBlock event){ if(event.getEntity() instanceof ServerPlayer player&&blocked(player)){ event.setCanceled(true); event.setCancellationResult(InteractionResult.FAIL); } }
    @SubscribeEvent public static void item(PlayerInteractEvent.RightClickItem event){ if(event.getEntity() instanceof ServerPlayer player&&blocked(player)){ event.setCanceled(true); event.setCancellationResult(InteractionResult.FAIL); } }
    @SubscribeEvent public static void entity(PlayerInteractEvent.EntityInteract event){ if(event.getEntity() instanceof ServerPlayer player&&blocked(player)){ event.setCanceled(true); event.setCancellationResult(InteractionResult.FAIL); } }
    @SubscribeEvent public static void mine(BreakBlockEvent event){ if(event.getPlayer() instanceof ServerPlayer player&&blocked(player)) event.setCanceled(true); }
    /**
     * The class has only static members and is never instantiated.
     */
    private InfectedControl(){}
}
