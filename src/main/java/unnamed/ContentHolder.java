package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The bar laid over the top of the page area that takes typed text: the address bar (state 1, dispatch 2) and the
 * find-in-page bar (state 2, dispatch 35, which makes a PageFinder for it). While it is open BrowserScreen gives it the
 * keys first and InputHandler the taps. Its soft keys are tabListCommand (its menu) and tabCloseCommand (close); its
 * menu is a Buffer of kind -126 whose items come back through dispatchAction(-126, code) to selectItem(code):
 * 1 go / find, 2 menu, 3 edit in a TextBox, 5 clear, 6 close, 7 previous match, 8 next match.
 */
public final class ContentHolder {
    /**
     * This is shared by all instances; 0 means the bar is closed.
     */
    public static byte state = 0;
    public static String statusText = null;
    public static int[] bounds = null;
    public static int selectedIndex = -1;
    private static ContentHolder instance = null;
    /**
     * This is the palette index of the field background, so the colour table needs at least 413
     * entries.
     */
    public int mode = 412;
    public int[] insets = new int[4];
    public StringBuffer text = new StringBuffer();
    public Action tabListCommand;
    public Action tabCloseCommand;
    private BrowserScreen screen;
    private int cursor = 0;
    private int buttonLeft = 0;
    private boolean dirty = false;
    private String pendingUrl = null;
    private Action savedLeft = null;
    private Action savedRight = null;

    private ContentHolder(BrowserScreen screen) {
        this.screen = screen;
        this.tabListCommand = new Action(Strings.get(416), (short)-1);
        this.tabCloseCommand = new Action(Strings.get(417), (short)-1);
    }

    /**
     * Only one instance is kept. A different screen replaces it, dropping the text and saved soft
     * keys of the old one.
     */
    public static ContentHolder forScreen(BrowserScreen screen) {
        if (instance == null || instance.screen != screen) {
            instance = new ContentHolder(screen);
        }
        return instance;
    }

    public final boolean isBusy() {
        return state != 0;
    }

    public final void open(byte kind) {
        this.open(null, kind);
    }

    public final void open(String s, byte kind) {
        // Closing first restores the page's soft keys, so the ones saved next are the page's and
        // not this bar's own commands.
        if (state != 0) {
            this.close();
        }
        PageWindow window = this.screen.getCurrentTab();
        this.savedLeft = window.getBaseLeft();
        this.savedRight = window.getBaseRight();
        state = kind;
        statusText = null;
        selectedIndex = -1;
        this.mode = 412;
        // These are x, y, width and height in screen coordinates. With a 16-pixel bar font, the
        // bar is 24 pixels high.
        this.insets = new int[] { 0, BrowserScreen.contentTop, BrowserScreen.screenWidth, ByteUtil.fontHeight(BrowserScreen.barFont) + 8 };
        window.setCommands(this.tabListCommand, this.tabCloseCommand);
        this.setText(s == null ? "" : s);
        this.screen.repaintAll();
    }

    public final void close() {
        if (state == 0) {
            return;
        }
        // The finder is taken before state is cleared, as finder() gives null once state is 0. The
        // empty search drops the matches before the layout is restored.
        PageFinder finder = this.finder();
        if (finder != null) {
            finder.search("");
            finder.restoreLayout();
        }
        state = 0;
        // the key that closed the bar is done with, as TextEditor.finish does (else the next paint gives it to the page)
        this.screen.state = 0;
        statusText = null;
        this.text.setLength(0);
        this.cursor = 0;
        this.screen.getCurrentTab().setCommands(this.savedLeft, this.savedRight);
        this.screen.repaintAll();
    }

    /** Sets the text of the bar; the caret goes to cursor (its end with setText(String)). */
    public final void setText(String s) {
        this.setText(s, s == null ? 0 : s.length());
    }

    public final void setText(String s, int cursor) {
        this.text.setLength(0);
        if (s != null) {
            this.text.append(s);
        }
        // The caret is clamped to the text: setText("abc", 10) puts it at 3, and a negative value
        // puts it at 0.
        this.cursor = Math.max(0, Math.min(cursor, this.text.length()));
        this.invalidate();
    }

    /** Kind 2 searches the page for s; kind 1 closes the bar and opens the address s on the worker thread (load()). */
    public final void submit(String s, byte kind) {
        // Kind 2 searches even an empty string.
        if (kind == 2) {
            PageFinder finder = this.finder();
            if (finder != null) {
                finder.search(s);
            }
            return;
        }
        if (HtmlLexer.isEmpty(s)) {
            return;
        }
        // The address is kept in a field because the worker calls load() after the bar has closed.
        this.pendingUrl = s.trim();
        this.close();
        new WorkerThread(11, this).start();
    }

    public final void load() {
        this.screen.navigate(this.pendingUrl);
    }

    public final void showOptions() {
        Buffer menu = new Buffer(6, -126, this.screen);
        if (state == 2) {
            menu.addItem(Strings.get(354), (byte)8, null);
            menu.addItem(Strings.get(355), (byte)7, null);
        }
        else {
            menu.addItem(Strings.get(421), (byte)1, null);
        }
        menu.addItem(Strings.get(524), (byte)3, null);
        menu.addItem(Strings.get(527), (byte)5, null);
        menu.addItem(Strings.get(417), (byte)6, null);
        this.screen.getCurrentTab().showMenuFor(null, -1, -1, menu);
        this.screen.repaintAll();
    }

    /** Shows an item of the -126 menu only when it can act: go/clear with text, previous/next with two matches. */
    public final void check(TreeNode node) {
        PageFinder finder = this.finder();
        // Previous and next need at least two matches to move between.
        if (node.kind == 7 || node.kind == 8) {
            node.visible = finder != null && finder.getCount() > 1;
            return;
        }
        // Only go (1) and clear (5) depend on the text; every other item stays visible.
        node.visible = node.kind != 1 && node.kind != 5 || this.text.length() > 0;
    }

    public final void selectItem(int code) {
        PageFinder finder = this.finder();
        if (finder != null) {
            // the find bar hands its commands to the finder, which calls back submit/showOptions/setText/close
            switch (code) {
                case 1:
                    finder.handleKey(4);
                    return;
                case 2:
                    finder.handleKey(6);
                    return;
                case 5:
                    finder.handleKey(5);
                    return;
                case 6:
                    finder.handleKey(2);
                    return;
                case 7:
                    finder.handleKey(7);
                    return;
                case 8:
                    finder.handleKey(1);
                    return;
                default:
                    break;
            }
        }
        switch (code) {
            case 1:
                this.submit(this.text.toString(), state);
                break;
            case 2:
                this.showOptions();
                break;
            case 3:
                this.edit();
                break;
            case 5:
                this.setText("");
                break;
            case 6:
                this.close();
                break;
            default:
                break;
        }
    }

    private PageFinder finder() {
        return state == 2 ? this.screen.getPageFinder() : null;
    }

    private void edit() {
        // The TextBox constructor rejects initial text longer than its 1024-character maximum.
        TextBox box = new TextBox(Strings.get(143), this.text.toString(), 1024, TextField.ANY);
        box.addCommand(this.screen.inputBarOkCommand);
        box.addCommand(this.screen.backToPageCommand);
        box.setCommandListener(this.screen);
        this.screen.display.setCurrent(box);
    }

    /** Keys while the bar is open (type 1 press, 2 repeat, 0 release); an open menu gets them first. */
    public final void dispatchKey(int keyCode, int type) {
        // Releases are ignored. Repeats move the caret and delete, but characters are typed only
        // on the first press.
        if (state == 0 || type == 0) {
            return;
        }
        int code = this.screen.mapCommandCode(keyCode);
        PageWindow window = this.screen.getCurrentTab();
        // An open menu takes the key instead of the bar.
        if (window.popupMenu != null && window.popupMenu.state == 1) {
            window.handleInputAt(code, new int[] { 0 });
            return;
        }
        switch (code) {
            case -6:
                this.selectItem(2);
                return;
            case -7:
                this.selectItem(6);
                return;
            case 8:
                this.selectItem(1);
                return;
            // Outside the find bar, codes 1 and 6 reach selectItem(7) and selectItem(8), which the
            // shared switch ignores.
            case 1:
                this.selectItem(7);
                return;
            case 6:
                this.selectItem(8);
                return;
            case 42:
                this.selectItem(3);
                return;
            case 2:
                this.cursor = Math.max(0, this.cursor - 1);
                break;
            case 5:
                this.cursor = Math.min(this.text.length(), this.cursor + 1);
                break;
            case -8:
                if (this.cursor > 0) {
                    this.text.deleteCharAt(--this.cursor);
                }
                break;
            default:
                // Only printable ASCII, 32 to 126, is inserted. It goes in at the caret, which
                // then moves past it.
                if (code < 32 || code > 126 || type != 1) {
                    return;
                }
                this.text.insert(this.cursor++, (char)code);
                break;
        }
        this.invalidate();
    }

    /**
     * A tap on the bar: on the field it edits the text in a TextBox, on the right part it goes (address) or shows the
     * next match. While the bar is closed, a tap on the title bar above the page opens it for an address (dispatch 2).
     */
    public final boolean handleTouch(int x, int y, int type) {
        if (state == 0 && type == 2 && y < BrowserScreen.pageMargins[1]) {
            this.screen.scheduleAction((byte) 2);
            return true;
        }
        if (state == 0 || !HitTest.contains(x, y, this.insets[0], this.insets[1], this.insets[2], this.insets[3])) {
            return false;
        }
        // buttonLeft comes from the last paint; before the first paint it is 0, so every tap
        // counts as the right part.
        int index = x >= this.buttonLeft ? 1 : 0;
        // A part acts only when the press (type 0) and the release (type 2) land on the same part.
        if (type == 0) {
            selectedIndex = index;
        }
        else if (type == 2) {
            if (selectedIndex == index) {
                this.selectItem(index == 0 ? 3 : (state == 2 ? 8 : 1));
            }
            selectedIndex = -1;
        }
        this.invalidate();
        return true;
    }

    public final void invalidate() {
        this.dirty = true;
        this.screen.postEvent(64);
    }

    /** Draws the bar when the page under it was painted or the bar changed. */
    public final void paint(Painter painter, boolean pagePainted) {
        // The bar is redrawn after every page paint while open, and otherwise only after
        // invalidate.
        if (state == 0 || !pagePainted && !this.dirty) {
            return;
        }
        this.dirty = false;
        int x = this.insets[0];
        int y = this.insets[1];
        int w = this.insets[2];
        int h = this.insets[3];
        int[] colors = Config.palette;
        painter.saveClip();
        painter.save();
        // The insets are screen coordinates, so the page's translation is dropped; the saves are
        // undone in reverse order at the end.
        painter.setTranslation(0, 0);
        painter.graphics.setClip(x, y, w, h);
        painter.setFont(BrowserScreen.barFont);
        Font font = painter.graphics.getFont();
        painter.setColor(colors[11]);
        painter.fillRect(x, y, w, h);
        int right = x + w - 2;
        // The right side is drawn first, from right to left, and the field takes the width that
        // remains.
        if (state == 2) {
            PageFinder finder = this.finder();
            if (finder != null) {
                right -= finder.paintCounter(right, y, h, painter);
            }
            if (statusText != null) {
                int sw = font.stringWidth(statusText) + 4;
                right -= sw;
                painter.setColor(colors[15]);
                painter.drawText(statusText, right, y, sw, h, 2, 2, false);
            }
        }
        else {
            String label = Strings.get(421);
            int bw = font.stringWidth(label) + 8;
            right -= bw;
            painter.setColor(colors[selectedIndex == 1 ? 16 : 15]);
            painter.drawText(label, right, y, bw, h, 2, 2, false);
        }
        this.buttonLeft = right;
        int fx = x + 2;
        int fy = y + 2;
        int fw = right - fx - 2;
        int fh = h - 4;
        painter.setColor(colors[this.mode]);
        painter.fillRect(fx + 1, fy + 1, fw - 2, fh - 2);
        painter.setColor(colors[selectedIndex == 0 ? 16 : 148]);
        painter.drawFrame(fx, fy, fw, fh, 0, false);
        painter.clipRect(fx + 2, fy, fw - 4, fh);
        String s = this.text.toString();
        int caret = font.substringWidth(s, 0, this.cursor);
        // keep the caret in sight: shift the text left when it is longer than the field
        int tx = fx + 3 + Math.min(0, fw - 8 - caret);
        painter.setColor(colors[170]);
        painter.drawText(s, tx, fy, font.stringWidth(s), fh, 1, 2, false);
        painter.setColor(colors[186]);
        painter.fillRect(tx + caret, fy + 2, 1, fh - 4);
        painter.restore();
        painter.restoreClip();
    }
}
