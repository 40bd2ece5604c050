/*
 * Stand-in for the phone's file system behind com.motorola.io.FileConnection: a file:// URL maps to a path under a
 * folder on this machine (system property "uc.files.root", default ~/.ucweb/files; its subfolders are the roots).
 * Connector.open("file://...") returns it once the "file" scheme is registered (cn.uc.stub.host.FileHook).
 */
package com.motorola.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class HostFileConnection implements FileConnection {
    private final String url;
    private File file;
    private boolean closed;

    /** The folder that holds the roots; two empty roots, c and e, are made when it has none. */
    public static File baseFolder() {
        String root = System.getProperty("uc.files.root");
        if (root == null || root.length() == 0) {
            root = System.getProperty("user.home") + File.separator + ".ucweb" + File.separator + "files";
        }
        File base = new File(root);
        String[] names = base.list();
        if (names == null || names.length == 0) {
            new File(base, "c").mkdirs();
            new File(base, "e").mkdirs();
        }
        return base;
    }

    public HostFileConnection(String url) throws IOException {
        if (!url.startsWith("file://")) {
            throw new IOException("not a file URL: " + url);
        }
        String path = url.substring("file://".length());
        int slash = path.indexOf('/');
        if (slash < 0) {
            throw new IOException("no path in " + url);
        }
        path = path.substring(slash);
        if (path.indexOf("/../") >= 0 || path.endsWith("/..")) {
            throw new SecurityException("path leaves the file system: " + url);
        }
        this.url = url;
        this.file = new File(baseFolder(), path.substring(1));
    }

    private File target() throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        return file;
    }

    /** The phone's form of a path: "/root/dir/name", folders with a trailing '/'. */
    private static String phonePath(File f) {
        String base = baseFolder().getAbsolutePath();
        String path = f.getAbsolutePath().substring(base.length()).replace(File.separatorChar, '/');
        return f.isDirectory() ? path + "/" : path;
    }

    public String[] list() throws IOException {
        File[] files = target().listFiles();
        if (files == null) {
            throw new IOException("not a folder: " + url);
        }
        String[] result = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = phonePath(files[i]);
        }
        java.util.Arrays.sort(result);
        return result;
    }

    public boolean exists() {
        return !closed && file.exists();
    }

    public long fileSize() throws IOException {
        if (!target().isFile()) {
            throw new IOException("not a file: " + url);
        }
        return file.length();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(target());
    }

    public java.io.DataInputStream openDataInputStream() throws IOException {
        return new java.io.DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return openOutputStream(0L);
    }

    public OutputStream openOutputStream(long offset) throws IOException {
        final RandomAccessFile out = new RandomAccessFile(target(), "rw");
        out.setLength(Math.min(offset, out.length()));
        out.seek(out.length());
        return new OutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            public void close() throws IOException {
                out.close();
            }
        };
    }

    public java.io.DataOutputStream openDataOutputStream() throws IOException {
        return new java.io.DataOutputStream(openOutputStream());
    }

    public void close() {
        closed = true;
    }

    public void delete() throws IOException {
        if (!target().delete()) {
            throw new IOException("cannot delete " + url);
        }
    }

    public void create() throws IOException {
        boolean made = url.endsWith("/") ? target().mkdir() : target().createNewFile();
        if (!made) {
            throw new IOException("cannot create " + url);
        }
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public void rename(String newName) throws IOException {
        if (newName.indexOf('/') >= 0) {
            throw new IllegalArgumentException("a name, not a path: " + newName);
        }
        File renamed = new File(target().getParentFile(), newName);
        if (renamed.exists() || !file.renameTo(renamed)) {
            throw new IOException("cannot rename " + url + " to " + newName);
        }
        file = renamed;
    }

    public long availableSize() {
        return baseFolder().getUsableSpace();
    }
}
