/*
 * Writes a screenshot as a 24-bit BMP file into a folder on the device; run only calls process.
 * process builds a time-stamped path in the folder (the root "/" when HtmlLexer.isEmpty reports
 * the folder empty), opens or creates the file through FileConn, and writes the bytes that toBmp
 * encodes. When report is set, it tells the handler the outcome. The image reference is cleared
 * afterwards, so a second call to process does nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Saves a screenshot as a 24-bit BMP file into a folder of the phone (ScreenController.options[3]).
 */
public class Resources implements Runnable {
    private CanvasHandler handler;
    private String folder;
    private Image image;
    private int mode;
    private boolean report;

    public Resources(CanvasHandler handler, String folder, Image image, int mode, boolean report) {
        this.handler = handler;
        this.folder = folder;
        this.image = image;
        this.mode = mode;
        this.report = report;
    }

    public void run() {
        process();
    }

    public final void process() {
        // With no image or mode 0, nothing is written and no message is shown.
        if (this.image == null || this.mode == 0) {
            return;
        }
        String dir = HtmlLexer.isEmpty(this.folder) ? "/" : this.folder;
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        // For example, the folder "/shots" gives "/shots/shot" followed by the current
        // milliseconds and ".bmp".
        String path = new StringBuffer().append(dir).append("shot").append(System.currentTimeMillis()).append(".bmp").toString();
        FileConn file = null;
        OutputStream out = null;
        try {
            file = FileConn.open(path, Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            }
            out = file.openOutputStream();
            out.write(toBmp(this.image));
            out.flush();
            if (this.report) {
                this.handler.showLabeledMessage("Screenshot", path);
            }
        } catch (Throwable e) {
            if (this.report) {
                this.handler.showLabeledMessage("Screenshot failed", path);
            }
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
            }
            // Cleared on every path, whether the write succeeded or failed.
            this.image = null;
        }
    }

    /** Encodes an image as an uncompressed bottom-up 24-bit BMP. */
    public static byte[] toBmp(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Each row is padded to a multiple of 4 bytes: a width of 5 needs 15 bytes and gets 16.
        int rowSize = (width * 3 + 3) & ~3;
        // 54 bytes is the 14-byte file header plus the 40-byte info header.
        int size = 54 + rowSize * height;
        byte[] bmp = new byte[size];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, size);
        putInt(bmp, 10, 54);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        // A positive height marks the rows as bottom-up, so image row y is written at row height -
        // 1 - y.
        putInt(bmp, 22, height);
        // One plane and 24 bits per pixel; the compression field stays zero.
        bmp[26] = 1;
        bmp[28] = 24;
        putInt(bmp, 34, rowSize * height);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getRGB(row, 0, width, 0, y, width, 1);
            int pos = 54 + (height - 1 - y) * rowSize;
            for (int x = 0; x < width; x++) {
                int rgb = row[x];
                // Bytes go in blue, green, red order, and the alpha is dropped.
                bmp[pos++] = (byte) rgb;
                bmp[pos++] = (byte) (rgb >> 8);
                bmp[pos++] = (byte) (rgb >> 16);
            }
        }
        return bmp;
    }

    /**
     * Writes the value little-endian, low byte first.
     */
    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }
}
