/*
 * Takes over a mob's AI by adding two goals at priority -100, one holding the MOVE, LOOK and JUMP
 * flags and one holding TARGET. Both goals stay usable only while the mob is a key in GATES.
 * install clears running goals and registers the gates, while remove takes them out again.
 */
package br.com.dalnoren.powers;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

final class CompanionNavigation {
    private record Gates(Goal movement, Goal target) {}
    /**
     * Weak keys let mobs that are no longer referenced fall out of the map. Whether a mob is a key
     * is the only thing the gates test.
     */
    private static final Map<Mob, Gates> GATES = new WeakHashMap<>();

    private static Goal gate(Mob mob, EnumSet<Goal.Flag> flags) {
        // The goal holds its mob weakly, because a strong reference from the map value would keep
        // the weak key alive.
        WeakReference<Mob> ref = new WeakReference<>(mob);
        return new Goal() {{ setFlags(flags); }
            public boolean canUse() { Mob m = ref.get(); return m != null && GATES.containsKey(m); }
            public boolean isInterruptable() { return false; }
            public boolean requiresUpdateEveryTick() { return true; }
        };
    }

    static void install(Mob mob) {
        // Removing first means a second install does not stack two pairs of gates.
        remove(mob);
        Gates gates = new Gates(gate(mob, EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP)),
                gate(mob, EnumSet.of(Goal.Flag.TARGET)));
        // Running goals are stopped so they give up their flags before the gates take them.
        mob.goalSelector.getAvailableGoals().forEach(g -> { if (g.isRunning()) g.stop(); });
        mob.targetSelector.getAvailableGoals().forEach(g -> { if (g.isRunning()) g.stop(); });
        GATES.put(mob, gates);
        mob.goalSelector.addGoal(-100, gates.movement());
        mob.targetSelector.addGoal(-100, gates.target());
        mob.setNoAi(false);
        mob.setTarget(null);
        mob.getNavigation().stop();
    }

    static void remove(Mob mob) {
        Gates gates = GATES.remove(mob);
        if (gates != null) {
            mob.goalSelector.removeGoal(gates.movement());
            mob.targetSelector.removeGoal(gates.target());
        }
        // This runs even when no gates were installed, so the mob is always halted.
        mob.stopInPlace();
    }

    static boolean owns(Mob mob) { return GATES.containsKey(mob); }
    private CompanionNavigation() {}
}
