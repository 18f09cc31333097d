/*
 * Runs four toggleable sight powers, a passive night-vision perk and a danger-intuition warning
 * for server players. cast puts a Sight into ACTIVE or toggles it off, and tick checks it against
 * its Context checkpoint, charges a fee every 20 ticks and counts focus on the looked-at entity
 * until read builds a JSON reading, which remember persists and a chat message announces when it
 * changes. Night-vision instances are tracked by identity in Sight.lamp and NATURAL, and the
 * static lighting flag marks this class's own effect changes so effectAdded ignores them. threat
 * and scanThreats fill WARNINGS, which reaction and snapshot read, and damage records recent
 * wounds that read reports as origin; register must run for both event handlers to fire.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.SpiritSession;
import br.com.dalnoren.powers.PowerDamage;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;
import br.com.dalnoren.server.SkillFeedback;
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
    /**
     * Persistent-data key whose value is the JSON array string of saved readings, capped at 32
     * entries and 24000 characters by remember and notes.
     */
    private static final String NOTES = "lotm_aura_notes_v1";
    /** Runtime checkpoint bound to the player's level and sequence epoch. */
    private record Context(long epoch, Object level) {
        static Context of(ServerPlayer player) { return new Context(PlayerService.state(player).epoch(), player.level()); }
        boolean valid(ServerPlayer player) {
            return player.isAlive() && !player.isSpectator() && player.level() == level
                    && PlayerService.state(player).epoch() == epoch && !OccultService.linked(player)
                    && !OccultService.state(player).uncontrolled() && WorldService.mayUse(player, player.blockPosition());
        }
    }
    /**
     * focused and focus follow the looked-at entity and how many consecutive ticks it has been
     * held; nextRead and nextFee are game times, and the first fee falls 20 ticks after
     * activation.
     */
    private static final class Sight {
        final Context context; final String id; UUID focused; int focus; long nextRead; long nextFee;
        MobEffectInstance lamp; JsonObject reading;
        Sight(ServerPlayer player, String id) { this.context = Context.of(player); this.id = id; nextFee = RevampSupport.now(player) + 20L; }
    }
    /**
     * until is when the warning expires; next is the earliest time threat may replace it.
     */
    private record Warning(Context context, Entity source, Vec3 point, long until, long next) {}
    private record Wound(String origin, long at, Object level) {}
    /**
     * Weak maps let per-entity state go once nothing else references the entity, so no explicit
     * cleanup is needed on logout or death.
     */
    private static final Map<ServerPlayer, Sight> ACTIVE = new WeakHashMap<>();
    private static final Map<ServerPlayer, Warning> WARNINGS = new WeakHashMap<>();
    private static final Map<LivingEntity, Wound> WOUNDS = new WeakHashMap<>();
    /**
     * Set only around this class's own night-vision add and remove calls so effectAdded can tell
     * them apart from effects granted elsewhere.
     */
    private static boolean lighting;
    /**
     * The night-vision instance the passive perk placed, compared by identity so a potion-granted
     * effect is never removed by mistake.
     */
    private static final Map<ServerPlayer, MobEffectInstance> NATURAL = new WeakHashMap<>();

    private static boolean sightId(String id) {
        return Set.of("revamp_fool_visao", "revamp_sol_olhos", "revamp_escuridao_visao", "revamp_morte_visao")
                .contains(id);
    }
    private PerceptionPowers() {}

    public static void register() { NeoForge.EVENT_BUS.register(PerceptionPowers.class); }
    /**
     * The fool's sight counts as sustained at all times; the other sights only while an entity is
     * in focus.
     */
    public static boolean sustained(ServerPlayer player) {
        Sight s = ACTIVE.get(player); return s != null && (s.id.equals("revamp_fool_visao") || s.focused != null);
    }
    public static boolean active(ServerPlayer player) { return ACTIVE.containsKey(player); }

    /**
     * Returns false only for ids this class does not handle; any handled id returns true even when
     * refused. Casting any sight id while one is active turns the active one off instead of
     * switching.
     */
    public static boolean cast(ServerPlayer user, String id) {
        if (!sightId(id)) return false;
        if (ACTIVE.containsKey(user)) { leave(user); OccultService.sync(user, false, ""); return true; }
        CharacterState state = PlayerService.state(user);
        if (!RevampSupport.usable(user) || !RevampModules.acquired(state, id) || PlayerService.channeling(user)
                || RevampTransfers.blocked(user, id)) { RevampSupport.tell(user, "unavailable"); return true; }
        var accepted = OccultService.activation(user, state, id, RevampModules.get(id).cost());
        if (!accepted.allowed()) { RevampSupport.tell(user, "denied", accepted.code()); return true; }
        // Saving after activation keeps whatever OccultService.activation changed in the state,
        // and the Sight is stored only after every check has passed.
        SpiritSession.exit(user); PlayerService.save(user, state); ACTIVE.put(user, new Sight(user, id));
        SkillFeedback.trackAccepted(user, id); message(user, "on"); OccultService.sync(user, false, ""); return true;
    }

    /**
     * The lamp is removed only when the current effect is the same instance this sight placed, so
     * night vision from another source survives.
     */
    public static void leave(ServerPlayer user) {
        Sight sight = ACTIVE.remove(user);
        if (sight != null && sight.lamp != null && user.getEffect(MobEffects.NIGHT_VISION) == sight.lamp) {
            lighting = true; try { user.removeEffect(MobEffects.NIGHT_VISION); } finally { lighting = false; }
        }
    }
    public static void clear(ServerPlayer user) { leave(user); naturalExit(user); WARNINGS.remove(user); }
    private static void message(ServerPlayer user, String key, Object... args) {
        user.sendSystemMessage(Component.translatable("lotm.perception." + key, args));
    }
    /**
     * Concealment means an anti-divination timestamp still in the future or invisibility; read
     * then reports unknown vital and nature.
     */
    private static boolean concealed(ServerPlayer user, LivingEntity target) {
        return target.getPersistentData().getLongOr("lotm_anti_divination_until", 0L) > RevampSupport.now(user)
                || target.hasEffect(MobEffects.INVISIBILITY);
    }

    public static void tick(ServerPlayer user) {
        natural(user);
        Sight sight = ACTIVE.get(user);
        if (sight != null) {
            // An invalid checkpoint or an ability the player no longer holds ends the sight
            // without a message.
            if (!sight.context.valid(user) || !RevampModules.acquired(PlayerService.state(user), sight.id)) { leave(user); return; }
            if (sight.id.equals("revamp_sol_olhos")) lamp(user, sight);
            // No target is looked for while another container screen is open.
            var found = user.containerMenu == user.inventoryMenu ? RevampSupport.looked(user, RevampModules.get(sight.id).range()) : null;
            // Looking at a different entity, or at nothing, restarts the focus count from zero.
            if (found == null || !found.getUUID().equals(sight.focused)) { sight.focused = found == null ? null : found.getUUID(); sight.focus = 0; }
            if (RevampSupport.now(user) >= sight.nextFee) {
                sight.nextFee = RevampSupport.now(user) + 20L;
                // The fool's sight pays every second; the other sights only while a target is in focus.
                if ((sight.id.equals("revamp_fool_visao") || found != null) && !RevampSupport.spend(user,
                        RevampModules.referenceCost(RevampModules.get(sight.id).sequence(),
                        sight.id.equals("revamp_morte_visao") ? 0.20D : 0.25D))) {
                    leave(user); message(user, "exhausted"); return;
                }
            }
            // Focus only grows while a target is found. With the fool's sight the 16th held tick
            // triggers a reading; focus then resets but nextRead is 40 ticks later, so a steadily
            // held target is read every 40 ticks.
            if (found != null && ++sight.focus >= (sight.id.equals("revamp_fool_visao") ? 16 : 20)
                    && RevampSupport.now(user) >= sight.nextRead) {
                sight.focus = 0; sight.nextRead = RevampSupport.now(user) + 40L;
                boolean solar = sight.id.equals("revamp_sol_olhos");
                JsonObject fresh = read(user, found, solar);
                // Darkness and death sights give unconcealed targets a nature of living instead of
                // unknown, or sleep for mobs HuntNocturne suppresses, and never expose threads.
                if ((sight.id.equals("revamp_escuridao_visao") || sight.id.equals("revamp_morte_visao"))
                        && !concealed(user, found)) {
                    if (fresh.get("nature").getAsString().equals("unknown")) fresh.addProperty("nature", "living");
                    if (found instanceof Mob mob && HuntNocturne.suppresses(mob)) fresh.addProperty("nature", "sleep");
                    fresh.remove("threads");
                }
                fresh.addProperty("reader", sight.id);
                // All six compared keys are always set by read, while the changing time field is
                // not compared, so the message only fires on the first reading or a real change.
                boolean escalated = sight.reading == null || List.of("uuid", "vital", "nature", "origin", "cleanse", "obscured").stream()
                        .anyMatch(key -> !fresh.get(key).equals(sight.reading.get(key)));
                sight.reading = fresh; remember(user, sight.reading);
                if (sight.id.equals("revamp_fool_visao") && !concealed(user, found)) PlayerService.recordAura(user, found);
                if (escalated) message(user, "result", found.getDisplayName(),
                        Component.translatable("lotm.perception.vital." + sight.reading.get("vital").getAsString()),
                        Component.translatable("lotm.perception.nature." + sight.reading.get("nature").getAsString()));
                OccultService.sync(user, false, "");
            }
        }
        // Intuition scanning runs every 4 ticks whether or not a sight is active.
        if (user.tickCount % 4 == 0 && RevampSupport.usable(user)
                && RevampModules.acquired(PlayerService.state(user), "revamp_fool_intuicao")) scanThreats(user);
    }

    /**
     * A lamp replaced by another instance is forgotten, and foreign night vision is left alone.
     * Otherwise a 240-tick effect is added and remembered, and topped up once under 220 ticks
     * remain, about every 20 ticks.
     */
    private static void lamp(ServerPlayer user, Sight sight) {
        MobEffectInstance current = user.getEffect(MobEffects.NIGHT_VISION);
        if (sight.lamp != null && current != sight.lamp) sight.lamp = null;
        if (current != null && sight.lamp == null) return;
        if (current == null) {
            lighting = true;
            try {
                user.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false, false));
                sight.lamp = user.getEffect(MobEffects.NIGHT_VISION);
            } finally { lighting = false; }
        } else if (current.getDuration() < 220) {
            lighting = true;
            try { user.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false, false)); }
            finally { lighting = false; }
        }
    }
    /**
     * Any night vision added from outside this class ends ownership of both the passive and the
     * sight instances, so later cleanup will not strip it.
     */
    @SubscribeEvent public static void effectAdded(MobEffectEvent.Added event) {
        if (!lighting && event.getEntity() instanceof ServerPlayer user && event.getEffectInstance().is(MobEffects.NIGHT_VISION)) {
            NATURAL.remove(user);
            Sight sight = ACTIVE.get(user); if (sight != null) sight.lamp = null;
        }
    }
    private static void naturalExit(ServerPlayer player) {
        MobEffectInstance owned = NATURAL.remove(player);
        if (owned != null && player.getEffect(MobEffects.NIGHT_VISION) == owned) {
            lighting = true; try { player.removeEffect(MobEffects.NIGHT_VISION); } finally { lighting = false; }
        }
    }
    /**
     * Same identity rules as lamp, for the insomnia perk; the persistent flag
     * lotm_night_vision_off lets a player turn it off.
     */
    private static void natural(ServerPlayer user) {
        if (!RevampModules.acquired(PlayerService.state(user), "revamp_escuridao_insone")
                || !RevampSupport.usable(user) || user.getPersistentData().getBooleanOr("lotm_night_vision_off", false)) {
            naturalExit(user); return;
        }
        MobEffectInstance current = user.getEffect(MobEffects.NIGHT_VISION);
        MobEffectInstance owned = NATURAL.get(user);
        if (owned != null && current != owned) NATURAL.remove(user);
        if (current != null && !NATURAL.containsKey(user)) return;
        lighting = true;
        try {
            if (current == null) {
                user.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false, false));
                NATURAL.put(user, user.getEffect(MobEffects.NIGHT_VISION));
            } else if (current.getDuration() < 220) {
                user.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, true, false, false));
            }
        } finally { lighting = false; }
    }

    /**
     * Vital uses health fractions: 5 of 20 is 25%, below 30%, so critical; 12 of 20 is 60%, below
     * 80%, so wounded; 18 of 20 is stable. Nature takes the first match of corrupted, undead,
     * dark, poison, then spiritual.
     */
    public static JsonObject read(ServerPlayer user, LivingEntity target, boolean solar) {
        JsonObject result = new JsonObject();
        result.addProperty("label", target.getDisplayName().getString());
        result.addProperty("entity", target.getId());
        result.addProperty("uuid", target.getUUID().toString());
        result.addProperty("at", RevampSupport.now(user));
        result.addProperty("dimension", user.level().dimension().identifier().toString());
        boolean hidden = concealed(user, target);
        String vital = hidden ? "unknown" : target.getHealth() < target.getMaxHealth() * 0.3 ? "critical"
                : target.getHealth() < target.getMaxHealth() * 0.8 ? "wounded" : "stable";
        result.addProperty("vital", vital);
        String nature = "unknown"; String origin = ""; boolean cleanse = false;
        if (!hidden) {
            if (target instanceof WildBeyonderEntity w && w.corrupted() || target instanceof ServerPlayer p
                    && OccultService.state(p).uncontrolled()) nature = "corrupted";
            else if (target.getType().builtInRegistryHolder().is(EntityTypeTags.UNDEAD)) nature = "undead";
            else if (target.hasEffect(MobEffects.WITHER) || target.hasEffect(MobEffects.DARKNESS)) nature = "dark";
            else if (target.hasEffect(MobEffects.POISON)) nature = "poison"; else if (OccultService.spiritual(target)) nature = "spiritual";
            // A wound counts only in the same level and within 600 ticks; it fills origin and sets
            // nature to wound only if nothing else matched.
            Wound wound = WOUNDS.get(target); if (wound != null && wound.level == user.level() && RevampSupport.now(user) - wound.at <= 600L) {
                origin = wound.origin; if (nature.equals("unknown")) nature = "wound";
            }
            // Cleanse is offered only for a poisoned friendly player when the reader has the
            // purification halo ability available.
            cleanse = nature.equals("poison") && target instanceof ServerPlayer && RevampSupport.friendly(user, target)
                    && PlayerService.state(user).availableAbilityIds().contains("sun_5_halo_de_purificacao");
        }
        result.addProperty("nature", nature); result.addProperty("origin", origin); result.addProperty("cleanse", cleanse);
        result.addProperty("obscured", hidden);
        result.addProperty("solar", solar);
        // Threads appear only in non-solar readings by readers at sequence level 5 or lower.
        if (!solar && PlayerService.state(user).currentSequence().level() <= 5) {
            result.addProperty("threads", !hidden && RevampBodies.threadEligible(user, target) ? "visible" : "unknown");
        }
        return result;
    }

    /**
     * Ignores zero health damage and client levels; a qualifying hit overwrites the entity's
     * earlier wound with the ability id PowerDamage.ability reports.
     */
    @SubscribeEvent public static void damage(LivingDamageEvent.Post event) {
        if (event.getHealthDamage() <= 0.0F || event.getEntity().level().isClientSide()) return;
        String id = PowerDamage.ability(); PowerDefinitions.Definition definition = PowerDefinitions.get(id);
        // Only abilities whose condition is mental, undead or spiritual leave a readable wound.
        if (definition != null && Set.of("mental", "undead", "spiritual").contains(definition.condition())) {
            WOUNDS.put(event.getEntity(), new Wound(id, event.getEntity().level().getGameTime(), event.getEntity().level()));
        }
    }
    /**
     * The new note goes first under key set to the target uuid, older notes for the same key are
     * dropped, and the list stops at 32. A result over 24000 characters is not written, so the
     * previous notes stay.
     */
    private static void remember(ServerPlayer user, JsonObject reading) {
        JsonArray old = notes(user); String uuid = reading.get("uuid").getAsString();
        JsonArray updated = new JsonArray(); JsonObject note = reading.deepCopy(); note.remove("entity"); note.remove("uuid");
        note.addProperty("key", uuid); updated.add(note);
        for (JsonElement element : old) if (updated.size() < 32 && !element.getAsJsonObject().get("key").getAsString().equals(uuid)) updated.add(element);
        String stored = updated.toString(); if (stored.length() <= 24000) user.getPersistentData().putString(NOTES, stored);
    }
    /**
     * Oversized, unparsable, non-array or over-32-entry data yields an empty array rather than an
     * exception.
     */
    public static JsonArray notes(ServerPlayer user) {
        String stored = user.getPersistentData().getStringOr(NOTES, "[]");
        try { if (stored.length() <= 24000) {
            JsonArray parsed = JsonParser.parseString(stored).getAsJsonArray(); if (parsed.size() <= 32) return parsed; }
        } catch (RuntimeException ignored) {}
        return new JsonArray();
    }

    /**
     * Warnings need the intuition ability, a visible living source in the same level within 20
     * blocks (400 squared), line of sight, a usable position and no active anti-divination on the
     * source.
     */
    public static void threat(Entity source, ServerPlayer target, int ticks) {
        if (ticks <= 0 || source == target || !RevampSupport.usable(target)
                || !RevampModules.acquired(PlayerService.state(target), "revamp_fool_intuicao") || source.level() != target.level()
                || !source.isAlive() || source.isInvisible() || target.distanceToSqr(source) > 400D
                || !target.hasLineOfSight(source) || !WorldService.mayUse(target, source.blockPosition())
                || source.getPersistentData().getLongOr("lotm_anti_divination_until", 0L) > RevampSupport.now(target)) return;
        Warning old = WARNINGS.get(target);
        // A still-valid earlier warning blocks new ones until its next time, 20 ticks after it was
        // raised.
        if (old != null && old.context.valid(target) && old.next > RevampSupport.now(target)) return;
        // Duration is clamped to 6..20 ticks: a request of 12 lasts 12, a request of 30 lasts 20.
        WARNINGS.put(target, new Warning(Context.of(target), source, source.position(), RevampSupport.now(target) + Math.clamp(ticks, 6, 20),
                RevampSupport.now(target) + 20L));
        OccultService.sync(target, false, "");
        target.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_HAT, SoundSource.PLAYERS,
                target.getX(), target.getY(), target.getZ(), 0.28F, 1.3F, 0L));
    }

    /**
     * Only the first threat found in a scan is raised.
     */
    private static void scanThreats(ServerPlayer user) {
        for (Entity source : user.level().getEntities(user, user.getBoundingBox().inflate(16D), other -> other.isAlive() && !other.isSpectator())) {
            // A projectile not owned by the user and moving faster than 0.1 blocks per tick counts
            // when its path over the next 12 ticks of velocity hits the user's box grown by 0.35.
            if (source instanceof Projectile projectile && projectile.getOwner() != user
                    && projectile.getDeltaMovement().lengthSqr() > 0.01D
                    && user.getBoundingBox().inflate(0.35D).clip(projectile.position(),
                    projectile.position().add(projectile.getDeltaMovement().scale(12D))).isPresent()) {
                threat(projectile, user, 12); return;
            }
            // A hostile mob counts when it targets the user aggressively within 4 blocks at
            // sequence level 7 or lower, otherwise within 3.
            if (source instanceof Mob mob && mob instanceof Enemy && mob.getTarget() == user
                    && mob.isAggressive() && user.distanceToSqr(mob) <= Math.pow(PlayerService.state(user).currentSequence().level() <= 7 ? 4D : 3D, 2D)) {
                threat(mob, user, 10); return;
            }
        }
    }

    /**
     * For a unit look vector, a dot product under 0.20 means the player faces more than about 78
     * degrees away from the warning point.
     */
    public static boolean reaction(ServerPlayer user, Vec3 look) {
        Warning warning = WARNINGS.get(user);
        return warning != null && warning.context.valid(user) && warning.until > RevampSupport.now(user)
                && (look.dot(warning.point.subtract(user.position()).normalize()) < 0.20D);
    }
    /**
     * Writes the client-facing view into root; reading and glow fields are added only while the
     * sight's checkpoint is valid.
     */
    public static void snapshot(ServerPlayer player, JsonObject root) {
        Sight sight = ACTIVE.get(player);
        root.addProperty("auraSight", sight != null && sight.context.valid(player));
        root.addProperty("solarEyes", sight != null && sight.id.equals("revamp_sol_olhos"));
        if (sight != null && sight.context.valid(player)) {
            if (sight.reading != null) root.add("auraReading", sight.reading.deepCopy());
            // Focus as a fraction of the reading threshold: 8 held ticks with the fool's sight
            // gives 0.5, capped at 1.
            root.addProperty("auraFocus", Math.clamp(sight.focus / (sight.id.equals("revamp_fool_visao") ? 16.0 : 20.0), 0D, 1D));
            JsonArray glows = new JsonArray();
            // Candidates are living entities within 20 blocks, visible within the sight's range
            // and not concealed, that are spiritual or the current reading's target; at most 16
            // are sent.
            for (LivingEntity entity : player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(20.0), e -> RevampSupport.visible(player, e, RevampModules.get(sight.id).range())
                    && !concealed(player, e)
                    && (OccultService.spiritual(e) || sight.reading != null
                    && e.getUUID().toString().equals(sight.reading.get("uuid").getAsString())))) {
                if (glows.size() >= 16) break;
                // Solar Eyes highlights only the target of the current reading.
                if (sight.id.equals("revamp_sol_olhos") && (sight.reading == null
                        || !entity.getUUID().toString().equals(sight.reading.get("uuid").getAsString()))) continue;
                JsonObject glow = new JsonObject(); glow.addProperty("entity", entity.getId());
                glow.addProperty("uuid", entity.getUUID().toString()); glows.add(glow);
            }
            root.add("auraGlows", glows);
        }
        Warning warning = WARNINGS.get(player);
        if (warning != null && warning.context.valid(player) && warning.until > RevampSupport.now(player)) {
            JsonObject pulse = new JsonObject(); Vec3 delta = warning.point.subtract(player.position());
            // atan2(-dx, dz) gives the world yaw toward the point; subtracting the player's yaw
            // and wrapping yields a bearing where 0 is straight ahead, e.g. danger due -x with yaw
            // 90 gives 0.
            pulse.addProperty("bearing", Mth.wrapDegrees(Math.toDegrees(Math.atan2(-delta.x, delta.z)) - player.getYRot()));
            pulse.addProperty("ticks", warning.until - RevampSupport.now(player)); root.add("dangerPulse", pulse);
        }
        // Notes are sent even when no sight is active.
        root.add("auraNotes", notes(player));
    }
}
