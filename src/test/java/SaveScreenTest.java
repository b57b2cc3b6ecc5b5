import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Issue: the save screen for new photos, shown by All files before the file browser. */
public class SaveScreenTest {

    static final long JANUARY_15 = 1768478400000L; // 15 January 2026, 12:00 UTC

    @Test
    public void newPhotosArePreviewedCheckedAndUploadedOnce() throws Exception {
        Phone phone = signedUpWithDestination();
        newFile(phone, "Videos/VID_0002.3gp", 1000, 0);
        newFile(phone, "Images/IMG_0010.jpg", 0, 1);
        newFile(phone, "TFlash/Graphics/IMG_0011.jpg", 0, 2);
        SaveScreen save = openSaveScreen(phone);
        assertEquals(Arrays.asList(new String[] { "IMG_0010.jpg", "IMG_0011.jpg" }), phone.rows());
        assertEquals(ticker(0, 2), save.getTicker().getString());

        waitForPreview(save, 0);
        phone.key(Canvas.RIGHT);
        waitForPreview(save, 1);
        assertSame(PagedListCanvas.placeholderImage, save.getItemThumbnail(0, 0));
        phone.key(Canvas.FIRE);
        Phone.waitUntil("a check", () -> save.countSelected() == 1);
        assertEquals(ticker(1, 2), save.getTicker().getString());
        // a photo of 15 January, in a zone that keeps daylight time in summer, is dated without its hour
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        new File(phone.files, "TFlash/Graphics/IMG_0011.jpg").setLastModified(JANUARY_15);

        phone.menu("done");
        phone.waitForText(ShoZu.localizer.format("nitemstoweb", new String[0], new int[] { 1, 0 }));
        phone.command("yes");
        FileBrowser browser = (FileBrowser) phone.waitFor(FileBrowser.class);
        // the browser's menu offers "cancel save" until the upload is through
        Phone.waitUntil("the upload", () -> uploaded(phone, "IMG_0011.jpg")
                && !browser.mainMenu.getChildren().contains(browser.cancelSaveItem));
        assertEquals(1, phone.server.getStore().items().size());
        long id = phone.server.getStore().items().get(0).objectId;
        assertEquals(JANUARY_15, ((LongProperty) phone.session().findObject(113L, id).getProperty(3)).getValue());

        phone.menu("back");
        phone.waitFor(MainMenuScreen.class);
        phone.choose("allfiles");
        phone.waitFor(FileBrowser.class);
    }

    /** Signed up, with a destination that takes photos, and past the first All files. */
    static Phone signedUpWithDestination() throws Exception {
        Phone phone = new Phone().signUp();
        DestinationRecord gallery = new DestinationRecord(phone.session().nextId(), SyncProtocol.serviceId);
        gallery.setName("Web gallery");
        gallery.setServiceKey(1 << 16);
        gallery.setFlags(1);
        phone.session().enqueue(new DataEvent(3, gallery.getRecord()));
        phone.choose("allfiles");
        phone.waitFor(FileBrowser.class);
        phone.menu("back");
        phone.waitFor(MainMenuScreen.class);
        return phone;
    }

    /** A file (a JPEG without Exif, padded to size) made age seconds from now, newer the smaller. */
    static void newFile(Phone phone, String path, int size, int age) throws Exception {
        File f = new File(phone.files, path);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        RandomAccessFile padded = new RandomAccessFile(f, "rw");
        padded.setLength(Math.max(size, f.length()));
        padded.close();
        f.setLastModified(System.currentTimeMillis() - age * 1000L);
    }

    static SaveScreen openSaveScreen(Phone phone) throws Exception {
        phone.choose("allfiles");
        SaveScreen save = (SaveScreen) phone.waitFor(SaveScreen.class);
        // the ticker is set once the new photos are in
        Phone.waitUntil("the new photos", () -> save.getTicker().getString().length() > 0);
        return save;
    }

    static String ticker(int checked, int count) {
        return checked + ShoZu.localizer.getString("of") + count + ShoZu.localizer.getString("newfileticker");
    }

    static void waitForPreview(SaveScreen save, int row) throws Exception {
        Phone.waitUntil("a preview", () -> save.getItemThumbnail(row, 0).getHeight() == ThumbnailCanvas.gridHeight);
    }

    static boolean uploaded(Phone phone, String name) {
        for (Object o : phone.server.getStore().items()) {
            SyncServerStore.ItemInfo item = (SyncServerStore.ItemInfo) o;
            if (item.fileName.equals(name) && item.held == item.size) {
                return true;
            }
        }
        return false;
    }
}
