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

	public long getModified() {
		return getLongValue(0);
	}

	public void setModified(long ts) {
		setLong(0, ts);
	}

	public void setName(String aName) {
		setString(3, aName);
	}

	public void setAuthors(String[] aAuthors) {
		setStrings(5, aAuthors);
	}

	public void setTags(String[] aTags) {
		setStrings(2, aTags);
	}

	public void setLinks(String[] aLinks) {
		setStrings(4, aLinks);
	}

	public void setPaths(String[] aPaths) {
		setStrings(1, aPaths);
	}

	public void setComment(String aComment) {
		setString(6, aComment);
	}

	public String[] getNames() {
		return getStrings(1);
	}

}
