package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class BrowserScreen extends BaseCanvas implements CommandListener {
  public WebClient webClient = null;
  public Display display = null;
  public Vector tabs = new Vector(4);
  public byte mode = -1;
  public int activeTab = -1;
  public int previousTab = -1;
  public static byte downloadMode = -1;
  public byte state2;
  public static byte layoutMode = 0;
  public static byte keyMode = 0;
  public static byte pageData = 0;
  public static int backgroundColor = 0xFFFFFF;
  public String homeUrl = Strings.lookup(196);
  public Buffer currentMenu = null;
  private Buffer pageRenderer = null;
  public Vector pageList = null;
  public byte[] pageData2 = null;
  public Hashtable attributes = null;
  public Image[] icons = new Image[24];
  int bannerX = 0;
  int[] bannerSize = new int[2];
  public short renderTimeMillis = 0;
  public static long lastActionTime = 0L;
  public static boolean dialogsEnabled = true;
  public static boolean enabled = true;
  public static boolean cookiesEnabled = false;
  public static long startTime;
  public Action backCommand = new Action(Strings.lookup(416), (short) -1);
  public Action exitCommand;
  public Action openCommand;
  public Action exitCommand2;
  public Action copyCommand;
  public Action bottomItem;
  public Action searchCommand;
  public Action centerItem;
  public Action helpCommand;
  public Action cancelCommand;
  public Action okCommand;
  public Action helpCommand2;
  public Command cancelCommand2;
  private Command doneCommand;
  public Command copyCommand2;
  public Command saveAsCommand;
  public Command homeCommand4;
  public Command backToPageCommand;
  public Command closeCommand;
  public byte state = 0;
  public int actionCount = 0;
  public byte panelState = 0;
  public Session2 session = null;
  public static byte lastKey2 = 0;
  public static int pageHeight = 0;
  public static int lastError = 0;
  public static int counter = 0;

  // Copies the values of a settings page into the configuration.
  private void applyPageParams(Object arg) {
    PageWindow window = getCurrentTab();
    Page page = (arg == null) ? window.getActivePage() : (Page)arg;
    boolean flag = false;
    if (page != null) {
      String[][] params = page.params.toTable();
      for (int z = 0; z < params[0].length; z++)
        if ("1".equals(params[0][z])) {
          byte zoom = Byte.parseByte(params[1][z]);
          if (zoom != Config.zoom) {
            flag = true;
            Config.zoom = zoom;
          }
        }
        else if ("3".equals(params[0][z])) {
          if ((Byte.parseByte(params[1][z]) != 0) &&
            (Config.sizeDefault != Byte.parseByte(params[1][z]))) {
            Config.sizeDefault = Byte.parseByte(params[1][z]);
          }
          Config.sizeIndex = Byte.parseByte(params[1][z]);
        }
        else if ("12".equals(params[0][z]))
          Config.pageStyle = Byte.parseByte(params[1][z]);
        else if ("13".equals(params[0][z]))
          Config.colorMode = Byte.parseByte(params[1][z]);
        else if ("2".equals(params[0][z]))
          Config.scrollMode = Byte.parseByte(params[1][z]);
        else if ("21".equals(params[0][z])) {
          if (("").equals(params[1][z]))
            Config.clearFlag(0);
          else
            Config.setFlag(0);
        }
        else if ("22".equals(params[0][z])) {
          if (("").equals(params[1][z]))
            Config.clearFlag(1);
          else
            Config.setFlag(1);
        }
        else if ("24".equals(params[0][z]))
          Config.showImages = !params[1][z].equals("");
        else if ("6".equals(params[0][z]))
          Config.showScripts = !params[1][z].equals("");
        else if ("7".equals(params[0][z]))
          Config.useDefault = (byte)(params[1][z].equals("") ? 0 : 1);
        else if ("ext:bh_bt".equals(params[0][z]))
          Config.bhBt = Byte.parseByte(params[1][z]);
        else if ("14".equals(params[0][z]))
          Config.textMode = Byte.parseByte(params[1][z]);
        else if ("12".equals(params[0][z]))
          Config.pageStyle = Byte.parseByte(params[1][z]);
        else if ("20".equals(params[0][z]))
          Config.cacheEnabled = (byte)(params[1][z].equals("") ? 0 : 1);
        else if ("25".equals(params[0][z]))
          Config.hideBars = params[1][z].equals("");
        else if ("ext:bh_uz".equals(params[0][z]))
          Config.uzFlag = !params[1][z].equals("");
        else if ("15".equals(params[0][z]))
          Config.fontKind = "15".equals(params[1][z]) ? (byte)1 : 0;
        else if ("16".equals(params[0][z]))
          Config.userAgent = Strings.lookup(318).equals(params[1][z]) ? "" : params[1][z];
        else if ("17".equals(params[0][z]))
          Config.userAgent2 = Strings.lookup(322).equals(params[1][z]) ? "" : params[1][z];
        else if ("18".equals(params[0][z]))
          Config.barMode = Byte.parseByte(params[1][z]);
        else if ("26".equals(params[0][z]))
          Config.autoLoad = !params[1][z].equals("");
        else if ("29".equals(params[0][z]))
          Config.mainMode = Byte.parseByte(params[1][z]);
        else if ("30".equals(params[0][z]))
          Config.flagF = !params[1][z].equals("");
        else if ("31".equals(params[0][z]))
          Config.flagG = !params[1][z].equals("");
        else if ("10".equals(params[0][z])) {
          byte newMode = Byte.parseByte(params[1][z]);
          if (newMode != Config.lastMode) {
            Config.lastMode = newMode;
            ListHandler.instance().refresh(true);
          }
        }
        else if ("33".equals(params[0][z]))
          Config.borderMode = Byte.parseByte(params[1][z]);
        else if ("28".equals(params[0][z]))
          Config.timeout = Byte.parseByte(params[1][z]);
        else if ("34".equals(params[0][z])) {
          byte newKeyMode = Byte.parseByte(params[1][z]);
          if (KeyMapping.getMode() != newKeyMode) {
            KeyMapping.setMode(newKeyMode);
            KeyMapping.loadTable();
          }
        }
      Config.save();
      clearImageCache();
      resetState();
      LocaleLoader.useDefaultLayout();
    }
    showScreen(Strings.lookup(284), null);
    window.dispose();
    if (flag)
      launchCurrentPage();
    repaintAll();
  }

  private void showZoomMenu() {
    PageWindow window;
    Page page = (window = getActiveTab()).getActivePage();
    if ((window == null) || (page == null))
      return;
    if (page.isScalable()) {
      ChoiceList list = new ChoiceList(Strings.lookup(51));
      list.append("100%", null);
      list.append("300%", null);
      list.append("500%", null);
      list.append(Strings.lookup(121), null);
      list.append(Strings.lookup(120), null);
      list.setSelectedIndex(0, true);
      list.addCommand(doneCommand);
      list.addCommand(backToPageCommand);
      list.setCommandListener(this);
      display.setCurrent(list);
      repaintAll();
      return;
    }
    showImage(window, page.getData(), page.getUrl());
  }

  private void useDefaultLayout() {
    openLinkInNewTab((byte)0);
    repaintAll();
  }

  private void useAlternateLayout() {
    openLinkInNewTab((byte)1);
    repaintAll();
  }

  private void closeOtherTabs() {
    PageWindow window = getCurrentTab();
    if (tabs.size() > 1) {
      for (int i = tabs.size() - 1; i >= 0; i--) {
        if (i == activeTab)
          continue;
        removeTabAt(i);
      }
      window.refreshCommands();
    }
    repaintAll();
  }

  private void restoreView() {
    if (panelState == 2) {
      setPanelState((byte)2, false);
    } else if (panelState == 4) {
      setPanelState((byte)4, false);
    }
    closeTab();
    repaintAll();
  }

  private void openGridView() {
    setPanelState((byte)4, false);
    selectPreviousTab();
    repaintAll();
  }

  private void openListView() {
    setPanelState((byte)4, false);
    selectNextTab();
    repaintAll();
  }

  private void applyCharset(Object arg) {
    Config.setIndex(HtmlLexer.parseIntOrHex((String)arg, 0));
    Config.newPage();
    repaintAll();
  }

  private void openCopyOfPage() {
    PageWindow window = getCurrentTab();
    Page page = Config.newPage();
    page.viewFlags |= 2;
    page.viewFlags |= 4;
    PageWindow newWindow = new PageWindow(this);
    newWindow.pushPage(page);
    newWindow.setCommands(null, helpCommand2);
    try {
      window.setChild(newWindow);
    }
    catch (Exception e) {
    }
    repaintAll();
  }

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
      byte[] n = ByteUtil.toBytes(name);
      getActiveTab().pageData = data;
      byte[] dlgName = ByteUtil.toBytes(Strings.lookup(631));
      buildDownloadPage(getCurrentTab(), dlgName, n, "ext:ds", false);
    }
    catch (Exception e) {
    }
  }

  private void savePageSnapshot() {
    try {
      PageWindow window = getCurrentTab();
      Page page = window.getActivePage();
      if (page == null)
        return;
      byte[] dlgName = ByteUtil.toBytes(Strings.lookup(650));
      String name;
      if (HtmlLexer.isEmpty(name = page.getTitle()))
        name = homeUrl;
      int i = name.indexOf('/');
      int j = name.indexOf(':');
      if ((i >= 0) || (j >= 0)) {
        StringBuffer n = new StringBuffer(name.length());
        n.append(name);
        i = n.length() - 1;
        do {
          if (i <= 0)
            break;
          if ((n.charAt(i) == '/') || (n.charAt(i) == ':'))
            n.deleteCharAt(i);
          i--;
        } while (true);
        name = n.toString();
      }
      if ((name != null) && (name.length() > 12))
        name = name.substring(0, 12);
      if (HtmlLexer.isEmpty(name))
        name = Strings.lookup(628);
      byte[] fileName = ByteUtil.toBytes(name);
      window.extra = page;
      buildDownloadPage(window, dlgName, fileName, "ext:pagesave", false);
    }
    catch (Exception e) {
    }
  }

  private void startDownload(Page page) {
    String[][] tbl = page.params.toTable();
    String filename = BrowserController.lookupValue(tbl[0], tbl[1], "dwfn");
    if (filename.length() <= 0) {
      showScreen(Strings.lookup(628), null);
      return;
    }
    new WorkerThread(12, this).start();
  }

  public final void exportPage(Page page) {
    String[][] tbl = page.params.toTable();
    String filename = BrowserController.lookupValue(tbl[0], tbl[1], "dwfn");
    if (HtmlLexer.isEmpty(filename)) {
      showScreen(Strings.lookup(628), null);
      return;
    }
    filename = HtmlLexer.concat(filename, ".uhtml");
    new Downloader(this).start(Downloader.TYPE_HTML, filename,
        (Page)getActiveTab().extra);
  }

  public final void requestPageFile(String name) {
    String query = HtmlLexer.concat("t:ppff", "|", name);
    ByteUtil.flush();
    startQuery(query, 7);
  }

  // Reads a saved page from a file into the given window.
  public final void loadSavedPage(String path, Page page, PageWindow window) {
    FileAccess file = null;
    InputStream stream = null;
    DataInputStream input = null;
    try {
      if (!(file = FileAccess.open(path, 3)).isDirectory() && file.exists()) {
        stream = file.openInputStream();
      }
      PageInputStream pageStream = new PageInputStream(stream);
      input = new DataInputStream(pageStream);
      window.pushPage(page);
      page.load(input);
      window.setCommands(window.getLeftCommand(), window.screen.returnCommand);
    }
    catch (Exception e) {
    }
    finally {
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
        runCommand(131072);
      }
      catch (IOException e) {
      }
    }
  }

  private void activateFocusedItem() {
    PageWindow window;
    if ((window = getCurrentTab()) == null)
      return;
    Page page;
    if ((page = window.getActivePage()) != null && page.focused != null && !page.hasFlag(18)) {
      page.params.setState(page.focused, (byte)1);
      page.params.activate(page.focused, this, window);
    }
  }

  private final void dispatchEvent(int code, Object data) {
    PageWindow window = getCurrentTab();
    byte b2 = (byte)code;
    if (window.isLockedOut()) {
      window.overlayHost.dispatchEvent(b2, data);
    }
    else {
      Page page;
      if ((page = window.getActivePage()).isOverlay()) {
        page.handler.dispatchEvent(b2, data);
      }
    }
  }

  private void refreshPage() {
    PageWindow window;
    if ((window = getCurrentTab()).isLockedOut())
      return;
    window.insertPage(getPageAtTop());
    window.refreshCommands();
    repaintAll();
  }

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

  private final void showPageInfo() {
    Device.refresh();
    BrowserScreen h = this;
    Page p = h.newMessagePage();
    Page activePage = h.getActiveTab().getActivePage();
    p.setId("ext:pg_attribute");
    p.setTitle(Strings.lookup(88));
    int color = Config.palette[150];
    p.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
    p.addLabel(Strings.lookup(102));
    p.setStyle(new StringBuffer().append("color:#").append(Integer.toHexString(color)).append(";").toString());
    String title = activePage.getTitle();
    p.addLabel(title == null ? " " : title);
    p.addSeparator();
    String pageId = activePage.id;
    if (pageId != null && UrlUtil.isAbsolute(pageId)) {
      pageId = null;
    }
    if (HtmlLexer.isNotEmpty(pageId)) {
      h.addCpLink(p, Strings.lookup(99), pageId, color);
    }
    String url = activePage.getUrl();
    if (HtmlLexer.isNotEmpty(url)) {
      h.addCpLink(p, Strings.lookup(100), url, color);
    }
    String fileName = activePage.getFileName();
    if (fileName != null && UrlUtil.isAbsolute(fileName)) {
      fileName = null;
    }
    if (HtmlLexer.isNotEmpty(fileName)) {
      h.addCpLink(p, Strings.lookup(101), fileName, color);
    }
    h.addLabelRow(p, Strings.lookup(103), String.valueOf(activePage.getMode
        ()), color);
    h.addLabelRow(p, Strings.lookup(105), ByteUtil.formatInt(Device.screenWidth()), color);
    h.addLabelRow(p, Strings.lookup(106), ByteUtil.formatInt(Device.screenHeight()), color);
    h.addHeightStyle(p);
    h.getCurrentTab().showPage(p, 1);
    h.repaintAll();
  }

  public final void showImage(PageWindow page, byte[] imgData, String name) {
    if (imgData == null)
      return;
    try {
      byte[] url = ByteUtil.toBytes(name);
      int[] size;
      if (((size = ByteUtil.readSize(imgData))[0] <= 0) || (size[1] <= 0))
        return;
      Page l_page = Page.create();
      l_page.setType(3);
      l_page.width = ((short)size[0]);
      l_page.setSize(l_page.width, l_page.width > l_page.maxWidth
          ? ((int)l_page.scale) : 0);
      l_page.beginBlock();
      l_page.beginRow();
      l_page.addElement("img", null);
      l_page.addImage(url, null, imgData);
      l_page.finish();
      l_page.endRow();
      l_page.endBlock();
      page.pushPage(l_page);
      page.refreshCommands();
      repaintAll();
    }
    catch (Exception b0) {
    }
  }

  private final void showCacheSettings() {
    PageWindow window = new PageWindow(this, (byte)-1);
    window.setCommands(okCommand, cancelCommand);
    Page page = Page.create();
    page.setKind(2);
    page.init();
    window.pushPage(page);
    addWindow(window);
    page.setTitle(Strings.lookup(382));
    page.beginBlock();
    page.setStyle("padding-left:4px;padding-top:4px;");
    page.beginRow();
    byte[] _pageCache = ByteUtil.toBytes("ext:page_cache");
    page.addEntry(0, _pageCache, _pageCache, _pageCache, 18, 18, Bookmarks.icons[0], false, false, false);
    page.addLabel(Strings.lookup(109));
    page.addSeparator();
    byte[] _inputHistory = ByteUtil.toBytes("ext:input_history");
    page.addEntry(0, _inputHistory, _inputHistory, _inputHistory, 18, 18, Bookmarks.icons[1], false, false, false);
    page.addLabel(Strings.lookup(110));
    page.addSeparator();
    byte[] _accessHistory = ByteUtil.toBytes("ext:access_history");
    page.addEntry(0, _accessHistory, _accessHistory, _accessHistory, 18, 18, Bookmarks.icons[2], false, false, false);
    page.addLabel(Strings.lookup(111));
    page.addSeparator();
    byte[] _cookies = ByteUtil.toBytes("ext:cookies");
    page.addEntry(0, _cookies, _cookies, _cookies, 18, 18, Bookmarks.icons[4], false, false, false);
    page.addLabel(Strings.lookup(113));
    page.addSeparator();
    byte[] _passwords = ByteUtil.toBytes("ext:form_password");
    page.addEntry(0, _passwords, _passwords, _passwords, 18, 18, Bookmarks.icons[5], false, false, false);
    page.addLabel(Strings.lookup(302));
    page.addSeparator();
    page.endRow();
    page.endBlock();
    repaintAll();
  }

  private final void promptForUrl() {
    showUrlInput("");
  }

  private final void showUrlInput(String url) {
    String s = ByteUtil.escape(url);
    int maxChars = Device.instance().getInt(25);
    TextBox inputBox = new TextBox(Strings.lookup(507), 
        s == null ? "" : s,
        maxChars, 3);
    inputBox.addCommand(new Action(Strings.lookup(387), (short) 800));
    inputBox.addCommand(backToPageCommand);
    inputBox.setCommandListener(this);
    display.setCurrent(inputBox);
  }

  private final void openUrlFromParams(Object arg) {
    String[] values = (arg != null) ? (String[])arg : new String[3];
    showSmsForm(values[0], values[1], values[2]);
  }

  private final void showTabList() {
    if (Bookmarks.favorites.size() == 0) {
      WebClient.engine.showScreen(Strings.lookup(98), null);
      return;
    }
    ChoiceList cl = Bookmarks.buildList();
    cl.setSelectedIndex(0, true);
    cl.addCommand(new Action(Strings.lookup(82), (short) 700, 4, 1));
    cl.addCommand(new Action(Strings.lookup(86), (short) 603, 3, 4));
    cl.setCommandListener(this);
    display.setCurrent(cl);
  }

  private final void showHistoryList() {
    if (Bookmarks.inputs.size() == 0) {
      showScreen(Strings.lookup(98), null);
      return;
    }
    ChoiceList cl = new ChoiceList(Strings.lookup(435));
    for (int i = 0; i < Bookmarks.inputs.size(); i++) {
      String s = (String)Bookmarks.inputs.elementAt(i);
      if (s.length() > 100)
        s = s.substring(0, 100);
      cl.append(s, null);
    }
    cl.setSelectedIndex(0, true);
    cl.addCommand(new Action(Strings.lookup(82), (short) 900, 4,
        1));
    cl.addCommand(new Action(Strings.lookup(86), (short) 603, 3,
        4));
    cl.setCommandListener(this);
    display.setCurrent(cl);
  }

  private final void showBookmarks() {
    showSavedList(0);
  }

  private final void showSavedList(int flag) {
    if (Bookmarks.history.size() == 0) {
      showScreen(Strings.lookup(80), null);
      return;
    }
    ChoiceList cl = new ChoiceList(Strings.lookup(81));
    for (int i = 0; i < Bookmarks.history.size(); i++) {
      String s = (String)Bookmarks.history.elementAt(i);
      s = HtmlLexer.nullToEmpty(s);
      if (s.length() > 100)
        s = s.substring(0, 100);
      cl.append(s, null);
    }
    cl.setSelectedIndex(0, true);
    if (flag == 0)
      cl.addCommand(new Action(Strings.lookup(82), (short) 600, 4, 1));
    cl.addCommand(new Action(Strings.lookup(115), (short) 604, 4, 1));
    cl.addCommand(new Action(Strings.lookup(84), (short) 601, 4, 1));
    cl.addCommand(new Action(Strings.lookup(85), (short) 602, 4, 1));
    if (flag == 0)
      cl.addCommand(new Action(Strings.lookup(86), (short) 603, 3, 1));
    else
      cl.addCommand(backToPageCommand);
    cl.setCommandListener(this);
    display.setCurrent(cl);
  }

  private final void openInfoPanel() {
    Page page;
    int mode = (page = getCurrentTab().getActivePage()).getSizeHint() == 1 ? 4 : 0;
    String title = null;
    String id = null;
    try {
      title = page.getTitle();
      id = page.id;
    }
    catch (Exception e) {
    }
    PageWindow window = new PageWindow(this, (byte)5);
    addWindow(window);
    Page blank = Page.create();
    InfoPanel panel = new InfoPanel(this, window);
    if (!InfoPanel.initialized) {
      panel.init();
      InfoPanel.initialized = false;
    }
    window.setPanel(panel);
    window.pushPage(blank);
    panel.open(mode, title, id);
    repaintAll();
  }

  public final void launchPage(Page page) {
    PageWindow window = getCurrentTab();
    if (window.isLockedOut())
      return;
    if ((page == null) || (page.content == null))
      return;
    if (page.hasFlag(14))
      return;
    PageWindow.saveSelection(page);
    page.flags &= ~2;
    page.setState(9);
    ContextHelper helper = new ContextHelper(this, window, page, page.id, 0, null, null, null, null, null,
        page.getSizeHint(), null, 0);
    window.setIndicator(helper);
    helper.start();
  }

  private void launchCurrentPage() {
    launchPage(getCurrentTab().getActivePage());
  }

  private final void openFullImage(int zoom) {
    String url;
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
}
