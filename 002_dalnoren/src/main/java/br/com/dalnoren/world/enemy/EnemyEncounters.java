/*
 * Runs the life of VeilEnemy mobs: a periodic overworld spawn cycle places them near players, a
 * per-tick state machine drives their telegraphed attacks, and a drops handler replaces their
 * loot. Spawn pacing is kept per region in the saved State map. Each enemy's combat state lives in
 * its persistent data tag under lotm_enemy_* keys, which join, tick, strike and the geometry
 * helpers read and write. An attack moves from wind-up to strike or dash to recovery, and the
 * anchor, direction and target UUID stored when the wind-up starts are what the warning particles,
 * hit tests and dash all measure against.
 */
package br.com.dalnoren.world.enemy;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.CombatResonance;
import br.com.dalnoren.powers.ExpandedMechanics;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.world.CrimsonMoon;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.WorldState;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.LandmarkEcology;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class EnemyEncounters {
    /**
     * PERIOD is in game ticks between spawn cycles, so 400 is 20 seconds at 20 ticks per second.
     * REGION_CAP and GLOBAL_CAP bound living enemies per WorldRules region and in the whole level,
     * and both are counted afresh each cycle.
     */
    public static final int PERIOD = 400, REGION_CAP = 3, GLOBAL_CAP = 24;
    /**
     * Saved per level, it maps a region key to the game time before which spawnCycle will not
     * spawn in that region again.
     */
    public static final class State extends SavedData {
        public final Map<Long, Long> next = new HashMap<>();
        /**
         * The codec keys are strings, so region keys are written as decimal text in sorted TreeMap
         * order and parsed back with Long.parseLong on load.
         */
        public static final SavedDataType<State> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lotm","enemy_ecology"),State::new,Codec.unboundedMap(Codec.STRING,Codec.LONG).xmap(m -> { State s=new State(); m.forEach((k,v)->s.next.put(Long.parseLong(k),v)); return s; },s -> { TreeMap<String,Long> m=new TreeMap<>(); s.next.forEach((k,v)->m.put(Long.toString(k),v)); return m; }));
        /**
         * Loads the map from the level's data storage on first use or creates an empty one;
         * changes to next are saved only after setDirty.
         */
        public static State get(ServerLevel level){ return level.getDataStorage().computeIfAbsent(TYPE); }
    }
    /**
     * Runs on every entry into a server level, including chunk reloads. An existing origin is kept
     * so the leash centre survives reloads, but the spawn time is refreshed and the first attack
     * is held back 60 ticks.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent event){ if(event.getEntity() instanceof VeilEnemy enemy && event.getLevel() instanceof ServerLevel level){ CompoundTag tag=enemy.getPersistentData(); if(!tag.contains("lotm_enemy_origin")) tag.putLong("lotm_enemy_origin", enemy.blockPosition().asLong()); tag.putLong("lotm_enemy_spawn", level.getGameTime()); enemy.phase(0, level.getGameTime()); tag.putLong("lotm_enemy_next", level.getGameTime()+60L); enemy.getNavigation().stop(); enemy.setTarget(null); } }
    /**
     * 576 is 24 squared, so targets must be within 24 blocks, and WorldService.mayUse must pass at
     * both the enemy's block and the player's own block.
     */
    public static boolean valid(ServerPlayer player, VeilEnemy enemy){ return player.isAlive() && !player.isCreative() && !player.isSpectator() && player.level()==enemy.level() && player.distanceToSqr(enemy)<=576.0 && WorldService.mayUse(player, enemy.blockPosition()) && WorldService.mayUse(player, player.blockPosition()); }
    @SubscribeEvent public static void entityTick(EntityTickEvent.Post event){ if(event.getEntity() instanceof VeilEnemy enemy && enemy.level() instanceof ServerLevel level) tick(level, enemy); }
    /**
     * Any one of these markers hands the enemy to other systems, and tick then keeps it idle
     * instead of fighting.
     */
    private static boolean externallyControlled(VeilEnemy enemy){ CompoundTag tag=enemy.getPersistentData(); return tag.contains("lotm_clown_restore_ai")||tag.getBooleanOr("lotm_skill_controlled",false)||tag.contains("lotm_soul_owner")||enemy.isNoAi()||SignaturePowers.suppressesMobCombat(enemy); }
    // Phases: 0 idle, 1 wind-up, 2 strike or dash, 3 recovery.
    public static void tick(ServerLevel level, VeilEnemy enemy){ if(!enemy.isAlive()) return; long now=level.getGameTime(); CompoundTag tag=enemy.getPersistentData(); if(tag.getLongOr("lotm_enemy_tick",Long.MIN_VALUE)==now) return; tag.putLong("lotm_enemy_tick", now); CombatResonance.aura(level, enemy);
        // The lotm_enemy_tick stamp makes a second call in the same game tick return at once.
        // Peaceful difficulty removes enemies outright rather than pausing them.
        if(level.getDifficulty()==Difficulty.PEACEFUL){ enemy.discard(); return; }
        // While controlled, the enemy stays in phase 0 and its next attack is pushed 40 ticks past
        // each controlled tick, so no wind-up can start sooner than 40 ticks after control ends.
        if(externallyControlled(enemy)){ if(!ExpandedMechanics.navigates(enemy)) enemy.getNavigation().stop(); enemy.phase(0,now); tag.putLong("lotm_enemy_next",now+40L); return; }
        // Silence affects every kind except VEIL_HOUND. It cuts a wind-up or strike in progress
        // into recovery, and further down it blocks a new wind-up while still letting the enemy
        // walk.
        boolean silenced = enemy.kind!=EnemyKind.VEIL_HOUND && tag.getLongOr("lotm_spell_silence_until",0L)>now;
        if(silenced && (enemy.phase()==1 || enemy.phase()==2)){ recover(enemy, now); return; }
        BlockPos origin=BlockPos.of(tag.getLongOr("lotm_enemy_origin", enemy.blockPosition().asLong()));
        // A non-persistent enemy older than 12,000 ticks, which is ten minutes, vanishes once no
        // player is within 48 blocks.
        if(!enemy.isPersistenceRequired() && now-tag.getLongOr("lotm_enemy_spawn",now)>12_000L && level.getNearestPlayer(enemy,48.0)==null){ enemy.discard(); return; }
        // Recovery keeps only vertical velocity, so gravity still applies. When it ends, the enemy
        // waits 30 more ticks before it may start a wind-up.
        if(enemy.phase()==3){ enemy.getNavigation().stop(); enemy.setDeltaMovement(enemy.getDeltaMovement().multiply(0,1,0)); if(now>=tag.getLongOr("lotm_enemy_until",now)){ enemy.phase(0,now); tag.putLong("lotm_enemy_next",now+30L); } return; }
        // Leash: beyond 48 blocks from the centre of its origin block, the enemy drops its target
        // and any wind-up, then walks home, re-issuing the path every 10 ticks.
        if(enemy.distanceToSqr(Vec3.atCenterOf(origin))>48*48){ enemy.phase(0,now); enemy.setTarget(null); if(now%10==0) enemy.getNavigation().moveTo(origin.getX()+.5, origin.getY(), origin.getZ()+.5, .9); return; }
        // The current target is kept while it stays valid and visible; otherwise the nearest valid
        // player in sight is chosen, and a tie goes to the player listed first.
        ServerPlayer target=enemy.getTarget() instanceof ServerPlayer player && valid(player,enemy) && enemy.hasLineOfSight(player) ? player : null;
        if(target==null) for(ServerPlayer player : level.players()) if(valid(player,enemy) && enemy.hasLineOfSight(player) && (target==null || player.distanceToSqr(enemy)<target.distanceToSqr(enemy))) target=player;
        // Phase 3 returned earlier, so a non-zero phase here is a wind-up or strike, which is cut
        // short into recovery.
        if(target==null){ enemy.setTarget(null); enemy.getNavigation().stop(); if(enemy.phase()!=0) recover(enemy, now); return; }
        enemy.setTarget(target);
        // In these phases the enemy stands still and faces the direction frozen at wind-up start,
        // not the live target, so a player can step out of the marked area.
        if(enemy.phase()==1 || enemy.phase()==2){ enemy.getNavigation().stop(); face(enemy, direction(enemy));
            // When the wind-up ends, a hound starts an 18-tick dash with its hit flag and travel
            // reset. Other kinds strike once at that moment and hold phase 2 for 8 ticks.
            if(enemy.phase()==1){ if(now<tag.getLongOr("lotm_enemy_until",now)){ if(now%6==0) warning(level,enemy); return; } if(enemy.kind==EnemyKind.VEIL_HOUND){ enemy.phase(2,now); tag.putLong("lotm_enemy_until",now+18L); tag.putBoolean("lotm_enemy_hit",false); tag.putDouble("lotm_enemy_travel",0.0); } else { enemy.phase(2,now); strike(level,enemy); tag.putLong("lotm_enemy_until",now+8L); } return; }
            if(enemy.kind!=EnemyKind.VEIL_HOUND){ if(now>=tag.getLongOr("lotm_enemy_until",now)) recover(enemy,now); return; }
            // A dash ends after 18 ticks or 8 blocks of travel, whichever comes first.
            if(now>=tag.getLongOr("lotm_enemy_until",now) || tag.getDoubleOr("lotm_enemy_travel",0.0)>=8.0){ recover(enemy,now); return; }
            // The dash hits at most once, and only the player locked in at wind-up, who must be
            // within 2.3 blocks and inside the 8-block, 0.85-wide corridor from the anchor.
            if(!tag.getBooleanOr("lotm_enemy_hit",false) && target.getUUID().toString().equals(tag.getStringOr("lotm_enemy_target","")) && enemy.distanceToSqr(target)<=2.3*2.3 && inCorridor(enemy,target.position(),8.0,.85) && enemy.hasLineOfSight(target)){ damage(level,enemy,target); tag.putBoolean("lotm_enemy_hit",true); }
            // Step length shrinks with how far the speed attribute is lowered below the kind's
            // base speed, clamped to 0.1..1. At half speed, for example, a step is 0.24 blocks
            // instead of 0.48.
            double slow=Math.clamp(enemy.getAttributeValue(Attributes.MOVEMENT_SPEED)/enemy.kind.speed,.1,1.0); Vec3 delta=direction(enemy).scale(.48*slow); BlockPos at=BlockPos.containing(enemy.position().add(delta));
            // Before moving, the dash ends in recovery if the next block is unloaded, past the
            // world border, holds fluid, has no solid floor below it, or the moved box would
            // collide.
            if(!level.hasChunkAt(at) || !level.getWorldBorder().isWithinBounds(at) || !level.getFluidState(at).isEmpty() || level.getBlockState(at.below()).getCollisionShape(level,at.below()).isEmpty() || !level.noCollision(enemy, enemy.getBoundingBox().move(delta))){ recover(enemy,now); return; }
            // Velocity is zeroed so the step is the only movement, and travel adds the distance
            // actually moved, which may be shorter than the step.
            Vec3 before=enemy.position(); enemy.move(MoverType.SELF, delta); enemy.setDeltaMovement(Vec3.ZERO); tag.putDouble("lotm_enemy_travel", tag.getDoubleOr("lotm_enemy_travel",0.0)+enemy.position().distanceTo(before)); return; }
        // Idle: no attack starts before lotm_enemy_next, and a missing value counts as 60 ticks
        // from now.
        if(now<tag.getLongOr("lotm_enemy_next",now+60L)) return;
        // Hounds open their dash from 7 blocks away; other kinds wind up from one block inside
        // their reach.
        double engagement=enemy.kind==EnemyKind.VEIL_HOUND ? 7.0 : enemy.kind.reach-1.0;
        if(target.distanceToSqr(enemy)>engagement*engagement){ if(now%10==0) enemy.getNavigation().moveTo(target,1.05); return; }
        // A new wind-up freezes the flat direction to the target, the enemy's position as anchor,
        // and the target UUID. If the target is straight above or below, normalize yields a zero
        // vector and the direction falls back to +Z. The warning text goes to the target's action
        // bar.
        if(silenced) return; enemy.getNavigation().stop(); Vec3 facing=target.position().subtract(enemy.position()).multiply(1,0,1).normalize(); if(facing.lengthSqr()<.5) facing=new Vec3(0,0,1); tag.putDouble("lotm_enemy_dx",facing.x); tag.putDouble("lotm_enemy_dz",facing.z); tag.putDouble("lotm_enemy_ax",enemy.getX()); tag.putDouble("lotm_enemy_ay",enemy.getY()); tag.putDouble("lotm_enemy_az",enemy.getZ()); tag.putString("lotm_enemy_target",target.getUUID().toString()); tag.putLong("lotm_enemy_until",now+enemy.kind.warning); enemy.phase(1,now); face(enemy,facing); target.sendSystemMessage(Component.translatable("lotm.enemies."+enemy.kind.id+".warning"), true); warning(level,enemy); level.playSound(null, enemy.blockPosition(), enemy.kind==EnemyKind.RELIQUARY_GUARDIAN ? SoundEvents.BELL_BLOCK : SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.HOSTILE, .65F, .65F); }
    /**
     * Falls back to the current position when no wind-up has stored an anchor.
     */
    private static Vec3 anchor(VeilEnemy enemy){ CompoundTag tag=enemy.getPersistentData(); return new Vec3(tag.getDoubleOr("lotm_enemy_ax",enemy.getX()), tag.getDoubleOr("lotm_enemy_ay",enemy.getY()), tag.getDoubleOr("lotm_enemy_az",enemy.getZ())); }
    /**
     * Defaults to +Z, the same fallback the wind-up uses. A stored direction has unit length
     * because it comes from normalize.
     */
    private static Vec3 direction(VeilEnemy enemy){ CompoundTag tag=enemy.getPersistentData(); return new Vec3(tag.getDoubleOr("lotm_enemy_dx",0.0),0,tag.getDoubleOr("lotm_enemy_dz",1.0)); }
    /**
     * Turns the flat direction into a yaw and copies it to body and head. For +Z, atan2(1,0) is 90
     * degrees, minus 90 gives yaw 0; +X gives -90.
     */
    private static void face(VeilEnemy enemy, Vec3 facing){ enemy.setYRot((float)(Math.toDegrees(Math.atan2(facing.z,facing.x))-90)); enemy.yBodyRot=enemy.getYRot(); enemy.setYHeadRot(enemy.getYRot()); }
    /**
     * Projects the flat offset from the anchor onto the unit direction. The projection must lie in
     * [0, reach], the sideways distance must be at most width, and the height difference at most
     * 1.6. With the anchor at the origin facing +Z, a point at (0.5, 0, 5) has along 5 and side
     * distance 0.5, so it lies inside an 8 by 0.85 corridor.
     */
    public static boolean inCorridor(VeilEnemy enemy, Vec3 pos, double reach, double width){ Vec3 delta=pos.subtract(anchor(enemy)), flat=delta.multiply(1,0,1); double along=flat.dot(direction(enemy)); return along>=0 && along<=reach && flat.subtract(direction(enemy).scale(along)).length()<=width && Math.abs(delta.y)<=1.6; }
    /**
     * Covers a 6-block radius (36 is 6 squared), minus a forward cone where the cosine to the
     * facing is at least 0.72, about 44 degrees either side. Points within 0.5 blocks of the
     * anchor count whatever their direction.
     */
    public static boolean inBell(VeilEnemy enemy, Vec3 pos){ Vec3 delta=pos.subtract(anchor(enemy)), flat=delta.multiply(1,0,1); return flat.lengthSqr()<=36 && Math.abs(delta.y)<=1.6 && (flat.lengthSqr()<.25 || flat.normalize().dot(direction(enemy))<.72); }
    /**
     * The guardian draws 28 points on the 6-block ring, skipping the forward cone that inBell
     * leaves out. Other kinds draw two rows along the sides of their corridor, offset by the
     * perpendicular (-z, x), spaced 0.65 apart from 0.5 blocks out to the kind's reach.
     */
    private static void warning(ServerLevel level, VeilEnemy enemy){ Vec3 center=anchor(enemy), facing=direction(enemy); if(enemy.kind==EnemyKind.RELIQUARY_GUARDIAN) for(int i=0;i<28;i++){ double angle=Math.PI*2*i/28.0; Vec3 unit=new Vec3(Math.cos(angle),0,Math.sin(angle)); if(unit.dot(facing)>=.72) continue; level.sendParticles(ParticleTypes.END_ROD,center.x+unit.x*6,center.y+.15,center.z+unit.z*6,1,0,0,0,0); } else for(double step=.5;step<=enemy.kind.reach;step+=.65) for(int side:new int[]{-1,1}){ double width=enemy.kind==EnemyKind.VEIL_HOUND?.85:.7; level.sendParticles(enemy.kind==EnemyKind.VEIL_HOUND?ParticleTypes.ASH:ParticleTypes.END_ROD,center.x+facing.x*step-facing.z*width*side,center.y+.2,center.z+facing.z*step+facing.x*width*side,1,0,0,0,0); } }
    /**
     * If the enemy has been pushed more than one block from its anchor, the strike does nothing at
     * all, effects included. Otherwise it damages at most four valid, visible players in
     * players-list order, inside the bell or a 12-block, 0.7-wide corridor.
     */
    private static void strike(ServerLevel level, VeilEnemy enemy){ Vec3 center=anchor(enemy); if(enemy.position().distanceToSqr(center)>1) return; int cap=4; for(ServerPlayer player:level.players()) if(cap>0 && valid(player,enemy) && enemy.hasLineOfSight(player) && (enemy.kind==EnemyKind.RELIQUARY_GUARDIAN ? inBell(enemy,player.position()) : inCorridor(enemy,player.position(),12.0,.7))){ damage(level,enemy,player); cap--; } warning(level, enemy); level.sendParticles(enemy.kind==EnemyKind.RELIQUARY_GUARDIAN?ParticleTypes.SONIC_BOOM:ParticleTypes.CRIT,center.x,center.y+1,center.z,1,0,0,0,0); level.playSound(null,enemy.blockPosition(),enemy.kind==EnemyKind.RELIQUARY_GUARDIAN?SoundEvents.BELL_RESONATE:SoundEvents.GLASS_BREAK,SoundSource.HOSTILE,.7F,.8F); }
    /**
     * Validity is checked again at hit time. A hit from a MIRROR_WRAITH that deals damage also
     * adds 3.0 occult strain and saves the state.
     */
    private static void damage(ServerLevel level, VeilEnemy enemy, ServerPlayer player){ if(valid(player,enemy) && player.hurtServer(level, level.damageSources().mobAttack(enemy), (float)enemy.kind.damage)){ level.sendParticles(ParticleTypes.CRIT,player.getX(),player.getY()+.8,player.getZ(),6,.2,.2,.2,.03); if(enemy.kind==EnemyKind.MIRROR_WRAITH){ OccultState state=OccultService.state(player); state.strain(3.0, OccultService.now(player)); OccultService.save(player,state); } } }
    /**
     * Lets outside code cancel only a wind-up; in any other phase it returns false and changes
     * nothing.
     */
    public static boolean interruptWindup(VeilEnemy enemy, long now){ if(enemy.phase()!=1) return false; recover(enemy,now); return true; }
    /**
     * Recovery length comes from the enemy kind and is counted from now.
     */
    private static void recover(VeilEnemy enemy, long now){ enemy.phase(3,now); enemy.getNavigation().stop(); enemy.getPersistentData().putLong("lotm_enemy_until",now+enemy.kind.recovery); }
    /**
     * A spot suits a kind only when every check passes, and a biome without a key passes an empty
     * id to habitat. The villager check uses a box reaching 48 blocks each way, not a sphere.
     */
    public static boolean site(ServerLevel level, BlockPos pos, EnemyKind kind){ String biome=level.getBiome(pos).unwrapKey().map(key->key.identifier().toString()).orElse(""); return kind.habitat(biome, level.getOverworldClockTime()) && WorldService.safeEmptySurface(level,pos) && !LandmarkEcology.quiet(level,pos) && !level.isVillage(pos) && level.getEntitiesOfClass(Villager.class,new AABB(pos).inflate(48),LivingEntity::isAlive).isEmpty() && !WorldState.get(level).touchedChunks.contains(ChunkPos.containing(pos).pack()); }
    /**
     * Fires once every PERIOD ticks of game time, only in the overworld and never on peaceful.
     */
    @SubscribeEvent public static void worldTick(LevelTickEvent.Post event){ if(event.getLevel() instanceof ServerLevel level && level.dimension()==Level.OVERWORLD && level.getDifficulty()!=Difficulty.PEACEFUL && level.getGameTime()%PERIOD==0) spawnCycle(level); }
    /**
     * Takes at most four regions holding a non-creative, non-spectator player, each represented by
     * the first such player listed. A region at REGION_CAP or on cooldown is skipped. Otherwise
     * its cooldown of 1200 divided by the Crimson Moon multiplier is set first, so the following
     * 45% spawn chance uses it up even when it fails. Up to twelve surface points 32 to 64 blocks
     * away, inside the same region and 24 or more blocks from every player, are tried. Kinds are
     * chosen by weight: with weights 3 and 1, rolls 0 to 2 pick the first and 3 the second.
     */
    public static void spawnCycle(ServerLevel level){ if(level.dimension()!=Level.OVERWORLD || level.getDifficulty()==Difficulty.PEACEFUL || !level.getGameRules().get(GameRules.SPAWN_MOBS)) return; State state=State.get(level); HashMap<Long,Integer> counts=new HashMap<>(); int total=0; for(Entity ent:level.getAllEntities()) if(ent instanceof VeilEnemy enemy && enemy.isAlive()){ total++; counts.merge(WorldRules.region(enemy.blockPosition().getX(),enemy.blockPosition().getZ()),1,Integer::sum); } if(total>=GLOBAL_CAP) return; LinkedHashMap<Long,ServerPlayer> regions=new LinkedHashMap<>(); for(ServerPlayer player:level.players()) if(player.isAlive()&&!player.isCreative()&&!player.isSpectator()) regions.putIfAbsent(WorldRules.region(player.blockPosition().getX(),player.blockPosition().getZ()),player); int budget=4; for(var entry:regions.entrySet()){ if(budget--<=0||total>=GLOBAL_CAP)break; long region=entry.getKey(), now=level.getGameTime(); if(counts.getOrDefault(region,0)>=REGION_CAP || state.next.getOrDefault(region,0L)>now) continue; state.next.put(region, now+1200/CrimsonMoon.hostileMultiplier(level)); state.setDirty(); ServerPlayer player=entry.getValue(); var random=level.getRandom(); if(random.nextFloat()>.45F) continue; for(int attempt=0;attempt<12;attempt++){ double angle=random.nextDouble()*Math.PI*2, distance=32+random.nextDouble()*32; int x=(int)Math.floor(player.getX()+Math.cos(angle)*distance), z=(int)Math.floor(player.getZ()+Math.sin(angle)*distance); if(!level.hasChunk(Math.floorDiv(x,16),Math.floorDiv(z,16))||WorldRules.region(x,z)!=region) continue; BlockPos pos=level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,new BlockPos(x,0,z)); if(level.players().stream().anyMatch(other->other.distanceToSqr(Vec3.atCenterOf(pos))<24*24) || !WorldService.mayUse(player,pos)) continue; List<EnemyKind> choices=Arrays.stream(EnemyKind.values()).filter(kind->site(level,pos,kind)).toList(); int sum=choices.stream().mapToInt(kind->kind.weight).sum(); if(sum==0) continue; int roll=random.nextInt(sum); EnemyKind selected=choices.getFirst(); for(EnemyKind choice:choices){ roll-=choice.weight; if(roll<0){ selected=choice; break; } } VeilEnemy actor=EnemyContent.ENEMIES.get(selected.id).get().create(level, EntitySpawnReason.EVENT); if(actor==null) continue; actor.snapTo(x+.5,pos.getY(),z+.5,random.nextFloat()*360,0); if(!level.noCollision(actor,actor.getBoundingBox())){ actor.discard(); continue; } if(level.addFreshEntity(actor)){ counts.merge(region,1,Integer::sum); total++; break; } } }
        // Entries whose cooldown ended more than 24,000 ticks ago are pruned, but only once the
        // map holds over 2048 regions.
        if(state.next.size()>2048){ state.next.entrySet().removeIf(entry->entry.getValue()+24_000L<level.getGameTime()); state.setDirty(); } }
    /**
     * Vanilla drops are always cleared. Replacements come only from a player kill outside creative
     * or spectator with mobDrops on, and only once per enemy through the lotm_enemy_loot flag.
     * Pennies are 4 plus the UUID hash mod 5, so 4 to 8, or 8 to 12 for the guardian. The material
     * roll keeps the low 16 bits of WorldRules.mix over the UUID halves and 140, divided by 65536
     * into [0, 1), and compares it to a chance that depends on looting.
     */
    @SubscribeEvent public static void drops(LivingDropsEvent event){ if(event.getEntity() instanceof VeilEnemy enemy && enemy.level() instanceof ServerLevel level){ event.getDrops().clear(); if(!(event.getSource().getEntity() instanceof ServerPlayer player) || player.isCreative() || player.isSpectator() || !WorldService.mayUse(player,enemy.blockPosition()) || !level.getGameRules().get(GameRules.MOB_DROPS)) return; CompoundTag tag=enemy.getPersistentData(); if(tag.getBooleanOr("lotm_enemy_loot",false)) return; tag.putBoolean("lotm_enemy_loot",true); int looting=EnchantmentHelper.getEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING),player); int pennies=4+Math.floorMod(enemy.getUUID().hashCode(),5)+(enemy.kind==EnemyKind.RELIQUARY_GUARDIAN?4:0); event.getDrops().add(new ItemEntity(level,enemy.getX(),enemy.getY(),enemy.getZ(),new ItemStack(BrokerContent.PENNY.get(),pennies))); double roll=(WorldRules.mix(enemy.getUUID().getMostSignificantBits(),enemy.getUUID().getLeastSignificantBits(),140L)&0xFFFFL)/65536D; if(roll<WorldRules.deathChance(looting)) event.getDrops().add(new ItemEntity(level,enemy.getX(),enemy.getY(),enemy.getZ(),new ItemStack(LotmMod.item(enemy.kind.material)))); } }
    /**
     * Holds only static members and is never instantiated.
     */
    private EnemyEncounters(){}
}
