// Stand-in for Minecraft's VillagerData: only what this mod calls.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

/**
 * Minecraft's record also carries a villager type, which this stub omits.
 */
public record VillagerData(Holder<VillagerProfession> profession, int level) {
    public static final int MIN_VILLAGER_LEVEL = 1;
    public static final int MAX_VILLAGER_LEVEL = 5;

    public VillagerData withProfession(Holder<VillagerProfession> profession) { return new VillagerData(profession, level); }
    public VillagerData withProfession(RegistryAccess registries, ResourceKey<VillagerProfession> profession) {
        return withProfession(registries.lookupOrThrow(Registries.VILLAGER_PROFESSION).getOrThrow(profession));
    }
    public VillagerData withLevel(int level) { return new VillagerData(profession, level); }
    public static boolean canLevelUp(int level) { return level >= MIN_VILLAGER_LEVEL && level < MAX_VILLAGER_LEVEL; }
}
