/*
 * Drives the marionette, worm, swap and native-power features through seven in-server scenarios on
 * real entities, and writes JSON reports of the results. Each scenario opens its own SeaFixture in
 * try-with-resources with a distinct integer and readies the player as fool sequence 4. It then
 * acts through commands, network inputs, posted events and manual ticks, and checks outcomes with
 * f.ck, returning the fixture's running check count. The claim helper writes archive rows directly
 * instead of waiting out the timed conversion. Several scenarios replace the global WorldService
 * use-permission predicate or the player's pvp flags, and they restore the permissive values
 * before moving on.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.CorruptionBody;
import br.com.dalnoren.occult.CorruptionForm;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Has no instances and only static members; run is the single public entry point.
 */
public final class BizarroMarionettesSmoke {
    /**
     * Calls f.ready first, then reset stores the fool sequence 4 character, and only then binds
     * the theatre ability, so the binding is made on the sequence-4 state.
     */
    private static void ready(SeaFixture f) {
        f.ready(5, "");
        reset(f);
        f.bind("fool_4_marionette_theatre");
    }

    /**
     * Scenarios call this between sub-cases as well as at setup. Saving a fresh admin
     * CharacterState replaces the stored cooldowns, and later swaps right after a cooldown-setting
     * swap rely on that.
     */
    private static void reset(SeaFixture f) {
        PlayerService.save(f.p, CharacterState.adminSequence("fool", 4));
        OccultService.save(f.p, new OccultState());
        f.p.removeAllEffects();
        f.fresh(f.p);
    }

    /**
     * Looked up from the server on every call rather than cached, so each use sees the archive
     * instance the server currently holds.
     */
    private static InfectedArchive archive(SeaFixture f) throws Exception {
        return InfectedArchive.get(f.server);
    }

    /**
     * Skips the timed conversion and registers a mob directly as an owned marionette in the given
     * group. A ranked mob contributes its pathway and sequence. Any other mob, such as a vanilla
     * zombie, is recorded with an empty path and rank 10.
     */
    private static InfectedArchive.Infection claim(SeaFixture f, net.minecraft.world.entity.Mob mob, int group) throws Exception {
        InfectedArchive a = archive(f);
        String path = BeyonderActors.ranked(mob) ? BeyonderActors.pathway(mob) : "";
        int rank = BeyonderActors.ranked(mob) ? BeyonderActors.sequence(mob) : 10;
        // The final argument acts as the roster capacity for this claim; capacityAndBounds shows a
        // value of 50 refusing the fifty-first record. A null return means the claim was refused,
        // and the check below then fails.
        InfectedArchive.Infection row = a.claim(mob.getUUID(), f.p.getUUID(), mob.getName().getString(),
            path, rank, f.l.dimension().identifier().toString(), "fool_4_marionette_theatre", false, f.clock.getGameTime(), 100);
        f.ck(row != null, "fixture claims one original living UUID");
        PersistentBodies.acquired(f.p, mob, row, "deep");
        BizarroMarionettes.captured(f.p, mob, a.find(row.body()));
        // Re-read after the two acquisition calls so that the marionette metadata is written
        // against the row the archive now holds, not the one returned by claim.
        row = a.find(row.body());
        // New marionettes start on a follow order with no target, the fixture anchor as their
        // stored position, no granted powers, and the mob type's description id as species.
        a.marionette(row, new InfectedArchive.Marionette(group, "follow", null,
            f.at.x, f.at.y, f.at.z, List.of(), mob.getType().getDescriptionId()));
        // corruptedNativeSweep later expects this marker to be removed when control is lost.
        mob.getPersistentData().putBoolean("lotm_infection_bound", true);
        return row;
    }

    /**
     * Thin pass-through. The scenarios pass the group index as flags for order commands, and pass
     * "bodyUUID|powerId" as arg for grant, invoke and recall.
     */
    private static void command(SeaFixture f, String op, String arg, int flags) {
        BizarroMarionettes.command(f.p, op, arg, flags);
    }

    /**
     * Each iteration advances the world by one fixture tick and then runs one BizarroPowers tick,
     * passing a level-tick event whose supplier always returns true. For example, ticks(f, 6)
     * gives six world ticks, each followed by one power tick.
     */
    private static void ticks(SeaFixture f, int count) {
        for (int i = 0; i < count; i++) {
            f.ticks(1);
            BizarroPowers.tick(new LevelTickEvent.Post(() -> true, f.l));
        }
    }

    /**
     * Counts only live snowballs tagged as power visuals inside the player's bounding box grown by
     * 60 blocks. A bolt that travels farther away stops being counted.
     */
    private static List<Snowball> bolts(SeaFixture f) {
        return f.l.getEntitiesOfClass(Snowball.class, f.p.getBoundingBox().inflate(60),
            e -> e.isAlive() && e.getPersistentData().getBooleanOr("lotm_bizarro_power_visual", false));
    }

    /**
     * In each pass every tagged snowball is ticked directly, then one full fixture tick runs. The
     * list is taken at the start of the pass, so the isAlive recheck skips a bolt removed earlier
     * in that same pass.
     */
    private static void advanceBolts(SeaFixture f, int count) {
        for (int i = 0; i < count; i++) {
            for (Snowball e : bolts(f)) if (e.isAlive()) e.tick();
            ticks(f, 1);
        }
    }

    /**
     * Spawns a diamond stack at an exact point with zero velocity so its position can be compared
     * later. When owned is true the player is set as thrower, which is what the swap checks treat
     * as an eligible owned object.
     */
    private static ItemEntity drop(SeaFixture f, Vec3 at, boolean owned, int count) {
        ItemEntity e = new ItemEntity(f.l, at.x, at.y, at.z, new ItemStack(Items.DIAMOND, count));
        if (owned) e.setThrower(f.p);
        e.setDeltaMovement(Vec3.ZERO);
        f.l.addFreshEntity(e);
        f.actors.add(e);
        f.area.ensureVisible();
        return e;
    }

    /**
     * Passes only when the action throws IllegalArgumentException. Other exceptions propagate out
     * of the scenario, and a normal return makes the check fail.
     */
    private static void rejects(SeaFixture f, Runnable action, String why) {
        boolean rejected = false;
        try {
            action.run();
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        f.ck(rejected, why);
    }

    /**
     * Builds a diagnostic string for the release failure message. CompoundTag.get yields null for
     * a missing key, which prints as "null", and a missing archive row prints as "absent".
     */
    private static String aiState(SeaFixture f, net.minecraft.world.entity.Mob body) throws Exception {
        net.minecraft.nbt.CompoundTag n = body.getPersistentData();
        InfectedArchive.Infection row = archive(f).find(body.getUUID());
        return "noAI=" + body.isNoAi()
            + ", sharedPrior=" + n.get("lotm_body_prior_ai")
            + ", theatrePrior=" + n.get("lotm_theatre_prior_ai")
            + ", standby=" + n.get("lotm_body_standby")
            + ", theatreOwner=" + n.get("lotm_theatre_owner")
            + ", owned=" + BizarroMarionettes.owned(f.p, body)
            + ", dead=" + (row == null ? "absent" : row.dead())
            + ", alive=" + body.isAlive()
            + ", removed=" + body.isRemoved();
    }

    /**
     * Covers timed conversion, groups and orders, persistence of the store and release through the
     * control screen, using one zombie converted through the real cast and one skeleton claimed
     * directly.
     */
    private static int acquisitionAndOrders(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 6128)) {
            ready(f);
            // The check expects the bound sequence-4 state to offer exactly three of these
            // abilities and a sequence-5 state to offer none.
            f.ck(BizarroAbilities.available(PlayerService.state(f.p)).size() == 3, "exactly three new S4 abilities");
            f.ck(BizarroAbilities.available(CharacterState.adminSequence("fool", 5)).isEmpty(), "S5 cannot acquire S4 grants");

            // Health, max health, speed and the exact sword stack are captured before casting so
            // the conversion can later be shown to keep each of them.
            net.minecraft.world.entity.monster.zombie.Zombie first = f.zombie(0, 4);
            first.setNoAi(false);
            first.setHealth(50);
            first.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            UUID id = first.getUUID();
            ItemStack sword = first.getMainHandItem();
            double maximum = first.getMaxHealth();
            double speed = first.getAttributeValue(Attributes.MOVEMENT_SPEED);
            double sp = f.sp();
            String initialAI = aiState(f, first);

            f.aim(first.getEyePosition());
            f.cast();
            f.ck(InfectedControl.busy(f.p), "S4 hotbar begins real vanilla-body conversion");
            // Tick timing: 59 ticks, then 1 more makes 60 (three seconds at 20 ticks per second),
            // with no archive row yet and control still busy. Then 239 plus 1 more makes 300 ticks
            // (fifteen seconds). The row must be absent after tick 299 and present after tick 300.
            ticks(f, 59);
            f.ck(archive(f).find(id) == null, "initial control does not create premature ownership");
            ticks(f, 1);
            f.ck(InfectedControl.busy(f.p), "three-second initial control still requires full conversion");
            ticks(f, 239);
            f.ck(archive(f).find(id) == null, "full ownership waits fifteen seconds");
            ticks(f, 1);
            InfectedArchive.Infection row = archive(f).find(id);
            f.ck(row != null && !row.dead() && row.owner().equals(f.p.getUUID()), "conversion claims original native mob");
            String acquiredAI = aiState(f, first);
            // Reference equality, not equals, proves that the level still holds the same entity
            // object and that the hand stack is the very stack equipped before conversion.
            f.ck(f.l.getEntity(id) == first && first.getMainHandItem() == sword, "conversion retains UUID and exact equipped stack");
            f.near(first.getMaxHealth(), maximum, "original maximum health retained");
            f.near(first.getHealth(), 50.0, "conversion preserves original current health");
            // Movement speed must be back at its pre-cast value, so any slowing applied during
            // conversion has to be gone once ownership completes.
            f.near(first.getAttributeValue(Attributes.MOVEMENT_SPEED), speed,
                "conversion removes temporary thread movement restraint");
            f.ck(f.sp() < sp, "completed conversion pays real spirituality");

            // The skeleton is built through the vanilla factory, given a bow, placed 8 east and 4
            // south of the anchor, and claimed straight into group 1. It never goes through the
            // timed conversion.
            net.minecraft.world.entity.monster.skeleton.Skeleton skeletal =
                EntityTypes.SKELETON.create(f.l, EntitySpawnReason.EVENT);
            f.ck(skeletal != null, "native skeleton factory");
            skeletal.snapTo(f.at.add(8, 0, 4));
            skeletal.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
            skeletal.setOnGround(true);
            f.l.addFreshEntity(skeletal);
            f.actors.add(skeletal);
            f.area.ensureVisible();
            claim(f, skeletal, 1);

            // The group command for the converted zombie uses flags 0, and the orders go to flags
            // 0 and 1. The check then expects the zombie to hold group 0's follow and the skeleton
            // group 1's defend.
            command(f, "group", id.toString(), 0);
            command(f, "order", "follow", 0);
            command(f, "order", "defend", 1);
            ticks(f, 6);
            f.ck(archive(f).marionette(id).order().equals("follow")
                && archive(f).marionette(skeletal.getUUID()).order().equals("defend"),
                "independent groups retain different commands");

            f.ck(first.getNavigation().getPath() != null, "follow requests native navigation");
            Vec3 before = first.position();
            // The zombie is ticked directly 30 times so the path is actually followed. Its fire
            // ticks are cleared each step so a sunlit zombie does not burn. A squared distance
            // above 0.01 means it moved more than 0.1 blocks.
            for (int i = 0; i < 30; i++) {
                first.tick();
                first.setRemainingFireTicks(0);
                ticks(f, 1);
            }
            f.ck(first.position().distanceToSqr(before) > 0.01, "follow physically moves original body through native collision");

            net.minecraft.world.entity.monster.zombie.Zombie enemy = f.zombie(-6, 8);
            f.aim(enemy.getEyePosition());
            before = first.position();
            Vec3 other = skeletal.position();
            // Positions are compared right after the command, before any tick, to show surround
            // never teleports either body. The target lock is checked only after six ticks.
            command(f, "order", "surround", 0);
            f.near(first.position().distanceToSqr(before), 0, "surround command never teleports first body");
            f.near(skeletal.position().distanceToSqr(other), 0, "other group is not repositioned by surround");
            ticks(f, 6);
            f.ck(archive(f).marionette(id).target().equals(enemy.getUUID()), "surround locks a server-observed target");
            f.ck(archive(f).marionette(skeletal.getUUID()).order().equals("defend"),
                "surround does not overwrite another group");
            f.ck(skeletal.getMainHandItem().is(Items.BOW), "archer retains original native weapon");

            command(f, "order", "retreat", 0);
            ticks(f, 6);
            f.ck(first.getTarget() == null, "retreat ends group's combat target");

            // A new InfectedArchive read from the same world file must equal the live archive's
            // row and marionette. This only holds if the earlier changes were already written to
            // disk.
            InfectedArchive reloaded = new InfectedArchive(server.getWorldPath(LevelResource.ROOT)
                .resolve("lotm/infections.json"));
            f.ck(reloaded.find(id).equals(archive(f).find(id))
                && reloaded.marionette(id).equals(archive(f).marionette(id)),
                "identity and orders survive fresh persistent store read");
            InfectedControl.open(f.p);
            ticks(f, 6);
            String beforeReleaseAI = aiState(f, first);
            // Release is sent as a network Input after the control screen has been open for six
            // ticks. The failure message embeds the initial, acquired, pre-release and
            // post-release AI snapshots.
            InfectedControl.input(f.p, new InfectedNetwork.Input("release", id.toString(), 0, 0, 0));
            f.ck(!first.isNoAi() && !BizarroMarionettes.owned(f.p, first),
                "releasing a real captured zombie restores its original active AI after shared acquisition standby; "
                    + "initial{" + initialAI + "} acquired{" + acquiredAI + "} before{" + beforeReleaseAI
                    + "} after{" + aiState(f, first) + "}");
            f.ck(!first.getPersistentData().contains("lotm_body_prior_ai")
                && !first.getPersistentData().contains("lotm_theatre_prior_ai"),
                "release removes both shared AI custody receipts");
            return f.checks;
        }
    }

    /**
     * Covers finite worm grants, granted power execution and recall, PvP gating, remote body
     * control, host death and its persistent worm loss, and use of a converted Beyonder's own
     * spells.
     */
    private static int wormsAndRemote(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 6192)) {
            ready(f);
            net.minecraft.world.entity.monster.zombie.Zombie host = f.zombie(-3, 3);
            host.setNoAi(false);
            claim(f, host, 0);
            ticks(f, 6);
            f.ck(BizarroMarionettes.active(f.p, host), "owned loaded body admitted to active budget");
            net.minecraft.world.entity.monster.zombie.Zombie enemy = f.zombie(-3, 10);
            f.aim(enemy.getEyePosition());

            // A grant must spend SP and leave exactly one distributed worm. The second identical
            // grant must change neither the worm count nor SP, so duplicates are idempotent.
            double before = f.sp();
            command(f, "grant", host.getUUID() + "|flame_manipulation", 0);
            f.ck(BizarroMarionettes.granted(f.p, host, "flame_manipulation"), "one worm grants an actual callable power");
            f.ck(archive(f).distributed(f.p.getUUID()) == 1 && f.sp() < before, "grant records one finite worm and spends SP");
            before = f.sp();
            command(f, "grant", host.getUUID() + "|flame_manipulation", 0);
            f.ck(archive(f).distributed(f.p.getUUID()) == 1, "duplicate grant cannot duplicate worm ownership");
            f.near(f.sp(), before, "duplicate grant cannot charge twice");

            double health = enemy.getHealth();
            before = f.sp();
            // Invoking fires one bolt owned by the host, and the SP difference must equal the
            // power's declared cost exactly. The second invoke is made before any tick, so the
            // bolt count stays 1 only if the body cooldown refuses it.
            command(f, "invoke", host.getUUID() + "|flame_manipulation", 0);
            f.area.ensureVisible();
            f.ck(bolts(f).size() == 1, "granted flame creates a native projectile from host");
            f.ck(((Snowball) bolts(f).getFirst()).getOwner() == host, "projectile originates in existing marionette body");
            f.near(before - f.sp(), BizarroPowers.get("flame_manipulation").cost(), "execution pays declared real spiritual cost");
            command(f, "invoke", host.getUUID() + "|flame_manipulation", 0);
            f.ck(bolts(f).size() == 1, "body cooldown prevents immediate duplicated cast");
            advanceBolts(f, 12);
            f.ck(enemy.getHealth() < health && enemy.isOnFire(), "native flame projectile damages and ignites actual enemy");

            // Recall must both remove the power and bring distributed worms back to 0. The
            // following invoke must leave SP unchanged.
            command(f, "recall", host.getUUID() + "|flame_manipulation", 0);
            f.ck(!BizarroMarionettes.granted(f.p, host, "flame_manipulation") && archive(f).distributed(f.p.getUUID()) == 0,
                "recall removes granted capability and frees worm");
            before = f.sp();
            command(f, "invoke", host.getUUID() + "|flame_manipulation", 0);
            f.near(f.sp(), before, "recalled power cannot execute or charge");

            command(f, "grant", host.getUUID() + "|air_cannon", 0);
            // A probe player 9 blocks south and 3 west of the anchor serves as a PvP target. It is
            // saved as sun sequence 9 with an empty occult state.
            SeaFixture.Probe q = new SeaFixture.Probe(f.l, "BizarroProtectedPlayer");
            q.snapTo(f.at.add(-3, 0, 9));
            f.l.addNewPlayer(q);
            f.actors.add(q);
            f.area.ensureVisible();
            PlayerService.save(q, CharacterState.adminSequence("sun", 9));
            OccultService.save(q, new OccultState());
            // Both pvp flags are set false first, then both true. These four checks (refused,
            // free, accepted, damaged) match the pvpAssertions value of 4 in the final report.
            // Both flags are then reset to false.
            q.pvp = false;
            f.p.pvp = false;
            before = f.sp();
            f.ck(!BizarroPowers.cast(f.p, host, "air_cannon", q), "granted attack rejects player without mutual PvP permission");
            f.near(f.sp(), before, "PvP-denied cast spends nothing");
            q.pvp = true;
            f.p.pvp = true;
            double playerHealth = q.getHealth();
            f.ck(BizarroPowers.cast(f.p, host, "air_cannon", q), "granted attack accepts mutually enabled native PvP");
            f.area.ensureVisible();
            advanceBolts(f, 10);
            f.ck(q.getHealth() < playerHealth, "permitted PvP projectile applies real health damage");
            q.pvp = false;
            f.p.pvp = false;

            // The probe is moved out of the way. Casting the theatre while sneaking opens the
            // remote session, in which the host is then selected.
            q.snapTo(f.at.add(13, 0, 13));
            f.p.setShiftKeyDown(true);
            InfectedControl.cast(f.p, "fool_4_marionette_theatre");
            f.p.setShiftKeyDown(false);
            ticks(f, 6);
            InfectedControl.input(f.p, new InfectedNetwork.Input("select", host.getUUID().toString(), 0, 0, 0));
            f.ck(InfectedControl.controlling(f.p) && InfectedControl.controller(host) == f.p,
                "existing S5 remote session controls original body");
            Vec3 ownerPosition = f.p.position();
            Vec3 hostPosition = host.position();
            // Each of these 12 steps advances the clock and the player's tickCount by hand, sends
            // one forward move input, and calls RevampRuntime.tick. The ticks helper is not used,
            // so no world or power tick runs here.
            for (int i = 0; i < 12; i++) {
                f.clock.setGameTime(f.clock.getGameTime() + 1);
                f.p.tickCount++;
                InfectedControl.input(f.p, new InfectedNetwork.Input("move", "", 1, 0, 0));
                RevampRuntime.tick(f.p);
            }
            f.ck(host.position().distanceToSqr(hostPosition) > 0.01, "remote input moves host physically");
            f.near(f.p.position().distanceToSqr(ownerPosition), 0, "original player body remains in world");
            f.ck(InfectedControl.hostSkills(host).contains("air_cannon"), "granted power is present in remote repertoire");
            InfectedControl.clear(f.p);
            ticks(f, 6);
            f.ck(!InfectedControl.controlling(f.p), "remote exit returns to original body authority");

            // Lost worms and sanity are read before the kill. Invulnerability time and damage
            // cooldown are cleared so the 10000 damage surely lands.
            int loss = archive(f).lostWorms(f.p.getUUID());
            double sanity = OccultService.state(f.p).sanity;
            host.setInvulnerableTime(0);
            host.damageCooldownTime = 0;
            host.hurtServer(f.l, f.l.damageSources().generic(), 10000);
            f.ck(archive(f).find(host.getUUID()).dead(), "native host death persists tombstone");
            f.ck(archive(f).lostWorms(f.p.getUUID()) == loss + 1, "host death permanently records occupied worm loss");
            f.ck(OccultService.state(f.p).sanity < sanity, "worm loss inflicts real spiritual-integrity damage");
            // Reclaiming the dead host's UUID must be refused even under a new name, because the
            // dead row blocks reuse of that UUID.
            f.ck(archive(f).claim(host.getUUID(), f.p.getUUID(), "stale", "", 10, f.l.dimension().identifier().toString(),
                "fool_4_marionette_theatre", false, f.clock.getGameTime(), 50) == null,
                "stale saved corpse cannot resurrect lost marionette");
            // A fresh read from disk must show the loss incremented by one and zero distributed
            // worms, so the air_cannon grant on the dead host no longer counts as distributed.
            InfectedArchive disk = new InfectedArchive(server.getWorldPath(LevelResource.ROOT).resolve("lotm/infections.json"));
            f.ck(disk.lostWorms(f.p.getUUID()) == loss + 1 && disk.distributed(f.p.getUUID()) == 0,
                "loss survives persistence and cannot turn into free resource");

            // A wild Beyonder configured as sun sequence 9 and claimed into group 1. Its remote
            // repertoire must equal, as a set, the spell ids listed for sun 9.
            WildBeyonderEntity wild = (WildBeyonderEntity) WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
            f.ck(wild != null, "native Beyonder factory");
            wild.configure("sun", 9, 0, false);
            wild.snapTo(f.at.add(7, 0, 6));
            wild.setOnGround(true);
            f.l.addFreshEntity(wild);
            f.actors.add(wild);
            f.area.ensureVisible();
            claim(f, wild, 1);
            ticks(f, 6);
            List<WildBeyonderSpellbook.Spell> originalSkills = WildBeyonderPowers.spells("sun", 9);
            f.ck(new HashSet<>(InfectedControl.hostSkills(wild)).equals(
                    originalSkills.stream().map(WildBeyonderSpellbook.Spell::id)
                        .collect(Collectors.toSet())),
                "S4 theatre retains converted Beyonder's original repertoire");
            // Picks the first self-targeted, unconditional spell with a positive cost, so a
            // payment is actually observable in the host's own spirituality.
            WildBeyonderSpellbook.Spell spell = originalSkills.stream()
                .filter(s -> s.self() && s.condition().equals("none") && s.cost() > 0)
                .findFirst().orElseThrow();
            double nativeSp = WildBeyonderPowers.spirituality(wild);
            before = f.sp();
            f.ck(WildBeyonderPowers.controlledCast(wild, f.p, spell.id(), null),
                "group commander can execute host's original native power");
            f.near(WildBeyonderPowers.spirituality(wild), nativeSp - spell.cost(),
                "original power spends host's existing spirituality");
            f.near(f.sp(), before, "native host power does not counterfeit owner resource payment");
            // After windup + 1 ticks, the host's last-spell tag must name the chosen spell, which
            // shows the cast resolved on the host itself.
            ticks(f, spell.windup() + 1);
            f.ck(wild.getPersistentData().getStringOr("lotm_wild_power_last_spell", "").equals(spell.id()),
                "original host executor physically resolves after native windup");
            return f.checks;
        }
    }

    /**
     * Covers position interchange, with and without loose owned items, its all-or-nothing failure
     * cases, and the emergency swap on fatal damage.
     */
    private static int swapsAndEmergency(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 6256)) {
            ready(f);
            net.minecraft.world.entity.monster.zombie.Zombie host = f.zombie(8, 0);
            host.setNoAi(false);
            claim(f, host, 0);
            command(f, "order", "defend", 0);
            ticks(f, 6);
            // After the defend order and six ticks, both bodies are snapped back so the swap
            // starts from exact points: player at the anchor, host 8 blocks east.
            host.snapTo(f.at.add(8, 0, 0));
            f.p.snapTo(f.at);
            UUID playerId = f.p.getUUID();
            UUID bodyId = host.getUUID();
            // The helmet and the slot-6 emerald stack are kept by reference so the swap can be
            // shown to move the entities without rebuilding their items.
            host.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            ItemStack helmet = host.getItemBySlot(EquipmentSlot.HEAD);
            double hp = host.getHealth();
            f.p.getInventory().setItem(6, new ItemStack(Items.EMERALD, 7));
            ItemStack playerInventory = f.p.getInventory().getItem(6);
            Vec3 original = f.p.position();
            Vec3 destination = host.position();

            ItemEntity loose = drop(f, original.add(0.8, 0.15, 0), true, 3);
            Vec3 loosePosition = loose.position();
            double before = f.sp();
            // The two false flags request a body-only swap. Afterwards each side must sit exactly
            // where the other stood, and the owned loose diamonds beside the player must not move.
            f.ck(BizarroMarionettes.swap(f.p, bodyId, false, false), "body-only swap succeeds with two real safe destinations");
            f.near(f.p.position().distanceToSqr(destination), 0, "player reaches former marionette position");
            f.near(host.position().distanceToSqr(original), 0, "marionette reaches former player position");
            f.ck(f.p.getUUID().equals(playerId) && host.getUUID().equals(bodyId) && f.l.getEntity(bodyId) == host,
                "swap preserves both identities without replacement entity");
            f.ck(host.getItemBySlot(EquipmentSlot.HEAD) == helmet && f.p.getInventory().getItem(6) == playerInventory,
                "swap preserves exact equipment and inventory objects");
            f.near(host.getHealth(), hp, "swap preserves original host health");
            f.near(loose.position().distanceToSqr(loosePosition), 0, "body-only swap does not carry external items");
            f.ck(f.sp() < before && PlayerService.state(f.p).cooldownRemaining("fool_4_marionette_interchange",
                f.clock.getGameTime()) > 0, "swap pays and enters cooldown");
            f.ck(!BizarroMarionettes.swap(f.p, bodyId, false, false), "immediate repeated swap is denied by cooldown");

            // reset discards the cooldown set by the first swap. Then both bodies and the first
            // loose stack are put back at their original points.
            reset(f);
            f.p.snapTo(f.at);
            host.snapTo(f.at.add(8, 0, 0));
            loose.snapTo(f.at.add(0.8, 0.15, 0));
            ItemEntity hostLoose = drop(f, host.position().add(0.8, 0.15, 0), true, 2);
            ItemEntity stranger = drop(f, f.at.add(-0.8, 0.15, 0), false, 5);
            Vec3 foreignAt = stranger.position();
            UUID looseId = loose.getUUID();
            UUID hostLooseId = hostLoose.getUUID();
            // With the first flag true, owned items keep their offset from their own side. The
            // player's 0.8 east item ends at 8.8, and the host's item ends at 0.8. The unowned
            // stack stays put, and the totals 3 + 2 + 5 = 10 must be unchanged.
            f.ck(BizarroMarionettes.swap(f.p, bodyId, true, false), "body-plus-eligible-objects swap succeeds");
            f.near(loose.position().distanceToSqr(f.at.add(8.8, 0.15, 0)), 0, "owned loose object travels with player side");
            f.near(hostLoose.position().distanceToSqr(f.at.add(0.8, 0.15, 0)), 0,
                "owned loose object travels with marionette side");
            f.near(stranger.position().distanceToSqr(foreignAt), 0, "unowned loose item is not carried");
            f.ck(loose.getUUID().equals(looseId) && hostLoose.getUUID().equals(hostLooseId)
                && loose.getItem().getCount() + hostLoose.getItem().getCount() + stranger.getItem().getCount() == 10,
                "external swap conserves item identities and total quantity");

            reset(f);
            f.p.snapTo(f.at);
            host.snapTo(f.at.add(8, 0, 0));
            before = f.sp();
            // Permits only blocks whose x is below base x + 4. The check expects this to refuse
            // one destination, and then the whole swap must fail with no fee and no movement.
            WorldService.setUsePermission((p, b) -> b.getX() < f.base.getX() + 4);
            f.ck(!BizarroMarionettes.swap(f.p, bodyId, false, false), "claim denial at one destination rejects entire swap");
            f.near(f.sp(), before, "denied swap has no fee");
            f.near(f.p.position().distanceToSqr(f.at), 0, "denied swap leaves player unmoved");
            f.near(host.position().distanceToSqr(f.at.add(8, 0, 0)), 0, "denied swap leaves host unmoved");

            WorldService.setUsePermission((p, b) -> true);
            // The player's teleport is made to fail. The host must stay where it was and SP must
            // still equal the value read before the permission case, so a half-done swap is
            // excluded.
            f.p.rejectTeleport = true;
            f.ck(!BizarroMarionettes.swap(f.p, bodyId, false, false), "native player teleport rejection fails atomically");
            f.p.rejectTeleport = false;
            f.near(host.position().distanceToSqr(f.at.add(8, 0, 0)), 0, "failed first movement cannot relocate second body");
            f.near(f.sp(), before, "native teleport rejection does not consume SP");

            // Stone placed in the host's own block makes that destination solid. The block is set
            // back to air right after.
            f.l.setBlock(host.blockPosition(), Blocks.STONE.defaultBlockState(), 2);
            f.ck(!BizarroMarionettes.swap(f.p, bodyId, false, false), "solid destination collision denies interchange");
            f.l.setBlock(host.blockPosition(), Blocks.AIR.defaultBlockState(), 2);

            // A record for a random UUID with no entity, stored 900 blocks east. The force-loaded
            // chunk set is copied first so the check can show the swap neither succeeds nor adds
            // chunk tickets.
            UUID phantom = UUID.randomUUID();
            InfectedArchive.Infection phantomRow = archive(f).claim(phantom, f.p.getUUID(), "unloaded", "", 10,
                f.l.dimension().identifier().toString(), "fool_4_marionette_theatre", false,
                f.clock.getGameTime(), 100);
            archive(f).marionette(phantomRow, InfectedArchive.Marionette.initial("entity.minecraft.zombie",
                f.at.x + 900.0, f.at.y, f.at.z));
            var tickets = Set.copyOf(f.l.getChunkSource().getForceLoadedChunks());
            f.ck(!BizarroMarionettes.swap(f.p, phantom, false, false), "unloaded record cannot manufacture a body or force a swap");
            f.ck(f.l.getChunkSource().getForceLoadedChunks().equals(tickets), "unavailable destination never adds chunk tickets");

            reset(f);
            f.p.snapTo(f.at);
            host.snapTo(f.at.add(8, 0, 0));
            net.minecraft.world.entity.monster.zombie.Zombie attacker = f.zombie(0, 2);
            // Emergency is armed before health drops to 4. A 30-point mob attack would kill the
            // player, so the player must survive by trading places: player to the host's point,
            // host to the anchor.
            command(f, "emergency", bodyId.toString(), 0);
            f.p.setHealth(4.0F);
            before = f.sp();
            f.p.setInvulnerableTime(0);
            f.p.damageCooldownTime = 0;
            f.p.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), 30.0F);
            f.ck(f.p.isAlive() && f.p.getHealth() > 0, "armed emergency resolves before fatal native damage confirms death");
            f.near(f.p.position().distanceToSqr(f.at.add(8, 0, 0)), 0, "emergency physically moves original player");
            f.near(host.position().distanceToSqr(f.at), 0, "emergency physically exchanges original host");
            f.ck(f.sp() < before && PlayerService.state(f.p).cooldownRemaining("fool_4_marionette_interchange",
                f.clock.getGameTime()) > 0, "emergency spends SP and starts recovery");
            // Re-armed while the interchange cooldown from the first emergency is still running.
            // This time 1000 damage at 1 health must kill the player.
            command(f, "emergency", bodyId.toString(), 0);
            f.p.setHealth(1.0F);
            f.p.setInvulnerableTime(0);
            f.p.damageCooldownTime = 0;
            f.p.hurtServer(f.l, f.l.damageSources().mobAttack(attacker), 1000.0F);
            f.ck(!f.p.isAlive(), "cooldown prevents emergency from granting absolute immortality");
            return f.checks;
        }
    }

    /**
     * Covers all five granted powers on one host, and the existing contortion ability gaining and
     * dropping an animal shape.
     */
    private static int grantedRepertoire(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 6288)) {
            ready(f);
            net.minecraft.world.entity.monster.zombie.Zombie host = f.zombie(-4, 4);
            host.setNoAi(false);
            claim(f, host, 0);
            command(f, "order", "defend", 0);
            ticks(f, 6);

            // Grants every defined power. The check expects exactly five definitions, each taking
            // one worm.
            for (BizarroPowers.Definition power : BizarroPowers.definitions()) {
                command(f, "grant", host.getUUID() + "|" + power.id(), 0);
            }
            f.ck(archive(f).distributed(f.p.getUUID()) == 5, "five finite worms expose five distinct executors");

            net.minecraft.world.entity.monster.zombie.Zombie enemy = f.zombie(-4, 10);
            double health = enemy.getHealth();
            f.ck(BizarroPowers.cast(f.p, host, "air_cannon", enemy), "air cannon executes from granted host");
            f.area.ensureVisible();
            advanceBolts(f, 8);
            // A squared velocity above 0.01 (speed above 0.1) counts as knockback alongside the
            // health loss.
            f.ck(enemy.getHealth() < health && enemy.getDeltaMovement().lengthSqr() > 0.01,
                "air cannon physically damages and knocks back actual enemy");
            // 42 ticks are waited so the second cast falls after the air cannon cooldown, and the
            // enemy is refreshed to get a clean health baseline.
            ticks(f, 42);
            f.fresh(enemy);
            health = enemy.getHealth();
            f.ck(BizarroPowers.cast(f.p, host, "air_cannon", enemy), "air cannon becomes usable after its real cooldown");
            // Recall comes right after the launch, before any bolt tick. The bolt must then vanish
            // and never deal damage.
            command(f, "recall", host.getUUID() + "|air_cannon", 0);
            advanceBolts(f, 8);
            f.near(enemy.getHealth(), health, "revoking worm invalidates an already launched granted projectile");
            f.ck(bolts(f).isEmpty(), "revoked projectile is removed rather than resolving later");
            enemy.setNoAi(false);
            enemy.setTarget(host);
            // The enemy is given AI and aimed at the host before the illusion. After 12 ticks it
            // must have dropped the target while still following a path.
            f.ck(BizarroPowers.cast(f.p, host, "illusion", null), "illusion creates a bounded optical scene");
            f.area.ensureVisible();
            // The image list is captured before recall and reused afterwards, so the later check
            // inspects these same entities rather than a new query.
            List<StageImage> images = f.l.getEntitiesOfClass(StageImage.class, host.getBoundingBox().inflate(8),
                e -> e.getPersistentData().getBooleanOr("lotm_bizarro_power_visual", false));
            f.ck(!images.isEmpty() && images.size() <= 3, "illusion manifests actual finite registered stage images");
            ticks(f, 12);
            f.ck(enemy.getTarget() == null && enemy.getNavigation().getPath() != null,
                "illusion redirects hostile navigation toward physical scene");
            command(f, "recall", host.getUUID() + "|illusion", 0);
            ticks(f, 1);
            f.ck(images.stream().noneMatch(Entity::isAlive), "recall removes all images from that host's granted scene");

            // The enemy's AI is turned off again so it only serves as the damage source for the
            // paper-substitute hit.
            enemy.setNoAi(true);
            enemy.setTarget(null);
            f.fresh(host);
            health = host.getHealth();
            Vec3 position = host.position();
            f.ck(BizarroPowers.cast(f.p, host, "paper_substitute", null), "paper substitute arms a real checked destination");
            host.setInvulnerableTime(0);
            host.damageCooldownTime = 0;
            host.hurtServer(f.l, f.l.damageSources().mobAttack(enemy), 10.0F);
            f.ck(host.position().distanceToSqr(position) > 1.0, "paper substitute actually relocates attacked body");
            // After a 10-point hit, health must end strictly above health minus 10 and not above
            // the starting value, so damage is reduced but not cancelled.
            f.ck(host.getHealth() > health - 10.0 && host.getHealth() <= health,
                "paper defense has finite mitigation instead of generic resistance");
            f.ck(BizarroPowers.remaining(host, "paper_substitute") > 0, "paper guard consumes a real cooldown");

            // The fire sits at base offset (-4, 0, 12). Yaw 0 faces +Z in Minecraft. Pitch is
            // atan2(eye height above the fire's centre, z distance to the fire's centre) in
            // degrees, and a positive pitch looks down, so the host looks at the flame.
            host.snapTo(f.at.add(-4, 0, 4));
            enemy.snapTo(f.at.add(13, 0, 13));
            BlockPos fire = f.base.offset(-4, 0, 12);
            f.l.setBlock(fire, Blocks.FIRE.defaultBlockState(), 2);
            host.setYRot(0);
            host.setXRot((float) Math.toDegrees(Math.atan2(host.getEyeY() - (fire.getY() + 0.5),
                fire.getZ() + 0.5 - host.getZ())));
            position = host.position();
            f.ck(BizarroPowers.cast(f.p, host, "flame_jump", null), "flame jump recognizes a real existing flame");
            // A squared distance above 16 means the jump covered more than 4 blocks. A squared
            // distance below 5 means it landed within about 2.24 blocks of the fire's bottom
            // centre.
            f.ck(host.position().distanceToSqr(position) > 16
                    && host.position().distanceToSqr(Vec3.atBottomCenterOf(fire)) < 5,
                "flame jump physically reaches checked ground beside actual flame");
            f.l.setBlock(fire, Blocks.AIR.defaultBlockState(), 2);

            // The state is reset and ossos is bound. Calling secondary and then cast must give the
            // nature_wolf shape with a hitbox under 1 block tall and at most 0.81 wide. A second
            // cast must restore a body taller than 1 block.
            reset(f);
            f.p.snapTo(f.at);
            f.p.setOnGround(true);
            f.bind("revamp_fool_ossos");
            FoolStage.secondary(f.p, "revamp_fool_ossos");
            FoolStage.cast(f.p, "revamp_fool_ossos");
            f.ck(FoolStage.animal(f.p) && RevampBodies.shape(f.p.getUUID()).equals("nature_wolf"),
                "existing contortion gains real compatible animal body at S4");
            f.ck(f.p.getBbHeight() < 1.0F && f.p.getBbWidth() <= 0.81,
                "animal form applies native bounded collision dimensions");
            FoolStage.cast(f.p, "revamp_fool_ossos");
            f.ck(!FoolStage.animal(f.p) && f.p.getBbHeight() > 1.0F, "same existing button safely restores human body");
            return f.checks;
        }
    }

    /**
     * Covers the fifty-body roster cap, the active AI budget under load, lifecycle events, store
     * capacity and ownership rules, and input validation. It also writes a timing report.
     */
    private static int capacityAndBounds(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 6320)) {
            ready(f);
            ArrayList<net.minecraft.world.entity.Mob> bodies = new ArrayList<>();
            InfectedArchive a = archive(f);
            f.ck(BizarroMarionettes.capacity(f.p) == 50,
                "fresh S4 starts with exactly fifty persistent acquisition slots");
            // Lays 50 zombies on a 3-block grid, 9 per row: x from -12 to 12, z from -12 to 3.
            // Groups cycle i % 4, so groups 0 and 1 get 13 bodies each and groups 2 and 3 get 12.
            for (int i = 0; i < 50; i++) {
                net.minecraft.world.entity.monster.zombie.Zombie mob =
                    f.zombie(-12 + (i % 9) * 3, -12 + (i / 9) * 3);
                mob.setNoAi(false);
                claim(f, mob, i % 4);
                bodies.add(mob);
            }
            // The fifty-first zombie sits at (13, 13) with the player 2 blocks in front of it. The
            // cast must be refused before control becomes busy, with no row and no SP spent.
            net.minecraft.world.entity.monster.zombie.Zombie overflow = f.zombie(13, 13);
            f.p.snapTo(f.at.add(13, 0, 11));
            f.aim(overflow.getEyePosition());
            double beforeOverflow = f.sp();
            InfectedControl.cast(f.p, "fool_4_marionette_theatre");
            f.ck(!InfectedControl.busy(f.p) && a.find(overflow.getUUID()) == null,
                "real fifty-first acquisition is refused before preparation or new ownership");
            f.near(f.sp(), beforeOverflow, "full-roster acquisition refusal has no spiritual fee");
            f.p.snapTo(f.at);
            for (int group = 0; group < 4; group++) {
                command(f, "order", "follow", group);
            }

            // Wall-clock time of 20 ticks with all four groups following. It is only written to
            // the budget report and never checked.
            long started = System.nanoTime();
            ticks(f, 20);
            long elapsed = System.nanoTime() - started;
            // Snapshot gets an object already holding an empty bodies array, and activeBudget is
            // read back from it. Both the active count and the count of bodies with native AI must
            // stay within that budget.
            JsonObject view = new JsonObject();
            view.add("bodies", new JsonArray());
            BizarroMarionettes.snapshot(f.p, view);
            int budget = view.get("activeBudget").getAsInt();
            long active = bodies.stream().filter(m -> BizarroMarionettes.active(f.p, m)).count();
            long nativeAi = bodies.stream().filter(m -> !m.isNoAi()).count();
            f.ck(a.owned(f.p.getUUID()).size() == 50,
                "fifty real body records retained");
            f.ck(active > 0 && active <= budget && nativeAi <= budget,
                "full native AI bounded while all fifty records survive");

            // Only group 1 gets defend. Every marionette in group 0 must still report follow.
            command(f, "order", "defend", 1);
            ticks(f, 6);
            f.ck(a.owned(f.p.getUUID()).stream()
                    .map(r -> a.marionette(r.body()))
                    .filter(m -> m.group() == 0)
                    .allMatch(m -> m.order().equals("follow")),
                "large-group command isolation preserves independent order");

            // The logout and dimension-change events are posted straight to the bus rather than
            // caused by a real disconnect or portal.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(f.p));
            f.ck(bodies.stream().noneMatch(m -> BizarroMarionettes.active(f.p, m)) && bodies.stream().allMatch(net.minecraft.world.entity.Mob::isNoAi),
                "logout suspends all loaded group combat");
            f.ck(a.owned(f.p.getUUID()).size() == 50, "logout preserves all original registrations");
            ticks(f, 6);
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(f.p, f.l.dimension(), Level.NETHER));
            f.ck(bodies.stream().noneMatch(m -> BizarroMarionettes.active(f.p, m)), "dimension lifecycle event clears active links");

            // A separate store file with a random name and a random owner exercises claim rules
            // without touching the world's infections.json. Record i uses game time i and capacity
            // 50.
            Path storePath = server.getWorldPath(LevelResource.ROOT)
                .resolve("lotm/bizarro-bounds-" + UUID.randomUUID() + ".json");
            InfectedArchive store = new InfectedArchive(storePath);
            UUID owner = UUID.randomUUID();
            UUID first = null;
            for (int i = 0; i < 50; i++) {
                UUID body = UUID.randomUUID();
                if (i == 0) first = body;
                f.ck(store.claim(body, owner, "unit", "", 10, "minecraft:overworld", "fool_4_marionette_theatre",
                    false, i, 50) != null, "persistent capacity admits record " + i);
            }
            f.ck(store.claim(UUID.randomUUID(), owner, "overflow", "", 10, "minecraft:overworld",
                "fool_4_marionette_theatre", false, 51L, 50) == null,
                "fifty-record capacity rejects fifty-first without truncating roster");
            // A different owner claiming the first body is refused even with capacity 100, so an
            // existing live claim takes precedence.
            f.ck(store.claim(first, UUID.randomUUID(), "stolen", "", 10, "minecraft:overworld",
                "fool_4_marionette_theatre", false, 52L, 100) == null, "second owner cannot steal persistent body");
            InfectedArchive.Infection row = store.find(first);
            store.marionette(row, new InfectedArchive.Marionette(2, "defend", null,
                0, 64, 0, List.of("air_cannon"), "entity.minecraft.zombie"));
            // Releasing with the second argument true marks the row dead. After reload it counts
            // one lost worm and no distributed worms, even though the row had an air_cannon grant.
            store.release(row, true, 0);
            InfectedArchive reloaded = new InfectedArchive(storePath);
            f.ck(reloaded.find(first).dead() && reloaded.lostWorms(owner) == 1 && reloaded.distributed(owner) == 0,
                "atomic death receipt preserves finite worm loss after reload");

            // Each case must throw IllegalArgumentException from the constructor or decoder: an
            // unknown op, a 161-character target, flags of 64, a NaN aim, a 132000-character
            // roster, and a negative persisted loss count.
            rejects(f, () -> new InfectedNetwork.Input("teleport_anywhere", "", 0, 0, 0),
                "unknown network operation rejected");
            rejects(f, () -> new InfectedNetwork.Input("swap", "x".repeat(161), 0, 0, 0),
                "oversized target payload rejected");
            rejects(f, () -> new InfectedNetwork.Input("swap", "", 64, 0, 0),
                "out-of-range packet flags rejected");
            rejects(f, () -> new InfectedNetwork.Input("move", "", 0, Float.NaN, 0),
                "nonfinite aim packet rejected");
            rejects(f, () -> new InfectedNetwork.Data("x".repeat(132000)),
                "oversized roster packet rejected");
            rejects(f, () -> InfectedArchive.decode("{\"revision\":0,\"bodies\":{},\"lostWorms\":{\""
                + owner + "\":-1}}"), "negative persisted worm loss rejected");

            JsonObject report = new JsonObject();
            report.addProperty("nativeBodies", 50);
            report.addProperty("activeBodies", active);
            report.addProperty("activeBudget", budget);
            report.addProperty("controllerTicks", 20);
            report.addProperty("elapsedNanos", elapsed);
            report.addProperty("dedicatedServerTPSBenchmark", false);
            // The path is relative to the working directory, and the directories are created
            // first.
            Path out = Path.of("build-reports/bizarro-s4/native-budget.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return f.checks;
        }
    }

    /**
     * Covers the active budget and shared cast budget for ranked Beyonders, cancelling their
     * pending attacks on suspension, NBT reload, permission-gated reactivation and stale-save
     * release.
     */
    private static int rankedBudgetAndRejoin(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 6384)) {
            ready(f);
            InfectedArchive a = archive(f);
            ArrayList<WildBeyonderEntity> bodies = new ArrayList<>();
            // Sixteen sun sequence 8 Beyonders in two rows of eight, 3 blocks apart: x from -12 to
            // 9 at z -9 and -6. All are in group 0.
            for (int i = 0; i < 16; i++) {
                WildBeyonderEntity mob = (WildBeyonderEntity) WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
                f.ck(mob != null, "ranked budget native factory");
                mob.configure("sun", 8, 0, false);
                mob.snapTo(f.at.add(-12 + (i % 8) * 3, 0, -9 + (i / 8) * 3));
                mob.setOnGround(true);
                f.l.addFreshEntity(mob);
                f.actors.add(mob);
                claim(f, mob, 0);
                bodies.add(mob);
            }
            f.area.ensureVisible();
            ticks(f, 6);
            JsonObject view = new JsonObject();
            view.add("bodies", new JsonArray());
            BizarroMarionettes.snapshot(f.p, view);
            int budget = view.get("activeBudget").getAsInt();
            List<WildBeyonderEntity> active = bodies.stream()
                .filter(m -> BizarroMarionettes.active(f.p, m)).toList();
            f.ck(!active.isEmpty() && active.size() <= budget,
                "ranked custom executors obey active-body budget even with native noAI bodies");

            // Reads the mod's properties file from the config directory and fails with an
            // exception if it is missing. The cast budget is the smaller of the two limits, so
            // with the defaults 2 and 8 it is 2.
            Properties settings = new Properties();
            Path config = FMLPaths.CONFIGDIR.get().resolve("lotm-bizarro.properties");
            try (InputStream input = Files.newInputStream(config)) {
                settings.load(input);
            }
            int castBudget = Math.min(Integer.parseInt(settings.getProperty("castsPerPlayerPerTick", "2")),
                Integer.parseInt(settings.getProperty("castsPerServerPerTick", "8")));
            WildBeyonderSpellbook.Spell self = WildBeyonderPowers.spells("sun", 8).stream()
                .filter(s -> s.self() && s.condition().equals("none") && s.cost() > 0)
                .findFirst().orElseThrow();
            int accepted = 0;
            double totalSpent = 0;
            // Every active body tries the same self spell within one tick. Accepted casts must
            // equal min(active bodies, cast budget), and the total spirituality spent must equal
            // accepted times the spell cost.
            for (WildBeyonderEntity body : active) {
                double before = WildBeyonderPowers.spirituality(body);
                if (BizarroMarionettes.invokeNative(f.p, body, self.id(), null)) accepted++;
                totalSpent += before - WildBeyonderPowers.spirituality(body);
            }
            f.ck(accepted == Math.min(active.size(), castBudget),
                "simultaneous original NPC powers consume shared configured cast budget");
            f.near(totalSpent, accepted * self.cost(),
                "only admitted original NPC casts spend their native spiritual reserves");

            // After the earlier casts resolve, the last active body has its transient power state
            // and the lotm_wild_power_next key cleared so it can begin another cast.
            ticks(f, self.windup() + 2);
            WildBeyonderEntity caster = active.getLast();
            WildBeyonderPowers.resetTransient(caster);
            caster.getPersistentData().remove("lotm_wild_power_next");
            caster.snapTo(f.at.add(0, 0, 4));
            net.minecraft.world.entity.monster.zombie.Zombie victim = f.zombie(0, 10);
            double hp = victim.getHealth();
            // The caster sits 4 south of the anchor and the victim 10 south, 6 blocks apart. The
            // spell filter requires range of at least 8 and a positive windup, so the attack is in
            // reach and has a pending phase to interrupt.
            WildBeyonderSpellbook.Spell attack = WildBeyonderPowers.spells("sun", 8).stream()
                .filter(s -> !s.self() && s.condition().equals("none") && s.damage() > 0
                    && s.range() >= 8 && s.windup() > 0)
                .findFirst().orElseThrow();
            ticks(f, 1);
            f.ck(BizarroMarionettes.invokeNative(f.p, caster, attack.id(), victim),
                "active ranked body begins original damaging native windup");
            f.ck(caster.getPersistentData().contains("lotm_wild_power_cast"),
                "original attack is genuinely pending before suspension");
            InfectedArchive.Infection row = a.find(caster.getUUID());
            InfectedArchive.Marionette meta = a.marionette(row.body());
            // Switches the order to reserve by rewriting the marionette record directly, keeping
            // everything else, and then runs one controller tick.
            a.marionette(row, new InfectedArchive.Marionette(meta.group(), "reserve", null,
                meta.x(), meta.y(), meta.z(), meta.grants(), meta.species()));
            BizarroMarionettes.tick(f.p);
            f.ck(!BizarroMarionettes.active(f.p, caster) && caster.isNoAi(),
                "reserve suspends original ranked executor");
            f.ck(!caster.getPersistentData().contains("lotm_wild_power_cast"),
                "suspension cancels pending native attack rather than hiding it");
            f.ck(!BizarroMarionettes.invokeNative(f.p, caster, attack.id(), victim),
                "dormant ranked body rejects explicit original-power invocation");
            // WildBeyonderPowers.tick is called by hand each tick so that the suspended body gets
            // every chance to finish the cancelled attack. The victim's health must still be
            // unchanged.
            for (int i = 0; i < attack.windup() + 40; i++) {
                ticks(f, 1);
                WildBeyonderPowers.tick(caster);
            }
            f.near(victim.getHealth(), hp, "dormant custom NPC cannot resume invisible autonomous combat");

            // This save is kept and loaded again at the end of the scenario as stale pre-release
            // data.
            TagValueOutput save = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, f.l.registryAccess());
            caster.saveWithoutId(save);
            caster.load(TagValueInput.create(ProblemReporter.DISCARDING, f.l.registryAccess(), save.buildResult()));
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(caster, f.l, true));
            f.ck(caster.isNoAi() && !BizarroMarionettes.active(f.p, caster)
                && !a.find(caster.getUUID()).dead(),
                "native NBT reload and join preserve dormant ownership without activating combat");
            a.marionette(row, new InfectedArchive.Marionette(meta.group(), "follow", null,
                meta.x(), meta.y(), meta.z(), meta.grants(), meta.species()));
            // Permits only blocks with z below base z + 2. The follow order must then stay
            // inactive on the controller tick, and it reactivates once the permissive predicate is
            // back.
            WorldService.setUsePermission((p, b) -> b.getZ() < f.base.getZ() + 2);
            BizarroMarionettes.tick(f.p);
            f.ck(!BizarroMarionettes.active(f.p, caster),
                "denied host claim prevents a real persisted follow order from reactivating loaded body");
            WorldService.setUsePermission((p, b) -> true);
            BizarroMarionettes.tick(f.p);
            f.ck(BizarroMarionettes.active(f.p, caster),
                "restored claim permission reactivates the same persisted body and order");

            UUID originalId = caster.getUUID();
            f.p.setShiftKeyDown(true);
            InfectedControl.cast(f.p, "fool_4_marionette_theatre");
            f.p.setShiftKeyDown(false);
            ticks(f, 6);
            // Release through the remote screen marks the row dead and strips the owner tag, while
            // the same entity stays in the level.
            InfectedControl.input(f.p, new InfectedNetwork.Input("release", originalId.toString(), 0, 0, 0));
            f.ck(a.find(originalId).dead() && !caster.getPersistentData().contains("lotm_theatre_owner"),
                "explicit release revokes durable control on exact original body");
            f.ck(!BizarroMarionettes.owned(f.p, caster) && f.l.getEntity(originalId) == caster,
                "release preserves original entity while removing ownership");
            // Loading the earlier save restores the owner tag. Posting the join event must strip
            // it again and must not bring back ownership.
            caster.load(TagValueInput.create(ProblemReporter.DISCARDING, f.l.registryAccess(), save.buildResult()));
            f.ck(caster.getPersistentData().contains("lotm_theatre_owner"),
                "stale native save really contains pre-release ownership tag");
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(caster, f.l, true));
            f.ck(!BizarroMarionettes.owned(f.p, caster) && !caster.getPersistentData().contains("lotm_theatre_owner"),
                "stale pre-release NBT rejoin cannot resurrect claim or leave an orphaned control lease");
            return f.checks;
        }
    }

    /**
     * Each iteration runs one fixture tick (with its power tick) and then one direct
     * CorruptionBody tick.
     */
    private static void corruptionTicks(SeaFixture f, WildBeyonderEntity body, int count) {
        for (int i = 0; i < count; i++) {
            ticks(f, 1);
            CorruptionBody.tick(body);
        }
    }

    /**
     * Rewrites the body's marionette record with the new order, the target's UUID or null, and the
     * body's current position. Group, grants and species are kept, and one controller tick applies
     * the change at once.
     */
    private static void corruptionOrder(SeaFixture f, WildBeyonderEntity body, String order, LivingEntity target) throws Exception {
        InfectedArchive a = archive(f);
        InfectedArchive.Infection row = a.find(body.getUUID());
        InfectedArchive.Marionette meta = a.marionette(row.body());
        a.marionette(row, new InfectedArchive.Marionette(meta.group(), order,
            target == null ? null : target.getUUID(), body.getX(), body.getY(), body.getZ(),
            meta.grants(), meta.species()));
        BizarroMarionettes.tick(f.p);
    }

    /**
     * Covers capturing an already corrupted Beyonder, the phases and permission checks of its
     * controlled sweep, cancellation by reserve and remote takeover, and losing control when a
     * captured body becomes corrupted.
     */
    private static int corruptedNativeSweep(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 6448)) {
            ready(f);
            WildBeyonderEntity body = (WildBeyonderEntity) WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
            f.ck(body != null, "corrupted native factory");
            body.configure("sun", 9, 0, false);
            body.snapTo(f.at.add(-4, 0, 4));
            body.becomeCorrupted();
            body.setNoAi(false);
            body.setOnGround(true);
            f.ck(f.l.addFreshEntity(body), "corrupted original body admitted");
            f.actors.add(body);
            f.area.ensureVisible();
            UUID original = body.getUUID();
            float maximum = body.getMaxHealth();
            claim(f, body, 0);
            // Sets a silence deadline 4000 ticks ahead and moves the clock 100 ticks past the
            // start of corruption before the post-tick event, which must leave the capture owned
            // and active.
            body.getPersistentData().putLong("lotm_spell_silence_until", f.clock.getGameTime() + 4000);
            f.clock.setGameTime(body.corruptionStarted() + 100);
            ticks(f, 1);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(body));
            f.ck(BizarroMarionettes.owned(f.p, body) && BizarroMarionettes.active(f.p, body),
                "native post-tick preserves deliberate capture of an already corrupted body");
            net.minecraft.world.entity.monster.zombie.Zombie victim = f.zombie(-2, 4);
            double health = victim.getHealth();
            f.ck(BizarroMarionettes.commander(body) == f.p && body.corrupted()
                && f.l.getEntity(original) == body
                && body.getMaxHealth() == maximum,
                "active marionette preserves original corrupted identity and attributes");
            // Sweep timeline in CorruptionBody.tick calls: the first call starts phase 1. After 23
            // more, phase is still 1 with no damage. The next call hits for CorruptionForm("sun",
            // 9).damage() and enters phase 2. Phase 3 follows 12 calls later and phase 0 after 30
            // more.
            corruptionOrder(f, body, "attack", victim);
            CorruptionBody.tick(body);
            f.ck(body.corruptionAttack() == 1 && victim.getHealth() == health,
                "controlled corrupted body begins original visible sweep without instant melee");
            corruptionTicks(f, body, 23);
            f.ck(body.corruptionAttack() == 1 && victim.getHealth() == health,
                "controlled corrupted sweep cannot hit before its original 24 tick windup");
            corruptionTicks(f, body, 1);
            f.near(health - victim.getHealth(), new CorruptionForm("sun", 9).damage(),
                "controlled corrupted sweep retains original native damage");
            f.ck(body.corruptionAttack() == 2, "controlled corrupted sweep enters native impact phase");
            corruptionTicks(f, body, 12);
            f.ck(body.corruptionAttack() == 3, "controlled corrupted sweep retains original recovery phase");
            corruptionTicks(f, body, 30);
            f.ck(body.corruptionAttack() == 0, "controlled corrupted sweep finishes original recovery");

            corruptionOrder(f, body, "follow", null);
            corruptionTicks(f, body, 80);
            // The owner stands 2 blocks from the body and is forced as its target. One tick must
            // drop that target without starting a sweep or causing damage.
            f.p.snapTo(f.at.add(-4, 0, 2));
            f.area.ensureVisible();
            double ownerHealth = f.p.getHealth();
            body.setTarget(f.p);
            CorruptionBody.tick(body);
            f.ck(body.getTarget() != f.p && body.corruptionAttack() == 0
                && f.p.getHealth() == ownerHealth,
                "controlled corrupted original AI cannot select or sweep its owner within melee reach");
            f.p.snapTo(f.at);

            f.fresh(victim);
            health = victim.getHealth();
            corruptionOrder(f, body, "attack", victim);
            CorruptionBody.tick(body);
            f.ck(body.corruptionAttack() == 1, "valid target starts second real sweep");
            corruptionTicks(f, body, 23);
            // Permission is withdrawn only at the victim's block for the impact tick. The phase
            // still advances to 2, but no damage may land.
            WorldService.setUsePermission((p, b) -> !b.equals(victim.blockPosition()));
            corruptionTicks(f, body, 1);
            f.ck(body.corruptionAttack() == 2 && victim.getHealth() == health,
                "claim revoked on target during windup prevents native sweep impact");
            WorldService.setUsePermission((p, b) -> true);

            corruptionOrder(f, body, "follow", null);
            // 116 follow ticks let the sweep cooldown run out before the next attack order.
            corruptionTicks(f, body, 116);
            corruptionOrder(f, body, "attack", victim);
            CorruptionBody.tick(body);
            f.ck(body.corruptionAttack() == 1, "third real sweep starts after original cooldown");
            corruptionTicks(f, body, 23);
            // Only the column one block east of the body is protected. mayAttack still allows both
            // endpoints, yet the impact must be blocked by the protected cell on the path.
            int middle = body.blockPosition().getX() + 1;
            WorldService.setUsePermission((p, b) -> b.getX() != middle);
            f.ck(InfectedControl.mayAttack(f.p, body, victim),
                "path-only protected cell leaves attacker and victim endpoints permitted");
            corruptionTicks(f, body, 1);
            f.ck(body.corruptionAttack() == 2 && victim.getHealth() == health,
                "protected path introduced during windup prevents native sweep impact");
            WorldService.setUsePermission((p, b) -> true);

            corruptionOrder(f, body, "follow", null);
            corruptionTicks(f, body, 116);
            corruptionOrder(f, body, "attack", victim);
            CorruptionBody.tick(body);
            f.ck(body.corruptionAttack() == 1, "real sweep is pending before reserve suspension");
            // Reserve during phase 1 must return the phase to 0, drop the stored sweep target and
            // make the body inactive. The next 40 ticks must do no damage.
            corruptionOrder(f, body, "reserve", null);
            CorruptionBody.tick(body);
            f.ck(!BizarroMarionettes.active(f.p, body) && body.corruptionAttack() == 0
                && !body.getPersistentData().contains("lotm_corrupt_sweep_target"),
                "reserve cancels native corrupted phase and stored victim");
            corruptionTicks(f, body, 40);
            f.near(victim.getHealth(), health, "dormant corrupted body cannot complete suspended native damage");

            corruptionOrder(f, body, "follow", null);
            corruptionTicks(f, body, 140);
            corruptionOrder(f, body, "attack", victim);
            CorruptionBody.tick(body);
            f.ck(body.corruptionAttack() == 1, "real sweep is pending before remote takeover");
            // A sweep is pending when the remote session selects the body. The next corruption
            // tick must cancel it and clear the stored target.
            InfectedControl.open(f.p);
            ticks(f, 6);
            InfectedControl.input(f.p, new InfectedNetwork.Input("select", original.toString(), 0, 0, 0));
            f.ck(InfectedControl.controller(body) == f.p, "real remote session takes over original corrupted body");
            CorruptionBody.tick(body);
            f.ck(body.corruptionAttack() == 0 && !body.getPersistentData().contains("lotm_corrupt_sweep_target"),
                "remote takeover cancels autonomous corrupted windup");
            corruptionTicks(f, body, 30);
            f.near(victim.getHealth(), health, "remote corrupted body cannot also perform autonomous sweep");
            InfectedControl.clear(f.p);

            // A healthy Beyonder captured into group 1 and then corrupted after capture. The
            // post-tick event must turn this into a loss: row dead, markers removed, native AI
            // restored, same living entity.
            WildBeyonderEntity later = (WildBeyonderEntity) WildBeyonderContent.TYPE.get().create(f.l, EntitySpawnReason.EVENT);
            f.ck(later != null, "later corruption native factory");
            later.configure("sun", 9, 0, false);
            later.snapTo(f.at.add(10, 0, 10));
            later.setOnGround(true);
            f.ck(f.l.addFreshEntity(later), "uncorrupted original body admitted");
            f.actors.add(later);
            f.area.ensureVisible();
            claim(f, later, 1);
            ticks(f, 1);
            f.ck(BizarroMarionettes.owned(f.p, later) && !later.corrupted(),
                "second original body is healthy when captured");
            UUID laterId = later.getUUID();
            later.becomeCorrupted();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(later));
            f.ck(!BizarroMarionettes.owned(f.p, later)
                && archive(f).find(laterId).dead() && later.isAlive()
                && later.corrupted() && f.l.getEntity(laterId) == later,
                "new post-capture corruption revokes control while preserving the same living native body");
            f.ck(!later.getPersistentData().contains("lotm_infection_bound")
                && !later.getPersistentData().contains("lotm_theatre_owner")
                && !later.getPersistentData().contains("lotm_theatre_corrupted_capture")
                && !later.isNoAi(),
                "new loss clears ownership markers and restores uncontrolled native AI");
            return f.checks;
        }
    }

    /**
     * Runs the seven scenarios in order and sums their check counts. The report is written only if
     * every scenario returns without an exception. Its status and feature flags are fixed
     * literals, and only the check count is computed.
     */
    public static int run(MinecraftServer server) throws Exception {
        int checks = acquisitionAndOrders(server)
            + wormsAndRemote(server)
            + swapsAndEmergency(server)
            + grantedRepertoire(server)
            + capacityAndBounds(server)
            + rankedBudgetAndRejoin(server)
            + corruptedNativeSweep(server);
        JsonObject report = new JsonObject();
        report.addProperty("status", "PASS");
        report.addProperty("checks", checks);
        report.addProperty("originalBodiesAndItems", true);
        report.addProperty("nativeProjectileAndDamage", true);
        report.addProperty("persistentFiniteWorms", true);
        report.addProperty("remoteInputAndCameraPacket", true);
        report.addProperty("loadedGroupAIBudget", true);
        report.addProperty("rankedOriginalCastBudget", true);
        report.addProperty("dormantRankedAttackSuppression", true);
        report.addProperty("corruptedOriginalSweep", true);
        report.addProperty("nativeNBTRejoinAndRelease", true);
        report.addProperty("pvpAssertions", 4);
        report.addProperty("claimPermissionHook", true);
        report.addProperty("clientVisuals", false);
        report.addProperty("connectedMultiplayer", false);
        report.addProperty("thirdPartyClaimPlugins", false);
        report.addProperty("longSessionTPS", false);
        // Written relative to the working directory, next to the budget report from
        // capacityAndBounds.
        Path out = Path.of("build-reports/bizarro-s4/native-server.json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
        return checks;
    }

    /**
     * Blocks instantiation; every member is static.
     */
    private BizarroMarionettesSmoke() {}
}
