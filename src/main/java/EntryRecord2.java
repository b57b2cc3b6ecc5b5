import java.util.Vector;

/**
 * Wraps a record of 14 properties, indices 0 to 13, which getCount must match.
 */
public class EntryRecord2 extends RecordBase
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
    public EntryRecord2(long uid, long accountId)
    {
        addProperty(new IdProperty(0, 0));
        addProperty(new StringProperty(1, ""));
        addProperty(new IdProperty(2, 0));
        addProperty(new IdProperty(3, 0));
        addProperty(new IdProperty(4, 0));
        addProperty(new IdProperty(5, 0));
        addProperty(new IdProperty(6, 0));
        addProperty(new StringProperty(7, ""));
        addProperty(new IdProperty(8, 0));
        addProperty(new IdProperty(9, 0));
        addProperty(new StringArrayProperty(10, 0x02, new Vector()));
        addProperty(new IdProperty(11, 0));
        addProperty(new IdProperty(12, 0));
        addProperty(new IdProperty(13, 0));
        create(uid, accountId);
    }

    public EntryRecord2(CogObject obj)
    {
        record = obj;
    }

    public EntryRecord2(long accountId)
    {
        this(-1, accountId);
    }

    public long getStart()
    {
        return getLong(0);
    }

    public void setStart(long id)
    {
        setLong(0, id);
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
     * Index 8 holds bit flags. Bit 0 marks active and bit 1 read-only. This is true for any
     * positive value, including bits other than those two.
     */
    public boolean hasFlags()
    {
        return getLong(8) > 0;
    }

    public long getFlags2()
    {
        return getLong(8);
    }

    public void setFlags(long flags)
    {
        setLong(8, flags);
    }

    public boolean isReadOnly()
    {
        return (getLong(8) & 2) == 2;
    }

    public boolean isActive()
    {
        return (getLong(8) & 1) == 1;
    }

    public boolean isPrimary()
    {
        return getLong(3) == 1;
    }

    public boolean isArchived()
    {
        return getLong(6) == 1;
    }

    public void setPrimary(boolean aIsPrimary)
    {
        setLong(3, aIsPrimary ? 1 : 0);
    }

    public void setArchived(boolean aIsArchived)
    {
        setLong(6, aIsArchived ? 1 : 0);
    }

    public void setHidden(boolean aIsHidden)
    {
        setLong(4, aIsHidden ? 1 : 0);
    }

    public void setLocked(boolean aIsLocked)
    {
        setLong(5, aIsLocked ? 1 : 0);
    }

    public long getSize()
    {
        return getLong(11);
    }

    public void setSize(long value)
    {
        setLong(11, value);
    }

    public String[] getTags()
    {
        return getStringArray(10);
    }

    public void setTags(String[] tags)
    {
        setStringArray(10, tags);
    }

    public void setSynced(boolean flag)
    {
        setLong(13, flag ? 1L : 0L);
    }

    /**
     * Uses the low 32 bits of the start id.
     */
    public int hashCode()
    {
        return (int)getStart();
    }

    public static EntryRecord2 findActive(Vector entries)
    {
        return findActive(entries, true);
    }

    /**
     * Returns the first active entry, or null when none is active or the vector is empty. With
     * checkSize, a nonzero size on that first match yields null without searching further. Every
     * element must be a CogObject.
     */
    public static EntryRecord2 findActive(Vector entries, boolean checkSize)
    {
        EntryRecord2 result = null;
        if (entries.size() != 0)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                EntryRecord2 op = new EntryRecord2((CogObject)entries.elementAt(i));
                if (op.isActive())
                {
                    if (op.getSize()!=0 && checkSize)
                    {
                        return null;
                    }
                    return op;
                }
            }
        }
        return result;
    }

    public static EntryRecord2 findReadOnly(Vector entries)
    {
        return findReadOnly(entries, true);
    }

    /**
     * Same rules as findActive, matching on the read-only bit instead.
     */
    public static EntryRecord2 findReadOnly(Vector entries, boolean checkSize)
    {
        EntryRecord2 result = null;
        if (entries.size() != 0)
        {
            for (int i = 0; i < entries.size(); i++)
            {
                EntryRecord2 op = new EntryRecord2((CogObject)entries.elementAt(i));
                if (op.isReadOnly())
                {
                    if (op.getSize()!=0 && checkSize)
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
     * Keeps entries whose start id bits 16 to 31 equal the account's getId2(). For example, a
     * start of 0x00030005 belongs to group 3. The result is a new Vector of fresh wrappers and is
     * empty when nothing matches.
     */
    public static Vector filterByGroup(AccountRecord2 accountRecord, Vector entries)
    {
        Vector result = null;
        result = new Vector();
        for (int i = 0; i < entries.size(); i++)
        {
            EntryRecord2 op = new EntryRecord2((CogObject)entries.elementAt(i));
            if (accountRecord.getId2()==((op.getStart() >> 16) & 0xffff))
            {
                result.addElement(op);
            }
        }
        return result;
    }
}
