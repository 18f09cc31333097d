/*
 * Deals power damage so that other code can tell which ability is hurting and whether the damage
 * comes from scripted power code. Two thread-local values carry this context: ABILITY holds the
 * current ability id, and DEPTH counts nested artifact or hurt calls so that scripted() is true
 * inside them. hurt scales the requested amount through PowerGrowth, PathwayCombat and
 * NotarialRuntime before dealing it. It runs feedback, madness and affinity effects only when the
 * target's health actually fell.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.revamp.NotarialRuntime;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class PowerDamage {
    private static final ThreadLocal<String> ABILITY = ThreadLocal.withInitial(() -> "");
    public static String ability() { return ABILITY.get(); }
    /**
     * Puts back the outer id after the action so nested tagging works, and clears the slot when
     * there was no outer id.
     */
    public static <T> T tagged(String id, Supplier<T> action) {
        var previous = ABILITY.get();
        ABILITY.set(id);
        try { return action.get(); }
        finally { if (previous.isEmpty()) ABILITY.remove(); else ABILITY.set(previous); }
    }
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private PowerDamage() {}

    public static boolean scripted() { return DEPTH.get() > 0; }

    public static float artifact(ServerPlayer caster, String ability, LivingEntity target, float amount) {
        int before = DEPTH.get();
        DEPTH.set(before + 1);
        try {
            float hp = target.getHealth();
            tagged(ability, () -> target.hurtServer(caster.level(),
                    caster.level().damageSources().playerAttack(caster), amount));
            // The result is the health actually lost, not the amount requested, so reduced or
            // refused damage reports less or zero.
            float actual = Math.max(0F, hp - target.getHealth());
            if (actual > 0) {
                SkillActions.start(caster, ability, ActionVisual.Profile.IMPACT, "impact",
                        caster.getEyePosition(), target.getEyePosition(), 8);
                OccultService.madness(target, ability, Math.min(12F, actual * 2F));
            }
            return actual;
        } finally {
            // Dropping the value at the outermost level leaves nothing stored on the thread
            // afterwards.
            if (before == 0) DEPTH.remove();
            else DEPTH.set(before);
        }
    }

    public static boolean hurt(ServerPlayer caster, LivingEntity target, float amount) {
        // Damage dealt this way carries an empty ability id.
        return hurt(caster, "", target, amount);
    }

    public static boolean hurt(ServerPlayer caster, String ability, LivingEntity target, float amount) {
        int before = DEPTH.get();
        DEPTH.set(before + 1);
        try {
            float health = target.getHealth();
            // Scaling order is growth first (clamped to 0..60), then the wet STORM bonus, then
            // NotarialRuntime's adjustment.
            float effective = (float) NotarialRuntime.damage(caster, ability,
                    PathwayCombat.conditionedDamage(ability, target,
                            PowerGrowth.damage(PlayerService.state(caster), ability, amount)));
            boolean accepted = tagged(ability, () -> target.hurtServer(caster.level(),
                    caster.level().damageSources().playerAttack(caster), effective));
            float actual = Math.max(0F, health - target.getHealth());
            // Follow-up effects need both an accepted hit and real health loss.
            if (accepted && actual > 0) {
                SkillFeedback.impact(caster, ability, target, actual);
                OccultService.madness(target, ability, Math.min(12F, actual * 2F));
                PathwayCombat.confirmedHit(caster, ability, target, actual);
            }
            return accepted;
        } finally {
            if (before == 0) DEPTH.remove();
            else DEPTH.set(before);
        }
    }
}
