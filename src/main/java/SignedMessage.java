/*
 * Builds a signed XML message rooted at a shozu element with a head child. Outgoing messages get
 * their ids through setters; received messages have their ids read from the body according to
 * type. The numeric fields use -1 for unset, and toString emits only those that are set. toString
 * assembles root, checksums its serialized form with the signer's cipher, appends that checksum as
 * an integrity element and serializes again, so setSigner must be called before it.
 */
import java.util.Vector;

public class SignedMessage extends ErrorMessages {
    private XmlNode root;
    private XmlNode body;
    private Vector children;
    private long time = -1;
    private long deviceId = -1;
    private long userId = -1;
    private long objectId = -1;
    private long classId = -1;
    private long propertyId = -1;
    private long spare = -1;
    private long unused = 0;
    private String version = null;
    private long knownAppVerno = -1;
    private long reasonCode = -1;
    private long seqId = -1;
    private int type;
    private final static byte[] key = {'K', 'E', 'Y', '-', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '0'};
    private XmlDocument signer;

    public SignedMessage(int type) {
        this.type = type;
        root = new XmlNode("shozu");
        XmlNode head = new XmlNode("head", null, null, key);
        root.addChild(head);
    }

    public SignedMessage(int type, long seqId) {
        this(type);
        this.seqId = seqId;
    }

    /**
     * For types 4, 11, 13, 14, 15, 19 and 24, the body must contain each child read below:
     * findChild returns null for a missing child, as toString's checks show, and getLongValue is
     * then called on that result. Other types only store the body.
     */
    public SignedMessage(int type, XmlNode body) {
        this(type);
        this.body = body;

        //Add fields
        switch (type) {
            case 4:
                seqId = this.body.findChild("seqid").getLongValue();
                userId = this.body.findChild("userid").getLongValue();
                deviceId = this.body.findChild("deviceid").getLongValue();
                break;
            case 11:
            case 14:
                seqId = this.body.findChild("seqid").getLongValue();
                objectId = this.body.findChild("objectid").getLongValue();
                classId = this.body.findChild("classid").getLongValue();
                break;
            case 13:
                seqId = this.body.findChild("seqid").getLongValue();
                objectId = this.body.findChild("objectid").getLongValue();
                classId = this.body.findChild("classid").getLongValue();
                break;
            case 15:
                seqId = this.body.findChild("seqid").getLongValue();
                break;
            case 19:
                seqId = this.body.findChild("seqid").getLongValue();
                // Type 19 carries its reason code in the number child.
                reasonCode = this.body.findChild("number").getLongValue();
                break;
            case 24:
                seqId = this.body.findChild("seqid").getLongValue();
                break;
            default:
                break;
        }
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getUserId() {
        return userId;
    }

    public long getObjectId() {
        return objectId;
    }

    public long getClassId() {
        return classId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public void setClassId(long classId) {
        this.classId = classId;
    }

    public long getReasonCode() {
        return reasonCode;
    }

    public XmlNode getBody() {
        return body;
    }

    public long getSeqId() {
        return seqId;
    }

    public int getType() {
        return type;
    }

    /**
     * time stays -1, and no time element is written, until this is called.
     */
    public void stampTime() {
        this.time = DateProperty.toUnixTime(System.currentTimeMillis());
    }

    public void setBody(XmlNode body) {
        this.body = body;
    }

    public void setSigner(XmlDocument signer) {
        this.signer = signer;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setChildren(Vector children) {
        this.children = children;
    }

    /**
     * Each call appends the set fields, and the body or children, to root again, so build the
     * string once per message.
     */
    public String toString() {

        if (time != -1) {
            root.addChild(new XmlNode("time", null, new Long(time), null));
        }
        if (version != null) {
            root.addChild(new XmlNode("version", version));
        }
        if (userId != -1) {
            root.addChild(new XmlNode("userid", null, new Long(userId), null));
        }
        if (deviceId != -1) {
            root.addChild(new XmlNode("deviceid", null, new Long(deviceId), null));
        }
        if (propertyId != -1) {
            root.addChild(new XmlNode("propertyid", null, new Long(propertyId), null));
        }
        if (reasonCode != -1) {
            root.addChild(new XmlNode("reason-code", null, new Long(reasonCode), null));
        }
        if (knownAppVerno != -1) {
            root.addChild(new XmlNode("known-app-verno", null, new Long(knownAppVerno), null));
        }
        if (body != null) {
            root.addChild(body);

            if (seqId != -1 && body.findChild("seqid") == null) {
                // Positions 0, 1 and 2 put seqid, classid and objectid first in the body. classid
                // still goes to index 1 when seqid is absent. A received body already holds them.
                body.insertChild(new XmlNode("seqid", null, new Long(seqId), null), 0);
            }

            if (classId != -1 && body.findChild("classid") == null) {
                body.insertChild(new XmlNode("classid", null, new Long(classId), null), 1);
            }

            if (objectId != -1 && body.findChild("objectid") == null) {
                body.insertChild(new XmlNode("objectid", null, new Long(objectId), null), 2);
            }
        } else {
            // Reached only when no body is set; children must then have been set, and its nodes go
            // to root in order.
            for (int i = 0; i < children.size(); i++) {
                root.addChild((XmlNode) children.elementAt(i));
            }
        }
        // The checksum covers the whole tree as written without the integrity element. That
        // element is then appended and the tree written a second time, so the returned text is the
        // checked text plus its integrity value.
        long crc = signer.getCipher().checksum(signer.write(root, true, true));
        root.addChild(new XmlNode("integrity", null, new Long(crc), null));
        return signer.write(root, true, true);
    }
}
