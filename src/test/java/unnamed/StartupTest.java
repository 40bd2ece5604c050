package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** The start path's language rules: WebClient's class init runs LocaleLoader.loadLanguage(). */
public class StartupTest {
    @Before
    public void setUp() throws Exception {
        EmuSetup.init();
        // Both fields are set by the start path, so they are reset before every test.
        BrowserScreen.channel = null;
        LocaleLoader.localeMissing = false;
    }

    /** First start (channel not read yet): the jar's /uclang.pk goes into RMS and the string table, and no language is set. */
    @Test
    public void firstStartLoadsThePackFromTheJar() {
        // Deleting stores 0, 23 and 24 makes this run look like a first start.
        Config.deleteStore(Config.storeNames[0]);
        Config.deleteStore(Config.storeNames[23]);
        Config.deleteStore(Config.storeNames[24]);
        Config.localeName = null;
        BrowserSession.channel = "";
        assertTrue(LocaleLoader.loadLanguage());
        assertEquals(4, Config.readStore(Config.storeNames[23]).length);
        assertTrue(Strings.entries.length >= 696);
        assertEquals(Strings.get(546), BrowserSession.appTitle);
        // With no language chosen, the locale is the first code in entry 540's comma list.
        assertEquals(HtmlLexer.split(Strings.get(540), ",", true)[0], BrowserScreen.locale);
        assertTrue(LocaleLoader.localeMissing);
    }

    /** A chosen language comes back at the next start on the same channel; a new channel falls back to the pack's first. */
    @Test
    public void chosenLanguageIsKeptUntilTheChannelChanges() {
        LocaleLoader.installBundledPack();
        Config.load();
        // Saved, then cleared in memory, so loadLanguage has to read it back from the store.
        Config.localeName = "en-in";
        Config.save();
        Config.localeName = null;
        BrowserScreen.channel = BrowserSession.channel;
        assertTrue(LocaleLoader.loadLanguage());
        assertEquals("en-in", BrowserScreen.locale);
        assertFalse(LocaleLoader.localeMissing);

        // Any channel other than the saved one discards the chosen language.
        BrowserScreen.channel = BrowserSession.channel + "-other";
        assertTrue(LocaleLoader.loadLanguage());
        assertEquals(HtmlLexer.split(Strings.get(540), ",", true)[0], BrowserScreen.locale);
    }

    /** A pack that breaks off (a download cut short) is refused before the saved pack is touched. */
    @Test
    public void packCutShortLeavesTheSavedOne() throws Exception {
        assertTrue(LocaleLoader.installBundledPack());
        byte[] saved = LocaleLoader.readHelpPage();
        // Reads the pack from the build output, so the main resources must have been built first.
        byte[] pack = Files.readAllBytes(new File("target/classes/uclang.pk").toPath());
        Method read = LocaleLoader.class.getDeclaredMethod("installPack", DataInputStream.class);
        read.setAccessible(true);
        // Feeds one eighth of the pack, which ends mid-stream. installPack is private, so it is
        // called by reflection and must return FALSE.
        assertEquals(Boolean.FALSE, read.invoke(null, new DataInputStream(new ByteArrayInputStream(pack, 0, pack.length / 8))));
        assertArrayEquals(saved, LocaleLoader.readHelpPage());
    }

    /** Every entry the code shows by number (Strings.get(N)) has a text in the pack; none is left empty. */
    @Test
    public void everyShownEntryHasAText() throws Exception {
        LocaleLoader.loadLanguage();
        // Matches decimal or 0x literals, both accepted by Integer.decode. Calls with a variable
        // or constant argument are not checked.
        Pattern call = Pattern.compile("Strings\\s*\\.get\\((0x[0-9a-fA-F]+|\\d+)\\)");
        // listFiles is not recursive, so only the files directly in this folder are scanned.
        for (File source : new File("src/main/java/unnamed").listFiles()) {
            Matcher m = call.matcher(new String(Files.readAllBytes(source.toPath()), "UTF-8"));
            while (m.find()) {
                assertFalse(source.getName() + ": " + m.group(1), Strings.get(Integer.decode(m.group(1))).length() == 0);
            }
        }
    }
}
