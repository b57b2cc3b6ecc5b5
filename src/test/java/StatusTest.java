/*
 * Walks the transfers status screen through its states: activated with 0 waiting items, then
 * paused with one queued upload counted as 1. Resuming brings the count back to 0 and puts the
 * upload in server user 1's store under class 113, and back returns to the main menu.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: the status screen (settings, transfers): state, waiting uploads, pause and resume, back. */
public class StatusTest {

    @Test
    public void showsStateAndWaitingUploadsAsTheyChange() throws Exception {
        final Phone phone = new Phone().signUp().idle();
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.waitForText(ShoZu.localizer.getString("activated"));
        assertTrue(phone.text(), phone.text().contains(ShoZu.localizer.getString("rspitems") + " 0"));

        phone.menu("pause");
        phone.waitForText(ShoZu.localizer.getString("paused"));
        final long id = phone.queueUpload("IMG_0001.jpg");
        // The count is read while transfers are paused, so the queued upload is still waiting when
        // the screen shows 1.
        phone.waitForText(ShoZu.localizer.getString("rspitems") + " 1");

        phone.menu("resume");
        phone.waitForText(ShoZu.localizer.getString("rspitems") + " 0");
        Phone.waitUntil("the upload on the server", new Phone.Check() {
            public boolean done() {
                return phone.server.getStore().user(1).objects.containsKey(SyncServerStore.key(113, id));
            }
        });
        phone.waitForText(ShoZu.localizer.getString("activated"));

        phone.command("back");
        phone.waitFor(MainMenuScreen.class);
    }
}
