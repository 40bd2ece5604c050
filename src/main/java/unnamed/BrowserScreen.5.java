package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class BrowserScreen extends BaseCanvas implements CommandListener {
    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector<>(4);
    public byte activeTab = -1;
    public int activeIndex = -1;
    public int focusIndex = -1;
    public static byte downloadMode = -1;
    public byte state2;
    public static byte keyMode = 0;
    public static int backgroundColor = 16777215;
    public Panel currentMenu = null;
    private Panel pageRenderer = null;
    public Vector pageList = null;
    public byte[] pageData2 = null;
    public Image[] icons = new Image[24];
    int bannerX = 0;
    int bannerY = 0;
    private boolean destroyed = false;
    public static boolean enabled = true;
    public Action backCommand = new Action(Strings.get(416), (short) -1);
    public Action leftItem;
    public Action exitCommand2;
    public Action favoriteCommand;
    public Action bottomItem;
    public Action searchCommand;
    public byte state = 0;
    public static int screenWidth = 0;
    public static int cellWidth = 0;
    public static int pageHeight = 0;
    public static int[] lowerBounds = {0, 0};
    public static int[] areaBounds = {0, 0};
    public static int headerHeight = 0;
    public static int fontSize = 0;
    public static int lastError = 0;
    public static int maxCache = 0;
    private static int screenHeight = 0;
    public static int counter = 0;
    public static String buildNumber2 = "8.2.0.132";

    public static String joinFields(String prefix, String[] fields) {
        if (fields == null) {
            return null;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer((fields.length << 1) + 1)).append(prefix);
        for (int i = 0; i < fields.length; i++) {
            buffer.append(HtmlLexer.escape(fields[i])).append(i == fields.length - 1 ? "" : "||");
        }
        return buffer.toString();
    }

    private static String[] parseAddDownloadArgs(String command) {
        return HtmlLexer.split(command.substring("ext:add_dl/".length()), "||", true);
    }

    private void handleUcDownload(PageWindow window, String command) {
        if (HtmlLexer.isEmpty(command)) {
            return;
        }
        String args = null;
        try {
            args = command.substring("ext:uc_dw:".length());
        } catch (Exception e) {}
        if (HtmlLexer.isEmpty(args)) {
            return;
        }
        String[] fields;
        if ((fields = parseDownloadFields(args)) == null) {
            return;
        }
        openLinkInternal(window, fields, (byte) 1);
    }

    // Splits a "|"-separated entry into six slots, keeping at most four parts and swapping slots 1 and 3.
    private static String[] parseDownloadFields(String value) {
        String[] fields = new String[6];
        String[] parts;
        if (HtmlLexer.isEmpty((parts = HtmlLexer.split(value, "|", true))[0])) {
            return null;
        }
        int length = parts.length;
        for (int i = 0; 4 >= length && i < length || 4 < length && i < 4; i++) {
            fields[i] = parts[i];
        }
        String swap = fields[3];
        fields[3] = fields[1];
        fields[1] = swap;
        return fields;
    }

    private void handleUcBatchDownload(PageWindow window, String command) {
        if (HtmlLexer.isEmpty(command)) {
            return;
        }
        String args = null;
        try {
            args = command.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {}
        if (HtmlLexer.isEmpty(args)) {
            return;
        }
        String[] entries;
        if ((entries = HtmlLexer.split(args, "^", true)) == null) {
            return;
        }
        Vector parsed = new Vector<>();
        for (int i = 0; i < entries.length; i++) {
            String[] fields;
            if ((fields = parseDownloadFields(entries[i])) != null) {
                parsed.addElement(fields);
            }
        }
        String[][] files = new String[parsed.size()][];
        boolean renamed = false;
        for (int i = 0; i < parsed.size(); i++) {
            files[i] = (String[]) parsed.elementAt(i);
            if (files[i][2] == null && files[i][3] == null) {
                files[i] = UrlUtil.resolve(files[i][0], files[i][1]);
            }
            String safeName;
            if (files[i].length > 3 && HtmlLexer.isNotEmpty(files[i][3]) && !(safeName = toSafeName(files[i][3])).equals(files[i][3])) {
                files[i][3] = safeName;
                renamed = true;
            }
        }
        showBatchDownloadPage(window, Strings.get(626), "ext:dwsave", renamed, files);
    }

    private void showBatchDownloadPage(PageWindow window, String label, String action, boolean renamed, Object files) {
        try {
            PageWindow popup = new PageWindow(this);
            Page page;
            (page = Page.create()).temporary = true;
            page.setPageType(7);
            popup.setPage(page);
            try {
                window.pushChild(popup);
            } catch (Exception e) {}
            page.setTitle(label);
            page.setLocation(action);
            if (files instanceof String[][]) {
                window.data = files;
                page.beginBody();
                page.beginContent();
                int fieldHeight = ByteUtil.fontHeight(BrowserScreen.downloadMode) + 4;
                int form = page.beginForm(ByteUtil.toBytes(action), 1, 0, null, null);
                page.addText(Strings.get(629));
                byte[] fieldName = ByteUtil.toBytes("dwurl");
                String savePath;
                byte[] pathBytes = ByteUtil.toBytes((savePath = Downloader.savePath) == "/" ? Strings.get(630) : savePath);
                page.addInputField(form, fieldName, fieldName, pathBytes, pathBytes, null, -1, cellWidth, fieldHeight, 2, 0);
                page.newLine();
                page.addText(HtmlLexer.concat(Strings.get(52), ":"));
                page.newLine();
                for (int i = 0; i < ((String[][]) files).length; i++) {
                    String name = HtmlLexer.concat("file", new StringBuffer().append("").append(i).toString());
                    page.addCheckField(form, name, name, name);
                    page.addText(((String[][]) files)[i][3]);
                    page.newLine();
                }
                page.addSubmitButton(form, "down", label, BrowserScreen.downloadMode);
                String warningStyle = "color:#f00;";
                page.setStyle(warningStyle);
                page.newLine();
                page.newLine();
                page.newLine();
                page.addText(HtmlLexer.concat("  ", Strings.get(651)));
                page.newLine();
                if (renamed) {
                    page.setStyle(warningStyle);
                    page.addText(HtmlLexer.concat(Strings.get(638), Strings.get(639)));
                    page.newLine();
                }
                page.setStyle(warningStyle);
                page.addText(Strings.get(655));
                page.newLine();
                page.closeSection();
                page.finish();
            }
            popup.setCommands(null, favoriteCommand);
            refresh();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void handleDownload(PageWindow window, String[] fields, byte mode) {
        switch (mode) {
            case 0:
                {
                    String[] info = fields;
                    try {
                        if (info[2] == null && info[3] == null) {
                            info = UrlUtil.resolve(info[0], info[1]);
                        }
                    } catch (Exception e) {}
                    window.data = info;
                    byte[] title = ByteUtil.toBytes(Strings.get(626));
                    boolean renamed = false;
                    String fileName;
                    if (window.data != null && window.data instanceof String[]) {
                        String[] data;
                        if ((data = (String[]) window.data).length > 3 && data[3] != null && data[3].length() > 0) {
                            if (!(fileName = toSafeName(data[3])).equals(data[3])) {
                                renamed = true;
                            }
                        } else {
                            fileName = Strings.get(628);
                        }
                    } else {
                        fileName = Strings.get(628);
                    }
                    buildDownloadPage(window, title, ByteUtil.toBytes(fileName), "ext:dwsave", renamed);
                    return;
                }
            case 1:
                openUrlIfExternal(fields[0]);
                break;
            default:
                break;
        }
    }

    private final void downloadFocusedLink() {
        PageWindow window;
        if ((window = getCurrentTab()) == null) {
            return;
        }
        Page page;
        if ((page = window.getActivePage()) == null) {
            return;
        }
        byte[] types;
        if (!Page.isLinkType((types = Page.getItemTypes(page.focusRow, page.focusColumn))[0]) && types[0] != 14) {
            return;
        }
        String url;
        if (Page.isLinkType(((byte[]) ((Object[]) page.getItems(page.focusRow, page.focusColumn).elementAt(0))[0])[0])) {
            if ((url = page.getLinkTarget()) == null || url.length() <= 4) {
                url = page.getLinkHref();
            }
        } else {
            url = page.getLinkHref();
        }
        if (UrlUtil.isIgnored(url)) {
            return;
        }
        if (page.isInternalLink()) {
            openLinkInternal(window, new String[]{url, page.pageUrl, null, null, null, null}, (byte) 1);
            return;
        }
        String referer = page.pageUrl;
        if (url != null) {
            Object[] params = RequestBuilder.toParams(new String[]{"command", "url", "ref"},
                    new String[]{"download", url, referer == null ? "" : referer});
            Page target = RequestBuilder.newPage(0);
            sendRequest(params, RequestBuilder.forWindow(getCurrentTab(), 0, target));
        }
    }

    private final void goBack() {
        switchTab(0);
    }

    private void switchTab(int tab) {
        if (tab == 2) {
            showScreen(Strings.get(640), this);
            return;
        }
        if (activeTab != 0) {
            activeTab = (byte) tab;
            Downloader.mode = 1;
            Downloader.active.update();
        }
        if (tab == 0) {
            openUrl("ext:lp:lp_dw_manager", 0);
        }
        refresh();
    }

    private final void openFileBrowser() {
        showFileBrowser(0, 0);
    }

    private void showFileBrowser(int pageIndex, int subIndex) {
        PageWindow window = new PageWindow(this, (byte) 7);
        handleWindow(window);
        Page page = Page.create();
        FileBrowser browser;
        (browser = new FileBrowser(this, window, pageIndex, subIndex)).bindFrame(page);
        window.setController(browser);
    }

    private void toggleZoom() {
        Config.zoomLevel = Config.zoomLevel == 0 ? Config.lastZoomLevel : (byte) 0;
        Config.store();
        showScreen(Strings.get((new int[]{174, 175, 176, 177, 178})[Config.zoomLevel == 0 ? (byte) 0 : Config.lastZoomLevel]), null);
    }

    private void clearCache() {
        ByteUtil.clearBuffers();
        resetPages();
        reloadCurrentPage();
    }

    private void exitApp() {
        destroyed = true;
        try {
            shutdown(true);
        } catch (Exception e) {
            return;
        } finally {
            webClient.notifyDestroyed();
        }
    }

    public final void suspend() {
        if (!destroyed) {
            Notifier.cancel();
            shutdown(false);
        }
    }

    private static void shutdown(boolean closing) {
        saveDownloads(closing);
        CacheStore.flush();
        CacheStore.shutdown();
        ListHandler.getInstance().release();
        HistoryStore.getInstance().save();
        SessionStore.commit();
    }

    public static void saveDownloads(boolean closing) {
        if (Downloader.active != null) {
            Downloader.saveTasks(Downloader.tasks, closing);
        }
    }

    public final void buildNaviPage(Page page) {
        try {
            page.setLocation("ext:lp:lp_navi");
            page.setLayoutType(14);
            page.alignment = 2;
            page.setScrollable(true);
            getMenu();
            Session2.addNavigation(page);
            getMenu();
            Session2.addShortcuts(page);
            page.closeElement();
            String linkStyle = Page.linkStyle;
            page.beginLink("ext:lp:lp_history", null);
            page.setStyle(linkStyle);
            page.addText(Strings.get(395));
            page.endLink();
            page.newLine();
            page.beginLink("ext:lp:lp_help", null);
            page.setStyle(linkStyle);
            page.addText(Strings.get(7));
            page.endLink();
            page.finish();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Opens a full-width message page; finishMessagePage closes it.
    private static Page createMessagePage() {
        Page page = Page.create();
        page.flags |= 1;
        page.flags |= 2;
        page.flags |= 4;
        page.setLayoutType(7);
        page.setWidth(screenWidth);
        page.setSize(screenWidth, 0);
        page.setLocation("ext:msg");
        page.setBackgroundColor(Config.colors[149]);
        page.beginBody();
        page.beginTable();
        page.beginRow();
        page.setStyle("width:100%;padding:5px 8px");
        page.beginCell();
        return page;
    }

    private static void finishMessagePage(Page page) {
        page.closeElement();
        int height = screenHeight - headerHeight;
        if (page.scale > 256) {
            height = (height << 8) / page.scale - 5;
        } else {
            height -= 5;
        }
        page.setStyle(new StringBuffer().append("height: ").append(height).append("px").toString());
        page.beginCell();
        page.closeElement();
        page.closeElement();
        page.closeElement();
        page.finish();
    }

    public static Page buildMessagePage(String[] lines, String title) {
        Page page;
        (page = createMessagePage()).setTitle(title == null ? Strings.get(77) : title);
        String colorStyle = new StringBuffer().append("color:#").append(Integer.toHexString(Config.colors[150])).toString();
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                page.setStyle(colorStyle);
                page.addText(lines[i]);
                page.newLine();
            }
        }
        finishMessagePage(page);
        return page;
    }

    private static void addCpLink(Page page, String label, String value, int color) {
        String blank = " ";
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(label == null ? blank : label);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(value);
        page.beginLink(new StringBuffer().append("ext:cp:").append(value).toString(), null);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(Strings.get(375));
        page.endLink();
        page.newLine();
    }

    private static void addLabelRow(Page page, String label, String value, int color) {
        String blank = " ";
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(label == null ? blank : label);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(value == null ? blank : value);
        page.newLine();
    }

    private final void showSmsForm(String number, String text, String url) {
        try {
            PageWindow window = getCurrentTab();
            Page page;
            (page = Page.create()).setLocation("ext:sms");
            page.beginBody();
            page.beginContent();
            page.setTitle(Strings.get(76));
            int form = page.beginForm(ByteUtil.toBytes("ext:sms"), 0, 0, null, null);
            page.addText(Strings.get(71));
            page.newLine();
            page.addTextBox(form, "ext:num", null, number, null, downloadMode, 1, 25, -1, 1, 4, false);
            page.addText(Strings.get(72));
            page.newLine();
            page.addTextBox(form, "txt", null, text, null, downloadMode, 4, 1024, -1, 2, 1, false);
            if (HtmlLexer.isNotEmpty(url)) {
                page.addHiddenField(ByteUtil.toBytes("url"), null, ByteUtil.toBytes(url), form);
            }
            page.addSubmitButton(form, "send", Strings.get(73), downloadMode);
            page.newLine();
            page.addText(Strings.get(77));
            page.newLine();
            page.addText(Strings.get(145));
            page.closeSection();
            page.finish();
            window.setPage(page);
            window.setCommands(backCommand, null);
            refresh();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void buildSettingsPage(Page page) {
        try {
            page.reset();
            int itemHeight = ByteUtil.fontHeight(page.textSize);
            itemHeight += 4;
            int itemWidth = page.contentWidth - 6;
            page.beginBody();
            page.beginContent();
            page.setTitle(Strings.get(283));
            int headerColor = Config.colors[3];
            new StringBuffer().append("background-color:#").append(Integer.toHexString(headerColor)).append(";");
            getMenu();
            Session2.addSectionTitle(page, Strings.get(361), 1);
            page.beginLink("ext:manager_theme", null);
            page.addText(Strings.get(551));
            page.endLink();
            page.newLine();
            page.addText(Strings.get(403));
            page.newLine();
            byte[] inputModeKey = ByteUtil.toBytes("33");
            page.beginSelect(0, inputModeKey, inputModeKey, itemWidth, itemHeight, false, false, false);
            String[] inputModes = {Strings.get(404), Strings.get(405)};
            for (int i = 0; i < 2; i++) {
                page.addOption(0, ByteUtil.toBytes(inputModes[i]), String.valueOf(i).getBytes(), null, Config.inputMode == i);
            }
            page.endSelect(0);
            page.newLine();
            page.addText(Strings.get(260));
            page.newLine();
            byte[] displayModeKey = ByteUtil.toBytes("1");
            page.beginSelect(0, displayModeKey, displayModeKey, itemWidth, itemHeight, false, false, false);
            String[] displayModes = {Strings.get(261), Strings.get(262), Strings.get(263)};
            for (int i = 0; i < 3; i++) {
                page.addOption(0, ByteUtil.toBytes(displayModes[i]), String.valueOf(i).getBytes(), null, Config.displayMode == i);
            }
            page.endSelect(0);
            page.newLine();
            page.addText(Strings.get(274));
            page.newLine();
            byte[] cacheKey = ByteUtil.toBytes("2");
            page.beginSelect(0, cacheKey, cacheKey, itemWidth, itemHeight, false, false, false);
            String[] cacheSizes = {Strings.get(293), "8K", "15K", "25K", "50K", "100K", "200K", "Handler Segment"};
            for (int i = 0; i < 8; i++) {
                page.addOption(0, ByteUtil.toBytes(cacheSizes[i]), String.valueOf(i).getBytes(), null, Config.cacheSize == i);
            }
            page.endSelect(0);
            page.newLine();
            page.addText(Strings.get(264));
            page.newLine();
            byte[] zoomKey = ByteUtil.toBytes("3");
            page.beginSelect(0, zoomKey, zoomKey, itemWidth, itemHeight, false, false, false);
            String[] zoomLevels = {Strings.get(265), Strings.get(266), Strings.get(267), Strings.get(268), Strings.get(269)};
            for (int i = 0; i < 5; i++) {
                page.addOption(0, ByteUtil.toBytes(zoomLevels[i]), String.valueOf(i).getBytes(), null, Config.zoomLevel == i);
            }
            page.endSelect(0);
            page.newLine();
            byte[] imagesKey = ByteUtil.toBytes("6");
            page.addCheckbox(0, imagesKey, imagesKey, imagesKey, 18, 18, Config.showImages, false, false, false);
            page.addText(Strings.get(282));
            page.newLine();
            byte[] fullScreenKey = ByteUtil.toBytes("7");
            page.addCheckbox(0, fullScreenKey, fullScreenKey, fullScreenKey, 18, 18, Config.fullScreen == 1, false, false, false);
            page.addText(Strings.get(300));
            page.newLine();
            if (ListHandler.getInstance().isActive()) {
                page.addText(Strings.get(313));
                page.newLine();
                byte[] shortcutKey = ByteUtil.toBytes("10");
                page.beginSelect(0, shortcutKey, shortcutKey, itemWidth, itemHeight, false, false, false);
                String[] shortcutModes = {Strings.get(314), Strings.get(315)};
                // Option values start at 1.
                for (int i = 0; i <= 1; i++) {
                    page.addOption(0, ByteUtil.toBytes(shortcutModes[i]), String.valueOf(i + 1).getBytes(), null, Config.shortcutMode == i + 1);
                }
                page.endSelect(0);
                page.newLine();
            }
            page.addText(Strings.get(554));
            page.newLine();
            byte[] keyModeKey = ByteUtil.toBytes("34");
            page.beginSelect(0, keyModeKey, keyModeKey, itemWidth, itemHeight, false, false, false);
            String[] keyModes = {Strings.get(556), Strings.get(555)};
            for (int i = 0; i < 2; i++) {
                page.addOption(0, ByteUtil.toBytes(keyModes[i]), String.valueOf(i).getBytes(), null, KeyMapping.getMode() == i);
            }
            page.endSelect(0);
            page.newLine();
            page.closeSection();
            getMenu();
            Session2.addSectionTitle(page, Strings.get(362), 1);
            page.addText(Strings.get(289));
            page.newLine();
            byte[] userAgentKey = ByteUtil.toBytes("14");
            page.beginSelect(0, userAgentKey, userAgentKey, itemWidth, itemHeight, false, false, false);
            String[] userAgents = {"", "Mobile", "Desktop", "Handler UA"};
            for (int i = 1; i < userAgents.length; i++) {
                page.addOption(0, ByteUtil.toBytes(userAgents[i]), String.valueOf(i).getBytes(), null, Config.userAgent == i);
            }
            page.endSelect(0);
            page.newLine();
            byte[] cookiesKey = ByteUtil.toBytes("15");
            page.addCheckbox(0, cookiesKey, cookiesKey, cookiesKey, 18, 18, Config.acceptCookies != 0, false, false, false);
            page.addText(Strings.get(297));
            page.newLine();
            byte[] nicknameKey = ByteUtil.toBytes("16");
            page.addTextInput(0, nicknameKey, nicknameKey, ByteUtil.toBytes(HtmlLexer.isEmpty(Config.nickname) ? Strings.get(318) : Config.nickname), null, itemWidth, itemHeight, 64, 1, 1, 0);
            page.addText(Strings.get(319));
            page.newLine();
            page.setStyle("color:#F00;");
            page.addText(Strings.get(320));
            page.newLine();
            page.addText(Strings.get(321));
            page.newLine();
            byte[] signatureKey = ByteUtil.toBytes("17");
            page.addTextInput(0, signatureKey, signatureKey, ByteUtil.toBytes(HtmlLexer.isEmpty(Config.signature) ? Strings.get(322) : Config.signature), null, itemWidth, itemHeight * 3, 1024, 2, 1, 0);
            page.addText(Strings.get(323));
            page.newLine();
            page.setStyle("color:#F00;");
            page.addText(Strings.get(324));
            page.newLine();
            if (Device.canUpload()) {
                page.addText(Strings.get(275));
                page.newLine();
                byte[] uploadKey = ByteUtil.toBytes("18");
                page.beginSelect(0, uploadKey, uploadKey, itemWidth, itemHeight, false, false, false);
                String[] uploadLimits = {"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M", "Handler Block"};
                // Out-of-range values fall back to the second option.
                byte selectedLimit = Config.uploadLimit % uploadLimits.length == Config.uploadLimit ? Config.uploadLimit : (byte) 1;
                for (int i = 0; i < uploadLimits.length; i++) {
                    page.addOption(0, ByteUtil.toBytes(uploadLimits[i]), String.valueOf(i).getBytes(), null, selectedLimit == i);
                }
                page.endSelect(0);
                page.newLine();
            }
            byte[] backgroundKey = ByteUtil.toBytes("20");
            page.addCheckbox(0, backgroundKey, backgroundKey, backgroundKey, 18, 18, Config.backgroundDownload == 1, false, false, false);
            page.addText(Strings.get(296));
            page.newLine();
            page.closeSection();
            getMenu();
            Session2.addSectionTitle(page, Strings.get(363), 1);
            byte[] soundKey = ByteUtil.toBytes("21");
            page.addCheckbox(0, soundKey, soundKey, soundKey, 18, 18, Config.isSoundOn(), false, false, false);
            page.addText(Strings.get(278));
            page.newLine();
            byte[] vibrateKey = ByteUtil.toBytes("22");
            page.addCheckbox(0, vibrateKey, vibrateKey, vibrateKey, 18, 18, Config.isVibrateOn(), false, false, false);
            page.addText(Strings.get(279));
            page.newLine();
            byte[] rotateKey = ByteUtil.toBytes("24");
            page.addCheckbox(0, rotateKey, rotateKey, rotateKey, 18, 18, Config.autoRotate, false, false, false);
            page.addText(Strings.get(281));
            page.newLine();
            byte[] statusBarKey = ByteUtil.toBytes("25");
            page.addCheckbox(0, statusBarKey, statusBarKey, statusBarKey, 18, 18, !Config.hideStatusBar, false, false, false);
            page.addText(Strings.get(290));
            page.newLine();
            if (Device.hasTouchScreen()) {
                byte[] touchKey = ByteUtil.toBytes("26");
                page.addCheckbox(0, touchKey, touchKey, touchKey, 18, 18, Config.touchMode, false, false, false);
                page.addText(Strings.get(299));
                page.newLine();
            }
            page.closeSection();
            getMenu();
            Session2.addSectionTitle(page, Strings.get(301), 1);
            page.beginLink("ext:clear_history", null);
            page.addText(Strings.get(549));
            page.endLink();
            page.newLine();
            page.addText(Strings.get(302));
            page.newLine();
            byte[] historyKey = ByteUtil.toBytes("28");
            page.beginSelect(0, historyKey, historyKey, itemWidth, itemHeight, false, false, false);
            String[] historyModes = {Strings.get(303), Strings.get(304), Strings.get(305)};
            for (int i = 0; i < 3; i++) {
                page.addOption(0, ByteUtil.toBytes(historyModes[i]), String.valueOf(i).getBytes(), null, Config.historyMode == i);
            }
            page.endSelect(0);
            page.newLine();
            byte[] clearHistoryKey = ByteUtil.toBytes("31");
            page.addCheckbox(0, clearHistoryKey, clearHistoryKey, clearHistoryKey, 18, 18, Config.clearHistoryOnStart, false, false, false);
            page.addText(Strings.get(312));
            page.newLine();
            page.closeElement();
            page.closeSection();
            page.finish();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
