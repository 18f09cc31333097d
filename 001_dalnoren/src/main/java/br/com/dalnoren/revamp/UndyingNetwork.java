/*
 * Carries Undying Cycle traffic over the "undying-1" payload channel. The server sends a View
 * holding a JSON string to one player. The client sends a Command made of nonce, action and
 * argument strings. Incoming views are handed to a replaceable receiver, and outgoing commands go
 * through a replaceable sender. Both start as no-ops, so views are dropped and commands go nowhere
 * until receiver(...) and sender(...) are set. Commands that reach the server are passed to
 * UndyingArts.command with the sending ServerPlayer.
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

/** Typed client/server bridge for Undying Cycle. */
public final class UndyingNetwork {
	/**
	 * The field is read when each packet arrives, so replacing it later affects every view that
	 * follows.
	 */
	private static Consumer<String> receiver = s -> {};
	private static Consumer<Command> sender = s -> {};

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("undying-1");
		// Only the JSON text reaches the receiver; the context is discarded.
		registrar.playToClient(View.TYPE, View.CODEC, (packet, ctx) -> receiver.accept(packet.json()));
		registrar.playToServer(Command.TYPE, Command.CODEC, (packet, ctx) -> {
			Player player = ctx.player();
			// Player contexts that are not a ServerPlayer, or a null player, fail the instanceof
			// test and are ignored.
			if (player instanceof ServerPlayer sp) UndyingArts.command(sp, packet);
		});
	}

	/** Sets the handler that receives incoming view payloads. */
	public static void receiver(Consumer<String> r) {receiver = r;}

	/**
	 * Installs the consumer that command(...) hands each new Command to; how the command is then
	 * transmitted is up to that consumer.
	 */
	public static void sender(Consumer<Command> s) {sender = s;}
	public static void send(ServerPlayer player, String json) {PacketDistributor.sendToPlayer(player, new View(json));}
	/**
	 * The Command constructor throws IllegalArgumentException for a null or over-long field before
	 * the sender ever sees it.
	 */
	public static void command(String nonce, String action, String argument) {sender.accept(new Command(nonce, action, argument));}
	private UndyingNetwork() {}

	public record View(String json) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<View> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lotm", "undying_view"));
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = new StreamCodec<>() {
			// The read limit matches the constructor's 32768-character cap, so anything the
			// encoder writes can be decoded.
			public View decode(RegistryFriendlyByteBuf buf) {return new View(buf.readUtf(32768));}
			public void encode(RegistryFriendlyByteBuf buf, View value) {buf.writeUtf(value.json, 32768);}
		};
		/**
		 * The check runs on both the sending and decoding sides; a 32769-character string is
		 * rejected either way.
		 */
		public View {if (json == null || json.length() > 32768) throw new IllegalArgumentException("undying_view");}
		public Type<View> type() {return TYPE;}
	}

	public record Command(String nonce, String action, String argument) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Command> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lotm", "undying_command"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC = new StreamCodec<>() {
			// Fields must be read in the same order and with the same limits (36, 24, 160) as
			// encode writes them.
			public Command decode(RegistryFriendlyByteBuf buf) {return new Command(buf.readUtf(36), buf.readUtf(24), buf.readUtf(160));}
			public void encode(RegistryFriendlyByteBuf buf, Command value) {buf.writeUtf(value.nonce, 36); buf.writeUtf(value.action, 24); buf.writeUtf(value.argument, 160);}
		};
		/**
		 * Each limit matches the codec's limit for that field, so a valid Command always encodes.
		 */
		public Command {if (nonce == null || nonce.length() > 36 || action == null || action.length() > 24 || argument == null || argument.length() > 160) throw new IllegalArgumentException("undying_command");}
		public Type<Command> type() {return TYPE;}
	}
}
