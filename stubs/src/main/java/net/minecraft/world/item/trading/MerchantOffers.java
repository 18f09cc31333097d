// Stand-in for Minecraft's MerchantOffers: only what this mod calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.world.item.ItemStack;

/** A merchant's list of offers. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public static final Codec<MerchantOffers> CODEC = MerchantOffer.CODEC.listOf().xmap(MerchantOffers::new, offers -> offers);

    public MerchantOffers() { }

    public MerchantOffers(Collection<MerchantOffer> offers) { super(offers); }

    /** The offer at the hinted index if the stacks pay it, else the first offer they pay. */
    public MerchantOffer getRecipeFor(ItemStack a, ItemStack b, int hint) {
        if (hint >= 0 && hint < size()) {
            MerchantOffer offer = get(hint);
            return offer.satisfiedBy(a, b) ? offer : null;
        }
        for (MerchantOffer offer : this) if (offer.satisfiedBy(a, b)) return offer;
        return null;
    }

    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) copy.add(offer.copy());
        return copy;
    }
}
