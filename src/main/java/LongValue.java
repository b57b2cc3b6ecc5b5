/**
 * Entry holding one long that is checksummed, written and serialized as its low 32 bits in
 * little-endian order, so its byte size is 4.
 */
public class LongValue extends AbstractEntry {
	
	private long value;
	
	public LongValue(long id, long value) {
		super(id);
		this.value = value;
		// The id handed to super is replaced by 2.
		this.setId(2L);
	}

	public long getValue() {
		return value;
	}

	public int checksum(int seed) {
		return DataPart.checksum(seed, this.serialize());
	}

	public long getByteSize() {
		return 4;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public void write(PacketWriter packetWriter) throws Exception {
		packetWriter.writeChunk(ByteCodec.toBytes(value));
	}

	public byte[] serialize() {
		return ByteCodec.toBytes(value);
	}

}
