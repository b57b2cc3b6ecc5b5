/*
 * A text entry screen with OK and Cancel, holding at most 300 characters. In listener mode, set up
 * by the five-argument constructor, OK with non-empty text sends the text and the caller's result
 * code to the listener's reportFailure, and Cancel sends an empty string. OK on empty text does
 * nothing. Without a listener, OK passes the text to the midlet's showResult and Cancel restores
 * the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TextInputBox
  extends TextBox
  implements CommandListener
{
  private final ShoZu midlet;
  private final Command okCommand = ShoZu.getOkCommand();
  private final Command cancelCommand = ShoZu.getCancelCommand(); 

  private QueueCallback listener = null;
  private int resultCode = 0;
  public boolean usesListener = false;

  public TextInputBox (String str, ShoZu midlet)
  {
    // Maximum size 300 with constraint 0, which is TextField.ANY, so any text is accepted.
    super (str, "", 300, 0);

    setCommandListener (this);
    addCommand (okCommand);
    addCommand (cancelCommand);

    this.midlet = midlet;
  }

  public TextInputBox (String str, String val, ShoZu midlet, QueueCallback listener, int resultCode)
  {
    this (str, midlet);
    this.listener = listener;
    this.resultCode = resultCode;
    setContent (str, val);
    usesListener = true;
  }

  public void setContent (String str, String val)
  {
    setTitle (str);
    if (val != null)
    {
      // Longer values are cut to their first 299 characters; setString throws
      // IllegalArgumentException for text beyond the 300-character maximum.
      String stripped = val.length() > 300 ? val.substring (0,299) : val;
      setString (stripped);
    }
  }

  // Handle events
  public void commandAction (Command c, Displayable d)
  {
    if (listener != null)
      if (c == okCommand)
      {
        String str = getString();
        if (str == null || str.length() == 0)
          return;
        else
          listener.reportFailure (getString(), resultCode);
      }
      else
        listener.reportFailure ("", resultCode);

    // Only the listener constructor sets this flag, so this block runs only for boxes without a
    // listener.
    if (usesListener == false) 
      if (c == okCommand)
        midlet.showResult (getString());
      else if (c == cancelCommand) 
        midlet.restorePrevious();
  }
}
