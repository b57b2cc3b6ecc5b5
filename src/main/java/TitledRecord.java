/**
 * A record type with six properties at indexes 0 to 5: longs at 0, 1 and 3 and strings at 2, 4 and
 * 5, which are read back as the title, description and address. New records register these
 * defaults and then call create, while the CogObject constructor only wraps an existing object.
 */
public class TitledRecord extends RecordBase {

    protected long getState() {
        return 512L;
    }

    protected int getCount() {
        // Matches the six properties added in the constructor.
        return 6;
    }

    public long getId() {
        return 1536L;
    }

    public TitledRecord(long objectId, long context) {
        addProperty(new LongProperty(0L, 0L));
        addProperty(new LongProperty(1L, 0L));
        addProperty(new StringProperty(2L, ""));
        addProperty(new LongProperty(3L, 0L));
        addProperty(new StringProperty(4L, ""));
        addProperty(new StringProperty(5L, ""));

        create(objectId, context);
    }

    public TitledRecord(long context) {
        // The object id is always -1 through this constructor.
        this(-1, context);
    }

    public TitledRecord(CogObject obj) {
        this.record = obj;
    }

    public String getTitle() {
        return getString(2);
    }

    public String getDescription() {
        return getString(4);
    }

    public String getAddress() {
        return getString(5);
    }

    protected long getVersion() {
        return 1L;
    }


}
