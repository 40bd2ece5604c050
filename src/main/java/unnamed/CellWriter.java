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

    /** Width of the next cell: its own width, else an equal share of what the row has left for the cells to come. */
    static int nextWidth(int ownWidth, int rowRight, int cellsLeft) {
        if (ownWidth > 0) {
            return Math.min(ownWidth, Math.max(1, rowRight - offset));
        }
        return Math.max(1, (rowRight - offset) / Math.max(1, cellsLeft));
    }

    /** Places a cell of the given width and returns its x. */
    static int place(int width) {
        int x = offset;
        offset += width;
        return x;
    }
}
