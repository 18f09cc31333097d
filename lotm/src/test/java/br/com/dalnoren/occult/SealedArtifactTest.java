/*
 * Takes sealed artifacts from the creative Artifacts tab into the main hand and uses them through
 * the client's game mode. After each use it reads the chat lines and player state one tick later.
 * The Sun artifact must grant absorption and charge its technique's cost plus 2 sanity. A Fool
 * artifact used right after must be refused, with no chat and no cost, which shows the recovery
 * wait is shared across artifacts.
 */
package br.com.dalnoren.occult;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.item.CreativeContent;
import br.com.dalnoren.server.PlayerService;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sealed artifact of the legacy kind (no forged data), as the creative Artifacts tab hands it out: used, it casts its sequence's technique. */
class SealedArtifactTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** The stack the Artifacts tab lists for this sequence, taken into the main hand (as a creative slot pick does). */
    private static ItemStack fromTab(ServerPlayer player, String sequence) {
        // The tab's display items are only filled after a rebuild, and true forces one even when
        // the flags and registries are unchanged.
        CreativeModeTabs.tryRebuildTabContents(FeatureFlagSet.VANILLA, true, player.registryAccess());
        ItemStack stack = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeContent.Category.ARTIFACTS.registryId()).getDisplayItems().stream()
                .filter(s -> s.is(OccultContent.ARTIFACTS.get(sequence).get())).findFirst().orElseThrow().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // One tick lets the hand change reach the client before the item is used.
        session.run("tick");
        return stack;
    }

    private static List<String> use() {
        // Uses the item from the client side, as a right click would, so the server handles it as
        // a normal use.
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        return session.run("tick");
    }

    @Test
    void aLegacySunArtifactBuffsItsUserForItsPriceThenEveryArtifactWaits() {
        session.run("/lotm admin sequence Dev sun 9");
        ServerPlayer player = session.player();
        player.removeAllEffects();
        assertNull(ArtifactData.read(fromTab(player, "sun_9")), "the tab's artifact carries no forged data");
        double spirituality = PlayerService.state(player).spirituality(), sanity = OccultService.state(player).sanity;
        assertTrue(use().stream().anyMatch(line -> line.startsWith("[chat] lotm.occult.artifact.used ")));
        assertTrue(player.hasEffect(MobEffects.ABSORPTION), "the Sun technique's buff");
        // The charge is at least 1, so a technique priced at 0 still takes 1 spirituality.
        assertEquals(spirituality - Math.max(1, ArtifactPowers.technique("sun_9").cost()), PlayerService.state(player).spirituality(), 1e-9, "paid in spirituality");
        assertEquals(sanity - 2, OccultService.state(player).sanity, 1e-9, "and 2 strain");

        fromTab(player, "fool_9");
        spirituality = PlayerService.state(player).spirituality();
        // Swapping in a different artifact does not escape the wait the Sun use started.
        assertTrue(use().stream().noneMatch(line -> line.startsWith("[chat]")), "a second artifact within the shared recovery is silently refused");
        assertEquals(spirituality, PlayerService.state(player).spirituality(), 1e-9, "and costs nothing");
    }
}
