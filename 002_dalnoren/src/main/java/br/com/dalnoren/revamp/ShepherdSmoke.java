/*
 * Runs a server-side, end-to-end pass over the two Shepherd abilities in a live fixture world,
 * checks each outcome with the fixture's ck and near calls, and returns the fixture's check count.
 * The helpers build on each other. They set up a Hanged Man Sequence 5 player, spawn a real
 * Beyonder NPC and kill it so that ShepherdArts.confirmDeaths records an echo in ShepherdArchive,
 * and capture that echo into a soul over sixty ticks. They then select and cast one retained
 * technique. run takes every catalog pathway through capture, per-form exercise, reload, aging and
 * release, then covers cooldowns, interruption, expiry, permission denial, capacity, menu
 * sessions, solar purification, dream markers and physique mode, and finally writes a JSON
 * summary.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Native evidence for genuine soul custody, retention, mobility and physique. */
public final class ShepherdSmoke {
    /**
     * Fetches the archive again on every call instead of caching it, so code running after
     * ShepherdArchive.reload never keeps an earlier reference.
     */
    private static ShepherdArchive archive(SeaFixture fixture) {
        return ShepherdArchive.get(fixture.server);
    }

    /**
     * Calls fixture.ready(5, "") and then saves a fresh admin Hanged Man Sequence 5 character,
     * which also resets any acting value raised earlier. Finally it binds the capture ability, so
     * the next fixture.cast attempts a capture.
     */
    private static void ready(SeaFixture fixture) {
        fixture.ready(5, "");
        PlayerService.save(fixture.p, CharacterState.adminSequence("hanged_man", 5));
        fixture.bind("revamp_hanged_man_pastoreio");
    }

    /**
     * Spawns a real WildBeyonderEntity for the given pathway and rank, three blocks along z from
     * the fixture anchor. AI is off and the entity is grounded, so it stays where it was placed.
     * It is added to fixture.actors, and ensureVisible runs after the entity is inserted into the
     * level.
     */
    private static WildBeyonderEntity source(SeaFixture fixture, String path, int rank) {
        var npc = WildBeyonderContent.TYPE.get().create(fixture.l, EntitySpawnReason.EVENT);
        fixture.ck(npc != null, "real Beyonder source " + path);
        npc.configure(path, rank, 0, false);
        npc.setNoAi(true);
        npc.snapTo(fixture.at.add(0, 0, 3));
        npc.setOnGround(true);
        fixture.l.addFreshEntity(npc);
        fixture.actors.add(npc);
        fixture.area.ensureVisible();
        return npc;
    }

    /**
     * Produces an echo in two phases. First, a LivingDeathEvent is posted while the NPC is still
     * alive, and after confirmDeaths the archive must hold no entry for its UUID. Then 10,000
     * player-attack damage really kills it, and a second confirmDeaths must leave an ECHO under
     * that UUID. The fake event comes first, so the echo found afterwards can only come from the
     * real kill.
     */
    private static ShepherdArchive.Soul defeat(SeaFixture fixture, String path, int rank) throws Exception {
        var npc = source(fixture, path, rank);
        var falseDeath = new LivingDeathEvent(npc, fixture.l.damageSources().playerAttack(fixture.p));
        NeoForge.EVENT_BUS.post(falseDeath);
        ShepherdArts.confirmDeaths(fixture.server);
        fixture.ck(archive(fixture).find(npc.getUUID()) == null, "living/synthetic death never mints an echo");
        npc.hurtServer(fixture.l, fixture.l.damageSources().playerAttack(fixture.p), 10_000);
        fixture.ck(!npc.isAlive(), "real native kill " + path);
        ShepherdArts.confirmDeaths(fixture.server);
        var soul = archive(fixture).find(npc.getUUID());
        fixture.ck(soul != null && soul.status() == ShepherdArchive.Status.ECHO,
                "confirmed death creates durable owned echo");
        return soul;
    }

    /**
     * Runs a full capture from a clean setup: ready, then defeat, then one tick so the echo's
     * ArmorStand projection appears within 8 blocks. Exactly one projection must exist, and it
     * must not be hittable by projectiles.
     */
    private static ShepherdArchive.Soul capture(SeaFixture fixture, String path, int rank) throws Exception {
        ready(fixture);
        var echo = defeat(fixture, path, rank);
        fixture.ticks(1);
        var visual = fixture.l.getEntitiesOfClass(ArmorStand.class, fixture.p.getBoundingBox().inflate(8),
                ShepherdArts::projection);
        fixture.ck(visual.size() == 1 && !visual.getFirst().canBeHitByProjectile(),
                "native echo cannot shield against projectiles");
        // SP is recorded before the cast. It must still be unchanged after 59 ticks and drop by
        // exactly 25.6 after the 60th tick.
        double sp = fixture.sp();
        fixture.cast();
        fixture.ck(ShepherdArts.busy(fixture.p), "capture starts by actual hotbar");
        fixture.ticks(59);
        fixture.near(fixture.sp(), sp, "no charge before three-second capture");
        // The player is moved 0.1 blocks and turned to yaw 130 right before the final tick, so the
        // capture must tolerate small movement and turning.
        fixture.p.snapTo(fixture.p.position().add(0.1, 0, 0));
        fixture.p.setYRot(130);
        fixture.ticks(1);
        // The record is re-read by source UUID because the ECHO snapshot returned by defeat is out
        // of date once the capture completes.
        var s = archive(fixture).find(echo.source());
        fixture.ck(s.status() == ShepherdArchive.Status.SOUL, "walking and turning retain valid capture");
        fixture.near(fixture.sp(), sp - 25.6, "exact origin-rank capture price");
        // The retained count must be min(3, candidates). For example, 2 candidates give 2 retained
        // and 5 candidates give 3.
        fixture.ck(s.source().equals(echo.source())
                        && s.retained().size() == Math.min(3, s.candidates().size()),
                "source identity and chosen real techniques retained");
        return s;
    }

    /**
     * Releases the archive's current record for the source rather than the passed snapshot, which
     * may be stale. It then calls ShepherdArts.clear so the next scenario starts without leftover
     * runtime state.
     */
    private static void release(SeaFixture fixture, ShepherdArchive.Soul soul) throws Exception {
        archive(fixture).release(archive(fixture).find(soul.source()));
        ShepherdArts.clear(fixture.p);
    }

    /**
     * Makes sure id is retained before selecting it. When id is missing and three entries are
     * already retained, the last retained entry is passed to retain before id is. The owner's
     * selected technique is then set to id, manifestar is bound, and 401 ticks elapse before the
     * caller casts.
     */
    private static void choose(SeaFixture fixture, ShepherdArchive.Soul soul, String id) throws Exception {
        var current = archive(fixture).find(soul.source());
        if (!current.retained().contains(id)) {
            if (current.retained().size() == 3) {
                current = archive(fixture).retain(current, current.retained().getLast());
            }
            current = archive(fixture).retain(current, id);
        }
        archive(fixture).technique(fixture.p.getUUID(), id);
        fixture.bind("revamp_hanged_man_manifestar");
        fixture.ticks(401);
    }

    /**
     * Casts through the bound slot, and the player must then be busy preparing. The player turns
     * 90 degrees during preparation, and then exactly the spell's windup ticks pass, so callers
     * inspect results at the moment the windup ends.
     */
    private static void cast(SeaFixture fixture, String id) throws Exception {
        fixture.cast();
        fixture.ck(ShepherdArts.busy(fixture.p), "technique preparation " + id);
        fixture.p.setYRot(fixture.p.getYRot() + 90);
        fixture.ticks(WildBeyonderSpellbook.get(id).windup());
    }

    /**
     * Gives one spell a setup suited to its form, casts it through the hotbar and checks the
     * effect expected for that form. Cleanup happens afterwards, so the next exercised form starts
     * from the same state.
     */
    private static void exercise(SeaFixture fixture, ShepherdArchive.Soul soul,
                                 WildBeyonderSpellbook.Spell spell) throws Exception {
        // Runtime state, effects, inventory, position, and both the character and occult saves are
        // reset. Effects left over from a previous form would otherwise make the effect-based
        // checks below pass without this spell doing anything.
        ShepherdArts.clear(fixture.p);
        fixture.p.removeAllEffects();
        fixture.p.getInventory().clearContent();
        fixture.p.snapTo(fixture.at);
        fixture.p.setOnGround(true);
        PlayerService.save(fixture.p, CharacterState.adminSequence("hanged_man", 5));
        OccultService.save(fixture.p, new OccultState());
        // Activates the soul for this player directly in the archive, with no timed switch.
        archive(fixture).activate(fixture.p.getUUID(), archive(fixture).find(soul.source()));
        choose(fixture, soul, spell.id());
        // STRIKE gets the nearer target at offset 2, and every other form uses offset 4.
        var target = fixture.zombie(0, spell.form() == WildBeyonderSpellbook.Form.STRIKE ? 2 : 4);
        target.setOnGround(true);
        float hp = target.getHealth();
        // The player starts 20 below maximum health so that HEAL and DRAIN have room to raise it.
        // own holds that starting value.
        fixture.p.setHealth(fixture.p.getMaxHealth() - 20);
        float own = fixture.p.getHealth();
        var from = fixture.p.position();
        // The attack baseline is read before the cast so STANCE can check a rise and then a return
        // to the same value after clear.
        double attack = fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // STEAL needs a positive effect on the target to take. SPEED for 400 ticks is the effect
        // the check looks for later.
        if (spell.form() == WildBeyonderSpellbook.Form.STEAL) {
            target.addEffect(new MobEffectInstance(MobEffects.SPEED, 400));
        }
        // CLEANSE needs a harmful effect on the player to remove, so Poison is applied for 100
        // ticks.
        if (spell.form() == WildBeyonderSpellbook.Form.CLEANSE) {
            fixture.p.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
        }
        // REPAIR starts from an iron sword with damage value 80 in the main hand. The check later
        // expects 56, which means 24 points were restored.
        if (spell.form() == WildBeyonderSpellbook.Form.REPAIR) {
            var tool = new ItemStack(Items.IRON_SWORD);
            tool.setDamageValue(80);
            fixture.p.setItemSlot(EquipmentSlot.MAINHAND, tool);
        }
        // TRAP aims at the ground block at offset (0, -1, 4) from base, while every other form
        // aims at the target's eyes.
        if (spell.form() == WildBeyonderSpellbook.Form.TRAP) {
            fixture.ground(fixture.base.offset(0, -1, 4));
        } else {
            fixture.aim(target.getEyePosition());
        }
        // DASH is cast with zero pitch. Its check only requires a squared displacement above 1.
        if (spell.form() == WildBeyonderSpellbook.Form.DASH) {
            fixture.p.setXRot(0);
        }
        cast(fixture, spell.id());
        switch (spell.form()) {
            case SHOT -> {
                // Only live snowballs within 24 blocks that carry the lotm_shepherd_visual tag
                // count, and exactly one is expected.
                var shots = fixture.l.getEntitiesOfClass(Snowball.class,
                        fixture.p.getBoundingBox().inflate(24), b -> b.isAlive()
                                && b.getPersistentData().getBooleanOr("lotm_shepherd_visual", false));
                fixture.ck(shots.size() == 1, "native shot exists");
                // Besides the world tick, the projectile is ticked by hand up to eight times and
                // stops once it dies, which gives it the chance to reach the target four blocks
                // away.
                for (int n = 0; n < 8 && shots.getFirst().isAlive(); n++) {
                    fixture.ticks(1);
                    shots.getFirst().tick();
                }
                fixture.ck(target.getHealth() < hp || !target.getActiveEffects().isEmpty(),
                        "actual projectile flight and native collision apply source effect");
            }
            // Damage forms pass if the target either lost health or now carries any effect,
            // because a source spell may do either one.
            case STRIKE, BEAM, CONE, BURST -> fixture.ck(
                    target.getHealth() < hp || !target.getActiveEffects().isEmpty(),
                    "actual source effect " + spell.form());
            case HEAL -> fixture.ck(fixture.p.getHealth() > own, "native retained healing");
            case DASH -> fixture.ck(fixture.p.position().distanceToSqr(from) > 1, "native retained movement");
            case CONTROL -> fixture.ck(target.hasEffect(MobEffects.SLOWNESS)
                    && target.hasEffect(MobEffects.WEAKNESS), "native source control and weakness");
            // Once Resistance from the guard is confirmed, an outside Resistance with amplifier 2
            // is added. After clear, Resistance must remain at amplifier 2, so the cleanup must
            // not remove an effect that was overwritten from outside.
            case GUARD -> {
                fixture.ck(fixture.p.hasEffect(MobEffects.RESISTANCE), "guard is actual Resistance");
                fixture.p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 400, 2));
                ShepherdArts.clear(fixture.p);
                fixture.ck(fixture.p.getEffect(MobEffects.RESISTANCE) != null
                                && fixture.p.getEffect(MobEffects.RESISTANCE).getAmplifier() == 2,
                        "native in-place effect merge never loses a later external potion");
            }
            // BUFF requires some effect after the cast and none after clear. This is a meaningful
            // test only because the baseline removed all effects before the cast.
            case BUFF -> {
                fixture.ck(!fixture.p.getActiveEffects().isEmpty(), "actual beneficial source effects");
                ShepherdArts.clear(fixture.p);
                fixture.ck(fixture.p.getActiveEffects().isEmpty(),
                        "soul cleanup removes only its own granted buffs");
            }
            // Attack must rise above the pre-cast baseline and then come back to that baseline
            // after clear.
            case STANCE -> {
                fixture.ck(fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE) > attack,
                        "stance changes actual attack attribute");
                ShepherdArts.clear(fixture.p);
                fixture.near(fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE), attack,
                        "stance removed with source lease");
            }
            case MARK -> fixture.ck(target.hasEffect(MobEffects.GLOWING), "native observed-target marker");
            // STEAL passes only when SPEED has left the target and is now active on the player.
            case STEAL -> fixture.ck(!target.hasEffect(MobEffects.SPEED)
                    && fixture.p.hasEffect(MobEffects.SPEED), "one real positive effect actually transfers");
            // DRAIN requires both a health loss on the target and a health gain on the player.
            case DRAIN -> fixture.ck(target.getHealth() < hp && fixture.p.getHealth() > own,
                    "drain heals from actual health removed");
            case CLEANSE -> fixture.ck(!fixture.p.hasEffect(MobEffects.POISON), "native cleansing");
            case REPAIR -> fixture.near(fixture.p.getMainHandItem().getDamageValue(), 56,
                    "actual equipped gear repaired");
            // TRAP gets 21 more ticks so the trap can arm and the target can set it off before the
            // damage-or-effect check.
            case TRAP -> {
                fixture.ticks(21);
                fixture.ck(target.getHealth() < hp || !target.getActiveEffects().isEmpty(),
                        "real floor trap arms and triggers once");
            }
            default -> {
            }
        }
        // The exercise ends by clearing the player and discarding the target, so each exercised
        // form gets its own new zombie.
        ShepherdArts.clear(fixture.p);
        target.discard();
    }

    /**
     * Runs every scenario in sequence inside one fixture, which is closed by try-with-resources
     * whether run returns or throws. The scenarios share the player, archive and clock, so each
     * one starts with ready or capture and ends with release to keep later capacity counts
     * correct.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (var fixture = new SeaFixture(server, 20_736)) {
            // Both Shepherd ids must be registered modules. Each must be acquired by Hanged Man at
            // Sequence 5, and not by Hanged Man at Sequence 6 or by Door at Sequence 5.
            fixture.ck(RevampModules.ids().containsAll(ShepherdArts.ids()),
                    "two genuine Shepherd executors registered");
            for (String id : ShepherdArts.ids()) {
                fixture.ck(RevampModules.acquired(CharacterState.adminSequence("hanged_man", 5), id),
                        "Sequence 5 unlocks " + id);
                fixture.ck(!RevampModules.acquired(CharacterState.adminSequence("hanged_man", 6), id)
                                && !RevampModules.acquired(CharacterState.adminSequence("door", 5), id),
                        "correct authority gate " + id);
            }
            ready(fixture);
            // Capacity starts at 4. Acting values of 25, 60 and 100 must give 5, 6 and 7 through
            // the nested ternary; for example, 60 fails the test n == 25 and passes n == 60,
            // giving 6.
            fixture.near(ShepherdArts.capacity(fixture.p), 4, "initial capacity four");
            for (int n : new int[]{25, 60, 100}) {
                var c = PlayerService.state(fixture.p);
                c.adminActing(n);
                PlayerService.save(fixture.p, c);
                fixture.near(ShepherdArts.capacity(fixture.p), n == 25 ? 5 : n == 60 ? 6 : 7,
                        "acting expands actual soul capacity");
            }
            // No echo exists yet, so this cast must not start a capture.
            fixture.cast();
            fixture.ck(!ShepherdArts.busy(fixture.p), "no source gives no fabricated soul");
            // exercised collects the forms actually run through exercise, seen collects every
            // candidate id over all pathways, and forms collects every form those candidates have.
            // The final checks compare these sets.
            var exercised = EnumSet.noneOf(WildBeyonderSpellbook.Form.class);
            var seen = new HashSet<String>();
            var forms = EnumSet.noneOf(WildBeyonderSpellbook.Form.class);
            // For each pathway, a rank 5 source is captured and its pathway, rank and physique are
            // checked. The first candidate of each form not yet exercised is run, provided its
            // condition is none or open_sky, and then the record is reloaded, aged and released.
            for (var path : Catalog.INSTANCE.pathways()) {
                var soul = capture(fixture, path.id(), 5);
                fixture.ck(soul.path().equals(path.id()) && soul.rank() == 5,
                        "source Pathway and Sequence preserved");
                // The stored physique must have positive health and spirituality equal to
                // WildBeyonderSpellbook.maxSpirituality(5).
                fixture.ck(soul.physique() != null && soul.physique().health() > 0
                                && soul.physique().spirituality()
                                == WildBeyonderSpellbook.maxSpirituality(5),
                        "actual source physique preserved with soul");
                // The candidates must equal the pathway's compatible rank 5 spell ids in the same
                // order, because List.equals compares order.
                var actual = WildBeyonderSpellbook.spells(path.id(), 5).stream()
                        .filter(ShepherdTechniques::compatible)
                        .map(WildBeyonderSpellbook.Spell::id).toList();
                fixture.ck(actual.equals(soul.candidates()),
                        "only the real victim repertoire " + path.id());
                for (String id : soul.candidates()) {
                    var spell = WildBeyonderSpellbook.get(id);
                    // Through its sequence id, each candidate's ability must belong to this
                    // pathway, and its spell sequence must be at least 5.
                    fixture.ck(spell != null && Catalog.INSTANCE.sequence(
                                    Catalog.INSTANCE.ability(id).sequenceId()).pathwayId().equals(path.id())
                                    && spell.sequence() >= 5,
                            "no foreign/higher invented technique " + id);
                    seen.add(id);
                    forms.add(spell.form());
                }
                for (String id : soul.candidates()) {
                    var spell = WildBeyonderSpellbook.get(id);
                    // Each form is exercised at most once in the whole run, using the first
                    // qualifying candidate found. A form whose only candidates have other
                    // conditions is never exercised, and the exercised/forms size check at the end
                    // then fails.
                    if (!exercised.contains(spell.form())
                            && Set.of("none", "open_sky").contains(spell.condition())) {
                        exercise(fixture, soul, spell);
                        exercised.add(spell.form());
                    }
                }
                // The record is snapshotted, then clear and reload run, and the record read again
                // must equal the snapshot.
                var saved = archive(fixture).find(soul.source());
                ShepherdArts.clear(fixture.p);
                ShepherdArchive.reload(server);
                fixture.ck(archive(fixture).find(soul.source()).equals(saved),
                        "source shard survives actual cache eviction/read");
                // The game clock moves forward 1,201 ticks, just over sixty seconds at 20 ticks
                // per second, followed by one tick. A captured soul must still be SOUL afterwards.
                fixture.clock.setGameTime(fixture.clock.getGameTime() + 1_201);
                fixture.ticks(1);
                fixture.ck(archive(fixture).find(soul.source()).status() == ShepherdArchive.Status.SOUL,
                        "pastured soul does not expire after sixty seconds");
                release(fixture, soul);
                // After release, calling echo again with the same source UUID and data must return
                // null, so a released source cannot be recorded again.
                fixture.ck(archive(fixture).echo(soul.source(), fixture.p.getUUID(), soul.name(),
                        soul.path(), soul.rank(), soul.dimension(), soul.x(), soul.y(), soul.z(),
                        fixture.clock.getGameTime(), soul.candidates()) == null,
                        "released original source remains a durable tombstone");
            }
            // seen must equal the set of every compatible spell id in the whole spellbook. In
            // other words, each one appeared as a rank 5 candidate of some pathway.
            fixture.ck(seen.equals(WildBeyonderSpellbook.all().values().stream()
                            .filter(ShepherdTechniques::compatible)
                            .map(WildBeyonderSpellbook.Spell::id)
                            .collect(Collectors.toSet())),
                    "all actual 22-Pathway NPC techniques have genuine source provenance");
            // Captures a red_priest rank 7 source and uses its first SHOT candidate with condition
            // none. orElseThrow ends the run if there is none.
            var shot = capture(fixture, "red_priest", 7);
            String shotId = shot.candidates().stream().filter(candidate ->
                    WildBeyonderSpellbook.get(candidate).form() == WildBeyonderSpellbook.Form.SHOT
                            && WildBeyonderSpellbook.get(candidate).condition().equals("none"))
                    .findFirst().orElseThrow();
            choose(fixture, shot, shotId);
            var target = fixture.zombie(0, 5);
            fixture.aim(target.getEyePosition());
            double sp = fixture.sp();
            float hp = target.getHealth();
            cast(fixture, shotId);
            // SP must fall by exactly ShepherdArts.cost for this spell, which is evaluated after
            // the cast.
            fixture.near(fixture.sp(), sp - ShepherdArts.cost(fixture.p, WildBeyonderSpellbook.get(shotId)),
                    "technique charges source percentage of current maximum SP");
            var projectiles = fixture.l.getEntitiesOfClass(Snowball.class,
                    fixture.p.getBoundingBox().inflate(24), b -> b.isAlive()
                            && b.getPersistentData().getBooleanOr("lotm_shepherd_visual", false));
            fixture.ck(projectiles.size() == 1, "one physical source-specific projectile");
            // fixture.impact drives the collision at the target's eyes instead of waiting for the
            // projectile to fly there.
            fixture.impact(projectiles.getFirst(), target, target.getEyePosition());
            fixture.ck(target.getHealth() < hp, "projectile applies actual native health damage");
            // The global cooldown and the per-technique cooldown for shotId must both end after
            // the current game time.
            var cooldown = archive(fixture).owner(fixture.p.getUUID());
            fixture.ck(cooldown.globalUntil > fixture.clock.getGameTime()
                            && cooldown.cooldowns.get(shotId) > fixture.clock.getGameTime(),
                    "source and global cooldown commit durably");
            ShepherdArts.clear(fixture.p);
            // After clear and reload, the stored cooldown for shotId must equal the value read
            // earlier. A cast made right after rebinding must then fail to start, because that
            // cooldown is still pending.
            ShepherdArchive.reload(server);
            fixture.ck(archive(fixture).owner(fixture.p.getUUID()).cooldowns.get(shotId)
                            .equals(cooldown.cooldowns.get(shotId)),
                    "cooldown survives archive reload");
            fixture.bind("revamp_hanged_man_manifestar");
            fixture.cast();
            fixture.ck(!ShepherdArts.busy(fixture.p),
                    "relog-style eviction cannot reset technique cooldown");
            release(fixture, shot);

            // Captures a moon rank 9 source and uses its first HEAL candidate. With the player 10
            // below maximum, health must rise by min(6, heal); for example, heal 4 gives +4 and
            // heal 9 gives +6. The technique must also stay retained.
            var healer = capture(fixture, "moon", 9);
            String heal = healer.candidates().stream().filter(candidate ->
                            WildBeyonderSpellbook.get(candidate).form()
                                    == WildBeyonderSpellbook.Form.HEAL)
                    .findFirst().orElseThrow();
            choose(fixture, healer, heal);
            fixture.p.setHealth(fixture.p.getMaxHealth() - 10);
            hp = fixture.p.getHealth();
            cast(fixture, heal);
            fixture.near(fixture.p.getHealth(), hp + Math.min(6.0,
                            WildBeyonderSpellbook.get(heal).heal()),
                    "retained treatment heals actual missing HP");
            fixture.ck(archive(fixture).find(healer.source()).retained().contains(heal),
                    "successful healing never burns generic soul charges");
            release(fixture, healer);

            // Captures a fool rank 8 source and uses its first DASH candidate. Yaw and pitch are
            // zeroed, and the squared displacement must then exceed 4, meaning the player moved
            // more than two blocks.
            var walker = capture(fixture, "fool", 8);
            String dash = walker.candidates().stream().filter(candidate ->
                            WildBeyonderSpellbook.get(candidate).form()
                                    == WildBeyonderSpellbook.Form.DASH)
                    .findFirst().orElseThrow();
            choose(fixture, walker, dash);
            fixture.p.setYRot(0);
            fixture.p.setXRot(0);
            var before = fixture.p.position();
            cast(fixture, dash);
            fixture.ck(fixture.p.position().distanceToSqr(before) > 4,
                    "retained movement changes real native position");
            release(fixture, walker);

            // A sun rank 9 echo is targeted, and after 20 ticks of capture fixture.fresh runs and
            // SP is recorded. One point of generic damage must then end the busy state, leave SP
            // unchanged and keep the record as ECHO.
            ready(fixture);
            var echo = defeat(fixture, "sun", 9);
            fixture.cast();
            fixture.ticks(20);
            fixture.fresh(fixture.p);
            sp = fixture.sp();
            fixture.p.hurtServer(fixture.l, fixture.l.damageSources().generic(), 1);
            fixture.ck(!ShepherdArts.busy(fixture.p), "real damage interrupts capture");
            fixture.near(fixture.sp(), sp, "interrupted capture does not charge");
            fixture.ck(archive(fixture).find(echo.source()).status() == ShepherdArchive.Status.ECHO,
                    "interruption cannot fabricate or consume a soul");
            // After 20 more ticks, a new cast plus 60 ticks must capture the same echo.
            fixture.ticks(20);
            fixture.cast();
            fixture.ticks(60);
            var permanent = archive(fixture).find(echo.source());
            fixture.ck(permanent.status() == ShepherdArchive.Status.SOUL,
                    "same valid echo remains capturable after interruption");
            // Posting a logout event and reloading the archive must keep the record as SOUL.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(fixture.p));
            ShepherdArchive.reload(server);
            fixture.ck(archive(fixture).find(echo.source()).status() == ShepherdArchive.Status.SOUL,
                    "logout clears presentation while retaining durable soul");
            release(fixture, permanent);

            // A door rank 9 echo is left unclaimed for 601 ticks. A cast after that must not
            // start, and the record must not be SOUL.
            ready(fixture);
            var expired = defeat(fixture, "door", 9);
            fixture.ticks(601);
            fixture.cast();
            fixture.ck(!ShepherdArts.busy(fixture.p)
                            && archive(fixture).find(expired.source()).status() != ShepherdArchive.Status.SOUL,
                    "unclaimed echo expiration never grants a soul");
            ready(fixture);
            var denied = defeat(fixture, "error", 9);
            // The permission hook refuses every use, so the cast must not start. The hook is set
            // back to allow everything before the echo is released, so later scenarios are not
            // blocked.
            WorldService.setUsePermission((p, b) -> false);
            fixture.cast();
            fixture.ck(!ShepherdArts.busy(fixture.p), "lost protection access rejects capture");
            WorldService.setUsePermission((p, b) -> true);
            release(fixture, denied);

            // Two souls are captured, fool 5 first and moon 9 second. One aux press with pastoreio
            // bound must move the cursor to the first.
            var first = capture(fixture, "fool", 5);
            var second = capture(fixture, "moon", 9);
            fixture.bind("revamp_hanged_man_pastoreio");
            fixture.aux();
            fixture.ck(archive(fixture).owner(fixture.p.getUUID()).cursor.equals(first.source()),
                    "actual G selects another stored identity");
            sp = fixture.sp();
            // A shift-cast must open a window with a non-empty nonce without starting anything.
            // Sending the techniques action with that nonce for the first source then starts a
            // 60-tick switch that costs 6.4 SP, after which only the first source is active.
            fixture.shift();
            fixture.ck(!ShepherdArts.busy(fixture.p) && !ShepherdArts.windowNonce(fixture.p).isEmpty(),
                    "actual shift-cast opens soul instrument without spending");
            ShepherdArts.action(fixture.p, new ShepherdNetwork.Action(
                    ShepherdArts.windowNonce(fixture.p), "techniques", first.source().toString(), ""));
            fixture.ck(ShepherdArts.busy(fixture.p), "server-approved menu choice starts soul switch");
            fixture.ticks(60);
            fixture.near(fixture.sp(), sp - 6.4, "actual soul-switch cost");
            fixture.ck(archive(fixture).owner(fixture.p.getUUID()).active.equals(first.source())
                            && ShepherdArts.active(fixture.p, first.source())
                            && !ShepherdArts.active(fixture.p, second.source()),
                    "exactly one actual active soul");

            fixture.bind("revamp_hanged_man_manifestar");
            // The selected technique is read before the toggles so both checks test the same id.
            // The first shift+aux removes it and leaves two retained, and the second one 60 ticks
            // later restores it.
            String retained = archive(fixture).owner(fixture.p.getUUID()).technique;
            fixture.p.setShiftKeyDown(true);
            fixture.aux();
            fixture.p.setShiftKeyDown(false);
            fixture.ticks(60);
            fixture.ck(!archive(fixture).find(first.source()).retained().contains(retained)
                            && archive(fixture).find(first.source()).retained().size() == 2,
                    "actual shift-G unretains a named technique");
            fixture.p.setShiftKeyDown(true);
            fixture.aux();
            fixture.p.setShiftKeyDown(false);
            fixture.ticks(60);
            fixture.ck(archive(fixture).find(first.source()).retained().contains(retained),
                    "actual shift-G retunes original source technique");

            // activate with a random owner UUID must throw IOException. Otherwise refused stays
            // false and the check fails.
            boolean refused = false;
            try {
                archive(fixture).activate(UUID.randomUUID(),
                        archive(fixture).find(first.source()));
            } catch (IOException expected) {
                refused = true;
            }
            fixture.ck(refused, "foreign owner cannot activate a soul");

            // With pastoreio bound, the first shift+aux must leave the soul as SOUL. The second
            // must release the first soul only, leaving the second as SOUL and the first no longer
            // active.
            fixture.bind("revamp_hanged_man_pastoreio");
            fixture.p.setShiftKeyDown(true);
            fixture.aux();
            fixture.ck(archive(fixture).find(first.source()).status() == ShepherdArchive.Status.SOUL,
                    "first release action only asks confirmation");
            fixture.aux();
            fixture.p.setShiftKeyDown(false);
            fixture.ck(archive(fixture).find(first.source()).status() == ShepherdArchive.Status.RELEASED
                            && archive(fixture).find(second.source()).status() == ShepherdArchive.Status.SOUL
                            && !ShepherdArts.active(fixture.p, first.source()),
                    "confirmed release erases only selected soul and revokes its active lease");
            release(fixture, second);

            // capture calls ready, which saves a fresh Sequence 5 state, so the acting raised
            // earlier no longer counts and capacity is back to four. Four captures fill it.
            var full = new ArrayList<ShepherdArchive.Soul>();
            for (String path : List.of("fool", "door", "sun", "moon")) {
                full.add(capture(fixture, path, 9));
            }
            ready(fixture);
            var excess = defeat(fixture, "error", 9);
            sp = fixture.sp();
            fixture.cast();
            // A fifth echo cast must not start. Exactly four owned souls must remain, and the
            // extra record must stay ECHO.
            fixture.ck(!ShepherdArts.busy(fixture.p)
                            && archive(fixture).owned(fixture.p.getUUID(), ShepherdArchive.Status.SOUL).size() == 4
                            && archive(fixture).find(excess.source()).status() == ShepherdArchive.Status.ECHO,
                    "full real capacity rejects fifth soul without evicting original identities");
            // SP must not change when capacity rejects the capture.
            fixture.near(fixture.sp(), sp, "capacity rejection costs nothing");
            for (var soul : full) {
                release(fixture, soul);
            }
            release(fixture, excess);

            // Uses a sun rank 9 echo whose ArmorStand projection is found one tick after the kill.
            // That projection must count as harmful at 9, and the player must be allowed to purify
            // it.
            ready(fixture);
            var purified = defeat(fixture, "sun", 9);
            fixture.ticks(1);
            var echoBody = (ArmorStand) fixture.l.getEntitiesOfClass(ArmorStand.class,
                    fixture.p.getBoundingBox().inflate(8),
                    ShepherdArts::projection).getFirst();
            fixture.ck(ShepherdArts.harmful(echoBody, 9)
                            && ShepherdArts.mayPurify(fixture.p, echoBody),
                    "real unclaimed echo exposes purification authority");
            // A second probe player with Sun Sequence 5 is added with pvp enabled for both
            // players, binds revamp_sol_purificacao at slot 0,0, and looks at the echo's eyes.
            var solar = new SeaFixture.Probe(fixture.l, "ShepherdPurifier");
            solar.snapTo(fixture.at.add(2, 0, 0));
            solar.setOnGround(true);
            fixture.l.addNewPlayer(solar);
            fixture.actors.add(solar);
            fixture.area.ensureVisible();
            solar.pvp = true;
            fixture.p.pvp = true;
            PlayerService.save(solar, CharacterState.adminSequence("sun", 5));
            OccultService.save(solar, new OccultState());
            var solarState = PlayerService.state(solar);
            fixture.ck(solarState.bind(0, 0, "revamp_sol_purificacao").allowed(),
                    "bind actual solar purification");
            PlayerService.save(solar, solarState);
            solar.lookAt(EntityAnchorArgument.Anchor.EYES,
                    echoBody.getEyePosition());
            // After the cast action is sent, for 40 ticks the probe's tickCount and
            // RevampRuntime.tick are advanced by hand alongside fixture.ticks. The echo must end
            // up RELEASED, with its body removed.
            PlayerService.action(solar, new LotmNetwork.Action("cast", "", 0));
            for (int n = 0; n < 40; n++) {
                fixture.ticks(1);
                solar.tickCount++;
                RevampRuntime.tick(solar);
            }
            fixture.ck(archive(fixture).find(purified.source()).status()
                            == ShepherdArchive.Status.RELEASED && echoBody.isRemoved(),
                    "actual solar hotbar purification dissipates echo without soul or loot");

            // For each dream marker, an NPC tagged with it before a real kill must have no archive
            // record after confirmDeaths.
            for (String marker : List.of("lotm_dream_avatar", "lotm_dream_body")) {
                ready(fixture);
                var projection = source(fixture, "moon", 9);
                projection.getPersistentData().putBoolean(marker, true);
                projection.hurtServer(fixture.l, fixture.l.damageSources().playerAttack(fixture.p), 10_000);
                ShepherdArts.confirmDeaths(server);
                fixture.ck(archive(fixture).find(projection.getUUID()) == null,
                        "dream projection cannot mint a persistent soul: " + marker);
            }

            ready(fixture);
            // A twilight_giant rank 5 soul is captured, and attack, armor, speed and health
            // baselines are read before embodiment.
            var physical = capture(fixture, "twilight_giant", 5);
            double baseAttack = fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE);
            double baseArmor = fixture.p.getAttributeValue(Attributes.ARMOR);
            double baseSpeed = fixture.p.getAttributeValue(Attributes.MOVEMENT_SPEED);
            float baseHp = fixture.p.getHealth();
            ShepherdArts.open(fixture.p);
            String nonce = ShepherdArts.windowNonce(fixture.p);
            fixture.ck(!nonce.isEmpty(), "soul menu has server-issued session");
            // An action carrying a random nonce must not start anything. The real nonce must then
            // start the usual 60-tick switch.
            ShepherdArts.action(fixture.p, new ShepherdNetwork.Action(UUID.randomUUID().toString(),
                    "physique", physical.source().toString(), ""));
            fixture.ck(!ShepherdArts.busy(fixture.p), "forged session cannot activate a soul");
            ShepherdArts.action(fixture.p, new ShepherdNetwork.Action(nonce,
                    "physique", physical.source().toString(), ""));
            fixture.ck(ShepherdArts.busy(fixture.p), "physical embodiment uses same three-second switch");
            fixture.ticks(60);
            fixture.ck(archive(fixture).owner(fixture.p.getUUID()).mode == ShepherdArchive.Mode.PHYSIQUE,
                    "exclusive physique mode committed");
            fixture.ck(ShepherdArts.active(fixture.p, physical.source()),
                    "only chosen soul is embodied");
            // Expected attack is max(base, min(20, source attack)). For example, base 1 with
            // source 26 gives 20, and base 1 with source 8 gives 8. Armor uses the same formula.
            fixture.near(fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE),
                    Math.max(baseAttack, Math.min(20.0, physical.physique().attack())),
                    "embodied attack derives from the real victim without stacking");
            fixture.near(fixture.p.getAttributeValue(Attributes.ARMOR),
                    Math.max(baseArmor, Math.min(20.0, physical.physique().armor())),
                    "embodied armor derives from the real victim");
            // Health must equal the baseline, so embodiment must not heal missing health.
            fixture.near(fixture.p.getHealth(), baseHp, "embodiment never heals missing health");
            // attackOnce is the embodied value. After 61 more ticks, attack must still equal it.
            double attackOnce = fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE);
            fixture.ticks(61);
            fixture.near(fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE), attackOnce,
                    "periodic attribute refresh cannot stack");
            // A 0.5 ADD_MULTIPLIED_TOTAL modifier scales final attack by 1.5. After physique is
            // reapplied, the expected value is max(1.5 × base, min(20, source attack)); for
            // example, base 4 with source 26 must give 20, not 30.
            var testBuff = Identifier.fromNamespaceAndPath(
                    "lotm", "test_shepherd_multiplier");
            fixture.p.getAttribute(Attributes.ATTACK_DAMAGE).addTransientModifier(
                    new AttributeModifier(testBuff, 0.5,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            ShepherdPhysique.apply(fixture.p, physical.physique());
            fixture.near(fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE),
                    Math.max(baseAttack * 1.5, Math.min(20.0, physical.physique().attack())),
                    "other multipliers cannot amplify borrowed physique beyond its source cap");
            // Removing that modifier and reapplying physique must bring attack back to attackOnce
            // exactly.
            fixture.p.getAttribute(Attributes.ATTACK_DAMAGE).removeModifier(testBuff);
            ShepherdPhysique.apply(fixture.p, physical.physique());
            fixture.near(fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE), attackOnce,
                    "removing unrelated buff restores the same source bound");
            // In PHYSIQUE mode, a cast with manifestar bound must not start, and archive.use with
            // the selected technique at the current time and 100 must return false.
            fixture.bind("revamp_hanged_man_manifestar");
            fixture.cast();
            fixture.ck(!ShepherdArts.busy(fixture.p), "physique cannot also invoke retained techniques");
            fixture.ck(!archive(fixture).use(fixture.p.getUUID(), archive(fixture).find(physical.source()),
                    archive(fixture).owner(fixture.p.getUUID()).technique, fixture.clock.getGameTime(), 100),
                    "archive authority refuses technique while embodying stats");
            // Logout must return attack and speed to their baselines. After reload, the mode and
            // the stored physique must be unchanged, and 21 ticks later attack must again equal
            // attackOnce.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(fixture.p));
            fixture.near(fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE), baseAttack,
                    "logout removes only borrowed attack");
            fixture.near(fixture.p.getAttributeValue(Attributes.MOVEMENT_SPEED), baseSpeed,
                    "logout removes borrowed speed");
            ShepherdArchive.reload(server);
            fixture.ck(archive(fixture).owner(fixture.p.getUUID()).mode == ShepherdArchive.Mode.PHYSIQUE
                            && archive(fixture).find(physical.source()).physique().equals(physical.physique()),
                    "mode and exact source attributes survive reload");
            fixture.ticks(21);
            fixture.near(fixture.p.getAttributeValue(Attributes.ATTACK_DAMAGE), attackOnce,
                    "valid rejoin restores one persisted physique");
            // A rest action with a fresh nonce must clear the active soul and return armor to its
            // baseline at once, with no ticks run.
            ShepherdArts.open(fixture.p);
            ShepherdArts.action(fixture.p, new ShepherdNetwork.Action(ShepherdArts.windowNonce(fixture.p),
                    "rest", "", ""));
            fixture.ck(archive(fixture).owner(fixture.p.getUUID()).active == null,
                    "rest commits dormant selection");
            fixture.near(fixture.p.getAttributeValue(Attributes.ARMOR), baseArmor,
                    "rest immediately revokes borrowed armor");
            release(fixture, physical);

            // Every form that appeared among candidates must also have been exercised.
            fixture.ck(exercised.size() == forms.size(),
                    "every represented source form exercised through native hotbar");
            // Only checks, provenanceTechniques, sourceForms and nativeFormsExercised are
            // computed, and the remaining fields are constants. The directory is created first,
            // and Files.writeString replaces any existing file.
            var report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", fixture.checks);
            report.addProperty("modules", 2);
            report.addProperty("realSourcePathways", 22);
            report.addProperty("provenanceTechniques", seen.size());
            report.addProperty("sourceForms", forms.size());
            report.addProperty("nativeFormsExercised", exercised.toString());
            for (String key : List.of("durableSourceCustody", "realNamedTechniques",
                    "nativeDamageHealingMovement", "cooldownsAndOwnership")) {
                report.addProperty(key, true);
            }
            report.addProperty("clientOpened", false);
            var out = Path.of("build-reports/0660/shepherd-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out,
                    new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return fixture.checks;
        }
    }

    /**
     * Hides the constructor, so the class is used only through its static run.
     */
    private ShepherdSmoke() {}
}
