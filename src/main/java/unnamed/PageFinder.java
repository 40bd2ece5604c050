/*
 * Finds case-insensitive matches of a query in a page's laid-out text, records each match's
 * vertical position, and lets the user step between matches with highlighting and scrolling.
 * search scans the page's text index for lines that contain the query, walks the layout to the
 * item for each such line, and gets match rectangles from findMatches. The first match of each
 * layout box also stores that box and its slot, so paintMatches can work out at paint time which
 * rectangle is the selected one. The constructor shrinks the page view by the bar height, and
 * restoreLayout gives it back.
 */
package unnamed;

import java.util.Vector;

public final class PageFinder {
    private ContentHolder holder;
    /**
     * -1 until the first search; after that, the holder's mode from before searching, restored
     * whenever matches exist or the query is empty.
     */
    private int previousMode;
    /**
     * Holder mode shown when the query is not empty but nothing matched.
     */
    private static int emptyMode;
    private static int matchColor;
    private static int selectedColor;
    private static int separatorColor;
    /**
     * Zero-based index into matches; paintCounter shows it plus one.
     */
    private int selected;
    /**
     * Number of filled slots in matches; the array can be longer.
     */
    private int count;
    /**
     * Each slot holds either Object[]{box, int[]{slot, y}} for the first match in a box or
     * int[]{y} for later ones. y is measured from the top of the page root. The array starts at 16
     * slots and doubles when full.
     */
    private Object[] matches;
    private int barHeight;
    private String query;
    private Page page;
    /**
     * Set by stop; the line loop in search checks it before each line, and a new query clears it.
     */
    private boolean stopped;

    static {
        // The colours are read once, when the class is initialised, so later palette changes do
        // not reach them.
        PageFinder.emptyMode = 413;
        PageFinder.matchColor = Config.palette[414];
        PageFinder.selectedColor = Config.palette[415];
        PageFinder.separatorColor = Config.palette[416];
    }

    private PageFinder(final Page page) {
        super();
        this.previousMode = -1;
        this.selected = 0;
        this.page = page;
    }

    /**
     * In display mode 4 the page keeps its geometry and barHeight stays 0, so restoreLayout then
     * changes nothing.
     */
    public PageFinder(final Page page, final ContentHolder holder) {
        this(page);
        this.holder = holder;
        if (this.page.displayMode != 4) {
            this.barHeight = this.holder.insets[3];
            this.page.top += this.barHeight;
            this.page.viewHeight -= this.barHeight;
        }
        this.refresh();
    }

    public final void search(final String query) {
        if (this.previousMode == -1) {
            this.previousMode = this.holder.mode;
        }
        this.selected = 0;
        // Repeating the same query, ignoring case, only resets the selection and does not rescan.
        // A new query reuses the matches array and resets count.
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
                // line is the next text line to scan from. box and index keep the layout walk's
                // position across lines, so each line continues the walk instead of restarting
                // from the root.
                while (!this.stopped) {
                    // find the next text line containing the query
                    final TextIndex texts = this.page.getTextIndex();
                    int found = -1;
                    if (!HtmlLexer.isEmpty(query)) {
                        final short total = texts.count;
                        for (int i = line; i < total; ++i) {
                            final String s = texts.get(i);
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
                    // The walk starts from the root only until the first matching item is reached.
                    if (!started) {
                        box[0] = this.page.root;
                        index[0] = -1;
                    }
                    // walk the layout until the item belonging to that line is reached
                    byte[] item;
                    while ((item = this.page.form.findFrom(this.page.root, 4294967297L, null, box, index, 1)) != null) {
                        final int itemLine = LayoutBox.getAttrValue(item, Page.TEXT_ATTRS, 0);
                        if (itemLine == line) {
                            started = true;
                            final Vector rects = this.findMatches(box[0], index[0]);
                            if (rects == null) {
                                continue;
                            }
                            final int[] origin = Page.offsetBetween(this.page.root, box[0]);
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
                                // Reports progress during the scan: once a match lies at least one
                                // page step from the last reported position, the earlier position
                                // is passed on. Example: pageStep 300 and matches at 50 and 400
                                // call updateHighlight(0) when 400 is added.
                                if (this.count > 0 && Math.abs(position - lastPosition) >= this.page.pageStep) {
                                    this.updateHighlight(lastPosition);
                                    lastPosition = position;
                                }
                                ++this.count;
                            }
                        }
                        else {
                            // Items from earlier lines are skipped. An item from a later line ends
                            // this line, and index steps back one so the next pass revisits that
                            // item.
                            if (itemLine <= line) {
                                continue;
                            }
                            index[0] = Math.max(0, index[0] - 1);
                        }
                        break;
                    }
                    // A null item means the layout walk is exhausted, so no later line can be
                    // reached.
                    if (item == null) {
                        break;
                    }
                    ++line;
                }
            }
            this.updateHighlight(-1);
        }
    }

    /**
     * Wraps at both ends; with one match or none, nothing moves. Example: count 3, selected 0 and
     * step -1 give 2.
     */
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
        // Example: viewHeight 400, scrollY 0 and position 250 scroll by 210, since 250 is in the
        // lower half. The target lands 40 pixels below the top, and the view is refreshed either
        // way.
        if (position - this.page.scrollY >= this.page.viewHeight >> 1 || position - 40 < this.page.scrollY) {
            this.page.scrollBy(0, position - this.page.scrollY - 40);
        }
        this.refresh();
    }

    public final void refresh() {
        this.holder.invalidate();
        ++this.page.version;
        BrowserScreen.getInstance().postEvent(2);
    }

    /**
     * With matches, the first call sets status text 567 and the holder mode is restored. Without
     * matches, the status text is cleared and the holder shows emptyMode for a non-empty query or
     * previousMode for an empty one.
     */
    private void updateHighlight(final int position) {
        if (this.count > 0) {
            if (ContentHolder.statusText == null) {
                ContentHolder.statusText = Strings.get(567);
                this.notifyChange();
            }
            this.holder.mode = this.previousMode;
            final int current = this.getPosition(this.selected);
            // & and | bind before the ternary and | after &, so this scrolls when position is -1,
            // as at the end of a scan. It also scrolls when the first match is selected, unless
            // the reported position is over a view height away while the current one is within a
            // view height. Otherwise it only repaints.
            if (this.selected == 0 & !(Math.abs(position - this.page.scrollY) > this.page.viewHeight && Math.abs(current - this.page.scrollY) < this.page.viewHeight) | position == -1) {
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

    /**
     * Event 8 follows status-text changes; refresh posts event 2.
     */
    private void notifyChange() {
        ++this.page.version;
        BrowserScreen.getInstance().postEvent(8);
    }

    /**
     * Keys 2, 6, 4 and 5 close, open options, submit the text with 2, and clear the text. Keys 7
     * and 1 step to the previous and next match; other keys are ignored.
     */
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

    /**
     * Gives back the bar height taken by the constructor, so it belongs once per finder. It also
     * resets ContentHolder.selectedIndex.
     */
    public final void restoreLayout() {
        if (this.page.displayMode != 4) {
            this.page.top -= this.barHeight;
            this.page.viewHeight += this.barHeight;
        }
        ContentHolder.selectedIndex = -1;
    }

    /**
     * Rectangles are recomputed for each paint. first is the index of the stored entry for this
     * box and slot, and match i of the box is number first+i. Example: entry 5 with three
     * rectangles gives numbers 5, 6 and 7; with selected 6 the second is drawn in selectedColor.
     */
    public final void paintMatches(final LayoutBox layoutBox, final int slot, final Painter painter) {
        if (HtmlLexer.isEmpty(this.query)) {
            return;
        }
        final Vector rects = this.findMatches(layoutBox, slot);
        if (rects != null) {
            painter.save();
            final int size = rects.size();
            painter.setColor(PageFinder.matchColor);
            for (int i = 0; i < size; ++i) {
                final int[] rect = (int[])rects.elementAt(i);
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
                    painter.setColor(PageFinder.selectedColor);
                    painter.fillRect(rect[0], rect[1], rect[2], rect[3]);
                    painter.restore();
                }
                else {
                    painter.setColor(PageFinder.matchColor);
                    painter.fillRect(rect[0], rect[1], rect[2], rect[3]);
                }
            }
            painter.restore();
        }
    }

    /**
     * Draws "current/count" right-aligned to end at right, each part with 6 pixels of padding plus
     * 6 more overall, and returns the width used. Without matches it reads "0/0".
     */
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
            painter.setColor(PageFinder.selectedColor);
            painter.drawString(parts[0], left, y, currentWidth, height, 2, 2);
            painter.setColor(PageFinder.separatorColor);
            painter.drawString(parts[1], left + currentWidth, y, slashWidth, height, 2, 2);
            painter.setColor(PageFinder.matchColor);
            painter.drawString(parts[2], left + currentWidth + slashWidth, y, countWidth, height, 2, 2);
            painter.restore();
        }
        return total;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Returns a match's y position, or -1 for an index outside 0 to count-1 or a slot of an
     * unexpected shape.
     */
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

    /**
     * Returns null for non-text items, text without the query, or any exception. A type-0 item is
     * measured as a single line. Other types are cut at their line-break offsets. Example: ends
     * {10, 18} give the ranges 0 to 10 and 10 to 18, each placed at that line's x, y and height.
     */
    private Vector findMatches(final LayoutBox layoutBox, final int slot) {
        try {
            if (!(layoutBox.items[slot] instanceof byte[])) {
                return null;
            }
            final byte[] item = (byte[])layoutBox.items[slot];
            if (!Page.isText(item[0])) {
                return null;
            }
            final String text = LayoutBox.getText(item, this.page);
            if (HtmlLexer.indexOfIgnoreCase(text, this.query, 0) == -1) {
                return null;
            }
            final Vector<int[]> rects = new Vector<int[]>();
            final int style = LayoutBox.getStyleIndex(item);
            final int indent = LayoutBox.getStyleValue(41, style, this.page, 0);
            final int font = LayoutBox.getFont(this.page, style);
            if (item[0] == 0) {
                addMatches(text, this.query, layoutBox.xPositions[slot], layoutBox.yPositions[slot], layoutBox.heights[slot], indent, font, rects);
            }
            else {
                final short[] ends = (short[])this.page.lineBreaks.elementAt(LayoutBox.getAttrValue(item, Page.TEXT_ATTRS, 1));
                final short[] xs = layoutBox.getLineXs(slot, this.page);
                final int[] ys = layoutBox.getLineYs(slot, this.page);
                final int[] heights = layoutBox.getLineHeights(slot, this.page);
                for (int i = 0; i < ends.length; ++i) {
                    addMatches(text.substring((i == 0) ? 0 : ends[i - 1], ends[i]), this.query, xs[i], ys[i], heights[i], indent, font, rects);
                }
            }
            return rects;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Adds one rectangle per match. Its x is the width of the preceding text, plus the indent when
     * positive, and its width is that of the matched text. The search resumes one character after
     * each match start, so overlaps count: "aa" in "aaa" matches at 0 and 1.
     */
    private static void addMatches(final String text, final String word, final int x, final int y, final int height, final int indent, final int font, final Vector rects) {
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
                rects.addElement(rect);
            }
        } while (from != -1);
    }

    public final void stop() {
        this.stopped = true;
    }
}
