/*
 * Carries two custom payloads on the "prophet-1" channel: View takes a JSON string from the server
 * to a client, where it goes to the String consumer installed through receiver, and Command takes
 * a nonce, action and argument from a client to the server, where it reaches ProphetArts.command.
 * Both client-side hooks are static fields that start as no-op consumers, so views received or
 * commands issued before installation are dropped without error. register must be called from the
 * payload registration event before either direction works.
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

public final class ProphetNetwork {
    private static Consumer<String> receiver = s -> {};
    private static Consumer<Command> sender = c -> {};

    public static void register(RegisterPayloadHandlersEvent e) {
        PayloadRegistrar r = e.registrar("prophet-1");
        r.playToClient(View.TYPE, View.CODEC, (p, c) -> receiver.accept(p.json));
        r.playToServer(Command.TYPE, Command.CODEC, (p, c) -> {
            // Contexts whose player is not a ServerPlayer are ignored, so ProphetArts.command only
            // ever receives a server-side player.
            if (c.player() instanceof ServerPlayer s)
                ProphetArts.command(s, p);
        });
    }

    public static void receiver(Consumer<String> r) { receiver = r; }
    public static void sender(Consumer<Command> s) { sender = s; }
    public static void send(ServerPlayer p, String json) {
        PacketDistributor.sendToPlayer(p, new View(json));
    }
    /**
     * The Command constructor throws IllegalArgumentException for a null or over-long field, so
     * nothing reaches the installed sender in that case.
     */
    public static void command(String nonce, String action, String argument) {
        sender.accept(new Command(nonce, action, argument));
    }

    private ProphetNetwork() {}

    public record View(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lotm", "prophet_view"));

        public View {
            // This runs on both creation and decode, and its bound is the same 32,768 that the
            // codec passes to readUtf and writeUtf.
            if (json == null || json.length() > 32_768) throw new IllegalArgumentException("prophet_view");
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = new StreamCodec<>() {
            @Override
            public View decode(RegistryFriendlyByteBuf b) { return new View(b.readUtf(32_768)); }

            @Override
            public void encode(RegistryFriendlyByteBuf b, View p) { b.writeUtf(p.json, 32_768); }
        };

        @Override
        public CustomPacketPayload.Type<View> type() { return TYPE; }
    }

    public record Command(String nonce, String action, String argument) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Command> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lotm", "prophet_command"));

        public Command {
            // These limits are the same lengths the codec uses for each field; empty strings are
            // accepted.
            if (nonce == null || nonce.length() > 36 || action == null || action.length() > 24
                    || argument == null || argument.length() > 160)
                throw new IllegalArgumentException("prophet_command");
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC = new StreamCodec<>() {
            @Override
            public Command decode(RegistryFriendlyByteBuf b) {
                // The fields must be read in the order encode writes them (nonce, action,
                // argument), because the buffer carries no field names.
                return new Command(b.readUtf(36), b.readUtf(24), b.readUtf(160));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf b, Command p) {
                b.writeUtf(p.nonce, 36);
                b.writeUtf(p.action, 24);
                b.writeUtf(p.argument, 160);
            }
        };

        @Override
        public CustomPacketPayload.Type<Command> type() { return TYPE; }
    }
}
