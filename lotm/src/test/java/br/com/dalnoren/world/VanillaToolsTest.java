/*
 * Checks that plain vanilla tools are accepted by two of the mod's mechanics, on one shared
 * session. The first test raises the player to Sun sequence 7 by an admin command. It then binds
 * and casts the consecration over the network with an iron sword held, hits a freshly spawned
 * zombie and reads the health lost. The second hatches a Lavos squid and waits for each of three
 * inflation warnings before shearing it. It then switches to an iron axe and waits out the
 * extraction.
 */
package br.com.dalnoren.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.LotmMod;
import br.com.dalnoren.network.LotmNetwork;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vanilla swords and axes count as the game counts them: a Sun 7 consecrates a held iron sword, and a Lavos squid contained with shears gives its crystallised blood to an axe. */
class VanillaToolsTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** The blessed sword adds 4 to its next melee hit on an undead: the zombie loses at least 4, where a bare hit takes at most 1. */
    @Test
    void aSunSevenConsecratesTheHeldIronSword() {
        // The sequence must be set before the bind and cast below, or the ability would not be
        // available.
        session.run("/lotm admin sequence Dev sun 7");
        ServerPlayer player = session.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        LotmNetwork.sendAction("bind", "sun_7_consagracao_de_grupo", 0);
        LotmNetwork.sendAction("cast", "", 0);
        // After 11 ticks the lines must not hold the warning about holding a real weapon, which
        // would mean the iron sword was not counted.
        List<String> shown = session.run("tick 11");
        assertTrue(shown.stream().noneMatch(line -> line.contains("Segure uma arma real")), shown.toString());
        // Spawned two blocks east so the attack below reaches it.
        Zombie zombie = EntityTypes.ZOMBIE.spawn(player.level(), player.blockPosition().offset(2, 0, 0), EntitySpawnReason.NATURAL);
        player.attack(zombie);
        // Damage taken is maximum minus current health.
        assertTrue(zombie.getMaxHealth() - zombie.getHealth() >= 4, "the blessed blow: " + (zombie.getMaxHealth() - zombie.getHealth()));
    }

    /** Shears contain the squid over three ink recoveries; then an axe takes its crystallised blood in 3 s. */
    @Test
    void aContainedLavosSquidGivesItsCrystallisedBloodToAnAxe() {
        ServerPlayer player = session.player();
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MobSpawnEggs.EGGS.get("lavos_squid").get()));
        BlockPos ground = player.blockPosition().offset(3, -1, -2);
        // The egg is used on the top of a block three east, two north and one down, so the squid
        // appears in the block above it.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
        // getFirst throws if no squid in that block passes WorldService::isLavos.
        Squid squid = player.level().getEntitiesOfClass(Squid.class, new AABB(ground.above()), WorldService::isLavos).getFirst();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHEARS));
        for (int step = 1; step <= 3; step++) {
            // The loop body is empty because the condition itself advances a tick and checks its
            // lines; if the warning never shows, the round gives up after 200 ticks and shears
            // anyway.
            for (int i = 0; i < 200 && !session.run("tick").contains("[action bar] Lula Lavos se infla — afaste-se da tinta!"); i++) { }
            // 24 further ticks pass before the shears are used on each round.
            session.run("tick 24");
            player.interactOn(squid, InteractionHand.MAIN_HAND);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_AXE));
        player.interactOn(squid, InteractionHand.MAIN_HAND);
        List<String> shown = session.shown();
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[action bar] Porção selecionada.")), shown.toString());
        // 61 ticks, one more than the 3 s of extraction at 20 ticks per second.
        session.run("tick 61");
        assertEquals(1, player.getInventory().countItem(LotmMod.item("reagent_sangue_cristalizado_de_lula_lavos")), "one portion of crystallised blood");
    }
}
