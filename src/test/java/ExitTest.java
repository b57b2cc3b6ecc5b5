import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: exit with uploads still queued asks first (minimise, cancel, exit); with nothing queued it
 * ends at once. The tests run in name order on one phone (one MIDlet per JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {

    static Phone phone;

    @Test
    public void a_withUploadsQueuedExitAsksMinimiseGoesBackAndCancelReturns() throws Exception {
        phone = new Phone().signUp().idle();
        queueWhilePaused();
        phone.menu("exit");
        phone.waitFor(ExitForm.class);
        int queued = phone.session().getQueueSize();
        assertTrue(queued > 0);
        phone.waitForText(ShoZu.localizer.format("exittextf", new String[0], new int[] { queued }));

        phone.command("minimise");
        phone.waitForText(ShoZu.localizer.getString("minimisew"));
        phone.command("ok");
        phone.waitForText(ShoZu.localizer.getString("resumet"));
        assertEquals(ShoZu.localizer.getString("resumeh"), phone.screen().getTitle());
        phone.command("ok");
        phone.waitFor(MainMenuScreen.class);
        // the way back goes on with the queued work
        phone.idle();

        queueWhilePaused();
        AllFiles.open(phone);
        phone.menu("exit");
        phone.waitFor(ExitForm.class);
        phone.menu("cancel");
        phone.waitFor(FileBrowser.class);
        phone.idle();
        phone.menu("back");
        phone.waitFor(MainMenuScreen.class);
    }

    @Test
    public void b_exitOnTheExitFormShutsTheServiceDownAndEnds() throws Exception {
        queueWhilePaused();
        CogSyncService session = phone.session();
        phone.menu("exit");
        phone.waitFor(ExitForm.class);
        phone.menu("exit");
        Phone.waitUntil("the MIDlet to end", () -> !Phone.running());
        session.join(Phone.WAIT);
        assertFalse(session.isAlive());
    }

    @Test
    public void c_withNothingQueuedExitEndsAtOnce() throws Exception {
        phone.restart().waitForText(ShoZu.localizer.format("starttextf", new String[0], new int[] { 1 }));
        phone.command("yes");
        phone.waitFor(MainMenuScreen.class);
        phone.idle();
        phone.menu("exit");
        Phone.waitUntil("the MIDlet to end", () -> !Phone.running());
    }

    /** Pauses the transfers on the status screen, queues a photo's upload and goes back to the main menu. */
    static void queueWhilePaused() throws Exception {
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("pause");
        phone.queueUpload("IMG_0001.jpg");
        phone.command("back");
        phone.waitFor(MainMenuScreen.class);
    }
}
