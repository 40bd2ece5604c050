package unnamed;

import java.util.TimerTask;

/**
 * The timer tasks of the canvases: 1 closes the message panel of a BrowserScreen,
 * 2 repeats the held key where the device sends no repeat events.
 */
public final class CanvasTask extends TimerTask {
    private int taskId;
    private CanvasHandler handler;

    public CanvasTask(int id, CanvasHandler handler) {
        this.taskId = id;
        this.handler = handler;
    }

    public final void run() {
        try {
            switch (this.taskId) {
                case 1:
                    ((BrowserScreen) this.handler).animatePanelClose();
                    break;
                case 2:
                    this.handler.dispatchKey();
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }
}
