package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The lists in the running browser: favourites (add, list, delete, sync), visited history, clipboard, pasting into a
 * text field, the search keyword history, find in page, clearing the cache.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListsTest {
    /**
     * One browser is shared by the class. Tests run in name order because later ones depend on
     * earlier state: b deletes one of the two favourites a added, and c expects B to be the one
     * left.
     */
    private static BrowserScreen screen;
    private static String site;

    @BeforeClass
    public static void setUpClass() throws Exception {
        site = Phone.site(new String[][] {
            {"/a.html", "text/html", "<html><head><title>A</title></head><body><p>one apple, two apples</p>"
                + "<form action=\"/echo\"><input type=\"text\" name=\"q\"></form></body></html>"},
            {"/b.html", "text/html", "<html><head><title>B</title></head><body><p><a href=\"a.html\">Bee</a></p></body></html>"}});
        screen = Phone.start();
        // The start asks whether the phone has a QWERTY keypad; these keys answer no, as in
        // PagesTest.
        Phone.key(-2);
        Phone.key(-7);
    }

    /**
     * Every test starts on the browser screen with a single tab, no address bar and the start
     * page. Favourites and clipboard are not reset here.
     */
    @Before
    public void setUp() throws Exception {
        Phone.display.setCurrent(screen);
        Phone.waitForCurrent(BrowserScreen.class);
        // Disposes the current tab until the current one has no parent.
        while (tab().parent != null) {
            tab().dispose();
        }
        ContentHolder.forScreen(screen).close();
        screen.goToStartPage();
    }

    private static PageWindow tab() {
        return screen.getCurrentTab();
    }

    /** The page at the path, added with the first item of the favourites menu (7) on the favourites shown over it. */
    private static void addFavourite(String path) throws Exception {
        Phone.open(site + path);
        screen.dispatchAction((byte) 4, (byte) 0, null);
        Phone.key(-6);
        Phone.choose(Strings.get(708));
        Phone.waitForCurrent(Form.class);
        Phone.fire(Strings.get(421));
    }

    /** Pages added from the favourites menu are listed on the favourites tab (4), also when it was shown before. */
    @Test
    public void a_favouritesTabListsAddedPages() throws Exception {
        addFavourite("/a.html");
        addFavourite("/b.html");
        Page page = tab().getActivePage();
        assertTrue(page.controller instanceof Skills);
        assertTrue(page.objects.contains(Skills.entries.elementAt(0)) && page.objects.contains(Skills.entries.elementAt(1)));
        assertEquals("B", ((TreeNode) Skills.entries.elementAt(1)).name);
    }

    /** The favourites menu opens on the left soft key; Delete asks first and removes the focused favourite on Yes. */
    @Test
    public void b_deletingAFavouriteAsksFirst() throws Exception {
        screen.dispatchAction((byte) 4, (byte) 0, null);
        // Focuses the first favourite, A. That is the one removed, so only B remains.
        Phone.key(-2);
        Skills favourites = (Skills) tab().getActivePage().controller;
        Phone.key(-6);
        assertEquals(1, favourites.menu.state);
        Phone.choose(Strings.get(411));
        // Delete only asks at first: the question is the overlay, and both entries stay until the
        // left soft key answers Yes.
        assertEquals(1, tab().overlayState);
        assertEquals(2, Skills.entries.size());
        Phone.key(-6);
        assertEquals(1, Skills.entries.size());
        assertEquals("B", ((TreeNode) Skills.entries.elementAt(0)).name);
    }

    /** Favourites uploaded (u:bsu) come back from the server (u:bsd) after they were all deleted. */
    @Test
    public void c_favouritesSyncWithTheServer() throws Exception {
        screen.dispatchAction((byte) 4, (byte) 0, null);
        // Each sync ends on a command address, which is waited for before the next step.
        screen.dispatchAction((byte) -120, (byte) 40, null);
        Phone.waitForPage("http://command/command=uploadFavo");
        screen.dispatchAction((byte) 4, (byte) 0, null);
        // All favourites are deleted once the left soft key confirms. The download then has to
        // restore B, the only favourite uploaded after test b.
        screen.dispatchAction((byte) -120, (byte) 4, null);
        Phone.key(-6);
        assertEquals(0, Skills.entries.size());
        screen.dispatchAction((byte) -120, (byte) 41, null);
        Phone.waitForPage("http://command/command=downloadFavo");
        assertEquals(site + "/b.html", ((TreeNode) Skills.entries.elementAt(0)).label);
    }

    /** The sync text keeps folders: what exportFavorites writes, importFavorites reads back as the same tree. */
    @Test
    public void d_syncTextKeepsFolders() {
        // Importing replaces the entries. Re-importing the export therefore leaves 2 top-level
        // nodes, the folder and Top, not 4.
        Skills.importFavorites("0|2|Folder|\n1|0|In|http://in/\n0|0|Top|http://top/\n");
        Skills.importFavorites(Skills.exportFavorites()[0]);
        TreeNode folder = (TreeNode) Skills.entries.elementAt(0);
        assertEquals(2, Skills.entries.size());
        assertEquals("In", ((TreeNode) ((Vector) folder.value).elementAt(0)).name);
        // The child read back must point to its folder as its parent, not only sit inside it.
        assertSame(folder, ((TreeNode) ((Vector) folder.value).elementAt(0)).parentNode);
    }

    /** The history (8) lists the pages visited; the privacy dialog (34) shows the choices kept. */
    @Test
    public void e_historyListsVisitedPages() throws Exception {
        Phone.open(site + "/b.html");
        screen.dispatchAction((byte) 8, (byte) 0, null);
        Page history = Phone.waitForPage("ext:lp:lp_history");
        assertTrue(history.getTextIndex().get(0).indexOf("B") >= 0);
        // Both flags are set before the dialog opens so the kept choices it shows are known.
        Bookmarks.privacyFlags[2] = true;
        Bookmarks.privacyFlags[4] = false;
        screen.dispatchAction((byte) 34, (byte) 0, null);
        String[][] choices = tab().getActivePage().form.collectAllNames();
        assertEquals("ext:access_history ext:cookies", choices[0][2] + " " + choices[0][3]);
        assertTrue(!choices[1][2].equals("") && choices[1][3].equals(""));
        Phone.key(-7);
    }

    /** The clipboard manager (38, in the main menu's Tools) deletes all entries once the question is answered. */
    @Test
    public void f_clipboardManagerDeletesAll() throws Exception {
        // Bookmarks.entries is the clipboard. Two entries give delete-all something to remove.
        Bookmarks.entries.addElement("one");
        Bookmarks.entries.addElement("two");
        Phone.mainMenu(Strings.get(705), Strings.get(81));
        Phone.waitForCurrent(List.class);
        Phone.fire(Strings.get(85));
        Phone.waitForCurrent(Alert.class);
        // The entries are cleared only after the question is answered.
        Phone.fire(Strings.get(420));
        assertEquals(0, Bookmarks.entries.size());
    }

    /** Text selected with the keys (89 starts at the focused link; fire at each end) is copied from its menu (94). */
    @Test
    public void f_selectionIsCopied() throws Exception {
        // Runs after f_clipboardManagerDeletesAll (name order), so the clipboard is empty and the
        // copied text lands at index 0.
        Phone.open(site + "/b.html");
        Phone.key(-2);
        screen.dispatchAction((byte) 89, (byte) 0, null);
        Phone.key(-5);
        Phone.key(-4);
        Phone.key(-4);
        Phone.key(-5);
        Phone.key(-5);
        assertEquals("Be", Bookmarks.entries.elementAt(0));
        assertTrue(!SelectionManager.getInstance().isActive());
    }

    /** In a page's text field the editor's menu (left soft key) pastes from the clipboard; Done keeps the text. */
    @Test
    public void g_pasteIntoATextField() throws Exception {
        // Put at index 0, ahead of what earlier tests copied.
        Bookmarks.entries.insertElementAt("pasted", 0);
        Page page = Phone.open(site + "/a.html");
        Phone.key(-2);
        Phone.key(-5);
        assertTrue(TextEditor.getInstance().isActive());
        Phone.key(-6);
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitForCurrent(List.class);
        Phone.fire(Strings.get(82));
        Phone.waitForCurrent(BrowserScreen.class);
        Phone.key(-7);
        assertEquals("pasted", page.form.collectAllNames()[1][0]);
    }

    /** The search form's history (searchHistoryCommand) puts a keyword searched before back into the field. */
    @Test
    public void h_searchKeywordComesBack() throws Exception {
        // Put at index 0, ahead of earlier keywords.
        Bookmarks.inputs.insertElementAt("apples", 0);
        screen.dispatchAction((byte) 44, (byte) 0, null);
        Form form = (Form) Phone.waitForCurrent(Form.class);
        Phone.fire(Strings.get(435));
        Phone.waitForCurrent(List.class);
        Phone.fire(Strings.get(82));
        assertEquals("apples", ((TextField) form.get(0)).getString());
    }

    /** Find in page (35, in the main menu's Tools) counts the matches; its right soft key closes the bar and the page stays. */
    @Test
    public void i_findInPage() throws Exception {
        Page page = Phone.open(site + "/a.html");
        Phone.mainMenu(Strings.get(705), Strings.get(383));
        Phone.key(42);
        TextBox box = (TextBox) Phone.waitForCurrent(TextBox.class);
        box.setString("apple");
        Phone.fire(Strings.get(421));
        Phone.waitForCurrent(BrowserScreen.class);
        Phone.key(-5);
        // "apple" matches twice: once alone and once inside "apples".
        assertEquals(2, screen.getPageFinder().getCount());
        Phone.key(-7);
        assertEquals(0, ContentHolder.state);
        assertSame(page, tab().getCurrentPage());
    }

    /** Clearing the cache (104) empties the page caches and loads the page shown anew. */
    @Test
    public void j_clearCacheReloadsThePage() throws Exception {
        Phone.open(site + "/b.html");
        // A dummy entry, so emptiness afterwards shows the cache was cleared.
        Page.styleCache.put("style", "kept");
        screen.dispatchAction((byte) 104, (byte) 0, null);
        // Checked right after the action, while the reload is still running.
        assertTrue(Page.styleCache.isEmpty() && tab().isLoading());
        assertEquals("B", Phone.waitForPage(site + "/b.html").getTitle());
    }
}
