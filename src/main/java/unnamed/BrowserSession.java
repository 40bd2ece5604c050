package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The browser session, kept in the record store storeNames[1]: the client id the server gave, the channel and
 * build it was installed with, the last address, the search engine, the server's switches and the open tabs.
 * It also holds the server addresses (a setting: the MIDlet property "UC-Server", else this machine) and builds
 * the local pages (navigation, history, settings section titles, download notes).
 */
public final class BrowserSession {
    public static String[] serverUrls = { "http://127.0.0.1:8765/", "http://127.0.0.1:8765/" };
    public static String commandPrefix = "http://command/";
    public static String appTitle = "";
    public static String id = "";
    public static String channel = "";
    public static String buildNumber = "";
    public static String lastUrl = "";
    public static String[] values = { "0", "0", "0" };
    public static int networkMode = 1;
    public static int telCount;
    public static int smsCount;
    private static String savedEngine = "";
    private static String savedTitle = "";
    private static Vector savedTabs = new Vector();
    private static int savedActive;
    private static boolean configLoaded;

    public Vector entries = new Vector();
    public String selected;
    public Hashtable store = new Hashtable();
    private BrowserScreen screen;
    private Vector tabs = new Vector();
    private int active;
    private boolean started;

    static {
        // Record layout, in this order: id, channel, build, last address, engine, a short count
        // with that many switches, a short count with that many tab addresses, the active tab as a
        // byte, the title. save writes the same order, so both must change together.
        final byte[] data = Config.readStore(Config.storeNames[1]);
        if (data != null) {
            // A short or broken record stops the reading: fields read so far keep their stored
            // values, the rest keep their defaults.
            try {
                final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                id = in.readUTF();
                channel = in.readUTF();
                buildNumber = in.readUTF();
                lastUrl = in.readUTF();
                savedEngine = in.readUTF();
                final String[] switches = new String[in.readShort()];
                for (int i = 0; i < switches.length; ++i) {
                    switches[i] = in.readUTF();
                }
                // A stored list shorter than the three defaults is dropped, so values always has
                // at least three entries.
                if (switches.length >= values.length) {
                    values = switches;
                }
                for (int n = in.readShort(); n > 0; --n) {
                    savedTabs.addElement(in.readUTF());
                }
                savedActive = in.readByte();
                savedTitle = in.readUTF();
            }
            catch (Exception ex) {}
        }
    }

    public BrowserSession(final BrowserScreen screen) {
        this.screen = screen;
        final String server = WebClient.instance == null ? null : WebClient.instance.getAppProperty("UC-Server");
        if (HtmlLexer.isNotEmpty(server)) {
            // The property replaces both addresses, trimmed; with no MIDlet instance or no
            // property the defaults stay.
            serverUrls[0] = serverUrls[1] = server.trim();
        }
        this.entries.addElement(new Object[] { "Google", "http://www.google.com/search?q=%s", null });
        this.entries.addElement(new Object[] { "Wikipedia", "http://en.wikipedia.org/w/index.php?search=%s", null });
        // An empty saved engine falls back to Google; a name not in entries is kept, and
        // getSearchUrl then uses the first engine.
        this.selected = HtmlLexer.isEmpty(savedEngine) ? "Google" : savedEngine;
        BrowserScreen.lastTitle = savedTitle;
    }

    public static boolean isConfigLoaded() {
        return configLoaded;
    }

    public static void markConfigLoaded() {
        configLoaded = true;
    }

    // ---- session

    // Starts the session: the first start of a run takes up the tabs of the last session beside the start page.
    public final void start(final boolean home) {
        // Only the first start of a run restores and opens the saved tabs; later starts only
        // refresh channel, build and cache.
        if (!this.started) {
            this.restore();
            this.open(false, true);
        }
        else {
            this.begin();
        }
        if (home) {
            this.screen.goToStartPage();
        }
        this.save(false, false);
    }

    // Takes up the tabs of the last session.
    public final void restore() {
        this.started = true;
        // A copy, so savedTabs keeps the stored list until a save with tabs replaces it.
        this.tabs = new Vector();
        for (int i = 0; i < savedTabs.size(); ++i) {
            this.tabs.addElement(savedTabs.elementAt(i));
        }
        this.active = savedActive;
        this.begin();
        this.save(false, false);
    }

    private void begin() {
        channel = HtmlLexer.nullToEmpty(BrowserScreen.channel);
        buildNumber = BrowserScreen.clientVersion;
        CacheStore.load();
    }

    // Opens the restored tabs beside the start page; handOver shows the browser, select makes the last active tab current.
    public final void open(final boolean handOver, final boolean select) {
        final int current = this.screen.activeIndex;
        for (int i = 0; i < this.tabs.size(); ++i) {
            final String url = (String)this.tabs.elementAt(i);
            final PageWindow tab = this.screen.addTab((byte)0, null, (byte)1);
            // addTab can give null; that address is then not opened.
            if (tab != null) {
                this.screen.openPage(url, UrlUtil.isHttpUrl(url) ? 1 : 0, 0, tab);
            }
        }
        // active 0 means no saved choice and keeps the tab that was current before the tabs were
        // opened; an index past the tabs keeps it too.
        if (select && this.active > 0 && this.active < this.screen.tabs.size()) {
            this.screen.activeIndex = this.active;
        }
        else {
            this.screen.activeIndex = current;
        }
        if (handOver) {
            this.screen.showCanvasScreen(99);
        }
    }

    // Takes the addresses of the open tabs.
    public final void load() {
        final Vector urls = new Vector();
        int current = 0;
        for (int i = 0; i < this.screen.tabs.size(); ++i) {
            final Page page = ((PageWindow)this.screen.tabs.elementAt(i)).getActivePage();
            final String url = page == null ? null : page.url;
            if (isWebUrl(url)) {
                if (i == this.screen.activeIndex) {
                    // One more than the address's place in urls, so 0 means the current tab had no
                    // web address. Example: tabs ext:start, http B, http C with C current give
                    // urls [B, C] and current 2.
                    current = urls.size() + 1;
                    lastUrl = url;
                }
                urls.addElement(url);
            }
        }
        this.tabs = urls;
        this.active = current;
    }

    /**
     * ext:, t:, u: and command pages are left out, so only web addresses are restored.
     */
    private static boolean isWebUrl(final String url) {
        return HtmlLexer.isNotEmpty(url) && !url.startsWith("ext:") && !url.startsWith("t:") && !url.startsWith("u:")
                && !url.startsWith(commandPrefix);
    }

    // Writes the session (with the tabs if withTabs) and the user's lists.
    public final void save(final boolean withTabs, final boolean closing) {
        if (withTabs) {
            // Only a save with tabs changes what the next run restores; otherwise the stored tabs
            // are written again.
            savedTabs = this.tabs;
            savedActive = this.active;
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        // A failure before writeStore, such as writeUTF refusing a string over 65535 encoded
        // bytes, leaves the stored record as it was; Bookmarks are saved in either case.
        try {
            out.writeUTF(HtmlLexer.nullToEmpty(id));
            out.writeUTF(HtmlLexer.nullToEmpty(channel));
            out.writeUTF(HtmlLexer.nullToEmpty(buildNumber));
            out.writeUTF(HtmlLexer.nullToEmpty(lastUrl));
            out.writeUTF(HtmlLexer.nullToEmpty(this.selected));
            out.writeShort(values.length);
            for (int i = 0; i < values.length; ++i) {
                out.writeUTF(HtmlLexer.nullToEmpty(values[i]));
            }
            out.writeShort(savedTabs.size());
            for (int i = 0; i < savedTabs.size(); ++i) {
                out.writeUTF((String)savedTabs.elementAt(i));
            }
            out.writeByte(savedActive);
            // appTitle goes into the title slot, which the next run reads into savedTitle and then
            // BrowserScreen.lastTitle.
            out.writeUTF(HtmlLexer.nullToEmpty(appTitle));
            out.flush();
            Config.writeStore(Config.storeNames[1], bytes.toByteArray());
        }
        catch (Exception ex) {}
        Bookmarks.saveAll();
        if (closing) {
            RecordCache.closeAll();
        }
    }

    // Saves the session on a worker thread (job 26: load, then save).
    public final void flush() {
        new WorkerThread(26, null).start();
    }

    // Saves the session at exit.
    public static void commit() {
        final BrowserSession session = BrowserScreen.getInstance().getSession();
        // load must come first: it fills tabs, active and lastUrl, which save with tabs then
        // stores.
        session.load();
        session.save(true, true);
    }

    // ---- search

    public final void setSearchEngine(final int index) {
        // An index out of range leaves the engine unchanged.
        if (index >= 0 && index < this.entries.size()) {
            this.selected = (String)((Object[])this.entries.elementAt(index))[0];
            savedEngine = this.selected;
        }
    }

    public final String getSearchUrl() {
        for (int i = 0; i < this.entries.size(); ++i) {
            final Object[] engine = (Object[])this.entries.elementAt(i);
            if (engine[0].equals(this.selected)) {
                return (String)engine[1];
            }
        }
        // null only when there are no engines.
        return this.entries.isEmpty() ? null : (String)((Object[])this.entries.elementAt(0))[1];
    }

    // ---- server data

    // Pages that may change settings: the local pages and the server's own.
    public static boolean isTrustedUrl(final String url) {
        if (HtmlLexer.isEmpty(url)) {
            return false;
        }
        // The host of serverUrls[0] is compared exactly; ext: and command pages pass without a
        // host check.
        final String server = new UrlUtil(serverUrls[0]).host;
        return url.startsWith("ext:") || url.startsWith(commandPrefix)
                || UrlUtil.isHttpUrl(url) && server != null && server.equals(new UrlUtil(url).host);
    }

    // A failed page has the URL "ext:err:<code>:<url>".
    public static int errorCodeOf(final Object url) {
        final String text = url == null ? "" : url.toString();
        if (text.startsWith("ext:err:") && text.length() > 8) {
            final int code = text.charAt(8) - '0';
            return code >= 0 && code <= 9 ? code : 0;
        }
        return 0;
    }

    // The address a failed page asked for, or null for any other address.
    public static String failedUrl(final String url) {
        final int start = url == null ? -1 : url.indexOf(':', 8);
        return errorCodeOf(url) > 0 && start > 0 ? url.substring(start + 1) : null;
    }

    public static String errorMessage(final int code) {
        return Strings.get(695 + code);
    }

    // The error notice was chosen: load its page again.
    public static void handleNotice(final Object item) {
        final String url = failedUrl((String)((Object[])item)[1]);
        if (url != null) {
            BrowserScreen.getInstance().navigateTo(url, 0);
        }
    }

    // The link an item of a page stands for: [0] the item's object, [1] its address.
    public final Object[] resolve(final boolean all, final Page page, final byte[] item, final Object context) {
        Object object = null;
        try {
            // An index outside page.objects, or any failure reading it, leaves both object and
            // address null.
            object = page.objects.elementAt(LayoutBox.getAttrValue(item, PageWindow.keyPattern, 0));
        }
        catch (Exception ex) {}
        String url = null;
        if (object instanceof TreeNode) {
            url = ((TreeNode)object).label;
        }
        else if (object instanceof Object[] && ((Object[])object).length > 1 && ((Object[])object)[1] instanceof String) {
            url = (String)((Object[])object)[1];
        }
        else if (object instanceof String) {
            url = (String)object;
        }
        return new Object[] { object, url };
    }

    // ---- local pages

    // The local pages of the language pack (its first block), or null when it has none.
    public static DataSource openResource() {
        final byte[] index = Config.readStore(Config.storeNames[23]);
        // index[0] is the record number in storeNames[24]; an empty index or empty record gives
        // null.
        final byte[] bundle = index == null || index.length < 1 ? null : Config.readRecord(Config.storeNames[24], index[0]);
        return bundle == null || bundle.length == 0 ? null : new DataSource(new ByteArrayInputStream(bundle));
    }

    public final void load(final Page page, final DataSource source) throws Exception {
        final PageLoader loader = new PageLoader(this.screen, this.screen.getActiveTab(), page, source.data, source.input);
        loader.readHeader();
        loader.readBody();
        loader.complete();
    }

    public static void addSectionTitle(final Page page, final Object title, final int level) {
        page.newLine();
        page.setStyle(level == 1 ? "font-weight:bold;" : "");
        page.addText(String.valueOf(title));
        page.newLine();
    }

    private static void addLink(final Page page, final String text, final String url) {
        page.beginLink(url, null);
        page.setStyle(Page.linkStyle);
        page.addText(HtmlLexer.isEmpty(text) ? url : text);
        page.endLink();
        page.newLine();
    }

    // The navigation page: the pages visited last.
    public static void addNavigation(final Page page) {
        for (int i = Bookmarks.visited.size() - 1, n = 0; i >= 0 && n < 5; --i, ++n) {
            final TreeNode node = (TreeNode)Bookmarks.visited.elementAt(i);
            addLink(page, node.name, node.label);
        }
    }

    // The navigation page: the first favourites.
    public static void addShortcuts(final Page page) {
        // Only entries without flag 2 count towards the eight.
        for (int i = 0, n = 0; i < Skills.entries.size() && n < 8; ++i) {
            final TreeNode node = (TreeNode)Skills.entries.elementAt(i);
            if (!Flags.isSet(node.flags, 2)) {
                addLink(page, node.name, node.label);
                ++n;
            }
        }
    }

    // The history page: every visited page, the last first.
    public static void fillHistory(final Page page) {
        // With no visits the note stands alone; finish runs in either case.
        if (Bookmarks.visited.isEmpty()) {
            page.addText(Strings.get(98));
        }
        for (int i = Bookmarks.visited.size() - 1; i >= 0; --i) {
            final TreeNode node = (TreeNode)Bookmarks.visited.elementAt(i);
            addLink(page, node.name, node.label);
        }
        page.finish();
    }

    // Notes under the links of a download page: 2 a Java application, 4 another file, 8 or 0x20 the list link.
    public static void addDownloadOptions(final Page page, final short options) {
        page.newLine();
        if ((options & 2) != 0) {
            page.addText(Strings.get(702));
            page.newLine();
        }
        if ((options & 4) != 0) {
            page.addText(Strings.get(703));
            page.newLine();
        }
        // 0x28 is 8 | 0x20: either bit adds the same note.
        if ((options & 0x28) != 0) {
            page.addText(Strings.get(704));
            page.newLine();
        }
    }

    // Shows the title and address of a page.
    public static void showInfo(final Page page) {
        if (page != null) {
            BrowserScreen.getInstance().showNote(HtmlLexer.concat(HtmlLexer.nullToEmpty(page.getTitle()), "\n", HtmlLexer.nullToEmpty(page.url)));
        }
    }
}
