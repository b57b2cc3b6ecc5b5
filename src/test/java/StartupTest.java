/*
 * Signs up, pauses transfers and restarts, expecting the dstwarn2 warning because no destination
 * exists, with the transfers screen still paused. After resuming and restarting again, the session
 * must not be paused, so the pause state survives a restart in both directions.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Issue: startup once activated without destinations; pause and resume kept across a restart. */
public class StartupTest {

    @Test
    public void warnsOfNoDestinationsAndKeepsThePause() throws Exception {
        Phone phone = new Phone().signUp().idle();
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("pause");
        phone.menu("exit");

        phone.restart().waitForText(ShoZu.localizer.getString("dstwarn2"));
        phone.command("ok");
        phone.waitFor(MainMenuScreen.class);
        phone.menu("settings", "transfers");
        phone.waitForText(ShoZu.localizer.getString("paused"));
        phone.menu("resume");
        phone.waitForText(ShoZu.localizer.getString("activated"));
        phone.menu("exit");

        phone.restart().waitForText(ShoZu.localizer.getString("dstwarn2"));
        assertFalse(phone.session().isPaused());
    }
}
