/*
 * Runs an isolated server-side smoke test of the artifact system and returns how many assertions
 * passed. It clears a fixed block box, adds a fake survival player and checks several things in
 * turn: artifact minting for every pathway and sequence 9 to 5, the workshop menu's forge, cancel
 * and close paths, item right-click effects for each spell form, cooldown and identity rules,
 * projectile cover, wild-beyonder drops and the paragon merchant. The shared `checks` counter is
 * reset at the start of each run, and the first failing check aborts the run. The finally block
 * restores the blocks, game time, difficulty and removes the player and spawned actors. A passing
 * run writes a JSON report.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.WorldAbilityService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;
import br.com.dalnoren.world.beyonder.WildBeyonders;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/** Drives real workshop/merchant menu clicks, native item use and combat drops. */
public final class ArtifactSmoke {
    /**
     * Count of assertions made in the current run; reset by run and reported in the JSON summary.
     */
    private static int checks;
    /**
     * Counts every assertion, including failing ones, then throws with an "artifact_fixture_"
     * prefix so the failing step can be read from the exception message.
     */
    private static void check(boolean ok, String why){checks++;if(!ok)throw new IllegalStateException("artifact_fixture_"+why);}
    /**
     * Fake player with a random UUID that can take damage and plays in survival, so health,
     * effects and costs behave as for a normal player. Marking the client as loaded lets the
     * server treat this connectionless player as present.
     */
    private static final class Probe extends FakePlayer{ Probe(ServerLevel l){super(l,new GameProfile(UUID.randomUUID(),"LotmArtifact"));setPermanentlyInvulnerable(false);setGameMode(GameType.SURVIVAL);connection.markClientLoaded(); }
      /**
       * Builds the menu directly under the fixed container id 62 and installs it as the open menu
       * without sending anything to a client. A null provider or a null menu yields an empty
       * result and leaves the current menu unchanged.
       */
      public OptionalInt openMenu(MenuProvider p,Consumer<RegistryFriendlyByteBuf> x){ if(p==null) return OptionalInt.empty(); AbstractContainerMenu m=p.createMenu(62,getInventory(),this); if(m==null) return OptionalInt.empty(); this.containerMenu=m; return OptionalInt.of(62); }
      /**
       * After a successful teleport, snapTo reapplies the exact requested coordinates and
       * rotation.
       */
      @Override public boolean teleportTo(net.minecraft.server.level.ServerLevel l,double x,double y,double z,Set<Relative> r,float yaw,float pitch,boolean reset){boolean ok=super.teleportTo(l,x,y,z,r,yaw,pitch,reset);if(ok)snapTo(x,y,z,yaw,pitch);return ok;}}
    /**
     * Resets the probe between scenarios. An empty path gives a fresh non-beyonder state;
     * otherwise it gives an admin state at that pathway and sequence.
     */
    private static void ready(ServerPlayer p,String path,int sequence){
        // Setting containerMenu back to inventoryMenu drops any open menu reference without
        // running close logic, so leftover menus cannot leak into the next scenario.
        PlayerService.save(p,path.isEmpty()?CharacterState.newState():CharacterState.adminSequence(path,sequence));OccultService.save(p,new OccultState());p.removeAllEffects();p.containerMenu=p.inventoryMenu;}
    /**
     * Simulates time without ticking the world. Each step raises world game time and the probe's
     * tickCount by one and runs ArtifactCombat.tick. Cooldowns measured against game time and
     * pending combat effects advance only through this loop.
     */
    private static void advance(ServerLevelData data,ServerPlayer p,int ticks){ for(int i=0;i<ticks;i++){data.setGameTime(data.getGameTime()+1);p.tickCount++;ArtifactCombat.tick(p);} }
    /**
     * Fills the workshop input slots. Slot 0 gets the characteristic, slot 1 a damaged iron sword
     * as the vessel, and slots 2 to 4 two dirt each. Because each sacrifice slot holds 2, a single
     * debit leaves a visible count of 1.
     */
    private static void inputs(ArtifactWorkshopMenu m,String path,int sequence){
        m.getSlot(0).set(OccultContent.characteristic(path,sequence));ItemStack vessel=new ItemStack(Items.IRON_SWORD);vessel.setDamageValue(42);m.getSlot(1).set(vessel);for(int i=2;i<=4;i++)m.getSlot(i).set(new ItemStack(Items.DIRT,2));}
    /**
     * Artifact metadata for a clock item carrying the given spell, owned by the probe. The
     * sequence is derived from the spell id, so it always matches the skill.
     */
    private static ArtifactData data(ServerPlayer p,WildBeyonderSpellbook.Spell spell){return new ArtifactData(UUID.randomUUID(),ArtifactSkills.sequence(spell.id()),spell.id(),"minecraft:clock",p.getUUID(),"paragon_shop","");}
    /**
     * Counts drops that are either artifacts or characteristics compatible with the sequence. An
     * exclusive drop handler must yield exactly one such core item.
     */
    private static long core(LivingDropsEvent e,String sequence){return e.getDrops().stream().filter(d->ArtifactData.read(d.getItem())!=null||OccultContent.compatible(d.getItem(),sequence)).count();}
    /**
     * Refuses to run unless the JVM property lotm.smoke is true.
     */
    public static int run(MinecraftServer server) throws Exception{
        // Records the world's game time and difficulty so the finally block can put them back. The
        // choices and forms counters feed the report.
        if(!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated_fixture_only");checks=0;ServerLevel o=server.overworld();ServerLevelData wd=(ServerLevelData)o.getLevelData();long original=wd.getGameTime();BlockPos origin=new BlockPos(6576,288,6576);Probe p=new Probe(o);ArrayList<Entity> actors=new ArrayList<>();LinkedHashMap<BlockPos,BlockState> changed=new LinkedHashMap<>();Difficulty difficulty=o.getDifficulty();int choices=0;int forms=0;
        // SmokeLoadedArea is closed automatically; it is used to keep the fixture area loaded and
        // visible around the origin.
        try(SmokeLoadedArea area=new SmokeLoadedArea(o,origin)){
            // Every use permission is granted so placement and ability checks do not depend on
            // protection rules. The box from (-3,-1,-4) to (19,3,12) relative to origin is 23 by 5
            // by 17 blocks. Its bottom layer becomes stone and the rest air. Each original state
            // is saved before overwriting for later restoration, and a block entity inside the box
            // aborts the run because only block states are saved.
            WorldService.setUsePermission((player,pos)->true);server.setDifficulty(Difficulty.NORMAL,true);for(BlockPos pos:BlockPos.betweenClosed(origin.offset(-3,-1,-4),origin.offset(19,3,12))){BlockPos immutable=pos.immutable();check(o.getBlockEntity(immutable)==null,"fixture_not_block_entity");changed.put(immutable,o.getBlockState(immutable));o.setBlock(immutable,(immutable.getY()==origin.getY()-1?Blocks.STONE:Blocks.AIR).defaultBlockState(),2);}
            p.snapTo(origin.getX()+.5,origin.getY(),origin.getZ()+.5,0,0);o.addNewPlayer(p);area.ensureVisible();
            // Mints one artifact per pathway and sequence from a damaged iron sword. The minted
            // item must keep the metadata and the sword's item model, be a single non-damageable
            // item, and have zero cooldown left at the current game time. The last two arguments
            // mark it as workshop output whose characteristic is the same sequence string.
            for(Catalog.Pathway path:Catalog.INSTANCE.pathways()) for(int seq=9;seq>=5;seq--){String sequence=path.id()+"_"+seq;List<WildBeyonderSpellbook.Spell> options=ArtifactSkills.own(path.id(),seq);choices+=options.size();ArtifactData metadata=new ArtifactData(UUID.randomUUID(),sequence,options.getFirst().id(),"minecraft:iron_sword",p.getUUID(),"workshop",sequence);ItemStack source=new ItemStack(Items.IRON_SWORD);source.setDamageValue(42);ItemStack minted=ArtifactAuthority.mint(o,metadata,source);check(metadata.equals(ArtifactData.read(minted)),"metadata "+sequence);check(minted.get(DataComponents.ITEM_MODEL).equals(source.get(DataComponents.ITEM_MODEL)),"appearance "+sequence);check(!minted.isDamageableItem()&&minted.getCount()==1,"cosmetic_without_equipment_clone "+sequence);check(ArtifactAuthority.remaining(o,metadata,wd.getGameTime())==0,"registered_world_proof "+sequence);}
            // Forges a sun artifact at each sequence through a paragon 7 holder casting the
            // workshop ability. Buttons 100 and up select a skill by index, so 100 plus size minus
            // 1 picks the last one, and button 0 starts the forge. The result must not appear
            // after 239 ticks and must appear on the 240th. Slots 0 and 1 are used up, and each
            // sacrifice slot loses exactly one item. An extra tick must not add a second output.
            for(int seq:new int[]{9,8,7,6,5}){ready(p,"paragon",7);check(RevampModules.acquired(PlayerService.state(p),"revamp_paragon_forja"),"workshop_hotbar_acquired");WorldAbilityService.cast(p,"paragon_7_world_artifact_workshop");check(p.containerMenu instanceof ArtifactWorkshopMenu,"native_workshop_opened");ArtifactWorkshopMenu m=(ArtifactWorkshopMenu)p.containerMenu;inputs(m,"sun",seq);check(m.options().stream().allMatch(option->option.sequence()==seq&&ArtifactSkills.sequence(option.id()).equals("sun_"+seq)),"same_sequence_choices "+seq);check(m.clickMenuButton(p,100+m.options().size()-1),"select_last_real_skill");String selected=m.selection().id();check(m.clickMenuButton(p,0)&&m.busy(),"start_forge");check(!m.getSlot(0).mayPickup(p)&&!m.getSlot(2).mayPlace(new ItemStack(Items.DIAMOND)),"inputs_locked");for(int i=1;i<240;i++)m.tick();check(m.getSlot(5).getItem().isEmpty(),"no_early_result");m.tick();ArtifactData forged=ArtifactData.read(m.getSlot(5).getItem());check(forged!=null&&forged.sequence().equals("sun_"+seq)&&forged.skill().equals(selected)&&forged.characteristic().equals("sun_"+seq),"exact_selected_output "+seq);check(m.getSlot(0).getItem().isEmpty()&&m.getSlot(1).getItem().isEmpty(),"characteristic_and_vessel_consumed");for(int i=2;i<=4;i++)check(m.getSlot(i).getItem().getCount()==1,"any_repeated_sacrifice_one_consumed");m.tick();check(m.getSlot(5).getItem().getCount()==1,"no_duplicate_finish");p.closeContainer();p.getInventory().clearContent();}
            // Button 1 cancels a running forge and leaves all inputs in place. The forge is then
            // restarted and the menu closed. Closing must return exactly the one door_7
            // characteristic and all 6 dirt (3 slots of 2) to the inventory.
            ready(p,"paragon",7);ArtifactWorkshop.open(p);ArtifactWorkshopMenu m=(ArtifactWorkshopMenu)p.containerMenu;inputs(m,"door",7);check(m.clickMenuButton(p,0)&&m.clickMenuButton(p,1),"cancel_button");check(!m.busy()&&m.getSlot(0).hasItem()&&m.getSlot(5).getItem().isEmpty(),"cancel_preserves_all");m.clickMenuButton(p,0);p.closeContainer();check(p.getInventory().countItem(OccultContent.CHARACTERISTICS.get("door_7").get())==1&&p.getInventory().countItem(Items.DIRT)==6,"close_returns_exact_inputs");p.getInventory().clearContent();
            // Swapping the characteristic for a different sequence while forging must stop the
            // forge on the next tick. Nothing is produced and no sacrifice is taken, so slot 2
            // still holds 2.
            ready(p,"paragon",7);ArtifactWorkshop.open(p);m=(ArtifactWorkshopMenu)p.containerMenu;inputs(m,"sun",7);m.clickMenuButton(p,0);m.getSlot(0).set(OccultContent.characteristic("sun",5));m.tick();check(!m.busy()&&m.getSlot(5).getItem().isEmpty()&&m.getSlot(2).getItem().getCount()==2,"server_mutation_cancels_without_debit");p.closeContainer();p.getInventory().clearContent();
            // Paragon 8, sun 7 and a non-beyonder must all be refused. The workshop cast must
            // leave the inventory menu open, and eligible must report false.
            for(String path:List.of("paragon","sun","")){ready(p,path,path.equals("paragon")?8:7);WorldAbilityService.cast(p,"paragon_7_world_artifact_workshop");check(p.containerMenu==p.inventoryMenu&&!ArtifactWorkshop.eligible(p),"unacquired_workshop_refused "+path);}
            // Picks one spell per form across all pathways and sequences 9 to 5. A later spell
            // replaces the stored one only when it has condition "none" and the stored one does
            // not, so unconditioned spells are preferred, and otherwise the first one found wins.
            EnumMap<WildBeyonderSpellbook.Form,WildBeyonderSpellbook.Spell> formChoices=new EnumMap<>(WildBeyonderSpellbook.Form.class);for(Catalog.Pathway path:Catalog.INSTANCE.pathways())for(int seq=9;seq>=5;seq--)for(WildBeyonderSpellbook.Spell spell:ArtifactSkills.own(path.id(),seq)){if(formChoices.containsKey(spell.form())&&(!spell.condition().equals("none")||formChoices.get(spell.form()).condition().equals("none")))continue;formChoices.put(spell.form(),spell);}
            // For each chosen form, a no-AI 100-health zombie is placed 2.5 blocks along +z, and
            // the probe looks at it. Each form's precondition is set up: low health, poison, a
            // speed effect to steal, a pickaxe at damage 40, or a ground target for TRAP. One real
            // right-click must succeed and record exactly one use and a spirituality cost. SHOT
            // and TRAP get ticks to resolve, and the zombie is moved back onto the trap before its
            // trigger tick. REPAIR passes only at damage 16. Finally 500 ticks pass so the next
            // form starts without a cooldown.
            for(var entry:formChoices.entrySet()){WildBeyonderSpellbook.Spell spell=entry.getValue();ready(p,"sun",5);p.getInventory().clearContent();p.snapTo(origin.getX()+.5,origin.getY(),origin.getZ()+.5,0,0);p.setHealth(p.getMaxHealth());Zombie anchor=EntityTypes.ZOMBIE.create(o,EntitySpawnReason.EVENT);actors.add(anchor);anchor.setNoAi(true);anchor.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);anchor.setHealth(100);anchor.snapTo(p.getX(),p.getY(),p.getZ()+2.5,0,0);o.addFreshEntity(anchor);area.ensureVisible();p.lookAt(EntityAnchorArgument.Anchor.EYES,anchor.getEyePosition());if(spell.form()==WildBeyonderSpellbook.Form.HEAL)p.setHealth(4);if(spell.form()==WildBeyonderSpellbook.Form.CLEANSE)p.addEffect(new MobEffectInstance(MobEffects.POISON,100,0));if(spell.form()==WildBeyonderSpellbook.Form.STEAL)anchor.addEffect(new MobEffectInstance(MobEffects.SPEED,100,0));if(spell.form()==WildBeyonderSpellbook.Form.REPAIR){ItemStack tool=new ItemStack(Items.IRON_PICKAXE);tool.setDamageValue(40);p.getInventory().setItem(1,tool);}if(spell.form()==WildBeyonderSpellbook.Form.TRAP)p.lookAt(EntityAnchorArgument.Anchor.EYES,new Vec3(p.getX(),p.getY()-1,p.getZ()+2.5));ArtifactData metadata=data(p,spell);ItemStack item=ArtifactAuthority.mint(o,metadata,new ItemStack(Items.CLOCK));p.setItemInHand(InteractionHand.MAIN_HAND,item);double spirituality=PlayerService.state(p).spirituality();Vec3 before=p.position();check(item.getItem().use(o,p,InteractionHand.MAIN_HAND)==InteractionResult.SUCCESS,"actual_item_right_click "+spell.form());check(ArtifactAuthority.uses(o,metadata)==1&&PlayerService.state(p).spirituality()<spirituality,"one_authoritative_payment "+spell.form());if(spell.form()==WildBeyonderSpellbook.Form.SHOT)advance(wd,p,8);if(spell.form()==WildBeyonderSpellbook.Form.TRAP){advance(wd,p,20);anchor.snapTo(p.getX(),p.getY(),p.getZ()+2.5,0,0);area.ensureVisible();advance(wd,p,1);}boolean effect=switch(spell.form()){case HEAL->p.getHealth()>4;case CLEANSE->!p.hasEffect(MobEffects.POISON);case REPAIR->p.getInventory().getItem(1).getDamageValue()==16;case DASH->p.position().distanceTo(before)>1D;case GUARD->p.hasEffect(MobEffects.RESISTANCE);case STANCE->p.hasEffect(MobEffects.STRENGTH);case BUFF->!p.getActiveEffects().isEmpty();case STEAL->!anchor.hasEffect(MobEffects.SPEED)&&p.hasEffect(MobEffects.SPEED);case MARK->anchor.hasEffect(MobEffects.GLOWING);case CONTROL->anchor.hasEffect(MobEffects.SLOWNESS);case TRAP->anchor.hasEffect(MobEffects.SLOWNESS);default->anchor.getHealth()<100||!anchor.getActiveEffects().isEmpty();};check(effect,"real_effect "+spell.form());forms++;anchor.discard();advance(wd,p,500);}
            // Covers cooldown and cost rules with an off-hand heal artifact. At full health it
            // must fail with no use, spirituality or sanity cost; at 4 health it must succeed. A
            // copy of the same item is refused while cooling down, and so is a freshly minted
            // artifact with the same skill for the same holder. Resetting the holder's occult
            // state does not clear the item's own recorded cooldown. After 500 ticks the copy
            // works and uses reaches 2. Reusing an existing id with a different skill must make
            // remaining throw IOException.
            ready(p,"sun",5);p.getInventory().clearContent();p.snapTo(origin.getX()+.5,origin.getY(),origin.getZ()+.5,0,0);p.setHealth(p.getMaxHealth());WildBeyonderSpellbook.Spell heal=formChoices.get(WildBeyonderSpellbook.Form.HEAL);ArtifactData metadata=data(p,heal);ItemStack item=ArtifactAuthority.mint(o,metadata,new ItemStack(Items.CLOCK));p.setItemInHand(InteractionHand.OFF_HAND,item);double spirituality=PlayerService.state(p).spirituality();check(item.getItem().use(o,p,InteractionHand.OFF_HAND)==InteractionResult.FAIL&&ArtifactAuthority.uses(o,metadata)==0&&PlayerService.state(p).spirituality()==spirituality&&OccultService.state(p).sanity==100,"full_health_refusal_no_cost");p.setHealth(4);check(item.getItem().use(o,p,InteractionHand.OFF_HAND)==InteractionResult.SUCCESS,"offhand_right_click_works");ItemStack duplicate=item.copy();double sanity=OccultService.state(p).sanity;p.setHealth(4);check(!ArtifactCombat.use(p,duplicate,metadata)&&ArtifactAuthority.uses(o,metadata)==1&&OccultService.state(p).sanity==sanity,"duplicate_copy_no_cooldown_bypass");ArtifactData sameModelSameSkill=data(p,heal);check(!ArtifactCombat.use(p,ArtifactAuthority.mint(o,sameModelSameSkill,new ItemStack(Items.CLOCK)),sameModelSameSkill)&&ArtifactAuthority.uses(o,sameModelSameSkill)==0,"different_artifact_shares_holder_recovery");OccultService.save(p,new OccultState());check(!ArtifactCombat.use(p,duplicate,metadata)&&ArtifactAuthority.remaining(o,metadata,wd.getGameTime())>0,"persisted_item_cooldown_survives_holder_reset");advance(wd,p,500);check(ArtifactCombat.use(p,duplicate,metadata)&&ArtifactAuthority.uses(o,metadata)==2,"same_world_record_recovers_once");ArtifactData copiedId=new ArtifactData(metadata.id(),"sun_9",ArtifactSkills.own("sun",9).getFirst().id(),"minecraft:clock",p.getUUID(),"paragon_shop","");boolean copiedRejected=false;try{ArtifactAuthority.remaining(o,copiedId,wd.getGameTime());}catch(IOException expected){copiedRejected=true;}check(copiedRejected,"copied_uuid_changed_skill_rejected");
            // A non-beyonder can still use an artifact; the cost shows as a sanity drop below 98
            // and no sequence is set. A stone block at origin offset (0,1,3) sits between the
            // probe and a zombie 6 blocks away. The shot launches but causes no damage, neither at
            // once nor after 12 ticks. Once the block is removed and the cooldown has passed, a
            // new shot must damage the target within 12 ticks.
            ready(p,"",9);p.setHealth(4);ArtifactData nonBeyonder=data(p,heal);ItemStack normalItem=ArtifactAuthority.mint(o,nonBeyonder,new ItemStack(Items.CLOCK));check(ArtifactCombat.use(p,normalItem,nonBeyonder)&&PlayerService.state(p).currentSequence()==null&&OccultService.state(p).sanity<98,"non_beyonder_uses_item_via_sanity");ready(p,"sun",5);WildBeyonderSpellbook.Spell shot=formChoices.get(WildBeyonderSpellbook.Form.SHOT);Zombie target=EntityTypes.ZOMBIE.create(o,EntitySpawnReason.EVENT);actors.add(target);target.setNoAi(true);target.snapTo(p.getX(),p.getY(),p.getZ()+6,0,0);o.addFreshEntity(target);area.ensureVisible();p.lookAt(EntityAnchorArgument.Anchor.EYES,target.getEyePosition());BlockPos cover=origin.offset(0,1,3);o.setBlock(cover,Blocks.STONE.defaultBlockState(),2);ArtifactData covered=data(p,shot);check(ArtifactCombat.use(p,ArtifactAuthority.mint(o,covered,new ItemStack(Items.CLOCK)),covered),"covered_shot_launches");check(target.getHealth()==target.getMaxHealth(),"no_instant_shot_hit");advance(wd,p,12);check(target.getHealth()==target.getMaxHealth(),"solid_cover_blocks_projectile");o.setBlock(cover,Blocks.AIR.defaultBlockState(),2);advance(wd,p,500);ArtifactData exposed=data(p,shot);check(ArtifactCombat.use(p,ArtifactAuthority.mint(o,exposed,new ItemStack(Items.CLOCK)),exposed),"uncovered_shot_launches");advance(wd,p,12);check(target.getHealth()<target.getMaxHealth(),"swept_projectile_body_hit");target.discard();
            // Runs once for a failed and once for a successful artifact roll. The roll depends on
            // the beyonder's UUID, so seeds of UUID(270, seed) are scanned until the roll matches
            // the wanted outcome. All equipment slots are emptied and an iron axe is given so the
            // reward's appearance is predictable. Exactly one core item must drop: an artifact
            // shaped like the axe on success, otherwise a compatible characteristic. A second
            // death event must drop nothing, and a reward with the flag false must not be an
            // artifact.
            ready(p,"sun",5);for(boolean success:List.of(false,true)){WildBeyonderEntity beyonder=WildBeyonderContent.TYPE.get().create(o,EntitySpawnReason.EVENT);actors.add(beyonder);beyonder.configure("paragon",7,0,false);long seed=0;while(ArtifactSkills.artifactRoll(new UUID(270,seed))!=success)seed++;beyonder.setUUID(new UUID(270,seed));beyonder.snapTo(p.getX()+2,p.getY(),p.getZ(),0,0);for(var slot:List.of(EquipmentSlot.MAINHAND,EquipmentSlot.OFFHAND,EquipmentSlot.HEAD,EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET))beyonder.setItemSlot(slot,ItemStack.EMPTY);beyonder.setItemSlot(EquipmentSlot.MAINHAND,new ItemStack(Items.IRON_AXE));LivingDropsEvent loot=new LivingDropsEvent(beyonder,o.damageSources().playerAttack(p),new ArrayList<>(),true);WildBeyonders.drops(loot);check(core(loot,"paragon_7")==1,"exclusive_core_drop "+success);ArtifactData reward=loot.getDrops().stream().map(drop->ArtifactData.read(drop.getItem())).filter(Objects::nonNull).findFirst().orElse(null);check(success?(reward!=null&&reward.sequence().equals("paragon_7")&&reward.appearance().equals("minecraft:iron_axe")):(reward==null&&loot.getDrops().stream().anyMatch(drop->OccultContent.compatible(drop.getItem(),"paragon_7"))),"matching_rank_roll_and_used_model "+success);LivingDropsEvent repeated=new LivingDropsEvent(beyonder,o.damageSources().playerAttack(p),new ArrayList<>(),true);WildBeyonders.drops(repeated);check(repeated.getDrops().isEmpty(),"duplicate_death_refused");check(ArtifactData.read(ArtifactLoot.reward(beyonder,false))==null,"environment_falls_back_characteristic");}
            // Opens the paragon contact's real merchant menu. It must buy 110 characteristics and
            // stock 7 artifacts. Selling a sun_5 characteristic previews and then pays 8 SOLI and
            // uses the offer once. Buying an artifact with a copy of its cost must give the same
            // metadata, take the payment and leave the offer out of stock. Reopening keeps both
            // stock states. After 24000 more ticks the artifact offer is fresh and carries a new
            // id. A non-paragon contact adds no artifact offers.
            ready(p,"",9);ExpansionOrganizations.ContactNpc paragon=(ExpansionOrganizations.ContactNpc)ExpansionOrganizations.CONTACTS.get("paragon").get().create(o,EntitySpawnReason.EVENT);actors.add(paragon);paragon.snapTo(p.getX()+2,p.getY(),p.getZ(),0,0);o.addFreshEntity(paragon);area.ensureVisible();ExpansionOrganizations.contact(p,paragon);check(p.containerMenu instanceof MerchantMenu,"real_paragon_market");MerchantOffers offers=paragon.getOffers();check(offers.stream().filter(offer->!OccultContent.characteristic(offer.getItemCostA().itemStack()).isEmpty()).count()==110,"all_characteristics_bought");check(offers.stream().filter(offer->ArtifactData.read(offer.getResult())!=null).count()==7,"seven_artifacts_stocked");MerchantOffer characteristic=offers.stream().filter(offer->offer.getItemCostA().itemStack().is(OccultContent.CHARACTERISTICS.get("sun_5").get())).findFirst().orElseThrow();int characteristicCard=offers.indexOf(characteristic);MerchantMenu shop=(MerchantMenu)p.containerMenu;shop.setSelectionHint(characteristicCard);shop.getSlot(0).set(OccultContent.characteristic("sun",5));shop.updateSellItem();check(shop.getSlot(2).getItem().is(BrokerContent.SOLI.get())&&shop.getSlot(2).getItem().getCount()==8,"characteristic_price_native_preview");shop.clicked(2,0,ContainerInput.PICKUP,p);check(shop.getCarried().getCount()==8&&shop.getSlot(0).getItem().isEmpty()&&characteristic.getUses()==1,"actual_characteristic_sale");shop.setCarried(ItemStack.EMPTY);MerchantOffer artifact=offers.stream().filter(offer->ArtifactData.read(offer.getResult())!=null).findFirst().orElseThrow();int artifactCard=offers.indexOf(artifact);shop.setSelectionHint(artifactCard);shop.getSlot(0).set(artifact.getItemCostA().itemStack().copy());shop.updateSellItem();ArtifactData bought=ArtifactData.read(artifact.getResult());shop.clicked(2,0,ContainerInput.PICKUP,p);check(bought.equals(ArtifactData.read(shop.getCarried()))&&shop.getSlot(0).getItem().isEmpty()&&artifact.isOutOfStock(),"artifact_purchase_debits_coins_once");shop.setCarried(ItemStack.EMPTY);p.closeContainer();ExpansionOrganizations.contact(p,paragon);check(paragon.getOffers().get(artifactCard).isOutOfStock()&&paragon.getOffers().get(characteristicCard).getUses()==1,"contact_stock_persists_reopen");p.closeContainer();wd.setGameTime(wd.getGameTime()+24000);ExpansionOrganizations.contact(p,paragon);MerchantOffer rotated=paragon.getOffers().stream().filter(offer->ArtifactData.read(offer.getResult())!=null).findFirst().orElseThrow();check(rotated.getUses()==0&&!bought.id().equals(ArtifactData.read(rotated.getResult()).id()),"next_day_rotates_identity_and_stock");p.closeContainer();ExpansionOrganizations.ContactNpc imposter=(ExpansionOrganizations.ContactNpc)ExpansionOrganizations.CONTACTS.get("sun").get().create(o,EntitySpawnReason.EVENT);actors.add(imposter);MerchantOffers empty=new MerchantOffers();ArtifactMarket.append(imposter,empty);check(empty.isEmpty(),"paragon_only_institution");
            // Writes the pass report, including the check count and what this run does and does
            // not cover, to build-reports/0270/artifacts-server.json, creating the directory if
            // needed. The count is returned before the finally block restores the world.
            JsonObject report=new JsonObject();report.addProperty("status","PASS");report.addProperty("checks",checks);report.addProperty("portableChoices",choices);report.addProperty("nativeForms",forms);report.addProperty("rankRule","same Pathway and exact characteristic Sequence, 9 through 5");report.addProperty("clientOpened",false);report.addProperty("scope","Native items, workshop inputs/results/cancel, portable combat forms, world proof/cooldowns, exclusive drop handler and real merchant result clicks. No rendered client, connected multiplayer, abrupt shutdown or survival balancing proof.");Path out=Path.of("build-reports/0270/artifacts-server.json");Files.createDirectories(out.getParent());Files.writeString(out,new GsonBuilder().setPrettyPrinting().create().toJson(report));return checks;
        }finally{WorldService.setUsePermission((player,pos)->true);if(p.containerMenu!=p.inventoryMenu)p.closeContainer();o.removePlayerImmediately(p,Entity.RemovalReason.DISCARDED);for(Entity actor:actors)if(actor!=null&&!actor.isRemoved())actor.discard();for(var saved:changed.entrySet())o.setBlock(saved.getKey(),saved.getValue(),2);wd.setGameTime(original);server.setDifficulty(difficulty,true);}
    }
    /**
     * Static-only class; the private constructor prevents instances.
     */
    private ArtifactSmoke(){}
}
