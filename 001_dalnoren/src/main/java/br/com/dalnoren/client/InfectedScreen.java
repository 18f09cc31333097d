/*
 * Shows a client screen for a set of bodies, read from a JSON snapshot that InfectedClient.data()
 * supplies, as either a paged roster or a detail view of one body. Every navigation step changes a
 * screen field and calls build(), which clears all widgets and recreates them from the current
 * snapshot. extractRenderState draws the text around those widgets each frame from the same
 * snapshot, using matching offsets. When the snapshot's "bizarro" flag is set, the detail view has
 * four tabs (orders, powers, worms, interchange); otherwise it offers only assume and release.
 * Actions reach the server through InfectedClient.command or aimCommand, and refresh() rebuilds
 * after new data arrives.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Grimoire-framed Bizarro theatre with a plain fallback and a body profile route. */
public final class InfectedScreen extends Screen {
  /** Control order keys, in menu order. */
  private static final List<String> ORDERS =
      List.of("follow", "attack", "defend", "surround", "retreat", "formation");
  /**
   * Horizontal origin and width of the centred panel, recomputed on every build.
   */
  private int left;
  private int panel;
  /**
   * Roster page index; detailPage pages the list of the current detail tab. Builders clamp both,
   * so arrow and scroll handlers may push them out of range.
   */
  private int page;
  private int detailPage;
  /**
   * Zero-based group index 0..3, shown to the user as 1..4. It is copied from a row when the row
   * is opened and cycled by the group button.
   */
  private int group;
  /**
   * Detail tab index 0..3, used only when the theatre flag is set.
   */
  private int tab;
  /** Empty shows the roster; otherwise the id of the body shown in detail. */
  private String selected = "";
  /**
   * Id of the body whose release button was pressed once. command() and every navigation clear it,
   * so an armed confirmation never carries over to another view.
   */
  private String releaseConfirmation = "";
  /**
   * Mode toggle on the interchange tab. Swap and emergency send it as flag 1 or 0.
   */
  private boolean objects;

  /**
   * Uses the running client and its font.
   */
  public InfectedScreen() {
    this(Minecraft.getInstance(), Minecraft.getInstance().font);
  }

  /**
   * Lets a caller supply the client and font directly.
   */
  InfectedScreen(Minecraft client, Font font) {
    super(client, font, tr("title"));
  }

  private static Component tr(String key, Object... args) {
    return Component.translatable("lotm.infected." + key, args);
  }

  /** Translation under the Bizarro key namespace. */
  private static Component bt(String key, Object... args) {
    return Component.translatable("lotm.bizarro." + key, args);
  }

  /**
   * Missing keys and JSON nulls yield the fallback.
   */
  private static String text(JsonObject row, String key, String fallback) {
    return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : fallback;
  }

  private static double number(JsonObject row, String key, double fallback) {
    return row.has(key) && row.get(key).isJsonPrimitive() ? row.get(key).getAsDouble() : fallback;
  }

  /**
   * Missing keys and non-primitive values read as false.
   */
  private static boolean flag(JsonObject row, String key) {
    return row.has(key) && row.get(key).isJsonPrimitive() && row.get(key).getAsBoolean();
  }

  /** Missing optional arrays intentionally behave exactly like empty payload collections. */
  private static JsonArray array(JsonObject row, String key) {
    return row.has(key) && row.get(key).isJsonArray() ? row.getAsJsonArray(key) : new JsonArray();
  }

  /**
   * Fetched again on every call, so each build and frame sees the latest snapshot.
   */
  private JsonObject data() {
    return InfectedClient.data();
  }

  private JsonArray rows() {
    return array(data(), "bodies");
  }

  private boolean theatre() {
    return flag(data(), "bizarro");
  }

  /**
   * Linear scan for the row whose id equals selected. Returns null when no row matches.
   */
  private JsonObject body() {
    for (JsonElement element : rows()) {
      JsonObject row = element.getAsJsonObject();
      if (text(row, "id", "").equals(selected)) return row;
    }
    return null;
  }

  /** Rebuilds widgets from the latest server data, keeping selection and page. */
  public void refresh() {
    build();
  }

  @Override
  protected void init() {
    // init runs on first open and again on resize. The server's "selected" id is adopted only
    // while nothing is chosen, so resizing keeps the current body.
    if (selected.isEmpty()) selected = text(data(), "selected", "");
    build();
  }

  private void button(Component label, int x, int y, int w, Runnable run, boolean enabled) {
    button(label, label, x, y, w, run, enabled);
  }

  /**
   * The label is cut to w - 10 pixels (at least 1) so it fits inside the button. The full text
   * stays readable through the tooltip hint.
   */
  private void button(Component label, Component hint, int x, int y, int w, Runnable run, boolean enabled) {
    MutableComponent shortLabel =
        Component.literal(font.plainSubstrByWidth(label.getString(), Math.max(1, w - 10)));
    Button b =
        addRenderableWidget(Button.builder(shortLabel, k -> run.run()).bounds(x, y, w, 20).build());
    b.active = enabled;
    b.setTooltip(Tooltip.create(hint));
  }

  /** Clears any pending release confirmation before sending the command. */
  private void command(String action, String argument, int flags) {
    releaseConfirmation = "";
    InfectedClient.command(action, argument, flags);
  }

  /**
   * Number of 64-pixel roster slots between header and footer, at least 1; for example, height 240
   * gives 134 / 64 = 2.
   */
  private int perRoster() {
    return Math.max(1, (height - 106) / 64);
  }

  /**
   * Number of 48-pixel detail rows, at least 1; for example, height 240 gives 54 / 48 = 1.
   */
  private int perDetail() {
    return Math.max(1, (height - 186) / 48);
  }

  /** Previous/next page controls for the roster or the detail lists. */
  private void pageButtons(int count, int per, boolean detail) {
    int current = detail ? detailPage : page;
    // Ceiling division: 7 items at 3 per page give 3 pages. An empty list still counts as 1 page,
    // so both arrows are disabled.
    int total = Math.max(1, (count + per - 1) / per);
    int y = height - 34;
    // The index is changed without bounds here. The arrow's enabled state and the clamp in the
    // list builder keep it valid.
    button(Component.literal("<"), left + 12, y, 24, () -> {
      if (detail) detailPage--;
      else page--;
      build();
    }, current > 0);
    button(Component.literal(">"), left + 40, y, 24, () -> {
      if (detail) detailPage++;
      else page++;
      build();
    }, current + 1 < total);
  }

  private void build() {
    clearWidgets();
    // Panel width is the screen width minus 16, held between 260 and 620, then centred.
    panel = Math.min(620, Math.max(260, width - 16));
    left = (width - panel) / 2;
    JsonObject body = body();
    // A selected id that is no longer in the snapshot falls back to the roster.
    if (body == null) selected = "";
    if (selected.isEmpty()) buildRoster();
    else buildDetail(body);
    if (!selected.isEmpty()) {
      button(BodyProfileScreen.tr("profile"), left + panel - 144, 14, 130,
          () -> minecraft.gui.setScreen(new BodyProfileScreen(selected)), true);
    }
    int y = height - 34;
    // While InfectedClient.active() is true, the button also sends "exit" before closing.
    button(tr(InfectedClient.active() ? "return" : "close"), left + panel - 110, y, 98, () -> {
      if (InfectedClient.active()) command("exit", "", 0);
      onClose();
    }, true);
    if (!selected.isEmpty()) {
      // Width min(105, panel - 204) keeps the button between the paging arrows and the close
      // button; at panel 260 it is 56.
      button(bt("roster"), left + 74, y, Math.min(105, panel - 204), () -> {
        selected = "";
        detailPage = 0;
        releaseConfirmation = "";
        build();
      }, true);
    } else button(bt("refresh"), left + 74, y, Math.min(105, panel - 204),
        () -> command("list", "", 0), true);
  }

  private void buildRoster() {
    JsonArray entries = rows();
    int per = perRoster();
    // Clamps to the last page; for example, 10 entries at 3 per page allow pages 0..3, and an
    // empty list allows only 0.
    page = Math.clamp(page, 0, Math.max(0, (entries.size() - 1) / per));
    for (int i = page * per; i < Math.min(entries.size(), (page + 1) * per); i++) {
      JsonObject row = entries.get(i).getAsJsonObject();
      // Each 64-pixel slot holds the name button at its top and three text lines drawn from y + 23
      // by extractRenderState.
      int y = 62 + (i - page * per) * 64;
      String uuid = text(row, "id", "");
      // The id is captured before the lambda so the click opens this row. Its group is copied so
      // the orders tab starts on the body's own group.
      button(Component.literal(text(row, "name", "?")), bodyDetails(row), left + 12, y, panel - 24, () -> {
        selected = uuid;
        group = (int) number(row, "group", 0);
        tab = 0;
        detailPage = 0;
        releaseConfirmation = "";
        build();
      }, true);
    }
    pageButtons(entries.size(), per, false);
  }

  private void buildDetail(JsonObject row) {
    boolean available = flag(row, "available");
    int tabsY = 101;
    int w = (panel - 30) / 4;
    // Without the theatre flag, there are no tabs: only assume and a release button, side by side.
    if (!theatre()) {
      button(tr("assume"), left + 12, 124, (panel - 30) / 2, () -> command("select", selected, 0),
          available);
      releaseButton(left + 18 + (panel - 30) / 2, 124, (panel - 30) / 2);
      return;
    }
    for (int i = 0; i < 4; i++) {
      int choice = i;
      String key = List.of("orders", "powers", "worms", "interchange").get(i);
      button(bt(key), left + 12 + i * (w + 2), tabsY, w, () -> {
        tab = choice;
        detailPage = 0;
        releaseConfirmation = "";
        // The button of the current tab is disabled to mark it as selected.
        build();
      }, tab != i);
    }
    switch (tab) {
      case 0 -> buildOrders(row);
      case 1 -> buildPowers(row);
      case 2 -> buildWorms(row);
      case 3 -> buildInterchange(row);
      default -> throw new IllegalStateException();
    }
  }

  /** Group, assignment, and six paged orders; attack and surround continue as crosshair targeting. */
  private void buildOrders(JsonObject row) {
    int half = (panel - 30) / 2;
    // Cycles 0→1→2→3→0; only the local index changes until assign is pressed.
    button(bt("menu.group", group + 1), bt("group_hint"), left + 12, 128, half, () -> {
      group = (group + 1) % 4;
      build();
    }, true);
    // Disabled for the row flagged as the player's own body.
    button(bt("assign"), bt("assign_hint", group + 1), left + 18 + half, 128, half,
        () -> command("group", selected, group), !flag(row, "player"));
    // Two columns of 24-pixel rows, at least 2 per page; for example, height 240 gives 1 row × 2 =
    // 2, so the six orders span 3 pages.
    int per = Math.max(2, (height - 198) / 24 * 2);
    detailPage = Math.clamp(detailPage, 0, Math.max(0, (ORDERS.size() - 1) / per));
    for (int i = detailPage * per; i < Math.min(ORDERS.size(), (detailPage + 1) * per); i++) {
      String order = ORDERS.get(i);
      int at = i - detailPage * per;
      button(bt("order." + order), bt("order_hint." + order), left + 12 + (at % 2) * (half + 6),
          153 + (at / 2) * 24, half, () -> {
            // Attack and surround go through aimCommand so a target is chosen by crosshair. The
            // other orders are sent at once.
            if (order.equals("attack") || order.equals("surround")) InfectedClient.aimCommand("order", order, group);
            else command("order", order, group);
          }, true);
    }
    pageButtons(ORDERS.size(), per, true);
  }

  /** Powers listed on a body under "skills". */
  private JsonArray powers(JsonObject row) {
    return array(row, "skills");
  }

  /**
   * A power counts as granted if its id appears in the body's "grants" array, or if its entry
   * under "skills" carries a true "granted" flag.
   */
  private boolean granted(JsonObject body, String id) {
    for (JsonElement value : array(body, "grants"))
      if (value.isJsonPrimitive() && value.getAsString().equals(id)) return true;
    for (JsonElement value : powers(body)) {
      JsonObject skill = value.getAsJsonObject();
      if (text(skill, "id", "").equals(id) && flag(skill, "granted")) return true;
    }
    return false;
  }

  private Component powerName(JsonObject row) {
    return L10n.component(text(row, "name", text(row, "id", "?")));
  }

  /** Known powers get a dedicated help text; others fall back to their name. */
  private Component powerHelp(JsonObject row) {
    String id = text(row, "id", "");
    return List.of("air_cannon", "flame_jump", "illusion", "paper_substitute", "flame_manipulation")
        .contains(id) ? bt("power." + id + ".help") : powerName(row);
  }

  private Component powerCost(JsonObject row) {
    // The cooldown is divided by 20, the game's ticks per second, so 50 ticks show as 2.5.
    return bt("power_cost", format(number(row, "cost", 0)), format(number(row, "cooldown", 0) / 20.0));
  }

  /**
   * Whole values print without decimals (3.0 → "3"). Others print with one decimal in the root
   * locale (2.5 → "2.5"), so the decimal point never depends on the player's locale.
   */
  private static String format(double value) {
    return value == Math.rint(value) ? Long.toString((long) value)
        : String.format(Locale.ROOT, "%.1f", value);
  }

  private void buildPowers(JsonObject body) {
    JsonArray list = powers(body);
    int per = perDetail();
    detailPage = Math.clamp(detailPage, 0, Math.max(0, (list.size() - 1) / per));
    // Invoking is allowed only for an available body whose status is "active" or "remote".
    boolean active = flag(body, "available")
        && (List.of("active", "remote").contains(text(body, "status", "")));
    for (int i = detailPage * per; i < Math.min(list.size(), (detailPage + 1) * per); i++) {
      JsonObject row = list.get(i).getAsJsonObject();
      int y = 145 + (i - detailPage * per) * 48;
      String id = text(row, "id", "");
      button(bt("invoke"), powerName(row).copy().append("\n").append(powerHelp(row)).append("\n")
          .append(powerCost(row)).append("\n").append(bt(active ? "aim_hint" : "inactive_hint")),
          left + panel - 98, y, 86,
          () -> InfectedClient.aimCommand("invoke", selected + "|" + id, 0), active);
    }
    pageButtons(list.size(), per, true);
  }

  private void buildWorms(JsonObject body) {
    JsonArray list = array(data(), "grantable");
    int per = perDetail();
    detailPage = Math.clamp(detailPage, 0, Math.max(0, (list.size() - 1) / per));
    for (int i = detailPage * per; i < Math.min(list.size(), (detailPage + 1) * per); i++) {
      JsonObject row = list.get(i).getAsJsonObject();
      int y = 145 + (i - detailPage * per) * 48;
      String id = text(row, "id", "");
      boolean granted = granted(body, id);
      // A grant costs 1 worm when the entry gives no cost.
      int cost = (int) number(row, "worms", 1);
      button(bt(granted ? "recall" : "grant"), powerName(row).copy().append("\n").append(powerHelp(row))
          .append("\n").append(bt("grant_cost", cost)).append("\n").append(powerCost(row)),
          left + panel - 98, y, 86, () -> command(granted ? "recall" : "grant", selected + "|" + id, 0),
          !flag(body, "player") && flag(body, "available")
              && (granted || number(data(), "wormsAvailable", 0) >= cost));
    }
    pageButtons(list.size(), per, true);
  }

  /** Requires a second press for the selected UUID before sending the real release command. */
  private void releaseButton(int x, int y, int w) {
    // True when the previous press armed this same body, so the second press sends the command.
    boolean confirm = releaseConfirmation.equals(selected);
    button(bt(confirm ? "release_confirm" : "release"), bt("release_hint"), x, y, w, () -> {
      if (confirm) {
        command("release", selected, 0);
        // Clearing selected makes the following build show the roster.
        selected = "";
      } else releaseConfirmation = selected;
      build();
    }, true);
  }

  /** Paged interchange actions acting on the selected body. */
  private void buildInterchange(JsonObject row) {
    int half = (panel - 30) / 2;
    // Starts from 174 rather than 198 because this grid begins at y 131 instead of 153.
    int per = Math.max(2, (height - 174) / 24 * 2);
    int count = 6;
    detailPage = Math.clamp(detailPage, 0, Math.max(0, (count - 1) / per));
    for (int i = detailPage * per; i < Math.min(count, (detailPage + 1) * per); i++) {
      int at = i - detailPage * per;
      int x = left + 12 + (at % 2) * (half + 6);
      int y = 131 + (at / 2) * 24;
      boolean available = flag(row, "available");
      // A "swappable" key, when present, overrides the availability flag. The player's own body is
      // never swappable.
      boolean swappable = !flag(row, "player") && (row.has("swappable") ? flag(row, "swappable") : available);
      switch (i) {
        case 0 -> button(bt(objects ? "mode_objects" : "mode_bodies"), bt("mode_hint"), x, y,
            half, () -> {
              objects = !objects;
              build();
            }, true);
        case 1 -> button(bt("swap"), bt("swap_hint"), x, y, half,
            () -> command("swap", selected, objects ? 1 : 0), swappable);
        // Uses the "set" label when this body is the current emergency target.
        case 2 -> button(bt(text(data(), "emergency", "").equals(selected)
                ? "menu.emergency_set" : "emergency"), bt("emergency_hint"), x, y, half,
                () -> command("emergency", selected, objects ? 1 : 0), swappable);
        case 3 -> button(bt("emergency_clear"), x, y, half,
                () -> command("emergency", "", 0), !text(data(), "emergency", "").isEmpty());
        case 4 -> button(tr("assume"), bt("assume_hint"), x, y, half,
                () -> command("select", selected, 0), available);
        case 5 -> releaseButton(x, y, half);
        default -> {
        }
      }
    }
    pageButtons(count, per, true);
  }

  /** Species, pathway from the shared catalog, and sequence; sequences above 9 show as a dash. */
  private Component bodyIdentity(JsonObject row) {
    String species = text(row, "species", "");
    var path = Catalog.INSTANCE.pathway(text(row, "path", ""));
    Component lineage = path == null ? bt("ordinary") : L10n.component(path.name());
    // The default of 10 makes an unknown sequence show as a dash.
    int sequence = (int) number(row, "sequence", 10);
    return bt("identity", species.isEmpty() ? bt("unknown") : Component.translatable(species),
        lineage, sequence > 9 ? "—" : Integer.toString(sequence));
  }

  private Component bodyVitals(JsonObject row) {
    double distance = number(row, "distance", -1);
    // The default of -1 marks the distance as unknown.
    Component knownDistance = distance < 0 ? bt("unknown") : bt("distance", Math.round(distance));
    // A maximum health of 0 or less is treated as vitals not being known.
    return number(row, "maxHealth", 0) <= 0
        ? bt("vitals_unknown", knownDistance)
        : bt("vitals", Math.round(number(row, "health", 0)), Math.round(number(row, "maxHealth", 0)),
            knownDistance);
  }

  private Component bodyStatus(JsonObject row) {
    // An explicit status key wins. Otherwise the key is "available" or "unloaded", depending on
    // the availability flag.
    return bt("state", bt("status." + text(row, "status", flag(row, "available")
            ? "available" : "unloaded")), (int) number(row, "group", 0) + 1);
  }

  private Component bodyDetails(JsonObject row) {
    MutableComponent out = Component.literal(text(row, "name", "?")).append("\n")
        .append(bodyIdentity(row)).append("\n").append(bodyVitals(row)).append("\n")
        .append(bodyStatus(row));
    for (JsonElement skill : powers(row))
      out.append("\n").append(powerName(skill.getAsJsonObject()));
    return out;
  }

  private void line(GuiGraphicsExtractor g, Component value, int x, int y, int max, int color, int mx, int my) {
    g.text(font, font.plainSubstrByWidth(value.getString(), max), x, y, color, false);
    // Shows the full component as a tooltip while the mouse is over the line's 11-pixel band,
    // since drawn text may be truncated.
    if (mx >= x && mx < x + max && my >= y && my < y + 11) g.setTooltipForNextFrame(value, mx, my);
  }

  @Override
  public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
    g.fill(0, 0, width, height, 0xE8070810);
    GrimoireSkin.panel(g, left, 8, panel, height - 16);
    line(g, theatre() ? bt("title") : title, left + 14, 21,
        selected.isEmpty() ? panel - 28 : panel - 166, 0xFFD3B47C, mx, my);
    Component summary = theatre() ? bt("summary", rows().size(), (int) number(data(), "capacity", 50),
        (int) number(data(), "activeBudget", 0), format(number(data(), "ownerSp", 0)))
        : tr("help");
    // When the snapshot has a "trueBody", its identity replaces the summary.
    if (data().has("trueBody")) {
      summary = BodyProfileScreen.tr("true").append(": ")
          .append(BodyProfileScreen.identity(data().getAsJsonObject("trueBody")));
    }
    line(g, summary, left + 14, 38, panel - 28, 0xFFB7B8AE, mx, my);
    JsonObject row = body();
    if (row == null) {
      JsonArray entries = rows();
      int per = perRoster();
      if (entries.isEmpty())
        g.textWithWordWrap(font, tr("empty"), left + 16, 78, panel - 32, 0xFFF0E5CF);
      // Uses the same page slice as buildRoster, so these lines sit under the matching buttons.
      for (int i = page * per; i < Math.min(entries.size(), (page + 1) * per); i++) {
        JsonObject value = entries.get(i).getAsJsonObject();
        int y = 85 + (i - page * per) * 64;
        line(g, bodyIdentity(value), left + 14, y, panel - 28, 0xFFF0E5CF, mx, my);
        line(g, bodyVitals(value), left + 14, y + 11, panel - 28, 0xFFF0E5CF, mx, my);
        line(g, bodyStatus(value), left + 14, y + 22, panel - 28, 0xFFB7B8AE, mx, my);
      }
    } else {
      line(g, Component.literal(text(row, "name", "?")), left + 14, 55, panel - 28, 0xFF9ED8CD, mx, my);
      line(g, bodyIdentity(row), left + 14, 68, panel - 28, 0xFFF0E5CF, mx, my);
      line(g, bodyVitals(row).copy().append("  ").append(bodyStatus(row)), left + 14, 81,
          panel - 28, 0xFFB7B8AE, mx, my);
      // Only the powers and worms tabs draw their list text here; the other tabs consist only of
      // buttons.
      if (theatre() && (tab == 1 || tab == 2)) {
        JsonArray list = tab == 1 ? powers(row) : array(data(), "grantable");
        int per = perDetail();
        line(g, tab == 1 ? bt("aim_hint") : bt("worm_counts",
            (int) number(data(), "wormsAvailable", 0), (int) number(data(), "wormsDistributed", 0),
            (int) number(data(), "wormsLost", 0), (int) number(data(), "wormReserve", 0)),
            left + 14, 129, panel - 28, 0xFFB7B8AE, mx, my);
        if (list.isEmpty()) line(g, bt("no_powers"), left + 14, 151, panel - 28, 0xFFF0E5CF, mx, my);
        for (int i = detailPage * per; i < Math.min(list.size(), (detailPage + 1) * per); i++) {
          JsonObject power = list.get(i).getAsJsonObject();
          // Starts 2 pixels below each button's y of 145, keeping text aligned with its invoke or
          // grant button.
          int y = 147 + (i - detailPage * per) * 48;
          line(g, powerName(power), left + 14, y, panel - 124, 0xFFF0E5CF, mx, my);
          line(g, powerCost(power), left + 14, y + 12, panel - 124, 0xFFB7B8AE, mx, my);
          line(g, tab == 2 ? bt("grant_cost", (int) number(power, "worms", 1))
              : bt(granted(row, text(power, "id", "")) ? "menu.granted" : "native"), left + 14,
              y + 24, panel - 28, 0xFF9ED8CD, mx, my);
        }
      }
    }
    super.extractRenderState(g, mx, my, delta);
  }

  @Override
  public boolean mouseScrolled(double x, double y, double dx, double dy) {
    // Scrolling is handled only over the list area between header and footer. Scrolling down (dy <
    // 0) moves to the next page, and build clamps any overshoot.
    if (y < 60 || y >= height - 40 || dy == 0) return super.mouseScrolled(x, y, dx, dy);
    if (selected.isEmpty()) page += dy < 0 ? 1 : -1;
    else detailPage += dy < 0 ? 1 : -1;
    build();
    return true;
  }

  @Override
  public boolean isPauseScreen() {
    // The game keeps running while this screen is open.
    return false;
  }
}
