/*
 * Adds and edits details (title and description) on photos in All files on one shared phone, and
 * checks each result on the server item, on its send job and on screen. The class setup makes
 * three destinations: "Web gallery" with flag 1, an "Album" that takes photos, and "Video blog"
 * with flag 2, then opens the browser once for all tests. Each test goes through AllFiles helpers:
 * they open the details form, pick a form menu entry, and wait for the uploaded item, its send job
 * and the browser badge.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: details (title, description) added to a new photo before its upload, or edited on an uploaded one. */
public class DetailsTest {

    static Phone phone;
    static FileBrowser browser;
    static DestinationRecord gallery;
    static DestinationRecord album;

    @BeforeClass
    public static void openAllFiles() throws Exception {
        phone = new Phone().signUp();
        gallery = phone.destination("Web gallery", 1);
        // an album that takes photos, though not in one click
        album = new DestinationRecord(phone.session().nextId(), SyncProtocol.serviceId);
        album.setName("Album");
        album.setAcceptsPhotos(true);
        phone.session().enqueue(new DataEvent(3, album.getRecord()));
        phone.destination("Video blog", 2);
        browser = AllFiles.open(phone);
    }

    @Test
    public void addDetailsUploadsTheNewPhotoWithThem() throws Exception {
        MarkupForm form = AllFiles.addDetails(phone, "IMG_0002.jpg");
        // The title field starts out as the file name.
        assertEquals("IMG_0002.jpg", form.textFields[0].getString());
        form.textFields[0].setString("Harbour");
        // The line break is checked later on the server and in the preview.
        form.textFields[1].setString("At dawn\nlow tide");
        AllFiles.formMenu(phone, form, AllFiles.sendTo("Web gallery"));
        SyncServerStore.ItemInfo item = AllFiles.uploaded(phone, "IMG_0002.jpg");
        assertEquals("Harbour", item.title);
        // Property 7 of the item, type 113, carries the description.
        assertEquals("At dawn\nlow tide", AllFiles.string(phone, 113L, item.objectId, 7));
        // AllFiles.job finds the send job for this item and Web gallery, with 6 and the title; its
        // property 3 repeats the description.
        SyncServerStore.Obj job = AllFiles.job(phone, item.objectId, gallery.getObjectId(), 6, "Harbour");
        assertEquals("At dawn\nlow tide", SyncServerWire.stringValue(job.prop(3)));
        AllFiles.waitForBadge(phone, browser, "IMG_0002.jpg");

        // the preview draws the description's two lines, without the line break
        phone.moveTo("IMG_0002.jpg").key(Canvas.FIRE);
        ScrollPanel preview = (ScrollPanel) phone.waitFor(MediaPreviewScreen.class);
        LayoutItem description = (LayoutItem) preview.items.elementAt(1);
        final List<String> lines = new ArrayList<String>();
        // The layout state is cloned so that drawing here leaves the preview's own layout
        // untouched; x and y are moved to the description's place.
        int[] at = (int[]) preview.layoutState.clone();
        at[0] = description.x;
        at[1] = description.y;
        // A Graphics that only records drawString calls turns drawTextItem into the list of lines
        // it draws.
        ScrollPanel.drawTextItem(new Graphics() {
            public void setFont(Font font) {
            }

            public void setColor(int color) {
            }

            public void drawString(String s, int x, int y, int anchor) {
                lines.add(s);
            }
        }, at, description.font, (String) description.content, description.anchor, description.style);
        // The break splits the description into exactly these two lines.
        assertEquals(Arrays.asList(new String[] { "At dawn", "low tide" }), lines);
        phone.menu("back");
        phone.waitFor(FileBrowser.class);
    }

    @Test
    public void editDetailsUpdatesTheUploadAndItsSendJob() throws Exception {
        AllFiles.sendToWeb(phone, "IMG_0003.jpg", "Web gallery");
        long id = AllFiles.uploaded(phone, "IMG_0003.jpg").objectId;
        AllFiles.waitForBadge(phone, browser, "IMG_0003.jpg");
        // The job id is kept to show that the edit changes this job instead of making a new one.
        long job = AllFiles.job(phone, id, gallery.getObjectId(), 6, "IMG_0003.jpg").objectId;

        phone.menu("editdetail");
        MarkupForm form = (MarkupForm) phone.waitFor(MarkupForm.class);
        assertEquals("IMG_0003.jpg", form.textFields[0].getString());
        form.textFields[0].setString("Station");
        form.textFields[1].setString("Night train");
        AllFiles.formMenu(phone, form, AllFiles.sendTo("Web gallery"));
        phone.waitFor(FileBrowser.class);
        // The same job id, now found by the new title "Station".
        assertEquals(job, AllFiles.job(phone, id, gallery.getObjectId(), 6, "Station").objectId);
        // Property 3 of the job, type 115, holds the new description.
        assertEquals("Night train", AllFiles.string(phone, 115L, job, 3));
        // The browser row shows the title as the display name.
        assertEquals("Station", browser.getItem(phone.rows().indexOf("IMG_0003.jpg")).getDisplayName());
        // The upload's own record, type 113, takes the edited description too.
        assertEquals("Night train", new ItemRecord(phone.session().findObject(113L, id)).getDescription());

        // to a destination it has not gone to, the edit makes a new send job
        phone.menu("editdetail");
        form = (MarkupForm) phone.waitFor(MarkupForm.class);
        assertEquals("Station", form.textFields[0].getString());
        // sendother leads to the destination list; Album, where the photo has not gone yet, gets a
        // second job with the same details.
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("sendother"));
        phone.waitFor(DestinationScreen.class);
        phone.moveTo("Album").command("send");
        SyncServerStore.Obj other = AllFiles.job(phone, id, album.getObjectId(), 6, "Station");
        assertEquals("Night train", SyncServerWire.stringValue(other.prop(3)));
    }

    @Test
    public void sendOtherPicksTheDestinationFirst() throws Exception {
        MarkupForm form = AllFiles.addDetails(phone, "IMG_0001.jpg");
        form.textFields[0].setString("Garden");
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("sendother"));
        phone.waitFor(DestinationScreen.class);
        phone.moveTo("Web gallery");
        // Only Album and Web gallery are offered here; Video blog is not.
        assertEquals(Arrays.asList(new String[] { "Album", "Web gallery" }), phone.rows());
        phone.moveTo("Album").command("send");
        long id = AllFiles.uploaded(phone, "IMG_0001.jpg").objectId;
        AllFiles.job(phone, id, album.getObjectId(), 6, "Garden");
        AllFiles.waitForBadge(phone, browser, "IMG_0001.jpg");
    }

    @Test
    public void cancelReturnsToTheBrowserWithNothingSent() throws Exception {
        phone.idle();
        // For the video, adddetail first shows the markupwarn notice, and cancel there returns to
        // the browser.
        phone.moveTo("VID_0001.3gp").menu("adddetail");
        phone.waitForText(ShoZu.localizer.getString("markupwarn"));
        phone.command("cancel").waitFor(FileBrowser.class);
        // The second attempt reaches the form, and the form's cancel also returns with nothing
        // queued.
        MarkupForm form = AllFiles.addDetails(phone, "VID_0001.3gp");
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("cancel"));
        phone.waitFor(FileBrowser.class);
        // Neither cancel queued anything in the session.
        assertEquals(0, phone.session().getQueueSize());
    }
}
