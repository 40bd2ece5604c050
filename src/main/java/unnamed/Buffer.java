/*
 * Builds and drives a tree of popup menu entries, kept as circular doubly linked sibling lists
 * under a hidden root node. Items are added with addItem. open then attaches the menu to a page
 * window, swaps its soft commands and works out which entries of the current level are enabled;
 * close undoes this. paint walks from the current node up to the root and draws each level as a
 * cascading box, storing every entry's bounds so that hitTest and handlePointer can map taps back
 * to nodes. handleKey and the pointer handler move current through the tree and dispatch the
 * chosen entry's event to the screen.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class Buffer
{
	/**
	 * Holds every node ever added, in any level, so that clear can unlink them all without walking
	 * the tree.
	 */
	private Vector items                   = null;
	private BrowserScreen screen           = null;
	/**
	 * Set by open and reset to null by close; close and updateEnabled read it, so both expect open
	 * to have run first.
	 */
	public PageWindow window               = null;
	/**
	 * The window's base commands, saved in open and given back to the window in close.
	 */
	public Action savedFirstAction         = null;
	public Action savedSecondAction        = null;
	/**
	 * Maps a key character to an entry index for menus of kind -125: '0' gives index 0 and '#'
	 * gives index 11. Other kinds use "123456789", where '1' gives index 0.
	 */
	private static String KEYS             = "0123456789*#";
	/**
	 * Chooses the layout (kind 1 centres the popup and shows shortcut boxes), which enable rules
	 * updateEnabled applies, and how sendEvent shapes the dispatched action.
	 */
	private byte kind                      = 0;
	/**
	 * 1 while the popup is open; paintLevel draws the entry box only in this state.
	 */
	public byte state                      = 0;
	/**
	 * Hidden sentinel whose children form the top level; it is never drawn, and moving back from
	 * its direct children closes the menu.
	 */
	private TreeNode root                  = null;
	/**
	 * The focused node. Its chain of ancestors decides which levels paint draws, and the deepest
	 * of them is the active one.
	 */
	private TreeNode current               = null;
	/**
	 * Set by updateEnabled when no entry in the current level is visible; handleKey then accepts
	 * only back and close, and moveEnabled does nothing.
	 */
	private boolean noneEnabled            = false;
	/**
	 * A value of -1 asks paintLevel to place the popup itself; close resets both coordinates to
	 * -1.
	 */
	public int originX                     = -1;
	public int originY                     = -1;
	/**
	 * Working cursor for paintLevel. It starts at the origin and ends at the selected row, so the
	 * next, deeper level opens beside it.
	 */
	private int popupX                     = -1;
	private int popupY                     = -1;
	/**
	 * Cleared after the first usage hint is shown, so a Buffer shows at most one hint in its
	 * lifetime.
	 */
	private boolean hintPending            = true;
	/**
	 * Recomputed on every paintLevel call as three average character widths of the current font.
	 */
	private static int minWidth            = 60;
	/**
	 * Shared node that stands for the menu bar tab drawn above the popup. paintLevel gives it
	 * flags 18 and the tab's bounds, so hitTest can report a hit on it.
	 */
	public static final TreeNode EMPTY_NODE = new TreeNode();

	public Buffer(BrowserScreen screen)
	{
		this(8, 0, screen);
	}

	/**
	 * The trailing byte parameter is never read; the root node gets the name "root" and no
	 * children.
	 */
	public Buffer(int capacity, int type, BrowserScreen screen, byte unused)
	{
		this.items = new Vector(capacity);
		this.root = new TreeNode();
		this.screen = screen;
		this.kind = (byte)type;
		this.root.name = "root";
	}

	public Buffer(int capacity, int type, BrowserScreen screen)
	{
		this(capacity, type, screen, (byte)0);
	}

	/**
	 * When option 9 parses to 0, event 126 is stored as -104 instead; Integer.parseInt throws if
	 * that option is not numeric.
	 */
	public final TreeNode addItem(String label, byte event, TreeNode parent)
	{
		if (Integer.parseInt(ScreenController.options[9]) == 0 && event == 126)
		{
			event = -104;
		}

		return this.addItem(label, 0, event, parent);
	}

	/**
	 * Appends a new node as the last child of parent, using root when parent is null, and records
	 * it in items. count and event are kept on the node as count and kind.
	 */
	public final TreeNode addItem(String label, int count, int event, TreeNode parent)
	{
		TreeNode node;
		(node = new TreeNode()).name = label;
		node.count = count;
		node.kind = (byte)event;

		if (parent == null)
		{
			parent = this.root;
		}

		node.parentNode = parent;

		// The walk stops at the sibling whose next link leads back to the first child, which is
		// the tail. For example, with children A and B, adding C gives B.next = C, C.next = A,
		// A.prev = C and C.prev = B. Each append therefore costs one step per existing sibling.
		if (parent.firstChild != null)
		{
			// append at the end of the circular sibling list
			TreeNode sibling = parent.firstChild;
			TreeNode last;
			do
			{
				last = sibling;
				if ((sibling = sibling.nextSibling) == last.parentNode.firstChild)
				{
					last.nextSibling = node;
					parent.firstChild.prevSibling = node;
					node.prevSibling = last;
					node.nextSibling = parent.firstChild;
					break;
				}
			} while (true);
		}
		else
		{
			// A single child points to itself in both directions, so every sibling loop in this
			// class can stop when it gets back to firstChild.
			parent.firstChild = node;
			node.nextSibling = node;
			node.prevSibling = node;
		}

		this.items.addElement(node);
		return node;
	}

	/**
	 * A separator is a hidden node of kind -126. paintLevel draws it as a one-pixel line in a
	 * three-pixel row, levelItems skips it, and hitTest reports a hit on it as 1001 because it is
	 * not visible.
	 */
	public final void addSeparator()
	{
		(this.addItem(null, (byte)-126, null)).visible = false;
	}

	/**
	 * Paints every open level from the top down, so that deeper submenus overlap their parents.
	 */
	public final void paint(Painter painter)
	{
		// Setting all bounds to -1 first means that hitTest only ever matches entries that were
		// actually drawn in this frame.
		this.resetBounds(this.root);
		this.popupX = this.originX;
		this.popupY = this.originY;

		Stack stack = new Stack();
		// Before the first paint, current defaults to the first top-level entry.
		if (this.current == null)
		{
			this.current = this.root.firstChild;
		}

		// Pushes current and each ancestor below root. Popping draws the outermost level first,
		// and only the last level popped, current's own level, is drawn as active.
		TreeNode node = this.current;
		do
		{
			stack.push(node);
		} while ((node = node.parentNode) != null && node != this.root);

		while (stack.size() != 0)
		{
			this.paintLevel((TreeNode)stack.pop(), painter, stack.size() == 0);
		}
	}

	/**
	 * Draws the sibling level that contains node, with node highlighted. It measures the labels,
	 * sizes and places the box, draws it and stores bounds on each entry, and finally moves popupX
	 * and popupY to the selected row for the next level.
	 */
	private final void paintLevel(TreeNode node, Painter painter, boolean active)
	{
		if (node == null)
		{
			return;
		}
		TreeNode first = node.parentNode.firstChild;
		Vector siblings = new Vector(8);
		int font = ByteUtil.fontFor(painter.getFontId());
		int lineHeight = ByteUtil.fontHeight(font) + 4;
		int selectedIndex = 99999;
		int maxWidth = 0;
		ByteUtil.stringWidth(font, "9.");
		int arrowSpace = ByteUtil.averageCharWidth(font) * 3;
		int touchBarSpace = PageWindow.isMenuOpen() ? BrowserScreen.areaBounds[0] - PageWindow.getMenuHeight() : 0;
		int totalHeight = 4;

		// Measures each sibling and adds up the height. A regular row costs lineHeight + 2, a
		// separator 3 and a -125 row 17, plus 4 for the frame. For example, with lineHeight 16,
		// three entries and one separator give 4 + 3 × 18 + 3 = 61.
		TreeNode sibling = first;
		while (true)
		{
			int w = ByteUtil.stringWidth(font, sibling.name);
			// Kind 1 menus reserve three average character widths for the shortcut box, and
			// entries with children reserve 7 more pixels for the submenu arrow.
			if (this.kind == 1 && KeyMapping.shortcutFor(sibling.kind) != null)
			{
				w += arrowSpace;
			}
			if (sibling.firstChild != null)
			{
				w += 7;
			}
			if (maxWidth < w)
			{
				maxWidth = w;
			}
			// node is always one of its parent's children, so selectedIndex ends up as its
			// position in the level.
			if (sibling == node)
			{
				selectedIndex = siblings.size();
			}
			if (sibling.kind == -126)
			{
				totalHeight += 3;
			}
			else if (sibling.kind == -125)
			{
				totalHeight += 17;
			}
			else
			{
				totalHeight += lineHeight + 2;
			}
			siblings.addElement(sibling);
			if ((sibling = sibling.nextSibling) == node.parentNode.firstChild)
			{
				break;
			}
		}

		// The width is clamped to at least three average characters and at most screenWidth - 8,
		// then padded by 4 and capped at cellWidth - 2; the box is 6 wider. For example, labels of
		// 50 and 80 pixels on a 240-wide screen with cellWidth 236 give maxWidth 84 and a width of
		// 90.
		minWidth = ByteUtil.averageCharWidth(font) * 3;
		if (maxWidth < minWidth)
		{
			maxWidth = minWidth;
		}
		if (maxWidth > BrowserScreen.screenWidth - 8)
		{
			maxWidth = BrowserScreen.screenWidth - 8;
		}
		maxWidth += 4;
		if (maxWidth > BrowserScreen.cellWidth - 2)
		{
			maxWidth = BrowserScreen.cellWidth - 2;
		}
		int width = maxWidth + 6;
		int nodeCount = siblings.size();
		// The height that can be used runs from the larger of the two top limits down to
		// areaBounds[0], minus the space the open menu bar takes.
		int availableHeight = BrowserScreen.areaBounds[0]
				- Math.max(BrowserScreen.pageMargins[1], BrowserScreen.lowerBounds[1])
				- touchBarSpace;

		// On overflow, the box shrinks to whole rows with one row kept back for the arrows. For
		// example, 100 pixels with lineHeight 16 give visibleRows 5, shownRows 4 and totalHeight 5
		// × 18 + 4 = 94. Flags 1 on the parent tells hitTest to look for the arrow bands.
		boolean needsScroll = totalHeight + touchBarSpace > availableHeight;
		int visibleRows = availableHeight / (lineHeight + 2);
		int shownRows = nodeCount;
		if (needsScroll)
		{
			totalHeight = ((shownRows = visibleRows - 1) + 1) * (lineHeight + 2) + 4;
			node.parentNode.flags = 1;
		}

		// An unset x is centred for kind 1 and put at 1 otherwise, and then pulled left so that
		// the right edge stays on screen.
		if (this.kind == 1 && this.popupX < 0)
		{
			this.popupX = (BrowserScreen.screenWidth - width) / 2;
		}
		else if (this.popupX < 0)
		{
			this.popupX = 1;
		}
		if (this.popupX + width > BrowserScreen.screenWidth - 1)
		{
			this.popupX = BrowserScreen.screenWidth - width - 1;
		}
		// While the menu bar is open and the popup is closed, only the bar is drawn, so the box
		// takes no height.
		if (PageWindow.isMenuOpen() && this.state != 1)
		{
			totalHeight = 0;
		}

		// With no y given, the box sits on the bottom edge above the menu bar space, and both
		// branches compute the same value. An open menu bar always forces that spot. A given y is
		// only pulled up when the box would pass areaBounds[0] - 4, and never above the top
		// limits.
		if (this.screen.getCurrentTab().isFullScreen() && BrowserScreen.layoutMode == 2
				&& this.popupY == -1)
		{
			this.popupY = BrowserScreen.areaBounds[0] - touchBarSpace - totalHeight;
		}
		else if (this.popupY == -1)
		{
			this.popupY = BrowserScreen.areaBounds[0] - totalHeight - touchBarSpace;
		}
		else if (PageWindow.isMenuOpen())
		{
			this.popupY = BrowserScreen.areaBounds[0] - totalHeight - touchBarSpace;
		}
		else if (this.popupY + totalHeight > BrowserScreen.areaBounds[0] - 4)
		{
			this.popupY = BrowserScreen.areaBounds[0] - 4 - totalHeight;
			this.popupY = Math.max(this.popupY,
					Math.max(BrowserScreen.pageMargins[1], BrowserScreen.lowerBounds[1]));
		}

		this.popupY += 2;
		if (this.popupX < 0)
		{
			this.popupX = 0;
		}
		if (this.popupY < 0)
		{
			this.popupY = 0;
		}

		int[] colors = Config.palette;
		int frameY = this.popupY;
		int frameX = this.popupX;
		int selectedY = this.popupY;
		// The frame colour also tints both shadow arrays, one at a stronger alpha than the other.
		int topColor = active ? colors[28] : colors[38];
		int[] shadowFill = {0x66000000 | topColor};
		int[] shadowEdge = {0x33000000 | topColor};

		if (this.state == 1)
		{
			painter.saveClip();
			// Kind 0 popups clip off their bottom two pixels.
			painter.graphics.setClip(this.popupX, selectedY, width,
					this.kind == 0 ? totalHeight - 2 : totalHeight);

			painter.graphics.setColor(active ? colors[26] : colors[30]);
			painter.graphics.fillRect(this.popupX + 1, this.popupY + 1, width - 2,
					totalHeight - 2);

			painter.graphics.setColor(active ? colors[27] : colors[37]);
			painter.graphics.drawRect(this.popupX + 1, this.popupY + 1, width - 3,
					totalHeight - 3);

			painter.graphics.setColor(active ? colors[28] : colors[38]);
			painter.drawFrame(this.popupX, this.popupY, width, totalHeight, 0, false);

			int firstIndex = 0;
			// popupY now moves down row by row; frameY keeps the top of the box for the
			// bottom-edge test and the down arrow.
			this.popupY += 2;

			if (needsScroll)
			{
				// Four lines of width 1, 3, 5 and 7 pixels, each one row lower, draw a small
				// triangle pointing up at the top centre.
				int arx = this.popupX + (width >> 1);
				int ary = this.popupY + (lineHeight >> 2) + 1;
				painter.graphics.setColor(active ? colors[33] : colors[34]);
				painter.graphics.drawLine(arx, ary, arx, ary);
				arx--;
				ary++;
				painter.graphics.drawLine(arx, ary, arx + 2, ary);
				arx--;
				ary++;
				painter.graphics.drawLine(arx, ary, arx + 4, ary);
				arx--;
				ary++;
				painter.graphics.drawLine(arx, ary, arx + 6, ary);

				this.popupY += (lineHeight >> 1) + 1;
				// Scrolls so that the selected entry is the last row shown. For example,
				// selectedIndex 6 with shownRows 4 gives firstIndex 3, so rows 3 to 6 are drawn.
				firstIndex = selectedIndex - (shownRows - 1) > 0 ? selectedIndex - (shownRows - 1) : 0;
			}

			for (int idx = firstIndex; idx < nodeCount; idx++)
			{
				TreeNode item = (TreeNode)siblings.elementAt(idx);
				// This extra pixel, together with the item.maxY + 1 below, makes each row take
				// exactly the height that was counted for it: lineHeight + 2 for a regular row, 3
				// for a separator and 17 for a -125 row.
				this.popupY++;
				// Rows that would fall within one line height of the box bottom are not drawn,
				// which leaves space for the down arrow.
				if (needsScroll && this.popupY > frameY + totalHeight - lineHeight)
				{
					break;
				}

				// minX and minY are coordinates, but maxX and maxY hold the width and height.
				// hitTest uses these four values as the entry's rectangle.
				item.minX = (short)(this.popupX + 3);
				item.minY = (short)this.popupY;
				item.maxX = (short)maxWidth;
				if (item.kind == -126)
				{
					item.maxY = (short)1;
				}
				else if (item.kind == -125)
				{
					item.maxY = (short)15;
				}
				else
				{
					item.maxY = (short)lineHeight;
				}

				if (item.kind == -126)
				{
					painter.setColor(active ? colors[31] : colors[39]);
					painter.drawLine(item.minX, item.minY,
							item.minX + item.maxX - 1, item.minY, false);
				}
				else
				{
					// Only a visible selected entry gets the gradient highlight. The text colour
					// has three cases: disabled, selected and normal.
					boolean isSelected = idx == selectedIndex;
					if (isSelected && item.visible)
					{
						selectedY = this.popupY;
						painter.save();
						int[] selFill = {colors[29], colors[53], colors[54],
								colors[55], colors[56]};
						painter.drawGradientFrame(item.minX, item.minY, item.maxX, item.maxY,
								selFill, 5);
						painter.restore();
					}

					if (!item.visible)
					{
						painter.setColor(active ? colors[31] : colors[39]);
					}
					else if (isSelected)
					{
						painter.setColor(active ? colors[32] : colors[52]);
					}
					else
					{
						painter.setColor(active ? colors[33] : colors[34]);
					}

					String label = item.name;
					int textW = maxWidth;

					if (this.kind == 1)
					{
						String shortcut;
						if ((shortcut = KeyMapping.shortcutFor(item.kind)) != null)
						{
							textW -= shortcut.length()
									* ByteUtil.charWidth(font, '\u56fd');
						}
						if (item.firstChild != null)
						{
							textW -= 6;
						}
					}

					painter.drawText(label, item.minX + 2, item.minY,
							textW, lineHeight, 1, 2, "...", false, 0);

					if (this.kind == 1)
					{
						String shortcut;
						if ((shortcut = KeyMapping.shortcutFor(item.kind)) != null)
						{
							// The shortcut box is right-aligned inside the entry and is one
							// average character wide per shortcut character. It is drawn as a
							// fill, a frame, a top highlight line and centred text, in one of
							// three colour sets.
							int charWidth = ByteUtil.averageCharWidth(font);
							int h = lineHeight - 5;
							int boxX = this.popupX + 3 + maxWidth
									- shortcut.length() * charWidth;
							int boxY = this.popupY + 3;

							int[] featureColors = new int[3];
							if (!item.visible)
							{
								featureColors[0] = colors[49];
								featureColors[1] = colors[50];
								featureColors[2] = colors[51];
							}
							else if (isSelected)
							{
								featureColors[0] = colors[46];
								featureColors[1] = colors[47];
								featureColors[2] = colors[48];
							}
							else
							{
								featureColors[0] = colors[43];
								featureColors[1] = colors[44];
								featureColors[2] = colors[45];
							}

							painter.setColor(featureColors[0]);
							painter.graphics.fillRect(boxX + 1, boxY + 1, charWidth
									* shortcut.length() - 2, h - 2);
							painter.drawFrame(boxX, boxY, charWidth
									* shortcut.length(), h, 0, false);
							painter.setColor(featureColors[1]);
							painter.graphics.drawLine(boxX + 1, boxY + 1,
									boxX + charWidth * shortcut.length() - 2, boxY + 1);
							painter.setColor(featureColors[2]);
							painter.drawText(shortcut, boxX, boxY + 1, charWidth
									* shortcut.length(), h, 2, 2, false);
						}
					}

					if (item.firstChild != null)
					{
						// A filled triangle at the entry's right edge points right to mark a
						// submenu.
						int ax = item.minX + item.maxX - 2;
						int ay = this.popupY + (lineHeight >> 1);
						painter.save();
						int arrowColor = isSelected
								? colors[32]
								: (active ? colors[33] : colors[34]);
						painter.setColor(arrowColor);
						painter.graphics.fillTriangle(ax, ay, ax - 4, ay - 4,
								ax - 4, ay + 4);
						painter.restore();
					}
				}

				this.popupY += item.maxY + 1;
			}

			if (needsScroll)
			{
				// The same four widening lines, this time stepping upward from the bottom edge,
				// draw a triangle pointing down.
				int arx = this.popupX + (maxWidth >> 1);
				int ary = frameY + totalHeight - (lineHeight >> 2);
				painter.setColor(active ? colors[33] : colors[34]);
				painter.graphics.drawLine(arx, ary, arx, ary);
				arx--;
				ary--;
				painter.graphics.drawLine(arx, ary, arx + 2, ary);
				arx--;
				ary--;
				painter.graphics.drawLine(arx, ary, arx + 4, ary);
				arx--;
				ary--;
				painter.graphics.drawLine(arx, ary, arx + 6, ary);
			}

			painter.restoreClip();
			// Shadows are drawn only where alpha is supported, no text selection is active and
			// shadows are enabled. They are drawn in two layers, 1 and 2 pixels outside the box.
			if (Device.supportsAlpha() && !SelectionManager.getInstance().isActive()
					&& Device.shadowsEnabled())
			{
				painter.drawShadow(shadowFill, frameX - 1, frameY - 1,
						width + 2, totalHeight + 2, 1);
				painter.drawShadow(shadowEdge, frameX - 2, frameY - 2,
						width + 4, totalHeight + 4, 4);
			}
		}

		// While the menu bar is open, a tab is drawn just above the box. Its left half is taller
		// than its right half, with a slanted step between them, and an arrow sits at a quarter of
		// the width.
		if (PageWindow.isMenuOpen())
		{
			int barY = frameY;
			if (this.state == 1)
			{
				barY += 4;
			}

			// Layout modes 1 and 4 use the larger tab: a 20-pixel bar, an 8-pixel step and an
			// 11-pixel arrow, instead of 10, 5 and 8.
			boolean isLarge = BrowserScreen.layoutMode == 1
					|| BrowserScreen.layoutMode == 4;

			int barH = isLarge ? 20 : 10;
			int arrowBase = isLarge ? 8 : 5;
			int arrowH = isLarge ? 11 : 8;
			int barTotalH = barH + arrowBase;
			int barTopY = barY - barH - arrowBase;

			// Turns the shared EMPTY_NODE into the tab's hit area, so a tap on the tab makes
			// hitTest return 1000 and set current to it.
			EMPTY_NODE.flags = 18;
			EMPTY_NODE.minX = (short)frameX;
			EMPTY_NODE.minY = (short)barTopY;
			EMPTY_NODE.maxX = (short)maxWidth;
			EMPTY_NODE.maxY = (short)barTotalH;

			int barW = width;
			int half = barW / 2;

			painter.setColor(colors[26]);
			// Each row of this loop reaches one pixel further right, filling the slanted step
			// between the tall left half and the lower right half.
			for (int idx = 0; idx < arrowBase; idx++)
			{
				painter.graphics.drawLine(frameX + 1,
						barTopY + 1 + idx,
						frameX + half - 2 + idx,
						barTopY + 1 + idx);
			}
			painter.graphics.fillRect(frameX + 1, barTopY + arrowBase,
					barW - 2, barH - 2);

			painter.graphics.setColor(colors[28]);
			painter.graphics.drawLine(frameX + 1, barTopY,
					frameX + half - 2, barTopY);
			painter.graphics.drawLine(frameX + half + 3,
					barTopY + arrowBase,
					frameX + barW - 2,
					barTopY + arrowBase);
			painter.graphics.drawLine(frameX, barTopY + 1,
					frameX, barTopY + barTotalH - 3);
			painter.graphics.drawLine(frameX + barW - 1,
					barTopY + arrowBase + 1,
					frameX + barW - 1,
					barTopY + barTotalH - 3);
			for (int idx = 0; idx < arrowBase; idx++)
			{
				painter.graphics.drawLine(frameX + half - 2 + idx,
						barTopY + idx,
						frameX + half - 2 + idx,
						barTopY + idx);
			}

			painter.graphics.setColor(colors[27]);
			painter.graphics.drawLine(frameX + 2, barTopY + 1,
					frameX + half - 3, barTopY + 1);
			painter.graphics.drawLine(frameX + half + 3,
					barTopY + arrowBase + 1,
					frameX + barW - 3,
					barTopY + arrowBase + 1);
			painter.graphics.drawLine(frameX + 1, barTopY + 1,
					frameX + 1, barTopY + barTotalH - 3);
			painter.graphics.drawLine(frameX + barW - 2,
					barTopY + arrowBase + 1,
					frameX + barW - 2,
					barTopY + barTotalH - 3);
			for (int idx = 0; idx < arrowBase; idx++)
			{
				painter.graphics.drawLine(frameX + half - 2 + idx,
						barTopY + 1 + idx,
						frameX + half - 2 + idx,
						barTopY + 1 + idx);
			}

			int arrowX = frameX + width / 4 - arrowH / 2;
			int arrowY = barTopY + (barTotalH - arrowH) / 2;
			painter.graphics.setColor(active ? colors[33] : colors[34]);
			// The arrow direction code changes with whether the popup is open.
			if (this.state == 1)
			{
				painter.drawArrow(arrowX, arrowY, arrowH, arrowH, 32);
			}
			else
			{
				painter.drawArrow(arrowX, arrowY, arrowH, arrowH, 16);
			}

			if (Device.supportsAlpha() && !SelectionManager.getInstance().isActive()
					&& Device.shadowsEnabled())
			{
				painter.saveClip();
				painter.graphics.setClip(frameX - 2, barTopY - 2,
						half + 1, barTotalH);
				painter.drawShadow(shadowFill, frameX - 1, barTopY - 1,
						half + 2, barTotalH + 2, 1);
				painter.drawShadow(shadowEdge, frameX - 2, barTopY - 2,
						half + 4, barTotalH + 4, 4);

				// The tab's two halves are shadowed one at a time, each under its own clip, and
				// three diagonal lines then shade the slanted step between them.
				int rightHalf = barW - (half + arrowBase);
				int rightX = frameX + half + arrowBase - 4;
				painter.graphics.setClip(rightX,
						barTopY + arrowBase - 2,
						rightHalf + 6 + 1,
						barH);
				painter.drawShadow(shadowFill, rightX - 1,
						barTopY + arrowBase - 1,
						rightHalf + 6,
						barH + 2, 1);
				painter.drawShadow(shadowEdge, rightX - 2,
						barTopY + arrowBase - 2,
						rightHalf + 8,
						barH + 4, 4);
				painter.restoreClip();

				int[] shadowGrad = {0x19000000 | topColor};
				painter.drawShadowLine(shadowFill, frameX + half - 1,
						barTopY, rightX,
						barTopY + arrowBase - 2);
				painter.drawShadowLine(shadowEdge, frameX + half - 1,
						barTopY - 1, rightX,
						barTopY + arrowBase - 3);
				painter.drawShadowLine(shadowGrad, frameX + half,
						barTopY - 1, rightX,
						barTopY + arrowBase - 4);
			}
		}

		BrowserScreen.getInstance().drawTiledBackground(painter, frameX, frameY,
				maxWidth + 1, totalHeight + 1, false);
		// The next level starts on the selected row, near the right edge of this box. For example,
		// popupX 1 and maxWidth 84 make the child level start at x 83.
		this.popupY = selectedY;
		this.popupX += maxWidth - 2;
		siblings.removeAllElements();
	}

	/**
	 * Event types 0 to 2 are all hit-tested, but only type 2 acts on a miss or on a hit code.
	 * Earlier types just move current through hitTest and ask for a repaint.
	 */
	public final void handlePointer(int x, int y, int eventType)
	{
		switch (eventType)
		{
		case 0:
		case 1:
		case 2:
			if (this.current != null)
			{
				Vector nodes = new Vector();
				// Builds the list of levels from current outward to the top; the innermost level
				// is tested first.
				TreeNode start = this.current.flags == 16
						? this.current.parentNode.firstChild : this.current;

				do
				{
					nodes.addElement(start);
				} while ((start = start.parentNode) != null && start != this.root);

				int result = -1;
				int[] flags = new int[2];
				while (nodes.size() != 0)
				{
					// Slot 0 is reset to 0 on every pass, so the head of the list is always tested
					// and then removed. Slot 1 becomes 1 after a miss and 2 when a later, outer
					// level is hit.
					result = this.hitTest((TreeNode)nodes.elementAt(
							flags[0] = 0), x, y);
					if (flags[1] == 0 && result == -1)
					{
						flags[1] = 1;
					}
					if (result >= 0)
					{
						if (flags[1] == 1)
						{
							flags[1] = 2;
						}
						break;
					}
					nodes.removeElementAt(flags[0]);
				}

				nodes.removeAllElements();
				int[] action = new int[2];
				action[0] = result;
				// action[1] is 1 when the hit came from an outer level, or after a miss that
				// closed the menu; the screen is then sent event 62 instead of 16.
				action[1] = flags[1] == 2 ? 1 : 0;

				// A release outside every level closes the menu. A release on the up arrow, the
				// down arrow or an entry reuses the key paths for codes 1, 6 and 8: step back,
				// step forward and activate.
				if (action[0] == -1 && eventType == 2)
				{
					this.close();
					action[1] = 1;
				}
				else if (action[0] == 998 && eventType == 2)
				{
					this.handleKey(1);
				}
				else if (action[0] == 999 && eventType == 2)
				{
					this.handleKey(6);
				}
				else if (action[0] == 1000 && eventType == 2)
				{
					this.handleKey(8);
				}

				this.screen.postEvent(action[1] == 0 ? 16 : 62);
			}

		default:
		}
	}

	// Returns 998/999 for the scroll arrows, 1000 for an enabled item (made current),
	// 1001 for a disabled item, 10001 when an open submenu is hit, -1 for a miss.
	private final int hitTest(TreeNode node, int px, int py)
	{
		// Nodes flagged 16, 32 or 18 are tested alone against their own rectangle. All other nodes
		// are tested by scanning their whole level.
		if (node == null)
		{
			return -1;
		}
		int ret = -1;
		if (node.flags == 16)
		{
			if (HitTest.contains(px, py, node.minX, node.minY,
					node.maxX, node.maxY))
			{
				ret = 1000;
				this.current = node;
				this.noneEnabled = false;
			}

			return ret;
		}
		if (node.flags == 32)
		{
			if (HitTest.contains(px, py, node.minX, node.minY,
					node.maxX, node.maxY))
			{
				ret = 1001;
			}

			return ret;
		}
		if (node.flags == 18)
		{
			if (HitTest.contains(px, py, node.minX, node.minY,
					node.maxX, node.maxY))
			{
				ret = 1000;
				this.current = node;
				this.noneEnabled = false;
			}

			return ret;
		}

		// Walks the level once and skips entries whose minX is still -1, meaning they were not
		// drawn. On a scrolled level, half a bar-font line above the first drawn row counts as the
		// up arrow, and the same band below the last drawn row counts as the down arrow.
		TreeNode first = node.parentNode.firstChild;
		TreeNode sibling = first;
		boolean scrollable = node.parentNode.flags == 1;
		boolean firstShown = true;
		int arrowZone = ByteUtil.fontHeight(BrowserScreen.barFont) >> 1;
		do
		{
			if (sibling.minX >= 0)
			{
				if (scrollable)
				{
					if (firstShown && py >= sibling.minY - arrowZone && py < sibling.minY)
					{
						// If node's own submenu is on screen, the arrow bands report 10001 instead
						// of a scroll code.
						if (node.firstChild != null
								&& node.firstChild.minX >= 0)
						{
							return 10001;
						}
						return 998;
					}

					if (sibling.nextSibling.minX < 0
							&& py >= sibling.minY + sibling.maxY
							&& py < sibling.minY + sibling.maxY + arrowZone)
					{
						if (node.firstChild != null
								&& node.firstChild.minX >= 0)
						{
							return 10001;
						}
						return 999;
					}

					// After the first drawn entry, the check for the top band is switched off.
					firstShown = false;
				}
				if (HitTest.contains(px, py, sibling.minX, sibling.minY,
						sibling.maxX, sibling.maxY))
				{
					// A hit on a visible entry makes it current; a hit on a hidden entry,
					// including a separator, only reports 1001.
					if (sibling.visible)
					{
						ret = 1000;
						this.current = sibling;
						this.noneEnabled = false;
					}
					else
					{
						ret = 1001;
					}

					return ret;
				}
			}
		} while ((sibling = sibling.nextSibling) != first);

		return ret;
	}

	/**
	 * Does nothing but close an open popup when there is no current node; otherwise it repaints
	 * and flushes after handling the key.
	 */
	public final void handleKey(int keyCode)
	{
		boolean needRepaint = true;

		if (this.current == null)
		{
			if (this.state == 1)
			{
				this.close();
			}
		}
		else
		{
			// With nothing enabled, only back (2 or '*') and close (-7) are accepted.
			if (this.noneEnabled)
			{
				if (2 == keyCode || 42 == keyCode)
				{
					this.moveTo(-1);
					this.noneEnabled = false;
				}

				if (-7 == keyCode)
				{
					this.close();
					this.noneEnabled = false;
				}
			}
			else if (KeyUtil.isNumberKey(keyCode))
			{
				// Outside -125 menus, '*' steps back to the parent level and '#' steps into the
				// current entry's submenu.
				if (-125 != this.kind
						&& (35 == keyCode || 42 == keyCode))
				{
					this.moveTo(42 == keyCode ? -1 : 1);
				}
				else
				{
					Vector entries = levelItems(this.current);
					// indexOf treats the key code as a character. For example, pressing '3' in a
					// normal menu selects the third entry that is not a separator. An index that
					// is out of range or points at a hidden entry returns at once, without a
					// repaint or flush.
					int keyIndex = -125 == this.kind
							? KEYS.indexOf(keyCode)
							: "123456789".indexOf(keyCode);

					if (-1 == keyIndex || keyIndex >= entries.size())
					{
						return;
					}
					TreeNode selectedChild;
					if (!(selectedChild = (TreeNode)entries
							.elementAt(keyIndex)).visible)
					{
						return;
					}
					this.current = selectedChild;
					this.screen.menuKey = keyCode;
					// A -125 menu closes and passes the entry's count to the tab as a key press.
					// Other menus send a leaf's event, or open the entry's submenu if it has
					// children.
					if (-125 == this.kind)
					{
						this.close();
						this.screen.getCurrentTab().pressKey(
								this.current.count);
					}
					else
					{
						byte itemKind = this.current.kind;
						if (this.current.firstChild == null)
						{
							this.close();
							if (PageWindow.isMenuOpen())
							{
								this.screen.getCurrentTab().closeMenu();
							}
							this.sendEvent(
									itemKind,
									(byte)this.current.count);
						}
						else
						{
							this.moveTo(1);
						}
					}

					entries.removeAllElements();
				}
			}
			else
			{
				switch (keyCode)
				{
				case -7:
					this.close();
					break;

				case 1:
					this.moveEnabled(-1);
					needRepaint = false;
					break;

				case 2:
					this.moveTo(-1);
					break;

				case 5:
					this.moveTo(1);
					needRepaint = false;
					break;

				case 6:
					this.moveEnabled(1);
					needRepaint = false;
					break;

				case -6:
				case 8:
					// Activation: a -125 menu closes and hands the entry's count to handleInputAt.
					// An entry flagged 16 steps back, and an entry with children opens its
					// submenu.
					if (this.current != null && this.current.visible)
					{
						if (this.kind == -125)
						{
							this.close();
							this.screen.getCurrentTab().handleInputAt(this.current.count, new int[1]);
						}
						else
						{
							byte itemKind = this.current.kind;
							if (this.current.flags == 16)
							{
								this.moveTo(-1);
							}
							else if (this.current.firstChild == null)
							{
								this.close();
								if (PageWindow.isMenuOpen())
								{
									this.screen.getCurrentTab().closeMenu();
								}
								// Entries of kind -128 close the menu without sending any event.
								if (itemKind != -128)
								{
									this.sendEvent(itemKind,
											(byte)this.current.count);
									if (this.kind == 0)
									{
										// Kind 0 menus may show one usage hint after a command has
										// been sent. This is skipped once a hint has been shown or
										// when the key mode is unset.
										if (KeyMapping.isModeUnset()
												|| !this.hintPending)
										{
											break;
										}
										// The two arrays line up by index: the position of the
										// matching kind picks the string id of the hint. Which
										// table is used depends on whether the keyboard is qwerty.
										int[] kinds = null;
										int[] hintIds = null;
										if (KeyMapping.isQwerty())
										{
											kinds = new int[]{1,
													11, 12, 14, 23,
													28, 21};
											hintIds = new int[]{475,
													477, 478, 476, 479,
													480, 481};
										}
										else
										{
											kinds = new int[]{1,
													11, 12, 14, 23,
													21, 4, 28, 13};
											hintIds = new int[]{466,
													467, 468, 469, 470,
													471, 472, 473, 474};
										}

										int found = 0;
										int foundIndex = -1;

										for (int idx = 0; idx < kinds.length; idx++)
										{
											if (itemKind == kinds[idx])
											{
												found = 1;
												foundIndex = idx;
												break;
											}
										}

										// show the hint for this command only once
										if (found != 0)
										{
											this.screen.showNoteIfIdle(Strings
													.get(hintIds[foundIndex]));
											this.hintPending = false;
										}
									}

								}
							}
							else
							{
								this.moveTo(1);
							}
						}

					}
					break;

				default:
				}
			}

			// Moves that already posted event 16 skip event 62, unless alpha drawing is on and no
			// selection is active.
			if (needRepaint || Device.supportsAlpha()
					&& !SelectionManager.getInstance().isActive())
			{
				this.screen.postEvent(62);
			}
			this.screen.flush();
		}
	}

	/**
	 * Menus with kind 0 or higher dispatch the entry's kind and count. Negative kinds send the
	 * menu kind first, the entry kind second, and drop the count.
	 */
	private void sendEvent(byte code, byte arg)
	{
		if (this.kind >= 0)
		{
			this.screen.dispatchAction(code, arg, null);
		}
		else
		{
			this.screen.dispatchAction(this.kind, code, null);
		}
	}

	private void moveTo(int direction)
	{
		if ((direction == -1 || direction == 1) && this.current != null)
		{
			// Forward opens the first child and recomputes the enabled entries. A leaf in a kind 0
			// menu closes the menu instead. In both cases event 16 is then posted.
			if (direction == 1)
			{
				if (this.current.firstChild != null)
				{
					this.current = this.current.firstChild;
					this.updateEnabled();
				}
				else if (this.kind == 0
						&& this.current.firstChild == null)
				{
					this.close();
					this.screen.postEvent(62);
				}

				this.screen.postEvent(16);
			}
			else if (direction == -1)
			{
				// Back moves up one level, or closes the menu when current is already at the top
				// level.
				if (this.current.parentNode != null)
				{
					if (this.current.parentNode != this.root)
					{
						this.current = this.current.parentNode;
					}
					else
					{
						this.close();
						this.screen.postEvent(62);
					}
				}
			}
		}
	}

	private void moveEnabled(int direction)
	{
		// The noneEnabled guard keeps this loop from running on a level where no entry is visible,
		// because the circular list would then never give a visible node.
		if (!this.noneEnabled)
		{
			if ((direction == -1 || direction == 1) && this.current != null)
			{
				// Steps through the circular list, wrapping past either end, until a visible
				// sibling is found.
				do
				{
					if (direction == 1)
					{
						this.current = this.current.nextSibling;
					}
					else if (direction == -1)
					{
						this.current = this.current.prevSibling;
					}
				} while (!this.current.visible);

				this.screen.postEvent(16);
			}
		}
	}

	public final void close()
	{
		this.state = 0;
		// Needs window to be set by open, because it gives back the saved commands and clears the
		// window's reference to this popup.
		this.window.setCommands(this.savedFirstAction, this.savedSecondAction);
		if (this.window.popupMenu == this)
		{
			this.window.popupMenu = null;
		}
		this.window = null;
		// Resetting the origin makes the next paint place the popup again. Kind 1 menus also drop
		// all their items when closed.
		this.originY = -1;
		this.originX = -1;
		if (this.kind == 1)
		{
			this.clear();
		}
	}

	/**
	 * Requires at least one item, because updateEnabled reads the parent of the first top-level
	 * entry.
	 */
	public final void open(PageWindow pageWindow)
	{
		this.window = pageWindow;
		this.current = this.root.firstChild;
		this.savedFirstAction = pageWindow.getBaseLeft();
		this.savedSecondAction = pageWindow.getBaseRight();
		this.state = 1;
		pageWindow.setCommands(this.screen.selectAction, this.screen.cancelAction);
		this.updateEnabled();
	}

	/**
	 * Recurses into children and then into the next sibling, stopping when it wraps back to the
	 * first child. Recursion depth grows with the number of siblings. root has no sibling link, so
	 * the walk ends there.
	 */
	private final void resetBounds(TreeNode treeNode)
	{
		if (treeNode == null)
		{
			return;
		}

		if (treeNode.firstChild != null)
		{
			this.resetBounds(treeNode.firstChild);
		}
		if (treeNode.nextSibling != null
				&& treeNode.nextSibling != treeNode.parentNode.firstChild)
		{
			this.resetBounds(treeNode.nextSibling);
		}

		treeNode.maxY = treeNode.maxX = treeNode.minY = treeNode.minX = -1;
	}

	public final void clear()
	{
		if (this.state == 1)
		{
			this.close();
		}
		// Breaks the links of every recorded node and empties the root, so the buffer can be
		// filled again.
		for (int n = 0; n < this.items.size(); ++n)
		{
			TreeNode treeNode;
			(treeNode = (TreeNode)this.items.elementAt(n)).name = null;
			treeNode.nextSibling = null;
			treeNode.firstChild = null;
			treeNode.parentNode = null;
		}

		this.items.removeAllElements();

		this.root.firstChild = null;
		this.state = 0;
	}

	/**
	 * Returns the entries of treeNode's level in list order, without separators; both key-index
	 * lookup and enable checks use this order.
	 */
	private static Vector levelItems(TreeNode treeNode)
	{
		Vector v = new Vector(10);
		TreeNode child = treeNode.parentNode.firstChild;
		do
		{
			if (child.kind != -126)
			{
				v.addElement(child);
			}
		} while ((child = child.nextSibling) != treeNode.parentNode.firstChild);

		return v;
	}

	/**
	 * Sets visible on each entry of current's level using the rules for this menu's kind, then
	 * moves current to the first visible entry. If there is none, it sets noneEnabled and leaves
	 * current unchanged.
	 */
	private final void updateEnabled()
	{
		new Vector(10);
		Vector entries = levelItems(this.current);
		Page page = this.window.getActivePage();
		for (int i = 0; i < entries.size(); ++i)
		{
			TreeNode treeNode = (TreeNode)entries.elementAt(i);
			switch (this.kind)
			{
			case -126:
				this.screen.getInputBar().check(treeNode);
				continue;
			// -125 menus test each entry by the label code mapped from its count rather than by
			// its own kind.
			case -125:
			{
				treeNode.visible = true;
				this.checkNode(treeNode, page, KeyMapping.getLabelCode(treeNode.count));
				continue;
			}
			// Download menus look at the selected unit; with no unit, status stays -2. Most
			// entries need a selected unit, and the others also need particular statuses or a
			// non-empty list for a given status.
			case -122:
			{
				treeNode.visible = true;
				Unit curUnit = Downloader.instance.getSelected();
				byte status = -2;
				if (curUnit != null)
				{
					status = curUnit.status;
				}
				switch (treeNode.kind)
				{
				case 1:
				case 3:
				{
					if (curUnit == null)
					{
						treeNode.visible = false;
					}
					continue;
				}
				// Shown only for a selected unit that is neither running nor waiting; entries 11,
				// 32 and 33 likewise need a unit that is neither failed nor done.
				case 10:
				{
					if (curUnit != null && status != Unit.RUNNING
							&& status != Unit.WAITING)
					{
						continue;
					}
					treeNode.visible = false;
					continue;
				}
				case 11:
				{
					if (curUnit != null && status != Unit.FAILED
							&& status != Unit.DONE)
					{
						continue;
					}
					treeNode.visible = false;
					continue;
				}
				case 33:
				case 32:
				{
					if (curUnit != null && status != Unit.FAILED
							&& status != Unit.DONE)
					{
						continue;
					}
					treeNode.visible = false;
					continue;
				}
				case 13:
				{
					if (curUnit == null)
					{
						treeNode.visible = false;
					}
					continue;
				}

				case 14:
				{
					if (!Downloader
							.hasItems(Downloader.clearedStatus))
					{
						treeNode.visible = false;
					}
					continue;
				}
				case 17:
				case 18:
				{
					if (!Downloader.hasItems(Unit.RUNNING))
					{
						treeNode.visible = false;
					}
					continue;
				}
				// Hidden unless the unit is stopped; a stopped unit also needs an active download,
				// a resumable name or an unlocked device.
				case 34:
				{
					if (status != Unit.STOPPED
							|| !Downloader.instance.hasActiveDownload(null)
							&& !Downloader.isResumable(curUnit.name)
							&& !Device.isUnlocked())
					{
						treeNode.visible = false;
					}
					continue;
				}
				case 65:
				case 68:
				{
					if (curUnit == null)
					{
						treeNode.visible = false;
					}
					continue;
				}
				case 64:
				{
					if (this.window.isLoading()
							|| this.window.indexOfPage(-1) == -1)
					{
						treeNode.visible = false;
					}
					continue;
				}

				// Needs network mode 1 and a descriptor mime type; either check alone can hide the
				// entry.
				case 63:
				{
					if (BrowserSession.networkMode != 1)
					{
						treeNode.visible = false;
					}
					if (!BrowserScreen
							.isDescriptorType(Downloader.instance.getMimeType()))
					{
						treeNode.visible = false;
					}
					continue;
				}
				default:
					continue;
				}
			}
			// File browser menus test the tab's overlay host, cast to FileBrowser, for a
			// selection, a pending name or write access.
			case -121:
			{
				treeNode.visible = true;
				switch (treeNode.kind)
				{
				case 0:
				case 24:
				case 25:
				case 102:
					if (!((FileBrowser)this.screen.getCurrentTab()
							.overlayHost).hasSelection())
					{
						treeNode.visible = false;
					}
					continue;
				case 3:
					if (!((FileBrowser)this.screen.getCurrentTab()
							.overlayHost).hasPendingName())
					{
						treeNode.visible = false;
					}
					continue;
				case 21:
				case 23:
					if (!((FileBrowser)this.screen.getCurrentTab()
							.overlayHost).canWrite())
					{
						treeNode.visible = false;
					}
					continue;
				// Shown only when the active page has value bytes that decode in mode 2.
				case 103:
				{
					Page activePage;
					byte[] imageBytes;
					if ((imageBytes = (activePage = this.screen.getCurrentTab().parent
							.getActivePage()).getValueBytes()) == null)
					{
						treeNode.visible = false;
					}
					if (BrowserController.decode(
							activePage.encoding, imageBytes, 2) == null)
					{
						treeNode.visible = false;
					}
					continue;
				}
				default:
					continue;
				}
			}
			case -120:
			{
				treeNode.visible = true;
				// The skill node counts only when the page is driven by Skills and the node does
				// not have flag 2 set. Most entries then need that node or a neighbour in one
				// direction.
				TreeNode skillNode = null;
				if (page.controller instanceof Skills
						&& (skillNode = ((Skills)page.controller)
								.getCurrentNode()) != null
						&& Flags.isSet(skillNode.flags, 2))
				{
					skillNode = null;
				}
				switch (treeNode.kind)
				{
				case 15:
				case 12:
				case 11:
					if (skillNode != null)
					{
						continue;
					}
					treeNode.visible = false;
					continue;
				case 7:
					if (this.window.isLoading()
							|| this.window.indexOfPage(-1) == -1)
					{
						treeNode.visible = false;
					}
					continue;
				case 6:
					if (skillNode == null
							|| Flags.isSet(
									skillNode.flags, 1))
					{
						treeNode.visible = false;
					}
					continue;
				case 14:
				case 3:
					if (skillNode != null
							&& Skills
									.neighbor(skillNode, 1) != null)
					{
						continue;
					}
					treeNode.visible = false;
					continue;
				case 13:
				case 2:
					if (skillNode != null
							&& Skills.neighbor(skillNode,
									-1) != null)
					{
						continue;
					}
					treeNode.visible = false;
					continue;
				case 4:
					if (Skills.entries.size() < 2)
					{
						treeNode.visible = false;
					}
					continue;
				default:
					continue;
				}
			}
			// Plain menus use the general rules in checkNode, keyed by each entry's own kind.
			case 0:
			case 1:
				this.checkNode(treeNode, page, -1);
				continue;
			default:
				continue;
			}
		}

		boolean found = false;
		for (int j = 0; j < entries.size(); ++j)
		{
			if (((TreeNode)entries.elementAt(j)).visible)
			{
				this.current = (TreeNode)entries.elementAt(j);
				found = true;
				break;
			}
		}

		this.noneEnabled = !found;
		entries.removeAllElements();
	}

	/**
	 * Marks treeNode visible and then hides it by the rule for command, or for its own kind when
	 * command is -1. Kinds with no case of their own are hidden while the window is blocked or
	 * cannot navigate.
	 */
	private final void checkNode(TreeNode treeNode, Page page, int command)
	{
		treeNode.visible = true;
		// This record is read only by case 47, which needs its first byte to be 14.
		byte[] data = Page.getRecord(
				page.selectedNode, page.focusIndex);
		switch (command == -1 ? treeNode.kind : command)
		{
		// These kinds are always shown.
		case 38:
		case 66:
		case 0:
		case 1:
		case 23:
		case 33:
		case 34:
		case 102:
		case 87:
		case 86:
		case 85:
		case 84:
		case 83:
		case 82:
		case 5:
		case 122:
		case 98:
		case -127:
		case -103:
			break;
		case -12:
			if (page.url != null && page.url.startsWith("ext:lp:"))
			{
				treeNode.visible = false;
			}
			break;
		case 8:
			if (Bookmarks.entries
					.size() <= 0
					|| this.window.isBlocked())
			{
				treeNode.visible = false;
			}
			break;
		case 9:
			if (page.url == null
					|| UrlUtil
							.isLocalUrl(page.url)
					|| HtmlLexer
							.isEnabled(BrowserSession.values[2]))
			{
				treeNode.visible = false;
			}
			break;
		case 14:
			if (this.window.isLoading() || page == null || page.content == null
					|| this.window.isBlocked())
			{
				treeNode.visible = false;
			}
			break;
		case 11:
			if (this.window.isLoading()
					|| page.forwardPage == null
							&& this.window.indexOfPage(1) == -1
					|| this.window.isBlocked())
			{
				treeNode.visible = false;
			}
			break;
		// Needs a back page that is not loading or blocked; case 11 needs a forward page or a
		// forward history entry.
		case 12:
			if (this.window.isLoading()
					|| this.window.indexOfPage(-1) == -1
					|| this.window.isBlocked())
			{
				treeNode.visible = false;
			}
			break;
		// Cases 21, 22, 24 and 25 are shown only when more than one tab exists.
		case 24:
			if (this.screen.tabs
					.size() > 1)
			{
				break;
			}
			treeNode.visible = false;
			break;
		case 25:
			if (this.screen.tabs
					.size() > 1)
			{
				break;
			}
			treeNode.visible = false;
			break;
		case 22:
		case 21:
			if (this.screen.tabs
					.size() > 1)
			{
				break;
			}
			treeNode.visible = false;
			break;

		case 91:
			if (this.window.isBlocked())
			{
				treeNode.visible = false;
				break;
			}
			// falls through to the download check
		case 28:
			// Needs a link href that is not empty and is downloadable; case 91 also needs a window
			// that is not blocked.
			String downloadUrl = page.getLinkHref();
			if (downloadUrl == null
					|| !UrlUtil.isDownloadable(
							downloadUrl)
					|| downloadUrl.length() == 0)
			{
				treeNode.visible = false;
			}
			break;
		// Needs a focused element with refs. The entry is hidden only when the first ref fails the
		// media or image or load test and the element is no wider than cellWidth.
		case 36:
			if (page == null || page.selectedNode == null
					|| page.focusIndex == -1
					|| this.window.isBlocked())
			{
				treeNode.visible = false;
			}
			else
			{
				Vector elementItems;
				if ((elementItems = page.getRefsAt(
						page.selectedNode, page.focusIndex)) == null
						|| elementItems.size() <= 0)
				{
					treeNode.visible = false;
				}
				else
				{
					byte[] itemData = (byte[])((Object[])elementItems.elementAt(0))[0];
					if (!Page.isMediaType(itemData[0])
							|| page.hasFlag(3)
							|| !Config.showImages
							|| !page.isLoaded()
									&& this.window
											.isBlocked())
					{
						LayoutBox layoutBox;
						if ((layoutBox = page.selectedNode).widths[layoutBox
								.indexOf(itemData)] <= BrowserScreen.cellWidth)
						{
							treeNode.visible = false;
						}
					}

				}
			}
			break;
		case 47:
			if (page == null || page.selectedNode == null
					|| page.focusIndex == -1 || data[0] != 14
					|| this.window.isBlocked()
					|| page.hasFlag(14)
					|| !page.hasText(
							page.selectedNode, page.focusIndex))
			{
				treeNode.visible = false;
			}
			break;
		case 48:
			if (page.url == null
					|| page.selectedNode == null
					|| page.focusIndex == -1
					|| UrlUtil
							.isLocalUrl(page.url)
					|| this.window.isBlocked())
			{
				treeNode.visible = false;
			}
			break;
		case 61:
		case 65:
			if (!Config.showImages || page == null
					|| page.selectedNode == null
					|| page.focusIndex == -1
					|| this.window.isBlocked()
					|| !page.hasText(
							page.selectedNode, page.focusIndex))
			{
				treeNode.visible = false;
			}
			else if (Page.getRecord(
					page.selectedNode, page
							.focusIndex)[0] != 14
					|| !page.linkHasImage(
							page.selectedNode, page.focusIndex))
			{
				treeNode.visible = false;
			}
			break;
		case 63:
		{
			String url = page.url;
			if (url == null
					|| UrlUtil.isSpecialUrl(url)
					|| this.window.isBlocked())
			{
				treeNode.visible = false;
			}
			break;
		}
		// Each text-size entry is hidden when it matches the current size or the window is
		// blocked: 56 for size 2, 57 for 1 and 58 for 0.
		case 56:
			if (Config.textSize != 2
					&& !this.window.isBlocked())
			{
				break;
			}

			treeNode.visible = false;
			break;
		case 57:
			if (Config.textSize != 1
					&& !this.window.isBlocked())
			{
				break;
			}

			treeNode.visible = false;
			break;
		case 58:
			if (Config.textSize != 0
					&& !this.window.isBlocked())
			{
				break;
			}

			treeNode.visible = false;
			break;
		// The layout style that is already active (67 for 0, 68 for 1) is hidden.
		case 67:
			if (Config.layoutStyle != 0)
			{
				break;
			}

			treeNode.visible = false;
			break;
		case 68:
			if (Config.layoutStyle != 1)
			{
				break;
			}

			treeNode.visible = false;
			break;
		// Zoom entries 75 to 79 stand for steps 0 to 4, and the entry for the current step is
		// hidden. For example, zoomStep 2 hides 77.
		case 75:
			if (Config.zoomStep != 0)
			{
				break;
			}

			treeNode.visible = false;
			break;
		case 76:
			if (Config.zoomStep != 1)
			{
				break;
			}

			treeNode.visible = false;
			break;
		case 77:
			if (Config.zoomStep != 2)
			{
				break;
			}

			treeNode.visible = false;
			break;
		case 78:
			if (Config.zoomStep != 3)
			{
				break;
			}

			treeNode.visible = false;
			break;
		case 79:
			if (Config.zoomStep != 4)
			{
				break;
			}

			treeNode.visible = false;
			break;
		// Needs selectable text and a window that is neither blocked nor unable to navigate.
		case 89:
			if (!SelectionManager.getInstance()
					.hasSelectableText()
					|| this.window.isBlocked()
					|| !this.window
							.canNavigate(false))
			{
				treeNode.visible = false;
			}
			break;

		default:
			if (this.window.isBlocked()
					|| !this.window
							.canNavigate(false))
			{
				treeNode.visible = false;
			}
			break;
		}
	}
}
