/*
 * Runs eight server-side abilities and their timed effects for each player, keeping per-player and
 * per-entity data in static maps keyed by UUID. A use goes prepare, then execute in the same game
 * tick, then tick: prepare checks conditions and stores a Plan, execute starts a 10-tick channel,
 * and tick resolves the channel and then drives balance, rolls, juggling, feigning, stage
 * timeouts, projectile notices, paper blades and owned effects. The event handlers for falls,
 * projectile impacts, damage and entity loading read the same maps to cancel fall damage,
 * intercept or police redirected projectiles, track shield absorption and detect follow-up hits.
 * clear drops all of a player's data and undoes frozen mob AI, absorption shields and redirected
 * projectiles. An optional TrialBridge receives completion, deflection and evasion callbacks.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.AuraDefinitions;
import br.com.dalnoren.powers.ExpansionPowers;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.SustainedAuras;
import br.com.dalnoren.revamp.MovementPowers;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Authoritative Fool 8 trials requiring server state: acrobatics, expressions,
 * blades, danger redirection, defensive throws, play-dead and stage.
 */
public final class ClownAbilities {
    /**
     * Ability ids. prepare accepts only ids in IDS, and abilityName looks each id up in Catalog to
     * get its display name.
     */
    public static final String ACRO = "fool_8_equilibrio_e_acrobacia";
    public static final String EXPRESSION = "fool_8_controle_de_expressao";
    public static final String PAPER = "fool_8_facas_de_papel";
    public static final String DANGER = "fool_8_intuicao_de_perigo";
    public static final String JUGGLE = "fool_8_r2_malabarismo_defensivo";
    public static final String FEIGN = "fool_8_r2_queda_encenada";
    public static final String ROLL = "fool_8_r2_rolamento_de_escape";
    public static final String STAGE = "fool_8_r2_palco_improvisado";
    private static final Set<String> IDS = Set.of(ACRO, EXPRESSION, PAPER, DANGER, JUGGLE, FEIGN, ROLL, STAGE);
    /**
     * The values setExpression accepts; expressionName maps any value other than joy or fearless
     * to the calm name.
     */
    private static final Set<String> EXPRESSIONS = Set.of("calm", "joy", "fearless");
    /**
     * A fixed modifier id, so addOrUpdateTransientModifier replaces an existing stage bonus
     * instead of adding a second one, and removeShield can remove it by id.
     */
    private static final Identifier SHIELD_ID = Identifier.fromNamespaceAndPath("lotm", "clown_stage_absorption");
    /**
     * Flag stored in the projectile's persistent data. Because it is saved with the entity, loaded
     * and impact can still recognise a redirected projectile after the REFLECTED map has lost its
     * entry.
     */
    private static final String REFLECTED_TAG = "lotm_clown_reflected";

    /** Optional quest integration. Defaults are conservative until a trial participates. */
    public interface TrialBridge {
        /** Returns a refusal or null. */
        String validate(ServerPlayer player, String abilityId);

        /**
         * Called when EXPRESSION resolves, and when STAGE resolves if validate accepted it.
         */
        void complete(ServerPlayer player, String abilityId);

        /**
         * Called from intercept for every juggled projectile, whether it was redirected or
         * discarded.
         */
        default void onDeflected(ServerPlayer player, Projectile projectile, LivingEntity attacker) {}

        /**
         * Called from tickNotice once the announced projectile's path is shown to have missed the
         * moved player.
         */
        default void onEvaded(ServerPlayer player, LivingEntity attacker) {}

        /**
         * Called from the damage handler when the player hurts the evaded attacker within 60
         * ticks; elapsedTicks is the time since the evasion.
         */
        default void onHitAfterEvade(ServerPlayer player, LivingEntity attacker, int elapsedTicks) {}
    }

    /**
     * Default bridge: it refuses only STAGE, which makes tickChannel fall through to completeStage
     * with the visible villagers, and it ignores completions.
     */
    private static TrialBridge bridge = new TrialBridge() {
        @Override public String validate(ServerPlayer player, String abilityId) {
            return abilityId.equals(STAGE) ? "Nenhum palco autorizado está disponível." : null;
        }

        @Override public void complete(ServerPlayer player, String abilityId) {
        }
    };

    private ClownAbilities() {}

    /**
     * Replaces the bridge for all players. Null is rejected, so the stored bridge is never null.
     */
    public static void setTrialBridge(TrialBridge value) {
        bridge = Objects.requireNonNull(value);
    }

    /**
     * Package-level read access to whichever bridge is currently installed.
     */
    static TrialBridge currentBridge() {
        return bridge;
    }

    /**
     * The returned set is immutable, so callers cannot change which ids this class handles.
     */
    public static Set<String> implemented() {
        return IDS;
    }

    /**
     * Uses the overworld's game time rather than the player's own level, so all timers in this
     * class share one clock. Every until and at value is compared against it.
     */
    private static long now(ServerPlayer player) {
        return player.level().getServer().overworld().getGameTime();
    }

    /**
     * An ability counts as acquired only while its id is in the player's available ability ids.
     */
    private static boolean acquired(ServerPlayer player, String id) {
        return PlayerService.state(player).availableAbilityIds().contains(id);
    }

    /**
     * Sends the same text to chat and as the overlay message.
     */
    private static void say(ServerPlayer player, String text) {
        player.sendSystemMessage(L10n.component(text));
        player.sendOverlayMessage(L10n.component(text));
    }

    /**
     * Returns the player's State and creates it when missing. A stored State is first discarded
     * through clear, which also undoes its effects, if it belongs to another player object, an
     * older epoch or another dimension.
     */
    private static State state(ServerPlayer player) {
        var state = STATES.get(player.getUUID());
        if (state != null && (state.player != player || state.epoch != PlayerService.state(player).epoch()
                || !state.dimension.equals(player.level().dimension().identifier().toString()))) {
            clear(player.getUUID());
            state = null;
        }
        if (state == null) {
            state = new State(player);
            STATES.put(player.getUUID(), state);
        }
        return state;
    }

    /**
     * True while a channel is pending, during the 5-tick recovery after a channel resolves, or
     * while a roll still has distance left. prepare refuses a new ability in each of these cases.
     */
    public static boolean isChanneling(UUID id) {
        var state = STATES.get(id);
        return CHANNELS.containsKey(id) || state != null && (state.recovery > now(state.player) || state.rollLeft > 0);
    }

    /**
     * Goes through state(), so this call can create or reset the State.
     */
    public static String expression(ServerPlayer player) {
        return state(player).expression;
    }

    public static String expressionDescription() {
        return "Sustenta serenidade, alegria ou destemor por 20 s. Tutores autorizados leem a expressão apresentada e mantêm o interrogatório mesmo se você estiver ferido ou amedrontado; não bloqueia dano mental nem concede atuação por ativar.";
    }

    /**
     * A player with the revamp_fool_corpo module always reads as calm. Otherwise the stored
     * expression counts only until expressionUntil passes, and an empty string means no expression
     * is held.
     */
    public static String activeExpression(ServerPlayer player) {
        if (RevampModules.acquired(PlayerService.state(player), "revamp_fool_corpo")) return "calm";
        var state = STATES.get(player.getUUID());
        return state != null && state.expressionUntil > now(player) ? state.expression : "";
    }

    public static boolean acrobaticsActive(ServerPlayer player) {
        var state = STATES.get(player.getUUID());
        // Also rejects a State from an older epoch, so a stale acrobatics timer cannot cancel fall
        // damage.
        return state != null && state.acroUntil > now(player) && state.epoch == PlayerService.state(player).epoch();
    }

    /**
     * Only stores the choice. It takes effect when EXPRESSION resolves, which uses the value
     * captured in the Plan. A change is refused while an expression is sustained or any channel
     * runs.
     */
    public static void setExpression(ServerPlayer player, String value) {
        if (!EXPRESSIONS.contains(value) || !acquired(player, EXPRESSION) || !player.isAlive()
                || player.isSpectator()) return;
        var state = state(player);
        if (state.expressionUntil > now(player) || CHANNELS.containsKey(player.getUUID())) {
            say(player, "A expressão não pode mudar durante o preparo ou sustentação.");
            return;
        }
        state.expression = value;
        say(player, "Expressão preparada: " + expressionName(value)
                + ". Ative Controle de expressão para sustentá-la.");
    }

    private static String expressionName(String value) {
        // Any value other than joy or fearless, including afraid from interrogate, falls through
        // to the calm name.
        return switch (value) { case "joy" -> "alegria"; case "fearless" -> "destemor"; default -> "serenidade"; };
    }

    /**
     * Drops a prepared plan and a running channel. Nothing spent in execute, such as the consumed
     * paper, is returned.
     */
    public static void cancel(ServerPlayer player) {
        PREPARED.remove(player.getUUID());
        if (CHANNELS.remove(player.getUUID()) != null) say(player, "Preparo do Palhaço interrompido; custo e recarga permanecem.");
    }

    /**
     * Removes everything tied to a player. Guards and reflected projectiles are matched by owner,
     * and shields by owner or target, so a player who leaves also loses a stage shield another
     * player gave them. A roll or feign in progress first gets the standing pose back.
     */
    public static void clear(UUID id) {
        var old = STATES.remove(id);
        PREPARED.remove(id);
        CHANNELS.remove(id);
        BLADES.remove(id);
        INTERVIEWS.remove(id);
        if (old != null && (old.rollLeft > 0 || old.feignUntil > 0)) restorePose(old.player);
        // GUARDS is keyed by mob UUID, so the whole map is scanned for this owner. Each frozen mob
        // gets its earlier AI state back before its entry is removed.
        for (var iterator = GUARDS.entrySet().iterator(); iterator.hasNext();) {
            var guard = iterator.next().getValue();
            if (guard.owner.equals(id)) { restoreGuard(guard); iterator.remove(); }
        }
        for (var iterator = SHIELDS.entrySet().iterator(); iterator.hasNext();) {
            var shield = iterator.next().getValue();
            if (shield.owner.equals(id) || shield.target.getUUID().equals(id)) {
                removeShield(shield); iterator.remove();
            }
        }
        // Redirected projectiles still in flight are discarded rather than left owned by a player
        // who no longer has state.
        for (var iterator = REFLECTED.entrySet().iterator(); iterator.hasNext();) {
            var reflected = iterator.next().getValue();
            if (reflected.owner.equals(id)) {
                reflected.projectile.discard();
                iterator.remove();
            }
        }
    }

    /** Validates the ability and stores the plan for execute. */
    public static String prepare(ServerPlayer player, String id) {
        // Aura ids skip this class and use the prepare step in SustainedAuras.
        if (AuraDefinitions.get(id) != null) return SustainedAuras.prepare(player, id);
        // An earlier plan is dropped first, so any refusal below leaves nothing for execute to
        // run.
        PREPARED.remove(player.getUUID());
        if (!IDS.contains(id) || !acquired(player, id) || !player.isAlive() || player.isSpectator())
            return "Este poder não foi adquirido.";
        if (!WorldService.mayUse(player, player.blockPosition())) return "A proteção local impede esta habilidade.";
        // Channels in FoolAbilities also block here, so only one preparation runs at a time across
        // both classes.
        if (isChanneling(player.getUUID()) || FoolAbilities.isChanneling(player.getUUID()))
            return "Conclua ou cancele o preparo anterior.";
        var state = state(player);
        long now = now(player);
        UUID target = null;
        Vec3 aim = player.getLookAngle();
        if (player.isPassenger() || player.isSleeping()) return "Desmonte e acorde antes de iniciar a habilidade.";
        if (id.equals(ACRO) && state.acroUntil > now) return "Sua acrobacia ainda está ativa.";
        if (id.equals(EXPRESSION) && state.expressionUntil > now) return "Sua expressão ainda está sustentada.";
        // Paper is only checked here; execute consumes it. The aim becomes the eye-to-eye
        // direction toward the looked-at entity. A looked-at entity that is not hostile refuses at
        // once.
        if (id.equals(PAPER)) {
            if (paperSlot(player) < 0) return "Leve uma folha de papel: ela será consumida pelas três lâminas.";
            var look = FoolAbilities.lookedAt(player, 16);
            if (look != null && !hostile(player, look)) return "Facas de papel só atingem hostis PvE autorizados.";
            // With nothing looked at, a counter target from a recent evasion is used instead, if
            // its 60-tick window is still open, it is within 16 blocks (256 squared) and it is
            // visible.
            if (look == null && state.counterTarget != null && state.counterUntil > now
                    && player.level().getEntity(state.counterTarget) instanceof LivingEntity counter
                    && hostile(player, counter) && player.distanceToSqr(counter) <= 256
                    && player.hasLineOfSight(counter)) {
                look = counter;
            }
            if (look != null) {
                target = look.getUUID();
                aim = look.getEyePosition().subtract(player.getEyePosition()).normalize();
            }
            // The 16-block ray along the aim must not end on a protected block. This is the same
            // reach the blades travel.
            var block = clip(player, player.getEyePosition(), player.getEyePosition().add(aim.scale(16)),
                    ClipContext.Block.OUTLINE);
            if (block.getType() == HitResult.Type.BLOCK && !WorldService.mayUse(player, block.getBlockPos()))
                return "O alvo está em área protegida.";
        }
        // DANGER needs a hostile physical projectile that findThreat picks with a 24-tick limit.
        // Its UUID is stored so tickChannel can check it again when the channel ends.
        if (id.equals(DANGER)) {
            if (state.dangerUntil > now) return "A janela de esquiva anterior ainda está aberta.";
            var threat = findThreat(player, 24);
            if (threat == null) return "Não há projétil físico hostil visível em rota de impacto.";
            target = threat.getUUID();
        }
        // The marked hostile becomes the only target a redirected projectile can be sent at during
        // this juggle.
        if (id.equals(JUGGLE)) {
            if (state.juggleUntil > now) return "Seu malabarismo ainda está ativo.";
            var marked = FoolAbilities.lookedAt(player, 16);
            if (marked == null || !hostile(player, marked)) return "Marque um hostil visível a até 16 blocos para o contra-arremesso.";
            target = marked.getUUID();
        }
        // Needs at least one attacker that is already targeting the player and has mutual line of
        // sight.
        if (id.equals(FEIGN)) {
            if (state.feignUntil > now) return "A queda encenada anterior ainda está em andamento.";
            if (visibleAttackers(player).isEmpty()) return "Nenhum inimigo comum está vendo você para cair no engano.";
        }
        // The flat look direction must pass safePath for the full 5 blocks with support. The path
        // is checked again when the channel resolves and at every roll step.
        if (id.equals(ROLL)) {
            if (strongGrapple(player)) return "Um agarrão superior impede o rolamento.";
            var direction = horizontal(aim);
            if (!safePath(player, player.position(), direction, 5, true))
                return "O rolamento exige uma rota carregada e livre de 5 blocos, com chão contínuo e vão de ao menos um bloco.";
        }
        // STAGE needs solid footing and at least one visible adult villager in the 8-block box.
        // tickChannel checks both again on every channel tick.
        if (id.equals(STAGE)) {
            if (state.stageUntil > now) return "Conclua a apresentação atual antes de abrir outro palco.";
            if (!player.onGround() || stageWitnesses(player).isEmpty())
                return "Apresente-se em chão autorizado, diante de ao menos um aldeão adulto visível a até 8 blocos.";
        }
        // The plan records the current game tick, and execute accepts it only in that same tick.
        // The expression captured here is the one EXPRESSION will sustain.
        PREPARED.put(player.getUUID(), new Plan(id, state.epoch, now, player.position(), aim, target,
                state.expression));
        return null;
    }

    /**
     * Does nothing unless the plan was prepared in this very tick with a matching id and an
     * unchanged epoch. Paper is taken before the channel starts, so a later cancel keeps it spent.
     * The channel finishes 10 ticks later, which is the 0.5 s in the message.
     */
    public static void execute(ServerPlayer player, String id) {
        if (AuraDefinitions.get(id) != null) { SustainedAuras.activate(player, id); return; }
        var plan = PREPARED.remove(player.getUUID());
        if (plan == null || !plan.id.equals(id) || plan.at != now(player)
                || plan.epoch != PlayerService.state(player).epoch()) return;
        if (id.equals(PAPER)) {
            int slot = paperSlot(player);
            if (slot < 0) return;
            player.getInventory().getItem(slot).shrink(1);
            player.getInventory().setChanged();
        }
        CHANNELS.put(player.getUUID(), new Channel(plan, now(player) + 10));
        SkillFeedback.begin(player, id, 10);
        // A roll also announces the nearest incoming projectile, using a 30-tick limit, so rolling
        // out of its path can count as an evasion in tickNotice.
        if (id.equals(ROLL)) {
            var threat = findThreat(player, 30);
            if (threat != null) announceProjectile(player, threat);
        }
        particles(player, player.getEyePosition().add(plan.aim.scale(0.5)), ParticleTypes.ENCHANT, 8);
        say(player, "Preparo: " + abilityName(id) + " · 0,5 s.");
    }

    private static String abilityName(String id) { return Catalog.INSTANCE.ability(id).name(); }

    /**
     * Per-tick driver. A dead, spectating, replaced, re-epoched or relocated player loses all data
     * first. Standing in a protected spot also clears everything, but only after the channel has
     * had its tick.
     */
    public static void tick(ServerPlayer player) {
        var state = STATES.get(player.getUUID());
        if (state == null) return;
        long now = now(player);
        if (!player.isAlive() || player.isSpectator() || state.player != player
                || state.epoch != PlayerService.state(player).epoch()
                || !state.dimension.equals(player.level().dimension().identifier().toString())) {
            clear(player.getUUID());
            return;
        }
        var channel = CHANNELS.get(player.getUUID());
        if (channel != null) tickChannel(player, state, channel, now);
        if (!WorldService.mayUse(player, player.blockPosition())) { clear(player.getUUID()); return; }
        // Expired timers are reset to 0, so later checks of greater than 0 stay false.
        if (state.acroUntil > now) balance(player, state); else state.acroUntil = 0L;
        if (state.rollLeft > 0) tickRoll(player, state);
        if (state.juggleUntil > now) tickJuggle(player, state); else state.juggleUntil = 0L;
        // Feigning is checked against 0 rather than now because tickFeign itself handles the final
        // tick and resets the value.
        if (state.feignUntil > 0) tickFeign(player, state, now);
        // The stage window closes on timeout, or once the player is more than 3 blocks (9 squared)
        // from where it opened.
        if (state.stageUntil > 0 && (state.stageUntil <= now
                || player.position().distanceToSqr(state.stagePoint) > 9)) state.stageUntil = 0L;
        tickNotice(player, state, now);
        tickBlades(player, now);
        tickOwnedEffects(player, now);
        // Stored last, so balance on the next tick measures movement against this tick's position.
        state.lastPosition = player.position();
    }

    /**
     * One interview per player, replaced by each interrogate call. perceivedEmotion and
     * interviewOpen read it back until the until tick passes.
     */
    private record Interview(UUID npc, String perceived, long until, boolean open) {}
    private static final Map<UUID, Interview> INTERVIEWS = new HashMap<>();

    /**
     * Only tagged service villagers count. They must be within 6 blocks (36 squared), visible, and
     * on permitted ground like the player.
     */
    public static boolean interrogate(ServerPlayer player, LivingEntity entity) {
        if (!(entity instanceof Villager villager) || !entity.entityTags().contains("lotm_service_npc")
                || !entity.isAlive() || player.isSpectator() || !player.isAlive()
                || player.level() != entity.level() || player.distanceToSqr(entity) > 36
                || !player.hasLineOfSight(entity) || !WorldService.mayUse(player, entity.blockPosition())
                || !WorldService.mayUse(player, player.blockPosition())) return false;
        String expression = activeExpression(player);
        // With no held expression, health at or below half the maximum, or the lotm_fear tag,
        // reads as afraid and closes the interview. With a maximum of 20, health 10 gives afraid
        // and health 11 gives calm.
        String perceived = !expression.isEmpty() ? expression
                : player.getHealth() <= player.getMaxHealth() / 2 || player.entityTags().contains("lotm_fear")
                ? "afraid" : "calm";
        boolean open = !perceived.equals("afraid");
        // The interview lasts 100 ticks without a sustained expression, otherwise what remains of
        // it, at most 400 ticks.
        long remaining = state(player).expressionUntil - now(player);
        // With 250 ticks of expression left, until is now plus 250. With no expression or an
        // expired one, it is now plus 100.
        long until = now(player) + Math.min(400, expression.isEmpty() || remaining <= 0 ? 100
                : remaining);
        INTERVIEWS.put(player.getUUID(), new Interview(entity.getUUID(), perceived, until, open));
        villager.getLookControl().setLookAt(player, 30, 30);
        // A closed interview is still stored, so interviewOpen reports false for this villager.
        // The villager still turns to the player and stops walking.
        if (!open) {
            villager.getNavigation().stop();
            say(player, "O tutor percebe medo e suspende o interrogatório: recomponha-se ou controle a expressão. "
                    + "A loja e suas missões permanecem acessíveis.");
            return false;
        }
        villager.getNavigation().stop();
        String hint = switch (perceived) {
            case "joy" -> "Dica: apresentações precisam de espectadores vivos e gestos distintos.";
            case "fearless" -> "Dica: uma fuga só conta quando o ataque anunciado realmente erra.";
            default -> "Dica: prepare a rota e confirme o destino antes de gastar espiritualidade.";
        };
        say(player, "O tutor lê " + expressionName(perceived) + " e mantém o interrogatório. " + hint);
        return true;
    }

    /**
     * Both this method and interviewOpen answer only for the interviewed villager and only until
     * the interview's until tick.
     */
    public static String perceivedEmotion(ServerPlayer player, LivingEntity entity) {
        var interview = INTERVIEWS.get(player.getUUID());
        return interview != null && interview.npc.equals(entity.getUUID()) && interview.until > now(player)
                ? interview.perceived : "";
    }

    public static boolean interviewOpen(ServerPlayer player, LivingEntity entity) {
        var interview = INTERVIEWS.get(player.getUUID());
        return interview != null && interview.npc.equals(entity.getUUID()) && interview.until > now(player)
                && interview.open;
    }

    /**
     * Checks the channel again on every tick it runs. Any open container other than the player's
     * inventory, sleeping, riding or protection aborts it, and for STAGE so does losing footing or
     * audience. An abort does not refund the cost.
     */
    private static void tickChannel(ServerPlayer player, State state, Channel channel, long now) {
        var plan = channel.plan;
        String refusal = null;
        if (!acquired(player, plan.id) || player.containerMenu != player.inventoryMenu
                || player.isSleeping() || player.isPassenger()) {
            refusal = "A interação interrompeu o preparo.";
        } else if (!WorldService.mayUse(player, player.blockPosition())) {
            refusal = "A proteção local revogou a habilidade.";
        } else if (plan.id.equals(STAGE) && (!player.onGround() || stageWitnesses(player).isEmpty())) {
            refusal = "A plateia ou o chão do palco deixou de ser válido.";
        }
        if (refusal != null) {
            CHANNELS.remove(player.getUUID());
            SkillFeedback.cancel(player, plan.id, refusal);
            say(player, refusal + " Custo e recarga mantidos.");
            return;
        }
        // Once the channel is finished it is removed and a 5-tick recovery starts. isChanneling
        // stays true during the recovery.
        if (now < channel.finish) return;
        CHANNELS.remove(player.getUUID());
        state.recovery = now + 5;
        SkillFeedback.resolved(player, plan.id);
        switch (plan.id) {
            // 160 ticks is the 8 s in the message. airUsed is reset so one air dodge is available
            // again.
            case ACRO -> { state.acroUntil = now + 160; state.airUsed = false;
                say(player, "Acrobacia: 8 s; queda de até 8 blocos protegida e uma esquiva aérea."); }
            // 400 ticks is the 20 s in the message. The expression comes from the plan, not from
            // later setExpression calls.
            case EXPRESSION -> { state.expression = plan.expression; state.expressionUntil = now + 400;
                say(player, "Expressão de " + expressionName(state.expression) + " sustentada por 20 s; sem imunidade mental."); bridge.complete(player, EXPRESSION); }
            case PAPER -> {
                // Three blades launch at now, now plus 11 and now plus 22. Each starts 0.35 blocks
                // ahead of the eyes and moves 1.4 blocks per tick. Any pending counter target is
                // used up.
                var blades = BLADES.computeIfAbsent(player.getUUID(), value -> new ArrayList<>());
                for (int i = 0; i < 3; i++) blades.add(new Blade(player.getEyePosition().add(plan.aim.scale(0.35)),
                        plan.aim.scale(1.4), now + i * 11));
                state.counterTarget = null; state.counterUntil = 0L;
            }
            // The dodge window lasts 12 ticks, the 0.6 s in the message, and opens only if the
            // recorded projectile is still a visible threat.
            case DANGER -> { if (player.level().getEntity(plan.target) instanceof Projectile projectile
                    && physicalThreat(player, projectile) && player.hasLineOfSight(projectile)) {
                state.dangerProjectile = projectile; state.dangerUntil = now + 12;
                announceProjectile(player, projectile);
                say(player, "Perigo " + direction(player, projectile.position())
                        + ": esquive em 0,6 s. O deslocamento deve sair da trajetória.");
            } else say(player, "O projétil deixou de ser uma ameaça visível; custo e recarga mantidos."); }
            // Marks the target for the one redirect allowed per use and resets the budget of three
            // interceptions for 40 ticks.
            case JUGGLE -> { if (player.level().getEntity(plan.target) instanceof LivingEntity target
                    && hostile(player, target) && player.hasLineOfSight(target) && player.distanceToSqr(target) <= 256) {
                state.marked = target.getUUID(); state.juggleUntil = now + 40; state.intercepted = 0;
                state.reflectedOne = false;
                say(player, "Malabarismo: até três projéteis físicos pela frente durante 2 s.");
            } else say(player, "O alvo marcado deixou de ser válido."); }
            // Attackers are collected again at this point. If none remain, the ability resolves
            // with no effect.
            case FEIGN -> { state.feignTargets.clear(); state.feignTargets.addAll(visibleAttackers(player));
                if (!state.feignTargets.isEmpty()) { state.feignPoint = player.position(); state.feignUntil = now + 40;
                    player.setPose(Pose.SWIMMING); say(player, "Queda encenada: mantenha a posição por 2 s."); } }
            case ROLL -> { var direction = horizontal(plan.aim);
                if (strongGrapple(player) || !safePath(player, player.position(), direction, 5, true)) {
                    say(player, "A rota do rolamento mudou; ação interrompida.");
                } else {
                    // Removes the lotm_weak_root tag before the roll. tickRoll then covers the 5
                    // blocks step by step in the swimming pose.
                    player.removeTag("lotm_weak_root"); state.rollDirection = direction; state.rollLeft = 5;
                    player.setPose(Pose.SWIMMING); say(player, "Rolamento iniciado: 5 blocos; colisões e agarrões interrompem."); } }
            // The stage opens for 600 ticks at the current position. If validate refuses,
            // completeStage runs at once with the current witnesses.
            case STAGE -> { state.stagePoint = player.position(); state.stageUntil = now + 600;
                if (bridge.validate(player, STAGE) == null) bridge.complete(player, STAGE);
                else completeStage(player, stageWitnesses(player)); }
        }
    }

    private static boolean strongGrapple(ServerPlayer player) {
        // Riding counts as a strong grapple as well as the tag.
        return player.entityTags().contains("lotm_strong_grapple") || player.isPassenger();
    }

    /**
     * direction 0 is forward, 1 is back, and 2 and 3 are the two sideways directions of the flat
     * look. Looking along +z, 2 gives +x and 3 gives -x. The dodge needs either an open danger
     * window against a projectile that is still a threat, or unused acrobatics while airborne.
     */
    public static void dodge(ServerPlayer player, int direction) {
        if (direction < 0 || direction > 3 || !player.isAlive() || player.isSpectator()
                || player.isSleeping() || player.isPassenger() || !WorldService.mayUse(player, player.blockPosition())
                || CHANNELS.containsKey(player.getUUID()) || FoolAbilities.isChanneling(player.getUUID())) return;
        var state = STATES.get(player.getUUID());
        if (state == null || state.epoch != PlayerService.state(player).epoch() || state.rollLeft > 0) return;
        long now = now(player);
        boolean danger = state.dangerUntil > now && state.dangerProjectile != null
                && physicalThreat(player, state.dangerProjectile);
        boolean air = state.acroUntil > now && !state.airUsed && !player.onGround()
                && !player.isInWater() && !player.isFallFlying();
        if (!danger && !air) {
            say(player, "Esquiva requer acrobacia no ar ou uma janela de perigo ativa."); return;
        }
        var forward = horizontal(player.getLookAngle());
        var vector = switch (direction) { case 1 -> forward.scale(-1); case 2 -> new Vec3(forward.z, 0, -forward.x);
            case 3 -> new Vec3(-forward.z, 0, forward.x); default -> forward; };
        // Uses the player's own box with no support required, so an air dodge can cross gaps.
        if (strongGrapple(player) || !safePath(player, player.position(), vector, 2, false)) {
            say(player, "Destino da esquiva bloqueado ou protegido."); return;
        }
        var destination = player.position().add(vector.scale(2));
        if (!moveTo(player, destination)) return;
        // The dodge keeps a 0.35 push along its direction. Upward speed is dropped by taking the
        // minimum with 0, so the dodge cannot gain height.
        player.setDeltaMovement(vector.scale(0.35).add(0, Math.min(0, player.getDeltaMovement().y), 0));
        player.syncVelocity = true;
        if (air) state.airUsed = true;
        // Using up the danger window marks the notice as moved, which tickNotice needs before it
        // can credit an evasion.
        if (danger) { state.dangerUntil = 0L; if (state.notice != null) state.notice.moved = true; }
        particles(player, destination, ParticleTypes.CLOUD, 10);
        say(player, "Esquiva executada; não há invulnerabilidade.");
    }

    /**
     * Last seen position per player. Weak keys let an entry go once a player object is no longer
     * referenced.
     */
    private static final Map<ServerPlayer, Vec3> BODY_POSITIONS = new WeakHashMap<>();

    /** Small authoritative cleanup for micro-corrections with at least one real support. */
    public static void balanceBody(ServerPlayer player) {
        // The first call only records the position. Later calls act only on horizontal moves
        // between 0.01 and 1 block (1.0E-4 to 1.0 squared) while the fall distance is at most 1.
        var previous = BODY_POSITIONS.put(player, player.position());
        if (previous == null || player.isPassenger() || player.isFallFlying() || MovementPowers.busy(player)
                || player.fallDistance > 1) return;
        double movement = player.position().subtract(previous).horizontalDistanceSqr();
        if (movement < 1.0E-4 || movement > 1.0) return;
        var below = player.level().findSupportingBlock(player, player.getBoundingBox().move(0, -0.15, 0));
        if (below.isEmpty() || !WorldService.mayUse(player, below.get())) return;
        var shape = player.level().getBlockState(below.get()).getCollisionShape(player.level(), below.get());
        if (shape.isEmpty()) return;
        // Only narrow supports qualify: a box wider than 0.6 on both axes is skipped, and the top
        // of the support must be within 0.2 of the feet.
        var support = shape.bounds().move(below.get());
        if (Math.abs(support.maxY - player.getY()) > 0.2
                || (support.getXsize() > 0.6 && support.getZsize() > 0.6)) return;
        // Clamps the position to 0.03 inside the support's edges. For example, x 5.70 above a
        // support spanning 5.00 to 5.60 becomes 5.57, a 0.13 shift and within the 0.3 limit.
        double x = Math.clamp(player.getX(), support.minX + 0.03, support.maxX - 0.03);
        double z = Math.clamp(player.getZ(), support.minZ + 0.03, support.maxZ - 0.03);
        var destination = new Vec3(x, player.getY(), z);
        double distance = destination.distanceTo(player.position());
        if (distance > 1.0E-3 && distance <= 0.3 && safePath(player, player.position(),
                destination.subtract(player.position()).normalize(), distance, false)) moveTo(player, destination);
    }

    /**
     * Variant used while acrobatics is active. It acts only when no block supports the player,
     * then searches the 3x3 blocks just below for a narrow top within 0.2 of the feet.
     */
    private static void balance(ServerPlayer player, State state) {
        if (player.isPassenger() || player.isFallFlying()) return;
        var delta = player.position().subtract(state.lastPosition);
        if (delta.horizontalDistanceSqr() < 1.0E-4 || delta.horizontalDistanceSqr() > 1) return;
        if (player.fallDistance > 1) return;
        if (player.level().findSupportingBlock(player, player.getBoundingBox().move(0, -0.15, 0)).isPresent()) return;
        var below = BlockPos.containing(player.getX(), player.getY() - 0.2, player.getZ());
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            var pos = below.offset(x, 0, z);
            if (!player.level().hasChunkAt(pos) || !WorldService.mayUse(player, pos)) continue;
            var shape = player.level().getBlockState(pos).getCollisionShape(player.level(), pos);
            if (shape.isEmpty()) continue;
            var box = shape.bounds().move(pos);
            if (Math.abs(box.maxY - player.getY()) > 0.2 || (box.getXsize() > 0.6 && box.getZsize() > 0.6)) continue;
            double nx = Math.clamp(player.getX(), box.minX + 0.03, box.maxX - 0.03);
            double nz = Math.clamp(player.getZ(), box.minZ + 0.03, box.maxZ - 0.03);
            var next = new Vec3(nx, player.getY(), nz);
            // A candidate more than 0.3 blocks away (0.09 squared) is skipped. The first nearby
            // candidate whose short path is clear wins, and the search then stops.
            if (next.distanceToSqr(player.position()) > 0.09) continue;
            if (safePath(player, player.position(), next.subtract(player.position()).normalize(),
                    next.distanceTo(player.position()), false)) {
                moveTo(player, new Vec3(nx, player.getY(), nz));
                return;
            }
        }
    }

    private static void tickRoll(ServerPlayer player, State state) {
        // Each tick advances by ClownMath.step of the remaining distance and runs safePath with
        // support for just that step. A blocked step, a grapple or a failed teleport ends the roll
        // and restores the pose.
        double step = ClownMath.step(state.rollLeft);
        var destination = player.position().add(state.rollDirection.scale(step));
        if (strongGrapple(player) || !safePath(player, player.position(), state.rollDirection, step, true)) {
            state.rollLeft = 0; restorePose(player); say(player, "Rolamento interrompido por obstáculo, falta de apoio ou agarrão."); return;
        }
        player.setPose(Pose.SWIMMING);
        if (!moveTo(player, destination)) { state.rollLeft = 0; restorePose(player); return; }
        // Clamped at 0, so the check for zero below always ends the roll cleanly.
        state.rollLeft = Math.max(0, state.rollLeft - step);
        // Rolling marks an active notice as moved, so it can credit an evasion just like a dodge.
        if (state.notice != null) state.notice.moved = true;
        particles(player, player.position().add(0, 0.2, 0), ParticleTypes.CLOUD, 2);
        if (state.rollLeft == 0) restorePose(player);
    }

    private static void restorePose(ServerPlayer player) {
        // Stands the player up only when a standing box fits at the current position; otherwise
        // the swimming pose stays.
        if (player.getPose() == Pose.SWIMMING && !player.isInWater()
                && player.level().noCollision(player, player.getDimensions(Pose.STANDING).makeBoundingBox(player.position())))
            player.setPose(Pose.STANDING);
    }

    /** Conservative swept pedestrian path; optionally requires continuous support under every sample. */
    private static boolean safePath(ServerPlayer player, Vec3 start, Vec3 direction, double length,
            boolean requireSupport) {
        // Lengths outside 0 to 5.01 fail, which covers the longest use here, the 5-block roll.
        if (!Double.isFinite(length) || length < 0 || length > 5.01) return false;
        // Samples every 0.125 blocks and includes both ends. A length of 5 gives 40 steps and 41
        // points, and a length of 0 tests the start point twice.
        int samples = Math.max(1, (int) Math.ceil(length / 0.125));
        for (int i = 0; i <= samples; i++) {
            var point = start.add(direction.scale(length * i / samples));
            var pos = BlockPos.containing(point);
            if (!player.level().hasChunkAt(pos) || !player.level().getWorldBorder().isWithinBounds(pos)
                    || !WorldService.mayUse(player, pos)) return false;
            // With support required, a 0.58-wide, 0.6-tall box just above the point is tested.
            // Otherwise the player's own box is moved to the point.
            var box = requireSupport
                    ? new AABB(point.x - 0.29, point.y + 0.01, point.z - 0.29,
                    point.x + 0.29, point.y + 0.61, point.z + 0.29)
                    : player.getBoundingBox().move(point.subtract(player.position()));
            // Fluid at the sampled block also fails the path, so rolls and dodges never end in
            // water.
            if (!player.level().noCollision(player, box) || !player.level().getFluidState(pos).isEmpty()) return false;
            // Support is searched 0.15 below the test box, so every sample point needs ground.
            if (requireSupport && player.level().findSupportingBlock(player,
                    box.move(0, -0.15, 0)).isEmpty()) return false;
        }
        return true;
    }

    private static void tickFeign(ServerPlayer player, State state, long now) {
        // Moving more than 1 block from the feign point, or mounting anything, ends the feign with
        // no effect.
        if (player.position().distanceToSqr(state.feignPoint) > 1 || player.isPassenger()) {
            state.feignUntil = 0L; restorePose(player); return;
        }
        // After 40 ticks, each chosen attacker that is still hostile, still targets and sees the
        // player, and is within 16 blocks is frozen for 20 ticks. Mobs already guarded are
        // skipped.
        if (now >= state.feignUntil) {
            state.feignUntil = 0L; restorePose(player);
            for (var attacker : state.feignTargets) {
                if (!attacker.isAlive() || !hostile(player, attacker) || attacker.getTarget() != player
                        || !attacker.hasLineOfSight(player) || player.distanceToSqr(attacker) > 256
                        || GUARDS.containsKey(attacker.getUUID())) continue;
                GUARDS.put(attacker.getUUID(), new Guard(attacker, attacker.isNoAi(), player.getUUID(), now + 20));
                // The flag records whether the mob had AI, so loaded can give it back if the mob
                // is saved while frozen and its Guard entry is gone.
                attacker.getPersistentData().putBoolean("lotm_clown_restore_ai", !attacker.isNoAi());
                attacker.setNoAi(true); attacker.getNavigation().stop(); attacker.setDeltaMovement(Vec3.ZERO);
                particles(player, attacker.getEyePosition(), ParticleTypes.CRIT, 6);
            }
            state.feignTargets.clear();
            say(player, "A abertura de guarda dura 1 s; dano continua normal.");
        } else player.setPose(Pose.SWIMMING);
    }

    private static void restoreGuard(Guard guard) {
        // Restores the stored value only if the mob is alive and still frozen. A mob whose AI was
        // already turned back on is left as it is.
        if (guard.mob.isAlive() && guard.mob.isNoAi()) guard.mob.setNoAi(guard.priorNoAi);
        guard.mob.getPersistentData().remove("lotm_clown_restore_ai");
    }

    /**
     * Returns at most the three nearest hostile mobs in a 16-block box that target the player with
     * mutual line of sight.
     */
    private static List<Mob> visibleAttackers(ServerPlayer player) {
        return player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16),
                mob -> hostile(player, mob) && mob.getTarget() == player && mob.hasLineOfSight(player)
                        && player.hasLineOfSight(mob)).stream()
                .sorted(Comparator.comparingDouble(player::distanceToSqr)).limit(3).toList();
    }

    private static boolean hostile(ServerPlayer player, LivingEntity entity) {
        // An entity counts only if it is a Mob that is an Enemy or an ecology threat, alive, not
        // invulnerable, not allied, without the service or training tags, and in a permitted spot.
        if (!(entity instanceof Mob mob) || !(entity instanceof Enemy
                || WorldService.isEcologyThreat(player, entity)) || !entity.isAlive()
                || entity.isInvulnerable() || entity.isAlliedTo(player)
                || entity.entityTags().contains("lotm_service_npc")
                || entity.entityTags().contains("lotm_training")
                || !WorldService.mayUse(player, entity.blockPosition())) return false;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
        // Three boss types never count. A mob without AI counts only while a Guard froze it or as
        // an ecology threat, so attackers frozen by a feign stay valid targets.
        return !Set.of("minecraft:ender_dragon", "minecraft:wither", "minecraft:warden").contains(id)
                && (!mob.isNoAi() || GUARDS.containsKey(mob.getUUID())
                || WorldService.isEcologyThreat(player, entity));
    }

    /** Only spectral arrows, snowballs and plain untipped arrows can be sent back. */
    private static boolean redirectable(Projectile projectile) {
        var type = projectile.getType();
        return type == EntityTypes.SPECTRAL_ARROW || type == EntityTypes.SNOWBALL
                || type == EntityTypes.ARROW && projectile instanceof AbstractArrow arrow
                && arrow.getPickupItemStackOrigin().is(Items.ARROW)
                && arrow.getPickupItemStackOrigin().getOrDefault(DataComponents.POTION_CONTENTS,
                PotionContents.EMPTY).equals(PotionContents.EMPTY);
    }

    /**
     * Tridents count as physical, so they can be juggled, but redirectable excludes them, so
     * intercept discards them.
     */
    private static boolean physical(Projectile projectile) {
        var type = projectile.getType();
        return type == EntityTypes.ARROW || type == EntityTypes.SPECTRAL_ARROW
                || type == EntityTypes.SNOWBALL || type == EntityTypes.TRIDENT;
    }

    private static boolean physicalThreat(ServerPlayer player, Projectile projectile) {
        // A threat is a live physical projectile still moving faster than 0.01 blocks per tick,
        // fired by a hostile living owner, not already redirected, and in a permitted spot.
        return projectile.isAlive() && physical(projectile) && projectile.getDeltaMovement().lengthSqr() > 1.0E-4
                && projectile.getOwner() instanceof LivingEntity owner && hostile(player, owner)
                && !REFLECTED.containsKey(projectile.getUUID()) && WorldService.mayUse(player, projectile.blockPosition());
    }

    /**
     * Among threats within 16 blocks that the player can see, returns the one with the smallest
     * finite ClownMath.incomingTime toward the centre of the player's box, or null if there is
     * none.
     */
    private static Projectile findThreat(ServerPlayer player, double maxTicks) {
        Projectile best = null; double bestTime = Double.MAX_VALUE;
        for (var projectile : player.level().getEntitiesOfClass(Projectile.class,
                player.getBoundingBox().inflate(16), value -> physicalThreat(player, value))) {
            if (!player.hasLineOfSight(projectile)) continue;
            var relative = projectile.position().subtract(player.getBoundingBox().getCenter());
            var velocity = projectile.getDeltaMovement();
            double time = ClownMath.incomingTime(relative.x, relative.y, relative.z,
                    velocity.x, velocity.y, velocity.z, 1.15, maxTicks);
            if (Double.isFinite(time) && time < bestTime) { bestTime = time; best = projectile; }
        }
        return best;
    }

    private static void announceProjectile(ServerPlayer player, Projectile projectile) {
        // Only projectiles with a living owner are announced. The notice replaces any earlier one,
        // lasts 60 ticks and records the player's box at that moment.
        if (!(projectile.getOwner() instanceof LivingEntity attacker)) return;
        var state = state(player);
        state.notice = new AttackNotice(projectile, attacker, player, now(player) + 60);
        say(player, "Golpe anunciado: projétil de " + attacker.getName().getString() + " vindo de "
                + direction(player, projectile.position()) + ".");
    }

    private static void tickNotice(ServerPlayer player, State state, long now) {
        var notice = state.notice;
        if (notice != null) {
            // A notice ends when the projectile hits, when it times out, or when the attacker dies
            // or stops being hostile.
            if (notice.hit || now > notice.until || !notice.attacker.isAlive() || !hostile(player, notice.attacker)) {
                state.notice = null;
            } else {
                // An evasion counts when the player moved by dodge or roll, is at least 1 block
                // from the original centre, and the projectile's last-tick segment crosses the
                // original box but misses the current box plus 0.1.
                if (notice.moved && player.getBoundingBox().getCenter().distanceToSqr(notice.original) >= 1.0
                        && notice.originalBox.clip(notice.previous, notice.projectile.position()).isPresent()
                        && player.getBoundingBox().inflate(0.1).clip(notice.previous,
                        notice.projectile.position()).isEmpty()
                        && !REFLECTED.containsKey(notice.projectile.getUUID())) {
                    state.evade = new Evade(notice.attacker, now);
                    // Opens a 60-tick counter window on the attacker. prepare uses it as the
                    // fallback target for paper blades.
                    state.counterTarget = notice.attacker.getUUID(); state.counterUntil = now + 60;
                    bridge.onEvaded(player, notice.attacker); state.notice = null;
                    say(player, "Trajetória evitada. Contra-arremesso preparado contra o agressor por 3 s; "
                            + "Facas de papel mantém custo e folha.");
                }
            }
            // previous holds the projectile's position from the prior tick, so each check uses
            // only the latest segment.
            if (state.notice != null) notice.previous = notice.projectile.position();
        }
        // An evasion left unused for more than 60 ticks is dropped, which ends the chance of
        // onHitAfterEvade.
        if (state.evade != null && now - state.evade.at > 60) state.evade = null;
    }

    private static boolean front(ServerPlayer player, Projectile projectile) {
        var toward = projectile.position().subtract(player.getEyePosition()).normalize();
        // The projectile must be within the look cone (cosine above 0.35, about 70 degrees) and
        // moving toward the player's feet position.
        return player.getLookAngle().dot(toward) > 0.35
                && projectile.getDeltaMovement().dot(player.position().subtract(projectile.position())) > 0;
    }

    private static void tickJuggle(ServerPlayer player, State state) {
        // Scans a 2.5-block margin each tick for frontal threats. The counter stops scanning once
        // three have been intercepted.
        var nearby = player.level().getEntitiesOfClass(Projectile.class, player.getBoundingBox().inflate(2.5),
                value -> physicalThreat(player, value) && front(player, value));
        for (var projectile : nearby) if (state.intercepted < 3 && player.hasLineOfSight(projectile)) intercept(player, state, projectile);
    }

    private static void intercept(ServerPlayer player, State state, Projectile projectile) {
        // Each interception uses one of three. The first redirectable projectile, while the marked
        // target is still valid, is turned around; every other projectile is discarded.
        if (state.intercepted >= 3 || !physicalThreat(player, projectile) || !front(player, projectile)
                || !(projectile.getOwner() instanceof LivingEntity attacker)) return;
        state.intercepted++;
        particles(player, projectile.position(), ParticleTypes.CRIT, 8);
        if (!state.reflectedOne && redirectable(projectile)
                && player.level().getEntity(state.marked) instanceof LivingEntity target
                && hostile(player, target) && player.hasLineOfSight(target) && player.distanceToSqr(target) <= 256) {
            state.reflectedOne = true;
            projectile.getPersistentData().putBoolean(REFLECTED_TAG, true);
            // Taking over ownership also makes physicalThreat fail for this projectile, since its
            // owner is no longer hostile and it is listed in REFLECTED.
            projectile.setOwner(player);
            projectile.setPos(player.getEyePosition().add(player.getLookAngle().scale(0.5)));
            // The speed is clamped to between 0.6 and 2.5. For example, 3.0 becomes 2.5 and 0.4
            // becomes 0.6.
            projectile.setDeltaMovement(target.getEyePosition().subtract(projectile.position()).normalize()
                    .scale(Math.clamp(projectile.getDeltaMovement().length(), 0.6, 2.5)));
            projectile.syncVelocity = true;
            if (projectile instanceof AbstractArrow arrow)
                arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
            // The entry lasts 80 ticks; after that tickOwnedEffects discards the projectile.
            REFLECTED.put(projectile.getUUID(), new Reflected(projectile, player.getUUID(), now(player) + 80));
        } else projectile.discard();
        bridge.onDeflected(player, projectile, attacker);
    }

    private static void tickBlades(ServerPlayer player, long now) {
        var blades = BLADES.get(player.getUUID()); if (blades == null) return;
        for (var blade = blades.iterator(); blade.hasNext();) {
            // Blades not yet launched wait in the list without moving.
            var value = blade.next(); if (now < value.launch) continue;
            // Each launched blade moves at most its speed, capped by the 16-block reach. With
            // travelled at 15.05, the step is 0.95.
            double step = Math.min(value.velocity.length(), 16 - value.travelled);
            Vec3 end = value.at.add(value.velocity.normalize().scale(step));
            var block = clip(player, value.at, end, ClipContext.Block.OUTLINE);
            if (block.getType() == HitResult.Type.BLOCK) end = block.getLocation();
            // A segment not allowed by ExpansionPowers removes the blade before any hit is
            // checked.
            if (!ExpansionPowers.lineAllowed(player, value.at, end)) { blade.remove(); continue; }
            // bestDistance starts at the whole segment, so only entities before its end or the
            // wall hit count. The nearest one along the segment wins.
            LivingEntity hit = null; double bestDistance = value.at.distanceToSqr(end);
            for (var entity : player.level().getEntitiesOfClass(LivingEntity.class, new AABB(value.at, end).inflate(0.3),
                    candidate -> candidate != player && candidate.isAlive())) {
                var point = entity.getBoundingBox().inflate(0.1).clip(value.at, end);
                if (point.isPresent() && point.get().distanceToSqr(value.at) <= bestDistance) {
                    bestDistance = point.get().distanceToSqr(value.at); hit = entity;
                }
            }
            if (hit != null) {
                // Any living entity that is hit stops the blade, but only hostile ones take the 3
                // damage.
                if (hostile(player, hit)) PowerDamage.hurt(player, "fool_8_facas_de_papel", hit, 3);
                particles(player, hit.getEyePosition(), ParticleTypes.CRIT, 4); blade.remove(); continue;
            }
            if (block.getType() == HitResult.Type.BLOCK) {
                var pos = block.getBlockPos();
                if (WorldService.mayUse(player, pos)) {
                    var state = player.level().getBlockState(pos);
                    if (state.getBlock() instanceof ButtonBlock button) button.press(state, player.level(), pos, player);
                    else if (state.getBlock() instanceof TripWireBlock) {
                        // The tripwire breaks only if no listener cancels the BreakBlockEvent, so
                        // other listeners can veto it.
                        var eventBreak = new BreakBlockEvent(player.level(), pos, state, player);
                        NeoForge.EVENT_BUS.post(eventBreak);
                        if (!eventBreak.isCanceled()) player.level().destroyBlock(pos, false, player);
                    }
                }
                blade.remove(); continue;
            }
            // A blade entering an unloaded chunk or a protected block is removed before it moves
            // there.
            if (!player.level().hasChunkAt(BlockPos.containing(end)) || !WorldService.mayUse(player, BlockPos.containing(end))) { blade.remove(); continue; }
            value.at = end; value.travelled += step; particles(player, end, ParticleTypes.END_ROD, 1);
            if (value.travelled >= 16) blade.remove();
        }
        // An empty list is removed, so BLADES keeps entries only for players with blades in
        // flight.
        if (blades.isEmpty()) BLADES.remove(player.getUUID());
    }

    private static List<LivingEntity> stageWitnesses(ServerPlayer player) {
        // Adult, visible villagers in an 8-block box around the player, capped at 8.
        return player.level().getEntitiesOfClass(Villager.class, player.getBoundingBox().inflate(8),
                villager -> villager.isAlive() && !villager.isBaby()
                        && player.hasLineOfSight(villager)
                        && WorldService.mayUse(player, villager.blockPosition()))
                .stream().limit(8).map(villager -> (LivingEntity) villager).toList();
    }

    /**
     * Public so outside callers can pass witnesses. It needs an open window, the player within 3
     * blocks of the stage point, and at least one distinct witness villager within 16 blocks in
     * line of sight.
     */
    public static boolean completeStage(ServerPlayer player, Collection<? extends LivingEntity> witnesses) {
        var state = STATES.get(player.getUUID()); long now = now(player);
        if (state == null || state.stageUntil <= now || state.epoch != PlayerService.state(player).epoch()
                || !acquired(player, STAGE) || player.position().distanceToSqr(state.stagePoint) > 9
                || !WorldService.mayUse(player, player.blockPosition())) return false;
        long valid = witnesses.stream().filter(Objects::nonNull)
                .filter(entity -> entity instanceof Villager && entity.isAlive()
                        && entity.level() == player.level() && player.distanceToSqr(entity) <= 256
                        && player.hasLineOfSight(entity)
                        && WorldService.mayUse(player, entity.blockPosition()))
                .map(Entity::getUUID).distinct().limit(8).count();
        if (valid == 0) return false;
        // Setting stageUntil to zero on success makes a second call for the same stage fail.
        state.stageUntil = 0L;
        // The group is the player plus, if the player is on a team, allied visible players within
        // 16 blocks.
        var group = new ArrayList<ServerPlayer>(); group.add(player);
        for (var candidate : player.level().players()) if (candidate != player && candidate.isAlive() && !candidate.isSpectator()
                && player.getTeam() != null && player.isAlliedTo(candidate)
                && player.distanceToSqr(candidate) <= 256 && player.hasLineOfSight(candidate)
                && WorldService.mayUse(player, candidate.blockPosition())) group.add(candidate);
        for (var member : group) {
            // A member who already has a shield gets nothing more, so overlapping stages do not
            // stack. A member without the max absorption attribute is skipped.
            if (!SHIELDS.containsKey(member.getUUID())) {
                var attribute = member.getAttribute(Attributes.MAX_ABSORPTION);
                if (attribute != null) {
                    attribute.addOrUpdateTransientModifier(new AttributeModifier(SHIELD_ID, 6,
                            AttributeModifier.Operation.ADD_VALUE));
                    // Raises the absorption cap by 6 and the current absorption by 6. The shield
                    // lasts 240 ticks, the 12 s in the message.
                    member.setAbsorptionAmount(member.getAbsorptionAmount() + 6);
                    SHIELDS.put(member.getUUID(), new Shield(member, player.getUUID(), now + 240));
                    particles(player, member.getEyePosition(), ParticleTypes.HAPPY_VILLAGER, 10);
                }
            }
        }
        // Patrol-tagged mobs and pillagers within 16 blocks that have AI and that the player can
        // see are sent walking to the stage point.
        for (var mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16),
                mob -> mob.isAlive() && !mob.isNoAi() && (mob.entityTags().contains("lotm_patrol")
                        || BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString()
                        .equals("minecraft:pillager")))) {
            if (WorldService.mayUse(player, mob.blockPosition()) && player.hasLineOfSight(mob))
                mob.getNavigation().moveTo(state.stagePoint.x, state.stagePoint.y, state.stagePoint.z, 1);
        }
        say(player, "Apresentação concluída: 6 HP de absorção para o grupo por 12 s; "
                + "patrulhas próximas notaram o palco.");
        return true;
    }

    private static void removeShield(Shield shield) {
        // Takes back only what the shield still holds. Remaining 2 with absorption 5 leaves 3, and
        // remaining 6 with absorption 4 leaves 0.
        shield.target.setAbsorptionAmount(Math.max(0, shield.target.getAbsorptionAmount()
                - Math.min(shield.remaining, shield.target.getAbsorptionAmount())));
        var attribute = shield.target.getAttribute(Attributes.MAX_ABSORPTION);
        if (attribute != null) attribute.removeModifier(SHIELD_ID);
    }

    private static void tickOwnedEffects(ServerPlayer player, long now) {
        // Only effects owned by this player expire here. An effect whose owner is not ticked waits
        // until clear runs for that owner.
        for (var iterator = GUARDS.entrySet().iterator(); iterator.hasNext();) {
            var guard = iterator.next().getValue();
            if (guard.owner.equals(player.getUUID()) && (guard.until <= now || !guard.mob.isAlive()
                    || guard.mob.level() != player.level() || !WorldService.mayUse(player, guard.mob.blockPosition()))) {
                restoreGuard(guard); iterator.remove();
            }
        }
        for (var iterator = SHIELDS.entrySet().iterator(); iterator.hasNext();) {
            var shield = iterator.next().getValue();
            if (shield.owner.equals(player.getUUID()) && (shield.until <= now || !shield.target.isAlive()
                    || shield.target.isRemoved() || shield.target.level() != player.level())) {
                removeShield(shield); iterator.remove();
            }
        }
        for (var iterator = REFLECTED.entrySet().iterator(); iterator.hasNext();) {
            var reflected = iterator.next().getValue();
            // A projectile that is dead, has left the owner's level or has entered a protected
            // spot is also removed before its 80 ticks are up.
            if (reflected.owner.equals(player.getUUID()) && (reflected.until <= now || !reflected.projectile.isAlive()
                    || reflected.projectile.level() != player.level() || !WorldService.mayUse(player,
                    reflected.projectile.blockPosition()))) {
                if (reflected.projectile.isAlive()) reflected.projectile.discard();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void fall(LivingFallEvent event) {
        // Cancels fall damage with a zero multiplier while acrobatics is active and
        // ClownMath.safeFall accepts the distance. Players with the revamp_fool_corpo module are
        // skipped here.
        if (event.getEntity() instanceof ServerPlayer player
                && !RevampModules.acquired(PlayerService.state(player), "revamp_fool_corpo")
                && acrobaticsActive(player) && WorldService.mayUse(player, player.blockPosition())
                && ClownMath.safeFall(event.getDistance())) event.setDamageMultiplier(0);
    }

    @SubscribeEvent
    public static void impact(ProjectileImpactEvent event) {
        // Handles three cases: a flagged projectile with no map entry is cancelled and removed, a
        // tracked redirected projectile may land only on an entity hostile to its owner, and a
        // projectile striking a juggling player is intercepted.
        var projectile = event.getProjectile(); if (projectile.level().isClientSide()) return;
        var reflected = REFLECTED.get(projectile.getUUID());
        if (reflected == null && projectile.getPersistentData().getBooleanOr(REFLECTED_TAG, false)) {
            event.setCanceled(true); projectile.discard(); return;
        }
        if (reflected != null) {
            var state = STATES.get(reflected.owner);
            // If the owner has no State, the impact is not allowed, so the projectile is removed.
            boolean allowed = state != null && event.getRayTraceResult() instanceof EntityHitResult hit
                    && hit.getEntity() instanceof LivingEntity target && hostile(state.player, target);
            if (!allowed) { event.setCanceled(true); projectile.discard(); }
            return;
        }
        if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.getEntity() instanceof ServerPlayer player) {
            var state = STATES.get(player.getUUID());
            if (state != null && state.juggleUntil > now(player) && state.intercepted < 3
                    && physicalThreat(player, projectile) && front(player, projectile)) {
                // Cancelling the impact stops the hit, and intercept then redirects or discards
                // the projectile and uses up one of the three.
                event.setCanceled(true); intercept(player, state, projectile);
            }
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        // Subtracts the absorbed part of each hit from the shield's remaining amount, so
        // removeShield later takes back only what is left.
        if (event.getEntity().level().isClientSide()) return;
        var shield = SHIELDS.get(event.getEntity().getUUID());
        if (shield != null) shield.remaining = Math.max(0, shield.remaining
                - event.getReduction(DamageContainer.Reduction.ABSORPTION));
        if (event.getEntity() instanceof ServerPlayer player) {
            var state = STATES.get(player.getUUID());
            // Only damage from the announced projectile itself that actually inflicted something
            // marks the notice as hit, which ends it without an evasion.
            if (state != null && state.notice != null && event.getSource().getDirectEntity() == state.notice.projectile
                    && event.getInflictedDamage() > 0) state.notice.hit = true;
        }
        if (event.getSource().getEntity() instanceof ServerPlayer player && event.getHealthDamage() > 0) {
            var state = STATES.get(player.getUUID());
            // The first health damage the player deals to the evaded attacker within 60 ticks uses
            // up the evasion and reports the elapsed ticks.
            if (state != null && state.evade != null && state.evade.attacker.getUUID().equals(event.getEntity().getUUID())
                    && now(player) - state.evade.at <= 60) {
                var evade = state.evade; state.evade = null;
                bridge.onHitAfterEvade(player, event.getEntity(), (int) (now(player) - evade.at));
            }
        }
    }

    @SubscribeEvent
    public static void loaded(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Redirected projectiles never survive a reload. A mob saved while frozen by a feign gets
        // its AI back if it had AI before, and the flag is then removed.
        if (event.getEntity() instanceof Projectile projectile && projectile.getPersistentData().getBooleanOr(REFLECTED_TAG, false)) {
            event.setCanceled(true); projectile.discard(); return;
        }
        if (event.getEntity() instanceof Mob mob && mob.getPersistentData().contains("lotm_clown_restore_ai")) {
            if (mob.getPersistentData().getBooleanOr("lotm_clown_restore_ai", false)) mob.setNoAi(false);
            mob.getPersistentData().remove("lotm_clown_restore_ai");
        }
    }

    private static boolean moveTo(ServerPlayer player, Vec3 point) {
        double previousFall = player.fallDistance;
        var velocity = player.getDeltaMovement();
        // Teleports to absolute coordinates and keeps the rotation. Fall distance and velocity are
        // restored afterwards, so the move neither resets a fall nor stops momentum.
        boolean moved = player.teleportTo(player.level(), point.x, point.y, point.z, Set.of(),
                player.getYRot(), player.getXRot(), false);
        player.fallDistance = previousFall;
        player.setDeltaMovement(velocity);
        return moved;
    }

    private static int paperSlot(ServerPlayer player) {
        // Returns the index of the first paper stack, or -1 when there is none.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(Items.PAPER) && !player.getInventory().getItem(i).isEmpty()) return i;
        return -1;
    }

    private static Vec3 horizontal(Vec3 vector) {
        var flat = new Vec3(vector.x, 0, vector.z);
        // Flattens and normalises the vector. A nearly vertical vector falls back to +z, so
        // callers always get a unit direction.
        return flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private static BlockHitResult clip(ServerPlayer player, Vec3 from, Vec3 to, ClipContext.Block mode) {
        // Block-only ray cast that ignores fluids.
        return player.level().clip(new ClipContext(from, to, mode, ClipContext.Fluid.NONE, player));
    }

    private static String direction(ServerPlayer player, Vec3 point) {
        var relative = point.subtract(player.position());
        // Builds a compass label from the signs of the offset, with negative z as north and
        // negative x as west. An offset of (-3, 0, 5) gives S+O.
        return (relative.z < 0 ? "N" : "S") + (relative.x < 0 ? "+O" : "+E");
    }

    private static void particles(ServerPlayer player, Vec3 point, SimpleParticleType kind, int count) {
        // Sends count particles with a spread of 0.1 and a speed of 0.01.
        player.level().sendParticles(kind, point.x, point.y, point.z, count, 0.1, 0.1, 0.1, 0.01);
    }

    /**
     * Snapshot taken in prepare; at must equal the tick in which execute runs.
     */
    private record Plan(String id, long epoch, long at, Vec3 start, Vec3 aim, UUID target, String expression) {}
    private record Channel(Plan plan, long finish) {}
    /**
     * Per-player timers, all in overworld ticks, tied to one player object, epoch and dimension. A
     * mismatch in any of these makes state() and tick discard it.
     */
    private static final class State {
        final ServerPlayer player; final long epoch; final String dimension;
        String expression = "calm"; long recovery; long acroUntil; long expressionUntil;
        long dangerUntil; long juggleUntil; long feignUntil; long stageUntil; boolean airUsed;
        boolean reflectedOne; Vec3 stagePoint; Vec3 rollDirection; Vec3 feignPoint; Vec3 lastPosition;
        double rollLeft; int intercepted; UUID marked; UUID counterTarget; long counterUntil;
        Projectile dangerProjectile; AttackNotice notice; Evade evade;
        final List<Mob> feignTargets = new ArrayList<>();
        State(ServerPlayer player) { this.player = player; epoch = PlayerService.state(player).epoch();
            dimension = player.level().dimension().identifier().toString(); lastPosition = player.position(); }
    }
    /**
     * original and originalBox fix the player's position at announcement time. previous, moved and
     * hit are updated by tickNotice, by dodge and tickRoll, and by the damage handler.
     */
    private static final class AttackNotice {
        final Projectile projectile; final LivingEntity attacker; final Vec3 original;
        final AABB originalBox; final long until; Vec3 previous; boolean moved; boolean hit;
        AttackNotice(Projectile projectile, LivingEntity attacker, ServerPlayer player, long until) {
            this.projectile = projectile; this.attacker = attacker; original = player.getBoundingBox().getCenter();
            originalBox = player.getBoundingBox().inflate(0.1); previous = projectile.position(); this.until = until;
        }
    }
    private record Evade(LivingEntity attacker, long at) {}
    /**
     * travelled starts at 0.35, the spawn offset from the eyes, so the total reach from the eyes
     * is 16 blocks.
     */
    private static final class Blade {
        Vec3 at; final Vec3 velocity; final long launch; double travelled = 0.35;
        Blade(Vec3 at, Vec3 velocity, long launch) { this.at = at; this.velocity = velocity; this.launch = launch; }
    }
    private record Guard(Mob mob, boolean priorNoAi, UUID owner, long until) {}
    private record Reflected(Projectile projectile, UUID owner, long until) {}
    /**
     * remaining starts at the 6 points granted and falls as damage is absorbed.
     */
    private static final class Shield { final ServerPlayer target; final UUID owner; final long until; float remaining = 6;
        Shield(ServerPlayer target, UUID owner, long until) { this.target = target; this.owner = owner; this.until = until; } }

    /**
     * STATES, PREPARED, CHANNELS and BLADES are keyed by player UUID. GUARDS is keyed by mob,
     * REFLECTED by projectile and SHIELDS by shielded player, and their owner fields tie them back
     * to the player who caused them.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private static final Map<UUID, List<Blade>> BLADES = new HashMap<>();
    private static final Map<UUID, Guard> GUARDS = new HashMap<>();
    private static final Map<UUID, Reflected> REFLECTED = new HashMap<>();
    private static final Map<UUID, Shield> SHIELDS = new HashMap<>();
}
