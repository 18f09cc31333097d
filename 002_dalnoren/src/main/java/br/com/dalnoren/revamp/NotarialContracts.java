/*
 * Builds a read-only table of contracts keyed by power id, cached after the first build, and
 * computes the boosts those contracts allow. all() runs every power definition through catalog and
 * other-module filters, keeps projectile-style powers with their damage and timed self effects
 * with their duration, then adds one fixed Sun entry. magnitude() and extra() scale a value only
 * after checking its range.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.AuraDefinitions;
import br.com.dalnoren.powers.DoorPowers;
import br.com.dalnoren.powers.GrazingPowers;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.powers.ScribePowers;
import br.com.dalnoren.powers.SignatureDefinitions;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class NotarialContracts {
    public enum Mode { EFFICACY, DURATION }
    public enum Adapter { PROJECTILE, EFFECT, SUN_BOLT, SUN_DAMAGE }
    /**
     * EFFICACY needs positive damage and DURATION a positive duration, so an EFFECT contract
     * (damage 0) only supports DURATION and the Sun entry only EFFICACY.
     */
    public record Contract(String ability, Adapter adapter, double damage, int duration) {
        public boolean supports(Mode mode) { return mode == Mode.EFFICACY ? damage > 0 : duration > 0; }
    }
    private static Map<String, Contract> contracts;
    public static Map<String, Contract> all() {
        // The first call builds the table, and later calls return that same map.
        if (contracts != null) return contracts;
        var out = new TreeMap<String, Contract>();
        for (var d : PowerDefinitions.all().values()) {
            var a = Catalog.INSTANCE.ability(d.id()); if (a == null) continue;
            var s = Catalog.INSTANCE.sequence(a.sequenceId());
            // Only sequences 9 to 5 outside the Sun pathway that no other power module already handles
            if (s == null || s.level() < 5 || s.level() > 9 || s.pathwayId().equals("sun")
                || SignatureDefinitions.get(d.id()) != null || AuraDefinitions.get(d.id()) != null
                || DoorPowers.handles(d.id()) || GrazingPowers.handles(d.id()) || ScribePowers.handles(d.id())
                || !RevampModules.replacement(d.id()).equals(d.id())) continue;
            // The longest tick count among the power's effects, or 0 when it has none.
            int duration = d.effects().stream().mapToInt(PowerDefinitions.Effect::ticks).max().orElse(0);
            // Regeneration, absorption and levitation effects are never extended
            if (d.effects().stream().anyMatch(e -> Set.of("regeneration", "absorption", "levitation").contains(e.id()))) duration = 0;
            if (Set.of(PowerDefinitions.Mechanic.PROJECTILE, PowerDefinitions.Mechanic.EXPLOSIVE_PROJECTILE, PowerDefinitions.Mechanic.CHAIN).contains(d.mechanic()))
                out.put(d.id(), new Contract(d.id(), Adapter.PROJECTILE, d.damage(), duration));
            if (d.mechanic() == PowerDefinitions.Mechanic.SELF_EFFECT && duration > 0
                && d.effects().stream().noneMatch(e -> Set.of("regeneration", "absorption", "levitation").contains(e.id())))
                out.put(d.id(), new Contract(d.id(), Adapter.EFFECT, 0, duration));
        }
        // Added after the loop, so it replaces any contract built under this id.
        out.put("revamp_sol_fulgor", new Contract("revamp_sol_fulgor", Adapter.SUN_DAMAGE, 6, 0));
        contracts = Collections.unmodifiableMap(out); return contracts;
    }
    public static Contract get(String id) { return all().get(id); }
    public static double magnitude(double base) {
        if (!Double.isFinite(base) || base < 0 || base > 10000) throw new IllegalArgumentException("notary_magnitude");
        // A base of 5.0 becomes 6.0.
        return base * 1.20;
    }
    public static int extra(int originalTicks) {
        if (originalTicks < 1 || originalTicks > 2400) throw new IllegalArgumentException("notary_duration");
        // This is the ceiling of a quarter: 10 ticks gives 13 / 4 = 3 and 8 gives 2. The 2400 cap
        // keeps the sum far from int overflow.
        return (originalTicks + 3) / 4;
    }
    private NotarialContracts() {}
}
