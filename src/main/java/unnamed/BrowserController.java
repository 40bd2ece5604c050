package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BrowserController {

    private Page page = null;
    private static Vector inputCache = new Vector(20);

    public int selected = 0;

    /** Creates a controller operating on the given page. */
    public BrowserController(Page page) {
        this.page = page;
    }

    // ----------------------------------------------------------------
    //  Page inspection
    // ----------------------------------------------------------------

    /** Returns the index of key in the page, or -1 if not found. */
    public final int indexOfKey(byte[] key, byte[] value) {
        int count = page.records.size();
        for (int i = 0; i < count; i++) {
            if (ArrayFill.arraysEqual(key, (byte[]) page.records.elementAt(i))) {
                if (page.imageData.elementAt(i) == null)
                    page.imageData.setElementAt(value, i);
                return i;
            }
        }
        return -1;
    }

    /** Replaces the value at the specified index. */
    public final void setValue(int index, byte[] value) {
        if (page.imageData == null || index < 0 || index >= page.imageData.size())
            return;
        page.imageData.setElementAt(value, index);
    }

    /** Replaces the key at the specified index. */
    public final void setKey(int index, byte[] key) {
        if (page.records == null || index < 0 || index >= page.records.size())
            return;
        page.records.setElementAt(key, index);
    }

    /** Appends a key-value pair and returns its index. */
    public final int putEntry(byte[] key, byte[] value) {
        int index;
        if ((index = indexOfKey(key, value)) == -1) {
            page.records.addElement(key);
            page.imageData.addElement(value);
            return page.records.size() - 1;
        }
        return index;
    }

    /** Decodes and returns the value at the specified index as an image. */
    public final Image loadImage(int index) {
        byte[] stored;
        if ((stored = (byte[]) page.imageData.elementAt(index)) == null)
            return null;
        return ByteUtil.decodeImage(stored, stored.length);
    }

    // ----------------------------------------------------------------
    //  Layout-box traversal
    // ----------------------------------------------------------------

    /** Finds the next item matching the type mask after the starting position. */
    public final byte[] findNext(LayoutBox root, long mask, LayoutBox[] rootOut, int[] indexOut) {
        return findFrom(root, mask, null, rootOut, indexOut, 1);
    }

    /** Finds an item matching the mask, searching forward or backward from the scan position. */
    public final byte[] findFrom(LayoutBox root, long mask, int[] scan, LayoutBox[] box, int[] index, int dir) {
        if (box == null || box[0] == null || index == null)
            return null;
        int start = index[0] == -1 && dir == -1 ? box[0].count - 1 : index[0] + dir;
        return searchNode(box[0], start, mask, scan, root, null, box, index, dir);
    }

    /** Recursively searches a layout box for the next item matching the mask. */
    private byte[] searchNode(LayoutBox node, int pos, long mask, int[] scan, LayoutBox root, LayoutBox skipNode, LayoutBox[] box, int[] index, int dir) {
        boolean forward = dir == 1;

        while (true) {
            byte[] result = null;

            // Adjust the viewport scan rect relative to the node's position.
            int[] origin = null;
            if (scan != null && node != page.root) {
                if (root == page.root) {
                    origin = Page.offsetBetween(root, node);
                } else {
                    origin = new int[2];
                    origin[0] = LayoutBox.getParentX(node);
                    origin[1] = LayoutBox.getParentY(node);
                }
                scan[0] -= origin[0];
                scan[1] -= origin[1];
            }

            // Scan sibling elements starting at `pos`.
            while (pos <= node.count - 1 && pos >= 0) {
                if (node.items[pos] != skipNode) {
                    boolean fits = (scan == null) || page.fitsViewport(node, pos, scan[0], scan[1], scan[2], scan[3], 1);
                    if (fits) {
                        byte[] item = Page.getRecord(node, pos);
                        if ((1L << item[0] & mask) != 0) {
                            box[0] = node;
                            index[0] = pos;
                            result = item;
                            break;
                        }
                        // Don't descend into type-25 boxes whose flag bit is set.
                        if (node.items[pos] instanceof LayoutBox) {
                            byte type = item[0];
                            boolean noSelect = (type == 25) && (LayoutBox.getAttrValue(item, Page.SECTION_ATTRS, 1) & 1) != 0;
                            if (!noSelect) {
                                int subPos = (dir == 1) ? 0 : ((LayoutBox) node.items[pos]).count - 1;
                                if ((result = searchNode((LayoutBox) node.items[pos], subPos, mask, scan, (LayoutBox) node.items[pos], skipNode, box, index, dir)) != null)
                                    break;
                            }
                        }
                    }
                }
                if (forward) pos++;
                else         pos--;
            }

            // Undo the scan rect adjustment.
            if (scan != null && node != page.root) {
                scan[0] += origin[0];
                scan[1] += origin[1];
            }

            if (result != null) return result;

            // Climb to the parent node.
            if (node == root || node.parent == null)
                return null;

            pos = node.parent.indexOf(node) + (forward ? 1 : -1);
            node = node.parent;
            root = page.root;
        }
    }

    /** Scrolls by whole screens, less one text line, in the given directions. */
    public final boolean focusAt(int dx, int dy) {
        int margin = ByteUtil.fontHeight(page.font);
        return moveScroll(dx * (page.viewWidth - margin), dy * (page.viewHeight - margin), false);
    }

    // ----------------------------------------------------------------
    //  Cursor / scroll helpers
    // ----------------------------------------------------------------

    /** Jumps to the top or the bottom of the content, whichever is farther away. */
    public final void revealCursor() {
        if (page.contentHeight <= page.viewHeight)  return;
        boolean nearBottom = page.scrollY >= page.contentHeight - page.viewHeight >> 1;
        if (nearBottom) {
            page.scrollBy(0, 0 - page.targetScrollY);
        } else {
            page.scrollBy(0, page.contentHeight - page.viewHeight - page.targetScrollY);
        }
    }

    /** Scrolls the content to the given absolute position. */
    public final boolean scrollPixels(int x, int y) {
        return moveScroll(x - page.targetScrollX, y - page.targetScrollY, page.canZoom());
    }

    /** Offsets the current scroll position by the given delta. */
    public final boolean scrollRelative(int dx, int dy) {
        return moveScroll(dx, dy, false);
    }

    /** Applies a scroll delta, clamping to content bounds, and optionally moves the panel along. */
    private boolean moveScroll(int dx, int dy, boolean notify) {
        short oldX = page.targetScrollX;
        int   oldY = page.targetScrollY;

        // Apply horizontal delta and clamp.
        page.targetScrollX += dx;
        short maxX = (short)(page.contentWidth - page.viewWidth);
        if (page.targetScrollX > maxX) page.targetScrollX = maxX;
        if (page.targetScrollX < 0)    page.targetScrollX = 0;

        // Apply vertical delta and clamp.
        int oldPanelScroll = page.targetScrollY;
        page.targetScrollY += dy;
        int maxY = page.contentHeight - page.viewHeight;
        if (page.targetScrollY > maxY) page.targetScrollY = maxY;
        if (page.targetScrollY < 0)    page.targetScrollY = 0;

        // When notifying, move the panel with the vertical scroll.
        if (notify) {
            int delta = page.targetScrollY - oldPanelScroll;
            if (page.canZoom()) {
                int panelHeight = page.zoomScale(page.viewHeight);
                int bottomEdge  = page.targetScrollY + page.viewHeight;
                int absDelta    = Math.abs(delta);
                int panelDelta  = 0;
                if (page.targetScrollY <= page.zoomY) {
                    panelDelta = 0 - absDelta;
                } else if (bottomEdge > page.zoomY + panelHeight) {
                    panelDelta = absDelta;
                }
                return scrollVertical(panelDelta);
            }
            return false;
        }
        return oldX != page.targetScrollX || oldY != page.targetScrollY;
    }

    // ----------------------------------------------------------------
    //  Cursor navigation
    // ----------------------------------------------------------------

    /** Moves selection forward or backward through focusable items. */
    public final int navigate(int dir, int mode, int[] state) {
        byte[]      item;
        boolean     cellEntered = false;
        boolean     scrolledPage = false;
        LayoutBox[] boxOut      = new LayoutBox[1];
        int[]       idxOut      = new int[1];
        int         steps       = 0;

        if (page.selectedNode != null && page.focusIndex != -1) {
            boxOut[0] = page.selectedNode;
            idxOut[0] = page.focusIndex;
            item      = Page.getRecord(boxOut[0], idxOut[0]);
        } else {
            boxOut[0] = page.root;
            idxOut[0] = -1;
            item      = findFrom(page.root, Page.FOCUS_MASK, null, boxOut, idxOut, dir);
            steps = 1;
        }

        // Height of the item's first row, limited to one text line.
        int edgeOffset = 0;
        if (item != null) {
            Vector rows = page.getRefsAt(boxOut[0], idxOut[0]);
            if (rows.size() > 0) {
                int[] bounds = (int[]) ((Object[]) rows.elementAt(0))[1];
                edgeOffset = Math.min(bounds[3], ByteUtil.fontHeight(page.font)) - 1;
            }
            rows.removeAllElements();
        }

        int scanTop = page.scrollY + (dir == 1 ? edgeOffset : 0);
        int scanH   = page.viewHeight - edgeOffset;

        boolean selVisible = page.fitsViewport(boxOut[0], idxOut[0], page.scrollX, scanTop, page.viewWidth, scanH, 0);

        if (item == null || !selVisible) {
            // No item or selection is off-screen -- do a viewport-bounded search.
            steps = 2;
            boolean transition = false;
            Vector rows;
            int[] bounds;
            if (item != null && (rows = page.getRefsAt(boxOut[0], idxOut[0])).size() > 0
                    && ((bounds = (int[]) ((Object[]) rows.elementAt(0))[1])[1] <= page.scrollY && dir == 1
                    || dir == -1 && bounds[1] + bounds[3] >= page.scrollY + page.viewHeight)) {
                transition = true;
            }
            if (!transition) {
                boxOut[0] = page.root;
                idxOut[0] = -1;
            }
            int rowHeight;
            do {
                item = findFrom(page.root, Page.FOCUS_MASK,
                        new int[]{ page.scrollX, page.scrollY, page.viewWidth, page.viewHeight },
                        boxOut, idxOut, dir);
                if (item == null) break;
                rowHeight = Math.min(
                        ((int[]) ((Object[]) page.getRefsAt(boxOut[0], idxOut[0]).elementAt(0))[1])[3],
                        ByteUtil.fontHeight(page.font));
            } while (!page.fitsViewport(boxOut[0], idxOut[0], page.scrollX,
                    page.scrollY + (dir == 1 ? rowHeight : 0),
                    page.viewWidth, page.viewHeight - rowHeight, 0));
        } else {
            steps++;
        }

        // In keyboard mode, remember the row edge and column of the starting item.
        int targetY = 0;
        int targetX = 0;
        if (mode == 1 && item != null) {
            Vector rows = page.getRefsAt(boxOut[0], idxOut[0]);
            if (rows.size() > 0) {
                int[] bounds = (int[]) ((Object[]) rows.elementAt(0))[1];
                targetY = bounds[1] + (dir == 1 ? bounds[3] : 0);
                targetX = bounds[0];
            }
            rows.removeAllElements();
        }

        // Closest candidate on the next row so far.
        int       bestIndex    = -1;
        LayoutBox bestBox      = null;
        int       bestY        = -1;
        int       bestDistance = -1;

        while (true) {
            if (item != null) {
                Vector rows;
                if (steps > 1 && Page.isFocusType(item[0])
                        && (rows = page.getRefsAt(boxOut[0], idxOut[0])).size() > 0) {
                    if (mode == 0 || cellEntered || rows.size() <= 0) {
                        break;
                    }
                    int[] bounds = (int[]) ((Object[]) rows.elementAt(0))[1];
                    int cellX = bounds[0];
                    int cellY = dir == 1 ? bounds[1] : bounds[1] + bounds[3];
                    if (cellY >= targetY && dir == 1 || cellY < targetY && dir == -1) {
                        int distance = Math.abs(cellX - targetX);
                        if (distance < 5) {
                            // Close enough -- treat as match.
                            break;
                        }
                        if (cellY != bestY && bestY != -1 || distance >= bestDistance && bestDistance != -1) {
                            // Moving away again -- go back to the best candidate.
                            idxOut[0] = bestIndex;
                            boxOut[0] = bestBox;
                            item      = Page.getRecord(boxOut[0], idxOut[0]);
                            break;
                        }
                        bestDistance = distance;
                        bestY        = cellY;
                        bestIndex    = idxOut[0];
                        bestBox      = boxOut[0];
                    }
                }

                // Advance to the next element.
                if (boxOut[0].items[idxOut[0]] instanceof LayoutBox) {
                    boxOut[0] = (LayoutBox) boxOut[0].items[idxOut[0]];
                    idxOut[0] = -1;
                }
                item = findFrom(page.root, Page.FOCUS_MASK, null, boxOut, idxOut, dir);
                steps++;
                cellEntered = false;

                // If we reached the top/bottom of content, try wrapping to the opposite edge.
                if ((page.scrollY == 0 && dir == -1 || page.scrollY + page.viewHeight >= page.contentHeight && dir == 1)
                        && item == null && page.canScrollMore()) {
                    moveScroll(0, dir == -1 ? page.contentHeight - page.viewHeight - page.targetScrollY : -page.targetScrollY, false);
                    boxOut[0] = page.root;
                    idxOut[0] = -1;
                    item = findFrom(page.root, Page.FOCUS_MASK, null, boxOut, idxOut, dir);
                    cellEntered = true;
                    scrolledPage = true;
                }
                continue;
            }

            // The search ran out: use the best candidate.
            if (mode == 1) {
                idxOut[0] = bestIndex;
                boxOut[0] = bestBox;
                item      = Page.getRecord(boxOut[0], idxOut[0]);
            }
            break;
        }

        if (scrolledPage) {
            page.selectedNode  = boxOut[0];
            page.focusIndex = idxOut[0];
            return 2;
        }

        int resultCode;
        if (item != null) {
            // Compute the allowed scroll range around the found item.
            int[] bounds = (int[]) ((Object[]) page.getRefsAt(boxOut[0], idxOut[0]).elementAt(0))[1];
            int rowHeight = Math.min(bounds[3], ByteUtil.fontHeight(page.font)) - 1;
            boolean fitsNow = page.fitsViewport(boxOut[0], idxOut[0],
                    page.scrollX, page.scrollY + (dir == -1 ? rowHeight : 0),
                    page.viewWidth, page.viewHeight - rowHeight, 0);

            if (fitsNow) {
                page.selectedNode  = boxOut[0];
                page.focusIndex = idxOut[0];
                byte[] prev = Page.getRecord(page.lastFocusBox, page.lastFocusIndex);
                if (item[0] != 54 && (prev == null || prev[0] != 54))
                    resultCode = 32;
                else
                    resultCode = 36;
            } else {
                boolean crossedTop    = dir == -1 && bounds[1] + bounds[3] >= page.scrollY + page.viewHeight;
                boolean crossedBottom = dir == 1  && bounds[1] < page.scrollY;
                if (crossedTop || crossedBottom) {
                    focusItem(boxOut[0], idxOut[0], dir == -1 ? 2 : 1);
                } else {
                    moveScroll(0, (page.viewHeight >> 2) * dir, false);
                }
                resultCode = 2;
            }
            state[0] = 0;
        } else if (!moveScroll(0, (page.viewHeight >> 2) * dir, false) && Flags.isSet(state[0], 1) && dir == -1) {
            // Nothing found and no room to scroll up: leave the page content.
            page.selectedNode  = null;
            page.focusIndex = -1;
            state[0] |= 6;
            state[0] &= ~1;
            resultCode = 32;
        } else {
            state[0]   = 0;
            resultCode = 2;
        }

        return resultCode;
    }

    /** Activates (clicks) the currently selected focus item. */
    public final int activate() {
        LayoutBox box = page.selectedNode;
        int       itemIndex = page.focusIndex;
        if (box == null || itemIndex < 0 || itemIndex >= box.count) {
            return 0;
        }
        if (!page.isFocusable(box, itemIndex)) {
            return 0;
        }
        if (box == null || itemIndex == -1) {
            return 0;
        }

        byte[] item = box.items[itemIndex] instanceof byte[]
                ? (byte[]) box.items[itemIndex]
                : ((LayoutBox) box.items[itemIndex]).record;

        int redrawCode = 0;
        short dataIndex;

        switch (item[0]) {
            // --- toggle ---
            case 4: {
                if (Flags.isSet(LayoutBox.getField(item, 22), 1))
                    break;
                dataIndex = (short)(LayoutBox.getField(item, 24));
                char[] val = charsAt(page.fields, dataIndex);
                if (val[0] == '1')
                    val[0] = '0';
                else
                    val[0] = '1';
                setCharsWith(dataIndex, val, 1);
                dispatchRecord(item);
                page.version++;
                redrawCode = 32;
                break;
            }

            // --- RADIO click ---
            case 5: {
                if (Flags.isSet(LayoutBox.getField(item, 22), 1))
                    break;
                dataIndex = (short)(LayoutBox.getField(item, 24));
                char[] chkVal = charsAt(page.fields, dataIndex);
                if (chkVal[0] == '1')
                    break; // already checked -- radio cannot be unchecked
                chkVal[0] = (chkVal[0] == '1') ? '0' : '1';
                setCharsWith(dataIndex, chkVal, 1);

                String grpName = readString(item, 0);
                Vector line = itemsOf(item);
                int count = line.size();
                for (int i = 1; i < count; i++) {
                    byte[] other = (byte[]) line.elementAt(i);
                    if (other[0] != 5 || other == item)
                        continue;
                    if (grpName.equals(readString(other, 0)))
                        setCharsWith((short)(LayoutBox.getField(other, 24)),
                                new char[]{'0'}, 1);
                }
                dispatchRecord(item);
                page.version++;
                redrawCode = 2;
                break;
            }

            // --- BUTTON ---
            case 6: {
                if (Flags.isSet(LayoutBox.getField(item, 22), 1))
                    break;
                if (dispatchRecord(item))
                    break;
                int scriptRef = LayoutBox.getAttrValue(item, Page.BUTTON_ATTRS, 1);
                int buttonFlags = LayoutBox.getAttrValue(item, Page.BUTTON_ATTRS, 0);
                if (Flags.isSet(buttonFlags, 1))
                    break;
                BrowserScreen screen = BrowserScreen.getInstance();
                switch (scriptRef) {
                    case 0: {
                        if (Flags.isSet(buttonFlags, 32))
                            break;
                        if (Flags.isSet(buttonFlags, 16))
                            CameraCanvas.open();
                        else
                            screen.pickUploadFile();
                        break;
                    }
                    case 1: {
                        Vector opts = new Vector(3);
                        if (Flags.isSet(buttonFlags, 8))
                            opts.addElement(new Object[]{
                                    Strings.get(159), null, new int[]{1}});
                        if (Flags.isSet(buttonFlags, 16))
                            opts.addElement(new Object[]{
                                    Strings.get(160), null, new int[]{0}});
                        PageWindow.showPopupList(opts, 6);
                        break;
                    }
                    case 2: {
                        screen.onPageSaved(page);
                        break;
                    }
                    default:
                        break;
                }
                redrawCode = 62;
                break;
            }

            // --- TEXT input ---
            case 7: {
                if (Flags.isSet(LayoutBox.getField(item, 22), 1))
                    break;
                if (dispatchRecord(item))
                    break;
                BrowserScreen screen = BrowserScreen.getInstance();
                int subType = LayoutBox.getAttrValue(item, Page.INPUT_ATTRS, 2);
                int maxChars = LayoutBox.getAttrValue(item, Page.INPUT_ATTRS, 0);

                String curVal = textOf(item);
                if (maxChars <= 0)
                    maxChars = Device.getInstance().clampToLimit(Integer.MAX_VALUE);

                if (curVal.length() > maxChars)
                    curVal = curVal.substring(0, maxChars);

                int editorMode = 0;
                switch (subType) {
                    case 2: editorMode = 2; break;
                    case 3: editorMode = 65536; break;
                    case 4: editorMode = 3; break;
                    default: break;
                }

                if (Flags.isSet(LayoutBox.getField(item, 22), 16))
                    editorMode |= 0x20000;

                int limit = Device.getInstance().clampToLimit(maxChars);
                PageWindow tab  = screen.getCurrentTab();

                boolean inlineEdit = LayoutBox.getAttrValue(item, Page.INPUT_ATTRS, 1) != 2
                                     && TextEditor.isInputAllowed()
                                     && !tab.isActiveOverlay()
                                     && !tab.isLoading();

                if (inlineEdit)
                    TextEditor.getInstance().beginEdit(curVal, limit, editorMode, item);
                else
                    TextEditor.getInstance().showTextBox(curVal, limit, editorMode);
                redrawCode = 0;
                break;
            }

            // --- SELECT ---
            case 9: {
                redrawCode = buildSelectList(item);
                break;
            }

            // --- links ---
            case 13:
            case 14:
            case 17: {
                handleAction(BrowserScreen.getInstance().getCurrentTab(), item);
                redrawCode = 2;
                break;
            }

            // --- show/hide/focus script ---
            case 24: {
                redrawCode = runScript(item);
                break;
            }

            // --- GOTO LINK ---
            case 28: {
                redrawCode = openUrl(item);
                break;
            }

            // --- DEFAULT: delegate to tab controller ---
            default: {
                redrawCode = BrowserScreen.getInstance().getCurrentTab().handleOp(item, page);
                break;
            }
        }
        return redrawCode;
    }

    /** Executes the given op-code item when activated. */
    public final boolean handleAction(PageWindow tab, byte[] item) {
        if (item == null) return false;
        boolean handled = true;
        switch (item[0]) {
            // --- LINK / TEXTLINK ---
            case 13:
            case 17: {
                if (!Flags.isSet(LayoutBox.getField(item, 22), 1)) {
                    boolean follow = false;
                    switch (item[0]) {
                        case 13: {
                            int kind = LayoutBox.getAttrValue(item, Page.LINK_ATTRS, 0);
                            follow = kind == 1 || kind == 3;
                            break;
                        }
                        case 17:
                            follow = true;
                            break;
                        default:
                            break;
                    }
                    if (follow) {
                        executeLink(item, BrowserScreen.getInstance(), tab);
                        break;
                    }
                    if (item[0] == 13 && LayoutBox.getAttrValue(item, Page.LINK_ATTRS, 0) == 2) {
                        clearEdits(item, 0);
                    }
                }
                break;
            }

            case 14: {
                setFlag(item, (byte) 1);
                executeLink(item, BrowserScreen.getInstance(), tab);
                break;
            }

            // --- HISTORY ---
            case 54: {
                ListHandler hist = ListHandler.getInstance();
                int last = ListHandler.sizeOf(page);
                byte state;
                if ((state = hist.getState(last)) == 1) hist.toggleState(last);
                ContextHelper.fillRecord(hist.getItem(last), (byte)(last + 1), state);
                hist.remove(last);
                BrowserScreen.getInstance().openPage(hist.getItem(last), hist.getValue(last),
                        state == 0 ? 6 : 7, tab);
                break;
            }

            default:
                handled = false;
                break;
        }
        return handled;
    }

    /** Navigates to an element in the given layout box by index, positioning the viewport. */
    public final boolean focusItem(LayoutBox box, int index, int anchor) {
        if (box == null || index < 0 || index >= box.count)
            return false;

        byte[] target = Page.getRecord(box, index);
        byte   type   = target[0];
        if (!Page.isFocusType(type))
            return false;

        boolean canFocus = page.isFocusable(box, index);
        if (!canFocus || anchor != 0) {
            Vector rows = page.getRefsAt(box, index);
            if (rows == null || rows.size() <= 0)
                return false;

            int[] bounds;
            bounds = (int[]) ((Object[]) rows.elementAt(0))[1];
            if (anchor == 0 || anchor == 1) {
                moveScroll(0, bounds[1] - page.targetScrollY, false);
            } else if (anchor == 2) {
                moveScroll(0, bounds[1] + (bounds[3] - page.viewHeight >> 1) - page.targetScrollY, false);
            } else if (anchor == 3) {
                moveScroll(0, bounds[1] + bounds[3] - page.viewHeight - page.targetScrollY, false);
            }
        }

        page.selectedNode  = box;
        page.focusIndex = index;
        return true;
    }

    // ----------------------------------------------------------------
    //  Link handling
    // ----------------------------------------------------------------

    /**
     * Builds the request for a link or form item and starts it.
     * Form values may first be checked against the input cache.
     */
    public final boolean executeLink(byte[] item, BrowserScreen screen, PageWindow tab) {
        Object[] request;
        if ((request = buildItem(item, 0)) == null) {
            return false;
        }

        Page     targetPage  = deckFor(((int[]) request[9])[0]);
        Object[] backRequest = makeEntry(tab, page, 0, targetPage);

        if (!UrlUtil.isValidUrl((String) request[0])) {
            // Not a valid URL -- show error.
            screen.scheduleAction((byte) 102);
        } else {
            if (!page.hasFlag(12) && Config.formCacheMode != 2) {
                Object[] formRequest = request;
                if (page.displayMode == 2) {
                    formRequest = page.form.buildItemsImpl((Vector) page.lines.elementAt(0), null, 0, (byte) 2);
                    formRequest[0] = page.url;
                }

                byte[] kinds = (byte[]) formRequest[12];
                int inputCount = 0;
                int inputIdx = -1;
                if (kinds != null) {
                    for (int i = 0; i < kinds.length; i++) {
                        if (kinds[i] == -1) {
                            inputIdx = i;
                            if (++inputCount > 1) break;
                        }
                    }
                }

                // If there is exactly one marked input and it's non-empty, check the cache.
                String[] fieldVals;
                boolean hasSingleInput = inputCount == 1
                        && !HtmlLexer.isEmpty((fieldVals = (String[]) formRequest[6])[fieldVals.length == kinds.length ? inputIdx : inputIdx + 1]);
                String[] fieldNames;
                String formUrl;
                if (hasSingleInput && (fieldNames = (String[]) formRequest[5]) != null
                        && !HtmlLexer.isEmpty(formUrl = (String) formRequest[0])) {
                    fieldVals = (String[]) formRequest[6];
                    kinds     = (byte[])   formRequest[12];
                    int cacheHit = 0;
                    int hashKey = hashKey(formUrl);
                    boolean aligned = kinds.length == fieldNames.length;

                    // Scan the marked inputs (type 7 or type -1).
                    scan:
                    for (int i = aligned ? 0 : 1; i < fieldNames.length; i++) {
                        byte kind = aligned ? kinds[i] : kinds[i - 1];
                        if (kind != 7 && kind != -1)
                            continue;

                        // Look up cached data for this entry.
                        for (int ci = 0; ci < inputCache.size(); ci++) {
                            char[] entry = (char[]) inputCache.elementAt(ci);
                            if (hashKey == StreamUtil.readShortAt(entry, 0)
                                    && fieldNames[i].hashCode() == StreamUtil.readShortAt(entry, 2)) {
                                if (!fieldVals[i].equals(stringFromChars(entry))) {
                                    cacheHit = 1; // mismatch
                                    break scan;
                                }
                                cacheHit = 2;
                            }
                        }
                        if (kind == -1)
                            break;
                    }

                    // If mismatch or not found, store directly or ask the user first.
                    if (cacheHit != 2) {
                        if (Config.formCacheMode == 1 && cacheHit != 1) {
                            applyCache(formRequest, cacheHit == 1 ? "2" : "1");
                        } else {
                            String choice = cacheHit == 1
                                    ? appendMarkup(Strings.get(181), "2")
                                    : appendMarkup(Strings.get(180), "1");
                            request[0] = HtmlLexer.concat("ext:cf:", choice, "ext:cf:",
                                    (String) request[0]);
                            request[13] = formRequest;
                        }
                    }
                }
            }
            screen.startRequest(request, backRequest);
        }
        return true;
    }

    // ----------------------------------------------------------------
    //  Item attribute
    // ----------------------------------------------------------------

    /** Sets attribute 3 of an anchor item. */
    public final void setFlag(byte[] item, byte flag) {
        LayoutBox.setAttrValue(item, Page.ANCHOR_ATTRS, 3, flag);
        page.version++;
    }

    /** Moves the pointer cursor in the given direction and selects what lies under it. */
    public final int moveFocus(int direction, int mode, int[] state) {
        int     redrawCode    = 0;
        boolean outerScrolled = false;

        if (!HitTest.contains(page.cursorX, page.cursorY, page.scrollX, page.scrollY,
                page.viewWidth, page.viewHeight)) {
            page.cursorX = (short)(page.scrollX + (page.viewWidth >>> 1));
            page.cursorY = page.scrollY + (page.viewHeight >>> 1);
        }

        short startX = page.cursorX;
        int   startY = page.cursorY;
        LayoutBox[] boxOut = new LayoutBox[1];
        int[]       idxOut = new int[1];

        try {
            int tinyW  = page.viewWidth  >>> 4;
            int tinyH  = page.viewHeight >>> 4;
            int smallW = page.viewWidth  >>> 3;
            int smallH = page.viewHeight >>> 3;
            int quarterW = page.viewWidth  >>> 2;
            int quarterH = page.viewHeight >>> 2;
            boolean moved = false;

            page.hitIndex = -1;

            if (mode != 1) {
                int[] searchRect = new int[4];
                Vector ranges = new Vector(10);

                switch (mode) {
                    case 0:
                        // Search in held direction -- use a thin strip next to the cursor.
                        switch (direction) {
                            case 1:   case 6:
                                searchRect[0] = page.cursorX; searchRect[1] = page.cursorY + (direction == 1 ? -quarterH : 0);
                                searchRect[2] = 2; searchRect[3] = quarterH;
                                break;
                            case 2:   case 5:
                                searchRect[0] = page.cursorX - (direction == 2 ? quarterW : 0); searchRect[1] = page.cursorY;
                                searchRect[2] = quarterW; searchRect[3] = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Exact cursor position -- use a single-pixel rect.
                        searchRect[0] = page.cursorX; searchRect[1] = page.cursorY;
                        searchRect[2] = 1; searchRect[3] = 1;
                        break;
                    default:
                        break;
                }

                // Collect all items within the search rect.
                boxOut[0] = page.root;
                idxOut[0] = -1;
                byte[] hit;
                do {
                    if ((hit = findFrom(page.root, Page.FOCUS_MASK, searchRect, boxOut, idxOut, 1)) != null) {
                        Vector refs = page.getRefsAt(boxOut[0], idxOut[0]);
                        for (int i = 0; i < refs.size(); i++) {
                            ranges.addElement(new Object[]{
                                    refs.elementAt(i), boxOut[0], new Integer(idxOut[0])
                            });
                        }
                    }
                } while (hit != null);

                boolean directionCleared = false;
                int     bestGap          = Integer.MAX_VALUE;
                int     bestIndex        = -1;
                int     rangesSize       = ranges.size();

                if (mode == 2) {
                    // Exact cursor position -- take the last hit.
                    if (rangesSize > 0) {
                        Object[] chosen = (Object[]) ranges.elementAt(rangesSize - 1);
                        page.selectedNode  = (LayoutBox) chosen[1];
                        page.focusIndex = ((Integer) chosen[2]).intValue();
                        page.stateCode = 101;
                    } else {
                        page.selectedNode  = null;
                        page.focusIndex = -1;
                        page.stateCode = 100;
                    }
                    directionCleared = true;
                } else if (mode == 0) {
                    for (int i = rangesSize - 1; i >= 0; i--) {
                        Object[] r = (Object[]) ranges.elementAt(i);
                        ((Integer) r[2]).intValue();
                        byte[] candidateItem = (byte[]) ((Object[]) r[0])[0];
                        int[]  bounds        = (int[]) ((Object[]) r[0])[1];
                        int    rectX         = bounds[0];
                        int    rectY         = bounds[1];
                        int    w             = bounds[2];
                        int    h             = bounds[3];

                        if (HitTest.intersects(rectX, rectY, w, h,
                                searchRect[0], searchRect[1], searchRect[2], searchRect[3])) {
                            // --- Priority 1: already under cursor -- pick directly. ---
                            if (HitTest.contains(startX, startY, rectX, rectY, w, h)) {
                                if (bestIndex == -1 && (candidateItem[0] == 32 || rangesSize <= 1)) {
                                    if (page.selectedNode == null
                                            || !page.selectedNode.equals(r[1])
                                            || page.focusIndex != ((Integer) r[2]).intValue()) {
                                        page.selectedNode  = (LayoutBox) r[1];
                                        page.focusIndex = ((Integer) r[2]).intValue();
                                        page.stateCode = 101;
                                        bestIndex = i;
                                        break;
                                    }
                                    directionCleared = false;
                                    // Item already focused -- push cursor in movement direction.
                                    switch (direction) {
                                        case 1: if (page.cursorY - tinyH >= rectY) { page.cursorY = (short)(page.cursorY - tinyH); directionCleared = true; }
                                                 break;
                                        case 2: if (page.cursorX - tinyW >= rectX) { page.cursorX = (short)(page.cursorX - tinyW); directionCleared = true; }
                                                 break;
                                        case 5: if (page.cursorX + tinyW <= rectX + w) { page.cursorX = (short)(page.cursorX + tinyW); directionCleared = true; }
                                                 break;
                                        case 6: if (page.cursorY + tinyH <= rectY + h) { page.cursorY = page.cursorY + tinyH; directionCleared = true; }
                                                 break;
                                        default:
                                                 break;
                                    }
                                    if (directionCleared) {
                                        page.stateCode = 101;
                                        break;
                                    }
                                }
                            } else {
                                // --- Priority 2: closest in movement direction. ---
                                switch (direction) {
                                    case 1: if (page.anchorY - rectY < bestGap)       { bestIndex = i; bestGap = page.anchorY - rectY; }
                                             break;
                                    case 2: if (page.anchorX - (rectX + w) < bestGap) { bestIndex = i; bestGap = page.anchorX - (rectX + w); }
                                             break;
                                    case 5: if (rectX - page.anchorX < bestGap)       { bestIndex = i; bestGap = rectX - page.anchorX; }
                                             break;
                                    case 6: if (rectY - page.anchorY < bestGap)       { bestIndex = i; bestGap = rectY - page.anchorY; }
                                             break;
                                    default:
                                             break;
                                }
                            }
                        }
                    }
                }

                // --- Reposition cursor at the nearest candidate in the movement direction. ---
                if (!directionCleared && bestIndex != -1 && bestIndex < ranges.size()) {
                    Object[] chosen = (Object[]) ranges.elementAt(bestIndex);
                    int[] bounds = (int[]) ((Object[]) chosen[0])[1];
                    int cx = bounds[0];
                    int cy = bounds[1];
                    int cw = bounds[2];
                    int ch = bounds[3];
                    page.selectedNode  = (LayoutBox) chosen[1];
                    page.focusIndex = ((Integer) chosen[2]).intValue();
                    page.stateCode = 101;
                    switch (direction) {
                        case 1: { // UP
                            int edge = searchRect[1];
                            if (HitTest.contains(page.cursorX, edge, cx, cy, cw, ch)) {
                                page.cursorY = edge;
                                break;
                            }
                            page.cursorY = cy + 2;
                            if (cx > page.cursorX) page.cursorX = (short)(cx + 2);
                            if (cx + cw < page.cursorX) page.cursorX = (short)(cx + cw - 2);
                            break;
                        }
                        case 2: { // LEFT
                            int edge = searchRect[0];
                            if (HitTest.contains(edge, page.cursorY, cx, cy, cw, ch)) {
                                page.cursorX = (short) edge;
                                break;
                            }
                            page.cursorX = (short)(cx + 2);
                            if (cy > page.cursorY)       page.cursorY = cy;
                            if (cy + ch < page.cursorY)  page.cursorY = cy + ch;
                            break;
                        }
                        case 5: { // RIGHT
                            int edge = searchRect[0] + searchRect[2];
                            if (HitTest.contains(edge, page.cursorY, cx, cy, cw, ch)) {
                                page.cursorX = (short) edge;
                                break;
                            }
                            page.cursorX = (short)(cx + cw - 2);
                            if (cy > page.cursorY)       page.cursorY = cy;
                            if (cy + ch < page.cursorY)  page.cursorY = cy + ch;
                            break;
                        }
                        case 6: { // DOWN
                            int edge = searchRect[1] + searchRect[3];
                            if (HitTest.contains(page.cursorX, edge, cx, cy, cw, ch)) {
                                page.cursorY = edge;
                                break;
                            }
                            page.cursorY = cy + ch - 3;
                            if (cx > page.cursorX)       page.cursorX = (short)(cx + 2);
                            if (cx + cw < page.cursorX)  page.cursorX = (short)(cx + cw - 2);
                            break;
                        }
                        default:
                            break;
                    }
                }

                if (directionCleared || bestIndex != -1) {
                    moved = true;
                }
                ranges.removeAllElements();
            }

            // Nothing new under the cursor -- drop the selection and step the cursor on.
            if (mode != 2 && (!moved || page.cursorX == startX && page.cursorY == startY
                    || direction == 1 && page.cursorY >= startY || direction == 6 && page.cursorY <= startY
                    || direction == 2 && page.cursorX >= startX || direction == 5 && page.cursorX <= startX)) {
                page.selectedNode  = null;
                page.focusIndex = -1;
                page.stateCode = 100;
                if (direction == 2) {
                    page.cursorX = (short) Math.min(page.cursorX, startX);
                    page.cursorX -= tinyW;
                } else if (direction == 5) {
                    page.cursorX = (short) Math.max(page.cursorX, startX);
                    page.cursorX += tinyW;
                } else if (direction == 1) {
                    page.cursorY = Math.min(page.cursorY, startY);
                    page.cursorY -= tinyH;
                } else if (direction == 6) {
                    page.cursorY = Math.max(page.cursorY, startY);
                    page.cursorY += tinyH;
                }
            }

            // Clamp cursor to content boundaries.
            int bound;
            if (page.cursorX > (bound = page.contentWidth - 4)) {
                page.cursorX = (short) bound;
            } else if (page.cursorX < 0) {
                page.cursorX = 0;
            }
            if (page.cursorY > (bound = Math.max(page.contentHeight, page.viewHeight) - 4)) {
                page.cursorY = bound;
            } else if (page.cursorY < 0) {
                page.cursorY = 0;
            }

            // Scroll page to keep cursor visible.
            switch (direction) {
                case 1: // UP
                    if (page.cursorY > page.scrollY && (page.cursorY <= smallH || page.cursorY >= page.scrollY + smallH))
                        break;
                    outerScrolled = scrollRelative(0, page.cursorY - startY);
                    break;
                case 2: // LEFT
                    if (page.cursorX >= page.scrollX && (page.cursorX <= smallW || page.cursorX >= page.scrollX + smallW))
                        break;
                    outerScrolled = scrollRelative(page.cursorX - startX, 0);
                    break;
                case 5: // RIGHT
                    if (page.cursorX < page.scrollX + page.viewWidth
                            && (page.cursorX >= Math.max(page.contentWidth, page.viewWidth) - smallW
                                || page.cursorX <= page.scrollX + page.viewWidth - smallW))
                        break;
                    outerScrolled = scrollRelative(page.cursorX - startX, 0);
                    break;
                case 6: // DOWN
                    if (page.cursorY < page.scrollY + page.viewHeight
                            && (page.cursorY >= Math.max(page.contentHeight, page.viewHeight) - smallH
                                || page.cursorY <= page.scrollY + page.viewHeight - smallH))
                        break;
                    outerScrolled = scrollRelative(0, page.cursorY - startY);
                    break;
                default:
                    break;
            }

            // Inside a wide block, scroll horizontally to bring its edge into view.
            if (mode != 1 && page.mode == 1) {
                short savedScrollX = page.targetScrollX;
                int   savedScrollY = page.targetScrollY;
                short savedW       = page.viewWidth;
                short savedH       = page.viewHeight;
                boxOut[0] = page.root;
                idxOut[0] = -1;
                int[] scanRect = {
                    savedScrollX, savedScrollY, savedW, savedH
                };
                byte[] outerInfo;
                do {
                    if ((outerInfo = findFrom(page.root, 8388608L,
                            scanRect, boxOut, idxOut, -1)) != null) {
                        int[] position;
                        int outerStartX = (position = page.getElementPosition(boxOut[0], idxOut[0]))[0];
                        int outerStartY = position[1];
                        int outerW      = LayoutBox.getWidth(page, boxOut[0], idxOut[0]);
                        int outerHeight = LayoutBox.getHeight(page, boxOut[0], idxOut[0]);
                        if (HitTest.contains(page.cursorX, page.cursorY, outerStartX, outerStartY, outerW, outerHeight)) {
                            if ((direction == 1 || direction == 6 || direction == 2) && page.cursorX <= outerStartX + outerW - (outerW >> 2)
                                    && !HitTest.contains(outerStartX, outerStartY, savedScrollX, savedScrollY,
                                    savedW, savedH)) {
                                // Block's left edge is out of view -- scroll to it.
                                outerScrolled = scrollPixels(outerStartX, page.targetScrollY);
                            }
                            if (direction != 1 && direction != 6 && direction != 5 || page.cursorX < outerStartX + (outerW >> 2)
                                    || HitTest.contains(outerStartX + outerW, outerStartY,
                                    savedScrollX, savedScrollY, savedW, savedH)) {
                                break;
                            }
                            // Block's right edge is out of view -- scroll to bring it in.
                            outerScrolled = scrollPixels(outerStartX + outerW - savedW + 1, page.targetScrollY);
                            break;
                        }
                    }
                } while (outerInfo != null);
            }
        } catch (Exception e) {
            // Ignore; keep current state.
        }

        byte[] selItem  = Page.getRecord(page.selectedNode, page.focusIndex);
        byte[] lastItem = Page.getRecord(page.lastFocusBox, page.lastFocusIndex);
        if (selItem != null && selItem[0] == 54
                || lastItem != null && lastItem[0] == 54) {
            redrawCode = 4;
        }
        int focusCode;
        if (!outerScrolled) {
            if (page.cursorY == 0 && direction == 1 && mode == 1
                    && Flags.isSet(state[0], 1)) {
                return 32;
            }
            if (page.cursorY == 0 && Flags.isSet(state[0], 1) && direction == 1) {
                // Cursor at top of page -- leave the page content.
                page.selectedNode  = null;
                page.focusIndex = -1;
                page.stateCode = 104;
                state[0] = Flags.setFlags(state[0], 6);
                state[0] = Flags.clearFlags(state[0]);
                focusCode = redrawCode | 0x20;
            } else {
                state[0]  = 0;
                focusCode = redrawCode | 0x20;
            }
        } else {
            focusCode = redrawCode | 2;
        }
        return focusCode;
    }

    /** Scrolls the panel vertically by the given delta. */
    private boolean scrollVertical(int dy) {
        if (!page.canZoom()) return false;
        int oldScroll = page.targetZoomY;
        int h         = page.zoomScale(page.viewHeight);
        int total     = Math.max(page.contentHeight, page.zoomScale(page.viewHeight));
        page.targetZoomY += dy;
        int maxY      = total - h;
        if (page.targetZoomY > maxY) {
            page.targetZoomY = maxY;
        } else if (page.targetZoomY < 0) {
            page.targetZoomY = 0;
        }
        return oldScroll != page.targetZoomY;
    }

    /** Scrolls the panel one full screen in the given vertical direction. */
    public final boolean pageScroll(int dir) {
        return scrollVertical(dir * page.zoomScale(page.viewHeight));
    }

    // ----------------------------------------------------------------
    //  Key scrolling
    // ----------------------------------------------------------------

    /**
     * Scrolls based on a key event and returns the redraw code.
     * At the top of the page, moving up may leave the page content.
     */
    public final int handleScroll(int mode, int kind, int dx, int dy, int[] flags) {
        int code = 0;
        if (!page.isNavigable()) {
            return code;
        }

        if (page.scrollY == 0 && kind == 1 && mode == 1 && Flags.isSet(flags[0], 1)) {
            return 0;
        }

        if (page.edgeState == 0 && kind == 6) {
            page.edgeState = 1;
            return 0;
        }

        if (page.scrollY < page.zoomY) {
            page.targetScrollY = page.zoomY + Math.abs(dy);
            return 2;
        }

        int bottomPos = page.scrollY + page.viewHeight;
        int limit     = page.zoomY + page.zoomScale(page.viewHeight);

        if (bottomPos > limit) {
            page.targetScrollY = page.toContentY(page.viewHeight - (page.viewHeight >>> 4) - page.scaledLength(page.viewHeight));
            return 2;
        }

        boolean scrolled = moveScroll(dx, dy, true);

        if (!scrolled && page.scrollY == 0 && Flags.isSet(flags[0], 1) && kind == 1) {
            page.edgeState = 0;
            flags[0] |= 6;
            flags[0] &= ~1;
            code = 32;
        } else if (!scrolled) {
            code = 32;
        } else {
            code     = 2;
            flags[0] = 0;
        }

        return code;
    }

    // ----------------------------------------------------------------
    //  Popup lists
    // ----------------------------------------------------------------

    /**
     * Builds a popup list from the options of a SELECT item and shows it.
     * Returns the redraw code.
     */
    private int buildSelectList(byte[] item) {
        if (Flags.isSet(LayoutBox.getField(item, 22), 1))
            return 0;

        Vector line     = itemsOf(item);
        char[] chosen   = charsWith(page.fields, item, 1);
        byte   flags    = (byte) LayoutBox.getField(item, 22);
        int    start    = LayoutBox.getAttrValue(item, Page.SELECT_ATTRS, 0);
        int    count    = LayoutBox.getAttrValue(item, Page.SELECT_ATTRS, 1);
        boolean isMulti = Flags.isSet(flags, 8);
        int style = isMulti ? 5 : 4;

        StringBuffer buf = new StringBuffer();
        Vector options = new Vector(count);

        for (int i = 0; i < count; i++) {
            boolean checked = false;
            byte[] option;
            if ((option = (byte[]) line.elementAt(start + i))[0] == 10) {
                if (isMulti) {
                    for (int j = 0; j < chosen.length; j++) {
                        if (chosen[j] == i) {
                            checked = true;
                            break;
                        }
                    }
                } else {
                    checked = i == chosen[0];
                }
                LayoutBox.appendAttrText(option, Page.OPTION_ATTRS, 0, buf);
                String primary = buf.toString();

                buf.setLength(0);
                LayoutBox.appendAttrText(option, Page.OPTION_ATTRS, 2, buf);
                String secondary = buf.toString();

                buf.setLength(0);
                options.addElement(new Object[]{primary, secondary, new int[]{ checked ? 1 : 0 }});
            }
        }

        if ("34".equals(readString(item, 0))) {
            style |= 0x14;
        }

        PageWindow.showPopupList(options, style);
        return 62;
    }

    /**
     * Follows the item's link when flag bit 2 of the item is set.
     */
    public final boolean dispatchRecord(byte[] item) {
        if (Flags.isSet(LayoutBox.getField(item, 22), 2)) {
            return executeLink(item, BrowserScreen.getInstance(), BrowserScreen.getInstance().getCurrentTab());
        }
        return false;
    }

    // ----------------------------------------------------------------
    //  Action dispatch
    // ----------------------------------------------------------------

    /**
     * Runs the commands stored in this item: expanding or collapsing
     * sections and moving the selection.
     */
    private int runScript(byte[] item) {
        int loc = LayoutBox.getAttrValue(item, Page.SCRIPT_ATTRS, 3);
        int size = StreamUtil.readShortAt(item, loc);
        loc += 2;

        int end = loc + size;
        while (loc < end) {
            byte cmd    = item[loc++];
            byte length = item[loc++];

            switch (cmd) {
                case 101: { // EXPAND: open the matching section and push later items down
                    int group = StreamUtil.readShortAt(item, loc);
                    LayoutBox[] box = new LayoutBox[1]; box[0] = page.root;
                    int[] index = new int[1]; index[0] = -1;
                    byte[] section;
                    boolean entered = false;
                    int delta  = -1;
                    do {
                        if ((section = findFrom(page.root, 33554432L, null, box, index, 1)) != null) {
                            int v = LayoutBox.getAttrValue(section, Page.SECTION_ATTRS, 0);
                            if (v == group) {
                                LayoutBox.setAttrValue(section, Page.SECTION_ATTRS, 1, 0);
                                delta = box[0].heights[index[0]];
                                entered = true;
                            } else if (entered) {
                                box[0].setPosition(index[0], box[0].xPositions[index[0]], box[0].yPositions[index[0]] + delta);
                            }
                        }
                    } while (section != null);
                    if (entered) {
                        page.contentHeight += delta;
                        page.setContentHeight(page.contentHeight);
                    }
                } break;
                case 104: { // COLLAPSE: close the matching section and pull later items up
                    int group = StreamUtil.readShortAt(item, loc);
                    LayoutBox[] box = new LayoutBox[1]; box[0] = page.root;
                    int[] index = new int[1]; index[0] = -1;
                    byte[] section;
                    boolean entered = false;
                    int delta  = -1;
                    do {
                        if ((section = findFrom(page.root, 33554432L, null, box, index, 1)) != null) {
                            int v = LayoutBox.getAttrValue(section, Page.SECTION_ATTRS, 0);
                            if (v == group) {
                                LayoutBox.setAttrValue(section, Page.SECTION_ATTRS, 1, 1);
                                delta = box[0].heights[index[0]];
                                entered = true;
                            } else if (entered) {
                                box[0].setPosition(index[0], box[0].xPositions[index[0]], box[0].yPositions[index[0]] - delta);
                            }
                        }
                    } while (section != null);
                    if (entered) {
                        page.contentHeight -= delta;
                        page.setContentHeight(page.contentHeight);
                    }
                } break;
                case 102: { // FOCUS: move selection to record with matching group ID
                    int groupId = StreamUtil.readShortAt(item, loc);
                    LayoutBox[] box = new LayoutBox[1]; box[0] = page.root;
                    int[] index = new int[1]; index[0] = -1;
                    byte[] script;
                    do {
                        if ((script = findFrom(page.root, 16777216L, null, box, index, 1)) != null
                                && LayoutBox.getAttrValue(script, Page.SCRIPT_ATTRS, 0) == groupId) {
                            page.selectedNode  = box[0];
                            page.focusIndex = index[0];
                            break;
                        }
                    } while (script != null);
                } break;
                default:
                    break;
            }
            loc += length;
        }

        int[] pos = page.getElementPosition(page.selectedNode, page.focusIndex);
        scrollPixels(pos[0], pos[1] - 4);
        page.version++;
        return 2;
    }

    /**
     * Resolves the item's URL against the current page and navigates to it.
     */
    private int openUrl(byte[] op) {
        try {
            int pos = LayoutBox.getAttrValue(op, Page.GOTO_ATTRS, 0);
            String url = UrlUtil.resolve(page.baseUrl, StringDecoder.decode(op, pos));
            BrowserScreen.getInstance().openUrlOrHome(url);
            return 2;
        } catch (Exception e) {
            return 0;
        }
    }

    // ----------------------------------------------------------------
    //  Field resets
    // ----------------------------------------------------------------

    /**
     * Clears the edited values of type-3 inputs on every line.
     */
    public final void clearChecks() {
        int lineCount = page.lines.size();
        for (int i = 0; i < lineCount; i++) {
            Vector row = (Vector) page.lines.elementAt(i);
            if (row.size() > 1)       clearEdits((byte[]) row.elementAt(1), 1);
        }
    }

    /**
     * Clears edited values on the line holding the given item.
     * mode=0: every item; mode=1: only type-3 text inputs.
     */
    private boolean clearEdits(byte[] record, int mode) {
        Vector line      = itemsOf(record);
        int    itemCount = line.size();
        int    valCount  = page.fields.size();
        boolean clearAll = mode == 0;
        boolean clearVal = mode == 1;

        for (int i = 1; i < itemCount; i++) {
            short  dataIndex;
            byte[] item = (byte[]) line.elementAt(i);
            if ((dataIndex = (short) LayoutBox.getField(item, 24)) < 0 || dataIndex >= valCount)
                continue;

            char[][] entry = entryAt(page.fields, dataIndex);
            if (clearAll) {
                entry[1] = null;
            } else if (clearVal && item[0] == 7 && LayoutBox.getAttrValue(item, Page.INPUT_ATTRS, 2) == 3) {
                entry[1] = null;
            }
        }
        return true;
    }

    // ----------------------------------------------------------------
    //  Request building
    // ----------------------------------------------------------------

    /** Builds a request item from a line. */
    public final Object[] buildItems(Vector line) {
        return buildItemsFor(line, null, 0);
    }

    /** Builds a request item for the given item. */
    public final Object[] buildItem(byte[] item, int textFlag) {
        Vector   line   = itemsOf(item);
        Object[] result = null;

        if (line != null) {
            result = buildItemsFor(line, item, textFlag);
        } else if (item[0] == 14) {
            String url = UrlUtil.normalize(LayoutBox.getAttrText(item, Page.ANCHOR_ATTRS, 0));
            String raw = LayoutBox.getAttrText(item, Page.ANCHOR_ATTRS, 1);
            String[][] names = new String[2][];

            if (!UrlUtil.isAbsolute(url)) {
                url = UrlUtil.resolve(page.baseUrl, url);
            }

            int loadType;
            if (page.isLocal()) {
                loadType = 0;
            } else if (page.isRemote()) {
                loadType = 0;
                names = collectNames(page.lines, item);
            } else {
                loadType = 1;
            }

            if (page.isSecure() || page.isCollecting()) {
                url = expand(url, item);
            }

            result = makeItemArray(url, 0, -1, null, raw, loadType,
                    textFlag, null, null, names[0], names[1], page.url);
        }
        return result;
    }

    /** Core builder used by buildItems and buildItem. */
    private Object[] buildItemsFor(Vector line, byte[] clicked, int textFlag) {
        return buildItemsImpl(line, clicked, textFlag, (byte) -1);
    }

    /** Builds a request item from a line, collecting its field names and values. */
    private Object[] buildItemsImpl(Vector line, byte[] clicked, int textFlag, byte listMode) {
        if (line == null) {
            return null;
        }

        Downloader downloader = null;

        // --- Extract form attributes (if this line is a form) ---
        byte[] formRecord = (byte[]) line.elementAt(0);
        String action     = null;
        String target     = null;
        String method     = null;
        int    enctype    = 0;
        int    scriptFlag = 0;

        if (formRecord != null && formRecord[0] == 16) {
            String rawAction = LayoutBox.getAttrText(formRecord, Page.FORM_ATTRS, 0);
            action     = UrlUtil.resolve(page.baseUrl, rawAction);
            target     = LayoutBox.getAttrText(formRecord, Page.FORM_ATTRS, 1);
            method     = LayoutBox.getAttrText(formRecord, Page.FORM_ATTRS, 2);
            enctype    = LayoutBox.getAttrValue(formRecord, Page.FORM_ATTRS, 3);
            scriptFlag = LayoutBox.getAttrValue(formRecord, Page.FORM_ATTRS, 4);
        }

        String[] pageNames  = null;
        String[] pageValues = null;
        Vector mapList   = new Vector();
        Vector valueList = new Vector();
        Vector controls  = new Vector();
        int    loadType;

        if (!this.page.isLocal() && !this.page.isRemote()) {
            loadType = 1;
        } else {
            loadType = 0;
        }

        String[] fieldMap;
        String[] fieldVals;
        if ((loadType = resolveMode(loadType, action,
                this.page.isSecure(), (byte) scriptFlag)) == 1) {
            int type = listMode == -1 ? (this.page.sendsPostfieldsOnly() ? 3 : 2) : (int) listMode;
            collectIntoWith(line, clicked, type, mapList, valueList, controls);
            fieldMap = new String[mapList.size()];
            mapList.copyInto(fieldMap);
            fieldVals = new String[valueList.size()];
            valueList.copyInto(fieldVals);
        } else {
            if (HtmlLexer.isNotEmpty(action) && !action.startsWith("http://command/command=lookfileList")) {
                downloader = new Downloader(BrowserScreen.getInstance(), page);
            }

            Vector lines = this.page.lines;
            String name;
            if (clicked != null && !this.page.isCollecting()
                    && (HtmlLexer.isNotEmpty(name = readString(clicked, 1)) || HtmlLexer.isNotEmpty(name = readString(clicked, 0)))) {
                mapList.addElement("clientAction");
                valueList.addElement(HtmlLexer.concat(name, ".click"));
            }

            String[][] names = collectNames(lines, clicked);
            pageNames  = names[0];
            pageValues = names[1];

            // If this is a form record, also collect its elements.
            if (formRecord != null) {
                collectIntoWith(line, clicked, 1, mapList, valueList, controls);
            }

            fieldMap = new String[mapList.size()];
            mapList.copyInto(fieldMap);
            fieldVals = new String[valueList.size()];
            valueList.copyInto(fieldVals);
            mapList.removeAllElements();
            valueList.removeAllElements();
        }

        // Record the item type of each collected field.
        byte[] kinds = new byte[controls.size()];
        for (int i = 0; i < kinds.length; i++) {
            byte[] control = (byte[]) controls.elementAt(i);
            if (control[0] == 7 && LayoutBox.getAttrValue(control, Page.INPUT_ATTRS, 2) == 3) {
                kinds[i] = (byte) -1;
            } else {
                kinds[i] = control[0];
            }
        }

        mapList.removeAllElements();
        valueList.removeAllElements();
        if (this.page.sendsPostfieldsOnly() || this.page.isCollecting()) {
            expandAll(fieldVals, line, clicked);
        }

        return makeFullItemArray(action, scriptFlag, method, enctype, target, null,
                loadType, textFlag, fieldMap, fieldVals, pageNames, pageValues,
                this.page.url, downloader, kinds);
    }

    /** Sets the original value of every type-6 item, resolving it through the downloader unless it starts with the command prefix. */
    public final void applyDefault(Downloader downloader) {
        Vector lines = page.lines;

        for (int i = 0; i < lines.size(); i++) {
            Vector line = (Vector) lines.elementAt(i);
            for (int j = 0; j < line.size(); j++) {
                byte[] item;
                if ((item = (byte[]) line.elementAt(j)) != null && item[0] == 6) {
                    String value = textOf(item);
                    short valueIndex = (short) LayoutBox.getField(item, 24);
                    if (HtmlLexer.isNotEmpty(value)) {
                        if (value.startsWith(BrowserSession.commandPrefix)) {
                            setCharsWith(valueIndex, value.toCharArray(), 0);
                        } else {
                            setCharsWith(valueIndex, downloader.resolve(value).toCharArray(), 0);
                        }
                    } else {
                        setCharsWith(valueIndex, new char[0], 0);
                    }
                }
            }
        }
    }

    /** Collects changed field names and values from all lines. */
    private String[][] collectNames(Vector lines, byte[] clicked) {
        int    lineCount = lines.size();
        Vector mapList   = new Vector();
        Vector valueList = new Vector();

        for (int i = 0; i < lineCount; i++) {
            collectInto((Vector) lines.elementAt(i), clicked, 0, mapList, valueList);
        }

        String[] mapArr = new String[mapList.size()];
        String[] valArr = new String[valueList.size()];
        mapList.copyInto(mapArr);
        valueList.copyInto(valArr);

        return new String[][]{mapArr, valArr};
    }

    // ----------------------------------------------------------------
    //  Request item factories
    // ----------------------------------------------------------------

    /** Creates a request item from explicit values. */
    public static Object[] makeItemArray(String url, int pageType, int encType,
            String charset, String postBody, int submitMode, int requestFlag,
            String[] postKey, String[] postValue, String[] pageKeys, String[] pageValues,
            String pageUrl) {
        return makeFullItemArray(url, pageType, null, encType, charset, postBody,
                submitMode, requestFlag, postKey, postValue, pageKeys, pageValues, pageUrl, null, null);
    }

    /** Full version with a downloader and field types. */
    private static Object[] makeFullItemArray(String url, int pageType, String method, int encType,
            String charset, String postBody, int submitMode, int requestFlag,
            String[] postKey, String[] postValue, String[] pageKeys, String[] pageValues,
            String pageUrl, Downloader downloader, byte[] fieldTypes) {
        Object[] request = new Object[14];
        request[0]  = url;
        request[1]  = method;
        request[2]  = charset;
        request[3]  = postBody;
        request[4]  = null;
        request[5]  = postKey;
        request[6]  = postValue;
        request[7]  = pageKeys;
        request[8]  = pageValues;
        request[9]  = new int[]{submitMode, requestFlag, pageType, encType};
        request[10] = pageUrl;
        request[11] = downloader;
        request[12] = fieldTypes;
        return request;
    }

    /** Creates a back-link entry for a tab and page. */
    public static Object[] makeItemFor(PageWindow tab, Page source, Page newPage) {
        return makeEntry(tab, source, 0, newPage);
    }

    /** Creates a back-link entry for the tab's active page. */
    public static Object[] makeItemAt(PageWindow tab, int targetMode, Page newPage) {
        return makeEntry(tab, tab.getActivePage(), targetMode, newPage);
    }

    /** Creates a back-link entry. */
    public static Object[] makeEntry(PageWindow tab, Page source, int targetMode, Page newPage) {
        return new Object[]{tab, source, new int[]{targetMode}, newPage};
    }

    /** Decides the submit mode for a request. */
    public static int resolveMode(int loadType, String url, boolean hasForm, byte scriptFlag) {
        int mode = loadType;

        if (HtmlLexer.isEmpty(url))      return loadType;
        if (!Config.formSubmitEnabled && loadType == 1) mode = 0;
        if (1 == scriptFlag && hasForm)      mode = 1;
        if (mode == 0 && ContextHelper.findContext(url, 1) != null) mode = 1;
        if (loadType == 3)         mode = 1;
        if (loadType == 1 && url.startsWith("http://command/command=")) mode = 0;
        if (loadType == 1 && HtmlLexer.startsWithIgnoreCase(url, "mailto:")) mode = 0;
        return mode;
    }

    /** Returns the page buffer for a submit mode. */
    public static Page deckFor(int loadType) {
        return Page.forMode(loadType == 0 ? 1 : (loadType == 0 || loadType == 3 ? 2 : 0));
    }

    /** Creates a simple item with just a URL. */
    public static Object[] makeSimpleItem(String url) {
        return makeItemWith(url, 0, 0);
    }

    /** Creates an item with URL, submit mode and request flag. */
    public static Object[] makeItemWith(String url, int submitMode, int requestFlag) {
        return makeItemArray(url, 0, -1, null, null, submitMode, requestFlag, null, null, null, null, null);
    }

    /** Creates an item carrying named POST parameters. */
    public static Object[] makeNamedItem(String[] postKey, String[] postValue) {
        return makeItemArray(null, 0, -1, null, null, 0, 0, postKey, postValue, null, null, null);
    }

    /** Looks up a value from parallel key/value arrays. */
    public static String findValue(String[] keys, String[] values, String lookupKey) {
        if (keys == null || values == null) return null;
        if (keys.length != values.length) return null;
        if (lookupKey == null) return null;
        int len = keys.length;
        for (int i = 0; i < len; i++) {
            if (lookupKey.equals(keys[i])) return values[i];
        }
        return null;
    }

    // ----------------------------------------------------------------
    //  Field collection
    // ----------------------------------------------------------------

    /** Collects all field names and values of the page (collection type 6). */
    public final String[][] collectAllNames() {
        Vector lines = page.lines;
        Vector mapList = new Vector();
        Vector valueList = new Vector();

        int size = lines.size();
        for (int i = 0; i < size; i++) {
            collectInto((Vector) lines.elementAt(i), null, 6, mapList, valueList);
        }

        String[] mapArr = new String[mapList.size()];
        String[] valArr = new String[valueList.size()];
        mapList.copyInto(mapArr);
        valueList.copyInto(valArr);
        return new String[][]{ mapArr, valArr };
    }

    /**
     * Collects name/value pairs from a line according to the collection type.
     */
    private void collectInto(Vector line, byte[] clicked, int type, Vector keys, Vector vals) {
        collectIntoWith(line, clicked, type, keys, vals, null);
    }

    /** Collects name/value pairs from a line according to the collection type, optionally recording the items. */
    private void collectIntoWith(
            Vector line, byte[] clicked, int type, Vector keys, Vector vals, Vector controls) {
        if (line == null || line.isEmpty()) {
            return;
        }

        int size = line.size();
        boolean isLookup = type == 0;
        boolean isMulti  = type == 1;
        boolean isPost   = type == 2;
        boolean filter   = type == 3;
        boolean isAttr   = type == 4;
        boolean collapse = type == 5;

        for (int i = 0; i < size; i++) {

            byte[] item = (byte[]) line.elementAt(i);
            if (item == null) continue;

            int flags = LayoutBox.getField(item, 22);

            if ((isMulti || isPost) && Flags.isSet(flags, 1)) continue;

            if (isMulti || isPost) {
                boolean isLink = item[0] == 13 || item[0] == 17;
                if (isLink && clicked != item) continue;
            }

            String name = readString(item, isLookup ? 1 : 0);
            if (HtmlLexer.isEmpty(name)) continue;

            // Type 0 skips unchanged values, except on type-6 items.
            if (isLookup) {
                short    dataIndex = (short) LayoutBox.getField(item, 24);
                char[][] entry     = entryAt(page.fields, dataIndex);
                boolean  unchanged = entry[1] == null || ArrayFill.arraysEqual(entry[0], entry[1]);
                if (unchanged && item[0] != 6) continue;
            }

            if (filter && item[0] != 18)       continue;
            if (isAttr && (item[0] != 9 && item[0] != 7)) continue;
            if (collapse && item[0] != 26)     continue;

            if (item[0] == 9) {
                Vector value = splitValues(page.fields, line, item, 2, type);
                int    count = value.size();
                if (isAttr && count > 1) {
                    StringBuffer buf = new StringBuffer();
                    for (int j = 0; j < count; j++) {
                        buf.append(value.elementAt(j));
                        if (j < count - 1) buf.append(";");
                    }
                    value.removeAllElements();
                    value.addElement(buf.toString());
                    count = value.size();
                }
                for (int j = 0; j < count; j++) {
                    keys.addElement(name);
                    vals.addElement(value.elementAt(j));
                    if (controls != null) controls.addElement(item);
                }
            } else {
                String value = textWith(page.fields, item, type);
                if (value != null) {
                    keys.addElement(name);
                    vals.addElement(value);
                    if (controls != null) controls.addElement(item);
                }
            }
        }
    }

    // ----------------------------------------------------------------
    //  Line and value helpers
    // ----------------------------------------------------------------

    /** Returns the line holding the given item. */
    public final Vector itemsOf(byte[] item) {
        return lineAt(indexOfLine(item));
    }

    /** Returns the line at the specified index. */
    public final Vector lineAt(int index) {
        if (index < 0 || index >= page.lines.size()) return null;
        return (Vector) page.lines.elementAt(index);
    }

    /** Returns the index of the line holding the item, or -1. */
    public final int indexOfLine(byte[] target) {
        for (int i = page.lines.size() - 1; i >= 0; i--) {
            Vector line = (Vector) page.lines.elementAt(i);
            for (int j = line.size() - 1; j >= 0; j--) {
                if ((byte[]) line.elementAt(j) == target)
                    return i;
            }
        }
        return -1;
    }

    /** Returns the index of the element in the line. */
    public static int indexOfElement(Vector line, byte[] target) {
        if (line == null || line.isEmpty()) return -1;
        for (int i=line.size()-1; i>=0; i--)
            if (((byte[]) line.elementAt(i))==target) return i;
        return -1;
    }

    /** Returns the text value of the given item. */
    public final String textOf(byte[] item) {
        return textWith(page.fields, item, 2);
    }

    /** Returns the text value of the given item. */
    public static String textOfElement(Vector fields, byte[] item) {
        return textWith(fields, item, 2);
    }

    /**
     * Returns the value text of the given item for the collection type.
     */
    private static String textWith(Vector fields, byte[] item, int type) {
        charsWith(fields, item, 1);
        String res = null;

        switch (item[0]) {
            case 4:
            case 5: {
                char[] value = charsWith(fields, item, 1);
                if (type == 0) {
                    res = (value[0] == '1') ? "check" : "uncheck";
                    break;
                }
                if (value[0] == '1') {
                    res = LayoutBox.getAttrText(item, Page.CHECK_ATTRS, 0);
                }
                if (type == 6 && item[0] == 4) {
                    res = HtmlLexer.nullToEmpty(res);
                }
                break;
            }
            case 6:
            case 13:
            case 17:
            case 18: {
                if (type != 0 && type != 1) {
                    res = new String(charsWith(fields, item, 1));
                    break;
                }
                char[] edit;
                if ((edit = charsWith(fields, item, 0)) != null) {
                    res = new String(edit);
                }
                break;
            }
            case 7:
            case 26: {
                char[] value = charsWith(fields, item, 1);
                res = new String(value);
                break;
            }
            default:
                break;
        }
        return res;
    }

    /** Returns a copy of the original value, or the edited value if there is one. */
    private static char[] charsAt(Vector fields, int index) {
        char[][] entry = entryAt(fields, index);
        char[] res;
        if(entry[1] ==null) {
            res = new char[entry[0].length];
            System.arraycopy(entry[0], 0, res, 0, entry[0].length);
        }else {
            res = entry[1];
        }
        return res;
    }

    /** Returns the current value of the item. */
    public static char[] charsOf(Vector fields, byte[] item) {
        return charsWith(fields, item, 1);
    }

    /** Returns the item's value: 1 current, 2 edited, otherwise original. */
    public static char[] charsWith(Vector fields, byte[] item, int type) {
        char[][] entry = entryAt(fields, (short)LayoutBox.getField(item, 24));

        if(type ==1) {
            if(entry[1]==null) {
                return entry[0];
            }
            return entry[1];
        }
        if(type == 2) {
            return entry[1];
        }
        return entry[0];
    }

    /** Returns the original/edited value pair at the given index. */
    private static char[][] entryAt(Vector fields, int index) {
        return (((char[][])fields.elementAt(index)));
    }

    /** Reads the item's name string (type 0) or second name string (otherwise). */
    private static String readString(byte[] item, int type) {
        short off = (short)LayoutBox.getField(item, (type==0)?20:21);
        if(off == -1) {
            return null;
        }
        int length = StreamUtil.readShortAt(item, off);
        StringBuffer res = new StringBuffer(length>>1);
        StringDecoder.decode(item, off+2, StreamUtil.readShortAt(item, off), res);
        return res.toString();
    }

    /** Joins the selected indices of a SELECT item with ';'. */
    public static String joinValues(Vector fields, Vector line, byte[] select) {
        Vector res = splitValues(fields, line, select, 0, 2);

        int count = res.size();
        if(count > 0) {
            StringBuffer buf = new StringBuffer();
            for(int i=0;i<count;i++) {
                buf.append(res.elementAt(i));
                if(count > 1 && i < count -1) {
                    buf.append(";");
                }
            }
            return buf.toString();
        }
        return null;
    }

    /** Lists a SELECT item's chosen values: indices for type 0, otherwise option texts. */
    private static Vector splitValues(Vector fields, Vector line, byte[] select, int index, int type) {
        char[] chosen = charsWith(fields, select, 1);
        int length=chosen.length;

        Vector res = new Vector();
        int start = LayoutBox.getAttrValue(select, Page.SELECT_ATTRS, 0);
        int count = LayoutBox.getAttrValue(select, Page.SELECT_ATTRS, 1);
        boolean isMulti = Flags.isSet((byte) flagsOf(select), 8);

        try{
            if(type == 0) {
                if(isMulti){
                    for(int i=0;i<length;i++)
                        res.addElement(Integer.toString(chosen[i]));
                    for(int i=0;i<count-length;i++)
                        res.addElement("");
                }else{
                    res.addElement(Integer.toString(chosen[0]));
                }
            }else{
                StringBuffer buf = new StringBuffer();
                for(int i=0;i<length;i++){
                    int idx= chosen[i]+start;
                    byte[] item;
                    if(idx != -1 && (item = (byte[])line.elementAt(idx))[0] == 10){
                        if(index == 2)
                            LayoutBox.appendAttrText(item, Page.OPTION_ATTRS, 1, buf);
                        else
                            LayoutBox.appendAttrText(item, Page.OPTION_ATTRS, index, buf);
                        res.addElement(buf.toString());
                        buf.setLength(0);
                    }
                }
            }
        }catch(Exception e) {
            // ignore
        }
        return res;
    }

    /** Returns the flags field (22) of an item. */
    public static int flagsOf(byte[] item) {
        return LayoutBox.getField(item, 22);
    }

    /** Sets the value of the first item on the line with the given name. */
    public final boolean setValueByName(Vector line, String field, String value) {
        if (line == null || line.isEmpty() || HtmlLexer.isEmpty(field)) return false;

        int len = line.size();
        for (int i = 1; i < len; i++) {
            byte[] item = (byte[]) line.elementAt(i);
            if (field.equals(readString(item, 1))) {
                setCharsWith((short) LayoutBox.getField(item, 24),
                        value == null ? null : value.toCharArray(), 1);
                return true;
            }
        }
        return false;
    }

    /** Sets the edited value at the specified index. */
    public final void setChars(int index, char[] value) {
        setCharsWith(index, value, 1);
    }

    /** Sets the edited value (type 1) or the original value (otherwise) at the specified index. */
    public final void setCharsWith(int index, char[] value, int type) {
        if (index < 0) return;
        char[][] entry = (char[][]) page.fields.elementAt(index);
        char[] original = entry[0];

        if (type == 1) {
            if (ArrayFill.arraysEqual(value, original)) {
                entry[1] = null; // same as the original: no edit
            } else {
                entry[1] = value;
            }
        } else {
            entry[0] = value;
        }
    }

    /** Returns the value index (field 24) of an item. */
    public static int valueIndexOf(byte[] item) {
        return LayoutBox.getField(item, 24);
    }

    // ----------------------------------------------------------------
    //  Variable expansion
    // ----------------------------------------------------------------

    /**
     * Expands variable templates like $name, $(name) or $(name:option).
     */
    public static String expandVars(String value, int mode, int offset) {
        while (!HtmlLexer.isEmpty(value)) {
            // Find the next $ at or after offset.
            int idx = value.indexOf('$', offset);
            if (idx == -1) {
                return value;
            }

            int next      = 0;
            int finish    = value.length();
            int nameStart = idx + 1;
            int nameEnd   = nameStart;
            int tailStart = finish;

            // Scan the variable name.
            for (int i = nameStart; i < finish; i++) {
                char c = value.charAt(i);
                if (c == ')') {
                    tailStart = nameEnd + 1;
                    break;
                }
                if (c == '(') {
                    nameStart++;
                } else {
                    if (c == '$') {
                        tailStart = nameEnd;
                        if (nameStart == nameEnd) {
                            next++; // "$$" leaves a literal '$'
                        }
                        break;
                    }
                    if (!((c >= 'a' && c <= 'z')
                            || (c >= 'A' && c <= 'Z')
                            || (c >= '0' && c <= '9')
                            || c == '_' || c == '-'
                            || c == ':' || c == '.')) {
                        tailStart = nameEnd;
                        break;
                    }
                }
                nameEnd++;
            }

            String inner = value.substring(nameStart, nameEnd);
            String vstr  = "";

            if (mode == 1) {
                int colon = inner.indexOf(':');
                if (colon != -1) {
                    inner = inner.substring(0, colon);
                }
                if (Page.variables.get(inner) != null) {
                    vstr = (String) Page.variables.get(inner);
                }
            } else {
                vstr = HtmlLexer.concat("$(", inner, ")");
            }

            next += idx + vstr.length();

            // If the entire string matched, replace it. Otherwise, splice.
            if (idx == 0 && tailStart == finish) {
                value = vstr;
            } else {
                value = HtmlLexer.concat(
                        value.substring(0, idx), vstr, value.substring(tailStart)).toString();
            }

            offset = next;
        }

        return value;
    }

    private void expandAll(String[] values, Vector line, byte[] clicked) {
        scanRows(line, clicked);
        final int count = values.length;
        for (int i= 0; i < count; i++)
            values[i] = expandVars(values[i], 1, 0);
    }

    // ----------------------------------------------------------------
    //  Variable scanning
    // ----------------------------------------------------------------

    /** Expands all variables in the given string. */
    public final String expand(String value, byte[] clicked) {
        if (HtmlLexer.isEmpty(value))
            return value;
        if (value.indexOf('$') == -1)
            return value;
        scanRows(null, clicked);
        return expandVars(value, 1, 0);
    }

    /**
     * Stores the current field values of the page as template variables.
     */
    private void scanRows(Vector formLine, byte[] clicked) {
        Vector lines     = page.lines;
        Vector mapList   = new Vector();
        Vector valueList = new Vector();
        Vector controls  = new Vector();
        int    lineCount = lines.size();

        // Type-26 items of the given line first.
        collectIntoWith(formLine, clicked, 5, mapList, valueList, controls);

        // Then the inputs and selects of all other lines.
        for (int i = 0; i < lineCount; i++) {
            Vector line = (Vector) lines.elementAt(i);
            if (formLine != line) {
                collectIntoWith(line, clicked, 4, mapList, valueList, controls);
            }
        }

        // Store each collected name/value as a variable.
        int count = mapList.size();
        for (int i = 0; i < count; i++) {
            byte[] item = null;
            if (i < controls.size()) {
                item = (byte[]) controls.elementAt(i);
            }
            String key = (String) mapList.elementAt(i);
            String val = (String) valueList.elementAt(i);

            if (item == null || item[0] != 7) {
                val = expandVars(val, 1, 0);
            }
            Page.variables.put(key, val);
        }

        mapList.removeAllElements();
        valueList.removeAllElements();
    }

    // ----------------------------------------------------------------
    //  Pending focus
    // ----------------------------------------------------------------

    /**
     * Moves the selection to the pending item once the page is no longer busy.
     */
    public final void applyDefaultPending() {
        if (page.busyCount > 0) {
            return;
        }
        if (page.pendingMode == -1)
            return;

        LayoutBox[] box   = { page.pendingNode };
        int[]       index = { page.pendingIndex };
        byte[]      item  = findFrom(page.root, Page.FOCUS_MASK, null, box, index, 1);
        page.lastNode = box[0];
        page.lastIndex = index[0];

        if (item == null) {
            return;
        }

        if (page.pendingMode == 0) {
            if (page.isFocusable(box[0], index[0])) {
                page.selectedNode = page.lastFocusBox = box[0];
                page.focusIndex = page.lastFocusIndex = index[0];
            }
        } else {
            focusItem(box[0], index[0], page.pendingMode);
        }
    }

    // ----------------------------------------------------------------
    //  Input cache (for auto-filled fields)
    // ----------------------------------------------------------------

    /** Returns the text of a cache entry (after its two key shorts). */
    private static String stringFromChars(char[] entry) {
        return new String(entry, 4, entry.length - 4);
    }

    /**
     * Looks up a cached value by URL hash and field name.
     */
    public static String findChars(int key, String name) {
        if (!HtmlLexer.isNotEmpty(name)) return null;
        int hash = name.hashCode();

        for (int i = 0; i < inputCache.size(); i++) {
            char[] entry = (char[]) inputCache.elementAt(i);
            if (StreamUtil.readShortAt(entry, 0) == key && StreamUtil.readShortAt(entry, 2) == hash) {
                return stringFromChars(entry);
            }
        }
        return null;
    }

    /** Clears the input cache. */
    public static void clearCache() {
        inputCache.removeAllElements();
    }

    /**
     * Serializes the input cache to a byte array for persistent storage.
     */
    public static byte[] saveCache() {
        if (Config.formCacheMode == 2) return null;

        int total      = 0;
        int groupKey   = 0;
        int groupStart = 0;

        int limit = Config.getLimit();
        if (limit >= 2048) limit = 2048;

        // Once the stored size passes the limit, drop the overflowing group and all after it.
        for (int i = 0; i < inputCache.size(); i++) {
            char[] entry = (char[]) inputCache.elementAt(i);
            int key = StreamUtil.readShortAt(entry, 0);
            if (groupKey != key) {
                groupStart = i;
                groupKey = key;
            }
            total += entry.length << 1;
            if (total > limit) {
                for (int j = inputCache.size() - 1; j >= groupStart; j--)
                    inputCache.removeElementAt(j);
                break;
            }
        }

        ByteArrayOutputStream baos = null;
        DataOutputStream      dos  = null;
        try {
            baos = new ByteArrayOutputStream();
            dos  = new DataOutputStream(baos);

            // Write the entry count.
            int count = inputCache.size();
            dos.writeShort(count);

            for (int k = 0; k < count; k++) {
                char[] entry = (char[]) inputCache.elementAt(k);
                dos.writeShort(entry.length);
                for (int i = 0; i < entry.length; i++)
                    dos.writeChar(entry[i]);
            }
            return Compressor.compress(baos.toByteArray());
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtil.close(baos);
            StreamUtil.close(dos);
        }
    }

    /** Deserializes the input cache from a byte array. */
    public static void loadCache(byte[] data) {
        if (data == null) return;
        ByteArrayInputStream bais = null;
        DataInputStream      dis  = null;

        try {
            Compressor.decompress(data);
            bais = new ByteArrayInputStream(data);
            dis  = new DataInputStream(bais);

            short count = dis.readShort();
            for (int k = 0; k < count; k++) {
                char[] entry = new char[dis.readShort()];
                for (int i = 0; i < entry.length; i++) {
                    entry[i] = dis.readChar();
                }
                inputCache.addElement(entry);
            }
        } catch (Exception e) {
            return;
        } finally {
            StreamUtil.close(bais);
            StreamUtil.close(dis);
        }
    }

    /** Stores the marked field values of a request in the input cache. */
    public static void applyCache(Object[] request, String cmd) {
        int      urlHash  = hashKey((String) request[0]);
        String[] names    = (String[]) request[5];
        String[] values   = (String[]) request[6];
        byte[]   types    = (byte[])   request[12];

        // Mode "2" replaces the entries stored for this URL.
        if (cmd.equals("2")) {
            for (int i = inputCache.size() - 1; i >= 0; i--) {
                if (StreamUtil.readShortAt((char[]) inputCache.elementAt(i), 0) == urlHash)
                    inputCache.removeElementAt(i);
            }
        }

        // Store each type-7 or type -1 field, newest first.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == 7 || types[i] == -1) {
                int field = types.length == names.length ? i : i + 1;
                int fieldHash = names[field].hashCode();
                String value = values[field];
                char[] chars = value == null ? new char[0] : value.toCharArray();

                char[] entry = new char[4 + chars.length];
                StreamUtil.writeShortAt(entry, 0, urlHash);
                StreamUtil.writeShortAt(entry, 2, fieldHash);
                for (int j = 4; j < entry.length; j++)
                    entry[j] = chars[j - 4];
                inputCache.insertElementAt(entry, 0);

                if (types[i] == -1) return;
            }
        }
    }

    // ----------------------------------------------------------------
    //  Cache key helpers
    // ----------------------------------------------------------------

    private static String appendMarkup(String name, String choice) {
        StringBuffer buf = new StringBuffer(name);
        buf.append("`");
        buf.append(Strings.get(161));
        buf.append(":");
        buf.append("`");
        buf.append(Strings.get(162));
        buf.append(":");
        buf.append("`");
        buf.append(choice);
        return buf.toString();
    }

    /** Returns a hash key for a URL, stripping the query string. */
    public static int hashKey(String url) {
        if (!HtmlLexer.isNotEmpty(url)) return 0;
        int idx  = url.indexOf('?');
        String base = idx >= 0 ? url.substring(0, idx) : url;
        return base.hashCode();
    }

    /**
     * The text of raw page bytes in the page's charset (a String name; UTF-8 when null), or null when the charset is
     * not known here or the bytes are not text in it. mode 2 asks for the whole text.
     */
    public static String decode(Object encoding, byte[] data, int mode) {
        if (data == null) {
            return null;
        }
        try {
            String text = new String(data, 0, mode == 2 ? data.length : Math.min(data.length, 1024),
                    encoding == null ? "UTF-8" : encoding.toString());
            return text.indexOf('\u0000') >= 0 ? null : text;
        } catch (Exception e) {
            return null;
        }
    }
}
