/**
 * Looks up the localized text for a numeric error code under the key "e" plus the code. When that
 * lookup yields "Bundle Error", it returns the generic error label followed by ":code" instead.
 */
public class ErrorMessages {

    public static final String formatError(long code) {
        String str = ShoZu.localizer.getString("e" + code);
        if (CogSyncService.getDeviceType() == 2 || CogSyncService.getDeviceType() == 17) {
            if (String.valueOf(code).indexOf("KNI") != -1) {
                str = ShoZu.localizer.getString("nokiaconfigerror");
            }
        }

        if (str.equalsIgnoreCase("Bundle Error")) {
            str = ShoZu.localizer.getString("error") + ":" + code;
        }
                    
        return str;
    }
	    


}
