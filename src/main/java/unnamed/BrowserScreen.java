package unnamed;

import cn.uc.application.app.WebClient;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class BrowserScreen extends BaseCanvas implements CommandListener {

   public WebClient webClient = null;
   public Display display = null;
   public Vector tabs = new Vector(4);
   public byte activeTab = -1;
   public int focusIndex = -1;
   public int activeIndex = -1;
   public static byte downloadMode = -1;
   private int lastAlpha = 0;
   public byte state2;
   public static byte layoutMode = 0;
   public static int[] levelColors = null;
   public static int[] levelAlphas = null;
   public static byte keyMode = 0;
   public static byte keyShift = 0;
   public static int backgroundColor = 16777215;
   private boolean hasMultipleTabs = false;
   public String homeUrl = StringTable.get(196);
   public Menu mainMenu = null;
   public Menu tabBar = null;
   private Menu pageRenderer = null;
   public Vector pageList = null;
   public byte[] pageData2 = null;
   private static boolean promoPending = false;
   public static Document homePage = null;
   public static String currentUrl = "";
   public Stack history = new Stack();
   private static long lastNavigateTime = 0L;
   private static boolean navigateBlocked = false;
   public Hashtable attributes = null;
   public Image[] icons = new Image[24];
   int bannerX = 0;
   int bannerY = 0;
   int[] bannerSize = new int[2];
   public short actionCount = 0;
   public static long lastActionTime = 0L;
   private boolean destroyed = false;
   public static boolean dialogsEnabled = true;
   public static boolean enabled = true;
   public static boolean cookiesEnabled = false;
   public static long startTime;
   private static long paintStartTime;
   private MenuItem backMenuItem = null;
   public ActionCommand backCommand = new ActionCommand(StringTable.get(416), (short) -1);
   public ActionCommand backCommand2 = new ActionCommand(StringTable.get(417), (short) -1);
   public ActionCommand banner = new ActionCommand(StringTable.get(423), (short) -1);
   public ActionCommand homeCommand = new ActionCommand(StringTable.get(58), (short) -1);
   public ActionCommand bookmarkCommand = new ActionCommand(StringTable.get(424), (short) -1);
   public ActionCommand homeCommand2;
   public ActionCommand exitCommand;
   public ActionCommand stopCommand;
   public ActionCommand refreshCommand;
   public ActionCommand leftItem;
   public ActionCommand leftSoftKey;
   public ActionCommand openCommand;
   public ActionCommand exitCommand2;
   public ActionCommand extraSoftKey;
   private Command addLinkCommand;
   public ActionCommand favoriteCommand;
   public ActionCommand copyCommand;
   public ActionCommand bottomItem;
   public ActionCommand searchCommand;
   public ActionCommand centerItem;
   public ActionCommand helpCommand;
   public ActionCommand okCommand;
   public ActionCommand cancelCommand;
   public ActionCommand helpCommand2;
   private Command selectCommand;
   public Command cancelCommand2;
   private Command deleteCommand;
   private Command doneCommand;
   private Command moreCommand;
   private Command settingsCommand;
   private Command closeCommand2;
   public Command homeCommand3;
   public Command copyCommand2;
   public Command bookmarkCommand2;
   public Command saveAsCommand;
   public Command homeCommand4;
   public Command backToPageCommand;
   public Command nextCommand;
   private Command closeCommand;
   public Command prevCommand;
   public Command reloadCommand2;
   public Command optionCommand;
   private static int[] levelValues = {0, 51, 102, 153, 204};
   private boolean firstRun = true;
   private int pendingKeyCode = 0;
   public byte state = 0;
   public int pendingAction = 0;
   private byte clickState = 0;
   public byte panelState = 0;
   private int lastAction = -2;
   private static byte panelOpen = 2;
   private static byte panelOpening = 4;
   private static byte panelClosing = 8;
   private static byte extraLayerFlag = 0;
   private static Timer panelTimer = null;
   private static int[] panelRect = new int[4];
   private static char[][] panelLines = null;
   private int pageOffset = 0;
   public Constants session = null;
   public static byte lastKey2 = 0;
   public static short prevKey = -1;
   public static short prevKey2 = -1;
   public static int screenWidth = 0;
   public static int canvasHeight = 0;
   public static int cellWidth = 0;
   public static int pageHeight = 0;
   public static int contentTop = 0;
   public static byte loadState = 0;
   public static int[] pageMargins = {0, 0};
   public static int[] lowerBounds = {0, 0};
   private static int tabBarTop = 0;
   public static int[] areaBounds = {0, 0};
   public static int headerHeight = 0;
   public static int fontSize = 0;
   public static int maxCache = 0;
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
   private static String defaultBuildType = "GJ";
   public static String buildType = "GJ";
   public static String buildMode = "WWW";
   public static String buildNumber2 = "8.2.0.132";
   public static short languageCode = 1033;
   private static byte defaultBuildLimit = 20;
   public static boolean enabled2 = true;
   private static String startPageCommand;
   private static String startSearchCommand;
   private static String nullCommand;
   private ScreenExtension extension;

   static {
      startPageCommand = "startpage";
      startSearchCommand = "startpage_search";
      nullCommand = "null";
      startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
      startSearchCommand = new StringBuffer().append("http://command/command=").append(startSearchCommand).toString();
      nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
   }

   public static boolean isLoggedState() {
      if (keyMode == 2) {
         return true;
      }
      return false;
   }

   public BrowserScreen(WebClient client) {
      this.webClient = client;
      display = client.display;
      session = new Constants(this);
   }

   public final void initScreen() {
      if (Settings.useFullScreen()) {
         setFullScreenMode(true);
      }
      setCommandListener(this);
      updateCommands();
      Settings settings = Settings.getInstance();
      if (hasPointerEvents()) {
         settings.setFlag(1);
      }
      if (display.numAlphaLevels() <= 2) {
         settings.setFlag(3);
      } else if (Settings.isHighEnd() && !Settings.isLowMemory()) {
         settings.setFlag(15);
      }
      if (!Settings.isColorSupported()) {
         settings.setFlag(15);
      }
      if (webClient.hasSavedState && Settings.isFullKeyboard()) {
         Options.renderMode = 1;
         Options.smoothScroll = false;
      }
      updateState();
      layout();
   }

   public final void showMainScreen(boolean restoreSession, boolean reloadFonts) {
      try {
         ResourceManager.getInstance().loadResources();
         ResourceManager.getInstance().initialize();
         if (!Constants.isConfigLoaded()) {
            channel = this.webClient.getAppProperty("m_ch");
            buildType = this.webClient.getAppProperty("btype");
            buildMode = this.webClient.getAppProperty("bmode");
            if (channel == null || buildType == null || buildMode == null) {
               // Fall back to the bundled "/data" resource for missing properties
               InputStream stream = null;
               try {
                  byte[] data = ByteReader.readAll(stream = getClass().getResourceAsStream("/data"), -1, 1024);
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
                  ByteReader.close(stream);
               }
            }
            if (buildType == null) {
               buildType = defaultBuildType;
            }
            if (buildMode == null) {
               buildMode = "WWW";
            }
            Constants.markConfigLoaded();
         }
         pageList = new Vector();
         mainMenu = new Menu(this);
         mainMenu.addItem(StringTable.get(548), (byte) 102, null);
         mainMenu.addSeparator();
         mainMenu.addItem(StringTable.get(379), (byte) 45, null);
         mainMenu.addItem(StringTable.get(6), (byte) 4, null);
         mainMenu.addItem("Clear Heap", (byte) 999, null);
         mainMenu.addItem(StringTable.get(344), (byte) 104, null);
         mainMenu.addItem("Handler", (byte) 111, null);
         mainMenu.addItem(StringTable.get(357), (byte) -100, null);
         mainMenu.addItem(StringTable.get(7), (byte) 97, null);
         mainMenu.addItem(StringTable.get(347), (byte) -127, null);
         translateKey(3);
         if (homePage == null) {
            (homePage = Document.create()).setType(9);
            homePage.setMode(1);
            homePage.setUrl("ext:waiting");
            homePage.reset();
            homePage.disableHistory();
            homePage.disableCache();
            homePage.markReady();
         }
         addTab((byte) 1, null, (byte) 0);
         backMenuItem = new MenuItem();
         backMenuItem.label = "\u8fd4\u56de";
         backMenuItem.flags = 16;
         backMenuItem.commandId = 122;
         updateCommands();
         FontUtil.init(this, reloadFonts);
         homeCommand2 = new ActionCommand(StringTable.get(417), (short) -1);
         exitCommand = new ActionCommand(StringTable.get(418), (short) -1);
         stopCommand = new ActionCommand(StringTable.get(417), (short) -1);
         refreshCommand = new ActionCommand(StringTable.get(420), (short) 12);
         leftItem = new ActionCommand(StringTable.get(431), (short) -1);
         leftSoftKey = new ActionCommand(StringTable.get(421), (short) -1);
         openCommand = new ActionCommand(StringTable.get(421), (short) -1);
         exitCommand2 = new ActionCommand(StringTable.get(417), (short) -1);
         extraSoftKey = new ActionCommand(StringTable.get(426), (short) -1);
         addLinkCommand = new Command(StringTable.get(421), 4, 1);
         favoriteCommand = new ActionCommand(StringTable.get(417), (short) -1);
         copyCommand = new ActionCommand(StringTable.get(421), (short) -1);
         bottomItem = new ActionCommand(StringTable.get(421), (short) -1);
         searchCommand = new ActionCommand(StringTable.get(421), (short) -1);
         new ActionCommand(StringTable.get(421), (short) -1);
         okCommand = new ActionCommand(StringTable.get(421), (short) -1);
         cancelCommand = new ActionCommand(StringTable.get(417), (short) -1);
         helpCommand2 = new ActionCommand(StringTable.get(550), (short) -1);
         centerItem = new ActionCommand(StringTable.get(367), (short) -1);
         helpCommand = new ActionCommand(StringTable.get(422), (short) -1);
         selectCommand = new Command(StringTable.get(421), 4, 1);
         cancelCommand2 = new Command(StringTable.get(421), 4, 1);
         deleteCommand = new Command(StringTable.get(425), 4, 1);
         doneCommand = new Command(StringTable.get(421), 4, 1);
         moreCommand = new Command(StringTable.get(421), 4, 1);
         settingsCommand = new Command(StringTable.get(421), 4, 1);
         closeCommand2 = new Command(StringTable.get(421), 4, 1);
         homeCommand3 = new Command(StringTable.get(435), 4, 3);
         copyCommand2 = new Command(StringTable.get(375), 4, 3);
         bookmarkCommand2 = new Command(StringTable.get(433), 4, 3);
         saveAsCommand = new Command(StringTable.get(434), 4, 3);
         homeCommand4 = new Command(StringTable.get(434), 3, 1);
         backToPageCommand = new Command(StringTable.get(417), 3, 99);
         nextCommand = new Command(StringTable.get(417), 4, 99);
         closeCommand = new Command(StringTable.get(420), 2, 1);
         prevCommand = new Command(StringTable.get(421), 4, 1);
         reloadCommand2 = new Command(StringTable.get(417), 3, 2);
         optionCommand = new Command(StringTable.get(421), 4, 2);
         Hints.init();
         if (!restoreSession && getMenu().entries.size() >= 2 || this.webClient == null || this.webClient.canvas.currentScreen == -1) {
            if (Settings.isFirstRun()) {
               applyFirstRunSettings();
            }
            session.start(false);
            translateKey(99);
         } else {
            session.restore();
            session.open(true, true);
         }
      } catch (Throwable e) {
         return;
      } finally {
         if (!locale.equals(Options.language) || Options.languageIndex != Options.defaultLanguageIndex) {
            Options.language = locale;
            Options.languageIndex = Options.defaultLanguageIndex >= 6 ? (byte) 0 : Options.defaultLanguageIndex;
            Options.save();
         }
      }
   }

   /**
    * Reads the value of a "key:value" line from a line-based byte buffer.
    */
   private static String readProperty(String key, byte[] data) {
      String value = null;
      if (data != null) {
         int pos = 0;
         int start = 0;
         int found = 0;
         scan: while (pos < data.length) {
            switch (data[pos++]) {
               case 10:
                  break;
               case 13:
                  if (found != 0) {
                     value = StringDecoder.decode(data, start + 1, pos - start - 2);
                     found = 0;
                     break scan;
                  }
                  break;
               case 58:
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
         if (found != 0 && value == null) {
            value = StringDecoder.decode(data, start + 1, pos - start - 1);
         }
         return value;
      }
      return value;
   }

   protected void showNotify() {
      try {
         state = 0;
         resetInput();
         clickState = 0;
         updateCommands();
         return;
      } catch (Throwable e) {
         return;
      }
   }

   public void sizeChanged(int width, int height) {
      if (width == screenWidth && height == canvasHeight || width <= 0 || height <= 0) {
         return;
      }
      CellWriter.offset = 0;
      layout();
      clearImageCache();
      handleAction(62);
   }

   public final void translateKey(int screen) {
      if (webClient != null && webClient.canvas != null) {
         webClient.canvas.showScreen(screen);
      }
   }

   public final void setTabState(byte tabState) {
      if (webClient != null && webClient.canvas != null) {
         webClient.canvas.tabState = tabState;
      }
   }

   public final ActiveScreen createPageWindow(Document page, byte mode) {
      return addTab((byte) 2, page, mode);
   }

   public final void buildTabs() {
      try {
         if (pageList == null) {
            pageList = new Vector();
         } else {
            if (pageList.size() >= 3) {
               return;
            }
            pageList.removeAllElements();
         }
         tabBar = null;
         tabBar = new Menu(2, -124, this);
         Image naviIcon;
         byte iconWidth = loadState = (byte) ((naviIcon = Options.getIcon(9)).getWidth() + 8);
         String naviKey = "ext:lp:lp_navi";
         Document naviPage;
         (naviPage = Document.create()).setIndent(iconWidth);
         naviPage.flags |= 4;
         buildNaviPage(naviPage);
         Object[] naviEntry = {naviKey, naviIcon, naviPage};
         naviPage.setBounds(loadState, screenWidth, pageHeight - loadState);
         naviPage.moveTo(cellWidth, pageHeight - naviPage.height);
         pageList.addElement(naviEntry);
         tabBar.addItem(StringTable.get(343), (byte) (pageList.size() - 1), null);
         Image downloadIcon = Options.getIcon(77);
         Document downloadPage;
         (downloadPage = Document.create()).setUrl("ext:lp:lp_dw_manager");
         downloadPage.flags |= 4;
         downloadPage.setType(9);
         downloadPage.setBounds(loadState, screenWidth, pageHeight - loadState);
         downloadPage.moveTo(cellWidth, pageHeight - downloadPage.height);
         getCurrentTab();
         Node downloadController = new Game(this, (byte) 0);
         activeTab = 0;
         downloadController.attach(downloadPage);
         downloadPage.setController(downloadController);
         Object[] downloadEntry = {"ext:lp:lp_dw_manager", downloadIcon, downloadPage};
         pageList.addElement(downloadEntry);
         tabBar.addItem(StringTable.get(379), (byte) (pageList.size() - 1), null);
         Image favorIcon = Options.getIcon(10);
         String favorKey = "ext:lp:lp_favor";
         Document favorPage;
         (favorPage = Document.create()).setBounds(loadState, screenWidth, pageHeight - loadState);
         favorPage.moveTo(cellWidth, pageHeight - favorPage.height);
         favorPage.flags |= 4;
         Skills favorites;
         (favorites = new Skills(this, null, 4)).attach(favorPage);
         favorPage.setController(favorites);
         Object[] favorEntry = {favorKey, favorIcon, favorPage};
         pageList.addElement(favorEntry);
         tabBar.addItem(StringTable.get(6), (byte) (pageList.size() - 1), null);
         layoutTabs2();
         return;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Orders the page indices outward from the middle slot, alternating sides.
    */
   public final void layoutTabs2() {
      if (pageData2 == null || pageData2.length != pageList.size()) {
         int size = Math.max(pageList.size(), 5);
         pageData2 = new byte[size];
         int middle = size >> 1;
         for (int i = 0; i < pageData2.length; i++) {
            pageData2[middle + (i + 1 >> 1) * ((i & 1) == 1 ? -1 : 1)] = (byte) i;
         }
      }
   }

   public final Document createStartPage() {
      Document page;
      (page = Document.createContainer(2, 4)).setType(9);
      page.setUrl("ext:startpage");
      page.children = pageList;
      page.flags = 1;
      if (pageList.size() != 0) {
         Document current = (Document) ((Object[]) page.children.elementAt(page.selectedIndex))[2];
         current.visitCount++;
         if (current.content != null && current.contentIndex >= 0) {
            return page;
         }
      }
      page.needsLoad = 1;
      return page;
   }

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
         Document page;
         if ((page = (Document) entry[2]).controller != null) {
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

   public final int attachPage(String key, Document page) {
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
      if (found != null && found[2] != null && page != found[2]) {
         ((Document) found[2]).dispose();
         found[2] = null;
         found[2] = page;
         page.setType(9);
      }
      return index;
   }

   private void showSearchMenu() {
      Menu menu;
      addMenuItems(menu = new Menu(4, 1, this), new int[]{54, 7, 95});
      getCurrentTab().showMenu(null, -1, -1, menu);
   }

   private void showToolsMenu() {
      Menu menu;
      addMenuItems(menu = new Menu(4, 1, this), new int[]{35, 64, 38});
      getCurrentTab().showMenu(null, -1, -1, menu);
   }

   private void showTabMenu() {
      Menu menu = new Menu(5, 1, this);
      int size;
      if ((size = tabs.size()) > 1) {
         for (int i = 0; i < size; i++) {
            String title;
            if (StringUtil.isEmpty(title = ((ActiveScreen) tabs.elementAt(i)).getDocument().getTitle())) {
               title = StringTable.get(179);
            }
            menu.addTabItem(title, i, 98, null);
         }
         menu.addSeparator();
      }
      addMenuItems(menu, new int[]{23, 24, 25});
      getCurrentTab().showMenu(null, screenWidth / 3, pageMargins[1], menu);
   }

   public static final void addMenuItems(Menu menu, int[] ids) {
      if (menu == null) {
         return;
      }
      for (int i = 0; i < ids.length; i++) {
         switch (ids[i]) {
            case 5:
               menu.addItem(StringTable.get(349), (byte) 5, null);
               break;
            case 7:
               menu.addItem(StringTable.get(406), (byte) 7, null);
               break;
            case 13:
               menu.addItem(StringTable.get(372), (byte) 13, null);
               break;
            case 23:
               menu.addItem(StringTable.get(367), (byte) 23, null);
               break;
            case 24:
               menu.addItem(StringTable.get(394), (byte) 24, null);
               break;
            case 25:
               menu.addItem(StringTable.get(392), (byte) 25, null);
               break;
            case 28:
               menu.addItem(StringTable.get(369), (byte) 28, null);
               break;
            case 30: {
               MenuItem parent = menu.addItem(StringTable.get(375), (byte) 0, null);
               menu.addItem(StringTable.get(414), (byte) 89, parent);
               menu.addItem(StringTable.get(376), (byte) 91, parent);
               break;
            }
            case 32:
            case 63: {
               MenuItem parent = menu.addItem(StringTable.get(508), (byte) -11, null);
               menu.addItem(StringTable.get(509), (byte) -12, parent);
               menu.addItem(StringTable.get(407), (byte) 63, parent);
               break;
            }
            case 33:
               menu.addItem(StringTable.get(88), (byte) 33, null);
               break;
            case 35:
               menu.addItem(StringTable.get(383), (byte) 35, null);
               break;
            case 36:
               menu.addItem(StringTable.get(384), (byte) 36, null);
               break;
            case 38:
               menu.addItem(StringTable.get(81), (byte) 38, null);
               break;
            case 47:
               menu.addItem(StringTable.get(356), (byte) 47, null);
               break;
            case 54:
               menu.addItem(StringTable.get(579), (byte) 54, null);
               break;
            case 61:
               if (Settings.isExtraMenuEnabled()) {
                  menu.addItem(StringTable.get(393), (byte) 65, null);
               }
               break;
            case 64:
               menu.addItem(StringTable.get(650), (byte) 64, null);
               break;
            case 82:
               menu.addItem(StringTable.get(369), (byte) 82, null);
               break;
            case 83:
               menu.addItem(StringTable.get(409), (byte) 83, null);
               break;
            case 84:
               menu.addItem(StringTable.get(410), (byte) 84, null);
               break;
            case 85:
               menu.addItem(StringTable.get(411), (byte) 85, null);
               break;
            case 86:
               menu.addItem(StringTable.get(413), (byte) 86, null);
               break;
            case 87:
               menu.addItem(StringTable.get(412), (byte) 87, null);
               break;
            case 95:
               menu.addItem(StringTable.get(415), (byte) 95, null);
               break;
            default:
               break;
         }
      }
   }

   private final void updateState() {
      if (BrowserScreen.downloadMode != FontUtil.mode) {
         if (BrowserScreen.downloadMode != -1) {
            state2 = 1;
         }
         BrowserScreen.downloadMode = FontUtil.mode;
      }
      lastAlpha = FontUtil.alpha;
      int mode;
      if (!Settings.isQwerty() && !Settings.isFullKeyboard()) {
         if (Options.compactLayout) {
            mode = 2;
         } else {
            mode = 0;
         }
      } else if (Options.compactLayout) {
         mode = 1;
      } else {
         mode = 4;
      }
      layoutMode = (byte) mode;
   }

   public final void handleWindow(ActiveScreen screen) {
      try {
         getCurrentTab().switchTo(screen);
         return;
      } catch (Exception e) {
         return;
      }
   }
}
