package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the proxy server at BrowserSession.serverUrls[0]: sends the page's URL, fields and files, reads the
 * answer with PageLoader into its page and shows the page in its tab. Requests of type 7 and 8 fetch a language
 * pack for LocaleLoader instead. Each request runs on its own WorkerThread.
 */
public final class ContextHelper extends Logger {
    /**
     * First int of every request body; the fields written by request() follow it in a fixed order.
     */
    public static final int REQUEST = 0x55435251;
    public static Vector messages = new Vector();
    public static int activeCount = 0;
    public static int cacheSize = 0;
    private static Hashtable contexts = new Hashtable();
    private static Vector queue = new Vector();
    private static Vector running = new Vector();

    public Page page;
    public String postBody;
    public byte mode;
    public Downloader downloader;
    public int options;
    public int requestType;
    private BrowserScreen screen;
    private PageWindow window;
    private String url;
    private String[] names;
    private String[] values;
    private String[] extraNames;
    private String[] extraValues;
    private String[] headers;
    private int loadFlags;
    private Page source;
    private int method;
    private boolean active;
    private HttpConnection connection;
    private BufferedInput input;
    private Vector files = new Vector();
    private String fileField;
    private String fileName;
    private PageLoader loader;
    private boolean keep;
    private boolean broken;

    public ContextHelper(BrowserScreen screen, PageWindow window, Page page, String url, int pageType, String[] names,
            String[] values, String[] extraNames, String[] extraValues, String[] headers, int loadFlags, Page source,
            int method) {
        this.screen = screen;
        this.window = window;
        this.page = page;
        this.url = url;
        this.names = names;
        this.values = values;
        this.extraNames = extraNames;
        this.extraValues = extraValues;
        // request() always reads headers[0] to headers[2], so a missing array becomes three nulls,
        // which are sent as empty strings.
        this.headers = headers == null ? new String[3] : headers;
        this.loadFlags = loadFlags;
        this.source = source;
        this.method = method;
    }

    /** A request with no URL for the given page (null: the language pack of requestType 7 or 8). */
    public ContextHelper(Object page) {
        this(BrowserScreen.getInstance(), null, (Page) page, "", 0, null, null, null, null, null, 0, null, 0);
    }

    /** Whether the request takes over its tab; a pre-read (method 2) runs in the background. */
    public final boolean canStart() {
        return this.method != 2;
    }

    public final void start() {
        // Only type 7 gets the language-pack bit here; run() sends any other type down that path
        // only if the caller set 0x100000 in options.
        if (this.requestType == 7) {
            this.options |= 0x100000;
        }
        this.active = true;
        if (this.window != null && this.window.indicator == this) {
            // the tab shows it loads (progress, loaded KB, the stop soft key: PageWindow.reset) until show()
            this.window.setMode(1);
        }
        // The request is queued before its worker starts, so take() on the worker thread finds it.
        // activeCount counts queued and running requests and drops only in run()'s finally.
        synchronized (queue) {
            queue.addElement(this);
            activeCount++;
        }
        // take() matches by page identity and picks the first match in queue order, so two started
        // requests for the same page run oldest first.
        new WorkerThread(this.page == null ? 0 : 2, this.page).start();
    }

    private static ContextHelper take(Page page) {
        // The request moves from queue to running under one lock, so stop() never misses one that
        // is between the two lists.
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                ContextHelper helper = (ContextHelper) queue.elementAt(i);
                if (helper.page == page) {
                    queue.removeElementAt(i);
                    running.addElement(helper);
                    return helper;
                }
            }
        }
        return null;
    }

    /** Runs the started request that has no page. */
    public static void startDefault() {
        ContextHelper helper;
        if ((helper = take(null)) != null) {
            helper.run();
        }
    }

    /** Runs the started request that loads the page. */
    public static void process(Page page) {
        ContextHelper helper;
        if ((helper = take(page)) != null) {
            helper.run();
        }
    }

    /** Cancels every request. */
    public static void stop() {
        // The list is copied under the lock and cancel() runs outside it, so closing connections
        // does not hold up start() or run().
        Vector all = new Vector();
        synchronized (queue) {
            for (int i = 0; i < queue.size(); i++) {
                all.addElement(queue.elementAt(i));
            }
            for (int i = 0; i < running.size(); i++) {
                all.addElement(running.elementAt(i));
            }
        }
        for (int i = 0; i < all.size(); i++) {
            ((ContextHelper) all.elementAt(i)).cancel();
        }
    }

    /** Shows the server's notices that wait. */
    public static void flush() {
        StringBuffer text = new StringBuffer();
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                text.append(i == 0 ? "" : "\n\n").append((String) messages.elementAt(i));
            }
            messages.removeAllElements();
        }
        if (text.length() > 0) {
            BrowserScreen.getInstance().showNote(text.toString());
        }
    }

    /** Forgets how hosts are to be asked for, and stops loading. */
    public static void reset() {
        contexts.clear();
        stop();
    }

    /** Frees memory: drops the notices and stops the pre-reads. */
    public static void clear() {
        messages.removeAllElements();
        synchronized (queue) {
            // Only the flag is cleared. A pre-read not yet run returns at once, and one already
            // loading skips parsing or showing at its next check of active.
            for (int i = 0; i < running.size(); i++) {
                ContextHelper helper;
                if ((helper = (ContextHelper) running.elementAt(i)).method == 2) {
                    helper.active = false;
                }
            }
        }
    }

    /** Remembers that key (a host or a URL start) is asked for in the given mode (1 plain, 0 with page state). */
    public static void record(Object key, int kind) {
        if (key != null) {
            contexts.put(key, new Integer(kind));
        }
    }

    /** Remembers the mode of a list entry opened again (state 1: plain requests). */
    public static void fillRecord(Object item, byte position, byte state) {
        record(item, state == 1 ? 1 : 0);
    }

    /** The recorded key that url falls under with the given mode, or null. */
    public static Object findContext(String url, int kind) {
        if (HtmlLexer.isEmpty(url)) {
            return null;
        }
        String host = new UrlUtil(url).host;
        for (Enumeration keys = contexts.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            // A key matches when it equals the url's host or is a prefix of the url string.
            // Hashtable order is not fixed, so when several keys match with that mode, any one of
            // them may come back.
            if (((Integer) contexts.get(key)).intValue() == kind && (key.equals(host) || url.startsWith(key.toString()))) {
                return key;
            }
        }
        return null;
    }

    /** The answer's body; status[0] gets the HTTP code. */
    public static BufferedInput openInput(HttpConnection connection, int[] status) throws IOException {
        status[0] = connection.getResponseCode();
        return new BufferedInput(connection.openInputStream());
    }

    public final boolean isActive() {
        return this.active;
    }

    public final int getLoadedKb() {
        BufferedInput in;
        // Bytes read so far, in whole KB rounded down: 3000 bytes gives 2.
        return (in = this.input) == null ? 0 : in.count >> 10;
    }

    /** Shows the progress of an upload in the tab. */
    public final void setStatus(String text) {
        if (this.window != null) {
            this.window.setHint(text, 0);
            this.window.requestRepaint();
        }
    }

    public final void cancel() {
        // Closing from another thread makes a blocked read in run() throw, which ends the load.
        // run()'s finally closes the connection again and ignores the error.
        this.active = false;
        HttpConnection c;
        if ((c = this.connection) != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /** Stops the request: part 1 its network, part 2 its page, which is completed with what has come. */
    public final void abort(int part) {
        if (part == 1) {
            cancel();
        } else if (part == 2) {
            this.active = false;
            // keep and broken change only under this lock, so the broken page is completed exactly
            // once: by load() when abort(2) came first, or by abort(2) when load() broke off
            // first.
            synchronized (this) {
                this.keep = true;
                if (this.broken) {
                    this.broken = false;
                    this.loader.complete();
                }
            }
        }
    }

    /** Takes the bytes of an uploaded file that FileBrowser.copyStream wrote. */
    public final void commit() {
        // The array in buffer goes into the entry as it is, and the field is cleared so the next
        // file field does not reuse it.
        this.files.addElement(new Object[] {this.fileField, this.fileName, this.buffer});
        this.buffer = null;
    }

    private void run() {
        try {
            if (!this.active) {
                return;
            }
            // The language-pack path hands the connection to LocaleLoader even when sending
            // failed; in that case LocaleLoader gets null.
            if ((this.options & 0x100000) != 0) {
                HttpConnection c = null;
                try {
                    c = send();
                } catch (Exception e) {
                }
                LocaleLoader.fetchPack(c);
            } else {
                load();
            }
        } finally {
            // finally also runs on the early return of an inactive request, so every request that
            // take() found leaves running and lowers activeCount.
            this.active = false;
            synchronized (queue) {
                running.removeElement(this);
                activeCount--;
            }
            StreamUtil.close(this.input);
            try {
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Opens the connection to the server and sends the request. */
    private HttpConnection send() throws IOException {
        // The body is built in full before the connection opens: Content-Length needs its size,
        // and the file copies inside request() run first.
        byte[] body = request();
        // The third argument asks the platform for timeout exceptions.
        HttpConnection c = this.connection = (HttpConnection) Connector.open(BrowserSession.serverUrls[0], Connector.READ_WRITE, true);
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        c.setRequestProperty("Content-Length", String.valueOf(body.length));
        OutputStream out = c.openOutputStream();
        out.write(body);
        out.close();
        return c;
    }

    private void load() {
        // error is 1 while sending or before a response code, 3 once a code was read (also for a
        // non-200 answer), and 0 after the page was read and completed.
        int error = 1;
        try {
            HttpConnection c = send();
            int[] status = new int[] {c.getResponseCode()};
            error = 3;
            BufferedInput in = this.input = openInput(c, status);
            // A request cancelled before the answer is read never parses; it returns below without
            // fail() or show().
            if (status[0] == HttpConnection.HTTP_OK && this.active) {
                PageLoader pageLoader = this.loader = new PageLoader(this.screen, this.window, this.page, new DataInputStream(in), in);
                pageLoader.readHeader();
                pageLoader.readBody();
                pageLoader.complete();
                error = 0;
            }
        } catch (Exception e) {
        }
        synchronized (this) {
            // a page whose loading broke off half way is completed by abort(2), now or when it comes
            if (error != 0 && this.loader != null) {
                if (this.keep) {
                    this.loader.complete();
                } else {
                    this.broken = true;
                }
            }
        }
        if (!this.active) {
            return;
        }
        if (error != 0) {
            PageLoader.fail(this.page, error, this.url);
        }
        synchronized (queue) {
            // Counts every byte read from the answer, including those of failed or broken loads.
            cacheSize += this.input == null ? 0 : this.input.count;
        }
        show();
    }

    /** Puts the loaded page in its tab; a pre-read stays in the tab's named pages, a notice request shows only its notice. */
    private void show() {
        PageWindow tab = this.window;
        Page p = this.page;
        if (tab == null) {
            return;
        }
        if (tab.helper == this) {
            tab.helper = null;
        }
        // A pre-read only gives up the tab's helper slot. It is not pushed, and the tab's
        // indicator and mode stay as they are.
        if (this.method == 2) {
            return;
        }
        // Mode 12 neither pushes the page nor records it.
        if (this.mode != 12 && tab.indexOf(p) < 0) {
            tab.pushPage(p);
            if (this.screen != null) {
                // an address with #name shows from that anchor, as a pre-read page does (BrowserScreen.loadLocal)
                this.screen.isLocalPage(this.url, tab);
            }
        }
        if (tab.indicator == this) {
            tab.indicator = null;
            tab.setMode(0);
        }
        if (this.mode != 12) {
            BrowserScreen.recordPage(p, this.url);
        }
        // The notice is dropped from the page once queued, so showing the page again does not
        // queue it twice.
        if (p.notice != null) {
            messages.addElement(HtmlLexer.concat(p.notice[1], "\n", p.url, "\n", p.notice[0]));
            p.notice = null;
            new WorkerThread(8, null).start();
        }
        tab.refreshCommands();
        tab.requestRepaint();
        if (this.screen != null) {
            this.screen.repaintAll();
        }
    }

    /** The request's bytes: see cn.uc.stub.server.ProxyServer for the layout. */
    private byte[] request() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Object[] item = this.page == null ? null : this.page.requestData;
        boolean multipart = "multipart/form-data".equals(this.headers[1]);
        // The order and types of these writes are the wire layout; the reader must change together
        // with them.
        out.writeInt(REQUEST);
        // The type byte is sent only for requests without a page; page requests send 0.
        out.writeByte(this.page == null ? this.requestType : 0);
        out.writeUTF(HtmlLexer.nullToEmpty(this.url));
        out.writeUTF(item != null && item[1] != null ? (String) item[1] : "");
        out.writeUTF(HtmlLexer.nullToEmpty(this.headers[0]));
        out.writeUTF(HtmlLexer.nullToEmpty(this.headers[1]));
        out.writeUTF(HtmlLexer.nullToEmpty(this.headers[2]));
        // writeByte keeps only the low 8 bits of loadFlags.
        out.writeByte(this.loadFlags);
        out.writeUTF(HtmlLexer.nullToEmpty(BrowserSession.id));
        // 240 is sent while the screen width is not known yet.
        out.writeShort(BrowserScreen.screenWidth > 0 ? BrowserScreen.screenWidth : 240);
        out.writeByte(Config.zoom);
        out.writeBoolean(Config.showImages);
        out.writeByte(Config.textMode);
        int fileCount = 0;
        // fileCount is the total that the upload progress shows, counted before any file is
        // copied.
        for (int i = 0; this.names != null && i < this.names.length; i++) {
            if (isFile(multipart, this.values[i])) {
                fileCount++;
            }
        }
        writePairs(out, this.names, this.values, multipart);
        writePairs(out, this.extraNames, this.extraValues, false);
        // writeUTF throws UTFDataFormatException when the encoded text exceeds 65535 bytes, which
        // fails the whole request.
        out.writeUTF(HtmlLexer.nullToEmpty(this.postBody));
        for (int i = 0, n = 0; this.names != null && i < this.names.length; i++) {
            // values[i] is what the field sends, the file name, and fileOf maps it back to the
            // chosen path or photo. A request cancelled meanwhile copies no more files, so fewer
            // than fileCount may be sent.
            if (this.active && isFile(multipart, this.values[i])) {
                String path = this.downloader.fileOf(this.values[i]);
                this.fileField = this.names[i];
                this.fileName = this.values[i];
                CaptureStream file = new CaptureStream(this);
                // n counts the files copied so far and fileCount is the total. The last argument
                // is 1 for a camera photo and 0 for a file path.
                FileBrowser.copyStream(path, file, this, this.source, n++, fileCount, path.startsWith("photo://") ? 1 : 0);
                file.close();
            }
        }
        // Each file entry holds the field name, file name, byte length and bytes, as commit()
        // stored them.
        out.writeShort(this.files.size());
        for (int i = 0; i < this.files.size(); i++) {
            Object[] file = (Object[]) this.files.elementAt(i);
            out.writeUTF((String) file[0]);
            out.writeUTF((String) file[1]);
            out.writeInt(((byte[]) file[2]).length);
            out.write((byte[]) file[2]);
        }
        // Type 8 sends the current locale, and type 7 sends the configured or the chosen language
        // depending on the loader's mode. Other types send an empty string.
        out.writeUTF(HtmlLexer.nullToEmpty(this.requestType == 8 ? BrowserScreen.locale
                : this.requestType == 7 ? (WebClient.localeLoader.mode == 2 ? Config.localeName : WebClient.localeLoader.selectedLanguage()) : null));
        out.flush();
        return bytes.toByteArray();
    }

    /** A field value that a file field sends for a file or camera photo it holds, in a multipart form with an upload helper. */
    private boolean isFile(boolean multipart, String value) {
        // values must be at least as long as names, because every index of names is looked up in
        // values.
        return multipart && this.downloader != null && value != null && this.downloader.fileOf(value) != null;
    }

    private void writePairs(DataOutputStream out, String[] keys, String[] vals, boolean multipart) throws IOException {
        // Count and pairs use the same filter, so the count always matches the pairs written. File
        // values of a multipart form are left out here and sent as file entries instead.
        int count = 0;
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (!isFile(multipart, vals[i])) {
                count++;
            }
        }
        out.writeShort(count);
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (!isFile(multipart, vals[i])) {
                out.writeUTF(HtmlLexer.nullToEmpty(keys[i]));
                out.writeUTF(HtmlLexer.nullToEmpty(vals[i]));
            }
        }
    }
}
