/*
 * Applies ability damage through the vanilla hurtServer while keeping two per-thread values: the
 * ability id (read with ability()) and a nesting depth (read with scripted()). Code reached from
 * inside hurtServer on the same thread can use them to tell the damage came from here. artifact
 * deals the raw amount as a player attack. hurt either redirects through the prophet casting body
 * as indirect magic, or first scales the amount through growth, pathway and notarial rules. Both
 * measure the health actually lost before triggering feedback and side effects.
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

/** Aplica dano de habilidades, marcando a habilidade de origem durante a chamada. */
public final class PowerDamage {
    /**
     * An empty string means no ability. tagged removes the value instead of storing "" back.
     */
    private static final ThreadLocal<String> ABILITY = ThreadLocal.withInitial(() -> "");

    /** Habilidade que está causando dano nesta thread, ou vazio. */
    public static String ability() { return ABILITY.get(); }

    /** Executa a ação com a habilidade marcada e restaura a marcação anterior ao final. */
    public static <T> T tagged(String id, Supplier<T> action) {
        // Saving the previous id makes nested tagged calls restore the outer ability, so after an
        // inner call ends, ability() reports the outer ability again.
        String old = ABILITY.get();
        ABILITY.set(id);
        try { return action.get(); } finally {
            if (old.isEmpty()) ABILITY.remove(); else ABILITY.set(old);
        }
    }
    /**
     * Each damage call raises the depth by one and puts back its previous value in finally,
     * removing it at zero. Nested damage therefore stays scripted until the outermost call
     * returns.
     */
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private PowerDamage() {}

    /** Indica se o dano atual é produzido por uma chamada desta classe. */
    public static boolean scripted() { return DEPTH.get() > 0; }

    public static float artifact(ServerPlayer caster, String ability, LivingEntity target, float amount) {
        int before = DEPTH.get();
        DEPTH.set(before + 1);
        try {
            float hp = target.getHealth(); tagged(ability, () -> target.hurtServer(caster.level(),
                    caster.level().damageSources().playerAttack(caster), amount));
            // Health lost, clamped at 0. Madness is twice this value, capped at 12: losing 4 gives
            // 8, and losing 7 gives 12. The impact visual runs only when the loss is greater than
            // 0.
            float actual = Math.max(0F, hp - target.getHealth());
            if (actual > 0F) {
                SkillActions.start(caster, ability, ActionVisual.Profile.IMPACT, "impact",
                        caster.getEyePosition(), target.getEyePosition(), 8);
                OccultService.madness(target, ability, Math.min(12F, actual * 2F));
            }
            return actual;
        } finally { if (before == 0) DEPTH.remove(); else DEPTH.set(before); }
    }

    public static boolean hurt(ServerPlayer caster, LivingEntity target, float amount) {
        // Passes an empty ability, so ability() reads empty during this damage.
        return hurt(caster, "", target, amount);
    }

    public static boolean hurt(ServerPlayer caster, String ability, LivingEntity target,
                               float amount) {
        // Depth is raised before the branch, and each branch restores it in its own finally.
        int before = DEPTH.get(); DEPTH.set(before + 1);
        // When a casting context exists and the body differs from the caster, the damage comes
        // from that body as indirect magic. This path skips the scaling pipeline, madness and
        // confirmed-hit handling.
        if (ProphetCasting.context() != null && ProphetCasting.body(caster) != caster) {
            try {
                var source = ProphetCasting.body(caster); float hp = target.getHealth();
                boolean ok = tagged(ability, () -> target.hurtServer(caster.level(),
                        caster.damageSources().indirectMagic(source, source), amount));
                if (ok && target.getHealth() < hp) {
                    SkillFeedback.impact(caster, ability, target, hp - target.getHealth());
                }
                // A non-positive amount succeeds as soon as hurtServer accepts it; otherwise
                // health must actually drop.
                return ok && (amount <= 0F || target.getHealth() < hp);
            } finally { if (before == 0) DEPTH.remove(); else DEPTH.set(before); }
        }
        try {
            float health = target.getHealth();
            // Scaling order is PowerGrowth first, then the PathwayCombat conditions, then
            // NotarialRuntime. The result is narrowed to float.
            float effective = (float) NotarialRuntime.damage(caster,
                    ability, PathwayCombat.conditionedDamage(ability, target,
                    PowerGrowth.damage(PlayerService.state(caster), ability,
                    amount)));
            boolean accepted = tagged(ability, () -> target.hurtServer(caster.level(),
                    caster.level().damageSources().playerAttack(caster), effective));
            float actual = Math.max(0F, health - target.getHealth());
            if (accepted && actual > 0F) {
                SkillFeedback.impact(caster, ability, target, actual);
                OccultService.madness(target, ability, Math.min(12F, actual * 2F));
                PathwayCombat.confirmedHit(caster, ability, target, actual);
            }
            // Feedback, madness and the confirmed-hit hook run only when the hit was accepted and
            // took health. The return value follows the same rule as the redirected branch.
            return accepted && (amount <= 0F || actual > 0F);
        } finally { if (before == 0) DEPTH.remove(); else DEPTH.set(before); }
    }
}
