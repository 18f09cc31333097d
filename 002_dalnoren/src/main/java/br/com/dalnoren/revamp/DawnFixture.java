/*
 * Builds a temporary test arena in the overworld and a fake-player probe, and gives smoke tests
 * small helpers to reset the probe, send it network-style actions, advance game time and assert
 * results. The constructor saves every block it overwrites, along with the game time and the
 * difficulty. close puts all of these back and removes the probe and every entity listed in
 * actors. Callers construct it in try-with-resources, call ready before each section, drive
 * actions and ticks, and call report at the end. ck counts each assertion and throws on the first
 * failure.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

final class DawnFixture implements AutoCloseable {
    final MinecraftServer server;
    final ServerLevel l;
    final ServerLevelData clock;
    /**
     * Game time at construction; ticks moves it forward and close restores it.
     */
    final long before;
    final Difficulty difficulty;
    final BlockPos base;
    final Vec3 at;
    final SmokeLoadedArea area;

    static final class Probe extends FakePlayer {
        boolean pvp;

        Probe(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            // Left vulnerable so that hurtServer calls in tests actually deal damage.
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }

        @Override
        public boolean canHarmPlayer(Player target) {
            // Players can be harmed only while pvp is set, and never the probe itself.
            return pvp && target != this;
        }

        @Override
        public float getAttackStrengthScale(float adjustTicks) {
            // Always reports a fully recharged attack, so back-to-back attacks in a test deal
            // comparable damage.
            return 1.0F;
        }
    }

    /**
     * Original state of every cleared block, kept in insertion order and replayed by close.
     */
    final Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
    /**
     * Entities spawned by tests; close removes each of them.
     */
    final List<Entity> actors = new ArrayList<>();
    final Probe p;
    /**
     * Number of ck calls made, including those that passed.
     */
    int checks;

    DawnFixture(MinecraftServer server, int x) throws Exception {
        // Refuses to run unless the JVM was started with the system property lotm.smoke set to
        // true, since the constructor rewrites world blocks.
        if (!Boolean.getBoolean("lotm.smoke")) {
            throw new IllegalStateException("fixture_only");
        }
        this.server = server;
        this.l = server.overworld();
        this.clock = (ServerLevelData) l.getLevelData();
        this.before = clock.getGameTime();
        this.difficulty = l.getDifficulty();
        // x comes from the caller; y and z are fixed.
        this.base = new BlockPos(x, 288, -13568);
        this.at = Vec3.atBottomCenterOf(base);
        this.area = new SmokeLoadedArea(l, base);
        this.p = new Probe(l, "DawnProbe");
        server.setDifficulty(Difficulty.NORMAL, true);
        WorldService.setUsePermission((player, pos) -> true);
        // Clears a 29 by 29 footprint from one layer below base to four above (6 layers, 5046
        // blocks): the bottom layer becomes a stone floor and the rest air. Each position is made
        // immutable because betweenClosed reuses one mutable object, and its chunk is loaded
        // before the old state is saved.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-14, -1, -14), base.offset(14, 4, 14))) {
            pos = pos.immutable();
            l.getChunkAt(pos);
            saved.put(pos, l.getBlockState(pos));
            l.setBlock(pos, pos.getY() < base.getY() ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        }
        // Places the probe at the bottom centre of base, facing yaw 0 and pitch 0, before adding
        // it to the level.
        p.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        l.addNewPlayer(p);
        area.ensureVisible();
    }

    void ck(boolean condition, String message) {
        checks++;
        if (!condition) {
            throw new IllegalStateException("dawn_fixture: " + message);
        }
    }

    /**
     * Passes when the two values differ by less than 0.04 in either direction; for example, 7.63
     * against 7.6 passes and 7.65 fails.
     */
    void near(double actual, double expected, String message) {
        ck(Math.abs(actual - expected) < 0.04D, message + " actual=" + actual + " expected=" + expected);
    }

    /**
     * Restores full health and zeroes invulnerability and damage cooldown so the next hit is not
     * ignored.
     */
    void fresh(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        entity.setInvulnerableTime(0);
        entity.damageCooldownTime = 0;
    }

    /**
     * Resets the probe for a new section. Runtime state, inventory, effects, position, sneaking,
     * motion and the listed persistent-data keys are cleared, occult state is emptied, and the
     * character is set to twilight_giant at the given sequence. The module is then bound and one
     * runtime tick runs. Armour is zeroed so damage checks see unreduced hits.
     */
    void ready(int sequence, String module) {
        RevampRuntime.clear(p);
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        p.setShiftKeyDown(false);
        p.setDeltaMovement(Vec3.ZERO);
        p.setOnGround(true);
        p.getPersistentData().remove("lotm_spell_silence_until");
        p.getPersistentData().remove("lotm_dawn_combat");
        p.getPersistentData().remove("lotm_dawn_arm_mode");
        p.getPersistentData().remove("lotm_martial_resource_v1");
        p.getPersistentData().remove("lotm_pyre_mode");
        p.getPersistentData().remove("lotm_pyre_heat");
        p.getPersistentData().remove("lotm_reaping_reads");
        OccultService.save(p, new OccultState());
        PlayerService.save(p, CharacterState.adminSequence("twilight_giant", sequence));
        p.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        fresh(p);
        bind(module);
        RevampRuntime.tick(p);
    }

    /**
     * Binds the module to slot (0, 0), failing the run if the binding is refused, then saves the
     * changed state.
     */
    void bind(String module) {
        CharacterState state = PlayerService.state(p);
        ck(state.bind(0, 0, module).allowed(), "bind " + module);
        PlayerService.save(p, state);
    }

    void cast() {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    void aux() {
        PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0));
    }

    /**
     * Sneak is held only for the duration of the cast and cleared right after.
     */
    void shift() {
        p.setShiftKeyDown(true);
        cast();
        p.setShiftKeyDown(false);
    }

    void aim(Vec3 eye) {
        p.lookAt(EntityAnchorArgument.Anchor.EYES, eye);
    }

    /**
     * Aims just inside the top face of the given block.
     */
    void ground(BlockPos block) {
        aim(Vec3.atCenterOf(block).add(0.0D, 0.499D, 0.0D));
    }

    /**
     * Each step advances the world game time and the probe's tickCount by one and runs
     * RevampRuntime.tick for the probe only; the level and other entities are not ticked here.
     */
    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            p.tickCount++;
            RevampRuntime.tick(p);
        }
    }

    /**
     * Sends a hold action every tenth step starting at step 0. For example, hold(25) sends three,
     * at steps 0, 10 and 20, while advancing 25 ticks.
     */
    void hold(int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (i % 10 == 0) {
                PlayerService.action(p, new LotmNetwork.Action("revamp_hold", "", 0));
            }
            ticks(1);
        }
    }

    void release(boolean sneak) {
        p.setShiftKeyDown(sneak);
        PlayerService.action(p, new LotmNetwork.Action("revamp_release", "", 0));
        p.setShiftKeyDown(false);
    }

    /**
     * Spawns a zombie with no AI, 100 max health and no armour at an offset from the arena centre,
     * and tracks it in actors for removal.
     */
    Zombie zombie(double dx, double dz) {
        Zombie target = EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
        ck(target != null, "native zombie");
        target.snapTo(at.x + dx, at.y, at.z + dz, 0.0F, 0.0F);
        target.setNoAi(true);
        target.setOnGround(true);
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
        target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        fresh(target);
        l.addFreshEntity(target);
        actors.add(target);
        area.ensureVisible();
        return target;
    }

    /**
     * Fills a fresh JSON object through DawnGuardian.snapshot and returns its dawn member.
     */
    JsonObject dawn() {
        JsonObject data = new JsonObject();
        DawnGuardian.snapshot(p, data);
        return data.getAsJsonObject("dawn");
    }

    /**
     * Works the same way for DawnArts and its dawnArts member. Tests read fields such as
     * technique, techniqueTicks and response from the result.
     */
    JsonObject arts() {
        JsonObject data = new JsonObject();
        DawnArts.snapshot(p, data);
        return data.getAsJsonObject("dawnArts");
    }

    double sp() {
        return PlayerService.state(p).spirituality();
    }

    /**
     * Posts an impact event directly on the NeoForge bus, as if the projectile had struck the
     * target at hit.
     */
    void impact(Projectile projectile, Entity target, Vec3 hit) {
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, new EntityHitResult(target, hit)));
    }

    /**
     * Fills or clears a wall five blocks wide along x and three blocks high, one block thick at
     * start's z.
     */
    void wall(BlockPos start, boolean solid) {
        for (BlockPos pos : BlockPos.betweenClosed(start.offset(-2, 0, 0), start.offset(2, 2, 0))) {
            l.setBlock(pos, solid ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /**
     * Writes a pretty-printed PASS summary with the check count to
     * build-reports/0480/<prefix>-server.json, creating the directories as needed.
     */
    void report(String prefix, int exercised) throws Exception {
        var summary = new JsonObject();
        summary.addProperty("status", "PASS");
        summary.addProperty("checks", checks);
        summary.addProperty("modulesExercised", exercised);
        summary.addProperty("nativeDamageAndPhysicalResources", true);
        summary.addProperty("clientOpened", false);
        var out = Path.of("build-reports/0480/" + prefix + "-server.json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(summary));
    }

    @Override
    public void close() {
        WorldService.setUsePermission((player, pos) -> true);
        RevampRuntime.clear(p);
        l.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        for (Entity actor : actors) {
            if (actor instanceof ServerPlayer player) {
                l.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
            } else {
                actor.discard();
            }
        }
        for (Map.Entry<BlockPos, BlockState> entry : saved.entrySet()) {
            l.setBlock(entry.getKey(), entry.getValue(), 2);
        }
        clock.setGameTime(before);
        server.setDifficulty(difficulty, true);
        area.close();
    }
}
