/*
 * Works the destinations list on one shared phone in a_ to e_ order, each test using what the one
 * before left: it adds an e-mail blog, checks the form's refusals, edits the blog, moves the
 * one-click photo and video flags, and deletes. Each change is checked on screen and in the server
 * store, where onServer and flags find the user's destination by name. The helpers openForm,
 * select and alert bring the UI to a known screen and return what the tests assert on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: destinations (main menu, Destinations): add, edit, one-click photo and video, delete. The
 * tests run in name order on one phone (one MIDlet per JVM), each on the destinations the one
 * before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DestinationsTest {

    static Phone phone;

    @BeforeClass
    public static void signUp() throws Exception {
        phone = new Phone().signUp();
    }

    @Test
    public void a_withNoneTheServicesOpenAndSaveQueuesTheNewDestination() throws Exception {
        // With no destinations, choosing Destinations opens the services list first, and back
        // lands on the empty destination list.
        phone.chooseRow(ShoZu.localizer.getString("destinations"));
        phone.waitFor(PageListMenu.class);
        phone.command("back");
        phone.waitFor(DestinationScreen.class);
        assertEquals(0, phone.rows().size());

        phone.menu("adddest");
        DestinationForm form = openForm("Blog by e-mail");
        // The e-mail service's first field is the address, and it must be filled in.
        form.fieldInputs[0].setString("me@blog.example");
        phone.menu("send");
        phone.waitFor(DestinationScreen.class);
        phone.moveTo("Blog by e-mail");
        assertEquals(Arrays.asList("Blog by e-mail"), phone.rows());
        Phone.waitUntil("the destination on the server", () -> onServer("Blog by e-mail") != null);
    }

    @Test
    public void b_theFormRefusesAnEmptyRequiredFieldABadAddressAndATakenName() throws Exception {
        phone.menu("adddest");
        DestinationForm form = openForm("Blog by e-mail");
        // Because a_ took the name "Blog by e-mail", the form suggests the service name with " 2"
        // added.
        assertEquals("Blog by e-mail 2", form.destNameField.getString());
        // Each send shows an alert for one problem: empty field, then bad address, then taken
        // name; alert() reads the text and dismisses it back to the form.
        phone.menu("send");
        assertEquals(ShoZu.localizer.getString("emptyfield"), alert());
        form.fieldInputs[0].setString("me at blog");
        phone.menu("send");
        assertEquals(ShoZu.localizer.getString("emptyaddresse"), alert());
        form.fieldInputs[0].setString("me@blog.example");
        form.destNameField.setString("Blog by e-mail");
        phone.menu("send");
        assertEquals(ShoZu.localizer.getString("samefield"), alert());
        // Cancel saves nothing and returns to the services list.
        phone.menu("cancel");
        phone.waitFor(PageListMenu.class);
        phone.command("back");
        phone.waitFor(DestinationScreen.class);
    }

    @Test
    public void c_editShowsTheFormFilledInAndSendsTheUpdate() throws Exception {
        select("Blog by e-mail");
        phone.menu("editdetail");
        DestinationForm form = (DestinationForm) phone.waitFor(DestinationForm.class);
        assertEquals("Blog by e-mail", form.destNameField.getString());
        assertEquals("me@blog.example", form.fieldInputs[0].getString());
        // The second field; the server keeps the fields in property 10 as an array, with "cats" at
        // index 1.
        form.fieldInputs[1].setString("cats");
        phone.menu("send");
        phone.waitFor(DestinationScreen.class);
        Phone.waitUntil("the update on the server",
                () -> SyncServerWire.arrayValue(onServer("Blog by e-mail").prop(10))[1].equals("cats"));
        // an update carries the object's time as inserts do: seconds since 1990
        assertTrue(Math.abs(onServer("Blog by e-mail").time - SyncServerWire.nowSeconds()) < 3600);
    }

    @Test
    public void d_oneClickSetsTheFlagOnTheChosenDestinationAndClearsItOnTheOthers() throws Exception {
        phone.menu("adddest");
        // Web gallery is sent with its defaults, with nothing filled in.
        openForm("Web gallery");
        phone.menu("send");
        phone.waitFor(DestinationScreen.class);
        select("Web gallery");
        // oneclicki asks on an InputForm, and "yes" moves the photo flag to the selected
        // destination.
        phone.menu("oneclicki");
        phone.waitFor(InputForm.class);
        phone.command("yes");
        // Polls until Web gallery reads 1 and Blog by e-mail reads 2; flags gives -1 for a missing
        // destination, so the wait cannot pass on an object that is not there.
        Phone.waitUntil("the photo flag moved on the server", () -> flags("Web gallery") == 1 && flags("Blog by e-mail") == 2);
        // what the file browser's send to web then takes for photos
        assertEquals("Web gallery", DestinationRecord.findOneClickPhotos(phone.session().getObjectsOfType(1537L)).getName());
        // The row icons are compared by identity with the image loader's own icon objects, which
        // are read from its fields.
        Object loader = Phone.field(phone.screen(), "imageLoader");
        Phone.waitUntil("the rows' states", () -> state("Web gallery") == Phone.field(loader, "oneClickImageIcon")
                && state("Blog by e-mail") == Phone.field(loader, "oneClickVideoIcon"));

        phone.menu("adddest");
        // A second e-mail blog, whose name defaults to "Blog by e-mail 2" as in b_.
        openForm("Blog by e-mail").fieldInputs[0].setString("two@blog.example");
        phone.menu("send");
        phone.waitFor(DestinationScreen.class);
        select("Blog by e-mail 2");
        phone.menu("oneclickv");
        phone.waitFor(InputForm.class);
        phone.command("yes");
        // The video value moves to "Blog by e-mail 2" and "Blog by e-mail" drops to 0, while Web
        // gallery keeps 1.
        Phone.waitUntil("the video flag moved on the server", () -> flags("Blog by e-mail 2") == 2 && flags("Blog by e-mail") == 0);
        assertEquals(1, flags("Web gallery"));
        assertEquals("Blog by e-mail 2", DestinationRecord.findOneClickVideos(phone.session().getObjectsOfType(1537L)).getName());
    }

    @Test
    public void e_deleteRemovesTheRowAndTheDeleteReachesTheServer() throws Exception {
        select("Web gallery");
        phone.menu("delete");
        // The row goes first, and the server delete comes later, so each is waited for separately.
        Phone.waitUntil("the row to go", () -> !phone.rows().contains("Web gallery"));
        Phone.waitUntil("the delete on the server", () -> onServer("Web gallery") == null);

        phone.menu("back");
        MainMenuScreen menu = (MainMenuScreen) phone.waitFor(MainMenuScreen.class);
        // Two destinations remain, and the main menu's item 1 shows that count through dstcount.
        assertEquals(ShoZu.localizer.format("dstcount", new String[0], new int[] { 2 }), menu.getItem(1).getSubtitle());
    }

    /** Chooses the service in the services list and goes on from its description to its fields. */
    static DestinationForm openForm(String service) throws Exception {
        phone.waitFor(PageListMenu.class);
        phone.chooseRow(service);
        DestinationForm form = (DestinationForm) phone.waitFor(DestinationForm.class);
        // The form found before "ok" is the one returned; after "ok" it shows the service's
        // fields.
        phone.command("ok");
        return form;
    }

    /**
     * The name must be in the list: indexOf gives -1 otherwise, and the loop keeps pressing DOWN.
     */
    static void select(String name) throws Exception {
        DestinationScreen list = (DestinationScreen) phone.waitFor(DestinationScreen.class);
        while (list.getSelectedIndex() != phone.rows().indexOf(name)) {
            phone.key(Canvas.DOWN);
        }
    }

    static String alert() throws Exception {
        String text = ((Alert) phone.waitFor(Alert.class)).getString();
        // Waits until dismissing the alert brings back the DestinationForm.
        phone.dismiss().waitFor(DestinationForm.class);
        return text;
    }

    /** The user's destination of that name on the server, null if there is none (or it is deleted). */
    static SyncServerStore.Obj onServer(String name) {
        // Holds the store's lock while going through user 1's objects.
        synchronized (phone.server.getStore()) {
            for (SyncServerStore.Obj o : phone.server.getStore().user(1).objects.values()) {
                // Property 1 is the name; deleted objects are skipped, so a deleted destination
                // gives null.
                if (o.classId == 1537L && !o.deleted && SyncServerWire.stringValue(o.prop(1)).equals(name)) {
                    return o;
                }
            }
            return null;
        }
    }

    /** The state icon of the destination's row. */
    static Object state(String name) {
        // The current screen must be the destination list; image 0 of the row is its state icon.
        DestinationScreen list = (DestinationScreen) phone.screen();
        return list.getItem(phone.rows().indexOf(name)).getImage(0);
    }

    static long flags(String name) {
        SyncServerStore.Obj o = onServer(name);
        // Property 8 is read as the flags, with -1 both when the destination is missing and as
        // longValue's default.
        return o == null ? -1 : SyncServerWire.longValue(o.prop(8), -1);
    }
}
