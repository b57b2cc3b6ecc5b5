/*
 * Drives the sign-in form against the in-process server, whose store gets a user before the MIDlet
 * starts. The test submits the form empty, then with a wrong password, then with the right one,
 * and checks each result until the main menu screen shows.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Issue: sign in as an existing user through the server stand-in. */
public class SignInTest {

    @Test
    public void existingUserSignsInAfterAnEmptyAndAWrongTry() throws Exception {
        final Phone phone = new Phone();
        SyncServerStore.User user = phone.server.getStore().signUp();
        phone.start().waitFor(MainForm.class);
        phone.menu("existusr");
        SignInForm form = (SignInForm) phone.waitFor(SignInForm.class);

        phone.menu("ok");
        Alert empty = (Alert) phone.waitFor(Alert.class);
        assertTrue(empty.getString(), empty.getString().contains(ShoZu.localizer.getString("emptyfields")));
        phone.dismiss().waitFor(SignInForm.class);

        form.usernameField.setString(user.username);
        // Appending "x" makes the password wrong, so the server's sign-in answers error 2301,
        // which the app shows as the "e2301" text.
        form.passwordField.setString(user.password + "x");
        phone.menu("ok");
        phone.waitForText(ShoZu.localizer.getString("activationerror"));
        phone.waitForText(ShoZu.localizer.getString("e2301"));
        phone.command("activate");

        form.usernameField.setString(user.username);
        form.passwordField.setString(user.password);
        phone.menu("ok");
        phone.waitForText(ShoZu.localizer.getString("atext1"));
        phone.command("ok");
        phone.waitFor(MainMenuScreen.class);
    }
}
