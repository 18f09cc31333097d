/*
 * Carries a per-entity state snapshot from server to clients. The server builds a State, and send
 * delivers it to the player and to everyone tracking that player. On the client, the handler
 * installed by register passes each decoded State to whichever consumer was last set through
 * receiver. Server-side construction and client-side decoding both run the State constructor
 * checks, so out-of-range values are rejected on either side.
 */
package br.com.dalnoren.revamp;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class IronBloodedSync {
	public record State(int entity, UUID uuid, int steel, boolean steelActive, int flame,
			boolean fragmented, boolean armed, int mode, int remaining) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(
				Identifier.fromNamespaceAndPath("lotm", "ironblood_state"));
		/**
		 * Decode reads the nine values back by position, so its order must match encode exactly;
		 * reordering only one side shifts every later field.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
				new StreamCodec<>() {
			@Override public State decode(RegistryFriendlyByteBuf b) {
				return new State(b.readVarInt(), b.readUUID(), b.readVarInt(),
						b.readBoolean(), b.readVarInt(), b.readBoolean(),
						b.readBoolean(), b.readVarInt(), b.readVarInt());
			}

			@Override public void encode(RegistryFriendlyByteBuf b, State s) {
				b.writeVarInt(s.entity);
				b.writeUUID(s.uuid);
				b.writeVarInt(s.steel);
				b.writeBoolean(s.steelActive);
				b.writeVarInt(s.flame);
				b.writeBoolean(s.fragmented);
				b.writeBoolean(s.armed);
				b.writeVarInt(s.mode);
				b.writeVarInt(s.remaining);
			}
		};

		/**
		 * This also runs for decoded packets, so a malformed buffer carrying, for example, mode 3
		 * or remaining 401 fails decoding with IllegalArgumentException and never reaches the
		 * receiver.
		 */
		public State {
			if (entity < 0 || uuid == null || steel < 0 || steel > 5 || flame < 0 || flame > 20
					|| mode < 0 || mode > 2 || remaining < 0 || remaining > 400)
				throw new IllegalArgumentException("ironblood_state");
		}

		@Override public Type<State> type() { return TYPE; }
	}

	/**
	 * The no-op default drops payloads that arrive before a consumer is installed. The handler
	 * reads this field on every packet, so replacing it affects all later packets.
	 */
	private static Consumer<State> receiver = s -> { };

	public static void receiver(Consumer<State> next) { receiver = next; }
	public static void send(ServerPlayer p, State state) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, state);
	}

	public static void register(RegisterPayloadHandlersEvent e) {
		e.registrar("ironblood.1").playToClient(State.TYPE, State.CODEC,
				(State s, IPayloadContext c) -> receiver.accept(s));
	}

	private IronBloodedSync() { }
}
