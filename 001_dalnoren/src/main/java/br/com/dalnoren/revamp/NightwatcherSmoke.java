/*
 * Runs an in-world smoke test of the sequence-4 darkness powers against a live MinecraftServer:
 * the night domain, hair bindings and triplines, the connection veil, the bound-spirit archive,
 * the wolf form, the collective dream, and reactions to other pathways. Everything happens at one
 * SeaFixture location whose chunks are force-loaded for the run. run is one linear script in which
 * ready resets the player between scenarios and domain casts the domain through the hotbar.
 * Scenarios share the enemy zombie, the observer probe, the helmet and the six spirit ids, so
 * their order matters. Checks go through f.ck and f.near, and f.checks is returned and written to
 * a JSON report.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.GameplayRules;
import br.com.dalnoren.occult.LossOfControl;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Static entry point only; the private constructor at the bottom blocks instantiation.
 */
public final class NightwatcherSmoke {
    /**
     * Puts the caster back to a known baseline before each scenario: runtime effects cleared, a
     * fresh admin darkness sequence-4 state and occult state, standing still on the ground at f.at
     * and not sneaking, and the silence, hair-ready and veil-ready markers removed so earlier
     * casts leave nothing behind. Every fixture actor is then parked at offset (13,0,13), about
     * 18.4 blocks away horizontally, so leftover mobs and probes do not take part in the next
     * scenario unless it moves them back.
     */
    private static void ready(SeaFixture f) {
        RevampRuntime.clear(f.p); PlayerService.save(f.p, CharacterState.adminSequence("darkness",4)); OccultService.save(f.p,new OccultState()); f.p.snapTo(f.at); f.p.setDeltaMovement(Vec3.ZERO); f.p.setShiftKeyDown(false); f.p.setOnGround(true); f.p.getPersistentData().remove("lotm_spell_silence_until"); f.p.getPersistentData().remove("lotm_night_hair_ready"); f.p.getPersistentData().remove("lotm_night_veil_ready"); f.fresh(f.p); for(Entity e:f.actors) e.setPos(f.at.add(13,0,13));
    }
    /**
     * Aims 30 blocks straight up and casts the bound domain ability. It then runs 31 ticks so
     * activation and the first upkeep finish before checking the registry. Any scenario that needs
     * an active domain calls this after ready.
     */
    private static void domain(SeaFixture f){ f.bind("darkness_4_night_domain"); f.aim(f.at.add(0,30,0)); f.cast(); f.ticks(31); f.ck(NightwatcherArts.DOMAINS.containsKey(f.p),"hotbar creates domain"); }
    /**
     * Returns the number of checks performed and throws on any failure to load chunks or write
     * reports. The fixture is closed by try-with-resources. The finally block removes a forced
     * radius-3 ticket around a fixed overworld position, which has to fall in the same chunk as
     * f.base for the ticket added below to be released.
     */
    public static int run(MinecraftServer server) throws Exception {
        try(SeaFixture f=new SeaFixture(server,28928)) {
            // managedBlock keeps the server thread processing tasks until the chunk future
            // completes, and join then rethrows any load failure; the scenarios need these chunks
            // loaded before entities and blocks are placed.
            CompletableFuture<?> loaded=f.l.getChunkSource().addTicketAndLoadWithRadius(TicketType.FORCED,ChunkPos.containing(f.base),3); server.managedBlock(loaded::isDone); loaded.join(); f.area.ensureVisible(); ready(f);
            CharacterState c=PlayerService.state(f.p); f.ck(c.availableAbilityIds().containsAll(NightwatcherAbilities.ids()),"S4 progression exposes all three powers"); f.ck(NightwatcherAbilities.ids().size()==3,"exactly three S4 buttons");
            // Records the world clock and places a torch with flag 2 (client update, no neighbour
            // updates) as controls for the next check. The 54 SP expected is the combined
            // activation cost and first upkeep.
            long time=f.l.getDefaultClockTime(); BlockPos torch=f.base.offset(2,0,2); f.l.setBlock(torch,Blocks.TORCH.defaultBlockState(),2); double sp=f.sp(); domain(f); f.near(sp-f.sp(),54,"domain activation and first upkeep");
            f.ck(f.l.getDefaultClockTime()==time&&f.l.getBlockState(torch).is(Blocks.TORCH),"global time and torch unchanged");
            // The zombie 10 blocks away is given the caster as target, and after 25 ticks must
            // have dropped it. The domain must do this by adding the PERCEPTION modifier to follow
            // range, not to movement speed. A point 21 blocks east must test as outside the
            // circle.
            Zombie enemy=f.zombie(0,10); enemy.setTarget(f.p); f.ticks(25); f.ck(enemy.getTarget()==null,"ordinary mob loses distant target"); f.ck(enemy.getAttribute(Attributes.FOLLOW_RANGE).hasModifier(NightwatcherArts.PERCEPTION),"native perception attribute reduced"); f.ck(enemy.getAttribute(Attributes.MOVEMENT_SPEED).getModifiers().stream().noneMatch(m->m.id().equals(NightwatcherArts.PERCEPTION)),"domain does not freeze mob locomotion"); f.ck(!NightwatcherArts.contains(f.p,f.at.add(21,0,0)),"outside circle stays outside");
            // Opening the menu issues a nonce, so a command carrying the literal "forged" must
            // leave mode at 0, while the real nonce one tick later switches to mode 2. Each arrow
            // spawns at the enemy's eye moving (0,0,-1), so any x speed over 0.01 proves
            // deflection. The fate-ready marker is cleared before each of up to four tries so each
            // arrow gets a fresh roll. Ending the domain must remove the modifier and leave a
            // cooldown of at least 1200.
            NightwatcherArts.open(f.p,"domain"); NightwatcherArts.command(f.p,new NightwatcherNetwork.Command("forged","mode","2")); f.ck(NightwatcherArts.DOMAINS.get(f.p).mode==0,"forged menu nonce rejected"); f.ticks(1); NightwatcherArts.command(f.p,new NightwatcherNetwork.Command(NightwatcherArts.nonce(f.p),"mode","2")); f.ck(NightwatcherArts.DOMAINS.get(f.p).mode==2,"real menu selects misfortune"); f.aim(enemy.getEyePosition()); sp=f.sp(); NightwatcherArts.mark(f.p); f.near(sp-f.sp(),15,"mark pays additional SP"); boolean deflected=false; for(int i=0;i<4&&!deflected;i++){ enemy.getPersistentData().remove("lotm_night_fate_ready"); Arrow a=EntityTypes.ARROW.create(f.l,EntitySpawnReason.EVENT); a.setOwner(enemy); a.setPos(enemy.getEyePosition()); a.setDeltaMovement(0,0,-1); f.l.addFreshEntity(a); deflected=a.getPersistentData().getBooleanOr("lotm_night_deflected",false)&&Math.abs(a.getDeltaMovement().x)>.01; a.discard(); } f.ck(deflected,"opportunity changes actual projectile velocity before flight"); NightwatcherArts.endDomain(f.p); f.ck(!enemy.getAttribute(Attributes.FOLLOW_RANGE).hasModifier(NightwatcherArts.PERCEPTION),"ending domain removes perception modifier"); f.ck(PlayerService.state(f.p).cooldownRemaining("darkness_4_night_domain",RevampSupport.now(f.p))>=1200,"domain exit has cooldown");
            // The hair is cast at the enemy 5 blocks away and, after 20 ticks, exactly one strand
            // must have reached it with a tether and cost 20 SP. Moving the enemy 2 blocks east
            // and ticking once must pull it back within 1 block (distance squared under 1).
            ready(f); enemy.setPos(f.at.add(0,0,5)); f.bind("darkness_4_night_manifestations"); f.aim(enemy.getEyePosition()); sp=f.sp(); f.cast(); f.ticks(20); NightBindings.State s=NightBindings.STATES.get(f.p); f.ck(s!=null&&s.hairs.size()==1&&s.hairs.getFirst().target==enemy,"hair travels to real target"); f.near(sp-f.sp(),20,"hair pays independent cost"); var h=s.hairs.getFirst(); f.ck(h.arrived&&h.tether!=null,"hair reaches target before containment"); Vec3 o=enemy.position(); enemy.setPos(o.add(2,0,0)); f.ticks(1); f.ck(enemy.position().distanceToSqr(o)<1,"physical tether corrects escaped position");
            // Four seconds of fire over 40 ticks must destroy the strand. The hair-ready marker is
            // cleared before and after the tripline work so the next create call is not held back
            // by an earlier strand. The tripline spans 6 blocks along x at z+3, and placing the
            // enemy on its midpoint must trigger it and make the enemy its target.
            enemy.igniteForSeconds(4); f.ticks(40); f.ck(s.hairs.isEmpty(),"heat breaks strand integrity"); enemy.clearFire(); f.p.getPersistentData().remove("lotm_night_hair_ready"); Vec3 a=f.at.add(-3,.5,3),b=f.at.add(3,.5,3); f.ck(NightBindings.create(f.p,s,a,b,null,null,null),"physical tripline installs"); enemy.setPos(f.at.add(0,0,3)); f.ticks(20); f.ck(!s.hairs.isEmpty(),"loaded tripline survives arrival"); f.ck(s.hairs.getFirst().target==enemy,"collision crossing triggers trap"); NightBindings.remove(f.p,s.hairs.getFirst().id.toString()); f.ck(s.hairs.isEmpty(),"manager removes exact set"); f.p.getPersistentData().remove("lotm_night_hair_ready");
            // Inspection aims at the line's midpoint and runs three times before one tick; the
            // strands must then be gone.
            f.ck(NightBindings.create(f.p,s,a,b,null,null,null),"second tripline installs"); f.aim(a.lerp(b,.5)); for(int i=0;i<3;i++) NightBindings.inspect(f.p); f.ticks(1); f.ck(s.hairs.isEmpty(),"nearby inspection and cutting actually disarm strands");
            // The helmet instance is kept so the wolf scenarios can compare it with == and prove
            // the same ItemStack object survives the shape change.
            ItemStack helmet=new ItemStack(Items.DIAMOND_HELMET); f.p.setItemSlot(EquipmentSlot.HEAD,helmet); NightBindings.veil(f.p,f.p,false); f.ck(!f.p.isInvisible()&&!f.p.isInvulnerable(),"appearance veil is neither invisibility nor invulnerability"); f.p.getPersistentData().remove("lotm_night_veil_ready"); NightBindings.veil(f.p,f.p,true);
            // The observer is a second player probe kept in f.actors and reused by interactions.
            // At plain sequence 4 it must be able to fail to see the links, while the same
            // sequence with acting at 100 must see through the veil.
            SeaFixture.Probe observer=new SeaFixture.Probe(f.l,"NightObserver"); observer.snapTo(f.at.add(4,0,0)); f.l.addNewPlayer(observer); f.actors.add(observer); PlayerService.save(observer,CharacterState.adminSequence("door",4)); OccultService.save(observer,new OccultState()); f.area.ensureVisible(); f.ck(NightBindings.hiddenFrom(observer,f.p),"S4 observer contests and can fail to identify links"); CharacterState experienced=CharacterState.adminSequence("door",4); experienced.adminActing(100); PlayerService.save(observer,experienced); f.ck(!NightBindings.hiddenFrom(observer,f.p),"higher authority can overcome connection veil");
            // Capacity must lie between 6 and 32 so all six claims fit. Each claim uses a new
            // random source UUID. After reload the archive is fetched again rather than reusing
            // the old reference. Claiming the first id a second time must return null.
            NightGuestArchive archive=NightGuestArchive.get(server); ArrayList<UUID>ids=new ArrayList<>(); int cap=NightwatcherArts.spiritCapacity(f.p); f.ck(cap>5&&cap<=32,"capacity scales by S4 spirituality and tooth seats"); for(int i=0;i<6;i++){ UUID g=UUID.randomUUID(); f.ck(archive.claim(g,f.p.getUUID(),NightGuestArchive.Kind.SENTINEL,"minecraft:phantom",RevampSupport.now(f.p),cap)!=null,"distinct spirit claim "+i); ids.add(g);} NightGuestArchive.reload(server); archive=NightGuestArchive.get(server); f.ck(archive.owned(f.p.getUUID()).size()==6,"six bound spirits survive archive reload"); f.ck(archive.claim(ids.getFirst(),f.p.getUUID(),NightGuestArchive.Kind.SENTINEL,"minecraft:phantom",RevampSupport.now(f.p),cap)==null,"same source cannot duplicate");
            // Mode 1 is set directly on the domain record before manifesting the first stored
            // spirit; the snapshot's hosting.awake count must be 1 and the archive must still hold
            // all six records.
            ready(f); domain(f); NightwatcherArts.DOMAINS.get(f.p).mode=1; SoulHosting.manifestSelected(f.p,ids.getFirst().toString()); f.ticks(25); JsonObject snap=new JsonObject(); SoulHosting.snapshot(f.p,snap); f.ck(snap.getAsJsonObject("hosting").get("awake").getAsInt()==1,"existing bound spirit manifests under sanctuary"); f.ck(NightGuestArchive.get(server).owned(f.p.getUUID()).size()==6,"manifestation preserves registry identity");
            // hold(61) keeps the cast held for just over three seconds at 20 ticks per second. The
            // transformed hitbox must exceed 4.5 wide and reach 3 tall, the cost must be 80 SP,
            // and the helmet slot must still hold the same object.
            ready(f); f.bind("darkness_4_incomplete_wolf"); sp=f.sp(); f.cast(); f.hold(61); f.ck(NightWolf.active(f.p),"three-second held activation transforms"); f.ck(f.p.getBbWidth()>4.5&&f.p.getBbHeight()>=3,"native physical body grows"); f.near(sp-f.sp(),80,"wolf activation cost"); f.ck(f.p.getItemBySlot(EquipmentSlot.HEAD)==helmet,"equipment identity survives transformation");
            // The dream-resist marker is cleared before each mental effect so a prior resist roll
            // cannot block it. The leap aims 16 blocks ahead, and 13 ticks later needs vertical
            // speed above 0.8 and horizontal above 0.5. clear must shrink the hitbox below 1 block
            // wide and keep the helmet instance.
            enemy.setPos(f.at.add(0,0,4)); enemy.getPersistentData().remove("lotm_dream_resist"); f.fresh(enemy); f.aim(enemy.getEyePosition()); float hp=enemy.getHealth(); NightWolf.claw(f.p); f.ticks(10); f.ck(enemy.getHealth()<hp,"swept claw hits native entity HP"); enemy.getPersistentData().remove("lotm_dream_resist"); NightWolf.howl(f.p); f.ck(NightmareArts.suppresses(enemy),"wolf requiem enters shared repose state"); f.ck(SoulHosting.kind(enemy)==null,"ordinary undead is not fabricated into a captured spirit"); double sanity=OccultService.state(f.p).sanity; f.ticks(40); f.ck(OccultService.state(f.p).sanity<sanity,"mythic maintenance strains existing sanity"); f.p.setOnGround(true); f.aim(f.at.add(0,0,16)); NightWolf.leap(f.p); f.ticks(13); f.ck(f.p.getDeltaMovement().y>.8&&f.p.getDeltaMovement().horizontalDistance()>.5,"leap uses native ballistic velocity"); NightWolf.clear(f.p); f.ck(!NightWolf.active(f.p)&&f.p.getBbWidth()<1,"reversion restores native dimensions"); f.ck(f.p.getItemBySlot(EquipmentSlot.HEAD)==helmet,"reversion preserves equipment");
            // Three participants means the caster plus the two zombies. Ending the dream must
            // leave the caster in the fixture level and neither zombie still asleep or inside the
            // dream.
            ready(f); enemy.setPos(f.at.add(0,0,5)); enemy.getPersistentData().remove("lotm_dream_resist"); Zombie z2=f.zombie(3,5); f.ck(DreamRealm.beginGroup(f.p,List.of(enemy,z2)),"multiple actual participants enter existing dream realm"); JsonObject dream=new JsonObject(); DreamRealm.snapshot(f.p,dream); f.ck(dream.get("participants").getAsInt()==3,"collective dream owns three safe-return receipts"); DreamRealm.end(f.p); f.ck(f.p.level()==f.l&&!DreamRealm.active(enemy)&&!DreamRealm.sleeping(enemy)&&!DreamRealm.sleeping(z2),"all participants return and wake safely");
            // With every use permission denied, the cast must create no domain and leave SP
            // exactly unchanged. Permission is restored before the next cast. A posted logout
            // event must clear active powers while the six archive records stay.
            ready(f); WorldService.setUsePermission((p,pos)->false); sp=f.sp(); NightwatcherArts.cast(f.p,"darkness_4_night_domain"); f.ck(!NightwatcherArts.DOMAINS.containsKey(f.p)&&f.sp()==sp,"protected domain rejected without debit"); WorldService.setUsePermission((p,pos)->true); domain(f); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.p)); f.ck(!NightwatcherArts.active(f.p),"logout clears owned transient authority"); f.ck(NightGuestArchive.get(server).owned(f.p.getUUID()).size()==6,"logout keeps captured spirit records");
            // Releases the six spirits so the archive holds none of them when restartProbe and
            // later runs start.
            for(UUID u:ids){NightGuestArchive.Guest g=NightGuestArchive.get(server).find(u);NightGuestArchive.get(server).release(g);}
            // restartProbe runs before interactions because the final loss-of-control step kills
            // the caster.
            restartProbe(f); interactions(f,observer);
            // Writes a pretty-printed summary, creating the report directory first, and returns
            // the same count it records.
            JsonObject report=new JsonObject(); report.addProperty("status","PASS"); report.addProperty("checks",f.checks); report.addProperty("connectedMultiplayer",false); report.addProperty("clientVisualQA",false); Path out=Path.of("build-reports/nightwatcher-s4/native.json"); Files.createDirectories(out.getParent()); Files.writeString(out,new GsonBuilder().setPrettyPrinting().create().toJson(report)); return f.checks;
        } finally { server.overworld().getChunkSource().removeTicketWithRadius(TicketType.FORCED,ChunkPos.containing(new BlockPos(28928,288,-13568)),3);} }
    /**
     * On a run after an earlier one, the JSON file written last time names a spirit and owner. The
     * spirit must still be in the archive, unreleased and with that owner, and is then released.
     * Every run finishes by claiming a new random spirit for a random owner with capacity 8 and
     * writing its ids for the next server start, so the first run only does the commit half.
     */
    private static void restartProbe(SeaFixture f) throws Exception { Path p=Path.of("build-reports/nightwatcher-s4/restart-probe.json"); NightGuestArchive a=NightGuestArchive.get(f.server); if(Files.exists(p)){ JsonObject o=JsonParser.parseString(Files.readString(p)).getAsJsonObject(); NightGuestArchive.Guest g=a.find(UUID.fromString(o.get("spirit").getAsString())); f.ck(g!=null&&!g.released()&&g.owner().toString().equals(o.get("owner").getAsString()),"spirit identity persisted through actual server restart"); a.release(g); System.out.println("NIGHTWATCHER_RESTART_PERSISTENCE PASS"); } UUID s=UUID.randomUUID(),o=UUID.randomUUID(); f.ck(a.claim(s,o,NightGuestArchive.Kind.SENTINEL,"minecraft:phantom",RevampSupport.now(f.p),8)!=null,"durable restart probe committed"); JsonObject j=new JsonObject();j.addProperty("spirit",s.toString());j.addProperty("owner",o.toString()); Files.createDirectories(p.getParent()); Files.writeString(p,j.toString()); }
    /**
     * Both players get pvp on and the caster acting at 100, making the darkness strong. The spear
     * is released with a value of 30, and the Sun probe is ticked by hand alongside the world for
     * 14 ticks. Damage to the zombie must be above 0 and below 36.
     */
    private static void interactions(SeaFixture f,SeaFixture.Probe other) throws Exception { ready(f); other.snapTo(f.at.add(-5,0,0)); other.pvp=true; f.p.pvp=true; PlayerService.save(other,CharacterState.adminSequence("sun",4)); OccultService.save(other,new OccultState()); CharacterState s=PlayerService.state(f.p); s.adminActing(100); PlayerService.save(f.p,s); domain(f); Zombie z=f.zombie(-5,5); other.lookAt(EntityAnchorArgument.Anchor.EYES,z.getEyePosition()); SunDemigod.cast(other,"sun_4_holy_spear"); f.ck(SunDemigod.releaseSpear(other,other.getMainHandItem(),30),"native Holy Spear release in domain"); float hp=z.getHealth(); for(int i=0;i<14;i++){f.ticks(1); RevampRuntime.tick(other);} f.ck(hp-z.getHealth()>0&&hp-z.getHealth()<36,"strong darkness mitigates actual Holy Spear impact"); SunDemigod.clear(other);
        // Here the Sun probe has acting at 100 instead. After its spear lands, the domain must
        // list at least one breach and the zombie's position must test as outside.
        ready(f); other.snapTo(f.at.add(-5,0,0)); s=CharacterState.adminSequence("sun",4); s.adminActing(100); PlayerService.save(other,s); domain(f); z.snapTo(f.at.add(-5,0,5)); f.fresh(z); other.lookAt(EntityAnchorArgument.Anchor.EYES,z.getEyePosition()); SunDemigod.cast(other,"sun_4_holy_spear"); f.ck(SunDemigod.releaseSpear(other,other.getMainHandItem(),30),"stronger Sun launches real spear"); for(int i=0;i<14;i++){f.ticks(1); RevampRuntime.tick(other);} f.ck(!NightwatcherArts.DOMAINS.get(f.p).breaches.isEmpty()&&!NightwatcherArts.contains(f.p,z.position()),"stronger Sun opens temporary local light breach"); SunDemigod.clear(other);
        // Mental resistance is measured before and after the domain starts and must not drop. The
        // persona is replaced by a copy hosted in the caster, and after the veil the caster must
        // still report one hosted persona. hostDied then clears it.
        ready(f); other.snapTo(f.at.add(6,0,0)); PlayerService.save(other,CharacterState.adminSequence("visionary",4)); int outside=PsychologicalSuggestions.resistance(other,f.p); domain(f); f.ck(PsychologicalSuggestions.resistance(other,f.p)>=outside,"domain supports native mental resistance"); VirtualPersonaArchive va=VirtualPersonaArchive.get(f.server); VirtualPersonaArchive.Persona vp=va.create(other.getUUID(),0,"Night fixture",0); VirtualPersonaArchive.Persona hosted=new VirtualPersonaArchive.Persona(vp.id(),vp.owner(),0,vp.name(),0,f.p.getUUID(),f.l.dimension().identifier().toString(),"host","minecraft:player",f.p.getX(),f.p.getY(),f.p.getZ(),RevampSupport.now(f.p),0L); va.replace(vp,hosted); NightBindings.veil(f.p,f.p,true); f.ck(va.hosted(f.p.getUUID()).size()==1,"concealing connections does not erase a real implanted persona"); va.hostDied(f.p.getUUID(),RevampSupport.now(f.p));
        // The Hanged Man probe faces yRot 0 and is ticked for 42 ticks. Exactly one zombie tagged
        // lotm_black_depravation must be found within 6 blocks. It must qualify for requiem but
        // not for spirit capture, and requiem at 80 must suppress it.
        ready(f); PlayerService.save(other,CharacterState.adminSequence("hanged_man",4)); other.snapTo(f.at.add(5,0,0)); other.setYRot(0); BlackKnightShadows.command(other,"depravation",null,null); for(int i=0;i<42;i++){f.ticks(1); RevampRuntime.tick(other);} f.area.ensureVisible(); List<Zombie>shadows=f.l.getEntitiesOfClass(Zombie.class,other.getBoundingBox().inflate(6),e->e.entityTags().contains("lotm_black_depravation")); f.ck(shadows.size()==1,"native Black Knight manifestation exists"); z=shadows.getFirst(); f.ck(BlackKnightShadows.requiemTarget(f.p,z)&&SoulHosting.kind(z)==null,"depravation eligible for requiem but not spirit capture"); NightmareArts.requiem(f.p,z,80); f.ck(NightmareArts.suppresses(z),"shared requiem interrupts depravation"); RevampRuntime.clear(other);
        // The Wither has no AI so it stays put. It must be suppressed immediately but no longer
        // after 13 ticks.
        WitherBoss boss=EntityTypes.WITHER.create(f.l,EntitySpawnReason.EVENT); boss.snapTo(f.at.add(0,0,6)); boss.setNoAi(true); f.l.addFreshEntity(boss); f.actors.add(boss); f.area.ensureVisible(); NightmareArts.requiem(f.p,boss,80); f.ck(NightmareArts.suppresses(boss),"boss receives brief contestable interruption"); f.ticks(13); f.ck(!NightmareArts.suppresses(boss),"boss does not receive ordinary prolonged sleep"); boss.discard();
        // A phantom must count as a spirit class and be suppressed by the same requiem.
        Phantom ph=EntityTypes.PHANTOM.create(f.l,EntitySpawnReason.EVENT); ph.snapTo(f.at.add(0,1,4)); f.l.addFreshEntity(ph); f.actors.add(ph); f.area.ensureVisible(); f.ck(SoulHosting.kind(ph)!=null,"native spirit class eligible for existing archive"); NightmareArts.requiem(f.p,ph,80); f.ck(NightmareArts.suppresses(ph),"same requiem affects actual spiritual creature"); ph.discard();
        // Against a Wheel of Fortune sequence-5 target in misfortune mode, eight opportunity rolls
        // are made, each after clearing the fate-ready marker. Some must succeed and some fail.
        // With the caster's pvp off, enemy must refuse the target at range 20.
        ready(f); domain(f); NightwatcherArts.DOMAINS.get(f.p).mode=2; PlayerService.save(other,CharacterState.adminSequence("wheel_of_fortune",5)); OccultService.save(other,new OccultState()); other.snapTo(f.at.add(0,0,6)); f.aim(other.getEyePosition()); NightwatcherArts.mark(f.p); int wins=0; for(int i=0;i<8;i++){ other.getPersistentData().remove("lotm_night_fate_ready"); if(NightwatcherArts.opportunity(f.p,other,"shot")) wins++; } f.ck(wins>0&&wins<8,"Wheel of Fortune contests rather than universally cancels fate"); f.p.pvp=false; f.ck(!NightwatcherArts.enemy(f.p,other,20),"PvP denial blocks hostile target"); f.p.pvp=true;
        // A wall plus a 5×6 stone panel above it at z+5 blocks the 12-block leap. It must leave
        // leapAt at 0 and SP unchanged, and the blocks are turned back to air afterwards.
        ready(f); f.bind("darkness_4_incomplete_wolf"); f.cast(); f.hold(61); f.wall(f.base.south(5),true); for(BlockPos q:BlockPos.betweenClosed(f.base.offset(-2,3,5),f.base.offset(2,8,5))) f.l.setBlock(q,Blocks.STONE.defaultBlockState(),2); f.aim(f.at.add(0,0,12)); double sp=f.sp(); NightWolf.leap(f.p); f.ck(NightWolf.FORMS.get(f.p).leapAt==0&&f.sp()==sp,"solid wall rejects predatory leap without charging"); f.wall(f.base.south(5),false); for(BlockPos q:BlockPos.betweenClosed(f.base.offset(-2,3,5),f.base.offset(2,8,5))) f.l.setBlock(q,Blocks.AIR.defaultBlockState(),2); NightWolf.clear(f.p);
        ready(f); domain(f); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(f.p,f.l.dimension(),Level.NETHER)); f.ck(!NightwatcherArts.active(f.p),"dimension event clears domain and shape");
        // Six extra darkness probes look straight up and cast a domain each, then run 100 ticks
        // with manual ticks. Each domain may keep at most 16 sky entries, and the elapsed
        // milliseconds are printed. The finally block clears every probe even if a check throws.
        ready(f); ArrayList<SeaFixture.Probe>owners=new ArrayList<>(); try{ for(int i=0;i<6;i++){SeaFixture.Probe q=new SeaFixture.Probe(f.l,"NightLoad"+i); q.snapTo(f.at.add(i-3,0,-5)); f.l.addNewPlayer(q); f.actors.add(q); PlayerService.save(q,CharacterState.adminSequence("darkness",4)); OccultService.save(q,new OccultState()); q.setXRot(-90); owners.add(q); NightwatcherArts.cast(q,"darkness_4_night_domain");} f.area.ensureVisible(); long t=System.nanoTime(); for(int i=0;i<100;i++){f.ticks(1); for(var q:owners) RevampRuntime.tick(q);} long ms=(System.nanoTime()-t)/1_000_000; f.ck(owners.stream().allMatch(q->NightwatcherArts.DOMAINS.get(q).sky.size()<=16),"six domains retain bounded native visuals"); System.out.println("NIGHTWATCHER_LOAD owners=6 simulatedTicks=100 elapsedMs="+ms);} finally{owners.forEach(RevampRuntime::clear);}
        // reserve leaves 1 spirituality, so within 21 ticks the upkeep must end the domain while
        // sanity stays exactly the same.
        ready(f); domain(f); reserve(f,1); double beforeSanity=OccultService.state(f.p).sanity; f.ticks(21); f.ck(!NightwatcherArts.DOMAINS.containsKey(f.p),"domain ends when upkeep reserve is insufficient"); f.ck(OccultService.state(f.p).sanity==beforeSanity,"domain upkeep cannot overdraw sanity");
        ready(f); f.bind("darkness_4_incomplete_wolf"); f.cast(); f.hold(61); reserve(f,1); beforeSanity=OccultService.state(f.p).sanity; f.ticks(21); f.ck(!NightWolf.active(f.p)&&f.p.getBbWidth()<1,"wolf exhausts reserve and restores physical body"); f.ck(OccultService.state(f.p).sanity==beforeSanity,"wolf upkeep cannot overdraw sanity");
        // Runs last because it kills the caster. The loss-of-control rule is switched on and its
        // earlier value is restored in finally. Exactly one wild beyonder owned by the caster's
        // UUID at sequence 4 must appear within 6 blocks, and the caster must be dead with no
        // sequence, no active powers and a normal hitbox.
        ready(f); domain(f); f.bind("darkness_4_incomplete_wolf"); f.cast(); f.hold(61); boolean old=f.l.getGameRules().get(GameplayRules.LOSS_OF_CONTROL.get()); try{ f.l.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(),true,f.server); LossOfControl.begin(f.p); f.area.ensureVisible(); List<WildBeyonderEntity> created=f.l.getEntitiesOfClass(WildBeyonderEntity.class,f.p.getBoundingBox().inflate(6),e->e.corruptionOwner().equals(f.p.getUUID().toString())); f.actors.addAll(created); f.ck(created.size()==1&&created.getFirst().sequence()==4,"loss of control creates exactly one native S4 corrupted body"); f.ck(!f.p.isAlive()&&PlayerService.state(f.p).currentSequence()==null&&!NightwatcherArts.active(f.p)&&f.p.getBbWidth()<1,"loss of control dies and clears mythic authority"); } finally{f.l.getGameRules().set(GameplayRules.LOSS_OF_CONTROL.get(),old,f.server);} }
    /**
     * Spends down to v in steps of at most 200 until spirituality is no longer above v. For
     * example, if each call lowers it by its argument, 450 goes to 250, then 50, then 1.
     */
    private static void reserve(SeaFixture f,double v){CharacterState s=PlayerService.state(f.p); while(s.spirituality()>v)s.spendSpirituality(Math.min(200,s.spirituality()-v)); PlayerService.save(f.p,s);}
    private NightwatcherSmoke(){}
}
