import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: the items a user uploaded from one device come down to another device of the same user:
 * here the same phone, deactivated and signed in again as that user, without the photos. The
 * tests run in name order on one phone (one MIDlet per JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {

    static Phone phone;

    @Test
    public void signingInOnAnotherDeviceBringsDownTheUploadedPhotosResumingAPartialFile() throws Exception {
        phone = new Phone().signUp().idle();
        phone.destination("Web gallery", 1);
        FileBrowser browser = AllFiles.open(phone);
        for (String name : new String[] { "IMG_0001.jpg", "IMG_0002.jpg" }) {
            AllFiles.sendToWeb(phone, name, "Web gallery");
            AllFiles.uploaded(phone, name);
            AllFiles.waitForBadge(phone, browser, name);
        }
        deactivate();

        // The other device has no copy of the photos. It has the start of an earlier, broken-off
        // download of IMG_0002.jpg (with another date, to tell its bytes from the server's), and
        // of a longer file also named IMG_0001, which the server cannot continue.
        final File photo = AllFiles.file(phone, "Images/IMG_0002.jpg");
        for (String name : new String[] { "IMG_0001", "IMG_0002" }) {
            AllFiles.file(phone, "Images/" + name + ".jpg").delete();
            AllFiles.file(phone, "Images/thumb/" + name + ".cpg").delete();
        }
        final byte[] expected = new String(Phone.read(new File("samples/Images/IMG_0002.jpg")), "ISO-8859-1")
                .replace("2008:06:21", "2008:06:22").getBytes("ISO-8859-1");
        File partial = AllFiles.file(phone, "Images/IMG_0002.prt");
        Phone.write(partial, Arrays.copyOf(expected, 1000));
        Phone.write(AllFiles.file(phone, "Images/IMG_0001.prt"), new byte[5000]);
        signInAgain();

        // All files registers the items' class; the sync after it brings the items and their files
        AllFiles.open(phone);
        Phone.waitUntil("the downloaded photo", () -> photo.length() == expected.length);
        assertArrayEquals(expected, Phone.read(photo));
        assertFalse(partial.exists());
        // the refused download shows as an error, and the service goes on
        phone.menu("back");
        phone.waitFor(MainMenuScreen.class);
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.waitForText(ShoZu.localizer.getString("error"));
        phone.command("back");
        phone.waitFor(MainMenuScreen.class);
        AllFiles.open(phone);
        assertTrue(phone.rows().toString(), phone.rows().contains("IMG_0002.jpg"));
        assertFalse(phone.rows().toString(), phone.rows().contains("IMG_0001.jpg"));
    }

    @Test
    public void thenAFileWhoseNameHasNoDotComesDownToo() throws Exception {
        final File file = AllFiles.file(phone, "Images/NOTES");
        final byte[] bytes = Phone.read(new File("samples/Images/IMG_0001.jpg"));
        Phone.write(file, bytes);
        phone.queueUpload("NOTES");
        AllFiles.uploaded(phone, "NOTES");
        phone.idle();
        deactivate();
        file.delete();
        // without the longer IMG_0001 that the server cannot continue
        AllFiles.file(phone, "Images/IMG_0001.prt").delete();
        signInAgain();
        AllFiles.open(phone);
        Phone.waitUntil("the downloaded file", () -> file.length() == bytes.length);
        assertArrayEquals(bytes, Phone.read(file));
    }

    /** From All files: back to the main menu, and deactivate on the status screen. */
    static void deactivate() throws Exception {
        phone.menu("back");
        phone.waitFor(MainMenuScreen.class);
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("deactivate");
        phone.waitFor(DeactivateForm.class);
        phone.command("yes");
        phone.waitForText(ShoZu.localizer.getString("deactivatedtext"));
        phone.command("yes");
        phone.waitFor(MainForm.class);
    }

    /** Signs in as the server's first user, as far as the main menu. */
    static void signInAgain() throws Exception {
        SyncServerStore.User user = phone.server.getStore().user(1);
        phone.menu("existusr");
        SignInForm form = (SignInForm) phone.waitFor(SignInForm.class);
        form.usernameField.setString(user.username);
        form.passwordField.setString(user.password);
        phone.menu("ok");
        phone.waitForText(ShoZu.localizer.getString("atext1"));
        phone.command("ok");
        phone.waitFor(MainMenuScreen.class);
    }
}
