package unnamed;

/**
 * The controller of the page-information window (BrowserScreen.openInfoPanel): lists the title and the
 * request id of a page in the window's own page; its right soft key closes the window.
 */
public final class InfoPanel extends Node {
    /**
     * Set by init; open only checks labels, never this flag.
     */
    public static boolean initialized = false;
    private static String[] labels = null;

    public InfoPanel(BrowserScreen screen, PageWindow window) {
        super(screen, window);
    }

    public final void init() {
        // The labels are static and shared by every panel. Label i goes with values[i] in open:
        // the title first, then the id.
        labels = new String[]{Strings.get(102), Strings.get(99)};
        initialized = true;
    }

    public final void open(int mode, String title, String id) {
        if (labels == null) {
            init();
        }
        Page page = this.host.getActivePage();
        this.frame = page;
        page.setMode(mode);
        page.setTitle(Strings.get(88));
        String[] values = {title, id};
        for (int i = 0; i < values.length; i++) {
            page.addText(labels[i]);
            page.newLine();
            // An empty value is shown as one space, so the line under its label still holds text.
            page.addText(HtmlLexer.isEmpty(values[i]) ? " " : values[i]);
            page.newLine();
        }
        page.finish();
        // Only the right soft key is set, and the left one is cleared.
        this.host.setCommands(null, this.context.closeWindowCommand);
    }

    public final void handleCommand(Action action) {
        this.host.executeCommand(action);
    }
}
