/*
 * Checks the save screen's Done against both size settings. Two new photos of 600000 and 2200000
 * bytes are checked, and the user confirms the large-upload warning and then the item count. After
 * that, only the smaller photo is uploaded, and an alert naming the larger one refuses it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Issue: the save screen's Done against the size settings (sizelimitwarn, sizelimit). */
public class SaveScreenLimitsTest {

    @Test
    public void largePhotosAskFirstAndTooLargeOnesAreRefusedWithAnAlert() throws Exception {
        Phone phone = SaveScreenTest.signedUpWithDestination();
        SaveScreenTest.newFile(phone, "Images/IMG_0020.jpg", 600000, 1);
        SaveScreenTest.newFile(phone, "Images/IMG_0021.jpg", 2200000, 2);
        SaveScreen save = SaveScreenTest.openSaveScreen(phone);
        // FIRE checks the first row, RIGHT moves to the second row, and FIRE checks that row too.
        phone.key(Canvas.FIRE).key(Canvas.RIGHT).key(Canvas.FIRE);
        Phone.waitUntil("two checks", () -> save.countSelected() == 2);

        phone.menu("done");
        phone.waitForText(ShoZu.localizer.getString("muploadsizewarn"));
        phone.command("yes");
        // The size is the two files' total in kilobytes: (600000 + 2200000) / 1024 = 2734.
        phone.waitForText(ShoZu.localizer.format("nitemstoweb", new String[0], new int[] { 2, 2800000 / 1024 }));
        phone.command("yes");
        Alert refused = (Alert) phone.waitFor(Alert.class);
        assertTrue(refused.getString(), refused.getString().contains("IMG_0021.jpg"));
        phone.dismiss().waitFor(FileBrowser.class);
        Phone.waitUntil("the upload", () -> SaveScreenTest.uploaded(phone, "IMG_0020.jpg"));
        assertEquals(1, phone.server.getStore().items().size());
    }
}
