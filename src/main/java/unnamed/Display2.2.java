package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * 主Canvas类
 */
public class Display2 extends BaseCanvas implements CommandListener {
	public WebClient webClient = null;
    public Display display = null;     // MIDP
    public Vector tabs = new Vector(4); // 子窗口
    public byte activeTab = -1;
    public int activeIndex = -1;
    public int focusIndex = -1;
    public static byte downloadMode = -1;
    public static byte keyMode = 0;
    public static byte pageData = 0;
    public static int backgroundColor = 16777215;
    public Buffer currentMenu = null;
    private Buffer pageRenderer = null;
    /** 回退列表缓存：元素为对象数组，[0] 为地址，[2] 为页面 */
    public Vector pageList = null;
    public byte[] pageData2 = null;
    private static boolean promoPending = false;    // 本次运行是否已自动显示过提示
    /*********************************************************************
     * image
     ********************************************************************/
    public Image[] icons = new Image[24];
    int bannerX = 0;
    int bannerY = 0;
    int[] bannerSize = new int[2];
    public short renderTimeMillis = 0;
	public static boolean dialogsEnabled = true;
    public static boolean enabled = true;
    /** 菜单项 */
    public Action leftItem;
    public Action exitCommand2;
    private Command addLinkCommand;
    public Action favoriteCommand;
    public Action bottomItem;
    public Action centerItem;
    public Command cancelCommand2;
    public Command copyCommand2;
    public Command bookmarkCommand2;
    public Command saveAsCommand;
    public Command homeCommand4;
    public Command backToPageCommand;
    private static int[] levelValues = {0, 0x33, 0x66, 0x99, 0xCC};

    public byte state = 0;
    public Session2 session = null;
    public static int screenWidth = 0;
    public static int cellWidth = 0;
    public static int pageHeight = 0;
    public static int contentTop = 0;
    public static byte loadState = 0;
    public static int[] pageMargins = {0,0};
    public static int[] areaBounds = {0,0};
    public static int lastError = 0;
    /************************************************************
            ** 服务变量                                          *
            *****************************************************************/
    public static String platformName = "java";
    public static String sdkTag = "";
    public static String buildNumber = "69";
    public static String buildNumber2 = "8.2.0.132";
    public static short languageCode = 1033;
    public final boolean isLocalPage(String url, PageWindow pagewindow) {
        if (url == null || pagewindow == null) {
            return false;
        }
        int index;
        if ((index = url.lastIndexOf('#')) == -1) {
            return false;
        }
        String anchor = url.substring(index + 1, url.length()), base = url.substring(0, index), pageBase, normalized;
        Page page;
        if ((page = pagewindow.currentPage()).url != null && (index = page.url.lastIndexOf('#')) != -1) {
        	pageBase = page.url.substring(0, index);
        } else {
        	pageBase = page.url;
        }
        if (HtmlLexer.isEmpty(pageBase)) {
            return false;
        }
        normalized = new UrlUtil(pageBase, false).normalize();
        boolean flag = false;
        if (anchor == null || anchor.length() == 0) {
            flag = base.equals(normalized);
        } else {
            if (base.length() == 0 || base.equals(normalized)) {
                boolean found = false;
                LayoutBox boxes[] = new LayoutBox[1];
                boxes[0] = page.rootBox;
                int offsets[] = new int[1];
                offsets[0] = -1;
                // 在页面中查找与锚点同名的元素，找到第一个即停止
                do {
                    byte element[] = page.document.findFrom(page.rootBox, 134217728L, null, boxes, offsets, 1);
                    if (element != null && anchor.equals(LayoutBox.getStringAttribute(element, Page.nameKey, 0))) {
                        byte target[] = element;
                        if (!page.isCompact()) {
                            target = page.document.findFrom(page.rootBox, -1970317581143301L, null, boxes, offsets, 1);
                        }
                        if (target != null) {
                            if (target != null) {
                                int position[] = page.positionOf(boxes[0], offsets[0]);
                                page.scrollTo(position[0], position[1]-2);
                            }
                            found = true;
                            refresh();
                        }
                    } else if (element != null) {
                        continue;
                    }
                    flag = found || base.length() == 0;
                    break;
                } while (true);
            }
            if (base.startsWith("ext:lp:")) {
                flag = true;
            }
        }
        return flag;
    }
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
            History.remove((Page)entry[2]);
            page = createStartPage();
            getActiveTab().setPageAt(page, index);
            break;
        }
        return page;
    }

    public final void showHelp2() {
		showScreen(Strings.get(547), null);
    }
    public final Page buildPage(String name) {
        DataSource source = null;
        Page page = null;
        try {
            if (name.startsWith("ext:lp:")) {
                name = name.substring("ext:lp:".length());
            }
            source = Session2.openResource();
            Vector vector = PageLoader.find(getMenu().store, name, source, this);
            source = null;
            if (vector != null && vector.size() > 0) {
                source = (DataSource)vector.elementAt(0);
            }
            if (source != null) {
                Page localPage;
                (localPage = Page.createSized(2, 4)).setUrl(new StringBuffer().append("ext:lp:").append(name).toString());
                localPage.flags |= 4;
                localPage.setOption(9);
                localPage.setOption(14);
                localPage.setBounds(loadState, screenWidth, pageHeight-loadState);
                localPage.setSize(cellWidth, pageHeight-localPage.offsetY);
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
                byte[] helpData = LocaleLoader.updateState();
                try {
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(helpData);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    BufferedInput input = new BufferedInput(byteStream);
                    PageLoader pageloader;
                    (pageloader = new PageLoader(this, getActiveTab(), page, dataStream, input)).readHeader();
                    pageloader.readBody();
                    pageloader.complete();
                }
                catch (Exception ex) {}
            } else if ((new StringBuffer()).append("ext:lp:").append(name).toString().equals("ext:lp:lp_history")) {
                page.setUrl("ext:lp:lp_history");
                try {
                    page.clear();
                    page.setTitle(Strings.get(57));
                    page.setOption(13);
                    getMenu();
                    Session2.fillHistory(page);
                }
                catch (Exception ex) {}
            }
        }
        return page;
	}
    private final void startUpdate(Object[] os) {
        String[] num = (String[])os[5];
        String[] txt = (String[])os[6];
        try {
            String number = BrowserController.findValue(num, txt, "ext:num");
            String text = BrowserController.findValue(num, txt, "txt");
            String url = BrowserController.findValue(num, txt, "url");
            ByteUtil.updateNumber = number;
            ByteUtil.updateText = text;
            new WorkerThread(10, this).start();
            if (HtmlLexer.notEmpty(url)) {
                navigateTo(url, 0);
            } else {
                scheduleAction((byte) 12);
            }
        }
        catch (Exception e) {}
    }
    private final void cycleStyle() {
        applyStyle((Config.style + 1) % Config.styleCount(), 31);
    }
    public final boolean refreshNotice(int i)
    {
        boolean noticeShown = false;
        if(i == 0){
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

    private final void resetSession(boolean flag)
    {
        byte oldStyle = Config.style;
        if(flag)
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
        showSettings();
        LocaleLoader.reload();
        Config.save();
        PageWindow.initMenu();
        getCurrentTab().dispose();
        buildMainMenu();
    }
	public final void buildMainMenu() {
        Buffer menu;
        PageWindow pagewindow = new PageWindow(this, (byte)1);
        (menu = new Buffer(2, 2, this)).addItem(Strings.get(359), (byte) 46, null);
        menu.addItem(Strings.get(360), (byte) 52, null);
        pagewindow.setMenu(menu);
        Page page;
        (page = Page.create()).setType(2);
        pagewindow.pushPage(page);
        handleWindow(pagewindow);
        buildSettingsPage(page);
        refresh();
    }

	private final void openFavorites() {
		Page page;
		if ((page = openLocalPage("lp_favor")) != null) {
			getActiveTab().pushPage(page);
			getActiveTab().refreshCommands();
			refresh();
		}
	}
	private final void applyMode(int mode) {
		Config.fileMode = (byte) mode;
		Config.save();
		resetState();
		refresh();
	}

	private void setPalette(int i) {
		byte level;

		if (i < levelValues.length && i >= 0) {
			level = (byte) i;
		} else {
			level = 0;
		}
		if (Config.dimLevel == level) {
			return;
		}
		Config.dimLevel = level;
		Config.save();
		if (Device.supportsAlpha()) {
			icons[20] = null;
			icons[16] = null;
		}
		refresh();
	}

	public final void drawTiledBackground(Painter graphics, int x, int y, int width, int height, boolean clip)
	{
		if (Config.dimLevel <= 0) return;
		if (!Device.supportsAlpha() || !Device.supportsTransparency()) return;
		int color = levelValues[Config.dimLevel];
		if (Device.supportsAlpha() && Device.supportsTransparency()) {
			// 用着色后的 16x16 小图平铺出遮罩
			if (icons[20] == null) {
				try {
					Image img = Image.createImage(16, 16);
					Graphics g = img.getGraphics();
					g.setColor(0);
					g.fillRect(0, 0, 16, 16);
					icons[20] = ImageLoader.tint(color, img);
				} catch (Exception e) {
				}
			}
			graphics.save();
			if (clip) {
				graphics.clipRect(x, y, width, height);
			} else {
				graphics.target.setClip(x, y, width, height);
			}
			int iconWidth = icons[20].getWidth();
			int iconHeight = icons[20].getHeight();
			for (int itemX = x; itemX < x + width; itemX += iconWidth) {
				for (int itemY = y; itemY < y + height; itemY += iconHeight) {
					if (clip) {
						graphics.drawImage(icons[20], itemX, itemY, 20);
					} else {
						graphics.target.drawImage(icons[20], itemX, itemY, 20);
					}
				}

			}

			graphics.restore();
		}
	}
    public final int applyStyle(int i, int j)
    {
        int k;
        if((k = Config.findStyle(i)) >= 0)
        {
            if((j & 1) == 1 && Config.style != k)
            {
                Config.style = (byte)k;
                Config.save();
            }
            Page.linkStyle = (new StringBuffer()).append("color:#").append(Integer.toHexString(Config.colors[142])).append(";").toString();
            if(Flags.has(j, 2))
            {
                clearImageCache();
            }
            if(Flags.has(j, 4))
            {
                Refresher.post(2, null);
                PageWindow.initMenu();
            }
            if(Flags.has(j, 8))
            {
                refresh();
            }
            if(Flags.has(j, 16))
            {
                Config.applyColors();
            }
        }
        return k;
    }
    public final int applyStyleAll(int i) {
	    return applyStyle(i, 31);
    }
	private final void drawBanner(PageWindow pagewindow) {
		if(!KeyMapping.isEnabled()||pagewindow.hasDialog())
			return;
		if (pageRenderer == null)
			createBanner();
		int i = (cellWidth - ByteUtil.textWidth(
				downloadMode, "1.国国国国国国国")) / 2;
		pagewindow.showMenuFor(null, i, areaBounds[0]-5,
				pageRenderer);
		refresh();
	}
    private void createBanner()
    {
        if(pageRenderer != null)
        {
            pageRenderer = null;
        }
        pageRenderer = new Buffer(12, -125, this);
        KeyMapping.fillLabelMenu(pageRenderer);
    }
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
    private static boolean isDescriptorType(String mimeType)
    {
        String mtype;
        if(HtmlLexer.notEmpty(mtype = mimeType) && (mtype.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor") || mtype.toLowerCase().equals("application/java-archive")))
        {
            return true;
        } else
        {
            return false;
        }
    }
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
    public final void goHome() {
        openPageList(2, 0);
    }
    /**
    	 * 构建下载页面
    	 */
    private void buildDownloadPage(PageWindow pagewindow, byte[] filename, byte[] filesize, String url, boolean extraNote) {
    	PageWindow pagewindow1 = new PageWindow(this);
    	Page page;
    	(page = Page.create()).transientPage = true;
    	page.setType(7);
    	pagewindow1.pushPage(page);
    	try {
    		pagewindow.setChild(pagewindow1);
    	} catch (Exception exception) { } 
    	try {
    		page.url = url;
    		page.beginLayout();
    		page.beginBody();
    		page.setTitleBytes(filename);
    		page.addText(Strings.get(627));
    		byte nameKey[] = ByteUtil.toBytes("dwfn");
    		int name_rows = ByteUtil.lineHeight(Display2.downloadMode) + 4;
    		page.addTextField(0, nameKey, null, filesize, cellWidth, name_rows, 1024, 1, 0, false, false, false, false);
    		page.addText(Strings.get(629));
    		int style = page.addForm(ByteUtil.toBytes(url), 1, 0, null, null);
    		byte dirKey[] = ByteUtil.toBytes("dwurl");
    		String dir;
    		if (url.equals("ext:pagesave")) {
    			dir = Downloader.pageSaveDir;
    		} else {
    			dir = Downloader.downloadDir;
    		}
    		byte dirValue[] = ByteUtil.toBytes(dir == "/" ? Strings.get(630) : dir);
    		page.addInput(style, dirKey, dirKey, dirValue, dirValue, null, -1, cellWidth, name_rows, 2, 0);
    		page.addHidden(style, "down", new String(filename, "UTF-8"), Display2.downloadMode);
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
    		page.endBody();
    		page.finishLayout();
    	}//try
    	catch (Exception e1){ } 
    	pagewindow1.setCommands(null, favoriteCommand);
    	refresh();
    }

    public final void onPageSaved(Page page) {
		if (page.url.equals("ext:pagesave"))
		{
			openPageList(1, 1);
		} else
		{
			openPageList(1, 0);
		}
	}

	private final void saveDownload(Page page) {
		if (getCurrentTab().currentPage().url == "ext:dwsave")
			try {
				if (saveFiles(getActiveTab().extra, page))
				{
					closeSession();
					setMode(2);
					Downloader.monitor.update();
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
		refresh();
	}
    private boolean saveFiles(Object obj, Page page)
    {
        setMode(1);
        if(Downloader.monitor != null)
        {
            if(obj instanceof String[])
                if(page != null)
                {
                    String names[][];
                    obj = setFileName(BrowserController.findValue((names = page.document.collectAllNames())[0], names[1], "dwfn"), obj);
                }
            if(obj instanceof String[])
            {
                Downloader.enqueue((String[])obj, Downloader.downloadDir);
                return true;
            }
            if(obj instanceof String[][] && page != null)
            {
                String names[][] = page.document.collectAllNames();
                boolean flag = false;
                Exception exception = null;
                for(int i = 0; i < ((String[][])obj).length; i++)
                {
                    try
                    {
                        if(!BrowserController.findValue(names[0], names[1], HtmlLexer.concat("file", (new StringBuffer()).append("").append(i).toString())).equals(""))
                        {
                            Downloader.enqueue(((String[][])obj)[i], Downloader.downloadDir);
                            flag = true;
                        }
                    }
                    catch(Exception exception1)
                    {
                    if(exception == null)
                        exception = exception1;
                    }
                }
                if(exception != null)
                {
                    if(exception.toString().trim().equals("java.lang.Exception: exist"))
                        showScreen(Strings.get(492), null);
                    else
                        showSaveError();
                } else
                if(!flag)
                    showScreen(Strings.get(493), null);
                return flag;
            }
            return false;
        } else
        {
            return false;
        }
    }
    private static Object setFileName(String filename, Object obj1)
    {
        Object obj = obj1;
    	String fields[];
        if(filename == null || filename.length() <= 0 || (fields = (String[])obj1).length < 3)
        	return obj;
        try {
        	if (fields[3] != filename)
                fields[3] = filename;
        } catch (Exception e) {}
        obj = obj1;
        return obj;
    }
	public final void closeSession() {
		getCurrentTab().dispose();
		refresh();
		if (getActiveTab() != null) {
			getActiveTab().extra = null;
			getActiveTab().data = null;
		}
		Device.releaseMemory();
	}
	private final void openDownload(Page page) {
		String names[][];
		String fileName = BrowserController.findValue((names = page.document.collectAllNames())[0], names[1], "dwfn");
		Downloader dl = new Downloader(this);
		dl.download(Downloader.downloadDir, fileName, getActiveTab().data);
	}

    private final void showInputBox()
    {
        int i = 512;
        i = Device.getInstance().maxTextSize(i);
        TextBox textbox = new TextBox(Strings.get(685), "", i, 4);
        textbox.addCommand(addLinkCommand);
        textbox.addCommand(backToPageCommand);
        textbox.addCommand(bookmarkCommand2);
        textbox.addCommand(saveAsCommand);
        textbox.addCommand(copyCommand2);
        textbox.setCommandListener(this);
        display.setCurrent(textbox);
    }
    public final void openLink(PageWindow pagewindow, String fields[])
    {
        openLinkInternal(pagewindow, fields, (byte)0);
    }
    private void openLinkInternal(PageWindow pagewindow, String fields[], byte mode)
    {
        try
        {
            PageWindow target = pagewindow == null ? getCurrentTab() : pagewindow;
            String padded[] = new String[7];
            System.arraycopy(fields, 0, padded, 0, fields.length);
            String link[] = UrlUtil.normalizeLink(padded[0], padded[1], padded[2], padded[3], padded[4], padded[5], padded[6]);
            if(mode != 0 || !isJavaAppFile(fields[0]) && !isDescriptorType(fields[5]) || Session2.networkMode != 1 || !HtmlLexer.notEmpty(Session2.serverUrls[1]) || !Config.wapDownloadEnabled || ContextHelper.activeCount >= 2) {
                Page page = Page.create();
                buildLinkPage(page, link, (byte)0);
                target.pushPage(page);
            } else {
                // 通过服务器请求下载页，本地下载选项打包在 client_data 中
                if(link != null)
                {
            		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                    if(isJavaAppFile(link[0]) || isDescriptorType(link[5]))
                    {
                        dataoutputstream.writeUTF(Strings.get(123));
                    } else
                    {
                        dataoutputstream.writeUTF(Strings.get(124));
                    }
            		dataoutputstream.writeUTF(HtmlLexer.join("ext:dwbywap:", "||", link[0]));
                    if(Device.supportsDownloadList())
                    {
                        dataoutputstream.writeUTF(Strings.get(125));
                        dataoutputstream.writeUTF(joinFields("ext:add_dl/", link));
                    }
                    dataoutputstream.writeUTF(Strings.get(126));
                    dataoutputstream.writeUTF("ext:back");
                    char encoded[] = Base64.encode(bytearrayoutputstream.toByteArray());
					String clientData = HtmlLexer.escape(new String(encoded));
                    String extension;
                    String name;
                    if(HtmlLexer.notEmpty(name = FileConn.fileName(HtmlLexer.escape(link[3]))) && name.indexOf('.') != -1)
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
                    String keys[] = (new String[] {
                        "ucparam_fr", "ucparam_pf", "ucparam_ve", "client_data", "caller", "request_id", "request_type", "language", 
                        "resource_type", "resource_name", "resource_url", "extra_info"
                    });
                    String values[] = (new String[] {
                        platformName, buildNumber, buildNumber2, clientData, "uc-java", "0", "0", String.valueOf(languageCode), extension, link[3], link[0], (new StringBuffer()).append("size:").append(link[6]).toString()
                    });
                    String wapLink = HtmlLexer.join("t:wsr", "|", Session2.serverUrls[1]);
                	startRequest(BrowserController.makeItem(wapLink, 1, 0, "UTF-8", null, 1, 0, keys, values, null, null, null),
                            BrowserController.makeItemAt(pagewindow, 3, BrowserController.defaultTarget(3)));
                }
            }
            refresh();
            return;
        }
        catch(Exception exception)
        {
        }
        return;
    }
    private void buildLinkPage(Page page, String fields[], byte mode)
    {
        String link[] = fields;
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
				page.beginLink(HtmlLexer.join("ext:dwbywap:", "||", link[0]), null);
				page.setStyle(Page.linkStyle);
				page.addText(label);
				page.endLink();
			} else
			{
				page.beginLink(HtmlLexer.join("ext:dwbywap:", "||", link[0]), null);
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
			if(mode == 0)
			{
				String backLabel = Strings.get(126);
				page.addText("  ");
				page.beginLink("ext:back", null);
				page.setStyle(Page.linkStyle);
				page.addText(backLabel);
				page.endLink();
			}
			getMenu();
			Session2.addDownloadOptions(page, options);
			page.endBody();
			page.finishLayout();
        }
        catch (Exception e) {}
    }
}
