/*
 * Builds one JSON snapshot per loaded dimension on the server and hands it to the client through a
 * string consumer. broadcast walks every server level, keeps only the InfiniteDoors forms whose
 * actor is in that level, adds that level's concealed regions with their remaining ticks, and
 * sends the text as a Data payload. On the receiving side, the handler wired up by register passes
 * the payload's JSON to whatever consumer was last installed with receiver. Both Data's
 * constructor and its codec cap the text at 32,768 characters.
 */
package br.com.dalnoren.revamp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Per-dimension snapshot of secret forms and concealed regions. The client receives only a
 * bounded JSON snapshot.
 */
public final class SecretsNetwork {

    /**
     * Starts as a no-op, so payloads that arrive before a consumer is installed are dropped.
     */
    private static Consumer<String> receiver = json -> { };

    /**
     * Replaces the previous consumer outright, so only the last one set receives snapshots.
     */
    public static void receiver(Consumer<String> value) { receiver = value; }

    public static void register(RegisterPayloadHandlersEvent e) {
        // The "secrets.1" string is the registrar version, and the payload only travels server to
        // client.
        e.registrar("secrets.1").playToClient(Data.TYPE, Data.CODEC, (payload, context) -> receiver.accept(payload.json));
    }

    public static void broadcast(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            JsonObject out = new JsonObject();
            out.addProperty("dimension", level.dimension().identifier().toString());
            JsonArray forms = new JsonArray();
            for (InfiniteDoors.Form form : InfiniteDoors.forms()) {
                // Forms from every dimension share one list, so each level keeps only the actors
                // that are in it.
                if (form.actor.level() != level) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", form.actor.getId());
                row.addProperty("uuid", form.actor.getUUID().toString());
                row.addProperty("layers", form.layers);
                forms.add(row);
            }
            out.add("forms", forms);

            JsonArray regions = new JsonArray();
            for (SecretConcealment.View view : SecretConcealment.views(level)) {
                JsonObject row = new JsonObject();
                row.addProperty("owner", view.owner());
                AABB box = view.box();
                JsonArray bounds = new JsonArray();
                // Bounds are written as a flat six-number array in min-then-max order, and readers
                // must index them in that order.
                for (double value : new double[]{box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ}) {
                    bounds.add(value);
                }
                row.add("box", bounds);
                // Sends the remaining time, not the absolute end tick, and clamps it at zero. For
                // example, until 1200 at now 1000 gives 200, and until 900 gives 0.
                row.addProperty("ticks", Math.max(0L, view.until() - SecretsSorcerer.now(server)));
                regions.add(row);
            }
            out.add("regions", regions);
            // Only send to dimensions that currently have players and whose snapshot fits the limit.
            String json = out.toString();
            // Oversized snapshots are skipped here instead of being passed to the Data
            // constructor, which would throw.
            if (!level.players().isEmpty() && json.length() <= 32_768) {
                PacketDistributor.sendToPlayersInDimension(level, new Data(json));
            }
        }
    }

    public record Data(String json) implements CustomPacketPayload {
        public Data {
            // Decoding goes through this constructor too, so incoming payloads get the same null
            // and length check.
            if (json == null || json.length() > 32_768) throw new IllegalArgumentException("secret_snapshot");
        }
        public static final Type<Data> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "secrets_s4"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = new StreamCodec<>() {
            // The read limit matches the write limit, so anything the encoder accepts can be
            // decoded.
            @Override public Data decode(RegistryFriendlyByteBuf b) { return new Data(b.readUtf(32_768)); }
            @Override public void encode(RegistryFriendlyByteBuf b, Data d) { b.writeUtf(d.json, 32_768); }
        };
        @Override public Type<Data> type() { return TYPE; }
    }

    private SecretsNetwork() { }
}
