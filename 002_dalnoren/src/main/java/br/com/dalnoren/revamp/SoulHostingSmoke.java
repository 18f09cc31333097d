/*
 * Drives a scripted server-side run of the soul-hosting feature against a live world and returns
 * the fixture's check count. The run builds one SeaFixture, then repeats a pattern per scenario:
 * reset with ready, spawn a source with source, pacify and seal it with capture, then act on the
 * stored guest through chorus, mantle, aux or shift. Results are read back from NightGuestArchive,
 * from the JSON that SoulHosting.snapshot fills, and from live entities, and each expectation goes
 * to ck or near with a message. Scenarios share the fixture, the player and the archive, so each
 * one starts with ready to clear guests and pathway state left by the previous one. A JSON summary
 * is written to disk at the end.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.CastingFocus;
import br.com.dalnoren.server.FinitePowerArchive;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Holds only static helpers and the run entry point; the private constructor at the bottom blocks
 * instances.
 */
public final class SoulHostingSmoke {

    /**
     * Fetches the archive from the server on every call instead of keeping a reference, so lookups
     * made after NightGuestArchive.reload go through get again.
     */
    private static NightGuestArchive book(SeaFixture x) {
        return NightGuestArchive.get(x.server);
    }

    /**
     * Per-scenario reset: prepares the fixture, hands every guest the player owns to release,
     * restores a darkness sequence-5 character and clears the guest selection; an empty pot skips
     * the skill bind.
     */
    private static void ready(SeaFixture x, String pot) throws Exception {
        x.ready(5, "");
        for (NightGuestArchive.Guest guest : book(x).owned(x.p.getUUID())) {
            book(x).release(guest);
        }
        // Later scenarios switch the player to the sun pathway, so the darkness state is written
        // back here before each new scenario.
        PlayerService.save(x.p, CharacterState.adminSequence("darkness", 5));
        // Without this, a guest selected in an earlier scenario would still be named in the key
        // that choose writes.
        x.p.getPersistentData().remove("lotm_night_guest_selected");
        if (!pot.isEmpty())x.bind(pot);
    }

    /**
     * Spawns a candidate spirit source: the vanilla phantom by id, any other species through the
     * expansion creature registry, whose get().create is expected to yield a mob.
     */
    private static Mob source(SeaFixture x, String species) {
        Mob mob = species.equals("minecraft:phantom")
                ? EntityTypes.PHANTOM.create(x.l, EntitySpawnReason.EVENT)
                : ExpansionCreatureContent.SPECIES.get(species).get().create(x.l, EntitySpawnReason.EVENT);
        x.ck(mob != null, "actual registered spirit source " + species);
        // The source sits 4 blocks along z from the fixture anchor, with AI off so it stays at the
        // spot the cast aims at.
        mob.setPos(x.at.add(0, 0, 4));
        mob.setNoAi(true);
        mob.setOnGround(true);
        // Leaves the source at 45% of its maximum health, e.g. 9 of 20, so it is hurt but alive
        // when sealed.
        mob.setHealth(mob.getMaxHealth() * 0.45f);
        mob.setTarget(x.p);
        // addFreshEntity must report the spawn was accepted; the mob is then tracked in actors so
        // later scenarios can move it out of the way.
        x.ck(x.l.addFreshEntity(mob), "source admitted");
        x.actors.add(mob);
        x.area.ensureVisible();
        return mob;
    }

    /**
     * Full successful capture: a Requiem cast must leave a pacification timestamp later than the
     * current game time, then the hosting cast must claim the mob's UUID for this player and
     * remove the mob without killing it, for exactly 32 SP.
     */
    private static NightGuestArchive.Guest capture(SeaFixture x, String species) throws Exception {
        Mob mob = source(x, species);
        // The bird source starts without a target before the real cast.
        if (species.equals("spirit_contract_bird"))mob.setTarget(null);
        x.bind("revamp_escuridao_requiem");
        x.aim(mob.getEyePosition());
        x.cast();
        x.ticks(20);
        // The pacification window is read from the mob's persistent data with 0 as default, so a
        // missing key fails this check.
        x.ck(mob.getPersistentData().getLongOr("lotm_night_pacified_until", 0L) > x.clock.getGameTime(),
                "real Requiem creates owned pacification window");
        x.bind("revamp_escuridao_hospedar");
        double before = x.sp();
        x.cast();
        // The player turns and shifts 0.05 blocks after the hosting cast; the capture is still
        // expected to complete during the 40-tick wait.
        x.p.setYRot(90f);
        x.p.setPos(x.p.position().add(0.05, 0, 0));
        x.ticks(40);
        NightGuestArchive.Guest guest = book(x).find(mob.getUUID());
        x.ck(guest != null && !guest.released() && guest.owner().equals(x.p.getUUID()),
                "source identity claimed in world archive");
        x.ck(mob.isRemoved() && mob.getHealth() > 0, "source sealed without a death or loot transaction");
        x.near(x.sp(), before - 32, "exact successful capture cost");
        return guest;
    }

    /**
     * Selection is stored as the guest's source UUID string in the player's persistent data, the
     * same key ready removes.
     */
    private static void choose(SeaFixture x, NightGuestArchive.Guest guest) {
        x.p.getPersistentData().putString("lotm_night_guest_selected", guest.source().toString());
    }

    /**
     * Selects the guest, binds the chorus skill and casts, then waits 12 ticks for the effect to
     * settle before callers inspect bodies or SP.
     */
    private static void chorus(SeaFixture x, NightGuestArchive.Guest guest) {
        choose(x, guest);
        x.bind("revamp_escuridao_coro");
        x.cast();
        x.ticks(12);
    }

    /**
     * Same flow as chorus but with the mantle skill, which puts the guest on the player instead of
     * spawning a body.
     */
    private static void mantle(SeaFixture x, NightGuestArchive.Guest guest) {
        choose(x, guest);
        x.bind("revamp_escuridao_manto");
        x.cast();
        x.ticks(12);
    }

    /**
     * Fills a fresh JSON object and returns only its "hosting" child, which is null if snapshot
     * wrote no such member.
     */
    private static JsonObject view(SeaFixture x) {
        JsonObject snapshot = new JsonObject();
        SoulHosting.snapshot(x.p, snapshot);
        return snapshot.getAsJsonObject("hosting");
    }

    /**
     * Counts live mobs carrying the guest-body marker within the player's bounding box grown by 18
     * blocks on every side.
     */
    private static java.util.List<Mob> bodies(SeaFixture x) {
        return x.l.getEntitiesOfClass(Mob.class, x.p.getBoundingBox().inflate(18), b ->
                b.isAlive() && b.getPersistentData().contains("lotm_night_guest_body"));
    }

    /**
     * Zeroing invulnerability time and damage cooldown lets several hits land in quick succession
     * with full effect; magic selects indirectMagic with the attacker as both direct and causing
     * entity, otherwise a plain mob attack.
     */
    private static void damage(SeaFixture x, LivingEntity target, LivingEntity attacker, float amount, boolean magic) {
        target.setInvulnerableTime(0);
        target.damageCooldownTime = 0;
        target.hurtServer(x.l, magic ? x.l.damageSources().indirectMagic(attacker, attacker)
                : x.l.damageSources().mobAttack(attacker), amount);
    }

    public static int run(MinecraftServer server) throws Exception {
        // try-with-resources closes the fixture when the run ends, whether it returns or throws.
        try (SeaFixture x = new SeaFixture(server, 19456)) {
            SeaFixture.Probe p = x.p;

            ready(x, "revamp_escuridao_hospedar");
            // An ordinary zombie is not a valid source: the hosting cast must neither charge SP
            // nor create a guest.
            Zombie invalid = x.zombie(0, 4);
            x.aim(invalid.getEyePosition());
            double before = x.sp();
            x.cast();
            x.ticks(40);
            x.near(x.sp(), before, "ordinary living zombie is never fabricated into a spirit");
            x.ck(book(x).owned(p.getUUID()).isEmpty(), "invalid source creates no guest");

            // Parks the rejected zombie at offset (13,0,13) so it is away from the (0,0,4) spot
            // where the next source spawns.
            invalid.snapTo(x.at.add(13, 0, 13));
            // A phantom that was never pacified by Requiem must also be refused at no cost and
            // left in the world.
            Mob weak = source(x, "minecraft:phantom");
            x.aim(weak.getEyePosition());
            before = x.sp();
            x.cast();
            x.ticks(40);
            x.near(x.sp(), before, "weak source without actual Requiem is free refusal");
            x.ck(!weak.isRemoved(), "refused source preserved");

            weak.snapTo(x.at.add(13, 0, 13));
            // First real capture; a phantom is expected to map to the SENTINEL kind, which costs
            // one slot.
            NightGuestArchive.Guest sentinel = capture(x, "minecraft:phantom");
            x.ck(sentinel.kind() == NightGuestArchive.Kind.SENTINEL && sentinel.kind().slots == 1,
                    "natural phantom yields sentinel identity and one capacity slot");
            // After a reload the archive must return an equal record, so the guest survives being
            // read back.
            NightGuestArchive.reload(server);
            x.ck(book(x).find(sentinel.source()).equals(sentinel), "real disk read after clearing server archive cache preserves identity");
            // A new phantom reusing the sealed source's UUID must be refused by addFreshEntity and
            // end up removed.
            Phantom duplicate = EntityTypes.PHANTOM.create(x.l, EntitySpawnReason.EVENT);
            duplicate.setUUID(sentinel.source());
            duplicate.setPos(x.at.add(2, 0, 4));
            x.ck(!x.l.addFreshEntity(duplicate) && duplicate.isRemoved(), "old serialized source cannot join after its receipt was committed");
            // claim returns null when the source identity is already recorded, even for a
            // different random owner.
            x.ck(book(x).claim(sentinel.source(), UUID.randomUUID(), NightGuestArchive.Kind.SENTINEL,
                    "minecraft:phantom", x.clock.getGameTime()) == null, "another owner cannot claim the same source identity");

            // Waits 600 ticks, 30 seconds at 20 ticks per second, before each further capture.
            x.ticks(600);
            NightGuestArchive.Guest spirit = capture(x, "fauna_death_9");
            x.ticks(600);
            NightGuestArchive.Guest contract = capture(x, "spirit_contract_bird");
            // Three guests are owned at this point; the large source below must then be refused
            // with no SP spent and left in the world.
            x.ck(book(x).owned(p.getUUID()).size() == 3, "three actual small guests fit capacity");
            x.ticks(600);
            Mob large = source(x, "fauna_darkness_5");
            x.bind("revamp_escuridao_requiem");
            x.aim(large.getEyePosition());
            x.cast();
            x.ticks(20);
            x.bind("revamp_escuridao_hospedar");
            before = x.sp();
            x.cast();
            x.ticks(40);
            x.ck(book(x).owned(p.getUUID()).size() == 3 && !large.isRemoved(),
                    "large spirit cannot overflow three-slot budget");
            x.near(x.sp(), before, "capacity rejection consumes nothing");
            large.snapTo(x.at.add(13, 0, 13));

            // Shift-G releases the selected inactive guest.
            x.bind("revamp_escuridao_hospedar");
            // Shift plus the auxiliary action with hosting bound releases the chosen guest,
            // dropping owned count from 3 to 2.
            choose(x, contract);
            p.setShiftKeyDown(true);
            x.aux();
            p.setShiftKeyDown(false);
            x.ck(book(x).find(contract.source()).released() && book(x).owned(p.getUUID()).size() == 2,
                    "deliberate Shift-G releases an inactive selected guest only");
            // Even a released guest keeps its record, so re-claiming that source by its former
            // owner still returns null.
            x.ck(book(x).claim(contract.source(), p.getUUID(), contract.kind(), contract.species(), x.clock.getGameTime()) == null,
                    "released receipt still prevents source duplication");
            choose(x, sentinel);

            before = x.sp();
            // Chorus activation costs 19.2 SP and takes stability from 100 to 90 before any
            // effect.
            chorus(x, sentinel);
            x.ck(bodies(x).size() == 1 && view(x).get("awake").getAsInt() == 1, "one real eight-HP chorus body admitted");
            x.near(x.sp(), before - 19.2, "chorus exact activation cost");
            x.ck(book(x).find(sentinel.source()).stability() == 90, "durable activation spends exactly ten stability before effect");

            // A zombie spawned 6 blocks ahead must appear within 10 ticks as lastWarning, with its
            // own UUID as the source.
            Zombie threat = x.zombie(0, 6);
            x.ticks(10);
            x.ck(view(x).has("lastWarning"), "sentinel reports actual observed enemy movement");
            JsonObject warning = view(x).getAsJsonObject("lastWarning");
            x.ck(warning.get("source").getAsString().equals(threat.getUUID().toString()), "warning references the real observed actor");
            x.ticks(10);
            // Total expected drop is 19.2 activation plus 1.6 for one upkeep second, giving 20.8.
            x.near(x.sp(), before - 20.8, "one full chorus upkeep second costs 1.6 SP");

            chorus(x, spirit);
            x.ck(bodies(x).size() == 2, "two different hosted guests can act together");
            choose(x, sentinel);
            x.bind("revamp_escuridao_manto");
            before = x.sp();
            // Casting the mantle now must change nothing: body count and awake count both stay at
            // 2.
            x.cast(); // The sentinel is already summoned, so wearing it is refused.
            x.ticks(12);
            x.ck(bodies(x).size() == 2 && view(x).get("awake").getAsInt() == 2,
                    "same guest cannot be simultaneously worn and summoned");
            // The tolerance of 3.21 SP just covers one second of upkeep for two bodies at 1.6
            // each, 3.2.
            x.ck(x.sp() <= before && x.sp() >= before - 3.21,
                    "rejected wearing only permits legitimate running upkeep");
            x.bind("revamp_escuridao_coro");
            // With chorus bound, shift recalls every body at no cost.
            x.shift();
            x.ck(bodies(x).isEmpty(), "free chorus recall removes all temporary bodies");

            // Fatigue is per guest and persisted.
            before = x.sp();
            // The selection is still the sentinel from the earlier choose call, so this repeat
            // cast must cost nothing while its fatigue lasts.
            x.cast();
            x.ticks(12);
            x.near(x.sp(), before, "persisted per-guest fatigue blocks immediate repeat");
            NightGuestArchive.reload(server);
            // readyAt still lies in the future after reload, so fatigue is stored with the guest
            // record, not in memory.
            x.ck(book(x).find(sentinel.source()).readyAt() > x.clock.getGameTime(), "fatigue survives actual disk/cache reload");

            // The guardian owns a different two-slot function.
            ready(x, "revamp_escuridao_hospedar");
            NightGuestArchive.Guest guardian = capture(x, "ancient_wraith");
            // The ancient wraith is expected to yield the GUARDIAN kind, taking two slots.
            x.ck(guardian.kind() == NightGuestArchive.Kind.GUARDIAN && guardian.kind().slots == 2,
                    "ancient wraith owns its two-slot guardian function");
            chorus(x, guardian);
            Zombie melee = x.zombie(0, 5);
            // Yaw 0 faces +z in Minecraft, so the zombie at (0,0,5) is in front and the later
            // (4,0,0) position is on the flank.
            p.setYRot(0f);
            x.fresh(p);
            float hp = p.getHealth();
            // A 4-point physical hit passes through in full and leaves the guardian body in place.
            damage(x, p, melee, 4, false);
            x.near(hp - p.getHealth(), 4, "guardian does not negate a physical strike");
            x.ck(bodies(x).size() == 1, "physical hit does not consume soul interception");
            x.fresh(p);
            hp = p.getHealth();
            melee.snapTo(x.at.add(4, 0, 0));
            // A 4-point magic hit from the flank also passes through in full.
            damage(x, p, melee, 4, true);
            x.near(hp - p.getHealth(), 4, "flanking spirit hit bypasses frontal guardian");
            x.fresh(p);
            hp = p.getHealth();
            melee.snapTo(x.at.add(0, 0, 5));
            // A frontal 10-point magic hit: 8 is absorbed and 2 reaches the player; stability goes
            // from 100 by 10 for activation and 20 for dispersal to 70, with at least 400 ticks of
            // fatigue.
            damage(x, p, melee, 10, true);
            x.near(hp - p.getHealth(), 2, "guardian intercepts eight actual HP and excess passes through");
            x.ck(bodies(x).isEmpty() && book(x).find(guardian.source()).stability() == 70, "one actual interception spends body and twenty additional stability");
            x.ck(book(x).find(guardian.source()).readyAt() >= x.clock.getGameTime() + 400, "dispersal persists twenty-second fatigue");

            ready(x, "revamp_escuridao_hospedar");
            NightGuestArchive.Guest cry = capture(x, "fauna_darkness_5");
            // The front zombie at (1,0,5) sits in the cone ahead of the player; the side one at
            // (5,0,0) is outside it.
            Zombie front = x.zombie(1, 5);
            Zombie side = x.zombie(5, 0);
            front.getPersistentData().remove("lotm_dream_resist");
            before = x.sp();
            float frontHp = front.getHealth(), sideHp = side.getHealth();
            p.setYRot(0f);
            p.setXRot(0f);
            chorus(x, cry);
            x.ticks(15);
            // No damage 15 ticks after the chorus settles, then exactly 3 on the next tick, plus a
            // silence timestamp later than the current game time on the front target.
            x.near(front.getHealth(), frontHp, "banshee has a real sixteen-tick preparation tell");
            x.ticks(1);
            x.near(frontHp - front.getHealth(), 3, "banshee delivers its own one-shot spiritual pulse");
            x.near(side.getHealth(), sideHp, "banshee does not hit outside its frontal cone");
            x.ck(front.getPersistentData().getLongOr("lotm_spell_silence_until", 0L) > x.clock.getGameTime(),
                    "banshee actually interrupts a supported spell window");
            // After 30 more ticks the front zombie's total loss must still be 3, so the pulse
            // fires once.
            x.ticks(30);
            x.near(frontHp - front.getHealth(), 3, "banshee does not repeat damage every tick");

            Mob manifested = bodies(x).getFirst();
            // Posts a hand-built drops event holding one diamond for the body; the handler must
            // leave the drop list empty.
            LivingDropsEvent drop = new LivingDropsEvent(manifested, x.l.damageSources().playerAttack(p),
                    new ArrayList<>(), false);
            drop.getDrops().add(new ItemEntity(x.l, manifested.getX(), manifested.getY(), manifested.getZ(),
                    new ItemStack(Items.DIAMOND)));
            NeoForge.EVENT_BUS.post(drop);
            x.ck(drop.getDrops().isEmpty(), "manifested body cannot create loot");
            // Real damage to the body disperses the guest.
            damage(x, manifested, p, 100, true);
            x.ticks(1);
            x.ck(bodies(x).isEmpty() && book(x).find(cry.source()).stability() <= 70,
                    "actual body damage disperses the guest and applies durable strain");

            // The mist guest blocks enemy line of sight.
            ready(x, "revamp_escuridao_hospedar");
            // A death-fauna guest is expected to give a mist strip that hides the player from a
            // zombie 7 blocks ahead.
            NightGuestArchive.Guest mist = capture(x, "fauna_death_9");
            p.setYRot(0f);
            p.setXRot(0f);
            chorus(x, mist);
            Zombie watcher = x.zombie(0, 7);
            x.ck(SoulHosting.obscures(watcher, p), "mist strip genuinely obstructs ordinary enemy AI sight");
            // setTarget on the occluded watcher must leave its target null.
            watcher.setTarget(p);
            x.ck(watcher.getTarget() == null, "native target-acquisition callback respects spirit mist");
            // Moves every other tracked actor 40 blocks away so only the watcher and the new
            // beyonder are near the player.
            for (Entity interferingActor : x.actors) {
                if (interferingActor != watcher)interferingActor.setPos(x.at.add(40, 0, 40));
            }

            WildBeyonderEntity beyonder = WildBeyonderContent.TYPE.get().create(x.l, EntitySpawnReason.EVENT);
            beyonder.configure("abyss", 7, 0, false);
            beyonder.setPos(x.at.add(0, 0, 7));
            x.l.addFreshEntity(beyonder);
            x.actors.add(beyonder);
            x.area.ensureVisible();
            x.ck(SoulHosting.obscures(beyonder, p), "Wild Beyonder sight uses the same optical boundary");
            // Pushes the beyonder's power timestamp 1000 ticks ahead for the ticks that follow.
            beyonder.getPersistentData().putLong("lotm_wild_power_next", x.clock.getGameTime() + 1000L);
            beyonder.setTarget(p);
            // For 20 ticks the beyonder's powers are also ticked directly, and its target must
            // never become the player on any of them.
            for (int tick = 0; tick < 20; tick++) {
                x.ticks(1);
                WildBeyonderPowers.tick(beyonder);
                x.ck(beyonder.getTarget() != p, "occluded owner never reacquired during AI ticks");
            }
            x.ck(beyonder.getTarget() != p, "custom Beyonder AI cannot reacquire the occluded owner; other visible enemies remain valid");
            // Making the observer invisible must not change the result; the flag is reset right
            // after.
            beyonder.setInvisible(true);
            x.ck(SoulHosting.obscures(beyonder, p), "observer invisibility does not grant a way through the mist");
            beyonder.setInvisible(false);
            // At lateral offset 12 the sight line still clips the strip, while at 15 it passes
            // beside it, so the strip's edge lies between the two.
            watcher.snapTo(x.at.add(12, 0, 7));
            x.ck(SoulHosting.obscures(watcher, p), "diagonal sight clipping the strip edge is still obscured");
            watcher.snapTo(x.at.add(15, 0, 7));
            x.ck(!SoulHosting.obscures(watcher, p), "lateral sight around a finite mist strip remains valid");

            // A warden with AI off at the same spot must not be obscured.
            Warden boss = EntityTypes.WARDEN.create(x.l, EntitySpawnReason.EVENT);
            boss.setNoAi(true);
            boss.setPos(x.at.add(0, 0, 7));
            x.l.addFreshEntity(boss);
            x.actors.add(boss);
            x.area.ensureVisible();
            x.ck(!SoulHosting.obscures(boss, p), "boss cannot be blinded by a low-tier optical guest");

            x.bind("revamp_escuridao_coro");
            // Recalling the chorus must end the obscuring at once for the beyonder.
            x.shift();
            x.ck(!SoulHosting.obscures(beyonder, p), "free recall releases optical occlusion immediately");

            ready(x, "revamp_escuridao_hospedar");
            mist = capture(x, "ancestral_wraith");
            before = x.sp();
            // Wearing costs 25.6 SP and leaves one awake guest with no body mob.
            mantle(x, mist);
            x.ck(view(x).get("awake").getAsInt() == 1 && bodies(x).isEmpty(), "wearing keeps player identity without creating another mob");
            x.near(x.sp(), before - 25.6, "mantle exact activation cost");
            // Concealment holds for a watcher 7 blocks ahead but not 3 blocks ahead, and the
            // player is never made invisible.
            watcher.snapTo(p.position().add(0, 0, 7));
            x.ck(SoulHosting.concealed(p, watcher) && !p.isInvisible(), "mist trait changes recognition without an invisibility potion");
            watcher.snapTo(p.position().add(0, 0, 3));
            x.ck(!SoulHosting.concealed(p, watcher), "nearby watcher sees through the limited trait");
            // Beginning skill feedback for another spell must drop the awake count to 0;
            // CastingFocus.clear then undoes that begun spell for the next scenario.
            SkillFeedback.begin(p, "revamp_escuridao_requiem", 20);
            x.ck(view(x).get("awake").getAsInt() == 0, "accepting another spell reveals the worn mist guest");
            CastingFocus.clear(p);

            ready(x, "revamp_escuridao_hospedar");
            guardian = capture(x, "ancient_wraith");
            mantle(x, guardian);
            melee.snapTo(x.at.add(0, 0, 5));
            p.setYRot(0f);
            x.fresh(p);
            hp = p.getHealth();
            // A 6-point frontal magic hit lets 2 through, so the worn guardian absorbs 4 and is
            // then used up.
            damage(x, p, melee, 6, true);
            x.near(hp - p.getHealth(), 2, "worn guardian intercepts exactly four actual spiritual HP");
            x.ck(view(x).get("awake").getAsInt() == 0, "worn guardian is consumed once");
            ready(x, "revamp_escuridao_hospedar");
            cry = capture(x, "fauna_darkness_5");
            mantle(x, cry);
            front.snapTo(x.at.add(0, 0, 2));
            front.setInvulnerableTime(0);
            front.damageCooldownTime = 0;
            frontHp = front.getHealth();
            // A 2-point player hit takes 5 HP, so the worn banshee adds 3, and the awake count
            // drops to 0 after that one hit.
            front.hurtServer(x.l, x.l.damageSources().playerAttack(p), 2);
            x.near(frontHp - front.getHealth(), 5, "worn banshee adds three HP to one actual direct melee hit");
            x.ck(view(x).get("awake").getAsInt() == 0, "banshee touch cannot trigger on a second hit");

            // A failed seal has a lower explicit cost and never consumes the source.
            ready(x, "revamp_escuridao_hospedar");
            Mob failed = source(x, "minecraft:phantom");
            x.bind("revamp_escuridao_requiem");
            x.aim(failed.getEyePosition());
            x.cast();
            x.ticks(20);
            x.bind("revamp_escuridao_hospedar");
            before = x.sp();
            x.cast();
            // Setting the pacification window to end one tick after now makes it lapse during the
            // 40-tick wait, so the seal fails for 9.6 SP and leaves the phantom unclaimed.
            failed.getPersistentData().putLong("lotm_night_pacified_until", x.clock.getGameTime() + 1);
            x.ticks(40);
            x.near(x.sp(), before - 9.6, "genuine sealing-window failure uses explicit reduced cost");
            x.ck(!failed.isRemoved() && book(x).find(failed.getUUID()) == null,
                    "failed capture preserves original physical source without claim");
            failed.snapTo(x.at.add(13, 0, 13));

            // Protected positions are refused before payment.
            ready(x, "revamp_escuridao_hospedar");
            Mob blocked = source(x, "minecraft:phantom");
            // Pacifies the source directly through SoulHosting rather than with a Requiem cast.
            SoulHosting.pacified(p, blocked);
            x.aim(blocked.getEyePosition());
            // The permission callback allows only positions with z below base z + 3.
            WorldService.setUsePermission((who, at) -> at.getZ() < x.base.getZ() + 3); // Denies the source's position.
            before = x.sp();
            x.cast();
            x.ticks(40);
            x.near(x.sp(), before, "protected source is rejected before payment");
            x.ck(!blocked.isRemoved(), "protection keeps the original source");
            // Restores unrestricted permission so later scenarios are not blocked.
            WorldService.setUsePermission((who, at) -> true);
            blocked.snapTo(x.at.add(13, 0, 13));

            // Logout and reload are persistence refreshes, not fatigue-clock resets.
            ready(x, "revamp_escuridao_hospedar");
            sentinel = capture(x, "minecraft:phantom");
            chorus(x, sentinel);
            // Posts a logout event directly; bodies must be gone while the single guest remains
            // owned.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
            x.ck(bodies(x).isEmpty() && book(x).owned(p.getUUID()).size() == 1,
                    "native logout recalls bodies but preserves durable guest ownership");
            NightGuestArchive.reload(server);
            x.ck(book(x).find(sentinel.source()).readyAt() > x.clock.getGameTime(),
                    "logout/reload cannot reset the same guest fatigue");
            x.ticks(400);
            // Passes the archive's current record rather than the one returned at capture, whose
            // stability and fatigue fields are out of date.
            chorus(x, book(x).find(sentinel.source()));
            // Switching to the sun pathway must remove bodies within one tick; darkness is then
            // restored before lostPath forfeits the guest.
            PlayerService.save(p, CharacterState.adminSequence("sun", 5));
            x.ticks(1);
            x.ck(bodies(x).isEmpty(), "changing Pathway removes all active foreign authority");
            PlayerService.save(p, CharacterState.adminSequence("darkness", 5));
            SoulHosting.lostPath(p);
            x.ck(book(x).owned(p.getUUID()).isEmpty() && book(x).find(sentinel.source()).released(),
                    "loss of control explicitly forfeits guest identity and keeps its anti-duplication receipt");

            // An older serialized writer cannot overwrite a newer durable budget.
            ready(x, "revamp_escuridao_hospedar");
            sentinel = capture(x, "minecraft:phantom");
            NightGuestArchive.Guest latest = sentinel;
            // Archive files are split by source hash: hashCode & 0x3f gives 0 to 63, so a result
            // of 10 maps to "0a.json".
            Path latestFile = server.getWorldPath(LevelResource.ROOT).resolve("lotm/night-guests")
                    .resolve(String.format(Locale.ROOT, "%02x.json", latest.source().hashCode() & 0x3f));
            // Opens the same file with a 1 MiB limit, reads it, and commits a copy whose revision
            // is one higher, with the read text passed as the expected previous content.
            FinitePowerArchive writer = new FinitePowerArchive(latestFile, 1024 * 1024);
            String snapshot = writer.read();
            JsonObject forgedNewer = JsonParser.parseString(snapshot).getAsJsonObject();
            forgedNewer.addProperty("revision", forgedNewer.get("revision").getAsLong() + 1);
            writer.commit(snapshot, forgedNewer.toString()); // Another writer commits after this session's read.
            boolean stale = false;
            try {
                // exhaust must throw IOException because the archive's stored revision no longer
                // matches what it last read.
                book(x).exhaust(latest, x.clock.getGameTime(), 10, 240);
            } catch (IOException expected) {
                stale = true;
            }
            x.ck(stale, "stale archive writer cannot reset a durable guest budget");
            // Reload picks up the newer file, whose stability is still the fresh-capture value of
            // 100.
            NightGuestArchive.reload(server);
            x.ck(book(x).find(latest.source()).stability() == 100, "reloading the valid newer archive preserves source stability");
            // Truncated JSON, an object with no fields, a negative revision and null guests must
            // each make decode throw a RuntimeException.
            for (String broken : new String[]{"{", "{}", "{\"revision\":-1,\"guests\":{}}",
                    "{\"revision\":1,\"guests\":null}"}) {
                boolean rejected = false;
                try {
                    NightGuestArchive.decode(broken);
                } catch (RuntimeException expected) {
                    rejected = true;
                }
                x.ck(rejected, "invalid guest archive fails closed rather than silently resetting");
            }
            // Forfeits the last guest so the player ends the run owning none.
            SoulHosting.lostPath(p);

            // LinkedHashMap keeps insertion order, so keys appear in the written JSON in the order
            // they are put here.
            LinkedHashMap<String, Object> report = new LinkedHashMap<>();
            report.put("status", "PASS");
            report.put("checks", x.checks);
            report.put("modulesExercised", 3);
            for (String integrated : new String[]{"originalSourceReceipts", "fourDistinctFunctions",
                    "physicalDamageAndCover", "durableFatigueAndReload", "ownershipCapacityAndLifecycle"}) {
                report.put(integrated, true);
            }
            report.put("clientOpened", false);
            report.put("connectedMultiplayer", false);
            // The path is relative to the process working directory; createDirectories makes the
            // missing parent folders first.
            Path output = Path.of("build-reports/0580/hosting-server.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return x.checks;
        }
    }

    private SoulHostingSmoke() {
    }
}
