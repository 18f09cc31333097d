// Stand-in for Minecraft's ConversionParams: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.scores.PlayerTeam;

public record ConversionParams(ConversionType type, boolean keepEquipment, boolean preserveCanPickUpLoot, PlayerTeam team) {
    public enum ConversionType { SINGLE, SPLIT_ON_DEATH }

    public static ConversionParams single(Mob mob, boolean keepEquipment, boolean preserveCanPickUpLoot) {
        // Team stays null here; the game copies the mob's team.
        return new ConversionParams(ConversionType.SINGLE, keepEquipment, preserveCanPickUpLoot, null);
    }

    @FunctionalInterface
    public interface AfterConversion<T extends Mob> {
        void finalizeConversion(T mob);
    }
}
