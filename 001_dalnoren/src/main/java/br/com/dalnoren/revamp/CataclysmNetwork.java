/*
 * Declares two string payloads under registrar version cataclysm-1. View carries a JSON string to
 * a client, and Command carries a nonce, action and argument to the server, which hands it to
 * CataclysmArts.command. Client code installs the receiver and sender consumers. Until then both
 * are no-ops, so incoming views are dropped and command calls send nothing. Each record's
 * constructor enforces the same length caps its codec uses.
 */
package br.com.dalnoren.revamp;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class CataclysmNetwork
{
    /**
     * Replaced through receiver and sender. The field is read on each packet or call, so a swap
     * applies from the next one.
     */
    private static Consumer<String> receiver = value -> { };
    private static Consumer<Command> sender = value -> { };

    public static void register(RegisterPayloadHandlersEvent event)
    {
        PayloadRegistrar registrar = event.registrar("cataclysm-1");
        registrar.playToClient(View.TYPE, View.CODEC, (packet, context) -> receiver.accept(packet.json));
        registrar.playToServer(Command.TYPE, Command.CODEC, (packet, context) -> {
            // Commands whose context player is not a ServerPlayer are ignored.
            if (context.player() instanceof ServerPlayer player) CataclysmArts.command(player, packet);
        });
    }

    public static void receiver(Consumer<String> handler) { receiver = handler; }
    public static void sender(Consumer<Command> handler) { sender = handler; }
    public static void send(ServerPlayer player, String json) { PacketDistributor.sendToPlayer(player, new View(json)); }
    /**
     * Building the Command runs its length checks first, so a null or overlong field throws
     * IllegalArgumentException here and never reaches sender.
     */
    public static void command(String nonce, String action, String argument) { sender.accept(new Command(nonce, action, argument)); }
    private CataclysmNetwork() { }

    public record View(String json) implements CustomPacketPayload
    {
        public static final Type<View> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "cataclysm_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = new StreamCodec<>()
        {
            public View decode(RegistryFriendlyByteBuf input) { return new View(input.readUtf(32768)); }
            public void encode(RegistryFriendlyByteBuf output, View packet) { output.writeUtf(packet.json, 32768); }
        };
        /**
         * Decoding also builds through this check, so both ends reject a JSON string longer than
         * 32768 characters.
         */
        public View { if (json == null || json.length() > 32768) throw new IllegalArgumentException("cataclysm_view"); }
        public Type<View> type() { return TYPE; }
    }

    public record Command(String nonce, String action, String argument) implements CustomPacketPayload
    {
        public static final Type<Command> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lotm", "cataclysm_command"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC = new StreamCodec<>()
        {
            // Fields are read in the order they are written: nonce, action, argument. The caps 36,
            // 24 and 160 match the constructor checks below.
            public Command decode(RegistryFriendlyByteBuf input) { return new Command(input.readUtf(36), input.readUtf(24), input.readUtf(160)); }
            public void encode(RegistryFriendlyByteBuf output, Command packet) { output.writeUtf(packet.nonce, 36); output.writeUtf(packet.action, 24); output.writeUtf(packet.argument, 160); }
        };
        public Command
        {
            if (nonce == null || nonce.length() > 36 || action == null || action.length() > 24 || argument == null || argument.length() > 160)
                throw new IllegalArgumentException("cataclysm_command");
        }
        public Type<Command> type() { return TYPE; }
    }
}
