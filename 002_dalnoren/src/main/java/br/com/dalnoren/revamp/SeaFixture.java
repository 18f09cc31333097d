/*
 * Builds a throwaway arena in the overworld and drives a fake player through sea abilities by
 * sending network actions and advancing game time by hand. The constructor runs only when the
 * lotm.smoke property is set. It records game time and difficulty, saves every block in a 29×6×29
 * box, replaces the box with a stone floor under air, and adds the probe. ready resets the probe
 * and spawned actors between scenarios, ck counts assertions, and report writes the tally. close
 * puts back the saved blocks, time and difficulty and removes the probe and actors, so it belongs
 * at the end of a try-with-resources block.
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
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

/**
 * Bounded smoke-test fixture: clears an area, spawns a probe player and drives
 * sea abilities through player actions and ticks, restoring the world on close.
 */
final class SeaFixture implements AutoCloseable {
    final MinecraftServer server;
    final ServerLevel l;
    /**
     * Cast of the overworld's level data, so ticks() can move game time forward directly and
     * close() can set it back.
     */
    final ServerLevelData clock;
    /**
     * Game time at construction, restored by close().
     */
    final long before;
    final Difficulty difficulty;
    /**
     * Arena center at y 288. Only the layer just below it becomes stone.
     */
    final BlockPos base;
    /**
     * Bottom center of base, where the probe is placed and from which zombie offsets and actor
     * resets are measured.
     */
    final Vec3 at;
    final SmokeLoadedArea area;

    /**
     * Fake player tuned to act like a survival player. pvp controls whether it can hurt other
     * players, and rejectTeleport makes every teleport fail.
     */
    static final class Probe extends FakePlayer {
        boolean pvp;
        /**
         * ready() does not reset this flag, so a scenario that sets it must clear it itself.
         */
        boolean rejectTeleport;

        Probe(ServerLevel l, String name) {
            // Each probe gets a fresh random UUID.
            super(l, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            // Let the probe take damage like a normal player.
            setPermanentlyInvulnerable(false);
            // Marks the fake connection's client as loaded. teleportTo repeats this after a
            // successful move.
            connection.markClientLoaded();
        }

        @Override
        public boolean canHarmPlayer(Player target) {
            // Even with pvp on, the probe cannot harm itself.
            return pvp && target != this;
        }

        /** Always report a fully charged attack. */
        @Override
        public float getAttackStrengthScale(float partialTick) {
            return 1.0f;
        }

        /** Real AbstractContainerMenu path, but no client screen is requested. */
        public java.util.OptionalInt openMenu(
                net.minecraft.world.MenuProvider provider,
                java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extra) {
            // The fixed container id 64 is both handed to createMenu and returned. The extra
            // buffer writer is ignored, so no screen data is produced.
            var menu = provider.createMenu(64, getInventory(), this);
            // When the provider builds no menu, containerMenu stays unchanged and the result is
            // empty.
            if (menu == null) return java.util.OptionalInt.empty();
            containerMenu = menu;
            return java.util.OptionalInt.of(64);
        }

        /**
         * Optionally refuses the teleport; on success also moves the probe to the
         * target position and marks the client as loaded again.
         */
        @Override
        public boolean teleportTo(ServerLevel destination, double x, double y, double z,
                                  java.util.Set<net.minecraft.world.entity.Relative> relatives,
                                  float yaw, float pitch, boolean color) {
            // A refused teleport skips the superclass entirely, so position and dimension stay as
            // they were.
            if (rejectTeleport) return false;
            boolean accepted = super.teleportTo(destination, x, y, z, relatives, yaw, pitch, color);
            if (accepted) {
                // After an accepted teleport, the target coordinates and rotation are applied
                // directly with snapTo.
                snapTo(x, y, z, yaw, pitch);
                hasChangedDimension();
                connection.markClientLoaded();
            }
            return accepted;
        }

        /** Completes the item currently being used. */
        void finishMeal() { completeUsingItem(); }

        /** Update vanilla's fluid measurement. */
        void refreshFluids() {
            // Runs the base tick first, then recomputes fluid interaction, so fluid checks see the
            // blocks placed at that moment.
            baseTick();
            updateFluidInteraction();
        }
    }

    /**
     * Original block states keyed by immutable position, in insertion order. close() restores them
     * from here, and ready() scans these keys for leftover water.
     */
    final Map<BlockPos, BlockState> saved = new LinkedHashMap<>();
    /**
     * Entities spawned through zombie(). ready() repositions and heals them, and close() removes
     * them.
     */
    final List<Entity> actors = new ArrayList<>();
    final Probe p;
    /**
     * Incremented by every ck call, passed or failed. report() writes the final count.
     */
    int checks;

    SeaFixture(MinecraftServer server, int x) throws Exception {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case,
        // so the fixture cannot be built outside a smoke run.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        this.server = server;
        l = server.overworld();
        clock = (ServerLevelData) l.getLevelData();
        before = clock.getGameTime();
        difficulty = l.getDifficulty();
        // y and z are fixed and only x varies, so fixtures built with different x values use
        // different arenas.
        base = new BlockPos(x, 288, -13568);
        at = Vec3.atBottomCenterOf(base);
        area = new SmokeLoadedArea(l, base);
        p = new Probe(l, "SeaProbe");
        // Difficulty is forced to NORMAL and restored from the saved value in close().
        server.setDifficulty(Difficulty.NORMAL, true);
        // Allow block use everywhere while the fixture runs.
        WorldService.setUsePermission((player, pos) -> true);

        // Load each chunk, remember the original block, then lay a stone floor
        // with air above it.
        for (BlockPos b : BlockPos.betweenClosed(base.offset(-14, -1, -14), base.offset(14, 4, 14))) {
            // betweenClosed reuses one mutable position. Without immutable() every map key would
            // be the same changing object.
            BlockPos key = b.immutable();
            // Loads the chunk before its block is read and overwritten.
            l.getChunkAt(key);
            saved.put(key, l.getBlockState(key));
            // Only y 287 is below base, so the floor is one stone layer and y 288 to 292 become
            // air.
            l.setBlock(key, key.getY() < base.getY() ? Blocks.STONE.defaultBlockState()
                : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The probe is positioned before it joins the level.
        p.snapTo(at.x, at.y, at.z, 0, 0);
        l.addNewPlayer(p);
        area.ensureVisible();
    }

    void ck(boolean value, String message) {
        checks++;
        if (!value) throw new IllegalStateException("sea_fixture: " + message);
    }

    /**
     * The tolerance is strict. With expected 1.0, actual 1.03 passes and 1.05 fails.
     */
    void near(double actual, double expected, String name) {
        ck(Math.abs(actual - expected) < 0.04D, name + " actual=" + actual + " expected=" + expected);
    }

    /**
     * Refills health and zeroes both hit-cooldown timers, so the next damage lands at once instead
     * of being absorbed by invulnerability frames.
     */
    void fresh(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        entity.setInvulnerableTime(0);
        entity.damageCooldownTime = 0;
    }

    /**
     * Resets the probe to a known state for a scenario: runtime, inventory, effects, position,
     * saved tags, occult and character state at the given tyrant sequence, zero armor, full
     * health, and sea state. An empty path skips binding.
     */
    void ready(int sequence, String path) {
        RevampRuntime.clear(p);
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.snapTo(at.x, at.y, at.z, 0, 0);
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
        PlayerService.save(p, CharacterState.adminSequence("tyrant", sequence));
        p.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        fresh(p);
        SeaArts.clear(p);
        SeaTempest.clear(p);
        // Removes any water left anywhere in the arena by an earlier scenario.
        for (BlockPos spot : saved.keySet()) if (l.getFluidState(spot).is(FluidTags.WATER))
            l.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (String key : java.util.List.of("lotm_sea_air", "lotm_sea_breath_at", "lotm_sea_charges",
                "lotm_sea_charge_at", "lotm_sea_wind", "lotm_sea_water", "lotm_sea_lightning",
                "lotm_sea_song", "lotm_sea_scales_ready")) p.getPersistentData().remove(key);
        p.getAbilities().mayfly = false;
        p.getAbilities().flying = false;
        // Re-measures fluids after the water is cleared, so the probe no longer counts as wet.
        p.refreshFluids();
        for (Entity entity : actors) if (entity instanceof LivingEntity living) {
            // Offset 13 stays inside the ±14 arena, which puts actors near a corner, away from the
            // probe.
            entity.snapTo(at.add(13.0D, 0.0D, 13.0D));
            fresh(living);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.getPersistentData().remove("lotm_sea_wet_until");
            entity.getPersistentData().remove("lotm_ocean_song_immune");
            entity.getPersistentData().remove("lotm_ocean_noise");
        }
        p.pvp = false;
        if (!path.isEmpty()) bind(path);
        // One runtime tick so the reset and the binding take effect before the scenario starts.
        RevampRuntime.tick(p);
    }

    void bind(String path) {
        CharacterState state = PlayerService.state(p);
        // Binds the path to slot 0,0. A refused bind fails the check and throws before anything is
        // saved.
        ck(state.bind(0, 0, path).allowed(), "bind " + path);
        PlayerService.save(p, state);
    }

    void cast() { PlayerService.action(p, new LotmNetwork.Action("cast", "", 0)); }

    void aux() { PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0)); }

    /**
     * The shift key is down only while the cast action is handled, so later casts are plain.
     */
    void shift() {
        p.setShiftKeyDown(true);
        cast();
        p.setShiftKeyDown(false);
    }

    void aim(Vec3 target) { p.lookAt(EntityAnchorArgument.Anchor.EYES, target); }

    /**
     * The block center is 0.5 above its base, so +0.499 aims just below the top face. With base y
     * 287, that aims at y 287.999, the top of the floor.
     */
    void ground(BlockPos block) { aim(Vec3.atCenterOf(block).add(0.0D, 0.499D, 0.0D)); }

    /**
     * Each step adds one game tick, bumps the probe's tickCount and runs the runtime tick. No
     * entity physics runs.
     */
    void ticks(int count) {
        for (int index = 0; index < count; index++) {
            clock.setGameTime(clock.getGameTime() + 1L);
            p.tickCount++;
            RevampRuntime.tick(p);
        }
    }

    void hold(int ticks) {
        for (int index = 0; index < ticks; index++) {
            // A hold action is sent every tenth tick starting at 0. hold(25) sends it at 0, 10 and
            // 20, over 25 ticks.
            if (index % 10 == 0) PlayerService.action(p, new LotmNetwork.Action("revamp_hold", "", 0));
            ticks(1);
        }
    }

    void release(boolean housekeeping) {
        // The housekeeping flag reaches the release handler as the shift key state during that
        // single action.
        p.setShiftKeyDown(housekeeping);
        PlayerService.action(p, new LotmNetwork.Action("revamp_release", "", 0));
        p.setShiftKeyDown(false);
    }

    /**
     * Spawns a zombie at the given x/z offset from at, with no AI, 100 health and no armor, and
     * registers it as an actor.
     */
    Zombie zombie(double dx, double dz) {
        Zombie zombie = EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
        // Serves as the null check. A failed create throws here, before snapTo.
        ck(zombie != null, "native zombie");
        zombie.snapTo(at.x + dx, at.y, at.z + dz, 0, 0);
        zombie.setNoAi(true);
        zombie.setOnGround(true);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        // Runs after max health is raised, so health is filled to the new 100.
        fresh(zombie);
        l.addFreshEntity(zombie);
        actors.add(zombie);
        area.ensureVisible();
        return zombie;
    }

    /**
     * Returns the "seaArts" object that SeaArts.snapshot writes into a scratch root.
     */
    JsonObject sea() {
        JsonObject root = new JsonObject();
        SeaArts.snapshot(p, root);
        return root.getAsJsonObject("seaArts");
    }

    JsonObject tempest() {
        JsonObject root = new JsonObject();
        SeaTempest.snapshot(p, root);
        return root.getAsJsonObject("seaTempest");
    }

    /**
     * Live snowballs carrying the lotm_sea_bolt tag, searched within 28 blocks around the probe's
     * bounding box.
     */
    List<Snowball> bolts() {
        return l.getEntitiesOfClass(Snowball.class, p.getBoundingBox().inflate(28.0D),
            bolt -> bolt.isAlive() && bolt.getPersistentData().getBooleanOr("lotm_sea_bolt", false));
    }

    void flightTicks(int count) {
        for (int index = 0; index < count; index++) {
            ticks(1);
            // ticks() runs no physics, so the probe is moved by its own velocity after each tick.
            p.move(net.minecraft.world.entity.MoverType.SELF, p.getDeltaMovement());
        }
    }

    void fluid(boolean wet) {
        // Fills or clears a 3×3×3 block around base, from y 288 to 290, which covers the probe's
        // standing spot.
        for (BlockPos b : BlockPos.betweenClosed(base.offset(-1, 0, -1), base.offset(1, 2, 1)))
            l.setBlock(b, wet ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                Block.UPDATE_CLIENTS);
        p.refreshFluids();
        // After the fluid refresh, one more base tick lets wet or dry state take effect.
        p.baseTick();
    }

    double sp() { return PlayerService.state(p).spirituality(); }

    void impact(Projectile projectile, Entity victim, Vec3 position) {
        // Posts the impact event straight to the NeoForge bus with an entity hit at the given
        // position, with no real collision.
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, new EntityHitResult(victim, position)));
    }

    /**
     * A plane along x at center's z, so it blocks movement or line of sight along z.
     */
    void wall(BlockPos center, boolean enabled) {
        // Five blocks wide and three high: stone when enabled, air otherwise.
        for (BlockPos b : BlockPos.betweenClosed(center.offset(-2, 0, 0), center.offset(2, 2, 0)))
            l.setBlock(b, enabled ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                Block.UPDATE_CLIENTS);
    }

    void report(String name, int modules) throws Exception {
        JsonObject root = new JsonObject();
        // The status is always PASS. The only variable values are the check count and the module
        // count.
        root.addProperty("status", "PASS");
        root.addProperty("checks", checks);
        root.addProperty("modulesExercised", modules);
        root.addProperty("nativeDamageAndPhysicalResources", true);
        root.addProperty("clientOpened", false);
        // The file goes under build-reports/0490 relative to the working directory, named after
        // the scenario.
        Path out = Path.of("build-reports/0490/" + name + "-server.json");
        Files.createDirectories(out.getParent());
        Files.writeString(out, new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    @Override public void close() {
        WorldService.setUsePermission((player, pos) -> true);
        RevampRuntime.clear(p);
        // The probe leaves the level before the blocks under it are restored.
        l.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        for (Entity entity : actors) {
            // Player actors need removePlayerImmediately. Other entities are discarded.
            if (entity instanceof ServerPlayer player) {
                l.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
                continue;
            }
            entity.discard();
        }
        // Writes back every saved block in the order it was recorded.
        for (Map.Entry<BlockPos, BlockState> e : saved.entrySet())
            l.setBlock(e.getKey(), e.getValue(), Block.UPDATE_CLIENTS);
        // Rewinds game time by all the ticks the scenarios added.
        clock.setGameTime(before);
        server.setDifficulty(difficulty, true);
        area.close();
    }
}
