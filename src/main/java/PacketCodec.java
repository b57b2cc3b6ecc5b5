public class PacketCodec extends ErrorMessages {

	private DataPart body;
	private Packet data;
	private PacketHeader header;

	public PacketCodec(PacketHeader sign, Packet data, DataPart body) {
		this.header = sign;
		this.data = data;
		this.body = body;
	}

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

	public void attachBody(StreamCipher secretKey, DataPart aBody) {
		this.body = aBody;
		if (secretKey != null) {
			this.body.setData(secretKey.encrypt(this.body.getData()));
		}
		this.body.stripPrefix();
	}

	public void writeTo(StreamCipher secretKey, PacketWriter data) throws Exception {
		this.header.setChecksum(this.computeChecksum());
		data.writeEncoded(this.header.toBytes());

		if (this.data != null) {
			data.writeEncoded(this.data.toBytes());
		}

		if (this.body != null) {
			data.writeEncoded(ByteCodec.toBytes(this.body.getLength()));
			if (secretKey != null) {
				if (this.getHeaderInt() == 3
					|| this.getHeaderInt() == 8
					|| this.getHeaderInt() == 20) {

					secretKey.initDefault();
					data.setCodec(secretKey);
					data.setMode(1);
				} else {
					data.setCodec(secretKey);
					data.setMode(2);
				}
			}
			this.body.writeTo(data);
		}
	}
}
