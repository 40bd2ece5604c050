package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One page the browser shows: its content, built through the builder calls (local pages here, loaded pages by
 * PageLoader), its layout in the page width, its painting, and the view state (scroll, focus, pointer cursor,
 * overview zoom, tabs of a start page). Each page has its own BrowserController (form), which moves the focus,
 * follows links and handles forms over the tables below.
 * <p>
 * Content: root is a tree of LayoutBox whose children are byte[] item records (see LayoutBox for their layout)
 * or boxes of elements (1 block, 19 table, 20 row, 21 cell, 25 collapsible section, 27 named anchor). Leaf types:
 * 2 line break, 3 image, 4 checkbox, 5 radio, 6 button, 7 text input, 9 select, 14/15 start/end of a link,
 * 32 text, 51-63 client ops (PageWindow.addOpcode). Off the tree: 10 options, 16 forms and 18 hidden fields, kept
 * in lines, one Vector per form whose element 0 is the form record (null for the default form 0). Form control
 * values are in fields (char[][]{original, edited}, index in header slot 24); image URLs and bytes in
 * records/recordValues; ops' objects in objects; texts in the TextIndex; styles in the StyleResolver styles.
 */
public final class Page {
    // ----------------------------------------------------------------
    //  Attribute layouts (field sizes in bytes) of the record types
    // ----------------------------------------------------------------

    /** 0/32 text: [0] line in the TextIndex, [1] index of its line ends in lineBreaks. */
    public static final byte[] TEXT_ATTRS = {2, 2};
    /** 3 image: [0] image index in records/recordValues, [1] alternative text. */
    public static final byte[] IMAGE_ATTRS = {2, 2};
    /** The other media type (no builder call makes it): [0] image index. */
    public static final byte[] MEDIA_ATTRS = {2};
    /** 4/5 checkbox, radio: [0] value sent when checked. */
    public static final byte[] CHECK_ATTRS = {2};
    /** 6 button: [0] flags (1 off, 8 file, 16 camera), [1] script (-1 none, 0 home/camera, 1 choose file, 2 save page), [2] accepted types, [3] size limit. */
    public static final byte[] BUTTON_ATTRS = {1, 1, 2, 4};
    /** 7 text input: [0] max characters, [1] 2 = edit in a full screen TextBox, [2] kind (2 number, 3 password, 4 phone), [3] rows. */
    public static final byte[] INPUT_ATTRS = {2, 1, 1, 2};
    /** 9 select: [0] index of its first option in the form line, [1] number of options. */
    public static final byte[] SELECT_ATTRS = {2, 2};
    /** 10 option: [0] label, [1] value, [2] second text. */
    public static final byte[] OPTION_ATTRS = {2, 2, 2};
    /** 13 do-link: [0] kind (1, 3 follow, 2 reset the form). */
    public static final byte[] LINK_ATTRS = {1};
    /** 14 link: [0] href, [1] title, [2] target, [3] 1 once visited. */
    public static final byte[] ANCHOR_ATTRS = {2, 2, 2, 1};
    /** 16 form: [0] action, [1] target, [2] method, [3] enctype (0 urlencoded, 1 multipart), [4] script flag. */
    public static final byte[] FORM_ATTRS = {2, 2, 2, 1, 1};
    /** 24 script: [0] group, [1] event, [2] unused, [3] offset of the command list. */
    public static final byte[] SCRIPT_ATTRS = {2, 2, 2, 2};
    /** 25 section: [0] group, [1] bit 1 collapsed. */
    public static final byte[] SECTION_ATTRS = {2, 1};
    /** 28 go-link: [0] offset of the URL. */
    public static final byte[] GOTO_ATTRS = {2};
    /** 27 named anchor: [0] name. */
    public static final byte[] NAMED_ANCHOR_ATTRS = {2};

    /** Types the focus moves between. */
    static final long FOCUS_MASK = -4222123828419856L;
    private static final int TEXT_COLOR = 0x000000;
    private static final int LINK_COLOR = 0x0000CC;
    private static final int FOCUS_COLOR = 0xFF8000;
    private static final int FRAME_COLOR = 0x7F9DB9;
    /**
     * Upload size limits in bytes, chosen by Config.uploadLimit. Example: index 2 is 102400.
     */
    private static final int[] UPLOAD_LIMITS = {10240, 51200, 102400, 307200, 614400, 1048576, 2097152, 5242880};

    /** Inline style of links, made from the theme's link colour. */
    public static String linkStyle = "color:#0000cc;";
    /** Parsed inline styles by their text. */
    public static final Hashtable styleCache = new Hashtable();
    /** Font heights are measured for StyleResolver before the first style. */
    private static boolean metricsReady;
    /** WML variables ($name) by name. */
    public static final Hashtable variables = new Hashtable();

    // ----------------------------------------------------------------
    //  Identity, request and load state
    // ----------------------------------------------------------------

    public String url;
    public String id;
    public String baseUrl;
    public String encoding;
    private String title;
    public int type;
    public int mode;
    public int displayMode;
    public int iconIndex = -1;
    public String[] notice;
    public String redirectUrl;
    public Object redirectData;
    public Object[] requestData;
    public PageWindow window;
    public Object navigation;
    public Vector slpUrls;
    public Vector photos;
    public boolean temporary;
    public Page forwardPage;
    /** What the page is loaded again from (its address): reload (14) is offered only when it is set. */
    public Object content;
    public int contentIndex = -1;
    public int visitCount;
    public int needsLoad;
    public int status;
    public int stateFlags;
    public int viewFlags;
    public int flags;
    private int options;
    public int busyCount;

    // ----------------------------------------------------------------
    //  Content
    // ----------------------------------------------------------------

    public LayoutBox root;
    public LayoutBox lastBox;
    public Vector records;
    public Vector imageData;
    public Vector fields;
    public Vector lines;
    public Vector objects;
    public Vector lineBreaks;
    public StyleResolver styles;
    private TextIndex textIndex;
    public int[] opCursor = new int[1];
    public BrowserController form;
    public Node controller;
    public byte font = -1;
    public int lineSpacing = 2;
    private int nextStyle = -1;
    private int selectStart;

    // ----------------------------------------------------------------
    //  Layout and view
    // ----------------------------------------------------------------

    public int top;
    public int contentWidth;
    public int contentHeight;
    public short viewWidth;
    public short viewHeight;
    public int frameWidth;
    public int frameHeight;
    public int margin = 2;
    public int offset;
    /**
     * Scale in 256ths; 256 leaves images and lengths at their own size.
     */
    public int scale = 256;
    public short maxWidth;
    public short width;
    public byte alignment;
    public int pageStep;
    public int scaledViewY;
    private boolean scrollable = true;
    private int wrapWidth;
    private int backgroundColor = 0xFFFFFF;
    private boolean dirty = true;
    private int layoutWidth = -1;
    public int version;

    public short scrollX;
    public int scrollY;
    public short targetScrollX;
    public int targetScrollY;
    public short savedScrollX;
    public int savedScrollY = -1;
    /** The pointer cursor where the controller put it (page coordinates). */
    public short cursorX;
    public int cursorY;
    /** The pointer cursor as last painted. */
    public short anchorX;
    public int anchorY;
    public int cursorIcon = -1;
    public int targetCursorIcon = -1;
    public short pointerX = -1;
    public int pointerY = -1;

    public LayoutBox selectedNode;
    public int focusIndex = -1;
    public LayoutBox lastFocusBox;
    public int lastFocusIndex = -1;
    public LayoutBox pendingNode;
    public int pendingIndex = -1;
    public int pendingMode = -1;
    public LayoutBox lastNode;
    public int lastIndex = -1;
    public int hitIndex = -1;
    public int stateCode;
    public int edgeState;

    public byte zoomState;
    /**
     * Ratio of the overview in 256ths, at least 1 when used.
     */
    public int zoomLevel = 255;
    public short zoomX;
    public int zoomY;
    public int targetZoomY;
    public int zoomBaseY;
    public int zoomFrameMode = 1;
    public Image zoomImage;
    private boolean zoomed;

    public Vector tabs;
    public byte tabIndex;
    public int tabFocus;
    public byte firstVisibleTab = 3; // the tab in the leftmost of the tab strip's five slots (BrowserScreen.orderTabSlots)

    private Page() {
        records = new Vector();
        imageData = new Vector();
        styles = new StyleResolver();
        form = new BrowserController(this);
        // Before a screen cell width is known, the page is laid out 240 px wide.
        contentWidth = BrowserScreen.cellWidth > 0 ? BrowserScreen.cellWidth : 240;
        maxWidth = (short) contentWidth;
        // clearContent runs last, after the tables it does not create exist.
        clearContent();
    }

    /** A new empty page. */
    public static Page create() {
        return new Page();
    }

    /** A new page in the given mode (1 local, 2 remote, 0 other), as a request target. */
    public static Page forMode(int mode) {
        Page page = new Page();
        page.setMode(mode);
        return page;
    }

    /** A page with small tables: room for the given numbers of images and form values (start pages, local pages). */
    public static Page createSized(int images, int values) {
        Page page = new Page();
        page.records = new Vector(images);
        page.imageData = new Vector(images);
        page.fields = new Vector(values);
        return page;
    }

    private void clearContent() {
        // The root is a plain block; it takes any style still pending from setStyle.
        root = new LayoutBox(newRecord(1, null));
        lastBox = root;
        fields = new Vector();
        lines = new Vector();
        Vector defaultForm = new Vector();
        // Form 0 always exists. Its element 0 is null because there is no form record, and
        // formLine falls back to it.
        defaultForm.addElement(null);
        lines.addElement(defaultForm);
        objects = new Vector();
        lineBreaks = new Vector();
        textIndex = new TextIndex();
        nextStyle = -1;
        selectedNode = lastFocusBox = null;
        focusIndex = lastFocusIndex = -1;
        dirty = true;
    }

    // ----------------------------------------------------------------
    //  Identity and state
    // ----------------------------------------------------------------

    /** The address; that of a page that failed to load ("ext:err:<code>:<url>", BrowserSession.errorCodeOf) is the one asked for. */
    public final String getUrl() {
        // A page that failed to load reports the address asked for, not its error address.
        String failed = BrowserSession.failedUrl(url);
        return failed != null ? failed : url;
    }

    /** Sets the address; the base links resolve against follows it unless it was set apart. */
    public final void setUrl(String url) {
        // The base follows the address only while it was unset or equal to the old address. It is
        // tested before the address changes.
        if (baseUrl == null || baseUrl.equals(this.url)) {
            baseUrl = url;
        }
        this.url = url;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getTitle() {
        return title;
    }

    /** Sets the title from a String or from UTF-8 bytes. */
    public final void setTitle(Object title) {
        // A title of another type is kept as its toString().
        this.title = title instanceof byte[] ? StringDecoder.decode((byte[]) title) : title == null ? null : title.toString();
    }

    /** Kind of page: 2 settings, 3 image, 7 dialog, 9 local or start page. */
    public final void setType(int type) {
        this.type = type;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return mode;
    }

    /** The load flags of the request that made this page. */
    public final int getLoadFlags() {
        // Load flags are the first int of request slot 9; anything else there reads as 0.
        return requestData != null && requestData.length > 9 && requestData[9] instanceof int[] ? ((int[]) requestData[9])[0] : 0;
    }

    /** The file name at the end of the page's URL. */
    public final String getFileName() {
        if (url == null) {
            return null;
        }
        int end = url.indexOf('?');
        String path = end < 0 ? url : url.substring(0, end);
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() == 0 ? null : name;
    }

    /** The bytes of an image page (the image it shows), else null. */
    public final byte[] getData() {
        return type == 3 && imageData.size() > 0 ? (byte[]) imageData.elementAt(0) : null;
    }

    /** The address to share: this page's (a web share link carries only its text). */
    public final String getShareUrl() {
        return url;
    }

    /** The text to share: what the focused web share link (ext:web_share:<text>) carries, else this page's title. */
    public final String getShareText() {
        String href = getLinkHref();
        if (href == null || !href.startsWith("ext:web_share")) {
            return getTitle();
        }
        // Example: "ext:web_share:hi" shares "hi"; a bare "ext:web_share" shares "".
        String text = href.substring("ext:web_share".length());
        return text.startsWith(":") ? text.substring(1) : text;
    }

    /** The page is the answer to a form sent with values. */
    public final boolean isSubmitted() {
        // Only a non-empty String[] in request slot 5 counts as sent values.
        return requestData != null && requestData.length > 5 && requestData[5] instanceof String[]
                && ((String[]) requestData[5]).length > 0;
    }

    public final boolean isTemporary() {
        return temporary;
    }

    /** Pages of mode 1 are answered by the server itself (commands), of mode 2 by a site through the server. */
    public final boolean isLocal() {
        return mode == 1;
    }

    public final boolean isRemote() {
        return mode == 2;
    }

    /** WML deck whose forms post their own variables (option 21). */
    public final boolean isSecure() {
        return hasFlag(21);
    }

    /** WML deck whose links carry $variables (option 22). */
    public final boolean isCollecting() {
        return hasFlag(22);
    }

    /** WML deck whose requests send only the postfields (option 23). */
    public final boolean sendsPostfieldsOnly() {
        return hasFlag(23);
    }

    /** Sets option n, tested by hasFlag(n). */
    public final void setOption(int n) {
        // Options fit in one int; Java takes an int shift count modulo 32, so n must be below 32.
        options |= 1 << n;
    }

    public final boolean hasFlag(int n) {
        return (options & 1 << n) != 0;
    }

    public final void clearFlag(int n) {
        options &= ~(1 << n);
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /** Marks the page loaded. */
    public final void markReady() {
        // The loaded bit is set before the controller applies its pending default, which may read
        // it.
        status |= 1;
        if (form != null) {
            form.applyDefaultPending();
        }
    }

    /** Bit n of the status: 0 loaded. */
    public final boolean isComplete(int n) {
        return (status & 1 << n) != 0;
    }

    /** Bit n + 1 of the status: 1 the redirect of the page has been followed. */
    public final boolean isRedirected(int n) {
        // Example: isRedirected(0) tests bit 1, the same as isComplete(1).
        return (status & 2 << n) != 0;
    }

    public final boolean isLoaded() {
        return isComplete(0);
    }

    public final boolean isBusy() {
        return busyCount > 0;
    }

    public final boolean isReady() {
        return isLoaded() && !isBusy();
    }

    public final boolean isLoading() {
        return !isLoaded();
    }

    /** Left out when moving back and forward in the window's history. */
    public final boolean isHidden() {
        return Flags.isSet(viewFlags, 8);
    }

    public final void disableHistory() {
        viewFlags |= 8;
    }

    /** Keeps the page's images and content when memory runs low. */
    public final void disableCache() {
        // Sets bits 2 and 4 of viewFlags.
        viewFlags |= 6;
    }

    /** A page that keys do not reach while it loads. */
    public final boolean isLocked() {
        // A loading page with nothing built yet takes no keys.
        return isLoading() && root.count == 0;
    }

    /** True when the page has no named anchors' own content to skip to (a compact page). */
    public final boolean isCompact() {
        return hasFlag(11);
    }

    public final boolean hasScreen() {
        return controller != null;
    }

    /** Attaches the node (Skills, Downloader, file browser) that handles this page's keys and commands. */
    public final void setController(Node node) {
        controller = node;
    }

    public final void setIndent(int indent) {
        offset = indent;
    }

    // ----------------------------------------------------------------
    //  Tabs of a start page
    // ----------------------------------------------------------------

    /** A page holding other pages in tabs. */
    public final boolean hasTabBar() {
        return flags == 1 && tabs != null && !tabs.isEmpty();
    }

    /** A page shown in a tab of a start page. */
    public final boolean isTabbed() {
        return Flags.isSet(flags, 4);
    }

    public final boolean isTabBarScrollable() {
        return tabs != null && tabs.size() > 1;
    }

    /** A swipe to the left (next tab) is kept by the page: it scrolls horizontally and is not at its right end. */
    public final boolean blocksSwipeLeft() {
        // Example: view 240, content 400 and scrollX 100 end the view at 340, so the page keeps
        // the swipe.
        return contentWidth > viewWidth && scrollX + viewWidth < contentWidth;
    }

    public final boolean blocksSwipeRight() {
        return contentWidth > viewWidth && scrollX > 0;
    }

    // ----------------------------------------------------------------
    //  Records
    // ----------------------------------------------------------------

    /** A new record of the type with the style set by setStyle (then forgotten) and an empty attribute block. */
    private byte[] newRecord(int type, byte[] layout) {
        // Layout: header of LayoutBox.HEADER bytes, then the attribute fields in layout order.
        // Example: a layout {2, 2} makes a record of HEADER + 4 bytes.
        int size = LayoutBox.HEADER;
        for (int i = 0; layout != null && i < layout.length; i++) {
            size += layout[i];
        }
        byte[] record = new byte[size];
        record[0] = (byte) type;
        LayoutBox.writeShort(record, 1, nextStyle);
        // A style from setStyle applies to this one record only; the record after it gets none
        // unless setStyle is called again.
        nextStyle = -1;
        // Header offsets 3, 5, 9 and 11 are the two-byte slots 20, 21, 23 and 24 (name, second
        // name, icon, field index), and 13 and 15 hold width and height. All of them start at -1
        // (none or unset). Offset 7 (slot 22, flags) stays 0.
        LayoutBox.writeShort(record, 3, -1);
        LayoutBox.writeShort(record, 5, -1);
        LayoutBox.writeShort(record, 9, -1);
        LayoutBox.writeShort(record, 11, -1);
        LayoutBox.writeShort(record, 13, -1);
        LayoutBox.writeShort(record, 15, -1);
        // Every attribute byte starts at -1, so an attribute the builder never sets reads as
        // "none".
        for (int i = LayoutBox.HEADER; i < size; i++) {
            record[i] = -1;
        }
        return record;
    }

    /** Appends a string (String or UTF-8 bytes) to the record and points the two-byte slot at off to it. */
    private static byte[] putString(byte[] record, int off, Object text) {
        // With no text the slot keeps the -1 that newRecord wrote.
        if (text == null) {
            return record;
        }
        // The text goes at the end as a two-byte length followed by its bytes, and the slot gets
        // the offset of that length. Example: a 20-byte record with "ab" grows to 24 bytes, with
        // the length at 20, the bytes at 22 and 23, and the slot holding 20.
        byte[] bytes = text instanceof byte[] ? (byte[]) text : ByteUtil.toBytes(text.toString());
        // The record is copied into a larger array, so callers must go on with the returned array.
        // A record that is already in the tree or a form line would keep the old one, which is why
        // every builder adds a record only after its texts are in.
        byte[] grown = new byte[record.length + 2 + bytes.length];
        System.arraycopy(record, 0, grown, 0, record.length);
        LayoutBox.writeShort(grown, record.length, bytes.length);
        System.arraycopy(bytes, 0, grown, record.length + 2, bytes.length);
        LayoutBox.writeShort(grown, off, record.length);
        return grown;
    }

    private static byte[] putAttrText(byte[] record, byte[] layout, int i, Object text) {
        return putString(record, LayoutBox.attrOffset(layout, i), text);
    }

    /** Header slot 20 (name) and 21 (second name). */
    private static byte[] putNames(byte[] record, Object name, Object id) {
        return putString(putString(record, 3, name), 5, id);
    }

    private static void setSize(byte[] record, int w, int h) {
        LayoutBox.writeShort(record, 13, w);
        LayoutBox.writeShort(record, 15, h);
    }

    /** A record for client code (PageWindow ops): attrBytes of attributes that start at cursor[0]. */
    public final byte[] newOp(int attrBytes, int[] cursor) {
        // The pending style is kept for the next builder record, so that this op neither takes it
        // nor clears it.
        int style = nextStyle;
        nextStyle = -1;
        byte[] op = newRecord(0, new byte[]{(byte) attrBytes});
        nextStyle = style;
        // The op's attributes start right after the header; the caller moves cursor[0] on as it
        // writes them.
        cursor[0] = LayoutBox.HEADER;
        return op;
    }

    public static void writeIndex(byte[] op, int off, short value) {
        LayoutBox.writeShort(op, off, value);
    }

    /** The record of the element at index i of the box (its box's record for a child box), null if none. */
    public static byte[] getRecord(LayoutBox box, int i) {
        if (box == null || i < 0 || i >= box.count) {
            return null;
        }
        Object item = box.items[i];
        // A child box answers with its own record, so callers see element and leaf records alike.
        return item instanceof byte[] ? (byte[]) item : ((LayoutBox) item).record;
    }

    public static boolean isText(byte type) {
        return type == 0 || type == 32;
    }

    /** Types the focus moves between (links, controls, ops). */
    public static boolean isFocusType(byte type) {
        // Bit n of FOCUS_MASK stands for record type n. Java takes a long shift count modulo 64,
        // so only types 0 to 63 have a bit of their own.
        return (1L << type & FOCUS_MASK) != 0;
    }

    public static boolean isMediaType(byte type) {
        return type == 3;
    }

    public static boolean isLinkType(byte type) {
        return type == 13 || type == 14 || type == 17 || type == 28 || type == 60;
    }

    /** Writes a list of byte arrays (null entries kept). */
    public static void writeList(DataOutputStream out, Vector list) throws IOException {
        // Each entry is its length then its bytes; a null entry is written as length -1 and read
        // back as null.
        int size = list == null ? 0 : list.size();
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            byte[] data = (byte[]) list.elementAt(i);
            out.writeInt(data == null ? -1 : data.length);
            if (data != null) {
                out.write(data);
            }
        }
    }

    public static Vector readList(DataInputStream in) throws IOException {
        int size = in.readInt();
        // The capacity is at least 1 even for an empty list.
        Vector list = new Vector(Math.max(size, 1));
        for (int i = 0; i < size; i++) {
            int length = in.readInt();
            byte[] data = null;
            if (length >= 0) {
                in.readFully(data = new byte[length]);
            }
            list.addElement(data);
        }
        return list;
    }

    // ----------------------------------------------------------------
    //  Building
    // ----------------------------------------------------------------

    /** Empties the page to build it again (identity, options and view size stay). */
    public final void beginLayout() {
        // Identity, options, view size and scale stay; content, images, style values and scroll
        // go.
        clearContent();
        records.removeAllElements();
        imageData.removeAllElements();
        styles.clearValues();
        targetScrollX = scrollX = 0;
        targetScrollY = scrollY = 0;
    }

    /** The style of the next record: an inline CSS declaration list. */
    public final void setStyle(String css) {
        // Font metrics are measured once, before the first style is encoded.
        if (!metricsReady) {
            StyleResolver.initMetrics();
            metricsReady = true;
        }
        // Parsed sheets are cached by their text in one table shared by all pages.
        StyleSheet sheet = (StyleSheet) styleCache.get(css);
        if (sheet == null) {
            styleCache.put(css, sheet = new StyleSheet(css));
        }
        // The sheet is encoded with the page's scale at the time of this call.
        nextStyle = styles.encodeProperties(sheet, scale);
    }

    public final void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** The width the page is laid out in instead of its view width. */
    public final void setWidth(int width) {
        // Setting the width forces a new layout at the next ensureLayout.
        wrapWidth = width;
        dirty = true;
    }

    public final void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    private int add(Object item) {
        return lastBox.add(item);
    }

    /** Opens an element box; what follows goes into it until it is closed. */
    private LayoutBox open(byte[] record) {
        LayoutBox box = new LayoutBox(record);
        // The new box goes into the current box before it becomes the current one.
        add(box);
        return lastBox = box;
    }

    /** Opens a block. */
    public final void beginBody() {
        open(newRecord(1, null));
    }

    /** Opens a table. */
    public final void beginTable() {
        open(newRecord(19, null));
    }

    public final void beginRow() {
        open(newRecord(20, null));
    }

    public final void beginCell() {
        open(newRecord(21, null));
    }

    /**
     * Opens the element of a tag: "table", "tr", "td"/"th", "section" (attrs int[]{group, 1 collapsed} or null),
     * "a" (a named anchor, attrs its name); any other tag opens a block.
     */
    public final void addElement(String tag, Object attrs) {
        if ("table".equals(tag)) {
            beginTable();
        } else if ("tr".equals(tag)) {
            beginRow();
        } else if ("td".equals(tag) || "th".equals(tag)) {
            beginCell();
        } else if ("section".equals(tag)) {
            byte[] record = newRecord(25, SECTION_ATTRS);
            // attrs, when an int[], needs at least two entries (group, state); anything else gives
            // group 0, expanded.
            int[] state = attrs instanceof int[] ? (int[]) attrs : new int[]{0, 0};
            LayoutBox.setAttrValue(record, SECTION_ATTRS, 0, state[0]);
            LayoutBox.setAttrValue(record, SECTION_ATTRS, 1, state[1]);
            open(record);
        } else if ("a".equals(tag)) {
            open(putAttrText(newRecord(27, NAMED_ANCHOR_ATTRS), NAMED_ANCHOR_ATTRS, 0, attrs));
        } else {
            beginBody();
        }
    }

    /** Closes the innermost open element. */
    public final void closeElement() {
        // The root is never closed; extra closes do nothing.
        if (lastBox != root) {
            lastBox.close();
            lastBox = lastBox.parent;
        }
    }

    /** Closes every open element: the page is built (and so loaded), a new version of it to be painted. */
    public final void finish() {
        // finish raises version, so painting can tell a new build from the last.
        while (lastBox != root) {
            closeElement();
        }
        dirty = true;
        version++;
        markReady();
    }

    /** Drops the spare room of the page's tables. */
    public final void compact() {
        records.trimToSize();
        imageData.trimToSize();
        fields.trimToSize();
        objects.trimToSize();
        lineBreaks.trimToSize();
    }

    /** Adds a run of text; it wraps at the page width. */
    public final void addText(String text) {
        byte[] record = newRecord(32, TEXT_ATTRS);
        // A null text is kept as "".
        LayoutBox.setAttrValue(record, TEXT_ATTRS, 0, textIndex.add(text == null ? "" : text));
        LayoutBox.setAttrValue(record, TEXT_ATTRS, 1, lineBreaks.size());
        // Until layout, the line ends hold one entry, the whole length; layoutText replaces them.
        lineBreaks.addElement(new short[]{(short) (text == null ? 0 : text.length())});
        add(record);
    }

    /** Ends the line. */
    public final void newLine() {
        add(newRecord(2, null));
    }

    /** Starts a link; the items up to endLink are its content. */
    public final void beginLink(String href, Object title) {
        byte[] record = putAttrText(newRecord(14, ANCHOR_ATTRS), ANCHOR_ATTRS, 0, href);
        record = putAttrText(record, ANCHOR_ATTRS, 1, title);
        // A new link starts not visited; its target stays -1 (none).
        LayoutBox.setAttrValue(record, ANCHOR_ATTRS, 3, 0);
        add(record);
    }

    public final void endLink() {
        add(newRecord(15, null));
    }

    /** Adds an image: its URL (key in records), alternative text and bytes (null while not loaded). */
    public final void addImage(byte[] url, Object alt, byte[] data) {
        byte[] record = newRecord(3, IMAGE_ATTRS);
        // The image index comes from form.putEntry, which takes the URL and the bytes.
        LayoutBox.setAttrValue(record, IMAGE_ATTRS, 0, form.putEntry(url, data));
        add(putAttrText(record, IMAGE_ATTRS, 1, alt));
    }

    /** Adds a client op of the given size (PageWindow.addOpcode). */
    public final void addObject(Object op, int width, int height) {
        // op must be a record from newOp; its width and height go into header offsets 13 and 15.
        setSize((byte[]) op, width, height);
        add(op);
    }

    /** Adds a box made by client code. */
    public final void addBox(Object box) {
        add(box);
    }

    // ----------------------------------------------------------------
    //  Forms
    // ----------------------------------------------------------------

    /** Starts a form and returns its number for the controls: action, method (0 get, 1 post), enctype, target, name. */
    public final int beginForm(Object action, int method, int enctype, Object target, Object name) {
        // The form record holds the action, target and method as texts; any method but 1 is sent
        // as "get".
        byte[] record = putAttrText(newRecord(16, FORM_ATTRS), FORM_ATTRS, 0, action);
        record = putAttrText(record, FORM_ATTRS, 1, target);
        record = putAttrText(record, FORM_ATTRS, 2, method == 1 ? "post" : "get");
        LayoutBox.setAttrValue(record, FORM_ATTRS, 3, enctype);
        LayoutBox.setAttrValue(record, FORM_ATTRS, 4, 0);
        Vector line = new Vector();
        line.addElement(putNames(record, name, null));
        lines.addElement(line);
        // The form number is the index of its line; 0 is the default form.
        return lines.size() - 1;
    }

    private Vector formLine(int form) {
        // A form number outside the lines falls back to the default form 0 instead of throwing.
        return (Vector) lines.elementAt(form >= 0 && form < lines.size() ? form : 0);
    }


    private static char[] chars(Object value) {
        if (value == null) {
            // A null value becomes an empty value. A char[] is kept as the same array, so later
            // changes to it change the field.
            return new char[0];
        }
        if (value instanceof char[]) {
            return (char[]) value;
        }
        return (value instanceof byte[] ? StringDecoder.decode((byte[]) value) : value.toString()).toCharArray();
    }

    /** Gives the control its value (the original, and the current one where it differs) and puts it in its form. */
    private byte[] control(int form, byte[] record, Object original, Object value, boolean inTree) {
        // The first value is the original when one is given, else the value. The edited value is
        // kept only when both are given and differ. Examples: ("a", "b") gives {a, b}; ("a", "a")
        // gives {a, null}; (null, "x") gives {x, null}.
        char[] first = chars(original != null ? original : value);
        char[] now = original == null || value == null ? null : chars(value);
        if (now != null && new String(now).equals(new String(first))) {
            now = null;
        }
        // The record points at its value through slot 24, which holds the index the entry is about
        // to get in fields.
        LayoutBox.writeShort(record, 11, fields.size());
        fields.addElement(new char[][]{first, now});
        formLine(form).addElement(record);
        // A hidden field (inTree false) exists only in its form line and is never laid out or
        // painted.
        if (inTree) {
            add(record);
        }
        return record;
    }

    /** Header slot 22: 1 disabled, 2 activating it sends the form, 16 read only. */
    private static int controlFlags(boolean disabled, boolean readOnly, boolean submits) {
        // beginSelect adds 8 (multiple) to these bits.
        return (disabled ? 1 : 0) | (submits ? 2 : 0) | (readOnly ? 16 : 0);
    }

    /** Gives the next record the font (ByteUtil font code) unless setStyle gave it a style. */
    private void useFont(int font) {
        // A font applies only when no setStyle style is pending and the font is not negative.
        if (nextStyle < 0 && font >= 0) {
            // Font bits 8 and 16 pick level 0 and 4, anything else level 2, and bit 0 adds 1.
            // Example: font 17 gives level 5.
            int level = ((font & 24) == 8 ? 0 : (font & 24) == 16 ? 4 : 2) + (font & 1);
            nextStyle = styles.encodeProperties(StyleSheet.ofFont(level), scale);
        }
    }

    private byte[] input(Object name, Object id, int maxChars, int mode, int kind, int rows, int flags, int w, int h) {
        byte[] record = putNames(newRecord(7, INPUT_ATTRS), name, id);
        LayoutBox.setAttrValue(record, INPUT_ATTRS, 0, maxChars);
        LayoutBox.setAttrValue(record, INPUT_ATTRS, 1, mode);
        LayoutBox.setAttrValue(record, INPUT_ATTRS, 2, kind);
        // An input always has at least one row.
        LayoutBox.setAttrValue(record, INPUT_ATTRS, 3, Math.max(1, rows));
        LayoutBox.writeShort(record, 7, flags);
        setSize(record, w, h);
        return record;
    }

    /**
     * A button showing its value that runs a script (2: the save dialog's folder, chosen in the file browser): form,
     * name, second name, value, original value, inline style, max chars (-1 none), width (-1 the line), height,
     * script, button flags.
     */
    public final void addInputField(int form, byte[] name, byte[] id, byte[] value, byte[] original, Object style,
            int maxChars, int w, int h, int script, int flags) {
        if (style instanceof String) {
            setStyle((String) style);
        }
        // The inline style, when given, is set first so that this button record takes it.
        byte[] record = putNames(newRecord(6, BUTTON_ATTRS), name, id);
        LayoutBox.setAttrValue(record, BUTTON_ATTRS, 0, flags);
        LayoutBox.setAttrValue(record, BUTTON_ATTRS, 1, script);
        LayoutBox.setAttrValue(record, BUTTON_ATTRS, 3, maxChars);
        setSize(record, w, h);
        control(form, record, original, value, true);
    }

    /** Text input: form, name, second name, value, original value, width, height, max chars, mode, rows, kind. */
    public final void addTextInput(int form, byte[] name, byte[] id, Object value, Object original, int w, int h,
            int maxChars, int mode, int rows, int kind) {
        control(form, input(name, id, maxChars, mode, kind, rows, 0, w, h), original, value, true);
    }

    /** Text box: form, name, second name, value, original value, font, rows, max chars, width, mode, kind, read only. */
    public final void addTextBox(int form, String name, Object id, String value, Object original, byte font, int rows,
            int maxChars, int w, int mode, int kind, boolean readOnly) {
        useFont(font);
        // The height is rows times the font height plus 4. Example: 3 rows of 14 px give 46.
        int h = Math.max(1, rows) * ByteUtil.fontHeight(font) + 4;
        control(form, input(name, id, maxChars, mode, kind, rows, readOnly ? 16 : 0, w, h), original, value, true);
    }

    /**
     * Text input or, when file is set, a file upload button: form, name, second name (for a file: its accepted
     * types), value, width, height, max chars (for a file: its size limit), mode, kind, disabled, read only,
     * submits the form when changed, file.
     */
    public final void addTextField(int form, byte[] name, Object id, byte[] value, int w, int h, int maxChars, int mode,
            int kind, boolean disabled, boolean readOnly, boolean submits, boolean file) {
        int flags = controlFlags(disabled, readOnly, submits);
        if (file) {
            byte[] record = putNames(newRecord(6, BUTTON_ATTRS), name, null);
            // A file field is a button with the file and camera flags and script 1 (choose file).
            // Its accepted types take the place of a second name.
            LayoutBox.setAttrValue(record, BUTTON_ATTRS, 0, 8 | 16);
            LayoutBox.setAttrValue(record, BUTTON_ATTRS, 1, 1);
            LayoutBox.setAttrValue(record, BUTTON_ATTRS, 3, maxChars);
            record = putAttrText(record, BUTTON_ATTRS, 2, id);
            LayoutBox.writeShort(record, 7, flags);
            setSize(record, w, h);
            control(form, record, null, value, true);
        } else {
            control(form, input(name, id, maxChars, mode, kind, 1, flags, w, h), null, value, true);
        }
    }

    /** Checkbox or radio: form, name, second name, value sent when checked, width, height, checked, radio, submits when changed, disabled. */
    public final void addCheckbox(int form, byte[] name, byte[] id, byte[] value, int w, int h, boolean checked,
            boolean radio, boolean submits, boolean disabled) {
        byte[] record = putAttrText(putNames(newRecord(radio ? 5 : 4, CHECK_ATTRS), name, id), CHECK_ATTRS, 0, value);
        LayoutBox.writeShort(record, 7, controlFlags(disabled, false, submits));
        setSize(record, w, h);
        // Checked state is the value "1" or "0"; there is no edited value until it changes.
        control(form, record, checked ? "1" : "0", null, true);
    }

    /** Checkbox, not checked: form, name, second name, value. */
    public final void addCheckField(int form, String name, String id, String value) {
        addCheckbox(form, ByteUtil.toBytes(name), ByteUtil.toBytes(id), ByteUtil.toBytes(value), -1, -1, false, false,
                false, false);
    }

    /** A value sent with the form. */
    public final void addHiddenField(byte[] name, Object id, byte[] value, int form) {
        // Hidden fields are keyed to their form only; the form number comes last here.
        control(form, putNames(newRecord(18, null), name, id), value, null, false);
    }

    /** A button that sends the form: form, name, label (also its value), font. */
    public final void addSubmitButton(int form, String name, String label, byte font) {
        useFont(font);
        byte[] record = putNames(newRecord(6, BUTTON_ATTRS), name, null);
        // Script stays -1 (none) and flags 2 make it send the form; the label is also the sent
        // value.
        LayoutBox.setAttrValue(record, BUTTON_ATTRS, 0, 0);
        LayoutBox.setAttrValue(record, BUTTON_ATTRS, 3, -1);
        LayoutBox.writeShort(record, 7, 2);
        control(form, record, label, null, true);
    }

    /** Starts a select: form, name, second name, width, height, multiple, submits when changed, disabled. */
    public final void beginSelect(int form, byte[] name, byte[] id, int w, int h, boolean multiple, boolean submits,
            boolean disabled) {
        byte[] record = putNames(newRecord(9, SELECT_ATTRS), name, id);
        LayoutBox.writeShort(record, 7, (multiple ? 8 : 0) | controlFlags(disabled, false, submits));
        // control adds the select to the form line right after this, so its first option lands one
        // past the current end. Example: a line of 3 entries puts the select at 3 and its first
        // option at 4.
        LayoutBox.setAttrValue(record, SELECT_ATTRS, 0, formLine(form).size() + 1);
        LayoutBox.setAttrValue(record, SELECT_ATTRS, 1, 0);
        setSize(record, w, h);
        control(form, record, null, null, true);
        // There is only one selectStart, so a select has to be ended before another begins. Its
        // options have to follow it in the same form line.
        selectStart = formLine(form).size();
    }

    /** An option of the open select: form, label, value, second text, selected. */
    public final void addOption(int form, byte[] label, byte[] value, Object second, boolean selected) {
        byte[] record = putAttrText(newRecord(10, OPTION_ATTRS), OPTION_ATTRS, 0, label);
        record = putAttrText(putAttrText(record, OPTION_ATTRS, 1, value), OPTION_ATTRS, 2, second);
        // The selected state sits in the option's slot 22, which endSelect reads.
        LayoutBox.writeShort(record, 7, selected ? 1 : 0);
        formLine(form).addElement(record);
    }

    /** Ends the select: counts its options and makes the selected ones its value. */
    public final void endSelect(int form) {
        Vector line = formLine(form);
        // The select is the entry just before its first option.
        byte[] select = (byte[]) line.elementAt(selectStart - 1);
        int count = line.size() - selectStart;
        LayoutBox.setAttrValue(select, SELECT_ATTRS, 1, count);
        boolean multiple = Flags.isSet(LayoutBox.getField(select, 22), 8);
        StringBuffer chosen = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (LayoutBox.getField((byte[]) line.elementAt(selectStart + i), 22) == 1 && (multiple || chosen.length() == 0)) {
                chosen.append((char) i);
            }
        }
        // A single select with nothing flagged chooses its first option, so it always shows a
        // value.
        if (!multiple && chosen.length() == 0) {
            chosen.append((char) 0);
        }
        ((char[][]) fields.elementAt(LayoutBox.getField(select, 24)))[0] = chosen.toString().toCharArray();
    }

    // ----------------------------------------------------------------
    //  Layout
    // ----------------------------------------------------------------

    /** 1 while the page has no view size yet, 2 while its layout must be made again, else 0. */
    public final int layoutState() {
        // A page with no view height is never laid out by state alone.
        return viewHeight <= 0 ? 1 : dirty || !root.valid ? 2 : 0;
    }

    /** Puts the page at top in a frame of the given size. */
    public final void setBounds(int top, int width, int height) {
        this.top = top;
        frameWidth = width;
        frameHeight = height;
    }

    /** The size of the frame the page is shown in (a height of 0 keeps the height). */
    public final void setSize(int width, int height) {
        frameWidth = width;
        if (height > 0) {
            frameHeight = height;
        }
    }

    /** The visible size of the page; a width of -1 takes the whole frame width. */
    public final void setViewport(int width, int height) {
        // A width of -1 takes the frame width; the page step is one view height.
        viewWidth = (short) (width < 0 ? frameWidth : width);
        viewHeight = (short) height;
        pageStep = viewHeight;
        // a scroll set before the page had a view (a focus centred in no height, an anchor) stays within the page
        targetScrollY = Math.max(0, Math.min(targetScrollY, contentHeight - viewHeight));
        targetScrollX = (short) Math.max(0, Math.min(targetScrollX, contentWidth - viewWidth));
    }

    public final void setContentHeight(int height) {
        contentHeight = height;
        dirty = true;
        version++;
    }

    /** The layout must be made again; true also brings the view back to the top. */
    public final void invalidateLayout(boolean toTop) {
        dirty = true;
        if (toTop) {
            targetScrollX = scrollX = 0;
            targetScrollY = scrollY = 0;
        }
    }

    /** Makes the layout again from the top, with no focus. */
    public final void resetLayout() {
        invalidateLayout(true);
        selectedNode = lastFocusBox = null;
        focusIndex = lastFocusIndex = -1;
    }

    public final void layout() {
        dirty = true;
        ensureLayout();
    }

    /** Makes the layout now; toTop scrolls to the top, focus >= 0 focuses that child of the page. */
    public final void layout(boolean toTop, int focus) {
        invalidateLayout(toTop);
        ensureLayout();
        if (focus >= 0) {
            form.focusItem(root, focus, 0);
        }
    }

    final synchronized void ensureLayout() {
        // The layout width is wrapWidth when set, else the view width, else maxWidth (240 when
        // there is no screen cell width).
        int width = wrapWidth > 0 ? wrapWidth : viewWidth > 0 ? viewWidth : maxWidth;
        // A changed width forces a new layout even when nothing was marked dirty.
        if (dirty || !root.valid || width != layoutWidth) {
            layoutWidth = width;
            dirty = false;
            int[] size = layoutBox(root, width);
            // The content is never narrower than the width it was laid out in.
            contentWidth = Math.max(width, size[0]);
            contentHeight = size[1];
            // The target scroll is clamped to the new content. When the content is shorter than
            // the view, contentHeight - viewHeight is negative and the result is 0.
            targetScrollY = Math.max(0, Math.min(targetScrollY, contentHeight - viewHeight));
            targetScrollX = (short) Math.max(0, Math.min(targetScrollX, contentWidth - viewWidth));
            version++;
        }
    }

    /** Lines of inline items of one box, filled left to right and wrapped at the box's inner width. */
    private static final class Flow {
        final LayoutBox box;
        final int left;
        final int inner;
        final int align;
        int x;
        int y;
        int height;
        int right;
        int n;
        /**
         * Per item of the current line: child index, text line part, x, width and height.
         */
        int[] child = new int[8];
        int[] part = new int[8];
        int[] xs = new int[8];
        int[] ws = new int[8];
        int[] hs = new int[8];

        Flow(LayoutBox box, int left, int top, int inner, int align) {
            this.box = box;
            this.left = left;
            this.inner = inner;
            this.align = align;
            x = left;
            y = top;
        }

        int room() {
            return left + inner - x;
        }

        /** Adds an item (part -1) or one line of a text item (part >= 0) to the line, or to the next if it is full. */
        void inline(int i, int partIndex, int w, int h) {
            // An item wraps only when the line already holds something. An item wider than the
            // whole line goes alone on an empty line instead of wrapping forever.
            if (x > left && x + w > left + inner) {
                endLine();
            }
            // The five arrays describe the items of the current line at the same index, so they
            // always grow together.
            if (n == child.length) {
                child = grow(child);
                part = grow(part);
                xs = grow(xs);
                ws = grow(ws);
                hs = grow(hs);
            }
            child[n] = i;
            part[n] = partIndex;
            xs[n] = x;
            ws[n] = w;
            hs[n++] = h;
            x += w;
            height = Math.max(height, h);
        }

        /** Ends the line: aligns it and puts its items on one bottom line (cells on its top, as tall as the line). */
        void endLine() {
            if (n == 0) {
                return;
            }
            // Align 2 centres the line and align 3 moves it right. Example: left 4, inner 200 and
            // a line ending at x 164 leave 40, so a centred line moves 20. A line wider than inner
            // is not moved left.
            int shift = Math.max(0, align == 2 ? left + inner - x >> 1 : align == 3 ? left + inner - x : 0);
            for (int k = 0; k < n; k++) {
                int i = child[k];
                boolean cell = box.items[i] instanceof LayoutBox;
                // Items sit on the bottom of the line. Child boxes (cells) sit on its top and are
                // stretched to the line height.
                int itemY = cell ? y : y + height - hs[k];
                if (part[k] < 0) {
                    box.setPosition(i, xs[k] + shift, itemY);
                    box.widths[i] = ws[k];
                    box.heights[i] = cell ? height : hs[k];
                } else {
                    Object[] lines = geometry(box, i, part[k]);
                    ((short[]) lines[0])[part[k]] = (short) (xs[k] + shift);
                    ((int[]) lines[1])[part[k]] = itemY;
                    ((int[]) lines[2])[part[k]] = hs[k];
                    ((int[]) lines[3])[part[k]] = ws[k];
                }
                right = Math.max(right, xs[k] + shift + ws[k]);
            }
            y += height;
            height = 0;
            x = left;
            n = 0;
        }

        void block(int i, int w, int h) {
            // A block always starts on a fresh line at the left edge and takes its whole height.
            endLine();
            box.setPosition(i, left, y);
            box.widths[i] = w;
            box.heights[i] = h;
            right = Math.max(right, left + w);
            y += h;
        }

        private static int[] grow(int[] a) {
            int[] b = new int[a.length << 1];
            System.arraycopy(a, 0, b, 0, a.length);
            return b;
        }
    }

    /** The line geometry {xs, ys, heights, widths} of a text child, with room for line part. */
    static Object[] geometry(LayoutBox box, int i, int part) {
        Object[] lines = (Object[]) box.lines[i];
        int size = lines == null ? 0 : ((short[]) lines[0]).length;
        if (part >= size) {
            // The arrays at least double. Example: 4 lines and part 4 grow them to 8.
            int grown = Math.max(part + 1, size << 1);
            Object[] bigger = {new short[grown], new int[grown], new int[grown], new int[grown]};
            for (int k = 0; k < 4 && lines != null; k++) {
                System.arraycopy(lines[k], 0, bigger[k], 0, size);
            }
            box.lines[i] = lines = bigger;
        }
        return lines;
    }

    private int px(int style, int prop, int parentSize) {
        // An item with no style adds no length; negative lengths count as 0.
        if (style < 0) {
            return 0;
        }
        return Math.max(0, styles.toPixels(style, prop, parentSize));
    }

    /** Lays out the children of a box in the given width; returns {right edge of its content, height}. */
    private int[] layoutBox(LayoutBox box, int width) {
        int style = LayoutBox.getStyleIndex(box.record);
        byte type = box.record[0];
        // Each side adds three style lengths. Properties 30 to 33 are the border thicknesses (top,
        // right, bottom, left) that paintDecoration draws.
        int padLeft = px(style, 41, width) + px(style, 47, width) + px(style, 33, width);
        int padRight = px(style, 39, width) + px(style, 45, width) + px(style, 31, width);
        int padTop = px(style, 38, width) + px(style, 44, width) + px(style, 30, width);
        int padBottom = px(style, 40, width) + px(style, 46, width) + px(style, 32, width);
        int align = style < 0 ? -1 : styles.readProperty(style, 5);
        // Only the root gets the page margin and the indent (offset), and only the root falls back
        // to the page alignment.
        if (box == root) {
            padLeft += margin + offset;
            padRight += margin;
            padTop += margin;
            padBottom += margin;
            if (align < 0) {
                align = alignment;
            }
        }
        int inner = Math.max(1, width - padLeft - padRight);
        Flow flow = new Flow(box, padLeft, padTop, inner, align);
        int cellsLeft = 0;
        // A row counts its cells first, so that CellWriter can share out the row width among the
        // cells still to come.
        for (int i = 0; type == 20 && i < box.count; i++) {
            byte[] record = getRecord(box, i);
            if (box.items[i] instanceof LayoutBox && record[0] == 21) {
                cellsLeft++;
            }
        }
        int rowX = padLeft;
        for (int i = 0; i < box.count; i++) {
            byte[] record = getRecord(box, i);
            byte kind = record[0];
            // Geometry is cleared for every child, so after this pass only text laid out now has
            // line geometry.
            box.lines[i] = null;
            if (box.items[i] instanceof LayoutBox) {
                LayoutBox child = (LayoutBox) box.items[i];
                int own = px(LayoutBox.getStyleIndex(record), 42, inner);
                if (kind == 21) {
                    int w;
                    // CellWriter is set to the row's x before each cell and again before placing
                    // it; rowX follows its offset across cells.
                    CellWriter.startRow(rowX);
                    if (cellsLeft > 0) {
                        w = CellWriter.nextWidth(own, padLeft + inner, cellsLeft--);
                    } else {
                        // A cell beyond the counted ones is laid out twice: once to measure its
                        // natural width, capped by the room left on the line or by the inner
                        // width, and once in that width.
                        w = own > 0 ? own : Math.min(layoutBox(child, inner)[0], flow.x > padLeft ? flow.room() : inner);
                    }
                    int[] size = layoutBox(child, w);
                    flow.inline(i, -1, Math.max(w, size[0]), size[1]);
                    CellWriter.startRow(rowX);
                    CellWriter.place(w);
                    rowX = CellWriter.offset;
                } else if (kind == 27 || kind == 51) {
                    // Named anchors and type 51 boxes lay out their content but take no room in
                    // the flow.
                    layoutBox(child, inner);
                    flow.inline(i, -1, 0, 0);
                } else {
                    int w = own > 0 ? own : inner;
                    int[] size = layoutBox(child, w);
                    // A collapsed section keeps its width but takes no height, and paintBox skips
                    // its content.
                    boolean collapsed = kind == 25 && (LayoutBox.getAttrValue(record, SECTION_ATTRS, 1) & 1) != 0;
                    flow.block(i, Math.max(w, size[0]), collapsed ? 0 : size[1]);
                }
            } else if (kind == 2) {
                // A line break on an empty line gives that line one text line of height, so blank
                // lines keep their height.
                if (flow.n == 0) {
                    flow.height = ByteUtil.fontHeight(font) + lineSpacing;
                }
                flow.inline(i, -1, 0, flow.height);
                flow.endLine();
            } else if (isText(kind)) {
                layoutText(flow, i, record);
            } else {
                int[] size = itemSize(record, inner);
                flow.inline(i, -1, size[0], size[1]);
            }
        }
        // The last line is ended here; items left on it would get no position otherwise.
        flow.endLine();
        for (int i = 0; i < box.count; i++) {
            if (box.lines[i] != null) {
                // Text children get the box around their lines only after the last line has ended,
                // because endLine writes their line positions.
                boundText(box, i, ((short[]) lineBreaks.elementAt(LayoutBox.getAttrValue((byte[]) box.items[i], TEXT_ATTRS, 1))).length);
            }
        }
        box.valid = true;
        // The style's height (property 43) is a minimum; content taller than it wins.
        int height = Math.max(flow.y + padBottom, px(style, 43, 0));
        return new int[]{flow.right + padRight, height};
    }

    /** Wraps a text item into the flow, one part a line, and keeps where its lines end in lineBreaks. */
    private void layoutText(Flow flow, int i, byte[] record) {
        int style = LayoutBox.getStyleIndex(record);
        int fontId = LayoutBox.getFont(this, style);
        int lineHeight = ByteUtil.fontHeight(fontId) + lineSpacing;
        // The indent (property 41) is taken from the room of every line and added to every line's
        // width.
        int indent = px(style, 41, 0);
        String text = LayoutBox.getText(record, this);
        int length = text.length();
        short[] ends = new short[4];
        int parts = 0;
        int pos = 0;
        // An empty text still runs once and gets one zero-width part ending at 0.
        do {
            int end = fit(text, pos, flow.room() - indent, fontId, flow.x == flow.left);
            // When nothing fits on a line that already holds items, the line ends and the text
            // tries again at the line start. There fit always moves at least one character, so the
            // loop ends.
            if (end == pos && length > 0) {
                flow.endLine();
                continue;
            }
            if (parts == ends.length) {
                short[] grown = new short[parts << 1];
                System.arraycopy(ends, 0, grown, 0, parts);
                ends = grown;
            }
            ends[parts] = (short) end;
            flow.inline(i, parts++, indent + ByteUtil.stringWidth(fontId, lineText(text, pos, end)), lineHeight);
            pos = end;
            // A line ends after each part while text remains, so every part of a text gets its own
            // line.
            if (pos < length) {
                flow.endLine();
            }
        } while (pos < length);
        short[] exact = new short[parts];
        System.arraycopy(ends, 0, exact, 0, parts);
        // The real line ends replace the whole-length placeholder that addText stored. paintText
        // cuts the lines from them.
        lineBreaks.setElementAt(exact, LayoutBox.getAttrValue(record, TEXT_ATTRS, 1));
    }

    /** The end of the longest run from pos that fits in room: after a space or line break, else inside a word at a line start. */
    private static int fit(String text, int pos, int room, int fontId, boolean lineStart) {
        int length = text.length();
        int width = 0;
        int lastBreak = -1;
        int i = pos;
        while (i < length) {
            char ch = text.charAt(i);
            // A newline ends the line and is counted in it; lineText drops it again for drawing.
            if (ch == '\n') {
                return i + 1;
            }
            width += ByteUtil.charWidth(fontId, ch);
            if (width > room) {
                break;
            }
            i++;
            // A break can only fall after a space. Example: for "ab cd" with room for four
            // characters the line ends at 3, after "ab ".
            if (ch == ' ') {
                lastBreak = i;
            }
        }
        if (i == length) {
            return length;
        }
        if (lastBreak > pos) {
            return lastBreak;
        }
        // At a line start a word longer than the room is cut, at least one character a line.
        // Elsewhere nothing fits, and the caller starts a new line.
        return lineStart ? Math.max(i, pos + 1) : pos;
    }

    private static String lineText(String text, int start, int end) {
        // A trailing newline is left out of the drawn and measured text.
        if (end > start && text.charAt(end - 1) == '\n') {
            end--;
        }
        return text.substring(start, end);
    }

    /** Trims a text item's line geometry to its lines and gives the item the box around them. */
    private static void boundText(LayoutBox box, int i, int parts) {
        // The index parts - 1, floored at 0, makes sure the arrays exist even for a text that got
        // no part.
        Object[] lines = geometry(box, i, Math.max(0, parts - 1));
        short[] xs = new short[parts];
        int[] ys = new int[parts];
        int[] hs = new int[parts];
        int[] ws = new int[parts];
        System.arraycopy(lines[0], 0, xs, 0, parts);
        System.arraycopy(lines[1], 0, ys, 0, parts);
        System.arraycopy(lines[2], 0, hs, 0, parts);
        System.arraycopy(lines[3], 0, ws, 0, parts);
        box.lines[i] = new Object[]{xs, ys, hs, ws};
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = 0;
        int bottom = 0;
        for (int k = 0; k < parts; k++) {
            left = Math.min(left, xs[k]);
            top = Math.min(top, ys[k]);
            right = Math.max(right, xs[k] + ws[k]);
            bottom = Math.max(bottom, ys[k] + hs[k]);
        }
        // A text with no lines keeps its old position and size.
        if (parts > 0) {
            box.setPosition(i, left, top);
            box.widths[i] = right - left;
            box.heights[i] = bottom - top;
        }
    }

    /** The size of a leaf item: the size the builder asked for, else one from its content. */
    private int[] itemSize(byte[] record, int inner) {
        int w = LayoutBox.readShort(record, 13);
        int h = LayoutBox.readShort(record, 15);
        int fontId = LayoutBox.getFont(record, this);
        int fontHeight = ByteUtil.fontHeight(fontId);
        switch (record[0]) {
            case 3: {
                int[] size = imageSize(record);
                w = size[0];
                h = size[1];
                // Images wider than the line are scaled down with their aspect kept, except on an
                // image page. Example: 480x320 in 240 becomes 240x160. Images are not capped by
                // the final Math.min.
                if (w > inner && !hasIntrinsicSize()) {
                    h = Math.max(1, h * inner / w);
                    w = inner;
                }
                return new int[]{w, h};
            }
            case 4:
            case 5: {
                // The check box is square, one text line high unless a height was given; an icon
                // widens the item by its width plus 4.
                int box = h > 0 ? h : fontHeight;
                w = w > 0 ? w : box;
                Image icon = checkIcon(record);
                if (icon != null) {
                    w += icon.getWidth() + 4;
                    box = Math.max(box, icon.getHeight());
                }
                return new int[]{w + 4, box};
            }
            case 6:
                // A button or select without a set width is sized from its shown value. The select
                // adds one font height for its arrow.
                w = w > 0 ? w : ByteUtil.stringWidth(fontId, valueText(record)) + 12;
                h = h > 0 ? h : fontHeight + 6;
                break;
            case 7:
                w = w > 0 ? w : inner;
                // An input's height is rows times the font height plus 6. Example: 3 rows of a 14
                // px font give 48.
                h = h > 0 ? h : LayoutBox.getAttrValue(record, INPUT_ATTRS, 3) * fontHeight + 6;
                break;
            case 9:
                w = w > 0 ? w : ByteUtil.stringWidth(fontId, valueText(record)) + fontHeight + 12;
                h = h > 0 ? h : fontHeight + 6;
                break;
            default:
                w = Math.max(0, w);
                h = Math.max(0, h);
                break;
        }
        // Leaf items other than images and checks are never wider than the line.
        return new int[]{Math.min(w, inner), h};
    }

    /** The size of an image item: its style's width and height, else the image's own (scaled), else a small box. */
    private int[] imageSize(byte[] record) {
        int style = LayoutBox.getStyleIndex(record);
        int w = px(style, 42, 0);
        int h = px(style, 43, 0);
        // A style size is used only when it gives both width and height.
        if (w > 0 && h > 0) {
            return new int[]{w, h};
        }
        int[] size = ByteUtil.getImageSize((byte[]) imageData.elementAt(LayoutBox.getAttrValue(record, IMAGE_ATTRS, 0)));
        if (size[0] > 0 && size[1] > 0) {
            // The image's own size is enlarged by the page scale, never below 1 px.
            return isRelative() ? new int[]{Math.max(scaleValue(size[0]), 1), Math.max(scaleValue(size[1]), 1)} : size;
        }
        String alt = LayoutBox.getAttrText(record, IMAGE_ATTRS, 1);
        // With no usable image bytes, the alt text's box stands in, at least 16x16.
        return new int[]{Math.max(16, ByteUtil.stringWidth(font, alt) + 4), Math.max(16, ByteUtil.fontHeight(font) + 4)};
    }

    private Image checkIcon(byte[] record) {
        // Slot 23 is an index into objects; anything there that is not an Image means no icon.
        int index = LayoutBox.getField(record, 23);
        return index >= 0 && index < objects.size() && objects.elementAt(index) instanceof Image
                ? (Image) objects.elementAt(index) : null;
    }

    /** What a control shows: a button's label, a select's chosen option, an input's value. */
    private String valueText(byte[] record) {
        int field = LayoutBox.getField(record, 24);
        if (field < 0 || field >= fields.size()) {
            return "";
        }
        char[] value = BrowserController.charsOf(fields, record);
        if (record[0] == 9) {
            Vector line = form.itemsOf(record);
            int option = LayoutBox.getAttrValue(record, SELECT_ATTRS, 0) + (value.length > 0 ? value[0] : 0);
            if (line == null || value.length == 0 || option >= line.size()) {
                return "";
            }
            return HtmlLexer.nullToEmpty(LayoutBox.getAttrText((byte[]) line.elementAt(option), OPTION_ATTRS, 0));
        }
        return new String(value);
    }

    // ----------------------------------------------------------------
    //  Geometry
    // ----------------------------------------------------------------

    /** Where box lies inside from ({x, y}); from the page's root it is the box's place in the page. */
    public static int[] offsetBetween(LayoutBox from, LayoutBox box) {
        int[] xy = new int[2];
        // Positions add up one parent at a time until from or the root is reached. A box outside
        // from therefore gets its place in the root.
        for (LayoutBox b = box; b != null && b != from && b.parent != null; b = b.parent) {
            int i = b.parent.indexOf(b);
            xy[0] += b.parent.xPositions[i];
            xy[1] += b.parent.yPositions[i];
        }
        return xy;
    }

    /**
     * The rectangles an element covers in the page, one a line: Vector of Object[]{record, int[]{x, y, w, h}}. A
     * link (14) covers its content up to its end (15).
     */
    public final Vector getRefsAt(LayoutBox box, int i) {
        Vector refs = new Vector(2);
        byte[] record = getRecord(box, i);
        if (record == null) {
            return refs;
        }
        ensureLayout();
        int[] origin = offsetBetween(root, box);
        // A link has no geometry of its own. It covers the laid out items between it and its end
        // record in the same box.
        if (record[0] == 14) {
            for (int j = i + 1; j < box.count; j++) {
                byte[] part = getRecord(box, j);
                if (part[0] == 15) {
                    break;
                }
                addRefs(refs, box, j, part, origin, false);
            }
        }
        // An element with nothing laid out still gets one rectangle of its own, which may be
        // empty.
        if (refs.isEmpty()) {
            addRefs(refs, box, i, record, origin, true);
        }
        return refs;
    }

    private static void addRefs(Vector refs, LayoutBox box, int i, byte[] record, int[] origin, boolean always) {
        Object[] lines = (Object[]) box.lines[i];
        // Text gives one rectangle a line. Other items give one rectangle, left out when it is
        // empty unless always is set.
        if (lines != null) {
            short[] xs = (short[]) lines[0];
            int[] ys = (int[]) lines[1];
            for (int k = 0; k < xs.length; k++) {
                refs.addElement(new Object[]{record, new int[]{origin[0] + xs[k], origin[1] + ys[k],
                        ((int[]) lines[3])[k], ((int[]) lines[2])[k]}});
            }
        } else if (always || box.widths[i] > 0 && box.heights[i] > 0) {
            refs.addElement(new Object[]{record, new int[]{origin[0] + box.xPositions[i], origin[1] + box.yPositions[i],
                    box.widths[i], box.heights[i]}});
        }
    }

    /** Where an element starts in the page ({x, y}). */
    public final int[] getElementPosition(LayoutBox box, int i) {
        Vector refs = getRefsAt(box, i);
        if (refs.isEmpty()) {
            return offsetBetween(root, box);
        }
        int[] rect = (int[]) ((Object[]) refs.elementAt(0))[1];
        return new int[]{rect[0], rect[1]};
    }

    /** Where line n of a text item starts in the page ({x, y}). */
    public final int[] getLinePosition(LayoutBox box, int i, int line) {
        ensureLayout();
        int[] xy = offsetBetween(root, box);
        Object[] lines = (Object[]) box.lines[i];
        if (lines == null) {
            xy[0] += box.xPositions[i];
            xy[1] += box.yPositions[i];
        } else {
            // A line past the last one is read as the last.
            line = Math.min(line, ((short[]) lines[0]).length - 1);
            xy[0] += ((short[]) lines[0])[line];
            xy[1] += ((int[]) lines[1])[line];
        }
        return xy;
    }

    /**
     * True when the element meets the rectangle: given in the page (mode 0) or in the element's box (mode 1).
     */
    public final boolean fitsViewport(LayoutBox box, int i, int x, int y, int w, int h, int mode) {
        if (box == null || i < 0 || i >= box.count) {
            return false;
        }
        // Mode 1 moves the rectangle from the element's box into page coordinates first.
        if (mode == 1) {
            int[] origin = offsetBetween(root, box);
            x += origin[0];
            y += origin[1];
        }
        Vector refs = getRefsAt(box, i);
        for (int k = 0; k < refs.size(); k++) {
            int[] rect = (int[]) ((Object[]) refs.elementAt(k))[1];
            // Empty rectangles count as 1 px, so that zero-size items can still be found in view.
            if (HitTest.intersects(rect[0], rect[1], Math.max(rect[2], 1), Math.max(rect[3], 1), x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    public final TextIndex getTextIndex() {
        return textIndex;
    }

    // ----------------------------------------------------------------
    //  Painting
    // ----------------------------------------------------------------

    /** Paints the parts of the page inside the rectangles (page coordinates); the painter is placed at the page. */
    public final void paint(Painter g, Vector rects) {
        if (rects == null || rects.isEmpty()) {
            return;
        }
        ensureLayout();
        // scaledViewY follows the scroll of this paint.
        scaledViewY = scrollY;
        boolean zoom = isZoomMode();
        BrowserScreen screen = BrowserScreen.getInstance();
        PageFinder finder = screen == null ? null : screen.getPageFinder();
        for (int k = 0; k < rects.size(); k++) {
            int[] rect = (int[]) rects.elementAt(k);
            if (rect == null) {
                continue;
            }
            // In the overview the page rectangle is turned into screen coordinates before
            // clipping.
            int x = zoom ? screenX(rect[0]) : rect[0];
            int y = zoom ? screenY(rect[1]) : rect[1];
            int w = zoom ? scaledLength(rect[2]) : rect[2];
            int h = zoom ? scaledLength(rect[3]) : rect[3];
            g.saveClip();
            // The clip and fill reach one pixel past the rectangle on the right and bottom, so
            // that edges drawn at x + w are covered.
            g.clipRect(x, y, w + 1, h + 1);
            g.setColor(backgroundColor);
            g.fillRect(x, y, w + 1, h + 1);
            paintBox(g, root, 0, 0, rect, zoom, TEXT_COLOR, finder);
            if (screen != null) {
                screen.drawTiledBackground(g, x, y, w + 1, h + 1, true); // the dim level (ids 75-79) over the page
            }
            g.restoreClip();
        }
    }

    private void paintBox(Painter g, LayoutBox box, int ox, int oy, int[] clip, boolean zoom, int color, PageFinder finder) {
        boolean link = false;
        for (int i = 0; i < box.count; i++) {
            byte[] record = getRecord(box, i);
            // Link state is followed among the siblings of this box only. Content between 14 and
            // 15 is painted in the link colour unless it has a colour of its own.
            if (record[0] == 14) {
                link = true;
            } else if (record[0] == 15) {
                link = false;
            }
            int x = ox + box.xPositions[i];
            int y = oy + box.yPositions[i];
            int w = box.widths[i];
            int h = box.heights[i];
            // Zero-size items are tested as 1 px, so that items placed on the clip's edge are
            // still painted.
            if (!HitTest.intersects(x, y, Math.max(w, 1), Math.max(h, 1), clip[0], clip[1], clip[2], clip[3])) {
                continue;
            }
            int style = LayoutBox.getStyleIndex(record);
            int own = style < 0 ? -1 : styles.readProperty(style, 0);
            // Colour order: the record's own style colour, then the link colour inside a link,
            // then the inherited colour.
            int c = own != -1 ? own : link ? LINK_COLOR : color;
            if (box.items[i] instanceof LayoutBox) {
                paintDecoration(g, style, x, y, w, h, zoom);
                // A collapsed section paints its background and border but not its content.
                if (record[0] != 25 || (LayoutBox.getAttrValue(record, SECTION_ATTRS, 1) & 1) == 0) {
                    paintBox(g, (LayoutBox) box.items[i], x, y, clip, zoom, c, finder);
                }
            } else if (isText(record[0])) {
                paintText(g, box, i, record, ox, oy, clip, zoom, c, link, finder);
            } else if (zoom) {
                paintZoomed(g, box, i, record, x, y, w, h);
            } else {
                paintItem(g, box, i, record, x, y, w, h, c);
            }
        }
    }

    /** Background and border of a styled box. */
    private void paintDecoration(Painter g, int style, int x, int y, int w, int h, boolean zoom) {
        if (style < 0) {
            return;
        }
        if (zoom) {
            int sx = screenX(x);
            int sy = screenY(y);
            w = scaledLength(w);
            h = scaledLength(h);
            x = sx;
            y = sy;
        }
        int background = styles.readProperty(style, 4);
        if (background != -1) {
            g.setColor(background);
            g.fillRect(x, y, w, h);
        }
        // Sides are 0 top, 1 right, 2 bottom and 3 left. Thickness is property 30 + side, and
        // colour is property 26 + side, with the frame colour when unset.
        for (int side = 0; side < 4; side++) {
            int thick = px(style, 30 + side, 0);
            if (thick > 0) {
                int color = styles.readProperty(style, 26 + side);
                g.setColor(color == -1 ? FRAME_COLOR : color);
                switch (side) {
                    case 0:
                        g.fillRect(x, y, w, thick);
                        break;
                    case 1:
                        g.fillRect(x + w - thick, y, thick, h);
                        break;
                    case 2:
                        g.fillRect(x, y + h - thick, w, thick);
                        break;
                    default:
                        g.fillRect(x, y, thick, h);
                        break;
                }
            }
        }
    }

    private void paintText(Painter g, LayoutBox box, int i, byte[] record, int ox, int oy, int[] clip, boolean zoom,
            int color, boolean link, PageFinder finder) {
        Object[] lines = (Object[]) box.lines[i];
        if (lines == null) {
            return;
        }
        short[] xs = (short[]) lines[0];
        int[] ys = (int[]) lines[1];
        int[] hs = (int[]) lines[2];
        int[] ws = (int[]) lines[3];
        if (zoom) {
            // The overview draws text as grey bars (links in the link colour) half a line high
            // instead of glyphs.
            g.setColor(link ? LINK_COLOR : 0x909090);
            for (int k = 0; k < xs.length; k++) {
                g.fillRect(screenX(ox + xs[k]), screenY(oy + ys[k]), Math.max(1, scaledLength(ws[k])),
                        Math.max(1, scaledLength(hs[k]) >> 1));
            }
            return;
        }
        int style = LayoutBox.getStyleIndex(record);
        int fontId = LayoutBox.getFont(this, style);
        int indent = px(style, 41, 0);
        String text = LayoutBox.getText(record, this);
        short[] ends = LayoutBox.getLineBreaks(this, record);
        SelectionManager selection = SelectionManager.getInstance();
        // The highlight range is taken only for records the selection holds.
        int[] range = selection.containsRecord(record) ? selection.getHighlightRange(record) : null;
        if (finder != null) {
            g.translate(ox, oy);
            finder.paintMatches(box, i, g);
            g.translate(-ox, -oy);
        }
        boolean underline = link || style >= 0 && styles.readProperty(style, 13) == 1;
        g.setFont(fontId);
        // Drawing stops at whichever is shorter, the laid out lines or the stored line ends.
        for (int k = 0; k < xs.length && k < ends.length; k++) {
            int x = ox + xs[k] + indent;
            int y = oy + ys[k];
            if (!HitTest.intersects(x - indent, y, Math.max(ws[k], 1), hs[k], clip[0], clip[1], clip[2], clip[3])) {
                continue;
            }
            int start = k == 0 ? 0 : ends[k - 1];
            String line = lineText(text, start, ends[k]);
            // Only the part of the selection range that overlaps this line is highlighted.
            if (range != null && range[0] < ends[k] && range[1] > start) {
                int from = Math.max(range[0], start);
                int to = Math.min(range[1], start + line.length());
                g.setColor(0x99CCFF);
                g.fillRect(x + ByteUtil.stringWidth(fontId, text.substring(start, from)), y,
                        ByteUtil.stringWidth(fontId, text.substring(from, Math.max(from, to))), hs[k]);
            }
            g.setColor(color);
            // The line is drawn half the line spacing down. Example: a spacing of 2 moves it 1 px.
            g.drawString(line, x, y + (lineSpacing >> 1));
            if (underline) {
                // The underline runs along the bottom row of the line.
                int base = y + hs[k] - 1;
                g.drawLine(x, base, x + ByteUtil.stringWidth(fontId, line) - 1, base);
            }
        }
    }

    /** Images, form controls and client ops. */
    private void paintItem(Painter g, LayoutBox box, int i, byte[] record, int x, int y, int w, int h, int color) {
        int fontId = LayoutBox.getFont(record, this);
        boolean off = Flags.isSet(LayoutBox.getField(record, 22), 1);
        switch (record[0]) {
            case 3: {
                int index = LayoutBox.getAttrValue(record, IMAGE_ATTRS, 0);
                String key = StringDecoder.decode((byte[]) records.elementAt(index));
                // Keys starting with "ext:li:" are asked for with 1 instead of 0.
                Image image = ImageLoader.getImage(this, box, i, key != null && key.startsWith("ext:li:") ? 1 : 0,
                        index, BrowserScreen.getImageSize(this, record, index, w, h));
                if (image != null) {
                    // shaded in night mode as the browser's icons are
                    g.drawImageMasked(image, BrowserScreen.getInstance().getBannerImage(), x, y, 20, true);
                } else {
                    g.setColor(0xE8E8E8);
                    g.fillRect(x, y, w, h);
                    g.setColor(FRAME_COLOR);
                    g.drawRect(x, y, w - 1, h - 1);
                    String alt = LayoutBox.getAttrText(record, IMAGE_ATTRS, 1);
                    if (alt != null) {
                        g.setFont(font);
                        g.setColor(color);
                        g.drawText(alt, x + 2, y, w - 4, h, 1, 2, true);
                    }
                }
                break;
            }
            case 4:
            case 5: {
                int size = Math.min(h, w) - 4;
                int top = y + (h - size >> 1);
                // A checkbox or radio is checked exactly when its value is "1", as addCheckbox
                // stores it.
                boolean checked = new String(BrowserController.charsOf(fields, record)).equals("1");
                g.setColor(off ? 0xD0D0D0 : 0xFFFFFF);
                if (record[0] == 4) {
                    g.fillRect(x + 1, top, size, size);
                    g.setColor(FRAME_COLOR);
                    g.drawRect(x + 1, top, size - 1, size - 1);
                    if (checked) {
                        g.setColor(TEXT_COLOR);
                        g.drawLine(x + 3, top + size / 2, x + size / 2, top + size - 3);
                        g.drawLine(x + size / 2, top + size - 3, x + size - 2, top + 2);
                    }
                } else {
                    g.setColor(FRAME_COLOR);
                    g.fillOval(x + 1, top, size, size);
                    g.setColor(off ? 0xD0D0D0 : 0xFFFFFF);
                    g.fillOval(x + 2, top + 1, size - 2, size - 2);
                    if (checked) {
                        g.setColor(TEXT_COLOR);
                        g.fillOval(x + size / 3 + 1, top + size / 3, size / 3 + 1, size / 3 + 1);
                    }
                }
                Image icon = checkIcon(record);
                if (icon != null) {
                    g.drawImage(icon, x + size + 5, y + (h - icon.getHeight() >> 1), 20);
                }
                break;
            }
            case 6:
                g.setColor(0xE0E0E0);
                g.fillRect(x, y, w, h);
                g.setColor(FRAME_COLOR);
                g.drawRect(x, y, w - 1, h - 1);
                g.setFont(fontId);
                g.setColor(off ? 0x909090 : TEXT_COLOR);
                g.drawText(valueText(record), x + 2, y, w - 4, h, 2, 2, true);
                break;
            case 7:
            case 9: {
                g.setColor(off ? 0xE8E8E8 : 0xFFFFFF);
                g.fillRect(x, y, w, h);
                g.setColor(FRAME_COLOR);
                g.drawRect(x, y, w - 1, h - 1);
                String value = valueText(record);
                // Kind 3 (password) shows one star per character of the value.
                if (record[0] == 7 && LayoutBox.getAttrValue(record, INPUT_ATTRS, 2) == 3) {
                    StringBuffer stars = new StringBuffer();
                    for (int k = value.length(); k > 0; k--) {
                        stars.append('*');
                    }
                    value = stars.toString();
                }
                // A select keeps one font height at its right for the arrow and clips its value
                // before it.
                int arrow = record[0] == 9 ? ByteUtil.fontHeight(fontId) : 0;
                g.saveClip();
                g.clipRect(x + 2, y + 1, w - 4 - arrow, h - 2);
                g.setFont(fontId);
                g.setColor(off ? 0x909090 : TEXT_COLOR);
                g.drawString(value, x + 3, y + 3);
                g.restoreClip();
                if (arrow > 0) {
                    int ax = x + w - arrow;
                    int ay = y + (h >> 1) - 2;
                    // The select's arrow is a small triangle four rows high in the room kept for
                    // it.
                    for (int k = 0; k < 4; k++) {
                        g.drawLine(ax + k, ay + k, ax + 7 - k, ay + k);
                    }
                }
                break;
            }
            default:
                // Only ops of type 52 and up are drawn here; type 51 boxes draw nothing
                // themselves.
                if (record[0] >= 52) {
                    PageWindow.drawOp(g, record, new int[]{x, y, w, h}, this);
                }
                break;
        }
    }

    /** An item in the overview: images scaled down, everything else as its frame. */
    private void paintZoomed(Painter g, LayoutBox box, int i, byte[] record, int x, int y, int w, int h) {
        int sx = screenX(x);
        int sy = screenY(y);
        // Overview items are at least 1 px, so that small items stay visible.
        int sw = Math.max(1, scaledLength(w));
        int sh = Math.max(1, scaledLength(h));
        Image image = null;
        if (record[0] == 3) {
            image = ImageLoader.getImage(this, box, i, 0, LayoutBox.getAttrValue(record, IMAGE_ATTRS, 0), new int[]{sw, sh});
        }
        if (image != null) {
            g.drawImage(image, sx, sy, 20);
        } else if (w > 0 && h > 0) {
            g.setColor(FRAME_COLOR);
            g.drawRect(sx, sy, sw, sh);
        }
    }

    /** Paints what lies over the page: the frame of the focused element. */
    public final void paintOverlay(Painter g) {
        if (isZoomMode() || !isFocusable(selectedNode, focusIndex)) {
            return;
        }
        Vector refs = getRefsAt(selectedNode, focusIndex);
        g.setColor(FOCUS_COLOR);
        for (int k = 0; k < refs.size(); k++) {
            int[] rect = (int[]) ((Object[]) refs.elementAt(k))[1];
            // Two frames, one and two pixels outside the element, so the focus stays visible over
            // its own border.
            g.drawRect(rect[0] - 1, rect[1] - 1, rect[2] + 1, rect[3] + 1);
            g.drawRect(rect[0] - 2, rect[1] - 2, rect[2] + 3, rect[3] + 3);
        }
    }

    /** Repaints the page from its content; with true its decoded images are dropped too. */
    public final void invalidateCache(boolean images) {
        version++;
        if (images) {
            releaseImages();
        }
    }

    // ----------------------------------------------------------------
    //  Scrolling and focus (the page's BrowserController does the work)
    // ----------------------------------------------------------------

    public final boolean scrollBy(int dx, int dy) {
        ensureLayout();
        return form.scrollRelative(dx, dy);
    }

    public final boolean scrollTo(int x, int y) {
        ensureLayout();
        return form.scrollPixels(x, y);
    }

    /** Scrolls by whole screens. */
    public final boolean moveFocus(int dx, int dy) {
        ensureLayout();
        return form.focusAt(dx, dy);
    }

    /** Moves the focus to the next focusable element up or down. */
    public final int moveFocusLine(int dir, int mode, int[] state) {
        ensureLayout();
        return form.navigate(dir, mode, state);
    }

    /** Moves the pointer cursor. */
    public final int moveCursor(int key, int mode, int[] state) {
        ensureLayout();
        return form.moveFocus(key, mode, state);
    }

    /** Activates the focused element. */
    public final int activateFocus() {
        ensureLayout();
        return form.activate();
    }

    /** Scrolls the overview frame. */
    public final int panZoom(int mode, int kind, int dx, int dy, int[] state) {
        return form.handleScroll(mode, kind, dx, dy, state);
    }

    public final boolean zoomStep(int dir) {
        return form.pageScroll(dir);
    }

    /**
     * After a page-wise scroll (or, when blocked, instead of one) keeps the focus on the screen: the first (down) or
     * last (up) focusable element in view, or, when the page could not move, the last (down) or first (up) of all.
     */
    public final int scrollPage(boolean blocked, int dir) {
        ensureLayout();
        // A focus that is still in view after a scroll that moved stays where it is.
        if (!blocked && isFocusable(selectedNode, focusIndex)
                && fitsViewport(selectedNode, focusIndex, targetScrollX, targetScrollY, viewWidth, viewHeight, 0)) {
            return 0;
        }
        // When the page could not move, the whole page is searched; else only the new view.
        int[] view = blocked ? new int[]{0, 0, contentWidth, contentHeight}
                : new int[]{targetScrollX, targetScrollY, viewWidth, viewHeight};
        // The focus takes the first match going down and the last going up; when blocked it takes
        // the last going down and the first going up.
        boolean last = blocked == dir > 0;
        LayoutBox[] box = {root};
        int[] index = {-1};
        LayoutBox found = null;
        int foundIndex = -1;
        // findFrom continues from box and index on each call. The loop stops at the first match,
        // or runs to the last one when last is set.
        while (form.findFrom(root, FOCUS_MASK, view, box, index, 1) != null) {
            found = box[0];
            foundIndex = index[0];
            if (!last) {
                break;
            }
        }
        // Returns 0 when there is nothing to focus or the focus would not change.
        if (found == null || found == selectedNode && foundIndex == focusIndex) {
            return 0;
        }
        selectedNode = found;
        focusIndex = foundIndex;
        // 32 tells the caller the focus moved.
        return 32;
    }

    public final boolean isFocusable(LayoutBox box, int i) {
        byte[] record = getRecord(box, i);
        return record != null && isFocusType(record[0]);
    }

    /** A link with an image in it. */
    public final boolean linkHasImage(LayoutBox box, int i) {
        return linkHas(box, i, true);
    }

    /** An element with text in it (a link's content, or a text). */
    public final boolean hasText(LayoutBox box, int i) {
        byte[] record = getRecord(box, i);
        return record != null && (isText(record[0]) || linkHas(box, i, false));
    }

    private static boolean linkHas(LayoutBox box, int i, boolean image) {
        byte[] record = getRecord(box, i);
        if (record == null || record[0] != 14) {
            return false;
        }
        for (int j = i + 1; j < box.count; j++) {
            byte[] part = getRecord(box, j);
            if (part[0] == 15) {
                break;
            }
            if (image ? isMediaType(part[0]) : isText(part[0])) {
                return true;
            }
        }
        return false;
    }

    /** The record of the focused element, or null. */
    public final byte[] getContent() {
        return getRecord(selectedNode, focusIndex);
    }

    /**
     * At the end of a tap: the element shown focused (the one the tap went down on) is activated as the fire key does
     * it; a focus that moved on the way (a drag that ends on another element) is only shown. Returns what to repaint.
     */
    public final int getFocusFlags() {
        // The focus counts as moved when the focused element is not the one recorded as
        // lastFocusBox and lastFocusIndex.
        return selectedNode != lastFocusBox || focusIndex != lastFocusIndex ? 32 : 2 | activateFocus();
    }

    public final boolean hasPointerPosition() {
        return pointerX >= 0 && pointerY >= 0;
    }

    /** In cursor mode (the input-mode setting) a pointer moves over the page instead of a focus between links. */
    public final boolean hasCursor() {
        return Config.layoutStyle == 1 && !Flags.isSet(flags, 8);
    }

    /** The focus may wrap to the other end of a page taller than its view. */
    public final boolean canScrollMore() {
        return contentHeight > viewHeight;
    }

    /** Keys scroll the overview frame. */
    public final boolean isNavigable() {
        return isZoomMode();
    }

    public final boolean isScrollbarHidden() {
        return !scrollable || contentHeight <= viewHeight;
    }

    /** The address of the focused link (14 href, 28 go), resolved against the page. */
    public final String getLinkHref() {
        byte[] item = getContent();
        if (item == null) {
            return null;
        }
        if (item[0] == 14) {
            return UrlUtil.resolve(baseUrl, LayoutBox.getAttrText(item, ANCHOR_ATTRS, 0));
        }
        if (item[0] == 28) {
            // A go-link's URL is read from the record at the offset its attribute holds, not
            // through a header slot.
            return UrlUtil.resolve(baseUrl, StringDecoder.decode(item, LayoutBox.getAttrValue(item, GOTO_ATTRS, 0)));
        }
        return null;
    }

    /** The target of the focused link, or null. */
    public final String getLinkTarget() {
        byte[] item = getContent();
        return item == null || item[0] != 14 ? null : LayoutBox.getAttrText(item, ANCHOR_ATTRS, 2);
    }

    /** The focused link leads to a page of the browser itself. */
    public final boolean isInternalLink() {
        String href = getLinkHref();
        return href != null && UrlUtil.isLocalUrl(href);
    }

    // ----------------------------------------------------------------
    //  Values from outside (text editor, choice list, file browser, camera)
    // ----------------------------------------------------------------

    /** Sets the value of the focused control. */
    public final void insertText(char[] text) {
        byte[] item = getContent();
        if (item != null && LayoutBox.getField(item, 24) >= 0) {
            form.setChars(LayoutBox.getField(item, 24), text);
            // The new value can change a control's shown text and size, so the layout is made
            // again.
            dirty = true;
            version++;
        }
    }

    /** Sets the chosen options (their indexes as chars) of the focused select. */
    public final void select(char[] chosen) {
        insertText(chosen);
    }

    /** The value of the focused control as UTF-8 (the chosen file of an upload field), or null. */
    public final byte[] getValueBytes() {
        byte[] item = getContent();
        if (item == null || LayoutBox.getField(item, 24) < 0) {
            return null;
        }
        return ByteUtil.toBytes(new String(BrowserController.charsOf(fields, item)));
    }

    /** The file types the focused upload field takes ("jpg,png"), or null for any. */
    public final String getAccept() {
        byte[] item = getContent();
        return item == null || item[0] != 6 ? null : LayoutBox.getAttrText(item, BUTTON_ATTRS, 2);
    }

    /** The largest file the focused upload field takes: its own limit, else the upload setting's; -1 for any. */
    public final int getMaxSize() {
        byte[] item = getContent();
        int own = item == null || item[0] != 6 ? -1 : LayoutBox.getAttrValue(item, BUTTON_ATTRS, 3);
        // The upload setting picks an entry of UPLOAD_LIMITS, and -1 means no limit. Example:
        // setting 1 allows 51200 bytes.
        int setting = Config.uploadLimit >= 0 && Config.uploadLimit < UPLOAD_LIMITS.length ? UPLOAD_LIMITS[Config.uploadLimit] : -1;
        // The field's own limit wins only when it is positive and smaller. Example: own 20000 with
        // setting 51200 gives 20000; own 0 gives 51200.
        return own > 0 && (setting < 0 || own < setting) ? own : setting;
    }

    /** Finds the text in the page and brings its first place into view; false when it is not there. */
    public final boolean findText(String text) {
        if (HtmlLexer.isEmpty(text)) {
            return false;
        }
        LayoutBox[] box = {root};
        int[] index = {-1};
        byte[] item;
        ensureLayout();
        // Only the first match counts; the view is scrolled to the start of its element.
        while ((item = form.findFrom(root, 4294967297L, null, box, index, 1)) != null) {
            if (HtmlLexer.indexOfIgnoreCase(LayoutBox.getText(item, this), text, 0) >= 0) {
                int[] at = getElementPosition(box[0], index[0]);
                scrollTo(at[0], at[1]);
                version++;
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------
    //  Overview zoom
    // ----------------------------------------------------------------

    /** Shown as an overview (also while it zooms back in). */
    public final boolean isZoomMode() {
        return zoomed || zoomState == 1;
    }

    /** The page is wider than its view, so an overview shows more of it. */
    public final boolean canZoom() {
        return viewWidth > 0 && contentWidth > viewWidth;
    }

    /** The soft key toggles the overview on this page. */
    public final boolean isZoomToggle() {
        return canZoom() && !hasTabBar() && !Flags.isSet(flags, 8);
    }

    /** Image pages can be asked for again at a larger size. */
    public final boolean isScalable() {
        return type == 3;
    }

    /** Goes into the overview (the view's width shows the whole page width) or back, animated by PageWindow. */
    public final void toggleZoom() {
        // Ratio is the view width over the content width in 256ths, from 1 to 255. Example: view
        // 240 and content 960 give 64, a quarter.
        int ratio = Math.max(1, Math.min(255, 256 * viewWidth / Math.max(1, contentWidth)));
        if (zoomed) {
            zoomed = false;
            // Going back keeps the overview shown (isZoomMode) through zoomState 1 while
            // PageWindow animates.
            zoomState = 1;
            zoomLevel = ratio;
            zoomBaseY = zoomY;
            targetZoomY = zoomY;
        } else if (canZoom()) {
            zoomed = true;
            zoomState = 2;
            zoomLevel = ratio;
            // Span is how many page rows the overview shows. Example: a 320 px view at ratio 64
            // shows 1280 rows.
            int span = viewHeight * 256 / ratio;
            // The overview is centred on the current view, then clamped to the page; a page
            // shorter than the span starts at 0.
            zoomBaseY = Math.max(0, Math.min(scrollY + (viewHeight - span >> 1), contentHeight - span));
            // With animations the zoom starts from the current scroll and moves to zoomBaseY;
            // without them it starts there.
            targetZoomY = Config.animations ? scrollY : zoomBaseY;
            zoomX = Config.animations ? scrollX : 0;
        }
        version++;
    }

    private int zoomRatio() {
        return Math.max(1, zoomLevel);
    }

    /** Page length shown in a screen length of the overview. */
    public final int zoomScale(int length) {
        // This undoes scaledLength. Example: at ratio 64, 25 screen px show 100 page px.
        return length * 256 / zoomRatio();
    }

    /** Screen length of a page length in the overview. */
    public final int scaledLength(int length) {
        // A ratio of 256 would be 1:1; zoomLevel is never below 1 here, so zoomScale never divides
        // by 0.
        return length * zoomRatio() >> 8;
    }

    /** Where page x is drawn in the overview. */
    public final int screenX(int x) {
        // zoomX and zoomY are the page points that stay in place on the screen.
        return zoomX + scaledLength(x - zoomX);
    }

    /** Where page y is drawn in the overview. */
    public final int screenY(int y) {
        return zoomY + scaledLength(y - zoomY);
    }

    /** The page x under screen x of the overview. */
    public final int toContentX(int x) {
        return zoomX + zoomScale(x);
    }

    /** The page y under screen y of the overview. */
    public final int toContentY(int y) {
        return zoomY + zoomScale(y);
    }

    // ----------------------------------------------------------------
    //  Scale (images and lengths enlarged by the page's scale, 256 = 1)
    // ----------------------------------------------------------------

    public final boolean isRelative() {
        return scale != 256;
    }

    public final int scaleValue(int value) {
        // 256 is 1. Example: scale 384 makes 100 into 150.
        return value * scale >> 8;
    }

    /** Images keep their own size (an image page), they are not fitted into the page width. */
    public final boolean hasIntrinsicSize() {
        return type == 3;
    }

    // ----------------------------------------------------------------
    //  Memory and lifecycle
    // ----------------------------------------------------------------

    /** Drops the page's decoded images; true when it has images. */
    public final boolean releaseImages() {
        Refresher.purge(1, this);
        return imageData.size() > 0;
    }

    /** Drops the content of a page that can be loaded again (stateFlags bit 2 then asks for that); true if dropped. */
    public final boolean releaseCache() {
        // Only a page with something to load again from drops its content; content itself stays,
        // so the page can be loaded again.
        if (content == null) {
            return false;
        }
        releaseImages();
        beginLayout();
        return true;
    }

    /** Frees the page; the index of its focus stays (PageWindow.submitChoice reads the chosen row after closing). */
    public final void close() {
        // beginLayout clears the focus, so its index is kept across it.
        int focus = focusIndex;
        releaseImages();
        beginLayout();
        focusIndex = focus;
        photos = null;
        controller = null;
    }

    // ----------------------------------------------------------------
    //  Saved pages (.uhtml)
    // ----------------------------------------------------------------

    private static final int UHTML = 0x55485431;

    /**
     * Writes the page: identity, its records (the tree, the form lines, the values), texts, images and styles.
     * Client ops are not kept. load reads it back.
     */
    public final void save(DataOutputStream out) throws IOException {
        // The stream starts with UHTML; load refuses any stream that does not.
        out.writeInt(UHTML);
        writeText(out, url);
        writeText(out, title);
        writeText(out, baseUrl);
        writeText(out, encoding);
        out.writeInt(type);
        out.writeInt(mode);
        out.writeInt(options);
        out.writeInt(backgroundColor);
        out.writeInt(scale);
        // The records are the tree's first, then the form-line records not in the tree (form
        // records, options, hidden fields). Each array is written once and referred to by index
        // after that.
        Vector all = new Vector();
        collect(root, all);
        for (int i = 0; i < lines.size(); i++) {
            Vector line = (Vector) lines.elementAt(i);
            for (int j = 0; j < line.size(); j++) {
                if (line.elementAt(j) != null && !all.contains(line.elementAt(j))) {
                    all.addElement(line.elementAt(j));
                }
            }
        }
        writeList(out, all);
        // The root record is referred to by its index, so load can put it back on the new root.
        out.writeInt(all.indexOf(root.record));
        writeTree(out, root, all);
        out.writeInt(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            Vector line = (Vector) lines.elementAt(i);
            out.writeInt(line.size());
            for (int j = 0; j < line.size(); j++) {
                // Form lines are written as indexes into the record list, -1 for the null of the
                // default form.
                out.writeInt(line.elementAt(j) == null ? -1 : all.indexOf(line.elementAt(j)));
            }
        }
        out.writeInt(fields.size());
        for (int i = 0; i < fields.size(); i++) {
            char[][] value = (char[][]) fields.elementAt(i);
            // writeUTF throws for strings longer than 65535 encoded bytes.
            out.writeUTF(new String(value[0]));
            out.writeBoolean(value[1] != null);
            if (value[1] != null) {
                out.writeUTF(new String(value[1]));
            }
        }
        out.writeInt(textIndex.count);
        for (int i = 0; i < textIndex.count; i++) {
            out.writeUTF(textIndex.get(i));
        }
        // Only the number of line-break entries is saved; layout makes the ends again.
        out.writeInt(lineBreaks.size());
        writeList(out, records);
        writeList(out, imageData);
        styles.save(out);
    }

    /** Reads a page written by save. */
    public final void load(DataInputStream in) throws IOException {
        if (in.readInt() != UHTML) {
            throw new IOException();
        }
        url = readText(in);
        title = readText(in);
        baseUrl = readText(in);
        encoding = readText(in);
        type = in.readInt();
        mode = in.readInt();
        options = in.readInt();
        backgroundColor = in.readInt();
        scale = in.readInt();
        // clearContent comes first so that fields, texts and line breaks are read into empty
        // tables.
        clearContent();
        Vector all = readList(in);
        int rootRecord = in.readInt();
        if (rootRecord >= 0) {
            root.record = (byte[]) all.elementAt(rootRecord);
        }
        readTree(in, root, all);
        // The saved lines, the default form's included, replace the one clearContent made.
        lines.removeAllElements();
        for (int i = in.readInt(); i > 0; i--) {
            Vector line = new Vector();
            for (int j = in.readInt(); j > 0; j--) {
                int k = in.readInt();
                line.addElement(k < 0 ? null : all.elementAt(k));
            }
            lines.addElement(line);
        }
        for (int i = in.readInt(); i > 0; i--) {
            char[] original = in.readUTF().toCharArray();
            fields.addElement(new char[][]{original, in.readBoolean() ? in.readUTF().toCharArray() : null});
        }
        for (int i = in.readInt(); i > 0; i--) {
            textIndex.add(in.readUTF());
        }
        for (int i = in.readInt(); i > 0; i--) {
            // Empty line ends keep the text items' indexes valid until layout fills them.
            lineBreaks.addElement(new short[0]);
        }
        records = readList(in);
        imageData = readList(in);
        styles.load(in);
        // Closes the root, which readTree filled without opening it through the builder.
        lastBox.close();
        markReady();
        version++;
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /** Lists the records of the tree, client ops left out. */
    private static void collect(LayoutBox box, Vector all) {
        if (box.record != null) {
            all.addElement(box.record);
        }
        for (int i = 0; i < box.count; i++) {
            if (box.items[i] instanceof LayoutBox) {
                // Op boxes are left out with everything inside them.
                if (((LayoutBox) box.items[i]).record[0] < 51) {
                    collect((LayoutBox) box.items[i], all);
                }
            } else if (((byte[]) box.items[i])[0] < 51) {
                all.addElement(box.items[i]);
            }
        }
    }

    private static void writeTree(DataOutputStream out, LayoutBox box, Vector all) throws IOException {
        // The count of kept children goes first so that readTree knows how many follow.
        int kept = 0;
        for (int i = 0; i < box.count; i++) {
            if (getRecord(box, i)[0] < 51) {
                kept++;
            }
        }
        out.writeInt(kept);
        for (int i = 0; i < box.count; i++) {
            byte[] record = getRecord(box, i);
            if (record[0] < 51) {
                boolean isBox = box.items[i] instanceof LayoutBox;
                out.writeBoolean(isBox);
                out.writeInt(all.indexOf(record));
                if (isBox) {
                    writeTree(out, (LayoutBox) box.items[i], all);
                }
            }
        }
    }

    private static void readTree(DataInputStream in, LayoutBox box, Vector all) throws IOException {
        for (int i = in.readInt(); i > 0; i--) {
            boolean isBox = in.readBoolean();
            byte[] record = (byte[]) all.elementAt(in.readInt());
            if (isBox) {
                LayoutBox child = new LayoutBox(record);
                box.add(child);
                readTree(in, child, all);
            } else {
                if (record[0] == 4 || record[0] == 5) {
                    // Icons point into objects, which is not saved, so checkboxes and radios lose
                    // their icon index.
                    LayoutBox.writeShort(record, 9, -1);
                }
                box.add(record);
            }
        }
    }
}
