/**
 * A connection to a stored file or directory. Stream, file-size, create, mkdir, delete and rename
 * calls can throw IOException; the name, path, exists and free-space queries cannot.
 */
public interface StorageConnection extends javax.microedition.io.Connection {
  public abstract java.io.InputStream openInputStream() throws java.io.IOException;

  public abstract java.io.DataInputStream openDataInputStream() throws java.io.IOException;

  public abstract java.io.OutputStream openOutputStream() throws java.io.IOException;

  public abstract java.io.DataOutputStream openDataOutputStream() throws java.io.IOException;

  public abstract java.io.OutputStream openOutputStreamAt(long position) throws java.io.IOException;

  public abstract long availableSize();

  public abstract long fileSize() throws java.io.IOException;

  public abstract void setHidden(boolean hidden) throws java.io.IOException;

  public abstract java.util.Enumeration listEntries() throws java.io.IOException;

  public abstract void create() throws java.io.IOException;

  public abstract void mkdir() throws java.io.IOException;

  public abstract boolean exists();

  public abstract String getName();

  public abstract long lastModified();

  public abstract void delete() throws java.io.IOException;

  public abstract void rename(String name) throws java.io.IOException;

  public abstract String getPath();
}
