/*
 * Shows a full-screen splash image with a progress bar and message drawn near the bottom. The
 * constructor tries a size-named image first, then a class-specific one, then a generic one. show
 * stores the screen to return to, then either dismisses at once or sets progress to 90 and
 * schedules a one-shot task. dismiss cancels the timer, sets progress to 100, leaves full-screen
 * mode and hands the display to the stored screen. setMessage and setProgress raise
 * repaintPending, and paint lowers it.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This screen displays the opening splash screen.
 */
public class SplashScreen extends Canvas {
    private Displayable returnScreen;
    private Timer timer = new Timer();
    private Image splashImage = null;
    int imageHeight;
    int imageWidth;
    int screenHeight;
    int screenWidth;
    int progress;
    boolean painted = false;
    boolean repaintPending = false;
    private String message = null;
    private static Font messageFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int cellDivisor = 8;
    private int cellSpan = 6;

    public SplashScreen() {
        progress = 0;
        // Screen class 0 uses a finer grid; at 240 pixels wide the bar is 20*10 = 200 pixels from
        // x = 20, against 30*6 = 180 from x = 30 by default.
        if (CogSyncService.getScreenClass() == 0 ) {
        	cellDivisor = 12;
        	cellSpan = 10;
        }
        setFullScreenMode (true);

        // Full-screen mode is set first so the size in the name, such as
        // "/resources/240x320_splash.jpg", matches the drawable area.
        splashImage = ShoZu.loadScaledImage(
			"/resources/"+getWidth()+"x"+getHeight() + "_splash"+".jpg",
			getWidth(), getHeight());


	 	// Each fallback runs only if the earlier load gave null; any screen class reaches the
	 	// generic image last.
	 	if (CogSyncService.getScreenClass() == 0){
 			if (splashImage == null) {
          			splashImage = ShoZu.loadScaledImage(
				"/resources/lres/splash.jpg", getWidth(), getHeight());
 			}
  	    } else if (CogSyncService.getScreenClass() == 2){
 			if (splashImage == null) {
          			splashImage = ShoZu.loadScaledImage(
				"/resources/hres/splash.jpg", getWidth(), getHeight());
 			}

	    }
		if (splashImage == null) {
			splashImage = ShoZu.loadScaledImage(
						"/resources/splash.jpg", getWidth(), getHeight());
		}
    }

    /**
     * Show progress and set up a timer task, or dismiss the splash at once on some devices.
     */
    public void show(Displayable previousScreen) {
        //The screen shown when the splash is dismissed
        returnScreen = previousScreen;
    	// Device types 10 and 1 skip the splash; dismiss needs returnScreen, which is why it is
    	// stored before this check.
    	if (CogSyncService.getDeviceType() == 10 || 
        	CogSyncService.getDeviceType() == 1) {
    		dismiss();
    	} else {
			setProgress(90);
			if (CogSyncService.getDeviceType() == 2 ||
				CogSyncService.getDeviceType() == 17) {
				// The task gets this screen and runs once after 2000 ms.
				timer.schedule(new ScheduledTask(this), 2000);			
			} else {
				timer.schedule(new ScheduledTask(this), 2000);
	        }
    	}
    }
    
    public void setMessage(String message, int progress) {
        	this.message = message;
        	this.progress = progress;
		repaintPending = true;
        	repaint();
    }
    public void setProgress(int progress) {
		this.progress = progress;
		repaintPending = true;
        	repaint();
    }

    protected void paint(Graphics g) {
        // Fit the splash image to the screen on the first paint only.
        if (painted == false) {
        	// A failed resize only requests a collection and keeps the unscaled image, which must
        	// not be null here.
        	try {
        		splashImage = ImageLoader.resizeImageSafe(splashImage,
											getWidth(), getHeight());
        	} catch (Throwable th) {
        		System.gc();
        	}
			imageHeight = splashImage.getHeight();
			imageWidth = splashImage.getWidth();
			screenHeight = this.getHeight();
			screenWidth = this.getWidth();
			painted = true;
		}

		// Do this every time

		int x, y, boxWidth, boxHeight;
		// For a 240x320 screen by default, boxWidth is 30 and boxHeight 32, so the bar sits at
		// (30, 288).
		boxWidth = screenWidth / cellDivisor;
		boxHeight = screenHeight / 10 ;
		try {
			g.drawImage(splashImage, 0, 0, g.TOP | g.LEFT);
		} catch (Throwable t) {
			// just in case
		}

		x = boxWidth;
		y = boxHeight*9;

		// white box for progress meter
		g.setColor (0x00ffffff );
		g.fillRect (x, y, boxWidth * cellSpan, messageFont.getHeight());
		// grey progress meter itself
		g.setColor (0x00aaaaaa );
		// Multiplying before dividing keeps precision: at progress 90 the grey part is 180*90/100
		// = 162 pixels.
		g.fillRect (x, y, ((boxWidth * cellSpan)) * progress / 100, messageFont.getHeight());
		// black message
		g.setColor (0x00000000 );
		g.setFont(messageFont);
		g.drawString(message==null?"":message, x, y,
									Graphics.TOP | Graphics.LEFT);
		repaintPending = false;
    }

    /**
     * Close the splash screen and show the return screen.
     */
    public void dismiss() {
        // The timer is nulled below, so show must not be called after dismiss.
        if (timer != null)
            timer.cancel();
        setProgress(100);
        timer = null;
        setFullScreenMode (false);
        ShoZu.getInstance().setScreen (returnScreen);
        // Dropping the image and requesting a collection frees its memory once the splash is gone.
        splashImage = null;
        System.gc();
    }
    /**
     * @return Returns the returnScreen.
     */
    public Displayable getReturnScreen() {
        return returnScreen;
    }
}
