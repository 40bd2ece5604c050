/*
 * Keeps one Device whose int flags holds capability bits, first read from the MIDlet property
 * "uc-device" and then added to by refresh(), which measures the canvas size, pointer and repeat
 * events, display colour and alpha levels, and total memory. Most static queries either test one
 * bit through has(), which turns a bit number into a mask, or read a measured static field.
 * isHighEnd, isLowMemory and the checks built on them derive from totalMemory and width. Until
 * refresh() runs, the fields keep their defaults of 240x320, colour, and totalMemory 0.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * The device profile: what the phone can do, measured at start (screen, colours, pointer, memory, file API,
 * permissions) plus the bits of the MIDlet property "uc-device" for what cannot be measured. Each bit n of
 * flags is one capability; setFlag(n) sets it at run time.
 */
public final class Device {
    /**
     * These are bit numbers, not masks: has(TOUCH) tests mask 1 << 1 = 2, and has(NORMAL_SCREEN)
     * tests 1 << 23 = 0x800000.
     */
    private static final int TOUCH = 1;
    private static final int FULL_KEYBOARD = 2;
    private static final int FEW_ALPHA_LEVELS = 3;
    private static final int SWAP_SOFT_KEYS = 4;
    private static final int TIMER_REPEAT = 5;
    private static final int PHOTO_CAPTURE = 6;
    private static final int EXIT_ON_LAUNCH = 7;
    private static final int LAUNCH_FAILS = 8;
    private static final int NAND_STORAGE = 9;
    private static final int SOFT_KEYS_ONLY = 10;
    private static final int ROUND_SPINNER = 11;
    private static final int MIRRORED_TABS = 12;
    private static final int ALT_PROMPT = 14;
    private static final int PLAIN_PAINT = 15;
    private static final int NO_JAVA_FILES = 16;
    private static final int NO_JAVA_INSTALL = 17;
    private static final int NO_NATIVE_INPUT = 19;
    private static final int EXTRA_MENU = 20;
    private static final int NO_DOWNLOAD_LIST = 21;
    private static final int NORMAL_SCREEN = 23;
    private static final int LOW_MEMORY_HANDLED = 29;

    private static Device instance;
    /**
     * Width, height and colour keep these defaults until refresh() measures the canvas.
     */
    private static int width = 240;
    private static int height = 320;
    private static boolean color = true;
    /**
     * Stays 0 until refresh(), which makes both isHighEnd and isLowMemory false.
     */
    private static long totalMemory;
    /**
     * Captured only once, when the first getInstance call finds Config not yet initialized.
     */
    private static boolean firstRun;
    /**
     * Bits are only ever ORed in, never cleared, so a property bit survives any later measurement.
     */
    private int flags;

    public static Device getInstance() {
        if (instance == null) {
            instance = new Device();
            // Without a MIDlet instance the property cannot be read, and flags start at 0.
            String bits = WebClient.instance == null ? null : WebClient.instance.getAppProperty("uc-device");
            // The trimmed property text is parsed by HtmlLexer.parseIntOrHex, with 0 as its second
            // argument.
            instance.flags = HtmlLexer.isEmpty(bits) ? 0 : HtmlLexer.parseIntOrHex(bits.trim(), 0);
            firstRun = !Config.isInitialized();
        }
        return instance;
    }

    // Measures the device.
    public static void refresh() {
        final Device device = getInstance();
        Canvas canvas = WebClient.engine;
        if (canvas == null) {
            // When there is no engine, a blank canvas is made only to read its size and event
            // support; it is never shown.
            canvas = new Canvas() {
                protected void paint(final Graphics g) {
                }
            };
        }
        width = canvas.getWidth();
        height = canvas.getHeight();
        // Measurement can only add bits, so a profile bit stays set even when the phone reports
        // otherwise.
        if (canvas.hasPointerEvents()) {
            device.setFlag(TOUCH);
        }
        if (!canvas.hasRepeatEvents()) {
            device.setFlag(TIMER_REPEAT);
        }
        if (WebClient.instance != null) {
            final Display display = Display.getDisplay(WebClient.instance);
            color = display.isColor();
            // MIDP reports at least 2 levels (fully opaque and fully transparent), so a result of
            // 2 means there is no partial transparency.
            if (display.numAlphaLevels() <= 2) {
                device.setFlag(FEW_ALPHA_LEVELS);
            }
        }
        totalMemory = Runtime.getRuntime().totalMemory();
    }

    public final void setFlag(final int bit) {
        // For example, setFlag(23) does flags |= 0x800000.
        this.flags |= 1 << bit;
    }

    /**
     * This takes a mask, whereas setFlag takes a bit number: hasFlag(4) tests bit 2,
     * FULL_KEYBOARD.
     */
    public static boolean hasFlag(final int mask) {
        return (getInstance().flags & mask) != 0;
    }

    private static boolean has(final int bit) {
        return hasFlag(1 << bit);
    }

    // ---- screen and input

    public static int screenWidth() {
        return width;
    }

    public static int screenHeight() {
        return height;
    }

    public static boolean useNormalScreen() {
        return has(NORMAL_SCREEN);
    }

    public static boolean useFullScreen() {
        return !useNormalScreen();
    }

    public static boolean isWideLayout() {
        return width > height;
    }

    public static boolean isColorSupported() {
        return color;
    }

    public static boolean isTouchDevice() {
        return has(TOUCH);
    }

    public static boolean isFullKeyboard() {
        // Also true whenever KeyMapping.isQwerty() says so, even with the profile bit clear.
        return has(FULL_KEYBOARD) || KeyMapping.isQwerty();
    }

    public static boolean needsTimerRepeat() {
        return has(TIMER_REPEAT);
    }

    public static boolean swapSoftKeys() {
        return has(SWAP_SOFT_KEYS);
    }

    public static boolean usesSoftKeys() {
        return has(SOFT_KEYS_ONLY);
    }

    // The phone's own text box may be opened: the profile allows it and none is showing now.
    public static boolean isNativeInputSupported() {
        return !has(NO_NATIVE_INPUT);
    }

    public static boolean isNativeInputBlocked() {
        return WebClient.instance != null && Display.getDisplay(WebClient.instance).getCurrent() instanceof TextBox;
    }

    public static boolean isPaused() {
        return WebClient.engine == null || !WebClient.engine.isShown();
    }

    public static boolean isFirstRun() {
        // Calling getInstance first ensures firstRun has been computed.
        getInstance();
        return firstRun;
    }

    // ---- painting

    public static boolean supportsAlpha() {
        return !has(FEW_ALPHA_LEVELS);
    }

    public static boolean shadowsEnabled() {
        // Needs both partial alpha and a high-end device.
        return supportsAlpha() && isHighEnd();
    }

    public static boolean supportsCachedPaint() {
        return !has(PLAIN_PAINT);
    }

    public static boolean usesRoundSpinner() {
        return has(ROUND_SPINNER);
    }

    public static boolean mirrorsTabImage() {
        return has(MIRRORED_TABS);
    }

    public static boolean usesAltPrompt() {
        return has(ALT_PROMPT);
    }

    public static boolean isExtraMenuEnabled() {
        return has(EXTRA_MENU);
    }

    // ---- memory

    public static boolean isHighEnd() {
        // 4L * 1024 * 1024 is 4194304 bytes; a phone with 2 MB total, or one 176 pixels wide, is
        // not high-end, and neither is any phone before refresh().
        return totalMemory >= 4L * 1024 * 1024 && width >= 240;
    }

    public static boolean isLowMemory() {
        // Below 1048576 bytes; an unmeasured total of 0 is not counted as low.
        return totalMemory > 0 && totalMemory < 1024L * 1024;
    }

    public static boolean isSlowDevice() {
        return !isHighEnd();
    }

    public static long getUsedMemory() {
        final Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static boolean isLowMemoryHandled() {
        return has(LOW_MEMORY_HANDLED);
    }

    public static void collectGarbage() {
        System.gc();
    }

    // True while less than the given number of bytes is free: the caller then frees caches.
    public final boolean isAllowed(final int bytes) {
        // For example, with 500 KB free and bytes = 1048576 this returns true.
        return Runtime.getRuntime().freeMemory() < bytes;
    }

    // Text boxes hold at most this many characters.
    public final int clampToLimit(final int size) {
        // For a size of 5000 this returns 2048 on a low-memory phone and 5000 otherwise, while
        // 12000 becomes 10000 on other phones.
        return Math.min(size, isLimitEnabled() ? 2048 : 10000);
    }

    public static boolean isLimitEnabled() {
        return isLowMemory();
    }

    // ---- files, downloads and other applications

    // The phone's file API is there.
    public static boolean canOpenFiles() {
        try {
            // This only checks that the class can be loaded; catching Throwable also covers
            // linkage errors.
            Class.forName("com.motorola.io.FileConnection");
            return true;
        }
        catch (Throwable ex) {
            return false;
        }
    }

    public static boolean hasNandStorage() {
        return has(NAND_STORAGE);
    }

    public static boolean canUpload() {
        return canOpenFiles() || isPhotoMode();
    }

    public static boolean isPhotoMode() {
        return has(PHOTO_CAPTURE);
    }

    // The user or the signature of the MIDlet allows reading files.
    public static boolean isTrusted() {
        // MIDP's checkPermission returns 1 for allowed, 0 for denied and -1 for unknown, and only
        // 1 counts here.
        return WebClient.instance != null && WebClient.instance.checkPermission("javax.microedition.io.Connector.file.read") == 1;
    }

    // Downloads may be resumed without asking for the network each time.
    public static boolean isUnlocked() {
        return WebClient.instance != null && WebClient.instance.checkPermission("javax.microedition.io.Connector.http") == 1;
    }

    public static boolean supportsDownloadList() {
        return !has(NO_DOWNLOAD_LIST);
    }

    public static boolean supportsJavaInstall() {
        return !has(NO_JAVA_INSTALL);
    }

    public static boolean restrictsJavaFiles() {
        return has(NO_JAVA_FILES);
    }

    public static boolean exitOnExternalLaunch() {
        return has(EXIT_ON_LAUNCH);
    }

    public static boolean confirmExternalLaunch() {
        return has(LAUNCH_FAILS);
    }

    // Tells the user that a transfer ended, with sound and vibration as set.
    public static void onTransferFinished() {
        if (WebClient.instance == null) {
            return;
        }
        final Display display = Display.getDisplay(WebClient.instance);
        if (Config.isVibrateOn()) {
            // Vibrates for 300 milliseconds.
            display.vibrate(300);
        }
        if (Config.isSoundOn()) {
            AlertType.INFO.playSound(display);
        }
    }
}
