/*
 * Shows an introductory text with continue and more. Continue switches the text to a question
 * answered with yes or no. Yes selects the primary signup form in the SyncService and shows it; no
 * does the same with the fallback form. More opens a menu of tour, about, help and exit, which
 * also offers continue on platform 2. Buttons and menu entries both change infoItem's text and the
 * form's command set, so each path must leave the commands that the next step expects.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class AccountPromptForm extends Form implements CommandListener, ItemSelectListener {

	/**
	 * Continue and yes share the OK type, and more and no share the CANCEL type; each pair is
	 * swapped in and out together.
	 */
	Command yesCommand = new Command(SnapMIDlet.resources.getString("yes"), Command.OK, 1);
	Command noCommand = new Command(SnapMIDlet.resources.getString("no"), Command.CANCEL, 1);
	Command continueCommand = new Command(SnapMIDlet.resources.getString("continue"), Command.OK, 1);
	Command moreCommand = new Command(SnapMIDlet.resources.getString("more"), Command.CANCEL, 1);
	private StringItem infoItem;
	private SnapMIDlet midlet;
	private SyncService accountManager;
	private SignupForm account;
	private EmailSignupForm fallbackAccount;
	private MenuScreen navigator = null;
	private TreeNode menu = null;
	
	public AccountPromptForm(SyncService accountManager, SnapMIDlet midlet, SignupForm account, EmailSignupForm fallbackAccount) {
		
		super(SnapMIDlet.resources.getString("title"));
		this.accountManager = accountManager;
		this.midlet = midlet;
		this.account = account;
		this.fallbackAccount = fallbackAccount;
		this.infoItem = new StringItem("", SnapMIDlet.resources.getString("preactivatetxt"));
		
		navigator = new MenuScreen(midlet.getDisplay());
		menu = new TreeNode(this, SnapMIDlet.resources.getString("mainm"), null, null, null);
		
		int configType = SyncService.getPlatformId();
		
		// On platform 2 "continue" is offered only as a menu entry
		if (configType != 2) {
			addCommand(continueCommand);

			// Menu entries are told apart by label in onItemSelected, so their numeric ids need
			// not be unique; on platform 2, continue and tour both use 0.
			menu.appendChild(new TreeNode(0, null, SnapMIDlet.resources.getString("shozutour"), null, null, this));
			menu.appendChild(new TreeNode(1, null, SnapMIDlet.resources.getString("about"), null, null, this));
			menu.appendChild(new TreeNode(2, null, SnapMIDlet.resources.getString("help"), null, null, this));
			menu.appendChild(new TreeNode(3, null, SnapMIDlet.resources.getString("exit"), null, null, this));
		} else {
			menu.appendChild(new TreeNode(0, null, SnapMIDlet.resources.getString("continue"), null, null, this));
			menu.appendChild(new TreeNode(0, null, SnapMIDlet.resources.getString("shozutour"), null, null, this));
			menu.appendChild(new TreeNode(1, null, SnapMIDlet.resources.getString("about"), null, null, this));
			menu.appendChild(new TreeNode(2, null, SnapMIDlet.resources.getString("help"), null, null, this));
			menu.appendChild(new TreeNode(3, null, SnapMIDlet.resources.getString("exit"), null, null, this));
		}
		
		addCommand(moreCommand);
		setCommandListener(this);
		
		this.append(infoItem);
	}
	
	/**
	 * Continue swaps continue and more for yes and no. Yes or no restores the starting commands
	 * and text before showing the chosen form, so coming back to this form finds it in its first
	 * state.
	 */
	public void commandAction(Command c, Displayable s) {
		if(c == continueCommand) {
			this.infoItem.setText(SnapMIDlet.resources.getString("haveaccntq"));
			this.removeCommand(moreCommand);
			this.removeCommand(continueCommand);
			this.addCommand(yesCommand);
			this.addCommand(noCommand);
		} else if (c == moreCommand) {
			navigator.showMenu(menu);
		} else if(c == yesCommand) {
			this.removeCommand(yesCommand);
			this.removeCommand(noCommand);
			// Continue is re-added only on platforms where the constructor added it.
			if (SyncService.getPlatformId() != 2) {
				this.addCommand(continueCommand);
			}
			this.addCommand(moreCommand);
			this.infoItem.setText(SnapMIDlet.resources.getString("preactivatetxt"));
			this.accountManager.select(this.account);
			this.midlet.showForm(this.account);
		} else if(c == noCommand) {
			this.removeCommand(yesCommand);
			this.removeCommand(noCommand);
			if (SyncService.getPlatformId() != 2) {
				this.addCommand(continueCommand);
			}
			this.addCommand(moreCommand);
			this.infoItem.setText(SnapMIDlet.resources.getString("preactivatetxt"));
			this.accountManager.select(this.fallbackAccount);
			this.midlet.showForm(this.fallbackAccount);
		}
	}

	/**
	 * Matches by label text, looking each string up again from resources for every comparison; a
	 * label that matches none of them does nothing.
	 */
	public void onItemSelected(TreeNode item) {
		if (item.getLabel().equals(SnapMIDlet.resources.getString("exit"))) {
			midlet.exit(false);
		} else if (item.getLabel().equals(SnapMIDlet.resources.getString("continue"))) {
			this.infoItem.setText(SnapMIDlet.resources.getString("haveaccntq"));
			this.removeCommand(moreCommand);
			this.addCommand(yesCommand);
			this.addCommand(noCommand);
		} else if (item.getLabel().equals(SnapMIDlet.resources.getString("shozutour"))) {
			this.midlet.showScreen(this);
		} else if (item.getLabel().equals(SnapMIDlet.resources.getString("help"))) {
			this.midlet.showHelp(true, this);
		} else if (item.getLabel().equals(SnapMIDlet.resources.getString("about"))) {
			SnapMIDlet.showAbout(this);
		}
	}
}
