/**
 * Holds a lookup key made of an int type, a path and a name, plus an optional timestamp whose
 * presence is recorded in a separate flag. equals matches path and name ignoring case (two nulls
 * count as equal) and type exactly; the timestamp and its flag play no part in equality.
 */
public class ItemKey
{

    private long timeStamp;
    private String name;
    private int type;
    private boolean hasTimeStamp;
    private String path;

    public ItemKey(int type, String path, String name)
    {
        this.type = type;
        this.path = path;
        this.name = name;
        // Without a timestamp, getTimeStamp returns the field's default 0, so callers check
        // hasStamp to tell "no stamp" from a stamp of 0.
        hasTimeStamp = false;
    }

    public ItemKey(int type, String path, String name, long timeStamp)
    {
        this.type = type;
        this.path = path;
        this.name = name;
        this.timeStamp = timeStamp;
        hasTimeStamp = true;
    }

    public ItemKey()
    {
        // The default key uses type -9 with null path and name and no timestamp.
        this(-9, null, null);
    }

    public boolean equals(Object obj)
    {
        if(obj == null)
            return false;
        ItemKey other = (ItemKey)obj;
        if(path == null ? other.getPath() != null : !path.equalsIgnoreCase(other.getPath()))
            return false;
        if(name == null ? other.getName() != null : !name.equalsIgnoreCase(other.getName()))
            return false;
        return type == other.getType();
    }

    public long getTimeStamp()
    {
        return timeStamp;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public String getPath()
    {
        return path;
    }

    public boolean hasStamp()
    {
        return hasTimeStamp;
    }
}
