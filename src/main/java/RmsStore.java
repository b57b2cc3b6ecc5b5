import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreWrapper implements RecordStoreWrapper3 {
    String name = null;
    private RecordStore store = null;

    private RecordStoreWrapper(RecordStore data) {

        this.store = data;
        try {
            this.name = store.getName();
        } catch (RecordStoreNotOpenException e) {}
    }
    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        this.ensureOpen();
        try {
            int result = store.addRecord(data, offset, numBytes);
            store.closeRecordStore();
            store = null;
            return result;
        } catch (RecordStoreException ex) {
            throw ex;
        }
    }
    private void ensureOpen() throws RecordStoreException {
        if (store == null) store = RecordStore.openRecordStore(name, false);
    }
    public void close() throws RecordStoreNotOpenException, RecordStoreException {
        store.closeRecordStore();
        store = null;
    }

    public void deleteRecord(int id) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        this.ensureOpen();
        store.deleteRecord(id);
        store.closeRecordStore();
        store = null;
    }

    public void deleteStore(String name) throws RecordStoreException, RecordStoreNotFoundException {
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

    public static RecordStoreWrapper3 open(String name, boolean create) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
            RecordStore data;
            data = RecordStore.openRecordStore(name, create);
        return new RecordStoreWrapper(data);
    }

    public void setRecord(int existingRecord, byte[] data, int offset, int length) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
        this.ensureOpen();
        try {
            store.setRecord(existingRecord, data, offset, length);
            store.closeRecordStore();
            store = null;
        } catch (RecordStoreException ex) {
            throw ex;
        }
    }
}
