// Stand-in for Minecraft's LootParams: only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;

/** The values a loot roll is made with (level, block state, tool, ...), by key. */
public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;

    private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params) { this.level = level; this.params = Map.copyOf(params); }

    public ServerLevel getLevel() { return level; }
    @SuppressWarnings("unchecked")
    public <T> T getParameter(ContextKey<T> key) { return (T) params.get(key); }
    public boolean hasParameter(ContextKey<?> key) { return params.containsKey(key); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }
        public <T> Builder withParameter(ContextKey<T> key, T value) { params.put(key, value); return this; }
        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) { if (value == null) params.remove(key); else params.put(key, value); return this; }
        @SuppressWarnings("unchecked")
        public <T> T getParameter(ContextKey<T> key) { return (T) params.get(key); }
        /**
         * No key set is checked here, whereas Minecraft's create takes a ContextKeySet and throws
         * when a required parameter is missing.
         */
        public LootParams create() { return new LootParams(level, params); }
    }
}
