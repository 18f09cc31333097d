/*
 * Runs twelve server-side powers, each keyed by a string id. Active powers pass through prepare,
 * then execute in the same tick, then a timed channel that tick finishes through resolve; passive
 * powers act every tick and through the event handlers. Per-player runtime data sits in static
 * UUID-keyed maps: STATES holds timers, charges and markers, PREPARED the checked plan, CHANNELS
 * casts in progress, and BLINDED mobs hit by the bottle. A player's State is dropped and rebuilt
 * when the character epoch or the dimension changes. Settings that must outlast the entity live in
 * persistent NBT and are copied on clone.
 */
package br.com.dalnoren.powers;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.revamp.HuntNocturne;
import br.com.dalnoren.revamp.RevampModules;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractCauldronBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Poderes de Sequência 9 de Mãe, Lua e Trevas, validados e resolvidos no servidor. */
public final class SequenceNinePowers {
    /**
     * Each id must equal the ability id the character state reports, because acquired, prepare and
     * resolve match on these exact strings.
     */
    public static final String FARM_STRENGTH = "mother_9_forca_de_lavoura";
    public static final String FARM_STEP = "mother_9_passo_entre_sulcos";
    public static final String WEATHER = "mother_9_previsao_de_estacao";
    public static final String BOTTLE = "moon_9_frasco_irritante";
    public static final String COLLECT_STEP = "moon_9_passo_de_coleta";
    public static final String MEDICINE = "moon_9_bancada_de_campanha";
    public static final String NIGHT_VISION = "darkness_9_visao_noturna_natural";
    public static final String NIGHT_VIGOR = "darkness_9_vigor_da_meia_noite";
    public static final String VIGIL = "darkness_9_vigilia";
    public static final String PREMONITION = "darkness_9_pressentimento_noturno";
    public static final String NIGHT_STEP = "darkness_9_passo_do_vigia";
    public static final String DARK_MAP = "darkness_9_mapa_do_breu";

    /**
     * The gate for prepare, and for tick's check on whether the player has any power from this
     * class at all.
     */
    private static final Set<String> IDS = Set.of(
        FARM_STRENGTH, FARM_STEP, WEATHER, BOTTLE, COLLECT_STEP, MEDICINE,
        NIGHT_VISION, NIGHT_VIGOR, VIGIL, PREMONITION, NIGHT_STEP, DARK_MAP);
    /**
     * Modifier identifiers; addAttribute skips adding when a modifier with the same id exists, so
     * calling it every tick stacks nothing.
     */
    private static final Identifier FIELD_STEP = Identifier.fromNamespaceAndPath("lotm", "field_step");
    private static final Identifier NIGHT_SPEED = Identifier.fromNamespaceAndPath("lotm", "night_speed");
    /**
     * Keys in the player's persistent data; cloned copies all four to the respawned entity.
     */
    private static final String VISION_OFF = "lotm_night_vision_off";
    private static final String VIGIL_UNTIL = "lotm_vigil_until";
    private static final String MED_MODE = "lotm_field_medicine_mode";
    private static final String MED_UNTIL = "lotm_field_medicine_cooldown";

    /**
     * Runtime data for one player; every field ending in Until is an overworld game-time tick, and
     * a value at or below now means inactive.
     */
    private static final class State {
        final ServerPlayer player;
        /**
         * Snapshot of the character epoch; state() throws the whole object away when it no longer
         * matches.
         */
        long epoch;
        long strengthUntil, guardUntil, stepUntil, restUntil, mapUntil;
        long heardUntil, silentUntil;
        BlockPos bed;
        /**
         * previous is last tick's position, used to measure walking; heard is the last hostile
         * position sensed, valid until heardUntil.
         */
        Vec3 previous, heard;
        ResourceKey<Level> dimension;
        /**
         * Night-vigor dash charges, earned by walking in the dark and capped at 2 in tick.
         */
        int charges;
        double walked;
        /**
         * True only while the night-vision effect on the player was applied by this class, so
         * removal never strips a potion's effect.
         */
        boolean ownVision;
        Dash dash;
        List<Seen> seen = new ArrayList<>();

        State(ServerPlayer player) {
            this.player = player;
            epoch = PlayerService.state(player).epoch();
            dimension = player.level().dimension();
            previous = player.position();
        }
    }

    /**
     * Snapshot taken by prepare; execute accepts it only in the same tick and epoch, and tick
     * cancels the channel if the dimension or station changed.
     */
    private record Prepared(String id, long epoch, long tick, ResourceKey<Level> dimension,
                            Vec3 position, BlockPos block, String option, CastAim aim) {}
    /**
     * A cast being channelled; resolve runs once the overworld time reaches until.
     */
    private record Channel(Prepared plan, long until) {}
    /**
     * A short movement toward destination, advanced by tick until it arrives, fails a check or
     * reaches until.
     */
    private record Dash(Vec3 destination, long until, boolean silent) {}
    /**
     * A Dark Map marker; hostile marks a mob position rather than a block hit.
     */
    private record Seen(Vec3 point, long until, boolean hostile) {}

    /**
     * All four maps are keyed by UUID; clear removes a player's entries from the first three,
     * while BLINDED holds mob UUIDs and is purged by expiry.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static final Map<UUID, Prepared> PREPARED = new HashMap<>();
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    /**
     * Mob UUID to the tick its bottle blindness ends; beforeDamage and projectile read it, and
     * tick purges expired entries every 20 ticks.
     */
    private static final Map<UUID, Long> BLINDED = new HashMap<>();

    private SequenceNinePowers() {}

    public static Set<String> implemented() { return IDS; }
    /**
     * True while a channel, a dash or a bed rest is running; prepare and the option actions refuse
     * to start while this holds.
     */
    public static boolean isChanneling(UUID player) {
        State s = STATES.get(player);
        return CHANNELS.containsKey(player) || s != null && (s.dash != null || s.restUntil > 0);
    }

    /**
     * Uses the overworld clock so stored deadlines keep one time base whichever dimension the
     * player is in.
     */
    private static long now(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime();
    }

    /**
     * Returns false when revision 9 or later maps the id to a different HuntNocturne id that the
     * character already has, so the replacement wins; otherwise it checks the available ability
     * list.
     */
    private static boolean acquired(ServerPlayer p, String id) {
        CharacterState c = PlayerService.state(p);
        String canonical = RevampModules.replacement(id);
        if (c.revampRevision() >= 9 && !canonical.equals(id)
                && HuntNocturne.ids().contains(canonical) && RevampModules.acquired(c, canonical)) return false;
        return c.availableAbilityIds().contains(id);
    }

    /**
     * Lazily creates the State; a stale one (new epoch or new dimension) goes through clear first,
     * which also strips modifiers and own night vision.
     */
    private static State state(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        if (s != null && (s.epoch != PlayerService.state(p).epoch()
                || !s.dimension.equals(p.level().dimension()))) {
            clear(p.getUUID());
            s = null;
        }
        if (s == null) STATES.put(p.getUUID(), s = new State(p));
        return s;
    }

    /**
     * Sends the text both to chat and to the action-bar overlay.
     */
    private static void say(ServerPlayer p, String text) {
        p.sendSystemMessage(L10n.component(text));
        p.sendOverlayMessage(L10n.component(text));
    }

    /**
     * Full reset: drops plan, channel and State, and undoes the transient step-height and speed
     * modifiers and self-applied night vision.
     */
    public static void clear(UUID id) {
        PREPARED.remove(id);
        CHANNELS.remove(id);
        State s = STATES.remove(id);
        if (s != null) {
            removeAttribute(s.player, Attributes.STEP_HEIGHT, FIELD_STEP);
            removeAttribute(s.player, Attributes.MOVEMENT_SPEED, NIGHT_SPEED);
            removeOwnVision(s);
        }
    }

    /**
     * Softer than clear: stops plan, channel, dash and rest but keeps the State, charges, timers
     * and modifiers.
     */
    public static void cancel(ServerPlayer p) {
        PREPARED.remove(p.getUUID());
        CHANNELS.remove(p.getUUID());
        State s = STATES.get(p.getUUID());
        if (s != null) { s.dash = null; s.restUntil = 0; s.bed = null; }
    }

    /**
     * Returns null on success, otherwise a message or translation key for the player. Checks here
     * only confirm prerequisites; nothing is consumed until resolve, which checks again.
     */
    public static String prepare(ServerPlayer p, String id) {
        // Removed first so any refusal below leaves no stale plan that execute could pick up.
        PREPARED.remove(p.getUUID());
        if (!IDS.contains(id) || !acquired(p, id) || !p.isAlive() || p.isSpectator()
                || p.isSleeping() || p.isPassenger() || !WorldService.mayUse(p, p.blockPosition()))
            return "Poder indisponível.";
        // Passive powers are steered through option and tick, so they only answer with a help key
        // and store no plan.
        if (Set.of(NIGHT_VISION, NIGHT_VIGOR, VIGIL).contains(id)) return "lotm.journal.passive_control_help";
        if (isChanneling(p.getUUID())) return "Conclua ou cancele a concentração atual.";
        State s = state(p);
        BlockPos block = null;
        String option = "";
        switch (id) {
            case FARM_STRENGTH -> { if (!tool(p)) return "Segure uma ferramenta real de mineração/lavoura."; }
            case FARM_STEP -> { if (!p.onGround()) return "Comece o passo em solo firme."; }
            case BOTTLE -> {
                if (count(p, Items.GLASS_BOTTLE) < 1 || count(p, Items.RED_MUSHROOM) < 1)
                    return "Leve um frasco vazio e um cogumelo vermelho para o irritante.";
                if (!SpellBolts.room(p)) return "lotm.aim.busy";
            }
            case MEDICINE -> {
                // The station must be a crafting table or cauldron hit by the look ray within four
                // blocks.
                block = lookedBlock(p, 4);
                if (block == null || !station(p, block)) return "Olhe para uma bancada de trabalho ou caldeirão a até quatro blocos.";
                option = medicineMode(p);
                if (!medicineInputs(p, option)) return medicineRecipe(option);
                if (!hasOutputSpace(p, option)) return "Abra espaço para o medicamento no inventário.";
            }
            case PREMONITION -> {
                observeThreat(p, s);
                if (s.heard == null || s.heardUntil <= now(p)) return "Nenhuma visão ou som hostil recente foi percebido.";
            }
            // Night step reaches 6 blocks, collect step 4; safeDash rejects anything beyond 6.01.
            case NIGHT_STEP, COLLECT_STEP -> {
                int limit = id.equals(NIGHT_STEP) ? 6 : 4;
                if (!safeDash(p, destination(p, limit))) return "Precisa de trajeto livre, seguro e autorizado, sem atravessar paredes.";
            }
            default -> { }
        }
        // The current tick is stored so execute must run in this same tick; CastAim captures the
        // aim with range 12 for the bottle.
        PREPARED.put(p.getUUID(), new Prepared(id, s.epoch, now(p), p.level().dimension(),
            p.position(), block, option, CastAim.capture(p, 12)));
        return null;
    }

    /**
     * Ignores the call unless the stored plan has this id, this tick and this epoch, and the plan
     * is consumed either way. Channel length: MEDICINE 60 ticks, WEATHER 20, all others 10; a plan
     * prepared and executed at tick 1000 for WEATHER resolves at tick 1020.
     */
    public static void execute(ServerPlayer p, String id) {
        Prepared plan = PREPARED.remove(p.getUUID());
        if (plan == null || !plan.id().equals(id) || plan.tick() != now(p)
                || plan.epoch() != PlayerService.state(p).epoch()) return;
        int ticks = id.equals(MEDICINE) ? 60 : id.equals(WEATHER) ? 20 : 10;
        CHANNELS.put(p.getUUID(), new Channel(plan, now(p) + ticks));
        SkillFeedback.begin(p, id, ticks);
    }

    /**
     * Handles four option strings; each branch also requires the matching power, and all but the
     * vision toggle refuse while channelling.
     */
    public static void option(ServerPlayer p, String option) {
        if (!p.isAlive() || p.isSpectator() || !WorldService.mayUse(p, p.blockPosition())) return;
        State s = state(p);
        if (option.equals("nightvision") && acquired(p, NIGHT_VISION)) {
            // Flips the stored flag: with nothing stored it reads false, so the first toggle turns
            // vision off.
            boolean off = !p.getPersistentData().getBooleanOr(VISION_OFF, false);
            p.getPersistentData().putBoolean(VISION_OFF, off);
            if (off) removeOwnVision(s);
            say(p, "Visão noturna " + (off ? "desligada" : "ligada") + ".");
        } else if (option.startsWith("medicine:") && acquired(p, MEDICINE) && !isChanneling(p.getUUID())) {
            // Strips the nine-character "medicine:" prefix; unknown modes are ignored.
            String mode = option.substring(9);
            if (!Set.of("healing", "antidote", "vigor").contains(mode)) return;
            p.getPersistentData().putString(MED_MODE, mode);
            say(p, medicineRecipe(mode));
        } else if (option.equals("rest") && acquired(p, VIGIL) && !isChanneling(p.getUUID())) {
            // Rest needs a bed within three blocks of the eye; tick keeps it alive for 600 ticks
            // only while the player stays within three blocks of the bed centre.
            BlockPos bed = lookedBlock(p, 3);
            if (bed == null || !(p.level().getBlockState(bed).getBlock() instanceof BedBlock)) {
                say(p, "Olhe para uma cama próxima e permaneça junto dela por 30 s."); return;
            }
            s.bed = bed;
            s.restUntil = now(p) + 600;
            s.previous = p.position();
            say(p, "Vigília: repouso ativo de 30 s. O relógio do mundo não será alterado.");
        } else if (option.equals("vigor") && acquired(p, NIGHT_VIGOR) && s.charges > 0 && !isChanneling(p.getUUID())) {
            Vec3 to = destination(p, 4);
            if (!safeDash(p, to)) { say(p, "A arrancada precisa de chão e trajeto livres."); return; }
            CharacterState character = PlayerService.state(p);
            if (!OccultService.spend(p, character, 6).allowed()) { say(p, "A arrancada exige 6 de espiritualidade."); return; }
            PlayerService.save(p, character);
            s.charges--;
            s.dash = new Dash(to, now(p) + 20, false);
        }
    }

    public static int vigorCharges(ServerPlayer p) {
        State s = STATES.get(p.getUUID());
        return s == null ? 0 : s.charges;
    }

    /**
     * Any missing or unknown stored mode falls back to healing.
     */
    public static String medicineMode(ServerPlayer p) {
        String mode = p.getPersistentData().getStringOr(MED_MODE, "healing");
        return Set.of("healing", "antidote", "vigor").contains(mode) ? mode : "healing";
    }

    /**
     * Runs once per player per server tick; order matters, since the channel resolves before the
     * passive effects and dash movement are applied.
     */
    public static void tick(ServerPlayer p) {
        SpellBolts.tick(p);
        // Players without any of these powers get everything cleared, which also removes leftover
        // modifiers.
        boolean relevant = PlayerService.state(p).availableAbilityIds().stream().anyMatch(IDS::contains);
        if (!relevant) { clear(p.getUUID()); return; }
        if (!p.isAlive() || p.isSpectator() || !WorldService.mayUse(p, p.blockPosition())) {
            clear(p.getUUID());
            return;
        }
        State s = state(p);
        long now = now(p);
        Channel channel = CHANNELS.get(p.getUUID());
        if (channel != null) {
            Prepared plan = channel.plan();
            // A channel survives only in the same epoch and dimension with no container screen
            // open, and, for medicine, with the station still valid and within four blocks (16
            // squared).
            boolean valid = plan.epoch() == s.epoch && plan.dimension().equals(p.level().dimension())
                && p.containerMenu == p.inventoryMenu
                && (plan.block() == null || station(p, plan.block()) && p.distanceToSqr(Vec3.atCenterOf(plan.block())) <= 16);
            if (!valid) {
                // Nothing is refunded on interruption; the message states cost and cooldown stay
                // as they are.
                CHANNELS.remove(p.getUUID()); say(p, "Preparo interrompido; custo e recarga mantidos.");
            } else if (now >= channel.until()) {
                CHANNELS.remove(p.getUUID()); resolve(p, s, plan);
            }
        }
        // Every 40 ticks refreshes a 220-tick effect. No effect means ours is applied and marked
        // own; an own effect at or below 220 is renewed; a longer one, such as from a potion, is
        // marked not own so later removal leaves it alone.
        if (acquired(p, NIGHT_VISION) && !p.getPersistentData().getBooleanOr(VISION_OFF, false) && now % 40 == 0) {
            MobEffectInstance old = p.getEffect(MobEffects.NIGHT_VISION);
            if (old == null) { p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 220, 0, false, false, false)); s.ownVision = true; }
            else if (s.ownVision && old.getDuration() <= 220) p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 220, 0, false, false, false));
            else if (old.getDuration() > 220) s.ownVision = false;
        }
        if (acquired(p, NIGHT_VIGOR)) {
            boolean dark = dark(p);
            // In the dark adds 20% of base movement speed; in light the modifier is removed.
            if (dark) addAttribute(p, Attributes.MOVEMENT_SPEED, NIGHT_SPEED, 0.20,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            else removeAttribute(p, Attributes.MOVEMENT_SPEED, NIGHT_SPEED);
            // Only ground steps of at most 1.5 blocks per tick count, so teleports and mounted
            // travel earn nothing. Every 32 blocks yields a charge: with walked at 70 and no
            // charges the loop leaves 2 charges and 6 blocks. At the cap, distance keeps building
            // and converts right after a charge is spent.
            double distance = p.position().distanceTo(s.previous);
            if (dark && distance <= 1.5 && p.onGround() && !p.isPassenger()) {
                s.walked += distance;
                while (s.walked >= 32 && s.charges < 2) {
                    s.walked -= 32; s.charges++;
                    say(p, "Arrancada noturna preparada: " + s.charges + "/2. Custo: 6 SP.");
                }
            }
            s.previous = p.position();
        }
        // An unset deadline of 0 is started at now plus 72,000 ticks so a newly gained vigil
        // begins active.
        if (acquired(p, VIGIL) && p.getPersistentData().getLongOr(VIGIL_UNTIL, 0L) == 0)
            p.getPersistentData().putLong(VIGIL_UNTIL, now + 72_000);
        // Rest ends early if the bed is unloaded, broken, more than three blocks away, not
        // permitted, or the player is sleeping; otherwise it renews the vigil deadline when time
        // runs out.
        if (s.restUntil > 0) {
            if (s.bed == null || !p.level().hasChunkAt(s.bed)
                    || !(p.level().getBlockState(s.bed).getBlock() instanceof BedBlock)
                    || p.distanceToSqr(Vec3.atCenterOf(s.bed)) > 9 || !WorldService.mayUse(p, s.bed)
                    || p.isSleeping()) {
                s.restUntil = 0; s.bed = null; say(p, "Repouso ativo interrompido.");
            } else if (now >= s.restUntil) {
                p.getPersistentData().putLong(VIGIL_UNTIL, now + 72_000);
                s.restUntil = 0; s.bed = null;
                say(p, "Vigília recomposta por três noites, sem alterar a hora do mundo.");
            }
        }
        // stepUntil starts at 0, so with no step active this removes nothing harmful each tick.
        if (s.stepUntil <= now) removeAttribute(p, Attributes.STEP_HEIGHT, FIELD_STEP);
        // Re-checks the path from the current position each tick, then moves at most 0.8 blocks.
        // At distance 4 the lerp fraction is 0.2, giving 0.8 blocks; at 0.5 it clamps to 1 and
        // lands. The 0.001 floor avoids dividing by zero.
        if (s.dash != null) {
            Dash dash = s.dash;
            if (now >= dash.until() || !safeDash(p, dash.destination())) s.dash = null;
            else {
                double distance = p.position().distanceTo(dash.destination());
                Vec3 next = p.position().lerp(dash.destination(), Math.min(1, 0.8 / Math.max(0.001, distance)));
                if (!PowerMovement.move(p, next)) s.dash = null;
                else {
                    p.level().sendParticles(ParticleTypes.CLOUD, next.x, next.y + .10, next.z,
                        2, .10, 0, .10, .01);
                    if (distance <= .8) s.dash = null;
                }
            }
        }
        // Once a second: scan for threats, show unexpired Dark Map markers within 32 blocks (1024
        // squared), and purge expired blindness records.
        if (now % 20 == 0) {
            observeThreat(p, s);
            if (s.mapUntil > now) for (Seen seen : s.seen) if (seen.until() > now &&
                seen.point().distanceToSqr(p.position()) <= 1024)
                p.level().sendParticles(ParticleTypes.END_ROD, seen.point().x, seen.point().y, seen.point().z,
                    2, .08, .08, .08, 0);
            BLINDED.values().removeIf(expires -> expires <= now);
        }
    }

    /**
     * Time has passed since prepare, so each case checks its items, tool or path again before
     * acting.
     */
    private static void resolve(ServerPlayer p, State s, Prepared plan) {
        long now = now(p);
        switch (plan.id()) {
            case FARM_STRENGTH -> {
                if (tool(p)) { s.strengthUntil = now + 160; say(p, "Força de lavoura por 8 s: acertos reais com ferramenta empurram e abrem 2 s de defesa."); }
            }
            case FARM_STEP -> {
                s.stepUntil = now + 200;
                addAttribute(p, Attributes.STEP_HEIGHT, FIELD_STEP, .5, AttributeModifier.Operation.ADD_VALUE);
                say(p, "Passo entre sulcos por 10 s: sem pisotear terra arada, degraus até 0,5 bloco mais altos.");
            }
            case WEATHER -> {
                WeatherData data = p.level().getWeatherData();
                // Uses the clear-weather timer when it runs, else the rain timer, and turns ticks
                // into seconds by dividing by 20.
                int timer = data.getClearWeatherTime() > 0 ? data.getClearWeatherTime() : data.getRainTime();
                say(p, "Clima real: " + (data.isRaining() ? "chovendo" : "seco") + "; temporizador até mudança: "
                    + Math.max(0, timer / 20) + " s de ticks. Trovoada=" + data.isThundering()
                    + ". Clima pausado, sono ou comandos podem alterar o resultado; não há evento de frio/calor LotM registrado.");
            }
            case BOTTLE -> {
                if (count(p, Items.GLASS_BOTTLE) > 0 && count(p, Items.RED_MUSHROOM) > 0 && SpellBolts.room(p)) {
                    consume(p, Items.GLASS_BOTTLE, 1); consume(p, Items.RED_MUSHROOM, 1);
                    // The bolt uses the aim captured at prepare. On hit it deals 2 damage, blinds
                    // for 40 ticks, records the mob in BLINDED and makes a mob drop its path and
                    // target.
                    SpellBolts.launch(p, BOTTLE, plan.aim(), 12, .80, target -> {
                        PowerDamage.hurt(p, BOTTLE, target, 2);
                        target.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 40));
                        BLINDED.put(target.getUUID(), now(p) + 40);
                        if (target instanceof Mob mob) { mob.getNavigation().stop(); mob.setTarget(null); }
                        p.level().sendParticles(ParticleTypes.SNEEZE, target.getX(), target.getEyeY(), target.getZ(), 12, .30, .20, .30, .01);
                    });
                }
            }
            case COLLECT_STEP, NIGHT_STEP -> {
                int limit = plan.id().equals(NIGHT_STEP) ? 6 : 4;
                Vec3 end = destination(p, limit);
                if (safeDash(p, end)) {
                    // Both steps dash for up to 40 ticks; night step also cancels the player's
                    // step game events for the same 40 ticks.
                    s.dash = new Dash(end, now + 40, plan.id().equals(NIGHT_STEP));
                    if (plan.id().equals(NIGHT_STEP)) s.silentUntil = now + 40;
                }
            }
            case MEDICINE -> {
                // All three ingredients are consumed only after the station, inputs and output
                // space pass again.
                if (station(p, plan.block()) && medicineInputs(p, plan.option()) && hasOutputSpace(p, plan.option())) {
                    for (Item item : medicineItems(plan.option())) consume(p, item, 1);
                    p.getInventory().add(new ItemStack(SequenceNineContent.MEDICINES.get(plan.option()).get()));
                    say(p, "Medicamento preparado. Os três ingredientes foram consumidos; nenhum progresso vem apenas deste clique.");
                }
            }
            case PREMONITION -> {
                if (s.heard != null && s.heardUntil > now) {
                    Vec3 vector = s.heard.subtract(p.position());
                    // Picks the dominant horizontal axis, with +x east and +z south. Vector (3, 0,
                    // -5) has the larger z, and z is negative, so the answer is north.
                    String side = Math.abs(vector.x) > Math.abs(vector.z) ? vector.x > 0 ? "leste" : "oeste" : vector.z > 0 ? "sul" : "norte";
                    say(p, "Sinal hostil percebido recentemente ao " + side + ". A posição pode ter mudado.");
                    p.level().sendParticles(ParticleTypes.END_ROD, p.getX() + vector.normalize().x * 2,
                        p.getY() + .2, p.getZ() + vector.normalize().z * 2, 4, .2, 0, .2, 0);
                }
            }
            case DARK_MAP -> {
                // Replaces earlier markers with a new set that lasts 600 ticks.
                s.seen = visibleMarkers(p);
                s.mapUntil = now + 600;
                say(p, "Mapa do breu: " + s.seen.size() + " pontos realmente observados, preservados por 30 s. Não acompanha alvos atrás de paredes.");
            }
            default -> { }
        }
    }

    /**
     * Returns false without starting the shared 200-tick cooldown when the player is dead or a
     * spectator, the spot is not permitted, the cooldown runs, the mode is unknown, or an antidote
     * finds no poison.
     */
    public static boolean takeMedicine(ServerPlayer p, String mode) {
        if (!p.isAlive() || p.isSpectator() || !WorldService.mayUse(p, p.blockPosition())
                || p.getPersistentData().getLongOr(MED_UNTIL, 0L) > now(p)) return false;
        switch (mode) {
            case "healing" -> p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 160));
            case "antidote" -> { if (!p.hasEffect(MobEffects.POISON)) return false; p.removeEffect(MobEffects.POISON); }
            case "vigor" -> p.addEffect(new MobEffectInstance(MobEffects.SPEED, 160));
            default -> { return false; }
        }
        p.getPersistentData().putLong(MED_UNTIL, now(p) + 200);
        return true;
    }

    /**
     * Keeps farmland intact only while the field step runs and the player may act at the trampled
     * block.
     */
    @SubscribeEvent
    public static void trample(BlockEvent.FarmlandTrampleEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            State s = STATES.get(p.getUUID());
            if (s != null && s.stepUntil > now(p) && acquired(p, FARM_STEP)
                    && WorldService.mayUse(p, event.getPos())) event.setCanceled(true);
        }
    }

    /**
     * Phantoms are denied while the vigil deadline lies ahead of the overworld clock.
     */
    @SubscribeEvent
    public static void phantom(PlayerSpawnPhantomsEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && acquired(p, VIGIL)
                && p.getPersistentData().getLongOr(VIGIL_UNTIL, 0) > now(p))
            event.setResult(PlayerSpawnPhantomsEvent.Result.DENY);
    }

    /**
     * Copies the four persistent settings to the new player entity, falling back to off, 0, 0 and
     * healing when the old one has none.
     */
    @SubscribeEvent
    public static void cloned(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        CompoundTag fresh = event.getEntity().getPersistentData();
        fresh.putBoolean(VISION_OFF, old.getBooleanOr(VISION_OFF, false));
        fresh.putLong(VIGIL_UNTIL, old.getLongOr(VIGIL_UNTIL, 0));
        fresh.putLong(MED_UNTIL, old.getLongOr(MED_UNTIL, 0));
        fresh.putString(MED_MODE, old.getStringOr(MED_MODE, "healing"));
    }

    /**
     * First cancels the player's own step events during a silent night step. Then, for a
     * mob-caused event, every player in that level who has premonition and is within 12 blocks
     * (144 squared) records the event position for 60 ticks.
     */
    @SubscribeEvent
    public static void gameEvent(VanillaGameEvent event) {
        if (event.getCause() instanceof ServerPlayer p) {
            State s = STATES.get(p.getUUID());
            if (s != null && s.silentUntil > now(p) && event.getVanillaEvent().equals(GameEvent.STEP)) {
                event.setCanceled(true);
                return;
            }
        }
        if (event.getCause() instanceof Mob mob && mob.level() instanceof ServerLevel level) {
            for (ServerPlayer p : level.players()) {
                if (!(mob instanceof Enemy) && !WorldService.isEcologyThreat(p, mob)) continue;
                if (!acquired(p, PREMONITION) || p.distanceToSqr(mob) > 144
                        || !WorldService.mayUse(p, mob.blockPosition())) continue;
                // Creates a State for that player if none exists yet.
                State s = state(p);
                s.heard = event.getEventPosition();
                s.heardUntil = now(p) + 60;
            }
        }
    }

    /**
     * Any real health loss breaks a player's channel, resets the walked distance and stops a rest.
     * The strength branch then needs a direct, non-scripted hit by the player with a tool while
     * strength runs, on a permitted hostile or ecology threat not allied to the player.
     */
    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0) return;
        if (event.getEntity() instanceof ServerPlayer victim) {
            CHANNELS.remove(victim.getUUID());
            State state = STATES.get(victim.getUUID());
            if (state != null) { state.walked = 0; state.restUntil = 0; state.bed = null; }
        }
        if (PowerDamage.scripted() || !(event.getSource().getEntity() instanceof ServerPlayer p)
                || event.getSource().getDirectEntity() != p) return;
        State s = STATES.get(p.getUUID());
        LivingEntity victim = event.getEntity();
        if (s == null || s.strengthUntil <= now(p) || !tool(p) || !(victim instanceof Enemy
                || WorldService.isEcologyThreat(p, victim)) || victim.isAlliedTo(p)
                || !WorldService.mayUse(p, victim.blockPosition())) return;
        // Pushes the victim 0.6 blocks per tick horizontally away from the player; syncVelocity
        // sends the change to clients.
        Vec3 push = victim.position().subtract(p.position()).multiply(1, 0, 1).normalize().scale(.60);
        victim.setDeltaMovement(victim.getDeltaMovement().add(push));
        victim.syncVelocity = true;
        // Opens a 40-tick guard window that beforeDamage reads.
        s.guardUntil = now(p) + 40;
    }

    /**
     * A blinded mob's direct hit has a 30% chance of dealing no damage; during guard, damage from
     * a living direct attacker drops to 80%.
     */
    @SubscribeEvent
    public static void beforeDamage(LivingDamageEvent.Pre event) {
        if (event.getSource().getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel level
                && BLINDED.getOrDefault(mob.getUUID(), 0L) > level.getServer().overworld().getGameTime()
                && event.getSource().getDirectEntity() == mob && level.getRandom().nextFloat() < 0.30F)
            event.setNewDamage(0);
        if (event.getEntity() instanceof ServerPlayer p) {
            State s = STATES.get(p.getUUID());
            if (s != null && s.guardUntil > now(p) && event.getSource().getDirectEntity() instanceof LivingEntity
                    && WorldService.mayUse(p, p.blockPosition()))
                event.setNewDamage(event.getNewDamage() * 0.80F);
        }
    }

    /**
     * Projectiles shot by a blinded mob turn by a random yaw between -12 and +12 degrees, turned
     * into radians by the constant.
     */
    @SubscribeEvent
    public static void projectile(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof Projectile shot)
                || !(shot.getOwner() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)
                || BLINDED.getOrDefault(mob.getUUID(), 0L) <= level.getServer().overworld().getGameTime()) return;
        float yaw = (level.getRandom().nextFloat() * 24 - 12) * 0.017453292F;
        shot.setDeltaMovement(shot.getDeltaMovement().yRot(yaw));
        shot.syncVelocity = true;
    }

    /**
     * Night vigor cuts knockback to 80% while the player stands in the dark.
     */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && acquired(p, NIGHT_VIGOR) && dark(p))
            event.setStrength(event.getStrength() * 0.80F);
    }

    /**
     * Records the first hostile within 16 blocks that targets the player, is visible and is in
     * line of sight, and returns at once; with none found, earlier data is left untouched.
     */
    private static void observeThreat(ServerPlayer p, State s) {
        for (Mob mob : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(16),
                m -> ((m instanceof Enemy || WorldService.isEcologyThreat(p, m))) && m.isAlive()
                && m.getTarget() == p && !m.isInvisibleTo(p) && p.hasLineOfSight(m)
                && WorldService.mayUse(p, m.blockPosition()))) {
            s.heard = mob.position(); s.heardUntil = now(p) + 60; return;
        }
    }

    /**
     * Builds at most six markers: visible hostiles within 16 blocks first, then block hits from up
     * to five rays spread from -50 to +50 degrees around the facing, each 12 blocks long and
     * tilted downward.
     */
    private static List<Seen> visibleMarkers(ServerPlayer p) {
        List<Seen> points = new ArrayList<>();
        for (Mob m : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(16),
                m -> ((m instanceof Enemy || WorldService.isEcologyThreat(p, m))) && m.isAlive()
                && p.hasLineOfSight(m) && WorldService.mayUse(p, m.blockPosition()))) {
            if (points.size() < 6) points.add(new Seen(m.position().add(0, .2, 0), now(p) + 600, true));
        }
        for (int i = -2; i <= 2 && points.size() < 6; i++) {
            double yaw = Math.toRadians(p.getYRot() + i * 25);
            // Turns the player's yaw into a horizontal direction, -sin on x and cos on z, with a
            // fixed downward slope.
            Vec3 vector = new Vec3(-Math.sin(yaw), -.25, Math.cos(yaw));
            Vec3 eye = p.getEyePosition();
            BlockHitResult hit = p.level().clip(new ClipContext(eye, eye.add(vector.scale(12)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            if (hit.getType() == HitResult.Type.BLOCK && WorldService.mayUse(p, hit.getBlockPos()))
                points.add(new Seen(hit.getLocation().add(0, .1, 0), now(p) + 600, false));
        }
        return points;
    }

    /**
     * Dark means a light level of 7 or less at the player's block.
     */
    private static boolean dark(ServerPlayer p) {
        return p.level().getMaxLocalRawBrightness(p.blockPosition()) <= 7;
    }

    /**
     * Any main-hand item with the tool data component counts, whatever its kind.
     */
    private static boolean tool(ServerPlayer p) {
        return p.getMainHandItem().has(DataComponents.TOOL);
    }

    /**
     * Removes the effect only if this class applied it and at most 220 ticks are left, so a longer
     * effect added since is kept.
     */
    private static void removeOwnVision(State s) {
        if (!s.ownVision) return;
        MobEffectInstance old = s.player.getEffect(MobEffects.NIGHT_VISION);
        if (old != null && old.getDuration() <= 220) s.player.removeEffect(MobEffects.NIGHT_VISION);
        s.ownVision = false;
    }

    /**
     * Transient modifiers are not saved with the player; skipping an existing id keeps the bonus
     * from stacking.
     */
    private static void addAttribute(ServerPlayer p, Holder<Attribute> attribute, Identifier id,
                                     double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = p.getAttribute(attribute);
        if (instance != null && !instance.hasModifier(id))
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
    }

    private static void removeAttribute(ServerPlayer p, Holder<Attribute> attribute, Identifier id) {
        AttributeInstance instance = p.getAttribute(attribute);
        if (instance != null) instance.removeModifier(id);
    }

    /**
     * Uses outline shapes, so blocks without a full collision box can still be targeted; returns
     * null for a miss or a position the player may not use.
     */
    private static BlockPos lookedBlock(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        BlockHitResult hit = p.level().clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(range)),
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
        return hit.getType() == HitResult.Type.BLOCK && WorldService.mayUse(p, hit.getBlockPos())
            ? hit.getBlockPos() : null;
    }

    /**
     * Picks the eligible mob whose slightly inflated box the look ray hits nearest the eye. Tagged
     * service, owned, summoned and training mobs are excluded, as are the three boss types listed.
     */
    private static Mob lookedHostile(ServerPlayer p, double range) {
        Vec3 eye = p.getEyePosition();
        Mob best = null;
        double distance = range * range;
        for (Mob mob : p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(range),
                m -> (m instanceof Enemy || WorldService.isEcologyThreat(p, m)) && m.isAlive() && !m.isAlliedTo(p)
                && !m.entityTags().contains("lotm_service_npc")
                && !m.entityTags().contains("lotm_owned")
                && !m.entityTags().contains("lotm_summoned")
                && !m.entityTags().contains("lotm_training")
                && !Set.of("minecraft:warden", "minecraft:wither", "minecraft:ender_dragon")
                .contains(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString())
                && p.hasLineOfSight(m) && WorldService.mayUse(p, m.blockPosition()))) {
            Optional<Vec3> clip = mob.getBoundingBox().inflate(.15)
                .clip(eye, eye.add(p.getLookAngle().scale(range)));
            if (clip.isPresent() && eye.distanceToSqr(clip.get()) < distance) {
                best = mob; distance = eye.distanceToSqr(clip.get());
            }
        }
        return best;
    }

    /**
     * The chunk must be loaded and the position permitted before the block is read.
     */
    private static boolean station(ServerPlayer p, BlockPos at) {
        return at != null && p.level().hasChunkAt(at) && WorldService.mayUse(p, at)
            && (p.level().getBlockState(at).is(Blocks.CRAFTING_TABLE)
            || p.level().getBlockState(at).getBlock() instanceof AbstractCauldronBlock);
    }

    /**
     * Flattens the look vector, so pitch is ignored and the distance is measured horizontally.
     */
    private static Vec3 destination(ServerPlayer p, int blocks) {
        Vec3 direction = p.getLookAngle().multiply(1, 0, 1).normalize();
        return p.position().add(direction.scale(blocks));
    }

    /**
     * Samples the path every 0.125 blocks: 6 blocks gives 48 steps and 49 samples, both ends
     * included. At each sample, every block the moved box touches must be loaded, permitted,
     * inside the border and free of fluid, and the box must not collide and must rest on a block
     * within 0.15 below.
     */
    private static boolean safeDash(ServerPlayer p, Vec3 to) {
        double distance = p.position().distanceTo(to);
        if (!Double.isFinite(distance) || distance > 6.01) return false;
        int steps = Math.max(1, (int) Math.ceil(distance / 0.125));
        for (int i = 0; i <= steps; i++) {
            Vec3 at = p.position().lerp(to, i / (double) steps);
            AABB box = p.getBoundingBox().move(at.subtract(p.position()));
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                if (!p.level().hasChunkAt(pos) || !WorldService.mayUse(p, pos)
                        || !p.level().getWorldBorder().isWithinBounds(pos)
                        || !p.level().getFluidState(pos).isEmpty()) return false;
            }
            if (!p.level().noCollision(p, box)
                    || p.level().findSupportingBlock(p, box.move(0, -.15, 0)).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Any mode other than antidote or vigor gets the healing ingredients, matching medicineRecipe.
     */
    private static List<Item> medicineItems(String mode) {
        return switch (mode) {
            case "antidote" -> List.of(Items.HONEY_BOTTLE, Items.DANDELION, Items.CHARCOAL);
            case "vigor" -> List.of(Items.HONEY_BOTTLE, Items.SUGAR, Items.WHEAT);
            default -> List.of(Items.HONEY_BOTTLE, Items.POPPY, Items.KELP);
        };
    }

    private static String medicineRecipe(String mode) {
        return switch (mode) {
            case "antidote" -> "Antídoto: 1 frasco de mel + 1 dente-de-leão + 1 carvão vegetal.";
            case "vigor" -> "Tônico: 1 frasco de mel + 1 açúcar + 1 trigo.";
            default -> "Remédio de cura: 1 frasco de mel + 1 papoula + 1 alga.";
        };
    }

    private static boolean medicineInputs(ServerPlayer p, String mode) {
        return medicineItems(mode).stream().allMatch(item -> count(p, item) > 0);
    }

    /**
     * True if there is an empty slot, or a partial stack of the output in the first 36 slots.
     */
    private static boolean hasOutputSpace(ServerPlayer p, String mode) {
        Item output = SequenceNineContent.MEDICINES.get(mode).get();
        if (p.getInventory().getFreeSlot() >= 0) return true;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (stack.is(output) && stack.getCount() < stack.getMaxStackSize()) return true;
        }
        return false;
    }

    /**
     * Sums matching items over every slot of the inventory container.
     */
    private static int count(ServerPlayer p, Item item) {
        int count = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Takes from the first matching slots until the amount is reached; callers check count first,
     * since it simply stops when items run out.
     */
    private static void consume(ServerPlayer p, Item item, int amount) {
        for (int i = 0; i < p.getInventory().getContainerSize() && amount > 0; i++) {
            ItemStack stack = p.getInventory().getItem(i);
            if (stack.is(item)) { int n = Math.min(amount, stack.getCount()); stack.shrink(n); amount -= n; }
        }
        p.getInventory().setChanged();
    }
}
