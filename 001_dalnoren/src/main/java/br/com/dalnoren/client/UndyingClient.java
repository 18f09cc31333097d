/*
 * Client-side handling of the undying ability set. JSON messages from the network receiver fill
 * static per-entity form records, echo timers and mode flags. The tick handler expires those
 * records and keeps a hold signal alive. A render-state modifier copies them onto each living
 * entity's render state, so the render hook can draw a serpent or ghost model in place of the
 * entity, and the mouse, hand, HUD and tooltip handlers read the same flags. All state is wiped
 * whenever the client level object changes, which is checked in both receive and tick.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.client.model.UndyingEchoModel;
import br.com.dalnoren.client.model.UndyingSerpentModel;
import br.com.dalnoren.revamp.UndyingAbilities;
import br.com.dalnoren.revamp.UndyingNetwork;
import br.com.dalnoren.revamp.UndyingSeal;
import br.com.dalnoren.revamp.UndyingSerpent;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class UndyingClient {
  /**
   * Last level seen, compared by identity, so that any different level object triggers reset.
   */
  private static Object world;
  private static UndyingSerpentModel model;
  private static UndyingEchoModel echo;
  /**
   * Entities outlined while the controlled entity is in active serpent form; refilled only from
   * form messages about the controlled entity.
   */
  private static final Set<UUID> PERCEIVED = new HashSet<>();

  /**
   * Snapshot of one form message; until is the game time after which tick drops it (receipt plus
   * 40 ticks), so a form vanishes unless the server keeps resending it.
   */
  private record Form(
      int entity,
      UUID uuid,
      boolean active,
      String phase,
      float progress,
      float[] trail,
      float coilX,
      float coilZ,
      long until) {}

  private static final Map<UUID, Form> FORMS = new HashMap<>();
  /**
   * Maps a UUID to the game time at which its echo expires (receipt plus 65 ticks); FUNERAL holds
   * the keys whose message had funeral true and loses them when the echo expires.
   */
  private static final Map<UUID, Long> ECHO = new HashMap<>();
  private static final Set<UUID> FUNERAL = new HashSet<>();
  /**
   * Carries the Form, or null, from the state modifier to the render hook.
   */
  private static final ContextKey<Form> FORM =
      new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "undying_form"));
  /**
   * Ghost mode per entity: 0 none, 1 echo, 2 funeral echo.
   */
  private static final ContextKey<Integer> GHOST =
      new ContextKey<>(Identifier.fromNamespaceAndPath("lotm", "undying_echo"));
  private static final Identifier SKIN =
      Identifier.fromNamespaceAndPath("lotm", "textures/entity/forms/undying_serpent.png");
  /**
   * Pending targeting mode from the server: "domain" or anything else, which is treated as travel;
   * empty means no aim is pending.
   */
  private static String aim = "";
  /**
   * holding marks a right-button hold that tick keeps alive; travel and domain mirror server
   * status messages.
   */
  private static boolean holding, travel, domain;
  private static int ticks;
  private static JsonObject route = new JsonObject();

  public static void register(IEventBus mod) {
    UndyingNetwork.receiver(UndyingClient::receive);
    UndyingNetwork.sender(p -> ClientPacketDistributor.sendToServer(p));
    mod.addListener(UndyingClient::modifiers);
    mod.addListener(UndyingClient::layers);
    mod.addListener(UndyingParticles::register);
    NeoForge.EVENT_BUS.addListener(UndyingClient::tooltip);
    NeoForge.EVENT_BUS.addListener(UndyingClient::tick);
    NeoForge.EVENT_BUS.addListener(UndyingClient::render);
    NeoForge.EVENT_BUS.addListener(UndyingClient::hand);
    NeoForge.EVENT_BUS.addListener(UndyingClient::hud);
  }

  /**
   * Sends only the action, with empty strings for the other two command fields.
   */
  static void send(String action) {
    UndyingNetwork.command("", action, "");
  }

  private static void reset() {
    PERCEIVED.clear();
    FORMS.clear();
    ECHO.clear();
    FUNERAL.clear();
    UndyingSerpent.resetClient();
    aim = "";
    domain = travel = holding = false;
    route = new JsonObject();
  }

  /**
   * Handles only the first matching key, in the order form, human, aim, domainStatus,
   * travelStatus, open. Any RuntimeException from bad JSON or a missing field clears hold and aim
   * without sending release.
   */
  private static void receive(String raw) {
    var mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null) return;
    if (world != mc.level) {
      reset();
      world = mc.level;
    }
    try {
      var o = com.google.gson.JsonParser.parseString(raw).getAsJsonObject();
      if (o.has("form")) {
        var id = java.util.UUID.fromString(o.get("uuid").getAsString());
        var arr = o.getAsJsonArray("trail");
        // At most 14 trail values are kept; extra entries in a longer array are ignored.
        float[] trail = new float[Math.min(14, arr.size())];
        for (int i = 0; i < trail.length; i++) trail[i] = arr.get(i).getAsFloat();
        Form f = new Form(
            o.get("entity").getAsInt(),
            id,
            o.get("serpent").getAsBoolean(),
            o.get("phase").getAsString(),
            o.get("progress").getAsFloat(),
            trail,
            o.get("coilX").getAsFloat(),
            o.get("coilZ").getAsFloat(),
            mc.level.getGameTime() + 40);
        FORMS.put(id, f);
        // The perceived set is cleared first, so a form message for the controlled entity without
        // "perceived" means no outlines.
        if (controlled() != null && controlled().getUUID().equals(id)) {
          PERCEIVED.clear();
          if (o.has("perceived"))
            for (var v : o.getAsJsonArray("perceived"))
              PERCEIVED.add(java.util.UUID.fromString(v.getAsString()));
        }
        // The network id lookup is confirmed by UUID before reshaping, so a reused id on another
        // entity is left untouched.
        if (mc.level.getEntity(f.entity) instanceof net.minecraft.world.entity.LivingEntity e
            && e.getUUID().equals(id)) UndyingSerpent.clientShape(e, f.active);
        return;
      }
      if (o.has("human")) {
        var id = java.util.UUID.fromString(o.get("uuid").getAsString());
        ECHO.put(id, mc.level.getGameTime() + 65);
        if (o.get("funeral").getAsBoolean()) FUNERAL.add(id);
        else FUNERAL.remove(id);
        return;
      }
      if (o.has("aim")) {
        aim = o.get("aim").getAsString();
        // Closing any screen matters because mouse ignores clicks while a screen is open, and the
        // next right click must confirm the aim.
        mc.gui.setScreen(null);
        return;
      }
      if (o.has("domainStatus")) {
        domain = o.get("domain").getAsBoolean();
        return;
      }
      if (o.has("travelStatus")) {
        travel = o.get("travel").getAsBoolean();
        route = o;
        return;
      }
      // Opening the menu cancels any hold or aim and hands the whole message to the screen.
      if (o.has("open")) {
        holding = false;
        aim = "";
        travel = o.get("travel").getAsBoolean();
        route = o;
        mc.gui.setScreen(new UndyingScreen(o));
      }
    } catch (RuntimeException bad) {
      holding = false;
      aim = "";
    }
  }

  /**
   * Uses the camera entity when it is living, otherwise the player, so forms, outlines and seals
   * follow whatever living entity the view is on.
   */
  private static net.minecraft.world.entity.LivingEntity controlled() {
    var mc = Minecraft.getInstance();
    return mc.getCameraEntity() instanceof net.minecraft.world.entity.LivingEntity e ? e : mc.player;
  }

  private static boolean serpent() {
    var e = controlled();
    var f = e == null ? null : FORMS.get(e.getUUID());
    return f != null && f.active;
  }

  /**
   * Returns true and cancels the event when the click is consumed. Priority: end of a hold,
   * pending aim, serpent attacks, travel passage, domain mark, skill trigger. Button 0 is left and
   * 1 is right; action 1 is press and 0 is release.
   */
  public static boolean mouse(InputEvent.MouseButton.Pre e, String current) {
    var mc = Minecraft.getInstance();
    if (mc.player == null || mc.gui.screen() != null) return false;
    // While InfectedClient is active, its selected skill overrides the caller's current one.
    String skill = InfectedClient.active() ? InfectedClient.selectedSkill() : current;
    if (holding && e.getButton() == 1 && e.getAction() == 0) {
      holding = false;
      send("release");
      e.setCanceled(true);
      return true;
    }
    // While aiming, every button event is swallowed. A right press confirms: domain sends "aim",
    // any other mode sends "travel_start" and begins a hold. A press of another button cancels the
    // aim with "release".
    if (!aim.isEmpty()) {
      if (e.getButton() == 1 && e.getAction() == 1) {
        var mode = aim;
        aim = "";
        send(mode.equals("domain") ? "aim" : "travel_start");
        holding = mode.equals("travel");
      } else if (e.getAction() == 1) {
        aim = "";
        send("release");
      }
      e.setCanceled(true);
      return true;
    }
    // In serpent form both buttons are consumed, but only presses send: left sends "claw", right
    // sends "embrace" with shift held and "wind" without it.
    if (serpent() && (e.getButton() == 0 || e.getButton() == 1)) {
      if (e.getAction() == 1)
        send(e.getButton() == 0 ? "claw" : (mc.options.keyShift.isDown() ? "embrace" : "wind"));
      e.setCanceled(true);
      return true;
    }
    if (travel && e.getButton() == 1 && e.getAction() == 1) {
      send("passage");
      e.setCanceled(true);
      return true;
    }
    if (domain
        && skill.equals("death_4_underworld_authority")
        && !mc.options.keyShift.isDown()
        && e.getButton() == 1
        && e.getAction() == 1) {
      send("mark");
      e.setCanceled(true);
      return true;
    }
    // A right press fires an undying skill; only the feathered serpent starts a hold, so its right
    // release later sends "release".
    if (InfectedClient.active()
        && UndyingAbilities.ids().contains(skill)
        && e.getButton() == 1) {
      if (e.getAction() == 1) {
        InfectedClient.command("skill", skill);
        holding = skill.equals("death_4_feathered_serpent");
      }
      e.setCanceled(true);
      return true;
    }
    return false;
  }

  private static void tick(ClientTickEvent.Pre e) {
    var mc = Minecraft.getInstance();
    // The reset runs before the null-level return, so leaving a world clears state immediately.
    if (world != mc.level) {
      reset();
      world = mc.level;
    }
    if (mc.level == null) return;
    // Iterates a copy because entries are removed, and restores the normal shape of expired
    // entities still present.
    for (var f : List.copyOf(FORMS.values()))
      if (f.until < mc.level.getGameTime()) {
        FORMS.remove(f.uuid);
        if (mc.level.getEntity(f.entity)
            instanceof net.minecraft.world.entity.LivingEntity entity)
          UndyingSerpent.clientShape(entity, false);
      }
    ECHO.entrySet()
        .removeIf(
            entry -> {
              boolean expired = entry.getValue() < mc.level.getGameTime();
              if (expired) FUNERAL.remove(entry.getKey());
              return expired;
            });
    // While holding, "hold" is sent every 10 ticks; opening a screen or losing window focus ends
    // the hold. ticks is never reset, so the first "hold" can come sooner than 10 ticks.
    if (holding) {
      if (mc.gui.screen() != null || !mc.isWindowActive()) {
        holding = false;
        send("release");
      } else if (++ticks % 10 == 0) send("hold");
    }
  }

  /**
   * The models exist only after layer registration; render draws nothing custom until then.
   */
  private static void layers(EntityRenderersEvent.AddLayers e) {
    model = new UndyingSerpentModel();
    echo = new UndyingEchoModel();
  }

  /**
   * Runs for every living entity renderer; FORM becomes null for entities without a form, which
   * lets render fall through to the ghost case.
   */
  private static void modifiers(RegisterRenderStateModifiersEvent e) {
    e.registerEntityModifier(
        new com.google.common.reflect.TypeToken<
            net.minecraft.client.renderer.entity.LivingEntityRenderer<
                net.minecraft.world.entity.LivingEntity,
                net.minecraft.client.renderer.entity.state.LivingEntityRenderState,
                ?>>() {},
        (actor, s) -> {
          s.setRenderData(FORM, FORMS.get(actor.getUUID()));
          if (serpent() && PERCEIVED.contains(actor.getUUID())) s.outlineColor = 0xff9bccda;
          s.setRenderData(
              GHOST,
              ECHO.containsKey(actor.getUUID())
                  ? (FUNERAL.contains(actor.getUUID()) ? 2 : 1)
                  : 0);
        });
  }

  /**
   * A form takes precedence over a ghost. The serpent scales with progress, so progress 0.3 draws
   * it at 0.3 size. The vanilla body is hidden only when the form is active or progress exceeds
   * 0.5, so both show while the serpent grows in.
   */
  private static void render(RenderLivingEvent.Pre<?, ?, ?> e) {
    var s = e.getRenderState();
    var f = s.getRenderData(FORM);
    var ghost = s.getRenderData(GHOST);
    if (model == null || s.isInvisibleToPlayer) return;
    if (f != null) {
      var pose = e.getPoseStack();
      pose.pushPose();
      try {
        // The 0.02 floor keeps the scale from reaching zero at progress 0.
        float scale = Math.max(0.02f, f.progress);
        pose.rotateDegrees(com.mojang.math.Axis.YP, 180 - s.bodyRot);
        pose.scale(-scale, -scale, scale);
        pose.translate(0, -0.6, 0);
        // The shared model is mutated per entity just before submitting, so these four fields must
        // be set before each submitModel.
        model.phase = f.phase;
        model.trail = f.trail;
        model.coilX = f.coilX;
        model.coilZ = f.coilZ;
        e.getSubmitNodeCollector()
            .submitModel(
                model,
                s,
                pose,
                RenderTypes.entityCutout(SKIN),
                s.lightCoords,
                net.minecraft.client.renderer.entity.LivingEntityRenderer.getOverlayCoords(
                    s, 0),
                0xffffffff,
                null,
                s.outlineColor);
      } finally {
        pose.popPose();
      }
      if (f.active || f.progress > 0.5) e.setCanceled(true);
      return;
    }
    if (ghost != null && ghost > 0) {
      var pose = e.getPoseStack();
      pose.pushPose();
      try {
        pose.rotateDegrees(com.mojang.math.Axis.YP, 180 - s.bodyRot);
        pose.scale(-1F, -1F, 1F);
        // Sways sideways by up to 0.22 blocks as 0.22 * sin(age * 0.18).
        pose.translate(
            Math.sin(s.ageInTicks * 0.18) * 0.22, -1.5, 0.1);
        // A funeral echo is raised by 1.1 and tipped 90 degrees about X.
        if (ghost == 2) {
          pose.translate(0, 1.1, 0);
          pose.rotateDegrees(com.mojang.math.Axis.XP, 90);
        }
        e.getSubmitNodeCollector()
            .submitModel(
                echo,
                s,
                pose,
                RenderTypes.entityTranslucent(SKIN),
                s.lightCoords,
                net.minecraft.client.renderer.entity.LivingEntityRenderer.getOverlayCoords(
                    s, 0),
                0x779ccbd2,
                null,
                0);
      } finally {
        pose.popPose();
      }
      // Whenever the echo is drawn, the vanilla body is hidden.
      if (ghost > 0) e.setCanceled(true);
    }
  }

  private static void hand(RenderHandEvent e) {
    // Hides the first-person hand while in serpent form.
    if (serpent()) e.setCanceled(true);
  }

  private static void hud(RenderGuiEvent.Post e) {
    var mc = Minecraft.getInstance();
    if (mc.player == null || mc.gui.screen() != null) return;
    var g = e.getGuiGraphics();
    var equipped = controlled();
    // The seal icon shows if either hand of the controlled entity holds an item with seal time
    // left.
    if (equipped != null
        && (UndyingSeal.remaining(equipped.getMainHandItem(), mc.level.getGameTime()) > 0
            || UndyingSeal.remaining(equipped.getOffhandItem(), mc.level.getGameTime()) > 0))
      g.blit(
          RenderPipelines.GUI_TEXTURED,
          Identifier.fromNamespaceAndPath("lotm", "textures/gui/undying_seal.png"),
          g.guiWidth() / 2 + 100,
          g.guiHeight() - 30,
          0,
          0,
          24,
          24,
          32,
          32,
          32,
          32);
    boolean funeral = FUNERAL.contains(mc.player.getUUID());
    // A funeral for the player darkens the whole screen.
    if (funeral) g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xa023272c);
    if (!serpent() && !travel && aim.isEmpty() && !funeral) return;
    // Banner text priority: funeral, then pending aim, then serpent, then travel.
    String key =
        funeral
            ? "cycle_begin"
            : !aim.isEmpty()
                ? (aim.equals("domain") ? "domain_aim" : "travel_hold")
                : serpent() ? "serpent_controls" : "travel_controls";
    g.fill(8, 8, g.guiWidth() - 8, 48, 0xd00e1820);
    g.textWithWordWrap(
        mc.font, Component.translatable("lotm.undying." + key), 16, 15, g.guiWidth() - 32, 0xffe0eced);
    // Route progress and requirement come from the last travel status or open message, rounded to
    // whole numbers.
    if (travel && route.has("routeProgress"))
      g.text(
          mc.font,
          Component.translatable(
              "lotm.undying.route_progress",
              Math.round(route.get("routeProgress").getAsDouble()),
              Math.round(route.get("routeRequired").getAsDouble())),
          16,
          36,
          0xff9fcbd5,
          false);
  }

  private static void tooltip(ItemTooltipEvent e) {
    var mc = Minecraft.getInstance();
    if (mc.level == null) return;
    // Seal time is in ticks and is shown as seconds rounded up: 21 ticks gives (21 + 19) / 20 = 2.
    long left = UndyingSeal.remaining(e.getItemStack(), mc.level.getGameTime());
    if (left > 0)
      e.getToolTip()
          .add(
              Component.translatable("lotm.undying.seal_active", (left + 19) / 20)
                  .withStyle(ChatFormatting.AQUA));
  }

  private UndyingClient() {}
}
