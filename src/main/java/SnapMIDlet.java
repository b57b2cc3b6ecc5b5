/*
 * MIDlet that owns the shared SyncService and every screen, and switches the display between them.
 * startApp builds the splash and session, stops on missing file-connection support or file
 * permissions, probes media paths, then asks createScreen for a start screen chosen by the session
 * state. createScreen drops the screens of other flows, calling cleanup on the file list and
 * carrying its storage path to the next one. The shared helpScreen shows messages and
 * confirmations whose answers come back through onResult keyed by tag, and show methods record
 * returnMode for the main screen.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SnapMIDlet extends MIDlet implements ResultListener
{
    /**
     * Keys into resources. The two startup texts are joined around the queue size in the network
     * prompt built in startApp. Platform 2 uses the WML help and tour keys, and other platforms
     * use the plain ones.
     */
    private final static String STARTUP_NET_TEXT = "starttexts";
    private final static String STARTUP_NET_TEXT_REST = "starttextf";
    private final static String RESUME_POPUP = "resumepopup";
    private final static String HELP_KEY = "helpurl";
    private final static String WMLHELP_KEY = "wmlhelpurl";
    private final static String PREACTHELP_KEY = "preacthelpurl";
    private final static String WMLPREACTHELP_KEY = "wmlpreacthelpurl";
    private final static String TOUR_KEY = "toururl";
    private final static String WMLTOUR_KEY = "wmltoururl";
    private final static String PQ_HELP_KEY = "securitywarn";
    private final static String DEVICE_NOT_SUPPORTED = "devicenotsupported";

    /**
     * Tags given to helpScreen.configure and compared by reference in onResult, so the same
     * constant must be passed in both places.
     */
    private final static String NEED_NET = "net";
    private final static String NEED_PRIV = "pq";
    private final static String CORRECT_URL = "up";

    /**
     * Loaded once in the constructor; each can be null because loadImage swallows load errors.
     */
    public static Image logoImage = null;
    public static Image splashImage = null;

    private TitledTextBox askTitleScreen;
    private AccountPromptForm accountPrompt;

    private StatusScreen statusScreen;
    private RootScreen rootScreen;
    private SendScreen sendScreen;
    private CommentScreen commentScreen;
    private SignupForm signupForm;
    private EmailSignupForm emailSignupForm;

    private DeactivateForm deactivateForm;
    /**
     * One ConfirmForm reused for messages, URL confirmation and the startup prompts; each
     * configure call replaces what it showed before.
     */
    private ConfirmForm helpScreen = null;
    /**
     * URL kept by showConfirmUrl and opened by onResult when the CORRECT_URL prompt is answered.
     */
    private String pendingUrl = null;

    private FileListScreen mainScreen;
    /**
     * Saved from the file list before createScreen discards it and passed to the next
     * FileListScreen, so the value survives screen rebuilds.
     */
    private String storagePath = null;

    private ExitScreen exitScreen;
    /**
     * Screen to restore in resumeFromPause. pauseApp only fills it when empty, so a screen saved
     * by destroyApp before showing the exit screen is kept.
     */
    private Displayable savedDisplay;
    /**
     * False on first start, so startApp builds everything; true after pauseApp, so the next
     * startApp resumes instead.
     */
    private boolean paused;

    private AddressForm addressForm;
    private TagListScreen tagList;
    private InputForm inputForm;
    private ChoiceListScreen choiceList;
    private SplashCanvas splashCanvas;

    private ContactPickerForm contactPicker;
    private ContactListScreen contactList;
    MarkupEditForm editForm;

    public static TextBundle baseResources = null;
    public static TextBundle resources = null;

    /**
     * Set in startApp: 3 when file connections are supported, 1 otherwise.
     */
    public static int state = 0;
    /**
     * Recorded by the show methods that lead back to the main screen and passed to postEvent or
     * showAddressDialog; -1 until the first of them runs.
     */
    private int returnMode = -1;

    private Thread fileThread;
    MidletInitThread initThread;


    /**
     * Set in the constructor; every static helper below reaches the MIDlet through it.
     */
    static SnapMIDlet instance;

    public SnapMIDlet() {
        super();

        // resources takes its service id from the base bundle, so baseResources must be created
        // first.
        baseResources = new TextBundle("");
        resources = new TextBundle(baseResources.getString("serviceid"), new LocaleSettings());
        this.paused = false;

        logoImage = loadImage("/resources/logo.png");
        splashImage = loadImage("/resources/brightfield_powered.png");

        helpScreen = new ConfirmForm(this);

        // Needs logoImage, so the images are loaded above first.
        ErrorAlert.configure(logoImage, getDisplay());

        // Resets static state kept by helper classes so this instance starts with cleared caches
        // and media paths.
        JpegDecoder.reset();
        ExifReader.initStatics();
        ContactSync.reset();
        initThread = null;
        FileListScreen.clearFileCache();

        MediaPaths.picturesPath = null;
        MediaPaths.photosPath = null;

        instance = this;

        storagePath = null;

        SyncService.enabled = true;
    }

    /**
     * With unconditional false and items still queued, shows an ExitScreen and keeps the current
     * screen instead of terminating. Otherwise it shuts the session down, cleans up the send and
     * file screens and reports destruction. It reads session, which exists only after startApp.
     */
    public void destroyApp(boolean unconditional) {
        boolean terminate = true;
        if (!unconditional) {
            if (this.session.getQueueSize() > 0) {
                this.exitScreen = new ExitScreen(this, this.session);
                terminate = false;
                this.savedDisplay = getDisplay().getCurrent();
                getDisplay().setCurrent(this.exitScreen);
            }
        }
        if (terminate) {
            this.session.shutdown();
            if (this.sendScreen != null) {
                this.sendScreen.cleanup();
            }
            if (this.mainScreen != null) this.mainScreen.cleanup();
            notifyDestroyed();
        }
    }

    /**
     * exit(false) from menus may be deferred by the queue check in destroyApp; exit(true) always
     * terminates.
     */
    public void exit(boolean unconditional) {
        destroyApp(unconditional);
    }

    /**
     * Drops references to the transient forms so the next visit builds them anew; unlike
     * showMainWithEvent, no event or returnMode is posted.
     */
    public void showMainScreen() {
        getDisplay().setCurrent(this.mainScreen);
        this.addressForm = null;
        this.contactPicker = null;
        this.tagList = null;
        this.choiceList = null;
        this.contactList = null;
        this.editForm = null;
    }
    /**
     * Posts data with the recorded returnMode before showing the file list; ContactListScreen
     * passes the selected label here.
     */
    public void showMainWithEvent(Object data) {
        this.mainScreen.postEvent(data, returnMode);
        getDisplay().setCurrent(this.mainScreen);
        this.addressForm = null;
        this.contactPicker = null;
        this.tagList = null;
        this.contactList = null;
        this.choiceList = null;
        this.editForm = null;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public FileListScreen getMainScreen() {
        return this.mainScreen;
    }

    public static String getSessionName() {
        return instance.session.getStoredId();
    }

    public static String getSessionId() {
        return instance.session.getVersion();
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded.
     */
    public static Image loadImage(String name) {
        Image image = null;
        try {
            image = Image.createImage(name);
        } catch (Exception ex) {
        }
        return image;
    }

    /**
     * address must be a String, since it is cast before use.
     */
    public void showAddressFor(Object address) {
        ServerAddress addr = new ServerAddress();
        addr.setFragment((String)address);
        this.mainScreen.showAddressDialog(addr, returnMode);
        getDisplay().setCurrent(this.mainScreen);
        this.askTitleScreen = null;
    }
    /**
     * Keeps the first saved screen; a later pause does not overwrite one not yet restored.
     */
    public void pauseApp() {
        this.paused = true;
        if (this.savedDisplay == null) {
            this.savedDisplay = getDisplay().getCurrent();
        }
    }

    /**
     * Null until startApp creates it, so every method that uses it depends on startApp having run.
     */
    private SyncService session = null;

    public void showAddressForm(ServerAddress address, String title, int type, int returnMode) {
        this.addressForm = new AddressForm(this, address, title, type);
        this.returnMode = returnMode;
        getDisplay().setCurrent(this.addressForm);
    }

    /**
     * When the picker finds no contacts it is discarded and a five-second alert returns to the
     * file list's current screen, leaving returnMode unchanged.
     */
    public void showContactPicker(ServerAddress address, String title, int type, int returnMode) {
        this.contactPicker = new ContactPickerForm(this, address, title, type);
        if (this.contactPicker.getContactCount() == 0) {
            this.contactPicker = null;
            showAlert(resources.getString("nocontacts"), 5000, this.mainScreen.getCurrentScreen());
            return;
        }
        this.returnMode = returnMode;
        getDisplay().setCurrent(this.contactPicker);
    }

    /**
     * This overload returns through the given listener and back screen; the one below records
     * returnMode for the main-screen flow instead.
     */
    public void showInputForm(String title, String caption, String value, int mode,
            InputListener listener, Displayable back) {
        this.inputForm = new InputForm(title, this, listener, back);
        this.inputForm.setContent(caption, value);
        this.inputForm.setInputMode(mode);
        getDisplay().setCurrent(this.inputForm);
    }

    public void showInputForm(String title, String caption, String value, int mode, int returnMode) {
        this.inputForm = new InputForm(title, this);
        this.inputForm.setContent(caption, value);
        this.inputForm.setInputMode(mode);
        this.returnMode = returnMode;
        getDisplay().setCurrent(this.inputForm);
    }

    public void showEditForm(int returnMode, ListItem item, String text) {
        this.returnMode = returnMode;
        this.editForm = new MarkupEditForm(this, session, item, text);
        getDisplay().setCurrent(this.editForm);
    }

    public void showContactList(int returnMode) {
        this.contactList = new ContactListScreen(this, session, resources.getString("sendother"));
        this.returnMode = returnMode;
        getDisplay().setCurrent(this.contactList);
    }

    public void showTitleBox(String caption, String value, int returnMode) {
        this.askTitleScreen = new TitledTextBox(resources.getString("title"), this);
        this.askTitleScreen.setContent(caption, value);
        this.returnMode = returnMode;
        getDisplay().setCurrent(this.askTitleScreen);
    }

    /**
     * Static entry point for other screens; passes delayShow false so the new screen is shown at
     * once.
     */
    public static Displayable openScreen(int type) {
        return instance.createScreen(type, false);
    }

    /**
     * The alert text ends with the session version and a closing parenthesis, and the splash image
     * is left out on platform 2. FOREVER keeps the alert up until it is dismissed, after which
     * next is shown.
     */
    public static void showAbout(Displayable next) {
        Alert alert = new Alert(
                resources.getString("abouttitle"), 
                resources.getString("abouttext") + SnapMIDlet.getSessionId() + ")", 
                (SyncService.getPlatformId() != 2)? splashImage :null, 
                AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(instance).setCurrent(alert, next);
    }
    public void showError(Exception ex) {
        ErrorAlert.show(ex.toString());
    }
    /**
     * No tag or listener is set and Cancel is hidden, so only acknowledgement is offered.
     */
    public static void showMessage(String string) {
        instance.helpScreen.configure(
                null, null, "",
                string, null, null, false);
        instance.helpScreen.setCancelHidden(true);
        Display.getDisplay(instance).setCurrent(instance.helpScreen);
    }
    /**
     * Platform 2 loads the help page into a HelpForm through an HttpFetchThread started after the
     * form is displayed; other platforms hand the URL to the device with platformRequest.
     * preactivated picks between the two help keys.
     */
    public void showHelp(boolean preactivated, Displayable back) {
        if (SyncService.getPlatformId() == 2) {
            HelpForm help = new HelpForm(this, back);
            HttpFetchThread loader = new HttpFetchThread(help, (!preactivated) ? resources.getString(WMLHELP_KEY) : resources.getString(WMLPREACTHELP_KEY));
            help.setLoader(loader);
            getDisplay().setCurrent(help);
            loader.start();
        } else {
            try {
                platformRequest((!preactivated) ? resources.getString(HELP_KEY) : resources.getString(PREACTHELP_KEY));
            } catch (ConnectionNotFoundException ex) { this.showError(ex); }
        }
    }

    /**
     * The logo is shown only when the device variant is nonzero. When the default dismiss command
     * has an empty label, an OK command is added so the alert has a labelled way to close.
     */
    public void showAlert(String text, int timeout, Displayable back) {
        Alert alert;
        if (SyncService.getDeviceVariant() != 0) {
            alert = new Alert(null, text, logoImage, AlertType.INFO);
        }
        else {
            alert = new Alert(null, text, null, AlertType.INFO);
        }
        alert.setTimeout(timeout);
        Alert curAlert = alert;
        if (Alert.DISMISS_COMMAND.getLabel().equals(""))
            alert.addCommand(new Command(resources.getString("ok"),
                    Command.CANCEL, 1));
        Display.getDisplay(this).setCurrent(curAlert, back);
    }
    public void showAlert(String text, int timeout) {
        showAlert(text, timeout, getDisplay().getCurrent());
    }
    public void showShortAlert(String text) {
        showAlert(text, 5000, getDisplay().getCurrent());
    }
    public void openTour(Displayable back) {
        if (SyncService.getPlatformId() == 2) {
            HelpForm help = new HelpForm(this, back);
            HttpFetchThread loader = new HttpFetchThread(help,resources.getString(WMLTOUR_KEY));
            help.setLoader(loader);
            getDisplay().setCurrent(help);
            loader.start();
        } else {
            try {
                platformRequest(resources.getString(TOUR_KEY));
            } catch (ConnectionNotFoundException ex) { this.showError(ex); }
        }
    }

    /**
     * Confirming leads onResult to open the URL and then exit unconditionally.
     */
    public static void showConfirmUrl(String url, String text) {
        instance.helpScreen.configure(
                CORRECT_URL, instance, "",
                text, null, null, true);
        instance.pendingUrl = url;
        Display.getDisplay(instance).setCurrent(instance.helpScreen);
    }

    /**
     * Both outcomes return to the screen showing when this is called.
     */
    public static void showInfo(String text) {
        instance.helpScreen.configure(
                null, null, "",
                text, instance.getDisplay().getCurrent(), instance.getDisplay().getCurrent() , false);
        Display.getDisplay(instance).setCurrent(instance.helpScreen);
    }

    /**
     * First start builds the splash, session and contact sync, checks support and permissions,
     * then schedules the start screen behind the splash; a start after pauseApp only resumes.
     */
    public void startApp() {
        if (!this.paused) {
            this.splashCanvas = new SplashCanvas(Display.getDisplay(this));
            session = new SyncService(this);
            // ContactSync's statics are set before an instance is created and added as a session
            // listener.
            ContactSync.store = session;
            ContactSync.midlet = this;

            if (SyncService.isContactsAllowed()) {
                ContactSync.instance = new ContactSync();
                session.addListener(ContactSync.instance);
            }
            // Runs after the session exists because the strings are loaded from it.
            SnapMIDlet.resources.loadFromRecords(session);
            if (SyncService.isFileConnectionSupported())
                state = 3;
            else {
                state = 1;

                // Only exit is offered, as for missing file permissions below.
                helpScreen.configure(
                        NEED_PRIV, this, "",
                        resources.getString(DEVICE_NOT_SUPPORTED), null, null, true);
                helpScreen.setCancelHidden(true);
                helpScreen.setOkCommand(new Command(resources.getString("exit"), Command.OK, 1));
                splashCanvas.scheduleDismiss(helpScreen);
                return;
            }

            // checkPermission returns 1 only when granted, so an unknown or denied read or write
            // permission leads here. OK is relabelled Exit and Cancel Help, and onResult with
            // NEED_PRIV either exits or opens help.
            if (checkPermission("javax.microedition.io.Connector.file.read") != 1
                    || checkPermission("javax.microedition.io.Connector.file.write") != 1) {

                helpScreen.configure(
                        NEED_PRIV, this, "",
                        resources.getString(PQ_HELP_KEY),
                        null, null, true);
                helpScreen.setCancelCommand(new Command(resources.getString("help"), Command.BACK, 1));
                helpScreen.setOkCommand(new Command(resources.getString("exit"), Command.OK, 1));
                splashCanvas.scheduleDismiss(helpScreen);
                return;
            }

            // probe the media directories before any screen is built
            MediaPaths.getPhotosPath();
            MediaPaths.getVideosDirPath();
            MediaPaths.getPicturesPath();
            MediaPaths.getVideoPath();

            switch (this.session.getState()) {
            case 1:
                // delayShow is true so nothing replaces the splash yet. Unread comments lead to
                // the root screen (type 9); otherwise type 6 yields the send screen or the file
                // list.
                if (RootScreen.hasUnreadComments(session)) {
                    createScreen(9, true);
                }
                else {
                    createScreen(6, true);
                }
                // With pending items and no send screen, asks about network use and shows the
                // queue size. The session is not started here but in onResult once the prompt is
                // answered, with work resumed or paused first.
                if (session.countPending(3) > 0 && sendScreen == null) {
                    helpScreen.configure(
                            NEED_NET, this, "",
                            resources.getString(STARTUP_NET_TEXT)
                                    + session.getQueueSize()
                                    + resources.getString(STARTUP_NET_TEXT_REST),
                            (mainScreen == null) ? rootScreen : mainScreen,
                                    (mainScreen == null) ? rootScreen : mainScreen, false );
                    splashCanvas.scheduleDismiss(helpScreen);
                    break;
                }
                // Shows whichever screen createScreen built, then starts the session.
                if (sendScreen != null) {
                    splashCanvas.scheduleDismiss(sendScreen);
                } else if (rootScreen != null) {
                    splashCanvas.scheduleDismiss(rootScreen);
                } else {
                    splashCanvas.scheduleDismiss(mainScreen);
                }
                this.session.start();
                break; 
            // State 2 shows the account prompt; other states schedule no screen.
            case 2:
                signupForm = new SignupForm(this, session);
                emailSignupForm = new EmailSignupForm(this, session);
                accountPrompt = new AccountPromptForm(this.session, this, signupForm, emailSignupForm);
                this.splashCanvas.scheduleDismiss(accountPrompt);
                this.session.start();
                break;
            default:
                break;
            }
        } else {
            paused = false;
            this.resumeFromPause();
        }
    }
    /**
     * Builds the screen for a type and displays it unless delayShow is true. Each case nulls the
     * screens of other flows; where the file list is dropped, its storage path is saved and
     * cleanup runs. Unknown types return null.
     */
    public Displayable createScreen(int type, boolean delayShow) {
        switch (type) {
        case 10:
            rootScreen = null;
            {
                commentScreen = new CommentScreen(this, session,
                        resources.getString("title"));
                if (!delayShow) Display.getDisplay(this).setCurrent(commentScreen);
            }
            return commentScreen;

        // Root screen: releases any comment screen and cleans up the file list before replacing
        // them.
        case 9:
            accountPrompt = null;
            deactivateForm = null;
            signupForm = null;
            emailSignupForm = null;
            statusScreen = null;
            sendScreen = null;
            if (commentScreen != null) {
                commentScreen.release();
                commentScreen = null;
            }
            if (mainScreen != null) {
                mainScreen.cleanup();
                storagePath = mainScreen.getStoragePath();
                mainScreen = null;
            }
                {
                    rootScreen = new RootScreen(this, session,
                            resources.getString("title"));
                    if (!delayShow) Display.getDisplay(this).setCurrent(rootScreen);
                }
                return rootScreen;
        // If a send screen was set, the file list takes its place; otherwise a placeholder chooser
        // is shown and MidletInitThread is started.
        case 5:
            deactivateForm = null;
            statusScreen = null;
            mainScreen = null;
            rootScreen = null;
            accountPrompt = null;
            signupForm = null;
            emailSignupForm = null;
            if (sendScreen != null) {
                        sendScreen = null;
                        mainScreen = new FileListScreen(this, session, storagePath);
                        if (!delayShow) Display.getDisplay(this).setCurrent(mainScreen);
                        return mainScreen;

            } else {
                    ItemListCanvas chooser = new ItemListCanvas(
                        resources.getString("fileselectortitle"),
                        5, false, false);
                    chooser.setEmpty(false);
                    if (!delayShow) Display.getDisplay(this).setCurrent(chooser);
                    initThread = null;
                    fileThread = null;
                    initThread = new MidletInitThread(this);
                    fileThread = new Thread(initThread);
                    initThread.start();
                    return chooser;
            }
        case 6:
            initThread = null;
            fileThread = null;
            signupForm = null;
            emailSignupForm = null;
            accountPrompt = null;

            // The send screen is chosen only when there are new items and the session holds cache
            // entry 113L; otherwise the file list is built.
            if (SendScreen.hasNewItems(session) &&
                    signupForm == null &&
                    session.hasCacheEntry(113L)) {
                sendScreen = new SendScreen(this, session);
                if (!delayShow) Display.getDisplay(this).setCurrent(sendScreen);
                return sendScreen;
            } else {
                // On platform 2, session work is paused before the file list is built when it is
                // running and SyncService.enabled is set.
                if ((SyncService.getPlatformId() == 2)
                        &&
                        (session.isPaused() == false)
                        &&
                        SyncService.enabled) {
                    this.session.pauseWork();
                    }
                mainScreen = new FileListScreen(this, session, storagePath);
                if (!delayShow) Display.getDisplay(this).setCurrent(mainScreen);
                if (emailSignupForm != null)
                    ContactSync.promptSync(mainScreen, session);
                signupForm = null;
                emailSignupForm = null;
                return mainScreen;
            }
        case 1:
            deactivateForm = null;
            if (mainScreen != null) {
                mainScreen.cleanup();
                storagePath = mainScreen.getStoragePath();
                mainScreen = null;
            }
            // Type 1 displays the account prompt even when delayShow is true.
            signupForm = new SignupForm(this, session);
            emailSignupForm = new EmailSignupForm(this, session);
            accountPrompt = new AccountPromptForm(session, this, signupForm, emailSignupForm);
            Display.getDisplay(this).setCurrent(accountPrompt);
            return accountPrompt;
        case 2:
            deactivateForm = null;
            if (mainScreen != null) {
                mainScreen.cleanup();
                storagePath = mainScreen.getStoragePath();
                mainScreen = null;
            }
            // Type 2 also rebuilds the account prompt but displays the signup form.
            signupForm = new SignupForm(this, session);
            emailSignupForm = new EmailSignupForm(this, session);
            accountPrompt = new AccountPromptForm(session, this, signupForm, emailSignupForm);
                if (!delayShow) Display.getDisplay(this).setCurrent(signupForm);
            return signupForm;
        case 3:
            signupForm = null;
            emailSignupForm = null;
            accountPrompt = null;
            if (mainScreen != null) {
                mainScreen.cleanup();
                storagePath = mainScreen.getStoragePath();
                mainScreen = null;
            }
                deactivateForm = new DeactivateForm(this, session);
                if (!delayShow) Display.getDisplay(this).setCurrent(deactivateForm);
            return deactivateForm;
        case 8:
            signupForm = null;
            emailSignupForm = null;
            accountPrompt = null;
            deactivateForm = null;
            if (mainScreen != null) {
                mainScreen.cleanup();
                storagePath =mainScreen.getStoragePath();
                mainScreen = null;
            }
            if (commentScreen != null) {
                commentScreen.release();
                commentScreen = null;
            }
                statusScreen = new StatusScreen(this, session);
                if (!delayShow) Display.getDisplay(this).setCurrent(statusScreen);
            return statusScreen;
        }
        return null;
    }

    /**
     * Receives helpScreen answers. NEED_NET starts the session either way, resuming or pausing
     * work first. NEED_PRIV exits on OK and otherwise opens help, preactivated when the session
     * state is 2, returning to helpScreen. CORRECT_URL opens pendingUrl, ignores any failure and
     * exits.
     */
    public void onResult(boolean result, Object tag) {
        if (tag == NEED_NET) {
            if (result) {
                this.session.resumeWork();
                this.session.start();
            } else {
                this.session.pauseWork();
                this.session.start();
            }
        } else if (tag == NEED_PRIV) {
            if (result) {
                exit(true);
            } else {
                showHelp(session.getState() == 2,
                        helpScreen);
            }
        } else if (tag == CORRECT_URL) {
            try {
                platformRequest(pendingUrl);
            } catch (Exception ex) {};
            exit(true);
        }
    }
    public void showScreen(Displayable next) {
        Display.getDisplay(this).setCurrent(next);
    }

    /**
     * Clears the file cache and reloads the list so the main screen is rebuilt from current files,
     * restores the screen saved at pause, and resumes session work.
     */
    public void resumeFromPause() {
        showAlert(resources.getString(RESUME_POPUP), 3000);
        this.exitScreen = null;
        if (this.mainScreen != null) {
            FileListScreen.clearFileCache();
            this.mainScreen.reloadList();
        }
        if (savedDisplay != null) {
            getDisplay().setCurrent(this.savedDisplay);
            this.savedDisplay = null;
        }
        this.session.resumeWork();
    }
}
