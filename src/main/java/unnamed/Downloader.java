package unnamed;

import cn.uc.launcher.UrlLauncher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Downloads and local files. The instance made with a kind is the download
 * list: the controller of the download manager page, which runs one task
 * at a time. Other instances run one download, save a page or raw content
 * to a file, open a saved file, or tell a form upload what it sends.
 */
public final class Downloader extends Node {
    // Static

    public static final int TYPE_HTML = 1;

    /**
     * Folder for downloads; "/" while none is chosen.
     */
    public static String downloadDir = "/";
    /**
     * Folder for saved pages (.uhtml); "/" while none is chosen.
     */
    public static String savedPageDir = "/";

    /**
     * The download list.
     */
    public static Downloader instance = null;
    /**
     * The download running now.
     */
    public static Downloader current = null;
    /**
     * The download list's tasks (Unit) in list order; startNext takes the first waiting one.
     */
    public static Vector tasks = new Vector();
    /**
     * 1 when the list changed and its page must be built again.
     */
    public static byte listChanged = 0;
    /**
     * Status of the tasks that "clear" removes.
     */
    public static int clearedStatus = Unit.DONE;

    /**
     * canAdd allows a task past this limit only when it is already listed, that is, downloaded
     * again.
     */
    private static final int MAX_TASKS = 20;
    private static final String STORE_NAME = "dltasks";
    /**
     * Text of each status, -1 to 3.
     */
    private static final int[] STATUS_TEXT = {659, 660, 661, 662, 663};
    /**
     * Shared by all downloads, so progress() repaints at most every 500 ms overall.
     */
    private static long lastPaint = 0L;

    public Notifier notifier = null;

    private Unit unit = null;
    private HttpConnection connection = null;
    private InputStream input = null;
    private boolean cancelled = false;

    /**
     * A helper that saves or opens files for the screen.
     */
    public Downloader(BrowserScreen screen) {
        super(screen, null);
    }

    /**
     * The upload helper of a form on the page, made as the form is sent: its
     * file fields send what resolve gives for the files chosen in them.
     */
    public Downloader(BrowserScreen screen, Page page) {
        super(screen, null);
        // frame is set first because fileOf and isReady read the page's fields through it.
        frame = page;
        page.form.applyDefault(this);
    }

    /**
     * The download list (kind 0, the only one); reads the saved tasks.
     */
    public Downloader(BrowserScreen screen, byte kind) {
        super(screen, null);
        notifier = new Notifier();
        loadTasks();
        instance = this;
    }

    // The list page

    /**
     * Lists the tasks on the page and builds the list's menu and soft keys.
     */
    public final void bindFrame(Page page) {
        frame = page;
        // The menu and soft keys are built once; the byte after each label is the handleAction
        // code.
        if (menu == null) {
            menuCommand = new Action(Strings.get(416), (short) -1);
            backCommand = new Action(Strings.get(422), (short) -1);
            setCommands(menuCommand, backCommand);
            menu = new Buffer(10, -122, context);
            menu.addItem(Strings.get(605), (byte) 1, null);
            menu.addItem(Strings.get(656), (byte) 11, null);
            menu.addItem(Strings.get(657), (byte) 34, null);
            menu.addItem(Strings.get(658), (byte) 32, null);
            menu.addItem(Strings.get(606), (byte) 10, null);
            menu.addItem(Strings.get(664), (byte) 14, null);
        }
        listChanged = 1;
        update();
    }

    /**
     * Repaints the list page; builds it again first when the list changed.
     */
    public final void update() {
        Page page = frame;
        if (page == null) {
            return;
        }
        if (listChanged == 1) {
            listChanged = 0;
            // The focused task keeps the focus
            Unit selected = getSelected();
            page.beginLayout();
            page.setMode(2);
            page.beginBody();
            int itemWidth = BrowserScreen.cellWidth - (page.margin << 1);
            int itemHeight = (ByteUtil.fontHeight(BrowserScreen.barFont) << 1) + 6;
            page.offset = 0;
            LayoutBox box = null;
            int index = -1;
            for (int i = 0; i < tasks.size(); ++i) {
                Unit u = (Unit) tasks.elementAt(i);
                // 56: the running task, drawn with its progress bar
                PageWindow.addOpcode(page, u.status == Unit.RUNNING ? 56 : 55, itemWidth, itemHeight, u);
                // The item just added is the last in page.lastBox, hence count - 1. When the
                // selected task is gone, box stays null and index stays -1.
                if (u == selected) {
                    box = page.lastBox;
                    index = box.count - 1;
                }
            }
            // An empty list shows a single text line instead.
            if (tasks.isEmpty()) {
                page.addText(Strings.get(665));
            }
            page.compact();
            page.finish();
            page.layout(true, -1);
            page.form.focusItem(box, index, 2);
        }
        page.version++;
        if (context != null && context.getCurrentTab() != null) {
            context.getCurrentTab().requestRepaint();
        }
    }

    /**
     * Marks the list changed and shows it again.
     */
    private static void changed() {
        listChanged = 1;
        if (instance != null) {
            instance.update();
        }
    }

    /**
     * Paints one task: icon, name, status and size, and the progress of the
     * running one (op 56).
     */
    public static void drawItem(Painter g, Page page, byte[] op, int[] bounds, Object item) {
        Unit u = (Unit) item;
        int x = bounds[0];
        int y = bounds[1] + 2;
        int width = bounds[2] - 15;
        int lineHeight = ByteUtil.fontHeight(page.font);

        Image icon = Config.getImage(28);
        if (icon != null) {
            // 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(icon, x, y, 20);
        }
        // Text starts after the 15 pixels the icon takes, and width was reduced by the same
        // amount.
        x += 15;

        StringBuffer s = new StringBuffer(Strings.get(STATUS_TEXT[u.status + 1]));
        s.append(' ').append(ByteUtil.formatSize(u.received));
        // Only a known, positive size draws the bar, so the division never sees zero. For example,
        // width 200 with 300 KB of 1200 KB received fills 50 pixels. Long arithmetic keeps width *
        // received from overflowing int.
        if (u.size > 0L) {
            s.append('/').append(ByteUtil.formatSize(u.size));
            if (op[0] == 56) {
                g.setColor(0x63B8FF);
                g.fillRect(x, y + lineHeight + 2, (int) (width * u.received / u.size), lineHeight);
            }
        }

        g.setFont(page.font);
        g.setColor(Config.palette[250]);
        g.drawText(u.name, x, y, width, lineHeight, 1, 2, "...", true, 0);
        g.drawText(s.toString(), x, y + lineHeight + 2, width, lineHeight, 1, 2, "...", true, 0);
    }

    /**
     * Handles a soft key of the list page: the menu, or back to the start page.
     */
    public final void handleCommand(Action action) {
        PageWindow window = context.getCurrentTab();
        if (action == menuCommand) {
            menu.open(window);
        } else if (action != backCommand) {
            window.executeCommand(action);
        } else if (menu.state == 1) {
            menu.close();
        } else {
            context.goToStartPage();
        }
        window.requestRepaint();
    }

    /**
     * Handles a key on the list page.
     */
    public final void handleData(int key, int[] state) {
        // Modal menu
        if ((menu != null) && (menu.state == 1)) {
            menu.handleKey(key);
            return;
        }

        Unit u = getSelected();
        if ((key == 8 || key == -2035) && (u != null) && (u.status == Unit.DONE)) {
            // Open the downloaded file
            handleAction((byte) 1);
            return;
        } else if ((key == -8) && (u != null)) {
            handleAction((byte) 10);
            return;
        }

        context.getCurrentTab().handleInputAt(key, state);
    }

    /**
     * Runs an item of the list's menu (-122) on the selected task.
     */
    public final void handleAction(byte code) {
        Unit u = getSelected();
        switch (code) {
            case 1:
                // Open
                if ((u != null) && (u.status == Unit.DONE)) {
                    open(u.getPath(), null);
                }
                break;
            case 11:
                // Stop
                if (u == null) {
                    return;
                }
                // The running task is stopped on a worker thread (kind 4), while a waiting one is
                // only marked stopped. Tasks with other statuses are left alone.
                if ((current != null) && (current.unit == u)) {
                    new WorkerThread(4, current).start();
                } else if (u.status == Unit.WAITING) {
                    u.status = Unit.STOPPED;
                    changed();
                }
                break;
            case 34:
                // Resume: waits for its turn, then goes on where it stopped
                if ((u != null) && (u.status == Unit.STOPPED)) {
                    u.status = Unit.WAITING;
                    changed();
                    // startNext starts it at once only when no download runs.
                    startNext();
                }
                break;
            case 32:
                // Download again, once confirmed (74)
                if (u != null) {
                    context.dispatchAction((byte) 74, (byte) -1, u);
                }
                break;
            case 10:
                // Delete the task, once confirmed (a running one stops); the file stays
                if ((u != null) && (!context.getCurrentTab().showPopupMenu((byte) -122, code, null))) {
                    // Reached only when showPopupMenu returned false; a running download of the
                    // task is cancelled before the task leaves the list.
                    Downloader running = current;
                    if ((running != null) && (running.unit == u)) {
                        running.cancel();
                    }
                    tasks.removeElement(u);
                    changed();
                }
                break;
            case 14:
                // Clear the finished tasks
                for (int i = tasks.size() - 1; i >= 0; --i) {
                    if (((Unit) tasks.elementAt(i)).status == clearedStatus) {
                        tasks.removeElementAt(i);
                    }
                }
                changed();
                break;
        }
    }

    /**
     * Returns the task under the focus of the list page.
     */
    public final Unit getSelected() {
        Page page = frame;
        if (page == null) {
            return null;
        }
        LayoutBox box = page.selectedNode;
        int index = page.focusIndex;
        if ((box == null) || (index < 0) || (index >= box.count)) {
            return null;
        }
        Object selected = box.items[index];
        // A list item is either the op bytes themselves or a box carrying them in record. Only ops
        // 55 and 56 are tasks, and their key attribute indexes page.objects.
        byte[] op = (selected instanceof byte[]) ? (byte[]) selected : ((LayoutBox) selected).record;
        if ((op == null) || ((op[0] != 55) && (op[0] != 56))) {
            return null;
        }
        return (Unit) page.objects.elementAt(LayoutBox.getAttrValue(op, PageWindow.keyPattern, 0));
    }

    /**
     * MIME type of the selected task, as the link or the server gave it.
     */
    public final String getMimeType() {
        Unit u = getSelected();
        return u == null ? null : u.fields[5];
    }

    /**
     * Returns true if the task (any task, for <tt>null</tt>) is being downloaded.
     */
    public final boolean hasActiveDownload(Unit u) {
        Downloader running = current;
        return (running != null) && ((u == null) || (running.unit == u));
    }

    // The list

    /**
     * Puts a download of the link fields (url, referer, cookie, name, -, type,
     * size) into the folder on the list.
     *
     * @throws Exception "exist" if the list or the folder already has the file
     */
    public static void enqueue(String[] fields, String folder) throws Exception {
        Unit u = new Unit(fields, folderOf(folder));
        String path = u.getPath();
        // The same path counts as a duplicate whether it is listed or already on disk, so a new
        // download never overwrites an existing file.
        for (int i = 0; i < tasks.size(); ++i) {
            if (path.equals(((Unit) tasks.elementAt(i)).getPath())) {
                throw new Exception("exist");
            }
        }
        if (exists(path)) {
            throw new Exception("exist");
        }
        LocaleLoader.addDownload(u, instance);
    }

    public final boolean canAdd(Unit u) {
        return (tasks.size() < MAX_TASKS) || tasks.contains(u);
    }

    /**
     * Puts the task on the list, or downloads it again from the start, and
     * starts it when no other download runs.
     */
    public final void add(Unit u) {
        // Adding the running task again does nothing, so it is not restarted underneath itself.
        if ((current != null) && (current.unit == u)) {
            return;
        }
        u.state = 0;
        u.status = Unit.WAITING;
        // A received count of 0 makes execute() take offset 0, so the file is written again from
        // its first byte.
        u.received = 0L;
        if (!tasks.contains(u)) {
            tasks.addElement(u);
        }
        changed();
        startNext();
    }

    /**
     * Starts the first waiting task unless a download runs.
     */
    private static synchronized void startNext() {
        // static synchronized locks Downloader.class, the same lock execute() holds while clearing
        // current, so at most one download is started at a time.
        if (current != null) {
            return;
        }
        for (int i = 0; i < tasks.size(); ++i) {
            Unit u = (Unit) tasks.elementAt(i);
            if (u.status == Unit.WAITING) {
                current = new Downloader(instance == null ? null : instance.context);
                current.unit = u;
                u.status = Unit.RUNNING;
                changed();
                // execute() runs on the worker (kind 3) and calls startNext again when it ends, so
                // waiting tasks run one after another.
                new WorkerThread(3, current).start();
                return;
            }
        }
    }

    public static boolean hasItems(int status) {
        for (int i = 0; i < tasks.size(); ++i) {
            if (((Unit) tasks.elementAt(i)).status == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the named task has part of its file, which a resumed
     * download goes on from.
     */
    public static boolean isResumable(Object name) {
        for (int i = 0; i < tasks.size(); ++i) {
            Unit u = (Unit) tasks.elementAt(i);
            if (u.name.equals(name)) {
                // The first task with that name decides. A size below 0 means the length is
                // unknown, which counts as not finished.
                return (u.received > 0L) && ((u.size < 0L) || (u.received < u.size)) && exists(u.getPath());
            }
        }
        return false;
    }

    public static String getName(Unit u) {
        return u == null ? null : u.name;
    }

    public static boolean isRunning() {
        Downloader running = current;
        return (running != null) && (!running.cancelled);
    }

    /**
     * The file browser renamed a file: its task follows.
     */
    public static void rename(String path, String newName) {
        for (int i = 0; i < tasks.size(); ++i) {
            Unit u = (Unit) tasks.elementAt(i);
            if (path.equals(u.getPath())) {
                u.name = newName;
            }
        }
        changed();
    }

    /**
     * The file browser deleted a file: its task goes.
     */
    public static void remove(String path) {
        // The loop runs backwards so removing does not skip a task; every task with that path
        // goes.
        for (int i = tasks.size() - 1; i >= 0; --i) {
            Unit u = (Unit) tasks.elementAt(i);
            if (path.equals(u.getPath())) {
                Downloader running = current;
                if ((running != null) && (running.unit == u)) {
                    running.cancel();
                }
                tasks.removeElementAt(i);
            }
        }
        changed();
    }

    /**
     * Saves the folders and the list; on closing, the running download stops
     * first, to go on at the next start.
     */
    public static void saveTasks(Vector list, boolean closing) {
        Downloader running = current;
        // On closing, the running download is cancelled first, so it can go on from its bytes at
        // the next start.
        if (closing && (running != null)) {
            running.cancel();
        }
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Written in the order loadTasks reads: two folders, a short count, then each task.
            out.writeUTF(downloadDir);
            out.writeUTF(savedPageDir);
            out.writeShort(list.size());
            for (int i = 0; i < list.size(); ++i) {
                ((Unit) list.elementAt(i)).write(out);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The list lives in record 1 of the store: added when the store is empty, replaced
            // afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
            // The list is lost; the files stay
        } finally {
            closeStore(store);
        }
    }

    private static void loadTasks() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                downloadDir = in.readUTF();
                savedPageDir = in.readUTF();
                int count = in.readShort();
                // The old list is cleared only once a record exists; a read error part way keeps
                // the folders and tasks read so far.
                tasks.removeAllElements();
                for (int i = 0; i < count; ++i) {
                    tasks.addElement(Unit.read(in));
                }
            }
        } catch (Exception ex) {
            // Start with an empty list
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    // One download

    /**
     * Downloads the task over HTTP into its file, going on after the bytes
     * the file has when the server sends the rest; then starts the next.
     */
    public final void execute() {
        Unit u = unit;
        FileConn file = null;
        OutputStream out = null;
        try {
            file = FileConn.open(u.getPath(), Connector.READ_WRITE);
            long offset = 0L;
            if (file.exists()) {
                // The offset never passes the bytes the file holds or those recorded: received
                // 50000 with a 48000-byte file asks for "bytes=48000-".
                offset = Math.min(u.received, file.fileSize());
            } else {
                file.create();
            }

            connection = (HttpConnection) Connector.open(u.fields[0], Connector.READ);
            connection.setRequestMethod(HttpConnection.GET);
            if (HtmlLexer.isNotEmpty(u.fields[1])) {
                connection.setRequestProperty("Referer", u.fields[1]);
            }
            if (HtmlLexer.isNotEmpty(u.fields[2])) {
                connection.setRequestProperty("Cookie", u.fields[2]);
            }
            if (offset > 0L) {
                connection.setRequestProperty("Range", new StringBuffer("bytes=").append(offset).append('-').toString());
            }
            int code = connection.getResponseCode();
            // A 200 answer means the Range header was ignored, so writing restarts at 0. Any code
            // other than 200 or 206 fails the download.
            if (code == HttpConnection.HTTP_OK) {
                // The whole file comes again
                offset = 0L;
            } else if (code != HttpConnection.HTTP_PARTIAL) {
                throw new IOException(new StringBuffer("HTTP ").append(code).toString());
            }
            long length = connection.getLength();
            // For 206 the length covers only the rest: offset 48000 plus 52000 gives 100000. -1
            // marks an unknown length.
            u.size = length < 0L ? -1L : offset + length;
            // The server's type is used only when the link gave none.
            if (HtmlLexer.isEmpty(u.fields[5])) {
                u.fields[5] = connection.getType();
            }

            out = file.openOutputAt(offset);
            u.received = offset;
            input = connection.openInputStream();
            byte[] buffer = new byte[4096];
            int count;
            // cancelled is checked before each read. A cancel() during a read closes the stream,
            // so the read throws and the task ends as stopped.
            while ((!cancelled) && ((count = input.read(buffer)) != -1)) {
                out.write(buffer, 0, count);
                u.received += count;
                progress();
            }
            out.close();
            // Cleared so finally does not close it again.
            out = null;
            if (!cancelled) {
                // A finished download's size becomes what actually came, whatever the header said.
                u.size = u.received;
            }
            u.status = cancelled ? Unit.STOPPED : Unit.DONE;
            if ((u.status == Unit.DONE) && (instance != null)) {
                instance.notifier.show(HtmlLexer.concat(u.name, " ", Strings.get(660)), true);
            }
        } catch (Throwable ex) {
            u.status = cancelled ? Unit.STOPPED : Unit.FAILED;
        } finally {
            StreamUtil.close(input);
            StreamUtil.close(out);
            StreamUtil.close(file);
            closeConnection();
            synchronized (Downloader.class) {
                // current is cleared only if it is still this download, so a newer one is not
                // dropped.
                if (current == this) {
                    current = null;
                }
            }
            changed();
            startNext();
        }
    }

    /**
     * Stops the download; it can go on later from the bytes it has.
     */
    public final void cancel() {
        cancelled = true;
        StreamUtil.close(input);
        closeConnection();
    }

    private void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ex) {
            // ignore
        }
    }

    /**
     * Repaints the list now and then while a download runs.
     */
    private static void progress() {
        long now = System.currentTimeMillis();
        // At most one repaint per 500 ms, however often bytes arrive.
        if (now - lastPaint > 500L) {
            lastPaint = now;
            if (instance != null) {
                instance.update();
            }
        }
    }

    // Files

    /**
     * Returns the folder, or the first root while none is chosen ("/").
     */
    private static String folderOf(String folder) throws IOException {
        if (HtmlLexer.isNotEmpty(folder) && !"/".equals(folder)) {
            return folder;
        }
        // "/" is put before the first root that the file API lists.
        return HtmlLexer.concat("/", FileConn.open(null, -1).listRoots()[0]);
    }

    private static boolean exists(String path) {
        FileConn f = null;
        try {
            f = FileConn.open(path, Connector.READ);
            return f.exists();
        } catch (Exception ex) {
            // Any error counts as absent.
            return false;
        } finally {
            StreamUtil.close(f);
        }
    }

    /**
     * Saves the page as a file in the saved-pages folder (type TYPE_HTML)
     * and closes the save dialog.
     */
    public final void savePage(int type, String name, Page page) {
        write(savedPageDir, name, type, page);
    }

    /**
     * Saves raw content as a file in the folder and closes the save dialog.
     */
    public final void saveFile(String folder, String name, byte[] data) {
        write(folder, name, 0, data);
    }

    private void write(String folder, String name, int type, Object data) {
        FileConn file = null;
        OutputStream out = null;
        try {
            file = FileConn.open(HtmlLexer.concat(folderOf(folder), name), Connector.READ_WRITE);
            // An existing file is never overwritten; the dialog stays open with the message.
            if (file.exists()) {
                context.showMessage(Strings.get(634));
                return;
            }
            file.create();
            out = file.openOutputStream();
            if (type == TYPE_HTML) {
                DataOutputStream pageOut = new DataOutputStream(out);
                ((Page) data).save(pageOut);
                pageOut.flush();
            } else {
                out.write((byte[]) data);
            }
            out.close();
            out = null;
            // The save dialog closes only after the bytes are written.
            context.closeSession();
            context.showDone();
        } catch (Exception ex) {
            context.showSaveError();
        } finally {
            StreamUtil.close(out);
            StreamUtil.close(file);
        }
    }

    /**
     * Opens a file: a saved page (.uhtml) in the browser, closing the file
     * browser it was chosen in, any other file through the phone.
     */
    public final void open(String path, FileBrowser browser) {
        if (path.endsWith(".uhtml")) {
            if (browser != null) {
                browser.saveAndClose();
            }
            context.loadSavedPage(path, Page.create(), context.getCurrentTab());
        } else if (!UrlLauncher.launchInvocation(path)) {
            UrlLauncher.openPlatformUrl(path);
        }
    }

    // Upload helper

    /**
     * Returns true if a file field (type 6) of the form's page has a file to send.
     */
    public final boolean isReady() {
        return fileOf(null) != null;
    }

    /**
     * Returns the file or camera picture chosen in the file field (type 6) of
     * the form's page that sends the value (any field for <tt>null</tt>), or null.
     */
    public final String fileOf(String value) {
        Page page = frame;
        // Only type 6 items count, and the first matching file among them wins.
        for (int i = 0; (page != null) && (i < page.lines.size()); ++i) {
            Vector line = (Vector) page.lines.elementAt(i);
            for (int j = 0; j < line.size(); ++j) {
                byte[] item = (byte[]) line.elementAt(j);
                String chosen = (item == null) || (item[0] != 6) ? null : BrowserController.textOfElement(page.fields, item);
                // value is compared with what the field sends, so ContextHelper can map a sent
                // file name back to the chosen path.
                if (isFile(chosen) && ((value == null) || value.equals(resolve(chosen)))) {
                    return chosen;
                }
            }
        }
        return null;
    }

    /**
     * Returns what a file field sends for what it holds: the file name of a
     * chosen file (a path) or camera picture ("photo://UC_Photo_N.png"), any
     * other value as it is.
     */
    public final String resolve(String value) {
        return isFile(value) ? FileConn.fileName(value) : value;
    }

    private static boolean isFile(String value) {
        return (value != null) && (value.startsWith("/") || value.startsWith("photo://"));
    }
}
