/*
 * Runs a server-side smoke test of the Door surface portal and returns how many checks passed. It
 * clears a stone-floored corridor around a fixed base and adds two fake players. For ranks 9 down
 * to 5 it builds a deeper wall each time, casts the bound power, and checks the cost, a real
 * crossing, exit clearance, one crossing per opening, and rejection past the rank's range. It then
 * covers bedrock, protected blocks, closing by a second cast, revoked destination permission,
 * expiry, logout and a second player using the opening. It writes a JSON report. The finally block
 * restores permission, probes, blocks and game time.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.revamp.RevampRuntime;
import br.com.dalnoren.revamp.SurfacePortals;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class DoorKitSmoke {
    /**
     * Counts every call to check in the current run; run resets it to zero, and the final value
     * goes into the report and the return value.
     */
    private static int checks;

    /**
     * The counter goes up before the test, so a failing check is counted too. The thrown message
     * is "door_fixture_" plus the label, for example "door_fixture_exact_distance_cost_7", which
     * aborts run and sends it into its finally block.
     */
    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) throw new IllegalStateException("door_fixture_" + label);
    }

    /**
     * Each probe gets a random UUID, so p and q are distinct players. The constructor clears
     * permanent invulnerability, sets survival mode and marks the connection's client as loaded.
     */
    private static final class Probe extends FakePlayer {
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmDoor"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        /**
         * On a successful teleport it snaps straight to the target coordinates and rotation, calls
         * hasChangedDimension and marks the client loaded again, so later getZ reads see the
         * destination. A failed teleport returns false and leaves the probe as it was.
         */
        @Override
        public boolean teleportTo(
            ServerLevel level,
            double x,
            double y,
            double z,
            java.util.Set<Relative> relative,
            float yaw,
            float pitch,
            boolean camera
        ) {
            boolean ok = super.teleportTo(level, x, y, z, relative, yaw, pitch, camera);
            if (ok) {
                snapTo(x, y, z, yaw, pitch);
                hasChangedDimension();
                connection.markClientLoaded();
            }
            return ok;
        }
    }

    /**
     * Puts a player into a clean starting state for each scenario. Game time moves forward 20
     * ticks, runtime, expansion and occult state, effects, sneaking and motion are cleared, and
     * the player is centred on the base block with full health. Yaw 0 faces +Z, towards the wall.
     * The saved character is a Door sequence of the given rank with acting 100 and the legacy name
     * bound through bind(0, 0, ...).
     */
    private static void ready(ServerPlayer p, int rank, BlockPos base) {
        ServerLevelData clock = (ServerLevelData) p.level().getLevelData();
        clock.setGameTime(clock.getGameTime() + 20L);
        RevampRuntime.clear(p);
        ExpansionPowers.clear(p.getUUID());
        OccultService.save(p, new OccultState());
        p.removeAllEffects();
        p.setShiftKeyDown(false);
        p.setDeltaMovement(Vec3.ZERO);
        p.setOnGround(true);
        p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0F, 0F);
        p.setHealth(p.getMaxHealth());
        // Binding the legacy power name must resolve to the current surface portal.
        CharacterState state = CharacterState.adminSequence("door", rank);
        state.adminActing(100);
        check(state.bind(0, 0, "door_9_abrir_passagem_espiritual").allowed(),
            "legacy_binding_accepted_" + rank);
        check(state.bindings().getFirst().equals("revamp_door_passagem"),
            "binding_resolves_current_surface_portal_" + rank);
        PlayerService.save(p, state);
    }

    /**
     * Goes through the same PlayerService.action entry point as a network action, with kind
     * "cast", an empty string and 0.
     */
    private static void cast(ServerPlayer p) {
        PlayerService.action(p, new LotmNetwork.Action("cast", "", 0));
    }

    /**
     * Fills x -1..1, y 0..1 from z+2 for depth blocks and sets the rest up to z+67 to air, which
     * also removes any deeper wall left from before. Depth 9 fills z+2..z+10 and clears
     * z+11..z+67.
     */
    private static void wall(ServerLevel level, BlockPos base, int depth, Block block) {
        for (int x = -1; x <= 1; x++) for (int z = 2; z <= 67; z++) for (int y = 0; y < 2; y++) {
            level.setBlock(base.offset(x, y, z),
                (z < 2 + depth ? block : Blocks.AIR).defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Places the player at z+1.6, just in front of the wall face at z+2, moving 0.2 towards +Z. It
     * then runs one portal tick so the portal logic sees the owner walking into the opening.
     */
    private static void enter(MinecraftServer server, ServerPlayer p, BlockPos base) {
        p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 1.6D, 0F, 0F);
        p.setDeltaMovement(0D, 0D, 0.2D);
        SurfacePortals.tickServer(server);
    }

    public static int run(MinecraftServer server) throws Exception {
        // Test-only fixture; refuses to run unless -Dlotm.smoke=true is set.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("fixture_only");
        // Reset here so that an earlier run's count does not carry over.
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData clock = (ServerLevelData) level.getLevelData();
        // Saved so the finally block can undo every clock change made by ready and the expiry
        // test.
        long original = clock.getGameTime();
        BlockPos base = new BlockPos(6256, 288, 6256);
        Probe p = new Probe(level), q = new Probe(level);
        // Keeps the original state of every block touched by the setup, in insertion order, for
        // the finally block to put back.
        LinkedHashMap<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        JsonArray scenes = new JsonArray();
        // These three areas lie at the base and 32 and 64 blocks south, covering the corridor that
        // reaches z+74.
        try (
            SmokeLoadedArea near = new SmokeLoadedArea(level, base);
            SmokeLoadedArea middle = new SmokeLoadedArea(level, base.south(32));
            SmokeLoadedArea far = new SmokeLoadedArea(level, base.south(64))
        ) {
            WorldService.setUsePermission((player, pos) -> true);
            // Covers x -3..3, z -3..74, y -1..3: 7 × 78 × 5 = 2730 blocks. Each one is recorded
            // first, then set to stone at y -1 and air above.
            for (int x = -3; x <= 3; x++) for (int z = -3; z <= 74; z++) for (int y = -1; y <= 3; y++) {
                BlockPos at = base.offset(x, y, z); blocks.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(),
                    Block.UPDATE_CLIENTS);
            }
            p.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 0.5D, 0F, 0F);
            q.snapTo(base.getX() + 2.5D, base.getY(), base.getZ() + 0.5D, 0F, 0F);
            // Both probes join the level as real players.
            level.addNewPlayer(p);
            level.addNewPlayer(q);
            near.ensureVisible(); middle.ensureVisible(); far.ensureVisible();
            // One wall per rank, each deeper than the last and of a different material.
            List<Block> materials = List.of(Blocks.STONE, Blocks.CALCITE, Blocks.ANDESITE,
                Blocks.GLASS, Blocks.DEEPSLATE_COPPER_ORE);
            for (int rank = 9; rank >= 5; rank--) {
                // Depth and material follow from the rank: rank 9 gives depth 1 and stone, rank 8
                // depth 9 and calcite, and so on down to rank 5, depth 33 and deepslate copper
                // ore.
                int depth = 1 + (9 - rank) * 8;
                Block material = materials.get(9 - rank);
                wall(level, base, depth, material);
                ready(p, rank, base);
                // Read after ready has saved the fresh state, so the difference isolates the
                // cast's debit.
                double before = PlayerService.state(p).spirituality();
                Vec3 origin = p.position();
                cast(p);
                check(SurfacePortals.active(p), "hotbar_opens_current_portal_rank_" + rank);
                check(p.position().distanceToSqr(origin) < 0.0001D && !p.isSpectator(),
                    "opening_preserves_body_until_entered_" + rank);
                check(Math.abs(PlayerService.state(p).spirituality()
                    - (before - SurfacePortals.cost(depth))) < 0.0001D,
                    "exact_distance_cost_" + rank);
                // The owner still stands at z+0.5, 1.5 blocks short of the wall. A plain tick must
                // leave the opening active.
                SurfacePortals.tickServer(server);
                check(SurfacePortals.active(p), "distant_owner_does_not_cross_accidentally_" + rank);
                enter(server, p, base);
                // The player must end up past the far face of the wall. For depth 1 that means z
                // greater than base+3.
                check(!SurfacePortals.active(p) && p.getZ() > base.getZ() + depth + 2
                    && !p.isSpectator(), "physical_entry_crosses_real_wall_" + rank);
                check(level.noCollision(p, p.getBoundingBox()),
                    "exit_has_native_body_clearance_" + rank);
                // Only the centre column x=0 is checked, block by block, to confirm the crossing
                // removed no wall blocks.
                for (int z = 2; z < 2 + depth; z++) for (int y = 0; y < 2; y++) {
                    check(level.getBlockState(base.offset(0, y, z)).is(material),
                        "source_masonry_intact_" + rank + "_" + z + "_" + y);
                }
                // Re-entering from the old face must neither teleport again nor charge.
                double paid = PlayerService.state(p).spirituality();
                // Walks in again from z+1.6. The player must stay in front of the wall and pay
                // nothing more.
                enter(server, p, base);
                check(p.getZ() < base.getZ() + 2
                    && PlayerService.state(p).spirituality() == paid,
                    "single_crossing_receipt_no_second_teleport_" + rank);
                // A wall one block deeper than range(rank) is just beyond reach, so the cast must
                // fail.
                wall(level, base, SurfacePortals.range(rank) + 1, Blocks.STONE);
                ready(p, rank, base); before = PlayerService.state(p).spirituality();
                cast(p);
                check(!SurfacePortals.active(p) && PlayerService.state(p).spirituality()
                    == before, "over_rank_depth_rejected_without_payment_" + rank);
                JsonObject scene = new JsonObject();
                scene.addProperty("sequence", rank); scene.addProperty("validDepth", depth);
                scene.addProperty("maximumDepth", SurfacePortals.range(rank));
                scenes.add(scene);
            }
            // Unbreakable walls are neither bypassed nor charged.
            wall(level, base, 1, Blocks.BEDROCK);
            ready(p, 9, base); double before = PlayerService.state(p).spirituality();
            cast(p);
            check(!SurfacePortals.active(p) && PlayerService.state(p).spirituality()
                == before, "unbreakable_wall_not_bypassed_or_charged");
            wall(level, base, 2, Blocks.STONE);
            // A protected wall block rejects the cast before any debit.
            ready(p, 9, base); before = PlayerService.state(p).spirituality();
            // Only the first wall layer at z+2 is denied. The wall is the two-deep stone wall
            // built just above.
            WorldService.setUsePermission((player, pos) -> pos.getZ() != base.getZ() + 2);
            cast(p);
            check(!SurfacePortals.active(p) && PlayerService.state(p).spirituality() == before,
                "protected_wall_rejected_before_debit");
            WorldService.setUsePermission((player, pos) -> true);
            // The first cast opens the portal and debits. The second cast on the same binding must
            // close it without another debit.
            ready(p, 9, base); cast(p); check(SurfacePortals.active(p), "portal_created_for_cancellation");
            double paid = PlayerService.state(p).spirituality();
            cast(p);
            check(!SurfacePortals.active(p) && PlayerService.state(p).spirituality() == paid,
                "same_hotbar_slot_closes_without_second_debit");
            // Revoking permission at the destination while open closes the portal without crossing.
            ready(p, 9, base); cast(p);
            // With the two-deep wall at z+2..z+3, the exit lies at z+4 or beyond, which this rule
            // now denies.
            WorldService.setUsePermission((player, pos) -> pos.getZ() < base.getZ() + 4);
            enter(server, p, base);
            check(!SurfacePortals.active(p) && p.getZ() < base.getZ() + 2,
                "revoked_destination_permission_closes_without_crossing");
            WorldService.setUsePermission((player, pos) -> true);
            ready(p, 9, base); cast(p);
            // Advances the clock 601 ticks and runs one portal tick; the opening must be gone.
            clock.setGameTime(clock.getGameTime() + 601L); SurfacePortals.tickServer(server);
            check(!SurfacePortals.active(p), "expired_opening_releases_runtime");
            // Logging out clears the owner's opening.
            ready(p, 9, base); cast(p);
            // The logout event is built and passed in directly; there is no real disconnect.
            SurfacePortals.logout(new PlayerEvent.PlayerLoggedOutEvent(p));
            check(!SurfacePortals.active(p), "native_logout_clears_opening");
            ready(p, 9, base);
            cast(p);
            // The owner stays at the base. The second probe walks into the face and must come out
            // beyond z+4, past the two-deep wall.
            q.snapTo(base.getX() + 0.5D, base.getY(), base.getZ() + 1.6D, 0F, 0F);
            q.setDeltaMovement(0D, 0D, 0.2D); q.setOnGround(true);
            SurfacePortals.tickServer(server);
            check(!SurfacePortals.active(p) && q.getZ() > base.getZ() + 4,
                "second_player_uses_real_shared_aperture");
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS"); report.addProperty("checks", checks);
            report.add("nativeSurfaceScenes", scenes); report.addProperty("currentCanonicalHotbar", true);
            report.addProperty("clientRendered", false); report.addProperty("connectedMultiplayer", false);
            report.addProperty("scope", "Current surface portal movement and safety across "
                + "all five Door ranks; arcana, recording and Traveller have dedicated suites.");
            // Relative to the server's working directory; missing parent directories are created
            // first.
            Path out = Path.of("build-reports/0796/door-server.json");
            Files.createDirectories(out.getParent());
            Files.writeString(out, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Runs on both pass and failure. It restores permission, clears both probes' runtime
            // state and removes them, puts back every saved block and resets the game time to its
            // starting value.
            WorldService.setUsePermission((player, pos) -> true);
            for (Probe actor : List.of(p, q)) {
                RevampRuntime.clear(actor); ExpansionPowers.clear(actor.getUUID());
                SkillFeedback.clear(actor);
                actor.level().removePlayerImmediately(actor, Entity.RemovalReason.DISCARDED);
            }
            for (var entry : blocks.entrySet()) level.setBlock(entry.getKey(), entry.getValue(),
                Block.UPDATE_CLIENTS);
            clock.setGameTime(original);
        }
    }

    /**
     * Only the static entry point is used, so no instance is ever created.
     */
    private DoorKitSmoke() {}
}
