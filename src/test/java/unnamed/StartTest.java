package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.junit.Test;

/** The first start as the host does it: WebClient, the language list, the default language, the start page. */
public class StartTest {

    private static Object waitForCurrent(Display display, Class type) throws InterruptedException {
        for (int i = 0; i < 200 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(50);
        }
        return display.getCurrent();
    }

    @Test
    public void firstStartShowsTheLanguageListThenTheStartPage() throws Exception {
        EmuSetup.init();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        WebClient client = new WebClient();
        MIDletBridge.setCurrentMIDlet(client);
        Method startApp = MIDlet.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        startApp.invoke(client);
        Display display = Display.getDisplay(client);

        LoadingScreen languages = (LoadingScreen) waitForCurrent(display, LoadingScreen.class);
        for (int i = 0; i < 200 && WebClient.sysManager.langEntries.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("en-us", ((String[]) WebClient.sysManager.langEntries.elementAt(0))[0]);
        Method keyPressed = BaseCanvas.class.getDeclaredMethod("keyPressed", new Class[] {int.class});
        keyPressed.setAccessible(true);
        keyPressed.invoke(languages, new Object[] {new Integer(-6)});

        assertSame(WebClient.engine, waitForCurrent(display, BrowserScreen.class));
        PageWindow tab = WebClient.engine.getCurrentTab();
        assertNotNull(tab);
        assertEquals("ext:startpage", tab.getCurrentPage().getUrl());
        assertEquals(3, WebClient.engine.pageList.size());
        assertEquals("ext:lp:lp_navi", tab.getActivePage().getUrl());
        Image image = Image.createImage(WebClient.engine.getWidth(), WebClient.engine.getHeight());
        WebClient.engine.paint(image.getGraphics());
    }
}
