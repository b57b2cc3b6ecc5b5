/*
 * Base for objects stored as a RecordSet. Subclasses fix the record count, class id, state and
 * version, and the helpers read and write typed records by index. Records set before load are
 * gathered in an array that load hands to a new RecordSet. After that the set helpers write
 * through store.putRecord, so load must have run first.
 */
import java.util.Vector;

public abstract class  RecordStoreBase {

    protected AbstractEntry[] records;
    protected RecordSet store;
	/**
	 * Allocates the array of getCount() slots on first use, then stores the record at its key.
	 */
	protected void setRecord(AbstractEntry record){
			if (records==null){
				this.records=new AbstractEntry[getCount()];
			}
			records[(int)record.getKey()]=record;
	}
	/**
	 * True only when the long record at that index is exactly 1, the value setBool writes for
	 * true.
	 */
	protected boolean hasFlag(int bit){
		return getLongValue(bit)==1;
	}
	public abstract long getClassId();
	public RecordSet getStore(){
		return this.store;
	}
	public static ThumbnailItem getListRecord(int i, RecordSet set){
		return (ThumbnailItem)(set.getRecord((long)i));
	}
	public static long getLongRecord(int i, RecordSet set){
		return ((LongValue)set.getRecord((long)i)).getValue();
	}	
	protected long getLongValue(int i){
		return ((LongValue)store.getRecord((long)i)).getValue();		
	}
	protected abstract int getCount();
	public long getFlags(){
		return this.store.getFlags();
	}
	protected abstract long getState();
	public static String getStringRecord(int i, RecordSet set){
		return ((TextProperty)set.getRecord((long)i)).getValue();
	}	
	protected String getString(int i){
		return ((TextProperty)store.getRecord((long)i)).getValue();
	}
	/**
	 * Each child of the vector record must be a TextProperty; values come back in vector order.
	 */
	protected String[] getStrings(int i){
		Vector obj=((VectorProperty)store.getRecord((long)i)).getChildren();
		String[] result=new String[obj.size()];
    	int n=0;
    	for (int j=0; j<obj.size(); j++){
    		TextProperty item=(TextProperty)obj.elementAt(j);
    		result[n++]=item.getValue();
    	}		
    	return result;
	}
    protected abstract long getVersion();
	
	/**
	 * context becomes the set's id, objectId its flags and getClassId() its version; size takes
	 * getState() and created takes getVersion().
	 */
	public void load(long objectId, long context){
		store=new RecordSet(context,objectId,this.getClassId(),records);
		store.setSize(this.getState());
		store.setCreated(this.getVersion());
		store.setTimestamp(new NanoDate(System.currentTimeMillis()));
		}
	protected void setBool(int i,boolean value){
			setLong(i,value ? 1 : 0);
	}
	protected void setDate(int i,long value){
			store.putRecord(new TimestampValue(i,value));
	}
	public static void setLongRecordIn(int i,long value,RecordSet stor){
			stor.putRecord(new LongValue(i,value));
	}	
	protected void setLong(int i,long value){
			store.putRecord(new LongValue(i,value));
	}
	protected void setString(int i,String value){
			store.putRecord(new TextProperty(i,value));
	}
	/**
	 * Each string is wrapped in a TextProperty carrying the same index i before the vector record
	 * is stored at i.
	 */
	protected void setStrings(int i,String[] value){
			Vector obj=new Vector(value.length);
			for (int j=0; j<value.length; j++){
				obj.addElement(new TextProperty(i,value[j]));
			}
			store.putRecord(new VectorProperty(i,2,obj));
	}
}
