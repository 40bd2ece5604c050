/*
 * Compares two byte arrays or two char arrays element by element: true for the same reference,
 * including two nulls, and false when only one is null or the lengths differ.
 */
package unnamed;

/** Element-wise array comparison; two nulls are equal. */
public final class ArrayFill {

    public static boolean arraysEqual(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        // The first differing element ends the scan, so equal arrays are the only ones read to the
        // end.
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean arraysEqual(char[] a, char[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
