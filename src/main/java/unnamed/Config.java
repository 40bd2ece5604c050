/*
 * Keeps the user settings in static fields, loaded from and saved to the single record of the
 * store storeNames[0]. save writes every field in a fixed order and load reads them back in
 * exactly that order. Any change to one of the two must be mirrored in the other. The theme part
 * reads style names from /styles.txt and the colour table of the chosen style from
 * /style<index>.txt into palette. It caches theme images until the next colour table drops them.
 * The record store helpers open and close a store on each call and report failure as null, false
 * or -1 rather than throwing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The user settings (kept in the record store storeNames[0]), the theme (colour table and images of the
 * styles listed in /styles.txt) and the record store helpers the other stores use.
 */
public final class Config {
    /**
     * The position in this array is how other code picks a store: index 0 holds these settings and
     * index 5 holds the form-input cache that CacheStore reads and writes. Reordering the entries
     * would point saved data at the wrong store.
     */
    public static String[] storeNames = {
        "uc_config", "uc_session", "uc_cookies", "uc_userdata", "uc_favorites", "uc_cache",
        "uc_store6", "uc_store7", "uc_store8", "uc_store9", "uc_store10", "uc_store11", "uc_store12",
        "uc_store13", "uc_store14", "uc_store15", "uc_store16", "uc_store17", "uc_store18", "uc_store19",
        "uc_store20", "uc_store21", "uc_store22", "uc_langindex", "uc_langpack"
    };

    // display
    public static byte zoom;
    public static byte zoomLevel;
    public static byte lastZoomLevel;
    public static byte textSize;
    public static byte zoomStep;
    public static byte fullScreen;
    public static byte style;
    public static int defaultStyle; // the style the browser starts with (WebClient.startBrowser): the saved one
    public static boolean alternateMode;
    public static boolean hideStatusBar;
    public static boolean showImages;
    public static byte imageMode; // 0 images off: showImages as a byte, set at load and save
    public static boolean autoRotate;
    public static boolean touchMode;
    public static boolean animations;
    public static byte layoutStyle;
    public static byte lastMode;
    public static byte renderMode;
    public static byte pageStyle;
    public static byte colorMode;
    public static byte mainMode;
    // browsing
    public static byte cacheSize;
    public static byte textMode;
    public static byte acceptCookies;
    public static byte uploadLimit;
    public static byte backgroundDownload;
    public static byte historyMode;
    public static byte formCacheMode;
    public static byte networkMode;
    public static byte bhBt;
    public static boolean clearHistoryOnStart;
    public static boolean directInput;
    public static boolean formSubmitEnabled;
    public static boolean scanBeforeDownload;
    public static boolean wapDownloadEnabled;
    public static boolean flagF;
    public static boolean uzFlag;
    public static boolean menuShown;
    public static String nickname;
    public static String signature;
    public static String customUrl;
    /**
     * Milliseconds between server notices; the default is one day, and 0 turns showBadge off.
     */
    public static long noticeInterval;
    /**
     * The default 3 sets bits 0 and 1, so sound and vibrate both start on.
     */
    private static int flags;
    /**
     * The default 6 sets bits 1 and 2, so isReloadAllowed and isReloadForced both start true.
     */
    private static int options;
    // language and start
    public static String localeName;
    public static byte launchMode;
    public static byte defaultLanguageIndex;
    public static int localeRetries;
    public static int localeRetryLimit = 3;
    public static int pendingRequest;
    public static int tipCountA;
    public static int tipCountB;
    // theme
    public static int[] palette = new int[0];
    private static Vector styleNames;
    /**
     * Holds up to 100 theme images by id, filled on demand by getImage and emptied each time a new
     * colour table is applied.
     */
    private static Image[] images = new Image[100];
    private static int themeIndex;
    private static boolean initialized;

    static {
        // The defaults are in place before load runs, so a missing settings store simply leaves
        // them.
        setDefaults(true);
    }

    /**
     * With all false, only the display group down to mainMode is reset; the browsing group, flags
     * and options keep their values. The language fields, counters, defaultStyle and KeyMapping
     * are never touched here.
     */
    private static void setDefaults(final boolean all) {
        zoom = 0;
        zoomLevel = 0;
        lastZoomLevel = 1;
        textSize = 1;
        zoomStep = 0;
        fullScreen = 0;
        style = 0;
        alternateMode = false;
        hideStatusBar = false;
        showImages = true;
        autoRotate = false;
        touchMode = false;
        animations = true;
        layoutStyle = 0;
        lastMode = 1;
        renderMode = 0;
        pageStyle = 0;
        colorMode = 0;
        mainMode = 0;
        if (!all) {
            return;
        }
        cacheSize = 3;
        textMode = 0;
        acceptCookies = 1;
        uploadLimit = 1;
        backgroundDownload = 1;
        historyMode = 0;
        formCacheMode = 0;
        networkMode = 0;
        bhBt = 0;
        clearHistoryOnStart = false;
        directInput = false;
        formSubmitEnabled = true;
        scanBeforeDownload = true;
        wapDownloadEnabled = true;
        flagF = false;
        uzFlag = false;
        nickname = "";
        signature = "";
        customUrl = "";
        noticeInterval = 86400000L;
        flags = 3;
        options = 6;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load() {
        final byte[] data = readStore(storeNames[0]);
        // With no store at all, the defaults stay and initialized stays false.
        if (data != null) {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new ByteArrayInputStream(data));
                zoom = in.readByte();
                zoomLevel = in.readByte();
                lastZoomLevel = in.readByte();
                textSize = in.readByte();
                zoomStep = in.readByte();
                fullScreen = in.readByte();
                // defaultStyle keeps the saved style so that applyColors can fall back to it when
                // style later points past the style list.
                defaultStyle = style = in.readByte();
                alternateMode = in.readBoolean();
                hideStatusBar = in.readBoolean();
                showImages = in.readBoolean();
                autoRotate = in.readBoolean();
                touchMode = in.readBoolean();
                animations = in.readBoolean();
                layoutStyle = in.readByte();
                lastMode = in.readByte();
                renderMode = in.readByte();
                pageStyle = in.readByte();
                colorMode = in.readByte();
                mainMode = in.readByte();
                cacheSize = in.readByte();
                textMode = in.readByte();
                acceptCookies = in.readByte();
                uploadLimit = in.readByte();
                backgroundDownload = in.readByte();
                historyMode = in.readByte();
                formCacheMode = in.readByte();
                networkMode = in.readByte();
                bhBt = in.readByte();
                clearHistoryOnStart = in.readBoolean();
                directInput = in.readBoolean();
                formSubmitEnabled = in.readBoolean();
                scanBeforeDownload = in.readBoolean();
                wapDownloadEnabled = in.readBoolean();
                flagF = in.readBoolean();
                uzFlag = in.readBoolean();
                nickname = in.readUTF();
                signature = in.readUTF();
                customUrl = in.readUTF();
                noticeInterval = in.readLong();
                flags = in.readInt();
                options = in.readInt();
                localeName = in.readUTF();
                launchMode = in.readByte();
                defaultLanguageIndex = in.readByte();
                localeRetries = in.readInt();
                pendingRequest = in.readInt();
                tipCountA = in.readInt();
                tipCountB = in.readInt();
                KeyMapping.setMode(in.readByte());
                KeyMapping.primaryEnabled = in.readBoolean();
                KeyMapping.secondaryEnabled = in.readBoolean();
                BrowserScreen.lastId = in.readUTF();
                // save writes a null locale as an empty string through nullToEmpty, so an empty
                // value read back means no locale.
                if (localeName.length() == 0) {
                    localeName = null;
                }
                // Set only after the whole record has parsed.
                initialized = true;
            }
            catch (Exception ex) {
                // A short or malformed record throws partway through. The setting groups go back
                // to defaults, but the fields that setDefaults does not cover keep whatever was
                // read before the failure.
                setDefaults(true);
            }
            finally {
                StreamUtil.close(in);
            }
        }
        // Runs whether or not a record was found, so the colour table is also loaded for the
        // default style.
        imageMode = (byte)(showImages ? 1 : 0);
        applyColors();
    }

    public static void save() {
        imageMode = (byte)(showImages ? 1 : 0);
        // The whole record is built in memory and then replaces the single record of the store. A
        // failed write or any exception is swallowed and leaves the old record and initialized as
        // they were.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(zoom);
            out.writeByte(zoomLevel);
            out.writeByte(lastZoomLevel);
            out.writeByte(textSize);
            out.writeByte(zoomStep);
            out.writeByte(fullScreen);
            out.writeByte(style);
            out.writeBoolean(alternateMode);
            out.writeBoolean(hideStatusBar);
            out.writeBoolean(showImages);
            out.writeBoolean(autoRotate);
            out.writeBoolean(touchMode);
            out.writeBoolean(animations);
            out.writeByte(layoutStyle);
            out.writeByte(lastMode);
            out.writeByte(renderMode);
            out.writeByte(pageStyle);
            out.writeByte(colorMode);
            out.writeByte(mainMode);
            out.writeByte(cacheSize);
            out.writeByte(textMode);
            out.writeByte(acceptCookies);
            out.writeByte(uploadLimit);
            out.writeByte(backgroundDownload);
            out.writeByte(historyMode);
            out.writeByte(formCacheMode);
            out.writeByte(networkMode);
            out.writeByte(bhBt);
            out.writeBoolean(clearHistoryOnStart);
            out.writeBoolean(directInput);
            out.writeBoolean(formSubmitEnabled);
            out.writeBoolean(scanBeforeDownload);
            out.writeBoolean(wapDownloadEnabled);
            out.writeBoolean(flagF);
            out.writeBoolean(uzFlag);
            // writeUTF throws on null, so every string that may be null passes through
            // nullToEmpty.
            out.writeUTF(HtmlLexer.nullToEmpty(nickname));
            out.writeUTF(HtmlLexer.nullToEmpty(signature));
            out.writeUTF(HtmlLexer.nullToEmpty(customUrl));
            out.writeLong(noticeInterval);
            out.writeInt(flags);
            out.writeInt(options);
            out.writeUTF(HtmlLexer.nullToEmpty(localeName));
            out.writeByte(launchMode);
            out.writeByte(defaultLanguageIndex);
            out.writeInt(localeRetries);
            out.writeInt(pendingRequest);
            out.writeInt(tipCountA);
            out.writeInt(tipCountB);
            out.writeByte(KeyMapping.getMode());
            out.writeBoolean(KeyMapping.primaryEnabled);
            out.writeBoolean(KeyMapping.secondaryEnabled);
            out.writeUTF(HtmlLexer.nullToEmpty(BrowserSession.id));
            out.flush();
            if (writeStore(storeNames[0], bytes.toByteArray())) {
                initialized = true;
            }
        }
        catch (Exception ex) {}
        finally {
            StreamUtil.close(out);
        }
    }

    // Restores every setting; the language, the keypad and the counters stay.
    public static void resetAll() {
        reset(true);
    }

    public static void resetDisplay() {
        reset(false);
    }

    private static void reset(final boolean all) {
        // The colour table is reloaded only when the reset changed the style. For example, style 2
        // reset to 0 calls applyColors, while a style that was already 0 skips the file read.
        final byte old = style;
        setDefaults(all);
        if (old != style) {
            applyColors();
        }
    }

    // Applies the settings that other parts keep a copy of (the upload limit).
    public static void apply() {
        LocaleLoader.applyUploadLimit();
    }

    // bit 0 sound, bit 1 vibrate
    public static void setFlag(final int bit) {
        // setFlag(1) on flags 1 gives 3.
        flags |= 1 << bit;
    }

    public static void clearFlag(final int bit) {
        // clearFlag(0) on flags 3 gives 2, which leaves vibrate on and sound off.
        flags &= ~(1 << bit);
    }

    public static boolean isSoundOn() {
        return (flags & 1) != 0;
    }

    public static boolean isVibrateOn() {
        return (flags & 2) != 0;
    }

    // option 1 pre-reads www pages, option 2 pre-reads the other pages
    public static void enableOption(final int option) {
        // enableOption(1) sets the value 2, which is the bit that isReloadAllowed tests.
        options |= 1 << option;
    }

    public static void disableOption(final int option) {
        options &= ~(1 << option);
    }

    public static boolean isReloadAllowed() {
        return (options & 2) != 0;
    }

    public static boolean isReloadForced() {
        return (options & 4) != 0;
    }

    public static boolean isNightMode() {
        return alternateMode;
    }

    // a server notice is due
    public static boolean showBadge() {
        // With the default interval, a notice last shown at time T becomes due once more than T +
        // 86400000 ms has passed.
        return noticeInterval != 0L && System.currentTimeMillis() - Bookmarks.lastNoticeTime > noticeInterval;
    }

    // byte limit of the saved form inputs
    public static int getLimit() {
        return Device.isLowMemory() ? 1024 : 4096;
    }

    // ---- theme

    private static Vector styles() {
        // Parsed once on first use. Blank lines are skipped and names are trimmed, so a line's
        // position among the non-blank lines is the style id used in /style<id>.txt. A missing
        // file gives an empty list and a style count of 0.
        if (styleNames == null) {
            styleNames = new Vector();
            final String text = readText("/styles.txt");
            final String[] lines = HtmlLexer.split(text == null ? "" : text, "\n", false);
            for (int i = 0; i < lines.length; ++i) {
                if (lines[i].trim().length() > 0) {
                    styleNames.addElement(lines[i].trim());
                }
            }
        }
        return styleNames;
    }

    public static int styleCount() {
        return styles().size();
    }

    public static int findStyle(final int id) {
        // Returns the id itself when it is in range, else -1; with three styles, findStyle(3) is
        // -1.
        return id >= 0 && id < styleCount() ? id : -1;
    }

    // Loads the colour table of the current style.
    public static void applyColors() {
        // A style outside the list falls back to defaultStyle without changing style. If that is
        // out of range too, index is -1 and palette stays as it was.
        final int index = findStyle(style) < 0 ? findStyle(defaultStyle) : style;
        final String text = index < 0 ? null : readText("/style" + index + ".txt");
        if (text == null) {
            return;
        }
        final Vector values = new Vector();
        final String[] lines = HtmlLexer.split(text, "\n", false);
        for (int i = 0; i < lines.length; ++i) {
            // Lines starting with # are skipped; other lines are split on single spaces, and the
            // empty words that runs of spaces leave are dropped.
            final String[] words = lines[i].startsWith("#") ? new String[0] : HtmlLexer.split(lines[i].trim(), " ", false);
            for (int j = 0; j < words.length; ++j) {
                if (words[j].length() > 0) {
                    values.addElement(words[j]);
                }
            }
        }
        final int[] table = new int[values.size()];
        for (int i = 0; i < table.length; ++i) {
            // Parsing as a long and then casting keeps eight-digit values above Integer.MAX_VALUE
            // as negative ints with the same bits. A word that is not hex throws
            // NumberFormatException out of applyColors before palette is replaced.
            table[i] = (int)Long.parseLong((String)values.elementAt(i), 16);
        }
        palette = table;
        // The style file must supply at least 143 values for this lookup.
        Page.linkStyle = new StringBuffer().append("color:#").append(Integer.toHexString(palette[142])).append(";").toString();
        // Cleared so that getImage reloads each image for the new theme.
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
    }

    public static Image getImage(final int id) {
        if (id < 0 || id >= images.length) {
            return null;
        }
        // A null result is not cached, so a missing image is tried again on the next call.
        if (images[id] == null) {
            images[id] = ByteUtil.loadImage("i" + id);
        }
        return images[id];
    }

    public static void setIndex(final int index) {
        themeIndex = index;
    }

    // The theme manager page: one link a style, the current one marked.
    public static Page newPage() {
        final Page page = Page.create();
        page.setTitle(Strings.get(551));
        for (int i = 0; i < styleCount(); ++i) {
            // The link carries the style index, e.g. ext:use_theme:2 for the third style.
            page.beginLink("ext:use_theme:" + i, null);
            // The current style is shown in bold and marked with a trailing asterisk; the others
            // take the link colour.
            page.setStyle(i == style ? "font-weight:bold;" : Page.linkStyle);
            page.addText(i == style ? HtmlLexer.concat((String)styles().elementAt(i), " *") : (String)styles().elementAt(i));
            page.endLink();
            page.newLine();
        }
        page.finish();
        return page;
    }

    /**
     * Reads a resource fully in 1 KB chunks and decodes it as UTF-8. A missing resource or any
     * read error gives null.
     */
    private static String readText(final String name) {
        InputStream in = null;
        try {
            in = Config.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), "UTF-8");
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            StreamUtil.close(in);
        }
    }

    // ---- record stores

    public static RecordStore openStore(final String name) throws Exception {
        // true creates the store when it is missing, so writes always have a store to use.
        return RecordStore.openRecordStore(name, true);
    }

    // The single (first) record of an open store, or null.
    public static byte[] readStore(final RecordStore store) {
        try {
            final int id = firstId(store);
            // firstId returns -1 for an empty store, which gives null here, the same as a failed
            // read.
            return id > 0 ? store.getRecord(id) : null;
        }
        catch (Exception ex) {
            return null;
        }
    }

    // Writes record id, or with id -1 the single record of the store (set if present, else added).
    public static boolean writeStore(final RecordStore store, final byte[] data, final int id) {
        try {
            // A null value is stored as an empty record. With id -1 and no record yet, a new
            // record is added.
            final byte[] value = data == null ? new byte[0] : data;
            final int target = id == -1 ? firstId(store) : id;
            if (target > 0) {
                store.setRecord(target, value, 0, value.length);
            }
            else {
                store.addRecord(value, 0, value.length);
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Scans every record for the lowest id rather than trusting the enumeration order, and returns
     * -1 when there are none. The enumeration is destroyed afterwards to release it.
     */
    private static int firstId(final RecordStore store) throws Exception {
        int first = -1;
        final RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            final int id = records.nextRecordId();
            if (first < 0 || id < first) {
                first = id;
            }
        }
        records.destroy();
        return first;
    }

    public static byte[] readStore(final String name) {
        RecordStore store = null;
        try {
            // false means a missing store throws here, so reading never creates a store; the catch
            // turns that into null.
            store = RecordStore.openRecordStore(name, false);
            return readStore(store);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            close(store);
        }
    }

    public static boolean writeStore(final String name, final byte[] data) {
        RecordStore store = null;
        try {
            // The store is assigned inside the call so that the finally block can close it.
            return writeStore(store = openStore(name), data, -1);
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            close(store);
        }
    }

    public static int addRecord(final String name, final byte[] data) {
        RecordStore store = null;
        try {
            final byte[] value = data == null ? new byte[0] : data;
            // Returns the new record id, or -1 on any failure.
            return (store = openStore(name)).addRecord(value, 0, value.length);
        }
        catch (Exception ex) {
            return -1;
        }
        finally {
            close(store);
        }
    }

    public static byte[] readRecord(final String name, final int id) {
        RecordStore store = null;
        try {
            final byte[] data = (store = RecordStore.openRecordStore(name, false)).getRecord(id);
            // getRecord gives null for a record with no data. It is mapped to an empty array so
            // that null from this method means only failure.
            return data == null ? new byte[0] : data;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            close(store);
        }
    }

    public static void deleteStore(final String name) {
        try {
            // Deleting a store that does not exist or is still open throws; the error is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }

    /**
     * Closing errors are swallowed so that the finally blocks that call this never throw.
     */
    private static void close(final RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
}
