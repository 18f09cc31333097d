/*
 * Builds a throwaway test arena on a live server for exercising the sea and tempest powers through
 * a fake player, then undoes its changes. The constructor records the game time and difficulty,
 * saves and clears a block box around a base position, and spawns the Probe. Each case calls
 * ready() to reset the probe, its powers and any spawned actors. It then drives RevampRuntime
 * through ticks(), hold() and the action helpers and asserts with ck()/near(). close() removes the
 * entities and writes back every saved block, the clock and the difficulty.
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
import net.minecraft.server.PlayerAdvancements;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

final class SeaFixture implements AutoCloseable {
    final MinecraftServer server;
    final ServerLevel l;
    final ServerLevelData clock;
    /**
     * Captured before any test runs so close() can put back the game time and difficulty that
     * ticks() and the constructor change.
     */
    final long before;
    final Difficulty difficulty;
    final BlockPos base;
    final Vec3 at;
    final SmokeLoadedArea area;

    /**
     * Fake player used as the test subject; its flags let a case allow player-versus-player hits
     * or refuse teleports, and its package-private helpers expose protected ticking and eating
     * steps.
     */
    static final class Probe extends FakePlayer {
        boolean pvp;
        boolean rejectTeleport;
        private PlayerAdvancements nativeAdvancements;

        /**
         * Replaces the fake player's advancements with a real PlayerAdvancements backed by the
         * given file; until this is called, getAdvancements() falls back to the inherited one.
         */
        void useNativeAdvancements(java.nio.file.Path path) {
            var server = level().getServer();
            nativeAdvancements = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(), server.getAdvancements(), path, this);
        }

        @Override public PlayerAdvancements getAdvancements() {
            return nativeAdvancements == null ? super.getAdvancements() : nativeAdvancements;
        }

        Probe(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            setPermanentlyInvulnerable(false);
            connection.markClientLoaded();
        }
        /**
         * Harm against other players is allowed only while pvp is set, and never against itself.
         */
        @Override public boolean canHarmPlayer(Player other) { return pvp && other != this; }
        /**
         * Reports full attack strength on every call, so melee damage in a test does not depend on
         * the attack cooldown.
         */
        @Override public float getAttackStrengthScale(float partial) { return 1.0F; }

        /**
         * Opens a menu without any client round trip: the menu is built with the fixed container
         * id 64 and installed directly as containerMenu; an empty result means the provider
         * returned no menu.
         */
        public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
            var menu = provider.createMenu(64, getInventory(), this);
            if (menu == null) return OptionalInt.empty();
            containerMenu = menu;
            return OptionalInt.of(64);
        }

        /**
         * With rejectTeleport set, every teleport fails before the inherited logic runs; an
         * accepted teleport also snaps the position and re-marks the client as loaded, so the
         * probe is usable at once in the target level.
         */
        @Override public boolean teleportTo(ServerLevel target, double x, double y,
                double z, Set<Relative> relatives, float yaw, float pitch,
                boolean keepVehicle) {
            if (rejectTeleport) return false;
            boolean accepted = super.teleportTo(target, x, y, z, relatives,
                    yaw, pitch, keepVehicle);
            if (accepted) {
                snapTo(x, y, z, yaw, pitch);
                hasChangedDimension();
                connection.markClientLoaded();
            }
            return accepted;
        }

        void finishMeal() { completeUsingItem(); }
        /**
         * Runs the entity base tick and then recomputes fluid contact, so wet or submerged state
         * follows block changes made by the test.
         */
        void refreshFluids() {
            baseTick();
            updateFluidInteraction();
        }
    }

    /**
     * Original block states of every position the fixture overwrote; insertion order is kept so
     * close() restores them in the order they were saved.
     */
    final Map<BlockPos, BlockState> saved = new java.util.LinkedHashMap<>();
    final List<Entity> actors = new ArrayList<>();
    final Probe p;
    /**
     * Counts every assertion made, including a failing one, and is written into the report.
     */
    int checks;

    SeaFixture(MinecraftServer server, int x) throws Exception {
        // Refuses to build unless the lotm.smoke system property is true, because the constructor
        // rewrites blocks in the overworld.
        if (!Boolean.getBoolean("lotm.smoke"))
            throw new IllegalStateException("fixture_only");
        this.server = server;
        l = server.overworld();
        clock = (ServerLevelData) l.getLevelData();
        before = clock.getGameTime();
        difficulty = l.getDifficulty();
        // The arena sits at a fixed height and z, with x supplied by the caller so separate
        // fixtures can use separate columns.
        base = new BlockPos(x, 288, -13568);
        at = Vec3.atBottomCenterOf(base);
        area = new SmokeLoadedArea(l, base);
        p = new Probe(l, "SeaProbe");
        server.setDifficulty(Difficulty.NORMAL, true);
        WorldService.setUsePermission((who, pos) -> true);
        // Box from -14 to +14 on x and z and -1 to +4 on y around base, which is 29 by 6 by 29
        // blocks; the layer below base becomes stone floor and the five layers above become air.
        for (BlockPos b : BlockPos.betweenClosed(base.offset(-14, -1, -14),
                base.offset(14, 4, 14))) {
            BlockPos pos = b.immutable();
            // Loads the chunk first so the saved state is the real block, not a placeholder from
            // an unloaded chunk; flag 2 sends the change to clients without neighbour updates.
            l.getChunkAt(pos);
            saved.put(pos, l.getBlockState(pos));
            l.setBlock(pos, pos.getY() < base.getY()
                    ? Blocks.STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), 2);
        }
        p.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        l.addNewPlayer(p);
        area.ensureVisible();
    }

    /**
     * Increments the counter before testing, then aborts the whole run with the label on the first
     * false value.
     */
    void ck(boolean value, String label) { checks++; if (!value)
        throw new IllegalStateException("sea_fixture: " + label); }
    /**
     * Passes when the difference is under 0.04, for example actual 1.03 against expected 1.0; 1.05
     * fails and the message shows both values.
     */
    void near(double actual, double expected, String label) {
        ck(Math.abs(actual - expected) < 0.04, label + " actual=" + actual
                + " expected=" + expected);
    }
    /**
     * Restores full health and zeroes both invulnerability timers so the next hit in a test is not
     * swallowed by hurt immunity.
     */
    void fresh(LivingEntity entity) {
        entity.setHealth(entity.getMaxHealth());
        entity.setInvulnerableTime(0);
        entity.damageCooldownTime = 0;
    }
    /**
     * Resets the probe to a known tyrant character at the given sequence with empty inventory,
     * effects, occult state and sea data; the order matters because the powers are cleared before
     * the water and fluid state are recomputed.
     */
    void ready(int sequence, String path) {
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
        PlayerService.save(p, CharacterState.adminSequence("tyrant", sequence));
        p.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        fresh(p);
        SeaArts.clear(p);
        SeaTempest.clear(p);
        // Any water left by an earlier case anywhere in the saved box is removed, so wetness does
        // not carry over between cases.
        for (BlockPos pos : saved.keySet()) {
            if (l.getFluidState(pos).is(FluidTags.WATER))
                l.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        for (String key : List.of("lotm_sea_air", "lotm_sea_breath_at",
                "lotm_sea_charges", "lotm_sea_charge_at", "lotm_sea_wind",
                "lotm_sea_water", "lotm_sea_lightning", "lotm_sea_song",
                "lotm_sea_scales_ready")) p.getPersistentData().remove(key);
        p.getAbilities().mayfly = false;
        p.getAbilities().flying = false;
        // Called after the water removal so the probe's fluid flags reflect the now dry arena.
        p.refreshFluids();
        // Living actors are parked at offset (13, 0, 13), one block inside the box's corner,
        // healed and stripped of the sea markers.
        for (Entity entity : actors) if (entity instanceof LivingEntity body) {
            entity.snapTo(at.add(13, 0, 13));
            fresh(body);
            entity.setDeltaMovement(Vec3.ZERO);
            entity.getPersistentData().remove("lotm_sea_wet_until");
            entity.getPersistentData().remove("lotm_ocean_song_immune");
            entity.getPersistentData().remove("lotm_ocean_noise");
        }
        p.pvp = false;
        // An empty path leaves no power bound; the final runtime tick lets RevampRuntime see the
        // new state without advancing the clock.
        if (!path.isEmpty()) bind(path);
        RevampRuntime.tick(p);
    }
    /**
     * Binds the path into slot (0, 0); the state is saved only if the binding was allowed,
     * otherwise ck() throws first.
     */
    void bind(String path) {
        CharacterState state = PlayerService.state(p);
        ck(state.bind(0, 0, path).allowed(), "bind " + path);
        PlayerService.save(p, state);
    }
    void cast() { PlayerService.action(p, new LotmNetwork.Action("cast", "", 0)); }
    void aux() { PlayerService.action(p, new LotmNetwork.Action("magician_aux", "", 0)); }
    /**
     * Shift is held only for the single cast and dropped afterwards so it does not leak into later
     * actions.
     */
    void shift() { p.setShiftKeyDown(true); cast(); p.setShiftKeyDown(false); }
    void aim(Vec3 point) { p.lookAt(EntityAnchorArgument.Anchor.EYES, point); }
    /**
     * Aims 0.499 above the block centre, just under its top face, so a ground-targeted cast hits
     * that block's top surface.
     */
    void ground(BlockPos block) { aim(Vec3.atCenterOf(block).add(0, 0.499, 0)); }
    /**
     * Each iteration advances the game time and the probe's tick count by one before ticking the
     * runtime; the world itself is not ticked.
     */
    void ticks(int count) {
        for (int i = 0; i < count; i++) { clock.setGameTime(clock.getGameTime() + 1L);
            p.tickCount++; RevampRuntime.tick(p); }
    }
    /**
     * Sends a hold action on every tenth tick starting at the first, so hold(25) sends three
     * actions (i = 0, 10, 20) across 25 ticks.
     */
    void hold(int count) {
        for (int i = 0; i < count; i++) {
            if (i % 10 == 0) PlayerService.action(p,
                    new LotmNetwork.Action("revamp_hold", "", 0));
            ticks(1);
        }
    }
    /**
     * The helper flag is passed as the shift state for the release action only.
     */
    void release(boolean helper) {
        p.setShiftKeyDown(helper);
        PlayerService.action(p, new LotmNetwork.Action("revamp_release", "", 0));
        p.setShiftKeyDown(false);
    }
    /**
     * Spawns an AI-less zombie offset from the arena centre with 100 max health and no armour;
     * fresh() then fills it to 100. It is tracked in actors so ready() resets it and close()
     * removes it.
     */
    Zombie zombie(double x, double z) {
        Zombie zombie = EntityTypes.ZOMBIE.create(l, EntitySpawnReason.COMMAND);
        ck(zombie != null, "native zombie");
        zombie.snapTo(at.x + x, at.y, at.z + z, 0.0F, 0.0F);
        zombie.setNoAi(true);
        zombie.setOnGround(true);
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        fresh(zombie);
        l.addFreshEntity(zombie);
        actors.add(zombie);
        area.ensureVisible();
        return zombie;
    }
    /**
     * The snapshot methods write into a parent object, so the helper wraps them and returns just
     * their section.
     */
    JsonObject sea() { JsonObject root = new JsonObject(); SeaArts.snapshot(p, root);
        return root.getAsJsonObject("seaArts"); }
    JsonObject tempest() { JsonObject root = new JsonObject();
        SeaTempest.snapshot(p, root); return root.getAsJsonObject("seaTempest"); }
    /**
     * Live snowballs tagged lotm_sea_bolt within 28 blocks of the probe's bounding box.
     */
    List<Snowball> bolts() {
        return l.getEntitiesOfClass(Snowball.class,
                p.getBoundingBox().inflate(28), entity -> entity.isAlive()
                && entity.getPersistentData().getBooleanOr("lotm_sea_bolt", false));
    }
    /**
     * Applies the probe's velocity with move() after every tick, because ticks() alone never
     * changes its position.
     */
    void flightTicks(int count) {
        for (int i = 0; i < count; i++) { ticks(1);
            p.move(MoverType.SELF, p.getDeltaMovement()); }
    }
    /**
     * Fills or clears the 3 by 3 by 3 block around base, from floor level up two blocks, then
     * refreshes the probe's fluid contact.
     */
    void fluid(boolean water) {
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-1, 0, -1),
                base.offset(1, 2, 1))) l.setBlock(pos,
                water ? Blocks.WATER.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 2);
        p.refreshFluids();
        p.baseTick();
    }
    double sp() { return PlayerService.state(p).spirituality(); }
    /**
     * Posts an impact event straight to the NeoForge bus so impact handlers run without a real
     * collision.
     */
    void impact(Projectile projectile, Entity target, Vec3 point) {
        NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile,
                new EntityHitResult(target, point)));
    }
    /**
     * Five blocks wide along x and three tall, one block thick at the centre's z.
     */
    void wall(BlockPos center, boolean value) {
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, 0, 0),
                center.offset(2, 2, 0))) l.setBlock(pos, value
                ? Blocks.STONE.defaultBlockState()
                : Blocks.AIR.defaultBlockState(), 2);
    }
    /**
     * Written only when execution reaches it, which happens only if no ck() threw; the file goes
     * under build-reports, named after the prefix.
     */
    void report(String prefix, int total) throws Exception {
        JsonObject root = new JsonObject();
        root.addProperty("status", "PASS");
        root.addProperty("checks", checks);
        root.addProperty("modulesExercised", total);
        root.addProperty("nativeDamageAndPhysicalResources", true);
        root.addProperty("clientOpened", false);
        java.nio.file.Path file = java.nio.file.Path.of("build-reports/0490/"
                + prefix + "-server.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, new com.google.gson.GsonBuilder()
                .setPrettyPrinting().create().toJson(root));
    }
    /**
     * Undoes the fixture: runtime state and entities are removed first, then the blocks, game
     * time, difficulty and loaded area are restored.
     */
    @Override public void close() {
        WorldService.setUsePermission((who, pos) -> true);
        RevampRuntime.clear(p);
        l.removePlayerImmediately(p, Entity.RemovalReason.DISCARDED);
        for (Entity entity : actors) if (entity instanceof ServerPlayer other)
            l.removePlayerImmediately(other, Entity.RemovalReason.DISCARDED);
        else entity.discard();
        // Flag 2 again, so restoring blocks does not trigger neighbour updates.
        for (Map.Entry<BlockPos, BlockState> entry : saved.entrySet())
            l.setBlock(entry.getKey(), entry.getValue(), 2);
        clock.setGameTime(before);
        server.setDifficulty(difficulty, true);
        area.close();
    }
}
