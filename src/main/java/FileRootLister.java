import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

public class FileRootLister {


	/**
	 * Lists the mounted file system roots.
	 * @return An enumeration of root names.
	 */
    public static Enumeration listRoots() {
        return FileSystemRegistry.listRoots();
    }
}
