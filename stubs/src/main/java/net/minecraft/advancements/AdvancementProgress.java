// Stand-in for Minecraft's AdvancementProgress: only what this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A player's progress on one advancement: each criterion granted or not. */
public class AdvancementProgress implements Comparable<AdvancementProgress> {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = new AdvancementRequirements(List.of());

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        for (List<String> group : requirements.requirements()) for (String c : group) criteria.computeIfAbsent(c, k -> new CriterionProgress());
        criteria.keySet().removeIf(c -> requirements.requirements().stream().noneMatch(g -> g.contains(c)));
    }

    public boolean isDone() { return requirements.test(this::isDone); }

    private boolean isDone(String criterion) {
        CriterionProgress p = criteria.get(criterion);
        return p != null && p.isDone();
    }

    public boolean hasProgress() { return criteria.values().stream().anyMatch(CriterionProgress::isDone); }

    public boolean grantProgress(String criterion) {
        CriterionProgress p = criteria.get(criterion);
        if (p == null || p.isDone()) return false;
        p.grant();
        return true;
    }

    public boolean revokeProgress(String criterion) {
        CriterionProgress p = criteria.get(criterion);
        if (p == null || !p.isDone()) return false;
        p.revoke();
        return true;
    }

    public CriterionProgress getCriterion(String criterion) { return criteria.get(criterion); }

    public Iterable<String> getRemainingCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (!v.isDone()) out.add(k); });
        return out;
    }

    public Iterable<String> getCompletedCriteria() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (v.isDone()) out.add(k); });
        return out;
    }

    public float getPercent() {
        if (criteria.isEmpty() || requirements.isEmpty()) return 0F;
        return (float) requirements.count(this::isDone) / requirements.size();
    }

    Map<String, CriterionProgress> criteria() { return criteria; }

    /**
     * Orders by the share of groups completed here; Minecraft's progress orders by the earliest
     * time any criterion was obtained.
     */
    @Override public int compareTo(AdvancementProgress o) { return Float.compare(getPercent(), o.getPercent()); }
    @Override public String toString() { return "AdvancementProgress{criteria=" + criteria + ", requirements=" + requirements + "}"; }
}
