/*
 * Shows a yes/no confirmation form whose two commands report the choice and then move the display
 * on. A caller reuses one instance by calling configure to set the payload, listener, message and
 * target screens before showing it. commandAction first passes the result and payload to the
 * listener. Then, unless confirm-only mode is set, it switches to the matching target screen, or
 * asks the midlet to create screen 9 when that target is null. setOkCommand and setCancelCommand
 * swap the commands in place, so later presses are still matched by identity.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public class ConfirmForm extends Form implements CommandListener {
   /**
    * When true, commandAction only notifies the listener and leaves any screen change to it.
    */
   boolean confirmOnly;
   boolean cancelHidden;
   ResultListener listener;
   private ShoZu midlet;
   Command okCommand;
   Command cancelCommand;
   StringItem messageItem;
   Displayable okTarget;
   Displayable cancelTarget;
   Object payload;

   public ConfirmForm(ShoZu midlet) {
      super(ShoZu.localizer.getString("title"));
      this.okCommand = new Command(ShoZu.localizer.getString("yes"), Command.OK, 1);
      this.cancelCommand = new Command(ShoZu.localizer.getString("no"), Command.CANCEL, 1);
      this.listener = null;
      this.payload = null;
      this.confirmOnly = false;
      this.cancelHidden = false;
      this.midlet = midlet;
      this.addCommand(this.okCommand);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
      this.messageItem = new StringItem("", "");
      this.append(this.messageItem);
   }

   public void commandAction(Command command, Displayable displayable) {
      if(this.listener != null) {
         // The flag is true only when the press is the current okCommand object, so every other
         // command reports false.
         this.listener.onResult(command == this.okCommand, this.payload);
      }

      if(!this.confirmOnly) {
         if(command == this.okCommand) {
            if(this.okTarget == null) {
               // A null okTarget falls back to the midlet creating screen 9.
               this.midlet.createScreen(9, false);
            } else {
               this.midlet.setScreen(this.okTarget);
            }
         } else if(command == this.cancelCommand) {
            if(this.cancelTarget == null) {
               this.midlet.createScreen(9, false);
            } else {
               this.midlet.setScreen(this.cancelTarget);
            }
         }
      }

   }

   public void setCancelHidden(boolean hidden) {
      this.cancelHidden = hidden;
      if(hidden) {
         this.removeCommand(this.cancelCommand);
      } else {
         this.addCommand(this.cancelCommand);
      }

   }

   public void setCancelCommand(Command command) {
      // The old command is removed before the field is reassigned, so the form keeps a single
      // cancel command. commandAction compares by reference, so it now looks for the new object.
      this.removeCommand(this.cancelCommand);
      this.cancelCommand = command;
      this.addCommand(this.cancelCommand);
   }

   public void configure(Object payload, ResultListener listener, String label, String text, Displayable okTarget, Displayable cancelTarget, boolean confirmOnly) {
      this.payload = payload;
      this.listener = listener;
      this.okTarget = okTarget;
      this.cancelTarget = cancelTarget;
      this.confirmOnly = confirmOnly;
      // A null label or text keeps whatever an earlier configure call set on this reused form.
      if(label != null) {
         this.messageItem.setLabel(label + "\n");
      }

      if(text != null) {
         this.messageItem.setText(text);
      }

   }

   public void setOkCommand(Command command) {
      this.removeCommand(this.okCommand);
      this.okCommand = command;
      this.addCommand(this.okCommand);
   }
}
