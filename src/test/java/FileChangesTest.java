/*
 * Checks rotating, deleting and cancel save in the All files browser, reading the result on the
 * phone and in the sync server's store for user 1. Setup copies one sample photo under two new
 * names, then signs up, adds a Web gallery destination and opens the browser. Each test sends a
 * photo, waits for its upload and row badge, performs the action and then polls with
 * Phone.waitUntil until the rows, the files and the server objects keyed by type 113 and the
 * object id show the change. Two tests pause the session so that uploads stay queued, and they
 * resume it afterwards so the other tests still see the queue being sent.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: All files rotates uploaded photos, deletes files and cancels queued uploads. */
public class FileChangesTest {

    static Phone phone;
    static FileBrowser browser;

    @BeforeClass
    public static void openAllFiles() throws Exception {
        phone = new Phone();
        // The two copies are written before the browser opens, so it lists them along with the
        // sample files.
        byte[] photo = Phone.read(new File("samples/Images/IMG_0001.jpg"));
        Phone.write(AllFiles.file(phone, "Images/CAN_0001.jpg"), photo);
        Phone.write(AllFiles.file(phone, "Images/CAN_0002.jpg"), photo);
        phone.signUp().destination("Web gallery", 1);
        browser = AllFiles.open(phone);
    }

    @Test
    public void rotationIsKeptSentToTheServerAndShown() throws Exception {
        // Waiting for the badge makes sure the item is uploaded before it is rotated, so the
        // rotation has a server object to reach.
        AllFiles.sendToWeb(phone, "IMG_0003.jpg", "Web gallery");
        final long id = AllFiles.uploaded(phone, "IMG_0003.jpg").objectId;
        AllFiles.waitForBadge(phone, browser, "IMG_0003.jpg");

        // The rotate menu acts on the selected row, which the thumbnail check below takes to be
        // row 0.
        phone.menu("rotate", "rotateright");
        waitForRotation(id, 1);
        // The local item records the rotation at the end of its uploads string, here as r=1 after
        // one turn to the right.
        assertTrue(new ItemRecord(phone.session().findObject(113L, id)).getUploads().endsWith(",r=1"));
        // The landscape sample turns portrait after one quarter turn, so the check waits until the
        // icon is taller than it is wide.
        Phone.waitUntil("a portrait thumbnail", new Phone.Check() {
            public boolean done() {
                Image icon = browser.getItem(0).getIcon();
                return icon.getHeight() > icon.getWidth();
            }
        });
        phone.key(Canvas.FIRE);
        waitForPicture(true);
        assertTrue(AllFiles.preview(phone), AllFiles.preview(phone).contains("\nWeb gallery-"));

        // Turning left again brings the rotation back to 0, and both the server value and the
        // preview return to landscape.
        phone.menu("rotate", "rotateleft");
        waitForRotation(id, 0);
        waitForPicture(false);
        phone.menu("back").waitFor(FileBrowser.class);
    }

    /**
     * Reads property 10 of the server object. The default of -1 means an object with no such
     * property never matches 0 or 1.
     */
    private static void waitForRotation(final long id, final long rotation) throws Exception {
        Phone.waitUntil("rotation " + rotation + " on the server", new Phone.Check() {
            public boolean done() {
                SyncServerStore.Obj item = phone.server.getStore().user(1).objects.get(SyncServerStore.key(113L, id));
                return SyncServerWire.longValue(item.prop(10), -1) == rotation;
            }
        });
    }

    /**
     * The placeholder is skipped so that the check waits for the decoded picture instead of
     * passing on the placeholder's own shape.
     */
    private static void waitForPicture(final boolean portrait) throws Exception {
        Phone.waitUntil((portrait ? "a portrait" : "a landscape") + " preview", new Phone.Check() {
            public boolean done() {
                if (!(phone.screen() instanceof MediaPreviewScreen)) {
                    return false;
                }
                Image picture = AllFiles.picture(phone);
                // The comparison binds before ==, so the picture's orientation is compared with
                // the expected one.
                return picture != PagedListCanvas.placeholderImage && picture.getHeight() > picture.getWidth() == portrait;
            }
        });
    }

    @Test
    public void deleteRemovesTheFileItsThumbnailAndTheServerItem() throws Exception {
        AllFiles.sendToWeb(phone, "IMG_0002.jpg", "Web gallery");
        final long id = AllFiles.uploaded(phone, "IMG_0002.jpg").objectId;
        AllFiles.waitForBadge(phone, browser, "IMG_0002.jpg");

        phone.moveTo("IMG_0002.jpg").menu("delete");
        // The confirmation is formatted with a count of 1 for the single selected row.
        phone.waitForText(ShoZu.localizer.format("deleteitems", new String[0], new int[] { 1 }));
        phone.command("yes");
        Phone.waitUntil("IMG_0002.jpg gone", new Phone.Check() {
            public boolean done() {
                return phone.screen() == browser && !phone.rows().contains("IMG_0002.jpg");
            }
        });
        assertFalse(AllFiles.file(phone, "Images/IMG_0002.jpg").exists());
        // Deleting also removes the cached .cpg thumbnail from the thumb folder next to the photo.
        assertFalse(AllFiles.file(phone, "Images/thumb/IMG_0002.cpg").exists());
        // Waits until the server object for the upload is flagged as deleted.
        Phone.waitUntil("the delete on the server", new Phone.Check() {
            public boolean done() {
                return phone.server.getStore().user(1).objects.get(SyncServerStore.key(113L, id)).deleted;
            }
        });
    }

    @Test
    public void deletingAFileWhoseUploadIsQueuedDropsTheUpload() throws Exception {
        phone.session().pause(); // as Transfers → Pause does: the uploads stay queued
        AllFiles.sendToWeb(phone, "IMG_0001.jpg", "Web gallery");
        // the send is done once it has offered Cancel save, a row above Delete
        Phone.waitUntil("IMG_0001.jpg queued", new Phone.Check() {
            public boolean done() {
                // A non-null tag means the row is linked to an item; together with the Cancel save
                // row being offered, this marks the send as queued.
                return browser.getItem(phone.rows().indexOf("IMG_0001.jpg")).getTag() != null
                        && browser.mainMenu.getChildren().contains(browser.cancelSaveItem);
            }
        });
        phone.moveTo("IMG_0001.jpg").menu("delete");
        // Because the upload is still queued, the prompt is deleteinchangelog rather than the
        // deleteitems prompt used in the previous test.
        phone.waitForText(ShoZu.localizer.format("deleteinchangelog", new String[0], new int[] { 1 }));
        phone.command("yes");
        Phone.waitUntil("IMG_0001.jpg gone", new Phone.Check() {
            public boolean done() {
                return phone.screen() == browser && !phone.rows().contains("IMG_0001.jpg");
            }
        });
        // After the delete, no object of type 113 is left pending, so resuming cannot send the
        // photo.
        assertEquals(0, phone.session().countPending(113L));
        phone.session().resumeWork();
        Phone.waitUntil("the queue sent", new Phone.Check() {
            public boolean done() throws Exception {
                return phone.session().getQueueSize() == 0;
            }
        });
        // Once the queue is empty, no item on the server may carry the file's name.
        for (SyncServerStore.ItemInfo item : phone.server.getStore().items()) {
            assertFalse(item.fileName.equals("IMG_0001.jpg"));
        }
    }

    @Test
    public void cancelSavingDropsEveryQueuedUpload() throws Exception {
        phone.session().pause();
        phone.menu("settings", "ping");
        phone.command("yes"); // the status request waits at the head of the queue
        AllFiles.sendToWeb(phone, "CAN_0001.jpg", "Web gallery");
        AllFiles.sendToWeb(phone, "CAN_0002.jpg", "Web gallery");
        // Polls until the queue holds the five entries the status request and the two sends make
        // up here.
        Phone.waitUntil("both uploads queued", new Phone.Check() {
            public boolean done() throws Exception {
                return phone.session().getQueueSize() == 5;
            }
        });

        phone.menu("cancelsave");
        phone.waitForText(ShoZu.localizer.getString("cancelsavetitle"));
        phone.command("yes");
        try {
            Phone.waitUntil("the uploads dropped", new Phone.Check() {
                public boolean done() throws Exception {
                    // Only one entry may remain, the status request, with no object of type 113
                    // left pending.
                    return phone.session().getQueueSize() == 1 && phone.session().countPending(113L) == 0;
                }
            });
        } finally {
            // The resume runs in finally, so a timed-out wait does not leave the session paused
            // for later tests.
            phone.session().resumeWork();
        }
        Phone.waitUntil("the rows unlinked", new Phone.Check() {
            public boolean done() {
                return unlinked("CAN_0001.jpg") && unlinked("CAN_0002.jpg");
            }
        });
    }

    /**
     * A row counts as unlinked only if it is still listed and has no tag; a missing row gives -1
     * and returns false.
     */
    private static boolean unlinked(String file) {
        int row = phone.rows().indexOf(file);
        return row >= 0 && browser.getItem(row).getTag() == null;
    }
}
