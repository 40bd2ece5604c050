package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a page in the server's format into a Page: readHeader takes its identity, readBody replays its ops as the
 * Page builder calls, complete marks it loaded. The format is written by the stand-in server
 * (cn.uc.stub.server.PageWriter): int MAGIC, byte status (0 page, 1..3 error code), byte kind (3 image page),
 * UTF url, base, id, title,
 * encoding, notice text, notice title, short n + n UTF cookies, short n + n UTF sub-page urls; then the ops, each a
 * byte code and its arguments, ending with END.
 */
public final class PageLoader {
    /**
     * A stream that does not start with this int is refused before anything else is read, so the
     * page is left untouched.
     */
    public static final int MAGIC = 0x55435031;
    /**
     * Each value is the op byte as it appears in the stream and must match the writer's codes. 0
     * ends the body. Arguments are read in the order of each case, and there is no length prefix.
     */
    private static final int END = 0, TEXT = 1, BREAK = 2, STYLE = 3, BLOCK = 4, END_BLOCK = 5, LINK = 6,
            END_LINK = 7, IMAGE = 8, FORM = 9, END_FORM = 10, INPUT = 11, CHECK = 12, RADIO = 13, HIDDEN = 14,
            SUBMIT = 15, SELECT = 16, OPTION = 17, END_SELECT = 18, TABLE = 19, ROW = 20, CELL = 21,
            END_CELL = 22, END_ROW = 23, END_TABLE = 24, TEXTAREA = 25, FILE = 26, RULE = 27, ANCHOR = 28,
            FAVORITES = 29, SECTION = 30;
    /** The page scale (256 = 1) of each zoom setting (Config.zoomLevel: off, 50%, 75%, 150%, 200%). */
    private static final int[] SCALES = {256, 128, 192, 384, 512};
    private PageWindow window;
    private Page page;
    private DataInputStream data;
    private BufferedInput input;
    /**
     * 0 for a page, otherwise the error code. It is set by readHeader and read by readBody, so
     * readHeader must run first.
     */
    private int status;

    public PageLoader(BrowserScreen screen, PageWindow window, Page page, DataInputStream data, BufferedInput input) {
        this.window = window;
        this.page = page;
        this.data = data;
        this.input = input;
    }

    public final void readHeader() throws IOException {
        DataInputStream in = this.data;
        if (in.readInt() != MAGIC) {
            throw new IOException("not a page");
        }
        Page p = this.page;
        this.status = in.readByte();
        // Kind 0 leaves the page's type as it is.
        int kind = in.readByte();
        String url = in.readUTF();
        String base = in.readUTF();
        String id = in.readUTF();
        String title = in.readUTF();
        String encoding = in.readUTF();
        String noticeText = in.readUTF();
        String noticeTitle = in.readUTF();
        // An error answer keeps its address inside the url, e.g. status 2 for u gives
        // "ext:err:2:u", the same form fail uses.
        p.setUrl(this.status == 0 ? url : HtmlLexer.concat("ext:err:", String.valueOf(this.status), ":", url));
        p.baseUrl = base;
        if (kind != 0) {
            p.setType(kind);
        }
        p.setId(id);
        if (HtmlLexer.isNotEmpty(title)) {
            p.setTitle(title);
        }
        if (HtmlLexer.isNotEmpty(encoding)) {
            p.encoding = encoding;
        }
        if (HtmlLexer.isNotEmpty(noticeText)) {
            p.notice = new String[] {noticeText, noticeTitle};
        }
        // Cookies are stored under the url as sent, not the error url. A count of zero or less
        // reads none.
        for (int n = in.readShort(); n > 0; n--) {
            Session.getInstance().setCookie(url, in.readUTF());
        }
        int n;
        // With no sub-page urls, slpUrls keeps whatever it held.
        if ((n = in.readShort()) > 0) {
            p.slpUrls = new Vector(n);
            for (; n > 0; n--) {
                p.slpUrls.addElement(in.readUTF());
            }
        }
    }

    /**
     * Replays the ops onto the page, which is emptied first and takes the zoom setting as its scale; an error answer
     * becomes the error notice.
     */
    public final void readBody() throws IOException {
        DataInputStream in = this.data;
        Page p = this.page;
        p.beginLayout();
        // zoomLevel must be 0..4 or the array access throws, e.g. level 2 gives 192, three
        // quarters of 256.
        p.scale = SCALES[Config.zoomLevel];
        // The notice is added before any op, so it comes first on an error page, and the ops after
        // it are still read.
        if (this.status != 0) {
            notice(p);
        }
        // The handle beginForm returned, or 0 outside a form. Every field op passes it on.
        int form = 0;
        // Depth of open links. Text is link-styled while it is above 0.
        int links = 0;
        int sections = 0;
        boolean styled = false;
        // A stream cut off before END makes readByte throw, so a partial body never ends quietly.
        for (int op; (op = in.readByte()) != END;) {
            switch (op) {
                case TEXT:
                    // A STYLE op just before the text wins over the link style.
                    if (links > 0 && !styled) {
                        p.setStyle(Page.linkStyle);
                    }
                    p.addText(in.readUTF());
                    break;
                case BREAK:
                case RULE:
                    p.newLine();
                    break;
                case STYLE:
                    p.setStyle(in.readUTF());
                    break;
                case BLOCK:
                    p.beginBody();
                    break;
                case END_BLOCK:
                case END_CELL:
                case END_ROW:
                case END_TABLE:
                    // All four end ops close the innermost open element, so the writer must nest
                    // them properly.
                    p.closeElement();
                    break;
                case LINK:
                    p.beginLink(in.readUTF(), null);
                    links++;
                    break;
                case END_LINK:
                    p.endLink();
                    links--;
                    break;
                case IMAGE: {
                    byte[] url = ByteUtil.toBytes(in.readUTF());
                    String alt = in.readUTF();
                    // These two shorts are not used but must still be read to keep the stream in
                    // step.
                    in.readShort();
                    in.readShort();
                    byte[] image = readBytes(in.readInt());
                    // A zero-length image adds the image without bytes.
                    p.addImage(url, alt, image.length == 0 ? null : image);
                    break;
                }
                case FORM: {
                    String action = in.readUTF();
                    String method = in.readUTF();
                    String enctype = in.readUTF();
                    String target = in.readUTF();
                    // "post" in any case gives 1, else 0. An enctype starting with "multipart"
                    // gives 1. An empty target is passed as null.
                    form = p.beginForm(action, "post".equalsIgnoreCase(method) ? 1 : 0,
                            enctype.toLowerCase().startsWith("multipart") ? 1 : 0, HtmlLexer.isEmpty(target) ? null : target, null);
                    break;
                }
                case END_FORM:
                    // Fields after this op belong to no form.
                    form = 0;
                    break;
                case INPUT: {
                    byte[] name = ByteUtil.toBytes(in.readUTF());
                    byte[] value = ByteUtil.toBytes(in.readUTF());
                    in.readShort();
                    int maxChars = in.readShort();
                    // Arguments are evaluated left to right, so this byte is read after maxChars,
                    // as the format orders it. A maxChars of 0 or less becomes -1.
                    p.addTextField(form, name, null, value, -1, -1, maxChars > 0 ? maxChars : -1, 0, in.readByte(),
                            false, false, false, false);
                    break;
                }
                case CHECK:
                case RADIO:
                    // Name, then value, then the checked flag, in argument order, which is the
                    // stream order.
                    p.addCheckbox(form, ByteUtil.toBytes(in.readUTF()), null, ByteUtil.toBytes(in.readUTF()), -1, -1,
                            in.readBoolean(), op == RADIO, false, false);
                    break;
                case HIDDEN:
                    p.addHiddenField(ByteUtil.toBytes(in.readUTF()), null, ByteUtil.toBytes(in.readUTF()), form);
                    break;
                case SUBMIT:
                    // The two strings are read in argument order.
                    p.addSubmitButton(form, in.readUTF(), in.readUTF(), (byte) -1);
                    break;
                case SELECT: {
                    byte[] name = ByteUtil.toBytes(in.readUTF());
                    boolean multiple = in.readBoolean();
                    in.readShort();
                    p.beginSelect(form, name, null, -1, -1, multiple, false, false);
                    break;
                }
                case OPTION:
                    p.addOption(form, ByteUtil.toBytes(in.readUTF()), ByteUtil.toBytes(in.readUTF()), null, in.readBoolean());
                    break;
                case END_SELECT:
                    p.endSelect(form);
                    break;
                case TABLE:
                    p.beginTable();
                    break;
                case ROW:
                    p.beginRow();
                    break;
                case CELL:
                    p.beginCell();
                    break;
                case TEXTAREA: {
                    byte[] name = ByteUtil.toBytes(in.readUTF());
                    String value = in.readUTF();
                    int rows = in.readShort();
                    in.readShort();
                    p.addTextInput(form, name, null, value, null, -1, -1, -1, 2, rows, 0);
                    break;
                }
                case FILE:
                    p.addTextField(form, ByteUtil.toBytes(in.readUTF()), null, null, -1, -1, -1, 0, 0, false, false,
                            false, true);
                    break;
                case ANCHOR:
                    p.addElement("a", in.readUTF());
                    p.closeElement();
                    break;
                case FAVORITES:
                    // This op adds nothing to the page. The bytes go to the favorites.
                    Skills.importFavorites(StringDecoder.decode(readBytes(in.readInt())));
                    break;
                case SECTION: {
                    // a collapsible section: its title bar (op 62) toggles the section box that follows it
                    Object[] toggle = {null, null, in.readUTF()};
                    boolean open = in.readBoolean();
                    // The title bar is the content width less 6 and the font height plus 8 tall,
                    // e.g. a 16-pixel font gives 24.
                    PageWindow.addOpcode(p, 62, p.contentWidth - 6, ByteUtil.fontHeight(p.font) + 8, toggle);
                    // Sections are numbered 1, 2, ... in page order. The second value is 0 for
                    // open, 1 for closed.
                    p.addElement("section", new int[] {++sections, open ? 0 : 1});
                    // This is filled in only once the section element exists: the box it went into
                    // and its index there (count - 1).
                    toggle[0] = p.lastBox.parent;
                    toggle[1] = new Integer(p.lastBox.parent.count - 1);
                    break;
                }
                default:
                    // Without knowing an op's arguments, the rest of the stream cannot be read, so
                    // the page fails.
                    throw new IOException("bad op");
            }
            // This is true only for the op right after STYLE.
            styled = op == STYLE;
        }
    }

    /** Reads length bytes through the counting input, which the data stream shares. */
    private byte[] readBytes(int length) throws IOException {
        // A negative length throws NegativeArraySizeException. A zero length returns an empty
        // array without reading.
        byte[] bytes = new byte[length];
        for (int off = 0, n; off < length; off += n) {
            // read may return fewer bytes than asked for, so it loops. An end of stream before
            // length bytes is an error.
            if ((n = this.input.read(bytes, off, length - off)) < 0) {
                throw new IOException("short page");
            }
        }
        return bytes;
    }

    /** Closes what is open and marks the page loaded; a web page keeps its address to be loaded again. */
    public final void complete() {
        Page p = this.page;
        // The page is finished before it is marked ready.
        p.finish();
        // Only an http id is kept as content.
        if (UrlUtil.isHttpUrl(p.id)) {
            p.content = p.id;
        }
        p.markReady();
        // A repaint is requested only when the window holds this page.
        if (this.window != null && this.window.indexOf(p) >= 0) {
            this.window.requestRepaint();
        }
    }

    /** Makes the page the notice of a load that failed with code (1..3, BrowserSession.errorMessage). */
    public static void fail(Page page, int code, String url) {
        // Same error url form as readHeader. The identity is set before beginLayout empties the
        // page.
        page.setUrl(HtmlLexer.concat("ext:err:", String.valueOf(code), ":", url));
        page.setId(url);
        page.setTitle(url);
        page.content = url;
        page.beginLayout();
        notice(page);
        page.finish();
        page.markReady();
    }

    /** Adds the error notice, sized to the page's width (its view width is set once the page is first shown). */
    private static void notice(Page page) {
        // A page not yet shown has no view width, so the notice takes the content width.
        if (page.viewWidth <= 0) {
            page.viewWidth = (short) page.contentWidth;
        }
        PageWindow.addErrorNotice(page);
    }

    /**
     * The local pages named name: from the pages already read into store (a Hashtable of name to page bytes), else
     * from source, a stream of {UTF name, int length, page}, whose pages read on the way are kept in store. The
     * source is closed.
     */
    public static Vector find(Object store, String name, DataSource source, BrowserScreen screen) {
        // When store is not a Hashtable, pages read here go into a table the caller never sees.
        Hashtable pages = store instanceof Hashtable ? (Hashtable) store : new Hashtable();
        byte[] found = (byte[]) pages.get(name);
        if (found == null && source != null) {
            try {
                // Reads entries until the name turns up. The end of the source shows up as an
                // IOException, which ends the search, keeping the entries read so far.
                while (found == null) {
                    String entry = source.data.readUTF();
                    byte[] bytes = new byte[source.data.readInt()];
                    source.data.readFully(bytes);
                    // An entry whose name was read before replaces the earlier bytes.
                    pages.put(entry, bytes);
                    if (entry.equals(name)) {
                        found = bytes;
                    }
                }
            } catch (IOException end) {
            } finally {
                // This runs on every path out of the loop, unchecked exceptions included.
                source.close();
            }
        } else if (source != null) {
            // The source is closed even when the page came from store.
            source.close();
        }
        // Holds at most one source. It is empty when the name was not found.
        Vector sources = new Vector();
        if (found != null) {
            sources.addElement(new DataSource(new ByteArrayInputStream(found)));
        }
        return sources;
    }
}
