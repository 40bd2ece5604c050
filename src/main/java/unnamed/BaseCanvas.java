/*
 * Base MIDP canvas that turns raw key codes into the program's key codes and passes them to
 * overridable hooks. Where the device needs it, key repeat is emulated with a Timer, and all
 * drawing goes through one Painter shared by every instance. The repeat timer, the last key and
 * the offscreen switch are static, so every canvas shares them. Callers set dirty bits with
 * invalidate or postEvent, and flush asks for a repaint. paint can render one frame into an
 * offscreen image, draw it to the screen and then pass it to presentImage.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseCanvas extends Canvas implements CanvasHandler {
    /**
     * Created on the first paint and reused after that; each paint swaps its Graphics in and sets
     * it back to null afterwards.
     */
    private static Painter painter = null;
    /**
     * One-shot switch: keyPressed sets it and paint reads it; it is cleared once the offscreen
     * frame is presented, or when the image cannot be allocated.
     */
    public static boolean useOffscreen;
    /**
     * Invalidation bits that accumulate; flush adds 0x40 before repainting, and nothing in this
     * class clears them.
     */
    public int dirty;
    /**
     * Repeat-emulation state: 1 means idle, 2 means a new press came while a key was still held, 3
     * means the device sent a native repeat. State 3 is never left, so after one native repeat the
     * timer emulation stops for this canvas.
     */
    private byte keyState;
    private static int lastKey;
    private static Timer repeatTimer;
    /**
     * 0 means no key is held, 1 a press is in progress, 2 a native repeat was received; every
     * release resets it to 0.
     */
    private byte keyAction;

    static {
        BaseCanvas.useOffscreen = false;
        BaseCanvas.painter = null;
        BaseCanvas.lastKey = 0;
        BaseCanvas.repeatTimer = null;
    }

    public BaseCanvas() {
        this.dirty = 0;
        this.keyState = 1;
        this.keyAction = 0;
    }

    public final void invalidate(final int flags) {
        this.dirty |= flags;
    }

    /**
     * Does nothing when no timer is pending.
     */
    public static void cancelRepeat() {
        if (BaseCanvas.repeatTimer != null) {
            BaseCanvas.repeatTimer.cancel();
            BaseCanvas.repeatTimer = null;
        }
    }

    protected void keyPressed(int keyCode) {
        // Key -10, or '9' (57) when options[4] is non-zero and the engine is idle, requests an
        // offscreen frame, but only if options[2] is non-zero; the repaint is what makes paint
        // present that image.
        if ((keyCode == -10 || (keyCode == 57 && Integer.parseInt(ScreenController.options[4]) != 0 && !WebClient.engine.isBusy())) && Integer.parseInt(ScreenController.options[2]) != 0) {
            BaseCanvas.useOffscreen = true;
            this.repaint();
        }
        // While emulating, a press that arrives before the earlier one was released moves to state
        // 2 and stops its timer, so no new timer starts until keyReleased returns the state to 1.
        if ((Device.needsTimerRepeat() || Device.needsTimerRepeat() || !this.hasRepeatEvents()) && this.keyState == 1 && this.keyAction != 0) {
            this.keyState = 2;
            cancelRepeat();
            this.keyAction = 0;
        }
        try {
            // Exceptions from the hook are swallowed so the repeat scheduling below still runs.
            this.keyAction = 1;
            this.onKeyPress(this.translateKey(keyCode));
        }
        catch (Exception ex) {
        }
        // emulate key repeat with a timer where the device does not report it
        if ((Device.needsTimerRepeat() || Device.needsTimerRepeat() || !this.hasRepeatEvents()) && this.keyState == 1) {
            // The raw code is stored so dispatchKey can translate it again later; any earlier
            // timer is cancelled before the task is scheduled 800 ms out.
            BaseCanvas.lastKey = keyCode;
            cancelRepeat();
            (BaseCanvas.repeatTimer = new Timer()).schedule(new CanvasTask(2, this), 800L);
        }
    }

    public final void dispatchKey() {
        // Sends the last pressed key to the engine as a repeat and skips this canvas's onKeyRepeat
        // hook.
        WebClient.engine.onKeyRepeat(this.translateKey(BaseCanvas.lastKey));
    }

    protected void keyReleased(int keyCode) {
        try {
            // Leaving state 2 lets the next press start a repeat timer again.
            if ((Device.needsTimerRepeat() || Device.needsTimerRepeat() || !this.hasRepeatEvents()) && this.keyState == 2) {
                this.keyState = 1;
            }
            this.keyAction = 0;
            cancelRepeat();
            this.onKeyRelease(this.translateKey(keyCode));
        }
        catch (Exception ex) {}
    }

    protected void keyRepeated(int keyCode) {
        try {
            // A native repeat moves to state 3 for good and cancels any emulated repeat.
            this.keyState = 3;
            this.keyAction = 2;
            cancelRepeat();
            this.onKeyRepeat(this.translateKey(keyCode));
        }
        catch (Exception ex) {}
    }

    protected void onKeyPress(final int keyCode) {
    }

    protected void onKeyRelease(final int keyCode) {
    }

    protected void onKeyRepeat(final int keyCode) {
    }

    public int getWidth() {
        return super.getWidth();
    }

    public int getHeight() {
        return super.getHeight();
    }

    public void paint(Graphics graphics) {
        Graphics screenGraphics = null;
        Image image = null;
        // The platform's Graphics is kept in screenGraphics while the scene draws into a
        // full-canvas image; if allocation throws an Error such as OutOfMemoryError, drawing goes
        // straight to the screen and nothing is presented.
        if (BaseCanvas.useOffscreen) {
            try {
                image = Image.createImage(this.getWidth(), this.getHeight());
                screenGraphics = graphics;
                graphics = image.getGraphics();
            }
            catch (Error error) {
                BaseCanvas.useOffscreen = false;
            }
        }
        if (BaseCanvas.painter == null) {
            BaseCanvas.painter = new Painter(graphics);
        }
        else {
            BaseCanvas.painter.setGraphics(graphics);
        }
        try {
            // Drawing errors are swallowed so the Graphics is still released and an offscreen
            // frame is still copied.
            this.paintScene(BaseCanvas.painter);
        }
        catch (Throwable t) {}
        if (BaseCanvas.painter != null) {
            BaseCanvas.painter.setGraphics(null);
        }
        if (BaseCanvas.useOffscreen) {
            // Anchor 20 is TOP|LEFT (16|4), so the image is drawn from the canvas origin.
            screenGraphics.drawImage(image, 0, 0, 20);
            this.presentImage(image, Integer.parseInt(ScreenController.options[2]));
            BaseCanvas.useOffscreen = false;
        }
    }

    protected void paintScene(final Painter painter) {
    }

    public final void repaintAll() {
        // 62 sets bits 0x02, 0x04, 0x08, 0x10 and 0x20 at once before flushing.
        this.postEvent(62);
    }

    public final void postEvent(final int flags) {
        this.invalidate(flags);
        this.flush();
    }

    public final void flush() {
        // Repaints only when some bit is set; for example, invalidate(2) followed by flush leaves
        // dirty at 0x42.
        if (this.dirty != 0) {
            this.dirty |= 0x40;
            this.repaint();
        }
    }

    protected void pointerPressed(final int x, final int y) {
        this.onPointerPress(x, y);
    }

    protected void pointerReleased(final int x, final int y) {
        this.onPointerRelease(x, y);
    }

    protected void pointerDragged(final int x, final int y) {
        this.onPointerDrag(x, y);
    }

    protected void onPointerPress(final int x, final int y) {
    }

    protected void onPointerRelease(final int x, final int y) {
    }

    protected void onPointerDrag(final int x, final int y) {
    }

    /**
     * Tries each step in turn: digit keys stay unchanged, then the platform key name, then
     * KeyUtil.mapKey, then letters and some punctuation unchanged, then the game action, and last
     * the raw code.
     */
    private int translateKey(final int keyCode) {
        if (KeyUtil.isNumberKey(keyCode)) {
            return keyCode;
        }
        String keyName = null;
        try {
            // getKeyName can throw for unknown codes; a null name skips straight to the KeyUtil
            // mapping.
            keyName = this.getKeyName(keyCode);
        }
        catch (Exception ex) {}
        if (keyName != null) {
            String source = keyName;
            // -99999 marks a key name without a known mapping
            int mapped;
            if (HtmlLexer.isEmpty(keyName)) {
                mapped = -99999;
            }
            else {
                source = source.toLowerCase();
                if (source.equals("sk2(left)")) {
                    mapped = -6;
                }
                else if (source.equals("sk1(right)")) {
                    mapped = -7;
                }
                else if (source.indexOf("soft") != -1 && (source.charAt(source.length() - 1) == '1' || source.startsWith("left"))) {
                    mapped = ((keyCode == -7) ? -7 : -6);
                }
                else if (source.indexOf("soft") != -1 && (source.charAt(source.length() - 1) == '2' || source.startsWith("right") || source.charAt(source.length() - 1) == '4')) {
                    mapped = ((keyCode == -6) ? -6 : -7);
                }
                else if (source.equals("clear")) {
                    mapped = -8;
                }
                else if (source.equals("select") || source.equals("ok") || source.equals("send") || source.equals("fire") || source.equals("navi-center") || source.equals("start") || source.equals("enter")) {
                    mapped = 8;
                }
                else if (source.equals("up") || source.equals("navi-up") || source.equals("up arrow") || source.equals("\u2191")) {
                    mapped = 1;
                }
                else if (source.equals("down") || source.equals("navi-down") || source.equals("down arrow") || source.equals("\u2193")) {
                    mapped = 6;
                }
                else if (source.equals("left") || source.equals("navi-left") || source.equals("left arrow") || source.equals("sideup") || source.equals("\u2190")) {
                    mapped = 2;
                }
                else if (source.equals("right") || source.equals("navi-right") || source.equals("right arrow") || source.equals("sidedown") || source.equals("\u2192")) {
                    mapped = 5;
                }
                else {
                    mapped = -99999;
                }
            }
            // Only a result accepted by KeyUtil.isValidKey is returned; any other result moves on
            // to the later steps using the raw code.
            if (KeyUtil.isValidKey(mapped)) {
                return mapped;
            }
        }
        final int converted = KeyUtil.mapKey(keyCode);
        if (KeyUtil.isValidKey(converted)) {
            return converted;
        }
        // ASCII a–z, A–Z, '!', '?', '+', ',', '-', '/' and the apostrophe pass through unchanged,
        // along with -8 and -11.
        if ((keyCode >= 97 && keyCode <= 122) || (keyCode >= 65 && keyCode <= 90) || keyCode == -8 || keyCode == -11 || keyCode == 33 || keyCode == 63 || (keyCode >= 43 && keyCode <= 45) || keyCode == 47 || keyCode == 39) {
            return keyCode;
        }
        int gameAction = 0;
        try {
            // getGameAction throws for codes the platform does not know; that case and a result of
            // 0 both end with the raw code.
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex2) {}
        if (KeyUtil.isValidKey(gameAction) && gameAction != 0) {
            return gameAction;
        }
        return keyCode;
    }

    public static void showMessage(final String text) {
        ByteUtil.showScreen(Display.getDisplay(WebClient.instance), text, null);
    }

    public void showLabeledMessage(final String label, final String text) {
        showMessage(label + " " + text);
    }

    public final void presentImage(final Image image, final int mode) {
        // When options[5] is 1, an ImageWorker thread is started and garbage collection requested;
        // any other value runs Resources on the calling thread, which is the paint call when
        // reached from paint.
        if (Integer.parseInt(ScreenController.options[5]) == 1) {
            new ImageWorker(this, ScreenController.options[3], image, mode, true).start();
            System.gc();
        }
        else {
            new Resources(this, ScreenController.options[3], image, mode, true).process();
        }
    }
}
