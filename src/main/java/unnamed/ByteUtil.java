package unnamed;

import cn.uc.application.app.WebClient;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The browser's shared helpers: fonts by id, text measuring and wrapping, UTF-8 bytes, image headers and decoding,
 * alerts, the SMS sender, the status-bar clock, and the fling (swipe) velocity of the pointer.
 *
 * A font id is the MIDP size (0 medium, 8 small, 16 large) plus the MIDP style bits (1 bold, 2 italic, 4 underlined),
 * as fontCode builds it; javax.microedition.lcdui.Font gives the system font for it.
 */
public final class ByteUtil {
    private static final int FONT_IDS = 32;
    private static final Font[] fonts = new Font[FONT_IDS];
    private static final int[] lineHeights = new int[FONT_IDS];
    /** Per font id: how far below the top of a line the glyphs of the font start (top-anchored drawing). */
    public static int[] baselineOffsets = new int[FONT_IDS];
    /** The font id of the browser's bars, menus and forms (BrowserScreen.barFont). */
    public static byte barFont = (byte) fontCode(Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** The font id of the message panel (BrowserScreen.panelFont). */
    public static int panelFont = fontCode(Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static Image placeholderImage;
    /** The upload byte limit chosen in the settings (LocaleLoader.applyUploadLimit). */
    public static int uploadLimit = 51199;
    public static String clockText;
    public static long lastClockUpdate;
    /** The message that WorkerThread 10 sends (BrowserScreen.submitSmsForm, sendPendingSms). */
    public static String smsNumber;
    public static String smsText;

    /** The fling speed in pixels a second along x and y; PageWindow slows it down while it scrolls. */
    public static int velocityX;
    public static int velocityY;
    private static final int TRAIL = 8;
    private static final int[] trailX = new int[TRAIL];
    private static final int[] trailY = new int[TRAIL];
    private static final long[] trailTime = new long[TRAIL];
    private static int trailCount;

    // ---- start-up ----------------------------------------------------------------------------------------------

    /** Forgets the fonts and their metrics, e.g. when the device or the font setting changed. */
    public static void reset() {
        // The first pass clears every entry, so the second builds new Font objects and metrics for
        // all 32 ids.
        for (int id = 0; id < FONT_IDS; id++) {
            fonts[id] = null;
            lineHeights[id] = 0;
        }
        for (int id = 0; id < FONT_IDS; id++) {
            applyFont(id);
        }
        resetFling();
    }

    /** The start of the browser: the image shown for pictures that cannot be decoded; on a first run, fresh metrics. */
    public static void init(boolean freshInstall) {
        // A zero line height for barFont means the fonts were not measured yet.
        if (freshInstall || lineHeights[barFont] == 0) {
            reset();
        }
        Image image = Image.createImage(12, 12);
        Graphics g = image.getGraphics();
        g.setColor(0xF0F0F0);
        g.fillRect(0, 0, 12, 12);
        g.setColor(0xA0A0A0);
        g.drawRect(0, 0, 11, 11);
        g.drawLine(3, 8, 8, 3);
        placeholderImage = image;
    }

    /**
     * Chooses the fonts of the browser's own parts for the screen: the size set in the settings (Config.textSize
     * 0 small, 1 medium, 2 large; small on screens narrower than 176 pixels) for the bars and menus, its bold form
     * for the message panel. reloadFonts drops the fonts measured before.
     */
    public static void init(BrowserScreen screen, boolean reloadFonts) {
        if (reloadFonts) {
            reset();
        }
        int size = Config.textSize == 2 ? Font.SIZE_LARGE : Config.textSize == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        // Below 176 pixels wide the small size wins over the setting.
        if (screen.getWidth() < 176) {
            size = Font.SIZE_SMALL;
        }
        // Only the ids change here; metrics of a font are taken on first use by fontHeight.
        barFont = (byte) fontCode(Font.STYLE_PLAIN, size);
        panelFont = fontCode(Font.STYLE_BOLD, size);
    }

    // ---- fonts -------------------------------------------------------------------------------------------------

    public static int fontCode(int style, int size) {
        // Size takes bits 8 and 16, style bits 1, 2 and 4, so an id is below 32. Example: bold
        // large is 16 | 1 = 17.
        return size & 24 | style & 7;
    }

    /** The font a painter draws with: its own, or the browser's font when it has none (-1). */
    public static int fontFor(int painterFont) {
        return painterFont < 0 ? barFont : painterFont;
    }

    public static Font getFont(int id) {
        // Masking to five bits keeps any id inside the arrays; -1 first becomes barFont.
        id = fontFor(id) & FONT_IDS - 1;
        Font font = fonts[id];
        if (font == null) {
            int size = id & 24;
            // Size bits 24 (both set) are no MIDP size and are read as large.
            fonts[id] = font = Font.getFont(Font.FACE_SYSTEM, id & 7, size == 24 ? Font.SIZE_LARGE : size);
        }
        return font;
    }

    /**
     * Measures the font id: its line height is the font height or, if larger, the height of a CJK glyph (taken as
     * its width), and baselineOffsets centres the font's own height in that line.
     */
    public static void applyFont(int id) {
        id = fontFor(id) & FONT_IDS - 1;
        Font font = getFont(id);
        int height = Math.max(font.getHeight(), font.charWidth('\u56fd'));
        lineHeights[id] = height;
        // Half the extra room goes above the glyphs. Example: font height 14 in an 18 pixel line
        // gives an offset of 2.
        baselineOffsets[id] = height - font.getHeight() >> 1;
    }

    public static int fontHeight(int id) {
        int index = fontFor(id) & FONT_IDS - 1;
        if (lineHeights[index] == 0) {
            applyFont(index);
        }
        return lineHeights[index];
    }

    public static int stringWidth(int id, String text) {
        return text == null ? 0 : getFont(id).stringWidth(text);
    }

    public static int charWidth(int id, char ch) {
        return getFont(id).charWidth(ch);
    }

    public static int charsWidth(int id, char[] chars) {
        return charsWidth(id, chars, 0, chars.length);
    }

    public static int charsWidth(int id, char[] chars, int off, int len) {
        return getFont(id).charsWidth(chars, off, len);
    }

    public static int averageCharWidth(int id) {
        String sample = "abcdefghijklmnopqrstuvwxyz";
        return getFont(id).stringWidth(sample) / sample.length();
    }

    /** The width of the widest of the usual glyphs (W, M and a CJK glyph). */
    public static int getMaxCharWidth(int id) {
        Font font = getFont(id);
        return Math.max(Math.max(font.charWidth('W'), font.charWidth('M')), font.charWidth('\u56fd'));
    }

    /** The room to leave beside text of the font: the width of a space. */
    public static int fontPadding(int id) {
        return getFont(id).charWidth(' ');
    }

    /**
     * Breaks text into lines no wider than width: at line breaks, after the last space that fits, or between any
     * two characters (CJK text). A null font means the font id. There is always at least one line.
     */
    public static char[][] wrapText(String text, int width, Font font, int fontId) {
        if (font == null) {
            font = getFont(fontId);
        }
        char[] chars = text == null ? new char[0] : text.toCharArray();
        int length = chars.length;
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = start;
            int lineWidth = 0;
            int lastSpace = -1;
            while (end < length && chars[end] != '\n') {
                int w = font.charWidth(chars[end]);
                // end > start lets a character wider than width stand alone on its line, so the
                // loop always moves on.
                if (lineWidth + w > width && end > start) {
                    break;
                }
                if (chars[end] == ' ') {
                    lastSpace = end;
                }
                lineWidth += w;
                end++;
            }
            int next = end;
            if (end < length) {
                if (chars[end] == '\n') {
                    next = end + 1;
                } else if (lastSpace > start) {
                    end = lastSpace;
                    next = lastSpace + 1;
                }
            }
            char[] line = new char[end - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            // A trailing '\n' adds no empty last line; null or "" still give one empty line.
            if (next >= length) {
                break;
            }
            start = next;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    // ---- text --------------------------------------------------------------------------------------------------

    /** text as UTF-8 bytes (StringDecoder.decode reads them back); null for null. */
    public static byte[] toBytes(String text) {
        if (text == null) {
            return null;
        }
        int length = text.length();
        // Three bytes per char is enough: a surrogate pair takes four bytes for two chars.
        byte[] bytes = new byte[length * 3];
        int n = 0;
        for (int i = 0; i < length; i++) {
            int ch = text.charAt(i);
            // A lone surrogate fails this test and is written as three bytes like any other char
            // below 0x10000.
            if (ch >= 0xD800 && ch < 0xDC00 && i + 1 < length && text.charAt(i + 1) >= 0xDC00 && text.charAt(i + 1) < 0xE000) {
                // Example: U+1F600 is D83D DE00; 0x10000 + (0x3D << 10) + 0x200 = 0x1F600, written
                // F0 9F 98 80.
                ch = 0x10000 + (ch - 0xD800 << 10) + (text.charAt(++i) - 0xDC00);
                bytes[n++] = (byte) (0xF0 | ch >> 18);
                bytes[n++] = (byte) (0x80 | ch >> 12 & 0x3F);
                bytes[n++] = (byte) (0x80 | ch >> 6 & 0x3F);
                bytes[n++] = (byte) (0x80 | ch & 0x3F);
            } else if (ch < 0x80) {
                bytes[n++] = (byte) ch;
            } else if (ch < 0x800) {
                // Example: 'é' (0xE9) becomes C3 A9.
                bytes[n++] = (byte) (0xC0 | ch >> 6);
                bytes[n++] = (byte) (0x80 | ch & 0x3F);
            } else {
                bytes[n++] = (byte) (0xE0 | ch >> 12);
                bytes[n++] = (byte) (0x80 | ch >> 6 & 0x3F);
                bytes[n++] = (byte) (0x80 | ch & 0x3F);
            }
        }
        byte[] result = new byte[n];
        System.arraycopy(bytes, 0, result, 0, n);
        return result;
    }

    /** text with every from replaced by to. */
    public static String replace(String text, String from, String to) {
        // An empty from would match everywhere without moving on, so text comes back unchanged; a
        // null to removes every from.
        if (text == null || HtmlLexer.isEmpty(from)) {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length());
        int start = 0;
        int at;
        while ((at = text.indexOf(from, start)) != -1) {
            buffer.append(text.substring(start, at)).append(HtmlLexer.nullToEmpty(to));
            start = at + from.length();
        }
        return buffer.append(text.substring(start)).toString();
    }

    /** A phone number as dialled: its digits, with a leading '+' kept. */
    public static String cleanNumber(String number) {
        StringBuffer buffer = new StringBuffer();
        if (number != null) {
            number = number.trim();
            for (int i = 0; i < number.length(); i++) {
                char ch = number.charAt(i);
                // '+' counts only as the first character after trimming. Example: " +44 20-7 "
                // gives "+44207".
                if (ch >= '0' && ch <= '9' || ch == '+' && i == 0) {
                    buffer.append(ch);
                }
            }
        }
        return buffer.toString();
    }

    public static String formatInt(int value) {
        return String.valueOf(value);
    }

    /** A byte count as "512B", "12.3K" or "1.2M". */
    public static String formatSize(long size) {
        if (size < 1024L) {
            return new StringBuffer().append(size).append('B').toString();
        }
        boolean mega = size >= 1048576L;
        // Tenths are cut, not rounded. Example: 1536 gives 15 tenths, "1.5K"; 2047 gives "1.9K".
        long tenths = size * 10L / (mega ? 1048576L : 1024L);
        return new StringBuffer().append(tenths / 10L).append('.').append(tenths % 10L).append(mega ? 'M' : 'K').toString();
    }

    /** The dots after a hint while something loads: none to three, one more every 400 ms. */
    public static char[] progressChars() {
        // Four steps of 400 ms, so the dots repeat every 1.6 s.
        char[] dots = new char[(int) (System.currentTimeMillis() / 400L % 4L)];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = '.';
        }
        return dots;
    }

    // ---- images ------------------------------------------------------------------------------------------------

    /** The image "/" + name + ".png" of the jar; null if it is missing. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(new StringBuffer().append('/').append(name).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }

    public static Image decodeImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * {width, height} of the PNG, GIF, JPEG or BMP image in data, read from its header; other data is decoded to
     * learn it. {-1, -1} when it is no image.
     */
    public static int[] getImageSize(byte[] data) {
        int[] size = {-1, -1};
        // Ten bytes is the least the GIF test reads; shorter data is not decoded either.
        if (data == null || data.length < 10) {
            return size;
        }
        int length = data.length;
        if ((data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' && length >= 24) {
            // PNG keeps width and height as 32-bit numbers at 16 and 20 in its IHDR chunk, joined
            // here from two 16-bit halves.
            size[0] = StreamUtil.readShortAt(data, 16) << 16 | StreamUtil.readShortAt(data, 18);
            size[1] = StreamUtil.readShortAt(data, 20) << 16 | StreamUtil.readShortAt(data, 22);
        } else if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            // GIF keeps the screen size little-endian at 6 and 8.
            size[0] = (data[7] & 0xFF) << 8 | data[6] & 0xFF;
            size[1] = (data[9] & 0xFF) << 8 | data[8] & 0xFF;
        } else if (data[0] == 'B' && data[1] == 'M' && length >= 26) {
            size[0] = (data[19] & 0xFF) << 8 | data[18] & 0xFF;
            // BMP width and height are little-endian at 18 and 22; only their low 16 bits are
            // read, and a negative height (rows stored top-down) counts by its size.
            size[1] = Math.abs((short) ((data[23] & 0xFF) << 8 | data[22] & 0xFF));
        } else if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            int i = 2;
            while (i + 8 < length && (data[i] & 0xFF) == 0xFF) {
                int marker = data[i + 1] & 0xFF;
                // SOF markers C0 to CF hold the size, but C4, C8 and CC are other segments; height
                // comes at +5, before width at +7.
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    size[1] = StreamUtil.readShortAt(data, i + 5);
                    size[0] = StreamUtil.readShortAt(data, i + 7);
                    break;
                }
                // A 0xFF after 0xFF is fill and skipped alone; other segments are skipped by their
                // length, which counts its own two bytes.
                i += marker == 0xFF ? 1 : 2 + StreamUtil.readShortAt(data, i + 2);
            }
        }
        // Decoding the whole image is only the fallback when the header gave no size; an
        // undecodable image gives {-1, -1}.
        if (size[0] <= 0 || size[1] <= 0) {
            try {
                Image image = decodeImage(data, length);
                size[0] = image.getWidth();
                size[1] = image.getHeight();
            } catch (Exception e) {
                size[0] = size[1] = -1;
            }
        }
        return size;
    }

    /** The key of a decoded (and scaled) image in the image cache: the data, its index in the page and the size. */
    public static Long imageKey(byte[] data, int index, int width, int height) {
        // identityHashCode ties the key to this array: the same bytes in another array make
        // another key. The hash part fills the upper 32 bits, width bits 16 to 31, height bits 0
        // to 15, each size cut to 16 bits.
        long key = (long) (System.identityHashCode(data) * 31 + index) << 32;
        return new Long(key | (long) (width & 0xFFFF) << 16 | (long) (height & 0xFFFF));
    }

    // ---- resources and system ----------------------------------------------------------------------------------

    /** The bytes of the jar resource path, looked up through owner's class; null if it is missing. */
    public static byte[] readResource(String path, Object owner) {
        InputStream in = null;
        try {
            return StreamUtil.readAll(in = owner.getClass().getResourceAsStream(path), -1, 1024);
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtil.close(in);
        }
    }

    /** A system property (e.g. the JSR-75 folder names), null if the device has none or refuses it. */
    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** Drops the decoded images (page pictures are decoded again when shown) and collects the garbage. */
    public static void clearBuffers() {
        ImageLoader.clearCache();
        System.gc();
    }

    public static void closeQuietly(DataSource source) {
        if (source != null) {
            try {
                source.close();
            } catch (Exception e) {
            }
        }
    }

    /** How many pages a tab keeps for going back: one per 256 KB of heap, 2 to 9. */
    public static int maxPages() {
        // totalMemory >> 18 counts 256 KB blocks. Example: 1 MB gives 4 pages, 4 MB is held to 9.
        long pages = Runtime.getRuntime().totalMemory() >> 18;
        return (int) Math.max(2L, Math.min(9L, pages));
    }

    /** Sorts the columns of rows by rows[1], largest first, moving the other rows along (rows[0]: their indexes). */
    public static int[][] sortRows(int[][] rows) {
        // An insertion sort, so columns with equal rows[1] keep their order; every row must be at
        // least as long as rows[1].
        int count = rows[1].length;
        for (int i = 1; i < count; i++) {
            for (int j = i; j > 0 && rows[1][j - 1] < rows[1][j]; j--) {
                for (int r = 0; r < rows.length; r++) {
                    int swap = rows[r][j];
                    rows[r][j] = rows[r][j - 1];
                    rows[r][j - 1] = swap;
                }
            }
        }
        return rows;
    }

    public static void copyRects(Vector source, Vector target) {
        for (int i = 0; i < source.size(); i++) {
            target.addElement(source.elementAt(i));
        }
    }

    /**
     * Sends the message smsNumber / smsText set up. MicroEmulator 2.0.4 has no javax.wireless.messaging, so the
     * phone's own messaging is asked for it with an "sms:" platform request.
     */
    public static void sendSms(String number, String text) {
        StringBuffer url = new StringBuffer("sms:").append(cleanNumber(number));
        if (HtmlLexer.isNotEmpty(text)) {
            // The body is URL-encoded into the request; with no text the request holds only the
            // number.
            url.append("?body=").append(UrlUtil.encode(text));
        }
        try {
            WebClient.instance.platformRequest(url.toString());
        } catch (Exception e) {
            // A refused or failed request shows a note over the current screen.
            showScreen(Display.getDisplay(WebClient.instance), Strings.get(144), null);
        }
    }

    // ---- alerts ------------------------------------------------------------------------------------------------

    /** A short note over the screen, then next (the current screen when null). */
    public static void showScreen(Display display, String text, Displayable next) {
        showScreen(display, text, next, 1);
    }

    /** A note of the given kind (alertType), then next; a warning (2) stays until it is dismissed. */
    public static void showScreen(Display display, String text, Displayable next, int type) {
        Alert alert = new Alert(null, text, null, alertType(type));
        // Warnings and errors (2 and 3) stay until dismissed; other notes close after 2 s.
        alert.setTimeout(type >= 2 ? Alert.FOREVER : 2000);
        display.setCurrent(alert, backTo(display, next));
    }

    /**
     * Asks to confirm text: command goes to the browser's command handler (e.g. closeCommand clears a list), the
     * cancel command returns to back. type picks the AlertType (0 confirmation), timeout is in ms (0: until answered).
     */
    public static void showAlert(final Display display, String text, Displayable back, int type, int timeout, final Command command) {
        Alert alert = new Alert(null, text, null, alertType(type));
        // With two commands MIDP makes the alert modal, so it stays until a command is chosen
        // whatever timeout says.
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        final Displayable next = backTo(display, back);
        final Command cancel = new Command(Strings.get(417), Command.BACK, 1);
        alert.addCommand(command);
        alert.addCommand(cancel);
        // The listener replaces the alert's default dismiss, so cancel must set next itself; next
        // is fixed when the alert is shown.
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == command) {
                    BrowserScreen.getInstance().commandAction(c, d);
                } else {
                    display.setCurrent(next);
                }
            }
        });
        display.setCurrent(alert);
    }

    private static AlertType alertType(int type) {
        switch (type) {
            case 0:
                return AlertType.CONFIRMATION;
            case 2:
                return AlertType.WARNING;
            case 3:
                return AlertType.ERROR;
            default:
                return AlertType.INFO;
        }
    }

    private static Displayable backTo(Display display, Displayable next) {
        if (next == null) {
            next = display.getCurrent();
        }
        // display.setCurrent(alert, next) refuses an Alert as next, so an alert or no current
        // screen falls back to the browser screen.
        return next == null || next instanceof Alert ? BrowserScreen.getInstance() : next;
    }

    // ---- fling -------------------------------------------------------------------------------------------------

    public static void resetFling() {
        trailCount = 0;
        velocityX = 0;
        velocityY = 0;
    }

    /** Records where the pointer was dragged at time (ms); the last few points are kept. */
    public static void addPoint(int x, int y, long time) {
        if (trailCount == TRAIL) {
            // With eight points kept the oldest is shifted out, so the trail holds the latest
            // eight.
            System.arraycopy(trailX, 1, trailX, 0, TRAIL - 1);
            System.arraycopy(trailY, 1, trailY, 0, TRAIL - 1);
            System.arraycopy(trailTime, 1, trailTime, 0, TRAIL - 1);
            trailCount--;
        }
        trailX[trailCount] = x;
        trailY[trailCount] = y;
        trailTime[trailCount++] = time;
    }

    /** Whether (x, y) is still within a tap's reach of (px, py). */
    public static boolean isNearPoint(int x, int y, int px, int py) {
        // The box is 17 by 17 pixels around (px, py).
        return Math.abs(x - px) <= 8 && Math.abs(y - py) <= 8;
    }

    /**
     * The speed of the pointer over the last 150 ms of the drag, in pixels a second (0 below 100, a slow drag that
     * should not fling).
     */
    public static void computeFling() {
        velocityX = 0;
        velocityY = 0;
        if (trailCount < 2) {
            return;
        }
        int last = trailCount - 1;
        int first = last;
        // first goes back while the earlier point is within 150 ms of the last. Example: 60 pixels
        // over 40 ms gives 1500 pixels a second.
        while (first > 0 && trailTime[last] - trailTime[first - 1] <= 150L) {
            first--;
        }
        long elapsed = trailTime[last] - trailTime[first];
        // Points with the same time give no speed rather than a division by zero.
        if (elapsed <= 0L) {
            return;
        }
        int vx = (int) ((trailX[last] - trailX[first]) * 1000L / elapsed);
        int vy = (int) ((trailY[last] - trailY[first]) * 1000L / elapsed);
        velocityX = Math.abs(vx) < 100 ? 0 : vx;
        velocityY = Math.abs(vy) < 100 ? 0 : vy;
    }
}
