// Stand-in for Minecraft's MerchantOffer: only what this mod calls.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import net.minecraft.world.item.ItemStack;

/** One trade: costs, result and how often it has been and may be used. */
public class MerchantOffer {
    /**
     * Neither the special price difference nor a reward-experience flag is read or written, while
     * Minecraft's codec keeps both, as specialPrice and rewardExp; a malformed optional field here
     * also fails the decode, where Minecraft's lenient fields fall back to their defaults.
     */
    public static final Codec<MerchantOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemCost.CODEC.fieldOf("buy").forGetter(o -> o.baseCostA),
            ItemCost.CODEC.optionalFieldOf("buyB").forGetter(o -> o.costB),
            ItemStack.CODEC.fieldOf("sell").forGetter(o -> o.result),
            Codec.INT.optionalFieldOf("uses", 0).forGetter(o -> o.uses),
            Codec.INT.optionalFieldOf("maxUses", 4).forGetter(o -> o.maxUses),
            Codec.INT.optionalFieldOf("xp", 1).forGetter(o -> o.xp),
            Codec.FLOAT.optionalFieldOf("priceMultiplier", 0.0F).forGetter(o -> o.priceMultiplier),
            Codec.INT.optionalFieldOf("demand", 0).forGetter(o -> o.demand)
    ).apply(i, (a, b, result, uses, maxUses, xp, multiplier, demand) -> {
        MerchantOffer offer = new MerchantOffer(a, b, result, uses, maxUses, xp, multiplier);
        offer.demand = demand;
        return offer;
    }));

    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    private int specialPriceDiff;
    private int demand;

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this.baseCostA = costA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
    }

    public MerchantOffer(ItemCost costA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, Optional.empty(), result, 0, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost costA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(costA, costB, result, 0, maxUses, xp, priceMultiplier);
    }

    public ItemCost getItemCostA() { return baseCostA; }
    public Optional<ItemCost> getItemCostB() { return costB; }
    public ItemStack getBaseCostA() { return baseCostA.itemStack(); }
    public ItemStack getCostA() { return baseCostA.itemStack().copyWithCount(getModifiedCostCount(baseCostA)); }
    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }
    private int getModifiedCostCount(ItemCost cost) {
        int base = cost.count();
        int extra = Math.max(0, (int) Math.floor(base * demand * priceMultiplier));
        return Math.clamp(base + extra + specialPriceDiff, 1, cost.itemStack().getMaxStackSize());
    }
    public ItemStack getResult() { return result; }
    public int getUses() { return uses; }
    public int getMaxUses() { return maxUses; }
    public int getXp() { return xp; }
    public float getPriceMultiplier() { return priceMultiplier; }
    public int getDemand() { return demand; }
    public void setDemand(int demand) { this.demand = demand; }
    public int getSpecialPriceDiff() { return specialPriceDiff; }
    public void setSpecialPriceDiff(int diff) { specialPriceDiff = diff; }
    public void addToSpecialPriceDiff(int diff) { specialPriceDiff += diff; }
    public void resetSpecialPriceDiff() { specialPriceDiff = 0; }
    public void increaseUses() { uses++; }
    public void resetUses() { uses = 0; }
    public void setToOutOfStock() { uses = maxUses; }
    public boolean isOutOfStock() { return uses >= maxUses; }
    public ItemStack assemble() { return result.copy(); }

    /** True when the two stacks pay this offer's costs. */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        if (!baseCostA.test(a) || a.getCount() < getModifiedCostCount(baseCostA)) return false;
        return costB.isEmpty() ? b.isEmpty() : costB.get().test(b) && b.getCount() >= costB.get().count();
    }

    /** Takes the costs out of the two stacks when they pay this offer. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(getCostA().getCount());
        if (!getCostB().isEmpty()) b.shrink(getCostB().getCount());
        return true;
    }

    public MerchantOffer copy() {
        MerchantOffer copy = new MerchantOffer(baseCostA, costB, result.copy(), uses, maxUses, xp, priceMultiplier);
        copy.specialPriceDiff = specialPriceDiff;
        copy.demand = demand;
        return copy;
    }
}
