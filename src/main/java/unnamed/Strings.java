package unnamed;

import java.io.DataInputStream;

/**
 * The string table of the language pack: every label, message and data entry of the browser, by index.
 * Loaded by LocaleLoader from block 4 of the pack: an int count, then count strings written with writeUTF.
 */
public final class Strings {
    public static String[] entries = new String[0];

    public static String get(final int index) {
        if (index < 0 || index >= entries.length || entries[index] == null) {
            return "";
        }
        return entries[index];
    }

    public static boolean load(final DataInputStream in) {
        try {
            final int count = in.readInt();
            final String[] table = new String[count];
            for (int i = 0; i < count; ++i) {
                table[i] = in.readUTF();
            }
            if (count > 0) {
                entries = table;
            }
            return count > 0;
        }
        catch (Exception ex) {
            return false;
        }
    }
}
