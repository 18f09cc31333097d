/*
 * Walks a full unritualed Sequence 4 advancement end to end. The test sets the player up at Sun 5,
 * brews the sun_4 potion in an altar, has the client drink it, and checks that the player dies
 * with progress reset. It then expects one corrupted Sun 4 body to remain and to persist over
 * time. The body must keep its sequence through a save and load, and must die when the respawned
 * player deals it lethal damage. Each step depends on the one before, so the order of calls
 * matters.
 */
package br.com.dalnoren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.altar.PotionAltarEntity;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Sequence 4 potion drunk without its ritual is lethal: the player loses control and leaves a corrupted Sequence 4 body. */
class UnritualDemigodPotionTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    @Test
    void drinkingTheSun4PotionWithoutItsRitualLeavesACorruptedSequence4Body() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        player.getInventory().clearContent();
        // Puts Dev at Sun 5 and sets act to 100; the kit command then supplies the sun_4 materials
        // that take later pulls out.
        session.run("/lotm admin sequence Dev sun 5");
        session.run("/lotm admin act Dev 100");
        session.run("/lotm kit sun_4");
        BlockPos at = player.blockPosition().east(3);
        level.setBlockAndUpdate(at, LotmMod.ALTAR.get().defaultBlockState());
        PotionAltarEntity altar = (PotionAltarEntity) level.getBlockEntity(at);
        Catalog.Recipe recipe = Catalog.INSTANCE.recipe("potion_sun_4");
        // The altar's slot 0 holds the recipe's book; slots 1 to 4 hold the first four input ids
        // in recipe order.
        altar.setItem(0, take(player, recipe.bookItemId()));
        for (int i = 0; i < 4; i++) altar.setItem(i + 1, take(player, recipe.inputItemIds().get(i)));
        altar.start();
        // Ticks exactly the recipe's process time so the brew finishes; the potion is then read
        // from slot 5.
        session.run("tick " + recipe.processTicks());
        player.setItemInHand(InteractionHand.MAIN_HAND, altar.removeItem(5, 1));
        // A tick syncs the new held item to the client before the client-side use.
        session.run("tick");

        // The drink goes through the client's game mode, as a real right-click would.
        session.client().gameMode.useItem(session.client().player, InteractionHand.MAIN_HAND);
        // 61 ticks pass before death is checked.
        session.run("tick 61");
        assertFalse(player.isAlive(), "the unritualed demigod potion kills");
        // The status reply shows act back at 0%, so the character has started over.
        assertEquals("[chat] LotM:  · atuação 0%", session.run("/lotm status").getFirst(), "the character starts over");
        // Only corrupted wild Beyonders within 2 blocks of the player's box are counted, so
        // exactly one body must be near where the player died.
        List<WildBeyonderEntity> bodies = level.getEntitiesOfClass(WildBeyonderEntity.class, player.getBoundingBox().inflate(2), WildBeyonderEntity::corrupted);
        assertEquals(1, bodies.size());
        assertEquals("sun", bodies.getFirst().pathway());
        assertEquals(4, bodies.getFirst().sequence(), "the body keeps the demigod rank");
        session.run("tick 120");
        // After 120 more ticks the search widens to 8 blocks, since the body may have moved, and
        // one must still be alive.
        assertEquals(1, level.getEntitiesOfClass(WildBeyonderEntity.class, player.getBoundingBox().inflate(8), WildBeyonderEntity::corrupted).size(), "the body lives on");

        WildBeyonderEntity body = bodies.getFirst();
        // Round-trips the body through save and load with problems discarded, proving the sequence
        // 4 survives storage.
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
        body.save(saved);
        WildBeyonderEntity restored = WildBeyonderContent.TYPE.get().create(level, EntitySpawnReason.LOAD);
        restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), saved.buildResult()));
        assertEquals(4, restored.sequence(), "a reloaded body keeps the demigod rank");
        // Respawns first so session.player() gives a living player to credit the attack to.
        session.run("respawn");
        // 10000 damage is far beyond any normal health, so one hit must kill.
        body.hurtServer(level, level.damageSources().playerAttack(session.player()), 10000.0F);
        session.run("tick");
        assertFalse(body.isAlive(), "the player's kill of the Sequence 4 body rolls its loot and ends it");
    }

    /** Takes the player's stack of this item out of the inventory, as moving it into the altar does. */
    private static ItemStack take(ServerPlayer player, String id) {
        // Scans every slot and removes the first whole stack of the item; if no slot matches, the
        // AssertionError fails the test.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(LotmMod.item(id))) return player.getInventory().removeItemNoUpdate(i);
        throw new AssertionError("the kit did not give " + id);
    }
}
