/**
 * Base for a stored record entry: holds a key, an id, a size and a dirty flag, and leaves
 * checksum, byte size, writing and serialisation to subclasses. The constructor stores its
 * argument as the key, so id stays 0 until setId is called.
 */
public abstract class AbstractEntry extends Marker {
	private long id;
	private long key;
	private long size;
	private boolean dirty = false;

	public AbstractEntry(long id) {
		size = 0L;
		key = id;
	}

	public long getId() {
		return this.id;
	}

	/**
	 * Packs key, id and size with a fixed trailing constant into a header; dirty state is not
	 * included.
	 */
	public RecordHeader toDescriptor() {
		return new RecordHeader(getKey(), getId(), getSize(), 0xFFFFFFL);
	}

	public long getKey() {
		return this.key;
	}

	public long getSize() {
		return this.size;
	}

	public boolean isDirty() {
		return dirty;
	}

	public abstract int checksum(int seed);

	public abstract long getByteSize();

	public void markClean() {
		dirty = false;
	}

	protected void setId(long value) {
		id = value;
	}

	public void setKey(long value) {
		key = value;
	}

	public void setSize(long value) {
		size = value;
	}

	public void markDirty() {
		dirty = true;
	}

	public abstract void write(PacketWriter pw) throws Exception;

	public abstract byte[] serialize();
}
