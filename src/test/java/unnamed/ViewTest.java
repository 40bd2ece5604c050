package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Painter's own translation and clip stack (page frame, overlays, page cache) and a window's page history. */
public class ViewTest {
    /**
     * ARGB values as returned by getRGB. A new mutable MIDP image is white.
     */
    private static final int RED = 0xffff0000;
    private static final int WHITE = 0xffffffff;

    @Before
    public void setUp() throws Exception {
        EmuSetup.init();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Plain calls get the translation, raw Graphics calls do not, and a false "content" flag draws on the screen as given. */
    @Test
    public void translationAppliesToPainterCallsOnly() {
        Image image = Image.createImage(20, 20);
        Painter painter = new Painter(image.getGraphics());
        // Translations add up: (5 + 1, 5) = (6, 5) is where fillRect(0, 0) lands.
        painter.translate(5, 5);
        painter.translate(1, 0);
        painter.setColor(RED);
        painter.fillRect(0, 0, 1, 1);
        // Raw Graphics ignores the Painter's translation, so this lands at (0, 10).
        painter.graphics.fillRect(0, 10, 1, 1);
        painter.drawGradient(new int[] { RED }, 10, 0, 1, 1, false, 0, 1);
        // With the flag true the offset applies: (10 + 6, 5 + 5) = (16, 10).
        painter.drawGradient(new int[] { RED }, 10, 5, 1, 1, true, 0, 1);
        assertEquals(RED, pixel(image, 6, 5));
        assertEquals(WHITE, pixel(image, 0, 0));
        assertEquals(RED, pixel(image, 0, 10));
        assertEquals(RED, pixel(image, 10, 0));
        assertEquals(RED, pixel(image, 16, 10));
    }

    /** restoreClip brings back the clip and the translation saved before (how paintScene ends the page frame); an extra one does nothing. */
    @Test
    public void restoreClipBringsBackClipAndTranslation() {
        Image image = Image.createImage(20, 20);
        Painter painter = new Painter(image.getGraphics());
        painter.setColor(RED);
        // Saved before translating and clipping, so restoreClip undoes both.
        painter.saveClip();
        painter.translate(3, 3);
        // A 2×2 clip at (3, 3) covers pixels 3..4, so (4, 4) is red and (5, 5) is not.
        painter.clipRect(0, 0, 2, 2);
        painter.fillRect(-3, -3, 20, 20);
        assertEquals(RED, pixel(image, 4, 4));
        assertEquals(WHITE, pixel(image, 5, 5));
        painter.restoreClip();
        // There is nothing saved left, so this second restore changes nothing.
        painter.restoreClip();
        painter.fillRect(12, 12, 1, 1);
        assertEquals(RED, pixel(image, 12, 12));
    }

    /** copyArea moves a translated area, through the spare image or in place (drawCachedPage's scroll reuse). */
    @Test
    public void copyAreaMovesTheArea() {
        Image image = Image.createImage(20, 20);
        Painter painter = new Painter(image.getGraphics());
        painter.setColor(RED);
        painter.fillRect(0, 0, 2, 2);
        // Source (0, -1) maps to the red square at (0, 0). Destination (8, 7) maps to (8, 8), so
        // pixels 8..9 turn red and (10, 10) stays white.
        painter.translate(0, 1);
        painter.copyArea(0, -1, 2, 2, 8, 7, image, Image.createImage(20, 20));
        // With no spare image the copy is done in place: (14, 7) maps to (15, 9).
        painter.copyArea(0, -1, 2, 2, 14, 7, image, null);
        assertEquals(RED, pixel(image, 9, 9));
        assertEquals(RED, pixel(image, 15, 9));
        assertEquals(WHITE, pixel(image, 10, 10));
    }

    /** Back inside a window, then a new page: the forward pages go; a window of a special kind keeps three pages. */
    @Test
    public void windowHistoryDropsForwardPagesAndKeepsThree() {
        PageWindow window = new PageWindow(null, (byte) 2);
        Page a = Page.create();
        Page b = Page.create();
        Page c = Page.create();
        window.pushPage(a);
        window.pushPage(b);
        assertTrue(window.activatePage((byte) -1));
        assertSame(a, window.getCurrentPage());
        // Already at the first page, so going back again returns false.
        assertFalse(window.activatePage((byte) -1));
        window.pushPage(c);
        // Pushing after going back dropped b, leaving a and c.
        assertEquals(2, window.items.size());
        assertSame(c, window.getCurrentPage());
        window.pushPage(Page.create());
        window.pushPage(Page.create());
        // Only three pages are kept. The oldest, a, goes, so c is now first.
        assertEquals(3, window.items.size());
        assertSame(c, window.items.elementAt(0));
        assertTrue(window.activatePage((byte) -1));
        assertTrue(window.activatePage((byte) 1));
    }
}
