/*
 * Shows a startup screen while language data loads, and lets the user pick a language from a list.
 * If a stored title exists, the build matches, launch mode is 0 and the locale is present, the
 * constructor starts the browser at once. Otherwise it shows itself and starts a thread that
 * repaints every 300 ms until mode reaches 4, 5, 6 or 7, and then always calls
 * client.startBrowser. Painting and input depend on mode: 1 draws the language list, 4 draws
 * nothing, and the other modes draw a message with a five-image indicator. setState changes mode,
 * adds or removes the OK command, and wakes the thread, which waits on lock while the list is
 * shown.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Index of the highlighted language, not of a wrapped line. It wraps within
     * lineOffsets.length.
     */
    public int selectedIndex;

    /**
     * 1 shows the list; 5 and 6 are cancelled; 4, 5, 6 and 7 end the thread's loop.
     */
    private byte mode;
    /**
     * Horizontal pixel spans of the left and right soft keys, recorded by drawSoftKey. They stay 0
     * unless soft keys are drawn, so pointer hits on them then never match.
     */
    private short hitLeftMin;
    private short hitLeftMax;
    private short hitRightMin;
    private short hitRightMax;
    /**
     * Top of the soft-key bar: height - rowHeight.
     */
    private int barTop;
    /**
     * True when full-screen mode was set. Soft keys are then painted and hit-tested instead of
     * using Commands.
     */
    private boolean fullScreen;

    private Command leftCommand;
    private Command rightCommand;
    private WebClient client;

    private Image logoImage;
    private Image titleImage;
    private int width;
    private int height;
    /**
     * Forces the full layout, including background, images and soft key, to be redrawn on the next
     * non-list paint.
     */
    private boolean needsRedraw;
    private Font font;
    /**
     * Font height plus 2. Used as the height of every list row, text line and the soft-key bar.
     */
    private int rowHeight;
    private Display display;
    private Image[] frameImages;
    /**
     * Vertical band of the message text, computed in the full redraw. The indicator is drawn at
     * contentBottom.
     */
    private int contentTop;
    private int contentBottom;
    private int contentHeight;
    /**
     * The highlighted image of the five, from 0 to 4, advanced once per paint.
     */
    private int frameIndex;
    /**
     * Monitor the thread waits on in mode 1 and that setState notifies.
     */
    private Object lock;
    /**
     * One char[][] of wrapped lines per language, in list order.
     */
    private Vector languageLines;
    /**
     * lineOffsets[i][j] is the y of wrapped line j of language i. Used by pointerPressed to
     * hit-test rows.
     */
    private int[][] lineOffsets;
    private boolean ready;

    public LoadingScreen(WebClient webClient) {
        this.mode = 0;
        this.hitLeftMin = 0;
        this.hitLeftMax = 0;
        this.hitRightMin = 0;
        this.hitRightMax = 0;
        this.barTop = 0;
        this.fullScreen = false;
        this.logoImage = null;
        this.titleImage = null;
        this.needsRedraw = false;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.display = null;
        this.selectedIndex = 0;
        this.frameImages = null;
        this.contentTop = 0;
        this.contentBottom = 0;
        this.contentHeight = 0;
        this.frameIndex = 0;
        this.lock = new Object();
        this.ready = false;
        // True when a previous title is stored.
        this.ready = HtmlLexer.isNotEmpty(BrowserScreen.lastTitle);
        // Fast path: no display, thread or client field is set up here, and the browser starts
        // directly.
        if (this.ready && BrowserSession.buildNumber.equals(BrowserScreen.clientVersion) && Config.launchMode == 0 && !LocaleLoader.localeMissing) {
            webClient.canResume = true;
            webClient.startBrowser();
        } else {
            this.client = webClient;
            this.display = this.client.display;

            try {
                // If full-screen fails, the Throwable is ignored and the screen keeps Commands.
                if (!Device.useNormalScreen()) {
                    this.setFullScreenMode(true);
                    this.fullScreen = true;
                }
            } catch (Throwable ignored) {
            }

            // Only Cancel is added now. OK is added by setState(1) when the list appears.
            if (!this.fullScreen) {
                this.leftCommand = new Command(Strings.get(532), Command.OK, 1);
                this.rightCommand = new Command(Strings.get(533), Command.CANCEL, 2);
                this.addCommand(this.rightCommand);
                this.setCommandListener(this);
            }

            this.rowHeight = this.font.getHeight() + 2;
            this.width = this.getWidth();
            this.height = this.getHeight();
            // If the build changed, mode 2 skips loading the language list in run. Otherwise mode
            // stays 0. Without a stored title, or with the locale missing or launch mode 1..5, the
            // loader gets mode 3.
            if (this.ready && !LocaleLoader.localeMissing && (Config.launchMode <= 0 || Config.launchMode >= 6)) {
                if (!BrowserSession.buildNumber.equals(BrowserScreen.clientVersion)) {
                    this.mode = 2;
                    WebClient.localeLoader.mode = 2;
                }
            } else {
                WebClient.localeLoader.mode = 3;
            }

            this.display.setCurrent(this);
            // the thread reads this screen as WebClient.instance.loadingScreen: set before it starts, not when this returns
            webClient.loadingScreen = this;
            (new Thread(this)).start();
        }
    }

    /**
     * Repainted about every 300 ms by run. The text layout is recomputed every paint, but
     * background and images only when needed.
     */
    protected final void paintScene(Painter g) {
        if (this.mode != 4) {
            g.setFont(this.font);
            switch (this.mode) {
                case 1:
                    // A size change rewraps the languages to the new width before drawing, so
                    // lineOffsets match the rows drawn.
                    if (this.width != this.getWidth() || this.height != this.getHeight()) {
                        this.width = this.getWidth();
                        this.height = this.getHeight();
                        this.setLanguages(WebClient.localeLoader.langEntries);
                    }

                    g.setColor(16777215);
                    g.fillRect(0, 0, this.width, this.height);
                    g.setColor(726823);
                    g.fillRect(0, 0, this.width, this.rowHeight);
                    String title = "Select language";
                    g.setColor(16777215);
                    g.drawString(title, (this.width - this.font.stringWidth(title)) / 2, 2);
                    int count = this.languageLines.size();
                    int rowY = 0 + this.rowHeight;

                    // Rows start under the header at rowHeight, as in setLanguages. The colour is
                    // chosen per language, so all wrapped lines of one entry share it, and
                    // unselected entries alternate by index parity.
                    for (int index = 0; index < count; ++index) {
                        char[][] lines = (char[][]) this.languageLines.elementAt(index);

                        for (int i = 0; i < lines.length; ++i) {
                            int color;
                            if (this.selectedIndex == index) {
                                color = 10535409;
                            } else if (index % 2 == 0) {
                                color = 16777215;
                            } else {
                                color = 14409442;
                            }

                            g.setColor(color);
                            g.fillRect(0, rowY, this.width, this.rowHeight);
                            g.setColor(20660);
                            g.drawChars(lines[i], 0, lines[i].length, 2, rowY + 2);
                            rowY += this.rowHeight;
                        }
                    }

                    if (this.fullScreen) {
                        this.drawSoftKey(g, Strings.get(532), 16777215, 726823, (byte) 0);
                        this.drawSoftKey(g, Strings.get(533), 16777215, -1, (byte) 1);
                    }
                    break;
                default:
                    String message;
                    // Mode 0 uses message 534, modes 6 and 7 use 536, and all others use 535.
                    switch (this.mode) {
                        case 0:
                            message = Strings.get(534);
                            break;
                        case 6:
                        case 7:
                            message = Strings.get(536);
                            break;
                        default:
                            message = Strings.get(535);
                    }

                    char[][] content = ByteUtil.wrapText(message, this.width, this.font, -1);
                    // Devices that are not low on memory redraw everything each time. Low-memory
                    // devices repaint only the text band and indicator, unless size changed or
                    // needsRedraw is set.
                    if (this.width != this.getWidth() || this.height != this.getHeight() || this.needsRedraw || !Device.isLowMemory()) {
                        this.width = this.getWidth();
                        this.height = this.getHeight();
                        g.setColor(659481);
                        g.fillRect(0, 0, this.width, this.height);
                        // The logo is drawn only on screens at least 220 pixels tall.
                        boolean showLogo = this.height >= 220;
                        if (this.logoImage == null) {
                            this.logoImage = ByteUtil.loadImage("30");
                        }

                        if (this.titleImage == null) {
                            this.titleImage = ByteUtil.loadImage("29");
                        }

                        int logoH = showLogo ? this.logoImage.getHeight() : 0;
                        int titleH = this.titleImage.getHeight();
                        int contentH = logoH + titleH + this.rowHeight * content.length + 10;
                        int spacing;
                        // spacing is a sixth of the free height. For example, height 320, logo 60,
                        // title 30, row 16 and one line give contentH 116, spacing (320-116-16)/6
                        // = 31, and titleY 46 + 31 = 77.
                        int titleY = (spacing = (this.height - contentH - this.rowHeight) / 6) * 3 / 2 + (spacing > 10 ? spacing : 2);
                        if (showLogo) {
                            // Shift binds looser than minus, so the x is (width - imageWidth) / 2,
                            // which centres the image.
                            g.drawImage(this.logoImage, this.width - this.logoImage.getWidth() >> 1, titleY, 20);
                            titleY += logoH;
                        }

                        titleY += spacing >> 1;
                        g.drawImage(this.titleImage, this.width - this.titleImage.getWidth() >> 1, titleY, 20);
                        this.contentTop = titleY + titleH + spacing;
                        this.contentHeight = this.rowHeight * content.length + spacing;
                        this.contentBottom = this.contentTop + this.contentHeight;
                        // The cleared band reaches 10 pixels past contentBottom, where the
                        // indicator is drawn.
                        this.contentHeight += 10;
                        if (this.fullScreen) {
                            this.drawSoftKey(g, Strings.get(533), 3362677, -1, (byte) 1);
                        }

                        // On low-memory devices the images are dropped after each full redraw and
                        // are reloaded by the next one.
                        if (Device.isLowMemory()) {
                            this.logoImage = null;
                            this.titleImage = null;
                        }

                        this.needsRedraw = false;
                    }

                    g.setColor(659481);
                    g.fillRect(0, this.contentTop, this.width, this.contentHeight);
                    g.setColor(3362677);
                    int y = this.contentTop;

                    for (int i = 0; i < content.length; ++i) {
                        g.drawChars(content[i], 0, content[i].length, this.width - this.font.charsWidth(content[i], 0, content[i].length) >> 1, y);
                        y += this.rowHeight;
                    }

                    if (this.frameImages == null) {
                        this.frameImages = new Image[2];
                        this.frameImages[0] = ByteUtil.loadImage("31");
                        this.frameImages[1] = ByteUtil.loadImage("32");
                    }

                    // Five images 15 pixels apart, centred as a 70-pixel-wide row.
                    int left = this.width - 70 >> 1;

                    for (int i = 0; i < 5; ++i) {
                        if (i == this.frameIndex) {
                            g.drawImage(this.frameImages[1], left + i * 15, this.contentBottom, 20);
                        } else {
                            g.drawImage(this.frameImages[0], left + i * 15, this.contentBottom, 20);
                        }
                    }

                    // Pre-increment, then wrap: 4 becomes 0.
                    this.frameIndex = ++this.frameIndex % 5;
            }

        }
    }

    /**
     * Returning to this screen repaints the full layout, not just the text band.
     */
    protected final void showNotify() {
        this.needsRedraw = true;
    }

    public final void sizeChanged(int newWidth, int newHeight) {
        this.needsRedraw = true;
    }

    /**
     * Alignment 1 right-aligns the text 2 pixels from the edge and records the right hit span. Any
     * other value puts it at x = 2 and records the left span. A bgColor of -1 draws no bar.
     */
    private void drawSoftKey(Painter g, String text, int textColor, int bgColor, byte alignment) {
        short x;
        if(alignment == 1) {
            int textWidth = this.font.stringWidth(text);
            x = this.hitRightMin = (short)(this.width - textWidth - 2);
            this.hitRightMax = (short)(this.hitRightMin + textWidth);
        } else {
            this.hitLeftMin = 2;
            x = 2;
            this.hitLeftMax = (short)(this.hitLeftMin + this.font.stringWidth(text));
        }

        this.barTop = this.height - this.rowHeight;
        if(bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(0, this.barTop, this.width, this.rowHeight);
        }

        g.setFont(this.font);
        g.setColor(textColor);
        g.drawString(text, x, this.barTop + 1);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if(command == this.leftCommand) {
            this.confirmChoice();
        } else if(command == this.rightCommand) {
            this.cancel();
            return;
        }

    }

    protected final void onKeyPress(int keyCode) {
        // Key codes -6 and 8 confirm and -7 cancels in any mode. Arrows act only in mode 1.
        if(keyCode != -6 && keyCode != 8) {
            if(keyCode == -7) {
                this.cancel();
            } else if(this.mode == 1) {
                // Positive codes are used as they are. Negative ones are mapped to game actions,
                // where 1 is UP and 6 is DOWN.
                switch(keyCode > 0?keyCode:this.getGameAction(keyCode)) {
                    case 1:
                        // UP from the first entry wraps to the last, and DOWN from the last wraps
                        // to 0.
                        this.selectedIndex = --this.selectedIndex < 0?this.lineOffsets.length - 1:this.selectedIndex;
                        this.repaintAll();
                        return;
                    case 6:
                        this.selectedIndex = ++this.selectedIndex % this.lineOffsets.length;
                        this.repaintAll();
                    default:
             ;
                }

            }
        } else {
            this.confirmChoice();
        }
    }

    protected final void pointerPressed(int x, int y) {
        // The span bounds are exclusive, and y must be below barTop.
        if(this.hitLeftMin < x && x < this.hitLeftMax && y > this.barTop) {
            this.confirmChoice();
        } else if(this.hitRightMin < x && x < this.hitRightMax && y > this.barTop) {
            this.cancel();
        } else {
            int hitIndex = -1;
            if(this.lineOffsets != null) {
                for(int row = 0; row < this.lineOffsets.length; ++row) {
                    // Each language covers from its first line's y through rows * rowHeight below
                    // it. A boundary y belongs to the earlier entry, and a tap only selects; it
                    // does not confirm.
                    if(y >= this.lineOffsets[row][0] && y <= this.lineOffsets[row][0] + this.lineOffsets[row].length * this.rowHeight) {
                        hitIndex = row;
                        break;
                    }
                }
            }

            if(hitIndex != -1) {
                this.selectedIndex = hitIndex;
                this.repaintAll();
            }
        }
    }

    private void confirmChoice() {
        // Leaving mode 1 wakes the waiting thread before the loader is told the choice.
        this.setState((byte)2);
        WebClient.localeLoader.mode = 1;
        String language;
        // Pack and bundled languages are applied here and end the loop with mode 4. Any other
        // choice starts the idle task and leaves mode at 2, so the animation continues.
        if(LocaleLoader.isPackLanguage(language = WebClient.localeLoader.selectedLanguage())) {
            WebClient.instance.loadingScreen.setState((byte)4);
            LocaleLoader.applyLanguage(false);
            LocaleLoader.resetRetries();
        } else if(LocaleLoader.isBundledLanguage(language)) {
            LocaleLoader.installBundledPack();
            LocaleLoader.applyLanguage(false);
            LocaleLoader.relabelCommands();
            WebClient.instance.loadingScreen.setState((byte)4);
            Config.pendingRequest = 0;
        } else {
            BrowserScreen.startIdleTask();
        }

    }

    /**
     * Cancelling from the list gives mode 5 and resets retries. From any other screen it gives
     * mode 6, which run shows for one more second.
     */
    private void cancel() {
        int nextMode = this.mode == 1 ? 5 : 6;
        if(nextMode == 5) {
            LocaleLoader.resetRetries();
        } else {
            LocaleLoader.unlockLocale();
        }

        this.setState((byte)nextMode);
    }

    public final boolean isCancelled() {
        return this.mode == 5 || this.mode == 6;
    }

    /**
     * Exceptions are swallowed, and the finally block always resumes the browser, so the browser
     * starts on error or cancel too.
     */
    public final void run() {
        try {
            // Mode 2 was set when the build changed, and no list load is needed then.
            if(this.mode != 2) {
                WebClient.localeLoader.loadLanguageList();
            }

            if(WebClient.localeLoader.mode == 2) {
                if(LocaleLoader.isPackLanguage(Config.localeName)) {
                    WebClient.instance.loadingScreen.setState((byte)4);

                }
                else BrowserScreen.startIdleTask();
            }

            while(this.mode != 4 && this.mode != 7 && this.mode != 5 && this.mode != 6) {
                Thread.sleep(300L);
                this.repaintAll();
                // The mode check and the wait share lock with setState's change away from mode 1,
                // so a choice made between the sleep and the wait still wakes this thread.
                synchronized(this.lock) {
                    if(this.mode == 1) {
                        this.lock.wait();
                    }
                }
            }

            // Modes 6 and 7 repaint their message and keep it visible for one second before the
            // browser starts.
            if(this.mode == 6 || this.mode == 7) {
                this.repaintAll();
                Thread.sleep(1000L);
            }
        } catch (Throwable ignored) {

        }
        finally {
            this.client.canResume = true;
            this.release();
            this.client.startBrowser();
        }
    }

    public final void setState(byte state) {
        // Only leaving mode 1 needs the notify, because only mode 1 makes run wait.
        if(this.mode == 1 && state != 1) {
            this.needsRedraw = true;
            synchronized(this.lock) {
                this.mode = state;
                this.lock.notifyAll();
            }
        }

        // OK is offered only while the list is shown, and only when Commands are in use.
        if(state != 1) {
            if(!this.fullScreen) {
                this.removeCommand(this.leftCommand);
            }
        } else if(!this.fullScreen) {
            this.addCommand(this.leftCommand);
        }

        this.mode = state;
        // Terminal modes return the loader to mode 0.
        if(state == 5 || state == 6 || state == 7 || state == 4) {
            WebClient.localeLoader.mode = 0;
        }

    }

    /**
     * Each entry is a String[] whose element 1 is the text shown. It is wrapped to the current
     * width, so width must already be updated, as paintScene does before calling.
     */
    public final synchronized void setLanguages(Vector languages) {
        int count = languages.size();
        this.languageLines = new Vector(count);
        this.lineOffsets = new int[count][];
        int rowY = 0 + this.rowHeight;

        for(int index = 0; index < count; ++index) {
            char[][] lines = ByteUtil.wrapText(((String[])languages.elementAt(index))[1], this.width, this.font, -1);
            this.languageLines.addElement(lines);
            int[] offsets = new int[lines.length];
            this.lineOffsets[index] = offsets;

            for(int line = 0; line < lines.length; ++line) {
                // Lines are stacked one rowHeight apart across all entries, starting below the
                // header row.
                offsets[line] = rowY;
                rowY += this.rowHeight;
            }
        }

    }

    /**
     * Drops the font, commands, images and lock, and sets the loader back to mode 0. Called once,
     * from run's finally block before startBrowser.
     */
    private void release() {
        this.font = null;
        this.rightCommand = null;
        this.leftCommand = null;
        this.frameImages = null;
        this.logoImage = null;
        this.titleImage = null;
        this.lock = null;
        WebClient.localeLoader.mode = 0;
    }
}
