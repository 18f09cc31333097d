/*
 * Carries occult JSON strings from server to client on one custom payload channel, registered
 * under version "0.9.9". `send` wraps the string in `Data`, and the client handler hands it to
 * whatever consumer was last installed through `receiver`. Both the record constructor and the
 * codec cap the JSON at 120,000 characters.
 */
package br.com.dalnoren.occult;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Occult JSON messages sent to the client. */
public final class OccultNetwork {
    /**
     * The default consumer discards messages until a client-side consumer is installed.
     */
    private static Consumer<String> receiver = value -> { };
    public static void receiver(Consumer<String> value) { receiver = value; }
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("0.9.9").playToClient(Data.TYPE, Data.CODEC, (Data payload, IPayloadContext context) -> receiver.accept(payload.json()));
    }
    public static void send(ServerPlayer player, String json) { PacketDistributor.sendToPlayer(player, new Data(json)); }
    private OccultNetwork() {}

    public record Data(String json) implements CustomPacketPayload {
        /**
         * Building, decoding and sending all go through this check, so a null or oversized string
         * never becomes a payload.
         */
        public Data { if (json == null || json.length() > 120_000) throw new IllegalArgumentException("Occult packet too large"); }
        public static final Type<Data> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "occult"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = new StreamCodec<>() {
            // `readUtf` is given the same 120,000 limit, so a longer incoming string fails while
            // reading.
            public Data decode(RegistryFriendlyByteBuf buffer) { return new Data(buffer.readUtf(120_000)); }
            public void encode(RegistryFriendlyByteBuf buffer, Data data) { buffer.writeUtf(data.json, 120_000); }
        };
        public Type<Data> type() { return TYPE; }
    }
}
