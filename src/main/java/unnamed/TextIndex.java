package unnamed;

/** The texts of a page's text items in document order; the index of a text is its line number (find in page). */
public final class TextIndex {
    public short count;
    private String[] texts = new String[16];

    /** Adds a text and returns its line number. */
    final int add(String text) {
        if (count == texts.length) {
            String[] grown = new String[count << 1];
            System.arraycopy(texts, 0, grown, 0, count);
            texts = grown;
        }
        texts[count] = text;
        return count++;
    }

    public final String get(int line) {
        return line < 0 || line >= count ? null : texts[line];
    }
}
