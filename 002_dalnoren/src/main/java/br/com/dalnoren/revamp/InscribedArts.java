/*
 * Runs three inscribed skills for a player: crafting single-use paper scrolls at a crafting table,
 * unrolling a held scroll to fire one of four formulas, and summoning a short-lived ink familiar
 * that flies to a chosen point. Each skill runs as a timed channel held in a per-player State.
 * cast and beginUse check the request and open the channel, tick advances it and applies the
 * result, and cancel or clear end it. A scroll is a paper stack carrying a token that the level's
 * ScrollLedger must still list, and each use spends the token there. Frost zones and torpor slows
 * live in their own weak maps, and event handlers react to damage, attacks, shift-clicks and
 * reloads.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Static-only holder. Every runtime entry sits in a weak map keyed by entity, and in-game expiry
 * is enforced separately by tick.
 */
public final class InscribedArts {
 /**
  * Order matters: State.formula is an index into this array, cycled 0 to 3 by secondary and read
  * back by cast, describe and snapshot.
  */
 private static final String[] FORMS={"frost","aid","torpor","wind"};
 /**
  * The extra reagent for each formula, consumed together with one paper and one ink sac when a
  * scroll is inscribed.
  */
 private static final Map<String,Item>REAGENTS=Map.of("frost",Items.SNOWBALL,"aid",Items.HONEYCOMB,"torpor",Items.POPPY,"wind",Items.FEATHER);
 /**
  * Pending inscription: the formula and crafting table are captured at cast time, and it finishes
  * when game time reaches until, which is cast time plus 120 ticks.
  */
 private record Craft(String formula,BlockPos table,long until){}
 /**
  * Pending 10-tick scroll use. It keeps the token and slot so finishUse can confirm the same
  * scroll is still there, plus the aim, frost floor and target UUID so the geometry can be checked
  * again.
  */
 private record Unroll(UUID token,String formula,int slot,long until,Vec3 aim,BlockPos floor,UUID target){}
 /**
  * Pending 60-tick summon: focus is the block the caster stood on, destination is the hover point,
  * item is the ItemEntity to carry for task 0, and task is the chosen job.
  */
 private record Prep(BlockPos focus,Vec3 destination,UUID item,int task,long until){}
 /**
  * Live familiar: an Interaction entity acts as its hit box, with three item-display pages around
  * it. It expires 900 ticks after spawning. fee is the next tick at which upkeep is charged. done
  * marks that arrival was handled, and carrying marks that a task-0 item has been reached.
  */
 private static final class Familiar{final RevampRuntime.Context context;final BlockPos focus;final Vec3 destination;final UUID item;final int task;final long until;long fee;final Interaction body;final List<Display.ItemDisplay>pages;boolean done;boolean carrying;Familiar(ServerPlayer player,Prep prep,Interaction interaction,List<Display.ItemDisplay>display){context=RevampRuntime.Context.capture(player);focus=prep.focus;destination=prep.destination;item=prep.item;task=prep.task;until=RevampSupport.now(player)+900L;fee=RevampSupport.now(player)+20L;body=interaction;pages=display;}}
 /**
  * Active frost zone anchored on a floor block. There is at most one per owner, because FROSTS is
  * keyed by player and a new put replaces the old zone.
  */
 private record Frost(ServerPlayer owner,RevampRuntime.Context context,BlockPos floor,long until){}
 /**
  * Per-player selection and channel slots. context is captured on creation, and state() discards
  * the whole State once it stops validating. craft, unroll and prep are the channels, and busy
  * treats any non-null one as channeling.
  */
 private static final class State{final RevampRuntime.Context context;int formula;int task;BlockPos destination;Craft craft;Unroll unroll;Prep prep;Familiar familiar;State(ServerPlayer player){context=RevampRuntime.Context.capture(player);}}
 private static final Map<ServerPlayer,State>STATES=new WeakHashMap<>();
 private static final Map<ServerPlayer,Frost>FROSTS=new WeakHashMap<>();
 /**
  * Fixed modifier id, so a target carries at most one torpor slow and endTorpor can remove it by
  * id alone.
  */
 private static final Identifier TORPOR=Identifier.fromNamespaceAndPath("lotm","scroll_torpor");
 private record Torpor(ServerPlayer owner,RevampRuntime.Context context,long until){}
 /**
  * Keyed by the slowed entity, so a new torpor on the same target replaces the old entry.
  */
 private static final Map<LivingEntity,Torpor>TORPORS=new WeakHashMap<>();
 /**
  * The skill ids this class answers to; cast returns false for anything else.
  */
 public static Set<String>ids(){return Set.of("revamp_hermit_familiar","revamp_hermit_inscrever","revamp_hermit_pergaminho");}
 public static void register(){NeoForge.EVENT_BUS.register(InscribedArts.class);}
 /**
  * Returns the caller's State, creating it if absent. A stored State whose captured context no
  * longer validates is first torn down through clear, which also dismisses its familiar and frost.
  */
 private static State state(ServerPlayer player){State state=STATES.get(player);if(state!=null&&!state.context.valid(player)){clear(player);state=null;}if(state==null){state=new State(player);STATES.put(player,state);}return state;}
 public static void say(ServerPlayer player,String key,Object...args){player.sendSystemMessage(Component.translatable("lotm.inscribed."+key,args));}
 /**
  * True while any of the three timed channels is pending. Unlike state(), this never creates a
  * State.
  */
 public static boolean busy(ServerPlayer player){State state=STATES.get(player);return state!=null&&(state.craft!=null||state.unroll!=null||state.prep!=null);}
 /**
  * Extends busy with the longer-lived effects: an active familiar or frost zone. Torpors the
  * player applied are not counted.
  */
 public static boolean sustained(ServerPlayer player){State state=STATES.get(player);return busy(player)||state!=null&&state.familiar!=null||FROSTS.containsKey(player);}
 /**
  * Scans only the 36 main inventory slots for an empty one, so a crafted scroll has somewhere to
  * go.
  */
 private static boolean room(ServerPlayer player){for(int slot=0;slot<36;slot++)if(player.getInventory().getItem(slot).isEmpty())return true;return false;}
 /**
  * Reference cost at rank 6 scaled by formula: 5 for aid, 6 for torpor, and 4 for frost, wind or
  * any other name.
  */
 public static double craftCost(String formula){return RevampModules.referenceCost(6,formula.equals("aid")?5D:formula.equals("torpor")?6D:4D);}
 /**
  * Entry point for the three skills. It returns false only for foreign ids and true once handled,
  * even when it only sends a refusal. Casting the familiar skill while one is active dismisses it
  * before any gate is checked. For the scroll skill it scans slots 0 to 35 in order and unrolls
  * the first scroll whose ledger record matches the selected formula. Slots with no available
  * record are skipped.
  */
 public static boolean cast(ServerPlayer player,String id){if(!ids().contains(id))return false;State state=state(player);if(id.equals("revamp_hermit_familiar")&&state.familiar!=null){dismiss(player,state);say(player,"familiar_off");return true;}if(!ArcaneGeometry.canCast(player,id)){say(player,"unavailable");return true;}if(id.equals("revamp_hermit_pergaminho")){int slot=-1;for(int candidate=0;candidate<36;candidate++){ScrollLedger.Scroll record=scroll(player,player.getInventory().getItem(candidate));if(record!=null&&record.formula().equals(FORMS[state.formula])){slot=candidate;break;}}if(slot<0){say(player,"no_scroll",Component.translatable("lotm.arcane.formula."+FORMS[state.formula]));return true;}beginUse(player,slot);return true;}
 // Inscribing and summoning both need valid field notes. Scroll use, handled above, does not.
 ArcaneFieldNotes notes=ArcaneFieldNotes.load(player);if(!notes.valid){say(player,"notes_invalid");return true;}
 // To inscribe, the player must look at a usable crafting table within 4 blocks. They must also
 // know the formula, hold paper, an ink sac and the reagent, have a free main slot, and have room
 // in the ledger. Nothing is charged or taken yet; that happens when tick completes the 120-tick
 // channel.
 if(id.equals("revamp_hermit_inscrever")){String formula=FORMS[state.formula];BlockHitResult hit=ArcaneGeometry.block(player,player.getLookAngle(),4D);if(hit.getType()!=HitResult.Type.BLOCK||!player.level().getBlockState(hit.getBlockPos()).is(Blocks.CRAFTING_TABLE)||!WorldService.mayUse(player,hit.getBlockPos())){say(player,"workbench");return true;}if(!notes.learned(formula)||!inputs(player,formula)||!room(player)||!ScrollLedger.get(player.level()).room(player.getUUID(),RevampSupport.now(player))){say(player,"craft_materials",Component.translatable("lotm.arcane.formula."+formula),new ItemStack(REAGENTS.get(formula)).getHoverName());return true;}state.craft=new Craft(formula,hit.getBlockPos().immutable(),RevampSupport.now(player)+120L);CastingFocus.begin(player,120,.35D);SkillFeedback.begin(player,id,120);return true;}
 // Shift-casting the familiar skill only stores a destination floor within 12 blocks. The message
 // reports the Y of the block above that floor, where the familiar will hover.
 if(player.isShiftKeyDown()){BlockPos floor=ArcaneGeometry.floor(player,12);if(floor==null){say(player,"destination_floor");return true;}state.destination=floor;say(player,"destination",floor.getX(),floor.getY()+1,floor.getZ());return true;}
 // Summoning needs the learned inkling note, a valid floor under the caster, and one each of
 // paper, ink sac and glow ink sac. These are checked now but consumed only when the familiar
 // spawns.
 BlockPos focus=player.blockPosition().below();if(!notes.learned("inkling")||!ArcaneGeometry.floor(player,focus)||ArcaneGeometry.count(player,Items.PAPER)<1||ArcaneGeometry.count(player,Items.INK_SAC)<1||ArcaneGeometry.count(player,Items.GLOW_INK_SAC)<1){say(player,"familiar_materials");return true;}
 // The hover point is 0.7 above the bottom centre of the block over the stored floor. It must be
 // within 12 blocks (144 squared) and visible from the eyes. Task 0 also needs an owned, looked-at
 // item entity within 10 blocks, holding at most 16, with a clear line to the destination. Task 2
 // needs the caster's own alarm seal on the destination floor.
 Vec3 destination=state.destination==null?null:Vec3.atBottomCenterOf(state.destination.above()).add(0D,.7D,0D);ItemEntity item=state.task==0?PhysicalTools.lookedItem(player,10D):null;if(destination==null||player.position().distanceToSqr(destination)>144D||!ArcaneGeometry.floor(player,state.destination)||!ArcaneGeometry.line(player,player.getEyePosition(),destination)||state.task==0&&(!owned(player,item)||item.getItem().getCount()>16||!ArcaneGeometry.line(player,item.position(),destination))||state.task==2&&!ownSeal(player,state.destination)){say(player,"familiar_route");return true;}
 // Unlike inscribing, the familiar's skill cost is charged here at cast time, and a failed charge
 // returns without a message.
 if(!ArcaneGeometry.charge(player,id,RevampModules.get(id).cost()))return true;state.prep=new Prep(focus,destination,item==null?null:item.getUUID(),state.task,RevampSupport.now(player)+60L);CastingFocus.begin(player,60,.35D);SkillFeedback.begin(player,id,60);return true;}
 /**
  * For the familiar, shift dismisses it and otherwise cycles the task through 0 (carry an item), 1
  * (report nearby entities) and 2 (activate a seal). Both scroll skills cycle the same formula
  * index, so they always point at the same formula. The change is then synced.
  */
 public static void secondary(ServerPlayer player,String id){State state=state(player);if(id.equals("revamp_hermit_familiar")){if(player.isShiftKeyDown()){dismiss(player,state);return;}state.task=(state.task+1)%3;say(player,"task",Component.translatable("lotm.inscribed.task."+state.task));}else if(id.equals("revamp_hermit_inscrever")||id.equals("revamp_hermit_pergaminho")){state.formula=(state.formula+1)%4;say(player,"formula",Component.translatable("lotm.arcane.formula."+FORMS[state.formula]));}OccultService.sync(player,false,"");}
 /**
  * An item counts as the player's when its owner or target is the player and neither field names
  * anyone else. For example, owner null with the player as target passes, while owner and target
  * both null fail the first clause.
  */
 private static boolean owned(ServerPlayer player,ItemEntity item){return item!=null&&(item.getOwner()==player||player.getUUID().equals(item.getTarget()))&&(item.getOwner()==null||item.getOwner()==player)&&(item.getTarget()==null||item.getTarget().equals(player.getUUID()));}
 /**
  * Only an alarm seal whose signature begins with this player's UUID followed by a colon
  * qualifies.
  */
 private static boolean ownSeal(ServerPlayer player,BlockPos floor){HermitArts.SealView seal=HermitArts.inspectSeal(player,floor);return seal!=null&&seal.formula().equals("alarm")&&seal.signature().startsWith(player.getUUID()+":");}
 private static boolean inputs(ServerPlayer player,String formula){return ArcaneGeometry.count(player,Items.PAPER)>=1&&ArcaneGeometry.count(player,Items.INK_SAC)>=1&&ArcaneGeometry.count(player,REAGENTS.get(formula))>=1;}
 /**
  * Reads the scroll token from a paper's custom data. A non-paper stack, a stack without custom
  * data, or a value that fails to parse as a UUID gives null. This checks form only, not whether
  * the ledger still lists the token.
  */
 public static UUID token(ItemStack item){if(!item.is(Items.PAPER)||!item.has(DataComponents.CUSTOM_DATA))return null;try{return UUID.fromString(item.get(DataComponents.CUSTOM_DATA).copyTag().getStringOr("lotm_scroll_token",""));}catch(RuntimeException error){return null;}}
 /**
  * Resolves a stack to its ledger record through the current level's ScrollLedger, or null when
  * the stack has no token.
  */
 public static ScrollLedger.Scroll scroll(ServerPlayer player,ItemStack item){UUID token=token(item);return token==null?null:ScrollLedger.get(player.level()).available(token);}
 /**
  * The token in custom data is what token() later reads. The glint, name and lore only present the
  * ledger record's formula, author and rank.
  */
 private static ItemStack paper(UUID token,ScrollLedger.Scroll record){ItemStack item=new ItemStack(Items.PAPER);CompoundTag tag=new CompoundTag();tag.putString("lotm_scroll_token",token.toString());item.set(DataComponents.CUSTOM_DATA,CustomData.of(tag));item.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE,true);item.set(DataComponents.CUSTOM_NAME,Component.translatable("lotm.inscribed.scroll",Component.translatable("lotm.arcane.formula."+record.formula())));item.set(DataComponents.LORE,new ItemLore(List.of(Component.translatable("lotm.inscribed.provenance",record.author(),record.rank()),Component.translatable("lotm.inscribed.use_hint"),Component.translatable("lotm.inscribed.effect."+record.formula()))));return item;}
 /**
  * Aid only heals wounds. The entity must be alive and below max health, with a wound deadline
  * later than now; damage sets that deadline after physical hits.
  */
 private static boolean wound(LivingEntity entity,long now){return entity.isAlive()&&entity.getHealth()<entity.getMaxHealth()&&entity.getPersistentData().getLongOr("lotm_physical_wound_until",0L)>now;}
 /**
  * Per-formula target checks, run when a scroll use starts and again when it finishes. Frost: the
  * floor is valid, within 10 blocks of its centre, and the block above is visible. Aid: the target
  * is the player, or a visible target within 4 that is friendly or consenting, and it must be
  * wounded. Torpor: an apt, ordinary enemy within 6 whose torpor resistance has lapsed. Any other
  * formula is wind: the player stands on a floor and has a clear 2-block sweep along the
  * horizontal look direction.
  */
 private static boolean useGeometry(ServerPlayer player,String formula,BlockPos floor,LivingEntity target,Vec3 aim){if(formula.equals("frost"))return floor!=null&&ArcaneGeometry.floor(player,floor)&&player.distanceToSqr(Vec3.atCenterOf(floor))<=100D&&ArcaneGeometry.line(player,player.getEyePosition(),Vec3.atCenterOf(floor.above()));if(formula.equals("aid"))return target!=null&&(target==player||RevampSupport.visible(player,target,4D)&&(RevampSupport.friendly(player,target)||MentalPowers.consent(player,target)))&&wound(target,RevampSupport.now(player));if(formula.equals("torpor"))return target!=null&&MentalPowers.apt(target)&&ArcaneGeometry.enemy(player,target,6D)&&ArcaneGeometry.ordinaryTarget(player,target)&&target.getPersistentData().getLongOr("lotm_scroll_torpor_resist",0L)<=RevampSupport.now(player);return ArcaneGeometry.floor(player,player.blockPosition().below())&&BehaviorPowers.sweep(player,new Vec3(aim.x,0D,aim.z).normalize(),2D);}
 /**
  * Starts a 10-tick scroll use. It refuses while the player is unusable, channeling, or inside the
  * scroll cooldown. For aid, sneaking targets the player; otherwise the target is the looked-at
  * entity within 4 blocks (aid) or 6 blocks. Frost picks a floor within 8. Nothing is spent here;
  * finishUse spends the scroll after checking again.
  */
 private static void beginUse(ServerPlayer player,int slot){if(!RevampSupport.usable(player)||PlayerService.channeling(player)||player.getPersistentData().getLongOr("lotm_scroll_ready",0L)>RevampSupport.now(player)){say(player,"unavailable");return;}ItemStack item=player.getInventory().getItem(slot);ScrollLedger.Scroll record=scroll(player,item);if(record==null){say(player,"spent");return;}String formula=record.formula();LivingEntity target=formula.equals("aid")&&player.isShiftKeyDown()?player:RevampSupport.looked(player,formula.equals("aid")?4D:6D);BlockPos floor=formula.equals("frost")?ArcaneGeometry.floor(player,8):null;Vec3 aim=player.getLookAngle();if(!useGeometry(player,formula,floor,target,aim)){say(player,"invalid_"+formula);return;}State state=state(player);state.unroll=new Unroll(token(item),formula,slot,RevampSupport.now(player)+10L,aim,floor,target==null?null:target.getUUID());CastingFocus.begin(player,10,.25D);SkillFeedback.begin(player,"revamp_hermit_pergaminho",10);}
 /**
  * A right-click with tokened paper in the main hand is intercepted at high priority and the
  * vanilla use is cancelled. Off-hand clicks and unmarked paper pass through.
  */
 @SubscribeEvent(priority=EventPriority.HIGH)public static void use(PlayerInteractEvent.RightClickItem event){if(!(event.getEntity() instanceof ServerPlayer player)||event.getHand()!=InteractionHand.MAIN_HAND||token(event.getItemStack())==null)return;event.setCanceled(true);event.setCancellationResult(InteractionResult.SUCCESS);beginUse(player,player.getInventory().getSelectedSlot());}
 /**
  * The same interception applies when the click lands on a block, so aiming at the ground still
  * unrolls the scroll.
  */
 @SubscribeEvent(priority=EventPriority.HIGH)public static void useBlock(PlayerInteractEvent.RightClickBlock event){if(!(event.getEntity() instanceof ServerPlayer player)||event.getHand()!=InteractionHand.MAIN_HAND||token(event.getItemStack())==null)return;event.setCanceled(true);event.setCancellationResult(InteractionResult.SUCCESS);beginUse(player,player.getInventory().getSelectedSlot());}
 /**
  * The stored slot must still hold the same token with an available record, and the geometry must
  * hold against the resolved target, which is null if it left the level. ledger.spend decides the
  * outcome; if it fails, the item is left untouched. On success one paper is removed and a 40-tick
  * cooldown starts. Frost lasts 60 ticks. Aid heals 4 and clears the wound mark. Torpor first ends
  * any existing slow, so the fixed-id modifier is never added twice, then halves speed and blocks
  * another torpor for 240 ticks. Wind pushes 0.55 horizontally and 0.48 upward.
  */
 private static void finishUse(ServerPlayer player,Unroll use){ItemStack item=player.getInventory().getItem(use.slot);ScrollLedger.Scroll record=scroll(player,item);LivingEntity target=use.target==null?null:use.target.equals(player.getUUID())?player:player.level().getEntity(use.target) instanceof LivingEntity living?living:null;if(!use.token.equals(token(item))||record==null||!useGeometry(player,use.formula,use.floor,target,use.aim)){say(player,"changed");return;}ScrollLedger ledger=ScrollLedger.get(player.level());if(!ledger.spend(use.token)){say(player,"spent");return;}item.shrink(1);player.containerMenu.broadcastChanges();player.getPersistentData().putLong("lotm_scroll_ready",RevampSupport.now(player)+40L);if(use.formula.equals("frost")){FROSTS.put(player,new Frost(player,RevampRuntime.Context.capture(player),use.floor,RevampSupport.now(player)+60L));ArcaneGeometry.ring(player,use.floor,1.5D,0xA4D5EB);}else if(use.formula.equals("aid")){target.heal(4F);target.getPersistentData().remove("lotm_physical_wound_until");ArcaneGeometry.particles(player,player.getEyePosition(),target.getEyePosition(),0xC9C6A5);}else if(use.formula.equals("torpor")){endTorpor(target);TORPORS.put(target,new Torpor(player,RevampRuntime.Context.capture(player),RevampSupport.now(player)+40L));AttributeInstance speed=target.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null)speed.addTransientModifier(new AttributeModifier(TORPOR,-.5D,AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));target.getPersistentData().putLong("lotm_scroll_torpor_resist",RevampSupport.now(player)+240L);if(target instanceof ServerPlayer victim&&PlayerService.channeling(victim))PlayerService.action(victim,new LotmNetwork.Action("cancel_cast","",0));MindFacts.put(target,"torpor",2,player,6,RevampSupport.now(player),40);}else{Vec3 lift=new Vec3(use.aim.x,0D,use.aim.z).normalize().scale(.55D);player.setDeltaMovement(player.getDeltaMovement().add(lift.x,.48D,lift.z));player.syncVelocity=true;HermitArts.cushion(player,40,4D);}SkillFeedback.success(player,"revamp_hermit_pergaminho",player.getEyePosition());say(player,"used",Component.translatable("lotm.arcane.formula."+use.formula));}
 /**
  * Torpors this player owns end when their context lapses, the target dies or changes level, or
  * time runs out. Frost ends on a lapsed context, expiry, a lost floor, or the owner moving past
  * 24 blocks (576 squared). Otherwise, every 5 ticks it redraws and gives visible enemies near the
  * block above the floor Slowness II for 15 ticks. Channels run only when a valid State exists.
  */
 public static void tick(ServerPlayer player){for(Map.Entry<LivingEntity,Torpor>entry:List.copyOf(TORPORS.entrySet()))if(entry.getValue().owner==player&&(!entry.getValue().context.valid(player)||!entry.getKey().isAlive()||entry.getKey().level()!=player.level()||entry.getValue().until<=RevampSupport.now(player)))endTorpor(entry.getKey());Frost frost=FROSTS.get(player);if(frost!=null){if(!frost.context.valid(player)||frost.until<=RevampSupport.now(player)||!ArcaneGeometry.floor(player,frost.floor)||player.distanceToSqr(Vec3.atCenterOf(frost.floor))>576D)FROSTS.remove(player);else if(RevampSupport.now(player)%5L==0L){ArcaneGeometry.ring(player,frost.floor,1.5D,0xA4D5EB);for(LivingEntity target:player.level().getEntitiesOfClass(LivingEntity.class,new AABB(frost.floor.above()).inflate(1.2D,1D,1.2D),entity->ArcaneGeometry.enemy(player,entity,24D)&&ArcaneGeometry.ordinaryTarget(player,entity)&&ArcaneGeometry.line(player,Vec3.atCenterOf(frost.floor.above()),entity.getEyePosition())))target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,15,1));}}State state=STATES.get(player);if(state==null)return;if(!state.context.valid(player)){clear(player);return;}
 // Inscribing is cancelled if the skill is lost or blocked, the player moves beyond 6 blocks of
 // the table, or the table is unloaded, removed or off-limits. At completion every precondition is
 // checked again, since inventory and notes may have changed over 120 ticks. Only then is the cost
 // charged, a ledger token created, the three inputs taken and the scroll added.
 if(state.craft!=null){Craft craft=state.craft;if(!RevampModules.acquired(PlayerService.state(player),"revamp_hermit_inscrever")||RevampLaw.blocks(player,"revamp_hermit_inscrever")||RevampTransfers.blocked(player,"revamp_hermit_inscrever")||player.distanceToSqr(Vec3.atCenterOf(craft.table))>36D||!player.level().hasChunkAt(craft.table)||!player.level().getBlockState(craft.table).is(Blocks.CRAFTING_TABLE)||!WorldService.mayUse(player,craft.table)){cancel(player);return;}if(RevampSupport.now(player)>=craft.until){state.craft=null;CastingFocus.clear(player);ScrollLedger ledger=ScrollLedger.get(player.level());if(!ArcaneFieldNotes.load(player).learned(craft.formula)||!inputs(player,craft.formula)||!room(player)||!ledger.room(player.getUUID(),RevampSupport.now(player))){say(player,"changed");return;}if(!ArcaneGeometry.charge(player,"revamp_hermit_inscrever",craftCost(craft.formula)))return;UUID token=ledger.create(player.getUUID(),player.getDisplayName().getString(),craft.formula,RevampSupport.now(player));ArcaneGeometry.take(player,Items.PAPER,1);ArcaneGeometry.take(player,Items.INK_SAC,1);ArcaneGeometry.take(player,REAGENTS.get(craft.formula),1);player.getInventory().add(paper(token,ledger.available(token)));player.containerMenu.broadcastChanges();say(player,"crafted",Component.translatable("lotm.arcane.formula."+craft.formula));SkillFeedback.success(player,"revamp_hermit_inscrever",Vec3.atCenterOf(craft.table.above()));}}
 // A finished scroll use is removed from State before finishUse so it cannot run twice. Summoning
 // is cancelled if the skill is lost, the focus floor fails, the caster moves beyond 6 blocks of
 // it, or the destination leaves sight. At completion, materials are checked again and a second
 // familiar is refused. The body is a 0.7 by 0.7 responsive Interaction one block above the
 // caster. The pages are item displays scaled to 0.35: an ink sac first, then two papers. If fewer
 // than three pages were created, every part is discarded. Materials are taken only after that.
 if(state.unroll!=null&&RevampSupport.now(player)>=state.unroll.until){Unroll use=state.unroll;state.unroll=null;CastingFocus.clear(player);finishUse(player,use);}if(state.prep!=null){Prep prep=state.prep;if(!RevampModules.acquired(PlayerService.state(player),"revamp_hermit_familiar")||!ArcaneGeometry.floor(player,prep.focus)||player.distanceToSqr(Vec3.atCenterOf(prep.focus))>36D||!ArcaneGeometry.line(player,player.getEyePosition(),prep.destination)){cancel(player);return;}if(RevampSupport.now(player)>=prep.until){state.prep=null;CastingFocus.clear(player);if(ArcaneGeometry.count(player,Items.PAPER)<1||ArcaneGeometry.count(player,Items.INK_SAC)<1||ArcaneGeometry.count(player,Items.GLOW_INK_SAC)<1||state.familiar!=null)return;Interaction body=EntityTypes.INTERACTION.create(player.level(),EntitySpawnReason.EVENT);if(body==null)return;CompoundTag bodyData=new CompoundTag();bodyData.putFloat("width",.7F);bodyData.putFloat("height",.7F);bodyData.putBoolean("response",true);body.load(TagValueInput.create(ProblemReporter.DISCARDING,player.registryAccess(),bodyData));body.snapTo(player.getX(),player.getY()+1D,player.getZ(),0F,0F);body.getPersistentData().putBoolean("lotm_ink_familiar",true);if(!player.level().addFreshEntity(body))return;ArrayList<Display.ItemDisplay>pages=new ArrayList<>();for(int index=0;index<3;index++){Display.ItemDisplay page=EntityTypes.ITEM_DISPLAY.create(player.level(),EntitySpawnReason.EVENT);if(page!=null){page.getSlot(0).set(new ItemStack(index==0?Items.INK_SAC:Items.PAPER));CompoundTag display=new CompoundTag();ListTag matrix=new ListTag();for(float value:new float[]{.35F,0,0,0,0,.35F,0,0,0,0,.35F,0,0,0,0,1})matrix.add(FloatTag.valueOf(value));display.put("transformation",matrix);page.load(TagValueInput.create(ProblemReporter.DISCARDING,player.registryAccess(),display));page.getSlot(0).set(new ItemStack(index==0?Items.INK_SAC:Items.PAPER));page.getPersistentData().putBoolean("lotm_ink_familiar",true);page.snapTo(body.getX(),body.getY(),body.getZ(),0F,0F);player.level().addFreshEntity(page);pages.add(page);}}if(pages.size()!=3){body.discard();pages.forEach(Entity::discard);return;}state.familiar=new Familiar(player,prep,body,pages);ArcaneGeometry.take(player,Items.PAPER,1);ArcaneGeometry.take(player,Items.INK_SAC,1);ArcaneGeometry.take(player,Items.GLOW_INK_SAC,1);say(player,"familiar_on");}}if(state.familiar!=null)familiar(player,state);}
 /**
  * The familiar is dismissed if its context lapses, it was hit or died, it expired, its focus
  * floor failed, or it is over 24 blocks away. Standing in fluid or off-limits ground, or the
  * skill being blocked, also dismisses it. Upkeep is paid every 20 ticks, and a failed payment
  * dismisses it. For task 0 it heads 0.25 above the item until it is within 1 block with a clear
  * line, then sets carrying. Each tick it steps at most 0.18 blocks, ignoring offsets under about
  * 0.22 blocks (0.05 squared). A blocked or wet step dismisses it.
  */
 private static void familiar(ServerPlayer player,State state){Familiar familiar=state.familiar;Vec3 previous=familiar.body.position();if(!familiar.context.valid(player)||familiar.body.getLastAttacker()!=null||!familiar.body.isAlive()||RevampSupport.now(player)>=familiar.until||!ArcaneGeometry.floor(player,familiar.focus)||player.distanceToSqr(familiar.body)>576D||!player.level().getFluidState(familiar.body.blockPosition()).isEmpty()||!WorldService.mayUse(player,familiar.body.blockPosition())||RevampLaw.blocks(player,"revamp_hermit_familiar")||RevampTransfers.blocked(player,"revamp_hermit_familiar")){dismiss(player,state);return;}if(RevampSupport.now(player)>=familiar.fee){if(!OccultService.pay(player,RevampModules.referenceCost(7,.2D))){dismiss(player,state);return;}familiar.fee=RevampSupport.now(player)+20L;}Vec3 target=familiar.destination;Entity carried=familiar.item==null?null:player.level().getEntity(familiar.item);if(familiar.task==0&&!(carried instanceof ItemEntity)){dismiss(player,state);return;}if(familiar.task==0&&!familiar.carrying){if(carried.position().distanceToSqr(previous)<1D&&ArcaneGeometry.line(player,carried.position(),previous))familiar.carrying=true;else target=carried.position().add(0D,.25D,0D);}Vec3 delta=target.subtract(previous);if(delta.lengthSqr()>.05D){Vec3 next=previous.add(delta.normalize().scale(Math.min(.18D,delta.length())));if(!ArcaneGeometry.line(player,previous,next)||!player.level().getFluidState(BlockPos.containing(next)).isEmpty()){dismiss(player,state);return;}familiar.body.setPos(next);}
 // Pages sit at x offsets of -0.16, 0 and 0.16 and bob up to 0.08, with phases 6 ticks apart. The
 // ink-sac page keeps yaw 0 while the papers swing up to 35 degrees.
 for(int index=0;index<3;index++){double bob=Math.sin((RevampSupport.now(player)+index*6L)*.45D);Display.ItemDisplay page=familiar.pages.get(index);page.setPos(familiar.body.getX()+(index-1)*.16D,familiar.body.getY()+.2D+Math.abs(bob)*.08D,familiar.body.getZ());page.setYRot(index==0?0F:(float)(bob*35D));}
 // Within 1.5 blocks (2.25 squared), the carried item is checked again for ownership and the
 // 16-item limit. When the line is clear, it is pulled a quarter of its offset toward the body
 // with a 0.07 lift.
 if(familiar.task==0&&carried instanceof ItemEntity loose&&loose.distanceToSqr(familiar.body)<2.25D){if(!owned(player,loose)||loose.getItem().getCount()>16){dismiss(player,state);return;}Vec3 push=familiar.body.position().subtract(loose.position());if(ArcaneGeometry.line(player,loose.position(),familiar.body.position()))loose.setDeltaMovement(push.scale(.25D).add(0D,.07D,0D));loose.syncVelocity=true;}
 // Arrival means within about 0.45 blocks (0.2 squared). Task 0 completes only once the item is
 // within about 0.9 blocks (0.8 squared); otherwise done resets and the check repeats next tick.
 // Task 2 tries the seal in the block below the hover point and dismisses either way. Task 1
 // reports up to three visible living entities within 6 blocks and the count, then stays until
 // expiry, with done stopping repeat reports.
 if(!familiar.done&&familiar.body.position().distanceToSqr(familiar.destination)<.2D){familiar.done=true;if(familiar.task==0){if(carried.position().distanceToSqr(familiar.destination)>.8D){familiar.done=false;return;}say(player,"delivered");dismiss(player,state);}else if(familiar.task==2){if(HermitArts.activateWithFamiliar(player,BlockPos.containing(familiar.destination).below(),familiar.body.position()))say(player,"seal_activated");dismiss(player,state);}else{int count=0;for(LivingEntity nearby:player.level().getEntitiesOfClass(LivingEntity.class,familiar.body.getBoundingBox().inflate(6D),entity->entity!=player&&entity.isAlive())){if(count<3&&ArcaneGeometry.line(player,familiar.body.position().add(0D,.4D,0D),nearby.getEyePosition())){say(player,"observed",nearby.getDisplayName(),nearby.blockPosition().getX(),nearby.blockPosition().getY(),nearby.blockPosition().getZ());count++;}}say(player,"watch_done",count);}}}
 /**
  * Discards the body and every page and frees the slot. It does nothing when no familiar exists,
  * so callers need not check.
  */
 private static void dismiss(ServerPlayer player,State state){Familiar familiar=state.familiar;if(familiar==null)return;familiar.body.discard();familiar.pages.forEach(Entity::discard);state.familiar=null;}
 /**
  * Removes the entry and the slow modifier by id. On an entity without torpor, both removals
  * simply find nothing.
  */
 private static void endTorpor(LivingEntity entity){TORPORS.remove(entity);AttributeInstance speed=entity.getAttribute(Attributes.MOVEMENT_SPEED);if(speed!=null)speed.removeModifier(TORPOR);}
 /**
  * Any real health damage on the server breaks torpor. Player attacks, mob attacks and projectiles
  * also mark a wound for 600 ticks of overworld game time, the window aid scrolls need. A damaged
  * player loses any pending channel.
  */
 @SubscribeEvent public static void damage(LivingDamageEvent.Post event){if(event.getHealthDamage()<=0F||!(event.getEntity().level() instanceof ServerLevel level))return;endTorpor(event.getEntity());if(event.getSource().is(DamageTypes.PLAYER_ATTACK)||event.getSource().is(DamageTypes.MOB_ATTACK)||event.getSource().is(DamageTypeTags.IS_PROJECTILE))event.getEntity().getPersistentData().putLong("lotm_physical_wound_until",level.getServer().overworld().getGameTime()+600L);if(event.getEntity() instanceof ServerPlayer player)cancel(player);}
 /**
  * Hitting a familiar's body from within 4 blocks (16 squared), on ground the attacker may use,
  * dismisses it for its owner and cancels the attack, whoever the attacker is.
  */
 @SubscribeEvent public static void hit(AttackEntityEvent event){if(!(event.getEntity() instanceof ServerPlayer player))return;for(Map.Entry<ServerPlayer,State>entry:List.copyOf(STATES.entrySet())){Familiar familiar=entry.getValue().familiar;if(familiar!=null&&event.getTarget()==familiar.body&&player.distanceToSqr(familiar.body)<=16D&&WorldService.mayUse(player,familiar.body.blockPosition())){dismiss(entry.getKey(),entry.getValue());event.setCanceled(true);return;}}}
 /**
  * Sneak-right-clicking a usable frost floor block removes every frost zone anchored there in the
  * same level, including other players' zones.
  */
 @SubscribeEvent public static void touch(PlayerInteractEvent.RightClickBlock event){if(!(event.getEntity() instanceof ServerPlayer player)||!player.isShiftKeyDown()||!WorldService.mayUse(player,event.getPos()))return;for(Map.Entry<ServerPlayer,Frost>entry:List.copyOf(FROSTS.entrySet()))if(entry.getValue().owner.level()==player.level()&&entry.getValue().floor.equals(event.getPos()))FROSTS.remove(entry.getKey());}
 /**
  * Tagged familiar parts loaded from saved chunks are discarded, since the State that moved them
  * is held only in memory.
  */
 @SubscribeEvent public static void loaded(EntityJoinLevelEvent event){if(event.loadedFromDisk()&&event.getEntity().getPersistentData().getBooleanOr("lotm_ink_familiar",false))event.getEntity().discard();}
 /**
  * Drops all three channels. It clears the casting focus only when one was pending, so with
  * nothing pending another skill's focus is left alone.
  */
 public static void cancel(ServerPlayer player){State state=STATES.get(player);if(state==null)return;boolean channeled=state.craft!=null||state.unroll!=null||state.prep!=null;state.craft=null;state.unroll=null;state.prep=null;if(channeled)CastingFocus.clear(player);}
 /**
  * Full teardown: the channels, the State with its familiar, the frost zone, and every torpor the
  * player owns or is under.
  */
 public static void clear(ServerPlayer player){cancel(player);State state=STATES.remove(player);if(state!=null)dismiss(player,state);FROSTS.remove(player);for(Map.Entry<LivingEntity,Torpor>entry:List.copyOf(TORPORS.entrySet()))if(entry.getValue().owner==player||entry.getKey()==player)endTorpor(entry.getKey());}
 /**
  * Inscribing shows the cost of the current formula, or frost's cost when no State exists. The
  * scroll skill reports cost 0, a 40-tick cooldown, and the ticks remaining, never below 0.
  */
 public static void describe(ServerPlayer player,String id,JsonObject row){State state=STATES.get(player);if(id.equals("revamp_hermit_inscrever"))row.addProperty("cost",craftCost(FORMS[state==null?0:state.formula]));if(id.equals("revamp_hermit_pergaminho")){row.addProperty("cost",0);row.addProperty("cooldownTicks",40);row.addProperty("cooldownRemainingTicks",Math.max(0L,player.getPersistentData().getLongOr("lotm_scroll_ready",0L)-RevampSupport.now(player)));}}
 /**
  * Adds an inscribed block only when the player has a State. The formula is reported by name and
  * the task by its index.
  */
 public static void snapshot(ServerPlayer player,JsonObject data){State state=STATES.get(player);if(state==null)return;JsonObject out=new JsonObject();out.addProperty("formula",FORMS[state.formula]);out.addProperty("task",state.task);out.addProperty("familiar",state.familiar!=null);out.addProperty("crafting",state.craft!=null);data.add("inscribed",out);}
 private InscribedArts(){}
}
