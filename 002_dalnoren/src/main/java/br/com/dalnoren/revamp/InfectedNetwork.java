/*
 * Defines two custom packets and their wire codecs: Data carries a JSON string from server to
 * client, and Input carries a validated player command from client to server. register wires both
 * directions, handing incoming Data to the installed receiver hook and routing incoming Input to
 * InfectedControl.input for the sending server player. The receiver and sender hooks are installed
 * from outside; action builds an Input and passes it to sender, while send pushes Data to one
 * player.
 */
package br.com.dalnoren.revamp;

import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class InfectedNetwork {
  /**
   * Both hooks start as no-op consumers, so packets arriving or actions issued before
   * receiver(...) or sender(...) is called are dropped silently instead of failing on null.
   */
  private static java.util.function.Consumer<String> receiver = s -> { };
  private static java.util.function.Consumer<Input> sender = i -> { };
  public static void receiver(java.util.function.Consumer<String> value) { receiver = value; }
  public static void sender(java.util.function.Consumer<Input> value) { sender = value; }
  public static void register(RegisterPayloadHandlersEvent e) {
    PayloadRegistrar r = e.registrar("0.75.0");
    r.playToClient(Data.TYPE, Data.CODEC, (d, c) -> receiver.accept(d.json));
    // The handler is reached only when the context's player is a ServerPlayer; any other player is
    // ignored.
    r.playToServer(Input.TYPE, Input.CODEC, (d, c) -> { if (c.player() instanceof ServerPlayer p) InfectedControl.input(p, d); });
  }
  public static void send(ServerPlayer p, String json) { PacketDistributor.sendToPlayer(p, new Data(json)); }
  /**
   * Input's constructor validates before sender sees anything, so an unknown action or
   * out-of-range flags throws IllegalArgumentException here, in the caller.
   */
  public static void action(String action, String argument, int flags, float yaw, float pitch) { sender.accept(new Input(action, argument, flags, yaw, pitch)); }
  private InfectedNetwork() { }
  public record Data(String json) implements CustomPacketPayload {
    /**
     * The 32768 limit matches the codec's readUtf and writeUtf limits, so any Data that passes
     * this check can be encoded.
     */
    public Data { if (json == null || json.length() > 32768) throw new IllegalArgumentException("infection_packet"); }
    public static final Type<Data> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "infected_data"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = new StreamCodec<>() {
      public Data decode(RegistryFriendlyByteBuf b) { return new Data(b.readUtf(32768)); }
      public void encode(RegistryFriendlyByteBuf b, Data d) { b.writeUtf(d.json, 32768); }
    };
    public Type<Data> type() { return TYPE; }
  }
  public record Input(String action, String argument, int flags, float yaw, float pitch) implements CustomPacketPayload {
    /**
     * Accepted values are an action from the fixed set of 19 names, a non-null argument of at most
     * 160 chars, flags from 0 to 63 (six bits), a finite yaw within ±10,000,000 and a finite pitch
     * within ±90. Because decode builds through this constructor, a malformed packet fails while
     * decoding and never reaches the handler. For example, pitch 91F or flags 64 throws.
     */
    public Input { if (action == null || !Set.of("select", "release", "exit", "move", "attack", "skill", "list", "observe", "collect", "drink", "deepen", "group", "order", "grant", "recall", "invoke", "swap", "emergency", "consent").contains(action) || argument == null || argument.length() > 160 || flags < 0 || flags > 63 || !Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(yaw) > 10_000_000F || Math.abs(pitch) > 90F) throw new IllegalArgumentException("infection_input"); }
    public static final Type<Input> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "infected_input"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = new StreamCodec<>() {
      // Fields must be read in the same order encode writes them. 16 is enough for the longest
      // allowed action, "emergency" (9 chars).
      public Input decode(RegistryFriendlyByteBuf b) { return new Input(b.readUtf(16), b.readUtf(160), b.readVarInt(), b.readFloat(), b.readFloat()); }
      public void encode(RegistryFriendlyByteBuf b, Input d) { b.writeUtf(d.action, 16); b.writeUtf(d.argument, 160); b.writeVarInt(d.flags); b.writeFloat(d.yaw); b.writeFloat(d.pitch); }
    };
    public Type<Input> type() { return TYPE; }
  }
}
