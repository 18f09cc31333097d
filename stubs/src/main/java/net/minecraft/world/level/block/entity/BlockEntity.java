// Stand-in for Minecraft's BlockEntity: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Data kept at one position of a level, created by its block. */
public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected Level level;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected boolean remove;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { this.blockState = state; }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }
    public void onLoad() {}
    /**
     * Only tells the level that this position changed; the game's setChanged also updates
     * comparator output around the block when its state is not air.
     */
    public void setChanged() { if (level != null) level.blockEntityChanged(worldPosition); }
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {}

    /** NeoForge's per-block-entity data, saved with it. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    protected void saveAdditional(ValueOutput output) {}
    protected void loadAdditional(ValueInput input) {}

    /**
     * Reads the NeoForgeData copy and whatever loadAdditional takes, but unlike the game it reads
     * no data components from the tag.
     */
    public final void loadWithComponents(CompoundTag tag, RegistryAccess registries) {
        persistentData = tag.getCompound("NeoForgeData").map(CompoundTag::copy).orElse(null);
        loadAdditional(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }
    /**
     * Writes saveAdditional's output plus NeoForgeData, but unlike the game it writes no data
     * components.
     */
    public final CompoundTag saveWithoutMetadata(RegistryAccess registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(output);
        CompoundTag tag = output.buildResult();
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        return tag;
    }
    public final CompoundTag saveWithId(RegistryAccess registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
        if (id != null) tag.putString("id", id.toString());
        return tag;
    }
    public final CompoundTag saveWithFullMetadata(RegistryAccess registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    /** A block entity made from saved data: its type from "id", created for the state, then loaded. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, RegistryAccess registries) {
        BlockEntityType<?> type = tag.getString("id").map(Identifier::tryParse).map(BuiltInRegistries.BLOCK_ENTITY_TYPE::getValue).orElse(null);
        if (type == null) return null;
        BlockEntity entity = type.create(pos, state);
        if (entity == null) return null;
        // An exception thrown while loading reaches the caller here, whereas the game catches it,
        // logs it and returns null.
        entity.loadWithComponents(tag, registries);
        return entity;
    }
}
