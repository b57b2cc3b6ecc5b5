/*
 * Reads the device locale from microedition.locale into a language and a country, and maps the
 * language to a numeric id through a fixed table of five codes.
 */
import java.util.Hashtable;

public class LocaleSettings {
    String language = "en";
    /**
     * Defaults used when the property is absent; a locale without a country part keeps "UK".
     */
    String country = "UK";
    static final Hashtable languageCodes = new Hashtable();
    static {
        languageCodes.put("en", new Long(0));
        languageCodes.put("fr", new Long(1));
        languageCodes.put("de", new Long(2));
        languageCodes.put("it", new Long(3));
        languageCodes.put("es", new Long(4));
    }

    public LocaleSettings() {
        String s = System.getProperty("microedition.locale");
        if (s != null) {
            // Splits on '-': "fr-FR" gives fr and FR, "en-GB-x" gives en and GB, and "de" gives de
            // with the country left as UK.
            int i = s.indexOf('-');
            if (i != -1) {
                language = s.substring(0, i);
                s = s.substring(i + 1);
                i = s.indexOf('-');
                if (i == -1) {
                    country = s;
                } else {
                    country = s.substring(0, i);
                }
            } else {
                language = s;
            }
        }
    }

    public Hashtable getLanguageCodes() {
        return languageCodes;        
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    public long getLanguageId() {
        // Unknown languages fall back to en's id, so "pt" gives 0 while "es" gives 4.
        if (languageCodes.get(getLanguage()) == null)
            return ((Long)languageCodes.get(getDefaultLanguage())).longValue();
        else
            return ((Long)languageCodes.get(getLanguage())).longValue();
    }

    public String getDefaultLanguage() {
        return "en";
    }
}
