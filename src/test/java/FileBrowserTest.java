import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: All files lists, previews and plays the phone's photos and video, and marks them. */
public class FileBrowserTest {

    static Phone phone;
    static FileBrowser browser;

    @BeforeClass
    public static void openAllFiles() throws Exception {
        phone = new Phone().signUp();
        browser = AllFiles.open(phone);
    }

    @Test
    public void photosNewestFirstThenTheVideoWithCachedThumbnails() throws Exception {
        assertEquals(Arrays.asList(new String[] { "IMG_0003.jpg", "IMG_0002.jpg", "IMG_0001.jpg", "VID_0001.3gp" }),
                phone.rows());
        assertTrue(AllFiles.file(phone, "TFlash/Graphics/thumb/IMG_0003.cpg").isFile());
        assertTrue(AllFiles.file(phone, "Images/thumb/IMG_0002.cpg").isFile());
        assertTrue(AllFiles.file(phone, "Images/thumb/IMG_0001.cpg").isFile());
        assertEquals(PagedListCanvas.videoImage, browser.getItem(3).getIcon());
        // rows take their height from the upload badge, and must hold a thumbnail
        assertTrue(browser.getItem(0).getIcon().getHeight() <= browser.getRowHeight());
    }

    @Test
    public void aPhotoShowsItsDetailsAndLeftRightGoToItsNeighbours() throws Exception {
        phone.moveTo("IMG_0003.jpg").key(Canvas.FIRE);
        showsPreview("IMG_0003", "2/9/2008");
        String details = AllFiles.preview(phone);
        assertTrue(details, details.contains("2KB " + ShoZu.localizer.getString("memorycard")));
        assertTrue(details, details.contains("(" + ShoZu.localizer.getString("notags") + ")"));
        assertTrue(details, details.contains("(" + ShoZu.localizer.getString("nouploads") + ")"));
        Image picture = AllFiles.picture(phone);
        assertTrue(picture.getWidth() < phone.screen().getWidth());
        assertEquals(picture.getWidth() * 3 / 4, picture.getHeight());

        phone.key(Canvas.RIGHT);
        showsPreview("IMG_0002", "21/6/2008");
        assertTrue(AllFiles.preview(phone).contains(ShoZu.localizer.getString("phonemem")));
        phone.key(Canvas.LEFT);
        showsPreview("IMG_0003", "2/9/2008");

        phone.menu("back");
        assertEquals(browser, phone.waitFor(FileBrowser.class));
    }

    private static void showsPreview(final String title, final String date) throws Exception {
        Phone.waitUntil("the preview of " + title, new Phone.Check() {
            public boolean done() {
                return phone.screen() instanceof MediaPreviewScreen && title.equals(phone.screen().getTitle())
                        && AllFiles.picture(phone) != PagedListCanvas.placeholderImage;
            }
        });
        assertTrue(AllFiles.preview(phone), AllFiles.preview(phone).contains(date));
    }

    @Test
    public void theVideoPlaysAndPausesThroughThePlayer() throws Exception {
        phone.moveTo("VID_0001.3gp").key(Canvas.FIRE);
        MediaPreviewScreen video = (MediaPreviewScreen) phone.waitFor(MediaPreviewScreen.class);
        phone.key(Canvas.FIRE);
        Player player = (Player) Phone.field(video, "player");
        assertEquals(Player.STARTED, player.getState());
        phone.key(Canvas.FIRE);
        assertEquals(Player.PREFETCHED, player.getState());
        assertFalse(phone.screen() instanceof Alert);
        // FIRE plays again after a pause, and after the options menu stopped the video
        phone.key(Canvas.FIRE);
        assertEquals(Player.STARTED, player.getState());
        phone.command("options").waitFor(MenuScreen.class);
        phone.command("back");
        assertEquals(video, phone.waitFor(MediaPreviewScreen.class));
        phone.key(Canvas.FIRE);
        assertEquals(Player.STARTED, player.getState());

        phone.menu("back");
        assertEquals(browser, phone.waitFor(FileBrowser.class));
    }

    @Test
    public void theVideoGoesToTheOnlyDestinationWhenThatTakesVideos() throws Exception {
        phone.destination("Video blog", 2);
        // the open browser takes the new destination from the store's event
        Phone.waitUntil("the video destination in the browser", () -> DestinationRecord.findOneClickVideos(browser.targets) != null);
        AllFiles.sendToWeb(phone, "VID_0001.3gp", "Video blog");
        final long id = AllFiles.uploaded(phone, "VID_0001.3gp").objectId;
        AllFiles.waitForBadge(phone, browser, "VID_0001.3gp");

        // marked, it is sent there again
        phone.moveTo("VID_0001.3gp").menu("markunmark", "mark");
        AllFiles.sendToWeb(phone, "VID_0001.3gp", "Video blog");
        phone.waitForText(ShoZu.localizer.getString("dstsameup"));
        phone.command("yes");
        Phone.waitUntil("the second send", new Phone.Check() {
            public boolean done() throws Exception {
                return new ItemRecord(phone.session().findObject(113L, id)).getUploads().split("pid=").length == 3;
            }
        });
    }

    @Test
    public void oddSizedLargeAndCutShortPhotosDecodeForThumbnails() throws Exception {
        // as the thumbnail loader asks: a large photo decodes at an eighth of its size, in whole blocks
        assertThumbnail("ODD", grayJpeg(1000, 750, 0), "126x94");
        // 65535 bytes of scan data: the end marker comes with the decoder's second 64 KB read
        assertThumbnail("BIG", grayJpeg(4080, 2056, 0), "510x257");
        // one with a restart marker after each row of blocks skips rows; the next without keeps them all
        assertThumbnail("RST", grayJpeg(1600, 1200, 100), "200x75");
        assertThumbnail("ALL", grayJpeg(1600, 1200, 0), "200x150");
        // one whose last row of blocks is kept ends at its end marker, one fill or two
        assertThumbnail("END", grayJpeg(1600, 1032, 100), "200x65");
        assertThumbnail("ENDS", grayJpeg(4080, 2056, 255), "510x65");
        // a small photo cut short after its frame header has no picture, and the next photo still has
        ByteArrayOutputStream small = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", small);
        byte[] cut = small.toByteArray();
        int sof = 2;
        while (cut[sof + 1] != (byte) 0xC0) {
            sof += 2 + ((cut[sof + 2] & 255) << 8 | cut[sof + 3] & 255);
        }
        Phone.write(AllFiles.file(phone, "Others/CUT.jpg"), Arrays.copyOf(cut, sof + 2 + 17)); // 3 components
        assertNull(ImageLoader.loadScaledImage("file:///Others/CUT.jpg", 80, 60));
        // with no Exif date (not the last photo's date) it was taken when last changed
        assertEquals(AllFiles.file(phone, "Others/CUT.jpg").lastModified(),
                ImageLoader.readImageStamp("file:///Others/CUT.jpg"));
        assertNotNull(ImageLoader.loadScaledImage("file:///Images/IMG_0001.jpg", 80, 60));
    }

    /** Writes the picture into Others/ and decodes it as the thumbnail loader asks, to the given size. */
    static void assertThumbnail(String name, byte[] jpeg, String size) throws Exception {
        Phone.write(AllFiles.file(phone, "Others/" + name + ".jpg"), jpeg);
        Image image = ImageLoader.loadScaledImage("file:///Others/" + name + ".jpg", 80, 60);
        assertEquals(size, image.getWidth() + "x" + image.getHeight());
    }

    /**
     * A flat gray baseline JPEG, luminance sampled 2x1: each 16x8 block one byte of the scan, with
     * a restart marker after every restart blocks (none for 0).
     */
    static byte[] grayJpeg(int width, int height, int restart) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0xFFD8);
        out.writeShort(0xFFDB); // quantization table 0, all ones
        out.writeShort(67);
        out.write(0);
        for (int i = 0; i < 64; i++) {
            out.write(1);
        }
        if (restart > 0) {
            out.writeShort(0xFFDD);
            out.writeShort(4);
            out.writeShort(restart);
        }
        out.writeShort(0xFFC0);
        out.writeShort(17);
        out.write(8);
        out.writeShort(height);
        out.writeShort(width);
        out.write(new byte[] { 3, 1, 0x21, 0, 2, 0x11, 0, 3, 0x11, 0 });
        for (int table = 0; table <= 0x10; table += 0x10) { // DC and AC: one code, 0, for difference 0 and end of block
            out.writeShort(0xFFC4);
            out.writeShort(20);
            out.write(table);
            out.write(1);
            out.write(new byte[16]);
        }
        out.writeShort(0xFFDA);
        out.writeShort(12);
        out.write(new byte[] { 3, 1, 0, 2, 0, 3, 0, 0, 63, 0 });
        int blocks = (width + 15) / 16 * ((height + 7) / 8);
        for (int i = 1; i <= blocks; i++) {
            out.write(0);
            if (restart > 0 && i % restart == 0 && i < blocks) {
                out.writeShort(0xFFD0 + (i / restart - 1) % 8);
            }
        }
        out.writeShort(0xFFD9);
        return bytes.toByteArray();
    }

    @Test
    public void markingShowsTheCountInTheTicker() throws Exception {
        phone.moveTo("IMG_0002.jpg").menu("markunmark", "mark");
        assertTicker(1);
        phone.menu("markunmark", "markall");
        assertTicker(4);
        phone.menu("markunmark", "unmark");
        assertTicker(3);
        assertFalse(browser.getItem(1).isSelected());
        phone.menu("markunmark", "unmarkall");
        assertTicker(0);
    }

    private static void assertTicker(int marked) throws Exception {
        final String text = marked == 0 ? ""
                : ShoZu.localizer.format("fileticker", new String[0], new int[] { marked });
        Phone.waitUntil("the ticker \"" + text + "\"", new Phone.Check() {
            public boolean done() {
                return browser.getTicker().getString().equals(text);
            }
        });
    }
}
