/*
 * Runs the email signup and activation flow on one form, swapping its items and commands at each
 * step. The yes command shows the address field and a menu. Choosing ok there checks the address,
 * dispatches a signup task through the SyncService and shows a progress view. The session then
 * calls onResult. The first command-1 result merges a set of empty record templates and starts a
 * one-minute timeout. A matching command-6 profile record marks activation, and command-12 errors
 * offer a retry. Cancelling after submission pauses the session and asks whether to stop.
 */
import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Listens to its own commands, to picks from the TreeNode menu and to session results; the flags
 * below decide what each step does with them.
 */
public class EmailSignupForm extends Form implements CommandListener, Callback,
		ItemSelectListener {

	SnapMIDlet midlet = null;
	SyncService session = null;
	private MenuScreen signupDialog;
	private TreeNode mainMenu;
	private TreeNode okItem;
	private TreeNode cancelItem;
	private TreeNode exitItem;
	/**
	 * Set by the first command-1 result that finds an address. The templates and the timeout are
	 * therefore set up once, and later command-6 and command-12 results are read as coming after
	 * submission.
	 */
	private boolean submitted;
	private StringItem messageItem;
	private StringItem statusItem;
	private StringItem hintItem;
	private TextField emailField;
	private StringItem errorItem;
	Gauge progressGauge;
	Timer timer;
	/**
	 * While activated or cancelled is true, onResult stops overwriting the status text.
	 */
	private boolean activated;
	private boolean cancelled;
	/**
	 * True once an address has been dispatched; it decides whether cancel pauses and asks, or
	 * simply leaves.
	 */
	private boolean sentActivation;
	private StringItem waitItem;

	public EmailSignupForm(SnapMIDlet midlet, SyncService session) {
		super(SnapMIDlet.resources.getString("signuptitle"));

		// init must run before the menu is built below, because it resets signupDialog, mainMenu
		// and the menu items to null. It also creates errorItem, which the layout call below
		// needs.
		init();

		this.midlet = midlet;
		this.session = session;
		// removeListener undoes this on the cancel-menu exit before submission, on the ok command
		// and on the accept command.
		this.session.addListener(this);

		messageItem = new StringItem("", SnapMIDlet.resources
				.getString("signupq"));
		// The ok and cancel nodes are kept in fields so later steps can remove or re-add them.
		signupDialog = new MenuScreen(midlet.getState());
		mainMenu = new TreeNode(this, SnapMIDlet.resources
				.getString("mainm"), null, null, null);
		okItem = new TreeNode(0, null, SnapMIDlet.resources
				.getString("ok"), null, null, this);
		cancelItem = new TreeNode(1, null,
				SnapMIDlet.resources.getString("cancel"), null, null, this);
		mainMenu.appendChild(okItem);
		mainMenu.appendChild(cancelItem);
		mainMenu.appendChild(new TreeNode(2, null,
				SnapMIDlet.resources.getString("about"), null, null, this));
		mainMenu.appendChild(new TreeNode(3, null,
				SnapMIDlet.resources.getString("help"), null, null, this));
		exitItem = new TreeNode(4, null, SnapMIDlet.resources
				.getString("exit"), null, null, this);
		mainMenu.appendChild(exitItem);

		messageItem.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);
		errorItem.setLayout(StringItem.LAYOUT_NEWLINE_AFTER);

		setCommandListener(this);

		// The first screen holds only the question, with the proceed (yes) and cancel (no)
		// commands.
		this.append(messageItem);
		this.addCommand(proceedCommand);
		this.addCommand(cancelCommand);
	}

	private void init() {
		statusItem = new StringItem("", "");
		waitItem = new StringItem(SnapMIDlet.resources.getString("waittitle")
				+ ": ", SnapMIDlet.resources.getString("waittext"));
		hintItem = new StringItem("", "");
		errorItem = new StringItem(SnapMIDlet.resources
				.getString("activationerror")
				+ ": ", "");
		emailField = new TextField(SnapMIDlet.resources.getString("emailqt"), "",
				50, ((SyncService.getPlatformId() == 5) ? TextField.NON_PREDICTIVE
						: TextField.EMAILADDR));
		progressGauge = new Gauge("", false, Gauge.INDEFINITE,
				Gauge.CONTINUOUS_RUNNING);
		timer = new Timer();
		signupDialog = null;
		mainMenu = null;
		okItem = null;
		cancelItem = null;
		exitItem = null;
		submitted = false;
		activated = false;
		sentActivation = false;
		cancelled = false;
	}

	/**
	 * Stores the flag and returns it, so a caller can set and test it in one expression.
	 */
	static boolean setActivated(EmailSignupForm form, boolean activated) {
		form.activated = activated;
		return activated;
	}

	static TreeNode getOkMenuItem(EmailSignupForm form) {
		return form.okItem;
	}

	static TreeNode getMainMenu(EmailSignupForm form) {
		return form.mainMenu;
	}

	static TreeNode getCancelMenuItem(EmailSignupForm form) {
		return form.cancelItem;
	}

	static StringItem getMessageItem(EmailSignupForm form) {
		return form.messageItem;
	}

	/**
	 * Items are told apart by comparing their label with the localized strings, so the first
	 * matching branch wins.
	 */
	public void onItemSelected(TreeNode item) {
		if (item.getLabel().equals(SnapMIDlet.resources.getString("exit"))) {
			midlet.exitApp(false);
			return;
		}
		if (item.getLabel().equals(SnapMIDlet.resources.getString("ok"))) {
			// An empty address and a malformed one both show the same message for 5000 ms and
			// leave the form unchanged.
			if ((emailField.getString().length() == 0)) {
				midlet.showMessage(
						SnapMIDlet.resources.getString("emptyaddresse"),
						5000, this);
				return;
			}
			if (!TextUtils.isValidEmail(emailField.getString())) {
				midlet.showMessage(
						SnapMIDlet.resources.getString("emptyaddresse"),
						5000, this);
				return;
			}
			// From here on, cancel pauses the session instead of leaving the screen.
			sentActivation = true;
			session.resumeWork();
			String s = emailField.getString();

			s.replace('\n', ' ');
			String em = s.trim();
			// Task 1 carries a MarkupRecord built from the configid base resource and the trimmed
			// address, which is passed twice; Integer.parseInt throws if that resource is not a
			// number.
			TaggedValue task = new TaggedValue(1,
					new MarkupRecord(2, Integer.parseInt(SnapMIDlet.baseResources.getString("configid")), em, "", em));
			session.dispatchTask(task);

			// Removing the ok item blocks a second submission from the menu; the activate command
			// puts it back for a retry.
			mainMenu.removeChild(okItem);
			deleteAll();
			hintItem.setText(SnapMIDlet.resources.getString("activatingtitle"));
			append(hintItem);
			this
					.statusItem.setLabel(SnapMIDlet.resources
							.getString("status"));
			this.statusItem.setText(this.session.getStateText());
			append(statusItem);
			append(progressGauge);
			append(waitItem);
			return;
		}
		if (item.getLabel().equals(SnapMIDlet.resources.getString("help"))) {
			midlet.showHelp(true, this);
			return;
		}
		if (item.getLabel().equals(SnapMIDlet.resources.getString("about"))) {
			SnapMIDlet.showAbout(this);
			return;
		}
		// Before submission, cancel unregisters and goes to screen 1. Afterwards it pauses the
		// session and asks yes or no through the accept and decline commands.
		if (item.getLabel().equals(SnapMIDlet.resources.getString("cancel"))) {
			removeCommand(moreCommand);
			removeCommand(activateCommand);
			if (sentActivation) {
				session.pauseWork();
				this.cancelled = true;
				deleteAll();
				messageItem.setText(SnapMIDlet.resources.getString("cancelact"));
				append(messageItem);
				addCommand(acceptCommand);
				addCommand(declineCommand);
			} else {
				session.removeListener(this);
				midlet.showScreen(1, false);
				return;
			}
			return;
		}

	}

	/**
	 * These are instance initializers, so they already exist when the constructor body adds
	 * proceedCommand and cancelCommand.
	 */
	Command activateCommand = new Command(SnapMIDlet.resources
			.getString("activate"), Command.OK, 1);
	Command okCommand = new Command(SnapMIDlet.resources.getString("ok"),
			Command.OK, 1);
	Command proceedCommand = new Command(SnapMIDlet.resources
			.getString("yes"), Command.OK, 1);
	Command acceptCommand = new Command(SnapMIDlet.resources.getString("yes"),
			Command.OK, 1);
	Command declineCommand = new Command(SnapMIDlet.resources
			.getString("no"), Command.CANCEL, 1);
	Command cancelCommand = new Command(SnapMIDlet.resources
			.getString("no"), Command.CANCEL, 1);
	Command moreCommand = new Command(SnapMIDlet.resources
			.getString("more"), Command.CANCEL, 1);

	/**
	 * proceed and cancel answer the first question, accept and decline answer the cancel question,
	 * activate restarts entry after an error, and ok leaves after activation.
	 */
	public void commandAction(Command c, Displayable d) {

		if (c == moreCommand) {
			signupDialog.showMenu(mainMenu);
		} else
			if (c == proceedCommand) {
				deleteAll();
				removeCommand(proceedCommand);
				removeCommand(cancelCommand);
				addCommand(moreCommand);
				append(emailField);
				hintItem.setText(SnapMIDlet.resources.getString("emailf"));
				append(hintItem);
			} else
				if (c == cancelCommand) {
					midlet.showScreen(1, false);
				} else
					if (c == okCommand) {
						// After activation the next screen is 9 when RootScreen reports unread
						// comments for the session, otherwise 5.
						if (RootScreen.hasUnreadComments(this.session)) {
							this.midlet.showScreen(9, false);
						} else {
							this.midlet.showScreen(5, false);
						}
						this.session.removeListener(this);
					} else
						if (c == activateCommand) {
							// Retry path: clears the field and re-adds the ok menu item that
							// submission removed.
							removeCommand(activateCommand);
							deleteAll();
							mainMenu.addChild(okItem);
							addCommand(moreCommand);
							emailField.setString("");
							append(emailField);
							hintItem.setText(SnapMIDlet.resources
									.getString("emailf"));
							append(hintItem);
						} else
							if (c == declineCommand) {
								// Decline restores the progress view and clears cancelled so
								// status updates resume. It then resumes the session that cancel
								// paused.
								removeCommand(acceptCommand);
								removeCommand(declineCommand);
								addCommand(moreCommand);
								deleteAll();
								
								hintItem.setText(SnapMIDlet.resources.getString("activatingtitle"));
								append(hintItem);
								this.statusItem.setLabel(SnapMIDlet.resources.getString("status"));
								this.statusItem.setText(this.session.getStateText());
								append(statusItem);
								append(progressGauge);
								append(waitItem);
								this.cancelled = false;
								session.resumeWork();
							} else
								if (c == acceptCommand) {
									// Accept starts a sync, resumes work if still paused,
									// dispatches task 6 and stops listening before returning to
									// screen 1.
									session.startSync();
									if (session.isPaused()) {
										session.resumeWork();
									}
									session
											.dispatchTask(new TaggedValue(
													6, null));
									session.removeListener(this);
									this.midlet.showScreen(1, false);
								}
	}

	public void onResult(int command, Object source, Object target) {
		// Every result refreshes the status line until the flow is activated or cancelled.
		if (!activated && !cancelled) {
			statusItem.setText(session.getStateText());
		}
		// Needs an entered address and submitted still false, so later command-1 results do
		// nothing here.
		if (command == 1 && emailField.getString().length() != 0 && !submitted) {
			submitted = true;
			// Merges an empty record of each type for the current service; the contact template is
			// added only when contacts are supported.
			session.mergeEntry(new ShareRecord(
					ServerConnection.serviceId).toBytes());
			session.mergeEntry(new AccountRecord(
					ServerConnection.serviceId).toBytes());
			session.mergeEntry(new PhotoMetadata(
					ServerConnection.serviceId).toBytes());
			session.mergeEntry(new Participant(
					ServerConnection.serviceId).toBytes());
			session.mergeEntry(new CommentRecord(
					ServerConnection.serviceId).toBytes());
			session.mergeEntry(new ConfigRecord(
					ServerConnection.serviceId).toBytes());
			if (SyncService.supportsContacts()) {
				session.mergeEntry(new ContactData(
						ServerConnection.serviceId).toBytes());
			}
			
			session.mergeEntry(new ProfileRecord(
					ServerConnection.serviceId).toBytes());
			// Outside platform 2, task 7 is dispatched twice.
			if (SyncService.getPlatformId() != 2) {
				session.dispatchTask(new TaggedValue(
						7, null));
				session.dispatchTask(new TaggedValue(
						7, null));
			}
			// activation timeout after one minute
			timer.schedule(new ActivationTimerTask(this), 60000);
		} else if (command == 6 && submitted) {
			// A command-6 result counts as activation only when its record set has version 1536
			// and its profile title is "0". The form then shows the activated text with the ok
			// command and saves state through the resources object.
			RecordSet version = (RecordSet) target;
			if ((version.getVersion() == 1536L) && (new ProfileRecord(
					version).getTitle().equals("0"))) {
				activated = true;
				deleteAll();
				removeCommand(moreCommand);
				addCommand(okCommand);
				messageItem.setLabel("");
				messageItem.setText(SnapMIDlet.resources
						.getString("activatedtext"));
				append(messageItem);
				SnapMIDlet.resources.saveState(session);
			}
		} else if (command == 12) {
			// Any error first withdraws the activate command, so the additions below never leave
			// two copies.
			removeCommand(activateCommand);
			if (submitted) {
				AppError message = (AppError) target;
				// After submission, an error with code 4000 is ignored; any other code replaces
				// the form with the error text and offers activate.
				if (message.getCode() != 4000L) {
					deleteAll();
					errorItem.setText(target.toString());
					append(errorItem);
					addCommand(activateCommand);
				}
			} else {
				deleteAll();
				AppError message = (AppError) target;
				// Before submission, code 2303 shows the createerrors and createerrore strings
				// around the entered address. It also clears sentActivation, so cancel leaves
				// directly again.
				if (message.getCode() == 2303L) {
					errorItem
							.setText(SnapMIDlet.resources.getString("createerrors")
									+ emailField.getString()
									+ SnapMIDlet.resources
											.getString("createerrore"));
					sentActivation = false;
					append(statusItem);
					append(errorItem);
					addCommand(activateCommand);
				} else {
					deleteAll();
					errorItem.setText(target.toString());
					append(errorItem);
					addCommand(activateCommand);
				}
			}
		}
	}

	/**
	 * Events are ignored; this form reacts only through onResult and its commands.
	 */
	public void onEvent(int command, Object obj) {

	}
}
