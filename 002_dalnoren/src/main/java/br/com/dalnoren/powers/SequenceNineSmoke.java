/*
 * Runs an in-server smoke check of the Sequence 9 abilities and one Sequence 8 set against real
 * game objects: a fake survival player, native mobs, blocks, items and NeoForge events. run builds
 * a stone-floored box, then walks through phases in a fixed order. Each phase grants a pathway
 * with acquire or acquireEightFixture, drives an ability through cast, advances the overworld
 * clock tick by tick with ticks, and asserts the outcomes through check. The static check counter
 * is reset at the start of run and returned as its result. The finally block undoes powers,
 * entities, blocks, clock, difficulty and chunk loading whether the run passes or throws.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ServerLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Every member is static and run is the only public entry point; the helpers assume run has
 * already set up the level, the probe and the clock.
 */
public final class SequenceNineSmoke {
    /**
     * Fake player used as the subject of every phase; each instance gets a fresh random UUID, so
     * its UUID-keyed power state cannot collide with a real player's.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmSequenceNine"));
            // Makes the probe take damage, so the mitigation, miss and fall checks measure real
            // health loss.
            setPermanentlyInvulnerable(false);
            // Survival mode, so damage, falling and item consumption follow ordinary survival
            // rules.
            setGameMode(GameType.SURVIVAL);
            // Flags the fake connection's client as loaded, as it would be for a joined player.
            connection.markClientLoaded();
        }

        /**
         * After a successful teleport, snapTo applies the requested coordinates and rotation
         * directly. Movement abilities that go through teleportTo therefore leave the probe
         * exactly where they asked, which the 0.01-tolerance position checks in run depend on.
         */
        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relative,
                                  float yaw, float pitch, boolean cameraChange) {
            boolean ok = super.teleportTo(level, x, y, z, relative, yaw, pitch, cameraChange);
            if (ok) snapTo(x, y, z, yaw, pitch);
            return ok;
        }
    }

    /**
     * Number of checks evaluated in the current run. It is incremented before the result is
     * tested, so a failing check is counted too, but run then throws instead of returning the
     * count.
     */
    private static int checks;

    /**
     * Every assertion goes through here. A false result aborts the whole run with the reason in
     * the exception message, and run's finally block then restores the world.
     */
    private static void check(boolean result, String why) {
        checks++;
        if (!result) throw new IllegalStateException("Sequence nine smoke: " + why);
    }

    /**
     * Resets the probe to a fresh Sequence 9 character: powers are cleared by UUID, and a new
     * state ingests path + "_9" ("mother" gives "mother_9"), which must be allowed before it is
     * saved. Health is refilled and the probe is marked on ground, so damage or airborne state
     * from one phase does not leak into the next.
     */
    private static void acquire(ServerPlayer p, String path) {
        ExpansionPowers.clear(p.getUUID());
        CharacterState state = CharacterState.newState();
        check(state.ingest(path + "_9", true).allowed(), "fixture acquisition " + path);
        PlayerService.save(p, state);
        p.setHealth(p.getMaxHealth());
        p.setOnGround(true);
    }

    private static void acquireEightFixture(ServerPlayer p, String path) {
        // Rewrites the saved state into a Sequence 8 fixture with an explicit history.
        acquire(p, path);
        // Edits the serialized form rather than the live object and parses it back with fromJson,
        // so the fixture passes through the same loading path as stored data. For "chained" the
        // result has sequenceId "chained_8", epoch 2, spirituality 100 and history ["chained_9",
        // "chained_8"].
        JsonObject json = JsonParser.parseString(PlayerService.state(p).toJson()).getAsJsonObject();
        json.addProperty("sequenceId", path + "_8");
        json.addProperty("epoch", 2);
        json.addProperty("spirituality", 100);
        JsonArray history = new JsonArray();
        history.add(path + "_9");
        history.add(path + "_8");
        json.add("history", history);
        PlayerService.save(p, CharacterState.fromJson(json.toString()));
        // Proves the reloaded state exposes a Sequence 8 ability, meaning fromJson accepted the
        // edited fields.
        check(PlayerService.state(p).availableAbilityIds().contains("chained_8_frenesi_voluntario"),
                "explicit acquired-history fixture for Lunatic8");
    }

    /**
     * Drives one ability the way a real use would. prepare must return null, since any string is a
     * rejection reason. tryActivate then debits the cost at the current overworld game time
     * against the implemented set, the debited state is saved, and only then does execute run. A
     * rejection at either step fails the run before execute is reached.
     */
    private static void cast(ServerPlayer p, String id) {
        String rejection = ExpansionPowers.prepare(p, id);
        check(rejection == null, "valid prepared " + id + "; rejection=" + rejection);
        CharacterState state = PlayerService.state(p);
        check(state.tryActivate(id, p.level().getServer().overworld().getGameTime(),
                ExpansionPowers.implemented()).allowed(), "concrete cost debit " + id);
        PlayerService.save(p, state);
        ExpansionPowers.execute(p, id);
    }

    /**
     * Simulates count server ticks: game time is set to from+1 through from+count, and
     * ExpansionPowers.tick runs once per step. ticks(clock, p, t, 10) leaves the clock at t+10, so
     * later calls pass t+10 and so on to continue without repeating or skipping a tick.
     */
    private static void ticks(ServerLevelData clock, ServerPlayer p, long from, int count) {
        for (int i = 1; i <= count; i++) {
            clock.setGameTime(from + i);
            ExpansionPowers.tick(p);
        }
    }

    /**
     * Runs every phase and returns the number of checks, or throws IllegalStateException on the
     * first failure. It rewrites blocks, spawns mobs and moves the game clock of the live
     * overworld.
     */
    public static int run(MinecraftServer server) {
        // Boolean.getBoolean reads a JVM system property, so the run needs -Dlotm.smoke=true; a
        // missing or different value refuses.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated smoke only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        long original = level.getGameTime();
        Difficulty difficulty = level.getDifficulty();
        // Original block states keyed by position; LinkedHashMap keeps insertion order for the
        // restore loop in finally.
        Map<BlockPos, BlockState> blocks = new java.util.LinkedHashMap<>();
        // Every spawned or dropped entity is recorded, so finally can discard those still present.
        List<Entity> entities = new ArrayList<>();
        Probe p = null;
        SmokeLoadedArea loading = null;
        try {
            // On Normal difficulty vanilla applies mob-attack damage to players unscaled, so exact
            // health differences such as 5 damage becoming 4 hold.
            server.setDifficulty(Difficulty.NORMAL, true);
            // Fixed origin; every fixture position below is an offset from it.
            BlockPos base = new BlockPos(1408, 280, 1408);
            // Keep the test area loaded for every phase that inspects real mobs.
            loading = new SmokeLoadedArea(level, base);
            // The box spans x -5..5, z -5..12 and y -1..4, which is 11 × 18 × 6 = 1188 positions,
            // reaching far enough along +z for the six-block night step ending at z+6.5. Each
            // position is recorded, then replaced with stone at y -1 as a floor and air above.
            for (int x = -5; x <= 5; x++) for (int z = -5; z <= 12; z++) for (int y = -1; y <= 4; y++) {
                BlockPos at = base.offset(x, y, z);
                // Loads the chunk, so getBlockState reads real data rather than an unloaded
                // placeholder.
                level.getChunk(at);
                // Only the BlockState is saved, so block-entity data here could not be put back.
                // Positions changed before this point are already recorded and are restored by
                // finally.
                if (level.getBlockEntity(at) != null) throw new IllegalStateException("refuses preexisting block entity");
                blocks.put(at, level.getBlockState(at));
                // Flag 3 notifies neighbours and sends the change to clients.
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
            }
            p = new Probe(level);
            p.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0, 0);
            level.addNewPlayer(p);
            // Moves the clock to a multiple of 40 that is 361 to 400 ticks past the current time.
            // For original 1234: 1234/40 = 30, (30+10)*40 = 1600. Each later phase adds 500 while
            // no phase ticks more than 112 times, so the clock only moves forward.
            long t = (original / 40L + 10L) * 40L;
            clock.setGameTime(t);

            acquire(p, "mother");
            // Every ability of mother_9 must be listed in PowerDefinitions.completeIds.
            check(Catalog.INSTANCE.sequence("mother_9").abilityIds().stream()
                    .allMatch(PowerDefinitions.completeIds()::contains), "all six Mother 9 have explicit operational adapters");
            // Baseline step height, so the check isolates the ability's +0.5 modifier.
            double step = p.getAttributeValue(Attributes.STEP_HEIGHT);
            cast(p, "mother_9_passo_entre_sulcos");
            ticks(clock, p, t, 10);
            check(Math.abs(p.getAttributeValue(Attributes.STEP_HEIGHT) - step - 0.5D) < 0.001D,
                    "actual temporary step-height modifier");
            // Trample event for the floor under the probe, with fall distance 2. The farmland
            // state is passed in the event while the world holds stone, so only the subscriber's
            // decision is tested.
            BlockEvent.FarmlandTrampleEvent trample = new BlockEvent.FarmlandTrampleEvent(level, base.below(),
                    Blocks.FARMLAND.defaultBlockState(), 2, p);
            NeoForge.EVENT_BUS.post(trample);
            check(trample.isCanceled(), "native farmland trampling prevented while active");
            // Clearing while the effect is active is the path under test: the attribute must
            // return to baseline, and the next trample must go through.
            ExpansionPowers.clear(p.getUUID());
            check(Math.abs(p.getAttributeValue(Attributes.STEP_HEIGHT) - step) < 0.001D,
                    "cleanup removes only owned step modifier");
            // Cleanup must not leave the crop fixture permanently immune after
            // the temporary authority has expired.
            trample = new BlockEvent.FarmlandTrampleEvent(level, base.below(),
                    Blocks.FARMLAND.defaultBlockState(), 2, p);
            NeoForge.EVENT_BUS.post(trample);
            check(!trample.isCanceled(), "cleanup cannot leave permanent crop immunity");

            t += 500L; clock.setGameTime(t); acquire(p, "mother");
            // With no hoe held, prepare must return a rejection reason.
            check(ExpansionPowers.prepare(p, "mother_9_forca_de_lavoura") != null, "farm combat requires actual tool");
            p.getInventory().setItem(0, new ItemStack(Items.IRON_HOE));
            cast(p, "mother_9_forca_de_lavoura");
            ticks(clock, p, t, 10);
            // Zombie without AI, three blocks ahead along +z, so it stays where it is placed.
            Zombie enemy = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            check(enemy != null, "native hostile exists");
            enemy.snapTo(base.getX() + 0.5, base.getY(), base.getZ() + 3.5, 0, 0);
            enemy.setNoAi(true); entities.add(enemy); check(level.addFreshEntity(enemy), "native hostile loaded");
            // Invoke the ordinary attack pipeline rather than applying damage
            // and synthetic motion independently.
            check(enemy.hurtServer(level, level.damageSources().playerAttack(p), 4), "real tool contact");
            // Knockback shows the ability's effect rode on the ordinary hurtServer call.
            check(enemy.getDeltaMovement().horizontalDistanceSqr() > 0D, "real farming hit adds knockback");
            // Clearing invulnerability ticks and damage cooldown makes the next hit count in full
            // instead of being absorbed by vanilla invulnerability frames.
            p.setInvulnerableTime(0); p.damageCooldownTime = 0;
            float hp = p.getHealth();
            p.hurtServer(level, level.damageSources().mobAttack(enemy), 5);
            // 5 damage reduced by 20% is 4, the expected health loss.
            check(Math.abs((hp - p.getHealth()) - 4F) < 0.01F, "brief defense mitigates following physical hit20percent");
            t += 500L; clock.setGameTime(t); acquire(p, "mother");
            cast(p, "mother_9_previsao_de_estacao");
            ticks(clock, p, t, 20);
            // The forecast channel must be finished within 20 ticks; an exception thrown from tick
            // would instead propagate out of run.
            check(!ExpansionPowers.isChanneling(p.getUUID()), "weather reads nativeWeatherData without exception");

            t += 500L; clock.setGameTime(t); acquire(p, "moon");
            check(Catalog.INSTANCE.sequence("moon_9").abilityIds().stream()
                    .allMatch(PowerDefinitions.completeIds()::contains), "all six Moon9 adapters explicit");
            // Crafting table two blocks ahead; the probe looks at its centre so the bench ability
            // finds the station.
            BlockPos bench = base.offset(0, 0, 2);
            level.setBlock(bench, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, net.minecraft.world.phys.Vec3.atCenterOf(bench));
            // A station with no ingredients held must be rejected.
            check(ExpansionPowers.prepare(p, "moon_9_bancada_de_campanha") != null, "station alone grants no medicine");
            p.getInventory().setItem(0, new ItemStack(Items.HONEY_BOTTLE));
            p.getInventory().setItem(1, new ItemStack(Items.POPPY));
            p.getInventory().setItem(2, new ItemStack(Items.KELP));
            // Selects the healing recipe before casting.
            SequenceNinePowers.option(p, "medicine:healing");
            cast(p, "moon_9_bancada_de_campanha");
            // After 59 ticks nothing exists yet; the 60th tick, three seconds at 20 ticks per
            // second, must yield exactly one medicine and consume all three ingredients.
            ticks(clock, p, t, 59);
            check(p.getInventory().countItem(SequenceNineContent.MEDICINES.get("healing").get()) == 0, "medicine waits full three seconds");
            ticks(clock, p, t + 59L, 1);
            check(p.getInventory().countItem(SequenceNineContent.MEDICINES.get("healing").get()) == 1, "one concrete medicine produced");
            check(p.getInventory().countItem(Items.HONEY_BOTTLE) == 0
                    && p.getInventory().countItem(Items.POPPY) == 0
                    && p.getInventory().countItem(Items.KELP) == 0, "all three actual inputs consumed");
            // Uses a fresh stack rather than the produced one, testing the item's own
            // finishUsingItem.
            ItemStack medicine = new ItemStack(SequenceNineContent.MEDICINES.get("healing").get());
            ItemStack after = medicine.finishUsingItem(level, p);
            check(after.is(Items.GLASS_BOTTLE) && p.hasEffect(MobEffects.REGENERATION), "real medicine consumption returns glass and applies effect");
            // Drinking just above starts a cooldown shared across medicines, so a different one
            // ("vigor") must be refused.
            check(!SequenceNinePowers.takeMedicine(p, "vigor"), "cross medicine cooldown prevents spam");
            // Removes the bench so later paths along +z are clear.
            level.setBlock(bench, Blocks.AIR.defaultBlockState(), 3);

            t += 500L; clock.setGameTime(t); acquire(p, "darkness");
            check(Catalog.INSTANCE.sequence("darkness_9").abilityIds().stream()
                    .allMatch(PowerDefinitions.completeIds()::contains), "all six Darkness9 adapters explicit");
            // Night vision is passive: it appears through tick alone within 40 ticks, with no
            // cast.
            ticks(clock, p, t, 40);
            check(p.hasEffect(MobEffects.NIGHT_VISION), "passive night vision has real server effect");
            // Toggles night vision off; the second call toggles it back on.
            SequenceNinePowers.option(p, "nightvision");
            check(!p.hasEffect(MobEffects.NIGHT_VISION), "explicit toggle removes owned vision");
            SequenceNinePowers.option(p, "nightvision");
            ticks(clock, p, t + 40L, 40);
            check(p.hasEffect(MobEffects.NIGHT_VISION), "toggle reactivates passive without hotbar binding");
            // Phantom spawn attempt for the probe; it must be denied while the vigil lasts.
            PlayerSpawnPhantomsEvent phantoms = new PlayerSpawnPhantomsEvent(p, 3);
            NeoForge.EVENT_BUS.post(phantoms);
            check(phantoms.getResult() == PlayerSpawnPhantomsEvent.Result.DENY, "actual phantom attempt denied during finite three-night window");
            // Writes the vigil end one tick in the past, so the same attempt must fall back to
            // DEFAULT.
            p.getPersistentData().putLong("lotm_vigil_until", t - 1L);
            phantoms = new PlayerSpawnPhantomsEvent(p, 3); NeoForge.EVENT_BUS.post(phantoms);
            check(phantoms.getResult() == PlayerSpawnPhantomsEvent.Result.DEFAULT, "expired vigil stops suppressing vanilla spawn");

            // Yaw 0 faces +z, the direction the later position check expects.
            t += 500L; clock.setGameTime(t); p.setYRot(0); p.setXRot(0);
            // The zombie stands at z+3.5 in that path and is removed first.
            enemy.discard();
            cast(p, "darkness_9_passo_do_vigia");
            ticks(clock, p, t, 10);
            VanillaGameEvent footstep = new VanillaGameEvent(level, GameEvent.STEP, p.position(), GameEvent.Context.of(p));
            NeoForge.EVENT_BUS.post(footstep);
            check(footstep.isCanceled(), "actual step game-event silenced");
            // 41 more ticks bring the total to 51 after the cast, past the 40-tick silence.
            ticks(clock, p, t + 10L, 41);
            footstep = new VanillaGameEvent(level, GameEvent.STEP, p.position(), GameEvent.Context.of(p));
            NeoForge.EVENT_BUS.post(footstep);
            check(!footstep.isCanceled(), "two-second silence expires");
            // Start at z+0.5, end at z+6.5: six blocks along +z.
            check(Math.abs(p.getZ() - (base.getZ() + 6.5D)) < 0.01D, "night step traverses six real blocks");
            ExpansionPowers.clear(p.getUUID());
            check(!p.hasEffect(MobEffects.NIGHT_VISION), "cleanup removes own passive presentation");

            // Re-centres the probe after the night step.
            t += 500L; clock.setGameTime(t); p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0, 0);
            acquire(p, "chained");
            check(Catalog.INSTANCE.sequence("chained_9").abilityIds().stream()
                    .allMatch(PowerDefinitions.completeIds()::contains), "all six Prisoner9 adapters explicit");
            // Stone at head height over z 1..3 leaves a tunnel one block high above the floor,
            // which a standing player cannot enter.
            for (int z = 1; z <= 3; z++) level.setBlock(base.offset(0, 1, z), Blocks.STONE.defaultBlockState(), 3);
            cast(p, "chained_9_fuga_contida");
            ticks(clock, p, t, 10);
            // The forced swimming pose is the low posture that fits the tunnel.
            check(p.getForcedPose() == Pose.SWIMMING, "roll sets actual low collision posture");
            ticks(clock, p, t + 10L, 12);
            // After 22 ticks the probe sits at z+4.5, four blocks on, past the tunnel.
            check(Math.abs(p.getZ() - (base.getZ() + 4.5D)) < 0.01D, "physical four-block roll crosses one-block-high tunnel");
            check(p.getForcedPose() == null, "completed roll releases only owned forced pose");
            // Removes the tunnel roof for later phases.
            for (int z = 1; z <= 3; z++) level.setBlock(base.offset(0, 1, z), Blocks.AIR.defaultBlockState(), 3);

            t += 500L; clock.setGameTime(t); p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0, 0);
            acquire(p, "chained");
            // Trapdoor two blocks to the side and one ahead, placed in its default closed state.
            BlockPos gate = base.offset(2, 0, 1);
            level.setBlock(gate, Blocks.OAK_TRAPDOOR.defaultBlockState(), 3);
            // Aim low into the trapdoor so the ray targets the door itself.
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(gate).add(0.0D, 0.08D, 0.0D));
            cast(p, "chained_9_trava_improvisada");
            ticks(clock, p, t, 10);
            // Opens the door by direct setBlock; one tick later the hold must have shut it again.
            level.setBlock(gate, level.getBlockState(gate).setValue(BlockStateProperties.OPEN, true), 3);
            ticks(clock, p, t + 10L, 1);
            check(!level.getBlockState(gate).getValue(BlockStateProperties.OPEN), "real trapdoor held closed");
            // Once the five-second hold is over the door must stay open.
            ticks(clock, p, t + 11L, 100);
            level.setBlock(gate, level.getBlockState(gate).setValue(BlockStateProperties.OPEN, true), 3);
            ticks(clock, p, t + 111L, 1);
            check(level.getBlockState(gate).getValue(BlockStateProperties.OPEN), "finite door hold releases after five seconds");

            t += 500L; clock.setGameTime(t); acquire(p, "chained");
            // Nausea for 200 ticks, still active when checked 10 ticks after the cast.
            p.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 200));
            cast(p, "chained_9_vontade_comprimida");
            ticks(clock, p, t, 10);
            check(!p.hasEffect(MobEffects.NAUSEA), "willpower removes one actual confusion effect");

            t += 500L; clock.setGameTime(t); p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0, 0);
            acquire(p, "demoness");
            check(Catalog.INSTANCE.sequence("demoness_9").abilityIds().stream()
                    .allMatch(PowerDefinitions.completeIds()::contains), "all six Assassin9 adapters explicit");
            // Baseline read before the passive's first tick. With a player base of 0.1, the
            // expected value is 0.115.
            double speed = p.getAttributeValue(Attributes.MOVEMENT_SPEED);
            ticks(clock, p, t, 1);
            check(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed * 1.15D) < 0.001D,
                    "actual fifteen-percent passive speed");
            // A 20-block fall must keep a 0.75 multiplier rather than be cancelled.
            LivingFallEvent fall = new LivingFallEvent(p, 20, 1F);
            NeoForge.EVENT_BUS.post(fall);
            check(Math.abs(fall.getDamageMultiplier() - 0.75) < 0.001,
                    "passive quarter fall mitigation does not cancel large falls");
            // Removes the floor at z+2, making a gap the jump must cross.
            level.setBlock(base.offset(0, -1, 2), Blocks.AIR.defaultBlockState(), 3);
            // Fall distance is preset to 9, so the check can tell whether the ability's movement
            // reset it.
            t += 500L; clock.setGameTime(t); p.fallDistance = 9F;
            cast(p, "demoness_9_corpo_leve");
            ticks(clock, p, t, 15);
            check(p.getY() > base.getY() + 0.7D, "assisted jump follows a real upward arc over gap");
            ticks(clock, p, t + 15L, 5);
            check(Math.abs(p.getZ() - (base.getZ() + 4.5D)) < 0.01D, "jump lands exactly four blocks away");
            check(p.fallDistance == 9F, "ability movement cannot reset accumulated fall distance");
            // Restores the floor, then resets fall distance, re-centres the probe and empties its
            // hand for a bare-hand attack.
            level.setBlock(base.offset(0, -1, 2), Blocks.STONE.defaultBlockState(), 3);
            p.fallDistance = 0F;
            t += 500L; clock.setGameTime(t); p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0, 0);
            p.getInventory().setItem(0, ItemStack.EMPTY);
            // Skeleton at z+2.5 with yaw 0, facing +z like the probe, so the probe is behind it.
            Skeleton victim = EntityTypes.SKELETON.create(level, EntitySpawnReason.COMMAND);
            check(victim != null, "assassin native target exists");
            victim.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 2.5D, 0, 0);
            victim.setNoAi(true); entities.add(victim); check(level.addFreshEntity(victim), "assassin target loaded");
            cast(p, "demoness_9_golpe_de_assassinato");
            ticks(clock, p, t, 10);
            float victimHp = victim.getHealth();
            victim.hurtServer(level, level.damageSources().playerAttack(p), 4F);
            // 4 base damage plus the 6 bonus gives 10.
            check(Math.abs((victimHp - victim.getHealth()) - 10F) < 0.01F,
                    "real rear melee gains six HP before armor pipeline");
            t += 500L; clock.setGameTime(t); victim.setHealth(victim.getMaxHealth());
            // Resets health and invulnerability so the second hit is measured alone; yaw 180 turns
            // the skeleton to face the probe.
            victim.setInvulnerableTime(0); victim.damageCooldownTime = 0; victim.setYRot(180F);
            cast(p, "demoness_9_golpe_de_assassinato");
            ticks(clock, p, t, 10);
            victimHp = victim.getHealth();
            victim.hurtServer(level, level.damageSources().playerAttack(p), 4F);
            check(Math.abs((victimHp - victim.getHealth()) - 4F) < 0.01F,
                    "front attack consumes opening without backstab bonus");
            victim.discard();
            // Puts the probe four blocks above the floor, airborne, with fall distance 6.
            t += 500L; clock.setGameTime(t); p.snapTo(base.getX() + 0.5D, base.getY() + 4D, base.getZ() + 0.5D, 0, 0);
            p.setOnGround(false); p.fallDistance = 6F;
            cast(p, "demoness_9_queda_de_pluma");
            ticks(clock, p, t, 1);
            fall = new LivingFallEvent(p, 16, 1F); NeoForge.EVENT_BUS.post(fall);
            // The prepared cushion must zero the multiplier for a 16-block fall.
            check(fall.getDamageMultiplier() == 0F, "prepared feather cushions one fall within exact sixteen-block cap");
            // A second identical fall gets only the passive 0.75, so the cushion is single use.
            fall = new LivingFallEvent(p, 16, 1F); NeoForge.EVENT_BUS.post(fall);
            check(Math.abs(fall.getDamageMultiplier() - 0.75) < 0.001,
                    "feather cannot be reused without another cast");
            ExpansionPowers.clear(p.getUUID());
            check(Math.abs(p.getAttributeValue(Attributes.MOVEMENT_SPEED) - speed) < 0.001D,
                    "assassin cleanup restores only owned speed modifier");

            t += 500L; clock.setGameTime(t); p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0, 0);
            // Clears the fall distance of 6 left by the feather phase.
            p.fallDistance = 0F;
            acquireEightFixture(p, "chained");
            check(Catalog.INSTANCE.sequence("chained_8").abilityIds().stream()
                    .allMatch(PowerDefinitions.completeIds()::contains), "all six Lunatic8 adapters explicit");
            // Baseline, so the check isolates the ×1.30 frenzy modifier.
            double attackSpeed = p.getAttributeValue(Attributes.ATTACK_SPEED);
            cast(p, "chained_8_frenesi_voluntario");
            ticks(clock, p, t, 8);
            check(Math.abs(p.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed * 1.30D) < 0.001D,
                    "frenzy changes real attack-speed attribute");
            // Slowness amplifier 1 (level II) for 200 ticks, the restriction the heart ability
            // must remove.
            p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 200, 1));
            cast(p, "chained_8_coracao_indocil");
            ticks(clock, p, t + 8L, 16);
            check(!p.hasEffect(MobEffects.SLOWNESS)
                    && MadmanPowers.pressure(p) >= 15, "heart removes exactly a light restriction and charges persistent pressure");
            int pressure = MadmanPowers.pressure(p);
            // Ends the frenzy by option; the attack modifier must go at once, without waiting for
            // a tick.
            MadmanPowers.option(p, "end_frenzy");
            check(!MadmanPowers.frenzy(p)
                    && Math.abs(p.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed) < 0.001D,
                    "voluntary exit immediately releases attack modifier");
            // Pressure must survive a clear.
            ExpansionPowers.clear(p.getUUID());
            check(MadmanPowers.pressure(p) == pressure,
                    "logout-style cleanup cannot erase earned pressure");

            // Resets pressure through the persistent tag, so this phase starts from zero.
            t += 500L; clock.setGameTime(t); p.getPersistentData().putInt("lotm_lunatic_pressure", 0);
            acquireEightFixture(p, "chained");
            // Frenzy is cast first, and the rush follows eight ticks later.
            cast(p, "chained_8_frenesi_voluntario");
            ticks(clock, p, t, 8);
            cast(p, "chained_8_arrancada_febril");
            ticks(clock, p, t + 8L, 14);
            check(p.getForcedPose() == Pose.SWIMMING, "febrile rush uses low physical posture in roll phase");
            ticks(clock, p, t + 22L, 6);
            check(p.getForcedPose() == null
                    && Math.abs(p.getZ() - (base.getZ() + 4.5D)) < 0.01D,
                    "febrile jump and roll finish four blocks away without permanent pose");

            t += 500L; clock.setGameTime(t); p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0, 0);
            acquireEightFixture(p, "chained");
            p.getInventory().setItem(0, ItemStack.EMPTY);
            // Runs before spawning the witch; the lookup checks after the add include the chunk's
            // ticking status in their failure message.
            loading.ensureVisible();
            Witch witch = EntityTypes.WITCH.create(level, EntitySpawnReason.COMMAND);
            check(witch != null, "lunatic native target exists");
            witch.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 2.5D, 0, 0);
            // 100 maximum health and health, so the witch survives every strike.
            witch.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100D);
            witch.setHealth(100F);
            witch.setNoAi(true); entities.add(witch); check(level.addFreshEntity(witch), "lunatic native target loaded");
            check(level.getEntity(witch.getUUID()) == witch,
                    "witch lookup immediately after add; ticking=" + level.getChunkSource()
                            .isPositionTicking(net.minecraft.world.level.ChunkPos.containing(base).pack()));
            cast(p, "chained_8_golpe_erratico");
            ticks(clock, p, t, 8);
            check(level.getEntity(witch.getUUID()) == witch, "witch lookup after strike channel");
            float patternHp = witch.getHealth();
            // Sneaking only on the second strike gives the alternating pattern; invulnerability is
            // reset before each strike so all three register.
            for (int strike = 0; strike < 3; strike++) {
                p.setShiftKeyDown(strike == 1); witch.setInvulnerableTime(0); witch.damageCooldownTime = 0;
                witch.hurtServer(level, level.damageSources().playerAttack(p), 2F);
            }
            p.setShiftKeyDown(false);
            check(level.getEntity(witch.getUUID()) == witch, "witch lookup after three confirmed hits");
            // 3 × 2 = 6 plus 5 on the third strike gives 11.
            check(Math.abs((patternHp - witch.getHealth()) - 11F) < 0.01F,
                    "three alternating real contacts add five HP only on third");
            t += 500L; clock.setGameTime(t); acquireEightFixture(p, "chained");
            // Before any shield block, the laugh must be rejected.
            check(ExpansionPowers.prepare(p, "chained_8_riso_desconcertante") != null,
                    "laugh cannot fabricate a shield-block receipt");
            // A shield-block event for a 4-damage witch attack with the blocked flag true, posted
            // through the real bus.
            LivingShieldBlockEvent shieldReceipt = new LivingShieldBlockEvent(p,
                    new DamageContainer(level.damageSources().mobAttack(witch), 4F), 4F, true);
            NeoForge.EVENT_BUS.post(shieldReceipt);
            // The witch targets the probe, so the distraction has a target to clear.
            witch.setTarget(p);
            String laughReason = ExpansionPowers.prepare(p, "chained_8_riso_desconcertante");
            // The failure message dumps the witch's state and query results, showing which target
            // condition failed.
            check(laughReason == null, "native shield receipt prepared laugh: " + laughReason
                    + "; witch=" + witch.isAlive() + ",invulnerable=" + witch.isInvulnerable()
                    + ",allied=" + witch.isAlliedTo(p) + ",sight=" + p.hasLineOfSight(witch)
                    + ",distance=" + p.distanceTo(witch) + ",tags=" + witch.entityTags()
                    + ",queryContains=" + level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                    p.getBoundingBox().inflate(8D)).contains(witch)
                    + ",now=" + level.getGameTime()
                    + ",bbox=" + p.getBoundingBox()
                    + ",immuneUntil=" + MadmanPowers.controlImmuneUntil(witch.getUUID())
                    + ",removed=" + witch.isRemoved()
                    + ",idLookup=" + (level.getEntity(witch.getUUID()) == witch)
                    + ",livingQuery=" + level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                    p.getBoundingBox().inflate(8D)).contains(witch));
            // Cancels the preparation made by the probe call above, so cast begins its own
            // prepare.
            ExpansionPowers.cancel(p);
            cast(p, "chained_8_riso_desconcertante");
            ticks(clock, p, t, 16);
            check(witch.getTarget() == null, "native shield-event receipt enables one-second distraction");
            // Resets invulnerability and records health before the first witch hit.
            p.setInvulnerableTime(0); p.damageCooldownTime = 0; float patientHp = p.getHealth();
            p.hurtServer(level, level.damageSources().mobAttack(witch), 5F);
            check(p.getHealth() == patientHp, "distraction causes the next direct attack to miss");
            p.setInvulnerableTime(0); p.damageCooldownTime = 0;
            // The second hit must land: the miss applies once.
            p.hurtServer(level, level.damageSources().mobAttack(witch), 5F);
            check(p.getHealth() < patientHp, "accuracy reduction is consumed once, not permanent immunity");
            witch.discard();

            t += 500L; clock.setGameTime(t); acquireEightFixture(p, "chained");
            // Pressure 60 through the persistent tag, with the amulet in slot 0.
            p.getPersistentData().putInt("lotm_lunatic_pressure", 60);
            p.getInventory().setItem(0, new ItemStack(SequenceNineContent.SELF_CONTROL_AMULET.get()));
            // Looks at the floor two blocks ahead, where the amulet is dropped.
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    net.minecraft.world.phys.Vec3.atBottomCenterOf(base.offset(0, 0, 2)));
            cast(p, "chained_8_ancora_de_autocontrole");
            ticks(clock, p, t, 16);
            // Finds item entities within 8 blocks that hold the amulet.
            List<net.minecraft.world.entity.item.ItemEntity> amulets = level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class, p.getBoundingBox().inflate(8D),
                    e -> e.getItem().is(SequenceNineContent.SELF_CONTROL_AMULET.get()));
            check(amulets.size() == 1 && p.getInventory().countItem(SequenceNineContent.SELF_CONTROL_AMULET.get()) == 0,
                    "anchor transfers one real amulet from hand into world");
            net.minecraft.world.entity.item.ItemEntity amulet = amulets.getFirst();
            // Recorded so finally discards it if it survives.
            entities.add(amulet);
            ticks(clock, p, t + 16L, 4);
            // 60 − 8 = 52 after four more ticks.
            check(MadmanPowers.pressure(p) == 52,
                    "safe quiet retreat to actual anchor dissipates eight pressure");
            // Lava damage of 10 destroys the item entity.
            amulet.hurtServer(level, level.damageSources().lava(), 10F);
            check(amulet.isRemoved(), "physical amulet can actually be destroyed");
            pressure = MadmanPowers.pressure(p);
            ticks(clock, p, t + 20L, 20);
            // Over the next 20 ticks pressure may drop by at most 1, so the faster rate must stop
            // with the anchor.
            check(MadmanPowers.pressure(p) >= pressure - 1, "destroyed anchor cannot keep fast pressure recovery");
            // A fresh amulet with pickup delay 600 and an anchor tag expiring at t − 1 models
            // persisted data from an anchor whose time has passed.
            net.minecraft.world.entity.item.ItemEntity expiredAmulet =
                    new net.minecraft.world.entity.item.ItemEntity(level, base.getX() + 2.5D, base.getY(), base.getZ() + 0.5D,
                            new ItemStack(SequenceNineContent.SELF_CONTROL_AMULET.get()));
            expiredAmulet.setPickUpDelay(600);
            expiredAmulet.getPersistentData().putLong("lotm_control_anchor_until", t - 1L);
            entities.add(expiredAmulet);
            // Adding the entity runs the real entity-load lifecycle.
            check(level.addFreshEntity(expiredAmulet), "expired anchor reload fixture enters actual world");
            // Both the delay and the tag must be cleared by the time addFreshEntity returns.
            check(!expiredAmulet.hasPickUpDelay()
                    && expiredAmulet.getPersistentData().getLongOr("lotm_control_anchor_until", 0L) == 0L,
                    "expired persisted anchor immediately unlocks on entity load");
            return checks;
        } finally {
            // Restore the permissive use check even if an assertion fails.
            WorldService.setUsePermission((player, pos) -> true);
            // Powers and the probe are removed only if the probe was created.
            if (p != null) {
                ExpansionPowers.clear(p.getUUID());
                level.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
            }
            // Entities already gone, such as discarded mobs or the destroyed amulet, are skipped.
            for (Entity entity : entities) if (!entity.isRemoved()) entity.discard();
            // Restores every saved position in insertion order, which also undoes fixture blocks
            // placed during the phases.
            for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(), 3);
            clock.setGameTime(original);
            server.setDifficulty(difficulty, true);
            // loading stays null if the run failed before the area was created.
            if (loading != null) loading.close();
        }
    }
}
