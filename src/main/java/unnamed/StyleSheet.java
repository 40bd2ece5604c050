package unnamed;

/**
 * The declarations of one inline CSS style ("color:#f00;padding:4px"), read with HtmlLexer's CSS tokenizer.
 * Each property id keeps a unit and a value as StyleResolver takes them: lengths are x1000 with units 0 number,
 * 1 %, 2 cm, 3 em, 4 ex, 5 in, 6 mm, 7 pc, 8 pt, 9 px; 16 keyword code, 17 RGB colour, 19 index.
 * Property ids: 0 color, 4 background-color, 5 text-align, 10 font-weight, 11 font-size (both turned into the
 * font level 7 by StyleResolver), 13 text-decoration, 15 display, 18 text-indent, 26-29 border colours,
 * 30-33 border widths, 34-37 border styles, 38-41 padding, 42 width, 43 height, 44-47 margin (top, right,
 * bottom, left).
 */
public final class StyleSheet {
    /**
     * Shared sheet with no values. put is private, and nothing here adds to a sheet after it is
     * built.
     */
    public static final StyleSheet defaultSheet = new StyleSheet();
    /** Screen resolution used to turn cm, in, mm, pc and pt into pixels. */
    public static int dpi = 96;

    /**
     * NAMES and IDS are parallel: the property at index i of NAMES is stored under IDS[i].
     * "background" shares id 4 with "background-color".
     */
    private static final String[] NAMES = {"color", "background-color", "background", "text-align", "font-weight",
            "font-size", "text-decoration", "display", "text-indent", "width", "height", "padding-top", "padding-right",
            "padding-bottom", "padding-left", "margin-top", "margin-right", "margin-bottom", "margin-left"};
    private static final byte[] IDS = {0, 4, 4, 5, 10, 11, 13, 15, 18, 42, 43, 38, 39, 40, 41, 44, 45, 46, 47};
    /**
     * The index is the unit code, so "pt" is 8 and "px" is 9.
     */
    private static final String[] UNITS = {"", "%", "cm", "em", "ex", "in", "mm", "pc", "pt", "px"};
    /**
     * Parallel to CODES: "bold" is stored as 71 and "underline" as 1. Codes repeat between
     * properties ("underline" and "solid" are both 1), and the property id tells them apart.
     */
    private static final String[] KEYWORDS = {"left", "center", "right", "none", "block", "inline", "normal", "bold",
            "bolder", "lighter", "xx-small", "x-small", "small", "medium", "large", "x-large", "xx-large", "smaller",
            "larger", "underline", "line-through", "solid", "dashed", "dotted"};
    private static final byte[] CODES = {1, 2, 3, 0, 2, 3, 70, 71, 72, 73, 60, 61, 62, 10, 63, 63, 63, 66, 67, 1, 2,
            1, 2, 3};
    /**
     * Parallel to RGB. "gray" and "grey" both give 0x808080. readValue checks these names before
     * KEYWORDS.
     */
    private static final String[] COLORS = {"black", "white", "red", "green", "blue", "yellow", "gray", "grey",
            "silver", "maroon", "navy", "purple", "orange", "teal", "olive", "lime", "aqua", "fuchsia"};
    private static final int[] RGB = {0, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x808080, 0x808080,
            0xC0C0C0, 0x800000, 0x000080, 0x800080, 0xFFA500, 0x008080, 0x808000, 0x00FF00, 0x00FFFF, 0xFF00FF};

    /** Highest property id that has a value, -1 when none has. */
    public int highestProp = -1;
    /**
     * 64 slots, one per bit of set, so property ids run 0..63.
     */
    private final int[] units = new int[64];
    private final int[] values = new int[64];
    /**
     * Bit p is on once property p has been put. A zero unit or value alone can't show that.
     */
    private long set;

    public StyleSheet() {
    }

    /** Reads the declarations of an inline style; unknown properties and values are skipped. */
    public StyleSheet(String css) {
        HtmlLexer lexer = new HtmlLexer("style", css);
        int[] unitsRead = new int[4];
        int[] valuesRead = new int[4];
        // Scans for a word token (-2) to use as the property name. -1 ends the input, and any
        // other token is skipped.
        while (lexer.tokenType != -1) {
            if (lexer.tokenType != -2) {
                lexer.nextToken(false);
                continue;
            }
            String name = lexer.tokenText.toLowerCase();
            // Without a colon, the outer loop looks at the token just read again, so a word there
            // can start the next declaration.
            if (lexer.nextToken(false) != ':') {
                continue;
            }
            int n = 0;
            // Values run to ';', '}' or the end. The first four readable ones are kept; the rest
            // are read and dropped.
            while (lexer.nextToken(false) != -1 && lexer.tokenType != ';' && lexer.tokenType != '}') {
                if (n < 4 && readValue(lexer, unitsRead, valuesRead, n)) {
                    n++;
                }
            }
            // A declaration with no readable value leaves earlier values as they were.
            if (n > 0) {
                declare(name, unitsRead, valuesRead, n);
            }
        }
    }

    private static boolean readValue(HtmlLexer lexer, int[] unitsRead, int[] valuesRead, int n) {
        // -1 marks a token that gives no value, and the caller doesn't count it.
        int unit = -1;
        int value = lexer.tokenNumber;
        switch (lexer.tokenType) {
            case -7:
                unit = 0;
                break;
            case -8:
                unit = 1;
                break;
            case -9:
                // A unit not in UNITS gives -1, so a length like "3vw" is skipped.
                unit = indexOf(UNITS, lexer.tokenText.toLowerCase());
                break;
            case -6:
                String hex = lexer.tokenText;
                if (hex.length() == 3) {
                    // Three-digit colours double each digit: "f0a" becomes "ff00aa".
                    hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
                            .append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
                }
                try {
                    // Only the low 24 bits are kept: "12345678" gives 0x345678. A digit string too
                    // long for a long throws, and the colour is skipped.
                    value = (int) Long.parseLong(hex, 16) & 0xFFFFFF;
                    unit = 17;
                } catch (NumberFormatException e) {
                    unit = -1;
                }
                break;
            case -2:
                String word = lexer.tokenText.toLowerCase();
                int i;
                if ((i = indexOf(COLORS, word)) >= 0) {
                    unit = 17;
                    value = RGB[i];
                } else if ((i = indexOf(KEYWORDS, word)) >= 0) {
                    unit = 16;
                    value = CODES[i];
                }
                break;
            default:
                break;
        }
        if (unit < 0) {
            return false;
        }
        // Written only on success, so a skipped token leaves slot n for the next value.
        unitsRead[n] = unit;
        valuesRead[n] = value;
        return true;
    }

    /** A style that only sets the font level (0..5: small, medium, large; odd levels bold). */
    static StyleSheet ofFont(int level) {
        StyleSheet sheet = new StyleSheet();
        // Property 7 with unit 19 holds the font level itself, the form StyleResolver turns
        // font-weight and font-size into.
        sheet.put(7, 19, level);
        return sheet;
    }

    private void declare(String name, int[] unitsRead, int[] valuesRead, int n) {
        if (name.equals("padding") || name.equals("margin") || name.equals("border-width")
                || name.equals("border-color") || name.equals("border-style")) {
            // First of four consecutive ids, in the order top, right, bottom, left.
            int first = name.equals("padding") ? 38 : name.equals("margin") ? 44 : name.equals("border-width") ? 30
                    : name.equals("border-color") ? 26 : 34;
            // top, right, bottom, left as in CSS: 1 value for all, 2 for vertical/horizontal, 3 or 4 in order
            for (int side = 0; side < 4; side++) {
                // Example: "margin:1px 2px 3px" takes k 0, 1, 2, 1, giving top 1, right 2, bottom
                // 3, left 2.
                int k = n == 1 ? 0 : n == 2 ? side & 1 : n == 3 ? (side == 3 ? 1 : side) : side;
                put(first + side, unitsRead[k], valuesRead[k]);
            }
        } else if (name.equals("border")) {
            for (int k = 0; k < n; k++) {
                // Each value is placed by its kind: a colour goes to 26-29, a keyword to the
                // styles 34-37, anything else to the widths 30-33. A later value of the same kind
                // overwrites an earlier one.
                int first = unitsRead[k] == 17 ? 26 : unitsRead[k] == 16 ? 34 : 30;
                for (int side = 0; side < 4; side++) {
                    put(first + side, unitsRead[k], valuesRead[k]);
                }
            }
        } else {
            // Other properties keep only their first value.
            int i = indexOf(NAMES, name);
            if (i >= 0) {
                int id = IDS[i];
                // text-decoration is kept as an index (StyleResolver reads property 13 with unit 19 only)
                put(id, id == 13 && unitsRead[0] == 16 ? 19 : unitsRead[0], valuesRead[0]);
            }
        }
    }

    private void put(int prop, int unit, int value) {
        units[prop] = unit;
        values[prop] = value;
        set |= 1L << prop;
        // highestProp only grows. It is the highest id hasValue can find set.
        if (prop > highestProp) {
            highestProp = prop;
        }
    }

    private static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * prop must be 0..63. A long shift uses only the low six bits, so 64 would read bit 0.
     */
    public final boolean hasValue(int prop) {
        return (set >> prop & 1) != 0;
    }

    /** Unit of a property, -1 when it has no value. */
    public final int unitAt(int prop) {
        return hasValue(prop) ? units[prop] : -1;
    }

    /**
     * Returns 0 both for a stored zero and for no value; hasValue tells them apart.
     */
    public final int valueAt(int prop) {
        return hasValue(prop) ? values[prop] : 0;
    }

    public final boolean isEmpty() {
        return set == 0;
    }
}
