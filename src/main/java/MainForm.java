/*
 * Start form shown before sign-in, with legal text and Continue and Options commands. Continue
 * starts signup: it registers the signup form with the session, calls submitSignup and switches to
 * that form. The options menu opens the user or privacy URL, shows about or help, exits, or moves
 * to the sign-in form. buildMenu runs again before each switch to another form, so the menu and
 * status text are rebuilt for when this form is shown again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class MainForm extends Form implements CommandListener, MenuListener
{

    Command nextCommand = ShoZu.getContinueCommand();
    Command exitCommand = ShoZu.getExitCommand();
    /**
     * yesCommand and noCommand are never added here; buildMenu only removes them, and the no
     * branch of commandAction does nothing.
     */
    Command yesCommand = ShoZu.getYesCommand();
    Command noCommand = ShoZu.getNoCommand();
    Command menuCommand = ShoZu.getOptionsCommand();
    private MenuScreen menuDisplay = null;
    private MenuItem mainMenu = null;
    private StringItem statusItem;
    private ShoZu app;
    private SignInForm signInForm;
    private SignupForm signupScreen;
    private CogSyncService session;

    public MainForm(CogSyncService session, ShoZu app,
            SignInForm signInForm,
            SignupForm signupScreen)
    {
        super(ShoZu.localizer.getString("title"));

        this.session = session;
        this.app = app;
        this.signInForm = signInForm;
        this.signupScreen = signupScreen;

        // The options menu is displayed through this MenuScreen on the app's display.
        menuDisplay = new MenuScreen(app.getDisplay());
        buildMenu();

        this.setCommandListener(this);
    }

    /**
     * Builds the menu and the text afresh, so a return to this form shows each of them once.
     */
    private void buildMenu()
    {
        mainMenu = new MenuItem(this,
                ShoZu.localizer.getString("mainm"), null,
                null, null);
        this.deleteAll();
        mainMenu.addChild(new MenuItem(1,
                null, ShoZu.localizer.getString("signuptext3"), null,
                null, this));
        mainMenu.addChild(new MenuItem(2,
                null, ShoZu.localizer.getString("signuptext4"), null,
                null, this));
        mainMenu.addChild(new MenuItem(3,
                null, ShoZu.localizer.getString("existusr"), null,
                null, this));
        mainMenu.addChild(new MenuItem(4,
                null, ShoZu.localizer.getString("about"), null,
                null, this));
        mainMenu.addChild(new MenuItem(5,
                null, ShoZu.localizer.getString("help"), null,
                null, this));
        mainMenu.addChild(new MenuItem(6,
                null, ShoZu.localizer.getString("exit"), null,
                null, this));
        statusItem = new StringItem(MarkupForm.labelPrefix,
                ShoZu.localizer.getString("signuplegal"));
        // Under the MIDP rules, adding a command that is already on the screen has no effect, so
        // repeated buildMenu calls leave a single Continue and a single Options command.
        this.removeCommand(yesCommand);
        this.removeCommand(noCommand);
        this.addCommand(nextCommand);
        this.addCommand(menuCommand);
        this.append(statusItem);
    }

    public void commandAction(Command c, Displayable d)
    {
        // Order matters: signupScreen becomes a session listener before submitSignup enqueues the
        // activation request, and it is shown after that request is queued.
        if (c == nextCommand)
        {
            buildMenu();
            session.addListener(signupScreen);
            signupScreen.submitSignup();
            app.setScreen(signupScreen);
        }
        else if (c == noCommand)
        {
        }
        else if (c == menuCommand)
        {
            menuDisplay.show(mainMenu);
        }
        else if (c == exitCommand)
        {
            // The exit command passes false, the same as the menu's exit choice here; ExitForm
            // passes true.
            app.exitApp(false);
        }
    }

    /**
     * Entries are matched by their localized label text rather than by the ids 1 to 6 set in
     * buildMenu.
     */
    public void onMenuAction(MenuItem e)
    {
        if (e.getLabel().equals(ShoZu.localizer.getString("exit")))
        {
            app.exitApp(false);
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("about")))
        {
            app.showAbout(this);
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("help")))
        {
            // This passes true as the first argument, where ExitForm passes false for the same
            // help call.
            app.openHelp(true, this);
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("signuptext3")))
        {
            app.openUrl(ShoZu.localizer.getString("userurl"), this);
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("signuptext4")))
        {
            app.openUrl(ShoZu.localizer.getString("privacyurl"), this);
        }
        else if (e.getLabel().equals(ShoZu.localizer.getString("existusr")))
        {
            buildMenu();
            // The sign-in form is made current first: setCurrentItem alone does not switch
            // screens on every host. Device types 2 and 17 move focus to hintItem; the others
            // move it to usernameField.
            app.setScreen(signInForm);
            if (CogSyncService.getDeviceType() == 2 ||
                CogSyncService.getDeviceType() == 17)
            {
                app.getDisplay().setCurrentItem(signInForm.hintItem);
            }
            else
            {
                app.getDisplay().setCurrentItem(signInForm.usernameField);
            }
        }
    }
}
