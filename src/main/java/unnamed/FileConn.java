package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder of the phone's file system, by path ("/e/Photos/a.jpg"; folders end with '/').
 * LocalFile is the implementation over the phone's file API.
 */
public abstract class FileConn {

    /**
     * Opens a path with a Connector mode; a <tt>null</tt> path gives an unconnected
     * instance that only lists the roots.
     */
    public static FileConn open(String path, int mode) throws IOException {
        if (path == null) {
            return new LocalFile();
        }
        return new LocalFile(new StringBuffer().append("file://").append(path).toString(), mode);
    }

    /**
     * Returns the last segment of a path or URL, without query or fragment.
     * <br>/xxx/yyy.txt?a=1 -> yyy.txt
     */
    public static String fileName(String url) {
        if (url == null) {
            return null;
        }
        String name = url;
        int end = name.indexOf('?');
        if (end != -1) {
            name = name.substring(0, end);
        }
        end = name.indexOf('#');
        if (end != -1) {
            name = name.substring(0, end);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /**
     * Returns the suffix of a file name with its dot (".png"), or a lone dot when it has none.
     */
    public static String getSuffix(String path) {
        String name = fileName(path);
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "." : name.substring(dot);
    }

    public abstract String[] list() throws IOException;

    public abstract String[] listRoots();

    public abstract boolean exists();

    public abstract boolean isDirectory();

    public abstract long fileSize() throws IOException;

    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    /** Keeps the first <tt>offset</tt> bytes of the file and writes on after them. */
    public abstract OutputStream openOutputAt(long offset) throws IOException;

    public abstract void create() throws IOException;

    public abstract void delete() throws IOException;

    public abstract void rename(String newName) throws IOException;

    public abstract long lastModified();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    public abstract void close() throws IOException;
}
