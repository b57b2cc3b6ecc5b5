/*
 * Shows a titled waiting screen with a logo and either a running gauge or a plain label. Cancel
 * goes back to the screen that was current when the form was built. goBack goes to returnScreen,
 * which starts as the given previous screen and becomes that captured screen after a cancel.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.ImageItem;

public class ProgressForm extends Form implements CommandListener  {
    private Gauge progressGauge;
   
    Command cancelCommand = ShoZu.getCancelCommand();
    Command exitCommand = ShoZu.getExitCommand();	
    private Display display;
    /**
     * Captured at the end of the constructor, before show replaces the current screen.
     */
    private Displayable previousScreen;
    private Displayable returnScreen;
    
    ImageItem logo;
    int mode = 1;
    int flags = 0;
    
    public void setReturnScreen(Displayable displayable) {
        returnScreen = displayable;
    }
    
    public Displayable getReturnScreen(){
        return returnScreen;
    }
    
    public ProgressForm(String title, String gaugeLabel, int mode, Display display,
            Displayable previous, boolean enableCommand){
        super(title);
        this.mode = mode;
        if(enableCommand){
            addCommand(cancelCommand);
        }
        // Device type 1 also gets an exit command.
        if(CogSyncService.getDeviceType()==1){
            addCommand(exitCommand);
        }
        setCommandListener(this);
        logo = new ImageItem("", ShoZu.logoImage, 0, "");
        append(logo);
        this.display = display;
        returnScreen=previous;
        // On this device setup only the label text is shown, and progressGauge stays null.
        if(StorageLocations.isSemcDevice() && StorageLocations.isUsingCameraDir()==true){
            append(gaugeLabel);
        }else{
          progressGauge=new Gauge(gaugeLabel, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
          append(progressGauge);
        }
        
        previousScreen = display.getCurrent();
    }
    public void show()
    {
        display.setCurrent(this);
    }
   
     public void commandAction(Command c, Displayable d) {
        if(c==cancelCommand){
            // Updating returnScreen makes a later goBack land on the same screen the cancel
            // showed.
            returnScreen = previousScreen;
            display.setCurrent(previousScreen);
        }else if(c == exitCommand){
            ShoZu.getInstance().exitApp(true);
        }
    }
     
    public synchronized void goBack(){
        display.setCurrent(returnScreen);
    }
}
