/*
 * Stores numbered byte records in a single file reached through StorageConnection, as a
 * RecordStorage. The file starts with a 20-byte header (last-modified long, record count, next
 * free data offset, index length), then 12-byte index entries of offset, size and capacity, and
 * record data sits in blocks placed after the index. Each change edits the in-memory arrays and
 * the matching file bytes together through writeHeader and writeIndexEntry, and free blocks are
 * reused, split and merged as records come and go. open must come first; after closeStore or
 * deleteStore the public record methods throw.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class FileRecordStore implements RecordStorage {
    /**
     * Shared 1024-byte buffer: allocateSpace writes it out in chunks to reserve space, and
     * readRecordData reads the bytes it skips into it.
     */
    private static final byte[] padding = new byte[1024];
    /**
     * Null whenever the store is closed or deleted; the public record methods test it to raise
     * RecordStoreNotOpenException.
     */
    private StorageConnection connection;
    private String name;
    private long lastModified;
    /**
     * Number of live records as kept in the header, not the index length, which is
     * recordOffsets.length.
     */
    private int recordCount;
    /**
     * File offset where the next new block is appended; allocateSpace and growIndex move it
     * forward and deleteRecord can pull it back.
     */
    private int nextOffset;
    /**
     * Parallel arrays indexed by record id minus one. A size of -1 marks a free entry, a capacity
     * of -1 marks an entry past the end of the used index that every scan loop stops at, and an
     * offset of 0 marks an entry with no block.
     */
    private int[] recordOffsets;
    private int[] recordSizes;
    private int[] recordCapacities;

    /**
     * With create true any existing store of this name is deleted first, so the returned store
     * starts empty.
     */
    public static RecordStorage open(String name, boolean create) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        return new FileRecordStore(name, create);
    }

    private FileRecordStore(String name, boolean create) throws RecordStoreException, RecordStoreFullException, RecordStoreNotFoundException {
        this.name = name;
        try {
            // With create, the db directory goes through createFolder and an existing store of this
            // name through deleteStore, which clears the name. Failures of deleteStore are ignored,
            // and connect then creates or reads the store.
            if (create) {
                createFolder(StorageLocations.getDbDir());
                try {
                    deleteStore(name);
                } catch (Exception e) {
                }
                this.name = name;
            }
            connect(StorageLocations.getDbDir() + name, create);
        } catch (Exception e2) {
            // Every failure, including RecordStoreNotFoundException when create is false and the
            // file is missing, comes out as a plain RecordStoreException with the original text
            // appended.
            throw new RecordStoreException("FRecordStore:Const " + e2.toString());
        }
    }

    private final OutputStream openOutputStream(long offset) throws RecordStoreException {
        try {
            return this.connection.openOutputStreamAt(offset);
        } catch (Exception e) {
            // On failure the connection is closed and reopened, which rereads the header and
            // replaces the in-memory index with the file's copy, and the open is tried once more.
            try {
                this.connection.close();
                connect(StorageLocations.getDbDir() + this.name, false);
                return this.connection.openOutputStreamAt(offset);
            } catch (Exception e2) {
                throw new RecordStoreException("FRecordStore:openOutputStream Couldn't open OutputStream");
            }
        }
    }

    private final DataOutputStream openDataOutputStream(long offset) throws RecordStoreException {
        return new DataOutputStream(openOutputStream(offset));
    }

    /**
     * Same single reconnect-and-retry as openOutputStream; the stream starts at byte 0 of the
     * file, which is why readRecordData has to skip forward.
     */
    private final InputStream openInputStream() throws RecordStoreException {
        try {
            return this.connection.openInputStream();
        } catch (Exception e) {
            try {
                this.connection.close();
                connect(StorageLocations.getDbDir() + this.name, false);
                return this.connection.openInputStream();
            } catch (Exception e2) {
                throw new RecordStoreException("FRecordStore:openInputStream Couldn't open InputStream");
            }
        }
    }

    private final DataInputStream openDataInputStream() throws RecordStoreException {
        return new DataInputStream(openInputStream());
    }

    /**
     * Borrows this.connection only to make sure the directory exists; it is closed and nulled on
     * every path, Exceptions are swallowed, and other Throwables are rethrown after closing.
     */
    private void createFolder(String path) {
        try {
            this.connection = (StorageConnection) StorageLocations.openConnection(path);
            if (!this.connection.exists()) {
                this.connection.mkdir();
            }
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (Exception e) {
                }
                this.connection = null;
            }
        } catch (Exception e2) {
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (Exception e3) {
                }
                this.connection = null;
            }
        } catch (Throwable th) {
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (Exception e4) {
                }
                this.connection = null;
            }
            throw th;
        }
    }

    /**
     * Leaves this.connection open on success. An existing file has its header and index loaded; a
     * missing one is created and initialized only when create is true, otherwise
     * RecordStoreNotFoundException is thrown.
     */
    private void connect(String path, boolean create) throws Exception {
        this.connection = (StorageConnection) StorageLocations.openConnection(path);
        if (!this.connection.exists()) {
            if (!create) {
                throw new RecordStoreNotFoundException();
            }
            try {
                this.connection.create();
                // Device types 6 and 8 skip setHidden(true); elsewhere its failure is ignored
                if (!(CogSyncService.getDeviceType() == 6 || CogSyncService.getDeviceType() == 8)) {
                    try {
                        this.connection.setHidden(true);
                    } catch (Exception e) {
                    }
                }
                initializeStore();
            } catch (Exception e2) {
                throw e2;
            }
        } else {
            readHeader();
        }
    }

    /**
     * Writes a fresh header and a 256-entry index of cleared entries; clearIndexRange takes
     * 1-based bounds, so (1, 256) covers entries 0 through 255.
     */
    private void initializeStore() throws RecordStoreException {
        // Free space below 68628 is refused as full
        if (this.connection.availableSize() < 68628) {
            throw new RecordStoreException(ShoZu.localizer.getString("fsfullerror"));
        }
        this.lastModified = System.currentTimeMillis();
        this.recordCount = 0;
        // 3092 is 20 header bytes plus 256 index entries of 12 bytes, so the first data block
        // begins right after the index.
        this.nextOffset = 3092;
        this.recordOffsets = new int[256];
        this.recordSizes = new int[256];
        this.recordCapacities = new int[256];
        writeHeader();
        clearIndexRange(1, 256);
    }

    /**
     * Reads the header and then numRecords entries, in the layout writeHeader and writeIndexEntry
     * produce; the arrays are sized from the file, so a grown index comes back at its grown
     * length.
     */
    private void readHeader() throws Exception {
        DataInputStream is = null;
        try {
            is = openDataInputStream();
            this.lastModified = is.readLong();
            this.recordCount = is.readInt();
            this.nextOffset = is.readInt();
            int numRecords = is.readInt();
            this.recordOffsets = new int[numRecords];
            this.recordSizes = new int[numRecords];
            this.recordCapacities = new int[numRecords];
            for (int i = 0; i < numRecords; i++) {
                this.recordOffsets[i] = is.readInt();
                this.recordSizes[i] = is.readInt();
                this.recordCapacities[i] = is.readInt();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    /**
     * connection is nulled even when close fails, so later calls treat the store as not open.
     */
    public void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
        if (this.connection == null) {
            throw new RecordStoreNotOpenException();
        }
        try {
            this.connection.close();
        } catch (IOException e) {
            throw new RecordStoreException(e.getMessage());
        } finally {
            this.connection = null;
        }
    }

    /**
     * Only the store's own name is accepted. Whether the delete succeeds or fails, the finally
     * block closes the connection and clears every field, and any failure, a missing file
     * included, surfaces as RecordStoreException.
     */
    public void deleteStore(String storeName) throws RecordStoreException, RecordStoreNotFoundException {
        if (!storeName.equals(this.name)) {
            throw new RecordStoreException("Record store " + this.name + " can't delete record store " + storeName);
        }
        String path = StorageLocations.getDbDir() + this.name;
        try {
            if (this.connection == null) {
                // A closed store reopens its file just for the delete.
                this.connection = (StorageConnection) StorageLocations.openConnection(path, StorageLocations.defaultMode);
            }
            if (!this.connection.exists()) {
                throw new RecordStoreNotFoundException();
            }
            // Device type 6 skips setHidden(false)
            if (CogSyncService.getDeviceType() != 6) {
                try {
                    this.connection.setHidden(false);
                } catch (IOException e) {
                }
            }
            this.connection.delete();
        } catch (Exception e3) {
            throw new RecordStoreException("FRecordStore:deleteRecordStore " + e3.toString());
        } finally {
            if (this.connection != null) {
                try {
                    this.connection.close();
                } catch (IOException e4) {
                }
                this.connection = null;
            }
            this.name = null;
            this.lastModified = 0;
            this.recordCount = 0;
            this.nextOffset = 0;
            this.recordOffsets = null;
            this.recordSizes = null;
            this.recordCapacities = null;
        }
    }

    public String getName() throws RecordStoreNotOpenException {
        if (this.connection != null) {
            return this.name;
        }
        throw new RecordStoreNotOpenException();
    }

    public synchronized int getNumRecords() throws RecordStoreNotOpenException {
        if (this.connection == null) {
            throw new RecordStoreNotOpenException();
        }
        return this.recordCount;
    }

    public synchronized int getSizeAvailable() throws RecordStoreNotOpenException {
        if (this.connection == null) {
            throw new RecordStoreNotOpenException();
        }
        // availableSize is a long; values above 268435455 are capped so the cast to int stays
        // positive.
        return (int) (this.connection.availableSize() > 268435455 ? 268435455 : this.connection.availableSize());
    }

    /**
     * The returned id is the chosen index slot plus one, so ids start at 1.
     */
    public synchronized int addRecord(byte[] data, int offset, int size) throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException {
        int spot;
        if (this.connection == null) {
            throw new RecordStoreNotOpenException();
        }
        // Rounds up to the next multiple of 256 strictly above size: 100 gives 256, 256 gives 512,
        // and 0 gives 256.
        int blockSize = ((size >> 8) + 1) << 8;
        spot = findSlot(blockSize);
        int recordOffset = this.recordOffsets[spot];
        // An offset of 0 means findSlot chose an entry without a block, so a new block is appended
        // at nextOffset, which allocateSpace advances.
        if (recordOffset == 0) {
            recordOffset = this.nextOffset;
            allocateSpace(blockSize);
        }
        this.recordCount++;
        // The header is written before the index entry, putting the new count and any advanced
        // nextOffset on disk.
        writeHeader();
        writeIndexEntry(spot, recordOffset, size, blockSize);
        writeRecordData(spot, data, offset, size);
        spot++;
        return spot;
    }

    /**
     * Scans up to the first capacity -1 entry. Among free entries an exact capacity match is
     * returned at once; otherwise the smallest larger block wins, then an entry with capacity 0,
     * then the stop position itself. Example: free blocks of 512 and 1024 and a request of 256
     * pick the 512 block, which is split into 256 for the caller and a free 256 remainder.
     */
    private final int findSlot(int size) throws RecordStoreException {
        int recycleIndex = -1;
        int recycleScore = Integer.MAX_VALUE;
        int freeIndex = -1;
        int index = 0;
        while (this.recordCapacities[index] != -1) {
            if (this.recordSizes[index] == -1) {
                if (this.recordCapacities[index] == size) {
                    return index;
                }
                if (this.recordCapacities[index] == 0) {
                    freeIndex = index;
                } else if (recycleScore > this.recordCapacities[index] && this.recordCapacities[index] > size) {
                    recycleIndex = index;
                    recycleScore = this.recordCapacities[index];
                }
            }
            index++;
        }
        if (recycleIndex != -1) {
            int i = findEmptyIndex();
            // The chosen block is cut to size and given size 0 so it no longer counts as free; the
            // remainder becomes a new free entry at offset + size. findEmptyIndex ran before this
            // write and can't pick recycleIndex, whose offset is non-zero.
            writeIndexEntry(recycleIndex, this.recordOffsets[recycleIndex], 0, size);
            writeIndexEntry(i, this.recordOffsets[recycleIndex] + size, -1, recycleScore - size);
            return recycleIndex;
        } else if (freeIndex != -1) {
            return freeIndex;
        } else {
            // Handing out the last array slot would leave no capacity -1 entry after it for the
            // scans to stop at, so the index grows by 256 first.
            if (index == this.recordOffsets.length - 1) {
                growIndex();
            }
            return index;
        }
    }

    /**
     * Returns the first entry whose offset is 0, either a hole left by merging or an unused entry,
     * growing the index on the same last-slot rule as findSlot.
     */
    private int findEmptyIndex() throws RecordStoreException {
        int index = 0;
        while (this.recordOffsets[index] != 0) {
            index++;
        }
        if (index == this.recordOffsets.length - 1) {
            growIndex();
        }
        return index;
    }

    /**
     * Allocates an array of the stored size and fills it from the file; a stored size of 0 yields
     * an empty array without touching the file.
     */
    public synchronized byte[] getRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        byte[] tempBytes;
        checkRecordId(recordId);
        tempBytes = new byte[this.recordSizes[recordId - 1]];
        if (this.recordSizes[recordId - 1] != 0) {
            readRecordData(recordId - 1, tempBytes, 0, tempBytes.length);
        }
        return tempBytes;
    }

    /**
     * If the data fits the current capacity only the size changes and the bytes are overwritten in
     * place. Otherwise a block is found as in addRecord, the old block is handed to the found slot
     * as a free entry, and recordId - 1 is pointed at the new block, so the record keeps its id.
     */
    public synchronized void setRecord(int recordId, byte[] newData, int offset, int size) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException, RecordStoreFullException {
        checkRecordId(recordId);
        if (size <= this.recordCapacities[recordId - 1]) {
            writeIndexEntry(recordId - 1, this.recordOffsets[recordId - 1], size, this.recordCapacities[recordId - 1]);
        } else {
            int blockSize = ((size >> 8) + 1) << 8;
            int slot = findSlot(blockSize);
            int recordOffset = this.recordOffsets[slot];
            if (recordOffset == 0) {
                recordOffset = this.nextOffset;
                allocateSpace(blockSize);
                // Persists the advanced nextOffset; when findSlot reused a block it already wrote
                // the entries it changed.
                writeHeader();
            }
            // This must run before the next line, because both read recordOffsets[recordId - 1]
            // and the next line overwrites it.
            writeIndexEntry(slot, this.recordOffsets[recordId - 1], -1, this.recordCapacities[recordId - 1]);
            writeIndexEntry(recordId - 1, recordOffset, size, blockSize);
        }
        writeRecordData(recordId - 1, newData, offset, size);
    }

    /**
     * Frees the record's block, merges it with an adjacent free block found by offset arithmetic,
     * and pulls nextOffset back when the result is the last block in the file. Example: freeing a
     * 256-byte block at 3092 while nextOffset is 3348 sets nextOffset to 3092 and leaves the entry
     * as (0, -1, 0).
     */
    public synchronized void deleteRecord(int recordId) throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
        checkRecordId(recordId);
        int recordOffset = this.recordOffsets[recordId - 1];
        int recordSize = this.recordCapacities[recordId - 1];
        // Merge with a free block that ends where this record starts
        int precedingIndex = 0;
        while (true) {
            if (this.recordCapacities[precedingIndex] == -1) {
                break;
            } else if (this.recordOffsets[precedingIndex] + this.recordCapacities[precedingIndex] == this.recordOffsets[recordId - 1]) {
                if (this.recordSizes[precedingIndex] == -1) {
                    // The deleted entry becomes an empty hole and the merged free block is tracked
                    // under the preceding entry's id from here on.
                    writeIndexEntry(recordId - 1, 0, -1, 0);
                    recordId = precedingIndex + 1;
                    recordOffset = this.recordOffsets[precedingIndex];
                    recordSize += this.recordCapacities[precedingIndex];
                }
                break;
            } else {
                precedingIndex++;
            }
        }
        // Merge with a free block that starts where this record ends
        int followingIndex = 0;
        while (true) {
            if (this.recordCapacities[followingIndex] == -1) {
                break;
            } else if (this.recordOffsets[recordId - 1] + this.recordCapacities[recordId - 1] == this.recordOffsets[followingIndex]) {
                if (this.recordSizes[followingIndex] == -1) {
                    recordSize += this.recordCapacities[followingIndex];
                    writeIndexEntry(followingIndex, 0, -1, 0);
                }
                break;
            } else {
                followingIndex++;
            }
        }
        // The file is not shortened; those tail bytes are overwritten by later appends at
        // nextOffset.
        if (recordOffset + recordSize == this.nextOffset) {
            this.nextOffset -= recordSize;
            recordOffset = 0;
            recordSize = 0;
        }
        writeIndexEntry(recordId - 1, recordOffset, -1, recordSize);
        this.recordCount--;
        writeHeader();
    }

    /**
     * Writes only the 20-byte header at offset 0; index entries go out one at a time through
     * writeIndexEntry. The fourth field is the index length, which readHeader uses to size its
     * arrays.
     */
    private void writeHeader() throws RecordStoreException {
        DataOutputStream os = null;
        try {
            os = openDataOutputStream(0);
            os.writeLong(this.lastModified);
            os.writeInt(this.recordCount);
            os.writeInt(this.nextOffset);
            os.writeInt(this.recordOffsets.length);
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException ex) {
            RecordStoreException recordStoreException = new RecordStoreException("FRecordStore:writeHeader Couldn't write header");
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e2) {
                }
            }
            throw recordStoreException;
        } catch (Throwable th) {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e3) {
                }
            }
            throw th;
        }
    }

    /**
     * Adds 256 index entries. The larger index overlaps the first data blocks, so each block
     * starting below the new index end is moved to nextOffset before clearIndexRange overwrites
     * that region. Example: growing from 256 to 512 entries puts the index end at 20 + 512 * 12 =
     * 6164.
     */
    private void growIndex() throws RecordStoreException {
        int[] tempOffsets = this.recordOffsets;
        int[] tempSizes = this.recordSizes;
        int[] tempCapacities = this.recordCapacities;
        this.recordOffsets = new int[(tempOffsets.length + 256)];
        this.recordSizes = new int[(tempSizes.length + 256)];
        this.recordCapacities = new int[(tempCapacities.length + 256)];
        System.arraycopy(tempOffsets, 0, this.recordOffsets, 0, tempOffsets.length);
        System.arraycopy(tempSizes, 0, this.recordSizes, 0, tempSizes.length);
        System.arraycopy(tempCapacities, 0, this.recordCapacities, 0, tempCapacities.length);
        int indexEnd = 20 + (this.recordOffsets.length * 12);
        int orphanedBytes = 0;
        // Blocks overlapping the enlarged index area are moved to the end of the file
        for (int i = 0; i < tempOffsets.length; i++) {
            if (this.recordOffsets[i] != 0 && this.recordOffsets[i] < indexEnd) {
                if (this.recordOffsets[i] + this.recordCapacities[i] > indexEnd) {
                    // The bytes of a straddling block that lie past indexEnd stay outside the
                    // index and are registered as a free block after the loop.
                    orphanedBytes = (this.recordOffsets[i] + this.recordCapacities[i]) - indexEnd;
                }
                // Free blocks in the region are dropped, size 0 blocks get fresh space, and blocks
                // holding data are read out and rewritten at nextOffset.
                if (this.recordSizes[i] == -1) {
                    writeIndexEntry(i, 0, -1, 0);
                } else if (this.recordSizes[i] == 0) {
                    writeIndexEntry(i, this.nextOffset, 0, this.recordCapacities[i]);
                    allocateSpace(this.recordCapacities[i]);
                } else {
                    // The whole capacity is copied, not just the size, so the moved block keeps
                    // its full length.
                    byte[] tempRecord = new byte[this.recordCapacities[i]];
                    readRecordData(i, tempRecord, 0, tempRecord.length);
                    writeIndexEntry(i, this.nextOffset, this.recordSizes[i], this.recordCapacities[i]);
                    writeRecordData(i, tempRecord, 0, tempRecord.length);
                    this.nextOffset += this.recordCapacities[i];
                    tempRecord = null;
                }
            }
        }
        writeHeader();
        clearIndexRange(tempOffsets.length + 1, tempOffsets.length + 256);
        // Written after clearIndexRange, which would otherwise reset it; it takes the first new
        // slot, index tempOffsets.length.
        if (orphanedBytes != 0) {
            writeIndexEntry(tempOffsets.length, indexEnd, -1, orphanedBytes);
        }
    }

    /**
     * Bounds are 1-based and inclusive: entries start - 1 through end - 1 are set to (0, -1, -1)
     * in memory and in one sequential write beginning at 20 + (start - 1) * 12.
     */
    private void clearIndexRange(int start, int end) throws RecordStoreException {
        DataOutputStream os = null;
        try {
            os = openDataOutputStream(20 + ((start - 1) * 12));
            for (int i = start - 1; i < end; i++) {
                this.recordOffsets[i] = 0;
                this.recordSizes[i] = -1;
                this.recordCapacities[i] = -1;
                os.writeInt(0);
                os.writeInt(-1);
                os.writeInt(-1);
            }
        } catch (IOException ex) {
            throw new RecordStoreException(ex.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Keeps memory and file in step for one entry at its fixed position 20 + index * 12; entry 2,
     * for example, occupies bytes 44 to 55.
     */
    private void writeIndexEntry(int index, int offset, int size, int capacity) throws RecordStoreException {
        DataOutputStream os = null;
        try {
            os = openDataOutputStream(20 + (index * 12));
            this.recordOffsets[index] = offset;
            this.recordSizes[index] = size;
            this.recordCapacities[index] = capacity;
            os.writeInt(offset);
            os.writeInt(size);
            os.writeInt(capacity);
        } catch (IOException ex) {
            throw new RecordStoreException(ex.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Refuses with the localized fsfullerror text when free space is below sz; otherwise writes sz
     * bytes from the padding buffer at nextOffset in chunks of its length and advances nextOffset
     * by sz. Example: 2560 is written as 1024, 1024, then 512.
     */
    private void allocateSpace(int sz) throws RecordStoreException {
        long available = this.connection.availableSize();
        if (available < sz) {
            throw new RecordStoreException(ShoZu.localizer.getString("fsfullerror"));
        }
        OutputStream os = null;
        try {
            os = openOutputStream(this.nextOffset);
            int size = sz;
            while (size > padding.length) {
                os.write(padding, 0, padding.length);
                size -= padding.length;
            }
            os.write(padding, 0, size);
            this.nextOffset += sz;
        } catch (IOException ex) {
            throw new RecordStoreException(ex.getMessage());
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Writes at the entry's block offset, so the index entry must already point at the block; a
     * size of 0 opens no stream.
     */
    private void writeRecordData(int index, byte[] data, int offset, int size) throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException {
        if (size != 0) {
            OutputStream out = null;
            try {
                out = openOutputStream(this.recordOffsets[index]);
                out.write(data, offset, size);
            } catch (IOException ex) {
                throw new RecordStoreException(ex.getMessage());
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * The input stream starts at byte 0, so it reads and discards up to the record's offset first.
     * Each read goes on until its bytes are all in, and the result is size.
     */
    private int readRecordData(int index, byte[] data, int offset, int size) throws RecordStoreException {
        DataInputStream rafin = null;
        try {
            rafin = openDataInputStream();
            int padOffset;
            // Example: a block at offset 3092 is reached by three 1024-byte reads and a final read
            // of 20.
            for (padOffset = this.recordOffsets[index]; padOffset > padding.length; padOffset -= padding.length) {
                rafin.readFully(padding, 0, padding.length);
            }
            rafin.readFully(padding, 0, padOffset);
            rafin.readFully(data, offset, size);
            return size;
        } catch (IOException ex) {
            throw new RecordStoreException(ex.getMessage());
        } finally {
            if (rafin != null) {
                try {
                    rafin.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Ids are 1-based; an id is valid when it lies within the index and its entry is not free, so
     * a size 0 entry still counts as a record.
     */
    private void checkRecordId(int id) throws RecordStoreNotOpenException, InvalidRecordIDException {
        if (this.connection == null) {
            throw new RecordStoreNotOpenException();
        } else if (id < 1 || id > this.recordOffsets.length || this.recordSizes[id - 1] == -1) {
            throw new InvalidRecordIDException();
        }
    }

    public int getNextRecordId() throws RecordStoreNotOpenException, RecordStoreException {
        return 0;
    }
}
