/*
 * Stand-in for one behaviour of the phone's JSR-75 file connections. MicroEmulator 2.0.4's
 * FileConnection.openOutputStream(long byteOffset) cuts the file at the offset and appends there,
 * so every byte after the written ones is lost; on the phone (JSR-75) the stream is positioned at
 * the offset and overwrites the bytes there, keeping the rest. The program's file record store
 * writes its header and index in place this way.
 *
 * Started with MicroEmulator's "--impl PhoneFileSystem" in place of org.microemu.cldc.file.FileSystem:
 * it registers MicroEmulator's file system, then puts itself before it for "file://" URLs and
 * hands on every call but openOutputStream(long), whose stream writes its bytes over the file's
 * content at the offset when it is closed. Like MicroEmulator's, it needs the MIDlet on the system
 * class loader (--usesystemclassloader), where the MIDlet reads the real system properties.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneFileSystem extends FileSystem {

    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final ConnectorDelegate files = ImplFactory.getCGFImplementation("file://");
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                final FileConnection file = (FileConnection) files.open(name, mode, timeouts);
                return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                        new Class[] { FileConnection.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("openOutputStream") && args != null) {
                            return overwrite(file, ((Long) args[0]).longValue());
                        }
                        try {
                            return m.invoke(file, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
            }
        });
        // Replacing MicroEmulator's connector unregisters it, which clears the version property
        // that tells the MIDlet file connections exist.
        System.setProperty(detectionProperty, "1.0");
    }

    /** A stream that, when closed, writes its bytes over the file's content from offset on. */
    static OutputStream overwrite(final FileConnection file, final long offset) {
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                if (file.exists()) {
                    InputStream in = file.openInputStream();
                    try {
                        byte[] b = new byte[8192];
                        for (int n; (n = in.read(b)) > 0;) {
                            content.write(b, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
                byte[] old = content.toByteArray();
                byte[] next = new byte[(int) Math.max(old.length, offset + count)];
                System.arraycopy(old, 0, next, 0, old.length);
                System.arraycopy(buf, 0, next, (int) offset, count);
                OutputStream out = file.openOutputStream();
                try {
                    out.write(next);
                } finally {
                    out.close();
                }
            }
        };
    }
}
