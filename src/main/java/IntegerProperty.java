/**
 * An LongProperty whose size is always 1. Its XML form is a "property" node with "id" and "integer"
 * children, written by getRecord and read by the XmlNode constructor.
 */
public class IntegerProperty extends LongProperty
{
    public IntegerProperty(long id, long value)
    {
        super(id, value);

        setTypeCode(1);
    }

    public IntegerProperty(XmlNode data)
    {
        super(data.findChild("id").getLongValue(), 0);
        setValue(data.findChild("integer").getLongValue());
        setTypeCode(1);
    }

    public XmlNode getRecord()
    {
        XmlNode node = new XmlNode("property");
        node.addChild(new XmlNode("id", null, new Long(getId()), null));
        node.addChild(new XmlNode("integer", null, new Long(getValue()), null));
        return node;
    }
}
