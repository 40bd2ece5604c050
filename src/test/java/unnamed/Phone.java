package unnamed;

import cn.uc.application.app.WebClient;
import cn.uc.stub.server.ProxyServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** The browser started in this JVM as the host starts it, and the keys and taps a user gives it (job tests). */
public final class Phone {
    public static WebClient client;
    public static Display display;
    public static ProxyServer proxy;

    /**
     * A web site on loopback serving the pages given as {path, content type, body} (the body of "/echo" is the request's
     * method, query and body, that of "/agent" its User-Agent), with the replacement proxy server the browser is pointed at; returns the site's address.
     */
    public static String site(final String[][] pages) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress(), so several
        // sites can run at once; backlog 0 takes the system default.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                String path = x.getRequestURI().getPath();
                byte[] body = null;
                String type = "text/html";
                if (path.equals("/echo")) {
                    // Echo body: the method, the raw (still encoded) query and the request body as
                    // UTF-8, space-separated. A GET with no query gives "GET null ".
                    body = (x.getRequestMethod() + " " + x.getRequestURI().getRawQuery() + " "
                        + new String(readAll(x), "UTF-8")).getBytes("UTF-8");
                    type = "text/plain";
                } else if (path.equals("/agent")) {
                    body = x.getRequestHeaders().getFirst("User-Agent").getBytes("UTF-8");
                    type = "text/plain";
                }
                // The echo and agent bodies take precedence, since the loop only runs while body
                // is still null; among the pages the last match wins.
                for (int i = 0; body == null && i < pages.length; i++) {
                    if (pages[i][0].equals(path)) {
                        type = pages[i][1];
                        // ISO-8859-1 maps each char 0 to 255 to one byte, so binary bodies stored
                        // in a String, such as a PNG, come back byte for byte.
                        body = pages[i][2].getBytes("ISO-8859-1");
                    }
                }
                x.getResponseHeaders().set("Content-Type", type);
                // A length of -1 tells HttpServer there is no body (the 404 case); a non-empty 200
                // body gets a fixed Content-Length.
                x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = x.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                out.close();
            }
        });
        site.start();
        // One proxy serves every site in the JVM. It is created once, and the browser's first
        // server URL is pointed at it.
        if (proxy == null) {
            proxy = new ProxyServer(0, null, null);
            proxy.start();
            BrowserSession.serverUrls[0] = "http://127.0.0.1:" + proxy.port() + "/";
        }
        return "http://127.0.0.1:" + site.getAddress().getPort();
    }

    static byte[] readAll(HttpExchange x) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // read returns -1 at end of stream, which ends the loop. A 1024-byte buffer never gets a 0
        // back.
        for (int n; (n = x.getRequestBody().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts WebClient through the first-run language list (the default language chosen) to the start page. */
    public static synchronized BrowserScreen start() throws Exception {
        // Launching happens only once per JVM; later calls return the same engine.
        if (client == null) {
            launch();
            // The left soft key accepts the language list with its default language.
            key(-6);
            waitForCurrent(BrowserScreen.class);
        }
        return WebClient.engine;
    }

    /** Starts WebClient up to its first-run language list, its languages read, and returns the list's screen. */
    public static synchronized LoadingScreen launch() throws Exception {
        EmuSetup.init();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        client = new WebClient();
        MIDletBridge.setCurrentMIDlet(client);
        display = Display.getDisplay(client);
        // startApp is protected in MIDlet, so it is called by reflection, on this thread.
        Method startApp = MIDlet.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        startApp.invoke(client);
        waitForCurrent(LoadingScreen.class);
        // Waits up to 200 × 20 ms = 4 s for the languages, then returns whether or not they came.
        for (int i = 0; i < 200 && WebClient.localeLoader.langEntries.isEmpty(); i++) {
            Thread.sleep(20);
        }
        return WebClient.instance.loadingScreen;
    }

    /** Waits (up to 10 s) until the display shows a Displayable of the type, and returns what it shows. */
    public static Displayable waitForCurrent(Class type) throws InterruptedException {
        // 500 × 20 ms = 10 s. After that it returns whatever is shown, so callers must not assume
        // the type.
        for (int i = 0; i < 500 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }

    /** Runs the task on the display's thread, as the phone runs key handlers and repaints, and waits for it. */
    public static void onDisplay(final Runnable task) throws InterruptedException {
        // The flag is set and read under the same lock, so a task that ends before the wait begins
        // is not missed.
        final boolean[] done = {false};
        display.callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            if (!done[0]) {
                // Waits once for at most 5 s and returns whether or not the task has run. An
                // exception from the task is not passed back here.
                done.wait(5000);
            }
        }
    }

    /**
     * A key pressed, then released, on the canvas shown, on the display's thread, which repaints while the key is
     * down as the phone does (MIDP key codes: -6 left soft key, -5 fire, 48.. digits); to the browser's canvas when
     * no canvas is shown.
     */
    public static void key(final int code) throws InterruptedException {
        Displayable shown = display.getCurrent();
        // The canvas is fixed before the press, so the release reaches it even if the press
        // changes the screen.
        final BaseCanvas canvas = shown instanceof BaseCanvas ? (BaseCanvas) shown : WebClient.engine;
        onDisplay(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
            }
        });
        // The release is a separate display task, so repaints queued by keyPressed run before it.
        onDisplay(new Runnable() {
            public void run() {
                canvas.keyReleased(code);
            }
        });
        Thread.sleep(50);
    }

    /**
     * Chooses in the menu open on the current window (its pop-up menu, else its own menu) the item with the first
     * label, then in its submenu the item with the next one, each with the down key until it is focused and fire.
     */
    public static void choose(String... labels) throws Exception {
        // Buffer's focused item is read from its private field current.
        Field current = Buffer.class.getDeclaredField("current");
        current.setAccessible(true);
        for (int i = 0; i < labels.length; i++) {
            PageWindow tab = WebClient.engine.getCurrentTab();
            Buffer menu = menuOf(tab);
            // Up to 250 × 20 ms = 5 s for the menu to reach state 1 with an item focused. The menu
            // is re-read because the window may replace it.
            for (int n = 0; n < 250 && (menu.state != 1 || current.get(menu) == null); n++) { // until it is open
                Thread.sleep(20);
                menu = menuOf(tab);
            }
            // At most 30 presses of the down key (-2) per label.
            for (int n = 0; n < 30 && !labels[i].equals(((TreeNode) current.get(menu)).name); n++) {
                key(-2);
            }
            if (!labels[i].equals(((TreeNode) current.get(menu)).name)) {
                throw new AssertionError("no menu item " + labels[i]);
            }
            key(-5);
        }
    }

    /** The menu open on the window: its pop-up menu, else its own menu. */
    private static Buffer menuOf(PageWindow tab) {
        return tab.popupMenu != null && tab.popupMenu.state == 1 ? tab.popupMenu : tab.getMenu();
    }

    /** The main menu opened with the left soft key (the menu bar, then the menu), and its item chosen. */
    public static void mainMenu(String... labels) throws Exception {
        // The first left soft key opens the menu bar, the second the menu.
        key(-6);
        key(-6);
        choose(labels);
    }

    /** The browser's whole screen as a repaint of all of it draws it now (run on the display's thread). */
    public static Image paintScreen() {
        Image image = Image.createImage(WebClient.engine.getWidth(), WebClient.engine.getHeight());
        // 62 marks every part of the screen, so paint draws all of it rather than only the parts
        // left dirty.
        WebClient.engine.invalidate(62);
        WebClient.engine.paint(image.getGraphics());
        return image;
    }

    /** The command of the screen shown that has the label, fired as the phone fires it. */
    public static void fire(String label) throws Exception {
        Displayable shown = display.getCurrent();
        // getDeclaredMethod finds these only on Displayable itself. The listener is then called on
        // the caller's thread, not the display's.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector all = (Vector) commands.invoke(shown);
        for (int i = 0; i < all.size(); i++) {
            Command command = (Command) all.elementAt(i);
            if (command.getLabel().equals(label)) {
                ((CommandListener) listener.invoke(shown)).commandAction(command, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    /**
     * Opens the address as the address bar does, and waits (up to 10 s) until its page is shown in the current tab, then
     * until the phone has painted it (it has its view then, and keys act on its links).
     */
    public static Page open(String url) throws Exception {
        WebClient.engine.navigate(url);
        return shown(waitForPage(url));
    }

    /** The page once the phone has painted it (it then has its view). */
    public static Page shown(Page page) throws InterruptedException {
        // Up to 250 × 20 ms = 5 s while layoutState is 1; the page is returned either way.
        for (int i = 0; i < 250 && page.layoutState() == 1; i++) {
            Thread.sleep(20);
        }
        return page;
    }

    /** Waits until the current tab shows a page whose address starts with the prefix, and returns it. */
    public static Page waitForPage(String prefix) throws InterruptedException {
        Page page = null;
        for (int i = 0; i < 500; i++) {
            PageWindow tab = WebClient.engine.getCurrentTab();
            page = tab == null ? null : tab.getCurrentPage();
            // The prefix matches later query strings too: "…/img.html" matches "…/img.html?on".
            if (page != null && page.url != null && page.url.startsWith(prefix) && !tab.isLoading()) {
                break;
            }
            Thread.sleep(20);
        }
        // After 10 s this is the last page seen, which may not match or may be null.
        return page;
    }
}
