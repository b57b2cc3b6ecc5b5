import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serialized form: class id (long), version (long), entry count (int), then each Rect in order.
 * The stream constructor reads the same order.
 */
public class RecordIndex {
    Rect[] entries = null;
    private long classId;
    private long version;

    public RecordIndex(int size, long classId, long version) {
        this.entries = new Rect[size];
        this.classId = classId;
        this.version = version;
    }

    public RecordIndex(DataInputStream dis) throws Exception {
        this.classId = dis.readLong();
        this.version = dis.readLong();
        int n = dis.readInt();
        this.entries = new Rect[n];
        for (int i = 0; i < n; i++) {
            this.entries[i] = new Rect(dis);
        }
    }

    /**
     * The property id is used as the array index, so it must lie in 0..size-1
     */
    public void setEntry(Property property) {
        this.entries[(int) property.getId()] = property.getInfo();
    }

    public Rect[] getEntries() {
        return this.entries;
    }

    public long getClassId() {
        return this.classId;
    }

    public long getVersion() {
        return this.version;
    }

    /**
     * Every entry must be set before this call
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bais);
        byte[] bytes = null;
        try {
            dos.writeLong(getClassId());
            dos.writeLong(getVersion());
            dos.writeInt(this.entries.length);
            for (int i = 0; i < this.entries.length; i++) {
                this.entries[i].write(dos);
            }
            dos.flush();
            bytes = bais.toByteArray();
            return bytes;
        } catch (IOException e) {
            // On a write failure the result is null
            return bytes;
        } finally {
            bais = null;
            dos = null;
        }
    }
}
