/*
 * Runs a server-side scenario for the five Silk and affliction abilities of the demoness pathway
 * inside one SeaFixture. It checks rank gating first, then exercises each ability in turn against
 * a zombie, a spider and extra player probes. Each section re-readies the caster with
 * WitchArtsSmoke.ready, drives casts, ticks and inputs, and compares the snapshot from
 * WitchArtsSmoke.silk with expected counts and costs. The sections share one zombie, the fixture
 * clock and the caster's inventory, so their order matters: later sections move the same zombie,
 * and the world use permission is switched back on at the end. The method returns the fixture's
 * checks count after reporting.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Server-owned proof for the replacement witch arts. */
public final class SilkenArtsSmoke {
    private SilkenArtsSmoke() {
    }

    public static int run(MinecraftServer server) throws Exception {
        // Try-with-resources closes the fixture even when a step throws partway through the
        // scenario.
        try (SeaFixture f = new SeaFixture(server, 18304)) {
            SeaFixture.Probe p = f.p;
            f.ck(SilkenArts.ids().size() == 5, "five Silk/affliction modules");
            for (String id : SilkenArts.ids()) {
                RevampModules.Definition a = RevampModules.get(id);
                // Each module's gate is tested from three sides: a demoness exactly at the
                // module's sequence acquires it, one at sequence + 1 (the check's "early rank")
                // does not, and a fool at sequence 5 does not.
                f.ck(RevampModules.acquired(CharacterState.adminSequence("demoness", a.sequence()), id),
                        "rank acquired " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("demoness", a.sequence() + 1), id),
                        "early rank denied " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("fool", 5), id),
                        "other path denied " + id);
            }
            // Geometric weave: the first anchor is free, the second commits one segment and consumes the held
            // string once.
            WitchArtsSmoke.ready(f, 6, "revamp_demonia_fios");
            // Four string go into inventory slot 1 as weave material, so exactly three must remain
            // after one committed segment.
            p.getInventory().setItem(1, new ItemStack(Items.STRING, 4));
            f.aux();
            // Anchors target the block below a ground position, here four blocks south of base, so
            // the cast lands on a supported surface.
            f.ground(f.base.south(4).below());
            // The value is captured before the first anchor: it must be unchanged after the first
            // cast and 15.0 lower after the second.
            double sp = f.sp();
            f.cast();
            f.ck(WitchArtsSmoke.silk(f).get("anchor").getAsBoolean(), "first actual supported anchor recorded");
            f.near(f.sp(), sp, "first observation not a paid empty spell");
            // The second anchor is four blocks east of the first, so the two anchors span one
            // segment.
            f.ground(f.base.south(4).east(4).below());
            f.cast();
            f.ck(WitchArtsSmoke.silk(f).get("threads").getAsInt() == 1, "one real geometric segment");
            f.near(f.sp(), sp - 15.0, "weave setup cost");
            f.ck(ArcaneGeometry.count(p, Items.STRING) == 3, "physical string consumed once");
            Zombie z = f.zombie(2.0, 4.0);
            // Slowness must be absent after 4 ticks and present after 16 more (20 in total), so
            // binding needs a crossing that lasts between those two points.
            f.ticks(4);
            f.ck(!z.hasEffect(MobEffects.SLOWNESS), "crossing has a warning before binding");
            f.ticks(16);
            f.ck(z.hasEffect(MobEffects.SLOWNESS), "continued real intersection briefly binds");
            // After 501 further ticks the thread count must be 0, so the weave's lifetime has to
            // fit inside this window.
            f.ticks(501);
            f.ck(WitchArtsSmoke.silk(f).get("threads").getAsInt() == 0,
                    "weave expires rather than leaving invisible permanent controls");

            // A hostile that already had a target loses attention and is restored at the bounded end.
            WitchArtsSmoke.ready(f, 6, "revamp_demonia_encanto");
            // The same zombie is moved five blocks along +Z and given the caster as target, so the
            // charm has to clear an existing target and not just block a new one.
            z.snapTo(f.at.add(0, 0, 5));
            z.setTarget(p);
            f.aim(z.getEyePosition());
            sp = f.sp();
            f.cast();
            f.ticks(16);
            f.near(f.sp(), sp - 15.0, "charm origin cost");
            // After 16 ticks the target is null, and 30 ticks later (46 in total) it must be the
            // caster again.
            f.ck(z.getTarget() == null, "ordinary hostile temporarily loses native attention");
            f.ticks(30);
            f.ck(z.getTarget() == p, "unassigned prior target restores at bounded end");
            // getLongOr defaults to 0, so a missing immunity key fails the check just like an
            // expired one.
            f.ck(z.getPersistentData().getLongOr("lotm_charm_immune", 0L) > f.clock.getGameTime(),
                    "target immunity survives end");

            // Physical contact is measured before deciding the bounded healing credit; the shell never endlessly pays.
            WitchArtsSmoke.ready(f, 6, "revamp_demonia_casulo");
            z.snapTo(f.at.add(0, 0, 3));
            WitchArtsSmoke.unhurt(p);
            float start = p.getHealth();
            // A 6.0 mob-attack hit from the zombie must lower health by exactly 6.0, and that
            // recorded wound is what bounds the later heal.
            p.hurtServer(f.l, f.l.damageSources().mobAttack(z), 6.0f);
            f.near(start - p.getHealth(), 6.0, "real hostile wound establishes healing credit");
            float hurt = p.getHealth();
            sp = f.sp();
            f.cast();
            f.ticks(16);
            f.near(f.sp(), sp - 22.5, "cocoon entry payment");
            f.ck(SilkenArts.closed(p), "native cocoon closes");
            f.ticks(40);
            // 56 ticks after the cast, health must be exactly hurt + 4.0. After 50 more ticks (106
            // in total) the cocoon must be open and health unchanged, so the heal is granted once.
            f.near(p.getHealth(), hurt + 4.0f, "intact shell heals at most recorded four HP");
            f.ticks(50);
            f.ck(!SilkenArts.closed(p), "cocoon maximum four-second duration");
            f.near(p.getHealth(), hurt + 4.0f, "no repeated free heal");

            // The shell absorbs hits within its integrity budget. A hostile contact forfeits the heal.
            WitchArtsSmoke.ready(f, 6, "revamp_demonia_casulo");
            z.snapTo(f.at.add(0, 0, 3));
            WitchArtsSmoke.unhurt(p);
            // A 4.0 hit before casting creates a wound to heal, so a missing heal later can only
            // come from the forfeit rule.
            p.hurtServer(f.l, f.l.damageSources().mobAttack(z), 4.0f);
            f.cast();
            f.ticks(16);
            WitchArtsSmoke.unhurt(p);
            hurt = p.getHealth();
            // A 3.0 hit inside the shell leaves health unchanged, and integrity must then read
            // 7.0, the remainder after absorbing 3.0.
            p.hurtServer(f.l, f.l.damageSources().mobAttack(z), 3.0f);
            f.near(p.getHealth(), hurt, "shell absorbs within real integrity budget");
            f.near(WitchArtsSmoke.silk(f).get("integrity").getAsDouble(), 7.0, "actual shell budget consumed");
            f.ticks(40);
            f.near(p.getHealth(), hurt, "any hostile contact forfeits intact-shell healing");
            // The cancel_cast input alone must leave the cocoon open.
            PlayerService.action(p, new LotmNetwork.Action("cancel_cast", "", 0));
            f.ck(!SilkenArts.closed(p), "Backspace opens defence freely");

            // Three physical braids are bounded; a hostile contact spends one and real health loss remains measured.
            WitchArtsSmoke.ready(f, 5, "revamp_demonia_cabelos");
            z.snapTo(f.at.add(0, 0, 2));
            f.aim(z.getEyePosition());
            sp = f.sp();
            f.cast();
            f.ticks(8);
            // After activation and 8 ticks the cost must be 22.4, and three strands must exist.
            f.near(f.sp(), sp - 22.4, "braid activation price");
            f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt() == 3, "three visible bounded braids");
            float hp = z.getHealth();
            // A second cast with strands active must damage the zombie two blocks away and drop
            // strands from 3 to 2.
            f.cast();
            f.ck(z.getHealth() < hp, "hair arc causes actual physical contact");
            f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt() == 2, "arc consumes one strand");
            f.aux();
            WitchArtsSmoke.unhurt(p);
            hp = p.getHealth();
            // An 8.0 hit must cost exactly 6.0 health, meaning one strand took 2.0, and strands
            // fall from 2 to 1.
            p.hurtServer(f.l, f.l.damageSources().mobAttack(z), 8.0f);
            f.near(hp - p.getHealth(), 6.0, "one braid diverts bounded two HP");
            f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt() == 1, "defensive contact spends strand");
            // After 121 idle ticks strands must read 0, so the last strand neither persists nor
            // regrows.
            f.ticks(121);
            f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt() == 0,
                    "hair does not regenerate limitless contacts");

            // A fixed affliction source exposes a nearby hostile; a Sun purifier of equal rank clears it.
            WitchArtsSmoke.ready(f, 5, "revamp_demonia_aflicao");
            // The spider has no AI and 100 max health, so it stays four blocks out and any loss
            // can be measured against 100.
            Spider spider = EntityTypes.SPIDER.create(f.l, EntitySpawnReason.COMMAND);
            f.ck(spider != null, "native physiological hostile");
            spider.snapTo(f.at.add(0, 0, 4));
            spider.setNoAi(true);
            spider.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
            spider.setHealth(100.0f);
            f.l.addFreshEntity(spider);
            f.actors.add(spider);
            f.area.ensureVisible();
            f.ground(f.base.south(4).below());
            sp = f.sp();
            f.cast();
            f.ticks(16);
            f.near(f.sp(), sp - 38.4, "fixed affliction source cost");
            f.ck(WitchArtsSmoke.silk(f).get("cloud").getAsBoolean(), "source is fixed in actual observed world");
            // WitchArtsSmoke.unhurt is applied to the spider before each of 110 single ticks.
            // Afterwards exposure is tracked and health must sit in [94, 100): some damage, but no
            // more than 6.
            for (int n = 0; n < 110; n++) {
                WitchArtsSmoke.unhurt(spider);
                f.ticks(1);
            }
            f.ck(WitchArtsSmoke.silk(f).get("exposed").getAsInt() >= 1, "physical exposure tracked by source");
            f.ck(spider.getHealth() < 100.0f && spider.getHealth() >= 94.0f,
                    "finite stage-three budget at most six base HP");
            f.ck(!WitchArts.harmful(spider, 6), "weaker purifier cannot erase Sequence five source");
            // A sun probe at sequence 5 binds purification to page 0, slot 0, aims at the spider
            // and casts. Its runtime is then ticked explicitly after each of 24 fixture ticks.
            SeaFixture.Probe purifier = WitchArtsSmoke.other(f, "sun", 5, 2, 2);
            CharacterState pc = PlayerService.state(purifier);
            f.ck(pc.bind(0, 0, "revamp_sol_purificacao").allowed(), "solar purifier can bind its real ability");
            PlayerService.save(purifier, pc);
            purifier.lookAt(EntityAnchorArgument.Anchor.EYES, spider.getEyePosition());
            float beforePurification = spider.getHealth();
            PlayerService.action(purifier, new LotmNetwork.Action("cast", "", 0));
            for (int tick = 0; tick < 24; tick++) {
                f.ticks(1);
                RevampRuntime.tick(purifier);
            }
            f.ck(!WitchArts.harmful(spider, 5),
                    "native Sun purification actually clears Demoness exposure");
            // Health is compared with the value just before purification, so cleansing must not
            // deal damage.
            f.near(spider.getHealth(), beforePurification,
                    "purification does not substitute an attack for cleansing");
            RevampRuntime.clear(purifier);
            f.ck(spider.getPersistentData().getLongOr("lotm_witch_purified", 0L) > f.clock.getGameTime(),
                    "purification grants finite reinfection protection");
            // After shift withdraws the source, 241 ticks must bring the exposed count to 0.
            f.shift();
            f.ck(!WitchArtsSmoke.silk(f).get("cloud").getAsBoolean(), "free withdrawal removes physical source");
            f.ticks(241);
            f.ck(WitchArtsSmoke.silk(f).get("exposed").getAsInt() == 0, "no offline or indefinite disease propagation");
            // Hostile shears cut one braid and return a bounded amount of pain.
            WitchArtsSmoke.ready(f, 5, "revamp_demonia_cabelos");
            f.cast();
            f.ticks(8);
            // A tyrant probe at sequence 9 holds shears, and pvp is enabled on both players for
            // the interaction.
            SeaFixture.Probe cutter = WitchArtsSmoke.other(f, "tyrant", 9, 1, 0);
            p.pvp = true;
            cutter.pvp = true;
            cutter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
            WitchArtsSmoke.unhurt(p);
            float cutHealth = p.getHealth();
            // Posting EntityInteract directly to the NeoForge bus stands for the cutter using the
            // shears on the caster: strands go from 3 to 2 and exactly 1.0 health is lost.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(cutter,
                    InteractionHand.MAIN_HAND, p, p.position()));
            f.ck(WitchArtsSmoke.silk(f).get("strands").getAsInt() == 2,
                    "hostile shears counter physically removes one braid");
            f.near(cutHealth - p.getHealth(), 1.0, "cut braid returns only one bounded HP of pain");
            p.pvp = false;

            // A cough from the affliction defers the victim's bound hotbar cast for eight ticks.
            WitchArtsSmoke.ready(f, 5, "revamp_demonia_aflicao");
            p.pvp = true;
            // The victim is a sun probe at sequence 9 with the hymn bound to page 0, slot 0, so it
            // has a real hotbar cast that the cough can defer.
            SeaFixture.Probe q = WitchArtsSmoke.other(f, "sun", 9, 0, 4);
            q.pvp = true;
            CharacterState qc = PlayerService.state(q);
            f.ck(qc.bind(0, 0, "revamp_sol_hino").allowed(), "victim has real hotbar power");
            PlayerService.save(q, qc);
            f.aux();
            f.ground(f.base.south(4).below());
            f.cast();
            f.ticks(40);
            f.ck(q.getPersistentData().getLongOr("lotm_witch_cough", 0L) > f.clock.getGameTime(),
                    "real concentration exposure arms one cough");
            double qs = PlayerService.state(q).spirituality();
            // The cast is sent while the cough timestamp is still in the future, and the snapshot
            // must report it as deferred.
            PlayerService.action(q, new LotmNetwork.Action("cast", "", 0));
            JsonObject queue = new JsonObject();
            SilkenArts.snapshot(q, queue);
            f.ck(queue.getAsJsonObject("silk").get("deferred").getAsBoolean(),
                    "native hotbar input deferred once by cough");
            // For 7 ticks the victim's spirituality must stay unchanged and no channel may start.
            // On the 8th tick channeling begins.
            for (int n = 0; n < 7; n++) {
                f.ticks(1);
                RevampRuntime.tick(q);
            }
            f.near(PlayerService.state(q).spirituality(), qs, "deferred cast pays nothing before release");
            f.ck(!PlayerService.channeling(q), "deferred cast has not started early");
            f.ticks(1);
            RevampRuntime.tick(q);
            f.ck(PlayerService.channeling(q), "same authenticated hotbar cast starts after eight ticks");
            RevampRuntime.clear(q);
            p.pvp = false;

            // A protected second anchor refuses the weave without spending SP or string.
            WitchArtsSmoke.ready(f, 6, "revamp_demonia_fios");
            // Only one string is supplied, so any consumption would bring the count to 0.
            p.getInventory().setItem(1, new ItemStack(Items.STRING));
            f.ground(f.base.south(3).below());
            f.cast();
            // Permission is denied only after the first anchor, so only the second anchor is
            // protected.
            WorldService.setUsePermission((who, pos) -> false);
            f.ground(f.base.east(3).south(3).below());
            f.cast();
            f.ck(WitchArtsSmoke.silk(f).get("threads").getAsInt() == 0, "protected second anchor cannot commit");
            // The reading must be 360.0 and one string must remain, so the refused commit charged
            // nothing.
            f.near(f.sp(), 360.0, "invalid geometry pays no SP");
            f.ck(ArcaneGeometry.count(p, Items.STRING) == 1, "invalid geometry preserves physical material");
            // Permission is re-enabled so that later code using WorldService is not left denied.
            WorldService.setUsePermission((who, pos) -> true);

            WitchArtsSmoke.report(f, "silken-arts", 5);
            return f.checks;
        }
    }
}
