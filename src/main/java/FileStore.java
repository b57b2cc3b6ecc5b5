import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * Keeps one cached connection in static fields, shared by fileSize and openFile; the synchronized
 * methods guard that state.
 */
public class FileStore
{
    private static StorageConnection connection = null;
    private static String currentUrl = "";
    private static int currentMode = Connector.READ;

    /**
     * returns the size of a file
     */
    public static synchronized long fileSize(String file)
    {
        try
        {
            // Reuses the cached connection in mode READ when the url is unchanged.
            openFile(file, Connector.READ);
            
            // When exists() reports false, the size reported is 0.
            if (!connection.exists())
            {
                return 0;
            }
            
            return connection.fileSize();
        }
        catch (Exception ex)
        {
            // Any failure, including a failed open, also gives 0, so 0 cannot tell an empty file
            // from an error.
            return 0;
        }
    }

    /**
     * opens a file connection, optimised by only opening new connection if the file is different
     */
    public static synchronized StorageConnection openFile(
                String url,
                int mode)
                throws Exception
    {
        // Reopens when the url changes, or when the mode changes and the cached mode is not
        // READ_WRITE. A READ_WRITE connection is reused for any mode on the same url; a READ
        // connection asked for READ_WRITE is reopened.
        if (!url.equals(currentUrl) ||
            ((mode != currentMode) && (currentMode != Connector.READ_WRITE)))
        {
            currentUrl = url;

            // close current connection if its open
            if (connection != null)
            {
                // Close errors are ignored so a failing close cannot stop the new connection from
                // opening.
                try { connection.close(); } catch (Exception ex) { }
                connection = null;
            }            
            connection = (StorageConnection)StorageLocations.openConnection(url, mode);
            currentMode = mode;
        }
        return connection;
    }

    /**
     * reads file content into byte array
     */
    public static byte[] readBytes(String fileUrl)
    {
        StorageConnection connSource = null;
        DataInputStream is = null;
        try
        {
            connSource =
                    (StorageConnection)StorageLocations.openConnection(
                    fileUrl,
                    Connector.READ);

            is = connSource.openDataInputStream();
            // The buffer is sized from the file's length, fileSize(), cast to
            // int; readFully fills it, and a file that ends sooner returns null.
            byte[] data = new byte[(int)connSource.fileSize()];
            is.readFully(data);
            return data;
        }
        catch (Exception ex)
        {
            // Any failure gives null.
            return null;
        }
        finally
        {
            // The stream is closed before its connection, each in its own try, so one failing
            // close does not skip the other.
            try
            {
                if (is != null)
                {
                    is.close();
                }
            }
            catch (Exception ex)
            {
            }
            is = null;
            try
            {
                if (connSource != null)
                {
                    connSource.close();
                }
            }
            catch (Exception ex)
            {
            }
            connSource = null;
        }
    }

    /**
     * deletes the file
     */
    public synchronized static void deleteFile(String fileUrl)
    {
        // This local shadows the static cached connection, so deleteFile opens and closes its own
        // in READ_WRITE mode and leaves the cache untouched.
        StorageConnection connection = null;
        try
        {
            connection = (StorageConnection)StorageLocations.openConnection(fileUrl,
                                    Connector.READ_WRITE);
            // Errors are swallowed; the caller gets no signal that the delete failed.
            connection.delete();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception ex)
            {
            }
            connection = null;
        }
    }

    /**
     * creates the given folder when it is missing; a thumbnail folder is hidden if it can be
     */
    public synchronized static void createFolder(String fileUrl) throws Exception
    {
        // Urls ending in "thumb/" are first made with hidden true; on any Throwable
        // this is retried with false.
        if (fileUrl.endsWith("thumb/"))
        {
            try
            {
                createFolder(fileUrl, true);
            }
            catch (Throwable ex)
            {
                createFolder(fileUrl, false);
            }
        }
        else
        {
            createFolder(fileUrl, false);
        }
    }

    /**
     * creates the folder when it is missing and sets its hidden flag to the given value
     */
    public synchronized static void createFolder(String fileUrl, boolean hidden)
                throws Exception
    {
        StorageConnection connection = null;
        
        // Opened without a mode argument; exceptions from open, mkdir or setHidden propagate to
        // the caller.
        connection = (StorageConnection)StorageLocations.openConnection(fileUrl);
            
        if (!connection.exists())
        {
            connection.mkdir();
            // The hidden flag is set on the folder just made.
            connection.setHidden(hidden);
        }
        connection.close();
        connection = null;
    }

    /**
     * Creates the folder at the given url, which ends with '/'; with parents, every missing
     * folder above it too. The root after "file:///" is never created.
     */
    public synchronized static void mkdir(String folderUrl, boolean parents)
                throws Exception
    {
        int end = parents ? folderUrl.indexOf('/', folderUrl.indexOf('/', 8) + 1)
                          : folderUrl.length() - 1;
        while (end > 0)
        {
            StorageConnection connection = (StorageConnection)StorageLocations.openConnection(
                                                folderUrl.substring(0, end + 1));
            try
            {
                if (!connection.exists())
                {
                    connection.mkdir();
                }
            }
            finally
            {
                connection.close();
            }
            end = folderUrl.indexOf('/', end + 1);
        }
    }

    /**
     * Gets the free space of the volume that holds the url, or 0 when it can't be opened
     */
    public synchronized static long getFreeSpace(String fileUrl)
    {
        StorageConnection connection = null;
        try
        {
            connection = (StorageConnection)StorageLocations.openConnection(fileUrl,
                                        Connector.READ);
            // The value returned is connection.availableSize(); a failed open falls through to 0.
            return connection.availableSize();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (IOException ex)
            {
            }
            connection = null;
        }
        return 0L; // default is no file exists
    }

    /**
     * creates a file and writes the given content to it
     * @return location of saved file
     */
    public synchronized static String writeBytes(byte[] content,
            String fileUrl)
    {
        StorageConnection fout = null;
        DataOutputStream out = null;
        try
        {

            fout = (StorageConnection)StorageLocations.openConnection(fileUrl,
                                                    StorageLocations.defaultMode);
            
            // When exists() reports true, delete runs before create.
            if (fout.exists())
            {
                fout.delete();
            }
            fout.create();
            fout.setHidden(false);
            out = fout.openDataOutputStream();
            out.write(content);
            out.flush();
            // Returns the path on success and null on any failure.
            return fout.getPath();
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            // The output stream is closed before its connection.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (Exception ex)
                {
                }
            }
            out = null;

            if (fout != null)
            {
                try
                {
                    fout.close();
                }
                catch (Exception ex)
                {
                }
            }
            fout = null;
        }
    }

    /**
     * Reports exists() of a FileHandle opened in readMode. Any Throwable, including a failed
     * cast, gives false. This method is not synchronized and does not use the cached connection.
     */
    public static boolean fileExists(String fileUrl)
    {
        boolean exists = false;
        try
        {    
            FileHandle connection =
                (FileHandle)StorageLocations.openConnection(fileUrl,
                                    StorageLocations.readMode);
            exists = connection.exists();
            connection.close();
            connection=null;
        }
        catch (Throwable ex)
        {
        }
        return exists;
    }
}
