/*
 * Implements FileConn over a Motorola FileConnection opened through Connector with the given URL
 * and mode. Each file operation delegates to that connection. The directory listing and the
 * file-system roots are both reduced to bare names with stripPaths.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class LocalFile
  extends FileConn
{
  /**
   * Set only by the URL constructor; the no-argument constructor leaves it null, which
   * isDisconnected reports.
   */
  private FileConnection connection;
  
  public LocalFile() {}
  
  public LocalFile(String url, int mode)
    throws IOException
  {
    if (isDisconnected()) {
      connection = ((FileConnection)Connector.open(url, mode));
    }
  }
  
  public final boolean isDisconnected()
  {
    return connection == null;
  }
  
  public final String[] list()
    throws IOException
  {
    // Entries come back as bare names, with directories keeping their trailing '/'.
    return stripPaths(connection.list());
  }
  
  public final boolean exists()
  {
    return connection.exists();
  }
  
  public final long fileSize() throws IOException
  {
    return connection.fileSize();
  }
  
  public final InputStream openInputStream() throws IOException
  {
    return connection.openInputStream();
  }
  
  public final OutputStream openOutputStream() throws IOException
  {
    return connection.openOutputStream();
  }
  
  public final OutputStream openOutputAt(long offset)
    throws IOException
  {
    // Opens an output stream that starts writing at the given byte offset.
    return connection.openOutputStream(offset);
  }
  
  public final void close() throws IOException
  {
    connection.close();
  }
  
  public final void delete()
    throws IOException
  {
    connection.delete();
  }
  
  public final void create()
    throws IOException
  {
    connection.create();
  }
  
  public final boolean isDirectory()
  {
    return connection.isDirectory();
  }
  
  public final boolean canRead()
  {
    return connection.canRead();
  }
  
  public final boolean canWrite()
  {
    return connection.canWrite();
  }
  
  public final boolean isHidden()
  {
    return connection.isHidden();
  }
  
  public final long lastModified()
  {
    return connection.lastModified();
  }
  
  public final void rename(String newName)
    throws IOException
  {
    connection.rename(newName);
  }
  
  public final String[] listRoots()
  {
    // Roots pass through the same name stripping as list.
    return stripPaths(FileSystemRegistry.listRoots());
  }
  
  public final long availableSize()
  {
    return connection.availableSize();
  }
  
  // Reduces each path to its last segment, keeping a trailing '/' on directories.
  private static final String[] stripPaths(String[] paths)
  {
    for (int i = 0; i < paths.length; i++)
    {
      String name = paths[i];
      int notDirectory;
      // notDirectory is 0 for names ending in '/'; the slash is dropped for the search and added
      // back afterwards.
      if ((notDirectory = name.endsWith("/") ? 0 : 1) == 0) {
        name = name.substring(0, name.length() - 1);
      }
      String baseName = name;
      for (int pos = name.length() - 1;; pos--)
      {
        // With no '/' left the whole name is kept; "a/b/c/" becomes "c/" and "a/b.txt" becomes
        // "b.txt".
        if (pos < 0)
        {
          baseName = name;
          break;
        }
        if (name.charAt(pos) == '/')
        {
          baseName = name.substring(pos + 1, name.length());
          break;
        }
      }
      String result = baseName;
      if (notDirectory == 0) {
        result = new StringBuffer().append(result).append('/').toString();
      }
      // The input array is overwritten in place and returned.
      paths[i] = result;
    }
    return paths;
  }
}
