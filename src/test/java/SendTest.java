/*
 * Shares one phone across its tests, set up once with the sample files, two padded copies of a
 * photo and one with its EXIF date zeroed, a signed-up user, a photo destination, a video
 * destination and an open All files browser. Each test sends a file in one click or through a
 * chosen destination. The tests check the server store, the row badge, the dialogs for size limits
 * and repeat sends, the date the item carries, and the menu a marked photo offers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: All files sends to the web in one click, or to a chosen destination. */
public class SendTest {

    /**
     * These are set once in openAllFiles and used by every test; browser is replaced when a test
     * reopens All files.
     */
    static Phone phone;
    static FileBrowser browser;
    static DestinationRecord gallery;

    @BeforeClass
    public static void openAllFiles() throws Exception {
        phone = new Phone();
        byte[] photo = Phone.read(new File("samples/Images/IMG_0001.jpg"));
        // Arrays.copyOf pads the sample with zero bytes, giving a 600000-byte file that draws the
        // warning; the next file, at 2200000 bytes, is over the limit.
        Phone.write(AllFiles.file(phone, "Images/BIG_0001.jpg"), Arrays.copyOf(photo, 600000));
        Phone.write(AllFiles.file(phone, "Images/BIG_0002.jpg"), Arrays.copyOf(photo, 2200000));
        // a camera without a clock writes a zeroed EXIF date
        String text = new String(photo, "ISO-8859-1").replace("2008:03:14 10:15:00", "0000:00:00 00:00:00");
        Phone.write(AllFiles.file(phone, "Images/NODATE.jpg"), text.getBytes("ISO-8859-1"));
        phone.signUp();
        // Flags 1 makes a destination that takes photos; flags 2 makes one that takes videos.
        gallery = phone.destination("Web gallery", 1);
        phone.destination("Video blog", 2);
        browser = AllFiles.open(phone);
    }

    @Test
    public void sendToWebUploadsTheItemAndItsFileAndBadgesTheRow() throws Exception {
        AllFiles.sendToWeb(phone, "IMG_0003.jpg", "Web gallery");
        SyncServerStore.ItemInfo item = AllFiles.uploaded(phone, "IMG_0003.jpg");
        // The server's copy of the file is looked up by the item's user and a key built from its
        // id, then compared byte for byte with the sample.
        File copy = phone.server.getStore().fileFor(item.userId, SyncServerStore.fileKey(item.objectId, 1, 0));
        assertArrayEquals(Phone.read(new File("samples/TFlash/Graphics/IMG_0003.jpg")), Phone.read(copy));
        AllFiles.waitForBadge(phone, browser, "IMG_0003.jpg");
        // The send job the server holds for the item must point at the gallery.
        assertEquals(gallery.getObjectId(), jobFor(item.objectId));

        phone.menu("back");
        phone.waitFor(MainMenuScreen.class);
        // The badge must show again on a freshly opened browser, and the field is updated for the
        // tests that follow.
        browser = AllFiles.open(phone);
        AllFiles.waitForBadge(phone, browser, "IMG_0003.jpg");
    }

    @Test
    public void theServerReadsADestinationsNameAsItsTextAlone() throws Exception {
        final String key = SyncServerStore.key(1537L, gallery.getObjectId());
        // Polls under the store's lock until the destination, sent through the sync queue, appears
        // among user 1's objects.
        Phone.waitUntil("the destination on the server", () -> {
            synchronized (phone.server.getStore()) {
                return phone.server.getStore().user(1).objects.containsKey(key);
            }
        });
        synchronized (phone.server.getStore()) {
            XmlNode name = phone.server.getStore().user(1).objects.get(key).prop(1).findChild("string");
            assertEquals("Web gallery", name.getDataString());
            // nothing follows the CDATA section in the element
            assertNull(name.getValue());
        }
    }

    /** The destination of the server's send job (class 115) for an item. */
    private static long jobFor(long itemId) {
        // Scans user 1's objects for class 115 whose property 1 array starts with the item id as
        // text, and returns that object's property 0 as a long, with -1 as its default.
        for (SyncServerStore.Obj o : phone.server.getStore().user(1).objects.values()) {
            if (o.classId == 115L && SyncServerWire.arrayValue(o.prop(1))[0].equals(Long.toString(itemId))) {
                return SyncServerWire.longValue(o.prop(0), -1);
            }
        }
        return -1;
    }

    @Test
    public void aLargeFileAsksFirstAndOneOverTheLimitIsRefused() throws Exception {
        AllFiles.sendToWeb(phone, "BIG_0001.jpg", "Web gallery");
        phone.waitForText(ShoZu.localizer.format("uploadsizewarn", new String[] { "BIG_0001.jpg" }, new int[0]));
        phone.command("yes");
        AllFiles.uploaded(phone, "BIG_0001.jpg");
        AllFiles.waitForBadge(phone, browser, "BIG_0001.jpg");

        AllFiles.sendToWeb(phone, "BIG_0002.jpg", "Web gallery");
        Alert refused = (Alert) phone.waitFor(Alert.class);
        // The message carries the file's size in kilobytes, 2200000 / 1024 = 2148, next to 2048.
        assertEquals(ShoZu.localizer.format("continueerr", new String[] { "BIG_0002.jpg" }, new int[] { 2148, 2048 }),
                refused.getString());
        phone.dismiss().waitFor(FileBrowser.class);
        // The refused file leaves nothing in the sync queue.
        assertEquals(0, phone.session().getQueueSize());
    }

    @Test
    public void sendOtherToAChosenDestination() throws Exception {
        phone.moveTo("IMG_0002.jpg").menu("sendother", "destination");
        phone.waitFor(DestinationScreen.class);
        assertEquals(ShoZu.localizer.getString("selectdst"), phone.screen().getTitle());
        phone.moveTo("Web gallery");
        // Only the photo destination is listed; Video blog, made with flags 2, is not.
        assertEquals(Arrays.asList(new String[] { "Web gallery" }), phone.rows());
        phone.command("send");
        SyncServerStore.ItemInfo item = AllFiles.uploaded(phone, "IMG_0002.jpg");
        AllFiles.waitForBadge(phone, browser, "IMG_0002.jpg");
        assertEquals(gallery.getObjectId(), jobFor(item.objectId));
    }

    @Test
    public void aVideoSentAgainToItsDestinationAsksFirst() throws Exception {
        AllFiles.sendToWeb(phone, "VID_0001.3gp", "Video blog");
        AllFiles.waitForBadge(phone, browser, "VID_0001.3gp");
        AllFiles.sendToWeb(phone, "VID_0001.3gp", "Video blog");
        // Sending the badged video again to the same destination prompts first, and answering no
        // returns to the browser.
        phone.waitForText(ShoZu.localizer.getString("dstsameup"));
        phone.command("no");
        phone.waitFor(FileBrowser.class);
    }

    @Test
    public void aPhotoWithoutADateIsSentDatedNow() throws Exception {
        AllFiles.sendToWeb(phone, "NODATE.jpg", "Web gallery");
        AllFiles.waitForBadge(phone, browser, "NODATE.jpg");
        // The row's tag holds the item's object id, which is used to read its property 3 from the
        // sync service.
        Long id = (Long) browser.getItem(phone.rows().indexOf("NODATE.jpg")).getTag();
        long date = ((LongProperty) phone.session().findObject(113L, id.longValue()).getProperty(3)).getValue();
        // The value must lie within 2 * 86400000 ms, that is 48 hours, of now; on failure the
        // message shows it as a date.
        assertTrue(new java.util.Date(date).toString(), Math.abs(date - System.currentTimeMillis()) < 2 * 86400000L);
    }

    @Test
    public void aPhotoTakenBeforeTheClocksGoForwardIsDatedWithoutTheDaylightHour() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone applies to the whole JVM, so the finally block restores it even if the
        // wait fails, keeping London time from the tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        try {
            // its camera dated it 14 March 2008, 10:15, before the clocks went forward
            AllFiles.sendToWeb(phone, "IMG_0001.jpg", "Web gallery");
            AllFiles.waitForBadge(phone, browser, "IMG_0001.jpg");
        } finally {
            TimeZone.setDefault(zone);
        }
        Long id = (Long) browser.getItem(phone.rows().indexOf("IMG_0001.jpg")).getTag();
        assertEquals(1205489700000L, ((LongProperty) phone.session().findObject(113L, id.longValue()).getProperty(3)).getValue());
    }

    @Test
    public void aMarkedPhotoOffersItsOwnDestination() throws Exception {
        phone.moveTo("IMG_0001.jpg").menu("markunmark", "mark");
        Phone.waitUntil("IMG_0001.jpg marked", new Phone.Check() {
            public boolean done() {
                return browser.getSelectedIndices().length == 1;
            }
        });
        // With no path, menu only presses the options command.
        phone.menu();
        phone.waitFor(MenuScreen.class);
        assertTrue(phone.rows().contains(ShoZu.localizer.format("sendtox", new String[] { "Web gallery" }, new int[0])));
        assertFalse(phone.rows().contains(ShoZu.localizer.format("sendtox", new String[] { "Video blog" }, new int[0])));
        phone.command("back").waitFor(FileBrowser.class);
        // Unmarks every row so that the shared browser starts the next test with no marks.
        phone.menu("markunmark", "unmarkall");
    }
}
