/*
 * Keeps the favourites tree in the static entries vector. The static initializer fills it once
 * from the record store, and saveAll writes the whole tree back after each change. The latest
 * instance drives the favourites page: refresh lays out one opcode-59 row per favourite in the
 * open folder, drawItem paints each row, and the key, soft-key and menu handlers map the focused
 * row back to its TreeNode through page.objects. Adding and editing go through an LCDUI Form whose
 * commands return the display to the browser screen. For sync, exportFavorites flattens the tree
 * into depth-prefixed text lines, and importFavorites rebuilds a tree from such lines, replacing
 * entries.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The favourites: a tree of TreeNodes (title, url; flags 2 = folder, whose value is the Vector of its children)
 * kept in the record store storeNames[4], and the controller of the favourites page (lp_favor) that lists them
 * as items of type 59, adds the page they were opened over, opens, edits, deletes and moves them and syncs them with
 * the server.
 */
public final class Skills extends Node {
    /**
     * Marks a folder node; its value is the Vector of its children, which listOf creates on
     * demand.
     */
    private static final int FOLDER = 2;
    /**
     * Marks the ".." row that refresh builds; that row is only put on the page, never into a
     * folder list, so it is never stored.
     */
    private static final int PARENT = 4;

    /**
     * The top-level favourites. importFavorites replaces this whole Vector, so a reference held
     * across an import points to the old tree.
     */
    public static Vector entries = new Vector();
    /**
     * The last constructed Skills; the static add, edit and importFavorites refresh the page
     * through it when it is set.
     */
    private static Skills instance;
    /**
     * Row icons are loaded together on the first drawItem call and dropped again by clearCache.
     */
    private static Image pageIcon;
    private static Image folderIcon;
    /**
     * The open folder, null at top level; back and ".." move up through parentNode.
     */
    private TreeNode folder;

    static {
        // readNodes appends nodes as it reads, so a corrupt record leaves every node read before
        // the exception in entries.
        final byte[] data = Config.readStore(Config.storeNames[4]);
        if (data != null) {
            try {
                readNodes(new DataInputStream(new ByteArrayInputStream(data)), entries, null);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * When screen is null, as getInstance passes it, only instance is set; no menu or commands are
     * built.
     */
    public Skills(final BrowserScreen screen, final PageWindow window, final int kind) {
        super(screen, window);
        instance = this;
        if (screen == null) {
            return;
        }
        this.menuCommand = new Action(Strings.get(416), (short)-1);
        this.backCommand = new Action(Strings.get(422), (short)-1);
        // The byte codes are those handleAction switches on: 7 adds the current page, 11 and 15
        // open, 6 edits, 12 deletes, 13 and 14 move, 4 clears the folder, 40 and 41 sync.
        this.menu = new Buffer(12, -120, screen);
        this.menu.addItem(Strings.get(708), (byte)7, null);
        this.menu.addItem(Strings.get(409), (byte)11, null);
        this.menu.addItem(Strings.get(356), (byte)15, null);
        this.menu.addItem(Strings.get(410), (byte)6, null);
        this.menu.addItem(Strings.get(411), (byte)12, null);
        this.menu.addItem(Strings.get(413), (byte)13, null);
        this.menu.addItem(Strings.get(412), (byte)14, null);
        this.menu.addItem(Strings.get(85), (byte)4, null);
        this.menu.addItem(Strings.get(699), (byte)40, null);
        this.menu.addItem(Strings.get(700), (byte)41, null);
        this.setCommands(this.menuCommand, this.backCommand);
    }

    public static Skills getInstance() {
        if (instance == null) {
            instance = new Skills(null, null, 4);
        }
        return instance;
    }

    private PageWindow window() {
        return this.host != null ? this.host : this.context.getCurrentTab();
    }

    // ---- the page

    public final void attach(final Page page) {
        this.frame = page;
        this.refresh();
    }

    // Lists the favourites of the open folder on the page.
    public final void refresh() {
        final Page page = this.frame;
        if (page == null) {
            return;
        }
        // Read before the layout is rebuilt, because getCurrentNode reads the old selection.
        final TreeNode focused = this.getCurrentNode();
        page.beginLayout();
        page.setMode(2);
        page.beginBody();
        // Rows span the cell width minus both margins and are the font height plus 4 pixels tall;
        // a 16-pixel font gives 20.
        final int width = BrowserScreen.cellWidth - (page.margin << 1);
        final int height = ByteUtil.fontHeight(page.font) + 4;
        if (this.folder != null) {
            // A new ".." node is made on every refresh, so openFocused recognises it by the PARENT
            // flag, not by identity.
            final TreeNode up = new TreeNode();
            up.name = "..";
            up.flags = PARENT;
            PageWindow.addOpcode(page, 59, width, height, up);
        }
        final Vector list = listOf(this.folder);
        for (int i = 0; i < list.size(); ++i) {
            PageWindow.addOpcode(page, 59, width, height, list.elementAt(i));
        }
        // Inside a folder with no children, this message shows below the ".." row.
        if (list.isEmpty()) {
            page.addText(Strings.get(701));
        }
        page.compact();
        page.finish();
        page.layout(true, -1);
        // the favourite that had the focus keeps it (after a move or an edit)
        final LayoutBox[] box = { page.root };
        final int[] index = { -1 };
        for (byte[] op; focused != null && (op = page.form.findNext(page.root, 1L << 59, box, index)) != null; ) {
            if (page.objects.elementAt(LayoutBox.getAttrValue(op, PageWindow.keyPattern, 0)) == focused) {
                page.selectedNode = box[0];
                page.focusIndex = index[0];
                break;
            }
        }
        page.version++;
        if (this.context != null && this.window() != null) {
            this.window().requestRepaint();
        }
    }

    public static void clearCache() {
        pageIcon = null;
        folderIcon = null;
    }

    // Refreshes the favourites page a page belongs to.
    public static void prepare(final Page page) {
        if (page != null && page.controller instanceof Skills) {
            ((Skills)page.controller).refresh();
        }
    }

    // The favourites page shown again as a local page starts at the top folder, listed anew.
    public static void remove(final Page page) {
        if (page != null && page.controller instanceof Skills) {
            ((Skills)page.controller).folder = null;
            ((Skills)page.controller).refresh();
        }
    }

    /**
     * The label is drawn 15 pixels right of the icon and cut with "..." to fit. When name is
     * empty, the url in label is shown instead.
     */
    public static boolean drawItem(final Painter g, final Page page, final int[] bounds, final Object item) {
        final TreeNode node = (TreeNode)item;
        if (pageIcon == null) {
            pageIcon = Config.getImage(24);
            folderIcon = Config.getImage(26);
        }
        final Image image = Flags.isSet(node.flags, FOLDER | PARENT) ? folderIcon : pageIcon;
        final int y = bounds[1] + 2;
        if (image != null) {
            g.drawImageMasked(image, BrowserScreen.getInstance().getBannerImage(), bounds[0], bounds[1] + ((bounds[3] - image.getHeight()) >> 1), 20, true);
        }
        g.setColor(Config.palette[250]);
        g.setFont(page.font);
        g.drawText(HtmlLexer.isEmpty(node.name) ? node.label : node.name, bounds[0] + 15, y, bounds[2] - 15, bounds[3], 1, 2, "...", true, 0);
        return true;
    }

    // The favourite focused on the favourites page (the ".." line gives null).
    public final TreeNode getCurrentNode() {
        final Page page = this.frame;
        // Also null when the focus is on a record other than a row, such as the empty-folder text.
        if (page == null || page.selectedNode == null || page.focusIndex < 0) {
            return null;
        }
        final byte[] op = Page.getRecord(page.selectedNode, page.focusIndex);
        if (op == null || op[0] != 59) {
            return null;
        }
        final TreeNode node = (TreeNode)page.objects.elementAt(LayoutBox.getAttrValue(op, PageWindow.keyPattern, 0));
        return Flags.isSet(node.flags, PARENT) ? null : node;
    }

    // ---- keys, soft keys and the -120 menu

    public final void handleData(final int key, final int[] state) {
        final PageWindow window = this.window();
        // An open menu, either this page's or the window's, takes every key before the page sees
        // it.
        final Buffer menu = this.menu.state == 1 ? this.menu : window.menu;
        if (menu != null && menu.state == 1) {
            menu.handleKey(key);
            return;
        }
        switch (key) {
            // The select keys open the focused row. When openFocused returns false, because the
            // focus is on some other record, the key falls through to the window.
            case -2035:
            case 8:
                if (this.openFocused()) {
                    return;
                }
                break;
            // Codes -6 and -7 act as the menu and back commands.
            case -6:
                this.handleCommand(this.menuCommand);
                return;
            case -7:
                this.handleCommand(this.backCommand);
                return;
        }
        window.handleInputAt(key, state);
    }

    public final void handleCommand(final Action action) {
        final PageWindow window = this.window();
        if (action == null) {
            return;
        }
        if (action == this.menuCommand) {
            this.menu.open(window);
            window.requestRepaint();
        }
        else if (action == this.backCommand) {
            if (this.menu.state == 1) {
                this.menu.close();
                window.requestRepaint();
            }
            else if (this.folder != null) {
                this.folder = this.folder.parentNode;
                this.refresh();
            }
            else {
                this.context.goToStartPage();
            }
        }
        else {
            window.executeCommand(action);
        }
    }

    // An item of the -120 menu. Deleting asks first (PageWindow.showPopupMenu); the answer comes back here with the
    // question still up, and then it is done.
    public final void dispatchEvent(final byte code, final Object data) {
        if ((code == 4 || code == 12 && this.getCurrentNode() != null) && this.window().showPopupMenu((byte)-120, code, data)) {
            return;
        }
        this.handleAction(code);
    }

    public final void handleEvent(final byte code) {
        this.handleAction(code);
    }

    public final void handleAction(final byte code) {
        // The node focused when the action arrives; cases 7, 4, 40 and 41 do not use it.
        final TreeNode node = this.getCurrentNode();
        switch (code) {
            case 8:
                this.openFocused();
                return;
            case 11:
            case 15:
                // Folders are ignored. Code 11 opens the url in the current tab; 15 opens it in a
                // new tab, with mode 1 for http urls and 0 otherwise.
                if (node != null && !Flags.isSet(node.flags, FOLDER)) {
                    if (code == 11) {
                        this.context.navigateTo(node.label, 0);
                    }
                    else {
                        final PageWindow tab = this.context.addTab((byte)0, null, (byte)0);
                        if (tab != null) {
                            this.context.openPage(node.label, UrlUtil.isHttpUrl(node.label) ? 1 : 0, 10, tab);
                        }
                    }
                }
                return;
            case 6:
                if (node != null) {
                    edit(node, node.name, node.label);
                }
                return;
            case 7: {
                // the page the favourites were opened over (Buffer shows this item only when there is one)
                final PageWindow window = this.window();
                // indexOfPage(-1) picks the page the favourites were opened over.
                final Page page = (Page)window.items.elementAt(window.indexOfPage(-1));
                edit(null, page.getTitle(), page.getUrl());
                return;
            }
            case 12:
                if (node != null) {
                    // Removing a folder drops its whole subtree, because the children live only in
                    // its value.
                    listOf(node.parentNode).removeElement(node);
                }
                // Cases that break fall through to saveAll and refresh below; cases that return
                // change nothing stored.
                break;
            case 13:
            case 2:
                // Codes 13 and 2 move the favourite up, 14 and 3 move it down.
                move(node, -1);
                break;
            case 14:
            case 3:
                move(node, 1);
                break;
            case 4:
                // Clears only the open folder; the whole tree is cleared only when the top level
                // is open.
                listOf(this.folder).removeAllElements();
                break;
            case 40:
                this.context.navigateTo("u:bsu", 0);
                return;
            case 41:
                this.context.navigateTo("u:bsd", 0);
                return;
            default:
                return;
        }
        saveAll();
        this.refresh();
    }

    private boolean openFocused() {
        final Page page = this.frame;
        // With no focused record this returns true, so the key is consumed; for a record that is
        // not a row it returns false and the window handles the key.
        final byte[] op = page == null || page.selectedNode == null || page.focusIndex < 0 ? null : Page.getRecord(page.selectedNode, page.focusIndex);
        if (op == null || op[0] != 59) {
            return op == null;
        }
        final TreeNode node = (TreeNode)page.objects.elementAt(LayoutBox.getAttrValue(op, PageWindow.keyPattern, 0));
        if (Flags.isSet(node.flags, PARENT)) {
            // The ".." row is added only inside a folder, so folder is not null here.
            this.folder = this.folder.parentNode;
            this.refresh();
        }
        else if (Flags.isSet(node.flags, FOLDER)) {
            this.folder = node;
            this.refresh();
        }
        else {
            this.context.navigateTo(node.label, 0);
        }
        return true;
    }

    // ---- the tree

    private static Vector listOf(final TreeNode folder) {
        // When called on a node whose value is not a Vector, including a plain favourite, this
        // gives it an empty Vector.
        if (folder == null) {
            return entries;
        }
        if (!(folder.value instanceof Vector)) {
            folder.value = new Vector();
        }
        return (Vector)folder.value;
    }

    // The favourite before (dir -1) or after (dir 1) node in its folder, or null.
    public static TreeNode neighbor(final TreeNode node, final int dir) {
        final Vector list = listOf(node.parentNode);
        // A node missing from the list has indexOf -1, so dir 1 would give index 0; the second
        // indexOf check stops the first element being returned then.
        final int index = list.indexOf(node) + dir;
        return index >= 0 && index < list.size() && list.indexOf(node) >= 0 ? (TreeNode)list.elementAt(index) : null;
    }

    private static void move(final TreeNode node, final int dir) {
        final TreeNode other;
        if (node == null || (other = neighbor(node, dir)) == null) {
            return;
        }
        // Swaps the two neighbours; for [A, B, C], move(B, -1) finds A, with a = 1 and b = 0,
        // giving [B, A, C].
        final Vector list = listOf(node.parentNode);
        final int a = list.indexOf(node);
        final int b = list.indexOf(other);
        list.setElementAt(other, a);
        list.setElementAt(node, b);
    }

    // Adds a favourite to the top folder.
    public static TreeNode add(final String title, final String url) {
        // Always added at the top level, even while a subfolder is open; a missing title falls
        // back to the url.
        final TreeNode node = new TreeNode();
        node.name = HtmlLexer.isEmpty(title) ? url : title;
        node.label = url;
        entries.addElement(node);
        saveAll();
        if (instance != null) {
            instance.refresh();
        }
        return node;
    }

    // Lets the user change the title and address of a favourite; a null node adds a new one with what is typed.
    public static void edit(final TreeNode node, final String title, final String url) {
        final Form form = new Form(Strings.get(6));
        // In MIDP, TextField throws IllegalArgumentException when the initial text is longer than
        // its maximum size, here 256 and 1024 characters.
        final TextField name = new TextField(Strings.get(52), HtmlLexer.nullToEmpty(title), 256, TextField.ANY);
        final TextField address = new TextField(Strings.get(100), HtmlLexer.nullToEmpty(url), 1024, TextField.URL);
        final Command ok = new Command(Strings.get(421), Command.OK, 1);
        form.append(name);
        form.append(address);
        form.addCommand(ok);
        form.addCommand(new Command(Strings.get(417), Command.CANCEL, 2));
        form.setCommandListener(new CommandListener() {
            public void commandAction(final Command command, final Displayable displayable) {
                // OK with an empty address closes the form without changes. A new favourite goes
                // through add, which saves; an edited one is saved here.
                if (command == ok && HtmlLexer.isNotEmpty(address.getString())) {
                    if (node == null) {
                        add(name.getString(), address.getString());
                    }
                    else {
                        node.name = name.getString();
                        node.label = address.getString();
                        saveAll();
                        if (instance != null) {
                            instance.refresh();
                        }
                    }
                }
                // Both OK and Cancel bring the browser screen back.
                WebClient.instance.display.setCurrent(BrowserScreen.getInstance());
            }
        });
        WebClient.instance.display.setCurrent(form);
    }

    // ---- storage and sync

    public final void save() {
        saveAll();
    }

    /**
     * The whole tree is rewritten each time. A failed store write shows an error; an exception
     * while serializing is swallowed, and nothing is written.
     */
    private static void saveAll() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeNodes(new DataOutputStream(bytes), entries);
            if (!Config.writeStore(Config.storeNames[4], bytes.toByteArray())) {
                BrowserScreen.getInstance().showError();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Format per list: a short count, then for each node a flags byte, the name and label as UTF,
     * and, for folders, their children right after. readNodes reads in the same order, so both
     * must change together.
     */
    private static void writeNodes(final DataOutputStream out, final Vector list) throws Exception {
        // readShort is signed, so only counts up to 32767 survive; 32768 reads back as -32768 and
        // the loop reads no nodes.
        out.writeShort(list.size());
        for (int i = 0; i < list.size(); ++i) {
            final TreeNode node = (TreeNode)list.elementAt(i);
            out.writeByte(node.flags);
            out.writeUTF(HtmlLexer.nullToEmpty(node.name));
            out.writeUTF(HtmlLexer.nullToEmpty(node.label));
            if (Flags.isSet(node.flags, FOLDER)) {
                writeNodes(out, listOf(node));
            }
        }
    }

    private static void readNodes(final DataInputStream in, final Vector list, final TreeNode parent) throws Exception {
        for (int n = in.readShort(); n > 0; --n) {
            final TreeNode node = new TreeNode();
            node.flags = in.readByte();
            node.name = in.readUTF();
            node.label = in.readUTF();
            // The parent link is what back navigation, delete and neighbor rely on.
            node.parentNode = parent;
            list.addElement(node);
            if (Flags.isSet(node.flags, FOLDER)) {
                readNodes(in, listOf(node), node);
            }
        }
    }

    // The favourites as text for "u:bsu": a line a favourite, "depth|flags|title|url", cut into parts of at most 1000 characters.
    public static String[] exportFavorites() {
        final StringBuffer text = new StringBuffer();
        export(text, entries, 0);
        final Vector parts = new Vector();
        int start = 0;
        // isEmpty keeps one empty part for an empty tree. 2500 characters give parts of 1000, 1000
        // and 500, and a line may be split across two parts.
        while (start < text.length() || parts.isEmpty()) {
            int end = Math.min(text.length(), start + 1000);
            parts.addElement(text.toString().substring(start, end));
            start = end;
        }
        final String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private static void export(final StringBuffer text, final Vector list, final int depth) {
        for (int i = 0; i < list.size(); ++i) {
            final TreeNode node = (TreeNode)list.elementAt(i);
            // A folder named Work at top level with an empty url gives "0|2|Work|"; the flags byte
            // is printed as a decimal number.
            text.append(depth).append('|').append(node.flags).append('|').append(clean(node.name)).append('|').append(clean(node.label)).append('\n');
            if (Flags.isSet(node.flags, FOLDER)) {
                export(text, listOf(node), depth + 1);
            }
        }
    }

    private static String clean(final String text) {
        // Replaces the separators so each line splits back into exactly its four fields.
        return HtmlLexer.nullToEmpty(text).replace('|', ' ').replace('\n', ' ');
    }

    // Takes the favourites the server sends back for "u:bsd" (the text exportFavorites made) in place of the list.
    public static void importFavorites(final String text) {
        final Vector top = new Vector();
        // parents[d] holds the last node read at depth d, and a line at depth d hangs under
        // parents[d - 1]; depths above 15 are clamped to 15.
        final TreeNode[] parents = new TreeNode[16];
        final String[] lines = HtmlLexer.split(HtmlLexer.nullToEmpty(text), "\n", false);
        for (int i = 0; i < lines.length; ++i) {
            final String[] fields = HtmlLexer.split(lines[i], "|", true);
            // Lines with fewer than four fields, including a trailing empty line, are skipped.
            if (fields.length < 4) {
                continue;
            }
            final int depth = Math.min(HtmlLexer.parseIntOrHex(fields[0], 0), parents.length - 1);
            final TreeNode node = new TreeNode();
            node.flags = (byte)HtmlLexer.parseIntOrHex(fields[1], 0);
            node.name = fields[2];
            node.label = fields[3];
            // When the line above was not one level shallower than this one, parents[depth - 1]
            // may be null or stale, and a null puts the node at top level.
            node.parentNode = depth > 0 ? parents[depth - 1] : null;
            (node.parentNode == null ? top : listOf(node.parentNode)).addElement(node);
            parents[depth] = node;
        }
        // The open folder is reset, because the old nodes are no longer in the tree.
        entries = top;
        saveAll();
        if (instance != null) {
            instance.folder = null;
            instance.refresh();
        }
    }
}
