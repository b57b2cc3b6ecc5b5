/**
 * Holds a long value. Both constructors call setTypeCode(2).
 */
public class LongProperty extends Property
{
    /**
     * Stored exactly as given; no range check is applied.
     */
    private long value;

    public LongProperty(long id, long value)
    {
        super(id);
        this.value = value;
        setTypeCode(2);
    }

    /**
     * Reads the "id" and "natural" children, the same names getRecord writes, so a record it
     * writes can be read back.
     */
    public LongProperty(XmlNode node)
    {
        super(node.findChild("id").getLongValue());
        setValue(node.findChild("natural").getLongValue());
        setTypeCode(2);
    }

    public long getValue()
    {
        return value;
    }

    public void setValue(long value)
    {
        this.value = value;
    }

    public String toString()
    {
        // This is the decimal form of the value.
        return value + "";
    }

    public boolean isUnset()
    {
        // Every long counts as set, including 0.
        return false;
    }

    public XmlNode getRecord()
    {
        XmlNode node = new XmlNode("property");
        node.addChild(new XmlNode("id", null, new Long(getId()), null));
        node.addChild(new XmlNode("natural", null, new Long(getValue()), null));
        return node;
    }
}
