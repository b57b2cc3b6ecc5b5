/*
 * Holds one keyed text value and serializes it as a length prefix followed by the string bytes.
 * The bytes are left out when the text is empty or null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TextProperty extends AbstractEntry {
	private ByteArrayOutputStream buffer;
	private String value;
	
	/**
	 * Skips a 4-byte header in data and leaves the key at -1; data shorter than 4 bytes fails on
	 * the array size.
	 */
	public TextProperty(byte[] data) {
		super(-1L);
		byte[] adjusted = new byte[data.length - 4];
		System.arraycopy(data, 4, adjusted, 0, adjusted.length);
		this.value = ByteCodec.toText(adjusted);
		this.setId((long)4);
	}
	
	public TextProperty(long key, byte[] data) {
		super(key);
		this.value = ByteCodec.toText(data);
		this.setId((long)4);
	}
	
	public TextProperty(long key, String text) {
		super(key);
		this.value = text;
		this.setId((long)4);
	}
	
	public String getValue() {
		return (this.value == null) ? "" : this.value;
	}

	public int getLength() {
		return this.value == null ? 0 : this.value.length();
	}

	public int checksum(int seed) {
		return DataPart.checksum(seed, this.serialize());
	}

	/**
	 * Returns the size of the serialized form in bytes.
	 */
	public long getByteSize() {
		return (long)this.serialize().length;
	}

	public void write(PacketWriter pw) throws Exception {
		pw.writeChunk(ByteCodec.toBytes(getLength()));
		if(getLength() > 0) pw.writeChunk(ByteCodec.stringToBytes(getValue()));
	}

	/**
	 * Builds the same byte layout that write sends to a PacketWriter; an IOException makes the
	 * result null.
	 */
	public byte[] serialize() {
		this.buffer = new ByteArrayOutputStream();
		byte[] result;
		try {
			this.buffer.write(ByteCodec.toBytes(getLength()));
			if(getLength() > 0) this.buffer.write(ByteCodec.stringToBytes(getValue()));
			result = this.buffer.toByteArray();
		} 
		catch(IOException e) {
			result = null;
		} 
		finally {
			this.buffer = null;
		}
		return result;
	}
}
