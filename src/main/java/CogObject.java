/*
 * Holds one synchronised object: its context, class and object ids, version, state, active flag,
 * time, and an array of typed Property values indexed by property id. The array is either built
 * from a RecordIndex, whose entries give each slot's type code, or supplied whole. loadXml and
 * updateProperty then replace slots from XML, choosing the class from the type already in the
 * slot. toXml, toSaveState and toXmlClass turn the object back into an object record, a
 * RecordIndex and a class schema, and expandProperties grows the array to match another object
 * that has more properties.
 */
import java.util.Vector;

public class CogObject {

    private long objectId;
    private long classId;
    private long context;
    private long version;
    /**
     * Slot i holds the property whose id is i; setProperty and updateProperty both index by that
     * id.
     */
    private Property properties[];
    /**
     * encodedTime is in the units of DateProperty.toUnixTime; getTime and setTime convert to and
     * from milliseconds.
     */
    private long active, state, encodedTime;

    public CogObject(long context, long classId, long objectId) {
        this.context = context;
        this.classId = classId;
        this.objectId = objectId;
    }

    public CogObject(long context, long classId, long objectId, RecordIndex recordIndex) {
        this(context, classId, objectId);
        version = recordIndex.getVersion();
        // Each entry's getStartY() is read as the type code of slot i, so an entry of 4 gives
        // StringProperty(i, "") and one of 2 gives LongProperty(i, 0).
        Rect[] entries = recordIndex.getEntries();
        properties = new Property[entries.length];
        for (int i = 0; i < entries.length; i++) {
            properties[i] = createProperty((int) entries[i].getStartY(), i);
        }
    }

    public CogObject(long context, long classId, long objectId, Property[] properties) {
        // New objects start active (1) with state 0, version 1 and the current time.
        this(context, objectId, classId, 1, 0, properties,
                1, DateProperty.toUnixTime(System.currentTimeMillis()));
    }

    public CogObject(long context, long objectId, long classId, long active, long state, Property[] properties, long version,
            long encodedTime) {
        this.context = context;
        this.objectId = objectId;
        this.classId = classId;
        this.active = active;
        this.state = state;
        this.properties = properties;
        this.version = version;
        this.encodedTime = encodedTime;
    }

    private Property createProperty(int type, int id) {
        switch (type) {
            case 2:
                return new LongProperty(id, 0);
            case 1:
                return new IntegerProperty(id, 0);
            case 4:
                return new StringProperty(id, "");
            case 5:
                return new DateProperty(id, 0);
            case 6:
                return new TypedStringProperty(id, 0, "");
            case 8:
                return new StringArrayProperty(id, 0);
            case 9:
                return new FileAttachment(id);
        }
        // Type codes not listed, such as 3 or 7, leave a null slot; toString prints it as <null>,
        // while toXml, toSaveState and toXmlClass call methods on every slot.
        return null;
    }

    public void loadXml(XmlNode node) throws Exception {
        XmlNode child = null;

        // A missing state or time child keeps the current value; child names are matched ignoring
        // case.
        child = node.findChild("state");
        if (child != null) {
            state = child.getLongValue();
        }
        child = node.findChild("time");
        if (child != null) {
            encodedTime = child.getLongValue();
        }
        Vector records = node.findChildren("property");
        XmlNode temp = null;
        if (records != null) {
            for (int i = 0; i < records.size(); i++) {
                temp = (XmlNode) records.elementAt(i);
                updateProperty(temp);
            }
            records = null;
            temp = null;
        }
        child = null;
    }

    public void updateProperty(XmlNode node) throws Exception {
        // The id child must exist and must index an existing non-null slot, or the method throws;
        // the exception reaches loadXml's caller.
        int id = (int) node.findChild("id").getLongValue();
        // The new class is picked from the slot's current type code, not from the XML, so a slot
        // keeps its type; a code outside these cases leaves the slot unchanged.
        switch ((int) properties[id].getTypeCode()) {
            case 2:
                properties[id] = new LongProperty(node);
                break;
            case 1:
                properties[id] = new IntegerProperty(node);
                break;
            case 4:
                properties[id] = new StringProperty(node);
                break;
            case 5:
                properties[id] = new DateProperty(node);
                break;
            case 6:
                properties[id] = new TypedStringProperty(node);
                break;
            case 8:
                properties[id] = new StringArrayProperty(node);
                break;
            case 9:
                properties[id] = new FileAttachment(node);
                break;
        }


    }

    public void setState(long state) {
        this.state = state;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public long getActive() {
        return active;
    }

    public long getState() {
        return state;
    }

    public void setTime(long time) {
        this.encodedTime = DateProperty.toUnixTime(time);
    }

    public long getObjectId() {
        return objectId;
    }

    public Property getProperty(long id) {
        return properties[(int) id];
    }

    public long getClassId() {
        return classId;
    }

    public long getEncodedTime() {
        return encodedTime;
    }

    public long getTime() {
        return DateProperty.fromUnixTime(encodedTime);
    }

    public Property[] getProperties() {
        return properties;
    }

    public long getPropertyCount() {
        return properties.length;
    }

    public void refreshProperty(int id) {
        // Clears the dirty mark that setProperty sets.
        properties[id].clearDirty();
    }

    public void setProperty(Property property) {
        // Stores the property under its own id, replacing whatever was there, and marks it dirty.
        properties[(int) property.getId()] = property;
        property.markDirty();
    }

    public XmlNode toXml() {
        XmlNode node = new XmlNode("object");
        node.addChild(new XmlNode("state", null, new Long(getState()), null));
        node.addChild(new XmlNode("time", null, new Long(getEncodedTime()), null));
        for (int i = 0; i < properties.length; i++) {
            // Unset properties are left out of the record.
            if (!properties[i].isUnset()) {
                node.addChild(properties[i].getRecord());
            }
        }
        return node;
    }


    public void expandProperties(CogObject object) {
        // Grows only: with 3 slots here and 5 in object, slots 0-2 are kept and slots 3 and 4 are
        // created from object's entry types; if object has no more slots, nothing changes.
        if (object.getPropertyCount() > getPropertyCount()) {
            Property pt[] = new Property[(int) object.getPropertyCount()];
            System.arraycopy(properties, 0, pt, 0, properties.length);
            for (int i = (int)getPropertyCount(); i < object.getPropertyCount(); i++) {
                // object.toSaveState() builds a fresh RecordIndex on each pass, only to read entry
                // i's type code.
                pt[i] = createProperty((int) object.toSaveState().getEntries()[i].getStartY(), i);
            }
            properties = pt;
        } 
    }

    public RecordIndex toSaveState() {
        // One entry per slot, in slot order, with the class id and version.
        RecordIndex ri = new RecordIndex(properties.length, getClassId(), getVersion());
        for (int i = 0; i < properties.length; i++) {
            ri.setEntry(properties[i]);
        }
        return ri;
    }

    public XmlNode toXmlClass() {
        XmlNode classSchemaNode = new XmlNode("class");
        classSchemaNode.addChild(new XmlNode("classid", null, new Long(getClassId()), null));
        classSchemaNode.addChild(new XmlNode("version", null, new Long(getVersion()), null));
        XmlNode propertyNode = null;
        for (int i = 0; i < properties.length; i++) {
            // Only properties with a non-zero smart type are listed, each with its slot index, its
            // smart type and the getStartY() of its info as size.
            if (properties[i].getSmartType() != 0) {
                propertyNode = new XmlNode("smart-property");
                propertyNode.addChild(new XmlNode("id", null, new Long(i), null));
                propertyNode.addChild(new XmlNode("type", null, new Long(properties[i].getSmartType()), null));
                propertyNode.addChild(new XmlNode("size", null, new Long(properties[i].getInfo().getStartY()), null));
                classSchemaNode.addChild(propertyNode);
            }
        }
        return classSchemaNode;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CogObject classID:" + classId + " objectID:" + objectId + "\n");
        for (int i = 0; i < properties.length; i++) {
            buffer.append((properties[i] != null?properties[i].toString():"<null>") + "\n");
        }
        buffer.append("Fire and Forget: " + ((getState() == 128))+ "\n");
        buffer.append("Object active: " + (getActive() == 1) + "\n");
        return buffer.toString();
    }
}
