/*
 * Keeps a local record-store copy of synchronised objects and passes their changes to a
 * SyncProtocol engine through a persistent event queue. Public methods such as enqueue,
 * mergeObject and the pause controls add or steer DataEvents. run, on this thread, takes each
 * event and calls the matching engine send. It then either removes the event by its sequence
 * number or pauses the queue and retries after a growing delay. The engine reports back through
 * handle, which turns result codes into status changes and local object writes or deletions, and
 * every status change goes through postStatus or postEvent to the dispatcher queue. The numbered
 * records of the cogdb store, and the three in-memory tables that index them, are shared state
 * that the synchronized methods guard with this object's lock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class CogSyncService extends Thread implements ResponseHandler {

	// Backing Store
	private RecordStoreHelper database = null;

	// Protocol engine
	private SyncProtocol engine = null;

	// Loggers
	private static Logger logger = null;

	// Status variables
	private int status = 0;
	/**
	 * The argument of the last postStatus or postEvent: the value for postStatus, and the new
	 * object for postEvent.
	 */
	private Object statusArg = null;

	private static String serverAddress;
	private static String fileServerAddress;

	/**
	 * Cache filled on the first getAppVersion call.
	 */
	private static String appVersion = null;

	/**
	 * initialize sets its write and read name maps from the protocol, and every stored object and
	 * change-log entry is written or parsed through it.
	 */
	private XmlDocument serializer = new XmlDocument();

	/**
	 * Upload and control events in the order run handles them; it is created paused when record 3
	 * holds 256.
	 */
	private PersistentQueue eventQueue = null;
	/**
	 * Receives the DataEvents from dispatch and the handlers from addObserver, in one shared
	 * order.
	 */
	private BlockingQueue dispatcher = null;
	/**
	 * Maps LongPair(classId, objectId) to the Integer id of the record holding that object's XML;
	 * saved in record 7.
	 */
	private Hashtable objectTable = new Hashtable();
	/**
	 * Maps a Long class id to its RecordIndex metadata; saved in record 8.
	 */
	private Hashtable metaTable = new Hashtable();
	/**
	 * Maps a small integer scratch id to the record id that holds its string or long value; saved
	 * in record 10.
	 */
	private Hashtable scratchTable = new Hashtable();

	/**
	 * Timer for the latest delayed resume of the queue; a new one is made on each retry, and
	 * shutdown cancels the last one.
	 */
	private Timer retryTimer = null;
	private Thread pumpThread = null;

	/**
	 * Static counter read by enqueue; each event gets the next value, and run later passes it to
	 * removeHead.
	 */
	private static int sequence = 0;
	/**
	 * Cache for getDeviceType; -1 means not yet computed.
	 */
	private static int deviceType = -1;
	/**
	 * Cache for getScreenClass; -1 means not yet computed.
	 */
	private static int screenType = -1;

	public static boolean enabled = true;

	private MIDlet midlet;
	/**
	 * TaskListener objects; addListener keeps each one at most once.
	 */
	private Vector listeners = new Vector();

	public CogSyncService(MIDlet midlet) {
		this.midlet = midlet;
		initialize();
	}

	private void initialize() {
		// The addresses are read first because both SyncProtocol constructors below take them.
		loadServerAddress();
		loadFileServerAddress();

		logger = new Logger();
		this.database = null;
		this.dispatcher = new BlockingQueue();
		pumpThread = new Thread(new QueueWorker(this));
		pumpThread.start();

		serializer.setWriteNameMap(SyncProtocol.tagShortNames);
		serializer.setReadNameMap(SyncProtocol.tagFullNames);

		RecordStore appStore = null;

		try {
			// Opening without create throws if cogapp is missing, which sends setup to the catch
			// block and ends with status 2.
			appStore = RecordStore.openRecordStore("cogapp", false);
			byte altLoc = 0x00;

			try {
				// Record 2 holds a one-byte location flag; if it can't be read, the 0x00 default
				// selects the two-argument RecordStoreHelper.
				altLoc = appStore.getRecord(2)[0];
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// activateStore writes flag 0x01 and migrateDatabase writes 0x00; 0x01 opens cogdb
			// with the third argument true unless the device is a legacy one.
			if (altLoc == 0x01 && !StorageLocations.isLegacyStorageDevice()) {
				database = new RecordStoreHelper("cogdb", false, true);
			} else {
				database = new RecordStoreHelper("cogdb", false);
			}

			String currentVersion = new String(appStore.getRecord(1));
			appStore.closeRecordStore();

			// A version mismatch deletes cogapp and takes the failure path, so cogdb is purged and
			// status 2 is posted.
			if (!getAppVersion().equals(currentVersion)) {
				try {
					RecordStore.deleteRecordStore("cogapp");
				} catch (Exception any) {
				};

				throw new RecordStoreException();
			}

			// The engine must exist before loadState, which writes the user, device and sequence
			// ids into it.
			engine = new SyncProtocol(serverAddress, fileServerAddress);

			loadState();
			postStatus(1, null);
		} catch (Exception rsex) {
			logger.log(1, rsex.toString());

			try {
				if (database != null) {
					// Any exception lands here, including one from loadState, so a half-read store
					// is purged as a whole.
					database.purgeStore("cogdb");
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

			// The engine is built on this path too, so the start call below always has one.
			engine = new SyncProtocol(serverAddress, fileServerAddress);

			postStatus(2, null);
			// With database null, the readLong(3) call below fails and the queue starts unpaused.
			database = null;
		}

		engine.start();
		engine.setProtocolListener(this);

		try {
			// pause() writes 256 to record 3, so a service paused at shutdown restarts paused.
			eventQueue = new PersistentQueue(this, readLong(3) == 256);
		} catch (Exception e) {
			eventQueue = new PersistentQueue(this, false);
		}
	}

	/**
	 * Loops forever. Only an EmptyMarker ends it, and an exception in one pass is logged before
	 * the loop goes on.
	 */
	public void run() {
		Object obj = null;
		// This local shadows the status field: it holds the result of the last send, while
		// getStatus() reads the field.
		boolean status = false;
		// Retry delay in milliseconds, reset to 30000 after every success and after a reset event.
		long delayInMillis = 30000L;

		while (true) {
			try {
				obj = eventQueue.takeFirst();

				if (obj instanceof EmptyMarker) {
					eventQueue.stop();

					break;
				}

				switch (((DataEvent) obj).getKey()) {
				case 1:
					// A failed activation is dropped, not retried; a successful one falls through
					// to the shared check after the switch.
					status = activateStore((ActivationInfo) ((DataEvent) obj).getValue());

					if (status) {
						break;
					}

					removeHead(((DataEvent) obj).getSequence());
					status = false;

					continue;
				// Each upload case returns true unless handle moved the status to 12 or 2 during
				// the send.
				case 2:
					if (eventQueue.getNextType() == 2) {
						status = uploadClass((CogObject) ((DataEvent) obj).getValue());
					} else {
						status = uploadClass((CogObject) ((DataEvent) obj).getValue());
					}

					break;
				case 3:
					if (eventQueue.getNextType() == 3) {
						status = uploadInsert((CogObject) ((DataEvent) obj).getValue());
					} else {
						status = uploadInsert((CogObject) ((DataEvent) obj).getValue());
					}

					break;
				case 4:
					if (eventQueue.getNextType() == 4) {
						status = uploadDelete((CogObject) ((DataEvent) obj).getValue());
					} else {
						status = uploadDelete((CogObject) ((DataEvent) obj).getValue());
					}

					break;
				case 5:
					if (eventQueue.getNextType() == 5) {
						status = uploadUpdate((CogObject) ((DataEvent) obj).getValue());
					} else {
						status = uploadUpdate((CogObject) ((DataEvent) obj).getValue());
					}

					break;
				case 6:
					status = deactivate();

					if (status) {
						postStatus(2, null);
					}

					break;
				case 7:
					// A delay value on a sync event is used once. It is cleared, the queue is
					// paused, and a timer task is scheduled on it. The event is not removed, so
					// the next time it is taken it runs as a plain sync.
					if (((DataEvent) obj).getValue() != null) {
						// delay
						Long delay = (Long) ((DataEvent) obj).getValue();
						((DataEvent) obj).setValue(null);
						eventQueue.pause();
						retryTimer = new Timer();
						retryTimer.schedule(new OwnerTimerTask(eventQueue), delay.longValue());

						continue;
					}

					status = syncPending();

					if (status) {
						postStatus(11, null);
					}

					break;
				case 10:
					// Reset clears the local tables and the head is dropped, so the next event
					// starts with a fresh 30000 ms delay.
					reset();

					removeHead(((DataEvent) obj).getSequence());

					delayInMillis = 30000L;
					status = false;
					continue;
				}

				// An event leaves the queue when its send succeeded with no status 12, or whenever
				// the protocol state is 305 even after a failure, so an item in that state is not
				// retried.
				if ((status && getStatus() != 12) || (engine.getProtocolState() == 305)) {
					removeHead(((DataEvent) obj).getSequence());

					// A sent insert or update is announced once it has left the queue, so that
					// listeners that look at the queue no longer find it there.
					if (status && ((DataEvent) obj).getKey() == 3) {
						postStatus(9, ((DataEvent) obj).getValue());
					} else if (status && ((DataEvent) obj).getKey() == 5) {
						postStatus(10, ((DataEvent) obj).getValue());
					}

					// Status 2 is left alone so that a deactivation from case 6 is not overwritten
					// with 1.
					if (getStatus() != 2) {
						postStatus(1, null);
					}

					// Once a data upload empties the queue, a changelog is requested and stored
					// file changes are downloaded; activation, sync and deactivation events skip
					// this.
					if (((DataEvent) obj).getKey() != 1 && ((DataEvent) obj).getKey() != 7 && ((DataEvent) obj).getKey() != 6) {
						if (eventQueue.count() == 0) {
							engine.requestChangelog();
							flushChangeLog();
						}
					}

					status = false;
					delayInMillis = 30000L;
				} else if (engine.getProtocolState() != 200) {
					eventQueue.pause();
					retryTimer = new Timer();

					if (delayInMillis > 1000000L) {
						delayInMillis = 30000L;
					}

					retryTimer.schedule(new OwnerTimerTask(eventQueue), delayInMillis);
					delayInMillis += (delayInMillis >> 1);
				} else {
					delayInMillis = 30000L;
				}

				System.gc();
			} catch (Exception e) {
				logger.logError(this, "run()", e);
			}
		}
	}

	/**
	 * Reads the ids that activateStore stored into the engine, then the three index tables. It
	 * throws if a record is missing, which initialize treats as a store that was never activated.
	 */
	private void loadState() throws NumberFormatException, RecordStoreNotOpenException, InvalidRecordIDException, RecordStoreException {
		engine.setUserId(database.readRecordAsLong(1));
		engine.setDeviceId(database.readRecordAsLong(2));

		// A 13 in record 3 comes from setStoreFlag in handle(). Loading stops here, before the
		// sequence id and tables, with the database closed.
		if (database.readRecordAsLong(3) == 13) {
			database.close();
			ShoZu.showInfo(ShoZu.localizer.getString("upgradewarn"));

			return;
		}

		engine.setSeqId(database.readRecordAsLong(4));

		loadObjectTable();
		loadMetaTable();
		loadScratchTable();
	}

	/**
	 * Reads the MIDlet-Version attribute once and caches it, with a fixed default when the
	 * attribute is absent. initialize and activateStore compare the result with cogapp record 1.
	 */
	public static String getAppVersion() {
		if (appVersion == null) {
			appVersion = ShoZu.instance.getAppProperty("MIDlet-Version");
			appVersion = appVersion == null ? "3.1.18" : appVersion;
		}

		return appVersion;
	}

	public String currentStatusText() {
		return statusText(status);
	}

	/**
	 * Every code other than 2, 5 and 12 reads as activated.
	 */
	public String statusText(final int newStatus) {
		switch (newStatus) {
		case 1:
			return ShoZu.localizer.getString("activated");
		case 2:
			return ShoZu.localizer.getString("notactivated");
		case 5:
			return ShoZu.localizer.getString("replicating");
		case 12:
			return ShoZu.localizer.getString("error");
		}

		return ShoZu.localizer.getString("activated");
	}

	/**
	 * Pausing also writes 256 to record 3 so that initialize can restore the paused state; calling
	 * pause on a paused queue does nothing.
	 */
	public synchronized void pause() {
		if (!eventQueue.isPaused()) {
			eventQueue.pause();

			try {
				updateLong(3, 256);
			} catch (Exception ex) {
				logger.logError(this, "pauseCRE()", ex);
			}
		}
	}

	public boolean isPaused() {
		return eventQueue.isPaused();
	}

	/**
	 * Resuming writes 1 back to record 3, the value activateStore first stores there.
	 */
	public synchronized void resumeWork() {
		if (eventQueue.isPaused()) {
			eventQueue.resume();

			try {
				updateLong(3, 1);
			} catch (Exception ex) {
				logger.logError(this, "resumeCRE()", ex);
			}
		}
	}

	/**
	 * Not synchronized: each download waits for the engine, whose error report (handle, then
	 * postStatus) needs this service's lock.
	 */
	private void flushChangeLog() {
		// Record 11 holds comma-separated entries from appendChangeLog; for "a,b" readFiles is
		// called twice. The record is emptied afterwards even when an entry failed, so each entry
		// is offered once.
		if (database != null) {
			String rec = database.readRecordAsString(11);

			if (rec.length() > 0) {
				String records[] = StringUtil.split(rec, ',');

				for (int i = 0; i < records.length; i++) {
					try {
						engine.readFiles(new FileObjectRecord(serializer.parse(records[i], false, false)));
					} catch (Exception ignore) {
						logger.logError(this, "readFiles()", ignore);
					}
				}

				try {
					database.replaceString(11, "");
				} catch (Exception ignore) {
					logger.logError(this, "delete file changelog", ignore);
				}
			}
		}
	}

	/**
	 * Adds one entry to record 11 with a comma only between entries: "" becomes "x", then "x,y".
	 * handle calls it for code 151.
	 */
	private synchronized void appendChangeLog(final FileObjectRecord fileRecord) {
		StringBuffer buf = new StringBuffer(database.readRecordAsString(11));

		if (buf.length() > 0) {
			buf.append(',');
		}

		buf.append(fileRecord.toPdu().toString());

		try {
			database.replaceString(11, buf.toString());
		} catch (Exception e) {
			logger.logError(this, "addFileChangeLog()", e);
		}

		buf = null;
	}

	/**
	 * Used for updates. The DataEvent carries both the old and the new object, while statusArg
	 * gets the new one; notify wakes any thread waiting on this service's monitor.
	 */
	public synchronized void postEvent(final int status, final Object eventArg, final Object value) {
		this.status = status;
		this.statusArg = value;

		notify();
		dispatch(new DataEvent(status, eventArg, value));
	}

	/**
	 * Every status change passes through here. It records the status and argument under the lock,
	 * wakes waiters on the monitor and queues a DataEvent for the dispatcher.
	 */
	public synchronized void postStatus(final int status, final Object value) {
		this.status = status;
		this.statusArg = value;

		notify();
		dispatch(new DataEvent(status, value));
	}

	/**
	 * Here and in the other writers, a space shortfall only shows a warning. The write is still
	 * attempted and may throw.
	 */
	private int storeString(String value) throws Exception {
		if (database.getSizeAvailable() < value.getBytes().length) {
			ShoZu.showInfo(ShoZu.localizer.getString("fsfullerror"));
		}

		return database.appendString(value);
	}

	private int storeLong(long value) throws Exception {
		if (database.getSizeAvailable() < 4) {
			ShoZu.showInfo(ShoZu.localizer.getString("fsfullerror"));
		}

		return database.appendLong(value);
	}

	private int storeBytes(final byte[] value) throws Exception {
		if (database.getSizeAvailable() < value.length) {
			ShoZu.showInfo(ShoZu.localizer.getString("fsfullerror"));
		}

		return database.appendRecord(value);
	}

	private void deleteRecord(int recnum) throws Exception {
		database.deleteRecord(recnum);
	}

	/**
	 * Failures are logged and swallowed, and nothing happens while database is null, as after
	 * clearTables. Table saves made after a reset therefore write nothing.
	 */
	public void updateBytes(int recnum, final byte[] value) {
		try {
			if (database != null) {
				if (database.getSizeAvailable() < value.length) {
					ShoZu.showInfo(ShoZu.localizer.getString("fsfullerror"));
				}
			}

			if (database != null) {
				database.replaceRecord(recnum, value);
			}
		} catch (Exception e) {
			logger.logError(this, "updateByteArrayRecord()", e);
		}
	}

	public byte[] readRecord(int recnum) throws Exception {
		return database.readRecord(recnum);
	}

	private synchronized void updateLong(int recnum, long value) throws Exception {
		if (database.getSizeAvailable() < 4) {
			ShoZu.showInfo(ShoZu.localizer.getString("fsfullerror"));
		}

		database.replaceLong(recnum, value);
	}

	private String readString(int recnum) throws Exception {
		return database.readRecordAsString(recnum);
	}

	private void updateString(int recnum, final String value) throws Exception {
		if (database.getSizeAvailable() < value.getBytes().length) {
			ShoZu.showInfo(ShoZu.localizer.getString("fsfullerror"));
		}

		database.replaceString(recnum, value);
	}

	private long readLong(int recnum) throws Exception {
		return database.readRecordAsLong(recnum);
	}

	/**
	 * handle stores 13 here for one server error, and loadState stops early on the next start when
	 * it finds it.
	 */
	public synchronized void setStoreFlag(final long flag) throws Exception {
		updateLong(3, flag);
	}

	public void addListener(TaskListener handler) {
		if (!listeners.contains(handler)) {
			listeners.addElement(handler);
		}
	}

	public void removeListener(TaskListener handler) {
		listeners.removeElement(handler);
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized Object getStatusArg() {
		return statusArg;
	}

	public int getQueueSize() {
		return eventQueue.count();
	}

	public int countQueued(int type) {
		return eventQueue.countOfType(type);
	}

	/**
	 * Counts queued inserts (type 3) of one class; the entries of that type are cast to CogObject.
	 */
	public int countPending(long classId) {
		Vector elements = eventQueue.getItemsOfType(3);
		int count = 0;

		for (int i = 0; i < elements.size(); i++) {
			if (((CogObject) elements.elementAt(i)).getClassId() == classId) {
				count++;
			}
		}

		return count;
	}

	public Vector getListeners() {
		return listeners;
	}

	/**
	 * Scans every key, so the cost grows with the whole table, not with the one class.
	 */
	public synchronized int countObjects(final long classId) {
		Enumeration keys = objectTable.keys();
		LongPair key = null;
		int count = 0;

		while (keys.hasMoreElements()) {
			key = (LongPair) keys.nextElement();

			if (key.getFirst() == classId) {
				count++;
			}
		}

		key = null;
		keys = null;

		return count;
	}

	public int getQueuedType(long objectId) {
		return eventQueue.getEntryStatus(objectId);
	}

	/**
	 * Drops pending entries, then posts status 1 unless the service is not activated (2) or has no
	 * store.
	 */
	public synchronized void clearQueue() {
		eventQueue.clearPending();

		if (getStatus() != 2) {
			if (database != null) {
				postStatus(1, null);
			}
		}
	}

	public synchronized void refresh() {
		eventQueue.clear();
		engine.shutdown();
	}

	/**
	 * Like clearQueue, but drops upload entries through dropUploads.
	 */
	public synchronized void cancelUploads() {
		eventQueue.dropUploads();

		if (getStatus() != 2) {
			postStatus(1, null);
		}
	}

	public synchronized void removeFromQueue(long objectId) {
		eventQueue.cancelEntry(objectId);
	}

	/**
	 * The queue saves itself through this service, under its own lock; this service's lock is
	 * taken first, as on every other path into the queue, so that the two never cross.
	 */
	private synchronized void removeHead(int sequence) {
		eventQueue.removeHead(sequence);
	}

	/**
	 * The sequence is set under the lock before the queue sees the event, so numbers rise in queue
	 * order and removeHead can name this exact entry.
	 */
	public synchronized void enqueue(DataEvent event) {
		event.setSequence(sequence++);
		eventQueue.enqueue(event);
	}

	/**
	 * The handler goes onto the same dispatcher queue as status events, so it is ordered with
	 * them.
	 */
	public synchronized void addObserver(final ActionEvent handler) {
		dispatcher.enqueue(handler);
	}

	private synchronized void dispatch(DataEvent event) {
		dispatcher.enqueue(event);
	}

	public boolean canUseStore() {
		return !StorageLocations.isLegacyStorageDevice() && database.isFallbackStore();
	}

	/**
	 * Copies cogdb record by record from the store opened with (false, true) to the one opened
	 * with (true, false), up to getNextRecordId. It then deletes the old store and writes 0x00 to
	 * cogapp record 2, so initialize takes the two-argument RecordStoreHelper path next time.
	 */
	public void migrateDatabase() throws Exception {
		try {
			FileStore.createFolder(StorageLocations.getDbDir(), true);
		} catch (Exception ex) {
		}

		RecordStorage oldStore = StorageLocations.openStore("cogdb", false, true);
		RecordStorage newStore = StorageLocations.openStore("cogdb", true, false);
		int lastId = oldStore.getNextRecordId();
		byte[] oldRecord = null;

		for (int i = 1; i < lastId; i++) {
			try {
				try {
					oldRecord = oldStore.getRecord(i);
				} catch (InvalidRecordIDException deleted) {
					oldRecord = null;
				}
				// A null record, and the id of a deleted one, is copied as an empty record, so that
				// every record keeps its id.
				newStore.addRecord(oldRecord == null ? (new byte[0]) : oldRecord, 0, oldRecord == null ? 0 : oldRecord.length);
			} catch (Exception ex) {
			}
		}

		oldRecord = null;
		oldStore.closeStore();
		oldStore.deleteStore("cogdb");
		newStore.closeStore();

		oldStore = null;
		newStore = null;

		RecordStore appStore = RecordStore.openRecordStore("cogapp", false);
		appStore.setRecord(2, new byte[] { 0x00 }, 0, 1);
		appStore.closeRecordStore();

		appStore = null;
	}

	/**
	 * Runs in this order: the engine is reset and dropped, the queue stopped and released, and the
	 * dispatcher waited on and signalled. Then the store is closed, any retry timer cancelled and
	 * the logger closed. engine is null afterwards.
	 */
	public void shutdown() {
		engine.reset();
		engine = null;

		eventQueue.stop();
		eventQueue.release();

		try {
			dispatcher.waitForItems(30000);
		} catch (Exception ex) {
		}

		dispatcher.pushSignal();

		if (database != null) {
			try {
				database.close();
			} catch (Exception ex) {
			}

			database = null;
		}

		if (retryTimer != null) {
			retryTimer.cancel();
			retryTimer = null;
		}

		logger.close();
	}

	/**
	 * Returns true whatever the engine does, so run posts status 2 after every deactivation send.
	 */
	private boolean deactivate() {
		engine.sendDeactivate();

		return true;
	}

	/**
	 * Deletes the whole cogdb store and nulls database, so until activateStore runs again, reads
	 * through database fail and updateBytes does nothing.
	 */
	private synchronized void clearTables() {
		try {
			if (null != database) {
				database.purgeStore("cogdb");
			}
		} catch (Exception e) {
		}

		database = null;

		objectTable.clear();
		metaTable.clear();
		scratchTable.clear();
	}

	public synchronized void persistObject(final CogObject co) {
		persistObjectSilently(co, false);
	}

	/**
	 * Appends the object's XML as a new record and maps its ids to it; silent true skips status 6.
	 * A second call for the same ids maps them to the new record and leaves the older one in the
	 * store.
	 */
	public synchronized void persistObjectSilently(final CogObject co, final boolean silent) {
		int recordIndex = 0;

		try {
			recordIndex = storeBytes(serializer.write(co.toXml(), false, false).getBytes());
			putObjectRecord(co.getClassId(), co.getObjectId(), recordIndex);

			if (!silent) {
				postStatus(6, co);
			}
		} catch (Exception ex) {
			logger.logError(this, "persistObject()", ex);
		}
	}

	/**
	 * Objects that aren't in the table are ignored. Otherwise the record and the table entry are
	 * removed, and record 7 is rewritten before status 8 is posted with the object.
	 */
	public synchronized void deleteObject(final CogObject co) {
		if (co == null) {
			return;
		}

		LongPair oid = new LongPair(co.getClassId(), co.getObjectId());
		Integer ir = (Integer) objectTable.get(oid);

		if (ir == null) {
			return;
		}

		try {
			deleteRecord(ir.intValue());
			objectTable.remove(oid);
			persistObjectTable();
			postStatus(8, co);
		} catch (Exception ex) {
			logger.logError(this, "deleteObject()", ex);
		}
	}

	/**
	 * Rewrites the object's existing record in place; the stored version is read first so that
	 * postEvent(7) can carry both. Objects that aren't in the table are ignored, not inserted.
	 */
	public synchronized void updateObject(final CogObject co, final boolean silent) {
		if (co == null) {
			return;
		}

		LongPair oid = new LongPair(co.getClassId(), co.getObjectId());
		Integer ir = (Integer) objectTable.get(oid);

		if (ir == null) {
			return;
		}

		CogObject oldCo = findObject(co.getClassId(), co.getObjectId());

		updateBytes(ir.intValue(), serializer.write(co.toXml(), false, false).getBytes());

		if (!silent) {
			postEvent(7, oldCo, co);
		}
	}

	/**
	 * Returns null when the ids are unmapped or the record can't be read or parsed.
	 */
	public synchronized CogObject findObject(final long classId, final long objectId) {
		LongPair oid = new LongPair(classId, objectId);
		Integer ir = (Integer) objectTable.get(oid);

		if (ir != null) {
			return loadObject(classId, objectId, ir.intValue());
		}

		return null;
	}

	public boolean hasObjectType(long classId) {
		Enumeration keys = objectTable.keys();
		LongPair key = null;

		while (keys.hasMoreElements()) {
			key = (LongPair) keys.nextElement();

			if (key.getFirst() == classId) {
				return true;
			}
		}

		key = null;

		return false;
	}

	/**
	 * Each key is paired with the value at the same step of elements(), so the table must not
	 * change between the two enumerations; the lock keeps this class's synchronized writers out.
	 */
	public synchronized Vector getObjectsOfType(final long classId) {
		Enumeration keys = objectTable.keys();
		Enumeration elements = objectTable.elements();
		LongPair key = null;
		Integer ir = null;
		Vector list = new Vector();

		while (keys.hasMoreElements()) {
			key = (LongPair) keys.nextElement();
			ir = (Integer) elements.nextElement();

			if (key.getFirst() == classId) {
				list.addElement(loadObject(classId, key.getSecond(), ir.longValue()));
			}
		}

		key = null;
		keys = null;
		elements = null;
		ir = null;

		return list;
	}

	/**
	 * The metadata is null for a class with no entry in metaTable. A read or parse failure is
	 * logged and yields null, so getObjectsOfType can return a Vector containing nulls.
	 */
	private synchronized CogObject loadObject(long classId, long instanceId, long recordId) {
		try {
			RecordIndex metaData = (RecordIndex) metaTable.get(new Long(classId));
			CogObject co = new CogObject(SyncProtocol.serviceId, classId, instanceId, metaData);
			co.loadXml(serializer.parse(new String(readRecord((int) recordId)), false, false));

			return co;
		} catch (Exception ex) {
			logger.logError(this, "loadObject()", ex);

			return null;
		}
	}

	/**
	 * Record 5 starts at deviceId << 24 from activateStore: for device id 3 that is 50331648, so
	 * the first call returns 50331649. The result is 0 if the read fails.
	 */
	public synchronized long nextId() {
		long count = 0;

		try {
			count = readLong(5) + 1;
			updateLong(5, count);
		} catch (Exception ex) {
		}

		return count;
	}

	/**
	 * Not synchronized as a whole; each call it makes takes the lock separately.
	 */
	public void mergeObject(final CogObject co) {
		if (!metaTable.containsKey(new Long(co.getClassId()))) {
			enqueue(new DataEvent(2, co));
		} else {
			RecordIndex md = (RecordIndex) metaTable.get(new Long(co.getClassId()));

			// Only a version above the stored metadata expands every stored object of the class
			// and re-saves each one silently before queuing. An equal or lower version does
			// nothing, and an unknown class is queued as type 2 without touching stored objects.
			if (co.toSaveState().getVersion() > md.getVersion()) {
				Vector objects = getObjectsOfType(co.getClassId());
				CogObject tmp = null;

				for (int i = 0; i < objects.size(); i++) {
					tmp = (CogObject) objects.elementAt(i);

					tmp.expandProperties(co);

					updateObject(tmp, true);
				}

				objects = null;

				enqueue(new DataEvent(2, co));
			}
		}
	}

	public boolean hasMeta(long classId) {
		return metaTable.containsKey(new Long(classId));
	}

	/**
	 * Replaces any earlier metadata of the class and saves the whole metaTable to record 8.
	 */
	public void putMeta(final CogObject co) {
		metaTable.put(new Long(co.getClassId()), co.toSaveState());
		persistMetaTable();
	}

	public RecordIndex getMeta(long classId) {
		return (RecordIndex) metaTable.get(new Long(classId));
	}

	/**
	 * Record 8 holds an int count followed by that many serialized RecordIndex entries, keyed here
	 * by their own class id; an empty record leaves the table empty.
	 */
	private void loadMetaTable() {
		RecordIndex md = null;
		byte[] data = null;
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;

		try {
			data = database.readRecord(8);
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);

			if (data != null && data.length > 0) {
				Long key = null;
				int count = dis.readInt();

				for (int i = 0; i < count; i++) {
					md = new RecordIndex(dis);
					key = new Long(md.getClassId());
					metaTable.put(key, md);
				}

				key = null;
			}
		} catch (Exception ex) {
			logger.logError(this, "loadObjectMetaDataTable()", ex);
		}

		data = null;
		bis = null;
		dis = null;
		md = null;
	}

	/**
	 * An empty table writes zero bytes, not a zero count, and loadMetaTable reads that as no
	 * entries.
	 */
	private synchronized void persistMetaTable() {
		Enumeration elements = metaTable.elements();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			if (metaTable.size() > 0) {
				dos.writeInt(metaTable.size());
			}

			while (elements.hasMoreElements()) {
				dos.write(((RecordIndex) elements.nextElement()).toBytes());
			}

			dos.flush();
		} catch (IOException ex) {
			logger.logError(this, "persistObjectMetaDataTable()", ex);
		}

		try {
			updateBytes(8, bos.toByteArray());
		} catch (Exception ex) {
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (IOException ex) {
				logger.logError(this, "persistObjectMetaDataTable():finally", ex);
			}

			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException ex) {
				logger.logError(this, "persistObjectMetaDataTable():finally", ex);
			}

			bos = null;
			dos = null;
		}
	}

	/**
	 * Every put rewrites the whole table into record 7.
	 */
	private void putObjectRecord(long classId, long instanceId, int recordId) {
		objectTable.put(new LongPair(classId, instanceId), new Integer(recordId));
		persistObjectTable();
	}

	/**
	 * Each entry in record 7 is 20 bytes: classId and objectId as longs, then the record id as an
	 * int. 40 bytes give two entries. The loop ends at the IOException from end of data, and a
	 * cut-off last entry is never put.
	 */
	private void loadObjectTable() {
		byte[] data = null;

		try {
			data = database.readRecord(7);

			if (data != null && data.length > 0) {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);

				LongPair key = null;
				Integer value = null;

				try {
					while (true) {
						key = new LongPair(dis.readLong(), dis.readLong());
						value = new Integer(dis.readInt());
						objectTable.put(key, value);
					}
				} catch (IOException ex) {
				} finally {
					try {
						dis.close();
						bis.close();
					} catch (IOException ex1) {
					}

					dis = null;
					bis = null;
				}

				key = null;
				value = null;
			}
		} catch (RecordStoreException ex) {
			logger.logError(this, "loadObjectTable():finally", ex);
		}

		data = null;
	}

	/**
	 * Same 20-byte layout that loadObjectTable reads, with keys and values paired by enumeration
	 * step as in getObjectsOfType.
	 */
	private synchronized void persistObjectTable() {
		Enumeration keys = objectTable.keys();
		Enumeration elements = objectTable.elements();
		LongPair key = null;
		Integer value = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			while (keys.hasMoreElements()) {
				key = (LongPair) keys.nextElement();
				value = (Integer) elements.nextElement();
				dos.writeLong(key.getFirst());
				dos.writeLong(key.getSecond());
				dos.writeInt(value.intValue());
			}

			dos.flush();
		} catch (IOException ex) {
		}

		try {
			updateBytes(7, bos.toByteArray());
		} catch (Exception ex) {
		} finally {
			try {
				dos.close();
				bos.close();
			} catch (IOException ex) {
				logger.logError(this, "persistObjectTable():finally", ex);
			}

			key = null;
			value = null;

			dos = null;
			bos = null;
		}
	}

	/**
	 * Record 10 holds 8-byte pairs of scratch id and record id, read until the end of data.
	 */
	private void loadScratchTable() {
		byte[] data = null;

		try {
			data = database.readRecord(10);

			if (data != null && data.length > 0) {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bis);

				Integer key = null;
				Integer value = null;

				try {
					while (true) {
						key = new Integer(dis.readInt());
						value = new Integer(dis.readInt());

						scratchTable.put(key, value);
					}
				} catch (IOException ex) {
				} finally {
					try {
						dis.close();
						bis.close();
					} catch (IOException ex1) {
					}

					dis = null;
					bis = null;
				}

				key = null;
				value = null;
			}
		} catch (RecordStoreException ex) {
			logger.logError(this, "loadScratchTable():finally", ex);
		}
	}

	private synchronized void persistScratchTable() {
		Enumeration keys = scratchTable.keys();
		Enumeration elements = scratchTable.elements();
		Integer key = null;
		Integer value = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			while (keys.hasMoreElements()) {
				key = (Integer) keys.nextElement();
				value = (Integer) elements.nextElement();
				dos.writeInt(key.intValue());
				dos.writeInt(value.intValue());
			}

			dos.flush();
		} catch (IOException ex) {
		}

		try {
			updateBytes(10, bos.toByteArray());
		} catch (Exception ex) {
		} finally {
			try {
				dos.close();
				bos.close();
			} catch (IOException ex) {
				logger.logError(this, "persistScratchTable():finally", ex);
			}

			key = null;
			value = null;

			dos = null;
			bos = null;
		}
	}

	/**
	 * An unmapped id gives "", not an exception.
	 */
	public synchronized String getScratchString(int scratchId) throws Exception {
		Integer recordId = (Integer) scratchTable.get(new Integer(scratchId));

		if (recordId == null) {
			return "";
		}

		return readString(recordId.intValue());
	}

	/**
	 * Always appends a new record and remaps the id; setScratchString is the one that overwrites
	 * in place.
	 */
	public synchronized void putScratchString(int scratchId, final String props) throws Exception {
		int recordId = storeString(props);
		scratchTable.put(new Integer(scratchId), new Integer(recordId));
		persistScratchTable();
	}

	public synchronized void setScratchString(int scratchId, final String props) throws Exception {
		Integer recordId = (Integer) scratchTable.get(new Integer(scratchId));

		if (recordId == null) {
			putScratchString(scratchId, props);

			return;
		}

		updateString(recordId.intValue(), props);
	}

	/**
	 * An unmapped id gives 0.
	 */
	public synchronized long getScratchLong(int scratchId) throws Exception {
		Integer recordId = (Integer) scratchTable.get(new Integer(scratchId));

		if (recordId == null) {
			return 0;
		}

		return readLong(recordId.intValue());
	}

	public synchronized void putScratchLong(int scratchId, long props) throws Exception {
		int recordId = storeLong(props);
		scratchTable.put(new Integer(scratchId), new Integer(recordId));
		persistScratchTable();
	}

	public synchronized void setScratchLong(int scratchId, long props) throws Exception {
		Integer recordId = (Integer) scratchTable.get(new Integer(scratchId));

		if (recordId == null) {
			putScratchLong(scratchId, props);

			return;
		}

		updateLong(recordId.intValue(), props);
	}

	/**
	 * The engine reports errors through handle during the send, so the status field afterwards
	 * decides the result: 12 or 2 means failure.
	 */
	private boolean uploadDelete(final CogObject co) {
		engine.sendDeleteObject(co);

		if (getStatus() == 12 || getStatus() == 2) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stored file changes are downloaded only after a successful changelog send.
	 */
	private boolean syncPending() {
		engine.sendChangelog();

		if (getStatus() == 12 || getStatus() == 2) {
			return false;
		} else {
			flushChangeLog();
			return true;
		}
	}

	/**
	 * Protocol state 305 after the send removes the local copy, and run's shared check then drops
	 * the queue entry as well.
	 */
	private boolean uploadUpdate(final CogObject co) {
		engine.sendUpdateObject(co);

		if (engine.getProtocolState() == 305) {
			deleteObject(co);
		}

		if (getStatus() == 12 || getStatus() == 2) {
			return false;
		} else {
			return true;
		}
	}

	private boolean uploadInsert(final CogObject co) {
		engine.sendObject(co);

		if (engine.getProtocolState() == 305) {
			deleteObject(co);
		}

		if (getStatus() == 12 || getStatus() == 2) {
			return false;
		} else {
			return true;
		}
	}

	private boolean uploadClass(final CogObject co) {
		engine.sendClass(co);

		if (getStatus() == 12 || getStatus() == 2) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Prefers the Serv-Addr attribute; without it, the address is the stored dcmip setting with
	 * /dcmx/DCMX appended.
	 */
	public static void loadServerAddress() {
		serverAddress = ShoZu.instance.getAppProperty("Serv-Addr");
		serverAddress = serverAddress == null ? new StringBuffer().append(ShoZu.settingsStore.getString("dcmip")).append("/dcmx/DCMX").toString() : serverAddress;
	}

	/**
	 * Same rule with Serv-FileAddr, the fdcmip setting and /dcmx/FILE.
	 */
	public static void loadFileServerAddress() {
		fileServerAddress = ShoZu.instance.getAppProperty("Serv-FileAddr");
		fileServerAddress = fileServerAddress == null ? new StringBuffer().append(ShoZu.settingsStore.getString("fdcmip")).append("/dcmx/FILE").toString() : fileServerAddress;
	}

	/**
	 * Reads the digits that follow "/R" in a model with the matching prefix: a model ending
	 * "/R12B" gives 12, because the scan stops at 'B'. No digits, no "/R" or another prefix gives
	 * -1.
	 */
	public static int getSonyEricssonRelease() {
		String model = SyncProtocol.deviceModel;

		if (model.startsWith("SonyEricsson")) {
			int k = model.indexOf("/R");

			if (k != -1) {
				try {
					k += 2;
					int l = k;

					while (l < model.length()) {
						if ((model.charAt(l) - 48) >= 10) {
							break;
						}

						l++;
					}

					return Integer.parseInt(model.substring(k, l));
				} catch (Throwable ex) {
					return -1;
				}
			}
		}

		return -1;
	}

	/**
	 * The first matching substring wins, so the order of the tests decides the result, which is
	 * cached for the process.
	 */
	public static int getDeviceType() {
		if (deviceType != -1) {
			return deviceType;
		}

		// The Dev-Type attribute overrides the protocol's device model when it is present.
		String dev = ShoZu.instance.getAppProperty("Dev-Type") == null ? SyncProtocol.deviceModel : ShoZu.instance.getAppProperty("Dev-Type");

		if (dev.indexOf("Nokia6230") > -1) {
			deviceType = 2;
		} else if (dev.indexOf("Nokia6111") > -1) {
			deviceType = 17;
		} else if (dev.indexOf("SonyEricssonK750/JAVASDK") > -1 || (dev.indexOf("emulator") > -1 && dev.indexOf("wtk-emulator") == -1)) {
			deviceType = 4;
		} else if (dev.indexOf("SonyEricssonK750") > -1) {
			deviceType = 3;
		} else if (dev.indexOf("SonyEricssonW610i") > -1) {
			deviceType = 15;
		} else if (dev.indexOf("SonyEricssonK610i") > -1) {
			deviceType = 16;
		} else if (dev.indexOf("SonyEricsson") > -1) {
			String pf = System.getProperty("com.sonyericsson.java.platform");

			if (pf != null) {
				// Skips the first three characters of the platform property: for a value such as
				// "JP-8.3" it parses 8.3, which gives 14.
				float f = Float.parseFloat(pf.substring(3));

				if (f >= 8) {
					deviceType = 14;
				} else if (f >= 7) {
					deviceType = 20;
				} else {
					deviceType = 3;
				}
			} else {
				deviceType = 3;
			}

			pf = null;
		} else if (dev.indexOf("V3x") > -1) {
			deviceType = 5;
		} else if (dev.indexOf("K3") > -1) {
			deviceType = 5;
		} else if (dev.indexOf("RAZRV6") > -1) {
			deviceType = 5;
		} else if (dev.indexOf("K1") > -1) {
			deviceType = 10;
		} else if (dev.indexOf("V3i") > -1) {
			deviceType = 10;
		} else if (dev.indexOf("Z3") > -1) {
			deviceType = 10;
		} else if (dev.indexOf("Nokia") > -1) {
			deviceType = 2;
		} else if (dev.indexOf("75") > -1 && SyncProtocol.deviceModel.indexOf("S") > -1) {
			deviceType = 1;
		} else if (dev.indexOf("SIE") > -1) {
			deviceType = 1;
		} else if (dev.indexOf("BENQ-EF81") > -1) {
			deviceType = 9;
		} else if (dev.indexOf("canary") > -1) {
			deviceType = 10;
		} else if (dev.indexOf("capri") > -1) {
			deviceType = 10;
		} else if (dev.indexOf("hawaii") > -1) {
			deviceType = 10;
		} else if (dev.indexOf("volans") > -1) {
			deviceType = 5;
		} else if (dev.indexOf("samsung") > -1) {
			deviceType = 6;
		} else if (dev.indexOf("samsung_a") > -1) {
			deviceType = 18;
		} else if (dev.indexOf("wtk-emulator") > -1) {
			deviceType = 12;
		} else if (dev.indexOf("motolinux") > -1) {
			deviceType = 13;
		} else if (dev.indexOf("lg") > -1) {
			deviceType = 8;
		} else if (dev.indexOf("SGHU600") > -1) {
			deviceType = 19;
		} else {
			deviceType = 0;
		}

		return deviceType;
	}

	/**
	 * Defaults to "1" when the attribute is absent.
	 */
	public static String getDownloadVariant() {
		return ShoZu.instance.getAppProperty("Download-Variant") == null ? "1" : ShoZu.instance.getAppProperty("Download-Variant");
	}

	/**
	 * Cached after the first call. Listed models get class 0; others are judged by the width of a
	 * fresh Form, so a width of 176 gives 1 and a width of 240 gives 2.
	 */
	public static int getScreenClass() {
		if (screenType != -1) {
			return screenType;
		}

		if (SyncProtocol.deviceModel.indexOf("Nokia6230") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SonyEricssonW300i") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SonyEricssonZ530i") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SonyEricssonZ520i") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("Nokia6111") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SIE-S75") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SIE-SL75") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SIE-E71") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SIE-EL71") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SIE-C81") > -1) {
			screenType = 0;
		} else if (SyncProtocol.deviceModel.indexOf("SIE-M81") > -1) {
			screenType = 0;
		} else {
			Form f = new Form("");

			if (f.getWidth() <= 128) {
				screenType = 0;
			} else if (f.getWidth() <= 220) {
				screenType = 1;
			} else {
				screenType = 2;
			}
		}

		return screenType;
	}

	public static Logger getLogger() {
		return logger;
	}

	/**
	 * True when the optional file API reports a version, or for device type 1.
	 */
	public static boolean hasFileConnection() {
		return (System.getProperty("microedition.io.file.FileConnection.version") != null) || (getDeviceType() == 1);
	}

	/**
	 * Returns false, so that run drops the activation, when the registration leaves status 12 or a
	 * store write fails; each failure posts status 12 with a message first.
	 */
	private boolean activateStore(ActivationInfo pdu) {
		engine.sendRegistration(pdu);

		if (getStatus() == 12) {
			return false;
		}

		String appVersion = getAppVersion();

		try {
			this.database = new RecordStoreHelper("cogdb", true, true);
			RecordStore appStore = null;

			// A missing cogapp makes openRecordStore throw a RecordStoreException. That case and a
			// version mismatch both rebuild cogapp with the version as record 1 and flag 0x01 as
			// record 2.
			try {
				appStore = RecordStore.openRecordStore("cogapp", false);
				String currentVersion = "";

				try {
					currentVersion = new String(appStore.getRecord(1));
					// mark store as active, used to determine in which location DB needs to be created
					try {
						appStore.setRecord(2, new byte[] { 0x01 }, 0, 1);
					} catch (Exception ex) {
						appStore.addRecord(new byte[] { 0x01 }, 0, 1);
					}
				} catch (Throwable e) {
				}

				try {
					appStore.closeRecordStore();
				} catch (Throwable t) {
				}

				if (!appVersion.equals(currentVersion)) {
					throw new RecordStoreException();
				}
			} catch (RecordStoreException rsex) {
				try {
					appStore = null;
					RecordStore.deleteRecordStore("cogapp");
				} catch (Exception ex) {
				}

				appStore = RecordStore.openRecordStore("cogapp", true);
				appStore.addRecord(appVersion.getBytes(), 0, appVersion.getBytes().length);
				appStore.addRecord(new byte[] { 0x01 }, 0, 1);
				appStore.closeRecordStore();
				appStore = null;
			}

			// The append order fixes the record numbers read elsewhere. Record 1 is the user id, 2
			// the device id, 3 the flag written by pause, resumeWork and setStoreFlag, 4 the
			// sequence id and 5 the nextId counter. Reordering these breaks loadState.
			this.database.appendLong(engine.getUserId());
			this.database.appendLong(engine.getDeviceId());
			this.database.appendLong(1);
			this.database.appendLong(engine.getSeqId());
			this.database.appendLong(engine.getDeviceId() << 24);

			// placeholders for scratchtables
			this.database.appendRecord(new byte[0]);
			this.database.appendRecord(new byte[0]);
			this.database.appendRecord(new byte[0]);
			this.database.appendRecord(new byte[0]);
			this.database.appendRecord(new byte[0]);
			this.database.appendRecord(new byte[0]);
		} catch (Exception rex) {
			postStatus(12, "Record store ex");
			logger.logError(this, "activate():addNewRecord", rex);

			return false;
		}

		try {
			// The scratch values are appended after the placeholders and indexed through record
			// 10.
			putScratchString(1, getAppVersion());
			putScratchString(3, "");
			putScratchLong(2, 0);
			putScratchLong(4, 1);
		} catch (Exception sex) {
			postStatus(12, "Scratch store ex");
			logger.logError(this, "activate():addScratch", sex);

			return false;
		}

		if (getStatus() == 12) {
			return false;
		}

		return true;
	}

	public void reset() {
		clearTables();
		postStatus(2, null);
	}

	/**
	 * Codes of 300 and above go to handleErrorEvent, which returns true only after a 303
	 * deactivation. Other error codes still run the checks below, where only 303 with 2050
	 * matches. Lower codes first post status 5.
	 */
	public void handle(int statusCode, Object eventArg) throws Exception {
		if (statusCode >= 300) {
			if (handleErrorEvent(statusCode, eventArg)) {
				return;
			}
		} else {
			postStatus(5, null);
		}

		if (statusCode == 151) {
			appendChangeLog((FileObjectRecord) eventArg);

			return;
		}

		// This 13 is the value loadState checks at the next start.
		if ((statusCode == 303) && (eventArg != null && ((Long) eventArg).longValue() == 2050L)) {
			try {
				setStoreFlag(13);
			} catch (Exception ex) {
			}

			ShoZu.showInfo(ShoZu.localizer.getString("upgradewarn"));

			return;
		}

		// Both codes deactivate locally: the queue and tables are cleared and status 2 is posted.
		if (statusCode == 200 || statusCode == 123) {
			clearQueue();
			clearTables();
			postStatus(2, null);
			ShoZu.showWarning(ShoZu.localizer.getString("deactivatedtext"), ShoZu.getScreen(1));
		} else {
			// Saves the engine's sequence id to record 4 so that loadState restores it.
			if (statusCode == 115 || statusCode == 106) {
				try {
					updateLong(4, engine.getSeqId());

				} catch (Exception nex) {
					logger.log(1, "Record store ex updating seqID");
				}
			}

			if (statusCode == 130) {
				clearQueue();
			}

			if (statusCode == 113) {
				SignedMessage qr = (SignedMessage) eventArg;
				CogObject co = findObject(qr.getClassId(), qr.getObjectId());

				if (co != null) {
					deleteObject(co);
				}

				postStatus(1, null);
			}

			// The server copy replaces the local one, or becomes a new stored object with the
			// class's metadata when none exists.
			if (statusCode == 111 || statusCode == 114) {
				SignedMessage qr = (SignedMessage) eventArg;
				CogObject co = findObject(qr.getClassId(), qr.getObjectId());

				if (co != null) {
					co.loadXml(qr.getBody());
					updateObject(co, false);
				} else {
					co = new CogObject(SyncProtocol.serviceId, qr.getClassId(), qr.getObjectId(), getMeta(qr.getClassId()));
					co.loadXml(qr.getBody());
					persistObject(co);
				}
			}

			if (statusCode == 116 || statusCode == 115) {
				postStatus(1, null);
			}
		}
	}

	/**
	 * Maps each known error code to status 12 with a ServerError. 303 with 2310 or 2340
	 * deactivates instead, and is the only case that returns true. Codes outside the switch post
	 * nothing here.
	 */
	private boolean handleErrorEvent(int eid, Object eventArg) {
		switch (eid) {
		case 301:
			postStatus(12, new ServerError(4000L, ShoZu.localizer.getString("readerror")));

			break;
		case 302:
			postStatus(12, new ServerError(4000L, ShoZu.localizer.getString("senderror")));

			break;
		case 303:
			if (((Long) eventArg).longValue() == 2310L || ((Long) eventArg).longValue() == 2340L) {
				clearQueue();
				clearTables();
				postStatus(2, null);
				ShoZu.showWarning(ShoZu.localizer.getString("deactivatedtext"), ShoZu.getScreen(1));

				return true;
			} else {
				postStatus(12, new ServerError(((Long) eventArg).longValue(), ErrorMessages.formatError(((Long) eventArg).longValue())));
			}
			break;
		case 305:
			postStatus(12, new ServerError(4000L, ShoZu.localizer.getString("loaderror")));

			break;
		}

		// Device types 2 and 17 also get an alert when the argument is a String.
		if (getDeviceType() == 2 || getDeviceType() == 17) {
			if (eventArg instanceof String) {
				ErrorAlert.show(ShoZu.localizer.getString("connectionwarn"));
			}
		}

		return false;
	}

	/**
	 * Static accessors that let other code in the package reach the dispatcher queue and listener
	 * vector of a given service.
	 */
	static BlockingQueue getDispatcher(CogSyncService service) {
		return service.dispatcher;
	}

	static Vector listenersOf(CogSyncService service) {
		return service.listeners;
	}
}
