/*
 * Builds a client menu from a JSON snapshot in one of two modes: for kind shadows it offers six
 * shadow actions and a terrain toggle, otherwise it pages through nine soul slots beside a command
 * panel for the selected soul, which can switch to that soul's skills. Any change of selection,
 * page or panel makes build discard and recreate every widget, and rendering reuses the x and w
 * that build stores. Commands leave through send, tagged with the snapshot's nonce.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.revamp.BlackKnightAuditScene;
import br.com.dalnoren.revamp.BlackKnightNetwork;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Black Knight screen: soul list with details and commands, or the shadow action panel. */
public final class BlackKnightScreen extends Screen {
    /**
     * Final and read by every button, so fresh data needs a new screen.
     */
    private final JsonObject data;
    private int selected;
    /**
     * Both page fields are clamped inside build, so a resize that changes rows per page cannot
     * leave them out of range.
     */
    private int page;
    private int skillPage;
    /**
     * Panel geometry set in build and read by extractRenderState.
     */
    private int x;
    private int w;
    private boolean skills;

    public BlackKnightScreen(JsonObject data) {
        super(Component.translatable("lotm.blackknight.title"));
        this.data = data;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("lotm.blackknight." + key, args);
    }

    private static String text(JsonObject d, String k) {
        return d.has(k) ? d.get(k).getAsString() : "";
    }

    private boolean flag(String k) {
        return data.has(k) && data.get(k).getAsBoolean();
    }

    /**
     * Cuts the visible label to the button width less 8 pixels, at least 1, and keeps the full
     * label as tooltip so cut text stays readable.
     */
    private void button(Component label, int bx, int by, int bw, Runnable run, boolean enabled) {
        Button b = addRenderableWidget(Button.builder(Component.literal(font.plainSubstrByWidth(label.getString(), Math.max(1, bw - 8))),
                v -> run.run()).bounds(bx, by, bw, 20).build());
        b.active = enabled;
        b.setTooltip(Tooltip.create(label));
    }

    /**
     * Dismisses the screen right after sending, so each command is one-shot.
     */
    private void send(String action, String argument) {
        BlackKnightNetwork.command(text(data, "nonce"), action, argument);
        minecraft.gui.setScreen(null);
    }

    /**
     * Ignored unless the audit scene is enabled; only manifest carries the selected soul's source,
     * mirroring the manifest button.
     */
    void auditCommand(String action) {
        if (!BlackKnightAuditScene.enabled()) return;
        String argument = action.equals("manifest")
                ? text(data.getAsJsonArray("souls").get(selected).getAsJsonObject(), "source") : "";
        send(action, argument);
    }

    @Override
    protected void init() {
        build();
    }

    private void build() {
        // Clearing first keeps repeated rebuilds from stacking duplicate buttons.
        clearWidgets();
        // With width 500 the panel is 484 wide at x 8.
        w = Math.min(640, width - 16);
        x = (width - w) / 2;
        button(tr("close"), x + w - 92, height - 31, 80, this::onClose, true);
        if (text(data, "kind").equals("shadows")) {
            String[] actions = {"bind", "cage", "corrode", "pressure", "depravation", "expel"};
            // i%2 picks the column and i/2 the row, so pressure (i = 3) sits in the right column
            // at y 89.
            for (int i = 0; i < actions.length; i++) {
                String a = actions[i];
                String enable = (i >= 1 && i <= 3) ? "tide" : a; // cage, corrode and pressure share the tide flag
                button(tr(a), x + 12 + i % 2 * (w / 2 - 6), 60 + i / 2 * 29, w / 2 - 18,
                        () -> send(a, ""), flag(enable));
            }
            // Always clickable; the label shows the current flag, and y stays at least 205, below
            // the action grid.
            button(tr(flag("terrain") ? "terrain.on" : "terrain.off"), x + 12, Math.max(205, height - 66), w - 24,
                    () -> send("terrain", ""), true);
            return;
        }
        JsonArray souls = data.getAsJsonArray("souls");
        int left = Math.max(120, w / 3);
        int detail = x + left + 24;
        int dw = w - left - 36;
        JsonObject row = souls.get(selected).getAsJsonObject();
        String source = text(row, "source");
        boolean manifest = text(row, "state").equals("manifested");
        // At least two rows. With height 240, per is 110/23 = 4, page is clamped to 0..2, and page
        // 2 shows only slot 9.
        int per = Math.max(2, (height - 130) / 23);
        page = Math.clamp(page, 0, 8 / per);
        for (int i = page * per; i < Math.min(9, (page + 1) * per); i++) {
            int index = i;
            JsonObject r = souls.get(i).getAsJsonObject();
            button(Component.literal((i + 1) + " · " + (r.has("name") ? text(r, "name") : tr("empty").getString())),
                    x + 12, 52 + i % per * 23, left, () -> {
                        selected = index;
                        skills = false;
                        build();
                    }, true);
        }
        button(Component.literal("<"), x + 12, height - 62, 28,
                () -> { page--; build(); }, page > 0);
        button(Component.literal(">"), x + 46, height - 62, 28,
                () -> { page++; build(); }, (page + 1) * per < 9);
        // A slot without a source gets no commands.
        if (source.isEmpty()) return;
        if (skills) {
            JsonArray entries = row.getAsJsonArray("skills");
            // For an empty skill list the bound is max(0, -1 / max) = 0 by integer division, so
            // skillPage settles at 0 and no rows are drawn.
            int max = Math.max(1, (height - 120) / 24);
            skillPage = Math.clamp(skillPage, 0, Math.max(0, (entries.size() - 1) / max));
            for (int i = skillPage * max; i < Math.min((skillPage + 1) * max, entries.size()); i++) {
                JsonObject a = entries.get(i).getAsJsonObject();
                Component label = Component.translatable(text(a, "name"));
                // Usable only while this soul is manifested; the click sends the skill id, not the
                // translated label.
                button(label, detail, 64 + i % max * 24, dw, () -> send("ability", text(a, "id")), manifest);
            }
            button(Component.literal("<"), detail + 106, height - 62, 28, () -> { skillPage--; build(); }, skillPage > 0);
            button(Component.literal(">"), detail + 138, height - 62, 28,
                    () -> { skillPage++; build(); }, (skillPage + 1) * max < entries.size());
            button(tr("back"), detail, height - 62, 100, () -> { skills = false; build(); }, true);
            return;
        }
        int y = Math.max(90, height - 141);
        int bw = (dw - 6) / 2;
        // Borrow needs the soul neither manifested nor lost; manifest needs the top-level
        // manifested field empty and the soul not lost; the four orders and recall need this soul
        // manifested.
        button(tr("borrow"), detail, y, bw, () -> send("borrow", source), !manifest && !text(row, "state").equals("lost"));
        button(tr("manifest"), detail + bw + 6, y, bw, () -> send("manifest", source),
                text(data, "manifested").isEmpty() && !text(row, "state").equals("lost"));
        button(tr("follow"), detail, y + 24, bw, () -> send("follow", ""), manifest);
        button(tr("attack"), detail + bw + 6, y + 24, bw, () -> send("attack", ""), manifest);
        button(tr("defend"), detail, y + 48, bw, () -> send("defend", ""), manifest);
        button(tr("retreat"), detail + bw + 6, y + 48, bw, () -> send("retreat", ""), manifest);
        button(tr("ability"), detail, y + 72, bw, () -> { skills = true; build(); }, true);
        button(tr("recall"), detail + bw + 6, y + 72, bw, () -> send("recall", ""), manifest);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        // Background and text are drawn first so the widgets drawn by super land on top.
        g.fill(x, 8, x + w, height - 8, 0xf00d0b14);
        g.text(font, title, x + 12, 18, 0xffe9cad6, false);
        if (text(data, "kind").equals("shadows")) {
            g.text(font, font.plainSubstrByWidth(text(data, "target"), w - 24), x + 12, 37, 0xffa3a0b7, false);
            g.textWithWordWrap(font, tr("shadow_help"), x + 12, 158, w - 24, 0xffbab4cd);
        } else {
            JsonObject r = data.getAsJsonArray("souls").get(selected).getAsJsonObject();
            // Details show only for a named slot outside the skill view; left repeats build's
            // formula so the text aligns with the buttons.
            if (r.has("name") && !skills) {
                int left = Math.max(120, w / 3);
                String detail = text(r, "name") + " · " + Component.translatable(text(r, "path")).getString()
                        + " S" + text(r, "rank") + "\n" + text(r, "species") + "\n"
                        + tr("integrity", text(r, "integrity"), tr("state." + text(r, "state"))).getString();
                g.textWithWordWrap(font, Component.literal(detail), x + left + 24, 51, w - left - 36, 0xffcfc4db);
            }
        }
        super.extractRenderState(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Reports the close with the same nonce as the commands.
        BlackKnightNetwork.command(text(data, "nonce"), "close", "");
        super.onClose();
    }
}
