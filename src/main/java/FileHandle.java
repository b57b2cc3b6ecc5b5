/*
 * Wraps one JSR-75 FileConnection behind the StorageConnection interface, so callers work through
 * that interface rather than the file API. The constructor opens the connection and every other
 * method acts on it, so once close() has run the handle is finished.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Hands each call on to a JSR-75 FileConnection under the same name, except listEntries(), which
 * is list(), openOutputStreamAt(offset), which is openOutputStream(offset), and getPath(), which
 * is getURL().
 */
public class FileHandle implements StorageConnection {

	/**
	 * Set once by the constructor; every method acts on this connection.
	 */
	private FileConnection connection = null;

	public FileHandle(String name, int mode) throws IOException {
		// Connector.open takes a file URL and an access mode such as Connector.READ_WRITE; the
		// cast throws ClassCastException if the URL opens some other kind of connection.
		connection = (FileConnection) Connector.open(name, mode);
	}

	public void close() throws IOException {
		connection.close();
	}

	public long availableSize(){
		return connection.availableSize();
	}

	public void create() throws IOException{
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

	public String getPath() {
		return connection.getURL();
	}

	public long lastModified() {
		return connection.lastModified();
	}

	public Enumeration listEntries() throws IOException {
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

	public OutputStream openOutputStreamAt(long offset) throws IOException {
		// The stream starts writing at byte offset, overwriting from there rather than from the
		// start of the file.
		return connection.openOutputStream(offset);
	}

	public OutputStream openOutputStream() throws IOException {
		return connection.openOutputStream();
	}

	public void rename(String name) throws IOException {
		connection.rename(name);
	}


	public void setHidden(boolean hidden) throws IOException {
		connection.setHidden(hidden);
	}
}
