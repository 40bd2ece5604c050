package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class LocaleLoader extends BrowserScreen {
    public Vector langEntries;
    public byte mode;
    public static boolean localeMissing;
    public static String[] prefixes;
    public static String[] suffixes;
    public static String shareUrl;
    private static String langResource;
    private static byte[] cachedData;
    private static Class ownerClass;

    public LocaleLoader(final WebClient webClient) {
        super(webClient);
        this.langEntries = new Vector<String[]>();
        this.mode = 0;
        new Action(Strings.get(421), (short)(-1));
    }

    public static boolean showSearchMenu() {
        boolean loaded = useAlternateLayout();
        Config.load();
        if (loaded && !(loaded = buildChannel().equals(Session2.channel)) && HtmlLexer.isEmpty(Config.localeName)) {
            String j = null;
            for (int i = 0; i < Strings.entries.length; ++i) {
                if ("java".equals(Strings.get(i))) {
                    j = Strings.entries[i - 1];
                    break;
                }
            }
            Config.localeName = j;
            if (HtmlLexer.isEmpty(j) || Config.localeName.indexOf(",") > 0) {
                Config.localeName = null;
            }
        }
        if (!buildChannel().equals(Session2.channel) && HtmlLexer.isEmpty(Config.localeName)) {
            LocaleLoader.localeMissing = true;
        }
        if (!loaded) {
            loaded = showToolsMenu();
        }
        if (loaded) {
            resetSession(true);
        }
        return loaded;
    }

    private static String buildChannel() {
        String channel = BrowserScreen.channel;
        InputStream in = null;
        try {
            // WebClient's class init gets here before showMainScreen reads m_ch: read it from /data as that does
            if (channel == null && (in = LocaleLoader.class.getResourceAsStream("/data")) != null) {
                final StringBuffer data = new StringBuffer("\n");
                int c;
                while ((c = in.read()) >= 0) {
                    data.append((char)c);
                }
                final String text = data.append("\r\n").toString();
                int start = text.indexOf("\nm_ch:");
                if (start >= 0) {
                    // one character after ':' is skipped, as BrowserScreen.readProperty does
                    int end = start += 7;
                    while (text.charAt(end) != '\r' && text.charAt(end) != '\n') {
                        ++end;
                    }
                    channel = text.substring(start, end);
                }
            }
        }
        catch (Exception ex) {}
        finally {
            StreamUtil.close(in);
        }
        return HtmlLexer.nullToEmpty(channel);
    }

    public static boolean showToolsMenu() {
        if (LocaleLoader.ownerClass == null) {
            LocaleLoader.ownerClass = handleRtspUrl("unnamed.LocaleLoader");
        }
        final InputStream resourceAsStream = LocaleLoader.ownerClass.getResourceAsStream(LocaleLoader.langResource);
        final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
        final boolean readConfig = readConfig(dataInputStream);
        StreamUtil.close(dataInputStream);
        StreamUtil.close(resourceAsStream);
        return readConfig;
    }

    private static boolean readConfig(final DataInputStream dataInputStream) {
        boolean loaded = false;
        try {
            dataInputStream.readUTF();
            final byte[] block1 = readBlockData(dataInputStream);
            final byte[] block2 = readBlockData(dataInputStream);
            final byte[] block3 = readBlockData(dataInputStream);
            final byte[] block4 = readBlockData(dataInputStream);
            Config.deleteStore(Config.storeNames[24]);
            final int id1 = Config.addRecord(Config.storeNames[24], block1);
            final int id2 = Config.addRecord(Config.storeNames[24], block2);
            final int id3 = Config.addRecord(Config.storeNames[24], block3);
            final int id4 = Config.addRecord(Config.storeNames[24], block4);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(id1);
            byteArrayOutputStream.write(id2);
            byteArrayOutputStream.write(id3);
            byteArrayOutputStream.write(id4);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            Config.writeStore(Config.storeNames[23], byteArray);
            LocaleLoader.cachedData = null;
            LocaleLoader.cachedData = Config.readStore(Config.storeNames[23]);
            loaded = useAlternateLayout();
        }
        catch (Exception ex) {}
        return loaded;
    }

    public static void resetSession(final boolean b) {
        Session2.appTitle = Strings.get(546);
        if (b) {
            if (HtmlLexer.isNotEmpty(Config.localeName) && buildChannel().equals(Session2.channel)) {
                BrowserScreen.locale = Config.localeName;
            }
            else {
                BrowserScreen.locale = HtmlLexer.split(Strings.get(540), ",", true)[0];
            }
        }
        else if (WebClient.sysManager.mode == 2) {
            if (HtmlLexer.isNotEmpty(Config.localeName)) {
                BrowserScreen.locale = Config.localeName;
            }
        }
        else {
            BrowserScreen.locale = WebClient.sysManager.disableBookmark();
        }
        final String language = BrowserScreen.locale;
        final String[] split = HtmlLexer.split(Strings.get(540), ",", true);
        int i = 0;
        int index;
        while (true) {
            index = i;
            if (i >= split.length) {
                index = 0;
                break;
            }
            if (split[i].trim().equals(language.trim())) {
                index = i;
                break;
            }
            ++i;
        }
        BrowserScreen.languageCode = removeTabAt(i = index);
        final String[] split2 = HtmlLexer.split(Strings.get(545), ";", true);
        if (i >= split2.length) {
            i = 0;
        }
        LocaleLoader.suffixes = HtmlLexer.split(split2[i], ",", true);
        LocaleLoader.prefixes = HtmlLexer.split(Strings.get(544), ",", true);
    }

    private static boolean useAlternateLayout() {
        final byte[] record = openLinkInNewTab((byte)3);
        if (record == null) {
            return false;
        }
        return Strings.load(new DataInputStream(new ByteArrayInputStream(record)));
    }

    private static byte[] openLinkInNewTab(final byte b) {
        if (LocaleLoader.cachedData == null) {
            LocaleLoader.cachedData = Config.readStore(Config.storeNames[23]);
        }
        if (LocaleLoader.cachedData == null) {
            return null;
        }
        return Config.readRecord(Config.storeNames[24], LocaleLoader.cachedData[b]);
    }

    public static boolean openTabWithUrl(final String s) {
        final String[] split = HtmlLexer.split(Strings.get(540), ",", true);
        for (int i = 0; i < split.length; ++i) {
            if (split[i].trim().equals(s.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean showUrlInput(final String s) {
        final String[] locales = { "en-us", "kau", "en-id", "en-in" };
        for (int i = 0; i < locales.length; ++i) {
            if (locales[i].trim().equals(s.trim())) {
                return true;
            }
        }
        return false;
    }

    private static short removeTabAt(final int index) {
        short code = 0;
        try {
            code = Short.parseShort(HtmlLexer.split(Strings.get(543), ",", true)[index]);
        }
        catch (Exception ex) {}
        return code;
    }

    public static String[] handleClipboardAction() {
        final byte[] record = openLinkInNewTab((byte)2);
        String text = null;
        try {
            text = StringDecoder.decode(record);
        }
        catch (Exception ex) {}
        return HtmlLexer.split(text, ",", true);
    }

    public static byte[] extractLocaleData() {
        return openLinkInNewTab((byte)1);
    }

    private static byte[] readBlockData(final DataInputStream dataInputStream) throws IOException {
        byte[] read = null;
        dataInputStream.readFully(read = new byte[dataInputStream.readInt()]);
        return read;
    }

    public final void openNewTab() {
        try {
            final byte[] data = ByteUtil.readResource("/langue.dat", this);
            try {
                final String[] split = HtmlLexer.split(StringDecoder.decode(data), ";", true);
                this.langEntries = new Vector<String[]>();
                for (int i = 0; i < split.length; ++i) {
                    if (HtmlLexer.isNotEmpty(split[i])) {
                        final String[] fields = HtmlLexer.split(split[i], ",");
                        this.langEntries.addElement(new String[] { fields[0], fields[1], fields[2] });
                    }
                }
                WebClient.instance.menu.setLanguages(this.langEntries);
                WebClient.instance.menu.setState((byte)1);
            }
            catch (Exception ex) {
                WebClient.instance.menu.setState((byte)7);
            }
        }
        catch (Exception ex2) {}
    }

    private static boolean loadFromBytes(final byte[] array) {
        DataInputStream dataInputStream = null;
        ByteArrayInputStream byteArrayInputStream = null;
        boolean readConfig = false;
        try {
            byteArrayInputStream = new ByteArrayInputStream(array);
            if (readConfig = readConfig(dataInputStream = new DataInputStream(byteArrayInputStream))) {
                resetSession(false);
                selectNextTab();
            }
        }
        catch (Exception ex) {}
        finally {
            StreamUtil.close(byteArrayInputStream);
            StreamUtil.close(dataInputStream);
        }
        if (readConfig) {
            WebClient.instance.menu.setState((byte)4);
        }
        else {
            WebClient.instance.menu.setState((byte)7);
        }
        return readConfig;
    }

    public static void selectNextTab() {
        final BrowserScreen instance = BrowserScreen.getInstance();
        instance.homeUrl = Strings.get(196);
        instance.backCommand = new Action(Strings.get(416), (short)(-1));
        instance.backCommand2 = new Action(Strings.get(417), (short)(-1));
        instance.banner = new Action(Strings.get(423), (short)(-1));
        instance.bookmarkCommand = new Action(Strings.get(424), (short)(-1));
        instance.homeCommand = new Action(Strings.get(58), (short)(-1));
    }

    public static void fetchFile(final HttpConnection httpConnection) {
        byte[] byteArray = null;
        BufferedInput bufferedInput = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        final int[] status = new int[1];
        try {
            if (!WebClient.instance.menu.isCancelled()) {
                bufferedInput = ContextHelper.openInput(httpConnection, status);
                byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                while ((read = bufferedInput.read()) >= 0) {
                    byteArrayOutputStream.write(read);
                    if (WebClient.instance.menu.isCancelled()) {
                        break;
                    }
                }
            }
            if (!WebClient.instance.menu.isCancelled()) {
                byteArray = byteArrayOutputStream.toByteArray();
            }
        }
        catch (Exception ex) {}
        finally {
            StreamUtil.close(bufferedInput);
            StreamUtil.close(byteArrayOutputStream);
        }
        if (byteArray != null && byteArray.length != 0) {
            WebClient.instance.menu.setState((byte)3);
            if (loadFromBytes(byteArray)) {
                Config.localeRetries = 0;
                return;
            }
        }
        else {
            WebClient.instance.menu.setState((byte)7);
        }
        unlockLocale();
    }

    public static void unlockLocale() {
        if (Config.localeRetries == Config.localeRetryLimit) {
            ++Config.localeRetries;
        }
    }

    public static void layoutTabs() {
        Config.localeRetries = 0;
    }

    public final void toggleSound() {
        if (this.isAwaitingResponse()) {
            final ContextHelper contextHelper = new ContextHelper(null);
            contextHelper.requestType = 8;
            final ContextHelper contextHelper2 = contextHelper;
            contextHelper2.options |= 0x100000;
            contextHelper.start();
        }
    }

    public final boolean isAwaitingResponse() {
        return this.mode != 0;
    }

    public final boolean enableBookmark() {
        return this.mode == 1;
    }

    public final boolean deleteBookmark() {
        return this.mode == 2;
    }

    public final String disableBookmark() {
        return ((String[])this.langEntries.elementAt(WebClient.instance.menu.selectedIndex))[0];
    }

    public static void handleEvent(final Unit unit, final Downloader downloader) {
        if (unit.state != 2) {
            return;
        }
        if (!downloader.canAdd(unit)) {
            downloader.notifier.show(Strings.get(641), false);
        }
        else {
            downloader.add(unit);
        }
    }

    public static final String extractLocale(final byte[] array) {
        int offset = 12;
        for (int i = 0; i < 2; ++i) {
            offset += StreamUtil.readShortAt(array, offset) + 2;
        }
        try {
            final String text = StringDecoder.decode(array, offset);
            String substring = null;
            if (HtmlLexer.isNotEmpty(text)) {
                final int index = text.indexOf("locale-");
                if (HtmlLexer.isNotEmpty(text) && index >= 0 && index < text.length()) {
                    substring = text.substring(index + "locale-".length(), text.indexOf("%", index));
                }
                if (HtmlLexer.isNotEmpty(substring)) {
                    final String value = String.valueOf(BrowserScreen.languageCode);
                    if (HtmlLexer.isNotEmpty(value)) {
                        final String[] split = HtmlLexer.split(substring, "|", true);
                        for (int j = 0; split != null && j < split.length; ++j) {
                            final int index2 = split[j].indexOf(44);
                            if (index2 >= 0 && HtmlLexer.isNotEmpty(split[j]) && split[j].substring(0, index2).equals(value)) {
                                return split[j].substring(index2 + 1);
                            }
                        }
                    }
                    return null;
                }
            }
            return null;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static void hideBookmark() {
        final BrowserScreen instance = BrowserScreen.getInstance();
        final PageWindow currentTab;
        final Page activePage = (currentTab = instance.getCurrentTab()).getActivePage();
        if (activePage == null) {
            return;
        }
        String s = activePage.getShareUrl();
        String s2 = activePage.getShareText();
        if (HtmlLexer.isEmpty(s)) {
            s = activePage.url;
            s2 = activePage.getTitle();
        }
        String s3;
        if (s == null) {
            s3 = "";
        }
        else {
            s3 = s;
        }
        String s4;
        if (s2 == null) {
            s4 = "";
        }
        else {
            s4 = s2;
        }
        instance.startRequest(BrowserController.makeItemArray(LocaleLoader.shareUrl, 1, -1, "UTF-8", null, 0, 0, new String[] { "type", "url", "text" }, new String[] { "facebook", s3, s4 }, null, null, activePage.url), BrowserController.makeEntry(currentTab, activePage, 0, BrowserController.deckFor(1)));
    }

    public static void showBookmark() {
        final Page activePage = BrowserScreen.getInstance().getCurrentTab().getActivePage();
        final String s;
        if (HtmlLexer.isEmpty(s = activePage.getLinkHref())) {
            return;
        }
        final String s2 = s;
        String substring = null;
        if (s2 != null) {
            // file name: after the last '/', without the query part
            substring = s2.substring(s2.lastIndexOf(47) + 1);
            final int index = substring.indexOf(63);
            if (index != -1) {
                substring = substring.substring(0, index);
            }
        }
        final String s3 = substring;
        final BrowserScreen instance = BrowserScreen.getInstance();
        final String[] args = new String[6];
        args[0] = s;
        args[1] = activePage.url;
        Session.getInstance();
        args[2] = Session.infoFor(activePage.url);
        args[3] = s3;
        args[4] = null;
        args[5] = null;
        instance.navigate(joinFields("ext:add_dl/", args));
    }

    public final int showZoomMenu() {
        return WebClient.engine.dirty &= 0xFFFFFDFF;
    }

    public static boolean isWordChar(final char c) {
        return (c >= 'A' && c <= 'z') || (c >= '\u00c0' && c <= '\u02af') || (c >= '\u0300' && c <= '\u0303') || c == '\u0323' || (c >= '\u0410' && c <= '\u044f') || c == '\u0401' || c == '\u0451' || (c >= '\u1d00' && c <= '\u1eff') || (c >= '\u2c60' && c <= '\u2c7f') || (c >= '\ua720' && c <= '\ua7ff') || (c >= '\ufb00' && c <= '\ufb06') || (c >= '0' && c <= '9');
    }

    public static final void useDefaultLayout() {
        final int[] sizes = { 10239, 51199, 102399, 307199, 614399, 1048575, 2097151, 5242879 };
        ByteUtil.cacheLimit = sizes[(Config.uploadLimit % sizes.length == Config.uploadLimit) ? Config.uploadLimit : (byte)1];
    }

    private static Class handleRtspUrl(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static {
        LocaleLoader.localeMissing = false;
        LocaleLoader.prefixes = new String[] { "wap.", "www.", "bbs." };
        LocaleLoader.suffixes = new String[] { "com", "cn", "com.cn", "net", "org", "html", "xhtml", "wml" };
        LocaleLoader.langResource = "/uclang.pk";
        LocaleLoader.shareUrl = "http://command/command=share";
        LocaleLoader.cachedData = null;
    }
}
