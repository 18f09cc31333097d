/*
 * Runs an end-to-end server check of four flesh abilities. run builds one SeaFixture, checks that
 * the abilities unlock only at the right pathway and rank, then steps through reserve,
 * regeneration, form, bolt and tissue scenarios in a fixed order. Each scenario restarts from
 * ready and reads results back through data, FleshArts.reserve and native attributes. Every
 * scenario shares the same fixture, world and f.p, so blocks, use permission and tags changed for
 * one case are reverted before the next. Reaching the end writes a pretty-printed JSON PASS report
 * and returns the fixture's check count.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.PowerForms;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * Server-side smoke test for the four Hanged Man Sequence 6 flesh executors, using real entities,
 * projectiles, inventories, native damage/death and persistent tags, and writing a JSON report.
 */
public final class FleshArtsSmoke {
    private FleshArtsSmoke() {}

    /**
     * Resets f.p to a standing Hanged Man Sequence 6 state and binds the given ability. The flesh
     * epoch tag is removed before the state is saved, and RevampRuntime.tick then runs once so the
     * runtime sees the new state before bind. This lets a later scenario, such as the Sun 9 save
     * near the end, count as a real progression change.
     */
    static void ready(SeaFixture f, String ability) {
        f.ready(6, "");
        f.p.setPose(Pose.STANDING);
        f.p.getPersistentData().remove("lotm_flesh_epoch");
        PlayerService.save(f.p, CharacterState.adminSequence("hanged_man", 6));
        RevampRuntime.tick(f.p);
        f.bind(ability);
    }

    /**
     * FleshArts.snapshot fills a fresh object, and only its "fleshArts" child is returned. Checks
     * read fields such as healing, projectiles, bindings, tissue and form from it, so a snapshot
     * without that child would make those reads fail.
     */
    static JsonObject data(SeaFixture f) {
        JsonObject object = new JsonObject();
        FleshArts.snapshot(f.p, object);
        return object.getAsJsonObject("fleshArts");
    }

    /**
     * Supplies biological matter the way gameplay does: a real cow is killed by a playerAttack
     * damage source attributed to f.p, and the reserve grows through the native death path. The AI
     * is disabled and the cow sits 2 blocks along +x so it cannot wander off first. 10,000 damage
     * is far above a cow's health, so one hit always kills it.
     */
    static void meat(SeaFixture f) throws Exception {
        Cow cow = (Cow) EntityTypes.COW.create(f.l, EntitySpawnReason.EVENT);
        f.ck(cow != null, "real biological creature");
        cow.setNoAi(true);
        cow.snapTo(f.at.add(2.0, 0.0, 0.0));
        f.l.addFreshEntity(cow);
        // Registering the cow with f.actors keeps it reachable: the duplicate-death test reads the
        // most recently added actor back from this list.
        f.actors.add(cow);
        f.area.ensureVisible();
        cow.hurtServer(f.l, f.l.damageSources().playerAttack(f.p), 10_000.0f);
        f.ck(!cow.isAlive(), "real native damage causes eligible death");
    }

    /**
     * Finds the flesh projectile by its "lotm_flesh_visual" persistent tag among live Snowballs
     * within 24 blocks of f.p's box. Requiring exactly one match makes a doubled launch, or a
     * leftover shot from an earlier scenario, fail here instead of corrupting the impact checks.
     */
    static Snowball bolt(SeaFixture f) {
        List<Snowball> shots = f.l.getEntitiesOfClass(
                Snowball.class, f.p.getBoundingBox().inflate(24.0),
                entity -> entity.isAlive()
                        && entity.getPersistentData().getBooleanOr("lotm_flesh_visual", false));
        f.ck(shots.size() == 1, "one physical organic projectile");
        return shots.getFirst();
    }

    /**
     * Puts a reused target back at an offset from f.at and clears the "lotm_flesh_resist" tag, so
     * an earlier hit cannot change how this one lands. Velocity is zeroed so the target stays
     * where placed, and aiming at its eyes gives the next cast a straight line to it.
     */
    static void fresh(SeaFixture f, LivingEntity entity, double x, double z) {
        entity.snapTo(f.at.add(x, 0.0, z));
        f.fresh(entity);
        entity.getPersistentData().remove("lotm_flesh_resist");
        entity.setDeltaMovement(Vec3.ZERO);
        f.area.ensureVisible();
        f.aim(entity.getEyePosition());
    }

    /**
     * The number passed to SeaFixture is kept as written; try-with-resources closes the fixture
     * even when a check throws midway.
     */
    public static int run(MinecraftServer server) throws Exception {
        try (SeaFixture f = new SeaFixture(server, 19_648)) {
            // Each executor must unlock at Hanged Man 6 and stay locked at Hanged Man 7 and at
            // Mother 5. So neither a lower rank on the same pathway nor a higher rank on another
            // pathway qualifies.
            f.ck(FleshArts.ids().size() == 4, "four independent Sequence 6 executors");
            for (String id : FleshArts.ids()) {
                f.ck(RevampModules.acquired(CharacterState.adminSequence("hanged_man", 6), id),
                        "own rank unlocks " + id);
                f.ck(!RevampModules.acquired(CharacterState.adminSequence("hanged_man", 7), id)
                                && !RevampModules.acquired(
                                CharacterState.adminSequence("mother", 5), id),
                        "Pathway/rank boundary " + id);
            }

            // --- Biological reserve ------------------------------------------------------------
            ready(f, "revamp_hanged_man_reserva");
            // Acquiring the ability must not give matter: the reserve starts at 0 and only kills
            // fill it.
            f.near(FleshArts.reserve(f.p), 0.0, "empty reserve cannot be invented by acquisition");
            double sp = f.sp();
            // Missing health keeps the cast from being refused for full health, so the refusal
            // seen next can only come from the empty reserve.
            f.p.setHealth(f.p.getMaxHealth() - 10.0f);
            f.cast();
            f.ck(!FleshArts.busy(f.p), "empty reserve rejected before preparation");
            f.near(f.sp(), sp, "no charge for missing biological matter");

            meat(f);
            // One portion is stored as 4.0, so the later totals read in portions: 12.0 is three,
            // 8.0 is two, 3.0 is three quarters.
            f.near(FleshArts.reserve(f.p), 4.0, "native animal kill gives one portion");
            // Posting the death event again for the same corpse must not add another portion.
            LivingEntity killed = (LivingEntity) f.actors.getLast();
            // Reposts the death event for the cow just killed; the total must stay at 4.0, so
            // repeat events for the same corpse add nothing.
            NeoForge.EVENT_BUS.post(
                    new LivingDeathEvent(killed, f.l.damageSources().playerAttack(f.p)));
            f.near(FleshArts.reserve(f.p), 4.0, "same corpse cannot be processed twice");
            meat(f);
            meat(f);
            meat(f);
            // Four kills would give 16.0 without a cap; 12.0 shows the reserve stops at three
            // portions of 4.0.
            f.near(FleshArts.reserve(f.p), 12.0, "reserve capped at three portions");

            Zombie undead = f.zombie(0.0, 3.0);
            undead.hurtServer(
                    f.l, f.l.damageSources().playerAttack(f.p), 10_000.0f);
            f.near(FleshArts.reserve(f.p), 12.0, "undead cannot supply biological reserve");
            // RevampRuntime.clear drops transient runtime state, yet the reserve still reads 12.0,
            // so the stored matter outlives the runtime.
            RevampRuntime.clear(f.p);
            f.near(FleshArts.reserve(f.p), 12.0, "runtime eviction does not refill or lose stored matter");

            // --- Regeneration: preparation, healing pulses and interruption -----------------------
            f.bind("revamp_hanged_man_reserva");
            f.p.setHealth(f.p.getMaxHealth() - 10.0f);
            float hp = f.p.getHealth();
            sp = f.sp();
            f.cast();
            // A 0.1 block step and a turn to yaw 160 during preparation must not cancel it.
            f.p.snapTo(f.p.position().add(0.1, 0.0, 0.0));
            f.p.setYRot(160.0f);
            f.ticks(12);
            f.ck(data(f).get("healing").getAsBoolean(),
                    "walking and turning preserve treatment preparation");
            // Worked trace: 12.0 of reserve and 10 SP before the cast become 8.0 and SP minus 10
            // after 12 ticks, so payment happens once, at the end of preparation.
            f.near(f.sp(), sp - 10.0, "regeneration exact origin-rank cost");
            f.near(FleshArts.reserve(f.p), 8.0, "one treatment spends one real portion");
            f.ticks(80);
            // 80 ticks is four seconds, and the check expects exactly +8 HP: eight pulses of 1 HP
            // each, with none lost or doubled. Health was set 10 below max, so no healing is cut
            // off by the cap.
            f.near(f.p.getHealth(), hp + 8.0f, "eight actual native healing pulses, no heal credit tokens");
            f.ck(!data(f).get("healing").getAsBoolean(), "treatment completes after four seconds");
            // A cooldown of at least 360 ticks must already be running at the moment treatment
            // ends.
            f.ck(PlayerService.state(f.p).cooldownRemaining(
                            "revamp_hanged_man_reserva", f.clock.getGameTime()) >= 360L,
                    "recovery begins after treatment");

            ready(f, "revamp_hanged_man_reserva");
            meat(f);
            // A 12 HP deficit leaves room for healing, so the damage test below is not masked by
            // full health.
            f.p.setHealth(f.p.getMaxHealth() - 12.0f);
            f.cast();
            f.ticks(22);
            hp = f.p.getHealth();
            // After 22 ticks treatment has started, and a 1.0 generic hit must stop it. The health
            // reading taken just before the hit is the baseline for that hit.
            f.p.hurtServer(f.l, f.l.damageSources().generic(), 1.0f);
            f.ck(!data(f).get("healing").getAsBoolean(), "actual damage interrupts treatment");
            f.ck(SkillFeedback.lastForSmoke(f.p).phase().equals("cancel"),
                    "interrupted treatment reports cancellation, not a fake completed healing");
            float after = f.p.getHealth();
            f.ticks(80);
            // The health reading after the hit must stay the same for 80 more ticks, so no pulse
            // left over from the cancelled treatment still fires.
            f.near(f.p.getHealth(), after, "interrupted future pulses cannot keep healing");
            // The single portion from the one meat kill stays spent even though treatment was cut
            // short.
            f.near(FleshArts.reserve(f.p), 0.0, "interrupted treatment never refunds biological matter");

            // Losing use permission before commit must not charge or consume reserve.
            ready(f, "revamp_hanged_man_reserva");
            meat(f);
            f.p.setHealth(f.p.getMaxHealth() - 1.0f);
            f.cast(); // authorized preparation, then permission is removed
            // Permission is revoked after the cast was accepted, so the test reaches the later
            // commit step. It is restored below, or every later scenario would fail its use check.
            WorldService.setUsePermission((p, b) -> false);
            sp = f.sp();
            f.ticks(12);
            f.near(f.sp(), sp, "permission lost before commit does not charge");
            // 4.0 remaining equals the one portion added just before, so nothing was taken.
            f.near(FleshArts.reserve(f.p), 4.0, "permission lost before commit does not consume reserve");
            WorldService.setUsePermission((p, b) -> true);

            // --- Form: reach, armor, inventory, dimensions and recovery ------------------------------
            ready(f, "revamp_hanged_man_carne");
            // These three base readings are later baselines: reach for the reach checks here and
            // the cleanup checks at the end, armor and speed for the plate checks.
            double reach = f.p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
            double armor = f.p.getAttributeValue(Attributes.ARMOR);
            double speed = f.p.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // Three diamonds placed before the transform let the check below show that the form
            // keeps using the same inventory.
            f.p.getInventory().add(new ItemStack(Items.DIAMOND, 3));
            hp = f.p.getHealth();
            sp = f.sp();
            f.cast();
            f.ticks(12);
            // The form adds exactly +2.0 to entity interaction range, the attribute that sets
            // attack reach.
            f.near(f.p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach + 2.0,
                    "extended arm changes actual native attack reach");
            f.near(f.sp(), sp - 10.0, "form exact cost");
            f.near(f.p.getHealth(), hp, "body mass does not create new health");
            f.near(f.p.getInventory().countItem(Items.DIAMOND), 3.0, "same real inventory");
            // A second cast while the form is active exits it with no SP charge. Reach must go
            // back to the first reading, so only the form's own modifier is removed.
            f.cast();
            f.near(f.p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach,
                    "free exit restores only own reach modifier");
            f.ck(PlayerService.state(f.p).cooldownRemaining(
                            "revamp_hanged_man_carne", f.clock.getGameTime()) >= 160L,
                    "form recovery begins on reformation");

            ready(f, "revamp_hanged_man_carne");
            // aux before the cast selects the organic plate variant, which adds +6 armor and
            // multiplies movement speed by 0.9.
            f.aux(); // organic plate
            f.cast();
            f.ticks(12);
            f.near(f.p.getAttributeValue(Attributes.ARMOR), armor + 6.0,
                    "organic plate grants real armor");
            f.near(f.p.getAttributeValue(Attributes.MOVEMENT_SPEED), speed * 0.9,
                    "organic plate has declared weight");
            // A 6.0 mob hit must cost some health but less than 6, so the plate's armor reduces
            // the damage without blocking all of it.
            f.p.hurtServer(
                    f.l, f.l.damageSources().mobAttack(f.zombie(2.0, 2.0)), 6.0f);
            f.ck(f.p.getHealth() < f.p.getMaxHealth()
                            && f.p.getHealth() > f.p.getMaxHealth() - 6.0f,
                    "native physical damage uses plate armor, not invulnerability");
            // Calling aux again while plated must bring armor back to the first reading.
            f.aux();
            f.near(f.p.getAttributeValue(Attributes.ARMOR), armor,
                    "plate cleanup restores armor baseline");

            ready(f, "revamp_hanged_man_carne");
            f.aux(); // organic plate
            // A second aux moves the selection on to the compact body. The checks expect height
            // 0.85, eye 0.6 and width 0.6, the normal human width, against a human height of 1.8.
            f.aux(); // compact body
            f.cast();
            f.ticks(12);
            f.near(f.p.getBbHeight(), 0.85, "compact body has real native short collision");
            f.near(f.p.getEyeHeight(), 0.6, "native eye position matches compact body");
            f.near(f.p.getBbWidth(), 0.6, "body does not gain wall penetration width");
            f.ck(!f.p.isSpectator() && !f.p.isInvisible()
                            && PowerForms.remaining(f.p.getUUID()) > 0L,
                    "compact form is expiring visible anatomy, never spectator");

            // The compact body fits under a one-block ceiling; exiting there must return the
            // caster to the last verified human space instead of expanding inside the tunnel.
            Vec3 entrance = f.p.position();
            // Stone placed one block above the floor, two blocks along +z, makes a one-block gap.
            // 0.85 fits in it and 1.8 does not.
            Vec3 tunnel = f.at.add(0.0, 0.0, 2.0);
            f.l.setBlock(
                    f.base.offset(0, 1, 2),
                    net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),
                    2);
            f.p.snapTo(tunnel);
            // One tick lets the fixture process the move before collision is checked.
            f.ticks(1);
            f.ck(f.l.noCollision(f.p), "native compact dimensions actually fit below one-block ceiling");
            f.cast(); // exit the form
            f.near(f.p.getBbHeight(), 1.8, "exit restores original human collision");
            // Within 0.1 squared distance of the entrance means f.p was moved back to the last
            // spot where a full human body fit.
            f.ck(f.p.position().distanceToSqr(entrance) < 0.1 && f.l.noCollision(f.p),
                    "unsafe expansion returns to last verified human space");
            // Resets the ceiling block to air so later scenarios along +z see open space.
            f.l.setBlock(
                    f.base.offset(0, 1, 2),
                    net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(),
                    2);
            // After the exit, PowerForms.remaining must read 0 at once, not after a timeout.
            f.ck(PowerForms.remaining(f.p.getUUID()) == 0L, "form packet authority removed immediately");

            // --- Blood Bolt: physical entity, preserved aim, native gravity/armor/protection ------
            ready(f, "revamp_hanged_man_massa");
            meat(f);
            Zombie prey = f.zombie(0.0, 4.0);
            // The aim at the prey along +z sets the launch direction, and the turn to yaw 180
            // after the cast must not change it.
            f.aim(prey.getEyePosition());
            sp = f.sp();
            f.cast();
            f.p.setYRot(180.0f); // turning after the cast must not change the launch direction
            f.ticks(10);
            Snowball shot = bolt(f);
            // Positive z velocity with under 0.1 sideways drift means the shot still heads toward
            // the prey even though the body turned.
            f.ck(shot.getDeltaMovement().z > 0.0
                            && Math.abs(shot.getDeltaMovement().x) < 0.1,
                    "projectile preserves initial aim after caster turns");
            f.near(f.sp(), sp - 7.5, "projectile exact SP cost");
            // 4.0 minus 3.0 is 1.0, a quarter of a portion; SP drops by 7.5.
            f.near(FleshArts.reserve(f.p), 3.0, "one shot spends one quarter portion");
            double beforeY = shot.getDeltaMovement().y;
            // Ticking the shot once by hand must lower its vertical velocity, so it follows native
            // gravity.
            shot.tick();
            f.ck(shot.getDeltaMovement().y < beforeY, "real native gravity curves the shot");
            f.impact(shot, prey, prey.getEyePosition());
            // The zombie target is expected to start at 100 HP, so 94.0 is one 6 HP hit.
            f.near(prey.getHealth(), 94.0, "organic projectile deals actual physical damage");
            f.ck(!shot.isAlive() && data(f).get("projectiles").getAsInt() == 0,
                    "one projectile resolves once, then disappears");
            f.ck(data(f).get("bindings").getAsInt() == 1, "tendon mode binds after a successful hit");
            double walk = prey.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // The tendon binding must lower the prey's real movement speed attribute below 0.2.
            f.ck(walk < 0.2, "tendon affects actual movement attribute");
            // harmful reports the binding to a rank-6 cleanse but not to a rank-7 one, and purge
            // at rank 6 then removes it and its slow.
            f.ck(FleshArts.harmful(prey, 6) && !FleshArts.harmful(prey, 7),
                    "Sun cleansing respects source rank");
            FleshArts.purge(prey, 6);
            f.ck(data(f).get("bindings").getAsInt() == 0, "equal-rank purification releases tissue");
            f.ck(prey.getAttributeValue(Attributes.MOVEMENT_SPEED) > walk,
                    "purification removes actual source slow");

            // Native armor, tendon break and no-penetration edges.
            ready(f, "revamp_hanged_man_massa");
            meat(f);
            fresh(f, prey, 0.0, 4.0);
            // Armor 20 on the prey must leave the hit above 94 and below 100, so armor reduces it
            // without blocking it. Armor is reset right after so later hits take full damage.
            prey.getAttribute(Attributes.ARMOR).setBaseValue(20.0);
            f.cast();
            f.ticks(10);
            shot = bolt(f);
            f.impact(shot, prey, prey.getEyePosition());
            f.ck(prey.getHealth() > 94.0f && prey.getHealth() < 100.0f,
                    "native armor reduces flesh projectile damage");
            prey.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
            f.fresh(prey);
            // After a fresh reset, a 5.0 player hit counts as substantial and must break the
            // binding.
            prey.hurtServer(
                    f.l, f.l.damageSources().playerAttack(f.p), 5.0f);
            f.ck(data(f).get("bindings").getAsInt() == 0, "substantial actual hit breaks tendon");

            ready(f, "revamp_hanged_man_massa");
            meat(f);
            fresh(f, prey, 0.0, 4.0);
            f.cast();
            f.ticks(10);
            shot = bolt(f);
            // A wall block two blocks along +z sits between f.p and the prey four blocks away, so
            // even a forced impact call must not deal damage or bind. The wall is taken down after
            // the checks.
            f.wall(f.base.offset(0, 0, 2), true);
            f.impact(shot, prey, prey.getEyePosition());
            f.near(prey.getHealth(), 100.0, "tampered impact cannot cross native wall collision");
            f.ck(data(f).get("bindings").getAsInt() == 0, "no binding through cover");
            f.wall(f.base.offset(0, 0, 2), false);

            ready(f, "revamp_hanged_man_massa");
            meat(f);
            fresh(f, prey, 0.0, 4.0);
            f.cast();
            f.ticks(10);
            shot = bolt(f);
            // Moving the shot to 17 blocks along +z puts it past its travel budget, and the next
            // tick must remove it.
            shot.setPos(f.at.add(0.0, 1.0, 17.0));
            f.ticks(1);
            f.ck(!shot.isAlive(), "travel budget removes out-of-range projectile");

            // Impact mode: a terrain hit resolves the projectile once and splashes a nearby
            // visible hostile without binding it.
            ready(f, "revamp_hanged_man_massa");
            meat(f);
            // aux selects impact mode, which deals area splash instead of binding.
            f.aux();
            fresh(f, prey, 0.0, 4.0);
            f.cast();
            f.ticks(10);
            shot = bolt(f);
            Vec3 contact = Vec3.atBottomCenterOf(f.base.offset(0, 0, 4));
            // A block hit on the floor block four blocks along +z, near the prey. The event must
            // be cancelled and the shot removed, so the mod handles the impact once, and splash
            // deals 3 HP (100 to 97).
            ProjectileImpactEvent terrain = new ProjectileImpactEvent(
                    shot, new BlockHitResult(
                    contact, Direction.UP, f.base.offset(0, -1, 4), false));
            NeoForge.EVENT_BUS.post(terrain);
            f.ck(terrain.isCanceled() && !shot.isAlive(),
                    "terrain impact resolves actual custom projectile once");
            f.near(prey.getHealth(), 97.0, "terrain splash reaches visible hostile for three actual HP");
            f.ck(data(f).get("bindings").getAsInt() == 0,
                    "impact mode cannot also add tendon control");

            // Direct contact is not duplicated by the area calculation.
            ready(f, "revamp_hanged_man_massa");
            meat(f);
            f.aux();
            fresh(f, prey, 0.0, 4.0);
            f.cast();
            f.ticks(10);
            shot = bolt(f);
            f.impact(shot, prey, prey.getEyePosition());
            // In impact mode a direct hit gives the single 6 HP hit and no extra 3 HP splash;
            // 94.0, not 91.0.
            f.near(prey.getHealth(), 94.0, "direct impact is one six-HP hit, never double splash");

            // Contact on a wall face still reaches the target exposed on that side.
            ready(f, "revamp_hanged_man_massa");
            meat(f);
            f.aux();
            // The prey stands at 2.8, in front of a wall block at z+4. The contact point on the
            // wall's north face at y+0.7 must still splash the prey for 3 HP and not count as
            // buried in the wall.
            fresh(f, prey, 0.0, 2.8);
            f.cast();
            f.ticks(10);
            shot = bolt(f);
            f.wall(f.base.offset(0, 0, 4), true);
            Vec3 side = new Vec3(f.at.x, f.at.y + 0.7, f.base.getZ() + 4);
            NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(
                    shot, new BlockHitResult(side, Direction.NORTH, f.base.offset(0, 0, 4), false)));
            f.near(prey.getHealth(), 97.0,
                    "wall-face splash reaches exposed side without being buried in the wall");
            f.wall(f.base.offset(0, 0, 4), false);

            // Real PvP authority blocks both damage and control.
            ready(f, "revamp_hanged_man_massa");
            meat(f);
            // The Probe joins as a real player so the PvP checks apply. The test expects PvP
            // between players to be disabled, so neither damage nor binding may land.
            SeaFixture.Probe protectedPlayer = new SeaFixture.Probe(f.l, "FleshProtected");
            protectedPlayer.snapTo(f.at.add(0.0, 0.0, 4.0));
            f.l.addNewPlayer(protectedPlayer);
            f.actors.add(protectedPlayer);
            f.area.ensureVisible();
            f.aim(protectedPlayer.getEyePosition());
            hp = protectedPlayer.getHealth();
            f.cast();
            f.ticks(10);
            shot = bolt(f);
            f.impact(shot, protectedPlayer, protectedPlayer.getEyePosition());
            f.near(protectedPlayer.getHealth(), hp, "PvP-disabled player receives no damage");
            f.ck(data(f).get("bindings").getAsInt() == 0, "PvP protection also excludes control");

            // A paid Sun purification cast removes the flesh binding without extra damage.
            ready(f, "revamp_hanged_man_massa");
            meat(f);
            fresh(f, prey, 0.0, 4.0);
            f.cast();
            f.ticks(10);
            shot = bolt(f);
            f.impact(shot, prey, prey.getEyePosition());
            protectedPlayer.snapTo(f.at.add(-2.0, 0.0, 0.0));
            // The same probe is reused as a Sun 6 caster, equal to the rank-6 binding source. It
            // faces the bound prey and casts through the real paid spell path.
            PlayerService.save(protectedPlayer, CharacterState.adminSequence("sun", 6));
            protectedPlayer.lookAt(EntityAnchorArgument.Anchor.EYES, prey.getEyePosition());
            RevampRuntime.cast(protectedPlayer, "revamp_sol_purificacao");
            f.ck(RevampRuntime.busy(protectedPlayer),
                    "actual paid Sun spell recognizes flesh binding");
            // Each of 24 ticks advances the fixture and calls RevampRuntime.tick for the probe,
            // giving the Sun spell time to finish.
            for (int tick = 0; tick < 24; tick++) {
                f.ticks(1);
                RevampRuntime.tick(protectedPlayer);
            }
            f.ck(data(f).get("bindings").getAsInt() == 0,
                    "actual paid Sun purification removes flesh source");
            // The prey kept 94 from the bolt hit, so any damage from the cleanse against the
            // undead zombie would show as a lower value.
            f.near(prey.getHealth(), 94.0,
                    "cleansing tissue does not add accidental undead damage");
            // Clearing the probe's runtime stops the Sun spell from acting in later scenarios.
            RevampRuntime.clear(protectedPlayer);

            // --- Flesh Tissue: connected support and exact proximity damage ------------------------
            ready(f, "revamp_hanged_man_tecido");
            meat(f);
            // The tissue needs solid support at the block below f.base four blocks along +z.
            f.ground(f.base.offset(0, -1, 4));
            sp = f.sp();
            f.cast();
            f.ticks(16);
            // data stores the tissue as an entity id, with -1 meaning none, and the world lookup
            // must return an Interaction entity.
            Entity hand = f.l.getEntity(data(f).get("tissue").getAsInt());
            f.ck(hand instanceof Interaction, "tissue is an actual destructible world interaction");
            f.near(f.sp(), sp - 10.0, "tissue creation exact SP cost");
            // The one portion from meat (4.0) is spent, leaving 0.
            f.near(FleshArts.reserve(f.p), 0.0, "one tissue spends one portion");
            fresh(f, prey, 0.0, 4.5);
            double normal = prey.getAttributeValue(Attributes.MOVEMENT_SPEED);
            f.ticks(5);
            // A target 4.5 blocks away in the guarded passage must move at 0.65 times its normal
            // speed.
            f.near(prey.getAttributeValue(Attributes.MOVEMENT_SPEED), normal * 0.65,
                    "passage guard applies real movement tax");
            sp = f.sp();
            f.ticks(20); // one connected second
            // Upkeep is 0.5 SP per 20 ticks while the tissue is connected.
            f.near(f.sp(), sp - 0.5, "connected tissue upkeep exact per second");
            // A native attack on the Interaction must be cancelled and must destroy the tissue,
            // lifting the slow.
            AttackEntityEvent cut = new AttackEntityEvent(f.p, hand);
            NeoForge.EVENT_BUS.post(cut);
            f.ck(cut.isCanceled() && data(f).get("tissue").getAsInt() == -1,
                    "native attack destroys actual hand");
            f.near(prey.getAttributeValue(Attributes.MOVEMENT_SPEED), normal,
                    "cutting tissue restores affected enemy movement");

            ready(f, "revamp_hanged_man_tecido");
            meat(f);
            // Two aux presses choose the strike variant before the cast. A later aux fires the
            // strike directly for 6 HP and 2.5 SP.
            f.aux();
            f.aux();
            f.ground(f.base.offset(0, -1, 4));
            f.cast();
            f.ticks(16);
            fresh(f, prey, 0.0, 6.0);
            sp = f.sp();
            f.aux();
            f.near(prey.getHealth(), 94.0, "explicit G strike deals real native damage without stare channel");
            f.near(f.sp(), sp - 2.5, "tissue attack exact command cost");
            // A second aux at once must not hit again, so health stays at 94.
            f.aux();
            f.near(prey.getHealth(), 94.0, "command recovery prevents repeated burst spam");
            // Moving f.p 10 blocks along +x, away from the tissue, must destroy it within a tick.
            f.p.snapTo(f.at.add(10.0, 0.0, 0.0));
            f.ticks(1);
            f.ck(data(f).get("tissue").getAsInt() == -1,
                    "leaving physical connection range destroys hand");

            // Purification also reaches the passage guard, respecting source rank.
            ready(f, "revamp_hanged_man_tecido");
            meat(f);
            f.ground(f.base.offset(0, -1, 4));
            f.cast();
            f.ticks(16);
            fresh(f, prey, 0.0, 4.5);
            f.ticks(5);
            f.ck(FleshArts.harmful(prey, 6),
                    "purification can identify physical passage guard influence");
            // A rank-7 purge is weaker than the rank-6 source and leaves the tissue; the rank-6
            // purge removes it and brings back normal speed.
            FleshArts.purge(prey, 7);
            f.ck(data(f).get("tissue").getAsInt() != -1,
                    "weaker purification cannot erase tissue construct");
            FleshArts.purge(prey, 6);
            f.ck(data(f).get("tissue").getAsInt() == -1,
                    "equal-authority cleansing destroys the actual connected guard");
            f.near(prey.getAttributeValue(Attributes.MOVEMENT_SPEED), normal,
                    "cleansing guard restores native movement");

            // The tissue command moves a real item without duplicating or taking it.
            ready(f, "revamp_hanged_man_tecido");
            meat(f);
            f.aux();
            f.ground(f.base.offset(0, -1, 4));
            f.cast();
            f.ticks(16);
            // Three diamonds five blocks along +z, just above the floor, are the target of the
            // pull command.
            ItemEntity carried = new ItemEntity(
                    f.l, f.at.x, f.at.y + 0.2, f.at.z + 5.0, new ItemStack(Items.DIAMOND, 3));
            f.l.addFreshEntity(carried);
            f.actors.add(carried);
            f.area.ensureVisible();
            f.aim(carried.position());
            f.aux();
            f.ticks(1);
            // Negative z velocity means the item is pushed back toward f.at. The stack must stay
            // at 3 and f.p's inventory must show no diamonds, so the pull never moves items
            // straight into it.
            f.ck(carried.getDeltaMovement().z < 0.0,
                    "item command applies native velocity to real item");
            f.near(carried.getItem().getCount(), 3.0, "pull cannot duplicate or split the stack");
            f.near(f.p.getInventory().countItem(Items.DIAMOND), 0.0,
                    "no remote inventory insertion or theft");

            // Entering another transformation ends the flesh form.
            f.cast(); // end tissue
            ready(f, "revamp_hanged_man_carne");
            f.cast(); // enter form
            f.ticks(12);
            // Marking the inherited shadow form as accepted must end the flesh form (form -1) and
            // restore the original reach.
            SkillFeedback.trackAccepted(f.p, "revamp_hanged_man_penumbra");
            f.ck(data(f).get("form").getAsInt() == -1,
                    "entering inherited shadow form restores incompatible flesh anatomy");
            f.near(f.p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach,
                    "other-body transform cannot keep flesh reach");

            // Changing the progression epoch clears the transient anatomy and its visuals.
            ready(f, "revamp_hanged_man_carne");
            f.aux();
            f.aux();
            f.cast();
            f.ticks(12);
            // Saving a Sun 9 state then ticking changes the progression epoch. The compact plated
            // form must then end fully: no sustained state, no PowerForms time, height 1.8 and
            // base reach.
            PlayerService.save(f.p, CharacterState.adminSequence("sun", 9));
            RevampRuntime.tick(f.p);
            f.ck(!FleshArts.sustained(f.p) && PowerForms.remaining(f.p.getUUID()) == 0L,
                    "changed progression epoch clears transient anatomy and visuals");
            f.near(f.p.getBbHeight(), 1.8, "epoch cleanup restores dimensions");
            f.near(f.p.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), reach,
                    "epoch cleanup leaves no attack reach");
            // Checks that the module registry holds every FleshArts id.
            f.ck(RevampModules.ids().containsAll(FleshArts.ids()),
                    "all four new executors registered");

            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", f.checks);
            report.addProperty("modules", 4);
            report.addProperty("nativeKillsAndFiniteResources", true);
            report.addProperty("physicalProjectileAndDamage", true);
            report.addProperty("reversibleBodyAndAttributes", true);
            report.addProperty("tissueAndItemConservation", true);
            report.addProperty("clientOpened", false);
            // The report is written under build-reports relative to the working directory, with
            // parent folders created first.
            Path output = Path.of("build-reports/0630/flesh-server.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            // The check count from the fixture is returned so the caller can report it.
            return f.checks;
        }
    }
}
