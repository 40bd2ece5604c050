/*
 * Implements text selection over a laid-out page using two carets, an anchor and a focus, each
 * stored as a layout box plus an item index and a character index. Keys, pointer presses and
 * drags, commands and start() reach processEvent through dispatch or handleEvent, and its
 * four-state machine goes from placing the first caret to dragging either end. After each caret
 * move, recomputeSelection rebuilds the ordered list of covered records and the character count,
 * and checks them against the size limit set by start(). The painting methods read the same shared
 * state to draw handles, per-record highlight ranges and a magnifier strip. runScrollLoop, run by
 * a worker thread and woken through wait/notify on this object, keeps moving a dragged caret while
 * the pointer rests near a screen edge.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Only one instance exists, and it is built when the class loads (INSTANCE), so the constructor
 * runs against whatever tab and page are current at that moment.
 */
public final class SelectionManager {

    /**
     * States of the selection machine: IDLE has no selection, SELECTING waits for the first caret
     * to be confirmed, END_SEL lets the focus end move and START_SEL the anchor end. A press on
     * the other handle switches between END_SEL and START_SEL.
     */
    private static final byte IDLE = 0;
    private static final byte SELECTING = 1;
    private static final byte END_SEL = 2;
    private static final byte START_SEL = 3;

    // State: [0]=LayoutBox  [1]=int[]{startIdx, endIdx}
    private Object[] anchorState = null;
    /**
     * Second caret. Once the first caret is confirmed it starts at the same position and then
     * moves on its own, so either end may come first in document order.
     */
    private Object[] focusState = null;
    /**
     * Copies of the two carets as last drawn by paintHandles. recomputeSelection skips rebuilding
     * while the live carets still match them, and getRects uses them to repaint the old handle
     * area.
     */
    private Object[] startHandleState = null;
    private Object[] endHandleState = null;

    private Vector selectedNodes = null; // byte[] records covered by the selection
    /**
     * Number of selected characters, with each collapsed line break added by addBreak counting as
     * one; compared against maxSize.
     */
    private int selectedLength = 0;

    private byte state = IDLE;
    /**
     * Set by pause(). When a selection starts while paused, processEvent skips choosing an initial
     * caret. Cleared after every processed event.
     */
    private boolean paused = false;

    /**
     * Hit and repaint sizes of the start and end handles in pixels, replaced by the handle image's
     * size when Config supplies one.
     */
    private byte handleWidth = 16, handleHeight = 16;
    private byte endHandleWidth = 16, endHandleHeight = 16;

    private BrowserScreen screen = null;

    private static final SelectionManager INSTANCE = new SelectionManager();

    /**
     * Soft commands shown during selection; handleCommand tells them apart by identity.
     */
    private Action selectCommand = new Action(Strings.get(429), (short) -1);
    private Action menuCommand = new Action(Strings.get(430), (short) -1);
    private Action clearCommand = new Action(Strings.get(417), (short) -1);

    /**
     * Whether the current drag began on the start or end handle. In START_SEL or END_SEL a drag
     * moves a caret only when the matching flag is set.
     */
    private boolean startSelected = false;
    private boolean endSelected = false;

    /**
     * scrolling is true while the pointer rests in an edge zone and the worker should keep moving
     * the caret. waiting is true once the worker has entered its wait loop, so other methods know
     * they must notify it.
     */
    private boolean scrolling = false;
    private boolean waiting = false;
    /**
     * Worker that runs runScrollLoop; it is replaced only when the previous one is no longer
     * alive.
     */
    private WorkerThread scrollThread = null;

    /**
     * Last pointer position in page coordinates. Only pointer events update it, and runScrollLoop
     * shifts touchY by scrollStep on each tick.
     */
    private int touchX = 0;
    private int touchY = 0;

    /**
     * Caret the scroll worker keeps moving, either anchorState or focusState, as chosen by
     * scheduleMove.
     */
    private Object[] scrollState = null;

    /**
     * Pixels moved per auto-scroll tick: one line of the page's font plus its line spacing, fixed
     * at construction.
     */
    private int scrollStep = 0;
    /**
     * Height of the top and bottom edge zones, one fifth of the canvas; for example a 320-pixel
     * canvas gives 64-pixel zones.
     */
    private static final int scrollZone = BrowserScreen.canvasHeight / 5;

    /**
     * Pointer position in screen coordinates, read by isNearTop and isNearBottom; this class never
     * assigns it.
     */
    public static int screenX = 0;
    public static int screenY = 0;

    /**
     * Largest allowed selectedLength. It stays unbounded until start() sets it from the remaining
     * clipboard space.
     */
    private int maxSize = Integer.MAX_VALUE;
    /**
     * Set when a recompute went past maxSize. It ends the scroll worker's loop and makes moveCaret
     * refuse moves that would enlarge the selection.
     */
    private boolean overLimit = false;

    /**
     * Number of spaces inserted for type 30 records by the last getSelectedText call.
     */
    private int spaceCount = 0;

    /**
     * Reads the handle sizes from the handle image and builds the menu once; showMenu builds a
     * fresh menu on every call, so the result here is not kept.
     */
    private SelectionManager() {
        screen = BrowserScreen.getInstance();

        Image endImg;
        Image startImg;

        if ((startImg = (Config.getImage(53))) != null) {
            handleWidth = (byte) startImg.getWidth();
            handleHeight = (byte) startImg.getHeight();
        }

        if ((endImg = (Config.getImage(53))) != null) {
            endHandleWidth = (byte) endImg.getWidth();
            endHandleHeight = (byte) endImg.getHeight();
        }

        buildMenu();
        // Needs a current tab with an active page. One scroll tick equals one line of that page's
        // font plus its line spacing.
        Page page = screen.getCurrentTab().getActivePage();
        scrollStep = ByteUtil.fontHeight(page.font) + page.lineSpacing;
    }

    /**
     * Clears both slots in place, so any other holder of the same array also sees an empty state.
     */
    private static void resetPair(Object[] pair) {
        if (pair != null) {
            pair[0] = null;
            pair[1] = null;
        }
    }

    /**
     * Returns to IDLE. It drops both carets, their painted copies and the record list, restores
     * the tab's main menu and default command, and hides the status panel. Runs on clear, on
     * release and whenever event handling throws.
     */
    private void reset() {
        state = IDLE;
        resetPair(anchorState);
        resetPair(focusState);
        resetPair(startHandleState);
        resetPair(endHandleState);
        anchorState = null;
        focusState = null;
        startHandleState = null;
        endHandleState = null;
        if (selectedNodes != null) {
            selectedNodes.removeAllElements();
            selectedNodes = null;
        }

        selectedLength = 0;

        screen.getCurrentTab().setMenu(screen.mainMenu);
        screen.getCurrentTab().setCommands(screen.menuCommand, null);

        startSelected = endSelected = false;

        paused = false;

        screen.hidePanel();
    }

    /**
     * Body of the auto-scroll worker. While a selection is active and under the limit, it sleeps
     * in wait() until scheduleMove, release or the clear command notifies it. Otherwise it moves
     * scrollState one scrollStep toward the edge zone the screen pointer is in, once per 150 ms
     * tick. It returns once state is IDLE or overLimit is set.
     */
    public final void runScrollLoop() {
        Page page = screen.getCurrentTab().getActivePage();

        while (!overLimit && state != IDLE) {
            if (!scrolling) {
                try {
                    // waiting is set before taking the lock so scheduleMove notifies instead of
                    // starting a new thread. The condition is checked again under the lock, so a
                    // scroll request made after the outer check does not leave the worker asleep.
                    waiting = true;
                    synchronized (this) {
                        if (!scrolling && state != IDLE) {
                            wait();
                        }
                    }
                } catch (Exception re) {
                }
            } else if (isNearTop()) {
                // The caret moves to the point one step above the pointer, and touchY is updated
                // only afterwards so moveCaret still gets the old y as prevY. Example: touchY 40
                // and scrollStep 18 probe y 22 and leave touchY at 22.
                moveCaret(page, scrollState, touchX, touchY - scrollStep, touchY);
                recomputeSelection(page);
                touchY -= scrollStep;

                screen.repaintAll();
            } else if (isNearBottom()) {
                // Mirror of the upward step: the probe is one scrollStep below the pointer, and
                // touchY follows it.
                moveCaret(page, scrollState, touchX, touchY + scrollStep, touchY);
                recomputeSelection(page);
                touchY += scrollStep;

                screen.repaintAll();
            }

            // Sets the pace of both idle polling and scrolling at about one tick per 150 ms.
            ByteUtil.sleep(150L);
        }
    }

    /**
     * Stops auto-scrolling at the next tick; the worker then falls back to waiting.
     */
    public final void cancelScroll() {
        scrolling = false;
    }

    /**
     * Moves a dragged caret at once unless the screen pointer is in an edge zone, in which case
     * the scroll worker takes over the move. A touchY already within a fifth of the frame's top or
     * bottom takes the direct path even when the screen point is in an edge zone.
     */
    private void scheduleMove(Object[] selState, Page page, int x, int y, int prevY) {

        if (touchY > page.frameHeight - scrollZone || touchY < scrollZone) {
            scrolling = false;
            moveCaret(page, selState, x, y, prevY);
            recomputeSelection(page);
        } else if (!isNearBottom() && !isNearTop()) {
            scrolling = false;
            moveCaret(page, selState, x, y, prevY);
            recomputeSelection(page);
        } else {
            // near the top or bottom edge: let the worker thread keep scrolling
            scrolling = true;
            scrollState = selState;
            // Starts a worker the first time, or after the previous one ended. A live worker
            // parked in wait() is woken instead.
            if (scrollThread == null || !scrollThread.isAlive()) {
                scrollThread = new WorkerThread(19, null);
                waiting = false;
                scrollThread.start();
            } else if (waiting) {
                synchronized (this) {
                    notify();
                }
            }
        }
    }

    /**
     * Central state machine. event 0x01 marks a key event whose code is key; action 2 is a press
     * and 3 a drag at (x, y). inputType 0 starts a selection, 1 clears it and -1 is an ordinary
     * event. Returns false only when there is no active page, or when a drag in START_SEL or
     * END_SEL did not start on the matching handle. Any exception resets the selection. Every
     * handled call increments page.version and invalidates the screen so the highlight is redrawn.
     */
    private boolean processEvent(int event, int key, int action, int x, int y,
                                 int prevY, int inputType) {
        // Codes -2035 and 8 act as the confirm key here and in handleKeyInput; any up/down or
        // left/right key moves a caret.
        boolean arrowKey = (event == 0x01) && (KeyUtil.isUpDownKey(key) || KeyUtil.isLeftRightKey(key));
        boolean fireKey = (event == 0x01) && (key == -2035 || key == 8);
        boolean keyEvent = (event == 0x01);
        boolean pointerEvent = (action == 2 || action == 3 || action == 4);

        PageWindow window = null;
        Page page = null;

        if ((window = screen.getCurrentTab()) == null || (page = window.getActivePage()) == null) {
            return false;
        }

        boolean result = true;

        if (pointerEvent) {
            touchX = x;
            touchY = y;
        }

        try {
            if (inputType == 1) {
                reset();
            } else {
                switch (state) {
                    case IDLE: {
                        // Existing state arrays are reused when a selection was started before.
                        // Only their node slot is cleared, so old index pairs remain until a new
                        // caret is set.
                        if (inputType == 0) {
                            if (anchorState == null) {
                                anchorState = newState();
                                startHandleState = copyState(anchorState);
                            } else {
                                anchorState[0] = null;
                                startHandleState[0] = null;
                            }

                            if (focusState == null) {
                                focusState = newState();
                                endHandleState = copyState(endHandleState);
                            } else {
                                focusState[0] = null;
                                endHandleState[0] = null;
                            }

                            if (selectedNodes == null) {
                                selectedNodes = new Vector();
                            }
                            selectedNodes.removeAllElements();
                            selectedLength = 0;

                            // Unless paused, an initial caret is chosen at once (the focused
                            // record, the pointer, or the first visible text) and the confirm
                            // command is offered. While paused the anchor stays empty, and the
                            // first key or drag places it.
                            state = SELECTING;
                            if (paused) {
                                setCommands(null, clearCommand);
                            } else {
                                updateSelection(page);
                                setCommands(selectCommand, clearCommand);
                            }
                        }
                        break;
                    }

                    case SELECTING: {
                        if (keyEvent) {
                            // A key pressed while there is no anchor yet picks the initial caret
                            // first, so the key then acts on it.
                            if (isEmptyState(anchorState)) {
                                updateSelection(page);
                                setCommands(selectCommand, clearCommand);
                            }

                            // Confirming copies the anchor into the focus so both ends start at
                            // one spot. From END_SEL on, the focus moves and the anchor stays put.
                            if (fireKey) {
                                state = END_SEL;
                                setCommands(null, clearCommand);
                                assignState(focusState, anchorState);
                            } else if (arrowKey) {
                                extendSelection(page, anchorState, key);
                            }
                        } else if (pointerEvent) {
                            switch (action) {
                                case 2: {
                                    // A press away from the anchor's handle discards the anchor,
                                    // so the next drag places it anew under the pointer.
                                    if (!isEmptyState(anchorState) && !isInsideHandle(anchorState, page, touchX, touchY)) {
                                        anchorState[0] = null;
                                        setCommands(null, clearCommand);
                                    }
                                    break;
                                }
                                case 3: {
                                    // The first drag places the anchor at the nearest caret
                                    // position, copies it into the focus and switches to END_SEL
                                    // with the focus handle selected. The same drag then goes on
                                    // to stretch the selection.
                                    if (isEmptyState(anchorState)) {
                                        selectAt(page, touchX, touchY);
                                    }

                                    if (!isEmptyState(anchorState)) {
                                        assignState(focusState, anchorState);
                                        endSelected = true;
                                        state = END_SEL;
                                    }

                                    break;
                                }
                            }
                        }
                        break;
                    }

                    case END_SEL: {
                        if (keyEvent) {
                            if (fireKey) {
                                showMenu();
                            } else if (arrowKey) {
                                extendSelection(page, focusState, key);
                                recomputeSelection(page);
                            }
                        } else if (pointerEvent) {
                            switch (action) {
                                case 2: {
                                    // A press on the anchor handle switches to START_SEL.
                                    // Otherwise the focus handle is selected only if the press
                                    // lands on it, so the anchor wins where the two overlap.
                                    startSelected = isInsideHandle(anchorState, page, touchX, touchY);

                                    if (startSelected) {
                                        state = START_SEL;
                                    } else {
                                        endSelected = isInsideHandle(focusState, page, touchX, touchY);
                                    }
                                    break;
                                }
                                case 3: {
                                    // Drags that did not start on the focus handle change nothing
                                    // and report false.
                                    if (endSelected) {
                                        scheduleMove(focusState, page, touchX, touchY, prevY);
                                    } else
                                        result = false;

                                    break;
                                }
                            }
                        }
                        break;
                    }

                    case START_SEL: {
                        if (keyEvent) {
                            if (fireKey) {
                                showMenu();
                            } else if (arrowKey) {
                                extendSelection(page, anchorState, key);
                                recomputeSelection(page);
                            }
                        } else if (pointerEvent) {
                            switch (action) {
                                case 2: {
                                    // Mirror of END_SEL: here the focus handle is tested first,
                                    // and a press on it switches back to END_SEL.
                                    endSelected = isInsideHandle(focusState, page, touchX, touchY);

                                    if (endSelected) {
                                        state = END_SEL;
                                    } else {
                                        startSelected = isInsideHandle(anchorState, page, touchX, touchY);
                                    }
                                    break;
                                }
                                case 3: {
                                    if (startSelected) {
                                        scheduleMove(anchorState, page, touchX, touchY, prevY);
                                    } else
                                        result = false;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            reset();
        }

        // Any processed event ends a pause.
        paused = false;

        page.version++;

        screen.invalidate(44);

        return result;
    }

    /**
     * Chooses the first caret and writes it into anchorState, trying three sources in turn. First
     * the focused record, if its first box is visible; then the page's pointer position, if it has
     * one; then the first box found in the view minus its top eighth. If a caret was found, the
     * page is scrolled so it stays clear of the view edges.
     */
    private void updateSelection(Page page) {
        Vector pairs = page.getRefsAt(page.selectedNode, page.focusIndex);
        boolean picked = false;
        int[] view = {page.scrollX, page.scrollY, page.viewWidth, page.viewHeight};

        pick:
        {
            if (pairs != null && pairs.size() > 0) {
                Object[] pair = (Object[]) pairs.elementAt(0);
                int[] pos = (int[]) pair[1];
                if (HitTest.contains(pos[0], pos[1], view[0], view[1], view[2], view[3])) {
                    int startIdx = page.focusIndex;
                    byte[] data = Page.getRecord(page.selectedNode, startIdx);
                    // A focused record of type 14 is not used itself. The following records are
                    // scanned until one whose type bit is missing from the mask becomes the caret,
                    // or a type 15 record ends the search with nothing picked.
                    if (data[0] == 14) {
                        while (true) {
                            startIdx++;
                            data = Page.getRecord(page.selectedNode, startIdx);
                            if (data[0] == 15) {
                                break pick;
                            } else if ((1L << data[0] & 0xefffecefddd06L) != 1L << data[0]) {
                                setState(anchorState, page.selectedNode, startIdx, -1);
                                picked = true;
                                break pick;
                            }
                        }
                    } else {
                        setState(anchorState, page.selectedNode, startIdx, -1);
                        picked = true;
                    }
                }
            } else if (page.hasPointerPosition()) {
                if (HitTest.contains(page.pointerX, page.pointerY, view[0], view[1], view[2], view[3])) {
                    picked = selectAt(page, page.pointerX, page.pointerY);
                }
            }
        }

        if (!picked) {
            // Shrinks the search area from the top only: the top moves down by an eighth of the
            // view and the height shrinks by the same amount, so the bottom edge stays put.
            // Example: scrollY 0 and viewHeight 400 give a band from 50 to 400.
            view[1] += page.viewHeight >> 3;
            view[3] -= page.viewHeight >> 3;

            // find the first visible item in the shrunk view area
            LayoutBox[] pNode = new LayoutBox[1];
            int[] pIdx = new int[1];
            int[] matchPt = new int[2];
            pNode[0] = page.root;
            pIdx[0] = -1;
            Object[] bestAtom = null;
            for (; ; ) {
                // findFrom advances pNode/pIdx to the next matching record that meets the view, so
                // each pass of this loop handles one record in document order.
                byte[] data = page.form.findFrom(page.root, -4222119533468935L, view, pNode, pIdx, 1);
                if (data == null) {
                    break;
                }
                Vector inlineBoxes = page.getRefsAt(pNode[0], pIdx[0]);
                if (inlineBoxes != null) {
                    int spaceCursor = -1;
                    short[] wrapIndices = null;
                    int inlineCount = inlineBoxes.size();
                    for (int i = 0; i < inlineCount; i++) {
                        Object[] pair = (Object[]) inlineBoxes.elementAt(i);
                        byte[] boxData = (byte[]) pair[0];
                        // Consecutive type 32 boxes are fragments of one wrapped text. spaceCursor
                        // is 0 on the first fragment and counts up on later ones, and wrapIndices
                        // holds that text's break offsets. A box of any other type ends the run.
                        if (boxData[0] != 32 || spaceCursor != -1) {
                            if (boxData[0] == 32) {
                                spaceCursor++;
                            } else if (spaceCursor != -1) {
                                spaceCursor = -1;
                            }
                        } else {
                            spaceCursor = 0;
                            int spaceIdx = LayoutBox.getAttrValue(boxData, Page.TEXT_ATTRS, 1);
                            wrapIndices = (short[]) page.lineBreaks.elementAt(spaceIdx);
                        }
                        int[] bounds = (int[]) pair[1];
                        matchPt[0] = bounds[0];
                        matchPt[1] = bounds[1];
                        int height = bounds[3];
                        // A box qualifies if its top-left corner lies in the band, or if it
                        // reaches past the band's bottom, which catches a box that starts above
                        // the band and runs through it.
                        boolean inBounds = HitTest.contains(matchPt[0], matchPt[1], view[0], view[1], view[2], view[3])
                                || (matchPt[1] + height >= view[1] + view[3]);
                        if (inBounds) {
                            short wrapIdx = -1;
                            // The first fragment puts the caret before the text (-1), and the n-th
                            // later fragment uses the n-th break offset. Example: with breaks {12,
                            // 30}, the third fragment (spaceCursor 2) gives character index 30.
                            if ((boxData[0] == 32) && (spaceCursor != 0)) {
                                wrapIdx = wrapIndices[spaceCursor - 1];
                            }
                            bestAtom = newState();
                            setState(bestAtom, pNode[0], pIdx[0], wrapIdx);
                            break;
                        }
                    }
                    if (bestAtom != null) {
                        break;
                    }
                }
            }
            if (!isEmptyState(bestAtom)) {
                assignState(anchorState, bestAtom);
                picked = true;
            }
        }

        if (picked) {
            scrollToState(page, anchorState);
        }
    }

    /**
     * A null state counts as empty, as does one whose node slot was cleared.
     */
    private static boolean isEmptyState(Object[] state) {
        return (getNode(state) == null);
    }

    /**
     * True for the same node, item and character index. Two null states do not count as the same
     * range, while isSamePosition treats them as equal.
     */
    private static boolean isSameRange(Object[] s1, Object[] s2) {
        return (s1 != null && s2 != null) && (getNode(s1) == getNode(s2)) && (getStartIndex(s1) == getStartIndex(s2))
                && (getEndIndex(s1) == getEndIndex(s2));
    }

    /**
     * New state with no node and both indices -1.
     */
    private static Object[] newState() {
        return new Object[]{null, new int[]{-1, -1}};
    }

    private static void setState(Object[] state, LayoutBox node, int startIndex, int endIndex) {
        state[0] = node;
        setStartIndex(state, startIndex);
        setEndIndex(state, endIndex);
    }

    private static void setStartIndex(Object[] state, int index) {
        ((int[]) state[1])[0] = index;
    }

    private static void setEndIndex(Object[] state, int index) {
        ((int[]) state[1])[1] = index;
    }

    /**
     * Accepts a null state; the index getters below answer -1 for it as well.
     */
    private static LayoutBox getNode(Object[] state) {
        if (state == null) {
            return null;
        }
        return (LayoutBox) state[0];
    }

    private static int getStartIndex(Object[] state) {
        return (state == null || state[1] == null) ? -1 : ((int[]) state[1])[0];
    }

    private static int getEndIndex(Object[] state) {
        return (state == null || state[1] == null) ? -1 : ((int[]) state[1])[1];
    }

    /**
     * Compares node and item only, ignoring the character index, so it is true whenever both
     * carets are in the same record.
     */
    private static boolean isSamePosition(Object[] s1, Object[] s2) {
        return (getNode(s1) == getNode(s2)) && (getStartIndex(s1) == getStartIndex(s2));
    }

    private static void assignState(Object[] dst, Object[] src) {
        setState(dst, getNode(src), getStartIndex(src), getEndIndex(src));
    }

    /**
     * Copies into a new array with its own index pair, so later moves of the source do not affect
     * the copy.
     */
    private static Object[] copyState(Object[] state) {
        Object[] copy = newState();
        assignState(copy, state);
        return copy;
    }

    /**
     * Moves a caret with a navigation key. Left/right keys move one character and cross into the
     * previous or next matching record when the current one runs out. Up/down keys keep stepping
     * until the caret reaches the neighbouring line at a column at or past its starting x. Each
     * step also updates a running selection size, and the walk stops with a status message when
     * that size would go past maxSize. The final position is scrolled into view and copied back
     * into selState.
     */
    private void extendSelection(Page page, Object[] selState, int keyCode) {
        if (isEmptyState(selState)) {
            return;
        }

        // item walk direction: -1 backwards, 1 forwards
        int direction = keyCode != 1 && keyCode != 2 && keyCode != -2031 && keyCode != -2033 ? 1 : -1;
        boolean backward = direction == -1;
        // vertical moves step until the caret reaches the neighbouring line
        boolean vertical = keyCode == 1 || keyCode == -2031 || keyCode == 6 || keyCode == -2032;
        boolean boundsReached = false;

        byte[] selectedData = Page.getRecord(getNode(selState), getStartIndex(selState));
        byte[] firstData = null;
        // movedCount starts from the current selection size and is updated on each step, so the
        // limit check needs no full recompute.
        int movedCount = selectedLength;

        Object[] oldState = (selState == anchorState) ? focusState : anchorState;

        if (selectedNodes.size() != 0) {
            firstData = (byte[]) selectedNodes.firstElement();
        }

        // committedState is selState when its record is the first selected record, that is, when
        // it is the earlier end. Backward steps of that end count as growth.
        Object[] committedState = ((selectedData == firstData) ? selState : oldState);
        Object[] candidateState = copyState(selState);
        Object[] bestState = copyState(selState);

        LayoutBox boxNode = getNode(candidateState);
        int startIdx = getStartIndex(candidateState);
        int endIdx = getEndIndex(candidateState);

        int[] startRect = null;
        int[] lineRect = null;
        boolean lineChanged = false;

        if (vertical) {
            // startRect is the caret box before moving; lineRect later becomes the first box found
            // on another line.
            lineRect = startRect = computeBounds(candidateState, page);
        }

        LayoutBox[] newNode = new LayoutBox[1];
        int[] newIdx = new int[1];
        byte[] nodeData = Page.getRecord(boxNode, startIdx);
        newNode[0] = boxNode;
        newIdx[0] = startIdx;

        boolean resetEnd = false;

        int charIdx = endIdx;
        for (; ; ) {
            int textLength = 1;
            boolean isText = Page.isText(nodeData[0]);

            if (isText) {
                textLength = LayoutBox.getTextLength(nodeData, page);
            }

            for (; ; ) {
                finish:
                {
                    step:
                    {
                        boolean stepped;
                        if (resetEnd) {
                            // After entering a new record, a backward walk starts at its last
                            // character (or at 0 for a non-text record) and a forward walk before
                            // its first character. This first position is taken without counting
                            // as a step.
                            charIdx = backward ? (isText ? textLength - 1 : 0) : -1;
                            resetEnd = false;
                            stepped = false;
                        } else if (backward && charIdx >= 0) {
                            charIdx--;
                            stepped = true;
                        } else {
                            if (backward || charIdx >= textLength - 1) {
                                break step;
                            }
                            charIdx++;
                            stepped = true;
                        }

                        setState(bestState, newNode[0], newIdx[0], charIdx);

                        // Size bookkeeping starts only once both ends exist. Within one record the
                        // size is the exact distance between the two character indices; across
                        // records each counted step adds or removes one. Example: other end at
                        // index 3 and candidate at 10 in the same record give 7.
                        if (!isEmptyState(anchorState) && !isEmptyState(focusState) && !isSameRange(oldState, bestState)) {
                            if (isSamePosition(oldState, bestState)) {
                                movedCount = Math.abs(getEndIndex(oldState) - getEndIndex(bestState));
                                // In the same-record case the limit stops a step only while the
                                // size also exceeds the current selection, so a selection that is
                                // already too large can still shrink.
                                if (movedCount > maxSize && movedCount > selectedLength) {
                                    boundsReached = true;
                                    break step;
                                }
                            } else if (stepped) {
                                if (selState == committedState && backward || !backward) {
                                    movedCount++;
                                    if (movedCount > maxSize) {
                                        boundsReached = true;
                                        break step;
                                    }
                                } else {
                                    movedCount--;
                                }
                            }
                        }

                        setState(candidateState, newNode[0], newIdx[0], charIdx);

                        // Vertical walk, backward: steps continue until a box ends above the start
                        // box (isBefore), then go on along that line while the box lies right of
                        // the start x and still on that line. Forward uses the mirror tests. A
                        // horizontal move ends after one step.
                        if (vertical) {
                            int[] rect = computeBounds(candidateState, page);

                            if (backward) {
                                if (lineChanged) {
                                    if (rect[0] > startRect[0] && !isBefore(rect, lineRect)) {
                                        continue;
                                    }
                                    break finish;
                                }
                                if (lineChanged = isBefore(rect, startRect)) {
                                    lineRect = rect;
                                }
                                continue;
                            }
                            if (!lineChanged) {
                                if (lineChanged = isBefore(startRect, rect)) {
                                    lineRect = rect;
                                }
                                continue;
                            }
                            if (rect[0] < startRect[0] && !isBefore(lineRect, rect)) {
                                continue;
                            }
                        }
                        break finish;
                    }

                    // current item exhausted: continue with the next one
                    if (!boundsReached) {
                        resetEnd = true;
                        if ((nodeData = page.form.findFrom(page.root, -4222119533468935L, null, newNode, newIdx, direction)) != null) {
                            break;
                        }
                    }
                }

                // Every path through the walk ends here: scroll to the candidate and commit it.
                scrollToState(page, candidateState);

                assignState(selState, candidateState);

                if (boundsReached) {
                    BrowserScreen.getInstance().showStatus(Strings.get(491));
                }
                return;
            }
        }
    }

    /**
     * Scrolls vertically so the caret box keeps a margin of an eighth of the view height from the
     * top and bottom, and posts event 2 to the screen when the page actually moved. Example:
     * viewHeight 320 gives a 40-pixel margin, so with scrollY 100 a caret at y 120 scrolls up by
     * 20.
     */
    private boolean scrollToState(Page page, Object[] state) {
        boolean scrolled = false;
        int[] propRect = computeBounds(state, page);
        int padding = (page.viewHeight >> 3);

        int delta = propRect[1] - (page.scrollY + padding);
        if (delta < 0) {
            scrolled = page.scrollBy(0, delta);
        } else {
            delta = (propRect[1] + propRect[2]) - (page.scrollY + page.viewHeight - padding);
            if (delta > 0) {
                scrolled = page.scrollBy(0, delta);
            }
        }
        if (scrolled) {
            screen.postEvent(2);
        }
        return scrolled;
    }

    /**
     * Builds the magnifier content for one caret. The 4-character window holds the two characters
     * before the caret in slots 0 and 1 and the two after it in slots 2 and 3, and the inclusive
     * slot range to highlight is [-1,-1] when nothing is highlighted. A non-text record gives an
     * empty window. Zero characters mark slots beyond the text or the current wrapped line; these
     * are not drawn.
     */
    private Object[] layoutChars(Page page, Object[] selState) {
        char[] visibleWindow = new char[4];
        int[] highlightRange = new int[2];
        byte[] nodeData = Page.getRecord(getNode(selState), getStartIndex(selState));
        int endIdx = getEndIndex(selState);
        boolean isText = Page.isText(nodeData[0]);
        if (isText) {
            byte[] firstSelected = (byte[]) selectedNodes.firstElement();
            byte[] lastSelected = (byte[]) selectedNodes.lastElement();
            char[] nodeText = LayoutBox.getText(nodeData, page).toCharArray();
            int windowSize = nodeText.length > 2 ? 2 : nodeText.length;
            int selectionLength = getSelectionLength();
            boolean highlightMatched = false;

            // Caret before the first character: up to two leading characters go into slots 2 and
            // 3. If this record opens the selection, the whole right half is highlighted.
            if (endIdx == -1) {
                System.arraycopy(nodeText, 0, visibleWindow, 2, windowSize);
                if (firstSelected == nodeData) {
                    highlightRange[0] = 2;
                    highlightRange[1] = visibleWindow.length - 1;
                } else if (lastSelected == nodeData) {
                    highlightRange[0] = -1;
                    highlightRange[1] = -1;
                }
            } else if (endIdx == nodeText.length - 1) {
                System.arraycopy(nodeText, nodeText.length - windowSize, visibleWindow, 2 - windowSize, windowSize);
                if (firstSelected == nodeData) {
                    highlightRange[0] = -1;
                    highlightRange[1] = -1;
                } else if (lastSelected == nodeData) {
                    highlightRange[0] = 2 - windowSize;
                    highlightRange[1] = 1;
                }
            } else {
                // Caret inside the text. For a wrapped type 32 record the window is limited to the
                // line containing the caret, found from the break offsets; other text counts as a
                // single line.
                int lineStart = 0;
                int lineEnd = 0;
                if (nodeData[0] == 32) {
                    short wrapStart = 0;
                    short[] wrapIndices = LayoutBox.getLineBreaks(page, nodeData);
                    for (int i = 0; i < wrapIndices.length; i++) {
                        short wrapEnd = wrapIndices[i];
                        if (endIdx >= wrapStart && endIdx < wrapEnd) {
                            lineStart = wrapStart;
                            lineEnd = wrapEnd - 1;
                            break;
                        }
                        wrapStart = wrapEnd;
                    }
                } else {
                    lineStart = 0;
                    lineEnd = nodeText.length - 1;
                }

                // Slot i+1 takes character endIdx+i. Example: "hello" with endIdx 2 puts "el"
                // before the caret and "lo" after it.
                for (int i = -1; i <= 2; i++) {
                    int idx = endIdx + i;
                    if (idx >= lineStart && idx <= lineEnd) {
                        visibleWindow[i + 1] = nodeText[idx];
                    } else {
                        visibleWindow[i + 1] = 0;
                    }
                }

                int startIdx = getEndIndex(anchorState);
                int focusIdx = getEndIndex(focusState);
                // Both carets lie in this record and on this line. The later caret highlights to
                // its left and the earlier one to its right; a one-character selection is narrowed
                // to the slot next to the caret.
                if (isSamePosition(anchorState, focusState)
                        && ((startIdx >= lineStart) && (startIdx <= lineEnd))
                        && ((focusIdx >= lineStart) && (focusIdx <= lineEnd))) {
                    if (selState == (startIdx > focusIdx ? anchorState : focusState)) {
                        highlightRange[0] = selectionLength < 2 ? selectionLength : 0;
                        highlightRange[1] = windowSize - 1;
                    } else {
                        highlightRange[0] = 2;
                        highlightRange[1] = selectionLength < 2 ? 2 : 3;
                    }
                    highlightMatched = true;
                } else if (firstSelected == nodeData) {
                    highlightRange[0] = windowSize;
                    highlightRange[1] = windowSize + 1;
                } else if (lastSelected == nodeData) {
                    highlightRange[0] = 0;
                    highlightRange[1] = windowSize - 1;
                }
            }
            // Equal carets select nothing. Carets in the same record but on different lines fall
            // back to the same later/earlier rule, measured with windowSize.
            if (isSameRange(anchorState, focusState)) {
                highlightRange[0] = -1;
                highlightRange[1] = -1;
            } else if (isSamePosition(anchorState, focusState) && !highlightMatched) {
                boolean isLater = selState == (getEndIndex(anchorState) > getEndIndex(focusState) ? anchorState : focusState);
                if (isLater) {
                    if (selectionLength < 2) {
                        highlightRange[0] = windowSize - 1;
                        highlightRange[1] = windowSize - 1;
                    } else {
                        highlightRange[0] = 0;
                        highlightRange[1] = windowSize - 1;
                    }
                } else {
                    if (selectionLength < 2) {
                        highlightRange[0] = windowSize;
                        highlightRange[1] = windowSize;
                    } else {
                        highlightRange[0] = windowSize;
                        highlightRange[1] = windowSize + 1;
                    }
                }
            }
        }
        return new Object[]{visibleWindow, highlightRange};
    }

    private static int getNodeType(Object[] state) {
        return Page.getRecord(getNode(state), getStartIndex(state))[0];
    }

    /**
     * Places the anchor at the caret position closest to (x, y); returns false when no record lies
     * on that row.
     */
    private boolean selectAt(Page page, int x, int y) {
        Object[] searchedNode;

        if (!isEmptyState(searchedNode = findNearest(page, x, y))) {
            assignState(anchorState, searchedNode);
            return true;
        }
        return false;
    }

    /**
     * Scans every matching record that crosses a 3-pixel strip at y across the view width, and
     * each of its caret positions from -1 to its last character. It keeps the position whose
     * top-left point has the smallest squared distance to (x, y). Returns null when the strip
     * meets no record; otherwise the first record's leading position is the fallback. Example: for
     * (50, 100), a caret at (40, 100) scores 100 and one at (55, 98) scores 29, so the latter
     * wins.
     */
    private static Object[] findNearest(Page page, int x, int y) {
        int minDistance = Integer.MAX_VALUE;
        Object[] probe = null;
        LayoutBox[] pNode = new LayoutBox[1];
        int[] pIdx = new int[1];
        pNode[0] = page.root;
        pIdx[0] = -1;
        int[] searchRect = {0, y, page.viewWidth, 3};
        Object[] nearest = null;

        for (; ; ) {
            byte[] data = page.form.findFrom(page.root, -4222119533468935L, searchRect, pNode, pIdx, 1);
            if (data == null) {
                break;
            }

            if (probe == null) {
                nearest = newState();
                setState(nearest, pNode[0], pIdx[0], -1);
                probe = newState();
            }

            probe[0] = pNode[0];
            setStartIndex(probe, pIdx[0]);
            int maxOffset = 0;
            if (Page.isText(data[0])) {
                maxOffset = LayoutBox.getTextLength(data, page) - 1;
            }

            for (int i = -1; i <= maxOffset; ++i) {
                setEndIndex(probe, i);
                int[] bounds = computeBounds(probe, page);

                int distance = Math.abs(((bounds[0] - x) * (bounds[0] - x) + (bounds[1] - y) * (bounds[1] - y)));
                if (distance < minDistance) {
                    minDistance = distance;
                    assignState(nearest, probe);
                }
            }
        }
        return nearest;
    }

    /**
     * Hit test for a handle: a (2w+1) by (2h+1) box centred on the caret x, placed mostly above
     * the caret top for the anchor and across the caret bottom for the focus. Example: 16x16
     * handles and a caret at (100, 200) of height 20 give x 83..115, with y 175..207 for the
     * anchor or 211..243 for the focus.
     */
    private boolean isInsideHandle(Object[] state, Page page, int fx, int fy) {
        int[] bounds = computeBounds(state, page);
        int sx = 0, sy = 0;
        if (state == anchorState) {
            sx = bounds[0] - handleWidth - 1;
            sy = bounds[1] - handleHeight * 3 / 2 - 1;
            return HitTest.contains(fx, fy, sx, sy, (handleWidth << 1) + 1, (handleHeight << 1) + 1);
        } else {
            sx = bounds[0] - handleWidth - 1;
            sy = bounds[1] + bounds[2] - handleHeight / 2 - 1;
            return HitTest.contains(fx, fy, sx, sy, (handleWidth << 1) + 1, (handleHeight << 1) + 1);
        }
    }

    /**
     * Repaint rectangle for a handle: the handle width plus 2, centred on the caret x, spanning
     * the caret height plus the handle height, extended upward for the start handle and downward
     * for the end handle.
     */
    private int[] getHandleRect(Page page, Object[] state, boolean isStart) {
        int[] result = new int[4];

        int[] p = computeBounds(state, page);

        result[0] = p[0] - ((isStart ? handleWidth : endHandleWidth) >> 1);
        result[1] = p[1] - (isStart ? handleHeight : 0);
        result[2] = (isStart ? (int) handleWidth : (int) endHandleWidth);
        result[2] += 2;
        result[3] = (p[2]) + (isStart ? handleHeight : endHandleHeight);

        return result;
    }

    /**
     * Key and command path into processEvent with no pointer action; handleEvent is the pointer
     * path, with event -1 and inputType -1.
     */
    private void dispatch(int event, int key, int inputType) {
        processEvent(event, key, -1, 0, 0, 0, inputType);
    }

    private boolean handleEvent(int action, int x, int y, int prevY) {
        return processEvent(-1, 0, action, x, y, prevY, -1);
    }

    /**
     * Returns {x, y, height} of the caret a state describes, or null when it points at no record.
     * For text, x is the line's left edge plus the width of the text from the line start through
     * the character index. For other records, x is the left edge at -1 and the right edge
     * otherwise. Boxes at least as tall as the view are cut to their bottom 20 pixels.
     */
    private static int[] computeBounds(Object[] state, Page page) {
        LayoutBox childNode = getNode(state);
        int startIdx = getStartIndex(state);
        int endIdx = getEndIndex(state);
        int[] result = null;

        byte[] data = Page.getRecord(childNode, startIdx);
        if (data != null) {
            result = new int[3];
            int x;
            int y;
            if (Page.isText(data[0])) {
                String nodeText = LayoutBox.getText(data, page);
                int fontIdx = LayoutBox.getFont(data, page);
                short startOffset = 0;
                int lineIdx = 0;

                // Finds the wrapped line holding endIdx: each break passed adds one to lineIdx and
                // moves startOffset. Example: breaks {10, 25} and endIdx 12 give lineIdx 1 and
                // startOffset 10, so characters 10 to 12 are measured. With endIdx -1 the first
                // line is used.
                if (data[0] == 32) {
                    short[] breaks = LayoutBox.getLineBreaks(page, data);

                    for (int i = 0; i < breaks.length; i++) {
                        short breakIdx = breaks[i];
                        if (endIdx == -1 || (endIdx >= startOffset && endIdx < breakIdx)) {
                            break;
                        }
                        lineIdx++;
                        startOffset = breakIdx;
                    }
                    result[2] = (childNode.getLineHeights(startIdx, page)[0]);
                } else {
                    result[2] = childNode.heights[startIdx];
                }

                // Math.max keeps the substring valid for -1: the measured text is then empty and x
                // is the line start.
                String childText = nodeText.substring(startOffset, Math.max(endIdx + 1, startOffset));
                int childWidth = ByteUtil.stringWidth(fontIdx, childText);
                int[] childPos = page.getLinePosition(childNode, startIdx, lineIdx);

                x = childPos[0] + childWidth;
                y = childPos[1];
            } else {
                int[] childPos = page.getElementPosition(childNode, startIdx);
                x = (endIdx == -1) ? childPos[0] : (childPos[0] + childNode.widths[startIdx]);
                y = childPos[1];
                result[2] = (childNode.heights[startIdx]);
            }

            result[0] = (x);
            result[1] = (y);

            // Example: a 500-pixel item in a 400-pixel view gives y + 480 and height 20.
            if (result[2] >= page.viewHeight) {
                result[1] += result[2] - 20;
                result[2] = 20;
            }
        }

        return result;
    }

    public static SelectionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a selection from IDLE, then sets maxSize to the remaining clipboard space, capped at
     * 2048 on low-memory devices. If a selection is already active, the carets are left unchanged.
     */
    public final void start() {
        dispatch(-1, 0, 0);
        int screenMax = BrowserScreen.remainingClipboardSpace();
        maxSize = Device.isLowMemory() ? Math.min(2048, screenMax) : screenMax;
    }

    /**
     * Clears an active selection and wakes the scroll worker so that its loop sees IDLE and ends.
     */
    public final void release() {
        if (isActive()) {
            dispatch(-1, 0, 1);
        }
        scrolling = false;
        if (waiting) {
            synchronized (this) {
                notify();
                return;
            }
        }
    }

    public final boolean isActive() {
        return state != IDLE;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Routes keys while a selection is active. With the window's popup menu open, every key goes
     * to the window. Otherwise navigation and confirm keys move the selection, command keys go to
     * the window and other keys are dropped. Returns true for every key while active, and false
     * when inactive or without a window.
     */
    public final boolean handleKeyInput(PageWindow window, int gkey, int key) {
        if (window != null && isActive()) {
            boolean menuOpen = false;
            if ((window.popupMenu != null) && (window.popupMenu.state == 1)) {
                menuOpen = true;
            }

            if (!menuOpen && (KeyUtil.isUpDownKey(key) || KeyUtil.isLeftRightKey(key) || key == -2035 || key == 8)) {
                dispatch(1, key, -1);
            } else if (menuOpen || KeyUtil.isCommandKey(key)) {
                window.processInput(key, gkey, new int[]{0});
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * A press and a drag both go through processEvent as actions 2 and 3; a press passes its own y
     * as the previous y.
     */
    public final void pointerPressed(int x, int y) {
        handleEvent(2, x, y, y);
    }

    public final boolean pointerDragged(int x, int y, int prevY) {
        return handleEvent(3, x, y, prevY);
    }

    /**
     * Clears the pause and handle flags without touching the carets.
     */
    public final void clearFlags() {
        paused = false;
        startSelected = false;
        endSelected = false;
    }

    /**
     * Rebuilds selectedNodes and selectedLength from the two carets, but only when both exist and
     * at least one has moved since the handles were last painted. The records between the carets
     * are collected in document order: text with its covered character count, structural records
     * as collapsed line breaks, any other record as-is. The commands are then set from the result,
     * and the menu command is offered only for a non-empty selection within maxSize.
     */
    private void recomputeSelection(Page page) {
        if (!isEmptyState(anchorState) && !isEmptyState(focusState)
                && (!isSameRange(anchorState, startHandleState) || !isSameRange(focusState, endHandleState))) {
            selectedNodes.removeAllElements();
            selectedLength = 0;
            // Both carets in one record: the size is the distance between their character indices,
            // and that record alone forms the list.
            if (isSamePosition(anchorState, focusState)) {
                byte[] data = Page.getRecord(getNode(anchorState), getStartIndex(anchorState));
                if (Page.isText(data[0])) {
                    selectedLength += Math.abs(getEndIndex(anchorState) - getEndIndex(focusState));
                }
                selectedNodes.addElement(data);
            } else {
                LayoutBox[] node = new LayoutBox[1];
                int[] idx = new int[1];
                boolean inRange = false;
                boolean fromAnchor = false;
                node[0] = page.root;
                idx[0] = -1;
                // Before the range starts, only the types of the two caret records and types 0 and
                // 32 are matched, so either caret's record is found. Once inside the range,
                // further types are added to the mask.
                long typeMask = 0L | 1L << getNodeType(anchorState) | 1L << getNodeType(focusState) | 1L | 0x100000000L;
                boolean atEnd = false;
                LayoutBox firstNode = null;
                byte[] data;
                do {
                    if ((data = page.form.findFrom(page.root, typeMask, null, node, idx, 1)) != null) {
                        boolean inState;
                        if (inRange) {
                            // Whichever caret is met first opens the range, and fromAnchor records
                            // whether it was the anchor. Reaching the other caret's record marks
                            // the last record.
                            if (inState = isAt(fromAnchor ? focusState : anchorState, node[0], idx[0])) {
                                atEnd = true;
                            }
                        } else {
                            if (inState = isAt(anchorState, node[0], idx[0])) {
                                inRange = true;
                                fromAnchor = true;
                            } else if (inState = isAt(focusState, node[0], idx[0])) {
                                inRange = true;
                            }
                            if (inRange) {
                                if (firstNode == null) {
                                    firstNode = node[0];
                                }
                                typeMask |= 0x40381006L;
                            }
                        }
                        if (inRange) {
                            switch (data[0]) {
                                case 0:
                                case 32: {
                                    // When the text moves to a different box than the previous
                                    // text, a break is inserted for that previous box. A type 21
                                    // box gets no break unless it is its parent's last child.
                                    if ((firstNode != node[0])
                                            && ((firstNode.record[0] != 21) || ((firstNode.record[0] == 21) && (firstNode.parent != null)
                                            && firstNode.parent.indexOf(firstNode) == (firstNode.parent.count - 1)))) {
                                        addBreak(firstNode.record);
                                    }
                                    firstNode = node[0];
                                    int textLength = LayoutBox.getTextLength(data, page);
                                    int len;
                                    // Covered characters: those after the caret in the opening
                                    // record, those through the caret in the closing record, and
                                    // all of any record between them. Example: an opening "hello"
                                    // at index 1 adds 3 ("llo") and a closing "world" at index 2
                                    // adds 3 ("wor").
                                    if (inState) {
                                        if (atEnd) {
                                            len = getEndIndex(fromAnchor ? focusState : anchorState) + 1;
                                        } else {
                                            len = textLength - 1 - getEndIndex(fromAnchor ? anchorState : focusState);
                                        }
                                    } else {
                                        len = textLength;
                                    }

                                    selectedLength += len;
                                    selectedNodes.addElement(data);
                                    break;
                                }
                                case 1:
                                case 19:
                                case 20:
                                case 21: {
                                    // Container records of types 1, 19, 20 and 21: the walk
                                    // descends into the child box and continues from its start.
                                    // All of them except type 21 add a break.
                                    node[0] = (LayoutBox) node[0].items[idx[0]];
                                    idx[0] = -1;
                                    if (data[0] != 21) {
                                        addBreak(data);
                                    }
                                    break;
                                }
                                case 2:
                                case 12: {
                                    addBreak(data);
                                    break;
                                }
                                default:
                                    selectedNodes.addElement(data);
                                    break;
                            }
                        }
                        // Stops right after the closing caret's record has been added.
                        if (atEnd) {
                            break;
                        }
                    }
                } while (data != null);
            }

            // Going past maxSize only sets overLimit and shows a status message; the list stays as
            // built.
            if (selectedLength > maxSize) {
                overLimit = true;
                BrowserScreen.getInstance().showStatus(Strings.get(491));
            } else {
                overLimit = false;

                BrowserScreen.getInstance().hidePanel();
            }
        }

        setCommands(selectedLength != 0 && !overLimit ? menuCommand : null, clearCommand);
    }

    /**
     * Moves a dragged caret to the caret position nearest (x, y). While the selection is over the
     * limit, moves that would enlarge it are refused with a status message, and any other move
     * across records clears overLimit. If the nearest position equals the current one on an item
     * at least as tall as the view, the page scrolls by an eighth of the view in the drag
     * direction instead. Exceptions are ignored.
     */
    private void moveCaret(Page page, Object[] selState, int x, int y, int prevY) {
        try {
            Object[] nearest = findNearest(page, x, y);

            if (nearest == null) {
                return;
            }

            Object[] otherState = null;

            if (overLimit && (state == END_SEL || state == START_SEL) && (!(selectedNodes.size() == 0))) {
                byte[] selectedData = Page.getRecord(getNode(selState), getStartIndex(selState));
                byte[] firstData = (byte[]) selectedNodes.firstElement();
                byte[] lastData = (byte[]) selectedNodes.lastElement();
                if (isSamePosition(selState, nearest)) {
                    if (selState == focusState) {
                        otherState = anchorState;
                    } else if (selState == anchorState) {
                        otherState = focusState;
                    }
                    // Same record: when this caret is the later end, moving it further on is
                    // refused; when it is the earlier end, moving it further back is refused.
                    if (getEndIndex(otherState) < getEndIndex(selState)) {
                        if (isEarlier(page, selState, nearest)) {
                            BrowserScreen.getInstance().showStatus(Strings.get(491));
                            return;
                        }
                    } else if (isEarlier(page, nearest, selState)) {
                        BrowserScreen.getInstance().showStatus(Strings.get(491));
                        return;
                    }
                } else {
                    // Across records: the caret on the first selected record may not go earlier,
                    // and the caret on the last selected record may not go later.
                    if (selectedData == firstData && isEarlier(page, nearest, selState)) {
                        BrowserScreen.getInstance().showStatus(Strings.get(491));
                        return;
                    }
                    if (selectedData == lastData && isEarlier(page, selState, nearest)) {
                        BrowserScreen.getInstance().showStatus(Strings.get(491));
                        return;
                    }
                    overLimit = false;
                }
            }

            // An empty result turns the drag into a plain page scroll by the pointer's vertical
            // movement and stops auto-scrolling.
            if (isEmptyState(nearest)) {
                page.scrollBy(0, y - prevY);
                scrolling = false;
                return;
            }

            // Staying on the same position only matters for tall items, where scrolling lets the
            // drag reach parts outside the view.
            if (isSameRange(selState, nearest)) {
                if (LayoutBox.getHeight(page, getNode(selState), getStartIndex(selState)) >= page.viewHeight) {
                    int dy = y - prevY < 0 ? -(page.viewHeight >>> 3) : page.viewHeight >>> 3;
                    page.scrollBy(0, dy);
                }
            } else {
                scrollToState(page, nearest);
                assignState(selState, nearest);
            }
        } catch (Exception e) {
        }
    }

    private static boolean isAt(Object[] state, LayoutBox node, int startIdx) {
        return (getNode(state) == node) && (getStartIndex(state) == startIdx);
    }

    private static boolean isOnNode(Object[] state, byte[] recordData) {
        return Page.getRecord(getNode(state), getStartIndex(state)) == recordData;
    }

    /**
     * True when rect ends at or above other's top, meaning it lies on an earlier line.
     */
    private static boolean isBefore(int[] rect, int[] other) {
        return (rect[1] + rect[2]) <= other[1];
    }

    /**
     * Orders carets by position: the higher caret comes first, and at equal y the one further
     * left. An empty state is never earlier.
     */
    private static boolean isEarlier(Page page, Object[] a, Object[] b) {
        if (isEmptyState(a) || isEmptyState(b)) {
            return false;
        }

        int[] rectA = computeBounds(a, page);
        int[] rectB = computeBounds(b, page);

        return ((rectA[1] == rectB[1]) && rectA[0] < rectB[0]) || (rectA[1] < rectB[1]);
    }

    /**
     * Select sends the confirm key, which fixes the first caret. Menu sends the confirm key and
     * opens the menu. Clear resets the selection and wakes the scroll worker. Returns true for any
     * command while active.
     */
    public final boolean handleCommand(Action command) {
        if (!isActive()) {
            return false;
        }

        if (selectCommand == command) {
            dispatch(1, -2035, -1);
        } else if (menuCommand == command) {
            dispatch(1, -2035, -1);

            showMenu();
        } else if (clearCommand == command) {
            dispatch(-1, 0, 1);
            if (waiting) {
                synchronized (this) {
                    notify();
                }
            }
        }

        return true;
    }

    private void setCommands(Action left, Action right) {
        screen.getCurrentTab().setCommands(left, right);
    }

    /**
     * Adds a record of type 1, 2, 12, 19, 20 or 21 as a line break counting one character. It is
     * skipped when the list's last entry is the same record or already one of these types, so runs
     * of breaks collapse to one. Other types are ignored. Example: text, break, break adds only
     * the first break.
     */
    private void addBreak(byte[] record) {
        boolean doAppend = true;
        if (record[0] == 2 || record[0] == 1 || record[0] == 12 || record[0] == 20 || record[0] == 19 || record[0] == 21) {
            if (this.selectedNodes.size() != 0) {
                byte[] lastRecord = (byte[]) this.selectedNodes.lastElement();
                if (record != lastRecord && lastRecord[0] != 2 && lastRecord[0] != 1 && lastRecord[0] != 12 && lastRecord[0] != 20 && lastRecord[0] != 19 && lastRecord[0] != 21) {
                    doAppend = true;
                } else {
                    doAppend = false;
                }
            }

            if (doAppend) {
                this.selectedLength++;
                this.selectedNodes.addElement(record);
            }
        }
    }

    /**
     * Looks a record up in the current selection list by identity; returns false when inactive.
     */
    public final boolean containsRecord(byte[] record) {
        if (isActive() && this.selectedNodes != null) {
            int size;
            if ((size = this.selectedNodes.size()) != 0) {
                try {
                    for (int i = 0; i < size; ++i) {
                        if (record == this.selectedNodes.elementAt(i)) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Appends the screen areas that need repainting after a caret change.
     */
    public final void getRects(Vector rects) {
        if (rects == null || !isActive()) {
            return;
        }

        Page page = screen.getCurrentTab().getActivePage();
        int[] rect;

        switch (state) {
            case SELECTING: {
                if (!isEmptyState(startHandleState)) {
                    rect = getHandleRect(page, startHandleState, true);
                    // Grows the start handle area by one pixel on every side.
                    rect[0]--;
                    rect[1]--;
                    rect[2] += 2;
                    rect[3] += 2;
                    rects.addElement(rect);
                }
                return;
            }
            case END_SEL:
            case START_SEL: {
                if (isEmptyState(endHandleState)) {
                    return;
                }
                boolean left = START_SEL == state;

                // Covers the full view width between the dragged handle's last painted position
                // and its current one, so the highlight that changed between them is redrawn. The
                // other handle's painted area is added as well.
                int[] paintedRect = getHandleRect(page, left ? startHandleState : endHandleState, left);
                rect = getHandleRect(page, left ? anchorState : focusState, left);
                int[] area;
                (area = new int[4])[0] = 0;
                area[1] = Math.min(paintedRect[1], rect[1]);
                area[2] = page.viewWidth;
                area[3] = Math.max(paintedRect[1] + paintedRect[3], rect[1] + rect[3]) - area[1];
                rects.addElement(area);
                rects.addElement(getHandleRect(page, !left ? startHandleState : endHandleState, !left));
                return;
            }
        }
    }

    private int getSelectionLength() {
        return isActive() ? selectedLength : 0;
    }

    /**
     * Opens the selection's action menu only when something is selected; a fresh menu is built on
     * each call.
     */
    private void showMenu() {
        if (this.selectedNodes == null || this.selectedNodes.size() <= 0 || this.selectedLength <= 0) {
            return;
        }
        PageWindow window = screen.getCurrentTab();
        window.showMenuFor(window.getActivePage(), -1, -1, buildMenu());
    }

    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Three entries, each a string-table label with a byte action code.
     */
    private Buffer buildMenu() {
        Buffer menu = new Buffer(4, 1, screen);
        menu.addItem(Strings.get(375), (byte) 94, null);
        menu.addItem(Strings.get(350), (byte) 5, null);
        menu.addItem(Strings.get(407), (byte) 63, null);
        return menu;
    }

    /**
     * Records the carets as painted, then draws each one as a 2-pixel bar of caret height kept
     * inside the view width. The handle image is drawn at the start caret's top and at the end
     * caret's bottom. recomputeSelection treats carets equal to these copies as unchanged.
     */
    public final boolean paintHandles(Painter painter, Page page) {
        if (!isActive()) {
            return false;
        }
        int handleColor = Config.isNightMode() ? 1477317 : 40167;
        assignState(startHandleState, anchorState);
        assignState(endHandleState, focusState);

        int[] startPos = computeBounds(startHandleState, page);
        painter.save();
        painter.setColor(handleColor);
        if (startPos != null) {
            int x = Math.min(startPos[0], page.viewWidth - 2);
            painter.fillRect(x, startPos[1], 2, startPos[2]);
            Image img;
            if ((img = (Config.getImage(53))) != null) {
                painter.drawImage(img, x + 1, startPos[1], 33);
            }
        }
        int[] endPos;
        if ((endPos = computeBounds(endHandleState, page)) != null) {
            int x = Math.min(endPos[0], page.viewWidth - 2);
            painter.fillRect(x, endPos[1], 2, endPos[2]);
            Image img;
            if ((img = (Config.getImage(53))) != null) {
                painter.drawImage(img, x + 1, endPos[1] + endPos[2], 17);
            }
        }
        painter.restore();
        return true;
    }

    /**
     * Character range [from, to) of a text record to highlight. When both carets are in one
     * record, the range lies between them; for example, anchor 2 and focus 5 give {3, 6},
     * characters 3 to 5. The first selected record is highlighted after its caret, the last one up
     * to and including its caret, and any other record entirely. Expects a non-empty selection
     * list.
     */
    public final int[] getHighlightRange(byte[] nodeData) {
        Page page = screen.getCurrentTab().getActivePage();

        int anchorEnd = getEndIndex(this.anchorState);
        int focusEnd = getEndIndex(this.focusState);

        byte[] firstRecord = (byte[]) this.selectedNodes.elementAt(0);
        byte[] lastRecord = (byte[]) this.selectedNodes.elementAt(this.selectedNodes.size() - 1);

        int startIndex, endIndex;
        if (isSamePosition(this.anchorState, this.focusState)) {
            if (anchorEnd < focusEnd) {
                startIndex = anchorEnd + 1;
                endIndex = focusEnd + 1;
            } else {
                startIndex = focusEnd + 1;
                endIndex = anchorEnd + 1;
            }
            return new int[]{startIndex, endIndex};
        } else if (nodeData == firstRecord) {
            // Uses whichever caret sits on this record; from is clamped so it never passes the
            // text length.
            int charIdx = getEndIndex(isOnNode(this.anchorState, nodeData) ? this.anchorState : this.focusState);

            startIndex = charIdx + 1;
            endIndex = LayoutBox.getTextLength(nodeData, page);

            if (startIndex > endIndex) {
                startIndex = endIndex;
            }

            return new int[]{startIndex, endIndex};
        } else if (nodeData == lastRecord) {
            int charIdx = getEndIndex(isOnNode(this.anchorState, nodeData) ? this.anchorState : this.focusState);

            startIndex = 0;
            endIndex = charIdx + 1;

            return new int[]{startIndex, endIndex};
        } else {
            startIndex = 0;
            endIndex = LayoutBox.getTextLength(nodeData, page);

            return new int[]{startIndex, endIndex};
        }
    }

    /**
     * Builds the selected text, then always ends the selection, so it is the final step of a
     * selection. Within one record the result is the substring between the carets. Otherwise the
     * list is joined with a space per type 30 record (counted in spaceCount), a newline per
     * structural record and the covered part of each text record, then trimmed. Returns null when
     * inactive, when the carets coincide, or when the list is empty.
     */
    public final String getSelectedText() {
        String selected = null;
        if (isActive()) {
            spaceCount = 0;
            Page page = screen.getCurrentTab().getActivePage();
            StringBuffer builder = new StringBuffer();
            if (!isSameRange(anchorState, focusState)) {
                if (isSamePosition(anchorState, focusState)) {
                    byte[] data = Page.getRecord(getNode(anchorState), getStartIndex(anchorState));
                    int first = Math.min(getEndIndex(anchorState), getEndIndex(focusState)) + 1;
                    int last = Math.max(getEndIndex(anchorState), getEndIndex(focusState));
                    builder.append(LayoutBox.getText(data, page).substring(first, Math.max(last + 1, first)));
                    selected = builder.toString();
                } else if (selectedNodes != null && selectedNodes.size() > 0) {
                    for (int i = 0; i < selectedNodes.size(); ++i) {
                        byte[] data = (byte[]) selectedNodes.elementAt(i);
                        if (data[0] == 30) {
                            builder.append(' ');
                            ++spaceCount;
                            continue;
                        }
                        if (data[0] == 2|| data[0] == 1||
                            data[0] == 12 || data[0] == 20||
                            data[0] == 19 || data[0] == 21) {
                            builder.append('\n');
                            continue;

                        }
                        if (Page.isText(data[0])) {
                            String text = LayoutBox.getText(data, page);
                            int start, end;

                            // The first list entry is cut after its caret and the last entry up to
                            // its caret; Math.max keeps the substring valid when start passes end.
                            if (i == 0) {
                                start = getEndIndex(isOnNode(anchorState, data) ? anchorState : focusState) + 1;
                                end = text.length() - 1;
                            } else {
                                if (i == selectedNodes.size() - 1) {
                                    start = 0;
                                    end = getEndIndex(isOnNode(anchorState, data) ? anchorState : focusState);
                                } else {
                                    start = 0;
                                    end = text.length() - 1;
                                }
                            }
                            builder.append(text.substring(start, Math.max(end + 1, start)));
                        }
                    }
                    selected = builder.toString().trim();
                }
            }
        }
        release();
        return selected;
    }

    /**
     * True when the page is idle and ready and holds at least one record matching the mask used
     * for caret placement.
     */
    public final boolean hasSelectableText() {
        PageWindow window = screen.getCurrentTab();
        Page page = window.getActivePage();

        if (!window.isLoading() && !page.isBusy() && page.isReady()) {
            LayoutBox[] pNode = new LayoutBox[1];
            int[] pIdx = new int[1];
            pNode[0] = page.root;
            pIdx[0] = -1;

            if (page.form.findFrom(page.root, -4222119533468935L, null, pNode, pIdx, 1) != null) {
                return true;
            }
        }

        return false;
    }

    // Draws the magnifier strip with the characters around the dragged handle and the selection size.
    public final boolean paintMagnifier(Painter painter, Page page, int clipY, int clipWidth, int clipHeight) {
        if (!isActive()) {
            return false;
        }
        // Drawn only while a handle is being moved; the strip shows the window around the dragged
        // caret.
        if (state == END_SEL || state == START_SEL) {
            if (selectedNodes.size() == 0) {
                return true;
            }
            Object[] layout = state == END_SEL ? layoutChars(page, focusState) : layoutChars(page, anchorState);
            int[] highlightRange = (int[]) layout[1];
            char[] chars = (char[]) layout[0];
            int textColor = Config.palette[141];
            int backgroundColor = BrowserScreen.backgroundColor;
            int caretColor;
            int highlightTextColor;
            int highlightColor;
            if (Config.isNightMode()) {
                caretColor = 1477317;
                highlightTextColor = 1797306;
                highlightColor = 405590;
            } else {
                caretColor = 1392344;
                highlightTextColor = 674484;
                highlightColor = 11388159;
            }
            // Drawing uses screen coordinates, so the painter's translation is cleared here and
            // restored at the end along with the clip.
            int translateY = painter.translateY;
            int translateX = painter.translateX;
            painter.setTranslation(0, 0);
            painter.saveClip();
            painter.setClip(0, clipY, clipWidth, clipHeight);
            int charWidth = ByteUtil.getMaxCharWidth(BrowserScreen.barFont);
            int fontHeight = ByteUtil.fontHeight(BrowserScreen.barFont);
            // A box four widest characters wide plus padding, starting one character in from the
            // left; the caret bar sits at its centre.
            int x = charWidth + 4;
            int textY = (clipHeight - fontHeight) >> 1;
            int boxWidth = (charWidth << 2) + 4;
            painter.setColor(backgroundColor);
            painter.drawRect(x, textY - 1, boxWidth + 2, fontHeight + 2);
            painter.fillRect(x + 1, textY, boxWidth + 1, fontHeight);
            int center = x + (boxWidth >> 1);
            painter.setColor(caretColor);
            painter.fillRect(center, textY, 2, fontHeight);
            int half = chars.length >> 1;
            painter.setFont(BrowserScreen.barFont);
            // Slots 0 and 1 are right-aligned to end one pixel left of the caret bar, and slots 2
            // and 3 start 3 pixels right of it. Highlighted slots get the highlight background,
            // and zero slots are skipped.
            for (int i = 0; i < chars.length; i++) {
                if (i < half) {
                    x = center - ByteUtil.charsWidth(BrowserScreen.barFont, chars, 0, half) - 1
                            + ByteUtil.charsWidth(BrowserScreen.barFont, chars, 0, i % 2);
                } else {
                    if (i == half) {
                        x = center + 3;
                    }
                    x += ByteUtil.charsWidth(BrowserScreen.barFont, chars, 2, i % 2);
                }
                if (i >= highlightRange[0] && i <= highlightRange[1] && chars[i] != '\0') {
                    int width = ByteUtil.charWidth(BrowserScreen.barFont, chars[i]);
                    painter.setColor(highlightColor);
                    painter.fillRect(x, textY, width, fontHeight);
                    painter.setColor(highlightTextColor);
                    painter.drawChar(chars[i], x, textY);
                } else if (chars[i] != '\0') {
                    int width = ByteUtil.charWidth(BrowserScreen.barFont, chars[i]);
                    painter.setColor(backgroundColor);
                    painter.fillRect(x, textY, width, fontHeight);
                    painter.setColor(textColor);
                    painter.drawChar(chars[i], x, textY);
                }
            }
            // The selection length is drawn in a box four '8' widths plus 10 wide, ending two
            // character widths from the right screen edge.
            int right = BrowserScreen.screenWidth - (charWidth << 1);
            int countWidth = (ByteUtil.charWidth(BrowserScreen.barFont, '8') << 2) + 10;
            int countX = right - countWidth;
            painter.setColor(Config.palette[4]);
            painter.drawString(String.valueOf(getSelectionLength()), countX - 1, 0, countWidth, clipHeight, 2, 2);
            painter.restoreClip();
            painter.setTranslation(translateX, translateY);
        }
        return true;
    }

    /**
     * True when the screen pointer lies in the bottom scrollZone pixels of the canvas.
     */
    private static boolean isNearBottom() {
        return HitTest.contains(screenX, screenY, 0, BrowserScreen.canvasHeight - scrollZone, BrowserScreen.screenWidth, scrollZone);
    }

    private static boolean isNearTop() {
        return HitTest.contains(screenX, screenY, 0, 0, BrowserScreen.screenWidth, scrollZone);
    }

    /**
     * Spaces inserted by the last getSelectedText call; reset at each call made while a selection
     * is active.
     */
    public final int getSpaceCount() {
        return spaceCount;
    }
}
