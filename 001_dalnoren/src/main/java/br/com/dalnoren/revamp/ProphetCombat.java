/*
 * Applies stored Prophet charges inside NeoForge damage events at the lowest priority, so the
 * damage it sees has already been adjusted by other handlers. In pre, an eligible hit is first
 * deduplicated, then offered to the victim for an evade and only after that to the attacker for
 * doubling. An evade spends its charge at once. A doubling is only recorded in PENDING and is paid
 * for in post, and only when health damage actually landed. RECENT, PENDING and VISITED are shared
 * static state that pre and post prune, and clear resets all three.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.ProphetCasting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

// A stored Prophet charge either evades an incoming hit (defense mode 1) or doubles an outgoing one (mode 0).
// Hits are keyed by attacker, direct source, victim, ability and cast tick, so one cast is not counted twice.
public final class ProphetCombat {
    private record Hit(
            UUID actor, UUID direct, UUID victim, String ability, long cast
    ) {}

    private record Pending(
            LivingEntity actor, LivingEntity victim, DamageSource source, Hit hit, long tick
    ) {}

    /**
     * Maps each hit key to the tick before which the same hit is ignored.
     */
    private static final Map<Hit, Long> RECENT = new HashMap<>();
    /**
     * Doublings awaiting post; available counts them against charges, so one charge cannot double
     * several hits before any is paid.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Weak identity set of damage containers, so a container already handled is skipped and still
     * freed once unused.
     */
    private static final Set<Object> VISITED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Example: 10 incoming with 4 absorption gives 6; negative absorption is treated as 0.
     */
    static float healthPortion(float incoming, float absorption) {
        return Math.max(0, incoming - Math.max(0, absorption));
    }
    /**
     * Example: 10 incoming with 4 absorption gives 10 + 6 = 16; the sum is taken in double and
     * capped so it cannot overflow to infinity.
     */
    static float doubled(float incoming, float absorption) {
        return (float) Math.min(Float.MAX_VALUE,
                incoming + (double) healthPortion(incoming, absorption));
    }

    static boolean eligible(DamageSource source) {
        // Rejects damage that bypasses invulnerability, non-living attackers, projectiles alive
        // more than 200 ticks, and fire-tick or lava damage.
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && source.getEntity() instanceof LivingEntity
                && (!(source.getDirectEntity() instanceof Projectile p) || p.tickCount <= 200)
                && !source.is(DamageTypes.ON_FIRE) && !source.is(DamageTypes.LAVA);
    }

    private static Hit key(LivingEntity victim, DamageSource source) {
        return new Hit(source.getEntity().getUUID(),
                source.getDirectEntity() == null
                        ? source.getEntity().getUUID()
                        : source.getDirectEntity().getUUID(),
                victim.getUUID(), PowerDamage.ability(), source.getEntity()
                        .getPersistentData().getLongOr("lotm_prophet_cast_" + PowerDamage.ability(), 0L));
    }

    private static boolean available(LivingEntity b, int mode) {
        ServerPlayer p = ProphetArts.controller(b);
        if (p == null || !ProphetArts.permitted(p, b) || !ProphetArts.acquired(b)) return false;
        var s = ProphetArts.state(b);
        // Charges must strictly exceed this body's pending doublings; with 1 charge and 1 pending,
        // nothing more is available.
        return s.defense == mode && s.charges
                > PENDING.stream().filter(v -> v.actor == b).count();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void pre(LivingDamageEvent.Pre e) {
        // A second pass over the same container fails VISITED.add and stops here.
        if (!Float.isFinite(e.getNewDamage()) || e.getNewDamage() <= 0
                || !eligible(e.getSource()) || !VISITED.add(e.getContainer())) return;
        LivingEntity victim = e.getEntity();
        long now = ProphetArts.now(victim);
        PENDING.removeIf(p -> p.tick < now);
        RECENT.entrySet().removeIf(v -> v.getValue() < now);
        // Above 8192 remembered hits the whole map is dropped rather than trimmed.
        if (RECENT.size() > 8192) RECENT.clear();
        LivingEntity source = (LivingEntity) e.getSource().getEntity();
        Hit hit = key(victim, e.getSource());
        if (RECENT.getOrDefault(hit, 0L) > now) return;

        // A hit fully soaked by absorption spends no charge on either side.
        if (healthPortion(e.getNewDamage(), victim.getAbsorptionAmount()) <= 0) return;
        if (available(victim, 1)
                && PersistentBodies.rank(source) >= PersistentBodies.rank(victim)) {
            ProphetState s = ProphetArts.state(victim);
            if (s.consume()) {
                ProphetArts.save(victim, s);
                e.setNewDamage(0);
                // Turns off the hit's side effects as well as zeroing its damage.
                e.getContainer().setShouldCauseSideEffects(false);
                // Plain hits with no ability are ignored again for 10 ticks, ability hits for 200.
                RECENT.put(hit, now + (hit.ability.isEmpty() ? 10 : 200));
                ProphetVisuals.evade(victim);
                return;
            }
        }
        // Doubling adds only the part of the hit that passes absorption.
        if (available(source, 0)
                && ProphetArts.enemy(ProphetArts.controller(source), source, victim)
                && !delayed(PowerDamage.ability())) {
            e.setNewDamage(doubled(e.getNewDamage(), victim.getAbsorptionAmount()));
            PENDING.add(new Pending(source, victim, e.getSource(), hit, now));
        }
    }

    /**
     * Substring match on the ability id, so any id containing one of these fragments is never
     * doubled.
     */
    private static boolean delayed(String id) {
        return id.contains("domain") || id.contains("curse") || id.contains("maldicao")
                || id.contains("affliction") || id.contains("armadilha")
                || id.contains("trap") || id.contains("poison");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void post(LivingDamageEvent.Post e) {
        // Scans from newest to oldest and settles at most one pending entry, matched by the same
        // victim and source object.
        for (int i = PENDING.size() - 1; i >= 0; i--) {
            Pending pending = PENDING.get(i);
            if (pending.victim != e.getEntity() || pending.source != e.getSource()) continue;
            PENDING.remove(i);
            // If consume fails here, no charge is spent and no repeat window is opened.
            if (e.getHealthDamage() > 0) {
                ProphetState s = ProphetArts.state(pending.actor);
                if (s.consume()) {
                    ProphetArts.save(pending.actor, s);
                    RECENT.put(pending.hit, pending.tick
                            + (pending.hit.ability.isEmpty() ? 10 : 200));
                }
            }
            break;
        }

        // From here on, only hits that took health are handled: the damaged body's controller has
        // ProphetArts.cancel called on it, and an attacker with the arts gets a response unless a
        // ProphetCasting context is active.
        if (e.getHealthDamage() <= 0) return;
        ServerPlayer targetOwner = ProphetArts.controller(e.getEntity());
        if (targetOwner != null) ProphetArts.cancel(targetOwner);
        if (ProphetCasting.context() == null
                && e.getSource().getEntity() instanceof LivingEntity body
                && ProphetArts.acquired(body)) ProphetArts.response(body, e.getEntity());
    }

    static void clear() {
        PENDING.clear();
        RECENT.clear();
        VISITED.clear();
    }
    private ProphetCombat() {}
}
