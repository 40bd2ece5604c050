/*
 * Stand-in for the phone's com.motorola.io.FileConnection (the Motorola file API that LocalFile calls).
 * Only the members the browser calls. HostFileConnection implements it over a folder on this machine.
 */
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public interface FileConnection extends StreamConnection {
    /** Full paths of the entries of this folder; folders end with '/'. */
    String[] list() throws IOException;

    boolean exists();

    long fileSize() throws IOException;

    InputStream openInputStream() throws IOException;

    /** Writes the file anew from its start. */
    OutputStream openOutputStream() throws IOException;

    /** Keeps the first <tt>offset</tt> bytes and writes on from there. */
    OutputStream openOutputStream(long offset) throws IOException;

    void close() throws IOException;

    void delete() throws IOException;

    /** Creates the file, or the folder when the URL ends with '/'. */
    void create() throws IOException;

    boolean isDirectory();

    boolean canRead();

    boolean canWrite();

    boolean isHidden();

    long lastModified();

    /** Renames the file or folder within its folder. */
    void rename(String newName) throws IOException;

    long availableSize();
}
