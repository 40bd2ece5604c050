package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers: closing that never throws, reading a whole stream, and big-endian numbers inside arrays. */
public final class StreamUtil {

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    public static void close(FileConn file) {
        if (file != null) {
            try {
                file.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads in to its end, or only its first expected bytes when expected is not negative, chunk bytes at a time.
     * Null for a null stream.
     */
    public static byte[] readAll(InputStream in, int expected, int chunk) throws java.io.IOException {
        if (in == null) {
            return null;
        }
        if (expected >= 0) {
            byte[] data = new byte[expected];
            int total = 0;
            int count;
            while (total < expected && (count = in.read(data, total, Math.min(chunk, expected - total))) != -1) {
                total += count;
            }
            if (total == expected) {
                return data;
            }
            byte[] shorter = new byte[total];
            System.arraycopy(data, 0, shorter, 0, total);
            return shorter;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buffer = new byte[chunk];
        int count;
        while ((count = in.read(buffer, 0, chunk)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /** The unsigned big-endian 16-bit number at data[off]. */
    public static int readShortAt(byte[] data, int off) {
        return (data[off] & 0xFF) << 8 | data[off + 1] & 0xFF;
    }

    /** The 32-bit number kept in data[off] (high half) and data[off + 1] (low half), see writeShortAt. */
    public static int readShortAt(char[] data, int off) {
        return data[off] << 16 | data[off + 1];
    }

    /** Keeps a whole int (e.g. a String hash) in two chars. */
    public static void writeShortAt(char[] data, int off, int value) {
        data[off] = (char) (value >>> 16);
        data[off + 1] = (char) value;
    }
}
