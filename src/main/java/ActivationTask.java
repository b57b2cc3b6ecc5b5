/*
 * When run, switches the owning SignupForm to its activated state: it clears the form, swaps the
 * OK and Cancel menu entries for one OK command, shows the activation text and cancels the form's
 * timeout timer.
 */
import java.util.TimerTask;

class ActivationTask extends TimerTask {
    private final SignupForm owner;

    ActivationTask(SignupForm owner) {
        this.owner = owner;
    }

    public void run() {
        owner.activated = true;
        owner.deleteAll();
        SignupForm.getMainMenu(owner).removeChild(SignupForm.getOkMenuItem(owner));
        SignupForm.getMainMenu(owner).removeChild(SignupForm.getCancelMenuItem(owner));
        owner.addCommand(owner.okCommand);
        owner.statusItem.setLabel("");
        owner.statusItem.setText(SnapMIDlet.resources.getString("activatedtext"));
        owner.append(owner.statusItem);
        owner.timeoutTimer.cancel();

    }
}
