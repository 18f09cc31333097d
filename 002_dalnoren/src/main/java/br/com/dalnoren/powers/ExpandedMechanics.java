/*
 * Runs skill mechanics on the server in stages. prepare checks a skill's requirements and stores a
 * snapshot Plan keyed by player UUID. execute, in the same tick, turns that Plan into a timed
 * channel. The per-player tick rechecks the channel every tick and, once it finishes, calls
 * resolve. resolve applies the mechanic and may leave lasting state (marks, stances, fields or
 * traps, companion pawns, door locks, projectile wards, redirected mob attention) in static maps.
 * The same tick expires or keeps up that state. Event subscribers apply stances to melee hits,
 * interrupt channels on damage, hold locked doors shut, handle prepared scrolls and clear
 * projection mobs when they load from disk.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.presentation.ActionVisual;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillActions;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionCreatureContent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Adapters for skill mechanics that need dedicated server-side handling:
 * prepared channels, marks, stances, fields, companions, locks and projectile wards.
 */
public final class ExpandedMechanics {
    /**
     * Snapshot taken when prepare succeeds; tick and resolve compare live values against it.
     * preparedAt must equal the tick in which execute runs. hurt is the player's last-hurt-by-mob
     * timestamp, so any later mob hit changes it and cancels the channel. held is a copy of the
     * main-hand stack, so later changes to the real stack cannot alter it. targetHealth lets a
     * conversion fail if the target has healed since.
     */
    private record Plan(PowerDefinitions.Definition d, UUID target, BlockPos block,
                        Vec3 destination, Vec3 origin, ResourceKey<Level> dimension,
                        long epoch, long preparedAt, int hurt, ItemStack held, float targetHealth) {}

    /**
     * A Plan being channelled; until is the game tick at or after which tick resolves it, that is
     * the prepare tick plus channelTicks.
     */
    private record Channel(Plan plan, long until) {}

    /**
     * A one-hit buff that beforeDamage consumes on the player's next qualifying melee hit; tick
     * drops it once until passes or the player's epoch changes.
     */
    private record Stance(PowerDefinitions.Definition d, long until, long epoch) {}

    /**
     * Keeps a resolved MARK tied to a target UUID; tick removes it as soon as the target dies,
     * leaves range or sight, or the tick reaches until.
     */
    private record Mark(PowerDefinitions.Definition d, UUID target, long until, long epoch) {}

    /**
     * Area effect centred at a fixed point. next is the earliest tick of the next pulse; trap true
     * means the field is removed after the first pulse that finds any target, while zones pulse
     * every 20 ticks until until.
     */
    private record Field(PowerDefinitions.Definition d, Vec3 at, long until, long next,
                         long epoch, boolean trap, ResourceKey<Level> dimension) {}

    /**
     * FOLLOW walks to the owner, GUARD stays within 8 blocks of the recorded guard point, and
     * ATTACK gives priority to orderedTarget when it still qualifies.
     */
    private enum Order { FOLLOW, GUARD, ATTACK }

    /**
     * A companion mob owned by a player. projection is true for spawned mobs, which are discarded
     * on release, and false for converted mobs, which restoreControl hands back. guard is the
     * point used by the GUARD order.
     */
    private record Pawn(PowerDefinitions.Definition d, Mob mob, boolean projection, boolean priorNoAi,
                        UUID previousTarget, long until, long epoch, ResourceKey<Level> dimension,
                        UUID orderedTarget, Order order, Vec3 guard) {
        /**
         * Returns a copy with the new target and order and resets guard to the mob's current
         * position, so a GUARD order holds the spot where the mob stood when the order was given.
         */
        Pawn command(UUID target, Order next) {
            return new Pawn(d, mob, projection, priorNoAi, previousTarget, until, epoch, dimension, target, next, mob.position());
        }
    }

    /**
     * Keeps an openable block shut. original is the block type at lock time; the lock dissolves as
     * soon as the block at that position is a different type.
     */
    private record Lock(PowerDefinitions.Definition d, BlockPos at, net.minecraft.world.level.block.Block original,
                        long until, ResourceKey<Level> dimension, long epoch) {}

    /**
     * Projectile ward around the player; visual is the handle returned by SkillActions.start, used
     * later to update and end the ward's display.
     */
    private record Reflection(PowerDefinitions.Definition d, long until, long epoch,
                              ResourceKey<Level> dimension, long visual) {}

    /**
     * Redirected targeting for one mob, stored in ATTENTION under the mob's UUID rather than the
     * owner's. assigned may be null to clear the mob's target. previous is the target to restore
     * when the entry ends.
     */
    private record Attention(ServerPlayer owner, PowerDefinitions.Definition d, Mob mob,
                             UUID assigned, UUID previous, long until, long epoch) {}

    /**
     * Every map except ATTENTION is keyed by the player's UUID and holds one entry of its kind per
     * player, so a new mark, stance, field, lock or ward replaces the old one. PAWNS holds a list,
     * and the code caps it at two.
     */
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private static final Map<UUID, Stance> STANCES = new HashMap<>();
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    private static final Map<UUID, Field> FIELDS = new HashMap<>();
    private static final Map<UUID, List<Pawn>> PAWNS = new HashMap<>();
    private static final Map<UUID, Lock> LOCKS = new HashMap<>();
    private static final Map<UUID, Reflection> REFLECTIONS = new HashMap<>();
    private static final Map<UUID, Attention> ATTENTION = new HashMap<>();

    /**
     * Prefix for persistent-data keys; anchorKey adds the pathway id, so each pathway keeps its
     * own anchor. The anchor is stored under that key plus _x, _y, _z and _until suffixes.
     */
    private static final String ANCHOR = "lotm_skill_anchor";
    /**
     * Persistent-data key holding the registry path of a recorded effect; the same key plus _until
     * holds its expiry tick, set 2400 ticks (120 s) ahead.
     */
    private static final String COPY = "lotm_skill_copied_effect";
    /**
     * positive scans this list in order and returns the first match, so order sets priority: an
     * entity with both Speed and Regeneration yields Speed.
     */
    private static final List<Holder<MobEffect>> POSITIVE = List.of(
            MobEffects.SPEED, MobEffects.STRENGTH, MobEffects.RESISTANCE, MobEffects.FIRE_RESISTANCE,
            MobEffects.WATER_BREATHING, MobEffects.REGENERATION, MobEffects.HASTE,
            MobEffects.JUMP_BOOST, MobEffects.NIGHT_VISION, MobEffects.SLOW_FALLING);

    private ExpandedMechanics() {}
    static boolean handles(PowerDefinitions.Mechanic m) { return PowerDefinitions.HANDLED.contains(m); }
    static boolean validOperation(String operation) { return PowerDefinitions.OPERATIONS.contains(operation); }

    static boolean isChanneling(UUID id) { return CHANNELS.containsKey(id); }

    /**
     * Drops every kind of state the player owns. Pawns are released, so projections are discarded
     * and converted mobs get their prior AI and target back. Attention entries are found by owner
     * rather than by key, and each is removed through the iterator before its mob's target is
     * restored.
     */
    static void clear(UUID id) {
        PREPARED.remove(id);
        CHANNELS.remove(id);
        STANCES.remove(id);
        MARKS.remove(id);
        FIELDS.remove(id);
        LOCKS.remove(id);
        REFLECTIONS.remove(id);
        var pawns = PAWNS.remove(id);
        if (pawns != null) pawns.forEach(ExpandedMechanics::releasePawn);
        var iterator = ATTENTION.values().iterator();
        while (iterator.hasNext()) {
            var attention = iterator.next();
            if (attention.owner().getUUID().equals(id)) {
                iterator.remove();
                restoreAttention(attention);
            }
        }
    }

    /**
     * Drops a pending plan and any running channel. Feedback is sent only when a channel existed;
     * nothing here refunds cost or cooldown.
     */
    static void cancel(ServerPlayer p) {
        PREPARED.remove(p.getUUID());
        Channel c = CHANNELS.remove(p.getUUID());
        if (c != null) {
            SkillFeedback.cancel(p, c.plan().d().id(), "Preparo cancelado.");
            ExpansionPowers.say(p, "Preparo interrompido; custo e recarga permanecem. Efeitos já concluídos continuam até expirar.");
        }
    }

    /**
     * Returns null when the skill may start, otherwise a player message or a translation key. The
     * previous plan is removed first, so a failed call leaves nothing prepared. Each mechanic
     * checks its own target, block or destination, and the values found are stored in the Plan
     * that execute reads.
     */
    static String prepare(ServerPlayer p, PowerDefinitions.Definition d) {
        PREPARED.remove(p.getUUID());
        if (!ExpansionPowers.canAct(p) || !ExpansionPowers.acquired(p, d.id())) return "Poder indisponível neste local ou personagem.";
        if (!ExpansionPowers.materialsPresent(p, d)) return "Faltam os materiais indicados na habilidade.";
        LivingEntity target = null;
        BlockPos block = null;
        Vec3 destination = null;
        switch (d.mechanic()) {
            case SURVEY -> {
                // terrain needs a looked-at block, equipment needs a main-hand item, weather needs
                // nothing, and every other survey operation needs at least one creature that
                // surveyTargets accepts.
                if (d.operation().equals("terrain")) {
                    block = ExpansionPowers.lookedBlock(p, d.range());
                    if (block == null) return "lotm.usability.no_block";
                    // The probe ability also needs PracticalReadings.prospect to return something
                    // for the block, so an empty reading is refused before any cost is spent.
                    if (d.id().equals("paragon_8_sonda_de_escavacao")
                            && PracticalReadings.prospect(p, block).isEmpty()) return "lotm.usability.probe_empty";
                } else if (d.operation().equals("equipment")) {
                    if (p.getMainHandItem().isEmpty()) return "lotm.usability.no_item";
                } else if (!d.operation().equals("weather") && surveyTargets(p, d).isEmpty()) {
                    return "lotm.usability.no_subject";
                }
            }
            // These four mechanics share one lookup with the flag set to true; a null result stops
            // preparation with the protected-target message.
            case MARK, DISARM, DRAIN, STEAL_EFFECT -> {
                target = ExpansionPowers.looked(p, d.range(), true);
                if (target == null) return "Mire um hostil comum visível; jogadores, chefes e contatos são protegidos.";
            }
            case MOB_COMMAND -> {
                // The two-companion limit is checked here and again when the channel runs and in
                // addPawn.
                if (d.operation().equals("convert") && companions(p) >= 2) return "lotm.p08.full";
                // Command and release need an existing pawn, but the looked target may be null,
                // which resolve turns into a FOLLOW order.
                if (d.operation().equals("command") || d.operation().equals("release")) {
                    if (PAWNS.getOrDefault(p.getUUID(), List.of()).isEmpty()) return "Não há auxiliar ativo; invoque ou subjugue um primeiro.";
                    target = ExpansionPowers.looked(p, d.range(), true);
                } else {
                    target = ExpansionPowers.looked(p, d.range(), true);
                    // For convert, convertible already rejects bosses, targets over half health
                    // and non-mobs, so its message comes first. The boss and Mob checks below give
                    // the specific messages for the other operations.
                    if (d.operation().equals("convert") && !convertible(p, d, target)) {
                        return "lotm.p08.conversion_target";
                    }
                    if (target != null && SkillTargets.boss(target)) {
                        return "lotm.skills.boss_control";
                    }
                    if (!(target instanceof Mob)) {
                        return "Mire um hostil comum visível.";
                    }
                    if (d.operation().equals("convert") && target.getHealth() > target.getMaxHealth() * 0.5) {
                        return "Enfraqueça o alvo a 50% de vida ou menos antes de subjugá-lo.";
                    }
                }
            }
            // Looks with the flag false and falls back to the caster when nothing is aimed at.
            // Another entity always passes because resolve makes up an effect for it; the caster
            // passes only if it carries a listed positive effect.
            case COPY_EFFECT -> {
                target = ExpansionPowers.looked(p, d.range(), false);
                if (target == null) target = p;
                if (target == p && positive(target) == null) return "lotm.skills.copy_fallback";
            }
            case REPLAY_EFFECT -> {
                // Needs a recorded effect name and an unexpired _until tick. A missing _until
                // reads as 0 and so counts as expired.
                if (p.getPersistentData().getStringOr(COPY, "").isBlank() || p.getPersistentData().getLongOr(COPY + "_until", 0) <= ExpansionPowers.now(p)) {
                    return "Registre antes um efeito positivo visível; o registro dura 120 s e uma reprodução.";
                }
            }
            case REPAIR -> {
                if (!p.getMainHandItem().isDamageableItem() || p.getMainHandItem().getDamageValue() == 0) return "Segure uma ferramenta, arma ou armadura danificada.";
            }
            case HARVEST -> {
                block = ExpansionPowers.lookedBlock(p, d.range());
                // Both the CropBlock pattern and isMaxAge must hold; the short-circuit means crop
                // is only used after the instanceof test succeeds.
                if (block == null || !(p.level().getBlockState(block).getBlock() instanceof CropBlock crop)
                        || !crop.isMaxAge(p.level().getBlockState(block))) {
                    return "Mire uma plantação vanilla madura; o crescimento precisa ser real.";
                }
            }
            case COLLECT -> {
                if (collectible(p, d).isEmpty()) return "Não há itens soltos, visíveis e autorizados dentro do raio de " + (int) d.radius() + " blocos.";
            }
            // Locking accepts only doors, fence gates and trapdoors; the plain use operation also
            // accepts levers and buttons. Both halves of a door must be loaded, permitted and
            // still the same block.
            case BLOCK_USE -> {
                block = ExpansionPowers.lookedBlock(p, d.range());
                if (block == null) return "Mire uma porta, portão, alçapão, alavanca ou botão.";
                var state = p.level().getBlockState(block);
                if (!usableBlock(state, d.operation().equals("lock"))) return d.operation().equals("lock")
                        ? "O selo exige uma porta, portão ou alçapão."
                        : "A habilidade opera portas, portões, alçapões, alavancas e botões; não sensores ou máquinas.";
                if (state.getBlock() instanceof DoorBlock && !doorAllowed(p, block, state)) {
                    return "As duas metades da porta precisam estar carregadas e autorizadas.";
                }
            }
            case TRAP -> {
                block = ExpansionPowers.lookedBlock(p, d.range());
                if (block == null) return "Mire chão sólido e visível para armar a marca.";
                // Trap point is the bottom centre of the block above the aimed one, lifted 0.05.
                // Aiming at (10, 64, -3) gives (10.5, 65.05, -2.5).
                destination = Vec3.atBottomCenterOf(block.above()).add(0, 0.05, 0);
                // Needs a full collision block underneath and a loaded, permitted, collision-free
                // space above; resolve checks the same conditions again.
                if (!p.level().getBlockState(block).isCollisionShapeFullBlock(p.level(), block)
                        || !p.level().hasChunkAt(block.above()) || !WorldService.mayUse(p, block.above())
                        || !p.level().getBlockState(block.above()).getCollisionShape(p.level(), block.above()).isEmpty()) {
                    return "A armadilha precisa de apoio sólido e espaço livre e autorizado sobre o bloco.";
                }
            }
            case PHASE -> {
                destination = phaseDestination(p, d);
                if (destination == null) return "Mire horizontalmente uma parede comum de até dois blocos; a saída precisa estar livre e apoiada. Containers, obsidiana e bedrock impedem a passagem.";
            }
            // The anchor is stored per pathway in the player's persistent data, and its value is
            // the dimension identifier. If it has expired or belongs to another dimension, the
            // main key is removed, so the next use places a new anchor instead of travelling.
            case MOVE_ANCHOR -> {
                String prefix = anchorKey(d);
                CompoundTag anchorTag = p.getPersistentData();
                boolean plannedAnchor = !anchorTag.getStringOr(prefix, "").isBlank();
                if (plannedAnchor && (anchorTag.getLongOr(prefix + "_until", 0) <= ExpansionPowers.now(p)
                        || !anchorTag.getStringOr(prefix, "").equals(p.level().dimension().identifier().toString()))) {
                    anchorTag.remove(prefix);
                    plannedAnchor = false;
                }
                // A null destination tells resolve to place an anchor; the return operation, or an
                // anchor that still stands, makes it a trip. A placed anchor must still be in
                // range, reachable and free, or preparation fails.
                if (d.operation().equals("return") || plannedAnchor) {
                    destination = readAnchor(p, prefix, d.range());
                    if (destination == null) return "Marque antes um ponto nesta dimensão: ele dura 120 s, exige área carregada, saída livre e distância de até " + (int) d.range() + " blocos.";
                }
            }
            case SUMMON, DECOY -> {
                // Counts only pawns that are alive, not removed and unexpired, so dead or expired
                // companions still in the list do not block a new summon.
                long active = PAWNS.getOrDefault(p.getUUID(), List.of()).stream()
                        .filter(pawn -> pawn.mob().isAlive() && !pawn.mob().isRemoved() && pawn.until() > ExpansionPowers.now(p))
                        .count();
                if (active >= 2) return "Limite de dois auxiliares atingido; libere um antes de gastar espiritualidade em outra invocação.";
                if (!summonSpace(p, d)) return "Abra espaço livre, carregado e autorizado dois blocos à sua frente para a projeção.";
            }
            case FOCUS_ITEM -> {
                // Fortune charges are kept between 0 and 3: releasing needs at least one and
                // gaining needs fewer than three.
                if (d.operation().equals("fortune_release") && p.getPersistentData().getIntOr("lotm_fortune", 0) <= 0) {
                    return "Acumule ao menos uma carga de fortuna antes de liberá-la.";
                }
                if (d.operation().equals("fortune") && p.getPersistentData().getIntOr("lotm_fortune", 0) >= 3) {
                    return "Fortuna completa: 3/3 cargas. Libere a reserva antes de acumular outra.";
                }
                // Purge needs at least one active effect whose type is not beneficial.
                if (d.operation().equals("purge")
                        && p.getActiveEffects().stream().noneMatch(effect -> !effect.getEffect().value().isBeneficial())) {
                    return "Você não tem efeitos negativos para purificar.";
                }
                if (d.operation().equals("swap") && p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty()) {
                    return "Segure um objeto em uma das mãos.";
                }
            }
            default -> { }
        }
        // Records the target's UUID and health, the aimed block, the computed destination, the
        // player's position and dimension, the current epoch and tick, the last-hurt timestamp and
        // a copy of the held item.
        PREPARED.put(p.getUUID(), new Plan(d, target == null ? null : target.getUUID(), block,
                destination, p.position(), p.level().dimension(), PlayerService.state(p).epoch(),
                ExpansionPowers.now(p), p.getLastHurtByMobTimestamp(), p.getMainHandItem().copy(),
                target == null ? 0.0f : target.getHealth()));
        return null;
    }

    /**
     * Returns the target UUID only if the pending plan belongs to the given ability id; otherwise
     * returns null.
     */
    static UUID preparedTarget(ServerPlayer p, String id) {
        Plan plan = PREPARED.get(p.getUUID());
        return plan != null && plan.d().id().equals(id) ? plan.target() : null;
    }

    /**
     * Consumes the pending plan. It starts a channel only if the id matches and the plan was made
     * in this same tick, and otherwise drops it without any message. A plan made at tick 1000 with
     * channelTicks 40 resolves on the first tick where time is at least 1040.
     */
    static void execute(ServerPlayer p, String id) {
        Plan plan = PREPARED.remove(p.getUUID());
        if (plan == null || !plan.d().id().equals(id) || plan.preparedAt() != ExpansionPowers.now(p)) return;
        CHANNELS.put(p.getUUID(), new Channel(plan, ExpansionPowers.now(p) + plan.d().channelTicks()));
        SkillFeedback.begin(p, id, plan.d().channelTicks());
        ExpansionPowers.particles(p, p.getEyePosition(), plan.d(), 7);
    }

    /**
     * Called each tick for a player. It handles the channel first, then marks, stances, fields,
     * pawns, attention, locks and wards, and each of these either expires its entry or keeps it
     * going for this tick.
     */
    static void tick(ServerPlayer p) {
        long time = ExpansionPowers.now(p);
        UUID id = p.getUUID();
        Channel c = CHANNELS.get(id);
        if (c != null) {
            Plan plan = c.plan();
            var d = plan.d();
            LivingEntity target = ExpansionPowers.entity(p, plan.target());
            // The channel survives only while the player can still act and owns the ability, and
            // while the epoch, dimension, last mob hit and required materials all match the
            // snapshot. A single hit from a mob changes the hurt timestamp and breaks it.
            boolean ok = ExpansionPowers.canAct(p) && ExpansionPowers.acquired(p, d.id())
                    && plan.epoch() == PlayerService.state(p).epoch()
                    && plan.dimension().equals(p.level().dimension())
                    && p.getLastHurtByMobTimestamp() == plan.hurt()
                    && ExpansionPowers.materialsPresent(p, d);
            // Conversion also fails if the target healed above its health at preparation or above
            // half its maximum, stopped being hostile, or the player reached two companions. While
            // it holds, a reading visual is sent every 5 ticks.
            if (d.operation().equals("convert")) {
                ok &= target != null
                        && target.getHealth() <= plan.targetHealth()
                        && target.getHealth() <= target.getMaxHealth() * 0.5
                        && ExpansionPowers.hostile(p, target)
                        && companions(p) < 2;
                if (ok && time % 5L == 0L) SkillActions.start(p, d.id(),
                        ActionVisual.Profile.READING, "divination", p.getEyePosition(),
                        target.getEyePosition(), 6);
            }
            // A repair channel needs the same item with the same components in the main hand, so
            // swapping or changing the stack cancels it.
            if (d.mechanic() == PowerDefinitions.Mechanic.REPAIR) ok &= ItemStack.isSameItemSameComponents(plan.held(), p.getMainHandItem());
            // A targeted plan needs a live target within range (compared as squared distances), in
            // sight and at a permitted position; a block plan needs the block to stay visible
            // within range.
            if (plan.target() != null) ok &= target != null && target.isAlive()
                    && p.distanceToSqr(target) <= d.range() * d.range() && p.hasLineOfSight(target)
                    && WorldService.mayUse(p, target.blockPosition());
            if (plan.block() != null) ok &= ExpansionPowers.visibleBlock(p, plan.block(), d.range());
            if (!ok) {
                CHANNELS.remove(id);
                SkillFeedback.cancel(p, d.id(), "Posição, alvo, materiais ou permissão mudaram.");
                ExpansionPowers.say(p, "Preparo interrompido: posição, alvo, materiais ou permissão mudaram; custo e recarga permanecem.");
            } else if (time >= c.until()) {
                CHANNELS.remove(id);
                if (ExpansionPowers.consume(p, d)) resolve(p, plan, target);
            }
        }

        Mark mark = MARKS.get(id);
        if (mark != null) {
            LivingEntity target = ExpansionPowers.entity(p, mark.target());
            // The mark ends on expiry, an epoch change, or when the target dies, leaves range or
            // sight, or stands where the player may not act. Otherwise particles are sent every 10
            // ticks.
            if (mark.until() <= time || mark.epoch() != PlayerService.state(p).epoch()
                    || target == null || !target.isAlive()
                    || p.distanceToSqr(target) > mark.d().range() * mark.d().range()
                    || !p.hasLineOfSight(target) || !WorldService.mayUse(p, target.blockPosition())) MARKS.remove(id);
            else if (time % 10L == 0L) ExpansionPowers.particles(p, target.getEyePosition(), mark.d(), 4);
        }
        Stance stance = STANCES.get(id);
        // Only expiry and epoch are checked here; the stance is used up in beforeDamage.
        if (stance != null && (stance.until() <= time || stance.epoch() != PlayerService.state(p).epoch())) STANCES.remove(id);
        tickField(p, time);
        tickPawns(p, time);
        tickAttention(p, time);
        Lock lock = LOCKS.get(id);
        if (lock != null) {
            // The lock is dropped on expiry, an epoch or dimension change, lost permission, an
            // unloaded chunk, or a changed block type. Otherwise any OPEN state found is forced
            // back to closed on every tick.
            if (lock.until() <= time || lock.epoch() != PlayerService.state(p).epoch()
                    || !lock.dimension().equals(p.level().dimension())
                    || !WorldService.mayUse(p, lock.at()) || !p.level().hasChunkAt(lock.at())
                    || p.level().getBlockState(lock.at()).getBlock() != lock.original()) LOCKS.remove(id);
            else {
                var open = p.level().getBlockState(lock.at());
                if (open.hasProperty(BlockStateProperties.OPEN) && open.getValue(BlockStateProperties.OPEN)) {
                    setOpen(p, lock.at(), open, false);
                }
            }
        }
        Reflection reflection = REFLECTIONS.get(id);
        if (reflection != null) {
            // The ward ends on expiry or an epoch or dimension change, and its visual is ended
            // with it. While active it refreshes the visual every 4 ticks with the remaining
            // ticks, capped at 6.
            if (reflection.until() <= time || reflection.epoch() != PlayerService.state(p).epoch()
                    || !reflection.dimension().equals(p.level().dimension())) {
                REFLECTIONS.remove(id);
                SkillActions.end(p, reflection.visual());
            } else {
                Vec3 center = p.position().add(0.0, 1.0, 0.0);
                if (time % 4L == 0L) SkillActions.update(p, reflection.visual(), "ward", center, center,
                        (int) Math.min(6L, reflection.until() - time));
                // Searches a box inflated by radius for projectiles whose owner is a hostile Mob,
                // that are visible and at a permitted position. At most targetCap of them are
                // discarded per tick and each reports its interception point.
                for (Projectile shot : p.level().getEntitiesOfClass(Projectile.class,
                        p.getBoundingBox().inflate(reflection.d().radius()),
                        e -> e.getOwner() instanceof Mob owner && (ExpansionPowers.hostile(p, owner)
                                && ExpansionPowers.visible(p, e.position()) && WorldService.mayUse(p, e.blockPosition()))).stream()
                        .limit(reflection.d().targetCap()).toList()) {
                    Vec3 intercepted = shot.position();
                    shot.discard();
                    SkillFeedback.effect(p, reflection.d().id(), intercepted, "lotm.action.projectile_blocked");
                }
            }
        }
    }

    /**
     * Applies a finished channel. Cases that break fall through to the closing particles; cases
     * that return early (conversion over half health, an unusable block, an invalid trap site)
     * skip them. A mechanic with no case throws IllegalStateException.
     */
    private static void resolve(ServerPlayer p, Plan plan, LivingEntity target) {
        var d = plan.d();
        long time = ExpansionPowers.now(p);
        UUID id = p.getUUID();
        SkillFeedback.resolved(p, d.id());
        switch (d.mechanic()) {
            case SURVEY -> {
                // Uses the local survey only when PracticalReadings.survey returns false.
                if (!PracticalReadings.survey(p, d, plan.block(), plan.held())) survey(p, d, plan.block(), plan.held());
            }
            // The mark is stored only if the target is still present and hostile at resolution;
            // its expiry is durationTicks from now.
            case MARK -> {
                if (target != null && ExpansionPowers.hostile(p, target)) {
                    ExpansionPowers.effects(p, target, d);
                    CombatOpportunities.observed(p, d.id(), target);
                    MARKS.put(id, new Mark(d, target.getUUID(), time + d.durationTicks(), plan.epoch()));
                    ExpansionPowers.say(p, target.getName().getString() + ": " + (int) Math.ceil(p.distanceTo(target))
                            + " blocos; " + target.getHealth() + "/" + target.getMaxHealth() + " HP. O rastro termina ao perder a visão.");
                    ExpansionPowers.bridge.usefulResult(p, d.id(), target.getUUID(), 1.0, "observed_variant");
                }
            }
            case DISARM -> {
                // The two checks exclude each other, since the first does not change the main
                // hand. An unarmed mob gets Weakness for 100 ticks and Slowness for 40; an armed
                // mob loses a copy of its held item, which give moves to the player.
                if (target instanceof Mob mob && ExpansionPowers.hostile(p, mob) && mob.getMainHandItem().isEmpty()) {
                    mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
                    mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0));
                    SkillFeedback.effect(p, d.id(), mob.position(), "lotm.skills.unarmed_disarm");
                }
                if (target instanceof Mob mob && ExpansionPowers.hostile(p, mob) && !mob.getMainHandItem().isEmpty()) {
                    ItemStack taken = mob.getMainHandItem().copy();
                    mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    give(p, taken);
                    ExpansionPowers.effects(p, mob, d);
                    ExpansionPowers.bridge.usefulResult(p, d.id(), mob.getUUID(), 1.0, "equipment_transferred");
                    ExpansionPowers.say(p, "Objeto transferido uma vez: " + taken.getHoverName().getString() + ".");
                }
            }
            case DRAIN -> {
                if (target != null && ExpansionPowers.hostile(p, target)) {
                    // Healing is the smaller of the scaled heal and the health actually removed. A
                    // target at 20 that drops to 14 after impact yields 6; with a scaled heal of 4
                    // the player heals 4. No heal is given when no health was lost.
                    float before = target.getHealth();
                    ExpansionPowers.impact(p, target, d, d.damage());
                    double restored = before - target.getHealth();
                    if (restored > 0) ExpansionPowers.heal(p, p, d, Math.min(PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal()), restored));
                }
            }
            case STEAL_EFFECT -> {
                if (target != null && ExpansionPowers.hostile(p, target)) {
                    // steal_attack records Strength as a replayable copy for 2400 ticks and grants
                    // Strength for 160 ticks; break leaves the switch, so the transfer path below
                    // does not run.
                    if (d.operation().equals("steal_attack")) {
                        ExpansionPowers.effects(p, target, d);
                        p.getPersistentData().putString(COPY, "strength");
                        p.getPersistentData().putLong(COPY + "_until", time + 2400L);
                        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 160));
                        ExpansionPowers.say(p, "Ataque enfraquecido por 8 s; você recebeu Força I e registrou uma reprodução.");
                        break;
                    }
                    // Moves the first listed positive effect from the target to the player, with
                    // duration capped at 200 ticks and amplifier at 1: Speed III for 600 ticks
                    // becomes Speed II for 200 ticks. Without one, the target gets Weakness and
                    // the player Strength, each for 100 ticks.
                    MobEffectInstance found = positive(target);
                    if (found == null) {
                        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, 0));
                        p.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 100, 0));
                        SkillFeedback.effect(p, d.id(), target.position(), "lotm.skills.vigor_stolen");
                    }
                    if (found != null) {
                        target.removeEffect(found.getEffect());
                        p.addEffect(new MobEffectInstance(found.getEffect(), Math.min(200, found.getDuration()), Math.min(1, found.getAmplifier())));
                        remember(p, found);
                        ExpansionPowers.bridge.usefulResult(p, d.id(), target.getUUID(), 1.0, "effect_transferred");
                    }
                }
            }
            case MOB_COMMAND -> {
                // Release frees every pawn of the player, projections and converted mobs alike.
                if (d.operation().equals("release")) {
                    var released = PAWNS.remove(id);
                    if (released != null) released.forEach(ExpandedMechanics::releasePawn);
                    ExpansionPowers.say(p, "Todos os auxiliares foram libertados.");
                    break;
                }
                if (d.operation().equals("command")) {
                    // Each pawn is replaced with a copy that attacks the looked target, or follows
                    // when none was aimed at. Its vanilla target is cleared so tickPawns chooses
                    // again.
                    var pawns = PAWNS.get(id);
                    if (pawns != null) for (int i = 0; i < pawns.size(); i++) {
                        var pawn = pawns.get(i);
                        pawns.set(i, pawn.command(target == null ? null : target.getUUID(),
                                target == null ? Order.FOLLOW : Order.ATTACK));
                        pawn.mob().setTarget(null);
                    }
                    ExpansionPowers.say(p, target == null
                            ? "Auxiliares: seguir e defender; atacarão apenas ameaças contra você ou seus auxiliares."
                            : "Auxiliares: priorizar " + target.getName().getString() + " enquanto estiver visível e ao alcance.");
                } else if (target instanceof Mob mob && ExpansionPowers.hostile(p, mob)) {
                    if (d.operation().equals("convert")) {
                        // Returns without particles if the mob healed past half health; otherwise
                        // it converts only while convertible holds and the player has fewer than
                        // two companions.
                        if (mob.getHealth() > mob.getMaxHealth() * 0.5) return;
                        if (convertible(p, d, mob)
                                && companions(p) < 2) {
                            addPawn(p, d, mob, false);
                        }
                    } else if (d.operation().equals("taunt")) {
                        directAttention(p, d, mob, p);
                        ExpansionPowers.effects(p, mob, d);
                    } else {
                        List<Mob> hostiles = p.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(8.0),
                                e -> e != mob && ExpansionPowers.hostile(p, e)
                                        && mob.distanceToSqr(e) <= 64.0 && mob.hasLineOfSight(e)
                                        && ExpansionPowers.lineAllowed(p, mob.getEyePosition(), e.getEyePosition()));
                        hostiles.sort(java.util.Comparator.comparingDouble(mob::distanceToSqr));
                        directAttention(p, d, mob, hostiles.isEmpty() ? null : hostiles.getFirst());
                        ExpansionPowers.effects(p, mob, d);
                    }
                }
            }
            case COPY_EFFECT -> {
                // With no positive effect on another entity, an effect is made up for 160 ticks:
                // Resistance if the entity has armour, else Strength for an Enemy, else Speed. The
                // caster with no positive effect records nothing.
                MobEffectInstance effect = target == null ? null : positive(target);
                if (effect == null && target != null && target != p) {
                    effect = new MobEffectInstance(target.getArmorValue() > 0
                            ? MobEffects.RESISTANCE : target instanceof Enemy ? MobEffects.STRENGTH : MobEffects.SPEED, 160, 0);
                }
                if (effect != null) {
                    remember(p, effect);
                    ExpansionPowers.say(p, "Registrado: " + effectLabel(effect) + ". Uma reprodução disponível por 120 s.");
                }
            }
            case REPLAY_EFFECT -> {
                // Replays the recorded effect at amplifier 0 for 160 ticks, whatever its original
                // strength, then removes the name key. The _until key stays, but a blank name
                // fails the check.
                String copied = p.getPersistentData().getStringOr(COPY, "");
                if (!copied.isBlank() && p.getPersistentData().getLongOr(COPY + "_until", 0) > time) {
                    var effect = ExpansionPowers.effect(copied);
                    p.addEffect(new MobEffectInstance(effect, 160, 0));
                    p.getPersistentData().remove(COPY);
                    ExpansionPowers.say(p, "Registro reproduzido por 8 s e consumido.");
                }
            }
            case REPAIR -> {
                ItemStack held = p.getMainHandItem();
                if (held.isDamageableItem()) {
                    // Restores the smaller of the current damage and the scaled heal, truncated to
                    // int. Damage 50 with heal 20.7 restores 20 and leaves 30.
                    int restore = Math.min(held.getDamageValue(), (int) PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal()));
                    held.setDamageValue(held.getDamageValue() - restore);
                    ExpansionPowers.say(p, "Durabilidade restaurada: " + restore + ".");
                }
            }
            case HARVEST -> {
                BlockPos block = plan.block();
                var state = p.level().getBlockState(block);
                // The crop is checked again because it may have changed during the channel. The
                // posted BreakBlockEvent lets other listeners cancel the harvest before the block
                // is destroyed with drops.
                if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
                    BreakBlockEvent event = new BreakBlockEvent(p.level(), block, state, p);
                    NeoForge.EVENT_BUS.post(event);
                    if (!event.isCanceled() && WorldService.mayUse(p, block)) p.level().destroyBlock(block, true, p);
                }
            }
            case COLLECT -> {
                int moved = 0;
                // Each item is moved onto the player and touched, so vanilla pickup rules (pickup
                // delay, free inventory space) decide what is taken. Whatever remains is moved
                // back. A stack counts as moved if it vanished or shrank.
                for (ItemEntity item : collectible(p, d)) {
                    int count = item.getItem().getCount();
                    Vec3 original = item.position();
                    item.setPos(p.position());
                    item.playerTouch(p);
                    if (item.isAlive()) item.setPos(original);
                    if (!item.isAlive() || item.getItem().getCount() < count) moved++;
                }
                ExpansionPowers.say(p, "Pilhas recolhidas com as regras normais de coleta: " + moved + ".");
            }
            // The block is checked again at resolution. An openable block is toggled, except under
            // lock, which always closes it and records a Lock for durationTicks. A lever is pulled
            // and a button is pressed.
            case BLOCK_USE -> {
                BlockPos block = plan.block();
                var state = p.level().getBlockState(block);
                if (!usableBlock(state, d.operation().equals("lock"))) return;
                if (state.hasProperty(BlockStateProperties.OPEN)) {
                    if (state.getBlock() instanceof DoorBlock && !doorAllowed(p, block, state)) return;
                    boolean open = !d.operation().equals("lock") && !state.getValue(BlockStateProperties.OPEN);
                    setOpen(p, block, state, open);
                    if (d.operation().equals("lock")) LOCKS.put(id, new Lock(d, block, state.getBlock(), time + d.durationTicks(), p.level().dimension(), plan.epoch()));
                    ExpansionPowers.say(p, d.operation().equals("lock")
                            ? "Abertura selada por " + d.durationTicks() / 20.0 + " s."
                            : open ? "Passagem aberta." : "Passagem fechada.");
                } else if (state.getBlock() instanceof LeverBlock lever) lever.pull(state, p.level(), block, p);
                else if (state.getBlock() instanceof ButtonBlock button) button.press(state, p.level(), block, p);
            }
            case TRAP -> {
                // Support, space and permission are checked again; the trap's first pulse may fire
                // on the next tick because next equals the current tick.
                if (!p.level().getBlockState(plan.block()).isCollisionShapeFullBlock(p.level(), plan.block())
                        || !p.level().getBlockState(plan.block().above()).getCollisionShape(p.level(), plan.block().above()).isEmpty()
                        || !WorldService.mayUse(p, plan.block().above())) return;
                FIELDS.put(id, new Field(d, plan.destination(), time + d.durationTicks(), time, plan.epoch(), true, p.level().dimension()));
                SkillFeedback.success(p, d.id(), plan.destination());
            }
            case PHASE -> {
                // The exit is recomputed and must lie within 0.5 blocks (0.25 squared) of the
                // planned one, so a changed wall or exit cancels the move.
                Vec3 exit = phaseDestination(p, d);
                if (exit != null && exit.distanceToSqr(plan.destination()) < 0.25 && PowerMovement.move(p, exit)) {
                    ExpansionPowers.particles(p, exit, d, 15);
                    SkillFeedback.success(p, d.id(), exit);
                }
            }
            case MOVE_ANCHOR -> {
                // With no destination the anchor is written for 2400 ticks (120 s); otherwise the
                // player moves to it only if the point is still free and the current block is
                // permitted, and the anchor key is removed.
                String prefix = anchorKey(d);
                if (plan.destination() == null) {
                    p.getPersistentData().putString(prefix, p.level().dimension().identifier().toString());
                    p.getPersistentData().putDouble(prefix + "_x", p.getX());
                    p.getPersistentData().putDouble(prefix + "_y", p.getY());
                    p.getPersistentData().putDouble(prefix + "_z", p.getZ());
                    p.getPersistentData().putLong(prefix + "_until", time + 2400);
                    ExpansionPowers.say(p, "Ponto marcado por 120 s; ative novamente para voltar, a até " + (int) d.range() + " blocos.");
                } else if (ExpansionPowers.safePoint(p, plan.destination())
                        && WorldService.mayUse(p, p.blockPosition())) {
                    PowerMovement.move(p, plan.destination());
                    p.getPersistentData().remove(prefix);
                }
            }
            case SUMMON -> summon(p, d, false);
            case DECOY -> {
                summon(p, d, true);
                if (d.operation().equals("disguise")) {
                    ExpansionPowers.effects(p, p, d);
                }
            }
            case FOCUS_ITEM -> focus(p, d);
            // The stance lasts durationTicks but is spent on the first qualifying melee hit, as
            // beforeDamage removes it.
            case BATTLE_STANCE -> {
                STANCES.put(id, new Stance(d, time + d.durationTicks(), plan.epoch()));
                ExpansionPowers.say(p, "Postura preparada por " + d.durationTicks() / 20.0
                        + " s; apenas um golpe físico real recebe o benefício.");
                SkillFeedback.success(p, d.id(), p.position());
            }
            // The caster is always first in the recipient list, followed by up to targetCap
            // nearest friendly entities.
            case GROUP_EFFECT -> {
                for (LivingEntity ally : groupRecipients(p, d)) {
                    ExpansionPowers.effects(p, ally, d);
                }
                SkillFeedback.success(p, d.id(), p.position());
            }
            // The zone is centred on the player's position at resolution, which may differ from
            // the position at preparation.
            case ZONE -> {
                FIELDS.put(id, new Field(d, p.position(), time + d.durationTicks(), time, plan.epoch(), false, p.level().dimension()));
                SkillFeedback.success(p, d.id(), p.position());
            }
            case REPEL_SHOTS -> {
                // A new ward replaces the previous one and ends its visual first, so two ward
                // visuals never remain for one player.
                Reflection previous = REFLECTIONS.remove(id);
                if (previous != null) SkillActions.end(p, previous.visual());
                Vec3 mark = p.position().add(0.0, 1.0, 0.0);
                long action = SkillActions.start(p, d.id(), ActionVisual.Profile.WARD,
                        "ward", mark, mark, 6);
                REFLECTIONS.put(id, new Reflection(d, time + d.durationTicks(), plan.epoch(), p.level().dimension(), action));
                SkillFeedback.success(p, d.id(), p.position());
            }
            default -> throw new IllegalStateException("No explicit new adapter for " + d.id());
        }
        ExpansionPowers.particles(p, p.getEyePosition(), d, 5);
    }

    /**
     * Sends one text reading for the operation. weather, terrain and equipment each return early;
     * every other operation lists visible creatures.
     */
    private static void survey(ServerPlayer p, PowerDefinitions.Definition d, BlockPos observed, ItemStack held) {
        if (d.operation().equals("weather")) {
            // Time of day is the overworld clock mod 24000 and the moon phase is the day count mod
            // 8: a clock of 50000 gives time 2000 and phase 2.
            ExpansionPowers.say(p, "Dimensão: " + p.level().dimension().identifier() + "; chuva="
                    + p.level().isRaining() + "; trovoada=" + p.level().isThundering()
                    + "; hora=" + Math.floorMod(p.level().getOverworldClockTime(), 24000)
                    + "; fase lunar=" + Math.floorMod(p.level().getOverworldClockTime() / 24000L, 8) + ".");
            return;
        }
        if (d.operation().equals("terrain")) {
            BlockPos block = observed;
            if (block == null) {
                ExpansionPowers.say(p, "Nenhum bloco visível no alcance.");
                return;
            }
            var state = p.level().getBlockState(block);
            ExpansionPowers.say(p, BuiltInRegistries.BLOCK.getKey(state.getBlock()) + "; luz "
                    + p.level().getMaxLocalRawBrightness(block) + "; dureza "
                    + state.getDestroySpeed(p.level(), block) + "; posição " + block.toShortString() + ".");
            ExpansionPowers.particles(p, Vec3.atCenterOf(block), d, 10);
            ExpansionPowers.bridge.usefulResult(p, d.id(), null, 1.0, "observed_variant");
            return;
        }
        if (d.operation().equals("equipment")) {
            // Remaining durability is maximum minus damage, floored at 0.
            ExpansionPowers.say(p, held.isEmpty() ? "Mão principal vazia."
                    : held.getHoverName().getString() + "; quantidade " + held.getCount()
                    + "; durabilidade " + Math.max(0, held.getMaxDamage() - held.getDamageValue())
                    + "/" + held.getMaxDamage() + "; identificador " + BuiltInRegistries.ITEM.getKey(held.getItem()) + ".");
            return;
        }
        // Reports at most targetCap creatures, nearest first; only the nearest, matched by
        // identity, is passed to CombatOpportunities.observed.
        List<LivingEntity> seen = surveyTargets(p, d);
        for (LivingEntity e : seen.stream().limit(d.targetCap()).toList()) {
            if (e == seen.getFirst()) CombatOpportunities.observed(p, d.id(), e);
            String text = e.getName().getString() + ": " + (int) Math.ceil(p.distanceTo(e))
                    + " blocos; " + (ExpansionPowers.undead(e) ? "morto-vivo" : ExpansionPowers.spiritual(e) ? "espírito" : "vivo")
                    + "; " + e.getHealth() + "/" + e.getMaxHealth() + " HP";
            if (d.operation().equals("behavior")) text += "; alvo=" + (e instanceof Mob mob && mob.getTarget() != null
                    ? mob.getTarget().getName().getString() : "nenhum") + "; mão="
                    + e.getMainHandItem().getHoverName().getString();
            if (d.operation().equals("aura")) text += "; efeitos=" + e.getActiveEffects().stream()
                    .map(ExpandedMechanics::effectLabel).toList();
            ExpansionPowers.say(p, text + ".");
            ExpansionPowers.particles(p, e.getEyePosition(), d, 5);
            ExpansionPowers.bridge.usefulResult(p, d.id(), e.getUUID(), 1.0, "observed_variant");
        }
        // The empty message depends only on the full list, so it does not appear when creatures
        // were found but targetCap is zero.
        if (seen.isEmpty()) ExpansionPowers.say(p, "Nenhuma criatura realmente visível a até " + (int) d.range() + " blocos.");
    }

    /**
     * Keeps living non-player entities within range that are in sight, at permitted positions and
     * along an allowed line from the eyes. The box search is narrowed to a sphere by squared
     * distance and the list is sorted nearest first.
     */
    private static List<LivingEntity> surveyTargets(ServerPlayer p, PowerDefinitions.Definition d) {
        var seen = p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(d.range()),
                e -> e != p && e.isAlive() && !(e instanceof Player) && p.distanceToSqr(e) <= d.range() * d.range()
                        && p.hasLineOfSight(e) && WorldService.mayUse(p, e.blockPosition())
                        && ExpansionPowers.lineAllowed(p, p.getEyePosition(), e.getEyePosition()));
        seen.sort(java.util.Comparator.comparingDouble(p::distanceToSqr));
        return seen;
    }

    /**
     * Returns at most targetCap plus one entities: the caster first, then the nearest friendly
     * entities within radius that are in sight and permitted.
     */
    static List<LivingEntity> groupRecipients(ServerPlayer p, PowerDefinitions.Definition d) {
        List<LivingEntity> nearby = p.level().getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(d.radius()),
                e -> e != p && ExpansionPowers.friendly(p, e)
                        && p.distanceToSqr(e) <= d.radius() * d.radius()
                        && p.hasLineOfSight(e) && WorldService.mayUse(p, e.blockPosition())
                        && ExpansionPowers.lineAllowed(p, p.getEyePosition(), e.getEyePosition()));
        nearby.sort(java.util.Comparator.comparingDouble(p::distanceToSqr));
        List<LivingEntity> result = new ArrayList<>();
        result.add(p);
        result.addAll(nearby.stream().limit(d.targetCap()).toList());
        return result;
    }

    /**
     * Keeps live item entities within radius that are visible, reachable and permitted, nearest
     * first, capped at targetCap.
     */
    private static List<ItemEntity> collectible(ServerPlayer p, PowerDefinitions.Definition d) {
        var items = p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(d.radius()),
                e -> e.isAlive() && p.distanceToSqr(e) <= d.radius() * d.radius()
                        && ExpansionPowers.visible(p, e.position())
                        && ExpansionPowers.lineAllowed(p, p.getEyePosition(), e.position())
                        && WorldService.mayUse(p, e.blockPosition()));
        items.sort(java.util.Comparator.comparingDouble(p::distanceToSqr));
        return items.stream().limit(d.targetCap()).toList();
    }

    /**
     * Replaces any existing entry for this mob but keeps its stored previous target, so repeated
     * redirections still restore the mob's original target. With no earlier entry, the mob's
     * current target is recorded. Navigation is stopped before retargeting.
     */
    private static void directAttention(ServerPlayer p, PowerDefinitions.Definition d, Mob target,
                                        LivingEntity assigned) {
        Attention previous = ATTENTION.remove(target.getUUID());
        UUID previousId = previous == null
                ? target.getTarget() == null ? null : target.getTarget().getUUID()
                : previous.previous();
        var value = new Attention(p, d, target, assigned == null ? null : assigned.getUUID(),
                previousId, ExpansionPowers.now(p) + d.durationTicks(), PlayerService.state(p).epoch());
        ATTENTION.put(target.getUUID(), value);
        target.getNavigation().stop();
        target.setTarget(assigned);
        SkillFeedback.success(p, d.id(), target.position());
        ExpansionPowers.say(p, assigned == null
                ? "Atenção interrompida por " + d.durationTicks() / 20.0 + " s."
                : "Alvo redirecionado para " + assigned.getName().getString() + " por "
                + d.durationTicks() / 20.0 + " s.");
    }

    /**
     * Handles only entries whose owner is this exact player object. An entry stays valid while
     * unexpired, in the same epoch and level, hostile, within range, in sight and permitted; a
     * named assignee must also be alive, visible to the mob and either the owner or hostile. A
     * valid entry reapplies its target each tick, and an invalid one is removed and restored.
     */
    private static void tickAttention(ServerPlayer player, long now) {
        var iterator = ATTENTION.values().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.owner() != player) continue;
            Mob target = entry.mob();
            LivingEntity assigned = ExpansionPowers.entity(player, entry.assigned());
            boolean valid = entry.until() > now && entry.epoch() == PlayerService.state(player).epoch()
                    && target.level() == player.level() && ExpansionPowers.hostile(player, target)
                    && player.distanceToSqr(target) <= entry.d().range() * entry.d().range()
                    && player.hasLineOfSight(target) && WorldService.mayUse(player, target.blockPosition());
            if (entry.assigned() != null) {
                valid &= assigned != null && assigned.isAlive()
                        && (assigned == player || ExpansionPowers.hostile(player, assigned))
                        && target.hasLineOfSight(assigned)
                        && ExpansionPowers.lineAllowed(player, target.getEyePosition(), assigned.getEyePosition());
            }
            if (!valid) {
                iterator.remove();
                restoreAttention(entry);
            } else target.setTarget(assigned);
        }
    }

    /**
     * A dead or removed mob is left alone. Otherwise the mob returns to its previous target only
     * if that target is alive and attackable, and is given no target otherwise.
     */
    private static void restoreAttention(Attention entry) {
        Mob target = entry.mob();
        if (!target.isAlive() || target.isRemoved()) return;
        LivingEntity previous = ExpansionPowers.entity(entry.owner(), entry.previous());
        target.getNavigation().stop();
        target.setTarget(previous != null && previous.isAlive() && target.canAttack(previous) ? previous : null);
    }

    /**
     * The field is dropped on a dimension change, expiry, an epoch change, the player being more
     * than 32 blocks (1024 squared) away, or an unloaded centre chunk. Before next it does
     * nothing.
     */
    private static void tickField(ServerPlayer p, long time) {
        Field field = FIELDS.get(p.getUUID());
        if (field == null) return;
        var d = field.d();
        if (!field.dimension().equals(p.level().dimension()) || field.until() <= time
                || field.epoch() != PlayerService.state(p).epoch()
                || p.position().distanceToSqr(field.at()) > 1024.0
                || !p.level().hasChunkAt(BlockPos.containing(field.at()))) {
            FIELDS.remove(p.getUUID());
            return;
        }
        if (time < field.next()) return;
        // Targets must be alive inside the radius, visible from half a block above the centre and
        // at a permitted position. zone_ally picks friendly entities, every other operation
        // hostile ones. They are sorted nearest the centre first and capped at targetCap.
        var targets = p.level().getEntitiesOfClass(LivingEntity.class,
                new net.minecraft.world.phys.AABB(field.at(), field.at()).inflate(d.radius()),
                e -> e.isAlive() && e.position().distanceToSqr(field.at()) <= d.radius() * d.radius()
                        && ExpansionPowers.visibleBetween(p, field.at().add(0.0, 0.5, 0.0), e.getEyePosition())
                        && WorldService.mayUse(p, e.blockPosition())
                        && (d.operation().equals("zone_ally") ? ExpansionPowers.friendly(p, e) : ExpansionPowers.hostile(p, e)));
        targets.sort(java.util.Comparator.comparingDouble(e -> e.position().distanceToSqr(field.at())));
        // Zones spread their damage and healing over the duration in seconds. A 100-tick zone
        // pulses five times, so damage 10 deals 2 per pulse. A trap deals the full 10 on its
        // single hit.
        int duration = Math.max(1, d.durationTicks() / 20);
        for (LivingEntity e : targets.stream().limit(d.targetCap()).toList()) {
            if (d.operation().equals("zone_ally")) {
                ExpansionPowers.effects(p, e, d);
                if (d.heal() > 0) ExpansionPowers.heal(p, e, d, PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal()) / duration);
            } else {
                // The truce zone sets a silence tick 40 ticks ahead on each hostile it touches,
                // and the next pulse renews it.
                if (d.id().equals("justiciar_5_zona_de_tregua")) e.getPersistentData().putLong("lotm_spell_silence_until", p.level().getGameTime() + 40L);
                if (d.damage() > 0) ExpansionPowers.impact(p, e, d, field.trap() ? d.damage() : d.damage() / duration);
                else ExpansionPowers.effects(p, e, d);
            }
        }
        ExpansionPowers.particles(p, field.at().add(0.0, 0.2, 0.0), d, 12);
        // A trap fires once on its first hit; zones pulse every second until they expire.
        if (field.trap() && !targets.isEmpty()) FIELDS.remove(p.getUUID());
        else FIELDS.put(p.getUUID(), new Field(d, field.at(), field.until(), time + 20L, field.epoch(), field.trap(), field.dimension()));
    }

    /**
     * Debug text for a smoke test; it throws unless the system property lotm.smoke is true. It
     * reports the field, channel state and visibility checks for one target.
     */
    static String fieldDebugForSmoke(ServerPlayer player, LivingEntity target) {
        if (!Boolean.getBoolean("lotm.smoke")) throw new IllegalStateException("Fixture only");
        Field field = FIELDS.get(player.getUUID());
        String fieldText = field == null ? "absent" : field.at() + " next=" + field.next() + " until=" + field.until()
                + " distance2=" + target.position().distanceToSqr(field.at())
                + " fieldVisible=" + ExpansionPowers.visibleBetween(player, field.at().add(0, .5, 0), target.getEyePosition());
        return "field=" + fieldText
                + " time=" + ExpansionPowers.now(player) + " channel=" + isChanneling(player.getUUID())
                + " target=" + target.position() + " hp=" + target.getHealth()
                + " slow=" + target.hasEffect(MobEffects.SLOWNESS)
                + " hostile=" + ExpansionPowers.hostile(player, target)
                + " casterVisible=" + ExpansionPowers.visible(player, target.getEyePosition())
                + " pathAllowed=" + ExpansionPowers.lineAllowed(player, player.getEyePosition(), target.getEyePosition());
    }

    /**
     * Spawns a projection mob and binds it as a pawn. Decoys always use the dream_catcher species;
     * other operations choose by operation name, with ancient_wraith as the default. It returns
     * without a message if the species or entity is missing.
     */
    private static void summon(ServerPlayer p, PowerDefinitions.Definition d, boolean decoy) {
        var pawns = PAWNS.computeIfAbsent(p.getUUID(), key -> new ArrayList<>());
        pawns.removeIf(pawn -> !pawn.mob().isAlive());
        if (pawns.size() >= 2) { ExpansionPowers.say(p, "Limite: dois auxiliares; encerre-os antes de invocar outros."); return; }
        String species = decoy ? "dream_catcher" : switch (d.operation()) {
            case "beast" -> "shadow_lizard";
            case "machine" -> "fauna_paragon_5";
            case "plant" -> "fauna_mother_6";
            case "corpse" -> "fauna_chained_6";
            default -> "ancient_wraith";
        };
        var type = ExpansionCreatureContent.SPECIES.get(species);
        if (type == null) return;
        Mob mob = type.get().create(p.level(), EntitySpawnReason.EVENT);
        if (mob == null) return;
        // The spawn point is two blocks ahead along the horizontal part of the view: a look of
        // (0.6, -0.8, 0) becomes (1, 0, 0) and places the mob at x + 2.
        Vec3 where = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
        mob.snapTo(where.x, where.y, where.z, p.getYRot(), 0);
        // The mob is placed before it is added to the world, so a collision or a forbidden
        // position discards it before it ever joins the level.
        if (!p.level().noCollision(mob) || !WorldService.mayUse(p, mob.blockPosition())) { mob.discard(); ExpansionPowers.say(p, "Não há espaço livre para o auxiliar."); return; }
        // The projection tag makes drops, experience and loading from disk treat this mob as
        // temporary.
        mob.entityTags().add("lotm_skill_projection");
        mob.entityTags().add("lotm_summoned");
        mob.getPersistentData().putBoolean("lotm_source_actor", false);
        mob.setCustomName(L10n.component(decoy ? "Reflexo de " + p.getName().getString()
                : "Projeção · " + Catalog.INSTANCE.ability(d.id()).name()));
        mob.setCustomNameVisible(true);
        // The projection spawns with at most 12 health, no AI, no equipment and persistence
        // required; addPawn then installs companion navigation unless it is a decoy.
        mob.setHealth(Math.min(mob.getMaxHealth(), 12.0f));
        mob.setNoAi(true);
        mob.setPersistenceRequired();
        for (EquipmentSlot slot : EquipmentSlot.values()) mob.setItemSlot(slot, ItemStack.EMPTY);
        if (p.level().addFreshEntity(mob)) {
            addPawn(p, d, mob, true);
            SkillFeedback.success(p, d.id(), mob.position());
            // A decoy draws every hostile mob within radius that can see it onto itself as soon as
            // it spawns.
            if (decoy) p.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(d.radius()),
                    e -> ExpansionPowers.hostile(p, e) && e.hasLineOfSight(mob)).forEach(e -> e.setTarget(mob));
        }
    }

    /**
     * Checks the spawn box two blocks ahead, sized by operation: machine is 1.4 wide and 2.7 tall,
     * beast 0.6 by 0.7, and the default 0.6 by 1.95. Every block the box touches must be loaded,
     * permitted, inside the world border and free of fluid, and the box must not collide.
     */
    private static boolean summonSpace(ServerPlayer p, PowerDefinitions.Definition d) {
        double width = d.operation().equals("machine") ? 1.4
                : d.operation().equals("plant") ? 0.7
                : d.operation().equals("spirit") ? 0.4 : 0.6;
        double height = d.operation().equals("machine") ? 2.7
                : d.operation().equals("plant") ? 0.6
                : d.operation().equals("spirit") ? 0.8
                : d.operation().equals("beast") ? 0.7 : 1.95;
        Vec3 at = p.position().add(p.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                at.x - width / 2, at.y, at.z - width / 2,
                at.x + width / 2, at.y + height, at.z + width / 2);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            if (!p.level().hasChunkAt(pos) || !WorldService.mayUse(p, pos)
                    || !p.level().getWorldBorder().isWithinBounds(pos)
                    || !p.level().getFluidState(pos).isEmpty()) return false;
        }
        return p.level().noCollision(p, box);
    }

    /** Returns the nearest of the player's living companions within range, or null. */
    static Mob proxyFor(ServerPlayer player, double range) {
        var pawns = PAWNS.get(player.getUUID());
        if (pawns == null) return null;
        // Distance is compared squared; only mobs in the player's level at a permitted position
        // are considered.
        return pawns.stream().map(Pawn::mob)
                .filter(mob -> mob.isAlive() && mob.level() == player.level()
                        && player.distanceToSqr(mob) <= range * range
                        && WorldService.mayUse(player, mob.blockPosition()))
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * Any redirection on the mob is removed and restored first. A converted mob gets its prior
     * NoAi flag and target written to its persistent data, so restoreControl can undo the
     * conversion even after the mob is loaded again. Above two pawns it returns without binding.
     */
    private static void addPawn(ServerPlayer p, PowerDefinitions.Definition d, Mob mob, boolean projection) {
        Attention attention = ATTENTION.remove(mob.getUUID());
        if (attention != null) restoreAttention(attention);
        var pawns = PAWNS.computeIfAbsent(p.getUUID(), key -> new ArrayList<>());
        if (pawns.size() >= 2) return;
        UUID previous = mob.getTarget() == null ? null : mob.getTarget().getUUID();
        boolean old = mob.isNoAi();
        if (!projection) {
            mob.getPersistentData().putBoolean("lotm_skill_controlled", true);
            mob.getPersistentData().putBoolean("lotm_skill_prior_noai", old);
            mob.getPersistentData().putString("lotm_skill_prior_target", previous == null ? "" : previous.toString());
        }
        mob.setTarget(null);
        mob.entityTags().add("lotm_owned");
        // Decoys have AI turned off and no navigation; every other pawn has companion navigation
        // installed.
        if (d.mechanic() != PowerDefinitions.Mechanic.DECOY) CompanionNavigation.install(mob);
        else mob.setNoAi(true);
        pawns.add(new Pawn(d, mob, projection, old, previous, ExpansionPowers.now(p) + d.durationTicks(),
                PlayerService.state(p).epoch(), p.level().dimension(), null, Order.FOLLOW, mob.position()));
        p.sendSystemMessage(Component.translatable("lotm.p08.bound", d.durationTicks() / 20));
    }

    /**
     * Releases pawns whose owner or mob has died or left the level, that have expired, changed
     * epoch or dimension, lost the ability, gone more than 32 blocks away or stand where the
     * player may not act. Decoys stop there. Each other pawn chooses a target, moves, attacks and
     * taunts on fixed tick intervals.
     */
    private static void tickPawns(ServerPlayer p, long time) {
        List<Pawn> pawns = PAWNS.get(p.getUUID());
        if (pawns == null) return;
        var iterator = pawns.iterator();
        while (iterator.hasNext()) {
            Pawn pawn = iterator.next();
            Mob mob = pawn.mob();
            var d = pawn.d();
            if (!p.isAlive() || !mob.isAlive() || mob.isRemoved() || mob.level() != p.level()
                    || pawn.until() <= time || pawn.epoch() != PlayerService.state(p).epoch()
                    || !pawn.dimension().equals(p.level().dimension())
                    || !ExpansionPowers.acquired(p, d.id())
                    || p.distanceToSqr(mob) > 1024.0
                    || !WorldService.mayUse(p, mob.blockPosition())) {
                releasePawn(pawn); iterator.remove(); continue;
            }
            if (d.mechanic() == PowerDefinitions.Mechanic.DECOY) continue;
            // The engagement radius is 16 for machine, 6 for plant and 12 otherwise; it is also
            // the attack reach for the two stationary types.
            double radius = d.operation().equals("machine") ? 16.0
                    : d.operation().equals("plant") ? 6.0 : 12.0;
            // The ordered target is kept only while pawnTarget still accepts it; otherwise the
            // nearest mob that qualifies is chosen.
            LivingEntity preferred = ExpansionPowers.entity(p, pawn.orderedTarget());
            LivingEntity target = pawnTarget(p, pawn, preferred, radius) ? preferred : null;
            if (target == null) {
                List<LivingEntity> near = p.level().getEntitiesOfClass(LivingEntity.class,
                        mob.getBoundingBox().inflate(radius), e -> pawnTarget(p, pawn, e, radius));
                near.sort(java.util.Comparator.comparingDouble(mob::distanceToSqr));
                target = near.isEmpty() ? null : near.getFirst();
            }
            // The vanilla target is cleared every tick so that navigation and the checks below,
            // not the mob's own AI, choose what to pursue.
            mob.setTarget(null);
            boolean stationary = d.operation().equals("machine") || d.operation().equals("plant");
            // With a target the pawn heads to it; without one it heads to the guard point under
            // GUARD and to the player otherwise. It starts moving only beyond 1.5 blocks of a
            // target (2.25 squared) or 2 blocks of anything else (4), and it sends a new path only
            // every 10 ticks.
            Vec3 destination = target == null ? pawn.order() == Order.GUARD ? pawn.guard() : p.position() : target.position();
            if (!stationary && mob.position().distanceToSqr(destination) >= (target == null ? 4.0 : 2.25)) {
                if (time % 10L == 0L && p.level().hasChunkAt(BlockPos.containing(destination))
                        && WorldService.mayUse(p, BlockPos.containing(destination))
                        && ExpansionPowers.lineAllowed(p, mob.position(), destination)) {
                    mob.getNavigation().moveTo(destination.x, destination.y, destination.z,
                            d.operation().equals("beast") ? 1.25 : 1.0);
                }
            } else mob.getNavigation().stop();
            // If the next position by velocity is not permitted or not loaded, the pawn stops and
            // loses horizontal motion while keeping vertical motion.
            var next = mob.position().add(mob.getDeltaMovement());
            if (!WorldService.mayUse(p, BlockPos.containing(next)) || !p.level().hasChunkAt(BlockPos.containing(next))) {
                mob.getNavigation().stop();
                mob.setDeltaMovement(0.0, mob.getDeltaMovement().y, 0.0);
            }
            if (target != null) mob.getLookControl().setLookAt(target, 30.0f, 30.0f);
            // Pawns that deal no damage pull their target's aggression onto themselves every 20
            // ticks.
            if (d.damage() == 0 && target instanceof Mob enemy && time % 20L == 0L) enemy.setTarget(mob);
            double range = stationary ? radius : 2.5;
            // Damage is dealt every 20 ticks within 2.5 blocks, or within the full radius for
            // stationary pawns, and only if both the pawn and the player can see the target along
            // an allowed line. Plant hits also slow for 20 ticks.
            if (d.damage() > 0 && target != null && time % 20 == 0
                    && mob.distanceToSqr(target) <= range * range
                    && mob.hasLineOfSight(target) && p.hasLineOfSight(target)
                    && ExpansionPowers.lineAllowed(p, mob.getEyePosition(), target.getEyePosition())) {
                ExpansionPowers.impact(p, target, d, d.damage());
                if (d.operation().equals("plant")) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 20, 0));
            }
            if (!pawn.projection() && time % 10L == 0L) SkillActions.start(p, d.id(),
                    ActionVisual.Profile.READING, "divination", p.getEyePosition(), mob.getEyePosition(), 10);
        }
        if (pawns.isEmpty()) PAWNS.remove(p.getUUID());
    }

    /**
     * A target must be hostile, within range, seen by both the pawn and the player and along an
     * allowed line; under GUARD it must also be within 8 blocks of the guard point. After that
     * only the ordered ATTACK target or a mob currently targeting the player or one of the
     * player's pawns qualifies.
     */
    private static boolean pawnTarget(ServerPlayer p, Pawn pawn, LivingEntity target, double range) {
        if (target == null || !ExpansionPowers.hostile(p, target)
                || pawn.mob().distanceToSqr(target) > range * range
                || !pawn.mob().hasLineOfSight(target) || !p.hasLineOfSight(target)
                || !ExpansionPowers.lineAllowed(p, pawn.mob().getEyePosition(), target.getEyePosition())) return false;
        if (pawn.order() == Order.GUARD && target.position().distanceToSqr(pawn.guard()) > 64.0) return false;
        return pawn.order() == Order.ATTACK && target.getUUID().equals(pawn.orderedTarget())
                || target instanceof Mob mob && (mob.getTarget() == p || PAWNS.getOrDefault(p.getUUID(), List.of()).stream()
                .anyMatch(other -> mob.getTarget() == other.mob()));
    }

    /**
     * Navigation is removed in both cases; a projection is discarded, while a converted mob goes
     * through restoreControl.
     */
    private static void releasePawn(Pawn pawn) {
        Mob mob = pawn.mob();
        CompanionNavigation.remove(mob);
        if (pawn.projection()) { if (!mob.isRemoved()) mob.discard(); return; }
        restoreControl(mob);
    }

    /**
     * Returns true when it issued an order or a release. Command and release abilities act on all
     * pawns, and any other ability only on pawns it created. Without sneaking, a looked-at target
     * sets ATTACK; otherwise the order switches between GUARD and FOLLOW, so a second use while
     * all selected pawns guard makes them follow. Sneaking, or the release ability, frees the
     * selected pawns.
     */
    public static boolean secondary(ServerPlayer p, String id) {
        if (!ExpansionPowers.canAct(p) || !ExpansionPowers.acquired(p, id)) return false;
        List<Pawn> pawns = PAWNS.get(p.getUUID());
        if (pawns == null) return false;
        var def = PowerDefinitions.get(id);
        boolean all = def != null && def.mechanic() == PowerDefinitions.Mechanic.MOB_COMMAND
                && java.util.Set.of("command", "release").contains(def.operation());
        if (pawns.stream().noneMatch(pawn -> all || pawn.d().id().equals(id))) return false;
        if (!p.isShiftKeyDown() && !(all && def.operation().equals("release"))) {
            LivingEntity target = ExpansionPowers.looked(p, 24.0, true);
            boolean guarding = pawns.stream().filter(pawn -> all || pawn.d().id().equals(id))
                    .allMatch(pawn -> pawn.order() == Order.GUARD);
            Order order = target != null ? Order.ATTACK : guarding ? Order.FOLLOW : Order.GUARD;
            for (int i = 0; i < pawns.size(); i++) {
                Pawn pawn = pawns.get(i);
                if (all || pawn.d().id().equals(id)) {
                    pawn.mob().getNavigation().stop();
                    pawns.set(i, pawn.command(target == null ? null : target.getUUID(), order));
                }
            }
            p.sendSystemMessage(Component.translatable("lotm.p08.order." + order.name().toLowerCase(java.util.Locale.ROOT)));
        } else {
            pawns.removeIf(pawn -> {
                if (!all && !pawn.d().id().equals(id)) return false;
                releasePawn(pawn);
                return true;
            });
            p.sendSystemMessage(Component.translatable("lotm.p08.released"));
        }
        if (pawns.isEmpty()) PAWNS.remove(p.getUUID());
        return true;
    }

    public static boolean navigates(Mob mob) { return CompanionNavigation.owns(mob); }
    static int companions(ServerPlayer player) {
        return PAWNS.getOrDefault(player.getUUID(), List.of()).size();
    }
    /**
     * Reports the order of the first pawn only, or an empty string with no pawns.
     */
    static String order(ServerPlayer player) {
        var pawns = PAWNS.get(player.getUUID());
        return pawns == null || pawns.isEmpty() ? "" : pawns.getFirst().order().name();
    }

    /**
     * A mob qualifies only if it is hostile, not a boss, at or below half health, neither riding
     * nor ridden, not suppressed and not already controlled. Some abilities also need an undead or
     * spiritual target. No running conversion channel may target it. The caller's own channel has
     * already been removed when resolve checks this, so only other players' channels block it.
     */
    private static boolean convertible(ServerPlayer p, PowerDefinitions.Definition d,
                                       LivingEntity target) {
        if (!(target instanceof Mob mob) || !ExpansionPowers.hostile(p, target)
                || SkillTargets.boss(target) || target.getHealth() > target.getMaxHealth() * 0.5
                || target.isPassenger() || target.isVehicle()
                || SignaturePowers.suppressesMobCombat(mob)
                || ExpansionPowers.controls(target)) return false;
        if (d.id().startsWith("death_") && !ExpansionPowers.undead(target)) return false;
        if (d.id().equals("chained_6_dominar_fantasmas") && !ExpansionPowers.spiritual(target)) return false;
        return CHANNELS.values().stream().noneMatch(channel -> target.getUUID().equals(channel.plan().target())
                && channel.plan().d().operation().equals("convert"));
    }

    /**
     * lock false also allows levers and buttons; lock true allows only the three openable types.
     */
    private static boolean usableBlock(net.minecraft.world.level.block.state.BlockState state, boolean lock) {
        var block = state.getBlock();
        return block instanceof DoorBlock || block instanceof FenceGateBlock
                || block instanceof TrapDoorBlock || !lock && (block instanceof LeverBlock || block instanceof ButtonBlock);
    }

    private static BlockPos doorPartner(BlockPos at, net.minecraft.world.level.block.state.BlockState state) {
        // The upper half's partner is the block below and the lower half's is the block above.
        return state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER ? at.below() : at.above();
    }

    private static boolean doorAllowed(ServerPlayer p, BlockPos at, net.minecraft.world.level.block.state.BlockState state) {
        BlockPos partner = doorPartner(at, state);
        return p.level().hasChunkAt(partner) && WorldService.mayUse(p, partner)
                && p.level().getBlockState(partner).getBlock() == state.getBlock();
    }

    /**
     * Doors go through DoorBlock.setOpen and only when both halves pass doorAllowed. Gates and
     * trapdoors have their OPEN property set directly with flag 3, which updates neighbours and
     * sends the change to clients.
     */
    private static void setOpen(ServerPlayer p, BlockPos at, net.minecraft.world.level.block.state.BlockState state, boolean open) {
        if (state.getBlock() instanceof DoorBlock door) {
            if (doorAllowed(p, at, state)) door.setOpen(p, p.level(), state, at, open);
        } else p.level().setBlock(at, state.setValue(BlockStateProperties.OPEN, open), 3);
    }

    /**
     * Acts only on mobs marked as controlled by addPawn and removes those keys at the end, so a
     * second call does nothing. The previous target string is turned back into a UUID; a malformed
     * string is ignored and the mob keeps no target.
     */
    private static void restoreControl(Mob mob) {
        CompoundTag data = mob.getPersistentData();
        if (!data.getBooleanOr("lotm_skill_controlled", false)) return;
        CompanionNavigation.remove(mob);
        mob.entityTags().remove("lotm_owned");
        mob.setNoAi(data.getBooleanOr("lotm_skill_prior_noai", false));
        mob.setTarget(null);
        String previous = data.getStringOr("lotm_skill_prior_target", "");
        if (!previous.isBlank() && mob.level() instanceof ServerLevel level) {
            try {
                Entity old = level.getEntity(UUID.fromString(previous));
                if (old instanceof LivingEntity living && living.isAlive()) mob.setTarget(living);
            } catch (IllegalArgumentException ignored) { }
        }
        data.remove("lotm_skill_controlled");
        data.remove("lotm_skill_prior_noai");
        data.remove("lotm_skill_prior_target");
    }

    private static void focus(ServerPlayer p, PowerDefinitions.Definition d) {
        // Swaps the two hands; the main-hand stack is kept in a local first so that it is not
        // lost.
        if (d.operation().equals("swap")) {
            ItemStack main = p.getMainHandItem();
            p.setItemInHand(InteractionHand.MAIN_HAND, p.getOffhandItem());
            p.setItemInHand(InteractionHand.OFF_HAND, main);
        } else if (d.operation().startsWith("scroll_")) {
            ItemStack scroll = preparedScroll(d.id());
            give(p, scroll);
            ExpansionPowers.say(p, "Pergaminho preparado: use com o botão direito. Uma carga; sem novo custo espiritual.");
        } else if (d.operation().equals("fortune")) {
            int charges = p.getPersistentData().getIntOr("lotm_fortune", 0);
            // Adds one charge, capped at 3.
            p.getPersistentData().putInt("lotm_fortune", Math.min(3, charges + 1));
            ExpansionPowers.say(p, "Fortuna acumulada: " + Math.min(3, charges + 1) + "/3. Libere para ganhar Absorção e Velocidade.");
        } else if (d.operation().equals("fortune_release")) {
            int charges = p.getPersistentData().getIntOr("lotm_fortune", 0);
            if (charges > 0) {
                p.getPersistentData().putInt("lotm_fortune", 0);
                p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 160, Math.min(2, charges - 1)));
                p.addEffect(new MobEffectInstance(MobEffects.SPEED, 160, 0));
                ExpansionPowers.say(p, "Liberadas " + charges + " cargas: Absorção " + charges + " e Velocidade I por 8 s.");
            } else ExpansionPowers.say(p, "Nenhuma carga acumulada.");
        } else if (d.operation().equals("purge")) {
            // Iterates over a copy because removeEffect changes the live effect collection.
            for (MobEffectInstance effect : new ArrayList<>(p.getActiveEffects())) {
                if (!effect.getEffect().value().isBeneficial()) p.removeEffect(effect.getEffect());
            }
        } else {
            // Any other operation applies its effects, heals by the scaled amount if it has one,
            // then runs survey without a block. Unless the operation is one that survey names,
            // this reports nearby visible creatures.
            ExpansionPowers.effects(p, p, d);
            if (d.heal() > 0) ExpansionPowers.heal(p, p, d, PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal()));
            survey(p, d, null, p.getMainHandItem().copy());
        }
    }

    private static void give(ServerPlayer p, ItemStack stack) {
        // When the inventory cannot take the whole stack, what remains is dropped at the player on
        // the server side.
        if (!p.getInventory().add(stack)) p.drop(stack, false, net.minecraft.util.Prediction.SERVER_ONLY);
        p.getInventory().setChanged();
    }

    private static MobEffectInstance positive(LivingEntity e) {
        for (Holder<MobEffect> effect : POSITIVE) {
            MobEffectInstance value = e.getEffect(effect);
            if (value != null) return value;
        }
        return null;
    }

    private static String effectLabel(MobEffectInstance effect) {
        // Portuguese labels for common effects; any other effect falls back to its registry path.
        String id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).getPath();
        String name = switch (id) {
            case "speed" -> "Velocidade";
            case "strength" -> "Força";
            case "resistance" -> "Resistência";
            case "fire_resistance" -> "Resistência ao fogo";
            case "water_breathing" -> "Respiração aquática";
            case "regeneration" -> "Regeneração";
            case "haste" -> "Pressa";
            case "jump_boost" -> "Salto";
            case "night_vision" -> "Visão noturna";
            case "slow_falling" -> "Queda lenta";
            case "poison" -> "Veneno";
            case "wither" -> "Wither";
            case "slowness" -> "Lentidão";
            case "weakness" -> "Fraqueza";
            case "blindness" -> "Cegueira";
            case "nausea" -> "Náusea";
            case "invisibility" -> "Invisibilidade";
            case "glowing" -> "Brilho";
            case "absorption" -> "Absorção";
            default -> id.replace('_', ' ');
        };
        // Shows amplifier plus one and the duration in seconds: amplifier 1 for 200 ticks gives
        // "Força 2 (10.0 s)".
        return name + " " + (effect.getAmplifier() + 1) + " (" + effect.getDuration() / 20.0 + " s)";
    }

    private static void remember(ServerPlayer p, MobEffectInstance effect) {
        // Stores the registry path of the effect with an expiry 2400 ticks (120 s) ahead,
        // replacing any earlier record.
        String id = BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).getPath();
        p.getPersistentData().putString(COPY, id);
        p.getPersistentData().putLong(COPY + "_until", ExpansionPowers.now(p) + 2400L);
    }

    private static String anchorKey(PowerDefinitions.Definition d) {
        // The key is the anchor prefix plus the pathway id of the ability's sequence, so skills
        // from different pathways keep separate anchors.
        return ANCHOR + "_" + Catalog.INSTANCE.sequence(Catalog.INSTANCE.ability(d.id()).sequenceId()).pathwayId();
    }

    private static Vec3 readAnchor(ServerPlayer p, String key, double range) {
        CompoundTag data = p.getPersistentData();
        // Returns null on expiry, on a dimension mismatch, beyond range (compared squared), when
        // the line is not allowed or when the point is not free; missing coordinates read as 0.
        if (data.getLongOr(key + "_until", 0L) <= ExpansionPowers.now(p)
                || !data.getStringOr(key, "").equals(p.level().dimension().identifier().toString())) {
            return null;
        }
        Vec3 destination = new Vec3(data.getDoubleOr(key + "_x", 0), data.getDoubleOr(key + "_y", 0), data.getDoubleOr(key + "_z", 0));
        return destination.distanceToSqr(p.position()) <= range * range
                && ExpansionPowers.lineAllowed(p, p.position(), destination)
                && ExpansionPowers.safePoint(p, destination) ? destination : null;
    }

    /**
     * Finds the first free point past a horizontal wall. The look must be mostly level, with a
     * vertical part of at most 0.5. The player's box is moved forward in 0.25 steps from 0.5 up to
     * min(6, range); each colliding step is checked block by block. The first non-colliding step
     * after a wall that passes safePoint is returned.
     */
    private static Vec3 phaseDestination(ServerPlayer p, PowerDefinitions.Definition d) {
        Vec3 direction = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize();
        if (direction.lengthSqr() < .5 || Math.abs(p.getLookAngle().y) > .5) return null;
        boolean wall = false;
        int solidSamples = 0;
        for (double step = 0.5; step <= Math.min(6.0, d.range()); step += 0.25) {
            Vec3 at = p.position().add(direction.scale(step));
            var offset = at.subtract(p.position());
            var body = p.getBoundingBox().move(offset);
            boolean solid = !p.level().noCollision(p, body);
            if (solid) {
                wall = true;
                // Over 12 colliding samples, about 3 blocks of depth, the passage is refused; open
                // ground with no wall returns null at the end of the loop.
                if (++solidSamples > 12) return null;
                for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ),
                        BlockPos.containing(body.maxX, body.maxY, body.maxZ))) {
                    // Any block in the body box that is unloaded, forbidden, outside the border,
                    // holding fluid or carrying a block entity stops the phase.
                    if (!p.level().hasChunkAt(pos) || !WorldService.mayUse(p, pos)
                            || !p.level().getWorldBorder().isWithinBounds(pos)
                            || !p.level().getFluidState(pos).isEmpty()
                            || p.level().getBlockEntity(pos) != null) return null;
                    var state = p.level().getBlockState(pos);
                    // Unbreakable blocks (destroy speed below zero), obsidian, crying obsidian and
                    // reinforced deepslate stop it as well.
                    if (state.getDestroySpeed(p.level(), pos) < 0.0f || state.is(Blocks.OBSIDIAN)
                            || state.is(Blocks.CRYING_OBSIDIAN) || state.is(Blocks.REINFORCED_DEEPSLATE)) {
                        return null;
                    }
                }
            }
            else if (wall && ExpansionPowers.safePoint(p, at)) return at;
        }
        return null;
    }

    /**
     * Applies a prepared stance to the player's next direct melee hit on a hostile mob. Damage
     * dealt by skills, marked through PowerDamage.scripted, and hits with no damage leave the
     * stance unspent. The stance is removed before its bonus is added, so it affects one hit only.
     * Knockback pushes the target horizontally away from the player.
     */
    @SubscribeEvent
    public static void beforeDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Pre event) {
        if (PowerDamage.scripted()) return;
        if (!event.getSource().is(DamageTypes.PLAYER_ATTACK)
                || !(event.getSource().getEntity() instanceof ServerPlayer p)
                || event.getSource().getDirectEntity() != p
                || !(event.getEntity() instanceof Mob target)
                || !ExpansionPowers.hostile(p, target)) return;
        Stance stance = STANCES.get(p.getUUID());
        if (stance == null || stance.until() <= ExpansionPowers.now(p)
                || stance.epoch() != PlayerService.state(p).epoch()
                || event.getNewDamage() <= 0) return;
        STANCES.remove(p.getUUID());
        float gained = PowerGrowth.damage(PlayerService.state(p), stance.d().id(),
                (float) stance.d().damage());
        event.setNewDamage(event.getNewDamage() + gained);
        ExpansionPowers.effects(target, stance.d());
        if (stance.d().operation().equals("antiheal")) ExpansionPowers.preventHealing(target, 80);
        if (stance.d().knockback() != 0.0) target.setDeltaMovement(target.getDeltaMovement().add(
                target.position().subtract(p.position()).multiply(1, 0, 1).normalize().scale(stance.d().knockback())));
        ExpansionPowers.bridge.usefulResult(p, stance.d().id(), target.getUUID(),
                Math.max(1.0, stance.d().damage()), "real_weapon_followup");
    }

    /**
     * Any health damage to a player cancels preparations held by this class and by the other power
     * classes named here; only this class's channel produces feedback.
     */
    @SubscribeEvent
    public static void afterDamage(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0f || !(event.getEntity() instanceof ServerPlayer p)) return;
        FacelessPowers.cancel(p);
        DoorPowers.cancel(p);
        ScribePowers.cancel(p);
        Channel c = CHANNELS.remove(p.getUUID());
        if (c != null) {
            SkillFeedback.cancel(p, c.plan().d().id(), "Dano interrompeu o preparo.");
            ExpansionPowers.say(p, "Dano interrompeu o preparo; custo e recarga permanecem.");
        }
    }

    /**
     * Damage to the target of any conversion channel cancels that channel for whichever player
     * owns it. The entries are copied first so they can be removed during the loop.
     */
    @SubscribeEvent
    public static void acquisitionDamaged(
            net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0f || !(event.getEntity().level() instanceof ServerLevel level)) return;
        for (var entry : List.copyOf(CHANNELS.entrySet())) {
            var plan = entry.getValue().plan();
            if (!plan.d().operation().equals("convert") || !event.getEntity().getUUID().equals(plan.target())) continue;
            CHANNELS.remove(entry.getKey());
            if (level.getPlayerByUUID(entry.getKey()) instanceof ServerPlayer p) {
                SkillFeedback.cancel(p, plan.d().id(), "lotm.p08.interrupted");
            }
        }
    }

    /**
     * Mobs driven by companion navigation never take a new target from vanilla AI. A redirected
     * mob that is still active is forced onto its assigned entity, or onto none if that entity is
     * gone. Expired entries are left for tickAttention to remove.
     */
    @SubscribeEvent
    public static void redirectedTarget(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof Mob mob && CompanionNavigation.owns(mob)) {
            event.setNewAboutToBeSetTarget(null);
            return;
        }
        Attention entry = ATTENTION.get(event.getEntity().getUUID());
        if (entry == null || entry.until() <= ExpansionPowers.now(entry.owner())
                || !entry.owner().isAlive() || entry.mob().level() != entry.owner().level()) return;
        LivingEntity assigned = ExpansionPowers.entity(entry.owner(), entry.assigned());
        event.setNewAboutToBeSetTarget(assigned == null || !assigned.isAlive() ? null : assigned);
    }

    /**
     * Newly created small fireballs on the server go to ScribePowers. A projection mob loaded from
     * disk is cancelled so that it does not come back after a reload. Any other loaded mob goes
     * through restoreControl, which frees converted mobs whose owner's state no longer exists.
     */
    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (!event.loadedFromDisk() && event.getEntity() instanceof SmallFireball shot
                && event.getLevel() instanceof ServerLevel) ScribePowers.fireball(shot);
        if (!event.loadedFromDisk()) return;
        if (event.getEntity().entityTags().contains("lotm_skill_projection")) event.setCanceled(true);
        else if (event.getEntity() instanceof Mob mob) restoreControl(mob);
    }

    /**
     * Projection mobs drop no items, and the drop event is cancelled as well.
     */
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        if (event.getEntity().entityTags().contains("lotm_skill_projection")) {
            event.getDrops().clear();
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void experience(LivingExperienceDropEvent event) {
        if (event.getEntity().entityTags().contains("lotm_skill_projection")) event.setDroppedExperience(0);
    }

    /**
     * Cancels right-clicks on any player's active lock in the same dimension, including the other
     * half of a locked door, so that nobody can open it by hand.
     */
    @SubscribeEvent
    public static void doorInteraction(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        for (Lock lock : LOCKS.values()) {
            if (!lock.dimension().equals(p.level().dimension()) || lock.until() <= ExpansionPowers.now(p)
                    || p.level().getBlockState(lock.at()).getBlock() != lock.original()) continue;
            if (lock.at().equals(event.getPos()) || lock.original() instanceof DoorBlock
                    && doorPartner(lock.at(), p.level().getBlockState(lock.at())).equals(event.getPos())) {
                event.setCanceled(true);
                ExpansionPowers.say(p, "Esta abertura está selada temporariamente.");
                return;
            }
        }
    }

    /**
     * Builds a paper stack whose custom data holds the ability id and whose name shows the ability
     * name. It throws for any id that is not a scroll-type FOCUS_ITEM.
     */
    public static ItemStack preparedScroll(String abilityId) {
        var def = PowerDefinitions.get(abilityId);
        if (def == null || def.mechanic() != PowerDefinitions.Mechanic.FOCUS_ITEM
                || !def.operation().startsWith("scroll_")) throw new IllegalArgumentException(
                "Not a prepared scroll: " + abilityId);
        ItemStack scroll = new ItemStack(Items.PAPER);
        CompoundTag tag = new CompoundTag();
        tag.putString("lotm_prepared_scroll", def.id());
        scroll.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        scroll.set(DataComponents.CUSTOM_NAME, L10n.component("Pergaminho · " + Catalog.INSTANCE.ability(def.id()).name()));
        return scroll;
    }

    /**
     * The event is cancelled whenever the stack is a prepared scroll, even when using it failed.
     */
    @SubscribeEvent
    public static void scrollUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer p && usePreparedScroll(p, event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns true for any valid prepared scroll, so the click is consumed even when the player
     * cannot act or has no target; a single item is used only when the effect is applied. A
     * healing scroll is kept when its heal returns 0 or less, and it does not heal a second time
     * after its effects.
     */
    static boolean usePreparedScroll(ServerPlayer p, ItemStack stack) {
        if (!stack.is(Items.PAPER)) return false;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return false;
        String id = custom.copyTag().getStringOr("lotm_prepared_scroll", "");
        var d = PowerDefinitions.get(id);
        if (d == null || d.mechanic() != PowerDefinitions.Mechanic.FOCUS_ITEM
                || !d.operation().startsWith("scroll_")) return false;
                if (!ExpansionPowers.canAct(p)) return true;
                if (d.operation().equals("scroll_frost") || d.operation().equals("scroll_numb")) {
                    LivingEntity target = ExpansionPowers.looked(p, d.range(), true);
                    if (target == null) {
                        ExpansionPowers.say(p, "Mire um hostil comum visível para usar o pergaminho.");
                        return true;
                    }
                    ExpansionPowers.effects(p, target, d);
                    if (d.damage() > 0) ExpansionPowers.impact(p, target, d, d.damage());
                    else SkillFeedback.effect(p, d.id(), target.position(), "Efeito do pergaminho aplicado.");
                } else {
                    if (d.operation().equals("scroll_heal")
                            && ExpansionPowers.heal(p, p, d, PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal())) <= 0) {
                        ExpansionPowers.say(p, "O pergaminho foi preservado: não houve ferimento curável.");
                        return true;
                    }
                    ExpansionPowers.effects(p, p, d);
                    if (!d.operation().equals("scroll_heal")) {
                        if (d.heal() > 0) ExpansionPowers.heal(p, p, d, PowerGrowth.healing(PlayerService.state(p), d.id(), d.heal()));
                        SkillFeedback.effect(p, d.id(), p.position(), "Efeito do pergaminho aplicado.");
                    }
                }
                stack.shrink(1);
                p.getInventory().setChanged();
                ExpansionPowers.particles(p, p.getEyePosition(), d, 10);
                return true;
    }
}
