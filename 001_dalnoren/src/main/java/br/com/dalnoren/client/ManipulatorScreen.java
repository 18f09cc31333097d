/*
 * Menu screen rebuilt from the snapshot in ManipulatorClient.data(). build() discards all widgets
 * and recreates them for the snapshot's "kind": suggestion actions, target picking, or the default
 * persona gallery with thirteen slots and a detail column. Buttons send commands through
 * ManipulatorClient, always with the current slot as the integer argument. refresh() is called
 * when a new snapshot arrives while the screen is open; unsaved persona names are kept per slot
 * across rebuilds. extractRenderState draws the panel, the target header and a paged detail list
 * for the selected persona.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.revamp.PsychologicalSuggestions;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ManipulatorScreen extends Screen {
    /**
     * slot is the selected persona index, 0 to 12; page is shared by whichever list is shown;
     * detailPage only grows and is wrapped when drawn.
     */
    private int slot, page, appearance, detailPage;
    /**
     * Unsaved name text per slot, so switching slots or rebuilding does not lose typing.
     */
    private final Map<Integer, String> drafts = new HashMap<>();
    private PsychologicalSuggestions.Trigger trigger = PsychologicalSuggestions.Trigger.NOW;
    private EditBox name; private int left, panel; private String kind = "";

    public ManipulatorScreen() { super(Minecraft.getInstance(), Minecraft.getInstance().font, tr("title")); }

    static Component tr(String key, Object... args) { return Component.translatable("lotm.manipulator." + key, args); }
    private JsonObject data() { return ManipulatorClient.data(); }
    private String text(JsonObject object, String key) { return object.has(key) ? object.get(key).getAsString() : ""; }
    private boolean flag(JsonObject object, String key) { return object.has(key) && object.get(key).getAsBoolean(); }
    private JsonArray array(String key) { return data().has(key) ? data().getAsJsonArray(key) : new JsonArray(); }
    public void refresh() { build(); }

    @Override protected void init() { build(); }

    /**
     * The visible label is cut to the button width minus 8 pixels; the tooltip keeps the full
     * text.
     */
    private void btn(Component label, int x, int y, int w, Runnable action, boolean on) {
        var b = addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(label.getString(), w - 8)), v -> action.run()).bounds(x, y, w, 20).build());
        b.active = on; b.setTooltip(Tooltip.create(label));
    }
    private void send(String action, String arg) { ManipulatorClient.command(action, arg, slot); }

    private void build() {
        // The edit box is about to be discarded by clearWidgets, so its text is saved first.
        if (name != null) drafts.put(slot, name.getValue());
        // The panel is capped at 620 pixels and centred. For example, a width of 400 gives panel
        // 384 and left 8.
        name = null; clearWidgets(); panel = Math.min(620, width - 16); left = (width - panel) / 2;
        kind = text(data(), "kind"); int w = (panel - 36) / 2;
        btn(tr("close"), left + panel - 96, height - 30, 84, this::onClose, true);
        btn(tr("gallery"), left + 12, height - 30, 100, () -> send("gallery", ""), true);
        if (ManipulatorClient.observing()) btn(tr("return"), left + 120, height - 30, 160, () -> send("return", ""), true);
        if (kind.equals("suggest")) {
            // Each press advances the trigger to the next enum value, wrapping to the first, then
            // rebuilds so the label and enabled actions update.
            btn(tr("condition", tr("trigger." + trigger.name().toLowerCase())), left + 12, 63, panel - 24, () -> { trigger = PsychologicalSuggestions.Trigger.values()[(trigger.ordinal() + 1) % PsychologicalSuggestions.Trigger.values().length]; build(); }, true);
            JsonArray actions = array("actions");
            for (int i = 0; i < actions.size(); i++) {
                String actionName = actions.get(i).getAsString(); int index = i;
                // Actions fill two columns 25 pixels apart. Index 3 goes to the right column,
                // second row, y 116. Outside the NOW trigger only the five listed actions stay
                // enabled.
                btn(tr("action." + actionName.toLowerCase()), left + 12 + index % 2 * (w + 12), 91 + index / 2 * 25, w,
                    () -> send("choose", actionName + ":" + trigger.name()), trigger == PsychologicalSuggestions.Trigger.NOW
                    || Set.of("RETREAT", "HESITATE", "INVESTIGATE", "IGNORE", "ATTACK").contains(actionName));
            }
            return;
        }
        if (kind.equals("aim") || kind.equals("condition")) {
            // Without "remote", only world aiming or targeting oneself is offered.
            if (!flag(data(), "remote")) { btn(tr("aim"), left + 12, 80, panel - 24, ManipulatorClient::aim, true); btn(tr("self"), left + 12, 106, panel - 24, () -> send("confirm", "self"), true); return; }
            JsonArray c = array("candidates"), positions = array("positions");
            // Candidates and positions are paged as one list. For example, height 300 gives 6
            // rows; 14 entries give pages 0 to 2, and page is clamped after the list shrinks.
            int per = Math.max(1, (height - 140) / 24), total = c.size() + positions.size();
            page = Math.clamp(page, 0, Math.max(0, (total - 1) / per));
            for (int i = page * per; i < Math.min(total, (page + 1) * per); i++) { int at = i;
                // Entries past the candidates are positions; their index is sent relative to the
                // start of the position list.
                String label = i < c.size() ? text(c.get(i).getAsJsonObject(), "name") : positions.get(i - c.size()).getAsString();
                btn(Component.literal(label), left + 12, 78 + i % per * 24, panel - 24,
                    () -> { if (at < c.size()) send("candidate", text(c.get(at).getAsJsonObject(), "id")); else send("position", Integer.toString(at - c.size())); }, true);
            }
            pages(total, per); return;
        }
        JsonArray list = array("personas"); int per = Math.max(1, (height - 110) / 25);
        // The gallery always has thirteen slots, so the last page is 12/per whatever the list
        // holds.
        page = Math.clamp(page, 0, Math.max(0, 12 / per));
        // Slots beyond the sent list become an empty object and are shown with the "empty" label.
        for (int i = page * per; i < Math.min(13, (page + 1) * per); i++) { int at = i; JsonObject row = list.size() > i ? list.get(i).getAsJsonObject() : new JsonObject();
            String label = i + 1 + " · " + (row.has("name") ? text(row, "name") : tr("empty").getString());
            btn(Component.literal(label), left + 12, 60 + i % per * 25, w, () -> { if (name != null) { drafts.put(slot, name.getValue()); name = null; } slot = at; detailPage = 0; build(); }, true);
        }
        pages(13, per);
        JsonObject row = list.size() > slot ? list.get(slot).getAsJsonObject() : new JsonObject(); int x = left + w + 24;
        // A slot without a name shows the creation form: appearance cycles through 0 to 3, and
        // create sends "appearance|name".
        if (!row.has("name")) { name = addRenderableWidget(new EditBox(font, x, 68, w, 20, tr("name"))); name.setMaxLength(40); name.setValue(drafts.getOrDefault(slot, tr("default_name", slot + 1).getString())); btn(tr("appearance." + appearance), x, 96, w, () -> { appearance = (appearance + 1) % 4; build(); }, true); btn(tr("create"), x, 124, w, () -> send("create", appearance + "|" + name.getValue()), true); return; }
        if (kind.equals("implant")) { btn(tr("implant"), x, 112, w, () -> send("implant", ""), text(row, "status").equals("free")); btn(tr("recover"), x, 138, w, () -> send("recover", ""), text(row, "status").equals("implanted")); return; }
        // detailPage is increased without limit; extractRenderState wraps it with floorMod.
        btn(tr("details", detailPage + 1), x, height - 162, w, () -> { detailPage++; build(); }, true);
        btn(tr("observe"), x, height - 136, w, () -> send("observe", ""), flag(row, "available"));
        btn(tr("suggest"), x, height - 110, w, () -> send("suggest", ""), flag(row, "available"));
        // Recover is enabled only when the persona has a non-empty host.
        btn(tr("recover"), x, height - 84, w, () -> send("recover", ""), row.has("host") && !text(row, "host").isEmpty());
    }

    /**
     * Previous is enabled after the first page; next is enabled while another full page starts
     * before count.
     */
    private void pages(int count, int per) {
        btn(Component.literal("<"), left + 12, height - 58, 28, () -> { page--; build(); }, page > 0);
        btn(Component.literal(">"), left + 46, height - 58, 28, () -> { page++; build(); }, (page + 1) * per < count);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        g.fill(left, 8, left + panel, height - 8, 0xF011111D); g.text(font, title, left + 12, 18, 0xE6D9F6, false);
        if (data().has("target")) g.text(font, font.plainSubstrByWidth(text(data(), "target") + " · " + text(data(), "species") + " · " + tr("resistance", text(data(), "resistance")).getString(), panel - 24), left + 12, 36, 0xBAB5CB, false);
        if (kind.equals("gallery") || kind.equals("implant")) { JsonArray list = array("personas"); if (list.size() > slot) { var r = list.get(slot).getAsJsonObject(); if (r.has("name")) {
            int x = left + (panel - 36) / 2 + 24, y = 60, w = (panel - 36) / 2; String status = text(r, "status");
            // Remaining recovery ticks are rounded up to seconds, for example 21 ticks gives (21 +
            // 19) / 20 = 2s. Sequence values 10 and 0 are shown as "?".
            var details = new ArrayList<String>(); details.add(text(r, "name")); details.add(tr("status." + status).getString() + (status.equals("recovering") ? " " + ((r.get("ticks").getAsLong() + 19) / 20) + "s" : "")); details.add(text(r, "host")); details.add(text(r, "species")); if (r.has("path")) { String path = text(r, "path"); String pathName = path.equals("none") || path.equals("unknown") ? tr("path." + path).getString() : Catalog.INSTANCE.pathway(path) == null ? path : L10n.string(Catalog.INSTANCE.pathway(path).name()); details.add(tr("path", pathName, text(r,"sequence").equals("10") ? "?" : text(r,"sequence").equals("0")?"?" : text(r, "sequence")).getString()); }
            if (r.has("health")) details.add(tr("health", text(r,"health").equals("-1") ? "?" : text(r, "health")).getString()); details.add(text(r, "dimension")); details.add(text(r, "position")); details.add(text(r, "distance") + "m");
            // Lines per page follow the height. For example, height 300 gives 5 lines, 10 details
            // make 2 pages, and detailPage 3 shows page 1.
            int per = Math.max(1, (height - 230) / 12), pages = Math.max(1, (details.size() + per - 1) / per), page = Math.floorMod(detailPage, pages);
            for (int j = page * per; j < Math.min(details.size(), (page + 1) * per); j++) g.text(font, font.plainSubstrByWidth(details.get(j), w), x, y + (j - page * per) * 12, 0xCFC8DD, false);
        } } }
        super.extractRenderState(g, mouseX, mouseY, partial);
    }
    /**
     * Closing tells the server to return from observation, or to cancel otherwise, before the
     * screen closes.
     */
    @Override public void onClose() { if (ManipulatorClient.observing()) send("return", ""); else send("cancel", ""); super.onClose(); }
    /**
     * The game keeps running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
