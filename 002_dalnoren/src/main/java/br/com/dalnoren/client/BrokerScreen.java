/*
 * Displays a contract broker's board from JSON snapshots the server sends. receive either
 * refreshes an open BrokerScreen in place or opens a new one, and read turns each snapshot into
 * cards: the active contract first, then the offers. build lays out buttons for the selected card,
 * and each button sends an action string through BrokerNetwork, tagged with the entity id from the
 * last snapshot. The fields selected, scroll and confirmAbandon are reset by read and change.
 * contentHeight is measured while rendering and then limits how far mouseScrolled can scroll.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.world.broker.BrokerNetwork;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

public final class BrokerScreen extends Screen {
  /**
   * enabled comes from "canSubmit" for the active contract and from "available" for offers, and it
   * decides whether the main action button is clickable.
   */
  private record Card(String id, String title, String description, String coords, String reward,
      String progress, String status, String reason, boolean active, boolean enabled) {}

  private final List<Card> cards = new ArrayList<>();
  /**
   * The constructor calls read, which always overwrites brokerName, so this default never shows; a
   * snapshot without brokerName leaves it empty.
   */
  private String brokerName = "Corretor de Encomendas", message = "", money = "";
  /**
   * build sets left and panelWidth, and rendering reads them; rendering writes contentHeight, and
   * mouseScrolled reads it, so scrolling uses the size from the last frame.
   */
  private int entityId, left, panelWidth, selected, scroll, contentHeight;
  private boolean confirmAbandon;

  public BrokerScreen(String json) {
    super(L10n.component("Bolsa de Encomendas"));
    read(json);
  }

  /**
   * Gives "" when the key is missing or its value is an object, array or JSON null; numbers come
   * back in their string form.
   */
  private static String text(JsonObject object, String key) {
    return object.has(key) && object.get(key).isJsonPrimitive()
        ? object.get(key).getAsString()
        : "";
  }

  /**
   * Gives false when the key is missing or its value is not a primitive; a string primitive counts
   * as true only if it parses as "true".
   */
  private static boolean bool(JsonObject object, String key) {
    return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
  }

  /**
   * Unknown status codes are returned unchanged, so new server states still show as their raw
   * code.
   */
  private static String status(String value) {
    return switch (value) {
      case "ACTIVE" -> "Em andamento";
      case "COMPLETE" -> "Concluído — entregue ao corretor";
      case "FAILED" -> "Contrato falhou";
      case "WAITING" -> "Aguardando o início da vigília";
      case "PAYMENT_PENDING" -> "Pagamento pendente";
      case "PAID" -> "Pagamento registrado";
      default -> value;
    };
  }

  private void read(String raw) {
    JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
    // The id of the current card is saved before the list is cleared so the selection can survive
    // a refresh; the clamp keeps an out-of-range index from throwing.
    String old = cards.isEmpty()
        ? "" : cards.get(Math.clamp(selected, 0, cards.size() - 1)).id();
    // A missing entityId makes root.get return null and throws here; receive catches that, so a
    // bad snapshot is dropped.
    entityId = root.get("entityId").getAsInt();
    brokerName = text(root, "brokerName");
    message = text(root, "message");
    money = text(root, "money");
    cards.clear();
    // The active contract is added first, so it is always card 0 when present.
    if (root.has("active") && root.get("active").isJsonObject()) {
      add(root.getAsJsonObject("active"), true);
    }
    if (root.has("offers") && root.get("offers").isJsonArray()) {
      for (JsonElement element : root.getAsJsonArray("offers")) {
        if (element.isJsonObject()) {
          add(element.getAsJsonObject(), false);
        }
      }
    }
    // Example: the old selection "x" was index 2 and the new snapshot puts "x" at index 1, so
    // selected becomes 1; if "x" is gone, it falls back to 0.
    selected = 0;
    for (int i = 0; i < cards.size(); i++) {
      if (cards.get(i).id().equals(old)) {
        selected = i;
        break;
      }
    }
    // Every snapshot disarms a pending abandon confirmation and scrolls back to the top.
    scroll = 0;
    confirmAbandon = false;
  }

  private void add(JsonObject object, boolean active) {
    // Active cards get the fixed id "active" rather than a server id, which lets the selection
    // stay on the active contract across refreshes.
    cards.add(new Card(active ? "active" : text(object, "id"), text(object, "title"),
        text(object, "description"), text(object, "coords"), text(object, "reward"),
        text(object, "progress"), text(object, "status"), text(object, "reason"), active,
        bool(object, active ? "canSubmit" : "available")));
  }

  public static void receive(String json) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.player == null) {
      return;
    }
    try {
      // An open broker screen is updated in place and its widgets rebuilt, so the selection is
      // kept; any RuntimeException from a malformed snapshot is swallowed and leaves the screen as
      // it was.
      if (minecraft.gui.screen() instanceof BrokerScreen screen) {
        screen.read(json);
        screen.build();
      } else {
        LotmClient.resetMode();
        minecraft.gui.setScreen(new BrokerScreen(json));
      }
    } catch (RuntimeException ignored) {
    }
  }

  @Override
  protected void init() {
    // Screen calls init when the screen opens and on resize, so the layout is recomputed from the
    // new width and height.
    LotmClient.resetMode();
    build();
  }

  private void send(String action) {
    BrokerNetwork.request(entityId, action);
  }

  private void change(int delta) {
    // floorMod wraps in both directions: with 3 cards, selected 0 and delta -1 gives 2. The arrow
    // buttons exist only when there are cards, so the size is never zero here.
    selected = Math.floorMod(selected + delta, cards.size());
    scroll = 0;
    confirmAbandon = false;
    build();
  }

  private void build() {
    // build runs again after each read, change and arming click, so old widgets must be removed
    // first.
    clearWidgets();
    // Example: width 300 gives panelWidth 284 and left 8; width 200 is raised to the 240 minimum,
    // which gives left -20.
    panelWidth = Math.min(730, Math.max(240, width - 16));
    left = (width - panelWidth) / 2;
    int halfAction = Math.min(150, (panelWidth - 32) / 2);
    addRenderableWidget(new OccultButton("Loja", left + 12, 51, halfAction, 20, () -> {
      send("trade");
      minecraft.gui.setScreen(null);
    }));
    addRenderableWidget(new OccultButton("Atualizar", left + panelWidth - 12 - halfAction, 51,
        halfAction, 20, () -> send("refresh")));
    if (!cards.isEmpty()) {
      // Clamping before the lookup keeps the index valid even if the list shrank.
      selected = Math.clamp(selected, 0, cards.size() - 1);
      Card card = cards.get(selected);
      OccultButton previous = addRenderableWidget(
          new OccultButton("<", left + 12, 78, 22, 20, () -> change(-1)));
      previous.active = cards.size() > 1;
      OccultButton next = addRenderableWidget(
          new OccultButton(">", left + panelWidth - 34, 78, 22, 20, () -> change(1)));
      next.active = cards.size() > 1;
      // With panelWidth 284 this is 160; at the 240 minimum it is 144.
      int actionWidth = Math.min(160, panelWidth - 96);
      OccultButton accept = addRenderableWidget(new OccultButton(
          card.active ? "Entregar / receber" : "Aceitar contrato", left + 12, height - 33,
          actionWidth, 20, () -> send(card.active ? "submit" : "accept:" + card.id)));
      accept.active = card.enabled;
      if (card.active) {
        // First click arms the confirmation, the second one sends the abandon request.
        OccultButton abandon = addRenderableWidget(new OccultButton(
            confirmAbandon ? "Confirmar abandono" : "Abandonar", left + 12, height - 57,
            actionWidth, 20, () -> {
              // confirmAbandon stays set after sending until the next snapshot or card change
              // resets it.
              if (confirmAbandon) {
                send("abandon");
              } else {
                confirmAbandon = true;
                build();
              }
            }));
        abandon.setTooltip(Tooltip.create(L10n.component(
            "Abandonar encerra esta oportunidade; não concede recompensa. Clique duas vezes para confirmar.")));
      }
    }
    addRenderableWidget(
        new OccultButton("Sair", left + panelWidth - 72, height - 33, 60, 20, this::onClose));
  }

  private int line(GuiGraphicsExtractor graphics, String value, int y, int color) {
    // Blank text takes no space; otherwise each wrapped line advances y by 12, and the paragraph
    // ends with an extra 8-pixel gap.
    if (value.isBlank()) {
      return y;
    }
    for (FormattedCharSequence sequence : font.split(L10n.component(value), panelWidth - 48)) {
      graphics.text(font, sequence, left + 24, y, color);
      y += 12;
    }
    return y + 8;
  }

  @Override
  public void extractRenderState(
      GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    graphics.fill(0, 0, width, height, 0xE808101A);
    GrimoireSkin.panel(graphics, left, 7, panelWidth, height - 14);
    graphics.text(font, L10n.string("BOLSA DE ENCOMENDAS"), left + 14, 18, 0xFFD3B47C);
    String detail = brokerName + (money.isBlank() ? "" : " · " + money);
    graphics.text(
        font, font.plainSubstrByWidth(L10n.string(detail), panelWidth - 28), left + 14, 34,
        0xFFB7B8AE);
    if (!cards.isEmpty()) {
      // selected is always in range here, because both read and build keep it inside the list.
      Card card = cards.get(selected);
      String count = (selected + 1) + " / " + cards.size() + " · "
          + (card.active ? "CONTRATO ATIVO" : "OPORTUNIDADE");
      graphics.centeredText(font, L10n.string(count), width / 2, 84, 0xFF9ED8CD);
      GrimoireSkin.well(graphics, left + 12, 104, panelWidth - 24, height - 171);
      // The scissor clips the scrolled text to the well, so lines moved above or below it by
      // scroll are hidden.
      graphics.enableScissor(left + 14, 108, left + panelWidth - 14, height - 71);
      int y = 112 - scroll;
      y = line(graphics, card.title, y, 0xFFD3B47C);
      if (!message.isBlank()) {
        y = line(graphics, message, y, 0xFF9ED8CD);
      }
      y = line(graphics, card.description, y, 0xFFF0E5CF);
      if (!card.coords.isBlank()) {
        y = line(graphics, "DESTINO · " + card.coords, y, 0xFF9ED8CD);
      }
      if (!card.progress.isBlank()) {
        y = line(graphics, "PROGRESSO · " + card.progress, y, 0xFFF0E5CF);
      }
      if (!card.status.isBlank()) {
        y = line(graphics, status(card.status), y, 0xFFB7B8AE);
      }
      if (!card.reward.isBlank()) {
        y = line(graphics, "PAGAMENTO · " + card.reward, y, 0xFFD3B47C);
      }
      y = line(graphics, card.reason, y, 0xFFE0A592);
      y = line(graphics,
          "/lotm contracts consulta seu objetivo durante a viagem. 1 soli = 64 pennies. As compras da loja mudam a cada 2 dias do mundo.",
          y, 0xFFB7B8AE);
      // Adding scroll back removes the scroll offset: with scroll 30 and a final y of 400,
      // contentHeight is 318.
      contentHeight = y - 112 + scroll;
      graphics.disableScissor();
      // height - 187 is the usable height of the well; the hint appears only when the text is
      // taller than that.
      if (contentHeight > height - 187) {
        graphics.text(
            font, L10n.string("Role para ler"), left + panelWidth - 91, height - 64, 0xFFB7B8AE);
      }
    } else {
      graphics.textWithWordWrap(
          font, L10n.component(message.isBlank()
              ? "Nenhum contrato disponível. Atualize o quadro perto do corretor." : message),
          left + 22, 111, panelWidth - 44, 0xFFF0E5CF);
    }
    // Widgets are drawn after the panel, so the buttons sit on top of it.
    super.extractRenderState(graphics, mouseX, mouseY, delta);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // Only wheel movement over the text well scrolls; 25 pixels per notch, and wheel-up lowers
    // scroll. Example: height 400 leaves 213 visible, so contentHeight 318 caps scroll at 105.
    if (mouseY >= 104 && mouseY < height - 67) {
      scroll = Math.clamp(scroll + (int) (-scrollY * 25), 0, Math.max(0, contentHeight - (height - 187)));
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public boolean isPauseScreen() {
    // The game keeps running while the board is open.
    return false;
  }

  @Override
  public void onClose() {
    // The client mode is reset on close, matching the reset done when the screen opens.
    LotmClient.resetMode();
    minecraft.gui.setScreen(null);
  }
}
