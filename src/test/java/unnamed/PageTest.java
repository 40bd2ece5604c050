/*
 * Builds pages in memory with Page's builder calls and checks what they yield. It covers the
 * requests made from a link and a form, values read from inline styles, line wrapping within the
 * viewport, and a save and load round trip. searchPage makes the shared fixture, and find locates
 * an item by type, optionally focusing it so that insertText writes into it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class PageTest {
    @BeforeClass
    public static void setUp() throws Exception {
        EmuSetup.init();
    }

    /** A page with a relative link and a search form, built as local pages and PageLoader build theirs. */
    private static Page searchPage() {
        Page page = Page.create();
        page.setUrl("http://example.com/dir/index.html");
        page.setTitle("Search");
        // Layout, body, link, form and finish are called in this order, and the link's text goes
        // between beginLink and endLink.
        page.beginLayout();
        page.beginBody();
        page.beginLink("next.html", null);
        page.addText("Next page");
        page.endLink();
        page.newLine();
        // The input and the submit button below are attached through the form index returned here.
        int form = page.beginForm(ByteUtil.toBytes("/search"), 1, 0, null, null);
        byte[] name = ByteUtil.toBytes("q");
        page.addTextInput(form, name, name, ByteUtil.toBytes("uc"), null, -1, -1, -1, 1, 1, 0);
        page.addSubmitButton(form, "go", "Go", (byte) -1);
        page.finish();
        return page;
    }

    private static byte[] find(Page page, int type, boolean focus) {
        LayoutBox[] box = {page.root};
        int[] index = {-1};
        // The type is passed as a one-bit mask, so type 7 gives 1L << 7 = 128; the box and index
        // of the match come back in the one-element arrays.
        byte[] item = page.form.findFrom(page.root, 1L << type, null, box, index, 1);
        if (focus) {
            // Setting the selected node and focus index makes the found item the target of a later
            // insertText.
            page.selectedNode = box[0];
            page.focusIndex = index[0];
        }
        return item;
    }

    @Test
    public void linkAndFormGiveTheirRequests() {
        Page page = searchPage();
        Object[] request = page.form.buildItem(find(page, 14, false), 0);
        // next.html is resolved against the page's directory.
        assertEquals("http://example.com/dir/next.html", request[0]);

        find(page, 7, true);
        page.insertText("ucweb".toCharArray());
        request = page.form.buildItem(find(page, 6, false), 0);
        // The action /search has a leading slash, so it resolves against the host and drops /dir/.
        assertEquals("http://example.com/search", request[0]);
        String[] names = (String[]) request[5];
        String[] values = (String[]) request[6];
        assertEquals("q", names[0]);
        assertEquals("ucweb", values[0]);
        // The submit button follows the text field in the request's name list.
        assertEquals("go", names[1]);
    }

    @Test
    public void inlineStyleGivesResolverValues() {
        Page page = Page.create();
        page.setStyle("color:#f00; padding:5px 8px; width:50%");
        page.addText("styled");
        int style = LayoutBox.getStyleIndex((byte[]) page.root.items[0]);
        // #f00 has three digits, each doubled, giving 0xFF0000.
        assertEquals(0xFF0000, page.styles.readProperty(style, 0));
        // The two padding values come back as 5 and 8, from properties 38 and 41.
        assertEquals(5, LayoutBox.getStyleValue(38, style, page, 0));
        assertEquals(8, LayoutBox.getStyleValue(41, style, page, 0));
        // 50% of the 200 passed as the reference gives 100.
        assertEquals(100, LayoutBox.getStyleValue(42, style, page, 200));
        // A property the style never set reads as -1.
        assertEquals(-1, page.styles.readProperty(style, 4));
    }

    /** An escaped letter in a style stands for itself (\red is red); a name keeps both its leading dashes. */
    @Test
    public void styleEscapesAndDashedNamesAreRead() {
        Page page = Page.create();
        page.setStyle("color:\\red");
        page.addText("styled");
        assertEquals(0xFF0000, page.styles.readProperty(LayoutBox.getStyleIndex((byte[]) page.root.items[0]), 0));
        // The lexer's token keeps both leading dashes.
        assertEquals("--main-color", new HtmlLexer("style", "--main-color:red").tokenText);
    }

    @Test
    public void textWrapsInThePageWidth() {
        Page page = Page.create();
        page.setViewport(80, 200);
        page.addText("a text too long for one line of eighty pixels");
        Vector lines = page.getRefsAt(page.root, 0);
        assertTrue(lines.size() > 1);
        for (int i = 0; i < lines.size(); i++) {
            int[] rect = (int[]) ((Object[]) lines.elementAt(i))[1];
            // For each line, x plus width of its rectangle stays within the viewport width of 80.
            assertTrue(rect[0] + rect[2] <= 80);
        }
    }

    @Test
    public void savedPageReadsBackTheSame() throws Exception {
        Page page = searchPage();
        find(page, 7, true);
        page.insertText("ucweb".toCharArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The text typed into the field before saving must come back in the copy.
        page.save(new DataOutputStream(bytes));

        Page copy = Page.create();
        copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("Search", copy.getTitle());
        assertEquals("http://example.com/dir/index.html", copy.getUrl());
        assertEquals("Next page", LayoutBox.getText(find(copy, 32, false), copy));
        assertEquals("ucweb", new String(BrowserController.charsOf(copy.fields, find(copy, 7, false))));
        Object[] request = copy.form.buildItem(find(copy, 14, false), 0);
        // The copy's link resolves the same way as the original's, against the URL read back from
        // the stream.
        assertEquals("http://example.com/dir/next.html", request[0]);
    }
}
