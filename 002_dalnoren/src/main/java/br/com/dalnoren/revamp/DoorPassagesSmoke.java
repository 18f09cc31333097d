/*
 * Drives the door passage modules through a scripted server-side scenario and stops at the first
 * broken expectation. run builds a stone-floored, air-filled arena and adds four fake players. It
 * then calls the passage, player and storage services directly, stepping time with advance rather
 * than waiting on real server ticks. ready resets the owner before nearly every case, so one
 * spirituality baseline stays valid across cases of the same sequence. Arena blocks, the
 * use-permission hook, the probes and the game time are put back in the finally block whether the
 * run passes or throws.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.SmokeLoadedArea;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Server-side smoke fixture for door passages: geometry, costs, consent, permissions and cleanup. */
public final class DoorPassagesSmoke {
    /**
     * Number of check calls made in the current run. A failing call is counted too, because the
     * increment comes before the throw. run resets it to zero, writes it into the report and
     * returns it.
     */
    private static int checks;

    /**
     * Every expectation goes through here. The first false condition aborts the whole run with an
     * IllegalStateException carrying the label, so later cases never execute and only the finally
     * block runs.
     */
    private static void check(boolean yes, String why) {
        checks++;
        if (!yes) throw new IllegalStateException("passage_fixture: " + why);
    }

    /** Fake player that also snaps to the target position after a successful teleport. */
    private static final class Probe extends FakePlayer {
        /**
         * Each probe gets a fresh random UUID under one shared profile name, so the four probes
         * are distinct players with separate stored state. Survival mode and turning off permanent
         * invulnerability let the damage cases really hurt the owner.
         */
        Probe(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "LotmPassage"));
            setPermanentlyInvulnerable(false);
            setGameMode(GameType.SURVIVAL);
            connection.markClientLoaded();
        }

        /**
         * When the parent reports a successful teleport, the position is also set directly to the
         * destination with the same angles. This lets the position checks made right after a tick
         * read the target coordinates.
         */
        @Override
        public boolean teleportTo(ServerLevel level, double x, double y, double z,
                Set<Relative> relative, float yaw, float pitch, boolean teleportCamera) {
            boolean teleported = super.teleportTo(level, x, y, z, relative, yaw, pitch, teleportCamera);
            if (teleported) snapTo(x, y, z, yaw, pitch);
            return teleported;
        }
    }

    /**
     * Simulates ticks without running the server loop. Each step bumps the stored game time by
     * one, sends the hold heartbeat when held is non-null, and then runs only
     * DoorPassages.tickServer. Because time moves first, durations and cooldowns are measured
     * against the new time. For example, 15 steps after a completed release leave the owner in
     * place, and the 16th lands the crossing. Passing null models a released key.
     */
    private static void advance(MinecraftServer server, ServerLevelData time, int ticks, ServerPlayer held) {
        for (int i = 0; i < ticks; i++) {
            time.setGameTime(time.getGameTime() + 1L);
            if (held != null) DoorPassages.hold(held);
            DoorPassages.tickServer(server);
        }
    }

    /**
     * Puts a player into a known state before a case: runtime sessions cleared, fresh occult
     * state, survival mode, not sneaking, at origin facing yaw 0, full health and no damage
     * immunity, so a following hurt call lands. Saving a new admin door character also resets
     * spirituality to that sequence's starting amount.
     */
    private static void ready(ServerPlayer player, int sequence, Vec3 origin) {
        RevampRuntime.clear(player);
        OccultService.save(player, new OccultState());
        player.setGameMode(GameType.SURVIVAL);
        player.setShiftKeyDown(false);
        player.snapTo(origin.x, origin.y, origin.z, 0, 0);
        player.setHealth(20.0F);
        player.setInvulnerableTime(0);
        player.damageCooldownTime = 0;
        CharacterState state = CharacterState.adminSequence("door", sequence);
        check(state.bind(0, 0, "revamp_door_passagem").allowed(), "bind actual passage");
        // The shared passage is bound only for sequence 7 and lower, matching the unlock rule
        // checked in the migration case. Casting slot 1 is therefore exercised only after ready
        // with sequence 7.
        if (sequence <= 7) {
            check(state.bind(0, 1, "revamp_door_companhia").allowed(), "bind actual shared passage");
        }
        PlayerService.save(player, state);
    }

    /**
     * Sends the same cast action a hotbar press would, through PlayerService, with an empty
     * argument and the given slot.
     */
    private static void cast(ServerPlayer player, int slot) {
        PlayerService.action(player, new LotmNetwork.Action("cast", "", slot));
    }

    /**
     * A complete release sends an empty argument and lets the passage proceed. Otherwise the
     * argument is "cancel", which ends the peek or drawing without crossing.
     */
    private static void release(ServerPlayer player, boolean complete) {
        PlayerService.action(player, new LotmNetwork.Action("revamp_release",
                complete ? "" : "cancel", 0));
    }

    /**
     * Rewrites a 3-wide, 4-long, 2-high box in front of base (x -1..1, z 2..5, y 0..1). Cells with
     * z below 2 + depth become the material and the rest become air. Depth 1 gives a solid row at
     * z 2 and air at z 3..5, while depth 2 fills z 2..3. Because every call rewrites the whole
     * box, it also clears earlier thicker walls and the stone the blocked-exit case drops at z 3.
     */
    private static void wall(ServerLevel level, BlockPos base, int depth, Block material) {
        for (int x = -1; x <= 1; x++) for (int z = 2; z <= 5; z++) for (int y = 0; y < 2; y++) {
            level.setBlock(base.offset(x, y, z), z < 2 + depth ? material.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public static int run(MinecraftServer server) throws Exception {
        // Refuses to run unless the lotm.smoke system property is true, because the run overwrites
        // world blocks and the global game time.
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("isolated_fixture_only");
        checks = 0;
        ServerLevel level = server.overworld();
        ServerLevelData time = (ServerLevelData) level.getLevelData();
        // Saved so the finally block can undo all the time the cases advance.
        long originalTime = time.getGameTime();
        BlockPos base = new BlockPos(-7952, 288, -7984);
        Vec3 origin = Vec3.atBottomCenterOf(base);
        Probe owner = new Probe(level);
        Probe guestA = new Probe(level), guestB = new Probe(level), guestC = new Probe(level);
        // Insertion-ordered map from each arena position to its block state before the run. Each
        // entry is recorded just before that position is overwritten, so the finally loop restores
        // exactly what was there.
        Map<BlockPos, BlockState> restore = new LinkedHashMap<>();
        try (SmokeLoadedArea area = new SmokeLoadedArea(level, base)) {
            // Replaces the world use-permission hook with one that allows every position. Later
            // cases narrow it, and the finally block sets it back to allow-all.
            WorldService.setUsePermission((who, pos) -> true);
            // Clears an 11 by 14 by 5 region, which is 770 blocks: stone at y -1 as the floor and
            // air from y 0 to 3.
            for (int x = -4; x <= 6; x++) for (int z = -3; z <= 10; z++) for (int y = -1; y <= 3; y++) {
                BlockPos at = base.offset(x, y, z);
                restore.put(at, level.getBlockState(at));
                level.setBlock(at, (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
            // All four probes start at origin +5 x, +8 z, which is inside the arena but clear of
            // the wall box, so no guest stands in an opening by accident.
            for (Probe probe : List.of(owner, guestA, guestB, guestC)) {
                probe.snapTo(origin.x + 5, origin.y, origin.z + 8, 0, 0);
                level.addNewPlayer(probe);
            }
            area.ensureVisible();

            // Migration backs up the exact file and removes only the old shared control.
            JsonObject legacyJson = JsonParser.parseString(CharacterState.adminSequence("door", 9).toJson())
                    .getAsJsonObject();
            // Builds a stored character at revision 4 with three old binding ids in the first
            // positions, which is the layout the migration must recognise.
            legacyJson.addProperty("revampRevision", 4);
            List<String> old = List.of("door_9_abrir_passagem_espiritual", "door_9_r2_escape_por_abertura",
                    "door_9_r2_fresta_de_reconhecimento");
            for (int i = 0; i < old.size(); i++) {
                legacyJson.getAsJsonArray("bindings").set(i, new JsonPrimitive(old.get(i)));
            }
            String legacyBytes = legacyJson.toString();
            // The raw JSON string is stored as character data, so migrate both reads and backs up
            // exactly this string.
            owner.setData(LotmMod.CHARACTER, legacyBytes);
            check(CharacterState.fromJson(legacyBytes).bindings().get(1).equals(old.get(1)),
                    "revision 4 read preserves aliases");
            RevampStorage.migrate(owner);
            // After migration the revision reads 29, position 0 holds the door passage module and
            // position 1 is empty. The old shared control is removed rather than remapped into
            // that position.
            check(PlayerService.state(owner).revampRevision() == 29
                            && PlayerService.state(owner).bindings().getFirst()
                                    .equals("revamp_door_passagem")
                            && PlayerService.state(owner).bindings().get(1).isEmpty(),
                    "revision 5 merges only after backup");
            // Backups are looked up under character-backups/<uuid> in the storage root. One file
            // must equal the legacy string exactly, and files that fail to read count as
            // non-matching.
            try (Stream<Path> backupFiles = Files.list(RevampStorage.root(owner)
                    .resolve("character-backups/" + owner.getUUID()))) {
                check(backupFiles.anyMatch(file -> {
                    try {
                        return Files.readString(file).equals(legacyBytes);
                    } catch (Exception ignored) {
                        return false;
                    }
                }), "exact old character bytes backed up");
            }
            // Sequence 8 must lack the shared module and sequence 7 must have it, which fixes the
            // threshold on both sides.
            check(!RevampModules.acquired(CharacterState.adminSequence("door", 8), "revamp_door_companhia")
                            && RevampModules.acquired(CharacterState.adminSequence("door", 7),
                                    "revamp_door_companhia"),
                    "shared passage unlocks only at 7");
            check(RevampModules.canonical(CharacterState.adminSequence("door", 7),
                    "door_9_r2_passagem_compartilhada").equals("revamp_door_companhia"),
                    "old shared control becomes S7 module");

            // One-deep wall: crossing, exact cost, cooldown and untouched wall blocks.
            wall(level, base, 1, Blocks.STONE);
            ready(owner, 9, origin);
            // find computes the plan without casting. A one-deep, two-high wall yields exactly two
            // wall entries.
            DoorPassages.Plan plan = DoorPassages.find(owner);
            check(plan != null && plan.wall().size() == 2, "one block deep, two high wall yields safe real exit");
            // Baseline spirituality. Every later ready at sequence 9 restores this amount, so all
            // sequence 9 costs below are measured against it.
            double start = PlayerService.state(owner).spirituality();
            cast(owner, 0);
            check(DoorPassages.busy(owner) && !owner.isSpectator(), "hotbar begins real drawing without spectator");
            release(owner, true);
            // Fifteen ticks after release, which is 0.75 seconds at 20 ticks per second, the owner
            // must still be at origin.
            advance(server, time, 15, null);
            check(owner.position().distanceToSqr(origin) < 0.001, "no dash or premature crossing before 0.8 seconds");
            // Moving 0.1 block and turning to yaw 80 before the sixteenth tick shows that the
            // crossing goes to the exit fixed at planning time and does not cancel on movement.
            owner.snapTo(origin.x + 0.1, origin.y, origin.z, 80f, 0f);
            advance(server, time, 1, null);
            check(owner.position().distanceToSqr(plan.exit()) < 0.001, "walking and turning do not cancel fixed passage");
            // The crossing costs 3 spirituality and starts a 120-tick cooldown, which is six
            // seconds, read on the crossing tick.
            check(Math.abs(PlayerService.state(owner).spirituality() - (start - 3.0)) < 0.001
                            && PlayerService.state(owner).cooldownRemaining("revamp_door_passagem",
                                    time.getGameTime()) == 120,
                    "crossing charges exactly three and six second recovery");
            // Each wall entry pairs a position with its state at plan time. Comparing with ==
            // works because block states are shared instances, and it proves the passage leaves
            // the wall unedited.
            for (Map.Entry<BlockPos, BlockState> opening : plan.wall().entrySet()) {
                check(level.getBlockState(opening.getKey()) == opening.getValue(), "every source wall block preserved");
            }

            // Visor: single debit, blocked interactions, and cancel without crossing.
            ready(owner, 9, origin);
            cast(owner, 0);
            // Holding for four ticks with the heartbeat turns the drawing into a peek. The body
            // stays at origin in survival mode.
            advance(server, time, 4, owner);
            check(DoorPassages.peeking(owner) && owner.position().distanceToSqr(origin) < 0.001
                            && !owner.isSpectator(),
                    "visor keeps real vulnerable body at original position and mode");
            check(Math.abs(PlayerService.state(owner).spirituality() - (start - 1.0)) < 0.001,
                    "visor cost is one exactly once");
            // Ten more held ticks leave spirituality at start - 1, so the visor is charged once,
            // not per tick.
            advance(server, time, 10, owner);
            check(Math.abs(PlayerService.state(owner).spirituality() - (start - 1.0)) < 0.001,
                    "holding does not repeatedly debit visor");
            // Posted on the real NeoForge event bus, so the cancellation comes from whichever
            // listener is registered there during a peek.
            AttackEntityEvent attack = new AttackEntityEvent(owner, guestA);
            NeoForge.EVENT_BUS.post(attack);
            check(attack.isCanceled(), "remote visor cannot attack");
            PlayerInteractEvent.RightClickItem item = new PlayerInteractEvent.RightClickItem(owner,
                    InteractionHand.MAIN_HAND);
            NeoForge.EVENT_BUS.post(item);
            check(item.isCanceled(), "remote visor cannot use items");
            release(owner, false);
            check(!DoorPassages.busy(owner) && !DoorPassages.peeking(owner)
                            && owner.position().distanceToSqr(origin) < 0.001,
                    "cancel does not cross");
            // The cooldown read uses the current simulated time, and any positive remainder shows
            // the paid peek started recovery despite the cancel.
            check(PlayerService.state(owner).cooldownRemaining("revamp_door_passagem", time.getGameTime()) > 0,
                    "paid peek has recovery even when cancelled");

            // Peek then cross, timeouts, interruptions and failures after drawing.
            ready(owner, 9, origin);
            cast(owner, 0);
            advance(server, time, 4, owner);
            release(owner, true);
            advance(server, time, 16, null);
            // One for the peek plus three for the crossing gives start - 4.
            check(Math.abs(PlayerService.state(owner).spirituality() - (start - 4.0)) < 0.001,
                    "peek and crossing have separate exact debits");
            ready(owner, 9, origin);
            cast(owner, 0);
            // Without hold heartbeats, the drawing must end within 26 ticks instead of completing
            // on its own.
            advance(server, time, 26, null);
            check(!DoorPassages.busy(owner), "missing hold heartbeat cancels instead of auto transporting");
            ready(owner, 9, origin);
            cast(owner, 0);
            // Held for 100 ticks, which is five seconds, the peek is cancelled and the owner has
            // not moved.
            advance(server, time, 100, owner);
            check(!DoorPassages.busy(owner) && owner.position().distanceToSqr(origin) < 0.001,
                    "five second peek cap cancels without movement");
            ready(owner, 9, origin);
            cast(owner, 0);
            release(owner, true);
            advance(server, time, 8, null);
            // The hit comes at tick 8 of the 16-tick drawing. ready zeroed the damage immunity, so
            // this hit counts.
            owner.hurtServer(level, level.damageSources().generic(), 1f);
            check(!DoorPassages.busy(owner) && owner.position().distanceToSqr(origin) < 0.001,
                    "environmental damage really interrupts drawing");
            ready(owner, 9, origin);
            cast(owner, 0);
            release(owner, true);
            // Stone placed at the exit cell after the passage has already started. Exact equality
            // with start afterwards shows no crossing cost was taken.
            level.setBlock(base.offset(0, 0, 3), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            advance(server, time, 16, null);
            check(owner.position().distanceToSqr(origin) < 0.001
                            && PlayerService.state(owner).spirituality() == start,
                    "exit blocked after drawing costs no crossing");
            wall(level, base, 1, Blocks.STONE);
            ready(owner, 9, origin);
            cast(owner, 0);
            release(owner, true);
            // Permission now allows only positions with z below base + 3. That covers the owner's
            // side but not the exit cell at z 3.
            WorldService.setUsePermission((who, pos) -> pos.getZ() < base.getZ() + 3);
            advance(server, time, 16, null);
            check(owner.position().distanceToSqr(origin) < 0.001
                            && PlayerService.state(owner).spirituality() == start,
                    "claim revoked mid cast prevents arrival and debit");
            WorldService.setUsePermission((who, pos) -> true);
            ready(owner, 9, origin);
            // The exit is captured before casting because the arrival check compares against this
            // planned point.
            Vec3 caught = DoorPassages.find(owner).exit();
            cast(owner, 0);
            release(owner, true);
            CharacterState spent = PlayerService.state(owner);
            // Spending the current amount minus 2 leaves exactly 2 against the crossing cost of 3.
            // The expected sanity 98.75 is 1.25 below 100, which fits 1.25 sanity per missing
            // point for this one-point shortfall.
            spent.spendSpirituality(spent.spirituality() - 2.0);
            PlayerService.save(owner, spent);
            advance(server, time, 16, null);
            check(owner.position().distanceToSqr(caught) < 0.001 && PlayerService.state(owner).spirituality() == 0
                            && Math.abs(OccultService.state(owner).sanity - 98.75) < 0.001,
                    "late SP shortfall crosses using two SP and exactly 1.25 sanity");

            // Two-thick common walls pass; forbidden materials, three-thick walls and missing floor fail.
            for (Block material : List.of(Blocks.STONE, Blocks.ANDESITE, Blocks.CALCITE,
                    Blocks.OAK_PLANKS, Blocks.BRICKS, Blocks.SANDSTONE)) {
                // Each common material at depth 2 must give four wall entries (two rows, two high)
                // and a real crossing to that plan's exit.
                wall(level, base, 2, material);
                ready(owner, 9, origin);
                DoorPassages.Plan thick = DoorPassages.find(owner);
                check(thick != null && thick.wall().size() == 4, "two thick common wall: " + material);
                cast(owner, 0);
                release(owner, true);
                advance(server, time, 16, null);
                check(owner.position().distanceToSqr(thick.exit()) < 0.001, "real traversal through " + material);
            }
            // Forbidden materials are tested at depth 1 and must be refused at cast time: no
            // drawing starts and spirituality stays at start, so no ticks are needed.
            for (Block material : List.of(Blocks.BEDROCK, Blocks.OBSIDIAN, Blocks.CHEST,
                    Blocks.PISTON, Blocks.WATER)) {
                wall(level, base, 1, material);
                ready(owner, 9, origin);
                cast(owner, 0);
                check(!DoorPassages.busy(owner) && PlayerService.state(owner).spirituality() == start,
                        "forbidden material not a passage: " + material);
            }
            // Depth 3 fills z 2..4, one row beyond what the passage accepts.
            wall(level, base, 3, Blocks.STONE);
            ready(owner, 9, origin);
            cast(owner, 0);
            check(!DoorPassages.busy(owner), "three thick wall refused");
            wall(level, base, 1, Blocks.STONE);
            ready(owner, 9, origin);
            // The floor cell under the exit at z 3. Without it find returns null, and it is
            // restored at once so later cases have a floor.
            BlockPos floorBlock = base.offset(0, -1, 3);
            level.setBlock(floorBlock, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            check(DoorPassages.find(owner) == null, "missing floor is refused");
            level.setBlock(floorBlock, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);

            // S7 shared passage: sneak consent, two guest places, guest costs, lifetime and owner damage.
            ready(owner, 7, origin);
            // Re-read because a sequence 7 character may start with a different amount than the
            // sequence 9 baseline.
            start = PlayerService.state(owner).spirituality();
            plan = DoorPassages.find(owner);
            // The gate's entry point, where guests must stand to be carried through.
            Vec3 openingPosition = plan.entry();
            // Guests wait sneaking three blocks along x from the opening, so each later snap into
            // it is a deliberate entry.
            for (Probe people : List.of(guestA, guestB, guestC)) {
                people.snapTo(openingPosition.x + 3, openingPosition.y, openingPosition.z, 0f, 0f);
                people.setShiftKeyDown(true);
            }
            // guestA is already standing in the opening when the cast happens. Three diamonds in
            // slot 0 are used to confirm the inventory survives the trip.
            guestA.snapTo(openingPosition.x, openingPosition.y, openingPosition.z, 0f, 0f);
            ItemStack carried = new ItemStack(Items.DIAMOND, 3);
            guestA.getInventory().setItem(0, carried.copy());
            cast(owner, 1);
            advance(server, time, 16, null);
            check(owner.position().distanceToSqr(plan.exit()) < 0.001 && DoorPassages.gates(server) == 1,
                    "S7 owner crosses and leaves a short real gate");
            // 5.7 is the owner's base charge for the shared passage, before any guest.
            check(Math.abs(PlayerService.state(owner).spirituality() - (start - 5.7)) < 0.001,
                    "owner paid exactly 5.7 shared base");
            // One tick with guestA still where the gate formed around them must not move them.
            advance(server, time, 1, null);
            check(guestA.position().distanceToSqr(openingPosition) < 0.001,
                    "door forming around guest is not consent");
            // Stepping out for a tick and back in without sneaking must also leave guestA in
            // place.
            guestA.snapTo(openingPosition.x + 3, openingPosition.y, openingPosition.z, 0f, 0f);
            advance(server, time, 1, null);
            guestA.snapTo(openingPosition.x, openingPosition.y, openingPosition.z, 0f, 0f);
            guestA.setShiftKeyDown(false);
            advance(server, time, 1, null);
            check(guestA.position().distanceToSqr(openingPosition) < 0.001,
                    "walking without sneak does not consent");
            // Stepping out, starting to sneak and then re-entering is the accepted consent, and
            // guestA ends up past the wall.
            guestA.snapTo(openingPosition.x + 3, openingPosition.y, openingPosition.z, 0f, 0f);
            advance(server, time, 1, null);
            guestA.setShiftKeyDown(true);
            guestA.snapTo(openingPosition.x, openingPosition.y, openingPosition.z, 0f, 0f);
            advance(server, time, 1, null);
            check(guestA.getZ() > base.getZ() + 3 && !guestA.isSpectator()
                            && ItemStack.matches(guestA.getInventory().getItem(0), carried),
                    "consenting original guest crosses with exact original inventory");
            // 5.7 + 1.9 = 7.6 charged to the owner. The gate stays open with one guest place left.
            check(Math.abs(PlayerService.state(owner).spirituality() - (start - 7.6)) < 0.001
                            && DoorPassages.gates(server) == 1,
                    "one guest debits 1.9 and leaves one place");
            // The second guest adds another 1.9, for a total of 9.5, and uses the last place, so
            // the gate count drops to zero.
            guestB.snapTo(openingPosition.x, openingPosition.y, openingPosition.z, 0f, 0f);
            advance(server, time, 1, null);
            check(guestB.getZ() > base.getZ() + 3 && DoorPassages.gates(server) == 0,
                    "second guest crosses and closes last place");
            check(Math.abs(PlayerService.state(owner).spirituality() - (start - 9.5)) < 0.001,
                    "base plus exactly two guests");
            // With the gate already closed, the third sneaking guest stays put.
            guestC.snapTo(openingPosition.x, openingPosition.y, openingPosition.z, 0f, 0f);
            advance(server, time, 1, null);
            check(guestC.position().distanceToSqr(openingPosition) < 0.001, "third guest is not transported");
            // Guests are moved back out of the way so they cannot walk into the gates opened by
            // the later cases.
            for (Probe people : List.of(guestA, guestB, guestC)) {
                people.snapTo(origin.x + 5, origin.y, origin.z + 8, 0f, 0f);
            }
            ready(owner, 7, origin);
            cast(owner, 1);
            advance(server, time, 16, null);
            // Sixteen ticks to cross plus 60 ticks, which is three seconds, must be enough for the
            // gate to expire on its own.
            advance(server, time, 60, null);
            check(DoorPassages.gates(server) == 0, "three second shared lifetime");

            ready(owner, 7, origin);
            cast(owner, 1);
            advance(server, time, 16, null);
            // A hit on the owner after the gate opened must close it.
            owner.hurtServer(level, level.damageSources().generic(), 1f);
            check(DoorPassages.gates(server) == 0, "owner damage stops maintaining shared gate");

            ready(owner, 9, origin);
            cast(owner, 0);
            advance(server, time, 4, owner);
            // The event is handed straight to the logout handler rather than posted on the bus.
            DoorPassages.logout(new PlayerEvent.PlayerLoggedOutEvent(owner));
            check(!DoorPassages.busy(owner) && !DoorPassages.peeking(owner),
                    "logout clears camera session and drawing");
            ready(owner, 9, origin);
            cast(owner, 0);
            release(owner, true);
            // Saving a character of another pathway mid-drawing changes what the player has
            // acquired. The pending passage must stop with the owner still at origin.
            PlayerService.save(owner, CharacterState.adminSequence("sun", 9));
            advance(server, time, 16, null);
            check(!DoorPassages.busy(owner) && owner.position().distanceToSqr(origin) < 0.001,
                    "changed acquisition epoch stops old passage");

            // Spatial prohibition rejects the passage before any payment.
            ready(owner, 9, origin);
            // guestA stands three blocks along x from origin and becomes a sequence 5 justiciar.
            // Its book copy is set to lawMode 1 and stored before the prohibition is prepared and
            // executed. The 20 ticks then let it take effect.
            guestA.snapTo(origin.x + 3, origin.y, origin.z, 0f, 0f);
            PlayerService.save(guestA, CharacterState.adminSequence("justiciar", 5));
            RevampBook law = RevampStorage.book(guestA).copy();
            law.lawMode = 1;
            RevampStorage.store(guestA, law);
            RevampLaw.prepare(guestA, "revamp_justiciar_proibicao");
            RevampLaw.execute(guestA, "revamp_justiciar_proibicao");
            advance(server, time, 20, null);
            // The prohibition must cover the owner's own position before the cast is tried.
            check(RevampLaw.teleportBlocked(owner, owner.position()), "actual spatial prohibition covers this doorway");
            double protectedStart = PlayerService.state(owner).spirituality();
            cast(owner, 0);
            check(!DoorPassages.busy(owner) && PlayerService.state(owner).spirituality() == protectedStart,
                    "spatial prohibition rejects passage before payment");
            // The law is cleared and guestA moved away so later shared-gate cases are unaffected.
            RevampLaw.clear(guestA);
            guestA.snapTo(origin.x + 5, origin.y, origin.z + 8, 0f, 0f);

            ready(owner, 7, origin);
            cast(owner, 1);
            advance(server, time, 16, null);
            double beforeRevoke = PlayerService.state(owner).spirituality();
            // Permission is revoked everywhere once the gate is open, and a single tick must close
            // it.
            WorldService.setUsePermission((who, pos) -> false);
            advance(server, time, 1, null);
            check(DoorPassages.gates(server) == 0
                            && PlayerService.state(owner).spirituality() == beforeRevoke,
                    "revoked shared permission closes the gate without extra debit");
            WorldService.setUsePermission((who, pos) -> true);

            ready(owner, 7, origin);
            cast(owner, 1);
            advance(server, time, 16, null);
            CharacterState exhausted = PlayerService.state(owner);
            // The two spends leave exactly 1.0. The guest's 1.9 then falls 0.9 short, and 0.9 ×
            // 1.25 = 1.125, giving the expected sanity of 98.875. The guest must end more than one
            // block from the opening, and the gate keeps its second place.
            exhausted.spendSpirituality(200);
            exhausted.spendSpirituality(exhausted.spirituality() - 1.0);
            PlayerService.save(owner, exhausted);
            guestA.setShiftKeyDown(true);
            guestA.snapTo(openingPosition.x, openingPosition.y, openingPosition.z, 0f, 0f);
            advance(server, time, 1, null);
            check(guestA.position().distanceToSqr(openingPosition) > 1.0
                            && PlayerService.state(owner).spirituality() == 0
                            && DoorPassages.gates(server) == 1
                            && Math.abs(OccultService.state(owner).sanity - 98.875) < 0.001,
                    "guest crossing uses owner's last SP and exactly 1.125 sanity");
            // Ends the owner's remaining passage sessions, so the fixture leaves no gate or
            // drawing behind.
            DoorPassages.leave(owner);
            check(DoorPassages.gates(server) == 0 && !DoorPassages.busy(owner),
                    "no runtime gate or drawing remains after fixture cleanup");

            // The report holds the pass status, the real check count and fixed descriptive flags.
            // It is written as pretty-printed JSON under build-reports relative to the working
            // directory.
            JsonObject report = new JsonObject();
            report.addProperty("status", "PASS");
            report.addProperty("checks", checks);
            report.addProperty("modulesExercised", 2);
            report.addProperty("nativeWallGeometry", true);
            report.addProperty("noWorldBlockMutation", true);
            report.addProperty("nativeConsentAndCosts", true);
            report.addProperty("clientOpened", false);
            report.addProperty("liveVisorVisuallyValidated", false);
            report.addProperty("connectedMultiplayer", false);
            Path output = Path.of("build-reports/0350/passages-server.json");
            Files.createDirectories(output.getParent());
            Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
            return checks;
        } finally {
            // Runs even when a check throws. It resets permission to allow-all, clears each
            // probe's runtime state and removes it, replays the saved blocks in insertion order,
            // and restores the original game time.
            WorldService.setUsePermission((who, pos) -> true);
            for (Probe probe : List.of(owner, guestA, guestB, guestC)) {
                RevampRuntime.clear(probe);
                level.removePlayerImmediately(probe, Entity.RemovalReason.DISCARDED);
            }
            for (Map.Entry<BlockPos, BlockState> original : restore.entrySet()) {
                level.setBlock(original.getKey(), original.getValue(), Block.UPDATE_CLIENTS);
            }
            time.setGameTime(originalTime);
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private DoorPassagesSmoke() {
    }
}
