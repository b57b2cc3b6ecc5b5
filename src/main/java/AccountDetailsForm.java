/*
 * Shows the account's username and password as a read-only form with a single close command. The
 * constructor fills the form from the first session object of type 1400, wrapped in AccountRecord.
 * It then registers the form as its own command listener, so closing goes through commandAction.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

public class AccountDetailsForm extends Form implements CommandListener
{
	private ShoZu app;
	private CogSyncService session;
	
	private Command closeCommand = ShoZu.getOkCommand();
	
	public AccountDetailsForm( ShoZu app, CogSyncService session)
	{
		super( ShoZu.localizer.getString("accountdetails"));

		this.app = app;
		this.session = session;
		
		showDetails();

		
		addCommand( closeCommand);
		setCommandListener( this);
	}
	
	private void showDetails()
	{
    // When the session holds no such objects, nothing is appended, and the form keeps only its
    // title and close command.
    Vector vAccounts = session.getObjectsOfType( 1400L );
    if ( vAccounts == null || vAccounts.size() == 0)
    {
    	return;
    }
    else
    {
     
    	AccountRecord accountRecord = new AccountRecord((CogObject)vAccounts.firstElement());
    	
			MarkupForm.appendItem( this, ShoZu.localizer.getString("username") + ":", PagedListCanvas.boldFont);
      MarkupForm.appendLine( this, accountRecord.getUsername());
      
			MarkupForm.appendItem( this, ShoZu.localizer.getString("password") + ":", PagedListCanvas.boldFont);
      // An empty password is shown as six asterisks. The warning below also switches from
      // accountwarn1 to accountwarn2 in that case.
      MarkupForm.appendLine( this, accountRecord.getPassword().length() == 0 ? "******" : accountRecord.getPassword());
      
      // The spacer is a quarter of the plain font height, for example 4 pixels with a 16-pixel
      // font.
      append( new Spacer( getWidth(), PagedListCanvas.plainFont.getHeight()/4));
      
      if (accountRecord.getPassword().length() == 0) {
      	append(ShoZu.localizer.getString("accountwarn2"));
      }
      else
          append(ShoZu.localizer.getString("accountwarn1"));
      
      if (CogSyncService.getDeviceType() == 2 
      		|| CogSyncService.getDeviceType() == 17) {
    	  append( new StringItem("", "\r"));
      }
    }
	}
	
	public void commandAction(Command command, Displayable displayable) 
	{
		if ( command == closeCommand )
		{
			// Close leaves through reopenLastScreen(false) instead of setting a screen directly.
			app.reopenLastScreen( false);
		}
	}
}
