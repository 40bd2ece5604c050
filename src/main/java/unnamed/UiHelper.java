package unnamed;

/**
 * The status display of the current page (ids -12 show, 65 hide): title, address and
 * the amount loaded, in the screen's message panel.
 */
public final class UiHelper {

    public static void showStatus() {
        BrowserScreen screen = BrowserScreen.getInstance();
        PageWindow window = screen.getCurrentTab();
        Page page;
        if (window == null || (page = window.getActivePage()) == null) {
            return;
        }
        StringBuffer text = new StringBuffer();
        String title = page.getTitle();
        if (HtmlLexer.isNotEmpty(title)) {
            text.append(title).append('\n');
        }
        text.append(HtmlLexer.nullToEmpty(page.url));
        if (window.indicator != null) {
            text.append('\n').append(window.indicator.getLoadedKb()).append('K');
        }
        screen.showStatus(text.toString());
    }

    public static void hideStatus() {
        BrowserScreen.getInstance().hidePanel();
    }
}
