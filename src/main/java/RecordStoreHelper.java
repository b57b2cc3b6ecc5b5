/*
 * Wraps one RecordStorage that all instances share through static fields, plus a count of the
 * helpers currently holding it open. A constructor opens the store only when none is open and then
 * increments the count. close decrements it and, at zero, closes the store, deleting it if it has
 * no records. Between those calls the accessors read and write records as raw bytes, as text in
 * the platform default encoding, or as longs stored as decimal text.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreHelper {
  protected static RecordStorage store = null;
  protected  static int openCount = 0;


  public RecordStoreHelper(String storeName, boolean create, boolean rms) throws Exception {
    // Only the first helper opens the store; later ones just share it and raise the count, so
    // their store name is not used while a store is open.
    if (store == null) {
      store = StorageLocations.openStore(storeName, create, rms);
      if (store == null) {
        throw new RecordStoreException("Couldn't open record store");
      }
    }
    openCount++;



  }

  public RecordStoreHelper(String storeName, boolean create) throws Exception {
    if (store == null) {
      store = StorageLocations.openStore(storeName, create);
    

      if (store == null) {
        throw new RecordStoreException("Couldn't open record store");
      }
    }
    openCount++;
  }

  /**
   * Closes repeatedly until closeStore throws, then deletes by name, ignoring any error. It then
   * clears the count and the shared reference, so the next helper opens afresh.
   */
  public void purgeStore(String recordStore) throws RecordStoreException {
    try {
      while (true) {
        store.closeStore();
      }
    } catch (Exception closeEx) {
        try {
          store.deleteStore(recordStore);
	    } catch (Exception deleteEx) {
    	
	    }
        openCount = 0;
        store = null;
    }
  }


  public final int appendRecord(byte[] data) throws RecordStoreNotOpenException,
      RecordStoreException {
    return store.addRecord(data, 0, data.length);
  }

  public final void replaceRecord(int recordId, byte[] data) throws
      RecordStoreNotOpenException, RecordStoreException {
    store.setRecord(recordId, data, 0, data.length);
  }

  /**
   * True when the shared store is an RmsStore.
   */
  public boolean isFallbackStore() {
	   return store instanceof RmsStore;
	    
	  
  }
  public final byte[] readRecord(int recordId) throws RecordStoreNotOpenException,
      RecordStoreException {
    return store.getRecord(recordId);
  }

  public final void deleteRecord(int recordId) throws RecordStoreNotOpenException,
      RecordStoreException {
    store.deleteRecord(recordId);
  }

  public final int getSizeAvailable() throws RecordStoreException {
    return store.getSizeAvailable();
  }

  /**
   * Returns an empty string for a null record, an empty record or any exception, such as an
   * unknown record id, so callers cannot tell these cases apart.
   */
  public final String readRecordAsString(int recordId) {
    try {
      byte[] data = store.getRecord(recordId);
      if (data == null)
        return ("");

      String ret = new String(data);
      if (ret.length() != 0) {
        return ret;
      } else {
        return ("");
      }
    } catch (Exception ex) {
      return "";
    }
  }

  public final int appendString(String value) throws Exception{
    byte[] bytes = value.getBytes();
    return store.addRecord(bytes, 0, bytes.length);
  }

  public final void replaceString(int recordId, String newValue) throws Exception {
    byte[] bytes = newValue.getBytes();
    store.setRecord(recordId, bytes, 0, bytes.length);
  }

  public void close() throws RecordStoreNotOpenException, RecordStoreException {
    // The count never goes below 0, so surplus close calls still reach the zero branch.
    if (openCount != 0) {
      openCount--;
    }
    if (openCount == 0) {
      // hack !!
      if (store.getNumRecords() == 0) {
        // The name is read while the store is still open and then used to delete it after closing.
        String recordStore = store.getName();
        store.closeStore();
        store.deleteStore(recordStore);
      } else {
        store.closeStore();
      }


      // Clearing the shared reference makes the next constructor open the store again.
      store = null;
    }
  }

  public final long readRecordAsLong(int recordId) throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException, NumberFormatException {
    // Parses the record's text as a decimal number: the bytes 42 give 42, and non-numeric text
    // throws NumberFormatException.
    return Long.parseLong(new String(store.getRecord(recordId)));
  }

  public final int appendLong(long value) throws RecordStoreNotOpenException,
      RecordStoreException {
    // Stores the decimal text, so -7 becomes the two bytes of "-7", which readRecordAsLong can
    // parse back.
    byte[] bytes = Long.toString(value).getBytes();
    return store.addRecord(bytes, 0, bytes.length);
  }

  public final void  replaceLong(int recordId, long newValue) throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
    byte[] bytes = Long.toString(newValue).getBytes();
    store.setRecord(recordId, bytes, 0, bytes.length);
  }


  
}
