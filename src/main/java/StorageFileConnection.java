/*
 * Declares a file-like storage connection that extends the Generic Connection Framework's
 * Connection with size, name, path and modification queries, directory listing and creation,
 * deletion, and stream access.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public abstract interface StorageFileConnection extends Connection 
{
	public abstract long availableSize();

	public abstract void delete() throws IOException;

	public abstract void create() throws IOException;

	public abstract boolean exists();

	public abstract long fileSize() throws IOException;

	public abstract String getName();

	public abstract String getPath();

	public abstract long lastModified();

	/**
	 * Returns an Enumeration of directory entries.
	 */
	public abstract Enumeration list()
			throws IOException;

	public abstract void mkdir() throws IOException ;

	public abstract DataInputStream openDataInputStream() throws IOException;

	public abstract DataOutputStream openDataOutputStream() throws IOException;

	public abstract InputStream openInputStream()	throws IOException;

	/**
	 * Opens the file for writing, starting at the given byte offset.
	 */
	public abstract OutputStream openOutputStream(long offset) throws IOException;

	/**
	 * Sets or clears the file's hidden attribute.
	 */
	public abstract void setHidden(boolean hidden)	throws IOException;
}
