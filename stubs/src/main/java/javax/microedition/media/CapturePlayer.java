/*
 * Camera stand-in (the phone's "capture://" player): a Player that is its own VideoControl, moves through the player
 * states and takes a snapshot that is a blank PNG picture of the preview size. Made by the shadow Manager.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {
    private final String locator;
    private int state = UNREALIZED;
    private int width = 160;
    private int height = 120;
    private boolean visible;

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    private void check(int lowest) throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
        if (state < lowest) {
            throw new IllegalStateException("player not ready: " + state);
        }
    }

    public void realize() throws MediaException {
        check(UNREALIZED);
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() throws MediaException {
        check(UNREALIZED);
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
        if (state == PREFETCHED || state == STARTED) {
            state = REALIZED;
        }
    }

    public void close() {
        state = CLOSED;
        visible = false;
    }

    public long setMediaTime(long now) throws MediaException {
        check(REALIZED);
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return locator.startsWith("capture://image") ? "image/png" : "video/x-preview";
    }

    /**
     * The loop count is ignored here, whereas a real Player applies it.
     */
    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped and never get events, unlike a real Player, which reports its state
     * changes to them.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[]{this};
    }

    public Control getControl(String type) {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("player not realized");
        }
        return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
    }

    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || !(arg instanceof javax.microedition.lcdui.Canvas)) {
            throw new IllegalArgumentException("direct video on a Canvas only");
        }
        javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) arg;
        width = canvas.getWidth();
        height = canvas.getHeight();
        return null;
    }

    public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The snapshot is always a white PNG of the preview size, and imageType is ignored, whereas a
     * real camera returns the captured picture in the requested format.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state != STARTED || !visible) {
            throw new MediaException("camera not started");
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
