package unnamed;

/** Point and rectangle tests in one coordinate space. */
public final class HitTest {
    private HitTest() {
    }

    /** True when the point lies inside the rectangle. */
    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // Right and bottom edges are excluded. A zero or negative width or height contains no
        // point.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** True when the two rectangles overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles that only share an edge do not overlap.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
