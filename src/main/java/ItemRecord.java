/**
 * Wraps a record of type id 113 with 19 properties, indexed 0 to 18, which the main constructor
 * adds with defaults before calling create. The other constructors either default the object id or
 * wrap an existing CogObject. Accessors map fixed indices: title 0, date 3, description 7,
 * rotation 10, tags 16 and uploads 18, with file attachments at 1 and 14.
 */
public class ItemRecord extends RecordBase
{
    private boolean modified = false;

    protected long getState()
    {
        return 0x200;
    }

    protected int getCount()
    {
        // Matches the 19 properties added in the main constructor.
        return 19;
    }

    protected long getVersion()
    {
        return 5;
    }

    public long getId()
    {
        return 113;
    }
    
    public ItemRecord(long objectId, long context)
    {
        addProperty(new StringProperty(0, ""));
        addProperty(new FileAttachment(1));
        addProperty(new LongProperty(2, 0));
        addProperty(new DateProperty(3, 0));
        addProperty(new LongProperty(4, 0));
        addProperty(new LongProperty(5, 0));
        // Indices 6 and 17 start at 1; every other long starts at 0 and every string starts empty.
        addProperty(new LongProperty(6, 1));
        addProperty(new StringProperty(7, ""));
        addProperty(new StringProperty(8, ""));
        addProperty(new StringProperty(9, ""));
        addProperty(new LongProperty(10, 0));
        addProperty(new LongProperty(11, 0));
        addProperty(new StringProperty(12, ""));
        addProperty(new StringProperty(13, ""));
        addProperty(new FileAttachment(14));
        addProperty(new StringProperty(15, ""));
        addProperty(new StringProperty(16, ""));
        addProperty(new LongProperty(17, 1));
        addProperty(new StringProperty(18, ""));

        // create runs only after every property has been added.
        create(objectId, context);
    }
    
    public ItemRecord(long context)
    {
        // Passes -1 as the object id to create().
        this(-1, context);
    }
    
    /**
     * Adds no properties; every accessor then reads and writes the wrapped object.
     */
    public ItemRecord(CogObject object)
    {
        this.record = object;
    }

    public void setTitle(String title)
    {
        setString(0, title);
    }
    
    public void setDate(long date)
    {
        setDate(3, date);
    }

    public void setDescription(String text)
    {
        setString(7, text);
    }

    public void setTags(String text)
    {
        setString(16, text);
    }

    public void setRotation(long rotation)
    {
        setLong(10, rotation);    
    }

    public void setUploads(String text)
    {
        setString(18, text);
    }

    public String getTitle()
    {
        return getString(0);
    }

    public String getDescription()
    {
        return getString(7);
    }

    public String getTags()
    {
        return getString(16);
    }

    public String getUploads()
    {
        return getString(18);
    }

    /**
     * Builds an attachment with id 1 and passes it straight to the wrapped record, not through the
     * index-based setters.
     */
    public void setFile(String name, long size, long fileId, String path)
    {
        FileAttachment attachment = new FileAttachment(1, 1, path, name, size, fileId);
        record.setProperty(attachment);
    }
}
