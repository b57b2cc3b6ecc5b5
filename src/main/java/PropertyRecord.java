/**
 * Record with seven indexed fields: a long target id, message and subject strings, and string
 * arrays for item ids, recipients, extras and tags. It reports class id 0x73 and version 2. The
 * field constructor adds one property per index in order and then calls create; other constructors
 * wrap an existing CogObject or do nothing. Setters and getters reach the fields by index through
 * RecordBase's typed accessors.
 */
public class PropertyRecord extends RecordBase {
    // Field indices
    public static final int TARGET_ID = 0;
    public static final int ITEM_IDS = 1;
    public static final int RECIPIENTS = 2;
    public static final int MESSAGE = 3;
    public static final int EXTRAS = 4;
    public static final int TAGS = 5;
    public static final int SUBJECT = 6;

    /**
     * Must match the seven properties the field constructor adds, at indices 0 to 6.
     */
    protected int getCount() {
        return 7;
    }

    public long getId() {
        return 0x73L;
    }

    protected long getVersion() {
        return 0x2L;
    }

    protected long getState() {
        return 0x0L;
    }

    /**
     * Properties are added in field-index order before create(objectId, context).
     */
    public PropertyRecord(long objectId, long context) {
        // Each property's id is the same constant the accessors use, so getter and setter indices
        // stay aligned with this list.
        addProperty(new LongProperty(TARGET_ID, 0x0L));
        addProperty(new StringArrayProperty(ITEM_IDS, 2));
        addProperty(new StringArrayProperty(RECIPIENTS, 2));
        addProperty(new StringProperty(MESSAGE, ""));
        addProperty(new StringArrayProperty(EXTRAS, 2));
        addProperty(new StringArrayProperty(TAGS, 2));
        addProperty(new StringProperty(SUBJECT, ""));

        create(objectId, context);
    }

    public PropertyRecord(long context) {
        // An object id of -1 is passed when none is given.
        this(-1, context);
    }

    /**
     * Wraps an existing object without adding properties, so its fields come entirely from o.
     */
    public PropertyRecord(CogObject o) {
        record = o;
    }
	
	/**
	 * Adds no properties and sets no record.
	 */
	public PropertyRecord(){
	}

    public void setTargetId(long value) {
        setLong(TARGET_ID, value);
    }

    public String[] getItemIds() {
        return getStringArray(ITEM_IDS);
    }

    public void setItemIds(String[] itemIds) {
        setStringArray(ITEM_IDS, itemIds);
    }

    public void setExtras(String[] extras) {
        setStringArray(EXTRAS, extras);
    }

    public void setTags(String[] tags) {
        setStringArray(TAGS, tags);
    }

    public void setSubject(String subject) {
        setString(SUBJECT, subject);
    }

    public void setRecipients(String[] recipients) {
        setStringArray(RECIPIENTS, recipients);
    }

    public String getMessage() {
        return getString(MESSAGE);
    }

    public void setMessage(String message) {
        setString(MESSAGE, message);
    }
}
