import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: startup once activated with uploads still queued: no keeps them paused, yes sends them.
 * The tests run in name order on one phone (one MIDlet per JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupQueuedTest {

    static Phone phone;

    @Test
    public void asksWhetherToSendWhatIsStillQueued() throws Exception {
        phone = new Phone().signUp().idle();
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("pause");
        final long id = phone.queueUpload("IMG_0002.jpg");
        phone.menu("exit");
        phone.waitFor(ExitForm.class);
        phone.menu("exit");

        // the photo's class registration and the photo itself
        String question = ShoZu.localizer.format("starttextf", new String[0], new int[] { 2 });
        phone.restart().waitForText(question);
        phone.command("no");
        phone.waitFor(MainMenuScreen.class);
        assertTrue(phone.session().isPaused());
        phone.menu("exit");
        phone.waitFor(ExitForm.class);
        phone.menu("exit");

        phone.restart().waitForText(question);
        phone.command("yes");
        phone.waitFor(MainMenuScreen.class);
        assertFalse(phone.session().isPaused());
        Phone.waitUntil("the upload on the server", new Phone.Check() {
            public boolean done() {
                return phone.server.getStore().user(1).objects.containsKey(SyncServerStore.key(113, id));
            }
        });
    }

    @Test
    public void keepsWhatIsQueuedBehindAnUnchangedEditAndAnEditOfAnItemDeletedSince() throws Exception {
        final long same = phone.queueUpload("IMG_0001.jpg");
        final long gone = phone.queueUpload("IMG_0002.jpg");
        phone.idle();
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("pause");
        CogSyncService s = phone.session();
        // a destination list queues the entries whose flags it left as they were (DestinationScreen)
        s.enqueue(new DataEvent(5, s.findObject(113L, same)));
        // details edited, then the item deleted (All files)
        ItemRecord edited = new ItemRecord(s.findObject(113L, gone));
        edited.setTitle("edited");
        s.enqueue(new DataEvent(5, edited.getRecord()));
        s.enqueue(new DataEvent(4, new ItemRecord(gone, SyncProtocol.serviceId).getRecord()));
        final long added = phone.queueUpload("IMG_0001.jpg");
        phone.menu("exit");
        phone.waitFor(ExitForm.class);
        phone.menu("exit");

        // the deleted item's edit has nothing left to send
        phone.restart().waitForText(ShoZu.localizer.format("starttextf", new String[0], new int[] { 3 }));
        phone.command("yes");
        phone.waitFor(MainMenuScreen.class);
        Phone.waitUntil("the delete and the upload on the server", new Phone.Check() {
            public boolean done() {
                synchronized (phone.server.getStore()) {
                    SyncServerStore.User u = phone.server.getStore().user(1);
                    return u.objects.get(SyncServerStore.key(113, gone)).deleted
                            && u.objects.containsKey(SyncServerStore.key(113, added));
                }
            }
        });
    }
}
