/*
 * NumberedTextProperty whose bytes are prefixed by a 4-byte little-endian header value. write and
 * serialize produce the same layout.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SizedBytesItem extends NumberedTextProperty {
    private long header;
    
    private ByteArrayOutputStream buffer3;


    public SizedBytesItem(long id, long header, long code, String value) {
        super(id, code, value);
        // The id given to super is replaced by -1.
        this.setId(-1L);
        this.header = header;
    }

    public int checksum(int seed) {
        return DataPart.checksum(seed, this.serialize());
    }


    public long getByteSize() {
        // Builds the full serialization just to measure it, so the size is 4 plus the parent's
        // serialized length.
        return serialize().length;
    }

    public void write(PacketWriter packetWriter) throws Exception {
        packetWriter.writeChunk(ByteCodec.toBytes(this.header));
        super.write(packetWriter);
    }

    public byte[] serialize() {
        buffer3 = new ByteArrayOutputStream();
        try {
            buffer3.write(ByteCodec.toBytes(this.header));
            buffer3.write(super.serialize());
            return buffer3.toByteArray();
        } catch (IOException ex) {
            // Callers get null instead of bytes here.
            return null;
        } finally {
            buffer3 = null;
        }
    }
}
