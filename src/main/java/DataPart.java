/**
 * Describes one part of an outgoing payload, backed by a byte array, by one record of a RecordSet,
 * or by the whole set, together with an offset. writeTo sets the writer's block size from the
 * offset. It then writes the complement of a check value, which is the signed byte sum for arrays,
 * the record type for one record, or the set's checksum, followed by the content. getLength
 * subtracts the offset from the source's size, e.g. 100 bytes at offset 40 give 60. stripPrefix
 * shifts the array left by four bytes.
 */
public class DataPart
{
	private RecordSet recordSet;
	private int recordIndex;
	private long offset;
	private byte[] data;
	private int length;

	public DataPart( long offset, RecordSet recordSet, int index )
	{
		this.recordIndex = -1;
		this.offset = offset;
		this.recordSet = recordSet;
		this.recordIndex = index;
	}

	public DataPart( long offset, RecordSet recordSet )
	{
		this.recordIndex = -1;
		this.offset = offset;
		this.recordSet = recordSet;
	}

	public DataPart( long offset, byte[] payload )
	{
		this.recordIndex = -1;
		this.offset = offset;
		this.data = payload;
	}

	public static int checksum( int start, byte[] payload )
	{
		int sum = start;

		for( int i = 0; i < payload.length; i++ )
			sum += payload[i];

		return sum;
	}

	public void stripPrefix()
	{
		System.arraycopy( data, 4, data, 0, data.length - 4 );
	}

	public byte[] getData()
	{
		return data;
	}

	public int getLength()
	{
		if( data != null )
			return length = data.length - (int) offset;
		else if( recordIndex > -1 )
			return length = (int) ( recordSet.getRecordSize( recordIndex ) - offset );
		else
			return length = (int) ( recordSet.computeSize() - offset );
	}

	public void setData( byte[] data )
	{
		this.data = data;
	}

	public void writeTo( PacketWriter writer )
			throws Exception
	{
		writer.setBlockSize( (int) offset );

		long check = 0L;

		if( data != null )
			check = checksum( 0, data );
		else if( recordIndex > -1 )
			check = recordSet.getRecordType( recordIndex );
		else
			check = recordSet.checksum();

		writer.writeEncoded( ByteCodec.toBytes( ~ check ));

		if( data != null )
			writer.writeChunk( data );
		else if( recordIndex > -1 )
			recordSet.writeRecord( recordIndex, writer );
		else
			recordSet.writeTo( writer );
	}
}
