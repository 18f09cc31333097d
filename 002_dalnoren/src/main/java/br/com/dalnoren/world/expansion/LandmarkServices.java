/*
 * Places and keeps neutral contact NPCs at completed landmark sites, and registers two player
 * commands that print ecology and landmark status lines. Each landmark id maps to a pathway list.
 * Its first entry staffs the main contact, recorded under the site key, and its later entries
 * staff delegates recorded under "key:delegate:i". The overworld tick handler finds neutral sites
 * near players and secures the main contact through ensureNeutralNearby. It then fills open
 * delegate slots with ensureDelegations, which picks cells via findSpot. The contact records in
 * ExpansionState decide whether a slot is reused, respawned or skipped.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.structures.MonumentalStructureCatalog;
import br.com.dalnoren.world.structures.MonumentalStructures;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class LandmarkServices {
    /**
     * Index 0 is the main contact's pathway and each later index is a delegate slot, so every
     * listed landmark gets one main contact and two delegates.
     */
    private static final Map<String, List<String>> DELEGATIONS = Map.of(
            "greek_city", List.of("sun", "justiciar", "hermit"),
            "castle_island", List.of("tyrant", "door", "twilight_giant"),
            "eryndor_kingdom", List.of("mother", "moon", "fool"),
            "fantasy_town", List.of("fool", "red_priest", "mother"),
            "mountain_town", List.of("twilight_giant", "visionary", "black_emperor"));

    private LandmarkServices() {
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // getPlayerOrException throws for non-player sources; each subcommand sends one localized
        // message per line and returns 1.
        event.getDispatcher().register(Commands.literal("lotm")
                .then(Commands.literal("ecology")
                        .executes(context -> {
                            var player = context.getSource().getPlayerOrException();
                            for (var line : LandmarkEcology.describe(player.level(), player.blockPosition()))
                                context.getSource().sendSuccess(() -> L10n.component(line), false);
                            return 1;
                        }))
                .then(Commands.literal("landmarks")
                        .executes(context -> {
                            var player = context.getSource().getPlayerOrException();
                            for (var line : MonumentalStructures.statusLines(player.level()))
                                context.getSource().sendSuccess(() -> L10n.component(line), false);
                            return 1;
                        })));
    }

    public static List<String> delegations(String id) {
        return DELEGATIONS.getOrDefault(id, List.of("fool", "door", "mother"));
    }

    /**
     * Returns true when a live ContactNpc of the id's first pathway already holds the slot or one
     * is spawned. A record with another pathway, or whose UUID resolves to any other loaded
     * entity, gives false without spawning.
     */
    public static boolean ensureNeutral(ServerLevel level, BlockPos anchor, String id, String branchKey) {
        String pathway = delegations(id).getFirst();
        ExpansionState.Contact existing = ExpansionState.get(level).contacts.get(branchKey);
        if (existing != null) {
            // A changed first pathway leaves the existing record untouched.
            if (!existing.pathway.equals(pathway)) return false;
            var actor = level.getEntityInAnyDimension(UUID.fromString(existing.actor));
            if (actor instanceof ExpansionOrganizations.ContactNpc npc && npc.isAlive() && npc.pathway().equals(pathway)) {
                label(npc);
                return true;
            }
            if (actor != null) return false;
            // The recorded actor is not loaded, so the replacement is placed at the recorded cell
            // rather than at the given anchor.
            anchor = new BlockPos(existing.x, existing.y, existing.z);
        }
        if (!safe(level, anchor) || occupied(level, anchor)) return false;
        var npc = ExpansionOrganizations.spawnContact(level, anchor, pathway, branchKey);
        if (npc == null) return false;
        label(npc);
        return true;
    }

    /// Falls back to a free spot inside the given bounds when the anchor itself is
    /// blocked; this never removes occupants.
    public static boolean ensureNeutralNearby(ServerLevel level, BlockPos anchor, String id, String branchKey, AABB bounds) {
        if (ensureNeutral(level, anchor, id, branchKey)) return true;
        // A recorded slot is never moved; only a slot with no record may try another cell.
        if (ExpansionState.get(level).contacts.containsKey(branchKey)) return false;
        BlockPos alternative = findSpot(level, anchor, bounds, 0);
        return alternative != null && ensureNeutral(level, alternative, id, branchKey);
    }

    private static void label(ExpansionOrganizations.ContactNpc npc) { ContactStock.label(npc); }

    private static boolean safe(ServerLevel level, BlockPos at) {
        // Placement allowed on all three cells, two air blocks free of fluid and a sturdy floor.
        return WorldService.mayGenerate(level, at) && WorldService.mayGenerate(level, at.above())
                && WorldService.mayGenerate(level, at.below())
                && level.getBlockState(at).isAir() && level.getBlockState(at.above()).isAir()
                && level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP)
                && level.getFluidState(at).isEmpty() && level.getFluidState(at.above()).isEmpty();
    }

    /**
     * Any live LivingEntity counts, players and other contacts included.
     */
    private static boolean occupied(ServerLevel level, BlockPos at) {
        // Slightly forgiving 0.6-block footprint.
        AABB body = new AABB(at.getX() + 0.2, at.getY(), at.getZ() + 0.2,
                at.getX() + 0.8, at.getY() + 1.95, at.getZ() + 0.8);
        return !level.getEntitiesOfClass(LivingEntity.class, body, e -> e.isAlive()).isEmpty();
    }

    private static BlockPos findSpot(ServerLevel level, BlockPos anchor, AABB bounds, int angularOffset) {
        return findSpot(level, anchor, bounds, angularOffset, at -> true);
    }

    /**
     * Tries five rings (radius 3 to 15 in steps of 3) and 16 directions 22.5 degrees apart. Each
     * column gets nine heights in the order 0, +1, -1, +2, -2 and so on down to -4. It returns the
     * first cell passing every test, or null after 720 candidates.
     */
    private static BlockPos findSpot(ServerLevel level, BlockPos anchor, AABB bounds, int angularOffset,
                                     Predicate<BlockPos> reachable) {
        for (int radius = 3; radius <= 15; radius += 3) {
            for (int step = 0; step < 16; step++) {
                // Example: step 2 with offset 0 gives pi/4, so at radius 3 dx = dz = round(2.12) =
                // 2.
                double angle = (step + angularOffset) * Math.PI / 8.0;
                int dx = (int) Math.round(Math.cos(angle) * radius);
                int dz = (int) Math.round(Math.sin(angle) * radius);
                for (int offset = 0; offset <= 8; offset++) {
                    int dy = offset == 0 ? 0 : (offset % 2 == 1 ? (offset + 1) / 2 : -(offset / 2));
                    var at = anchor.offset(dx, dy, dz);
                    // Bounds are tested at the cell's horizontal centre. A squared distance below
                    // 4 to any recorded contact rejects the cell: (1,1,1) gives 3 and is rejected,
                    // while (2,0,0) gives 4 and passes.
                    if (bounds.contains(at.getX() + 0.5, at.getY(), at.getZ() + 0.5)
                            && safe(level, at) && !occupied(level, at) && reachable.test(at)
                            && ExpansionState.get(level).contacts.values().stream()
                            .noneMatch(c -> new BlockPos(c.x, c.y, c.z).distSqr(at) < 4.0))
                        return at;
                }
            }
        }
        return null;
    }

    /** Spawns the remaining delegation contacts around the anchor and returns how
     *  many were added; returns 0 at once when every delegate slot is recorded. */
    public static int ensureDelegations(ServerLevel level, String id, String key, BlockPos anchor, AABB bounds) {
        List<String> paths = delegations(id);
        int added = 0;
        if (IntStream.range(1, paths.size())
                .allMatch(i -> ExpansionState.get(level).contacts.containsKey(key + ":delegate:" + i))) return 0;
        // Supported cities restrict delegate spots to their street cells.
        LinkedHashMap<BlockPos, BlockPos> graph = CityQuarter.supported(id)
                ? CityQuarter.streets(level, anchor, bounds) : null;
        // Slots that find no cell or fail to spawn stay unrecorded and are retried on a later
        // call.
        for (int index = 1; index < paths.size(); index++) {
            String branch = key + ":delegate:" + index;
            if (ExpansionState.get(level).contacts.containsKey(branch)) continue;
            // index * 3 turns each delegate's start by 67.5 degrees (67.5 for slot 1, 135 for slot
            // 2); without a street map any cell is reachable.
            BlockPos spot = findSpot(level, anchor, bounds, index * 3,
                    at -> graph == null || graph.containsKey(at));
            if (spot == null) continue;
            var npc = ExpansionOrganizations.spawnContact(level, spot, paths.get(index), branch);
            if (npc == null) continue;
            label(npc);
            added++;
        }
        return added;
    }

    /** Every 200 ticks, staffs completed neutral landmarks near living players,
     *  handling at most four sites per pass. */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs on the server overworld only, at game times that are multiples of 200.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD
                || level.getGameTime() % 200L != 0L) return;
        // visited limits a site near several players to one handling per pass; budget allows four
        // ensureDelegations calls.
        Set<String> visited = new HashSet<>();
        int budget = 4;
        for (var player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            for (var site : MonumentalStructures.completedNear(level, player.blockPosition(), 96)) {
                // Sites with a non-blank pathway are skipped; only neutral ones are staffed.
                if (!site.pathway().isBlank() || !visited.add(site.key())) continue;
                // Without a recorded main contact, place one near the structure's authored NPC offset.
                ExpansionState.Contact main = ExpansionState.get(level).contacts.get(site.key());
                if (main == null) {
                    var definition = MonumentalStructureCatalog.definition(site.id());
                    if (definition == null) continue;
                    var authored = definition.npc();
                    BlockPos legacyAnchor = site.origin().offset(authored.get(0), authored.get(1), authored.get(2));
                    // A missing main contact is placed only if the authored spot is within 96
                    // blocks (squared 9216) of this player; the spot is read as x, y, z offsets
                    // from the origin. Otherwise the site waits for a later pass.
                    if (player.distanceToSqr(legacyAnchor.getX() + 0.5, legacyAnchor.getY(), legacyAnchor.getZ() + 0.5)
                            > 96.0 * 96.0 || !ensureNeutralNearby(level, legacyAnchor, site.id(), site.key(), site.bounds())) continue;
                    main = ExpansionState.get(level).contacts.get(site.key());
                }
                BlockPos anchor = new BlockPos(main.x, main.y, main.z);
                // Delegates are arranged around the main contact's recorded cell, and only when
                // its chunk is loaded and it is within 96 blocks of the player.
                if (!level.hasChunkAt(anchor)
                        || player.distanceToSqr(anchor.getX() + 0.5, anchor.getY(), anchor.getZ() + 0.5) > 96.0 * 96.0) continue;
                if (IntStream.range(1, delegations(site.id()).size())
                        .allMatch(i -> ExpansionState.get(level).contacts.containsKey(site.key() + ":delegate:" + i))) continue;
                ensureDelegations(level, site.id(), site.key(), anchor, site.bounds());
                // Only sites with an unrecorded delegate slot reach ensureDelegations and use up
                // the budget. Returning here ends all loops for this pass.
                if (--budget <= 0) return;
            }
        }
    }
}
