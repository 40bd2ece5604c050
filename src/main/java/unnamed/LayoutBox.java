package unnamed;

/**
 * A box of a page's layout tree: the record of its own element, its children (each a byte[] item record or a
 * child LayoutBox) and where each child lies, relative to this box. The static methods read the fields of item
 * records, whose byte layout is:
 * [0] type, [1..2] style index, [3..12] header slots 20..24 (two bytes each), [13..16] the width and height the
 * builder asked for (-1 none), then the attribute block laid out by one of the Page.*_ATTRS tables (field sizes in
 * bytes), then the strings the slots and attributes point at ([u16 length][UTF-8]).
 */
public final class LayoutBox {
    /** Size of the record header; the attribute block starts here. */
    public static final int HEADER = 17;

    public LayoutBox parent;
    public byte[] record;
    public Object[] items;
    public int count;
    public short[] xPositions;
    public int[] yPositions;
    public int[] widths;
    public int[] heights;
    /** Per wrapped text child: Object[]{short[] xs, int[] ys, int[] heights} of its lines. */
    Object[] lines;
    /** True while the builder still adds children to this box. */
    boolean open;
    /** False when the layout of this box must be made again. */
    boolean valid;

    public LayoutBox() {
        items = new Object[4];
        xPositions = new short[4];
        yPositions = new int[4];
        widths = new int[4];
        heights = new int[4];
        lines = new Object[4];
    }

    LayoutBox(byte[] record) {
        this();
        this.record = record;
        this.open = true;
    }

    /** Appends a child (a byte[] record or a LayoutBox) and returns its index. */
    final int add(Object child) {
        // All six parallel arrays grow together, because a child's index addresses each of them.
        // They double, so adding a fifth child grows every array from 4 to 8.
        if (count == items.length) {
            int size = count << 1;
            Object[] newItems = new Object[size];
            System.arraycopy(items, 0, newItems, 0, count);
            items = newItems;
            short[] xs = new short[size];
            System.arraycopy(xPositions, 0, xs, 0, count);
            xPositions = xs;
            int[] ys = new int[size];
            System.arraycopy(yPositions, 0, ys, 0, count);
            yPositions = ys;
            int[] ws = new int[size];
            System.arraycopy(widths, 0, ws, 0, count);
            widths = ws;
            int[] hs = new int[size];
            System.arraycopy(heights, 0, hs, 0, count);
            heights = hs;
            Object[] ls = new Object[size];
            System.arraycopy(lines, 0, ls, 0, count);
            lines = ls;
        }
        // The parent link lets invalidate and getParentX/getParentY reach the boxes above this
        // one.
        if (child instanceof LayoutBox) {
            ((LayoutBox) child).parent = this;
        }
        items[count] = child;
        // A new child makes the layout of this box and of every box above it out of date.
        invalidate(count);
        // Returns the index the child got, then counts it.
        return count++;
    }

    /** Returns the index of the child, or -1. */
    public final int indexOf(Object child) {
        for (int i = 0; i < count; i++) {
            // Matches by identity, not by equals.
            if (items[i] == child) {
                return i;
            }
        }
        return -1;
    }

    /** Moves a child to the given position inside this box. */
    public final void setPosition(int index, int x, int y) {
        // x is kept as a short, so values outside -32768..32767 wrap.
        xPositions[index] = (short) x;
        yPositions[index] = y;
    }

    /** Marks the layout of this box and of the boxes holding it as out of date. */
    public final void invalidate(int index) {
        for (LayoutBox box = this; box != null; box = box.parent) {
            box.valid = false;
        }
    }

    /** True while the builder still adds to this box. */
    public final boolean isOpen() {
        return open;
    }

    /** Ends the adding to this box. */
    public final void close() {
        open = false;
    }

    /** x of the lines of a wrapped text child, relative to this box. */
    public final short[] getLineXs(int index, Page page) {
        return (short[]) lineGeometry(index, page)[0];
    }

    /** y of the lines of a wrapped text child, relative to this box. */
    public final int[] getLineYs(int index, Page page) {
        return (int[]) lineGeometry(index, page)[1];
    }

    /** Heights of the lines of a wrapped text child. */
    public final int[] getLineHeights(int index, Page page) {
        return (int[]) lineGeometry(index, page)[2];
    }

    private Object[] lineGeometry(int index, Page page) {
        // The layout is made first, so positions and line geometry are current.
        page.ensureLayout();
        Object[] geometry = (Object[]) lines[index];
        // A child without wrapped lines counts as a single line, at its own position and with its
        // own height.
        if (geometry == null) {
            geometry = new Object[]{new short[]{xPositions[index]}, new int[]{yPositions[index]},
                    new int[]{heights[index]}};
        }
        return geometry;
    }

    // ----------------------------------------------------------------
    //  Record fields
    // ----------------------------------------------------------------

    /** Reads header slot 20 (name), 21 (second name), 22 (flags), 23 or 24 (value index). */
    public static int getField(byte[] item, int slot) {
        // Slot 20 starts at byte 3 and each later slot 2 bytes on. For example, slot 22 starts at
        // 3 + 4 = 7.
        return readShort(item, 3 + (slot - 20 << 1));
    }

    /** Style index of a record, -1 when it has none. */
    public static int getStyleIndex(byte[] item) {
        // The value is sign-extended, so a stored 0xFFFF reads as -1, meaning no style.
        return readShort(item, 1);
    }

    /** Reads attribute i of a record laid out by the given field-size table. */
    public static int getAttrValue(byte[] item, byte[] layout, int i) {
        int off = attrOffset(layout, i);
        switch (layout[i]) {
            case 1:
                // One-byte fields are signed (-128..127) and two-byte fields are sign-extended.
                return item[off];
            case 2:
                return readShort(item, off);
            default:
                // Any size other than 1 or 2 is read as four bytes, big-endian.
                return (item[off] & 255) << 24 | (item[off + 1] & 255) << 16 | (item[off + 2] & 255) << 8 | item[off + 3] & 255;
        }
    }

    /** Writes attribute i of a record laid out by the given field-size table. */
    public static void setAttrValue(byte[] item, byte[] layout, int i, int value) {
        int off = attrOffset(layout, i);
        switch (layout[i]) {
            case 1:
                item[off] = (byte) value;
                break;
            case 2:
                writeShort(item, off, value);
                break;
            default:
                item[off] = (byte) (value >> 24);
                item[off + 1] = (byte) (value >> 16);
                item[off + 2] = (byte) (value >> 8);
                item[off + 3] = (byte) value;
        }
    }

    /** The string an attribute points at, or null. */
    public static String getAttrText(byte[] item, byte[] layout, int i) {
        int off = getAttrValue(item, layout, i);
        // An offset of 0 or less means no string. A positive offset counts from the start of the
        // record, where a u16 length comes before the UTF-8 bytes.
        if (off <= 0) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        // The mask keeps lengths above 32767 from turning negative.
        StringDecoder.decode(item, off + 2, readShort(item, off) & 0xFFFF, text);
        return text.toString();
    }

    /** Appends the string an attribute points at. */
    public static void appendAttrText(byte[] item, byte[] layout, int i, StringBuffer text) {
        int off = getAttrValue(item, layout, i);
        if (off > 0) {
            StringDecoder.decode(item, off + 2, readShort(item, off) & 0xFFFF, text);
        }
    }

    static int attrOffset(byte[] layout, int i) {
        // HEADER plus the sizes of the fields before i. For example, with layout {1, 2, 4} and i =
        // 2 the offset is 17 + 1 + 2 = 20.
        int off = HEADER;
        for (int j = 0; j < i; j++) {
            off += layout[j];
        }
        return off;
    }

    static int readShort(byte[] data, int off) {
        // Big-endian; the result is sign-extended to an int.
        return (short) ((data[off] & 255) << 8 | data[off + 1] & 255);
    }

    static void writeShort(byte[] data, int off, int value) {
        data[off] = (byte) (value >> 8);
        data[off + 1] = (byte) value;
    }

    // ----------------------------------------------------------------
    //  Text items
    // ----------------------------------------------------------------

    /** The text of a text record (type 0 or 32). */
    public static String getText(byte[] item, Page page) {
        // Attribute 0 is an index into the page's text index, not the text itself.
        return page.getTextIndex().get(getAttrValue(item, Page.TEXT_ATTRS, 0));
    }

    public static int getTextLength(byte[] item, Page page) {
        return getText(item, page).length();
    }

    /** End offsets of the wrapped lines of a type-32 text record. */
    public static short[] getLineBreaks(Page page, byte[] item) {
        // The layout is made first, so the break arrays exist; attribute 1 indexes
        // page.lineBreaks.
        page.ensureLayout();
        return (short[]) page.lineBreaks.elementAt(getAttrValue(item, Page.TEXT_ATTRS, 1));
    }

    /** Font of a record: its style's font, else the page's. */
    public static int getFont(byte[] item, Page page) {
        return getFont(page, getStyleIndex(item));
    }

    /** Font of a style index: the font level the style sets, else the page's font. */
    public static int getFont(Page page, int style) {
        // Style property 7 is the font level, and a negative level means it is unset.
        int level = style < 0 ? -1 : page.styles.readProperty(style, 7);
        if (level < 0) {
            return page.font;
        }
        // The low bit of the level is the first argument. Levels 0-1 give 8, levels 2-3 give 0,
        // and levels 4 and up give 16. For example, level 3 gives fontCode(1, 0).
        return ByteUtil.fontCode(level & 1, level < 2 ? 8 : level < 4 ? 0 : 16);
    }

    /** A length property of a style in pixels (41 padding-left, 42 width, 43 height, ...); 0 when unset. */
    public static int getStyleValue(int prop, int style, Page page, int parentSize) {
        // A negative style index means no style, so the value is 0 without reading the styles.
        if (style < 0) {
            return 0;
        }
        return page.styles.toPixels(style, prop, parentSize);
    }

    // ----------------------------------------------------------------
    //  Geometry
    // ----------------------------------------------------------------

    public static int getWidth(Page page, LayoutBox box, int index) {
        page.ensureLayout();
        return box.widths[index];
    }

    public static int getHeight(Page page, LayoutBox box, int index) {
        page.ensureLayout();
        return box.heights[index];
    }

    /** x of the box inside its parent. */
    public static int getParentX(LayoutBox box) {
        // The box must be among its parent's children; its index is searched for on each call.
        return box.parent == null ? 0 : box.parent.xPositions[box.parent.indexOf(box)];
    }

    /** y of the box inside its parent. */
    public static int getParentY(LayoutBox box) {
        return box.parent == null ? 0 : box.parent.yPositions[box.parent.indexOf(box)];
    }

    /** The "new" mark on an icon of the given size at (x, y): a dot at its top right in palette colour colorIndex. */
    public static void drawBadge(Painter g, int x, int y, int size, int colorIndex) {
        // The dot is a third of the icon size and at least 4 pixels. A size of 24 gives 8; a size
        // of 9 gives 4.
        int d = Math.max(4, size / 3);
        // A colour index outside the palette falls back to red.
        g.setColor(colorIndex >= 0 && colorIndex < Config.palette.length ? Config.palette[colorIndex] : 0xFF0000);
        // y - 1 puts the dot one pixel above the top of the icon.
        g.fillOval(x + size - d, y - 1, d, d);
    }
}
