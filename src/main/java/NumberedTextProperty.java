/*
 * Extends a text entry with a long number and tags it with id 6. Both write and serialize put that
 * number ahead of the text, so readers of either form see the number first.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class NumberedTextProperty extends TextProperty {
	
	private byte[] scratch;
	private long number;
	private ByteArrayOutputStream buffer2;
	
	public NumberedTextProperty(long key, long number, byte[] data) {
		super(key, data);
		this.scratch = new byte[4];
		this.number = number;
		this.setId((long)6);
	}
	
	public NumberedTextProperty(long key, long number, String value) {
		super(key, value);
		this.scratch = new byte[4];
		this.number = number;
		this.setId((long)6);
	}
	
	/**
	 * Equal when the numbers match and the texts match, with null and empty text treated alike
	 * through getValue.
	 */
	public boolean sameEntry(NumberedTextProperty prop) {
		if(this.number == prop.getNumber() && this.getValue().equals(prop.getValue())) return true;
		return false;
	}
	
	public long getNumber() {
		return this.number;
	}

	public int checksum(int seed) {
		return DataPart.checksum(seed, this.serialize());
	}

	/**
	 * Returns the serialized byte count, number included.
	 */
	public long getByteSize() {
		return (long)this.serialize().length;
	}

	/**
	 * saveEntry uses this to fold in a bit from the entry being replaced.
	 */
	public void setNumber(long number) {
		this.number = number;
	}

	public void write(PacketWriter pw) throws Exception {
		pw.writeChunk(ByteCodec.toBytes(this.number));
		super.write(pw);
	}

	public byte[] serialize() {
		byte[] result;
		this.buffer2 = new ByteArrayOutputStream();
		try {
			this.buffer2.write(ByteCodec.toBytes(this.number));
			this.buffer2.write(super.serialize());
			result = this.buffer2.toByteArray();
		} 
		catch(IOException e) {
			result = null;
		} 
		finally {
			this.buffer2 = null;
		}
		return result;
	}
}
