package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The shortcut list: saved entries {title, address, load type, state, kind} that pages show as list items
 * (op 53 the list's head, op 54 an entry; the item's object is the entry's index), with the context menu
 * 82-87 (open, show, hide, disable, delete, enable) and the add dialog (a window of kind 10 or 11, whose soft
 * key listAddCommand or listAddSearchCommand calls submit). Kept in the record store "uc_list".
 * Kind 0 is an entry shown on the list, 1 a hidden one, 2 a fixed one; state 1 marks an entry not yet opened.
 */
public final class ListHandler {
    private static final String STORE = "uc_list";
    private static final int MAX_ENTRIES = 20;
    private static ListHandler current = null;

    // rows of {String title, String url, int[]{value, state, kind}, Page opened}
    private Vector entries = new Vector();

    /**
     * Without a stored list, the list stays empty.
     */
    private ListHandler() {
        byte[] data = Config.readStore(STORE);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Stored layout: a u16 count, then per entry the title and address as UTF strings, an
            // int value, a state byte and a kind byte. save writes the same order. The opened page
            // is never stored.
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                String title = in.readUTF();
                String url = in.readUTF();
                int value = in.readInt();
                int state = in.readByte();
                int kind = in.readByte();
                this.entries.addElement(new Object[]{title, url, new int[]{value, state, kind}, null});
            }
        } catch (Exception e) {
            // A damaged store drops the entries read so far, so no partial list is kept.
            this.entries.removeAllElements();
        }
    }

    /**
     * A single shared instance, created on the first call, which is when the store is read.
     */
    public static ListHandler getInstance() {
        if (current == null) {
            current = new ListHandler();
        }
        return current;
    }

    public final boolean isActive() {
        return this.entries.size() > 0;
    }

    // ---- entries by index

    private Object[] entry(int index) {
        // An index out of range gives null, so the getters return null or -1 instead of throwing.
        return index >= 0 && index < this.entries.size() ? (Object[]) this.entries.elementAt(index) : null;
    }

    private int field(int index, int which) {
        Object[] row = entry(index);
        return row == null ? -1 : ((int[]) row[2])[which];
    }

    public final String getTitle(int index) {
        Object[] row = entry(index);
        return row == null ? null : (String) row[0];
    }

    public final String getItem(int index) {
        Object[] row = entry(index);
        return row == null ? null : (String) row[1];
    }

    public final int getValue(int index) {
        return field(index, 0);
    }

    public final byte getState(int index) {
        // A missing entry gives -1.
        return (byte) field(index, 1);
    }

    public final int getItemKind(int index) {
        return field(index, 2);
    }

    public final void toggleState(int index) {
        Object[] row = entry(index);
        if (row != null) {
            int[] values = (int[]) row[2];
            // Switches between 0 and 1; any other state becomes 0. Nothing is redrawn or saved
            // here.
            values[1] = values[1] == 0 ? 1 : 0;
        }
    }

    public final void setState(int index, int state) {
        Object[] row = entry(index);
        if (row != null) {
            ((int[]) row[2])[1] = state;
            // refresh(false) only redraws. The change is written when a later save runs (delete,
            // submit or release).
            refresh(false);
        }
    }

    public final void show(int index) {
        setKind(index, 0);
    }

    public final void hide(int index) {
        setKind(index, 1);
    }

    private void setKind(int index, int kind) {
        Object[] row = entry(index);
        // Fixed entries (kind 2) never change kind.
        if (row != null && ((int[]) row[2])[2] != 2) {
            ((int[]) row[2])[2] = kind;
            refresh(false);
        }
    }

    public final void delete(int index) {
        if (entry(index) != null) {
            // Later entries move down by one index.
            this.entries.removeElementAt(index);
            refresh(true);
        }
    }

    /** Forgets the page that was opened from the entry (the entry stays). */
    public final void remove(int index) {
        Object[] row = entry(index);
        if (row != null) {
            row[3] = null;
        }
    }

    // ---- pages

    /** The index an entry item on the page keeps: the focused op 53/54 item's object. */
    public static int indexOf(Object page) {
        Page p = (Page) page;
        // No page, no focused node or no focus gives -1.
        if (p == null || p.selectedNode == null || p.focusIndex < 0) {
            return -1;
        }
        byte[] op = Page.getRecord(p.selectedNode, p.focusIndex);
        // Only the head (op 53) and entry (op 54) items carry a list object.
        if (op == null || op[0] != 53 && op[0] != 54) {
            return -1;
        }
        // Attribute 0 under keyPattern indexes page.objects. Anything but an Integer gives -1.
        Object item = p.objects.elementAt(LayoutBox.getAttrValue(op, PageWindow.keyPattern, 0));
        return item instanceof Integer ? ((Integer) item).intValue() : -1;
    }

    public static int sizeOf(Page page) {
        return indexOf(page);
    }

    /** The entry a page was opened from, or -1. */
    public static int findEntry(Page page) {
        if (current == null || page == null) {
            return -1;
        }
        for (int i = 0; i < current.entries.size(); i++) {
            // Matched by identity against the page last opened from each entry; remove clears that
            // page.
            if (((Object[]) current.entries.elementAt(i))[3] == page) {
                return i;
            }
        }
        return -1;
    }

    /** Opens entry index (op 54 activated, id 82, a list choice). */
    public final void openItem(int index) {
        Object[] row = entry(index);
        if (row == null) {
            return;
        }
        // Opening an entry clears its "not opened" mark (state 1).
        if (getState(index) == 1) {
            toggleState(index);
        }
        BrowserScreen screen = BrowserScreen.getInstance();
        PageWindow window = screen.getCurrentTab();
        screen.openPage((String) row[1], getValue(index), 0, window);
        // Read after openPage, so this is the page that openPage left active in the tab.
        row[3] = window.getActivePage();
    }

    /** The head of the list (op 53): its title and the number of entries. */
    public static boolean drawEntry(Painter g, int[] bounds, Page page, Object item) {
        g.setColor(Config.palette[250]);
        g.setFont(page.font);
        // The count covers all entries, including hidden and fixed ones.
        g.drawText(HtmlLexer.concat(Strings.get(313), " (", String.valueOf(getInstance().entries.size()), ")"),
                bounds[0], bounds[1], bounds[2], bounds[3], 1, 2, "...", true, 0);
        return true;
    }

    /** One entry (op 54): its title, marked while it was not opened yet. */
    public final boolean drawItem(Painter g, int[] bounds, Page page, Object item) {
        int index = item instanceof Integer ? ((Integer) item).intValue() : -1;
        String title = getTitle(index);
        if (title == null) {
            return false;
        }
        g.setColor(Config.palette[250]);
        g.setFont(page.font);
        // A "* " prefix marks an entry with state 1.
        g.drawText(getState(index) == 1 ? HtmlLexer.concat("* ", title) : title, bounds[0], bounds[1], bounds[2], bounds[3], 1, 2, "...", true, 0);
        return true;
    }

    /** The head activated: the dialog that adds an entry. */
    public final int handleEntry(Page page, Object item) {
        openDialog();
        return 0;
    }

    /** An entry activated: it is opened. */
    public final int handleItem(Object item) {
        openItem(item instanceof Integer ? ((Integer) item).intValue() : -1);
        return 2;
    }

    // The add dialog (window kind 10): a form with the fields "title" and "url".
    private void openDialog() {
        BrowserScreen screen = BrowserScreen.getInstance();
        PageWindow window = new PageWindow(screen, (byte) 10);
        Page page = Page.create();
        window.pushPage(page);
        screen.handleWindow(window);
        page.setTitle(Strings.get(313));
        int form = page.beginForm(ByteUtil.toBytes("ext:list"), 0, 0, null, null);
        page.addText(Strings.get(52));
        page.newLine();
        page.addTextBox(form, "title", null, "", null, BrowserScreen.barFont, 1, 256, -1, 1, 1, false);
        page.addText(Strings.get(100));
        page.newLine();
        page.addTextBox(form, "url", null, "http://", null, BrowserScreen.barFont, 1, 1024, -1, 1, 1, false);
        page.finish();
        screen.repaintAll();
    }

    /**
     * Adds the entry the dialog's fields give (mode 0 from the left soft key, 1 from the search key of kind 11).
     * Returns 0 when done, -1 when the list is full or the address is missing, -2 when it could not be saved.
     */
    public final int submit(Page page, int mode) {
        String[][] values = page.form.collectAllNames();
        String title = BrowserController.findValue(values[0], values[1], "title");
        String url = BrowserController.findValue(values[0], values[1], "url");
        // A missing address and a full list both return -1, so the caller cannot tell them apart.
        if (HtmlLexer.isEmpty(url)) {
            return -1;
        }
        if (this.entries.size() >= MAX_ENTRIES) {
            return -1;
        }
        // An empty title falls back to the address. A new entry has value 0, state 1 (not opened)
        // and kind 0 (shown). It is added before saving, so it stays in memory even when submit
        // returns -2.
        this.entries.addElement(new Object[]{HtmlLexer.isEmpty(title) ? url : title, url, new int[]{0, 1, 0}, null});
        return save() ? 0 : -2;
    }

    /** The list changed, or the list mode in the settings did: the lists on the screen are drawn again. */
    public final void refresh(boolean rebuild) {
        // Only a rebuild saves; otherwise the change lives in memory until a later save.
        if (rebuild) {
            save();
        }
        BrowserScreen.getInstance().repaintAll();
    }

    /** Saves the list when the program ends. */
    public final void release() {
        save();
    }

    private boolean save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(this.entries.size());
            for (int i = 0; i < this.entries.size(); i++) {
                Object[] row = (Object[]) this.entries.elementAt(i);
                int[] values = (int[]) row[2];
                out.writeUTF((String) row[0]);
                out.writeUTF((String) row[1]);
                out.writeInt(values[0]);
                out.writeByte(values[1]);
                out.writeByte(values[2]);
            }
            return Config.writeStore(STORE, bytes.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }
}
