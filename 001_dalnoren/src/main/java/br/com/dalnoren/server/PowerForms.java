/*
 * Keeps one cosmetic form per entity UUID on the server and sends each player a JSON list of
 * nearby active forms. set validates the kind, lifetime, texture and capacity; tick runs every 10
 * level ticks, prunes stale entries and pushes packets, and refresh sends at once. OBSERVERS
 * remembers players who last got a non-empty list, so each gets exactly one empty packet when its
 * forms vanish. Both collections are static and shared by all levels; stopped drops the entries of
 * the stopped server.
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

/** Server-authoritative, bounded cosmetic power-form replication. */
public final class PowerForms {
    /**
     * Holds the actor itself and the level it was in when set; until is an overworld game time.
     */
    private record Form(LivingEntity actor, ServerLevel level, String kind, long until) {
    }
    private static final Map<UUID, Form> FORMS = new HashMap<>();
    private static final Set<UUID> OBSERVERS = new HashSet<>();

    /**
     * Accepts the fixed names plus faceless_0 to faceless_7 and persona_N_w or persona_N_s for N
     * from 0 to 7; "persona_8_w" is rejected.
     */
    public static boolean validKind(String kind) {
        return kind != null && (Set.of("werewolf_player", "werewolf_auxiliary").contains(kind)
                || kind.matches("faceless_[0-7]") || kind.matches("persona_[0-7]_[ws]")
                || Set.of("nature_bear", "nature_wolf", "shadow_surface", "moon_light",
                "flesh_compressed", "flesh_refuge", "shepherd_echo",
                "black_knight_soul", "hosted_spirit_body").contains(kind));
    }

    private PowerForms() {
    }

    public static boolean set(LivingEntity entity, String form, long until) {
        if (!(entity.level() instanceof ServerLevel level) || !entity.isAlive() || !validKind(form)) return false;
        long now = level.getServer().overworld().getGameTime();
        // until must lie in the future and at most 12000 ticks ahead: with now 1000, 13000 is
        // accepted and 13001 rejected.
        if (until <= now || until - now > 12_000L) return false;
        // Every form is refused when this texture resource is not on the classpath.
        if (PowerForms.class.getResource("/assets/lotm/textures/entity/forms/werewolf_player.png") == null) {
            return false;
        }
        // Caps tracking at 512 entities, though an already tracked entity can still replace its
        // form.
        if (FORMS.size() >= 512 && !FORMS.containsKey(entity.getUUID())) return false;
        FORMS.put(entity.getUUID(), new Form(entity, level, form, until));
        return true;
    }
    public static void clear(UUID id) { FORMS.remove(id); }
    /**
     * Removes only when the kind matches, so a form of another kind set since then stays.
     */
    public static void clear(UUID id, String expectedKind) {
        var f = FORMS.get(id);
        if (f != null && f.kind.equals(expectedKind)) FORMS.remove(id);
    }
    /**
     * Zero when no form is stored or it has expired.
     */
    public static long remaining(UUID id) {
        var form = FORMS.get(id);
        return form == null ? 0 : Math.max(0,
                form.until - form.level.getServer().overworld().getGameTime());
    }

    static String visible(ServerPlayer observer) {
        var out = new JsonObject();
        out.addProperty("dimension", observer.level().dimension().identifier().toString());
        var rows = new JsonArray();
        long now = observer.level().getServer().overworld().getGameTime();
        // Keeps live actors in the observer's level within 128 blocks (128 squared is 16384),
        // nearest first, at most 128 rows.
        FORMS.values().stream().filter(f -> f.level == observer.level()
                        && f.actor.isAlive() && !f.actor.isRemoved()
                        && f.actor.level() == f.level && f.until > now
                        && observer.distanceToSqr(f.actor) <= 16_384D)
                .sorted(Comparator.comparingDouble(f -> observer.distanceToSqr(f.actor))).limit(128)
                .forEach(f -> {
            var row = new JsonObject();
            row.addProperty("entity", f.actor.getId());
            row.addProperty("uuid", f.actor.getUUID().toString());
            row.addProperty("form", f.kind);
            // Sent lifetime is capped at 40 ticks, so clients need the regular resends to keep a
            // form shown.
            row.addProperty("ticks", Math.min(40, f.until - now));
            rows.add(row);
        });
        out.add("forms", rows);
        return out.toString();
    }

    public static void refresh(ServerLevel level) {
        for (var p : level.players()) {
            LotmNetwork.sendForms(p, visible(p));
            OBSERVERS.add(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Runs only for server levels, on every tenth tick of that level.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 10 != 0) return;
        long now = level.getServer().overworld().getGameTime();
        // Prunes only entries of this server whose actor died, was removed, changed level or
        // expired.
        FORMS.values().removeIf(f -> f.level.getServer() == level.getServer()
                && (!f.actor.isAlive() || f.actor.isRemoved()
                || f.actor.level() != f.level || f.until <= now));
        for (var player : level.players()) {
            String packet = visible(player);
            // Parses the built packet again to learn whether it has any rows.
            boolean present = JsonParser.parseString(packet).getAsJsonObject()
                    .getAsJsonArray("forms").size() > 0;
            // An empty packet is sent once so a previous observer clears its forms.
            if (present || OBSERVERS.remove(player.getUUID())) LotmNetwork.sendForms(player, packet);
            if (present) OBSERVERS.add(player.getUUID());
        }
        // Forgets observers who are no longer online anywhere on the server.
        var online = level.getServer().getPlayerList().getPlayers().stream()
                .map(Entity::getUUID).collect(Collectors.toSet());
        OBSERVERS.retainAll(online);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        FORMS.values().removeIf(f -> f.level.getServer() == event.getServer());
        OBSERVERS.clear();
    }
}
