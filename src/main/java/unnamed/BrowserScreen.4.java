package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class BrowserScreen extends BaseCanvas implements CommandListener {
	/** Web客户端 */
	public WebClient webClient = null;
	public Display display = null;
	public Vector tabs = new Vector(4);
	public byte activeTab = -1;
	public int activeIndex = -1;
	public int focusIndex = -1;
	public static byte downloadMode = -1;
	public byte state2;
	public static byte keyMode = 0;
	public static byte pageData = 0;
	public static int backgroundColor = 0xFFFFFF;
	public static String currentUrl = "";
	public Image[] icons = new Image[24];
	int keyRepeatTimes = 0;
	public static boolean firstLaunch = true;
	public Action banner = new Action(Strings.get(423), (short) -1);
	public Action extraSoftKey;
	public Action bottomItem;
	private Command backCommand3;
	public Command homeCommand3;
	public Command copyCommand2;
	public Command bookmarkCommand2;
	public Command saveAsCommand;
	private Command closeCommand2;
	public Constants sessionInfo = null;
	public static byte lastMode = 0;
	public static int lastX = 0;
	public static int lastY = 0;
	public static int lastOffset = 0;
	public static byte lastType = 0;
	public static int lastCount = 0;

	public final void applyActions(boolean[] options) {
		try {
			boolean resetLayout = options[0];
			boolean clearBookmarks = options[1];
			boolean clearHistoryData = options[2];
			boolean clearCookies = options[3];
			boolean clearCache = options[4];
			boolean changed = resetLayout || clearBookmarks || clearHistoryData || clearCookies || clearCache;
			ContextHelper.reset();
			if (resetLayout) {
				this.layoutTabs();
			}

			if (clearBookmarks) {
				Bookmarks.clear();
			}

			if (clearHistoryData) {
				clearHistory();
			}

			if (clearCookies) {
				Session.getInstance().clearCookies();
				this.navigateTo("u:cc", 0);
			}

			if (clearCache) {
				BrowserController.clearCache();
			}

			if (changed) {
				showScreen(Strings.get(114), this);
				ContextHelper.cacheSize = 0;
			}

		} catch (Throwable e) {
			;
		}
	}

	private void resetState2() {
		this.layoutTabs();
		Bookmarks.clear();
		clearHistory();
		showScreen(Strings.get(114), this);
		ContextHelper.cacheSize = 0;
	}

	private static void clearHistory() {
		currentUrl = "";
		Bookmarks.items.removeAllElements();
		Bookmarks.items.trimToSize();
	}

	private final void showUrlInput() {
		Form form = new Form(Strings.get(67));
		String url = SelectionManager.getInstance().getSelectedText();
		if (HtmlLexer.isEmpty(url)) {
			url = this.getCurrentTab().currentPage().getAddress();
		}

		url = HtmlLexer.isEmpty(url) ? "" : url;
		if (url.length() > 1024) {
			url = url.substring(0, 1024 - 1);
		}

		TextField field = new TextField("", url, 1024, 0);
		form.append(field);
		form.addCommand(this.backCommand3);
		form.addCommand(this.saveAsCommand);
		form.addCommand(this.homeCommand3);
		form.addCommand(this.copyCommand2);
		form.addCommand(this.bookmarkCommand2);
		form.addCommand(this.closeCommand2);
		form.setCommandListener(this);

		try {
			if (this.getSession().entries != null && this.getSession().entries.size() != 0) {
				ChoiceGroup group = new ChoiceGroup(Strings.get(117), 1);
				form.append(group);
				int size = this.getSession().entries.size();
				int selectedIndex = 0;

				for (int index = 0; index < size; ++index) {
					Object[] perProfileEntry = (Object[]) this.getSession().entries.elementAt(index);
					String title = (String) perProfileEntry[0];
					Image icon = (Image) perProfileEntry[2];
					group.append(title, icon);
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

	private void toggleOption() {
		Config.alternateMode = !Config.alternateMode;
		String first = Strings.get(456);
		String second = Strings.get(506);
		if (Config.alternateMode) {
			KeyMapping.swap(first, second);
		} else {
			KeyMapping.swap(second, first);
		}
		this.createBanner();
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

	public final void navigateTo(String url, int loadType) {
		PageWindow targetTab = this.getCurrentTab();
		int mode = 0;
		this.openPage(url, loadType, mode, targetTab);
	}

	public final void openPage(String url, int loadType, int mode, PageWindow targetTab2) {
		startRequest(BrowserController.buildRequest(url, loadType, 0), BrowserController.buildTarget(targetTab2, mode, BrowserController.createPage(loadType)));
	}

	public final void startRequest(Object[] pageState, Object[] target) {
		this.runCommandIfEnabled(131072);
		ContextHelper request;
		if (this.handleUrlAction(pageState, target)) {
			request = null;
		} else {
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
			int[] targetFlags = (int[]) target[2];
			PageWindow window = (PageWindow) target[0];
			int targetMode = targetFlags[0];
			Page sourcePage = (Page) target[1];
			Page newPage = (Page) target[3];
			int loadFlags = flags[0] = BrowserController.adjustFlags(flags[0], url, sourcePage != null && sourcePage.isTemporary(), (byte) pageType);
			newPage.requestData = pageState;
			String[] headers = new String[3];
			headers[0] = referer;
			headers[1] = encType == -1 ? "" : (encType == 0 ? "application/x-www-form-urlencoded" : "multipart/form-data");
			headers[2] = charset;
			ContextHelper created = new ContextHelper(this, window, newPage, url, pageType, paramNames, paramValues, extraNames, extraValues, headers, loadFlags, sourcePage, method);
			created.postBody = postBody;
			created.mode = (byte) targetMode;
			if (downloader != null && downloader.isReady()) {
				created.downloader = downloader;
			}

			if (created.canStart()) {
				window.setMode(0);
				window.setIndicator(created);
			} else {
				window.pendingRequest = created;
			}

			request = created;
		}

		if (request != null) {
			request.start();
		}
	}

	public static void startDefaultRequest() {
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
			if (url.equals("u:bsc")) {
				names = new String[]{"command"};
				values = new String[]{"favo"};
			} else if (url.equals("u:bsd")) {
				names = new String[]{"command"};
				values = new String[]{"downloadFavo"};
			} else if (url.equals("u:bsu")) {
				String[] favorites = History.exportFavorites();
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

			if (names != null && values != null) {
				pageState[5] = names;
				pageState[6] = values;
				pageState[0] = "";
				flags[0] = 0;
				this.startRequest(pageState, target);
			}

			return true;
		}
		if (url != null && url.startsWith("ext:") && targetMode != -2) {
			if ("ext:bmk".equals(url)) {
				this.scheduleAction((byte) 4);
			} else if ("ext:shortcut_key".equals(url)) {
				pageState[0] = "ext:lp:lp_help#key";
				this.startRequest(pageState, target);
			} else if ("ext:sms".equals(url)) {
				this.dispatchAction((byte) 43, (byte) -1, pageState);
			} else if ("ext:startpage".equals(url)) {
				this.refreshPage();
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
				Page listPage = this.buildListPage(new String[]{Strings.get(505)}, Strings.get(77));
				this.getCurrentTab().showOptions(listPage, null, null, Strings.get(82), (byte) -98, fileNames, Strings.get(126), (byte) -1, null);
			} else if (url.startsWith("ext:add_dl/")) {
				this.handleAction(window, parseDownloadSpec(url), (byte) 0);
			} else if (url.startsWith("ext:uc_dw:")) {
				this.openDownloadLink(this.getCurrentTab(), url);
			} else if (url.startsWith("ext:uc_dw_batch:")) {
				this.openBatchLink(this.getCurrentTab(), url);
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
				this.getCurrentTab().dispose();
				this.scheduleAction((byte) 6);
			} else if (url.equals("ext:clear_history")) {
				this.getCurrentTab().dispose();
				this.scheduleAction((byte) 34);
			} else if (url != null) {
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
						String pageSpec = url.substring("ext:lp:".length(), url.length());
						int hashIndex = pageSpec.indexOf(35);
						String pageName = hashIndex == -1 ? pageSpec : pageSpec.substring(0, hashIndex);
						Page localPage = null;
						// fall back to the active tab when no target window was given
						PageWindow lpWindow = window != null ? window : this.getActiveTab();
						if ((pageName == null || !("ext:lp:" + pageName).equals(lpWindow.currentPage().url) || hashIndex <= 0) && (localPage = this.openLocalPage(pageName)) == null) {
							localPage = this.buildPage(pageName);
						}

						if (localPage != null) {
							lpWindow.pushPage(localPage);
						}

						if (hashIndex > 0) {
							flags[0] = 0;
							targetFlags[0] = -2;
							this.startRequest(pageState, target);
						}

						lpWindow.refreshCommands();
						lpWindow.openSlpPage(localPage);
						this.repaintAll();
					} else if (url.startsWith("ext:cp:")) {
						this.addToClipboard(url.substring("ext:cp:".length(), url.length()), this);
					} else if (url.startsWith("ext:sms")) {
						String smsSpec = url.substring(8);
						String[] smsFields = new String[3];
						String[] parts = HtmlLexer.split(smsSpec, "|");
						smsFields[1] = parts.length > 0 && parts[0] != null ? parts[0] : "";
						smsFields[0] = parts.length > 1 && parts[1] != null ? parts[1] : "";
						smsFields[2] = parts.length > 2 && parts[2] != null ? parts[2] : "";
						this.dispatchAction((byte) 41, (byte) -128, smsFields);
					} else if (url.startsWith("ext:wo:")) {
						this.openTabWithUrl(url.substring(7));
						this.repaintAll();
					} else if (url.startsWith("ext:check_network")) {
						this.scheduleAction((byte) 39);
					} else if (url.startsWith("ext:settings")) {
						if (Constants.isTrustedUrl(window.currentPage().url)) {
							int scanIndex;
							if ((scanIndex = url.indexOf("/scan_before_dl")) != -1) {
								if (url.indexOf("|false|", scanIndex) != -1) {
									Config.scanBeforeDownload = false;
									this.showUrl(Strings.get(311));
								}
							} else {
								int preReadIndex;
								if ((preReadIndex = url.indexOf("/pre_read_www")) != -1) {
									if (url.indexOf("|false|", preReadIndex) != -1) {
										Config.disableOption(1);
										this.showUrl(Strings.get(317));
									} else if (url.indexOf("|true|", preReadIndex) != -1) {
										Config.enableOption(1);
										this.showUrl(Strings.get(316));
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

						pageState[0] = HtmlLexer.isNotEmpty(okUrl) ? UrlUtil.resolve(sourcePage.baseUrl, okUrl) : fallbackUrl;
						Object[] cancelState = new Object[pageState.length];
						System.arraycopy(pageState, 0, cancelState, 0, cancelState.length);
						cancelState[0] = HtmlLexer.isNotEmpty(cancelUrl) ? UrlUtil.resolve(sourcePage.baseUrl, cancelUrl) : (okData == null ? null : fallbackUrl);
						window.showDialog(message, okLabel, new Object[]{pageState, target, okData}, cancelLabel, new Object[]{cancelState, target, cancelData});
					} else if (url.startsWith("ext:fresh_us_data")) {
						if (Constants.isTrustedUrl(window.currentPage().url)) {
							this.getCurrentTab().sendCommand((byte) -56, (byte) -1, (Object) null);
						}
					} else if (url.startsWith("ext:add_favorite")) {
						this.showPageOptions();
					}
				} else {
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
		boolean hasBody = url != null && HtmlLexer.isNotEmpty(postBody);
		if (paramNames == null && !hasBody && targetMode != -1 && !window.currentPage().isSubmitted() && this.isLocalPage(url, window)) {
			return true;
		}
		return false;
	}

	public final boolean handleTelUrl(String url) {
		boolean handled = false;
		int prefixLength = url != null ? (url.startsWith("tel:") ? 4 : (url.startsWith("ext:tel/") ? 8 : (url.startsWith("wtai://wp/mc;") ? 13 : -1))) : -1;
		if (url != null && prefixLength != -1) {
			String number = url.substring(prefixLength);
			++Constants.telCount;
			this.makeCall(number);
			handled = true;
		}

		return handled;
	}

	private boolean handleRtspUrl(String url) {
		boolean handled = false;
		if (!HtmlLexer.isEmpty(url) && url.startsWith("rtsp:")) {
			this.openUrlOrHome(url);
			handled = true;
		}

		return handled;
	}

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

				++Constants.smsCount;
				this.sendSms(ByteUtil.cleanNumber(number), body, null);
				handled = true;
			}

			return handled;
		}

		return false;
	}

	private boolean tryLoadLocal(int loadType, String url, PageWindow window) {
		boolean loaded;
		if (loaded = this.loadLocal(loadType, url, window)) {
			UrlUtil parsed = new UrlUtil(url);
			ContextHelper.record((Object) parsed.host, 0);
		}

		return loaded;
	}

	private boolean loadLocal(int loadType, String url, PageWindow window) {
		boolean found = false;

		try {
			Page page;
			if ((page = window.findCachedPage(url)) != null) {
				found = true;
				page.setStatus(0);
				window.pushPage(page);
				this.isLocalPage(url, window);
				ContextHelper activeRequest;
				// stop a still running request that belongs to this page
				if (!page.isComplete(0) && (activeRequest = window.activeRequest) != null && page.equals(activeRequest.page)) {
					try {
						activeRequest.abort(1);
						activeRequest.abort(2);
					} catch (Exception e) {
					}
				}

				window.refreshCommands();
				window.requestRepaint();
				this.recordPage(page, (String) null);
				if (page.notice != null) {
					ContextHelper.messages.addElement(HtmlLexer.concat(page.notice[1], "\n", page.url, "\n", page.notice[0]));
				}

				page.notice = null;
				if (!page.isTemporary() && page.redirectUrl != null && page.redirectData != null || loadType == 0 && Config.isReloadAllowed() || loadType == 1 && Config.isReloadForced()) {
					this.maybeRedirect(window, page);
				}
			}
		} catch (Exception e) {
			;
		}

		return found;
	}

	public final boolean maybeRedirect(PageWindow window, Page page) {
		if (page != null && page.redirectData != null && page.redirectUrl != null) {
			if (!page.isRedirected(0)) {
				Object[] request = page.owner.prepareRequest(page.redirectUrl, 2);
				String targetUrl = (String) request[0];
				int hashIndex;
				// an anchor on the same page needs no redirect
				if ((hashIndex = targetUrl.indexOf(35)) != -1 && page.url.equals(targetUrl.substring(0, hashIndex))) {
					return false;
				}

				Page redirectPage = BrowserController.createPage(((int[]) request[9])[0]);
				redirectPage.notice = page.notice;
				redirectPage.initStatus(0);
				window.putPage(redirectPage, (String) request[0]);
				this.startRequest(request, BrowserController.buildRedirectTarget(window, page, 0, redirectPage));
				return true;
			}
			return false;
		}
		return false;
	}
}
