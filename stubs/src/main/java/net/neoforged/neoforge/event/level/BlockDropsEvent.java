// Stand-in for NeoForge's BlockDropsEvent: only what this mod calls.
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class BlockDropsEvent extends BlockEvent implements ICancellableEvent {
    private final BlockEntity blockEntity;
    private final List<ItemEntity> drops;
    private final Entity breaker;
    private final ItemStack tool;
    /**
     * Experience starts at 0 in this stub, because the constructor never sets it, unlike NeoForge,
     * which fills it in the constructor from the block's experience drop for this tool.
     */
    private int experience;

    public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity, List<ItemEntity> drops, Entity breaker, ItemStack tool) {
        super(level, pos, state);
        this.blockEntity = blockEntity;
        this.drops = drops;
        this.breaker = breaker;
        this.tool = tool;
    }

    public List<ItemEntity> getDrops() { return drops; }

    public BlockEntity getBlockEntity() { return blockEntity; }

    public Entity getBreaker() { return breaker; }

    public ItemStack getTool() { return tool; }

    public int getDroppedExperience() { return experience; }

    public void setDroppedExperience(int experience) { this.experience = experience; }

    @Override public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }
}
