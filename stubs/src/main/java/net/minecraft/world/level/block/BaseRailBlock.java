// Stand-in for Minecraft's BaseRailBlock: only what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;

public abstract class BaseRailBlock extends Block {
    /**
     * Takes no straight-only flag, unlike the game's rail constructor.
     */
    protected BaseRailBlock(BlockBehaviour.Properties properties) { super(properties); }

    public abstract Property<RailShape> getShapeProperty();
}
