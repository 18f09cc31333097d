/*
 * Server-side choice menus: open serialises a title, a detail and choice rows to JSON, sends them
 * to one player, and stores a Session with a fresh random nonce, a captured context, an expiry and
 * the ids that may be picked. The client answers with an Action packet carrying that nonce and a
 * choice id. select checks that reply against the stored session before running the action
 * callback. Each player holds at most one session, and opening another replaces it, so an older
 * menu's nonce stops matching.
 */
package br.com.dalnoren.revamp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class InteractionMenus {
  /**
   * As a WeakHashMap, an entry can be dropped by the garbage collector once its ServerPlayer key
   * is no longer referenced elsewhere; clear removes an entry explicitly.
   */
  private static final java.util.Map<ServerPlayer, Session> OPEN = new java.util.WeakHashMap<>();
  private static java.util.function.Consumer<String> receiver = s -> { };
  private static java.util.function.Consumer<Action> sender = a -> { };
  public static void receiver(java.util.function.Consumer<String> value) { receiver = value; }
  public static void sender(java.util.function.Consumer<Action> value) { sender = value; }
  public static void request(String nonce, String choice) { sender.accept(new Action(nonce, choice)); }
  public static void open(ServerPlayer p, String title, String detail, java.util.List<Choice> choices, java.util.function.Consumer<String> action) {
    if (choices.size() > 128) throw new IllegalArgumentException("interaction_choices");
    UUID nonce = UUID.randomUUID();
    java.util.Set<String> allowed = new java.util.HashSet<>();
    JsonObject out = new JsonObject();
    out.addProperty("nonce", nonce.toString()); out.addProperty("title", title); out.addProperty("detail", detail);
    JsonArray rows = new JsonArray();
    for (Choice c : choices) {
      // allowed.add returns false for an id already seen, so the set doubles as the duplicate
      // check. Any failure throws before a session is stored or a packet is sent.
      if (c.id.length() > 128 || c.title.length() > 512 || c.detail.length() > 2048 || !allowed.add(c.id)) throw new IllegalArgumentException("interaction_choice");
      JsonObject row = new JsonObject();
      row.addProperty("id", c.id); row.addProperty("title", c.title); row.addProperty("detail", c.detail); row.addProperty("enabled", c.enabled);
      rows.add(row);
    }
    // The set is refilled with enabled ids only, so disabled rows still appear in the JSON but
    // cannot be chosen. Example: choices a (enabled) and b (disabled) give rows [a, b] and allowed
    // {a}, and selecting b returns false.
    allowed.clear(); choices.stream().filter(Choice::enabled).forEach(choice -> allowed.add(choice.id));
    out.add("rows", rows);
    // Building Data here checks the 65536-char limit before OPEN is touched, so an oversized menu
    // throws and leaves any earlier session in place.
    Data data = new Data(out.toString());
    // The expiry is RevampSupport.now(p) plus 1200 in the units that now returns; Set.copyOf
    // freezes the allowed ids for the session.
    OPEN.put(p, new Session(nonce, RevampRuntime.Context.capture(p), RevampSupport.now(p) + 1200L, java.util.Set.copyOf(allowed), action));
    PacketDistributor.sendToPlayer(p, data);
  }
  public static boolean select(ServerPlayer p, String nonce, String choice) {
    Session s = OPEN.get(p);
    // A missing session or a wrong nonce returns false but keeps the session, so a late reply to a
    // replaced menu cannot close the current one.
    if (s == null || !s.nonce.toString().equals(nonce)) return false;
    // The expiry test is strict: a reply at exactly expires is still accepted, and any later reply
    // discards the session.
    if (!s.context.valid(p) || RevampSupport.now(p) > s.expires) { OPEN.remove(p); return false; }
    // "close" is checked before the allowed set, so it ends the session and returns true without
    // running the action.
    if (choice.equals("close")) { OPEN.remove(p); return true; }
    // A choice that is not allowed returns false and keeps the session open, so the player can
    // still pick again.
    if (!s.allowed.contains(choice)) return false;
    // The session is removed before the callback runs, so an action that calls open again keeps
    // its new session instead of losing it afterwards.
    OPEN.remove(p); s.action.accept(choice); return true;
  }
  /**
   * Returns "" when no menu is open, which never matches the nonce of a real Action.
   */
  static String nonce(ServerPlayer p) { Session s = OPEN.get(p); return s == null ? "" : s.nonce.toString(); }
  public static void clear(ServerPlayer p) { OPEN.remove(p); }
  public static void register(RegisterPayloadHandlersEvent e) {
    PayloadRegistrar r = e.registrar("interactive3.1");
    r.playToClient(Data.TYPE, Data.CODEC, (d, c) -> receiver.accept(d.json));
    r.playToServer(Action.TYPE, Action.CODEC, (d, c) -> { if (c.player() instanceof ServerPlayer p) select(p, d.nonce, d.choice); });
  }
  private InteractionMenus() { }
  public record Choice(String id, String title, String detail, boolean enabled) { }
  private record Session(UUID nonce, RevampRuntime.Context context, long expires, java.util.Set<String> allowed, java.util.function.Consumer<String> action) { }
  public record Data(String json) implements CustomPacketPayload {
    public Data { if (json == null || json.length() > 65536) throw new IllegalArgumentException("interaction_data"); }
    public static final Type<Data> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "interaction_menu"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Data> CODEC = new StreamCodec<>() {
      public Data decode(RegistryFriendlyByteBuf b) { return new Data(b.readUtf(65536)); }
      public void encode(RegistryFriendlyByteBuf b, Data d) { b.writeUtf(d.json, 65536); }
    };
    public Type<Data> type() { return TYPE; }
  }
  public record Action(String nonce, String choice) implements CustomPacketPayload {
    /**
     * 36 is the length of UUID.toString(), the form of every nonce that open produces.
     */
    public Action { if (nonce == null || nonce.length() != 36 || choice == null || choice.length() > 128) throw new IllegalArgumentException("interaction_action"); }
    public static final Type<Action> TYPE = new Type<>(net.minecraft.resources.Identifier.fromNamespaceAndPath("lotm", "interaction_choice"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = new StreamCodec<>() {
      public Action decode(RegistryFriendlyByteBuf b) { return new Action(b.readUtf(36), b.readUtf(128)); }
      public void encode(RegistryFriendlyByteBuf b, Action d) { b.writeUtf(d.nonce, 36); b.writeUtf(d.choice, 128); }
    };
    public Type<Action> type() { return TYPE; }
  }
}
