// Stand-in for Minecraft's Villager: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class Villager extends AbstractVillager {
    private VillagerData villagerData;
    private int villagerXp;
    private boolean villagerDataFinalized;
    private final GossipContainer gossips = new GossipContainer();

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        this.villagerData = new VillagerData(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE), 1);
    }
    public Villager(Level level) { this(EntityTypes.VILLAGER, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.Mob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5);
    }

    public VillagerData getVillagerData() { return villagerData; }
    public void setVillagerData(VillagerData data) {
        if (villagerData.profession() != data.profession()) offers = null;
        this.villagerData = data;
    }
    public boolean isVillagerDataFinalized() { return villagerDataFinalized; }
    public void setVillagerDataFinalized(boolean finalized) { this.villagerDataFinalized = finalized; }
    @Override public int getVillagerXp() { return villagerXp; }
    public void setVillagerXp(int xp) { this.villagerXp = xp; }
    @Override public void overrideXp(int xp) { this.villagerXp = xp; }
    public GossipContainer getGossips() { return gossips; }

    @Override protected void rewardTradeXp(MerchantOffer offer) { villagerXp += offer.getXp(); }
    /**
     * Left empty, so offers stay empty, where Minecraft fills them from the profession's trade
     * tables for the current level.
     */
    @Override protected void updateTrades(ServerLevel level) { }
    /**
     * Always false here, where Minecraft decides from its restock timing and used offers.
     */
    public boolean shouldRestock(ServerLevel level) { return false; }
    @Override public boolean canRestock() { return true; }
    public void restock() { for (MerchantOffer offer : getOffers()) offer.resetUses(); }
    public void refreshBrain(ServerLevel level) { }
    /** Frees the point of interest the memory names (in its level's POI manager) and forgets it. */
    public void releasePoi(MemoryModuleType<GlobalPos> memory) {
        if (level() instanceof ServerLevel server) {
            getBrain().getMemory(memory).ifPresent(pos -> {
                ServerLevel at = server.getServer().getLevel(pos.dimension());
                if (at != null && at.getPoiManager().getType(pos.pos()).isPresent()) at.getPoiManager().release(pos.pos());
            });
        }
        getBrain().eraseMemory(memory);
    }
    public void playWorkSound() { }
    public void playCelebrateSound() { }
    @Override public Villager getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityTypes.VILLAGER.create(level, net.minecraft.world.entity.EntitySpawnReason.BREEDING);
    }
    /**
     * Always false, where Minecraft lets a grown villager with enough food breed.
     */
    @Override public boolean canBreed() { return false; }

    /**
     * Gossip is not saved here, unlike in Minecraft.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putString("profession", villagerData.profession().getRegisteredName());
        out.putInt("level", villagerData.level());
        out.putInt("Xp", villagerXp);
    }
    @Override protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        var profession = in.getString("profession").flatMap(id -> BuiltInRegistries.VILLAGER_PROFESSION.get(net.minecraft.resources.Identifier.parse(id)));
        if (profession.isPresent()) villagerData = new VillagerData(profession.get(), in.getIntOr("level", 1));
        villagerXp = in.getIntOr("Xp", 0);
    }
}
