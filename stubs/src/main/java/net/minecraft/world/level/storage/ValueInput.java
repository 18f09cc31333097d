// Stand-in for Minecraft's ValueInput: only what this mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

/** What a saved object reads its values from, by key. */
public interface ValueInput {
    Optional<String> getString(String key);
    String getStringOr(String key, String fallback);
    Optional<Integer> getInt(String key);
    int getIntOr(String key, int fallback);
    Optional<Long> getLong(String key);
    long getLongOr(String key, long fallback);
    boolean getBooleanOr(String key, boolean fallback);
    double getDoubleOr(String key, double fallback);
    float getFloatOr(String key, float fallback);
    <T> Optional<T> read(String key, Codec<T> codec);
    Optional<ValueInput> child(String key);
    ValueInput childOrEmpty(String key);
    Optional<ValueInputList> childrenList(String key);
    ValueInputList childrenListOrEmpty(String key);
    java.util.Collection<String> keySet();

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();
        java.util.stream.Stream<ValueInput> stream();
    }
}
