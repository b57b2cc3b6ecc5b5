/*
 * Encodes and decodes a record table header made of three 4-byte words (header id, count, number
 * of entries) followed by 16 bytes per entry. The byte constructor parses a buffer in that layout.
 * The sized constructor starts an empty table that setEntry fills before toBytes writes the same
 * layout back.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HeaderReader {

	RecordHeader[] entries=null;
	private long headerId;
	private long headerCount;
	/**
	 * One 4-byte scratch array is reused for every word; offset still points at the count word
	 * when the loop starts, so each iteration first steps past the previous word.
	 */
	public HeaderReader(byte[] headerBuffer){
		byte[] value=new byte[4];
		int offset=0;
		System.arraycopy(headerBuffer,offset,value,0,4);
		headerId=ByteCodec.fromLongBytes(value);
		offset+=4;
		System.arraycopy(headerBuffer,offset,value,0,4);
		headerCount=ByteCodec.fromLongBytes(value);
		offset+=4;
		System.arraycopy(headerBuffer,offset,value,0,4);
		
		int count=(int)ByteCodec.fromLongBytes(value);
		entries=new RecordHeader[count];
		for (int i=0; i<count; i++){
			offset+=4;
			System.arraycopy(headerBuffer,offset,value,0,4);		
			long id=ByteCodec.fromLongBytes(value);
			offset+=4;
			System.arraycopy(headerBuffer,offset,value,0,4);		
			long vers=ByteCodec.fromLongBytes(value);
			offset+=4;
			System.arraycopy(headerBuffer,offset,value,0,4);		
			long flgs=ByteCodec.fromLongBytes(value);
			offset+=4;
			System.arraycopy(headerBuffer,offset,value,0,4);		
			long tStamp=ByteCodec.fromLongBytes(value);
			// Fields are read as id, version, flags, timestamp but passed to RecordHeader with
			// version first.
			entries[i]=new RecordHeader(vers, id, flgs, tStamp);
		}
	}
	public HeaderReader(int size, long owner, long regs){
		entries=new RecordHeader[size];
		this.headerId=owner;
		this.headerCount=regs;
	}
	public long getHeaderId(){
		return headerId;
	}
	/**
	 * Matches the encoded length, e.g. two entries take 12+32=44 bytes.
	 */
	public static int headerSize(int nEntries){
		return 12+16*nEntries;
	}
	public RecordHeader[] getEntries(){
		return entries;
	}
	public long getCount(){
		return headerCount;
	}
	/**
	 * The entry's key is used as the slot index, so it must lie between 0 and the table size minus
	 * one.
	 */
	public void setEntry(AbstractEntry entry){
		entries[(int)entry.getKey()]=entry.toDescriptor();
	}
	/**
	 * Every slot must hold a descriptor because each is serialized in turn; returns null if a
	 * stream write throws.
	 */
	public byte[] toBytes(){
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    try {
			bout.write(ByteCodec.toBytes(getHeaderId()));
			bout.write(ByteCodec.toBytes(this.getCount()));	    	
			bout.write(ByteCodec.toBytes(entries.length));	    	
			for (int i=0; i<entries.length; i++){
				bout.write(entries[i].toBytes());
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
}
