// Stand-in for Minecraft's Equippable: only what this mod calls.
package net.minecraft.world.item.equipment;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

/** Where an item is worn and how: slot, worn asset and the wearing rules. */
public record Equippable(EquipmentSlot slot, Optional<ResourceKey<EquipmentAsset>> assetId,
        boolean dispensable, boolean swappable, boolean damageOnHurt) {

    public static Builder builder(EquipmentSlot slot) { return new Builder(slot); }

    public static final class Builder {
        private final EquipmentSlot slot;
        private Optional<ResourceKey<EquipmentAsset>> assetId = Optional.empty();
        private boolean dispensable = true;
        private boolean swappable = true;
        private boolean damageOnHurt = true;

        private Builder(EquipmentSlot slot) { this.slot = slot; }

        public Builder setAsset(ResourceKey<EquipmentAsset> asset) { assetId = Optional.of(asset); return this; }
        public Builder setDispensable(boolean value) { dispensable = value; return this; }
        public Builder setSwappable(boolean value) { swappable = value; return this; }
        public Builder setDamageOnHurt(boolean value) { damageOnHurt = value; return this; }
        public Equippable build() { return new Equippable(slot, assetId, dispensable, swappable, damageOnHurt); }
    }
}
