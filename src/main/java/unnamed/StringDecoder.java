package unnamed;

/**
 * UTF-8 decoding over byte ranges (page records, the language pack, the "/data" resource).
 * Bytes that are not valid UTF-8 are taken as single ISO-8859-1 characters; the inverse is ByteUtil.toBytes.
 */
public final class StringDecoder {

    public static String decode(byte[] data) {
        if (data == null) {
            return null;
        }
        return decode(data, 0, data.length);
    }

    /** Reads a string stored as a big-endian u2 byte length followed by its UTF-8 bytes at pos. */
    public static String decode(byte[] data, int pos) {
        if (data == null || pos < 0) {
            return null;
        }
        return decode(data, pos + 2, StreamUtil.readShortAt(data, pos));
    }

    public static String decode(byte[] data, int off, int len) {
        if (data == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer(len > 0 ? len : 0);
        decode(data, off, len, buffer);
        return buffer.toString();
    }

    public static void decode(byte[] data, int off, int len, StringBuffer out) {
        int end = off + len;
        int i = off;
        while (i < end) {
            int b = data[i] & 0xFF;
            int count = b >= 0xF0 && b < 0xF8 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : 0;
            if (b >= 0xF8 || count > 0 && !isSequence(data, i + 1, count, end)) {
                count = 0;
            }
            if (count == 0) {
                out.append((char) b);
            } else {
                int code = b & (0x3F >> count);
                for (int k = 1; k <= count; k++) {
                    code = code << 6 | data[i + k] & 0x3F;
                }
                if (code >= 0x10000) {
                    code -= 0x10000;
                    out.append((char) (0xD800 + (code >> 10))).append((char) (0xDC00 + (code & 0x3FF)));
                } else {
                    out.append((char) code);
                }
            }
            i += count + 1;
        }
    }

    private static boolean isSequence(byte[] data, int from, int count, int end) {
        if (from + count > end) {
            return false;
        }
        for (int k = 0; k < count; k++) {
            if ((data[from + k] & 0xC0) != 0x80) {
                return false;
            }
        }
        return true;
    }
}
