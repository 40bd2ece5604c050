/*
 * Turns pointer events (type 0 press, 1 move, 2 release) into browser actions. handleInput routes
 * each event to an open overlay, the tab strip, menus, the input bar or the active page, where it
 * drives fling scrolling, horizontal swipes, zoom, text selection and focus hit-testing through
 * selectTarget. Long presses are timed by idleLoop, which sleeps on PageWindow.lock until
 * checkTapAction notifies it for a qualifying press; a move beyond 8 pixels or a release sets
 * pending to cancel it. SelectionManager is paused on entry to handleInput, and finishInput
 * resumes it and flushes the screen.
 */
package unnamed;

public final class InputHandler
{
	private BrowserScreen screen = BrowserScreen.getInstance();

	private static InputHandler instance = new InputHandler();
	/**
	 * Set by the input side when the pointer moves more than 8 pixels or is released, and polled
	 * by idleLoop to abandon the current hold; volatile so the polling loop sees the change.
	 */
	private static volatile boolean pending = false;
	private static WorkerThread holdThread = null;
	/**
	 * Long.MAX_VALUE means no hold is running: idleLoop's elapsed time then comes out negative, so
	 * neither its 200 ms nor its 900 ms threshold can trigger.
	 */
	private static volatile long holdStart = Long.MAX_VALUE;
	/**
	 * Counts indicator frames drawn during the current hold; drawLoadingIndicator advances it,
	 * resetHold zeroes it, and idleLoop fires only once it reaches 12, one full turn of the
	 * indicator.
	 */
	private static int frame = 0;
	/**
	 * Used to drop move events arriving less than 40 ms after the last accepted one.
	 */
	private static long lastMoveTime = 0;

	public static InputHandler getInstance()
	{
		return instance;
	}

	/**
	 * Handles a press in a nested page's navigation strip: the 10-pixel edges step the selection,
	 * and the rest is five slots mapped through screen.tabOrder starting at the page's current
	 * tab.
	 */
	private final void handleSlotClick(int x, Page page)
	{
		PageWindow window = screen.getCurrentTab();

		if (window.isActiveOverlay())
			return;

		if (page.tabs != null && !window.isActiveOverlay())
		{
			if (x < 10)
			{
				window.selectNext(page, -1);
				window.requestRepaint();
				return;
			}

			if (x > BrowserScreen.screenWidth - 10)
			{
				window.selectNext(page, 1);
				window.requestRepaint();
				return;
			}

			// Slots start at x = 12, and the middle slot (index 2) absorbs the remainder; e.g.
			// width 240 gives 216 / 5 = 43 with remainder 1, so slots are [12,55), [55,98),
			// [98,142), [142,185), [185,228).
			int available = BrowserScreen.screenWidth - 24;
			int baseWidth = available / 5;
			int remainder = available % 5;
			int lastSpan = baseWidth + remainder;

			int cursor = 12;

			for (int slotIndex = 0; slotIndex < 5; slotIndex++)
			{
				int span = slotIndex == 2 ? lastSpan : baseWidth;

				if (x < cursor || x >= cursor + span)
				{
					cursor += span;
					continue;
				}

				// Finds the row holding the current tab, then offsets it by the slot index; an
				// offset past the array or past the tab count selects nothing.
				for (int row = 0; row < screen.tabOrder.length; row++)
				{
					if (screen.tabOrder[row] != page.tabIndex)
						continue;

					if (row + slotIndex < screen.tabOrder.length
							&& screen.tabOrder[row + slotIndex] < page.tabs.size())
					{
						window.showSelection(page, screen.tabOrder[row + slotIndex]);
						page.tabFocus = 1;
						window.requestRepaint();
						break;
					}

					break;
				}

				break;
			}
		}
	}

	/**
	 * Hit-tests a 1x1 rectangle at content point (x, y) for a focusable node and returns whether
	 * one was found; box and offset are one-element arrays that findFrom fills with the hit node
	 * and its index.
	 */
	private boolean selectTarget(int x, int y, int type, Page page)
	{
		LayoutBox[] box = new LayoutBox[1];
		int[] offset = new int[1];
		box[0] = page.root;
		offset[0] = -1;

		byte[] hit = page.form.findFrom(box[0], Page.FOCUS_MASK,
		new int[] { x, y, 1, 1 }, box, offset, 1);

		if (hit == null)
			return false;

		// Only a real change of node or index bumps the page version and repaints, so repeated
		// taps on the same target cost nothing.
		if (page.selectedNode != box[0] || page.focusIndex != offset[0])
		{
			page.selectedNode = box[0];
			page.focusIndex = offset[0];
			page.version++;
			screen.invalidate(32);
		}

		// On release the tap is delivered to the overlay host when one exists and its overlay
		// state isn't 1, else to the page's controller, else the page's focus flags are repainted.
		if (type == 2)
		{
			PageWindow tab = screen.getCurrentTab();
			if (tab.overlayHost != null && tab.overlayState != 1)
				tab.overlayHost.handleData(8, new int[] { 0 });
			else if (page != null && page.hasScreen())
				page.controller.handleData(8, new int[] { 0 });
			else
				screen.invalidate(page.getFocusFlags());
		}

		return true;
	}

	/**
	 * Waits for a touch to start, then reports a long press once the pointer
	 * has stayed down long enough without being released or moved away.
	 */
	public final void idleLoop()
	{
		while (true)
		{
			synchronized (PageWindow.lock)
			{
				try
				{
					// Blocks until checkTapAction notifies the lock for a press that may become a
					// long press.
					PageWindow.lock.wait();
				}
				catch (InterruptedException e)
				{
				}
			}

			holdStart = System.currentTimeMillis();

			while (true)
			{
				long elapsed = System.currentTimeMillis() - holdStart;
				// After 200 ms of holding, gesture state 2 is set and event 64 posted on every
				// pass until the hold ends.
				if (elapsed > 200)
				{
					BrowserScreen.gestureState = 2;
					BrowserScreen.getInstance().postEvent(64);
				}
				ByteUtil.sleep(60);
				// Checked after each 60 ms sleep, so a move or release ends the hold within about
				// one sleep period.
				if (pending)
				{
					resetHold();
					break;
				}
				// Both conditions are required: at least 900 ms held and 12 indicator frames
				// drawn; the activation goes to the press's start point and longPressFired lets
				// the following move and release events be consumed.
				if (frame >= 12 && elapsed >= 900)
				{
					BrowserScreen.getInstance().getCurrentTab()
							.activateAt(startX, startY);
					resetHold();
					BrowserScreen.longPressFired = true;
					break;
				}
			}
		}
	}

	/**
	 * Returns to the no-hold state: clears the gesture state and frame count, disarms holdStart
	 * and posts event 62.
	 */
	private static void resetHold()
	{
		BrowserScreen.gestureState = 0;
		frame = 0;
		holdStart = Long.MAX_VALUE;
		BrowserScreen.getInstance().postEvent(62);
	}

	/**
	 * Press position and last processed move position, used for tap-distance checks and per-move
	 * deltas.
	 */
	private int startX = 0;
	private int startY = 0;
	private int lastX = 0;
	private int lastY = 0;

	/**
	 * Handles one pointer event; the first matching route wins (overlay, tab strip, menus, input
	 * bar, long-press tracking, then the page).
	 */
	public final void handleInput(int type, int x, int y)
	{

		// Once used memory reaches 0x200000 bytes (2 MiB) and the low-memory case isn't handled
		// yet, device flag 29 is set and a repaint with flag 2 is requested.
		if (!Device.isLowMemoryHandled() && Device.getUsedMemory() >= 0x200000L)
		{
			Device.getInstance().setFlag(29);
			screen.invalidate(2);
		}

		SelectionManager.getInstance().pause();

		switch (type)
		{
		case 0:
			screen.hidePanel();

			// The hold thread is created on the first press only and given this handler.
			if (holdThread == null)
			{
				holdThread = new WorkerThread(13, this);
				holdThread.start();
			}
			BrowserScreen.dragging = 0;
			BrowserScreen.gestureState = 0;
			startX = x;
			lastX = x;
			startY = y;
			lastY = y;
			break;
		case 2:
			if (SelectionManager.getInstance().isActive())
				SelectionManager.getInstance().cancelScroll();
			break;
		}

		// A move within 40 ms of the last accepted one returns here, before finishInput, so
		// lastX/lastY keep the older point and the next delta covers both moves.
		if (type == 1)
		{
			long now = System.currentTimeMillis();
			long diff = now - lastMoveTime;
			if (diff < 40)
				return;
			lastMoveTime = now;
		}

		// The release ending a fired long press is swallowed so it doesn't also act as a tap.
		if (type == 2 && BrowserScreen.longPressFired)
		{
			BrowserScreen.longPressFired = false;
			finishInput(type, x, y);
			return;
		}

		PageWindow window = screen.getCurrentTab();
		boolean overlayOpen = window.overlayState == 1;

		if (overlayOpen)
		{
			if (HitTest.contains(x, y,
					0, BrowserScreen.fontSize,
					BrowserScreen.overlayWidth, BrowserScreen.maxCache))
			{
				switch (type)
				{
				case 0:
					BrowserScreen.dragging = 1;
					break;
				case 1:
					if (BrowserScreen.dragging == 1)
					{
						int dy = y - lastY;
						boolean up = dy < 0;
						dy = Math.abs(dy);
						// Scrolls by lastY - y, so the overlay content follows the finger.
						window.overlayPage.scrollBy(0, dy * (up ? 1 : -1));
						screen.invalidate(2);
					}
					break;
				case 2:
					int mtype = 2;
					int mx = x;
					// Converts to overlay-page coordinates; selectTarget adds the page scroll to
					// reach content coordinates.
					int my = y - window.overlayPage.top;
					if (mx >= 0 && mx < BrowserScreen.overlayWidth && my >= 0
							&& my <= BrowserScreen.maxCache
									- BrowserScreen.headerHeight)
						selectTarget(mx + window.overlayPage.scrollX,
								my + window.overlayPage.scrollY,
								mtype, window.overlayPage);
					break;
				}
			}

			// Events inside the content band also reach the tab's own touch handling while the
			// overlay is open.
			if (y > BrowserScreen.areaBounds[0]
					&& y < BrowserScreen.areaBounds[1])
				window.handleTouch(x, y, type);

			finishInput(type, x, y);
			return;
		}

		// A release outside the band between lowerBounds[0] and lowerBounds[1], or on a tab with a
		// parent, closes the panel; a release inside that band on a top-level tab is handled as a
		// tab-strip tap.
		if (type == 2)
		{
			if (y >= BrowserScreen.lowerBounds[1]
					|| y <= BrowserScreen.lowerBounds[0]
					|| screen.getCurrentTab().hasParent())
				screen.closePanel();

			if (y < BrowserScreen.lowerBounds[1]
					&& y > BrowserScreen.lowerBounds[0]
					&& !screen.getCurrentTab().hasParent()
					&& !SelectionManager.getInstance().isActive())
			{
				if (BrowserScreen.layoutMode == 4
						&& screen.panelState == 0)
				{
					screen.setPanelState((byte) 8, true);
				}
				else
				{

					if (screen.tabs.size() > 1)
					{
						screen.getCurrentTab();
						int count = screen.tabs.size();
						int ow;
						int tw;
						if (count == 2)
						{
							ow = (BrowserScreen.screenWidth - 2) / 2;
							tw = ow;
						}
						else
						{
							// With three or more tabs each inactive tab gets 10*(w-2)/(10n+3) and
							// the active one the rest; e.g. w = 240, n = 3 gives 2380/33 = 72 and
							// an active width of 238 - 144 = 94.
							ow = 10 * (BrowserScreen.screenWidth - 2)
									/ (count * 10 + 3);
							tw = ow;
						}
						int lw = BrowserScreen.screenWidth - 2 - ow * (count - 1);
						int clicked = -1;
						int pos = 0;
						for (int i = 0; i < count; i++)
						{
							// Walks right edges in order; the first tab whose edge is at or beyond
							// x is the one tapped.
							pos += screen.activeIndex == i ? lw : tw;
							if (x <= pos)
							{
								clicked = i;
								break;
							}
						}
						if (clicked >= 0 && clicked < count)
						{
							// The image cache is cleared only when the tab really changes.
							if (screen.activeIndex != clicked)
								ImageLoader.clearCache();
							screen.activeIndex = clicked;
							screen.onTabChanged();
							screen.getCurrentTab();
						}
					}
				}
				finishInput(type, x, y);
				return;
			}
		}

		window = screen.getCurrentTab();
		// The menu, input bar and page route below runs when y is outside areaBounds or a drag is
		// in progress; other events go straight to the tab's handleTouch.
		if ((y <= BrowserScreen.areaBounds[0]
				|| y >= BrowserScreen.areaBounds[1])
				|| BrowserScreen.dragging != 0)
		{
			if (window.selectedItem != null)
			{
				window.selectedItem = null;
				screen.invalidate(8);
			}

			boolean menuHandled = false;

			window = screen.getCurrentTab();
			// A popup menu in state 1 takes precedence over the tab's own menu.
			Buffer menu = window.popupMenu;
			if (menu != null && menu.state == 1)
			{
				menu.handlePointer(x, y, type);
				menuHandled = true;
			}
			else
			{

				menu = window.getMenu();
				if (menu != null && menu.state == 1)
				{
					menu.handlePointer(x, y, type);
					menuHandled = true;
				}
			}

			if (!menuHandled)
			{
				if (PageWindow.isMenuOpen())
				{
					window.handlePointer(x, y, type);
				}
				else
				{

					boolean handled = screen.getInputBar().handleTouch(x, y, type);

					if (!handled)
					{

						if (!TextEditor.getInstance().isActive())
						{

							Page active = window.getActivePage();

							// checkTapAction returning true means the event was consumed by
							// long-press tracking and gets no scroll or tap handling.
							if (!checkTapAction(active, type, x, y))
							{

								switch (type)
								{
								case 0:
									ByteUtil.resetFling();
									ByteUtil.velocityX = 0;
									ByteUtil.velocityY = 0;
									break;
								case 1:
									ByteUtil.addPoint(x, y, System.currentTimeMillis());
									break;
								case 2:
									// A release away from the press point counts as a fling;
									// nonzero velocity switches PageWindow to scroll mode 1 timed
									// from now.
									if (!ByteUtil.isNearPoint(x, y,
											startX, startY))
									{
										handled = true;
										ByteUtil.addPoint(x, y,
												System.currentTimeMillis());
										ByteUtil.computeFling();
										if (ByteUtil.velocityY != 0
												|| ByteUtil.velocityX != 0)
										{
											PageWindow.scrollMode = 1;
											BrowserScreen.startTime = System
													.currentTimeMillis();
										}
										screen.invalidate(2);
									}
									break;
								}
								if (!handled
										&& y > BrowserScreen.contentTop
										&& y < BrowserScreen.contentTop
												+ BrowserScreen.pageHeight)
								{
									if (!(y < BrowserScreen.contentTop)
											&& !(y > BrowserScreen.contentTop
													+ BrowserScreen.pageHeight)
											&& !(x > BrowserScreen.screenWidth))
									{
										PageWindow tab = screen.getCurrentTab();

										Page page = tab.getActivePage();

										Page parent = tab.getCurrentPage();

										// Flag bit 1 on the current page marks a nested layout
										// whose navigation strip occupies the first navIndent
										// pixels of the content area.
										boolean nested = parent != null && Flags.isSet(parent.flags, 1);

										if (parent != null && page != null)
										{
											if (nested && y < BrowserScreen.contentTop
													+ BrowserScreen.navIndent)
											{
												if (!SelectionManager.getInstance().isActive()
														&& type == 0)
												{
													handleSlotClick(x, parent);
												}
											}
											else
											{

												boolean swiped = false;

												// Gesture state must be 0, so a swipe fires at most
												// once per press: it sets state 1, and a hold sets
												// state 2.
												if (!SelectionManager.getInstance().isActive()
														&& BrowserScreen.gestureState == 0)
												{
													switch (type)
													{
													case 1:
														swiped = true;
														int dx = x - startX;
														int dy = Math.abs(y - startY);
														// key code sent for a horizontal swipe in this direction
														byte dir = (byte) (dx > 0 ? 55 : 57);
														// A swipe needs horizontal travel over a quarter of
														// the screen and at most 40 pixels vertical drift;
														// e.g. width 240 needs |dx| > 60. Pages blocking
														// both directions or with flag 3 ignore swipes.
														if (Math.abs(dx) <= BrowserScreen.screenWidth >> 2
																|| dy > 40)
															swiped = false;
														else if (page.blocksSwipeLeft() && page.blocksSwipeRight())
															swiped = false;
														else if (page.hasFlag(3))
															swiped = false;
														else
														{
															screen.getCurrentTab().pressKey(screen.mapCommandCode(dir));
															BrowserScreen.gestureState = 1;
														}
														break;
													}
												}

												if (swiped)
												{
													finishInput(type, x, y);
													return;
												}
												else
												{

													boolean scrolled = false;

													if (page.isZoomMode())
													{
														switch (type)
														{
														case 0:
															BrowserScreen.dragging = 1;
															break;
														case 1:
															PageWindow.scrollZoom(page,
																	page.zoomScale(lastY - y));
															break;
														case 2:
															BrowserScreen.dragging = 0;
															int mx = x;
															int my = y - page.top;
															// Release in zoom mode centres the view on the
															// tapped content point, then leaves zoom mode.
															mx = page.toContentX(mx) - (page.viewWidth >>> 1);
															my = page.toContentY(my) - (page.viewHeight >>> 1);
															page.scrollTo(mx, my);
															page.toggleZoom();
															tab.refreshCommands();
															screen.invalidate(62);
															break;
														}
													}
													else
													{
														// Screen to content coordinates: add the page
														// scroll, subtract the page top and, when nested,
														// the parent's top.
														int wx = page.scrollX + x;
														int wy = page.scrollY + y;
														wy = wy - page.top;
														if (nested)
															wy -= parent.top;
														switch (type)
														{
														case 0:
															parent.tabFocus = 0;
															BrowserScreen.dragging = 1;
															if (SelectionManager.getInstance().isActive())
																SelectionManager.getInstance().pointerPressed(wx, wy);
															else
																selectTarget(wx, wy,
																		type, page);
															break;
														case 1:
															if (BrowserScreen.dragging == 1)
															{
																int dy = lastY - y;
																int dx = lastX - x;
																if (SelectionManager.getInstance().isActive())
																{
																	SelectionManager.screenX = x;
																	SelectionManager.screenY = y;
																	// SelectionManager gets the drag first, with the
																	// press point in content coordinates; the page
																	// scrolls only if it returns false.
																	if (!SelectionManager.getInstance().pointerDragged(wx,
																			wy,
																			page.scrollY + startY - page.top - (nested
																					? parent.top
																					: 0)))
																		scrolled = page.scrollBy(dx, dy);
																}
																else
																	scrolled = page.scrollBy(dx, dy);
															}
															break;
														case 2:
															BrowserScreen.dragging = 0;
															if (SelectionManager.getInstance().isActive())
																SelectionManager.getInstance().clearFlags();
															else if (selectTarget(wx, wy, type,
																	page))
															{
																// The content point of a release that hit a
																// focusable node is stored on the page.
																page.pointerX = (short) wx;
																page.pointerY = wy;
															}
															break;
														}
													}
													if (scrolled)
														screen.invalidate(2);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		else
		{
			window.handleTouch(x, y, type);
		}

		finishInput(type, x, y);
	}

	/**
	 * Common exit: resumes SelectionManager, records the last point after a move and flushes the
	 * screen.
	 */
	private void finishInput(int type, int x, int y)
	{
		SelectionManager.getInstance().resume();
		switch (type)
		{
		case 1:
			lastX = x;
			lastY = y;
			break;
		case 2:
			// Unless the device is paused, a release ends any selection, sets device flag 18,
			// hides and reinitialises the menu and reapplies Config.
			if (!Device.isPaused())
			{
				if (SelectionManager.getInstance().isActive())
				{
					SelectionManager.getInstance().release();
				}
				Device.getInstance().setFlag(18);
				Config.menuShown = false;
				PageWindow.initMenu();
				Config.apply();
			}
			break;
		}
		screen.flush();
	}

	/**
	 * Runs long-press tracking for the page and returns true when the event is consumed by it;
	 * null pages and zoom mode are never tracked.
	 */
	private boolean checkTapAction(Page page, int type, int x, int y)
	{
		if (page == null || page.isZoomMode())
			return false;

		switch (type)
		{
		case 0:
			// Cleared before any notify so a pending value left from the previous gesture can't
			// cancel the new hold at once.
			pending = false;

			if (holdThread != null)
			{
				// a long press is only tracked on the page body while no menu or overlay is open
				boolean startHold = false;
				if (!screen.isBusy())
				{
					PageWindow tab = screen.getCurrentTab();
					if (tab != null)
					{
						Buffer menu = tab.getMenu();
						boolean menuOpen = menu != null && menu.state == 1
								|| tab.overlayState == 1
								|| tab.popupMenu != null && tab.popupMenu.state == 1;

						if (!menuOpen)
						{
							Page active = screen.getCurrentTab().getActivePage();
							if (!active.isZoomMode() && !active.isLoading()
									&& startY > BrowserScreen.contentTop
									&& startY < BrowserScreen.contentTop + BrowserScreen.pageHeight
									&& startX > 0 && startX < 0 + BrowserScreen.cellWidth)
							{
								startHold = !SelectionManager.getInstance().isActive()
										&& !(tab.overlayHost != null && !tab.overlayHost.isReady())
										&& !(active.controller != null && !active.controller.isReady());
							}
						}
					}
				}
				if (startHold)
				{
					synchronized (PageWindow.lock)
					{
						PageWindow.lock.notify();
					}
				}
			}

			// A press while a touch is held is consumed.
			if (BrowserScreen.isTouchHeld())
			{
				return true;
			}

			break;
		case 1:
			if (!pending)
			{
				// Moves within 8 pixels of the press point in both axes are consumed as jitter;
				// the first move beyond that cancels the hold and lets later moves scroll.
				if (x - startX > 8 || x - startX < -8
						|| y - startY > 8 || y - startY < -8)
				{
					pending = true;
					holdStart = Long.MAX_VALUE;
					BrowserScreen.gestureState = 0;
				}
				else
				{
					return true;
				}
			}

			if (BrowserScreen.longPressFired)
			{
				return true;
			}

			break;
		// A release always cancels any hold; it is consumed only if the long press already fired.
		case 2:
			BrowserScreen.gestureState = 0;
			pending = true;
			holdStart = Long.MAX_VALUE;
			if (BrowserScreen.longPressFired)
			{
				BrowserScreen.longPressFired = false;
				return true;
			}

			break;
		}

		return false;
	}

	/**
	 * Draws one step of a twelve-dot spinner around the press point: each call fills a 10x10
	 * circle at the next of twelve offsets in the matching color and advances frame.
	 */
	public final void drawLoadingIndicator(Painter g)
	{
		int[] xOffsets = { 0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14 };
		int[] yOffsets = { -28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24 };
		final int[] colors = { 0x5DB5F2, 0x57AFEB, 0x50A7E4, 0x49A1DD,
				0x4097D2, 0x378EC9, 0x2E84BF, 0x2479B4,
				0x1C70AB, 0x1367A2, 0x0D619B, 0x075A95 };
		g.save();
		// Wraps frame into 0..11 before indexing, since idleLoop lets it grow past the table
		// length.
		frame = frame % xOffsets.length;
		g.setColor(colors[frame]);
		g.graphics.fillArc(startX + xOffsets[frame] - 4,
				startY + yOffsets[frame] - 4, 10, 10, 0, 360);
		frame++;
		g.restore();
	}

}
