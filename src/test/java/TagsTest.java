/*
 * Tests the tag editor reached through All files and "Add details". All tests share one signed-up
 * phone, a "Web gallery" destination and a file browser, set up once for the class. Helpers open
 * the tag screen, type a tag through its text box, and tick recent tags, returning the rows
 * offered. The tests cover tags sent with an upload after edits and removals, ticked recent tags
 * added once each, and a recent list capped at ten, newest first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue: tags on the details form: new, recent, edited and removed ones, and the recent list. */
public class TagsTest {

    static Phone phone;
    static FileBrowser browser;
    static DestinationRecord gallery;

    @BeforeClass
    public static void openAllFiles() throws Exception {
        phone = new Phone().signUp();
        gallery = phone.destination("Web gallery", 1);
        browser = AllFiles.open(phone);
    }

    /** All files → "Add details" on a photo → "Add tags". */
    static MarkupForm openTags(String file) throws Exception {
        MarkupForm form = AllFiles.addDetails(phone, file);
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("addts"));
        phone.waitFor(TagEditScreen.class);
        return form;
    }

    /** A tag typed into the text box that the tags menu row opens. */
    static void type(String menuKey, String text) throws Exception {
        phone.menu(menuKey);
        ((TextBox) phone.waitFor(TextInputBox.class)).setString(text);
        phone.command("ok").waitFor(TagEditScreen.class);
    }

    /** The recent tags offered, after checking the given ones and pressing OK. */
    static List checkRecent(String... tags) throws Exception {
        // The rows are read before anything is ticked, so the returned list is what the choice
        // screen offered. Afterwards, phone.rows() reads the tag screen again.
        phone.menu("addr").waitFor(ChoiceListScreen.class);
        List offered = phone.rows();
        for (String tag : tags) {
            phone.moveTo(tag).key(Canvas.FIRE);
        }
        phone.command("ok").waitFor(TagEditScreen.class);
        return offered;
    }

    @Test
    public void newEditedAndRemovedTagsGoWithTheUpload() throws Exception {
        MarkupForm form = openTags("IMG_0002.jpg");
        type("addnt", "boats");
        type("addnt", "sea");
        phone.menu("edit");
        // The edit box opens on "sea", the last tag typed, and its text is replaced with "sky".
        assertEquals("sea", ((TextBox) phone.waitFor(TextInputBox.class)).getString());
        ((TextBox) phone.screen()).setString("sky");
        phone.command("ok").waitFor(TagEditScreen.class);
        assertEquals(Arrays.asList(new String[] { "boats", "sky" }), phone.rows());
        phone.moveTo("boats").menu("remove");
        // Removal asks first, using tagremovewarn with the tag's name filled in, and only yes
        // removes the tag.
        phone.waitForText(ShoZu.localizer.format("tagremovewarn", new String[] { "boats" }, new int[0]));
        phone.command("yes").waitFor(TagEditScreen.class);
        assertEquals(Arrays.asList(new String[] { "sky" }), phone.rows());

        phone.command("ok").waitFor(MarkupForm.class);
        phone.waitForText("sky");
        phone.command(form.textFields[0], "options").waitFor(MenuScreen.class);
        assertTrue(phone.rows().contains(ShoZu.localizer.getString("editts")));
        phone.chooseRow(AllFiles.sendTo("Web gallery"));
        long id = AllFiles.uploaded(phone, "IMG_0002.jpg").objectId;
        // The item (class 113) must hold "sky" in property 16, and the gallery job's property 5
        // must be an array with only "sky", so the removed "boats" is not sent.
        assertEquals("sky", AllFiles.string(phone, 113L, id, 16));
        SyncServerStore.Obj job = AllFiles.job(phone, id, gallery.getObjectId(), 6, "IMG_0002.jpg");
        assertArrayEquals(new String[] { "sky" }, SyncServerWire.arrayValue(job.prop(5)));
        AllFiles.waitForBadge(phone, browser, "IMG_0002.jpg");
    }

    @Test
    public void recentTagsComeBackCheckedAndOnlyOnce() throws Exception {
        // Scratch string 3 is seeded directly with a comma-separated recent list, so this test
        // does not depend on tags left by earlier tests.
        phone.session().setScratchString(3, "rail,sea,boats");
        MarkupForm form = openTags("IMG_0001.jpg");
        // Ticking rail and boats adds both. Ticking rail and sea afterwards adds only sea, so a
        // tag already on the item is not repeated.
        assertEquals(Arrays.asList(new String[] { "rail", "sea", "boats" }), checkRecent("rail", "boats"));
        assertEquals(Arrays.asList(new String[] { "rail", "boats" }), phone.rows());
        checkRecent("rail", "sea");
        assertEquals(Arrays.asList(new String[] { "rail", "boats", "sea" }), phone.rows());
        // tags taken from the recent list leave it as it was
        assertEquals("rail,sea,boats", phone.session().getScratchString(3));
        phone.command("ok").waitFor(MarkupForm.class);
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("cancel"));
        phone.waitFor(FileBrowser.class);
    }

    @Test
    public void theRecentListKeepsTheTenNewestTags() throws Exception {
        // With ten stored tags, the new tag goes first and t10 drops off. Renaming it to "newer"
        // adds "newer" in front and drops t9 while "new" stays, so an edit also counts as a recent
        // tag.
        phone.session().setScratchString(3, "t1,t2,t3,t4,t5,t6,t7,t8,t9,t10");
        MarkupForm form = openTags("IMG_0003.jpg");
        type("addnt", "new");
        assertEquals(Arrays.asList(new String[] { "new", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9" }),
                checkRecent());
        phone.menu("edit");
        ((TextBox) phone.waitFor(TextInputBox.class)).setString("newer");
        phone.command("ok").waitFor(TagEditScreen.class);
        assertEquals(Arrays.asList(new String[] { "newer", "new", "t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8" }),
                checkRecent());
        phone.command("ok").waitFor(MarkupForm.class);
        AllFiles.formMenu(phone, form, ShoZu.localizer.getString("cancel"));
        phone.waitFor(FileBrowser.class);
    }
}
