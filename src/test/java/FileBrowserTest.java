import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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
