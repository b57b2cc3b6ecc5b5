/*
 * Holds the numeric fields of one protocol packet, decodes them from bytes by packet type and
 * encodes the set fields back to bytes. The decoding constructor reads consecutive 4-byte values
 * through readLong, which advances the shared pos cursor, while ByteCodec handles byte order. A
 * field holding -1 counts as absent and toBytes skips it, so callers fill a packet through the
 * setters and stampNow before encoding it.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Packet {
	private long timestamp;
	private long extra;
	private long counter;
	private long ref;
	private long code;
	/**
	 * Read cursor into the data array for the decoding constructor. Each readLong moves it on by
	 * 4.
	 */
	private int pos;
	private long length;
	private long kind;
	private long size;
	private long first;
	private long total;
	private long flags;
	private long offset;
	private long sequence;
	private long last;

	/**
	 * kind and pos keep their default of 0, and offset starts at 0 rather than -1.
	 */
	public Packet() {
		this.timestamp = -1;
		this.first = -1;
		this.total = -1;
		this.counter = -1;
		this.ref = -1;
		this.code = -1;
		this.size = -1;
		this.offset = 0;
		this.sequence = -1;
		this.extra = -1;
		this.last = -1;
		this.flags = -1;
		this.length = -1;

	}

	public Packet(long type, byte[] data) {
		this.timestamp = -1;
		this.first = -1;
		this.total = -1;
		this.counter = -1;
		this.ref = -1;
		this.code = -1;
		this.size = -1;
		this.offset = 0;
		this.sequence = -1;
		this.extra = -1;
		this.last = -1;
		this.flags = -1;
		this.length = -1;
		pos = 0;
		// Each case reads its fields in wire order, four bytes each. Type 6, for example, needs 12
		// bytes: flags big endian at bytes 0-3, then size and offset little endian. Shorter data
		// makes arraycopy throw, and an unknown type leaves every field at its default.
		switch ((int) type) {
		case 4: {
			this.first = readLong(data);
			this.total = readLong(data);
			break;
		}
		case 6: {
			this.flags = readLong(data, false);
			this.size = readLong(data);
			this.offset = readLong(data);
			break;
		}
		case 9: {
			this.flags = readLong(data, false);
			break;
		}
		case 11:
		case 14: {
			this.timestamp = readLong(data);
			this.counter = readLong(data);
			this.ref = readLong(data);
			this.kind = readLong(data);
			break;
		}
		case 12: {
			this.timestamp = readLong(data);
			this.counter = readLong(data);
			this.ref = readLong(data);
			this.code = readLong(data);
			this.kind = readLong(data);
			break;
		}
		case 13: {
			this.timestamp = readLong(data);
			this.counter = readLong(data);
			this.ref = readLong(data);
			break;
		}
		case 19: {
			this.length = readLong(data);
			break;
		}
		case 23:
		case 25: {
			this.flags = readLong(data, false);
			this.kind = readLong(data);
			break;
		}
		case 24: {
			// Types 24 and 27 read both values big endian.
			this.timestamp = readLong(data, false);
			this.kind = readLong(data, false);
			break;
		}
		case 27: {
			this.timestamp = readLong(data, false);
			this.kind = readLong(data, false);
			break;
		}
		case 29: {
			this.length = readLong(data);
			this.flags = readLong(data, false);
			this.extra = readLong(data);
			this.kind = readLong(data);
			break;
		}
		}
	}

	public long getExtra() {
		return this.extra;
	}

	public long getRef() {
		return this.ref;
	}

	public long getFirst() {
		return this.first;
	}

	public long getFlags() {
		return this.flags;
	}

	public long getCounter() {
		return this.counter;
	}

	public long getOffset() {
		return this.offset;
	}

	public long getSize() {
		return this.size;
	}

	public long getCode() {
		return this.code;
	}

	public long getLength() {
		return this.length;
	}

	public long getKind() {
		return this.kind;
	}

	public long getTotal() {
		return this.total;
	}

	private long readLong(byte[] data, boolean order) {
		byte[] temp = new byte[4];
		// Throws IndexOutOfBoundsException if fewer than four bytes remain after pos.
		System.arraycopy(data, pos, temp, 0, 4);
		pos += 4;
		return ByteCodec.fromLongBytes(temp, order);
	}

	private long readLong(byte[] data) {
		// The default byte order is little endian, because alwaysTrue returns true.
		return readLong(data, ByteCodec.alwaysTrue());
	}

	public void setExtra(long extra) {
		this.extra = extra;
	}

	public void setRef(long ref) {
		this.ref = ref;
	}

	public void setFirst(long first) {
		this.first = first;
	}

	public void setFlags(long flags) {
		this.flags = flags;
	}

	public void setLast(long last) {
		this.last = last;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	/**
	 * For example, a clock reading of 631152060000 ms stores 60.
	 */
	public void stampNow() {
		// seconds since 1990-01-01 UTC
		timestamp = (System.currentTimeMillis() - 631152000000L) / 1000;
	}

	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// ByteArrayOutputStream does not fail in practice. The catch only covers the IOException
		// that write(byte[]) declares.
		try {
			// Output order is fixed at timestamp, sequence, first, total, counter, ref, code,
			// flags, length, extra and last, four bytes each, with only flags in big endian. A
			// field equal to -1 is left out, so -1 itself cannot be sent, and offset, size and
			// kind are never written.
			if (timestamp != -1)
				bos.write(ByteCodec.toBytes(timestamp));
			if (sequence != -1)
				bos.write(ByteCodec.toBytes(sequence));
			if (first != -1)
				bos.write(ByteCodec.toBytes(first));
			if (total != -1)
				bos.write(ByteCodec.toBytes(total));
			if (counter != -1)
				bos.write(ByteCodec.toBytes(counter));
			if (ref != -1)
				bos.write(ByteCodec.toBytes(ref));
			if (code != -1)
				bos.write(ByteCodec.toBytes(code));
			if (flags != -1)
				bos.write(ByteCodec.toBytes(flags, false));
			if (length != -1)
				bos.write(ByteCodec.toBytes(length));
			if (extra != -1)
				bos.write(ByteCodec.toBytes(extra));
			if (last != -1)
				bos.write(ByteCodec.toBytes(last));
		} catch (IOException ex) {
			// ignore
		}
		return bos.toByteArray();
	}

}
