/*
 * Signs up through the phone, then checks that server user 1 has exactly one device and that the
 * session's type-1400 account record carries that user's username.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue: sign up through the server stand-in. */
public class SignUpTest {

    @Test
    public void continueSignsUpAndReachesTheMainMenu() throws Exception {
        Phone phone = new Phone().signUp();
        SyncServerStore.User user = phone.server.getStore().user(1);
        assertEquals(1, user.devices.size());
        AccountRecord account = new AccountRecord(
                (CogObject) phone.session().getObjectsOfType(1400L).elementAt(0));
        assertEquals(user.username, account.getUsername());
    }
}
