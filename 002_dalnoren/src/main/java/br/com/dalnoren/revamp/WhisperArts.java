/*
 * Runs four player skills, whose ids are listed by ids(), that read hidden facts from creatures,
 * resource nodes and potion altars. Each player has one lazily created State in a weak map. cast()
 * starts or toggles a skill, secondary() changes its options, and tick() must be called every tick
 * to charge upkeep, advance listening stages, finish prayers and check wards. A listened-to target
 * is held as a Source with a SHA-256 fingerprint of what can be seen of it, and any change to that
 * fingerprint ends the session. Event handlers interrupt work on damage, let attacks break wards,
 * and discard this class's display entities when they load from disk.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.ExplorationJournal;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.ResourceBlock;
import br.com.dalnoren.world.ResourceEntity;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionSourceBlock;
import br.com.dalnoren.world.expansion.ExpansionSourceEntity;
import br.com.dalnoren.world.expansion.ExpansionState;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * All members are static, and all per-player data lives in STATES and KNOWN.
 */
public final class WhisperArts {
    /**
     * Persistent-data tag placed on every display and interaction entity spawned here, so that
     * loaded() can recognise them.
     */
    private static final String VISUAL = "lotm_whisper_visual";
    /**
     * kind is 0 for a resource or expansion node, 1 for a potion altar and 2 for a living entity;
     * entity is set only for kind 2 and block only for kinds 0 and 1. risk is 1 or 2 and scales
     * the strain of each clue.
     */
    private record Source(String identity, String fingerprint, UUID entity, BlockPos block, int kind, String material, Catalog.Recipe recipe, double risk) {}
    /**
     * until is the tick at which the prayer completes, 100 ticks after it starts. mode 0 builds a
     * ward and mode 1 searches for the sample material. origin is compared by identity to notice
     * when the altar block entity has been replaced.
     */
    private record Prayer(BlockPos altar, String book, int mode, String sample, long until, PotionAltarEntity origin) {}
    private static final class Listening {
        /**
         * paid is the last tick upkeep was charged, stage is the highest stage revealed so far,
         * and beat counts stage advances for snapshot(); seal may be null if the display could not
         * be spawned.
         */
        final Source source; final int depth; final long began; long paid; int stage; int beat; Display.ItemDisplay seal;
        /**
         * began and paid both start at the current tick, so the first upkeep charge comes 20 ticks
         * in.
         */
        Listening(ServerPlayer p, Source source, int depth){this.source=source;this.depth=depth;began=paid=RevampSupport.now(p);seal=visual(p,"ear",point(p,source),.55f);}
    }
    private static final class Ward {
        /**
         * until is fixed at 1200 ticks after creation; handle is the interaction entity that hit()
         * looks for when an attack lands.
         */
        final BlockPos altar; final PotionAltarEntity origin; final long until; final Interaction handle; final Display.ItemDisplay seal;
        /**
         * Both entities have their other visual tag replaced with VISUAL, so this class's loaded()
         * handler discards them after a reload. finishPrayer() throws the ward away if either
         * entity is null.
         */
        Ward(ServerPlayer p, BlockPos altar){this.altar=altar;origin=(PotionAltarEntity)p.level().getBlockEntity(altar);until=RevampSupport.now(p)+1200;Vec3 at=Vec3.atCenterOf(altar).add(0,.8,0);handle=NightmareVisuals.handle(p,at.add(0,-.2,0),.5f,.5f);if(handle!=null){handle.getPersistentData().remove("lotm_night_visual");handle.getPersistentData().putBoolean(VISUAL,true);}seal=visual(p,"focus",at,.6f);}void remove(){WhisperArts.remove(handle);WhisperArts.remove(seal);}
    }
    private static final class State {
        /**
         * depth cycles 1 to 3 and prayerMode between 0 and 1 through secondary(); sealedUntil
         * blocks new casts until that tick; observed and guidance keep the last source read and
         * the last position pointed to.
         */
        final RevampRuntime.Context context; boolean sense; long sensePaid; long sealedUntil; int depth=1; int prayerMode; Listening listening; Prayer prayer; Ward ward; Source observed; BlockPos guidance;
        /**
         * The captured context is checked by state() and tick(), and the State is discarded once
         * it stops matching the player.
         */
        State(ServerPlayer p){context=RevampRuntime.Context.capture(p);}
    }
    /**
     * Weak keys mean an entry does not keep a disconnected player object reachable.
     */
    private static final Map<ServerPlayer,State> STATES=new WeakHashMap<>();
    /**
     * Per-player cache of materials already counted as known; it only grows until clear().
     */
    private static final Map<ServerPlayer,Set<String>> KNOWN=new WeakHashMap<>();
    /**
     * Every public entry point ignores ids outside this set.
     */
    public static Set<String> ids(){return Set.of("revamp_hanged_man_segredo","revamp_hanged_man_suplica","revamp_hanged_man_escuta","revamp_hanged_man_fechar");}
    /**
     * Subscribes the static handlers wounded, hit and loaded.
     */
    public static void register(){NeoForge.EVENT_BUS.register(WhisperArts.class);}
    /**
     * Keys gain the "lotm.whisper." prefix, so say(p,"closed") sends lotm.whisper.closed.
     */
    private static Component tr(String key,Object...a){return Component.translatable("lotm.whisper."+key,a);} private static void say(ServerPlayer p,String key,Object...a){p.sendSystemMessage(tr(key,a));}
    /**
     * A stale State is fully cleared, including the known cache and the archive, before a fresh
     * one replaces it.
     */
    private static State state(ServerPlayer p){State s=STATES.get(p);if(s!=null&&!s.context.valid(p)){clear(p);s=null;}if(s==null){s=new State(p);STATES.put(p,s);}return s;}
    /**
     * busy means a listening or a prayer is under way; sustained also counts active sense and a
     * ward.
     */
    public static boolean busy(ServerPlayer p){State s=STATES.get(p);return s!=null&&(s.listening!=null||s.prayer!=null);} public static boolean sustained(ServerPlayer p){State s=STATES.get(p);return s!=null&&(busy(p)||s.sense||s.ward!=null);}
    /**
     * Checked on every tick of an active skill, not just at cast time, so sleeping, silence or
     * losing the module ends the effect. Silence holds while its stored tick is later than now.
     */
    private static boolean permitted(ServerPlayer p,String id){return RevampSupport.usable(p)&&RevampModules.acquired(PlayerService.state(p),id)&&!RevampTransfers.blocked(p,id)&&!RevampLaw.blocks(p,id)&&!p.isSleeping()&&p.getPersistentData().getLongOr("lotm_spell_silence_until",0)<=RevampSupport.now(p);}
    /**
     * Gives 64 lowercase hex characters. SHA-256 must be available on every Java platform, so the
     * checked exception is rethrown unchecked.
     */
    private static String digest(String text){try{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));}catch(NoSuchAlgorithmException impossible){throw new IllegalStateException(impossible);}}
    // A material counts as known once it was held, carried or noted in the journal.
    private static boolean known(ServerPlayer p,String material){if(Catalog.INSTANCE.ingredient(material)==null)return false;Set<String> known=KNOWN.computeIfAbsent(p,k->new HashSet<>());if(known.contains(material))return true;if(!p.getMainHandItem().is(LotmMod.item(material))&&!p.getOffhandItem().is(LotmMod.item(material))&&ArcaneGeometry.count(p,LotmMod.item(material))<=0&&!ExplorationJournal.state(p).entries().stream().anyMatch(n->n.kind().equals("ingredient")&&n.id().equals(material)))return false;known.add(material);return true;}
    /**
     * True means the entity is hidden from reading: players, entities not visible within 20
     * blocks, non-spiritual ones, those under active anti-divination, and ranked mobs whose
     * sequence number is below the player's current level (a sequence 5 mob against a level 7
     * player is hidden).
     */
    private static boolean conceal(ServerPlayer p,LivingEntity e){if(e instanceof Player||!RevampSupport.visible(p,e,20)||!OccultService.spiritual(e)||e.getPersistentData().getLongOr("lotm_anti_divination_until",0)>RevampSupport.now(p))return true;return e instanceof Mob m&&BeyonderActors.ranked(m)&&BeyonderActors.sequence(m)<PlayerService.state(p).currentSequence().level();}
    /**
     * Distance is compared squared to avoid a square root. The ray runs from the eyes to the block
     * centre against outline shapes and ignores fluids; the block counts as seen if nothing is hit
     * or the first hit is the block itself.
     */
    private static boolean seenBlock(ServerPlayer p,BlockPos pos,double range){if(pos==null||!p.level().hasChunkAt(pos)||!WorldService.mayUse(p,pos)||p.distanceToSqr(Vec3.atCenterOf(pos))>range*range)return false;Vec3 at=Vec3.atCenterOf(pos);BlockHitResult hit=p.level().clip(new ClipContext(p.getEyePosition(),at,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE,p));return hit.getType()==HitResult.Type.MISS||hit.getBlockPos().equals(pos);}
    // The fingerprint hashes the observable state; any change to it breaks an ongoing listening.
    private static Source blockSource(ServerPlayer p,BlockPos pos){if(!seenBlock(p,pos,20))return null;BlockEntity b=p.level().getBlockEntity(pos);String identity=p.level().dimension().identifier()+":"+pos.asLong();if(b instanceof ExpansionSourceEntity s){if(!s.mayMine(p)||!known(p,s.source().ingredientId()))return null;return new Source(identity,digest(s.sourceId()+":"+s.cycle()+":"+(s.age()>=s.source().renewalTicks())),null,pos.immutable(),0,s.source().ingredientId(),null,s.source().kind().equals("anomaly")?2:1);}if(b instanceof ResourceEntity s&&p.level().getBlockState(pos).getBlock()instanceof ResourceBlock r){if(!s.mayMine(p)||!known(p,r.source.ingredient))return null;return new Source(identity,digest(s.sourceId()+":"+s.cycle()+":"+(s.age()>=r.source.renewal)),null,pos.immutable(),0,r.source.ingredient,null,1);}if(b instanceof PotionAltarEntity a){Catalog.Recipe r=a.candidate();if(r==null||!PlayerService.state(p).knownBooks().contains(r.bookItemId()))return null;StringBuilder input=new StringBuilder(r.id());for(int i=0;i<6;i++){ItemStack stack=a.getItem(i);input.append('|').append(stack.getItem()).append(':').append(stack.getCount()).append(':').append(stack.getComponents().hashCode());}input.append(':').append(a.busy());return new Source(identity,digest(input.toString()),null,pos.immutable(),1,"",r,1);}return null;}
    /**
     * Health is rounded up, so a drop from 10.0 to 9.5 keeps the fingerprint while a drop to 9.0
     * changes it and breaks a listening. Corrupted wild Beyonders carry risk 2.
     */
    private static Source mobSource(ServerPlayer p,LivingEntity e){if(conceal(p,e))return null;String fingerprint=e.getUUID()+":"+(int)Math.ceil(e.getHealth())+":"+e.getArmorValue();if(e instanceof Mob m)fingerprint+=":"+(m.getTarget()==null?"":m.getTarget().getUUID())+":"+m.getPersistentData().getStringOr("lotm_wild_power_cast","");return new Source(e.getUUID().toString(),digest(fingerprint),e.getUUID(),null,2,"",null,e instanceof WildBeyonderEntity b&&b.corrupted()?2:1);}
    /**
     * A looked-at entity takes priority; if that entity is concealed the result is null and the
     * block behind it is not tried.
     */
    private static Source aimed(ServerPlayer p){LivingEntity mob=RevampSupport.looked(p,20);if(mob!=null)return mobSource(p,mob);BlockHitResult hit=ArcaneGeometry.block(p,p.getLookAngle(),20);return hit.getType()==HitResult.Type.BLOCK?blockSource(p,hit.getBlockPos()):null;}
    /**
     * Rebuilds the Source from the live world so tick() can compare fingerprints; null when the
     * entity is gone or the block no longer qualifies.
     */
    private static Source current(ServerPlayer p,Source source){return source.entity!=null?p.level().getEntity(source.entity) instanceof LivingEntity e?mobSource(p,e):null:blockSource(p,source.block);}
    /**
     * The seal follows the entity's bounding-box centre, and for blocks sits 0.6 above the block
     * centre.
     */
    private static Vec3 point(ServerPlayer p,Source source){if(source.entity!=null&&p.level().getEntity(source.entity) instanceof LivingEntity e)return e.getBoundingBox().getCenter();return Vec3.atCenterOf(source.block).add(0,.6,0);}
    private static Component itemName(String id){return new ItemStack(LotmMod.item(id)).getHoverName();}
    /**
     * Whole seconds until renewal, rounded up: renewal 100 and age 61 give (39+19)/20 = 2. Any
     * other block gives 0, which clue() shows as ready.
     */
    private static int remaining(ServerPlayer p,Source s){BlockEntity b=p.level().getBlockEntity(s.block);if(b instanceof ExpansionSourceEntity e)return Math.max(0,e.source().renewalTicks()-e.age()+19)/20;if(b instanceof ResourceEntity e&&p.level().getBlockState(s.block).getBlock()instanceof ResourceBlock r)return Math.max(0,r.source.renewal-e.age()+19)/20;return 0;}
    /**
     * Stage 1 to 3 selects one fact per kind. Nodes give identity, then readiness or wait time,
     * then the first recipe of sequence level 5 or higher that uses the material. Altars give the
     * recipe's sequence, then the input check, then whether output slot 5 is full, brewing or
     * idle. Creatures give health, then armor and attack, then path and sequence for ranked mobs.
     * The altar branch casts the block entity without a check, so the source must still be an
     * altar when this runs.
     */
    private static Component clue(ServerPlayer p,Source source,int stage){if(source.kind==0){Catalog.Ingredient item=Catalog.INSTANCE.ingredient(source.material);Catalog.Recipe use=Catalog.INSTANCE.recipes().stream().filter(r->Catalog.INSTANCE.sequence(r.sequenceId()).level()>=5&&r.inputItemIds().contains(source.material)).findFirst().orElse(null);return stage==1?tr("node.identity",itemName(source.material),tr("kind."+item.kind())):stage==2?remaining(p,source)==0?tr("node.ready",itemName(source.material)):tr("node.wait",itemName(source.material),remaining(p,source)):use==null?tr("node.no_formula"):tr("node.formula",itemName(source.material),Component.translatable(Catalog.INSTANCE.pathway(Catalog.INSTANCE.sequence(use.sequenceId()).pathwayId()).name()),Catalog.INSTANCE.sequence(use.sequenceId()).level());}if(source.kind==1){PotionAltarEntity altar=(PotionAltarEntity)p.level().getBlockEntity(source.block);Catalog.Sequence seq=Catalog.INSTANCE.sequence(source.recipe.sequenceId());if(stage==1)return tr("altar.recipe",seq.level(),Component.translatable(seq.name()),Component.translatable(Catalog.INSTANCE.pathway(seq.pathwayId()).name()));if(stage==2)return altarInputs(altar,source.recipe);return!altar.getItem(5).isEmpty()?tr("altar.output_blocked"):altar.busy()?tr("altar.brewing",altar.data.get(0),altar.data.get(1)):tr("altar.idle");}LivingEntity e=(LivingEntity)p.level().getEntity(source.entity);if(stage==1)return tr("mob.vital",e.getDisplayName(),Math.round(e.getHealth()),Math.round(e.getMaxHealth()));if(stage==2)return tr("mob.defense",e.getDisplayName(),e.getArmorValue(),e.getAttribute(Attributes.ATTACK_DAMAGE)==null?0:Math.round(e.getAttributeValue(Attributes.ATTACK_DAMAGE)));return e instanceof Mob m&&BeyonderActors.ranked(m)?tr("mob.path",e.getDisplayName(),Component.translatable(Catalog.INSTANCE.pathway(BeyonderActors.pathway(m))==null?"lotm.whisper.unknown_origin":Catalog.INSTANCE.pathway(BeyonderActors.pathway(m)).name()),BeyonderActors.sequence(m),tr(m.getTarget()==null?"mob.calm":"mob.engaged")):tr("mob.nature",e.getDisplayName(),tr("mob.spiritual"));}
    // At most one characteristic may stand in for a missing ingredient; anything else makes the inputs incompatible.
    private static Component altarInputs(PotionAltarEntity altar,Catalog.Recipe recipe){HashSet<String> present=new HashSet<>();int characteristics=0;boolean bad=false;for(int i=1;i<=4;i++){ItemStack stack=altar.getItem(i);if(stack.isEmpty())continue;if(OccultContent.compatible(stack,recipe.sequenceId())){characteristics++;continue;}String found=null;for(String id:recipe.inputItemIds())if(stack.is(LotmMod.item(id))){found=id;break;}if(found==null||!present.add(found))bad=true;}if(bad||characteristics>1)return tr("altar.incompatible");List<String> absent=recipe.inputItemIds().stream().filter(id->!present.contains(id)).toList();if(absent.size()<=characteristics)return tr("altar.inputs_ready");MutableComponent names=Component.empty();for(String id:absent){if(!names.getString().isEmpty())names.append(", ");names.append(itemName(id));}Component result=tr("altar.missing",names);return characteristics==1?result.copy().append(" ").append(tr("altar.characteristic")):result;}
    /**
     * Stopping an active skill is handled before the canCast and seal checks, so a running skill
     * can always be ended. Stopping a listening early seals new casts for 60 ticks. A source can
     * be heard again only after 240 ticks: if it was last heard 100 ticks ago the reply is
     * (140+19)/20 = 7 seconds. The announced strain is 0.5, 1.5 or 3.5 times risk, which equals
     * the sum of the per-stage strain in tick(). A prayer needs the known hanged_man_9 book, an
     * altar within 6 blocks, copper and wheat, and a sample in mode 1. It returns true for every
     * id this class owns.
     */
    public static boolean cast(ServerPlayer p,String id){if(!ids().contains(id))return false;State s=state(p);if(id.equals("revamp_hanged_man_fechar")){if(p.isAlive()&&RevampModules.acquired(PlayerService.state(p),id))close(p,s);return true;}if(id.equals("revamp_hanged_man_segredo")&&s.sense){s.sense=false;OccultService.sync(p,false,"");return true;}if(id.equals("revamp_hanged_man_escuta")&&s.listening!=null){endListening(p,s,true);s.sealedUntil=RevampSupport.now(p)+60;return true;}if(id.equals("revamp_hanged_man_suplica")&&s.prayer!=null){endPrayer(p,s);return true;}if(!ArcaneGeometry.canCast(p,id)||RevampSupport.now(p)<s.sealedUntil){say(p,"unavailable");return true;}try{if(id.equals("revamp_hanged_man_segredo")){if(!ArcaneGeometry.charge(p,id,RevampModules.get(id).cost()))return true;s.sense=true;s.sensePaid=RevampSupport.now(p);say(p,"sense_on");}if(id.equals("revamp_hanged_man_escuta")){Source source=aimed(p);if(source==null){say(p,"unknown");return true;}WhisperArchive.Heard prior=WhisperArchive.heard(p,source.identity);if(WhisperArchive.depth(p,source.identity,source.fingerprint)>=s.depth){say(p,"already");return true;}if(prior!=null&&RevampSupport.now(p)-prior.at()<240){say(p,"source_wait",(240-(RevampSupport.now(p)-prior.at())+19)/20);return true;}if(!ArcaneGeometry.charge(p,id,RevampModules.get(id).cost()))return true;s.listening=new Listening(p,source,s.depth);SkillFeedback.begin(p,id,s.depth*40);say(p,"listening",s.depth*2,(s.depth==1?.5:s.depth==2?1.5:3.5)*source.risk);}if(id.equals("revamp_hanged_man_suplica")){String formula=Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("hanged_man_9").recipeId()).bookItemId();if(!PlayerService.state(p).knownBooks().contains(formula)){say(p,"formula");return true;}BlockHitResult hit=ArcaneGeometry.block(p,p.getLookAngle(),6);if(hit.getType()!=HitResult.Type.BLOCK||!(p.level().getBlockEntity(hit.getBlockPos()) instanceof PotionAltarEntity)){say(p,"altar");return true;}if(ArcaneGeometry.count(p,Items.COPPER_INGOT)<1||ArcaneGeometry.count(p,Items.WHEAT)<1){say(p,"offering");return true;}String sample=s.prayerMode==1?sample(p):"";if(s.prayerMode==1&&sample.isEmpty()){say(p,"sample");return true;}if(PlayerService.state(p).cooldownRemaining(id,RevampSupport.now(p))>0){RevampSupport.tell(p,"denied","COOLDOWN");return true;}s.guidance=null;s.prayer=new Prayer(hit.getBlockPos().immutable(),formula,s.prayerMode,sample,RevampSupport.now(p)+100,(PotionAltarEntity)p.level().getBlockEntity(hit.getBlockPos()));SkillFeedback.begin(p,id,100);say(p,"praying",tr("prayer.mode."+s.prayerMode),s.prayerMode==0?1:2);}}catch(IOException error){RevampSupport.tell(p,"storage");}OccultService.sync(p,false,"");return true;}
    /**
     * Only an off-hand item from the "lotm" namespace that the player already knows counts;
     * anything else gives the empty string, which cast() rejects in mode 1.
     */
    private static String sample(ServerPlayer p){ItemStack item=p.getOffhandItem();if(item.isEmpty())return"";Identifier key=BuiltInRegistries.ITEM.getKey(item.getItem());return key.getNamespace().equals("lotm")&&known(p,key.getPath())?key.getPath():"";}
    /**
     * Ends both listening and prayer through close(), which also seals casting for 60 ticks,
     * whichever of the two ids was used.
     */
    public static boolean exitSecondary(ServerPlayer p,String id){State s=STATES.get(p);if(s==null)return false;if(id.equals("revamp_hanged_man_escuta")&&s.listening!=null||id.equals("revamp_hanged_man_suplica")&&s.prayer!=null){close(p,s);return true;}return false;}
    /**
     * Without active sense the first skill replays the archive. With sense it shows only the stage
     * 1 clue, without archiving or strain. Depth goes 1, 2, 3, then back to 1.
     */
    public static void secondary(ServerPlayer p,String id){if(!ids().contains(id))return;State s=state(p);try{if(id.equals("revamp_hanged_man_segredo")){if(!s.sense){WhisperArchive.replay(p);return;}Source source=aimed(p);if(source==null){say(p,"unknown");return;}s.observed=source;p.sendSystemMessage(clue(p,source,1));SkillFeedback.reading(p,id,"lotm.whisper.signal");}if(id.equals("revamp_hanged_man_escuta")){s.depth=s.depth%3+1;say(p,"depth",s.depth*2,s.depth==1?.5:s.depth==2?1.5:3.5);}if(id.equals("revamp_hanged_man_suplica")){s.prayerMode=1-s.prayerMode;say(p,"prayer_mode",tr("prayer.mode."+s.prayerMode));}}catch(IOException error){RevampSupport.tell(p,"storage");}OccultService.sync(p,false,"");}
    /**
     * An active ward halves both the strain from these skills and strain reported through
     * environmentalStrain. Loss of control starts when sanity reaches zero, outside creative mode
     * and when the gameplay rules are enabled.
     */
    private static void pressure(ServerPlayer p,double amount){OccultState state=OccultService.state(p);state.strain(amount*(warded(p)?.5:1),RevampSupport.now(p));OccultService.save(p,state);if(state.sanity<=0&&!p.isCreative()&&GameplayRules.enabled(p))LossOfControl.begin(p);}public static double environmentalStrain(ServerPlayer p,double amount){return warded(p)?amount*.5:amount;}
    /**
     * Re-evaluated on every call: the ward must be unexpired, its handle alive, the player within
     * 4 blocks of the altar (16 squared), the altar seen within 6, and the block entity the same
     * instance as when the ward was made.
     */
    private static boolean warded(ServerPlayer p){State s=STATES.get(p);if(s==null||s.ward==null||!s.context.valid(p)||!permitted(p,"revamp_hanged_man_suplica"))return false;Ward w=s.ward;return RevampSupport.now(p)<w.until&&w.handle!=null&&w.handle.isAlive()&&p.distanceToSqr(Vec3.atCenterOf(w.altar))<=16&&seenBlock(p,w.altar,6)&&p.level().getBlockEntity(w.altar)==w.origin;}
    /**
     * The anchor must still exist under that id at that exact position with the same ingredient.
     */
    private static boolean validAnchor(ServerPlayer p,String id,BlockPos at,String material){ExpansionState.Anchor a=ExpansionState.get(p.level()).anchors.get(id);return a!=null&&a.position==at.asLong()&&a.ingredient.equals(material);}
    /**
     * Only anchors for the material within 48 blocks in loaded, usable chunks are considered,
     * nearest first, and at most 128 are checked against their live block entities. Expansion
     * sources are looked up by source id and older resource nodes by "legacy:" plus their id.
     */
    private static BlockPos guidance(ServerPlayer p,String material){return ExpansionState.get(p.level()).anchors.values().stream().filter(a->a.ingredient.equals(material)).map(a->BlockPos.of(a.position)).filter(at->p.distanceToSqr(Vec3.atCenterOf(at))<=48*48&&p.level().hasChunkAt(at)&&WorldService.mayUse(p,at)).sorted(Comparator.comparingDouble(at->p.distanceToSqr(Vec3.atCenterOf(at)))).limit(128).filter(at->{BlockEntity b=p.level().getBlockEntity(at);if(b instanceof ExpansionSourceEntity e&&e.source().ingredientId().equals(material)&&e.mayMine(p)&&validAnchor(p,e.sourceId().toString(),at,material))return true;if(b instanceof ResourceEntity e&&p.level().getBlockState(at).getBlock()instanceof ResourceBlock r&&r.source.ingredient.equals(material)&&e.mayMine(p)&&validAnchor(p,"legacy:"+e.sourceId(),at,material))return true;return false;}).findFirst().orElse(null);}
    /**
     * Every condition is checked again at completion because items, the altar or the sample may
     * have changed during the 100 ticks. The ward is spawned before charging, and removed if
     * charging fails, so nothing is paid for a ward whose entities failed to appear. Offerings are
     * taken only after a successful charge, then strain of 1 (ward) or 2 (guidance) is applied. A
     * new ward replaces and removes the old one.
     */
    private static void finishPrayer(ServerPlayer p,State s){Prayer a=s.prayer;s.prayer=null;CastingFocus.clear(p);if(!permitted(p,"revamp_hanged_man_suplica")||!seenBlock(p,a.altar,6)||p.level().getBlockEntity(a.altar)!=a.origin||!PlayerService.state(p).knownBooks().contains(a.book)||ArcaneGeometry.count(p,Items.COPPER_INGOT)<1||ArcaneGeometry.count(p,Items.WHEAT)<1||(a.mode==1&&!sample(p).equals(a.sample))){say(p,"interrupted");return;}Ward ward=a.mode==0?new Ward(p,a.altar):null;if(ward!=null&&(ward.handle==null||ward.seal==null)){ward.remove();return;}if(!ArcaneGeometry.charge(p,"revamp_hanged_man_suplica",RevampModules.referenceCost(9,a.mode==0?4:6))){if(ward!=null)ward.remove();return;}ArcaneGeometry.take(p,Items.COPPER_INGOT,1);ArcaneGeometry.take(p,Items.WHEAT,1);pressure(p,a.mode==0?1:2);if(ward!=null){if(s.ward!=null)s.ward.remove();s.ward=ward;say(p,"ward");}else{BlockPos source=guidance(p,a.sample);if(source==null)say(p,"no_answer");else{s.guidance=source;say(p,"guidance",itemName(a.sample),source.getX(),source.getY(),source.getZ());s.observed=blockSource(p,source);}}SkillFeedback.ritual(p,"revamp_hanged_man_suplica","lotm.whisper.answered");OccultService.sync(p,false,"");}
    /**
     * Order per tick: context check, sense upkeep of 0.25 every 20 ticks, prayer check or finish,
     * ward validity, then listening. The stage is the elapsed ticks divided by 40, capped at
     * depth; with depth 3, 85 elapsed ticks give stage 2. A clue is shown and strained for only
     * when the archive reports it as new, and reaching depth ends the session as resolved. Clients
     * are synced every 10 ticks while anything is active.
     */
    public static void tick(ServerPlayer p){State s=STATES.get(p);if(s==null)return;if(!s.context.valid(p)){clear(p);return;}if(s.sense){if(!permitted(p,"revamp_hanged_man_segredo"))s.sense=false;else if(RevampSupport.now(p)-s.sensePaid>=20){s.sensePaid=RevampSupport.now(p);if(!RevampSupport.spend(p,.25)){s.sense=false;say(p,"exhausted");}}}if(s.prayer!=null){if(!permitted(p,"revamp_hanged_man_suplica")||!seenBlock(p,s.prayer.altar,6)||p.level().getBlockEntity(s.prayer.altar)!=s.prayer.origin)endPrayer(p,s);else if(RevampSupport.now(p)>=s.prayer.until)finishPrayer(p,s);}if(s.ward!=null&&!warded(p)){s.ward.remove();s.ward=null;}if(s.listening!=null){Listening l=s.listening;Source current=current(p,l.source);if(!permitted(p,"revamp_hanged_man_escuta")||current==null||!current.fingerprint.equals(l.source.fingerprint)){endListening(p,s,false);return;}if(RevampSupport.now(p)-l.paid>=20){l.paid=RevampSupport.now(p);if(!RevampSupport.spend(p,.56)){endListening(p,s,false);return;}}if(l.seal!=null){l.seal.setPos(point(p,l.source));l.seal.setYRot((RevampSupport.now(p)*3L)%360L);}int stage=(int)Math.min(l.depth,(RevampSupport.now(p)-l.began)/40);if(stage>l.stage){l.stage=stage;l.beat++;try{Component clue=clue(p,current,stage);if(WhisperArchive.commit(p,current.identity,current.fingerprint,stage,RevampSupport.now(p),clue)){p.sendSystemMessage(clue);pressure(p,(stage==1?.5:stage==2?1:2)*current.risk);SkillFeedback.reading(p,"revamp_hanged_man_escuta","lotm.whisper.fragment");}}catch(IOException error){RevampSupport.tell(p,"storage");endListening(p,s,false);return;}if(stage>=l.depth){endListening(p,s,true);return;}}}if((s.sense||s.listening!=null||s.prayer!=null||s.ward!=null)&&RevampSupport.now(p)%10==0)OccultService.sync(p,false,"");}
    /**
     * partial true reports the listening as resolved, false as interrupted. close() always seals
     * casting for 60 ticks, even when nothing was running.
     */
    private static void endPrayer(ServerPlayer p,State s){if(s.prayer==null)return;s.prayer=null;SkillFeedback.cancel(p,"revamp_hanged_man_suplica","lotm.whisper.interrupted");CastingFocus.clear(p);} private static void endListening(ServerPlayer p,State s,boolean partial){if(s.listening==null)return;remove(s.listening.seal);s.listening=null;CastingFocus.clear(p);if(partial)SkillFeedback.resolved(p,"revamp_hanged_man_escuta");else SkillFeedback.cancel(p,"revamp_hanged_man_escuta","lotm.whisper.interrupted");OccultService.sync(p,false,"");} private static void close(ServerPlayer p,State s){endListening(p,s,true);endPrayer(p,s);s.sense=false;s.sealedUntil=RevampSupport.now(p)+60;say(p,"closed");SkillFeedback.effect(p,"revamp_hanged_man_fechar",p.getEyePosition(),"lotm.whisper.closed");OccultService.sync(p,false,"");}
    /**
     * Only damage that actually removed health interrupts; the ward and sense are left running.
     */
    @SubscribeEvent public static void wounded(LivingDamageEvent.Post e){if(e.getHealthDamage()>0&&e.getEntity()instanceof ServerPlayer p){State s=STATES.get(p);if(s!=null){endListening(p,s,false);endPrayer(p,s);}}}
    /**
     * The attacker must be within 4 blocks with a clear line to the target. All players' states
     * are searched because the struck ward may belong to anyone; the entries are copied so removal
     * cannot disturb the iteration. A hit ward is removed and the attack is cancelled.
     */
    @SubscribeEvent public static void hit(AttackEntityEvent e){if(!(e.getEntity()instanceof ServerPlayer p)||p.distanceToSqr(e.getTarget())>16||!WorldService.mayUse(p,e.getTarget().blockPosition())||!ArcaneGeometry.line(p,p.getEyePosition(),e.getTarget().position().add(0,.25,0)))return;for(var entry:List.copyOf(STATES.entrySet())){State s=entry.getValue();if(s.ward!=null&&s.ward.handle==e.getTarget()){s.ward.remove();s.ward=null;e.setCanceled(true);return;}}}
    /**
     * The display is built as a "mirror" visual, retagged with VISUAL, and shows a stick whose
     * item model is "lotm:whisper_" plus the name. loaded() cancels and discards any tagged entity
     * that comes from disk, so these visuals never outlive a reload.
     */
    private static Display.ItemDisplay visual(ServerPlayer p,String name,Vec3 at,float size){Display.ItemDisplay v=WitchVisuals.create(p,"mirror",at,size,size,size);if(v!=null){v.getPersistentData().remove("lotm_witch_visual");v.getPersistentData().putBoolean(VISUAL,true);ItemStack item=new ItemStack(Items.STICK);item.set(DataComponents.ITEM_MODEL,Identifier.fromNamespaceAndPath("lotm","whisper_"+name));v.getSlot(0).set(item);}return v;}private static void remove(Entity e){if(e!=null)e.discard();} @SubscribeEvent public static void loaded(EntityJoinLevelEvent e){if(e.loadedFromDisk()&&e.getEntity().getPersistentData().getBooleanOr(VISUAL,false)){e.setCanceled(true);e.getEntity().discard();}}
    /**
     * cancel() ends everything as interrupted without sealing casts; clear() also forgets the
     * State, the known materials and the archive.
     */
    public static void cancel(ServerPlayer p){State s=STATES.get(p);if(s==null)return;endListening(p,s,false);endPrayer(p,s);s.sense=false;if(s.ward!=null){s.ward.remove();s.ward=null;}}public static void clear(ServerPlayer p){cancel(p);STATES.remove(p);KNOWN.remove(p);WhisperArchive.clear(p);}
    /**
     * An active seal is merged into the cooldown fields by taking the larger of the two values,
     * with a cooldown length of at least 60. The cost shows 0 while a toggled skill is already
     * running, since upkeep is charged per tick.
     */
    public static void describe(ServerPlayer p,String id,JsonObject row){State s=STATES.get(p);if(!ids().contains(id)||s==null)return;if(!id.equals("revamp_hanged_man_fechar")&&s.sealedUntil>RevampSupport.now(p)){row.addProperty("cooldownRemainingTicks",Math.max(s.sealedUntil-RevampSupport.now(p),row.has("cooldownRemainingTicks")?row.get("cooldownRemainingTicks").getAsLong():0));row.addProperty("cooldownTicks",Math.max(60,row.has("cooldownTicks")?row.get("cooldownTicks").getAsInt():0));}if(id.equals("revamp_hanged_man_suplica"))row.addProperty("cost",RevampModules.referenceCost(9,s.prayerMode==0?4:6));if(id.equals("revamp_hanged_man_segredo")&&s.sense||id.equals("revamp_hanged_man_escuta")&&s.listening!=null)row.addProperty("cost",0);row.addProperty("mechanicLabel",id.equals("revamp_hanged_man_escuta")?"lotm.whisper.depth."+s.depth:id.equals("revamp_hanged_man_suplica")?"lotm.whisper.prayer.mode."+s.prayerMode:"lotm.whisper.consult");}
    /**
     * remainingTicks is depth*40 minus elapsed, so depth 2 after 30 ticks gives 50. While sense is
     * on and the context is valid it lists up to 16 nearest unconcealed living entities within 20
     * blocks and at most one aimed altar, resource or expansion block.
     */
    public static void snapshot(ServerPlayer p,JsonObject out){State s=STATES.get(p);if(s==null)return;JsonObject o=new JsonObject();o.addProperty("sense",s.sense);o.addProperty("listening",s.listening!=null);o.addProperty("session",s.listening==null?-1:s.listening.began);o.addProperty("remainingTicks",s.listening==null?0:Math.max(0,s.listening.depth*40-(RevampSupport.now(p)-s.listening.began)));o.addProperty("praying",s.prayer!=null);o.addProperty("depth",s.depth);o.addProperty("beat",s.listening==null?0:s.listening.beat);o.addProperty("stage",s.listening==null?0:s.listening.stage);o.addProperty("mode",s.prayerMode);o.addProperty("ward",warded(p));o.addProperty("focus",s.ward==null?-1:s.ward.handle.getId());o.addProperty("sealedTicks",Math.max(0,s.sealedUntil-RevampSupport.now(p)));if(s.guidance!=null){JsonObject g=new JsonObject();g.addProperty("x",s.guidance.getX());g.addProperty("y",s.guidance.getY());g.addProperty("z",s.guidance.getZ());o.add("guidance",g);}out.add("whispers",o);if(s.sense&&s.context.valid(p)){JsonArray entities=new JsonArray();JsonArray blocks=new JsonArray();for(LivingEntity mob:p.level().getEntitiesOfClass(LivingEntity.class,p.getBoundingBox().inflate(20),e->!conceal(p,e)).stream().sorted(Comparator.comparingDouble(p::distanceToSqr)).limit(16).toList()){JsonObject r=new JsonObject();r.addProperty("entity",mob.getId());r.addProperty("uuid",mob.getUUID().toString());entities.add(r);}BlockHitResult hit=ArcaneGeometry.block(p,p.getLookAngle(),20);if(hit.getType()==HitResult.Type.BLOCK&&seenBlock(p,hit.getBlockPos(),20)&&(p.level().getBlockEntity(hit.getBlockPos())instanceof PotionAltarEntity||p.level().getBlockState(hit.getBlockPos()).getBlock()instanceof ResourceBlock||p.level().getBlockState(hit.getBlockPos()).getBlock()instanceof ExpansionSourceBlock)){JsonObject r=new JsonObject();r.addProperty("x",hit.getBlockPos().getX());r.addProperty("y",hit.getBlockPos().getY());r.addProperty("z",hit.getBlockPos().getZ());blocks.add(r);}out.add("secretGlows",entities);out.add("secretBlocks",blocks);}}
    /**
     * Not instantiable; all access is through static methods.
     */
    private WhisperArts(){}
}
