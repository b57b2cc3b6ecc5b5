/*
 * Stand-in for two behaviours of the phone's JSR-75 file connections. MicroEmulator 2.0.4's
 * FileConnection.openOutputStream(long byteOffset) cuts the file at the offset and appends there,
 * so every byte after the written ones is lost; on the phone (JSR-75) the stream is positioned at
 * the offset and overwrites the bytes there, keeping the rest. The program's file record store
 * writes its header and index in place this way, and a download resumes its partial file so.
 * MicroEmulator also ignores setHidden; the phone keeps the hidden attribute, and list() leaves
 * hidden files and folders out.
 *
 * Started with MicroEmulator's "--impl PhoneFileSystem" in place of org.microemu.cldc.file.FileSystem:
 * it registers MicroEmulator's file system, then puts itself before it for "file://" URLs and
 * hands on every call but openOutputStream(long), whose stream writes its bytes over the file's
 * content at the offset when it is flushed or closed (the phone's stream has them in the file once
 * flushed). It keeps the hidden attribute of what the program sets hidden in memory, while the
 * emulator runs, and leaves those entries out of list(). Like MicroEmulator's, it needs the MIDlet
 * on the system class loader (--usesystemclassloader), where the MIDlet reads the real system
 * properties.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneFileSystem extends FileSystem {

    /** URLs of the files and folders set hidden while the emulator runs. */
    static final Set hidden = Collections.synchronizedSet(new HashSet());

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
                        String url = m.getName().equals("close") ? null : key(file.getURL(), "");
                        Object result;
                        try {
                            result = m.invoke(file, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                        if (m.getName().equals("setHidden") && ((Boolean) args[0]).booleanValue()) {
                            hidden.add(url);
                        } else if (m.getName().equals("setHidden") || m.getName().equals("delete")) {
                            hidden.remove(url);
                        } else if (m.getName().equals("rename") && hidden.remove(url)) {
                            hidden.add(key(file.getURL(), ""));
                        } else if (m.getName().equals("isHidden")) {
                            return Boolean.valueOf(hidden.contains(url) || ((Boolean) result).booleanValue());
                        } else if (m.getName().equals("list") && (args == null || !((Boolean) args[1]).booleanValue())) {
                            Vector shown = new Vector();
                            for (Enumeration e = (Enumeration) result; e.hasMoreElements();) {
                                Object name = e.nextElement();
                                if (!hidden.contains(key(url, (String) name))) {
                                    shown.addElement(name);
                                }
                            }
                            return shown.elements();
                        }
                        return result;
                    }
                });
            }
        });
        // Replacing MicroEmulator's connector unregisters it, which clears the version property
        // that tells the MIDlet file connections exist.
        System.setProperty(detectionProperty, "1.0");
    }

    /**
     * The key of the entry name in the folder URL: the same with or without a closing '/', and with
     * the extra '/' that MicroEmulator's rename leaves in a URL.
     */
    static String key(String folder, String name) {
        String url = (folder + "/" + name).replaceAll("/+", "/").replaceFirst("^file:/", "file:///");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * A stream that, when flushed or closed, writes the bytes written since over the file's content
     * from offset on, and moves offset past them.
     */
    static OutputStream overwrite(final FileConnection file, final long start) {
        return new ByteArrayOutputStream() {
            long offset = start;

            public void close() throws IOException {
                flush();
            }

            public void flush() throws IOException {
                if (count == 0) {
                    return;
                }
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
                offset += count;
                reset();
            }
        };
    }
}
