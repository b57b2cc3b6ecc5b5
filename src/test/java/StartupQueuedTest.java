import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: startup once activated with uploads still queued: no keeps them paused, yes sends them. */
public class StartupQueuedTest {

    @Test
    public void asksWhetherToSendWhatIsStillQueued() throws Exception {
        final Phone phone = new Phone().signUp().idle();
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
}
