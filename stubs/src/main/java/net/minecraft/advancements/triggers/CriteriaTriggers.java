// Stand-in for Minecraft's CriteriaTriggers: only what this mod calls.
package net.minecraft.advancements.triggers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The vanilla criterion triggers the mod fires. The host evaluates the conditions of inventory_changed
 * only (a player tick fires it); the other triggers grant nothing, their criteria are granted through
 * PlayerAdvancements.award.
 */
public final class CriteriaTriggers {
    public static final PlacedBlock PLACED_BLOCK = new PlacedBlock("placed_block");
    public static final RecipeCrafted RECIPE_CRAFTED = new RecipeCrafted("recipe_crafted");
    public static final PlayerKilledEntity PLAYER_KILLED_ENTITY = new PlayerKilledEntity("player_killed_entity");
    public static final EntityHurtPlayer ENTITY_HURT_PLAYER = new EntityHurtPlayer("entity_hurt_player");
    public static final TargetBlockHit TARGET_BLOCK_HIT = new TargetBlockHit("target_hit");
    public static final InventoryChanged INVENTORY_CHANGED = new InventoryChanged("inventory_changed");
    public static final HoneyBlockSlide HONEY_BLOCK_SLIDE = new HoneyBlockSlide("slide_down_block");
    public static final Location LOCATION = new Location("location");
    public static final BredAnimals BRED_ANIMALS = new BredAnimals("bred_animals");

    private CriteriaTriggers() {}

    public abstract static class Trigger {
        private final Identifier id;

        Trigger(String name) { this.id = Identifier.withDefaultNamespace(name); }

        public Identifier id() { return id; }
    }

    public static final class PlacedBlock extends Trigger {
        PlacedBlock(String n) { super(n); }
        public void trigger(ServerPlayer player, BlockPos pos, ItemStack stack) {}
    }

    public static final class RecipeCrafted extends Trigger {
        RecipeCrafted(String n) { super(n); }
        public void trigger(ServerPlayer player, ResourceKey<Recipe<?>> recipe, List<ItemStack> ingredients) {}
    }

    public static final class PlayerKilledEntity extends Trigger {
        PlayerKilledEntity(String n) { super(n); }
        public void trigger(ServerPlayer player, Entity killed, DamageSource source) {}
    }

    public static final class EntityHurtPlayer extends Trigger {
        EntityHurtPlayer(String n) { super(n); }
        public void trigger(ServerPlayer player, DamageSource source, float dealt, float taken, boolean blocked) {}
    }

    public static final class TargetBlockHit extends Trigger {
        TargetBlockHit(String n) { super(n); }
        public void trigger(ServerPlayer player, Entity projectile, Vec3 hit, int signal) {}
    }

    public static final class InventoryChanged extends Trigger {
        InventoryChanged(String n) { super(n); }

        /** Grants each inventory_changed criterion whose items (an item id, and a least count as {"min": n}) the inventory holds. */
        public void trigger(ServerPlayer player, Inventory inventory, ItemStack stack) {
            for (AdvancementHolder holder : player.level().getServer().getAdvancements().getAllAdvancements())
                holder.value().criteria().forEach((name, criterion) -> {
                    if (criterion.trigger().equals(id()) && holds(inventory, criterion.conditions())) player.getAdvancements().award(holder, name);
                });
        }

        private static boolean holds(Inventory inventory, JsonObject conditions) {
            // Reads each entry's item as a single id string and its count as an object with min;
            // Minecraft's item predicates also take item lists, tags, a bare-number count and max
            // bounds, which this does not read.
            for (JsonElement e : conditions.getAsJsonArray("items")) {
                JsonObject item = e.getAsJsonObject();
                int min = item.has("count") ? item.getAsJsonObject("count").get("min").getAsInt() : 1;
                // Sums the item across the whole inventory; Minecraft tests each predicate against
                // one stack's count, so two stacks of 32 meet a min of 64 here but not there.
                if (inventory.countItem(BuiltInRegistries.ITEM.getValue(Identifier.parse(item.get("items").getAsString()))) < min) return false;
            }
            return true;
        }
    }

    public static final class HoneyBlockSlide extends Trigger {
        HoneyBlockSlide(String n) { super(n); }
        public void trigger(ServerPlayer player, BlockState state) {}
    }

    public static final class Location extends Trigger {
        Location(String n) { super(n); }
        public void trigger(ServerPlayer player) {}
    }

    public static final class BredAnimals extends Trigger {
        BredAnimals(String n) { super(n); }
        public void trigger(ServerPlayer player, Animal parent, Animal partner, AgeableMob child) {}
    }
}
