/*
 * Checks in one test that the first All files moves the database from the record store cogdb into
 * the file Others/ShoZu/cogdb, keeping destinations, uploads, queue and pause. The test builds
 * that state with a deleted destination and a paused queue, then compares record 2 of cogapp, the
 * record store list and the session before and after the move. It resumes the queue to show the
 * moved database still sends, and restarts the MIDlet to show it reopens the moved file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Issue: the database, kept in the record store after activation, moves into the file store on the
 * first All files, with the user's destinations, uploads and queue.
 */
public class DatabaseMoveTest {

    @Test
    public void allFilesMovesTheDatabaseWithDestinationsUploadsAndQueue() throws Exception {
        final Phone phone = new Phone().signUp().idle();
        phone.destination("Web gallery", 1);
        phone.destination("Old blog", 0);
        // the user deletes a destination before the move, leaving a gap in the record ids
        phone.chooseRow(ShoZu.localizer.getString("destinations"));
        phone.waitFor(DestinationScreen.class);
        // After this delete, the move must still bring "Web gallery" alone.
        phone.moveTo("Old blog").menu("delete");
        phone.idle().menu("back");
        phone.waitFor(MainMenuScreen.class);
        // This upload goes out before the queue is paused; the next one, queued while paused, must
        // stay pending across the move.
        final long sent = phone.queueUpload("IMG_0001.jpg");
        phone.idle();
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("pause");
        final long queued = phone.queueUpload("IMG_0002.jpg");
        phone.command("back");
        phone.waitFor(MainMenuScreen.class);
        // Record 2 of cogapp holds 1 before the move and 0 after it.
        assertEquals(1, cogapp()[0]);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("cogdb"));
        CogSyncService before = phone.session();

        AllFiles.open(phone);
        assertEquals(0, cogapp()[0]);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("cogdb"));
        assertTrue(AllFiles.file(phone, "Others/ShoZu/cogdb").length() > 0);
        CogSyncService session = phone.session();
        // A new session object, opened on the moved database.
        assertNotSame(before, session);
        assertEquals(Arrays.asList("Web gallery"), destinations(session));
        assertEquals("IMG_0001.jpg", new ItemRecord(session.findObject(113L, sent)).getTitle());
        assertEquals("IMG_0002.jpg", new ItemRecord(session.findObject(113L, queued)).getTitle());
        assertTrue(session.isPaused());
        // Exactly one item of type 113 is pending: the one queued while paused.
        assertEquals(1, session.countPending(113L));

        phone.menu("back");
        phone.waitFor(MainMenuScreen.class);
        // The transfers row is found by its text, which transfersn formats with a count of 1.
        phone.menu("settings").chooseRow(ShoZu.localizer.format("transfersn", new String[0], new int[] { 1 }));
        phone.waitFor(StatusScreen.class);
        phone.menu("resume");
        // Resuming must send the queued upload from the moved database.
        Phone.waitUntil("the queued upload on the server",
                () -> phone.server.getStore().user(1).objects.containsKey(SyncServerStore.key(113, queued)));
        phone.idle().command("back");
        phone.waitFor(MainMenuScreen.class);
        phone.menu("exit");

        // started again, the MIDlet opens the moved database
        phone.restart().waitFor(MainMenuScreen.class);
        assertEquals(Arrays.asList("Web gallery"), destinations(phone.session()));
    }

    /** Record 2 of the MIDlet's settings store: 1 while the database is in the record store. */
    static byte[] cogapp() throws Exception {
        // Opened with false, so the store is not created and must already exist.
        RecordStore store = RecordStore.openRecordStore("cogapp", false);
        try {
            return store.getRecord(2);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Names of all objects of type 1537, each read as a DestinationRecord, in the session's order.
     */
    static List destinations(CogSyncService session) {
        List names = new ArrayList();
        for (Object o : session.getObjectsOfType(1537L)) {
            names.add(new DestinationRecord((CogObject) o).getName());
        }
        return names;
    }
}
