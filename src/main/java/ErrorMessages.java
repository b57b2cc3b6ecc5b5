public class ErrorMessages {

    /**
     * Looks up key "e" plus the code. A "Bundle Error" result becomes the generic error text with
     * the code.
     */
    public static final String formatError(long e) {
        String str = ShoZu.localizer.getString("e" + e);
        if (CogSyncService.getDeviceType() == 2 || CogSyncService.getDeviceType() == 17) {
            if (String.valueOf(e).indexOf("KNI") != -1) {
                str = ShoZu.localizer.getString("nokiaconfigerror");
            }
        }

        if (str.equalsIgnoreCase("Bundle Error")) {
            str = ShoZu.localizer.getString("error") + ":" + e;
        }
                    
        return str;
    }
	    


}
