import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue: the host pauses and resumes the MIDlet: its screen comes back, rebuilt, and queued work goes on. */
public class PauseResumeTest {

    @Test
    public void theBrowserComesBackWithAPhotoTakenMeanwhileAndTheQueuedUploadGoesOn() throws Exception {
        final Phone phone = new Phone().signUp().idle();
        phone.menu("settings", "transfers");
        phone.waitFor(StatusScreen.class);
        phone.menu("pause");
        final long id = phone.queueUpload("IMG_0001.jpg");
        phone.command("back");
        phone.waitFor(MainMenuScreen.class);
        FileBrowser browser = AllFiles.open(phone);
        assertFalse(phone.rows().contains("IMG_0004.jpg"));

        MIDletBridge.getMIDletAccess().pauseApp();
        // the camera takes a photo while the MIDlet is in the background
        Phone.copy(new File("samples/Images/IMG_0001.jpg"), AllFiles.file(phone, "Images/IMG_0004.jpg"));
        MIDletBridge.getMIDletAccess().startApp();

        Phone.waitUntil("the new photo in the browser", () -> phone.rows().contains("IMG_0004.jpg"));
        assertSame(browser, phone.screen());
        Phone.waitUntil("the upload on the server",
                () -> phone.server.getStore().user(1).objects.containsKey(SyncServerStore.key(113, id)));

        // a video playing when the host pauses the MIDlet stops, and FIRE plays it again on return
        phone.moveTo("VID_0001.3gp").key(Canvas.FIRE);
        MediaPreviewScreen video = (MediaPreviewScreen) phone.waitFor(MediaPreviewScreen.class);
        phone.key(Canvas.FIRE);
        Player player = (Player) Phone.field(video, "player");
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Player.PREFETCHED, player.getState());
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(video, phone.waitFor(MediaPreviewScreen.class));
        phone.key(Canvas.FIRE);
        assertEquals(Player.STARTED, player.getState());
    }
}
