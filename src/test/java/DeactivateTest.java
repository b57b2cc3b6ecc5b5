import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: deactivation (status, deactivate): no goes back; yes makes the server forget the phone. */
public class DeactivateTest {

    @Test
    public void deactivatedPhoneStartsAsNeverActivated() throws Exception {
        Phone phone = new Phone().signUp().idle();
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("deactivate");
        phone.waitForText(ShoZu.localizer.getString("deactivatewarn"));
        phone.command("no");
        phone.waitFor(StatusScreen.class);
        // back returns to where the user came from, past the deactivation question
        phone.command("back");
        phone.waitFor(MainMenuScreen.class);

        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("deactivate");
        phone.waitFor(DeactivateForm.class);
        phone.command("yes");
        phone.waitForText(ShoZu.localizer.getString("deactivatedtext"));
        assertTrue(phone.server.getStore().user(1).devices.isEmpty());
        phone.command("yes");
        phone.waitFor(MainForm.class);

        phone.menu("exit");
        phone.restart().waitFor(MainForm.class);
    }
}
