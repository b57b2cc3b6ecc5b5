/*
 * Typed view over a synced record of class 1538 with 14 properties indexed 0 to 13. The getters
 * read fixed property indexes through RecordBase's getLong and getString. The (objectId, context)
 * constructor builds a fresh record from default values and calls create. The CogObject
 * constructor wraps an existing record instead. findById and findByKey search a Vector of records
 * by service id, and equality also goes by service id.
 */
import java.util.Vector;

public class ServiceRecord extends RecordBase
{
    public long getServiceId()
    {
        return getLong(0);
    }

    public String getName()
    {
        return getString(1);
    }

    public boolean acceptsPhotos()
    {
        // Property 2 holds bit flags: bit 1 accepts photos and bit 2 accepts videos. setFlags
        // replaces both at once.
        return (getLong(2) & 1L) == 1L;
    }
    
    public boolean acceptsVideos()
    {
        return (getLong(2) & 2L) == 2L;
    }
    
    public void setFlags(long flags)
    {
        setLong(2, flags);
    }    

    public boolean isVerified()
    {
        return getLong(3) != 0L;
    }

    public boolean isLocked()
    {
        return getLong(4) != 0L;
    }
    
    public boolean hasLocation()
    {
        return getLong(7) != 0L;
    }
    
    public long getLocation()
    {
        return getLong(7);
    }

    public String getFieldList()
    {
        return getString(9);
    }

    /**
     * The text is cut at its last ';' and then split on ';'. For example, "a=1;b=2;" becomes
     * "a=1;b=2", which gives two settings. An empty field list gives one setting built from "".
     */
    public TaggedSetting[] getFields()
    {
        String text = getString(9);
        int idx = text.lastIndexOf((int)';');
        if (idx > 0)
        {
            text = text.substring(0, idx);
        }
        String[] items = StringUtil.split(text, ';');
        TaggedSetting[] result = new TaggedSetting[items.length];
        for (int i = 0 ; i < items.length; i++)
        {
            result[i] = new TaggedSetting(items[i]);
        }
        return result;
    }

    public boolean isPrivate()
    {
        return getLong(10) == 1L;
    }

    public String getDescription()
    {
        return getString(11);
    }

    public boolean isAdult()
    {
        return getLong(12) == 1L;
    }

    /**
     * A new record created this way gets object id -1.
     */
    public ServiceRecord(long context)
    {
        this(-1L, context);
    }

    public ServiceRecord(CogObject obj)
    {
        super();
        this.record = obj;
    }

    /**
     * Properties are added in index order 0 to 13; the getters rely on these positions, and the 14
     * added match getCount().
     */
    public ServiceRecord(long objectId, long context)
    {
        addProperty(new LongProperty(0, 0L));
        addProperty(new StringProperty(1, ""));
        addProperty(new LongProperty(2, 0L));
        addProperty(new LongProperty(3, 0L));
        addProperty(new LongProperty(4, 0L));
        addProperty(new LongProperty(5, 0L));
        addProperty(new LongProperty(6, 0L));
        addProperty(new LongProperty(7, 0L));
        addProperty(new StringProperty(8, ""));
        addProperty(new StringProperty(9, ""));

        addProperty(new LongProperty(10, 0L));
        addProperty(new StringProperty(11, ""));
        addProperty(new LongProperty(12, 0L));
        addProperty(new LongProperty(13, 0L));
        create(objectId, context);
    }

    /**
     * This is the class id that SignupForm counts in its type 6 events.
     */
    public long getId()
    {
        return 1538L;
    }

    protected int getCount()
    {
        return 14;
    }

    protected long getState()
    {
        return 0L;
    }

    protected long getVersion()
    {
        return 1L;
    }

    /**
     * hashCode and equals both depend only on getServiceId(), which keeps them consistent.
     */
    public int hashCode()
    {
        // The cast keeps only the low 32 bits of the service id.
        return (int) getServiceId();
    }

    public boolean equals(Object aacc)
    {
        return (aacc != null &&
                (aacc instanceof ServiceRecord) &&
                (getServiceId() == ((ServiceRecord) aacc).getServiceId()));
    }

    static public ServiceRecord findById(long id, Vector items)
    {
        // Only bits 16 to 31 of id are compared: 0x00050003 looks for service id 5. Returns the
        // first match or null, and every element must be a CogObject.
        id = (id >> 16) & 0xFFFF;
        CogObject c = null;
        for (int i = 0; i < items.size(); i++)
        {
            c = (CogObject)items.elementAt(i);
            // Each element is wrapped without changes, so a non-CogObject element throws
            // ClassCastException.
            ServiceRecord o = new ServiceRecord(c);
            if (o.getServiceId() == id)
            {
                return o;
            }
        }
        return null;
    }

    static public ServiceRecord findByKey(DestinationRecord entry, Vector items)
    {
        // The destination's service key is passed through, so its bits 16 to 31 must hold the
        // service id.
        return findById(entry.getServiceKey(), items);
    }
}
