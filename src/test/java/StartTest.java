/*
 * Starts the MIDlet with no account and checks the main form's legal text, the menu's rows and
 * that About shows "1.0.0". It then tries the menu's back and select soft keys, selects Exit and
 * polls until the MIDlet no longer runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Issue: the MIDlet starts under MicroEmulator and shows its first screens. */
public class StartTest {

    @Test
    public void neverActivatedShowsMainFormWithItsOptions() throws Exception {
        Phone phone = new Phone().start();
        phone.waitFor(MainForm.class);
        assertTrue(phone.text().contains(ShoZu.localizer.getString("signuplegal")));

        phone.menu();
        phone.waitFor(MenuScreen.class);
        // The rows are compared as a list, so their order and their count must both match these
        // six localized labels.
        assertEquals(Arrays.asList(new String[] {
                ShoZu.localizer.getString("signuptext3"), ShoZu.localizer.getString("signuptext4"),
                ShoZu.localizer.getString("existusr"), ShoZu.localizer.getString("about"),
                ShoZu.localizer.getString("help"), ShoZu.localizer.getString("exit") }), phone.rows());

        phone.choose("about");
        Alert about = (Alert) phone.waitFor(Alert.class);
        assertTrue(about.getString(), about.getString().contains("1.0.0"));

        phone.dismiss().waitFor(MainForm.class);
        // the menu's soft keys: back leaves it, select opens the row under the cursor
        phone.menu();
        phone.waitFor(MenuScreen.class);
        phone.command("back").waitFor(MainForm.class);
        phone.menu();
        phone.moveTo(ShoZu.localizer.getString("exit")).command("select");
        Phone.waitUntil("the MIDlet to end", new Phone.Check() {
            public boolean done() {
                return !Phone.running();
            }
        });
    }
}
