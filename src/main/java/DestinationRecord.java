import java.util.Vector;

/**
 * Wraps a record of 14 properties, indices 0 to 13, which getCount must match.
 */
public class DestinationRecord extends RecordBase
{
    protected long getState()
    {
        return 0;
    }

    protected int getCount()
    {
        return 14;
    }

    protected long getVersion()
    {
        return 4;
    }

    public long getId()
    {
        return 0x601;
    }

    /**
     * Properties must be added in index order 0 to 13 before create() runs.
     */
    public DestinationRecord(long objectId, long context)
    {
        addProperty(new LongProperty(0, 0));
        addProperty(new StringProperty(1, ""));
        addProperty(new LongProperty(2, 0));
        addProperty(new LongProperty(3, 0));
        addProperty(new LongProperty(4, 0));
        addProperty(new LongProperty(5, 0));
        addProperty(new LongProperty(6, 0));
        addProperty(new StringProperty(7, ""));
        addProperty(new LongProperty(8, 0));
        addProperty(new LongProperty(9, 0));
        addProperty(new StringArrayProperty(10, 0x02, new Vector()));
        addProperty(new LongProperty(11, 0));
        addProperty(new LongProperty(12, 0));
        addProperty(new LongProperty(13, 0));
        create(objectId, context);
    }

    public DestinationRecord(CogObject obj)
    {
        record = obj;
    }

    public DestinationRecord(long context)
    {
        this(-1, context);
    }

    public long getServiceKey()
    {
        return getLong(0);
    }

    public void setServiceKey(long key)
    {
        setLong(0, key);
    }

    public String getName()
    {
        return getString(1);
    }

    public void setName(String name)
    {
        setString(1, name);
    }

    /**
     * Index 8 holds bit flags: bit 0 one-click photos, bit 1 one-click videos. This is true for any
     * positive value, including bits other than those two.
     */
    public boolean hasFlags()
    {
        return getLong(8) > 0;
    }

    public long getFlags()
    {
        return getLong(8);
    }

    public void setFlags(long flags)
    {
        setLong(8, flags);
    }

    public boolean isOneClickVideos()
    {
        return (getLong(8) & 2) == 2;
    }

    public boolean isOneClickPhotos()
    {
        return (getLong(8) & 1) == 1;
    }

    public boolean acceptsVideos()
    {
        return getLong(3) == 1;
    }

    public boolean acceptsPhotos()
    {
        return getLong(6) == 1;
    }

    public void setAcceptsVideos(boolean accepts)
    {
        setLong(3, accepts ? 1 : 0);
    }

    public void setAcceptsPhotos(boolean accepts)
    {
        setLong(6, accepts ? 1 : 0);
    }

    public void setVerified(boolean verified)
    {
        setLong(4, verified ? 1 : 0);
    }

    public void setLocked(boolean aIsLocked)
    {
        setLong(5, aIsLocked ? 1 : 0);
    }

    public long getStatus()
    {
        return getLong(11);
    }

    public void setStatus(long value)
    {
        setLong(11, value);
    }

    public String[] getFieldValues()
    {
        return getStringArray(10);
    }

    public void setFieldValues(String[] values)
    {
        setStringArray(10, values);
    }

    public void setHasLocation(boolean flag)
    {
        setLong(13, flag ? 1L : 0L);
    }

    /**
     * Uses the low 32 bits of the service key.
     */
    public int hashCode()
    {
        return (int)getServiceKey();
    }

    public static DestinationRecord findOneClickPhotos(Vector entries)
    {
        return findOneClickPhotos(entries, true);
    }

    /**
     * Returns the first one-click photo entry, or null when there is none or the vector is empty.
     * With checkStatus, a nonzero status on that first match yields null without searching
     * further. Every element must be a CogObject.
     */
    public static DestinationRecord findOneClickPhotos(Vector entries, boolean checkStatus)
    {
        DestinationRecord result = null;
        if (entries.size() != 0)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                DestinationRecord op = new DestinationRecord((CogObject)entries.elementAt(i));
                if (op.isOneClickPhotos())
                {
                    if (op.getStatus()!=0 && checkStatus)
                    {
                        return null;
                    }
                    return op;
                }
            }
        }
        return result;
    }

    public static DestinationRecord findOneClickVideos(Vector entries)
    {
        return findOneClickVideos(entries, true);
    }

    /**
     * Same rules as findOneClickPhotos, matching on the one-click video bit instead.
     */
    public static DestinationRecord findOneClickVideos(Vector entries, boolean checkStatus)
    {
        DestinationRecord result = null;
        if (entries.size() != 0)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                DestinationRecord op = new DestinationRecord((CogObject)entries.elementAt(i));
                if (op.isOneClickVideos())
                {
                    if (op.getStatus()!=0 && checkStatus)
                    {
                        return null;
                    }
                    return op;
                }
            }
        }
        return result;
    }

    /**
     * Keeps entries whose service key bits 16 to 31 equal the service's getServiceId(); a key of
     * 0x00030005 belongs to service 3. The result is a new Vector of fresh wrappers and is
     * empty when nothing matches.
     */
    public static Vector filterByService(ServiceRecord service, Vector entries)
    {
        Vector result = null;
        result = new Vector();
        for (int i = 0; i < entries.size(); i++)
        {
            DestinationRecord op = new DestinationRecord((CogObject)entries.elementAt(i));
            if (service.getServiceId()==((op.getServiceKey() >> 16) & 0xffff))
            {
                result.addElement(op);
            }
        }
        return result;
    }
}
