/*
 * Registers the shepherd payloads and carries shepherd traffic both ways: send pushes a JSON view
 * to one player, and a client's Action reaches ShepherdArts.action on the server. The client side
 * goes through the receiver and sender hooks, which start as no-ops, so incoming views are dropped
 * and requests go nowhere until they are set.
 */
package br.com.dalnoren.revamp;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ShepherdNetwork {
    private static Consumer<String> receiver = ignored -> {};
    private static Consumer<Action> sender = ignored -> {};
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payload types are registered under the version string shepherd-1.
        PayloadRegistrar registry = event.registrar("shepherd-1");
        registry.playToClient(View.TYPE, View.CODEC,
                (payload, context) -> receiver.accept(payload.json));
        registry.playToServer(Action.TYPE, Action.CODEC, (payload, context) -> {
            // Actions whose context player is not a ServerPlayer are ignored.
            if (context.player() instanceof ServerPlayer player) ShepherdArts.action(player, payload);
        });
    }
    public static void receiver(Consumer<String> value) { receiver = value; }
    public static void sender(Consumer<Action> value) { sender = value; }
    public static void send(ServerPlayer player, String json) {
        PacketDistributor.sendToPlayer(player, new View(json));
    }
    public static void request(Action action) { sender.accept(action); }
    public record View(String json) implements CustomPacketPayload {
        /**
         * The 32,768 bound matches the codec's read and write limit, so an oversized view fails
         * when built rather than while being encoded.
         */
        public View {
            if (json == null || json.length() > 32_768) throw new IllegalArgumentException("shepherd_view");
        }
        public static final CustomPacketPayload.Type<View> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lotm", "shepherd_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC =
                new StreamCodec<>() {
                    @Override public View decode(RegistryFriendlyByteBuf buf) {
                        return new View(buf.readUtf(32_768));
                    }
                    @Override public void encode(RegistryFriendlyByteBuf buf, View payload) {
                        buf.writeUtf(payload.json, 32_768);
                    }
                };
        @Override public CustomPacketPayload.Type<View> type() { return TYPE; }
    }
    public record Action(String nonce, String action, String source, String technique)
            implements CustomPacketPayload {
        public Action {
            // Each field has its own length bound, and the codec reuses the same bounds.
            if (nonce == null || nonce.length() > 36 || action == null || action.length() > 24
                    || source == null || source.length() > 36 || technique == null || technique.length() > 160) {
                throw new IllegalArgumentException("shepherd_action");
            }
        }
        public static final CustomPacketPayload.Type<Action> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lotm", "shepherd_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
                new StreamCodec<>() {
                    @Override public Action decode(RegistryFriendlyByteBuf buf) {
                        // Fields are read in the same order encode writes them; reordering either
                        // side would shift every value into the wrong field.
                        return new Action(buf.readUtf(36), buf.readUtf(24), buf.readUtf(36), buf.readUtf(160));
                    }
                    @Override public void encode(RegistryFriendlyByteBuf buf, Action payload) {
                        buf.writeUtf(payload.nonce, 36);
                        buf.writeUtf(payload.action, 24);
                        buf.writeUtf(payload.source, 36);
                        buf.writeUtf(payload.technique, 160);
                    }
                };
        @Override public CustomPacketPayload.Type<Action> type() { return TYPE; }
    }
    private ShepherdNetwork() {}
}
