/*
 * Defines two custom packets for the arts: View carries a JSON string from server to client, and
 * Command carries a nonce, an action and an argument from client to server. register() binds both
 * types under one protocol version. Incoming views go to a replaceable receiver, and outgoing
 * commands go to a replaceable sender, so each side installs its own handler. Commands that arrive
 * on the server are passed to NightwatcherArts.command. Both payloads reject oversized or null
 * strings in their constructors.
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

public final class NightwatcherNetwork {
    /**
     * Both start as no-ops, so views received or commands issued before installation are silently
     * dropped.
     */
    private static Consumer<String> receiver = s -> {};
    private static Consumer<Command> sender = s -> {};

    public static void register(RegisterPayloadHandlersEvent e) {
        // Client and server must register the same version string for these payloads to be
        // accepted.
        PayloadRegistrar r = e.registrar("nightwatcher-1");
        r.playToClient(View.TYPE, View.CODEC, (View view, IPayloadContext context) -> receiver.accept(view.json));
        r.playToServer(Command.TYPE, Command.CODEC, (Command command, IPayloadContext context) -> {
            Player player = context.player();
            // Forwarded only when the context player is a ServerPlayer.
            if (player instanceof ServerPlayer s) NightwatcherArts.command(s, command);
        });
    }

    public static void receiver(Consumer<String> r) { receiver = r; }
    public static void sender(Consumer<Command> s) { sender = s; }
    public static void send(ServerPlayer p, String json) { PacketDistributor.sendToPlayer(p, new View(json)); }
    /**
     * Validation happens in the Command constructor, so oversized text throws here, before the
     * sender sees anything.
     */
    public static void command(String nonce, String action, String argument) { sender.accept(new Command(nonce, action, argument)); }

    public record View(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<View> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lotm", "nightwatcher_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = new StreamCodec<>() {
            // The read limit equals the constructor limit, so a decoded view is always valid.
            @Override public View decode(RegistryFriendlyByteBuf b) { return new View(b.readUtf(32768)); }
            @Override public void encode(RegistryFriendlyByteBuf b, View p) { b.writeUtf(p.json, 32768); }
        };
        /**
         * Rejects null or anything longer than 32768 characters, both on send and on decode.
         */
        public View { if (json == null || json.length() > 32768) throw new IllegalArgumentException("nightwatcher_view"); }
        @Override public CustomPacketPayload.Type<View> type() { return TYPE; }
    }

    public record Command(String nonce, String action, String argument) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Command> TYPE =
                new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lotm", "nightwatcher_command"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC = new StreamCodec<>() {
            // Fields are read in the order they are written. The limits 36, 24 and 160 match the
            // constructor checks.
            @Override public Command decode(RegistryFriendlyByteBuf b) { return new Command(b.readUtf(36), b.readUtf(24), b.readUtf(160)); }
            @Override public void encode(RegistryFriendlyByteBuf b, Command p) { b.writeUtf(p.nonce, 36); b.writeUtf(p.action, 24); b.writeUtf(p.argument, 160); }
        };
        /**
         * Any null field, or any field over its limit, throws IllegalArgumentException.
         */
        public Command { if (nonce == null || nonce.length() > 36 || action == null || action.length() > 24 || argument == null || argument.length() > 160) throw new IllegalArgumentException("nightwatcher_command"); }
        @Override public CustomPacketPayload.Type<Command> type() { return TYPE; }
    }

    private NightwatcherNetwork() {}
}
