package br.com.dalnoren.world.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A commission broker: talking to it opens its board; a hunt contract is taken there, followed with /lotm contracts and paid on delivery. */
class BrokerContractTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** The player clicks the button with this label on the open screen. */
    private static List<String> click(String label) {
        Screen screen = session.client().gui.screen();
        Button button = screen.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + label + " on " + screen));
        assertTrue(button.active, label + " is enabled");
        screen.mouseClicked(new MouseButtonEvent(button.getX() + 1, button.getY() + 1, MouseButtonInfo.screenButton(InputConstants.MOUSE_BUTTON_LEFT)), false);
        return session.run("tick");
    }

    @Test
    void aHuntContractIsTakenOnTheBoardFollowedAndPaid() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("commission_broker").get()));
        BlockPos ground = player.blockPosition().offset(2, -1, 0);
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        BrokerEntity broker = level.getEntitiesOfClass(BrokerEntity.class, new AABB(ground.above()), e -> true).getFirst();

        player.interactOn(broker, InteractionHand.MAIN_HAND);
        assertTrue(session.run("tick").contains("[client screen] BrokerScreen: Bolsa de Encomendas"));
        click(">");
        List<String> accepted = click("Aceitar contrato");
        BrokerQuestState.Quest quest = BrokerQuestState.get(level).player(player.getUUID()).active;
        assertEquals("hunt", quest.kind);
        assertTrue(accepted.stream().anyMatch(line -> line.startsWith("[chat] " + quest.title + " — ")), accepted.toString());
        click("Sair");
        List<String> status = session.run("/lotm contracts");
        assertTrue(status.size() == 1 && status.getFirst().startsWith("[chat] " + quest.title + " — Mortes confirmadas: 0/" + quest.quantity + " — ")
                && status.getFirst().endsWith(" — recompensa: " + quest.reward + " penny"), status.toString());

        for (int i = 0; i < quest.quantity; i++) {
            LivingEntity prey = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(quest.item))
                    .spawn(level, player.blockPosition().offset(-3, 0, i), EntitySpawnReason.NATURAL);
            prey.hurtServer(level, level.damageSources().playerAttack(player), 1000.0F);
            List<String> shown = session.run("tick");
            assertTrue(shown.contains("[action bar] " + quest.title + ": " + (i + 1) + "/" + quest.quantity
                    + (i + 1 == quest.quantity ? ". Volte ao comissário para receber." : "")), shown.toString());
        }
        session.run("tick 4");
        player.interactOn(broker, InteractionHand.MAIN_HAND);
        session.run("tick");
        List<String> paid = click("Entregar / receber");
        assertTrue(paid.contains("[chat] Contrato concluído: +" + quest.reward + " penny."), paid.toString());
        assertEquals(quest.reward, player.getInventory().countItem(BrokerContent.PENNY.get()));
        assertTrue(session.run("/lotm contracts").contains("[chat] Nenhum contrato ativo. Visite um comissário."));
    }
}
