package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cn.uc.application.app.WebClient;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The first start as the host does it: WebClient, the language list, the default language, the start page. */
public class StartTest {

    @Test
    public void firstStartShowsTheLanguageListThenTheStartPage() throws Exception {
        BrowserScreen screen = Phone.start();
        assertEquals("en-us", ((String[]) WebClient.sysManager.langEntries.elementAt(0))[0]);
        assertSame(screen, Phone.display.getCurrent());
        PageWindow tab = screen.getCurrentTab();
        assertEquals("ext:startpage", tab.getCurrentPage().getUrl());
        assertEquals(3, screen.pageList.size());
        assertEquals("ext:lp:lp_navi", tab.getActivePage().getUrl());
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
    }
}
