/*
 * Encodes and decodes a header with three fields in the order start, checksum, end. The byte-array
 * constructor reads three 4-byte fields. toBytes writes the fields in the same order through
 * ByteCodec.toBytes. A header built from start and end keeps checksum 0 until setChecksum is
 * called.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PacketHeader {
    private int checksum;
    private long start;
    private long end;
    
    public PacketHeader(byte data[]) {
        int i = 0;
        int len = 4;

        // One scratch buffer is reused for each field, so data must hold at least 12 bytes or
        // arraycopy throws.
        byte arr[] = new byte[4];

        System.arraycopy(data, i, arr, 0, len);
        start = ByteCodec.fromLongBytes(arr);
        i+=len;
        
        System.arraycopy(data, i, arr, 0, len);
        checksum = (int) ByteCodec.fromLongBytes(arr);
        i+=len;
        
        System.arraycopy(data, i, arr, 0, len);
        end = ByteCodec.fromLongBytes(arr);
    }

    public PacketHeader(long start, long end) {
        this.end = end;
        this.start = start;
    }

    public long getStart() {
        return start;
    }
    
    public long getEnd() {
        return end;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }
    
    public byte [] toBytes() {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try {
            bas.write(ByteCodec.toBytes(start));
            bas.write(ByteCodec.toBytes(checksum));
            bas.write(ByteCodec.toBytes(end));
        } catch (IOException error) {
        }
        return bas.toByteArray();
    }
    
}
