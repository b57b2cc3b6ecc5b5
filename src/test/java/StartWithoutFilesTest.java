import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue: the MIDlet starts under MicroEmulator; without file connections it can only exit. */
public class StartWithoutFilesTest {

    @Test
    public void withoutFileConnectionsOnlyExitIsOffered() throws Exception {
        Phone phone = new Phone().start(false);
        phone.waitFor(OptionForm.class);
        assertTrue(phone.text().contains(ShoZu.localizer.getString("devicenotsupported")));
        phone.command("exit");
        Phone.waitUntil("the MIDlet to end", new Phone.Check() {
            public boolean done() {
                return !Phone.running();
            }
        });
    }
}
