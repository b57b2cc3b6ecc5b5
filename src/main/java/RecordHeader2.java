import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RecordHeader2 {
    private int kind;
    private long start;
    private long end;
    
    public RecordHeader2(byte data[]) {
        int i = 0;
        int len = 4;

        byte arr[] = new byte[4];

        System.arraycopy(data, i, arr, 0, len);
        start = ByteCodec.fromLongBytes(arr);
        i+=len;
        
        System.arraycopy(data, i, arr, 0, len);
        kind = (int) ByteCodec.fromLongBytes(arr);
        i+=len;
        
        System.arraycopy(data, i, arr, 0, len);
        end = ByteCodec.fromLongBytes(arr);
    }

    public RecordHeader2(long start, long end) {
        this.end = end;
        this.start = start;
    }

    public long getStart() {
        return start;
    }
    
    public long getEnd() {
        return end;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
    
    public byte [] toBytes() {
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try {
            bas.write(ByteCodec.toBytes(start));
            bas.write(ByteCodec.toBytes(kind));
            bas.write(ByteCodec.toBytes(end));
        } catch (IOException error) {
        }
        return bas.toByteArray();
    }
    
}
