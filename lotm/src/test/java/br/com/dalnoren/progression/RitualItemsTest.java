/*
 * Checks that ritual options are met by held items, both for a player and for a creature body the
 * player drives. For the player, the Door 7 option_2 criterion is read from the server's
 * advancement tracker before and after the eighth leather, along with AdvancementRituals and the
 * client journal. For the driven Tyrant body, its stored progression is filled with lived seconds
 * and experience. A Tyrant 7 potion is then dropped, collected and drunk through InfectedNetwork
 * actions. The drink is refused for lack of the ritual until eight prismarine shards are also
 * collected.
 */
package br.com.dalnoren.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.client.LotmClient;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.domain.LivedDigestion;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.revamp.BodyProgression;
import br.com.dalnoren.revamp.InfectedControl;
import br.com.dalnoren.revamp.InfectedNetwork;
import br.com.dalnoren.server.AdvancementRituals;
import br.com.dalnoren.world.beyonder.WildBeyonderContent;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A ritual option is met by holding its items: a player's inventory grants its criterion, a driven body's bag passes its ritual. */
class RitualItemsTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /**
     * Looks the advancement up on the server by its parsed id. It reports whether the named
     * criterion is done in this player's progress, starting that progress if none exists yet.
     */
    private static boolean held(ServerPlayer player, String advancement, String criterion) {
        var holder = session.server().getAdvancements().get(Identifier.parse(advancement));
        return player.getAdvancements().getOrStartProgress(holder).getCriterion(criterion).isDone();
    }

    @Test
    void aTrickmasterMeetsTheAstrologerRitualByHoldingEightLeatherAndNotBefore() {
        ServerPlayer player = session.player();
        session.run("/lotm admin sequence Dev door 8");
        player.getInventory().add(new ItemStack(Items.LEATHER, 7));
        // Twenty ticks pass before each read, once below the required count and once at it.
        session.run("tick 20");
        assertFalse(held(player, "lotm:ritual_requirements/door_7/option_2", "option_2"), "seven leather are not the eight the option asks");
        assertFalse(AdvancementRituals.satisfied(player, "door_7"));
        // The journal targets Sequence 7, the one after the door 8 just set.
        assertEquals(7, LotmClient.state().ritualConditions.targetSequence());
        assertFalse(LotmClient.state().ritualConditions.complete(), "the journal shows the ritual missing");

        player.getInventory().add(new ItemStack(Items.LEATHER, 1));
        // run returns the lines shown during these ticks, and the progress message is searched for
        // among them.
        List<String> shown = session.run("tick 20");
        assertTrue(held(player, "lotm:ritual_requirements/door_7/option_2", "option_2"), "holding eight leather has the criterion");
        assertTrue(AdvancementRituals.satisfied(player, "door_7"), "and meets the ritual");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[chat] lotm.ritual.progress")), "the player is told: " + shown);
        // Eight leather meet only door_7; the door_6 ritual stays unmet.
        assertFalse(AdvancementRituals.satisfied(player, "door_6"), "the next ritual is not met with it");
    }

    @Test
    void aDrivenTyrantBodyHoldingEightPrismarineShardsPassesItsRitual() {
        ServerPlayer player = session.player();
        session.run("/lotm admin sequence Dev fool 6");
        // The body is placed four blocks along x and left at 40% of its maximum health before the
        // persona ability is cast at it.
        WildBeyonderEntity host = WildBeyonderContent.TYPE.get().create(player.level(), EntitySpawnReason.EVENT);
        host.configure("tyrant", 8, 0, false);
        host.snapTo(player.getX() + 4, player.getY(), player.getZ(), 0F, 0F);
        player.level().addFreshEntity(host);
        host.setHealth(host.getMaxHealth() * 0.4F);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, host.getEyePosition());
        try {
            LotmNetwork.sendAction("bind", "revamp_fool_persona", 0);
            LotmNetwork.sendAction("cast", "", 0);
            // After the cast and 61 ticks, Escape and a select action with the host's UUID put the
            // player in control, as the identity check then confirms.
            session.run("tick 61");
            session.run("Escape");
            InfectedNetwork.action("select", host.getUUID().toString(), 0, 0F, 0F);
            session.run("tick");
            assertTrue(InfectedControl.host(player) == host, "the player drives the Tyrant body");
            // The body digests by its lived seconds and experience, as the smoke suite fills it.
            CharacterState state = BodyProgression.state(host);
            // Calls livedSecond once for each second of the minutes LivedDigestion gives for 8. If
            // minutes(8) were 36, for example, the loop would run 2160 times.
            for (int i = LivedDigestion.minutes(8) * 60; i > 0; i--) state.livedSecond();
            state.livedExperience(LivedDigestion.experienceGoal(8));
            // The filled state is saved back to the body explicitly before the drink attempts read
            // it.
            BodyProgression.save(host, state);

            drop(host, new ItemStack(LotmMod.item("potion_tyrant_7")));
            InfectedNetwork.action("collect", host.getUUID().toString(), 0, 0F, 0F);
            // Each attempt collects, then drinks. This first drink is refused with
            // RITUAL_INCOMPLETE even though digestion is full.
            InfectedNetwork.action("drink", host.getUUID().toString(), 0, 0F, 0F);
            List<String> shown = session.run("tick");
            assertTrue(shown.contains("[chat] " + Component.translatable("lotm.bodies.RITUAL_INCOMPLETE").getString()), "digested, it still lacks the ritual: " + shown);

            // No second potion is dropped; the one collected before is expected to still be in the
            // bag, now with the shards.
            drop(host, new ItemStack(Items.PRISMARINE_SHARD, 8));
            InfectedNetwork.action("collect", host.getUUID().toString(), 0, 0F, 0F);
            InfectedNetwork.action("drink", host.getUUID().toString(), 0, 0F, 0F);
            shown = session.run("tick");
            assertTrue(shown.contains("[chat] " + Component.translatable("lotm.bodies.drinking").getString()), "with the shards in its bag the body drinks: " + shown);
            // 61 ticks finish the drink, which ends in the advanced message and tyrant_7 in the
            // body's state.
            shown = session.run("tick 61");
            assertTrue(shown.contains("[chat] " + Component.translatable("lotm.bodies.advanced").getString()), "the drink ends and the body advances: " + shown);
            assertEquals("tyrant_7", BodyProgression.state(host).sequenceId());
        } finally {
            // Control is exited and the host killed even when an assertion fails, so the shared
            // player isn't left driving a body.
            InfectedNetwork.action("exit", "", 0, 0F, 0F);
            host.kill(player.level());
        }
    }

    private static void drop(WildBeyonderEntity body, ItemStack stack) {
        ItemEntity item = new ItemEntity(body.level(), body.getX(), body.getY(), body.getZ(), stack);
        item.setNoPickUpDelay();
        body.level().addFreshEntity(item);
    }
}
