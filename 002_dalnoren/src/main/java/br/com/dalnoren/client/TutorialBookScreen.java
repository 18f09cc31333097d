/*
 * Shows a two-page tutorial book whose contents and widgets are rebuilt from the fields chapter,
 * path and spread each time the player navigates or the server pushes data. The static receive
 * method takes a JSON payload and either opens a new screen or refreshes an open one. rebuild then
 * sets up one of three layouts: a grid of chapter or pathway buttons, a searchable grid of
 * ingredient tiles, or prose split into leaves. Each spread shows two leaves side by side, and
 * total holds the spread count so that turn can clamp to it. extractRenderState draws the book and
 * page text underneath the widgets that rebuild registered.
 */
package br.com.dalnoren.client;

import br.com.dalnoren.L10n;
import br.com.dalnoren.LotmMod;
import br.com.dalnoren.domain.Catalog;
import br.com.dalnoren.network.LotmNetwork;
import br.com.dalnoren.tutorial.TutorialBook;
import br.com.dalnoren.tutorial.TutorialIngredients;
import br.com.dalnoren.world.expansion.ExpansionWorldCatalog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import org.lwjgl.glfw.GLFW;

public final class TutorialBookScreen extends Screen {
    /**
     * One pre-wrapped line of page text with its draw colour. rows() uses GOLD for headings, MUTED
     * for status lines and INK for body text.
     */
    private record Row(FormattedCharSequence text, int color) {
    }

    private static final int INK = 0xFF241E18;
    private static final int MUTED = 0xFF554B3C;
    private static final int GOLD = 0xFF655022;
    private static final int PAPER = 0xFFF7F0DC;

    /**
     * Index of the current spread. Each spread is two leaves (left and right pages), and the
     * spread is kept within 0..total-1 by clamping.
     */
    private String chapter = "index";
    /**
     * Selected pathway id, or empty. A non-empty value turns the pathways chapter from a button
     * grid into that pathway's prose, and it limits the structures chapter to that pathway.
     */
    private String path = "";
    private int spread;
    private int total = 1;
    /**
     * Wrapped prose rows split into leaves. Only prose chapters fill this field, and only the text
     * branch of extractRenderState reads it.
     */
    private List<List<Row>> leaves = List.of();
    /**
     * Last payload from receive. rows() reads its landmarks and branches arrays when it builds the
     * structures chapter.
     */
    private JsonObject sites;
    private TutorialBook.Layout box;
    private final List<IngredientTile> ingredientTiles = new ArrayList<>();
    private List<TutorialIngredients.Entry> ingredients = List.of();
    private String ingredientQuery = "";
    private EditBox ingredientSearch;
    private Button previous;
    private Button next;

    public TutorialBookScreen(JsonObject sites) {
        super(tr("title"));
        this.sites = sites;
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("lotm.tutorial." + key, args);
    }

    /**
     * Any RuntimeException is swallowed, so the payload is dropped and nothing changes. That
     * covers malformed JSON, a non-object root and missing or mistyped fields. Payloads whose
     * schema is not 1, or whose arrays exceed the size caps, are also dropped. When open is false,
     * the data only replaces sites if this screen is already showing; otherwise it is discarded.
     */
    public static void receive(String raw) {
        try {
            JsonObject j = JsonParser.parseString(raw).getAsJsonObject();
            if (j.get("schema").getAsInt() != 1
                    || j.getAsJsonArray("landmarks").size() > 128
                    || j.getAsJsonArray("branches").size() > 66) return;
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            if (minecraft.player == null) return;
            if (j.get("open").getAsBoolean()) {
                LotmClient.resetMode();
                minecraft.gui.setScreen(new TutorialBookScreen(j));
            } else if (minecraft.gui.screen() instanceof TutorialBookScreen s) {
                s.sites = j;
                s.rebuild();
            }
        } catch (RuntimeException ignored) {}
    }

    @Override
    protected void init() {
        LotmClient.resetMode();
        rebuild();
    }

    private void go(String id) {
        chapter = id;
        path = "";
        spread = 0;
        rebuild();
    }

    private void path(String id) {
        chapter = "pathways";
        path = id;
        spread = 0;
        rebuild();
    }

    /**
     * Clamps to the valid range, so turning past either end leaves spread unchanged. For example,
     * with total 3 and spread 2, turn(1) gives clamp(3, 0, 2) = 2. The call still triggers a full
     * rebuild.
     */
    private void turn(int by) {
        spread = Math.clamp(spread + by, 0, total - 1);
        rebuild();
    }

    /**
     * Wraps addRenderableWidget so that every footer and header button gets its own title as a
     * tooltip. Callers may replace that tooltip afterwards.
     */
    private Button button(Component title, int x, int y, int w, int h, String sigil, Runnable action) {
        BookButton b = addRenderableWidget(new BookButton(title, x, y, w, h, sigil, action));
        b.setTooltip(Tooltip.create(title));
        return b;
    }

    // Recreates every widget for the current chapter and spread; prose is paginated into leaves.
    private void rebuild() {
        // The field resets come before any widgets are recreated. Otherwise rebuildIngredients and
        // the footer code could act on buttons from the previous layout that are no longer on
        // screen.
        clearWidgets();
        ingredientTiles.clear();
        ingredientSearch = null;
        previous = null;
        next = null;
        box = TutorialBook.Layout.at(width, height);
        int w = box.width(), x = box.x(), y = box.y();
        boolean grid = chapter.equals("index") || chapter.equals("pathways") && path.isEmpty();
        if (chapter.equals("ingredients")) {
            // The search box lives on the right page at the top. The left page's title is narrowed
            // to make room for the help button.
            ingredientSearch = addRenderableWidget(new EditBox(font, box.pageX(1) + 5, y + 16, box.pageWidth() - 10, 14, tr("ingredients.search")));
            ingredientSearch.setBordered(false);
            ingredientSearch.setTextColor(INK);
            ingredientSearch.setTextShadow(false);
            ingredientSearch.setMaxLength(80);
            ingredientSearch.setHint(tr("ingredients.search").copy().withStyle(ChatFormatting.DARK_GRAY));
            // The value is restored before the responder is attached. Setting it therefore does
            // not fire the callback, which would otherwise rebuild the tiles and reset spread to 0
            // each time the chapter is rebuilt.
            ingredientSearch.setValue(ingredientQuery);
            // The responder rebuilds only the tiles, not the whole screen, so the edit box keeps
            // its focus and cursor while the player types.
            ingredientSearch.setResponder(value -> {
                ingredientQuery = value;
                spread = 0;
                rebuildIngredients();
            });
            // This call runs before previous and next are created, which is why rebuildIngredients
            // null-checks them. Their active state is set again at the footer.
            rebuildIngredients();
            Button help = button(Component.literal("?"), box.pageX(0) + box.pageWidth() - 20, y + 12, 20, 20, "",
                    () -> go("ingredients_help"));
            help.setTooltip(Tooltip.create(tr("ingredients.guide")));
        } else if (grid) {
            // The index lists every chapter in a single column. The pathways grid shows a fixed 22
            // buttons, laid out in box.columns() columns.
            int count = chapter.equals("index") ? TutorialBook.CHAPTERS.size() : 22;
            int columns = chapter.equals("index") ? 1 : box.columns();
            int per = box.perLeaf(count, columns);
            // Ceiling division over two leaves per spread, with a minimum of 1. For example, count
            // 22 with per 6 gives (22 + 11) / 12 = 2 spreads.
            total = Math.max(1, (count + per * 2 - 1) / (per * 2));
            // Lowers spread when the content now fills fewer spreads than before, for example
            // after the layout changes on a resize.
            spread = Math.min(spread, total - 1);
            // Only the items on the current spread get buttons. For example, on spread 1 with per
            // 6 and 2 columns, i = 19 gives relative 7, so side 1, pos 1, col 1, row 0.
            for (int i = spread * per * 2; i < Math.min(count, (spread + 1) * per * 2); i++) {
                int relative = i - spread * per * 2;
                int side = relative / per, pos = relative % per;
                int col = pos % columns, row = pos / columns;
                // Splits the page width between the columns, leaving 4-pixel gaps. Rows are spaced
                // 28 pixels apart so that 24-pixel buttons have a gap between them.
                int bw = (box.pageWidth() - 4 * (columns - 1)) / columns;
                int bx = box.pageX(side) + col * (bw + 4), by = box.bodyTop() + row * 28;
                if (chapter.equals("index")) {
                    String id = TutorialBook.CHAPTERS.get(i);
                    BookButton b = addRenderableWidget(new BookButton(tr("chapter." + id), bx, by, bw, 24, "",
                            chapterIcon(id), () -> go(id)));
                    b.setTooltip(Tooltip.create(tr("chapter." + id)));
                } else {
                    Catalog.Pathway p = Catalog.INSTANCE.pathways().get(i);
                    button(L10n.component(p.name()), bx, by, bw, 24, p.id(), () -> path(p.id()));
                }
            }
        } else {
            // The altar chapter passes 9 here, and its first leaf is drawn 126 pixels lower (9
            // rows of 14 pixels) to leave room for the recipe. The predicate marks the GOLD
            // heading rows.
            leaves = TutorialBook.paginate(rows(), box.lines(), chapter.equals("altar") ? 9 : 0,
                    line -> line.color() == GOLD);
            // Two leaves per spread, rounded up. For example, 5 leaves give 3 spreads, and the
            // last right page stays blank because extractRenderState skips leaves past the end.
            total = Math.max(1, (leaves.size() + 1) / 2);
            spread = Math.min(spread, total - 1);
        }
        button(tr("index"), x + 12, y + box.height() - 28, 56, 18, "", () -> go("index"));
        previous = button(Component.literal("<"), x + w / 2 - 60, y + box.height() - 28, 22, 18, "", () -> turn(-1));
        // The active flags come from the spread and total values settled above, including any that
        // rebuildIngredients just set.
        previous.active = spread > 0;
        previous.setTooltip(Tooltip.create(tr("previous")));
        next = button(Component.literal(">"), x + w / 2 + 38, y + box.height() - 28, 22, 18, "", () -> turn(1));
        next.active = spread < total - 1;
        next.setTooltip(Tooltip.create(tr("next")));
        button(Component.translatable("gui.done"), x + w - 64, y + box.height() - 28, 52, 18, "", this::onClose);
        if (chapter.equals("ingredients_help")) {
            button(tr("chapter.ingredients"), x + w - 138, y + 12, 122, 18, "", () -> go("ingredients"));
        } else if (chapter.equals("pathways") && !path.isEmpty()) {
            // Unlike go, this keeps path, so the structures chapter opened from a pathway page
            // lists only that pathway.
            button(tr("chapter.structures"), x + w - 138, y + 12, 122, 18, "", () -> {
                chapter = "structures";
                spread = 0;
                rebuild();
            });
        } else if (chapter.equals("structures")) {
            // Only asks the server for fresh data. The reply arrives through receive with open
            // false, which replaces sites and rebuilds the screen in place.
            button(tr("refresh"), x + w - 106, y + 12, 90, 18, "", () -> LotmNetwork.sendAction("tutorial", "", 0));
        }
    }

    /**
     * Chooses the item drawn on each index button. Any chapter id not listed here falls back to a
     * book.
     */
    private static ItemStack chapterIcon(String id) {
        ItemLike item = switch (id) {
            case "start" -> Items.POTION;
            case "pathways" -> Items.ENDER_EYE;
            case "formulas" -> Items.WRITABLE_BOOK;
            case "ingredients" -> Items.AMETHYST_SHARD;
            case "altar" -> LotmMod.ALTAR_ITEM.get();
            case "rituals" -> Items.CANDLE;
            case "sanity" -> Items.LANTERN;
            case "characteristics" -> Items.NETHER_STAR;
            case "artifacts" -> Items.TOTEM_OF_UNDYING;
            case "combat" -> Items.IRON_SWORD;
            case "economy" -> Items.GOLD_NUGGET;
            case "acting" -> Items.FEATHER;
            case "structures" -> Items.COMPASS;
            case "controls" -> Items.REDSTONE;
            default -> Items.BOOK;
        };
        return new ItemStack(item);
    }

    /**
     * Recreates only the tile widgets. The search box, footer and help buttons are left untouched,
     * so this can run from the search responder.
     */
    private void rebuildIngredients() {
        ingredientTiles.forEach(this::removeWidget);
        ingredientTiles.clear();
        ingredients = TutorialIngredients.search(ingredientQuery);
        int per = box.ingredientsPerLeaf(), columns = box.ingredientColumns();
        int cellWidth = (box.pageWidth() - 4 * (columns - 1)) / columns;
        // Uses the same ceiling division as the grid. For example, 25 matches with per 8 gives (25
        // + 15) / 16 = 2 spreads, and an empty result still counts as 1.
        total = Math.max(1, (ingredients.size() + per * 2 - 1) / (per * 2));
        spread = Math.clamp(spread, 0, total - 1);
        for (int i = spread * per * 2; i < Math.min(ingredients.size(), (spread + 1) * per * 2); i++) {
            // side picks the page and pos picks the cell. Cells sit 30 pixels apart vertically, so
            // each 26-pixel tile has a 4-pixel gap below it.
            int relative = i - spread * per * 2, side = relative / per, pos = relative % per;
            IngredientTile tile = addRenderableWidget(new IngredientTile(ingredients.get(i),
                    box.pageX(side) + pos % columns * (cellWidth + 4),
                    box.ingredientTop() + pos / columns * 30, cellWidth));
            ingredientTiles.add(tile);
        }
        if (previous != null) previous.active = spread > 0;
        if (next != null) next.active = spread < total - 1;
    }

    /**
     * Wraps to 4 pixels less than the page width and adds one blank row, in the same colour, after
     * each paragraph as spacing.
     */
    private void add(List<Row> rows, Component text, int color) {
        for (FormattedCharSequence line : font.split(text, box.pageWidth() - 4)) {
            rows.add(new Row(line, color));
        }
        rows.add(new Row(FormattedCharSequence.EMPTY, color));
    }

    private void para(List<Row> rows, String key) {
        add(rows, tr(key), INK);
    }

    private List<Row> rows() {
        ArrayList<Row> rows = new ArrayList<>();
        if (chapter.equals("pathways")) {
            para(rows, "pathway_help");
            // For a pathway, each sequence adds three paragraphs: a GOLD heading with its level
            // and name, a MUTED playable-or-planned note and an INK summary.
            for (Catalog.Sequence s : TutorialBook.sequences(path)) {
                add(rows, tr("sequence", s.level(), L10n.component(s.name())), GOLD);
                add(rows, tr(TutorialBook.playable(s.level()) ? "playable" : "planned"), MUTED);
                add(rows, L10n.component(s.summary()), INK);
            }
        } else if (chapter.equals("structures")) {
            para(rows, "structures.0");
            para(rows, "structures.1");
            for (Catalog.Pathway p : Catalog.INSTANCE.pathways()) {
                // An empty path lists every pathway. A set path skips all the others.
                if (!path.isEmpty() && !path.equals(p.id())) continue;
                ExpansionWorldCatalog.Organization org = ExpansionWorldCatalog.INSTANCE.organization(p.id());
                add(rows, L10n.component(p.name()).append(" — ").append(L10n.component(org.name())), GOLD);
                MutableComponent biomes = Component.empty();
                for (String id : org.biomes()) {
                    if (!biomes.getString().isEmpty()) biomes.append(", ");
                    // Turns a namespaced id into a vanilla translation key. For example,
                    // minecraft:plains becomes biome.minecraft.plains.
                    biomes.append(Component.translatable("biome." + id.replace(':', '.')));
                }
                add(rows, tr("biomes", biomes), INK);
                // count covers both landmarks and branch coordinates for this pathway. The no_site
                // paragraph appears only when both are absent.
                int count = 0;
                for (JsonElement value : sites.getAsJsonArray("landmarks")) {
                    JsonObject v = value.getAsJsonObject();
                    if (!p.id().equals(v.get("pathway").getAsString())) continue;
                    location(rows, v);
                    count++;
                }
                for (JsonElement value : sites.getAsJsonArray("branches")) {
                    JsonObject v = value.getAsJsonObject();
                    if (!p.id().equals(v.get("pathway").getAsString())) continue;
                    add(rows, tr("branch", v.get("x").getAsInt(), v.get("y").getAsInt(), v.get("z").getAsInt()), INK);
                    count++;
                }
                if (count == 0) para(rows, "no_site");
            }
            add(rows, tr("neutral"), GOLD);
            // Landmarks with an empty pathway string are listed under the neutral heading. They
            // are added after every pathway, including when path limits the list above.
            for (JsonElement value : sites.getAsJsonArray("landmarks")) {
                JsonObject v = value.getAsJsonObject();
                if (v.get("pathway").getAsString().isEmpty()) location(rows, v);
            }
        } else {
            // The ingredients help page reuses the ingredients prose keys.
            String proseChapter = chapter.equals("ingredients_help") ? "ingredients" : chapter;
            para(rows, proseChapter + ".0");
            para(rows, proseChapter + ".1");
            if (chapter.equals("controls")) {
                add(rows, tr("actual_keys", LotmClient.menuKeyLabel(), LotmClient.modeKeyLabel(),
                        LotmClient.auxiliaryKeyLabel(), LotmClient.cancelKeyLabel(), LotmClient.previousKeyLabel(),
                        LotmClient.nextKeyLabel()), INK);
            }
        }
        return rows;
    }

    private void location(List<Row> rows, JsonObject v) {
        String name = v.get("name").getAsString();
        // Names that begin with lotm. are used directly as translation keys. Any other name goes
        // through L10n.component.
        add(rows, name.startsWith("lotm.") ? Component.translatable(name) : L10n.component(name), GOLD);
        String state = v.get("state").getAsString();
        add(rows, tr("state." + state), MUTED);
        // Exact sites show x, y and z. Others show only x and z as a region.
        add(rows, v.get("exact").getAsBoolean()
                ? tr("exact", v.get("x").getAsInt(), v.get("y").getAsInt(), v.get("z").getAsInt())
                : tr("region", v.get("x").getAsInt(), v.get("z").getAsInt()), INK);
        add(rows, tr(v.get("settlement").getAsBoolean() ? "services" : "divine_site"), MUTED);
    }

    private void recipe(GuiGraphicsExtractor graphics, int x, int y) {
        graphics.text(font, tr("craft_grid"), x, y, INK, false);
        int sy = y + 16;
        // Draws a 3 by 3 grid of 18-pixel slots. In TutorialBook.ALTAR_PATTERN, an L places
        // leather, any other non-space character places planks, and a space leaves the slot empty.
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            int px = x + col * 18, py = sy + row * 18;
            graphics.fill(px, py, px + 18, py + 18, 0xFF978771);
            graphics.fill(px + 1, py + 1, px + 17, py + 17, 0xFFC8BCA3);
            char c = TutorialBook.ALTAR_PATTERN.get(row).charAt(col);
            if (c != ' ') graphics.item(new ItemStack(c == 'L' ? Items.LEATHER : Items.OAK_PLANKS), px + 1, py + 1);
        }
        graphics.text(font, ">", x + 60, sy + 23, INK, false);
        graphics.item(new ItemStack(LotmMod.ALTAR_ITEM.get()), x + 76, sy + 19);
        graphics.text(font, tr("any_planks"), x, sy + 61, MUTED, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
        graphics.fill(0, 0, width, height, 0xB0151210);
        int x = box.x(), y = box.y(), w = box.width(), h = box.height();
        graphics.fill(x + 3, y + 4, x + w + 3, y + h + 4, 0xA0000000);
        graphics.fill(x, y, x + w, y + h, 0xFF352922);
        graphics.outline(x, y, w, h, 0xFF877040);
        graphics.fill(x + 5, y + 5, x + w - 5, y + h - 33, PAPER);
        graphics.fill(x + 5, y + 5, x + 9, y + h - 33, 0xFFDDCFAD);
        graphics.fill(x + w - 9, y + 5, x + w - 5, y + h - 33, 0xFFDDCFAD);
        graphics.fill(x + w / 2 - 4, y + 5, x + w / 2 + 4, y + h - 33, 0xFFE3D7B9);
        graphics.fill(x + w / 2 - 1, y + 8, x + w / 2 + 1, y + h - 37, 0xFFCABD9B);
        for (int side = 0; side < 2; side++) {
            int px = box.pageX(side);
            graphics.fill(px, y + 42, px + box.pageWidth(), y + 43, 0xFFB5A37A);
            graphics.fill(px, y + h - 52, px + box.pageWidth(), y + h - 51, 0xFFD6C9A8);
            // Numbers the pages from the spread. For example, spread 1 labels its pages 3 and 4,
            // out of total * 2.
            graphics.text(font, Component.translatable("book.pageIndicator", spread * 2 + side + 1, total * 2),
                    px, y + h - 46, MUTED, false);
        }
        Component title = chapter.equals("index") ? getTitle()
                : chapter.equals("ingredients_help") ? tr("ingredients.guide")
                : chapter.equals("pathways") && !path.isEmpty() ? L10n.component(Catalog.INSTANCE.pathway(path).name())
                : tr("chapter." + chapter);
        // Narrows the title to leave room for the buttons at the top right. The 165-pixel reserve
        // applies whenever a 122- or 90-pixel header button is shown. On the ingredients page, the
        // title keeps clear of the 20-pixel help button.
        int titleWidth = chapter.equals("ingredients") ? box.pageWidth() - 26 :
                w - (chapter.equals("structures") || chapter.equals("ingredients_help") || !path.isEmpty() ? 165 : 35);
        graphics.text(font, font.plainSubstrByWidth(title.getString(), titleWidth), x + 16, y + 17, INK, false);
        // Hovering the title area shows the full title, since the drawn text may be cut off.
        if (mx >= x + 16 && mx < x + 16 + titleWidth && my >= y + 12 && my < y + 32) {
            graphics.setTooltipForNextFrame(title, mx, my);
        }
        // True exactly for prose chapters: the ones where rebuild filled leaves rather than
        // building a button grid or ingredient tiles.
        boolean text = !chapter.equals("index") && !chapter.equals("ingredients")
                && (!chapter.equals("pathways") || !path.isEmpty());
        if (text) {
            for (int side = 0; side < 2; side++) {
                int leaf = spread * 2 + side;
                if (leaf >= leaves.size()) continue;
                // On the altar's first leaf, the prose starts 126 pixels lower so it sits below
                // the recipe drawn at bodyTop.
                int by = box.bodyTop() + (chapter.equals("altar") && leaf == 0 ? 126 : 0);
                for (Row line : leaves.get(leaf)) {
                    graphics.text(font, line.text(), box.pageX(side), by, line.color(), false);
                    by += 14;
                }
            }
            if (chapter.equals("altar") && spread == 0) recipe(graphics, box.pageX(0), box.bodyTop());
        }
        if (chapter.equals("ingredients")) {
            graphics.fill(box.pageX(1), y + 11, box.pageX(1) + box.pageWidth(), y + 35, 0xFFB5A37A);
            graphics.fill(box.pageX(1) + 1, y + 12, box.pageX(1) + box.pageWidth() - 1, y + 34, 0xFFFFFBEE);
            for (int side = 0; side < 2; side++) {
                int by = box.bodyTop();
                Component caption = side == 0
                        ? tr("ingredients.hover")
                        : tr("ingredients.count", ingredients.size(), TutorialIngredients.entries().size());
                for (FormattedCharSequence line : font.split(caption, box.pageWidth())) {
                    // Stops captions before they run into the tile grid. Lines advance 12 pixels
                    // and are drawn 9 pixels tall.
                    if (by + 9 > box.ingredientTop() - 4) break;
                    graphics.text(font, line, box.pageX(side), by, MUTED, false);
                    by += 12;
                }
            }
            if (ingredients.isEmpty()) {
                int by = box.ingredientTop();
                for (FormattedCharSequence line : font.split(tr("ingredients.empty"), box.pageWidth())) {
                    graphics.text(font, line, box.pageX(0), by, INK, false);
                    by += 14;
                }
            }
        }
        // Centres the spread counter in the footer between the previous and next buttons.
        graphics.text(font, spread + 1 + " / " + total, x + w / 2 - font.width(spread + 1 + " / " + total) / 2,
                y + h - 23, 0xFFF3E4BA, false);
        // Called last so the widgets draw on top of the pages and text above.
        super.extractRenderState(graphics, mx, my, delta);
    }

    // O/N turn forward and P/K turn back; O and P stay typable while the search box has focus.
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (ingredientSearch != null && ingredientSearch.isFocused()
                && (event.key() == GLFW.GLFW_KEY_O || event.key() == GLFW.GLFW_KEY_P)) {
            // Lets the search box receive O and P as typed letters instead of page turns. N and K
            // still turn pages even while the box has focus.
            return super.keyPressed(event);
        }
        if (event.key() == GLFW.GLFW_KEY_O || event.key() == GLFW.GLFW_KEY_N) {
            turn(1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_P || event.key() == GLFW.GLFW_KEY_K) {
            turn(-1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the book is open.
        return false;
    }

    @Override
    public void onClose() {
        // Resets the client mode both when the book opens and when it closes.
        LotmClient.resetMode();
        minecraft.gui.setScreen(null);
    }

    /**
     * Book-styled button. A non-empty sigil is drawn in a dark square and takes precedence over
     * the item icon.
     */
    private static final class BookButton extends Button {
        final String sigil;
        final ItemStack icon;

        BookButton(Component name, int x, int y, int w, int h, String sigil, Runnable run) {
            this(name, x, y, w, h, sigil, ItemStack.EMPTY, run);
        }

        BookButton(Component name, int x, int y, int w, int h, String sigil, ItemStack icon, Runnable run) {
            super(x, y, w, h, name, b -> run.run(), DEFAULT_NARRATION);
            this.sigil = sigil;
            this.icon = icon;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
            boolean focus = isHoveredOrFocused();
            graphics.fill(getX(), getY(), getRight(), getBottom(), focus ? GOLD : 0xFFBCAF8B);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, focus ? 0xFFFFFBED : 0xFFEDE3CA);
            if (isFocused()) graphics.outline(getX(), getY(), getWidth(), getHeight(), INK);
            // Text starts after a 25-pixel inset when a sigil or icon takes the left slot, and
            // after 5 pixels otherwise.
            int inset = sigil.isEmpty() && icon.isEmpty() ? 5 : 25;
            if (!sigil.isEmpty()) {
                graphics.fill(getX() + 3, getY() + 3, getX() + 21, getY() + 21, 0xFF27252A);
                GrimoireSkin.sigil(graphics, sigil, getX() + 4, getY() + 4, 16);
            } else if (!icon.isEmpty()) graphics.item(icon, getX() + 4, getY() + (getHeight() - 16) / 2);
            var font = net.minecraft.client.Minecraft.getInstance().font;
            // Cuts the label to fit the remaining width, using at least 1 pixel so the width is
            // never zero or negative. Inactive buttons use the muted colour.
            graphics.text(font, font.plainSubstrByWidth(getMessage().getString(), Math.max(1, getWidth() - inset - 4)),
                    getX() + inset, getY() + (getHeight() - 8) / 2, active ? INK : MUTED, false);
        }
    }

    /**
     * A 26-pixel-high ingredient cell showing the item and its title. The full description appears
     * as both its tooltip and its narration.
     */
    private static final class IngredientTile extends AbstractWidget {
        private final TutorialIngredients.Entry entry;
        private final ItemStack stack;
        private final Component description;

        IngredientTile(TutorialIngredients.Entry entry, int x, int y, int width) {
            super(x, y, width, 26, entry.title());
            this.entry = entry;
            // Looks up the item from the registry id given in the entry.
            stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.registryId())));
            MutableComponent text = Component.empty();
            for (Component line : TutorialIngredients.tooltip(entry)) {
                // Puts a newline before every tooltip line except the first, because the siblings
                // list is empty only until a line has been appended.
                if (!text.getSiblings().isEmpty()) text.append("\n");
                text.append(line);
            }
            description = text;
            setTooltip(Tooltip.create(description));
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
            boolean focus = isHoveredOrFocused();
            graphics.fill(getX(), getY(), getRight(), getBottom(), focus ? GOLD : 0xFFCABF9E);
            graphics.fill(getX() + 1, getY() + 1, getRight() - 1, getBottom() - 1, focus ? 0xFFFFFCF1 : 0xFFEDE6D2);
            if (isFocused()) graphics.outline(getX(), getY(), getWidth(), getHeight(), INK);
            graphics.fill(getX() + 3, getY() + 3, getX() + 23, getY() + 23, PAPER);
            graphics.item(stack, getX() + 5, getY() + 5);
            var font = net.minecraft.client.Minecraft.getInstance().font;
            var label = font.split(getMessage(), Math.max(1, getWidth() - 30));
            // Shows at most two wrapped title lines, centred vertically in the 26-pixel tile at 10
            // pixels per line.
            int lines = Math.min(2, label.size());
            int by = getY() + (getHeight() - lines * 10) / 2;
            for (int i = 0; i < lines; i++) {
                graphics.text(font, label.get(i), getX() + 27, by,
                        entry.referenceOnly() ? MUTED : INK, false);
                by += 10;
            }
            // Reference-only entries get muted text and a narrow bar along their right edge.
            if (entry.referenceOnly()) graphics.fill(getRight() - 4, getY() + 3,
                    getRight() - 2, getBottom() - 3, 0xFF98876B);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            output.add(NarratedElementType.TITLE, description);
        }
    }
}
