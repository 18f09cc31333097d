// Stand-in for Minecraft's GossipContainer: only what this mod calls.
package net.minecraft.world.entity.ai.gossip;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Gossip values per target and kind, each capped at its kind's maximum. */
public class GossipContainer {
    private final Map<UUID, EnumMap<GossipType, Integer>> gossips = new HashMap<>();

    public void add(UUID target, GossipType type, int value) {
        EnumMap<GossipType, Integer> byType = gossips.computeIfAbsent(target, k -> new EnumMap<>(GossipType.class));
        int next = Math.min(byType.getOrDefault(type, 0) + value, type.max);
        if (next <= 0) byType.remove(type);
        else byType.put(type, next);
    }
    public void remove(UUID target, GossipType type) {
        EnumMap<GossipType, Integer> byType = gossips.get(target);
        if (byType != null) byType.remove(type);
    }
    public int getReputation(UUID target, java.util.function.Predicate<GossipType> types) {
        EnumMap<GossipType, Integer> byType = gossips.get(target);
        if (byType == null) return 0;
        int sum = 0;
        for (Map.Entry<GossipType, Integer> e : byType.entrySet()) if (types.test(e.getKey())) sum += e.getValue() * e.getKey().weight;
        return sum;
    }
}
