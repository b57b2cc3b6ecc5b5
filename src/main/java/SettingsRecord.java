/**
 * Record with class id 114, 10 properties, version 2 and state 512.
 */
public class SettingsRecord extends RecordBase
{
    public boolean isVisible()
    {
        // The cast keeps only the low 32 bits before comparing with 1. Property 8 counts as
        // visible only when those bits equal 1.
        return (int)getLong(8) == 1L;
    }

    /**
     * New record with default values and object id -1; the ten properties added match getCount().
     */
    public SettingsRecord(long context)
    {
        addProperty(new LongProperty(0, 0L));
        addProperty(new LongProperty(1, 0L));

        addProperty(new StringProperty(2, ""));
        // Property 3 uses IntegerProperty, unlike its neighbours.
        addProperty(new IntegerProperty(3, 0L));
        addProperty(new LongProperty(4, 0));
        addProperty(new LongProperty(5, 0));
        addProperty(new LongProperty(6, 0));
        addProperty(new LongProperty(7, 0));
        addProperty(new LongProperty(8, 0));
        addProperty(new LongProperty(9, 0));
        create(-1L, context);
    }

    /**
     * Wraps an existing record, so its values come from obj rather than from the defaults above.
     */
    public SettingsRecord(CogObject obj)
    {
        super();
        this.record = obj;
    }

    public long getId()
    {
        return 114L;
    }

    protected int getCount()
    {
        return 10;
    }

    protected long getVersion()
    {
        return 2L;
    }

    protected long getState()
    {
        return 512L;
    }
}
