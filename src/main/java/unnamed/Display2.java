package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class Display2 extends BaseCanvas implements CommandListener {
    public WebClient webClient = null;
    public Display display = null;
    public Vector tabs = new Vector(4);
    public byte activeTab = -1;
    public int activeIndex = -1;
    public int focusIndex = -1;
    public static byte downloadMode = -1;
    public byte state2;
    public static byte keyMode = 0;
    public static int backgroundColor = 0xFFFFFF;
    public Vector pageList = null;
    public byte[] pageData2 = null;
    public static String currentUrl = "";
    public Stack history = new Stack();
    public Image[] icons = new Image[24];
    int bannerX = 0;
    int bannerY = 0;
    public static boolean enabled = true;
    public static boolean cookiesEnabled = false;
    public Action backCommand2 = new Action(Strings.get(417), (short) -1);
    public Action banner = new Action(Strings.get(423), (short) -1);
    public Action homeCommand2;
    public Action exitCommand;
    public Action stopCommand;
    public Action reloadCommand;
    public Action leftSoftKey;
    private Command addLinkCommand;
    public Action favoriteCommand;
    public Action copyCommand;
    public Action bottomItem;
    public Action searchCommand;
    public Action centerItem;
    public Action helpCommand;
    public Action helpCommand2;
    private Command pasteCommand;
    public Command cancelCommand2;
    private Command searchTextCommand;
    private Command findCommand;
    private Command doneCommand;
    private Command moveDownCommand;
    private Command selectAllCommand;
    public Command homeCommand3;
    public Command copyCommand2;
    public Command bookmarkCommand2;
    public Command saveAsCommand;
    public Command homeCommand4;
    public Command backToPageCommand;
    public Command backToPageCommand2;
    private Command closeCommand2;
    public Command closeCommand;
    public Command backCommand;
    public Command returnCommand;
    public byte state = 0;
    public int actionCount = 0;
    public Session2 session = null;
    public static byte lastKey2 = 0;
    public static int screenWidth = 0;
    public static int canvasHeight = 0;
    public static int cellWidth = 0;
    public static int contentTop = 0;
    public static int[] pageMargins = {0, 0};
    public static int[] lowerBounds = {0, 0};
    public static int[] areaBounds = {0, 0};
    public static int headerHeight = 0;
    public static int fontSize = 0;
    public static int maxCache = 0;
    public static String lastUrl = "";
    public static String lastHost = "";
    public static short languageCode = 1033;
    private PageFinder currentPage;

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
        if (command.getLabel().length() == 0 &&
                command.getCommandType() == Command.SCREEN &&
                displayable instanceof ChoiceList) {
            ChoiceList choiceList = (ChoiceList) displayable;
            if (choiceList.listType != 2) {
                return choiceList.selectCommand;
            }
        }
        return command;
    }

    /**
     * 处理 Action 类型的命令
     */
    private boolean processAction(Command command, Displayable displayable) {
        if (!(command instanceof Action)) {
            return false;
        }

        Action action = (Action) command;
        Display2 self = this;
        Displayable current = displayable;

        switch (action.id) {
            case 600:
                self.handleBookmarkInsert(current);
                break;
            case 601:
                self.handleBookmarkDelete(current);
                break;
            case 602:
                self.handleBookmarkMenu(current);
                break;
            case 603:
                self.display.setCurrent((Displayable) self.history.pop());
                break;
            case 604:
                self.handleBookmarkEdit(current);
                break;
            case 605:
                self.handleBookmarkSave(current);
                break;
            case 606:
                self.display.setCurrent((List) self.history.pop());
                break;
            case 607:
                self.addToClipboard(((TextBox) current).getString(), self);
                break;
            case 608:
                self.resetToCurrent();
                break;
            case 700:
                self.handleClipboardSelect(current);
                break;
            case 800:
                self.handlePhoneDial(current);
                break;
            case 900:
                self.handleUrlKeySelect(current);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 处理书签插入
     */
    private void handleBookmarkInsert(Displayable displayable) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex == -1) {
            display.setCurrent((Displayable) history.pop());
            return;
        }

        String text = (String) Bookmarks.entries.elementAt(selectedIndex);
        Displayable previous = (Displayable) history.pop();

        try {
            if (previous instanceof TextBox) {
                // 插入到文本框
                TextBox box = (TextBox) previous;
                if (text.length() > box.getMaxSize() - box.size()) {
                    String message = Strings.get(142);
                    showScreen(message, null);
                    history.push(box);
                    return;
                }
                insertTextToTextBox(box, text);
            } else if (previous instanceof Form) {
                // 插入到表单的 TextField
                Form form = (Form) previous;
                if (!insertTextToForm(form, text)) {
                    history.push(form);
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
     * 处理书签删除
     */
    private void handleBookmarkDelete(Displayable displayable) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex != -1) {
            Bookmarks.entries.removeElementAt(selectedIndex);
            ((List) displayable).delete(selectedIndex);
        }
    }

    /**
     * 处理书签菜单
     */
    private void handleBookmarkMenu(Displayable displayable) {
        if (!Bookmarks.entries.isEmpty()) {
            history.push((List) displayable);
            ByteUtil.showConfirm(display, Strings.get(158), displayable, 0, 0, closeCommand);
        }
    }

    /**
     * 处理书签编辑
     */
    private void handleBookmarkEdit(Displayable displayable) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex == -1) {
            showUrl(Strings.get(80));
            return;
        }

        history.push(displayable);
        String url = (String) Bookmarks.entries.elementAt(selectedIndex);
        int maxLen = Device.getInstance().limitTextSize(url.length() + 512);

        TextBox editBox = new TextBox(new StringBuffer().append("[").append(selectedIndex).append("]").toString(), url, maxLen, TextField.ANY);
        editBox.addCommand(new Action(Strings.get(82), (short) 605));
        editBox.addCommand(new Action(Strings.get(86), (short) 606, 3, 3));
        editBox.setCommandListener(this);
        display.setCurrent(editBox);
    }

    /**
     * 处理书签保存：标题中的 [n] 是条目下标
     */
    private void handleBookmarkSave(Displayable displayable) {
        TextBox editBox = (TextBox) displayable;
        String title = editBox.getTitle();
        String content = editBox.getString();
        int index = Integer.parseInt(title.substring(1, title.length() - 1));
        List list = (List) history.pop();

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
     * 处理剪贴板选择
     */
    private void handleClipboardSelect(Displayable displayable) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex != -1) {
            String text = (String) Bookmarks.inputHistory.elementAt(selectedIndex);
            TextBox textBox = (TextBox) history.pop();
            textBox.setString(text);
            display.setCurrent(textBox);
        }
    }

    /**
     * 处理电话拨号
     */
    private void handlePhoneDial(Displayable displayable) {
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
    private void handleUrlKeySelect(Displayable displayable) {
        int selectedIndex = ((List) displayable).getSelectedIndex();
        if (selectedIndex != -1) {
            try {
                String key = (String) Bookmarks.keywords.elementAt(selectedIndex);
                Form form = (Form) history.pop();
                ((TextField) form.get(0)).setString(key);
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
            textBox.insert(text, textBox.getCaretPosition());
        } catch (Exception e) {
            textBox.setString(new StringBuffer().append(textBox.getString()).append(text).toString());
        }
    }

    /**
     * 将文本插入到 Form 的第一个 TextField；文本过长时返回 false
     */
    private boolean insertTextToForm(Form form, String text) {
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField) {
                TextField textField = (TextField) item;
                if (text.length() > textField.getMaxSize() - textField.size()) {
                    showUrl(Strings.get(142));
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
        ActiveScreen screen = getCurrentTab();

        // 对于 TextBox
        if (displayable instanceof TextBox) {
            handleTextBoxCommand(command, (TextBox) displayable, screen);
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
    private void handleTextBoxCommand(Command command, TextBox textBox, ActiveScreen screen) {
        String text = textBox.getString();

        if (command == addLinkCommand) {
            if (text != null && text.trim().length() > 0) {
                String url = text;
                Display2 self = this;
                Page page = Page.create();
                String[] parts = new String[]{url, null, null, null, null, null, null};
                self.loadPage(page, UrlUtil.buildUrl(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], parts[6]), (byte) 1);
                self.addTab((byte) 2, page, (byte) 0);
            }
            resetToCurrent();
            return;
        }

        if (command == pasteCommand) {
            ActiveScreen current = getCurrentTab();
            if (current.inputMode == 1) {
                current.inputPage.insertText(text.toCharArray());
            } else {
                screen.getActivePage().insertText(text.toCharArray());
            }
            resetToCurrent();
        } else if (command == cancelCommand2) {
            if (isInTabMode()) {
                ContentHolder.getInstance(this).setText(text);
            } else {
                getTabs().setText(text, 0);
            }
            resetToCurrent();
        } else if (command == findCommand) {
            boolean result = false;
            if (HtmlLexer.isNotEmpty(text)) {
                result = getCurrentTab().typeText(text);
            }
            resetToCurrent();
            if (!result) {
                WebClient.engine.showPanel(Strings.get(184));
            }
        } else if (command == backToPageCommand || command == backToPageCommand2) {
            resetToCurrent();
        } else if (command == bookmarkCommand2) {
            textBox.setString(""); // 清空
        } else if (command == saveAsCommand || command == homeCommand4) {
            history.push(display.getCurrent());
            showBookmarks();
        } else if (command == homeCommand3) {
            history.push(display.getCurrent());
            showTabList();
        } else if (command == copyCommand2) {
            addToClipboard(textBox.getString(), (Displayable) null);
        }

        redrawScreen();
    }

    /**
     * 处理 List 类型的命令
     */
    private void handleListCommand(Command command, Displayable displayable) {
        if (command == backToPageCommand || command == backToPageCommand2) {
            if (history != null) {
                history.removeAllElements();
            }
            resetToCurrent();
        } else if (command == selectAllCommand) {
            ((List) displayable).getSelectedFlags(Bookmarks.selectedFlags);
            applyActions(Bookmarks.selectedFlags);
        } else if (command == doneCommand) {
            openFullImage(((List) displayable).getSelectedIndex());
        } else if (command == moveDownCommand) {
            handleClipboardAction(((List) displayable).getSelectedIndex());
        }

        redrawScreen();
    }

    /**
     * 处理 Form 类型的命令
     */
    private void handleFormCommand(Command command, Form form) {
        if (command == closeCommand2 || command == backToPageCommand || command == backToPageCommand2) {
            resetToCurrent();
            return;
        }

        TextField urlField = (TextField) form.get(0);
        if (command == searchTextCommand) {
            ChoiceGroup group = (ChoiceGroup) form.get(1);
            String url = urlField.getString();

            addToHistory(url, Bookmarks.keywords);
            getMenu().setSearchEngine(group.getSelectedIndex());

            resetToCurrent();
            form.delete(1);

            String message = getMenu().getSearchUrl();
            if (message != null) {
                openPage(ByteUtil.replace(message, "%s", UrlUtil.encode(url)), 0, 9,
                        addTab((byte) 0, null, (byte) 4));
            }
        } else if (command == saveAsCommand) {
            history.push(form);
            showBookmarks();
        } else if (command == bookmarkCommand2) {
            urlField.setString("");
        } else if (command == copyCommand2) {
            addToClipboard(urlField.getString(), (Displayable) null);
        } else if (command == homeCommand3) {
            history.push(form);
            showHistoryList();
        }
    }

    /**
     * 处理通用命令
     */
    private void handleGenericCommand(Command command) {
        if (command == backToPageCommand || command == backToPageCommand2) {
            resetToCurrent();
        } else if (command == closeCommand) {
            Bookmarks.entries.removeAllElements();
            display.setCurrent(this);
            history.pop();
        } else if (command == returnCommand || command == backCommand) {
            display.setCurrent((Displayable) history.pop());
        }
    }

    public final void resetToCurrent() {
        display.setCurrent(this);
        ActiveScreen screen = getCurrentTab();
        if (screen != null) {
            Page page = screen.getActivePage();
            if (page != null) {
                page.redrawCount++;
            }
        }
    }

    public final void scheduleAction(byte code) {
        dispatchAction(code, (byte) -128, null);
    }

    /**
     * @param code 事件号
     * @param arg  事件参数
     * @param data 事件数据
     */
    public final void dispatchAction(byte code, byte arg, Object data) {
        if (code == (byte) 999) {
            clearHeap();
            System.gc();
            Runtime.getRuntime().gc();
        } else if (code == (byte) 111) {
            ScreenController.instance.update();
        }

        switch (code) {
            case -128:
                TextEditor.getInstance().handleAction(arg);
                break;
            case -127:
                if (!getCurrentTab().showPopupMenu(code, (byte) -1, (Object) null)) {
                    exit();
                }
                break;
            case -126:
                getTabs().selectItem((int) arg);
                break;
            case -124:
                getCurrentTab().activateAt(getCurrentTab().getCurrentPage(), arg);
                break;
            case -122:
                if (Downloader.instance == null) {
                    return;
                }
                Downloader.instance.handleAction(arg);
                break;
            case -121:
                getCurrentTab().menu.onCommand(arg);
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
                buildMainMenu();
                break;
            case -98: {
                String[] params = (String[]) data;
                if (params != null) {
                    handleAction(getCurrentTab(), params, (byte) 1);
                }
                break;
            }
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
                    showPanel(message);
                }
                break;
            }
            case -96: {
                Page page = (Page) data;
                if (page != null) {
                    getCurrentTab().showPage(page);
                }
                break;
            }
            case -95:
                getCurrentTab().finishLoading();
                break;
            case -56:
                webClient.gameCanvas = new GameCanvas(webClient, 3);
                this.display.setCurrent(webClient.gameCanvas);
                break;
            case -12:
                UiHelper.showStatus();
                break;
            case 1:
                goToStartPage();
                break;
            case 2: {
                Display2 self = this;
                if (Device.isTouchDevice() && Config.directInput && !WebClient.engine.getCurrentTab().isBusy()) {
                    ContentHolder.getInstance(self).open((byte) 1);
                } else {
                    ContentHolder.getInstance(self).open(currentUrl, (byte) 1);
                }
                break;
            }
            case 4:
                showSettings();
                break;
            case 5:
                showAbout();
                break;
            case 6:
                showFavorites();
                break;
            case 7:
                navigateTo("ext:lp:lp_help", 0);
                break;
            case 8:
                navigateTo("ext:lp:lp_history", 0);
                break;
            case 9:
                Session2.showInfo(getCurrentTab().getActivePage());
                break;
            case 11:
                if (!getCurrentTab().navigate((byte) 1)) {
                    runPendingAction();
                }
                break;
            case 12:
                getCurrentTab().navigate((byte) -1);
                break;
            case 13:
                showPageInfo();
                break;
            case 14:
                savePage();
                break;
            case 15:
                setOption(HtmlLexer.parseInt((String) data, 0), 31);
                break;
            case 16:
                if (getCurrentTab().showPopupMenu(code, (byte) -1, data)) {
                    redrawScreen();
                } else {
                    openLink(data);
                }
                break;
            case 21:
                openNewWindow();
                break;
            case 22:
                closeWindow();
                break;
            case 23:
                newTab();
                redrawScreen();
                break;
            case 24:
                showWindowList();
                break;
            case 25:
                switchWindow();
                break;
            case 28:
                showFindDialog();
                break;
            case 29:
                showClipboard();
                break;
            case 33:
                copyPageUrl();
                break;
            case 34:
                sendPageUrl();
                break;
            case 35: {
                ContentHolder holder = getTabs();
                holder.open((byte) 2);
                currentPage = new PageFinder(getCurrentTab().getActivePage(), holder);
                break;
            }
            case 36:
                showDownloadList();
                break;
            case 38:
                showHistory(1);
                break;
            case 41:
                handleDownload(data);
                break;
            case 43:
                applyData((Object[]) data);
                break;
            case 44:
                showInputHistory();
                break;
            case 45:
                this.focusIndex = activeIndex;
                setState((byte) 4, false);
                showLayoutMenu();
                break;
            case 46:
                if (!getCurrentTab().showPopupMenu(code, (byte) -1, (Object) null)) {
                    changeZoom(false);
                }
                break;
            case 47:
                showSkinMenu();
                break;
            case 50:
                handleAction(getCurrentTab(), (String[]) data, (byte) 0);
                break;
            case 52:
                if (!getCurrentTab().showPopupMenu(code, (byte) -1, (Object) null)) {
                    changeZoom(true);
                }
                break;
            case 53:
                showFileManager();
                break;
            case 54:
                trySwitchMode(0);
                break;
            case 55:
                this.display.setCurrent(null);
                break;
            case 56:
                setImageMode(2);
                break;
            case 57:
                setImageMode(1);
                break;
            case 58:
                setImageMode(0);
                break;
            case 61:
                showDialer();
                break;
            case 62:
                runPendingAction();
                break;
            case 63:
                showHelp();
                break;
            case 64:
                showShortcuts();
                break;
            case 65:
                UiHelper.hideStatus();
                break;
            case 66:
                if (HtmlLexer.isNotEmpty(Config.customUrl)) {
                    openUrl(Config.customUrl);
                }
                break;
            case 67:
                selectInput(0);
                break;
            case 68:
                selectInput(1);
                break;
            case 71:
                moveFocus(0, 1);
                break;
            case 74:
                if (!getCurrentTab().showPopupMenu(code, (byte) -1, data)) {
                    Downloader.instance.addTask((DownloadTask) data);
                }
                break;
            case 75:
                setFontSize(0);
                break;
            case 76:
                setFontSize(1);
                break;
            case 77:
                setFontSize(2);
                break;
            case 78:
                setFontSize(3);
                break;
            case 79:
                setFontSize(4);
                break;
            case 81:
                showPageSource();
                break;
            case 82:
                setScreenMode((byte) 1);
                break;
            case 83:
                showBookmark();
                break;
            case 84:
                hideBookmark();
                break;
            case 85:
                disableBookmark();
                break;
            case 86:
                deleteBookmark();
                break;
            case 87:
                enableBookmark();
                break;
            case 88:
                openBookmarkManager();
                break;
            case 89:
                toggleSound();
                break;
            case 91:
                handleClipboardAction(1);
                break;
            case 94:
                handleClipboardAction(4);
                break;
            case 95:
                if (HtmlLexer.isNotEmpty(Session2.lastUrl)) {
                    openUrl(Session2.lastUrl);
                }
                break;
            case 97:
                refreshAll();
                break;
            case 98:
                applyOption(arg);
                break;
            case 99:
                showTools();
                break;
            case 100:
                processResult(data);
                break;
            case 102:
                getCurrentTab().activateAt(-1, -1);
                break;
            case 103:
                savePageData((Page) data);
                break;
            case 104:
                clearCache();
                break;
            case 105:
                reloadPage((Page) data);
                break;
            case 106:
                showPreferences();
                break;
            case 108:
                closePage((Page) data);
                break;
            case 120:
                drawBanner(getCurrentTab());
                break;
            case 121:
                restoreState(data);
                break;
            case 122:
                getCurrentTab().getActivePage().relayout();
                redrawScreen();
                break;
            case 123:
                if (getCurrentTab().canNavigate()) {
                    toggleTheme();
                }
                break;
            case 124:
                if (getCurrentTab().canNavigate()) {
                    toggleOption();
                }
                break;
            default:
                break;
        }
    }

    private void toggleSound() {
        showScreen(Strings.get(SelectionManager.getInstance().isPaused() ? 167 : 168), null);
        SelectionManager.getInstance().start();
    }

    private void enableBookmark() {
        ActiveScreen screen = getCurrentTab();
        int menuIndex = ListHandler.indexOf(screen.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().setState(menuIndex, 1);
        }
    }

    private void deleteBookmark() {
        ActiveScreen screen = getCurrentTab();
        int menuIndex = ListHandler.indexOf(screen.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().delete(menuIndex);
        }
    }

    private void disableBookmark() {
        ActiveScreen screen = getCurrentTab();
        int menuIndex = ListHandler.indexOf(screen.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().setState(menuIndex, 0);
        }
    }

    private void hideBookmark() {
        ActiveScreen screen = getCurrentTab();
        int menuIndex = ListHandler.indexOf(screen.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().hide(menuIndex);
        }
    }

    private void showBookmark() {
        ActiveScreen screen = getCurrentTab();
        int menuIndex = ListHandler.indexOf(screen.getActivePage());
        if (menuIndex != -1) {
            ListHandler.getInstance().show(menuIndex);
        }
    }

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
}
