/*
 * Keeps temporary visual forms, such as werewolf or faceless shapes, for living entities on the
 * server and streams the nearby ones to each player as JSON. set() records a form with an
 * overworld-time expiry. Every 10 ticks the level tick prunes dead, moved or expired entries and
 * sends each player the forms near them. An empty packet is sent once to a player who saw forms
 * last time, so their client clears. OBSERVERS tracks who received a non-empty list, and the
 * server-stop handler empties both collections.
 */
package br.com.dalnoren.server;

import br.com.dalnoren.network.LotmNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Authoritative temporary form state server-side.
 */
public final class PowerForms {
    /**
     * Stores the entity and the level it was in when the form was set, so a later change of level
     * invalidates the form.
     */
    private record Form(LivingEntity actor, ServerLevel level, String kind, long until) {
    }

    private static final Map<UUID, Form> FORMS = new HashMap<>();
    private static final Set<UUID> OBSERVERS = new HashSet<>();

    /** Closed allow-list of form kinds. */
    public static boolean validKind(String kind) {
        // Faceless forms accept indexes 0 to 7, and persona forms accept 0 to 7 followed by w or
        // s.
        return kind != null && (Set.of("werewolf_player", "werewolf_auxiliary").contains(kind)
                || kind.matches("faceless_[0-7]")
                || kind.matches("persona_[0-7]_[ws]")
                || Set.of("nature_bear", "nature_wolf", "shadow_surface", "moon_light",
                        "flesh_compressed", "flesh_refuge", "shepherd_echo").contains(kind));
    }

    private PowerForms() {
    }

    public static boolean set(LivingEntity entity, String form, long until) {
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive() || !validKind(form)) return false;
        long now = level.getServer().overworld().getGameTime();
        // The expiry must lie in the future and at most 12,000 ticks ahead, which is 10 minutes at
        // 20 ticks per second.
        if (until <= now || until - now > 12_000L) return false;
        // Refuse forms when the form textures are not packaged.
        if (PowerForms.class.getResource("/assets/lotm/textures/entity/forms/werewolf_player.png") == null) return false;
        // At most 512 entities can hold forms. An entity that already has one may still replace it
        // when the table is full.
        if (FORMS.size() >= 512 && !FORMS.containsKey(entity.getUUID())) return false;
        FORMS.put(entity.getUUID(), new Form(entity, level, form, until));
        return true;
    }

    public static void clear(UUID id) {
        FORMS.remove(id);
    }

    /**
     * Clears a form only if it is still of the given kind, so ending one power leaves a different,
     * newer form in place.
     */
    public static void clear(UUID id, String expectedKind) {
        Form form = FORMS.get(id);
        if (form != null && form.kind.equals(expectedKind)) FORMS.remove(id);
    }

    public static long remaining(UUID id) {
        Form f = FORMS.get(id);
        // Returns the ticks left, clamped at zero, measured against overworld time like the
        // expiry.
        return f == null ? 0L : Math.max(0L, f.until - f.level.getServer().overworld().getGameTime());
    }

    static String visible(ServerPlayer observer) {
        JsonObject out = new JsonObject();
        out.addProperty("dimension", observer.level().dimension().identifier().toString());
        JsonArray forms = new JsonArray();
        long now = observer.level().getServer().overworld().getGameTime();
        // Keeps only live, unexpired forms in the observer's level within 128 blocks, comparing
        // squared distance with 16,384. The nearest 128 are kept.
        FORMS.values().stream()
                .filter(form -> form.level == observer.level()
                        && form.actor.isAlive() && !form.actor.isRemoved()
                        && form.actor.level() == form.level
                        && form.until > now
                        && observer.distanceToSqr(form.actor) <= 128D * 128D)
                        .sorted(Comparator.comparingDouble(
                                form -> observer.distanceToSqr(form.actor)))
                        .limit(128)
                        .forEach(form -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("entity", form.actor.getId());
                    o.addProperty("uuid", form.actor.getUUID().toString());
                    o.addProperty("form", form.kind);
                    // Duration is capped at 40 ticks, so clients keep a form only until the next
                    // refresh renews it, which happens every 10 ticks.
                    o.addProperty("ticks", Math.min(40L, form.until - now));
                    forms.add(o);
                });
        out.add("forms", forms);
        return out.toString();
    }

    /**
     * Sends every player in the level the forms currently visible to them.
     */
    public static void refresh(ServerLevel level) {
        // Every player is sent a packet, even an empty one, and is marked as an observer so that
        // the next tick can clear their view.
        for (ServerPlayer player : level.players()) {
            LotmNetwork.sendForms(player, visible(player));
            OBSERVERS.add(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs once every 10 ticks of each server level's own game time.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 10 != 0) return;
        long now = level.getServer().overworld().getGameTime();
        // Pruning covers every form on this server, not just this level's, because expiry uses
        // overworld time.
        FORMS.values().removeIf(form -> form.level.getServer() == level.getServer()
                && (!form.actor.isAlive() || form.actor.isRemoved()
                || form.actor.level() != form.level || form.until <= now));
        for (ServerPlayer player : level.players()) {
            String packet = visible(player);
            boolean visible = JsonParser.parseString(packet).getAsJsonObject()
                    .getAsJsonArray("forms").size() > 0;
            // remove() returns true only when the player was listed, so a player whose forms
            // vanished receives one empty packet and then no more.
            if (visible || OBSERVERS.remove(player.getUUID())) {
                LotmNetwork.sendForms(player, packet);
            }
            if (visible) OBSERVERS.add(player.getUUID());
        }
        Set<UUID> online = level.getServer().getPlayerList().getPlayers().stream()
                .map(Entity::getUUID).collect(Collectors.toSet());
        // Drops observers who are no longer online, which keeps the set from growing without
        // bound.
        OBSERVERS.retainAll(online);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Only forms belonging to the stopped server are removed. Observers are cleared entirely.
        FORMS.values().removeIf(form -> form.level.getServer() == event.getServer());
        OBSERVERS.clear();
    }
}
