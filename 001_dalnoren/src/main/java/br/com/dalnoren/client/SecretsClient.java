/*
 * Applies server-sent concealment data on the client. Each received JSON packet replaces a map of
 * disguised entities and a list of region boxes, and that data expires 40 ticks after the last
 * packet or when the level changes. A render-state modifier marks disguised entities invisible. It
 * also flags an entity as hidden when the local player and the entity are on opposite sides of a
 * region's boundary. The living-render event then cancels flagged entities, and the hand event
 * suppresses the first-person hand while the local player has a form.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.SecretConcealment;
import br.com.dalnoren.revamp.SecretsNetwork;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Render-state, first-person and debounced concealment projection. No transform is mutated. */
public final class SecretsClient {
    /**
     * Carries the hidden flag from the render-state modifier to the render event.
     */
    private static final ContextKey<Boolean> HIDDEN = new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "secret_separation"));
    /**
     * Maps an entity UUID to an entity id. An entry only applies while the entity's current id
     * equals the stored one.
     */
    private static final Map<UUID, Integer> FORMS = new HashMap<>();
    private static List<SecretConcealment.View> regions = List.of();
    /**
     * The level the data belongs to, compared by identity against the current level and each
     * entity's level.
     */
    private static Object world;
    private static long expires;

    public static void register(IEventBus bus) {
        SecretsNetwork.receiver(SecretsClient::receive); bus.addListener(SecretsClient::modifiers);
        NeoForge.EVENT_BUS.addListener(SecretsClient::render); NeoForge.EVENT_BUS.addListener(SecretsClient::tick);
        NeoForge.EVENT_BUS.addListener(SecretsClient::hand);
    }

    /**
     * Drops the whole packet, keeping the previous state, if there is no level, the dimension
     * differs, there are more than 128 forms or 16 regions, a box lacks six numbers or spans more
     * than 11x9x11, or parsing throws.
     */
    private static void receive(String raw) {
        Minecraft mc = Minecraft.getInstance(); if (mc.level == null) return;
        try { JsonObject o = JsonParser.parseString(raw).getAsJsonObject(); String dim = o.get("dimension").getAsString();
            if (!dim.equals(mc.level.dimension().identifier().toString())) return;
            JsonArray f = o.getAsJsonArray("forms"); JsonArray rr = o.getAsJsonArray("regions");
            if (f.size() > 128 || rr.size() > 16) return;
            Map<UUID, Integer> next = new HashMap<>(); for (JsonElement element : f) { JsonObject row = element.getAsJsonObject(); next.put(UUID.fromString(row.get("uuid").getAsString()), row.get("id").getAsInt()); }
            List<SecretConcealment.View> bounds = new ArrayList<>(); for (JsonElement element : rr) { JsonObject row = element.getAsJsonObject(); JsonArray a = row.getAsJsonArray("box"); if (a.size() != 6) return;
                AABB box = new AABB(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble(), a.get(4).getAsDouble(), a.get(5).getAsDouble());
                if (box.getXsize() > 11 || box.getYsize() > 9 || box.getZsize() > 11) return;
                // Each view is anchored at the box's centre X, min Y and minZ + 0.15. It expires
                // at current game time plus ticks, clamped to 0..620.
                bounds.add(new SecretConcealment.View(dim, row.get("owner").getAsString(), box, new Vec3((box.minX + box.maxX) / 2.0, box.minY, box.minZ + .15), mc.level.getGameTime() + Math.clamp(row.get("ticks").getAsInt(), 0, 620))); }
            // State is only replaced after every row has validated. The 40-tick expiry means the
            // data clears unless packets keep arriving.
            FORMS.clear(); FORMS.putAll(next); regions = List.copyOf(bounds); SecretConcealment.clientViews(regions); world = mc.level; expires = mc.level.getGameTime() + 40;
        } catch (RuntimeException ignored) {}
    }

    /**
     * Clears everything when the level object changes, including to null, or when game time passes
     * the expiry.
     */
    private static void tick(ClientTickEvent.Pre e) { ClientLevel l = Minecraft.getInstance().level; if (l != world || l != null && l.getGameTime() > expires) { FORMS.clear(); regions = List.of(); SecretConcealment.clientViews(regions); world = l; } }

    private static void modifiers(RegisterRenderStateModifiersEvent e) {
        e.registerEntityModifier(new TypeToken<LivingEntityRenderer<LivingEntity, LivingEntityRenderState, ?>>() {}, (actor, state) -> {
            // The flag is reset first so a value from an earlier evaluation cannot remain in the
            // state.
            state.setRenderData(HIDDEN, null); Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || world != actor.level()) return;
            if (FORMS.getOrDefault(actor.getUUID(), -1) == actor.getId()) { state.isInvisible = true; state.isInvisibleToPlayer = false; }
            // Hidden when exactly one of the two positions is inside some region. For example, a
            // player inside a box and an entity outside it gives true != false, so the entity is
            // hidden.
            for (SecretConcealment.View r : regions) if (r.box().contains(mc.player.position()) != r.box().contains(actor.position())) { state.setRenderData(HIDDEN, Boolean.TRUE); break; }
        });
    }
    private static void render(RenderLivingEvent.Pre<?, ?, ?> e) { if (Boolean.TRUE.equals(e.getRenderState().getRenderData(HIDDEN))) e.setCanceled(true); }
    private static void hand(RenderHandEvent e) { Minecraft mc = Minecraft.getInstance(); if (mc.player != null && FORMS.containsKey(mc.player.getUUID())) e.setCanceled(true); }
    private SecretsClient() {}
}
