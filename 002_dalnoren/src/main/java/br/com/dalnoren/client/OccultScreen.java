/*
 * Builds a client screen for occult actions, driven by a JSON snapshot that is read through
 * OccultClient: soul-world targets, a searchable list of divination targets, reading preparation,
 * a paged reading history and characteristic exchange. The mode string picks which builder creates
 * the buttons and which branch of extractRenderState draws the text. Buttons are rebuilt as a
 * whole, while text is redrawn every frame from the current snapshot. updated() hashes the
 * snapshot fields that affect buttons and rebuilds only when that hash changes. Rendering records
 * content height and body top, and the mouse and key scroll handlers read them back.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class OccultScreen extends Screen {
   /**
    * Screen that onClose returns to; the constructor unwraps an OccultScreen passed as parent, so
    * screens opened from one another collapse to one level instead of stacking.
    */
   private final Screen parent;
   private String mode;
   /**
    * Name of the snapshot array that the divination list reads, and one of the four tab keys.
    */
   private String category = "mobs";
   private String query = "";
   private int left;
   private int panel;
   /**
    * In divination mode this is a page of list rows; in history mode it is the index of a single
    * record.
    */
   private int page;
   private int selected;
   private EditBox search;
   private List<JsonObject> entries = List.of();
   /**
    * Divination entry picked from the list; preparation mode needs it and falls back to the list
    * when it is null.
    */
   private JsonObject choice;
   /**
    * True when the past/trace question is selected instead of the present one.
    */
   private boolean past;
   /**
    * Pixel offset of the scrolled body; finishBody clamps it after each frame.
    */
   private int scroll;
   private int contentHeight;
   /**
    * Written by finishBody while rendering and read by scrollBy and mouseScrolled; 55 only applies
    * before the first scrolled frame is drawn.
    */
   private int bodyTop = 55;
   /**
    * Hash from the last build, compared by updated().
    */
   private int widgetState;

   public OccultScreen(String mode, Screen parent) {
      super(tr("title"));
      // An empty mode opens the history view.
      this.mode = mode.isEmpty() ? "history" : mode;
      this.parent = parent instanceof OccultScreen old ? old.parent : parent;
   }

   private static Component tr(String key, Object... args) {
      return Component.translatable("lotm.occult." + key, args);
   }

   /**
    * Only strings with an entity., block. or item. prefix are treated as translation keys;
    * "entity.minecraft.zombie" is translated, a player name such as "Alex" is shown as written.
    */
   private static Component name(String value) {
      return !value.startsWith("entity.") && !value.startsWith("block.") && !value.startsWith("item.")
         ? Component.literal(value)
         : Component.translatable(value);
   }

   /**
    * Screen calls this on open and on resize, so the layout is recomputed from the current width
    * and height.
    */
   protected void init() {
      this.build();
   }

   /**
    * Covers every value that changes which buttons exist or are enabled. Cooldowns are reduced to
    * a boolean so a ticking countdown does not force a rebuild, and history contributes only its
    * size. Gson elements hash by content, so an equal snapshot gives an equal hash.
    */
   private int widgetState() {
      return Objects.hash(
         new Object[]{
            OccultClient.flag("reading"),
            OccultClient.flag("instrumentReady"),
            OccultClient.text("divinationMethod"),
            OccultClient.flag("dreamReady"),
            OccultClient.number("divinationCooldown", 0.0) > 0.0,
            OccultClient.number("soulCooldown", 0.0) > 0.0,
            OccultClient.flag("contractAvailable"),
            OccultClient.flag("spirit"),
            OccultClient.flag("divinationAvailable"),
            OccultClient.flag("sightAvailable"),
            OccultClient.flag("immersionAvailable"),
            OccultClient.flag("soulAttackAvailable"),
            OccultClient.flag("possessionAvailable"),
            OccultClient.text("characteristic"),
            OccultClient.flag("modernDivination"),
            OccultClient.data().get("players"),
            OccultClient.data().get("mobs"),
            OccultClient.data().get("ingredients"),
            OccultClient.data().get("ores"),
            OccultClient.data().get("exchangeMaterials"),
            this.history().size(),
            OccultClient.data().get("soulTarget"),
            OccultClient.data().get("inspection")
         }
      );
   }

   /**
    * Lets snapshot updates refresh buttons without rebuilding on every packet, which would
    * otherwise reset the widgets for no reason.
    */
   public void updated() {
      if (this.widgetState != this.widgetState()) {
         this.build();
      }
   }

   private static Component div(String key, Object... args) {
      return Component.translatable("lotm.divination." + key, args);
   }

   private void send(String arg, int n) {
      LotmNetwork.sendAction("occult", arg, n);
   }

   /**
    * Closes the screen and resets the client mode before sending, so the server action runs with
    * no screen open. Compare send, which leaves the screen up.
    */
   private void action(String arg) {
      this.minecraft.gui.setScreen(null);
      LotmClient.resetMode();
      this.send(arg, 0);
   }

   private void button(String text, int x, int y, int width, Runnable run, boolean enabled) {
      // The tooltip repeats the label, so text cut off by a narrow button can still be read on
      // hover.
      OccultButton button = (OccultButton)this.addRenderableWidget(new OccultButton(text, x, y, width, 20, run));
      button.active = enabled;
      button.setTooltip(Tooltip.create(Component.literal(text)));
   }

   private String label(String key) {
      return tr(key).getString();
   }

   /**
    * Focus and cursor are read before clearWidgets discards the old search box. The divination
    * builder restores them on the new box, so the rebuild triggered by each keystroke does not
    * break typing.
    */
   private void build() {
      this.widgetState = this.widgetState();
      boolean focused = this.search != null && this.search.isFocused();
      int cursor = this.search == null ? this.query.length() : this.search.getCursorPosition();
      this.clearWidgets();
      // Panel is capped at 680 px, with at least 8 px margin each side. For example, width 500
      // gives a panel of 484 and a left edge of 8.
      this.panel = Math.min(680, this.width - 16);
      this.left = (this.width - this.panel) / 2;
      this.button(this.label("back"), this.left + 8, this.height - 29, 90, this::onClose, true);
      this.button(div("history").getString(), this.left + 104, this.height - 29, 110, () -> {
         this.mode = "history";
         this.page = 0;
         this.build();
      }, true);
      if (this.mode.equals("soul")) {
         this.buildSoul();
      } else if (this.mode.equals("prepare")) {
         this.buildPreparation();
      } else if (this.mode.equals("history")) {
         this.buildHistory();
      } else if (this.mode.equals("divination")) {
         this.buildDivination(focused, cursor);
      } else if (this.mode.equals("characteristic")) {
         this.buildExchange();
      } else {
         this.mode = "history";
         this.buildHistory();
      }
   }

   /**
    * Draws nothing unless a soul target is present. Two columns of width (panel-32)/2 are
    * separated by 8 px; panel 680 gives 324 px columns at left+12 and left+344. Observe keeps the
    * screen open, while enter, attack, possess and leave close it through action.
    */
   private void buildSoul() {
      if (OccultClient.data().has("soulTarget")) {
         JsonObject target = OccultClient.data().getAsJsonObject("soulTarget");
         int buttonWidth = (this.panel - 32) / 2;
         this.button(Component.translatable("lotm.spirit.observe").getString(), this.left + 12, 72, buttonWidth, () -> this.send("soul:observe", 0), true);
         this.button(
            Component.translatable("lotm.spirit.enter").getString(),
            this.left + 20 + buttonWidth,
            72,
            buttonWidth,
            () -> this.action("soul:enter"),
            target.get("enter").getAsBoolean()
         );
         this.button(
            Component.translatable("lotm.spirit.attack").getString(),
            this.left + 12,
            97,
            buttonWidth,
            () -> this.action("soul:attack"),
            target.get("attack").getAsBoolean() && OccultClient.number("soulCooldown", 0.0) <= 0.0
         );
         this.button(
            Component.translatable("lotm.spirit.possess").getString(),
            this.left + 20 + buttonWidth,
            97,
            buttonWidth,
            () -> this.action("soul:possess"),
            target.get("possess").getAsBoolean()
         );
         this.button(Component.translatable("lotm.spirit.leave").getString(), this.left + 12, this.height - 57, this.panel - 24, () -> this.action("exit"), true);
      }
   }

   /**
    * One full-width row per material, 27 px apart from y 80. The material's position in the array
    * is sent as the action number.
    */
   private void buildExchange() {
      JsonObject data = OccultClient.data();
      if (data.has("exchangeMaterials")) {
         int n = 0;

         for (JsonElement material : data.getAsJsonArray("exchangeMaterials")) {
            // A per-iteration copy is needed because the lambda cannot capture the changing
            // counter.
            final int index = n++;
            String text = tr("exchange_for", name(material.getAsJsonObject().get("name").getAsString())).getString();
            this.button(text, this.left + 16, 80 + index * 27, this.panel - 32, () -> {
               this.minecraft.gui.setScreen(null);
               this.send("exchange", index);
            }, !OccultClient.text("characteristic").isEmpty());
         }
      }
   }

   private void buildDivination(boolean focused, int cursor) {
      // Four tabs with 8 px gaps; panel 680 gives tabs 160 px wide. The active tab is disabled so
      // it reads as the selected one.
      int categoryWidth = (this.panel - 40) / 4;
      String[] keys = new String[]{"players", "mobs", "ingredients", "ores"};

      for (int i = 0; i < 4; i++) {
         String key = keys[i];
         this.button(this.label(key), this.left + 8 + i * (categoryWidth + 8), 54, categoryWidth, () -> {
            this.category = key;
            this.selected = 0;
            this.page = 0;
            this.build();
         }, !key.equals(this.category));
      }

      // The box is recreated on every build. Its responder stores the query and rebuilds, so the
      // list is filtered live and the page resets to the first one.
      this.search = this.addRenderableWidget(new EditBox(this.font, this.left + 12, 82, this.panel - 24, 20, tr("search")));
      this.search.setMaxLength(64);
      this.search.setValue(this.query);
      this.search.setHint(tr("search"));
      this.search.setResponder(value -> {
         this.query = value;
         this.selected = 0;
         this.page = 0;
         this.build();
      });
      // Focus is set on the screen and on the box, so keystrokes keep going to the new box.
      if (focused) {
         this.setFocused(this.search);
      }

      this.search.setFocused(focused);
      // Clamped because the old cursor position may lie beyond the current text.
      this.search.setCursorPosition(Math.min(cursor, this.query.length()));
      List<JsonObject> list = new ArrayList<>();
      if (OccultClient.data().has(this.category)) {
         for (JsonElement element : OccultClient.data().getAsJsonArray(this.category)) {
            JsonObject entry = element.getAsJsonObject();
            // Matches a case-insensitive substring of the displayed, translated name. An empty
            // query matches every entry.
            if (name(entry.get("name").getAsString()).getString().toLowerCase(Locale.ROOT).contains(this.query.toLowerCase(Locale.ROOT))) {
               list.add(entry);
            }
         }
      }

      this.entries = List.copyOf(list);
      boolean contract = OccultClient.flag("contractAvailable");
      boolean modern = OccultClient.flag("modernDivination");
      // Row start y depends on which button bands appear. Neither: 111. Modern only: methods at
      // 109 and route at 133, rows at 157. Contract only: contract at 111, rows at 157. Both:
      // contract moves to 157 and rows start at 181.
      int top = !contract && !modern ? 111 : (contract && modern ? 181 : 157);
      if (modern) {
         String[] methods = new String[]{"pendulum", "sample", "dream"};

         // Three equal method buttons with a 3 px gap. The current method is disabled, and all are
         // disabled during a reading.
         for (int i = 0; i < 3; i++) {
            String method = methods[i];
            this.button(
               div("method." + method).getString(),
               this.left + 12 + i * (this.panel - 24) / 3,
               109,
               (this.panel - 24) / 3 - 3,
               () -> this.send("divination_method:" + method, 0),
               !OccultClient.flag("reading") && !OccultClient.text("divinationMethod").equals(method)
            );
         }

         // Route divination needs the instrument ready, a method other than sample, no reading and
         // no cooldown.
         this.button(
            div("symbol.route").getString(),
            this.left + 12,
            133,
            this.panel - 24,
            () -> this.action("divine:route|local"),
            !OccultClient.flag("reading")
               && OccultClient.flag("instrumentReady")
               && !OccultClient.text("divinationMethod").equals("sample")
               && OccultClient.number("divinationCooldown", 0.0) <= 0.0
         );
      }

      if (contract) {
         this.button(L10n.string("Contratos") + " \u00b7 " + this.label("divination"), this.left + 12, modern ? 157 : 111, this.panel - 24, () -> this.action("contract"), true);
      }

      // Rows are 23 px tall. The non-modern layout reserves 200 px (251 with contract) for the
      // footer text, so height 400 without contract shows 8 rows. The minimum of 1 keeps the page
      // division below from dividing by zero.
      int visible = modern
         ? Math.max(1, (this.height - 37 - top) / 23)
         : Math.max(1, (this.height - (contract ? 251 : 200)) / 23);
      // The last page is (size-1)/visible; 17 entries at 8 per page allow pages 0 to 2. An empty
      // list stays on page 0.
      this.page = Math.clamp(this.page, 0, Math.max(0, (this.entries.size() - 1) / visible));
      int start = this.page * visible;

      for (int i = start; i < Math.min(this.entries.size(), start + visible); i++) {
         final int index = i;
         final JsonObject row = this.entries.get(i);
         // Picking a row stores the entry and opens preparation with the present question and the
         // scroll reset.
         this.button(name(row.get("name").getAsString()).getString(), this.left + 12, top + (i - start) * 23, this.panel - 24, () -> {
            this.selected = index;
            this.choice = row;
            this.past = false;
            this.scroll = 0;
            this.mode = "prepare";
            this.build();
         }, !OccultClient.flag("reading"));
      }

      if (OccultClient.flag("reading")) {
         // Placed between the history button and the pager, at least 60 px wide.
         this.button(div("cancel").getString(), this.left + 220, this.height - 29, Math.max(60, this.panel - 325), () -> this.send("cancel_reading", 0), true);
      }

      this.button("<", this.left + this.panel - 95, this.height - 29, 36, () -> {
         this.page--;
         this.build();
      }, this.page > 0);
      // Enabled only while entries remain beyond the current page.
      this.button(">", this.left + this.panel - 53, this.height - 29, 36, () -> {
         this.page++;
         this.build();
      }, start + visible < this.entries.size());
   }

   /**
    * Falls back to the divination list when no entry has been chosen.
    */
   private void buildPreparation() {
      if (this.choice == null) {
         this.mode = "divination";
         this.build();
      } else {
         int buttonWidth = (this.panel - 32) / 2;
         // The dream method relabels the two question buttons as eye and trace symbols.
         boolean dream = OccultClient.flag("modernDivination") && OccultClient.text("divinationMethod").equals("dream");
         // The two question buttons act as a radio pair: the one already selected is disabled.
         this.button(div(dream ? "symbol.eye" : "question.now").getString(), this.left + 12, 56, buttonWidth, () -> {
            this.past = false;
            this.build();
         }, this.past);
         this.button(
            div(dream ? "symbol.trace" : "question.past").getString(),
            this.left + 20 + buttonWidth,
            56,
            buttonWidth,
            () -> {
               this.past = true;
               this.build();
            },
            !this.past && !this.choice.get("id").getAsString().startsWith("player|")
         );
         this.button(
            div("start").getString(),
            this.left + 12,
            this.height - 57,
            buttonWidth,
            () -> this.action("divine:" + (this.past ? "trace|" : "") + this.choice.get("id").getAsString()),
            OccultClient.flag("instrumentReady")
               && !OccultClient.flag("reading")
               && OccultClient.number("divinationCooldown", 0.0) <= 0.0
         );
         this.button(div("targets").getString(), this.left + 20 + buttonWidth, this.height - 57, buttonWidth, () -> {
            this.mode = "divination";
            this.build();
         }, true);
      }
   }

   /**
    * Builds a fresh list each call, empty when the snapshot has no readingHistory. It is called by
    * widgetState, buildHistory and every history frame.
    */
   private List<JsonObject> history() {
      List<JsonObject> list = new ArrayList<>();
      if (OccultClient.data().has("readingHistory")) {
         for (JsonElement element : OccultClient.data().getAsJsonArray("readingHistory")) {
            list.add(element.getAsJsonObject());
         }
      }

      return list;
   }

   private void buildHistory() {
      List<JsonObject> rows = this.history();
      // Here page is a record index, so it is clamped to the last record rather than to a page
      // count.
      this.page = Math.clamp(this.page, 0, Math.max(0, rows.size() - 1));
      this.button("<", this.left + this.panel - 95, this.height - 29, 36, () -> {
         this.page--;
         // Each record starts scrolled to its top.
         this.scroll = 0;
         this.build();
      }, this.page > 0);
      this.button(">", this.left + this.panel - 53, this.height - 29, 36, () -> {
         this.page++;
         this.scroll = 0;
         this.build();
      }, this.page + 1 < rows.size());
      this.button(div("targets").getString(), this.left + 12, this.height - 57, this.panel - 24, () -> {
         this.mode = "divination";
         this.build();
      }, OccultClient.flag("divinationAvailable"));
   }

   /**
    * Wraps at panel-36 and advances 11 px per line, then adds a 5 px gap after the block. Returns
    * the next y; lines past the body are hidden by the scissor that the caller opened.
    */
   private int lines(GuiGraphicsExtractor graphics, Component text, int y, int color, int bottom) {
      for (FormattedCharSequence line : this.font.split(text, this.panel - 36)) {
         graphics.text(this.font, line, this.left + 18, y, color);
         y += 11;
      }

      return y + 5;
   }

   private void finishBody(GuiGraphicsExtractor graphics, int y, int top, int bottom) {
      // Drawing started at top-scroll, so scroll is added back to get the full height. With top
      // 85, scroll 40 and final y 300, the content is 255 px.
      this.contentHeight = y - top + this.scroll;
      this.bodyTop = top;
      // Closes the scissor each scrolled branch opened, so the header and buttons drawn afterwards
      // are not clipped.
      graphics.disableScissor();
      // Clamping after drawing means an oversized scroll, for example after content shrinks, is
      // corrected on the next frame.
      this.scroll = Math.clamp(this.scroll, 0, Math.max(0, this.contentHeight - (bottom - top)));
      int area = bottom - top;
      if (this.contentHeight > area && area > 0) {
         // Thumb length is proportional to the visible share, with a minimum of 8 px. Area 200 and
         // content 400 give a 100 px thumb; scroll 100 then places it at top + 100*100/200 =
         // top+50.
         int thumb = Math.max(8, area * area / this.contentHeight);
         int thumbY = top + this.scroll * (area - thumb) / Math.max(1, this.contentHeight - area);
         graphics.fill(this.left + this.panel - 9, thumbY, this.left + this.panel - 7, thumbY + thumb, -2902916);
      }
   }

   private void scrollBy(int amount) {
      // Uses the content height from the last rendered frame, with the body ending 74 px above the
      // screen bottom.
      this.scroll = Math.clamp(this.scroll + amount, 0, Math.max(0, this.contentHeight - (this.height - 74 - this.bodyTop)));
   }

   @Override
   public boolean mouseScrolled(double x, double y, double dx, double dy) {
      // Only the scrollable modes consume the wheel, and only when the pointer is inside the body
      // band; anything else goes to the default handling.
      if (!this.mode.equals("prepare") && !this.mode.equals("history") && !this.mode.equals("soul") || !(y >= this.bodyTop) || !(y < this.height - 74)) {
         return super.mouseScrolled(x, y, dx, dy);
      }

      // 30 px per notch, negated so wheel up moves toward the top.
      this.scrollBy((int)(-dy * 30.0));
      return true;
   }

   @Override
   public boolean keyPressed(KeyEvent event) {
      if (this.mode.equals("prepare") || this.mode.equals("history") || this.mode.equals("soul")) {
         // N scrolls one page down, K one page up
         if (event.key() == 78) {
            // The step is one visible body height, at least 24 px.
            this.scrollBy(Math.max(24, this.height - 74 - this.bodyTop));
            return true;
         }

         if (event.key() == 75) {
            this.scrollBy(-Math.max(24, this.height - 74 - this.bodyTop));
            return true;
         }
      }

      return super.keyPressed(event);
   }

   @Override
   public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
      // Dims the world behind, then draws the panel and header frame before the text.
      graphics.fill(0, 0, this.width, this.height, -452456419);
      GrimoireSkin.panel(graphics, this.left, 9, this.panel, this.height - 16);
      GrimoireSkin.header(graphics, this.left + 8, 15, this.panel - 16, 34);
      graphics.text(
         this.font,
         this.mode.equals("soul")
            ? Component.translatable("lotm.journal.world.spirit_world")
            : this.mode.equals("history")
               ? div("history")
               : tr(!this.mode.equals("divination") && !this.mode.equals("prepare") ? (this.mode.equals("characteristic") ? "characteristic.title" : "title") : "divination"),
         this.left + 16,
         22,
         -2902916
      );
      // Sanity defaults to 100 and spirituality to 0 when missing from the snapshot.
      graphics.text(
         this.font,
         tr("resources", Math.round(OccultClient.number("sanity", 100.0)), Math.round(OccultClient.number("spirituality", 0.0))),
         this.left + 16,
         37,
         -4736850
      );
      if (this.mode.equals("soul")) {
         JsonObject data = OccultClient.data();
         if (data.has("soulTarget")) {
            graphics.text(this.font, this.font.plainSubstrByWidth(data.getAsJsonObject("soulTarget").get("name").getAsString(), this.panel - 32), this.left + 16, 56, -989745);
         }

         int bottom = this.height - 74;
         // The body starts at 130, below the two rows of soul buttons that end at 117.
         int y = 130 - this.scroll;
         graphics.enableScissor(this.left + 12, 126, this.left + this.panel - 12, bottom);
         y = this.lines(
            graphics, Component.translatable(data.has("soulTarget") ? "lotm.spirit.actions_help" : "lotm.spirit.target_lost"), y, -4736850, bottom
         );
         if (data.has("inspection")) {
            JsonObject info = data.getAsJsonObject("inspection");
            String path = info.get("pathway").getAsString();
            Catalog.Pathway definition = Catalog.INSTANCE.pathway(path);
            // A pathway not found in the catalog is shown with the ordinary label.
            Component pathName = definition == null ? tr("ordinary") : L10n.component(definition.name());
            y = this.lines(
               graphics,
               Component.translatable(
                  "lotm.spirit.inspection",
                  info.get("name").getAsString(),
                  pathName,
                  info.get("sequence").getAsInt(),
                  Math.round(info.get("spirituality").getAsDouble()),
                  info.get("aliveTicks").getAsLong() / 20L
               ),
               y,
               -989745,
               bottom
            );
            // Coordinates are shown only when the server marks the origin as known.
            if (info.get("originKnown").getAsBoolean()) {
               y = this.lines(
                  graphics,
                  Component.translatable(
                     "lotm.spirit.origin", info.get("x").getAsInt(), info.get("y").getAsInt(), info.get("z").getAsInt(), info.get("dimension").getAsString()
                  ),
                  y,
                  -4736850,
                  bottom
               );
            }
         }

         this.finishBody(graphics, y, 130, bottom);
      } else if (this.mode.equals("prepare") && this.choice != null) {
         int bottom = this.height - 74;
         int y = 85 - this.scroll;
         // An id such as ns:path becomes the item key item.ns.path below.
         String instrument = OccultClient.text("instrument");
         graphics.enableScissor(this.left + 12, 81, this.left + this.panel - 12, bottom);
         y = this.lines(graphics, div(this.past ? "question.past" : "question.now").copy().append(": ").append(name(this.choice.get("name").getAsString())), y, -2902916, bottom);
         if (this.choice.has("sourceName")) {
            y = this.lines(graphics, Component.translatable("lotm.occult.ingredient_source", name(this.choice.get("sourceName").getAsString())), y, -989745, bottom);
         }

         // The color marks whether the instrument is ready.
         y = this.lines(graphics, div("preparation", Component.translatable("item." + instrument.replace(':', '.'))), y, OccultClient.flag("instrumentReady") ? -989745 : -24947, bottom);
         y = this.lines(
            graphics,
            tr(
               "divination_details",
               OccultClient.number("divinationCost", 0.0),
               Math.round(OccultClient.number("divinationRange", 96.0)),
               Math.round(OccultClient.number("oreRange", 32.0)),
               Math.round(OccultClient.number("oreHeight", 12.0))
            ),
            y,
            -4736850,
            bottom
         );
         y = this.lines(
            graphics,
            tr(
               "chance",
               Math.round(OccultClient.number("divinationChance", 0.75) * 100.0),
               Math.round(OccultClient.number("divinationCooldown", 0.0) / 20.0)
            ),
            y,
            -4736850,
            bottom
         );
         int radius = (int)OccultClient.number("oreRange", 32.0);
         int vertical = (int)OccultClient.number("oreHeight", 12.0);
         // With the defaults, radius 32 and height 12 give ceil(65*65*25/4096) = 26 ticks, so the
         // 40 tick base wins and 2.0 s is shown. Radius 64 and height 32 give ceil(1081665/4096) =
         // 265 ticks, or 13.25 s. Past readings always use the base.
         int base = (int)OccultClient.number("readingBaseTicks", 40.0);
         // ore readings scale with the scanned volume
         int ticks = !this.past
               && (
                  this.choice.get("id").getAsString().startsWith("ore|")
                     || this.choice.has("sourceKind") && this.choice.get("sourceKind").getAsString().equals("ore")
               )
            ? Math.max(
               base, Math.ceilDiv((radius * 2 + 1) * (radius * 2 + 1) * (vertical * 2 + 1), 4096)
            )
            : base;
         y = this.lines(graphics, div("duration", String.format(Locale.ROOT, "%.1f", ticks / 20.0)), y, -4736850, bottom);
         y = this.lines(graphics, div(this.past ? "past_help" : "scope"), y, -4736850, bottom);
         this.finishBody(graphics, y, 85, bottom);
      } else if (this.mode.equals("history")) {
         // Shows the single record selected by page, with its age in seconds.
         List<JsonObject> rows = this.history();
         int y = 59 - this.scroll;
         int bottom = this.height - 75;
         graphics.enableScissor(this.left + 12, 55, this.left + this.panel - 12, bottom);
         if (rows.isEmpty()) {
            y = this.lines(graphics, div("no_history"), y, -4736850, bottom);
         } else {
            JsonObject row = rows.get(this.page);
            y = this.lines(graphics, div("record", this.page + 1, rows.size(), row.get("ageTicks").getAsLong() / 20L), y, -2902916, bottom);
            y = this.lines(graphics, L10n.component(row.get("title").getAsString()), y, -989745, bottom);
            // The lotm: prefix is removed before the catalog lookup; an unknown method skips this
            // line.
            Catalog.Ability method = Catalog.INSTANCE.ability(row.get("method").getAsString().replaceFirst("^lotm:", ""));
            if (method != null) {
               y = this.lines(graphics, L10n.component(method.name()), y, -2902916, bottom);
            }

            String kind = row.get("kind").getAsString();
            String target = row.get("target").getAsString();
            // Observed results have no target line. Players are resolved through knownPlayer; ore
            // targets become block keys and others entity keys, so minecraft:iron_ore becomes
            // block.minecraft.iron_ore.
            if (!row.get("result").getAsString().equals("observed")) {
               y = this.lines(
                  graphics,
                  kind.equals("player") ? Component.literal(this.knownPlayer(target)) : name((kind.equals("ore") ? "block." : "entity.") + target.replace(':', '.')),
                  y,
                  -989745,
                  bottom
               );
            }

            if (row.get("hasLocation").getAsBoolean()) {
               y = this.lines(
                  graphics,
                  div(
                     "position",
                     row.get("x").getAsInt(),
                     row.get("y").getAsInt(),
                     row.get("z").getAsInt(),
                     row.get("dimension").getAsString()
                  ),
                  y,
                  -989745,
                  bottom
               );
            }

            y = this.lines(graphics, L10n.component(row.get("summary").getAsString()), y, -4736850, bottom);
            y = this.lines(graphics, div("archive_help"), y, -4736850, bottom);
         }

         this.finishBody(graphics, y, 59, bottom);
      } else if (this.mode.equals("divination")) {
         if (this.entries.isEmpty()) {
            // The empty-list text starts near where the rows would, and the loop stops above
            // height-85 to stay clear of the footer.
            int y = OccultClient.flag("modernDivination") ? 162 : (OccultClient.flag("contractAvailable") ? 138 : 115);

            for (FormattedCharSequence line : this.font.split(tr("empty_discoveries"), this.panel - 36)) {
               if (y > this.height - 85) {
                  break;
               }

               graphics.text(this.font, line, this.left + 18, y, -4736850);
               y += 10;
            }
         }

         // Footer text appears only in the non-modern layout, inside the space that the visible
         // row count reserved.
         if (!OccultClient.flag("modernDivination")) {
            graphics.text(
               this.font,
               tr(
                  "chance",
                  Math.round(OccultClient.number("divinationChance", 0.75) * 100.0),
                  Math.round(OccultClient.number("divinationCooldown", 0.0) / 20.0)
               ),
               this.left + 12,
               this.height - 72,
               -4736850
            );
         }

         if (!OccultClient.flag("modernDivination")) {
            graphics.textWithWordWrap(
               this.font,
               tr(
                  "divination_details",
                  OccultClient.number("divinationCost", 0.0),
                  Math.round(OccultClient.number("divinationRange", 96.0)),
                  Math.round(OccultClient.number("oreRange", 32.0)),
                  Math.round(OccultClient.number("oreHeight", 12.0))
               ),
               this.left + 12,
               this.height - 59,
               this.panel - 24,
               -4736850
            );
         }
      } else if (!this.mode.equals("characteristic")) {
         // Stacks general help, the last reading and an inspection summary from y 169, each part
         // shown only if it fits above height-43.
         int x = this.left + 14;
         int y = 169;
         int w = this.panel - 28;

         for (FormattedCharSequence line : this.font.split(tr("overview_help"), w)) {
            if (y > this.height - 43) {
               break;
            }

            graphics.text(this.font, line, x, y, -4736850);
            y += 10;
         }

         if (!OccultClient.text("lastReading").isBlank() && y + 20 < this.height - 43) {
            graphics.textWithWordWrap(this.font, L10n.component(OccultClient.text("lastReading")), x, y + 5, w, -989745);
            y += 28;
         }

         if (OccultClient.data().has("inspection") && y + 20 < this.height - 43) {
            JsonObject info = OccultClient.data().getAsJsonObject("inspection");
            graphics.textWithWordWrap(this.font, tr("inspected", info.get("name").getAsString(), info.get("aliveTicks").getAsLong() / 20L), x, y, w, -989745);
         }
      } else {
         // Characteristic mode draws help above the exchange rows and artifact notes at a fixed
         // 195.
         graphics.textWithWordWrap(this.font, tr("characteristic.exchange_help"), this.left + 16, 57, this.panel - 32, -4736850);
         graphics.textWithWordWrap(this.font, tr("characteristic.artifact"), this.left + 16, 195, this.panel - 32, -4736850);
      }

      // Widgets are drawn last, over the text.
      super.extractRenderState(graphics, mouseX, mouseY, delta);
   }

   /**
    * History targets lack the player| prefix that list ids carry, so the prefix is added before
    * matching. The raw id is returned when no name is found.
    */
   private String knownPlayer(String id) {
      if (OccultClient.data().has("players")) {
         for (JsonElement element : OccultClient.data().getAsJsonArray("players")) {
            JsonObject player = element.getAsJsonObject();
            if (player.get("id").getAsString().equals("player|" + id)) {
               return player.get("name").getAsString();
            }
         }
      }

      return id;
   }

   /**
    * The game keeps running while this screen is open.
    */
   public boolean isPauseScreen() {
      return false;
   }

   @Override
   public void onClose() {
      this.minecraft.gui.setScreen(this.parent);
   }
}
