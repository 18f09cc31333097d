/*
 * Runs an end-to-end server check of revamp_error_interceptar, revamp_error_funcao and
 * revamp_error_intencao against real entities. It posts native tick and impact events on the
 * NeoForge bus and reads results from motion, attributes, persistent data and the ErrorSeizure
 * snapshot. One SeaFixture, the zombie owner and the ally probe are shared by every scenario, so
 * order matters. Each scenario starts with ready(...), and whatever it leaves behind (arrows,
 * walls, the deny-all permission, pvp flags) is removed before the next. On success it writes a
 * PASS report and returns f.checks, and try-with-resources closes the fixture even when a step
 * throws.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.BeyonderActors;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import br.com.dalnoren.world.beyonder.WildBeyonderPowers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class ErrorSeizureSmoke {
    private ErrorSeizureSmoke() {
    }

    /**
     * Saves the admin error state at sequence s for f.p and runs one RevampRuntime.tick before
     * binding id. Every scenario calls this first, so one scenario's sequence and binding do not
     * carry into the next.
     */
    private static void ready(SeaFixture f, int s, String id) {
        f.ready(s, "");
        PlayerService.save(f.p, CharacterState.adminSequence("error", s));
        RevampRuntime.tick(f.p);
        f.bind(id);
    }

    /**
     * ErrorSeizure.snapshot fills a fresh root object, and only its errorSeizure child is
     * returned. The checks read its held and intention fields.
     */
    private static JsonObject snapshot(SeaFixture f) {
        JsonObject root = new JsonObject();
        ErrorSeizure.snapshot(f.p, root);
        return root.getAsJsonObject("errorSeizure");
    }

    /**
     * Spawns a real arrow owned by owner at f.at shifted distance blocks along +z, at f.p's eye
     * height. The z velocity of -2.2 sends it back toward f.at, so it is incoming. Pickup starts
     * as ALLOWED so the checks can see it switch to DISALLOWED while held and come back
     * afterwards.
     */
    private static AbstractArrow arrow(SeaFixture f, LivingEntity owner, double distance) {
        Arrow arrow = new Arrow(f.l, f.at.x, f.p.getEyeY(), f.at.z + distance, new ItemStack(Items.ARROW),
                new ItemStack(Items.BOW));
        arrow.setOwner(owner);
        arrow.setDeltaMovement(0, 0, -2.2);
        arrow.pickup = AbstractArrow.Pickup.ALLOWED;
        f.l.addFreshEntity(arrow);
        f.actors.add(arrow);
        return arrow;
    }

    /**
     * Posts the native pre-tick event without ticking the entity. isCanceled() on the returned
     * event is how every scenario tells whether a listener took the entity over.
     */
    private static EntityTickEvent.Pre pre(Entity entity) {
        EntityTickEvent.Pre event = new EntityTickEvent.Pre(entity);
        NeoForge.EVENT_BUS.post(event);
        return event;
    }

    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 18560)) {
            ready(f, 6, "revamp_error_interceptar");
            Zombie owner = f.zombie(0, 10);
            AbstractArrow arrow = arrow(f, owner, 3);
            UUID uuid = arrow.getUUID();
            var originalPickup = arrow.pickup;
            double start = f.sp();
            f.aim(arrow.position());
            f.cast();
            // The guard must cost exactly 7.5 SP, measured against the value read before the cast.
            f.near(f.sp(), start - 7.5, "arrow guard exact 7.5 SP");
            f.ck(ErrorSeizure.busy(f.p), "0.5 second guard is a real preparation");

            f.p.snapTo(f.p.position().add(0.15, 0, 0));
            f.ck(pre(arrow).isCanceled(), "interception happens before native arrow collision");
            // The held arrow must keep its UUID and owner, have zero motion, have gravity and
            // physics off, and have pickup switched to DISALLOWED.
            f.ck(arrow.getUUID().equals(uuid) && arrow.pickup == AbstractArrow.Pickup.DISALLOWED
                            && arrow.isNoGravity() && arrow.isNoPhysics() && arrow.getOwner() == owner
                            && arrow.getDeltaMovement().lengthSqr() == 0,
                    "same real arrow frozen without player-touch pickup or client gravity");
            f.ck(snapshot(f).get("held").getAsString().equals(uuid.toString()) && !ErrorSeizure.busy(f.p),
                    "held arrow is one free-release token, not another channel");
            f.ck(f.p.getInventory().isEmpty(), "capture invents no arrow item");

            // Yaw 90 faces negative x (look x = -sin 90° = -1), so a throw along the current aim
            // must give x motion below -0.4. Total speed must stay at about 2.5 or less.
            f.p.setYRot(90);
            start = f.sp();
            f.aux();
            f.near(f.sp(), start, "G throw is free during cooldown");
            f.ck(arrow.getUUID().equals(uuid) && arrow.getOwner() == f.p && arrow.getDeltaMovement().x < -0.4
                            && arrow.getDeltaMovement().length() <= 2.51,
                    "same arrow launches along current aim with bounded speed");
            f.ck(arrow.pickup == originalPickup && !arrow.isNoGravity() && !arrow.isNoPhysics(),
                    "throw restores original pickup and native physics flags");
            // An impact on f.p posted right after the throw must be cancelled, so the released
            // arrow cannot hit whoever threw it.
            ProjectileImpactEvent selfImpact =
                    new ProjectileImpactEvent(arrow, new EntityHitResult(f.p));
            NeoForge.EVENT_BUS.post(selfImpact);
            f.ck(selfImpact.isCanceled(),
                    "short grace prevents the just-released arrow hitting its holder");

            // The target sits 4 blocks along -x, the throw direction. Base damage 100 with crits
            // off makes a cap visible: the loss must be above zero but at most 12 HP.
            Zombie target = f.zombie(-4, 0);
            arrow.setBaseDamage(100);
            arrow.setCritArrow(false);
            float before = target.getHealth();
            // Runs at most 6 ticks and stops once the target loses health or the arrow is removed.
            // tick() runs only when the pre-tick event is not cancelled, matching native order.
            for (int tick = 0; tick < 6 && target.getHealth() == before && !arrow.isRemoved(); tick++) {
                if (!pre(arrow).isCanceled()) arrow.tick();
            }
            f.ck(target.getHealth() < before && before - target.getHealth() <= 12.01,
                    "real native arrow collision caps redirected damage at twelve HP");

            ready(f, 6, "revamp_error_interceptar");
            arrow.discard();
            AbstractArrow timeout = arrow(f, owner, 3);
            f.aim(timeout.position());
            f.cast();
            // One pre-tick captures the arrow. 41 ticks is one past 40, just over two seconds at
            // 20 ticks per second. After that the lotm_error_arrow marker must be gone, the zombie
            // must be the owner again, and speed must be under 0.5.
            pre(timeout);
            f.ticks(41);
            f.ck(!timeout.getPersistentData().contains("lotm_error_arrow")
                            && timeout.getOwner() == owner && timeout.getDeltaMovement().length() < .5,
                    "timeout restores a slowly released original arrow");

            ready(f, 6, "revamp_error_interceptar");
            timeout.discard();
            AbstractArrow persisted = arrow(f, owner, 3);
            Vec3 original = persisted.getDeltaMovement();
            f.aim(persisted.position());
            f.cast();
            pre(persisted);
            // The held arrow goes through a native save and a load into a new Arrow. Discarding
            // the original and clearing the runtime leaves nothing held in memory. The loaded copy
            // alone must then tick normally and restore its pre-capture motion to within 0.0001,
            // along with ALLOWED pickup and physics.
            TagValueOutput output =
                    TagValueOutput.createWithContext(ProblemReporter.DISCARDING, f.l.registryAccess());
            f.ck(persisted.save(output), "held arrow native save");
            ValueInput input =
                    TagValueInput.create(ProblemReporter.DISCARDING, f.l.registryAccess(), output.buildResult());
            Arrow loaded = EntityTypes.ARROW.create(f.l, EntitySpawnReason.EVENT);
            loaded.load(input);
            f.actors.add(loaded);
            persisted.discard();
            RevampRuntime.clear(f.p);
            f.ck(!pre(loaded).isCanceled(), "saved orphan resumes native ticking");
            f.ck(!loaded.getPersistentData().contains("lotm_error_arrow")
                            && loaded.getDeltaMovement().distanceTo(original) < .0001
                            && loaded.pickup == AbstractArrow.Pickup.ALLOWED
                            && !loaded.isNoGravity() && !loaded.isNoPhysics(),
                    "native NBT orphan restores original motion, pickup and physics");

            ready(f, 6, "revamp_error_interceptar");
            AbstractArrow own = arrow(f, owner, 3);
            // A velocity of +2 in z carries this arrow away from f.at, so it is outgoing and must
            // not be seized.
            own.setDeltaMovement(0, 0, 2.0);
            f.aim(own.position());
            f.cast();
            f.ck(!pre(own).isCanceled(), "outgoing arrow is not mistaken for incoming attack");
            own.discard();

            ready(f, 6, "revamp_error_interceptar");
            AbstractArrow blocked = arrow(f, owner, 4);
            f.aim(blocked.position());
            // The wall stands at f.base plus 2 in z while the arrow starts 4 blocks out. It is
            // removed and the runtime cleared afterwards, so later scenarios are not blocked.
            f.wall(f.base.offset(0, 0, 2), true);
            f.cast();
            f.ck(!pre(blocked).isCanceled(), "guard cannot seize through a physical wall");
            f.wall(f.base.offset(0, 0, 2), false);
            RevampRuntime.clear(f.p);
            blocked.discard();

            ready(f, 6, "revamp_error_interceptar");
            // The probe is added as a player 9 blocks along +z and is reused later as a PvP
            // target. Here it owns the arrow, which must not be seized.
            SeaFixture.Probe ally = new SeaFixture.Probe(f.l, "SeizureAlly");
            f.actors.add(ally);
            ally.snapTo(f.at.add(0, 0, 9));
            f.l.addNewPlayer(ally);
            f.area.ensureVisible();
            AbstractArrow friendly = arrow(f, ally, 3);
            f.aim(friendly.position());
            f.cast();
            f.ck(!pre(friendly).isCanceled(), "PvP-disabled friendly arrow cannot be seized");
            friendly.discard();
            RevampRuntime.clear(f.p);

            ready(f, 5, "revamp_error_funcao");
            owner.snapTo(f.at.add(0, 0, 3));
            // The intention scenario later gives the target a future lotm_custody_immunity time,
            // so each theft scenario removes the tag first. A z motion of 0.2 makes the zombie a
            // moving source; a zero-motion source is refused further down.
            owner.getPersistentData().remove("lotm_custody_immunity");
            owner.setDeltaMovement(0, 0, .2);
            f.area.ensureVisible();
            f.aim(owner.getEyePosition());
            // Base speeds are read before the cast so the lease can be checked as ratios. For
            // example, if walkSpeed were 0.1, f.p should read 0.125 (×1.25), and the zombie should
            // read 0.75 of its own value.
            double weakenedSpeed = owner.getAttributeValue(Attributes.MOVEMENT_SPEED);
            double walkSpeed = f.p.getAttributeValue(Attributes.MOVEMENT_SPEED);
            float ownerHealth = owner.getHealth();
            float stopperHealth = f.p.getHealth();
            start = f.sp();
            f.cast();
            f.p.snapTo(f.p.position().add(0.1, 0, 0));
            // After 8 ticks the cost must be exactly 16 SP, both modifiers must be in place, and
            // neither side's health may have changed.
            f.ticks(8);
            f.near(f.sp(), start - 16.0, "stride exact 16 SP");
            f.near(owner.getAttributeValue(Attributes.MOVEMENT_SPEED), weakenedSpeed * .75,
                    "real source movement is reduced");
            f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), walkSpeed * 1.25,
                    "same transaction grants thief movement");
            f.near(owner.getHealth(), ownerHealth, "stride does not drain HP");
            f.near(f.p.getHealth(), stopperHealth, "stride does not heal");
            // 40 more ticks (48 in all) must end the source modifier while f.p keeps its bonus. 41
            // after that (89 in all) must bring f.p back to base speed.
            f.ticks(40);
            f.near(owner.getAttributeValue(Attributes.MOVEMENT_SPEED), weakenedSpeed,
                    "source modifier ends after two seconds");
            f.ck(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED) > walkSpeed,
                    "thief retains the bounded extra two seconds");
            f.ticks(41);
            f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), walkSpeed,
                    "thief modifier expires without changing base stats");

            ready(f, 5, "revamp_error_funcao");
            owner.snapTo(f.at.add(0, 0, 3));
            owner.getPersistentData().remove("lotm_custody_immunity");
            owner.setDeltaMovement(Vec3.ZERO);
            f.aim(owner.getEyePosition());
            // A motionless zombie must be refused with no SP spent. With z motion 0.2 the same
            // cast goes through, and f.aux() eight ticks later must put both speeds back.
            start = f.sp();
            f.cast();
            f.near(f.sp(), start, "idle source refused before payment");
            owner.setDeltaMovement(0, 0, .2);
            f.cast();
            f.ticks(8);
            f.aux();
            f.near(owner.getAttributeValue(Attributes.MOVEMENT_SPEED), weakenedSpeed,
                    "G returns source lease early");
            f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), walkSpeed,
                    "G removes only thief's own modifier");

            ready(f, 5, "revamp_error_funcao");
            owner.snapTo(f.at.add(0, 0, 3));
            owner.getPersistentData().remove("lotm_custody_immunity");
            owner.setDeltaMovement(0, 0, .2);
            f.aim(owner.getEyePosition());
            f.cast();
            f.ticks(8);
            // RevampRuntime.clear alone must undo both modifiers, without f.aux() or waiting out
            // the lease.
            RevampRuntime.clear(f.p);
            f.near(owner.getAttributeValue(Attributes.MOVEMENT_SPEED), weakenedSpeed,
                    "lifecycle clear returns target modifier");
            f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), walkSpeed,
                    "lifecycle clear returns caster modifier");

            // With no item in use there is nothing to take and no SP is spent. Starting a native
            // bow draw gives the cast an action to interrupt, recorded as the intention draw.
            ready(f, 5, "revamp_error_intencao");
            owner.snapTo(f.at.add(0, 0, 3));
            owner.getPersistentData().remove("lotm_custody_immunity");
            f.aim(owner.getEyePosition());
            start = f.sp();
            f.cast();
            f.near(f.sp(), start, "no imaginary thoughts are stolen from idle mobs");
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
            owner.startUsingItem(InteractionHand.MAIN_HAND);
            f.ck(owner.isUsingItem(), "native bow draw started");
            f.cast();
            f.ticks(3);
            f.near(f.sp(), start - 16.0, "intention exact 16 SP");
            f.ck(!owner.isUsingItem() && snapshot(f).get("intention").getAsString().equals("draw"),
                    "actual bow action interrupted and one bodily obligation received");
            ownerHealth = owner.getHealth();
            // f.aux() must empty the intention, leave health unchanged and set the zombie's
            // lotm_custody_immunity to a time later than the current game time.
            f.aux();
            f.ck(snapshot(f).get("intention").getAsString().isEmpty(),
                    "G performs obligation without copying bow shot");
            f.near(owner.getHealth(), ownerHealth, "performed gesture causes no invented damage");
            f.ck(owner.getPersistentData().getLongOr("lotm_custody_immunity", 0L) > f.clock.getGameTime(),
                    "target receives shared physical theft resistance");

            ready(f, 5, "revamp_error_intencao");
            owner.snapTo(f.at.add(0, 0, 3));
            owner.getPersistentData().remove("lotm_custody_immunity");
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
            owner.startUsingItem(InteractionHand.MAIN_HAND);
            f.aim(owner.getEyePosition());
            f.cast();
            // The bow draw that existed at cast time is swapped for a crossbow use before any
            // tick. The new use must continue, and no intention may be recorded.
            owner.stopUsingItem();
            owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CROSSBOW));
            owner.startUsingItem(InteractionHand.MAIN_HAND);
            f.ticks(3);
            f.ck(owner.isUsingItem() && snapshot(f).get("intention").getAsString().isEmpty(),
                    "replaced action is not mistaken for the original intention");
            owner.stopUsingItem();

            ready(f, 5, "revamp_error_intencao");
            WildBeyonderEntity wild = WildBeyonderContent.TYPE
                    .get().create(f.l, EntitySpawnReason.EVENT);
            wild.configure("red_priest", 7, 0, false);
            wild.snapTo(f.at.add(0, 0, 4));
            f.l.addFreshEntity(wild);
            f.actors.add(wild);
            f.area.ensureVisible();
            BeyonderActors.provoke(wild, f.p);
            // The NPC is provoked against f.p first. Game time is then advanced by hand and
            // WildBeyonderPowers.tick called directly, for up to 80 steps, until a
            // lotm_wild_power_cast entry appears.
            for (int tick = 0; tick < 80 && wild.getPersistentData()
                    .getStringOr("lotm_wild_power_cast", "").isEmpty(); tick++) {
                f.clock.setGameTime(f.clock.getGameTime() + 1);
                WildBeyonderPowers.tick(wild);
            }
            f.ck(!wild.getPersistentData().getStringOr("lotm_wild_power_cast", "").isEmpty(),
                    "actual autonomous NPC starts a supported windup");
            f.aim(wild.getEyePosition());
            // The cast must clear that entry and zero castTicks. 21 further ticks, just over one
            // second, must leave the intention empty without f.aux().
            f.cast();
            f.ticks(3);
            f.ck(wild.getPersistentData().getStringOr("lotm_wild_power_cast", "").isEmpty()
                            && wild.castTicks() == 0,
                    "real announced NPC skill is interrupted through native controller");
            f.ticks(21);
            f.ck(snapshot(f).get("intention").getAsString().isEmpty(),
                    "unperformed intention automatically completes after one second");

            ready(f, 5, "revamp_error_funcao");
            ally.snapTo(f.at.add(0, 0, 3));
            // Sprinting keeps the ally moving, so a refusal here is not down to an idle source; no
            // SP may be spent.
            ally.setSprinting(true);
            f.aim(ally.getEyePosition());
            start = f.sp();
            f.cast();
            f.near(f.sp(), start, "friendly PvP target is refused before payment");

            ready(f, 5, "revamp_error_intencao");
            // Both pvp flags are set, and the ally gets sun sequence 9 and starts a hymn that the
            // cast must stop. Both flags are reset afterwards for the steps that follow.
            f.p.pvp = true;
            ally.pvp = true;
            ally.snapTo(f.at.add(0, 0, 3));
            ally.getPersistentData().remove("lotm_custody_immunity");
            PlayerService.save(ally, CharacterState.adminSequence("sun", 9));
            RevampRuntime.clear(ally);
            RevampRuntime.cast(ally, "revamp_sol_hino");
            f.ck(RevampRuntime.busy(ally) && !SkillActions.preparing(ally).isEmpty(),
                    "native fake player starts an identifiable hymn preparation");
            f.aim(ally.getEyePosition());
            f.cast();
            f.ticks(3);
            f.ck(!RevampRuntime.busy(ally),
                    "actual preparing player interrupted without acquiring its power");
            RevampRuntime.clear(ally);
            f.p.pvp = false;
            ally.pvp = false;

            ready(f, 5, "revamp_error_intencao");
            f.aim(wild.getEyePosition());
            // A deny-all use permission must stop the cast before any SP is spent. The allow-all
            // predicate is set again straight after, because this setting lives in WorldService
            // rather than in the fixture.
            WorldService.setUsePermission((player, point) -> false);
            start = f.sp();
            f.cast();
            f.near(f.sp(), start, "denied claim never spends spirituality");
            WorldService.setUsePermission((player, point) -> true);

            f.ck(RevampModules.ids().size() >= 189,
                    "three ready modules added only after executable dispatch integration");
            // Only checks comes from the run; every other report field is a fixed literal. Parent
            // directories are created before the file is written.
            JsonObject proof = new JsonObject();
            proof.addProperty("status", "PASS");
            proof.addProperty("checks", f.checks);
            proof.addProperty("modules", 3);
            proof.addProperty("nativeArrowSaveAndCustody", true);
            proof.addProperty("realMovementLease", true);
            proof.addProperty("nativeNpcAndBowInterruption", true);
            proof.addProperty("clientOpened", false);
            Path out = Path.of("build-reports/0610/error-seizure-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out,
                    new GsonBuilder().setPrettyPrinting().create().toJson(proof));
            return f.checks;
        }
    }
}
