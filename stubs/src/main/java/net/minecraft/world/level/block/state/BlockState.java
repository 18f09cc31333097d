// Stand-in for Minecraft's BlockState: only what this mod calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** Stored as {@code namespace:path[property=value,...]}. */
    public static final Codec<BlockState> CODEC = Codec.STRING.xmap(BlockState::parse, BlockState::serialize);

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

    @Override protected BlockState asState() { return this; }

    /**
     * Unlike the game's codec, which stores a map with Name and Properties entries, this stub
     * stores a single string.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String serialize(BlockState state) {
        StringBuilder out = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        if (!state.getValues().isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : state.getValues().entrySet()) {
                if (!first) out.append(',');
                first = false;
                out.append(e.getKey().getName()).append('=').append(((Property) e.getKey()).getName((Comparable) e.getValue()));
            }
            out.append(']');
        }
        return out.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState parse(String text) {
        int open = text.indexOf('[');
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(open < 0 ? text : text.substring(0, open)));
        BlockState state = block.defaultBlockState();
        if (open >= 0 && text.endsWith("]")) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) continue;
                Property property = block.getStateDefinition().getProperty(pair.substring(0, eq));
                if (property == null) continue;
                java.util.Optional value = property.getValue(pair.substring(eq + 1));
                if (value.isPresent()) state = state.setValue(property, (Comparable) value.get());
            }
        }
        return state;
    }
}
