/*
 * Returns the file-system roots as an Enumeration of path strings, delegating to FileRootLister
 * when the FileConnection version property is set, otherwise building fixed roots from
 * CogSyncService's device type.
 */
import java.util.Enumeration;
import java.util.Vector;

public class FileRoots {
    public static Enumeration listRoots() {
        Vector paths = null;
        if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
            // JSR 75 is not supported. Use fixed roots instead.
            int deviceType = CogSyncService.getDeviceType();
            // Device type 1 gets two roots; every other value falls back to the single "c:/" root.
            if (deviceType == 1) {
                paths = new Vector();
                paths.addElement("0:/");
                paths.addElement("4:/");
            } else {
                paths = new Vector();
                paths.addElement("c:/");
            }
        } else {
            return FileRootLister.listRoots();
        }

        return paths.elements();
    }
}
