/*
 * Drives the file browser's options menu on one phone shared by every test, run in name order so
 * that "whenExit" sorts last and ends the MIDlet after the others. The class setup signs up, adds
 * a destination "Web gallery" with flag 1 and opens All files. Each test picks a menu path, waits
 * for the screen or text it expects, and returns to the FileBrowser, which is where the next test
 * starts.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue: the file browser's options: ping, transfers, account details, about, help, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserOptionsTest {

    /**
     * Static because all tests share one phone, and the MIDlet's state carries from one test to
     * the next.
     */
    static Phone phone;
    /**
     * Kept so the ping test can build a server-side update with the same object id.
     */
    static DestinationRecord gallery;

    @BeforeClass
    public static void openAllFiles() throws Exception {
        phone = new Phone().signUp();
        gallery = phone.destination("Web gallery", 1);
        AllFiles.open(phone);
    }

    @Test
    public void aboutShowsTheVersionAndHelpKeepsTheFiles() throws Exception {
        phone.menu("about");
        // The assertion message is the alert's own text, so a failure shows what the about box
        // said instead of the version.
        Alert about = (Alert) phone.waitFor(Alert.class);
        assertTrue(about.getString(), about.getString().contains("1.0.0"));
        // Dismissing must bring the browser back before "help" is chosen; "help" leaves the
        // browser showing.
        phone.dismiss().waitFor(FileBrowser.class);
        phone.menu("help").waitFor(FileBrowser.class);
    }

    @Test
    public void accountDetailsShowTheUsername() throws Exception {
        phone.menu("settings", "accountdetails");
        // The expected name is read from the server store's user 1, not written into the test.
        phone.waitForText(phone.server.getStore().user(1).username);
        phone.command("ok").waitFor(FileBrowser.class);
    }

    @Test
    public void pingFetchesADestinationRenamedOnAnotherDevice() throws Exception {
        // Waits until the server holds the destination under class 1537 and the gallery's id, so
        // the update below changes an object the server already has.
        final SyncServerStore store = phone.server.getStore();
        Phone.waitUntil("the destination on the server", new Phone.Check() {
            public boolean done() {
                return store.user(1).objects.containsKey(SyncServerStore.key(1537L, gallery.getObjectId()));
            }
        });
        // Built on the server side with the gallery's id: new name "Album", photos accepted, flags
        // 1.
        DestinationRecord renamed = new DestinationRecord(gallery.getObjectId(), SyncProtocol.serviceId);
        renamed.setName("Album");
        renamed.setAcceptsPhotos(true);
        renamed.setFlags(1);
        // The classid and objectid children tell the store which object the XML updates.
        XmlNode update = renamed.getRecord().toXml();
        update.addChild(new XmlNode("classid", null, new Long(1537L), null));
        update.addChild(new XmlNode("objectid", null, new Long(gallery.getObjectId()), null));
        // Applied as from a new device of user 1, so the phone learns of it only by syncing.
        store.updateObject(store.newDevice(store.user(1)), update);

        // Ping first asks with the pingwarn text, and "yes" starts the sync and returns to the
        // browser.
        phone.menu("settings", "ping");
        phone.waitForText(ShoZu.localizer.getString("pingwarn"));
        phone.command("yes").waitFor(FileBrowser.class);
        // the browser takes the new name from the change event, after the store has it
        final FileBrowser browser = (FileBrowser) phone.screen();
        // Polled, because the browser's targets change only after the change event;
        // findOneClickPhotos over them must then return the renamed destination.
        Phone.waitUntil("the new name", new Phone.Check() {
            public boolean done() throws Exception {
                return DestinationRecord.findOneClickPhotos(browser.targets).getName().equals("Album");
            }
        });
        // The options menu is built after the rename, so its "send to" row, formatted by sendtox,
        // names "Album".
        phone.menu();
        phone.waitFor(MenuScreen.class);
        assertTrue(phone.rows().contains(ShoZu.localizer.format("sendtox", new String[] { "Album" }, new int[0])));
        phone.command("back").waitFor(FileBrowser.class);
    }

    @Test
    public void transfersShowTheStatusAndBackReturnsToTheFiles() throws Exception {
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("back").waitFor(FileBrowser.class);
    }

    @Test
    public void whenExitIsChosenTheMidletEnds() throws Exception {
        // Exit is chosen only after the session queue is empty, so it ends without a question.
        Phone.waitUntil("nothing queued, so exit asks nothing", new Phone.Check() {
            public boolean done() throws Exception {
                return phone.session().getQueueSize() == 0;
            }
        });
        phone.menu("exit");
        // Phone.running turns false once the MIDlet ends, and the test waits for that instead of
        // checking once.
        Phone.waitUntil("the MIDlet to end", new Phone.Check() {
            public boolean done() {
                return !Phone.running();
            }
        });
    }
}
