/*
 * Runs the server side of a set of string-keyed hotkey abilities plus one passive warning, with
 * all per-player state held in static maps keyed by player UUID. Each hotkey use takes two calls:
 * prepare checks aim and requirements and stores a Plan, then execute, on the same game tick,
 * turns it into a timed Channel or, for the seal, places a Seal at once. The per-player tick
 * commits kill echoes, advances or interrupts channels, keeps seals and runs the passive. Event
 * handlers absorb spiritual damage inside seals, break channels on health loss, cancel apparition
 * spawns and queue kills as pending echoes. Mission-specific checks and results go through a
 * replaceable MissionBridge.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.powers.CastAim;
import br.com.dalnoren.powers.SkillRevisions;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.expansion.ExpansionCreatureCatalog;
import br.com.dalnoren.world.expansion.ExpansionCreatures;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public final class FoolAbilities {
    public static final String VISION = "fool_9_visao_espiritual";
    public static final String RITUAL = "fool_9_adivinhacao_ritual";
    public static final String DREAM = "fool_9_adivinhacao_onirica";
    public static final String INTUITION = "fool_9_intuicao_espiritual";
    public static final String PENDULUM = "fool_9_r2_pendulo_de_prospeccao";
    public static final String ECHO = "fool_9_r2_interrogatorio_de_vestigio";
    public static final String SEAL = "fool_9_r2_selo_contra_assombracao";
    public static final String OMENS = "fool_9_r2_conferencia_de_pressagios";

    /**
     * Every id handled here; prepare refuses any id outside this set, and implemented() hands this
     * same set out.
     */
    private static final Set<String> IDS = Set.of(VISION, RITUAL, DREAM, INTUITION,
            PENDULUM, ECHO, SEAL, OMENS);
    private static final Set<String> MISSION_IDS = Set.of(RITUAL, DREAM, PENDULUM, OMENS);

    /**
     * Hooks into mission logic: validate returns a refusal message or null when the player is
     * ready, and complete runs when a mission-backed channel finishes. The default hooks do
     * nothing, and the default inspectBlock returns null, which makes every block target refused
     * by the spiritual vision.
     */
    public interface MissionBridge {
        String validate(ServerPlayer player, String abilityId);
        void complete(ServerPlayer player, String abilityId);
        default void onAura(ServerPlayer player, LivingEntity target) {
        }
        default void onBanished(ServerPlayer player, LivingEntity apparition) {
        }
        default void onEcho(ServerPlayer player, String entityType, String biomeId) {
        }
        default String inspectBlock(ServerPlayer player, BlockPos position) {
            return null;
        }
    }

    /**
     * Refuses every validation until setMissionBridge replaces it, so prepare sends RITUAL, DREAM,
     * PENDULUM and OMENS down the world-reading path.
     */
    private static MissionBridge bridge = new MissionBridge() {
        @Override
        public String validate(ServerPlayer player, String abilityId) {
            return "Este cenário ainda não está disponível.";
        }

        @Override
        public void complete(ServerPlayer player, String abilityId) {
        }
    };

    /**
     * Snapshot taken by prepare; execute accepts it only when preparedAt equals the current tick
     * and epoch still matches, and the channel later compares dimension and epoch again.
     */
    private record Plan(String id, UUID target, BlockPos block, long epoch, ResourceKey<Level> dimension,
                        Vec3 start, long preparedAt, boolean worldReading, SeerWorldReading.Focus focus) {
    }

    /**
     * Times are overworld game ticks; finish is ignored for DREAM, which instead waits for sleep
     * up to 1200 ticks after started.
     */
    private record Channel(Plan plan, long started, long finish) {
    }

    /**
     * Keyed by the dead creature's UUID; point sits half a block above where it died and until is
     * the death tick plus 2400 (two minutes).
     */
    private record Echo(UUID creature, String type, String name, String biome, Vec3 point,
                        ResourceKey<Level> dimension, long until) {
    }

    /**
     * Keeps the death event itself so a later tick can see whether another handler cancelled it.
     */
    private record PendingEcho(LivingDeathEvent event, Echo echo, long epoch, long recordedAt) {
    }

    /**
     * observation is where the gaze landed, since is the tick it settled there, and warned holds
     * the mob already announced until the gaze moves and the state is replaced.
     */
    private static final class Intuition {
        Vec3 observation;
        long since;
        UUID warned;

        Intuition(Vec3 observation, long since) {
            this.observation = observation;
            this.since = since;
        }
    }

    /**
     * entered and resolved make each apparition report banishment at most once; capacity is 8 HP
     * of absorption shared by all victims for the seal's whole life.
     */
    private static final class Seal {
        final UUID owner;
        final ResourceKey<Level> dimension;
        final BlockPos center;
        final long until;
        final long epoch;
        final Set<UUID> entered = new HashSet<>();
        final Set<UUID> resolved = new HashSet<>();
        float capacity = 8;

        Seal(ServerPlayer player, long now) {
            owner = player.getUUID();
            dimension = player.level().dimension();
            center = player.blockPosition();
            // 300 ticks gives the 15 seconds promised in the description.
            until = now + 300;
            // Stored so validSeal dissolves the circle once the player's epoch changes.
            epoch = PlayerService.state(player).epoch();
        }
    }

    /**
     * Holds at most one pending plan per player; prepare overwrites it and execute always removes
     * it.
     */
    private static final Map<UUID, Plan> PREPARED = new HashMap<>();
    /**
     * A player is channeling exactly while they have an entry here.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Insertion order lets commitEchoes evict the oldest echo first when more than 16 are held.
     */
    private static final Map<UUID, LinkedHashMap<UUID, Echo>> ECHOES = new HashMap<>();

    // Deaths are held until a later tick so that cancelled deaths leave no echo.
    private static final Map<UUID, ArrayDeque<PendingEcho>> PENDING_ECHOES = new HashMap<>();
    private static final Map<UUID, Intuition> INTUITIONS = new HashMap<>();
    /**
     * One seal per player; prepare refuses a second while one is stored.
     */
    private static final Map<UUID, Seal> SEALS = new HashMap<>();

    private FoolAbilities() {
    }

    public static void setMissionBridge(MissionBridge value) {
        // A null bridge throws NullPointerException and leaves the current bridge in place.
        bridge = Objects.requireNonNull(value);
    }

    public static Set<String> implemented() {
        return IDS;
    }

    public static String description(String id) {
        // A revised text overrides the built-in ones, and any id outside the switch falls through
        // to the catalog entry.
        String revised = SkillRevisions.description(id);
        if (revised != null) return revised;
        return switch (id) {
            case VISION -> "Observe a mesma criatura por 2 s a até 16 blocos. Exibe vida em corações, "
                    + "vivo/morto-vivo e influências espirituais registradas; também lê selos de contratos. "
                    + "Disponível sem missão.";
            case RITUAL -> "Mire na mesma criatura ou bloco por 0,5 s, até 16 blocos. Leia saúde em "
                    + "corações, coordenadas e condições de coleta das fontes. Sem alvo, examina o lugar. "
                    + "Pistas válidas interpretam o contrato; agache ao ativar para ler o mundo. Um contrato incompleto nunca bloqueia a leitura normal. Não prevê o futuro.";
            case DREAM -> "Prepare a até 4 blocos de uma cama e deite em até 60 s; o sono deve ser "
                    + "permitido pelo Minecraft. No instante do sono, lê bioma, chuva e hostis visíveis a "
                    + "até 24 blocos. Pistas válidas revelam o sonho do contrato; agache ao ativar para observar o mundo. Não concede digestão só por ativar.";
            case INTUITION -> "Passiva: ao permanecer atento, avisa de hostis visíveis que estejam "
                    + "preparando ameaça próxima. Não detecta jogadores através de paredes nem torna "
                    + "ataques inofensivos.";
            case PENDULUM -> "Concentre-se por 0,5 s. Encontra minério ou fonte LotM madura em raio de "
                    + "12 blocos, Y ±6, sem carregar chunks. Mostra direção, distância e XYZ. Segure um minério, mineral bruto/lingote ou ingrediente de fonte para filtrar; a amostra não é consumida. Pistas válidas comparam o contrato; agache para forçar a busca normal.";
            case ECHO -> "Após derrotar uma criatura, mire no eco visível a até 16 blocos. O exame "
                    + "revela seu tipo e bioma observado; o eco expira e não dá saque extra. Funciona "
                    + "fora de contratos.";
            case SEAL -> "Consome 1 giz ritual sobre chão contínuo de raio 2. Por 15 s, absorve até 8 HP "
                    + "de dano mágico compartilhados e repele aparições. Afeta sua própria área; não "
                    + "exige assombração ou missão ativa.";
            case OMENS -> "Concentre-se imóvel por 4 s. Localiza o hostil visível mais próximo a até "
                    + "24 blocos, informa luz de 0–15 e cobertura do céu. Duas pistas válidas fazem a "
                    + "contraprova do contrato; agache para observar o mundo. É uma fotografia do presente, não uma "
                    + "garantia de segurança. Não concede digestão automaticamente.";
            default -> Catalog.INSTANCE.ability(id).description();
        };
    }

    public static boolean isChanneling(UUID player) {
        return CHANNELS.containsKey(player);
    }

    public static void discardPrepared(UUID player) {
        PREPARED.remove(player);
    }

    /**
     * Drops every kind of state for the player, including an active seal and any stored
     * world-reading state.
     */
    public static void clear(UUID player) {
        PREPARED.remove(player);
        CHANNELS.remove(player);
        ECHOES.remove(player);
        PENDING_ECHOES.remove(player);
        INTUITIONS.remove(player);
        SEALS.remove(player);
        SeerWorldReading.clear(player);
    }

    private static long now(ServerPlayer player) {
        // All timestamps in this class use overworld time, so values compare correctly while
        // players sit in different dimensions.
        return player.level().getServer().overworld().getGameTime();
    }

    private static void notice(ServerPlayer player, String message) {
        // The same text goes to chat and to the action-bar overlay.
        player.sendSystemMessage(L10n.component(message));
        player.sendOverlayMessage(L10n.component(message));
    }

    private static boolean acquired(ServerPlayer player, String id) {
        return PlayerService.state(player).availableAbilityIds().contains(id);
    }

    private static String ownerTag(UUID owner) {
        return "lotm_owner_" + owner;
    }

    /**
     * Any one of three tests suffices: the apparition tag, being a Vex, or an expansion species
     * whose id contains wraith or spirit; the null check only guards the species test.
     */
    private static boolean apparition(Entity entity) {
        ExpansionCreatureCatalog.Species species = ExpansionCreatures.species(entity);
        return entity.entityTags().contains("lotm_apparition") || entity instanceof Vex
                || species != null && (species.id().contains("wraith") || species.id().contains("spirit"));
    }

    private static boolean ownApparition(Entity entity, UUID owner) {
        // Untagged apparitions count as belonging to every owner, while one tagged for another
        // owner is excluded.
        return apparition(entity) && (entity.entityTags().contains(ownerTag(owner))
                || entity.entityTags().stream().noneMatch(tag -> tag.startsWith("lotm_owner_")));
    }

    /**
     * Returns null on success or a refusal message; the earlier plan is discarded first, so a
     * failed prepare leaves nothing for execute to run.
     */
    public static String prepare(ServerPlayer player, String id) {
        PREPARED.remove(player.getUUID());
        // The intuition is passive and has no hotkey action.
        if (!IDS.contains(id) || id.equals(INTUITION)) return "Este poder não é uma ação de hotkey.";
        if (!player.isAlive() || player.isSpectator() || !acquired(player, id)) return "Poder indisponível para este personagem.";
        if (isChanneling(player.getUUID())) return "Conclua ou cancele a observação em andamento.";
        UUID target = null;
        BlockPos block = null;
        boolean worldReading = false;
        SeerWorldReading.Focus focus = null;
        if (id.equals(VISION)) {
            LivingEntity looked = lookedAt(player, 16);
            // A creature in a location the player may not use falls through to the block check
            // rather than refusing outright.
            if (looked != null && WorldService.mayUse(player, looked.blockPosition())) {
                target = looked.getUUID();
            } else {
                BlockHitResult hit = lookedBlock(player, 16);
                // A block counts only when the bridge can read something on it.
                if (hit.getType() != HitResult.Type.BLOCK || bridge.inspectBlock(player, hit.getBlockPos()) == null)
                    return "Observe uma criatura visível ou um selo de missão a até 16 blocos.";
                block = hit.getBlockPos();
            }
        } else if (id.equals(ECHO)) {
            Echo echo = lookedEcho(player);
            if (echo == null) return "Olhe para o eco de uma criatura que você derrotou recentemente, a até 16 blocos.";
            target = echo.creature;
        } else if (id.equals(SEAL)) {
            if (SEALS.containsKey(player.getUUID())) return "Seu círculo ainda está ativo.";
            if (!continuousFloor(player, player.blockPosition()))
                return "O círculo precisa de chão contínuo, livre e autorizado num raio de 2 blocos.";
            // Chalk is only checked here; execute consumes it.
            if (chalkSlot(player) < 0) return "Leve uma unidade de giz ritual para traçar o círculo.";
            block = player.blockPosition();
        } else {
            if (id.equals(DREAM)) {
                // The bed check runs before the mission check, so a missing bed refuses even a
                // world reading.
                String bedProblem = SeerWorldReading.validate(player, id, null);
                if (bedProblem != null) return bedProblem;
            }
            String problem = bridge.validate(player, id);
            // A mission refusal is never shown; it, like sneaking, switches to a world reading
            // whose own refusal is returned instead.
            if (problem != null || player.isShiftKeyDown()) {
                focus = SeerWorldReading.capture(player, id);
                String refusal = SeerWorldReading.validate(player, id, focus);
                if (refusal != null) return refusal;
                worldReading = true;
            }
        }
        // Records the tick, epoch, dimension and start position that execute and tickChannel
        // compare against later.
        PREPARED.put(player.getUUID(), new Plan(id, target, block, PlayerService.state(player).epoch(),
                player.level().dimension(), player.position(), now(player), worldReading, focus));
        return null;
    }

    public static void execute(ServerPlayer player, String id) {
        // The plan is removed before any check, so a mismatched or stale call consumes it and a
        // retry needs a fresh prepare.
        Plan plan = PREPARED.remove(player.getUUID());
        if (plan == null || !plan.id.equals(id) || plan.preparedAt != now(player)
                || plan.epoch != PlayerService.state(player).epoch()) return;
        if (id.equals(SEAL)) {
            int slot = chalkSlot(player);
            // Chalk and floor are checked again because either may have changed since prepare.
            if (slot < 0 || !continuousFloor(player, plan.block)) return;
            player.getInventory().getItem(slot).shrink(1);
            player.getInventory().setChanged();
            SEALS.put(player.getUUID(), new Seal(player, now(player)));
            notice(player, "Círculo traçado: 8 HP espirituais compartilhados, 15 segundos.");
            SkillFeedback.success(player, id, player.position());
            return;
        }
        // 40 ticks is 2 s for vision, 80 is 4 s for omens, and every other channelled id, ECHO
        // included, takes 10 ticks (0.5 s).
        int ticks = id.equals(VISION) ? 40 : id.equals(OMENS) ? 80 : 10;
        CHANNELS.put(player.getUUID(), new Channel(plan, now(player), now(player) + ticks));
        // The dream shows a 1200-tick (60 s) bar because it ends on sleep, not on its nominal
        // finish.
        SkillFeedback.begin(player, id, id.equals(DREAM) ? 1200 : ticks);
        notice(player, id.equals(DREAM) ? "Sonho preparado. Deite na cama em até 60 s; o sono segue as regras do Minecraft."
                : id.equals(VISION) ? "Observe o mesmo alvo por 2 segundos."
                : plan.worldReading ? "Leitura do mundo: mantenha o foco por " + ticks / 20.0 + " s."
                : id.equals(OMENS) ? "Examine as duas pistas sem se afastar por 4 segundos."
                : "Interpretando a pista do contrato...");
    }

    public static void cancel(ServerPlayer player) {
        // Notifies only when a channel was actually running; the pending plan is discarded either
        // way.
        Channel removed = CHANNELS.remove(player.getUUID());
        if (removed != null) {
            notice(player, "Concentração encerrada; custo e recarga permanecem.");
            SkillFeedback.cancel(player, removed.plan.id, "Concentração encerrada.");
        }
        PREPARED.remove(player.getUUID());
    }

    public static void tick(ServerPlayer player) {
        // Dead or spectating players lose every kind of state at once.
        if (!player.isAlive() || player.isSpectator()) {
            clear(player.getUUID());
            return;
        }
        long now = now(player);
        Channel channel = CHANNELS.get(player.getUUID());
        // Committing echoes before the channel lets an echo from an earlier tick be examined this
        // same tick.
        commitEchoes(player, now);
        if (channel != null) tickChannel(player, channel, now);
        Seal seal = SEALS.get(player.getUUID());
        if (seal != null) tickSeal(player, seal, now);
        if (acquired(player, INTUITION)) tickIntuition(player, now); else INTUITIONS.remove(player.getUUID());
        LinkedHashMap<UUID, Echo> echoes = ECHOES.get(player.getUUID());
        if (echoes != null) {
            // Expired echoes are purged every tick, and the map entry goes once nothing is left.
            echoes.values().removeIf(echo -> echo.until <= now);
            if (echoes.isEmpty()) ECHOES.remove(player.getUUID());
            else if (now % 20 == 0) {
                for (Echo echo : echoes.values()) {
                    if (echo.dimension.equals(player.level().dimension())
                            && echo.point.distanceToSqr(player.getEyePosition()) <= 256
                            && visiblePoint(player, echo.point))
                        particle(player, echo.point, ParticleTypes.SOUL);
                }
            }
        }
    }

    /**
     * Each tick first looks for a reason to interrupt, then waits for completion; only after both
     * does it deliver the result.
     */
    private static void tickChannel(ServerPlayer player, Channel channel, long now) {
        Plan plan = channel.plan;
        String interrupted = null;
        // Losing the ability, changing epoch or changing dimension stops every kind of channel.
        if (plan.epoch != PlayerService.state(player).epoch()
                || !plan.dimension.equals(player.level().dimension())
                || !acquired(player, plan.id)) interrupted = "Aquisição ou dimensão mudou.";
        else if (player.containerMenu != player.inventoryMenu)
            interrupted = "A interação com um container interrompeu o exame.";
        else if (plan.id.equals(VISION)) {
            if (plan.target != null) {
                Entity entity = player.level().getEntity(plan.target);
                if (!(entity instanceof LivingEntity target) || !CastAim.visible(player, target, 16))
                    interrupted = "Você perdeu o alvo observado ou a permissão de leitura.";
            } else if (!CastAim.visible(player, plan.block, 16) || bridge.inspectBlock(player, plan.block) == null)
                interrupted = "O selo não está mais visível ou autorizado.";
        } else if (plan.id.equals(ECHO)) {
            LinkedHashMap<UUID, Echo> echoes = ECHOES.get(player.getUUID());
            Echo echo = echoes == null ? null : echoes.get(plan.target);
            if (echo == null || echo.until <= now || !echo.dimension.equals(player.level().dimension())
                    || echo.point.distanceToSqr(player.getEyePosition()) > 256 || !visiblePoint(player, echo.point))
                interrupted = "O eco saiu do foco.";
        } else interrupted = plan.worldReading ? SeerWorldReading.validate(player, plan.id, plan.focus)
                : bridge.validate(player, plan.id);
        if (interrupted != null) {
            CHANNELS.remove(player.getUUID());
            notice(player, interrupted + " Custo e recarga mantidos.");
            SkillFeedback.cancel(player, plan.id, interrupted);
            return;
        }
        if (plan.id.equals(DREAM)) {
            // The dream waits at most 1200 ticks after starting for the player to fall asleep and
            // completes on the first tick they are sleeping.
            if (now - channel.started > 1200) {
                CHANNELS.remove(player.getUUID());
                notice(player, "O preparo onírico expirou sem sono.");
                SkillFeedback.cancel(player, plan.id, "O preparo onírico expirou sem sono.");
                return;
            }
            if (!player.isSleeping()) return;
        } else if (now < channel.finish) {
            if (now % 10 == 0) particle(player, player.getEyePosition().add(player.getLookAngle().scale(0.6)),
                    ParticleTypes.ENCHANT);
            return;
        }
        // Removed before the result is built, so code called from here no longer sees the player
        // as channeling.
        CHANNELS.remove(player.getUUID());
        if (plan.id.equals(VISION)) {
            if (plan.target != null) {
                Entity entity = player.level().getEntity(plan.target);
                if (entity instanceof LivingEntity target) {
                    // Apparition status wins over undead, and anything else is reported as living.
                    String nature = apparition(target) ? "aparição espiritual"
                            : target.isInvertedHealAndHarm() ? "morto-vivo" : "vivo";
                    // A wound counts when tagged, or when the creature is below full health and
                    // the source from getLastDamageSource(600) is spiritual.
                    boolean spiritualWound = target.entityTags().contains("lotm_spiritual_wound")
                            || target.getHealth() < target.getMaxHealth()
                                    && spiritualDamage(target.getLastDamageSource(600));
                    String wound = spiritualWound
                            ? "ferimento espiritual recente detectado"
                            : "sem ferimento espiritual detectável";
                    boolean influenced = target.entityTags().contains("lotm_external_influence")
                            || target.entityTags().stream().anyMatch(tag -> tag.startsWith("lotm_contract_"));
                    String external = influenced
                            ? "influência ritual externa detectada"
                            : "sem influência externa detectável";
                    String hidden = target.entityTags().contains("lotm_hidden_seal")
                            ? "selo oculto revelado" : "sem selo detectável";
                    // Hearts are health halved and rounded up as a double, so 7 of 20 HP reads
                    // 4.0/10.0.
                    notice(player, target.getName().getString() + ": " + nature + "; " + wound + "; "
                            + external + "; " + hidden
                            + ". Saúde " + Math.ceil(target.getHealth() / 2) + "/"
                            + Math.ceil(target.getMaxHealth() / 2) + " corações.");
                    particle(player, target.getEyePosition(), ParticleTypes.GLOW);
                    SkillFeedback.success(player, plan.id, target.position());
                    bridge.onAura(player, target);
                    MagicianAbilities.revealObservedIllusion(player, target);
                }
            } else {
                // The block is read again at completion, and nothing is shown if it no longer
                // yields a reading.
                String reading = bridge.inspectBlock(player, plan.block);
                if (reading != null) {
                    notice(player, reading);
                    SkillFeedback.reading(player, plan.id, reading);
                }
            }
        } else if (plan.id.equals(ECHO)) {
            LinkedHashMap<UUID, Echo> echoes = ECHOES.get(player.getUUID());
            // Removing the echo means each echo can be examined only once.
            Echo echo = echoes == null ? null : echoes.remove(plan.target);
            if (echo != null) {
                String report = "Eco de " + echo.name + ": o habitat observado nesta morte foi "
                        + echo.biome + ". Informação registrada; nenhum saque adicional.";
                notice(player, report);
                SkillFeedback.reading(player, plan.id, report);
                bridge.onEcho(player, echo.type, echo.biome);
            }
        } else if (plan.worldReading) {
            // A null reading ends the channel without a message.
            SeerWorldReading.Reading reading = SeerWorldReading.read(player, plan.id, plan.focus);
            if (reading != null) {
                notice(player, reading.summary());
                SeerWorldReading.publish(player, plan.id, reading);
            }
        } else {
            bridge.complete(player, plan.id);
            SkillFeedback.success(player, plan.id, player.position());
        }
    }

    private static int chalkSlot(ServerPlayer player) {
        // Scans every inventory slot and returns the first non-empty one holding chalk, or -1 when
        // there is none.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++)
            if (player.getInventory().getItem(slot).is(LotmMod.CHALK.get())
                    && !player.getInventory().getItem(slot).isEmpty()) return slot;
        return -1;
    }

    private static boolean continuousFloor(ServerPlayer player, BlockPos center) {
        // The offsets with x² + z² ≤ 4 form a 13-column disc: 5 columns where x is 0, 3 for each x
        // of ±1 and 1 for each x of ±2.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) if (x * x + z * z <= 4) {
            BlockPos floor = center.offset(x, 0, z).below();
            BlockPos at = floor.above();
            // Unloaded chunks fail the check instead of being loaded, and each column must lie
            // inside the border and be open to the player.
            if (!player.level().hasChunkAt(floor)
                    || !player.level().getWorldBorder().isWithinBounds(at)
                    || !player.level().mayInteract(player, floor) || !player.mayInteract(player.level(), floor))
                return false;
            // Each column needs a sturdy top face under the center's level and an empty, dry space
            // at that level.
            if (!player.level().getBlockState(floor).isFaceSturdy(player.level(), floor, Direction.UP)
                    || !player.level().getBlockState(at).getCollisionShape(player.level(), at).isEmpty()
                    || !player.level().getFluidState(at).isEmpty()) return false;
        }
        return true;
    }

    private static boolean inside(Seal seal, Vec3 position) {
        // Covers from half a block below the center's level to three above, within 2 blocks
        // horizontally of the block center; an offset of 1.5 on both x and z gives 4.5 and lies
        // outside.
        return position.y >= seal.center.getY() - .5 && position.y <= seal.center.getY() + 3
                && Math.pow(position.x - (seal.center.getX() + .5), 2)
                + Math.pow(position.z - (seal.center.getZ() + .5), 2) <= 4;
    }

    private static boolean validSeal(ServerPlayer player, Seal seal, long now) {
        // An owner who is offline (null) invalidates the seal, and the floor is checked again each
        // call, so breaking a floor block dissolves the circle.
        return player != null && player.isAlive() && !player.isSpectator() && now < seal.until
                && seal.epoch == PlayerService.state(player).epoch()
                && seal.dimension.equals(player.level().dimension())
                && acquired(player, SEAL) && continuousFloor(player, seal.center);
    }

    private static void tickSeal(ServerPlayer owner, Seal seal, long now) {
        // An invalid seal is removed with a message on the owner's next tick.
        if (!validSeal(owner, seal, now)) {
            SEALS.remove(owner.getUUID());
            notice(owner, "O círculo espiritual se desfez.");
            return;
        }
        Vec3 center = Vec3.atCenterOf(seal.center);
        // Every 10 ticks draws 16 particles π/8 apart on a 2-block ring just above the floor.
        if (now % 10 == 0) for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8;
            owner.level().sendParticles(ParticleTypes.END_ROD, center.x + Math.cos(angle) * 2,
                    seal.center.getY() + .07, center.z + Math.sin(angle) * 2, 1, 0, 0, 0, 0);
        }
        // Checks apparitions that count as the owner's within 4 blocks of the center block's box.
        for (LivingEntity entity : owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(seal.center).inflate(4), candidate -> candidate.isAlive()
                        && ownApparition(candidate, seal.owner))) {
            if (inside(seal, entity.position())) {
                seal.entered.add(entity.getUUID());
                Vec3 push = entity.position().subtract(center);
                push = new Vec3(push.x, 0, push.z);
                // An apparition exactly at the center gets a push along +x, since a zero vector
                // cannot be normalized.
                if (push.lengthSqr() < .01) push = new Vec3(1, 0, 0);
                // The push is horizontal at 0.45 with a slight 0.08 lift, and a mob also loses its
                // target and path so it does not walk straight back.
                push = push.normalize().scale(.45);
                if (entity instanceof Mob mob) {
                    mob.setTarget(null);
                    mob.getNavigation().stop();
                }
                entity.setDeltaMovement(push.x, .08, push.z);
            } else if (seal.entered.contains(entity.getUUID()) && !seal.resolved.contains(entity.getUUID())
                    && entity.position().distanceToSqr(center) > 6.25) {
                seal.resolved.add(entity.getUUID());
                bridge.onBanished(owner, entity);
            }
        }
    }

    @SubscribeEvent
    public static void damage(LivingDamageEvent.Pre event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide() || event.getNewDamage() <= 0) return;
        Entity attacker = event.getSource().getEntity();
        boolean spiritual = event.getSource().is(DamageTypes.MAGIC)
                || event.getSource().is(DamageTypes.INDIRECT_MAGIC)
                || attacker != null && apparition(attacker);
        if (!spiritual) return;
        // Only the first eligible seal that iteration meets absorbs; the return after absorbing
        // stops seals from stacking.
        for (Seal seal : SEALS.values()) {
            if (seal.capacity <= 0 || !seal.dimension.equals(victim.level().dimension())
                    || !inside(seal, victim.position())
                    || seal.until <= victim.level().getServer().overworld().getGameTime()) continue;
            ServerPlayer owner = victim.level().getServer().getPlayerList().getPlayer(seal.owner);
            if (!validSeal(owner, seal, victim.level().getServer().overworld().getGameTime())) continue;
            // Other players in the circle are not protected, though non-player creatures are.
            if (victim instanceof Player && !victim.getUUID().equals(seal.owner)) continue;
            // Apparitions belonging to another owner are not absorbed by this seal.
            if (attacker != null && apparition(attacker) && !ownApparition(attacker, seal.owner)) continue;
            // With capacity 8, a 5-damage hit is fully absorbed leaving 3; the next 5 loses 3 and
            // passes 2 through, and the spent seal is skipped from then on.
            float used = Math.min(seal.capacity, event.getNewDamage());
            seal.capacity -= used;
            event.setNewDamage(event.getNewDamage() - used);
            return;
        }
    }

    @SubscribeEvent
    public static void interruptedByDamage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0 || !(event.getEntity() instanceof ServerPlayer player)) return;
        Channel removed = CHANNELS.remove(player.getUUID());
        if (removed == null) return;
        notice(player, "Dano interrompeu a concentração; custo e recarga permanecem.");
        SkillFeedback.cancel(player, removed.plan.id, "Dano interrompeu a concentração.");
    }

    private static boolean spiritualDamage(DamageSource source) {
        // A null source counts as not spiritual.
        return source != null && (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)
                || source.getEntity() != null && apparition(source.getEntity()));
    }

    /**
     * True only when the owner's seal is valid, in the same dimension and covers the position;
     * client levels and levels without a server always return false.
     */
    public static boolean blocksApparitionSpawn(Level level, Vec3 position, UUID owner) {
        if (level.isClientSide() || level.getServer() == null) return false;
        long now = level.getServer().overworld().getGameTime();
        Seal seal = SEALS.get(owner);
        return seal != null && seal.dimension.equals(level.dimension()) && inside(seal, position)
                && validSeal(level.getServer().getPlayerList().getPlayer(owner), seal, now);
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !apparition(event.getEntity())) return;
        for (Seal seal : SEALS.values()) if (ownApparition(event.getEntity(), seal.owner)
                && blocksApparitionSpawn(event.getLevel(), event.getEntity().position(), seal.owner)) {
            event.setCanceled(true);
            return;
        }
    }

    @SubscribeEvent
    public static void died(LivingDeathEvent event) {
        if (event.isCanceled() || event.getEntity().level().isClientSide()) return;
        if (event.getEntity() instanceof ServerPlayer deceased) {
            clear(deceased.getUUID());
            return;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || !acquired(player, ECHO)) return;
        LivingEntity victim = event.getEntity();
        // Players and tagged service NPCs never leave an echo.
        if (victim instanceof Player || victim.entityTags().contains("lotm_service_npc")) return;
        String biome = player.level().getBiome(victim.blockPosition()).unwrapKey()
                .map(key -> key.identifier().toString()).orElse("bioma desconhecido");
        Echo echo = new Echo(victim.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString(),
                victim.getName().getString(), biome, victim.position().add(0, .5, 0), player.level().dimension(),
                now(player) + 2400);
        // The echo is only queued here and becomes visible after a later tick commits it.
        ArrayDeque<PendingEcho> pending = PENDING_ECHOES.computeIfAbsent(player.getUUID(),
                ignored -> new ArrayDeque<>());
        // At most 16 deaths wait per player; the oldest are dropped first.
        pending.addLast(new PendingEcho(event, echo, PlayerService.state(player).epoch(), now(player)));
        while (pending.size() > 16) pending.removeFirst();
    }

    /**
     * Commits only deaths recorded on earlier ticks, so a cancellation made later in the same
     * death's handling is seen first.
     */
    private static void commitEchoes(ServerPlayer player, long now) {
        ArrayDeque<PendingEcho> pending = PENDING_ECHOES.get(player.getUUID());
        if (pending == null) return;
        while (!pending.isEmpty() && pending.getFirst().recordedAt < now) {
            PendingEcho next = pending.removeFirst();
            // Cancelled deaths, a changed epoch, a lost ability or an already expired echo are
            // dropped without trace.
            if (next.event.isCanceled() || next.epoch != PlayerService.state(player).epoch()
                    || !acquired(player, ECHO) || next.echo.until <= now) continue;
            LinkedHashMap<UUID, Echo> echoes = ECHOES.computeIfAbsent(player.getUUID(),
                    ignored -> new LinkedHashMap<>());
            // A second echo for the same creature keeps the first, and the oldest are evicted past
            // 16.
            echoes.putIfAbsent(next.echo.creature, next.echo);
            while (echoes.size() > 16) echoes.remove(echoes.keySet().iterator().next());
        }
        if (pending.isEmpty()) PENDING_ECHOES.remove(player.getUUID());
    }

    /**
     * Warns about a hostile closing in only after the player has held a steady gaze; opening a
     * container resets the state.
     */
    private static void tickIntuition(ServerPlayer player, long now) {
        if (player.containerMenu != player.inventoryMenu) {
            INTUITIONS.remove(player.getUUID());
            return;
        }
        BlockHitResult looked = lookedBlock(player, 16);
        Vec3 point = looked.getLocation();
        Intuition state = INTUITIONS.get(player.getUUID());
        // Moving the gaze more than 1.5 blocks (2.25 is 1.5 squared) restarts the timer at the new
        // point.
        if (state == null || state.observation.distanceToSqr(point) > 2.25) {
            INTUITIONS.put(player.getUUID(), new Intuition(point, now));
            return;
        }
        // Needs 60 ticks (3 s) of steady gaze, is evaluated every fifth tick, and stays quiet once
        // a warning is given until the state resets.
        if (now - state.since < 60 || now % 5 != 0 || state.warned != null) return;
        Mob threat = null;
        double closest = Double.MAX_VALUE;
        // Only living mobs within 16 blocks that target this player and are not invisible to them
        // count.
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(16),
                mob -> mob.isAlive() && mob.getTarget() == player && !mob.isInvisibleTo(player))) {
            double distance = player.distanceTo(mob);
            // Mobs nearer than 4 blocks or out of sight are skipped.
            if (distance < 4 || !player.hasLineOfSight(mob)) continue;
            // approach is the mob's velocity along the line toward the player; it must exceed 0.01
            // and pass advanceWarning, and the nearest such mob is chosen.
            Vec3 toward = player.position().subtract(mob.position()).normalize();
            double approach = mob.getDeltaMovement().dot(toward);
            if (approach < .01 || !AbilityGeometry.advanceWarning(distance, approach, 3, 30)) continue;
            if (distance < closest) { closest = distance; threat = mob; }
        }
        if (threat == null) return;
        if (!threat.getUUID().equals(state.warned)) {
            state.warned = threat.getUUID();
            notice(player, "Intuição: " + threat.getName().getString() + " se aproxima do local observado.");
            particle(player, threat.getEyePosition(), ParticleTypes.ENCHANT);
        }
    }

    /**
     * Nearest living, visible, non-spectator entity other than the player whose box, grown by 0.1,
     * the look ray crosses before any block; returns null when there is none.
     */
    public static LivingEntity lookedAt(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(range));
        BlockHitResult block = lookedBlock(player, range);
        // Shortening the ray to the block hit, with bestDistance starting at its squared length,
        // excludes entities behind walls.
        if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        LivingEntity best = null;
        double bestDistance = start.distanceToSqr(end);
        for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(start, end).inflate(1), candidate -> candidate != player && candidate.isAlive()
                        && !candidate.isSpectator() && !candidate.isInvisibleTo(player))) {
            var hit = entity.getBoundingBox().inflate(0.1).clip(start, end);
            if (hit.isPresent() && hit.get().distanceToSqr(start) < bestDistance) {
                bestDistance = hit.get().distanceToSqr(start);
                best = entity;
            }
        }
        return best;
    }

    private static BlockHitResult lookedBlock(ServerPlayer player, double range) {
        Vec3 start = player.getEyePosition();
        // Uses collision shapes and ignores fluids; with nothing within range the result is of
        // type MISS at the ray end.
        return player.level().clip(new ClipContext(start, start.add(player.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    }

    private static boolean visiblePoint(ServerPlayer player, Vec3 point) {
        Vec3 start = player.getEyePosition();
        var hit = player.level().clip(new ClipContext(start, point, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // A hit within 0.2 blocks (0.04 is 0.2 squared) of the point still counts as visible, so a
        // point resting on a surface is not hidden by it.
        return hit.getType() == HitResult.Type.MISS || hit.getLocation().distanceToSqr(point) < .04;
    }

    /**
     * Picks the nearest live echo within 16 blocks whose 1.5-block cube the look ray crosses and
     * whose point the eyes can see.
     */
    private static Echo lookedEcho(ServerPlayer player) {
        LinkedHashMap<UUID, Echo> echoes = ECHOES.get(player.getUUID());
        if (echoes == null) return null;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(16));
        Echo best = null;
        double bestDistance = 256;
        for (Echo echo : echoes.values()) {
            if (echo.until <= now(player) || !echo.dimension.equals(player.level().dimension())
                    || !visiblePoint(player, echo.point)) continue;
            if (new AABB(echo.point.add(-.75, -.75, -.75), echo.point.add(.75, .75, .75)).clip(eye, end).isEmpty()) continue;
            double distance = echo.point.distanceToSqr(eye);
            if (distance < bestDistance) { bestDistance = distance; best = echo; }
        }
        return best;
    }

    private static void particle(ServerPlayer player, Vec3 point, SimpleParticleType type) {
        // This overload sends three particles with a 0.12 spread to the given player only.
        player.level().sendParticles(player, type, false, false, point.x, point.y, point.z, 3, .12, .12, .12, .01);
    }
}
