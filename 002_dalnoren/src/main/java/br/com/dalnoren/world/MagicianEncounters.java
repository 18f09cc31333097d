/*
 * Runs two hostile specimen creatures, a slow treant and a leaping panther, that guard three
 * reagent outputs. spawn places one only where biome, time of day and surroundings suit it, and
 * configure writes its whole state into the mob's persistent data. joined registers it in LOADED,
 * and tick then drives a loop per mob: approach, wind-up, attack, then recovery. Players can cut a
 * root lane during the treant's wind-up, and three separate exposed recoveries make a mob
 * contained so extraction can start. Killing a specimen sends its drop through drops instead of
 * normal loot. LOADED and ROOTED are static maps shared by the event handlers and tick.
 */
package br.com.dalnoren.world;

import br.com.dalnoren.L10n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class MagicianEncounters {
    /**
     * Reagent ids used as extraction outputs. ROOT and SAP come from the treant, FLUID from the
     * panther.
     */
    public static final String ROOT = "reagent_raiz_verdadeira_de_treant_do_nevoeiro";
    public static final String SAP = "reagent_suco_de_treant_do_nevoeiro";
    public static final String FLUID = "reagent_fluido_espinhal_de_pantera_negra_de_padrao_escuro";
    /**
     * Biome ids compared as strings with the key from level.getBiome. dark_forest appears in both
     * sets, so both species may appear there.
     */
    public static final Set<String> TREANT_BIOMES = Set.of("minecraft:dark_forest", "minecraft:old_growth_birch_forest");
    public static final Set<String> PANTHER_BIOMES = Set.of("minecraft:jungle", "minecraft:sparse_jungle", "minecraft:dark_forest");
    /**
     * Per-level set of specimen UUIDs that tick visits. Keys are weak, so an unloaded level can be
     * garbage collected. Entries are not removed when a mob leaves; tick drops them when the
     * lookup fails.
     */
    private static final Map<ServerLevel, Set<UUID>> LOADED = new WeakHashMap<>();
    /**
     * Player UUID mapped to the game tick when the root snare ends. It is read by tick and cleared
     * by releaseRoot.
     */
    private static final Map<UUID, Long> ROOTED = new HashMap<>();
    /**
     * A fixed id lets rootAttack replace the snare modifier instead of stacking a second one, and
     * lets releaseRoot remove it again.
     */
    private static final Identifier ROOT_SNARE = Identifier.fromNamespaceAndPath("lotm", "treant_root_snare");
    /**
     * releaseRoot undoes all three parts of a snare: the tag, the ROOTED entry and the speed
     * modifier. It runs on login, logout, dimension change and respawn, so a snare cannot outlive
     * the session or follow the player elsewhere.
     */
    private static void releaseRoot(ServerPlayer p){p.removeTag("lotm_weak_root"); ROOTED.remove(p.getUUID()); AttributeInstance speed=p.getAttribute(Attributes.MOVEMENT_SPEED); if(speed!=null)speed.removeModifier(ROOT_SNARE);}    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p)releaseRoot(p);}    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p)releaseRoot(p);}    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p)releaseRoot(p);}    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e){if(e.getEntity() instanceof ServerPlayer p)releaseRoot(p);}
    /**
     * species maps FLUID to the panther and any other string, even one that is not an ingredient,
     * to the treant. This is why configure checks ingredient(output) before it compares species.
     */
    public static boolean ingredient(String id){return ROOT.equals(id)||SAP.equals(id)||FLUID.equals(id);} public static String species(String id){return FLUID.equals(id)?"dark_pattern_panther":"fog_treant";}
    /**
     * isSpecimen requires both a Mob and one of the two species tags. treant checks only the tag.
     * habitats returns the treant biomes for any id other than FLUID.
     */
    public static boolean isSpecimen(Entity e){String id=e.getPersistentData().getStringOr("lotm_magician_species",""); return e instanceof Mob&&(id.equals("fog_treant")||id.equals("dark_pattern_panther"));} static boolean treant(Entity e){return e.getPersistentData().getStringOr("lotm_magician_species","").equals("fog_treant");} public static Set<String> habitats(String ingredient){return FLUID.equals(ingredient)?PANTHER_BIOMES:TREANT_BIOMES;}
    /**
     * Any extraction still held under this UUID is cancelled when a specimen enters a server
     * level, for example after its chunk reloads. The mob is then added to the level's set so tick
     * starts driving it.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent e){if(e.getLevel() instanceof ServerLevel level&&isSpecimen(e.getEntity())){SpecimenExtraction.cancel(e.getEntity().getUUID());LOADED.computeIfAbsent(level,k->new HashSet<>()).add(e.getEntity().getUUID());}}
    /**
     * Only the extraction is cancelled here. The LOADED entry stays until tick fails to find the
     * mob.
     */
    @SubscribeEvent public static void left(EntityLeaveLevelEvent e){if(isSpecimen(e.getEntity()))SpecimenExtraction.cancel(e.getEntity().getUUID());}

    /**
     * clear requires a loaded chunk, WorldService.safeEmptySurface and air two blocks up. A treant
     * spot also needs leaves 3 to 10 blocks above and a log in a ring around it, with x²+z²
     * between 4 and 100 and 0 to 5 blocks up. For example, offset (3,·,4) gives 25 and counts,
     * while (1,·,1) gives 2 and is skipped as too close.
     */
    private static boolean clear(ServerLevel level, BlockPos p){return level.hasChunkAt(p)&&WorldService.safeEmptySurface(level,p)&&level.getBlockState(p.above(2)).isAir();} static boolean microhabitat(ServerLevel level,BlockPos pos,String species){if(!clear(level,pos))return false; if(species.equals("fog_treant")){boolean cover=false,log=false; for(int y=3;y<=10;y++)if(level.hasChunkAt(pos.above(y))&&level.getBlockState(pos.above(y)).is(BlockTags.LEAVES)){cover=true;break;} if(!cover)return false; for(int x=-10;x<=10&&!log;x++)for(int z=-10;z<=10&&!log;z++){if(x*x+z*z<4||x*x+z*z>100)continue; for(int y=0;y<6;y++){BlockPos p=pos.offset(x,y,z); if(level.hasChunkAt(p)&&level.getBlockState(p).is(BlockTags.LOGS)){log=true;break;}}} return log;}
        // Panthers need a clear three-block lane in one of the four cardinal directions.
        for(int axis=0;axis<4;axis++){boolean lane=true; for(int i=1;i<=3;i++)if(!clear(level,pos.offset(axis==0?i:axis==1?-i:0,0,axis==2?i:axis==3?-i:0))){lane=false;break;} if(lane)return true;} return false;
    }

    /**
     * The ternary binds looser than &&, so the time window applies only to panthers. Treants need
     * just the biome. Clock time is reduced modulo 24000, so a clock of 37000 gives 13000, which
     * passes, while 23000 fails. Both species also need microhabitat.
     */
    public static boolean eligible(ServerLevel level,BlockPos pos,String species){String biome=level.getBiome(pos).unwrapKey().map(k->k.identifier().toString()).orElse(""); long time=Math.floorMod(level.getOverworldClockTime(),24000L); return(species.equals("fog_treant")?TREANT_BIOMES.contains(biome):PANTHER_BIOMES.contains(biome)&&time>=13000&&time<23000)&&microhabitat(level,pos,species);}
    /**
     * spawn uses EVENT as the spawn reason and gives the mob the expedition UUID when an
     * expedition is given, otherwise it uses NATURAL. It returns addFreshEntity's result.
     * configure turns vanilla AI off and sets health to 40 or 32 and armor to 3 or 1. It delays
     * the first attack 60 ticks and, for expeditions, locks owner and output, throwing if the
     * output is not that species' reagent. direction reads the stored attack vector, which is zero
     * if absent.
     */
    public static boolean spawn(ServerLevel level,BlockPos pos,ServerPlayer focus,String species,UUID expedition,int generation,String output){if(!Set.of("fog_treant","dark_pattern_panther").contains(species)||!eligible(level,pos,species)||!WorldService.spawnSafe(level,pos,focus)||!WorldService.populationRoom(level,pos))return false; EntitySpawnReason reason=expedition==null?EntitySpawnReason.NATURAL:EntitySpawnReason.EVENT; Mob mob=species.equals("fog_treant")?MobContent.FOG_TREANT.get().create(level,reason):MobContent.DARK_PATTERN_PANTHER.get().create(level,reason); if(mob==null)return false; if(expedition!=null)mob.setUUID(expedition); mob.snapTo(pos.getX()+0.5,pos.getY(),pos.getZ()+0.5,0,0); EventHooks.finalizeMobSpawn(mob,level,level.getCurrentDifficultyAt(pos),reason,null); configure(mob,level,pos,species,expedition==null?null:focus.getUUID(),generation,output); return level.addFreshEntity(mob);}    static void configure(Mob mob,ServerLevel level,BlockPos pos,String species,UUID owner,int generation,String output){boolean tree=species.equals("fog_treant");mob.setNoAi(true);mob.setPersistenceRequired();mob.setCustomName(L10n.component(tree?"Treant da Névoa":"Pantera Negra de Padrão Escuro"));mob.setCustomNameVisible(true);mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(tree?40:32);AttributeInstance armor=mob.getAttribute(Attributes.ARMOR);if(armor!=null)armor.setBaseValue(tree?3:1);mob.setHealth((float)(tree?40:32));CompoundTag t=mob.getPersistentData();t.putString("lotm_magician_species",species);t.putLong("lotm_spawn",level.getGameTime());t.putLong("lotm_origin",pos.asLong());t.putLong("lotm_region",WorldRules.region(pos.getX(),pos.getZ()));t.putLong("lotm_next_attack",level.getGameTime()+60L);if(owner!=null){if(!ingredient(output)||!species(output).equals(species))throw new IllegalArgumentException("Wrong expedition output");mob.addTag("lotm_contract_actor");t.putBoolean("lotm_drop_contract",true);t.putString("lotm_expedition_owner",owner.toString());t.putInt("lotm_expedition_generation",generation);t.putString("lotm_reserved_output",output);} } private static Vec3 direction(Mob m){CompoundTag t=m.getPersistentData(); return new Vec3(t.getDoubleOr("lotm_attack_x",0),0,t.getDoubleOr("lotm_attack_z",0));}
    // Lanes fan out from the attack direction at -0.4, 0 and +0.4 radians; rootLane returns the lane a point lies on, or -1.
    private static Vec3 attackOrigin(Mob m){CompoundTag t=m.getPersistentData();return new Vec3(t.getDoubleOr("lotm_attack_origin_x",m.getX()),t.getDoubleOr("lotm_attack_origin_y",m.getY()),t.getDoubleOr("lotm_attack_origin_z",m.getZ()));} private static Vec3 laneDirection(Mob m,int lane){Vec3 d=direction(m);double a=(lane-1)*0.4,c=Math.cos(a),s=Math.sin(a);return new Vec3(d.x()*c-d.z()*s,0,d.x()*s+d.z()*c);} static int rootLane(Mob m,Vec3 point){Vec3 v=point.subtract(attackOrigin(m));if(Math.abs(v.y())>2)return -1;for(int lane=0;lane<3;lane++){Vec3 d=laneDirection(m,lane);double dot=v.dot(d);if(dot>=0.5&&dot<=7&&v.subtract(d.scale(dot)).horizontalDistanceSqr()<0.65*0.65)return lane;}return -1;}
    /**
     * Draws 7 crit particles per lane, one block apart, 0.12 above the origin height. The cut lane
     * is skipped, so players can see which line is now harmless.
     */
    private static void lines(ServerLevel level,Mob m){for(int lane=0;lane<3;lane++){if(m.getPersistentData().getIntOr("lotm_cut_lane",-1)==lane)continue;for(int s=1;s<=7;s++){Vec3 p=attackOrigin(m).add(laneDirection(m,lane).scale(s)).add(0,0.12,0);level.sendParticles(ParticleTypes.CRIT,p.x(),p.y(),p.z(),1,0,0.05,0,0);}}}
    /**
     * While the snare is active, horizontal velocity is multiplied by 0.15 every tick, on top of
     * the speed modifier. Once the deadline passes, or the player dies or loses the tag,
     * releaseRoot clears everything at once.
     */
    static void tick(ServerLevel level){long now=level.getGameTime();for(ServerPlayer p:level.players()){Long until=ROOTED.get(p.getUUID());if(until==null)continue;if(until>now&&p.isAlive()&&p.entityTags().contains("lotm_weak_root")){Vec3 d=p.getDeltaMovement();p.setDeltaMovement(d.x()*0.15,d.y(),d.z()*0.15);}else releaseRoot(p);}
        // The loop runs over a copy so ids can be removed during it. A mob that is missing, dead
        // or now in another level is dropped and its extraction cancelled. Spent mobs are
        // discarded only more than 1200 ticks after lotm_resolved_at with no player within 32
        // blocks. If that key is missing, the default of now keeps the gap at zero.
        Set<UUID> ids=LOADED.computeIfAbsent(level,k->new HashSet<>());for(UUID id:new ArrayList<>(ids)){Entity actor=level.getEntityInAnyDimension(id);if(!(actor instanceof Mob mob)||!mob.isAlive()||mob.level()!=level){ids.remove(id);SpecimenExtraction.cancel(id);continue;}CompoundTag t=mob.getPersistentData();boolean tree=treant(mob);SpecimenCustody.releaseAbandoned(level,mob,now);if(t.getBooleanOr("lotm_spent",false)){SpecimenExtraction.cancel(id);if(now-t.getLongOr("lotm_resolved_at",now)>1200&&level.getNearestPlayer(mob,32)==null)mob.discard();continue;}
            // A contained mob is frozen horizontally but keeps gravity, and only its extraction
            // advances.
            if(t.getBooleanOr("lotm_contained",false)){mob.setDeltaMovement(0,mob.getDeltaMovement().y(),0);SpecimenExtraction.tick(level,mob,now);continue;}
            // Too far from the spawn point or outside its region: cancel any attack and walk back home.
            BlockPos origin=BlockPos.of(t.getLongOr("lotm_origin",mob.blockPosition().asLong()));if(mob.distanceToSqr(Vec3.atCenterOf(origin))>48*48||WorldRules.region(mob.blockPosition().getX(),mob.blockPosition().getZ())!=t.getLongOr("lotm_region",0)){t.putLong("lotm_windup_end",0);t.putLong("lotm_attack_end",0);Vec3 home=Vec3.atCenterOf(origin).subtract(mob.position()).normalize().scale(tree?0.09:0.22);if(level.hasChunkAt(BlockPos.containing(mob.position().add(home))))mob.setDeltaMovement(home);continue;}
            // No action happens for 60 ticks after spawn or while lotm_clown_restore_ai is set.
            // During the wind-up the mob holds still. When it ends, the treant strikes every lane
            // and recovers as exposed. The panther leaps for up to 24 ticks at 0.352 blocks per
            // tick horizontally plus a 0.24 upward push.
            if(now-t.getLongOr("lotm_spawn",now)<60||t.contains("lotm_clown_restore_ai"))continue;if(!tree&&t.getLongOr("lotm_attack_end",0)>0){pantherAttack(level,mob,now);continue;}long windup=t.getLongOr("lotm_windup_end",0);if(windup>0){mob.setDeltaMovement(0,mob.getDeltaMovement().y(),0);if(tree&&now%4==0)lines(level,mob);if(now>=windup){t.putLong("lotm_windup_end",0);if(tree){rootAttack(level,mob,now);recover(mob,now,true);}else{t.putLong("lotm_attack_end",now+24);mob.setDeltaMovement(direction(mob).scale(0.352).add(0,0.24,0));}}continue;}
            // The target is the nearest living survival player within 16 blocks in sight, who may
            // fight the mob and may use both positions. dir keeps only the horizontal part,
            // normalised.
            if(t.getLongOr("lotm_recovery_until",0)>now){mob.setDeltaMovement(0,mob.getDeltaMovement().y(),0);continue;}ServerPlayer target=null;for(ServerPlayer near:level.players()){if(!near.isAlive()||near.isCreative()||near.isSpectator()||near.distanceToSqr(mob)>16*16||!mob.hasLineOfSight(near)||!SpecimenCustody.ownerMayFight(near,mob)||!WorldService.mayUse(near,mob.blockPosition())||!WorldService.mayUse(near,near.blockPosition()))continue;if(target==null||near.distanceToSqr(mob)<target.distanceToSqr(mob))target=near;}if(target==null)continue;mob.setTarget(target);Vec3 to=target.position().subtract(mob.position());Vec3 dir=new Vec3(to.x(),0,to.z()).normalize();
            // The treant's 7 matches the far end of a root lane in rootLane. The panther's 8
            // matches the leap distance cap in pantherAttack.
            int range=tree?7:8;
            // The range test uses the full 3D offset. The mob steps toward the target only when
            // the block one step ahead passes clear, so it stops rather than walking off edges or
            // into walls.
            if(to.lengthSqr()>range*range){BlockPos ahead=BlockPos.containing(mob.position().add(dir));if(clear(level,ahead))mob.setDeltaMovement(dir.scale(tree?0.09:0.22).add(0,mob.getDeltaMovement().y(),0));continue;}
            // Attack direction and origin are frozen here, so dodging out of the announced line
            // works even if the target moves. lotm_window grows once per attack; contain uses it
            // to count each recovery only once. The cut lane and hit flag are reset for the new
            // attack, and the wind-up lasts 28 or 24 ticks.
            if(now<t.getLongOr("lotm_next_attack",0))continue;t.putDouble("lotm_attack_x",dir.x());t.putDouble("lotm_attack_z",dir.z());t.putDouble("lotm_attack_origin_x",mob.getX());t.putDouble("lotm_attack_origin_y",mob.getY());t.putDouble("lotm_attack_origin_z",mob.getZ());t.putLong("lotm_windup_end",now+(tree?28:24));t.putLong("lotm_window",t.getLongOr("lotm_window",0)+1);t.putInt("lotm_cut_lane",-1);t.putBoolean("lotm_attack_hit",false);level.playSound(null,mob.blockPosition(),SoundEvents.GOAT_PREPARE_RAM,SoundSource.HOSTILE,1,tree?0.6F:1.4F);level.sendParticles(ParticleTypes.CRIT,mob.getX(),mob.getY()+.5,mob.getZ(),10,.5,.5,.5,.01);target.sendSystemMessage(L10n.component(tree?"Treant: três linhas de raízes, 1,4 s! Corte uma com machado/tesoura ou saia do desenho.":"Pantera agachada: salto em 1,2 s! Saia da direção anunciada; errar expõe o flanco."),true);}}
    /**
     * Each qualifying player standing on an uncut lane takes 4 damage. rootLane tests lanes 0, 1,
     * 2 in order. A player 3 blocks straight ahead gives dot 3 with no sideways offset on lane 1.
     * On lane 0 the offset is about 3·sin 0.4 ≈ 1.17, which exceeds 0.65. The snare applies only
     * if the damage landed and lotm_root_immunity has expired. It lasts 40 ticks, then gives 200
     * ticks of immunity, and the -0.85 total multiplier leaves 15% speed.
     */
    static void rootAttack(ServerLevel level,Mob mob,long now){if(level.getDifficulty()==Difficulty.PEACEFUL)return;CompoundTag t=mob.getPersistentData();for(ServerPlayer p:level.players())if(p.isAlive()&&!p.isCreative()&&!p.isSpectator()&&SpecimenCustody.ownerMayFight(p,mob)&&WorldService.mayUse(p,mob.blockPosition())&&WorldService.mayUse(p,p.blockPosition())&&mob.hasLineOfSight(p)){int lane=rootLane(mob,p.position());if(lane<0||lane==t.getIntOr("lotm_cut_lane",-1))continue;float before=p.getHealth();p.hurtServer(level,level.damageSources().mobAttack(mob),4);if(p.getHealth()<before&&p.getPersistentData().getLongOr("lotm_root_immunity",0)<=now){p.addTag("lotm_weak_root");ROOTED.put(p.getUUID(),now+40);p.getPersistentData().putLong("lotm_root_immunity",now+200);AttributeInstance speed=p.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null)speed.addOrUpdateTransientModifier(new AttributeModifier(ROOT_SNARE,-0.85,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));}}}
    /**
     * The leap ends when time runs out, after 8 blocks, or when the cell 0.6 ahead is unloaded,
     * blocked at feet or head, or lacks a solid floor. The last step is trimmed, so 7.8 travelled
     * gives a speed of 0.2. At most one player within 1.5 blocks is hit per leap, and a leap with
     * no hit leaves the panther exposed.
     */
    private static void pantherAttack(ServerLevel level,Mob mob,long now){CompoundTag t=mob.getPersistentData();Vec3 dir=direction(mob);double traveled=mob.position().subtract(attackOrigin(mob)).horizontalDistance();BlockPos ahead=BlockPos.containing(mob.position().add(dir.scale(.6)));if(now>=t.getLongOr("lotm_attack_end",0)||traveled>=8||!level.hasChunkAt(ahead)||!level.getBlockState(ahead).isAir()||!level.getBlockState(ahead.above()).isAir()||!level.getBlockState(ahead.below()).isSolidRender()){recover(mob,now,!t.getBooleanOr("lotm_attack_hit",false));return;}mob.setDeltaMovement(dir.scale(Math.min(.352,8-traveled)).add(0,mob.getDeltaMovement().y(),0));if(!t.getBooleanOr("lotm_attack_hit",false)&&level.getDifficulty()!=Difficulty.PEACEFUL)for(ServerPlayer p:level.players())if(p.isAlive()&&!p.isCreative()&&!p.isSpectator()&&mob.distanceToSqr(p)<1.5*1.5&&SpecimenCustody.ownerMayFight(p,mob)&&mob.hasLineOfSight(p)&&WorldService.mayUse(p,mob.blockPosition())&&WorldService.mayUse(p,p.blockPosition())){p.hurtServer(level,level.damageSources().mobAttack(mob),4);t.putBoolean("lotm_attack_hit",true);break;}}
    /**
     * Recovery holds the mob for 64 ticks, and the next attack waits 120 ticks. A contain attempt
     * must land inside those 64 ticks while lotm_exposed is true.
     */
    static void recover(Mob mob,long now,boolean exposed){CompoundTag t=mob.getPersistentData();t.putLong("lotm_attack_end",0);t.putLong("lotm_recovery_until",now+64);t.putLong("lotm_next_attack",now+120);t.putBoolean("lotm_exposed",exposed);mob.setDeltaMovement(0,mob.getDeltaMovement().y(),0);}
    /**
     * A cut is accepted only during the wind-up and only once per attack. It needs an axe or
     * shears, a clicked block within 4 blocks, and a point on the top face of that block lying on
     * a lane. The ray from the eye must either miss or first hit that very block.
     * lotm_root_open_until is set 80 ticks ahead; it is not read in this class.
     */
    static boolean cutRoot(ServerPlayer p,Mob mob,BlockPos pos){if(!p.isAlive()||p.isCreative()||p.isSpectator()||!SpecimenCustody.ownerMayFight(p,mob)||!treant(mob)||!(p.getMainHandItem().is(ItemTags.AXES)||p.getMainHandItem().is(Items.SHEARS))||p.distanceToSqr(Vec3.atCenterOf(pos))>16||!WorldService.mayUse(p,pos)||!WorldService.mayUse(p,mob.blockPosition()))return false;CompoundTag t=mob.getPersistentData();long now=p.level().getGameTime();if(t.getLongOr("lotm_windup_end",0)<=now||t.getIntOr("lotm_cut_lane",-1)>=0)return false;Vec3 point=Vec3.atCenterOf(pos).add(0,.5,0);int lane=rootLane(mob,point);if(lane<0)return false;BlockHitResult sight=p.level().clip(new ClipContext(p.getEyePosition(),point,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));if(sight.getType()!=HitResult.Type.MISS&&!sight.getBlockPos().equals(pos))return false;t.putInt("lotm_cut_lane",lane);t.putLong("lotm_root_open_until",now+80);p.sendSystemMessage(L10n.component("Raiz cortada: esta linha é segura durante o ataque e por 4 s."),true);return true;}
    /**
     * Only main-hand clicks count, and specimens within 9 blocks of the player's box are tried in
     * turn. The first successful cut cancels the vanilla block interaction with SUCCESS, so the
     * click does nothing else.
     */
    @SubscribeEvent public static void rootInteraction(PlayerInteractEvent.RightClickBlock e){if(e.getHand()!=InteractionHand.MAIN_HAND||!(e.getEntity() instanceof ServerPlayer p))return;for(Mob mob:p.level().getEntitiesOfClass(Mob.class,p.getBoundingBox().inflate(9),MagicianEncounters::isSpecimen))if(cutRoot(p,mob,e.getPos())){e.setCanceled(true);e.setCancellationResult(InteractionResult.SUCCESS);return;}}

    /**
     * The tool test reads as (treant and axe) or shears, so a panther accepts only shears. Once
     * contained, the tool picks the output: axe gives ROOT and shears give SAP on a treant, while
     * a panther gives FLUID. The output must match any reservation before extraction begins.
     * Before that, each exposed recovery with a new window number adds one step. The first
     * counting player becomes the owner, and three steps from three separate attacks contain the
     * mob.
     */
    static void contain(ServerPlayer p,Entity entity){if(!(entity instanceof Mob mob)||!(p.level() instanceof ServerLevel level)||!p.isAlive()||p.isCreative()||p.isSpectator()||p.distanceToSqr(mob)>16||!p.hasLineOfSight(mob)||!WorldService.mayUse(p,mob.blockPosition()))return;CompoundTag t=mob.getPersistentData();boolean axe=p.getMainHandItem().is(ItemTags.AXES),shears=p.getMainHandItem().is(Items.SHEARS);if(!(treant(mob)&&axe||shears)){p.sendSystemMessage(L10n.component(treant(mob)?"Use machado para raiz ou tesoura para suco; um único material por Treant.":"Use tesoura no flanco durante a recuperação após um salto errado."),true);return;}if(t.getBooleanOr("lotm_spent",false))return;String owner=t.getStringOr("lotm_contain_owner","");if(!owner.isEmpty()&&!owner.equals(p.getUUID().toString())||t.getBooleanOr("lotm_drop_contract",false)&&!t.getStringOr("lotm_expedition_owner","").equals(p.getUUID().toString())){p.sendSystemMessage(L10n.component("Espécime reservado para outra pessoa."),true);return;}if(t.getBooleanOr("lotm_contained",false)){String output=treant(mob)?axe?ROOT:SAP:FLUID,reserved=t.getStringOr("lotm_reserved_output","");if(!reserved.isEmpty()&&!reserved.equals(output)){p.sendSystemMessage(L10n.component(reserved.equals(ROOT)?"Esta expedição reserva a raiz: selecione com machado.":"Esta expedição reserva líquido: selecione com tesoura."),true);return;}SpecimenExtraction.begin(p,mob,output,output.equals(ROOT));return;}long w=t.getLongOr("lotm_window",0);if(!t.getBooleanOr("lotm_exposed",false)||t.getLongOr("lotm_recovery_until",0)<=level.getGameTime()||w<=0||w==t.getLongOr("lotm_last_contain_window",-1)){p.sendSystemMessage(L10n.component("Espere uma nova recuperação exposta. Cada ataque conta uma vez."),true);return;}t.putString("lotm_contain_owner",p.getUUID().toString());t.putLong("lotm_last_contain_window",w);int steps=Math.min(3,t.getIntOr("lotm_contain_steps",0)+1);t.putInt("lotm_contain_steps",steps);p.sendSystemMessage(L10n.component("Contenção: "+steps+" / 3 recuperações distintas."),true);if(steps>=3){t.putBoolean("lotm_contained",true);t.putLong("lotm_windup_end",0);t.putLong("lotm_attack_end",0);mob.setDeltaMovement(Vec3.ZERO);p.sendSystemMessage(L10n.component("Contido! Escolha a porção com a ferramenta e interaja de novo para extrair por 3 s."),true);}}
    /**
     * Vanilla drops are always cleared for specimens, and nothing is given when the mob-drops rule
     * is off or the killer is not an eligible player. A contract mob pays only its owner, always
     * with count 1. Otherwise the count is 1 with probability deathChance(looting), else 0, and
     * claim still runs with 0. The Random is seeded from the mob's UUID, so the same treant always
     * rolls the same ROOT or SAP choice.
     */
    @SubscribeEvent public static void drops(LivingDropsEvent e){if(!isSpecimen(e.getEntity())||!(e.getEntity().level() instanceof ServerLevel level))return;e.getDrops().clear();if(!level.getGameRules().get(GameRules.MOB_DROPS))return;if(!(e.getSource().getEntity()instanceof ServerPlayer p)||p.isCreative()||p.isSpectator()||!WorldService.mayUse(p,e.getEntity().blockPosition()))return;LivingEntity mob=e.getEntity();CompoundTag t=mob.getPersistentData();if(t.getBooleanOr("lotm_drop_contract",false)&&!t.getStringOr("lotm_expedition_owner","").equals(p.getUUID().toString()))return;int looting=EnchantmentHelper.getEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.LOOTING),p);Random random=new Random(WorldRules.mix(mob.getUUID().getMostSignificantBits(),mob.getUUID().getLeastSignificantBits(),0));String output=t.getStringOr("lotm_reserved_output","");if(output.isEmpty())output=treant(mob)?random.nextBoolean()?ROOT:SAP:FLUID;int count=!t.getBooleanOr("lotm_drop_contract",false)&&!(random.nextDouble()<WorldRules.deathChance(looting))?0:1;WorldService.claim(level,"specimen:"+mob.getUUID(),p,output,count,6);}
}
