/*
 * Spawns a Sun wild Beyonder next to the session's player and exercises it in two tests. One test
 * trades with it and checks that its daily stock remembers a sale after the shop is reopened. The
 * other provokes it, waits for it to prepare and land a spell from its kit, then kills it and
 * checks its loot stack by stack. The loot test pins the NPC's UUID, because the drops are rolled
 * from its identity, and expects a fixed artifact, formula and material in that order. Both tests
 * share one session, so each clears the inventory first.
 */
package br.com.dalnoren.world.beyonder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.artifact.ArtifactData;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.world.broker.BrokerContent;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A wild Beyonder made from its type: it trades from its daily stock, answers an attack with a spell of its kit, and a player's kill drops its seeded loot. */
class WildBeyonderEncounterTest {
    static StandInLauncher.Session session;

    @BeforeAll
    static void start(@TempDir Path dir) { session = StandInLauncher.start(dir); }

    @AfterAll
    static void stop() { session.close(); }

    /** A Sun Beyonder of this sequence (and identity, when given) a few blocks east of the player, as the mod spawns one. */
    private static WildBeyonderEntity spawn(int sequence, int dx, UUID identity) {
        ServerPlayer player = session.player();
        WildBeyonderEntity npc = WildBeyonderContent.TYPE.get().create(player.level(), EntitySpawnReason.EVENT);
        npc.configure("sun", sequence, 0, false);
        // The UUID is set before the entity joins the level, so any roll that depends on it sees
        // the fixed identity.
        if (identity != null) npc.setUUID(identity);
        npc.snapTo(player.getX() + dx, player.getY(), player.getZ(), 0F, 0F);
        // Adding the entity must succeed; otherwise later lookups and interactions would fail for
        // a less obvious reason.
        assertTrue(player.level().addFreshEntity(npc));
        return npc;
    }

    @Test
    void itSellsFromItsDailyStock() {
        ServerPlayer player = session.player();
        player.getInventory().clearContent();
        // The inventory is cleared, then exactly 32 pennies are added, which is the first offer's
        // cost, so a single purchase leaves none.
        WildBeyonderEntity npc = spawn(8, 3, null);
        player.getInventory().add(new ItemStack(BrokerContent.PENNY.get(), 32));
        player.interactOn(npc, InteractionHand.MAIN_HAND);
        // The expected title joins the catalog's localized pathway name with the fixed sequence
        // suffix and passes it through L10n, as the screen line prints it.
        String title = L10n.component(Catalog.INSTANCE.pathway("sun").name() + " · Viajante Seq. 8").getString();
        assertTrue(session.run("tick").contains("[screen] " + title));
        MerchantMenu shop = (MerchantMenu) player.containerMenu;
        MerchantOffer first = shop.getOffers().getFirst();
        // The first offer must be the Sequence 9 sun formula, priced at 32 pennies.
        assertTrue(first.getResult().is(LotmMod.item("formula_book_sun_9")) && first.getCostA().is(BrokerContent.PENNY.get()) && first.getCostA().getCount() == 32,
                "its own Sequence 9 formula for 32 pennies: " + first.getResult() + " for " + first.getCostA());
        // Selecting the offer moves its cost into the payment slots. Shift-clicking slot 2, the
        // merchant result slot, completes the trade into the inventory.
        shop.setSelectionHint(0);
        shop.tryMoveItems(0);
        shop.quickMoveStack(player, 2);
        assertEquals(1, player.getInventory().countItem(LotmMod.item("formula_book_sun_9")));
        assertEquals(0, player.getInventory().countItem(BrokerContent.PENNY.get()));

        player.closeContainer();
        player.interactOn(npc, InteractionHand.MAIN_HAND);
        session.run("tick");
        // Reopening the shop on the same NPC shows one use on the first offer, so the stock lives
        // on the NPC and not on the menu.
        assertEquals(1, ((MerchantMenu) player.containerMenu).getOffers().getFirst().getUses(), "the day's stock remembers the sale");
        player.closeContainer();
        // The NPC is removed so it does not stay in the shared world for the next test.
        npc.discard();
    }

    @Test
    void attackedItCastsASpellOfItsKitAndAPlayersKillDropsItsSeededLoot() {
        ServerPlayer player = session.player();
        ServerLevel level = player.level();
        player.getInventory().clearContent();
        // Starting at full health lets any later drop below maximum count as the spell's damage.
        player.setHealth(player.getMaxHealth());
        // A fixed UUID makes the identity-derived loot repeatable, so the exact stacks below can
        // be asserted.
        WildBeyonderEntity npc = spawn(8, 4, new UUID(0x5EEDL, 10L));
        // The kit is read from WildBeyonderPowers for sun sequence 8, the same pathway and
        // sequence as the spawned NPC.
        List<String> kit = WildBeyonderPowers.spells("sun", 8).stream().map(WildBeyonderSpellbook.Spell::id).toList();

        // One point of player damage provokes the NPC without killing it.
        assertTrue(npc.hurtServer(level, level.damageSources().playerAttack(player), 1F));
        String cast = "";
        // Ticks one at a time, up to 60, until the NPC reports a current ability.
        for (int i = 0; i < 60 && cast.isEmpty(); i++) {
            session.run("tick");
            cast = npc.currentAbility();
        }
        assertTrue(kit.contains(cast), "it prepares a spell of its kit " + kit + ": '" + cast + "'");
        // Sixty more ticks give the prepared spell time to land on the attacker.
        session.run("tick 60");
        assertTrue(player.getHealth() < player.getMaxHealth(), "the spell lands on its attacker");

        npc.hurtServer(level, level.damageSources().playerAttack(player), 1000F);
        assertFalse(npc.isAlive());
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, npc.getBoundingBox().inflate(2), e -> true).stream().map(ItemEntity::getItem).toList();
        // Exactly three stacks, read by index: the artifact first, the formula second and the
        // material third.
        assertEquals(3, drops.size(), drops.toString());
        ArtifactData artifact = ArtifactData.read(drops.get(0));
        assertTrue(artifact != null && artifact.characteristic().equals("sun_8") && artifact.origin().equals("wild"), "this identity rolls a wild artifact: " + drops.get(0));
        assertTrue(drops.get(1).is(LotmMod.item("formula_book_sun_8")), "and the Sequence 8 formula: " + drops);
        assertTrue(drops.get(2).is(LotmMod.item("reagent_fauna_fool_6")), "and a material of its kit: " + drops);
    }
}
