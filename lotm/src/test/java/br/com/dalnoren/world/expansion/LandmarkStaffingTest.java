package br.com.dalnoren.world.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.broker.BrokerEntity;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The prebuilt fantasy town, once ready, gets its main contact; a visitor's arrival staffs it with delegates, an exchange contact, a broker, residents and a notice board that lists them. */
class LandmarkStaffingTest {
    /**
     * Opened in start and closed in stop, so the world and player are shared by everything in this
     * class.
     */
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void aReadyCityIsStaffedWhenVisitedAndItsNoticeBoardGivesDirections() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // Gives the world 200 ticks before the landmarks query; the match below expects the town
        // to read "pronta" with 300/300 blocks by then.
        session.run("tick 200");
        // Falls back to "" when no line carries the town prefix, so the regex check below fails
        // with a readable message instead of a NoSuchElementException.
        String town = session.run("/lotm landmarks").stream().filter(line -> line.startsWith("[chat] Fantasy town: ")).findFirst().orElse("");
        // The three groups capture signed integers; for example "Atendimento: X 120, Y 64, Z -35"
        // gives an anchor at (120, 64, -35).
        Matcher at = Pattern.compile("\\[chat] Fantasy town: pronta \\| 300/300 blocos \\| Atendimento: X (-?\\d+), Y (-?\\d+), Z (-?\\d+)").matcher(town);
        assertTrue(at.matches(), "the town is ready with its contact's place: " + town);
        BlockPos anchor = new BlockPos(Integer.parseInt(at.group(1)), Integer.parseInt(at.group(2)), Integer.parseInt(at.group(3)));
        // A one-block box grown by 16 on every side, so 33 blocks across on each axis; every
        // entity and block check below uses it.
        AABB quarter = new AABB(anchor).inflate(16);
        // Before any visit the box must hold exactly one contact, and its pathway must be "fool";
        // none, or a second one, fails.
        assertEquals(List.of("fool"), level.getEntitiesOfClass(ExpansionOrganizations.ContactNpc.class, quarter, e -> true).stream().map(ExpansionOrganizations.ContactNpc::pathway).toList(),
                "only the main contact before a visit");

        // Puts the player 2.5 blocks off the anchor in X and 3.5 in Z, well inside the quarter.
        player.teleportTo(anchor.getX() + 2.5, anchor.getY(), anchor.getZ() + 3.5);
        // Runs exactly to the next multiple of 200 game ticks: at time 430, 430 % 200 = 30, so it
        // runs 170 ticks to 600; at an exact multiple it runs a full 200.
        List<String> arrival = session.run("tick " + (200 - level.getGameTime() % 200));
        assertTrue(arrival.stream().anyMatch(line -> line.startsWith("[action bar] lotm.city.board_hint ")), arrival.toString());
        // Sorted, so the check does not depend on the order in which the level returns entities.
        assertEquals(List.of("door", "fool", "mother", "red_priest"), level.getEntitiesOfClass(ExpansionOrganizations.ContactNpc.class, quarter, e -> true).stream()
                .map(ExpansionOrganizations.ContactNpc::pathway).sorted().toList(), "the delegates and the exchange contact join the main contact");
        assertEquals(1, level.getEntitiesOfClass(BrokerEntity.class, quarter, e -> true).size(), "a broker settles in the quarter");
        // The type test keeps subclasses of Villager with another entity type out of the count of
        // four.
        assertEquals(4, level.getEntitiesOfClass(Villager.class, quarter, v -> v.getType() == EntityTypes.VILLAGER).size(), "four residents settle");
        assertTrue(BlockPos.betweenClosedStream(quarter).anyMatch(p -> level.getBlockState(p).is(Blocks.BELL)), "a meeting bell hangs in the town");
        assertTrue(BlockPos.betweenClosedStream(quarter).anyMatch(p -> level.getBlockEntity(p) instanceof ChestBlockEntity archive && !archive.isEmpty()), "an archive chest is stocked");

        // Searches 25 by 5 by 25 blocks around the anchor (±12 across, ±2 up and down);
        // immutable() is needed because the stream reuses one mutable position.
        BlockPos board = BlockPos.betweenClosedStream(anchor.offset(-12, -2, -12), anchor.offset(12, 2, 12))
                .filter(p -> level.getBlockState(p).is(Blocks.LECTERN)).map(BlockPos::immutable).findFirst().orElseThrow(() -> new AssertionError("no notice board"));
        player.teleportTo(board.getX() + 0.5, board.getY(), board.getZ() + 2.5);
        // An empty hand makes the use a plain right-click on the lectern's top face at its centre,
        // not an item use.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(board), Direction.UP, board, false));
        List<String> directions = session.shown();
        assertTrue(directions.getFirst().startsWith("[chat] lotm.civic.heading "), directions.toString());
        // Exactly four contact lines, one for each contact counted after the visit.
        assertEquals(4, directions.stream().filter(line -> line.startsWith("[chat] lotm.civic.contact ")).count(), "the board lists the four contacts: " + directions);
        assertTrue(directions.stream().anyMatch(line -> line.startsWith("[chat] lotm.city.broker ")), "the board lists the city's broker: " + directions);
        assertTrue(directions.stream().anyMatch(line -> line.startsWith("[chat] lotm.city.altar ")), directions.toString());
    }
}
