/*
 * Builds a selectable list of contacts that have an email address (mode 0), phone number (mode 1)
 * or postal address (mode 2), and hands the chosen values back to a QueueCallback. The constructor
 * does the work: it picks soft-key commands or an options menu by device type, opens a contact
 * list that supports the needed field, and adds one row per contact, with the name as label and
 * the field value as item data. commandAction and onMenuAction then toggle rows. On OK they join
 * the selected rows' data with commas and pass the text and mode to listener.reportFailure. When
 * contacts or fields are missing, the constructor alerts and returns early with an empty list.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;

public class ContactPickerScreen extends PagedListCanvas implements CommandListener, MenuListener {
  private final Command okCommand = ShoZu.getOkCommand();
  /**
   * Added only on device type 14, where it toggles the current row just as List.SELECT_COMMAND
   * does.
   */
  private final Command selectCommand = new Command("Select", Command.OK, 1);
  private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  /**
   * Replaced by a scaled copy in the constructor before any row is added, and every row then
   * shares that one image.
   */
  private Image unselectedIcon = ShoZu.loadImage("/resources/choice_off.png");

  private Displayable parentDisplayable = null;
  private QueueCallback listener = null;
  private ShoZu app = null;
  /**
   * 0 for email, 1 for phone, 2 for address; it is also passed back to the listener with the
   * result.
   */
  private int mode;
  private int contactCount = 0;

  private final Command menuCommand = ShoZu.getOptionsCommand();
  /**
   * Built only on device types 2 and 17; on other devices it stays null and menuCommand is never
   * added.
   */
  private MenuScreen menuScreen = null;
  MenuItem mainMenu = null;

  public ContactPickerScreen(ShoZu app, String title, int pickerMode, QueueCallback listener, Displayable parentDisplayable) {
    super(title, 6, true, true);

	this.mode=pickerMode;
    this.listener = listener;
    this.app = app;
    this.parentDisplayable = parentDisplayable;

    // Device types 2 and 17 get an options menu with OK and Cancel entries; all others get OK and
    // Cancel as direct soft-key commands.
    int deviceType = CogSyncService.getDeviceType();
    if (!(deviceType == 2 || deviceType == 17)) {
    	this.addCommand(okCommand);
        this.addCommand(cancelCommand);
        if (deviceType == 14) {
            this.addCommand(selectCommand);
        }

    } else {
        mainMenu = new MenuItem(this, ShoZu.localizer.getString("mainm"), null, null, null);
        menuScreen = new MenuScreen(app.getDisplay());
        // With an overlay set, MenuScreen.show does not apply its full-screen layout, which it
        // otherwise uses on exactly these device types 2 and 17.
        menuScreen.setOverlay(this);
        mainMenu.addChild(new MenuItem(0, 1, null, ShoZu.localizer.getString("ok"), null, null, this));
      	mainMenu.addChild(new MenuItem(1, 2, null, ShoZu.localizer.getString("markunmark"), null, null, this));
        mainMenu.addChild(new MenuItem(1, 3, null, ShoZu.localizer.getString("about"), null, null, this));
        mainMenu.addChild(new MenuItem(2, 4, null, ShoZu.localizer.getString("help"), null, null, this));
        mainMenu.addChild(new MenuItem(3, 5, null, ShoZu.localizer.getString("exit"), null, null, this));
        this.addCommand(menuCommand);
        this.addCommand(cancelCommand);

    }
    this.setCommandListener(this);

    Enumeration enumeration = null;
    int field = 0;

    //have we got a contact list at all ?
    if ((enumeration = ContactLists.openDefaultItems()) == null) {
      // From here on, each early return leaves the screen built but with no rows and contactCount
      // at 0.
      app.alert(ShoZu.localizer.getString("nocontacts"), parentDisplayable);
      return;
    }

    // Have we got a name field to read ?
    if ((deviceType == 1) || StorageLocations.usesNameField()) {
      // The name field checked here matches the one the listing loop reads below: the structured
      // NAME on device type 1 or when usesNameField is true, otherwise FORMATTED_NAME.
      if (ContactLists.supportsDefaultField(Contact.NAME) == false) {
        app.alert(ShoZu.localizer.getString("pime"), parentDisplayable);
        return;
      }

    } else {
      if (ContactLists.supportsDefaultField(Contact.FORMATTED_NAME) == false) {
        app.alert(ShoZu.localizer.getString("pime"), parentDisplayable);
        return;
      }
    }

    switch (mode) {
      case 0:
        field = Contact.EMAIL;
        break;

      case 1:
        field = Contact.TEL;
        break;

      case 2:
        field = Contact.ADDR;
        break;
    }

    // When the default list lacks the field, the first list that supports it is enumerated
    // instead. If none does, the alert is shown and nothing is listed.
    if (ContactLists.supportsDefaultField(field) == false) {
      String[] listNames;
      int i;

      //check against each adressbook list it supports
      listNames = ContactLists.listLists();
      if (listNames.length == 0) {
        app.showAlert(ShoZu.localizer.getString("pime"), 5000, parentDisplayable);
      }
      boolean okay = false;

      for (i = 0; i < listNames.length; i++) {
        if (ContactLists.supportsField(listNames[i], field)) {
          // The first list that supports the field wins, and its items replace the default
          // enumeration opened above.
          enumeration = ContactLists.openItems(listNames[i]);
          okay = true;
          break;
        }
      }

      if (okay == false) {
        app.showAlert(ShoZu.localizer.getString("pime"), 5000, parentDisplayable);
        return;
      }
    }

    Contact contact = null;
    int index = 0;

    String value;

    // The check-mark offsets come from half the scaled icon size: a 20 by 20 icon gives checkX 10
    // - 5 = 5 and checkY 10 - 7 = 3.
    unselectedIcon = ImageLoader.scaleImage(unselectedIcon, this.imageWidth, this.itemHeight);
    this.setCheckX((unselectedIcon.getWidth() >> 1) - 5);
    this.setCheckY((unselectedIcon.getHeight() >> 1) - 7);

    while (enumeration.hasMoreElements()) {
      contact = (Contact) enumeration.nextElement();
      int ptr = 0;

      // In phone mode ptr ends at the last number with any attribute bits set. With attributes 0,
      // nonzero, 0 it picks index 1; if none are set it stays 0, the first number.
      if (mode == 1 /* phone */) {
        int numValues = contact.countValues(field);
        for (int k = 0; k < numValues; k++) {
          if (contact.getAttributes(field, k) != 0) {
            ptr = k;
          }
        }
      }
      // Contacts without any value in the chosen field are skipped entirely.
      if (contact.countValues(field) > 0) {
        if ((deviceType == 1) || StorageLocations.usesNameField()) {
          String[] details = (contact.countValues(Contact.NAME) > 0)
              ? contact.getStringArray(Contact.NAME, 0) : new String[5];
          value = "";
          // Missing name parts are skipped. A given name alone keeps its trailing space, and no
          // parts at all (or no name value) gives the "No name" text.
          if (details[Contact.NAME_GIVEN] != null) {
            value += details[Contact.NAME_GIVEN];
            value += " ";
          }
          if (details[Contact.NAME_FAMILY] != null) {
            value += details[Contact.NAME_FAMILY];
          }
          if (value.equals("")) {
            value = ShoZu.localizer.getString("No name");
          }
        } else if (contact.countValues(Contact.FORMATTED_NAME) > 0) {
          value = contact.getString(Contact.FORMATTED_NAME, 0);
        } else {
          value = ShoZu.localizer.getString("No name");
        }

        // add contact
        index = this.addItem(new ListItem(value, unselectedIcon, null));
        // On device type 5 the contact's preferred index, if it has one, replaces the attribute scan.
        if (deviceType == 5 && contact.getPreferredIndex(field) >= 0) {
          ptr = contact.getPreferredIndex(field);
        }

        // The row's item data is the field value that commandAction later joins for the selected
        // rows.
        this.setItemData(index, contact.getString(field, ptr));
        // This counts listed contacts, and getContactCount returns it.
        contactCount++;
      }
    }
    // Every contact lacked the field, so the user is alerted and no repaint is done.
    if (contactCount == 0) {
      app.alert(ShoZu.localizer.getString("nocontacts"), parentDisplayable);
      return;
    }

    this.repaint();
  }

  public void commandAction(Command command, Displayable d) {
	if (command == okCommand) {
		switch (mode) {
	      case 0:
	        //get selected items
	        int[] indices = this.getSelectedIndices();
	        StringBuffer sb = new StringBuffer();
	        // Two selected rows holding a@x and b@y give the text a@x,b@y.
	        for (int i=0; i < indices.length; i++) {
	          if (i > 0) {
	            sb.append(",");
	          }
	          sb.append(this.getItemData(indices[i]));
	        }

	        if (listener != null) {
	          // In mode 0 an empty selection is still reported, as an empty string.
	          listener.reportFailure(sb.toString(), mode);
	        }
	        break;
	      case 1:
	      case 2:
	          //get selected items
	          if (this.countSelected() == 0) {
	            app.showMessage(ShoZu.localizer.getString("emptyaddress"));
	            return;
	          }

	          indices = this.getSelectedIndices();
	          sb = new StringBuffer();
	          for (int i=0; i < indices.length; i++) {
	            if (i > 0) {
	              sb.append(",");
	            }
	            sb.append(this.getItemData(indices[i]));
	          }

	          if (listener != null) {
	            listener.reportFailure(sb.toString(), mode);
	          }
	          break;
	     }
	  } else if (command == cancelCommand) {
		  // Cancel only returns to the opening screen; the listener is not called.
		  app.setScreen(parentDisplayable);

	  } else if (command == List.SELECT_COMMAND || command == selectCommand) {
		    this.toggleItemSelected(this.getSelectedIndexOrMinusOne());
		    this.repaint();
		  
	  } else if (command == menuCommand) {
			// Back in MenuScreen makes the menu's parent current, so this returns the user to the
			// picker.
			mainMenu.setParent(this);
			// Device types 5 and 10 pass false as the second argument to show.
			if (CogSyncService.getDeviceType() == 5 || CogSyncService.getDeviceType() == 10) {
				menuScreen.show(mainMenu, false);
			} else {
				menuScreen.show(mainMenu);
			}
	  }
  }

  /**
   * Dispatches on the item id: 1 reruns the OK path, 2 toggles the current row, 3 shows About, 4
   * opens help and 5 exits.
   */
  public void onMenuAction(MenuItem item) {
	  switch (item.getId()) {
		case 1:
			commandAction(okCommand,this);
			break;
		case 2:
			this.toggleItemSelected(this.getSelectedIndexOrMinusOne());
    		this.repaint();
			break;
		case 3:
			app.showAbout(this);
			break;
		case 4:
			app.openHelp(false, this);
			break;
		case 5:
			app.exitApp(false);
			break;
		}        
  }
  
  /**
   * Stays 0 when the constructor returned early, so callers can tell that nothing was listed.
   */
  public int getContactCount() {
    return (contactCount);
  }
}
