/*
 * A form that shows either a plain message or an editable text field, then passes OK or cancel to
 * a QueueCallback when one is given, or otherwise straight to the app. setContent chooses which
 * item appears. setCommands must be called before any command can arrive, because it adds the
 * commands and registers this form as their listener.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class InputForm extends Form implements CommandListener {
	private final ShoZu app;
	/**
	 * Input is capped at 32 characters of any kind.
	 */
	private final TextField input = new TextField(ShoZu.localizer.getString("input"), "", 32, TextField.ANY);
	private final StringItem message = new StringItem(MarkupForm.labelPrefix, "");
	private Command okCommand = null;
	private Command cancelCommand = null;
	private QueueCallback callback = null;
	private Displayable returnScreen = null;

	public InputForm(String title, ShoZu app) {
		super(title);
		this.app = app;
		callback = null;
		returnScreen = null;
	}

	public InputForm(String title, ShoZu app, QueueCallback callback, Displayable returnScreen) {
		super(title);
		this.app = app;
		this.callback = callback;
		this.returnScreen = returnScreen;
	}

	public void setContent(String msg, String initialValue) {
		deleteAll();
		if(initialValue == null) initialValue = "";
		// A null or empty initial value shows the message as plain text in place of the editable
		// field.
		if (initialValue.length() == 0) {
			append(message);
			message.setText(msg);
		} else {
			append(input);
			input.setLabel(msg);
			input.setString(initialValue);
		}
	}

	/**
	 * Type 0 gives yes/no and type 1 gives ok/cancel; any other type keeps the earlier commands,
	 * which are still null before the first call.
	 */
	public void setCommands(final int type) {
		switch(type) {
		case 0:
			okCommand = ShoZu.getYesCommand();
			cancelCommand = ShoZu.getNoCommand();
			break;
		case 1:
			okCommand = ShoZu.getOkCommand();
			cancelCommand = ShoZu.getCancelCommand();
			break;
		}
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		// With a callback, OK reports the typed text with code 0 and cancel reports code 1, through
		// reportFailure, where every caller acts on the answer.
		if (c == okCommand) {
			if(callback != null) {
				callback.reportFailure(input.getString(), 0);
				// Without a return screen, this method leaves the current screen as it is after
				// the callback.
				if(returnScreen != null) Display.getDisplay(app).setCurrent(returnScreen);
			} else {
				app.showData(input.getString());
			}
		} else if (c == cancelCommand) {
			if(callback != null) {
				callback.reportFailure("", 1);
				if(returnScreen != null) Display.getDisplay(app).setCurrent(returnScreen);
			} else {
				app.restorePrevious();
			}
		}
	}
}
