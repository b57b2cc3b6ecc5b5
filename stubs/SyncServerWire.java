/*
 * Stand-in for the app's sync and file server (see SyncServer). Not part of the phone app: plain
 * Java SE, run on the development machine.
 *
 * Wire helpers: the tag-name maps, reading and writing of PDU documents with the project's own
 * XmlDocument/XmlNode/Rc4Cipher/StringCodec (so every CDATA string is writeUTF bytes, encrypted from
 * a fresh cipher state per node and StringCodec-encoded, exactly as the client reads it), and
 * builders/readers for the property nodes of the object PDUs (CogObject.toXml).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings({"rawtypes", "unchecked"})
final class SyncServerWire {

    /** full name -> short name (what the client writes). */
    static final Hashtable SHORT_NAMES = new Hashtable();
    /** short name -> full name (what the client reads back). */
    static final Hashtable FULL_NAMES = new Hashtable();

    /*
     * Copy of SyncProtocol's tagShortNames/tagFullNames (SyncProtocol:42-127), without the root pair:
     * SyncProtocol cannot be loaded outside the phone runtime (it imports javax.microedition.io and
     * reaches CogSyncService), so its static maps are not reusable here. Keep the two in step. The
     * root is written as its short name "s", which no map entry touches.
     */
    static {
        pair("head", "h");
        pair("activate", "ad");
        pair("activate-response", "ar");
        pair("deactivate", "da");
        pair("deactivateresponse", "dr");
        pair("time", "t");
        pair("encoding", "ec");
        pair("type", "y");
        pair("device-reference", "rf");
        pair("tickle-type", "tt");
        pair("tickle-address", "ta");
        pair("version", "v");
        pair("serviceid", "si");
        pair("configid", "ci");
        pair("username", "un");
        pair("password", "ps");
        pair("device-capabilities", "dc");
        pair("integrity", "i");
        pair("seqid", "q");
        pair("userid", "u");
        pair("deviceid", "d");
        pair("class", "cs");
        pair("classid", "c");
        pair("smart-property", "sp");
        pair("size", "z");
        pair("changelog", "l");
        pair("changelogresponse", "r");
        pair("property", "p");
        pair("object", "o");
        pair("objectid", "j");
        pair("state", "x");
        pair("natural", "n");
        pair("integer", "m");
        pair("string", "f");
        pair("typedstring", "g");
        pair("array", "a");
        pair("el", "e");
        pair("id", "b");
        pair("ack", "k");
    }

    private static void pair(String full, String shortName) {
        SHORT_NAMES.put(full, shortName);
        FULL_NAMES.put(shortName, full);
    }

    /** The 16 raw bytes the client puts in its head node (SignedMessage:27). */
    static final byte[] HEAD_KEY = {'K', 'E', 'Y', '-', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '0'};

    /** Protocol times are seconds since 1990-01-01 UTC (DateProperty:23-32). */
    static final long EPOCH_1990_MS = 631152000000L;

    private SyncServerWire() {
    }

    static long nowSeconds() {
        return (System.currentTimeMillis() - EPOCH_1990_MS) / 1000L;
    }

    static long secondsToMillis(long secs) {
        return secs * 1000L + EPOCH_1990_MS;
    }

    // ---------------------------------------------------------------- documents

    /** Reads a client PDU: header, then the root, CDATA decrypted, short names mapped to full. */
    static XmlNode readPdu(InputStream in) throws Exception {
        XmlDocument doc = new XmlDocument();
        doc.setReadNameMap(FULL_NAMES);
        return doc.read(in, true, true);
    }

    /**
     * Writes a reply document: header, root "s" with head, time, the given children and a trailing
     * integrity node computed as the client computes its own (SignedMessage:198-202).
     */
    static byte[] writePdu(Vector children) {
        XmlDocument doc = new XmlDocument();
        doc.setWriteNameMap(SHORT_NAMES);
        XmlNode root = new XmlNode("s");
        root.addChild(new XmlNode("head", null, null, HEAD_KEY));
        root.addChild(num("time", nowSeconds()));
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                root.addChild((XmlNode) children.elementAt(i));
            }
        }
        long crc = doc.getCipher().checksum(doc.write(root, true, true));
        root.addChild(num("integrity", crc));
        return ascii(doc.write(root, true, true));
    }

    static byte[] writePdu(XmlNode body) {
        Vector v = new Vector();
        if (body != null) {
            v.addElement(body);
        }
        return writePdu(v);
    }

    /** Ack of a client PDU: root child {@code <k><q>seq</q></k>} (SignedMessage:67-69). */
    static byte[] ackReply(long seq) {
        return writePdu(node("ack", num("seqid", seq)));
    }

    /** Error reply: {@code <error><q/><number/><description/></error>} (readPdu, SyncProtocol:829-838). */
    static byte[] errorReply(long seq, long code, String description) {
        XmlNode error = node("error", num("seqid", seq), num("number", code));
        // The description is a plain text value: no '<' allowed, and kept ASCII.
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < description.length(); i++) {
            char c = description.charAt(i);
            text.append(c == '<' || c == '>' || c == '&' || c > 126 || c < 32 ? ' ' : c);
        }
        error.addChild(new XmlNode("description", text.toString(), null, null));
        return writePdu(error);
    }

    static byte[] ascii(String s) {
        try {
            return s.getBytes("US-ASCII");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- nodes

    static XmlNode num(String name, long value) {
        return new XmlNode(name, null, Long.valueOf(value), null);
    }

    /** A string node: writeUTF bytes (XmlNode:35); null gives an empty element. */
    static XmlNode str(String name, String value) {
        return new XmlNode(name, value);
    }

    static XmlNode node(String name, XmlNode... children) {
        XmlNode n = new XmlNode(name);
        for (int i = 0; i < children.length; i++) {
            n.addChild(children[i]);
        }
        return n;
    }

    /** Deep copy (value, data and children). */
    static XmlNode copy(XmlNode n) {
        XmlNode c = new XmlNode(n.getName(), n.getValue(), null, n.getData() == null ? null : n.getData().clone());
        Vector children = n.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                c.addChild(copy((XmlNode) children.elementAt(i)));
            }
        }
        return c;
    }

    static long childLong(XmlNode parent, String name, long def) {
        if (parent == null) {
            return def;
        }
        XmlNode c = parent.findChild(name);
        if (c == null || c.getValue() == null) {
            return def;
        }
        try {
            return Long.parseLong(c.getValue().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String childString(XmlNode parent, String name) {
        if (parent == null) {
            return null;
        }
        XmlNode c = parent.findChild(name);
        return c == null ? null : c.getDataString();
    }

    /** Removes every direct child with this name; returns true if one was removed. */
    static boolean removeChildren(XmlNode parent, String name) {
        Vector children = parent.getChildren();
        boolean removed = false;
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                if (((XmlNode) children.elementAt(i)).equals(name)) {
                    children.removeElementAt(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    static void setChildValue(XmlNode parent, String name, long value) {
        XmlNode c = parent.findChild(name);
        if (c == null) {
            parent.addChild(num(name, value));
        } else {
            c.setData(null);
            c.setValue(Long.toString(value));
        }
    }

    static void setChildString(XmlNode parent, String name, String value) {
        XmlNode c = parent.findChild(name);
        if (c == null) {
            parent.addChild(str(name, value));
        } else {
            c.setValue(null);
            c.setData(str(name, value).getData());
        }
    }

    // ---------------------------------------------------------------- properties (CogObject.toXml)

    /** LongProperty: {@code <p><b>id</b><n>v</n></p>} (LongProperty.getRecord). */
    static XmlNode natural(int id, long value) {
        return node("property", num("id", id), num("natural", value));
    }

    /** StringProperty: {@code <p><b>id</b><f>CDATA</f></p>} (StringProperty.getRecord). */
    static XmlNode string(int id, String value) {
        return node("property", num("id", id), value == null || value.length() == 0 ? new XmlNode("string") : str("string", value));
    }

    /** DateProperty: {@code <p><b>id</b><date>secs since 1990</date></p>} (DateProperty.getRecord). */
    static XmlNode date(int id, long seconds) {
        return node("property", num("id", id), num("date", seconds));
    }

    /** StringArrayProperty of type 2 (StringArrayProperty.getRecord). */
    static XmlNode array(int id, String[] values) {
        XmlNode array = node("array", num("type", 2));
        for (int i = 0; i < values.length; i++) {
            array.addChild(node("el", values[i].length() == 0 ? new XmlNode("string") : str("string", values[i])));
        }
        return node("property", num("id", id), array);
    }

    /** Property id of a {@code <property>} node, or -1. */
    static int propertyId(XmlNode p) {
        return (int) childLong(p, "id", -1);
    }

    /** Value of a natural/integer/date property, or def. */
    static long longValue(XmlNode p, long def) {
        if (p == null) {
            return def;
        }
        long v = childLong(p, "natural", Long.MIN_VALUE);
        if (v == Long.MIN_VALUE) {
            v = childLong(p, "integer", Long.MIN_VALUE);
        }
        if (v == Long.MIN_VALUE) {
            v = childLong(p, "date", Long.MIN_VALUE);
        }
        return v == Long.MIN_VALUE ? def : v;
    }

    /** Value of a string (or typed string) property; "" when absent or empty. */
    static String stringValue(XmlNode p) {
        if (p == null) {
            return "";
        }
        String s = childString(p, "string");
        if (s == null && p.findChild("typedstring") != null) {
            s = childString(p.findChild("typedstring"), "string");
        }
        return s == null ? "" : s;
    }

    /** Elements of a type-2 array property; empty when absent. */
    static String[] arrayValue(XmlNode p) {
        XmlNode array = p == null ? null : p.findChild("array");
        Vector els = array == null ? null : array.findChildren("el");
        if (els == null) {
            return new String[0];
        }
        String[] result = new String[els.size()];
        for (int i = 0; i < result.length; i++) {
            String s = childString((XmlNode) els.elementAt(i), "string");
            result[i] = s == null ? "" : s;
        }
        return result;
    }

    /** The {@code <file>} child of a file property, or null. */
    static XmlNode fileOf(XmlNode p) {
        return p == null ? null : p.findChild("file");
    }

    /** A writeUTF'd string as the client would put it in a CDATA node (used by tests/tools). */
    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(s);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * The path hash of the file URLs: checksum("uid/did/oid/pid/fid/offset/" + 8 NULs), signed
     * decimal (SyncProtocol.computeFileHash).
     */
    static long fileHash(long uid, long did, long oid, long pid, long fid, long offset) {
        String s = uid + "/" + did + "/" + oid + "/" + pid + "/" + fid + "/" + offset + "/" + "\0\0\0\0\0\0\0\0";
        return new Rc4Cipher().checksum(s);
    }
}
