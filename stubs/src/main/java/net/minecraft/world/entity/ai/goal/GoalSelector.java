// Stand-in for Minecraft's GoalSelector: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Goals by priority; each tick running goals that may go on are ticked, the others are stopped, idle ones that can start are started. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void removeGoal(Goal goal) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (w.getGoal() == goal) { w.stop(); availableGoals.remove(w); }
        }
    }
    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal w : List.copyOf(availableGoals)) {
            if (filter.test(w.getGoal())) { w.stop(); availableGoals.remove(w); }
        }
    }
    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public void tick() {
        List<WrappedGoal> goals = availableGoals.stream().sorted((a, b) -> Integer.compare(a.getPriority(), b.getPriority())).toList();
        for (WrappedGoal w : goals) {
            if (w.isRunning()) {
                if (!w.canContinueToUse()) w.stop();
                else w.tick();
            } else if (w.canUse()) {
                w.start();
                w.tick();
            }
        }
    }
}
