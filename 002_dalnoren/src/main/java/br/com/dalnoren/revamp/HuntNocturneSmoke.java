/*
 * Runs an in-server check sequence for the hunter and nocturne abilities on a box carved out of
 * the overworld, driving each one through real actions, events and ticks, and writes a JSON pass
 * report. run first saves and overwrites the blocks of the box, spawns two fake players and a
 * zombie, and checks which modules each pathway sequence acquires. Each scenario then calls ready
 * to reset a player and bind one ability, sends cast or aux actions, steps game time with advance,
 * and reads results from view, spirituality, health or event cancellation. Every assertion goes
 * through ck, which bumps the shared static counter that run returns. The finally block puts
 * blocks, game time, difficulty and use permission back and removes the fake players and the
 * spawned entities, whether the checks passed or threw.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.SignaturePowers;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class HuntNocturneSmoke {
    /**
     * Shared static counter of assertions made since run last set it to zero; run returns it and
     * writes it into the report.
     */
    private static int checks;

    /**
     * The counter is bumped before the test, so a failing check is counted too; the exception
     * carries a "hunt_fixture: " prefix and aborts run straight into its finally block.
     */
    private static void ck(boolean ok, String why) {
        checks++;
        if (!ok) throw new IllegalStateException("hunt_fixture: " + why);
    }

    /**
     * Uses an absolute tolerance of 0.01, so a=3.005 against b=3 passes while 3.02 fails; the
     * message records both values for diagnosis.
     */
    private static void near(double a, double b, String why) {
        ck(Math.abs(a - b) < 0.01, why + " actual=" + a + " expected=" + b);
    }

    /**
     * Fake player with a random UUID per instance, put in survival mode and left vulnerable so
     * damage, freeze and PvP checks actually change health; the connection is marked
     * client-loaded.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level, String name) {
            super(level, new com.mojang.authlib.GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        /**
         * Allows harm to any player that is not allied, so abilities aimed at the second probe can
         * affect it.
         */
        @Override
        public boolean canHarmPlayer(Player other) {
            return !isAlliedTo(other);
        }

        /**
         * Always reports full attack strength, so player.attack in the counter scenario deals full
         * melee damage no matter how recently the probe last swung.
         */
        @Override
        public float getAttackStrengthScale(float f) {
            return 1F;
        }

        /**
         * After a successful teleport the position is also snapped directly, so a distance
         * measured right after an ability moves the probe (such as the three-block step) sees the
         * new coordinates; a refused teleport is passed through untouched.
         */
        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z,
                Set<Relative> relatives, float yaw, float pitch, boolean dismount) {
            boolean moved = super.teleportTo(level, x, y, z, relatives, yaw, pitch, dismount);
            if (moved) snapTo(x, y, z, yaw, pitch);
            return moved;
        }
    }

    /**
     * Resets a probe to a known baseline before each scenario: runtime and feedback state,
     * inventory, the five listed persistent keys, effects, position, full health and damage
     * cooldowns. It then saves a fresh occult state and an admin character state for the pathway
     * and sequence. A non-blank primary is bound to slot (0,0), and the bind must be allowed. The
     * character state is saved before the single runtime tick, so passives such as automatic night
     * vision are already applied when ready returns.
     */
    private static void ready(Probe player, String path, int sequence, String primary, Vec3 at) {
        RevampRuntime.clear(player);
        SkillFeedback.clear(player);
        player.getInventory().clearContent();
        player.getPersistentData().remove("lotm_hunter_traps_v1");
        player.getPersistentData().remove("lotm_hunter_counters_v1");
        player.getPersistentData().remove("lotm_nocturne_control_until");
        player.getPersistentData().remove("lotm_nocturne_awake_until");
        player.getPersistentData().remove("lotm_spell_silence_until");
        player.removeAllEffects();
        player.snapTo(at.x, at.y, at.z, 0F, 0F);
        player.setOnGround(true);
        player.setSprinting(false);
        player.setShiftKeyDown(false);
        player.setHealth(player.getMaxHealth());
        player.setInvulnerableTime(0);
        player.damageCooldownTime = 0;
        OccultService.save(player, new OccultState());
        CharacterState state = CharacterState.adminSequence(path, sequence);
        if (!primary.isBlank()) ck(state.bind(0, 0, primary).allowed(), "bind " + primary);
        PlayerService.save(player, state);
        RevampRuntime.tick(player);
    }

    /**
     * Rebinds slot (0,0) on the player's current saved state and saves it back; the bind must be
     * allowed or the run fails.
     */
    private static void bind(Probe player, String id) {
        CharacterState state = PlayerService.state(player);
        ck(state.bind(0, 0, id).allowed(), "rebind " + id);
        PlayerService.save(player, state);
    }

    /**
     * Sends the same action a client cast request would, with an empty payload and zero argument.
     */
    private static void cast(Probe player) {
        PlayerService.action(player, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Sends the auxiliary action; the extended-focus and first trap scenarios send it before cast
     * to change what that cast does.
     */
    private static void aux(Probe player) {
        PlayerService.action(player, new LotmNetwork.Action("magician_aux", "", 0));
    }

    /**
     * Turns the probe's eyes toward the point; cast-driven abilities then read their target from
     * this look direction.
     */
    private static void aim(Probe player, Vec3 point) {
        player.lookAt(EntityAnchorArgument.Anchor.EYES, point);
    }

    /**
     * Each tick adds one to game time, then bumps every listed probe's tickCount and runs one
     * runtime tick for it. The world and other entities are not ticked here. For example,
     * advance(clock, 20, player) moves time forward by 20 and gives the probe 20 runtime ticks.
     */
    private static void advance(ServerLevelData data, int ticks, Probe... players) {
        for (int i = 0; i < ticks; i++) {
            data.setGameTime(data.getGameTime() + 1L);
            for (Probe player : players) {
                player.tickCount++;
                RevampRuntime.tick(player);
            }
        }
    }

    /**
     * Collects the ability snapshot into a fresh object and returns only its "hunt" child, which
     * the scenarios read as tracks, traps, aim, counter, signal and routePoints.
     */
    private static com.google.gson.JsonObject view(Probe player) {
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        HuntNocturne.snapshot(player, out);
        return out.getAsJsonObject("hunt");
    }

    /**
     * Puts a living entity back at a point with full health and zero invulnerability windows, so
     * the next hit counts in full. It also clears motion and the nocturne control key, and for
     * mobs the target and aggression, so no earlier scenario leaks into the next one.
     */
    private static void reset(LivingEntity entity, Vec3 at) {
        entity.snapTo(at.x, at.y, at.z, 0F, 0F);
        entity.setHealth(entity.getMaxHealth());
        entity.setInvulnerableTime(0);
        entity.damageCooldownTime = 0;
        entity.setDeltaMovement(Vec3.ZERO);
        entity.getPersistentData().remove("lotm_nocturne_control_until");
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.setAggressive(false);
        }
    }

    /**
     * Posts a STEP vanilla game event for the entity's current position on the NeoForge bus, so
     * listeners see a real footstep without the entity walking.
     */
    private static void step(LivingEntity entity) {
        NeoForge.EVENT_BUS.post(new VanillaGameEvent(entity.level(), GameEvent.STEP,
                entity.position(), net.minecraft.world.level.gameevent.GameEvent.Context.of(entity)));
    }

    /**
     * Fires a gravity-free arrow with base damage 4 that moves 1.5 blocks per tick along +z, owned
     * by the probe with a bow as the weapon stack. The arrow is ticked by hand, with one advance
     * per tick, for at most ten ticks or until it is gone. The return value is the target's health
     * loss. A target 4 blocks down +z is reached within a few ticks, and the 15-block reach of ten
     * ticks bounds the loop.
     */
    private static float shoot(Probe player, LivingEntity target,
            SmokeLoadedArea loaded, ServerLevelData data, List<Entity> actors) {
        Arrow arrow = new Arrow(player.level(), player, new ItemStack(Items.ARROW), new ItemStack(Items.BOW));
        arrow.setNoGravity(true);
        arrow.setBaseDamage(4D);
        arrow.setDeltaMovement(0D, 0D, 1.5D);
        player.level().addFreshEntity(arrow);
        actors.add(arrow);
        // Called after spawning, as the other scenarios also do after adding or moving entities,
        // before the arrow is ticked.
        loaded.ensureVisible();
        float before = target.getHealth();
        for (int i = 0; i < 10 && arrow.isAlive(); i++) {
            arrow.tick();
            advance(data, 1, player);
        }
        return before - target.getHealth();
    }

    /**
     * Refuses to run unless the lotm.smoke system property is true, and returns the number of
     * checks made; any failed check propagates as an exception after cleanup.
     */
    public static int run(MinecraftServer server) throws Exception {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated fixture only");
        checks = 0;
        ServerLevel old = server.overworld();
        // Game time is read and written through the level data, so it can be restored exactly in
        // finally.
        ServerLevelData clock = (ServerLevelData) old.getLevelData();
        long originalTime = clock.getGameTime();
        Difficulty originalDifficulty = old.getDifficulty();
        // The box spans -14..14 on x and z and -1..4 on y around base, which is 29 × 6 × 29 = 5046
        // positions. The y-1 layer becomes stone floor and the rest becomes air.
        BlockPos base = new BlockPos(-8464, 288, -8464);
        Vec3 center = Vec3.atBottomCenterOf(base);
        Map<BlockPos, BlockState> original = new LinkedHashMap<>();
        List<Entity> actors = new ArrayList<>();
        Probe player = new Probe(old, "HunterFixture");
        Probe other = new Probe(old, "NocturneGuest");
        // The loaded-area resource is closed when the try block exits, before the finally clause
        // restores the world.
        try (SmokeLoadedArea loaded = new SmokeLoadedArea(old, base)) {
            server.setDifficulty(Difficulty.NORMAL, true);
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-14, -1, -14),
                    base.offset(14, 4, 14))) {
                // betweenClosed yields a reused mutable position, so it must be made immutable
                // before being used as a map key and block target.
                BlockPos state = pos.immutable();
                // Loads the chunk before its original state is read, so the restore map holds the
                // real prior blocks.
                old.getChunkAt(state);
                original.put(state, old.getBlockState(state));
                old.setBlock(state, state.getY() == base.getY() - 1
                        ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            player.snapTo(center.x, center.y, center.z, 0F, 0F);
            // The second probe waits 10 blocks away on +x until a scenario needs it.
            other.snapTo(center.x + 10D, center.y, center.z, 0F, 0F);
            old.addNewPlayer(player);
            old.addNewPlayer(other);
            loaded.ensureVisible();
            Zombie mob = EntityTypes.ZOMBIE.create(old, EntitySpawnReason.EVENT);
            // A 500 max health keeps the zombie alive through every hit, and zero armor leaves
            // damage unreduced, so health deltas equal raw damage. reset runs after these
            // settings, so it heals to 500.
            mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500D);
            mob.getAttribute(Attributes.ARMOR).setBaseValue(0D);
            reset(mob, center.add(0D, 0D, 4D));
            old.addFreshEntity(mob);
            actors.add(mob);
            loaded.ensureVisible();

            // The set also drops duplicates, so a size of 14 requires the hunt list to supply 12
            // distinct ids besides the two perception modules.
            Set<String> modules = new LinkedHashSet<>(HuntNocturne.ids());
            modules.add("revamp_escuridao_visao");
            modules.add("revamp_morte_visao");
            ck(modules.size() == 14, "fourteen independent modules");
            for (String module : modules) {
                RevampModules.Definition definition = RevampModules.get(module);
                // A module must be acquired exactly at its own sequence. Below 9 it must also be
                // missing at sequence+1, which the code treats as the preceding stage (a sequence
                // 8 module absent at 9). Passive modules must refuse a manual bind.
                ck(RevampModules.acquired(CharacterState
                        .adminSequence(definition.design().pathway(), definition.sequence()), module),
                        "exact acquisition " + module);
                if (definition.sequence() < 9) {
                    ck(!RevampModules.acquired(CharacterState
                            .adminSequence(definition.design().pathway(), definition.sequence() + 1), module),
                            "no early acquisition " + module);
                }
                if (definition.design().kind().equals("passiva")) {
                    ck(!CharacterState.adminSequence(definition.design().pathway(), definition.sequence())
                            .bind(0, 0, module).allowed(), "automatic passive " + module);
                }
            }

            ready(player, "red_priest", 9, "revamp_sacerdote_vermelho_rastreio", center);
            // Base speed is read before sprinting and sprint speed right after, so the checks
            // compare against vanilla's own sprint modifier.
            double base9Speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            player.setSprinting(true);
            double sprintSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
            advance(clock, 1, player);
            // After one runtime tick, sprinting speed must be 1.10 times the native sprint speed;
            // stopping the sprint must return exactly to base.
            near(player.getAttributeValue(Attributes.MOVEMENT_SPEED),
                    sprintSpeed * 1.10D, "native sprint-relative physique");
            player.setSprinting(false);
            advance(clock, 1, player);
            near(player.getAttributeValue(Attributes.MOVEMENT_SPEED),
                    base9Speed, "standing removes only sprint advantage");
            // A real mob footstep is posted first, so the tracking cast has a trace to read; the
            // aim is just above the mob's feet.
            step(mob);
            aim(player, mob.position().add(0D, 0.05D, 0D));
            double beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            advance(clock, 20, player);
            near(PlayerService.state(player).spirituality(), beforeTrace, "material track is free");
            ck(view(player).getAsJsonArray("tracks").size() == 1,
                    "actual step event becomes one readable record");
            ck(HuntNocturne.notes(player).size() > 0, "track note persisted");
            // 100 ticks pass before the auxiliary-plus-cast sequence, which must then cost exactly
            // 2 spirituality.
            advance(clock, 100, player);
            aux(player);
            cast(player);
            advance(clock, 20, player);
            near(PlayerService.state(player).spirituality(), beforeTrace - 2D,
                    "extended focus exact cost");
            // Water placed where the mob stood must leave the next tracking cast without anything
            // to buy, so spirituality stays unchanged.
            old.setBlock(mob.blockPosition(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            advance(clock, 100, player);
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            advance(clock, 20, player);
            near(PlayerService.state(player).spirituality(), beforeTrace,
                    "water-erased trace cannot be purchased");
            // The water is removed again so the floor box is air for the trap scenarios.
            old.setBlock(mob.blockPosition(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            ready(player, "red_priest", 9, "revamp_sacerdote_vermelho_armadilha", center);
            // The mob is moved 8 blocks off on both axes so it cannot trigger the trap while it is
            // built.
            reset(mob, center.add(8D, 0D, 8D));
            player.getInventory().add(new ItemStack(Items.FLINT, 2));
            aux(player);
            // The trap sits in the stone floor three blocks along +z; the aim point is the centre
            // of its top face.
            BlockPos trapPosition = base.offset(0, -1, 3);
            Vec3 buildLook = Vec3.atCenterOf(trapPosition).add(0D, 0.5D, 0D);
            aim(player, buildLook);
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            advance(clock, 30, player);
            near(PlayerService.state(player).spirituality(), beforeTrace - 2D,
                    "trap special preparation cost");
            // Two flint go in and one must remain, so one trap costs exactly one material item.
            ck(view(player).get("traps").getAsInt() == 1
                    && player.getInventory().countItem(Items.FLINT) == 1,
                    "one material makes one trap");
            ck(old.getEntitiesOfClass(Display.BlockDisplay.class,
                    new net.minecraft.world.phys.AABB(trapPosition).inflate(2D)).size() == 1,
                    "physical native block model at trap");
            // The persisted trap string is captured, the runtime state is cleared and rebuilt by
            // one tick, and the string must come back unchanged with one trap, so the rebuild
            // neither refunds nor rewrites the stored trap.
            String persisted = player.getPersistentData().getStringOr("lotm_hunter_traps_v1", "");
            HuntNocturne.clear(player);
            RevampRuntime.tick(player);
            loaded.ensureVisible();
            ck(view(player).get("traps").getAsInt() == 1
                    && player.getPersistentData().getStringOr("lotm_hunter_traps_v1", "").equals(persisted),
                    "runtime reconstruction restores one trap without refund");
            // Standing the mob on top of the trap block must deal exactly 4 health on the next
            // tick and consume the trap; five more ticks must leave the total at 4.
            reset(mob, Vec3.atBottomCenterOf(trapPosition.above()));
            float beforeHit = mob.getHealth();
            advance(clock, 1, player);
            near(beforeHit - mob.getHealth(), 4D, "real body volume triggers four HP shards");
            ck(view(player).get("traps").getAsInt() == 0, "one-shot trap consumed");
            advance(clock, 5, player);
            near(beforeHit - mob.getHealth(), 4D, "spent trap cannot hit again");

            // Same trap built from string without the auxiliary action; a dropped dirt item 1.2
            // above the block must trigger it on the next tick and still hold a count of 1.
            ready(player, "red_priest", 9, "revamp_sacerdote_vermelho_armadilha", center);
            reset(mob, center.add(8D, 0D, 8D));
            player.getInventory().add(new ItemStack(Items.STRING));
            aim(player, Vec3.atCenterOf(trapPosition).add(0D, 0.5D, 0D));
            cast(player);
            advance(clock, 30, player);
            loaded.ensureVisible();
            ItemEntity loose = new ItemEntity(old, trapPosition.getX() + 0.5D,
                    trapPosition.getY() + 1.2D, trapPosition.getZ() + 0.5D,
                    new ItemStack(Items.DIRT));
            actors.add(loose);
            old.addFreshEntity(loose);
            loaded.ensureVisible();
            advance(clock, 1, player);
            ck(view(player).get("traps").getAsInt() == 0 && loose.getItem().getCount() == 1,
                    "actual loose item safely triggers trap without duplicating or consuming it");

            ready(player, "red_priest", 9, "revamp_sacerdote_vermelho_armadilha", center);
            player.getInventory().add(new ItemStack(Items.STRING));
            aim(player, Vec3.atCenterOf(trapPosition).add(0D, 0.5D, 0D));
            // The permission hook refuses any position with z at or past base.z+2, which covers
            // the trap block at z+3.
            WorldService.setUsePermission((candidate, position) ->
                    position.getZ() < base.getZ() + 2);
            // No ticks are advanced, so an unchanged spirituality shows the refusal happens within
            // the cast itself, before any cost.
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            near(PlayerService.state(player).spirituality(), beforeTrace,
                    "protected floor refused before spending");
            // Permission goes back to allow-all at once; finally does the same in case a check
            // fails first.
            WorldService.setUsePermission((candidate, position) -> true);

            ready(player, "red_priest", 9, "revamp_sacerdote_vermelho_tiro", center);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
            reset(mob, center.add(0D, 0D, 4D));
            // An unprepared shot gives the baseline that the prepared shot is measured against.
            float rawShot = shoot(player, mob, loaded, clock, actors);
            ck(rawShot > 0F, "native arrow baseline hits without skill");
            reset(mob, center.add(0D, 0D, 4D));
            aim(player, mob.getEyePosition());
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            // 16 ticks is 0.8 seconds at 20 ticks per second of observation, after which the aim
            // flag must be set and exactly 2 spirituality spent.
            advance(clock, 16, player);
            ck(view(player).get("aim").getAsBoolean(),
                    "0.8 second ranged observation arms one native shot");
            near(PlayerService.state(player).spirituality(), beforeTrace - 2D,
                    "prepared shot exact cost");
            float preparedShot = shoot(player, mob, loaded, clock, actors);
            // The prepared shot must deal 1.15 times the baseline within 0.01, so a baseline of 6
            // must become 6.9; the aim flag must then clear after a single shot.
            near(preparedShot, rawShot * 1.15D,
                    "actual upper body collision gets bounded fifteen percent bonus");
            ck(!view(player).get("aim").getAsBoolean(),
                    "native shot consumes focus once");

            ready(player, "red_priest", 8, "revamp_sacerdote_vermelho_provocar", center);
            // The mob starts 2 blocks in front, so the taunt lands on it and the later strike is
            // within melee reach.
            reset(mob, center.add(0D, 0D, 2D));
            aim(player, mob.getEyePosition());
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            advance(clock, 10, player);
            ck(mob.getTarget() == player && !mob.isNoAi(),
                    "taunt uses actual target/navigation without changing NoAI");
            near(PlayerService.state(player).spirituality(), beforeTrace - 5.6D,
                    "taunt exact cost");
            ck(view(player).get("counter").getAsBoolean(),
                    "provocation makes observed response opportunity");
            // Moving 0.6 blocks sideways and clearing the mob's hit cooldown sets up the counter.
            // The Probe's full attack strength makes the strike deal at least 3 damage, and it
            // must cost 2.8 spirituality.
            player.snapTo(center.x + 0.6D, center.y, center.z, 0F, 0F);
            mob.setInvulnerableTime(0);
            mob.damageCooldownTime = 0;
            beforeHit = mob.getHealth();
            beforeTrace = PlayerService.state(player).spirituality();
            player.attack(mob);
            ck(beforeHit - mob.getHealth() >= 3F,
                    "real lateral move and native recovered strike earns counter");
            near(PlayerService.state(player).spirituality(), beforeTrace - 2.8D,
                    "counter spends on actual melee contact");
            ck(!player.getPersistentData().getStringOr("lotm_hunter_counters_v1", "").isEmpty(),
                    "per-target counter recovery is persisted");
            // After 80 ticks the taunt's pursuit must have ended, so the mob no longer targets the
            // probe.
            advance(clock, 80, player);
            ck(mob.getTarget() != player,
                    "finite pursuit restores previous target when still owned");

            ready(player, "darkness", 9, "revamp_escuridao_passo", center);
            reset(mob, center.add(8D, 0D, 8D));
            // The step ability is cast while crouching; six ticks later the probe must be 3 blocks
            // from the centre and have spent 2.
            player.setShiftKeyDown(true);
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            advance(clock, 6, player);
            near(player.position().distanceTo(center), 3D,
                    "watchkeeper step moves three real blocks");
            near(PlayerService.state(player).spirituality(), beforeTrace - 2D,
                    "night step cost");
            // A STEP event built at the probe must be cancelled while the silence lasts, and 40
            // ticks later an identical event must pass.
            VanillaGameEvent crouched = new VanillaGameEvent(old, GameEvent.STEP, player.position(),
                    GameEvent.Context.of(player));
            NeoForge.EVENT_BUS.post(crouched);
            ck(crouched.isCanceled(), "crouched step suppresses actual STEP vibration");
            advance(clock, 40, player);
            crouched = new VanillaGameEvent(old, GameEvent.STEP, player.position(),
                    GameEvent.Context.of(player));
            NeoForge.EVENT_BUS.post(crouched);
            ck(!crouched.isCanceled(), "step silence expires");

            // With no primary bound, the tick inside ready must already grant night vision.
            ready(player, "darkness", 9, "", center);
            ck(player.hasEffect(MobEffects.NIGHT_VISION), "automatic native night vision");
            PlayerService.action(player, new LotmNetwork.Action("night_vision_setting", "", 0));
            advance(clock, 1, player);
            ck(!player.hasEffect(MobEffects.NIGHT_VISION),
                    "brightness setting removes owned night vision");
            // Night vision added from outside for 1200 ticks must keep its full duration after a
            // runtime clear, with no tick in between.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1_200));
            RevampRuntime.clear(player);
            ck(player.getEffect(MobEffects.NIGHT_VISION).getDuration() == 1_200,
                    "external night vision preserved");
            // ready does not remove this key, so it is reset here to keep automatic night vision
            // on in later scenarios.
            player.getPersistentData().putBoolean("lotm_night_vision_off", false);

            ready(player, "darkness", 9, "", center);
            reset(mob, center.add(0D, 0D, 4D));
            // A hostile step in view must show as a signal; then one second of looking at the
            // ground 3 blocks ahead must record a route point.
            step(mob);
            ck(view(player).has("signal"), "watch hears an actual visible hostile step");
            aim(player, center.add(0D, -0.5D, 3D));
            advance(clock, 40, player);
            ck(view(player).get("routePoints").getAsInt() > 0,
                    "one second ground observation records route point");

            ready(player, "darkness", 8, "revamp_escuridao_poesia", center);
            reset(mob, center.add(0D, 0D, 4D));
            aim(player, mob.getEyePosition());
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            // Right after the cast the probe is turned to yaw 180 and moved 0.1 blocks, and the
            // poem must still cost 7 and put the mob to sleep 24 ticks later.
            player.snapTo(center.x + 0.1D, center.y, center.z, 180F, 0F);
            advance(clock, 24, player);
            near(PlayerService.state(player).spirituality(), beforeTrace - 7D,
                    "poem exact cost");
            ck(SignaturePowers.suppressesMobCombat(mob),
                    "sleep suppresses native and integrated creature combat");
            ck(!mob.isNoAi(), "sleep preserves native NoAI flag");
            // A sleeping mob must drop a target set directly, and 1 point of generic damage must
            // end the sleep.
            mob.setTarget(player);
            ck(mob.getTarget() == null, "sleep cannot reacquire attack target");
            mob.setInvulnerableTime(0);
            mob.damageCooldownTime = 0;
            mob.hurtServer(old, old.damageSources().generic(), 1F);
            ck(!SignaturePowers.suppressesMobCombat(mob),
                    "actual damage wakes sleeping enemy");

            ready(player, "darkness", 8, "revamp_escuridao_poesia", center);
            // The second probe stands 4 blocks ahead with its own clean state; both probes are
            // advanced so its runtime applies the sleep.
            ready(other, "white_tower", 9, "", center.add(0D, 0D, 4D));
            reset(mob, center.add(8D, 0D, 8D));
            loaded.ensureVisible();
            aim(player, other.getEyePosition());
            cast(player);
            advance(clock, 24, player, other);
            // The sleep on a player shows as a movement speed modifier with this id, leaves the
            // camera on the player itself, and is gone 20 ticks later.
            Identifier sleep = Identifier.fromNamespaceAndPath("lotm", "poetry_sleep");
            ck(other.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(sleep),
                    "PvP sleep has a real short movement lease");
            ck(other.getCamera() == other, "sleep never steals camera");
            advance(clock, 20, player, other);
            ck(!other.getAttribute(Attributes.MOVEMENT_SPEED).hasModifier(sleep),
                    "player sleep expires after one second");
            // The second probe returns to its parking spot 10 blocks away on +x.
            other.snapTo(center.x + 10D, center.y, center.z, 0F, 0F);

            ready(player, "darkness", 9, "", center);
            // A bed goes two blocks along +x on the floor level; vigil_until is set one tick in
            // the past, so the vigil counts as lapsed.
            BlockPos bedPosition = base.offset(2, 0, 0);
            old.setBlock(bedPosition, Blocks.BED.red().defaultBlockState(), Block.UPDATE_CLIENTS);
            player.getPersistentData().putLong("lotm_vigil_until", clock.getGameTime() - 1L);
            player.setShiftKeyDown(true);
            // A crouching right-click on the bed must be cancelled, so vanilla sleeping never
            // starts.
            PlayerInteractEvent.RightClickBlock bedClick =
                    new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND,
                            bedPosition, new BlockHitResult(Vec3.atCenterOf(bedPosition),
                            net.minecraft.core.Direction.UP, bedPosition, false));
            NeoForge.EVENT_BUS.post(bedClick);
            ck(bedClick.isCanceled(), "contextual rest prevents vanilla sleep/world time skip");
            long beforeRest = clock.getGameTime();
            advance(clock, 60, player);
            // After 60 ticks (three seconds) the vigil must end at least 72000 ticks out, which is
            // three 24000-tick days, while the clock moved by exactly those 60 ticks.
            ck(player.getPersistentData().getLongOr("lotm_vigil_until", 0L)
                    >= clock.getGameTime() + 72_000L,
                    "three-second quiet rest renews three nights");
            ck(clock.getGameTime() == beforeRest + 60L,
                    "rest never advances world clock beyond ordinary simulation");
            old.setBlock(bedPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            ready(player, "darkness", 9, "revamp_escuridao_visao", center);
            reset(mob, center.add(0D, 0D, 4D));
            aim(player, mob.getEyePosition());
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            advance(clock, 20, player);
            // The night sight reading is taken from the perception snapshot after 20 ticks; upkeep
            // must be 0.25 and the reading must carry no inventory field.
            com.google.gson.JsonObject sight = new com.google.gson.JsonObject();
            PerceptionPowers.snapshot(player, sight);
            ck(sight.has("auraReading"), "night sight produces actual observed reading");
            near(PlayerService.state(player).spirituality(), beforeTrace - 0.25D,
                    "night focus upkeep");
            ck(!sight.getAsJsonObject("auraReading").has("inventory"),
                    "no private inventory scan");
            // A second cast must close the sight without any cost check.
            cast(player);
            ck(!PerceptionPowers.active(player), "closing night sight is free");

            ready(player, "death", 9, "revamp_morte_visao", center);
            aim(player, mob.getEyePosition());
            beforeTrace = PlayerService.state(player).spirituality();
            cast(player);
            advance(clock, 20, player);
            sight = new com.google.gson.JsonObject();
            PerceptionPowers.snapshot(player, sight);
            // The mob is a zombie, so funerary sight must label its nature undead; upkeep over 20
            // ticks must be 0.2.
            ck(sight.getAsJsonObject("auraReading").get("nature").getAsString()
                    .equals("undead"), "funerary sight identifies observed undead nature");
            near(PlayerService.state(player).spirituality(), beforeTrace - 0.2D,
                    "funerary focus upkeep");
            PerceptionPowers.leave(player);
            // At 24 blocks an unprovoked undead must refuse the probe as a target, while at 4
            // blocks it accepts it; the target is cleared afterwards.
            reset(mob, center.add(0D, 0D, 24D));
            mob.setTarget(player);
            ck(mob.getTarget() == null,
                    "unprovoked undead refuses acquisition outside half follow range");
            reset(mob, center.add(0D, 0D, 4D));
            mob.setTarget(player);
            ck(mob.getTarget() == player, "nearby undead still recognizes prey");
            mob.setTarget(null);

            player.setInvulnerableTime(0);
            player.damageCooldownTime = 0;
            float beforeFreeze = player.getHealth();
            // With the death pathway active, 4 freeze damage must remove exactly 3 health, a
            // quarter less.
            player.hurtServer(old, old.damageSources().freeze(), 4F);
            near(beforeFreeze - player.getHealth(), 3D,
                    "affinity only reduces actual freeze damage by quarter");

            ready(player, "hanged_man", 8, "", center);
            other.snapTo(center.x, center.y, center.z + 4D, 0F, 0F);
            loaded.ensureVisible();
            // The second probe announces the poem with argument 24; the listener must hear a
            // "cast" signal but get no sequence or inventory fields.
            HuntNocturne.announced(other, "revamp_escuridao_poesia", 24);
            ck(view(player).get("signal").getAsString().equals("cast"),
                    "whisper ear hears public supported mystical preparation");
            ck(!view(player).has("sequence") && !view(player).has("inventory"),
                    "hearing exposes no private character data");

            for (Map.Entry<String, String> alias : RevampModules.aliasesView().entrySet()) {
                if (!modules.contains(alias.getValue())) continue;
                RevampModules.Definition definition = RevampModules.get(alias.getValue());
                Catalog.Ability oldAbility = Catalog.INSTANCE.ability(alias.getKey());
                // Old abilities that cannot be bound are skipped, since a save could not hold them
                // in a slot.
                if (!PowerDefinitions.bindable(oldAbility.id())) continue;
                // The save uses the lower of the module's sequence and the old ability's level, so
                // a sequence 9 module whose old ability sat at 8 is built at 8.
                JsonObject save = JsonParser.parseString(CharacterState.adminSequence(
                        definition.design().pathway(), Math.min(definition.sequence(),
                        Catalog.INSTANCE.sequence(oldAbility.sequenceId()).level())).toJson())
                        .getAsJsonObject();
                // Revision 8 with the old id in slot 0 marks the save as needing migration;
                // loading must keep the old binding as it was.
                save.addProperty("revampRevision", 8);
                save.getAsJsonArray("bindings").set(0, new JsonPrimitive(oldAbility.id()));
                CharacterState migrated = CharacterState.fromJson(save.toString());
                ck(migrated.bindings().getFirst().equals(oldAbility.id()),
                        "old binding untouched before backup");
                // Migration must raise the revision to 29 and swap in the new id, or leave the
                // slot empty when the new module cannot be bound.
                migrated.migrateRevamp();
                String expected = PowerDefinitions.bindable(definition.id()) ? definition.id() : "";
                ck(migrated.revampRevision() == 29 && migrated.bindings().getFirst().equals(expected),
                        "revision nine canonical migration " + oldAbility.id());
            }

            // Only checks is measured; every other report field is a fixed literal written after
            // all checks have passed.
            com.google.gson.JsonObject report = new com.google.gson.JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 14);
            report.addProperty("nativeEvidenceAndProjectile", true);
            report.addProperty("persistentTrapTransactions", true);
            report.addProperty("nativeControlAndWake", true);
            report.addProperty("clientOpened", false);
            report.addProperty("connectedMultiplayer", false);
            // The path is relative to the working directory, and missing parent directories are
            // created first.
            Path file = Path.of("build-reports/0390/hunt-server.json");
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Cleanup runs whether the checks passed or threw, so permission, players, entities,
            // blocks, time and difficulty are always put back.
            WorldService.setUsePermission((candidate, position) -> true);
            for (Probe who : List.of(player, other)) {
                RevampRuntime.clear(who);
                old.removePlayerImmediately(who, Entity.RemovalReason.DISCARDED);
            }
            // The actors list holds the zombie, every arrow and the dropped item, so nothing
            // spawned outlives the run.
            for (Entity entity : actors) entity.discard();
            // Original states go back in the order they were recorded; every position in the box
            // was overwritten, so every one is restored.
            for (Map.Entry<BlockPos, BlockState> state : original.entrySet()) {
                old.setBlock(state.getKey(), state.getValue(), Block.UPDATE_CLIENTS);
            }
            clock.setGameTime(originalTime);
            server.setDifficulty(originalDifficulty, true);
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private HuntNocturneSmoke() {
    }
}
