package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Reading pages in the running browser, one job after the other with the keys and taps of a T9 phone: the address
 * bar, the search form, text, images and tables, links, the context menu and page info, forms, the error notice,
 * scrolling, the overview, collapsible sections, anchors, back and forward, reload and stop, the help page.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesTest {
    private static BrowserScreen screen;
    private static String site;
    private static String[][] pages;

    @BeforeClass
    public static void setUpClass() throws Exception {
        // 40 × 30 pixels. The image's height, 30, is checked after loading.
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG bytes are carried as an ISO-8859-1 string, which maps each byte to one char from
        // 0 to 255. Served back as ISO-8859-1, the bytes come out unchanged.
        ImageIO.write(red, "png", png);
        StringBuffer lines = new StringBuffer("<p><a href=\"#middle\">to the middle</a></p>");
        StringBuffer words = new StringBuffer();
        // Grows in 10 char steps while at most 10000, so the loop ends at 10010 characters, under
        // the field's maxlength of 20000.
        while (words.length() <= 10000) {
            words.append("long text ");
        }
        for (int i = 0; i < 60; i++) {
            lines.append(i == 30 ? "<p><a name=\"middle\"></a>Middle</p>" : "<p>Line of the long page</p>");
        }
        // The table is kept so l_reloadAndStop can change b.html's body and its reload gets the
        // new text.
        site = Phone.site(pages = new String[][] {
            {"/a.html", "text/html", "<html><head><title>A page</title></head><body><p>Hello <span style=\"color:#ff0000\">"
                + "red</span></p><p><a href=\"b.html\">to b</a></p><img src=\"red.png\"><table><tr><td style=\"width:300px\">"
                + "one</td><td style=\"width:300px\">two</td><td>three</td></tr></table></body></html>"},
            {"/b.html", "text/html", "<html><head><title>B</title></head><body><p>Bee</p></body></html>"},
            {"/red.png", "image/png", new String(png.toByteArray(), "ISO-8859-1")},
            {"/form.html", "text/html", "<html><body><form action=\"/echo\"><input name=\"q\" value=\"abc\">"
                + "<input type=\"password\" name=\"pw\" value=\"x\"><input type=\"checkbox\" name=\"cb\" value=\"yes\">"
                + "<input type=\"radio\" name=\"r\" value=\"one\" checked><input type=\"radio\" name=\"r\" value=\"two\">"
                + "<select name=\"s\"><option>x</option><option selected>y</option></select>"
                + "<input type=\"submit\" name=\"go\" value=\"Go\"></form><form action=\"/echo\" method=\"post\">"
                + "<input name=\"p\" value=\"posted\"><input type=\"submit\" value=\"Post\"></form></body></html>"},
            {"/long.html", "text/html", "<html><body>" + lines + "</body></html>"},
            {"/wide.html", "text/html", "<html><body><div style=\"width:500px\">wide</div></body></html>"},
            {"/details.html", "text/html", "<html><body><details><summary>More</summary><p>Hidden</p></details></body></html>"},
            {"/field.html", "text/html", "<html><body><form action=\"/echo\"><input name=\"q\" maxlength=\"20000\" value=\""
                + words + "\"></form></body></html>"}});
        screen = Phone.start();
        press(-2, -7); // the first key asks whether the phone has a QWERTY keypad: no
    }

    /** Keys on the browser's canvas, each once a notice shown over it has gone. */
    private static void press(int... codes) throws InterruptedException {
        // Waits for the canvas before each key so no key goes to an alert shown over it. The pause
        // lets the key's effect settle.
        for (int i = 0; i < codes.length; i++) {
            Phone.waitForCurrent(BrowserScreen.class);
            screen.keyPressed(codes[i]);
            screen.keyReleased(codes[i]);
            Thread.sleep(200);
        }
    }

    private static PageWindow tab() {
        return screen.getCurrentTab();
    }

    /** The screen's pixels as a repaint of the whole of it draws it now (run on the display's thread). */
    private static int[] screenPixels() {
        Image image = Phone.paintScreen();
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** The next element of the type after (box, index), which it moves to. */
    private static byte[] next(Page page, int type, LayoutBox[] box, int[] index) {
        return page.form.findFrom(page.root, 1L << type, null, box, index, 1);
    }

    private static byte[] first(Page page, int type, LayoutBox[] box, int[] index) {
        box[0] = page.root;
        // Index -1 lets the search include the element at index 0.
        index[0] = -1;
        return next(page, type, box, index);
    }

    /** A tap on the title bar opens the address bar (2), which takes the address; the fire key opens it. */
    @Test
    public void a_addressBarOpensTheTypedAddress() throws Exception {
        // A tap at (20, 2) falls in the title bar.
        screen.pointerPressed(20, 2);
        screen.pointerReleased(20, 2);
        assertTrue(ContentHolder.forScreen(screen).isBusy());
        ContentHolder.forScreen(screen).setText(site + "/a.html");
        press(-5);
        assertEquals("A page", Phone.waitForPage(site + "/a.html").getTitle());
        assertFalse(ContentHolder.forScreen(screen).isBusy());
    }

    /** Styled text keeps its colour, the image comes with the page, table cells share the screen width. */
    @Test
    public void b_textImageAndTableAreShown() throws Exception {
        Page page = Phone.open(site + "/a.html");
        LayoutBox[] box = new LayoutBox[1];
        int[] index = new int[1];
        first(page, 32, box, index);
        byte[] red = next(page, 32, box, index);
        assertEquals("red", LayoutBox.getText(red, page));
        assertEquals(0xFF0000, page.styles.readProperty(LayoutBox.getStyleIndex(red), 0));
        assertNotNull(first(page, 3, box, index));
        assertEquals(30, page.form.loadImage(0).getHeight());
        synchronized (page) { // the cells as laid out at the page's width, not halfway through a layout the paint runs
            page.ensureLayout();
            for (byte[] cell = first(page, 21, box, index); cell != null; cell = next(page, 21, box, index)) {
                // The cells, each asked for 300px, are shrunk so that each keeps over a quarter of
                // the content width and none reaches past its edge.
                assertTrue(box[0].widths[index[0]] > page.contentWidth / 4);
                assertTrue(box[0].xPositions[index[0]] + box[0].widths[index[0]] <= page.contentWidth);
            }
        }
    }

    /** The fire key follows the focused link; so does a tap on a link. */
    @Test
    public void c_fireKeyAndTapFollowLinks() throws Exception {
        Phone.open(site + "/a.html");
        press(-2, -5);
        assertEquals("B", Phone.waitForPage(site + "/b.html").getTitle());
        Page page = Phone.open(site + "/a.html");
        LayoutBox[] box = new LayoutBox[1];
        int[] index = new int[1];
        first(page, 14, box, index);
        int[] at = page.getElementPosition(box[0], index[0]);
        // Page coordinates become screen ones by taking off the scroll and adding the page's top.
        // The 4 pixel offset puts the tap inside the link.
        int x = at[0] + 4 - page.scrollX;
        int y = at[1] + 4 - page.scrollY + page.top;
        screen.pointerPressed(x, y);
        for (int i = 0; i < 100 && page.lastFocusBox != page.selectedNode; i++) {
            Thread.sleep(20); // the finger stays down until the phone shows the link focused
        }
        screen.pointerReleased(x, y);
        assertEquals("B", Phone.waitForPage(site + "/b.html").getTitle());
    }

    /** Key 1 opens the context menu of the focused link; its page info lists the page's title. */
    @Test
    public void d_contextMenuOfALinkAndPageInfo() throws Exception {
        Page page = Phone.open(site + "/a.html");
        press(-2, 49);
        assertEquals(1, tab().popupMenu.state);
        press(-2, -2, -2, -5);
        assertEquals(1, tab().overlayState);
        TextIndex texts = tab().overlayPage.getTextIndex();
        assertEquals(Strings.get(102), texts.get(0));
        assertEquals(page.getTitle(), texts.get(1));
        press(-7);
        assertEquals(0, tab().overlayState);
    }

    /** A form's controls are set with the keys (the select through its choice list) and sent by GET and by POST. */
    @Test
    public void e_formsAreFilledAndSent() throws Exception {
        Phone.open(site + "/form.html");
        press(-2, -2, -2, -5, -2, -2, -5, -2, -5);
        // Moving through the short form does not scroll the page.
        assertEquals(0, Phone.shown(tab().getActivePage()).targetScrollY);
        press(-1, -5, -2, -5);
        assertEquals(1, tab().overlayState);
        press(-6);
        Page page = Phone.waitForPage(site + "/echo");
        // The radio and select were changed by the keys above to "two" and "x". The echo text ends
        // with a space.
        assertEquals("GET q=abc&pw=x&cb=yes&r=two&s=x&go=Go ", page.getTextIndex().get(0));
        Phone.open(site + "/form.html");
        press(-2, -2, -2, -2, -2, -2, -2, -2, -2, -5);
        // For POST the echo shows no query (null) and the fields as the body.
        assertEquals("POST null p=posted", Phone.waitForPage(site + "/echo").getTextIndex().get(0));
    }

    /** An address nobody serves ends in the browser's own error notice; the search form and the address box offer it again. */
    @Test
    public void f_unservedAddressGivesTheErrorNotice() throws Exception {
        screen.navigate("http://127.0.0.1:1/");
        Page page = Phone.waitForPage("ext:err:");
        byte[] notice = first(page, 58, new LayoutBox[1], new int[1]);
        assertNotNull(notice);
        assertEquals(BrowserSession.errorMessage(2), ((Object[]) page.objects.elementAt(0))[0]);
        screen.dispatchAction((byte) 44, (byte) 0, null);
        assertEquals("http://127.0.0.1:1/", ((TextField) ((Form) Phone.waitForCurrent(Form.class)).get(0)).getString());
        // Back on the browser screen before the address bar is opened.
        screen.resetToCurrent();
        screen.dispatchAction((byte) 2, (byte) 0, null);
        assertEquals("http://127.0.0.1:1/", ContentHolder.forScreen(screen).text.toString());
        ContentHolder.forScreen(screen).close();
    }

    /** Down moves the focus to the link, then scrolls; 6 scrolls a screen. */
    @Test
    public void g_keysMoveTheFocusAndScroll() throws Exception {
        Page page = Phone.open(site + "/long.html");
        press(-2);
        // The first Down focuses the link (type 14) without scrolling.
        assertEquals(14, page.getContent()[0]);
        assertEquals(0, page.targetScrollY);
        press(-2);
        int line = page.targetScrollY;
        assertTrue(line > 0);
        press(54);
        // Key 6 scrolls by at least half a view.
        assertTrue(page.targetScrollY - line >= page.viewHeight / 2);
    }

    /** Key 5 shows a page wider than the screen as an overview and back. */
    @Test
    public void h_overviewOfAWidePage() throws Exception {
        Page page = Phone.open(site + "/wide.html");
        press(53);
        assertTrue(page.isZoomMode());
        press(53);
        assertFalse(page.isZoomMode());
    }

    /** The title bar of a collapsible section opens and closes it. */
    @Test
    public void i_sectionsOpenAndClose() throws Exception {
        Page page = Phone.open(site + "/details.html");
        byte[] section = first(page, 25, new LayoutBox[1], new int[1]);
        assertEquals(1, LayoutBox.getAttrValue(section, Page.SECTION_ATTRS, 1));
        press(-2, -5);
        assertEquals(0, LayoutBox.getAttrValue(section, Page.SECTION_ATTRS, 1));
        press(-5);
        assertEquals(1, LayoutBox.getAttrValue(section, Page.SECTION_ATTRS, 1));
    }

    /** An address with #name opens at that anchor; a link to an anchor of the page scrolls to it. */
    @Test
    public void j_anchorsScrollToTheirName() throws Exception {
        Page page = Phone.open(site + "/long.html#middle");
        int middle = page.targetScrollY;
        assertTrue(middle > page.viewHeight);
        page = Phone.open(site + "/long.html");
        press(-2, -5);
        // The same page object: a link to an anchor of the page scrolls instead of loading.
        assertSame(page, tab().getCurrentPage());
        assertEquals(middle, page.targetScrollY);
    }

    /**
     * Keys 7 and 9 and the actions 12 and 11 go back and forward between the pages of a tab; the address box opens with
     * the address of the page gone back to.
     */
    @Test
    public void k_backAndForward() throws Exception {
        Phone.open(site + "/a.html");
        Phone.open(site + "/b.html");
        press(55);
        assertEquals("A page", Phone.waitForPage(site + "/a.html").getTitle());
        press(57);
        assertEquals("B", Phone.waitForPage(site + "/b.html").getTitle());
        screen.dispatchAction((byte) 12, (byte) 0, null);
        assertEquals("A page", Phone.waitForPage(site + "/a.html").getTitle());
        screen.dispatchAction((byte) 2, (byte) 0, null);
        assertEquals(site + "/a.html", ContentHolder.forScreen(screen).text.toString());
        ContentHolder.forScreen(screen).close();
        screen.dispatchAction((byte) 11, (byte) 0, null);
        assertEquals("B", Phone.waitForPage(site + "/b.html").getTitle());
    }

    /**
     * Key * reloads (14) the page and the first paint after it shows what came back (key, load and paint all on the
     * display's thread, so no other paint comes between); while a page loads the right soft key stops it, the page
     * stays.
     */
    @Test
    public void l_reloadAndStop() throws Exception {
        Page page = Phone.open(site + "/b.html");
        // Changed after b.html was shown, so the reloaded page draws other pixels than the first
        // one.
        pages[1][2] = "<html><head><title>B</title></head><body><p>Bee again and again</p></body></html>";
        final int[][] shots = new int[2][];
        // Key, reload and both paints run on the display's thread, so no other paint comes
        // between. The wait lasts up to 250 × 20 ms, 5 s.
        Phone.onDisplay(new Runnable() {
            public void run() {
                shots[0] = screenPixels();
                screen.keyPressed(42);
                screen.keyReleased(42);
                for (int i = 0; i < 250 && tab().isLoading(); i++) {
                    ByteUtil.sleep(20);
                }
                shots[1] = screenPixels();
            }
        });
        assertSame(page, tab().getCurrentPage());
        assertFalse(Arrays.equals(shots[0], shots[1]));
        // The socket is never accepted from, so the connection is made but no answer comes, and
        // the load stays running until it is stopped.
        ServerSocket silent = new ServerSocket(0);
        try {
            screen.navigate("http://127.0.0.1:" + silent.getLocalPort() + "/");
            assertTrue(tab().isLoading());
            assertEquals(Strings.get(418), tab().getRightCommand().getLabel());
            press(-7);
            assertFalse(tab().isLoading());
            assertSame(page, tab().getCurrentPage());
        } finally {
            silent.close();
        }
    }

    /** Help (7) opens the help page; ext:shortcut_key opens it at its shortcut keys. */
    @Test
    public void m_helpPage() throws Exception {
        screen.dispatchAction((byte) 7, (byte) 0, null);
        Page page = Phone.waitForPage("ext:lp:lp_help");
        assertEquals(Strings.get(7), page.getTitle());
        screen.navigate("ext:shortcut_key");
        // A fixed wait for the help page to scroll to its shortcut keys.
        Thread.sleep(300);
        assertTrue(tab().getCurrentPage().targetScrollY > 0);
    }

    /** The search form (44) opens the chosen engine's address for the words in a new tab. */
    @Test
    public void n_searchFormOpensTheEngine() throws Exception {
        int tabs = screen.tabs.size();
        // Replaces engine 0. %s takes the words URL-encoded, so "red apples" becomes red%20apples.
        screen.getSession().entries.setElementAt(new Object[] {"Local", site + "/a.html?q=%s", null}, 0);
        screen.dispatchAction((byte) 44, (byte) 0, null);
        Form form = (Form) Phone.waitForCurrent(Form.class);
        ((TextField) form.get(0)).setString("red apples");
        Phone.fire(Strings.get(425));
        assertEquals("A page", Phone.waitForPage(site + "/a.html?q=red%20apples").getTitle());
        // The results open in a new tab, one more than before.
        assertEquals(tabs + 1, screen.tabs.size());
    }

    /** A field's text longer than a box may hold opens in the editor's Edit box (524) cut to the phone's limit. */
    @Test
    public void o_longTextOpensInTheEditBox() throws Exception {
        Phone.open(site + "/field.html");
        press(-2, -5);
        assertTrue(TextEditor.getInstance().isActive());
        Phone.key(-6);
        Phone.choose(Strings.get(524));
        Displayable box = Phone.waitForCurrent(TextBox.class);
        assertTrue(box instanceof TextBox);
        // The box holds the text cut to the phone's limit. This holds only while the limit is at
        // most 10010, the text's length; with a larger limit the box would hold all 10010
        // characters.
        assertEquals(Device.getInstance().clampToLimit(20000), ((TextBox) box).getString().length());
    }
}
