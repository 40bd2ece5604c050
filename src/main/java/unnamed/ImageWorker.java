package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Saves a screenshot on its own thread (ScreenController.options[5] == 1), see Resources.
 */
public final class ImageWorker extends Thread {
    private Resources saver;

    public ImageWorker(CanvasHandler handler, String folder, Image image, int mode, boolean report) {
        this.saver = new Resources(handler, folder, image, mode, report);
    }

    public final void run() {
        this.saver.process();
    }
}
