/*
 * Adds the paragon contact's trades to a merchant offer list. First come fixed buy offers for
 * every pathway's characteristics at ranks 9 to 5, then up to seven artifacts that change each
 * day. The daily stock comes from a Random seeded by the contact UUID and the day, and artifact
 * ids are name-based UUIDs of the same inputs, so rebuilding the list on the same day yields the
 * same items. Stored use counts are looked up by contact key plus the offer's position, so the
 * order in which offers are appended is part of the saved state.
 */
package br.com.dalnoren.artifact;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.occult.OccultContent;
import br.com.dalnoren.world.WorldRules;
import br.com.dalnoren.world.beyonder.WildBeyonderSpellbook;
import br.com.dalnoren.world.broker.BrokerContent;
import br.com.dalnoren.world.broker.MerchantEconomy;
import br.com.dalnoren.world.expansion.ContactStock;
import br.com.dalnoren.world.expansion.ExpansionOrganizations;
import br.com.dalnoren.world.expansion.ExpansionState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

public final class ArtifactMarket {
  public static void append(ExpansionOrganizations.ContactNpc npc, MerchantOffers offers) {
    if (!npc.pathway().equals("paragon") || !(npc.level() instanceof ServerLevel level)) return;
    ExpansionState state = ExpansionState.get(level);
    String key = ContactStock.key(npc);
    for (Catalog.Pathway pathway : Catalog.INSTANCE.pathways()) {
      // Prices under 64 pennies are paid in pennies, the rest as price / 64 soli. Rank 9 pays 32
      // pennies, rank 8 pays one soli and rank 5 pays eight soli.
      for (int rank = 9; rank >= 5; rank--) {
        int price = ArtifactSkills.characteristicPennies(rank);
        ItemStack coin =
            new ItemStack(
                price < 64 ? (ItemLike) BrokerContent.PENNY.get() : (ItemLike) BrokerContent.SOLI.get(),
                price < 64 ? price : price / 64);
        // The player hands over one characteristic and receives the coins; each such offer allows
        // 8 uses.
        offers.add(
            new MerchantOffer(
                new ItemCost(
                    (ItemLike) OccultContent.CHARACTERISTICS.get(pathway.id() + "_" + rank).get(), 1),
                Optional.empty(),
                coin,
                state.tradeUses.getOrDefault(key + offers.size(), 0),
                8,
                0,
                0.0f));
      }
    }
    // Daily artifact stock, seeded by the contact and the day.
    long day = MerchantEconomy.day(level);
    Random random =
        new Random(
            WorldRules.mix(
                npc.getUUID().getMostSignificantBits(),
                npc.getUUID().getLeastSignificantBits(),
                day + 270L));
    List<Item> models =
        List.of(
            Items.BOOK,
            Items.CLOCK,
            Items.COMPASS,
            Items.IRON_AXE,
            Items.IRON_SWORD,
            Items.LEATHER_HELMET,
            Items.SPYGLASS);
    for (int n = 0; n < 7; n++) {
      // Slots 0 to 4 give ranks 9 down to 5; slots 5 and 6 draw rank 8, 7 or 6.
      int rank = n < 5 ? 9 - n : 8 - random.nextInt(3);
      String path = Catalog.INSTANCE.pathways().get(random.nextInt(22)).id();
      List<WildBeyonderSpellbook.Spell> skills = ArtifactSkills.own(path, rank);
      // A skipped slot adds no offer, so later offers move to lower positions and read other
      // tradeUses keys.
      if (skills.isEmpty()) continue;
      WildBeyonderSpellbook.Spell skill = skills.get(random.nextInt(skills.size()));
      ItemStack model = new ItemStack(models.get(random.nextInt(models.size())));
      // Including the slot index n keeps ids distinct between slots on the same day.
      UUID id =
          UUID.nameUUIDFromBytes(
              ("lotm:artifact-market:v2:"
                      + npc.getUUID()
                      + ":"
                      + day
                      + ":"
                      + n
                      + ":"
                      + skill.id())
                  .getBytes(StandardCharsets.UTF_8));
      // An empty characteristic is allowed because origin paragon_shop skips the workshop source
      // check.
      ArtifactData identity =
          new ArtifactData(
              id,
              path + "_" + rank,
              skill.id(),
              ArtifactData.appearance(model),
              npc.getUUID(),
              "paragon_shop",
              "");
      // If minting fails, that slot is dropped and the trading player, if any, gets the storage
      // message. Each artifact offer allows one use.
      try {
        ItemStack item = ArtifactAuthority.mint(level, identity, model);
        offers.add(
            new MerchantOffer(
                MerchantEconomy.cost(ArtifactSkills.artifactPennies(rank)),
                Optional.empty(),
                item,
                state.tradeUses.getOrDefault(key + offers.size(), 0),
                1,
                0,
                0.0f));
      } catch (IOException unavailable) {
        if (npc.getTradingPlayer() instanceof ServerPlayer p) ArtifactCombat.tell(p, "storage");
      }
    }
  }

  private ArtifactMarket() {}
}
