/*
 * Sign-in form that collects credentials and drives activation through the sync manager. Choosing
 * OK from the popup menu calls submitCredentials, which queues a DataEvent 1 carrying
 * ActivationInfo. The manager's reason 0 then shows the progress screen. Reason 1 with the
 * required fields filled merges five records and enqueues event 7, once. Reason 6 counts objects
 * of class 1538 and shows success at the fifth. Reason 12 shows an error unless the code is
 * filtered. The flags busy and requestSent, plus confirmCount, are shared by these paths, and
 * initComponents resets them whenever the form is rebuilt.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SignInForm extends Form implements CommandListener, TaskListener, 
    MenuListener, ItemCommandListener {
    /** Item used to communicate with the user: display status of 
     * network calls etc.
     */
    StringItem statusItem = new StringItem(MarkupForm.labelPrefix,"");

    /** Item for password input.
     */
    TextField passwordField = new TextField("","",50,TextField.PASSWORD);

    /** Item for user input.
    */
    TextField usernameField = new TextField("","",50,TextField.NON_PREDICTIVE);

    /**
     * Appended only when the signphone setting is on; its text counts only toward the non-empty
     * checks.
     */
    TextField phoneField = new TextField("","",50,TextField.PHONENUMBER);

    public StringItem hintItem = null;

    /**
     * Read from the Cog-Username and Cog-Password app properties. When both exist, the password
     * field shows "***" instead of the saved password.
     */
    String savedUsername = null;
    String savedPassword = null;

    /** The main menu which is displayed as a popup menu.
     */
    private MenuScreen navigator = null;

    private MenuItem mainMenu = null;
    private MenuItem exitItem = null;
    private MenuItem cancelItem = null;
    private MenuItem okItem = null;
    private MenuItem activateItem = null;

    /** The command used to display the popup options menu.
     */
    private final Command optionsCommand = ShoZu.getOptionsCommand();

    /** Shown once the activation has succeeded.
    */
    Command okCommand = ShoZu.getOkCommand();

    /** The command used to stop all network communications that are
    * in progress.
    */
    Command cancelCommand = ShoZu.getCancelCommand();

    /** Shown after an activation error to restart the form.
    */
    Command activateCommand = ShoZu.makeDefaultCommand(ShoZu.localizer.getString("activate"));
    /** Shown after a running activation has been cancelled.
    */
    Command retryCommand = ShoZu.getYesCommand();

    /** Shown after a running activation has been cancelled.
    */
    Command doneCommand = ShoZu.getNoCommand();

    /**
     * Has an empty label and is added only when the camera directory is in use or the Sony
     * Ericsson release is above 3.
     */
    Command helpCommand = ShoZu.makePositiveCommand("");

    /**
     * Counts reason-6 objects of class 1538 received after the request is sent; reaching exactly 5
     * shows success.
     */
    private int confirmCount = 0;

    private CogSyncService activationManager = null;
    /**
     * Holds the last activation request queued by submitCredentials.
     */
    private DataEvent pendingRequest = null;

    ShoZu midlet;

    /**
     * Set on the first qualifying reason 1, so the records are merged and event 7 is queued once
     * per form build. It also gates reason-6 counting and the error-code filtering.
     */
    boolean requestSent;

    /**
     * True from submission until success, error, cancel or abort; cancelActivation uses it to
     * choose between pausing and leaving.
     */
    private boolean busy;

    public SignInForm(ShoZu midlet, CogSyncService activationManager) {
        super(ShoZu.localizer.getString("signintitle"));

        this.activationManager = activationManager;

        this.midlet = midlet;
        
        // Exceptions while building are swallowed, which can leave the form partly built.
        try {
            initComponents();
        } catch(Exception e) { }
    }

    /** Sets up the individual components of the activation wizard form and adds
     * them to the screen.
    */
    private void initComponents() {
        // Also run by restartForm after deleteAll, so both flags, the count, the menu and every
        // item are rebuilt each time.
        requestSent = false;
        busy = false;
        confirmCount = 0;

        navigator = new MenuScreen(midlet.getDisplay());

        mainMenu = new MenuItem(this, ShoZu.localizer.getString("mainm"), null, null, null);
        
        // okItem and activateItem share id 0, but onMenuAction dispatches by label, so ids do not
        // decide which action runs.
        okItem = new MenuItem(0, null, ShoZu.localizer.getString("ok"),
                null, null, this);
        activateItem = new MenuItem(0, null, ShoZu.localizer.getString("activate"),
            null, null, this);
        mainMenu.addChild(okItem);
        
        cancelItem =
            new MenuItem(1, null, ShoZu.localizer.getString("cancel"), 
                        null, null, this);
        mainMenu.addChild(cancelItem);

        mainMenu.addChild(new MenuItem(2, null,
            ShoZu.localizer.getString("about"), null, null, this));

        
        mainMenu.addChild(new MenuItem(3, null,
                                    ShoZu.localizer.getString("help"), null,
                                    null, this));
        
        exitItem = new MenuItem(4, null, ShoZu.localizer.getString("exit"), 
                                null, null, this);
        mainMenu.addChild(exitItem);

        setCommandListener(this);
        
        // Device types 2 and 17 get no form-level options command. Their options command is
        // attached to "\r" items after labels and the hint, and handled by commandAction(Command,
        // Item).
        if (CogSyncService.getDeviceType() != 2
            && CogSyncService.getDeviceType() != 17) {
            this.addCommand(optionsCommand);
        }

        if (StorageLocations.isUsingCameraDir()
            || CogSyncService.getSonyEricssonRelease() > 3) {
            this.addCommand(helpCommand);
        }

        savedUsername = midlet.getAppProperty("Cog-Username");
        savedPassword = midlet.getAppProperty("Cog-Password");

        if (savedUsername == null || savedPassword == null) {
            usernameField.setString("");
            passwordField.setString("");
        } else {
            usernameField.setString(savedUsername);
            passwordField.setString("***");
        }
        
        // Each field is shown only when its setting is on, so the same flags decide what the OK
        // and reason-1 checks require.
        if (ShoZu.settingsStore.getBoolean("signuser")) {
            if (CogSyncService.getDeviceType() == 2
                || CogSyncService.getDeviceType() == 17) {
                StringItem sItem = new StringItem("", ShoZu.localizer.getString("username") + ":");
                sItem.setFont(PagedListCanvas.boldFont);
                append(sItem);
                
                Item item = new StringItem("", "\r");
                item.addCommand(optionsCommand);
                item.setItemCommandListener(this);
                append(item);
            } else {
                usernameField.setLabel(ShoZu.localizer.getString("username") 
                    + MarkupForm.labelSuffix);
            }
            append(usernameField);
        }
        
        if (ShoZu.settingsStore.getBoolean("signpassword")) {
            if (CogSyncService.getDeviceType() == 2
                || CogSyncService.getDeviceType() == 17) {
                StringItem sItem = new StringItem("", ShoZu.localizer.getString("password") + ":");
                sItem.setFont(PagedListCanvas.boldFont);
                append(sItem);
                
                Item item = new StringItem("", "\r");
                item.addCommand(optionsCommand);
                item.setItemCommandListener(this);
                append(item);
            } else {
                passwordField.setLabel(ShoZu.localizer.getString("password") 
                    + MarkupForm.labelSuffix);
            }
            
            passwordField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
            append(passwordField);
        }

        if (ShoZu.settingsStore.getBoolean("signphone")) {
            phoneField.setLabel(ShoZu.localizer.getString("phonenumber") 
                + MarkupForm.labelSuffix);
            append(phoneField);
        }

        // The spacer height is the font height divided by 6, for example 18 gives 3. Unlike
        // showPreActivation, this can be 0 for small fonts.
        int defFont=Font.getDefaultFont().getHeight();
        int div = 6;

        append(new Spacer(this.getWidth(),defFont / div));
        if (CogSyncService.getDeviceType() == 2
            || CogSyncService.getDeviceType() == 17) {
            append(ShoZu.localizer.getString("signintext"));
            
            Item item = new StringItem("", "\r");
            item.addCommand(optionsCommand);
            item.setItemCommandListener(this);
            append(item);
            hintItem = (StringItem)item;
        } else {
            append(ShoZu.localizer.getString("signintext"));
        }
    }
    
    public void commandAction(Command comm, Item item) {
        if (comm == optionsCommand)
            navigator.show(mainMenu);
    }

    public void onMenuAction(MenuItem item) {
        if (item.getLabel().equals(ShoZu.localizer.getString("exit"))) {
            midlet.exitApp(false);
        } else if (item.getLabel().equals(ShoZu.localizer.getString("ok"))) {
            // A field must be non-empty only when its setting is on; disabled fields count as
            // filled.
            if ((ShoZu.settingsStore.getBoolean("signuser")?usernameField.getString().length()>0:true) &&
                (ShoZu.settingsStore.getBoolean("signpassword")?passwordField.getString().length()>0:true) &&
                (ShoZu.settingsStore.getBoolean("signphone")?phoneField.getString().length()>0:true)) {
                    // If the username still equals the saved one, the "***" placeholder is
                    // replaced by the saved password before submitting.
                    if (savedUsername != null
                        && usernameField.getString().equals(savedUsername))
                        passwordField.setString(savedPassword);
                    
                    submitCredentials(usernameField.getString(), passwordField.getString());
            } else {
                midlet.showAlert(ShoZu.localizer.getString("emptyfields"), 
                    5000,this);
            }
        }
        else if (item.getLabel().equals(ShoZu.localizer.getString("help"))) {
            midlet.openHelp(true, this);
        } else if (item.getLabel().equals(ShoZu.localizer.getString("about"))) {
            midlet.showAbout(this);
        } else if (item.getLabel().equals(ShoZu.localizer.getString("cancel"))) {
            cancelActivation();
        } else if (item.getLabel().equals(ShoZu.localizer.getString("activate"))) {
            restartForm();
        }
    }
    /** Submits the username and password for activation: an activation
     * request is queued on the data manager.
     */
    private void submitCredentials(String username, String password) 
            throws NumberFormatException {
        
        // Strips out the line breaks (may have been added by the form to fit
        // the text label) from the username
        username = username.replace('\n', ' ');
        // Strips out any trailing spaces from the username
        String loginUsername = username.trim();
        // The manager is resumed and this form registered before the request is enqueued, so
        // replies reach the form.
        activationManager.resumeWork();
        activationManager.addListener(this);

        // configid is parsed with Integer.parseInt; a non-numeric value throws
        // NumberFormatException out of onMenuAction.
        pendingRequest = new DataEvent(1,
            new ActivationInfo(Integer.parseInt(ShoZu.settingsStore.getString("configid")), loginUsername, password, loginUsername));
        // The progress screen is asked for first, so that a quick reply's error cannot come
        // before it and be covered by it.
        activationManager.addObserver(new ActionEvent(0));
        activationManager.enqueue(pendingRequest);

        // OK, options and help are removed so the user cannot submit again while busy; cancel
        // arrives with the progress screen.
        busy = true;
        mainMenu.removeChild(okItem);
        removeCommand(optionsCommand);
        removeCommand(helpCommand);
    }

    /** Cancels work on the data manager.
     */
    private void cancelActivation() {
        // While busy, the manager is paused and a cancelled message offers retry and done.
        // Otherwise the form detaches, aborts activation and opens screen 1.
        if (busy) {
            activationManager.pause();            
            busy = false;
            deleteAll();
            removeCommand(activateCommand);
            removeCommand(cancelCommand);
            statusItem.setText(ShoZu.localizer.getString("cancelact"));
            append(statusItem);
            addCommand(retryCommand);
            addCommand(doneCommand);
        } else {

            activationManager.removeListener(this);
            abortActivation();
            midlet.createScreen(1, false);
        }
    }

    /** Listens to the items in the screen.
    * Calls the midlet.
    */
    public void commandAction(Command command, Displayable displayable) {
        // The form detaches from the manager before opening screen 9 after success.
        if(command == this.okCommand) {
            activationManager.removeListener(this);
            midlet.createScreen(9, false);
        } else if (command == activateCommand) {
            restartForm();
        } else if (command == optionsCommand) {
            navigator.show(mainMenu);
        } else if (command == doneCommand) {
            removeCommand(retryCommand);
            removeCommand(doneCommand);
            showPreActivation(this, statusItem, activationManager, cancelCommand);
            busy = true;
            activationManager.resumeWork();
            
        } else if (command == retryCommand) {
            // The retry command clears busy first, so cancelActivation takes its leaving branch.
            busy = false;
            cancelActivation();
        } else if (command == cancelCommand) {
            cancelActivation();
        }
    }

    /**
     * abortActivation runs first, then all commands are removed and the items cleared.
     * initComponents re-adds commands as its conditions allow and resets the flags and count.
     */
    private void restartForm() {
        abortActivation();
        removeCommand(activateCommand);
        removeCommand(cancelCommand);
        removeCommand(helpCommand);
        removeCommand(optionsCommand);
        deleteAll();
        initComponents();
    }

    /**
     * The manager is refreshed, resumed if paused, and given event 10, so the abort event is not
     * left waiting in a paused queue.
     */
    private void abortActivation() {
        busy = false;
        activationManager.refresh();

        if (activationManager.isPaused())
            activationManager.resumeWork();
        activationManager.enqueue(new DataEvent(10, null));
    }

    public void onEvent(int reason, Object param) {
        // Reason 0 answers the ActionEvent(0) observer registered in submitCredentials.
        if (reason == 0) {
            showPreActivation(this, statusItem, activationManager, cancelCommand);
        }
    }

    /** Listens to the various events launched by the data manager.
     * These events occur as the progress of the various data manager tasks.
     */
    public void onEventWithData(int reason, Object param, Object successParam) {

        if (reason == 1) {
            // Same required-field rule as OK; the check guards only the requestSent test below.
            if (((usernameField.getString().length()>0)||
                !ShoZu.settingsStore.getBoolean("signuser"))
                &&  
                ((passwordField.getString().length()>0)||
                !ShoZu.settingsStore.getBoolean("signpassword"))
                &&
                ((phoneField.getString().length()>0)||
                !ShoZu.settingsStore.getBoolean("signphone")))
            if (!requestSent) {
                requestSent = true;
                // Five records for SyncProtocol.serviceId are merged before event 7 is queued;
                // return skips the other branches.
                activationManager.mergeObject(new SettingsRecord(SyncProtocol.serviceId).getRecord());
                activationManager.mergeObject(new AccountRecord(SyncProtocol.serviceId).getRecord());
                activationManager.mergeObject(new ServiceRecord(SyncProtocol.serviceId).getRecord());
                activationManager.mergeObject(new DestinationRecord(SyncProtocol.serviceId).getRecord());
                activationManager.mergeObject(new TitledRecord(SyncProtocol.serviceId).getRecord());

                activationManager.enqueue(new DataEvent(7, null));
                return;
            }    
        } else if (reason == 6 && requestSent) {
            // Only objects with class id 1538 count. Because the test is ==, a sixth or later
            // object raises the count without repeating success.
            if (((CogObject)successParam).getClassId() == 1538L) {

                    ++confirmCount;
                    
                    if (confirmCount == 5)
                        showSuccess();
                } 
        } else if (reason == 12) {
            // Reason 12 carries a ServerError or a text; codes 4000 and 5004 are ignored once the
            // request is sent, and 5004 before.
            if (requestSent) {
                if (!(successParam instanceof ServerError)
                    || (((ServerError)successParam).getCode() != 4000L
                    && ((ServerError)successParam).getCode() != 5004L))
                showError(successParam.toString());
            } else if (!(successParam instanceof ServerError)
                    || ((ServerError)successParam).getCode() != 5004L)
                showError(successParam.toString());
        }
    }

    /** Displays an error message indicating that the data manager was unable to
     * activate the application for the user.
     */
    private void showError(String error) {
        // The manager's queue and busy are cleared before the error screen offers "activate" to
        // restart.
        activationManager.clearQueue();
        busy = false;
        showActivationError(this, error, activateCommand);
    }

    
    /** Displays the help message indicating that the application activated
     * successfully for this user.
     */
    private void showSuccess() {
        // Success removes every command but ok, shows the activation text, then loads locales from
        // the manager.
        busy = false;
        deleteAll();
        removeCommand(optionsCommand);
        removeCommand(helpCommand);
        removeCommand(cancelCommand);
        removeCommand(activateCommand);
        addCommand(okCommand);
        showActivationInfo(this);
        
        ShoZu.localizer.loadLocales(activationManager);
    }

    /** Shows the 'pre-activation' screen.
     */
    public static void showPreActivation(Form aForm, StringItem statusItem, CogSyncService activationManager,
        Command cancelCommand) {
        aForm.deleteAll();

        aForm.addCommand(cancelCommand);
        int defFont=Font.getDefaultFont().getHeight();
        int div = 6;

        // Clamped to at least 1: a font height of 5 gives 5/6 = 0, so the spacing becomes 1.
        int lineSpacing = (defFont / div == 0) ? 1 : defFont / div;
 
        StringItem item = new StringItem(MarkupForm.labelPrefix,ShoZu.localizer.getString("preatext1"));
        item.setFont(PagedListCanvas.boldFont);
        aForm.append(item);
        aForm.append(new Spacer(aForm.getWidth(),lineSpacing));

        aForm.append(ShoZu.localizer.getString("preatext2"));
        
        aForm.append(new Spacer(aForm.getWidth(),lineSpacing));
        // The gauge is non-interactive and indefinite (maximum -1), running continuously. Its
        // label is null on device type 10 and empty otherwise.
        aForm.append(new Gauge(CogSyncService.getDeviceType() == 
                    10 ? null: "", false, -1,
                    Gauge.CONTINUOUS_RUNNING));
        
        statusItem.setText(ShoZu.localizer.getString("activating"));
        aForm.append(statusItem);
    }

    /** Screen displayed upon activation failure.
     */
    public static void showActivationError(Form aForm, String error, Command activateCommand) {
        aForm.deleteAll();
        // Error screen: a bold heading, a device-specific line break, the error text, and the
        // activate command for restarting.
        StringItem statusItem = new StringItem(MarkupForm.labelPrefix,ShoZu.localizer.getString("activationerror") + ":");
        statusItem.setFont(PagedListCanvas.boldFont);
        aForm.append(statusItem);
        if (CogSyncService.getDeviceType() != 2
            && CogSyncService.getDeviceType() != 17)
            aForm.append("\n");
        else
            aForm.append(new Spacer(aForm.getWidth(), 1));
        aForm.append(error);
        aForm.addCommand(activateCommand);
    }

    /**
     * Clears the form and shows three localized activation texts separated by spacers at least one
     * pixel high.
     */
    public static void showActivationInfo(Form aForm) {
            aForm.deleteAll();
            
            int defFont=Font.getDefaultFont().getHeight();
            int div = 6;

            int lineSpacing = (defFont / div == 0) ? 1 : defFont / div;
            StringItem item = new StringItem(MarkupForm.labelPrefix,"");
            item.setText(ShoZu.localizer.getString("atext1"));
            item.setFont(PagedListCanvas.boldFont);
            aForm.append(item);
            aForm.append(new Spacer(aForm.getWidth(), lineSpacing));
            aForm.append(ShoZu.localizer.getString("atext2"));
            aForm.append(new Spacer(aForm.getWidth(), lineSpacing));
            aForm.append(ShoZu.localizer.getString("atext3"));
    }
}
