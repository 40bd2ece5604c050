package unnamed;

import java.util.Vector;

public final class PageFinder {
    private ContentHolder holder;
    private int previousMode;
    private static int emptyMode;
    private static int normalStyle;
    private static int highlightStyle;
    private static int counterStyle;
    private int selected;
    private int count;
    private Object[] matches;
    private int delta;
    private String query;
    private Page host;
    private boolean stopped;

    static {
        PageFinder.emptyMode = 413;
        PageFinder.normalStyle = Config.palette[414];
        PageFinder.highlightStyle = Config.palette[415];
        PageFinder.counterStyle = Config.palette[416];
    }

    private PageFinder(final Page page) {
        super();
        this.previousMode = -1;
        this.selected = 0;
        this.host = page;
    }

    public PageFinder(final Page page, final ContentHolder holder) {
        this(page);
        this.holder = holder;
        if (this.host.displayMode != 4) {
            this.delta = this.holder.insets[3];
            final Page host = this.host;
            host.top += this.delta;
            final Page host2 = this.host;
            host2.viewHeight -= this.delta;
        }
        this.refresh();
    }

    public final void search(final String query) {
        if (this.previousMode == -1) {
            this.previousMode = this.holder.mode;
        }
        this.selected = 0;
        if (!HtmlLexer.equalsIgnoreCase(query, this.query)) {
            this.query = query;
            this.stopped = false;
            this.count = 0;
            if (this.matches == null) {
                this.matches = new Object[16];
            }
            if (!HtmlLexer.isEmpty(query)) {
                int line = 0;
                final LayoutBox[] box = new LayoutBox[1];
                final int[] index = new int[1];
                boolean started = false;
                int lastPosition = 0;
                while (!this.stopped) {
                    // find the next text line containing the query
                    final TextIndex text = this.host.getTextIndex();
                    int found = -1;
                    if (!HtmlLexer.isEmpty(query)) {
                        final short total = text.count;
                        for (int i = line; i < total; ++i) {
                            final String s = text.get(i);
                            if (s != null && HtmlLexer.indexOfIgnoreCase(s, query, 0) >= 0) {
                                found = i;
                                break;
                            }
                        }
                    }
                    line = found;
                    if (found == -1) {
                        this.updateHighlight(-1);
                        break;
                    }
                    if (!started) {
                        box[0] = this.host.root;
                        index[0] = -1;
                    }
                    // walk the layout until the item belonging to that line is reached
                    byte[] item;
                    while ((item = this.host.form.findFrom(this.host.root, 4294967297L, null, box, index, 1)) != null) {
                        final int itemLine = LayoutBox.getAttrValue(item, Page.fieldLayout, 0);
                        if (itemLine == line) {
                            started = true;
                            final Vector rects = this.findMatches(box[0], index[0]);
                            if (rects == null) {
                                continue;
                            }
                            final int[] origin = Page.offsetBetween(this.host.root, box[0]);
                            for (int i = 0; i < rects.size(); ++i) {
                                final int[] rect = (int[])rects.elementAt(i);
                                if (this.matches.length <= this.count) {
                                    final Object[] grown = new Object[this.matches.length << 1];
                                    System.arraycopy(this.matches, 0, grown, 0, this.matches.length);
                                    this.matches = grown;
                                }
                                final int position = origin[1] + rect[1];
                                if (i == 0) {
                                    // the first match of a box also keeps the box and its slot
                                    this.matches[this.count] = new Object[] { box[0], new int[] { index[0], position } };
                                }
                                else {
                                    this.matches[this.count] = new int[] { position };
                                }
                                if (this.count > 0 && Math.abs(position - lastPosition) >= this.host.pageStep) {
                                    this.updateHighlight(lastPosition);
                                    lastPosition = position;
                                }
                                ++this.count;
                            }
                        }
                        else {
                            if (itemLine <= line) {
                                continue;
                            }
                            index[0] = Math.max(0, index[0] - 1);
                        }
                        break;
                    }
                    if (item == null) {
                        break;
                    }
                    ++line;
                }
            }
            this.updateHighlight(-1);
        }
    }

    private void moveSelection(final byte step) {
        if (this.count > 1) {
            this.selected += step;
            if (this.selected < 0) {
                this.selected = this.count - 1;
            }
            if (this.selected > this.count - 1) {
                this.selected = 0;
            }
            this.scrollTo(this.getPosition(this.selected));
        }
    }

    private void scrollTo(final int position) {
        if (position - this.host.scrollY >= this.host.viewHeight >> 1 || position - 40 < this.host.scrollY) {
            this.host.scrollBy(0, position - this.host.scrollY - 40);
        }
        this.refresh();
    }

    public final void refresh() {
        this.holder.invalidate();
        final Page host = this.host;
        ++host.version;
        BrowserScreen.getInstance().postEvent(2);
    }

    private void updateHighlight(final int position) {
        if (this.count > 0) {
            if (ContentHolder.statusText == null) {
                ContentHolder.statusText = Strings.get(567);
                this.notifyChange();
            }
            this.holder.mode = this.previousMode;
            final int current = this.getPosition(this.selected);
            if (this.selected == 0 & !(Math.abs(position - this.host.scrollY) > this.host.viewHeight && Math.abs(current - this.host.scrollY) < this.host.viewHeight) | position == -1) {
                this.scrollTo(current);
            }
            else {
                this.holder.invalidate();
            }
        }
        else {
            if (ContentHolder.statusText != null) {
                ContentHolder.statusText = null;
                this.notifyChange();
            }
            if (HtmlLexer.isNotEmpty(this.query)) {
                this.holder.mode = PageFinder.emptyMode;
            }
            else {
                this.holder.mode = this.previousMode;
            }
            this.refresh();
        }
    }

    private void notifyChange() {
        final Page host = this.host;
        ++host.version;
        BrowserScreen.getInstance().postEvent(8);
    }

    public final void handleKey(final int key) {
        switch (key) {
            case 2: {
                this.holder.close();
                return;
            }
            case 6: {
                this.holder.showOptions();
                return;
            }
            case 4: {
                this.holder.submit(this.holder.text.toString(), (byte)2);
                return;
            }
            case 7: {
                this.moveSelection((byte)(-1));
                return;
            }
            case 1: {
                this.moveSelection((byte)1);
                return;
            }
            case 5: {
                this.holder.setText("");
                return;
            }
            default: {
                return;
            }
        }
    }

    public final void restoreLayout() {
        if (this.host.displayMode != 4) {
            this.host.top -= this.delta;
            this.host.viewHeight += this.delta;
        }
        ContentHolder.selectedIndex = -1;
    }

    public final void paintMatches(final LayoutBox layoutBox, final int slot, final Painter painter) {
        if (HtmlLexer.isEmpty(this.query)) {
            return;
        }
        final Vector match = this.findMatches(layoutBox, slot);
        if (match != null) {
            painter.save();
            final int size = match.size();
            painter.setColor(PageFinder.normalStyle);
            for (int i = 0; i < size; ++i) {
                final int[] rect = (int[])match.elementAt(i);
                int first = -1;
                if (layoutBox.items[slot] instanceof byte[] && Page.isText(((byte[])layoutBox.items[slot])[0])) {
                    for (int j = 0; j < this.count; ++j) {
                        if (this.matches[j] instanceof Object[]) {
                            final LayoutBox owner = (LayoutBox)((Object[])this.matches[j])[0];
                            final int[] entry = (int[])((Object[])this.matches[j])[1];
                            if (owner == layoutBox && slot == entry[0]) {
                                first = j;
                                break;
                            }
                        }
                    }
                }
                if (first + i == this.selected) {
                    painter.save();
                    painter.setColor(PageFinder.highlightStyle);
                    painter.fillRect(rect[0], rect[1], rect[2], rect[3]);
                    painter.restore();
                }
                else {
                    painter.setColor(PageFinder.normalStyle);
                    painter.fillRect(rect[0], rect[1], rect[2], rect[3]);
                }
            }
            painter.restore();
        }
    }

    public final int paintCounter(final int right, final int y, final int height, final Painter painter) {
        final String[] parts = { String.valueOf((this.count > 0) ? (this.selected + 1) : this.selected), "/", String.valueOf(this.count) };
        int total = 0;
        if (parts.length > 2) {
            painter.save();
            final int currentWidth = ByteUtil.stringWidth(0, parts[0]) + 6;
            final int slashWidth = ByteUtil.stringWidth(0, parts[1]) + 6;
            final int countWidth = ByteUtil.stringWidth(0, parts[2]) + 6;
            total = currentWidth + slashWidth + countWidth + 6;
            final int left = right - total;
            painter.setColor(PageFinder.highlightStyle);
            painter.drawString(parts[0], left, y, currentWidth, height, 2, 2);
            painter.setColor(PageFinder.counterStyle);
            painter.drawString(parts[1], left + currentWidth, y, slashWidth, height, 2, 2);
            painter.setColor(PageFinder.normalStyle);
            painter.drawString(parts[2], left + currentWidth + slashWidth, y, countWidth, height, 2, 2);
            painter.restore();
        }
        return total;
    }

    public final int getCount() {
        return this.count;
    }

    private int getPosition(final int index) {
        try {
            if (index < 0 || index >= this.count) {
                return -1;
            }
            if (this.matches[index] instanceof Object[]) {
                return ((int[])((Object[])this.matches[index])[1])[1];
            }
            return ((int[])this.matches[index])[0];
        }
        catch (Exception ex) {
            return -1;
        }
    }

    private Vector findMatches(final LayoutBox layoutBox, final int slot) {
        try {
            if (!(layoutBox.items[slot] instanceof byte[])) {
                return null;
            }
            final byte[] data = (byte[])layoutBox.items[slot];
            if (!Page.isText(data[0])) {
                return null;
            }
            final String text = LayoutBox.getText(data, this.host);
            if (HtmlLexer.indexOfIgnoreCase(text, this.query, 0) == -1) {
                return null;
            }
            final Vector<int[]> vector = new Vector<int[]>();
            final int style = LayoutBox.getFirstIndex(data);
            final int indent = LayoutBox.getStyleValue(41, style, this.host, 0);
            final int font = LayoutBox.getFont(this.host, style);
            if (data[0] == 0) {
                addMatches(text, this.query, layoutBox.xPositions[slot], layoutBox.yPositions[slot], layoutBox.heights[slot], indent, font, vector);
            }
            else {
                final short[] ends = (short[])this.host.lineBreaks.elementAt(LayoutBox.getAttrValue(data, Page.fieldLayout, 1));
                final short[] xs = layoutBox.getLineXs(slot, this.host);
                final int[] ys = layoutBox.getLineYs(slot, this.host);
                final int[] heights = layoutBox.getLineHeights(slot, this.host);
                for (int i = 0; i < ends.length; ++i) {
                    addMatches(text.substring((i == 0) ? 0 : ends[i - 1], ends[i]), this.query, xs[i], ys[i], heights[i], indent, font, vector);
                }
            }
            return vector;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static void addMatches(final String text, final String word, final int x, final int y, final int height, final int indent, final int font, final Vector vector) {
        int from = 0;
        do {
            final int[] rect = new int[4];
            from = HtmlLexer.indexOfIgnoreCase(text, word, from);
            if (from != -1) {
                rect[0] = x + ByteUtil.stringWidth(font, text.substring(0, from));
                if (indent > 0) {
                    rect[0] += indent;
                }
                rect[1] = y;
                rect[2] = ByteUtil.stringWidth(font, text.substring(from, from + word.length()));
                rect[3] = height;
                ++from;
                vector.addElement(rect);
            }
        } while (from != -1);
    }

    public final void stop() {
        this.stopped = true;
    }
}
