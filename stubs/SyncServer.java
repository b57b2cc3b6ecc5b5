/*
 * Stand-in for the app's sync and file server. Not part of the phone app: plain Java SE
 * (com.sun.net.httpserver), run on the development machine so the app has a server to talk to.
 * It speaks the app's sync protocol (SyncProtocol, SignedMessage) with the project's own XmlDocument, XmlNode,
 * Rc4Cipher and StringCodec.
 *
 *   java -cp target/classes SyncServer 8080 target/server-data [services file]
 *
 * (the services file defaults to the system property syncserver.services, else stubs/services.txt
 * under the current folder). The app's JAD then has Serv-Addr: 127.0.0.1:8080/dcmx/DCMX and
 * Serv-FileAddr: 127.0.0.1:8080/dcmx/FILE. Tests start it in-process:
 *
 *   SyncServer s = new SyncServer(0, dataDir); s.start(); int port = s.getPort(); ... s.stop();
 *
 * Endpoints:
 *   POST /dcmx/DCMX                  PDUs: <ad> <cs> <o> <update> <delete> <l> <k>... <da>
 *   GET  /dcmx/FILE/u/uid/did/oid/pid/fid/offset/hash   decimal count of bytes held
 *   POST /dcmx/FILE/u/uid/did/oid/pid/fid/offset/hash   appends the body, answers an ack PDU
 *   GET  /dcmx/FILE/d/uid/did/oid/pid/fid/offset/hash   the file from offset, encrypted
 *   GET  /comments, POST /comments   visitors' comment form (SyncServerWeb)
 *
 * Error numbers it answers with (<error>, shown by the app as "e<number>" or "error:<number>"):
 *   2301 wrong username or password at sign-in
 *   2310 unknown user/device (the app deactivates itself, CogSyncService.handleErrorEvent)
 *   2400 a PDU the server cannot read or does not know
 *   2500 an upload the server cannot store (offset beyond the bytes held)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SyncServer {

    static final long ERR_LOGIN = 2301L;
    static final long ERR_UNKNOWN_DEVICE = 2310L;
    static final long ERR_BAD_PDU = 2400L;
    static final long ERR_FILE = 2500L;

    private final int requestedPort;
    private final SyncServerStore store;
    private HttpServer http;
    private ExecutorService executor;
    private volatile boolean verbose = true;

    /** A server on port (0 = any free port) keeping its data in dataDir, with the default services file. */
    public SyncServer(int port, File dataDir) throws IOException {
        this(port, dataDir, defaultServicesFile());
    }

    public SyncServer(int port, File dataDir, File servicesFile) throws IOException {
        this.requestedPort = port;
        this.store = new SyncServerStore(dataDir, servicesFile, System.getProperty("syncserver.downloadPath"));
    }

    static File defaultServicesFile() {
        String p = System.getProperty("syncserver.services");
        return new File(p != null ? p : "stubs" + File.separator + "services.txt");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: java SyncServer <port> <data folder> [services file]");
            System.exit(2);
        }
        File services = args.length == 3 ? new File(args[2]) : defaultServicesFile();
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), new File(args[1]), services);
        server.start();
        System.out.println("sync server stand-in on port " + server.getPort() + ", data in " + new File(args[1]).getAbsolutePath());
    }

    public synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress(requestedPort), 0);
        http.createContext("/dcmx/DCMX", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handlePdu(ex);
            }
        });
        http.createContext("/dcmx/FILE", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleFile(ex);
            }
        });
        SyncServerWeb web = new SyncServerWeb(store);
        http.createContext("/comments", web);
        http.createContext("/", web);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
            executor = null;
        }
    }

    public synchronized int getPort() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** Log lines on standard output (on by default). */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    SyncServerStore getStore() {
        return store;
    }

    void log(String s) {
        if (verbose) {
            System.out.println("[sync] " + s);
        }
    }

    // ================================================================ PDU endpoint

    private void handlePdu(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", SyncServerWire.ascii("PDUs are POSTed\n"));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            byte[] reply;
            XmlNode root = null;
            try {
                root = SyncServerWire.readPdu(new ByteArrayInputStream(body));
            } catch (Exception e) {
                log("unreadable PDU (" + body.length + " bytes): " + e);
            }
            if (root == null) {
                reply = SyncServerWire.errorReply(0, ERR_BAD_PDU, "unreadable PDU");
            } else {
                try {
                    reply = dispatch(root);
                } catch (Exception e) {
                    log("PDU failed: " + e);
                    e.printStackTrace();
                    reply = SyncServerWire.errorReply(0, ERR_BAD_PDU, "server error");
                }
            }
            send(ex, 200, "text/xml", reply);
        } finally {
            ex.close();
        }
    }

    private byte[] dispatch(XmlNode root) throws IOException {
        long userId = SyncServerWire.childLong(root, "userid", -1);
        long deviceId = SyncServerWire.childLong(root, "deviceid", -1);
        XmlNode body;

        if ((body = root.findChild("activate")) != null) {
            return activate(body);
        }
        SyncServerStore.Device device = store.device(userId, deviceId);
        if ((body = root.findChild("deactivate")) != null) {
            if (device != null) {
                store.forgetDevice(device);
            }
            log("user " + userId + " device " + deviceId + ": deactivated");
            return SyncServerWire.writePdu(new XmlNode("deactivateresponse"));
        }
        Vector acks = root.findChildren("ack");
        if (acks != null && acks.size() > 0) {
            // the device acks changelog items; the answer is an empty root
            if (device != null) {
                long[] seqs = new long[acks.size()];
                for (int i = 0; i < seqs.length; i++) {
                    seqs[i] = SyncServerWire.childLong((XmlNode) acks.elementAt(i), "seqid", -1);
                }
                store.ack(device, seqs);
            }
            log("user " + userId + " device " + deviceId + ": " + acks.size() + " ack(s)");
            return SyncServerWire.writePdu((XmlNode) null);
        }

        String[] kinds = {"class", "object", "update", "delete", "changelog"};
        for (int i = 0; i < kinds.length && body == null; i++) {
            body = root.findChild(kinds[i]);
        }
        long seq = SyncServerWire.childLong(body, "seqid", 0);
        if (body == null) {
            log("user " + userId + " device " + deviceId + ": PDU without a known body");
            return SyncServerWire.errorReply(seq, ERR_BAD_PDU, "unknown PDU");
        }
        if (device == null) {
            log("user " + userId + " device " + deviceId + ": unknown device, <" + body.getName() + "> refused");
            return SyncServerWire.errorReply(seq, ERR_UNKNOWN_DEVICE, "unknown device");
        }
        String who = "user " + userId + " device " + deviceId + ": ";
        long classId = SyncServerWire.childLong(body, "classid", -1);
        long objectId = SyncServerWire.childLong(body, "objectid", -1);
        if (body.equals("class")) {
            store.registerClass(device, classId, SyncServerWire.childLong(body, "version", 0));
            log(who + "class " + classId);
        } else if (body.equals("object")) {
            store.insertObject(device, body);
            log(who + "object " + classId + "/" + objectId);
        } else if (body.equals("update")) {
            store.updateObject(device, body);
            log(who + "update " + classId + "/" + objectId);
        } else if (body.equals("delete")) {
            store.deleteObject(device, body);
            log(who + "delete " + classId + "/" + objectId);
        } else {
            int batch = (int) SyncServerWire.childLong(body, "batchsize", 15);
            Vector items = store.changelog(device, batch <= 0 ? 15 : batch);
            XmlNode r = new XmlNode("changelogresponse");
            for (int i = 0; i < items.size(); i++) {
                r.addChild((XmlNode) items.elementAt(i));
            }
            log(who + "changelog, " + items.size() + " item(s)");
            return SyncServerWire.writePdu(r);
        }
        return SyncServerWire.ackReply(seq);
    }

    /** {@code <ad>}: type 2 signs up a new user, type 1 signs in; both get a new device. */
    private byte[] activate(XmlNode body) throws IOException {
        long seq = SyncServerWire.childLong(body, "seqid", 0);
        long type = SyncServerWire.childLong(body, "type", 1);
        SyncServerStore.User user;
        if (type == 2) {
            user = store.signUp();
            log("sign-up: user " + user.id + " \"" + user.username + "\" password \"" + user.password + "\"");
        } else if (type == 1) {
            String name = SyncServerWire.childString(body, "username");
            user = store.signIn(name, SyncServerWire.childString(body, "password"));
            if (user == null) {
                log("sign-in refused for \"" + name + "\"");
                return SyncServerWire.errorReply(seq, ERR_LOGIN, "wrong username or password");
            }
            log("sign-in: user " + user.id + " \"" + user.username + "\"");
        } else {
            return SyncServerWire.errorReply(seq, ERR_BAD_PDU, "unknown activation type " + type);
        }
        SyncServerStore.Device device = store.newDevice(user);
        log("user " + user.id + ": new device " + device.id);
        return SyncServerWire.writePdu(SyncServerWire.node("activate-response",
                SyncServerWire.num("seqid", seq),
                SyncServerWire.num("userid", user.id),
                SyncServerWire.num("deviceid", device.id)));
    }

    // ================================================================ file endpoint

    private void handleFile(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String rest = path.length() > "/dcmx/FILE/".length() ? path.substring("/dcmx/FILE/".length()) : "";
            String[] parts = rest.split("/");
            long[] n = new long[7];
            boolean ok = parts.length == 8 && (parts[0].equals("u") || parts[0].equals("d"));
            for (int i = 0; ok && i < 7; i++) {
                try {
                    n[i] = Long.parseLong(parts[i + 1]);
                } catch (NumberFormatException e) {
                    ok = false;
                }
            }
            if (!ok) {
                send(ex, 404, "text/plain", SyncServerWire.ascii("expected /dcmx/FILE/u|d/uid/did/oid/pid/fid/offset/hash\n"));
                return;
            }
            long uid = n[0], did = n[1], oid = n[2], pid = n[3], fid = n[4], offset = n[5];
            long expected = SyncServerWire.fileHash(uid, did, oid, pid, fid, offset);
            if (!Long.toString(expected).equals(parts[7])) {
                log("file " + path + ": hash " + parts[7] + " differs from " + expected + " (ignored)");
            }
            SyncServerStore.Device device = store.device(uid, did);
            String method = ex.getRequestMethod().toUpperCase();
            String what = "user " + uid + " device " + did + ": file " + oid + "/" + pid + "/" + fid;

            if (parts[0].equals("u") && method.equals("GET")) {
                if (device == null) {
                    send(ex, 403, "text/plain", SyncServerWire.ascii("unknown device\n"));
                    return;
                }
                long held = store.heldBytes(device, oid, pid, fid);
                log(what + " holds " + held + " bytes");
                send(ex, 200, "text/plain", SyncServerWire.ascii(Long.toString(held)));
            } else if (parts[0].equals("u") && method.equals("POST")) {
                if (device == null) {
                    readAll(ex.getRequestBody());
                    send(ex, 200, "text/xml", SyncServerWire.errorReply(0, ERR_UNKNOWN_DEVICE, "unknown device"));
                    return;
                }
                byte[] reply;
                try {
                    long held = store.appendUpload(device, oid, pid, fid, offset, ex.getRequestBody());
                    log(what + " upload from " + offset + ", now " + held + " bytes");
                    reply = SyncServerWire.ackReply(store.nextSeq(device));
                } catch (IOException e) {
                    log(what + " upload refused: " + e.getMessage());
                    readAll(ex.getRequestBody());
                    reply = SyncServerWire.errorReply(0, ERR_FILE, e.getMessage());
                }
                send(ex, 200, "text/xml", reply);
            } else if (parts[0].equals("d") && method.equals("GET")) {
                File f = device == null ? null : store.downloadFile(device, oid, pid, fid);
                long length = f == null ? -1 : store.length(f);
                if (f == null || offset > length) {
                    log(what + " download: not found");
                    send(ex, 404, "text/plain", SyncServerWire.ascii("no such file\n"));
                    return;
                }
                log(what + " download from " + offset + " of " + length + " bytes");
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                ex.sendResponseHeaders(200, length - offset == 0 ? -1 : length - offset);
                OutputStream out = ex.getResponseBody();
                store.writeDownload(f, offset, out);
                out.close();
            } else {
                send(ex, 405, "text/plain", SyncServerWire.ascii("method not allowed\n"));
            }
        } finally {
            ex.close();
        }
    }

    // ================================================================ HTTP helpers

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
