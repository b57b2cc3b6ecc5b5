/*
 * Drives account activation through the session's events. submitSignup, or the submit command,
 * enqueues a type 1 DataEvent carrying the configured id and shows the pre-activation screen. The
 * first type 1 event marks the form registered, merges five initial records and enqueues a type 7
 * event. Later type 6 events for class 1538 are counted, and the fifth one finishes signup. Type
 * 12 events report errors. The registered and editing flags are shared between event callbacks and
 * command handlers. Cancelling while editing pauses the session, and cancelling the edit resumes
 * it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class SignupForm extends Form implements CommandListener, TaskListener
{

    ShoZu app = null;
    CogSyncService session = null;
    Command submitCommand = null;
    Command backCommand = null;
    Command skipCommand = ShoZu.getYesCommand();
    Command cancelCommand = ShoZu.getNoCommand();
    Command cancelSignupCommand = ShoZu.getCancelCommand();
    Command retryCommand = ShoZu.getYesCommand();
    Command cancelEditCommand = ShoZu.getNoCommand();
    Command activateCommand = ShoZu.makeDefaultCommand(ShoZu.localizer.getString("activate"));
    /**
     * Nothing in this class clears this flag, so after the first type 1 event, later type 1 events
     * do not merge the records again.
     */
    private boolean registered = false;
    private boolean editing = false;
    /**
     * Counts class 1538 objects seen after registration. No code here resets it.
     */
    private int confirmCount = 0;
    private StringItem resultItem;
    public StringItem statusItem = null;
    private StringItem emptyItem = new StringItem(MarkupForm.labelPrefix, "");
    Command okCommand = new Command(ShoZu.localizer.getString("ok"),
            Command.OK,
            1);

    public SignupForm(ShoZu app, CogSyncService session)
    {
        super(ShoZu.localizer.getString("signuptitle"));
        this.app = app;
        this.session = session;
        this.setCommandListener(this);
    }

    /**
     * After this runs, the OK command removes this listener and moves to screen 9.
     */
    private void finishSignup()
    {
        editing = false;
        this.removeCommand(activateCommand);
        this.removeCommand(cancelSignupCommand);
        this.addCommand(okCommand);
        SignInForm.showActivationInfo(this);
        ShoZu.localizer.loadLocales(session);
    }

    /**
     * Type 1 and type 6 events are only handled in their matching registration state; type 12 is
     * handled in either state.
     */
    public void onEventWithData(int type, Object source, Object param)
    {
        if ((type == 1) && !registered)
        {
            registered = true;

            // merge the initial records and request a sync
            session.mergeObject(new SettingsRecord(SyncProtocol.serviceId).getRecord());
            session.mergeObject(new AccountRecord(SyncProtocol.serviceId).getRecord());
            session.mergeObject(new ServiceRecord(SyncProtocol.serviceId).getRecord());
            session.mergeObject(new DestinationRecord(SyncProtocol.serviceId).getRecord());
            session.mergeObject(new TitledRecord(SyncProtocol.serviceId).getRecord());
            session.enqueue(new DataEvent(7, null));
        }
        else if ((type == 6) && registered)
        {
            // 1538 is ServiceRecord's class id, so this counts service records arriving from the
            // session.
            if (((CogObject)param).getClassId() == 1538)
            {
                confirmCount++;
                // The test is == rather than >=, so finishSignup runs once, on the fifth record;
                // later records push the count past 5 without calling it again.
                if (confirmCount == 5)
                {
                    // activation complete
                    finishSignup();
                }
            }
        }
        else if (type == 12)
        {
            this.removeCommand(activateCommand);
            if (registered)
            {
                // After registration, codes 4000 and 5004 are ignored; a text is always shown.
                // Before registration, every error shows the message and resets.
                if (!(param instanceof ServerError) ||
                    ((((ServerError)param).getCode() != 4000L) &&
                    (((ServerError)param).getCode() != 5004L)))
                {
                    SignInForm.showActivationError(this, param.toString(), activateCommand);
                    resetState();
                }
            }
            else
            {
                SignInForm.showActivationError(this, param.toString(), activateCommand);
                resetState();
            }
        }
    }

    public void onEvent(int type, Object source)
    {
    }

    /**
     * parseInt throws NumberFormatException if "configid" is not numeric. That happens after
     * resumeWork and addListener have already run but before anything is enqueued.
     */
    public void submitSignup() throws NumberFormatException
    {
        editing = true;
        session.resumeWork();
        session.addListener(this);
        DataEvent de = new DataEvent(1, new ActivationInfo(2L,
                Integer.parseInt(ShoZu.settingsStore.getString("configid")),
                "",
                "",
                " "));
        session.enqueue(de);
        SignInForm.showPreActivation(this, emptyItem, session, cancelSignupCommand);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == submitCommand)
        {
            this.removeCommand(submitCommand);
            this.removeCommand(backCommand);
            editing = true;
            session.resumeWork();
            session.addListener(this);
            DataEvent de = new DataEvent(1, new ActivationInfo(2L,
                    Integer.parseInt(ShoZu.settingsStore.getString("configid")),
                    "",
                    "",
                    " "));
            session.enqueue(de);
            SignInForm.showPreActivation(this, emptyItem, session, cancelSignupCommand);
        }
        else if (c == backCommand)
        {
            app.createScreen(1, false);
        }
        else if ((c == okCommand) || (c == cancelCommand))
        {
            // The listener is removed before the screen changes, so later session events no longer
            // reach this form.
            session.removeListener(this);
            app.createScreen(9, false);
        }
        else if (c == activateCommand)
        {
            onActivate();
        }
        else if (c == cancelEditCommand)
        {
            // This undoes a cancel: the pre-activation screen returns and the session, which
            // cancelSignup paused, is resumed.
            this.removeCommand(retryCommand);
            this.removeCommand(cancelEditCommand);
            SignInForm.showPreActivation(this, emptyItem, session, cancelSignupCommand);
            editing = true;
            session.resumeWork();
        }
        else if (c == retryCommand)
        {
            goBack();
        }
        else if (c == skipCommand)
        {
        }
        else if (c == cancelSignupCommand)
        {
            cancelSignup();
        }
    }

    /**
     * The session is refreshed, resumed only if it is paused, and then sent a type 10 event.
     */
    private void resetState()
    {
        editing = false;
        session.refresh();
        if (session.isPaused())
        {
            session.resumeWork();
        }
        session.enqueue(new DataEvent(10, null));
    }

    private void onActivate()
    {
        goBack();
    }

    private void goBack()
    {
        session.removeListener(this);
        resetState();
        app.createScreen(1, false);
    }

    /**
     * While a request is in progress, the session is paused and the user is offered retry or
     * cancel-edit. Otherwise the form simply goes back to screen 1.
     */
    private void cancelSignup()
    {
        this.removeCommand(cancelSignupCommand);
        this.removeCommand(activateCommand);
        if (editing)
        {
            session.pause();
            editing = false;
            this.deleteAll();
            resultItem = new StringItem(MarkupForm.labelPrefix, ShoZu.localizer.getString("cancelact"));
            this.append(resultItem);
            this.addCommand(retryCommand);
            this.addCommand(cancelEditCommand);
        }
        else
        {
            goBack();
        }
    }
}
