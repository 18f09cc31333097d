/*
 * Keeps short-lived, per-player combat bonuses in three weak-keyed maps. When an analysis power
 * observes a hostile target, it records an opening on that target. Hostile damage the player takes
 * builds rage in the Post damage handler. When the fury power resolves, live rage turns into
 * primed rage. The Pre damage handler spends an opening for a flat +2 and primed rage for up to +2
 * per melee hit. Every entry stores the player state's epoch and a deadline, and is ignored once
 * either no longer matches.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Server-owned timing for existing analysis and berserk powers. It does not
 * add a new damage source: consumed openings and rage become a bounded flat
 * bonus on the same damage event.
 */
public final class CombatOpportunities {
    /**
     * The dimension is stored so that an opening is only spent in the dimension where it was
     * recorded.
     */
    private record Opening(UUID target, String dimension, long epoch, long until) {
    }

    private record Rage(double points, long epoch, long until) {
    }

    /**
     * Weak keys let an entry disappear once the player object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, Opening> OPENINGS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Rage> RAGE = new WeakHashMap<>();
    private static final Map<ServerPlayer, Rage> PRIMED = new WeakHashMap<>();

    private static final Set<String> ANALYSIS = Set.of(
        "error_7_leitura_de_padrao", "error_7_r2_ataque_ao_intervalo",
        "white_tower_7_reconstrucao_forense", "white_tower_6_analise_de_capacidade",
        "white_tower_7_r2_analise_de_combate", "hermit_8_decifrar_movimento",
        "hermit_8_caderno_de_padroes", "red_priest_9_rastrear_presa",
        "red_priest_5_enxergar_fraqueza", "red_priest_6_analisar_defesa");
    public static final String FURY = "tyrant_8_furia_da_tempestade";

    private CombatOpportunities() {
    }

    /**
     * True for the listed ids and for any power whose mechanic is MARK.
     */
    public static boolean analysis(String id) {
        var d = PowerDefinitions.get(id);
        return ANALYSIS.contains(id) || d != null && d.mechanic() == PowerDefinitions.Mechanic.MARK;
    }

    /**
     * Returns a translation key, or an empty string when neither case applies.
     */
    public static String help(String id) {
        return analysis(id) ? "lotm.usability.opening"
            : FURY.equals(id) ? "lotm.combat.rage" : "";
    }

    public static void observed(ServerPlayer p, String id, LivingEntity target) {
        if (!analysis(id) || !ExpansionPowers.hostile(p, target)
            || !p.hasLineOfSight(target) || !WorldService.mayUse(p, target.blockPosition())) return;
        // One opening per player: a later observation replaces the earlier one, even on another
        // target. It lasts 160 units of ExpansionPowers.now.
        OPENINGS.put(p, new Opening(target.getUUID(), p.level().dimension().identifier().toString(),
            PlayerService.state(p).epoch(), ExpansionPowers.now(p) + 160));
    }

    public static void resolved(ServerPlayer p, String id) {
        if (!FURY.equals(id)) return;
        // Once revision 8 or later has the revamp fury module, this legacy path stays inactive.
        // The same check appears in damaged.
        if (PlayerService.state(p).revampRevision() >= 8 && RevampModules.acquired(PlayerService.state(p),
            "revamp_tirano_furia")) return;
        // Rage is always removed here. Only rage that is unexpired and from the current epoch
        // becomes primed, with a fresh deadline 200 ahead. For example, 5 rage points become 5
        // primed points.
        var r = RAGE.remove(p);
        if (r != null && r.until() > ExpansionPowers.now(p) && r.epoch() == PlayerService.state(p).epoch())
            PRIMED.put(p, new Rage(r.points(), r.epoch(), ExpansionPowers.now(p) + 200));
    }

    public static void clear(ServerPlayer p) {
        OPENINGS.remove(p);
        RAGE.remove(p);
        PRIMED.remove(p);
    }

    /**
     * Returns 0 for missing, expired or other-epoch rage, so a stale value restarts from zero in
     * damaged.
     */
    public static double rage(ServerPlayer p) {
        var r = RAGE.get(p);
        return r != null && r.epoch() == PlayerService.state(p).epoch()
            && r.until() > ExpansionPowers.now(p) ? r.points() : 0;
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0
            || !(event.getEntity() instanceof ServerPlayer p)
            || !(event.getSource().getEntity() instanceof LivingEntity enemy)
            || !ExpansionPowers.hostile(p, enemy)) return;
        if (PlayerService.state(p).revampRevision() >= 8 && RevampModules.acquired(PlayerService.state(p),
            "revamp_tirano_furia")
            || !PlayerService.state(p).availableAbilityIds().contains(FURY)) return;
        // Each hit adds at most 3 and the total is capped at 6. Each hit also pushes the deadline
        // to now plus 400. For example, 4 rage and a 5-damage hit give min(6, 4 + 3) = 6.
        RAGE.put(p, new Rage(Math.min(6, rage(p) + Math.min(3F, event.getHealthDamage())),
            PlayerService.state(p).epoch(), ExpansionPowers.now(p) + 400));
    }

    @SubscribeEvent
    public static void weapon(LivingDamageEvent.Pre event) {
        // Scripted power damage is skipped so that it does not consume bonuses. Only the player's
        // own direct melee attack, or a projectile whose source entity is the player, qualifies.
        if (PowerDamage.scripted()
            || !(event.getSource().getEntity() instanceof ServerPlayer p)
            || !(event.getSource().is(DamageTypes.PLAYER_ATTACK)
                && event.getSource().getDirectEntity() == p
                || event.getSource().getDirectEntity() instanceof Projectile)
            || !ExpansionPowers.hostile(p, event.getEntity()) || event.getNewDamage() <= 0
            || !p.hasLineOfSight(event.getEntity())) return;
        var o = OPENINGS.get(p);
        if (o != null && o.target().equals(event.getEntity().getUUID())
            && o.epoch() == PlayerService.state(p).epoch()
            && o.until() > ExpansionPowers.now(p)
            && o.dimension().equals(p.level().dimension().identifier().toString())) {
            // An opening is spent on the first qualifying hit against its target, whatever the
            // damage.
            OPENINGS.remove(p);
            event.setNewDamage(event.getNewDamage() + 2F);
        }
        var r = PRIMED.get(p);
        // Primed rage applies only to direct melee, not projectiles. For example, 5 points spend
        // 2, 2 and then 1 over three hits, and the entry is removed after the last.
        if (event.getSource().is(DamageTypes.PLAYER_ATTACK)
            && event.getSource().getDirectEntity() == p && r != null && r.points() > 0
            && r.epoch() == PlayerService.state(p).epoch()
            && r.until() > ExpansionPowers.now(p)) {
            double spent = Math.min(2, r.points());
            event.setNewDamage(event.getNewDamage() + (float) spent);
            if (r.points() <= spent) PRIMED.remove(p);
            else PRIMED.put(p, new Rage(r.points() - spent, r.epoch(), r.until()));
        }
    }

}
