/*
 * Holds an indexed array of typed records with id, version, flags, size and creation fields, and
 * converts it to and from bytes. A set is usually shaped from a HeaderReader, which yields an
 * empty record of each listed type. fromBytes then reads a size word and fills each slot by type
 * in order. Going out, toHeader and toBytes give only the record table, while writeTo and
 * toByteArray emit the size word followed by each record's own encoding.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RecordSet {
	public static long MIN_SIZE=128;
	public static long MAX_SIZE=512;
	public static long DEFAULT_OFFSET=0;
	private long version;
	private long flags;
	private long size;
	private long reserved;
	private AbstractEntry[] records;
	private long id;
	private NanoDate timestamp;
	private long created;
	
	public RecordSet(long pid, long pflags, long pversion, long res, long psize,AbstractEntry[] recs,long creat,NanoDate tim){
		id=pid;
		flags=pflags;
		version=pversion;
		reserved=res;
		size=psize;
		records=recs;
		created=creat;
		timestamp=tim;
	}
	
	/**
	 * Uses reserved 1, size DEFAULT_OFFSET, created 1 and the current time; the records array is
	 * stored as given.
	 */
	public RecordSet(long pid, long pflags, long pversion,AbstractEntry[] recs){
		this(pid,pflags,pversion,1,DEFAULT_OFFSET,recs,1,new NanoDate(System.currentTimeMillis()));
	}
	
	/**
	 * created takes the header's count, and each slot gets an empty record whose type code is the
	 * entry's getSecond value; an unknown code leaves that slot null.
	 */
	public RecordSet(long pid, long pflags, long pversion,HeaderReader reader){
		this(pid,pversion,pflags);
		created=reader.getCount();
		RecordHeader[] headers=reader.getEntries();
		records=new AbstractEntry[headers.length];
		for (int i=0; i<headers.length; i++){
			records[i]=createRecord((int)headers[i].getSecond(),i);
		}
	}

		
	/**
	 * Leaves records null, so they must be supplied before any method that walks the array.
	 */
	public RecordSet(long pid,long pversion, long pflags){
		id=pid;
		version=pversion;
		flags=pflags;
	}

	/** Creates an empty record of the given type code, or null for an unknown type. */
	private AbstractEntry createRecord(int type, int i){
		switch(type){
			case 1:
				return new BytesValue(i,0);
			case 2:			
				return new LongValue(i,0);				
			case 5:
				return new TimestampValue(i,0);
			case 6:		
				return new NumberedTextProperty(i,0,"");
			case 9:
				return new ThumbnailItem(i);
			case 8:
				return new VectorProperty(i,0);
			case 4:
				return new TextProperty(i,"");
		}
		return null;
	}
	
	/** Decodes one record of the given type starting at offset and returns the offset after it. */
	public int readRecord(int type, byte[] buffer,int offset, int index){
		byte[] value=new byte[4];
		byte[] buf=new byte[4];
		System.arraycopy(buffer,offset,value,0,4);
		offset+=4;
		long valueLong=ByteCodec.fromLongBytes(value);
		// Each case starts from the 4-byte word already read; types 1, 2 and 5 consume only that
		// word, and an unknown type consumes it while leaving the slot unchanged.
		switch(type){
			case 1:
				records[index]=new BytesValue(index,value);
				break;
			case 2:			
				records[index]=new LongValue(index,valueLong);
				break;
			case 5:
				TimestampValue time=new TimestampValue(index,0);
				time.setSeconds(valueLong);
				records[index]=time;		
				break;
			case 6:
				// The first word is kept as features and the second is a length multiplied by the
				// protocol version; e.g. a length of 3 with a factor of 2 copies 6 bytes, so the
				// record spans 14.
				long features=valueLong;
				System.arraycopy(buffer,offset,value,0,4);			
				long nReads=ByteCodec.fromLongBytes(value)*ByteCodec.getProtocolVersion();
				byte[] resBuffer=new byte[(int)nReads];
				offset+=4;
				System.arraycopy(buffer,offset,resBuffer,0,(int)nReads);				
				records[index]=new NumberedTextProperty(index,features,resBuffer);
				offset+=nReads;		
				break;
			case 8:
				// the length prefix is kept in the record's bytes
				long len=valueLong+4;
				byte[] res1=new byte[(int)len];
				System.arraycopy(buffer,offset-4,res1,0,(int)len);
				offset+=len-4;
				records[index]=new VectorProperty(index,res1);
				break;
			case 9:
				// Starts as a length-prefixed block like type 8, followed by a second 4-byte
				// length; a zero second length reads no bytes and passes null for that part.
				long sLen=valueLong+4;
				byte[] res=new byte[(int)sLen];
				System.arraycopy(buffer,offset-4,res,0,(int)sLen);
				offset+=sLen-4;
				System.arraycopy(buffer,offset,buf,0,4);			
				long mp3Len=ByteCodec.fromLongBytes(buf);
				offset+=4;
				byte[] res2=null;
				if (mp3Len>0){
					res2=new byte[(int)mp3Len];
					System.arraycopy(buffer,offset,res2,0,(int)mp3Len);				
					offset+=mp3Len;
				}	
				records[index]=new ThumbnailItem(index, res,(mp3Len>0 ? res2 : null));
				break;	
			case 4:
				// Uses the same protocol-version scaling as type 6 but has no features word.
				long textLen=valueLong*ByteCodec.getProtocolVersion();
				byte[] text=new byte[(int)textLen];
				System.arraycopy(buffer,offset,text,0,(int)textLen);
				records[index]=new TextProperty(index,text);
				offset+=textLen;
				break;
			default:
				break;
		}
		return offset;
	}
	/**
	 * Folds each record's checksum into a running value, then mixes in the 4-byte size; every slot
	 * must be non-null.
	 */
	public int checksum(){
		int cSum=0;
		for (int i=0; i<this.records.length; i++){
			cSum=this.records[i].checksum(cSum);
		}
		
		return DataPart.checksum(cSum,ByteCodec.toBytes(getSize()));
	}
	public int getRecordType(int index){
		return this.records[index].checksum(0);
	}
	/**
	 * The type handed to readRecord is each existing record's getId(), so the records must already
	 * be built, e.g. from a header, before decoding; the first word becomes the size.
	 */
	public void fromBytes(byte[] buffer){
		int offset=0,index=0;
		byte[] value=new byte[4];	
		System.arraycopy(buffer,offset,value,0,4);				
		offset+=4;
		this.setSize(ByteCodec.fromLongBytes(value));
		for (int i=0; i<this.records.length; i++){
			offset=readRecord((int)this.records[i].getId(), buffer, offset, i);
		}	
	}
	public long getVersion(){
		return this.version;
	}
	/**
	 * The header id is this set's version and its count is created, matching how the header
	 * constructor reads created back from getCount.
	 */
	public HeaderReader toHeader(){
		HeaderReader newHeader=new HeaderReader(records.length,this.getVersion(),this.getCreated());
		for (int i=0; i<this.records.length; i++){
			newHeader.setEntry(this.records[i]);
		}
		return newHeader;
	}
	public long getRecordCount(){
		return this.records.length;
	}
	public long getFlags(){
		return this.flags;
	}
	public long getSize(){
		return this.size;
	}
	public AbstractEntry[] getRecords(){
		return this.records;
	}
	public AbstractEntry getRecord(long index){
		return (this.records[(int)index]);
	}
	public long getId(){
		return this.id;
	}
	public long getCreated(){
		return this.created;
	}
	/**
	 * Only the header table is encoded here, not the record contents.
	 */
	public byte[] toBytes(){
		return toHeader().toBytes();
	}
	public void resetRecords(){
		for (int i=0; i<this.records.length; i++){
			this.records[i].markClean();
		}

	}
	public void resetRecord(int i){
		this.records[i].markClean();
	}
	public void setFlags(long flags){
		this.flags=flags;
	}
	public void setSize(long size){
		this.size=size;
	}
	/**
	 * Replaces the slot named by the record's key and marks it dirty, the opposite of what
	 * resetRecords does.
	 */
	public void putRecord(AbstractEntry record){
		this.records[(int)record.getKey()]=record;
		record.markDirty();
	}
	public void setTimestamp(NanoDate timestamp){
		this.timestamp=timestamp;
	}
	public void setCreated(long created){
		this.created=created;
	}

	/**
	 * Sum of the records' byte sizes plus 4 for the leading size word, e.g. records of 8 and 12
	 * bytes give 24.
	 */
	public long computeSize(){
		long size=0;
		for (int i=0; i<this.records.length; i++){
			size+=this.records[i].getByteSize();
		}
		return size+4;
	}
	public long getRecordSize(int i){
		return this.records[i].getByteSize();
	}
	public void writeTo(PacketWriter writer) throws Exception{
		writer.writeChunk(ByteCodec.toBytes(getSize()));
		for (int i=0; i<this.records.length; i++){
			this.records[i].write(writer);
		}	
	}
	public void writeRecord(int i, PacketWriter writer){
		try{
			this.records[i].write(writer);
		}catch (Exception ecp){
	
		}
	}
	/**
	 * Same layout as writeTo but built in memory; returns null if a stream write throws.
	 */
	public byte[] toByteArray(){
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    try {
		bout.write(ByteCodec.toBytes(getSize()));
		for (int i=0; i<this.records.length; i++){
			bout.write(this.records[i].serialize());
		}	
		final byte[] bytes = bout.toByteArray();
		bout=null;
		return bytes;
	    } catch (final IOException e) {
			bout=null;
		return null;
	    } finally {
			bout=null;
	    }

	}
	/**
	 * Only grows: when the other set holds more records, existing ones are kept and each extra
	 * index gets an empty record of the type listed in the other set's header; otherwise nothing
	 * changes.
	 */
	public void extendTo(RecordSet set){
		if (set.getRecordCount()>this.getRecordCount()){
			AbstractEntry[] newRecords=new AbstractEntry[(int)set.getRecordCount()];
			System.arraycopy(this.records, 0, newRecords, 0, this.records.length);
			for (int i=(int)this.getRecordCount(); i<set.getRecordCount(); i++){
				newRecords[i]=createRecord((int)set.toHeader().getEntries()[i].getSecond(), i);
			}
			this.records=newRecords;
		}
	}
}
