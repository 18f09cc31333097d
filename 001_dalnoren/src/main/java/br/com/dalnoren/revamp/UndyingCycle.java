/*
 * Runs the cycle of an undying body on the server: each tick advances its age, warns near the
 * cycle's end, then holds a 100-tick funeral and tries a rebirth at an anchored grave. The same
 * state, read through UndyingArts.state and flagged with UndyingArts.dirty after each change, also
 * drives the survival of fatal physical hits, death and respawn flags, grave clicks, the anchor
 * ritual, and resisting or expelling intruding spirits. Short timers live as game-time stamps in
 * the entity's persistent data, checked against UndyingArts.now.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class UndyingCycle {
    /**
     * Holds the tickCount at which tick last ran for each body; weak keys let unloaded or removed
     * entities drop out without explicit cleanup.
     */
    private static final Map<LivingEntity, Integer> LAST_TICK = new WeakHashMap<>();
    /**
     * Returns true when ability id must be refused. Since && binds tighter than ||, this reads:
     * any phase other than living blocks everything, or a lacking access(0) blocks the first set,
     * or a lacking access(3) blocks the second set. Bodies without the arts, and the arts' own
     * ability ids, are never blocked.
     */
    public static boolean blocked(ServerPlayer p, String id) {
        if (!UndyingArts.acquired(p)) return false; UndyingState s = UndyingArts.state(p);
        if (UndyingAbilities.ids().contains(id)) return false;
        return !s.phase.equals("living") || !s.access(0) && Set.of("revamp_morte_portao", "revamp_morte_guarda", "revamp_morte_magia").contains(id)
                || !s.access(3) && Set.of("revamp_morte_arquivo", "revamp_morte_orientacao", "revamp_morte_mensageiro").contains(id);
    }
    public static void tick(ServerPlayer owner, LivingEntity body) {
        if (!UndyingArts.acquired(body) || !body.isAlive() || body.isRemoved() || body.isSpectator()) return;
        // only run once per entity tick even if called from several places
        if (LAST_TICK.getOrDefault(body, -1) == body.tickCount) return;
        LAST_TICK.put(body, body.tickCount);
        // A fallen body stays frozen here until respawn clears the flag.
        UndyingState s = UndyingArts.state(body); if (s.fallen) return;
        // observe returns the whole seconds that passed since the last call; per-second work below
        // runs only when that is positive.
        CharacterState c = UndyingArts.character(body); long seconds = s.observe(c.epoch(), c.livedDigestion().seconds());
        // With cycleSeconds 600, ages 480, 510, 540 and 570 each send a warning, showing 120, 90,
        // 60 and 30 seconds left.
        if (seconds > 0) { UndyingArts.dirty(body); recognize(owner, body, s); if(s.ageSeconds>=UndyingConfig.cycleSeconds()-120 && s.ageSeconds<UndyingConfig.cycleSeconds() && s.ageSeconds%30==0) UndyingArts.say(owner, "cycle_warning", Math.max(0L, UndyingConfig.cycleSeconds()-s.ageSeconds)); }
        if (s.phase.equals("funeral")) {
            // Horizontal speed is cut to 15% every tick while vertical motion stays free, so the
            // body can still fall.
            s.funeralTicks++; body.setDeltaMovement(body.getDeltaMovement().multiply(.15, 1,.15));
            body.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 2, false, false, true));
            // Only the particles are limited to every 10 ticks; the dirty call runs on every
            // funeral tick.
            if (s.funeralTicks % 10 == 0) visual(body, true); UndyingArts.dirty(body);
            // After 100 ticks, about five seconds, the rebirth is tried; the return keeps the
            // cycle-start and strain checks out of the funeral.
            if(s.funeralTicks>=100) finish(owner, body, s);
            return;
        }
        if (s.ageSeconds >= UndyingConfig.cycleSeconds()) {
            // The funeral starts only with no retry delay pending, with the body standing on
            // ground above the world floor, in its owner's level, not riding, not in serpent form,
            // and where the owner may act.
            if (s.retrySeconds == 0 && body.getY() > body.level().getMinY() && body.onGround() && owner.level() == body.level()
                    && !body.isPassenger() && !UndyingSerpent.active(body) && WorldService.mayUse(owner, body.blockPosition())) {
                // The funeral spot is remembered as a place labelled with the current cycle count,
                // so later cycles add new places.
                s.phase = "funeral"; s.funeralTicks = 0; s.funeral = place(body, "funeral:" + s.cycles, "cycle"); s.remember(s.funeral); UndyingArts.dirty(body);
                UndyingUnderworld.end(owner); UndyingTravel.clear(owner); UndyingArts.say(owner, "cycle_begin"); visual(body, true);
            }
        }
        // Once per minute of total time, five or more marks cost strain of marks times 0.08,
        // capped at 3: 5 marks give 0.4, 38 or more give 3.
        if (seconds > 0 && s.marks >= 5 && s.totalSeconds % 60 == 0) { strain(body, Math.min(3.0, s.marks * .08)); s.stability = Math.max(0, s.stability - .1); UndyingArts.dirty(body); }
    }
    static UndyingState.Place place(LivingEntity body, String id, String source) { return new UndyingState.Place(id, body.level().dimension().identifier().toString(), body.getX(), body.getY(), body.getZ(), source); }
    /**
     * Linear search over every loaded level by dimension id; returns null when no loaded level
     * matches.
     */
    static ServerLevel level(LivingEntity body, String dimension) { for (ServerLevel l : body.level().getServer().getAllLevels()) if (l.dimension().identifier().toString().equals(dimension)) return l; return null; }
    static Vec3 pos(UndyingState.Place p){ return new Vec3(p.x(), p.y(), p.z()); }
    // a grave needs a full 3x3 sturdy floor and at least one soul light beside it
    static boolean structure(ServerPlayer owner, ServerLevel level, BlockPos grave) { if(!level.hasChunkAt(grave)||!level.getBlockState(grave).is(UndyingContent.GRAVE.get())||!WorldService.mayUse(owner, grave)) return false; int stone=0; boolean light=false;
        for(int x=-1;x<=1;x++) for(int z=-1;z<=1;z++){ BlockPos at=grave.offset(x,-1,z); if(!level.hasChunkAt(at)||!WorldService.mayUse(owner, at)) return false; if(level.getBlockState(at).isFaceSturdy(level,at,Direction.UP)) stone++; BlockPos above=grave.offset(x,0,z); light |= level.getBlockState(above).is(Blocks.SOUL_LANTERN)||level.getBlockState(above).is(Blocks.SOUL_TORCH); }
        return stone>=9 && light; }
    /**
     * The body must be within 6 blocks of the grave centre (36 squared). The anchor id packs
     * dimension and block position, and the stored point sits one block above the grave's centre.
     */
    public static void anchor(ServerPlayer p, LivingEntity body, BlockPos grave) { ServerLevel l=(ServerLevel)body.level(); if(body.distanceToSqr(Vec3.atCenterOf(grave))>36||!structure(p,l,grave)){ UndyingArts.say(p,"grave_invalid"); return;} UndyingState s=UndyingArts.state(body); s.anchor=new UndyingState.Place("grave:"+l.dimension().identifier()+":"+grave.asLong(), l.dimension().identifier().toString(), grave.getX()+.5, grave.getY()+1, grave.getZ()+.5, "grave"); s.remember(s.anchor); UndyingArts.dirty(body); UndyingArts.say(p,"grave_ready"); }
    /**
     * The grave is found again one block below the stored point, and the whole structure is
     * checked afresh, so a grave broken after anchoring gives null.
     */
    private static Vec3 landing(ServerPlayer p, LivingEntity body, UndyingState s){ if(s.anchor==null)return null; ServerLevel l=level(body,s.anchor.dimension()); if(l==null)return null; BlockPos grave=BlockPos.containing(pos(s.anchor)).below(); if(!structure(p,l,grave))return null;
        // Tries the anchor point and then its four side neighbours, returning the first spot
        // UndyingArts.safe accepts.
        for(Vec3 d:List.of(Vec3.ZERO,new Vec3(1,0,0),new Vec3(-1,0,0),new Vec3(0,0,1),new Vec3(0,0,-1))){ Vec3 at=pos(s.anchor).add(d); if(UndyingArts.safe(p,body,l,at))return at; } return null; }
    /**
     * With no valid landing the funeral is dropped back to living with a 120-second retry delay
     * and a fixed strain of 3.
     */
    private static void finish(ServerPlayer owner, LivingEntity body, UndyingState s) { Vec3 at=landing(owner,body,s); if(at==null){ s.phase="living"; s.funeralTicks=0; s.retrySeconds=120; strain(body,3); UndyingArts.dirty(body); UndyingArts.say(owner,"rebirth_blocked"); return; }
        // deterministic roll per body, cycle and mark count
        double roll = Math.floorMod(Objects.hash(body.getUUID(), s.cycles, s.marks, 0x4DEAD), 100000) / 100000.0; double resistance=Math.clamp(s.stability/100*.35 + UndyingArts.sp(body)/1500, 0, .7); boolean failed = roll < UndyingConfig.risk(s.marks)*(1-resistance);
        // A failure adds a mark, delays retry by 600 seconds, drops stability by 20 and strains by
        // 12 + 2 × marks, capped at 65: reaching 3 marks costs 18.
        if(failed){ s.marks++; s.phase="living"; s.funeralTicks=0; s.retrySeconds=600; s.stability=Math.max(0,s.stability-20); strain(body,Math.min(65,12+s.marks*2)); UndyingArts.dirty(body); UndyingArts.say(owner,"river_resisted"); return; }
        // Teleport refusal is treated like a blocked landing but without strain.
        ServerLevel destination=level(body,s.anchor.dimension()); if(!body.teleportTo(destination,at.x,at.y,at.z,Set.of(),body.getYRot(),body.getXRot(),false)){ s.phase="living"; s.funeralTicks=0; s.retrySeconds=120; UndyingArts.dirty(body); UndyingArts.say(owner,"rebirth_blocked"); return; }
        // Health is raised to at least half of maximum, never lowered.
        s.reborn(); body.setHealth(Math.min(body.getMaxHealth(), Math.max(body.getHealth(), body.getMaxHealth()*.5f))); body.setDeltaMovement(Vec3.ZERO); body.resetFallDistance();
        // Players regain 40% of their missing sanity (50 becomes 70); other bodies gain a flat 20,
        // capped at 100.
        if(body instanceof ServerPlayer p){OccultState mind=OccultService.state(p);mind.sanity=Math.min(100,mind.sanity+(100-mind.sanity)*0.4);OccultService.save(p,mind);}else body.getPersistentData().putDouble("lotm_sanity",Math.min(100,BeyonderActors.sanity((Mob)body)+20));
        UndyingArts.dirty(body); visual(body,true);
        UndyingArts.say(owner, "reborn"); PlayerService.sync(owner, ""); OccultService.sync(owner, false, ""); }
    /**
     * Gathers funeral traces owned by this body from all levels; relations are added only while
     * below 64 entries and places only while below 24.
     */
    private static void recognize(ServerPlayer owner, LivingEntity body, UndyingState s){ for(ServerLevel l:body.level().getServer().getAllLevels()) for(FuneralRecords.Trace t:FuneralRecords.get(l).owned(body.getUUID())){ if(s.relations.size()<64)s.relations.add(t.id); if(s.places.size()<24)s.remember(new UndyingState.Place("spirit:"+t.id, l.dimension().identifier().toString(), t.x, t.y, t.z, "spirit:"+t.type)); }
        boolean recovered=false;
        // A place counts as found when it is in the body's dimension within 5 blocks and usable by
        // the owner.
        for(UndyingState.Place p:s.places.values()) if(p.dimension().equals(body.level().dimension().identifier().toString())&&body.distanceToSqr(pos(p))<25&&WorldService.mayUse(owner,BlockPos.containing(pos(p)))) recovered|=s.recognizePlace(p.id());
        // Looks for visible living entities in the bounding box grown by 8 blocks that carry a
        // funeral echo id.
        for(LivingEntity e:body.level().getEntitiesOfClass(LivingEntity.class, body.getBoundingBox().inflate(8), other->other!=body&&other.isAlive()&&body.hasLineOfSight(other)&&WorldService.mayUse(owner,other.blockPosition()))){ String id=e.getPersistentData().getStringOr("lotm_funeral_echo", ""); if(!id.isEmpty()) recovered|=s.recognizeRelation(id); }
        if(recovered){ UndyingArts.say(owner,"remembered"); visual(body,false); } }
    /**
     * Only a player acting as their own body may recall. Spending 40 spirit is the last check, so
     * spirit is taken only after every other condition has passed.
     */
    public static void ritual(ServerPlayer p, LivingEntity body){UndyingState s=UndyingArts.state(body);if(body!=p||s.anchor==null||!s.anchor.dimension().equals(body.level().dimension().identifier().toString())||body.distanceToSqr(pos(s.anchor))>25||landing(p,body,s)==null||s.ritualCooldown>0||ArcaneGeometry.count(p,Items.AMETHYST_SHARD)<4||ArcaneGeometry.count(p,Items.BONE_MEAL)<8||!UndyingArts.spend(body,40)){UndyingArts.say(p,"recall_need");return;}
        // Recovery is 25 minus marks with a floor of 5: 3 marks give 22, 20 or more give 5.
        ArcaneGeometry.take(p,Items.AMETHYST_SHARD,4);ArcaneGeometry.take(p,Items.BONE_MEAL,8);s.recover(Math.max(5,25-s.marks));s.integrity=Math.min(100,s.integrity+10);s.stability=Math.min(100,s.stability+5);s.ritualCooldown=120;UndyingArts.dirty(body);visual(body,false);UndyingArts.say(p,"remembered");}
    /**
     * Players take strain through their occult state. Mobs lose sanity, floored at 0, and one
     * whose sanity was at or below the amount turns uncontrolled; a storage failure there is
     * rethrown unchecked.
     */
    static void strain(LivingEntity body,double amount){if(body instanceof ServerPlayer p){OccultState o=OccultService.state(p);o.strain(amount,UndyingArts.now(body));OccultService.save(p,o);}else if(body instanceof Mob m){double sanity=BeyonderActors.sanity(m);m.getPersistentData().putDouble("lotm_sanity",Math.max(0,sanity-amount));if(sanity<=amount)try{PersistentBodies.uncontrolled(m);}catch(IOException failure){throw new IllegalStateException("undying_corruption_storage",failure);}}}
    /**
     * Counts as physical only when no excluded type, fire tag or sun-family or hanged_man_4
     * ability is involved, and the hit came from an entity or from falling, hitting a wall or
     * cramming.
     */
    static boolean physical(DamageSource source){String id=PowerDamage.ability();return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)&&!source.is(DamageTypes.FELL_OUT_OF_WORLD)&&!source.is(DamageTypes.GENERIC_KILL)&&!source.is(DamageTypes.MAGIC)&&!source.is(DamageTypes.INDIRECT_MAGIC)&&!source.is(DamageTypes.SONIC_BOOM)&&!source.is(DamageTypes.DRAGON_BREATH)&&!source.is(DamageTypeTags.IS_FIRE)&&!id.startsWith("sun_")&&!id.startsWith("revamp_sol_")&&!id.startsWith("hanged_man_4")&&(source.getDirectEntity()!=null||source.is(DamageTypes.FALL)||source.is(DamageTypes.FLY_INTO_WALL)||source.is(DamageTypes.CRAMMING));}
    /**
     * Lowest priority lets this read the damage after other handlers have changed it.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void damage(LivingDamageEvent.Pre event){LivingEntity body=event.getEntity();if(!(body.level() instanceof ServerLevel)||!UndyingArts.acquired(body)||event.getNewDamage()<=0)return;UndyingState s=UndyingArts.state(body);float damage=event.getNewDamage();
        // Sun-family abilities wear integrity by 40% of the damage, capped at 18: 20 damage costs
        // 8, 50 or more costs 18.
        if(!physical(event.getSource())){if(PowerDamage.ability().startsWith("sun_")||PowerDamage.ability().startsWith("revamp_sol_")){s.integrity=Math.max(0,s.integrity-Math.min(18,damage*.4));s.stability=Math.max(0,s.stability-3);UndyingArts.dirty(body);}return;}
        if(UndyingSerpent.active(body)){damage*=.5f;event.setNewDamage(damage);}
        // a fatal physical hit is survived at one health if integrity and spirit allow it
        if(damage<body.getHealth()||!s.canSurvive(damage,UndyingArts.sp(body))||body.getPersistentData().getLongOr("lotm_undying_survive_ready",0)>UndyingArts.now(body)||body.getY()<body.level().getMinY()||!UndyingArts.spend(body,60))return;
        // Cuts the hit to leave one health and blocks another survival for 100 ticks.
        s.integrity=Math.max(0,s.integrity-s.fatalCost(damage));s.stability=Math.max(0,s.stability-8);body.getPersistentData().putLong("lotm_undying_survive_ready",UndyingArts.now(body)+100);body.getPersistentData().putLong("lotm_undying_phase_until",UndyingArts.now(body)+60);event.setNewDamage(Math.max(0,body.getHealth()-1));UndyingArts.dirty(body);visual(body,true);}
    /**
     * Cancelled deaths are skipped; marking the body fallen stops tick from doing anything until
     * respawn.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void death(LivingDeathEvent e){if(e.isCanceled()||!(e.getEntity().level() instanceof ServerLevel)||!UndyingArts.acquired(e.getEntity()))return;UndyingState s=UndyingArts.state(e.getEntity());s.fallen=true;s.integrity=0;s.phase="living";s.funeralTicks=0;UndyingArts.dirty(e.getEntity());if(e.getEntity() instanceof ServerPlayer p)UndyingArts.clear(p);UndyingSerpent.destroy(e.getEntity());}
    /**
     * Reads the state from the archive by UUID, clearing fallen on the respawned player.
     */
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e){if(e.getEntity() instanceof ServerPlayer p){UndyingState s=UndyingArchive.get(p.level()).find(p.getUUID());if(s!=null){s.fallen=false;UndyingArts.dirty(p);}}}
    /**
     * Only main-hand clicks on a grave by a player whose acting body has the arts open the grave
     * screen; vanilla handling is cancelled.
     */
    @SubscribeEvent public static void grave(PlayerInteractEvent.RightClickBlock e){if(e.getHand()!=InteractionHand.MAIN_HAND||!(e.getEntity() instanceof ServerPlayer p)||!UndyingArts.acquired(UndyingArts.actor(p))||!p.level().getBlockState(e.getPos()).is(UndyingContent.GRAVE.get()))return;e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);UndyingArts.open(p,"grave",e.getPos().immutable());}
    /**
     * Each visual also extends the phase stamp by 60 ticks.
     */
    static void visual(LivingEntity body,boolean dark){ServerLevel l=(ServerLevel)body.level();l.sendParticles(dark?ParticleTypes.SOUL:ParticleTypes.ENCHANT,body.getX(),body.getY()+1,body.getZ(),18,.55,.8,.55,.015);body.getPersistentData().putLong("lotm_undying_phase_until",UndyingArts.now(body)+60);UndyingPresentation.feathers(body,dark);UndyingPresentation.cue(body,UndyingPresentation.FUNERAL.get());UndyingSerpent.syncHuman(body);}
    /**
     * Against an equal or higher rank, an active ward returns true at once with no cost. Otherwise
     * the intrusion stamp is reset to 1200 ticks ahead on each call, so the owner is told only
     * after a quiet spell. Lower ranks get false; others get true only if stability, integrity and
     * 25 spirit allow, which also sets a 200-tick ward.
     */
    public static boolean contestsEntry(ServerPlayer attacker, LivingEntity body){if(!UndyingArts.acquired(body))return false;UndyingState s=UndyingArts.state(body);int attackerRank=SpiritSession.rank(attacker);int bodyRank=SpiritSession.rank(body);CompoundTag tag=body.getPersistentData();if(attackerRank>=bodyRank&&tag.getLongOr("lotm_undying_intrusion_ward",0)>UndyingArts.now(body))return true;if(tag.getLongOr("lotm_undying_intrusion",0)<=UndyingArts.now(body)&&body instanceof ServerPlayer p)UndyingArts.say(p,"intrusion");tag.putLong("lotm_undying_intrusion",UndyingArts.now(body)+1200);if(attackerRank<bodyRank)return false;boolean resist=s.stability>=35&&s.integrity>=20&&UndyingArts.spend(body,25);if(resist){tag.putLong("lotm_undying_intrusion_ward",UndyingArts.now(body)+200);s.stability=Math.max(0,s.stability-5);UndyingArts.dirty(body);visual(body,true);}return resist;}
    /**
     * Needs the reincarnation permission, an intrusion stamp that has not yet run out, and at
     * least 50 spirit. A malformed soul-owner UUID, or a soul owner ranked below the body, refuses
     * the expel.
     */
    static void expel(ServerPlayer p,LivingEntity body){if(!UndyingArts.permitted(p,body,"death_4_reincarnation")||body.getPersistentData().getLongOr("lotm_undying_intrusion",0)<UndyingArts.now(body)||UndyingArts.sp(body)<50){UndyingArts.say(p,"expel_unavailable");return;}ServerPlayer soulOwner=null;String soul=body.getPersistentData().getStringOr("lotm_soul_owner","");if(!soul.isEmpty())try{soulOwner=body.level().getServer().getPlayerList().getPlayer(UUID.fromString(soul));}catch(IllegalArgumentException invalid){UndyingArts.say(p,"expel_unavailable");return;}if(soulOwner!=null&&SpiritSession.rank(soulOwner)<SpiritSession.rank(body)){UndyingArts.say(p,"expel_unavailable");return;}
        // A living parasite infection is released with a 200-tick delay and its controller's link
        // cleared, unless the parasite player ranks below the body; storage errors refuse the
        // expel.
        try{InfectedArchive archive=InfectedArchive.get(body.level().getServer());InfectedArchive.Infection infection=archive.find(body.getUUID());if(infection!=null&&!infection.dead()&&PersistentBodies.parasite(infection)){ServerPlayer parasite=body.level().getServer().getPlayerList().getPlayer(infection.owner());if(parasite!=null&&SpiritSession.rank(parasite)<SpiritSession.rank(body)){UndyingArts.say(p,"expel_unavailable");return;}archive.release(infection,false,UndyingArts.now(body)+200);ServerPlayer controller=InfectedControl.controller(body);if(controller!=null)InfectedControl.clear(controller);}}catch(IOException failure){UndyingArts.say(p,"expel_unavailable");return;}
        // Spirit is spent only after all checks pass. Removing the intrusion stamp means another
        // expel needs a fresh intrusion.
        UndyingArts.spend(body,50);if(soulOwner!=null)SpiritSession.exit(soulOwner);body.getPersistentData().putLong("lotm_possession_immune",UndyingArts.now(body)+200);body.getPersistentData().remove("lotm_undying_intrusion");UndyingArts.state(body).stability=Math.max(0,UndyingArts.state(body).stability-10);UndyingArts.dirty(body);visual(body,true);UndyingArts.say(p,"expelled");}
    /**
     * Private constructor: all members are static.
     */
    private UndyingCycle(){}
}
