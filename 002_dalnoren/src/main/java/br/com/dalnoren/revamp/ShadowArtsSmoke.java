/*
 * Runs a server-side smoke scenario for the four Hanged Man shadow skills and returns a check
 * count. It first moves the overworld clock to midnight and checks the pathway and Sequence gates
 * for each module. Each later scenario calls ready() first, then drives casts, ticks, block edits,
 * entity placement, permission predicates and effects, and reads the results from the ShadowArts
 * JSON snapshot and from real entity attributes, health and block states. Scenarios share one
 * zombie, one probe player and one lever position, so their order matters. A PASS report is
 * written at the end, and the finally block always restores the original clock.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Holds only static helpers and the run entry point; the private constructor prevents instances.
 */
public final class ShadowArtsSmoke {
    /**
     * Every scenario starts here: the fixture is readied, an admin hanged_man Sequence 7 state is
     * saved over whatever the previous scenario left, one runtime tick lets the runtime see that
     * state, and only then is the skill id bound for the next cast.
     */
    static void ready(SeaFixture f, String id) { f.ready(7, ""); PlayerService.save(f.p, CharacterState.adminSequence("hanged_man", 7)); RevampRuntime.tick(f.p); f.bind(id); }
    /**
     * ShadowArts.snapshot writes into a fresh object and only its "shadowArts" child is returned.
     * If that child were absent, Gson returns null and the caller's get() would throw a
     * NullPointerException rather than fail a check.
     */
    static JsonObject data(SeaFixture f) { JsonObject o = new JsonObject(); ShadowArts.snapshot(f.p, o); return o.getAsJsonObject("shadowArts"); }
    /**
     * Reuses one target across scenarios: it is moved `distance` blocks along +z from the fixture
     * origin, its velocity is zeroed, and the lotm_shadow_resist key is removed from its
     * persistent data so a value left by an earlier scenario cannot change the next result. Aim is
     * set last because it depends on the new eye position.
     */
    static void fresh(SeaFixture f, LivingEntity z, double distance) { z.snapTo(f.at.add(0, 0, distance)); z.setDeltaMovement(Vec3.ZERO); z.getPersistentData().remove("lotm_shadow_resist"); f.fresh(z); f.area.ensureVisible(); f.aim(z.getEyePosition()); }
    /**
     * The returned value is the fixture's checks counter, the same number written into the report.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 19136)) {
            // The clock's current total ticks are saved so the finally block can put the world
            // back as it was.
            var clock = f.l.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD); long prior = f.l.clockManager().getInstance(clock).totalTicks();
            // This try exists so the finally block restores the clock even if a scenario throws
            // partway through.
            try {
                // 18000 ticks is midnight in the day cycle. updateSkyBrightness makes the darkness
                // take effect at once, which the penumbra movement and upkeep numbers depend on.
                f.l.clockManager().setTotalTicks(clock, 18_000L); f.l.updateSkyBrightness();
                f.ck(ShadowArts.ids().size() == 4, "four distinct shadow executors");
                // Each id must be acquired at hanged_man Sequence 7 but not at Sequence 8 or on
                // another pathway at Sequence 5, so both rank and pathway are gated.
                for (String id : ShadowArts.ids()) { f.ck(RevampModules.acquired(CharacterState.adminSequence("hanged_man", 7), id), "own Sequence 7 gate " + id); f.ck(!RevampModules.acquired(CharacterState.adminSequence("hanged_man", 8), id) && !RevampModules.acquired(CharacterState.adminSequence("error", 5), id), "rank and Pathway gate " + id); }
                ready(f, "revamp_hanged_man_sombra"); var z = f.zombie(0, 3); f.aim(z.getEyePosition());
                // Baselines used by later scenarios: the player's own movement speed, the zombie's
                // speed and the starting sp() value.
                double own = f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), speed = z.getAttributeValue(Attributes.MOVEMENT_SPEED), sp = f.sp();
                // The zombie starts drawing a bow before the cast so the tether check can see the
                // draw interrupted.
                z.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW)); z.startUsingItem(InteractionHand.MAIN_HAND); f.cast();
                // Straight after the cast the skill is busy but sp() is unchanged, so cost is
                // taken only when the preparation commits.
                f.ck(ShadowArts.busy(f.p) && f.sp()==sp, "preparation has not charged before commitment");
                // After 12 ticks the tether has committed even though the player moved 0.1 blocks
                // and turned to yaw 180. The cost is 7.6, and zombie speed becomes 55% of its
                // baseline, for example 0.23 becomes 0.1265.
                f.p.snapTo(f.p.position().add(.1,0,0)); f.p.setYRot(180); f.ticks(12); f.ck(data(f).get("bound").getAsBoolean(), "moving and turning do not cancel initial target selection"); f.near(f.sp(),sp-7.6,"native tether exact cost"); f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED),speed*.55,"actual source movement attribute reduced"); f.ck(!z.isUsingItem(),"one native bow draw is physically interrupted");
                // Over 20 ticks the upkeep is 0.57. The zombie is pushed 3 blocks outward with +1
                // z velocity; after one tick its z velocity must be at most zero while its
                // position stays exactly where it was placed. The release through aux() costs
                // nothing and restores the zombie's baseline speed.
                sp=f.sp(); f.ticks(20); f.near(f.sp(),sp-.57,"real tether upkeep"); var anchor=z.position(); z.snapTo(anchor.add(0,0,3)); z.setDeltaMovement(0,0,1); f.ticks(1); f.ck(z.getDeltaMovement().z<=0 && z.position().equals(anchor.add(0,0,3)),"tether removes outward velocity without teleporting the body"); sp=f.sp(); f.aux(); f.near(f.sp(),sp,"free G release during cooldown"); f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED),speed,"release restores only source-owned modifier");
                // Flag 2 sends the block change to clients without neighbour updates. Air at
                // offset (0,-1,2) under the route makes the cast refuse before payment. Stone
                // restores the route so the tether binds, and removing it again cuts the live
                // tether on the next tick. Stone is put back so later scenarios have a continuous
                // floor.
                ready(f,"revamp_hanged_man_sombra"); fresh(f,z,4); var gap=f.base.offset(0,-1,2); f.l.setBlock(gap,Blocks.AIR.defaultBlockState(),2); sp=f.sp(); f.cast(); f.near(f.sp(),sp,"ground gap refused before payment"); f.ck(!ShadowArts.busy(f.p),"gap cannot even begin a valid target lease"); f.l.setBlock(gap,Blocks.STONE.defaultBlockState(),2); f.cast(); f.ticks(12); f.ck(data(f).get("bound").getAsBoolean(),"continuous route can bind"); f.l.setBlock(gap,Blocks.AIR.defaultBlockState(),2); f.ticks(1); f.ck(!data(f).get("bound").getAsBoolean(),"new gap cuts an existing tether"); f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED),speed,"gap clears target modifier"); f.l.setBlock(gap,Blocks.STONE.defaultBlockState(),2);
                // The knot entity id comes from the snapshot. Posting AttackEntityEvent directly,
                // without a real swing, must cancel the event and unbind the link.
                ready(f,"revamp_hanged_man_sombra"); fresh(f,z,3); f.cast(); f.ticks(12); var knot=f.l.getEntity(data(f).get("knot").getAsInt()); f.ck(knot instanceof Interaction,"link has a real destructible interaction volume"); var hit=new AttackEntityEvent(f.p,knot); NeoForge.EVENT_BUS.post(hit); f.ck(hit.isCanceled() && !data(f).get("bound").getAsBoolean(),"native attack cuts knot without damaging or looting a mob");
                // With the link cast at Sequence 7, harmful() and purge() accept authority 7 and
                // reject 8. The purge at 8 therefore leaves the link bound, and the purge at 7
                // clears it.
                ready(f,"revamp_hanged_man_sombra"); fresh(f,z,3); f.cast(); f.ticks(12); f.ck(ShadowArts.harmful(z,7) && !ShadowArts.harmful(z,8),"purification respects source authority"); ShadowArts.purge(z,8); f.ck(data(f).get("bound").getAsBoolean(),"lower authority cannot purge"); ShadowArts.purge(z,7); f.ck(!data(f).get("bound").getAsBoolean(),"equal authority purifies actual link");
                // The use-permission predicate denies everything during the 12-tick preparation,
                // so sp() must not drop. It is reset to allow-all so later scenarios are not
                // blocked.
                ready(f,"revamp_hanged_man_sombra"); fresh(f,z,3); f.cast(); WorldService.setUsePermission((p,b)->false); sp=f.sp(); f.ticks(12); f.near(f.sp(),sp,"permission lost during preparation causes no payment"); WorldService.setUsePermission((p,b)->true);
                // A wild Beyonder configured as red_priest at Sequence 5 with AI off is stronger
                // than the caster. The cast must be refused before payment and before any busy
                // state.
                ready(f,"revamp_hanged_man_sombra"); var strong=(WildBeyonderEntity)((EntityType<?>)WildBeyonderContent.TYPE.get()).create(f.l,EntitySpawnReason.EVENT); strong.configure("red_priest",5,0,false); strong.setNoAi(true); strong.snapTo(f.at.add(0,0,3)); f.l.addFreshEntity(strong); f.actors.add(strong); f.area.ensureVisible(); f.aim(strong.getEyePosition()); sp=f.sp(); f.cast(); f.near(f.sp(),sp,"stronger Beyonder cannot be bound"); f.ck(!ShadowArts.busy(f.p),"stronger rank rejected before preparation");
                // The probe player is added with its default PvP setting, and targeting it must
                // cost nothing.
                ready(f,"revamp_hanged_man_sombra"); var ally=new SeaFixture.Probe(f.l,"ShadowAlly"); ally.snapTo(f.at.add(0,0,3)); f.l.addNewPlayer(ally); f.actors.add(ally); f.area.ensureVisible(); f.aim(ally.getEyePosition()); sp=f.sp(); f.cast(); f.near(f.sp(),sp,"PvP-disabled player refused before payment");
                // The same probe becomes error Sequence 5 with PvP on for both players.
                // MartialPowers.enemy confirms it is a valid opponent, so the refusal here comes
                // from rank alone.
                ready(f,"revamp_hanged_man_sombra"); ally.snapTo(f.at.add(0,0,3)); PlayerService.save(ally,CharacterState.adminSequence("error",5)); f.p.pvp=true; ally.pvp=true; f.aim(ally.getEyePosition()); f.ck(MartialPowers.enemy(f.p,ally),"higher player is an otherwise valid PvP opponent"); sp=f.sp(); f.cast(); f.near(f.sp(),sp,"higher player Sequence resists physical binding"); f.ck(!ShadowArts.busy(f.p),"rank refusal applies to players as well as wild mobs");
                // The organization contact is given saved Sequence 5 in persistent data before
                // initialize() and is provoked against the player. The check on sequence() reading
                // 5 shows that the refused cast comes from that saved rank.
                ready(f,"revamp_hanged_man_sombra"); var contact=(ExpansionOrganizations.ContactNpc)((EntityType<?>)((DeferredHolder<?,?>)ExpansionOrganizations.CONTACTS.get("red_priest")).get()).create(f.l,EntitySpawnReason.EVENT); contact.getPersistentData().putInt("lotm_shop_revision",150); contact.getPersistentData().putInt("lotm_organization_sequence",5); contact.snapTo(f.at.add(0,0,3)); f.l.addFreshEntity(contact); f.actors.add(contact); BeyonderActors.initialize(contact); BeyonderActors.provoke(contact,f.p); f.area.ensureVisible(); f.aim(contact.getEyePosition()); f.ck(BeyonderActors.sequence(contact)==5,"native organization contact retains its saved Sequence authority"); sp=f.sp(); f.cast(); f.near(f.sp(),sp,"organization contact authority is not mistaken for unranked villager");
                // The probe becomes sun Sequence 7, faces the bound zombie and casts purification.
                // Both players are ticked together for 24 ticks. The link must end while the
                // zombie's health stays at 100.
                ready(f,"revamp_hanged_man_sombra"); fresh(f,z,3); f.cast(); f.ticks(12); ally.snapTo(f.at.add(-2,0,-1)); PlayerService.save(ally,CharacterState.adminSequence("sun",7)); ally.lookAt(EntityAnchorArgument.Anchor.EYES,z.getEyePosition()); RevampRuntime.cast(ally,"revamp_sol_purificacao"); f.ck(RevampRuntime.busy(ally),"native Sun purification recognizes actual shadow affliction"); for (int i=0;i<24;i++){ f.ticks(1); RevampRuntime.tick(ally); } f.ck(!data(f).get("bound").getAsBoolean(),"actual paid Sun skill releases physical shadow link"); f.near(z.getHealth(),100,"purifying this link does not accidentally apply undead damage"); RevampRuntime.clear(ally);
                // The blade aim is fixed at cast time, so turning to yaw 180 afterwards still
                // lands the hit: health 100 becomes 94, for 6 damage at a cost of 5.7.
                ready(f,"revamp_hanged_man_lamina"); fresh(f,z,3); sp=f.sp(); f.cast(); f.p.setYRot(180); f.ticks(8); f.near(z.getHealth(),94,"fixed initial slash aim deals actual physical damage after turning"); f.near(f.sp(),sp-5.7,"blade exact base cost");
                // Casting the blade on the player's own tethered target deals 9 damage (100 to 91)
                // instead of 6 and costs 7.6 instead of 5.7. The tether and its slow are removed.
                ready(f,"revamp_hanged_man_sombra"); fresh(f,z,3); f.cast(); f.ticks(12); f.bind("revamp_hanged_man_lamina"); sp=f.sp(); f.cast(); f.ticks(8); f.near(z.getHealth(),91,"own tether consumed for a stronger actual hit"); f.near(f.sp(),sp-7.6,"sever adds one origin percent"); f.ck(!data(f).get("bound").getAsBoolean(),"empowered cut gives up control"); f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED),speed,"sever removes source slow");
                // A wall at offset (0,0,2) between player and zombie blocks the damage, but the
                // full 5.7 is still charged. The wall is removed afterwards.
                ready(f,"revamp_hanged_man_lamina"); fresh(f,z,3); f.wall(f.base.offset(0,0,2),true); sp=f.sp(); f.cast(); f.ticks(8); f.near(z.getHealth(),100,"slash does not damage through solid wall"); f.near(f.sp(),sp-5.7,"missed swing still has its declared cost"); f.wall(f.base.offset(0,0,2),false);
                // With 20 armor the hit must land strictly between 94 and 100, less than the
                // unarmored 6 damage. Armor is reset to 0 for later scenarios.
                ready(f,"revamp_hanged_man_lamina"); fresh(f,z,3); z.getAttribute(Attributes.ARMOR).setBaseValue(20); f.cast(); f.ticks(8); f.ck(z.getHealth()>94&&z.getHealth()<100,"physical shadow blade respects real armor"); z.getAttribute(Attributes.ARMOR).setBaseValue(0);
                // Three diamonds are added so the check can prove the inventory is untouched. At
                // night the form gives 1.35 times the own speed, costs 5.7 to start and 0.95 per
                // 20 ticks, and keeps body size and health. A zombie 7 blocks away cannot retarget
                // the player, but one 2 blocks away can. Casting again ends the form for free,
                // resets speed and starts a cooldown of at least 240 ticks.
                ready(f,"revamp_hanged_man_penumbra"); f.p.getInventory().add(new ItemStack(Items.DIAMOND,3)); double width=f.p.getBbWidth(), height=f.p.getBbHeight(); float hp=f.p.getHealth(); sp=f.sp(); f.cast(); f.ticks(10); f.ck(data(f).get("formTicks").getAsLong()>0 && PowerForms.remaining(f.p.getUUID())>0,"server declares an expiring shadow appearance"); f.near(f.sp(),sp-5.7,"form exact initial cost"); f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED),own*1.35,"dim route grants declared movement"); f.near(f.p.getBbWidth(),width,"original body width retained"); f.near(f.p.getBbHeight(),height,"original body height retained"); f.near(f.p.getHealth(),hp,"transformation does not create or replace health"); f.ck(!f.p.isSpectator()&&!f.p.isInvisible()&&f.p.getInventory().countItem(Items.DIAMOND)==3,"same real body and inventory, no vanilla invisibility or spectator escape"); sp=f.sp(); f.ticks(20); f.near(f.sp(),sp-.95,"dim form actual upkeep"); fresh(f,z,7); z.setTarget(null); z.setTarget(f.p); f.ck(z.getTarget()==null,"distant ordinary enemy cannot reacquire dim shadow"); z.snapTo(f.at.add(0,0,2)); z.setTarget(f.p); f.ck(z.getTarget()==f.p,"close enemy can still attack shadow body"); sp=f.sp(); f.cast(); f.near(f.sp(),sp,"free form exit during recovery"); f.ck(data(f).get("formTicks").getAsLong()==0&&PowerForms.remaining(f.p.getUUID())==0,"form packet authority removed on exit"); f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED),own,"form restores movement baseline"); f.ck(PlayerService.state(f.p).cooldownRemaining("revamp_hanged_man_penumbra",f.clock.getGameTime())>=240,"form cooldown begins after exit");
                // Two points of generic damage must both lower health and end the form.
                ready(f,"revamp_hanged_man_penumbra"); f.cast(); f.ticks(10); hp=f.p.getHealth(); f.p.hurtServer(f.l,f.l.damageSources().generic(),2); f.ck(f.p.getHealth()<hp&&data(f).get("formTicks").getAsLong()==0,"real damage hits and reveals shadow, never invulnerability");
                // With the block under the player removed, one tick ends the form while the
                // player's position stays exactly the same. The floor is restored afterwards.
                ready(f,"revamp_hanged_man_penumbra"); f.cast(); f.ticks(10); f.l.setBlock(f.base.below(),Blocks.AIR.defaultBlockState(),2); var at=f.p.position(); f.ticks(1); f.ck(data(f).get("formTicks").getAsLong()==0&&f.p.position().equals(at),"unsupported floor reveals without teleport or displaced inventory"); f.l.setBlock(f.base.below(),Blocks.STONE.defaultBlockState(),2);
                // At 6000 ticks (noon) the light level must be at least 12. The form then gives
                // only 1.1 times the own speed and upkeep doubles from 0.95 to 1.9 per 20 ticks.
                // The runtime is cleared and midnight restored for the remaining scenarios.
                ready(f,"revamp_hanged_man_penumbra"); f.l.clockManager().setTotalTicks(clock,6000); f.l.updateSkyBrightness(); f.ck(f.l.getMaxLocalRawBrightness(f.p.blockPosition())>=12,"native daylight is actually bright"); f.cast(); f.ticks(10); f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED),own*1.1,"strong light weakens movement rather than granting immunity"); sp=f.sp(); f.ticks(20); f.near(f.sp(),sp-1.9,"strong light doubles actual upkeep"); RevampRuntime.clear(f.p); f.l.clockManager().setTotalTicks(clock,18_000); f.l.updateSkyBrightness();
                // Recording another accepted skill for the player is enough to end the form.
                ready(f,"revamp_hanged_man_penumbra"); f.cast(); f.ticks(10); SkillFeedback.trackAccepted(f.p,"revamp_hanged_man_lamina"); f.ck(data(f).get("formTicks").getAsLong()==0,"another accepted skill reveals the body");
                // A 40-tick glowing effect ends the form within one tick, and while glowing a new
                // cast takes no payment. All effects are removed so glowing does not carry into
                // the next scenario.
                ready(f,"revamp_hanged_man_penumbra"); f.cast(); f.ticks(10); f.p.addEffect(new MobEffectInstance(MobEffects.GLOWING,40,0)); f.ticks(1); f.ck(data(f).get("formTicks").getAsLong()==0,"native glowing reveals shadow silhouette and restores body rendering"); sp=f.sp(); f.cast(); f.near(f.sp(),sp,"glowing cannot restart concealment before payment"); f.p.removeAllEffects();
                // A floor lever 4 blocks ahead is aimed 0.15 above its bottom centre. After 8
                // ticks it must be powered at a cost of 5.7. Twelve more ticks must leave it
                // powered, which a second toggle would undo. aux() withdraws the extension, shown
                // by the value -1.
                ready(f,"revamp_hanged_man_contorno"); var lever=f.base.offset(0,0,4); f.l.setBlock(lever,Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE,AttachFace.FLOOR),3); f.aim(Vec3.atBottomCenterOf(lever).add(0,.15,0)); sp=f.sp(); f.cast(); f.ticks(8); f.ck(f.l.getBlockState(lever).getValue(LeverBlock.POWERED),"shadow executes real native lever interaction"); f.near(f.sp(),sp-5.7,"extension exact initial cost"); f.ticks(12); f.ck(f.l.getBlockState(lever).getValue(LeverBlock.POWERED),"extension cannot repeatedly toggle the lever every tick"); f.aux(); f.ck(data(f).get("extension").getAsInt()==-1,"G withdraws physical extension");
                // The lever is reset to its default unpowered state. The predicate denies only
                // that position, so the mechanism must stay unpowered. Permission is then restored
                // and the lever removed.
                ready(f,"revamp_hanged_man_contorno"); f.l.setBlock(lever,Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE,AttachFace.FLOOR),3); f.aim(Vec3.atBottomCenterOf(lever).add(0,.15,0)); f.cast(); WorldService.setUsePermission((p,b)->!b.equals(lever)); f.ticks(8); f.ck(!f.l.getBlockState(lever).getValue(LeverBlock.POWERED),"claim refusal prevents actual mechanism change"); WorldService.setUsePermission((p,b)->true); f.l.setBlock(lever,Blocks.AIR.defaultBlockState(),3);
                // The zombie 7 blocks away targets the player, and ground is laid at offset
                // (0,-1,5). After 18 ticks the snapshot's distracted value is 1, the zombie has no
                // target and it has a navigation path. aux() must give it back the player as
                // target.
                ready(f,"revamp_hanged_man_contorno"); f.aux(); fresh(f,z,7); z.setTarget(f.p); f.ground(f.base.offset(0,-1,5)); f.cast(); f.ticks(18); f.ck(data(f).get("distracted").getAsInt()==1&&z.getTarget()==null,"physical decoy diverts an actual hostile target"); f.ck(z.getNavigation().getPath()!=null,"decoy requests a real native ground path"); f.aux(); f.ck(z.getTarget()==f.p,"withdrawal restores prior live combat target");
                // The extension placed over ground at 5 blocks acts as a relay. The zombie is
                // moved to 12 blocks and a tether cast through the relay must still bind.
                // Rebinding the extension and pressing aux() removes it, which must also drop the
                // dependent tether and restore the zombie's speed.
                ready(f,"revamp_hanged_man_contorno"); f.aux(); f.aux(); f.ground(f.base.offset(0,-1,5)); f.cast(); f.ticks(8); fresh(f,z,12); f.ck(data(f).get("extension").getAsInt()!=-1,"relay is an actual world interaction volume"); f.bind("revamp_hanged_man_sombra"); f.cast(); f.ticks(12); f.ck(data(f).get("bound").getAsBoolean(),"relay permits a real second surface leg beyond ordinary ten-block range"); f.bind("revamp_hanged_man_contorno"); f.aux(); f.ck(!data(f).get("bound").getAsBoolean(),"destroying origin removes dependent tether"); f.near(z.getAttributeValue(Attributes.MOVEMENT_SPEED),speed,"dependent target modifier returned");
                // Saving a sun Sequence 9 state and ticking once while the form is active must end
                // the sustained effect, clear the form's remaining time and restore the own speed.
                // All four ids must appear in the module registry.
                ready(f,"revamp_hanged_man_penumbra"); f.cast(); f.ticks(10); PlayerService.save(f.p,CharacterState.adminSequence("sun",9)); RevampRuntime.tick(f.p); f.ck(!ShadowArts.sustained(f.p)&&PowerForms.remaining(f.p.getUUID())==0,"progression epoch invalidates all transient authority"); f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED),own,"epoch cleanup removes custom movement"); f.ck(RevampModules.ids().containsAll(ShadowArts.ids()),"four shadow modules joined executable registry");
                // The report is written only when the run reaches this line; the "PASS" status and
                // boolean fields are fixed values, and the checks value is the fixture's counter.
                // createDirectories makes the report folder if it does not exist.
                JsonObject r=new JsonObject(); r.addProperty("status","PASS"); r.addProperty("checks",f.checks); r.addProperty("modules",4); r.addProperty("nativeSurfaceAndCollision",true); r.addProperty("realPhysicalDamageAndArmor",true); r.addProperty("realMechanismAndAi",true); r.addProperty("reversibleFormAndAuthority",true); r.addProperty("clientOpened",false); var path=Path.of("build-reports/0620/shadow-server.json"); Files.createDirectories(path.getParent()); Files.writeString(path,new GsonBuilder().setPrettyPrinting().create().toJson(r)); return f.checks;
            } finally { f.l.clockManager().setTotalTicks(clock,prior); f.l.updateSkyBrightness(); }
        }
    }
    /**
     * Private constructor; run and the helpers are static.
     */
    private ShadowArtsSmoke(){}
}
