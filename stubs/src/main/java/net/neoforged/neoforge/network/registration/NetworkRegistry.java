// Stand-in for NeoForge's NetworkRegistry: the payload types the mod registered, and their in-process delivery.
// There is no socket: a payload is encoded with its stream codec, decoded again and handed to the handler
// registered for that direction as a task of the receiving side (the server's or the client's queue), so it
// arrives after the sending handler returns, as over the game's connection.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NetworkRegistry {
    public enum Direction { TO_CLIENT, TO_SERVER }

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    private static final Map<Direction, Map<Identifier, Registration<?>>> REGISTRATIONS = Map.of(
            Direction.TO_CLIENT, new HashMap<>(), Direction.TO_SERVER, new HashMap<>());

    private NetworkRegistry() {
    }

    static synchronized <T extends CustomPacketPayload> void register(Direction direction, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<Identifier, Registration<?>> map = REGISTRATIONS.get(direction);
        if (map.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered " + direction);
        map.put(type.id(), new Registration<>(codec, handler));
    }

    public static synchronized boolean isRegistered(Direction direction, Identifier id) { return REGISTRATIONS.get(direction).containsKey(id); }

    /** Queues a payload sent to {@code target} for the client handler, if the client plays as that player. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        if (target instanceof FakePlayer) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && !mc.player.getUUID().equals(target.getUUID())) return;
        mc.execute(deliver(Direction.TO_CLIENT, payload, target.registryAccess(), () -> mc.player));
    }

    /** Queues a payload the client sends for the server handler, with the client's server player as sender. */
    public static void sendToServer(CustomPacketPayload payload) {
        Player client = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) server = Minecraft.getInstance().getSingleplayerServer();
        if (client == null || server == null) throw new IllegalStateException("No connection to a server to send " + payload.type().id());
        ServerPlayer sender = server.getPlayerList().getPlayer(client.getUUID());
        if (sender == null) throw new IllegalStateException("The client's player is not on the server: " + client.getUUID());
        server.execute(deliver(Direction.TO_SERVER, payload, sender.registryAccess(), () -> sender));
    }

    /** Encodes and decodes the payload now; the returned task hands it to the handler, with the receiving side's player. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Runnable deliver(Direction direction, T payload, RegistryAccess access, IPayloadContext context) {
        Registration<T> registration;
        synchronized (NetworkRegistry.class) {
            registration = (Registration<T>) REGISTRATIONS.get(direction).get(payload.type().id());
        }
        if (registration == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + direction);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        registration.codec().encode(buf, payload);
        T decoded = registration.codec().decode(buf);
        return () -> registration.handler().handle(decoded, context);
    }
}
