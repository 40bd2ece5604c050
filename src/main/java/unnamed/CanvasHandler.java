package unnamed;

/**
 * Callbacks of a BaseCanvas for its timer tasks and screenshot savers.
 */
public interface CanvasHandler {
    void dispatchKey();

    void showLabeledMessage(String label, String text);
}
