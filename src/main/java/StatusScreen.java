/*
 * Scrolling text screen showing the session's status, its count of waiting items and, for status
 * 12, an error detail. The constructor registers it as a session listener, and the back command,
 * the back and deactivate menu items and the device back key each remove it before leaving. The
 * menu holds either pause or resume, matching the session's paused state, and the pair is swapped
 * both by the menu actions and by session events. showStatus rebuilds all lines on every call and
 * requests a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This screens shows the current connection status and a few statistics such as
 * the number of items waiting to be uploaded.
 */
public class StatusScreen extends ScrollPanel implements CommandListener, TaskListener, MenuListener, ScreenListener {

	int charWidth;
	private static Font headerFont = null;
	private static Font bodyFont = null;

	String statusPrefix = ShoZu.localizer.getString("rspstatus") +" "; // Status:
	String waitingText = ShoZu.localizer.getString("rspwaiting"); // Waiting Items:
	String itemsPrefix = ShoZu.localizer.getString("rspitems")+" ";	// Items
	String errorText = ShoZu.localizer.getString("error"); // Error Message:

	CogSyncService session;
	ShoZu app;
	Command backCommand;
	Command mainCommand;

	private MenuScreen menuHandler = null;
	private MenuItem mainMenu = null;

	private MenuItem pauseItem = null;
	private MenuItem resumeItem = null;

	static {
		// Runs once at class load, so every instance shares fonts chosen by device type; type 1
		// gets the small ones.
		switch (CogSyncService.getDeviceType()) {
			case 1 :
				headerFont = PagedListCanvas.smallBoldFont;
				bodyFont = PagedListCanvas.smallPlainFont;
				break;
			default :
				headerFont = PagedListCanvas.boldFont;
				bodyFont = PagedListCanvas.plainFont;
				break;
		}
	}

	/**
	 * Initialize the status screen
	 */
	public StatusScreen(ShoZu app, CogSyncService session) {
		super(null, 10, 10, 0, 10);
		this.session = session;
		session.addListener(this);
		this.app = app;
		// Exceptions from buildScreen are swallowed, so the screen may appear with commands, menu
		// or text missing.
		try {
			buildScreen();
		} catch (Exception ex) {
		}
	}

	private void buildScreen() {
		backCommand = ShoZu.makePositiveCommand(ShoZu.localizer.getString("back"));
		mainCommand = ShoZu.getOptionsCommand();

		menuHandler = new MenuScreen(app.getDisplay());
		menuHandler.setOverlay(this);

		mainMenu = new MenuItem(this, ShoZu.localizer.getString("mainm"), null, null, null);

		// Pause and resume share id 1; onMenuAction dispatches on the localized label, not on the
		// id.
		mainMenu.addChild(new MenuItem(0, null, ShoZu.localizer.getString("ping"), null, null, this));
		pauseItem = new MenuItem(1, null, ShoZu.localizer.getString("pause"), null, null, this);
		resumeItem = new MenuItem(1, null, ShoZu.localizer.getString("resume"), null, null, this);

		mainMenu.addChild(new MenuItem(2, null, ShoZu.localizer.getString("deactivate"), null, null, this));

		mainMenu.addChild(new MenuItem(4, null, ShoZu.localizer.getString("back"), null, null, this));
		mainMenu.addChild(new MenuItem(5, null, ShoZu.localizer.getString("about"), null, null, this));
		mainMenu.addChild(new MenuItem(6, null, ShoZu.localizer.getString("help"), null, null, this));
		mainMenu.addChild(new MenuItem(7, null, ShoZu.localizer.getString("exit"), null, null, this));

		addCommand(mainCommand);
		addCommand(backCommand);
		// Only one of pause and resume is in the menu, chosen from the session's state at build
		// time.
		if (!session.isPaused()) {
			mainMenu.insertChild(pauseItem);
		} else {
			mainMenu.insertChild(resumeItem);
		}

		setCommandListener(this);
		setTitle(ShoZu.localizer.getString("rsptitle"));
		charWidth = bodyFont.charWidth('a');

		// Both margins equal the width of one 'a' in the body font.
		super.left = charWidth;
		super.rightMargin = charWidth;
		
		if (initFlag == 0) {
			initFlag = 1;
		}
		// Spaces in the localized label become colons, so "a b" becomes "a:b".
		errorText = errorText.replace(' ', ':');
		// Status 12 is a connection error
		showStatus(session.getStatus(),
					(session.getStatus() == 12) ? session.getStatusArg().toString(): "");
	}

	public void onMenuAction(MenuItem item) {
		// Labels are compared in this order, so if two localized labels were equal the earlier
		// branch wins.
		if (item.getLabel().equals(ShoZu.localizer.getString("deactivate"))) {
			session.removeListener(this);
			app.createScreen(3, false);
		} else if (item.getLabel().equals(ShoZu.localizer.getString("help"))) {
			app.openHelp(false, this);
		} else if (item.getLabel().equals(ShoZu.localizer.getString("pause"))) {
			// The menu item is swapped and the text redrawn at once, so the status line shows the
			// paused text without waiting for an event.
			session.pause();
			mainMenu.removeChild(pauseItem);
			mainMenu.insertChild(resumeItem);
			refreshStatus();
		} else if (item.getLabel().equals(ShoZu.localizer.getString("resume"))) {
			session.resumeWork();
			mainMenu.removeChild(resumeItem);
			mainMenu.insertChild(pauseItem);
			refreshStatus();
		} else if (item.getLabel().equals(ShoZu.localizer.getString("back"))) {
			session.removeListener(this);
			app.reopenLastScreen(false);
		} else if (item.getLabel().equals(ShoZu.localizer.getString("about"))) {
			app.showAbout(this);
		} else if (item.getLabel().equals(ShoZu.localizer.getString("exit"))) {
			app.exitApp(false);
		} else if (item.getLabel().equals(ShoZu.localizer.getString("ping"))) {
			FileBrowser.requestStatus(session);
		}
	}

	/**
	 * Handle pressing the back or menu buttons
	 * @param command Command object
	 * @param display Displayable screen that was acting.
	 */
	public void commandAction(Command command, Displayable display) {
		// The options command opens the overlay menu; back unregisters from the session before
		// returning.
		if (command == mainCommand) {
			menuHandler.show(mainMenu);
		} else if (command == backCommand) {
			session.removeListener(this);
			app.reopenLastScreen(false);
		}
	}

	/**
	 * Render the screen
	 * @param g Graphics object used to draw
	 */
	public void paint2(Graphics g, Displayable displayable) {
		super.paint(g);
	}

	/**
	 * Key handler of the screen listener; does nothing here.
	 * @param key Key pressed or repeated
	 * @param repeat Determines whether this is a key repeat or a key press
	 */
	public void handleKey(int key, boolean repeat, Displayable displayable) {
	}


	/**
	 * Draw the current connection status
	 */
	public synchronized void showStatus(int code, String error) {
		// Each call starts with reset and then adds every line again.
		reset();
		addText(statusPrefix, 2, headerFont, 0);
		// While paused, the paused text replaces the status text whatever the code.
		addText( session.isPaused() ? ShoZu.localizer.getString("paused") :
					session.statusText(code)+"", 2, bodyFont, 0);
		addText(" ", 2, bodyFont, 0);
		addText(waitingText, 2, headerFont, 0);
		// The waiting count is the number of session objects of type 113.
		addText( itemsPrefix + session.countPending(113L), 
					2, bodyFont, 0);
		addText(" ", 2, bodyFont, 0);
		// The error heading appears only for code 12; a null error leaves out the detail line but
		// keeps the heading.
		if (code == 12) {
			addText(errorText, 2, headerFont, 0);
			if (error != null) {
				addText(error+"", 4, bodyFont, 0);
			}
			
		}
		
		repaint();
	}

	private void refreshStatus() {
		showStatus(session.getStatus(), (session.getStatus() == 12) ? session.getStatusArg().toString(): "");
	}

	/**
	 * Service the events
	 */
	public void onEvent(int eventCode, Object arg) {

	}

	/**
	 * The event code becomes the status code and the details' text becomes the error detail, so a
	 * code-12 event shows that text.
	 */
	public void onEventWithData(int eventCode, Object topic,
			Object details) {
		//Reset the ping / pause menu buttons if pause state has changed
		if (session.isPaused()) {
			// The swap runs on every event, even when the paused state is unchanged.
			mainMenu.removeChild(pauseItem);
			mainMenu.insertChild(resumeItem);
		} else {
			mainMenu.removeChild(resumeItem);
			mainMenu.insertChild(pauseItem);
		}
		showStatus(eventCode, (details != null) ? details.toString(): "");
	}

	static int initFlag = 1;

	public void handleKey(int keyCode, boolean repeatFlag) {

		// UP and DOWN go to the panel's own key handler for scrolling; FIRE opens the menu.
		switch (getGameAction(keyCode)) {
			case Canvas.UP :
				super.handleKey(keyCode, repeatFlag);
				break;
			case Canvas.DOWN :
				super.handleKey(keyCode, repeatFlag);
				break;
			case Canvas.FIRE :
				menuHandler.show(mainMenu);
				break;
			default :
				//Back key on these devices leaves the screen
				if (StorageLocations.isSemcDevice() && keyCode == -11) {
					session.removeListener(this);
					app.reopenLastScreen(false);
				}
				break;
		}
	}
	/**
	 * Presses and repeats share one handler, told apart by the repeat flag; the three-argument
	 * handleKey does nothing.
	 */
	protected void keyPressed(int keyCode) {
		this.handleKey(keyCode, false);
	}
	protected void keyRepeated(int keyCode) {
		this.handleKey(keyCode, true);
	}
}
