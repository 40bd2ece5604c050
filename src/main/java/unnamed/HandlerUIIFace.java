package unnamed;

/**
 * What the MIDlet offers its ScreenController: {@link #switchScreen()} shows the MIDlet's screen (on the first call it
 * sets the MIDlet going), {@link #onReady()} is told when the controller's own screen has handed back.
 */
public interface HandlerUIIFace {
    void onReady();

    void switchScreen();
}
