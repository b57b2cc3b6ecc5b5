/*
 * Collects one kind of contact address for a ServerAddress and returns it to the ShoZu midlet. The
 * mode given to the constructor decides which text fields exist: 0 creates an email field, 1 a
 * phone field and 2 five postal fields. On OK, commandAction checks the required fields for that
 * same mode, copies their text into the address and calls showData. On Cancel it calls
 * restorePrevious.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class AddressForm extends Form implements CommandListener {

  /**
   * Fixed for the form's lifetime. commandAction relies on it matching the fields the constructor
   * created, because fields for other modes stay null.
   */
  private int mode;
  private ServerAddress address;
  private ShoZu midlet;

  private final Command okCommand = new Command("OK", Command.OK, 1);
  private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
  TextField emailField;
  TextField phoneField;
  TextField nameField;
  TextField streetField;
  TextField countyField;
  TextField countryField;
  TextField postcodeField;

  /**
   * AddressForm constructor
   */
  public AddressForm(ShoZu midlet, ServerAddress address, String title, int mode) {
    super(title);

    this.mode = mode;

    this.address = address;

    this.midlet = midlet;
    // A mode other than 0, 1 or 2 creates no fields, so the form shows only OK and Cancel.
    switch (mode) {
      case 0:
        emailField = new TextField("EMAIL ADDRESS", "", 50, TextField.EMAILADDR);
        this.append(emailField);
        break;
      case 1:
        phoneField = new TextField("PHONE NUMBER", "", 50, TextField.PHONENUMBER);
        this.append(phoneField);
        break;
      case 2:
        nameField = new TextField("NAME", "", 50, TextField.ANY);
        streetField = new TextField("STREET", "", 50, TextField.ANY);
        countyField = new TextField("COUNTY", "", 50, TextField.ANY);
        countryField = new TextField("COUNTRY", "", 50, TextField.ANY);
        postcodeField = new TextField("POSTCODE", "", 50, TextField.ANY);
        this.append(nameField);
        this.append(streetField);
        this.append(countyField);
        this.append(countryField);
        this.append(postcodeField);
        break;
    }
    this.setCommandListener(this);
    addCommand(okCommand);
    addCommand(cancelCommand);
  }

  /**
   * AddressForm commandAction
   */
  public void commandAction(Command c, Displayable d) {
    if (c == okCommand) {
      switch (mode) {
        case 0:
          if (emailField.getString().length() == 0) {
            midlet.showMessage(ShoZu.localizer.getString("emptyaddresse"));
            return;
          } else {
            address.setHostName(emailField.getString());
          }
          break;
        case 1:
          if (phoneField.getString().length() == 0) {
            midlet.showMessage(ShoZu.localizer.getString("emptyaddressm"));
            return;
          } else {
            address.setQuery(phoneField.getString());
          }
          break;
        case 2:
          // County and country are optional. An empty name, street or postcode shows the message
          // and returns without touching the address.
          if (nameField.getString().length() == 0 ||
                  streetField.getString().length() == 0 ||
                  postcodeField.getString().length() == 0
                  ) {
            midlet.showMessage(ShoZu.localizer.getString("emptyaddressp"));
            return;
          } else {
            // Postal fields go into ServerAddress slots as they stand: name to path, street to
            // password, postcode to port, county to user and country to scheme.
            address.setPath(nameField.getString());
            address.setPassword(streetField.getString());
            address.setPort(postcodeField.getString());
            address.setUser(countyField.getString());
            address.setScheme(countryField.getString());
          }
          break;
      }
      // Reached only after validation passes, or at once for an unknown mode.
      midlet.showData(address);
    } else {
      if (c == cancelCommand) {
        midlet.restorePrevious();
      }
    }
  }

}
