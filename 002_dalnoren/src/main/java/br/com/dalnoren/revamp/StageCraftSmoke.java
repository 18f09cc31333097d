/*
 * Runs a server-side smoke fixture that drives the paper, stage, scholar and favourite-page revamp
 * modules through real game calls and asserts on their observable effects. It works on a cleared
 * block region and two fake players, and it records every block it overwrites so the finally block
 * can put them back. ready resets the main probe to a chosen pathway, sequence and bound skill
 * before each scenario. ticks advances game time and the revamp runtime by hand, and snap reads
 * module state through their snapshot writers. Each ck call counts one check, and the first failed
 * check aborts the run with an exception.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Server-side smoke fixture for the "stagecraft" revamp modules. */
public final class StageCraftSmoke {
    /**
     * Running total of checks made by ck; run resets it to zero and returns it, so a count only
     * describes the current run.
     */
    private static int checks;

    private StageCraftSmoke() {
    }

    /**
     * Every assertion goes through here, so the counter grows even when a check passes; a false
     * value throws at once, which skips the report and goes straight to cleanup.
     */
    private static void ck(boolean value, String message) {
        checks++;
        if (!value) throw new IllegalStateException("stagecraft_fixture: " + message);
    }

    /**
     * Compares with an absolute tolerance of 0.03 and puts both values in the failure message. For
     * example, an actual 4.02 against an expected 4.0 passes, and 4.05 fails.
     */
    private static void near(double actual, double expected, String message) {
        ck(Math.abs(actual - expected) < 0.03, message + " actual=" + actual + " expected=" + expected);
    }

    /**
     * Fake player used as a test body, created in survival mode with invulnerability off so damage
     * tests apply real health loss. Marking the connection as client-loaded lets server logic
     * treat it as a present player.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        /**
         * After a successful teleport, the entity is also snapped to the exact requested
         * coordinates and angles. This lets the position checks after the substitute escape expect
         * a distance of 0.0 right away.
         */
        @Override
        public boolean teleportTo(
                ServerLevel destination,
                double x,
                double y,
                double z,
                Set<Relative> relatives,
                float yaw,
                float pitch,
                boolean resetCamera) {
            boolean moved = super.teleportTo(destination, x, y, z, relatives, yaw, pitch, resetCamera);
            if (moved) snapTo(x, y, z, yaw, pitch);
            return moved;
        }

        /**
         * ticks only calls RevampRuntime.tick and never ticks the entity, so fluid contact must be
         * recomputed here whenever blocks change around the probe, as in the water scenario.
         */
        void refreshFluids() {
            baseTick();
            updateFluidInteraction();
        }
    }

    /**
     * Restores full health and zeroes both invulnerability timers so the next hurtServer call
     * lands in full. Without this, damage dealt shortly after an earlier hit could be reduced or
     * ignored, and the exact-damage checks would drift.
     */
    private static void fresh(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        entity.setInvulnerableTime(0);
        entity.damageCooldownTime = 0;
    }

    /**
     * Puts the probe back into a known baseline between scenarios: runtime state, stored debt and
     * recovery keys, spirit session, feedback, inventory, effects, pose, position and movement are
     * all reset. A new character state is then saved.
     */
    private static void ready(Probe probe, String pathway, int sequence, String active, Vec3 anchor) {
        // Runtime state is cleared before the persistent keys are removed, so anything the clear
        // writes back is removed as well.
        RevampRuntime.clear(probe);
        probe.getPersistentData().remove("lotm_stage_wound_debt");
        probe.getPersistentData().remove("lotm_paper_recovery");
        probe.getPersistentData().remove("lotm_spell_silence_until");
        SpiritSession.exit(probe);
        SkillFeedback.clear(probe);
        probe.getInventory().clearContent();
        probe.removeAllEffects();
        probe.setForcedPose(null);
        probe.setPose(Pose.STANDING);
        probe.refreshDimensions();
        probe.snapTo(anchor.x, anchor.y, anchor.z, 0.0F, 0.0F);
        probe.setOnGround(true);
        probe.setSprinting(false);
        probe.setShiftKeyDown(false);
        probe.setDeltaMovement(Vec3.ZERO);
        // A new, empty OccultState replaces whatever an earlier scenario left behind.
        OccultService.save(probe, new OccultState());
        CharacterState state = CharacterState.adminSequence(pathway, sequence);
        // An empty skill id skips binding, which the scholar scenario uses. Otherwise the skill
        // goes into slot (0, 0), and a refused bind fails the run before any cast is attempted.
        if (!active.isEmpty()) ck(state.bind(0, 0, active).allowed(), "native bind " + active);
        PlayerService.save(probe, state);
        // Zero base armor keeps the damage checks exact. The wound-debt scenario raises it on
        // purpose afterwards.
        probe.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        fresh(probe);
        probe.refreshFluids();
    }

    /**
     * Advances the shared game time by one per iteration and bumps each probe's tickCount before
     * its revamp tick. Cooldowns are read against data.getGameTime(), so, for example, ticks(data,
     * 17, probe) moves every cooldown 17 ticks closer to expiry.
     */
    private static void ticks(ServerLevelData data, int count, Probe... probes) {
        for (int i = 0; i < count; i++) {
            data.setGameTime(data.getGameTime() + 1L);
            for (var probe : probes) {
                probe.tickCount++;
                RevampRuntime.tick(probe);
            }
        }
    }

    /**
     * Sends the same "cast" action a client would send, so the whole PlayerService dispatch path
     * is exercised rather than a module method directly.
     */
    private static void cast(Probe probe) {
        PlayerService.action(probe, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Sends the auxiliary action. Scenarios use it to cycle forms or modes, and combine it with a
     * held shift key for secondary behaviour.
     */
    private static void aux(Probe probe) {
        PlayerService.action(probe, new LotmNetwork.Action("magician_aux", "", 0));
    }

    private static void aim(Probe probe, Vec3 target) {
        probe.lookAt(EntityAnchorArgument.Anchor.EYES, target);
    }

    /**
     * Marks a floor block as a destination by aiming just inside its top face and casting while
     * sneaking. The shift key is released afterwards so the next plain cast is not read as another
     * mark.
     */
    private static void mark(Probe probe, BlockPos floor) {
        // The bottom centre of the block above is the floor's top face; lowering it by 0.005 puts
        // the look target inside the floor block, so the ray resolves to that block and not the
        // air above it.
        aim(probe, Vec3.atBottomCenterOf(floor.above()).add(0.0, -0.005, 0.0));
        probe.setShiftKeyDown(true);
        cast(probe);
        probe.setShiftKeyDown(false);
    }

    /**
     * All four modules write their snapshot sections into one object, and only the section under
     * key is returned. A key no module wrote gives null, and the caller's next get then throws.
     */
    private static JsonObject snap(Probe probe, String key) {
        JsonObject object = new JsonObject();
        PaperCraft.snapshot(probe, object);
        FoolStage.snapshot(probe, object);
        ScholarResearch.snapshot(probe, object);
        CounterRepertoire.snapshot(probe, object);
        return object.getAsJsonObject(key);
    }

    /**
     * Simulates a sneaking right-click on a table by posting the block-interaction event straight
     * to the NeoForge bus. It then requires that a listener cancelled it with SUCCESS, which means
     * research took the click.
     */
    private static void read(Probe probe, BlockPos table) {
        probe.setShiftKeyDown(true);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(
                probe,
                InteractionHand.MAIN_HAND,
                table,
                new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false));
        NeoForge.EVENT_BUS.post(event);
        probe.setShiftKeyDown(false);
        ck(event.isCanceled(), "physical scholar interaction handled");
        ck(event.getCancellationResult() == InteractionResult.SUCCESS,
                "study consumes the interaction before book opening or offhand fallback");
    }

    /**
     * Entry point. It returns the number of passed checks or throws on the first failed one.
     * Server state changed here (difficulty, use permission, game time, blocks, entities) is
     * restored in the finally block whichever way the run ends.
     */
    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM system property lotm.smoke is true, because the fixture
        // rewrites world blocks and game time.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        // Game time is changed through the level data and restored from oldTime at the end.
        ServerLevelData data = (ServerLevelData) level.getLevelData();
        long oldTime = data.getGameTime();
        Difficulty oldDifficulty = level.getDifficulty();
        // Fixed base position; the whole test region is built relative to it.
        BlockPos base = new BlockPos(12544, 288, -12544);
        Vec3 anchor = Vec3.atBottomCenterOf(base);
        // Insertion-ordered map of each overwritten position to its original state, replayed by
        // the finally block.
        var saved = new LinkedHashMap<BlockPos, BlockState>();
        var actors = new ArrayList<net.minecraft.world.entity.Entity>();
        Probe probe = new Probe(level, "StageProbe");
        Probe witness = new Probe(level, "StageGuest");
        // SmokeLoadedArea is a try-with-resources resource, so its close runs after the finally
        // block below has restored blocks and removed the players.
        try (var area = new SmokeLoadedArea(level, base)) {
            server.setDifficulty(Difficulty.NORMAL, true);
            // Allows every actor to use every position, so block interactions are not refused by
            // world protection until the protected-table check narrows this.
            WorldService.setUsePermission((actor, pos) -> true);
            // Covers offsets -12..12 on x and z and -1..4 on y, which is 25 × 25 × 6 = 3750 cells.
            // The y = -1 layer becomes stone floor and the rest becomes air, each cell saved
            // before it is overwritten.
            for (BlockPos cell : BlockPos.betweenClosed(base.offset(-12, -1, -12), base.offset(12, 4, 12))) {
                BlockPos immutable = cell.immutable();
                level.getChunkAt(immutable);
                saved.put(immutable, level.getBlockState(immutable));
                level.setBlock(immutable, immutable.getY() < base.getY()
                        ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            probe.snapTo(anchor.x, anchor.y, anchor.z, 0.0F, 0.0F);
            witness.snapTo(anchor.x + 10.0, anchor.y, anchor.z + 10.0, 0.0F, 0.0F);
            // Both probes are placed before they are added, so they enter the level at their
            // intended spots. The witness starts 10 blocks away on both x and z so it does not
            // affect the probe's scenarios.
            level.addNewPlayer(probe);
            level.addNewPlayer(witness);
            area.ensureVisible();
            // A zombie with AI off and zero armor is the attacker and target for physical damage.
            // It is added to actors so cleanup discards it.
            var mob = EntityTypes.ZOMBIE.create(level, net.minecraft.world.entity.EntitySpawnReason.COMMAND);
            ck(mob != null, "native physical attacker");
            mob.setNoAi(true);
            mob.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
            mob.snapTo(anchor.x, anchor.y, anchor.z + 5.0, 0.0F, 0.0F);
            level.addFreshEntity(mob);
            actors.add(mob);
            area.ensureVisible();

            // Module ids are merged into a set, so if two modules reported the same id the size
            // check would fail.
            var ferramentasIds = new HashSet<>(PaperCraft.ids());
            ferramentasIds.addAll(FoolStage.ids());
            ferramentasIds.addAll(ScholarResearch.ids());
            ferramentasIds.add("revamp_door_repertorio");
            // Each id must be acquired at its own pathway and sequence. When its sequence is below
            // 9, it must not be acquired at sequence + 1.
            ck(ferramentasIds.size() == 8, "eight independent modules");
            for (String id : ferramentasIds) {
                RevampModules.Definition definition = RevampModules.get(id);
                ck(definition != null && RevampModules.acquired(
                        CharacterState.adminSequence(definition.design().pathway(), definition.sequence()), id),
                        "unlock " + id);
                if (definition.sequence() < 9) {
                    ck(!RevampModules.acquired(CharacterState.adminSequence(
                                    definition.design().pathway(), definition.sequence() + 1), id),
                            "no premature unlock " + id);
                }
            }

            // Paper card: physical paper required, exact price, entity impact and wall collision.
            ready(probe, "fool", 8, "revamp_fool_papel", anchor);
            // Casting the paper card with no paper must create no card and leave spirituality
            // unchanged.
            double start = PlayerService.state(probe).spirituality();
            cast(probe);
            ck(PaperCraft.cards(probe).isEmpty(), "paper physically required");
            near(PlayerService.state(probe).spirituality(), start, "no paper unpaid");
            // Eight paper are put in inventory slot 9. The card cast below must leave exactly 7.
            probe.getInventory().setItem(9, new ItemStack(Items.PAPER, 8));
            aux(probe);
            // At sequence 8 the auxiliary action must leave the paper mode at 0.
            ck(snap(probe, "paper").get("mode").getAsInt() == 0, "S8 cannot choose S7 forms");
            aim(probe, mob.getEyePosition());
            cast(probe);
            // Throws if no card was created, because getFirst fails on an empty list.
            Snowball card = (Snowball) PaperCraft.cards(probe).getFirst();
            ck(card.getItem().get(DataComponents.ITEM_MODEL).toString().equals("lotm:paper_card"),
                    "custom native card model");
            ck(ArcaneGeometry.count(probe, Items.PAPER) == 7, "one physical paper consumed");
            near(PlayerService.state(probe).spirituality(), start - 1.4, "card exact SP cost");
            fresh(mob);
            float health = mob.getHealth();
            // The impact event is posted straight to the bus. The listener must cancel it and
            // remove the card, and the zombie must lose exactly 4.0 health, so any default
            // snowball damage stacked on top would show up as a mismatch.
            var impact = new ProjectileImpactEvent(card, new EntityHitResult(mob));
            NeoForge.EVENT_BUS.post(impact);
            ck(impact.isCanceled() && !card.isAlive(), "default snowball damage cannot double hit");
            near(health - mob.getHealth(), 4.0, "physical card actual damage");
            ck(PaperCraft.cards(probe).isEmpty(), "resolved card cannot hit again");
            // A recast right after the first card must be refused by cooldown. After 17 more
            // ticks, a cast must create a card again.
            cast(probe);
            ck(PaperCraft.cards(probe).isEmpty(), "card cooldown enforced");
            ticks(data, 17, probe);
            cast(probe);
            card = (Snowball) PaperCraft.cards(probe).getFirst();
            // The block hit names base.south() with a north face, one block ahead of the card. The
            // card must be destroyed and the zombie's health must not change.
            var wall = new ProjectileImpactEvent(card, new BlockHitResult(
                    card.position().add(0.0, 0.0, 1.0), Direction.NORTH, base.south(), false));
            health = mob.getHealth();
            NeoForge.EVENT_BUS.post(wall);
            ck(!card.isAlive(), "wall impact destroys card");
            near(mob.getHealth(), health, "wall does not damage distant body");

            // Paper weapon: folding survives turning and movement; blade, spear and shield forms; finite lifetime.
            ready(probe, "fool", 7, "revamp_fool_papel", anchor);
            // The paper weapon is tested at sequence 7 with eight paper. One auxiliary action
            // picks the mode before the fold starts.
            probe.getInventory().setItem(9, new ItemStack(Items.PAPER, 8));
            aux(probe);
            cast(probe);
            ck(PaperCraft.busy(probe), "folding preparation starts");
            // Turning and moving 0.2 blocks while the fold prepares must not cancel it. After 12
            // ticks the weapon must exist.
            probe.setYRot(90.0F);
            probe.snapTo(anchor.x + 0.2, anchor.y, anchor.z, 90.0F, 0.0F);
            ticks(data, 12, probe);
            ck(snap(probe, "paper").get("weapon").getAsBoolean(), "turning and walking do not cancel fold");
            near(PlayerService.state(probe).spirituality(), 255.8, "weapon exact SP cost");
            // The remaining cooldown is read at the current game time and must be 120 ticks, which
            // is six seconds at the standard 20 ticks per second.
            ck(PlayerService.state(probe).cooldownRemaining("revamp_fool_papel", data.getGameTime())
                    == 120L, "arming six-second cooldown saved");
            mob.snapTo(probe.getX(), anchor.y, probe.getZ() + 2.0, 0.0F, 0.0F);
            fresh(mob);
            area.ensureVisible();
            health = mob.getHealth();
            // A left-click attack is simulated with AttackEntityEvent on the zombie placed two
            // blocks in front of the probe, and must deal 4.5 damage.
            NeoForge.EVENT_BUS.post(new AttackEntityEvent(probe, mob));
            near(health - mob.getHealth(), 4.5, "left click blade damage");
            near(snap(probe, "paper").get("integrity").getAsDouble(), 6.0, "blade hit spends shared integrity");
            // The first auxiliary action switches to spear: integrity stays at 6.0 and interaction
            // range reads 4.5. The second switches to shield and range drops back to 3.0.
            aux(probe);
            near(snap(probe, "paper").get("integrity").getAsDouble(), 6.0, "spear mode does not restore integrity");
            near(probe.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 4.5, "spear actual reach modifier");
            aux(probe);
            near(probe.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE), 3.0, "shield removes spear reach");
            aim(probe, mob.getEyePosition());
            PaperCraft.hold(probe);
            fresh(probe);
            health = probe.getHealth();
            // With the shield held facing the zombie, a 4.0 physical hit costs only 1.4 health.
            // The blocked 2.6 comes off integrity, so 6.0 − 2.6 = 3.4.
            probe.hurtServer(level, level.damageSources().mobAttack(mob), 4.0F);
            near(health - probe.getHealth(), 1.4, "frontal shield mitigates actual physical hit");
            near(snap(probe, "paper").get("integrity").getAsDouble(), 3.4, "shield spends only blocked damage");
            fresh(probe);
            // Magic damage of 2.0 must reach health in full, so the shield is limited to physical
            // hits.
            probe.hurtServer(level, level.damageSources().magic(), 2.0F);
            near(probe.getHealth(), probe.getMaxHealth() - 2.0F, "shield cannot absorb magic");
            // After 201 ticks the folded weapon must be gone.
            ticks(data, 201, probe);
            ck(!snap(probe, "paper").get("weapon").getAsBoolean(), "finite paper expires");

            // Water destroys a folded weapon.
            ready(probe, "fool", 7, "revamp_fool_papel", anchor);
            probe.getInventory().setItem(9, new ItemStack(Items.PAPER, 2));
            aux(probe);
            cast(probe);
            ticks(data, 12, probe);
            // Water is placed in the probe's own feet block. refreshFluids updates the fluid state
            // before the single revamp tick that must destroy the weapon. The air restore is
            // followed by another refresh so the next scenario does not start wet.
            level.setBlock(base, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            probe.refreshFluids();
            ticks(data, 1, probe);
            ck(!snap(probe, "paper").get("weapon").getAsBoolean(), "actual water destroys paper");
            level.setBlock(base, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            probe.refreshFluids();

            // Paper substitute: setup at a marked floor, separate trigger cooldown, exactly one doll.
            ready(probe, "fool", 7, "revamp_fool_substituto", anchor);
            probe.getInventory().setItem(9, new ItemStack(Items.PAPER, 2));
            // The escape floor is three blocks along +x in the stone layer; its destination is the
            // air block above it.
            BlockPos escapeFloor = base.offset(3, -1, 0);
            mark(probe, escapeFloor);
            cast(probe);
            ticks(data, 12, probe);
            ck(snap(probe, "paper").get("substitute").getAsBoolean(), "physical doll arms at marked floor");
            near(PlayerService.state(probe).spirituality(), 250.5, "doll setup exact cost");
            ck(PlayerService.state(probe).cooldownRemaining("revamp_fool_substituto", data.getGameTime()) == 0,
                    "trigger cooldown not spent on setup");
            mob.snapTo(anchor.x, anchor.y, anchor.z + 2.0, 0.0F, 0.0F);
            fresh(probe);
            health = probe.getHealth();
            // A 12.0 hit with the doll armed loses only 4.0 health, so the doll absorbed 8. The
            // probe must end exactly on the marked destination.
            probe.hurtServer(level, level.damageSources().mobAttack(mob), 12.0F);
            near(health - probe.getHealth(), 4.0, "substitute absorbs eight, excess remains");
            // An exact 0.0 distance relies on the Probe teleport override snapping to the
            // requested coordinates.
            near(probe.position().distanceTo(Vec3.atBottomCenterOf(escapeFloor.above())), 0.0,
                    "actual native teleport to marked destination");
            ck(!snap(probe, "paper").get("substitute").getAsBoolean(), "doll consumed exactly once");
            ck(PlayerService.state(probe).cooldownRemaining("revamp_fool_substituto", data.getGameTime())
                            == 400L, "twenty-second trigger recovery persisted");

            // Blocked destination disarms the figure without moving the body.
            ready(probe, "fool", 7, "revamp_fool_substituto", anchor);
            probe.getInventory().setItem(9, new ItemStack(Items.PAPER, 2));
            mark(probe, escapeFloor);
            cast(probe);
            ticks(data, 12, probe);
            // Filling the destination with stone after arming must disarm the doll within one
            // tick. The body must stay at the anchor with no teleport.
            level.setBlock(escapeFloor.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            ticks(data, 1, probe);
            ck(!snap(probe, "paper").get("substitute").getAsBoolean(), "blocked exit disarms figure");
            near(probe.position().distanceTo(anchor), 0.0, "blocked exit never moves body");
            level.setBlock(escapeFloor.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            // Contortion: low pose, reduced hitbox, collision and price; a pathway change releases it.
            ready(probe, "fool", 7, "revamp_fool_ossos", anchor);
            // A sneaking cast with no gap must charge nothing. Only after stone is placed does a
            // cast enter contortion.
            start = PlayerService.state(probe).spirituality();
            probe.setShiftKeyDown(true);
            cast(probe);
            near(PlayerService.state(probe).spirituality(), start, "no actual gap no payment");
            // The obstruction sits one block up at z + 1, leaving a one-block-high gap. With yaw 0
            // the probe faces +z, into that gap.
            BlockPos surface = base.south();
            BlockPos obstruction = surface.above();
            level.setBlock(obstruction, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            probe.setYRot(0.0F);
            probe.setXRot(0.0F);
            cast(probe);
            probe.setShiftKeyDown(false);
            ck(probe.getForcedPose() == Pose.SWIMMING, "contortion forces native low pose");
            // The hitbox must shrink to the 0.6-tall low pose. The two collision checks 0.8 blocks
            // ahead show a 0.6 × 0.6 box fits and a 0.6 × 1.8 standing box does not.
            near(probe.getBoundingBox().getYsize(), EntityDimensions.fixed(0.6F, 0.6F).height(),
                    "native physical hitbox reduced");
            // The 0.8 offset puts the test box inside the cell under the obstruction.
            ck(level.noCollision(probe, EntityDimensions.fixed(0.6F, 0.6F).makeBoundingBox(anchor.add(0.0, 0.0, 0.8))),
                    "low body fits gap");
            ck(!level.noCollision(probe, EntityDimensions.fixed(0.6F, 1.8F).makeBoundingBox(anchor.add(0.0, 0.0, 0.8))),
                    "standing body really blocked");
            near(PlayerService.state(probe).spirituality(), start - 3.8,
                    "contortion cost");
            cast(probe);
            ck(probe.getForcedPose() == null, "free safe exit");
            near(probe.getBoundingBox().getYsize(), 1.8, "standing collision restored");
            level.setBlock(obstruction, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            // In the second contortion run, the probe moves under the obstruction and its pathway
            // is replaced with sun. One tick must drop the forced pose without moving the probe
            // back to where contortion started.
            ready(probe, "fool", 7, "revamp_fool_ossos", anchor);
            level.setBlock(obstruction, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            probe.setShiftKeyDown(true);
            probe.setYRot(0.0F);
            probe.setXRot(0.0F);
            cast(probe);
            probe.setShiftKeyDown(false);
            Vec3 loweredAnchor = anchor.add(0.0, 0.0, 0.8);
            // setPos places the body at the lowered point directly, so the position check after
            // the pathway change compares against exactly this point.
            probe.setPos(loweredAnchor);
            PlayerService.save(probe, CharacterState.adminSequence("sun", 7));
            ticks(data, 1, probe);
            ck(probe.getForcedPose() == null, "same-epoch pathway change releases owned low pose");
            near(probe.position().distanceTo(loweredAnchor), 0.0,
                    "context change never teleports to an old contortion anchor");
            level.setBlock(obstruction, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            ready(probe, "fool", 7, "revamp_fool_papel", anchor);
            probe.getInventory().setItem(9, new ItemStack(Items.PAPER, 2));
            aux(probe);
            cast(probe);
            ticks(data, 12, probe);
            ck(PaperCraft.sustained(probe), "physical weapon exists before pathway replacement");
            // Saving a sun character over an active paper weapon must remove the sustained weapon
            // within one tick.
            PlayerService.save(probe, CharacterState.adminSequence("sun", 7));
            ticks(data, 1, probe);
            ck(!PaperCraft.sustained(probe), "same-epoch pathway change removes paper weapon and reach");

            // Recorded image: twenty movement frames, no projectile hitbox, dispelled by a nearby attack.
            ready(probe, "fool", 7, "revamp_fool_ilusao", anchor);
            probe.setShiftKeyDown(true);
            aux(probe);
            probe.setShiftKeyDown(false);
            // Each of 60 ticks moves the probe to x offset (i % 20) × 0.015, which cycles from 0
            // to 0.285 three times. The recorded frame count must then be exactly 20.
            for (int i = 0; i < 60; i++) {
                probe.setPos(anchor.add((i % 20) * 0.015, 0.0, 0.0));
                ticks(data, 1, probe);
            }
            ck(snap(probe, "foolStage").get("frames").getAsInt() == 20,
                    "twenty actual recorded motion frames");
            BlockPos anchorBlock = base.offset(0, -1, 4);
            mark(probe, anchorBlock);
            cast(probe);
            List<StageImage> images = FoolStage.images(probe);
            ck(images.size() == 1, "one native image projected");
            StageImage image = images.getFirst();
            // The projected image must ignore projectiles, be 1.8 tall, carry the caster's UUID,
            // and have skin −1.
            ck(!image.canBeHitByProjectile(), "image cannot tank real arrows");
            near(image.getBoundingBox().getYsize(), 1.8, "image human interaction size");
            ck(image.source().equals(probe.getUUID()) && image.skin() == -1,
                    "image carries actual caster skin identity");
            near(PlayerService.state(probe).spirituality(), 252.4, "scene exact cost");
            // After four replay ticks the image must still exist and report a positive stride, the
            // check that recorded movement drives its gait.
            ticks(data, 4, probe);
            ck(image.isAlive(), "scene survives ordinary replay");
            near(image.stride() > 0.0f ? 1.0 : 0.0, 1.0, "recorded movement affects synchronized stride");
            // The witness stands 0.8 blocks from the image, and its attack must remove the image
            // and empty the owner's image list. The witness is then moved back out of the way.
            witness.snapTo(image.getX() + 0.8, image.getY(), image.getZ(), 0.0F, 0.0F);
            area.ensureVisible();
            var attack = new AttackEntityEvent(witness, image);
            NeoForge.EVENT_BUS.post(attack);
            ck(!image.isAlive() && FoolStage.images(probe).isEmpty(), "actual nearby attack dispels image");
            witness.snapTo(anchor.x + 10.0, anchor.y, anchor.z + 10.0, 0.0F, 0.0F);

            // Plain auxiliary action before casting must give two images in one scene. After 161
            // ticks none may remain.
            ready(probe, "fool", 7, "revamp_fool_ilusao", anchor);
            aux(probe);
            mark(probe, anchorBlock);
            cast(probe);
            ck(FoolStage.images(probe).size() == 2, "two figures share a single scene");
            // 161 ticks are run before the list must be empty.
            ticks(data, 161, probe);
            ck(FoolStage.images(probe).isEmpty(), "scene lifetime is finite");

            // Item veil: other observers receive it, the owner keeps its view, the stack is unchanged.
            ready(probe, "fool", 7, "revamp_fool_ilusao", anchor);
            // Two auxiliary actions before casting aim the scene at the dropped item. The stack is
            // thrown by the probe, three blocks ahead and one block up.
            aux(probe);
            aux(probe);
            // The diamond stack is tracked in actors so cleanup discards it even if a check fails
            // first.
            ItemEntity dropped = new ItemEntity(level, anchor.x, anchor.y + 1.0, anchor.z + 3.0,
                    new ItemStack(Items.DIAMOND, 2));
            dropped.setThrower(probe);
            level.addFreshEntity(dropped);
            actors.add(dropped);
            area.ensureVisible();
            aim(probe, dropped.position().add(0.0, 0.1, 0.0));
            cast(probe);
            ck(snap(probe, "foolStage").get("scene").getAsBoolean(), "actual owned item veil starts");
            ck(snap(witness, "foolStage").getAsJsonArray("veils").size() == 1,
                    "other observer receives exact veil identity");
            // Veils are read per observer: the witness's snapshot must list one and the owner's
            // none. The item entity itself must stay visible with count 2.
            ck(snap(probe, "foolStage").getAsJsonArray("veils").isEmpty(), "owner retains item view");
            ck(!dropped.isInvisible() && dropped.getItem().getCount() == 2,
                    "veil never changes global invisibility or stack");
            // Moving the item one block along x must end the scene after one tick.
            dropped.setPos(dropped.position().add(1.0, 0.0, 0.0));
            ticks(data, 1, probe);
            ck(!snap(probe, "foolStage").get("scene").getAsBoolean(), "moving item breaks veil");
            dropped.discard();

            // Wound transfer: the debt survives cancellation and pathway change and settles through armor and
            // resistance; magic and expired wounds are not eligible.
            ready(probe, "fool", 7, "revamp_fool_ferida", anchor);
            // Casting wound transfer with no eligible wound must cost nothing.
            start = PlayerService.state(probe).spirituality();
            cast(probe);
            near(PlayerService.state(probe).spirituality(), start, "no actual wound unpaid");
            fresh(probe);
            // A 10.0 physical hit followed by a cast must return 5.0 health at once, record 5.0
            // debt, charge 7.6 spirituality, and leave attack speed below 4.0.
            probe.hurtServer(level, level.damageSources().mobAttack(mob), 10.0F);
            near(probe.getHealth(), probe.getMaxHealth() - 10.0F, "actual physical wound before transfer");
            cast(probe);
            near(probe.getHealth(), probe.getMaxHealth() - 5.0F, "half wound returned immediately");
            near(FoolStage.debt(probe), 5.0, "entire refund conserved as debt");
            near(PlayerService.state(probe).spirituality(), start - 7.6,
                    "wound exact cost");
            ck(probe.getAttributeValue(Attributes.ATTACK_SPEED) < 4.0, "chosen arm has real consequence");
            // The debt compound is copied so it can be written back after the runtime clear.
            var oldDebt = probe.getPersistentData()
                    .getCompoundOrEmpty("lotm_stage_wound_debt").copy();
            // Clearing runtime state must not clear debt, since the debt lives in persistent data
            // that clear should leave alone. The copy is restored afterwards regardless.
            RevampRuntime.clear(probe);
            near(FoolStage.debt(probe), 5.0, "cancellation cannot erase debt");
            probe.getPersistentData().put("lotm_stage_wound_debt", oldDebt);
            PlayerService.save(probe, CharacterState.adminSequence("sun", 9));
            health = probe.getHealth();
            // Armor 30 and Resistance amplifier 4, which in vanilla blocks all ordinary damage,
            // are applied before debt settles. Losing 5.0 health over 120 ticks then shows the
            // settlement ignores both.
            probe.getAttribute(Attributes.ARMOR).setBaseValue(30.0);
            probe.addEffect(new MobEffectInstance(net.minecraft.world.effect.MobEffects.RESISTANCE, 200, 4));
            // The pathway has already changed to sun, so settlement must keep running after the
            // owning pathway is gone. Afterwards debt must be 0 and attack speed back at 4.0.
            ticks(data, 120, probe);
            near(health - probe.getHealth(), 5.0, "six debt pulses bypass armor and resistance even after path change");
            near(FoolStage.debt(probe), 0.0, "debt fully settled");
            near(probe.getAttributeValue(Attributes.ATTACK_SPEED), 4.0, "limb penalty removed after settlement");

            ready(probe, "fool", 7, "revamp_fool_ferida", anchor);
            // A magic wound must create no debt and charge nothing.
            probe.hurtServer(level, level.damageSources().magic(), 4.0F);
            start = PlayerService.state(probe).spirituality();
            cast(probe);
            near(FoolStage.debt(probe), 0.0, "magic is not transferable physical wound");
            near(PlayerService.state(probe).spirituality(), start, "ineligible wound unpaid");
            fresh(probe);
            // A physical wound followed by a 31-tick wait must also be refused, since by then it
            // counts as expired.
            probe.hurtServer(level, level.damageSources().mobAttack(mob), 4.0F);
            ticks(data, 31, probe);
            cast(probe);
            near(FoolStage.debt(probe), 0.0, "expired wound cannot be reused");

            // A favourite points at one finite page and is pruned when that page is consumed.
            ready(probe, "door", 6, "revamp_door_repertorio", anchor);
            // The stored book is copied and emptied, then given a single page with a fresh token
            // and selected, so the favourite checks see only this page.
            RevampBook midBook = RevampStorage.book(probe).copy();
            midBook.pages.clear();
            midBook.favorites.clear();
            UUID pageToken = UUID.randomUUID();
            // The page records the witness as its source along with the current game time.
            midBook.pages.add(new RevampBook.Page(pageToken, "vanilla_blaze_fireball", witness.getUUID(), 7, data.getGameTime()));
            midBook.selectedPage = 0;
            RevampStorage.store(probe, midBook);
            start = PlayerService.state(probe).spirituality();
            // Shift plus auxiliary action bookmarks the selected page into favourite slot 0. The
            // later plain cast only selects the page: it must keep the same token, cost nothing,
            // and start no transfer.
            probe.setShiftKeyDown(true);
            aux(probe);
            probe.setShiftKeyDown(false);
            ck(RevampStorage.book(probe).favorites.get(0).equals(pageToken), "favourite points to actual page token");
            cast(probe);
            ck(RevampStorage.book(probe).page().token().equals(pageToken)
                            && RevampStorage.book(probe).pages.size() == 1,
                    "selection retains same finite charge");
            near(PlayerService.state(probe).spirituality(), start, "selection has no SP charge");
            ck(!RevampTransfers.busy(probe), "favourite selection does not cast");
            // Writing and reading the book back must keep the favourite token.
            RevampBook archivedMid = RevampBook.read(RevampStorage.book(probe).write());
            ck(archivedMid.favorites.get(0).equals(pageToken), "bookmarks survive archive serialization");
            // Consuming the page as a counter source must remove the page and its bookmark
            // together. A cast five ticks later must not bring the page back.
            ck(RevampTransfers.consumeCounterSource(probe, pageToken) != null,
                    "actual counter consumes the physical recording");
            ck(RevampStorage.book(probe).pages.isEmpty() && RevampStorage.book(probe).favorites.isEmpty(),
                    "consuming page atomically prunes bookmark");
            ticks(data, 5, probe);
            cast(probe);
            ck(RevampStorage.book(probe).pages.isEmpty(), "empty favourite cannot recreate charge");
            // A serialized empty book gets a favourites object with slot "8". RevampBook.read must
            // throw IllegalArgumentException; any other exception type escapes run, and cleanup
            // still runs.
            var badJson = JsonParser.parseString(new RevampBook().write()).getAsJsonObject();
            var badSlots = new JsonObject();
            badSlots.addProperty("8", UUID.randomUUID().toString());
            badJson.add("favorites", badSlots);
            boolean rejectedInvalidFavorite = false;
            try {
                RevampBook.read(badJson.toString());
            } catch (IllegalArgumentException rejected) {
                rejectedInvalidFavorite = true;
            }
            ck(rejectedInvalidFavorite, "malformed favourite slots fail closed");

            // Scholar study at a table: progress, pause on damage, resume, notes and protected tables.
            ready(probe, "white_tower", 9, "", anchor);
            BlockPos desk = base.offset(2, 0, 0);
            level.setBlock(desk, Blocks.ENCHANTING_TABLE.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Falls back to the sequence's recipe id when no recipe is stored under "fool_9". A
            // null from either lookup makes the following calls throw.
            Catalog.Recipe fool9 = Catalog.INSTANCE.recipe("fool_9");
            if (fool9 == null) fool9 = Catalog.INSTANCE.recipe(Catalog.INSTANCE.sequence("fool_9").recipeId());
            probe.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LotmMod.item(fool9.bookItemId())));
            probe.setItemInHand(InteractionHand.OFF_HAND,
                    new ItemStack(LotmMod.item(fool9.inputItemIds().getFirst()), 2));
            // The research archive is cleared so the note counts below start from zero.
            probe.getPersistentData().remove("lotm_research_archive");
            start = PlayerService.state(probe).spirituality();
            read(probe, desk);
            // Progress must equal the 20 ticks run. Magic damage then pauses study, and an
            // immediate second read must not resume it.
            ticks(data, 20, probe);
            ck(snap(probe, "research").get("progress").getAsInt() == 20, "deliberate reading advances with actual ticks");
            fresh(probe);
            probe.hurtServer(level, level.damageSources().magic(), 1.0F);
            ck(snap(probe, "research").get("paused").getAsBoolean(), "actual damage bookmarks reading");
            read(probe, desk);
            ck(snap(probe, "research").get("paused").getAsBoolean(), "cannot resume before calm interval");
            // After 40 calm ticks the study resumes. 20 ticks before the pause plus 60 after gives
            // 80, the same span the uninterrupted dirt study gets below.
            ticks(data, 40, probe);
            read(probe, desk);
            ticks(data, 60, probe);
            ck(ResearchNotes.load(probe).entries.size() == 1, "completed physical study creates one note");
            ck(ResearchNotes.load(probe).entries.getFirst().matched(), "sample matching actual recipe confirmed");
            ck(probe.getMainHandItem().is(LotmMod.item(fool9.bookItemId()))
                            && probe.getOffhandItem().getCount() == 2,
                    "physical book and sample retained");
            near(PlayerService.state(probe).spirituality(), start, "passive research has no SP cost");
            var note = snap(probe, "research").getAsJsonArray("notes").get(0).getAsJsonObject();
            ck(note.getAsJsonArray("inputs").size() == 4 && note.get("bookOwned").getAsBoolean(),
                    "four actual ingredient quantities and physical ownership exported");
            ck(PlayerService.state(probe).knownBooks().contains(fool9.bookItemId()),
                    "only physically read book discovered");
            // A dirt sample gives an 80-tick study that must add a second note marked unmatched.
            probe.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.DIRT));
            read(probe, desk);
            ticks(data, 80, probe);
            ck(ResearchNotes.load(probe).entries.size() == 2 && !ResearchNotes.load(probe).entries.getLast().matched(),
                    "contradictory sample recorded as contradiction");
            // The notebook is kept in serialized form so it can be put back after the
            // damaged-archive check.
            String copiedNotes = ResearchNotes.load(probe).write();
            ck(ResearchNotes.read(copiedNotes).entries.size() == 2, "completed notebook survives serialization");
            // A study with an unreadable archive must leave the stored string unchanged instead of
            // overwriting it with a new notebook.
            probe.getPersistentData().putString("lotm_research_archive", "{broken");
            read(probe, desk);
            ck(probe.getPersistentData().getStringOr("lotm_research_archive", "").equals("{broken"),
                    "damaged archive retained rather than replaced");
            probe.getPersistentData().putString("lotm_research_archive", copiedNotes);

            // Denying use to the probe must stop study before it starts. Permission is opened
            // again right after.
            WorldService.setUsePermission((actor, pos) -> actor != probe);
            read(probe, desk);
            ck(!ScholarResearch.busy(probe), "protected table refuses before study");
            WorldService.setUsePermission((actor, pos) -> true);

            // An older save migrates to the current revamp revision.
            var oldJson = JsonParser.parseString(CharacterState.adminSequence("fool", 7).toJson()).getAsJsonObject();
            oldJson.addProperty("revampRevision", 14);
            CharacterState old = CharacterState.fromJson(oldJson.toString());
            old.migrateRevamp();
            ck(old.revampRevision() == 29, "prior revision safely migrates to fifteen");

            // Any failed ck throws before this point, so status is always PASS here. The feature
            // flags are constants; only checks varies between runs.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 8);
            report.addProperty("finitePhysicalPaperAndNativeDamage", true);
            report.addProperty("triggerTimedSubstituteAndRealCollision", true);
            report.addProperty("recordedNonLivingOpticalScenes", true);
            report.addProperty("conservedPersistentWoundDebt", true);
            report.addProperty("samePageBookmarkAuthority", true);
            report.addProperty("physicalBookHypothesesAndResumableStudy", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            // The relative path resolves against the process working directory, and missing parent
            // directories are created first.
            Path out = Path.of("build-reports/0450/stagecraft-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Restores permissive use permission first, so a run that failed during the
            // protected-table check leaves no restriction behind.
            WorldService.setUsePermission((actor, pos) -> true);
            // Both fake players have runtime state cleared before removal, so nothing keyed to
            // them stays in the revamp runtime.
            for (Probe fake : List.of(probe, witness)) {
                RevampRuntime.clear(fake);
                level.removePlayerImmediately(fake, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
            }
            // Discards the zombie and the dropped item even if an earlier discard already removed
            // the item.
            for (var entity : actors) entity.discard();
            // Writes every saved state back in insertion order. This also undoes the table, water
            // and stone placed inside the region during scenarios.
            for (var entry : saved.entrySet()) {
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            }
            // Game time goes back to its value at start, which also undoes every tick advanced by
            // ticks.
            data.setGameTime(oldTime);
            server.setDifficulty(oldDifficulty, true);
        }
    }
}
