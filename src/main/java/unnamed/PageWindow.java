/*
 * Keeps one browser window: a history list of Page objects with a current index, its soft-key
 * commands, menus and a modal overlay page, and it paints that window's chrome and page content.
 * Keys enter through handleInput or pressKey and go to the tab-bar handler first, then to an
 * overlay host, the active page's controller or processInput; processInput finishes with
 * dispatchKeyTo, which moves focus, cursor, zoom or scroll on the active page. Soft-key commands
 * pass through performCommand to executeCommand, which turns most of them into scheduled app
 * actions. The bottom menu bar and its open flag are static, so all windows share one. Painting
 * reads the scroll, zoom and focus state that input writes, and drawPageFrame eases that state
 * toward its targets frame by frame.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageWindow {
	
	/**
	 * Owning screen. The two-argument constructor sets it and dispose clears it; after that the
	 * repaint helpers do nothing.
	 */
	public BrowserScreen app = null;
	/**
	 * This window's own menu buffer. setMenu and getMenu bypass it while the active page has a
	 * screen controller, which then holds its own menu.
	 */
	public Buffer menu = null;
	/**
	 * Links to the enclosing and nested windows. setChild sets both ends and dispose unlinks them.
	 */
	public PageWindow parent = null;
	public PageWindow child = null;
	/**
	 * Soft-key commands used when the active page has no screen controller or when mode is 1.
	 * getBaseLeft and getBaseRight read them.
	 */
	private Action leftCommand = null;
	private Action rightCommand = null;
	/**
	 * Context popup opened by showMenuFor or by the tab bar. processInput gives it the keys while
	 * its state is 1.
	 */
	public Buffer popupMenu = null;
	/**
	 * History of pages, oldest first. index points at the current one, and pushPage removes every
	 * entry after it before appending.
	 */
	public Vector items;
	/**
	 * Pages stored under a key for a later takeNamedPage. closeNamedPages closes and drops all of
	 * them.
	 */
	private Hashtable namedPages = new Hashtable<>();
	/**
	 * Position of the current page in items, or -1 when there is none. While it is -1, indexOfPage
	 * returns -1 for every direction.
	 */
	public int index = -1;
	public ContextHelper helper = null;
	/**
	 * Progress object of a running operation. setIndicator and setMode(0) cancel it, and isLoading
	 * and the title bar's kilobyte label read it.
	 */
	public ContextHelper indicator = null;
	/**
	 * Window mode. Modes 1 and 3 make isActiveOverlay true. Only mode 1 makes isOverlayMode true,
	 * which keeps the soft keys in this window. dispose leaves the mode at 2.
	 */
	public byte mode = 0;
	/**
	 * Window kind, fixed at construction. It picks the first soft keys. Any value above 0 blocks
	 * navigation, caps the history at 3 pages and disables several menu bar entries.
	 */
	private byte kind = 0;
	public String hintText = null;
	/**
	 * Hint text and fill amount for the progress bar drawn in the soft-key bar while editing. The
	 * fill width is barWidth * hintScroll / scrollLimit - 2.
	 */
	public int hintScroll = 0;
	/**
	 * Divisor for that fill. setHint sets it to 100, so hintScroll reads as a percentage.
	 * setMode(1) sets it to 1 together with hintScroll 0.
	 */
	private int scrollLimit = 100;
	/**
	 * Node that takes keys and commands in place of this window's pages while no overlay dialog is
	 * shown. isLockedOut reports that state.
	 */
	public Node overlayHost = null;
	public Object extra = null;
	public Object data = null;
	/**
	 * Left and right action triples (type, code, argument). executeCommand passes one to
	 * app.dispatchAction when the overlay's left or right override is chosen. -1 and null mean
	 * unset.
	 */
	private byte savedType = -1;
	private byte savedCode = -1;
	private Object savedArg = null;
	private byte savedRightType = -1;
	private byte savedRightCode = -1;
	private Object savedRightArg = null;
	/**
	 * Set to 1 while the overlay page is shown. In that state the override commands replace the
	 * base soft keys, most keys are filtered out, and the host, controller and page routes are
	 * skipped.
	 */
	public byte overlayState = 0;
	/**
	 * Page painted by drawOverlayFrame while overlayState is 1. showOverlay closes the previous
	 * one before replacing it.
	 */
	public Page overlayPage = null;
	/**
	 * Soft-key commands that showOverlay installs for the overlay. executeCommand compares against
	 * them to pick the saved action triple.
	 */
	private Action leftOverride = null;
	private Action rightOverride = null;
	public static Object lock = new Object();
	/**
	 * Bottom menu bar entries, shared by all windows. Each entry is an Object[] of short bounds,
	 * text, icon and label. The bounds hold x, y, width, height, the action id and an enabled flag
	 * (1 or 0).
	 */
	private static Vector menuItems = null;
	/**
	 * Highlighted bottom menu bar entry. drawSoftKeyBar also compares it with the soft-key
	 * commands to highlight a pressed label.
	 */
	Object selectedItem = null;
	/**
	 * Horizontal padding that drawMenuBar recomputes on each paint. drawSoftKeyBar reuses it
	 * around the soft-key labels.
	 */
	private int itemGap = 7;
	/**
	 * Frame counter for the title-bar spinner, advanced once per painted frame.
	 */
	private int animFrame = 0;
	public int editMode = 0;
	/**
	 * 1 while the bottom menu bar is open. It is static, so opening the bar in one window changes
	 * isMenuOpen for every window.
	 */
	private static byte menuOpened = 0;
	/**
	 * Soft keys in place before the menu bar opened. closeMenu restores them, and setMode may
	 * replace the left one while the bar is open.
	 */
	private static Action savedLeft = null;
	private static Action savedRight = null;
	/**
	 * Each tip is shown at most once per run, and only while its persisted counter in Config is
	 * below 5.
	 */
	private static boolean tipShownA = true;
	private static boolean tipShownB = true;
	/**
	 * 1 while a fling scroll runs. drawPageFrame then advances the scroll through animateAxis,
	 * which resets this to 0 once both velocities are zero.
	 */
	public static int scrollMode = 0;
    /**
     * Attribute pattern passed to LayoutBox.getAttrValue to read the object index that addOpcode
     * writes into an op.
     */
    public static final byte[] keyPattern = new byte[] { 2 };

	
	/**
	 * Leaves app and items unset. Only the other constructors produce a window that can hold
	 * pages.
	 */
	public PageWindow() 
    {
    }
	
	/**
	 * Defaults to kind 0, the kind that setCommandsInternal treats as the main window.
	 */
	public PageWindow(BrowserScreen app)
    {
        this(app, (byte)0);
    }
	
	/**
	 * Kinds 0 and 12 get the main menu and only a menu soft key. Kinds 1, 9, 10, 11 and 14 get
	 * fixed command pairs, and any other kind starts with no soft keys. items is created before
	 * the switch because setCommands reaches indexOfPage, which reads items.size() first.
	 */
	public PageWindow(BrowserScreen app, byte kind)
    {
    	this.app = app;
    	this.kind = kind;
        items = new Vector<>();
    	switch(kind)
        {
            case 0:
            case 12:
            	setMenu(app.mainMenu);
            	setCommands(app.menuCommand, null);
            	return;

            case 1:
            	setCommands(app.menuCommand, app.settingsBackCommand);
            	return;

            case 9:
            	setCommands(app.submitChoiceCommand, app.closeFormCommand);
            	return;

            case 10:
            	setCommands(app.listAddCommand, app.closeFormCommand);
            	return;

            case 11:
            	setCommands(app.listAddSearchCommand, app.closeFormCommand);
            	return;

            case 14:
            	setCommands(app.centerItem, app.helpCommand);
            	break;

            default:
            	break;
        }
	}
	
	/**
	 * Stores a page under a key. When two or more pages are already stored, all of them are closed
	 * and dropped first, so the map never holds more than two; for example, with a and b stored,
	 * adding c leaves only c. Hashtable.put replaces a page stored under the same key without
	 * closing it, and a null key or page makes Hashtable throw.
	 */
	public final void putNamedPage(Page page, String key)
    {
		if(namedPages.size() > 1)
        {
			closeNamedPages();
		}
		
		namedPages.put(key, page);
	}
	
	/**
	 * Hands a stored page out once: a hit is removed from the map, so a second call with the same
	 * key returns null. A key that HtmlLexer.isEmpty accepts returns null without a lookup.
	 */
	public final Page takeNamedPage(String key)
    {
		if(HtmlLexer.isEmpty(key))
        {
			return null;
		}
		
		Page p;
		if((p = (Page)namedPages.get(key)) != null)
        {
			namedPages.remove(key);
		}
		
		return p;
	}

	/**
	 * The node must not be null, because its menu is read at once. That menu then becomes this
	 * window's menu through setMenu.
	 */
	public final void setOverlay(Node node)
    {
		overlayHost = node;
        setMenu(overlayHost.menu);
	}
	
	/**
	 * When the active page has a screen, the menu goes to that page's controller, so each such
	 * page keeps its own menu; otherwise this window's field is set. getMenu reads back from the
	 * same place.
	 */
	public final void setMenu(Buffer menu)
    {
		Page p;
        if((p = getActivePage()) != null && p.hasScreen())
        {
			p.controller.menu = menu;
			return;
		} 
        
		this.menu = menu;
	}
	
	public final Buffer getMenu()
    {
		Page p;
        if((p = getActivePage()) != null && p.hasScreen())
        {
			return p.controller.menu;
		}
		
		return menu;
	}
	
	/**
	 * Returns the overlay override while a dialog is shown, even when that override is null, and
	 * the base command otherwise.
	 */
	public final Action getLeftCommand()
    {
		if(overlayState != 1)
        {
			return getBaseLeft();
		} 
		
		return leftOverride;
	}
	
	public final Action getRightCommand()
    {
		if(overlayState != 1)
        {
			return getBaseRight();
		}
		
		return rightOverride;
	}
	
	/**
	 * The active page must exist, because hasScreen is called on it without a null check. A page
	 * with a screen supplies its controller's command unless mode is 1, in which case the window's
	 * own field is used.
	 */
	public final Action getBaseLeft()
    {
		Page p;
        if((p = getActivePage()).hasScreen() && !isOverlayMode())
        {
			return p.controller.leftCommand;
		}
		
		return leftCommand;
	}
	
	public final Action getBaseRight()
    {
		Page p;
        if((p = getActivePage()).hasScreen() && !isOverlayMode())
        {
			return p.controller.rightCommand;
		}
		
		return rightCommand;
	}
	
	/**
	 * Follows child links recursively and returns the last window in the chain, or null when there
	 * is no child. For A with child B with child C, A returns C and C returns null.
	 */
	public final PageWindow getDeepestChild()
    {
		if(child != null)
        {
			PageWindow pe;
            if((pe = child.getDeepestChild()) == null)
            {
                return child;
            }
            
            return pe;
		} 
		
		return null;
	}
	
	public final boolean hasParent()
    {
		if(parent != null)
        {
			return true;
		} 
        
		return false;
	}
	
	/**
	 * Links a child in both directions. Passing this window itself raises an Exception that
	 * rethrow throws on unchecked. A null child changes nothing, and the previous child's parent
	 * link is left as it was.
	 */
	public final void setChild(PageWindow child)
    {
        try
        {
            if(child != null)
            {
                if(child == this)
                {
                    throw new Exception("error handle for setting sub win");
                }
                
                this.child = child;
                child.parent = this;
            }
        }
        catch(Throwable ex)
        {
            throw rethrow(ex);
        }
	}
	
	/**
	 * Also resets scrollLimit to 100, so a call after setMode(1) turns the fill back into a
	 * percentage of the bar.
	 */
	public final void setHint(String text, int scroll)
    {
		hintScroll = scroll;
		scrollLimit = 100;
		hintText = text;
	}

	/**
	 * Does nothing when the mode is unchanged. Modes 0 and 3 bring back the menu soft key. If the
	 * menu bar, the menu or the popup is open, the command is stored in the slot that closing it
	 * restores from, so the open menu keeps its own keys; otherwise it is set at once. Both modes
	 * also end editing and drop the hint. Mode 1 installs the stop command and empties the
	 * progress fill, and other modes only store the value.
	 */
	public final void setMode(int newMode)
    {
		if(mode == newMode)
        {
			return;
		}
		
		mode = (byte)newMode;
		switch(newMode)
        {
            case 0:
            case 3:
            {
            	Action cmd = app.menuCommand;
            	int didSetCommands = 0;
            	if(isMenuOpen())
                {
            		savedLeft = cmd;
            		savedRight = null;
            		didSetCommands = 1;
            	}
                else if(menu != null && menu.state == 1)
                {
            		menu.savedFirstAction = cmd;
            		menu.savedSecondAction = null;
            		didSetCommands = 1;
            	}
                else if(popupMenu != null && popupMenu.state == 1)
                {
            		popupMenu.savedFirstAction = cmd;
            		popupMenu.savedSecondAction = null;
            		didSetCommands = 1;
            	}
                
            	if(didSetCommands == 0)
                {
            		setCommands(app.menuCommand, null);
            	}
                
        		editMode = 0;
            	hintText = null;
            	break;
            }
                
            case 1:
            	setCommands(app.menuCommand, app.stopLoadingCommand);
            	hintScroll = 0;
            	scrollLimit = 1;
            	break;
                
            default:
            	break;
        }
		
		// Only the switch to mode 0 cancels and drops the indicator; mode 3 keeps it running.
		if(indicator != null && newMode == 0)
        {
			indicator.cancel();
			indicator = null;
		}
	}
	
    /**
     * For pages with a zoom image, clears the active page's saved scroll first so a later
     * restoreScrollPosition does not jump back. Then returns to mode 0.
     */
    public final void reset()
    {
        clearSavedScroll(getActivePage());
        setMode(0);
    }
	
	/**
	 * Reapplies the current base commands so setCommandsInternal can recompute the automatic right
	 * soft key after the page state has changed.
	 */
	public final void refreshCommands()
    {
		setCommands(getBaseLeft(), getBaseRight());
	}
	
	/**
	 * A page with its own screen takes the commands through its controller, unless mode is 1.
	 * Otherwise, an open menu or popup whose window is set and is not the current tab is closed
	 * before the new commands are stored.
	 */
	public final void setCommands(Action leftCmd, Action rightCmd)
    {
		Page p;
        if((p = getActivePage()) != null && p.hasScreen() && !isOverlayMode())
        {
			p.controller.setCommands(leftCmd, rightCmd);
			
			return;
		} 
		
		if(menu != null && menu.window != null && menu.window != app.getCurrentTab())
        {
			if(menu != null && menu.state == 1)
            {
				menu.close();
			}
		}
        
        if(popupMenu != null && popupMenu.window != null && popupMenu.window != app.getCurrentTab())
        {
			if(popupMenu != null && popupMenu.state == 1)
            {
				popupMenu.close();
			}
		}
        
		setCommandsInternal(leftCmd, rightCmd);
	}
	
	/**
	 * On a kind-0 window with the menu command on the left, an empty or automatic right key is
	 * replaced, checked in this order. A tab bar gives switch tab, a page that can toggle zoom
	 * gives zoom, and an earlier visible page gives back. Only one tab gives no key, and anything
	 * else gives close tab. For example, the first page of the only tab ends up with no right key.
	 */
	public final void setCommandsInternal(Action leftCmd, Action rightCmd)
    {
		leftCommand = null;
		rightCommand = null;
		leftCommand = leftCmd;
		rightCommand = rightCmd;
         
		// on the main window the right soft key follows the state of the current page
		if((rightCommand == null || rightCommand == app.backCommand || rightCommand == app.switchTabCommand || rightCommand == app.zoomCommand || rightCommand == app.closeTabCommand) && kind == 0 && leftCmd == app.menuCommand)
        {
			Page p;
            if((p = getCurrentPage()) != null && p.hasTabBar())
            {
				rightCommand = app.switchTabCommand;
				return;
			} 
            
            if(p != null && p.canZoom() && p.isZoomToggle())
            {
				rightCommand = app.zoomCommand;
				return;
			} 
            
			// indexOfPage(-1) is -1 at the first page and also when the previous page is hidden.
			byte idx = indexOfPage(-1);
			int size = BrowserScreen.getInstance().tabs.size();
			if(idx != -1)
            {
				rightCommand = app.backCommand;
				return;
			} 
            
			if(size == 1)
            {
				rightCommand = null;
				return;
			} 
            
			rightCommand = app.closeTabCommand;
		}
	}
	
	/**
	 * Cancels the old indicator only when a different one replaces it, so setting the same
	 * indicator again keeps it running. Passing null cancels the old one and clears the field.
	 */
	public final void setIndicator(ContextHelper c)
    {
		if(indicator != null && c != indicator)
        {
			indicator.cancel();
		}
		indicator = null;
		indicator = c;
	}
	
	/**
	 * Returns null for any index outside the list, including -1, so callers can pass index without
	 * checking it.
	 */
	private Page pageAt(int i)
    {
		if(i >= 0 && i < items.size())
        {
			return (Page)items.elementAt(i);
		}
		
		return null;
	}
	
	/**
	 * Replaces a page in place without closing the old one or changing index. i must be inside the
	 * list, or Vector throws.
	 */
	public final void setPageAt(int i, Page page)
    {
		items.setElementAt(page, i);
	}
	
	/**
	 * Closes every stored page before clearing the map, so dropping the map never leaves pages
	 * open. After dispose the map is null and this returns quietly.
	 */
	public final void closeNamedPages()
    {
		if(namedPages != null && !namedPages.isEmpty())
        {
            Enumeration pages = namedPages.elements();
            while(pages.hasMoreElements())
            {
                ((Page)pages.nextElement()).close();
            }
            
            namedPages.clear();
		}
	}
	
	/**
	 * Runs the full release walk over every page from step 0 without forcing it, so
	 * Device.isAllowed may stop the walk for this key. Returns true when it was stopped.
	 */
	public final boolean dispatchKey(int keyCode, int action)
    {
		return traversePages(keyCode, action, 0, -1, false);
	}
	
	/**
	 * Forced walks ignore Device.isAllowed. This one starts each page at step 1.
	 */
	public final void focusNext()
    {
		traversePages(-1, 1, 0, -1, true);
	}
	
	/**
	 * Action 8 closes and removes every page except the current one, then clamps index. With five
	 * pages and index 3, one page remains and index becomes 0.
	 */
	public final void closeChildren()
    {
		traversePages(-1, 8, 0, -1, true);
	}
	
	/**
	 * Starts each page at step 2, so images are released first and the page cache later, at step
	 * 4.
	 */
	public final void releasePending()
    {
		traversePages(-1, 2, 0, -1, true);
	}
	
	/**
	 * True while the active page's scrollY has not yet reached targetScrollY, which means the
	 * scroll easing in drawPageFrame is still moving.
	 */
	public final boolean isAnimating()
    {
		Page p;
        if((p = getActivePage()) != null && p.scrollY != p.targetScrollY)
        {
			return true;
		}
		
		return false;
	}
	
	public final boolean dispatchCommand(byte direction)
    {
		return activatePage(direction);
	}
	
	/**
	 * Moves to the neighbouring page in the given direction, and returns false with no side
	 * effects when indexOfPage finds none. Otherwise it clears the page's form checks when flag 12
	 * is set, makes the page current with a forced image-cache clear, records it and asks for a
	 * repaint. It then either launches the page through openPage or refreshes the soft keys for
	 * it.
	 */
	public final boolean activatePage(byte direction)
    {
		byte i;
        if((i = indexOfPage(direction)) == -1)
        {
			return false;
		}
		
		Page p;
        if((p = pageAt(i)).hasFlag(12))
        {
			p.form.clearChecks();
		}
        
		setCurrentIndex(i, true);
		BrowserScreen.recordPage(p, null);
		requestRepaint();
		if(!openPage(p))
        {
			refreshCommands();
		}
		
		return true;
	}
	
	/**
	 * Launches the page through app.launchPage only when its stateFlags bit 2 is set;
	 * traversePages sets that bit after releaseCache succeeds. Returns whether it launched.
	 */
	public final boolean openPage(Page page)
    {
		if(page != null && Flags.isSet(page.stateFlags, 2))
        {
			app.launchPage(page);
			
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Sets index, then clears the ImageLoader cache when forced or when more than two pages are
	 * held. Any exception from the clear is ignored, and index is already updated by then.
	 */
	private void setCurrentIndex(int i, boolean force)
    {
		index = i;
		try
        {
			if(force || items.size() > 2)
            {
				ImageLoader.clearCache();
			}
		} 
        catch(Exception ex){}
	}
	
	/**
	 * Returns the index of the visible page next to the current one, or -1. Stepping before the
	 * first page or after the last gives -1 instead of wrapping; the wrap below only applies to
	 * larger steps, e.g. direction 2 at index 3 of 4 pages gives 0. Direction 0 returns the
	 * current index if that page is visible. A hidden neighbour also gives -1 rather than being
	 * skipped, and the result is narrowed to a byte.
	 */
	public final byte indexOfPage(int direction)
    {
		int size = items.size();
		if(index == -1)
        {
			return -1;
		} 
		
		if(index == 0 && direction == -1)
        {
			return -1;
		} 
		
		if(index == size - 1 && direction == 1)
        {
			return -1;
		}
		
		int next = index + direction;
		if(next > size - 1)
        {
			next = 0;
		}
        
		if(next < 0)
        {
			next = size - 1;
		}
        
		Page p;
        if((p = pageAt(next)) != null && !p.isHidden())
        {
			return (byte)next;
		} 
		
		return -1;
	}
	
	/**
	 * Compares by identity, not equals, and returns the first match or -1.
	 */
	public final int indexOf(Page page)
    {
		int size = items.size();
		for(int i = 0; i < size; i ++)
        {
			if(pageAt(i) == page)
            {
				return i;
			}
		}
        
		return -1;
	}
	
	/**
	 * Tears the window down in this order: cancels the indicator and yields the current thread,
	 * closes every page and every named page, and drops all references. It then sets mode 2,
	 * disposes the child chain and unlinks from the parent. The page list is null afterwards, so
	 * methods that read it throw; only getCurrentPage catches this and returns null.
	 */
	public final void dispose()
    {
		if(indicator != null)
        {
			indicator.cancel();
			Thread.yield();
		}
		indicator = null;
		helper = null;

		Page p;
		int size = items.size();
		for(int i = 0; i < size; i ++)
        {
			if((p = pageAt(i)) != null)
            {
				p.close();
			}
		}
        
		items.removeAllElements();
		closeNamedPages();

		app = null;
		menu = null;
		popupMenu = null;
		leftCommand = null;
		rightCommand = null;
		items = null;
		namedPages = null;
		hintText = null;
		mode = 2;
		if(child != null)
        {
			child.dispose();
			child = null;
		}
        
		// The parent's child link is cleared only when it is set; otherwise the parent field is
		// kept.
		if(parent != null && parent.child != null)
        {
			parent.child = null;
			parent = null;
		}
        
		extra = null;
		data = null;
		Device.collectGarbage();
	}
	
	/**
	 * Returns the page at index, or null. The catch turns the exception from a disposed window's
	 * null list into null.
	 */
	public final Page getCurrentPage()
    {
		Page p = null;
		try
        {
			p = pageAt(index);
		} 
        catch(Exception ex){}
        
		return p;
	}
	
	/**
	 * When the current page holds tabs and its flags equal 1, the visible page is the one in slot
	 * 2 of the selected tab's Object[] entry; an out-of-range tabIndex falls back to tab 0.
	 * Otherwise the current page itself is active.
	 */
	public final Page getActivePage()
    {
		Page p;
        if((p = getCurrentPage()) != null && p.tabs != null && !p.tabs.isEmpty() && p.flags == 1)
        {
			byte tab;
			if((tab = p.tabIndex) < 0 || tab >= p.tabs.size())
            {
				tab = 0;
			}
			
			return (Page)((Object[])p.tabs.elementAt(tab))[2];
		} 
        
		return p;
	}
	
	/**
	 * Only releases (action 2) fire soft keys. A release within the right label's width plus 13 of
	 * the right edge presses the right key (-7), and one within the left label's width plus 13 of
	 * the left edge presses the left key (-6). For example, a 240-pixel screen with a 30-pixel
	 * right label hits at x above 197. Other touches go to the input bar while a touch is held,
	 * and every call that presses no key posts event 8.
	 */
	public final void handleTouch(int x, int y, int action)
    {
		switch(action)
        {
            case 0:
            case 1:
            case 2:
            {
            	String rightLabel;
            	if((rightLabel = labelOf(-1)) != null)
                {
            		int width = ByteUtil.stringWidth(BrowserScreen.barFont, rightLabel) + 13;
            		if(x > BrowserScreen.screenWidth - width && action == 2)
                    {
            			pressKey(-7);
            			selectedItem = null;
            			return;
            		}
            	}
            	
            	String leftLabel;
                if((leftLabel = labelOf(1)) != null && x < ByteUtil.stringWidth(BrowserScreen.barFont, leftLabel) + 13 && action == 2)
                {
                    pressKey(-6);
                    selectedItem = null;
                    return;
                }
                
            	if(app.isTouchHeld())
                {
            		app.getInputBar().handleTouch(x, y, action);
            	}
            	break;
            }
                
            default:
            	break;
        }

		app.postEvent(8);
	}
	
	/**
	 * Narrows the id to a byte before scheduling it, so ids above 127 wrap to negative values.
	 */
	private void sendKey(short code)
    {
		app.scheduleAction((byte)code);
	}
	
	/**
	 * True in modes 1 and 3. It blocks navigation and shows the title-bar spinner.
	 */
	public final boolean isActiveOverlay()
    {
		if(mode != 1 && mode != 3)
        {
			return false;
		}
		
		return true;
	}
	
	/**
	 * True only in mode 1. In that mode the soft keys stay in this window, even for pages with a
	 * screen controller.
	 */
	private boolean isOverlayMode()
    {
		if(mode == 1)
        {
			return true;
		}
		
		return false;
	}
	
    /**
     * True only while an indicator is set and reports itself active. drawSoftKeyBar then appends
     * progress characters.
     */
    public final boolean isLoading()
    {
        if(indicator != null && indicator.isActive())
        {
            return true;
        }
        
        return false;
    }
    
	public final boolean isEditing()
    {
		if(editMode == 1)
        {
			return true;
		}
		
		return false;
	}
	
	public final boolean hasDialog()
    {
		return overlayState == 1;
	}
	
	/**
	 * True when an overlay host receives input, that is, when one is set and no dialog covers it.
	 */
	public final boolean isLockedOut()
    {
		return overlayHost != null && overlayState != 1;
	}
	
	/**
	 * Feeds a key through the full input path with a fresh, empty flag word.
	 */
	public final void pressKey(int code)
    {
		handleInput(code, 0, new int[] { 0 });
	}
	
	/**
	 * param[0] is a bit set shared with handleSoftKey: bit 4 marks the key as consumed, and bits 1
	 * and 2 carry tab-bar focus steps. A tabbed page first offers the key to the tab bar, and if
	 * that consumes it nothing else runs. Otherwise the key goes to the overlay host, the page
	 * controller or processInput. If that handler sets bit 4, the tab bar gets a second look. The
	 * active page must not be null here.
	 */
	public final void handleInput(int code, int xy, int[] param)
    {
		Page p;
        if((p = getActivePage()).isTabbed() && overlayState != 1)
        {
			handleSoftKey(code, param);
		}
        
		if(Flags.isSet(param[0], 4))
        {
			return;
		}
        
		if(overlayHost != null && overlayState != 1)
        {
			overlayHost.handleData(code, param);
			
			return;
		}
        
		if(p != null && p.hasScreen() && overlayState != 1)
        {
			p.controller.handleData(code, param);
		} 
        else
        {
			processInput(code, xy, param);
		}
        
		if(Flags.isSet(param[0], 4) && p.isTabbed() && overlayState != 1)
        {
			handleSoftKey(code, param);
		}
	}
	
	/**
	 * Runs processInput directly, skipping the tab bar, the overlay host and the page controller.
	 */
	public final void handleInputAt(int code, int[] param)
    {
		processInput(code, 0, param);
	}
	
	/**
	 * Keys go to the first taker in this order: the open menu, the open popup, the bottom menu
	 * bar, the overlay filter, the command codes and finally dispatchKeyTo. The first three clear
	 * param[0] and return, so nothing below sees a key while a menu is open. While a dialog is
	 * shown, the overlay page is the target.
	 */
	public final void processInput(int code, int xy, int[] param)
    {
		Page p = overlayState == 1 ? overlayPage : getActivePage();
        
		Buffer m;
        if((m = getMenu()) != null && m.state == 1)
        {
			m.handleKey(code);
			param[0] = 0;
			
			return;
		}
        
		if(popupMenu != null && popupMenu.state == 1)
        {
			popupMenu.handleKey(code);
			param[0] = 0;
			
			return;
		}
        
		// Menu bar keys work as follows. Select fires the highlighted entry's action id, and right
		// and left move the highlight. Down or the right soft key closes the bar, and up or the
		// left soft key opens the menu buffer above it. Codes 1, 2, 5, 6 and 8 equal the Canvas
		// game-action values UP, LEFT, RIGHT, DOWN and FIRE, and each is paired with a negative
		// code that is handled the same way.
		if(isMenuOpen())
        {
			switch(code)
            {
                case -2035:
                case 8:
                	if(selectedItem != null)
                    {
                		closeMenu();
                		// closeMenu runs first, so the soft keys are restored before the entry's
                		// action id (slot 4 of its bounds) is scheduled.
                		sendKey(((short[])((Object[])selectedItem)[0])[4]);
                		selectedItem = null;
                		app.postEvent(62);
                	}
                	break;
                    
                case -2034:
                case 5:
                	moveSelection(1);
                	app.postEvent(24);
                	break;
                    
                case -2033:
                case 2:
                	moveSelection(-1);
                	app.postEvent(24);
                	break;
                    
                case -2032:
                case 6:
		        	closeMenu();
		        	app.postEvent(62);
		        	break;
                    
                case -2031:
                case -6:
                case 1:
                	menu.open(this);
                	showRefreshTip();
                	app.postEvent(24);
                	break;
                    
                case -7:
                	closeMenu();
                	app.postEvent(62);
                	break;
                    
                default:
                	break;
	        }
            
        	app.flush();
        	param[0] = 0;
			
			return;
		}
        
		// While a dialog is shown, only navigation, soft, virtual and select keys pass; any other
		// key is consumed here.
		if(overlayState == 1 && !KeyUtil.isNavigationKey(code) && !KeyUtil.isSoftKey(code) && code != 8 && !KeyUtil.isVirtualKey(code) && code != -2035)
        {
			param[0] = 0;
			
			return;
		}
        
		// Most negative codes map one-to-one to scheduled app actions. Codes guarded by
		// canNavigate are dropped on special kinds, in modes 1 and 3, on a busy page or under a
		// dialog. -2005 and -2004 check the current page instead of the active one.
		switch(code)
        {
            case -20106:
            	app.scheduleAction((byte)122);
            	break;
                
            case -2036:
		    	app.scheduleAction((byte)23);
		    	break;
                
            case -2030:
            	app.scheduleAction((byte)-13);
                break;
                
            case -2029:
            	app.scheduleAction((byte)-12);
            	break;
                
            case -2028:
                if(p.controller instanceof Skills)
                {
                    ((Skills)p.controller).handleAction((byte)8);
                    break;
                }
                
                app.scheduleAction((byte)31);
            	break;
                
            case -2027:
            	if(canNavigate(false))
                {
            		app.scheduleAction((byte)62);
            	}
            	break;
                
            case -2026:
            	if(canNavigate(false))
                {
            		app.scheduleAction((byte)61);
            		app.flush();
            	}
            	break;
                
            case -2025:
            	app.scheduleAction((byte)120);
                break;
                
            case -2024:
                app.scheduleAction((byte)53);
                break;
                
            case -2023:
            	app.scheduleAction((byte)45);
            	break;
                
            case -2022:
            	app.scheduleAction((byte)34);
            	break;
                
            case -2021:
            	app.scheduleAction((byte)33);
            	break;
                
            case -2020:
            	// Fires only when the left soft key is the app's or the overlay host's menu
            	// command, so this code never triggers any other left command.
            	if(leftCommand != app.menuCommand && (overlayHost == null || leftCommand != overlayHost.menuCommand))
                {
            		break;
            	}
                
                performCommand(leftCommand);
                break;
                
            case -2019:
            	app.scheduleAction((byte)-100);
            	break;
                
            case -2018:
            	app.scheduleAction((byte)124);
            	break;
                
            case -2017:
            	app.scheduleAction((byte)123);
            	break;
                
            case -2015:
            	if(canNavigate(false))
                {
            		app.scheduleAction((byte)89);
            	}
            	break;

            case -2014:
            	if(canNavigate(false))
                {
            	    app.scheduleAction((byte)44);
            	}
            	break;
                
            case -2013:
            	app.scheduleAction((byte)5);
            	break;
                
            case -2012:
                if(canNavigate(false))
                {
                    app.scheduleAction((byte)13);
                }
                break;
                
            case -2011:
            	app.scheduleAction((byte)24);
            	break;
                
            case -2010:
            	// Only windows of kind 0 or below schedule this action.
            	if(!(kind > 0))
                {
            		app.scheduleAction((byte)21);
            	}
                break;
                
            case -2009:
            	app.scheduleAction((byte)22);
            	break;
                    
            case -2008:
            	if(canNavigate(false))
                {
            		app.scheduleAction((byte)4);
            	}
            	break;
                
            case -2007:
            	app.scheduleAction((byte)28);
            	break;
                
            case -2006:
            	app.scheduleAction((byte)2);
            	break;
                
            case -2005:
            	if(canNavigate(true))
                {
            		app.scheduleAction((byte)12);
            	}
            	break;
                
            case -2004:
            	if(canNavigate(true))
                {
            		app.scheduleAction((byte)11);
            	}
                break;
                
            case -2003:
            	app.scheduleAction((byte)102);
            	break;
                
            case -2002:
            	if(canNavigate(false))
                {
            		app.scheduleAction((byte)14);
            	}
            	break;
                
            case -2001:
                // The menu action needs a kind of 0 or below, an idle page and no dialog. p must
                // not be null here.
                if(kind <= 0 && !p.isBusy() && overlayState != 1)
                {
                    requestMenuAction();
                }
                break;
                        
            case -11:
                if(getRightCommand() == app.backCommand && xy == 2)
                {
                    app.scheduleAction((byte)12);
                }
                break;
                        
            case -8:
                app.scheduleAction((byte)24);
                break;
                          
            case -7:
                performCommand(getRightCommand());
                break;
                            
            case -6:
                performCommand(getLeftCommand());
                break;
                          
            default:
                break;
        }
                    
		// Every key that reaches this point also goes to dispatchKeyTo, which ignores all but
		// navigation and select keys. Afterwards the zoom frame and the cursor are made visible
		// and the screen is flushed.
		dispatchKeyTo(code, xy, p, param);
		BrowserScreen.zoomFrameVisible = true;
		BrowserScreen.cursorVisible = true;
		BrowserScreen.getInstance().flush();
	}
    
	private static void showRefreshTip()
    {
		if(tipShownB && Config.tipCountB < 5)
        {
			BrowserScreen.getInstance().showNote(Strings.get(565));
			tipShownB = false;
			Config.tipCountB ++;
			Config.save();
		}
	}
	
	/**
	 * The first call only selects entry 0. Later calls step with wrap-around until they reach an
	 * entry whose enabled flag is 1; stepping back from entry 0 of 5 gives entry 4, and stepping
	 * forward from entry 4 gives 0. isMenuItemEnabled always enables ids 1 and 88, so the loop
	 * ends.
	 */
	private void moveSelection(int direction)
    {
		if(selectedItem == null)
        {
			selectedItem = menuItems.elementAt(0);
			return;
		}
        
		int index = menuItems.indexOf(selectedItem);
		int size = menuItems.size();
		
		// skip disabled entries
		do
        {
			int next;
			if((next = direction == 1 ? index + 1 : index - 1) < 0)
            {
				next = size - 1;
			}
            
			index = next % size;
			selectedItem = menuItems.elementAt(index);
		}
		while(((short[])((Object[])selectedItem)[0])[5] != 1);
	}
	
	/**
	 * Handles pointer events only while the menu bar is open. A release on Buffer.EMPTY_NODE's
	 * area toggles the menu buffer. Outside the band tested here, a release closes the bar and
	 * action 1 clears the highlight. Any entry under the point is then highlighted, and a release
	 * on an enabled entry closes the bar and fires its action id.
	 */
	public final void handlePointer(int x, int y, int action)
    {
		int size = menuItems.size();
		int height = getMenuHeight();
		
		switch(action)
        {
            case 0:
            case 1:
            case 2:
            	if(isMenuOpen())
                {
            		if(HitTest.contains(x, y, Buffer.EMPTY_NODE.minX, Buffer.EMPTY_NODE.minY, Buffer.EMPTY_NODE.maxX, Buffer.EMPTY_NODE.maxY) && action == 2)
                    {
            			Buffer m;
                        if((m = getMenu()).state == 1)
                        {
            				cancelPending();
            				app.postEvent(2);
            				app.postEvent(8);
            				return;
            			}
                        
                        m.open(this);
            			showRefreshTip();
            			app.postEvent(2);
            			app.postEvent(8);
            			return;
		        	}
                    
            		if(!HitTest.contains(x, y, 0, height, BrowserScreen.screenWidth, BrowserScreen.areaBounds[0] - height))
            		{
                        if(action == 2)
                        {
                            closeMenu();
                            app.postEvent(2);
                            app.postEvent(8);
                        }
                        else if(action == 1)
                        {
                            selectedItem = null;
                            app.postEvent(16);
                        }
                    }
            
                    for(int i = 0; i < size; i ++)
                    {
                        Object[] item;
                        short[] bounds = (short[])(item = (Object[])menuItems.elementAt(i))[0];
                        if(HitTest.contains(x, y, bounds[0], bounds[1], bounds[2], bounds[3]))
                        {
                            if(action == 2 && bounds[5] == 1)
                            {
                                closeMenu();
                                sendKey(bounds[4]);
                                selectedItem = null;
                                app.postEvent(62);
                                
                                return;
                            }
                            
                            selectedItem = item;
                            app.postEvent(16);
                        }
                    }
	        	}
        		break;
                
            default:
            	break;
        }
    }
    
	/**
	 * Returns at once when the bar is closed, so the saved soft keys are restored only once per
	 * opening.
	 */
	public final void closeMenu()
    {
		if(menuOpened == 0)
        {
			return;
		}
        
        menuOpened = 0;
        setCommands(savedLeft, savedRight);
	}
	
	public final boolean isFullScreen()
    {
		return Config.fullScreen == 1;
	}
	
	public static boolean isMenuOpen()
    {
		if(menuOpened == 1)
        {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Top y of the menu bar: areaBounds[0], where the soft-key bar starts, minus image 80's height
	 * and 8 pixels; for example 300 - 24 - 8 = 268. While the current tab is editing in layout
	 * mode 2 the soft-key bar is raised, so the menu bar moves up by one bar-font line plus 6.
	 */
	public static int getMenuHeight()
    {
		int h = BrowserScreen.areaBounds[0] - Config.getImage(80).getHeight() - 4 - 4;
		
		if(BrowserScreen.getInstance().getCurrentTab().isEditing() && BrowserScreen.layoutMode == 2)
        {
			h = h - ByteUtil.fontHeight(BrowserScreen.barFont) - 6;
		}
		
		return h;
	}
	
	/**
	 * Null commands are ignored. The first of these takes the command: an active text editor, an
	 * overlay host with no dialog, the active page's controller when the page has a screen and no
	 * dialog, and otherwise executeCommand.
	 */
	private void performCommand(Action command)
    {
		if(command == null)
        {
			return;
		}
        
		Page p = getActivePage();
        if(TextEditor.getInstance().isActive())
        {
            TextEditor.getInstance().onSoftKey(command);
            
            return;
        }
        
        if(overlayHost != null && overlayState != 1)
        {
            overlayHost.handleCommand(command);
            
            return;
        }
        
        if(p != null && p.hasScreen() && overlayState != 1)
        {
            p.controller.handleCommand(command);
            
            return;
        }
        
        executeCommand(command);
	}
	
	/**
	 * SelectionManager gets the first chance. When it takes the command, none of the branches
	 * below run, but the final repaint still happens. Branches compare the action by identity with
	 * the app's command objects.
	 */
	public final void executeCommand(Action action)
    {
        Buffer m = getMenu();
		if(!SelectionManager.getInstance().handleCommand(action))
        {
			// Any command while a dialog is shown ends the dialog. A left or right override
			// dispatches its saved triple, and all overrides and triples are then reset. The
			// overlay page is not closed here; overlayState 0 stops it being painted, and
			// showOverlay closes it on the next use.
			if(overlayState == 1)
            {
				if(action == leftOverride)
                {
					app.dispatchAction(savedType, savedCode, savedArg);
				}
                else if(action == rightOverride)
                {
					app.dispatchAction(savedRightType, savedRightCode, savedRightArg);
				}
                overlayState = 0;
                leftOverride = null;
                rightOverride = null;
                savedType = -1;
                savedCode = -1;
                savedArg = null;
                savedRightType = -1;
                savedRightCode = -1;
                savedRightArg = null;
			}
            else if(m != null && action == app.menuCommand)
            {
				// On a kind-0 window with no held touch, the menu command opens the bottom bar
				// instead of the menu buffer. A second press while the bar is open does nothing.
				if(kind == 0 && !app.isTouchHeld())
                {
                    // open the bottom menu bar and remember the soft keys it replaces
                    if(menuOpened != 1)
                    {
                        // Saved before setCommands swaps the keys, so closeMenu can put the
                        // previous pair back.
                        selectedItem = menuItems.elementAt(0);
                        savedLeft = getBaseLeft();
                        savedRight = getBaseRight();
                        setCommands(app.openMenuCommand, app.menuBarBackCommand);

                        if(tipShownA && Config.tipCountA < 5)
                        {
                            BrowserScreen.getInstance().showNote(Strings.get(564));
                            tipShownA = false;
                            Config.tipCountA ++;
                            Config.save();
                        }

                        menuOpened = 1;
                    }
				}
                else
                {
                    m.open(this);
                }
			}
            else if(action == app.openMenuCommand)
            {
                m.open(this);
			}
            else if(action == app.savedPageBackCommand)
            {
                app.scheduleAction((byte)12);
                setCommands(app.menuCommand, null);
			}
            else if(action == app.closeFormCommand)
            {
                app.getCurrentTab().dispose();
			}
            else if(action == app.stopLoadingCommand)
            {
				reset();
			}
            else if(action == app.submitChoiceCommand)
            {
				submitChoice(getActivePage());
			}
            else if(action == app.settingsBackCommand)
            {
                app.dispatchAction((byte)100, (byte)-128, getActivePage());
			}
            else if(action == app.switchTabCommand)
            {
				selectNext(getCurrentPage(), 1);
			}
            else if(action == app.closeDownloadCommand)
            {
                app.closeSession();
			}
            else if(action == app.closeDownloadCommand)
            {
                app.getCurrentTab().dispose();
			}
            else if(action == app.getInputBar().tabCloseCommand)
            {
				app.dispatchAction((byte)-126, (byte)6, null);
			}
            else if(action == app.getInputBar().tabListCommand)
            {
				app.dispatchAction((byte)-126, (byte)2, null);
			}
            else if(action == app.zoomCommand)
            {
				Page p;
                if((p = getActivePage()).isZoomToggle())
                {
					p.toggleZoom();
					refreshCommands();
				}
			}
            else if(action == app.listAddCommand)
            {
				// ListHandler.submit returns -2 or -1 for the two notes and 0 to close the current
				// tab; any other result leaves the window open.
				switch(ListHandler.getInstance().submit(getActivePage(), 0))
                {
                    case -2:
                        app.showNote(Strings.get(331));
                        break;
                        
                    case -1:
                        app.showNote(Strings.get(332));
                        break;
                        
                    case 0:
                        app.getCurrentTab().dispose();
                        break;
                        
                    default:
                        break;
                }
			}
            else if(action == app.listAddSearchCommand)
            {
				switch(ListHandler.getInstance().submit(getActivePage(), 1))
                {
                    case -2:
                        app.showNote(Strings.get(331));
                        break;
                        
                    case -1:
                        app.showNote(Strings.get(332));
                        break;
                        
                    case 0:
                        app.getCurrentTab().dispose();
                        break;
                        
                    default:
                        break;
                }
			}
            else if(action == app.closeTabCommand)
            {
                app.scheduleAction((byte)24);
			}
            else if(action == app.backCommand)
            {
                app.scheduleAction((byte)12);
			}
            else if(action == app.okCommand)
            {
				// The form returns parallel arrays, with names in settings[0] and values in
				// settings[1]. Each recognised name sets its privacy flag to whether the value is
				// non-empty; for example, a value "on" for ext:cookies sets privacyFlags[4] to
				// true. Names not listed are ignored.
				String[][] settings = getActivePage().form.collectAllNames();
				for(int i = 0; i < settings[0].length; i ++)
                {
					if("ext:page_cache".equals(settings[0][i]))
                    {
						Bookmarks.privacyFlags[0] = !settings[1][i].equals("");
					}
                    else if("ext:input_history".equals(settings[0][i]))
                    {
						Bookmarks.privacyFlags[1] = !settings[1][i].equals("");
					}
                    else if("ext:access_history".equals(settings[0][i]))
                    {
						Bookmarks.privacyFlags[2] = !settings[1][i].equals("");
					}
                    else if("ext:access_flow_rate".equals(settings[0][i]))
                    {
						Bookmarks.privacyFlags[3] = !settings[1][i].equals("");
					}
                    else if("ext:cookies".equals(settings[0][i]))
                    {
						Bookmarks.privacyFlags[4] = !settings[1][i].equals("");
					}
                    else if("ext:form_password".equals(settings[0][i]))
                    {
						Bookmarks.privacyFlags[5] = !settings[1][i].equals("");
					}
				}
                
				// The current tab is disposed before the flags are applied and the screen is
				// repainted.
				app.getCurrentTab().dispose();
				BrowserScreen.getInstance().applyActions(Bookmarks.privacyFlags);
				BrowserScreen.getInstance().repaintAll();
			}
            else if(action == app.cancelCommand)
            {
                app.getCurrentTab().dispose();
				BrowserScreen.getInstance().repaintAll();
			}
            else if(action == app.closeWindowCommand)
            {
                app.getCurrentTab().dispose();
				BrowserScreen.getInstance().repaintAll();
			}
            else if(action.id != -1 && action.id != -128)
            {
                // Commands not matched above are scheduled by their id, unless that id is -1 or
                // -128.
                app.scheduleAction((byte)action.id);
			}
		}
        
        BrowserScreen.getInstance().repaintAll();
	}
	
	public final void requestMenuAction()
    {
		app.scheduleAction((byte)1);
	}
	
	/**
	 * Picks the tab next to the current one in app.tabOrder. It finds tabIndex in the cycle and
	 * takes the entry dir steps away, with wrap-around. If that tab does not exist, it takes the
	 * entry (size - 1) steps the other way. For example, with cycle {3, 1, 0, 2, 4}, three tabs
	 * and tabIndex 2, dir 1 gives 4, which is too big, so the result is cycle[3 - 2] = 1. If
	 * tabIndex is not in the cycle, tab 0 is chosen. The page must hold tabs.
	 */
	public final void selectNext(Page page, int dir)
    {
		Page target = page == null ? getCurrentPage() : page;
		byte tab = 0;
		byte[] cycle = app.tabOrder;
		int len = cycle.length;
		int size = target.tabs.size();

		for(int i = 0; i < len; i ++)
        {
			if(cycle[i] != target.tabIndex)
            {
				continue;
			}
			
			if((tab = cycle[(i + dir + len) % len]) > size - 1)
            {
				tab = cycle[i - dir * (size - 1)];
			}
            
			break;
		}
            
		showSelection(target, tab);
		requestRepaint();
	}
	
	/**
	 * After changing the tab, opens any queued slp page of the new active page and recomputes the
	 * soft keys for it.
	 */
	public final void showSelection(Page page, int tab)
    {
		setSelection(page, tab);
		openSlpPage(getActivePage());
		refreshCommands();
	}
	
	/**
	 * Ignores null pages, pages without tabs and indices that are too large. With a scrollable bar
	 * of more than five tabs, it moves firstVisibleTab along app.tabOrder so the selection stays
	 * in view. A selection before the first visible slot becomes the first, and one more than four
	 * positions after it becomes the fifth; first at position 2 and selection at position 8 make
	 * position 4 the first. When the tab bar has focus, the selected tab's page loses its focused
	 * node.
	 */
	public final void setSelection(Page page, int tab)
    {
		if(page == null || page.tabs == null || tab > page.tabs.size() - 1)
        {
			return;
		}
        
		page.tabIndex = (byte)tab;
		
		byte first;
		if((first = page.firstVisibleTab) >= 0 && page.isTabBarScrollable() && page.tabs.size() > 5)
        {
			byte[] cycle = app.tabOrder;
			int len = cycle.length;
			int cur = -1;
			int next = -1;
			
			for(int i = 0; i < len; i ++)
            {
				if(cycle[i] == tab)
                {
					next = i;
				} 
                else if(cycle[i] == first)
                {
					cur = i;
				}
                
				if(cur != -1 && next != -1)
                {
					break;
				}
			}
            
			// keep the selected tab inside the five visible slots
			if(next < cur)
            {
				page.firstVisibleTab = cycle[next];
			}
            else if(next - 4 > cur)
            {
				page.firstVisibleTab = cycle[next - 4];
			}
		}
        
		if(page.tabFocus == 1)
        {
			Page target = (Page)((Object[])page.tabs.elementAt(page.tabIndex))[2];
			target.selectedNode = null;
			target.focusIndex = -1;
		}
	}
	
	/**
	 * Prepares the page with Skills. If the page has queued slp URLs, it opens the first one with
	 * the "t:slp:" prefix in the page's own window, or in the current tab, and returns true;
	 * otherwise it returns false.
	 */
	public final boolean openSlpPage(Page p)
    {
		Page page = p == null ? getActivePage() : p;
            
		Skills.prepare(p);
		if(page.slpUrls != null && page.slpUrls.size() != 0)
        {
            String url = (String)page.slpUrls.elementAt(0);
            PageWindow tab = p.window == null ? app.getCurrentTab() : p.window;
            app.openPage(new StringBuffer().append("t:slp:").append(url).toString(), 0, 0, tab);
            
            return true;
		}
		
		return false;
	}
	
	/**
	 * Opens a confirmation overlay only when no overlay is shown, and returns whether it did. The
	 * left action triple is stored for executeCommand, and the right one is reset to -1 and null.
	 * The message is chosen from type and code, and unlisted types use a generic string.
	 */
	public final boolean showPopupMenu(byte type, byte code, Object arg)
    {
		boolean shown = false;
		
		if(overlayState == 0)
        {
			shown = true;
			savedType = type;
			savedCode = code;
			savedArg = arg;
			savedRightType = -1;
			savedRightCode = -1;
			savedRightArg = null;

			String[] text = null;
			switch(type)
            {
                case -127:
                {
                    RecordCache store;
                    // Store 3 counts as low on space when its size is below 5120 or when it is
                    // missing (size -1). Low space adds a second line.
                    int lowSpace = ((store = Bookmarks.getStore((byte)3)) != null ? store.getSize() : -1) < 5120 ? 1 : 0;
                    text = new String[lowSpace != 0 ? 2 : 1];
                    if(Downloader.current != null && Downloader.isRunning())
                    {
			        	text[0] = Strings.get(643);
			        }
                    else
                    {
	                    text[0] = Strings.get(78);
	                }
                    
                    if(lowSpace != 0)
                    {
                        text[1] = Strings.get(60);
                    }
                    break;
                }
                    
                case -122:
                	switch(code)
                    {
                        case 10:
                        	text = new String[] { Strings.get(642) };
                        	break;
                            
                        default:
                        	text = new String[] { Strings.get(95) };
                        	break;
                    }
                    break;
                    
	            case -120:
	            	switch(code)
                    {
                        case 4:
	                		text = new String[] { Strings.get(35) };
	                		break;
	                            
	                    case 12:
	                    	text = new String[] { Strings.get(33) };
	                		break;
	                            
	                    case 16:
	                    	text = new String[] { Strings.get(519) };
	                		break;
	                            
	                    case 33:
	                    case 34:
	                		text = new String[] { Strings.get(39) };
	                		break;
                            
                        default:
                            break;
	                }
	                break;
                    
                case -56:
                	text = new String[] { Strings.get(214) };
                	break;
                    
                case 16:
                	text = new String[] { Strings.get(70) };
                	break;
                    
                case 46:
                	text = new String[] { Strings.get(137) };
                	break;
                    
                case 49:
                	text = new String[] { Strings.get(119) };
                	break;
                    
                case 52:
                	text = new String[] { Strings.get(138) };
                	break;
                    
                case 60:
                	text = new String[] { Strings.get(65) };
                	break;
                    
                case 74:
                {
                	String name;
	                // Names longer than 10 characters are cut to their first 10 plus "...", so a
	                // 14-character name shows its first 10. The quoted name is followed by one of
	                // two prompts, picked by the device.
	                if(HtmlLexer.isNotEmpty(name = Downloader.getName((Unit)savedArg)) && name.length() > 10)
                    {
	                	name = HtmlLexer.concat(name.substring(0, 10), "...");
	                }
	                
	                text = new String[] { HtmlLexer.concat("\"", name, "\"", Device.usesAltPrompt() ? Strings.get(695) : Strings.get(692)) };
                    break;
                }
                    
                default:
                	text = new String[] { Strings.get(95) };
                	break;
            }
			
			showPageMenu(text, 0, Strings.get(77));
		} 
		
		return shown;
	}

	/**
	 * A two-button dialog in which both buttons dispatch type 121, each with its own data.
	 */
	public final void showDialog(String message, String leftLabel, Object leftData, String rightLabel, Object rightData)
    {
		showOptions(null, Strings.get(77), message, leftLabel, (byte)121, leftData, rightLabel, (byte)121, rightData);
	}
	
	/**
	 * A menu-type overlay. With savedType unset (-1), it gets only a cancel key.
	 */
	public final void showMenu(String[] text)
    {
		showPageMenu(text, 1, Strings.get(116));
	}
	
	/**
	 * Setting savedType first makes showOverlay give this menu an OK key instead of cancel. OK
	 * then dispatches type -91 with whatever code and argument are stored.
	 */
	public final void showWarningMenu(String[] text)
    {
		savedType = -91;
		showPageMenu(text, 1, Strings.get(116));
	}
	
	/**
	 * Stores both action types and arguments but not the codes, so the dispatched codes are
	 * whatever savedCode and savedRightCode held, which is -1 after a reset. A missing message
	 * becomes a single space. An empty label gives no Action, and showOverlay then falls back to
	 * the app's OK or Cancel command. Nothing is stored while an overlay is shown.
	 */
	public final void showOptions(Page p, String title, String message, String leftLabel, byte leftType, Object leftData, String rightLabel, byte rightType, Object rightData)
    {
		if(overlayState == 0)
        {
			savedType = leftType;
			savedRightType = rightType;
			savedArg = leftData;
			savedRightArg = rightData;

		    Page page = p == null ? BrowserScreen.buildPage(new String[] { message == null ? " " : message }, title) : p;
		    Action left = null;
		    Action right = null;
		    if(HtmlLexer.isNotEmpty(leftLabel))
		    {
		       left = new Action(leftLabel, (short)-1);
		    }
		    if(HtmlLexer.isNotEmpty(rightLabel))
		    {
                right = new Action(rightLabel, (short)-1);
		    }
	    	showOverlay(page, 0, left, right);
		    app.postEvent(62);
		}
	}

	public final void showPageMenu(String[] text, int type, String title)
    {
		showPage(BrowserScreen.buildPage(text, title), type);
	}
	
	public final void showPage(Page menuPage, int menuType)
    {
		showOverlay(menuPage, menuType, null, null);
	}
	
	/**
	 * Ignored while an overlay is shown. Otherwise it closes any open menu and the previous
	 * overlay page. The new page is sized to its content plus the header, capped at the screen
	 * height, bottom-aligned on areaBounds[0], and raised above the soft-key bar in layout mode 2.
	 * For example, content 120, header 20 and areaBounds[0] 300 give height 140, top 160 and a
	 * 120-pixel page area from y 180. Type 0 installs two keys, type 1 one key, and other types
	 * none.
	 */
	private final void showOverlay(Page page, int type, Action left, Action right)
    {
		if(overlayState == 1)
        {
			return;
		}
        
		cancelPending();
		if(overlayPage != null)
        {
			overlayPage.close();
			overlayPage = null;
		}
        
		overlayPage = page;
		overlayState = 1;

		BrowserScreen.overlayHeight = Math.min(page.contentHeight + BrowserScreen.headerHeight, BrowserScreen.screenHeight);
	    BrowserScreen.overlayTop = BrowserScreen.areaBounds[0] - BrowserScreen.overlayHeight;
	    if(BrowserScreen.layoutMode == 2)
	    {
	    	BrowserScreen.overlayTop -= softKeyBarHeight();
	    }
	    int h = BrowserScreen.overlayHeight - BrowserScreen.headerHeight;
	    page.setBounds(BrowserScreen.overlayTop + BrowserScreen.headerHeight, BrowserScreen.overlayWidth, h);
	    page.setViewport(BrowserScreen.overlayWidth, h);
	    
		switch(type)
        {
            case 0:
		    	leftOverride = left != null ? left : app.okCommand;
		    	rightOverride = right != null ? right : app.cancelCommand;
		    	break;
                
            case 1:
            	if(savedType != -1)
                {
            		leftOverride = app.okCommand;
            		break;
            	} 
                
            	rightOverride = app.cancelCommand;
		    	break;
                
            default:
                break;
		}
            
        requestRepaint();
	}
	
	/**
	 * False on special kinds, in modes 1 and 3, on a busy page or under a dialog. current picks
	 * the current page instead of the active one, and the chosen page must not be null.
	 */
	public final boolean canNavigate(boolean current)
    {
		boolean ok = true;
		Page p = current ? getCurrentPage() : getActivePage();
		
		if(kind > 0 || isActiveOverlay() || p.isBusy() || overlayState == 1)
        {
			ok = false;
		}
        
		return ok;
	}
	
	public final boolean canNavigate()
    {
		return canNavigate(false);
	}
	
	/**
	 * Offers code -2003 to the tab-bar handler first; when the handler sets exactly 4, the tab
	 * popup was shown and nothing else runs. Otherwise, for an unlocked active page of the current
	 * tab, it prefers the overlay host's popup, then the controller's popup, and then a context
	 * menu at the point.
	 */
	public final void activateAt(int x, int y)
    {
		int[] param = new int[] { 0 };
		handleSoftKey(-2003, param);
            
		if(param[0] == 4)
        {
			return;
		}
            
		PageWindow win;
		Page page;
		if((page = (win = app.getCurrentTab()).getActivePage()) != null && !page.isLocked())
        {
            if(win.overlayHost != null && win.overlayHost.hasPopup())
            {
                win.overlayHost.showPopup();
            } 
            else if(page.controller != null && page.controller.hasPopup())
            {
                page.controller.showPopup();
            }
            else
            {
                showMenuFor(page, x, y, null);
            }
                
            requestRepaint();
		}
	}
	
	/**
	 * Places and fills the context menu. With a focused element, x is the centre of its first
	 * rectangle (or -1 when that rectangle spans the screen width) and y is its top in screen
	 * coordinates; bounds {40, 100, 60, 20}, scrollY 50 and contentTop 30 give x 70 and y 80. With
	 * no focus and no point, x is -1 and y is the middle of the canvas. The item set depends on
	 * the focused record's type byte, and anything unmatched falls back to the default list at the
	 * end.
	 */
	public final void showMenuFor(Page page, int eventX, int eventY, Buffer popup)
    {
		boolean focused = page == null ? false : page.isFocusable(page.selectedNode, page.focusIndex);
		int x = -1;
		byte[] op = null;
		Buffer menu = null;
		int y;
		
		if(focused)
        {
			op = Page.getRecord(page.selectedNode, page.focusIndex);
			int[] bounds;
			if((bounds = (int[])((Object[])page.getRefsAt(page.selectedNode, page.focusIndex).elementAt(0))[1])[2] == BrowserScreen.screenWidth)
            {
				x = -1;
			}
            else
            {
				x = bounds[0] + (bounds[2] > 0 ? bounds[2] >> 1 : 0);
			}
                
			y = bounds[1] - page.scrollY + BrowserScreen.contentTop;
		}
        else if(eventX == -1 && eventY == -1)
        {
			y = BrowserScreen.canvasHeight >> 1;
		}
        else
        {
			x = eventX;
			y = eventY;
		}
		
		if(popup != null)
        {
			menu = popup;
		} 
        else if(focused)
        {
			// Type 17 and type-14 links with an image share one set. Other type-14 records, and
			// types 60 and 54, get their own sets, and any other focused type gets none here.
			if(op[0] != 17 && (op[0] != 14 || !page.linkHasImage(page.selectedNode, page.focusIndex)))
            {
                if(op[0] == 14)
                {
                    BrowserScreen.addMenuItems(menu = new Buffer(9, 1, app), new int[] { 28, 24, 30, 47, 13, 33, 5, 63 });
                }
                else if(op[0] == 60)
                {
                    BrowserScreen.addMenuItems(menu = new Buffer(2, 1, app), new int[] { 28, 24 });
                }
                else if(op[0] == 54)
                {
                    int objectIndex = LayoutBox.getAttrValue(op, keyPattern, 0);
                    // ListHandler's item kind 0, 1 or 2 picks the set; any other kind falls
                    // through to the default list.
                    int value = (Integer)page.objects.elementAt(objectIndex);
                    switch(ListHandler.getInstance().getItemKind(value))
                    {
                        case 0:
                            BrowserScreen.addMenuItems(menu = new Buffer(4, 1, app), new int[] { 82, 84, 87, 86 });
                            break;
                            
                        case 1:
                            BrowserScreen.addMenuItems(menu = new Buffer(3, 1, app), new int[] { 82, 83, 87 });
                            break;
                            
                        case 2:
                            BrowserScreen.addMenuItems(menu = new Buffer(1, 1, app), new int[] { 85 });
                            break;
                            
                        default:
                            break;
                    }
                }
			}
            else
            {
				BrowserScreen.addMenuItems(menu = new Buffer(9, 1, app), new int[] { 28, 24, 61, 36, 30, 13, 33, 63 });
			}
		}
		
		if(menu == null)
        {
			BrowserScreen.addMenuItems(menu = new Buffer(7, 1, app), new int[] { 23, 24, 30, 13, 33, 63 });
		}
            
		setPopup(menu, x, y);
	}
	
	/**
	 * Closes the old popup first, even when the new one is null; in that case popupMenu still
	 * points at the closed old one. A non-null menu is anchored at (x, y) and opened.
	 */
	private void setPopup(Buffer menu, int x, int y)
    {
		if(popupMenu != null)
        {
			popupMenu.close();
		}
            
		if(menu == null)
        {
			return;
		}
            
		popupMenu = menu;
		popupMenu.originX = x;
		popupMenu.originY = y;
		popupMenu.open(this);
	}
	
	/**
	 * Schedules action 2 for op type 52 and action 5 for type 61, and ignores other types and any
	 * exception. Always reports 0 to handleOp.
	 */
	private static int handleShortcutOp(byte[] op)
    {
		try
        {
			if(op[0] == 52)
            {
				BrowserScreen.getInstance().scheduleAction((byte)2);
			}
            else if(op[0] == 61)
			{
				BrowserScreen.getInstance().scheduleAction((byte)5);
			}
		} 
        catch(Exception ex){}
		
		return 0;
	}
	
	public final boolean applyInput(String text)
    {
		return getActivePage().findText(text);
	}
	
	public final void applyChars(String text)
    {
		getActivePage().select(text.toCharArray());
	}
	
	/**
	 * Creates an entry with zero bounds, the given id, enabled flag 1 and no text. drawMenuBar
	 * fills in the bounds on each paint.
	 */
	private static void addMenuItem(Image icon, String label, int id)
    {
		short[] itemBounds = new short[] { 0, 0, 0, 0, (short)id, 1 };
		Object[] item = new Object[] { itemBounds, null, icon, label };
		menuItems.addElement(item);
	}
	
	/**
	 * The disabled variants of entries 11, 12 and 14 are grayscale copies, made once and kept in
	 * the screen's icon slots 22, 21 and 23. Entries 1 and 88 always use their normal image.
	 */
	private static Image getMenuIcon(int id, boolean enabled)
    {
		Image icon = null;
		Image[] icons = BrowserScreen.getInstance().icons;
		switch(id)
        {
            case 1:
            	icon = Config.getImage(57);
            	break;
                
            case 11:
            	icon = Config.getImage(79);
            	if(!enabled)
                {
            		if(icons[22] == null)
                    {
            			icons[22] = ImageFactory.toGray(icon);
            		}
                    
            		icon = icons[22];
            	}
            	break;
                
            case 12:
            	icon = Config.getImage(78);
            	if(!enabled)
                {
            		if(icons[21] == null)
                    {
            			icons[21] = ImageFactory.toGray(icon);
            		}
                    
            		icon = icons[21];
            	}
            	break;
                
            case 14:
            	icon = Config.getImage(80);
            	if(!enabled)
                {
            		if(icons[23] == null)
                    {
            			icons[23] = ImageFactory.toGray(icon);
            		}
                    
            		icon = icons[23];
            	}
	        	break;
                
	        case 88:
	        	icon = Config.getImage(58);
                break;
                
            default:
                break;
	    }
        
        return icon;
	}
	
	/**
	 * Judged from the current tab, whichever window calls it. Entry 11 needs a forwardPage or a
	 * later visible history entry, entry 12 an earlier one, and entry 14 page content. All three
	 * are disabled on special kinds and in modes 1 and 3, and other ids are always enabled.
	 */
	private static boolean isMenuItemEnabled(int id)
    {
		PageWindow win;
		Page p = (win = BrowserScreen.getInstance().getCurrentTab()).getActivePage();
		
		boolean ret = true;
		switch(id)
        {
            case 11:
            	if(win.hasSpecialKind() || (p.forwardPage == null && win.indexOfPage(1) == -1) || win.isActiveOverlay())
                {
            		ret = false;
            	}
            	break;
                
            case 12:
            	if(win.hasSpecialKind() || win.indexOfPage(-1) == -1 || win.isActiveOverlay())
                {
            		ret = false;
            	}
            	break;
                
            case 14:
            	if(win.hasSpecialKind() || p == null || p.content == null || win.isActiveOverlay())
                {
            		ret = false;
            	}
            	break;
                
            default:
            	break;
        }
        
        return ret;
	}

	/**
	 * Builds the five shared entries once. Later calls keep the existing list until resetAll
	 * clears it.
	 */
	public static void initMenu()
    {
		if(menuItems == null)
        {
			menuItems = new Vector<>(5);
			addMenuItem(Config.getImage(57), Strings.get(5), 1);
			addMenuItem(Config.getImage(78), Strings.get(355), 12);
			addMenuItem(Config.getImage(79), Strings.get(354), 11);
			addMenuItem(Config.getImage(80), Strings.get(352), 14);
			addMenuItem(Config.getImage(58), Strings.get(552), 88);
		}
	}
	
	public static void resetAll()
    {
		menuItems = null;
		initMenu();
	}
    
	/**
	 * Draws a vertical bar when the page shows scrollbars, and a horizontal one when the content
	 * is wider than the view outside zoom mode. top adds the nested page's offset to the outer
	 * page's. A tabbed page shorter than its view uses the view height as content height, which
	 * makes drawScrollbar skip the thumb. In zoom mode, scroll and content use scaled lengths.
	 */
	public final void drawScrollBars(Painter g)
    {
		Page first = getCurrentPage();
		Page page = getActivePage();
        if(first == null || page == null)
        {
            return;
        }
        
		int top = first.top;
		if(first != page)
        {
			top += page.top;
		}

		short viewHeight = page.viewHeight;
		int color = Config.palette[57];
        if(page != null && !page.isScrollbarHidden())
        {
            int left = BrowserScreen.screenWidth - 3 - 1;
            int contentHeight = page.contentHeight < viewHeight && page.isTabbed() ? viewHeight : page.contentHeight;
            int scroll = page.scrollY;
            if(page.isZoomMode())
            {
                scroll = page.scaledLength(page.zoomY);
                contentHeight = page.scaledLength(page.contentHeight);
            }
            drawScrollbarSimple(g, left, top, 3, viewHeight, contentHeight, viewHeight, scroll, color);
		}
		
		int bottom = top + page.frameHeight - 3 - 1;
        if(page != null && page.contentWidth > page.viewWidth && !page.isZoomMode())
        {
			drawScrollbar(g, 0, bottom, page.viewWidth, 3, page.contentWidth, page.viewWidth, page.scrollX, Config.palette[57], 1);
		}
	}
	
	/**
	 * Returns 0 and draws nothing when width is not positive or the content fits in the view. The
	 * thumb is at least 10 pixels, with length and position in proportion: a 200-pixel track, view
	 * 200 and content 800 give length 50, and scroll 300 gives offset 300 * 150 / 600 = 75. The
	 * guard on the divisor avoids dividing by zero when content equals view.
	 */
	private static int drawScrollbar(Painter g, int left, int top, int width, int height, int contentSize, int viewSize, int scroll, int color, int orientation)
    {
		if(width <= 0 || contentSize < viewSize)
        {
			return 0;
		}

		int length = Math.max(10, viewSize * (orientation == 0 ? height : width) / contentSize);
		int offset = scroll * ((orientation == 0 ? height : width) - length) / (contentSize - viewSize == 0 ? 1 : contentSize - viewSize);
		int thumbX = left;
		int thumbY = top + 1;
		int thumbW = 0;
		int thumbH = 0;

		if(orientation == 0)
        {
			thumbY += offset;
			thumbW = width;
			// A vertical thumb as long as the content means nothing can scroll, so nothing is
			// drawn.
			if((thumbH = contentSize == length ? 0 : length) == 0)
            {
				return 0;
			}
		}
        else if(orientation == 1)
        {
			thumbX = left + offset;
			thumbH = height;
			thumbW = contentSize == length ? 0 : length;
		}
        
		g.save();
		g.saveClip();
		g.graphics.setClip(thumbX, thumbY, thumbW, thumbH);
		// Without cached painting, the thumb rectangle plus a one-pixel margin is recorded and
		// shifted into page coordinates, so collectLayout can repaint the page content the thumb
		// covered.
		if(!(Device.supportsCachedPaint() && !SelectionManager.getInstance().isActive()))
        {
            if(orientation == 0)
            {
                if(BrowserScreen.topRect == null)
                {
                    BrowserScreen.topRect = new int[4];
                }
                
                BrowserScreen.topRect[0] = thumbX;
                BrowserScreen.topRect[1] = thumbY - 1;
                BrowserScreen.topRect[2] = thumbW;
                BrowserScreen.topRect[3] = thumbH + 2;
                
                addOffset(BrowserScreen.topRect);
            } 
            else if(orientation == 1)
            {
                if(BrowserScreen.bottomRect == null)
                {
                    BrowserScreen.bottomRect = new int[4];
                }
                
                BrowserScreen.bottomRect[0] = thumbX - 1;
                BrowserScreen.bottomRect[1] = thumbY;
                BrowserScreen.bottomRect[2] = thumbW + 2;
                BrowserScreen.bottomRect[3] = thumbH;
                
                addOffset(BrowserScreen.bottomRect);
            }
        }
        
		// A 3x3 tile with half alpha. The vertical thumb has a middle column in the thumb colour
		// between two edge columns, and the horizontal thumb has a middle row instead. The tile is
		// stamped over the thumb every 3 pixels.
		int[] pattern = new int[9];
		int col = Config.palette[61] | 0x7f000000;
        int midCol = color | 0x7f000000;
        int k = 0;
		for(int l = 0; l < pattern.length; l ++)
        {
			if(orientation == 0)
            {
				if(k != 0 && k != 2)
                {
					pattern[l] = midCol;
				}
                else
                {
					pattern[l] = col;
				}
                
				if(k == 2)
                {
					k = 0;
				}
                else
                {
					k ++;
				}
			} 
            else if(orientation == 1)
            {
				if(l >= 3 && l < pattern.length - 3)
                {
					pattern[l] = midCol;
				}
                else
                {
					pattern[l] = col;
				}
			}
		}
        
		for(int x = thumbX; x < thumbX + thumbW; x += 3)
        {
			for(int y = thumbY; y < thumbY + thumbH; y += 3)
            {
				g.graphics.drawRGB(pattern, 0, 3, x, y, 3, 3, true);
			}
		}
        
		g.restoreClip();

		// One-pixel caps at both ends, strong in the middle and faint at the sides.
		// drawTiledBackground is then called for the thumb area.
		int[] shade = new int[3];
		for(int l = 0; l < shade.length; l ++)
        {
			if(l == 1)
            {
				shade[l] = col;
			}
            else
            {
				shade[l] = Config.palette[61] | 0x30000000;
			}
		}
        
		if(orientation == 0)
        {
			g.graphics.drawRGB(shade, 0, 3, thumbX, thumbY - 1, 3, 1, true);
			g.graphics.drawRGB(shade, 0, 3, thumbX, thumbY + thumbH, 3, 1, true);
			g.saveClip();
			g.clipRect(thumbX, thumbY - 1, 3, thumbH + 2);
			BrowserScreen.getInstance().drawTiledBackground(g, thumbX, thumbY - 1, 3, thumbH + 2, false);
			g.restoreClip();
		} 
        else
        {
			g.graphics.drawRGB(shade, 0, 1, thumbX - 1, thumbY, 1, 3, true);
			g.graphics.drawRGB(shade, 0, 1, thumbX + thumbW, thumbY, 1, 3, true);
			g.saveClip();
			g.clipRect(thumbX - 1, thumbY, thumbW + 2, 3);
			BrowserScreen.getInstance().drawTiledBackground(g, thumbX - 1, thumbY, thumbW + 2, 3, false);
			g.restoreClip();
		}
        
		g.restore();

		return length;
	}
	
    public static int drawScrollbarSimple(Painter g, int left, int top, int width, int height, int contentSize, int viewSize, int scroll, int color)
    {
        return drawScrollbar(g, left, top, width, height, contentSize, viewSize, scroll, color, 0);
    }
	
	/**
	 * Clips to one pixel more than height and draws the cached header image. Zero height draws
	 * nothing.
	 */
	public final void drawBackground(Painter g, int y, int width, int height)
    {
        if(height == 0)
        {
            return;
        }
        
        g.saveClip();
        g.graphics.setClip(0, y, width, height + 1);
        drawBackgroundImage(g, width, height, y);
        g.restoreClip();
	}
	
	/**
	 * The image cached in app.icons[0] is rebuilt only when it is missing or when the requested
	 * height differs. It consists of a fill, image 37 tiled across, optional left, centred and
	 * right images, and three bottom lines in palette colours 0 to 2. Anchor 20 is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	private void drawBackgroundImage(Painter g, int width, int height, int y)
    {
		int bh = 0;
		if(app.icons[0] != null)
        {
			bh = app.icons[0].getHeight();
		}
        
		// the header strip is rendered once into a cached image
		if(app.icons[0] == null || bh != height)
        {
			Image bg;
			int bw = (bg = Config.getImage(37)).getWidth();
			Image tile = Image.createImage(width, height);
			Painter tilePainter;
			(tilePainter = new Painter(tile.getGraphics())).setColor(Config.palette[3]);
			tilePainter.fillRect(0, 0, width, height);

			for(int x = 0; x < width; x += bw)
            {
				tilePainter.drawImage(bg, x, 0, 20);
			}
            
			Image bgLeft;
			if((bgLeft = Config.getImage(39)) != null)
            {
				tilePainter.drawImage(bgLeft, 0, 0, 20);
			}
            
			Image bgMid;
			if((bgMid = Config.getImage(40)) != null)
            {
				tilePainter.drawImage(bgMid, width - bgMid.getWidth() >> 1, 0, 20);
			}
            
			Image bgRight;
			if((bgRight = Config.getImage(41)) != null)
            {
				tilePainter.drawImage(bgRight, width - bgRight.getWidth(), 0, 20);
			}
            
			for(int i = 0; i < 3; i ++)
            {
				tilePainter.setColor(Config.palette[i]);
				tilePainter.drawLine(0, height - 3 + i, BrowserScreen.screenWidth, height - 3 + i);
			}
            
			app.icons[0] = null;
			app.icons[0] = tile;
		}
        
		if(app.icons[0] != null)
        {
			g.graphics.drawImage(app.icons[0], 0, y, 20);
		}
	}
	
	/**
	 * Skipped when there is no active page, the height is zero, the layout mode is 2 or 4, or a
	 * text selection is active. In modes 1 and 3 the spinner is drawn at the left on touch or wide
	 * layouts and at the right otherwise. A loaded-size label, the page icon and the title follow.
	 * The title is clipped between the icon and the label and ends in "..." when it is too long.
	 */
	public final void drawTitleBar(Painter g, int y, int width, int height)
    {
		Page page;
		if((page = getActivePage()) == null || height == 0 || app.layoutMode == 4 || app.layoutMode == 2)
        {
			return;
		}
        
		int lineHeight = ByteUtil.fontHeight(BrowserScreen.barFont);
		int rightEdge = BrowserScreen.screenWidth - 7;
		int titleStartX = height;
		
		if(SelectionManager.getInstance().isActive())
        {
			return;
		}

		int radius = lineHeight / 2;
		if(isActiveOverlay())
        {
			g.saveClip();
			g.graphics.setClip(0, y, width, height);
			int centerX;
			if(Device.isTouchDevice() || Device.isWideLayout())
            {
				centerX = radius;
			}
            else
            {
				centerX = rightEdge - radius - 2;
			}
			int innerRadius = radius / 2 + 1;
			int centerY = y + radius + 1;
			
			// loading spinner made of eight rotating spokes
			int[] outerX = new int[] { 0, 5, 8, 5, 0, -5, -8, -5 };
			int[] outerY = new int[] { -8, -5, 0, 5, 8, 5, 0, -5 };
			int[] innerX = new int[] { 0, 3, 5, 3, 0, -3, -5, -3 };
			int[] innerY = new int[] { -5, -3, 0, 3, 5, 3, 0, -3 };
			// Round spinners replace the fixed spokes with points on circles of radius and
			// radius/2 + 1, starting at the top: spoke 0 has angle -π/2, which gives (0, -radius).
			if(Device.usesRoundSpinner())
            {
				for(int i = 0; i < 8; i ++)
                {
					double angle = Math.PI * (i - 2) / 4.0;
					outerX[i] = (int)(radius * Math.cos(angle));
					outerY[i] = (int)(radius * Math.sin(angle));
					innerX[i] = (int)(innerRadius * Math.cos(angle));
					innerY[i] = (int)(innerRadius * Math.sin(angle));
				}
			}
			
			for(int i = 0; i < innerY.length; i ++)
            {
				Graphics graphics = g.graphics;
				// Spoke colours come from eight palette entries, rotated by animFrame so the
				// bright spoke advances each frame. With animFrame 0, spoke 0 uses entry 381 and
				// spoke 1 uses entry 388.
				int color = Config.palette[381 + (innerY.length + animFrame - i) % innerY.length];
				int x1 = innerX[i] + centerX;
				int y1 = innerY[i] + centerY;
				int x2 = outerX[i] + centerX;
				int y2 = outerY[i] + centerY;
				graphics.setColor(color);
				// Vertical and horizontal spokes are two lines wide. Diagonal spokes are drawn as
				// a staircase of 2x2 squares, stepping one pixel on each axis.
				if(x1 == x2)
                {
					for(int j = -1; j <= 0; j ++)
                    {
						graphics.drawLine(x1 + j, y1, x2 + j, y2);
					}
				}
                else if(y1 == y2)
                {
					for(int j = -1; j <= 0; j ++)
                    {
						graphics.drawLine(x1, y1 - j, x2, y2 - j);
					}
				}
                
				if(x1 < x2)
                {
					if(y1 > y2)
                    {
						y1 --;
						while(x1 < x2)
                        {
							graphics.fillRect(x1, y1, 2, 2);
							x1 ++;
							y1 --;
						}
					}
                    else if(y1 < y2)
                    {
						y1 ++;
						while(x1 < x2)
                        {
							graphics.fillRect(x1, y1, 2, 2);
							x1 ++;
							y1 ++;
						}
					}
				} 
                else if(x1 > x2)
				{
					if(y1 > y2)
                    {
						int x = x1 - 1 - 1;
						y1 --;
						for(; y1 + 1 > y2; y1 --)
                        {
							graphics.fillRect(x, y1, 2, 2);
							x --;
						}
					}
                    else if(y1 < y2)
                    {
						int x = x1 - 1 - 1;
						y1 ++;
						for(; y1 < y2 + 1; y1 ++)
                        {
							graphics.fillRect(x, y1, 2, 2);
							x --;
						}
					}
				}
			}
            
			// animFrame wraps to 0 if the increment overflows.
			animFrame ++;
			if(animFrame < 0)
            {
				animFrame = 0;
			}
            
			g.restoreClip();
		}
        
		int endX = rightEdge - (height + 2);
		// In modes 1 and 3, a positive loaded size is shown as kilobytes followed by K, and the
		// title area shrinks by the label's width plus 2.
		if(isActiveOverlay() && indicator != null && indicator.getLoadedKb() > 0)
        {
			String label = HtmlLexer.concat(String.valueOf(indicator.getLoadedKb()), "K");
			int labelWidth = ByteUtil.stringWidth(BrowserScreen.barFont, label);
			endX -= labelWidth + 2;
			g.setColor(Config.palette[4]);
			g.setFont(BrowserScreen.barFont);
			g.drawText(label, endX, y, labelWidth, height, 3, 2, false);
		}
        
		Image icon;
		// The page icon goes just right of the square reserved at the left (x = height) and is
		// centred vertically in the margin area. The title starts 2 pixels after it.
		if(page.iconIndex != -1 && (icon = page.form.loadImage(page.iconIndex)) != null)
        {
			int iconWidth = icon.getWidth();
			int iconHeight = icon.getHeight();
			int area = BrowserScreen.pageMargins[1] - BrowserScreen.pageMargins[0];
			int iconY = iconHeight >= area ? 0 : area - iconHeight >> 1;
			g.saveClip();
			g.graphics.setClip(height, -2, iconWidth + 1, height);
			g.drawImageMasked(icon, BrowserScreen.getInstance().getBannerImage(), height, iconY, 20, false);
			g.restoreClip();
			titleStartX = height + (iconWidth + 2);
		}
        
		String title;
		int idx;
		// A ListHandler title takes precedence over the page title, and an empty title falls back
		// to app.homeUrl.
		if((idx = ListHandler.findEntry(page)) != -1)
        {
			title = ListHandler.getInstance().getTitle(idx);
		} 
        else
        {
			title = page.getTitle();
		}
            
		if(HtmlLexer.isEmpty(title))
        {
			title = app.homeUrl;
		}
		g.saveClip();
		g.graphics.setClip(titleStartX, y, endX - titleStartX, height);
		g.save();
		g.setColor(Config.palette[4]);
		g.setFont(BrowserScreen.barFont);
		g.drawText(title, titleStartX, y, endX - titleStartX, height, 1, 2, "...", false, 0);
		g.restore();
		g.restoreClip();
	}
    
	/**
	 * Paints the menu buffer when it is open or when the menu bar is open, clipped to the content
	 * area.
	 */
	public final void drawPopupMenu(Painter g)
    {
		Buffer m;
        if((m = getMenu()) == null)
        {
			return;
		}
		
		if(m.state != 1 && !isMenuOpen())
        {
			return;
		}
		
		g.graphics.setClip(0, 0, BrowserScreen.screenWidth, BrowserScreen.pageHeight + BrowserScreen.contentTop);
		g.save();
		g.setFont(BrowserScreen.barFont);
		m.paint(g);
		g.restore();
	}
	
	public final void drawSubPopup(Painter g)
    {
		if(popupMenu == null || popupMenu.state == 0)
        {
			return;
		}
        
		Buffer popup;
        if((popup = popupMenu).state != 1)
        {
			return;
		}
		
		g.graphics.setClip(0, 0, BrowserScreen.screenWidth, BrowserScreen.pageHeight + BrowserScreen.contentTop);
		g.save();
		g.setFont(BrowserScreen.barFont);
		popup.paint(g);
		g.restore();
	}
	
	/**
	 * -1 reads the right soft key and any other value the left. Returns null when that command is
	 * unset.
	 */
	private String labelOf(int side)
    {
		String label = null;
		Action command;
		if(side == -1)
        {
			if((command = getRightCommand()) != null)
            {
				label = command.getLabel();
			}
		} 
        else
        {
			if((command = getLeftCommand()) != null)
			{
				label = command.getLabel();
			}
		}
		
		return label;
	}
	
	/**
	 * One bar-font line plus 6 pixels of padding.
	 */
	private static int softKeyBarHeight()
    {
		return ByteUtil.fontHeight(BrowserScreen.barFont) + 6;
	}
	
	/**
	 * The bar starts at areaBounds[0] and ends at areaBounds[1]. In layout mode 2 it moves up one
	 * bar height while a dialog is shown, or while editing without a dialog. Zero height skips
	 * painting. Its background is cached in app.icons[1] and rebuilt when the height changes.
	 */
	public final void drawSoftKeyBar(Painter g)
    {
		g.saveClip();

		int y = BrowserScreen.areaBounds[0];
		if(BrowserScreen.layoutMode == 2 && (overlayState == 1 || isEditing() && overlayState == 0))
        {
			y -= softKeyBarHeight();
		}
		
		int h = BrowserScreen.areaBounds[1] - y;
		int w = BrowserScreen.screenWidth;
		
		if(h != 0)
        {
			g.graphics.setClip(0, y, w, h);
			int bh = 0;
			if(app.icons[1] != null)
            {
				bh = app.icons[1].getHeight();
			}
            
			if(bh != h || app.icons[1] == null)
            {
				int[] colors = Config.palette;
				Image bg;
				int bw = (bg = Config.getImage(38)).getWidth();
				Image tile = Image.createImage(w, h);
				Painter tilePainter;
				(tilePainter = new Painter(tile.getGraphics())).setColor(colors[11]);
				tilePainter.fillRect(0, 0, w, h);

				for(int i = 0; i < w; i += bw)
                {
					tilePainter.drawImage(bg, i, 0, 20);
				}
                
				Image bgLeft;
				if((bgLeft = Config.getImage(42)) != null)
                {
					tilePainter.drawImage(bgLeft, 0, 0, 20);
				}
                
				Image bgMid;
				if((bgMid = Config.getImage(43)) != null)
                {
					tilePainter.drawImage(bgMid, w - bgMid.getWidth() >> 1, 0, 20);
				}
                
				Image bgRight;
				if((bgRight = Config.getImage(44)) != null)
                {
					tilePainter.drawImage(bgRight, w - bgRight.getWidth(), 0, 20);
				}
                
				for(int i = 0; i < 3; i ++)
                {
					tilePainter.setColor(colors[i + 6]);
					tilePainter.drawLine(0, i, w, i);
				}
                
				tilePainter.setColor(colors[12]);
				tilePainter.drawLine(0, h - 1, w, h - 1);
                
				app.icons[1] = tile;
			}
            
			g.graphics.drawImage(app.icons[1], 0, y, 20);
		}

		String rightLabel = labelOf(-1);
		String leftLabel = labelOf(1);
		if(h != 0)
        {
			g.graphics.setClip(0, y, w, h);
			g.save();
			g.setFont(BrowserScreen.barFont);
			
			// lw and rw include itemGap on both sides. The highlight frame is drawn when
			// selectedItem is one of the soft-key commands.
			int lw = 0;
			if(leftLabel != null)
            {
				g.setColor(Config.palette[15]);
				lw = ByteUtil.stringWidth(BrowserScreen.barFont, leftLabel) + (itemGap << 1);
				if(selectedItem != null && selectedItem == getLeftCommand())
                {
					drawBorderGap(g, 7 - itemGap, BrowserScreen.areaBounds[0], lw, h);
					g.setColor(Config.palette[16]);
				}
				g.drawText(leftLabel, 7, y, w, h, 1, 2, false);
			}
            
			int rw = 0;
			if(rightLabel != null)
            {
				rw = ByteUtil.stringWidth(BrowserScreen.barFont, rightLabel) + (itemGap << 1);
				g.setColor(Config.palette[15]);
				if(selectedItem != null && selectedItem == getRightCommand())
                {
					drawBorderGap(g, BrowserScreen.screenWidth - rw - (7 - itemGap), BrowserScreen.areaBounds[0], rw, h);
					g.setColor(Config.palette[16]);
				}
                g.drawText(rightLabel, 0, y, w - 7, h, 3, 2, false);
			}
            
			Buffer m = getMenu();
			// The middle shows the first that applies: the edit progress bar with hint and
			// progress characters, then the highlighted menu-bar entry's label while the menu
			// buffer is closed, then a status text while a touch is held, and otherwise a clock.
			// The bar fills barWidth * hintScroll / scrollLimit - 2 pixels, e.g. 200 * 50 / 100 -
			// 2 = 98.
			if(overlayState != 1 && isEditing())
            {
				String hint = null;
				int barWidth = w;
				if(HtmlLexer.isNotEmpty(hintText))
                {
					hint = hintText;
				}
                String barText = HtmlLexer.concat(hint, isLoading() ? new String(ByteUtil.progressChars()) : "");
				if(rightLabel != null && isEditing())
                {
					barWidth = w - rw - lw;
				}
                drawPageBar(g, lw, y + 1, barWidth, h - 2, barWidth * hintScroll / scrollLimit - 2, barText);
			} 
            else if(isMenuOpen() && selectedItem != null && m != null && m.state == 0)
            {
				g.setColor(Config.palette[15]);
				g.drawText((String)((Object[])selectedItem)[3], 0, y, w, h, 2, 2, false);
			}
            else if(app.isTouchHeld())
            {
				if(ContentHolder.state == 2 && ContentHolder.statusText != null)
                {
					g.setColor(Config.palette[15]);
					g.drawText(ContentHolder.statusText, 0, y, w, h, 2, 2, false);
					ContentHolder.bounds = new int[] { 0, y, w, h };
				}
			}
            else
            {
				int color = Config.palette[15];
				long now;
				// The clock text is refreshed at most once every 60 seconds rather than on every
				// paint.
				if((now = System.currentTimeMillis()) - ByteUtil.lastClockUpdate > 60000L)
                {
					ByteUtil.lastClockUpdate = now;
					ByteUtil.clockText = Formatter.currentTime();
				}
			   
				g.setColor(color);
				g.drawText(ByteUtil.clockText, 0, y, w, h, 2, 2, false);
			}
            
			g.restore();
		}
		
		// drawTiledBackground is applied over the bar after the labels are drawn.
		BrowserScreen.getInstance().drawTiledBackground(g, 0, y, BrowserScreen.screenWidth, h, false);
		g.restoreClip();
	}
	
	/**
	 * Draws the shared bar only while it is open. Each paint first refreshes every entry's enabled
	 * flag and icon. It then lays the entries out across the screen width and writes their bounds
	 * back into the entries, where handlePointer and the selection code read them.
	 */
	public final void drawMenuBar(Painter g)
    {
		if(menuItems == null)
        {
			return;
		}
		
		int menuCount;
		if((menuCount = menuItems.size()) == 0 || !isMenuOpen())
        {
			return;
		}
        
		Object[] item;
		short[] bounds;
        for(int i = 0, size = menuItems.size(); i < size; i ++)
        {
			if(!isMenuItemEnabled((bounds = (short[])(item = (Object[])menuItems.elementAt(i))[0])[4]))
            {
				bounds[5] = 0;
				item[2] = getMenuIcon(bounds[4], false);
			} 
            else if(isMenuItemEnabled(bounds[4]))
			{
				bounds[5] = 1;
				item[2] = getMenuIcon(bounds[4], true);
			}
		}
		
		int maxWidth = 0;
		int maxHeight = 0;
		int totalWidth = 0;
		for(int i = 0; i < menuCount; i ++)
        {
			int itemWidth = 0;
			if((item = (Object[])menuItems.elementAt(i))[1] != null)
            {
				itemWidth = ByteUtil.stringWidth(BrowserScreen.barFont, (String)item[1]);
				maxHeight = Math.max(ByteUtil.fontHeight(BrowserScreen.barFont), maxHeight);
			}
            
			if(item[2] != null)
            {
				itemWidth += ((Image)item[2]).getWidth();
				maxHeight = Math.max(((Image)item[2]).getHeight(), maxHeight);
			}
			
			maxWidth = Math.max(maxWidth, itemWidth);
			totalWidth += itemWidth;
		}
		
		maxHeight += 4;
		int barHeight = maxHeight + 4;
		// The free width is split into 4-pixel gaps at both ends and between entries when they
		// fit, and no gaps otherwise. What remains becomes itemGap padding on each side of each
		// entry, and the first spare % 10 cells get one extra pixel. For example, 240 pixels and
		// five 24-pixel entries give free 120, spare 96 and itemGap 9, with 42-pixel cells
		// starting at x 4, 51, 98 and so on.
		int freeWidth = BrowserScreen.screenWidth - totalWidth;
		int gap = 4;
		int spare;
		if((spare = freeWidth - (menuCount + 1 << 2)) < 0)
        {
			gap = 0;
			spare = freeWidth;
		}
        
		itemGap = spare / menuCount / 2;
		int remainder = spare % 10;
		if(freeWidth < 0)
        {
			itemGap = 0;
		}
        
		int x = gap;
		int cellWidth = maxWidth + (itemGap << 1);
		int barTop = getMenuHeight();
		for(int i = 0; i < menuCount; i ++)
        {
			if(i < menuItems.size())
            {
				(bounds = (short[])((Object[])menuItems.elementAt(i))[0])[0] = (short)x;
				// Entries sit 3 pixels below the bar top.
				bounds[1] = (short)(barTop + 2 + 1);
				bounds[2] = (short)cellWidth;
				bounds[3] = (short)maxHeight;
			}
            
			x += cellWidth + gap + (remainder-- > 0 ? 1 : 0);
		}
		
		g.saveClip();
        g.graphics.setClip(0, barTop, BrowserScreen.screenWidth, barHeight);
		g.setColor(Config.palette[11]);
		g.graphics.fillRect(0, barTop, BrowserScreen.screenWidth, barHeight);
		Image bg;
		int bw = (bg = Config.getImage(38)).getWidth();
        for(int i = 0; i < BrowserScreen.screenWidth; i += bw)
        {
            g.graphics.drawImage(bg, i, barTop, 20);
        }

		int itemCount = menuItems.size();
		boolean isPopup = false;
		Buffer m;
		if((m = getMenu()) != null && m.state == 1)
        {
			isPopup = true;
		}
		
		for(int i = 0; i < itemCount; i ++)
        {
			bounds = (short[])(item = (Object[])menuItems.elementAt(i))[0];
			// The highlight frame is skipped while the menu buffer is open above the bar.
			if(selectedItem == item && bounds[5] == 1 && !isPopup)
            {
				drawBorderGap(g, bounds[0], bounds[1], bounds[2], bounds[3]);
			}
            
			if(item[2] != null && item[1] != null)
            {
				g.drawImageIn((Image)item[2], bounds[0] + itemGap, bounds[1], bounds[2], bounds[3], 4);
				if(item[1] != null)
                {
					if(bounds[4] == 1)
                    {
						item[1] = Formatter.currentTime();
					}
                    
					g.setColor(selectedItem == item ? Config.palette[16] : Config.palette[15]);
					g.drawText((String)item[1], bounds[0], bounds[1], bounds[2] - itemGap, bounds[3], 3, 2, false);
				}
			}
            else
            {
				if(item[2] != null)
                {
					g.drawImageIn((Image)item[2], bounds[0], bounds[1], bounds[2], bounds[3], 1);
				}
				if(item[1] != null)
                {
					if(bounds[4] == 1)
                    {
						item[1] = Formatter.currentTime();
					}
					
                    g.setColor(selectedItem == item ? Config.palette[16] : Config.palette[15]);
					g.drawText((String)item[1], bounds[0], bounds[1], bounds[2], bounds[3], 2, 2, false);
				}
			}
		}
        
		g.restoreClip();
	}
	
	/**
	 * Background and fill are 16-pixel-wide gradient tiles, cached in app.icons[7] and
	 * app.icons[4], rebuilt when the height changes and repeated across the bar. The fill is
	 * clipped to fillWidth inside a one-pixel border.
	 */
	private void drawPageBar(Painter g, int x, int y, int width, int height, int fillWidth, String text)
    {
		g.saveClip();
		g.save();

		Image back;
		if(app.icons[7] != null && (app.icons[7] == null || app.icons[7].getHeight() == height))
        {
			back = app.icons[7];
		} 
        else
        {
			back = app.icons[7] = Image.createImage(16, height);
			new Painter(back.getGraphics()).drawGradient(Config.palette, 0, 0, width, height, false, 18, 1);
		}
		
		Image fill;
		if(app.icons[4] != null && (app.icons[4] == null || app.icons[4].getHeight() == height))
        {
			fill = app.icons[4];
		} 
        else
        {
			app.icons[4] = null;
			fill = app.icons[4] = Image.createImage(16, height);
			new Painter(fill.getGraphics()).drawGradient(Config.palette, 0, 0, width, height, false, 389, 8);
		}
        
		g.graphics.setClip(x, y, width, height);
		for(int i = x; i < x + width; i += 16)
        {
			g.graphics.drawImage(back, i, y, 20);
		}
        
		g.graphics.setClip(x + 1, y + 1, fillWidth, height - 2);
		for(int i = x; i < x + width; i += 16)
        {
			g.graphics.drawImage(fill, i, y, 20);
		}
        
		if(text != null)
        {
			g.setColor(Config.palette[20]);
			g.drawText(text, x + 6, y, width - 8, height, 1, 2, false);
		}
        
		g.restore();
		g.restoreClip();
	}
	
	private static void drawBorderGap(Painter g, int x, int y, int width, int height)
    {
		g.drawGradientFrame(x, y, width, height, new int[] { Config.palette[29], Config.palette[53], Config.palette[54], Config.palette[55], Config.palette[56] }, 5);
	}
	
	/**
	 * Posts event 62 only when this window is the current tab, so background windows never trigger
	 * repaints.
	 */
	public final void requestRepaint()
    {
		if(app != null && app.getCurrentTab() == this)
        {
			app.postEvent(62);
		}
	}
	
	public final void serviceRepaint()
    {
		if(app != null)
        {
			app.serviceRepaints();
		}
	}
	
	/**
	 * Works like requestRepaint but posts event 2.
	 */
	public final void requestRedraw()
    {
		if(app != null && app.getCurrentTab() == this)
        {
			app.postEvent(2);
		}
	}
    
	/**
	 * Draws the overlay page below its header. The page scroll is first snapped to its target, so
	 * the overlay does not animate. Content is painted through the translated painter, then the
	 * header image and title, with a default string when the page has none. When the content is
	 * taller than the area, a small triangle on the right edge marks the position; area 100,
	 * content 300 and scrollY 100 give t = 100 * 100 / 200 = 50.
	 */
	public final void drawOverlayFrame(Painter g)
    {
		if(overlayState != 1 || overlayPage == null)
        {
			return;
		}
        
		Page page = overlayPage;
		int h = BrowserScreen.overlayHeight - BrowserScreen.headerHeight;
		g.graphics.setClip(0, BrowserScreen.overlayTop, BrowserScreen.overlayWidth, BrowserScreen.overlayHeight);
		page.scrollY = page.targetScrollY;
		g.translate(0, BrowserScreen.overlayTop + BrowserScreen.headerHeight - page.scrollY);
            
		Vector rects;
		(rects = new Vector<>(1)).addElement(new int[] { page.scrollX, page.scrollY, BrowserScreen.overlayWidth, h });
		page.paint(g, rects);
		rects.removeAllElements();
		page.paintOverlay(g);

		String title;
		String text = (title = page.getTitle()) == null ? Strings.get(77) : title;
		drawBackgroundImage(g, BrowserScreen.overlayWidth, BrowserScreen.headerHeight, BrowserScreen.overlayTop);
		g.setColor(Config.palette[4]);
		g.setFont(BrowserScreen.barFont);
		g.drawText(text, 4, BrowserScreen.overlayTop, BrowserScreen.overlayWidth - 4, BrowserScreen.headerHeight, 1, 2, false);
			
		BrowserScreen.getInstance().drawTiledBackground(g, 0, BrowserScreen.overlayTop, BrowserScreen.overlayWidth, BrowserScreen.headerHeight, false);
		if(page.contentHeight > h)
        {
	        int f = BrowserScreen.overlayHeight - BrowserScreen.headerHeight;
		    int t = page.scrollY * f / (page.contentHeight - f);
			g.setColor(6908265);
			int x = 0 + BrowserScreen.overlayWidth - 2;
			int y = BrowserScreen.overlayTop + BrowserScreen.headerHeight + t;
			g.graphics.fillTriangle(x - 2, y, x + 1, y + 3, x + 1, y - 3);
		}
	}
	
	/**
	 * Draws the tab strip only for pages with a tab bar. The background tile is cached in
	 * app.icons[9], rebuilt when the height changes and repeated across. Between 12-pixel margins
	 * the strip has five slots, with the middle one taking the remainder: a 240-pixel screen gives
	 * area 216, cells of 43 and a middle slot of 44. Any exception ends the drawing silently, and
	 * the finally block restores the painter.
	 */
	public final void drawToolbar(Painter g)
    {
		Page page;
        if((page = getCurrentPage()) == null || !page.hasTabBar())
        {
            return;
        }
        
		g.save();
		g.saveClip();
		try
        {
			int y = BrowserScreen.contentTop;
			int x = BrowserScreen.screenWidth;
			byte h = BrowserScreen.navIndent;
			if(app.icons[9] == null || app.icons[9].getHeight() != h)
            {
				int[] colors = Config.palette;
				int[] lineColors = Config.palette;
				Image topImage = Config.getImage(11);
				Image bottomImage = Config.getImage(12);
				int tileWidth;
				Image tile = Image.createImage(tileWidth = Math.min(Math.max(Math.max(topImage.getWidth(), bottomImage.getWidth()), BrowserScreen.screenWidth << 3), BrowserScreen.screenWidth), h);
				Painter tilePainter;
				(tilePainter = new Painter(tile.getGraphics())).drawGradient(colors, 0, 0, tileWidth, h, false, 67, 10);
				if(lineColors != null)
                {
					for(int l = 0; l < 2; l ++)
                    {
						tilePainter.setColor(lineColors[l + 77]);
						tilePainter.drawLine(0, h - 2 + l, tileWidth, h - 2 + l);
					}
				}
                
				if(topImage != null)
                {
					int bw = topImage.getWidth();
					for(int i = 0; i < tileWidth; i += bw)
                    {
						tilePainter.drawImage(topImage, i, 0, 20);
					}
				}
                
				if(bottomImage != null)
                {
					int bh = bottomImage.getHeight();
					int bw = bottomImage.getWidth();
					for(int i = 0; i < tileWidth; i += bw)
                    {
						tilePainter.drawImage(bottomImage, i, h - bh, 20);
					}
				}
                
				app.icons[9] = tile;
			}
            
			if(app.icons[9] != null)
            {
				int bw = app.icons[9].getWidth();
				for(int i = 0; i < x; i += bw)
                {
					g.graphics.drawImage(app.icons[9], i, y, 20);
				}
			}

			int iconTop = y + 2;
			int area = x - 24;
			int iconHeight = h - 3;
			int cellWidth;
			int midWidth = (cellWidth = area / 5) + area % 5;
            
			Image marker;
			// The selected tab gets a marker. Devices that need it get a mirrored image split at
			// its middle, and others get a filled box with two-tone edges. The marker uses its
			// focused colour when the tab bar has focus.
			if((marker = Config.getImage(page.tabFocus == 1 ? 14 : 13)) != null)
            {
				int markerWidth = marker.getWidth();
				int markerHeight = marker.getHeight();
				if(page.tabs != null)
                {
					int size = page.tabs.size();
					int slotX = 12;
					int tab = page.firstVisibleTab;
					for(int i = 0; i < 5; i ++)
                    {
						int slotWidth = 2 == i ? midWidth : cellWidth;
						int markerW = Math.min(markerWidth, slotWidth);
                        int markerX = slotX + (slotWidth - markerW >> 1);
						if(page.tabIndex == tab)
                        {
							int markerY = y + h - markerHeight - 1;
							g.saveClip();
							if(Device.mirrorsTabImage())
                            {
								g.graphics.setClip(markerX, y, markerW >> 1, h);
								g.graphics.drawImage(marker, markerX, markerY, 20);
								g.graphics.setClip(markerX + (markerW >> 1), y, markerW + 1 >> 1, h);
								g.graphics.drawImage(marker, markerX + markerW - 1, markerY, 24);
							} 
                            else
                            {
								g.graphics.setClip(markerX, y + 1, markerW, h - 2);
								g.graphics.setColor(page.tabFocus == 1 ? Config.palette[65] : Config.palette[64]);
								g.graphics.fillRect(markerX, y, markerW, h);
								g.graphics.setColor(Config.palette[62]);
								g.graphics.drawLine(markerX, y, markerX, y + h - 1);
								g.graphics.drawLine(markerX + markerW - 1, y, markerX + markerW - 1, y + h - 1);
								g.graphics.setColor(Config.palette[63]);
								g.graphics.drawLine(markerX + 1, y, markerX + 1, y + h - 1);
								g.graphics.drawLine(markerX + markerW - 2, y, markerX + markerW - 2, y + h - 1);
							}
                            
							g.restoreClip();
						}
                        
						if(tab < size)
                        {
							Object[] item;
							String id = (String)(item = (Object[])page.tabs.elementAt(tab))[0];
						    Image icon;
							// An icon registered in app.attributes under the tab's id replaces the
							// tab's own icon in slot 1.
							if(app.attributes != null && app.attributes.containsKey(id))
                            {
							   icon = (Image)app.attributes.get(id);
                            }
                            else
                            {
							   icon = (Image)item[1];
                            }
                            int ih = icon != null ? icon.getHeight() : 0;
                            int iw = icon != null ? icon.getWidth() : 0;
							int iconY = iconTop + (Math.max(iconHeight - ih, 0) >> 1);
							int iconX = slotX + (Math.max(slotWidth - iw, 0) >> 1);
							if(icon != null)
                            {
								g.graphics.drawImage(icon, iconX, iconY, 20);
							}
						}
                        
						// Starting from firstVisibleTab, the next index is two less for odd tabs
						// above 1, 0 after tab 1, and two more for even tabs, giving for example
						// 3, 1, 0, 2, 4.
						slotX += 2 == i ? midWidth : cellWidth;
						// tabs are arranged alternately left and right of the selected one
						tab = (tab & 1) == 1 && tab != 1 ? tab - 2 : tab == 1 ? 0 : tab + 2;
                    }
                }
                
				g.graphics.setColor(Config.palette[66]);
				int midY = y + (h >> 1);
				int rightX = x - 4;
				// The arrows at both ends point outward, 4 pixels from each edge.
				g.graphics.fillTriangle(4, midY, 8, midY - 4, 8, midY + 4);
				g.graphics.fillTriangle(rightX, midY, rightX - 4, midY - 4, rightX - 4, midY + 4);
			}
            
			g.drawImageStretched(BrowserScreen.getInstance().getBannerImage(), 0, y, x, h, 20, false);
			BrowserScreen.getInstance().drawTiledBackground(g, 0, y, x, h, false);
		} 
        catch(Exception ex)
        {
			return;
		}
		finally
        {
            g.restoreClip();
            g.restore();
		}
	}
	
	/**
	 * Paints the active page, and returns false when there is no page or when painting throws.
	 * Outer and nested pages get their bounds and viewports when layoutState is 1, and a page
	 * wider than its viewport gets viewport width -1. offsetY is the outer page's top plus the
	 * nested page's top. The order is: zoom animation, scroll easing, translation, painting only
	 * the dirty rectangles, and finally remembering focus and cursor so the next frame can erase
	 * them.
	 */
	public final boolean drawPageFrame(Painter g, int refreshMode)
    {
		Page first;
        if((first = getCurrentPage()) == null)
        {
            return false;
        }
        
        Page page;
        if((page = getActivePage()) == null)
        {
            return false;
        }
        
		boolean cached = Device.supportsCachedPaint() && !SelectionManager.getInstance().isActive();
		boolean nested = first != page;

        if(first.layoutState() == 1)
        {
			first.setBounds(BrowserScreen.contentTop, BrowserScreen.screenWidth, BrowserScreen.pageHeight);
			first.setViewport(BrowserScreen.cellWidth, BrowserScreen.pageHeight);
			if(first.contentWidth > first.viewWidth)
            {
				first.setViewport(-1, first.viewHeight);
			}
		}
        
		if(first != page && page.layoutState() == 1)
        {
			page.setSize(BrowserScreen.screenWidth, BrowserScreen.pageHeight - page.top);
			page.setViewport(BrowserScreen.cellWidth, BrowserScreen.pageHeight - page.top);
			if(page.contentWidth > page.viewWidth)
            {
				page.setViewport(-1, BrowserScreen.pageHeight - page.top);
			}
		}
        
		int offsetY = first.top;
		if(nested)
        {
			offsetY += page.top;
		}
        
		// step the zoom animation towards its target level
		if(page.zoomState != 0)
        {
			// ratio is 256 * viewWidth / contentWidth, and each frame moves zoomLevel by a third
			// of 255 - ratio; view 240 over content 960 gives ratio 64 and step 63. Outside state
			// 1 the level starts at 255 and falls 192, 129, 66, then ends at ratio. State 1 raises
			// the level by step until it is within step of 255, then ends with the level set to
			// ratio. Without animations the level jumps to ratio at once.
			short ratio = (short)(256 * page.viewWidth / page.contentWidth);
		    if(Config.animations)
            {
				int step = (255 - ratio) / 3;
				if(page.zoomState == 1)
                {
					if(255 - page.zoomLevel <= step)
                    {
						page.targetZoomY = page.zoomBaseY;
						page.zoomLevel = ratio;
						page.zoomState = 0;
						page.zoomX = 0;
					} 
                    else
                    {
						// targetZoomY moves a third of the distance between scrollY and zoomBaseY
						// each frame. zoomX scales scrollX by the same fraction, with both
						// divisors kept at least 1.
						page.targetZoomY += (page.scrollY - page.zoomBaseY) / 3;
						page.zoomX = (short)(page.scrollX * Math.max(1, page.targetZoomY - page.zoomBaseY) / Math.max(1, page.scrollY - page.zoomBaseY));
						page.zoomLevel += step;
					}
				} 
               	else
                {
					if(page.zoomLevel == ratio)
                    {
						page.zoomLevel = 255;
						page.targetZoomY = page.scrollY;
					}

					if(page.zoomLevel - ratio <= step)
                    {
						page.targetZoomY = page.zoomBaseY;
						page.zoomLevel = ratio;
						page.zoomState = 0;
						page.zoomX = 0;
					} 
                    else
                    {
						page.targetZoomY -= (page.scrollY - page.zoomBaseY) / 3;
						page.zoomX = (short)(page.scrollX * Math.max(1, page.targetZoomY - page.zoomBaseY) / Math.max(1, page.scrollY - page.zoomBaseY));
						page.zoomLevel -= step;
					}
				}
			} 
            else
            {
				page.zoomLevel = ratio;
				page.zoomState = 0;
			}
		}
        
		// In zoom mode the painter shifts by the zoom origin. Otherwise the scroll position is
		// first eased or flung, and the painter shifts by that.
		if(page.isZoomMode())
        {
			page.zoomY = page.targetZoomY;
			int zoomY = page.zoomY;
			g.translate(-page.zoomX, offsetY - zoomY);
		} 
        else
        {
			page.zoomY = page.targetZoomY;
			
			// A fling advances both axes by the time since the last frame. An axis that moved
			// takes its target as its current position, and another frame is requested.
			if(scrollMode == 1)
            {
				int elapsed = (int)(System.currentTimeMillis() - BrowserScreen.startTime);
				BrowserScreen.startTime = System.currentTimeMillis();
				if(animateAxis(page, 0, elapsed))
                {
					page.scrollX = page.targetScrollX;
				}
                
				if(animateAxis(page, 1, elapsed))
                {
					page.scrollY = page.targetScrollY;
				}
                
				app.postEvent(2);
			} 
            else
            {
				// Each frame covers half the remaining distance, or three quarters when the last
				// render took over 100 ms, but never less than minStep. The scroll jumps straight
				// to the target when within minStep, with animations off, during a selection, at
				// gestureState 1, or when rendering took over 200 ms and the target is within half
				// a view. For example, 100 pixels at a fast render move 50, 25, 12, 6, 6 and then
				// snap the last 1.
				int diffY = page.targetScrollY - page.scrollY;
				int diffX = page.targetScrollX - page.scrollX;
				int dirY = diffY < 0 ? -1 : 1;
				int dirX = diffX < 0 ? -1 : 1;
				short viewHeight = page.viewHeight;
				short viewWidth = page.viewWidth;
				int distY = Math.abs(diffY);
				int distX = Math.abs(diffX);
				
				int minStep = 6;
				// With a cursor, the minimum step becomes the larger of 6 and the cursor's last
				// horizontal and vertical moves, plus 2.
				if(page.hasCursor())
                {
					minStep = Math.max(Math.max(6, Math.abs(page.cursorX - page.anchorX)), Math.abs(page.cursorY - page.anchorY));
					minStep += 2;
				}
				
				int stepY = Math.max((distY >> 1) + (app.renderTimeMillis > 100 ? distY >> 2 : 0), minStep);
				int stepX = Math.max((distX >> 1) + (app.renderTimeMillis > 100 ? distX >> 2 : 0), minStep);

				if(!SelectionManager.getInstance().isActive() && BrowserScreen.gestureState != 1 && Config.animations && Math.abs(distY) > minStep && (app.renderTimeMillis <= 200 || Math.abs(distY) > viewHeight >> 1))
                {
					page.scrollY += stepY * dirY;
				} 
                else
                {
					page.scrollY = page.targetScrollY;
				}
				
				if(!SelectionManager.getInstance().isActive() && BrowserScreen.gestureState != 1 && Config.animations && Math.abs(distX) > minStep && (app.renderTimeMillis <= 200 || Math.abs(distX) > viewWidth >> 1))
                {
					page.scrollX += stepX * dirX;
				} 
                else
                {
					page.scrollX = page.targetScrollX;
				}
			}

			g.translate(0 - page.scrollX, offsetY - page.scrollY);
		}
		
		g.saveClip();
		g.graphics.setClip(0, offsetY, page.viewWidth, page.viewHeight);
		try
        {
			Vector rects = new Vector<>(3);
			collectRects(page, rects, refreshMode);
			
			// With cached painting the page goes through the offscreen buffer and the scrollbars
			// are marked for redraw. Otherwise, unless Flags.isSet reports 2 or 62 for
			// refreshMode, collectLayout adds the scrollbar areas that the dirty rectangles
			// overlap.
			if(cached)
            {
				drawCachedPage(g, page, first, rects);
				BrowserScreen.scrollbarDirty = true;
			} 
            else
            {
				if(!Flags.isSet(refreshMode, 2) && !Flags.isSet(refreshMode, 62))
                {
					collectLayout(page, rects);
				}
				
				page.paint(g, rects);
			}
            
			rects.removeAllElements();
			page.paintOverlay(g);
			SelectionManager.getInstance().paintHandles(g, page);
			g.restoreClip();
		} 
        catch(Throwable ex)
		{
			g.restoreClip();
			return false;
        }
		finally
        {
			// Recording focus and cursor here lets the next frame's collectRects repaint where
			// they were. Zoom mode snaps the scroll to its target. With animations on, another
			// frame (event 2) is requested while scrolling or zooming is unfinished.
			if(page != null)
            {
				page.lastFocusBox = page.selectedNode;
				page.lastFocusIndex = page.focusIndex;
				page.anchorX = page.cursorX;
				page.anchorY = page.cursorY;
			}
            
			if(page.isZoomMode())
            {
				page.scrollX = page.targetScrollX;
				page.scrollY = page.targetScrollY;
			}
            
			if((page != null && page.scrollY != page.targetScrollY || page.scrollX != page.targetScrollX) && Config.animations)
            {
				app.postEvent(2);
			}
            
			if(page != null && page.zoomState != 0 && Config.animations)
            {
				page.version ++;
				app.postEvent(2);
			}
            
			ImageLoader.wakeWorker();
		}
		
		return true;
	}
	
	/**
	 * Works on a copy of the dirty list plus the focused element's rectangles, so only the
	 * scrollbar rectangles are added to the caller's list, each at most once.
	 */
	private static void collectLayout(Page page, Vector dirty)
    {
		boolean bottom = false;
		boolean top = false;
		
        Vector rects = new Vector<>();
		ByteUtil.copyRects(dirty, rects);
		Vector boxRects;
		if((boxRects = page.getRefsAt(page.selectedNode, page.focusIndex)) != null)
        {
			int size = boxRects.size();
			for(int i = 0; i < size; i ++)
            {
				rects.addElement(((Object[])boxRects.elementAt(i))[1]);
			}
		}
        
		// find out whether the scrollbars overlap the areas to repaint
		int size = rects.size();
		for(int i = 0; i < size && (!bottom || !top); i ++)
        {
			int[] rect;
			if((rect = (int[])rects.elementAt(i)) != null)
            {
                if(BrowserScreen.bottomRect != null && !bottom && HitTest.intersects(rect[0], rect[1], rect[2], rect[3], BrowserScreen.bottomRect[0], BrowserScreen.bottomRect[1], BrowserScreen.bottomRect[2], BrowserScreen.bottomRect[3]))
                {
                    bottom = true;
                }
                
                if(BrowserScreen.topRect != null && !top && HitTest.intersects(rect[0], rect[1], rect[2], rect[3], BrowserScreen.topRect[0], BrowserScreen.topRect[1], BrowserScreen.topRect[2], BrowserScreen.topRect[3]))
                {
                    top = true;
                }
			}
		}
        
		if(bottom)
        {
			dirty.addElement(BrowserScreen.bottomRect);
		}
        
		if(top)
        {
			dirty.addElement(BrowserScreen.topRect);
		}
        
		if(bottom || top)
        {
			BrowserScreen.scrollbarDirty = true;
		}
	}
	
	/**
	 * Advances one axis of a fling by elapsed milliseconds, with 0 counted as 15, and writes the
	 * new velocity back to ByteUtil. Speeds above 2500 are clamped and slow down three times
	 * faster. The move is the average of the old and new velocities times the time, in the
	 * opposite direction: velocity 1000 for 20 ms gives 980 and delta -(1980) * 20 / 2000 = -19. A
	 * zero move becomes one pixel, and a velocity that would change sign stops at 0. Returns true
	 * while the axis had velocity, and clears scrollMode once both velocities are zero.
	 */
	private static boolean animateAxis(Page page, int axis, int elapsed)
    {
		int[] velocity = new int[] { ByteUtil.velocityX, ByteUtil.velocityY };
			
		if(elapsed == 0)
        {
			elapsed = 15;
		}
        
		if(velocity[axis] != 0)
        {
			int positive = velocity[axis] > 0 ? 1 : 0;
			int decel = 1;
			if(Math.abs(velocity[axis]) > 2500)
            {
				velocity[axis] = 2500 * (velocity[axis] > 0 ? 1 : -1);
				decel = 3;
			}
			
			int next = velocity[axis] + decel * (positive != 0 ? -1 : 1) * elapsed;
			int delta;
			if(positive != 0 && next < 0 || positive == 0 && next > 0)
            {
				if((delta = next * next / (decel * 1000000 << 1)) == 0)
                {
					delta = positive != 0 ? -1 : 1;
				}
				next = 0;
			}
            else if((delta = -(velocity[axis] + next) * elapsed / 2000) == 0)
            {
				delta = positive != 0 ? -1 : 1;
				velocity[axis] = -2000 / elapsed - next;
			}
				
			// A scrollBy that reports no movement ends the fling on this axis.
			if(!page.scrollBy(axis == 0 ? delta : 0, axis == 1 ? delta : 0))
            {
				next = 0;
			}
				
			if(axis == 0)
            {
				ByteUtil.velocityX = next;
			} 
            else 
            {
				ByteUtil.velocityY = next;
			}
				
			return true;
		} 
        
		if(ByteUtil.velocityX == 0 && ByteUtil.velocityY == 0)
        {
			scrollMode = 0;
		}

		return false;
	}
	
	/**
	 * Fills rects, in page coordinates, with what must be repainted. Zoom mode uses the whole
	 * zoomed frame for a full refresh (refreshMode bit 2) and the viewport otherwise. Outside
	 * zoom, a full refresh uses the viewport, an active selection uses its own rectangles, and a
	 * normal frame uses the old 22x22 cursor box plus the old focus rectangles. Outside zoom and
	 * full refresh, each rectangle then grows by 2 on every side, or 3 when the focus had several
	 * rectangles: {10, 20, 30, 40} becomes {8, 18, 34, 44}.
	 */
	private static void collectRects(Page page, Vector rects, int refreshMode)
    {
		boolean zoom = page.isZoomMode();
		int offset = 0;
		
		if(zoom)
        {
			if(Flags.isSet(refreshMode, 2))
            {
				rects.addElement(new int[] { page.zoomX, page.zoomY, page.zoomScale(page.frameWidth), page.zoomScale(page.frameHeight) });
			}
            else
            {
				rects.addElement(new int[] { page.scrollX, page.scrollY, page.viewWidth, page.viewHeight });
			}
		}
        else if(Flags.isSet(refreshMode, 2))
        {
			rects.addElement(new int[] { page.scrollX, page.scrollY, page.viewWidth, page.viewHeight });
        }
        else if(SelectionManager.getInstance().isActive())
        {
			SelectionManager.getInstance().getRects(rects);
        }
        else
        {
            if(page.hasCursor())
            {
                rects.addElement(new int[] { page.anchorX - 6, page.anchorY - 2, 22, 22 });
            }

            LayoutBox box = page.lastFocusBox;
            int row = page.lastFocusIndex;
            int count;
            if(box != null && row >= 0 && row < box.count)
            {
                Vector l;
                if((l = page.getRefsAt(box, row)) != null && l.size() > 0)
                {
                    int size = l.size();
                    for(int i = 0; i < size; i ++)
                    {
                        rects.addElement((int[])((Object[])l.elementAt(i))[1]);
                    }
                    count = size;
                }
                else
                {
                    count = 0;
                }
            }
            else
            {
                count = 0;
            }

            offset = count > 1 ? 3 : 2;
        }
		
		int size = rects.size();
		for(int i = 0; i < size; i ++)
		{
			int[] rect = (int[])rects.elementAt(i);
			if(!page.isZoomMode() && !Flags.isSet(refreshMode, 2))
            {
				rect[0] -= offset;
				rect[1] -= offset;
				rect[2] += offset << 1;
				rect[3] += offset << 1;
			}
		}
	}
	
	/**
	 * Paints through an offscreen image in app.icons[16], the size of the page area, so unchanged
	 * pixels can be reused between frames. A size change recreates it, creates a second image in
	 * icons[17] for copyArea unless the device qualifies for a single buffer, and bumps the page
	 * version. Returns false without painting when rects is empty or its first entry is null.
	 */
	private boolean drawCachedPage(Painter g, Page page, Page first, Vector rects)
    {
		Graphics saved = null;
		int savedOffset = 0;
		boolean singleBuffer = !Device.isLowMemory() && !Device.isSlowDevice() && !Device.isWideLayout() && Device.supportsCachedPaint();

		if(rects.size() == 0)
        {
			return false;
		}
        
		int[] rect;
		if((rect = (int[])rects.elementAt(0)) == null)
        {
			return false;
		}
		
		try
        {
			if(app.icons[16] == null || app.icons[16].getHeight() != BrowserScreen.pageHeight || app.icons[16].getWidth() != BrowserScreen.screenWidth)
            {
				page.version ++;
				app.icons[16] = null;
				app.icons[16] = Image.createImage(BrowserScreen.screenWidth, BrowserScreen.pageHeight);
				try
                {
					if(!singleBuffer)
                    {
						app.icons[17] = Image.createImage(BrowserScreen.screenWidth, BrowserScreen.pageHeight);
					}
				} 
                catch(Throwable ex){}
			}
            
			Graphics buffer = app.icons[16].getGraphics();
			saved = g.graphics;
			// The painter is pointed at the buffer and its translateY lowered by first.top, so
			// page coordinates land at the buffer's top. Both are restored before the buffer is
			// copied to the screen.
			savedOffset = g.translateY;
			g.graphics = buffer;
			g.translateY -= first.top;
			// reuse the cached page image and only repaint the part that scrolled in
			if(app.cachedPageHash != page.hashCode())
            {
				app.cachedPageHash = page.hashCode();
				app.cachedPageVersion = page.version;
			}
            else if(page.version != app.cachedPageVersion)
            {
				app.cachedPageVersion = page.version;
			}
            else if(app.cachedScroll[0] == page.scrollX && app.cachedScroll[1] == page.scrollY || page.isZoomMode())
            {
				if(!page.isZoomMode())
                {
					rects.removeAllElements();
					rects = null;
				}
			}
            else if(Math.abs(page.scrollX - app.cachedScroll[0]) <= page.viewWidth && Math.abs(page.scrollY - app.cachedScroll[1]) <= page.viewHeight)
            {
				if(app.cachedScroll[0] != page.scrollX && app.cachedScroll[1] == page.scrollY)
                {
					try
                    {
						int diff = Math.abs(page.scrollX - app.cachedScroll[0]);
						int dir;
						int x1 = (dir = page.scrollX - app.cachedScroll[0] > 0 ? 1 : -1) == 1 ? page.scrollX + diff : page.scrollX;
						int x2 = dir == 1 ? page.scrollX : page.scrollX + diff;
						int w = page.viewWidth - diff;
						g.copyArea(x1, page.scrollY, w, page.viewHeight, x2, page.scrollY, WebClient.engine.icons[16], WebClient.engine.icons[17]);
						rect[0] = page.scrollX + (dir == 1 ? w : 0);
						rect[2] = diff;
					} 
                    catch(Throwable ex){}
				} 
                else if(app.cachedScroll[0] == page.scrollX && app.cachedScroll[1] != page.scrollY)
                {
					try
                    {
						// For example, scrollY 100 after 80 with viewHeight 200 gives diff 20 and
						// copies 180 rows. The repaint starts at y 278 with height 24: the 20
						// revealed rows plus a 2-pixel margin on each side.
						int diff = Math.abs(page.scrollY - app.cachedScroll[1]);
						int dir;
						int y1 = (dir = page.scrollY - app.cachedScroll[1] > 0 ? 1 : -1) == 1 ? page.scrollY + diff : page.scrollY;
						int y2 = dir == 1 ? page.scrollY : page.scrollY + diff;
						int h = page.viewHeight - diff;
						g.copyArea(page.scrollX, y1, page.viewWidth, h, page.scrollX, y2, app.icons[16], app.icons[17]);
						rect[1] = page.scrollY + (dir == 1 ? h : 0) - 2;
						rect[3] = diff + 4;
					} 
                    catch(Throwable ex){}
				}
			}
            else
            {
				rect[0] = page.scrollX;
				rect[1] = page.scrollY;
				rect[2] = page.viewWidth;
				rect[3] = page.viewHeight;
			}
		}
        catch(Throwable ex){}
            
		page.paint(g, rects);
		// Stores the scroll position the buffer now shows, so the next frame can measure the
		// shift; zoom mode stores the zoom origin instead.
		if(page.isZoomMode())
        {
			app.cachedScroll[0] = page.zoomX;
			app.cachedScroll[1] = page.zoomY;
		}
        else
        {
			app.cachedScroll[0] = page.scrollX;
			app.cachedScroll[1] = page.scrollY;
		}
		
		if(app.icons[16] != null)
        {
			g.graphics = saved;
			g.translateY = savedOffset;
			g.graphics.drawImage(app.icons[16], 0, first.top, 20);
		}
		
		return true;
	}
	
	/**
	 * Draws op types 52 and 61 as a framed box with an icon and a label. Type 61 uses the game's
	 * avatar when one exists and an account name is set. Even after an exception it reports true,
	 * once the finally block has restored the painter.
	 */
	private static boolean drawShortcutOp(Painter g, int[] bounds, byte[] op, Page page)
    {
		if(op == null || g == null || page == null)
        {
			return false;
		}
		
		g.save();
		try
        {
			int x = bounds[0];
		    int y = bounds[1];
		    int width = bounds[2];
		    int height = bounds[3];
		    String label = null;
		    Image icon = null;
			if(op[0] == 52)
            {
				icon = Config.getImage(8);
				label = Strings.get(47);
			}
            else if(op[0] == 61)
            {
				Image avatar;
				icon = (avatar = BrowserScreen.getInstance().getGame().getIcon()) != null && !HtmlLexer.isEmpty(BrowserScreen.getInstance().getGame().accountName) ? avatar : Config.getImage(7);
				label = Strings.get(50);
			}
            
			int textX = drawLabelWithIcon(g, icon, x, y, width, height, Config.palette[294]);
			g.setColor(Config.palette[293]);
			g.setFont(page.font);
			g.drawText(label, textX, y, width - (textX - x), height, 1, 2, "...", true, 0);
		} 
        catch(Exception ex)
        {
			return true;
		} 
        finally
        {
            g.restore();
		}
		
		return true;
	}

	/**
	 * Fills and frames the box and draws the icon 5 pixels in, centred vertically. Returns where
	 * text should start, 5 pixels past the icon: x 10 and a 16-pixel icon give 36, and without an
	 * icon the result is x + 5.
	 */
	private static int drawLabelWithIcon(Painter g, Image icon, int x, int y, int w, int h, int color)
    {
		g.save();
		g.setColor(color);
		g.fillRect(x + 1, y + 2, w - 2, h - 4);
		int contentX = x;
		try
        {
			if(icon != null)
            {
				g.saveClip();
				g.clipRect(x, y, w, h);
				int iconY = y + (h - icon.getHeight() >> 1);
				g.drawImageMasked(icon, BrowserScreen.getInstance().getBannerImage(), x + 5, iconY, 20, true);
				contentX = x + (icon.getWidth() + 5);
				icon.getWidth();
				g.restoreClip();
			}
		} 
        catch(Exception ex){}
		g.drawFrame(x, y, w, h, Config.palette, 295);
		g.restore();

		return contentX + 5;
	}
	
	/**
	 * A gradient fill with its own top and bottom edge lines, each in a separate palette colour.
	 */
	public static void drawBorder(Painter g, int[] bounds)
    {
		g.save();
		int x = bounds[0];
		int y = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		g.drawGradient(Config.palette, x, y, width, height, true, 269, 10);
		g.setColor(Config.palette[279]);
		g.drawLine(x, y, x + width - 1, y);
		g.setColor(Config.palette[291]);
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		g.restore();
	}
	
	private boolean hasSpecialKind()
    {
		if(kind > 0)
        {
			return true;
		} 
		
		return false;
	}
	
	public final boolean isBlocked()
    {
		return hasSpecialKind();
	}
	
	/**
	 * Only pages with a zoom image keep a saved position. clearSavedScroll marks it unused by
	 * setting savedScrollY to -1, and restoreScrollPosition applies it once.
	 */
	public static void saveScrollPosition(Page page)
    {
		if(page != null && page.zoomImage != null)
        {
			page.savedScrollX = page.scrollX;
			page.savedScrollY = page.scrollY;
		} 
	}
	
    private static void clearSavedScroll(Page page) 
    {
		if(page != null && page.zoomImage != null)
        {
			page.savedScrollY = -1;
		}
	}
	
	/**
	 * Applies a saved position once, flushes, and marks it used with -1, so a second call does
	 * nothing.
	 */
	public final void restoreScrollPosition(Page page)
    {
		if(page != null && page.savedScrollY >= 0)
        {
			page.scrollTo(page.savedScrollX, page.savedScrollY);
			app.flush();
			page.savedScrollY = -1;
		}
	}
	
	/**
	 * In zoom mode, outlines the part of the page that the normal view would show, but only when
	 * that whole view lies inside the zoomed visible range. Devices with alpha tint the inside
	 * with a 16x16 translucent tile cached in app.icons[8], and an Error during the tint only
	 * skips it. Two-tone edges, four mirrored 3x3 corners and an optional centred control image
	 * follow.
	 */
	public final void drawZoomFrame(Painter g)
    {
		if(!BrowserScreen.zoomFrameVisible)
        {
			return;
		}
		
		Page page;
		if((page = getActivePage()).isZoomMode())
        {
			if(page.zoomFrameMode == 0)
            {
				return;
			}

			if(page.scrollY >= page.zoomY && page.scrollY + page.viewHeight <= page.zoomY + page.zoomScale(page.viewHeight))
            {
				int cx = page.screenX(page.scrollX) + 1;
				int cy = page.screenY(page.scrollY) + 1;
				int cw = page.scaledLength(page.viewWidth) - 2;
				int ch = page.scaledLength(page.viewHeight) - 2;
				
				g.save();
				int[] cols = new int[] { 14870251, 12370891, 2171169, 12370891, 2171169 };
				try
                {
					if(Device.supportsAlpha())
                    {
						Image shade;
						if((shade = app.icons[8]) == null)
                        {
							Image tile;
							Graphics tileGraphics;
							(tileGraphics = (tile = Image.createImage(16, 16)).getGraphics()).setColor(cols[0]);
							tileGraphics.fillRect(0, 0, tile.getWidth(), tile.getHeight());
							shade = ImageFactory.withAlpha(100, tile);
							app.icons[8] = shade;
						}

						if(shade != null)
						{
							g.saveClip();
							g.clipRect(cx + 1, cy + 2, cw - 2, ch - 4);
							for(int y = cy + 1; y < cy + 1 + ch - 2; y += shade.getHeight())
                            {
								for(int x = cx + 1; x < cx + 1 + cw - 2; x += shade.getWidth())
                                {
									g.drawImage(shade, x, y, 20);
								}
							}
							g.restoreClip();
						}
					}
				} 
                catch(Error ex){}
                catch(Throwable t)
                {
                   throw t;
                }
                
				g.setColor(cols[3]);
				g.drawLine(cx + 3, cy, cx + cw - 4, cy);
				g.drawLine(cx + 3, cy + ch - 1, cx + cw - 4, cy + ch - 1);
				g.drawLine(cx, cy + 3, cx, cy + ch - 4);
				g.drawLine(cx + cw - 1, cy + 3, cx + cw - 1, cy + ch - 4);

				g.setColor(cols[4]);
				g.drawLine(cx + 3, cy + 1, cx + cw - 4, cy + 1);
				g.drawLine(cx + 3, cy + ch - 2, cx + cw - 4, cy + ch - 2);
				g.drawLine(cx + 1, cy + 3, cx + 1, cy + ch - 4);
				g.drawLine(cx + cw - 2, cy + 3, cx + cw - 2, cy + ch - 4);
                
				// rounded corners, mirrored for each side
				int[][] colsType = new int[][] { { -1, cols[0], cols[1] }, { cols[0], cols[1], cols[2] }, { cols[1], cols[2], cols[0] } };
				int[][] colors = new int[3][3];
				for(int n = 0; n < colsType.length; n ++)
                {
					for(int k = 0; k < colsType[n].length; k ++)
                    {
						colors[n][k] = colsType[n][k];
					}
				}
				g.drawCorner(cx, cy, colors);
				
				for(int n = 0; n < colsType.length; n ++)
                {
					for(int k = 0; k < colsType[n].length; k ++)
                    {
						colors[n][k] = colsType[2 - n][k];
					}
				}
				g.drawCorner(cx, cy + ch - 3, colors);
				
				for(int n = 0; n < colsType.length; n ++)
                {
					for(int k = 0; k < colsType[n].length; k ++)
                    {
						colors[n][k] = colsType[n][2 - k];
					}
				}
				g.drawCorner(cx + cw - 3, cy, colors);
				
				for(int n = 0; n < colsType.length; n ++)
				{
					for(int k = 0; k < colsType[n].length; k ++)
					{
						colors[n][k] = colsType[2 - n][2 - k];
					}
				}
				g.drawCorner(cx + cw - 3, cy + ch - 3, colors);

				Image ctrl;
				if((ctrl = Config.getImage(24)) != null && ctrl.getWidth() < cw && ctrl.getHeight() < ch)
                {
					g.drawImage(ctrl, cx + (page.scaledLength(page.viewWidth) - 20 >> 1), cy + (page.scaledLength(page.viewHeight) - 20 >> 1), 20);
				}
                
				g.restore();
			}
		}
	}
    
	/**
	 * Hidden when the cursor flag is off or ContentHolder.state is 2. The target icon is applied
	 * first, and icons 104 and -1 draw nothing. Other icons use image cursorIcon - 78 at offset
	 * (-6, -2) from the cursor, the same box that collectRects clears on the next frame.
	 */
	public final void drawCursor(Painter g)
    {
		if(!BrowserScreen.cursorVisible || ContentHolder.state == 2)
        {
			return;
		}
		
		Page page;
		if((page = getActivePage()) == null)
        {
			return;
		} 
        
		page.cursorIcon = page.targetCursorIcon;
		if(page.hasCursor())
        {
			if(page.cursorIcon == 104 || page.cursorIcon == -1)
            {
				return;
			}

			g.drawImage(Config.getImage(page.cursorIcon - 78), page.cursorX - 6, page.cursorY - 2, 20);
		}
	}
	
    /**
     * Moves the zoom target by delta, clamped to 0 .. max - view, and reports whether it changed.
     * For example, content 1000 and a 400-pixel scaled view allow 0 to 600, so 580 + 50 stops at
     * 600 and returns true. Pages that cannot zoom return false.
     */
    public static boolean scrollZoom(Page page, int delta)
    {
		if(page.canZoom())
        {
            int old = page.targetZoomY;
			int view = page.zoomScale(page.viewHeight);
			int max = Math.max(page.contentHeight, page.zoomScale(page.viewHeight));
			page.targetZoomY += delta;
			int limit;
			if(page.targetZoomY > (limit = max - view))
            {
				page.targetZoomY = limit;
			} 
            else if(page.targetZoomY < 0)
			{
				page.targetZoomY = 0;
			}
            
			if(old != page.targetZoomY)
            {
				return true;
			}
            
			return false;
		} 
		
		return false;
	}
	
	/**
	 * Tab-bar key handling, active only for a page with a scrollable tab bar and no open popup,
	 * menu or menu bar. It reads and writes param[0]: bit 4 marks the key consumed, and bits 1 and
	 * 2 carry focus state between the two calls that handleInput makes. Select opens the tab
	 * popup, left and right change tabs, and down and up move focus between the tab bar (tabFocus
	 * 1) and the page.
	 */
	private void handleSoftKey(int code, int[] param)
    {
		Page page = getCurrentPage();
		Buffer m = getMenu();
		
		if(page != null && page.hasTabBar() && page.isTabBarScrollable() && page.tabs != null && (popupMenu == null || popupMenu.state != 1) && (m == null || m.state != 1) && !isMenuOpen())
        {
			switch(code)
            {
                case -2035:
                case -2003:
                case 8:
                	if(!isActiveOverlay() && page.tabFocus == 1 && code != -2035)
                    {
	                	Buffer popup = null;
			        	// The popup is anchored over the selected tab; slot counts the steps from
			        	// firstVisibleTab to tabIndex in app.tabOrder. For example, a 240-pixel
			        	// screen gives cells of 43, and slot 2 gives x = 86 + 21 + 21 = 128.
			        	int cellWidth = (BrowserScreen.screenWidth - 24) / 5;
			        	int slot = -1;
			        	for(int i = 0; i < app.tabOrder.length; i ++)
	                    {
		        			if(app.tabOrder[i] == page.firstVisibleTab)
	                        {
			        			slot = 0;
			        		}
                            
			        		if(app.tabOrder[i] == page.tabIndex)
	                        {
			        			break;
			        		}
                            
			        		if(slot >= 0)
	                        {
			        			slot ++;
			        		}
			        	}
			        	
			        	int padding = cellWidth + BrowserScreen.screenWidth % 5;
			        	int x = 0 + slot * cellWidth + padding / 2 + (padding > 0 ? padding >> 1 : 0);
			        	int y = BrowserScreen.contentTop + (BrowserScreen.navIndent + 8 >> 1);
			        	if(app.tabBar != null)
	                    {
			        		popup = app.tabBar;
			        	}
			        	
				        setPopup(popup, x, y);
				        param[0] |= 4;
						app.flush();
						return;
	                }
	                break;

                case -2034:
                case -2033:
                case 2:
                case 5:
                	if(page.tabFocus == 1 && !isActiveOverlay())
                    {
		        		selectNext(page, code != 5 && code != -2034 ? -1 : 1);
				        param[0] |= 4;
						app.flush();
						return;
	                }
	                break;

                case -2032:
                case 6:
                	// With the page focused, a down key with bit 2 already set moves focus to the
                	// tab bar and consumes the key; otherwise bit 1 is set and the key passes on.
                	// With the tab bar focused, bit 2 is set and focus returns to the page without
                	// consuming the key.
                	if(page.tabFocus == 0)
	                {
		        		if(Flags.isSet(param[0], 2))
			        	{
			        		param[0] &= ~2;
			        		param[0] |= 4;
			        		page.tabFocus = 1;
			        		app.flush();
			        		return;
			        	}
                        
			        	param[0] |= 1;
			        	return;
			        }
                    
			        param[0] |= 2;
		        	page.tabFocus = 0;
		        	app.postEvent(128);
	                break;

                case -2031:
                case 1:
                	if(page.tabFocus == 0)
	                {
		        		if(Flags.isSet(param[0], 2))
			        	{
			        		param[0] &= ~2;
			        		param[0] |= 4;
			        		page.tabFocus = 1;
			        		return;
			        	}
                        
			        	param[0] |= 1;
			        	app.postEvent(128);
			        	return;
			        }

	                // With the tab bar focused, up always consumes the key. Bit 1 from the first
	                // call moves focus to the page and sets bit 2; otherwise bit 2 is cleared.
	                if(Flags.isSet(param[0], 1))
	                {
	        			param[0] |= 2;
		        		page.tabFocus = 0;
		        		app.flush();
			        }
			        else
			        {
		        		param[0] &= ~2;
		        	}
	        		
			        param[0] |= 4;
	        		return;
			        
			    default:
		        	break;
			}
		}
	}
	
	/**
	 * Closes the open menu or, if there is none, the open popup, so at most one is closed per
	 * call.
	 */
	private void cancelPending()
    {
		Buffer m;
        if((m = getMenu()) != null && m.state == 1)
        {
			m.close();
			return;
		} 
        
        if(popupMenu != null && popupMenu.state == 1)
        {
			popupMenu.close();
		}
	}
	
	/**
	 * Applies navigation and select keys to the page; other codes return before any change. In
	 * zoom mode, raw keys pan by 1/16 of the scaled view, virtual left and right pan by 1/4, and
	 * virtual up and down step the zoom. With a cursor and no dialog, virtual keys move focus and
	 * raw keys move the cursor. Otherwise left and right move focus or scroll, and up and down
	 * move focus by line. The resulting code is posted as a repaint event, and any change to the
	 * scroll target clears the saved scroll.
	 */
	private void dispatchKeyTo(int keyCode, int xy, Page page, int[] param)
    {
		if(page == null || !(KeyUtil.isNavigationKey(keyCode) || keyCode == 8 || KeyUtil.isVirtualKey(keyCode) || keyCode == -2035))
        {
			return;
		}
        
		boolean zoom = page.isZoomMode();
		boolean cursor = page.hasCursor();
		int retCode = 0;
		short oldX = page.targetScrollX;
		int oldY = page.targetScrollY;
		switch(keyCode)
        {
            case -2035:
            case 8:
                // In zoom mode, select first scrolls the view back inside the zoomed range if it
                // sticks out above or below, and toggles zoom only when the view is already
                // inside. Outside zoom mode, the virtual select code toggles zoom on zoomable
                // pages, and the raw code activates the focused element.
                if(page.canZoom() && keyCode == -2035 || page.isZoomMode())
                {
                    if(page.isZoomMode() && page.scrollY < page.zoomY)
                    {
                        page.targetScrollY = page.zoomY + page.zoomScale(page.viewHeight >>> 4);
                    }
                    else if(page.isZoomMode() && page.scrollY + page.viewHeight > page.zoomY + page.zoomScale(page.viewHeight))
                    {
                        page.targetScrollY = page.toContentY(page.viewHeight - (page.viewHeight >>> 4) - page.scaledLength(page.viewHeight));
                    }
                    else
                    {
                        page.toggleZoom();
                        refreshCommands();
                    }
                    retCode = 62;
                    break;
                }
                
                retCode = page.activateFocus();
                break;
                
            case -2034:
            case 5:
            {
		        if(zoom)
		        {
	        		if(keyCode == 5)
	        		{
                        retCode = page.panZoom(xy, keyCode, page.zoomScale(page.viewWidth >>> 4), 0, param);
                        break;
	        		}
                    
                    retCode = page.panZoom(xy, keyCode, page.zoomScale(page.viewWidth >>> 2), 0, param);
                    break;
	        	}
                
		        if(cursor && overlayState == 0)
		        {
			        if(keyCode == -2034)
			        {
				        if(page.contentWidth > page.viewWidth)
				        {
					        retCode = page.moveFocus(1, 0) ? 2 : 0;
					        break;
					    }
                        
				        retCode = page.moveFocus(0, 1) ? 2 : 0;
				        break;
				    }
                    
			        retCode = page.moveCursor(keyCode, xy, param);
			        break;
		        }
                
		        boolean moved;
		        // A successful moveFocus sets code 2. scrollPage receives !moved, and its result
		        // is or-ed in.
		        if(moved = page.moveFocus(0, 1))
                {
			        retCode = 2;
		        }
		        retCode |= page.scrollPage(!moved, 1);
                break;
            }
			        
            case -2033:
            case 2:
            {
            	if(zoom)
            	{
	        		if(keyCode == 2)
	        		{
                        retCode = page.panZoom(xy, keyCode, -page.zoomScale(page.viewWidth >>> 4), 0, param);
                        break;
	        		}
                    
                    retCode = page.panZoom(xy, keyCode, -page.zoomScale(page.viewWidth >>> 2), 0, param);
                    break;
		        }
                
                if(cursor && overlayState == 0)
                {
			        if(keyCode == -2033)
	        		{
                        if(page.contentWidth > page.viewWidth)
                        {
                            retCode = page.moveFocus(-1, 0) ? 2 : 0;
                            break;
                        }
                        
		        		retCode = page.moveFocus(0, -1) ? 2 : 0;
		        		break;
		        	}
                    
			        retCode = page.moveCursor(keyCode, xy, param);
			        break;
	        	}
                
		        boolean moved;
		        if(moved = page.moveFocus(0, -1))
                {
			        retCode = 2;
		        }
		        retCode |= page.scrollPage(!moved, -1);
		        break;
            }
			        
            case -2032:
            case 6:
            	if(zoom)
            	{
	        		if(keyCode == 6)
	        		{
                        retCode = page.panZoom(xy, keyCode, 0, page.zoomScale(page.viewHeight >>> 4), param);
                        break;
	        		}
                    
                    retCode = page.zoomStep(1) ? 2 : 0;
                    break;
		        }
                
                if(cursor && overlayState == 0)
                {
			        if(keyCode == -2032)
	        		{
		        		retCode = page.moveFocus(0, 1) ? 2 : 0;
		        		break;
		        	}
                    
		        	retCode = page.moveCursor(keyCode, xy, param);
		        	break;
	        	} 
                
                retCode = page.moveFocusLine(1, xy, param);
		        break;
			        
            case -2031:
            case 1:
            	if(zoom)
                {
	        		if(keyCode == 1)
	        		{
                        retCode = page.panZoom(xy, keyCode, 0, -page.zoomScale(page.viewHeight >>> 4), param);
                        break;
	        		}
                    
                    retCode = page.zoomStep(-1) ? 2 : 0;
                    break;
		        } 
                
		        if(cursor && overlayState == 0)
		        {
			        if(keyCode == -2031)
	        		{
		        		retCode = page.moveFocus(0, -1) ? 2 : 0;
		        		break;
		        	}
                    
			        retCode = page.moveCursor(keyCode, xy, param);
			        break;
			    }
                
		        retCode = page.moveFocusLine(-1, xy, param);
		        break;
            
            default:
		        param[0] = 0;
			    break;
        }

		if(oldX != page.targetScrollX || oldY != page.targetScrollY)
        {
			clearSavedScroll(page);
		}
		
		BrowserScreen.getInstance().postEvent(retCode);
	}
	
	public final void addPage(Page page)
    {
		pushPage(page);
	}
	
	/**
	 * Ignores null pages and pages with a negative status, and binds the page to this window. The
	 * history holds ByteUtil.maxPages() + 1 pages, or 3 for special kinds. With a limit of 5, five
	 * pages and index 4, page 0 is closed and removed, index clamps to 3, and the new page lands
	 * at index 4. The image cache is cleared only when more than two pages are held.
	 */
	public final void pushPage(Page page)
    {
		if(page == null || page.status < 0)
        {
			return;
		}
        
		page.window = this;
		int max = ByteUtil.maxPages() + 1;
		if(hasSpecialKind())
        {
			max = 3;
		}
        
		// drop the forward history, then the oldest page when the limit is reached
		traversePages(-1, 8, index + 1, -1, true);
		if(items.size() == max)
        {
			traversePages(-1, 8, 0, 1, true);
		}
        
		items.addElement(page);
		setCurrentIndex(items.size() - 1, false);
	}

	/**
	 * Walks pages from start up to end, exclusive, where -1 means the end of the list. For any
	 * action but 8, each page runs steps from action up to 4: step 2 releases images, and step 4
	 * releases the cache and sets stateFlags bit 2 so that openPage launches the page again. A
	 * page stops at the first step whose viewFlags bit is set. The current page takes steps only
	 * when the step is not 4, no overlay mode is on, and the window is not the current tab. An
	 * unforced walk stops entirely when Device.isAllowed refuses keyCode, and then returns true.
	 */
	public final boolean traversePages(int keyCode, int action, int start, int end, boolean force)
    {
	    boolean blocked = false;
		int limit = end == -1 ? items.size() : end;
		int pos = start;
		
		pages:
		while(action != 8 && pos < limit)
        {
			Page page = pageAt(pos);
			int step = action;
			while(true)
            {
				if(page != null && !Flags.isSet(page.viewFlags, step) && (pos != index || step != 4 && !isActiveOverlay() && app.getCurrentTab() != this))
                {
                    switch(step)
                    {
                        case 2:
                            if(page.releaseImages())
                            {
                                Device.collectGarbage();
                            }
                            break;
                                    
                        case 4:
                            if(page.releaseCache())
                            {
                                Device.collectGarbage();
                                page.stateFlags |= 2;
                            }
                            break;
                            
                        default:
                            break;
                    }
                    
                    if(!force && (blocked = !Device.getInstance().isAllowed(keyCode)))
                    {
                        break;
                    }

                    if(++step != 5)
                    {
                        continue;
                    }
			    }
                
			    pos ++;
			    continue pages;
            }
            
            break;
		}
		
		// Action 8 removes pages from the end backwards so that lower indices stay valid. It keeps
		// the current page, closes each removed page, and then clamps index into the shorter list.
		if(action == 8)
        {
			for(int i = limit - 1; i >= start; i --)
            {
				if(i != index)
                {
					Page page;
					if((page = pageAt(i)) != null)
                    {
						page.close();
					}
                    
					items.removeElementAt(i);
				}
			}
            
			index = index > items.size() - 1 ? items.size() - 1 : index;
		}

		return blocked;
	}
	
	/**
	 * Converts a screen rectangle into page coordinates of the current tab's active page by adding
	 * its scroll and subtracting its top. It also subtracts the outer page's top when the outer
	 * page's flags have bit 1. Zoom mode leaves the rectangle unchanged.
	 */
	private static void addOffset(int[] rect)
    {
		Page page;
        if(!(page = BrowserScreen.getInstance().getCurrentTab().getActivePage()).isZoomMode())
        {
			Page outer;
            boolean nested = Flags.isSet((outer = BrowserScreen.getInstance().getCurrentTab().getCurrentPage()).flags, 1);
			rect[0] += page.scrollX;
			rect[1] += page.scrollY;
			rect[0] = rect[0];
			rect[1] -= page.top;
			if(nested)
            {
				rect[0] = rect[0];
				rect[1] -= outer.top;
			}
        }
	}
	
	/**
	 * Appends an op of the given type whose attribute holds the index of item in p.objects. The
	 * index is read before the item is added, so it equals the item's position. drawOp and
	 * handleOp read it back through keyPattern.
	 */
	public static final byte[] addOpcode(Page p, int type, int width, int height, Object item)
    {
        byte[] op;
		(op = p.newOp(2, p.opCursor))[0] = (byte)type;
		int objectIndex = p.objects.size();
		Page.writeIndex(op, p.opCursor[0], (short)objectIndex);
		p.addObject(op, width, height);
		p.objects.addElement(item);
		
		return op;
	}
	
	/**
	 * Adds a bare type-51 op wrapped in a new LayoutBox.
	 */
	public static final void addStopOp(Page p)
    {
        byte[] op;
		(op = p.newOp(0, p.opCursor))[0] = 51;
        LayoutBox stop;
		(stop = new LayoutBox()).record = op;
		p.addBox(stop);
	}
	
	/**
	 * Adds a notice only when the network mode is not 2 and the page URL maps to error code 1, 2
	 * or 3. The height is the estimated line count times the font height plus 2, and at least 19:
	 * text 300 wide over a 215-pixel view gives 300 / 200 + 1 = 2 lines, so 30 with a 14-pixel
	 * font. The item keeps the message, URL and code for handleOp.
	 */
	public static final void addErrorNotice(Page p)
    {
        if(Config.networkMode != 2)
        {
            int errorCode;
            if((errorCode = BrowserSession.errorCodeOf(p.url)) <= 0 || errorCode > 3)
            {
                return;
            }
            
            String message = BrowserSession.errorMessage(errorCode);
            int h;
            if((h = (ByteUtil.stringWidth(p.font, message) / (p.viewWidth - 15) + 1) * ByteUtil.fontHeight(p.font) + 2) < 19)
            {
                h = 19;
            }
            
            addOpcode(p, 58, p.viewWidth, h, new Object[] { message, p.url, new Integer(errorCode) });
        }
	}
	
	/**
	 * Paints one custom op according to its type, taking the item from page.objects at the index
	 * stored in the op. Types 58 and 63 are drawn here, and unknown types draw nothing. The result
	 * is each drawer's return value, and false for the notice.
	 */
	public static final boolean drawOp(Painter g, byte[] op, int[] bounds, Page page)
    {
		int index = LayoutBox.getAttrValue(op, keyPattern, 0);
		Object item = page.objects.elementAt(index);
		boolean ok = false;
		switch(op[0])
        {
            case 52:
            case 61:
            	ok = drawShortcutOp(g, bounds, op, page);
            	break;
                
            case 53:
            	ok = ListHandler.drawEntry(g, bounds, page, item);
            	break;
                
            case 54:
            	ok = ListHandler.getInstance().drawItem(g, bounds, page, item);
            	break;
                
            case 55:
            case 56:
            	Downloader.drawItem(g, page, op, bounds, item);
            	break;
                
            case 57:
            	ok = FileBrowser.paintItem(g, page, bounds, item);
            	break;
                
            // The notice is a filled box with image 45 at the top left, an optional badge, and the
            // message wrapped to the right of the image.
            case 58:
            {
        		String text = (String)((Object[])item)[0];
        		g.save();
        		int left = bounds[0];
        		int top = bounds[1];
        		int width = bounds[2];
        		int height = bounds[3];
        		byte font = page.font;
        		g.setColor(Config.palette[405]);
				g.fillRect(left, top, width, height);
                Image icon = Config.getImage(45);
                int x = left + 2;
                int y = top;
                g.drawImage(icon, x, top + 2, 20);
				if(Config.showBadge())
                {
					LayoutBox.drawBadge(g, x, top + 2, 18, 123);
				}
				int textX = x + (icon.getWidth() + 1);
				y += 2;
        		g.setFont(font);
        		g.setColor(Config.palette[404]);
        		g.drawWrapped(text.toCharArray(), textX, y, width, height);
        		g.restore();
        		ok = false;
            	break;
            }
                
            case 59:
            	ok = Skills.drawItem(g, page, bounds, item);
            	break;
                
            case 60:
            	ok = BrowserScreen.getInstance().getGame().drawItem(g, page, op, bounds, item);
            	break;
                
            case 62:
            	ok = drawToggleOp(g, bounds, page, item);
            	break;
                
            // A choice row. Pages with flag 5 draw a checked or unchecked image according to
            // state[0] and indent the text by 18 pixels.
            case 63:
            {
        		g.save();
        		int left = bounds[0];
        		int top = bounds[1] + 2;
        		int width = bounds[2];
        		int height = bounds[3];
        		Object[] entry;
        		int[] state = (int[])(entry = (Object[])item)[2];
        		String s = (String)entry[0];
        		boolean multi;
        		int indent = (multi = page.hasFlag(5)) ? 18 : 0;
        		int startY = top + (height - (multi ? 18 : 0) >> 1);
        		if(multi)
        		{
					g.drawImage(Config.getImage(state[0] == 1 ? 18 : 17), left, startY, 20);
        		}
                g.setColor(Config.palette[222]);
        		g.drawText(s, left + indent + 4, top, width - indent - 6, height, 1, 2, true);
        		g.restore();
        		ok = true;
            	break;
            }
                
            default:
                break;
        }
		
		return ok;
	}
    
	/**
	 * Draws a section header: a gradient bar with edge lines, a dot, the ellipsized title and a
	 * mark. The mark shows whether the target section is collapsed, meaning its record is type 25
	 * with attribute bit 0 clear. It reports true even after an exception.
	 */
	private static boolean drawToggleOp(Painter g, int[] bounds, Page page, Object item)
    {
		if(bounds == null || g == null)
        {
			return false;
		}
        
		g.save();
		try
        {
			int x = bounds[0];
			int y = bounds[1];
			int width = bounds[2];
			int height = bounds[3];
		    String title = (String)((Object[])item)[2];
		    LayoutBox dest = (LayoutBox)((Object[])item)[0];
		    int destIndex = (Integer)((Object[])item)[1];
		    
		    int collapsed = 0;
		    byte[] buffer;
		    if((buffer = Page.getRecord(dest, destIndex)) != null && buffer[0] == 25)
            {
		    	collapsed = (LayoutBox.getAttrValue(((LayoutBox)dest.items[destIndex]).record, Page.SECTION_ATTRS, 1) & 1) == 0 ? 1 : 0;
		    }
            
		    int topColor = Config.palette[251];
		    int bottomColor = Config.palette[252];
		    Image mark = Config.getImage(collapsed != 0 ? 34 : 36);
		    byte font = page.font;
		    // The title width leaves room for two spaces plus ".." and for the mark image.
		    int w = width - ByteUtil.stringWidth(font, "  ..");
            if(mark != null)
            {
	            w -= mark.getWidth();
            }
            
            g.drawGradient(Config.palette, x, y, width, height, true, 253, 7);
		    g.setColor(topColor);
			g.drawLine(x, y, x + width - 1, y);
			g.setColor(bottomColor);
			g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
			g.setColor(Config.palette[267]);
			if(title != null)
            {
    			g.fillOval(x + 4, y + (height - 2 >> 1), 2, 2);
				g.setFont(font);
				g.drawText(title, x + 10, y, w, height, 1, 2, "...", true, 0);
			}
            
            if(mark != null)
            {
	            g.drawImage(mark, x + width - 4, y + (height - mark.getHeight() >> 1), 24);
	        }
		} 
        catch(Exception ex)
        {
        	return true;
        } 
        finally
        {
        	g.restore();
        }
        
		return true;
	}
	
	/**
	 * Handles activation of a custom op and returns a repaint code for the caller. Type 62 toggles
	 * a section and type 63 a choice, other types go to their owners, and unknown types return 0.
	 */
	public final int handleOp(byte[] op, Page page)
    {
		int index = LayoutBox.getAttrValue(op, keyPattern, 0);
		Object item = page.objects.elementAt(index);
		int retCode = 0;
        
		switch(op[0])
        {
            case 52:
            case 61:
            	retCode = handleShortcutOp(op);
            	break;
                
            case 53:
            	retCode = ListHandler.getInstance().handleEntry(page, item);
            	break;
                
            case 54:
            	retCode = ListHandler.getInstance().handleItem(item);
            	break;
                
            case 58:
            	BrowserSession.handleNotice(item);
            	break;
                
            case 60:
            	retCode = BrowserScreen.getInstance().getGame().handleItem(page, op, item);
            	break;
                
            case 62:
            {
        		// The session is flushed before the section changes.
        		BrowserScreen.getInstance().session.flush();
        		LayoutBox dest = (LayoutBox)((Object[])item)[0];
	            int destIndex = (Integer)((Object[])item)[1];
	            byte[] buffer;
	            int result;
			    if((buffer = Page.getRecord(dest, destIndex)) != null && buffer[0] == 25)
	            {
			    	LayoutBox box;
			    	if((box = (LayoutBox)dest.items[destIndex]).isOpen())
                    {
			    		box.close();
			    	}
			    	
			    	// flip the expanded state of the section
			    	int status = LayoutBox.getAttrValue(buffer, Page.SECTION_ATTRS, 1);
	                LayoutBox.setAttrValue(buffer, Page.SECTION_ATTRS, 1, 1 - status);
			    	dest.invalidate(destIndex);
					page.invalidateLayout(false);
	    	        page.invalidateCache(false);
		            // When the old status was 1, focus is placed again on the current item;
		            // otherwise the page gets scrollBy(0, 0). The version bump and code 2 make the
		            // next frame repaint.
		            if(status == 1)
		            {
		            	page.form.focusItem(page.selectedNode, page.focusIndex, 1);
		            }
		            else
		            {
		            	page.scrollBy(0, 0);
		            }
			    	page.version ++;
			    	result = 2;
	            }
                else
                {
                	result = 0;
                }
	            
	            retCode = result;
	            break;
            }
                
            case 63:
            {
            	int result;
            	// Multi-select pages flip the row's state between 0 and 1 and return 32.
            	// Single-select pages submit the choice at once and return 62.
            	if(page.hasFlag(5))
            	{
	            	int[] state;
	            	(state = (int[])((Object[])item)[2])[0] = state[0] == 1 ? 0 : 1;
	            	page.version ++;
	            	result = 32;
				}
	        	else
	        	{
		            submitChoice(page);
		            result = 62;
	        	}
                
	        	retCode = result;
		        break;
            }
			    
            default:
                break;
		}
		
		return retCode;
	}
	
	/**
	 * Builds a new kind-9 window with a titled list page of type-63 rows, one per form item, each
	 * one bar-font line plus 8 pixels high. The first row whose state is 1 gets focus; when there
	 * is none, the focus call gets null and -1. The window is pushed to the screen and the page is
	 * marked ready. Any exception drops the list silently.
	 */
	public static final void showPopupList(Vector formItems, int method)
    {
		try
        {
			BrowserScreen screen = BrowserScreen.getInstance();
		    PageWindow win = new PageWindow(screen, (byte)9);
			Page page;
			(page = Page.create()).setTitle(Strings.get(52));
	        page.flags |= 8;
	        LayoutBox dest = null;
	        int destIndex = -1;
	        page.beginLayout();
	        page.resetLayout();
	        page.setOption(method);
	        for(int i = 0; i < formItems.size(); i ++)
            {
	        	Object[] item = (Object[])formItems.elementAt(i);
	        	int height = ByteUtil.fontHeight(BrowserScreen.barFont) + 8;
	            addOpcode(page, 63, page.contentWidth - 6, height, item);
	            if(dest == null && destIndex == -1 && ((int[])item[2])[0] == 1)
	        	{
	        		dest = page.lastBox;
	                destIndex = page.lastBox.count - 1;
	        	}
	        }
	        
	        page.finish();
	        page.layout();
	        page.form.focusItem(dest, destIndex, 2);
	        win.pushPage(page);
	        screen.handleWindow(win);
	        page.markReady();
		} 
        catch(Exception ex){}
	}
	
	/**
	 * Acts on the choice made in a list page. With flag 20, a selection that differs from
	 * KeyMapping's mode asks for confirmation and returns without disposing anything. Otherwise
	 * the current tab is disposed first, so target below is whichever window is current
	 * afterwards. Flag 6 compares the row with two upload strings, flag 16 opens a ListHandler
	 * entry, and any other page applies the selection to the target page.
	 */
	public final void submitChoice(Page page)
    {
		BrowserScreen screen = BrowserScreen.getInstance();
		Vector list = page.objects;
		if(page.hasFlag(20))
        {
			int selected = page.focusIndex;
			if(KeyMapping.getMode() != selected)
            {
				String[] text;
				if(selected == 0)
                {
				   text = new String[] { Strings.get(559) };
				}
                else
                {
                   text = new String[] { Strings.get(558) };
                }
                
			    showOptions(BrowserScreen.buildPage(text, Strings.get(77)), null, null, Strings.get(161), (byte)-96, page, Strings.get(162), (byte)-95, null);
				page.clearFlag(20);
				return;
			}
		}
        
		screen.getCurrentTab().dispose();
		if(list == null || list.isEmpty())
        {
        	return;
        }
        
		if(page.hasFlag(6))
		{
			Object[] item;
			if((item = (Object[])list.elementAt(page.focusIndex))[0].equals(Strings.get(159)))
			{
			    BrowserScreen.getInstance().pickUploadFile();
			    return;
			}
            
			if(item[0].equals(Strings.get(160)))
            {
				CameraCanvas.open();
			}
			return;
		}
        
		if(page.hasFlag(16))
		{
		    int selected = page.focusIndex;
			ListHandler.getInstance().openItem(selected);
			return;
		}

		Page target = screen.getCurrentTab().getActivePage();
		boolean multi;
		// Selected indices are passed as chars: a multi-select page with rows 1 and 3 checked
		// yields {1, 3}. A single-select page yields the focused index and, if that entry has a
		// link, a URL resolved against the target's base URL, which is opened instead of
		// dispatching the form.
		char[] chosen = new char[(multi = page.hasFlag(5)) ? list.size() : 1];
		String url = null;
		if(multi)
        {
			int num = 0;
			for(int i = 0; i < list.size(); i ++)
			{
				if(((int[])((Object[])list.elementAt(i))[2])[0] == 1)
                {
					chosen[num ++] = (char)i;
				}
			}
			
			if(multi)
            {
				char[] tmp = new char[num];
				System.arraycopy(chosen, 0, tmp, 0, num);
				chosen = tmp;
			}
		}
        else
        {
			int selected = page.focusIndex;
			Object[] entry = (Object[])list.elementAt(selected);
			chosen[0] = (char)selected;
			String link;
			if(HtmlLexer.isNotEmpty(link = (String)entry[1]))
            {
				url = UrlUtil.resolve(target.baseUrl, link);
			}	
		}
		
		// The selection is applied to the target before it either navigates or dispatches its form
		// record.
		target.select(chosen);
		if(HtmlLexer.isNotEmpty(url))
        {
			screen.navigateTo(url, 1);
			return;
		}
        
        target.form.dispatchRecord(target.getContent());
	}
	
    /**
     * Throws any Throwable without declaring it, because the cast to T is unchecked. The
     * RuntimeException return type lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
