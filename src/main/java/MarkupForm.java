/*
 * Edits the details of one media item, or in mode 7 composes an email send for it, as a form
 * driven by commands and a menu. The constructor either shows a warning with OK and Cancel or
 * calls initFields, which creates the text fields, builds the layout through buildLayout and fills
 * the menu. Menu choices arrive in onMenuAction by numeric id; results from the screens it opens
 * come back through reportFailure and reportItemFailure. The layout always starts as first field,
 * image, second field, so later inserts and rebuilds depend on those positions.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MarkupForm extends Form implements CommandListener, QueueCallback,
        MenuListener, ItemCommandListener {

    // Device types 2, 17, 5 and 10 show labels without a trailing colon
    public final static String labelSuffix = ((CogSyncService.getDeviceType() == 2) ||
                                              (CogSyncService.getDeviceType() == 17) ||
                                              (CogSyncService.getDeviceType() == 5) ||
                                              (CogSyncService.getDeviceType() == 10)) ?
            "" : ":";

    /**
     * Label for StringItems built by appendItem and for the warning: null on the same device types
     * that get no colon, an empty string otherwise.
     */
    public final static String labelPrefix = ((CogSyncService.getDeviceType() == 2) ||
                                              (CogSyncService.getDeviceType() == 17) ||
                                              (CogSyncService.getDeviceType() == 5) ||
                                              (CogSyncService.getDeviceType() == 10)) ?
            null : "";

    /**
     * Timer started by buildLayout for the delayed image load; release cancels it and clears this
     * reference.
     */
    Timer imageTimer = null;
    Image image = null;
    /**
     * Holds the placeholder or video image; it keeps its image across rebuilds.
     */
    ImageItem imageItem = new ImageItem("", null, Item.LAYOUT_DEFAULT, "", Item.PLAIN);
    /**
     * Position returned by append in buildLayout; because the first text field is appended first,
     * this is 1 right after each build.
     */
    int imageIndex = 1;
    int formHeight = 0;
    /**
     * Mode 7 turns the form into an email send: recipient, message and optional sender fields
     * instead of title, description and tags.
     */
    int mode = 0;

    StringItem[] labelItems = new StringItem[3];
    /**
     * Index 0 is the title or recipient field, 1 the description or message, 2 the sender address,
     * which is only placed on the form in mode 7.
     */
    TextField[] textFields = new TextField[3];

    /**
     * Starts with one empty item so tagItems[0] can be read before updateTags runs; updateTags
     * keeps at least one entry.
     */
    StringItem[] tagItems = new StringItem[] {
                            new StringItem("", 
                                           "")};
    TagEditScreen tagsForm = null;
    /**
     * Shown instead of the fields when the item has no tag outside mode 7.
     */
    StringItem markupWarning = new StringItem(labelPrefix,
                                              ShoZu.localizer.getString(
            "markupwarn"));

    private final Command menuCommand = ShoZu.getOptionsCommand();
    /**
     * Used as the retry command on the warning screen; choosing it clears the form and runs
     * initFields.
     */
    private final Command retryCommand = ShoZu.getOkCommand();
    private Command addRecipientCommand = ShoZu.makeDefaultCommand(ShoZu.
            localizer.getString("addrecipient"));
    private final Command cancelCommand = ShoZu.getCancelCommand();

    MenuScreen menu = null;
    MenuItem mainMenu = null;
    MenuItem tagsMenuItem = null;
    MenuItem addRecipientMenuItem = null;

    DestinationScreen sendOtherForm = null;

    ShoZu app = null;
    CogSyncService store;
    ListItem item;

    /**
     * True only outside mode 7 when the first settings record of that type exists and is visible;
     * it controls the tags section and the tags menu entry.
     */
    boolean markupEnabled = false;

    public MarkupForm(ShoZu app, CogSyncService store, ListItem item,
                      int mode) {
        // An item with no tag gets the add title, one with a tag the edit title; mode 7 replaces
        // either.
        super(item.getTag() == null ? ShoZu.localizer.getString("adddetail") :
              ShoZu.localizer.getString("editdetail"));
        if (mode == 7) {
            setTitle(ShoZu.localizer.getString("sende"));
        }

        this.app = app;
        this.store = store;
        this.item = item;
        this.mode = mode;
        formHeight = getHeight();
        // Outside mode 7 an untagged item only gets the warning, so no fields or menu exist until
        // the retry command calls initFields.
        if (item.getTag() == null && mode != 7) {
            append(markupWarning);
            addCommand(retryCommand);
            addCommand(cancelCommand);
        } else {
            try {
                // Any failure while setting up is only logged, which can leave the form partly
                // built.
                initFields();
            } catch (Throwable t) {
                CogSyncService.getLogger().log(1,
                                               "InputImageForm:init():" +
                                               t.toString());
            }
        }

        setCommandListener(this);
    }

    private void buildLayout() throws Throwable {
        // Clears the form first so a rebuild from reportFailure does not add the fields twice.
        deleteAll();

        // Title
        append(textFields[0]);

        // Image
        imageIndex = append(imageItem);
        if ((CogSyncService.getDeviceType() != 2) &&
            (CogSyncService.getDeviceType() != 17)) {
            imageItem.addCommand(ShoZu.makePositiveCommand(""));
        }
        imageItem.addCommand(menuCommand);
        imageItem.setItemCommandListener(this);
        if ((CogSyncService.getDeviceType() == 2) ||
            (CogSyncService.getDeviceType() == 17)) {
            imageItem.addCommand(cancelCommand);
        }
        // Only media type 0 loads a real image. The placeholder makes getImage non-null, so a
        // later rebuild does not schedule a second load.
        if (item.getMediaType() == 0) {
            if (imageItem.getImage() == null) {
                imageItem.setImage(PagedListCanvas.placeholderImage);
                // launch timer for image loading
                imageTimer = new Timer();
                // The ImageLoadTask runs about 300 ms later on the timer thread, after the form is
                // already showing.
                imageTimer.schedule(new ImageLoadTask(this), 300);
            }
        } else {
            imageItem.setImage(PagedListCanvas.videoImage);
        }
        imageItem.setLayout(ImageItem.LAYOUT_CENTER);

        // Description
        append(textFields[1]);

        // set focus 
        if ((CogSyncService.getDeviceType() == 2) ||
            (CogSyncService.getDeviceType() == 17)) {
            app.getDisplay().setCurrentItem(imageItem);
        } else if (StorageLocations.isSemcDevice() &&
                   (CogSyncService.getDeviceType() != 20) &&
                   (CogSyncService.getDeviceType() != 14)) {
            app.getDisplay().setCurrentItem(textFields[0]);
        } else {
            app.getDisplay().setCurrent(this);
        }
    }

    private void updateTags(String text) {

        // Does nothing unless markup is enabled, so in mode 7 no tags section is drawn and
        // tagItems keeps its old contents.
        if (markupEnabled) {
            appendItem(this,
                       ShoZu.localizer.getString("markuptags") + labelSuffix, null);
            if (text.length() != 0) {
                // The text is a comma-separated list; for example "a,b" gives two bold items, "a"
                // and "b", one per line.
                String[] tags = StringUtil.split(text, ',');
                tagItems = new StringItem[tags.length];
                for (int i = 0; i < tags.length; ++i) {
                    tagItems[i] = appendItem(this, tags[i],
                                             PagedListCanvas.boldFont);
                }
                if (tagsMenuItem != null) {
                    tagsMenuItem.setLabel(ShoZu.localizer.getString("editts"));
                }
            } else {
                // An empty list leaves one empty item, so tagItems[0] stays valid and tagsText
                // returns an empty string.
                tagItems = new StringItem[1];
                tagItems[0] = new StringItem("", "");
                appendLine(this, ShoZu.localizer.getString("markuptagsnone"));
                if (tagsMenuItem != null) {
                    tagsMenuItem.setLabel(ShoZu.localizer.getString("addts"));
                }
            }
        }
    }

    /**
     * On device types 10 and 5 the text goes in as a plain line and the returned StringItem is
     * never added to the form, but it still holds the text, so tagsText can rebuild the tag list
     * from it.
     */
    public static StringItem appendItem(Form form, String text, Font font) {
        StringItem item = new StringItem(labelPrefix, text);
        if ((CogSyncService.getDeviceType() == 10) ||
            (CogSyncService.getDeviceType() == 5)) {
            appendLine(form, text);
        } else {
            item.setLayout(Item.LAYOUT_LEFT);

            if (font != null) {
                item.setFont(font);
            }

            form.append(item);
            appendNewline(form);
        }

        return item;
    }

    /**
     * On device types 10 and 5 the line ends with a CRLF in the string itself, since appendNewline
     * adds nothing there.
     */
    public static void appendLine(Form form, String text) {
        form.append(text +
                    ((CogSyncService.getDeviceType() == 10) ||
                     (CogSyncService.getDeviceType() == 5) ? "\r\n" : ""));
        appendNewline(form);
    }

    public static void appendNewline(Form form) {
        // On device types 2 and 17 a 1-pixel spacer as wide as the form forces the next item onto
        // a new line.
        if ((CogSyncService.getDeviceType() == 2) ||
            (CogSyncService.getDeviceType() == 17)) {
            form.append(new Spacer(form.getWidth(), 1));
        } else if ((CogSyncService.getDeviceType() != 10) &&
                   (CogSyncService.getDeviceType() != 5)) {
            form.append("\n");
        }
    }

    private void initFields() throws Throwable {
        for (int i = 0; i < textFields.length; ++i) {
            // Each field allows up to 2000 characters. All three are created even when the third
            // is never placed on the form, so reading it is always possible.
            textFields[i] = new TextField("", "", 2000,
                                          TextField.NON_PREDICTIVE);
            // Device types 2 and 17 get Cancel on each field; other devices get the menu command,
            // plus a positive command when the camera directory is used or the device release is
            // above 3.
            if ((CogSyncService.getDeviceType() != 2) &&
                (CogSyncService.getDeviceType() != 17)) {
                textFields[i].addCommand(menuCommand);
            }

            if ((CogSyncService.getDeviceType() == 2) ||
                (CogSyncService.getDeviceType() == 17)) {
                textFields[i].addCommand(cancelCommand);
            } else if (StorageLocations.isUsingCameraDir() ||
                       (CogSyncService.getSonyEricssonRelease() > 3)) {
                textFields[i].addCommand(ShoZu.makePositiveCommand(""));
            }

            textFields[i].setItemCommandListener(this);
        }

        try {
            // A layout failure is logged and setup carries on, so the menu is still built.
            buildLayout();
        } catch (Throwable t) {
            CogSyncService.getLogger().log(1,
                                           "InputImageForm:displayForm():" +
                                           t.toString());
        }

        menu = new MenuScreen(app.getDisplay());
        mainMenu = new MenuItem(
            this, ShoZu.localizer.getString("mainm"), null, null, null);

        MenuItem sendItem = new MenuItem(
            1, 4, null, ShoZu.localizer.getString("sendtoweb"), null,
            null, this);
        // The non-email branch sets labels, fills the fields from the stored item and adds the
        // send, send-other and tags entries.
        if (mode != 7) {
            SettingsRecord setting;

            Vector items = store.getObjectsOfType(114L);
            if (items.size() > 0) {
                setting = new SettingsRecord((CogObject)items.
                                             firstElement());
                if (setting.isVisible()) {
                    markupEnabled = true;
                }
            }

            textFields[0].setLabel(ShoZu.localizer.getString("markuptitle") +
                                   labelSuffix);
            textFields[1].setLabel(ShoZu.localizer.getString("markupdesc") +
                                   labelSuffix);

            tagItems[0].setLayout(Item.LAYOUT_LEFT);

            Long itemId = null;

            // This path is reached through the retry command, where the item still has no tag; the
            // title starts as the item name and the tags are empty.
            if ((itemId = (Long)item.getTag()) == null) {
                textFields[0].setString(item.getName());
                updateTags("");
            } else {
                ItemRecord rec = new ItemRecord(store.findObject(113L,
                        itemId.longValue()));
                // A stored empty title falls back to the item name.
                textFields[0].setString(rec.getTitle().length() == 0 ?
                                        item.getName() : rec.getTitle());
                textFields[1].setString(rec.getDescription());
                updateTags(rec.getTags());
            }

            Vector entries = store.getObjectsOfType(1537L);
            DestinationRecord destination = null;
            // Media type 0 uses the one-click photo entry, other media the video one; onMenuAction
            // case 4 repeats this lookup, so keep both in step. With no match the send item is
            // left out of the menu.
            if (item.getMediaType() == 0) {
                destination = DestinationRecord.findOneClickPhotos(entries);
            } else {
                destination = DestinationRecord.findOneClickVideos(entries);
            }
            if (destination != null) {
                sendItem.setLabel(ShoZu.localizer.format("sendtox",
                        new String[] { destination.getName() }, new int[0]));
                mainMenu.insertChild(sendItem);
            }

            MenuItem sendOtherItem = new MenuItem(
                1, 5, null,
                ShoZu.localizer.getString("sendother"), null, null, this);
            mainMenu.addChild(sendOtherItem);

            tagsMenuItem = new MenuItem(2, 6, null,
                    ShoZu.localizer.getString("addts"),
                    null, null, this);
            mainMenu.addChild(tagsMenuItem);
        } else {
            // The add-recipient entry is created here but only put into the menu by commandAction
            // when the menu is opened from the recipient field.
            addRecipientMenuItem = new MenuItem(
                2, 7, null,
                ShoZu.localizer.getString("addrecipient"), null, null, this);
            if ((CogSyncService.getDeviceType() == 2) ||
                (CogSyncService.getDeviceType() == 17)) {
                // put an "add" button before the address field
                if (CogSyncService.getScreenClass() == 0) {
                    addRecipientCommand = ShoZu.makeDefaultCommand(ShoZu.
                            localizer.getString("add"));
                }

                // Inserting at 0 and 1 shifts the layout to label, add button, recipient field,
                // image, message field, at positions 0 to 4.
                StringItem label = new StringItem("",
                        ShoZu.localizer.getString("emailto") + ":");
                label.setFont(PagedListCanvas.boldFont);
                insert(0, label);

                Item addRecipientButton = new StringItem("", "\r");
                addRecipientButton.addCommand(addRecipientCommand);
                addRecipientButton.addCommand(cancelCommand);
                addRecipientButton.setItemCommandListener(this);
                insert(1, addRecipientButton);
            } else {
                textFields[0].setLabel(ShoZu.localizer.getString("emailto") +
                                       labelSuffix);
            }
            if (CogSyncService.getDeviceType() != 14) {
                textFields[0].setConstraints(TextField.EMAILADDR);
            } else {
                textFields[0].setConstraints(TextField.ANY);
            }

            
            textFields[1].setLabel(ShoZu.localizer.getString("emailmsg") +
                                   labelSuffix);

            Vector accounts = store.getObjectsOfType(1400L);
            // The sender field is shown only when the first account record has an empty host;
            // onMenuAction case 4 checks the same condition before sending.
            if ((accounts.size() != 0) &&
                (new AccountRecord((CogObject)accounts.firstElement()).getHost().
                 length() == 0)) {
                if (CogSyncService.getDeviceType() != 14) {
                    textFields[2].setConstraints(TextField.EMAILADDR);
                } else {
                    textFields[2].setConstraints(TextField.ANY);
                }
                textFields[2].setLabel(ShoZu.localizer.getString("emailfrom") +
                                       labelSuffix);
                // Position 3 puts the sender right after the recipient field in the shifted
                // layout; elsewhere position 2 puts it after the image and before the message
                // field.
                if ((CogSyncService.getDeviceType() == 2) ||
                    (CogSyncService.getDeviceType() == 17)) {
                    insert(3, textFields[2]);
                } else {
                    insert(2, textFields[2]);

                }
            }
            sendItem.setLabel(ShoZu.localizer.getString("send"));
            mainMenu.insertChild(sendItem);
            // Mode 7 never shows tags, even if the settings record would enable them.
            markupEnabled = false;
        }

        // These four entries are added after the mode-specific ones in both modes.
        mainMenu.addChild(
            new MenuItem(3, 8, null, ShoZu.localizer.getString("cancel"),
                         null, null, this));
        mainMenu.addChild(
            new MenuItem(4, 9, null, ShoZu.localizer.getString("about"),
                         null, null, this));
        mainMenu.addChild(
            new MenuItem(5, 10, null, ShoZu.localizer.getString("help"),
                         null, null, this));
        mainMenu.addChild(
            new MenuItem(6, 11, null, ShoZu.localizer.getString("exit"),
                         null, null, this));

        if ((CogSyncService.getDeviceType() == 2) ||
            (CogSyncService.getDeviceType() == 17)) {
            append(new Spacer(getWidth(), 1));
        }

        // A string item used as a selectable button, so the form keeps one focusable item that
        // carries the menu and positive or Cancel commands.
        StringItem selectButton = new StringItem("", "\n");

        if ((CogSyncService.getDeviceType() == 2) ||
            (CogSyncService.getDeviceType() == 17)) {
            selectButton.setText("\r");
        }

        if ((CogSyncService.getDeviceType() == 2) ||
            (CogSyncService.getDeviceType() == 17)) {
            selectButton.addCommand(cancelCommand);
        } else {
            selectButton.addCommand(ShoZu.makePositiveCommand(""));
        }

        selectButton.addCommand(menuCommand);
        selectButton.setItemCommandListener(this);
        append(selectButton);
    }

    public void onMenuAction(MenuItem item) {
        switch (item.getId()) {
            // Sends the item; outside mode 7 it hands the found destination to reportItemFailure,
            // and in mode 7 it validates the addresses and shows the email data.
            case 4:
                if (mode != 7) {
                    Vector entries = store.getObjectsOfType(1537L);
                    DestinationRecord destination = null;
                    if (this.item.getMediaType() == 0) {
                        destination = DestinationRecord.findOneClickPhotos(entries);
                    } else {
                        destination = DestinationRecord.findOneClickVideos(entries);
                    }
                    // Outside mode 7 the send item is only in the menu when this same lookup found
                    // a destination in initFields.
                    reportItemFailure(destination, 24);
                } else {
                    String email = textFields[0].getString();
                    String possibleHost = textFields[2].getString();

                    // Every validation failure shows the same alert, which returns to this form.
                    if (email.length() == 0) {
                        app.alert(ShoZu.localizer.getString("emptyaddresse"),
                                  this);
                        return;
                    }

                    String[] emails = StringUtil.split(email, ',');
                    for (int i = 0; i < emails.length; ++i) {
                        if (!StringUtil.isValidEmail(emails[i])) {
                            app.alert(ShoZu.localizer.getString(
                                    "emptyaddresse"), this);
                            return;
                        }
                    }

                    Vector accounts = store.getObjectsOfType(1400L);
                    if (accounts.size() != 0) {
                        AccountRecord acc = new AccountRecord((CogObject)
                                accounts.
                                firstElement());
                        // With an empty account host the sender field must hold a valid address,
                        // which is stored as the host and queued to the store as a data event with
                        // code 5 before sending.
                        if (acc.getHost().length() == 0) {
                            if ((possibleHost.length() == 0) ||
                                !StringUtil.isValidEmail(possibleHost)) {
                                app.alert(ShoZu.localizer.getString(
                                        "emptyaddresse"), this);
                                return;
                            }
                            acc.setHost(possibleHost);
                            DataEvent ev = new DataEvent(5,
                                    acc.getRecord());
                            store.enqueue(ev);
                        }
                    }

                    // The recipient text, commas and all, goes in as the user id and the message
                    // field as the name.
                    ServerIdentity info = new ServerIdentity();
                    info.setUserId(email);
                    info.setName(textFields[1].getString());

                    app.showData(info);
                }
                break;

            case 5:
                // Flags 1 select destinations for media type 0 and 2 for other media; the screen
                // reports a choice back through reportItemFailure with code 24.
                ServiceRecord filter = new ServiceRecord(0, 0);
                filter.setFlags(this.item.getMediaType() == 0 ?
                                1L :
                                2L);
                sendOtherForm = new DestinationScreen(app, store,
                        ShoZu.localizer.getString(
                        "sendother"),
                        filter, 24,
                        this);
                app.setScreen(sendOtherForm);
                break;

            case 6:
                tagsForm = new TagEditScreen(app, store,
                                             ShoZu.localizer.getString("tagstitle"),
                                             this, -1);
                // The editor is seeded with the current tags only when there is a non-empty first
                // tag and markup is on.
                if ((tagItems[0].getText().length() > 0) && markupEnabled) {
                    tagsForm.addTags(tagsText());
                }

                app.setScreen(tagsForm);
                break;

            case 7:
                ContactPickerScreen picker =
                        new ContactPickerScreen(app,
                                                ShoZu.localizer.getString("eaddress"),
                                                0,
                                                this, this);
                // With no contacts the picker is built but never shown, so the choice does nothing
                // visible.
                if (picker.getContactCount() != 0) {
                    app.setScreen(picker);
                }
                break;

            case 8:
                // Releases the form before going back, the same as the Cancel command.
                release();
                app.restorePrevious();
                break;

            case 9:
                app.showAbout(this);
                break;

            case 10:
                app.openHelp(false, this);
                break;

            case 11:
                app.exitApp(false);
                break;
        }
    }

    /**
     * Joins tag texts with commas; the single empty placeholder yields an empty string, and
     * ["a","b"] yields "a,b".
     */
    private String tagsText() {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < tagItems.length; ++i) {
            if (i > 0) {
                buf.append(",");
            }

            buf.append(tagItems[i].getText());
        }

        return buf.toString();
    }

    /**
     * Cancelling the timer stops a pending image load from running after the form is gone.
     */
    public void release() {
        deleteAll();

        if (imageTimer != null) {
            imageTimer.cancel();
            imageTimer = null;
        }

        image = null;

        System.gc();
    }

    public void commandAction(Command command, Item item) {
        if (command == menuCommand) {
            // The add-recipient entry appears only when the menu is opened from the recipient
            // field in mode 7, and it is removed for every other item.
            if ((item == textFields[0]) && (mode == 7)) {
                mainMenu.insertChild(addRecipientMenuItem);
            } else if (addRecipientMenuItem != null) {
                mainMenu.removeChild(addRecipientMenuItem);
            }
            // Passes on to the form-level handler with the form itself, so the menu and Cancel
            // behave the same from an item as from the form.
            commandAction(command, this);
        } else if (command == cancelCommand) {
            commandAction(command, this);

        } else if (command == addRecipientCommand) {
            onMenuAction(addRecipientMenuItem);
        }
    }

    public void commandAction(Command command, Displayable displayable) {

        if (command == menuCommand) {
            // The tags entry is taken out and put back only when markup is enabled, so each time
            // the menu opens it follows the current markupEnabled value.
            mainMenu.removeChild(tagsMenuItem);
            if (markupEnabled) {
                mainMenu.insertChild(tagsMenuItem);
            }

            if (command == menuCommand) {
                menu.show(mainMenu);
            }
        } else if (command == retryCommand) {
            // Removes the warning and its two commands before building the fields, so the retry
            // command is not offered again.
            deleteAll();
            removeCommand(retryCommand);
            removeCommand(cancelCommand);
            try {
                initFields();
            } catch (Throwable t) {
                CogSyncService.getLogger().log(1,
                                               "InputImageForm:init():" +
                                               t.toString());
            }
        } else if (command == cancelCommand) {
            release();
            app.restorePrevious();
        }
    }

    /**
     * Packages the title, description and joined tags with the chosen destination as the tag, then
     * releases the form and hands the data to the app.
     */
    public void reportItemFailure(Object item, int rec) {
        ItemInfo data = new ItemInfo(
            textFields[0].getString(), textFields[1].getString(), tagsText());
        data.setTag(item);
        sendOtherForm = null;
        release();
        app.showData(data);
    }

    public void onComplete() {
    }

    public void reportFailure(String str, int code) {
        // Code 0 puts the string into the first field, which is the recipient field in mode 7, and
        // returns focus to it; any other code treats the string as a comma-separated tag list and
        // rebuilds the form.
        if (code == 0) {
            if ((str != null) && (str.length() != 0)) {
                try {
                    textFields[0].setString(str);
                } catch (IllegalArgumentException e) {
                    try {
                        // If the string is longer than the field allows, it is cut to one less
                        // than the maximum, for example 2500 characters down to 1999 with a
                        // maximum of 2000; a rejection for any other reason leaves the field
                        // unchanged.
                        int max = textFields[0].getMaxSize();
                        if (max < str.length()) {
                            textFields[0].setString(str.substring(0, max - 1));
                        }
                    } catch (Throwable t) {
                    }
                }
            }

            if ((CogSyncService.getDeviceType() == 2) ||
                (CogSyncService.getDeviceType() == 17)) {
                app.setScreen(this);
            } else {
                app.getDisplay().setCurrentItem(textFields[0]);
            }
        } else {
            try {
                // The rebuild clears and re-adds the fields, which keep their text; the tags and
                // select button are then added again after them.
                buildLayout();
            } catch (Throwable t) {
            }

            updateTags(str);

            StringItem selectButton = new StringItem("", "\n");

            if ((CogSyncService.getDeviceType() == 2) ||
                (CogSyncService.getDeviceType() == 17)) {
                selectButton.setText("\r");
                append(new Spacer(getWidth(), 1));
            }

            if (StorageLocations.isSemcDevice()) {
                selectButton.addCommand(ShoZu.makePositiveCommand(""));

            }
            selectButton.addCommand(menuCommand);

            if ((CogSyncService.getDeviceType() == 2) ||
                (CogSyncService.getDeviceType() == 17)) {
                selectButton.addCommand(cancelCommand);
            }
            selectButton.setItemCommandListener(this);
            append(selectButton);

            app.setScreen(this);
        }
    }
}
