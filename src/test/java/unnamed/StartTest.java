package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;
import java.lang.reflect.Field;
import java.util.Map;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first start as the host does it: WebClient, the language list, the default language, the start page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * The language list left (OK) just after its thread has seen the list shown and before it waits: the thread still
     * goes on, and the browser comes.
     */
    @Test
    public void aListLeftAsItsThreadGoesToWaitStillStarts() throws Exception {
        // Runs before the other test by name order (NAME_ASCENDING), so this is the first launch.
        LoadingScreen list = Phone.launch();
        Field mode = LoadingScreen.class.getDeclaredField("mode");
        Field lock = LoadingScreen.class.getDeclaredField("lock");
        mode.setAccessible(true);
        lock.setAccessible(true);
        // Polls by reflection for up to about 2 s until mode is 1, meaning the list is shown.
        for (int i = 0; i < 2000 && mode.getByte(list) != 1; i++) {
            Thread.sleep(1);
        }
        // Holding the list's lock keeps its thread BLOCKED in run. The OK keys are then pressed
        // just before that thread can reach its wait.
        synchronized (lock.get(list)) {
            // Waits up to 500 × 20 ms = 10 s for the thread to block.
            for (int i = 0; i < 500 && !waitsForTheLock(); i++) {
                Thread.sleep(20);
            }
            assertTrue(waitsForTheLock());
            list.keyPressed(-6);
            list.keyReleased(-6);
        }
        assertTrue(Phone.waitForCurrent(BrowserScreen.class) instanceof BrowserScreen);
    }

    /** The list's thread stands at the lock it waits on (in LoadingScreen.run). */
    private static boolean waitsForTheLock() {
        // This sees a thread BLOCKED with LoadingScreen.run on top of its stack. It cannot tell
        // which monitor that thread is blocked on.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            if (e.getKey().getState() == Thread.State.BLOCKED && stack.length > 0
                    && stack[0].getClassName().equals(LoadingScreen.class.getName()) && stack[0].getMethodName().equals("run")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartShowsTheLanguageListThenTheStartPage() throws Exception {
        BrowserScreen screen = Phone.start();
        assertEquals("en-us", ((String[]) WebClient.localeLoader.langEntries.elementAt(0))[0]);
        assertSame(screen, Phone.display.getCurrent());
        PageWindow tab = screen.getCurrentTab();
        assertEquals("ext:startpage", tab.getCurrentPage().getUrl());
        assertEquals(3, screen.pageList.size());
        assertEquals("ext:lp:lp_navi", tab.getActivePage().getUrl());
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        // Passes as long as painting the start screen throws nothing.
        screen.paint(image.getGraphics());
    }
}
