/*
 * Shows a yes/no choice as a form with one header text item. The caller sets it up through
 * configure() or the setters. commandAction() first tells the optional listener whether the
 * primary command was chosen, passing back the stored context. Unless skipNavigation is set, it
 * then shows the screen mapped to that command, or exits the application when that screen is null.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class OptionForm extends Form implements CommandListener {
    Command primaryCommand = ShoZu.getYesCommand();
    Command secondaryCommand = ShoZu.getNoCommand();
    StringItem headerItem, detailItem;
    Displayable primaryScreen, secondaryScreen;
    private ShoZu app;
    ResultListener listener = null;
    Object context = null;
    boolean skipNavigation = false;
    boolean secondaryDisabled = false;
    
    /**
     * Removes the old command before adding the new one, so only one primary command stays on the
     * form. commandAction compares against this field, so the new command is the one it
     * recognises.
     */
    public void setPrimaryCommand(Command c) {
    	removeCommand(primaryCommand);
    	this.primaryCommand = c;
    	addCommand(this.primaryCommand);
    }
    
    public void setPrimaryScreen(Displayable scr) {
    	this.primaryScreen = scr;
    }
    
    public void setSecondaryCommand(Command c) {
    	removeCommand(secondaryCommand);
    	this.secondaryCommand = c;
    	addCommand(this.secondaryCommand);
    }
    
    /**
     * Only changes whether the command is attached; commandAction would still handle it if it were
     * fired.
     */
    public void setSecondaryDisabled(boolean b) {
    	secondaryDisabled = b;
    	if (secondaryDisabled) 
    		removeCommand(secondaryCommand);
    	else
    		addCommand(secondaryCommand);
    }
    
	public OptionForm(ShoZu m) {
		super(ShoZu.localizer.getString("title"));
		
		this.app = m;

		this.addCommand(this.primaryCommand);
		this.addCommand(this.secondaryCommand);  
		
		setCommandListener(this);
		
		headerItem = new StringItem("", "");
		append(headerItem);		
	}

	/**
	 * Each call appends a new item, but detailItem keeps only the most recent one.
	 */
	public void addDetailItem(String label, String value) {
		detailItem = new StringItem(label, value);
		append(detailItem);
	}
    
    /**
     * A null header or title leaves that part of the header item as it was. Null screens make the
     * matching command exit the application.
     */
    public void configure(Object ctx, ResultListener lst, String header, String title, Displayable prim, Displayable second, boolean skipNav) {
    	context = ctx;
    	listener = lst;
    	primaryScreen = prim;
    	secondaryScreen = second;
    	skipNavigation = skipNav;
    	if (header != null)
    		headerItem.setLabel(header + "\n");
    	if (title != null)
    		headerItem.setText(title);
    }
    
    public void setHeader(String label, String value) {
    	headerItem.setLabel(label);
    	headerItem.setText(value);
    }
    
	/**
	 * The listener is called even when skipNavigation is set, and before any screen change. A
	 * command that is neither current command only reaches the listener, reported as false.
	 */
	public void commandAction(Command c, Displayable d) {
		if (listener != null)
			listener.onResult(c == this.primaryCommand, context);
		
		if (skipNavigation) return;
		
		// Without a target screen the application exits
		if (c == primaryCommand) {
        	if (primaryScreen == null)
        		app.exitApp(true);
        	else
        		app.setScreen(primaryScreen);
       
		} else if (c == secondaryCommand) {
			if (secondaryScreen == null)
        		app.exitApp(true);
        	else
        		app.setScreen(secondaryScreen);
		}
	}

}
