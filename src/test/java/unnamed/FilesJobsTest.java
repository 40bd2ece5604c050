/*
 * Drives the running browser as a user would, through key presses, scheduled or dispatched actions
 * and navigation, and checks files, download tasks, pages and the URLs handed to the phone.
 * setUpClass starts the emulator, routes files to a temporary root, records platformRequest
 * through a proxy, serves a small site and starts the browser once for all tests. The static
 * screen, site, body and requests, the files written and Downloader.tasks are shared, so one
 * test's files and tasks stay visible to the next. Tests run in name order (a to m), so m_ runs
 * last although it is written earlier. Most waits go through until, which polls for about five
 * seconds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.uc.stub.host.FileHook;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The jobs of files and downloads in the running browser, with the phone's files in a temporary folder and the URLs
 * it hands to the phone (platformRequest) recorded: saving and opening pages, downloads and their manager, the file
 * manager, uploads of a file and of a photo, and the call, SMS, stream and share hand-offs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesJobsTest {
    /**
     * URLs the browser passed to platformRequest, in call order; cleared before each test.
     */
    private static final Vector requests = new Vector();
    private static BrowserScreen screen;
    private static String site;
    /**
     * 30000 bytes filled with i * 7 truncated to a byte, e.g. index 40 holds 280 & 0xFF = 24. The
     * same bytes are served as /f.bin and compared after each download.
     */
    private static byte[] body = new byte[30000];

    @BeforeClass
    public static void setUpClass() throws Exception {
        EmuSetup.init();
        // The property is set before FileHook.register() runs.
        System.setProperty("uc.files.root", Files.createTempDirectory("phone").toString());
        FileHook.register();
        // The current emulator is captured before it is replaced, so the proxy can forward every
        // other call to it.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
            new Class[] {MicroEmulator.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // platformRequest is recorded instead of reaching the host. Returning false
                    // follows MIDP's rule that the MIDlet need not exit, so the browser keeps
                    // running.
                    if (method.getName().equals("platformRequest")) {
                        requests.addElement(args[0]);
                        return Boolean.FALSE;
                    }
                    return method.invoke(host, args);
                }
            }));
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 7);
        }
        site = Phone.site(new String[][] {
            {"/a.html", "text/html", "<html><head><title>Kept</title></head><body><p>A page to keep</p></body></html>"},
            {"/f.bin", "application/octet-stream", new String(body, "ISO-8859-1")},
            {"/form.html", "text/html", "<html><body><form action=\"/echo\" method=\"post\" enctype=\"multipart/form-data\">"
                + "<input name=\"t\" value=\"x\"><input type=\"file\" name=\"f\"><input type=\"submit\" value=\"Send\"></form></body></html>"},
            {"/calls.html", "text/html", "<html><head><title>Calls</title></head><body><a href=\"tel:12345\">call</a> "
                + "<a href=\"sms:5551234?body=hi%20there\">sms</a> <a href=\"rtsp://127.0.0.1/live\">live</a></body></html>"},
            {"/share.html", "text/html", "<html><head><title>Shared</title></head><body>"
                + "<a href=\"ext:web_share:Look at this\">share</a> <a href=\"/a.html\">other</a></body></html>"}});
        screen = Phone.start();
        screen.dispatchAction((byte) -97, (byte) 0, "T9");
    }

    /** Each job starts on the browser's canvas in a single window. */
    @Before
    public void setUp() throws Exception {
        // Disposes the current window while it has a parent. The loop ends only when dispose()
        // makes a window without a parent current.
        while (screen.getCurrentTab().parent != null) {
            screen.getCurrentTab().dispose();
        }
        back();
        // Reset before each test; the helpers below then move through the file browser by entry
        // names.
        FileBrowser.lastPath = "/";
        requests.removeAllElements();
    }

    private static void until(Callable<Boolean> done) throws Exception {
        // Up to 250 polls 20 ms apart, about 5 s. The final assertion calls the condition once
        // more, so a condition that never holds fails the test.
        for (int i = 0; i < 250 && !done.call().booleanValue(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.call().booleanValue());
    }

    private static Page active() {
        return screen.getCurrentTab().getActivePage();
    }

    /** What the focused item shows: a list entry's name, a link's address or a control's value. */
    private static String focused() {
        Page page = active();
        // The focused record is a byte array whose first byte is the item's type code.
        byte[] item = page == null ? null : Page.getRecord(page.selectedNode, page.focusIndex);
        if (item == null) {
            return null;
        }
        // For types 55, 56 and 57 the record carries an index into page.objects. A Unit shows its
        // name; any other entry is an Object[] whose first element is the shown name.
        if (item[0] == 55 || item[0] == 56 || item[0] == 57) {
            Object entry = page.objects.elementAt(LayoutBox.getAttrValue(item, PageWindow.keyPattern, 0));
            return entry instanceof Unit ? ((Unit) entry).name : (String) ((Object[]) entry)[0];
        }
        return Page.isLinkType(item[0]) ? page.getLinkHref() : BrowserController.textOfElement(page.fields, item);
    }

    private static boolean shows(String text) {
        String shown = focused();
        // An empty text matches only an empty value, since every string starts with ""; otherwise
        // a prefix is enough, e.g. "ext:uc_dw" matches a full ext:uc_dw: link.
        return shown != null && (text.length() == 0 ? shown.length() == 0 : shown.startsWith(text));
    }

    /** Moves the focus down until the focused item shows the text (or starts with it: a link's address). */
    private static void focus(String text) throws Exception {
        // The item focused before any press is checked first. At most 12 presses are made, so an
        // item further down fails the assertion.
        for (int i = 0; i < 12 && !shows(text); i++) {
            Phone.key(-2);
        }
        assertTrue(text + " is not focused: " + focused(), shows(text));
    }

    /** True if the file browser lists the entry. */
    private static boolean lists(String name) {
        Page page = active();
        // Entries count only while the active page has the id "ext:fls". Only Object[] entries are
        // matched, by their first element.
        for (int i = 0; page != null && "ext:fls".equals(page.id) && i < page.objects.size(); i++) {
            Object entry = page.objects.elementAt(i);
            if (entry instanceof Object[] && name.equals(((Object[]) entry)[0])) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the file browser lists the entry, then focuses it. */
    private static void select(final String name) throws Exception {
        // Fails after about 5 s if the entry never appears.
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(lists(name));
            }
        });
        focus(name);
    }

    /** Shows the browser's canvas again (after a note or another screen). */
    private static void back() throws Exception {
        // MIDP's setCurrent need not take effect at once, so the helper waits until the display
        // really shows the canvas.
        Phone.display.setCurrent(screen);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Phone.display.getCurrent() == screen);
            }
        });
    }

    /** Opens the entry of the file browser with FIRE. */
    private static void enter(String name) throws Exception {
        select(name);
        Phone.key(-5);
    }

    private static void write(String path, byte[] data) throws Exception {
        FileConn file = FileConn.open(path, 3);
        // The file is created before its stream is opened. The stream is closed before the
        // connection.
        file.create();
        OutputStream out = file.openOutputStream();
        out.write(data);
        out.close();
        file.close();
    }

    private static boolean exists(String path) throws Exception {
        return FileConn.open(path, 1).exists();
    }

    private static Unit task(String name) {
        // Linear search by name. It returns the first matching task, or null when none matches.
        for (int i = 0; i < Downloader.tasks.size(); i++) {
            Unit u = (Unit) Downloader.tasks.elementAt(i);
            if (u.name.equals(name)) {
                return u;
            }
        }
        return null;
    }

    private static void ended(final String name, final byte status) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits both for the task to appear on the list and for its status to reach the
                // given value.
                return Boolean.valueOf(task(name) != null && task(name).status == status);
            }
        });
    }

    private static String text(Page page) {
        StringBuffer text = new StringBuffer();
        // Every text of the page's index is followed by '\n', so startsWith("Look at this\n")
        // checks the first text whole.
        for (int i = 0; i < page.getTextIndex().count; i++) {
            text.append(page.getTextIndex().get(i)).append('\n');
        }
        return text.toString();
    }

    /** Save page (64): the dialog's folder is chosen in the file browser; the .uhtml file opens from the file manager. */
    @Test
    public void a_savedPageOpensFromTheFileManager() throws Exception {
        Phone.open(site + "/a.html");
        screen.scheduleAction((byte) 64);
        // The save dialog replaces the page at once, with no wait.
        assertEquals("ext:pagesave", active().getUrl());
        focus(Strings.get(630));
        Phone.key(-5);
        // In the folder chooser, the test opens e, then picks its "..." entry with key -6 and
        // FIRE. The chosen folder then shows as "/e/".
        enter("e");
        select("...");
        Phone.key(-6);
        Phone.key(-5);
        assertEquals("/e/", focused());
        focus(Strings.get(650));
        Phone.key(-5);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The saved file is named from the page title "Kept" with the .uhtml extension, in
                // the chosen folder /e/.
                return Boolean.valueOf(exists("/e/Kept.uhtml"));
            }
        });
        back();
        screen.goToStartPage();
        screen.scheduleAction((byte) 53);
        enter("Kept.uhtml");
        // The saved file reopens under the page's original web address, with its title and text.
        Page page = Phone.waitForPage(site + "/a.html");
        assertEquals("Kept", page.getTitle());
        assertTrue(text(page).indexOf("A page to keep") >= 0);
    }

    /**
     * A link to a file (ext:uc_dw:) offers the phone's browser (ext:dwbywap:, -98) and the download list (ext:add_dl/),
     * whose dialog (ext:dwsave) gets the file.
     */
    @Test
    public void b_linkedFileIsDownloadedThroughTheList() throws Exception {
        Phone.open(site + "/f.bin");
        focus("ext:uc_dw");
        Phone.key(-5);
        focus("ext:dwbywap");
        Phone.key(-5);
        Phone.key(-6);
        // The phone receives the file's own web address, not an ext: URL.
        assertEquals(site + "/f.bin", requests.lastElement());
        focus("ext:add_dl/");
        Phone.key(-5);
        assertEquals("ext:dwsave", active().getUrl());
        focus(Strings.get(626));
        Phone.key(-5);
        // The task is named after the URL's last path segment, as no file name was given.
        ended("f.bin", Unit.DONE);
        assertArrayEquals(body, FilesTest.read(task("f.bin").getPath()));
    }

    /** The batch list (ext:uc_dw_batch:) downloads only the files ticked. */
    @Test
    public void c_batchListDownloadsTheTickedFiles() throws Exception {
        // Each entry is URL|file name; '^' separates the two entries.
        screen.navigate("ext:uc_dw_batch:" + site + "/f.bin|one.bin^" + site + "/a.html|two.html");
        focus(Strings.get(630));
        // Two moves down and FIRE after focusing Strings.get(630) leave only the second entry
        // ticked, as the assertions below check.
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        focus(Strings.get(626));
        Phone.key(-5);
        ended("two.html", Unit.DONE);
        // An unticked file is never put on the list.
        assertEquals(null, task("one.bin"));
    }

    /** The download manager (45) lists the task; its menu stops it and resumes it from the bytes the file has. */
    @Test
    public void d_managerStopsAndResumesADownload() throws Exception {
        final String[] range = new String[1];
        // Port 0 lets the system pick a free port, which is read back for the task URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws java.io.IOException {
                int from = 0;
                range[0] = x.getRequestHeaders().getFirst("Range");
                if (range[0] != null) {
                    // substring(6) skips "bytes=", e.g. "bytes=12000-" gives from = 12000.
                    from = Integer.parseInt(range[0].substring(6, range[0].indexOf('-')));
                }
                // A resumed request gets 206 with the rest of the body, e.g. from 12000 sends
                // 18000 bytes.
                x.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
                try {
                    // 1000-byte chunks 50 ms apart take about 1.5 s for the whole file, which
                    // leaves time to stop midway. A write that fails after the browser closes the
                    // connection ends the loop.
                    for (int i = from; i < body.length; i += 1000) {
                        x.getResponseBody().write(body, i, Math.min(1000, body.length - i));
                        x.getResponseBody().flush();
                        Thread.sleep(50);
                    }
                } catch (Exception closed) {
                    // the browser stopped
                }
                x.close();
            }
        });
        server.start();
        try {
            // The task is put on the list directly, saving into /e/ under the given name.
            Downloader.enqueue(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/slow", null, null,
                "slow.bin", null, null, null}, "/e/");
            screen.scheduleAction((byte) 45);
            focus("slow.bin");
            Phone.key(-6);
            assertEquals(1, Downloader.instance.menu.state);
            Phone.key(-7);
            // Action 11 of menu -122 leaves the task stopped with part of the file on disk, as the
            // checks below show.
            screen.dispatchAction((byte) -122, (byte) 11, null);
            ended("slow.bin", Unit.STOPPED);
            long kept = FilesTest.read("/e/slow.bin").length;
            assertTrue(kept > 0 && kept < body.length);
            assertEquals("slow.bin", focused());
            assertTrue(Downloader.isResumable("slow.bin"));
            // Action 34 restarts the task. The server must then get a Range starting at the bytes
            // already kept, and the finished file must equal body.
            screen.dispatchAction((byte) -122, (byte) 34, null);
            ended("slow.bin", Unit.DONE);
            assertEquals("bytes=" + kept + "-", range[0]);
            assertArrayEquals(body, FilesTest.read("/e/slow.bin"));
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    /** The file manager (53, in the main menu; menu -121): details, copy and paste into another folder, rename, delete. */
    @Test
    public void e_fileManagerCopiesRenamesAndDeletes() throws Exception {
        // A folder path ends in '/'; a.txt is then written inside it.
        FileConn.open("/e/m/", 3).create();
        write("/e/m/a.txt", "hello".getBytes("UTF-8"));
        screen.goToStartPage();
        Phone.mainMenu(Strings.get(707));
        // The main menu's tip covers the canvas, so the canvas is shown again first.
        back(); // the menu's tip has gone
        enter("e");
        enter("m");
        select("a.txt");
        // Action 25 shows the details page, checked by its id.
        screen.dispatchAction((byte) -121, (byte) 25, null);
        assertEquals("ext:fls-attribute", active().id);
        Phone.key(-7);
        // Action 23 on a.txt, then action 3 inside folder c, puts a copy of the file there; the
        // wait checks both that it exists and that its content is unchanged.
        screen.dispatchAction((byte) -121, (byte) 23, null);
        back();
        Phone.key(-7);
        enter("...");
        enter("c");
        screen.dispatchAction((byte) -121, (byte) 3, null);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(exists("/c/a.txt") && new String(FilesTest.read("/c/a.txt"), "UTF-8").equals("hello"));
            }
        });
        back();
        select("a.txt");
        screen.dispatchAction((byte) -121, (byte) 24, null);
        assertEquals("ext:fls-rename", active().id);
        focus("a.txt");
        // FIRE on the name field opens a TextBox. The new name is typed into it, then the command
        // Strings.get(421) returns to the canvas.
        Phone.key(-5);
        ((TextBox) Phone.display.getCurrent()).setString("b.txt");
        Phone.fire(Strings.get(421));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Phone.display.getCurrent() == screen);
            }
        });
        assertEquals("b.txt", focused());
        // The rename takes effect only after this press, as the wait for /c/b.txt shows.
        Phone.key(-6);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(exists("/c/b.txt"));
            }
        });
        back();
        select("b.txt");
        // Action 21, then key -6, removes the file.
        screen.dispatchAction((byte) -121, (byte) 21, null);
        Phone.key(-6);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!exists("/c/b.txt"));
            }
        });
    }

    /** Opening a file that is not a saved page hands its file URL to the phone (UrlLauncher, content handler). */
    @Test
    public void f_otherFilesOpenThroughThePhone() throws Exception {
        write("/e/x.bin", body);
        screen.scheduleAction((byte) 53);
        enter("e");
        enter("x.bin");
        assertEquals("file:///e/x.bin", requests.lastElement());
    }

    /** Opens the upload form and chooses the file (a path) or the camera (null) in its file field. */
    private static void choose(String folder, String file) throws Exception {
        Phone.open(site + "/form.html");
        // The first item that shows an empty value is the form's empty file field.
        focus("");
        Phone.key(-5);
        // With no file, one move down and FIRE pick the second choice, the camera.
        if (file == null) {
            Phone.key(-2);
            Phone.key(-5);
            return;
        }
        Phone.key(-5);
        // Copied into a final array so the anonymous Callable can read them. The browser may open
        // in the folder itself or one level above, so either name is awaited.
        final String[] names = {file, folder};
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(lists(names[0]) || lists(names[1]));
            }
        });
        if (!lists(file)) {
            enter(folder);
        }
        enter(file);
    }

    /** A file chosen in the form's file field (the file browser) reaches the web server in the multipart body. */
    @Test
    public void g_fileIsUploadedWithTheForm() throws Exception {
        write("/e/up.txt", "uploaded text".getBytes("UTF-8"));
        choose("e", "up.txt");
        // After the choice the field shows the file's full path.
        assertEquals("/e/up.txt", focused());
        focus("Send");
        Phone.key(-5);
        String sent = text(Phone.waitForPage(site + "/echo"));
        // The echoed body carries the file part with its name and content, and the plain text
        // field t.
        assertTrue(sent, sent.indexOf("filename=\"up.txt\"") > 0 && sent.indexOf("uploaded text") > 0);
        assertTrue(sent, sent.indexOf("name=\"t\"") > 0);
    }

    /** A file over the upload limit (setting, 50K) is refused: the field stays empty. */
    @Test
    public void h_fileOverTheLimitIsRefused() throws Exception {
        // 60000 bytes is over the 50K limit.
        write("/e/big.bin", new byte[60000]);
        choose("e", "big.bin");
        // After the refusal the file browser is still over the window.
        assertTrue(screen.getCurrentTab().overlayHost instanceof FileBrowser);
        Page form = screen.getActiveTab().getActivePage();
        assertEquals("", BrowserController.textOfElement(form.fields, Page.getRecord(form.selectedNode, form.focusIndex)));
    }

    /** A photo taken with the camera (choice 160, key 5, OK) is uploaded as UC_Photo_0.png. */
    @Test
    public void i_photoIsTakenAndUploaded() throws Exception {
        choose(null, null);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // While the camera canvas is current, each poll presses key code 53 (the 5 key).
                // Polling stops once a Form replaces it.
                if (Phone.display.getCurrent() instanceof CameraCanvas) {
                    ((CameraCanvas) Phone.display.getCurrent()).keyPressed(53);
                }
                return Boolean.valueOf(Phone.display.getCurrent() instanceof Form);
            }
        });
        Phone.fire(Strings.get(421));
        until(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.valueOf(Phone.display.getCurrent() == screen);
            }
        });
        assertEquals("photo://UC_Photo_0.png", focused());
        focus("Send");
        Phone.key(-5);
        String sent = text(Phone.waitForPage(site + "/echo"));
        // A PNG file starts with a signature that holds the ASCII letters "PNG", so they appear in
        // the echoed upload.
        assertTrue(sent, sent.indexOf("filename=\"UC_Photo_0.png\"") > 0 && sent.indexOf("PNG") > 0);
    }

    /** tel: goes through the dialer (800), sms: through the SMS form (43), rtsp: straight to the phone; 5 and 31 share. */
    @Test
    public void j_callsMessagesStreamsAndSharesGoToThePhone() throws Exception {
        Phone.open(site + "/calls.html");
        focus("tel");
        Phone.key(-5);
        // The call is handed to the phone only after the dialer's command Strings.get(387) is
        // fired.
        Phone.fire(Strings.get(387));
        assertEquals("tel:12345", requests.lastElement());
        back();
        focus("sms");
        Phone.key(-5);
        assertEquals("ext:sms", active().getUrl());
        focus(Strings.get(73));
        Phone.key(-5);
        until(new Callable<Boolean>() {
            public Boolean call() {
                // contains is used instead of lastElement; the SMS URL reaches the phone exactly
                // as the link wrote it.
                return Boolean.valueOf(requests.contains("sms:5551234?body=hi%20there"));
            }
        });
        // After sending, the browser returns to the page with the links.
        Phone.waitForPage(site + "/calls.html");
        focus("rtsp");
        Phone.key(-5);
        assertEquals("rtsp://127.0.0.1/live", requests.lastElement());
        // Action 5 opens the SMS page, whose text carries the current page's address.
        screen.scheduleAction((byte) 5);
        assertEquals("ext:sms", active().getUrl());
        focus(site + "/calls.html");
        screen.getCurrentTab().activatePage((byte) -1);
        screen.scheduleAction((byte) 31);
        // Action 31 loads the share page, which must carry the title "Share".
        Page shared = Phone.waitForPage("http://command/command=share");
        assertEquals("Share", shared.getTitle());
    }

    /** A web share link shares the text it carries and the page's address; Share (31) the page's title and address. */
    @Test
    public void m_webShareLinkSharesItsText() throws Exception {
        // URLEncoder escapes the page URL, so ':' and '/' become %3A and %2F inside the share
        // address.
        String address = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(site + "/share.html", "UTF-8");
        Phone.open(site + "/share.html");
        focus("ext:web_share");
        Phone.key(-5);
        // The share page lists the link's text first, and its share address for the page can be
        // focused.
        assertTrue(text(Phone.waitForPage("http://command/command=share")).startsWith("Look at this\n"));
        focus(address);
        Phone.open(site + "/share.html");
        // Another link is focused, but Share still uses the page's own title and address.
        focus(site + "/a.html");
        screen.scheduleAction((byte) 31);
        assertTrue(text(Phone.waitForPage("http://command/command=share")).startsWith("Shared\n"));
        focus(address);
    }

    /** A file already on the list, or already in its folder, is not added again. */
    @Test
    public void k_fileIsNotAddedTwice() throws Exception {
        write("/e/here.bin", body);
        try {
            // The name is already taken in /e/, so enqueue must throw with the message "exist".
            Downloader.enqueue(new String[] {site + "/f.bin", null, null, "here.bin", null, null, null}, "/e/");
            fail();
        } catch (Exception e) {
            assertEquals("exist", e.getMessage());
        }
        // The refused file leaves no task on the list.
        assertEquals(null, task("here.bin"));
    }

    /** The list is kept in the record store: a task saved while running comes back stopped. */
    @Test
    public void l_savedListComesBackStopped() throws Exception {
        Unit running = new Unit(new String[] {site + "/f.bin", null, null, "r.bin", null, null, null}, "/e/");
        // The task is marked as running, with 10 bytes received, before the list is saved.
        running.status = Unit.RUNNING;
        running.received = 10;
        Downloader.tasks.addElement(running);
        Downloader list = Downloader.instance;
        Downloader.saveTasks(Downloader.tasks, false);
        // The tasks are cleared, so any task found afterwards was read back from the record store.
        Downloader.tasks.removeAllElements();
        new Downloader(null, (byte) 0);
        // The previous instance is restored right after the constructor runs.
        Downloader.instance = list;
        // Unit.read turns a running task into a stopped one and keeps the bytes received.
        assertEquals(Unit.STOPPED, task("r.bin").status);
        assertEquals(10, task("r.bin").received);
    }
}
