/*
 * Full-screen camera viewfinder that takes one still picture and attaches it to the active page.
 * It is driven by the byte field state. Worker task 14 opens the player and moves state from 11 to
 * 12, or to 13 on failure. The capture command or key moves 12 to 21, the polling run loop turns
 * 21 into 22 and starts task 15, and task 15 ends in 23 on success or 24 on error; cancel sets
 * -10. The run loop checks the state every 300 ms, acts on it and repaints. The snapshot bytes and
 * the result form are static, so they outlive the canvas that took the picture.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas
        extends Canvas implements Runnable, CommandListener {
    private byte state = 11;
    private Player player = null;
    private VideoControl videoControl = null;
    private Command captureCommand = new Command(Strings.get(427), Command.OK, 1);
    private Command cancelCommand = new Command(Strings.get(417), Command.CANCEL, 1);
    private int width = 0;
    private int height = 0;
    private Command captureAgainCommand = new Command(Strings.get(428), Command.OK, 0);
    private Command confirmCommand = new Command(Strings.get(421), Command.CANCEL, 1);
    /**
     * Bytes of the latest snapshot, kept until confirm stores them in the page; each new capture
     * first clears them.
     */
    private static byte[] snapshotData = null;
    /**
     * The instance that first builds this form stays its command listener. Later instances reuse
     * the form, so its commands are compared against that first instance's Command objects.
     */
    private static Form resultForm = null;
    private static CameraCanvas activeInstance = null;

    /**
     * Each call builds a new canvas, which starts its own run loop and capture thread, and makes
     * it current.
     */
    public static void open() {
        activeInstance = new CameraCanvas();
        BrowserScreen.getInstance().display.setCurrent(activeInstance);
    }

    private static void closeActive() {
        if (activeInstance != null) {
            activeInstance.releasePlayer();
            activeInstance = null;
        }
    }

    /**
     * Used for cancel and for errors in the run loop. It frees the camera, drops the result form
     * so the next capture rebuilds it, and returns to the browser's current screen.
     */
    private static void closeAndReturn() {
        closeActive();
        clearResultForm();
        BrowserScreen.getInstance().resetToCurrent();
    }

    private CameraCanvas() {
        if (resultForm == null) {
            resultForm = new Form("");
            resultForm.addCommand(captureAgainCommand);
            resultForm.addCommand(confirmCommand);
            resultForm.setCommandListener(this);
        }

        width = getWidth();
        height = getHeight();
        // Two threads start here: this canvas's polling loop, and a WorkerThread with task 14 that
        // calls startCapture.
        new Thread(this).start();
        new WorkerThread(14, this).start();
        setCommandListener(this);
    }

    public final void captureSnapshot() {
        if (videoControl != null) {
            if (snapshotData != null) {
                snapshotData = null;
            }

            try {
                // A null encoding asks the video control for its default snapshot format.
                byte[] snapshot = videoControl.getSnapshot(null);
                snapshotData = snapshot;
                Image img = ByteUtil.decodeImage(snapshot, snapshot.length);
                resultForm.deleteAll();
                resultForm.setTitle(new StringBuffer().append(Strings.get(148)).append(ByteUtil.formatSize(snapshotData == null ? 0L : snapshotData.length)).toString());
                resultForm.append(img);
                // State 23 tells the run loop to show the result form.
                state = 23;
            } catch (Throwable e) {
                // On any failure the player is freed, and state 24 makes paint show the error
                // messages.
                releasePlayer();
                state = 24;
                return;
            }
        }
    }

    private void releasePlayer() {
        try {
            if (videoControl != null) {
                videoControl.setVisible(false);
            }

            if (player != null) {
                // stop is called only on a started player and close always follows; the fields are
                // cleared in finally even if either call throws.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.close();
            }
        } catch (Throwable ignore) {
        } finally {
            videoControl = null;
            player = null;
        }
    }

    protected final void paint(Graphics graphics) {
        byte state = this.state;
        byte fontStyle = BrowserScreen.barFont;
        Font font = ByteUtil.getFont(fontStyle);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(16777215);
        String text = null;
        switch (state) {
            case 11:
                text = Strings.get(147);
                break;
            case 22:
                text = Strings.get(151);
                break;
            case 13:
                text = Strings.get(150);
                break;
        }

        if ((state == 11) || (state == 22) || (state == 13)) {
            // Anchor 20 is TOP|LEFT, and x and y are half the spare width and height: a width of
            // 240 and text 100 wide give x = 70.
            graphics.drawString(text, width - ByteUtil.stringWidth(fontStyle, text) >> 1, height - ByteUtil.fontHeight(fontStyle) >> 1, 20);
        } else if (state == 24) {
            int lineHeight = font.getHeight();
            int y = 4;
            int[] messages = {152, 153, 154, 155};

            for (int i = 0; i < 4; i++) {
                if (i == 0) {
                    // The first of the four messages is drawn in red and the rest in white. Each
                    // message is wrapped to width minus 4, and lines step down by the font height
                    // plus 4.
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }

                char[][] lines = ByteUtil.wrapText(Strings.get(messages[i]), width - 4, null, fontStyle);
                int j = 0;

                while (j < lines.length) {
                    graphics.drawString(new String(lines[j]), 4, y, 20);
                    y += lineHeight + 4;
                    j++;
                }
            }
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == captureCommand) {
            // Capture is accepted only while the viewfinder is live (state 12); the run loop then
            // acts on 21.
            if (state == 12) {
                state = 21;
            }
        } else if (command == cancelCommand) {
            state = -10;
        } else if (command == confirmCommand) {
            if (snapshotData != null) {
                Page page = BrowserScreen.getInstance().getActiveTab().getActivePage();
                byte[] bytes = page.getValueBytes();
                String value = StringDecoder.decode(bytes);
                if (page.photos == null) {
                    page.photos = new Vector();
                }

                if (HtmlLexer.isEmpty(value) || !value.startsWith("photo://UC_Photo_")) {
                    page.insertText(new StringBuffer().append("photo://UC_Photo_").append(page.photos.size()).append(".png").toString().toCharArray());
                    page.photos.addElement(snapshotData);
                } else {
                    int index = Integer.parseInt(value.substring("photo://UC_Photo_".length(), value.indexOf(".png")));
                    page.photos.setElementAt(snapshotData, index);
                }

                snapshotData = null;
                BrowserScreen.getInstance().resetToCurrent();
            }

            // Runs even when there is no snapshot, so the shared form is dropped either way and
            // the next capture rebuilds it.
            clearResultForm();
        } else if (command == captureAgainCommand) {
            // Starts a new canvas and a new camera session that reuse the existing result form.
            open();
        }
    }

    public final void keyPressed(int keyCode) {
        // The 5 key or the FIRE game action also captures, under the same state 12 rule.
        boolean captureKey = keyCode == KEY_NUM5;
        if (!captureKey) {
            captureKey = getGameAction(keyCode) == FIRE;
        }

        if (captureKey && (state == 12)) {
            state = 21;
        }
    }

    public final void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException iex) {
                }

                switch (state) {
                    case -10:
                        closeAndReturn();
                        return;
                    case 12:
                        addCommand(captureCommand);
                        break;
                    case 21:
                        // Moving to 22 first stops the next poll from starting a second snapshot
                        // thread.
                        state = 22;
                        new WorkerThread(15, this).start();

                        break;
                    case 13:
                        repaint();
                        break;
                    case 24:
                        removeCommand(captureCommand);
                        repaint();
                        break;
                    case 23:
                        // -11 matches no case, so no branch acts on it before the method returns.
                        state = -11;
                        closeActive();
                        WebClient.engine.display.setCurrent(resultForm);
                        return;
                }

                repaint();
            }
        } catch (Throwable e) {
            closeAndReturn();
        } finally {
            // Runs on every exit; when the active instance was already closed above,
            // activeInstance is null and nothing happens.
            closeActive();
        }
    }
    public final void startCapture() {

        try {
            Thread.sleep(100L);
        } catch (Exception ignore) {
        }

        try {
            // Device.isPhotoMode chooses between the image and video capture locators.
            player = Manager.createPlayer(Device.isPhotoMode() ? "capture://image" : "capture://video");
            player.realize();
            player.prefetch();
            videoControl = (VideoControl) player.getControl("VideoControl");
            // With direct video the preview is drawn on this canvas, and it is made full screen
            // before the player starts.
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            videoControl.setDisplayFullScreen(true);
            player.start();
            videoControl.setVisible(true);
            state = 12;
        } catch (Throwable e) {
            state = 13;
        } finally {
            // Cancel is added after success and failure alike, so the user can always leave.
            addCommand(cancelCommand);
        }

    }

    private static void clearResultForm() {
        if (resultForm != null) {
            resultForm.deleteAll();
            resultForm = null;
        }

    }
}
