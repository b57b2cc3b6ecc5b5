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
    public static final int UNREAD = 2;
    public static final int THREAD_KEY = 3;
    public static final int TITLE = 4;
    public static final int SERVICE_KEY = 5;

    public EntryRecord(long objectId, long context) {
        addProperty(new StringProperty(NAME, ""));
        addProperty(new FileAttachment(DATA));
        addProperty(new LongProperty(UNREAD, 1));
        addProperty(new StringProperty(THREAD_KEY, ""));
        addProperty(new StringProperty(TITLE, ""));
        addProperty(new LongProperty(SERVICE_KEY, 0));

        create(objectId, context);
    }

    public EntryRecord(long context) {
        this(-1, context);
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
	
    public boolean isUnread(){
        return getFlag(UNREAD);
    }
	
    public String getThreadKey(){
        return getString(THREAD_KEY);
    }
	
    public long getServiceKey() {
        return getLong(SERVICE_KEY);
    }

    public void setUnread(boolean unread){
        setFlag(UNREAD, unread);
    }

    /** Checks whether any of the entries has the unread field set. */
    public static boolean hasUnread(Vector entries) {
        // A null vector has no unread entry.
        if (entries == null) return false;

        for (int i = 0; i < entries.size(); ++i)
            if (readLong(UNREAD, (CogObject)entries.elementAt(i)) != 0)
                return true;

        return false;
    }

    /** Converts an array of entry records (some of which may not exist
     * since there is no link to the actual data) to a much easier
     * to manage array of displayable entries in a list screen.
     *
     * @param entries The entries as they were fetched from store.
     * @param messages The messages of the threads.
     * @param destinations The destinations, named by their service key.
     * @param services The services, named by their service id.
     * @param image The unread image.
     * @param typeText The default name (to show if title is empty).
     *
     * @return An array of items for the list. */
    public static ListItem[] buildEntries(Vector entries, Vector messages,
                                          Vector destinations, Vector services,
                                          Image image, String typeText) {
        // Sized for every entry; only entries with a message are filled, and count tracks how
        // many.
        ListItem[] result = new ListItem[entries.size()];

        // Subtitle lookups, keyed by their long value.
        Hashtable destinationNames = new Hashtable();
        // Lookups keyed by field 0 with field 1 as value; on duplicate keys the later object wins.
        for (int i = 0; i < destinations.size(); ++i) {
            CogObject destination = (CogObject)destinations.elementAt(i);
            destinationNames.put(new Long(readLong(0, destination)),
                          readString(1, destination));
        }
        Hashtable serviceNames = new Hashtable();
        for (int i = 0; i < services.size(); ++i) {
            CogObject service = (CogObject)services.elementAt(i);
            serviceNames.put(new Long(readLong(0, service)),
                           readString(1, service));
        }

        int count = 0;
        for (int i = 0; i < entries.size(); ++i) {
            CogObject entry = (CogObject)entries.elementAt(i);
            String title = readString(NAME, entry);
            String threadKey = readString(THREAD_KEY, entry);
            long serviceKey = readLong(SERVICE_KEY, entry);

            CogObject message = Record.findLatest(messages, threadKey, serviceKey);

            // Entries with no message found are skipped.
            if (message != null) {
                FileAttachment file = readFile(DATA, entry);

                // An empty or missing title falls back to typeText.
                if (title == null || title.length() == 0)
                    title = typeText;

                ListItem item =
                    new ListItem(title,
                                 file.getPath() + file.getName(),
                                 readLong(3, message));

                // The image is set when the entry's unread field or the latest message's unread
                // flag is non-zero.
                if (readLong(UNREAD, entry) != 0 ||
                    readLong(4, message) != 0) {
                    item.setFirstImage(image);
                }

                // An exact serviceKey match in the destinations comes first. Otherwise bits 16–31
                // are looked up in the services, e.g. 0x12345678 gives 0x1234.
                item.subtitle =
                    (String)destinationNames.get(new Long(serviceKey));
                if (item.subtitle == null)
                    item.subtitle =
                        (String)serviceNames.get
                        (new Long(serviceKey >> 16 & 0xFFFFL));

                item.tag = new Long(entry.getObjectId());

                result[count++] = item;
            }
        }

	// An empty entries vector gives null. Entries with no messages give a zero-length array.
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
