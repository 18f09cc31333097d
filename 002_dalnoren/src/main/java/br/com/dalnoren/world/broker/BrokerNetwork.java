/*
 * Carries the broker dialogue over two custom payloads. Board sends a JSON string of up to 32768
 * characters to a client. Action sends an entity id and an action string of up to 160 characters
 * to the server. The client plugs in through setReceiver and setSender. Server-side, handle
 * throttles each player, finds the broker, checks access and routes the action to openTrade or
 * BrokerQuests.
 */
package br.com.dalnoren.world.broker;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Custom-payload bridge used by the broker dialogue; every action is checked on the server. */
public final class BrokerNetwork {
    /**
     * Client hooks that start as no-ops, so calls before setup do nothing.
     */
    private static Consumer<String> receiver = ignored -> {};
    private static Consumer<Action> sender = ignored -> {};
    /**
     * Tick of each player's last action. Weak keys let entries for dropped player objects be
     * collected.
     */
    private static final Map<ServerPlayer, Long> LAST = new WeakHashMap<>();

    public record Board(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Board> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("lotm", "broker_board"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Board> CODEC =
                new StreamCodec<>() {
                    @Override public Board decode(RegistryFriendlyByteBuf b) { return new Board(b.readUtf(32_768)); }
                    @Override public void encode(RegistryFriendlyByteBuf b, Board p) { b.writeUtf(p.json, 32_768); }
                };
        @Override public Type<Board> type() { return TYPE; }
    }

    public record Action(int entityId, String action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(
                Identifier.fromNamespaceAndPath("lotm", "broker_action"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
                new StreamCodec<>() {
                    @Override public Action decode(RegistryFriendlyByteBuf b) {
                        return new Action(b.readVarInt(), b.readUtf(160)); }
                    @Override public void encode(RegistryFriendlyByteBuf b, Action p) {
                        b.writeVarInt(p.entityId); b.writeUtf(p.action, 160); }
                };
        @Override public Type<Action> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads share this version string, and each registration fixes the direction its
        // payload may travel.
        PayloadRegistrar registrar = event.registrar("broker-0.9.7");
        registrar.playToClient(Board.TYPE, Board.CODEC, (board, ctx) -> receiver.accept(board.json));
        registrar.playToServer(Action.TYPE, Action.CODEC, (action, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) handle(player, action);
        });
    }

    /** Rate-limits the sender and checks broker access before dispatching the action. */
    public static void handle(ServerPlayer player, Action action) {
        long now = player.level().getGameTime();
        Long last = LAST.get(player);
        // Drops an action less than 4 ticks after the last one, e.g. last 100 and now 103. The
        // time is recorded before the broker checks, so rejected requests count too. A clock that
        // went backwards skips the throttle.
        if (last != null && now >= last && now - last < 4) return;
        LAST.put(player, now);
        // Ids that are not a broker in the player's level, or a broker the player may not access,
        // are ignored.
        if (!(player.level().getEntity(action.entityId) instanceof BrokerEntity broker)
                || !BrokerService.canAccess(player, broker)) return;
        // Only trade, refresh, submit, abandon and accept: prefixed actions are dispatched;
        // anything else is dropped.
        if (action.action.equals("trade")) broker.openTrade(player);
        else if (action.action.equals("refresh") || action.action.equals("submit") ||
                action.action.equals("abandon") || action.action.startsWith("accept:"))
            BrokerQuests.action(player, broker, action.action);
    }

    public static void setReceiver(Consumer<String> value) { receiver = value; }
    public static void setSender(Consumer<Action> value) { sender = value; }
    /**
     * Client side: wraps the request and hands it to the installed sender.
     */
    public static void request(int entityId, String action) { sender.accept(new Action(entityId, action)); }
    public static void send(ServerPlayer player, String json) {
        PacketDistributor.sendToPlayer(player, new Board(json));
    }

    private BrokerNetwork() {}
}
