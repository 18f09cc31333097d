/*
 * Implements two support powers, a rescue that grants speed and a triage that registers patients,
 * as a prepare/execute/tick pipeline. prepare picks a target and stores a Plan; execute in the
 * same game tick turns it into a timed Channel; tick re-checks every condition on each call and
 * resolves the channel when its deadline passes. Triage keeps up to three patients per player for
 * two minutes, and while a patient is recorded the two discounted abilities cost 4 SP less, once
 * per patient. The discount is quoted by discountedCost, reserved by activationAccepted, and
 * released by treatmentResult or treatmentFailed; it is consumed only on an applied result. All
 * state lives in static maps keyed by player UUID.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class MotherPowers {
    public static final String RESCUE = "mother_8_arrasto_de_socorro";
    public static final String TRIAGE = "mother_8_posto_de_triagem";
    public static final String SUTURE = "mother_8_sutura_espiritual";
    public static final String TREAT = "mother_8_tratamento_direcionado";
    /**
     * 20 ticks per second times 120 seconds gives 2400 ticks, the lifetime of a triage record.
     */
    private static final long PATIENT_TICKS = 20L * 120L;
    /**
     * Only these two powers are prepared and channelled here; the discounted ones are only priced
     * and tracked.
     */
    private static final Set<String> IDS = Set.of(RESCUE, TRIAGE);
    private static final Set<String> DISCOUNTED = Set.of(SUTURE, TREAT);
    /**
     * Epoch, dimension and last-hurt timestamp are compared again later to detect changes since
     * preparation; preparedAt ties execute to the tick of prepare.
     */
    private record Plan(String id, UUID target, long epoch, ResourceKey<Level> dimension, Vec3 origin, long preparedAt, int hurtAt) {}
    private record Channel(Plan plan, long until) {}
    private record Patient(long until, ResourceKey<Level> dimension) {}
    /** Desconto reservado para um paciente; falha libera, sucesso consome. */
    private record Reservation(String ability, UUID patient) {}
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Insertion-ordered patients per player; prepare and resolve cap new entries at three.
     */
    private static final Map<UUID, LinkedHashMap<UUID, Patient>> PATIENTS = new HashMap<>();
    /**
     * Patients whose discount has already been consumed; prune drops an entry when its patient
     * expires.
     */
    private static final Map<UUID, Set<UUID>> USED = new HashMap<>();
    /**
     * At most one pending reservation per player; while one exists discountedCost quotes no
     * discount.
     */
    private static final Map<UUID, Reservation> RESERVED_DISCOUNTS = new HashMap<>();

    private MotherPowers() {}

    public static Set<String> implemented() { return IDS; }
    public static boolean isChanneling(UUID id) { return CHANNELS.containsKey(id); }
    /**
     * Time is always read from the overworld, so deadlines and expiries share one clock across
     * dimensions.
     */
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    private static boolean acquired(ServerPlayer p, String id) {
        return PlayerService.state(p).availableAbilityIds().contains(id);
    }
    /**
     * Also requires that no container other than the player's own inventory is open.
     */
    private static boolean canAct(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isSleeping() && !p.isPassenger()
            && p.containerMenu == p.inventoryMenu && WorldService.mayUse(p, p.blockPosition());
    }

    /**
     * Returns null on success or a message explaining the refusal; any older plan is dropped
     * first, so a refused prepare leaves nothing stored.
     */
    public static String prepare(ServerPlayer p, String id) {
        PREPARED.remove(p.getUUID());
        if (!IDS.contains(id) || !canAct(p) || !acquired(p, id)) return "Poder de suporte indisponível para este personagem ou local.";
        if (isChanneling(p.getUUID()) || ExpansionPowers.isChanneling(p.getUUID())) return "Conclua ou cancele o preparo atual.";
        // Falls back to the player when nothing valid is under the crosshair within eight blocks.
        LivingEntity chosen = looked(p, 8.0); if (chosen == null) chosen = p;
        // 64.0 is eight blocks squared.
        if (!friendly(p, chosen) || p.distanceToSqr(chosen) > 64.0 || !p.hasLineOfSight(chosen))
            return "Selecione a si ou um aliado visível a até oito blocos.";
        if (!needsCare(chosen)) return "O paciente precisa estar ferido ou apresentar uma afecção observável.";
        if (id.equals(TRIAGE)) {
            LinkedHashMap<UUID, Patient> patients = patients(p); prune(p, patients, now(p));
            // A patient already on the list may be re-registered even when three are recorded,
            // which refreshes its expiry.
            if (!patients.containsKey(chosen.getUUID()) && patients.size() >= 3)
                return "O posto já acompanha três pacientes; trate alguém ou espere um registro expirar.";
        }
        PREPARED.put(p.getUUID(), new Plan(id, chosen.getUUID(), PlayerService.state(p).epoch(),
            p.level().dimension(), p.position(), now(p), p.getLastHurtByMobTimestamp()));
        return null;
    }

    /**
     * The plan is removed up front, so a call with another id, another tick or a changed epoch
     * discards it silently.
     */
    public static void execute(ServerPlayer p, String id) {
        Plan plan = PREPARED.remove(p.getUUID());
        if (plan == null || !plan.id().equals(id) || plan.preparedAt() != now(p)
            || plan.epoch() != PlayerService.state(p).epoch()) return;
        PowerDefinitions.Definition definition = PowerDefinitions.get(id);
        // Channel length comes from the definition, or 20 ticks when none exists.
        CHANNELS.put(p.getUUID(), new Channel(plan, now(p) + (definition == null ? 20 : definition.channelTicks())));
    }

    public static void tick(ServerPlayer p) {
        long t = now(p); LinkedHashMap<UUID, Patient> patients = PATIENTS.get(p.getUUID());
        // When the last patient expires, the used set goes too, so a new triage starts clean.
        if (patients != null) { prune(p, patients, t); if (patients.isEmpty()) { PATIENTS.remove(p.getUUID()); USED.remove(p.getUUID()); } }
        Channel channel = CHANNELS.get(p.getUUID()); if (channel == null) return;
        Plan plan = channel.plan(); Entity candidate = p.level().getEntity(plan.target());
        // Any failed check aborts the channel; taking mob damage changes the hurt timestamp, so a
        // hit interrupts it.
        if (!canAct(p) || plan.epoch() != PlayerService.state(p).epoch() || !plan.dimension().equals(p.level().dimension())
            || p.getLastHurtByMobTimestamp() != plan.hurtAt() || !(candidate instanceof LivingEntity target)
            || !friendly(p, target) || p.distanceToSqr(target) > 64.0 || !p.hasLineOfSight(target) || !needsCare(target)) {
            CHANNELS.remove(p.getUUID()); say(p, "Preparo de suporte interrompido; custo e recarga mantidos."); return;
        }
        // The channel is removed before resolve runs, so a resolve happens at most once per
        // channel.
        if (t < channel.until()) return; CHANNELS.remove(p.getUUID()); resolve(p, plan, (LivingEntity) candidate, t);
    }

    private static void resolve(ServerPlayer p, Plan plan, LivingEntity target, long t) {
        if (plan.id().equals(TRIAGE)) {
            LinkedHashMap<UUID, Patient> patients = patients(p); prune(p, patients, t);
            // Rechecked because the list may have filled while channelling; in that case triage
            // ends without a message.
            if (!patients.containsKey(target.getUUID()) && patients.size() >= 3) return;
            // Re-registering resets the expiry to t + 2400.
            patients.put(target.getUUID(), new Patient(t + PATIENT_TICKS, p.level().dimension()));
            PATIENTS.put(p.getUUID(), patients);
            say(p, "Triagem registrada: " + target.getName().getString() + " (" + patients.size()
                + "/3). O primeiro tratamento correto custa 4 SP a menos durante dois minutos.");
        } else if (plan.id().equals(RESCUE)) {
            // Speed amplifier 0 for 80 ticks, four seconds.
            target.addEffect(new MobEffectInstance(MobEffects.SPEED, 20 * 4, 0, false, true, true));
            p.level().sendParticles(ParticleTypes.HAPPY_VILLAGER, target.getX(), target.getY() + 0.6, target.getZ(), 6, 0.25, 0.35, 0.25, 0.01);
            say(p, "Arrasto de socorro: o paciente mantém o controle e recebe mobilidade por quatro segundos para alcançar cobertura próxima.");
        }
    }

    public static UUID preparedTarget(ServerPlayer p, String id) {
        Plan plan = PREPARED.get(p.getUUID()); return plan != null && plan.id().equals(id) ? plan.target() : null;
    }

    /**
     * Returns -1 when no discount applies. Example: an effective cost of 10 gives 6, and a cost of
     * 3 gives 1 because of the floor.
     */
    public static double discountedCost(ServerPlayer p, String id, UUID target) {
        if (!DISCOUNTED.contains(id) || target == null || RESERVED_DISCOUNTS.containsKey(p.getUUID())) return -1.0;
        // patients(p) inserts an empty map when none exists; tick removes it again on its next
        // call.
        Patient patient = patients(p).get(target); Set<UUID> used = USED.getOrDefault(p.getUUID(), Set.of());
        if (patient == null || patient.until() <= now(p) || !patient.dimension().equals(p.level().dimension()) || used.contains(target)) return -1.0;
        double cost = PowerDefinitions.effectiveCost(id); return cost < 0 ? -1.0 : Math.max(1.0, cost - 4.0);
    }

    /**
     * Custo com desconto para o aliado mirado dentro do alcance do poder,
     * ou para o próprio jogador; nada é reservado aqui.
     */
    public static double displayedCost(ServerPlayer p, String id) {
        if (!DISCOUNTED.contains(id)) return -1.0;
        PowerDefinitions.Definition definition = PowerDefinitions.get(id);
        // Range comes from the definition, or eight blocks when none exists; an unfriendly or
        // missing target falls back to the player.
        LivingEntity target = looked(p, definition == null ? 8.0 : definition.range());
        if (target == null || !friendly(p, target)) target = p;
        return discountedCost(p, id, target.getUUID());
    }

    public static void activationAccepted(ServerPlayer p, String id, UUID target, boolean discounted) {
        // Replaces any earlier reservation, since a player holds only one.
        if (discounted && target != null && DISCOUNTED.contains(id)) RESERVED_DISCOUNTS.put(p.getUUID(), new Reservation(id, target));
    }

    /**
     * Any result for the reserved ability clears the reservation, even for a different target; the
     * patient is marked used only when targets match and the treatment was applied.
     */
    public static void treatmentResult(ServerPlayer p, String id, UUID target, boolean applied) {
        Reservation reservation = RESERVED_DISCOUNTS.get(p.getUUID());
        if (reservation == null || !reservation.ability().equals(id)) return;
        RESERVED_DISCOUNTS.remove(p.getUUID());
        if (!reservation.patient().equals(target)) return;
        if (applied) USED.computeIfAbsent(p.getUUID(), key -> new HashSet<>()).add(target);
    }

    /** Libera o desconto reservado quando habilidade e paciente correspondem. */
    public static void treatmentFailed(ServerPlayer p, String id, UUID target) {
        Reservation reservation = RESERVED_DISCOUNTS.get(p.getUUID());
        if (reservation != null && reservation.ability().equals(id) && reservation.patient().equals(target)) RESERVED_DISCOUNTS.remove(p.getUUID());
    }

    /**
     * Unlike clear, keeps patients and used discounts.
     */
    public static void cancel(ServerPlayer p) { PREPARED.remove(p.getUUID()); CHANNELS.remove(p.getUUID()); RESERVED_DISCOUNTS.remove(p.getUUID()); }

    public static void clear(UUID id) { PREPARED.remove(id); CHANNELS.remove(id); PATIENTS.remove(id); USED.remove(id); RESERVED_DISCOUNTS.remove(id); }

    private static LinkedHashMap<UUID, Patient> patients(ServerPlayer p) { return PATIENTS.computeIfAbsent(p.getUUID(), key -> new LinkedHashMap<>()); }

    /**
     * Drops patients whose time has passed or who were registered in another dimension, so
     * changing dimension empties the list on the next prune.
     */
    private static void prune(ServerPlayer p, LinkedHashMap<UUID, Patient> patients, long t) {
        Set<UUID> used = USED.get(p.getUUID());
        for (Iterator<Map.Entry<UUID, Patient>> it = patients.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, Patient> e = it.next();
            if (e.getValue().until() <= t || !e.getValue().dimension().equals(p.level().dimension())) { if (used != null) used.remove(e.getKey()); it.remove(); }
        }
        if (used != null && used.isEmpty()) USED.remove(p.getUUID());
    }

    private static boolean needsCare(LivingEntity target) {
        // True when below maximum health or carrying any of the five listed effects.
        return target.getHealth() < target.getMaxHealth() || target.hasEffect(MobEffects.POISON)
            || target.hasEffect(MobEffects.WITHER) || target.hasEffect(MobEffects.NAUSEA)
            || target.hasEffect(MobEffects.BLINDNESS) || target.hasEffect(MobEffects.SLOWNESS);
    }

    private static boolean friendly(ServerPlayer p, LivingEntity target) {
        // Accepts the player, a player on the same non-null team, or a tamed animal owned by the
        // player; the target's position must also pass WorldService.mayUse.
        return target.isAlive() && (target == p || (target instanceof ServerPlayer other
            && (p.getTeam() != null && other.getTeam() == p.getTeam())) || target instanceof TamableAnimal pet && pet.isOwnedBy(p))
            && WorldService.mayUse(p, target.blockPosition());
    }

    private static LivingEntity looked(ServerPlayer p, double range) {
        // Casts the look ray, shortens it at the first block collider, then picks the nearest
        // visible living entity whose box, grown by 0.15, the ray crosses.
        Vec3 start = p.getEyePosition(); Vec3 end = start.add(p.getLookAngle().scale(range));
        BlockHitResult block = p.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        // best starts at the ray length, so an entity counts only when it is hit before the block.
        LivingEntity chosen = null; double best = start.distanceToSqr(end);
        for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(start, end).inflate(0.3), e -> e != p && e.isAlive() && !e.isInvisibleTo(p))) {
            Optional<Vec3> hit = e.getBoundingBox().inflate(0.15).clip(start, end);
            if (hit.isPresent()) { double d = start.distanceToSqr(hit.get()); if (d < best) { best = d; chosen = e; } }
        }
        return chosen == null || !WorldService.mayUse(p, chosen.blockPosition()) ? null : chosen;
    }

    /**
     * Sends the same text to chat and to the overlay.
     */
    private static void say(ServerPlayer p, String message) { p.sendSystemMessage(L10n.component(message)); p.sendOverlayMessage(L10n.component(message)); }
}
