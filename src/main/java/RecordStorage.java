/*
 * Declares record store operations that mirror the MIDP RecordStore API in javax.microedition.rms,
 * with its checked exceptions. It covers closing or deleting a store, reading its record count,
 * name, free space and next id, and adding, reading, replacing or deleting records by integer id.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public interface RecordStorage
{
    void closeStore() throws RecordStoreNotOpenException, RecordStoreException;
    /**
     * Deletes the named store; this store is not used afterwards.
     */
    void deleteStore(String storageName) throws RecordStoreException, RecordStoreNotFoundException;
    
    int getNumRecords() throws RecordStoreNotOpenException;
    String getName() throws RecordStoreNotOpenException;
    /**
     * Bytes still free for the store to grow, as in RecordStore.getSizeAvailable.
     */
    int getSizeAvailable() throws RecordStoreNotOpenException;
    /**
     * Stores numBytes bytes of obj starting at offset as a new record and returns that record's
     * id.
     */
    int addRecord(byte[] obj, int offset, int numBytes) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException;
    void deleteRecord(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException;
    byte[] getRecord(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException;
    /**
     * Replaces the whole content of record id with minLen bytes taken from mint starting at
     * offset.
     */
    void setRecord(int id, byte[] mint, int offset, int minLen) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException;
    
    /**
     * The id the next addRecord call would be given.
     */
    int getNextRecordId() throws RecordStoreNotOpenException, RecordStoreException;
}
