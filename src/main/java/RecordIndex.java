import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serialized form: timestamp (long), checksum (long), entry count (int), then each Rect in order.
 * The stream constructor reads the same order.
 */
public class RecordIndex {
    Rect[] entries = null;
    private long timestamp;
    private long checksum;

    public RecordIndex(int size, long timestamp, long checksum) {
        this.entries = new Rect[size];
        this.timestamp = timestamp;
        this.checksum = checksum;
    }

    public RecordIndex(DataInputStream dis) throws Exception {
        this.timestamp = dis.readLong();
        this.checksum = dis.readLong();
        int n = dis.readInt();
        this.entries = new Rect[n];
        for (int i = 0; i < n; i++) {
            this.entries[i] = new Rect(dis);
        }
    }

    /**
     * The task id is used as the array index, so it must lie in 0..size-1
     */
    public void setEntry(AbstractProgressTask task) {
        this.entries[(int) task.getId()] = task.getInfo();
    }

    public Rect[] getEntries() {
        return this.entries;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public long getChecksum() {
        return this.checksum;
    }

    /**
     * Every entry must be set before this call
     */
    public byte[] toBytes() {
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bais);
        byte[] bytes = null;
        try {
            dos.writeLong(getTimestamp());
            dos.writeLong(getChecksum());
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
