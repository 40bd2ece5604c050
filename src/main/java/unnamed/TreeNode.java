/*
 * Plain data node in a tree linked by parent, first-child and previous/next sibling references. It
 * carries names, kind bytes, values, a count and short coordinates, and has no behaviour of its
 * own.
 */
package unnamed;

public final class TreeNode {
    public short x1;
    public short y1;
    public TreeNode parentNode;
    public TreeNode firstChild;
    public TreeNode prevSibling;
    public TreeNode nextSibling;
    public String name;
    public String label;
    public byte kind;
    public byte subKind;
    public byte flags;
    public Object value;
    public Object[] values;
    public int count;
    public boolean visible;
    public short minX;
    public short minY;
    public short maxX;
    public short maxY;

    /**
     * Coordinates and kind bytes start at -1, flags and count at 0, and every new node starts
     * visible.
     */
    public TreeNode() {
        this.x1 = (short)-1;
        this.y1 = (short)-1;
        this.parentNode = null;
        this.firstChild = null;
        this.prevSibling = null;
        this.nextSibling = null;
        this.name = null;
        this.label = null;
        this.kind = -1;
        this.subKind = -1;
        this.flags = 0;
        this.value = null;
        this.values = null;
        this.count = 0;
        this.visible = true;
        this.minX = (short)-1;
        this.minY = (short)-1;
        this.maxX = (short)-1;
        this.maxY = (short)-1;
    }
}
