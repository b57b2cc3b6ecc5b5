/*
 * Keeps a photo's properties as 19 numbered record slots (0 to 18) in the RecordStoreBase record
 * set, with each named accessor mapped to a fixed slot: title 0, date 3, caption 7, rotation 10,
 * tags 16 and uploads 18. The full constructor fills every slot with a default value before
 * calling load, so each slot exists whatever load supplies. getCount, getVersion and getClassId
 * report fixed values describing this layout.
 */
import java.util.Vector;

public class PhotoMetadata extends RecordStoreBase {
	private boolean ready;

	public PhotoMetadata(RecordSet recordSet) {
		ready = false;
		store = recordSet;
	}

	/**
	 * Uses -1 as the cache key when only a record key is given.
	 */
	public PhotoMetadata(long key) {
		this(-1L, key);
	}

	/**
	 * Slot order matches the indexes used by the getters and setters below; the 19 calls agree
	 * with getCount.
	 */
	public PhotoMetadata(long cacheKey, long recordId) {
		ready = false;
		setRecord(new TextProperty(0L, ""));
		setRecord(new ThumbnailItem(1L));
		setRecord(new LongValue(2L, 0L));
		setRecord(new TimestampValue(3L, 0L));
		setRecord(new LongValue(4L, 0L));
		setRecord(new LongValue(5L, 0L));
		setRecord(new LongValue(6L, 1L));
		setRecord(new TextProperty(7L, ""));
		setRecord(new TextProperty(8L, ""));
		setRecord(new TextProperty(9L, ""));
		setRecord(new LongValue(10L, 0L));
		setRecord(new LongValue(11L, 0L));
		setRecord(new TextProperty(12L, ""));
		setRecord(new TextProperty(13L, ""));
		setRecord(new ThumbnailItem(14L));
		setRecord(new TextProperty(15L, ""));
		setRecord(new TextProperty(16L, ""));
		setRecord(new LongValue(17L, 1L));
		setRecord(new TextProperty(18L, ""));
		load(cacheKey, recordId);
	}

	public String getTitle() {
		return getString(0);
	}

	public long getClassId() {
		return 113L;
	}

	public String getCaption() {
		return getString(7);
	}

	public String getUploads() {
		return getString(18);
	}

	protected int getCount() {
		return 19;
	}

	protected long getState() {
		return RecordSet.MAX_SIZE;
	}

	public String getTags() {
		return getString(16);
	}

	protected long getVersion() {
		return 5L;
	}

	public void setTitle(String value) {
		setString(0, value);
	}

	public void setCaption(String value) {
		setString(7, value);
	}

	public void setUploads(String value) {
		setString(18, value);
	}

	/**
	 * Wraps one EncodedRecord in a single-element Vector and puts it into the record set as slot
	 * 1, the same slot the constructor fills with an empty ThumbnailItem.
	 */
	public void addEntry(String caption, long fromChannel, long fromId,
			String comment) {
		EncodedRecord entry = new EncodedRecord(1L, comment, caption,
				fromChannel, fromId);
		Vector records = new Vector(1);
		records.addElement(entry);
		store.putRecord(new ThumbnailItem(1L, records));
	}

	public void setRotation(long value) {
		setLong(10, value);
	}

	public void setTags(String value) {
		setString(16, value);
	}

	public void setDate(long value) {
		setDate(3, value);
	}
}
