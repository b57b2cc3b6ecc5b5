/*
 * Stand-in for the phone's file system (JSR-75 FileConnection), named to MicroEmulator with
 * --impl org.microemu.cldc.file.PhoneFileSystem in place of its own FileSystem. It is MicroEmulator
 * 2.0.4's file system (files under <user.home>/.microemulator/filesystem) with one difference,
 * openOutputStream(long byteOffset): MicroEmulator cuts the file at the offset and appends, while on
 * the phone, as JSR-75 has it, the bytes written there overwrite the file's own and what lies past
 * them stays. The program's database in a file (FileRecordStore) rewrites its header and index in
 * place this way.
 */
package org.microemu.cldc.file;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;

public class PhoneFileSystem extends FileSystem {

    private static final String PROTOCOL = FileSystemConnectorImpl.PROTOCOL;

    public void registerImplementation(Map parameters) {
        super.registerImplementation(parameters);
        final String root = (String) parameters.get(fsRootConfigProperty);
        // MicroEmulator's connector is taken off without unloading it, which would also take off the
        // roots registry and the FileConnection version property that the program checks
        ImplFactory.unregistedGCF("file", ImplFactory.getCGFImplementation(PROTOCOL));
        ImplFactory.registerGCF("file", new FileSystemConnectorImpl(root) {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                if (!name.startsWith(PROTOCOL)) {
                    throw new IOException("Invalid Protocol " + name);
                }
                return new PositionedConnection(root, name.substring(PROTOCOL.length()), this);
            }
        });
    }

    static class PositionedConnection extends FileSystemFileConnection {

        PositionedConnection(String root, String name, FileSystemConnectorImpl connector) throws IOException {
            super(root, name, connector);
        }

        public OutputStream openOutputStream(long byteOffset) throws IOException {
            final byte[] rest = new byte[(int) Math.max(0, (exists() ? fileSize() : 0) - byteOffset)];
            if (rest.length > 0) {
                DataInputStream in = openDataInputStream();
                try {
                    in.skipBytes((int) byteOffset);
                    in.readFully(rest);
                } finally {
                    in.close();
                }
            }
            final OutputStream out = super.openOutputStream(byteOffset);
            return new OutputStream() {
                private int written;

                public void write(int b) throws IOException {
                    out.write(b);
                    written++;
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    written += len;
                }

                public void close() throws IOException {
                    // the file's own bytes past the written ones go back after them
                    if (written < rest.length) {
                        out.write(rest, written, rest.length - written);
                        written = rest.length;
                    }
                    out.close();
                }
            };
        }
    }
}
