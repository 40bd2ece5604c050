/*
 * Checks that the persistent stores round-trip data: Config settings and the key mode survive a
 * save and load, Skills favourites are listed, exported and cleared with the store's leading short
 * following their count, and the bundled language pack yields a label plus data entries that line
 * up. EmuSetup.init runs once before all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class StoresTest {
    @BeforeClass
    public static void setUp() throws Exception {
        EmuSetup.init();
    }

    @Test
    public void settingSavedIsReadBackAfterReopeningTheStore() {
        Config.textSize = 2;
        Config.setFlag(1);
        KeyMapping.setMode(1);
        Config.save();
        // Each value is changed after saving, so the asserts below pass only if load reads the
        // saved ones back.
        Config.textSize = 0;
        Config.clearFlag(1);
        KeyMapping.setMode(-1);
        Config.load();
        assertTrue(Config.isInitialized());
        assertEquals(2, Config.textSize);
        assertTrue(Config.isVibrateOn());
        assertEquals(1, KeyMapping.getMode());
    }

    @Test
    public void favouriteAddedIsListedAndRemoved() throws Exception {
        Skills.add("Example", "http://example.com/");
        Skills.add("Other", "http://other.example/");
        assertEquals(2, Skills.entries.size());
        assertEquals("Other", Skills.neighbor((TreeNode) Skills.entries.elementAt(0), 1).name);
        assertTrue(Skills.exportFavorites()[0].indexOf("|Example|http://example.com/") >= 0);
        // The store's first short tracks the entry count: 2 here, 0 after the action below empties
        // the list.
        assertEquals(2, new DataInputStream(new ByteArrayInputStream(Config.readStore(Config.storeNames[4]))).readShort());

        Skills.getInstance().handleAction((byte) 4);
        assertTrue(Skills.entries.isEmpty());
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(Config.readStore(Config.storeNames[4]))).readShort());
    }

    @Test
    public void languagePackHoldsLabelsAndWorkingDataEntries() {
        assertTrue(LocaleLoader.installBundledPack());
        assertEquals("OK", Strings.get(421));
        String[] codes = HtmlLexer.split(Strings.get(540), ",", true);
        String[] numbers = HtmlLexer.split(Strings.get(543), ",", true);
        assertEquals(codes.length, numbers.length);
        for (int i = 0; i < codes.length; i++) {
            // parseShort throws on any entry that is not a 16-bit number, which fails the test.
            Short.parseShort(numbers[i]);
        }
        int java = 0;
        // If "java" is never found, the index stops at the table length and the entry checked is
        // then the last one.
        while (java < Strings.entries.length && !"java".equals(Strings.get(java))) {
            java++;
        }
        assertTrue(LocaleLoader.isPackLanguage(Strings.get(java - 1)));
        assertTrue(HtmlLexer.split(Strings.get(545), ";", true).length >= codes.length);
    }
}
