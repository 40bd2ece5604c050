/*
 * Loads the user's lists and privacy state from record store 3 once, when the class is first used.
 * It keeps them in public static Vectors that callers change directly, and writes everything back
 * only through saveAll. Each list is one record: a short count followed by UTF strings, or by
 * name, label and kind for visited pages. A fifth record holds the six privacy flags and
 * lastNoticeTime. clearList and setFlag change memory only, so a saveAll must follow for the
 * change to last.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The user's lists, kept in the RecordCache of store 3: the clipboard (entries), the text-input history
 * (favorites), the search keywords (inputs), the visited pages (visited: TreeNodes with title, url and kind)
 * and the choices of the clear-data page (privacyFlags).
 */
public final class Bookmarks {
    /**
     * Record indexes within store 3; the same numbers select the list in clearList.
     */
    private static final byte CLIPBOARD = 0;
    private static final byte INPUT_HISTORY = 1;
    private static final byte KEYWORDS = 2;
    private static final byte VISITED = 3;
    private static final byte STATE = 4;

    public static Vector entries = new Vector();
    public static Vector favorites = new Vector();
    public static Vector inputs = new Vector();
    public static Vector visited = new Vector();
    public static boolean[] privacyFlags = { true, true, true, false, false, false };
    public static boolean[] selectedFlags = new boolean[6];
    public static long lastNoticeTime;
    public static boolean hasId;

    static {
        final RecordCache store = getStore((byte)3);
        if (store != null) {
            readList(store.getRecord(CLIPBOARD), entries, false);
            readList(store.getRecord(INPUT_HISTORY), favorites, false);
            readList(store.getRecord(KEYWORDS), inputs, false);
            // With clearHistoryOnStart the stored visited pages are not read, so the next saveAll
            // writes only pages added in this run.
            if (!Config.clearHistoryOnStart) {
                readList(store.getRecord(VISITED), visited, true);
            }
            final byte[] state = store.getRecord(STATE);
            // Any other length leaves the defaults; bytes 0-5 are the flags and bytes 6-13 are
            // lastNoticeTime, most significant byte first, shifted in one at a time.
            if (state != null && state.length == 14) {
                for (int i = 0; i < 6; ++i) {
                    privacyFlags[i] = state[i] != 0;
                }
                for (int i = 6; i < 14; ++i) {
                    lastNoticeTime = lastNoticeTime << 8 | state[i] & 0xFF;
                }
            }
        }
    }

    public static RecordCache getStore(final byte index) {
        try {
            // Any failure to open, including a bad index, gives null, and callers then skip the
            // load or save.
            return RecordCache.open(Config.storeNames[index]);
        }
        catch (Exception ex) {
            return null;
        }
    }

    // The text-input history as a list to pick from.
    public static ChoiceList buildList() {
        final ChoiceList list = new ChoiceList(Strings.get(143));
        for (int i = 0; i < favorites.size(); ++i) {
            String text = HtmlLexer.nullToEmpty((String)favorites.elementAt(i));
            // Entries longer than 100 characters are cut to their first 100 for display.
            list.append(text.length() > 100 ? text.substring(0, 100) : text, null);
        }
        return list;
    }

    // Clears the input history: typed texts and search keywords.
    public static void clear() {
        favorites.removeAllElements();
        inputs.removeAllElements();
        saveAll();
    }

    public static void clearList(final byte list) {
        switch (list) {
            case CLIPBOARD:
                entries.removeAllElements();
                break;
            case INPUT_HISTORY:
                favorites.removeAllElements();
                break;
            case KEYWORDS:
                inputs.removeAllElements();
                break;
            case VISITED:
                visited.removeAllElements();
                break;
        }
    }

    public static void setFlag(final byte index, final boolean value) {
        privacyFlags[index] = value;
    }

    public static void saveAll() {
        final RecordCache store = getStore((byte)3);
        if (store == null) {
            return;
        }
        store.putRecord(CLIPBOARD, writeList(entries, false));
        store.putRecord(INPUT_HISTORY, writeList(favorites, false));
        store.putRecord(KEYWORDS, writeList(inputs, false));
        // Unless historyMode is 0, an empty visited list is written, while the list in memory
        // stays as it is.
        store.putRecord(VISITED, writeList(Config.historyMode == 0 ? visited : new Vector(), true));
        final byte[] state = new byte[14];
        for (int i = 0; i < 6; ++i) {
            state[i] = (byte)(privacyFlags[i] ? 1 : 0);
        }
        for (int i = 0; i < 8; ++i) {
            // Byte i, counted from the low end, goes to state[13 - i]: 0x0102 gives state[12] = 1
            // and state[13] = 2, the order the loader reads.
            state[13 - i] = (byte)(lastNoticeTime >>> (i << 3));
        }
        store.putRecord(STATE, state);
        store.save();
    }

    private static byte[] writeList(final Vector list, final boolean nodes) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(list.size());
            for (int i = 0; i < list.size(); ++i) {
                if (nodes) {
                    final TreeNode node = (TreeNode)list.elementAt(i);
                    // Null texts are stored as empty strings, so a reloaded list holds no nulls.
                    out.writeUTF(HtmlLexer.nullToEmpty(node.name));
                    out.writeUTF(HtmlLexer.nullToEmpty(node.label));
                    out.writeByte(node.kind);
                }
                else {
                    out.writeUTF(HtmlLexer.nullToEmpty((String)list.elementAt(i)));
                }
            }
            out.flush();
        }
        catch (Exception ex) {}
        return bytes.toByteArray();
    }

    private static void readList(final byte[] data, final Vector list, final boolean nodes) {
        if (data == null) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A zero or negative count reads nothing; a truncated record keeps the entries read
            // before the exception.
            for (int n = in.readShort(); n > 0; --n) {
                if (nodes) {
                    final TreeNode node = new TreeNode();
                    node.name = in.readUTF();
                    node.label = in.readUTF();
                    node.kind = in.readByte();
                    list.addElement(node);
                }
                else {
                    list.addElement(in.readUTF());
                }
            }
        }
        catch (Exception ex) {}
    }
}
