/*
 * Drives a commission broker through both the server and the client of a shared session. A broker
 * is placed from its spawn egg and talked to. Board buttons are then clicked on the client screen
 * by their exact label, and quest progress is read from BrokerQuestState on the server. One test
 * takes a hunt contract, follows it with /lotm contracts, kills its prey and collects the reward.
 * The other sets up two villagers with beds, accepts the vigil and abandons it. The button labels
 * and chat lines are matched as exact text, so changing a translation breaks these checks.
 */
package br.com.dalnoren.world.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.world.MobSpawnEggs;
import com.mojang.blaze3d.platform.InputConstants;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A commission broker: talking to it opens its board; a hunt contract is taken there, followed with /lotm contracts and paid on delivery; a village with beds gets a vigil. */
class BrokerContractTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** The player clicks the button with this label on the open screen. */
    private static List<String> click(String label) {
        // Looks up the screen currently open on the client.
        Screen screen = session.client().gui.screen();
        // The first button whose displayed text equals the label is chosen; if none matches, the
        // AssertionError names the screen.
        Button button = screen.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label + " on " + screen));
        // A disabled button would swallow the click, so its state is asserted first.
        assertTrue(button.active, label + " is enabled");
        // The click lands one pixel inside the button's top-left corner. One tick then lets the
        // server act, and that tick's output lines are returned.
        screen.mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, MouseButtonInfo.screenButton(InputConstants.MOUSE_BUTTON_LEFT)), false);
        return session.run("tick");
    }

    /** The player places a broker from its spawn egg on the ground this many blocks east. */
    private static BrokerEntity placeBroker(int dx) {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        // Clearing the inventory leaves the egg as the only item and makes later penny counts
        // start from zero.
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("commission_broker").get()));
        BlockPos ground = player.blockPosition().offset(dx, -1, 0);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // The broker is found in the block space just above the clicked ground.
        return level.getEntitiesOfClass(BrokerEntity.class, new AABB(ground.above()), e -> true).getFirst();
    }

    @Test
    void aHuntContractIsTakenOnTheBoardFollowedAndPaid() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        BrokerEntity broker = placeBroker(2);

        player.interactOn(broker, InteractionHand.MAIN_HAND);
        assertTrue(session.run("tick").contains("[client screen] BrokerScreen: Bolsa de Encomendas"));
        // One step forward on the board reaches a hunt contract, which the kind check below
        // confirms.
        click(">");
        List<String> accepted = click("Aceitar contrato");
        // The accepted quest is read from the server-side state for this player.
        BrokerQuestState.Quest quest = BrokerQuestState.get(level).player(player.getUUID()).active;
        assertEquals("hunt", quest.kind);
        assertTrue(accepted.stream().anyMatch(line -> line.startsWith("[chat] " + quest.title + " — ")), accepted.toString());
        click("Sair");
        List<String> status = session.run("/lotm contracts");
        // The status command prints exactly one line: the title, confirmed kills 0 out of the
        // quantity, and the reward in pennies.
        assertTrue(status.size() == 1 && status.getFirst().startsWith("[chat] " + quest.title + " — Mortes confirmadas: 0/" + quest.quantity + " — ")
                && status.getFirst().endsWith(" — recompensa: " + quest.reward + " penny"), status.toString());

        for (int i = 0; i < quest.quantity; i++) {
            // For a hunt, quest.item holds an entity type id. Each prey is spawned three blocks
            // west on its own z row, so successive kills don't share a spot.
            LivingEntity prey = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(quest.item))
                    .spawn(level, player.blockPosition().offset(-3, 0, i), EntitySpawnReason.NATURAL);
            // A player attack makes each kill count toward the contract.
            prey.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
            List<String> shown = session.run("tick");
            // Each kill shows its count on the action bar, and only the last adds the prompt to
            // return to the broker.
            assertTrue(shown.contains("[action bar] " + quest.title + ": " + (i + 1) + "/" + quest.quantity
                    + (i + 1 == quest.quantity ? ". Volte ao comissário para receber." : "")), shown.toString());
        }
        session.run("tick 4");
        player.interactOn(broker, InteractionHand.MAIN_HAND);
        session.run("tick");
        List<String> paid = click("Entregar / receber");
        assertTrue(paid.contains("[chat] Contrato concluído: +" + quest.reward + " penny."), paid.toString());
        // Because the inventory was cleared, the pennies held equal the reward exactly.
        assertEquals(quest.reward, player.getInventory().countItem(BrokerContent.PENNY.get()));
        // After payment no contract stays active.
        assertTrue(session.run("/lotm contracts").contains("[chat] Nenhum contrato ativo. Visite um comissário."));
    }

    @Test
    void twoVillagersWithBedsNearTheBrokerGetTheNightVigil() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        BrokerEntity broker = placeBroker(-2);
        // Two adult villagers whose homes are beds, as a village's villagers claim them.
        for (int i = 0; i < 2; i++) {
            // Beds are placed six blocks east of the broker, three apart along z.
            BlockPos bed = broker.blockPosition().offset(6, 0, 3 * i);
            // Flag 2 sends the block change to clients without updating neighbours.
            level.setBlock(bed, Blocks.BED.red().defaultBlockState(), 2);
            Villager villager = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
            villager.snapTo(bed.getX() + 0.5, bed.getY(), bed.getZ() + 1.5, 0, 0);
            // Setting the HOME memory to the bed makes each villager a resident with a bed; the
            // vigil later lists exactly these two.
            villager.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(level.dimension(), bed));
            level.addFreshEntity(villager);
        }

        player.interactOn(broker, InteractionHand.MAIN_HAND);
        session.run("tick");
        // Two steps forward on this board reach the vigil entry.
        click(">");
        click(">");
        List<String> accepted = click("Aceitar contrato");
        BrokerQuestState.Quest vigil = BrokerQuestState.get(level).player(player.getUUID()).active;
        assertEquals("defend", vigil.kind);
        // Before night the vigil is accepted but still WAITING.
        assertEquals("WAITING", vigil.status, "the vigil waits for the night");
        assertEquals(2, vigil.residents.size(), "both residents are guarded");
        assertTrue(accepted.stream().anyMatch(line -> line.startsWith("[chat] Vigília da vila — ")), accepted.toString());
        session.run("tick 3");
        click(">");
        // Abandoning takes a second confirmation click before the quest is cleared.
        click("Abandonar");
        click("Confirmar abandono");
        assertNull(BrokerQuestState.get(level).player(player.getUUID()).active, "the vigil is given up");
        click("Sair");
    }
}
