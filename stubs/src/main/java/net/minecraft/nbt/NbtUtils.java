// Stand-in for Minecraft's NbtUtils: only what this mod calls.
package net.minecraft.nbt;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Block states as tags: {@code {id:"ns:block", properties:{name:"value",...}}} (the names the mod reads;
 * "Name"/"Properties" are read too). An unknown id reads as the registry's default (air); unknown
 * properties or values are dropped.
 */
public final class NbtUtils {
    private NbtUtils() {}

    public static BlockState readBlockState(Registry<Block> blocks, CompoundTag tag) {
        String name = tag.getString("id").or(() -> tag.getString("Name")).orElse("");
        Identifier id = Identifier.tryParse(name);
        Block block = blocks.getValue(id);
        if (block == null) block = BuiltInRegistries.BLOCK.getValue((Identifier) null);
        BlockState state = block.defaultBlockState();
        Optional<CompoundTag> props = tag.getCompound("properties").or(() -> tag.getCompound("Properties"));
        if (props.isPresent()) {
            for (String key : props.get().keySet()) {
                Property<?> property = block.getStateDefinition().getProperty(key);
                Optional<String> value = props.get().getString(key);
                if (property != null && value.isPresent()) state = setValue(state, property, value.get());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        // Writes the keys "id" and "properties", whereas the game's NbtUtils writes "Name" and
        // "Properties".
        tag.putString("id", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        Map<Property<?>, Comparable<?>> values = state.getValues();
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) props.putString(e.getKey().getName(), valueName(e.getKey(), e.getValue()));
            tag.put("properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) { return property.getName((T) value); }
}
