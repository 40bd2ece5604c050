/*
 * Encodes bytes as Base64 characters by packing each three input bytes into a 24-bit group and
 * splitting it into four 6-bit indexes into ALPHABET.
 */
package unnamed;

/** Base64 (standard alphabet, '=' padding) for the client data sent with server download requests. */
public final class Base64 {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static char[] encode(byte[] data) {
        int length = data.length;
        // Four characters for each started group of three bytes: 2 bytes give 4 characters, 4
        // bytes give 8, and an empty array gives none.
        char[] out = new char[(length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < length; i += 3) {
            int remaining = length - i;
            int bits = (data[i] & 0xFF) << 16;
            if (remaining > 1) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (remaining > 2) {
                bits |= data[i + 2] & 0xFF;
            }
            out[o++] = ALPHABET[bits >> 18 & 0x3F];
            out[o++] = ALPHABET[bits >> 12 & 0x3F];
            // A short last group is padded with '=': the bytes 0x4D 0x61 give bits 0x4D6100 and
            // the text "TWE=".
            out[o++] = remaining > 1 ? ALPHABET[bits >> 6 & 0x3F] : '=';
            out[o++] = remaining > 2 ? ALPHABET[bits & 0x3F] : '=';
        }
        return out;
    }
}
