/*
 * Installs a language pack, four length-prefixed blocks, into record store 24 and loads the string
 * table from its fourth block. The pack comes from the bundled "/uclang.pk" resource or from bytes
 * fetched over HTTP. Store 23 holds one record id per block, cached in blockIds, and readBlock
 * maps a block number to its record through it. Once strings are loaded, applyLanguage picks the
 * locale and derives languageCode, suffixes and prefixes from string entries 540 and 543 to 545.
 * The instance keeps the language list read from "/langue.dat" and a mode telling whether a
 * language choice is pending; the remaining static helpers handle sharing, link downloads, word
 * characters and the upload limit.
 */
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
    /**
     * Each element is a String[3] built from the first three comma fields of one ";"-separated
     * entry of "/langue.dat"; selectedLanguage returns field 0 of the element at the loading
     * screen's selected index.
     */
    public Vector langEntries;
    /**
     * 0 means no response is pending (isAwaitingResponse is false); 1 means a language was chosen
     * from the list; 2 makes applyLanguage keep the saved locale when it is called after start.
     */
    public byte mode;
    public static boolean localeMissing;
    public static String[] prefixes;
    public static String[] suffixes;
    public static String shareUrl;
    private static String langResource;
    /**
     * Cached copy of store 23: byte i is the store-24 record id of pack block i, for i from 0 to
     * 3. Null makes readBlock read the store again.
     */
    private static byte[] blockIds;
    /**
     * Set on first use by installBundledPack and used to open the bundled pack resource.
     */
    private static Class ownerClass;

    public LocaleLoader(final WebClient webClient) {
        super(webClient);
        this.langEntries = new Vector<String[]>();
        this.mode = 0;
        new Action(Strings.get(421), (short)(-1));
    }

    /**
     * Tries the stored pack first and falls back to the bundled one. Returns whether a string
     * table ended up loaded; on success the locale is applied as at start.
     */
    public static boolean loadLanguage() {
        boolean loaded = loadStrings();
        Config.load();
        // The assignment inside the test makes a stored pack count as not loaded whenever the
        // channel differs from BrowserSession.channel. The bundled pack is then installed below,
        // even when a locale name is already saved.
        if (loaded && !(loaded = readChannel().equals(BrowserSession.channel)) && HtmlLexer.isEmpty(Config.localeName)) {
            String language = null;
            // Looks for the entry whose text is "java" and takes the entry just before it as the
            // locale name.
            for (int i = 0; i < Strings.entries.length; ++i) {
                if ("java".equals(Strings.get(i))) {
                    language = Strings.entries[i - 1];
                    break;
                }
            }
            Config.localeName = language;
            // A name containing a comma after its first character is discarded along with an empty
            // one.
            if (HtmlLexer.isEmpty(language) || Config.localeName.indexOf(",") > 0) {
                Config.localeName = null;
            }
        }
        if (!readChannel().equals(BrowserSession.channel) && HtmlLexer.isEmpty(Config.localeName)) {
            LocaleLoader.localeMissing = true;
        }
        if (!loaded) {
            loaded = installBundledPack();
        }
        if (loaded) {
            applyLanguage(true);
        }
        return loaded;
    }

    /**
     * Gives BrowserScreen.channel, or, while that is null, the value of the "m_ch:" line in the
     * "/data" resource. Read errors are swallowed, and the stream is closed in every case.
     */
    private static String readChannel() {
        String channel = BrowserScreen.channel;
        InputStream in = null;
        try {
            // WebClient's class init gets here before showMainScreen reads m_ch: read it from /data as that does
            if (channel == null && (in = LocaleLoader.class.getResourceAsStream("/data")) != null) {
                // The leading newline lets a first line in the file also match "\nm_ch:".
                final StringBuffer data = new StringBuffer("\n");
                int c;
                while ((c = in.read()) >= 0) {
                    data.append((char)c);
                }
                // The trailing "\r\n" keeps the end scan from running past the text. Example:
                // "\nm_ch: abc\r\n" gives start at the '\n', start+7 at 'a', and the scan stops at
                // '\r', so the result is "abc".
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

    /**
     * Opens "/uclang.pk" relative to this class and installs it. A missing resource or a short
     * read ends in an exception inside installPack, which then returns false.
     */
    public static boolean installBundledPack() {
        if (LocaleLoader.ownerClass == null) {
            LocaleLoader.ownerClass = loadClassOrFail("unnamed.LocaleLoader");
        }
        final InputStream stream = LocaleLoader.ownerClass.getResourceAsStream(LocaleLoader.langResource);
        final DataInputStream in = new DataInputStream(stream);
        final boolean loaded = installPack(in);
        StreamUtil.close(in);
        StreamUtil.close(stream);
        return loaded;
    }

    /**
     * Pack layout: one UTF string, which is skipped, then four blocks, each an int length followed
     * by that many bytes. Store 24 is emptied and refilled in block order. The four record ids are
     * written to store 23 as single bytes and read back into blockIds before the strings are
     * loaded. Any exception makes it return false.
     */
    private static boolean installPack(final DataInputStream in) {
        boolean loaded = false;
        try {
            in.readUTF();
            final byte[] block1 = readBlockData(in);
            final byte[] block2 = readBlockData(in);
            final byte[] block3 = readBlockData(in);
            final byte[] block4 = readBlockData(in);
            Config.deleteStore(Config.storeNames[24]);
            final int id1 = Config.addRecord(Config.storeNames[24], block1);
            final int id2 = Config.addRecord(Config.storeNames[24], block2);
            final int id3 = Config.addRecord(Config.storeNames[24], block3);
            final int id4 = Config.addRecord(Config.storeNames[24], block4);
            final ByteArrayOutputStream ids = new ByteArrayOutputStream();
            ids.write(id1);
            ids.write(id2);
            ids.write(id3);
            ids.write(id4);
            final byte[] index = ids.toByteArray();
            Config.writeStore(Config.storeNames[23], index);
            LocaleLoader.blockIds = null;
            LocaleLoader.blockIds = Config.readStore(Config.storeNames[23]);
            loaded = loadStrings();
        }
        catch (Exception ex) {}
        return loaded;
    }

    /**
     * At start, the saved locale is used only when the channel matches; otherwise the first code
     * of entry 540 is used. Later, mode 2 keeps the saved locale if there is one and leaves the
     * current locale otherwise. Any other mode takes the language picked in the list.
     */
    public static void applyLanguage(final boolean atStart) {
        BrowserSession.appTitle = Strings.get(546);
        if (atStart) {
            if (HtmlLexer.isNotEmpty(Config.localeName) && readChannel().equals(BrowserSession.channel)) {
                BrowserScreen.locale = Config.localeName;
            }
            else {
                BrowserScreen.locale = HtmlLexer.split(Strings.get(540), ",", true)[0];
            }
        }
        else if (WebClient.localeLoader.mode == 2) {
            if (HtmlLexer.isNotEmpty(Config.localeName)) {
                BrowserScreen.locale = Config.localeName;
            }
        }
        else {
            BrowserScreen.locale = WebClient.localeLoader.selectedLanguage();
        }
        final String language = BrowserScreen.locale;
        final String[] codes = HtmlLexer.split(Strings.get(540), ",", true);
        int i = 0;
        int index;
        // Finds the locale's position in the comma list of entry 540, comparing trimmed strings.
        // Position 0 is used when it is absent.
        while (true) {
            index = i;
            if (i >= codes.length) {
                index = 0;
                break;
            }
            if (codes[i].trim().equals(language.trim())) {
                index = i;
                break;
            }
            ++i;
        }
        // Example: entry 540 "en-us,ru" and locale "ru" give index 1. languageCode becomes the
        // second number of entry 543, and suffixes become the second ";" group of entry 545, split
        // on commas.
        BrowserScreen.languageCode = languageCodeAt(i = index);
        final String[] suffixLists = HtmlLexer.split(Strings.get(545), ";", true);
        // With fewer ";" groups than codes, the first group is used.
        if (i >= suffixLists.length) {
            i = 0;
        }
        LocaleLoader.suffixes = HtmlLexer.split(suffixLists[i], ",", true);
        LocaleLoader.prefixes = HtmlLexer.split(Strings.get(544), ",", true);
    }

    /**
     * The string table lives in block 3. Returns false when that block cannot be read.
     */
    private static boolean loadStrings() {
        final byte[] record = readBlock((byte)3);
        if (record == null) {
            return false;
        }
        return Strings.load(new DataInputStream(new ByteArrayInputStream(record)));
    }

    /**
     * Loads blockIds on first use. Returns null when store 23 cannot be read; index is a block
     * number from 0 to 3.
     */
    private static byte[] readBlock(final byte index) {
        if (LocaleLoader.blockIds == null) {
            LocaleLoader.blockIds = Config.readStore(Config.storeNames[23]);
        }
        if (LocaleLoader.blockIds == null) {
            return null;
        }
        return Config.readRecord(Config.storeNames[24], LocaleLoader.blockIds[index]);
    }

    /**
     * Requires a non-null language. True when its trimmed form equals a trimmed code in entry 540.
     */
    public static boolean isPackLanguage(final String language) {
        final String[] codes = HtmlLexer.split(Strings.get(540), ",", true);
        for (int i = 0; i < codes.length; ++i) {
            if (codes[i].trim().equals(language.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks against a fixed list of four codes, trimming both sides; language must not be null.
     */
    public static boolean isBundledLanguage(final String language) {
        final String[] locales = { "en-us", "kau", "en-id", "en-in" };
        for (int i = 0; i < locales.length; ++i) {
            if (locales[i].trim().equals(language.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 when entry 543 has no field at that index or the field is not a short number.
     */
    private static short languageCodeAt(final int index) {
        short code = 0;
        try {
            code = Short.parseShort(HtmlLexer.split(Strings.get(543), ",", true)[index]);
        }
        catch (Exception ex) {}
        return code;
    }

    /**
     * Decodes block 2 and splits it on commas.
     */
    public static String[] readListBlock() {
        final byte[] block = readBlock((byte)2);
        String text = null;
        try {
            text = StringDecoder.decode(block);
        }
        catch (Exception ex) {}
        return HtmlLexer.split(text, ",", true);
    }

    /**
     * Returns block 1 of the pack as raw bytes.
     */
    public static byte[] readHelpPage() {
        return readBlock((byte)1);
    }

    /**
     * The length is a big-endian int. readFully throws EOFException when fewer bytes follow.
     */
    private static byte[] readBlockData(final DataInputStream in) throws IOException {
        byte[] block = null;
        in.readFully(block = new byte[in.readInt()]);
        return block;
    }

    /**
     * Example: "a,b,c;d,e,f" gives two entries. An entry with fewer than three fields throws and
     * sets loading state 7; success sets state 1. A failure to read the resource leaves the
     * loading screen's state unchanged.
     */
    public final void loadLanguageList() {
        try {
            final byte[] data = ByteUtil.readResource("/langue.dat", this);
            try {
                final String[] entries = HtmlLexer.split(StringDecoder.decode(data), ";", true);
                this.langEntries = new Vector<String[]>();
                for (int i = 0; i < entries.length; ++i) {
                    if (HtmlLexer.isNotEmpty(entries[i])) {
                        final String[] fields = HtmlLexer.split(entries[i], ",");
                        this.langEntries.addElement(new String[] { fields[0], fields[1], fields[2] });
                    }
                }
                WebClient.instance.loadingScreen.setLanguages(this.langEntries);
                WebClient.instance.loadingScreen.setState((byte)1);
            }
            catch (Exception ex) {
                WebClient.instance.loadingScreen.setState((byte)7);
            }
        }
        catch (Exception ex2) {}
    }

    /**
     * Installs a downloaded pack; on success applies the language as after start and rebuilds the
     * command labels. Sets loading state 4 on success and 7 otherwise.
     */
    private static boolean loadFromBytes(final byte[] pack) {
        DataInputStream in = null;
        ByteArrayInputStream bytes = null;
        boolean loaded = false;
        try {
            bytes = new ByteArrayInputStream(pack);
            if (loaded = installPack(in = new DataInputStream(bytes))) {
                applyLanguage(false);
                relabelCommands();
            }
        }
        catch (Exception ex) {}
        finally {
            StreamUtil.close(bytes);
            StreamUtil.close(in);
        }
        if (loaded) {
            WebClient.instance.loadingScreen.setState((byte)4);
        }
        else {
            WebClient.instance.loadingScreen.setState((byte)7);
        }
        return loaded;
    }

    /**
     * Rebuilds these commands from the current string table, so their labels follow a newly loaded
     * language.
     */
    public static void relabelCommands() {
        final BrowserScreen screen = BrowserScreen.getInstance();
        screen.homeUrl = Strings.get(196);
        screen.menuCommand = new Action(Strings.get(416), (short)(-1));
        screen.backCommand = new Action(Strings.get(417), (short)(-1));
        screen.banner = new Action(Strings.get(423), (short)(-1));
        screen.bookmarkCommand = new Action(Strings.get(424), (short)(-1));
        screen.savedPageBackCommand = new Action(Strings.get(58), (short)(-1));
    }

    /**
     * Reads the response one byte at a time and checks for cancellation after each byte. A
     * cancelled, failed or empty read sets state 7. A non-empty body sets state 3 and is
     * installed; success resets the retry count. A failure falls through to unlockLocale.
     */
    public static void fetchPack(final HttpConnection connection) {
        byte[] pack = null;
        BufferedInput input = null;
        ByteArrayOutputStream bytes = null;
        final int[] status = new int[1];
        try {
            if (!WebClient.instance.loadingScreen.isCancelled()) {
                input = ContextHelper.openInput(connection, status);
                bytes = new ByteArrayOutputStream();
                int read;
                while ((read = input.read()) >= 0) {
                    bytes.write(read);
                    if (WebClient.instance.loadingScreen.isCancelled()) {
                        break;
                    }
                }
            }
            if (!WebClient.instance.loadingScreen.isCancelled()) {
                pack = bytes.toByteArray();
            }
        }
        catch (Exception ex) {}
        finally {
            StreamUtil.close(input);
            StreamUtil.close(bytes);
        }
        if (pack != null && pack.length != 0) {
            WebClient.instance.loadingScreen.setState((byte)3);
            if (loadFromBytes(pack)) {
                Config.localeRetries = 0;
                return;
            }
        }
        else {
            WebClient.instance.loadingScreen.setState((byte)7);
        }
        unlockLocale();
    }

    /**
     * Increments the retry counter only when it equals the limit exactly, pushing it one past; any
     * other value is left as it is.
     */
    public static void unlockLocale() {
        if (Config.localeRetries == Config.localeRetryLimit) {
            ++Config.localeRetries;
        }
    }

    public static void resetRetries() {
        Config.localeRetries = 0;
    }

    /**
     * Starts a type-8 request with option bit 0x100000 set, but only while a response is awaited
     * (mode not 0).
     */
    public final void requestLanguagePack() {
        if (this.isAwaitingResponse()) {
            final ContextHelper request = new ContextHelper(null);
            request.requestType = 8;
            request.options |= 0x100000;
            request.start();
        }
    }

    public final boolean isAwaitingResponse() {
        return this.mode != 0;
    }

    public final boolean hasChosenLanguage() {
        return this.mode == 1;
    }

    public final boolean keepsSavedLanguage() {
        return this.mode == 2;
    }

    /**
     * Throws if the loading screen's selected index is outside langEntries.
     */
    public final String selectedLanguage() {
        return ((String[])this.langEntries.elementAt(WebClient.instance.loadingScreen.selectedIndex))[0];
    }

    /**
     * Only units in state 2 are considered. When the downloader refuses the unit, string 641 is
     * shown instead.
     */
    public static void addDownload(final Unit unit, final Downloader downloader) {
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

    /**
     * Skips a 12-byte header and two fields, each with a 2-byte length prefix, then decodes the
     * rest. Example: lengths 5 and 3 give offset 12+5+2=19, then 19+3+2=24. It then searches for
     * "locale-" followed by "code,value" pairs separated by '|' and ended by '%'.
     */
    public static final String extractLocale(final byte[] data) {
        int offset = 12;
        for (int i = 0; i < 2; ++i) {
            offset += StreamUtil.readShortAt(data, offset) + 2;
        }
        try {
            final String text = StringDecoder.decode(data, offset);
            String list = null;
            if (HtmlLexer.isNotEmpty(text)) {
                final int index = text.indexOf("locale-");
                if (HtmlLexer.isNotEmpty(text) && index >= 0 && index < text.length()) {
                    // When no '%' follows, indexOf gives -1 and substring throws, so the catch
                    // returns null.
                    list = text.substring(index + "locale-".length(), text.indexOf("%", index));
                }
                if (HtmlLexer.isNotEmpty(list)) {
                    final String code = String.valueOf(BrowserScreen.languageCode);
                    if (HtmlLexer.isNotEmpty(code)) {
                        final String[] entries = HtmlLexer.split(list, "|", true);
                        for (int j = 0; entries != null && j < entries.length; ++j) {
                            final int comma = entries[j].indexOf(44);
                            // Example: "1,foo|2,bar" with languageCode 2 returns "bar".
                            if (comma >= 0 && HtmlLexer.isNotEmpty(entries[j]) && entries[j].substring(0, comma).equals(code)) {
                                return entries[j].substring(comma + 1);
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

    /**
     * Uses the page's share URL and text, or its URL and title when the share URL is empty. Null
     * values are sent as empty strings in a request to shareUrl with type "facebook".
     */
    public static void sharePage() {
        final BrowserScreen screen = BrowserScreen.getInstance();
        final PageWindow tab;
        final Page page = (tab = screen.getCurrentTab()).getActivePage();
        if (page == null) {
            return;
        }
        String url = page.getShareUrl();
        String text = page.getShareText();
        if (HtmlLexer.isEmpty(url)) {
            url = page.url;
            text = page.getTitle();
        }
        String sentUrl;
        if (url == null) {
            sentUrl = "";
        }
        else {
            sentUrl = url;
        }
        String sentText;
        if (text == null) {
            sentText = "";
        }
        else {
            sentText = text;
        }
        screen.startRequest(BrowserController.makeItemArray(LocaleLoader.shareUrl, 1, -1, "UTF-8", null, 0, 0, new String[] { "type", "url", "text" }, new String[] { "facebook", sentUrl, sentText }, null, null, page.url), BrowserController.makeEntry(tab, page, 0, BrowserController.deckFor(1)));
    }

    /**
     * Does nothing when the active page has no link target. Otherwise it navigates to an
     * "ext:add_dl/" address built from six fields: the link, the page URL, session info for the
     * page, the file name and two nulls.
     */
    public static void downloadLink() {
        final Page page = BrowserScreen.getInstance().getCurrentTab().getActivePage();
        final String href;
        if (HtmlLexer.isEmpty(href = page.getLinkHref())) {
            return;
        }
        String fileName = null;
        if (href != null) {
            // file name: after the last '/', without the query part
            fileName = href.substring(href.lastIndexOf(47) + 1);
            final int query = fileName.indexOf(63);
            if (query != -1) {
                fileName = fileName.substring(0, query);
            }
        }
        final BrowserScreen screen = BrowserScreen.getInstance();
        final String[] args = new String[6];
        args[0] = href;
        args[1] = page.url;
        Session.getInstance();
        args[2] = Session.infoFor(page.url);
        args[3] = fileName;
        args[4] = null;
        args[5] = null;
        screen.navigate(joinFields("ext:add_dl/", args));
    }

    /**
     * Clears bit 0x200 of engine.dirty and returns the new value.
     */
    public final int clearEditorRepaint() {
        return WebClient.engine.dirty &= 0xFFFFFDFF;
    }

    public static boolean isWordChar(final char c) {
        // The 'A' to 'z' range also admits the six ASCII symbols between 'Z' and 'a'. The other
        // ranges add digits, Latin letters beyond ASCII, basic Cyrillic with Ё and ё, and a few
        // combining marks.
        return (c >= 'A' && c <= 'z') || (c >= '\u00c0' && c <= '\u02af') || (c >= '\u0300' && c <= '\u0303') || c == '\u0323' || (c >= '\u0410' && c <= '\u044f') || c == '\u0401' || c == '\u0451' || (c >= '\u1d00' && c <= '\u1eff') || (c >= '\u2c60' && c <= '\u2c7f') || (c >= '\ua720' && c <= '\ua7ff') || (c >= '\ufb00' && c <= '\ufb06') || (c >= '0' && c <= '9');
    }

    public static final void applyUploadLimit() {
        // Each size is one byte under 10 KiB, 50 KiB, 100 KiB, 300 KiB, 600 KiB, 1 MiB, 2 MiB and
        // 5 MiB. Setting values 0 to 7 pick a size directly; 8 or more fall back to index 1, which
        // is 51199.
        final int[] sizes = { 10239, 51199, 102399, 307199, 614399, 1048575, 2097151, 5242879 };
        ByteUtil.uploadLimit = sizes[(Config.uploadLimit % sizes.length == Config.uploadLimit) ? Config.uploadLimit : (byte)1];
    }

    private static Class loadClassOrFail(final String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex) {
            // Turns the checked ClassNotFoundException into an error that callers need not
            // declare.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static {
        LocaleLoader.localeMissing = false;
        // Defaults for prefixes and suffixes, replaced once applyLanguage runs.
        LocaleLoader.prefixes = new String[] { "wap.", "www.", "bbs." };
        LocaleLoader.suffixes = new String[] { "com", "cn", "com.cn", "net", "org", "html", "xhtml", "wml" };
        LocaleLoader.langResource = "/uclang.pk";
        LocaleLoader.shareUrl = "http://command/command=share";
        LocaleLoader.blockIds = null;
    }
}
