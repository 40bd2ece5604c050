package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import cn.uc.stub.host.FileHook;

import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The browser shell: dispatch ids reaching their jobs, the clipboard limit, the screenshot saver. */
public class ShellTest {
    /**
     * Shared by all tests. setUp resets the tabs and Bookmarks.entries, which these tests read as
     * the clipboard.
     */
    private static BrowserScreen screen;

    @BeforeClass
    public static void setUpClass() throws Exception {
        EmuSetup.init();
        // Gives each run a new temporary folder as uc.files.root.
        System.setProperty("uc.files.root", Files.createTempDirectory("shell").toString());
        FileHook.register();
        screen = new BrowserScreen(new WebClient());
        WebClient.engine = screen;
        screen.showMainScreen(false, true);
    }

    @Before
    public void setUp() {
        // Every test starts from exactly one tab. The copy and clipboard tests read its address
        // and title.
        while (screen.tabs.size() > 0) {
            screen.tabs.removeElementAt(0);
        }
        Page page = Page.create();
        page.setUrl("http://example.com/a");
        page.setTitle("First");
        screen.addTab((byte) 2, page, (byte) 0);
        // Newly copied text goes in at index 0, so the clipboard must start empty.
        Bookmarks.entries.removeAllElements();
    }

    /** Id 29 lists what can be copied; the list's select key copies the chosen entry (1 = the title). */
    @Test
    public void copyListCopiesTheChosenEntry() throws InterruptedException {
        // The list may be shown later. This polls up to 100 × 20 ms = 2 s for a List to become
        // current.
        screen.dispatchAction((byte) 29, (byte) -128, null);
        for (int i = 0; i < 100 && !(screen.display.getCurrent() instanceof List); i++) {
            Thread.sleep(20);
        }
        List list = (List) screen.display.getCurrent();
        list.setSelectedIndex(1, true);
        screen.commandAction(List.SELECT_COMMAND, list);
        assertEquals("First", Bookmarks.entries.elementAt(0));
    }

    /** Id 33 copies the address, but never past 5000 characters in all. */
    @Test
    public void clipboardKeepsItsLimit() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 4980; i++) {
            text.append('x');
        }
        Bookmarks.entries.addElement(text.toString());
        screen.dispatchAction((byte) 33, (byte) -128, null);
        assertEquals("http://example.com/a", Bookmarks.entries.elementAt(0));
        assertEquals(0, BrowserScreen.remainingClipboardSpace());
        // With no space left, this copy adds nothing and the clipboard keeps its 2 entries.
        screen.dispatchAction((byte) 33, (byte) -128, null);
        assertEquals(2, Bookmarks.entries.size());
    }

    /** Window ids: 23 opens, 21 goes to the next, 22 back to the previous, 24 closes the current one, 25 all others. */
    @Test
    public void windowIdsOpenSwitchAndClose() {
        screen.dispatchAction((byte) 23, (byte) -128, null);
        screen.dispatchAction((byte) 23, (byte) -128, null);
        assertEquals(3, screen.tabs.size());
        int before = screen.activeIndex;
        screen.dispatchAction((byte) 21, (byte) -128, null);
        // With three tabs, 21 wraps from the last tab to the first.
        assertEquals((before + 1) % 3, screen.activeIndex);
        screen.dispatchAction((byte) 22, (byte) -128, null);
        assertEquals(before, screen.activeIndex);
        screen.dispatchAction((byte) 24, (byte) -128, null);
        assertEquals(2, screen.tabs.size());
        screen.dispatchAction((byte) 25, (byte) -128, null);
        assertEquals(1, screen.tabs.size());
    }

    /**
     * The # list (120) takes its entries' number keys: 3 is the previous window (22), and held it repeats no shortcut.
     * With the list closed, 3 is the shortcut to the next window again.
     */
    @Test
    public void keyListChoosesByNumberKey() {
        // Mode 0 with the table reloaded and primaryEnabled off is the setup in which '3' acts as
        // the next-window shortcut once the list is closed.
        KeyMapping.setMode(0);
        KeyMapping.loadTable();
        KeyMapping.primaryEnabled = false;
        // These make three tabs in all, so a previous window exists for 22.
        screen.addTab((byte) 2, Page.create(), (byte) 0);
        screen.addTab((byte) 2, Page.create(), (byte) 0);
        int last = screen.activeIndex;
        screen.dispatchAction((byte) 120, (byte) -128, null);
        screen.keyPressed('3');
        screen.keyRepeated('3');
        screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
        screen.keyReleased('3');
        // Exactly one step back: the list chose 22, and the repeat added no shortcut.
        assertEquals(last - 1, screen.activeIndex);
        screen.keyPressed('3');
        screen.keyReleased('3');
        assertEquals(last, screen.activeIndex);
    }

    /** A screenshot is written as a bottom-up 24-bit BMP into the chosen folder, and reported. */
    @Test
    public void screenshotIsSavedAsBitmap() throws Exception {
        // Worked numbers for 3×2 px: a 54-byte header, then rows of 3 × 3 = 9 bytes padded to 12,
        // so 54 + 2 × 12 = 78 bytes.
        Image image = Image.createImage(3, 2);
        Graphics g = image.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 3, 1);
        g.setColor(0x0000FF);
        g.fillRect(0, 1, 3, 1);
        // Creates the folder before the shot is saved into it.
        FileConn.open("/e/shots/", 3).create();
        final String[] reported = new String[1];
        // The handler only records the path it is given. It takes no keys.
        new Resources(new CanvasHandler() {
            public void dispatchKey() {
            }

            public void showLabeledMessage(String label, String text) {
                reported[0] = text;
            }
        }, "/e/shots/", image, 1, true).process();
        assertTrue(reported[0].startsWith("/e/shots/shot"));
        InputStream in = FileConn.open(reported[0], 1).openInputStream();
        byte[] bmp = new byte[78];
        int n = 0;
        // Reads byte by byte until 78 bytes or end of stream, so n == 78 shows the file has at
        // least 78 bytes.
        while (n < bmp.length && in.read(bmp, n, 1) == 1) {
            n++;
        }
        in.close();
        assertEquals(78, n);
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        // Pixel data starts at 54 with the bottom row. Its first pixel is blue, so byte B is 0xFF.
        assertEquals((byte) 0xFF, bmp[54]);  // bottom row first: blue (B,G,R)
        // The top row starts at 54 + 12 = 66. Red is the third byte of B, G, R.
        assertEquals((byte) 0xFF, bmp[66 + 2]);  // then the top row: red
    }
}
