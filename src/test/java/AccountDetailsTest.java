/*
 * Signs a phone up with the test server, opens Settings, Account details, and checks that the form
 * shows user 1's username, password and warning text; OK must then return to the main menu.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: account details (settings, account details): username, password and its note; OK goes back. */
public class AccountDetailsTest {

    @Test
    public void showsTheAccountAndOkGoesBack() throws Exception {
        Phone phone = new Phone().signUp();
        SyncServerStore.User user = phone.server.getStore().user(1);
        phone.menu("settings", "accountdetails");
        phone.waitFor(AccountDetailsForm.class);
        String text = phone.text();
        assertTrue(text, text.contains(user.username) && text.contains(user.password)
                && text.contains(ShoZu.localizer.getString("accountwarn1")));
        phone.command("ok");
        phone.waitFor(MainMenuScreen.class);
    }
}
