import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Record with six properties whose ids 0–5 match the field constants; getCount returns 6.
 */
public class EntryRecord extends RecordBase {
    // Field indices
    public static final int NAME = 0;
    public static final int DATA = 1;
    public static final int MATCH = 2;
    public static final int TYPE_ID = 3;
    public static final int TITLE = 4;
    public static final int SERVICE_KEY = 5;

    public EntryRecord(long guid, long status) {
        addProperty(new StringProperty(NAME, ""));
        addProperty(new FileAttachment(DATA));
        addProperty(new IdProperty(MATCH, 1));
        addProperty(new StringProperty(TYPE_ID, ""));
        addProperty(new StringProperty(TITLE, ""));
        addProperty(new IdProperty(SERVICE_KEY, 0));

        create(guid, status);
    }

    public EntryRecord(long status) {
        this(-1, status);
    }

    public EntryRecord(CogObject o) {
        record = o;
    }
	
    public long getId(){
        return 0x552L;
    }

    protected long getVersion() {
        return 0x3L;
    }

    protected long getState() {
        return 0x0L;
    }

    protected int getCount() {
        return 6;
    }
	
    public boolean isEnabled(){
        return getFlag(MATCH);
    }
	
    public String getName(){
        return getString(TYPE_ID);
    }
	
    public long getServiceKey() {
        return getLong(SERVICE_KEY);
    }

    public void setEnabled(boolean disabled){
        setFlag(MATCH, disabled);
    }

    /** Checks whether any of the entries has the match field set. */
    public static boolean hasMatch(Vector entries) {
        // A null vector has no match.
        if (entries == null) return false;

        for (int i = 0; i < entries.size(); ++i)
            if (readLong(MATCH, (CogObject)entries.elementAt(i)) != 0)
                return true;

        return false;
    }

    /** Converts an array of entry records (some of which may not exist
     * since there is no link to the actual data) to a much easier
     * to manage array of displayable entries in a list screen.
     *
     * @param entries The entries as they were fetched from store.
     * @param contacts The actual contact entries.
     * @param names The names.
     * @param labels The labels.
     * @param image The enabled image.
     * @param typeText The default name (to show if title is empty).
     *
     * @return An array of items for the list. */
    public static ListItem[] buildEntries(Vector entries, Vector contacts,
                                          Vector names, Vector labels,
                                          Image image, String typeText) {
        // Sized for every entry; only entries with a contact are filled, and count tracks how
        // many.
        ListItem[] result = new ListItem[entries.size()];

        // Subtitle lookups, keyed by their long value.
        Hashtable nameCache = new Hashtable();
        // Lookups keyed by field 0 with field 1 as value; on duplicate keys the later object wins.
        for (int i = 0; i < names.size(); ++i) {
            CogObject name = (CogObject)names.elementAt(i);
            nameCache.put(new Long(readLong(0, name)),
                          readString(1, name));
        }
        Hashtable labelCache = new Hashtable();
        for (int i = 0; i < labels.size(); ++i) {
            CogObject label = (CogObject)labels.elementAt(i);
            labelCache.put(new Long(readLong(0, label)),
                           readString(1, label));
        }

        int count = 0;
        for (int i = 0; i < entries.size(); ++i) {
            CogObject entry = (CogObject)entries.elementAt(i);
            String title = readString(NAME, entry);
            String typeId = readString(TYPE_ID, entry);
            long serviceKey = readLong(SERVICE_KEY, entry);

            CogObject contact = Record.findLatest(contacts, typeId, serviceKey);

            // Entries with no contact found are skipped.
            if (contact != null) {
                FileAttachment file = readFile(DATA, entry);

                // An empty or missing title falls back to typeText.
                if (title == null || title.length() == 0)
                    title = typeText;

                ListItem item =
                    new ListItem(title,
                                 file.getPath() + file.getName(),
                                 readLong(3, contact));

                // The image is set when the entry's match field or the contact's field 4 is
                // non-zero.
                if (readLong(MATCH, entry) != 0 ||
                    readLong(4, contact) != 0) {
                    item.setFirstImage(image);
                }

                // An exact serviceKey match in the names comes first. Otherwise bits 16–31 are
                // looked up in the labels, e.g. 0x12345678 gives 0x1234.
                item.subtitle =
                    (String)nameCache.get(new Long(serviceKey));
                if (item.subtitle == null)
                    item.subtitle =
                        (String)labelCache.get
                        (new Long(serviceKey >> 16 & 0xFFFFL));

                item.tag = new Long(entry.getObjectId());

                result[count++] = item;
            }
        }

	// An empty entries vector gives null. Entries with no contacts give a zero-length array.
	if (result.length != 0) {
	    ListItem[] newResult = new ListItem[count];
	    System.arraycopy(result, 0, newResult, 0, count);

	    SortableVector.mergeSort(result, newResult, 0, newResult.length, 1);

	    result = newResult;
	} else {
	    result = null;
	}

        return result;
    }
}
