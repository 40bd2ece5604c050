package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shell's jobs in the running browser, one after the other (the first key of the run comes first): soft keys,
 * toolbar and main menu, start page, home, windows, exit, settings, themes, dim levels, text size, "Handler".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellJobsTest {
    /**
     * Tests share one browser and run in name order, so the "a" tests come first and
     * aFirstKeyAsksForTheKeypadOnce gets the run's first key.
     */
    private static BrowserScreen screen;
    private static String site;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // A 40 × 30 solid red PNG, whose height of 30 and colour 0xff0000 the image tests look
        // for.
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = red.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        site = Phone.site(new String[][] {
            {"/a.html", "text/html", "<html><head><title>A</title></head><body><a href=\"b.html\">to b</a></body></html>"},
            {"/b.html", "text/html", "<html><head><title>B</title></head><body><p>Bee</p></body></html>"},
            {"/img.html", "text/html", "<html><body><img src=\"red.png\" alt=\"red\"></body></html>"},
            {"/red.png", "image/png", new String(png.toByteArray(), "ISO-8859-1")}});
        screen = Phone.start();
    }

    /** Each job starts in a single window. */
    @Before
    public void setUp() {
        // Windows are disposed until the current one has no parent.
        while (tab().parent != null) {
            tab().dispose();
        }
        screen.scheduleAction((byte) 25);
    }

    /**
     * Unlike Phone.key, this runs on the test thread with no repaint between press and release.
     */
    private static void press(int code) {
        screen.keyPressed(code);
        screen.keyReleased(code);
    }

    private static PageWindow tab() {
        return screen.getCurrentTab();
    }

    private static String label(Action action) {
        return action == null ? null : action.getLabel();
    }

    /** The whole screen painted on the display's thread (as its repaints are, which share one Painter). */
    private static Image paint() throws InterruptedException {
        final Image[] image = new Image[1];
        Phone.onDisplay(new Runnable() {
            public void run() {
                image[0] = Phone.paintScreen();
            }
        });
        return image[0];
    }

    /** The parts of the screen left to be repainted after the task, read on the display's thread before it repaints. */
    private static int dirtyAfter(final Runnable task) throws InterruptedException {
        final int[] dirty = {0};
        Phone.onDisplay(new Runnable() {
            public void run() {
                task.run();
                // Read in the same display task, before the repaint that would clear it can run.
                dirty[0] = screen.dirty;
            }
        });
        return dirty[0];
    }

    /** The leftmost x of the colour in the rows from top (height rows), or -1. */
    private static int find(Image image, int color, int top, int height) {
        int[] rgb = new int[image.getWidth() * height];
        // Rows are read whole, width × height ints; with height 1 that is one row.
        image.getRGB(rgb, 0, image.getWidth(), 0, top, image.getWidth(), height);
        for (int i = 0; i < rgb.length; i++) {
            // getRGB gives ARGB, so alpha is masked off before comparing.
            if ((rgb[i] & 0xffffff) == color) {
                // Scanning is row by row, so this is the x of the first pixel found in that order.
                return i % image.getWidth();
            }
        }
        return -1;
    }

    /**
     * The first key on the start page asks for the keypad (string 557, laid out in the dialog); the answer is kept, and
     * the whole screen is repainted so the question leaves it.
     */
    @Test
    public void aFirstKeyAsksForTheKeypadOnce() throws InterruptedException {
        assertEquals(Strings.get(431), label(tab().getRightCommand()));
        // The down key is the first key of the run here.
        press(-2);
        assertEquals(1, tab().overlayState);
        assertTrue(BrowserScreen.overlayHeight > BrowserScreen.headerHeight + 10);
        assertEquals(Strings.get(162), label(tab().getRightCommand()));
        // 62 is 0b111110. Masking keeps only those five bits, so all of them must be set.
        assertEquals(62, dirtyAfter(new Runnable() {
            public void run() {
                press(-7);
            }
        }) & 62);
        // The answer is checked twice: once as set, then after the mode is cleared and the config
        // reloaded, to show it was stored.
        assertTrue(KeyMapping.isT9());
        KeyMapping.setMode(-1);
        Config.load();
        assertTrue(KeyMapping.isT9());
        // A second key brings no question.
        press(-2);
        assertEquals(0, tab().overlayState);
    }

    /** A notice closed over the browser (showNotify) has the whole screen repainted, so no piece of it stays. */
    @Test
    public void aNoticeClosedLeavesNoPieceOfIt() throws InterruptedException {
        // Without the full repaint the result would be (64 | 16) & 62 = 16, not 62.
        assertEquals(62, dirtyAfter(new Runnable() {
            public void run() {
                screen.invalidate(64 | 16); // a repaint of the menu only was asked for while the notice was shown
                screen.showNotify();
            }
        }) & 62);
    }

    /** Each soft key reads what it does: Menu opens the toolbar, then the main menu; Back closes them again. */
    @Test
    public void softKeysOpenToolbarAndMainMenu() {
        screen.goToStartPage();
        assertEquals(Strings.get(416), label(tab().getLeftCommand()));
        assertEquals(Strings.get(431), label(tab().getRightCommand()));
        press(-6);
        assertTrue(PageWindow.isMenuOpen());
        assertEquals(Strings.get(416), label(tab().getLeftCommand()));
        assertEquals(Strings.get(417), label(tab().getRightCommand()));
        // The second left soft key opens the main menu (state 1) over the toolbar. Each right key
        // closes one.
        press(-6);
        assertEquals(1, tab().getMenu().state);
        press(-7);
        press(-7);
        assertFalse(PageWindow.isMenuOpen());
        assertEquals(Strings.get(416), label(tab().getLeftCommand()));
    }

    /** The start page's tab strip shows its three tabs, downloads left of navigation, favourites right of it. */
    @Test
    public void startPageShowsItsThreeTabs() throws Exception {
        screen.goToStartPage();
        Image image = paint();
        int top = BrowserScreen.contentTop;
        // Each search covers navIndent rows from contentTop, so the tab strip's colours are
        // compared only by x.
        int downloads = find(image, 0x2e9a3e, top, BrowserScreen.navIndent);
        int navigation = find(image, 0x2f7fd8, top, BrowserScreen.navIndent);
        int favourites = find(image, 0xf0b400, top, BrowserScreen.navIndent);
        assertTrue(downloads >= 0 && downloads < navigation && navigation < favourites);
        press(-7);
        assertEquals(2, tab().getCurrentPage().tabIndex);
    }

    /** Home (the toolbar's first item) brings the start page back over a web page. */
    @Test
    public void homeFromTheToolbar() throws Exception {
        Phone.open(site + "/a.html");
        press(-6);
        // Fire takes the toolbar's first item, which is focused when the toolbar opens.
        press(-5);
        assertEquals("ext:startpage", tab().getCurrentPage().getUrl());
    }

    /**
     * A link opens in a new window (47); the main menu's window list switches back to the first, whose address the
     * address box (2) opens with; with two windows and no history the right key closes one, after 98 too.
     */
    @Test
    public void linkInNewWindowThenCloseIt() throws Exception {
        Phone.open(site + "/a.html");
        paint();
        // Focuses the page's only link, "to b", which action 47 opens in a new window.
        press(-2);
        screen.scheduleAction((byte) 47);
        assertEquals(2, screen.tabs.size());
        assertEquals(site + "/b.html", Phone.waitForPage(site + "/b.html").getUrl());
        // "A" is the first window's title in the window list.
        Phone.mainMenu(Strings.get(706), "A");
        assertEquals(0, screen.activeIndex);
        // Action 2's box holds the current window's address, which proves the switch back.
        screen.dispatchAction((byte) 2, (byte) 0, null);
        assertEquals(site + "/a.html", ContentHolder.forScreen(screen).text.toString());
        ContentHolder.forScreen(screen).close();
        screen.scheduleAction((byte) 24);
        assertEquals(null, tab().getRightCommand());
        screen.scheduleAction((byte) 23);
        screen.dispatchAction((byte) 98, (byte) 0, null);
        assertEquals(Strings.get(394), label(tab().getRightCommand()));
        press(-7);
        assertEquals(1, screen.tabs.size());
    }

    /** The main menu's Last address (95) opens the page that was shown when the browser was last left. */
    @Test
    public void lastAddressOpensThePageLeftLast() throws Exception {
        BrowserSession.lastUrl = site + "/b.html";
        screen.goToStartPage();
        Phone.mainMenu(Strings.get(415));
        assertEquals("B", Phone.waitForPage(site + "/b.html").getTitle());
    }

    /** Exit asks first; Back keeps the browser. The session written on the way out opens its windows again. */
    @Test
    public void exitAsksAndTheWindowsComeBack() throws Exception {
        Phone.open(site + "/b.html");
        screen.scheduleAction((byte) -127);
        assertEquals(1, tab().overlayState);
        press(-7);
        assertEquals(0, tab().overlayState);
        BrowserSession.commit();
        screen.getSession().restore();
        screen.getSession().open(false, true);
        // The restored session adds its window to the one already open, which makes two.
        assertEquals(2, screen.tabs.size());
        assertEquals(site + "/b.html", Phone.waitForPage(site + "/b.html").getUrl());
    }

    /** The settings page's right key saves what the page shows (100); the record store keeps it, language included. */
    @Test
    public void settingsAreSavedAndKept() {
        Config.showImages = false;
        screen.scheduleAction((byte) -100);
        // Set after the settings page opened but before the save; the reload still gives false, so
        // the page's value is what is saved.
        Config.showImages = true;
        press(-7);
        Config.showImages = true;
        // Cleared so that only the load can set it again.
        Config.localeName = null;
        Config.load();
        assertFalse(Config.showImages);
        assertEquals(BrowserScreen.locale, Config.localeName);
    }

    /** The settings page saved (100) with what it shows, as its right key does. */
    private static void saveSettings() {
        screen.scheduleAction((byte) -100);
        press(-7);
    }

    /** Show images off (6): the server leaves a page's images out, on it sends them. */
    @Test
    public void settingImagesOffLeavesThemOut() throws Exception {
        Config.showImages = false;
        // Each open uses a new address, so waitForPage waits for this load and not the page
        // already shown.
        assertNull(Phone.open(site + "/img.html").form.loadImage(0));
        Config.showImages = true;
        assertEquals(30, Phone.open(site + "/img.html?on").form.loadImage(0).getHeight());
    }

    /** Zoom (3): a page loaded at 150% has that scale (its images and lengths). */
    @Test
    public void settingZoomScalesThePage() throws Exception {
        Config.zoomLevel = 3;
        // 256 is the scale at 100%; 150% gives 256 × 1.5 = 384.
        assertEquals(384, Phone.open(site + "/img.html?zoom").scale);
        Config.zoomLevel = 0;
        assertEquals(256, Phone.open(site + "/img.html?off").scale);
    }

    /** Browser identity (14): desktop makes the server ask for pages as a desktop browser. */
    @Test
    public void settingIdentityIsTheServersUserAgent() throws Exception {
        Config.textMode = 2;
        // /agent echoes the User-Agent the proxy sends for the page.
        assertTrue(Phone.open(site + "/agent").getTextIndex().get(0).indexOf("X11") >= 0);
        Config.textMode = 1;
        assertTrue(Phone.open(site + "/agent?phone").getTextIndex().get(0).indexOf("MIDP") >= 0);
    }

    /** Full screen (7): saved on, the page takes the whole screen (no title bar, no soft key bar); off brings them back. */
    @Test
    public void settingFullScreenHidesTheBars() {
        Config.fullScreen = 1;
        saveSettings();
        assertEquals(2, BrowserScreen.layoutMode);
        // Full screen: the page runs from contentTop to the bottom of the screen.
        assertEquals(screen.getHeight(), BrowserScreen.contentTop + BrowserScreen.pageHeight);
        Config.fullScreen = 0;
        saveSettings();
        assertEquals(0, BrowserScreen.layoutMode);
    }

    /** Night mode (124, the # list's last entry) shades the page's images, as it does the browser's icons. */
    @Test
    public void settingNightModeShadesImages() throws Exception {
        Phone.open(site + "/img.html?night");
        // Up to 100 × 20 ms = 2 s for red to appear.
        for (int i = 0; i < 100 && find(paint(), 0xff0000, 0, screen.getHeight()) < 0; i++) {
            Thread.sleep(20); // the image is decoded after the page
        }
        assertTrue(find(paint(), 0xff0000, 0, screen.getHeight()) >= 0);
        screen.scheduleAction((byte) 124);
        assertEquals(-1, find(paint(), 0xff0000, 0, screen.getHeight()));
        // Night mode is toggled off again, so the tests that follow are not shaded.
        screen.scheduleAction((byte) 124);
    }

    /**
     * "Restore all defaults" (52) asks first, then resets and saves; the privacy dialog (34) clears what is ticked: the
     * visited pages, and the page cache, after which Back (7) loads the page again.
     */
    @Test
    public void resetAndPrivacyDialog() throws Exception {
        screen.scheduleAction((byte) -100);
        screen.scheduleAction((byte) 52);
        assertEquals(1, tab().overlayState);
        press(-6);
        assertTrue(Config.showImages);
        tab().dispose();
        Page page = Phone.open(site + "/b.html");
        Phone.open(site + "/a.html");
        Bookmarks.visited.addElement("x");
        // Flags 0 and 2 tick the visited pages and the page cache.
        Bookmarks.privacyFlags[0] = true;
        Bookmarks.privacyFlags[2] = true;
        screen.scheduleAction((byte) 34);
        press(-6);
        assertEquals(0, Bookmarks.visited.size());
        assertTrue(Flags.isSet(page.stateFlags, 2));
        // Key code 55 is 48 + 7, the digit 7, which is Back here.
        press(55);
        assertEquals("B", Phone.waitForPage(site + "/b.html").getTitle());
        // Flag 0 is unticked again so later dialogs keep the visited pages.
        Bookmarks.privacyFlags[0] = false;
    }

    /** The theme manager (6) uses a theme (15), the next one follows (123), and the chosen one is the one a start applies. */
    @Test
    public void themesAreUsedAndKept() {
        screen.scheduleAction((byte) 6);
        assertEquals(Strings.get(551), tab().getActivePage().getTitle());
        screen.navigate("ext:use_theme:1");
        assertEquals(1, Config.style);
        assertEquals(0x110d09, Config.palette[5]);
        assertEquals(Strings.get(551), tab().getActivePage().getTitle());
        assertTrue(tab().applyInput("Dark *"));
        // The saved style is reloaded and applied as a start applies it.
        Config.load();
        screen.applyStyle(Config.defaultStyle, 1);
        assertEquals(1, Config.style);
        tab().dispose();
        // Action 123 moves from style 1 to 0.
        screen.scheduleAction((byte) 123);
        assertEquals(0, Config.style);
        screen.navigate("ext:delete_theme:1");
        assertEquals(1, tab().overlayState);
        press(-6);
        assertEquals(2, Config.styleCount());
    }

    /** A dim level (75-79, the main menu's Brightness) shades the page too, and 100% (75) takes it away. */
    @Test
    public void dimLevelShadesThePage() throws Exception {
        screen.goToStartPage();
        // One row in the middle of the screen; at 20% no pixel in it is pure white.
        int y = screen.getHeight() / 2;
        Phone.mainMenu(Strings.get(713), "20%");
        assertEquals(-1, find(paint(), 0xffffff, y, 1));
        screen.scheduleAction((byte) 75);
        assertTrue(find(paint(), 0xffffff, y, 1) >= 0);
    }

    /** Text size (the main menu's): large (56) makes a bigger font than small (58); 57 is back to medium. */
    @Test
    public void textSizeChangesTheFont() throws Exception {
        screen.goToStartPage();
        Phone.mainMenu(Strings.get(709), Strings.get(710));
        // Measured after choosing large (710), before small (58).
        int large = ByteUtil.fontHeight(BrowserScreen.barFont);
        screen.scheduleAction((byte) 58);
        assertTrue(large > ByteUtil.fontHeight(BrowserScreen.barFont));
        screen.scheduleAction((byte) 57);
        assertEquals(1, Config.textSize);
    }

    /** "Handler" (111) edits the screenshot switches in a form whose Save goes back to the browser. */
    @Test
    public void handlerEditsTheSwitches() throws Exception {
        screen.scheduleAction((byte) 111);
        Form form = (Form) Phone.waitForCurrent(Form.class);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        // The form's first command is Save.
        ScreenController.instance.commandAction((Command) ((Vector) commands.invoke(form)).elementAt(0), form);
        assertEquals("1", ScreenController.options[2]);
        assertSame(screen, Phone.waitForCurrent(BrowserScreen.class));
        // Switch 2 is set back so later tests and runs start from "0".
        ScreenController.options[2] = "0";
    }
}
