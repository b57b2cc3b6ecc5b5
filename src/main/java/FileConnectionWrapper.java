/*
 * Adapts a JSR-75 FileConnection to the StorageFileConnection interface: the constructor opens the
 * connection once through Connector, and every other method forwards to it. The caller owns the
 * open connection and releases it with close().
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class FileConnectionWrapper implements StorageFileConnection {
	
	private FileConnection connection = null;

    /**
     * Connector.open must return a FileConnection for path, or the cast throws ClassCastException;
     * mode is a Connector access mode such as READ or READ_WRITE.
     */
    public FileConnectionWrapper(String path, int mode) throws Exception {
        connection = (FileConnection) Connector.open(path, mode);
    }

	public long availableSize() {
		return connection.availableSize();
	}
	
	public void close() throws IOException {
		connection.close();
	}
	
	public void create() throws IOException {
		connection.create();
	}
	
	public void delete() throws IOException {
		connection.delete();
	}
	
	public boolean exists() {
		return connection.exists();
	}
	
	public long fileSize() throws IOException {
		return connection.fileSize();
	}
	
	public String getName() {
		return connection.getName();
	}
	
	/**
	 * Returns the full file URL, not the directory-only path that FileConnection.getPath gives.
	 */
	public String getPath() {
		return connection.getURL();
	}
	
	public long lastModified() {
		return connection.lastModified();
	}
	
	public Enumeration list() throws IOException {
		return connection.list();
	}
	
	public void mkdir() throws IOException {
		connection.mkdir();
	}
	
	public DataInputStream openDataInputStream() throws IOException {
		return connection.openDataInputStream();
	}
	
	public DataOutputStream openDataOutputStream() throws IOException {
		return connection.openDataOutputStream();
	}
	
	public InputStream openInputStream() throws IOException {
		return connection.openInputStream();
	}
	
	/**
	 * Writing starts at byte offset in the file.
	 */
	public OutputStream openOutputStream(long offset) throws IOException {
		return connection.openOutputStream(offset);
	}
	
	public void setHidden(boolean hidden) throws IOException {
		connection.setHidden(hidden);
	}
}
