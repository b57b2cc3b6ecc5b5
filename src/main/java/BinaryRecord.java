/*
 * Writes the sequence number, then the timestamp, then each Long or String element of the vector
 * in order, using ByteCodec for each value. The bytes are appended into one array with no
 * separators or counts.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Serializes a sequence number, a timestamp and a list of Long or String values.
 */
public class BinaryRecord {
	public static final int[] SMALL_SIZES = { 
		2,
		2,
		4,
	};
	
	public static final int[] FIELD_SIZES = { 
		4,
		4,
		4,
		4,
		2,
	};
	private long sequenceNumber;
	private Vector items;
	private long timestamp;
	
	public BinaryRecord (long seq, long ts, Vector items) {
		this.sequenceNumber = seq;
		this.timestamp = ts;
		this.items = items;
	}
	
	public byte[] toBytes() {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// If a write throws, the stack trace is printed and whatever bytes were already written
		// are still returned.
		try {
			bo.write(ByteCodec.toBytes(sequenceNumber));
			bo.write(ByteCodec.toBytes(timestamp));
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
		if (items != null) {
			for (Enumeration e = items.elements(); e.hasMoreElements();)
			{
				Object value = e.nextElement();
				// Elements that are neither Long nor String are skipped and add no bytes.
				if (value instanceof Long)
					bo.write(ByteCodec.toBytes(  ((Long)value).longValue()  ));
				else
				if (value instanceof String)
					bo.write(ByteCodec.stringToBytes(  (String)value  ));
			}
		} } catch (IOException e) {
			e.printStackTrace();
		}
		return bo.toByteArray();
	}
}
