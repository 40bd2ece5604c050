package unnamed;

/**
 * Places the cells of a table row side by side while a page is laid out. offset is the x where the next cell of
 * the row goes; a new screen size (BrowserScreen.sizeChanged) drops it with the layouts made for the old size.
 */
public final class CellWriter {
    public static int offset;

    private CellWriter() {
    }

    /** Starts a row whose first cell goes at x. */
    static void startRow(int x) {
        offset = x;
    }

    /**
     * Width of the next cell: an equal share of what the row has left for the cells to come, or its own width when
     * that is narrower (a cell wider than its share would squeeze the cells after it out of the row).
     */
    static int nextWidth(int ownWidth, int rowRight, int cellsLeft) {
        int share = Math.max(1, (rowRight - offset) / Math.max(1, cellsLeft));
        return ownWidth > 0 ? Math.min(ownWidth, share) : share;
    }

    /** Places a cell of the given width and returns its x. */
    static int place(int width) {
        int x = offset;
        offset += width;
        return x;
    }
}
