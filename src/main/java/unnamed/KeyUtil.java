package unnamed;

/**
 * Key codes as the browser sees them after BaseCanvas.translateKey: the MIDP game actions 1 up, 6 down, 2 left,
 * 5 right, 8 fire; -6 / -7 the left / right soft key, -8 clear; '0'..'9', '*', '#' as themselves; -99999 for a key
 * without a known meaning. KeyMapping turns keys into the command codes -2001..-2036 and -20106, of which -2031..-2034
 * move like the arrows (2, 8, 4, 6 on the keypad) and -2035 fires.
 */
public final class KeyUtil {
    private static final int UNKNOWN = -99999;

    /** Raw device codes of the arrows, select and soft keys, with the codes they stand for. */
    private static final int[][] DEVICE_KEYS = {
        {-1, 1}, {-2, 6}, {-3, 2}, {-4, 5}, {-5, 8}, {-6, -6}, {-7, -7}, {-8, -8},
        {-20, 8}, {-21, -6}, {-22, -7}
    };

    /** Maps a raw device key code to the browser's code, or UNKNOWN. */
    public static int mapKey(int keyCode) {
        for (int i = 0; i < DEVICE_KEYS.length; i++) {
            if (DEVICE_KEYS[i][0] == keyCode) {
                return DEVICE_KEYS[i][1];
            }
        }
        return UNKNOWN;
    }

    public static boolean isValidKey(int code) {
        return code != UNKNOWN;
    }

    /** The keypad keys '0'..'9', '*' and '#', which keep their own code. */
    public static boolean isNumberKey(int code) {
        return isDigitKey(code) || code == 42 || code == 35;
    }

    public static boolean isDigitKey(int code) {
        return code >= 48 && code <= 57;
    }

    public static boolean isUpDownKey(int code) {
        return code == 1 || code == 6;
    }

    public static boolean isLeftRightKey(int code) {
        return code == 2 || code == 5;
    }

    public static boolean isNavigationKey(int code) {
        return isUpDownKey(code) || isLeftRightKey(code);
    }

    public static boolean isSoftKey(int code) {
        return code == -6 || code == -7;
    }

    /** The clear key, or DEL on a full keyboard. */
    public static boolean isClearKey(int code) {
        return code == -8 || code == 127;
    }

    /** The keys that give the window a command: the soft keys and the command codes that KeyMapping gives to keys. */
    public static boolean isCommandKey(int code) {
        return isSoftKey(code) || code <= -2001 && code >= -2036 || code == -20106;
    }

    /** The command codes that move like the arrows (-2035, the virtual fire, is tested apart, as 8 is). */
    public static boolean isVirtualKey(int code) {
        return code <= -2031 && code >= -2034;
    }

    /** Keys that KeyMapping's keypad table (mode 0) maps: the keypad keys and the '#' + key pairs (-1001..-1999). */
    public static boolean isHandled(int code) {
        return isNumberKey(code) || code < -1000 && code > -2000;
    }
}
