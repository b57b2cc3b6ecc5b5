/*
 * Runs a Java ME application: the constructor puts up a splash screen, startApp schedules
 * UpdateTask on a timer, and startup loads locale data, checks file-connection support and free
 * space, creates the CogSyncService and then shows the main menu or a form built from the sign-in
 * and sign-up forms, according to the service status. After that, createScreen moves between
 * screens by mode number and keeps track of currentScreen, the browser's last root path and the
 * last main screen kind. Input screens save previousScreen and pendingMode, and showResult and
 * showData hand both back to the browser. One shared OptionForm shows messages, and the choices
 * made on it come back through onResult by tag.
 */
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Application startup and core initialization
 */
@SuppressWarnings("unused")
public class ShoZu extends javax.microedition.midlet.MIDlet implements
		ResultListener {

	/**
	 * Loaded once in startup; error alerts and showAlert use it except on screen class 0, where
	 * they get null instead.
	 */
	@SuppressWarnings("unused")
	public static Image logoImage = null;
	
	// root path of the last file browser
	private String savedState = null;
	/**
	 * Set in the constructor; getInstance, getScreen and the static message helpers reach this
	 * MIDlet through it.
	 */
	static ShoZu instance;
	@SuppressWarnings("unused")
	private Thread worker;
	/**
	 * Created in startup and reused: each configure call overwrites the previous text, tag and
	 * return screens, so only the latest message can be on show.
	 */
	private OptionForm messageScreen = null;
	/**
	 * Mode from the last showEditor, showDestinations, showTextInputBox or showInputScreen call,
	 * handed on by showResult and showData.
	 */
	private int pendingMode = -1;
	/**
	 * Kind of the last main menu (9), file browser (5) or comments screen (10) that was current
	 * when createScreen ran, kept while other screens come and go; -1 until then.
	 */
	private int screenKind = -1;
	private String upgradeUrl = null;
	/**
	 * Null until startup creates it; case 5 of createScreen may shut it down and replace it after
	 * a database migration.
	 */
	private CogSyncService session = null;
	@SuppressWarnings("unused")
	private SignInForm signInForm = null;
	@SuppressWarnings("unused")
	private SignupForm signupForm = null;
	@SuppressWarnings("unused")
	private MainForm mainScreen = null;
	private SplashScreen splashScreen;
	/**
	 * The screen the app treats as current; the show methods park it in previousScreen, and
	 * restorePrevious, restoreResultScreen, showResult and showData swap it back and clear
	 * previousScreen.
	 */
	private Displayable currentScreen;
	private Displayable previousScreen;

	// Loading messages for splash screens
	static final Hashtable translations = new Hashtable();
	static {
		// Keyed by language code; startup passes the result of get straight to setMessage, and
		// that result is null for any language not listed.
		translations.put("en", "Loading application");
		translations.put("fr", "Application de chargement");
		translations.put("de", "Ladenanwendung");
		translations.put("es", "Uso del cargamento");
		translations.put("it", "Applicazione di caricamento");
	}

	public static ResourceBundleLoader settingsStore = null;
	public static ResourceBundleLoader localizer = null;
	public static ResourceBundleLoader secondaryStore = null;
	public static LocaleSettings deviceInfo = null;
	/**
	 * Set to 1 when the device lacks file-connection support and startup stops, and to 3 once that
	 * check passes.
	 */
	public static int startupState = 0;

	/**
	 * Set by pauseApp; startup uses it to take the resume path, which restores the saved screen
	 * instead of rebuilding one.
	 */
	private boolean paused;
	/**
	 * Captured by the first pauseApp after a restore, or by destroyApp before it shows ExitForm;
	 * restoreScreen shows it and clears it.
	 */
	private Displayable screenBeforePause = null;
	private ScreenLoadThread fileSelectorTask = null;

	public ShoZu() {

		// Assigned before anything else so that getInstance and getScreen can reach this MIDlet.
		instance = this;

		// this essentially bootstraps the app, displays
		// a "loading" screen until things settle down a bit
		splashScreen = new SplashScreen();
		// Shown at once; startup later moves from it to the first real screen through
		// splashScreen.show.
		Display.getDisplay(this).setCurrent(splashScreen);
		
	}

	private Timer startTimer;

	public void startApp() {
		
		startTimer = new Timer();
		// startApp returns at once; UpdateTask runs on the timer's own thread after 100 ms.
		startTimer.schedule(new UpdateTask(this), 100);
		
	}

	// Main bootstrap sequencing for application
	// load display saved screen state at end
	public void startup() {
		// First-run setup. The session stays null if startup returns early for an unsupported
		// device or low space, so a later call runs this block again.
		if (session == null) {
			deviceInfo = new LocaleSettings();

			splashScreen.setMessage((String) translations.get(deviceInfo.getLanguage()), 30);
			settingsStore = new ResourceBundleLoader("");

			splashScreen.setMessage((String) translations.get(deviceInfo.getLanguage()), 40);
			// Must come after settingsStore, whose serviceid setting it is given; every localized
			// string below comes from this loader.
			localizer = new ResourceBundleLoader(settingsStore.getString("serviceid"), deviceInfo);

			splashScreen.setMessage((String) translations.get(deviceInfo.getLanguage()), 50);
			// A fresh start is not a resume, so the flag is cleared here even if pauseApp has
			// already set it.
			paused = false;

			logoImage = loadImage("/resources/logo.png");

			// shared alert & options form, configured upon display
			this.messageScreen = new OptionForm(this);

			// no logo on the smallest screen class
			if (CogSyncService.getScreenClass() == 0) {

				ErrorAlert.init(null, Display.getDisplay(this));

			} else {

				ErrorAlert.init(logoImage, Display.getDisplay(this));

			}
		
			JpegDecoder.reset();

			ExifReader.reset();

			splashScreen.setMessage(localizer.getString("scanv"), 40);

		}

		// if the app was paused, return to the previous screen
		if (!paused) {

			// Without file-connection support, show an exit-only message and stop before any
			// session exists.
			if (!CogSyncService.hasFileConnection()) {

				startupState = 1;

				// With tag pq, the primary choice leads to exitApp(true) in onResult.
				this.messageScreen.configure("pq", this, "",
						localizer.getString("devicenotsupported"), null, null, true);
				this.messageScreen.setPrimaryCommand(new Command(localizer
						.getString("exit"), Command.EXIT, 1));
				this.messageScreen.setSecondaryDisabled(true);
				splashScreen.show(this.messageScreen);

				return;

			}

			startupState = 3;
		}

		// Is there 100K free disk space on the data partition?
		if (hasFilePermissions()) {
			long diskFree = FileStore.getFreeSpace(StorageLocations.getDbDir());
			// Zero or less is let through; any positive value under 102400 bytes stops startup.
			// For example, 50000 bytes free shows outofmem, while 200000 goes on.
			if (diskFree > 0 && diskFree < (100 * 1024)) {
				
				this.messageScreen.configure("pq", this, "",
					localizer.getString("outofmem"), null, null, false);
				this.messageScreen.setPrimaryCommand(new Command(localizer
					.getString("exit"), Command.EXIT, 1));
				this.messageScreen.setSecondaryDisabled(true);
				splashScreen.show(this.messageScreen);

				return;
			}
		}

		// create the sync service
		if (session == null) {

			// Built only once; loadLocales takes the session, so it has to follow construction.
			session = new CogSyncService(this);
			localizer.loadLocales(session);
			CogSyncService.enabled = true;

		}

		if (!paused) {

			splashScreen.setMessage(localizer.getString("scanp"), 50);
			// Status 1 goes to the main menu and status 2 to MainForm; any other status shows
			// nothing new, though the splash message still reaches 100.
			switch (session.getStatus()) {

				case 1:

					currentScreen = null;

					// build the main menu without showing it
					currentScreen = createScreen(9, true);

					if (!(currentScreen instanceof OptionForm)) {

						// With queued items of type 3, ask first under tag net, with the main menu
						// as both return targets; the session is started by onResult's net
						// handling, not by this branch.
						if (session.countQueued(3) > 0
								&& (currentScreen != null && !(currentScreen instanceof SaveScreen))) {

							// starttextf gets the total queue size as its only number.
							this.messageScreen.configure("net", this, "",
								localizer.format("starttextf", new String[0],
									new int[] { session.getQueueSize() }), 
										currentScreen, currentScreen, false);
							splashScreen.show(this.messageScreen);

						} else {

							// With no objects of type 1537, show the dstwarn2 notice, whose OK
							// leads on to the main menu.
							if ( session.getObjectsOfType(
								1537L).size() == 0) {
	
								this.messageScreen.setTitle(localizer.getString("title"));
								this.messageScreen.setSecondaryDisabled(true);
								this.messageScreen.setPrimaryScreen(currentScreen);
								this.messageScreen.setPrimaryCommand(new Command(localizer
									.getString("ok"), Command.OK, 1));
								this.messageScreen.setHeader("",
									localizer.getString("dstwarn2"));
								splashScreen.show(this.messageScreen);
	
							} else {

								splashScreen.show(currentScreen);
							}

							// Reached in both non-queue cases, after the first screen has been
							// handed to the splash.
							session.start();

						}

					} else {
						splashScreen.show(this.messageScreen);
					}

					break;

				case 2:

					// Both forms are built fresh and passed to MainForm; the session starts only
					// after MainForm is shown.
					signInForm = new SignInForm(this, session);
					signupForm = new SignupForm(this, session);
					mainScreen = new MainForm(session, this,
							signInForm, signupForm);

					// display main form and start network
					splashScreen.show(mainScreen);
					session.start();

					break;
			}
		
		} else {

			// Resume path: the flag is cleared so the next startup is not treated as a resume
			// unless pauseApp runs again.
			paused = false;
			restoreScreen();
		
		}
		
		splashScreen.setMessage("", 100);
	}

	public boolean hasFilePermissions() {
	
		// Device types 6, 1 and 8 always pass. Other devices need checkPermission to return 1
		// (allowed) for both read and write; for example, read 1 with write -1 (unknown) gives
		// false.
		if (CogSyncService.getDeviceType() != 6
				&& CogSyncService.getDeviceType() != 1
				&& CogSyncService.getDeviceType() != 8
				&& (this.checkPermission("javax.microedition.io.Connector.file.read") != 1

						|| this.checkPermission(
								"javax.microedition.io.Connector.file.write") != 1)) {

			return false;
		}
	
		return true;
	}
	
	public boolean checkSecurity() {

		FileHandle kit = null;
		
		// On device types 20, 14 and 8, open the database directory and close it again at once;
		// any exception from opening or closing is ignored.
		if (CogSyncService.getDeviceType() == 20
				|| CogSyncService.getDeviceType() == 14
				|| CogSyncService.getDeviceType() == 8) {

			try {

				kit = (FileHandle) StorageLocations
						.openConnection(
								StorageLocations.getDbDir(), StorageLocations.defaultMode);

			} catch (Exception e) {
				// nothing
			} finally {
				if (kit != null) {
					try {
						kit.close();
					} catch (Exception ie) {
						// nothing
					}
					kit = null;
				}
			}

		}

		// Only configures messageScreen and does not show it; createScreen case 5 makes it
		// current. Under tag pq the primary command exits and the secondary opens permission help.
		if (!hasFilePermissions()) {

			this.messageScreen.configure("pq", this, localizer
					.getString("securitywarntitle"), localizer
					.getString("securitywarn"), null, null, true);
			// SEMC devices get BACK and OK types for help and exit instead of HELP and EXIT.
			this.messageScreen.setSecondaryCommand(new Command(localizer
					.getString("help"), !StorageLocations.isSemcDevice() ? Command.HELP 
					: Command.BACK, 1));
			this.messageScreen.setPrimaryCommand(new Command(localizer
					.getString("exit"), !StorageLocations.isSemcDevice() ? Command.EXIT
					: Command.OK, 1));

			if (StorageLocations.isSemcDevice()) {

				this.messageScreen.addDetailItem("", localizer
						.getString("securitywarn2se"));

			} else {

				this.messageScreen.addDetailItem("", localizer
						.getString("securitywarn2nok"));

			}

			return false;
			
		}

		return true;
	}

	/**
	 * Builds the screen for a mode through the instance; because clean is false, that screen is
	 * also displayed.
	 */
	public static Displayable getScreen(int which) {

		return instance.createScreen(which, false);
	
	}

	// handle with caution.
	public void restoreScreen() {

		// When a browser is currentScreen, its file index is cleared and its list refreshed before
		// anything is shown again.
		if (currentScreen != null) {
			if (currentScreen instanceof FileBrowser) {
				((FileBrowser) currentScreen).clearFileIndex();
				((FileBrowser) currentScreen).refreshList();
			}
		}

		// For a splash or progress screen, the screen it would return to is shown instead of the
		// screen itself.
		if (screenBeforePause != null) {
			if (screenBeforePause instanceof SplashScreen) {
				Display.getDisplay(this).setCurrent(
						((SplashScreen) screenBeforePause).getReturnScreen());
			} else if (screenBeforePause instanceof ProgressForm) {
				Display.getDisplay(this).setCurrent(
						((ProgressForm) screenBeforePause).getReturnScreen());
			} else {
				Display.getDisplay(this).setCurrent(screenBeforePause);
			}
			screenBeforePause = null;
		}

		// Runs even when no screen was saved.
		session.resumeWork();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {

		paused = true;
		// Keep the first capture, so a second pause before a restore does not overwrite it with
		// whatever is current then.
		if (screenBeforePause == null) {
			screenBeforePause = Display.getDisplay(this).getCurrent();
		}

		if (screenBeforePause instanceof MediaPreviewScreen) {
			((MediaPreviewScreen) screenBeforePause).onHide();
		}
	}

	private void probeMediaDirs() {

		// Return values are ignored; createScreen calls this after the security check and before
		// any browser is built.
		StorageLocations.getPhotoDir();
		StorageLocations.getVideoDir();
		StorageLocations.getExtPhotoDir();
		StorageLocations.getExtVideoDir();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
	
		// A conditional exit while a session exists, its status is not 2 and work is queued shows
		// ExitForm and returns without destroying the app; exitApp(true) skips this check.
		if (!unconditional && session != null
			&& session.getStatus() != 2
				&& session.getQueueSize() > 0) {

			// Saved in screenBeforePause, which restoreScreen shows again.
			screenBeforePause = Display.getDisplay(this).getCurrent();
			Display.getDisplay(this).setCurrent(
					new ExitForm(this, session));

			return;
		}

		if (session != null) {
			session.shutdown();
		}

		// A save screen is closed and a browser is hidden with true before the MIDlet ends.
		if (currentScreen != null && (currentScreen instanceof SaveScreen)) {
			((SaveScreen) currentScreen).closeScreen();
		} else if (currentScreen != null
				&& (currentScreen instanceof FileBrowser)) {
			((FileBrowser) currentScreen).onHide(true);
		}

		this.notifyDestroyed();

	}

	public void exitApp(boolean unconditional) {

		// Forwards the flag; onResult passes true, so its exits never stop at ExitForm.
		destroyApp(unconditional);
	}

	public Displayable reopenLastScreen(boolean clean) {

		// If no main menu, browser or comments screen has been current yet, fall back to the
		// browser (5). Because createScreen first updates screenKind from currentScreen, a browser
		// that is on screen now reopens as mode 5.
		if (this.screenKind == -1) {
			this.screenKind = 5;
		}

		return createScreen(this.screenKind, clean);
	}

	/**
	 * Synchronized on this MIDlet because ScreenLoadThread calls it from its own thread; the
	 * thread's case 6 call waits until the case 5 call that started it has returned.
	 */
	public synchronized Displayable createScreen(int mode, boolean clean) {

		// Other screen types keep the kind, so back from them returns to where the user came from.
		if (this.currentScreen != null) {

			if (this.currentScreen instanceof MainMenuScreen) {
				this.screenKind = 9;
			} else if (this.currentScreen instanceof FileBrowser) {
				this.screenKind = 5;
			} else if (this.currentScreen instanceof CommentsScreen) {
				this.screenKind = 10;
			}
		}

		// Modes: 1 MainForm, 3 DeactivateForm, 5 browser loader, 6 browser or save screen, 8
		// StatusScreen, 9 MainMenuScreen, 10 CommentsScreen, 11 AccountDetailsForm; any other mode
		// returns null. With clean true the screen is built but not displayed, except in mode 1,
		// which always displays.
		switch (mode) {

			case 1: {

				if (currentScreen != null
						&& currentScreen instanceof FileBrowser) {

					((FileBrowser) currentScreen).onHide(false);
					// Remember the browser's root path so the next FileBrowser opens there.
					savedState = ((FileBrowser) currentScreen).getRootPath();
					currentScreen = null;
				}

				this.signInForm = null;
				this.signupForm = null;
				this.mainScreen = null;

				this.signInForm = new SignInForm(this, this.session);
				this.signupForm = new SignupForm(this, this.session);
				// mainScreen is not stored in currentScreen; when a browser was current,
				// currentScreen is left null.
				this.mainScreen = new MainForm(this.session, this, 
					this.signInForm, this.signupForm);

				Display.getDisplay(this).setCurrent(mainScreen);
				
				return this.mainScreen;
			}

			case 3: {
	
				this.signInForm = null;
				this.signupForm = null;
				this.mainScreen = null;

				if (currentScreen != null
						&& currentScreen instanceof FileBrowser) {

					((FileBrowser) currentScreen).onHide(false);
					savedState = ((FileBrowser) currentScreen).getRootPath();
					currentScreen = null;
				}

				currentScreen = new DeactivateForm(this, this.session);
				if (!clean)
					Display.getDisplay(this).setCurrent(currentScreen);

				return currentScreen;
			}

			case 5: {

				this.signInForm = null;
				this.signupForm = null;
				this.mainScreen = null;

				// When permissions fall short, the warning configured by checkSecurity becomes the
				// screen, and no browser is built.
				if (!checkSecurity()) {

					currentScreen = this.messageScreen;
					if (!clean)
						Display.getDisplay(this).setCurrent(this.messageScreen);
					return currentScreen;
				}

				probeMediaDirs();

				try {

					// If canUseStore is true, the session is shut down, its database migrated and
					// a new session started; screens built after this point get the new session.
					if (session.canUseStore()) {

						session.shutdown();
						session.migrateDatabase();
						session = null;
						session = new CogSyncService(this);
						session.start();

					}

				} catch (Exception e) {

					// Any failure shows the exception text and returns the old currentScreen,
					// which may be null.
					showFatal(e.toString());

					return currentScreen;

				}

				// Coming back from a save screen, build the browser directly at savedState.
				if (currentScreen != null
						&& currentScreen instanceof SaveScreen) {

					currentScreen = null;
					currentScreen = new FileBrowser(this, this.session,
							savedState);
					
					if (!clean)
						Display.getDisplay(this).setCurrent(currentScreen);
					
					return currentScreen;

				} else {

					// Otherwise show an empty placeholder list and let ScreenLoadThread build the
					// real screen with createScreen(6, false). With clean true the placeholder is
					// not shown, yet the thread's call still displays its screen.
					PagedListCanvas loadingForm = new PagedListCanvas(localizer
							.getString("fileselectortitle"),
							5, false,
							false);
					loadingForm.setNoItems(false);
					if (!clean)
						Display.getDisplay(this).setCurrent(loadingForm);
					
					fileSelectorTask = null;
					worker = null;

					fileSelectorTask = new ScreenLoadThread(this);
					worker = new Thread(fileSelectorTask);
					// fileSelectorTask is itself a Thread and is the one started here; its
					// createScreen call waits for this call to return.
					fileSelectorTask.start();
					
					return loadingForm;
				}

			}

			case 6: {

				fileSelectorTask = null;
				worker = null;
				
				this.signInForm = null;
				this.signupForm = null;
				this.mainScreen = null;

				// When SaveScreen.needsSync is true and the session has meta 113, show the save
				// screen instead; leaving it through mode 5 later builds the browser directly.
				if (SaveScreen.needsSync(session) && this.signInForm == null
						&& session.hasMeta(113L)) {

					currentScreen = new SaveScreen(this, session);

					if (!clean)
						Display.getDisplay(this).setCurrent(currentScreen);
					
					return currentScreen;

				}

				// pause the service on these device types
				if (CogSyncService.getDeviceType() == 2
					|| CogSyncService.getDeviceType() == 17) {

					if (!session.isPaused() && CogSyncService.enabled) {
						session.pause();
					}
				}

				// savedState is null until a browser has been left through mode 1, 3, 8, 9 or 11.
				currentScreen = new FileBrowser(this, this.session, savedState);
				if (!clean)
					Display.getDisplay(this).setCurrent(currentScreen);

				this.signInForm = null;
				this.signupForm = null;

				return currentScreen;

			}

			case 8: {

				this.signInForm = null;
				this.signupForm = null;
				this.mainScreen = null;

				// Leaving comments cleans them up; leaving a browser hides it and keeps its root
				// path.
				if (currentScreen != null
						&& currentScreen instanceof CommentsScreen) {

					((CommentsScreen) currentScreen).cleanup();

				} else if (currentScreen != null
						&& currentScreen instanceof FileBrowser) {

					((FileBrowser) currentScreen).onHide(false);
					savedState = ((FileBrowser) currentScreen).getRootPath();

				}

				currentScreen = null;
				currentScreen = new StatusScreen(this, this.session);
				if (!clean)
					Display.getDisplay(this).setCurrent(currentScreen);
				
				return currentScreen;

			}

			case 9: {

			    this.signInForm = null;
				this.signupForm = null;
				this.mainScreen = null;

				if (currentScreen != null
						&& currentScreen instanceof CommentsScreen) {

					((CommentsScreen) currentScreen).cleanup();
				}

				if (currentScreen != null
						&& currentScreen instanceof FileBrowser) {

					((FileBrowser) currentScreen).onHide(false);
					savedState = ((FileBrowser) currentScreen).getRootPath();
					currentScreen = null;
				}

				currentScreen = new MainMenuScreen(this, this.session, 
					localizer.getString("title"));
				
				if (!clean)
					Display.getDisplay(this).setCurrent(currentScreen);
				
				return currentScreen;
			}

			case 10: {

				// Unlike the other modes, the previous screen gets no cleanup or hide call here,
				// and the sign-in fields keep their values.
				currentScreen = null;

				currentScreen = new CommentsScreen(this, this.session,
						localizer.getString("comments"));

				if (!clean)
					Display.getDisplay(this).setCurrent(currentScreen);

				return currentScreen;
			}

			case 11: {

				this.signInForm = null;
				this.signupForm = null;
				this.mainScreen = null;

				if (currentScreen != null
						&& currentScreen instanceof CommentsScreen) {

					((CommentsScreen) currentScreen).cleanup();

				} else if (currentScreen != null
						&& currentScreen instanceof FileBrowser) {

					((FileBrowser) currentScreen).onHide(false);
					savedState = ((FileBrowser) currentScreen).getRootPath();
				}

				currentScreen = null;
				currentScreen = new AccountDetailsForm(this, this.session);

				if (!clean)

					Display.getDisplay(this).setCurrent(currentScreen);

				return currentScreen;

			}

			// An unknown mode changes nothing except screenKind, which has already been updated.
			default: {
				
				return null;
			
			}
		}
	}

	public Displayable getPreviousScreen() {

		return this.previousScreen;
	}

	public void restorePrevious() {

		// Precondition: previousScreen holds the FileBrowser saved by a show method, as the cast
		// below requires.
		this.currentScreen = null;
		this.currentScreen = this.previousScreen;
		this.previousScreen = null;

		Display.getDisplay(this).setCurrent(this.currentScreen);
		((FileBrowser) this.currentScreen).clearProgress();

		// Hints the VM to reclaim the screen just discarded.
		System.gc();
	}

	public void restoreResultScreen() {

		// Same swap as restorePrevious, but here previousScreen must be a MainMenuScreen, whose
		// items are then refreshed.
		this.currentScreen = null;
		this.currentScreen = this.previousScreen;
		this.previousScreen = null;

		Display.getDisplay(this).setCurrent(this.currentScreen);
		((MainMenuScreen) this.currentScreen).refreshItems();
	
		System.gc();
	}

	public void showResult(Object result) {

		// previousScreen must be the FileBrowser saved by a show method, and result must be a
		// String; it becomes the ServerIdentity name dispatched with pendingMode. The display
		// itself is not switched here.
		this.currentScreen = null;
		this.currentScreen = this.previousScreen;
		this.previousScreen = null;

		ServerIdentity t = new ServerIdentity();
		t.setName((String) result);

		((FileBrowser) this.currentScreen).dispatchAction(t, this.pendingMode);
	
		System.gc();
	}

	public void showData(Object data) {
	
		// Like showResult, but data is passed on unwrapped; the local is nulled only to drop this
		// method's reference before gc.
		this.currentScreen = null;
		this.currentScreen = this.previousScreen;
		this.previousScreen = null;

		((FileBrowser) this.currentScreen).dispatchAction(data, this.pendingMode);
		data = null;
	
		System.gc();
	}

	public void showError(Exception ex) {

		// Shows only the exception's toString text.
		ErrorAlert.show(ex.toString());
	}

	public void showMessage(String message) {
		ErrorAlert.show(message);
	}

	public static ShoZu getInstance() {

		return instance;
	}

	public Display getDisplay() {

		return Display.getDisplay(this);
	}

	public void alert(String info) {

		// A five-second alert that returns to whatever is on display now.
		showAlert(info, 5000, getDisplay().getCurrent());
	}

	public void alert(String info, Displayable show) {

		showAlert(info, 5000, show);

	}

	public static String getVersion() {
		return CogSyncService.getAppVersion();
	}

	// global alert methods
	public static void showFatal(String s) {

		// Passes no tag or listener; both return targets are the screen on display when this is
		// called.
		instance.messageScreen.configure(null, null, "", s,
				instance.getDisplay().getCurrent(), instance.getDisplay()
				.getCurrent(), false);
		Display.getDisplay(instance).setCurrent(instance.messageScreen);

	}

	public static void showWarning(String s, Displayable d) {

		// The first return target is d and the second is the screen on display now; the secondary
		// command is disabled.
		instance.messageScreen.configure(null, null, MarkupForm.labelPrefix,
				s, d, instance.getDisplay().getCurrent(), false);
		instance.messageScreen.setSecondaryDisabled(true);
		Display.getDisplay(instance).setCurrent(instance.messageScreen);

	}

	public static void showInfo(String s) {

		instance.messageScreen.configure(null, null, MarkupForm.labelPrefix,
				s, null, null, false);
		instance.messageScreen.setSecondaryDisabled(true);
		Display.getDisplay(instance).setCurrent(instance.messageScreen);
	}

	public void showAlert(String message, int timeout, Displayable back) {

		Alert alert = null;

		if (CogSyncService.getScreenClass() != 0) {
			alert = new Alert(null, message, logoImage, AlertType.INFO);
		} else {
			alert = new Alert(null, message, null, AlertType.INFO);
		}

		alert.setTimeout(timeout);

		// When the platform's own dismiss command has an empty label, add a localized OK command
		// of type CANCEL.
		if ((Alert.DISMISS_COMMAND.getLabel()).equals("")) {
			alert.addCommand(new Command(localizer.getString("ok"),
					Command.CANCEL, 1));
		}

		// The alert shows first; back becomes current after the timeout or a dismissal.
		Display.getDisplay(this).setCurrent(alert, back);
	}

	public void showEditor(int mode, ListItem item) {

		// Record the mode and the screen to return to before currentScreen is replaced; showResult
		// and showData need both.
		this.pendingMode = mode;
		this.previousScreen = this.currentScreen;

		this.currentScreen = new MarkupForm(this, session, item, mode);

		Display.getDisplay(this).setCurrent(this.currentScreen);
	}

	public void showDestinations(int mode, ServiceRecord item) {

		this.previousScreen = this.currentScreen;

		// Mode 24 titles the screen selectdst, and every other mode titles it destinations.
		if (mode == 24) {

			this.currentScreen = new DestinationScreen(this, session, localizer
					.getString("selectdst"), item, mode);
		} else {

			this.currentScreen = new DestinationScreen(this, session, localizer
					.getString("destinations"), item, mode);

		}

		this.pendingMode = mode;
		Display.getDisplay(this).setCurrent(this.currentScreen);
	}

	public void showTextInputBox(String hint, String value, int mode) {

		this.previousScreen = this.currentScreen;

		this.currentScreen = new TextInputBox(localizer.getString("title"), this);

		((TextInputBox) currentScreen).setContent(hint, value);

		this.pendingMode = mode;
		Display.getDisplay(this).setCurrent(this.currentScreen);
	}

	public void showInputScreen(String title, String hint, String value,
			int flags, int mode) {

		this.previousScreen = this.currentScreen;

		this.currentScreen = new InputForm(title, this);

		((InputForm) currentScreen).setContent(hint, value);
		((InputForm) currentScreen).setCommands(flags);

		this.pendingMode = mode;
		Display.getDisplay(this).setCurrent(this.currentScreen);

	}

	public void showAbout(Displayable back) {

		// abouttext gets the version string; device types 2 and 17 get no image.
		Alert alert = new Alert(localizer.getString("abouttitle"), localizer
				.format("abouttext", new String[] { getVersion() },
						new int[0]), (CogSyncService.getDeviceType() != 2
						&& CogSyncService.getDeviceType() != 17 ? 
								loadImage("/resources/cognima_powered.png")
								: null), AlertType.INFO);

		// Stays until dismissed, and then back is shown.
		alert.setTimeout(Alert.FOREVER);

		Display.getDisplay(instance).setCurrent(alert, back);
	}

	public void openPermissionHelp(Displayable n) {

		try {

			// A ConnectionNotFoundException is shown as an error alert and the app keeps running.
			this.platformRequest(localizer.getString("permissionhelpurl"));
		
		} catch (ConnectionNotFoundException e) {
		
			this.showError(e);
		
		}
		
	}

	public void openHelp(boolean preActivation, Displayable n) {

		try {

			// preActivation chooses preacthelpurl over helpurl.
			this.platformRequest(preActivation ? localizer.getString("preacthelpurl")
					: localizer.getString("helpurl"));
		
		} catch (ConnectionNotFoundException e) {
		
			this.showError(e);
		}
	}

	public void openUrl(String link, Displayable n) {

		try {

			this.platformRequest(link);
		
		} catch (ConnectionNotFoundException e) {
		
			this.showError(e);
		}
	}
	
	/**
	 * Command.OK, and Command.CANCEL on SEMC devices. Device types 3, 14, 15 and 16 use the label
	 * "more". Priority 0 ranks it ahead of the priority-1 commands.
	 */
	public static Command getOptionsCommand() {

		int type = Command.OK;
		if (StorageLocations.isSemcDevice())
			type = Command.CANCEL;
		return new Command(
				CogSyncService.getDeviceType() != 3 
				&& CogSyncService.getDeviceType() != 14
				&& CogSyncService.getDeviceType() != 15
				&& CogSyncService.getDeviceType() != 16
				? localizer
						.getString("options") : localizer.getString("more"),
						type, 0);

	}

	public static Command makePositiveCommand(String label) {

		// Mirror of getOptionsCommand: CANCEL normally and OK on SEMC devices, so
		// getContinueCommand is of type CANCEL on other devices.
		int type = Command.CANCEL;
		if (StorageLocations.isSemcDevice())
			type = Command.OK;

		return new Command(label, type, 1);
	}

	public static Command makeDefaultCommand(String label) {

		return new Command(label, Command.OK, 1);
	}

	public static Command getOkCommand() {

		return makeDefaultCommand(localizer.getString("ok"));

	}

	public static Command getContinueCommand() {

		return makePositiveCommand(localizer.getString("continue"));

	}

	public static Command getSelectCommand() {

		return makeDefaultCommand(localizer.getString("select"));

	}

	public static Command getYesCommand() {

		return makeDefaultCommand(localizer.getString("yes"));

	}

	/**
	 * Always Command.CANCEL.
	 */
	public static Command makeSecondaryCommand(String label) {

		return new Command(label, Command.CANCEL, 1);
	}

	public static Command getCancelCommand() {

		return makeSecondaryCommand(localizer.getString("cancel"));

	}

	public static Command getNoCommand() {

		return makeSecondaryCommand(localizer.getString("no"));
	}

	public static Command getBackCommand() {

		return makeSecondaryCommand(localizer.getString("back"));
	}

	public static Command getExitCommand() {
	
		return new Command(localizer.getString("exit"), Command.EXIT, 1);
	
	}

	public void setScreen(Displayable o) {
	
		Display.getDisplay(this).setCurrent(o);
	
	}
	
	public static Image loadImage(String path) {
		
		Image img = null;
		// Screen class 0 first tries an lres folder beside the file, and class 2 an hres one:
		// /resources/logo.png becomes /resources/lres/logo.png. With no slash, lastIndexOf gives
		// -1 and the folder name is simply prefixed.
		if (CogSyncService.getScreenClass() == 0) {

			int idx = path.lastIndexOf('/');
			try {
				img = Image.createImage(path.substring(0, idx + 1) + "lres/"
						+ path.substring(idx + 1, path.length()));
			} catch (Exception e) {
			}
		
		} else if (CogSyncService.getScreenClass() == 2) {

			int idx = path.lastIndexOf('/');
			try {
			
				img = Image.createImage(path.substring(0, idx + 1) + "hres/"
						+ path.substring(idx + 1, path.length()));
			
			} catch (Exception e) {
			
			}
		}
		
		try {
		
			// Any failed variant falls back to the plain path; if that also fails, null is
			// returned.
			if (img == null) {
			
				img = Image.createImage(path);
			
			}
		
		} catch (Exception e) {
		
		}
		
		return img;
		
	}

	public static Image loadScaledImage(String path, int targetWidth,
			int targetHeight) {

		return ImageLoader.loadImageFromStream(instance.getClass()
				.getResourceAsStream(path), targetWidth, targetHeight);

	}

	public void onResult(boolean primaryOption, Object tag) {
	
		// Tags are compared with ==, which matches here because this class passes string literals
		// and equal literals are the same interned object; a tag built at runtime would not match.
		if (tag == "net") {
		
			// Either choice starts the session, which startup's queued-items branch left
			// unstarted; the primary choice first resumes work, the secondary first pauses it.
			if (primaryOption) {
			
				session.resumeWork();
				session.start();
			
			} else {
			
				session.pause();
				session.start();
			
			}
		
		} else if (tag == "pq") {
		
			// The primary choice exits without the ExitForm check; the secondary opens the
			// permission help page.
			if (primaryOption) {
			
				exitApp(true);
			
			} else {
			
				this.openPermissionHelp(messageScreen);
			
			}
		
		} else if (tag == "up") {
		
			// Errors from platformRequest are ignored, and the app exits either way.
			try {
			
				this.platformRequest(upgradeUrl);
			
			} catch (Exception e) {
			}
		
			exitApp(true);
		
		}
	}
}
