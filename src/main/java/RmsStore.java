/*
 * Wraps a MIDP RecordStore behind the RecordStorage interface; instances are created through open.
 * After closeStore or deleteStore the handle is null, and each later record call first reopens the
 * store by its saved name without creating it. Size and count queries turn a RecordStoreException
 * into 0, and getName turns one into null.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RmsStore implements RecordStorage {
    String name = null;
    private RecordStore store = null;

    private RmsStore(RecordStore data) {

        this.store = data;
        try {
            // The name is kept so ensureOpen can reopen the store after a close; if the store is
            // not open, name stays null.
            this.name = store.getName();
        } catch (RecordStoreNotOpenException e) {}
    }
    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        this.ensureOpen();
        try {
            return store.addRecord(data, offset, numBytes);
        } catch (RecordStoreException ex) {
            throw ex;
        }
    }
    private void ensureOpen() throws RecordStoreException {
        // Passing false means a store deleted in the meantime is not recreated, and
        // openRecordStore then throws RecordStoreNotFoundException.
        if (store == null) store = RecordStore.openRecordStore(name, false);
    }
    public void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
        // Needs an open handle: store is null after a previous close, so a second call in a row
        // throws NullPointerException.
        store.closeRecordStore();
        store = null;
    }

    public void deleteRecord(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        this.ensureOpen();
        store.deleteRecord(id);
    }

    public void deleteStore(String name) throws RecordStoreException, RecordStoreNotFoundException {
        // MIDP refuses to delete a store that is still open, so the store must be closed first;
        // name may differ from this store's own name.
        RecordStore.deleteRecordStore(name);
        store = null;
    }

    public String getName() throws RecordStoreNotOpenException {
        try {
            this.ensureOpen();
            return store.getName();
        } catch (RecordStoreException ex) {
            return null;
        }
    }

    public int getNumRecords() throws RecordStoreNotOpenException {
        try {
            this.ensureOpen();
            return store.getNumRecords();
        } catch (RecordStoreException ex) {
            // If reopening fails, 0 is returned rather than an exception, so callers cannot tell
            // an empty store from a missing one.
            return 0;
        }
    }

    public byte[] getRecord(int id)  throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        this.ensureOpen();
        try {
            return store.getRecord(id);
        } catch (RecordStoreException ex) {
            throw ex;
        }
    }

    public int getSizeAvailable()  throws RecordStoreNotOpenException  {
        try {
            this.ensureOpen();
            return store.getSizeAvailable();
        } catch (RecordStoreException ex) {
            return 0;
        }
    }

    public static RecordStorage open(String name, boolean create) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        return new RmsStore(RecordStore.openRecordStore(name, create));
    }

    public void setRecord(int existingRecord, byte[] data, int offset, int length) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
        this.ensureOpen();
        try {
            store.setRecord(existingRecord, data, offset, length);
        } catch (RecordStoreException ex) {
            throw ex;
        }
    }

    public int getNextRecordId() throws RecordStoreNotOpenException, RecordStoreException {
        this.ensureOpen();
        return store.getNextRecordID();
    }
}
