/*
 * Keeps a work queue of data events whose entries survive restarts in storage record 6. enqueue
 * applies each event's storage effect, appends the event and rewrites the whole record through
 * saveQueue. The constructor rebuilds entries from that record with appendUnsaved, so reloading
 * repeats no storage calls. A consumer calls takeFirst, which blocks while the queue is empty or
 * paused and returns the head without removing it, then calls removeHead with that head's
 * sequence. Each stored entry is an int type followed by three longs: class id, object id and
 * property index.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class PersistentQueue
    extends BlockingQueue
{
    /**
     * Source of objects and class metadata, and holder of the serialized queue in record 6.
     */
    private CogSyncService storage = null;
    /**
     * While true, takeFirst keeps waiting even when entries are queued; after construction only
     * pause, release and resume change it.
     */
    private boolean paused = false;

    public PersistentQueue(CogSyncService storage, boolean paused)
    {
        this.paused = paused;
        this.storage = storage;
        // Loading runs during construction, so storage must already be able to read record 6 and
        // find objects.
        loadQueue();
    }

    private synchronized void loadQueue()
    {
        // Any failure other than an IOException stops loading and keeps the entries restored so
        // far.
        try
        {
            // Record 6 is the one saveQueue rewrites; each entry in it takes 28 bytes (4 + 8 + 8 +
            // 8).
            byte[] data = storage.readRecord(6);

            // A missing or empty record leaves the queue empty.
            if (data == null || data.length <= 0)
            {
                return;
            }

            ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteInput);
            int type = 0;
            long classId = 0;
            long objectId = 0;
            long propertyIndex = 0;
            CogObject object = null;

            // Reading past the end throws an IOException that ends the loop, so a record cut
            // inside an entry loses only that entry; types other than 2, 3, 4 and 5 are read and
            // skipped.
            try
            {
                // Reads entries until the end of the stored record is reached.
                while (true)
                {
                    type = input.readInt();
                    classId = input.readLong();
                    objectId = input.readLong();
                    propertyIndex = input.readLong();

                    switch (type)
                    {
                    // Type 2 rebuilds the object with its class metadata read back from storage.
                    case 2:
                        object = new CogObject(SyncProtocol.serviceId, classId,
                                               objectId, storage.getMeta(classId));
                        // appendUnsaved is used instead of enqueue so reloading does not repeat the
                        // storage side effects or rewrite the record.
                        appendUnsaved(new DataEvent(type, object));
                        break;

                    // Type 4 rebuilds only the ids, since enqueue deleted the stored object when
                    // the event was first queued.
                    case 4:
                        object = new CogObject(SyncProtocol.serviceId, classId, objectId);
                        appendUnsaved(new DataEvent(type, object));
                        break;

                    case 5:
                        // Marks the stored property dirty again, so that saveQueue can find its
                        // index on the next save. An object deleted since has nothing to send, and
                        // an index of -1 marks an entry with no property changed.
                        object = storage.findObject(classId, objectId);
                        if (object != null)
                        {
                            if (propertyIndex >= 0)
                            {
                                (object.getProperty(propertyIndex)).markDirty();
                            }
                            appendUnsaved(new DataEvent(type, object));
                        }
                        break;

                    case 3:
                        // Type 3 needs the persisted object; if it is gone, for example after
                        // cancelEntry deleted it, the entry is dropped.
                        object = storage.findObject(classId, objectId);
                        if (object != null)
                        {
                            appendUnsaved(new DataEvent(type, object));
                        }
                        break;
                    }
                }
            }
            catch (IOException e)
            {
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Adds at the tail and wakes one waiter without touching storage; callers that need the record
     * updated call saveQueue themselves.
     */
    private synchronized void appendUnsaved(Object item)
    {
        addLast(item);
        notify();
    }

    /**
     * Puts the item right behind the head, so a head that takeFirst may already have handed out
     * stays at index 0; queue [a, b] becomes [a, item, b]. An empty queue makes the item the head.
     * Nothing is saved here.
     */
    private synchronized void deferOrAdd(Object item)
    {
        if (getSize() > 0)
        {
            insertAt(1, item);
        }
        else
        {
            addFirst(item);
        }

        notify();
    }

    /**
     * Serializes, in queue order, every DataEvent whose value is a CogObject and replaces record 6
     * with the result; other items are left out of the record.
     */
    private synchronized void saveQueue()
    {
        Object[] items = toArray();

        if (items.length > 0)
        {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOutput);

            for (int i = 0; i < items.length; ++i)
            {
                if (items[i] instanceof DataEvent)
                {
                    DataEvent event = (DataEvent)items[i];
                    if (event.getValue() instanceof CogObject)
                    {
                        CogObject object = (CogObject)event.getValue();

                        try
                        {
                            output.writeInt(event.getKey());
                            output.writeLong(object.getClassId());
                            output.writeLong(object.getObjectId());

                            // For type 5 the written index is that of the first dirty property, or
                            // -1 when none is dirty.
                            if (event.getKey() == 5)
                            {
                                int index;
                                for (index = 0;
                                        index < object.getPropertyCount();
                                        ++index)
                                {
                                    if (object.getProperty(index).isDirty())
                                    {
                                        output.writeLong(index);
                                        break;
                                    }
                                }
                                // Reaching the property count means the loop ended without a
                                // break, so no property was dirty.
                                if (index == object.getPropertyCount())
                                {
                                    output.writeLong(-1L);
                                }
                            }
                            else
                            {
                                // Other types store 0 as the index, which loadQueue reads but does
                                // not use.
                                output.writeLong(0);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }

            try
            {
                output.flush();
                // The full record is rewritten on each save, so the cost of a save grows with the
                // queue length.
                storage.updateBytes(6, byteOutput.toByteArray());
            }
            catch (Exception e)
            {
            }
            finally
            {
                try
                {
                    if (output != null)
                    {
                        output.close();
                    }
                }
                catch (Exception e)
                {
                }

                output = null;

                try
                {
                    if (byteOutput != null)
                    {
                        byteOutput.close();
                    }
                }
                catch (IOException e)
                {
                }

                byteOutput = null;
            }
        }
        else if (storage.getStatus() != 2)
        {
            storage.updateBytes(6, new byte[0]);
        }
    }

    /**
     * Runs the storage step for the event type before queuing, so storage already reflects the
     * event when the entry is saved. Types 1 and 6 skip both the storage step and saving and go
     * behind the head; anything else, including non-DataEvent items and other types, is appended
     * and saved.
     */
    public synchronized void enqueue(Object item)
    {
        if (item instanceof DataEvent)
        {
            DataEvent event = (DataEvent)item;
            switch (event.getKey())
            {
            case 2:
                storage.putMeta((CogObject)event.getValue());
                break;

            case 4:
                storage.deleteObject((CogObject)event.getValue());
                break;

            case 3:
                storage.persistObject((CogObject)event.getValue());
                break;

            case 5:
                storage.updateObject((CogObject)event.getValue(), true);
                break;

            case 6:
                deferOrAdd(item);
                return;

            case 1:
                deferOrAdd(item);
                return;
            }
        }

        appendUnsaved(item);
        saveQueue();
    }

    /**
     * The waiter woken by notify finds paused set and waits again in takeFirst.
     */
    public synchronized void pause()
    {
        paused = true;
        notify();
    }

    /**
     * Scans from the head and answers from the first type 3 or type 5 entry with this object id,
     * returning that entry's type, or 0 when none matches. Class ids are not compared.
     */
    public synchronized int getEntryStatus(long objectId)
    {
        for (int i = 0; i < getSize(); ++i)
        {
            DataEvent event = (DataEvent)getAtIndex(i);

            if (event.getKey() == 3 || event.getKey() == 5)
            {
                if (((CogObject)event.getValue()).getObjectId() == objectId)
                {
                    if (event.getKey() == 3)
                    {
                        return 3;
                    }

                    return 5;
                }
            }
        }

        return 0;
    }

    /**
     * Removes only the first type 3 entry with this object id, deletes its stored object and
     * saves; type 5 entries for the same object stay. A failure in any of these steps skips the
     * ones after it.
     */
    public synchronized void cancelEntry(long objectId)
    {
        for (int i = 0; i < getSize(); ++i)
        {
            DataEvent event = (DataEvent)getAtIndex(i);

            if (event.getKey() == 3)
            {
                if (((CogObject)event.getValue()).getObjectId() == objectId)
                {
                    try
                    {
                        takeAt(i);
                        storage.deleteObject((CogObject)event.getValue());
                        saveQueue();
                    }
                    catch (Exception e)
                    {
                    }

                    return;
                }
            }
        }
    }

    /**
     * Puts the end marker at the head, where takeFirst hands it out next, so the consumer stops
     * without touching the entries that record 6 keeps for the next start.
     */
    public synchronized void stop()
    {
        addFirst(new EmptyMarker());
    }

    /**
     * Wakes the consumer even while paused, so it can take the end marker.
     */
    public synchronized void release()
    {
        paused = false;
        notifyAll();
    }

    /**
     * Unlike release, this wakes only one waiter.
     */
    public synchronized void resume()
    {
        paused = false;
        notify();
    }

    /**
     * Takes out every type 3 and type 5 entry, deleting the stored object of each type 3 one, then
     * saves once.
     */
    public synchronized void dropUploads()
    {
        // Snapshot first, because takeAt changes the queue while this loop runs: an entry's place
        // is its snapshot index less the entries taken before it.
        Vector snapshot = new Vector();
        int removed = 0;

        for (int i = 0; i < getSize(); ++i)
        {
            snapshot.addElement(getAtIndex(i));
        }

        for (int i = 0; i < snapshot.size(); ++i)
        {
            DataEvent event = (DataEvent)snapshot.elementAt(i);

            if (event.getKey() == 3)
            {
                try
                {
                    storage.deleteObject((CogObject)event.getValue());
                    // Example: snapshot [3, 5, 2, 3] takes index 0, then 0, then 3 - 2 = 1,
                    // leaving [2]. If deleteObject throws, the entry stays and removed is not
                    // increased.
                    takeAt(i - removed++);
                }
                catch (Exception e)
                {
                }
            }
            else if (event.getKey() == 5)
            {
                try
                {
                    takeAt(i - removed++);
                }
                catch (Exception e)
                {
                }
            }
        }

        saveQueue();
    }

    /**
     * Deletes the stored object of each type 3 entry, walking from tail to head, then empties the
     * queue and saves, which clears record 6 unless storage status is 2.
     */
    public synchronized void clearPending()
    {
        for (int i = getSize(); i > 0; --i)
        {
            DataEvent event = (DataEvent)getAtIndex(i - 1);

            if (event.getKey() == 3)
            {
                storage.deleteObject((CogObject)event.getValue());
            }
        }

        reset();
        saveQueue();
    }

    public boolean isPaused()
    {
        return paused;
    }

    /**
     * Counts entries whose key equals type; every item is read as a DataEvent.
     */
    public int countOfType(int type)
    {
        int count = 0;

        for (int i = 0; i < getSize(); ++i)
        {
            DataEvent event = (DataEvent)getAtIndex(i);
            if (event.getKey() == type)
            {
                ++count;
            }
        }

        return count;
    }

    /**
     * Returns the values, not the events, of matching entries in queue order.
     */
    public Vector getItemsOfType(int type)
    {
        Vector result = new Vector();

        for (int i = 0; i < getSize(); ++i)
        {
            DataEvent event = (DataEvent)getAtIndex(i);
            if (event.getKey() == type)
            {
                result.addElement(event.getValue());
            }
        }

        return result;
    }

    /**
     * Returns the head without removing it. The caller removes it with removeHead. Blocks while the
     * queue is empty, then while paused.
     */
    public synchronized Object takeFirst() throws Exception
    {
        // Each wait sits in a loop because notify also comes from pause and the adding methods, so
        // the condition is checked again after every wake.
        while (isEmpty())
        {
            wait();
        }

        while (paused)
        {
            wait();
        }

        return peekFirst();
    }

    /**
     * Reports the type at index 1, the slot deferOrAdd fills, or -1 when there are fewer than two
     * items or that item is not a DataEvent.
     */
    public synchronized int getNextType()
    {
        if (getSize() > 1
                && getAtIndex(1) instanceof DataEvent)
        {
            return ((DataEvent)getAtIndex(1)).getKey();
        }

        return -1;
    }

    /**
     * Removes the head only when its sequence matches, so a stale completion cannot drop a newer
     * head. Always saves afterwards.
     */
    public synchronized void removeHead(int sequence)
    {
        // An empty queue or a head that is not a DataEvent throws into the catch, and the save
        // still runs.
        try
        {
            if (((DataEvent)peekFirst()).getSequence() == sequence)
            {
                removeFirst();
            }
        }
        catch (Exception e)
        {
        }

        saveQueue();
    }
}
