package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main browser screen/canvas. Manages tabs, the tab bar, status popups and
 * command dispatch.
 */
public class BrowserScreen extends BaseCanvas implements CommandListener {
    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector(4);
    public byte activeTab = -1;
    public int activeIndex = -1;
    public static byte downloadMode = -1;
    private int lastAlpha = 0;
    public byte state2;
    public static byte layoutMode = 0;
    public static byte keyMode = 0;
    public static int defaultColor = 0xFFFFFF;
    public byte[] pageData2 = null;
    private static long lastNavigateTime = 0;
    private static boolean navigateBlocked = false;
    public static int screenWidth = 0;
    public static int pageHeight = 0;
    public static int[] lowerBounds = new int[] { 0, 0 };
    private static int tabBarTop = 0;
    public static int maxCacheSize = 0;

    public static String lastUrl = "";
    public static String lastTitle = "";
    public static String lastHost = "";
    public Image[] icons = new Image[24];
    int bannerX = 0;
    int bannerY = 0;
    int[] bannerSize = new int[2];
    public short renderTimeMillis = 0;
    public static long lastActionTime = 0;
    public static boolean dialogsEnabled = true;
    public static boolean enabled = true;
    public static boolean cookiesEnabled = false;
    public static long startTime;

    public Action backCommand = new Action(Strings.get(0x1a0), (short) -1);
    public Action backCommand2 = new Action(Strings.get(0x1a1), (short) -1);
    public Action banner = new Action(Strings.get(0x1a7), (short) -1);
    public Action homeCommand = new Action(Strings.get(0x3a), (short) -1);
    public Action bookmarkCommand = new Action(Strings.get(0x1a8), (short) -1);
    public Action homeCommand2;
    public Action exitCommand;
    public Action extraCommand;
    public Action leftItem;
    public Action openCommand;
    public Action exitCommand2;
    public Action centerItem;
    public Action helpCommand;
    public Command cancelCommand2;
    public byte panelState = 0;
    private int lastAction = -2;
    private static byte PANEL_OPEN = 2;
    private static byte PANEL_OPENING = 4;
    private static byte PANEL_CLOSING = 8;
    private static byte extraLayerFlag = 0;
    private static Timer panelTimer = null;
    private static int[] panelRect = new int[4];
    private static char[][] panelLines = null;
    private int pageOffset = 0;
    public Session2 session = null;
    public static byte lastKey2 = 0;
    private static byte maxHistory = 20;
    private PageFinder currentPage;

    protected static void addToHistory(String url, Vector history) {
        if (HtmlLexer.isEmpty(url)) {
            return;
        }

        int len = history.size();
        int j = 0;
        while (j < len) {
            if (!url.equals((String) history.elementAt(j))) {
                j++;
                continue;
            }
            if (j == 0) {
                return;
            }

            history.removeElementAt(j);
            break;
        }

        history.insertElementAt(url, 0);
        if (history.size() > 10) {
            history.removeElementAt(history.size() - 1);
        }
    }

    public static void recordPage(Page page, String url) {
        Vector bookmarkList = Bookmarks.entries;
        String pageUrl = page != null && page.url != null ? page.url : url;
        if (HtmlLexer.isEmpty(pageUrl) ||
                pageUrl.startsWith("t:") ||
                UrlUtil.isExternal(pageUrl) ||
                pageUrl.startsWith("http://command/command=")) {
            return;
        }

        String title = null;
        try {
            title = page.getTitle();
        } catch (Exception e) {
        }

        TreeNode node;
        (node = new TreeNode()).title = HtmlLexer.isEmpty(title) ? pageUrl : title;
        node.url = pageUrl;
        node.kind = page != null ? (byte) ((int[]) page.properties[9])[0] : 0;

        for (int j = bookmarkList.size() - 1; j >= 0; j--) {
            TreeNode item;
            if ((item = (TreeNode) bookmarkList.elementAt(j)) != null &&
                    item.url != null && item.url.equals(node.url)) {
                bookmarkList.removeElementAt(j);
            }
        }

        if (bookmarkList.size() < maxHistory) {
            bookmarkList.addElement(node);
            return;
        }
        bookmarkList.removeElementAt(0);
        bookmarkList.addElement(node);
    }

    public final void openUrlIfExternal(String url) {
        if (tryPlatformRequest(url) == 1) {
            // Launched an external app
            BrowserScreen self = this;
            if (Settings.exitOnExternalLaunch()) {
                self.exit();
            }
        }
    }

    public final void openUrlOrHome(String url) {
        int result;
        if ((result = tryPlatformRequest(url)) == 2 ||
                result == 1 && Settings.confirmExternalLaunch()) {
            showScreen(Strings.get(0x90), null);
        }
    }

    public static void clearHistory2() {
        ByteUtil.releaseTables(ByteUtil.firstTable, ByteUtil.secondTable);
        ByteUtil.firstTable = null;
        ByteUtil.secondTable = null;
    }

    /**
     * Try to open a URL as a platform request.
     * @return 1 if handled externally, 0 if not, 2 if error
     */
    private final int tryPlatformRequest(String url) {
        try {
            String platformUrl = ScreenController.toPlatformUrl(url);
            if (webClient.platformRequest(platformUrl)) {
                return 1;
            }

            return 0;
        } catch (Throwable e) {
            return 2;
        }
    }

    private void showScreen(String text, Displayable displayable) {
        if (displayable == null) {
            displayable = this.display.getCurrent();
        }

        ByteUtil.showScreen(this.display, text, displayable);
    }

    public final void showUrl(String url) {
        showScreen(url, null);
    }

    public final void showUrlIfIdle(String url) {
        if (extraLayerFlag == 0) {
            showScreen(url, null);
        }
    }

    public final void showSettings() {
        showScreen(Strings.get(0x5e), null);
    }

    public final void showHelp() {
        showScreen(Strings.get(0x60), null);
    }

    /**
     * Passes the selected text, or else the current page URL, to the form.
     */
    private void showBrowserInfo() {
        if (SelectionManager.getInstance().isActive()) {
            showSmsForm(null, SelectionManager.getInstance().getSelectedText(), null);
            return;
        }

        String pageUrl = getCurrentTab().getActivePage().url;

        BrowserScreen self = this;
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(HtmlLexer.isEmpty(pageUrl) ? "http://wap.browser.example" : pageUrl).append(" ").append("(Pocket Surfer)");
        self.showSmsForm(null, buffer.toString(), null);
    }

    /**
     * Navigates to the startpage.
     * If active tab is an overlay, it is first reset.
     * If there is an active navigation, it is reset.
     */
    public final void goToStartPage() {
        ActiveScreen tab;
        if ((tab = getCurrentTab()) != null && tab.isActiveOverlay()) {
            tab.reset();
        }

        if (state2 == 1) {
            resetNavigation();
            state2 = 0;
        }

        navigateTo("ext:startpage", 0);
    }

    public final boolean runCommandIfEnabled(int id) {
        boolean z = true;
        if (Settings.getKeyFilter().isAllowed(id)) {
            z = runCommandWithRetry(id);
        }

        return z;
    }

    private boolean runCommandWithRetry(int id) {
        boolean z = false;
        long currentTimeMillis = System.currentTimeMillis();
        if (navigateBlocked) {
            if (currentTimeMillis - lastNavigateTime < 8000) {
                return false;
            }

            navigateBlocked = false;
        }

        int attempt = 0;
        while (true) {
            switch (attempt) {
                case 0:
                    Page page = null;
                    try {
                        page = getActiveTab().getActivePage();
                    } catch (Exception e) {
                    }

                    Refresher.update(1, page);
                    Refresher.update(2, null);
                    ContextHelper.clear();

                    Settings.clearCache();
                    break;

                case 1:
                    int step = attempt;
                    BrowserScreen self = this;
                    int size = self.tabs.size();
                    int[][] sizes = new int[2][size];
                    for (int j = 0; j < size; j++) {
                        ActiveScreen tab = (ActiveScreen) self.tabs.elementAt(j);
                        sizes[0][j] = j;
                        sizes[1][j] = tab.items.size();
                    }

                    int[] order = ByteUtil.sortRows(sizes)[0];
                    ActiveScreen tab;
                    for (int j = 0; j < order.length && ((tab = (ActiveScreen) self.tabs.elementAt(order[j])) == null || !(z = tab.dispatchKey(id, step))); j++) {
                    }
                    break;

                case 2:
                    clearImageCache();
                    Page.cache.clear();
                    Settings.clearCache();
                    break;

                default:
                    break;
            }
            if (z || (z = !Settings.getKeyFilter().isAllowed(id)) || attempt == 3) {
                break;
            }
            attempt++;
        }

        if (!z) {
            navigateBlocked = true;
            lastNavigateTime = System.currentTimeMillis();
        }

        return z;
    }

    public final boolean canLoadTrustedPage() {
        return runCommandIfEnabled(131072);
    }

    public final int mapCommandCode(int id) {
        int code = id;
        BrowserScreen self = this;
        BrowserScreen screen = this;
        int useMapping;
        if (!ContentHolder.of(this).isActive() && !TextEditor.getInstance().isActive()) {
            if (!KeyMapping.isMode0()) {
                useMapping = 1;
            } else if (!KeyUtil.isHandled(code)) {
                useMapping = 0;
            } else if (screen.getCurrentTab().getPage() != null && screen.getCurrentTab().getPage().type == 1) {
                useMapping = 0;
            } else if (screen.getCurrentTab().popupMenu != null && screen.getCurrentTab().popupMenu.type == 1) {
                useMapping = 0;
            } else {
                useMapping = 1;
            }
        } else {
            useMapping = 0;
        }

        if (useMapping != 0) {
            return KeyMapping.getMappedCode(code);
        }

        if (!ContentHolder.of(self).isActive() &&
                Settings.swapSoftKeys()) {
            switch (code) {
                case 112:
                    return -7;
                case 113:
                    return -6;
                default:
                    break;
            }
        }

        return code;
    }

    private void handleCommand(int id, int[] ints) {
        ActiveScreen tab;
        if ((tab = getCurrentTab()).popupMenu != null &&
                tab.popupMenu.type == 1) {
            return;
        }

        if (!(tabs.size() >= 2) || ContentHolder.of(this).isActive()) {
            return;
        }

        switch (panelState) {
            case 0:
                switch (id) {
                    case -2031:
                    case 1:
                        if (Flags.isSet(ints[0], 2)) {
                            ints[0] |= 4;
                            ints[0] &= -3;
                            setPanelState((byte) 8, false);
                            setPageMode(4);
                        } else {
                            ints[0] |= 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (id) {
                    case -2035:
                    case -2003:
                    case 8:
                        this.tabs.size();
                        this.closeTab();
                        ints[0] |= 4;
                        setPageMode(62);
                        break;
                    case -2034:
                    case -2010:
                    case 5:
                        this.selectNextTab();
                        ints[0] |= 4;
                        this.pendingFlags |= 62;
                        break;
                    case -2033:
                    case 2:
                        this.selectPreviousTab();
                        ints[0] |= 4;
                        setPageMode(62);
                        break;
                    case -2032:
                    case 6:
                        ints[0] |= 2;
                        setPanelState((byte) 16, false);
                        setPageMode(4);
                        break;
                    case -2031:
                    case 1:
                        ints[0] |= 4;
                        if (this.pendingFlags != 0) {
                            setPageMode(4);
                        }
                        break;
                    case -8:
                        break;
                    default:
                        ints[0] |= 4;
                        setPanelState((byte) 0, false);
                        setPageMode(4);
                        break;
                }
                break;
            case 4:
                if (id != -2010 && id != -2036 && id != -2009 &&
                        id != -2011 && id != -2023 &&
                        id != -8) {
                    setPanelState((byte) 0, false);
                    setPageMode(4);
                }
                break;
            case 8:
                if (id != 1 && id != -2031) {
                    break;
                }

                if (this.pendingFlags != 0) {
                    setPageMode(4);
                }
                ints[0] |= 4;
                this.lastAction = -100;
                break;
            default:
                break;
        }
        this.refreshLayout();
    }

    public final void closePanel() {
        if (!(tabs.size() >= 2) || ContentHolder.of(this).isActive()) {
            return;
        }

        if (panelState == 2) {
            setPanelState((byte) 16, true);
            return;
        }
        if (panelState == 4) {
            setPanelState((byte) 0, true);
        }
    }

    public final void setPanelState(byte state, boolean z) {
        if (!(tabs.size() >= 2) || ContentHolder.of(this).isActive()) {
            return;
        }

        int compact = layoutMode == 2 || layoutMode == 1 ? 1 : 0;
        BrowserScreen self;
        byte newState;
        switch (state) {
            case 0:
                lastAction = compact != 0 ? 0 : lowerBounds[1] - lowerBounds[0] - 7;
                self = this;
                newState = 0;
                self.panelState = newState;
                break;
            case 2:
                if (panelState == 8) {
                    lastAction = compact != 0 ? 0 : 1;
                    self = this;
                    newState = 2;
                    self.panelState = newState;
                }
                break;
            case 4:
                lastAction = compact != 0 ? 0 : 1;
                self = this;
                newState = 4;
                self.panelState = newState;
                break;
            case 8:
                if (panelState == 0) {
                    panelState = compact != 0 ? (byte) 2 : (byte) 8;
                    lastAction = compact != 0 ? 0 : lowerBounds[1] - lowerBounds[0] - 5;
                }
                break;
            case 16:
                self = this;
                newState = compact != 0 ? (byte) 0 : (byte) 16;
                self.panelState = newState;
                break;
            default:
                break;
        }

        if (z) {
            requestRepaint();
        }
    }

    private void paintTabs(Painter painter) {
        int count;
        if ((count = tabs.size()) < 2) {
            return;
        }

        int tabBarTop = BrowserScreen.tabBarTop;
        int size = tabs.size();
        int tabWidth = count == 2 ? (BrowserScreen.screenWidth - 4) / 2 : 10 * (BrowserScreen.screenWidth - 4) / (count * 10 + 3);
        int currentWidth = BrowserScreen.screenWidth - 4 - tabWidth * (count - 1);
        int x = 2;
        int tabY = lastAction + 2;
        int screenWidth = BrowserScreen.screenWidth;
        int height = lowerBounds[1] - lowerBounds[0];
        String title = null;
        painter.setOrigin(0, 0);
        int[] colors;
        int textColorIndex;
        if (panelState != 4) {
            colors = Config.palette;
            textColorIndex = 79;
        } else {
            colors = Config.palette;
            textColorIndex = 93;
        }
        int[] colors1 = Config.palette;
        int[] colors2 = Config.palette;
        painter.begin();
        painter.pushState();
        painter.graphics.setColor(Config.palette[131]);
        if (layoutMode == 2 || layoutMode == 1) {
            painter.graphics.setClip(0, 0, screenWidth, height);
            painter.graphics.fillRect(0, 0, screenWidth, height);
        }
        painter.graphics.setClip(0, 0, screenWidth, height);
        boolean showText = panelState != 0 && layoutMode != 2 && layoutMode != 1;
        for (int idx = 0; idx < size; idx++) {
            painter.pushState();
            boolean isCurrent = idx == activeIndex;
            ActiveScreen tab;
            Page page;
            if ((tab = (ActiveScreen) tabs.elementAt(idx)) != null && (page = tab.getActivePage()) != null) {
                title = page.getTitle();
            }

            String text = tabWidth <= ByteUtil.getFontHeight(downloadMode) + ByteUtil.getTextWidth(downloadMode, "...") + 4 ? String.valueOf(idx + 1) : HtmlLexer.isEmpty(title) ? Strings.get(0xb3) : title;
            int slotWidth = isCurrent ? currentWidth : tabWidth;
            boolean hasOverlay = ((ActiveScreen) tabs.elementAt(idx)).isActiveOverlay();
            if (isCurrent) {
                paintTab(painter, x, panelState == 0 ? tabY : tabY - 1, text, currentWidth, tabBarTop, colors, showText, isCurrent, textColorIndex);
            } else if (hasOverlay) {
                paintTab(painter, x, tabY, text, tabWidth, tabBarTop, colors2, showText, isCurrent, 119);
            } else {
                paintTab(painter, x, tabY, text, tabWidth, tabBarTop, colors1, showText, isCurrent, 107);
            }
            x += slotWidth;
            painter.popState();
        }
        painter.graphics.setColor(colors[textColorIndex + 13]);
        painter.graphics.drawLine(0, tabBarTop - 3, BrowserScreen.screenWidth, tabBarTop - 3);

        // Panel animation: slide in/out
        if (panelState == 8) {
            lastAction -= height / 3;
            if (lastAction <= -2) {
                setPanelState((byte) 2, false);
            }
            setPageMode(4);
        }

        if (panelState == 16) {
            lastAction += height / 3;
            if (lastAction >= height - 4) {
                setPanelState((byte) 0, false);
            }
            setPageMode(4);
        }

        if (layoutMode == 2 || layoutMode == 1) {
            WebClient.engine.drawTiledBackground(painter, 0, 0, screenWidth, height, false);
        }

        painter.endPaint();
        painter.popState();
    }

    private static void paintTab(Painter painter, int x, int y, String text, int width, int height, int[] colors, boolean showText, boolean isCurrent, int colorBase) {
        painter.setColor(colors[colorBase + 10]);
        painter.drawBox(x, y, width - 1, height - 2, 0, false);
        painter.drawGradient(colors, x + 1, y + 1, width - 3, height - 5, false, colorBase, 8);
        int lineY = y + height - 7;
        if (isCurrent) {
            lineY++;
        }

        painter.graphics.setColor(colors[colorBase + 8]);
        painter.graphics.drawLine(x + 1, lineY - 1, x + 1 + (width - 4), lineY - 1);
        painter.graphics.setColor(colors[colorBase + 9]);
        painter.graphics.drawLine(x + 1, lineY, x + 1 + (width - 4), lineY);
        if (showText) {
            painter.pushState();
            painter.graphics.setClip(x + 1, 0, width - 3, lowerBounds[1] - lowerBounds[0]);
            painter.graphics.setColor(colors[colorBase + 11]);
            painter.graphics.setFont(ByteUtil.getFont(downloadMode));
            painter.drawText(text, x + 2, y - 2, width - 4, height - 1, 2, 2, "...", false, 1);
            painter.popState();
        }
    }

    public final void openUrlInMode(String url, boolean z) {
        ByteUtil.showScreen(display, url, this, z ? 2 : 1);
    }

    public final void showPanel(String text) {
        if (text == null) {
            return;
        }

        String message = text;

        BrowserScreen self = this;
        if (panelLines != null) {
            panelLines = null;
        }
        panelRect[1] = 0;
        panelRect[2] = ByteUtil.getTextWidth(self.lastAlpha, message) + 5;
        int maxWidth = screenWidth - 30;
        if (panelRect[2] > maxWidth) {
            panelRect[2] = maxWidth;
        }
        panelLines = ByteUtil.wrapText(message, panelRect[2] - 4, null, self.lastAlpha);
        panelRect[0] = screenWidth - panelRect[2] - 15;
        if (panelRect[0] < 15) {
            panelRect[0] = 15;
        }

        panelRect[3] = ByteUtil.lineHeight(self.lastAlpha) * panelLines.length + 4;

        self.pageOffset = -(panelRect[3] / 2);
        BrowserScreen screen = this;
        stopPanelTimer();
        if (extraLayerFlag != 0) {
            extraLayerFlag = 0;
            screen.requestRepaint();
        }

        extraLayerFlag = PANEL_OPENING;
        if (panelTimer == null) {
            panelTimer = new Timer();
        }

        requestRepaint();
    }

    public final void hidePanel() {
        if (panelTimer != null) {
            panelTimer.cancel();
            panelTimer = null;
            extraLayerFlag = PANEL_CLOSING;
            pageOffset = -(panelRect[3] / 2);
            requestRepaint();
        }
    }

    private void paintPanel(Painter painter) {
        if (extraLayerFlag == 0) {
            return;
        }

        byte extraLayerFlag = BrowserScreen.extraLayerFlag;

        try {
            int left = panelRect[0];
            int pageOffset = this.pageOffset;

            if (extraLayerFlag == PANEL_OPEN) {
                pageOffset = 0;
            }

            painter.begin();
            painter.pushState();
            int[] colors2 = Config.palette;
            painter.graphics.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3] + 5);
            int top = pageOffset;
            painter.drawGradient(colors2, left, pageOffset, panelRect[2], panelRect[3], false, 190, 3);
            painter.setColor(colors2[194]);
            painter.graphics.drawLine(left + 1, pageOffset + panelRect[3], panelRect[2] + left - 2, panelRect[3] + pageOffset);
            painter.graphics.setColor(colors2[195]);
            painter.setFont(this.lastAlpha);
            int lineHeight = ByteUtil.lineHeight(this.lastAlpha);
            if (panelLines.length > 1) {
                for (int line = 0; line < panelLines.length; line++) {
                    painter.drawText(new String(panelLines[line]), left + 2, pageOffset, panelRect[2] - 4, lineHeight + 2, 1, 2, false, 1);
                    pageOffset += lineHeight + 2;
                }
            } else {
                painter.drawText(new String(panelLines[0]), left + 2, pageOffset, panelRect[2] - 4, lineHeight + 2, 2, 2, false, 1);
            }

            WebClient.engine.drawTiledBackground(painter, left, top, panelRect[2], panelRect[3] + 1, false);
            painter.endPaint();
            painter.popState();
        } catch (Exception exception) {
            return;
        } finally {
            if (extraLayerFlag != PANEL_OPEN) {
                setPageMode(62);
            }

            if (extraLayerFlag == PANEL_OPENING) {
                this.pageOffset = 0;
                BrowserScreen.extraLayerFlag = PANEL_OPEN;
            }

            if (extraLayerFlag == PANEL_CLOSING) {
                BrowserScreen.extraLayerFlag = 0;
                stopPanelTimer();
                panelLines = null;
            }

            if (extraLayerFlag == PANEL_OPEN &&
                    panelTimer != null) {
                panelTimer.schedule(new PanelTask(1, this), 4000L);
            }
        }
    }

    public final void animatePanelClose() {
        extraLayerFlag = PANEL_CLOSING;
        pageOffset = -(panelRect[3] / 2);
        requestRepaint();
    }

    private void stopPanelTimer() {
        if (panelTimer != null) {
            panelTimer.cancel();
            panelTimer = null;
            requestRepaint();
        }
    }

    public final Session2 getMenu() {
        if (session == null) {
            session = new Session2(this);
        }

        return session;
    }

    public final Hashtable getBookmarks() {
        return getMenu().table;
    }

    public final static BrowserScreen getInstance() {
        return WebClient.engine;
    }

    public final Image getBannerImage() {
        if (Config.isOptionSet() && Settings.showIcons()) {
            if (icons[19] == null) {
                Image image;
                Graphics graphics;
                (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
                graphics.fillRect(0, 0, 16, 16);
                icons[19] = ImageLoader.load(140, image);
            }

            return icons[19];
        }

        return null;
    }

    public final boolean isBusy() {
        return ContentHolder.of(this).isActive();
    }

    public final ContentHolder getTabs() {
        return ContentHolder.of(this);
    }

    public final PageFinder getCurrentPage() {
        return currentPage;
    }

    public final void clearCurrentPage() {
        currentPage = null;
    }

    public final boolean canLoadTrustedPageAgain() {
        return runCommandIfEnabled(131072);
    }

    /**
     * Allocates ever larger blocks until the heap runs out.
     */
    private void clearHeap() {
        int i = 0;
        boolean allocated;
        do {
            allocated = false;
            i += 10 * 1024;
            try {
                int[] buffer = new int[i];
                allocated = true;
            } catch (OutOfMemoryError e) {
            }
        } while (allocated);
        BaseCanvas.showMessage("Heap cleared!");
    }

}
