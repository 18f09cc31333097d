/*
 * Server-side perception powers for players: an aura sight that reads whatever living entity the
 * player looks at, night vision from two sources, short danger warnings, and memory of past
 * readings. Each tick, tick() runs natural night vision first, then picks the highest-priority
 * acquired sight, reads the focused entity, stores changed readings as notes and calls
 * OccultService.sync. Every fourth tick it also scans for threats, which may record a warning.
 * Per-player and per-entity state lives in weak-keyed maps. The damage event feeds wound origins
 * into later readings, and snapshot() turns all of this state into JSON for the client.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.world.WorldService;
import br.com.dalnoren.world.beyonder.WildBeyonderEntity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public final class PerceptionPowers {
    private PerceptionPowers() {}

    /**
     * Persistent-data key for the notes, a JSON array string kept to at most 32 entries and 24000
     * characters.
     */
    private static final String NOTES = "lotm_aura_notes_v1";
    /**
     * Weak keys let entries for player objects that are no longer referenced drop out without
     * explicit cleanup.
     */
    private static final Map<ServerPlayer, Sight> ACTIVE = new WeakHashMap<>();
    private static final Map<ServerPlayer, Warning> WARNINGS = new WeakHashMap<>();
    /**
     * Holds the last qualifying power hit per entity; a later hit overwrites it.
     */
    private static final Map<LivingEntity, Wound> WOUNDS = new WeakHashMap<>();
    // Set while this class changes night vision itself, so effectAdded ignores those changes.
    private static boolean lighting;

    /**
     * Captures the epoch and level at creation. valid() re-checks them along with the live gating
     * conditions, so a respawn, epoch change or dimension change invalidates any sight or warning
     * made earlier.
     */
    private record Context(long epoch, Object level) {
        static Context of(ServerPlayer player) {
            return new Context(PlayerService.state(player).epoch(), player.level());
        }

        boolean valid(ServerPlayer player) {
            return player.isAlive()
                    && !player.isSpectator()
                    && player.level() == level
                    && PlayerService.state(player).epoch() == epoch
                    && !OccultService.linked(player)
                    && !OccultService.state(player).uncontrolled()
                    && WorldService.mayUse(player, player.blockPosition());
        }
    }

    /**
     * Per-player sight state. focused and focus describe the current target, nextRead throttles
     * re-reads, lamp is the night vision instance this sight owns, and reading is the last JSON
     * sent.
     */
    private static final class Sight {
        final Context context;
        final String id;
        UUID focused;
        int focus;
        long nextRead;
        long nextFee;
        MobEffectInstance lamp;
        JsonObject reading;
        Sight(ServerPlayer player, String id) {
            context = Context.of(player);
            this.id = id;
            nextFee = RevampSupport.now(player) + 20L;
        }
    }

    /**
     * point is the source's position when the warning was made, not a live position. until ends
     * the display, and next is the earliest time a new warning may replace this one.
     */
    private record Warning(Context context, Entity source, Vec3 point, long until, long next) {}

    private record Wound(String origin, long at, Object level) {}

    /**
     * The four ids cast accepts; tick walks the same ids in a fixed priority order.
     */
    private static boolean sightId(String id) {
        return Set.of(
                "revamp_fool_visao",
                "revamp_sol_olhos",
                "revamp_escuridao_visao",
                "revamp_morte_visao").contains(id);
    }

    public static void register() {
        NeoForge.EVENT_BUS.register(PerceptionPowers.class);
    }

    public static boolean sustained(ServerPlayer player) {
        return false;
    }

    public static boolean active(ServerPlayer player) {
        return ACTIVE.containsKey(player);
    }

    /**
     * A non-sight id returns false. For a sight id, tick runs at once, and tick chooses the sight
     * from acquired modules rather than from id, so the active sight may differ from the one cast.
     */
    public static boolean cast(ServerPlayer player, String id) {
        if (!sightId(id)) {
            return false;
        }
        tick(player);
        return true;
    }

    /**
     * Night vision is removed only if the player's current instance is the very object this sight
     * added. If any other source has replaced it, identity fails and that effect is kept.
     */
    public static void leave(ServerPlayer player) {
        Sight sight = ACTIVE.remove(player);
        if (sight != null && sight.lamp != null
                && player.getEffect(MobEffects.NIGHT_VISION) == sight.lamp) {
            lighting = true;
            try {
                player.removeEffect(MobEffects.NIGHT_VISION);
            } finally {
                lighting = false;
            }
        }
    }

    /**
     * Drops the sight, the natural night vision and any warning. Notes in persistent data are
     * kept.
     */
    public static void clear(ServerPlayer player) {
        leave(player);
        naturalExit(player);
        WARNINGS.remove(player);
    }

    private static void message(ServerPlayer player, String key, Object... values) {
        player.sendSystemMessage(Component.translatable("lotm.perception." + key, values));
    }

    /**
     * Any of three conditions hides the entity. A missing anti-divination key reads as 0, so on
     * its own it never conceals.
     */
    private static boolean concealed(ServerPlayer player, LivingEntity entity) {
        return NightBindings.hiddenFrom(player, entity)
                || entity.getPersistentData().getLongOr("lotm_anti_divination_until", 0) > RevampSupport.now(player)
                || entity.hasEffect(MobEffects.INVISIBILITY);
    }

    public static void tick(ServerPlayer player) {
        natural(player);
        // Stays null unless every gate passes, which makes the code below tear the sight down.
        String selected = null;
        if (RevampSupport.usable(player)
                && !OccultService.linked(player)
                && !OccultService.state(player).uncontrolled()
                && WorldService.mayUse(player, player.blockPosition())) {
            // The first acquired id that is not blocked wins. A player with both fool and death
            // sight always gets the fool sight.
            for (String id : List.of(
                    "revamp_fool_visao",
                    "revamp_sol_olhos",
                    "revamp_escuridao_visao",
                    "revamp_morte_visao")) {
                if (RevampModules.acquired(PlayerService.state(player), id)
                        && !RevampTransfers.blocked(player, id)
                        && !RevampLaw.blocks(player, id)) {
                    selected = id;
                    break;
                }
            }
        }

        Sight active = ACTIVE.get(player);
        if (selected == null) {
            if (active != null) {
                leave(player);
            }
            active = null;
        } else if (active == null || !active.context.valid(player) || !active.id.equals(selected)) {
            leave(player);
            active = new Sight(player, selected);
            ACTIVE.put(player, active);
        }
        if (active != null) {
            if (active.id.equals("revamp_sol_olhos")) {
                lamp(player, active);
            }
            // A player with any container open is treated as looking at nothing.
            LivingEntity looked = player.containerMenu == player.inventoryMenu
                    ? RevampSupport.looked(player, RevampModules.get(active.id).range())
                    : null;
            // True when both are null or when the UUID matches the previous target.
            boolean sameFocus = looked == null
                    ? active.focused == null
                    : looked.getUUID().equals(active.focused);
            active.focused = looked == null ? null : looked.getUUID();
            active.focus = looked == null ? 0 : 1;
            // Losing the target clears the reading and syncs once. Later empty ticks do nothing
            // because reading is already null.
            if (looked == null) {
                if (active.reading != null) {
                    active.reading = null;
                    OccultService.sync(player, false, "");
                }
            } else if (!sameFocus || RevampSupport.now(player) >= active.nextRead) {
                active.nextRead = RevampSupport.now(player) + 10L;
                JsonObject next = read(player, looked, active.id.equals("revamp_sol_olhos"));
                // Darkness and death sights replace an unknown nature with living, mark suppressed
                // mobs as sleeping and drop the threads key, but only for entities that are not
                // concealed.
                if ((active.id.equals("revamp_escuridao_visao")
                        || active.id.equals("revamp_morte_visao"))
                        && !concealed(player, looked)) {
                    if (next.get("nature").getAsString().equals("unknown")) {
                        next.addProperty("nature", "living");
                    }
                    if (looked instanceof Mob mob && HuntNocturne.suppresses(mob)) {
                        next.addProperty("nature", "sleep");
                    }
                    next.remove("threads");
                }
                next.addProperty("reader", active.id);
                JsonObject previous = active.reading;
                // Only these six keys count. A re-read that changes only at, label or threads
                // updates the stored reading silently, without a new note or sync. All six keys
                // are always set by read, so the lookups are never missing.
                boolean materiallyChanged = previous == null || List.of(
                        "uuid",
                        "vital",
                        "nature",
                        "origin",
                        "cleanse",
                        "obscured").stream().anyMatch(key -> !next.get(key).equals(previous.get(key)));
                active.reading = next;
                if (materiallyChanged) {
                    remember(player, next);
                    // Only the fool sight records the aura with PlayerService, and only for
                    // unconcealed targets.
                    if (active.id.equals("revamp_fool_visao") && !concealed(player, looked)) {
                        PlayerService.recordAura(player, looked);
                    }
                    OccultService.sync(player, false, "");
                }
            }
        }
        // Threat scanning depends on the intuition module, not on having an active sight.
        if (player.tickCount % 4 == 0
                && RevampSupport.usable(player)
                && RevampModules.acquired(PlayerService.state(player), "revamp_fool_intuicao")) {
            scanThreats(player);
        }
    }

    /**
     * Ownership is tracked by instance identity. If the stored lamp is no longer the player's
     * effect, it is forgotten. Any night vision this sight does not own is left untouched. If
     * natural() already owns the effect, existing is set and lamp is null here, so the solar lamp
     * defers to it.
     */
    private static void lamp(ServerPlayer player, Sight sight) {
        MobEffectInstance existing = player.getEffect(MobEffects.NIGHT_VISION);
        if (sight.lamp != null && existing != sight.lamp) {
            sight.lamp = null;
        }
        if (existing != null && sight.lamp == null) {
            return;
        }
        if (existing == null) {
            lighting = true;
            try {
                // 240 ticks at amplifier 0, ambient, with particles and icon hidden.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false, false));
                // Reads back the instance the player now holds so later identity checks compare
                // against it.
                sight.lamp = player.getEffect(MobEffects.NIGHT_VISION);
            } finally {
                lighting = false;
            }
        } else if (existing.getDuration() < 220) {
            // addEffect merges into the existing instance, so the identity check on later ticks
            // still holds, and tells the client the new duration. Topping up below 220 of 240 ticks
            // means a refresh roughly every 20 ticks.
            lighting = true;
            try {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false, false));
            } finally {
                lighting = false;
            }
        }
    }

    /**
     * When something else adds night vision, both claims are dropped, so this class will neither
     * top up nor remove that effect.
     */
    @SubscribeEvent
    public static void effectAdded(MobEffectEvent.Added event) {
        if (!lighting
                && event.getEntity() instanceof ServerPlayer player
                && event.getEffectInstance().is(MobEffects.NIGHT_VISION)) {
            NATURAL.remove(player);
            Sight active = ACTIVE.get(player);
            if (active != null) {
                active.lamp = null;
            }
        }
    }

    /**
     * Night vision instance owned by the natural, module-driven source, checked by identity like
     * the sight lamp.
     */
    private static final Map<ServerPlayer, MobEffectInstance> NATURAL = new WeakHashMap<>();

    /**
     * Mirrors leave: it removes only the instance this map still owns.
     */
    private static void naturalExit(ServerPlayer player) {
        MobEffectInstance own = NATURAL.remove(player);
        if (own != null && player.getEffect(MobEffects.NIGHT_VISION) == own) {
            lighting = true;
            try {
                player.removeEffect(MobEffects.NIGHT_VISION);
            } finally {
                lighting = false;
            }
        }
    }

    /**
     * Wanted only with the insomnia module, a usable player and the player's off flag unset.
     * Otherwise any owned effect is removed.
     */
    private static void natural(ServerPlayer player) {
        boolean wanted = RevampModules.acquired(PlayerService.state(player), "revamp_escuridao_insone")
                && RevampSupport.usable(player)
                && !player.getPersistentData().getBooleanOr("lotm_night_vision_off", false);
        if (!wanted) {
            naturalExit(player);
            return;
        }

        MobEffectInstance existing = player.getEffect(MobEffects.NIGHT_VISION);
        MobEffectInstance own = NATURAL.get(player);
        // A different current instance means ownership was lost, so the claim is dropped.
        if (own != null && existing != own) {
            NATURAL.remove(player);
        }
        // Night vision from another source is left alone.
        if (existing != null && !NATURAL.containsKey(player)) {
            return;
        }
        lighting = true;
        try {
            if (existing == null) {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false, false));
                NATURAL.put(player, player.getEffect(MobEffects.NIGHT_VISION));
            } else if (existing.getDuration() < 220) {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false, false));
            }
        } finally {
            lighting = false;
        }
    }

    /**
     * Builds one reading. vital compares health with max health: at 20 max, health 5 is critical
     * (below 6), 12 is wounded (below 16) and 16 is stable. Concealment hides vital, nature,
     * origin and threads.
     */
    public static JsonObject read(ServerPlayer player, LivingEntity entity, boolean deep) {
        JsonObject output = new JsonObject();
        output.addProperty("label", entity.getDisplayName().getString());
        output.addProperty("entity", entity.getId());
        output.addProperty("uuid", entity.getUUID().toString());
        output.addProperty("at", RevampSupport.now(player));
        output.addProperty("dimension", player.level().dimension().identifier().toString());
        boolean veiled = concealed(player, entity);
        output.addProperty("vital", veiled
                ? "unknown"
                : entity.getHealth() < entity.getMaxHealth() * 0.3
                        ? "critical"
                        : entity.getHealth() < entity.getMaxHealth() * 0.8
                                ? "wounded" : "stable");
        String nature = "unknown";
        String source = "";
        boolean canCleanse = false;
        if (!veiled) {
            // The first match wins: corrupted, then undead, dark, poison and spiritual.
            if (entity instanceof WildBeyonderEntity wild && wild.corrupted()
                    || entity instanceof ServerPlayer target && OccultService.state(target).uncontrolled()) {
                nature = "corrupted";
            } else if (entity.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)) {
                nature = "undead";
            } else if (entity.hasEffect(MobEffects.WITHER) || entity.hasEffect(MobEffects.DARKNESS)) {
                nature = "dark";
            } else if (entity.hasEffect(MobEffects.POISON)) {
                nature = "poison";
            } else if (OccultService.spiritual(entity)) {
                nature = "spiritual";
            }
            // A wound counts only in the reader's level and for 600 ticks after it was recorded.
            // It sets nature to wound only when nothing above matched, but origin is filled in
            // either way.
            Wound wound = WOUNDS.get(entity);
            if (wound != null
                    && wound.level == player.level()
                    && RevampSupport.now(player) - wound.at <= 600L) {
                source = wound.origin;
                if (nature.equals("unknown")) {
                    nature = "wound";
                }
            }
            // Offered only for a poisoned friendly player when the reader has the purification
            // ability available.
            canCleanse = nature.equals("poison")
                    && entity instanceof ServerPlayer
                    && RevampSupport.friendly(player, entity)
                    && PlayerService.state(player).availableAbilityIds().contains(
                    "sun_5_halo_de_purificacao");
        }
        output.addProperty("nature", nature);
        output.addProperty("origin", source);
        output.addProperty("cleanse", canCleanse);
        output.addProperty("obscured", veiled);
        output.addProperty("solar", deep);
        // Threads appear only in non-solar readings at sequence level 5 or lower, and read unknown
        // for veiled or ineligible entities.
        if (!deep && PlayerService.state(player).currentSequence().level() <= 5) {
            output.addProperty("threads", !veiled && RevampBodies.threadEligible(player, entity)
                    ? "visible"
                    : "unknown");
        }
        return output;
    }

    /**
     * Records a wound only for real health damage on the server, and only when the ability
     * PowerDamage reports has a definition with one of three conditions.
     */
    @SubscribeEvent
    public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0
                || event.getEntity().level().isClientSide()) {
            return;
        }
        String ability = PowerDamage.ability();
        PowerDefinitions.Definition definition = PowerDefinitions.get(ability);
        if (definition != null && Set.of("mental", "undead", "spiritual").contains(definition.condition())) {
            WOUNDS.put(event.getEntity(), new Wound(
                    ability,
                    event.getEntity().level().getGameTime(),
                    event.getEntity().level()));
        }
    }

    /**
     * The newest reading goes first under key, replacing an older note with the same key. Because
     * the size check counts the new entry, at most 31 old notes follow it. If the result exceeds
     * 24000 characters, nothing is written and the previous notes stay.
     */
    private static void remember(ServerPlayer player, JsonObject reading) {
        JsonArray old = notes(player);
        String uuid = reading.get("uuid").getAsString();
        JsonArray next = new JsonArray();
        JsonObject stored = reading.deepCopy();
        stored.remove("entity");
        stored.remove("uuid");
        stored.addProperty("key", uuid);
        next.add(stored);
        for (JsonElement element : old) {
            if (next.size() < 32
                    && !element.getAsJsonObject().get("key").getAsString().equals(uuid)) {
                next.add(element);
            }
        }
        String raw = next.toString();
        if (raw.length() <= 24_000) {
            player.getPersistentData().putString(NOTES, raw);
        }
    }

    /**
     * A missing key gives an empty array. Oversized, over-long or malformed data, including a
     * non-array value whose getAsJsonArray throws, also yields a fresh empty array.
     */
    public static JsonArray notes(ServerPlayer player) {
        String raw = player.getPersistentData().getStringOr(NOTES, "[]");
        try {
            if (raw.length() <= 24_000) {
                JsonArray parsed = JsonParser.parseString(raw).getAsJsonArray();
                if (parsed.size() <= 32) {
                    return parsed;
                }
            }
        } catch (RuntimeException ignored) {}
        return new JsonArray();
    }

    /**
     * The source must be alive, visible, in the same level, within 20 blocks (400 squared), in
     * line of sight and not anti-divined. A valid warning blocks a new one until its next time,
     * about one per 20 ticks. Duration is clamped to 6..20 ticks: 12 stays 12, 3 becomes 6 and 30
     * becomes 20. The sound packet goes to the target only.
     */
    public static void threat(Entity source, ServerPlayer target, int ticks) {
        if (ticks <= 0
                || source == target
                || !RevampSupport.usable(target)
                || !RevampModules.acquired(PlayerService.state(target), "revamp_fool_intuicao")
                || source.level() != target.level()
                || !source.isAlive()
                || source.isInvisible()
                || target.distanceToSqr(source) > 400.0
                || !target.hasLineOfSight(source)
                || !WorldService.mayUse(target, source.blockPosition())
                || source.getPersistentData().getLongOr("lotm_anti_divination_until", 0)
                > RevampSupport.now(target)) {
            return;
        }
        Warning old = WARNINGS.get(target);
        if (old != null && old.context.valid(target) && old.next > RevampSupport.now(target)) {
            return;
        }
        WARNINGS.put(target, new Warning(
                Context.of(target),
                source,
                source.position(),
                RevampSupport.now(target) + Math.clamp(ticks, 6, 20),
                RevampSupport.now(target) + 20L));
        OccultService.sync(target, false, "");
        target.connection.send(new ClientboundSoundPacket(
                SoundEvents.NOTE_BLOCK_HAT,
                SoundSource.PLAYERS,
                target.getX(),
                target.getY(),
                target.getZ(),
                0.28f,
                1.3f,
                0));
    }

    /**
     * Checks living, non-spectator entities within 16 blocks and stops at the first threat found.
     */
    private static void scanThreats(ServerPlayer player) {
        for (Entity raw : player.level().getEntities(
                player,
                player.getBoundingBox().inflate(16.0),
                entity -> entity.isAlive() && !entity.isSpectator())) {
            if (raw instanceof Projectile projectile) {
                if (projectile.getOwner() == player) {
                    continue;
                }
                // A projectile counts if it moves faster than 0.1 blocks per tick and its straight
                // path over the next 12 ticks crosses the player's box grown by 0.35.
                if (projectile.getDeltaMovement().lengthSqr() > 0.01
                        && player.getBoundingBox().inflate(0.35).clip(
                        projectile.position(),
                        projectile.position().add(projectile.getDeltaMovement().scale(12.0))).isPresent()) {
                    threat(projectile, player, 12);
                    return;
                }
            } else if (raw instanceof Mob mob
                    && mob instanceof Enemy
                    && mob.getTarget() == player
                    && mob.isAggressive()) {
                // The mob radius is 4 blocks at sequence level 7 or lower, otherwise 3, compared
                // squared.
                double range = PlayerService.state(player).currentSequence().level() <= 7 ? 4.0 : 3.0;
                if (player.distanceToSqr(mob) <= range * range) {
                    threat(mob, player, 10);
                    return;
                }
            }
        }
    }

    /**
     * True while a warning is live and incoming, dotted with the unit vector toward the warning
     * point, is below 0.2. For a unit incoming, a direction perpendicular to the source gives 0
     * and passes, while one pointing straight at the source gives 1 and fails.
     */
    public static boolean reaction(ServerPlayer player, Vec3 incoming) {
        Warning warning = WARNINGS.get(player);
        return warning != null
                && warning.context.valid(player)
                && warning.until > RevampSupport.now(player)
                && incoming.dot(warning.point.subtract(player.position()).normalize()) < 0.2;
    }

    public static void snapshot(ServerPlayer player, JsonObject output) {
        Sight active = ACTIVE.get(player);
        output.addProperty("auraSight", active != null && active.context.valid(player));
        // Unlike auraSight, this checks only the id, not context validity.
        output.addProperty("solarEyes", active != null && active.id.equals("revamp_sol_olhos"));
        if (active != null && active.context.valid(player)) {
            if (active.reading != null) {
                output.add("auraReading", active.reading.deepCopy());
            }
            output.addProperty("auraFocus", active.focus > 0 ? 1 : 0);
            JsonArray glow = new JsonArray();
            // Glows only the current focus, and only if it is still visible within range and not
            // concealed.
            Entity raw = active.focused == null ? null : player.level().getEntity(active.focused);
            if (raw instanceof LivingEntity living
                    && RevampSupport.visible(player, living, RevampModules.get(active.id).range())
                    && !concealed(player, living)) {
                JsonObject item = new JsonObject();
                item.addProperty("entity", living.getId());
                item.addProperty("uuid", living.getUUID().toString());
                glow.add(item);
            }
            output.add("auraGlows", glow);
        }
        Warning warning = WARNINGS.get(player);
        if (warning != null && warning.context.valid(player) && warning.until > RevampSupport.now(player)) {
            JsonObject pulse = new JsonObject();
            Vec3 diff = warning.point.subtract(player.position());
            // atan2(-dx, dz) follows yaw convention, with 0 toward +z. Subtracting the player's
            // yaw and wrapping gives a relative bearing: a point due +x from a player at yaw 0
            // gives -90.
            double absolute = Math.toDegrees(Math.atan2(-diff.x, diff.z));
            pulse.addProperty("bearing", Mth.wrapDegrees(absolute - player.getYRot()));
            pulse.addProperty("ticks", warning.until - RevampSupport.now(player));
            output.add("dangerPulse", pulse);
        }
        // Notes are sent whether or not a sight is active.
        output.add("auraNotes", notes(player));
    }
}
