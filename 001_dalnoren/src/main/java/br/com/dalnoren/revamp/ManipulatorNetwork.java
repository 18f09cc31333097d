/*
 * Defines two payloads: View carries a JSON string from server to client, and Command carries an
 * action, argument and slot from client to server. Incoming views go to the installed receiver and
 * outgoing commands to the installed sender. Both start as no-ops, so anything sent before
 * installation is dropped. On the server, commands reach ManipulatorArts.command only when the
 * sending player is a ServerPlayer.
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

/** Payloads carrying the manipulator view to the client and commands to the server. */
public final class ManipulatorNetwork {
    /**
     * No-op defaults keep calls safe before a client installs its handlers.
     */
    private static Consumer<String> receiver = s -> {};
    private static Consumer<Command> sender = c -> {};

    public static void receiver(Consumer<String> handler) { receiver = handler; }
    public static void sender(Consumer<Command> handler) { sender = handler; }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payload types are registered under version "manipulator.1".
        PayloadRegistrar registrar = event.registrar("manipulator.1");
        registrar.playToClient(View.TYPE, View.CODEC, (view, context) -> receiver.accept(view.json));
        registrar.playToServer(Command.TYPE, Command.CODEC, (command, context) -> {
            Player player = context.player();
            // Commands from a non-server player are ignored.
            if (player instanceof ServerPlayer p) ManipulatorArts.command(p, command);
        });
    }

    public static void send(ServerPlayer p, String json) {
        PacketDistributor.sendToPlayer(p, new View(json));
    }

    /**
     * The Command constructor validates first, so an oversize action or argument, or a slot
     * outside 0 to 12, throws before reaching sender.
     */
    public static void command(String action, String argument, int slot) {
        sender.accept(new Command(action, argument, slot));
    }

    public record View(String json) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("lotm", "manipulator_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC =
                new StreamCodec<>() {
                    @Override public View decode(RegistryFriendlyByteBuf buf) {
                        // The 32768 limit matches encode and the constructor, so any valid View
                        // round-trips.
                        return new View(buf.readUtf(32_768));
                    }
                    @Override public void encode(RegistryFriendlyByteBuf buf, View view) {
                        buf.writeUtf(view.json, 32_768);
                    }
                };
        /**
         * Rejects a null or over-long JSON string when the View is built, on either side.
         */
        public View { if (json == null || json.length() > 32_768) throw new IllegalArgumentException("manipulator_view"); }
        @Override public Type<View> type() { return TYPE; }
    }

    public record Command(String action, String argument, int slot) implements CustomPacketPayload {
        public static final Type<Command> TYPE = new Type<>(
                Identifier.fromNamespaceAndPath("lotm", "manipulator_command"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC =
                new StreamCodec<>() {
                    @Override public Command decode(RegistryFriendlyByteBuf buf) {
                        // Decoding reads with the same 24 and 160 limits, and the constructor then
                        // rejects a decoded slot outside 0 to 12.
                        return new Command(buf.readUtf(24), buf.readUtf(160), buf.readVarInt());
                    }
                    @Override public void encode(RegistryFriendlyByteBuf buf, Command command) {
                        buf.writeUtf(command.action, 24);
                        buf.writeUtf(command.argument, 160);
                        buf.writeVarInt(command.slot);
                    }
                };
        public Command {
            // Empty strings are allowed; only null, length over the limits or slot outside 0 to 12
            // is rejected.
            if (action == null || action.length() > 24 || argument == null || argument.length() > 160
                    || slot < 0 || slot > 12) throw new IllegalArgumentException("manipulator_command");
        }
        @Override public Type<Command> type() { return TYPE; }
    }

    private ManipulatorNetwork() {}
}
