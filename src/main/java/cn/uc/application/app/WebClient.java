/*
 * Entry point for the browser MIDlet, which sets up its screens and switches between them. The
 * platform calls startApp, pauseApp and destroyApp. The first startApp only creates a
 * ScreenController, and every later one goes to switchScreen. The first run of switchScreen
 * creates the BrowserScreen kept in the static engine field, plus a LoadingScreen. Later runs of
 * switchScreen choose what to show again after a pause. startBrowser builds the GameCanvas and the
 * main screen on that engine, so it depends on switchScreen having run first.
 */
package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.HandlerUIIFace;
import unnamed.ScreenController;
import unnamed.StyleResolver;
import unnamed.Bookmarks;
import unnamed.ByteUtil;
import unnamed.GameCanvas;
import unnamed.LocaleLoader;
import unnamed.HtmlLexer;
import unnamed.LoadingScreen;
import unnamed.Config;
import unnamed.Page;
import unnamed.BrowserSession;
import unnamed.PageWindow;
import unnamed.BrowserScreen;
import unnamed.Device;

public class WebClient extends MIDlet implements HandlerUIIFace {

    static {
        // Runs once when the class is initialized, before the constructor first runs.
        LocaleLoader.loadLanguage();
    }

    public LoadingScreen loadingScreen;
    public WebClient(){
        // Published so that other classes, such as UrlLauncher, can reach this MIDlet to call
        // platformRequest.
        instance = this;
    }
    public Display display = Display.getDisplay(this);
    private  boolean paused = false;
    /**
     * The first switchScreen call clears this flag, so its setup branch runs once per MIDlet
     * instance.
     */
    private  boolean firstLaunch = true;
    public  boolean canResume = false;
    public  boolean hasSavedState = false;
    public static BrowserScreen engine = null;
    public GameCanvas canvas = null;
    public static WebClient instance = null;
    public static LocaleLoader localeLoader;
    public static ScreenController controller;
    public void onReady() {
    }

    public final void startBrowser() {


        try {


            boolean freshInstall = !Config.isInitialized();
            Bookmarks.hasId = HtmlLexer.isNotEmpty(BrowserSession.id);
            ByteUtil.init(freshInstall);

            // A negative result from applying the default style ends the MIDlet before any canvas
            // is created.
            if (engine.applyStyle(Config.defaultStyle, 1) < 0) {
                notifyDestroyed();
                return;
            }

            canvas = new GameCanvas(this);
            // hasSavedState and canvas.resumed both become true when BrowserScreen.startupText is
            // empty, and that same value becomes the resume flag.
            hasSavedState = canvas.resumed = HtmlLexer.isEmpty(BrowserScreen.startupText);
            boolean resumeApp = hasSavedState;
            display.setCurrent(canvas);
            canvas.setScreenState(1);
            engine.initScreen();
            // A returning user who is not resuming and has the same session id as last time gets
            // false; a fresh install, a resume or a new id gives true.
            boolean jumpEmpty = freshInstall || resumeApp || !BrowserSession.id.equals(BrowserScreen.lastId);
            engine.showMainScreen(resumeApp, jumpEmpty);

            PageWindow.initMenu();
        } catch (Throwable ignore) {
            // If anything in setup throws, the engine itself is shown instead.
            display.setCurrent(engine);
        } finally {
            PageWindow tab;
            if (engine != null && (tab = engine.getCurrentTab()) != null) {
                try {
                    Page page = tab.getActivePage();
                    // Runs whether setup succeeded or failed; any error here, including a missing
                    // active page, is ignored.
                    page.version += 1;
                    engine.cleanUp();
                } catch (Exception ignore) {
                }
            }
        }

    }
    public void switchScreen() {
        if (firstLaunch) {
            if (display == null) {
                display = Display.getDisplay(this);
            }
            Device.refresh();

            ByteUtil.reset();
            StyleResolver.initMetrics();
            engine = new BrowserScreen(this);
            firstLaunch = false;

            if (localeLoader == null) {
                localeLoader = new LocaleLoader(this);
            }

            Device.refresh();

            loadingScreen = new LoadingScreen(this);
        } else {
            // After a pause with canResume set, the canvas is shown if its screen state is 1;
            // otherwise a current displayable that is not a GameCanvas is shown again, or else the
            // engine; without canResume, only an existing canvas is shown.
            if (paused) {
                if (canResume) {
                    if (canvas != null && canvas.screenState == 1) {
                        display.setCurrent(canvas);
                    } else if (display.getCurrent() != null && !(display.getCurrent() instanceof GameCanvas)) {
                        display.setCurrent(display.getCurrent());
                    } else {
                        display.setCurrent(engine);
                    }
                } else {
                    if (canvas != null) {
                        display.setCurrent(canvas);
                    }
                }

                paused = false;
            } else {
                display.setCurrent(engine);
            }
        }
    }

    public void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.suspend();
        }
    }

    public void startApp() {

        // The first start creates the controller instead of calling switchScreen; only later
        // starts go through switchScreen.
        if (controller == null) {
            controller = new ScreenController(this);
        } else {
            switchScreen();
        }

    }

}
