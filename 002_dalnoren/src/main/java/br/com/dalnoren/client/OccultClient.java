/*
 * Holds the latest JSON snapshot pushed from the server and turns it into client-side effects: HUD
 * bars and status text, a screen tint, entity outlines and glowing copies of blocks. receive
 * replaces the shared snapshot, carrying over a few list keys the new message omits, and stamps
 * the game time; the accessors, outlines() and the HUD read it back and measure staleness against
 * that stamp. tick resets all state when the level or player object changes, refreshes outlines
 * every fourth tick, and sends movement input while the "possessing" flag is set. register must
 * run at setup to hook all of this up.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.occult.Divination;
import br.com.dalnoren.occult.OccultNetwork;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class OccultClient {
  /**
   * Snapshot from the last accepted message. receive replaces it whole, and tick swaps in an empty
   * object on a world or player change.
   */
  private static JsonObject data = new JsonObject();
  /**
   * Last seen level and player. tick compares them by reference to detect a change.
   */
  private static Object world;
  private static Object player;
  /**
   * Tick counter since the last reset; only its value modulo 4 is used.
   */
  private static int ticks;
  // Client-only ghost displays use ids far below those the server hands out.
  private static int nextGhost = -1_900_000_000;
  /**
   * Game time at which data was last replaced, or 0 after a reset; every age check subtracts this
   * from the current game time.
   */
  private static long received;
  /**
   * Glowing state each outlined entity had before it was forced on, so it can be restored. Its key
   * set is exactly the entities currently forced to glow.
   */
  private static final Map<UUID, Boolean> originalGlow = new HashMap<>();
  /**
   * Client-side block displays keyed by packed BlockPos. They are owned here and discarded once no
   * longer wanted.
   */
  private static final Map<Long, Display.BlockDisplay> ghosts = new HashMap<>();
  /**
   * UUIDs whose outline colour the render modifier overrides; rebuilt at the end of every
   * outlines() pass.
   */
  private static final Set<UUID> highlighted = new HashSet<>();

  public static JsonObject data() {
    return data;
  }

  /**
   * Overwrites sanity only when the snapshot already carries it, so a local debit never adds the
   * key that recent() depends on.
   */
  static void sanityDebit(float remaining) {
    if (data.has("sanity")) {
      data.addProperty("sanity", remaining);
    }
  }

  /**
   * With no level this returns Long.MAX_VALUE, so callers treat the snapshot as infinitely old. It
   * clamps at 0 if game time is behind the stamp.
   */
  public static long elapsed() {
    var mc = Minecraft.getInstance();
    return mc.level == null ? Long.MAX_VALUE : Math.max(0L, mc.level.getGameTime() - received);
  }

  /**
   * True for 60 ticks after a snapshot that contains sanity. For example, received at 1000 means
   * true through game time 1060.
   */
  public static boolean recent() {
    var mc = Minecraft.getInstance();
    return mc.level != null
        && data.has("sanity")
        && mc.level.getGameTime() - received <= 60L;
  }

  /**
   * Missing keys and object or array values read as false.
   */
  public static boolean flag(String name) {
    return data.has(name)
        && data.get(name).isJsonPrimitive()
        && data.get(name).getAsBoolean();
  }

  /**
   * Any conversion failure, such as an object or a non-numeric string, yields the fallback instead
   * of throwing.
   */
  public static double number(String name, double fallback) {
    try {
      return data.has(name) ? data.get(name).getAsDouble() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  /**
   * Returns an empty string when the key is missing or not a primitive.
   */
  public static String text(String name) {
    return data.has(name) && data.get(name).isJsonPrimitive()
        ? data.get(name).getAsString()
        : "";
  }

  /**
   * Registers mod-bus setup for the presentations that have it and installs receive as the
   * OccultNetwork message handler. It then adds the game-bus listeners: this class's tick, tint
   * and HUD handlers, followed by each presentation's HUD handler.
   */
  public static void register(IEventBus modBus) {
    StagePresentation.register(modBus);
    MentalPresentation.register(modBus);
    CovertPresentation.register(modBus);
    OccultNetwork.receiver(OccultClient::receive);
    modBus.addListener(OccultClient::modifiers);
    NeoForge.EVENT_BUS.addListener(OccultClient::tick);
    NeoForge.EVENT_BUS.addListener(OccultClient::tint);
    NeoForge.EVENT_BUS.addListener(OccultClient::hud);
    NeoForge.EVENT_BUS.addListener(PerceptionPresentation::hud);
    NeoForge.EVENT_BUS.addListener(MartialPresentation::hud);
    NeoForge.EVENT_BUS.addListener(HuntPresentation::hud);
    NeoForge.EVENT_BUS.addListener(ArcanePresentation::hud);
    NeoForge.EVENT_BUS.addListener(BehaviorPresentation::hud);
    NeoForge.EVENT_BUS.addListener(HostedSpiritPresentation::hud);
    NeoForge.EVENT_BUS.addListener(NightmarePresentation::hud);
    NeoForge.EVENT_BUS.addListener(MentalPresentation::hud);
    NeoForge.EVENT_BUS.addListener(WitchPresentation::hud);
    NeoForge.EVENT_BUS.addListener(CovertPresentation::hud);
    NeoForge.EVENT_BUS.addListener(SeaPresentation::hud);
    NeoForge.EVENT_BUS.addListener(DawnPresentation::hud);
    NeoForge.EVENT_BUS.addListener(PyrePresentation::hud);
    NeoForge.EVENT_BUS.addListener(SolarPresentation::hud);
    NeoForge.EVENT_BUS.addListener(StagePresentation::hud);
    NeoForge.EVENT_BUS.addListener(StellarPresentation::hud);
    NeoForge.EVENT_BUS.addListener(StellarPresentation::tick);
  }

  /**
   * Applies to every entity renderer matching this generic type. Highlighted entities get gold
   * when solarEyes is set and light blue otherwise; other entities keep their own outline colour.
   */
  private static void modifiers(RegisterRenderStateModifiersEvent event) {
    event.registerEntityModifier(
        new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {},
        (entity, state) -> {
          if (highlighted.contains(entity.getUUID())) {
            state.outlineColor = flag("solarEyes") ? 0xFFF0C46E : 0xFF79CFFF;
          }
        });
  }

  /**
   * Ignored outside a world. Unparseable JSON or a non-object throws inside the try and is
   * swallowed, so the previous snapshot stays.
   */
  private static void receive(String json) {
    var mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null) {
      return;
    }
    try {
      var incoming = JsonParser.parseString(json).getAsJsonObject();
      // Messages with more than 96 top-level keys are dropped whole.
      if (incoming.size() > 96) {
        return;
      }
      // A message that omits one of these lists keeps the earlier list rather than clearing it.
      for (var key : List.of(
          "mobs",
          "players",
          "ores",
          "ingredients",
          "exchangeMaterials",
          "characteristic")) {
        if (!incoming.has(key) && data.has(key)) {
          incoming.add(key, data.get(key));
        }
      }
      data = incoming;
      // The stamp is set before outlines() runs, so the new lists are evaluated at age 0.
      received = mc.level.getGameTime();
      // An "open" message opens a new menu screen with the current screen as its parent. Otherwise
      // an already open OccultScreen is told to refresh.
      if (flag("open")) {
        LotmClient.resetMode();
        mc.gui.setScreen(new OccultScreen(text("menu"), mc.gui.screen()));
      } else if (mc.gui.screen() instanceof OccultScreen screen) {
        screen.updated();
      }
      // Outlines are rebuilt at once rather than waiting for the next fourth tick.
      outlines();
    } catch (RuntimeException ignored) {
    }
  }

  private static void tick(ClientTickEvent.Pre event) {
    var mc = Minecraft.getInstance();
    // This runs before the null checks, so leaving a world also restores glow, removes ghost
    // blocks and empties the snapshot.
    if (world != mc.level || player != mc.player) {
      WhisperListeningClient.clear();
      clearOutlines();
      data = new JsonObject();
      world = mc.level;
      player = mc.player;
      received = 0L;
      ticks = 0;
    }
    // Short-circuiting means ticks only advances while in a world, so the work below runs every
    // fourth in-world tick.
    if (mc.level == null || mc.player == null || ++ticks % 4 != 0) {
      return;
    }
    outlines();
    WhisperListeningClient.update(data, mc.level.getGameTime() - received);
    // Movement is sent only while possessing and with no screen open.
    if (!flag("possessing") || mc.gui.screen() != null) {
      return;
    }
    // Each axis is +1, -1, or 0 when both or neither key is held. For example, W and A held, no
    // jump and yaw 91.6 send "drive:1,1,0,92".
    int forward =
        (mc.options.keyUp.isDown() ? 1 : 0)
            - (mc.options.keyDown.isDown() ? 1 : 0);
    int strafe =
        (mc.options.keyLeft.isDown() ? 1 : 0)
            - (mc.options.keyRight.isDown() ? 1 : 0);
    float yaw = mc.gameRenderer.mainCamera().yaw();
    LotmNetwork.sendAction(
        "occult",
        "drive:"
            + forward
            + ","
            + strafe
            + ","
            + (mc.options.keyJump.isDown() ? 1 : 0)
            + ","
            + Math.round(yaw),
        0);
  }

  /**
   * Collects the wanted UUIDs and block positions from the snapshot, then diffs them against
   * current state. Glow, secret and nightmare entries count only for 40 ticks after receipt. An
   * entity looked up by network id must also match the sent UUID, so a different entity that
   * reuses the id is not tagged.
   */
  private static void outlines() {
    var mc = Minecraft.getInstance();
    if (mc.level == null || mc.player == null) {
      return;
    }
    var want = new HashSet<UUID>();
    var blocks = new HashSet<Long>();
    long age = mc.level.getGameTime() - received;
    if (age <= 40L && data.has("secretGlows")) {
      for (var value : data.getAsJsonArray("secretGlows")) {
        var body = value.getAsJsonObject();
        var entity = mc.level.getEntity(body.get("entity").getAsInt());
        if (entity != null
            && entity.getUUID().toString().equals(body.get("uuid").getAsString())) {
          want.add(entity.getUUID());
        }
      }
    }
    if (age <= 40L && data.has("secretBlocks")) {
      for (var value : data.getAsJsonArray("secretBlocks")) {
        var body = value.getAsJsonObject();
        blockGhost(
            new BlockPos(
                body.get("x").getAsInt(),
                body.get("y").getAsInt(),
                body.get("z").getAsInt()),
            blocks,
            want);
      }
    }
    if (age <= 40L && data.has("auraGlows")) {
      for (var value : data.getAsJsonArray("auraGlows")) {
        var body = value.getAsJsonObject();
        var entity = mc.level.getEntity(body.get("entity").getAsInt());
        if (entity != null
            && entity.getUUID().toString().equals(body.get("uuid").getAsString())) {
          want.add(entity.getUUID());
        }
      }
    }
    if (age <= 40L && data.has("spiritGlows")) {
      for (var value : data.getAsJsonArray("spiritGlows")) {
        var body = value.getAsJsonObject();
        var entity = mc.level.getEntity(body.get("entity").getAsInt());
        if (entity != null
            && entity.getUUID().toString().equals(body.get("uuid").getAsString())) {
          want.add(entity.getUUID());
        }
      }
    }
    if (age <= 40L && data.has("spiritBlocks")) {
      for (var value : data.getAsJsonArray("spiritBlocks")) {
        var body = value.getAsJsonObject();
        blockGhost(
            new BlockPos(
                body.get("x").getAsInt(),
                body.get("y").getAsInt(),
                body.get("z").getAsInt()),
            blocks,
            want);
      }
    }
    // The guide lasts its own "ticks" span and applies only in the named dimension. An entity
    // target takes precedence over a block target.
    if (data.has("guide")) {
      var guide = data.getAsJsonObject("guide");
      if (age < guide.get("ticks").getAsLong()
          && guide.get("dimension")
              .getAsString()
              .equals(mc.level.dimension().identifier().toString())) {
        if (guide.has("entity")) {
          var target = mc.level.getEntity(guide.get("entity").getAsInt());
          if (target != null
              && target.getUUID().toString().equals(guide.get("uuid").getAsString())) {
            want.add(target.getUUID());
          }
        } else if (guide.get("block").getAsBoolean()) {
          blockGhost(
              new BlockPos(
                  guide.get("x").getAsInt(),
                  guide.get("y").getAsInt(),
                  guide.get("z").getAsInt()),
              blocks,
              want);
        }
      }
    }
    // Honoured only while the age is within both 40 ticks and the nightmare's own dreamTicks.
    if (age <= 40L && data.has("nightmare")) {
      var dream = data.getAsJsonObject("nightmare");
      if (dream.has("anchor")
          && dream.has("dreamTicks")
          && age < dream.get("dreamTicks").getAsLong()) {
        var anchor = mc.level.getEntity(dream.get("anchor").getAsInt());
        if (anchor != null
            && anchor.getUUID().toString().equals(dream.get("anchorUuid").getAsString())) {
          want.add(anchor.getUUID());
        }
      }
    }
    // Iterates over a copy because entries are removed inside the loop. A restored entity stays
    // glowing if it glowed before or currently has the Glowing effect.
    for (var entry : new ArrayList<>(originalGlow.entrySet())) {
      if (!want.contains(entry.getKey())) {
        var entity = find(entry.getKey());
        if (entity != null) {
          entity.setGlowingTag(
              entry.getValue()
                  || entity instanceof LivingEntity living
                      && living.hasEffect(MobEffects.GLOWING));
        }
        originalGlow.remove(entry.getKey());
      }
    }
    // putIfAbsent keeps the first recorded state, so later passes never record the forced glow as
    // the original.
    for (var id : want) {
      var entity = find(id);
      if (entity != null) {
        originalGlow.putIfAbsent(id, entity.isCurrentlyGlowing());
        entity.setGlowingTag(true);
      }
    }
    // Ghosts whose positions were not confirmed again this pass are discarded.
    for (var entry : new ArrayList<>(ghosts.entrySet())) {
      if (!blocks.contains(entry.getKey())) {
        entry.getValue().discard();
        ghosts.remove(entry.getKey());
      }
    }
    // The render modifier sees exactly this pass's wanted set, which includes ghost UUIDs.
    highlighted.clear();
    highlighted.addAll(want);
  }

  /**
   * Linear scan of the entities being rendered. Returns null with no level or no match.
   */
  private static Entity find(UUID id) {
    var level = Minecraft.getInstance().level;
    if (level == null) {
      return null;
    }
    for (var entity : level.entitiesForRendering()) {
      if (entity.getUUID().equals(id)) {
        return entity;
      }
    }
    return null;
  }

  /**
   * Skips unloaded chunks, air, and positions farther than 80 blocks, compared squared as 6400. An
   * existing ghost at the same packed position is reused. Its block state is captured only at
   * creation, so a later block change is not reflected.
   */
  private static void blockGhost(
      BlockPos pos, Set<Long> blocks, Set<UUID> want) {
    var mc = Minecraft.getInstance();
    if (!mc.level.hasChunkAt(pos)
        || mc.level.getBlockState(pos).isAir()
        || mc.player.distanceToSqr(pos.getX(), pos.getY(), pos.getZ()) > 80.0 * 80.0) {
      return;
    }
    blocks.add(pos.asLong());
    var ghost = ghosts.get(pos.asLong());
    if (ghost == null) {
      ghost = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, mc.level);
      var tag = new CompoundTag();
      tag.put("block_state", NbtUtils.writeBlockState(mc.level.getBlockState(pos)));
      tag.putFloat("width", 1.0F);
      tag.putFloat("height", 1.0F);
      tag.putFloat("view_range", 2.0F);
      ghost.load(
          TagValueInput.create(
              ProblemReporter.DISCARDING, mc.level.registryAccess(), tag));
      // Walks downward past any id already in use in the level before claiming one.
      while (mc.level.getEntity(nextGhost) != null) {
        nextGhost--;
      }
      ghost.setId(nextGhost--);
      ghost.snapTo(pos.getX(), pos.getY(), pos.getZ(), 0.0F, 0.0F);
      ghost.setGlowingTag(true);
      mc.level.addEntity(ghost);
      ghosts.put(pos.asLong(), ghost);
    }
    want.add(ghost.getUUID());
  }

  /**
   * Uses the same glow-restore rule as outlines(), then discards every ghost and empties all three
   * collections.
   */
  private static void clearOutlines() {
    for (var entry : originalGlow.entrySet()) {
      var entity = find(entry.getKey());
      if (entity != null) {
        entity.setGlowingTag(
            entry.getValue()
                || entity instanceof LivingEntity living
                    && living.hasEffect(MobEffects.GLOWING));
      }
    }
    originalGlow.clear();
    for (var ghost : ghosts.values()) {
      ghost.discard();
    }
    ghosts.clear();
    highlighted.clear();
  }

  /**
   * Fills the whole screen with a translucent tint while the spirit flag is set. The immersion
   * colour has a higher alpha.
   */
  private static void tint(RenderGuiEvent.Pre event) {
    var mc = Minecraft.getInstance();
    if (mc.player == null || mc.level == null || mc.gui.hud.isHidden()) {
      return;
    }
    if (flag("spirit")) {
      var gui = event.getGuiGraphics();
      gui.fill(
          0,
          0,
          gui.guiWidth(),
          gui.guiHeight(),
          flag("immersion") ? 0x58031457 : 0x30041560);
    }
  }

  private static Identifier texture(String name) {
    return Identifier.fromNamespaceAndPath(
        "lotm", "textures/gui/occult/" + name + ".png");
  }

  /**
   * Draws ten icons 8 px apart, each covering 10 points of a value from 0 to 100. For value 47,
   * icons 0 to 3 are full, icon 4 has a portion of 7 and gets a 5 px slice, and icons 5 to 9 stay
   * empty.
   */
  private static void bar(
      GuiGraphicsExtractor gui,
      String full,
      String empty,
      int x,
      int y,
      double value) {
    for (int i = 0; i < 10; i++) {
      int at = x + i * 8;
      gui.blit(
          RenderPipelines.GUI_TEXTURED,
          texture(empty),
          at,
          y,
          0.0F,
          0.0F,
          9,
          9,
          9,
          9,
          9,
          9);
      double portion = value - i * 10;
      // The threshold just under 10 absorbs floating-point error, so values like 29.99999999 still
      // fill the icon.
      if (portion >= 9.9999999) {
        gui.blit(
            RenderPipelines.GUI_TEXTURED,
            texture(full),
            at,
            y,
            0.0F,
            0.0F,
            9,
            9,
            9,
            9,
            9,
            9);
      } else if (portion > 0.0) {
        // Partial icons show a 5 px slice at half or more and a 3 px slice below that.
        int width = portion >= 5.0 ? 5 : 3;
        gui.blit(
            RenderPipelines.GUI_TEXTURED,
            texture(full),
            at,
            y,
            0.0F,
            0.0F,
            width,
            9,
            width,
            9,
            9,
            9);
      }
    }
  }

  /**
   * Draws nothing when the HUD is hidden or turned off in LotmClient.
   */
  private static void hud(RenderGuiEvent.Post event) {
    var mc = Minecraft.getInstance();
    if (mc.player == null
        || mc.level == null
        || mc.gui.hud.isHidden()
        || !LotmClient.hudEnabled()) {
      return;
    }
    var gui = event.getGuiGraphics();
    int width = gui.guiWidth();
    int height = gui.guiHeight();
    int y =
        AbilityHud.occultY(height, mc.gui.hud.leftHeight, mc.gui.hud.rightHeight);
    // The sanity bar sits left of centre and reads as full when the key is missing.
    bar(gui, "brain_full", "brain_empty", width / 2 - 91, y, number("sanity", 100.0));
    // Spirituality is scaled to a percent, with the maximum clamped to at least 1. For example, 30
    // of 60 draws as 50.
    bar(
        gui,
        "spirit_full",
        "spirit_empty",
        width / 2 + 10,
        y,
        100.0
            * number("spirituality", 0.0)
            / Math.max(1.0, number("maxSpirituality", 100.0)));
    // Only one status line shows, checked in this order; the first flag that matches wins.
    if (flag("uncontrolled")) {
      gui.centeredText(
          mc.font,
          Component.translatable("lotm.occult.lost_hud"),
          width / 2,
          24,
          0xFFFF786F);
    } else if (flag("hosted")) {
      gui.centeredText(
          mc.font, Component.translatable("lotm.occult.hosted"), width / 2, 24, 0xFFFF9E8D);
    } else if (flag("inSoul")) {
      gui.centeredText(
          mc.font,
          Component.translatable(
              flag("possessing") ? "lotm.occult.possession_hud" : "lotm.occult.inspection_hud"),
          width / 2,
          24,
          0xFFAACFFF);
    } else if (flag("reading")) {
      gui.centeredText(
          mc.font,
          Component.translatable(
              "lotm.occult.reading_hud",
              Math.round(number("readingProgress", 0.0) * 100.0)),
          width / 2,
          24,
          0xFFD4C5FF);
    } else if (data.has("guide")) {
      var guide = data.getAsJsonObject("guide");
      long age = mc.level.getGameTime() - received;
      if (age < guide.get("ticks").getAsLong()
          && guide.get("dimension")
              .getAsString()
              .equals(mc.level.dimension().identifier().toString())) {
        var at =
            new BlockPos(
                guide.get("x").getAsInt(),
                guide.get("y").getAsInt(),
                guide.get("z").getAsInt());
        // Shows the rounded block distance, the direction, and the whole seconds left. For
        // example, ticks 600 at age 130 gives 470 / 20 = 23.
        gui.centeredText(
            mc.font,
            Component.translatable(
                "lotm.divination.marker",
                Math.round(Math.sqrt(mc.player.blockPosition().distSqr(at))),
                Divination.direction(mc.player.blockPosition(), at),
                Math.max(0L, (guide.get("ticks").getAsLong() - age) / 20L)),
            width / 2,
            24,
            0xFFAACFFF);
      }
    }
    // The warning sits 12 px above the bars at sanity 25 or lower and is suppressed while
    // uncontrolled.
    if (number("sanity", 100.0) <= 25.0 && !flag("uncontrolled")) {
      gui.centeredText(
          mc.font,
          Component.translatable("lotm.occult.sanity_warning"),
          width / 2,
          y - 12,
          0xFFFF9E8D);
    }
  }

  /**
   * Static members only; no instances.
   */
  private OccultClient() {}
}
