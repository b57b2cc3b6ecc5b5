/*
 * Shows a form asking the user to confirm deactivation, then turns it into a progress view. On the
 * yes command it clears the manager's queue, resumes the manager if paused and enqueues a
 * DataEvent with code 6. It then swaps the yes and no commands for exit and shows the manager's
 * current status text. The form registers as a listener on the manager when built. It detaches on
 * close or back (which open screen 8), on the cancel command (which opens screen 1), or when an
 * event with data arrives with reason 2.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/** Asks the user to confirm the deactivation and shows its progress.
 */
public class DeactivateForm extends Form implements CommandListener, TaskListener {
    StringItem warnItem = new StringItem(MarkupForm.labelPrefix,ShoZu.localizer.getString("deactivatewarn"));
    StringItem progressItem = new StringItem(MarkupForm.labelPrefix,ShoZu.localizer.getString("deactivatingtitle"));

    private CogSyncService manager = null;

    Command deactivateCommand = ShoZu.getYesCommand();
    Command backCommand = ShoZu.getBackCommand();
    Command cancelCommand = ShoZu.getOkCommand();
    Command closeCommand = ShoZu.getNoCommand();
    Command exitCommand = ShoZu.getExitCommand();

    ShoZu midlet;
    
    public DeactivateForm(ShoZu midlet, CogSyncService manager) {
        super(ShoZu.localizer.getString("deactivationtitle"));

        this.manager = manager;
        this.midlet = midlet;

        // Registered here, so manager events reach the form from construction until one of the
        // paths in commandAction or onEventWithData removes it.
        manager.addListener(this);

        setCommandListener(this);
        addCommand(deactivateCommand);
        addCommand(closeCommand);
        append(warnItem);
    }
    
    /** Listens to the items in the screen.
     * Calls the midlet.
    */
    public void commandAction(Command command, Displayable displayable) {
        if(command == this.exitCommand) {
            midlet.exitApp(false);
        } else if (command == closeCommand || command == backCommand) {
            manager.removeListener(this);
            midlet.createScreen(8, false);
        } else if (command == deactivateCommand) {
            // The queue is cleared and a paused manager resumed before event 6 is enqueued, so the
            // event does not wait behind earlier work in a paused queue.
            manager.clearQueue();
            if (manager.isPaused())
                manager.resumeWork();
            manager.enqueue(new DataEvent(6, null));

            removeCommand(deactivateCommand);
            removeCommand(closeCommand);
            addCommand(exitCommand);

            deleteAll();
            append(progressItem);
            // Device types 2 and 17 get a full-width spacer one pixel high as the line break;
            // other devices get a newline string.
            if (CogSyncService.getDeviceType() != 2
                && CogSyncService.getDeviceType() != 17)
                append("\n");
            else
                append(new Spacer(getWidth(), 1));
            StringItem statusText = new StringItem(MarkupForm.labelPrefix, ShoZu.localizer.getString("status"));
            statusText.setFont(PagedListCanvas.boldFont);
            append(statusText);
            if (CogSyncService.getDeviceType() != 2
                && CogSyncService.getDeviceType() != 17)
                append("\n");
            else
                append(new Spacer(getWidth(), 1));
            // The same warnItem is reused: its warning text is replaced by the manager's status
            // and it is appended again after deleteAll.
            warnItem.setText(manager.currentStatusText());
            append(warnItem);
        } else if (command == cancelCommand) {
            midlet.createScreen(1, false);
            manager.removeListener(this);
        }
    }

    public void onEvent(int reason, Object param) {
    }

    public void onEventWithData(int reason, Object param, Object successParam) {
        // Only reason 2 detaches the form; other reasons, and every onEvent call, are ignored.
        if (reason == 2)
            manager.removeListener(this);
    }
}
