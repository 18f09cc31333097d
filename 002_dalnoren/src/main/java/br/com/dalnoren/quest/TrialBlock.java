/*
 * Defines a block that players cannot break, that resists explosions, that pistons cannot move and
 * that drops no loot.
 */
package br.com.dalnoren.quest;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

public final class TrialBlock extends Block {
	public TrialBlock(BlockBehaviour.Properties properties) { super(properties.strength(-1.0F, 3_600_000.0F).pushReaction(PushReaction.IMMOVEABLE).noLootTable()); }
}
