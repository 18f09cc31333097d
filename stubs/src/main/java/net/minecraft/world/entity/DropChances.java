// Stand-in for Minecraft's DropChances: only what this mod calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

public record DropChances(Map<EquipmentSlot, Float> byEquipment) {
    public static final float DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085F;
    public static final DropChances DEFAULT = new DropChances(new EnumMap<>(EquipmentSlot.class));

    public float byEquipment(EquipmentSlot slot) { return byEquipment.getOrDefault(slot, DEFAULT_EQUIPMENT_DROP_CHANCE); }
    public DropChances withEquipmentChance(EquipmentSlot slot, float chance) {
        EnumMap<EquipmentSlot, Float> copy = new EnumMap<>(EquipmentSlot.class);
        copy.putAll(byEquipment);
        copy.put(slot, chance);
        return new DropChances(copy);
    }
}
