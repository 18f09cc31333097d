// Stand-in for Minecraft's AdvancementRequirements: only what this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/** Groups of criterion names: the advancement is done when every group has at least one done criterion. */
public record AdvancementRequirements(List<List<String>> requirements) {
    public static AdvancementRequirements allOf(Collection<String> criteria) {
        List<List<String>> out = new ArrayList<>();
        for (String c : criteria) out.add(List.of(c));
        return new AdvancementRequirements(out);
    }

    public static AdvancementRequirements anyOf(Collection<String> criteria) { return new AdvancementRequirements(List.of(List.copyOf(criteria))); }

    public int size() { return requirements.size(); }
    public boolean isEmpty() { return requirements.isEmpty(); }

    public boolean test(Predicate<String> done) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) if (group.stream().noneMatch(done)) return false;
        return true;
    }

    public int count(Predicate<String> done) {
        int n = 0;
        for (List<String> group : requirements) if (group.stream().anyMatch(done)) n++;
        return n;
    }
}
