package unnamed;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash canvas shown while the browser screen is being built. showScreen(n) moves its progress on;
 * showScreen(99) hands the display over to WebClient.engine. Made with a screen (ext:fresh_us_data), it starts a new
 * session as the first start does once it is shown, then hands over.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public boolean resumed;
    public int screenState;
    public int currentScreen;
    public byte tabState;

    private WebClient client;
    private int step;
    private boolean started;
    private Image titleImage;

    public GameCanvas(WebClient client) {
        this.client = client;
        this.resumed = false;
        this.screenState = 0;
        this.currentScreen = -1;
        this.tabState = 0;
        this.step = 0;
        this.started = false;
        this.setFullScreenMode(true);
    }

    /**
     * A screen here makes showNotify start the session. Starting step at the screen lights that
     * many dots at once.
     */
    public GameCanvas(WebClient client, int screen) {
        this(client);
        this.currentScreen = screen;
        this.screenState = 1;
        this.step = screen;
    }

    public final void setScreenState(int state) {
        this.screenState = state;
        this.repaint();
    }

    public final void showScreen(int screen) {
        // 99 is the hand-over. Any other value only moves the dots on.
        if (screen == 99) {
            this.screenState = 0;
            this.titleImage = null;
            this.client.display.setCurrent(WebClient.engine);
        } else {
            this.step = screen;
            this.repaint();
        }
    }

    protected final void showNotify() {
        // showNotify can come each time the canvas is shown. The flag keeps it to one session
        // thread.
        if (this.currentScreen != -1 && !this.started) {
            this.started = true;
            new Thread(this).start();
        }
    }

    public final void run() {
        try {
            WebClient.engine.session.start(false);
        } finally {
            this.showScreen(99);
        }
    }

    protected final void paint(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        g.setColor(659481);
        g.fillRect(0, 0, width, height);
        // Loaded on the first paint. If loading gives null it is tried again on every paint.
        if (this.titleImage == null) {
            this.titleImage = ByteUtil.loadImage("29");
        }
        // read once: the worker thread's hand-over (showScreen(99)) may null the field while this paints
        Image title = this.titleImage;
        int y = height / 3;
        if (title != null) {
            g.drawImage(title, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += title.getHeight();
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(3362677);
        y += font.getHeight();
        g.drawString(Strings.get(534), width >> 1, y, Graphics.HCENTER | Graphics.TOP);
        y += font.getHeight() << 1;
        // five dots, the first ones lit up to the screen reached
        int left = width - 70 >> 1;
        for (int i = 0; i < 5; ++i) {
            // Dot i is lit while i < step: step 3 lights dots 0 to 2, and step 5 or more lights
            // all five.
            g.setColor(i < this.step ? 3362677 : 1717064);
            g.fillRect(left + i * 15, y, 10, 10);
        }
    }
}
