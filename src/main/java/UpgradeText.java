public class UpgradeText {

	private long count;
	int offset = 0;
	private NamedEntry entries[];
	private long key;
	private String description;

	public UpgradeText(long key, DataPart dp){
		this.key = key;
		readData(dp);
	}

	private void readData(DataPart dp){

		// get description and number of data structures
		description = readString(dp.getData());
		count = readInt(dp.getData());

		// each entry takes a position and a text of four bytes each
		long available = (dp.getData().length - offset) / 8;
		if(count < 0 || count > available)
			throw new IllegalArgumentException("Invalid entry count: " + count);

	    // create array
		entries = new NamedEntry[(int)count];
		
		// load entries
		for(int i=0;i<count;i++)
			entries[i] = new NamedEntry(this, readInt(dp.getData()), readString(dp.getData()));

	}

	public String getText(long position){
		for(int k=0;k<entries.length;k++){
			if(entries[k].getPosition()==position){
				return entries[k].getText();
			}
		}
		return "Upgrade text error";
	}

 	////////////////////////////////////////////////////////////////////////////
	// accessors and read helpers
	////////////////////////////////////////////////////////////////////////////

	public long getKey(){
		return key;
	}

	public String getDescription(){
		return description;
	}
	
	private long readInt(byte[] data, boolean endianidx)
	{
		// get the right number of bytes
		byte[] d = new byte[4];
		System.arraycopy(data, offset, d, 0, d.length);
		offset+=4;

		// return as a long
		return ByteCodec.fromLongBytes(d,endianidx);
	}

	private long readInt(byte[] data)
	{
		return readInt(data, ByteCodec.alwaysTrue());
	}

	private String readString(byte[] data)
	{
		// get the right number of bytes
		byte[] d = new byte[4];
		System.arraycopy(data, offset, d, 0, d.length);
		offset+=4;

		// return as text
		return ByteCodec.toText(d);
	}

}
