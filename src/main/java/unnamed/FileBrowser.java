/*
 * Lists folders and files through FileConn into a page, lets the user move between folders, and
 * offers copy and paste, rename, delete, details and open in mode 0; mode 1 chooses a folder and
 * mode 2 chooses a file for a form upload. The current folder lives in text, always "/" or a path
 * ending in '/', and every reload goes through loadAsync, which hands the browser, page and path
 * to a worker thread. Each list entry is an Object[] of display name, path or name, and a byte
 * pair {type, flags}, with type 1 for folders and 0 for files, which selection, opening and
 * painting all read back. Copy stores pendingPath and pendingName for a later paste. The rename
 * form's values are stored in pendingRename before a worker thread starts, and applyRename reads
 * them. saveAndClose writes the folder to the static lastPath so a later mode 0 browser on storage
 * 0 resumes there.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * File and folder browser.
 */
public final class FileBrowser extends Node {
    // Static

    public static String lastPath = "/";

    /**
     * Soft key actions for the rename form (confirm) and for the rename and details pages (back);
     * they are created only in mode 0 and stay null otherwise.
     */
    private Action renameItem;
    private Action backItem;
    /**
     * Mode 0 manages files, mode 1 picks a folder, and mode 2 picks a file for upload; any other
     * value leaves the menu and commands unset.
     */
    private byte mode;
    /**
     * Storage 1 starts in Downloader.savedPageDir, lists only folders and .uhtml files, and
     * enables the open item even when the device cannot open files.
     */
    private byte storage;

    /**
     * Pending renaming work using transfer call:
     * newName, oldPath
     * <p/>
     * Processed in another thread.
     */
    private Object pendingRename;
    /**
     * Full path of the file marked by copy (event 23); copyPending reads from it.
     */
    private String pendingPath;
    /**
     * Bare name of the copied file; a paste creates this name in the current folder, and a null or
     * empty value means nothing is ready to paste.
     */
    private String pendingName;

    /**
     * Well-known folders from buildRoots, built once per browser and shown at "/" ahead of the
     * connection's own roots.
     */
    private Vector roots;

    /**
     * Creates a file browser for the given mode and storage.
     */
    public FileBrowser(BrowserScreen screen, PageWindow window, int browseMode, int storageType) {
        super(screen, window);
        renameItem = null;
        backItem = null;
        pendingRename = null;
        pendingPath = null;
        pendingName = null;
        mode = (byte) browseMode;
        storage = (byte) storageType;

        // "/" is the fallback start, so mode 2, or a storage value other than 0 or 1, opens at the
        // root list.
        text = "/";
        if (mode == 0) {
            if (storage == 0) {
                // Resumes the folder that the last closed browser stored through saveAndClose.
                text = lastPath;
            } else if (storage == 1) {
                text = Downloader.savedPageDir;
            }

            menuCommand = new Action(Strings.get(416), (short) -1);
            backCommand = new Action(Strings.get(422), (short) -1);
            renameItem = new Action(Strings.get(421), (short) -1);
            backItem = new Action(Strings.get(417), (short) -1);

            // Each byte code given to addItem is the event that handleEvent switches on: 104 open,
            // 21 delete, 23 copy, 24 rename, 25 details, 3 paste, 101 close.
            menu = new Buffer(10, -121, context);
            // Matches the condition that openSelected uses before it opens a file in mode 0, so
            // the open item appears only where opening can work.
            if (Device.canOpenFiles() || storage == 1) {
                menu.addItem(Strings.get(605), (byte) 104, null);
            }
            menu.addItem(Strings.get(606), (byte) 21, null);
            menu.addItem(Strings.get(607), (byte) 23, null);
            menu.addItem(Strings.get(609), (byte) 24, null);
            menu.addItem(Strings.get(611), (byte) 25, null);
            menu.addItem(Strings.get(608), (byte) 3, null);
            menu.addItem(Strings.get(622), (byte) 101, null);
            setCommands(menuCommand, backCommand);
        } else if (mode == 1) {
            if (storage == 0) {
                text = Downloader.downloadDir;
            } else if (storage == 1) {
                text = Downloader.savedPageDir;
            }

            menuCommand = new Action(Strings.get(416), (short) -1);
            backCommand = new Action(Strings.get(422), (short) -1);
            buildMenu(1);
            setCommands(menuCommand, backCommand);
        } else if (mode == 2) {
            text = Downloader.downloadDir;

            menuCommand = new Action(Strings.get(416), (short) -1);
            backCommand = new Action(Strings.get(422), (short) -1);
            buildMenu(2);
            setCommands(menuCommand, backCommand);
        }

        // Computed after the mode branches. The roots do not depend on mode.
        roots = buildRoots();
    }

    /**
     * Sets the soft key commands; at the root only the second one is shown.
     */
    public final void setCommands(Action left, Action right) {
        // At the root only the back key is offered, because the menu operations need a real
        // folder; for example, copyPending refuses to paste at "/".
        if (isRoot()) {
            host.setCommands(null, right);
            return;
        }
        host.setCommands(left, right);
    }

    /**
     * Loads the current folder into the given page.
     */
    public final void bindFrame(Page page) {
        // Reloads whatever folder text holds, so rebinding after a navigation shows the last
        // folder that loaded.
        loadAsync(page, text);
    }

    /**
     * Starts new thread to load a folder into a page.
     *
     * @param page page to fill, or <tt>null</tt> to create a new one
     * @param path folder to load
     */
    private void loadAsync(Page page, String path) {
        // A null page is replaced here so the same page object can be pushed right away and filled
        // by the worker.
        if (page == null) {
            page = Page.create();
        }

        // The worker receives the browser, the page and the path in this order.
        Object[] transfer = new Object[3];
        transfer[0] = this;
        transfer[1] = page;
        transfer[2] = path;

        Thread t = new WorkerThread(20, transfer);
        t.start();
        // The page is pushed before the worker fills it; loadFolder bumps page.version and
        // requests a repaint when it finishes.
        host.pushPage(page);
    }

    /**
     * Only the literal "/" counts as root. Every other path built by enterFolder or parentPath
     * ends with '/'.
     */
    private final boolean isRoot() {
        return "/".equals(text);
    }

    /**
     * Lists folder <tt>path</tt> into <tt>page</tt>; "/" lists the storage roots.
     */
    public final void loadFolder(Page page, String path) {
        // Display file list
        int itemWidth, itemHeight;
        Object[] item;
        String name;
        boolean isFile;
        // Declared outside the try so the finally block can close it on every exit path.
        FileConn c = null;

        try {
            // Check input
            String[] list = null;

            // A folder that cannot be opened or listed falls back to the root listing instead of
            // failing outright; an open exception also shows the generic error first.
            if (!"/".equals(path)) {
                try {
                    c = FileConn.open(path, Connector.READ_WRITE);
                    if (c != null) {
                        list = c.list();
                    }
                } catch (Exception ex) {
                    context.showError();
                    path = "/";
                }

                if (list == null) {
                    path = "/";
                }
            }

            if ("/".equals(path)) {
                // Root
                FileConn rootConn = FileConn.open(null, -1);
                list = rootConn != null ? rootConn.listRoots() : null;
            }

            // When not even the roots can be listed, the browser shows a message built from
            // strings 96 and 636 (untrusted device) or the generic error, and then closes.
            if (list == null) {
                // Probably Access Control exception
                if (!Device.isTrusted()) {
                    context.showMessage(Strings.get(96) + Strings.get(636));
                } else {
                    context.showError();
                }

                saveAndClose();
                return;
            }

            // Make path permanent
            text = path;

            // Blank page is generated
            if (page == null) {
                page = Page.create();
            }
            // handleCommand tells the list page apart from the rename form, whose id is
            // "ext:fls-rename", by this id.
            page.setId("ext:fls");
            page.setOption(10);
            page.setOption(9);
            page.setOption(15);
            page.flags |= 8;

            // Bind
            page.setMode(2);
            page.beginLayout();
            page.beginBody();

            // Prepare items
            itemWidth = BrowserScreen.cellWidth - (page.margin << 1);
            itemHeight = ByteUtil.fontHeight(BrowserScreen.barFont);
            itemHeight += 4;

            // Show "...", if not root; 57 marks a list item
            page.offset = 0;
            // isRoot now reads the path just loaded, not the one the browser had when the call
            // began.
            if (!isRoot()) {
                // The up entry is a folder with flags 3. openSelected goes up when flag 2 is set,
                // and paintItem draws it with image 27.
                item =
                        new Object[]{
                                "...", "...", new byte[]{1, 3}
                        };
                PageWindow.addOpcode(page, 57, itemWidth, itemHeight, item);
            } else {
                // Root
                for (int i = 0; i < roots.size(); ++i) {
                    item = (Object[]) roots.elementAt(i);
                    PageWindow.addOpcode(page, 57, itemWidth, itemHeight, item);
                }
            }

            // Photo storage: folders and .uhtml files only, in list order
            int appendPass = 0;
            // Saved-page storage uses one pass in list order and keeps only names ending in '/' or
            // ".uhtml".
            if (storage == 1) {
                for (int i = 0; list != null && i < list.length; ++i) {
                    name = list[i];
                    isFile = !name.endsWith("/");

                    if ((!isFile) || (name.endsWith(".uhtml"))) {
                        // A slash before the last character marks a nested name and skips it. For
                        // example, "docs/" has its slash at 4 = length - 1 and is kept, while
                        // "a/b.txt" has its slash at 1 and is dropped.
                        int slash = name.indexOf('/', 0);
                        if (slash >= 0) {
                            if (slash < name.length() - 1) {
                                // Ignore fake dirs
                                continue;
                            }
                        }

                        if (!isFile) {
                            // The trailing slash is removed for display; enterFolder adds it back
                            // when the folder is entered.
                            name = name.substring(0, name.length() - 1);
                        }

                        // The type byte is reused as the flags byte, so files get {0, 0} and
                        // folders {1, 1}; canRead and canWrite test these flags.
                        item = new Object[]{
                                name, name, new byte[]{
                                (byte) ((isFile) ? 0 : 1),
                                (byte) ((isFile) ? 0 : 1)
                        }
                        };

                        PageWindow.addOpcode(page, 57, itemWidth, itemHeight, item);
                    }
                }
            } else {
                // Pass 0 keeps only folders and pass 1 only files, so for the list ["b.txt", "a/"]
                // the rows read "a" and then "b.txt".
                for (appendPass = 0; appendPass < 2; ++appendPass) {
                    for (int i = 0; list != null && i < list.length; ++i) {
                        name = list[i];
                        isFile = (!name.endsWith("/"));
                        if ((isFile) && (appendPass == 0)) {
                            // Show folders first
                            continue;
                        } else if ((!isFile) && (appendPass == 1)) {
                            // Show folders first
                            continue;
                        }

                        int slash = name.indexOf('/', 0);
                        if (slash >= 0) {
                            if (slash < name.length() - 1) {
                                // Ignore fake dirs
                                continue;
                            }
                        }

                        if (!isFile) {
                            name = name.substring(0, name.length() - 1);
                        }
                        item = new Object[]{
                                name, name, new byte[]{
                                (byte) ((isFile) ? 0 : 1),
                                (byte) ((isFile) ? 0 : 1)
                        }
                        };

                        PageWindow.addOpcode(page, 57, itemWidth, itemHeight, item);
                    }
                }
            }

            // Reduce memory usage
            page.compact();

            // The page is finished before layout so that layout sees the complete item list.
            page.finish();
            page.layout(true, -1);

            // Update soft keys
            setCommands(menuCommand, backCommand);
        } catch (Exception ex) {
            // The browser closes before the message, and a security failure is detected by
            // searching the exception text case-insensitively.
            saveAndClose();

            if (ex.toString().toLowerCase().indexOf("securityexception") != -1) {
                // No access
                context.showMessage(Strings.get(96) + Strings.get(636));
                return;
            }

            // Internal error
            context.showError();
        } finally {
            // Show error or list of files
            page.version++;
            host.requestRepaint();

            // Always close connection
            StreamUtil.close(c);
        }
    }

    /**
     * Handles a soft key or form command.
     */
    public final void handleCommand(Action action) {
        // A null action, for example an empty soft key, is ignored.
        if (action == null) {
            return;
        } else if (action == menuCommand) {
            // Show menu
            host.menu.open(host);
            host.requestRepaint();
            return;
        } else if (action == backCommand) {
            // Back first closes an open menu (state 1), then climbs one folder, and closes the
            // browser only at the root.
            if ((host.menu != null) && (host.menu.state == 1)) {
                host.menu.close();
                host.requestRepaint();
                return;
            }

            if (!isRoot()) {
                // Go up one folder
                enterFolder(null);
                return;
            }

            // Close and exit
            saveAndClose();
            context.repaintAll();
        } else if (action == backItem) {
            // Restores the list's menu and back keys before leaving the rename or details page.
            setCommands(menuCommand, backCommand);

            host.activatePage((byte) -1);
        } else if (action == renameItem) {
            // Rename file
            //
            // newName, oldPath

            Page page = host.getActivePage();
            // The checks require the rename form's layout: names "n" and "h" in row 0, with the
            // new name and old path in row 1 at the same positions. Any other form does nothing.
            String[][] fields = page.form.collectAllNames();
            if ((!page.id.equals("ext:fls-rename")) ||//
                    (fields == null) || (fields[0][0] == null) || (!fields[0][0].equals("n")) ||//
                    (fields[0][1] == null) || (!fields[0][1].equals("h")) ||//
                    (fields[1][0] == null) || (fields[1][1] == null)) {
                return;
            }

            // Store info for future call and launch
            String newName = fields[1][0];
            String oldPath = fields[1][1];
            // Stored before the thread starts, because applyRename casts this field to {newName,
            // oldPath}.
            pendingRename = new String[]{newName, oldPath};
            Thread t = new WorkerThread(6, this);
            t.start();
        } else if (action != null && host != null) {
            // Any other action is passed on to the host window unchanged.
            host.executeCommand(action);
        }
    }

    /**
     * Remembers the current folder and closes the browser.
     */
    public final void saveAndClose() {
        // Store last used path
        lastPath = text;

        // Release
        host.dispose();
    }

    /**
     * Requires both a focused layout box and a focus index; the later lookups depend on this.
     */
    public final boolean hasSelection() {
        // False is returned, if selection have not happened yet.
        boolean result = false;
        Page page = host.getActivePage();
        if ((page.selectedNode != null) && (page.focusIndex != -1)) {
            result = true;
        }
        return result;
    }

    /**
     * text ends with '/', so "E:/docs/" plus "a.txt" gives "E:/docs/a.txt"; a folder's name
     * carries no trailing slash here.
     */
    private String selectedPath() {
        return text + selectedName();
    }

    /**
     * Uses element 0, the display name. At the root this is the property or default name, not the
     * path that openSelected enters.
     */
    private String selectedName() {
        return (String) ((Object[]) lookupItem(selectedItemBytes()))[0];
    }

    public final void handleEvent(byte code) {
        switch (code) {
            case 1:
                // Same as pressing fire
                handleData(8, new int[1]);
                break;
            case 3:
                // Paste the copied file
                if (!hasPendingName()) {
                    context.showMessage(Strings.get(620));
                    return;
                }
                Thread paste = new WorkerThread(5, this);
                paste.start();
                break;
            case 21: {
                // Check if have focus exactly on a menu item
                if (!hasSelection()) {
                    return;
                }

                // Requires write access
                if (!canWrite()) {
                    return;
                }

                // Run on another thread, unless a popup takes over
                if (!host.showPopupMenu((byte) -121, code, null)) {
                    Thread t = new WorkerThread(7, this);
                    t.start();
                }

                break;
            }
            case 23: {
                // Check if authorized to read
                int flags = selectedFlags();
                boolean authorized = false;

                if (flags == -1) {
                    authorized = false;
                }

                // Access is granted only when flag 1 is not set on the selected entry's flags
                // byte.
                if (!Flags.isSet(flags, 1)) {
                    authorized = true;
                }

                if (!authorized) {
                    context.showError();
                    return;
                }

                // Remember source: pendingPath, pendingName
                pendingPath = selectedPath();
                pendingName = selectedName();

                context.showMessage(Strings.get(619));
            }
            break;
            case 24: {
                // Check if have focus exactly on a menu item
                if (!hasSelection()) {
                    return;
                }

                // Requires write access
                if (!canWrite()) {
                    return;
                }

                // Launch input form
                String path = selectedPath();
                PageWindow window = host;
                Page page = Page.create();
                String name = selectedName();
                try {
                    // The id, the "n" text box and the hidden "h" field holding the full old path
                    // are exactly what handleCommand checks for renameItem.
                    page.setId(new StringBuffer().append("ext:fls").append("-rename").toString());
                    page.beginLayout();
                    page.beginBody();
                    page.setTitle(Strings.get(609));
                    page.addText(path);
                    page.newLine();
                    page.addTextBox(0, "n", null, name, null, BrowserScreen.barFont, 4, 512, -1, 2, 1, false);
                    page.addHiddenField(ByteUtil.toBytes("h"), null, ByteUtil.toBytes(path), 0);
                    page.layout(true, -1);
                    page.closeElement();
                    page.finish();
                    window.pushPage(page);
                    window.setCommands(renameItem, backItem);
                } catch (Exception ex) {
                    // Page building failed, so nothing is pushed, but the finally block still
                    // repaints.
                    return;
                } finally {
                    window.requestRepaint();
                }
                break;
            }
            case 25:
                // Check if have focus exactly on a menu item
                if (!hasSelection()) {
                    return;
                }

                // Requires write access
                if (!canWrite()) {
                    return;
                }

                // Shows the selected name's details from the current folder on a fresh page, with
                // backItem as its only key.
                showDetails(Page.create(), text, selectedName(), backItem);
                break;
            case 100:
                // Only the folder picker applies a choice: the current folder goes into the parent
                // window's input, then becomes the download or saved-page directory, depending on
                // storage.
                if (mode == 1) {
                    host.parent.applyChars(text);

                    // Close and remember last path
                    saveAndClose();

                    if (storage == 0) {
                        Downloader.downloadDir = text;
                    } else if (storage == 1) {
                        Downloader.savedPageDir = text;
                    }
                }

                context.repaintAll();
                break;
            case 101:
                saveAndClose();

                context.repaintAll();

                break;
            case 102:
                // Check if have focus exactly on a menu item
                if (!hasSelection()) {
                    return;
                }

                // Check if authorized to write and read
                if (!canWrite()) {
                    return;
                }
                if (!canRead()) {
                    return;
                }

                // Only the upload picker acts; other modes just repaint.
                if (mode == 2) {
                    if (context != null) {
                        Page source = host.parent.getActivePage();
                        String accept = source.getAccept();
                        int allowedSize = source.getMaxSize();
                        String uploadPath = selectedPath();

                        // Disallow choosing the file, if size limit exceeded
                        if ((allowedSize != -1) && (allowedSize < fileSize(uploadPath))) {
                            host.showWarningMenu(new String[]{
                                    HtmlLexer.concat(Strings.get(171),
                                            ByteUtil.formatSize((long) allowedSize))
                            });
                        } else if (HtmlLexer.isNotEmpty(accept) &&//
                                (HtmlLexer.indexOfItem(accept, FileConn.getSuffix(uploadPath).substring(1),
                                        0) == -1)) {
                            // Disallow file types the form does not accept
                            host.showWarningMenu(new String[]{Strings.get(172)});
                        } else {
                            // Store the chosen path in the form field
                            source.insertText(uploadPath.toCharArray());
                            // After a valid choice, the chosen file's folder becomes the next
                            // download folder.
                            Downloader.downloadDir = text;
                            saveAndClose();
                        }
                    } else {
                        saveAndClose();
                    }
                }

                context.repaintAll();
                break;
            case 103:
                if (context != null) {
                    // Inserts an empty char array into the active input before closing.
                    context.getInput().insertText(new char[0]);
                }
                saveAndClose();
                break;
            case 104:
                openSelected();
                break;
        }
    }

    /**
     * Reloads the current folder in both outcomes, so a partly written file shows up too, then
     * reports string 625 or the generic error.
     */
    public final void finishCopy() {
        if (copyPending()) {
            // Transfer complete
            enterFolder("");
            context.showMessage(Strings.get(625));
            return;
        }

        enterFolder("");

        context.showError();
    }

    /**
     * Returns true if a file was copied and may be pasted.
     */
    public final boolean hasPendingName() {
        // Same test that copyPending applies before copying.
        return (pendingName != null && pendingName.length() > 0);
    }


    /**
     * Streams a file, or for sourceKind 1 a photo held in page.photos, into out in 10 KB chunks,
     * and reports progress through helper after each chunk.
     */
    public static final void copyStream(String path, OutputStream out, ContextHelper helper, Page page, int fileIndex, int fileCount, int sourceKind) {
        FileConn f = null;
        ByteArrayInputStream photoStream = null;
        InputStream input = null;
        int length;
        int written = 0;
        byte[] photo = null;
        try {
            // Connect
            if (sourceKind != 1) {
                f = FileConn.open(path, Connector.READ_WRITE);
                // Input opens only for an existing non-directory. Otherwise input stays null and
                // nothing is written, with no error.
                if (!f.isDirectory() && f.exists()) {
                    input = f.openInputStream();
                }
            } else {
                if ((page != null) && (page.photos != null)) {
                    // The photo index is the number between the fixed prefix and ".png"; for
                    // example, prefix + "3.png" gives index 3.
                    int photoIndex = Integer.parseInt(
                            path.substring("photo://UC_Photo_".length(), path.indexOf(".png")));
                    photo = (byte[]) (page.photos.elementAt(photoIndex));
                }

                if (photo != null) {
                    photoStream = new ByteArrayInputStream(photo);
                    input = new DataInputStream(photoStream);
                }
            }

            // Copy
            if (input != null) {
                // 10 kbytes buffer
                byte[] data = new byte[10240];
                StringBuffer s = new StringBuffer(Strings.get(682));
                // Total size comes from the file connection or from the photo's byte array length.
                long size = (sourceKind != 1) ? f.fileSize() : photo.length;

                // The loop ends at end of stream or as soon as helper reports it is no longer
                // active, which lets a transfer be stopped between chunks.
                while (((length = input.read(data)) != -1) && helper.isActive()) {
                    out.write(data, 0, length);

                    // Report progress
                    written += length;
                    // Truncates the status back to the fixed prefix of string 682 so each update
                    // replaces the last one.
                    s.setLength(Strings.get(682).length());

                    // Pass selection range
                    if (fileCount > 1) {
                        // fileIndex is zero-based: index 0 of 3 prints " [1/3] ".
                        s.append(" [").append(fileIndex + 1).append('/').append(fileCount).append("] ");
                    }

                    s.append(ByteUtil.formatSize((long) written))
                            .append('/')
                            .append(ByteUtil.formatSize(size));

                    String status = s.toString();
                    if (helper.isActive()) {
                        helper.setStatus(status);
                    }
                }

                // Also runs when the loop stopped because helper became inactive.
                Device.onTransferFinished();
            }
        } catch (Throwable ex) {
            // Any failure becomes a RuntimeException carrying only the original message text; the
            // finally block still closes all three resources.
            throw new RuntimeException(ex.toString());
        } finally {
            StreamUtil.close(input);
            StreamUtil.close(photoStream);
            StreamUtil.close(f);
        }
    }

    /**
     * Copies the remembered file into the current folder.
     */
    private final boolean copyPending() {
        boolean result = false;
        // Needs a copied file and a real folder
        if ((pendingName == null) || (pendingName.length() == 0) || (isRoot())) {
            return false;
        }

        FileConn target = null;
        FileConn source = null;
        java.io.OutputStream outStream = null;
        java.io.InputStream inStream = null;

        try {
            // Open a connection to the file which is to be read
            target = FileConn.open(text + pendingName,//
                    Connector.READ_WRITE);
            source = FileConn.open(pendingPath,//
                    Connector.READ_WRITE);
            // Create target if missing
            if (!target.exists()) {
                target.create();
            }

            inStream = source.openInputStream();
            outStream = target.openOutputStream();

            byte[] buf = new byte[1024];
            int len = 0;
            // Copies in 1 KB blocks until read returns 0 or less.
            while ((len = inStream.read(buf, 0, buf.length)) > 0) {
                outStream.write(buf, 0, len);
            }

            // Close
            inStream.close();
            outStream.close();

            result = true;
        } catch (Exception e) {
        } finally {
            StreamUtil.close(inStream);
            StreamUtil.close(outStream);
            StreamUtil.close(source);
            StreamUtil.close(target);
        }
        return result;
    }

    /**
     * Shows file information on a new page.
     */
    public static final void showDetails(Page page, String path, String name, Action backItem) {
        // Static, so it uses the current tab rather than a browser's host, and any caller can show
        // details.
        PageWindow window = BrowserScreen.getInstance().getCurrentTab();
        FileConn c = null;
        try {
            page.setId(new StringBuffer().append("ext:fls").append("-attribute").toString());
            page.beginLayout();
            page.beginBody();
            // New frame

            // File name
            page.setTitle(Strings.get(611));

            page.setStyle("background-color:#1874CD;");
            page.beginCell();
            page.addText(HtmlLexer.concat(Strings.get(618), ":"));
            page.closeElement();

            page.addText(name);
            page.newLine();
            // Address
            page.setStyle("background-color:#1874CD;");
            page.beginCell();
            page.addText(HtmlLexer.concat(Strings.get(612), ":"));
            page.closeElement();
            page.addText(path);
            page.newLine();

            // Opened after the name and address rows are laid out. If opening fails, those rows
            // are built but the page is never pushed.
            c = FileConn.open(path + name, Connector.READ_WRITE);

            // Size appears only for files, not for folders.
            if (!c.isDirectory()) {
                // Size, if not folder
                page.setStyle("background-color:#63B8FF;");
                page.beginCell();
                page.addText(HtmlLexer.concat(Strings.get(613), ":"));
                page.closeElement();

                page.addText(ByteUtil.formatSize(c.fileSize()));
            }

            // Last modification time
            page.setStyle("width:100%");
            page.beginRow();
            page.addText(HtmlLexer.concat(Strings.get(614), ":"));
            page.addText(Formatter.formatDate(-1, c.lastModified()));

            // Flags
            page.setStyle("width:100%");
            page.beginRow();
            page.addText(HtmlLexer.concat(Strings.get(615), ":"));
            // Strings 161 and 162 are the two answers used for readable, writable and hidden.
            page.addText((c.canRead()) ? Strings.get(161) : Strings.get(162));
            page.newLine();
            page.addText(HtmlLexer.concat(Strings.get(616), ":"));
            page.addText((c.canWrite()) ? Strings.get(161) : Strings.get(162));
            page.newLine();
            page.addText(HtmlLexer.concat(Strings.get(617), ":"));
            page.addText((c.isHidden()) ? Strings.get(161) : Strings.get(162));
            page.newLine();
            page.closeElement();

            page.finish();
            window.pushPage(page);
            window.setCommands(null, backItem);
        } catch (Exception ex) {
            // On any failure the page is not pushed; the finally block closes the connection and
            // repaints.
            BrowserScreen.getInstance().showError();
        } finally {
            StreamUtil.close(c);
            window.requestRepaint();
        }
    }

    public final void applyRename() {
        // Element 1 is the old full path and element 0 is the new name, as stored by
        // handleCommand.
        String[] pending = (String[]) pendingRename;

        if (renameFile(pending[1], pending[0])) {
            // Update DB
            Downloader.rename(pending[1], pending[0]);

            // Refresh file list
            enterFolder("");

            // Complete
            context.showDone();
            return;
        }
        // Reloads the folder even when the rename failed, so the list matches the disk.
        enterFolder("");
        context.showError();
    }

    /**
     * Renames a file; the new name is cut to 200 characters.
     */
    public static boolean renameFile(String path, String newName) {
        boolean result = false;
        FileConn f = null;
        try {
            // An empty path or name returns false without opening a connection.
            if ((HtmlLexer.isNotEmpty(path)) && (HtmlLexer.isNotEmpty(newName))) {
                // For example, a 250-character name is cut to its first 200 characters.
                if (newName.length() > 200) {
                    newName = newName.substring(0, 200);
                }

                f = FileConn.open(path, Connector.READ_WRITE);
                f.rename(newName);
                result = true;
            }
        } catch (Exception ex) {
            result = false;
        } finally {
            StreamUtil.close(f);
        }
        return result;
    }

    public final void deleteSelected() {
        // The path is computed before deleting so the same string can be passed to
        // Downloader.remove.
        String path = selectedPath();
        if (deleteFile(selectedPath())) {
            Downloader.remove(path);

            // Refresh file list
            enterFolder("");

            context.showDone();

            return;
        }

        enterFolder("");
        context.showError();
    }

    /**
     * Deletes a file without asking the user.
     */
    public static boolean deleteFile(String path) {
        // Starts true and turns false only if opening or deleting throws.
        boolean result = true;
        FileConn f = null;

        try {
            f = FileConn.open(path, Connector.READ_WRITE);

            f.delete();
        } catch (Exception ex) {
            result = false;
        } finally {
            StreamUtil.close(f);
        }
        return result;
    }

    public final void handleData(int key, int[] state) {
        // Modal mode
        if ((host.menu != null) && (host.menu.state == 1)) {
            host.menu.handleKey(key);
            return;
        }

        if ((host.popupMenu != null) && (host.popupMenu.state == 1)) {
            host.popupMenu.handleKey(key);
            return;
        }

        switch (key) {
            case -2035:
            case 8:
                // A false result means the focused element is not a list row, so the key falls
                // through to host.handleInputAt, which lets ordinary page elements handle it.
                if (openSelected()) {
                    return;
                }

                break;
            case -8:
                // Key -8 runs the delete event (21) directly, with the same selection and write
                // checks.
                handleEvent((byte) 21);
                context.repaintAll();
                return;
            case -7:
                // Keys -7 and -6 run the window's right and left commands through handleCommand.
                handleCommand(host.getRightCommand());
                return;
            case -6:
                handleCommand(host.getLeftCommand());
                return;
        }

        host.handleInputAt(key, state);
    }

    public final boolean canWrite() {
        int flags = selectedFlags();

        // -1 means no usable selection, which denies the operation.
        if (flags == -1) {
            return false;
        }

        // Writing is allowed unless flag 2 is set in the entry's flags byte.
        return !Flags.isSet(flags, 2);
    }

    public final boolean canRead() {
        int flags = selectedFlags();

        if (flags == -1) {
            return false;
        }

        return !Flags.isSet(flags, 1);
    }


    // Inner

    private final int selectedFlags() {
        // Returns -1 when no list row is focused; otherwise it returns the second byte of the
        // entry's byte pair.
        byte[] key = selectedItemBytes();
        if (key == null) {
            return -1;
        }
        Object[] entry = (Object[]) lookupItem(key);
        byte[] options = (byte[]) entry[2];
        return options[1];
    }

    private byte[] selectedItemBytes() {
        byte[] key = null;
        Page page = host.getActivePage();
        LayoutBox box = page.selectedNode;
        int index = page.focusIndex;
        // The focus index must be inside the box and focusable. The focused element is either a
        // raw tag or a nested box whose record holds the tag.
        if ((box != null) && (index >= 0) && (index < box.count) && page.isFocusable(box, index)) {
            if ((box != null) && (index != -1)) {
                Object selected = box.items[index];
                if (selected instanceof byte[]) {
                    key = (byte[]) selected;
                } else {
                    key = ((LayoutBox) selected).record;
                }
            }
            return key;
        }

        return null;
    }

    /**
     * Returns the list item data for the given tag.
     */
    private Object lookupItem(byte[] key) {
        Page page = host.getActivePage();
        // The tag's attribute value is used as an index into page.objects to fetch the entry
        // Object[].
        int itemId = LayoutBox.getAttrValue(key, PageWindow.keyPattern, 0);
        return ((Object[]) page.objects.elementAt(itemId));
    }

    /**
     * Enters folder or follows the link highlighted.
     *
     * @return <tt>true</tt> if handled or nothing is selected, <tt>false</tt>
     *         if the selection is not a list item
     */
    private boolean openSelected() {
        byte[] key = selectedItemBytes();
        if (key == null) {
            // True with nothing selected, so handleData does not pass the fire key on.
            return true;
        }

        // Not a list item
        if (key[0] != 57) {
            return false;
        }

        Object[] entry = (Object[]) lookupItem(key);
        byte[] options = (byte[]) entry[2];

        if (options[0] == 1) {
            // Folder; the "..." entry leads one level up
            if (Flags.isSet(options[1],//
                    2)) {
                enterFolder(null);
            } else {
                enterFolder((String) entry[1]);
            }
        } else if (options[0] == 0) {
            // Apply operation
            if (mode == 1) {
                handleEvent((byte) 100);
            } else if (mode == 2) {
                handleEvent((byte) 102);
            } else if (mode == 0 && (//
                    Device.canOpenFiles() || (storage == 1))) {
                new Downloader(context).open(selectedPath(), this);
            }
        }
        return true;
    }

    /**
     * Enters subfolder. Performed asynchronously in a thread.
     *
     * @param folderName if null, exit current folder. In this case
     *                   no action is performed if you are in the root.
     *                   An empty name reloads the current folder.
     */
    private void enterFolder(String folderName) {
        StringBuffer s = new StringBuffer(30);
        // Null goes up to the parent, "" reloads text, and a name is appended with a slash, for
        // example "E:/docs/" + "img" gives "E:/docs/img/".
        if (folderName == null) {
            if (isRoot()) {
                // Ignore attempt to get out of root folder
                return;
            }
            s.append(parentPath(text));
        } else {
            s.append(text).append(folderName);
            if ((!"".equals(folderName)) && (!folderName.endsWith("/"))) {
                s.append('/');
            }
        }
        loadAsync(null, s.toString());
    }

    /**
     * Returns path to parent of folder specified.
     */
    private static String parentPath(String path) {
        // Cuts after the second slash from the end. For example, "/E:/docs/" has its last slash at
        // 8 and the one before at 3, giving "/E:/", and "/a/" gives "/", the root.
        String result = path;
        // Counts slashes from the end; at the second one holds its index
        int idx = 0;
        for (int i = path.length() - 1; i >= 0; --i) {
            if (path.charAt(i) == '/') {
                if (idx == 1) {
                    idx = i;
                    break;
                }
                ++idx;
            }
        }
        if (idx >= 0) {
            result = result.substring(0, idx + 1);
        }
        return result;
    }

    /**
     * Paints one list entry: type icon and name.
     */
    public static boolean paintItem(Painter g,//
                                    Page page,
                                    int[] bounds,
                                    Object item) {
        int x = bounds[0];

        // Text starts 2 pixels below the row top.
        int y = bounds[1] + 2;
        int width = bounds[2];
        int height = bounds[3];

        // Icon is centred vertically
        int iconY = y + ((height - 15) >> 1);

        Object[] entry = (Object[]) item;

        String name = (String) entry[0];
        byte[] options = (byte[]) entry[2];
        Image image = null;
        // The icon follows the same rules as openSelected: image 27 for the up entry, 26 for other
        // folders and 28 for files.
        if (options[0] == 1) {
            if (Flags.isSet(options[1], 2)) {
                image = Config.getImage(27);
            } else {
                image = Config.getImage(26);
            }
        } else if (options[0] == 0) {
            image = Config.getImage(28);
        }

        if (image != null) {
            g.drawImageMasked(image, BrowserScreen.getInstance().getBannerImage(), x, iconY, 20, true);
        }

        g.setColor(Config.palette[250]);

        // 13: icon width, 2: gap
        g.setFont(page.font);
        // Names too wide for the space after the icon are cut and end with "...".
        g.drawText(name, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
        return true;
    }

    /**
     * Initializes the menu for modes 1 and 2.
     */
    private final void buildMenu(int menuType) {
        // Mode 1 gets choose-folder (100) and close (101); mode 2 gets pick-file (102), event 103
        // and close (101).
        menu = new Buffer(10,//
                -121, context);
        if (menuType == 1) {
            menu.addItem(Strings.get(621),//
                    (byte) 100, null);
            menu.addItem(Strings.get(622),//
                    (byte) 101, null);
        } else if (menuType == 2) {
            menu.addItem(Strings.get(623),//
                    (byte) 102, null);
            menu.addItem(Strings.get(649),//
                    (byte) 103, null);
            menu.addItem(Strings.get(622),//
                    (byte) 101, null);
        }
    }

    /**
     * Builds the list of well-known folders shown at the root.
     *
     * @return entries of name, path and flags
     */
    private static Vector buildRoots() {
        Vector result = new Vector(5);
        String[] names = new String[5];
        String[] paths = new String[5];
        // Reads the JSR-75 fileconn.dir system properties for graphics, music, tones, photos and
        // videos, each with its display name.
        if (Device.canOpenFiles()) {
            names[0] = ByteUtil.getProperty("fileconn.dir.graphics.name");
            paths[0] = ByteUtil.getProperty("fileconn.dir.graphics");

            names[1] = ByteUtil.getProperty("fileconn.dir.music.name");
            paths[1] = ByteUtil.getProperty("fileconn.dir.music");

            names[2] = ByteUtil.getProperty("fileconn.dir.tones.name");
            paths[2] = ByteUtil.getProperty("fileconn.dir.tones");

            names[3] = ByteUtil.getProperty("fileconn.dir.photos.name");
            paths[3] = ByteUtil.getProperty("fileconn.dir.photos");

            names[4] = ByteUtil.getProperty("fileconn.dir.videos.name");
            paths[4] = ByteUtil.getProperty("fileconn.dir.videos");

            String prefix = "file://";
            int[] defaultNames = {//
                    644,//
                    645,//
                    646,//
                    647,//
                    648//
            };

            try {
                for (int i = 0; i < names.length; ++i) {
                    names[i] = baseName(names[i]);

                    // Missing names, and names whose first character is at most 256, are replaced
                    // with localized names 644 to 648 in the same order.
                    if (names[i] == null || names[i] != null && names[i].charAt(0) <= 256) {
                        names[i] = Strings.get(defaultNames[i]);
                    }
                }

                int prefixLength = prefix.length();
                for (int i = 0; i < paths.length; ++i) {
                    if ((paths[i] != null) && paths[i].startsWith(prefix)) {
                        paths[i] = paths[i].substring(prefixLength + 1);
                    }
                }
            } catch (java.lang.Exception ex) {
            }
        } else if (Device.hasNandStorage()) {
            names[0] = Strings.get(644);
            paths[0] = "Nand/picture/";

            names[1] = Strings.get(645);
            paths[1] = "Nand/music/";

            names[2] = Strings.get(648);
            paths[2] = "Nand/video/";
        }

        for (int i = 0; i < names.length; ++i) {
            // Slots without a path are skipped, so the list holds between zero and five entries.
            if (paths[i] == null) {
                continue;
            }

            // Root entries are folders with flags 1 whose element 1 is the path, which
            // openSelected appends to "/".
            result.addElement(new Object[]{
                    names[i],
                    paths[i],
                    new byte[]{
                            1, 1
                    }
            });
        }
        return result;
    }

    /**
     * Returns only text after last delimeter.
     * <br>/xxx/yyy -> yyy
     */
    private static String baseName(String path) {
        // Null and one-character input are returned unchanged.
        if (path == null || path.length() <= 1) {
            return path;
        }

        String result = path;
        try {
            // A trailing slash is dropped first, so "/xxx/yyy/" also gives "yyy".
            if (result.endsWith("/")) {
                result = result.substring(0, result.length() - 1);
            }

            int x = result.lastIndexOf('/');

            if (x >= 0 && x < result.length()) {
                result = result.substring(x + 1);
            }
        } catch (Exception ex) {
            // ignore
        }
        return result;
    }

    /**
     * Returns -1 if the file cannot be opened or sized, and always closes the connection it
     * opened.
     */
    private static long fileSize(String path) {
        try {
            FileConn fc = FileConn.open(path,//
                    Connector.READ_WRITE);
            try {
                return fc.fileSize();
            } finally {
                StreamUtil.close(fc);
            }
        } catch (java.lang.Exception ex) {
            // ignore
        }
        return -1L;
    }
}
