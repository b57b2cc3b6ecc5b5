/*
 * Follows visitors' comments on a photo the phone uploaded, from the server to the phone and back.
 * The class setup uploads one photo and has three visitors comment on it on the server. The tests
 * a_, b_ and c_ then run in that order on one phone, each starting from the screen the one before
 * left: a_ syncs and checks the main menu's Comments row, b_ opens a thread and checks its
 * picture, text, read marks and neighbours, and c_ posts two replies and finds them on the server.
 * The helpers open and reply wait for a thread screen and for one reply's round trip.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue: visitors' comments (main menu, Comments): they reach the phone, the threads, replies. The
 * tests run in name order on one phone (one MIDlet per JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommentsTest {

    static Phone phone;

    /** Three visitors comment on a photo the phone uploaded. */
    @BeforeClass
    public static void commentsOnAnUpload() throws Exception {
        phone = new Phone().signUp();
        // as the file browser does: it registers these classes, and its send to web queues the item
        CogSyncService session = phone.session();
        // All files is never opened here, so each of these merges registers one class with the
        // session directly, before the sync that brings the comments.
        session.mergeObject(new PropertyRecord(SyncProtocol.serviceId).getRecord());
        session.mergeObject(new EntryRecord(SyncProtocol.serviceId).getRecord());
        session.mergeObject(new Record(SyncProtocol.serviceId).getRecord());
        // queueUpload returns the item's id, which the comments below are attached to.
        long item = phone.queueUpload("IMG_0001.jpg");
        SyncServerStore store = phone.server.getStore();
        // Waits until the only item on the server is complete, with held equal to size, before any
        // comment is added to it.
        Phone.waitUntil("the upload on the server", () -> store.items().size() == 1 && store.items().get(0).held == store.items().get(0).size);
        for (String visitor : new String[] { "Ann", "Bob", "Cy" }) {
            // addComment returns null when it succeeds; each text ends with the visitor's name,
            // which b_ uses to match a thread's text to its row.
            assertNull(store.addComment(1, item, visitor, "Nice one, says " + visitor));
        }
    }

    @Test
    public void a_theNextSyncBringsThemAndTheMainMenuShowsTheirDateAndANewMark() throws Exception {
        // Ping asks on an InputForm, and "yes" runs the sync that brings the comments.
        phone.menu("settings", "ping");
        phone.waitFor(InputForm.class);
        phone.command("yes");
        // Three objects of type 1363 means one comment per visitor has arrived.
        Phone.waitUntil("the comments on the phone", () -> phone.session().getObjectsOfType(1363L).size() == 3);
        // the main menu shows them when it is built again, here on the way back from Destinations
        phone.chooseRow(ShoZu.localizer.getString("destinations"));
        phone.waitFor(PageListMenu.class);
        phone.command("back");
        phone.waitFor(DestinationScreen.class);
        phone.menu("back");
        // Item 2 of the rebuilt main menu is the Comments row.
        ListItem row = ((MainMenuScreen) phone.waitFor(MainMenuScreen.class)).getItem(2);
        assertEquals(ShoZu.localizer.getString("comments"), row.getName());
        // The subtitle must look like "14:05 21/6/2008": any number of hour digits, two minute
        // digits, and a four-digit year.
        assertTrue(row.getSubtitle(), row.getSubtitle().matches("\\d+:\\d\\d \\d+/\\d+/\\d{4}"));
        // Two images on the row; b_ checks that reading a thread leaves its list row with no image
        // at slot 0.
        assertEquals(2, row.getImageCount());
    }

    @Test
    public void b_aThreadShowsThePictureAndTheCommentsMarksThemReadAndLeftRightGoToItsNeighbours() throws Exception {
        phone.chooseRow(ShoZu.localizer.getString("comments"));
        // Kept to read the rows' tags and images after moving through the threads.
        CommentsScreen list = (CommentsScreen) phone.waitFor(CommentsScreen.class);
        // the screen fills its list after it shows
        Phone.waitUntil("the three threads", () -> phone.rows().size() == 3);
        // The rows are the visitors' names in the list's order; FIRE opens the one at index 0.
        List rows = phone.rows();
        phone.key(Canvas.FIRE);
        // In the thread, item 0 is the picture and item 2 is the first comment's text.
        ScrollPanel thread = open((String) rows.get(0));
        Object picture = ((LayoutItem) thread.items.elementAt(0)).content;
        assertTrue(picture instanceof Image);
        // Not the placeholder, which means the real image has loaded.
        assertNotSame(PagedListCanvas.placeholderImage, picture);
        assertEquals("Nice one, says " + rows.get(0), ((LayoutItem) thread.items.elementAt(2)).content);
        // The row's tag is the thread's object id; looked up as type 1362, that thread must be
        // marked read once opened.
        EntryRecord read = new EntryRecord(phone.session().findObject(1362L, ((Long) list.getItem(0).getTag()).longValue()));
        assertFalse(read.isUnread());
        // For every comment, being read must match belonging to the opened thread: only comments
        // whose first string equals the thread key are read, and all others stay unread.
        for (Object o : phone.session().getObjectsOfType(1363L)) {
            assertEquals(Record.readString(0, (CogObject) o).equals(read.getThreadKey()), !new Record((CogObject) o).isUnread());
        }

        // RIGHT must show the second row's thread and LEFT the first again; open waits for each by
        // title.
        phone.key(Canvas.RIGHT);
        open((String) rows.get(1));
        phone.key(Canvas.LEFT);
        open((String) rows.get(0));
        phone.command("back");
        phone.waitFor(CommentsScreen.class);
        // Back on the list, the first row has no image at slot 0 after its thread was read.
        assertNull(list.getItem(0).getImage(0));
    }

    @Test
    public void c_repliesFromTheThreadAndFromItsMenuReachTheServerAfterAPingAnswered() throws Exception {
        // This time ping is answered "no", which returns to the comments list.
        phone.menu("settings", "ping");
        phone.waitFor(InputForm.class);
        phone.command("no");
        phone.waitFor(CommentsScreen.class);
        // The first row's visitor names the thread that both replies go to.
        String visitor = (String) phone.rows().get(0);
        phone.key(Canvas.FIRE);
        open(visitor);
        // FIRE inside the thread starts a reply; the menu's postcomment does the same further
        // down.
        phone.key(Canvas.FIRE);
        reply("Thank you");
        phone.key(Canvas.FIRE);
        open(visitor);
        phone.menu("postcomment");
        reply("Come again");

        // On the server, that visitor's thread must hold the comment followed by the two replies,
        // in order; element 1 of each message is its text.
        Phone.waitUntil("the replies on the server", () -> {
            for (SyncServerStore.ThreadInfo t : phone.server.getStore().threads()) {
                if (t.visitor.equals(visitor)) {
                    return t.messages.size() == 3 && t.messages.get(1)[1].equals("Thank you")
                            && t.messages.get(2)[1].equals("Come again");
                }
            }
            return false;
        });
    }

    /**
     * A ScrollPanel is not enough: its title must also be the visitor's, so a move to a neighbour
     * counts only once that thread shows.
     */
    static ScrollPanel open(String visitor) throws Exception {
        Phone.waitUntil("the thread of " + visitor,
                () -> phone.screen() instanceof ScrollPanel && visitor.equals(phone.screen().getTitle()));
        return (ScrollPanel) phone.screen();
    }

    /** Writes the reply in the text box, sends it and leaves the notice, back to the list. */
    static void reply(String text) throws Exception {
        ((TextBox) phone.waitFor(TextInputBox.class)).setString(text);
        // "ok" sends the reply, and the postcommentok notice then needs its own "ok" to get back
        // to the list.
        phone.command("ok");
        phone.waitForText(ShoZu.localizer.getString("postcommentok"));
        phone.command("ok");
        phone.waitFor(CommentsScreen.class);
    }
}
