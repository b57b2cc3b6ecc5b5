import java.io.File;

import javax.microedition.lcdui.Image;

/** What the All files tests share: opening the browser, sending a row, reading the preview. */
class AllFiles {

    /** Main menu → All files, once the first page's photos have their thumbnails. */
    static FileBrowser open(Phone phone) throws Exception {
        phone.choose("allfiles");
        final FileBrowser browser = (FileBrowser) phone.waitFor(FileBrowser.class);
        Phone.waitUntil("the thumbnails", new Phone.Check() {
            public boolean done() {
                for (int i = 0; i < browser.getItemCount() && i < 5; i++) {
                    if (browser.getItem(i).getIcon() == PagedListCanvas.placeholderImage) {
                        return false;
                    }
                }
                return browser.getItemCount() > 0;
            }
        });
        return browser;
    }

    /** Options → "Send to <destination>" on the row named file. */
    static void sendToWeb(Phone phone, String file, String destination) throws Exception {
        phone.moveTo(file).menu();
        phone.waitFor(MenuScreen.class);
        phone.chooseRow(sendTo(destination));
    }

    /** Options → "Add details" on the row named file (not yet uploaded), past the form's warning. */
    static MarkupForm addDetails(Phone phone, String file) throws Exception {
        phone.moveTo(file).menu("adddetail");
        phone.waitForText(ShoZu.localizer.getString("markupwarn"));
        phone.command("ok");
        return (MarkupForm) phone.waitFor(MarkupForm.class);
    }

    /** The details or e-mail form's options (on its first field), then the row named name. */
    static void formMenu(Phone phone, MarkupForm form, String name) throws Exception {
        phone.command(form.textFields[0], "options").waitFor(MenuScreen.class);
        phone.chooseRow(name);
    }

    static String sendTo(String destination) {
        return ShoZu.localizer.format("sendtox", new String[] { destination }, new int[0]);
    }

    /** Waits until the server holds the whole file of the item named file, and returns it. */
    static SyncServerStore.ItemInfo uploaded(final Phone phone, final String file) throws Exception {
        final SyncServerStore.ItemInfo[] found = new SyncServerStore.ItemInfo[1];
        Phone.waitUntil(file + " on the server", new Phone.Check() {
            public boolean done() {
                for (SyncServerStore.ItemInfo item : phone.server.getStore().items()) {
                    if (item.fileName.equals(file) && item.size > 0 && item.held == item.size) {
                        found[0] = item;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Waits until the server holds a send job (class 115) of the item to the destination (0 for
     * e-mail, MMS and postcard) whose string property prop (3 name or message, 6 url or title) is
     * value, and returns the job.
     */
    static SyncServerStore.Obj job(final Phone phone, final long itemId, final long destination, final int prop,
            final String value) throws Exception {
        final SyncServerStore.Obj[] found = new SyncServerStore.Obj[1];
        Phone.waitUntil("a send job of item " + itemId + " with \"" + value + "\"", new Phone.Check() {
            public boolean done() {
                synchronized (phone.server.getStore()) {
                    for (SyncServerStore.Obj o : phone.server.getStore().user(1).objects.values()) {
                        if (o.classId == 115L && SyncServerWire.arrayValue(o.prop(1))[0].equals(Long.toString(itemId))
                                && SyncServerWire.longValue(o.prop(0), -1) == destination
                                && SyncServerWire.stringValue(o.prop(prop)).equals(value)) {
                            found[0] = o;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** A string property of the server's copy of an object. */
    static String string(Phone phone, long classId, long id, int prop) {
        synchronized (phone.server.getStore()) {
            return SyncServerWire.stringValue(phone.server.getStore().user(1).objects.get(SyncServerStore.key(classId, id)).prop(prop));
        }
    }

    /** Waits until the row named file shows the uploaded badge (and nothing is left queued). */
    static void waitForBadge(final Phone phone, final FileBrowser browser, final String file) throws Exception {
        final Image uploaded = (Image) Phone.field(Phone.field(browser, "imageLoader"), "uploadedIcon");
        Phone.waitUntil("the uploaded badge on " + file, new Phone.Check() {
            public boolean done() throws Exception {
                int row = phone.rows().indexOf(file);
                return row >= 0 && browser.getItem(row).getImage(0) == uploaded
                        && phone.session().getQueueSize() == 0;
            }
        });
    }

    /** The texts of the media preview, one a line, with "[image]" for the picture. */
    static String preview(Phone phone) {
        StringBuffer b = new StringBuffer();
        for (Object o : ((ScrollPanel) phone.screen()).items) {
            Object content = ((LayoutItem) o).content;
            b.append(content instanceof String ? content : "[image]").append('\n');
        }
        return b.toString();
    }

    /** The preview's picture. */
    static Image picture(Phone phone) {
        return (Image) ((LayoutItem) ((ScrollPanel) phone.screen()).items.elementAt(0)).content;
    }

    static File file(Phone phone, String path) {
        return new File(phone.files, path);
    }
}
