/*
 * Shows error messages through one alert that is built on the first show, reused after that and
 * times out after five seconds. init must run before show, since show needs the stored display and
 * the icon is only applied when the alert is built.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class ErrorAlert extends Alert {
	private static Image icon;
	private static Display display;
	private static ErrorAlert instance = null;

	
	
	private ErrorAlert() {
		super(ShoZu.localizer.getString("error"));
		setType(AlertType.ERROR);
		setTimeout(5000);
		if(icon!=null) setImage(icon);
	}

	public static void init(Image icon, Display disp) {
		ErrorAlert.icon = icon;
		display = disp;
	}

	public static void show(String msg) {
		if(ErrorAlert.instance == null) {
			instance = new ErrorAlert();
		}
		instance.setTitle(ShoZu.localizer.getString("error"));
		instance.setString(msg);
		display.setCurrent(instance);
	}
}
