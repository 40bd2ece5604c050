/*
 * Runs the browser canvas. Open tabs are PageWindow objects in the tabs Vector, activeIndex
 * selects one, and getCurrentTab descends to that tab's deepest child, so popups and dialogs get
 * input first. Key presses go through mapCommandCode and dispatchKey to the tab strip and the tab;
 * repeats wait in pendingKeyCode and state and are replayed at the end of paintScene. Addresses
 * flow from navigateTo to startRequest, where handleUrlAction serves special schemes, cached pages
 * and anchors before a ContextHelper request is built. LCDUI screens report to commandAction and
 * menu ids reach dispatchAction. showMainScreen must run before input arrives, since it builds the
 * first tab, the menus and most commands.
 */
package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// Browser canvas: tab handling, key and pointer input, and painting.
/**
 * Main browser screen/canvas. Manages tabs, the tab bar, status popups and
 * command dispatch.
 * 主Canvas类
 */
public class BrowserScreen extends BaseCanvas implements CommandListener {

   /** Web客户端 */
   public WebClient webClient = null;
   /**
    * Taken from the client in the constructor; every TextBox, List, Form and alert of this class
    * is shown through it, and resetToCurrent puts this canvas back on it.
    */
   public Display display = null;
   /**
    * The open tabs in strip order, each a PageWindow; addTab caps the count at 14, and removeTabAt
    * refuses to remove the last remaining tab.
    */
   public Vector tabs = new Vector(4);
   /**
    * Which view of the download list is current; buildTabs starts it at 0, and switchDownloadTab
    * changes it but answers 2 with a note instead of storing it.
    */
   public byte downloadTab = -1;
   /**
    * Copied from activeIndex when the download list is opened from the main menu (action 45).
    */
   public int focusIndex = -1;
   /**
    * Index into tabs of the selected tab, -1 until the first addTab; getActiveTab returns null for
    * any value outside the Vector, so callers of getCurrentTab must run after showMainScreen.
    */
   public int activeIndex = -1;
   /**
    * Copy of ByteUtil.barFont; starting at -1 lets updateState take the first value without
    * raising fontChanged.
    */
   public static byte barFont = -1;
   /**
    * Font of the status popup, copied from ByteUtil.panelFont by updateState and applied by
    * layout.
    */
   private int panelFont = 0;
   /**
    * Set to 1 when the bar font changes after the first copy; goToStartPage then rebuilds the
    * navigation panel for the new font and clears it.
    */
   public byte fontChanged;
   /**
    * Chosen by updateState from the keyboard type and the full-screen setting and read by layout:
    * 0 and 4 keep a title bar and a bottom bar, 1 drops the title bar, 2 also gives the bottom
    * bar's space to the page.
    */
   public static byte layoutMode = 0;
   public static int[] levelColors = null;
   public static int[] levelAlphas = null;
   /**
    * isTouchHeld reports true while this is 2, and paintScene then draws only the loading
    * indicator instead of the page.
    */
   public static byte gestureState = 0;
   public static byte dragging = 0;
   public static int backgroundColor = 16777215;
   /**
    * Whether the last layout saw more than one tab; paintScene compares it with the current count
    * and lays out again when the count has crossed between one and several.
    */
   private boolean hasMultipleTabs = false;
   /**
    * Fallback name used by savePageSnapshot when the page has no title.
    */
   public String homeUrl = Strings.get(196);
   /**
    * Built once in showMainScreen; each item carries the action id that dispatchAction runs when
    * it is chosen.
    */
   public Buffer mainMenu = null;
   /**
    * Menu of the start page's panels, one item per pageList entry, each item's id being that
    * entry's index.
    */
   public Buffer tabBar = null;
   private Buffer shortcutMenu = null;
   /** 回退列表缓存：元素为对象数组，[0] 为地址，[2] 为页面 */
   public Vector pageList = null;
   /**
    * Slot order made by orderTabSlots: element k holds the pageList index shown in slot k.
    */
   public byte[] tabOrder = null;
   /**
    * Set by refreshNotice when an interval notice is requested; no code of this class clears it,
    * so the interval notice is requested at most once per run.
    */
   private static boolean promoPending = false;
   /**
    * One placeholder page shared by every tab that addTab opens in mode 0 or 3 while its real page
    * loads; showMainScreen builds it only once.
    */
   public static Page waitingPage = null;
   /**
    * Address that recordPage stored last; clearHistory empties it, and action 2 opens the address
    * bar with it.
    */
   public static String currentUrl = "";
   /**
    * Screens to return to: callers push the current Displayable before showing a clipboard,
    * history or keyword list, and the commands of those lists pop it again.
    */
   public Stack screenStack = new Stack();
   /**
    * Works with freeBlocked: after freeMemory fails, further calls give up at once until 8000 ms
    * have passed since this time.
    */
   private static long lastFreeFailTime = 0L;
   private static boolean freeBlocked = false;
   public Hashtable attributes = null;
   /*********************************************************************
    * image
    ********************************************************************/
   public Image[] icons = new Image[24];
   /**
    * Banner position and size; clearImageCache sets all of them back to zero.
    */
   int bannerX = 0;
   int bannerY = 0;
   int[] bannerSize = new int[2];
   /**
    * Milliseconds spent painting the page area in the last frame that painted it, cut to a short.
    */
   public short renderTimeMillis = 0;
   /**
    * Time of the last frame whose flags marked the page area dirty.
    */
   public static long lastActionTime = 0L;
   /**
    * Set by exit so that a later suspend does not run shutdown a second time.
    */
   private boolean destroyed = false;
   public static boolean dialogsEnabled = true;
   public static boolean enabled = true;
   public static boolean longPressFired = false;
   public static long startTime;
   /**
    * When the current paintScene began; it gives renderTimeMillis and the 30 ms frame pacing in
    * the finally block.
    */
   private static long paintStartTime;
   private TreeNode backMenuItem = null;
   /**
    * These five actions exist from construction; most commands declared below stay null until
    * showMainScreen creates them.
    */
   public Action menuCommand = new Action(Strings.get(416), (short) -1);
   public Action backCommand = new Action(Strings.get(417), (short) -1);
   public Action banner = new Action(Strings.get(423), (short) -1);
   public Action savedPageBackCommand = new Action(Strings.get(0x3a), (short) -1);
   public Action bookmarkCommand = new Action(Strings.get(0x1a8), (short) -1);
   public Action settingsBackCommand;
   public Action stopLoadingCommand;
   public Action closeFormCommand;
   public Action refreshCommand;
   public Action switchTabCommand;
   public Action closeTabCommand;
   public Action menuBarBackCommand;
   public Action openMenuCommand;
   public Action zoomCommand;
   private Command addLinkCommand;
   public Action closeDownloadCommand;
   public Action submitChoiceCommand;
   public Action listAddCommand;
   public Action listAddSearchCommand;
   public Action centerItem;
   public Action helpCommand;
   public Action okCommand;
   public Action cancelCommand;
   public Action closeWindowCommand;
   private Command insertTextCommand;
   public Command inputBarOkCommand;
   private Command searchGoCommand;
   private Command zoomSelectCommand;
   private Command copySelectCommand;
   private Command clearDataCommand;
   private Command closeSearchCommand;
   public Command searchHistoryCommand;
   public Command copyTextCommand;
   public Command clearTextCommand;
   public Command pasteCommand;
   public Command altPasteCommand;
   public Command backToPageCommand;
   public Command altBackToPageCommand;
   public Command clearClipboardCommand;
   public Command prevCommand;
   public Command backToPreviousCommand;
   public Command optionCommand;
   /**
    * Alpha values of the five dimming levels; the menu labels each as 100 - v*100/255 percent, so
    * 0, 51, 102, 153 and 204 read 100%, 80%, 60%, 40% and 20%.
    */
   private static int[] levelValues = {0, 51, 102, 153, 204};
   /**
    * Cleared by the first key press, which asks for the keyboard type when KeyMapping has no mode
    * yet.
    */
   private boolean firstRun = true;
   /**
    * Key code parked by setPendingKey and replayed at the end of paintScene.
    */
   private int pendingKeyCode = 0;
   // the number key that chose an entry of a pop-up menu: its repeats are ignored until it is released
   public int menuKey = 0;
   /**
    * Key state: 0 idle, 1 a press parked, 2 repeating; setPendingKey writes it and
    * isAwaitingResponse tests for 2.
    */
   public byte state = 0;
   /**
    * Counts every setPendingKey call.
    */
   public int actionCount = 0;
   /**
    * Set to 1 by a key repeat so that the next page paint dispatches the parked key once the page
    * has loaded; key presses and showNotify clear it.
    */
   private byte clickState = 0;
   /**
    * Tab strip state: 0 hidden, 2 open and taking keys, 4 shown until another key, 8 sliding open,
    * 16 sliding shut; setPanelState and paintTabs move between them.
    */
   public byte panelState = 0;
   /**
    * Vertical offset of the strip drawing; paintTabs moves it by a third of the strip height per
    * frame while the strip slides.
    */
   private int tabStripOffset = -2;
   /**
    * The three status popup states that extraLayerFlag takes besides 0.
    */
   private static byte PANEL_OPEN = 2;
   private static byte PANEL_OPENING = 4;
   private static byte PANEL_CLOSING = 8;
   /**
    * Current status popup state: 0 for none, otherwise PANEL_OPENING, PANEL_OPEN or PANEL_CLOSING.
    */
   private static byte extraLayerFlag = 0;
   /**
    * Non-null while the popup may close by itself; paintPanel schedules a CanvasTask on it 4000 ms
    * after the popup settles.
    */
   private static Timer panelTimer = null;
   /**
    * Popup x, y, width and height, computed by showStatus.
    */
   private static int[] panelRect = new int[4];
   /**
    * The popup text wrapped to the popup width by showStatus.
    */
   private static char[][] panelLines = null;
   /**
    * Popup top during the slide; it starts half the popup height above zero and becomes 0 once
    * open.
    */
   private int panelOffset = 0;
   /**
    * Created in the constructor; getSession recreates it if it is ever null.
    */
   public BrowserSession session = null;
   public static byte lastKey2 = 0;
   public static short prevKey = -1;
   public static short prevKey2 = -1;
   /**
    * These layout results are static, so static helpers such as createMessagePage,
    * finishMessagePage and paintTab read them without an instance.
    */
   public static int screenWidth = 0;
   public static int canvasHeight = 0;
   /**
    * Width given to local pages; layout sets it equal to screenWidth.
    */
   public static int cellWidth = 0;
   /**
    * Height of the page area, from contentTop down to areaBounds[0].
    */
   public static int pageHeight = 0;
   /**
    * Top y of the page area.
    */
   public static int contentTop = 0;
   /**
    * Indent of the start page panels: width of the navigation icon plus 8, set by buildTabs.
    */
   public static byte navIndent = 0;
   /**
    * Title bar range: [0] top and [1] bottom y; paintScene draws the bar with height [1] - [0].
    */
   public static int[] pageMargins = {0, 0};
   /**
    * Tab strip range: [0] top and [1] bottom y; its height [1] - [0] is 0 with one tab.
    */
   public static int[] lowerBounds = {0, 0};
   /**
    * Tab height used by paintTabs: the bar height plus 5.
    */
   private static int tabBarTop = 0;
   /**
    * Bottom bar range: [0] its top y, [1] the canvas height; in layout mode 2 both equal the
    * canvas height.
    */
   public static int[] areaBounds = {0, 0};
   /**
    * Font bar height plus 2; finishMessagePage subtracts it from screenHeight.
    */
   public static int headerHeight = 0;
   public static int fontSize = 0;
   public static int maxCache = 0;
   /**
    * Height from the tab strip top down to the bottom bar.
    */
   public static int counter = 0;
   private static int tickCount = 0;
   public static int footerHeight = 0;
   public static String lastUrl = "";
   public static String lastTitle = "";
   public static String lastHost = "";
   public static String lastPath = "";
   public static String lastQuery = "";
   public static String platformName = "java";
   public static String profileString = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
   public static int clickCount = 0;
   public static String lastScheme = "";
   public static String dataVersionQuery = "?dataver=pb";
   public static String extraParams = "";
   public static String sessionTag = "";
   public static String cachedKey = "";
   public static String sdkTag = "";
   public static boolean isDebug = false;
   public static byte buildFlag = 0;
   public static String platformId = "452";
   public static String buildNumber = "69";
   public static String browserName = "UCBrowser";
   public static String browserVersion = "3.1";
   public static String locale = "en-us";
   public static String releaseChannel = "release";
   public static String channel = null;
   /**
    * Used for buildType when neither the application property nor the bundled resource gives one.
    */
   private static String defaultBuildType = "GJ";
   public static String buildType = "GJ";
   public static String buildMode = "WWW";
   /**
    * Sent as a request parameter by openLinkInternal together with platformName, buildNumber and
    * languageCode.
    */
   public static String clientVersion = "8.2.0.132";
   public static short languageCode = 1033;
   private static byte defaultBuildLimit = 20;
   /**
    * Cleared at the start of each paintScene; a true value makes that frame draw the scroll bars.
    */
   public static boolean redrawScrollBars = true;
   /**
    * The three command addresses are completed in the static block below.
    */
   private static String startPageCommand;
   private static String startSearchCommand;
   private static String nullCommand;
   private ScreenExtension extension;
	public static int overlayWidth = 0;
	public static int screenHeight = 0;
	public static byte lastMode = 0;
	public static int lastX = 0;
	public static int lastY = 0;
	public static int lastOffset = 0;
	public static byte lastType = 0;
	public static int lastCount = 0;
    /**
     * Upper bound on the length of Bookmarks.visited kept by recordPage.
     */
    private static byte maxHistory = 20;
    /**
     * Created by action 35 for the find bar; clearPageFinder drops it.
     */
    private PageFinder pageFinder;
    private Command findCommand;
    public static String startupText = "";
    public static String lastId = "";
    public Action selectAction;
    public Action cancelAction;
    public static int[] topRect = null;
    public static int[] bottomRect = null;
    public int cachedPageHash = 0;
    public int cachedPageVersion = 0;
    public int[] cachedScroll = {0, 0};
    public static boolean scrollbarDirty = false;
    public static boolean cursorVisible = false;
    public static boolean zoomFrameVisible = false;
    public static int overlayHeight = 0;
    public static int overlayTop = 0;
    /**
     * Created on the first getGame call.
     */
    private Game game = null;

   static {
      startPageCommand = "startpage";
      startSearchCommand = "startpage_search";
      nullCommand = "null";
      // Each command name is appended to one common prefix; recordPage drops any address starting
      // with that prefix, so these addresses never enter the history.
      startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
      startSearchCommand = new StringBuffer().append("http://command/command=").append(startSearchCommand).toString();
      nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
   }

   public static boolean isTouchHeld() {
      if (gestureState == 2) {
         return true;
      }
      return false;
   }

   /**
    * The session is made here so code reached before showMainScreen can already use it.
    */
   public BrowserScreen(WebClient client) {
      this.webClient = client;
      display = client.display;
      session = new BrowserSession(this);
   }

   /**
    * updateState must come before layout, because it fixes layoutMode and the fonts that layout
    * reads.
    */
   public final void initScreen() {
      if (Device.useFullScreen()) {
         setFullScreenMode(true);
      }
      setCommandListener(this);
      updateCommands();
      Device settings = Device.getInstance();
      // Touch-capable canvases set device flag 1.
      if (hasPointerEvents()) {
         settings.setFlag(1);
      }
      // Two or fewer alpha levels select flag 3; otherwise a high-end device with enough memory
      // gets 15, and a monochrome display gets 15 in any case.
      if (display.numAlphaLevels() <= 2) {
         settings.setFlag(3);
      } else if (Device.isHighEnd() && !Device.isLowMemory()) {
         settings.setFlag(15);
      }
      if (!Device.isColorSupported()) {
         settings.setFlag(15);
      }
      // A restored state on a full-keyboard device switches to render mode 1 and turns animations
      // off.
      if (webClient.hasSavedState && Device.isFullKeyboard()) {
         Config.renderMode = 1;
         Config.animations = false;
      }
      updateState();
      layout();
   }

   /**
    * Loads resources, reads build properties once, builds the start page panels, the main menu,
    * the first tab and the commands, then either starts a fresh session or restores the saved one.
    */
   public final void showMainScreen(boolean restoreSession, boolean reloadFonts) {
      try {
         ResourceManager.getInstance().loadResources();
         ResourceManager.getInstance().initialize();
         if (!BrowserSession.isConfigLoaded()) {
            // Application properties come first; the bundled resource below only fills values
            // still missing.
            channel = this.webClient.getAppProperty("m_ch");
            buildType = this.webClient.getAppProperty("btype");
            buildMode = this.webClient.getAppProperty("bmode");
            // Any property still null triggers a read of the bundled resource parsed by
            // readProperty; read errors leave the values null, and the stream is closed in finally
            // either way.
            if (channel == null || buildType == null || buildMode == null) {
               // Fall back to the bundled "/data" resource for missing properties
               InputStream stream = null;
               try {
                  byte[] data = StreamUtil.readAll(stream = getClass().getResourceAsStream("/data"), -1, 1024);
                  if (channel == null) {
                     channel = readProperty("m_ch", data);
                  }
                  if (buildType == null) {
                     buildType = readProperty("btype", data);
                  }
                  if (buildMode == null) {
                     buildMode = readProperty("bmode", data);
                  }
               } catch (Exception e) {
               } finally {
                  StreamUtil.close(stream);
               }
            }
            // A missing build type or mode falls back to a fixed default; the channel may stay
            // null.
            if (buildType == null) {
               buildType = defaultBuildType;
            }
            if (buildMode == null) {
               buildMode = "WWW";
            }
            // Marks the configuration as loaded so that later calls skip this whole block.
            BrowserSession.markConfigLoaded();
         }
         // A fresh list makes buildTabs build all three panels instead of returning early.
         pageList = new Vector();
         buildTabs();
         mainMenu = new Buffer(this);
         // Item ids are action codes handled by dispatchAction, e.g. 45 opens the download list
         // and 104 clears the cache.
         mainMenu.addItem(Strings.get(548), (byte) 102, null);
         mainMenu.addSeparator();
         mainMenu.addItem(Strings.get(379), (byte) 45, null);
         mainMenu.addItem(Strings.get(6), (byte) 4, null);
         mainMenu.addItem(Strings.get(705), (byte) 99, null);
         mainMenu.addItem(Strings.get(706), (byte) 26, null);
         mainMenu.addItem(Strings.get(707), (byte) 53, null);
         mainMenu.addItem(Strings.get(415), (byte) 95, null);
         // Text size submenu: ids 56, 57 and 58 call setTextSize with 2, 1 and 0.
         TreeNode sizes = mainMenu.addItem(Strings.get(709), (byte) 0, null);
         for (int i = 0; i < 3; i++) {
            mainMenu.addItem(Strings.get(710 + i), (byte) (56 + i), sizes);
         }
         // Dimming submenu: ids 75 to 79 call setBrightness with 0 to 4, labelled from
         // levelValues.
         TreeNode levels = mainMenu.addItem(Strings.get(713), (byte) 0, null);
         for (int i = 0; i < levelValues.length; i++) {
            mainMenu.addItem((100 - levelValues[i] * 100 / 255) + "%", (byte) (75 + i), levels);
         }
         // (byte) 999 wraps to -25; dispatchAction compares against the same cast, so this item
         // still reaches clearHeap.
         mainMenu.addItem("Clear Heap", (byte) 999, null);
         mainMenu.addItem(Strings.get(344), (byte) 104, null);
         mainMenu.addItem("Handler", (byte) 111, null);
         mainMenu.addItem(Strings.get(357), (byte) -100, null);
         mainMenu.addItem(Strings.get(7), (byte) 97, null);
         mainMenu.addItem(Strings.get(347), (byte) -127, null);
         // Switches the client's canvas to screen 3 before the rest of the state is built.
         showCanvasScreen(3);
         // Built only once: the static page outlives this call and is shared by all tabs.
         if (waitingPage == null) {
            (waitingPage = Page.create()).setType(9);
            waitingPage.setMode(1);
            waitingPage.setUrl("ext:waiting");
            waitingPage.beginLayout();
            waitingPage.disableHistory();
            waitingPage.disableCache();
            waitingPage.markReady();
         }
         // The first tab opens on a start page.
         addTab((byte) 1, null, (byte) 0);
         backMenuItem = new TreeNode();
         backMenuItem.label = "\u8fd4\u56de";
         backMenuItem.flags = 16;
         backMenuItem.kind = 122;
         updateCommands();
         ByteUtil.init(this, reloadFonts);
         // The commands are created only now, so screens built before this point cannot use them.
         settingsBackCommand = new Action(Strings.get(417), (short) -1);
         stopLoadingCommand = new Action(Strings.get(418), (short) -1);
         closeFormCommand = new Action(Strings.get(417), (short) -1);
         refreshCommand = new Action(Strings.get(420), (short) 12);
         switchTabCommand = new Action(Strings.get(431), (short) -1);
         closeTabCommand = new Action(Strings.get(394), (short) -1);
         menuBarBackCommand = new Action(Strings.get(417), (short) -1);
         openMenuCommand = new Action(Strings.get(416), (short) -1);
         zoomCommand = new Action(Strings.get(426), (short) -1);
         addLinkCommand = new Command(Strings.get(421), Command.OK, 1);
         closeDownloadCommand = new Action(Strings.get(417), (short) -1);
         submitChoiceCommand = new Action(Strings.get(421), (short) -1);
         listAddCommand = new Action(Strings.get(421), (short) -1);
         listAddSearchCommand = new Action(Strings.get(421), (short) -1);
         new Action(Strings.get(421), (short) -1);
         okCommand = new Action(Strings.get(421), (short) -1);
         cancelCommand = new Action(Strings.get(417), (short) -1);
         closeWindowCommand = new Action(Strings.get(550), (short) -1);
         centerItem = new Action(Strings.get(367), (short) -1);
         helpCommand = new Action(Strings.get(422), (short) -1);
         selectAction = new Action(Strings.get(421), (short) -1);
         cancelAction = new Action(Strings.get(417), (short) -1);
         insertTextCommand = new Command(Strings.get(421), Command.OK, 1);
         inputBarOkCommand = new Command(Strings.get(421), Command.OK, 1);
         searchGoCommand = new Command(Strings.get(425), Command.OK, 1);
         zoomSelectCommand = new Command(Strings.get(421), Command.OK, 1);
         copySelectCommand = new Command(Strings.get(421), Command.OK, 1);
         clearDataCommand = new Command(Strings.get(421), Command.OK, 1);
         closeSearchCommand = new Command(Strings.get(421), Command.OK, 1);
         searchHistoryCommand = new Command(Strings.get(435), Command.OK, 3);
         copyTextCommand = new Command(Strings.get(375), Command.OK, 3);
         clearTextCommand = new Command(Strings.get(433), Command.OK, 3);
         pasteCommand = new Command(Strings.get(434), Command.OK, 3);
         altPasteCommand = new Command(Strings.get(434), Command.CANCEL, 1);
         backToPageCommand = new Command(Strings.get(417), Command.CANCEL, 99);
         altBackToPageCommand = new Command(Strings.get(417), Command.OK, 99);
         clearClipboardCommand = new Command(Strings.get(420), Command.BACK, 1);
         prevCommand = new Command(Strings.get(421), Command.OK, 1);
         backToPreviousCommand = new Command(Strings.get(417), Command.CANCEL, 2);
         optionCommand = new Command(Strings.get(421), Command.OK, 2);
         // Loads the key table of the current KeyMapping mode before any key is handled.
         KeyMapping.loadTable();
         // && binds tighter than ||: a fresh session starts when restoreSession is false and the
         // session has at least two entries, or when there is no client, or its canvas shows
         // screen -1; otherwise the saved session is restored and reopened.
         if (!restoreSession && getSession().entries.size() >= 2 || this.webClient == null || this.webClient.canvas.currentScreen == -1) {
            // On the first run a full-keyboard phone is switched to the QWERTY table before the
            // session starts.
            if (Device.isFirstRun()) {
               applyFirstRunSettings();
            }
            session.start(false);
            showCanvasScreen(99);
         } else {
            session.restore();
            session.open(true, true);
         }
      } catch (Throwable e) {
         return;
      } finally {
         // Stores the locale when it differs and resets launchMode to the default language index,
         // or to 0 when that index is 6 or more, saving only on change.
         if (!locale.equals(Config.localeName) || Config.launchMode != Config.defaultLanguageIndex) {
            Config.localeName = locale;
            Config.launchMode = Config.defaultLanguageIndex >= 6 ? (byte) 0 : Config.defaultLanguageIndex;
            Config.save();
         }
      }
   }

   /**
    * Reads the value of a "key:value" line from a line-based byte buffer.
    */
   private static String readProperty(String key, byte[] data) {
      String value = null;
      if (data != null) {
         // pos is the next byte to read; start is the first byte of the current line or, after a
         // key match, the byte after the colon.
         int pos = 0;
         int start = 0;
         int found = 0;
         // Example: in "ab: xy\r" with key "ab", the colon at index 2 leaves pos 3, bytes 0..1
         // decode to "ab", so start becomes 3; the CR at index 6 leaves pos 7, and decode(data, 4,
         // 2) returns "xy", skipping the one byte after the colon.
         scan: while (pos < data.length) {
            switch (data[pos++]) {
               // A line feed leaves the switch for the start = pos step, so the next line begins
               // after it.
               case 10:
                  break;
               // A carriage return ends the value only when this line's key matched; otherwise it
               // too just begins a new line.
               case 13:
                  if (found != 0) {
                     value = StringDecoder.decode(data, start + 1, pos - start - 2);
                     found = 0;
                     break scan;
                  }
                  break;
               case 58:
                  // The bytes from start up to the colon are the key; once found is set, later
                  // colons on the line are ignored.
                  if (found == 0 && key.equals(StringDecoder.decode(data, start, pos - start - 1))) {
                     start = pos;
                     found = 1;
                  }
                  continue;
               default:
                  continue;
            }
            start = pos;
         }
         // A matching last line without a carriage return runs to the end of the data: "ab: xy"
         // gives decode(data, 4, 2); null data gives null.
         if (found != 0 && value == null) {
            value = StringDecoder.decode(data, start + 1, pos - start - 1);
         }
         return value;
      }
      return value;
   }

   /**
    * Returning from another screen clears any parked key so it is not replayed, and asks for a
    * full repaint.
    */
   protected void showNotify() {
      try {
         state = 0;
         cancelRepeat();
         clickState = 0;
         invalidate(62);
         updateCommands();
         return;
      } catch (Throwable e) {
         return;
      }
   }

   /**
    * Unchanged or non-positive sizes are ignored; otherwise layout and cached images are rebuilt,
    * and action 62 lays the active page out again.
    */
   public void sizeChanged(int width, int height) {
      if (width == screenWidth && height == canvasHeight || width <= 0 || height <= 0) {
         return;
      }
      CellWriter.offset = 0;
      layout();
      clearImageCache();
      scheduleAction((byte) 62);
   }

   /**
    * Does nothing when there is no client canvas.
    */
   public final void showCanvasScreen(int screen) {
      if (webClient != null && webClient.canvas != null) {
         webClient.canvas.showScreen(screen);
      }
   }

   public final void setTabState(byte tabState) {
      if (webClient != null && webClient.canvas != null) {
         webClient.canvas.tabState = tabState;
      }
   }

   /**
    * Mode 2 makes addTab push the given page into the new tab.
    */
   public final PageWindow createPageWindow(Page page, byte mode) {
      return addTab((byte) 2, page, mode);
   }

   /**
    * Fills pageList with the three start page panels, navigation, download manager and favourites,
    * in that order; the tabBar item ids equal their indices 0 to 2.
    */
   public final void buildTabs() {
      try {
         if (pageList == null) {
            pageList = new Vector();
         } else {
            // A list already holding three or more panels is kept as it is.
            if (pageList.size() >= 3) {
               return;
            }
            pageList.removeAllElements();
         }
         tabBar = null;
         tabBar = new Buffer(2, -124, this);
         Image naviIcon;
         // navIndent is the icon width plus 8; a 16 px icon gives 24.
         byte iconWidth = navIndent = (byte) ((naviIcon = Config.getImage(9)).getWidth() + 8);
         String naviKey = "ext:lp:lp_navi";
         Page naviPage;
         (naviPage = Page.create()).setIndent(iconWidth);
         naviPage.flags |= 4;
         buildNaviPage(naviPage);
         Object[] naviEntry = {naviKey, naviIcon, naviPage};
         // Each panel starts navIndent below the page area top and fills the remaining page
         // height.
         naviPage.setBounds(navIndent, screenWidth, pageHeight - navIndent);
         naviPage.setSize(cellWidth, pageHeight - naviPage.top);
         pageList.addElement(naviEntry);
         tabBar.addItem(Strings.get(343), (byte) (pageList.size() - 1), null);
         Image downloadIcon = Config.getImage(77);
         Page downloadPage;
         (downloadPage = Page.create()).setUrl("ext:lp:lp_dw_manager");
         downloadPage.flags |= 4;
         downloadPage.setType(9);
         downloadPage.setBounds(navIndent, screenWidth, pageHeight - navIndent);
         downloadPage.setSize(cellWidth, pageHeight - downloadPage.top);
         getCurrentTab();
         // The download panel gets a Downloader controller bound to its page, and downloadTab
         // starts at view 0.
         Node downloadController = new Downloader(this, (byte) 0);
         downloadTab = 0;
         downloadController.bindFrame(downloadPage);
         downloadPage.setController(downloadController);
         Object[] downloadEntry = {"ext:lp:lp_dw_manager", downloadIcon, downloadPage};
         pageList.addElement(downloadEntry);
         tabBar.addItem(Strings.get(379), (byte) (pageList.size() - 1), null);
         Image favorIcon = Config.getImage(10);
         String favorKey = "ext:lp:lp_favor";
         Page favorPage;
         (favorPage = Page.create()).setBounds(navIndent, screenWidth, pageHeight - navIndent);
         favorPage.setSize(cellWidth, pageHeight - favorPage.top);
         favorPage.flags |= 4;
         Skills favorites;
         (favorites = new Skills(this, null, 4)).attach(favorPage);
         favorPage.setController(favorites);
         Object[] favorEntry = {favorKey, favorIcon, favorPage};
         pageList.addElement(favorEntry);
         tabBar.addItem(Strings.get(6), (byte) (pageList.size() - 1), null);
         orderTabSlots();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Orders the page indices outward from the middle slot, alternating sides.
    */
   public final void orderTabSlots() {
      if (tabOrder == null || tabOrder.length != pageList.size()) {
         // At least five slots are made even when fewer entries exist.
         int size = Math.max(pageList.size(), 5);
         tabOrder = new byte[size];
         // Example: 3 panels still give size 5 and middle 2; i = 0..4 land in slots 2, 1, 3, 0, 4,
         // so tabOrder reads {3, 1, 0, 2, 4}: index 0 in the middle, the next ones alternately
         // left and right.
         int middle = size >> 1;
         for (int i = 0; i < tabOrder.length; i++) {
            tabOrder[middle + (i + 1 >> 1) * ((i & 1) == 1 ? -1 : 1)] = (byte) i;
         }
      }
   }

   /**
    * The start page shares pageList as its panels and shows the entry at its tabIndex.
    */
   public final Page createStartPage() {
      Page page;
      (page = Page.createSized(2, 4)).setType(9);
      page.setUrl("ext:startpage");
      page.tabs = pageList;
      page.flags = 1;
      if (pageList.size() != 0) {
         // Counts a visit to the shown panel; a panel that already holds content returns the page
         // without marking it for loading.
         Page current = (Page) ((Object[]) page.tabs.elementAt(page.tabIndex))[2];
         current.visitCount++;
         if (current.content != null && current.contentIndex >= 0) {
            return page;
         }
      }
      // needsLoad asks for the panel to be filled when it is shown.
      page.needsLoad = 1;
      return page;
   }

   /**
    * Refreshes the favourites panel's Skills controller, clearing the Skills cache first when
    * asked; the search stops at the first favourites entry that has a page, with or without a
    * controller.
    */
   public final void focusFavorites(boolean clearFirst) {
      int size = pageList.size();
      String favorKey = "ext:lp:lp_favor";
      int i = 0;
      while (i < size) {
         Object[] entry;
         if (!favorKey.equals((String) (entry = (Object[]) pageList.elementAt(i))[0]) || entry[2] == null) {
            i++;
            continue;
         }
         Page page;
         if ((page = (Page) entry[2]).controller != null) {
            Skills favorites = (Skills) page.controller;
            if (clearFirst) {
               Skills.clearCache();
            }
            favorites.refresh();
            return;
         }
         break;
      }
   }

   /**
    * Returns the index of the entry with this key, or -1; when that entry holds a different page,
    * the old one is closed and this one takes its place with type 9.
    */
   public final int attachPage(String key, Page page) {
      if (page == null) {
         return -1;
      }
      int size = pageList.size();
      int index = -1;
      Object[] found = null;
      for (int i = 0; i < size; i++) {
         Object[] entry;
         if (key.equals((String) (entry = (Object[]) pageList.elementAt(i))[0])) {
            found = entry;
            index = i;
            break;
         }
      }
      // The same page, or an entry without a page, is left untouched; the index is still returned.
      if (found != null && found[2] != null && page != found[2]) {
         ((Page) found[2]).close();
         found[2] = null;
         found[2] = page;
         page.setType(9);
      }
      return index;
   }

   /**
    * Popup with ids 54, 7 and 95, which dispatchAction answers with the search form, help and the
    * last address.
    */
   private void showSearchMenu() {
      Buffer menu;
      addMenuItems(menu = new Buffer(4, 1, this), new int[]{54, 7, 95});
      getCurrentTab().showMenuFor(null, -1, -1, menu);
   }

   /**
    * Popup with ids 35, 64 and 38: find bar, page save form and the clipboard list.
    */
   private void showToolsMenu() {
      Buffer menu;
      addMenuItems(menu = new Buffer(4, 1, this), new int[]{35, 64, 38});
      getCurrentTab().showMenuFor(null, -1, -1, menu);
   }

   /**
    * With two or more tabs, lists every tab's title (string 179 when empty) with action 98 and the
    * tab's index, which dispatchAction hands to setCurrentTab; new, close and close-others items
    * follow.
    */
   private void showTabMenu() {
      Buffer menu = new Buffer(5, 1, this);
      int size;
      if ((size = tabs.size()) > 1) {
         for (int i = 0; i < size; i++) {
            String title;
            if (HtmlLexer.isEmpty(title = ((PageWindow) tabs.elementAt(i)).getActivePage().getTitle())) {
               title = Strings.get(179);
            }
            menu.addItem(title, i, 98, null);
         }
         menu.addSeparator();
      }
      addMenuItems(menu, new int[]{23, 24, 25});
      // Opened a third of the way across the screen, just below the title bar.
      getCurrentTab().showMenuFor(null, screenWidth / 3, pageMargins[1], menu);
   }

   /**
    * Adds the items for the given ids in order; unknown ids add nothing, 30 and 32/63 add a parent
    * item with two children, and 61 adds item 65 only when Device.isExtraMenuEnabled.
    */
   public static final void addMenuItems(Buffer menu, int[] ids) {
      if (menu == null) {
         return;
      }
      for (int i = 0; i < ids.length; i++) {
         switch (ids[i]) {
            case 5:
               menu.addItem(Strings.get(349), (byte) 5, null);
               break;
            case 7:
               menu.addItem(Strings.get(406), (byte) 7, null);
               break;
            case 13:
               menu.addItem(Strings.get(372), (byte) 13, null);
               break;
            case 23:
               menu.addItem(Strings.get(367), (byte) 23, null);
               break;
            case 24:
               menu.addItem(Strings.get(394), (byte) 24, null);
               break;
            case 25:
               menu.addItem(Strings.get(392), (byte) 25, null);
               break;
            case 28:
               menu.addItem(Strings.get(369), (byte) 28, null);
               break;
            case 30: {
               TreeNode parent = menu.addItem(Strings.get(375), (byte) 0, null);
               menu.addItem(Strings.get(414), (byte) 89, parent);
               menu.addItem(Strings.get(376), (byte) 91, parent);
               break;
            }
            case 32:
            case 63: {
               TreeNode parent = menu.addItem(Strings.get(508), (byte) -11, null);
               menu.addItem(Strings.get(509), (byte) -12, parent);
               menu.addItem(Strings.get(407), (byte) 63, parent);
               break;
            }
            case 33:
               menu.addItem(Strings.get(88), (byte) 33, null);
               break;
            case 35:
               menu.addItem(Strings.get(383), (byte) 35, null);
               break;
            case 36:
               menu.addItem(Strings.get(384), (byte) 36, null);
               break;
            case 38:
               menu.addItem(Strings.get(81), (byte) 38, null);
               break;
            case 47:
               menu.addItem(Strings.get(356), (byte) 47, null);
               break;
            case 54:
               menu.addItem(Strings.get(579), (byte) 54, null);
               break;
            case 61:
               if (Device.isExtraMenuEnabled()) {
                  menu.addItem(Strings.get(393), (byte) 65, null);
               }
               break;
            case 64:
               menu.addItem(Strings.get(650), (byte) 64, null);
               break;
            case 82:
               menu.addItem(Strings.get(369), (byte) 82, null);
               break;
            case 83:
               menu.addItem(Strings.get(409), (byte) 83, null);
               break;
            case 84:
               menu.addItem(Strings.get(410), (byte) 84, null);
               break;
            case 85:
               menu.addItem(Strings.get(411), (byte) 85, null);
               break;
            case 86:
               menu.addItem(Strings.get(413), (byte) 86, null);
               break;
            case 87:
               menu.addItem(Strings.get(412), (byte) 87, null);
               break;
            case 95:
               menu.addItem(Strings.get(415), (byte) 95, null);
               break;
            default:
               break;
         }
      }
   }

   /**
    * Copies the fonts and picks layoutMode: without a full keyboard full screen gives 2 and
    * otherwise 0; with one, full screen gives 1 and otherwise 4.
    */
   private final void updateState() {
      if (BrowserScreen.barFont != ByteUtil.barFont) {
         // The first copy out of -1 does not count as a font change.
         if (BrowserScreen.barFont != -1) {
            fontChanged = 1;
         }
         BrowserScreen.barFont = ByteUtil.barFont;
      }
      panelFont = ByteUtil.panelFont;
      int mode;
      if (!Device.isFullKeyboard() && !Device.isFullKeyboard()) {
         if (Config.fullScreen == 1) {
            mode = 2;
         } else {
            mode = 0;
         }
      } else if (Config.fullScreen == 1) {
         mode = 1;
      } else {
         mode = 4;
      }
      layoutMode = (byte) mode;
   }

   /**
    * The window becomes the current tab's child, so getCurrentTab and key input reach it next;
    * failures are ignored.
    */
   public final void handleWindow(PageWindow window) {
      try {
         getCurrentTab().setChild(window);
         return;
      } catch (Exception e) {
         return;
      }
   }


	public final void layout() {
		screenWidth = getWidth();
		canvasHeight = getHeight();
		// Example, mode 0, two tabs, 240x320 canvas, 16 px font: barHeight 18, plus 4 at 320 gives
		// 22; tabBarTop 27; areaBounds[0] 298; pageMargins[1] 25; contentTop 25; pageHeight 273.
		int barHeight = ByteUtil.fontHeight(barFont);
		ByteUtil.applyFont(this.panelFont);
		barHeight += 2;
		// Canvases under 150 px high get one more pixel of bar.
		if (canvasHeight < 150) {
			++barHeight;
		}

		// The bar height before the tab bonus sizes the bottom bar.
		int fontBarHeight = barHeight;
		this.hasMultipleTabs = this.tabs.size() > 1;
		// Large screens with several tabs get a strip 4 px taller.
		if (this.hasMultipleTabs && (canvasHeight >= 320 || screenWidth >= 320)) {
			barHeight += 4;
		}

		tabBarTop = barHeight + 5;
		switch (layoutMode) {
			case 0 :
			case 4 :
				// Modes 0 and 4: a bottom bar of the font height plus 4, and title bar and strip
				// at the top.
				areaBounds[0] = canvasHeight - fontBarHeight - 4;
				areaBounds[1] = canvasHeight;
				pageMargins[0] = 0;
				pageMargins[1] = this.hasMultipleTabs ? barHeight + 3 : barHeight + 2;
				lowerBounds[0] = 0;
				lowerBounds[1] = this.hasMultipleTabs ? pageMargins[1] : 0;
				contentTop = pageMargins[1];
				pageHeight = areaBounds[0] - contentTop;
				break;
			// Mode 1: no title bar; a 5 px strip appears only with several tabs.
			case 1 :
				pageMargins[1] = 0;
				pageMargins[0] = 0;
				lowerBounds[0] = 0;
				lowerBounds[1] = this.hasMultipleTabs ? 5 : 0;
				areaBounds[0] = canvasHeight - fontBarHeight - 4;
				areaBounds[1] = canvasHeight;
				contentTop = lowerBounds[1];
				pageHeight = areaBounds[0] - contentTop;
				break;
			// Mode 2: the page also reaches the canvas bottom.
			case 2 :
				pageMargins[1] = 0;
				pageMargins[0] = 0;
				lowerBounds[0] = 0;
				lowerBounds[1] = this.hasMultipleTabs ? 5 : 0;
				areaBounds[0] = areaBounds[1] = canvasHeight;
				contentTop = lowerBounds[1];
				pageHeight = areaBounds[0] - contentTop;
		}

		cellWidth = screenWidth;
		// A single tab or a hidden strip puts the strip offset back to hidden; setPanelState
		// ignores this with fewer than two tabs.
		if (this.tabs.size() == 1 || this.panelState == 0) {
			this.setPanelState((byte) 0, false);
		}

		overlayWidth = screenWidth;
		// Message page height: two fifths of a canvas taller than 220 px, half of a lower one; 320
		// gives 128, 200 gives 100.
		screenHeight = canvasHeight > 220 ? canvasHeight * 2 / 5 : canvasHeight >> 1;
		counter = areaBounds[0] - lowerBounds[0];
		headerHeight = fontBarHeight + 2;
	}

	private PageWindow openNewTab() {
		return this.addTab((byte) 1, null, (byte) 0);
	}

	/**
	 * Flag bit 1 opens the tab in the background; bit 4 reuses the last tab when the limit is
	 * reached.
	 */
	public final PageWindow addTab(byte mode, Page page, byte flags) {
		PageWindow current;
		// With an overlay open or the text editor active, new tabs always open in the background.
		if ((current = this.getCurrentTab()) != null && current.overlayState == 1 || TextEditor.getInstance().isActive()) {
			flags = 1;
		}

		int size;
		// At 14 tabs without bit 4 no tab is made and null comes back; the message naming the
		// limit is shown unless mode is 2.
		if ((size = this.tabs.size()) >= 14 && !Flags.isSet(flags, 4)) {
			if (mode != 2) {
				String message = new StringBuffer().append(Strings.get(118)).append(14)
						.toString();
				this.getActiveTab().showMenu(new String[]{message});
			}

			return null;
		} else {
			int index = size;
			PageWindow tab;
			// Reuse: the mode and page are not applied, and the last tab becomes active whatever
			// bit 1 says.
			if (size >= 14 && Flags.isSet(flags, 4)) {
				// Tab limit reached: reuse the last tab
				tab = (PageWindow) this.tabs.elementAt(size - 1);
				this.activeIndex = index = size - 1;
			} else {
				tab = new PageWindow(this);
				// Mode 0 and 3 show the shared waiting page, 1 a new start page, 2 the caller's
				// page.
				switch (mode) {
					case 0 :
					case 3 :
						tab.pushPage(waitingPage);
						break;
					case 1 :
						tab.pushPage(this.createStartPage());
						break;
					case 2 :
						tab.pushPage(page);
				}

				// index equals size here, so new tabs are appended at the end.
				this.tabs.insertElementAt(tab, index);
			}

			if (!Flags.isSet(flags, 1)) {
				this.activeIndex = index;
			}

			tab.setCommands(tab.getBaseLeft(), tab.getBaseRight());
			// Shows the strip in state 4, so the new count is visible until another key hides it.
			this.setPanelState((byte) 4, false);
			return tab;
		}
	}

	/**
	 * Opens the address in a new foreground tab; http addresses go with load type 1, others with
	 * 0, and target mode 11.
	 */
	private PageWindow openTabWithUrl(String url) {
		PageWindow tab = this.addTab((byte) 0, waitingPage, (byte) 0);
		int isHttp = 0;
		if (url != null && UrlUtil.isHttpUrl(url)) {
			isHttp = 1;
		}

		this.openPage(url, isHttp, 11, tab);
		return tab;
	}

	public final PageWindow addEmptyTab() {
		return this.addTab((byte) 0, null, (byte) 1);
	}

	/**
	 * Opens the focused link of the current page in a new tab; flags 0 keep it in the foreground,
	 * 1 in the background.
	 */
	private void openLinkInNewTab(byte flags) {
		PageWindow current;
		if ((current = this.getCurrentTab()) != null) {
			Page page;
			if ((page = current.getActivePage()) != null) {
				byte[] content;
				// Only link records count, and type 14 records whose anchor points at a tel
				// address are skipped.
				if ((content = page.getContent()) != null && Page.isLinkType(content[0])) {
					if (content[0] != 14 || !UrlUtil.isTelUrl(
							LayoutBox.getAttrText(content, Page.ANCHOR_ATTRS, 0))) {
						PageWindow tab;
						// The tab is made first; a full tab list ends the call here.
						if ((tab = this.addTab((byte) 0, null, flags)) == null) {
							return;
						}

						// The form gets the first chance; only an unhandled type 60 record has its
						// address resolved through the session and loaded with mode 10.
						if (!page.form.handleAction(tab, content) && content[0] == 60) {
							String url = (String) this.session.resolve(false, page, content, null)[1];
							int isHttp = 0;
							if (url != null && UrlUtil.isHttpUrl(url)) {
								isHttp = 1;
							}

							this.openPage(url, isHttp, 10, tab);
						}
					}
				}
			}
		}
	}

	/**
	 * The last tab is never closed; the new current tab refreshes its commands.
	 */
	public final void closeTab() {
		if (this.tabs.size() > 1) {
			this.removeTabAt(this.activeIndex);
			this.getCurrentTab().refreshCommands();
		}
	}

	/**
	 * Out-of-range indices and the last tab are ignored; the tab is disposed before removal, the
	 * strip hides once one tab remains, and activeIndex is pulled back when it points past the
	 * end.
	 */
	private void removeTabAt(int index) {
		if (index >= 0 && index < this.tabs.size() && this.tabs.size() != 1) {
			((PageWindow) this.tabs.elementAt(index)).dispose();
			this.tabs.removeElementAt(index);
			if (this.tabs.size() < 2) {
				this.panelState = 0;
			}

			if (this.activeIndex >= this.tabs.size()) {
				this.activeIndex = this.tabs.size() - 1;
			}

		}
	}

	/**
	 * A tab's deepest child, such as a dialog or a settings window attached with setChild, counts
	 * as the current tab.
	 */
	public final PageWindow getCurrentTab() {
		PageWindow tab;
		if ((tab = this.getActiveTab()) == null) {
			return null;
		} else {
			return tab.getDeepestChild() == null ? tab : tab.getDeepestChild();
		}
	}

	/**
	 * null while activeIndex is outside the list.
	 */
	public final PageWindow getActiveTab() {
		return this.activeIndex >= 0 && this.activeIndex < this.tabs.size()
				? (PageWindow) this.tabs.elementAt(this.activeIndex)
				: null;
	}

	/**
	 * Wraps around: with 3 tabs, next from index 2 is 0.
	 */
	private void selectNextTab() {
		int index;
		if ((index = this.activeIndex + 1) > this.tabs.size() - 1) {
			index = 0;
		}

		this.setCurrentTab(index);
	}

	/**
	 * Wraps around: previous from index 0 is the last tab.
	 */
	private void selectPreviousTab() {
		int index;
		if ((index = this.activeIndex - 1) < 0) {
			index = this.tabs.size() - 1;
		}

		this.setCurrentTab(index);
	}

	/**
	 * Ignores a one-tab list and the same index; clamps, flushes the session, drops the image
	 * cache, then opens the new tab's page and commands.
	 */
	private void setCurrentTab(int index) {
		if (this.tabs.size() != 1 && this.activeIndex != index) {
			if (index < 0) {
				index = 0;
			}

			if (index > this.tabs.size() - 1) {
				index = this.tabs.size() - 1;
			}

			this.getCurrentTab();
			this.session.flush();
			if (this.activeIndex != index) {
				ImageLoader.clearCache();
			}

			this.activeIndex = index;

			try {
				PageWindow tab = this.getCurrentTab();
				tab.openPage(tab.getActivePage());
				tab.refreshCommands();
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Actions: 0 copies the address, 1 the title, 2 and 3 open them for editing first, 4 copies
	 * the selected text.
	 */
	private void handleClipboardAction(int action) {
		String text = null;
		Page page = this.getCurrentTab().getActivePage();

		try {
			switch (action) {
				case 0 :
				case 2 :
					text = page.getUrl();
					break;
				case 1 :
				case 3 :
					text = page.getTitle();
					break;
				case 4 :
					text = SelectionManager.getInstance().getSelectedText();
			}

			// Editing takes up to 2048 characters; longer text goes straight to addToClipboard.
			if ((action == 2 || action == 3) && text != null && text.length() <= 2048) {
				if (HtmlLexer.isEmpty(text)) {
					showScreen(Strings.get(79), this);
				} else {
					// Room for 1024 more characters, clamped by Device; command 607 saves to the
					// clipboard and 608 returns to the page.
					int maxSize = Device.getInstance().clampToLimit(text.length() + 1024);
					TextBox box;
					(box = new TextBox(Strings.get(81), text, maxSize, TextField.ANY))
							.addCommand(new Action(Strings.get(82), (short) 607));
					box.addCommand(new Action(Strings.get(86), (short) 608, Command.CANCEL, 3));
					box.setCommandListener(this);
					display.setCurrent(box);
				}
			} else {
				// A title that is a valid address is not copied by action 1; note 79 is shown
				// instead.
				if (action == 1 && HtmlLexer.isNotEmpty(text) && UrlUtil.isValidUrl(text)) {
					this.showScreen(Strings.get(79), this);
					return;
				}

				this.addToClipboard(text, this);
			}
		} catch (Throwable e) {
			this.showScreen(Strings.get(79), this);
		}

	}

	/**
	 * Entries go to the front of Bookmarks.entries, limited to 2048 characters each when
	 * Device.isLimitEnabled and 5000 characters in total.
	 */
	public final void addToClipboard(String text, Displayable displayable) {
		if (HtmlLexer.isEmpty(text)) {
			this.showScreen(Strings.get(79), displayable);
		} else {
			// The length leaves out the spaces that SelectionManager counted.
			int length = text.length()
					- SelectionManager.getInstance().getSpaceCount();
			if (Device.isLimitEnabled() && length > 2048) {
				this.showScreen(Strings.get(141), displayable);
			} else if (totalTextLength(Bookmarks.entries) + length > 5000) {
				this.showScreen(Strings.get(491), displayable);
			} else {
				Bookmarks.entries.insertElementAt(text, 0);
				this.showScreen(Strings.get(140), displayable);
			}
		}
	}

	/**
	 * null entries count as empty.
	 */
	private static int totalTextLength(Vector entries) {
		int total = 0;
		int size = entries.size();

		for (int index = 0; index < size; ++index) {
			total += HtmlLexer.nullToEmpty((String) entries.elementAt(index))
					.length();
		}

		return total;
	}

	/**
	 * e.g. 4900 characters stored leave 100.
	 */
	public static int remainingClipboardSpace() {
		return 5000 - totalTextLength(Bookmarks.entries);
	}

	/**
	 * With intrinsic sizing, style values 42 and 43 give the size when both are positive, else the
	 * image data's own size; relative pages scale each side with a minimum of 1. Otherwise width
	 * and height come back as passed.
	 */
	public static int[] getImageSize(Page page, byte[] content, int entryIndex,
			int width, int height) {
		int[] size;
		if (page.hasIntrinsicSize()) {
			int styleIndex = LayoutBox.getStyleIndex(content);
			int styleWidth = 0;
			if (styleIndex != -1) {
				styleWidth = LayoutBox.getStyleValue(42, styleIndex, page, 0);
				// The height argument is overwritten by the style value here.
				height = LayoutBox.getStyleValue(43, styleIndex, page, 0);
			}

			if (styleWidth > 0 && height > 0) {
				size = new int[]{styleWidth, height};
				if (page.isRelative()) {
					size[0] = Math.max(page.scaleValue(styleWidth), 1);
					size[1] = Math.max(page.scaleValue(height), 1);
				}
			} else {
				size = ByteUtil.getImageSize((byte[]) page.imageData
						.elementAt(entryIndex));
				if (page.isRelative()) {
					size[0] = Math.max(page.scaleValue(size[0]), 1);
					size[1] = Math.max(page.scaleValue(size[1]), 1);
				}
			}
		} else {
			size = new int[]{width, height};
		}

		return size;
	}

	/**
	 * Runs the three per-tab steps guarded by fixed Flags checks, then refreshes the commands of
	 * top-level tabs that have no child.
	 */
	private void resetTabs() {
		int size = this.tabs.size();

		for (int index = 0; index < size; ++index) {
			PageWindow tab = (PageWindow) this.tabs.elementAt(index);
			if (Flags.isSet(1, 1)) {
				tab.closeChildren();
			}

			if (Flags.isSet(1, 2)) {
				tab.releasePending();
			}

			if (Flags.isSet(1, 4)) {
				tab.focusNext();
			}
		}

		size = this.tabs.size();

		for (int index = 0; index < size; ++index) {
			PageWindow tab;
			if ((tab = (PageWindow) this.tabs.elementAt(index)).parent == null && tab.child == null) {
				tab.refreshCommands();
			}
		}

	}

	public final void paintScene(Painter painter) {
		PageWindow tab = null;
		paintStartTime = System.currentTimeMillis();
		boolean pagePainted = false;
		// Takes and clears the dirty flags at once, so invalidations made while painting wait for
		// the next frame.
		int flags = this.dirty;
		this.dirty = 0;
		redrawScrollBars = false;
		// Unless flag 64 is set, all regions are repainted
		if (!Flags.isSet(flags, 64)) {
			// Example: dirty 4 alone becomes 0x3e; 64 | 4 keeps only the strip bit besides 64.
			flags |= 0x3e;
		}

		// Remembered for lastActionTime in the finally block.
		boolean pageDirty = Flags.isSet(flags, 2);
		try {
			// Lays out again when the height changed or the tab count crossed between one and
			// several since the last layout.
			if (this.getHeight() != canvasHeight || this.hasMultipleTabs && this.tabs.size() == 1 || !this.hasMultipleTabs && this.tabs.size() > 1) {
				this.layout();
			}

			if ((tab = this.getCurrentTab()) == null) {
				return;
			}

			Page page = tab.getActivePage();
			// While touch is held only the loading indicator is drawn.
			if (isTouchHeld()) {
				InputHandler.getInstance().drawLoadingIndicator(painter);
				return;
			}

			if ((!Flags.isSet(flags, 16) ||
				 Flags.isSet(flags, 62)) &&
				 (Flags.isSet(flags, 2) ||
				  Flags.isSet(flags, 32) || flags == 0) ||
				  tab.isAnimating()) {
				painter.saveClip();
				painter.graphics.setClip(0, contentTop, screenWidth, pageHeight);
				// A key repeat (clickState 1) is replayed once as type 2 when the page has loaded,
				// no key is parked and the input bar is idle.
				if (page != null && !ContentHolder.forScreen(this)
						.isBusy() &&
					page.isLoaded() && this.state == 0 && this.clickState == 1) {
					try {
						this.dispatchKey(this.pendingKeyCode, 2);
					} catch (Throwable e) {
					}

					this.clickState = 0;
				}

				tab.drawPageFrame(painter,
						flags);
				// Zoom frame and cursor are drawn only when no selection handles were painted and
				// the editor is inactive.
				if (page != null && !SelectionManager.getInstance()
						.paintHandles(painter, page)) {
					if (!TextEditor.getInstance()
							.isActive()) {
						tab.drawZoomFrame(painter);
						tab.drawCursor(painter);
					}
				}

				if (Flags.isSet(flags, 62) || Flags.isSet(flags, 2) ||
					redrawScrollBars) {
					tab.drawScrollBars(painter);
				}

				painter.restoreClip();
				// Measures the page part of the frame only.
				this.renderTimeMillis = (short) ((int) (System
						.currentTimeMillis() - paintStartTime));
				pagePainted = true;
			}

			if (Flags.isSet(flags, 62) ||
				Flags.isSet(flags, 128)) {
				tab.drawToolbar(painter);
			}

			int barHeight;
			// The title bar height is pageMargins[1] - pageMargins[0]; when that is 0 (layout
			// modes 1 and 2) a bar of font height plus 4 still appears while selection or an
			// enabled text editor is active.
			if (flags == 0 || Flags.isSet(flags, 62) || Flags.isSet(flags, 4)) {
				barHeight = pageMargins[1] - pageMargins[0];
				if (barHeight == 0 && (SelectionManager.getInstance()
						.isActive() || TextEditor.getInstance()
						.isActive() && TextEditor.getInstance().isEnabled())) {
					barHeight = ByteUtil.fontHeight(barFont) + 4;
				}

				tab.drawBackground(painter, pageMargins[0], screenWidth, barHeight);
				// The editor's cursor or the selection magnifier take the place of the title and
				// tab strip.
				if (TextEditor.getInstance().isActive()) {
					TextEditor.getInstance().paintCursor(painter, barHeight);
				} else if (!SelectionManager.getInstance()
						.paintMagnifier(painter, page, pageMargins[0], screenWidth,
								barHeight)) {
					tab.drawTitleBar(painter, pageMargins[0], screenWidth, barHeight);
					this.paintTabs(painter);
				}

				// Dims the bar with the tiled overlay when a dimming level is set.
				this.drawTiledBackground(painter, 0, pageMargins[0], screenWidth, barHeight, false);
			}

			// The input bar paints over the page; pagePainted tells it whether the page was
			// redrawn this frame.
			ContentHolder.forScreen(this).paint(painter, pagePainted);
			if (TextEditor.getInstance().isActive() ||
				Flags.isSet(flags, 512)) {
				TextEditor.getInstance().paint(painter);
			}

			if (flags == 0 || Flags.isSet(flags, 2) ||
				Flags.isSet(flags, 62) ||
				Flags.isSet(flags, 512) ||
				Flags.isSet(flags, 4) ||
				Flags.isSet(flags, 16)) {
				tab.drawSubPopup(painter);
			}

			if (flags == 0 || Flags.isSet(flags, 2) ||
				Flags.isSet(flags, 512) ||
				Flags.isSet(flags, 62) ||
				Flags.isSet(flags, 16)) {
				tab.drawPopupMenu(painter);
				tab.drawSoftKeyBar(painter);
			}

			if (tab.overlayState == 1) {
				tab.drawOverlayFrame(painter);
			}

			// The status popup sits above popups and the soft key bar.
			if (extraLayerFlag != 0) {
				this.paintPanel(painter);
			}

			// Layout mode 2 draws the menu bar every frame.
			if (flags == 0 ||
				Flags.isSet(flags, 8) ||
				Flags.isSet(flags, 62) ||
				layoutMode == 2) {
				tab.drawMenuBar(painter);
			}

			return;
		} catch (OutOfMemoryError e) {
			// Out of memory asks freeMemoryIfBelow for 131072 bytes; the frame is lost.
			this.freeMemoryIfBelow(131072);
		} catch (Throwable e) {
		} finally {
			int elapsed;
			// Keep at least 30 ms per frame while keys are pending or more is to be painted
			if ((tab != null && this.state != 0 || this.dirty != 0) && (elapsed = (int) (System.currentTimeMillis() - paintStartTime)) < 30) {
				ByteUtil.sleep((long) (30 - elapsed));
			}

			// After the frame the parked key is dispatched: to the editor or busy input bar as a
			// repeat, through navigateAfterKey while repeating, else as a press through
			// dispatchKey; with no key parked the canvas flushes.
			if (this.state != 0) {
				try {
					TextEditor editor;
					if ((editor = TextEditor.getInstance()).isActive()) {
						if (this.isAwaitingResponse()) {
							editor.handleInput(this.pendingKeyCode, 2);
						}
					} else if (ContentHolder.forScreen(this)
							.isBusy()) {
						if (this.isAwaitingResponse()) {
							ContentHolder.forScreen(this).dispatchKey(this.pendingKeyCode, 2);
						}
					} else if (this.isAwaitingResponse()) {
						this.navigateAfterKey(this.pendingKeyCode);
					} else {
						this.dispatchKey(this.pendingKeyCode, 0);
					}
				} catch (Throwable e) {
				}
			} else {
				this.flush();
			}

			if (pageDirty) {
				lastActionTime = System.currentTimeMillis();
			}

		}

	}

	/**
	 * Touch events go to InputHandler as 0 press, 1 drag and 2 release.
	 */
	public final void onPointerPress(int x, int y) {
		InputHandler.getInstance().handleInput(0, x, y);
	}

	public final void onPointerRelease(int x, int y) {
		InputHandler.getInstance().handleInput(2, x, y);
	}

	public final void onPointerDrag(int x, int y) {
		InputHandler.getInstance().handleInput(1, x, y);
	}

	private boolean isAwaitingResponse() {
		return this.state == 2;
	}

	/**
	 * Parks a key with its state and counts the call.
	 */
	private void setPendingKey(int keyCode, int newState) {
		this.pendingKeyCode = keyCode;
		this.state = (byte) newState;
		++this.actionCount;
	}

	/**
	 * A release clears menuKey and the key state; the editor or a busy input bar get the release,
	 * and key -11 is passed to the current tab as type 2.
	 */
	public final void onKeyRelease(int keyCode) {
		this.menuKey = 0;
		TextEditor editor;
		if ((editor = TextEditor.getInstance()).isActive()) {
			this.setPendingKey(keyCode, 0);
			editor.handleInput(keyCode, 0);
		} else if (ContentHolder.forScreen(this).isBusy()) {
			this.setPendingKey(keyCode, 0);
			ContentHolder.forScreen(this).dispatchKey(keyCode, 0);
		} else {
			this.setPendingKey(keyCode, 0);
			if (keyCode == -11) {
				this.getCurrentTab().handleInput(keyCode, 2, new int[]{0});
			}
		}
	}

	/**
	 * Repeats of the key that chose a popup item are ignored until it is released.
	 */
	public final void onKeyRepeat(int keyCode) {
		if (keyCode == this.menuKey) {
			return;
		}
		try {
			int command;
			// Repeats are also dropped for command 8, and, when neither input bar nor editor is
			// active, for the listed codes and, on soft-key devices, for any key that is neither
			// navigation nor soft key.
			if ((command = this.mapCommandCode(keyCode)) == 8 ||
				!ContentHolder.forScreen(this).isBusy() &&
				!TextEditor.getInstance().isActive() &&
				(command == -2001 || command == -2035 || command == -2005 || command == -2004 ||
				 command == 42 ||
				 Device.usesSoftKeys() &&
				 !KeyUtil.isNavigationKey(command) &&
				 !KeyUtil.isSoftKey(command))) {
				return;
			}

			// The first repeat parks the key with state 2 and repaints, so paintScene's finally
			// keeps replaying it every frame; later repeats only update the parked code.
			this.clickState = 1;
			if (this.state != 2) {
				this.setPendingKey(keyCode, 2);
				this.repaintAll();
			} else {
				this.setPendingKey(keyCode, 2);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Maps the parked raw key and dispatches it as type 1.
	 */
	private void navigateAfterKey(int keyCode) {
		try {
			this.dispatchKey(this.mapCommandCode(keyCode), 1);
		} catch (Exception e) {
		}
	}

	public final void onKeyPress(int keyCode) {
		// The first press, with no overlay and no key mode chosen, asks for QWERTY or T9 instead
		// of acting; both answers run action -97.
		if (this.firstRun && this.getCurrentTab().overlayState == 0 &&
			KeyMapping.isModeUnset()) {
			this.firstRun = false;
			Page listPage = this.buildPage(new String[]{Strings.get(557)}, Strings.get(77));
			this.getCurrentTab().showOptions(listPage, null, null, Strings.get(161),
					(byte) -97, "QWERTY", Strings.get(162), (byte) -97, "T9");
		} else {
			boolean busy = ContentHolder.forScreen(this).isBusy();
			// The first key KeyMapping.hasKey recognises turns primaryEnabled off, saves and shows
			// note 561, once.
			if (KeyMapping.primaryEnabled && !busy && KeyMapping.hasKey(keyCode)) {
				KeyMapping.primaryEnabled = false;
				Config.save();
				this.showScreen(Strings.get(561), null);
			}

			// Likewise the first navigation key in QWERTY mode ends the secondary hint with note
			// 560.
			if (KeyMapping.secondaryEnabled && KeyMapping.isQwerty() &&
				KeyUtil.isNavigationKey(keyCode)) {
				KeyMapping.secondaryEnabled = false;
				Config.save();
				this.showScreen(Strings.get(560), null);
			}

			try {
				this.clickState = 0;
				TextEditor editor;
				if ((editor = TextEditor.getInstance()).isActive()) {
					this.setPendingKey(keyCode, 1);
					editor.handleInput(keyCode, 1);
				} else if (ContentHolder.forScreen(this).isBusy()) {
					this.setPendingKey(keyCode, 1);
					ContentHolder.forScreen(this).dispatchKey(keyCode, 1);
				} else {
					int command = this.mapCommandCode(keyCode);
					// While a key is still parked, this press is parked too (state 1) and handled
					// after the next paint rather than now.
					if (this.state != 0) {
						this.setPendingKey(command, 1);
					} else {
						this.dispatchKey(command, 0);
					}
				}

				return;
			} catch (Exception e) {
				return;
			} catch (OutOfMemoryError e) {
				// Out of memory frees caches as in paintScene.
				this.freeMemoryIfBelow(131072);
			}

		}
	}

	/**
	 * A held key is dispatched without mapping.
	 */
	public final void onKeyPressHold(int keyCode) {
		this.dispatchKey(keyCode, 0);
	}

	private void dispatchKey(int keyCode, int type) {
		int[] result;
		result = new int[]{0};
		PageWindow tab;
		// Selection handling gets the key first, the editor next, otherwise the tab strip and the
		// tab.
		if (SelectionManager.getInstance().handleKeyInput(tab = this.getCurrentTab(),
				type, keyCode)) {
		} else if (TextEditor.getInstance().isActive()) {
			tab.processInput(keyCode, type, new int[]{0});
		} else {
			// The strip is skipped while an overlay is open.
			if (tab.overlayState != 1) {
				this.handleTabStripKey(keyCode, result);
			}

			// Bit 4 in the result marks the key as consumed
			if (!Flags.isSet(result[0], 4)) {
				tab.handleInput(keyCode, type, result);

				// When the tab marks the key, the strip sees it again with the tab's bits; in
				// state 0 a tab's bit 2 turns key 1 into opening the strip.
				if (Flags.isSet(result[0], 4) &&
					tab.overlayState != 1) {
					this.handleTabStripKey(keyCode, result);
				}
			}
		}
	}

  // Copies the values of a settings page into the configuration.
  private void applyPageParams(Object arg) {
    PageWindow window = getCurrentTab();
    // null data means the active page of the settings window is read.
    Page page = (arg == null) ? window.getActivePage() : (Page)arg;
    boolean zoomChanged = false;
    if (page != null) {
      // params[0] holds the control names and params[1] their values; the names are the keys
      // buildSettingsPage gave its controls.
      String[][] params = page.form.collectAllNames();
      for (int i = 0; i < params[0].length; i++)
        if ("1".equals(params[0][i])) {
          byte zoom = Byte.parseByte(params[1][i]);
          // A zoom change is remembered so that the page shown is reloaded after the window
          // closes.
          if (zoom != Config.zoom) {
            zoomChanged = true;
            Config.zoom = zoom;
          }
        }
        else if ("3".equals(params[0][i])) {
          // A nonzero level is also kept in lastZoomLevel, which toggleZoom restores later.
          if ((Byte.parseByte(params[1][i]) != 0) &&
            (Config.lastZoomLevel != Byte.parseByte(params[1][i]))) {
            Config.lastZoomLevel = Byte.parseByte(params[1][i]);
          }
          Config.zoomLevel = Byte.parseByte(params[1][i]);
        }
        else if ("12".equals(params[0][i]))
          Config.pageStyle = Byte.parseByte(params[1][i]);
        else if ("13".equals(params[0][i]))
          Config.colorMode = Byte.parseByte(params[1][i]);
        else if ("2".equals(params[0][i]))
          Config.cacheSize = Byte.parseByte(params[1][i]);
        else if ("21".equals(params[0][i])) {
          // Unchecked checkboxes arrive with empty values, so "21" clears configuration flag 0 and
          // any other value sets it.
          if (("").equals(params[1][i]))
            Config.clearFlag(0);
          else
            Config.setFlag(0);
        }
        else if ("22".equals(params[0][i])) {
          // Checkbox "22" controls configuration flag 1 the same way.
          if (("").equals(params[1][i]))
            Config.clearFlag(1);
          else
            Config.setFlag(1);
        }
        else if ("24".equals(params[0][i]))
          Config.autoRotate = !params[1][i].equals("");
        else if ("6".equals(params[0][i]))
          Config.showImages = !params[1][i].equals("");
        else if ("7".equals(params[0][i]))
          Config.fullScreen = (byte)(params[1][i].equals("") ? 0 : 1);
        else if ("ext:bh_bt".equals(params[0][i]))
          Config.bhBt = Byte.parseByte(params[1][i]);
        else if ("14".equals(params[0][i]))
          Config.textMode = Byte.parseByte(params[1][i]);
        else if ("12".equals(params[0][i]))
          Config.pageStyle = Byte.parseByte(params[1][i]);
        else if ("20".equals(params[0][i]))
          Config.backgroundDownload = (byte)(params[1][i].equals("") ? 0 : 1);
        else if ("25".equals(params[0][i]))
          Config.hideStatusBar = params[1][i].equals("");
        else if ("ext:bh_uz".equals(params[0][i]))
          Config.uzFlag = !params[1][i].equals("");
        else if ("15".equals(params[0][i]))
          Config.acceptCookies = "15".equals(params[1][i]) ? (byte)1 : 0;
        else if ("16".equals(params[0][i]))
          Config.nickname = Strings.get(318).equals(params[1][i]) ? "" : params[1][i];
        else if ("17".equals(params[0][i]))
          Config.signature = Strings.get(322).equals(params[1][i]) ? "" : params[1][i];
        else if ("18".equals(params[0][i]))
          Config.uploadLimit = Byte.parseByte(params[1][i]);
        else if ("26".equals(params[0][i]))
          Config.touchMode = !params[1][i].equals("");
        else if ("29".equals(params[0][i]))
          Config.mainMode = Byte.parseByte(params[1][i]);
        else if ("30".equals(params[0][i]))
          Config.flagF = !params[1][i].equals("");
        else if ("31".equals(params[0][i]))
          Config.clearHistoryOnStart = !params[1][i].equals("");
        else if ("10".equals(params[0][i])) {
          // A changed mode "10" makes ListHandler refresh.
          byte newMode = Byte.parseByte(params[1][i]);
          if (newMode != Config.lastMode) {
            Config.lastMode = newMode;
            ListHandler.getInstance().refresh(true);
          }
        }
        else if ("33".equals(params[0][i]))
          Config.layoutStyle = Byte.parseByte(params[1][i]);
        else if ("28".equals(params[0][i]))
          Config.historyMode = Byte.parseByte(params[1][i]);
        else if ("34".equals(params[0][i])) {
          // A new key mode "34" reloads the key table at once.
          byte newKeyMode = Byte.parseByte(params[1][i]);
          if (KeyMapping.getMode() != newKeyMode) {
            KeyMapping.setMode(newKeyMode);
            KeyMapping.loadTable();
          }
        }
      // Saves once after all values, then rebuilds images, fonts and layout for the new settings.
      Config.save();
      clearImageCache();
      resetState();
      LocaleLoader.applyUploadLimit();
    }
    // Confirms with note 284 and closes the settings window; a zoom change reloads the page now
    // shown.
    showScreen(Strings.get(284), null);
    window.dispose();
    if (zoomChanged)
      launchCurrentPage();
    repaintAll();
  }

  /**
   * Scalable pages get a list of three zoom levels and two more choices whose index goes to
   * openFullImage; others are shown as an image built from the page data.
   */
  private void showZoomMenu() {
    PageWindow window;
    Page page = (window = getActiveTab()).getActivePage();
    if ((window == null) || (page == null))
      return;
    if (page.isScalable()) {
      ChoiceList list = new ChoiceList(Strings.get(51));
      list.append("100%", null);
      list.append("300%", null);
      list.append("500%", null);
      list.append(Strings.get(121), null);
      list.append(Strings.get(120), null);
      list.setSelectedIndex(0, true);
      list.addCommand(zoomSelectCommand);
      list.addCommand(backToPageCommand);
      list.setCommandListener(this);
      display.setCurrent(list);
      repaintAll();
      return;
    }
    showImage(window, page.getData(), page.getUrl());
  }

  private void openLinkInForegroundTab() {
    openLinkInNewTab((byte)0);
    repaintAll();
  }

  private void openLinkInBackgroundTab() {
    openLinkInNewTab((byte)1);
    repaintAll();
  }

  /**
   * Removes from the end backwards, so the indices still to visit stay valid.
   */
  private void closeOtherTabs() {
    PageWindow window = getCurrentTab();
    if (tabs.size() > 1) {
      for (int i = tabs.size() - 1; i >= 0; i--) {
        if (i == activeIndex)
          continue;
        removeTabAt(i);
      }
      window.refreshCommands();
    }
    repaintAll();
  }

  private void closeTabFromMenu() {
    // Re-applies strip state 2 or 4 before the tab is closed.
    if (panelState == 2) {
      setPanelState((byte)2, false);
    } else if (panelState == 4) {
      setPanelState((byte)4, false);
    }
    closeTab();
    repaintAll();
  }

  private void showPreviousTab() {
    // The strip is shown (state 4) while switching.
    setPanelState((byte)4, false);
    selectPreviousTab();
    repaintAll();
  }

  private void showNextTab() {
    setPanelState((byte)4, false);
    selectNextTab();
    repaintAll();
  }

  private void setThemeIndex(Object arg) {
    // Parses the theme index from decimal or hex text.
    Config.setIndex(HtmlLexer.parseIntOrHex((String)arg, 0));
    Config.newPage();
    repaintAll();
  }

  /**
   * Opens the theme page in a child window of the current tab with only a close command.
   */
  private void openThemeManager() {
    PageWindow window = getCurrentTab();
    Page page = Config.newPage();
    page.viewFlags |= 2;
    page.viewFlags |= 4;
    PageWindow newWindow = new PageWindow(this);
    newWindow.pushPage(page);
    newWindow.setCommands(null, closeWindowCommand);
    try {
      window.setChild(newWindow);
    }
    catch (Exception e) {
    }
    repaintAll();
  }

  /**
   * Offers the page data for saving under the last path segment of its address without the query,
   * e.g. "dir/b.jpg?x=1" gives "b.jpg"; missing or empty data ends here.
   */
  private void saveDownload() {
    try {
      Page page = getCurrentTab().getActivePage();
      byte[] data;
      if ((data = page.getData()) == null)
        return;
      if (data.length == 0)
        return;
      String name;
      if ((name = page.getUrl()) != null) {
        name = name.substring(name.lastIndexOf('/') + 1);
        int idx;
        if ((idx = name.indexOf('?')) != -1) {
          name = name.substring(0, idx);
        }
      }
      byte[] fileName = ByteUtil.toBytes(name);
      // The data waits on the active tab until the save form is submitted.
      getActiveTab().data = data;
      byte[] title = ByteUtil.toBytes(Strings.get(631));
      buildDownloadPage(getCurrentTab(), title, fileName, "ext:ds", false);
    }
    catch (Exception e) {
    }
  }

  /**
   * Offers a save of the current page under its title (or homeUrl), with '/' and ':' removed and
   * at most 12 characters kept.
   */
  private void savePageSnapshot() {
    try {
      PageWindow window = getCurrentTab();
      Page page = window.getActivePage();
      if (page == null)
        return;
      byte[] title = ByteUtil.toBytes(Strings.get(650));
      String name;
      if (HtmlLexer.isEmpty(name = page.getTitle()))
        name = homeUrl;
      int i = name.indexOf('/');
      int j = name.indexOf(':');
      if ((i >= 0) || (j >= 0)) {
        StringBuffer buffer = new StringBuffer(name.length());
        buffer.append(name);
        i = buffer.length() - 1;
        // Scans from the end down to index 1, so a leading '/' or ':' stays: "a/b:c" gives "abc",
        // "/ab" stays "/ab".
        do {
          if (i <= 0)
            break;
          if ((buffer.charAt(i) == '/') || (buffer.charAt(i) == ':'))
            buffer.deleteCharAt(i);
          i--;
        } while (true);
        name = buffer.toString();
      }
      if ((name != null) && (name.length() > 12))
        name = name.substring(0, 12);
      if (HtmlLexer.isEmpty(name))
        name = Strings.get(628);
      byte[] fileName = ByteUtil.toBytes(name);
      // The page waits in the window's extra field for exportPage.
      window.extra = page;
      buildDownloadPage(window, title, fileName, "ext:pagesave", false);
    }
    catch (Exception e) {
    }
  }

  /**
   * An empty "dwfn" name shows note 628; otherwise WorkerThread task 12 does the work.
   */
  private void startDownload(Page page) {
    String[][] names = page.form.collectAllNames();
    String filename = BrowserController.findValue(names[0], names[1], "dwfn");
    if (filename.length() <= 0) {
      showScreen(Strings.get(628), null);
      return;
    }
    new WorkerThread(12, this).start();
  }

  /**
   * Saves the page kept by savePageSnapshot under the typed name plus ".uhtml".
   */
  public final void exportPage(Page page) {
    String[][] names = page.form.collectAllNames();
    String filename = BrowserController.findValue(names[0], names[1], "dwfn");
    if (HtmlLexer.isEmpty(filename)) {
      showScreen(Strings.get(628), null);
      return;
    }
    filename = HtmlLexer.concat(filename, ".uhtml");
    new Downloader(this).savePage(Downloader.TYPE_HTML, filename,
        (Page)getActiveTab().extra);
  }

  /**
   * Requests "t:ppff|name" with load type 7 after clearing ByteUtil buffers.
   */
  public final void requestPageFile(String name) {
    String query = HtmlLexer.concat("t:ppff", "|", name);
    ByteUtil.clearBuffers();
    navigateTo(query, 7);
  }

  // Reads a saved page from a file into the given window.
  public final void loadSavedPage(String path, Page page, PageWindow window) {
    FileConn file = null;
    InputStream stream = null;
    DataInputStream input = null;
    try {
      // The stream is opened only for an existing file that is not a directory.
      if (!(file = FileConn.open(path, 3)).isDirectory() && file.exists()) {
        stream = file.openInputStream();
      }
      PageInputStream pageStream = new PageInputStream(stream);
      input = new DataInputStream(pageStream);
      // The page is pushed before loading, and the saved-page back command replaces the right soft
      // key.
      window.pushPage(page);
      page.load(input);
      window.setCommands(window.getLeftCommand(), window.app.savedPageBackCommand);
      window.requestRepaint();
    }
    catch (Exception e) {
    }
    finally {
      // Closes the data stream, the raw stream and the file in that order, each failure ignored,
      // then frees memory when needed.
      try {
        if (input != null)
          input.close();
      }
      catch (IOException e) {
      }
      try {
        if (stream != null)
          stream.close();
      }
      catch (IOException e) {
      }
      try {
        if (file != null)
          file.close();
        freeMemoryIfBelow(131072);
      }
      catch (IOException e) {
      }
    }
  }

  /**
   * Marks the focused record and runs its link; pages with flag 18 are skipped.
   */
  private void activateFocusedItem() {
    PageWindow window;
    if ((window = getCurrentTab()) == null)
      return;
    Page page;
    if ((page = window.getActivePage()) != null && page.getContent() != null && !page.hasFlag(18)) {
      page.form.setFlag(page.getContent(), (byte)1);
      page.form.executeLink(page.getContent(), this, window);
    }
  }

  /**
   * A locked-out window routes the event to its overlay host; otherwise the active page's
   * controller gets it, but only when the page has a screen.
   */
  private final void dispatchEvent(int code, Object data) {
    PageWindow window = getCurrentTab();
    byte event = (byte)code;
    if (window.isLockedOut()) {
      window.overlayHost.dispatchEvent(event, data);
    }
    else {
      Page page;
      if ((page = window.getActivePage()).hasScreen()) {
        page.controller.dispatchEvent(event, data);
      }
    }
  }

  /**
   * Nothing happens in a locked-out window.
   */
  private void openStartPage() {
    PageWindow window;
    if ((window = getCurrentTab()).isLockedOut())
      return;
    window.pushPage(createStartPage());
    window.refreshCommands();
    repaintAll();
  }

  /**
   * Always reports true; builds the navigation page when pageList holds it.
   */
  public final boolean handleNaviLink() {
    for (int i = 0; i < pageList.size(); i++) {
      String name = ((Page)((Object[])pageList.elementAt(i))[2]).id;
      if ("ext:lp:lp_navi".equals(name)) {
        buildPage(name);
        break;
      }
    }
    return true;
  }

  /**
   * Builds an info page: title, id and file name unless absolute, address, mode and screen size;
   * id, address and file name get copy links.
   */
  private final void showPageInfo() {
    Device.refresh();
    Page infoPage = createMessagePage();
    Page activePage = getActiveTab().getActivePage();
    infoPage.setId("ext:pg_attribute");
    infoPage.setTitle(Strings.get(88));
    int color = Config.palette[150];
    infoPage.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
    infoPage.addText(Strings.get(102));
    infoPage.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
    String title = activePage.getTitle();
    infoPage.addText(title == null ? " " : title);
    infoPage.newLine();
    String pageId = activePage.id;
    // Absolute ids are left out of the page.
    if (pageId != null && UrlUtil.isAbsolute(pageId)) {
      pageId = null;
    }
    if (HtmlLexer.isNotEmpty(pageId)) {
      addCpLink(infoPage, Strings.get(99), pageId, color);
    }
    String url = activePage.getUrl();
    if (HtmlLexer.isNotEmpty(url)) {
      addCpLink(infoPage, Strings.get(100), url, color);
    }
    String fileName = activePage.getFileName();
    if (fileName != null && UrlUtil.isAbsolute(fileName)) {
      fileName = null;
    }
    if (HtmlLexer.isNotEmpty(fileName)) {
      addCpLink(infoPage, Strings.get(101), fileName, color);
    }
    addLabelRow(infoPage, Strings.get(103), String.valueOf(activePage.getMode
        ()), color);
    addLabelRow(infoPage, Strings.get(105), ByteUtil.formatInt(Device.screenWidth()), color);
    addLabelRow(infoPage, Strings.get(106), ByteUtil.formatInt(Device.screenHeight()), color);
    finishMessagePage(infoPage);
    getCurrentTab().showPage(infoPage, 1);
    repaintAll();
  }

  /**
   * Wraps raw image bytes in a page of type 3 holding one image; data without a positive size is
   * dropped.
   */
  public final void showImage(PageWindow window, byte[] imgData, String name) {
    if (imgData == null)
      return;
    try {
      byte[] source = ByteUtil.toBytes(name);
      int[] size;
      if (((size = ByteUtil.getImageSize(imgData))[0] <= 0) || (size[1] <= 0))
        return;
      Page page = Page.create();
      page.setType(3);
      page.width = ((short)size[0]);
      // An image wider than the page maximum passes the page's scale on; narrower ones pass 0.
      page.setSize(page.width, page.width > page.maxWidth
          ? page.scale : 0);
      page.beginTable();
      page.beginRow();
      page.addElement("img", null);
      page.addImage(source, null, imgData);
      page.finish();
      page.closeElement();
      page.closeElement();
      window.pushPage(page);
      window.refreshCommands();
      repaintAll();
    }
    catch (Exception e) {
    }
  }

  /**
   * Checkbox states come from Bookmarks.privacyFlags 0, 1, 2, 4 and 5, the same indices
   * applyActions reads.
   */
  private final void showClearDataDialog() {
    PageWindow window = new PageWindow(this, (byte)-1);
    window.setCommands(okCommand, cancelCommand);
    Page page = Page.create();
    page.setType(2);
    page.beginLayout();
    window.pushPage(page);
    handleWindow(window);
    page.setTitle(Strings.get(382));
    page.beginTable();
    page.setStyle("padding-left:4px;padding-top:4px;");
    page.beginRow();
    byte[] pageCacheKey = ByteUtil.toBytes("ext:page_cache");
    page.addCheckbox(0, pageCacheKey, pageCacheKey, pageCacheKey, 18, 18, Bookmarks.privacyFlags[0], false, false, false);
    page.addText(Strings.get(109));
    page.newLine();
    byte[] inputHistoryKey = ByteUtil.toBytes("ext:input_history");
    page.addCheckbox(0, inputHistoryKey, inputHistoryKey, inputHistoryKey, 18, 18, Bookmarks.privacyFlags[1], false, false, false);
    page.addText(Strings.get(110));
    page.newLine();
    byte[] accessHistoryKey = ByteUtil.toBytes("ext:access_history");
    page.addCheckbox(0, accessHistoryKey, accessHistoryKey, accessHistoryKey, 18, 18, Bookmarks.privacyFlags[2], false, false, false);
    page.addText(Strings.get(111));
    page.newLine();
    byte[] cookiesKey = ByteUtil.toBytes("ext:cookies");
    page.addCheckbox(0, cookiesKey, cookiesKey, cookiesKey, 18, 18, Bookmarks.privacyFlags[4], false, false, false);
    page.addText(Strings.get(113));
    page.newLine();
    byte[] passwordsKey = ByteUtil.toBytes("ext:form_password");
    page.addCheckbox(0, passwordsKey, passwordsKey, passwordsKey, 18, 18, Bookmarks.privacyFlags[5], false, false, false);
    page.addText(Strings.get(302));
    page.newLine();
    page.closeElement();
    page.closeElement();
    repaintAll();
  }

  private final void promptForNumber() {
    showDialBox("");
  }

  private final void showDialBox(String number) {
    // The number is escaped and shown in a phone-number box of at most 25 characters (clamped);
    // command 800 dials it.
    String s = HtmlLexer.escape(number);
    int maxChars = Device.getInstance().clampToLimit(25);
    TextBox inputBox = new TextBox(Strings.get(507), 
        s == null ? "" : s,
        maxChars, TextField.PHONENUMBER);
    inputBox.addCommand(new Action(Strings.get(387), (short) 800));
    inputBox.addCommand(backToPageCommand);
    inputBox.setCommandListener(this);
    display.setCurrent(inputBox);
  }

  private final void openSmsForm(Object arg) {
    // data is [number, text, url]; null opens an empty form.
    String[] values = (arg != null) ? (String[])arg : new String[3];
    showSmsForm(values[0], values[1], values[2]);
  }

  /**
   * An empty history gives note 98; choice 700 fills the TextBox saved on screenStack, 603 returns
   * to it.
   */
  private final void showInputHistory() {
    if (Bookmarks.favorites.size() == 0) {
      WebClient.engine.showScreen(Strings.get(98), null);
      return;
    }
    ChoiceList cl = Bookmarks.buildList();
    cl.setSelectedIndex(0, true);
    cl.addCommand(new Action(Strings.get(82), (short) 700, Command.OK, 1));
    cl.addCommand(new Action(Strings.get(86), (short) 603, Command.CANCEL, 4));
    cl.setCommandListener(this);
    display.setCurrent(cl);
  }

  /**
   * Lists saved search keywords, each shown with at most 100 characters; command 900 puts the
   * chosen one into the search form.
   */
  private final void showKeywordList() {
    if (Bookmarks.inputs.size() == 0) {
      showScreen(Strings.get(98), null);
      return;
    }
    ChoiceList cl = new ChoiceList(Strings.get(435));
    for (int i = 0; i < Bookmarks.inputs.size(); i++) {
      String s = (String)Bookmarks.inputs.elementAt(i);
      if (s.length() > 100)
        s = s.substring(0, 100);
      cl.append(s, null);
    }
    cl.setSelectedIndex(0, true);
    cl.addCommand(new Action(Strings.get(82), (short) 900, Command.OK,
        1));
    cl.addCommand(new Action(Strings.get(86), (short) 603, Command.CANCEL,
        4));
    cl.setCommandListener(this);
    display.setCurrent(cl);
  }

  private final void pickFromClipboard() {
    showClipboardList(0);
  }

  /**
   * Mode 0 comes from a paste request (paste 600 and cancel 603); mode 1 from the menu (back to
   * page). Edit 604, delete 601 and delete all 602 are always offered.
   */
  private final void showClipboardList(int mode) {
    if (Bookmarks.entries.size() == 0) {
      showScreen(Strings.get(80), null);
      return;
    }
    ChoiceList cl = new ChoiceList(Strings.get(81));
    for (int i = 0; i < Bookmarks.entries.size(); i++) {
      String s = (String)Bookmarks.entries.elementAt(i);
      s = HtmlLexer.nullToEmpty(s);
      if (s.length() > 100)
        s = s.substring(0, 100);
      cl.append(s, null);
    }
    cl.setSelectedIndex(0, true);
    if (mode == 0)
      cl.addCommand(new Action(Strings.get(82), (short) 600, Command.OK, 1));
    cl.addCommand(new Action(Strings.get(115), (short) 604, Command.OK, 1));
    cl.addCommand(new Action(Strings.get(84), (short) 601, Command.OK, 1));
    cl.addCommand(new Action(Strings.get(85), (short) 602, Command.OK, 1));
    if (mode == 0)
      cl.addCommand(new Action(Strings.get(86), (short) 603, Command.CANCEL, 1));
    else
      cl.addCommand(backToPageCommand);
    cl.setCommandListener(this);
    display.setCurrent(cl);
  }

  private final void openInfoPanel() {
    Page page;
    // Pages with load flags 1 open the panel in mode 4.
    int mode = (page = getCurrentTab().getActivePage()).getLoadFlags() == 1 ? 4 : 0;
    String title = null;
    String id = null;
    try {
      title = page.getTitle();
      id = page.id;
    }
    catch (Exception e) {
    }
    PageWindow window = new PageWindow(this, (byte)5);
    handleWindow(window);
    Page blank = Page.create();
    InfoPanel panel = new InfoPanel(this, window);
    // The panel's one-time init runs for the first panel only.
    if (!InfoPanel.initialized) {
      panel.init();
      InfoPanel.initialized = true;
    }
    window.setOverlay(panel);
    window.pushPage(blank);
    panel.open(mode, title, id);
    repaintAll();
  }

  /**
   * Reloads a page: ignored in a locked-out window, for pages without content and with flag 14;
   * state bit 2 is cleared and status 9 set before a request for the page id starts.
   */
  public final void launchPage(Page page) {
    PageWindow window = getCurrentTab();
    if (window.isLockedOut())
      return;
    if ((page == null) || (page.content == null))
      return;
    if (page.hasFlag(14))
      return;
    PageWindow.saveScrollPosition(page);
    page.stateFlags &= ~2;
    page.setStatus(9);
    ContextHelper helper = new ContextHelper(this, window, page, page.id, 0, null, null, null, null, null,
        page.getLoadFlags(), null, 0);
    window.setIndicator(helper);
    helper.start();
  }

  private void launchCurrentPage() {
    launchPage(getCurrentTab().getActivePage());
  }

  /**
   * Turns the zoom list index into the request value: 0, 1 and 2 give 1, 3 and 5 (1 + 2 × index),
   * 3 gives 999 and 4 or more give 99.
   */
  private final void openFullImage(int zoom) {
    String url;
    // Without an address the load is cancelled and the canvas shown again.
    if ((url = getCurrentTab().getActivePage().getUrl()) == null) {
      cancelLoading();
      resetToCurrent();
      return;
    }
    if (zoom == 3)
      zoom = 999;
    else if (zoom >= 4)
      zoom = 99;
    zoom = ((zoom == 99) || (zoom == 999)) ? zoom : 1 + (zoom << 1);
    Object[] item = BrowserController.makeNamedItem(
        new String[] { "command", "url", "zoom" },
        new String[] { "fullimg", url, String.valueOf(zoom)
    });
    Page page = BrowserController.deckFor(0);
    page.setType(3);
    startRequest(item, BrowserController.makeItemAt(getCurrentTab(), 3, page));
    resetToCurrent();
  }

	/**
	 * Options follow the dialog's checkboxes; index 3 is not read.
	 */
	public final void applyActions(boolean[] options) {
		try {
			boolean clearPageCache = options[0];
			boolean clearInputHistory = options[1];
			boolean clearHistoryData = options[2];
			boolean clearCookies = options[4];
			boolean clearFormData = options[5];
			boolean changed = clearPageCache || clearInputHistory || clearHistoryData || clearCookies || clearFormData;
			ContextHelper.reset();
			if (clearPageCache) {
				// the page cache: each window's pages drop their content, to be loaded again when shown
				for (int i = 0; i < this.tabs.size(); i++) {
					((PageWindow) this.tabs.elementAt(i)).focusNext();
				}
			}

			if (clearInputHistory) {
				Bookmarks.clear();
			}

			if (clearHistoryData) {
				clearHistory();
			}

			// Cookies are cleared locally and the "u:cc" command request is sent as well.
			if (clearCookies) {
				Session.getInstance().clearCookies();
				this.navigateTo("u:cc", 0);
			}

			if (clearFormData) {
				BrowserController.clearCache();
			}

			// Note 114 appears only when something was chosen.
			if (changed) {
				showScreen(Strings.get(114), this);
				ContextHelper.cacheSize = 0;
			}

		} catch (Throwable e) {
			;
		}
	}

	/**
	 * Clears tabs, input history and visited history without asking.
	 */
	private void clearAllPrivateData() {
		this.resetTabs();
		Bookmarks.clear();
		clearHistory();
		showScreen(Strings.get(114), this);
		ContextHelper.cacheSize = 0;
	}

	private static void clearHistory() {
		currentUrl = "";
		Bookmarks.visited.removeAllElements();
		Bookmarks.visited.trimToSize();
	}

	/**
	 * Item 0 is the text field and item 1 the engine group, positions handleFormCommand relies on.
	 */
	private final void showSearchForm() {
		Form form = new Form(Strings.get(67));
		String url = SelectionManager.getInstance().getSelectedText();
		if (HtmlLexer.isEmpty(url)) {
			url = this.getCurrentTab().getCurrentPage().getUrl();
		}

		url = HtmlLexer.isEmpty(url) ? "" : url;
		// Text longer than 1024 characters is cut to 1023.
		if (url.length() > 1024) {
			url = url.substring(0, 1024 - 1);
		}

		TextField field = new TextField("", url, 1024, TextField.ANY);
		form.append(field);
		form.addCommand(this.searchGoCommand);
		form.addCommand(this.pasteCommand);
		form.addCommand(this.searchHistoryCommand);
		form.addCommand(this.copyTextCommand);
		form.addCommand(this.clearTextCommand);
		form.addCommand(this.closeSearchCommand);
		form.setCommandListener(this);

		try {
			if (this.getSession().entries != null && this.getSession().entries.size() != 0) {
				ChoiceGroup group = new ChoiceGroup(Strings.get(117), ChoiceGroup.EXCLUSIVE);
				form.append(group);
				int size = this.getSession().entries.size();
				int selectedIndex = 0;

				for (int index = 0; index < size; ++index) {
					Object[] engine = (Object[]) this.getSession().entries.elementAt(index);
					String title = (String) engine[0];
					Image icon = (Image) engine[2];
					group.append(title, icon);
					// The engine whose title equals the session's selected one starts selected.
					if (title.equals(this.getSession().selected)) {
						selectedIndex = index;
					}
				}

				group.setSelectedIndex(selectedIndex % size, true);
			}
		} catch (Exception e) {
		}
		this.display.setCurrent(form);
	}

	/**
	 * Toggles alternateMode, swaps the two key labels the matching way, rebuilds the shortcut menu
	 * and redraws everything.
	 */
	private void toggleNightMode() {
		Config.alternateMode = !Config.alternateMode;
		String first = Strings.get(456);
		String second = Strings.get(506);
		if (Config.alternateMode) {
			KeyMapping.swap(first, second);
		} else {
			KeyMapping.swap(second, first);
		}
		this.createShortcutMenu();
		Config.save();
		this.resetState();
		clearImageCache();
		PageWindow.resetAll();
		this.setPanelState((byte) 0, false);
		this.repaintAll();
	}

	public final void navigate(String url) {
		this.navigateTo(url, 0);
	}

	/**
	 * Loads into the current tab with target mode 0.
	 */
	public final void navigateTo(String url, int loadType) {
		PageWindow targetTab = this.getCurrentTab();
		int mode = 0;
		this.openPage(url, loadType, mode, targetTab);
	}

	/**
	 * The load type also picks the deck page that BrowserController supplies.
	 */
	public final void openPage(String url, int loadType, int mode, PageWindow targetTab) {
		startRequest(BrowserController.makeItemWith(url, loadType, 0), BrowserController.makeItemAt(targetTab, mode, BrowserController.deckFor(loadType)));
	}

	public final void startRequest(Object[] pageState, Object[] target) {
		// Frees memory first when fewer than 131072 bytes are available.
		this.freeMemoryIfBelow(131072);
		ContextHelper request;
		if (this.handleUrlAction(pageState, target)) {
			request = null;
		} else {
			// pageState layout: 0 address, 2 charset, 3 body, 5 and 6 parameter names and values,
			// 7 and 8 extra ones, 9 int flags (load type, method, page type, encoding), 10
			// referer, 11 downloader.
			String url = (String) pageState[0];
			String charset = (String) pageState[2];
			String postBody = (String) pageState[3];
			String[] paramNames = (String[]) pageState[5];
			String[] paramValues = (String[]) pageState[6];
			String[] extraNames = (String[]) pageState[7];
			String[] extraValues = (String[]) pageState[8];
			int[] flags = (int[]) pageState[9];
			String referer = (String) pageState[10];
			int pageType = flags[2];
			int method = flags[1];
			int encType = flags[3];
			Downloader downloader = (Downloader) pageState[11];
			// target layout: 0 window, 1 source page, 2 int flags with the mode first, 3 the new
			// page.
			int[] targetFlags = (int[]) target[2];
			PageWindow window = (PageWindow) target[0];
			int targetMode = targetFlags[0];
			Page sourcePage = (Page) target[1];
			Page newPage = (Page) target[3];
			// resolveMode rewrites the load type in place, so later handling sees the new value.
			int loadFlags = flags[0] = BrowserController.resolveMode(flags[0], url, sourcePage != null && sourcePage.isTemporary(), (byte) pageType);
			newPage.requestData = pageState;
			String[] headers = new String[3];
			headers[0] = referer;
			// Encoding -1 sends no content type, 0 a url-encoded form, other values multipart.
			headers[1] = encType == -1 ? "" : (encType == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data");
			headers[2] = charset;
			ContextHelper created = new ContextHelper(this, window, newPage, url, pageType, paramNames, paramValues, extraNames, extraValues, headers, loadFlags, sourcePage, method);
			created.postBody = postBody;
			created.mode = (byte) targetMode;
			if (downloader != null && downloader.isReady()) {
				created.downloader = downloader;
			}

			// A request that can start now becomes the window's indicator; otherwise it is kept in
			// window.helper; it is started in both cases.
			if (created.canStart()) {
				window.setMode(0);
				window.setIndicator(created);
			} else {
				window.helper = created;
			}

			request = created;
		}

		if (request != null) {
			request.start();
		}
	}

	/**
	 * A request without a screen, of type 7.
	 */
	public static void startIdleTask() {
		ContextHelper request = new ContextHelper(null);
		request.requestType = 7;
		request.start();
	}

	/** Handles special URLs itself; returns true when no network request is needed. */
	public final boolean handleUrlAction(Object[] pageState, Object[] target) {
		String url = (String) pageState[0];
		String postBody = (String) pageState[3];
		String[] paramNames = (String[]) pageState[5];
		int[] flags = (int[]) pageState[9];
		int loadType = flags[0];
		int method = flags[1];
		int[] targetFlags = (int[]) target[2];
		PageWindow window = (PageWindow) target[0];
		int targetMode = targetFlags[0];
		Page sourcePage = (Page) target[1];
		// Checks run in this order: invalid address, tel, rtsp, sms, cached pages (not for method
		// 2), "u:" commands, "ext:" actions, and anchors on the page shown.
		if (!UrlUtil.isValid(url)) {
			return true;
		}
		if (this.handleTelUrl(url)) {
			return true;
		}
		if (this.handleRtspUrl(url)) {
			return true;
		}
		if (this.handleSmsUrl(url)) {
			return true;
		}
		if (method != 2 && this.tryLoadLocal(loadType, url, window)) {
			return true;
		}
		// internal service commands, sent as parameters to an empty URL
		if (url != null && url.startsWith("u:")) {
			String[] names = null;
			String[] values = null;
			// Each known command goes as "command" parameters with an empty address; unknown "u:"
			// addresses are swallowed.
			if (url.equals("u:bsc")) {
				names = new String[]{"command"};
				values = new String[]{"favo"};
			} else if (url.equals("u:bsd")) {
				names = new String[]{"command"};
				values = new String[]{"downloadFavo"};
			} else if (url.equals("u:bsu")) {
				// Example: 3 favourite strings give names command, protocol, favoData, favoData2
				// and favoData3, the strings filling the last three in order.
				String[] favorites = Skills.exportFavorites();
				names = new String[favorites.length + 2];
				values = new String[favorites.length + 2];
				names[0] = "command";
				values[0] = "uploadFavo";
				names[1] = "protocol";
				values[1] = "20091212";
				names[2] = "favoData";
				values[2] = favorites[0];

				for (int index = 3; index <= favorites.length + 1; ++index) {
					names[index] = "favoData" + (index - 1);
					values[index] = favorites[index - 2];
				}
			} else if (url.equals("u:cc")) {
				names = new String[]{"command"};
				values = new String[]{"delck"};
			}

			// Re-enters startRequest with load type 0.
			if (names != null && values != null) {
				pageState[5] = names;
				pageState[6] = values;
				pageState[0] = "";
				flags[0] = 0;
				this.startRequest(pageState, target);
			}

			return true;
		}
		// targetMode -2 skips this block; the "ext:lp:" anchor step below uses it to re-enter
		// without looping.
		if (url != null && url.startsWith("ext:") && targetMode != -2) {
			if ("ext:bmk".equals(url)) {
				this.scheduleAction((byte) 4);
			} else if ("ext:shortcut_key".equals(url)) {
				// The shortcut-key help is the help page's "key" anchor.
				pageState[0] = "ext:lp:lp_help#key";
				this.startRequest(pageState, target);
			} else if ("ext:sms".equals(url)) {
				this.dispatchAction((byte) 43, (byte) -1, pageState);
			} else if ("ext:startpage".equals(url)) {
				this.openStartPage();
			} else if ("ext:back".equals(url)) {
				this.scheduleAction((byte) 12);
			} else if ("ext:upload_favo".equals(url)) {
				pageState[0] = "u:bsu";
				this.startRequest(pageState, target);
			} else if ("ext:dwsave".equals(url)) {
				this.dispatchAction((byte) 103, (byte) -1, sourcePage);
			} else if ("ext:ds".equals(url)) {
				this.dispatchAction((byte) 105, (byte) -1, sourcePage);
			} else if ("ext:pagesave".equals(url)) {
				this.dispatchAction((byte) 108, (byte) -1, sourcePage);
			} else if (url.startsWith("ext:dwbywap:")) {
				String[] fileNames = new String[1];
				fileNames[0] = HtmlLexer.split(url.substring(url.indexOf("||") + "||".length()), "||")[0];
				Page listPage = this.buildPage(new String[]{Strings.get(505)}, Strings.get(77));
				this.getCurrentTab().showOptions(listPage, null, null, Strings.get(82), (byte) -98, fileNames, Strings.get(126), (byte) -1, null);
			} else if (url.startsWith("ext:add_dl/")) {
				// Fields split at "||", the form joinFields builds.
				this.handleAction(window, parseAddDownloadArgs(url), (byte) 0);
			} else if (url.startsWith("ext:uc_dw:")) {
				this.handleUcDownload(this.getCurrentTab(), url);
			} else if (url.startsWith("ext:uc_dw_batch:")) {
				this.handleUcBatchDownload(this.getCurrentTab(), url);
			} else if (url.equals("ext:refresh")) {
				this.launchCurrentPage();
			} else if (url.equals("ext:close_window")) {
				this.closeTab();
				this.repaintAll();
			} else if (url != null && url.startsWith("ext:web_share")) {
				String shareText = url.substring("ext:web_share".length());
				if (shareText.startsWith(":")) {
					shareText = shareText.substring(1);
				}

				this.dispatchAction((byte) 31, (byte) -128, shareText);
			} else if (url.equals("ext:manager_theme")) {
				// The theme and clear-history links close the settings window first.
				this.getCurrentTab().dispose();
				this.scheduleAction((byte) 6);
			} else if (url.equals("ext:clear_history")) {
				this.getCurrentTab().dispose();
				this.scheduleAction((byte) 34);
			} else if (url != null) {
				// "ext:a:" loads its remainder with load type 1, "ext:e:" with 0, and "ext:asb:"
				// is rewritten to "t:asb:".
				if (url.startsWith("ext:a:")) {
					pageState[0] = url.substring("ext:a:".length());
					flags[0] = 1;
					this.startRequest(pageState, target);
				} else if (url.startsWith("ext:e:")) {
					pageState[0] = url.substring("ext:e:".length());
					flags[0] = 0;
					this.startRequest(pageState, target);
				} else if (!url.startsWith("ext:as:") && !url.startsWith("ext:es:")) {
					if (url.startsWith("ext:asb:")) {
						int prefixLength = "ext:asb:".length();
						flags[0] = 0;
						pageState[0] = "t:asb:" + url.substring(prefixLength);
						this.startRequest(pageState, target);
					} else if (url.startsWith("ext:lp:")) {
						// Name before '#'; hashIndex marks an anchor.
						String pageSpec = url.substring("ext:lp:".length(), url.length());
						int hashIndex = pageSpec.indexOf(35);
						String pageName = hashIndex == -1 ? pageSpec : pageSpec.substring(0, hashIndex);
						Page localPage = null;
						// fall back to the active tab when no target window was given
						PageWindow lpWindow = window != null ? window : this.getActiveTab();
						// The local page is opened or built unless this window already shows it
						// and an anchor follows; pageList panels come first, buildPage otherwise.
						if ((pageName == null || !("ext:lp:" + pageName).equals(lpWindow.getCurrentPage().url) || hashIndex <= 0) && (localPage = this.openLocalPage(pageName)) == null) {
							localPage = this.buildPage(pageName);
						}

						if (localPage != null) {
							lpWindow.pushPage(localPage);
						}

						// With an anchor the request re-enters with mode -2, which skips this
						// block and reaches the anchor check at the end.
						if (hashIndex > 0) {
							flags[0] = 0;
							targetFlags[0] = -2;
							this.startRequest(pageState, target);
						}

						lpWindow.refreshCommands();
						lpWindow.openSlpPage(localPage);
						this.repaintAll();
					} else if (url.startsWith("ext:cp:")) {
						// "ext:cp:" copies its remainder to the clipboard.
						this.addToClipboard(url.substring("ext:cp:".length(), url.length()), this);
					} else if (url.startsWith("ext:sms")) {
						// "ext:sms" plus one separator, then "text|number|url": "ext:sms:hi|123|"
						// fills number 123 and text hi, which action 41 shows in the form.
						String smsSpec = url.substring(8);
						String[] smsFields = new String[3];
						String[] parts = HtmlLexer.split(smsSpec, "|");
						smsFields[1] = parts.length > 0 && parts[0] != null ? parts[0] : "";
						smsFields[0] = parts.length > 1 && parts[1] != null ? parts[1] : "";
						smsFields[2] = parts.length > 2 && parts[2] != null ? parts[2] : "";
						this.dispatchAction((byte) 41, (byte) -128, smsFields);
					} else if (url.startsWith("ext:wo:")) {
						// "ext:wo:" opens its remainder in a new tab.
						this.openTabWithUrl(url.substring(7));
						this.repaintAll();
					} else if (url.startsWith("ext:check_network")) {
						this.scheduleAction((byte) 39);
					} else if (url.startsWith("ext:settings")) {
						// Only a trusted page may change these settings; "|false|" or "|true|"
						// after the option name sets it and shows a note.
						if (BrowserSession.isTrustedUrl(window.getCurrentPage().url)) {
							int scanIndex;
							if ((scanIndex = url.indexOf("/scan_before_dl")) != -1) {
								if (url.indexOf("|false|", scanIndex) != -1) {
									Config.scanBeforeDownload = false;
									this.showNote(Strings.get(311));
								}
							} else {
								int preReadIndex;
								if ((preReadIndex = url.indexOf("/pre_read_www")) != -1) {
									if (url.indexOf("|false|", preReadIndex) != -1) {
										Config.disableOption(1);
										this.showNote(Strings.get(317));
									} else if (url.indexOf("|true|", preReadIndex) != -1) {
										Config.enableOption(1);
										this.showNote(Strings.get(316));
									}
								}
							}

							Config.save();
						}
					} else if (url.startsWith("ext:use_theme:")) {
						this.dispatchAction((byte) 15, (byte) -128, url.substring("ext:use_theme:".length()));
					} else if (url.startsWith("ext:delete_theme:")) {
						this.dispatchAction((byte) 16, (byte) -128, url.substring("ext:delete_theme:".length()));
					} else if (url.startsWith("ext:cf:")) {
						// confirm dialog: "message`okLabel:okUrl`cancelLabel:cancelUrl`okData`cancelData" plus optional fallback URL
						String[] sections = HtmlLexer.split(url.substring("ext:cf:".length()), "ext:cf:");
						String okLabel = null;
						String cancelLabel = null;
						String okUrl = null;
						String cancelUrl = null;
						String message = null;
						String fallbackUrl = null;
						String okData = null;
						String cancelData = null;
						// The first section is the dialog, a second one the fallback address;
						// labels and addresses split at the first ':'.
						if (sections != null && sections.length > 0) {
							if (sections.length > 1) {
								fallbackUrl = sections[1];
							}

							String[] fields;
							if ((fields = HtmlLexer.split(sections[0], "`")) != null && fields.length > 0) {
								message = fields[0];
								int okSeparator;
								if (fields.length > 1 && fields[1] != null && (okSeparator = fields[1].indexOf(58)) != -1) {
									okLabel = fields[1].substring(0, okSeparator);
									okUrl = fields[1].substring(okSeparator + 1);
								}

								int cancelSeparator;
								if (fields.length > 2 && fields[2] != null && (cancelSeparator = fields[2].indexOf(58)) != -1) {
									cancelLabel = fields[2].substring(0, cancelSeparator);
									cancelUrl = fields[2].substring(cancelSeparator + 1);
								}

								okData = fields.length > 3 ? fields[3] : null;
								cancelData = fields.length > 4 ? fields[4] : null;
							}
						}

						// Confirm loads the resolved ok address or the fallback; cancel loads the
						// resolved cancel address, or the fallback only when ok data exists.
						pageState[0] = HtmlLexer.isNotEmpty(okUrl) ? UrlUtil.resolve(sourcePage.baseUrl, okUrl) : fallbackUrl;
						// A shallow copy, so both buttons share the arrays held in pageState.
						Object[] cancelState = new Object[pageState.length];
						System.arraycopy(pageState, 0, cancelState, 0, cancelState.length);
						cancelState[0] = HtmlLexer.isNotEmpty(cancelUrl) ? UrlUtil.resolve(sourcePage.baseUrl, cancelUrl) : (okData == null ? null : fallbackUrl);
						// Each button carries [state, target, data].
						window.showDialog(message, okLabel, new Object[]{pageState, target, okData}, cancelLabel, new Object[]{cancelState, target, cancelData});
					} else if (url.startsWith("ext:fresh_us_data")) {
						if (BrowserSession.isTrustedUrl(window.getCurrentPage().url)) {
							this.getCurrentTab().showPopupMenu((byte) -56, (byte) -1, (Object) null);
						}
					} else if (url.startsWith("ext:add_favorite")) {
						this.showPageOptions();
					}
				} else {
					// "ext:as:key:addr" and "ext:es:key:addr": the key is recorded, then the
					// address loads with type 1 for "as" and 0 for "es"; "ext:es:news:t:x" records
					// "news" and loads "t:x".
					int asPrefix = url.startsWith("ext:as:") ? 1 : 0;
					int prefixLength = asPrefix == 1 ? "ext:as:".length() : "ext:es:".length();
					int separator = url.indexOf(58, prefixLength);
					String key = url.substring(prefixLength, separator);
					String targetUrl = url.substring(separator + 1, url.length());
					ContextHelper.record((Object) key, 1);
					pageState[0] = targetUrl;
					flags[0] = asPrefix == 1 ? 1 : 0;
					this.startRequest(pageState, target);
				}
			}

			return true;
		}
		// A plain load of an anchor on the page shown scrolls instead of fetching.
		boolean hasBody = url != null && HtmlLexer.isNotEmpty(postBody);
		if (paramNames == null && !hasBody && targetMode != -1 && !window.getCurrentPage().isSubmitted() && this.isLocalPage(url, window)) {
			return true;
		}
		return false;
	}

	/**
	 * Strips the tel prefix, 4, 8 or 13 characters long, e.g. "tel:123" gives "123", counts it and
	 * opens the dial box.
	 */
	public final boolean handleTelUrl(String url) {
		boolean handled = false;
		int prefixLength = url != null ? (url.startsWith("tel:") ? 4 : (url.startsWith("ext:tel/") ? 8 : (url.startsWith("wtai://wp/mc;") ? 13 : -1))) : -1;
		if (url != null && prefixLength != -1) {
			String number = url.substring(prefixLength);
			++BrowserSession.telCount;
			this.showDialBox(number);
			handled = true;
		}

		return handled;
	}

	/**
	 * rtsp addresses go to the platform.
	 */
	private boolean handleRtspUrl(String url) {
		boolean handled = false;
		if (!HtmlLexer.isEmpty(url) && url.startsWith("rtsp:")) {
			this.openUrlOrHome(url);
			handled = true;
		}

		return handled;
	}

	/**
	 * The number runs from ':' to ',' (either width), else to '?' (either width), else to the end
	 * unless "body=" appears; "sms:123?body=hi%20x" gives number 123 and body "hi x" after UTF-8
	 * decoding.
	 */
	private boolean handleSmsUrl(String url) {
		if (!HtmlLexer.isEmpty(url) && (url.startsWith("sms:") || url.startsWith("smsto:"))) {
			boolean handled = false;
			if (HtmlLexer.isNotEmpty(url)) {
				String number = "";
				String body = "";
				int colonIndex = url.indexOf(58);
				int commaIndex = url.indexOf(',');
				if (commaIndex == -1) {
					commaIndex = url.indexOf('，');
				}

				int queryIndex = url.indexOf('?');
				if (queryIndex == -1) {
					queryIndex = url.indexOf('？');
				}

				if (colonIndex != -1) {
					if (commaIndex != -1) {
						// A comma right after the colon leaves the number empty.
						if (commaIndex - 1 > colonIndex) {
							number = url.substring(colonIndex + 1, commaIndex);
						}
					} else if (queryIndex != -1 && colonIndex < queryIndex) {
						number = url.substring(colonIndex + 1, queryIndex);
					} else if (url.indexOf("body=") == -1) {
						number = url.substring(colonIndex + 1);
					}
				}

				int bodyIndex;
				if ((bodyIndex = url.indexOf("body=")) != -1) {
					body = url.substring(bodyIndex + 5);
				}

				if (HtmlLexer.isNotEmpty(body)) {
					try {
						body = UrlUtil.decode(body, "UTF-8");
					} catch (Exception e) {
						;
					}
				}

				// Counts the message and opens the form with the cleaned number.
				++BrowserSession.smsCount;
				this.showSmsForm(ByteUtil.cleanNumber(number), body, null);
				handled = true;
			}

			return handled;
		}

		return false;
	}

	/**
	 * A page served from the window's cache records its host.
	 */
	private boolean tryLoadLocal(int loadType, String url, PageWindow window) {
		boolean loaded;
		if (loaded = this.loadLocal(loadType, url, window)) {
			UrlUtil parsed = new UrlUtil(url);
			ContextHelper.record((Object) parsed.host, 0);
		}

		return loaded;
	}

	/**
	 * Takes a page cached in the window under this address and shows it again.
	 */
	private boolean loadLocal(int loadType, String url, PageWindow window) {
		boolean found = false;

		try {
			Page page;
			if ((page = window.takeNamedPage(url)) != null) {
				found = true;
				page.setStatus(0);
				window.pushPage(page);
				this.isLocalPage(url, window);
				ContextHelper activeRequest;
				// stop a still running request that belongs to this page
				if (!page.isComplete(0) && (activeRequest = window.indicator) != null && page.equals(activeRequest.page)) {
					try {
						activeRequest.abort(1);
						activeRequest.abort(2);
					} catch (Exception e) {
					}
				}

				window.refreshCommands();
				window.requestRepaint();
				this.recordPage(page, (String) null);
				// A pending notice joins ContextHelper.messages once, then is cleared.
				if (page.notice != null) {
					ContextHelper.messages.addElement(HtmlLexer.concat(page.notice[1], "\n", page.url, "\n", page.notice[0]));
				}

				page.notice = null;
				// && before ||: a stored redirect on a non-temporary page, or load type 0 with
				// reload allowed, or type 1 with reload forced, lets maybeRedirect run.
				if (!page.isTemporary() && page.redirectUrl != null && page.redirectData != null || loadType == 0 && Config.isReloadAllowed() || loadType == 1 && Config.isReloadForced()) {
					this.maybeRedirect(window, page);
				}
			}
		} catch (Exception e) {
			;
		}

		return found;
	}

	/**
	 * Starts the page's stored redirect once (isRedirected guards it); the redirect page is cached
	 * under its address and inherits the notice.
	 */
	public final boolean maybeRedirect(PageWindow window, Page page) {
		if (page != null && page.redirectData != null && page.redirectUrl != null) {
			if (!page.isRedirected(0)) {
				Object[] request = BrowserController.makeItemWith(page.redirectUrl, 2, 0);
				String targetUrl = (String) request[0];
				int hashIndex;
				// an anchor on the same page needs no redirect
				if ((hashIndex = targetUrl.indexOf(35)) != -1 && page.url.equals(targetUrl.substring(0, hashIndex))) {
					return false;
				}

				Page redirectPage = BrowserController.deckFor(((int[]) request[9])[0]);
				redirectPage.notice = page.notice;
				redirectPage.setStatus(0);
				window.putNamedPage(redirectPage, (String) request[0]);
				this.startRequest(request, BrowserController.makeEntry(window, page, 0, redirectPage));
				return true;
			}
			return false;
		}
		return false;
	}

    /**
     * e.g. prefix "p" and {"a", "b"} give "pa||b"; a null array gives null.
     */
    public static String joinFields(String prefix, String[] fields) {
        if (fields == null) {
            return null;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer((fields.length << 1) + 1)).append(prefix);
        for (int i = 0; i < fields.length; i++) {
            buffer.append(HtmlLexer.escape(fields[i])).append(i == fields.length - 1 ? "" : "||");
        }
        return buffer.toString();
    }

    private static String[] parseAddDownloadArgs(String command) {
        return HtmlLexer.split(command.substring("ext:add_dl/".length()), "||", true);
    }

    /**
     * Needs a non-empty remainder after the prefix that parses to fields; opens the link page in
     * mode 1.
     */
    private void handleUcDownload(PageWindow window, String command) {
        if (HtmlLexer.isEmpty(command)) {
            return;
        }
        String args = null;
        try {
            args = command.substring("ext:uc_dw:".length());
        } catch (Exception e) {}
        if (HtmlLexer.isEmpty(args)) {
            return;
        }
        String[] fields;
        if ((fields = parseDownloadFields(args)) == null) {
            return;
        }
        openLinkInternal(window, fields, (byte) 1);
    }

    // Splits a "|"-separated entry into six slots, keeping at most four parts and swapping slots 1 and 3.
    private static String[] parseDownloadFields(String value) {
        String[] fields = new String[6];
        String[] parts;
        // Example: "u|n|r|x|y" keeps u, n, r and x and returns {u, x, r, n, null, null}; an empty
        // first part gives null.
        if (HtmlLexer.isEmpty((parts = HtmlLexer.split(value, "|", true))[0])) {
            return null;
        }
        int length = parts.length;
        // Copies min(length, 4) parts.
        for (int i = 0; 4 >= length && i < length || 4 < length && i < 4; i++) {
            fields[i] = parts[i];
        }
        String swap = fields[3];
        fields[3] = fields[1];
        fields[1] = swap;
        return fields;
    }

    /**
     * Entries split at '^'; unparsable ones are dropped, ones without name or type fields
     * normalized, and unsafe names renamed with a note.
     */
    private void handleUcBatchDownload(PageWindow window, String command) {
        if (HtmlLexer.isEmpty(command)) {
            return;
        }
        String args = null;
        try {
            args = command.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {}
        if (HtmlLexer.isEmpty(args)) {
            return;
        }
        String[] entries;
        if ((entries = HtmlLexer.split(args, "^", true)) == null) {
            return;
        }
        Vector parsed = new Vector<>();
        for (int i = 0; i < entries.length; i++) {
            String[] fields;
            if ((fields = parseDownloadFields(entries[i])) != null) {
                parsed.addElement(fields);
            }
        }
        String[][] files = new String[parsed.size()][];
        boolean renamed = false;
        for (int i = 0; i < parsed.size(); i++) {
            files[i] = (String[]) parsed.elementAt(i);
            if (files[i][2] == null && files[i][3] == null) {
                files[i] = UrlUtil.normalizeLink(files[i][0], files[i][1], null, null, null, null, null);
            }
            String safeName;
            if (files[i].length > 3 && HtmlLexer.isNotEmpty(files[i][3]) && !(safeName = toSafeName(files[i][3])).equals(files[i][3])) {
                files[i][3] = safeName;
                renamed = true;
            }
        }
        showBatchDownloadPage(window, Strings.get(626), "ext:dwsave", renamed, files);
    }

    /**
     * Builds a type 7 form in a child window: a "dwurl" folder field, a "file<i>" check field per
     * file and a "down" submit; the files wait in window.data for saveFiles.
     */
    private void showBatchDownloadPage(PageWindow window, String label, String action, boolean renamed, Object files) {
        try {
            PageWindow popup = new PageWindow(this);
            Page page;
            (page = Page.create()).temporary = true;
            page.setType(7);
            popup.pushPage(page);
            try {
                window.setChild(popup);
            } catch (Exception e) {}
            page.setTitle(label);
            page.setUrl(action);
            if (files instanceof String[][]) {
                window.data = files;
                page.beginBody();
                page.beginBody();
                int fieldHeight = ByteUtil.fontHeight(BrowserScreen.barFont) + 4;
                int form = page.beginForm(ByteUtil.toBytes(action), 1, 0, null, null);
                page.addText(Strings.get(629));
                byte[] fieldName = ByteUtil.toBytes("dwurl");
                String savePath;
                // A root folder "/" is shown as string 630.
                byte[] pathBytes = ByteUtil.toBytes((savePath = Downloader.downloadDir) == "/" ? Strings.get(630) : savePath);
                page.addInputField(form, fieldName, fieldName, pathBytes, pathBytes, null, -1, cellWidth, fieldHeight, 2, 0);
                page.newLine();
                page.addText(HtmlLexer.concat(Strings.get(52), ":"));
                page.newLine();
                for (int i = 0; i < ((String[][]) files).length; i++) {
                    String name = HtmlLexer.concat("file", new StringBuffer().append("").append(i).toString());
                    page.addCheckField(form, name, name, name);
                    page.addText(((String[][]) files)[i][3]);
                    page.newLine();
                }
                page.addSubmitButton(form, "down", label, BrowserScreen.barFont);
                String warningStyle = "color:#f00;";
                page.setStyle(warningStyle);
                page.newLine();
                page.newLine();
                page.newLine();
                page.addText(HtmlLexer.concat("  ", Strings.get(651)));
                page.newLine();
                if (renamed) {
                    page.setStyle(warningStyle);
                    page.addText(HtmlLexer.concat(Strings.get(638), Strings.get(639)));
                    page.newLine();
                }
                page.setStyle(warningStyle);
                page.addText(Strings.get(655));
                page.newLine();
                page.closeElement();
                page.finish();
            }
            popup.setCommands(null, closeDownloadCommand);
            repaintAll();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Mode 0 shows the save form for one link; mode 1 hands its address to the platform.
     */
    public final void handleAction(PageWindow window, String[] fields, byte mode) {
        switch (mode) {
            case 0:
                {
                    String[] info = fields;
                    try {
                        // Links without fields 2 and 3 are normalized first.
                        if (info[2] == null && info[3] == null) {
                            info = UrlUtil.normalizeLink(info[0], info[1], null, null, null, null, null);
                        }
                    } catch (Exception e) {}
                    window.data = info;
                    byte[] title = ByteUtil.toBytes(Strings.get(626));
                    boolean renamed = false;
                    String fileName;
                    if (window.data != null && window.data instanceof String[]) {
                        String[] data;
                        if ((data = (String[]) window.data).length > 3 && data[3] != null && data[3].length() > 0) {
                            if (!(fileName = toSafeName(data[3])).equals(data[3])) {
                                renamed = true;
                            }
                        } else {
                            fileName = Strings.get(628);
                        }
                    } else {
                        fileName = Strings.get(628);
                    }
                    buildDownloadPage(window, title, ByteUtil.toBytes(fileName), "ext:dwsave", renamed);
                    return;
                }
            case 1:
                openUrlIfExternal(fields[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Downloads the focused link: its target unless shorter than 5 characters, else its href;
     * internal links open the link page, others send a "download" command with the referer.
     */
    private final void downloadFocusedLink() {
        PageWindow window;
        if ((window = getCurrentTab()) == null) {
            return;
        }
        Page page;
        if ((page = window.getActivePage()) == null) {
            return;
        }
        byte[] record;
        if (!Page.isLinkType((record = Page.getRecord(page.selectedNode, page.focusIndex))[0]) && record[0] != 14) {
            return;
        }
        String url;
        if (Page.isLinkType(((byte[]) ((Object[]) page.getRefsAt(page.selectedNode, page.focusIndex).elementAt(0))[0])[0])) {
            if ((url = page.getLinkTarget()) == null || url.length() <= 4) {
                url = page.getLinkHref();
            }
        } else {
            url = page.getLinkHref();
        }
        if (UrlUtil.isIgnored(url)) {
            return;
        }
        if (page.isInternalLink()) {
            openLinkInternal(window, new String[]{url, page.url, null, null, null, null}, (byte) 1);
            return;
        }
        String referer = page.url;
        if (url != null) {
            Object[] params = BrowserController.makeNamedItem(new String[]{"command", "url", "ref"},
                    new String[]{"download", url, referer == null ? "" : referer});
            Page target = BrowserController.deckFor(0);
            startRequest(params, BrowserController.makeItemAt(getCurrentTab(), 0, target));
        }
    }

    private final void showDownloads() {
        switchDownloadTab(0);
    }

    /**
     * 2 shows note 640 and stops; a new view marks the list changed; 0 also opens the download
     * manager page.
     */
    private void switchDownloadTab(int tab) {
        if (tab == 2) {
            showScreen(Strings.get(640), this);
            return;
        }
        if (downloadTab != tab) {
            downloadTab = (byte) tab;
            Downloader.listChanged = 1;
            Downloader.instance.update();
        }
        if (tab == 0) {
            navigateTo("ext:lp:lp_dw_manager", 0);
        }
        repaintAll();
    }

    private final void openFileBrowser() {
        showFileBrowser(0, 0);
    }

    /**
     * Opens a FileBrowser overlay in a child window; mode 2 picks an upload file, 1 follows a
     * save, storage 1 being the saved pages.
     */
    private void showFileBrowser(int mode, int storage) {
        PageWindow window = new PageWindow(this, (byte) 7);
        handleWindow(window);
        Page page = Page.create();
        FileBrowser browser;
        (browser = new FileBrowser(this, window, mode, storage)).bindFrame(page);
        window.setOverlay(browser);
    }

    private void toggleZoom() {
        // Toggles between 0 and the last nonzero level: 0 with last level 2 shows string 176,
        // going back to 0 shows 174.
        Config.zoomLevel = Config.zoomLevel == 0 ? Config.lastZoomLevel : (byte) 0;
        Config.save();
        showScreen(Strings.get((new int[]{174, 175, 176, 177, 178})[Config.zoomLevel == 0 ? (byte) 0 : Config.lastZoomLevel]), null);
    }

    /**
     * Clears buffers and caches, then reloads the page shown.
     */
    private void clearCache() {
        ByteUtil.clearBuffers();
        resetPages();
        launchCurrentPage();
    }

    /**
     * destroyed keeps suspend from repeating shutdown; notifyDestroyed runs even when shutdown
     * fails.
     */
    private void exit() {
        destroyed = true;
        try {
            shutdown(true);
        } catch (Exception e) {
            return;
        } finally {
            webClient.notifyDestroyed();
        }
    }

    public final void suspend() {
        if (!destroyed) {
            Notifier.cancel();
            shutdown(false);
        }
    }

    /**
     * Saves downloads, flushes and shuts the cache store, releases lists, saves Skills and commits
     * the session, in that order.
     */
    private static void shutdown(boolean closing) {
        saveDownloads(closing);
        CacheStore.flush();
        CacheStore.shutdown();
        ListHandler.getInstance().release();
        Skills.getInstance().save();
        BrowserSession.commit();
    }

    public static void saveDownloads(boolean closing) {
        if (Downloader.instance != null) {
            Downloader.saveTasks(Downloader.tasks, closing);
        }
    }

    /**
     * Navigation panel: session navigation and shortcuts, then history and help links.
     */
    public final void buildNaviPage(Page page) {
        try {
            page.setUrl("ext:lp:lp_navi");
            page.setOption(14);
            page.alignment = 2;
            page.setScrollable(true);
            getSession();
            BrowserSession.addNavigation(page);
            getSession();
            BrowserSession.addShortcuts(page);
            page.closeElement();
            String linkStyle = Page.linkStyle;
            page.beginLink("ext:lp:lp_history", null);
            page.setStyle(linkStyle);
            page.addText(Strings.get(395));
            page.endLink();
            page.newLine();
            page.beginLink("ext:lp:lp_help", null);
            page.setStyle(linkStyle);
            page.addText(Strings.get(7));
            page.endLink();
            page.finish();
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Opens a full-width message page; finishMessagePage closes it.
    private static Page createMessagePage() {
        Page page = Page.create();
        page.flags |= 1;
        page.flags |= 2;
        page.flags |= 4;
        page.setOption(7);
        page.setWidth(screenWidth);
        page.setSize(screenWidth, 0);
        page.setUrl("ext:msg");
        page.setBackgroundColor(Config.palette[149]);
        // Leaves body, table, row and cell open for the caller; finishMessagePage closes them.
        page.beginBody();
        page.beginTable();
        page.beginRow();
        page.setStyle("width:100%;padding:5px 8px");
        page.beginCell();
        return page;
    }

    /**
     * Adds a filler cell of screenHeight - headerHeight - 5, scaled by 256/scale above 256: 128 -
     * 20 = 108 at scale 512 gives 54 - 5 = 49.
     */
    private static void finishMessagePage(Page page) {
        page.closeElement();
        int height = screenHeight - headerHeight;
        if (page.scale > 256) {
            height = (height << 8) / page.scale - 5;
        } else {
            height -= 5;
        }
        page.setStyle(new StringBuffer().append("height: ").append(height).append("px").toString());
        page.beginCell();
        page.closeElement();
        page.closeElement();
        page.closeElement();
        page.finish();
        page.layout();
    }

    /**
     * One line per string in palette colour 150; a null title uses string 77.
     */
    public static Page buildPage(String[] lines, String title) {
        Page page;
        (page = createMessagePage()).setTitle(title == null ? Strings.get(77) : title);
        String colorStyle = new StringBuffer().append("color:#").append(Integer.toHexString(Config.palette[150])).toString();
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                page.setStyle(colorStyle);
                page.addText(lines[i]);
                page.newLine();
            }
        }
        finishMessagePage(page);
        return page;
    }

    /**
     * Label, value, then a copy link "ext:cp:" + value that handleUrlAction passes to
     * addToClipboard.
     */
    private static void addCpLink(Page page, String label, String value, int color) {
        String blank = " ";
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(label == null ? blank : label);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(value);
        page.beginLink(new StringBuffer().append("ext:cp:").append(value).toString(), null);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(Strings.get(375));
        page.endLink();
        page.newLine();
    }

    private static void addLabelRow(Page page, String label, String value, int color) {
        String blank = " ";
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(label == null ? blank : label);
        page.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
        page.addText(value == null ? blank : value);
        page.newLine();
    }

    /**
     * The form posts to "ext:sms" with fields "ext:num", "txt" and a hidden "url"; handleUrlAction
     * hands that to action 43, submitSmsForm.
     */
    private final void showSmsForm(String number, String text, String url) {
        try {
            PageWindow window = getCurrentTab();
            Page page;
            (page = Page.create()).setUrl("ext:sms");
            page.beginBody();
            page.beginBody();
            page.setTitle(Strings.get(76));
            int form = page.beginForm(ByteUtil.toBytes("ext:sms"), 0, 0, null, null);
            page.addText(Strings.get(71));
            page.newLine();
            // Number box of 25 characters, text box of 1024.
            page.addTextBox(form, "ext:num", null, number, null, barFont, 1, 25, -1, 1, 4, false);
            page.addText(Strings.get(72));
            page.newLine();
            page.addTextBox(form, "txt", null, text, null, barFont, 4, 1024, -1, 2, 1, false);
            if (HtmlLexer.isNotEmpty(url)) {
                page.addHiddenField(ByteUtil.toBytes("url"), null, ByteUtil.toBytes(url), form);
            }
            page.addSubmitButton(form, "send", Strings.get(73), barFont);
            page.newLine();
            page.addText(Strings.get(77));
            page.newLine();
            page.addText(Strings.get(145));
            page.closeElement();
            page.finish();
            window.pushPage(page);
            window.setCommands(menuCommand, null);
            repaintAll();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Control names are the keys applyPageParams reads; option values are indices written as text.
     */
    private final void buildSettingsPage(Page page) {
        try {
            page.beginLayout();
            int itemHeight = ByteUtil.fontHeight(page.font);
            itemHeight += 4;
            int itemWidth = page.contentWidth - 6;
            page.beginBody();
            page.beginBody();
            page.setTitle(Strings.get(283));
            int headerColor = Config.palette[3];
            new StringBuffer().append("background-color:#").append(Integer.toHexString(headerColor)).append(";");
            getSession();
            BrowserSession.addSectionTitle(page, Strings.get(361), 1);
            page.beginLink("ext:manager_theme", null);
            page.addText(Strings.get(551));
            page.endLink();
            page.newLine();
            page.addText(Strings.get(403));
            page.newLine();
            byte[] inputModeKey = ByteUtil.toBytes("33");
            page.beginSelect(0, inputModeKey, inputModeKey, itemWidth, itemHeight, false, false, false);
            String[] inputModes = {Strings.get(404), Strings.get(405)};
            for (int i = 0; i < 2; i++) {
                // Select "33" stores the input mode.
                page.addOption(0, ByteUtil.toBytes(inputModes[i]), String.valueOf(i).getBytes(), null, Config.layoutStyle == i);
            }
            page.endSelect(0);
            page.newLine();
            page.addText(Strings.get(260));
            page.newLine();
            byte[] displayModeKey = ByteUtil.toBytes("1");
            page.beginSelect(0, displayModeKey, displayModeKey, itemWidth, itemHeight, false, false, false);
            String[] displayModes = {Strings.get(261), Strings.get(262), Strings.get(263)};
            for (int i = 0; i < 3; i++) {
                page.addOption(0, ByteUtil.toBytes(displayModes[i]), String.valueOf(i).getBytes(), null, Config.zoom == i);
            }
            page.endSelect(0);
            page.newLine();
            page.addText(Strings.get(274));
            page.newLine();
            byte[] cacheKey = ByteUtil.toBytes("2");
            page.beginSelect(0, cacheKey, cacheKey, itemWidth, itemHeight, false, false, false);
            String[] cacheSizes = {Strings.get(293), "8K", "15K", "25K", "50K", "100K", "200K", "Handler Segment"};
            for (int i = 0; i < 8; i++) {
                page.addOption(0, ByteUtil.toBytes(cacheSizes[i]), String.valueOf(i).getBytes(), null, Config.cacheSize == i);
            }
            page.endSelect(0);
            page.newLine();
            page.addText(Strings.get(264));
            page.newLine();
            byte[] zoomKey = ByteUtil.toBytes("3");
            page.beginSelect(0, zoomKey, zoomKey, itemWidth, itemHeight, false, false, false);
            String[] zoomLevels = {Strings.get(265), Strings.get(266), Strings.get(267), Strings.get(268), Strings.get(269)};
            for (int i = 0; i < 5; i++) {
                page.addOption(0, ByteUtil.toBytes(zoomLevels[i]), String.valueOf(i).getBytes(), null, Config.zoomLevel == i);
            }
            page.endSelect(0);
            page.newLine();
            byte[] imagesKey = ByteUtil.toBytes("6");
            page.addCheckbox(0, imagesKey, imagesKey, imagesKey, 18, 18, Config.showImages, false, false, false);
            page.addText(Strings.get(282));
            page.newLine();
            byte[] fullScreenKey = ByteUtil.toBytes("7");
            page.addCheckbox(0, fullScreenKey, fullScreenKey, fullScreenKey, 18, 18, Config.fullScreen == 1, false, false, false);
            page.addText(Strings.get(300));
            page.newLine();
            if (ListHandler.getInstance().isActive()) {
                page.addText(Strings.get(313));
                page.newLine();
                byte[] shortcutKey = ByteUtil.toBytes("10");
                page.beginSelect(0, shortcutKey, shortcutKey, itemWidth, itemHeight, false, false, false);
                String[] shortcutModes = {Strings.get(314), Strings.get(315)};
                // Option values start at 1.
                for (int i = 0; i <= 1; i++) {
                    page.addOption(0, ByteUtil.toBytes(shortcutModes[i]), String.valueOf(i + 1).getBytes(), null, Config.lastMode == i + 1);
                }
                page.endSelect(0);
                page.newLine();
            }
            page.addText(Strings.get(554));
            page.newLine();
            byte[] keyModeKey = ByteUtil.toBytes("34");
            page.beginSelect(0, keyModeKey, keyModeKey, itemWidth, itemHeight, false, false, false);
            String[] keyModes = {Strings.get(556), Strings.get(555)};
            for (int i = 0; i < 2; i++) {
                page.addOption(0, ByteUtil.toBytes(keyModes[i]), String.valueOf(i).getBytes(), null, KeyMapping.getMode() == i);
            }
            page.endSelect(0);
            page.newLine();
            page.closeElement();
            getSession();
            BrowserSession.addSectionTitle(page, Strings.get(362), 1);
            page.addText(Strings.get(289));
            page.newLine();
            byte[] userAgentKey = ByteUtil.toBytes("14");
            page.beginSelect(0, userAgentKey, userAgentKey, itemWidth, itemHeight, false, false, false);
            String[] userAgents = {"", "Mobile", "Desktop", "Handler UA"};
            // User agent options start at index 1, so the values are 1 to 3.
            for (int i = 1; i < userAgents.length; i++) {
                page.addOption(0, ByteUtil.toBytes(userAgents[i]), String.valueOf(i).getBytes(), null, Config.textMode == i);
            }
            page.endSelect(0);
            page.newLine();
            byte[] cookiesKey = ByteUtil.toBytes("15");
            page.addCheckbox(0, cookiesKey, cookiesKey, cookiesKey, 18, 18, Config.acceptCookies != 0, false, false, false);
            page.addText(Strings.get(297));
            page.newLine();
            byte[] nicknameKey = ByteUtil.toBytes("16");
            // An empty nickname shows placeholder 318, which applyPageParams maps back to "".
            page.addTextInput(0, nicknameKey, nicknameKey, ByteUtil.toBytes(HtmlLexer.isEmpty(Config.nickname) ? Strings.get(318) : Config.nickname), null, itemWidth, itemHeight, 64, 1, 1, 0);
            page.addText(Strings.get(319));
            page.newLine();
            page.setStyle("color:#F00;");
            page.addText(Strings.get(320));
            page.newLine();
            page.addText(Strings.get(321));
            page.newLine();
            byte[] signatureKey = ByteUtil.toBytes("17");
            // Signature box three rows high, 1024 characters, placeholder 322.
            page.addTextInput(0, signatureKey, signatureKey, ByteUtil.toBytes(HtmlLexer.isEmpty(Config.signature) ? Strings.get(322) : Config.signature), null, itemWidth, itemHeight * 3, 1024, 2, 1, 0);
            page.addText(Strings.get(323));
            page.newLine();
            page.setStyle("color:#F00;");
            page.addText(Strings.get(324));
            page.newLine();
            if (Device.canUpload()) {
                page.addText(Strings.get(275));
                page.newLine();
                byte[] uploadKey = ByteUtil.toBytes("18");
                page.beginSelect(0, uploadKey, uploadKey, itemWidth, itemHeight, false, false, false);
                String[] uploadLimits = {"10K", "50K", "100K", "300K", "600K", "1M", "2M", "5M", "Handler Block"};
                // Out-of-range values fall back to the second option.
                byte selectedLimit = Config.uploadLimit % uploadLimits.length == Config.uploadLimit ? Config.uploadLimit : (byte) 1;
                for (int i = 0; i < uploadLimits.length; i++) {
                    page.addOption(0, ByteUtil.toBytes(uploadLimits[i]), String.valueOf(i).getBytes(), null, selectedLimit == i);
                }
                page.endSelect(0);
                page.newLine();
            }
            byte[] backgroundKey = ByteUtil.toBytes("20");
            page.addCheckbox(0, backgroundKey, backgroundKey, backgroundKey, 18, 18, Config.backgroundDownload == 1, false, false, false);
            page.addText(Strings.get(296));
            page.newLine();
            page.closeElement();
            getSession();
            BrowserSession.addSectionTitle(page, Strings.get(363), 1);
            byte[] soundKey = ByteUtil.toBytes("21");
            page.addCheckbox(0, soundKey, soundKey, soundKey, 18, 18, Config.isSoundOn(), false, false, false);
            page.addText(Strings.get(278));
            page.newLine();
            byte[] vibrateKey = ByteUtil.toBytes("22");
            page.addCheckbox(0, vibrateKey, vibrateKey, vibrateKey, 18, 18, Config.isVibrateOn(), false, false, false);
            page.addText(Strings.get(279));
            page.newLine();
            byte[] rotateKey = ByteUtil.toBytes("24");
            page.addCheckbox(0, rotateKey, rotateKey, rotateKey, 18, 18, Config.autoRotate, false, false, false);
            page.addText(Strings.get(281));
            page.newLine();
            byte[] statusBarKey = ByteUtil.toBytes("25");
            // Checked when hideStatusBar is false, matching applyPageParams, which hides it on an
            // empty value.
            page.addCheckbox(0, statusBarKey, statusBarKey, statusBarKey, 18, 18, !Config.hideStatusBar, false, false, false);
            page.addText(Strings.get(290));
            page.newLine();
            if (Device.isTouchDevice()) {
                byte[] touchKey = ByteUtil.toBytes("26");
                page.addCheckbox(0, touchKey, touchKey, touchKey, 18, 18, Config.touchMode, false, false, false);
                page.addText(Strings.get(299));
                page.newLine();
            }
            page.closeElement();
            getSession();
            BrowserSession.addSectionTitle(page, Strings.get(301), 1);
            page.beginLink("ext:clear_history", null);
            page.addText(Strings.get(549));
            page.endLink();
            page.newLine();
            page.addText(Strings.get(302));
            page.newLine();
            byte[] historyKey = ByteUtil.toBytes("28");
            page.beginSelect(0, historyKey, historyKey, itemWidth, itemHeight, false, false, false);
            String[] historyModes = {Strings.get(303), Strings.get(304), Strings.get(305)};
            for (int i = 0; i < 3; i++) {
                page.addOption(0, ByteUtil.toBytes(historyModes[i]), String.valueOf(i).getBytes(), null, Config.historyMode == i);
            }
            page.endSelect(0);
            page.newLine();
            byte[] clearHistoryKey = ByteUtil.toBytes("31");
            page.addCheckbox(0, clearHistoryKey, clearHistoryKey, clearHistoryKey, 18, 18, Config.clearHistoryOnStart, false, false, false);
            page.addText(Strings.get(312));
            page.newLine();
            page.closeElement();
            page.closeElement();
            page.finish();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Moves url to the front: an entry already first changes nothing, an older copy is removed,
     * and more than 10 entries drop the last.
     */
    protected static void addToHistory(String url, Vector history) {
        if (HtmlLexer.isEmpty(url)) {
            return;
        }

        int len = history.size();
        int j = 0;
        while (j < len) {
            if (!url.equals((String) history.elementAt(j))) {
                j++;
                continue;
            }
            if (j == 0) {
                return;
            }

            history.removeElementAt(j);
            break;
        }

        history.insertElementAt(url, 0);
        if (history.size() > 10) {
            history.removeElementAt(history.size() - 1);
        }
    }

    /**
     * Records a visit at the end of Bookmarks.visited: "t:", local and command addresses are
     * skipped, older entries with the same address removed, and at maxHistory the oldest, index 0,
     * goes.
     */
    public static void recordPage(Page page, String url) {
        Vector visited = Bookmarks.visited;
        String pageUrl = page != null && page.url != null ? page.url : url;
        if (HtmlLexer.isEmpty(pageUrl) ||
                pageUrl.startsWith("t:") ||
                UrlUtil.isLocalUrl(pageUrl) ||
                pageUrl.startsWith("http://command/command=")) {
            return;
        }
        currentUrl = pageUrl;

        String title = null;
        try {
            title = page.getTitle();
        } catch (Exception e) {
        }

        TreeNode node;
        (node = new TreeNode()).name = HtmlLexer.isEmpty(title) ? pageUrl : title;
        node.label = pageUrl;
        // The kind is the load type from the page's request flags at requestData[9].
        node.kind = page != null ? (byte) ((int[]) page.requestData[9])[0] : 0;

        for (int j = visited.size() - 1; j >= 0; j--) {
            TreeNode item;
            if ((item = (TreeNode) visited.elementAt(j)) != null &&
                    item.label != null && item.label.equals(node.label)) {
                visited.removeElementAt(j);
            }
        }

        if (visited.size() < maxHistory) {
            visited.addElement(node);
            return;
        }
        visited.removeElementAt(0);
        visited.addElement(node);
    }

    /**
     * A successful launch exits when Device says so.
     */
    public final void openUrlIfExternal(String url) {
        if (tryPlatformRequest(url) == 1) {
            // Launched an external app
            if (Device.exitOnExternalLaunch()) {
                exit();
            }
        }
    }

    /**
     * Note 0x90 after a failure, or after a launch on devices that ask to confirm.
     */
    public final void openUrlOrHome(String url) {
        int result;
        if ((result = tryPlatformRequest(url)) == 2 ||
                result == 1 && Device.confirmExternalLaunch()) {
            showScreen(Strings.get(0x90), null);
        }
    }

    /**
     * Sends the parked number and text, then clears both.
     */
    public static void sendPendingSms() {
        ByteUtil.sendSms(ByteUtil.smsNumber, ByteUtil.smsText);
        ByteUtil.smsNumber = null;
        ByteUtil.smsText = null;
    }

    /**
     * Try to open a URL as a platform request.
     * @return 1 if handled externally, 0 if not, 2 if error
     */
    private final int tryPlatformRequest(String url) {
        try {
            String platformUrl = ScreenController.toPlatformUrl(url);
            if (webClient.platformRequest(platformUrl)) {
                return 1;
            }

            return 0;
        } catch (Throwable e) {
            return 2;
        }
    }

    /**
     * A null target means the current screen returns after the note.
     */
    private void showScreen(String text, Displayable displayable) {
        if (displayable == null) {
            displayable = this.display.getCurrent();
        }

        ByteUtil.showScreen(this.display, text, displayable);
    }

    public final void showNote(String text) {
        showScreen(text, null);
    }

    /**
     * Skipped while the status popup is up.
     */
    public final void showNoteIfIdle(String text) {
        if (extraLayerFlag == 0) {
            showScreen(text, null);
        }
    }

    public final void showDone() {
        showScreen(Strings.get(0x5e), null);
    }

    public final void showError() {
        showScreen(Strings.get(0x60), null);
    }

    /**
     * Passes the selected text, or else the current page URL, to the form.
     */
    private void shareBySms() {
        // Selected text is sent while selection is active; otherwise the page address, or a fixed
        // fallback, with a fixed suffix.
        if (SelectionManager.getInstance().isActive()) {
            showSmsForm(null, SelectionManager.getInstance().getSelectedText(), null);
            return;
        }

        String pageUrl = getCurrentTab().getActivePage().url;

        StringBuffer buffer;
        (buffer = new StringBuffer()).append(HtmlLexer.isEmpty(pageUrl) ? "http://wap.browser.example" : pageUrl).append(" ").append("(Pocket Surfer)");
        showSmsForm(null, buffer.toString(), null);
    }

    /**
     * Navigates to the startpage.
     * If active tab is an overlay, it is first reset.
     * If there is an active navigation, it is reset.
     */
    public final void goToStartPage() {
        PageWindow tab;
        if ((tab = getCurrentTab()) != null && tab.isActiveOverlay()) {
            tab.reset();
        }

        if (fontChanged == 1) {
            resetNavigation();
            fontChanged = 0;
        }

        navigateTo("ext:startpage", 0);
    }

    /**
     * Runs freeMemory only when Device.isAllowed(bytes) is true; otherwise reports success.
     */
    public final boolean freeMemoryIfBelow(int bytes) {
        boolean freed = true;
        if (Device.getInstance().isAllowed(bytes)) {
            freed = freeMemory(bytes);
        }

        return freed;
    }

    private boolean freeMemory(int bytes) {
        boolean freed = false;
        long currentTimeMillis = System.currentTimeMillis();
        // Within 8000 ms of a failure nothing is tried.
        if (freeBlocked) {
            if (currentTimeMillis - lastFreeFailTime < 8000) {
                return false;
            }

            freeBlocked = false;
        }

        int attempt = 0;
        while (true) {
            switch (attempt) {
                // Stage 0 purges refresher and request caches and collects garbage.
                case 0:
                    Page page = null;
                    try {
                        page = getActiveTab().getActivePage();
                    } catch (Exception e) {
                    }

                    Refresher.purge(1, page);
                    Refresher.purge(2, null);
                    ContextHelper.clear();

                    Device.collectGarbage();
                    break;

                // Stage 1 sorts tabs by item count and asks them in sorted order to free, stopping
                // at the first that succeeds.
                case 1:
                    int size = tabs.size();
                    int[][] sizes = new int[2][size];
                    for (int j = 0; j < size; j++) {
                        PageWindow tab = (PageWindow) tabs.elementAt(j);
                        sizes[0][j] = j;
                        sizes[1][j] = tab.items.size();
                    }

                    int[] order = ByteUtil.sortRows(sizes)[0];
                    PageWindow tab;
                    for (int j = 0; j < order.length && ((tab = (PageWindow) tabs.elementAt(order[j])) == null || !(freed = tab.dispatchKey(bytes, attempt))); j++) {
                    }
                    break;

                // Stage 2 drops icons and the style cache.
                case 2:
                    clearImageCache();
                    Page.styleCache.clear();
                    Device.collectGarbage();
                    break;

                default:
                    break;
            }
            // Stops when freed, when Device.isAllowed turns false, or after stage 3.
            if (freed || (freed = !Device.getInstance().isAllowed(bytes)) || attempt == 3) {
                break;
            }
            attempt++;
        }

        if (!freed) {
            freeBlocked = true;
            lastFreeFailTime = System.currentTimeMillis();
        }

        return freed;
    }

    public final boolean canLoadTrustedPage() {
        return freeMemoryIfBelow(131072);
    }

    /**
     * Maps keys through KeyMapping unless the input bar or editor takes input, or in T9 mode the
     * key is unhandled, the page has type 1 or a popup is open.
     */
    public final int mapCommandCode(int keyCode) {
        int useMapping;
        if (!ContentHolder.forScreen(this).isBusy() && !TextEditor.getInstance().isActive()) {
            if (!KeyMapping.isT9()) {
                useMapping = 1;
            } else if (!KeyUtil.isHandled(keyCode)) {
                useMapping = 0;
            } else if (getCurrentTab().getActivePage() != null && getCurrentTab().getActivePage().type == 1) {
                useMapping = 0;
            } else if (getCurrentTab().popupMenu != null && getCurrentTab().popupMenu.state == 1) {
                useMapping = 0;
            } else {
                useMapping = 1;
            }
        } else {
            useMapping = 0;
        }

        if (useMapping != 0) {
            return KeyMapping.getMappedCode(keyCode);
        }

        // Unmapped, 112 and 113 swap to -7 and -6 on devices with swapped soft keys, unless the
        // input bar is busy.
        if (!ContentHolder.forScreen(this).isBusy() &&
                Device.swapSoftKeys()) {
            switch (keyCode) {
                case 112:
                    return -7;
                case 113:
                    return -6;
                default:
                    break;
            }
        }

        return keyCode;
    }

    /**
     * Ignored while a popup is open, with fewer than two tabs or a busy input bar; result bit 4
     * marks the key consumed.
     */
    private void handleTabStripKey(int keyCode, int[] result) {
        PageWindow tab;
        if ((tab = getCurrentTab()).popupMenu != null &&
                tab.popupMenu.state == 1) {
            return;
        }

        if (!(tabs.size() >= 2) || ContentHolder.forScreen(this).isBusy()) {
            return;
        }

        switch (panelState) {
            case 0:
                // Hidden: key 1 opens the strip when the tab set bit 2, else bit 1 is set for the
                // tab.
                switch (keyCode) {
                    case -2031:
                    case 1:
                        if (Flags.isSet(result[0], 2)) {
                            result[0] |= 4;
                            result[0] &= -3;
                            setPanelState((byte) 8, false);
                            invalidate(4);
                        } else {
                            result[0] |= 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Open: close, next and previous tab keys act and are consumed; key 6 slides the
                // strip shut; -8 passes; any other key hides it and is consumed.
                switch (keyCode) {
                    case -2035:
                    case -2003:
                    case 8:
                        this.tabs.size();
                        this.closeTab();
                        result[0] |= 4;
                        invalidate(62);
                        break;
                    case -2034:
                    case -2010:
                    case 5:
                        this.selectNextTab();
                        result[0] |= 4;
                        this.dirty |= 62;
                        break;
                    case -2033:
                    case 2:
                        this.selectPreviousTab();
                        result[0] |= 4;
                        invalidate(62);
                        break;
                    case -2032:
                    case 6:
                        result[0] |= 2;
                        setPanelState((byte) 16, false);
                        invalidate(4);
                        break;
                    case -2031:
                    case 1:
                        result[0] |= 4;
                        if (this.dirty != 0) {
                            invalidate(4);
                        }
                        break;
                    case -8:
                        break;
                    default:
                        result[0] |= 4;
                        setPanelState((byte) 0, false);
                        invalidate(4);
                        break;
                }
                break;
            // Shown briefly: any key but the listed ones hides it without consuming the key.
            case 4:
                if (keyCode != -2010 && keyCode != -2036 && keyCode != -2009 &&
                        keyCode != -2011 && keyCode != -2023 &&
                        keyCode != -8) {
                    setPanelState((byte) 0, false);
                    invalidate(4);
                }
                break;
            // Sliding open: key 1 is consumed and offset -100 makes the next paintTabs settle the
            // strip as open.
            case 8:
                if (keyCode != 1 && keyCode != -2031) {
                    break;
                }

                if (this.dirty != 0) {
                    invalidate(4);
                }
                result[0] |= 4;
                this.tabStripOffset = -100;
                break;
            default:
                break;
        }
        this.flush();
    }

    /**
     * An open strip slides shut; a briefly shown one hides.
     */
    public final void closePanel() {
        if (!(tabs.size() >= 2) || ContentHolder.forScreen(this).isBusy()) {
            return;
        }

        if (panelState == 2) {
            setPanelState((byte) 16, true);
            return;
        }
        if (panelState == 4) {
            setPanelState((byte) 0, true);
        }
    }

    /**
     * Ignored below two tabs or while the input bar is busy; in layout modes 1 and 2 nothing
     * slides: 8 goes straight to 2 and 16 to 0.
     */
    public final void setPanelState(byte requested, boolean repaint) {
        if (!(tabs.size() >= 2) || ContentHolder.forScreen(this).isBusy()) {
            return;
        }

        int compact = layoutMode == 2 || layoutMode == 1 ? 1 : 0;
        switch (requested) {
            case 0:
                // Hidden offset is the strip height minus 7, e.g. 25 - 7 = 18.
                tabStripOffset = compact != 0 ? 0 : lowerBounds[1] - lowerBounds[0] - 7;
                panelState = 0;
                break;
            // 2 only follows 8; 8 only starts from 0.
            case 2:
                if (panelState == 8) {
                    tabStripOffset = compact != 0 ? 0 : 1;
                    panelState = 2;
                }
                break;
            case 4:
                tabStripOffset = compact != 0 ? 0 : 1;
                panelState = 4;
                break;
            case 8:
                if (panelState == 0) {
                    panelState = compact != 0 ? (byte) 2 : (byte) 8;
                    tabStripOffset = compact != 0 ? 0 : lowerBounds[1] - lowerBounds[0] - 5;
                }
                break;
            case 16:
                panelState = compact != 0 ? (byte) 0 : (byte) 16;
                break;
            default:
                break;
        }

        if (repaint) {
            repaintAll();
        }
    }

    /**
     * Two tabs each get (width - 4)/2; more get 10(width - 4)/(10n + 3) and the current one the
     * rest: 240 px and 3 tabs give 71, 71 and 94.
     */
    private void paintTabs(Painter painter) {
        int count;
        if ((count = tabs.size()) < 2) {
            return;
        }

        int tabBarTop = BrowserScreen.tabBarTop;
        int size = tabs.size();
        int tabWidth = count == 2 ? (BrowserScreen.screenWidth - 4) / 2 : 10 * (BrowserScreen.screenWidth - 4) / (count * 10 + 3);
        int currentWidth = BrowserScreen.screenWidth - 4 - tabWidth * (count - 1);
        int x = 2;
        int tabY = tabStripOffset + 2;
        int screenWidth = BrowserScreen.screenWidth;
        int height = lowerBounds[1] - lowerBounds[0];
        String title = null;
        painter.setTranslation(0, 0);
        int[] colors;
        int textColorIndex;
        if (panelState != 4) {
            colors = Config.palette;
            textColorIndex = 79;
        } else {
            colors = Config.palette;
            textColorIndex = 93;
        }
        int[] otherColors = Config.palette;
        int[] overlayColors = Config.palette;
        painter.save();
        painter.save();
        painter.graphics.setColor(Config.palette[131]);
        if (layoutMode == 2 || layoutMode == 1) {
            painter.graphics.setClip(0, 0, screenWidth, height);
            painter.graphics.fillRect(0, 0, screenWidth, height);
        }
        painter.graphics.setClip(0, 0, screenWidth, height);
        boolean showText = panelState != 0 && layoutMode != 2 && layoutMode != 1;
        for (int idx = 0; idx < size; idx++) {
            painter.save();
            boolean isCurrent = idx == activeIndex;
            PageWindow tab;
            Page page;
            if ((tab = (PageWindow) tabs.elementAt(idx)) != null && (page = tab.getActivePage()) != null) {
                title = page.getTitle();
            }

            // Narrow tabs show their number from 1; empty titles show string 0xb3.
            String text = tabWidth <= ByteUtil.fontHeight(barFont) + ByteUtil.stringWidth(barFont, "...") + 4 ? String.valueOf(idx + 1) : HtmlLexer.isEmpty(title) ? Strings.get(0xb3) : title;
            int slotWidth = isCurrent ? currentWidth : tabWidth;
            boolean hasOverlay = ((PageWindow) tabs.elementAt(idx)).isActiveOverlay();
            if (isCurrent) {
                // The current tab sits 1 px higher unless the strip is hidden.
                paintTab(painter, x, panelState == 0 ? tabY : tabY - 1, text, currentWidth, tabBarTop, colors, showText, isCurrent, textColorIndex);
            } else if (hasOverlay) {
                paintTab(painter, x, tabY, text, tabWidth, tabBarTop, overlayColors, showText, isCurrent, 119);
            } else {
                paintTab(painter, x, tabY, text, tabWidth, tabBarTop, otherColors, showText, isCurrent, 107);
            }
            x += slotWidth;
            painter.restore();
        }
        painter.graphics.setColor(colors[textColorIndex + 13]);
        painter.graphics.drawLine(0, tabBarTop - 3, BrowserScreen.screenWidth, tabBarTop - 3);

        // Panel animation: slide in/out
        if (panelState == 8) {
            // Each frame moves a third of the strip height, 8 px for 25.
            tabStripOffset -= height / 3;
            if (tabStripOffset <= -2) {
                setPanelState((byte) 2, false);
            }
            invalidate(4);
        }

        if (panelState == 16) {
            tabStripOffset += height / 3;
            if (tabStripOffset >= height - 4) {
                setPanelState((byte) 0, false);
            }
            invalidate(4);
        }

        if (layoutMode == 2 || layoutMode == 1) {
            WebClient.engine.drawTiledBackground(painter, 0, 0, screenWidth, height, false);
        }

        painter.restore();
        painter.restore();
    }

    /**
     * Colours relative to colorBase: +10 frame, 8 gradient entries from base, +8 and +9 lines, +11
     * text.
     */
    private static void paintTab(Painter painter, int x, int y, String text, int width, int height, int[] colors, boolean showText, boolean isCurrent, int colorBase) {
        painter.setColor(colors[colorBase + 10]);
        painter.drawFrame(x, y, width - 1, height - 2, 0, false);
        painter.drawGradient(colors, x + 1, y + 1, width - 3, height - 5, false, colorBase, 8);
        int lineY = y + height - 7;
        if (isCurrent) {
            lineY++;
        }

        painter.graphics.setColor(colors[colorBase + 8]);
        painter.graphics.drawLine(x + 1, lineY - 1, x + 1 + (width - 4), lineY - 1);
        painter.graphics.setColor(colors[colorBase + 9]);
        painter.graphics.drawLine(x + 1, lineY, x + 1 + (width - 4), lineY);
        if (showText) {
            painter.save();
            painter.graphics.setClip(x + 1, 0, width - 3, lowerBounds[1] - lowerBounds[0]);
            painter.graphics.setColor(colors[colorBase + 11]);
            painter.graphics.setFont(ByteUtil.getFont(barFont));
            painter.drawText(text, x + 2, y - 2, width - 4, height - 1, 2, 2, "...", false, 1);
            painter.restore();
        }
    }

    public final void showAlert(String text, boolean warning) {
        ByteUtil.showScreen(display, text, this, warning ? 2 : 1);
    }

    /**
     * Example: 240 px screen, 100 px text: width 105, x 120, one 16 px line gives height 20 and
     * start offset -10.
     */
    public final void showStatus(String text) {
        if (text == null) {
            return;
        }

        if (panelLines != null) {
            panelLines = null;
        }
        panelRect[1] = 0;
        panelRect[2] = ByteUtil.stringWidth(panelFont, text) + 5;
        int maxWidth = screenWidth - 30;
        if (panelRect[2] > maxWidth) {
            panelRect[2] = maxWidth;
        }
        panelLines = ByteUtil.wrapText(text, panelRect[2] - 4, null, panelFont);
        panelRect[0] = screenWidth - panelRect[2] - 15;
        if (panelRect[0] < 15) {
            panelRect[0] = 15;
        }

        panelRect[3] = ByteUtil.fontHeight(panelFont) * panelLines.length + 4;

        panelOffset = -(panelRect[3] / 2);
        // A visible popup is hidden first so the new one starts fresh.
        stopPanelTimer();
        if (extraLayerFlag != 0) {
            extraLayerFlag = 0;
            repaintAll();
        }

        extraLayerFlag = PANEL_OPENING;
        if (panelTimer == null) {
            panelTimer = new Timer();
        }

        repaintAll();
    }

    /**
     * Starts closing only while the timer exists.
     */
    public final void hidePanel() {
        if (panelTimer != null) {
            panelTimer.cancel();
            panelTimer = null;
            extraLayerFlag = PANEL_CLOSING;
            panelOffset = -(panelRect[3] / 2);
            repaintAll();
        }
    }

    /**
     * The state is read once, so the finally moves one step per frame: opening becomes open,
     * closing becomes none, and open schedules the close 4000 ms later.
     */
    private void paintPanel(Painter painter) {
        if (extraLayerFlag == 0) {
            return;
        }

        byte extraLayerFlag = BrowserScreen.extraLayerFlag;

        try {
            int left = panelRect[0];
            int panelOffset = this.panelOffset;

            // The open state draws at offset 0.
            if (extraLayerFlag == PANEL_OPEN) {
                panelOffset = 0;
            }

            painter.save();
            painter.save();
            int[] colors = Config.palette;
            painter.graphics.setClip(panelRect[0], panelRect[1], panelRect[2], panelRect[3] + 5);
            int top = panelOffset;
            painter.drawGradient(colors, left, panelOffset, panelRect[2], panelRect[3], false, 190, 3);
            painter.setColor(colors[194]);
            painter.graphics.drawLine(left + 1, panelOffset + panelRect[3], panelRect[2] + left - 2, panelRect[3] + panelOffset);
            painter.graphics.setColor(colors[195]);
            painter.setFont(this.panelFont);
            int lineHeight = ByteUtil.fontHeight(this.panelFont);
            if (panelLines.length > 1) {
                for (int line = 0; line < panelLines.length; line++) {
                    painter.drawText(new String(panelLines[line]), left + 2, panelOffset, panelRect[2] - 4, lineHeight + 2, 1, 2, false, 1);
                    panelOffset += lineHeight + 2;
                }
            } else {
                painter.drawText(new String(panelLines[0]), left + 2, panelOffset, panelRect[2] - 4, lineHeight + 2, 2, 2, false, 1);
            }

            WebClient.engine.drawTiledBackground(painter, left, top, panelRect[2], panelRect[3] + 1, false);
            painter.restore();
            painter.restore();
        } catch (Exception e) {
            return;
        } finally {
            // Any state but open asks for a full repaint.
            if (extraLayerFlag != PANEL_OPEN) {
                invalidate(62);
            }

            if (extraLayerFlag == PANEL_OPENING) {
                this.panelOffset = 0;
                BrowserScreen.extraLayerFlag = PANEL_OPEN;
            }

            if (extraLayerFlag == PANEL_CLOSING) {
                BrowserScreen.extraLayerFlag = 0;
                stopPanelTimer();
                panelLines = null;
            }

            if (extraLayerFlag == PANEL_OPEN &&
                    panelTimer != null) {
                panelTimer.schedule(new CanvasTask(1, this), 4000L);
            }
        }
    }

    /**
     * Starts the slide out at once, timer or not.
     */
    public final void animatePanelClose() {
        extraLayerFlag = PANEL_CLOSING;
        panelOffset = -(panelRect[3] / 2);
        repaintAll();
    }

    private void stopPanelTimer() {
        if (panelTimer != null) {
            panelTimer.cancel();
            panelTimer = null;
            repaintAll();
        }
    }

    public final BrowserSession getSession() {
        if (session == null) {
            session = new BrowserSession(this);
        }

        return session;
    }

    public final Hashtable getBookmarks() {
        return getSession().store;
    }

    public final static BrowserScreen getInstance() {
        return WebClient.engine;
    }

    /**
     * Night mode with alpha: a 16x16 black tile at alpha 140, built once in slot 19.
     */
    public final Image getBannerImage() {
        if (Config.isNightMode() && Device.supportsAlpha()) {
            if (icons[19] == null) {
                Image image;
                Graphics graphics;
                (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
                graphics.fillRect(0, 0, 16, 16);
                icons[19] = ImageFactory.withAlpha(140, image);
            }

            return icons[19];
        }

        return null;
    }

    public final boolean isBusy() {
        return ContentHolder.forScreen(this).isBusy();
    }

    public final ContentHolder getInputBar() {
        return ContentHolder.forScreen(this);
    }

    public final PageFinder getPageFinder() {
        return pageFinder;
    }

    public final void clearPageFinder() {
        pageFinder = null;
    }

    public final boolean canLoadTrustedPageAgain() {
        return freeMemoryIfBelow(131072);
    }

    /**
     * Allocates ever larger blocks until the heap runs out.
     */
    private void clearHeap() {
        int i = 0;
        boolean allocated;
        do {
            allocated = false;
            // Each round tries 10240 more ints, 40 KB more; the array is dropped at once, so the
            // loop ends at the first failure.
            i += 10 * 1024;
            try {
                int[] buffer = new int[i];
                allocated = true;
            } catch (OutOfMemoryError e) {
            }
        } while (allocated);
        BaseCanvas.showMessage("Heap cleared!");
    }

    /**
     * Action commands are handled by id, the rest by the type of screen; any exception returns to
     * the canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        try {
            // 处理特殊情况的命令匹配
            command = resolveCommand(command, displayable);

            // 尝试处理 Action 类型的命令
            if (processAction(command, displayable)) {
                return;
            }

        } catch (Exception e) {
            resetToCurrent();
        }

        // 处理其余命令
        try {
            processPageAction(command, displayable);
        } catch (Exception e) {
            resetToCurrent();
        }
    }

    /**
     * 解析命令：空标签的命令由 ChoiceList 自带的命令代替
     */
    private Command resolveCommand(Command command, Displayable displayable) {
        // An empty-label SCREEN command is a list's implicit select; non-multiple ChoiceLists swap
        // in their own select command.
        if (command.getLabel().length() == 0 &&
                command.getCommandType() == Command.SCREEN &&
                displayable instanceof ChoiceList) {
            ChoiceList choiceList = (ChoiceList) displayable;
            if (choiceList.listType != List.MULTIPLE) {
                return choiceList.selectCommand;
            }
        }
        return command;
    }

    /**
     * 处理 Action 类型的命令
     */
    private boolean processAction(Command command, Displayable displayable) {
        // Every Action is consumed here, even with an unknown id, so Actions never reach
        // processPageAction.
        if (!(command instanceof Action)) {
            return false;
        }

        Action action = (Action) command;

        switch (action.id) {
            case 600:
                handleClipboardPaste(displayable);
                break;
            case 601:
                handleClipboardDelete(displayable);
                break;
            case 602:
                handleClipboardDeleteAll(displayable);
                break;
            case 603:
                // 603 and 606 return to the screen saved on screenStack.
                display.setCurrent((Displayable) screenStack.pop());
                break;
            case 604:
                handleClipboardEdit(displayable);
                break;
            case 605:
                handleClipboardSave(displayable);
                break;
            case 606:
                display.setCurrent((List) screenStack.pop());
                break;
            case 607:
                addToClipboard(((TextBox) displayable).getString(), this);
                break;
            case 608:
                resetToCurrent();
                break;
            case 700:
                handleInputHistorySelect(displayable);
                break;
            case 800:
                handlePhoneDial(displayable);
                break;
            case 900:
                handleKeywordSelect(displayable);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 处理剪贴板粘贴
     */
    private void handleClipboardPaste(Displayable displayable) {
        // No selection returns to the saved screen.
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex == -1) {
            display.setCurrent((Displayable) screenStack.pop());
            return;
        }

        String text = (String) Bookmarks.entries.elementAt(selectedIndex);
        Displayable previous = (Displayable) screenStack.pop();

        try {
            if (previous instanceof TextBox) {
                // 插入到文本框
                TextBox box = (TextBox) previous;
                // Text longer than the free room shows note 142 and keeps the box on the stack.
                if (text.length() > box.getMaxSize() - box.size()) {
                    String message = Strings.get(142);
                    showScreen(message, null);
                    screenStack.push(box);
                    return;
                }
                insertTextToTextBox(box, text);
            } else if (previous instanceof Form) {
                // 插入到表单的 TextField
                Form form = (Form) previous;
                if (!insertTextToForm(form, text)) {
                    screenStack.push(form);
                    return;
                }
            }
        } catch (Exception e) {
            showError();
            return;
        }
        display.setCurrent(previous);
    }

    /**
     * 处理剪贴板删除
     */
    private void handleClipboardDelete(Displayable displayable) {
        // Entry and list row share the index, so both are removed together.
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex != -1) {
            Bookmarks.entries.removeElementAt(selectedIndex);
            ((List) displayable).delete(selectedIndex);
        }
    }

    /**
     * 处理剪贴板全部删除
     */
    private void handleClipboardDeleteAll(Displayable displayable) {
        // Asks first; the list is saved so that clearClipboardCommand can pop it.
        if (!Bookmarks.entries.isEmpty()) {
            screenStack.push((List) displayable);
            ByteUtil.showAlert(display, Strings.get(158), displayable, 0, 0, clearClipboardCommand);
        }
    }

    /**
     * 处理剪贴板编辑
     */
    private void handleClipboardEdit(Displayable displayable) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex == -1) {
            showNote(Strings.get(80));
            return;
        }

        // The list is saved for handleClipboardSave; the title "[index]" carries the entry index.
        screenStack.push(displayable);
        String text = (String) Bookmarks.entries.elementAt(selectedIndex);
        // Room for 512 more characters, clamped by Device.
        int maxLen = Device.getInstance().clampToLimit(text.length() + 512);

        TextBox editBox = new TextBox(new StringBuffer().append("[").append(selectedIndex).append("]").toString(), text, maxLen, TextField.ANY);
        editBox.addCommand(new Action(Strings.get(82), (short) 605));
        editBox.addCommand(new Action(Strings.get(86), (short) 606, Command.CANCEL, 3));
        editBox.setCommandListener(this);
        display.setCurrent(editBox);
    }

    /**
     * 处理剪贴板保存：标题中的 [n] 是条目下标
     */
    private void handleClipboardSave(Displayable displayable) {
        TextBox editBox = (TextBox) displayable;
        String title = editBox.getTitle();
        String content = editBox.getString();
        // e.g. title "[3]" gives index 3.
        int index = Integer.parseInt(title.substring(1, title.length() - 1));
        List list = (List) screenStack.pop();

        // Empty text deletes the entry; otherwise the row shows at most 100 characters.
        if (HtmlLexer.isEmpty(content)) {
            Bookmarks.entries.removeElementAt(index);
            list.delete(index);
        } else {
            Bookmarks.entries.setElementAt(content, index);
            if (content.length() > 100) {
                content = content.substring(0, 100);
            }
            list.set(index, content, null);
        }
        display.setCurrent(list);
    }

    /**
     * 处理输入历史选择
     */
    private void handleInputHistorySelect(Displayable displayable) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex != -1) {
            // The TextBox saved before the history list gets the choice.
            String text = (String) Bookmarks.favorites.elementAt(selectedIndex);
            TextBox textBox = (TextBox) screenStack.pop();
            textBox.setString(text);
            display.setCurrent(textBox);
        }
    }

    /**
     * 处理电话拨号
     */
    private void handlePhoneDial(Displayable displayable) {
        // Empty numbers show an error; others are dialled through the platform as "tel:" + number.
        final String phoneNumber = ((TextBox) displayable).getString();
        if (phoneNumber == null || phoneNumber.length() == 0) {
            showError();
            return;
        }

        resetToCurrent();
        tryPlatformRequest(new StringBuffer().append("tel:").append(phoneNumber).toString());
    }

    /**
     * 处理关键字选择
     */
    private void handleKeywordSelect(Displayable displayable) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex != -1) {
            try {
                String keyword = (String) Bookmarks.inputs.elementAt(selectedIndex);
                // The search form saved before the list; item 0 is its text field.
                Form form = (Form) screenStack.pop();
                ((TextField) form.get(0)).setString(keyword);
                display.setCurrent(form);
            } catch (Exception e) {
                // Ignore exception
            }
        }
    }

    /**
     * 将文本插入到 TextBox
     */
    private void insertTextToTextBox(TextBox textBox, String text) {
        try {
            // Caret insertion may throw; then the text is appended.
            textBox.insert(text, textBox.getCaretPosition());
        } catch (Exception e) {
            textBox.setString(new StringBuffer().append(textBox.getString()).append(text).toString());
        }
    }

    /**
     * 将文本插入到 Form 的第一个 TextField；文本过长时返回 false
     */
    private boolean insertTextToForm(Form form, String text) {
        // Inserts into the first TextField; a form without one counts as done.
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField) {
                TextField textField = (TextField) item;
                if (text.length() > textField.getMaxSize() - textField.size()) {
                    showNote(Strings.get(142));
                    return false;
                }
                try {
                    textField.insert(text, textField.getCaretPosition());
                } catch (Exception e) {
                    textField.setString(new StringBuffer().append(textField.getString()).append(text).toString());
                }
                return true;
            }
        }
        return true;
    }

    /**
     * 处理其余类型的命令
     */
    private void processPageAction(Command command, Displayable displayable) {
        PageWindow window = getCurrentTab();

        // 对于 TextBox
        if (displayable instanceof TextBox) {
            handleTextBoxCommand(command, (TextBox) displayable, window);
            return;
        }

        // 对于 List
        if (displayable instanceof List) {
            handleListCommand(command, displayable);
            return;
        }

        // 对于 Form
        if (displayable instanceof Form) {
            handleFormCommand(command, (Form) displayable);
            return;
        }

        // 处理通用命令
        handleGenericCommand(command);
    }

    /**
     * 处理 TextBox 类型的命令
     */
    private void handleTextBoxCommand(Command command, TextBox textBox, PageWindow window) {
        String text = textBox.getString();

        // A typed address becomes a link page in a new tab.
        if (command == addLinkCommand) {
            if (text != null && text.trim().length() > 0) {
                Page page = Page.create();
                String[] parts = new String[]{text, null, null, null, null, null, null};
                buildLinkPage(page, UrlUtil.normalizeLink(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6]), (byte) 1);
                addTab((byte) 2, page, (byte) 0);
            }
            resetToCurrent();
            return;
        }

        if (command == insertTextCommand) {
            PageWindow current = getCurrentTab();
            // With an overlay open, the text goes into the overlay page.
            if (current.overlayState == 1) {
                current.overlayPage.insertText(text.toCharArray());
            } else {
                window.getActivePage().insertText(text.toCharArray());
            }
            resetToCurrent();
        } else if (command == inputBarOkCommand) {
            if (isBusy()) {
                ContentHolder.forScreen(this).setText(text);
            } else {
                getInputBar().setText(text, 0);
            }
            resetToCurrent();
        } else if (command == findCommand) {
            // Text that applyInput does not find shows status 184.
            boolean result = false;
            if (HtmlLexer.isNotEmpty(text)) {
                result = getCurrentTab().applyInput(text);
            }
            resetToCurrent();
            if (!result) {
                WebClient.engine.showStatus(Strings.get(184));
            }
        } else if (command == backToPageCommand || command == altBackToPageCommand) {
            resetToCurrent();
        } else if (command == clearTextCommand) {
            textBox.setString(""); // 清空
        } else if (command == pasteCommand || command == altPasteCommand) {
            // The box is saved so that the chosen entry can be inserted.
            screenStack.push(display.getCurrent());
            pickFromClipboard();
        } else if (command == searchHistoryCommand) {
            screenStack.push(display.getCurrent());
            showInputHistory();
        } else if (command == copyTextCommand) {
            addToClipboard(textBox.getString(), (Displayable) null);
        }

        repaintAll();
    }

    /**
     * 处理 List 类型的命令
     */
    private void handleListCommand(Command command, Displayable displayable) {
        // Leaving a list clears the whole screen stack.
        if (command == backToPageCommand || command == altBackToPageCommand) {
            if (screenStack != null) {
                screenStack.removeAllElements();
            }
            resetToCurrent();
        } else if (command == clearDataCommand) {
            ((List) displayable).getSelectedFlags(Bookmarks.selectedFlags);
            // The checked flags fill Bookmarks.selectedFlags, which applyActions reads.
            applyActions(Bookmarks.selectedFlags);
        } else if (command == zoomSelectCommand) {
            openFullImage(((List) displayable).getSelectedIndex());
        } else if (command == copySelectCommand) {
            handleClipboardAction(((List) displayable).getSelectedIndex());
        }

        repaintAll();
    }

    /**
     * 处理 Form 类型的命令
     */
    private void handleFormCommand(Command command, Form form) {
        if (command == closeSearchCommand || command == backToPageCommand || command == altBackToPageCommand) {
            resetToCurrent();
            return;
        }

        TextField urlField = (TextField) form.get(0);
        // Records the text, selects the engine, removes the engine group and opens the search
        // address with %s replaced by the encoded text in a new tab (flags 4 reuse the last tab at
        // the limit, mode 9).
        if (command == searchGoCommand) {
            ChoiceGroup group = (ChoiceGroup) form.get(1);
            String url = urlField.getString();

            addToHistory(url, Bookmarks.inputs);
            getSession().setSearchEngine(group.getSelectedIndex());

            resetToCurrent();
            form.delete(1);

            String searchUrl = getSession().getSearchUrl();
            if (searchUrl != null) {
                openPage(ByteUtil.replace(searchUrl, "%s", UrlUtil.encode(url)), 0, 9,
                        addTab((byte) 0, null, (byte) 4));
            }
        } else if (command == pasteCommand) {
            screenStack.push(form);
            pickFromClipboard();
        } else if (command == clearTextCommand) {
            urlField.setString("");
        } else if (command == copyTextCommand) {
            addToClipboard(urlField.getString(), (Displayable) null);
        } else if (command == searchHistoryCommand) {
            screenStack.push(form);
            showKeywordList();
        }
    }

    /**
     * 处理通用命令
     */
    private void handleGenericCommand(Command command) {
        if (command == backToPageCommand || command == altBackToPageCommand) {
            resetToCurrent();
        } else if (command == clearClipboardCommand) {
            // After confirmation the clipboard empties and the list saved by delete-all is
            // discarded.
            Bookmarks.entries.removeAllElements();
            display.setCurrent(this);
            screenStack.pop();
        } else if (command == backToPreviousCommand || command == prevCommand) {
            display.setCurrent((Displayable) screenStack.pop());
        }
    }

    /**
     * Shows the canvas and bumps the active page's version.
     */
    public final void resetToCurrent() {
        display.setCurrent(this);
        PageWindow window = getCurrentTab();
        if (window != null) {
            Page page = window.getActivePage();
            if (page != null) {
                page.version++;
            }
        }
    }

    /**
     * Runs an action with arg -128 and no data.
     */
    public final void scheduleAction(byte code) {
        dispatchAction(code, (byte) -128, null);
    }

    /**
     * @param code 事件号
     * @param arg  事件参数
     * @param data 事件数据
     */
    public final void dispatchAction(byte code, byte arg, Object data) {
        // These two ids run before the switch; neither has a case below.
        if (code == (byte) 999) {
            clearHeap();
            System.gc();
            Runtime.getRuntime().gc();
        } else if (code == (byte) 111) {
            ScreenController.instance.update();
        }

        switch (code) {
            // Passes arg to the text editor.
            case -128:
                TextEditor.getInstance().handleAction(arg);
                break;
            case -127:
                // The first call shows a confirmation popup; exit runs once showPopupMenu returns
                // false. Actions 16, 46, 52 and 74 follow the same pattern.
                if (!getCurrentTab().showPopupMenu(code, (byte) -1, (Object) null)) {
                    exit();
                }
                break;
            case -126:
                getInputBar().selectItem((int) arg);
                break;
            case -124:
                getCurrentTab().showSelection(getCurrentTab().getCurrentPage(), arg);
                break;
            case -122:
                if (Downloader.instance == null) {
                    return;
                }
                Downloader.instance.handleAction(arg);
                break;
            case -121:
                getCurrentTab().overlayHost.handleEvent(arg);
                break;
            case -120:
                dispatchEvent(arg, data);
                break;
            case -103:
                break;
            case -102:
                break;
            case -101:
                break;
            case -100:
                openSettings();
                break;
            // data is the link fields.
            case -98: {
                String[] params = (String[]) data;
                if (params != null) {
                    handleAction(getCurrentTab(), params, (byte) 1);
                }
                break;
            }
            // The keyboard answer sets key mode 1 for QWERTY and 0 otherwise, reloads the table
            // and saves; with exactly two tabs a status note confirms.
            case -97: {
                String message;
                if ("QWERTY".equals((String) data)) {
                    KeyMapping.setMode(1);
                    message = Strings.get(481);
                } else {
                    KeyMapping.setMode(0);
                    message = Strings.get(471);
                }
                KeyMapping.loadTable();
                Config.save();
                if (tabs.size() == 2) {
                    showStatus(message);
                }
                break;
            }
            case -96: {
                Page page = (Page) data;
                if (page != null) {
                    getCurrentTab().submitChoice(page);
                }
                break;
            }
            case -95:
                getCurrentTab().dispose();
                break;
            case -56:
                // Switches the client to a GameCanvas.
                webClient.canvas = new GameCanvas(webClient, 3);
                this.display.setCurrent(webClient.canvas);
                break;
            case -12:
                UiHelper.showStatus();
                break;
            case 1:
                goToStartPage();
                break;
            case 2: {
                if (Device.isTouchDevice() && Config.directInput && !WebClient.engine.getCurrentTab().isLoading()) {
                    ContentHolder.forScreen(this).open((byte) 1);
                } else {
                    // the address of the page shown (on an error page the one that failed); a local page keeps the last
                    Page shown = getCurrentTab().getActivePage();
                    if (shown != null && !HtmlLexer.isEmpty(shown.getUrl()) && !UrlUtil.isSpecialUrl(shown.getUrl())) {
                        currentUrl = shown.getUrl();
                    }
                    ContentHolder.forScreen(this).open(currentUrl, (byte) 1);
                }
                break;
            }
            case 4:
                openFavorites();
                break;
            case 5:
                shareBySms();
                break;
            case 6:
                openThemeManager();
                break;
            case 7:
                navigateTo("ext:lp:lp_help", 0);
                break;
            case 8:
                navigateTo("ext:lp:lp_history", 0);
                break;
            case 9:
                BrowserSession.showInfo(getCurrentTab().getActivePage());
                break;
            case 11:
                if (!getCurrentTab().activatePage((byte) 1)) {
                    runPendingAction();
                }
                break;
            case 12:
                getCurrentTab().activatePage((byte) -1);
                break;
            case 13:
                showPageInfo();
                break;
            case 14:
                launchCurrentPage();
                break;
            case 15:
                applyStyle(HtmlLexer.parseIntOrHex((String) data, 0), 31);
                getCurrentTab().dispose();
                openThemeManager();
                break;
            case 16:
                if (getCurrentTab().showPopupMenu(code, (byte) -1, data)) {
                    repaintAll();
                } else {
                    deleteTheme(data);
                }
                break;
            case 21:
                showNextTab();
                break;
            case 22:
                showPreviousTab();
                break;
            case 23:
                openNewTab();
                repaintAll();
                break;
            case 24:
                closeTabFromMenu();
                break;
            case 25:
                closeOtherTabs();
                break;
            case 26:
                showTabMenu();
                break;
            case 28:
                LocaleLoader.downloadLink();
                break;
            case 29:
                showClipboard();
                break;
            case 31:
                LocaleLoader.sharePage();
                break;
            case 33:
                handleClipboardAction(0);
                break;
            case 34:
                showClearDataDialog();
                break;
            case 35: {
                ContentHolder holder = getInputBar();
                holder.open((byte) 2);
                pageFinder = new PageFinder(getCurrentTab().getActivePage(), holder);
                break;
            }
            case 36:
                showZoomMenu();
                break;
            case 38:
                showClipboardList(1);
                break;
            case 41:
                openSmsForm(data);
                break;
            case 43:
                submitSmsForm((Object[]) data);
                break;
            case 44:
                showSearchForm();
                break;
            case 45:
                // Remembers the tab, shows the strip and opens the download list.
                this.focusIndex = activeIndex;
                setPanelState((byte) 4, false);
                showDownloads();
                break;
            case 46:
                if (!getCurrentTab().showPopupMenu(code, (byte) -1, (Object) null)) {
                    resetSession(false);
                }
                break;
            case 47:
                openLinkInForegroundTab();
                break;
            case 50:
                handleAction(getCurrentTab(), (String[]) data, (byte) 0);
                break;
            case 52:
                if (!getCurrentTab().showPopupMenu(code, (byte) -1, (Object) null)) {
                    resetSession(true);
                }
                break;
            case 53:
                openFileBrowser();
                break;
            case 54:
                showSearchForm();
                break;
            case 55:
                this.display.setCurrent(null);
                break;
            case 56:
                setTextSize(2);
                break;
            case 57:
                setTextSize(1);
                break;
            case 58:
                setTextSize(0);
                break;
            case 61:
                promptForNumber();
                break;
            case 62:
                runPendingAction();
                break;
            case 63:
                showSearchForm();
                break;
            case 64:
                savePageSnapshot();
                break;
            case 65:
                UiHelper.hideStatus();
                break;
            case 66:
                if (HtmlLexer.isNotEmpty(Config.customUrl)) {
                    navigate(Config.customUrl);
                }
                break;
            case 67:
                selectInput(0);
                break;
            case 68:
                selectInput(1);
                break;
            case 71:
                getCurrentTab().getActivePage().moveFocus(0, 1);
                repaintAll();
                break;
            case 74:
                if (!getCurrentTab().showPopupMenu(code, (byte) -1, data)) {
                    Downloader.instance.add((Unit) data);
                }
                break;
            case 75:
                setBrightness(0);
                break;
            case 76:
                setBrightness(1);
                break;
            case 77:
                setBrightness(2);
                break;
            case 78:
                setBrightness(3);
                break;
            case 79:
                setBrightness(4);
                break;
            case 81:
                openThemeManager();
                break;
            case 82:
                openListItem();
                break;
            case 83:
                showListItem();
                break;
            case 84:
                hideListItem();
                break;
            case 85:
                disableListItem();
                break;
            case 86:
                deleteListItem();
                break;
            case 87:
                enableListItem();
                break;
            case 88:
                openFavorites();
                break;
            case 89:
                toggleSelection();
                break;
            case 91:
                handleClipboardAction(1);
                break;
            case 94:
                handleClipboardAction(4);
                break;
            case 95:
                if (HtmlLexer.isNotEmpty(BrowserSession.lastUrl)) {
                    navigate(BrowserSession.lastUrl);
                }
                break;
            case 97:
                navigateTo("ext:lp:lp_help", 0);
                break;
            case 98:
                // arg is the tab index.
                setCurrentTab(arg);
                break;
            case 99:
                showToolsMenu();
                break;
            case 100:
                // data is the settings page or null.
                applyPageParams(data);
                break;
            case 102:
                getCurrentTab().activateAt(-1, -1);
                break;
            case 103:
                enqueueDownloads((Page) data);
                break;
            case 104:
                clearCache();
                break;
            case 105:
                startDownload((Page) data);
                break;
            case 106:
                openSettings();
                break;
            case 108:
                exportPage((Page) data);
                break;
            case 120:
                showShortcutMenu(getCurrentTab());
                break;
            case 121:
                restoreState(data);
                break;
            case 122:
                getCurrentTab().getActivePage().layout();
                repaintAll();
                break;
            case 123:
                if (getCurrentTab().canNavigate()) {
                    cycleStyle();
                }
                break;
            case 124:
                if (getCurrentTab().canNavigate()) {
                    toggleNightMode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a note by paused state, then starts selection.
     */
    private void toggleSelection() {
        showScreen(Strings.get(SelectionManager.getInstance().isPaused() ? 167 : 168), null);
        SelectionManager.getInstance().start();
    }

    /**
     * The ListHandler actions act only when the active page is a list entry.
     */
    private void enableListItem() {
        PageWindow window = getCurrentTab();
        int menuIndex = ListHandler.indexOf(window.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().setState(menuIndex, 1);
        }
    }

    private void deleteListItem() {
        PageWindow window = getCurrentTab();
        int menuIndex = ListHandler.indexOf(window.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().delete(menuIndex);
        }
    }

    private void disableListItem() {
        PageWindow window = getCurrentTab();
        int menuIndex = ListHandler.indexOf(window.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().setState(menuIndex, 0);
        }
    }

    private void hideListItem() {
        PageWindow window = getCurrentTab();
        int menuIndex = ListHandler.indexOf(window.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().hide(menuIndex);
        }
    }

    private void showListItem() {
        PageWindow window = getCurrentTab();
        int menuIndex = ListHandler.indexOf(window.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().show(menuIndex);
        }
    }

    /**
     * data is [pageState, target, optional cache data]; cache data is applied to pageState[13],
     * which is then cleared; an empty address loads nothing.
     */
    private void restoreState(Object data) {
        Object[] requestData = (Object[]) data;
        if (requestData != null) {
            Object[] pageParams = (Object[]) requestData[0];
            if (requestData.length > 2 && requestData[2] != null) {
                BrowserController.applyCache((Object[]) pageParams[13], (String) requestData[2]);
                pageParams[13] = null;
            }
            if (HtmlLexer.isNotEmpty((String) pageParams[0])) {
                startRequest(pageParams, (Object[]) requestData[1]);
            }
        }
    }
    /**
     * True when url points into the shown page: same address with an empty anchor, a named anchor
     * found (page scrolled 2 px above it), or no address part; "ext:lp:" addresses always count.
     */
    public final boolean isLocalPage(String url, PageWindow window) {
        if (url == null || window == null) {
            return false;
        }
        int index;
        if ((index = url.lastIndexOf('#')) == -1) {
            return false;
        }
        String anchor = url.substring(index + 1, url.length()), base = url.substring(0, index), pageBase, normalized;
        Page page;
        // The shown page's address without its own fragment, normalized.
        if ((page = window.getCurrentPage()).url != null && (index = page.url.lastIndexOf('#')) != -1) {
        	pageBase = page.url.substring(0, index);
        } else {
        	pageBase = page.url;
        }
        if (HtmlLexer.isEmpty(pageBase)) {
            return false;
        }
        normalized = new UrlUtil(pageBase, false).normalize();
        boolean isLocal = false;
        if (anchor == null || anchor.length() == 0) {
            isLocal = base.equals(normalized);
        } else {
            if (base.length() == 0 || base.equals(normalized)) {
                boolean found = false;
                LayoutBox boxes[] = new LayoutBox[1];
                boxes[0] = page.root;
                int offsets[] = new int[1];
                offsets[0] = -1;
                // 在页面中查找与锚点同名的元素，找到第一个即停止
                do {
                    // boxes and offsets hold the search position, so each call continues after the
                    // last element; null ends the search.
                    byte element[] = page.form.findFrom(page.root, 134217728L, null, boxes, offsets, 1);
                    if (element != null && anchor.equals(LayoutBox.getAttrText(element, Page.NAMED_ANCHOR_ATTRS, 0))) {
                        byte target[] = element;
                        // Non-compact pages look for the next element after the anchor to scroll
                        // to.
                        if (!page.isCompact()) {
                            target = page.form.findFrom(page.root, -1970317581143301L, null, boxes, offsets, 1);
                        }
                        if (target != null) {
                            if (target != null) {
                                int position[] = page.getElementPosition(boxes[0], offsets[0]);
                                page.scrollTo(position[0], position[1]-2);
                            }
                            found = true;
                            repaintAll();
                        }
                    } else if (element != null) {
                        continue;
                    }
                    isLocal = found || base.length() == 0;
                    break;
                } while (true);
            }
            if (base.startsWith("ext:lp:")) {
                isLocal = true;
            }
        }
        return isLocal;
    }
    /**
     * Matches a pageList panel by its name after "ext:lp:", removes its page from Skills and
     * returns a new start page selecting that panel; no match gives null.
     */
    public final Page openLocalPage(String name) {
		Page page = null;
        if (HtmlLexer.isEmpty(name)) {
            return null;
        }
        int count = pageList == null ? 0 : pageList.size();
        for (int index = 0; index < count; index++) {
            Object[] entry = (Object[]) pageList.elementAt(index);
            String entryUrl = (String)entry[0];
            if (!entryUrl.startsWith("ext:lp:") || !name.equals(entryUrl.substring("ext:lp:".length(), entryUrl.length()))) {
                continue;
            }
            Skills.remove((Page)entry[2]);
            page = createStartPage();
            getActiveTab().setSelection(page, index);
            break;
        }
        return page;
    }

    public final void showNoHelp() {
		showScreen(Strings.get(547), null);
    }
    /**
     * Strips "ext:lp:", loads a stored resource into a local page; failing that, help comes from
     * LocaleLoader data and history from the session, other names giving an empty page.
     */
    public final Page buildPage(String name) {
        DataSource source = null;
        Page page = null;
        try {
            if (name.startsWith("ext:lp:")) {
                name = name.substring("ext:lp:".length());
            }
            source = BrowserSession.openResource();
            Vector sources = PageLoader.find(getSession().store, name, source, this);
            source = null;
            if (sources != null && sources.size() > 0) {
                source = (DataSource)sources.elementAt(0);
            }
            if (source != null) {
                Page localPage;
                (localPage = Page.createSized(2, 4)).setUrl(new StringBuffer().append("ext:lp:").append(name).toString());
                localPage.flags |= 4;
                localPage.setOption(9);
                localPage.setOption(14);
                localPage.setBounds(navIndent, screenWidth, pageHeight-navIndent);
                localPage.setSize(cellWidth, pageHeight-localPage.top);
                session.load(localPage, source);
                page = localPage;
            }
        }
        catch (Exception exception) {
        }
        finally {
            ByteUtil.closeQuietly(source);
        }
        if (page == null) {
            (page = Page.create()).setOption(9);
            if ((new StringBuffer()).append("ext:lp:").append(name).toString().equals("ext:lp:lp_help")) {
                page.setUrl("ext:lp:lp_help");
                byte[] helpData = LocaleLoader.readHelpPage();
                try {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(helpData);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    BufferedInput input = new BufferedInput(byteStream);
                    PageLoader loader;
                    (loader = new PageLoader(this, getActiveTab(), page, dataStream, input)).readHeader();
                    loader.readBody();
                    loader.complete();
                }
                catch (Exception ex) {}
            } else if ((new StringBuffer()).append("ext:lp:").append(name).toString().equals("ext:lp:lp_history")) {
                page.setUrl("ext:lp:lp_history");
                try {
                    page.beginLayout();
                    page.setTitle(Strings.get(57));
                    page.setOption(13);
                    getSession();
                    BrowserSession.fillHistory(page);
                }
                catch (Exception ex) {}
            }
        }
        return page;
	}
    /**
     * Values "ext:num", "txt" and "url" from the form; number and text wait in ByteUtil for
     * WorkerThread task 10, then url loads or action 12 goes back.
     */
    private final void submitSmsForm(Object[] pageState) {
        String[] names = (String[])pageState[5];
        String[] values = (String[])pageState[6];
        try {
            String number = BrowserController.findValue(names, values, "ext:num");
            String text = BrowserController.findValue(names, values, "txt");
            String url = BrowserController.findValue(names, values, "url");
            ByteUtil.smsNumber = number;
            ByteUtil.smsText = text;
            new WorkerThread(10, this).start();
            if (HtmlLexer.isNotEmpty(url)) {
                navigateTo(url, 0);
            } else {
                scheduleAction((byte) 12);
            }
        }
        catch (Exception e) {}
    }
    /**
     * Wraps: with 4 styles, style 3 goes to 0.
     */
    private final void cycleStyle() {
        applyStyle((Config.style + 1) % Config.styleCount(), 31);
    }
    /**
     * Mode 0 requests "t:cp:" at once; otherwise "t:acp:" once per run after Config.noticeInterval
     * has passed, never when it is 0.
     */
    public final boolean refreshNotice(int mode)
    {
        boolean noticeShown = false;
        if(mode == 0){
            /* 立即显示 */
    		openPage("t:cp:", 0, 12, getCurrentTab());
            noticeShown = true;
        }else{
            /* 间隔显示 */
            if(!promoPending && 
            		System.currentTimeMillis() - Bookmarks.lastNoticeTime > Config.noticeInterval && 
            		Config.noticeInterval != 0L){
                Bookmarks.lastNoticeTime = System.currentTimeMillis();
                promoPending = true;
                noticeShown = true;
        		openPage("t:acp:", 0, 12, getCurrentTab());
            }
        }
        return noticeShown;
    }
    private void clearImageCache()
    {
        for(int i = 0; i < icons.length; i++)
        {
            icons[i] = null;
        }
        bannerY = 0;
        bannerX = 0;
        bannerSize[0] = 0;
        bannerSize[1] = 0;
    }

    /**
     * true (action 52) clears lists 0 and 3, sets flag 5 and resets all settings; false (46)
     * resets display only; a changed style is reapplied, then settings reopen.
     */
    private final void resetSession(boolean restoreAll)
    {
        byte oldStyle = Config.style;
        if(restoreAll)
        {
        	Bookmarks.clearList((byte) 0);
        	Bookmarks.clearList((byte) 3);
        	Bookmarks.setFlag((byte) 5, true);
          	
        	Bookmarks.saveAll();
            Config.resetAll();
            clearImageCache();
        } else
        {
            clearImageCache();
            Config.resetDisplay();
        }
        if(oldStyle != Config.style)
			applyStyle(Config.style, 4);

        resetState();
        showDone();
        LocaleLoader.applyUploadLimit();
        Config.save();
        PageWindow.initMenu();
        getCurrentTab().dispose();
        openSettings();
    }
	/**
	 * Settings window with the reset items 46 and 52.
	 */
	public final void openSettings() {
        Buffer menu;
        PageWindow window = new PageWindow(this, (byte)1);
        (menu = new Buffer(2, 2, this)).addItem(Strings.get(359), (byte) 46, null);
        menu.addItem(Strings.get(360), (byte) 52, null);
        window.setMenu(menu);
        Page page;
        (page = Page.create()).setType(2);
        window.pushPage(page);
        handleWindow(window);
        buildSettingsPage(page);
        repaintAll();
    }

	private final void openFavorites() {
		Page page;
		if ((page = openLocalPage("lp_favor")) != null) {
			getActiveTab().pushPage(page);
			getActiveTab().refreshCommands();
			repaintAll();
		}
	}
	/**
	 * 0, 1 or 2 from menu ids 58, 57 and 56.
	 */
	private final void setTextSize(int mode) {
		Config.textSize = (byte) mode;
		Config.save();
		resetState();
		repaintAll();
	}

	/**
	 * Out-of-range indices mean 0; the same level returns early; a new level drops the cached
	 * tiles so the next draw uses the new alpha.
	 */
	private void setBrightness(int index) {
		byte level;

		if (index < levelValues.length && index >= 0) {
			level = (byte) index;
		} else {
			level = 0;
		}
		if (Config.zoomStep == level) {
			return;
		}
		Config.zoomStep = level;
		Config.save();
		if (Device.supportsAlpha()) {
			icons[20] = null;
			icons[16] = null;
		}
		repaintAll();
	}

	/**
	 * Level 0 draws nothing. Example: level 2 tiles 16x16 black squares at alpha 102, 15 columns
	 * for 240 px; the tile is reused until setBrightness drops it.
	 */
	public final void drawTiledBackground(Painter painter, int x, int y, int width, int height, boolean clip)
	{
		if (Config.zoomStep <= 0) return;
		if (!Device.supportsAlpha() || !Device.supportsAlpha()) return;
		int alpha = levelValues[Config.zoomStep];
		if (Device.supportsAlpha() && Device.supportsAlpha()) {
			// 用着色后的 16x16 小图平铺出遮罩
			if (icons[20] == null) {
				try {
					Image img = Image.createImage(16, 16);
					Graphics g = img.getGraphics();
					g.setColor(0);
					g.fillRect(0, 0, 16, 16);
					icons[20] = ImageFactory.withAlpha(alpha, img);
				} catch (Exception e) {
				}
			}
			painter.save();
			// clip true intersects with the current clip; false replaces it.
			if (clip) {
				painter.clipRect(x, y, width, height);
			} else {
				painter.graphics.setClip(x, y, width, height);
			}
			int iconWidth = icons[20].getWidth();
			int iconHeight = icons[20].getHeight();
			for (int itemX = x; itemX < x + width; itemX += iconWidth) {
				for (int itemY = y; itemY < y + height; itemY += iconHeight) {
					if (clip) {
						painter.drawImage(icons[20], itemX, itemY, Graphics.TOP | Graphics.LEFT);
					} else {
						painter.graphics.drawImage(icons[20], itemX, itemY, Graphics.TOP | Graphics.LEFT);
					}
				}

			}

			painter.restore();
		}
	}
    /**
     * Flag bits: 1 saves the style as current, 2 drops images, 4 purges and rebuilds menus, 8
     * repaints, 16 applies colours; 31 does all. Returns the style's index, negative when unknown.
     */
    public final int applyStyle(int style, int flags)
    {
        int index;
        if((index = Config.findStyle(style)) >= 0)
        {
            if((flags & 1) == 1 && Config.style != index)
            {
                Config.style = (byte)index;
                Config.save();
            }
            // The link colour is refreshed in every case.
            Page.linkStyle = (new StringBuffer()).append("color:#").append(Integer.toHexString(Config.palette[142])).append(";").toString();
            if(Flags.isSet(flags, 2))
            {
                clearImageCache();
            }
            if(Flags.isSet(flags, 4))
            {
                Refresher.purge(2, null);
                PageWindow.initMenu();
            }
            if(Flags.isSet(flags, 8))
            {
                repaintAll();
            }
            if(Flags.isSet(flags, 16))
            {
                Config.applyColors();
            }
        }
        return index;
    }
    public final int applyStyleAll(int style) {
	    return applyStyle(style, 31);
    }
	/**
	 * Only in T9 mode without a dialog; centred by a sample label's width, 5 px above the bottom
	 * bar.
	 */
	private final void showShortcutMenu(PageWindow window) {
		if(!KeyMapping.isT9()||window.hasDialog())
			return;
		if (shortcutMenu == null)
			createShortcutMenu();
		int x = (cellWidth - ByteUtil.stringWidth(
				barFont, "1.国国国国国国国")) / 2;
		window.showMenuFor(null, x, areaBounds[0]-5,
				shortcutMenu);
		repaintAll();
	}
    private void createShortcutMenu()
    {
        if(shortcutMenu != null)
        {
            shortcutMenu = null;
        }
        shortcutMenu = new Buffer(12, -125, this);
        KeyMapping.fillLabelMenu(shortcutMenu);
    }
    /**
     * Case-insensitive substring test anywhere, so "x.JAR?y" matches; empty addresses never do.
     */
    public static boolean isJavaAppFile(String url)
    {
        String fileTypes[] = {
            ".jar", ".jad"
        };
        for(int i = 0; !HtmlLexer.isEmpty(url) && i < fileTypes.length; i++)
        {
            if(url.toLowerCase().indexOf(fileTypes[i]) != -1)
            {
                return true;
            }
        }

        return false;
    }
    public static boolean isDescriptorType(String mimeType)
    {
        // Exact descriptor or archive MIME types, case-insensitive.
        if(HtmlLexer.isNotEmpty(mimeType) && (mimeType.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || mimeType.toLowerCase().equals("application/java-archive")))
        {
            return true;
        } else
        {
            return false;
        }
    }
    /**
     * On restricting devices Java file names lose their dots: "app.jar" gives "app_jar".
     */
    public static String toSafeName(String s)
    {
        if(Device.restrictsJavaFiles() && isJavaAppFile(s))
        {
            try
            {
            	s = s.replace('.', '_');
            }
            catch (Exception exception) { }
            return s;
        } else
        {
            return s;
        }
    }
    public final void pickUploadFile() {
        showFileBrowser(2, 0);
    }
    /**
    	 * 构建下载页面
    	 */
    private void buildDownloadPage(PageWindow window, byte[] title, byte[] fileName, String action, boolean extraNote) {
    	PageWindow popup = new PageWindow(this);
    	Page page;
    	(page = Page.create()).temporary = true;
    	page.setType(7);
    	popup.pushPage(page);
    	try {
    		window.setChild(popup);
    	} catch (Exception exception) { } 
    	try {
    		page.url = action;
    		page.beginLayout();
    		page.beginBody();
    		page.setTitle(title);
    		page.addText(Strings.get(627));
    		// The "dwfn" name field stands before the form; the "dwurl" folder field and the
    		// submit sit inside it, and its action address picks the handler in handleUrlAction.
    		byte nameKey[] = ByteUtil.toBytes("dwfn");
    		int fieldHeight = ByteUtil.fontHeight(BrowserScreen.barFont) + 4;
    		page.addTextField(0, nameKey, null, fileName, cellWidth, fieldHeight, 1024, 1, 0, false, false, false, false);
    		page.addText(Strings.get(629));
    		int form = page.beginForm(ByteUtil.toBytes(action), 1, 0, null, null);
    		byte dirKey[] = ByteUtil.toBytes("dwurl");
    		String dir;
    		// Saved pages default to their own folder.
    		if (action.equals("ext:pagesave")) {
    			dir = Downloader.savedPageDir;
    		} else {
    			dir = Downloader.downloadDir;
    		}
    		byte dirValue[] = ByteUtil.toBytes(dir == "/" ? Strings.get(630) : dir);
    		page.addInputField(form, dirKey, dirKey, dirValue, dirValue, null, -1, cellWidth, fieldHeight, 2, 0);
    		page.addSubmitButton(form, "down", new String(title, "UTF-8"), BrowserScreen.barFont);
    		String noteStyle = "color:#f00;";
    		page.setStyle(noteStyle);
    		page.newLine();
    		page.newLine();
    		page.addText(HtmlLexer.concat("  ", Strings.get(651)));
    		page.newLine();
    		if (extraNote) {
    			page.setStyle(noteStyle);
    			page.addText(HtmlLexer.concat(Strings.get(638), Strings.get(639)));
    			page.newLine();
    		}
    		page.setStyle(noteStyle);
    		page.addText(Strings.get(655));
    		page.newLine();
    		page.setStyle(noteStyle);
    		page.addText(Strings.get(652));
    		page.newLine();
    		page.setStyle(noteStyle);
    		page.addText(Strings.get(653));
    		page.newLine();
    		page.setStyle(noteStyle);
    		page.addText(Strings.get(654));
    		page.newLine();
    		page.closeElement();
    		page.finish();
    	}//try
    	catch (Exception e){ } 
    	popup.setCommands(null, closeDownloadCommand);
    	repaintAll();
    }

    /**
     * Saved pages open the file browser on storage 1, downloads on 0.
     */
    public final void onPageSaved(Page page) {
		if (page.url.equals("ext:pagesave"))
		{
			showFileBrowser(1, 1);
		} else
		{
			showFileBrowser(1, 0);
		}
	}

	/**
	 * Only from the download save form; success closes it and switches to view 2; an "exist" error
	 * shows note 634.
	 */
	private final void enqueueDownloads(Page page) {
		if (getCurrentTab().getCurrentPage().url == "ext:dwsave")
			try {
				if (saveFiles(getActiveTab().data, page))
				{
					closeSession();
					switchDownloadTab(2);
					Downloader.instance.update();
				}
			} catch (Exception exception)
			{
				if (exception.toString().trim().equals("java.lang.Exception: exist"))
					showScreen(Strings.get(634), null);
				else
					showSaveError();
			}
	}
	public final void showSaveError() {
		getCurrentTab().showPageMenu(new String[] {
				Strings.get(632), Strings.get(633)
		}, 1, Strings.get(635));
		repaintAll();
	}
    /**
     * Switches to view 1; one file gets its typed name; a batch queues each checked "file<i>"; the
     * first error is reported, and none checked gives note 493.
     */
    private boolean saveFiles(Object files, Page page) throws Exception
    {
        switchDownloadTab(1);
        if(Downloader.instance != null)
        {
            if(files instanceof String[])
                if(page != null)
                {
                    String names[][];
                    files = setFileName(BrowserController.findValue((names = page.form.collectAllNames())[0], names[1], "dwfn"), files);
                }
            if(files instanceof String[])
            {
                Downloader.enqueue((String[])files, Downloader.downloadDir);
                return true;
            }
            if(files instanceof String[][] && page != null)
            {
                String names[][] = page.form.collectAllNames();
                boolean queued = false;
                Exception firstError = null;
                for(int i = 0; i < ((String[][])files).length; i++)
                {
                    try
                    {
                        if(!BrowserController.findValue(names[0], names[1], HtmlLexer.concat("file", (new StringBuffer()).append("").append(i).toString())).equals(""))
                        {
                            Downloader.enqueue(((String[][])files)[i], Downloader.downloadDir);
                            queued = true;
                        }
                    }
                    catch(Exception e)
                    {
                    if(firstError == null)
                        firstError = e;
                    }
                }
                if(firstError != null)
                {
                    if(firstError.toString().trim().equals("java.lang.Exception: exist"))
                        showScreen(Strings.get(492), null);
                    else
                        showSaveError();
                } else
                if(!queued)
                    showScreen(Strings.get(493), null);
                return queued;
            }
            return false;
        } else
        {
            return false;
        }
    }
    /**
     * Slot 3 receives a non-empty name when the array has at least 3 entries; failures are
     * ignored.
     */
    private static Object setFileName(String fileName, Object data)
    {
    	String fields[];
        if(fileName == null || fileName.length() <= 0 || (fields = (String[])data).length < 3)
        	return data;
        try {
        	if (fields[3] != fileName)
                fields[3] = fileName;
        } catch (Exception e) {}
        return data;
    }
	/**
	 * Closes the popup and drops the tab's pending data.
	 */
	public final void closeSession() {
		getCurrentTab().dispose();
		repaintAll();
		if (getActiveTab() != null) {
			getActiveTab().extra = null;
			getActiveTab().data = null;
		}
		Device.collectGarbage();
	}
	/**
	 * Saves the tab's data under the typed name.
	 */
	public final void openDownload(Page page) {
		String names[][];
		String fileName = BrowserController.findValue((names = page.form.collectAllNames())[0], names[1], "dwfn");
		Downloader downloader = new Downloader(this);
		downloader.saveFile(Downloader.downloadDir, fileName, (byte[]) getActiveTab().data);
	}

    /**
     * Address box of up to 512 characters, clamped by Device.
     */
    private final void showInputBox()
    {
        int maxSize = 512;
        maxSize = Device.getInstance().clampToLimit(maxSize);
        TextBox textbox = new TextBox(Strings.get(685), "", maxSize, TextField.URL);
        textbox.addCommand(addLinkCommand);
        textbox.addCommand(backToPageCommand);
        textbox.addCommand(clearTextCommand);
        textbox.addCommand(pasteCommand);
        textbox.addCommand(copyTextCommand);
        textbox.setCommandListener(this);
        display.setCurrent(textbox);
    }
    public final void openLink(PageWindow window, String fields[])
    {
        openLinkInternal(window, fields, (byte)0);
    }
    /**
     * Pads the fields to 7 for normalizeLink.
     */
    private void openLinkInternal(PageWindow window, String fields[], byte mode)
    {
        try
        {
            PageWindow target = window == null ? getCurrentTab() : window;
            String padded[] = new String[7];
            System.arraycopy(fields, 0, padded, 0, fields.length);
            String link[] = UrlUtil.normalizeLink(padded[0], padded[1], padded[2], padded[3], padded[4], padded[5], padded[6]);
            // The local link page is used unless all hold: mode 0, a Java file or descriptor,
            // network mode 1, a second server address, downloads enabled and fewer than 2 active
            // requests.
            if(mode != 0 || !isJavaAppFile(fields[0]) && !isDescriptorType(fields[5]) || BrowserSession.networkMode != 1 || !HtmlLexer.isNotEmpty(BrowserSession.serverUrls[1]) || !Config.wapDownloadEnabled || ContextHelper.activeCount >= 2) {
                Page page = Page.create();
                buildLinkPage(page, link, (byte)0);
                target.pushPage(page);
            } else {
                // 通过服务器请求下载页，本地下载选项打包在 client_data 中
                if(link != null)
                {
            		// Label and address pairs are written as UTF strings, Base64 encoded and
            		// escaped, and travel as client_data.
            		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    if(isJavaAppFile(link[0]) || isDescriptorType(link[5]))
                    {
                        out.writeUTF(Strings.get(123));
                    } else
                    {
                        out.writeUTF(Strings.get(124));
                    }
            		out.writeUTF(HtmlLexer.concat("ext:dwbywap:", "||", link[0]));
                    if(Device.supportsDownloadList())
                    {
                        out.writeUTF(Strings.get(125));
                        out.writeUTF(joinFields("ext:add_dl/", link));
                    }
                    out.writeUTF(Strings.get(126));
                    out.writeUTF("ext:back");
                    char encoded[] = Base64.encode(bytes.toByteArray());
					String clientData = HtmlLexer.escape(new String(encoded));
                    String extension;
                    String name;
                    // The extension follows the first dot of the name: "a.b.jar" gives "b.jar".
                    if(HtmlLexer.isNotEmpty(name = FileConn.fileName(HtmlLexer.escape(link[3]))) && name.indexOf('.') != -1)
                    {
                        extension = name.substring(name.indexOf('.') + 1);
                    } else
                    {
                        extension = "";
                    }
                    if(extension == null)
                    {
                        extension = "";
                    }
                    // keys and values pair by index.
                    String keys[] = (new String[] {
                        "ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id", "request_type", "language", 
                        "resource_type", "resource_name", "resource_url", "extra_info"
                    });
                    String values[] = (new String[] {
                        platformName, buildNumber, clientVersion, clientData, "uc-java", "0", "0", String.valueOf(languageCode), extension, link[3], link[0], (new StringBuffer()).append("size:").append(link[6]).toString()
                    });
                    String wapLink = HtmlLexer.concat("t:wsr", "|", BrowserSession.serverUrls[1]);
                	startRequest(BrowserController.makeItemArray(wapLink, 1, 0, "UTF-8", null, 1, 0, keys, values, null, null, null),
                            BrowserController.makeItemAt(window, 3, BrowserController.deckFor(3)));
                }
            }
            repaintAll();
            return;
        }
        catch(Exception e)
        {
        }
        return;
    }
    /**
     * options are 5 for ordinary files and 3 for Java files, with 0x20 or 8 added when the
     * download list is offered.
     */
    private void buildLinkPage(Page page, String link[], byte mode)
    {
		try
        {
            String name = link[3];
			page.beginLayout();
			page.beginBody();
			page.setTitle(Strings.get(108));
			page.addText(" ");
			page.setStyle("font-weight:bold;");
			page.addText(HtmlLexer.concat(Strings.get(122), ": "));
			page.addText(name);
			page.newLine();
			String label;
			short options;
			if(!isJavaAppFile(link[0]) && !isDescriptorType(link[5]))
			{
				label = Strings.get(124);
				options = 5;
			} else
			{
				label = Strings.get(123);
				options = 3;
			}
			page.addText("  ");
			if(!isJavaAppFile(link[0]) && !isDescriptorType(link[5]) || !Device.supportsJavaInstall())
			{
				page.beginLink(HtmlLexer.concat("ext:dwbywap:", "||", link[0]), null);
				page.setStyle(Page.linkStyle);
				page.addText(label);
				page.endLink();
			} else
			{
				page.beginLink(HtmlLexer.concat("ext:dwbywap:", "||", link[0]), null);
				page.setStyle(Page.linkStyle);
				page.addText(HtmlLexer.concat(label, Strings.get(135)));
				page.endLink();
			}
			page.newLine();
			if(Device.supportsDownloadList())
			{
				String addLabel = Strings.get(125);
				page.addText("  ");
				if(Device.supportsJavaInstall() && (isJavaAppFile(link[0]) || isDescriptorType(link[5])))
				{
					options |= 0x20;
					page.beginLink(joinFields("ext:add_dl/", link), null);
					page.setStyle(Page.linkStyle);
					page.addText(HtmlLexer.concat(addLabel, Strings.get(136)));
					page.endLink();
				} else
				{
					page.beginLink(joinFields("ext:add_dl/", link), null);
					page.setStyle(Page.linkStyle);
					page.addText(addLabel);
					page.endLink();
					options |= 8;
				}
				page.newLine();
			}
			// Mode 0 adds a back link.
			if(mode == 0)
			{
				String backLabel = Strings.get(126);
				page.addText("  ");
				page.beginLink("ext:back", null);
				page.setStyle(Page.linkStyle);
				page.addText(backLabel);
				page.endLink();
			}
			getSession();
			BrowserSession.addDownloadOptions(page, options);
			page.closeElement();
			page.finish();
        }
        catch (Exception e) {}
    }

    // Applies the full-screen setting to the canvas, at the start and each time it is shown again.
    private void updateCommands() {
        setFullScreenMode(Device.useFullScreen());
        // Only once the first tab exists.
        if (tabs != null && !tabs.isEmpty()) {
            getCurrentTab().refreshCommands();
        }
    }

    // The first start: a phone with a full keyboard gets the QWERTY key table without being asked.
    private void applyFirstRunSettings() {
        if (Device.isFullKeyboard() && KeyMapping.isModeUnset()) {
            KeyMapping.setMode(1);
            KeyMapping.loadTable();
            Config.save();
        }
    }

    // The end of the start: frees what the start screens left and paints the browser.
    public final void cleanUp() {
        System.gc();
        repaintAll();
    }

    // Takes over changed settings: fonts, layout mode, full screen and the screen areas.
    private void resetState() {
        ByteUtil.init(this, false);
        updateState();
        updateCommands();
        layout();
        // the page area changed: the windows' pages take their new bounds when next painted (PageWindow.drawPageFrame)
        for (int i = 0; i < tabs.size(); i++) {
            Vector pages = ((PageWindow) tabs.elementAt(i)).items;
            for (int j = 0; j < pages.size(); j++) {
                ((Page) pages.elementAt(j)).viewHeight = 0;
            }
        }
    }

    // Lays the navigation tab of the start page out again (its layout follows the font, which changed).
    private void resetNavigation() {
        for (int i = 0; pageList != null && i < pageList.size(); i++) {
            // Only the navigation entry's page is replaced.
            Object[] entry = (Object[]) pageList.elementAt(i);
            if ("ext:lp:lp_navi".equals(entry[0])) {
                Page naviPage;
                (naviPage = Page.create()).setIndent(navIndent);
                naviPage.flags |= 4;
                buildNaviPage(naviPage);
                naviPage.setBounds(navIndent, screenWidth, pageHeight - navIndent);
                naviPage.setSize(cellWidth, pageHeight - naviPage.top);
                entry[2] = naviPage;
            }
        }
    }

    // Drops the cached pages and the decoded images (clear cache, id 104).
    private void resetPages() {
        Page.styleCache.clear();
        Refresher.purge(2, null);
    }

    // Stops the request the current window is loading.
    private void cancelLoading() {
        PageWindow window = getCurrentTab();
        if (window != null && window.indicator != null) {
            window.indicator.cancel();
            window.indicator = null;
        }
    }

    // Forward past the end of the history (id 11) goes to the page the active page holds as its next one;
    // otherwise (id 62, after the screen size changed) the active page is laid out again.
    private void runPendingAction() {
        PageWindow window = getCurrentTab();
        Page page;
        if (window == null || (page = window.getActivePage()) == null) {
            return;
        }
        // A stored forward page is pushed; otherwise the page is laid out again.
        if (page.forwardPage != null) {
            window.pushPage(page.forwardPage);
            window.refreshCommands();
        } else {
            page.layout();
        }
        repaintAll();
    }

    // The input mode: 0 the phone's own text box, 1 the input in the page (ids 67, 68).
    private void selectInput(int mode) {
        Config.layoutStyle = (byte) mode;
        Config.save();
        repaintAll();
    }

    // The copy list (id 29): address, title, address or title to edit first, and the selected text while there is one.
    // Its select command (copySelectCommand) hands the chosen index to handleClipboardAction.
    private void showClipboard() {
        ChoiceList list = new ChoiceList(Strings.get(375));
        // The fifth item, selected text, appears only while selection is active.
        int count = SelectionManager.getInstance().isActive() ? 5 : 4;
        for (int i = 0; i < count; i++) {
            list.append(Strings.get(670 + i), null);
        }
        list.addCommand(copySelectCommand);
        list.addCommand(backToPageCommand);
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    // Theme N to delete ("ext:delete_theme:N", id 16, after the confirmation): the themes of this build are
    // resources of the jar (Config.styles), which cannot be deleted, so the user is told it failed.
    private void deleteTheme(Object data) {
        if (Config.findStyle(HtmlLexer.parseIntOrHex((String) data, -1)) >= 0) {
            showError();
        }
    }

    // Opens the list entry shown on the active page (id 82).
    private void openListItem() {
        int index = ListHandler.indexOf(getCurrentTab().getActivePage());
        if (index != -1) {
            ListHandler.getInstance().openItem(index);
        }
    }

    // The account that the op 60 and 61 items of the pages show (PageWindow).
    public final Game getGame() {
        if (game == null) {
            game = new Game(this);
        }
        return game;
    }

    // The form page under the upload file browser; its focused file field holds the chosen file (FileBrowser).
    public final Page getInput() {
        PageWindow window = getCurrentTab();
        // From the upload browser window its parent holds the form.
        return (window.parent != null ? window.parent : window).getActivePage();
    }

    // The source of the active page as text (id 81).
    private void showPageSource() {
        Page page = getCurrentTab().getActivePage();
        byte[] data = page == null ? null : page.getData();
        if (data == null || data.length == 0) {
            showError();
            return;
        }
        String text = StringDecoder.decode(data);
        // The text is cut to the Device-clamped size.
        int max = Device.getInstance().clampToLimit(text.length() + 1);
        TextBox box = new TextBox(page.getTitle(), text.length() > max ? text.substring(0, max) : text, max, TextField.ANY);
        box.addCommand(backToPageCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    // "ext:add_favorite": the form that adds the active page to the favourites.
    private void showPageOptions() {
        Page page = getCurrentTab().getActivePage();
        Skills.edit(null, page == null ? null : page.getTitle(), page == null ? null : page.url);
    }

    // A tab chosen on the tab strip by touch (InputHandler sets activeIndex): the end of setCurrentTab.
    public final void onTabChanged() {
        session.flush();
        try {
            PageWindow tab = getCurrentTab();
            tab.openPage(tab.getActivePage());
            tab.refreshCommands();
        } catch (Exception e) {
        }
        repaintAll();
    }
}
