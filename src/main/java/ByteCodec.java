/**
 * Static helpers that convert between numbers and 4-byte arrays in either byte order, plus string
 * and byte conversion in the platform default charset. Packet and the value classes use them for
 * wire encoding.
 */
public class ByteCodec {
	
	public static final long getProtocolVersion()
	{
		return 1;
	}
	
	public static final boolean alwaysTrue()
	{
		return true;
	}

	public static final short extractShort(long value, boolean left) {
		int bits = 16;

		// Shifting all ones left by 16 and inverting leaves 0xFFFF. For example, 0x12345678 gives
		// 0x1234 when left is true and 0x5678 otherwise.
		long bitmask = ~(((~((long) 0)) << 1) << (bits - 1));

		if (left) {
			return (short) ((value >>> bits) & bitmask);
		} else {
			return (short) (value & bitmask);
		}
	}

	/**
	 * Only the low 32 bits are kept. 0x01020304 becomes 04 03 02 01 in little endian and 01 02 03
	 * 04 in big endian.
	 */
	public static final byte[] toBytes(long value, boolean order) {//true - little endian, false - big endian
		byte[] result = new byte[4];

		if (!order) {
			result[0] = (byte) ((value >>> 24) & 0xFF);
			result[1] = (byte) ((value >>> 16) & 0xFF);
			result[2] = (byte) ((value >>> 8) & 0xFF);
			result[3] = (byte) ((value >>> 0) & 0xFF);

		} else {
			result[0] = (byte) (value);
			result[1] = (byte) (value >> 8);
			result[2] = (byte) (value >> 16);
			result[3] = (byte) (value >> 24);
		}

		return result;

	}

	public static final byte[] toBytes(long value)
	{
		return toBytes(value, true);
	}
	
	public static final int fromIntBytes(byte[] value, boolean order) {
		if (!order) {
			// The top byte is not masked, so its sign carries through and the result is a signed
			// int.
			return (value[0] << 24) | ((value[1] & 0xFF) << 16)
					| ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
		} else {
			return (value[3] << 24) | ((value[2] & 0xFF) << 16)
					| ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);
		}
	}
	
	public static final int fromIntBytes(byte[] value) {
		return fromIntBytes(value, true);
	}

	public static final long fromLongBytes(byte[] value, boolean order) {
		long result = 0;

		int start = 0;

		if (order) {
			start = 0;
		} else {
			start = 3;
		}

		// The loop makes four passes at shifts 0, 8, 16 and 24. Reading forward from index 0 gives
		// little endian, and reading back from index 3 gives big endian. Masking each byte keeps
		// the result between 0 and 2^32-1.
		for (int i = 0; i < ((long) 4) * 8; i += 8) {

			result |= ((long) (((long) value[start]) & 0xFF)) << i;

			if (order) {
				start++;
			} else {
				start--;
			}

		}
		return result;

	}

	public static final long fromLongBytes(byte[] value)
	{
		return fromLongBytes(value, true);
	}

	
	public static final String toText(byte[] value) {
		return new String(value);
	}

	
	public static final byte[] stringToBytes(String value) {
		return value.getBytes();
	}

	
}
