/*
 * Registers one gravestone block under the "lotm" namespace, together with its block item. Both
 * deferred registers are attached to the mod bus.
 */
package br.com.dalnoren.revamp;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class UndyingContent {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("lotm");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("lotm");
    /**
     * Strength 3.5 sets hardness and 8 sets explosion resistance.
     */
    public static final DeferredBlock<Block> GRAVE = BLOCKS.registerSimpleBlock("undying_gravestone",
            () -> BlockBehaviour.Properties.of().strength(3.5f, 8f).sound(SoundType.DEEPSLATE));

    static { ITEMS.registerSimpleBlockItem(GRAVE); }

    /**
     * Both registers must be attached to the mod bus during setup, or the block and item never
     * exist.
     */
    public static void register(IEventBus bus){ BLOCKS.register(bus); ITEMS.register(bus); }

    private UndyingContent(){}
}
