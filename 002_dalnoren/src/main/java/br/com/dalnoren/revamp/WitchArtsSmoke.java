/*
 * Exercises the six demoness Witch modules end to end on a live server fixture and returns the
 * number of checks that ran. It first checks each module's rank and path gates. It then walks
 * through black flame, weapon coating, ice spear, surface frost, curse sampling and reflection,
 * substitution, shear cutting and the mirror veil, and `ready` resets the player before each
 * scenario. Helpers read the module snapshot under "witch", find tagged Snowball projectiles,
 * clear damage cooldowns so back-to-back hits land, and spawn peer players on other paths. The run
 * ends with a veto scenario and a PASS report written under build-reports.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Server-side smoke test for the demoness Witch revamp modules. */
public final class WitchArtsSmoke {
    /**
     * The fixture is closed by try-with-resources even if any step throws, and exceptions
     * propagate to the caller.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 17_792)) {
            var p = f.p;
            // Lower sequence numbers are stronger ranks, so each module must be acquired at its
            // own sequence but not at sequence+1, one rank weaker, nor on the sun path at 5.
            f.ck(WitchArts.ids().size() == 6, "six Witch modules");
            for (var id : WitchArts.ids()) {
                var def = RevampModules.get(id);
                f.ck(RevampModules.acquired(CharacterState.adminSequence("demoness",def.sequence()), id), "own rank " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("demoness",def.sequence()+1), id), "early gate " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("sun",5), id), "path gate " + id);
            }
            // `ready` removes the awakening key and then runs one runtime tick, so finding the key
            // afterwards shows that tick recreates it from acquisition alone, with no bound cast.
            ready(f,7,"");
            f.ck(p.getPersistentData().contains("lotm_witch_awakening"), "awakening tied to acquisition epoch");
            f.ck(!PlayerService.state(p).bind(0,0,"revamp_demonia_bruxa").allowed(), "awakening passive cannot become a decoy hotbar cast");

            // Black flame: custom projectile damages the actual entity and leaves one ember to detonate.
            var z = f.zombie(0,7); ready(f,7,"revamp_demonia_chama"); z.snapTo(f.at.add(0,0,7)); f.aim(z.getEyePosition());
            // The value read before the cast must be exactly 9.5 lower eight ticks later.
            var sp = f.sp(); f.cast(); f.ticks(8); f.near(f.sp(), sp-9.5, "black flame entry exact cost");
            var found = bolts(f, "lotm_witch_bolt"); f.ck(found.size() == 1, "real custom black projectile");
            // Impact is driven directly instead of waiting for flight, so the 5-point loss is
            // measured against the health captured just before it.
            float hp = z.getHealth(); f.impact(found.getFirst(), z, z.getEyePosition());
            f.near(hp - z.getHealth(), 5, "real spiritual projectile damage");
            f.ck(witch(f).get("embers").getAsInt() == 1, "confirmed hit leaves exactly one ember");
            // After two aux inputs, the next cast detonates the stored ember and must cost 3.8
            // within a single tick.
            f.aux(); f.aux(); unhurt(z); sp=f.sp(); f.cast(); f.ticks(1); f.near(f.sp(),sp-3.8,"detonate paid during primary recovery");
            // This is an absolute health figure, so a second detonation or any extra pulse would
            // make it miss.
            f.near(z.getHealth(),92,"one finite spiritual detonation");
            // With the ember already spent, a third cast must leave the reading unchanged.
            sp=f.sp(); f.cast(); f.near(f.sp(),sp,"consumed ember cannot detonate again");

            // Physical coating adds delayed spiritual damage and stays bound to that weapon.
            ready(f,7,"revamp_demonia_chama"); z.snapTo(f.at.add(0,0,2)); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.IRON_SWORD)); f.aux(); f.cast(); f.ticks(8);
            // Coating grants three charges, and health is captured before the melee hit so the
            // physical part can be isolated.
            f.ck(witch(f).get("coats").getAsInt()==3,"three bound weapon contacts"); hp=z.getHealth(); p.attack(z);
            float physical=hp-z.getHealth(); f.ck(physical>0,"actual physical weapon contact"); unhurt(z); f.ticks(12);
            // After 12 ticks, the total loss must equal the physical hit plus 5. The extra 5
            // therefore arrives as a separate delayed hit, which `unhurt` lets through
            // invulnerability frames.
            f.near(hp-z.getHealth(), physical+5,"separate delayed spiritual damage keeps native contact authority");
            // Swapping to a different sword stack must zero the two remaining charges within one
            // tick.
            f.ck(witch(f).get("coats").getAsInt()==2,"one coating charge consumed"); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.WOODEN_SWORD)); f.ticks(1);
            f.ck(witch(f).get("coats").getAsInt()==0,"changing physical weapon cannot carry coating to another stack");

            // Ice spears apply native slowness on contact.
            ready(f,7,"revamp_demonia_geada"); z.snapTo(f.at.add(0,0,7)); f.aim(z.getEyePosition()); f.cast(); f.ticks(10);
            found=bolts(f,"lotm_witch_bolt"); f.ck(found.size()==1,"actual ice spear projectile"); f.impact(found.getFirst(), z, z.getEyePosition());
            f.ck(z.hasEffect(MobEffects.SLOWNESS),"ice contact gives bounded native slowdown");

            // Surface frost places exactly five patches that expire automatically.
            ready(f,7,"revamp_demonia_geada"); f.aux(); f.ground(f.base.south(3).below()); sp=f.sp(); f.cast(); f.ticks(10);
            // Frost costs 13.3 and yields five patches, and 101 ticks later the count must be
            // zero.
            f.near(f.sp(),sp-13.3,"surface frost explicit variant price"); f.ck(witch(f).get("patches").getAsInt()==5,"five supported native crystal segments");
            f.ticks(101); f.ck(witch(f).get("patches").getAsInt()==0,"surface automatically expires without collectible blocks");

            // Maledicao consumes the offhand bottle for an authenticated sample, applies a real finite pulsing damage payload, and allows hierarchy purification.
            ready(f,7,"revamp_demonia_maldicao"); z.snapTo(f.at.add(0,0,2)); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.IRON_SWORD));
            // Two bottles are given so the single consumed bottle shows up as a remaining count of
            // 1.
            p.setItemInHand(InteractionHand.OFF_HAND,new ItemStack(Items.GLASS_BOTTLE,2)); unhurt(z); p.attack(z);
            var notes=WitchEvidence.read(p); f.ck(notes.valid&&notes.samples.size()==1,"real contact issues one server-authenticated sample"); f.ck(p.getOffhandItem().getCount()==1,"one actual empty bottle consumed");
            f.ck(WitchEvidence.has(p,notes.chosen(p).token()),"physical paper proof is present"); unhurt(z); p.attack(z);
            // A second hit on the same living target inside the freshness window must add no
            // sample and keep the bottle.
            f.ck(WitchEvidence.read(p).samples.size() == 1 && p.getOffhandItem().getCount()==1,"same fresh living target cannot farm sample duplicates");
            p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.GLASS_PANE,2)); f.aim(z.getEyePosition()); sp=f.sp(); f.cast(); f.ticks(40);
            // Consuming the sample removes both the archive entry and its paper token.
            f.near(f.sp(),sp-15.2,"real sample curse full cost"); f.ck(WitchEvidence.read(p).samples.isEmpty(),"sample receipt consumed exactly once"); f.ck(!WitchEvidence.has(p,notes.samples.getFirst().token()),"consumed paper no longer grants access");
            // `harmful` at 7 succeeds but at 8 fails, so only purification of equal or stronger
            // rank sees the curse. After `purge`, health must hold steady for 40 ticks.
            unhurt(z); hp=z.getHealth(); f.ticks(20); f.ck(z.getHealth()<hp,"finite pain curse produces actual spiritual damage"); f.ck(WitchArts.harmful(z,7),"purification can discover compatible curse without fake native poison"); f.ck(!WitchArts.harmful(z,8),"weaker purification cannot overrule source rank"); f.ck(WitchArts.purge(z,7),"compatible purification removes linked curse"); hp=z.getHealth(); unhurt(z); f.ticks(40); f.near(z.getHealth(),hp,"purified curse cannot continue hidden pulses");
            // Without a held sample the cast must cost nothing.
            ready(f,7,"revamp_demonia_maldicao"); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.GLASS_PANE)); sp=f.sp(); f.cast(); f.ticks(40); f.near(f.sp(),sp,"missing/forged sample is not arbitrary player access");
            // The broken JSON makes `read` return an invalid archive. Because `WitchEvidence.save`
            // writes only when valid, the raw string must survive untouched.
            p.getPersistentData().putString("lotm_witch_samples_v1","{broken"); f.cast(); f.ck(!WitchEvidence.read(p).valid,"malformed sample archive fails closed"); f.ck(p.getPersistentData().getStringOr("lotm_witch_samples_v1","").equals("{broken"),"malformed authority is retained for recovery");
            ready(f,6,"revamp_demonia_maldicao"); z.snapTo(f.at.add(0,0,6)); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.GLASS_PANE)); f.aim(z.getEyePosition());
            // Stone placed between the player and the target 6 blocks away blocks the glimpse, so
            // the shift input must neither start the ritual nor charge anything.
            f.l.setBlock(f.base.south(3),net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),2); sp=f.sp(); f.shift();
            f.ck(!WitchArts.busy(p),"head-only glimpse cannot fabricate a complete reflection"); f.near(f.sp(),sp,"partial reflection pays nothing");
            // With the stone removed, a sequence-six caster completes the reflection without a
            // sample and pays the full 15.2.
            f.l.setBlock(f.base.south(3),net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),2); f.shift(); f.ticks(40);
            f.near(f.sp(),sp-15.2,"eligible sequence-six observed reflection casts without a fake sample");
            f.ck(witch(f).get("curses").getAsInt()==1,"reflected ritual establishes finite curse");

            // The peer is on the sun path at sequence 5, stronger than 6. PvP is enabled on both
            // players so the link attempt reaches it.
            ready(f,6,"revamp_demonia_maldicao"); var superior=other(f,"sun",5,0,6); p.pvp=true; superior.pvp=true;
            p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.GLASS_PANE)); f.aim(superior.getEyePosition()); sp=f.sp(); f.shift(); f.ticks(40);
            // The failed link against the stronger peer charges only 3.8 instead of 15.2 and
            // leaves no curse.
            f.near(f.sp(),sp-3.8,"genuine stronger target resistance charges reduced failed-link price"); f.ck(witch(f).get("curses").getAsInt()==0,"stronger spiritual hierarchy receives no curse");
            // PvP is disabled and the peer is moved away so later scenarios do not target it.
            p.pvp=false; superior.snapTo(f.at.add(13,0,13));

            // Substitution moves the body to the prepared exit, diverts at most eight HP, and opens its reaction before damage.
            ready(f,7,"revamp_demonia_substituto"); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.GLASS_PANE,2)); f.ground(f.base.east(4).below()); sp=f.sp(); f.cast(); f.ticks(16);
            // Arming costs 13.3 and consumes one of the two panes, leaving 1.
            f.near(f.sp(),sp-13.3,"physical substitute arm cost"); f.ck(p.getMainHandItem().getCount()==1,"one physical substitute focus consumed"); f.ck(WitchArts.substituted(p),"substitute visible reaction object exists");
            // A hit of 10 is dealt right after the reaction opens.
            f.cast(); f.ck(witch(f).get("reaction").getAsInt()==12,"input opens finite reaction before damage"); z.snapTo(f.at.add(0,0,2)); unhurt(p); hp=p.getHealth(); p.hurtServer(f.l,f.l.damageSources().mobAttack(z),10);
            // The player must end east of the start, toward the prepared ground at east 4. Only 2
            // damage lands, so 8 was diverted. The total 20.9 less the 13.3 arming cost puts the
            // trigger at 7.6.
            f.ck(p.getX()>f.at.x+3,"reaction moves native body to prepared supported exit: "+witch(f)+" at="+p.position()+" sp="+f.sp()+" damage="+(hp-p.getHealth())); f.near(hp-p.getHealth(),2,"only bounded eight HP diverted, excess still damages"); f.near(f.sp(),sp-20.9,"substitute trigger separately paid"); f.ck(!WitchArts.substituted(p),"physical substitute consumed once");

            // Right-clicking the focus floor with shears breaks the substitute.
            ready(f,7,"revamp_demonia_substituto"); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.GLASS_PANE,2)); var objectFloor=f.base.east(3).below(); f.ground(objectFloor); f.cast(); f.ticks(16); f.ck(WitchArts.substituted(p),"second physical substitute exists before cut"); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.SHEARS));
            // A right-click event is posted straight to the NeoForge bus, hitting the top face of
            // the focus floor at east 3 with shears in hand.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p,InteractionHand.MAIN_HAND,objectFloor,new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(objectFloor).add(0,.5,0),net.minecraft.core.Direction.UP,objectFloor,false)));
            f.ck(!WitchArts.substituted(p),"right-clicking actual focus floor with shears breaks substitute");

            // The veil ritual costs 11.4 after 40 ticks.
            ready(f,7,"revamp_demonia_espelho"); p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.GLASS_PANE)); f.aux(); sp=f.sp(); f.cast(); f.ticks(40); f.near(f.sp(),sp-11.4,"mirror veil ritual cost");
            // A fool at 9 is weaker and is blocked, while a fool at 5 is stronger and is not. 601
            // ticks is just past 600, thirty seconds at 20 ticks per second.
            var weak=other(f,"fool",9,2,0); var strong=other(f,"fool",5,-2,0); f.ck(WitchArts.divinationBlocked(weak,p),"equal/weaker registered divination blocked"); f.ck(!WitchArts.divinationBlocked(strong,p),"stronger divination contests veil"); f.ticks(601); f.ck(!WitchArts.divinationBlocked(weak,p),"veil finite thirty-second lifetime");
            // Use permission is denied after the cast but before the eight preparation ticks, so
            // the reading must stay at 260 and no tagged bolt may exist. Permission is restored at
            // the end so later steps are not denied.
            ready(f,7,"revamp_demonia_chama"); f.cast(); WorldService.setUsePermission((who,pos)->false); f.ticks(8); f.near(f.sp(),260,"claim change cancels unpaid black-flame preparation"); f.ck(bolts(f,"lotm_witch_bolt").isEmpty(),"protection change cannot leave paid projectile authority"); WorldService.setUsePermission((who,pos)->true);
            // The report records six modules exercised, and the check count is returned.
            veto(f,z); report(f,"witch-arts",6); return f.checks;
        }
    }
    /**
     * Resets through the fixture at sequence 9, then saves a demoness state at `seq`. It clears
     * Witch, Silken and Covert module state so nothing leaks between scenarios, deletes the sample
     * archive and awakening keys, binds `id` when non-empty, and ticks the runtime once so the
     * modules see the new state.
     */
    static void ready(SeaFixture f,int seq,String id){ f.ready(9,""); PlayerService.save(f.p,CharacterState.adminSequence("demoness",seq)); WitchArts.clear(f.p); SilkenArts.clear(f.p); CovertArts.clear(f.p); f.p.getPersistentData().remove("lotm_witch_samples_v1"); f.p.getPersistentData().remove("lotm_witch_awakening"); f.p.setSprinting(false); f.p.stopUsingItem(); if(!id.isEmpty()) f.bind(id); RevampRuntime.tick(f.p); }
    /**
     * The snapshot is written into a fresh object, and only its "witch" child is returned.
     */
    static JsonObject witch(SeaFixture f){ var o=new JsonObject(); WitchArts.snapshot(f.p,o); return o.getAsJsonObject("witch"); }
    static JsonObject silk(SeaFixture f){ var o=new JsonObject(); SilkenArts.snapshot(f.p,o); return o.getAsJsonObject("silk"); }
    /**
     * Matches only Snowballs that are alive, within 24 blocks of the player's box, and carry `tag`
     * set true in persistent data.
     */
    static java.util.List<Snowball> bolts(SeaFixture f,String tag){ return f.l.getEntitiesOfClass(Snowball.class,f.p.getBoundingBox().inflate(24),s->s.isAlive()&&s.getPersistentData().getBooleanOr(tag,false)); }
    /**
     * Both invulnerability time and damage cooldown are zeroed so the next hit applies in full.
     */
    static void unhurt(LivingEntity e){ e.setInvulnerableTime(0); e.damageCooldownTime=0; }
    /**
     * The peer's character state is saved before the peer is added to the level, and the peer is
     * kept in the fixture's actor list.
     */
    static SeaFixture.Probe other(SeaFixture f,String path,int seq,double x,double z){ var q=new SeaFixture.Probe(f.l,"WitchPeer"); q.snapTo(f.at.add(x,0,z)); PlayerService.save(q,CharacterState.adminSequence(path,seq)); f.l.addNewPlayer(q); f.actors.add(q); f.area.ensureVisible(); return q; }
    /**
     * The parent directory is created first, so the write succeeds on a clean build tree.
     */
    static void report(SeaFixture f,String name,int modules)throws Exception{var j=new JsonObject();j.addProperty("status","PASS");j.addProperty("checks",f.checks);j.addProperty("modulesExercised",modules);j.addProperty("nativeDamagePhysicalEvidenceAndGeometry",true);j.addProperty("clientOpened",false);var p=java.nio.file.Path.of("build-reports/0510/"+name+"-server.json");java.nio.file.Files.createDirectories(p.getParent());java.nio.file.Files.writeString(p,new GsonBuilder().setPrettyPrinting().create().toJson(j));}
    /**
     * Drains the reading to zero in steps of at most 200 and records sanity. It then triggers the
     * substitute with `rejectTeleport` set, so the move fails. The expected outcome is a reading
     * still at zero, sanity refunded to the recorded value, and the full 10 damage taken.
     */
    private static void veto(SeaFixture f,LivingEntity attacker){ ready(f,7,"revamp_demonia_substituto"); f.p.setItemInHand(InteractionHand.MAIN_HAND,new ItemStack(Items.GLASS_PANE,2)); f.ground(f.base.east(4).below()); f.cast(); f.ticks(16); f.ck(WitchArts.substituted(f.p),"native substitute exists before veto fixture"); var c=PlayerService.state(f.p); while(c.spirituality()>0)c.spendSpirituality(Math.min(200,c.spirituality())); PlayerService.save(f.p,c); double sane=OccultService.state(f.p).sanity; f.cast(); attacker.snapTo(f.at.add(0,0,2)); unhurt(f.p); float hp=f.p.getHealth(); f.p.rejectTeleport=true; f.p.hurtServer(f.l,f.l.damageSources().mobAttack(attacker),10); f.p.rejectTeleport=false; f.near(f.sp(),0,"native substitute veto cannot mint SP from sanity"); f.near(OccultService.state(f.p).sanity,sane,"native substitute veto refunds actual sanity"); f.near(hp-f.p.getHealth(),10,"failed movement cannot divert incoming damage"); }
    private WitchArtsSmoke(){}
}
