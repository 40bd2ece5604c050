package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The start path's language rules: WebClient's class init runs LocaleLoader.showSearchMenu(). */
public class StartupTest {
    @Before
    public void setUp() throws Exception {
        EmuSetup.init();
        BrowserScreen.channel = null;
        LocaleLoader.localeMissing = false;
    }

    /** First start (channel not read yet): the jar's /uclang.pk goes into RMS and the string table, and no language is set. */
    @Test
    public void firstStartLoadsThePackFromTheJar() {
        Config.deleteStore(Config.storeNames[0]);
        Config.deleteStore(Config.storeNames[23]);
        Config.deleteStore(Config.storeNames[24]);
        Config.localeName = null;
        Session2.channel = "";
        assertTrue(LocaleLoader.showSearchMenu());
        assertEquals(4, Config.readStore(Config.storeNames[23]).length);
        assertTrue(Strings.entries.length >= 696);
        assertEquals(Strings.get(546), Session2.appTitle);
        assertEquals(HtmlLexer.split(Strings.get(540), ",", true)[0], BrowserScreen.locale);
        assertTrue(LocaleLoader.localeMissing);
    }

    /** A chosen language comes back at the next start on the same channel; a new channel falls back to the pack's first. */
    @Test
    public void chosenLanguageIsKeptUntilTheChannelChanges() {
        LocaleLoader.showToolsMenu();
        Config.load();
        Config.localeName = "en-in";
        Config.save();
        Config.localeName = null;
        BrowserScreen.channel = Session2.channel;
        assertTrue(LocaleLoader.showSearchMenu());
        assertEquals("en-in", BrowserScreen.locale);
        assertFalse(LocaleLoader.localeMissing);

        BrowserScreen.channel = Session2.channel + "-other";
        assertTrue(LocaleLoader.showSearchMenu());
        assertEquals(HtmlLexer.split(Strings.get(540), ",", true)[0], BrowserScreen.locale);
    }
}
