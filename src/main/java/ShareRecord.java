/**
 * Holds a share request in seven fields: a numeric target id (0), string lists for item ids (1),
 * recipients (2), extras (4) and tags (5), and texts for the message (3) and subject (6). The (id,
 * flags) constructor, also reached through the flags-only one with id -1, registers all seven
 * before load; the other two constructors register none.
 */
public class ShareRecord extends RecordStoreBase {

	public ShareRecord() {
	}

	public ShareRecord(RecordSet aRecord) {
		store = aRecord;
	}

	public ShareRecord(long aFlags) {
		this(-1, aFlags);
	}

	public ShareRecord(long aId, long aFlags) {
		setRecord(new LongValue(0, 0));
		setRecord(new VectorProperty(1, 2));
		setRecord(new VectorProperty(2, 2));
		setRecord(new TextProperty(3, ""));
		setRecord(new VectorProperty(4, 2));
		setRecord(new VectorProperty(5, 2));
		setRecord(new TextProperty(6, ""));
		load(aId, aFlags);
	}

	public long getClassId() {
		return 115L;
	}

	protected int getCount() {
		return 7;
	}

	protected long getState() {
		return RecordSet.MIN_SIZE;
	}

	protected long getVersion() {
		return 2L;
	}

	public long getTargetId() {
		return getLongValue(0);
	}

	public void setTargetId(long targetId) {
		setLong(0, targetId);
	}

	public void setMessage(String aMessage) {
		setString(3, aMessage);
	}

	public void setTags(String[] aTags) {
		setStrings(5, aTags);
	}

	public void setRecipients(String[] aRecipients) {
		setStrings(2, aRecipients);
	}

	public void setExtras(String[] aExtras) {
		setStrings(4, aExtras);
	}

	public void setItemIds(String[] aItemIds) {
		setStrings(1, aItemIds);
	}

	public void setSubject(String aSubject) {
		setString(6, aSubject);
	}

	public String[] getItemIds() {
		return getStrings(1);
	}

}
