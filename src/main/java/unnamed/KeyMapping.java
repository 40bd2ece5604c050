/*
 * Static tables that map physical keys to shortcut and action codes for the chosen keyboard mode,
 * with lookups against them. setMode must run before loadTable, which empties both tables and
 * refills them. Mode 0 loads digit, '*', '#' and combined '#' keys plus numbered label rows; mode
 * 1 loads letter keys and no label rows; -1 or any other value leaves them empty. Lookups scan
 * rows in order and take the first match, and label calls return early or give defaults when no
 * label rows exist.
 */
package unnamed;

import java.util.Vector;

public final class KeyMapping {
    // rows of {key code, shortcut code, action code}
    private static Vector keyRows = new Vector();
    // rows of {label, {action code, shortcut code}}
    private static Vector labelRows = null;
    /**
     * Stays -1 until setMode is called; isModeUnset reports that state.
     */
    private static int mode = -1;
    public static boolean primaryEnabled = true;
    public static boolean secondaryEnabled = true;

    public static void loadTable() {
        keyRows.removeAllElements();
        if (labelRows != null) {
            labelRows.removeAllElements();
            // With labelRows null, the label methods below return early unless mode 0 builds it
            // again.
            labelRows = null;
        }
        switch (mode) {
 			case 0: {
				// Each row is {key code, shortcut code, action code}; -8888 in the shortcut column
				// is the same value getLabelCode returns when nothing matches.
				keyRows.addElement(new int[]{48,1,-2001});
				keyRows.addElement(new int[]{49,102,-2003});
				keyRows.addElement(new int[]{50,-8888,-2031});
				keyRows.addElement(new int[]{51,21,-2010});
				keyRows.addElement(new int[]{52,-8888,-2033});
				keyRows.addElement(new int[]{53,-8888,-2035});
				keyRows.addElement(new int[]{54,-8888,-2034});
				keyRows.addElement(new int[]{55,12,-2005});
				keyRows.addElement(new int[]{56,-8888,-2032});
				keyRows.addElement(new int[]{57,11,-2004});
				keyRows.addElement(new int[]{42,14,-2002});
				keyRows.addElement(new int[]{35,-8888,-2025});
				// Key codes between -1001 and -1999 stand for '#' followed by the character (-code
				// - 1000): -1048 gives '0', -1042 gives '*' and -1035 gives '#'.
				keyRows.addElement(new int[]{-1048,2,-2006});
				keyRows.addElement(new int[]{-1049,28,-2007});
				keyRows.addElement(new int[]{-1050,4,-2008});
				keyRows.addElement(new int[]{-1051,22,-2009});
				keyRows.addElement(new int[]{-1052,13,-2012});
				keyRows.addElement(new int[]{-1053,5,-2013});
				keyRows.addElement(new int[]{-1054,24,-2011});
				keyRows.addElement(new int[]{-1055,44,-2014});
				keyRows.addElement(new int[]{-1056,89,-2015});
				keyRows.addElement(new int[]{-1057,122,-20106});
				keyRows.addElement(new int[]{-1042,123,-2017});
				keyRows.addElement(new int[]{-1035,124,-2018});
				labelRows = new Vector();
				// The twelve label rows follow the same order as the -1048 to -1035 key rows and
				// copy each row's {action, shortcut}, so fillLabelMenu's prefixes 0–9, '*' and '#'
				// match those '#' combinations.
				labelRows.addElement(new Object[]{Strings.get(447),new int[]{-2006,2}});
				labelRows.addElement(new Object[]{Strings.get(448),new int[]{-2007,28}});
				labelRows.addElement(new Object[]{Strings.get(569),new int[]{-2008,4}});
				labelRows.addElement(new Object[]{Strings.get(450),new int[]{-2009,22}});
				labelRows.addElement(new Object[]{Strings.get(570),new int[]{-2012,13}});
				labelRows.addElement(new Object[]{Strings.get(451),new int[]{-2013,5}});
				labelRows.addElement(new Object[]{Strings.get(452),new int[]{-2011,24}});
				labelRows.addElement(new Object[]{Strings.get(571),new int[]{-2014,44}});
				labelRows.addElement(new Object[]{Strings.get(453),new int[]{-2015,89}});
				labelRows.addElement(new Object[]{Strings.get(454),new int[]{-20106,122}});
				labelRows.addElement(new Object[]{Strings.get(455),new int[]{-2017,123}});
				labelRows.addElement(new Object[]{Strings.get(456),new int[]{-2018,124}});
	        	break;
	        }
            case 1: {
                // Mode 1 keys on lowercase ASCII letters plus -8 and space (32); keys 104 and 32
                // share action -2034.
                keyRows.addElement(new int[]{121, 21, -2010});
                keyRows.addElement(new int[]{105, 23, -2036});
                keyRows.addElement(new int[]{106, 28, -2007});
                keyRows.addElement(new int[]{118, 12, -2005});
                keyRows.addElement(new int[]{110, 11, -2004});
                keyRows.addElement(new int[]{114, 102, -2003});
                keyRows.addElement(new int[]{117, 14, -2002});
                keyRows.addElement(new int[]{109, 1, -2001});
                keyRows.addElement(new int[]{-8, 24, -2011});
                keyRows.addElement(new int[]{116, -8888, -2031});
                keyRows.addElement(new int[]{102, -8888, -2033});
                keyRows.addElement(new int[]{103, -8888, -2035});
                keyRows.addElement(new int[]{104, -8888, -2034});
                keyRows.addElement(new int[]{98, -8888, -2032});
                keyRows.addElement(new int[]{32, -8888, -2034});
                break;
            }
            default:
                break;
        }
    }

    public static void setMode(final int newMode) {
        mode = newMode;
    }

    public static int getMode() {
        return mode;
    }

    public static boolean isQwerty() {
        if (mode == 1) {
            return true;
        }
        return false;
    }

    public static boolean isT9() {
        if (mode == 0) {
            return true;
        }
        return false;
    }

    public static boolean isModeUnset() {
        if (mode == -1) {
            return true;
        }
        return false;
    }

    /**
     * Names the first key row that carries the shortcut, or returns null if none does: '#'
     * combinations show as "#+0", lowercase letters are upper-cased (121 gives "Y"), a clear key
     * shows as "DEL", and any other key as the character of its code.
     */
    public static String shortcutFor(final int shortcut) {
        String name = null;
        int i = 0;
        while (i < keyRows.size()) {
            final int[] row;
            if ((row = (int[])keyRows.elementAt(i)) != null && row.length > 1 && row[1] == shortcut) {
                final int keyCode = row[0];
                if (keyCode < -1000 && keyCode > -2000) {
                    name = "#+" + new String(new char[]{(char)(-keyCode - 1000)});
                    break;
                }
                if (keyCode >= 97 && keyCode <= 122) {
                    name = new String(new char[] { (char)(keyCode - 32) });
                    break;
                }
                if (KeyUtil.isClearKey(keyCode)) {
                    name = "DEL";
                    break;
                }
                name = new String(new char[] { (char)keyCode });
                break;
            }
            else {
                ++i;
            }
        }
        return name;
    }

    public static boolean hasKey(final int keyCode) {
        for (int i = 0; i < keyRows.size(); ++i) {
            final int[] row;
            if ((row = (int[])keyRows.elementAt(i)) != null && row.length > 0 && keyCode == row[0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the action code of the first row for the key, or the key itself when no row matches;
     * for example, in mode 0, 57 gives -2004.
     */
    public static int getMappedCode(final int keyCode) {
        int mapped = keyCode;
        for (int i = 0; i < keyRows.size(); ++i) {
            final int[] row;
            if ((row = (int[])keyRows.elementAt(i)) != null && row.length > 2 && row[0] == keyCode) {
                mapped = row[2];
                break;
            }
        }
        return mapped;
    }

    /**
     * Adds one item per label row, prefixed "0." to "9." and then "*." and "#." for positions 10
     * and 11, carrying the row's action and shortcut codes.
     */
    public static void fillLabelMenu(final Buffer menu) {
        if (menu == null || labelRows == null || labelRows.size() <= 0) {
            return;
        }
        for (int i = 0; i < labelRows.size(); ++i) {
            final Object[] entry;
            if ((entry = (Object[])labelRows.elementAt(i)) != null && entry.length > 1) {
                final String label = (String)entry[0];
                String itemText;
                if (i == 10) {
                    itemText = "*." + label;
                }
                else if (i == 11) {
                    itemText = "#." + label;
                }
                else {
                    itemText = i + "." + label;
                }
                final int[] codes;
                if ((codes = (int[])entry[1]) != null && codes.length > 1) {
                    menu.addItem(itemText, codes[0], codes[1], null);
                }
            }
        }
    }

    /**
     * Labels are compared by reference, so oldLabel must be the same String object stored in the
     * row; only the first match is replaced.
     */
    public static void swap(final String oldLabel, final String newLabel) {
        if (labelRows == null) {
            return;
        }
        for (int i = 0; i < labelRows.size(); ++i) {
            final Object[] entry;
            if ((entry = (Object[])labelRows.elementAt(i)) != null && entry.length > 0 && entry[0] == oldLabel) {
                entry[0] = newLabel;
                labelRows.setElementAt(entry, i);
                return;
            }
        }
    }

    /**
     * Returns the shortcut paired with an action in the label rows, or -8888 when there are no
     * rows or none match; for example, in mode 0, -2006 gives 2.
     */
    public static int getLabelCode(final int action) {
        int code = -8888;
        if (labelRows == null) {
            return code;
        }
        for (int i = 0; i < labelRows.size(); ++i) {
            final Object[] entry;
            final int[] codes;
            if ((entry = (Object[])labelRows.elementAt(i)) != null && entry.length > 1 && (codes = (int[])entry[1]) != null && codes.length > 1 && codes[0] == action) {
                code = codes[1];
                break;
            }
        }
        return code;
    }
}
