/*
 * Runs the server side of nine abilities through one shared flow. prepare validates a request and
 * stores a Plan. execute, called in the same game tick, turns that plan into a timed Channel. The
 * per-player tick then resolves the channel into effects held on a per-player State, such as an
 * air bullet, a substitute point, an illusion actor, an air tube, a forced pose, a paper weapon or
 * moved fire. NeoForge event handlers change incoming damage, record recent hostile wounds and
 * make illusion actors vanish when touched, while deferred transfer damage lives in persistent
 * player data and is paid back from tick. The static maps are keyed by player UUID and are rebuilt
 * whenever the player instance, epoch or dimension changes.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.revamp.RevampLaw;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class MagicianAbilities {
    /**
     * Progress callbacks: onAirHit fires after a bullet actually removes health, onSubstitute
     * after a swap really avoids damage, and onFlameTravel after a flame jump lands. Every method
     * defaults to doing nothing.
     */
    public interface ProgressBridge {
        default void onAirHit(ServerPlayer player, LivingEntity target, double distance, float damage) {}

        default void onSubstitute(ServerPlayer player, LivingEntity attacker, float avoided, float healthBefore, UUID swap) {}

        default void onFlameTravel(ServerPlayer player, Vec3 source, Vec3 destination) {}
    }

    /**
     * Starts as an empty implementation, so calls through bridge never need a null check;
     * setProgressBridge replaces it and rejects null.
     */
    private static ProgressBridge bridge = new ProgressBridge() {};

    public static void setProgressBridge(ProgressBridge value) {
        bridge = Objects.requireNonNull(value);
    }

    /**
     * Both accessors return the same installed bridge.
     */
    static ProgressBridge currentBridge() { return bridge; }

    static ProgressBridge currentProgressBridge() {
        return bridge;
    }


    public static final String TRANSFER = "fool_7_transferencia_de_dano";
    public static final String FLAME = "fool_7_salto_flamejante";
    public static final String AIR = "fool_7_bala_de_ar";
    public static final String SUBSTITUTE = "fool_7_substituto_de_papel";
    public static final String FIRE = "fool_7_controle_de_chamas";
    public static final String ILLUSION = "fool_7_criacao_de_ilusao";
    public static final String TUBE = "fool_7_respiracao_por_tubo_de_ar";
    public static final String BONE = "fool_7_amolecimento_osseo";
    public static final String WEAPON = "fool_7_armas_de_papel";

    /**
     * Used by prepare to refuse unknown ids and returned as-is by implemented.
     */
    private static final Set<String> IDS = Set.of(TRANSFER, FLAME, AIR, SUBSTITUTE, FIRE, ILLUSION, TUBE, BONE, WEAPON);
    /**
     * Persistent-data keys: DEBT holds HP still owed from a transfer and DEBT_TICKS the countdown
     * that schedules its doses; both outlive State. ILLUSORY is used both as an entity tag and as
     * a persistent flag on illusion actors.
     */
    private static final String DEBT = "lotm_magician_deferred_wound";
    private static final String DEBT_TICKS = "lotm_magician_deferred_ticks";
    private static final String ILLUSORY = "lotm_magician_illusion";

    /**
     * Snapshot made by prepare. execute uses epoch and at (the game tick) to reject stale plans.
     * target, destination, mode and wound are filled only by the abilities that use them and
     * otherwise stay null or empty.
     */
    private record Plan(String id, long epoch, long at, Vec3 start, Vec3 aim, BlockPos target, Vec3 destination, String mode, UUID wound) {}
    /**
     * finish is the game tick at which tickChannel resolves the plan.
     */
    private record Channel(Plan plan, long finish) {}
    /**
     * at moves forward each tick while origin stays fixed, so the reported hit distance is
     * measured from the launch point. damage is 22 when charged and 14 otherwise, and travelled
     * limits the flight to 24 blocks.
     */
    private static final class Bullet { Vec3 at; final Vec3 direction, origin; final float damage; final boolean charged; double travelled; Bullet(Vec3 p, Vec3 v, boolean c) { at = p; origin = p; direction = v; charged = c; damage = c ? 22F : 14F; } }
    /**
     * The random id ties a prepared transfer to the exact hit it was planned for; a newer wound
     * replaces it and invalidates the plan.
     */
    private record Wound(UUID id, float damage, long at) {}
    /**
     * Carries swap data from beforeDamage to afterDamage, matched by the identity of the same
     * DamageSource object.
     */
    private record Avoided(LivingEntity attacker, DamageSource source, float incoming, float prevented, float health, UUID id) {}
    /**
     * previousTargets maps each lured mob to the target it had before, which may be null, so
     * removeIllusion can hand it back.
     */
    private static final class Illusion { final ArmorStand actor; final long until; final Map<UUID, LivingEntity> previousTargets = new HashMap<>(); Illusion(ArmorStand actor, long until) { this.actor = actor; this.until = until; } }

    /**
     * Any damage reveals (removes) the actor and returns false, so it is never hurt; interaction
     * reports success and does nothing else.
     */
    private static final class IllusionActor extends ArmorStand {
        IllusionActor(ServerLevel level) { super(level, 0, 0, 0); }
        @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { reveal(this); return false; }
        public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) { return InteractionResult.SUCCESS; }
    }

    /**
     * Per-player runtime data. Each *Until field is a game-tick deadline, and 0 or a past tick
     * means inactive. recovery is the short lockout after a channel resolves. payingDebt mutes the
     * damage hooks while a debt dose is applied. ownsPose records that BONE set the forced
     * swimming pose.
     */
    private static final class State {
        final ServerPlayer player; final long epoch; final String dimension;
        String air = "quick", paper = "blade", fire = "move", activeWeapon = "";
        BlockPos flameMark, tube; long recovery, substituteUntil, boneUntil, tubeUntil, weaponUntil, weaponNext, squeezeNext;
        float shield; Vec3 substitute; Wound wound; Illusion illusion; Bullet bullet;
        boolean payingDebt, ownsPose; Avoided avoided;
        /**
         * epoch and dimension are captured once here; state() and tick() compare them to detect a
         * reset or a dimension change.
         */
        State(ServerPlayer p) { player = p; epoch = PlayerService.state(p).epoch(); dimension = p.level().dimension().identifier().toString(); }
    }
    /**
     * Each map holds at most one entry per player UUID; clear removes all three together.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private MagicianAbilities() {}

    public static Set<String> implemented() { return IDS; }
    /**
     * Uses overworld game time as one clock, so every deadline in State, Plan and Channel is
     * counted in the same ticks (20 per second) whatever level the player is in.
     */
    private static long now(ServerPlayer p) { return p.level().getServer().overworld().getGameTime(); }
    private static boolean acquired(ServerPlayer p, String id) { return PlayerService.state(p).availableAbilityIds().contains(id); }
    /**
     * Sends the same text both to chat and to the action-bar overlay.
     */
    private static void say(ServerPlayer p, String message) { p.sendSystemMessage(L10n.component(message)); p.sendOverlayMessage(L10n.component(message)); }

    /**
     * Returns the cached State, but when it belongs to an older player object, epoch or dimension,
     * clear drops it (restoring pose, removing the illusion, dropping plan and channel) and a
     * fresh one is built. Callers may therefore create State as a side effect.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null && (s.player != p || s.epoch != PlayerService.state(p).epoch() || !s.dimension.equals(p.level().dimension().identifier().toString()))) {
            clear(p.getUUID());
            s = null;
        }
        if (s == null) {
            s = new State(p);
            STATES.put(p.getUUID(), s);
        }
        return s;
    }

    /**
     * True while a channel is pending and during the recovery ticks (5) after one resolves;
     * prepare, setMode and the secondary actions refuse to act while it holds.
     */
    public static boolean isChanneling(UUID id) {
        State s = STATES.get(id);
        return CHANNELS.containsKey(id) || s != null && s.recovery > now(s.player);
    }


    /**
     * Builds the client mode snapshot. The weapon name is sent only while weaponUntil lies in the
     * future. Calling state() here may create or reset State.
     */
    public static void modeSnapshot(ServerPlayer p, JsonObject out) {
        State s = state(p);
        out.addProperty("magicianAirMode", s.air);
        out.addProperty("magicianPaperMode", s.paper);
        out.addProperty("magicianFlameMode", s.fire);
        out.addProperty("magicianTubeActive", airTubeActive(p));
        out.addProperty("magicianWeaponActive", s.weaponUntil > now(p) ? s.activeWeapon : "");
        out.addProperty("magicianFlameMarked", s.flameMark != null);
    }

    /**
     * Modes are "group:value" strings; substring strips the prefix, 4 characters for "air:" and 6
     * for "paper:" or "flame:", so "paper:spear" stores "spear". The paper mode cannot change
     * while a weapon is active. Unknown modes return before any message is sent.
     */
    public static void setMode(ServerPlayer p, String mode) {
        if (!p.isAlive() || p.isSpectator() || isChanneling(p.getUUID())) return;
        State s = state(p);
        switch (mode) {
            case "air:quick", "air:charged" -> { if (acquired(p, AIR)) s.air = mode.substring(4); }
            case "paper:blade", "paper:spear", "paper:shield" -> { if (acquired(p, WEAPON) && s.weaponUntil <= now(p)) s.paper = mode.substring(6); }
            case "flame:move", "flame:extinguish" -> { if (acquired(p, FIRE)) s.fire = mode.substring(6); }
            default -> { return; }
        }
        say(p, "Modo preparado: " + mode + ". A ativação mantém custo e recarga normais.");
    }

    /**
     * Secondary actions run only with no container screen open; FLAME and FIRE share flame
     * marking.
     */
    public static void auxiliary(ServerPlayer p, String id) {
        if (!acquired(p, id) || p.containerMenu != p.inventoryMenu) return;
        switch (id) {
            case FLAME, FIRE -> markFlame(p);
            case WEAPON -> usePaperWeapon(p);
            case BONE -> squeeze(p);
            default -> say(p, "Este poder não possui ação secundária.");
        }
    }

    /**
     * Stores the first visible flame along the look line within 24 blocks. FLAME prepare falls
     * back to this mark, and FIRE move mode requires it.
     */
    public static void markFlame(ServerPlayer p) {
        if (!p.isAlive() || p.isSpectator() || (!acquired(p, FLAME) && !acquired(p, FIRE)) || isChanneling(p.getUUID())) return;
        BlockPos pos = lookedFlame(p, 24);
        if (pos == null) { say(p, "Mire uma chama ou fogueira acesa visível a até 24 blocos."); return; }
        state(p).flameMark = pos;
        say(p, "Chama própria marcada em " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ". Um salto bem-sucedido consome a marca.");
    }

    /**
     * Returns null on success and otherwise a player-facing refusal message. Any earlier plan is
     * removed first, so a refused call leaves nothing prepared. A successful call must be followed
     * by execute within the same game tick.
     */
    public static String prepare(ServerPlayer p, String id) {
        PREPARED.remove(p.getUUID());
        if (!IDS.contains(id) || !acquired(p, id) || !p.isAlive() || p.isSpectator()) return "Este poder não foi adquirido.";
        if (!WorldService.mayUse(p, p.blockPosition())) return "A proteção local impede a habilidade.";
        if (isChanneling(p.getUUID()) || FoolAbilities.isChanneling(p.getUUID()) || ClownAbilities.isChanneling(p.getUUID())) return "Conclua ou cancele o preparo anterior.";
        if (p.isSleeping() || p.isPassenger() || !p.getPassengers().isEmpty()) return "A habilidade exige que você esteja acordado, livre e sem passageiros.";
        State s = state(p); long t = now(p);
        BlockPos target = null; Vec3 destination = null; String mode = ""; UUID wound = null;
        switch (id) {
            case TRANSFER -> {
                // Needs a hostile wound recorded within 100 ticks (5 s), health below maximum, and
                // no unpaid debt from an earlier transfer.
                if (s.wound == null || t - s.wound.at > 100 || s.wound.damage <= 0 || p.getHealth() >= p.getMaxHealth()) return "Receba uma ferida hostil recente: janela de 5 s, até 12 HP; venenos e dano já transferido não servem.";
                if (p.getPersistentData().getFloatOr(DEBT, 0f) > 0f) return "A ferida transferida anterior ainda está sendo paga.";
                wound = s.wound.id;
            }
            case FLAME -> {
                // A flame within 2.5 blocks is required to start. A looked-at flame takes priority
                // over the stored mark. 576 is 24 squared, the range limit.
                if (nearFlame(p) == null) return "Aproxime-se de uma chama acessível (até 2,5 blocos).";
                target = lookedFlame(p, 24); if (target == null) target = s.flameMark;
                if (target == null || !flame(p, target) || target.distToCenterSqr(p.position()) > 576 || !WorldService.mayUse(p, target)) return "Escolha uma chama visível ou marcada, carregada e autorizada a até 24 blocos.";
                // landing picks a standable spot beside the target flame, and it must be at least
                // 2 blocks away (squared distance 4).
                destination = landing(p, target); if (destination == null || destination.distanceToSqr(p.position()) < 4) return "A chama de chegada precisa de espaço livre e chão seguro ao lado.";
            }
            case AIR -> {
                if (s.bullet != null) return "Seu projétil anterior ainda está em voo.";
                // Only an entity under the crosshair is checked; aiming at empty space is allowed,
                // and the bullet sorts out hostility on impact.
                var targetEntity = FoolAbilities.lookedAt(p, 24); if (targetEntity != null && !hostile(p, targetEntity)) return "Bala de ar só atinge hostis PvE autorizados.";
                mode = s.air;
            }
            case SUBSTITUTE -> {
                if (s.substituteUntil > t) return "Seu substituto anterior ainda está vinculado.";
                if (paperCount(p) < 1) return "Leve uma folha física para vincular o substituto.";
                // The bound point lies 5 blocks ahead on the horizontal plane, and safePath
                // requires every sample along the way to be standable and authorized.
                destination = p.position().add(horizontal(p.getLookAngle()).scale(5));
                if (!safePath(p, p.position(), destination, false)) return "Prepare uma rota livre e autorizada de cinco blocos à sua frente.";
            }
            case FIRE -> {
                mode = s.fire;
                // Extinguish needs ordinary fire in sight; soul fire and campfires do not qualify.
                // Move mode needs a marked ordinary fire that is still visible, and the
                // destination is the air block on the face of the looked-at surface.
                if (mode.equals("extinguish")) { target = lookedFlame(p, 24); if (!ordinaryFire(p, target)) return "Mire fogo comum para apagar até oito focos próximos."; }
                else {
                    if (s.flameMark == null || !ordinaryFire(p, s.flameMark) || !visible(p, Vec3.atCenterOf(s.flameMark))) return "Marque primeiro fogo comum com a ação secundária; fogueiras não são combustível transportável.";
                    var hit = clip(p, p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(24)), ClipContext.Block.OUTLINE);
                    if (hit.getType() != HitResult.Type.BLOCK) return "Mire uma superfície para mover os focos de fogo.";
                    target = hit.getBlockPos().relative(hit.getDirection()); if (!canPlaceFire(p, target)) return "O destino do fogo não aceita uma chama autorizada.";
                }
            }
            case ILLUSION -> {
                if (s.illusion != null) return "Sua silhueta anterior ainda existe.";
                var hit = clip(p, p.getEyePosition(), p.getEyePosition().add(p.getLookAngle().scale(24)), ClipContext.Block.COLLIDER);
                if (hit.getType() != HitResult.Type.BLOCK) return "Mire o chão para criar uma silhueta.";
                // The silhouette stands on the bottom center of the block next to the hit face.
                target = hit.getBlockPos().relative(hit.getDirection()); destination = Vec3.atBottomCenterOf(target);
                if (!safePoint(p, destination, false)) return "A silhueta exige chão, espaço e permissão.";
            }
            case TUBE -> {
                if (s.tubeUntil > t) return "Seu tubo anterior ainda está ativo.";
                target = findAirSurface(p); if (target == null) return "Debaixo d'água, olhe para uma superfície de ar desobstruída a até 24 blocos.";
            }
            case BONE -> {
                if (s.boneUntil > t) return "Seu amolecimento anterior ainda está ativo.";
                // Either a strong grapple tag or any existing forced pose blocks the
                // transformation, because BONE needs to own the pose.
                if (p.entityTags().contains("lotm_strong_grapple")) return "Um agarrão superior impede o amolecimento.";
                if (p.getForcedPose() != null) return "Outra transformação já controla sua postura.";
            }
            case WEAPON -> {
                if (s.weaponUntil > t) return "Só uma construção de papel pode existir por vez.";
                // Two sheets are only counted here; they are consumed in execute.
                if (paperCount(p) < 2) return "Leve duas folhas físicas para criar a construção.";
                if (p.isInWater()) return "A água desfaz construções de papel.";
                mode = s.paper;
            }
            default -> { return "Poder indisponível."; }
        }
        // The plan is stamped with tick t; execute accepts it only on that same tick.
        PREPARED.put(p.getUUID(), new Plan(id, s.epoch, t, p.position(), p.getLookAngle(), target, destination, mode, wound));
        return null;
    }

    /**
     * Accepts only a plan with the same id, prepared this very tick and under the unchanged epoch;
     * otherwise the plan is simply discarded. Paper is consumed here, before the channel, so an
     * interrupted or cancelled channel does not return it. The channel lasts 20 ticks (1 s) for
     * charged air and 15 ticks (0.75 s) for the rest.
     */
    public static void execute(ServerPlayer p, String id) {
        Plan plan = PREPARED.remove(p.getUUID());
        if (plan == null || !plan.id.equals(id) || plan.at != now(p) || plan.epoch != PlayerService.state(p).epoch()) return;
        if (id.equals(SUBSTITUTE)) consumePaper(p, 1);
        if (id.equals(WEAPON)) consumePaper(p, 2);
        CHANNELS.put(p.getUUID(), new Channel(plan, now(p) + (id.equals(AIR) && plan.mode.equals("charged") ? 20 : 15)));
        SkillFeedback.begin(p, id, id.equals(AIR) && plan.mode.equals("charged") ? 20 : 15);
        particles(p, p.getEyePosition(), ParticleTypes.ENCHANT, 8);
        sound(p, p.position(), SoundEvents.EVOKER_PREPARE_ATTACK, 0.7f, 1.5f);
        say(p, "Preparo de " + Catalog.INSTANCE.ability(id).name() + ": " + (id.equals(AIR) && plan.mode.equals("charged") ? "1 s" : "0,75 s") + ".");
    }

    /**
     * Drops the plan and channel and ends every running effect, restoring pose and removing the
     * illusion. Persistent debt, the stored wound and the flame mark are left in place. The
     * message is sent only when something was actually active.
     */
    public static void cancel(ServerPlayer p) {
        UUID id = p.getUUID(); Plan prepared = PREPARED.remove(id); Channel channel = CHANNELS.remove(id);
        State s = STATES.get(id); boolean active = prepared != null || channel != null;
        if (s != null) {
            long t = now(p); active |= s.substituteUntil > t || s.weaponUntil > t || s.tubeUntil > t || s.boneUntil > t || s.illusion != null || s.bullet != null || s.ownsPose;
            s.substituteUntil = s.weaponUntil = s.tubeUntil = s.boneUntil = 0; s.activeWeapon = ""; restorePose(s); removeIllusion(s); s.bullet = null;
        }
        if (active) say(p, "Efeitos de Mágico encerrados; custo, recarga e ferida transferida permanecem.");
    }

    /**
     * Removes all runtime data. Debt is deleted only when the player is dead, so a living player
     * keeps paying deferred damage after a State reset.
     */
    public static void clear(UUID id) {
        State s = STATES.remove(id); PREPARED.remove(id); CHANNELS.remove(id);
        if (s != null) {
            restorePose(s); removeIllusion(s);
            if (!s.player.isAlive()) {
                s.player.getPersistentData().remove(DEBT);
                s.player.getPersistentData().remove(DEBT_TICKS);
            }
        }
    }

    /**
     * Unlike clear, death always wipes the debt keys, even when the entity is still flagged alive.
     */
    public static void death(ServerPlayer p) {
        clear(p.getUUID());
        p.getPersistentData().remove(DEBT);
        p.getPersistentData().remove(DEBT_TICKS);
    }

    /**
     * A player with the spiritual-vision ability within 16 blocks (256 squared), with line of
     * sight and permission, dispels whichever player's illusion the target is.
     */
    public static void revealObservedIllusion(ServerPlayer p, LivingEntity target) {
        if (!acquired(p, "fool_9_visao_espiritual") || p.level() != target.level() || p.distanceToSqr(target) > 256 || !p.hasLineOfSight(target) || !WorldService.mayUse(p, target.blockPosition())) return;
        for (State s : STATES.values()) if (s.illusion != null && s.illusion.actor == target) { removeIllusion(s); say(p, "Visão espiritual revelou uma silhueta sem espírito: ilusão desfeita."); return; }
    }

    /**
     * Debt is paid first and even when no State exists, because it lives in persistent data. State
     * is then cleared on death, spectator mode, a changed instance, epoch or dimension, or
     * protection at the player's block.
     */
    public static void tick(ServerPlayer p) {
        if (p.isAlive() && !p.isSpectator()) payDebt(p);
        State s = STATES.get(p.getUUID()); if (s == null) return;
        if (!p.isAlive() || p.isSpectator() || s.player != p || s.epoch != PlayerService.state(p).epoch() || !s.dimension.equals(p.level().dimension().identifier().toString())) { clear(p.getUUID()); return; }
        if (!WorldService.mayUse(p, p.blockPosition())) { clear(p.getUUID()); return; }
        // Channels resolve before the bullet ticks, so an air bullet created this tick also makes
        // its first move this tick.
        long t = now(p); Channel c = CHANNELS.get(p.getUUID()); if (c != null) tickChannel(p, s, c, t);
        if (s.bullet != null) tickBullet(p, s);
        if (s.tubeUntil > 0) {
            // While the conduit stays valid, air is refilled to maximum on every tick; bubbles
            // show only every 20 ticks.
            if (s.tubeUntil <= t || !tubeValid(p, s.tube)) { s.tubeUntil = 0; s.tube = null; say(p, "Conduto de ar rompido ou encerrado."); }
            else { p.setAirSupply(p.getMaxAirSupply()); if (t % 20 == 0) particles(p, p.getEyePosition(), ParticleTypes.BUBBLE, 3); }
        }
        // Three cases: if the effect is active but something else has replaced the swimming pose,
        // ownership is dropped without touching the pose; while active, the weak-root tag is
        // stripped every tick; once expired, the pose set by BONE is restored.
        if (s.boneUntil > t && p.getForcedPose() != Pose.SWIMMING) { s.boneUntil = 0; s.ownsPose = false; } else if (s.boneUntil > t) p.removeTag("lotm_weak_root"); else if (s.boneUntil > 0) { s.boneUntil = 0; restorePose(s); }
        // The weapon ends on expiry or on entering water, and any leftover shield reserve is
        // zeroed.
        if (s.weaponUntil > 0 && (s.weaponUntil <= t || p.isInWater())) { s.weaponUntil = 0; s.activeWeapon = ""; s.shield = 0; say(p, "A construção de papel se desfez."); }
        if (s.illusion != null) tickIllusion(p, s, t);
    }

    /**
     * The channel is interrupted if the ability is lost, a menu opens, or the player sleeps, rides
     * or stands under protection. Otherwise it waits until finish. Each case re-checks its own
     * conditions, since the world may have changed during the channel, and a failed check ends it
     * quietly while cost and cooldown stand.
     */
    private static void tickChannel(ServerPlayer p, State s, Channel c, long t) {
        Plan plan = c.plan; if (!acquired(p, plan.id) || p.containerMenu != p.inventoryMenu || p.isSleeping() || p.isPassenger() || !WorldService.mayUse(p, p.blockPosition())) { CHANNELS.remove(p.getUUID()); say(p, "Preparo interrompido; custo e recarga mantidos."); return; }
        if (t < c.finish) return; CHANNELS.remove(p.getUUID()); s.recovery = t + 5; SkillFeedback.resolved(p, plan.id);
        switch (plan.id) {
            case TRANSFER -> {
                if (s.wound == null || !s.wound.id.equals(plan.wound) || t - s.wound.at > 100 || p.getPersistentData().getFloatOr(DEBT, 0f) > 0) return;
                // Heals half the wound (already capped at 12), limited to missing health. A 10 HP
                // wound with 8 HP missing heals 5, and with only 3 missing heals 3. Only the HP
                // actually gained becomes debt, scheduled over 120 ticks.
                float delay = Math.min(Math.min(12f, s.wound.damage) / 2f, p.getMaxHealth() - p.getHealth()); s.wound = null; float before = p.getHealth(); p.heal(delay); float actual = Math.max(0f, p.getHealth() - before);
                if (actual > 0) { p.getPersistentData().putFloat(DEBT, actual); p.getPersistentData().putInt(DEBT_TICKS, 120); say(p, "Ferida transferida: " + actual + " HP serão recebidos gradualmente em 6 s; não é cura permanente."); }
            }
            // The flame mark is consumed only when the teleport is accepted.
            case FLAME -> { if (nearFlame(p) == null || !flame(p, plan.target) || plan.target.distToCenterSqr(p.position()) > 576 || !safePoint(p, plan.destination, false) || !WorldService.mayUse(p, plan.target)) return; Vec3 from = p.position(); if (move(p, plan.destination)) { s.flameMark = null; particles(p, from, ParticleTypes.FLAME, 15); particles(p, p.position(), ParticleTypes.FLAME, 15); bridge.onFlameTravel(p, from, p.position()); say(p, "Salto concluído; marca consumida."); } }
            // The bullet starts at the current eye position but follows the look direction
            // captured at prepare time.
            case AIR -> { s.bullet = new Bullet(p.getEyePosition(), plan.aim.normalize(), plan.mode.equals("charged")); sound(p, p.position(), SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 1.8f); }
            // The substitute point stays bound for 160 ticks (8 s) and is used by beforeDamage.
            case SUBSTITUTE -> { if (!safePath(p, p.position(), plan.destination, false)) return; s.substitute = plan.destination; s.substituteUntil = t + 160; particles(p, plan.destination, ParticleTypes.END_ROD, 8); say(p, "Folha vinculada por 8 s: reduz um golpe hostil em até 18 HP e leva ao ponto preparado."); }
            case FIRE -> controlFire(p, s, plan);
            case ILLUSION -> {
                if (!safePoint(p, plan.destination, false)) return;
                // The actor floats with no gravity and shows its name. The ILLUSORY tag lets the
                // event handlers recognize it.
                ArmorStand actor = new IllusionActor(p.level()); actor.snapTo(plan.destination.x, plan.destination.y, plan.destination.z, p.getYRot(), 0); actor.setNoGravity(true); actor.setCustomName(L10n.component("Silhueta ilusória")); actor.setCustomNameVisible(true); actor.addTag(ILLUSORY); actor.addTag("lotm_summoned");
                // The persistent flag is set only after addFreshEntity succeeds, so loaded() does
                // not cancel this first join; any later join of a saved copy is discarded.
                if (p.level().addFreshEntity(actor)) { actor.getPersistentData().putBoolean(ILLUSORY, true); s.illusion = new Illusion(actor, t + 240); sound(p, plan.destination, SoundEvents.PLAYER_HURT, 1f, 1f); say(p, "Silhueta e som criados por 12 s; contato ou ataque revelam o engano.");
                }
            }
            // The tube lasts 900 ticks (45 s) and is revalidated every tick by tick().
            case TUBE -> { if (tubeValid(p, plan.target)) { s.tube = plan.target; s.tubeUntil = t + 900; p.setAirSupply(p.getMaxAirSupply()); say(p, "Tubo conectado por 45 s; bloqueio do conduto ou distância acima de 24 blocos rompe o ar."); } }
            // Pose and grapple are re-checked because another effect may have claimed the pose
            // during the channel.
            case BONE -> { if (p.entityTags().contains("lotm_strong_grapple") || p.getForcedPose() != null) return; s.boneUntil = t + 160; s.ownsPose = true; p.setForcedPose(Pose.SWIMMING); p.removeTag("lotm_weak_root"); say(p, "Ossos flexíveis por 8 s: rasteje em vãos de um bloco; ação secundária avança 1 bloco. Dano corpo a corpo reduzido em 25%."); }
            // weaponNext = t allows the first strike at once. Shield mode starts with a 16 HP
            // reserve, and the other modes start with none.
            case WEAPON -> { if (p.isInWater()) return; s.activeWeapon = plan.mode; s.weaponUntil = t + 160; s.weaponNext = t; s.shield = plan.mode.equals("shield") ? 16 : 0; say(p, "Papel: " + plan.mode + " por 8 s. Ação secundária usa lança/lâmina; escudo bloqueia pela frente até 16 HP. Água desfaz."); }
        }
    }

    /**
     * A read-only check that never creates or resets State; it requires the same player instance,
     * the same epoch, time left and a still-valid conduit.
     */
    public static boolean airTubeActive(ServerPlayer p) {
        State s = STATES.get(p.getUUID()); return s != null && s.player == p && s.epoch == PlayerService.state(p).epoch() && s.tubeUntil > now(p) && tubeValid(p, s.tube);
    }

    /**
     * Advances exactly 1 block horizontally, checking clearance with the low (0.61-tall) box along
     * the path, then waits 10 ticks before the next squeeze.
     */
    public static void squeeze(ServerPlayer p) {
        State s = STATES.get(p.getUUID()); if (!canAct(p) || s == null || s.boneUntil <= now(p) || s.squeezeNext > now(p) || isChanneling(p.getUUID()) || p.entityTags().contains("lotm_strong_grapple")) return;
        Vec3 to = p.position().add(horizontal(p.getLookAngle()));
        if (safePath(p, p.position(), to, true) && move(p, to)) { s.squeezeNext = now(p) + 10; p.removeTag("lotm_weak_root"); }
        else say(p, "O vão está bloqueado, sem apoio ou protegido; paredes maciças não podem ser atravessadas.");
    }

    /**
     * Shield mode only reports the remaining reserve. Spear hits one target up to 5 blocks away
     * and blade hits up to 8 within 3 blocks, with a 12-tick cooldown between uses.
     */
    public static void usePaperWeapon(ServerPlayer p) {
        State s = STATES.get(p.getUUID()); if (!canAct(p) || s == null || s.weaponUntil <= now(p) || p.isInWater() || s.weaponNext > now(p) || isChanneling(p.getUUID())) return;
        if (s.activeWeapon.equals("shield")) { say(p, "Mantenha o agressor à frente: reserva de " + s.shield + " HP."); return; }
        s.weaponNext = now(p) + 12; double range = s.activeWeapon.equals("spear") ? 5 : 3; int cap = s.activeWeapon.equals("spear") ? 1 : 8;
        // The dot product of the look vector with the direction to the target's center must exceed
        // .94 (a narrow cone) for spear and .35 (a wide arc) for blade.
        var candidates = p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(range), e -> hostile(p, e) && p.distanceToSqr(e) <= range * range && p.hasLineOfSight(e) && authorizedLine(p, p.getEyePosition(), e.getEyePosition()) && p.getLookAngle().dot(e.getBoundingBox().getCenter().subtract(p.getEyePosition()).normalize()) > (s.activeWeapon.equals("spear") ? .94 : .35));
        // Sorting nearest first makes the cap keep the closest targets.
        candidates.sort(Comparator.comparingDouble(p::distanceToSqr));
        for (LivingEntity e : candidates.stream().limit(cap).toList()) { float before = e.getHealth(); PowerDamage.hurt(p, WEAPON, e, 12); particles(p, e.getEyePosition(), ParticleTypes.CRIT, 8); }
        sound(p, p.position(), SoundEvents.PLAYER_ATTACK_SWEEP, 0.7f, 1.0f);
    }

    /**
     * Moves the bullet up to 3 blocks per tick, shortened to the remaining range (after 22 blocks
     * only 2), and clipped at the first colliding block.
     */
    private static void tickBullet(ServerPlayer p, State s) {
        Bullet b = s.bullet; Vec3 end = b.at.add(b.direction.scale(Math.min(3, 24 - b.travelled)));
        var block = clip(p, b.at, end, ClipContext.Block.COLLIDER); if (block.getType() == HitResult.Type.BLOCK) end = block.getLocation();
        if (!authorizedLine(p, b.at, end)) { s.bullet = null; return; }
        LivingEntity closest = null; double d = b.at.distanceToSqr(end);
        // Among living entities whose slightly enlarged box the segment crosses, keeps the one
        // struck nearest the segment start.
        for (LivingEntity entity : p.level().getEntitiesOfClass(LivingEntity.class, new AABB(b.at, end).inflate(.25), e -> e != p && e.isAlive())) { var hit = entity.getBoundingBox().inflate(.08).clip(b.at, end); if (hit.isPresent() && hit.get().distanceToSqr(b.at) <= d) { d = hit.get().distanceToSqr(b.at); closest = entity; } }
        if (closest != null) {
            // A non-hostile entity still stops the bullet but takes no damage.
            if (hostile(p, closest)) {
                // Knockback and the bridge callback depend on the health actually lost, not on the
                // nominal damage.
                float before = closest.getHealth(); PowerDamage.hurt(p, AIR, closest, b.damage); float actual = Math.max(0f, before - closest.getHealth());
                if (actual > 0) { if (b.charged) { closest.setDeltaMovement(closest.getDeltaMovement().add(b.direction.scale(.8))); closest.syncVelocity = true; } bridge.onAirHit(p, closest, b.origin.distanceTo(closest.position()), actual); }
            }
            particles(p, end, ParticleTypes.CRIT, 10); s.bullet = null; return;
        }
        // A block hit with no entity ends the flight without damage.
        if (block.getType() == HitResult.Type.BLOCK) { s.bullet = null; return; }
        b.travelled += b.at.distanceTo(end); b.at = end; particles(p, end, ParticleTypes.CLOUD, 2); if (b.travelled >= 24) s.bullet = null;
    }

    /**
     * Reduces damage from hostile living attackers in a fixed order: the substitute swap, which
     * returns at once so bone and shield never stack with it, then a 25% cut for direct hits under
     * BONE, then shield absorption. Debt doses are skipped through payingDebt.
     */
    @SubscribeEvent public static void beforeDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !p.isAlive() || p.isSpectator()) return;
        State s = STATES.get(p.getUUID()); if (s == null || s.epoch != PlayerService.state(p).epoch() || s.payingDebt || !WorldService.mayUse(p, p.blockPosition())) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker) || !hostile(p, attacker) || event.getNewDamage() <= 0) return;
        float incoming = event.getNewDamage();
        if (s.substituteUntil > now(p) && safePath(p, p.position(), s.substitute, false)) {
            float before = p.getHealth(); Vec3 from = p.position();
            // Avoids up to 18 HP: 25 incoming leaves 7, and 10 incoming leaves 0. The substitute
            // is used up, and the pending record waits for afterDamage.
            if (move(p, s.substitute)) { float avoided = Math.min(18f, incoming); event.setNewDamage(incoming - avoided); s.substituteUntil = 0; s.substitute = null; particles(p, from, ParticleTypes.POOF, 20); s.avoided = new Avoided(attacker, event.getSource(), incoming, avoided, before, UUID.randomUUID()); return; }
        }
        // A direct entity equal to the attacker means a hit in person rather than through a
        // projectile.
        if (s.boneUntil > now(p) && event.getSource().getDirectEntity() == attacker) event.setNewDamage(event.getNewDamage() * .75f);
        // A dot above .25 requires the attacker to be roughly in front. With a 16 HP reserve and
        // 10 incoming, 10 is absorbed, 6 remains and the damage drops to 0; an empty reserve ends
        // the weapon.
        if (s.weaponUntil > now(p) && s.activeWeapon.equals("shield") && !p.isInWater() && s.shield > 0 && p.getLookAngle().dot(attacker.position().subtract(p.position()).normalize()) > .25) {
            float absorbed = Math.min(s.shield, event.getNewDamage()); s.shield -= absorbed; event.setNewDamage(event.getNewDamage() - absorbed); if (s.shield <= 0) { s.weaponUntil = 0; s.activeWeapon = ""; }
        }
    }

    /**
     * Pairs with the record left by beforeDamage through the same DamageSource object. The real
     * amount avoided is incoming minus health damage and absorption, capped at the prevented
     * amount: 25 incoming, 18 prevented and 7 taken gives 18.
     */
    @SubscribeEvent public static void afterDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        State s = STATES.get(p.getUUID());
        if (s != null && s.avoided != null && s.avoided.source == event.getSource()) {
            Avoided avoided = s.avoided; s.avoided = null; float actuallyAvoided = Math.max(0f, Math.min(avoided.prevented, avoided.incoming - event.getHealthDamage() - event.getReduction(DamageContainer.Reduction.ABSORPTION)));
            if (actuallyAvoided > 0 && p.isAlive()) bridge.onSubstitute(p, avoided.attacker, actuallyAvoided, avoided.health, avoided.id);
        }
        if (p.isAlive() && event.getHealthDamage() > 0 && acquired(p, TRANSFER) && event.getSource().getEntity() instanceof LivingEntity attacker && hostile(p, attacker)) {
            // Uses state(), so a State is created if missing. The wound is capped at 12 HP, and
            // splash potions and debt doses never count as wounds.
            s = state(p); if (!s.payingDebt && !(event.getSource().getDirectEntity() instanceof AbstractThrownPotion))
                s.wound = new Wound(UUID.randomUUID(), Math.min(12f, event.getHealthDamage()), now(p));
        }
    }

    /**
     * Damage to any entity tagged as an illusion is cancelled. The owner's State is used so lured
     * mobs get their targets back; an orphan actor is simply discarded.
     */
    @SubscribeEvent public static void illusionAttacked(LivingIncomingDamageEvent event) {
        if (!event.getEntity().entityTags().contains(ILLUSORY)) return; event.setCanceled(true);
        for (State s : STATES.values()) if (s.illusion != null && s.illusion.actor == event.getEntity()) { removeIllusion(s); return; }
        event.getEntity().discard();
    }
    /**
     * Player melee on an illusion is cancelled and reveals it, but only where the player may act.
     */
    @SubscribeEvent public static void attackIllusion(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && event.getTarget().entityTags().contains(ILLUSORY) && WorldService.mayUse(p, event.getTarget().blockPosition())) { event.setCanceled(true); reveal(event.getTarget()); }
    }
    /**
     * Interaction with an illusion is always swallowed as a success.
     */
    @SubscribeEvent public static void interactIllusion(PlayerInteractEvent.EntityInteract event) {
        if (event.getTarget().entityTags().contains(ILLUSORY)) { event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); }
    }
    /**
     * Projectiles cancel their impact on an illusion and reveal it.
     */
    @SubscribeEvent public static void projectileIllusion(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity().entityTags().contains(ILLUSORY)) { event.setCanceled(true); reveal(hit.getEntity()); }
    }
    private static void reveal(Entity actor) {
        for (State s : STATES.values()) if (s.illusion != null && s.illusion.actor == actor) { removeIllusion(s); return; }
        actor.discard();
    }
    /**
     * Discards on the server any entity joining with the persisted illusion flag, so illusions
     * never come back from saved data.
     */
    @SubscribeEvent public static void loaded(EntityJoinLevelEvent event) {
        if (!event.getLevel().isClientSide() && event.getEntity().getPersistentData().getBooleanOr(ILLUSORY, false)) { event.setCanceled(true); event.getEntity().discard(); }
    }

    // Deferred damage is paid in doses once per second until the stored debt is gone.
    private static void payDebt(ServerPlayer p) {
        float debt = p.getPersistentData().getFloatOr(DEBT, 0f); if (debt <= 0) return;
        // A missing countdown defaults to 120, and the clamp keeps it between 1 and 120.
        int ticks = Math.clamp(p.getPersistentData().getIntOr(DEBT_TICKS, 120), 1, 120);
        p.getPersistentData().putInt(DEBT_TICKS, ticks - 1);
        // Doses land at countdown values 120, 100, … 20, and then on every tick once the countdown
        // sits at 1, until the debt is gone.
        if (ticks % 20 != 0 && ticks > 1) return;
        // Splits the remaining debt over the doses left: (ticks+19)/20 gives 6 at 120, 5 at 100,
        // and 1 at 20, so a 6 HP debt pays 1 HP per dose. payingDebt keeps this self-damage out of
        // the damage hooks.
        float dose = debt / Math.max(1, (ticks + 19) / 20); State s = state(p); s.payingDebt = true;
        try {
            float before = p.getHealth(); p.hurtServer(p.level(), p.level().damageSources().generic(), dose);
            // Only health actually lost is paid; damage that is blocked leaves the debt for the
            // next dose.
            float paid = Math.min(debt, Math.max(0, before - p.getHealth())); debt -= paid;
        } finally { s.payingDebt = false; }
        // The small epsilon absorbs float remainders so the keys are removed.
        if (debt <= .0001f || !p.isAlive()) { p.getPersistentData().remove(DEBT); p.getPersistentData().remove(DEBT_TICKS); }
        else p.getPersistentData().putFloat(DEBT, debt);
    }

    /**
     * Removed when the actor dies, time runs out, its chunk is unloaded or the area becomes
     * protected.
     */
    private static void tickIllusion(ServerPlayer p, State s, long t) {
        Illusion i = s.illusion; if (!i.actor.isAlive() || i.until <= t || !p.level().hasChunkAt(i.actor.blockPosition()) || !WorldService.mayUse(p, i.actor.blockPosition())) { removeIllusion(s); return; }
        // Any other living entity touching the actor (box enlarged by .3) breaks the illusion.
        if (!p.level().getEntitiesOfClass(LivingEntity.class, i.actor.getBoundingBox().inflate(.3), e -> e != i.actor && e != p && e.isAlive() && WorldService.mayUse(p, e.blockPosition())).isEmpty()) { removeIllusion(s); return; }
        if (t % 10 != 0) return; particles(p, i.actor.getEyePosition(), ParticleTypes.ENCHANT, 4);
        // Every 10 ticks, hostile mobs within 12 blocks that can see the actor through authorized
        // space are lured.
        for (Mob mob : p.level().getEntitiesOfClass(Mob.class, i.actor.getBoundingBox().inflate(12), m -> hostile(p, m) && !m.isNoAi() && m.hasLineOfSight(i.actor) && authorizedLine(p, m.getEyePosition(), i.actor.getEyePosition()))) {
            // At most 8 distinct mobs are tracked; mobs already tracked keep being handled.
            if (i.previousTargets.size() >= 8 && !i.previousTargets.containsKey(mob.getUUID())) continue;
            // Only mobs targeting nothing, the owner or the actor are redirected. Their original
            // target is recorded once, so later re-luring does not overwrite it with the actor.
            LivingEntity original = mob.getTarget(); if (original == null || original == p || original == i.actor) { if (!i.previousTargets.containsKey(mob.getUUID())) i.previousTargets.put(mob.getUUID(), original); mob.setTarget(i.actor); mob.getNavigation().moveTo(i.actor, 1); }
        }
    }

    /**
     * Gives back each lured mob's original target only if that target is alive in the same level,
     * otherwise clears it, and stops navigation; mobs that switched away from the actor are left
     * untouched.
     */
    private static void removeIllusion(State s) {
        Illusion i = s.illusion; if (i == null) return;
        for (var target : i.previousTargets.entrySet()) {
            var entity = s.player.level().getEntity(target.getKey());
            if (entity instanceof Mob mob && mob.getTarget() == i.actor) { LivingEntity previous = target.getValue(); mob.setTarget(previous != null && previous.isAlive() && previous.level() == mob.level() ? previous : null); mob.getNavigation().stop(); }
        }
        i.actor.discard(); s.illusion = null;
    }


    /**
     * Extinguish removes up to 8 allowed fires around the target. Move relocates up to 8 fires
     * from around the mark into a grid at the target and then consumes the mark.
     */
    private static void controlFire(ServerPlayer p, State s, Plan plan) {
        if (plan.mode.equals("extinguish")) { int changed = 0; for (BlockPos pos : nearbyFires(p, plan.target)) if (changed < 8 && breakAllowed(p, pos)) { p.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3); changed++; } say(p, "Focos de fogo apagados: " + changed + "/8."); return; }
        if (s.flameMark == null) return; List<BlockPos> sources = nearbyFires(p, s.flameMark); int changed = 0;
        for (int i = 0; i < sources.size() && changed < 8; i++) {
            // Destinations fill a 4-wide grid row by row: changed = 5 gives offset (1, 0, 1).
            BlockPos from = sources.get(i), to = plan.target.offset(changed % 4, 0, changed / 4);
            if (!from.equals(to) && canPlaceFire(p, to) && breakAllowed(p, from) && placeAllowed(p, to) && p.level().setBlock(to, Blocks.FIRE.defaultBlockState(), 3)) {
                // The source is removed only after the destination fire is placed; if removal
                // fails, the new fire is taken away again so fire is not duplicated.
                if (p.level().setBlock(from, Blocks.AIR.defaultBlockState(), 3)) changed++;
                else if (p.level().getBlockState(to).is(Blocks.FIRE)) p.level().setBlock(to, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        s.flameMark = null; say(p, "Focos de fogo movidos: " + changed + "/8. Fogo vanilla pode queimar material inflamável.");
    }

    private static boolean placeAllowed(ServerPlayer p, BlockPos pos) {
        // A synthetic place event reporting fire as the placed block, so protection listeners
        // judge a fire placement.
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(p.level().dimension(), p.level(), pos), p.level().getBlockState(pos.below()), p) {
            @Override public BlockState getPlacedBlock() { return Blocks.FIRE.defaultBlockState(); }
            public BlockState getState() { return Blocks.FIRE.defaultBlockState(); }
        };
        NeoForge.EVENT_BUS.post(event); return !event.isCanceled() && canPlaceFire(p, pos);
    }

    /**
     * Needs ordinary fire in range, permission and sight, and also an uncancelled BreakBlockEvent.
     */
    private static boolean breakAllowed(ServerPlayer p, BlockPos pos) {
        if (!ordinaryFire(p, pos) || pos.distToCenterSqr(p.position()) > 576 || !WorldService.mayUse(p, pos) || !visible(p, Vec3.atCenterOf(pos))) return false;
        BreakBlockEvent event = new BreakBlockEvent(p.level(), pos, p.level().getBlockState(pos), p); NeoForge.EVENT_BUS.post(event); return !event.isCanceled();
    }
    private static boolean canPlaceFire(ServerPlayer p, BlockPos pos) {
        // The target must be air within 24 blocks, loaded, inside the world border, permitted,
        // visible and able to hold fire.
        return pos.distToCenterSqr(p.position()) <= 576 && p.level().hasChunkAt(pos) && WorldService.mayUse(p, pos) && p.level().getWorldBorder().isWithinBounds(pos) && p.level().getBlockState(pos).isAir() && Blocks.FIRE.defaultBlockState().canSurvive(p.level(), pos) && visible(p, Vec3.atCenterOf(pos));
    }
    private static List<BlockPos> nearbyFires(ServerPlayer p, BlockPos center) {
        if (center == null || center.distToCenterSqr(p.position()) > 576) return List.of();
        ArrayList<BlockPos> result = new ArrayList<>();
        // Searches a 5×3×5 box around center, keeping visible, permitted ordinary fires, nearest
        // first, at most 8.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 1, 2))) if (ordinaryFire(p, pos) && WorldService.mayUse(p, pos) && visible(p, Vec3.atCenterOf(pos))) result.add(pos.immutable());
        result.sort(Comparator.comparingDouble(center::distSqr)); return result.stream().limit(8).toList();
    }
    private static boolean ordinaryFire(ServerPlayer p, BlockPos pos) { return pos != null && p.level().hasChunkAt(pos) && p.level().getBlockState(pos).is(Blocks.FIRE); }
    /**
     * Fire, soul fire and lit campfires count as flames; ordinaryFire accepts only plain fire.
     */
    public static boolean flame(ServerPlayer p, BlockPos pos) { if (pos == null || !p.level().hasChunkAt(pos)) return false; BlockState block = p.level().getBlockState(pos); return block.is(Blocks.FIRE) || block.is(Blocks.SOUL_FIRE) || block.getBlock() instanceof CampfireBlock && block.getValue(BlockStateProperties.LIT); }
    private static BlockPos lookedFlame(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition(), look = p.getLookAngle();
        // Steps 0.2 blocks along the look line from 0.25 up to range, stopping at an unloaded
        // chunk or at the first block with collision.
        for (double distance = .25; distance <= range; distance += .2) { Vec3 at = eye.add(look.scale(distance)); BlockPos pos = BlockPos.containing(at); if (!p.level().hasChunkAt(pos)) return null; if (flame(p, pos) && WorldService.mayUse(p, pos) && visible(p, Vec3.atCenterOf(pos))) return pos; if (!p.level().getBlockState(pos).getCollisionShape(p.level(), pos).isEmpty()) return null; }
        return null;
    }
    /**
     * 6.25 is 2.5 squared, the flame reach required to start a jump.
     */
    private static BlockPos nearFlame(ServerPlayer p) { for (BlockPos pos : BlockPos.betweenClosed(p.blockPosition().offset(-2, -1, -2), p.blockPosition().offset(2, 1, 2))) if (flame(p, pos) && pos.distToCenterSqr(p.position()) <= 6.25 && WorldService.mayUse(p, pos) && visible(p, Vec3.atCenterOf(pos))) return pos.immutable(); return null; }
    /**
     * Tries the four horizontal neighbors of the fire in Direction's plane order and returns the
     * first standable one.
     */
    private static Vec3 landing(ServerPlayer p, BlockPos fire) { for (Direction d : Direction.Plane.HORIZONTAL) { Vec3 at = Vec3.atBottomCenterOf(fire.relative(d)); if (safePoint(p, at, false)) return at; } return null; }
    private static boolean safePoint(ServerPlayer p, Vec3 point, boolean low) {
        BlockPos pos = BlockPos.containing(point); if (!p.level().hasChunkAt(pos) || !p.level().getWorldBorder().isWithinBounds(pos) || !WorldService.mayUse(p, pos.below()) || !p.level().getFluidState(pos).isEmpty() || flame(p, pos)) return false;
        // A 0.58-wide box, 1.8 tall, or 0.61 when low is set for squeezing, lifted 0.01 above the
        // point.
        AABB box = new AABB(point.x - .29, point.y + .01, point.z - .29, point.x + .29, point.y + (low ? .61 : 1.8), point.z + .29);
        for (BlockPos occupied : BlockPos.betweenClosed(BlockPos.containing(box.minX,box.minY,box.minZ), BlockPos.containing(box.maxX,box.maxY,box.maxZ))) if (!p.level().hasChunkAt(occupied) || !WorldService.mayUse(p, occupied) || !p.level().getWorldBorder().isWithinBounds(occupied)) return false;
        // Support is tested with the box shifted 0.15 down, so the point must rest on a block.
        return p.level().noCollision(p, box) && p.level().findSupportingBlock(p, box.move(0, -.15, 0)).isPresent();
    }
    private static boolean safePath(ServerPlayer p, Vec3 from, Vec3 to, boolean low) {
        // Paths longer than 5.01 blocks are refused. Samples are taken every 0.125: a 5-block path
        // gives 40 steps and 41 checked points, ends included.
        double distance = from.distanceTo(to); if (!Double.isFinite(distance) || distance > 5.01) return false; int steps = Math.max(1, (int)Math.ceil(distance / .125));
        for (int i = 0; i <= steps; i++) if (!safePoint(p, from.lerp(to, i / (double)steps), low)) return false; return true;
    }
    private static BlockPos findAirSurface(ServerPlayer p) {
        // Works only with the eyes in water, and the scan stops at the first solid block.
        if (!p.level().getFluidState(BlockPos.containing(p.getEyePosition())).is(FluidTags.WATER)) return null;
        Vec3 start = p.getEyePosition();
        // Steps 0.25 along the look line for the first air block with water directly below and a
        // clear conduit.
        for (double d = .25; d <= 24; d += .25) { BlockPos at = BlockPos.containing(start.add(p.getLookAngle().scale(d))); if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at)) return null; if (p.level().getBlockState(at).isAir() && p.level().getFluidState(at.below()).is(FluidTags.WATER) && tubeValid(p, at)) return at; if (!p.level().getBlockState(at).getCollisionShape(p.level(), at).isEmpty()) return null; }
        return null;
    }
    /**
     * The air block must sit over water within 24 blocks of the eyes, with an unblocked and
     * authorized straight line to it.
     */
    private static boolean tubeValid(ServerPlayer p, BlockPos air) { if (air == null || !p.level().hasChunkAt(air) || !p.level().getBlockState(air).isAir() || !p.level().getFluidState(air.below()).is(FluidTags.WATER) || air.distToCenterSqr(p.getEyePosition()) > 576) return false; Vec3 end = Vec3.atCenterOf(air); var hit = clip(p, p.getEyePosition(), end, ClipContext.Block.COLLIDER); return hit.getType() == HitResult.Type.MISS && authorizedLine(p, p.getEyePosition(), end); }
    /**
     * Samples every 0.25 blocks; any unloaded or protected block along the line fails it.
     */
    private static boolean authorizedLine(ServerPlayer p, Vec3 from, Vec3 to) { double length = from.distanceTo(to); int steps = Math.max(1, (int)Math.ceil(length / .25)); for (int i = 0; i <= steps; i++) { BlockPos at = BlockPos.containing(from.lerp(to, i / (double)steps)); if (!p.level().hasChunkAt(at) || !WorldService.mayUse(p, at)) return false; } return true; }
    /**
     * Only mobs that are enemies or ecology threats count, excluding allies, invulnerable, tagged
     * service, training or owned entities, the three listed boss types, and protected positions.
     */
    private static boolean hostile(ServerPlayer p, LivingEntity e) { return e instanceof Mob && (e instanceof Enemy || WorldService.isEcologyThreat(p, e)) && e.isAlive() && !e.isInvulnerable() && !e.isAlliedTo(p) && !e.entityTags().contains("lotm_service_npc") && !e.entityTags().contains("lotm_training") && !e.entityTags().contains("lotm_owned") && !Set.of("minecraft:warden", "minecraft:wither", "minecraft:ender_dragon").contains(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString()) && WorldService.mayUse(p, e.blockPosition()); }
    /**
     * A block hit within about 0.9 blocks of the point (squared .8) still counts as visible, so a
     * targeted block does not hide itself.
     */
    private static boolean visible(ServerPlayer p, Vec3 point) { var hit = clip(p, p.getEyePosition(), point, ClipContext.Block.COLLIDER); return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(point) < .8; }
    private static BlockHitResult clip(ServerPlayer p, Vec3 from, Vec3 to, ClipContext.Block type) { return p.level().clip(new ClipContext(from, to, type, ClipContext.Fluid.NONE, p)); }
    /**
     * Looking straight up or down has no horizontal part, so +Z is used as a fallback.
     */
    private static Vec3 horizontal(Vec3 v) { Vec3 h = new Vec3(v.x, 0, v.z); return h.lengthSqr() < .0001 ? new Vec3(0, 0, 1) : h.normalize(); }
    private static boolean canAct(ServerPlayer p) { return p.isAlive() && !p.isSpectator() && !p.isPassenger() && !p.isSleeping() && p.containerMenu == p.inventoryMenu && WorldService.mayUse(p, p.blockPosition()); }
    /**
     * Refused where teleporting is blocked at either end. Fall distance and velocity are restored
     * after the teleport, so the jump neither resets nor adds fall damage or momentum.
     */
    private static boolean move(ServerPlayer p, Vec3 point) {
        if (RevampLaw.teleportBlocked(p, p.position()) || RevampLaw.teleportBlocked(p, point)) return false;
        double fall = p.fallDistance; Vec3 velocity = p.getDeltaMovement(); boolean accepted = p.teleportTo(p.level(), point.x, point.y, point.z, Set.of(), p.getYRot(), p.getXRot(), false);
        p.fallDistance = fall; p.setDeltaMovement(velocity); return accepted;
    }
    /**
     * Clears the forced pose only if it is still swimming, and stands the player up only out of
     * water and with room for a standing box.
     */
    private static void restorePose(State s) {
        if (!s.ownsPose) return; s.ownsPose = false; ServerPlayer p = s.player;
        if (p.getForcedPose() == Pose.SWIMMING) p.setForcedPose(null);
        if (p.getPose() == Pose.SWIMMING && !p.isInWater() && p.level().noCollision(p, p.getDimensions(Pose.STANDING).makeBoundingBox(p.position()))) p.setPose(Pose.STANDING);
    }
    /**
     * Adds up paper across every inventory slot.
     */
    private static int paperCount(ServerPlayer p) { int count = 0; for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(Items.PAPER)) count += p.getInventory().getItem(i).getCount(); return count; }
    /**
     * Takes paper from slots in index order until count is met, splitting across stacks.
     */
    private static void consumePaper(ServerPlayer p, int count) { for (int i = 0; i < p.getInventory().getContainerSize() && count > 0; i++) { ItemStack stack = p.getInventory().getItem(i); if (stack.is(Items.PAPER)) { int take = Math.min(count, stack.getCount()); stack.shrink(take); count -= take; } } p.getInventory().setChanged(); }
    private static void particles(ServerPlayer p, Vec3 at, SimpleParticleType type, int count) { p.level().sendParticles(type, at.x, at.y, at.z, count, .1, .1, .1, .01); }
    private static void sound(ServerPlayer p, Vec3 at, SoundEvent event, float volume, float pitch) { p.level().playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch); }
}
