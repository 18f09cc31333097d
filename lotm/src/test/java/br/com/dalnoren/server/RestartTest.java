/*
 * Checks that a character, its sanity attachment and a broker contract kept in world data come
 * back after the server quits and a second JVM opens the same folder. The test sets up the
 * character, spawns a broker from its egg, accepts its second offer and quits. It then runs main
 * in a child process, which prints the status, contracts and sanity lines to standard output.
 * Those lines are read back and compared with what the first run produced.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.world.MobSpawnEggs;
import br.com.dalnoren.world.broker.BrokerEntity;
import br.com.dalnoren.world.broker.BrokerNetwork;
import br.com.dalnoren.world.broker.BrokerQuestState;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Quit and restart in the same game folder: the character and its attachments (player data) and the world's saved data
 * (a broker contract) come back. The restart is a second JVM, since the host starts once per process.
 */
class RestartTest {
    static StandInLauncher.Session session;
    /**
     * The temp folder given to start, kept so that restart can pass it to the child as args[0].
     */
    static Path dir;

    @BeforeAll
    static void start(@TempDir Path folder) {
        dir = folder;
        session = StandInLauncher.start(folder);
    }

    @AfterAll
    static void stop() { session.close(); }

    /** The second run: the host starts again in the folder, the player logs back in and looks at its state. */
    public static void main(String[] args) {
        // Try-with-resources closes the second session once the three outputs are printed.
        try (StandInLauncher.Session again = StandInLauncher.start(Path.of(args[0]))) {
            again.run("/lotm status").forEach(System.out::println);
            again.run("/lotm contracts").forEach(System.out::println);
            // Sanity is printed as a double, so 37 prints as "sanity 37.0", the form the test
            // searches for.
            System.out.println("sanity " + OccultService.state(again.player()).sanity);
        }
    }

    private static List<String> restart() throws Exception {
        // Starts from this JVM's class path and adds every URL of each URLClassLoader up the
        // loader chain; the LinkedHashSet drops duplicates while keeping order.
        Set<String> classPath = new LinkedHashSet<>(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader loader = RestartTest.class.getClassLoader(); loader != null; loader = loader.getParent())
            if (loader instanceof URLClassLoader urls) for (var url : urls.getURLs()) classPath.add(path(url));
        // As the first JVM: the stubs jar is its agent, which applies the mixins.
        String agent = "-javaagent:" + path(StandInLauncher.class.getProtectionDomain().getCodeSource().getLocation());
        // Runs the same java binary as this JVM with the agent, the joined class path, this
        // class's main and the folder; stderr is discarded, so only printed lines are read.
        Process second = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), agent, "-cp",
                String.join(File.pathSeparator, classPath), RestartTest.class.getName(), dir.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reads all of stdout before waiting, so the child cannot stall on a full pipe; the read
        // ends when the child closes its output.
        String out = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child must exit within 60 seconds with status 0; otherwise its output appears in the
        // failure message.
        assertTrue(second.waitFor(60, TimeUnit.SECONDS) && second.exitValue() == 0, out);
        return out.lines().toList();
    }

    /**
     * Converts a class path URL to a file path through its URI, so escaped characters such as
     * spaces are decoded; a malformed URI becomes an IllegalStateException.
     */
    private static String path(java.net.URL url) {
        try {
            return Path.of(url.toURI()).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void theCharacterAndTheWorldComeBackAfterQuitAndRestart() throws Exception {
        session.run("/lotm admin sequence @s fool 9");
        session.run("/lotm admin act @s 40");
        session.run("/lotm admin sanity set @s 37");
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("commission_broker").get()));
        BlockPos ground = player.blockPosition().offset(2, -1, 0);
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        BrokerEntity broker = player.level().getEntitiesOfClass(BrokerEntity.class, new AABB(ground.above()), e -> true).getFirst();
        player.interactOn(broker, InteractionHand.MAIN_HAND);
        // Interacting with the broker fills the player's offers; index 1, the second offer, is
        // accepted by id through a network request handled on the next tick.
        BrokerQuestState.Quest hunt = BrokerQuestState.get(player.level()).player(player.getUUID()).offers.get(1);
        BrokerNetwork.request(broker.getId(), "accept:" + hunt.id);
        session.run("tick");
        // The first contracts line, which starts with the quest title, is kept as it is, to be
        // matched in the second run's output.
        String contract = session.run("/lotm contracts").getFirst();
        assertTrue(contract.startsWith("[chat] " + hunt.title + " — "), contract);

        // Quit must answer only "Stopped.", so the first server is down before the child opens the
        // folder.
        assertEquals(List.of("Stopped."), session.run("quit"));
        List<String> second = restart();
        assertTrue(second.contains("[chat] LotM: fool_9 · atuação 40%"), "the character: " + second);
        assertTrue(second.contains(contract), "the broker contract: " + second);
        assertTrue(second.contains("sanity 37.0"), "the occult attachment: " + second);
    }
}
