package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The user account that the account items of the pages show (PageWindow ops 60 and 61).
 * Signing in belongs to UC's service, which this build has not: there is no account, so op 61 shows the
 * default icon, and op 60 items ({label, address}) are drawn as links that open their address.
 */
public final class Game {
    public String accountName = null;
    private Image icon = null;
    private BrowserScreen screen;

    public Game(BrowserScreen screen) {
        this.screen = screen;
    }

    public final Image getIcon() {
        return this.icon;
    }

    /**
     * Draws the label of a bare String item, or of element 0 of an array item, in palette colour
     * 250. Returns false, drawing nothing, when there is no label.
     */
    public final boolean drawItem(Painter g, Page page, byte[] op, int[] bounds, Object item) {
        String label = part(item, 0);
        if (label == null) {
            return false;
        }
        g.setColor(Config.palette[250]);
        g.setFont(page.font);
        g.drawText(label, bounds[0], bounds[1], bounds[2], bounds[3], 1, 2, "...", true, 0);
        return true;
    }

    /**
     * Opens the item's address (element 1) and returns 62. Returns 0 when there is none, so a bare
     * String item never navigates.
     */
    public final int handleItem(Page page, byte[] op, Object item) {
        String url = part(item, 1);
        if (HtmlLexer.isEmpty(url)) {
            return 0;
        }
        this.screen.navigateTo(url, 0);
        return 62;
    }

    /**
     * Array elements must be Strings. An array too short for the index gives null.
     */
    private static String part(Object item, int index) {
        if (item instanceof String) {
            return index == 0 ? (String) item : null;
        }
        if (item instanceof Object[] && ((Object[]) item).length > index) {
            return (String) ((Object[]) item)[index];
        }
        return null;
    }
}
