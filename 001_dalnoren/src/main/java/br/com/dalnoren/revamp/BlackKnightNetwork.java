/*
 * Defines one payload channel with two messages: View carries a JSON string from server to client,
 * and Command carries a nonce, an action and an argument from client to server. The client side
 * hooks in through receiver and sender, which default to doing nothing, so calls made before setup
 * are silently dropped. Commands received on the server go to BlackKnightArts.command.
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

public final class BlackKnightNetwork {
  private static Consumer<String> receiver = s -> {};
  private static Consumer<Command> sender = s -> {};

  public static void register(RegisterPayloadHandlersEvent e) {
    // Registers both payload types under one registrar version string.
    PayloadRegistrar r = e.registrar("black-knight-1");
    r.playToClient(
        View.TYPE,
        View.CODEC,
        (p, c) -> receiver.accept(p.json));
    r.playToServer(
        Command.TYPE,
        Command.CODEC,
        (p, c) -> {
          Player player = c.player();
          // Only dispatches when the context player is a ServerPlayer; any other player type is
          // ignored.
          if (player instanceof ServerPlayer sp) BlackKnightArts.command(sp, p);
        });
  }

  /**
   * Replaces the previous receiver; only one can be installed at a time.
   */
  public static void receiver(Consumer<String> r) {
    receiver = r;
  }

  public static void sender(Consumer<Command> s) {
    sender = s;
  }

  public static void send(ServerPlayer p, String json) {
    PacketDistributor.sendToPlayer(p, new View(json));
  }

  public static void command(String nonce, String action, String argument) {
    // The Command constructor throws on null or over-length fields before sender is called.
    sender.accept(new Command(nonce, action, argument));
  }

  public record View(String json) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<View> TYPE =
        new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("lotm", "black_knight_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC =
        new StreamCodec<>() {
          @Override
          public View decode(RegistryFriendlyByteBuf b) {
            // decode builds the record through its constructor, so the same length checks run on
            // received data as on data being sent.
            return new View(b.readUtf(32_768));
          }

          @Override
          public void encode(RegistryFriendlyByteBuf b, View p) {
            b.writeUtf(p.json, 32_768);
          }
        };

    /**
     * Caps the JSON at 32,768 characters, the same limit the codec uses for reading and writing.
     */
    public View {
      if (json == null || json.length() > 32_768)
        throw new IllegalArgumentException("black_knight_view");
    }

    @Override
    public CustomPacketPayload.Type<View> type() {
      return TYPE;
    }
  }

  public record Command(String nonce, String action, String argument)
      implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Command> TYPE =
        new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("lotm", "black_knight_command"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Command> CODEC =
        new StreamCodec<>() {
          @Override
          public Command decode(RegistryFriendlyByteBuf b) {
            // The fields are read in the same order encode writes them, each with its own limit:
            // 36, 24 and 160 characters.
            return new Command(b.readUtf(36), b.readUtf(24), b.readUtf(160));
          }

          @Override
          public void encode(RegistryFriendlyByteBuf b, Command p) {
            b.writeUtf(p.nonce, 36);
            b.writeUtf(p.action, 24);
            b.writeUtf(p.argument, 160);
          }
        };

    public Command {
      if (nonce == null
          || nonce.length() > 36
          || action == null
          || action.length() > 24
          || argument == null
          || argument.length() > 160)
        throw new IllegalArgumentException("black_knight_command");
    }

    @Override
    public CustomPacketPayload.Type<Command> type() {
      return TYPE;
    }
  }

  private BlackKnightNetwork() {}
}
