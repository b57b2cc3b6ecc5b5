/**
 * LongValue holding milliseconds on the Unix epoch, but written and serialized as 4-byte seconds
 * since 1990. setSeconds(60) stores 631152060000, and getSeconds returns 60 again. Its id is set
 * to 5 after LongValue sets 2.
 */
public class TimestampValue extends LongValue {

    public TimestampValue(long id, long value) {
        super(id, value);
        this.setId(5L);
    }

    // seconds since 1990-01-01 UTC
    public long getSeconds() {
        return (getValue() - 631152000000L) / 1000;
    }

    public int checksum(int seed) {
        return DataPart.checksum(seed, this.serialize());
    }

    public long getByteSize() {
        return 4;
    }

    public void setSeconds(long seconds) {
        setValue(seconds * 1000 + 631152000000L);
    }

    public void write(PacketWriter packetWriter) throws Exception {
        packetWriter.writeChunk(ByteCodec.toBytes(getSeconds()));
    }

    public byte[] serialize() {
        return ByteCodec.toBytes(getSeconds());
    }

}
