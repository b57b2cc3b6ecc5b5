/*
 * A text box of up to 300 characters with OK and Cancel commands. When given a TextSubmitListener,
 * it passes the text and request id to that listener. When built without one, it sends the result
 * to the midlet or restores the previous screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class TitledTextBox extends TextBox implements CommandListener {

	private TextSubmitListener listener = null;
	private int requestId = 0;
    private final Command okCommand;
    private final Command cancelCommand;
    public boolean hasCallback = false;
    private final ShoZu midlet;
    
	public TitledTextBox(String title, String text, ShoZu midlet, TextSubmitListener listener,  int requestId) 
	{
		// hasCallback is set to true afterwards, so commandAction skips the midlet branch for
		// boxes built here.
		this(title, midlet);
		
		this.listener = listener;
		this.requestId = requestId;
		
		setTitleAndText( title,  text);
		
        hasCallback = true;
	}

	public TitledTextBox(String title, ShoZu midlet) {

		// The maximum size is 300 and the constraint is 0.
		super(title, "", 300, 0);
		okCommand = new Command(ShoZu.localizer.getString("ok"), Command.OK, 1);
        cancelCommand = new Command(ShoZu.localizer.getString("cancel"), Command.BACK, 1);
		listener = null;
		requestId = 0;
		hasCallback = false;
        setCommandListener(this);
        addCommand(okCommand);
        addCommand(cancelCommand);
        this.midlet = midlet;
		
	}

	public void commandAction(Command cmd, Displayable arg1) {

		if (listener != null) {
			//ok has been pressed
			if (cmd == okCommand)
			{
				// On OK the listener gets the entered text; any other command gives it an empty
				// string with the same request id.
				listener.onSubmit(this.getString(), requestId);
			} else //cancel
			{
				listener.onSubmit("", requestId);
			}
		}
        if (!hasCallback) {
            if (cmd == okCommand) {
                midlet.showResult(this.getString());
            } else if (cmd == cancelCommand) {
                midlet.restorePrevious();
            }
        }
	}
	
	public void setTitleAndText(String title, String text)
	{
		this.setTitle(title);
		if (text != null) {
			if(text.length() > 300)
			{
				// Longer text is cut to its first 299 characters, so a 350-character string
				// becomes 299.
				text = text.substring(0, 299);
			}
			this.setString(text);
		}
	}

}
