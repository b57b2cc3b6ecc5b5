import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

/**
 * RecordStoreFile provides a simple block format for
 * storing data, instead of each record being a single file's
 * data.
 */
public class RecordStoreFile implements RecordStoreWrapper3
{

    /**
     * A zero length buffer. This is used so many times creating a small
     * number of arrays of zero length can be freed up.
     */
    private static final byte [] EMPTY = new byte[0];

    /**
     * Offset in the file where the next new block is appended
     */
    private int nextOffset;

    /**
     * The file offset of each block, 0 if the entry holds no block.
     */
    private int [] blockOffsets;

    /**
     * Each block logically is represented by
     * -1 if it is free (a hole)
     * > -1 if it is full of data. The value is how much data is stored
     * 
     */
    private int [] blockFlags;

    /**
     * Used to indicate how long the block is actually.
     * This will always be 256 byte boundaries.
     * If it is -1, the entry isn't used.
     */
    private int [] blockLengths;

    private int recordCount;
    private static byte[] ZERO_PAGE = new byte[256];
    private StorageFileConnection file=null;

    /**
     * Create a new record file on the filesystem
     *
     * @param fileName the path and name of the file
     * @param create indicate if a new file should be created, or not
     */
    private RecordStoreFile(String fileName, boolean create)
       throws RecordStoreException,
               RecordStoreFullException,
               RecordStoreNotFoundException
    {
        try {
    	    if (create) createFolder(MediaPaths.getPhotosPath());
            open(MediaPaths.getPhotosPath() + fileName,create);
        } catch (Exception e) {
           try {
    	    if (create) createFolder(MediaPaths.getPicturesPath());
            open(MediaPaths.getPicturesPath() + fileName,create);
           } catch (RecordStoreNotFoundException e2){
                 throw new RecordStoreNotFoundException();
           } catch (Exception e2){
                 throw new RecordStoreException();
           }
       }
    }


    /**
     * Add another 256 entries to the index, moving any data blocks
     * that the larger index overlaps to the end of the file
     */
    private void expandTables() throws RecordStoreException
    {
        int amount = 256;   //entries to add (per increase)
        int newOffsets[] = new int[blockOffsets.length + amount];
        int newFlags[] = new int[blockFlags.length + amount];
        int newLengths[] = new int[blockLengths.length + amount];

        int n = blockOffsets.length;
        for (int i=0;i<n;i++)
        {
            newOffsets[i] = blockOffsets[i];
            newFlags[i] = blockFlags[i];
            newLengths[i] = blockLengths[i];
        }

        blockOffsets = newOffsets;
        blockFlags = newFlags;
        blockLengths = newLengths;
        
        //move all data blocks to the new location
        //the new location will start at header + expanded table size (including new entries)

        int moveto = 8 + (n*12) + (amount*12); //old table + new table
        if (moveto > nextOffset) throw new RecordStoreException();

        int newSpaceAvailable=0;
        for (int i=0;i<n;i++)
        {

            int pos = blockOffsets[i];
            if (pos != 0)
                if (pos < moveto)
                {
                    //the hard part. Need to move data around
                    //move the data out. Copy row data to temp. Clear location on the disk.
                    //Copy from temp to the new location, update offsets, and write if necessary.

                    //the part of the block past the new table stays behind as a free block
                    if ((pos + blockLengths[i]) > moveto)
                    {
                        newSpaceAvailable = (pos + blockLengths[i]) - moveto;
                    }

                    if (blockFlags[i] != -1)
                    {
                        if (blockFlags[i] != 0 )
                        {
                            byte [] temp = new byte[blockLengths[i]];
                            readBlock(pos, temp, 0, blockLengths[i]);

                            writeEntry(i+1,nextOffset, blockFlags[i], blockLengths[i]);
                            writeBlock(nextOffset,temp, 0, blockLengths[i]);
                            nextOffset = nextOffset + blockLengths[i];
                            temp = null;

                        } else{
                            writeEntry(i+1,nextOffset, 0, blockLengths[i]);
                            writeZeros(nextOffset, blockLengths[i]);
                            nextOffset = nextOffset + blockLengths[i];

                        }

                    } else{
                        writeEntry(i+1,0, -1, 0);
                    }
                }
        }

        writeHeader();
        writeIndex(n);
        if (newSpaceAvailable != 0)
           writeEntry(n+1,moveto, -1, newSpaceAvailable);

    }



    /**
     * Split a block available, allocating the new part to the entry and
     * making the other part a new block
     *
     * @param offset the block entry to change
     * @param length the size of the section to allocate (leaving the rest free
     */
    private final void splitBlock(int offset, int length) throws RecordStoreException
    {
        int num = blockOffsets[offset-1];
        int oldsize = blockLengths[offset-1];
        int freeid = 0;

        freeid = findFreeId();
        writeEntry(freeid, num+length, -1, oldsize - length);
        writeEntry(offset, num, 0, length);
    }


    /**
     * Add a new record. An adequate sized block will be found
     * in the existing table. The value for recordSize, will match what is
     * returned by getSize (where applicable)
     *
     * @param recordData data to write
     * @param offset where to start the data from in the array
     * @param length how much data to write
     * @return the record id of the new record
     */
    public int addRecord(byte[] recordData, int offset, int length)
    throws RecordStoreNotOpenException, RecordStoreException, RecordStoreFullException
    {
        int result = 0;
        synchronized(this)
        {
            if (file==null)  throw new RecordStoreNotOpenException();
            int l = (length >> 8) + 1;
            int size = l << 8;
            int id = findBlock(size);  //the id will be reserved here

            int pos = blockOffsets[id-1];  //no id error checking needed
            if (pos == 0)
            {
                writeZeros(nextOffset, size); //we're almost zeroing all of the record
                pos = nextOffset;
                nextOffset = nextOffset + size;
            }

            writeEntry(id, pos, length, size);

            recordCount++;
            writeHeader(); // be sure to save all of these
            writeBlock(pos,recordData, offset, length);
            result = id;
        }

        return result;
    }

    public void closeStore() throws RecordStoreNotOpenException, RecordStoreException {
        try {
            if (file==null) throw new RecordStoreNotOpenException();
            file.close();
            file=null;
        } catch (IOException e){
            throw new RecordStoreException();
        }
    }


    private void createFolder(String path) {
        try {
                file = (StorageFileConnection) MediaPaths.openConnection(path);
                if(!file.exists()) {
                    file.mkdir();
                    file.close();
            }
        } catch(Exception io) {
        }
    }


    /**
     * Create the table for the first record on an empty table
     *
     */
    private final void initEmpty() throws RecordStoreException
    {
        recordCount = 0;
        nextOffset = 3080;
        blockOffsets = new int[256];
        blockFlags = new int[256];
        blockLengths = new int[256];

        //set the base information: recordcount, offset to next record, record info
        writeHeader();
        writeIndex(0);
    }


    /**
     * Delete the record by id
     *
     * @param recordId the record to lose
     */
    public void deleteRecord(int recordId)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException{
        synchronized(this)
        {
            checkRecordId(recordId);
            int pos = blockOffsets[recordId-1];
            int len = blockLengths[recordId-1];

            freeBlock(recordId);
            recordCount--;
            writeHeader(); // be sure to save both of these
        }
    }


    /**
     * Delete all traces of this record store.
     *
     * @param recordStoreName the record store to wipe out
     */
    public void deleteStore(String recordStoreName)
    throws RecordStoreException, RecordStoreNotFoundException
    {
        String fileName = MediaPaths.getPhotosPath()+recordStoreName;
        try  {
            //an open store of another name is closed, and the named one is opened
            if (file==null || !recordStoreName.equals(file.getName())){
                if (file!=null) file.close();
                file = (StorageFileConnection) MediaPaths.openConnection(fileName);
            }
            if (!file.exists()) {
               throw new RecordStoreNotFoundException();
            }
            file.setHidden(false);
            file.delete();
            file.close();
            file = null;

            recordCount = 0;
            nextOffset = 0;
            blockOffsets = null;
            blockFlags = null;
            blockLengths = null;


        }
        catch (Exception ex){
            throw new RecordStoreException();
        }
    }


    /**
     * Free the block, first checking to see if the block infront or behind it are free.
     * If so then merge the two (or three together). If the block is at the end of the file move
     * the 'NextOffset' pointer back to the start of the freed block
     *
     * 
     * @param recordId the record to free up.
     */
    private final void freeBlock(int recordId) throws RecordStoreException
    {
        //before freeing up, merge any previous or following free blocks to this
        //if possible.

        int pos = blockOffsets[recordId-1];
        int len = blockLengths[recordId-1];
        pos = pos + len; //change in length so that we can compare to following blocks
        int freePrevious =-1;    //if there's no free block 'prev'
        int freeNext = -1;

        int i=0;
        int j = 0;
        while (j != -1)  //stops after the first unused entry
        {
            //find a block that ends where this one starts
            j = blockLengths[i];
            int thisblock = blockOffsets[i] + j;
            if (thisblock ==  blockOffsets[recordId-1])
            {
                freePrevious = i;
                break;
            }
            i++;
        }

        i=0;
        while (blockLengths[i] != -1)
        {
            //find a block that starts where this one ends
            if (blockOffsets[i]== pos) //len means start of next block
            {
                freeNext = i; //id of block perhaps
                break;
            }
            i++;
        }


        int offset = blockOffsets[recordId-1];
        int size = blockLengths[recordId-1];
        int freeid = recordId-1; //the index location

        //two free blocks touching. Merge the blocks into 1 free block

        if (freePrevious != -1)
        {
            if (blockFlags[freePrevious] == -1)
            {
                //merge it all together into 1 call
                size = size + blockLengths[freePrevious];
                offset = blockOffsets[freePrevious];
                freeid = freePrevious; //reserve the free location
                writeEntry(recordId, 0, -1, 0);

            }

        }

        if (freeNext != -1)
        {
            if (blockFlags[freeNext] == -1)
            {
                //merge it all together into 1 call
                size = size + blockLengths[freeNext];
                writeEntry(freeNext+1, 0, -1, 0);
            }
        }



        if ( (offset + size) ==  nextOffset)
        {
            // the free space is at the end of the file.
            //roll back nextOffset and reset the entry to nothing
            nextOffset = nextOffset - size;
            writeHeader();
            offset = 0;
            size = 0;
        }

        writeEntry(freeid+1, offset, -1, size);

    }


    /**
     * Make the index blank
     *
     * @param pos where to start clearing from.
     */
    private final void writeIndex(int pos) throws RecordStoreException
    {
        int len = 256;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(len * 12);

        DataOutputStream dos = new DataOutputStream(baos);
        try  {
            for (int i = pos;i<pos + len;i++)
            {
                dos.writeInt(0);
                dos.writeInt(-1);
                dos.writeInt(-1);
                this.blockOffsets[i] = 0;
                this.blockFlags[i] = -1;
                this.blockLengths[i] = -1;
            }
            dos.flush();
            OutputStream os = file.openOutputStream(8 + (pos * 12));
            os.write(baos.toByteArray());
            os.close();
            dos.close();
            baos.close();
            dos = null;
            baos = null;
           os = null;
        } catch (IOException e)  {
            throw new RecordStoreException();
        }
    }


    /**
     * Locate a block for the size requested in the block
     *
     * When we search through the tables, we need to keep an eye out for a few things
     * 1. a block that is EXACTLY the size we want. Our job is finished
     * 2. whether we've filled up our entire table or not; needed later for expanding
     * 3. how big an empty space is. If they don't have an exact match
     *      we may need to move to the next largest
     * 4. Mark down any deleted records that can be reused in their entirety
     *
     *
     *
     * @param sizeNeeded how much size we need to find.
     * @return the available block.
     */
    private final int findBlock(int sizeNeeded) throws RecordStoreException
    {
        int i=0;
        int freeid = -1;
        int reuse = -1;
        int leastWaste = Integer.MAX_VALUE;
        while (true)
        {
            if (blockFlags[i] == -1)
            {
                int len = blockLengths[i];

                if (len == sizeNeeded)
                {
                    //found the block we want. Stop now.
                    return i + 1;
                }

                if (len > sizeNeeded)
                {
                    if (leastWaste > len)
                    {
                        leastWaste = len;
                        freeid = i;
                    }
                }else{
                    if (len == 0)
                    {
                        reuse = i;
                    }
                }
                //we found one that is bigger than what we wanted.
                //or zero length
                i++;
                if (len == -1) //if we reach the end of the table
                {
                    //there's 3 cases.
                    //we've got a bigger size
                    //we've got a reusable entry
                    //we need to expand the table
                    if  (i == blockOffsets.length)
                    {
                        if (freeid == -1 && reuse == -1)
                        {
                            expandTables();
                        }
                    }

                    if (freeid != -1)
                    {
                        //split the block up into two seperate block
                        //offset and offset+length
                        //the offset part is used. The other bit
                        //needs to be a new entry somewhere

                        splitBlock(freeid+1, sizeNeeded);
                        return freeid+1;
                    }

                    if (reuse != -1)
                    {
                        return reuse +1;
                    }

                    
                    return i;
                }

            }else{
                i++;
            }
        }
    }


    /**
     * Returns the name of the name of the opened record
     *
     * @return name of the record store
     */
    public String getName ()
    throws RecordStoreNotOpenException
    {
        synchronized (this)
        {
            if (file==null || !file.exists())  throw new RecordStoreNotOpenException();
            return file.getName();
        }
    }


    /**
     * Suggests a free block
     * 
     *
     * @return a suggested block id.
     */
    private final int findFreeId() throws RecordStoreException
    {
        int i = 0;
        while (blockOffsets[i] != 0 )
        {
            i++;
        }

        if (i == blockOffsets.length-1) //resize the table
        {
            expandTables();
        }
        return i+1;
    }


    public int getNumRecords() throws RecordStoreNotOpenException
    {
        synchronized(this)
        {
            if (file==null)  throw new RecordStoreNotOpenException();
            return recordCount;
        }
    }


    /**
     * Retrieve a record
     *
     * @param recordId the requested record id
     * @return the found record
     */
    public byte[] getRecord(int recordId)
    throws RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException
    {
        byte[] result;
        synchronized(this)
        {
            checkRecordId(recordId);
            int pos = blockOffsets[recordId-1];


            int len = blockFlags[recordId-1];
            if (len != 0)
            {
                result = new byte[len];
                readBlock(pos, result, 0, len);

            }
            else
                result = EMPTY;

            
        }
        return result;
    }



    /**
     * Get the available size of the storage, capped at 268435455 bytes
     *
     * @return the available size of the record store
     */
    public int getSize()
    throws RecordStoreNotOpenException{

        synchronized(this)
        {
        	if (file==null)  throw new RecordStoreNotOpenException();
        	return (int) (file.availableSize() > 268435455L ? 268435455L : file.availableSize());
        }
    }

    
    /**
     * Check the validity of a record id.
     *
     * @param recordId the id to check
     *
     */
    private final void checkRecordId(int recordId)
    throws RecordStoreNotOpenException, InvalidRecordIDException
    {
        //now then, one record is record index 0
        //table entry for recordId 0
        int rec = recordId - 1;
        if (file==null)  throw new RecordStoreNotOpenException();
        if (rec < 0 || rec > blockFlags.length-1 || blockFlags[rec] == -1)
                throw new InvalidRecordIDException();
    }



    /**
     * Read in the offsets, lengths and flags of the record store
     */
    private final void readIndex()
    throws RecordStoreException, RecordStoreFullException
    {
        int result = 0;
        try
        {
            DataInputStream dis = file.openDataInputStream();

            recordCount = dis.readInt();
            nextOffset = dis.readInt();
            //the table grows by 256 entries before its last entry is used, so it ends with the
            //first 256 whose last entry is still blank (length -1); deleted records don't count
            int capacity = 0;
            do {
                capacity += 256;
                dis.skipBytes(256*12 - 4);
            } while (dis.readInt() != -1);
            dis.close();
            dis = null;
            //the table blocks, offset relative value is 8,0, + 256 blocks long

            this.blockOffsets = new int[capacity];
            this.blockFlags = new int[capacity];
            this.blockLengths = new int[capacity];

            DataInputStream in = file.openDataInputStream();
            in.skipBytes(8);
            byte[] buf = new byte[capacity * 12];
            in.readFully(buf, 0, buf.length);
            ByteArrayInputStream bin = new ByteArrayInputStream(buf);
            DataInputStream din = new DataInputStream(bin);

            for (int i = 0;i<capacity;i++) {
                blockOffsets[i] = din.readInt();
                blockFlags[i] = din.readInt();
                blockLengths[i] = din.readInt();
            }

            bin.close();
            din.close();
            in.close();

            buf = null;
            bin = null;
            in = null;
            din = null;

        }
        catch (IOException ex)
        {
            throw new RecordStoreException("Can't read");
        }
    }



    /**
     * Startup the file system, opening the supplied file.
     * If the file doesn't exist, then create the file
     * and initialise it
     *
     * @param fileName the file to use
     * @param createIfNecessary create the file if necessary, or not
     */
    private void open( String fileName, boolean createIfNecessary) throws Exception
    {

    	file = (StorageFileConnection) MediaPaths.openConnection(fileName);
        if (!file.exists())
        {
            if (createIfNecessary)
            {
                file.create();
                file.setHidden(true);
                initEmpty();
            }
            else
               throw new RecordStoreNotFoundException();
        }
        else
            readIndex();

    }

    /**
     * Create and open a paged record store file
     * @param fileName the name of the file to be created/opened
     * @param createIfNecessary create or not
     * @return a RECORDSTOREWRAPPER for the opened file system
     */
    public static RecordStoreWrapper3 openRecordStore(String fileName,
                                                     boolean createIfNecessary)
                                                     throws RecordStoreException,
                                                             RecordStoreFullException,
                                                             RecordStoreNotFoundException
    {
        return new RecordStoreFile(fileName, createIfNecessary);
    }


    /**
     * Read a block from the files into the buffer
     *
     * @param offset the offset from the start to begin
     * @param buf where to put the contents
     * @param bufoffset where to start putting the contents
     * @param length how much to read
     */
    private int readBlock(int offset, byte[] buf, int bufoffset, int length)
    throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException{
            int result = 0;
            try {
                result = 0;
                DataInputStream in = file.openDataInputStream();
                in.skipBytes(offset);
                in.readFully( buf, bufoffset, length - bufoffset);
                result = length - bufoffset;
                in.close();
                in = null;
            } catch (IOException ex){
                throw new RecordStoreException();
            }
         return result;
    }

    private void writeZeros(int startingpos, int length) throws RecordStoreException {
        //filling with zeros as they probably are
        try {
            OutputStream out = file.openOutputStream(startingpos);
            int ptr = 0;

            while (ptr < length){
                out.write(ZERO_PAGE, 0, 256);
                ptr = ptr + 256;
            }
            out.close();
            out = null;
        } catch (IOException ex){
            throw new RecordStoreException();
        }
    }

    public void setRecord(int recordId, byte[] newData, int offset,
                          int newDataLength)
    throws RecordStoreNotOpenException,
            InvalidRecordIDException,
            RecordStoreException,
            RecordStoreFullException
    {
        synchronized (this)
        {
            checkRecordId(recordId);
            int pos = blockOffsets[recordId-1];
            int size = blockLengths[recordId-1];
            
            if (newDataLength < size)
            {
                //just overwrite, no messing to original file needed
                writeEntry(recordId, pos, newDataLength, size);

            }else
            {
                int l = (newDataLength >> 8) + 1;
                int newSize = l <<8;
                int freeID = findBlock(newSize);
                int freePos = blockOffsets[freeID-1];
                
                if (freePos == 0)
                {
                    writeZeros(nextOffset, newSize);
                    freePos = nextOffset;
                    nextOffset = nextOffset + newSize;
                    writeHeader();
                }
                writeEntry(recordId, freePos, newDataLength, newSize);
                writeEntry(freeID, pos, -1, size);
                pos = freePos;
            }

            writeBlock(pos, newData, offset, newDataLength);
        }
        
    }

    
    /**
     * Write a particular block entry.
     *
     * @param block the id of the block
     * @param pos the offset to write to
     * @param recordLen the length of the record that we're holding
     * @param availLength the size of the block that is reserved
     */
    private void writeEntry(int block, int pos, int recordLen, int availLength)
    throws RecordStoreException
    {
        int idx = block-1;
        blockOffsets[idx] = pos;
        blockLengths[idx] = availLength;
        blockFlags[idx] = recordLen;

        int seekpos = 8 + (idx * 12);

        try
        {
            java.io.OutputStream os = file.openOutputStream(seekpos);

            java.io.DataOutputStream dos = new java.io.DataOutputStream(os);
            dos.writeInt(pos);
            dos.writeInt(recordLen);
            dos.writeInt(availLength);
            dos.close();
            os.close();
            os = null;
            dos = null;
            
        } catch (IOException ex){
            throw new RecordStoreException();
        }
    }



    /**
     * Saves the control record
     */
    private void writeHeader() throws RecordStoreException
    {
        DataOutputStream dos = null;
        try  {
            dos = file.openDataOutputStream();
            dos.writeInt(recordCount);
            dos.writeInt(nextOffset);
            dos.close();
            dos = null;
        } catch (IOException e)  {
            throw new RecordStoreException();
        }
    }

    /**
     * Write a particular set of data to the file.
     * 
     * @param pos the offset to start writing.
     * @param buf the area to read contents from
     * @param offset where to start taking contents from
     * @param length how much data to write.
     */
    private void writeBlock(int pos, byte[] buf, int offset, int length)
    throws InvalidRecordIDException, RecordStoreNotOpenException, RecordStoreException
    {
        DataOutputStream dos = null;
        if (length != 0)
        {
            try  {
                java.io.OutputStream os = file.openOutputStream(pos);
                os.write(buf, offset, length);
                os.close();
                os = null;

            } catch (IOException e)  {
                throw new RecordStoreException();
            }
        }
    }

}
