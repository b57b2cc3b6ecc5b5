/*
 * Stand-in for the app's sync and file server (see SyncServer). Not part of the phone app: plain
 * Java SE, run on the development machine.
 *
 * The server's data: users (id, username, password), their devices, class registrations and
 * objects (by class id and object id, properties kept as the <p> nodes that arrived, with state,
 * time and a change serial), and uploaded files. Kept as plain files under the data folder:
 *
 *   <data>/server.xml                          counters: next user, device and server object id
 *   <data>/users/<uid>/user.xml                 one user: account, classes, devices, objects
 *   <data>/users/<uid>/files/<oid>-<pid>-<fid>  bytes of an uploaded file, decrypted
 *
 * The .xml files are the project's mini-XML (XmlNode.toString(): full tag names, strings as
 * StringCodec text of their writeUTF bytes, not encrypted). A user file is rewritten after every
 * change to that user.
 *
 * What a new user gets comes from the services file (class 1538 destination services, format at
 * the top of stubs/services.txt), the account object (class 1400) holding the generated
 * username and password, and the settings object (class 114).
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

@SuppressWarnings({"rawtypes", "unchecked"})
final class SyncServerStore {

    // Class ids, as the client's record wrappers give them (getId()).
    static final long ACCOUNT = 1400L;   // AccountRecord
    static final long SETTINGS = 114L;   // SettingsRecord
    static final long SERVICE = 1538L;   // ServiceRecord
    static final long ENTRY = 1537L;     // DestinationRecord: a destination the user set up
    static final long ITEM = 113L;       // ItemRecord: an uploaded photo/video
    static final long JOB = 115L;        // PropertyRecord: "send item to destination" / comment reply
    static final long THREAD = 1362L;    // EntryRecord: a visitor's comment thread on an item
    static final long MESSAGE = 1363L;   // Record: one message of a thread

    /** Server-made objects take ids below 1<<24: the id range of "device 0" (client ids are deviceId<<24 + n). */
    static final long SERVER_ID_LIMIT = 1L << 24;

    static final class Obj {
        long classId;
        long objectId;
        long state;
        long time;
        long serial;
        long origin;      // device of the last change, 0 = server
        long creator;     // device that inserted it, 0 = server
        boolean deleted;
        final TreeMap<Integer, XmlNode> props = new TreeMap<Integer, XmlNode>();
        /** propId -> key ("oid-pid-fid") of a file held for another object (comment thumbnails). */
        final TreeMap<Integer, String> fileRefs = new TreeMap<Integer, String>();

        String key() {
            return SyncServerStore.key(classId, objectId);
        }

        XmlNode prop(int id) {
            return props.get(Integer.valueOf(id));
        }
    }

    static final class Device {
        long id;
        long userId;
        long nextSeq = 1;
        final TreeMap<Long, Long> classes = new TreeMap<Long, Long>();
        /** object key -> serial of the version the device has. */
        final HashMap<String, Long> known = new HashMap<String, Long>();
        /** server seq of a changelog item not acked yet -> {key, serial}; not persisted. */
        final HashMap<Long, Object[]> pending = new HashMap<Long, Object[]>();
    }

    static final class User {
        long id;
        String username;
        String password;
        long serial;
        final TreeMap<Long, Long> classes = new TreeMap<Long, Long>();
        final LinkedHashMap<String, Obj> objects = new LinkedHashMap<String, Obj>();
        final TreeMap<Long, Device> devices = new TreeMap<Long, Device>();
    }

    static final class Service {
        long id2, flags, verified, locked, location, privateFlag, adult;
        String name, description, fields;
    }

    private final File dir;
    private final File servicesFile;
    private final String downloadPath;
    private long nextUserId = 1;
    private long nextDeviceId = 1;
    private long nextObjectId = 1;
    private final TreeMap<Long, User> users = new TreeMap<Long, User>();
    private final HashMap<Long, Device> devices = new HashMap<Long, Device>();
    private final HashMap<String, Object> fileLocks = new HashMap<String, Object>();
    private final SecureRandom random = new SecureRandom();

    /**
     * @param dir data folder (created if missing)
     * @param servicesFile the destination services for new users
     * @param downloadPath device folder (a file:/// URL ending in '/') that other devices save a
     *        user's uploaded files to; null keeps the folder the file was uploaded from
     */
    SyncServerStore(File dir, File servicesFile, String downloadPath) throws IOException {
        this.dir = dir;
        this.servicesFile = servicesFile;
        this.downloadPath = downloadPath;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create data folder " + dir);
        }
        if (readServices().size() == 0) {
            throw new IOException("no services in " + servicesFile);
        }
        load();
    }

    static String key(long classId, long objectId) {
        return classId + "/" + objectId;
    }

    // ================================================================ activation

    /** Sign-up: a new user with a generated username and password, its account and services. */
    synchronized User signUp() throws IOException {
        User u = new User();
        u.id = nextUserId++;
        u.username = "user" + u.id;
        u.password = randomPassword();
        users.put(Long.valueOf(u.id), u);
        saveServer();
        ensureAccount(u);
        ensureServices(u);
        addSettings(u);
        saveUser(u);
        return u;
    }

    /** Sign-in: the user whose account has this username and password, or null. */
    synchronized User signIn(String username, String password) throws IOException {
        if (username == null || password == null) {
            return null;
        }
        for (User u : users.values()) {
            if (u.username.equalsIgnoreCase(username.trim()) && u.password.equals(password)) {
                ensureAccount(u);
                ensureServices(u);
                saveUser(u);
                return u;
            }
        }
        return null;
    }

    synchronized User user(long userId) {
        return users.get(Long.valueOf(userId));
    }

    synchronized Device newDevice(User u) throws IOException {
        Device d = new Device();
        d.id = nextDeviceId++;
        d.userId = u.id;
        u.devices.put(Long.valueOf(d.id), d);
        devices.put(Long.valueOf(d.id), d);
        saveServer();
        saveUser(u);
        return d;
    }

    /** The device with this id if it belongs to this user, else null. */
    synchronized Device device(long userId, long deviceId) {
        Device d = devices.get(Long.valueOf(deviceId));
        return d != null && d.userId == userId ? d : null;
    }

    synchronized void forgetDevice(Device d) throws IOException {
        devices.remove(Long.valueOf(d.id));
        User u = users.get(Long.valueOf(d.userId));
        if (u != null) {
            u.devices.remove(Long.valueOf(d.id));
            saveUser(u);
        }
    }

    synchronized String username(long userId) {
        User u = users.get(Long.valueOf(userId));
        return u == null ? null : u.username;
    }

    private String randomPassword() {
        String chars = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Account object, class 1400 (AccountRecord): 0 username, 1 password, 2 host (left empty). */
    private void ensureAccount(User u) {
        Obj account = null;
        for (Obj o : u.objects.values()) {
            if (o.classId == ACCOUNT && !o.deleted) {
                account = o;
                break;
            }
        }
        TreeMap<Integer, XmlNode> props = new TreeMap<Integer, XmlNode>();
        props.put(Integer.valueOf(0), SyncServerWire.string(0, u.username));
        props.put(Integer.valueOf(1), SyncServerWire.string(1, u.password));
        if (account == null) {
            account = newServerObject(u, ACCOUNT, 0);
            account.props.putAll(props);
            changed(u, account, 0);
        } else if (!SyncServerWire.stringValue(account.prop(0)).equals(u.username)
                || !SyncServerWire.stringValue(account.prop(1)).equals(u.password)) {
            account.props.putAll(props);
            changed(u, account, 0);
        }
    }

    /** Settings object, class 114 (SettingsRecord): 8 = 1 offers tags on the details form (MarkupForm). */
    private void addSettings(User u) {
        Obj settings = newServerObject(u, SETTINGS, 0);
        putNatural(settings.props, 8, 1);
        changed(u, settings, 0);
    }

    /**
     * Brings the user's class 1538 objects in line with the services file: adds missing services
     * (matched by property 0, the service id), updates changed ones, deletes dropped ones.
     */
    private void ensureServices(User u) throws IOException {
        List<Service> services = readServices();
        HashMap<Long, Obj> existing = new HashMap<Long, Obj>();
        for (Obj o : u.objects.values()) {
            if (o.classId == SERVICE && !o.deleted) {
                existing.put(Long.valueOf(SyncServerWire.longValue(o.prop(0), -1)), o);
            }
        }
        for (Service s : services) {
            TreeMap<Integer, XmlNode> props = serviceProperties(s);
            Obj o = existing.remove(Long.valueOf(s.id2));
            if (o == null) {
                o = newServerObject(u, SERVICE, 0);
                o.props.putAll(props);
                changed(u, o, 0);
            } else if (!sameProperties(o.props, props)) {
                o.props.clear();
                o.props.putAll(props);
                changed(u, o, 0);
            }
        }
        for (Obj o : existing.values()) {
            o.deleted = true;
            changed(u, o, 0);
        }
    }

    /**
     * Class 1538 layout as ServiceRecord reads it: 0 service id (natural; entries keep it as
     * id<<16), 1 name, 2 flags (bit 1 one-click incoming / acceptsPhotos, bit 2 one-click
     * variable / acceptsVideos), 3 verified, 4 locked, 5 and 6 unused (0), 7 location (2 = visitors
     * can comment and the user can reply, CommentsScreen.hasPostedComment), 8 unused string, 9
     * field list "kind~label~text~required;..." (DestinationForm.buildFields), 10 private, 11
     * description, 12 adult (hidden by PageListMenu), 13 unused (0). Empty strings are left out, as
     * the client does.
     */
    private static TreeMap<Integer, XmlNode> serviceProperties(Service s) {
        TreeMap<Integer, XmlNode> p = new TreeMap<Integer, XmlNode>();
        putNatural(p, 0, s.id2);
        putString(p, 1, s.name);
        putNatural(p, 2, s.flags);
        putNatural(p, 3, s.verified);
        putNatural(p, 4, s.locked);
        putNatural(p, 5, 0);
        putNatural(p, 6, 0);
        putNatural(p, 7, s.location);
        putString(p, 9, s.fields);
        putNatural(p, 10, s.privateFlag);
        putString(p, 11, s.description);
        putNatural(p, 12, s.adult);
        putNatural(p, 13, 0);
        return p;
    }

    private static void putNatural(TreeMap<Integer, XmlNode> p, int id, long v) {
        p.put(Integer.valueOf(id), SyncServerWire.natural(id, v));
    }

    private static void putString(TreeMap<Integer, XmlNode> p, int id, String v) {
        if (v != null && v.length() > 0) {
            p.put(Integer.valueOf(id), SyncServerWire.string(id, v));
        }
    }

    private static boolean sameProperties(Map<Integer, XmlNode> a, Map<Integer, XmlNode> b) {
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (Map.Entry<Integer, XmlNode> e : a.entrySet()) {
            if (!e.getValue().toString().equals(b.get(e.getKey()).toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the services file: one service a line, '|' between the columns
     * id|name|flags|verified|locked|location|private|adult|description|fields; '#' starts a comment
     * line.
     */
    List<Service> readServices() throws IOException {
        List<Service> result = new ArrayList<Service>();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(servicesFile), "UTF-8"));
        try {
            String line;
            int n = 0;
            while ((line = in.readLine()) != null) {
                n++;
                if (line.trim().length() == 0 || line.trim().startsWith("#")) {
                    continue;
                }
                String[] c = line.split("\\|", -1);
                if (c.length != 10) {
                    throw new IOException(servicesFile + ":" + n + ": expected 10 columns, found " + c.length);
                }
                try {
                    Service s = new Service();
                    s.id2 = Long.parseLong(c[0].trim());
                    s.name = c[1].trim();
                    s.flags = Long.parseLong(c[2].trim());
                    s.verified = Long.parseLong(c[3].trim());
                    s.locked = Long.parseLong(c[4].trim());
                    s.location = Long.parseLong(c[5].trim());
                    s.privateFlag = Long.parseLong(c[6].trim());
                    s.adult = Long.parseLong(c[7].trim());
                    s.description = c[8].trim();
                    s.fields = c[9].trim();
                    // ServiceRecord.getFields drops the text after the last ';'.
                    if (s.fields.length() > 0 && !s.fields.endsWith(";")) {
                        s.fields = s.fields + ";";
                    }
                    if (s.id2 <= 0 || s.id2 > 0xFFFF) {
                        throw new NumberFormatException("service id must be 1..65535");
                    }
                    result.add(s);
                } catch (NumberFormatException e) {
                    throw new IOException(servicesFile + ":" + n + ": " + e.getMessage());
                }
            }
        } finally {
            in.close();
        }
        return result;
    }

    // ================================================================ classes and objects

    synchronized void registerClass(Device d, long classId, long version) throws IOException {
        User u = userOf(d);
        u.classes.put(Long.valueOf(classId), Long.valueOf(version));
        d.classes.put(Long.valueOf(classId), Long.valueOf(version));
        saveUser(u);
    }

    /** {@code <o>}: a new object (or a resend of one): its properties replace the stored ones. */
    synchronized void insertObject(Device d, XmlNode body) throws IOException {
        User u = userOf(d);
        Obj o = objectFor(u, d, body);
        o.deleted = false;
        o.props.clear();
        o.fileRefs.clear();
        readObjectFields(o, body);
        changed(u, o, d.id);
        afterClientChange(u, o, true);
        saveUser(u);
    }

    /** The user's object that a PDU body names by class and object id; a new one starts deleted. */
    private static Obj objectFor(User u, Device d, XmlNode body) {
        long classId = SyncServerWire.childLong(body, "classid", -1);
        long objectId = SyncServerWire.childLong(body, "objectid", -1);
        Obj o = u.objects.get(key(classId, objectId));
        if (o == null) {
            o = new Obj();
            o.classId = classId;
            o.objectId = objectId;
            o.creator = d.id;
            o.deleted = true;
            u.objects.put(o.key(), o);
        }
        return o;
    }

    /** {@code <update>}: changed properties replace the stored ones with the same id. */
    synchronized void updateObject(Device d, XmlNode body) throws IOException {
        User u = userOf(d);
        Obj o = objectFor(u, d, body);
        boolean created = false;
        if (o.deleted) {
            o.deleted = false;
            o.props.clear();
            o.fileRefs.clear();
            created = true;
        }
        readObjectFields(o, body);
        changed(u, o, d.id);
        afterClientChange(u, o, created);
        saveUser(u);
    }

    /** {@code <delete>}: the object is kept as deleted, so that other devices get the delete. */
    synchronized void deleteObject(Device d, XmlNode body) throws IOException {
        User u = userOf(d);
        Obj o = objectFor(u, d, body);
        o.deleted = true;
        o.time = SyncServerWire.childLong(body, "time", o.time);
        changed(u, o, d.id);
        saveUser(u);
    }

    private static void readObjectFields(Obj o, XmlNode body) {
        o.state = SyncServerWire.childLong(body, "state", o.state);
        o.time = SyncServerWire.childLong(body, "time", o.time);
        Vector props = body.findChildren("property");
        if (props != null) {
            for (int i = 0; i < props.size(); i++) {
                XmlNode p = (XmlNode) props.elementAt(i);
                int id = SyncServerWire.propertyId(p);
                if (id >= 0) {
                    o.props.put(Integer.valueOf(id), p);
                    o.fileRefs.remove(Integer.valueOf(id));
                }
            }
        }
    }

    /** A new serial for a changed object; the changing device already has this version. */
    private void changed(User u, Obj o, long deviceId) {
        o.serial = ++u.serial;
        o.origin = deviceId;
        if (deviceId != 0) {
            Device d = u.devices.get(Long.valueOf(deviceId));
            if (d != null) {
                d.known.put(o.key(), Long.valueOf(o.serial));
            }
        }
    }

    /**
     * Server-side effects of a device's change: the account's username/password follow class 1400
     * (so sign-in accepts what the account shows), and a comment reply (class 115 with property 0 =
     * 4, CommentsScreen.reportFailure) becomes a message (class 1363) in its thread.
     */
    private void afterClientChange(User u, Obj o, boolean inserted) {
        if (o.classId == ACCOUNT) {
            String name = SyncServerWire.stringValue(o.prop(0));
            String pass = SyncServerWire.stringValue(o.prop(1));
            if (name.length() > 0) {
                u.username = name;
            }
            if (pass.length() > 0) {
                u.password = pass;
            }
        } else if (o.classId == JOB && inserted && SyncServerWire.longValue(o.prop(0), -1) == 4L) {
            String[] names = SyncServerWire.arrayValue(o.prop(1));
            String text = SyncServerWire.stringValue(o.prop(3));
            Obj thread = null;
            try {
                thread = names.length > 0 ? u.objects.get(key(THREAD, Long.parseLong(names[0].trim()))) : null;
            } catch (NumberFormatException e) {
                thread = null;
            }
            if (thread != null && !thread.deleted && text.length() > 0) {
                long destination = SyncServerWire.longValue(thread.prop(5), 0);
                addMessage(u, SyncServerWire.stringValue(thread.prop(3)), replyAuthor(u, destination), text, destination, false);
            }
        }
    }

    /** As the client names a reply's author: the first field of the user's entry for that destination. */
    private static String replyAuthor(User u, long destination) {
        for (Obj e : u.objects.values()) {
            if (e.classId == ENTRY && !e.deleted && SyncServerWire.longValue(e.prop(0), -1) == destination) {
                String[] tags = SyncServerWire.arrayValue(e.prop(10));
                if (tags.length > 0 && tags[0].length() > 0) {
                    return tags[0];
                }
            }
        }
        return u.username;
    }

    private Obj newServerObject(User u, long classId, long state) {
        if (nextObjectId >= SERVER_ID_LIMIT) {
            throw new IllegalStateException("server object ids used up");
        }
        Obj o = new Obj();
        o.classId = classId;
        o.objectId = nextObjectId++;
        o.state = state;
        o.time = SyncServerWire.nowSeconds();
        u.objects.put(o.key(), o);
        try {
            saveServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private User userOf(Device d) {
        User u = users.get(Long.valueOf(d.userId));
        if (u == null) {
            throw new IllegalStateException("device " + d.id + " without user");
        }
        return u;
    }

    // ================================================================ changelog

    /**
     * The next changelog batch for a device: the user's objects whose latest version the device has
     * not had, of classes the device has registered (it cannot store others, CogSyncService.handle
     * 111), oldest change first, as {@code <o>} (new to the device), {@code <update>} (a newer
     * version, all properties) or {@code <delete>}. Objects with a file the server does not hold in
     * full yet wait. Class 115 (send jobs and comment replies) is work for the server and is not
     * passed on. An empty result means the device is up to date.
     */
    synchronized Vector changelog(Device d, int batchSize) throws IOException {
        User u = userOf(d);
        List<Obj> order = new ArrayList<Obj>(u.objects.values());
        Collections.sort(order, new Comparator<Obj>() {
            public int compare(Obj a, Obj b) {
                return a.serial < b.serial ? -1 : a.serial > b.serial ? 1 : 0;
            }
        });
        Vector items = new Vector();
        boolean dirty = false;
        // The client acks a batch before it asks again; what is still pending was not taken and
        // goes out again below with new seqs.
        d.pending.clear();
        for (Obj o : order) {
            if (items.size() >= batchSize) {
                break;
            }
            Long had = d.known.get(o.key());
            if (had != null && had.longValue() >= o.serial) {
                continue;
            }
            if (!d.classes.containsKey(Long.valueOf(o.classId)) || o.classId == JOB) {
                continue;
            }
            XmlNode item;
            if (o.deleted) {
                if (had == null) {
                    // never had it: nothing to delete
                    d.known.put(o.key(), Long.valueOf(o.serial));
                    dirty = true;
                    continue;
                }
                item = SyncServerWire.node("delete",
                        SyncServerWire.num("seqid", 0),
                        SyncServerWire.num("classid", o.classId),
                        SyncServerWire.num("objectid", o.objectId),
                        SyncServerWire.num("time", o.time));
            } else {
                if (!deliverable(u, o)) {
                    continue;
                }
                item = SyncServerWire.node(had == null ? "object" : "update",
                        SyncServerWire.num("seqid", 0),
                        SyncServerWire.num("classid", o.classId),
                        SyncServerWire.num("objectid", o.objectId),
                        SyncServerWire.num("state", o.state),
                        SyncServerWire.num("time", o.time));
                for (Map.Entry<Integer, XmlNode> e : o.props.entrySet()) {
                    item.addChild(outgoingProperty(u, d, o, e.getKey().intValue(), e.getValue()));
                }
            }
            long seq = d.nextSeq++;
            SyncServerWire.setChildValue(item, "seqid", seq);
            d.pending.put(Long.valueOf(seq), new Object[] {o.key(), Long.valueOf(o.serial)});
            items.addElement(item);
            dirty = true;
        }
        if (dirty) {
            saveUser(u);
        }
        return items;
    }

    /** Changelog items acked by the device (their server seqs): it now has those versions. */
    synchronized void ack(Device d, long[] seqs) throws IOException {
        boolean dirty = false;
        for (int i = 0; i < seqs.length; i++) {
            Object[] sent = d.pending.remove(Long.valueOf(seqs[i]));
            if (sent != null) {
                Long had = d.known.get(sent[0]);
                if (had == null || had.longValue() < ((Long) sent[1]).longValue()) {
                    d.known.put((String) sent[0], (Long) sent[1]);
                }
                dirty = true;
            }
        }
        if (dirty) {
            saveUser(userOf(d));
        }
    }

    synchronized long nextSeq(Device d) throws IOException {
        long seq = d.nextSeq++;
        saveUser(userOf(d));
        return seq;
    }

    /** False while a file the object brought (filefollows 1) is not held in full. */
    private boolean deliverable(User u, Obj o) {
        for (Map.Entry<Integer, XmlNode> e : o.props.entrySet()) {
            XmlNode file = SyncServerWire.fileOf(e.getValue());
            if (file == null || o.fileRefs.containsKey(e.getKey())) {
                continue;
            }
            long size = SyncServerWire.childLong(file, "size", 0);
            if (SyncServerWire.childLong(file, "filefollows", 0) == 1 && size > 0) {
                long fid = SyncServerWire.childLong(file, "fileid", 0);
                if (fileFor(u.id, fileKey(o.objectId, e.getKey().intValue(), fid)).length() < size) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A property as sent to a device. File properties get filefollows 1 when the server holds the
     * whole file (the device then fetches it with GET /d/..., unless it already has path+name), 0
     * otherwise; with a download path set, devices other than the uploader save it there.
     */
    private XmlNode outgoingProperty(User u, Device d, Obj o, int id, XmlNode p) {
        XmlNode file = SyncServerWire.fileOf(p);
        if (file == null) {
            return p;
        }
        XmlNode copy = SyncServerWire.copy(p);
        XmlNode f = SyncServerWire.fileOf(copy);
        String ref = o.fileRefs.get(Integer.valueOf(id));
        long fid = SyncServerWire.childLong(f, "fileid", 0);
        String fk = ref != null ? ref : fileKey(o.objectId, id, fid);
        long size = SyncServerWire.childLong(f, "size", 0);
        String name = SyncServerWire.childString(f, "name");
        boolean whole = size > 0 && fileFor(u.id, fk).length() >= size
                && name != null;
        SyncServerWire.setChildValue(f, "filefollows", whole ? 1 : 0);
        Obj owner = ref != null ? ownerOf(u, ref) : o;
        if (whole && downloadPath != null && (owner == null || owner.creator != d.id)) {
            SyncServerWire.setChildString(f, "path", downloadPath);
        }
        return copy;
    }

    private static Obj ownerOf(User u, String fileKey) {
        long oid;
        try {
            oid = Long.parseLong(fileKey.substring(0, fileKey.indexOf('-')));
        } catch (RuntimeException e) {
            return null;
        }
        for (Obj o : u.objects.values()) {
            if (o.objectId == oid) {
                return o;
            }
        }
        return null;
    }

    // ================================================================ files

    static String fileKey(long oid, long pid, long fid) {
        return oid + "-" + pid + "-" + fid;
    }

    File fileFor(long userId, String fileKey) {
        return new File(new File(new File(new File(dir, "users"), Long.toString(userId)), "files"), fileKey);
    }

    private Object lockFor(File f) {
        synchronized (fileLocks) {
            Object lock = fileLocks.get(f.getPath());
            if (lock == null) {
                lock = new Object();
                fileLocks.put(f.getPath(), lock);
            }
            return lock;
        }
    }

    /** Bytes held of an upload. */
    long heldBytes(Device d, long oid, long pid, long fid) {
        File f = fileFor(d.userId, fileKey(oid, pid, fid));
        synchronized (lockFor(f)) {
            return f.length();
        }
    }

    /**
     * Writes an upload body at offset: the body is the file from offset on, encrypted as one
     * stream from a fresh cipher (SyncProtocol.sendFile). Returns the bytes now held.
     */
    long appendUpload(Device d, long oid, long pid, long fid, long offset, InputStream body) throws IOException {
        File f = fileFor(d.userId, fileKey(oid, pid, fid));
        f.getParentFile().mkdirs();
        synchronized (lockFor(f)) {
            long held = f.length();
            if (offset > held) {
                throw new IOException("offset " + offset + " beyond the " + held + " bytes held");
            }
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            try {
                raf.setLength(offset);
                raf.seek(offset);
                Rc4Cipher cipher = new Rc4Cipher();
                cipher.reset();
                byte[] buf = new byte[8192];
                int n;
                while ((n = body.read(buf)) > 0) {
                    cipher.crypt(buf, n, false);
                    raf.write(buf, 0, n);
                }
                return raf.length();
            } finally {
                raf.close();
            }
        }
    }

    /**
     * The stored file a device downloads for object oid, property pid: the object's own upload, or
     * for a comment thread the item's file it points at. Null if the user has no such file.
     */
    synchronized File downloadFile(Device d, long oid, long pid, long fid) {
        User u = userOf(d);
        for (Obj o : u.objects.values()) {
            if (o.objectId != oid || o.deleted) {
                continue;
            }
            String ref = o.fileRefs.get(Integer.valueOf((int) pid));
            File f = fileFor(u.id, ref != null ? ref : fileKey(oid, pid, fid));
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    /** Writes the file from offset on, encrypted as one stream from a fresh cipher (readFilePdu). */
    void writeDownload(File f, long offset, OutputStream out) throws IOException {
        synchronized (lockFor(f)) {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            try {
                raf.seek(offset);
                Rc4Cipher cipher = new Rc4Cipher();
                cipher.reset();
                byte[] buf = new byte[8192];
                int n;
                while ((n = raf.read(buf)) > 0) {
                    cipher.crypt(buf, n, false);
                    out.write(buf, 0, n);
                }
            } finally {
                raf.close();
            }
        }
    }

    long length(File f) {
        synchronized (lockFor(f)) {
            return f.length();
        }
    }

    // ================================================================ visitors' comments

    /** An uploaded item as the comments page lists it. */
    static final class ItemInfo {
        long userId, objectId, size, held;
        String username, title, fileName;
    }

    /** A comment thread with its messages, for the comments page. */
    static final class ThreadInfo {
        String username, visitor, itemTitle;
        List<String[]> messages = new ArrayList<String[]>(); // {author, text, time ms}
    }

    synchronized List<ItemInfo> items() {
        List<ItemInfo> result = new ArrayList<ItemInfo>();
        for (User u : users.values()) {
            for (Obj o : u.objects.values()) {
                if (o.classId != ITEM || o.deleted) {
                    continue;
                }
                ItemInfo i = new ItemInfo();
                i.userId = u.id;
                i.username = u.username;
                i.objectId = o.objectId;
                i.title = SyncServerWire.stringValue(o.prop(0));
                XmlNode file = SyncServerWire.fileOf(o.prop(1));
                i.fileName = file == null ? "" : String.valueOf(SyncServerWire.childString(file, "name"));
                i.size = file == null ? 0 : SyncServerWire.childLong(file, "size", 0);
                i.held = file == null ? 0 : fileFor(u.id, fileKey(o.objectId, 1, SyncServerWire.childLong(file, "fileid", 0))).length();
                result.add(i);
            }
        }
        return result;
    }

    synchronized List<ThreadInfo> threads() {
        List<ThreadInfo> result = new ArrayList<ThreadInfo>();
        for (User u : users.values()) {
            for (Obj t : u.objects.values()) {
                if (t.classId != THREAD || t.deleted) {
                    continue;
                }
                ThreadInfo info = new ThreadInfo();
                info.username = u.username;
                info.visitor = SyncServerWire.stringValue(t.prop(0));
                info.itemTitle = SyncServerWire.stringValue(t.prop(4));
                String folder = SyncServerWire.stringValue(t.prop(3));
                for (Obj m : u.objects.values()) {
                    if (m.classId == MESSAGE && !m.deleted && SyncServerWire.stringValue(m.prop(0)).equals(folder)) {
                        info.messages.add(new String[] {SyncServerWire.stringValue(m.prop(1)), SyncServerWire.stringValue(m.prop(2)),
                            Long.toString(SyncServerWire.secondsToMillis(SyncServerWire.longValue(m.prop(3), 0)))});
                    }
                }
                result.add(info);
            }
        }
        return result;
    }

    /**
     * A visitor's comment on an uploaded item (class 113): finds or makes the visitor's thread
     * (class 1362) on that item and adds the message (class 1363), so the next changelog brings
     * both to the user's devices. Returns null, or why it could not be stored.
     */
    synchronized String addComment(long userId, long itemId, String visitor, String text) throws IOException {
        User u = users.get(Long.valueOf(userId));
        Obj item = u == null ? null : u.objects.get(key(ITEM, itemId));
        if (item == null || item.deleted) {
            return "no such item";
        }
        visitor = visitor.trim();
        text = text.trim();
        if (visitor.length() == 0 || text.length() == 0) {
            return "name and comment are both needed";
        }
        String folder = itemId + ":" + visitor;
        String title = SyncServerWire.stringValue(item.prop(0));
        Obj thread = null;
        for (Obj o : u.objects.values()) {
            if (o.classId == THREAD && !o.deleted && SyncServerWire.stringValue(o.prop(3)).equals(folder)) {
                thread = o;
                break;
            }
        }
        long destination;
        if (thread == null) {
            destination = destinationOf(u, itemId);
            thread = newServerObject(u, THREAD, 0);
            // EntryRecord layout (class 1362): 0 NAME = the visitor (list title), 1 DATA = the
            // item's file (list thumbnail), 2 UNREAD = unread, 3 THREAD_KEY = thread key (the messages'
            // folder), 4 TITLE = item title, 5 SERVICE_KEY = destination key (id<<16 of the service).
            thread.props.put(Integer.valueOf(0), SyncServerWire.string(0, visitor));
            XmlNode file = item.prop(1);
            if (file != null && SyncServerWire.fileOf(file) != null) {
                thread.props.put(Integer.valueOf(1), SyncServerWire.copy(file));
                thread.fileRefs.put(Integer.valueOf(1),
                        fileKey(item.objectId, 1, SyncServerWire.childLong(SyncServerWire.fileOf(file), "fileid", 0)));
            } else {
                thread.props.put(Integer.valueOf(1), emptyFile(1));
            }
            thread.props.put(Integer.valueOf(3), SyncServerWire.string(3, folder));
            thread.props.put(Integer.valueOf(5), SyncServerWire.natural(5, destination));
        } else {
            destination = SyncServerWire.longValue(thread.prop(5), 0);
        }
        thread.props.put(Integer.valueOf(2), SyncServerWire.natural(2, 1));
        if (title.length() > 0) {
            thread.props.put(Integer.valueOf(4), SyncServerWire.string(4, title));
        }
        thread.time = SyncServerWire.nowSeconds();
        changed(u, thread, 0);
        addMessage(u, folder, visitor, text, destination, true);
        saveUser(u);
        return null;
    }

    /**
     * A message, class 1363 in Record's layout: 0 folder = thread key, 1 author, 2 text, 3 date, 4
     * unread flag, 5 and 6 unused, 7 service key = destination key (Record.collectMatches).
     */
    private void addMessage(User u, String folder, String author, String text, long destination, boolean unread) {
        Obj m = newServerObject(u, MESSAGE, 0);
        m.props.put(Integer.valueOf(0), SyncServerWire.string(0, folder));
        m.props.put(Integer.valueOf(1), SyncServerWire.string(1, author));
        m.props.put(Integer.valueOf(2), SyncServerWire.string(2, text));
        m.props.put(Integer.valueOf(3), SyncServerWire.date(3, SyncServerWire.nowSeconds()));
        m.props.put(Integer.valueOf(4), SyncServerWire.natural(4, unread ? 1 : 0));
        m.props.put(Integer.valueOf(7), SyncServerWire.natural(7, destination));
        changed(u, m, 0);
    }

    private static XmlNode emptyFile(int id) {
        return SyncServerWire.node("property", SyncServerWire.num("id", id),
                SyncServerWire.node("file", SyncServerWire.num("fileid", 0), SyncServerWire.num("size", 0),
                        new XmlNode("name"), new XmlNode("url"), new XmlNode("path"), new XmlNode("mime"),
                        SyncServerWire.num("filefollows", 0)));
    }

    /**
     * The destination an item went to, as the key comments carry (DestinationRecord property 0, the
     * service id << 16): from the newest send job (class 115: 0 = entry object id, 1 = [item id])
     * naming the item; else the user's entry, or the service, that takes comments (location 2).
     */
    private static long destinationOf(User u, long itemId) {
        Obj job = null;
        for (Obj o : u.objects.values()) {
            if (o.classId != JOB || o.deleted) {
                continue;
            }
            String[] names = SyncServerWire.arrayValue(o.prop(1));
            long target = SyncServerWire.longValue(o.prop(0), -1);
            if (names.length > 0 && names[0].trim().equals(Long.toString(itemId)) && target != 0 && target != 4
                    && (job == null || o.serial > job.serial)) {
                Obj entry = u.objects.get(key(ENTRY, target));
                if (entry != null && !entry.deleted) {
                    job = o;
                }
            }
        }
        if (job != null) {
            return SyncServerWire.longValue(u.objects.get(key(ENTRY, SyncServerWire.longValue(job.prop(0), -1))).prop(0), 0);
        }
        long commentable = -1;
        for (Obj s : u.objects.values()) {
            if (s.classId == SERVICE && !s.deleted && SyncServerWire.longValue(s.prop(7), 0) == 2L) {
                commentable = SyncServerWire.longValue(s.prop(0), -1);
                break;
            }
        }
        for (Obj e : u.objects.values()) {
            if (e.classId == ENTRY && !e.deleted
                    && ((SyncServerWire.longValue(e.prop(0), 0) >> 16) & 0xFFFF) == commentable) {
                return SyncServerWire.longValue(e.prop(0), 0);
            }
        }
        return commentable > 0 ? commentable << 16 : 0;
    }

    // ================================================================ persistence

    private void load() throws IOException {
        File server = new File(dir, "server.xml");
        if (server.isFile()) {
            XmlNode n = readXml(server);
            nextUserId = SyncServerWire.childLong(n, "nextuser", 1);
            nextDeviceId = SyncServerWire.childLong(n, "nextdevice", 1);
            nextObjectId = SyncServerWire.childLong(n, "nextobject", 1);
        }
        File[] userDirs = new File(dir, "users").listFiles();
        if (userDirs == null) {
            return;
        }
        for (int i = 0; i < userDirs.length; i++) {
            File f = new File(userDirs[i], "user.xml");
            if (!f.isFile()) {
                continue;
            }
            User u = readUser(readXml(f));
            users.put(Long.valueOf(u.id), u);
            nextUserId = Math.max(nextUserId, u.id + 1);
            for (Device d : u.devices.values()) {
                devices.put(Long.valueOf(d.id), d);
                nextDeviceId = Math.max(nextDeviceId, d.id + 1);
            }
            for (Obj o : u.objects.values()) {
                if (o.objectId < SERVER_ID_LIMIT) {
                    nextObjectId = Math.max(nextObjectId, o.objectId + 1);
                }
            }
        }
    }

    private static XmlNode readXml(File f) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        try {
            return new XmlNode(in, null, null);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot read " + f + ": " + e);
        } finally {
            in.close();
        }
    }

    private void writeXml(File f, XmlNode n) throws IOException {
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(SyncServerWire.ascii(n.toString()));
        } finally {
            out.close();
        }
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void saveServer() throws IOException {
        writeXml(new File(dir, "server.xml"), SyncServerWire.node("server",
                SyncServerWire.num("nextuser", nextUserId),
                SyncServerWire.num("nextdevice", nextDeviceId),
                SyncServerWire.num("nextobject", nextObjectId)));
    }

    private void saveUser(User u) throws IOException {
        XmlNode n = SyncServerWire.node("user",
                SyncServerWire.num("userid", u.id),
                SyncServerWire.str("username", u.username),
                SyncServerWire.str("password", u.password),
                SyncServerWire.num("serial", u.serial));
        writeClasses(n, u.classes);
        for (Device d : u.devices.values()) {
            XmlNode dn = SyncServerWire.node("device", SyncServerWire.num("deviceid", d.id), SyncServerWire.num("seq", d.nextSeq));
            writeClasses(dn, d.classes);
            for (Iterator<Map.Entry<String, Long>> it = d.known.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Long> e = it.next();
                String k = e.getKey();
                int slash = k.indexOf('/');
                dn.addChild(SyncServerWire.node("known",
                        SyncServerWire.num("classid", Long.parseLong(k.substring(0, slash))),
                        SyncServerWire.num("objectid", Long.parseLong(k.substring(slash + 1))),
                        SyncServerWire.num("serial", e.getValue().longValue())));
            }
            n.addChild(dn);
        }
        for (Obj o : u.objects.values()) {
            XmlNode on = SyncServerWire.node("object",
                    SyncServerWire.num("classid", o.classId),
                    SyncServerWire.num("objectid", o.objectId),
                    SyncServerWire.num("state", o.state),
                    SyncServerWire.num("time", o.time),
                    SyncServerWire.num("serial", o.serial),
                    SyncServerWire.num("origin", o.origin),
                    SyncServerWire.num("creator", o.creator),
                    SyncServerWire.num("deleted", o.deleted ? 1 : 0));
            for (Map.Entry<Integer, String> e : o.fileRefs.entrySet()) {
                on.addChild(SyncServerWire.node("fileref", SyncServerWire.num("id", e.getKey().intValue()),
                        SyncServerWire.str("ref", e.getValue())));
            }
            for (XmlNode p : o.props.values()) {
                on.addChild(p);
            }
            n.addChild(on);
        }
        writeXml(new File(new File(new File(dir, "users"), Long.toString(u.id)), "user.xml"), n);
    }

    private static void writeClasses(XmlNode parent, TreeMap<Long, Long> classes) {
        for (Map.Entry<Long, Long> e : classes.entrySet()) {
            parent.addChild(SyncServerWire.node("class", SyncServerWire.num("classid", e.getKey().longValue()),
                    SyncServerWire.num("version", e.getValue().longValue())));
        }
    }

    private static void readClasses(XmlNode parent, TreeMap<Long, Long> classes) {
        Vector v = parent.findChildren("class");
        for (int i = 0; v != null && i < v.size(); i++) {
            XmlNode c = (XmlNode) v.elementAt(i);
            classes.put(Long.valueOf(SyncServerWire.childLong(c, "classid", -1)), Long.valueOf(SyncServerWire.childLong(c, "version", 0)));
        }
    }

    private static User readUser(XmlNode n) {
        User u = new User();
        u.id = SyncServerWire.childLong(n, "userid", -1);
        u.username = SyncServerWire.childString(n, "username");
        u.password = SyncServerWire.childString(n, "password");
        u.serial = SyncServerWire.childLong(n, "serial", 0);
        readClasses(n, u.classes);
        Vector ds = n.findChildren("device");
        for (int i = 0; ds != null && i < ds.size(); i++) {
            XmlNode dn = (XmlNode) ds.elementAt(i);
            Device d = new Device();
            d.id = SyncServerWire.childLong(dn, "deviceid", -1);
            d.userId = u.id;
            d.nextSeq = SyncServerWire.childLong(dn, "seq", 1);
            readClasses(dn, d.classes);
            Vector ks = dn.findChildren("known");
            for (int j = 0; ks != null && j < ks.size(); j++) {
                XmlNode k = (XmlNode) ks.elementAt(j);
                d.known.put(key(SyncServerWire.childLong(k, "classid", -1), SyncServerWire.childLong(k, "objectid", -1)),
                        Long.valueOf(SyncServerWire.childLong(k, "serial", 0)));
            }
            u.devices.put(Long.valueOf(d.id), d);
        }
        Vector os = n.findChildren("object");
        for (int i = 0; os != null && i < os.size(); i++) {
            XmlNode on = (XmlNode) os.elementAt(i);
            Obj o = new Obj();
            o.classId = SyncServerWire.childLong(on, "classid", -1);
            o.objectId = SyncServerWire.childLong(on, "objectid", -1);
            o.state = SyncServerWire.childLong(on, "state", 0);
            o.time = SyncServerWire.childLong(on, "time", 0);
            o.serial = SyncServerWire.childLong(on, "serial", 0);
            o.origin = SyncServerWire.childLong(on, "origin", 0);
            o.creator = SyncServerWire.childLong(on, "creator", 0);
            o.deleted = SyncServerWire.childLong(on, "deleted", 0) == 1;
            Vector refs = on.findChildren("fileref");
            for (int j = 0; refs != null && j < refs.size(); j++) {
                XmlNode r = (XmlNode) refs.elementAt(j);
                o.fileRefs.put(Integer.valueOf((int) SyncServerWire.childLong(r, "id", -1)), SyncServerWire.childString(r, "ref"));
            }
            Vector ps = on.findChildren("property");
            for (int j = 0; ps != null && j < ps.size(); j++) {
                XmlNode p = (XmlNode) ps.elementAt(j);
                o.props.put(Integer.valueOf(SyncServerWire.propertyId(p)), p);
            }
            u.objects.put(o.key(), o);
        }
        return u;
    }
}
