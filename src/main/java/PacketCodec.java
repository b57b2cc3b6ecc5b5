/**
 * Builds an outgoing packet from a header, an optional payload and an optional body; writeTo
 * stamps the header checksum, then writes header, payload, body length and body, in that order.
 */
public class PacketCodec extends ErrorMessages {

	private DataPart body;
	private Packet data;
	private PacketHeader header;

	public PacketCodec(PacketHeader sign, Packet data, DataPart body) {
		this.header = sign;
		this.data = data;
		this.body = body;
	}

	/**
	 * Adds, unsigned, the low two bytes of the header start, the low four of the header end, each
	 * payload byte and the encoded body-length bytes, then complements the sum. Example: start 3,
	 * end 0x0102 and nothing else sum to 6 and return -7.
	 */
	private int computeChecksum() {

		int checksum = (int) ( (int)((int) ( (int)((getHeaderInt()&0xFF)+(getHeaderInt()>>8&0xFF) + (getHeaderLong()&0xFF)) + (getHeaderLong()>>8&0xFF)
			) + (getHeaderLong()>>16&0xFF)
			) + (getHeaderLong()>>24&0xFF) );

		if (this.data != null) {
			byte[] packet = this.data.toBytes();
			for (int i = 0; i < packet.length; i++) {
				checksum += packet[i] & 0xFF;
			}
		}

		if (this.body != null) {
			byte[] binlength = ByteCodec.toBytes(this.body.getLength());
			for (int i = 0; i < binlength.length; i++) {
				checksum += binlength[i] & 0xFF;
			}
		}

		return ~checksum;
	}

	/*
	 * Getters
	 */
	public Packet getPayload() {
		return this.data;
	}

	public int getHeaderInt() {
		return (int)this.header.getStart();
	}

    public long getHeaderLong() {
		return this.header.getEnd();
    }

	public DataPart getBody() {
		return this.body;
	}

	/*
	 * Setters
	 */
	public void setPayload(Packet aPayload) {
		this.data = aPayload;
	}

	/**
	 * The body data is replaced by its encrypted form when a key is given; stripPrefix runs either
	 * way.
	 */
	public void attachBody(StreamCipher secretKey, DataPart aBody) {
		this.body = aBody;
		if (secretKey != null) {
			this.body.setData(secretKey.encrypt(this.body.getData()));
		}
		this.body.stripPrefix();
	}

	public void writeTo(StreamCipher secretKey, PacketWriter writer) throws Exception {
		this.header.setChecksum(this.computeChecksum());
		writer.writeEncoded(this.header.toBytes());

		if (this.data != null) {
			writer.writeEncoded(this.data.toBytes());
		}

		if (this.body != null) {
			writer.writeEncoded(ByteCodec.toBytes(this.body.getLength()));
			if (secretKey != null) {
				// Header start values 3, 8 and 20 reset the cipher and select writer mode 1; any
				// other value keeps the cipher state and uses mode 2.
				if (this.getHeaderInt() == 3
					|| this.getHeaderInt() == 8
					|| this.getHeaderInt() == 20) {

					secretKey.initDefault();
					writer.setCodec(secretKey);
					writer.setMode(1);
				} else {
					writer.setCodec(secretKey);
					writer.setMode(2);
				}
			}
			this.body.writeTo(writer);
		}
	}
}
