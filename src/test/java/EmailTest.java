/*
 * Checks the send other → e-mail form on one signed-up phone whose All files browser is opened
 * once for the whole class. The email helper opens the form from a file row, and refused chooses
 * Send and expects an alert before going back to the form. The form's text fields are used as
 * recipients (0), message (1) and sender (2). The tests share the static phone, so each one ends
 * on the browser again, where the next call to email moves to its row. Two tests point the
 * pim.contacts property at a contacts file of their own and restore the previous value afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: send other → e-mail, with recipients picked from the contacts, and the sender. */
public class EmailTest {

    /**
     * Shared by every test; email always starts from a row in the file browser, so each test must
     * leave the phone there.
     */
    static Phone phone;
    static FileBrowser browser;

    @BeforeClass
    public static void openAllFiles() throws Exception {
        phone = new Phone().signUp();
        browser = AllFiles.open(phone);
    }

    /**
     * Picks send other → e-mail on the named row and returns the form once waitFor reports it as
     * the current screen.
     */
    static MarkupForm email(String file) throws Exception {
        phone.moveTo(file).menu("sendother", "sende");
        return (MarkupForm) phone.waitFor(MarkupForm.class);
    }

    /** The form's send, which the alert of key refuses; back on the form. */
    static void refused(MarkupForm form, String key) throws Exception {
        // The Send row is found by its localized label, so the test holds in any language the
        // localizer loads.
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("send"));
        assertEquals(ShoZu.localizer.getString(key), ((Alert) phone.waitFor(Alert.class)).getString());
        // Waiting for the form again means the caller's next step runs on the form rather than on
        // the closing alert.
        phone.dismiss().waitFor(MarkupForm.class);
    }

    @Test
    public void pickedRecipientsTheMessageAndTheSenderReachTheServer() throws Exception {
        MarkupForm form = email("IMG_0001.jpg");
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("addrecipient"));
        phone.waitFor(ContactPickerScreen.class);
        // Daniel has no e-mail address
        assertEquals(Arrays.asList(new String[] { "Anna Fictora", "Ben Placeholder", "Chiara Esempio", "Émile Testeur" }),
                phone.rows());
        // FIRE marks a contact in the picker, and OK writes the marked addresses into field 0 in
        // list order, joined by commas with no spaces.
        phone.moveTo("Anna Fictora").key(Canvas.FIRE);
        phone.moveTo("Chiara Esempio").key(Canvas.FIRE);
        phone.command("ok");
        assertEquals("anna.fictora@example.com,chiara.esempio@example.net", form.textFields[0].getString());
        // the emulator ignores setCurrentItem, which takes a phone back to the form; cancel does
        phone.command("cancel").waitFor(MarkupForm.class);
        form.textFields[1].setString("Look at this");

        // the account has no address of its own yet, so the form asks for the sender
        assertTrue(phone.text().contains(ShoZu.localizer.getString("emailfrom")));
        // With recipients filled but the sender empty, the form refuses with the same
        // emptyaddresse message.
        refused(form, "emptyaddresse");
        form.textFields[2].setString("me@example.com");
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("send"));
        phone.waitFor(FileBrowser.class);
        long id = AllFiles.uploaded(phone, "IMG_0001.jpg").objectId;
        // The job is found by the item's object id and its message text, and its property 2 holds
        // the recipients in the order they were picked.
        SyncServerStore.Obj job = AllFiles.job(phone, id, 0, 3, "Look at this");
        assertArrayEquals(new String[] { "anna.fictora@example.com", "chiara.esempio@example.net" },
                SyncServerWire.arrayValue(job.prop(2)));
        // idle lets the session finish syncing, after which the account object of type 1400 has
        // the typed sender as its host.
        phone.idle();
        assertEquals("me@example.com", new AccountRecord((CogObject) phone.session().getObjectsOfType(1400L).firstElement()).getHost());
    }

    @Test
    public void anEmptyOrInvalidRecipientGivesItsMessage() throws Exception {
        // Idle first, so that work queued by another test is done and the final queue size of 0
        // counts only this form.
        phone.idle();
        MarkupForm form = email("IMG_0002.jpg");
        refused(form, "emptyaddresse");
        // A list is refused when any entry is bad; here the second entry has no @ and gets the
        // same message as an empty field.
        form.textFields[0].setString("anna.fictora@example.com,bob");
        refused(form, "emptyaddresse");
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("cancel"));
        phone.waitFor(FileBrowser.class);
        assertEquals(0, phone.session().getQueueSize());
    }

    @Test
    public void aContactWithoutANameIsListedAsNoName() throws Exception {
        File book = new File(Phone.newFolder("contacts"), "contacts.txt");
        Phone.write(book, "Anna Fictora; Anna; Fictora; anna.fictora@example.com;\n; ; ; nameless@example.com;\n"
                .getBytes("UTF-8"));
        // setProperty returns the previous value, which the finally block puts back so that later
        // tests read their usual contacts.
        String contacts = System.setProperty("pim.contacts", book.getAbsolutePath());
        try {
            phone.idle();
            MarkupForm form = email("IMG_0002.jpg");
            AllFiles.formMenu(phone, form, ShoZu.localizer.getString("addrecipient"));
            phone.waitFor(ContactPickerScreen.class);
            // A contact whose name fields are empty is listed under the localizer's No name string
            // and still gives its address.
            String noName = ShoZu.localizer.getString("No name");
            assertEquals(Arrays.asList(new String[] { "Anna Fictora", noName }), phone.rows());
            phone.moveTo(noName).key(Canvas.FIRE);
            phone.command("ok");
            assertEquals("nameless@example.com", form.textFields[0].getString());
            phone.command("cancel").waitFor(MarkupForm.class);
            AllFiles.formMenu(phone, form, ShoZu.localizer.getString("cancel"));
            phone.waitFor(FileBrowser.class);
        } finally {
            System.setProperty("pim.contacts", contacts);
        }
    }

    @Test
    public void noContactWithAnEmailAddressGivesNocontacts() throws Exception {
        File book = new File(Phone.newFolder("contacts"), "contacts.txt");
        // The only contact has an empty e-mail field, so Add recipient shows the nocontacts alert
        // instead of the picker.
        Phone.write(book, "Daniel Nomail; Daniel; Nomail; ; +44 7700 900104\n".getBytes("UTF-8"));
        String contacts = System.setProperty("pim.contacts", book.getAbsolutePath());
        try {
            MarkupForm form = email("IMG_0003.jpg");
            AllFiles.formMenu(phone, form, ShoZu.localizer.getString("addrecipient"));
            assertEquals(ShoZu.localizer.getString("nocontacts"), ((Alert) phone.waitFor(Alert.class)).getString());
            phone.dismiss().waitFor(MarkupForm.class);
            AllFiles.formMenu(phone, form, ShoZu.localizer.getString("cancel"));
            phone.waitFor(FileBrowser.class);
        } finally {
            System.setProperty("pim.contacts", contacts);
        }
    }
}
