/*
 * Gives a fixed sanity recovery of 6.0 from a short list of ability ids and persists the changed
 * state through OccultService.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Lets a few supportive abilities restore a little sanity to players who are still in control. */
public final class SanityCare {
    private static final Set<String> CARE = Set.of("sun_5_r2_liturgia_de_cura", "visionary_7_acalmia",
            "visionary_6_tratamento_da_sugestao", "darkness_6_apaziguar_alma",
            "darkness_7_ruptura_onirica");
    private SanityCare() {}

    public static boolean supports(String ability) { return CARE.contains(ability); }

    /**
     * False for non-player targets, unlisted abilities, uncontrolled players, or sanity already at
     * 100 or more.
     */
    public static boolean needed(String ability, LivingEntity target) {
        return supports(ability) && target instanceof ServerPlayer p
                && !OccultService.state(p).uncontrolled() && OccultService.state(p).sanity < 100.0;
    }

    /**
     * Rechecks needed itself, so it changes nothing and returns false when care does not apply;
     * otherwise the state is saved right after recovery.
     */
    public static boolean recover(String ability, LivingEntity target) {
        if (!needed(ability, target)) return false;
        ServerPlayer p = (ServerPlayer) target;
        OccultState state = OccultService.state(p);
        state.recover(6.0);
        OccultService.save(p, state);
        return true;
    }
}
