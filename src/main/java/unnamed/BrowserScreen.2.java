package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// Browser canvas: tab handling, key and pointer input, and painting.
public class BrowserScreen extends BaseCanvas implements CommandListener {

	public WebClient webClient = null;

	public Display display = null;

	public Vector tabs = new Vector(4);

	public byte activeTab = -1;

	public int activeIndex = -1;

	public int focusIndex = -1;

	public static byte downloadMode = -1;

	private int lastAlpha = 0;

	public byte state2;

	public static byte layoutMode = 0;

	public static byte keyMode = 0;

	public static int backgroundColor = 16777215;

	private boolean hasMultipleTabs = false;
	private Menu pageRenderer = null;
	public byte[] pageData2 = null;
	public static Page homePage = null;

	public short renderTimeMillis = 0;
	public static long lastActionTime = 0L;

	private static long paintStartTime;
	public Action leftSoftKey;
	public Action openCommand;
	public Action exitCommand2;
	public Action extraSoftKey;
	public Action centerItem;

	public Command cancelCommand2;

	private boolean firstRun = true;

	private int pendingKeyCode = 0;

	public byte state = 0;
	public int actionCount = 0;
	private byte clickState = 0;

	public byte panelState = 0;

	private static byte extraLayerFlag = 0;

	public Session2 session = null;

	public static int screenWidth = 0;
	public static int canvasHeight = 0;
	public static int cellWidth = 0;
	public static int pageHeight = 0;
	public static int contentTop = 0;
	public static int[] pageMargins = new int[] {0, 0};
	public static int[] lowerBounds = new int[] {0,
			0};

	private static int tabBarTop = 0;

	public static int[] areaBounds = new int[] {0, 0};
	public static int headerHeight = 0;
	public static int lastError = 0;
	private static int screenHeight = 0;
	public static int counter = 0;
	public static boolean enabled2 = true;

	public final void layout() {
		screenWidth = getWidth();
		canvasHeight = getHeight();
		int barHeight = ByteUtil.getFontHeight(downloadMode);
		ByteUtil.applyFont(this.lastAlpha);
		barHeight += 2;
		if (canvasHeight < 150) {
			++barHeight;
		}

		int fontBarHeight = barHeight;
		this.hasMultipleTabs = this.tabs.size() > 1;
		if (this.hasMultipleTabs && (canvasHeight >= 320 || screenWidth >= 320)) {
			barHeight += 4;
		}

		tabBarTop = barHeight + 5;
		switch (layoutMode) {
			case 0 :
			case 4 :
				areaBounds[0] = canvasHeight - fontBarHeight - 4;
				areaBounds[1] = canvasHeight;
				pageMargins[0] = 0;
				pageMargins[1] = this.hasMultipleTabs ? barHeight + 3 : barHeight + 2;
				lowerBounds[0] = 0;
				lowerBounds[1] = this.hasMultipleTabs ? pageMargins[1] : 0;
				contentTop = pageMargins[1];
				pageHeight = areaBounds[0] - contentTop;
				break;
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
		if (this.tabs.size() == 1 || this.panelState == 0) {
			this.setPanelState((byte) 0, false);
		}

		lastError = screenWidth;
		screenHeight = canvasHeight > 220 ? canvasHeight * 2 / 5 : canvasHeight >> 1;
		counter = areaBounds[0] - lowerBounds[0];
		headerHeight = fontBarHeight + 2;
	}

	private PageWindow openNewTab() {
		return this.addTab((byte) 1, null, (byte) 0);
	}

	public final PageWindow addTab(byte mode, Page page, byte flags) {
		PageWindow current;
		if ((current = this.getCurrentTab()) != null && current.overlayState == 1 || TextEditor.getInstance().isActive()) {
			flags = 1;
		}

		int size;
		if ((size = this.tabs.size()) >= 14 && !Flags.hasFlag(flags, 4)) {
			if (mode != 2) {
				String message = new StringBuffer().append(Strings.get(118)).append(14)
						.toString();
				this.getActiveTab().showMenu(new String[]{message});
			}

			return null;
		} else {
			int index = size;
			PageWindow tab;
			if (size >= 14 && Flags.hasFlag(flags, 4)) {
				// Tab limit reached: reuse the last tab
				tab = (PageWindow) this.tabs.elementAt(size - 1);
				this.activeIndex = index = size - 1;
			} else {
				tab = new PageWindow(this);
				switch (mode) {
					case 0 :
					case 3 :
						tab.pushPage(homePage);
						break;
					case 1 :
						tab.pushPage(this.createStartPage());
						break;
					case 2 :
						tab.pushPage(page);
				}

				this.tabs.insertElementAt(tab, index);
			}

			if (!Flags.hasFlag(flags, 1)) {
				this.activeIndex = index;
			}

			tab.setCommands(tab.getBaseLeft(), tab.getBaseRight());
			this.setPanelState((byte) 4, false);
			return tab;
		}
	}

	private PageWindow openTabWithUrl(String url) {
		PageWindow tab = this.addTab((byte) 0, homePage, (byte) 0);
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

	private void openLinkInNewTab(byte flags) {
		PageWindow current;
		if ((current = this.getCurrentTab()) != null) {
			Page page;
			if ((page = current.getActivePage()) != null) {
				byte[] content;
				if ((content = page.getContent()) != null && Page.isLinkTag(content[0])) {
					if (content[0] != 14 || UrlUtil.isTelUrl(
							LayoutBox.getStringAttribute(content, Page.ATTR_URL, 0))) {
						PageWindow tab;
						if ((tab = this.addTab((byte) 0, null, flags)) == null) {
							return;
						}

						if (!page.renderer.handle(tab, content) && content[0] == 60) {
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

	public final void closeTab() {
		if (this.tabs.size() > 1) {
			this.removeTabAt(this.activeIndex);
			this.getCurrentTab().refreshCommands();
		}
	}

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

	public final PageWindow getCurrentTab() {
		PageWindow tab;
		if ((tab = this.getActiveTab()) == null) {
			return null;
		} else {
			return tab.getDeepestChild() == null ? tab : tab.getDeepestChild();
		}
	}

	public final PageWindow getActiveTab() {
		return this.activeIndex >= 0 && this.activeIndex < this.tabs.size()
				? (PageWindow) this.tabs.elementAt(this.activeIndex)
				: null;
	}

	private void selectNextTab() {
		int index;
		if ((index = this.activeIndex + 1) > this.tabs.size() - 1) {
			index = 0;
		}

		this.setCurrentTab(index);
	}

	private void selectPreviousTab() {
		int index;
		if ((index = this.activeIndex - 1) < 0) {
			index = this.tabs.size() - 1;
		}

		this.setCurrentTab(index);
	}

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
				ImageLoader2.clearCache();
			}

			this.activeIndex = index;

			try {
				PageWindow tab = this.getCurrentTab();
				tab.openPage(tab.getActivePage());
			} catch (Exception e) {
			}

		}
	}

	private void handleClipboardAction(int action) {
		String text = null;
		Page page = this.getCurrentTab().getActivePage();

		try {
			switch (action) {
				case 0 :
					text = page.getUrl();
					break;
				case 1 :
					text = page.getTitle();
					break;
				case 4 :
					text = SelectionManager.getInstance().getSelectedText();
			}

			if ((action == 2 || action == 3) && text != null && text.length() <= 2048) {
				String boxText = text;
				BrowserScreen screen = this;
				if (HtmlLexer.isEmpty(boxText)) {
					screen.showScreen(Strings.get(79), screen);
				} else {
					int maxSize = Device.getInstance().textLimit(boxText.length() + 1024);
					TextBox box;
					(box = new TextBox(Strings.get(81), boxText, maxSize, 0))
							.addCommand(new Action(Strings.get(82), (short) 607));
					box.addCommand(new Action(Strings.get(86), (short) 608, 3, 3));
					box.setCommandListener(screen);
					screen.display.setCurrent(box);
				}
			} else {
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

	public final void addToClipboard(String text, Displayable displayable) {
		if (HtmlLexer.isEmpty(text)) {
			this.showScreen(Strings.get(79), displayable);
		} else {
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

	private static int totalTextLength(Vector entries) {
		int total = 0;
		int size = entries.size();

		for (int index = 0; index < size; ++index) {
			total += HtmlLexer.nullToEmpty((String) entries.elementAt(index))
					.length();
		}

		return total;
	}

	public static int remainingClipboardSpace() {
		return 5000 - totalTextLength(Bookmarks.entries);
	}

	public static int[] getImageSize(Page page, byte[] content, int entryIndex,
			int width, int height) {
		int[] size;
		if (page.hasIntrinsicSize()) {
			int styleIndex = LayoutBox.getFirstIndex(content);
			int styleWidth = 0;
			if (styleIndex != -1) {
				styleWidth = LayoutBox.getStyleValue(42, styleIndex, page, 0);
				height = LayoutBox.getStyleValue(43, styleIndex, page, 0);
			}

			if (styleWidth > 0 && height > 0) {
				size = new int[]{styleWidth, height};
				if (page.isScaled()) {
					size[0] = Math.max(page.scaleValue(styleWidth), 1);
					size[1] = Math.max(page.scaleValue(height), 1);
				}
			} else {
				size = ByteUtil.decodeSize((byte[]) page.entries
						.elementAt(entryIndex));
				if (page.isScaled()) {
					size[0] = Math.max(page.scaleValue(size[0]), 1);
					size[1] = Math.max(page.scaleValue(size[1]), 1);
				}
			}
		} else {
			size = new int[]{width, height};
		}

		return size;
	}

	private void layoutTabs() {
		BrowserScreen screen = this;
		int size = this.tabs.size();

		for (int index = 0; index < size; ++index) {
			PageWindow tab = (PageWindow) screen.tabs.elementAt(index);
			if (Flags.hasFlag(1, 1)) {
				tab.closeChildren();
			}

			if (Flags.hasFlag(1, 2)) {
				tab.releasePending();
			}

			if (Flags.hasFlag(1, 4)) {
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
		int flags = this.dirty;
		this.dirty = 0;
		enabled2 = false;
		// Unless flag 64 is set, all regions are repainted
		if (!Flags.hasFlag(flags, 64)) {
			flags |= 0x3e;
		}

		boolean pageDirty = Flags.hasFlag(flags, 2);
		try {
			if (this.getHeight() != canvasHeight || this.hasMultipleTabs && this.tabs.size() == 1 || !this.hasMultipleTabs && this.tabs.size() > 1) {
				this.layout();
			}

			if ((tab = this.getCurrentTab()) == null) {
				return;
			}

			Page page = tab.getActivePage();
			if (isLoggedState()) {
				InputHandler.getInstance().drawLoadingIndicator(painter);
				return;
			}

			if ((!Flags.hasFlag(flags, 16) ||
				 Flags.hasFlag(flags, 62)) &&
				 (Flags.hasFlag(flags, 2) ||
				  Flags.hasFlag(flags, 32) || flags == 0) ||
				  tab.isAnimating()) {
				painter.saveClip();
				painter.graphics.setClip(0, contentTop, screenWidth, pageHeight);
				if (page != null && !ContentHolder.forScreen(this)
						.isBusy() &&
					page.isLoaded() && this.state == 0 && this.clickState == 1) {
					try {
						this.dispatchKey(this.pendingKeyCode, 2);
					} catch (Throwable e) {
					}

					this.clickState = 0;
				}

				tab.paintPageFrame(painter,
						flags);
				if (page != null && !SelectionManager.getInstance()
						.paintHandles(painter, page)) {
					if (!TextEditor.getInstance()
							.isActive()) {
						tab.drawFocusFrame(painter);
						tab.drawIndicator(painter);
					}
				}

				if (Flags.hasFlag(flags, 62) || Flags.hasFlag(flags, 2) ||
					enabled2) {
					tab.drawScrollBars(painter);
				}

				painter.restoreClip();
				this.renderTimeMillis = (short) ((int) (System
						.currentTimeMillis() - paintStartTime));
				pagePainted = true;
			}

			if (Flags.hasFlag(flags, 62) ||
				Flags.hasFlag(flags, 128)) {
				tab.drawToolbar(painter);
			}

			int barHeight;
			if (flags == 0 || Flags.hasFlag(flags, 62) || Flags.hasFlag(flags, 4)) {
				barHeight = pageMargins[1] - pageMargins[0];
				if (barHeight == 0 && (SelectionManager.getInstance()
						.isActive() || TextEditor.getInstance()
						.isActive() && TextEditor.getInstance().isEnabled())) {
					barHeight = ByteUtil.getFontHeight(downloadMode) + 4;
				}

				tab.drawBackground(painter, pageMargins[0], screenWidth, barHeight);
				if (TextEditor.getInstance().isActive()) {
					TextEditor.getInstance().paintCursor(painter, barHeight);
				} else if (!SelectionManager.getInstance()
						.paintText(painter, page, pageMargins[0], screenWidth,
								barHeight)) {
					tab.drawPageInfo(painter, pageMargins[0], screenWidth, barHeight);
					this.paintTabs(painter);
				}

				this.drawBar(painter, 0, pageMargins[0], screenWidth, barHeight, false);
			}

			ContentHolder.forScreen(this).paint(painter, pagePainted);
			if (TextEditor.getInstance().isActive() ||
				Flags.hasFlag(flags, 512)) {
				TextEditor.getInstance().paint(painter);
			}

			if (flags == 0 || Flags.hasFlag(flags, 2) ||
				Flags.hasFlag(flags, 62) ||
				Flags.hasFlag(flags, 512) ||
				Flags.hasFlag(flags, 4) ||
				Flags.hasFlag(flags, 16)) {
				tab.drawSubPopup(painter);
			}

			if (flags == 0 || Flags.hasFlag(flags, 2) ||
				Flags.hasFlag(flags, 512) ||
				Flags.hasFlag(flags, 62) ||
				Flags.hasFlag(flags, 16)) {
				tab.drawPopup(painter);
				tab.drawMenu(painter);
			}

			if (tab.overlayState == 1) {
				tab.drawOverlay(painter);
			}

			if (extraLayerFlag != 0) {
				this.paintPanel(painter);
			}

			if (flags == 0 ||
				Flags.hasFlag(flags, 8) ||
				Flags.hasFlag(flags, 62) ||
				layoutMode == 2) {
				tab.drawBottomBar(painter);
			}

			return;
		} catch (OutOfMemoryError e) {
			this.runCommandIfEnabled(131072);
		} catch (Throwable e) {
		} finally {
			int elapsed;
			// Keep at least 30 ms per frame while keys are pending or more is to be painted
			if ((tab != null && this.state != 0 || this.dirty != 0) && (elapsed = (int) (System.currentTimeMillis() - paintStartTime)) < 30) {
				ByteUtil.sleep((long) (30 - elapsed));
			}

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
				this.refreshDisplay();
			}

			if (pageDirty) {
				lastActionTime = System.currentTimeMillis();
			}

		}

	}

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

	private void setPendingKey(int keyCode, int newState) {
		this.pendingKeyCode = keyCode;
		this.state = (byte) newState;
		++this.actionCount;
	}

	public final void onKeyRelease(int keyCode) {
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

	public final void onKeyRepeat(int keyCode) {
		try {
			int command;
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

			this.clickState = 1;
			if (this.state != 2) {
				this.setPendingKey(keyCode, 2);
				this.beginHold();
			} else {
				this.setPendingKey(keyCode, 2);
			}

		} catch (Exception e) {
		}
	}

	private void navigateAfterKey(int keyCode) {
		try {
			this.dispatchKey(this.mapCommandCode(keyCode), 1);
		} catch (Exception e) {
		}
	}

	public final void onKeyPress(int keyCode) {
		if (this.firstRun && this.getCurrentTab().overlayState == 0 &&
			KeyMapping.isModeUnset()) {
			this.firstRun = false;
			Page listPage = this.buildListPage(new String[]{Strings.get(557)}, Strings.get(77));
			this.getCurrentTab().showOptions(listPage, null, null, Strings.get(161),
					(byte) -97, "QWERTY", Strings.get(162), (byte) -97, "T9");
		} else {
			boolean busy = ContentHolder.forScreen(this).isBusy();
			if (KeyMapping.primaryEnabled && !busy && KeyMapping.hasKey(keyCode)) {
				KeyMapping.primaryEnabled = false;
				Config.save();
				this.showScreen(Strings.get(561), null);
			}

			if (KeyMapping.secondaryEnabled && KeyMapping.isMode1() &&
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
				this.runCommandIfEnabled(131072);
			}

		}
	}

	public final void onKeyPressHold(int keyCode) {
		this.dispatchKey(keyCode, 0);
	}

	private void dispatchKey(int keyCode, int type) {
		int[] result;
		result = new int[]{0};
		PageWindow tab;
		if (SelectionManager.getInstance().handleKeyInput(tab = this.getCurrentTab(),
				type, keyCode)) {
		} else if (TextEditor.getInstance().isActive()) {
			tab.handleEditorInput(keyCode, type, new int[]{0});
		} else {
			if (tab.overlayState != 1) {
				this.handleCommand(keyCode, result);
			}

			// Bit 4 in the result marks the key as consumed
			if (!Flags.hasFlag(result[0], 4)) {
				tab.handleInput(keyCode, type, result);

				if (Flags.hasFlag(result[0], 4) &&
					tab.overlayState != 1) {
					this.handleCommand(keyCode, result);
				}
			}
		}
	}

}
