/*
 * Shares one open record store among all instances through static fields, with a count of opens.
 * The first constructor opens the store, and later ones only add to the count. close gives the
 * store up when the count reaches 0, deleting it if it holds no records. deleteAndClose drops it
 * at once for every instance. Numbers are stored as decimal text records.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SharedRecordStore {

	 protected static RecordStorage store=null;
	 protected static int openCount=0;
	 /**
	  * storeName is used only when no store is open yet; while one is open, a different name still
	  * gets the existing store.
	  */
	 public SharedRecordStore(String storeName, boolean create)throws Exception {
		 if (store==null){
			  store=StorageLocations.openStore(storeName,create);
			  if (store==null){
				  throw new RecordStoreException("Couldn't open record store");
			  }
		 }
		 openCount++;
	 }
	 /**
	  * Stores the decimal text, e.g. -42 becomes the bytes "-42", which readLong parses back. It
	  * returns the new record's id.
	  */
	 public final int writeLong(long val) throws RecordStoreNotOpenException, RecordStoreException {
	 	byte[] data=Long.toString(val).getBytes();
		return store.addRecord(data, 0, data.length);
 	}
 	public final int writeBytes(byte[] data) throws RecordStoreNotOpenException, RecordStoreException {
		return store.addRecord(data, 0, data.length);
 	}
 	public final int writeString(String data) throws Exception {
	 	byte[] buf=data.getBytes();
		return store.addRecord(buf, 0, buf.length);
 	}
	public void close() throws RecordStoreNotOpenException, RecordStoreException {
		// The count never goes below 0.
		if (openCount!=0){
			openCount--;
		}
		if (openCount==0){
			// an empty store is deleted when the last user closes it
			if (store.getNumRecords()==0){
				String name=store.getName();
		            	store.closeStore();
			  	store.deleteStore(name);
			}else{
		            	store.closeStore();	
			}
			store=null;
		}
	}
	public void deleteAndClose(String name) throws RecordStoreException {
		// close until the store refuses, then delete it
		try{
			while(true){
				store.closeStore();
			}
		}catch (Exception ep){
		}
		store.deleteStore(name);
		// Resets the count and the reference for every instance, not only this one.
		openCount=0;
		store=null;
		
	}
	public final void deleteRecord(int recordNum) throws RecordStoreNotOpenException, RecordStoreException {
		store.deleteRecord(recordNum);
	}
	public final int getNumRecords() throws RecordStoreException {
		return store.getNumRecords();
	}
	public final long readLong(int recordNum) throws InvalidRecordIDException, RecordStoreNotOpenException ,
	RecordStoreException ,NumberFormatException{
	    return Long.parseLong(new String(store.getRecord(recordNum)));
	}
	public final byte[] readBytes(int recordNum) throws RecordStoreNotOpenException,
			RecordStoreException {
	    return store.getRecord(recordNum);
	}

	
	/**
	 * A missing, empty or unreadable record gives "".
	 */
	public final String readString(int recordNum){
	    try{
		byte[] buf=store.getRecord(recordNum);
		if (buf==null){
			return "";
		}
		String res=new String(buf);
		if (res.length()!=0){
			return res;
		}
		return "";
	    }catch (Exception ecp){
		return "";
	    }
	}
	public final void updateLong(int recordNum, long val) throws InvalidRecordIDException,RecordStoreNotOpenException,
			RecordStoreException {
		byte[] data=Long.toString(val).getBytes();
		store.setRecord(recordNum, data, 0, data.length);
	}
	public final void updateBytes(int recordNum, byte[] data) throws RecordStoreNotOpenException,
			RecordStoreException {
		store.setRecord(recordNum, data, 0, data.length);
	}
	public final void updateString(int recordNum, String data) throws Exception{
 	   	byte[] buf=data.getBytes();
		store.setRecord(recordNum, buf, 0, buf.length);
	}
}
