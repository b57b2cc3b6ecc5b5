import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: send other → by MMS or as a postcard, to the number or address asked for. */
public class MmsPostcardTest {

    static Phone phone;

    @BeforeClass
    public static void openAllFiles() throws Exception {
        phone = new Phone().signUp();
        AllFiles.open(phone);
    }

    /** Send other → the row of menuKey on the row named file; the prompt titled by titleKey gets the answer. */
    static void send(String file, String menuKey, String titleKey, String answer) throws Exception {
        phone.moveTo(file).menu("sendother", menuKey);
        TextBox box = (TextBox) phone.waitFor(TextInputBox.class);
        assertEquals(ShoZu.localizer.getString(titleKey), box.getTitle());
        box.setString(answer);
        phone.command("ok").waitFor(FileBrowser.class);
        AllFiles.job(phone, AllFiles.uploaded(phone, file).objectId, 0, 3, answer);
    }

    @Test
    public void mmsAndPostcardSendTheItemToTheNumberOrAddress() throws Exception {
        send("IMG_0002.jpg", "sendp", "amms", "+44 7700 900101");
        send("IMG_0003.jpg", "sendpst", "apostcard", "1 High Street, Town");
    }
}
