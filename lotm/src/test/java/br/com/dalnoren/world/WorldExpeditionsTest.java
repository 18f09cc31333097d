/*
 * Tests the source_map network action through one shared session whose surroundings are prepared
 * once. start gives every chunk within six of the spawn chunk the dark forest biome, lays a 161 by
 * 161 stone floor under the player's level and hatches a tutor two blocks east. sourceMap sends
 * the action and returns the lines of the tick that follows. The first test reserves a crystal
 * source, waits for its placement and harvests it. The second checks refusals away from a tutor
 * and when no habitat is found.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An ingredient expedition: the source_map action at a tutor reserves one source in a matching biome, placed near the player and yielding one portion. */
class WorldExpeditionsTest {
    static StandInLauncher.Session session;
    /**
     * Spawn position at setup; both tests teleport back here to stand near the tutor.
     */
    static BlockPos home;

    /** A dark forest of stone ground 80 blocks around the spawn, and a tutor hatched there. */
    @BeforeAll
    static void start(@TempDir Path dir) {
        session = StandInLauncher.start(dir);
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        home = player.blockPosition();
        Holder<Biome> forest = level.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.DARK_FOREST);
        // Chunks -6 to +6 give at least 96 blocks of forest each way from home, wider than the 80
        // blocks of stone.
        for (int cx = (home.getX() >> 4) - 6; cx <= (home.getX() >> 4) + 6; cx++)
            for (int cz = (home.getZ() >> 4) - 6; cz <= (home.getZ() >> 4) + 6; cz++) level.getChunk(cx, cz).fillBiomesFromNoise((x, y, z) -> forest);
        // Flag 2 sends each change to clients without neighbour updates.
        for (int dx = -80; dx <= 80; dx++) for (int dz = -80; dz <= 80; dz++) level.setBlock(home.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("pathway_tutor").get()));
        BlockPos ground = home.offset(2, -1, 0);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // Emptied so the harvest clicks later are made with an empty hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @AfterAll
    static void stop() { session.close(); }

    private static List<String> sourceMap(String ingredient) {
        LotmNetwork.sendAction("source_map", ingredient, 0);
        return session.run("tick");
    }

    @Test
    void aReservedCrystalSourceIsPlacedNearbyAndYieldsOnePortion() {
        String crystal = WorldContent.Source.STAR.ingredient;
        ServerPlayer player = session.player();
        // The other test may have left the player 40 blocks away, so this returns to the tutor
        // first.
        player.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        player.getInventory().clearContent();
        session.run("tick 200");
        List<String> reserved = sourceMap(crystal);
        assertTrue(reserved.stream().anyMatch(line -> line.startsWith("[chat] Bioma localizado: dark_forest · X ")), reserved.toString());
        assertTrue(reserved.contains("[chat] lotm.gather.simple"), reserved.toString());

        String placed = "";
        for (int i = 0; i < 3 && placed.isEmpty(); i++)
            placed = session.run("tick 200").stream().filter(line -> line.startsWith("[chat] Fonte de expedição em ")).findFirst().orElse("");
        // Captures the three signed coordinates of the placed source.
        Matcher at = Pattern.compile("\\[chat] Fonte de expedição em (-?\\d+), (-?\\d+), (-?\\d+)\\. Colete fisicamente no local\\.").matcher(placed);
        assertTrue(at.matches(), "the source is placed within 600 ticks: " + placed);
        BlockPos source = new BlockPos(Integer.parseInt(at.group(1)), Integer.parseInt(at.group(2)), Integer.parseInt(at.group(3)));
        double distance = Math.sqrt(source.distToCenterSqr(player.position()));
        // Measured from the player at home to the block centre; 31 to 66 gives slack around the 32
        // to 64 blocks named in the message.
        assertTrue(distance >= 31 && distance <= 66, "placed 32 to 64 blocks away: " + distance);
        assertTrue(player.level().getBlockState(source).is(WorldContent.SOURCES.get(WorldContent.Source.STAR).get()));

        // Stands two blocks from the source so it is within reach.
        player.teleportTo(source.getX() + 0.5, source.getY(), source.getZ() + 2.5);
        // Two harvests of the same reserved source must still yield one portion.
        for (int i = 0; i < 2; i++) player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(source), Direction.UP, source, false));
        assertEquals(1, player.getInventory().countItem(LotmMod.item(crystal)), "one portion, however often harvested");
        // Back near the tutor, so the repeated request is not refused for distance.
        player.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        List<String> again = sourceMap(crystal);
        assertTrue(again.contains("[chat] Esta expedição já teve sua porção registrada. A mesma reserva não concede outra coleta; use fontes naturais ou propágulos para renovar suprimentos."), again.toString());
    }

    @Test
    void aMapNeedsATutorNearbyAndAHabitatFound() {
        ServerPlayer player = session.player();
        // At +40 the player is 38 blocks from the tutor, so the request is refused.
        player.teleportTo(home.getX() + 40.5, home.getY(), home.getZ() + 0.5);
        // Drains earlier lines so the exact list comparison sees only this request's output.
        session.shown();
        assertEquals(List.of("[chat] Consulte um contato de organização próximo para reservar uma expedição."), sourceMap(WorldExpeditions.BLOOD));
        player.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
        session.run("tick 200");
        List<String> ocean = sourceMap(WorldExpeditions.BLOOD);
        // No habitat for BLOOD is found within 3000 blocks.
        assertTrue(ocean.contains("[chat] Nenhum habitat encontrado em 3.000 blocos nesta amostragem. Explore outra região; nenhuma fonte foi entregue ou criada em bioma incorreto."), ocean.toString());
        // Expedition keys end in the ingredient id, so no key ending in BLOOD means no reservation
        // was stored.
        assertTrue(WorldState.get(player.level()).expeditions.keySet().stream().noneMatch(key -> key.endsWith(WorldExpeditions.BLOOD)), "no reservation without a habitat");
    }
}
