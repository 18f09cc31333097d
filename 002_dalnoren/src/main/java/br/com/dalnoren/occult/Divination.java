/*
 * Runs per-player divination readings on the server, from opening the menu to recording the
 * answer. open stores the chosen ability in MENUS, select parses the request, checks the target
 * and instrument, charges the activation and puts a Job in JOBS, and tick advances that job every
 * server tick until route, resolveEntity, resolvePast or the ore scan ends it through finish.
 * finish records a reading in DivinationEvidence and tells the player, and a successful block or
 * entity answer also leaves a Guide marker that tick keeps checking and snapshot sends out. All
 * state lives in static maps keyed by player UUID, and clear drops every entry for one player.
 */
package br.com.dalnoren.occult;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.revamp.WitchArts;
import br.com.dalnoren.server.FoolAbilities;
import br.com.dalnoren.server.FoolMissions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.RitualChoices;
import br.com.dalnoren.server.SeerWorldReading;
import br.com.dalnoren.server.SkillFeedback;
import br.com.dalnoren.world.WorldService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;

public final class Divination {
    /**
     * Number of scan positions the ore search may look at in one tick, and the divisor for the
     * minimum ore reading length.
     */
    public static final int BLOCK_BUDGET = 4096;
    /**
     * Ability whose menu each player last opened; menuAbility falls back to the policy default
     * when there is none.
     */
    private static final Map<UUID, String> MENUS = new HashMap<>();
    /**
     * At most one reading in progress per player; select refuses while an entry exists, and
     * finish, route and clear remove it.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    private static final Map<UUID, Guide> GUIDES = new HashMap<>();
    /**
     * Method picked for revamp_fool_adivinhacao ("pendulum", "sample" or "dream"); method()
     * defaults to "pendulum".
     */
    private static final Map<UUID, String> METHODS = new HashMap<>();
    /**
     * Game tick at which a player was first seen asleep, used by tick to grant the dream window on
     * waking.
     */
    private static final Map<UUID, Long> SLEEP = new HashMap<>();

    /**
     * Snapshot of one reading taken at start, so later changes to the player's method, level or
     * position do not change a reading already running; cursor, ticks, best and distance are the
     * only fields that change.
     */
    private static final class Job {
        final String kind;
        final String id;
        final String ability;
        final String dimension;
        final String instrument;
        final String method;
        final BlockPos origin;
        final int radius;
        final int height;
        final int range;
        final int duration;
        final long epoch;
        final boolean past;
        int cursor;
        int ticks;
        BlockPos best;
        double distance = Double.MAX_VALUE;

        /**
         * Lower sequence levels give larger areas: level 9 gives radius 32, height 12 and range
         * 96, while level 7 gives 40, 16 and 128. radius and height are assigned before duration
         * because total() reads them.
         */
        Job(ServerPlayer player, String kind, String id, String ability, int level, boolean past) {
            this.kind = kind;
            this.id = id;
            this.ability = ability;
            this.past = past;
            // Only the revamped Fool ability uses a player-selected method; every other ability
            // records "astral".
            this.method = ability.equals("revamp_fool_adivinhacao") ? method(player) : "astral";
            this.instrument = ability.equals("revamp_fool_adivinhacao")
                    ? (method.equals("pendulum") ? "minecraft:compass" : "minecraft:book")
                    : Divination.instrument(ability);
            this.dimension = Divination.dimension(player);
            this.origin = player.blockPosition();
            this.radius = 32 + ((9 - level) * 4);
            this.height = 12 + ((9 - level) * 2);
            this.range = 96 + ((9 - level) * 16);
            this.epoch = PlayerService.state(player).epoch();
            // A fresh ore reading lasts at least as many ticks as the scan needs at BLOCK_BUDGET
            // positions per tick, rounded up. Level 7 scans 81*81*33 = 216513 positions, which
            // needs 53 ticks and beats the base 20; level 9 needs 26 and keeps the base 40.
            int prepared = !past && kind.equals("ore")
                    ? Math.max(level <= 7 ? 20 : 40, (total() + BLOCK_BUDGET - 1) / BLOCK_BUDGET)
                    : (level <= 7 ? 20 : 40);
            this.duration = ability.equals("revamp_door_astrologia") ? Math.max(60, prepared) : prepared;
        }

        /**
         * Size of the box the ore scan walks, in positions: (2r+1)² columns times 2h+1 layers; the
         * cylinder test in tick skips the corners but they still use up the budget.
         */
        int total() {
            return (radius * 2 + 1) * (radius * 2 + 1) * (height * 2 + 1);
        }
    }

    /**
     * Marker left after a found answer: either entity or block is set, until is the expiry tick,
     * and range and height bound how far the player may stray before the marker is lost.
     */
    private record Guide(String dimension, UUID entity, BlockPos block, String type, long until, int range, int height) {}

    /**
     * Item that must be held for each ability; abilities not listed require a book. The revamped
     * Fool ability is only sent here for its compass default, because Job and ready pick its book
     * or compass from the method.
     */
    public static String instrument(String ability) {
        return switch (ability) {
            case "fool_9_r2_pendulo_de_prospeccao", "revamp_fool_adivinhacao" -> "minecraft:compass";
            case "door_7_mapa_astral", "revamp_door_astrologia" -> "minecraft:map";
            case "wheel_of_fortune_8_divinacao", "revamp_wheel_divinacao" -> "minecraft:clock";
            default -> "minecraft:book";
        };
    }

    public static String method(ServerPlayer player) {
        return METHODS.getOrDefault(player.getUUID(), "pendulum");
    }

    /**
     * A method change is taken only while the revamped Fool ability is the menu ability, the value
     * is one of the three methods and no reading is running, so a running job never sees its
     * method change.
     */
    public static void method(ServerPlayer player, String method) {
        if (menuAbility(player).equals("revamp_fool_adivinhacao")
                && Set.of("pendulum", "sample", "dream").contains(method)
                && !busy(player)) {
            METHODS.put(player.getUUID(), method);
            OccultService.sync(player, false, "");
        }
    }

    /**
     * Checks the preconditions each method needs before a reading may start. "sample" works only
     * for ores whose block id is in the current sample and needs a book; "dream" needs a book and
     * an unexpired dream window; the pendulum needs a compass.
     */
    private static boolean ready(ServerPlayer player, String ability, String kind, String id) {
        if (!ability.equals("revamp_fool_adivinhacao")) return equipped(player, instrument(ability));
        return switch (method(player)) {
            case "sample" -> kind.equals("ore")
                    && SeerWorldReading.sample(player).blocks().contains(id)
                    && equipped(player, "minecraft:book");
            case "dream" -> equipped(player, "minecraft:book")
                    && player.getPersistentData().getLongOr("lotm_divination_dream_until", 0L) > OccultService.now(player);
            default -> equipped(player, "minecraft:compass");
        };
    }

    /**
     * Either hand counts; the main hand is checked first.
     */
    public static boolean equipped(ServerPlayer player, String item) {
        return matches(player.getMainHandItem(), item) || matches(player.getOffhandItem(), item);
    }

    private static boolean matches(ItemStack stack, String item) {
        var actual = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // A filled map also counts when a map is required.
        return actual.equals(item)
                || (item.equals("minecraft:map") && actual.equals("minecraft:filled_map"));
    }

    private static String dimension(ServerPlayer player) {
        return player.level().dimension().identifier().toString();
    }

    /**
     * Opens the menu only for a divination ability the player currently has, and only while alive
     * and not spectating; otherwise nothing is stored and no sync is sent.
     */
    public static void open(ServerPlayer player, String ability) {
        var state = PlayerService.state(player);
        if (!OccultPolicy.DIVINATION.contains(ability)
                || !state.availableAbilityIds().contains(ability)
                || !player.isAlive() || player.isSpectator()) return;
        MENUS.put(player.getUUID(), ability);
        OccultService.sync(player, true, "divination");
    }

    /**
     * Parses "kind|id" or "trace|kind|id", where the "trace|" prefix asks for the last recorded
     * sighting instead of a live search. "trace|mob|minecraft:zombie" gives past=true, kind "mob",
     * id "minecraft:zombie". Input over 200 characters is ignored, as is a request while a job
     * already runs or with no menu open.
     */
    public static void select(ServerPlayer player, String encoded) {
        var ability = MENUS.get(player.getUUID());
        if (ability == null || JOBS.containsKey(player.getUUID())
                || encoded.length() > 200) return;
        boolean past = encoded.startsWith("trace|");
        var value = past ? encoded.substring(6) : encoded;
        // The -1 limit keeps trailing empty fields, so "ore|" splits into two parts with an empty
        // id, which then fails the known-target check.
        var parts = value.split("\\|", -1);
        if (parts.length != 2) return;
        var state = PlayerService.state(player);
        var occult = OccultService.state(player);
        var kind = parts[0];
        var id = parts[1];
        var ingredient = kind.equals("ingredient");
        // Ingredient discovery is saved before the target is checked, so what was discovered
        // persists even when this request is rejected; a known ingredient is then swapped for the
        // ore or mob it points to.
        if (ingredient) {
            IngredientDivination.discover(player, occult);
            OccultService.save(player, occult);
            var source = IngredientDivination.source(id);
            if (source == null || !occult.ingredients.contains(id)) {
                OccultService.tell(player, "unknown_target");
                return;
            }
            kind = source.kind();
            id = source.id();
        }
        // These checks come after the ingredient step and reject silently: a dead or spectating
        // player, a lost ability, loss of control, the divination cooldown or any open container.
        if (!player.isAlive() || player.isSpectator() || !state.availableAbilityIds().contains(ability)
                || !OccultPolicy.DIVINATION.contains(ability)
                || occult.uncontrolled()
                || OccultService.now(player) < occult.divinationUntil
                || player.containerMenu != player.inventoryMenu) return;
        boolean modern = ability.equals("revamp_fool_adivinhacao");
        // Ingredient targets were already checked against the discovered ingredients.
        boolean known = ingredient || switch (kind) {
            case "ore" -> occult.ores.contains(id);
            case "mob" -> occult.mobs.contains(id);
            // A local route reading exists only for the revamped Fool ability and only as a live
            // reading.
            case "route" -> modern && id.equals("local") && !past;
            // Players can only be searched for live, never traced.
            case "player" -> !past && occult.players.containsKey(id);
            default -> false;
        };
        if (!known) {
            OccultService.tell(player, "unknown_target");
            return;
        }
        if (SpiritSession.entered(player) || PlayerService.channeling(player)) {
            OccultService.tell(player, "leave_soul");
            return;
        }
        if (!WorldService.mayUse(player, player.blockPosition())) return;
        if (!ready(player, ability, kind, id)) {
            tell(player, modern ? "method_unready" : "instrument_required", Component.translatable("item." + instrument(ability).replace(':', '.')));
            return;
        }
        // A trace needs an earlier recorded reading for the same target in this dimension.
        if (past && DivinationEvidence.last(occult, kind, id, dimension(player)) == null) {
            tell(player, "unrecorded");
            return;
        }
        // The dream method is charged 5.0, the same figure snapshot reports as divinationCost;
        // other methods pass -1.0.
        var result = OccultService.activation(player, state, ability,
                modern && method(player).equals("dream") ? 5.0 : -1.0);
        if (!result.allowed()) {
            OccultService.tell(player, "not_ready");
            return;
        }
        // The cost is committed before the cooldown and job exist, so a refused activation leaves
        // neither behind.
        PlayerService.save(player, state);
        occult = OccultService.state(player);
        // Cooldown in ticks from now: 160 for the revamped Fool ability, 200 for
        // revamp_door_astrologia, 240 otherwise.
        occult.divinationUntil = OccultService.now(player)
                + (modern ? 160 : ability.equals("revamp_door_astrologia") ? 200 : 240);
        OccultService.save(player, occult);
        // A dream pays for a single reading: the window is consumed once the reading starts.
        if (modern && method(player).equals("dream")) {
            player.getPersistentData().remove("lotm_divination_dream_until");
        }
        var job = new Job(player, kind, id, ability, state.currentSequence().level(), past);
        JOBS.put(player.getUUID(), job);
        // Starting a new reading drops any marker from the previous answer.
        GUIDES.remove(player.getUUID());
        SkillFeedback.trackAccepted(player, ability);
        SkillFeedback.begin(player, ability, job.duration);
        SkillFeedback.channels(player, true);
        OccultService.tell(player, "reading_started");
        OccultService.sync(player, false, "");
    }

    /**
     * Called every tick for each player. It tracks sleep for the dream method, drops a marker that
     * stopped being valid, then advances any running reading.
     */
    public static void tick(ServerPlayer player) {
        if (player.isSleeping()) SLEEP.putIfAbsent(player.getUUID(), OccultService.now(player));
        else {
            var slept = SLEEP.remove(player.getUUID());
            // Waking after at least 20 ticks asleep opens a dream window lasting 12000 ticks from
            // the moment of waking; a shorter nap grants nothing.
            if (slept != null && OccultService.now(player) - slept >= 20L) {
                player.getPersistentData().putLong("lotm_divination_dream_until", OccultService.now(player) + 12_000L);
            }
        }
        var guide = GUIDES.get(player.getUUID());
        if (guide != null && !guideValid(player, guide)) {
            GUIDES.remove(player.getUUID());
            tell(player, "marker_lost");
            OccultService.sync(player, false, "");
        }
        var job = JOBS.get(player.getUUID());
        if (job == null) return;
        // A running reading is interrupted if the player dies, spectates, changes dimension or
        // epoch, stands where use is not allowed, stops holding the instrument, loses the sampled
        // block, enters a spirit session, loses control or opens a container.
        if (!player.isAlive() || player.isSpectator()
                || !job.dimension.equals(dimension(player))
                || PlayerService.state(player).epoch() != job.epoch
                || !WorldService.mayUse(player, player.blockPosition())
                || !equipped(player, job.instrument)
                || (job.method.equals("sample")
                    && !SeerWorldReading.sample(player).blocks().contains(job.id))
                || SpiritSession.entered(player)
                || OccultService.state(player).uncontrolled()
                || player.containerMenu != player.inventoryMenu) {
            cancel(player);
            return;
        }
        // Route, trace and creature readings do no work while waiting; they resolve once ticks
        // reaches the duration.
        job.ticks++;
        if (job.kind.equals("route")) {
            if (job.ticks >= job.duration) route(player, job);
            return;
        }
        if (job.past) {
            if (job.ticks >= job.duration) resolvePast(player, job);
            return;
        }
        if (!job.kind.equals("ore")) {
            if (job.ticks >= job.duration) resolveEntity(player, job);
            return;
        }
        // Scans a cylinder around the origin, at most BLOCK_BUDGET positions per tick.
        int side = job.radius * 2 + 1;
        for (int examined = 0; examined < BLOCK_BUDGET && job.cursor < job.total(); examined++) {
            int x = job.cursor % side - job.radius;
            int z = (job.cursor / side) % side - job.radius;
            int y = job.cursor / (side * side) - job.height;
            job.cursor++;
            // Skipping the corners outside the circle still counts toward the per-tick budget,
            // because examined is incremented for every cursor step.
            if (x * x + z * z > job.radius * job.radius) continue;
            var pos = job.origin.offset(x, y, z);
            // Positions outside the build height, in unloaded chunks, where use is not allowed or
            // holding a different block are passed over, so unloaded areas are never loaded by the
            // scan.
            if (pos.getY() < player.level().getMinY() || pos.getY() >= player.level().getMaxY()
                    || !player.level().hasChunkAt(pos)
                    || !WorldService.mayUse(player, pos)
                    || !blockType(player, pos).equals(job.id)) continue;
            if (!SeerWorldReading.harvestable(player, pos)) continue;
            // Distance is measured from where the reading started, not from where the player
            // stands now; the strict comparison keeps the first of equally near blocks.
            double distance = pos.distSqr(job.origin);
            if (distance < job.distance) {
                job.distance = distance;
                job.best = pos;
            }
        }
        // The answer waits for both the full scan and the full duration, so a small scan still
        // takes at least the base duration.
        if (job.cursor < job.total() || job.ticks < job.duration) return;
        // The roll happens first, so an uncertain result hides whether a block exists at all.
        if (!roll(player, job)) {
            finish(player, job, "uncertain", null, null);
        } else if (job.best == null) {
            finish(player, job, "empty", null, null);
        } else if (!player.level().hasChunkAt(job.best)
                || !WorldService.mayUse(player, job.best)
                || !blockType(player, job.best).equals(job.id)
                || !SeerWorldReading.harvestable(player, job.best)) {
            finish(player, job, "changed", null, null);
        } else {
            // The ore marker lasts 600 ticks and stays valid only while the player remains within
            // the scan radius and height of the block.
            GUIDES.put(player.getUUID(), new Guide(job.dimension, null, job.best, job.id,
                    OccultService.now(player) + 600L,
                    job.radius, job.height));
            finish(player, job, "found", job.best, null);
        }
    }

    private static String blockType(ServerPlayer player, BlockPos pos) {
        return BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()).toString();
    }

    /**
     * Decides whether an entity may be divined or kept as a marker. A null entity, the player,
     * other levels, dead, spectating or invisible entities, unloaded chunks, targets beyond range
     * blocks, areas where use is not allowed, an anti-divination mark that has not expired and
     * living targets blocked by WitchArts all fail.
     */
    private static boolean targetAllowed(ServerPlayer player, Entity entity, int range) {
        return entity != null && entity != player && entity.level() == player.level()
                && entity.isAlive() && !entity.isSpectator()
                && !entity.isInvisibleTo(player)
                && player.level().hasChunkAt(entity.blockPosition())
                && player.distanceToSqr(entity) <= range * range
                && WorldService.mayUse(player, entity.blockPosition())
                && entity.getPersistentData().getLongOr("lotm_anti_divination_until", 0L)
                    <= OccultService.now(player)
                && (!(entity instanceof LivingEntity living)
                    || !WitchArts.divinationBlocked(player, living));
    }

    /**
     * Markers expire by time, dimension change, death, spectating or standing where use is not
     * allowed. An entity marker then defers to targetAllowed, while a block marker needs the
     * player within range horizontally and height vertically of the block, and the block unchanged
     * and harvestable.
     */
    private static boolean guideValid(ServerPlayer player, Guide guide) {
        if (!player.isAlive() || player.isSpectator()
                || OccultService.now(player) >= guide.until
                || !guide.dimension.equals(dimension(player))
                || !WorldService.mayUse(player, player.blockPosition())) return false;
        if (guide.entity != null) {
            return targetAllowed(player, player.level().getEntity(guide.entity), guide.range);
        }
        if (guide.block == null) return false;
        double dx = (double) guide.block.getX() - player.blockPosition().getX();
        double dz = (double) guide.block.getZ() - player.blockPosition().getZ();
        return player.level().hasChunkAt(guide.block)
                && dx * dx + dz * dz <= guide.range * guide.range
                && Math.abs((long) guide.block.getY() - player.blockPosition().getY()) <= guide.height
                && WorldService.mayUse(player, guide.block)
                && blockType(player, guide.block).equals(guide.type)
                && SeerWorldReading.harvestable(player, guide.block);
    }

    /**
     * Finds the nearest allowed living entity of the requested type within range, measured from
     * the player's current position; for players the id is a UUID looked up directly, and only a
     * server player passes.
     */
    private static void resolveEntity(ServerPlayer player, Job job) {
        Entity answer = null;
        double distance = Double.MAX_VALUE;
        if (!job.kind.equals("player")) {
            int candidates = 0;
            for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(job.range),
                    entity -> entity != player && entity.isAlive() && !entity.isSpectator())) {
                // The cap counts every entity the query returns, matching or not, so at most 1024
                // are examined.
                if (++candidates > 1024) break;
                if (!BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals(job.id)) continue;
                if (!targetAllowed(player, entity, job.range)) continue;
                double candidate = player.distanceToSqr(entity);
                if (candidate < distance) {
                    answer = entity;
                    distance = candidate;
                }
            }
        } else {
            answer = player.level().getEntity(UUID.fromString(job.id));
            if (!(answer instanceof ServerPlayer) || !targetAllowed(player, answer, job.range)) answer = null;
        }
        // The roll takes precedence: a failed roll reports uncertain even when a target was found.
        if (!roll(player, job)) finish(player, job, "uncertain", null, null);
        else if (answer == null) finish(player, job, "empty", null, null);
        else {
            // The entity marker follows the entity by UUID; its height is unused because
            // guideValid checks entity markers through targetAllowed only.
            GUIDES.put(player.getUUID(), new Guide(job.dimension, answer.getUUID(),
                    null, job.id, OccultService.now(player) + 600L, job.range, 0));
            finish(player, job, "found", answer.blockPosition(), answer.getUUID());
        }
    }

    /**
     * Answers a trace from the latest recorded event instead of the live world; the event's
     * position must still be loaded and usable to be reported.
     */
    private static void resolvePast(ServerPlayer player, Job job) {
        if (!roll(player, job)) {
            finish(player, job, "uncertain", null, null);
            return;
        }
        var event = DivinationEvidence.last(OccultService.state(player), job.kind, job.id, job.dimension);
        if (event == null || !player.level().hasChunkAt(new BlockPos(event.x(), event.y(), event.z()))
                || !WorldService.mayUse(player, new BlockPos(event.x(), event.y(), event.z()))) {
            finish(player, job, "unrecorded", null, null);
            return;
        }
        finish(player, job, "memory", new BlockPos(event.x(), event.y(), event.z()), null);
    }

    /**
     * Random success check whose chance comes from the player's sequence level and current sanity.
     */
    private static boolean roll(ServerPlayer player) {
        var state = PlayerService.state(player);
        return player.getRandom().nextDouble() < OccultState.divinationChance(state.currentSequence().level(), OccultService.state(player).sanity);
    }

    /**
     * The revamped Fool ability rolls with a seed built from the world seed, the player UUID and
     * the target kind, id and dimension, plus the tick of the latest matching reading (0 when
     * none). Repeating the same reading therefore gives the same outcome until that latest
     * reading's tick changes.
     */
    private static boolean roll(ServerPlayer player, Job job) {
        if (!job.ability.equals("revamp_fool_adivinhacao")) return roll(player);
        var previous = DivinationEvidence.last(OccultService.state(player), job.kind, job.id, job.dimension);
        long epoch = previous == null ? 0L : previous.tick();
        long seed = player.level().getSeed() ^ player.getUUID().getMostSignificantBits()
                ^ player.getUUID().getLeastSignificantBits()
                ^ Objects.hash(job.kind, job.id, job.dimension, epoch);
        var state = PlayerService.state(player);
        return new Random(seed).nextDouble() < OccultState.divinationChance(
                state.currentSequence().level(), OccultService.state(player).sanity);
    }

    /**
     * Local omen reading: counts hostile mobs within 16 blocks that the player can see and may
     * divine, and reads the raw light level at the starting position. The job is removed first so
     * nothing else advances it.
     */
    private static void route(ServerPlayer player, Job job) {
        JOBS.remove(player.getUUID());
        var occult = OccultService.state(player);
        int entities = 0;
        for (Mob entity : player.level().getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(16.0), candidate -> candidate instanceof Enemy
                && candidate.isAlive() && targetAllowed(player, candidate, 16)
                && player.hasLineOfSight(candidate))) {
            // The loop stops once the count reaches 16, so at most 16 is reported.
            if (++entities >= 16) break;
        }
        int light = player.level().getMaxLocalRawBrightness(job.origin);
        // The route reading is stored as kind "omens" with a result of "observed", always located
        // at the starting position, with range 16 and no vertical bound.
        var reading = new DivinationEvidence.Reading(occult.nextReading, OccultService.now(player),
                "lotm:" + job.ability, "omens", "local", "observed", job.dimension,
                true, job.origin.getX(), job.origin.getY(), job.origin.getZ(), 16, 0,
                "", "lotm.divination.route_title", "lotm.divination.route_scope");
        DivinationEvidence.remember(occult, reading);
        OccultService.save(player, occult);
        tell(player, "route_answer", entities, light);
        SkillFeedback.reading(player, job.ability, "lotm.divination.route_title");
        SkillFeedback.channels(player, false);
        OccultService.sync(player, false, "");
    }

    /**
     * Ends any reading except route: removes the job, stores the reading, messages the player and
     * closes the skill feedback. A null pos stores zero coordinates with hasLocation false.
     */
    private static void finish(ServerPlayer player, Job job, String result, BlockPos pos, UUID entityId) {
        JOBS.remove(player.getUUID());
        var occult = OccultService.state(player);
        long tick = OccultService.now(player);
        // A memory result keeps the original event's tick, so the stored reading's age reflects
        // when the target was seen, not when it was recalled; it is read before the new reading is
        // stored.
        if (result.equals("memory")) {
            var event = DivinationEvidence.last(occult, job.kind, job.id, job.dimension);
            if (event != null) tick = event.tick();
        }
        var reading = new DivinationEvidence.Reading(occult.nextReading, tick,
                "lotm:" + job.ability, job.kind, job.id, result, job.dimension, pos != null,
                pos == null ? 0 : pos.getX(), pos == null ? 0 : pos.getY(), pos == null ? 0 : pos.getZ(),
                job.kind.equals("ore") ? job.radius : job.range, job.height,
                entityId == null ? "" : entityId.toString(), "", "");
        DivinationEvidence.remember(occult, reading);
        OccultService.save(player, occult);
        // Only a fresh, found ore location is passed on to ritual choices.
        if (result.equals("found") && job.kind.equals("ore") && !job.past && pos != null) {
            RitualChoices.reading(player, pos, job.id);
        }
        if (pos != null) {
            tell(player, "answer", target(occult, job.kind, job.id),
                    Component.translatable("lotm.divination.result." + result),
                    direction(player.blockPosition(), pos), pos.getX(), pos.getY(), pos.getZ());
        } else {
            tell(player, "result." + result);
        }
        if (result.equals("interrupted")) SkillFeedback.cancel(player, job.ability, "lotm.divination.result.interrupted");
        else SkillFeedback.reading(player, job.ability, "lotm.divination.result." + result);
        SkillFeedback.channels(player, false);
        OccultService.sync(player, false, "");
    }

    /**
     * Display name for a target: a player's stored name (or the raw id when none), otherwise a
     * block or entity translation key, e.g. "minecraft:iron_ore" becomes
     * "block.minecraft.iron_ore".
     */
    public static Component target(OccultState occult, String kind, String id) {
        if (kind.equals("player")) return Component.literal(occult.players.getOrDefault(id, id));
        return Component.translatable((kind.equals("ore") ? "block." : "entity.") + id.replace(':', '.'));
    }

    /**
     * Coarse compass bearing on the horizontal plane, with north at smaller Z and west at smaller
     * X. From (0,64,0) to (-5,70,10) gives "S+W"; height is ignored, and the same column gives the
     * "here" text.
     */
    public static Component direction(BlockPos from, BlockPos to) {
        String north = to.getZ() < from.getZ() ? "N" : to.getZ() > from.getZ() ? "S" : "";
        String west = to.getX() < from.getX() ? "W" : to.getX() > from.getX() ? "E" : "";
        if (north.isEmpty() && west.isEmpty()) return Component.translatable("lotm.divination.here");
        return Component.literal(north + (north.isEmpty() || west.isEmpty() ? "" : "+") + west);
    }

    private static void tell(ServerPlayer player, String key, Object... args) {
        player.sendSystemMessage(Component.translatable("lotm.divination." + key, args));
    }

    /**
     * Does nothing when no reading runs; otherwise records an interrupted reading.
     */
    public static void cancel(ServerPlayer player) {
        var job = JOBS.get(player.getUUID());
        if (job != null) finish(player, job, "interrupted", null, null);
    }

    public static boolean busy(ServerPlayer player) {
        return JOBS.containsKey(player.getUUID());
    }

    public static String menuAbility(ServerPlayer player) {
        return MENUS.getOrDefault(player.getUUID(), OccultPolicy.divinationAbility(PlayerService.state(player)));
    }

    /**
     * Contracts are offered only for the two Fool divination abilities and only when FoolMissions
     * reports no problem (returns null).
     */
    public static boolean contractAvailable(ServerPlayer player) {
        var ability = menuAbility(player);
        return (ability.equals("fool_9_adivinhacao_ritual")
                || ability.equals("fool_9_r2_pendulo_de_prospeccao"))
                && FoolMissions.validateAbility(player, ability) == null;
    }

    /**
     * Prepares the Fool ability before charging it; if activation is refused the prepared state is
     * discarded so nothing is left half set up. Sneaking, an open container, a running reading or
     * a spirit session stops it early.
     */
    public static void contract(ServerPlayer player) {
        var ability = menuAbility(player);
        var state = PlayerService.state(player);
        if (!contractAvailable(player) || !state.availableAbilityIds().contains(ability)
                || busy(player) || SpiritSession.entered(player)
                || PlayerService.channeling(player)
                || player.containerMenu != player.inventoryMenu
                || player.isShiftKeyDown()) return;
        var refused = FoolAbilities.prepare(player, ability);
        if (refused != null) {
            player.sendSystemMessage(L10n.component(refused));
            return;
        }
        var result = OccultService.activation(player, state, ability, -1.0);
        if (!result.allowed()) {
            FoolAbilities.discardPrepared(player.getUUID());
            OccultService.tell(player, "not_ready");
            return;
        }
        PlayerService.save(player, state);
        SkillFeedback.trackAccepted(player, ability);
        FoolAbilities.execute(player, ability);
    }

    /**
     * Forgets every per-player entry without calling finish, so a running reading ends with no
     * stored result and no feedback.
     */
    public static void clear(ServerPlayer player) {
        MENUS.remove(player.getUUID());
        JOBS.remove(player.getUUID());
        GUIDES.remove(player.getUUID());
        METHODS.remove(player.getUUID());
        SLEEP.remove(player.getUUID());
    }

    /**
     * Converts a stored reading into the JSON row sent to the client. Age is clamped at zero, and
     * empty title or summary fall back to the result key and the generic scope key.
     */
    public static JsonObject row(DivinationEvidence.Reading reading, long now) {
        var object = new JsonObject();
        object.addProperty("receipt", reading.receipt());
        object.addProperty("ageTicks", Math.max(0L, now - reading.tick()));
        object.addProperty("method", reading.method());
        object.addProperty("kind", reading.kind());
        object.addProperty("target", reading.target());
        object.addProperty("result", reading.result());
        object.addProperty("dimension", reading.dimension());
        object.addProperty("hasLocation", reading.located());
        object.addProperty("x", reading.x());
        object.addProperty("y", reading.y());
        object.addProperty("z", reading.z());
        object.addProperty("range", reading.range());
        object.addProperty("vertical", reading.vertical());
        object.addProperty("title", reading.title().isEmpty()
                ? "lotm.divination.result." + reading.result() : reading.title());
        object.addProperty("summary", reading.summary().isEmpty()
                ? "lotm.divination.scope" : reading.summary());
        return object;
    }

    /**
     * Fills the client view: reading progress as a fraction capped at 1, the chosen method and
     * instrument state, the cost, the reading history newest first and, when still valid, the
     * marker.
     */
    public static void snapshot(ServerPlayer player, JsonObject object) {
        var job = JOBS.get(player.getUUID());
        object.addProperty("reading", job != null);
        object.addProperty("readingProgress", job == null ? 0.0 : Math.min(1.0, job.ticks / (double) job.duration));
        boolean modern = menuAbility(player).equals("revamp_fool_adivinhacao");
        // Shows the base duration only (60 for revamp_door_astrologia, else 20 or 40 by level),
        // without the longer time a large ore scan needs, and treats a missing sequence as 40.
        object.addProperty("readingBaseTicks", menuAbility(player).equals("revamp_door_astrologia")
                ? 60 : PlayerService.state(player).currentSequence() != null
                && PlayerService.state(player).currentSequence().level() <= 7 ? 20 : 40);
        object.addProperty("modernDivination", modern);
        object.addProperty("divinationMethod", method(player));
        object.addProperty("dreamReady", player.getPersistentData().getLongOr(
                "lotm_divination_dream_until", 0L) > OccultService.now(player));
        String tool = modern && !method(player).equals("pendulum")
                ? "minecraft:book" : instrument(menuAbility(player));
        object.addProperty("instrument", tool);
        object.addProperty("instrumentReady", modern && method(player).equals("sample")
                ? equipped(player, "minecraft:book") && !SeerWorldReading.sample(player).any()
                : modern && method(player).equals("dream")
                ? equipped(player, "minecraft:book")
                    && player.getPersistentData().getLongOr("lotm_divination_dream_until", 0L) > OccultService.now(player)
                : equipped(player, tool));
        object.addProperty("divinationCost", modern && method(player).equals("dream")
                ? 5.0 : Math.max(0.0, PowerDefinitions.effectiveCost(menuAbility(player))));
        var occult = OccultService.state(player);
        var history = new JsonArray();
        for (var reading : occult.readings.reversed()) history.add(row(reading, OccultService.now(player)));
        object.add("readingHistory", history);
        object.addProperty("lastReading", occult.readings.isEmpty()
                ? "" : "lotm.divination.result." + occult.readings.getLast().result());
        var guide = GUIDES.get(player.getUUID());
        // The marker block is left out entirely when the marker is missing or no longer valid.
        if (guide == null || !guideValid(player, guide)) return;
        var row = new JsonObject();
        row.addProperty("ticks", guide.until - OccultService.now(player));
        row.addProperty("dimension", guide.dimension);
        var entity = guide.entity == null ? null : player.level().getEntity(guide.entity);
        // An entity marker reports the entity's live position; a block marker reports the stored
        // block.
        var pos = entity == null ? guide.block : entity.blockPosition();
        if (pos == null) return;
        if (entity != null) {
            row.addProperty("entity", entity.getId());
            row.addProperty("uuid", entity.getUUID().toString());
        }
        row.addProperty("x", pos.getX());
        row.addProperty("y", pos.getY());
        row.addProperty("z", pos.getZ());
        row.addProperty("block", entity == null);
        object.add("guide", row);
    }

    private Divination() {}
}
