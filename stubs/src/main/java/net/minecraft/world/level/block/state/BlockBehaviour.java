// Stand-in for Minecraft's BlockBehaviour: only what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does; the state methods ask the block. Defaults are plain (a full solid cube that does nothing). */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
    }

    public Properties properties() { return properties; }
    protected abstract Block asBlock();

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) { return InteractionResult.PASS; }
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {}
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    /**
     * The stub forwards random ticks to tick, while the game's default randomTick does nothing.
     */
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { tick(state, level, pos, random); }
    protected boolean isRandomlyTicking(BlockState state) { return properties.isRandomlyTicking; }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {}
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {}
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {}
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return properties.isAir ? Shapes.empty() : Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected boolean canBeReplaced(BlockState state) { return properties.replaceable; }
    /**
     * Ignores the loot parameters. Unless noLootTable is set, it gives one item of this block,
     * where the game rolls the block's loot table.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return properties.noLootTable ? List.of() : List.of(new ItemStack(asBlock()));
    }
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) { return new ItemStack(asBlock()); }
    /**
     * Ignores the player's tool. Unbreakable blocks (negative speed) give 0, and destroyTime 0
     * gives 1, so they break at once. Otherwise the result is 1 / destroyTime / 30, so 1.5 gives
     * about 0.022 per tick, roughly 45 ticks. The game instead scales by the player's dig speed
     * and divides by 100 when the tool is wrong.
     */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float speed = state.getDestroySpeed(level, pos);
        return speed < 0 ? 0.0F : speed == 0 ? 1.0F : 1.0F / speed / 30.0F;
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean noLootTable;
        boolean isRandomlyTicking;
        boolean replaceable;
        boolean requiresCorrectToolForDrops;
        boolean ignitedByLava;
        boolean isAir;
        boolean liquid;
        float destroyTime;
        float explosionResistance;
        float friction = 0.6F;
        float speedFactor = 1.0F;
        float jumpFactor = 1.0F;
        SoundType soundType = SoundType.STONE;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        OffsetType offsetType = OffsetType.NONE;
        ResourceKey<Block> id;

        protected Properties() {}

        public static Properties of() { return new Properties(); }
        public static Properties ofFullCopy(BlockBehaviour block) { return block.properties.copy(); }
        /**
         * Gives exactly the same copy as ofFullCopy here, while the game's legacy copy takes fewer
         * settings than its full copy.
         */
        public static Properties ofLegacyCopy(BlockBehaviour block) { return block.properties.copy(); }

        private Properties copy() {
            Properties p = new Properties();
            p.hasCollision = hasCollision; p.canOcclude = canOcclude; p.noLootTable = noLootTable; p.isRandomlyTicking = isRandomlyTicking;
            p.replaceable = replaceable; p.requiresCorrectToolForDrops = requiresCorrectToolForDrops; p.ignitedByLava = ignitedByLava;
            p.isAir = isAir; p.liquid = liquid; p.destroyTime = destroyTime; p.explosionResistance = explosionResistance; p.friction = friction;
            p.speedFactor = speedFactor; p.jumpFactor = jumpFactor; p.soundType = soundType; p.pushReaction = pushReaction;
            p.lightEmission = lightEmission; p.offsetType = offsetType;
            return p;
        }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public ResourceKey<Block> id() { return id; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noLootTable() { noLootTable = true; return this; }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }
        public Properties ignitedByLava() { ignitedByLava = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties strength(float destroy, float resistance) { destroyTime = destroy; explosionResistance = Math.max(0.0F, resistance); return this; }
        public Properties strength(float both) { return strength(both, both); }
        public Properties instabreak() { return strength(0.0F); }
        public Properties destroyTime(float destroy) { destroyTime = destroy; return this; }
        public Properties explosionResistance(float resistance) { explosionResistance = Math.max(0.0F, resistance); return this; }
        public Properties friction(float value) { friction = value; return this; }
        public Properties speedFactor(float value) { speedFactor = value; return this; }
        public Properties jumpFactor(float value) { jumpFactor = value; return this; }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { lightEmission = emission; return this; }
        public Properties offsetType(OffsetType type) { offsetType = type; return this; }
    }

    public enum OffsetType { NONE, XZ, XYZ }

    /** A state of a block: its property values, and what the block says about it. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public Holder<Block> getBlockHolder() { return owner.builtInRegistryHolder(); }
        public boolean is(Block block) { return owner == block; }
        public boolean is(Holder<Block> block) { return block.value() == owner; }
        public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder().is(tag); }
        public boolean is(ResourceKey<Block> key) { return owner.builtInRegistryHolder().is(key); }
        public boolean isAir() { return owner.properties().isAir; }
        public boolean liquid() { return owner.properties().liquid; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public boolean isSignalSource() { return owner.isSignalSource(asState()); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }
        public boolean ignitedByLava() { return owner.properties().ignitedByLava; }
        public boolean requiresCorrectToolForDrops() { return owner.properties().requiresCorrectToolForDrops; }
        public boolean canOcclude() { return owner.properties().canOcclude; }
        public boolean canBeReplaced() { return owner.canBeReplaced(asState()); }
        public boolean isRandomlyTicking() { return owner.isRandomlyTicking(asState()); }
        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(asState(), player, level, pos); }
        public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(asState()); }
        public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }
        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, boolean includeData) { return owner.getCloneItemStack(level, pos, asState(), includeData); }
        public PushReaction getPistonPushReaction() { return owner.properties().pushReaction; }
        public SoundType getSoundType() { return owner.properties().soundType; }
        public RenderShape getRenderShape() { return owner.getRenderShape(asState()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(asState(), level, pos, context); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(asState(), level, pos, context); }
        /**
         * Here this is collision without air, whereas the game derives blocksMotion from isSolid,
         * with a few block exceptions.
         */
        public boolean blocksMotion() { return owner.properties().hasCollision && !isAir(); }
        /**
         * The stub combines collision and occlusion flags, while the game works solidity out from
         * the collision shape and the force-solid settings.
         */
        public boolean isSolid() { return blocksMotion() && canOcclude(); }
        /**
         * Same as isSolid in this stub; the game asks whether the occlusion shape fills the whole
         * block.
         */
        public boolean isSolidRender() { return isSolid(); }
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return blocksMotion() && getCollisionShape(level, pos).isFullBlock(); }
        /**
         * Ignores the face asked about and accepts any full collision cube, unlike the game, which
         * checks the support shape of that face.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) { return !getCollisionShape(level, pos).isEmpty() && getCollisionShape(level, pos).isFullBlock(); }
        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(asState(), level, pos); }
        public BlockState rotate(Rotation rotation) { return owner.rotate(asState(), rotation); }
        public List<ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(asState(), params); }
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }
        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }
        public void attack(Level level, BlockPos pos, Player player) { owner.attack(asState(), level, pos, player); }
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(asState(), level, pos, random); }
        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(asState(), level, pos, random); }
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) { owner.onPlace(asState(), level, pos, oldState, movedByPiston); }
        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) { owner.affectNeighborsAfterRemoval(asState(), level, pos, movedByPiston); }
        public void entityInside(Level level, BlockPos pos, Entity entity) { owner.entityInside(asState(), level, pos, entity); }
    }
}
