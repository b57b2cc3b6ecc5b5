/*
 * Drives a signed-up phone through two pings. First, the server changes the account's password as
 * another device of the same user, and a ping from settings must bring the new password down. Then
 * the server is stopped, and a ping from the status screen must show the read error.
 */
import org.junit.Test;

/** Issue: ping from the main menu (settings, ping) and from the status screen. */
public class PingTest {

    @Test
    public void pingFetchesWhatChangedOnTheServerAndStatusShowsAnError() throws Exception {
        final Phone phone = new Phone().signUp().idle();
        SyncServerStore store = phone.server.getStore();
        // The first object of class 1400 in the phone's sync service is the one the server updates
        // below.
        final CogObject account = (CogObject) phone.session().getObjectsOfType(1400L).elementAt(0);
        // another phone of the same user changes the account's password
        store.updateObject(store.newDevice(store.user(1)), SyncServerWire.node("update",
                SyncServerWire.num("classid", 1400), SyncServerWire.num("objectid", account.getObjectId()),
                SyncServerWire.string(1, "secret99")));

        phone.menu("settings", "ping");
        phone.waitForText(ShoZu.localizer.getString("pingwarn"));
        phone.command("yes");
        phone.waitFor(MainMenuScreen.class);
        // Polls because the update reaches the phone's sync service asynchronously after the ping.
        Phone.waitUntil("the new password on the phone", new Phone.Check() {
            public boolean done() throws Exception {
                return "secret99".equals(new AccountRecord(phone.session().findObject(1400L,
                        account.getObjectId())).getPassword());
            }
        });

        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.server.stop();
        phone.menu("ping");
        phone.waitForText(ShoZu.localizer.getString("readerror"));
    }
}
