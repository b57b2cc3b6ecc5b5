/**
 * Record with seven properties whose ids 0–6 match the field constants; getCount returns 7, one
 * per property added.
 */
public class PropertyRecord extends RecordBase {
    // Field indices
    public static final int ID = 0;
    public static final int NAMES = 1;
    public static final int CODES = 2;
    public static final int NAME = 3;
    public static final int TAGS = 4;
    public static final int LABELS = 5;
    public static final int URL = 6;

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
     * Properties are added in field-index order before create(guid, status).
     */
    public PropertyRecord(long guid, long status) {
        addProperty(new IdProperty(ID, 0x0L));
        addProperty(new StringArrayProperty(NAMES, 2));
        addProperty(new StringArrayProperty(CODES, 2));
        addProperty(new StringProperty(NAME, ""));
        addProperty(new StringArrayProperty(TAGS, 2));
        addProperty(new StringArrayProperty(LABELS, 2));
        addProperty(new StringProperty(URL, ""));

        create(guid, status);
    }

    public PropertyRecord(long status) {
        // A guid of -1 is passed when none is given.
        this(-1, status);
    }

    /**
     * Wraps an existing object without adding any properties.
     */
    public PropertyRecord(CogObject o) {
        record = o;
    }
	
	public PropertyRecord(){
	}

    public void setId(long value) {
        setLong(ID, value);
    }

    public String[] getNames() {
        return getStringArray(NAMES);
    }

    public void setNames(String[] names) {
        setStringArray(NAMES, names);
    }

    public void setTags(String[] tags) {
        setStringArray(TAGS, tags);
    }

    public void setLabels(String[] labels) {
        setStringArray(LABELS, labels);
    }

    public void setUrl(String url) {
        setString(URL, url);
    }

    public void setCodes(String[] codes) {
        setStringArray(CODES, codes);
    }

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        setString(NAME, name);
    }
}
