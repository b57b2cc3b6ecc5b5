/**
 * Stores milliseconds offset by 631152000000 and exposes seconds. Value 631152001000 is 1 second,
 * and setTimestamp(1) stores 631152001000. Division truncates toward zero, so 631152000999 gives
 * 0.
 */
public class DateProperty extends LongProperty
{
    public long getTimestamp()
    {
        // result is in seconds, 'value' is in milliseconds
        return (getValue() - 631152000000L) / 1000L;
    }
    
    public void setTimestamp(long t)
    {
        // t is in seconds, value is in milliseconds
        setValue((1000L * t) + 631152000000L);
    }
    
    /**
     * Returns value of milliseconds back to the value of time in seconds
     */
    public static long toUnixTime(long t)
    {
        return (t - 631152000000L) / 1000L;
    }

    public static long fromUnixTime(long t)
    {
        // t is in seconds
        return (1000L * t) + 631152000000L;
    }
    
    public DateProperty(long id, long t)
    {
        // Here t is stored as the raw value, not passed through setTimestamp as in the XML
        // constructor.
        super(id, t);
        // setTypeCode(5) replaces the type code 2 set by LongProperty's constructor.
        setTypeCode(5);
    }
    
    public DateProperty(XmlNode node)
    {
        super(node.findChild("id").getLongValue(), 0L);
        setTimestamp(node.findChild("date").getLongValue()); // value in seconds, not milliseconds
        setTypeCode(5);
    }
    
    public XmlNode getRecord()
    {
        XmlNode node = new XmlNode("property");
        node.addChild(new XmlNode("id", null, new Long(getId()), null));
        node.addChild(new XmlNode("date", null, new Long(getTimestamp()), null));
        return node;
    }    
}
