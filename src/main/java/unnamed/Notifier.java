package unnamed;

import javax.microedition.lcdui.AlertType;

/**
 * Tells the user about an event (a finished or refused download): the message in the
 * screen's panel and, when asked and switched on in the settings, a sound and a vibration.
 */
public final class Notifier {
    private static boolean vibrating = false;

    public final void show(String text, boolean alert) {
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen == null) {
            return;
        }
        screen.showStatus(text);
        if (alert) {
            if (Config.isVibrateOn()) {
                vibrating = screen.display.vibrate(500);
            }
            if (Config.isSoundOn()) {
                AlertType.INFO.playSound(screen.display);
            }
        }
    }

    /** Stops what a notification still does, when the application is paused or closed. */
    public static void cancel() {
        BrowserScreen screen = BrowserScreen.getInstance();
        if (screen == null) {
            return;
        }
        if (vibrating) {
            screen.display.vibrate(0);
            vibrating = false;
        }
        screen.hidePanel();
    }
}
