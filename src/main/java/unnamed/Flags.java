/*
 * Tests, sets and clears bits in int flag words; clearFlags clears only bit 0.
 */
package unnamed;

/**
 * Bit tests on flag words.
 */
public final class Flags {
    public static boolean isSet(final int value, final int mask) {
        return (value & mask) != 0;
    }

    public static int setFlags(final int value, final int mask) {
        return value | mask;
    }

    public static int clearFlags(final int value) {
        return value & ~1;
    }
}
