/*
 * Gives each organization contact NPC a fixed sequence rank, a visible name and a list of daily
 * trades. ensure works out the rank once from the NPC's UUID and stores it, together with a
 * revision number, in persistent data; rank and label read it back. offers records the shop's open
 * day and then builds the list in order: city supplies, pathway stock, a formula offer and
 * artifact offers. For each slot it looks up past uses in ExpansionState under the key from key
 * plus the slot index.
 */
package br.com.dalnoren.world.expansion;

import br.com.dalnoren.L10n;
import br.com.dalnoren.artifact.ArtifactMarket;
import br.com.dalnoren.server.DemigodProgressionServer;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.beyonder.WildBeyonderRules;
import br.com.dalnoren.world.broker.MerchantEconomy;

import java.util.List;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public final class ContactStock {
    /**
     * Calls ensure first, so an NPC on the server always has a stored rank. On the client ensure
     * does nothing, and a missing value reads as 9.
     */
    public static int rank(ExpansionOrganizations.ContactNpc npc) {
        ensure(npc);
        return npc.getPersistentData().getIntOr("lotm_organization_sequence", 9);
    }

    public static void ensure(ExpansionOrganizations.ContactNpc npc) {
        if (npc.level().isClientSide()) {
            return;
        }
        CompoundTag tag = npc.getPersistentData();
        // A stored rank is reused only when the revision is at least 150 and the rank lies from 5
        // to 9. Anything else, including a missing tag, is worked out again below.
        if (tag.getIntOr("lotm_shop_revision", 0) >= 150 && tag.getIntOr("lotm_organization_sequence", 0) >= 5
                && tag.getIntOr("lotm_organization_sequence", 0) <= 9) {
            npc.visualSequence(tag.getIntOr("lotm_organization_sequence", 9));
            return;
        }
        // Mixing both UUID halves with 150 gives the same hash for the same NPC on every call, so
        // the rank needs no randomness. Its low 16 bits divided by 65536 give a fraction in [0,
        // 1); for example, 0x8000 gives 0.5.
        long h = WorldRules.mix(npc.getUUID().getMostSignificantBits(), npc.getUUID().getLeastSignificantBits(), 150L);
        int rank = WildBeyonderRules.sequence((h & 0xFFFFL) / 65536.0);
        tag.putInt("lotm_organization_sequence", rank);
        tag.putInt("lotm_shop_revision", 150);
        npc.visualSequence(rank);
        var org = ExpansionWorldCatalog.INSTANCE.organization(npc.pathway());
        // The name carries the organization name for the NPC's pathway and the rank.
        npc.setCustomName(Component.translatable("lotm.ritual.choices.vendor", L10n.component(org.name()), rank));
        npc.setCustomNameVisible(true);
    }

    public static void label(ExpansionOrganizations.ContactNpc npc) {
        int sequence = rank(npc);
        var org = ExpansionWorldCatalog.INSTANCE.organization(npc.pathway());
        npc.setCustomName(Component.translatable("lotm.ritual.choices.vendor", L10n.component(org.name()), sequence));
        npc.setCustomNameVisible(true);
    }

    public static String key(ExpansionOrganizations.ContactNpc npc) {
        // Falls back to the current day when no open day has been stored yet.
        return "shop:" + npc.getPersistentData().getLongOr("lotm_shop_open_day",
                MerchantEconomy.day((ServerLevel) npc.level())) + ":" + npc.getUUID() + ":";
    }

    public static MerchantOffers offers(ExpansionOrganizations.ContactNpc npc) {
        // Stored before any call to key, so every slot key in this list uses today's day.
        npc.getPersistentData().putLong("lotm_shop_open_day", MerchantEconomy.day((ServerLevel) npc.level()));
        var state = ExpansionState.get((ServerLevel) npc.level());
        MerchantOffers offers = new MerchantOffers();
        // One counter runs across both loops, so stock slots are numbered after the four city
        // supplies and the use counts stay apart.
        int offerIndex = 0;
        if (npc.getPersistentData().contains("lotm_city")) {
            List<Item> supplies = List.of(Items.BREAD, Items.SHEARS, Items.IRON_PICKAXE, Items.BRUSH);
            int[] prices = { 8, 24, 32, 24 };
            for (int i = 0; i < supplies.size(); i++) {
                // Bread sells as a stack of 2 and the others as 1. Each supply slot allows 8 uses,
                // counted from the stored number.
                offers.add(new MerchantOffer(MerchantEconomy.cost(prices[i]), Optional.empty(),
                        new ItemStack(supplies.get(i), i == 0 ? 2 : 1),
                        state.tradeUses.getOrDefault(key(npc) + offerIndex++, 0), 8, 0, 0.0F));
            }
        }
        for (var sale : MerchantEconomy.stock(npc.pathway(), rank(npc), npc.getUUID(),
                MerchantEconomy.day((ServerLevel) npc.level()))) {
            offers.add(new MerchantOffer(MerchantEconomy.cost(sale.pennies()), Optional.empty(),
                    new ItemStack(sale.item()), state.tradeUses.getOrDefault(key(npc) + offerIndex++, 0),
                    sale.limit(), 0, 0.0F));
        }
        // Formula and artifact offers are added after all the indexed slots.
        DemigodProgressionServer.formulaOffer(npc, offers);
        ArtifactMarket.append(npc, offers);
        return offers;
    }

    private ContactStock() {
    }
}
