/*
 * Computes the journal panel's screen rectangles from the viewport: panel width and left edge, tab
 * grid, content band, action-button band and footer line. The number of action rows defaults per
 * tab.
 */
package br.com.dalnoren.client;

public record JournalLayout(int left, int panelWidth, int columns, int tabRows, int contentTop, int contentBottom, int actionTop, int footerY) {
    public static JournalLayout forViewport(int width, int height, int tab) {
        return forViewport(width, height, tab, tab == 5 ? 3 : tab == 1 ? 2 : tab == 3 ? 1 : 0);
    }
    /**
     * Example: 800 by 480 on tab 5 gives a 760-wide panel and one row of 7 tabs, with content
     * starting at 54 and the footer at 454. Three rows of 23 start the actions at 382 and end
     * content at 377. Tab 1 always reserves 44 pixels, and content keeps at least 12 pixels of
     * height.
     */
    public static JournalLayout forViewport(int width, int height, int tab, int actionRows) {
        int panelWidth = Math.min(760, Math.max(180, width - 20));
        // Seven tabs: one row on wide panels, otherwise rows of four.
        int columns = panelWidth >= 570 ? 7 : 4;
        int rows = (7 + columns - 1) / columns;
        int top = 32 + rows * 22;
        actionRows = Math.clamp(actionRows, 0, 3);
        int footer = height - 26;
        int buttonHeight = tab == 1 ? 44 : actionRows * 23;
        int actionTop = footer - buttonHeight - 3;
        int maxContentBottom = actionRows == 0 ? footer - 12 : actionTop - 5;
        return new JournalLayout((width - panelWidth) / 2, panelWidth, columns, rows,
                top, Math.max(top + 12, maxContentBottom), actionTop, footer);
    }
}
