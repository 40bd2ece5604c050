package unnamed;

/**
 * The transform of the saved form-input cache (BrowserController.saveCache/loadCache). It works in place and keeps
 * the length: the loader ignores the result of decompress and reads the same array again. compress mixes each byte
 * with a position key and the byte stored before it; decompress undoes that, last byte first.
 */
public final class Compressor {

    public static byte[] compress(byte[] data) {
        if (data != null) {
            int previous = 0;
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) (data[i] ^ key(i) ^ previous);
                previous = data[i];
            }
        }
        return data;
    }

    public static byte[] decompress(byte[] data) {
        if (data != null) {
            for (int i = data.length - 1; i >= 0; i--) {
                data[i] = (byte) (data[i] ^ key(i) ^ (i > 0 ? data[i - 1] : 0));
            }
        }
        return data;
    }

    private static int key(int i) {
        return 0x5A + i * 7;
    }
}
