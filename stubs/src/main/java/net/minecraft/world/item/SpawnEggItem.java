// Stand-in for Minecraft's SpawnEggItem: only what this mod calls.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.context.UseOnContext;

/** An egg whose entity type sits in its ENTITY_DATA component; using it on a block spawns that entity. */
public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();

    public SpawnEggItem(Properties properties) {
        super(properties);
        EntityType<?> type = getDefaultType();
        if (type != null) BY_ID.put(type, this);
    }

    public EntityType<?> getDefaultType() { return components().get(DataComponents.ENTITY_DATA); }

    public static EntityType<?> getType(ItemStack stack) { return stack.get(DataComponents.ENTITY_DATA); }

    public static boolean spawnsEntity(ItemStack stack, EntityType<?> type) { return getType(stack) == type; }

    public static Optional<Holder<Item>> byId(EntityType<?> type) {
        SpawnEggItem egg = BY_ID.get(type);
        return egg == null ? Optional.empty() : Optional.of(egg.builtInRegistryHolder());
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        ItemStack stack = context.getItemInHand();
        EntityType<?> type = getType(stack);
        if (type == null) return InteractionResult.FAIL;
        // Minecraft also lets an egg set a clicked spawner's entity and spawns inside a clicked
        // block that has no collision, but here the entity always goes beside the clicked face.
        BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        if (type.spawn(level, at, EntitySpawnReason.SPAWN_ITEM_USE) == null) return InteractionResult.PASS;
        stack.consume(1, context.getPlayer());
        return InteractionResult.SUCCESS;
    }
}
