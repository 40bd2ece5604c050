/*
 * Base for objects that a browser screen drives through hooks. It holds left, right, menu and back
 * commands, an optional popup menu, and links to the owning screen, host window and frame. The
 * bind, handle, dispatch and reset methods are empty defaults for subclasses to override, and
 * isReady returns true.
 */
package unnamed;

public class Node {
    public Action menuCommand;
    public Action backCommand;
    public Buffer menu;
    public BrowserScreen context;
    public PageWindow host;
    public String text;
    /**
     * In both constructors flags, index and count start at -1 and every reference starts null.
     */
    public short flags;
    public Action leftCommand;
    public Action rightCommand;
    public Page frame;
    public int index;
    public int count;

    public Node() {
        this.menuCommand = null;
        this.backCommand = null;
        this.menu = null;
        this.context = null;
        this.host = null;
        this.text = null;
        this.flags = -1;
        this.leftCommand = null;
        this.rightCommand = null;
        this.frame = null;
        this.index = -1;
        this.count = -1;
    }

    /**
     * Applies the same defaults as the no-argument constructor first, then assigns context and
     * host.
     */
    public Node(final BrowserScreen context, final PageWindow host) {
        this.menuCommand = null;
        this.backCommand = null;
        this.menu = null;
        this.context = null;
        this.host = null;
        this.text = null;
        this.flags = -1;
        this.leftCommand = null;
        this.rightCommand = null;
        this.frame = null;
        this.index = -1;
        this.count = -1;
        this.context = context;
        this.host = host;
    }

    public void bindFrame(final Page frame) {
    }

    public void handleCommand(final Action action) {
    }

    public void handleData(final int key, final int[] state) {
    }

    public void handleEvent(final byte code) {
    }

    public void dispatchEvent(final byte code, final Object data) {
    }

    public void setCommands(final Action left, final Action right) {
        this.leftCommand = left;
        this.rightCommand = right;
    }

    public boolean isReady() {
        return true;
    }

    public void reset() {
    }

    public boolean hasPopup() {
        return this.menu != null;
    }

    /**
     * Throws if menu is null, so call it only when hasPopup is true; the menu opens on the host
     * window or, if there is none, on the current tab of the BrowserScreen instance.
     */
    public void showPopup() {
        this.menu.open(this.host != null ? this.host : BrowserScreen.getInstance().getCurrentTab());
    }
}
