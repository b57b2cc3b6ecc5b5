import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  resources loader.
 */

public class ResourceBundleLoader {
	
	/** internal table containing all loaded properties */
	Hashtable strings = new Hashtable();
	
	/** The settings. */
	private LocaleSettings settings;

	
	public LocaleSettings getSettings(){
		return settings;
	}
	/**
	 * Instantiates a new resource bundle loader.
	 * 
	 * @param bundleBaseName the bundle base name
	 * @param knownSettings the known settings
	 */
	public ResourceBundleLoader(String bundleBaseName,
			LocaleSettings knownSettings) {
		settings = knownSettings;

		DataInputStream din = null;
		InputStream is = null;
		InputStreamReader reader = null;

		try {
			Class c = getClass();

			is = c.getResourceAsStream("/resources/resources_" + bundleBaseName
					+ "_" + settings.getLanguage() + ".res");
			if (is == null) {// fallback
				is = c.getResourceAsStream("/resources/resources_"
						+ bundleBaseName + "_" + settings.getDefaultLanguage()
						+ ".res");
				// The language switches to the default whenever the primary file is missing, even
				// if the default file is missing too.
				settings.setLanguage(settings.getDefaultLanguage());
			}
			
			 
			 if (is != null) {
				 din= new DataInputStream(is);
				 // readUTF expects one length-prefixed modified UTF-8 string, which limits a
				 // bundle to 65535 encoded bytes.
				 String data=din.readUTF();
				 parseConfig(data);
			 }
		} catch (Exception e) {
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (Exception e) {
				}
			}
			din = null;
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
			reader = null;

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			is = null;

		}
	}

	/**
	 * Returns the comma-separated codes that have a bundle file, for example "en,de", in hashtable
	 * enumeration order.
	 */
	public String listLocales( String baseName){
		StringBuffer langs = new StringBuffer();
		InputStream is = null;
		Class c = getClass();
		Enumeration enu = settings.getLanguageCodes().keys();
		String lang = null;
		try {
			while (enu.hasMoreElements()) {
				lang = (String) enu.nextElement();
				is = c.getResourceAsStream("/resources/resources_" + baseName
						+ "_" + lang + ".res");
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
					is = null;
					
					if (langs.length() > 0)
						langs.append(',');
					langs.append(lang);
				}
			}
		} catch (Exception e) {
		}finally{
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
				is = null;
			}
		}
		return langs.toString();
	}
	
	/**
	 * Instantiates a new resource bundle loader.
	 * 
	 * @param configPrefix the config prefix
	 */
	public ResourceBundleLoader(String configPrefix) {
		InputStream is = null;
		InputStreamReader reader = null;

		try {
			Class c = getClass();

			is = c.getResourceAsStream("/resources/config_" + configPrefix
					+ ".res");
			// Falls back to /resources/config.res when no prefixed file exists.
			if (is == null) {
				is = c.getResourceAsStream("/resources/config" + ".res");
			}
			if (is != null) {

				// Reads with the platform default encoding and drops every '\r'.
				reader = new InputStreamReader(is);
				StringBuffer buf = new StringBuffer();

				int c2 = 0;
				while ((c2 = reader.read()) > -1) {
					if (((char) c2) != '\r')
						buf.append((char) c2);
				}
				parseConfig(buf.toString());
				buf = null;
			}
		} catch (Exception e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}

			}

			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			is = null;
			reader = null;
		}
	}

	/**
	 * Parses a whole configuration text.
	 * 
	 * @param data the data
	 */
	private void parseConfig(String data) {
		if (data == null)
			return;
		// Lines starting with '#' and lines without '=' are skipped. For "a=b=c" the key is "a"
		// and the value "b=c". Spaces are kept, and a later duplicate key overwrites an earlier
		// one.
		String[] entries = StringUtil.split(data, '\n');
		for (int i = 0; i < entries.length; i++) {

			if (entries[i].startsWith("#")) {
				continue;
			}

			if (entries[i].indexOf('=') > -1) {
				String key = entries[i].substring(0, entries[i].indexOf('='));
				String value;
				if (entries[i].endsWith("\r")){
					value = entries[i].substring(entries[i].indexOf('=') + 1,
                        entries[i].length() - 1);

				}
				else {
					value = entries[i]
                                              .substring(entries[i].indexOf('=') + 1);
				}				

				strings.put(key, value);

			}

		}
	}

	
	/**
	 * Put string.
	 * 
	 * @param key the key
	 * @param value the value
	 */
	public void putString(String key, String value) {
		strings.put(key, value);
	}

	
	
	/**
	 * Load locales.
	 * 
	 * @param service the service
	 */
	public void loadLocales( CogSyncService service){
		TitledRecord localeRecord=null;
		
		 Vector items = service.getObjectsOfType(1536L);
		 CogObject obj=null;
		 for(int i=0;i<items.size();i++){
			 obj=(CogObject)items.elementAt(i);
			 localeRecord =new TitledRecord(obj);
			 // Store records override file entries only for the current language. The title,
			 // lower-cased, becomes the key and the address becomes the value; title "0" is
			 // skipped.
			 if(localeRecord.getDescription().equalsIgnoreCase(settings.getLanguage()))
				 if(localeRecord.getTitle().equalsIgnoreCase("0")==false)
					 putString(localeRecord.getTitle().toLowerCase(), localeRecord.getAddress());
		
		 }
	}
	

	/**
	 * Gets a string.
	 * 
	 * @param resourceName the resource name
	 * 
	 * @return the string
	 */
	public String getString(String resourceName) {
		String res = (String) strings.get(resourceName);

		if (res == null)
			return "Bundle Error";
		return res;

	}

	
	/**
	 * Format a string. Currently supporting %s and %d. Multiple occurrences of
	 * %s and %d are supported.
	 * 
	 * @param resourceName the resource name
	 * @param reps          Replacements of %s
	 * @param repi          Replacements of %d
	 * 
	 * @return the formated string
	 */
	public String format(String resourceName, String[] reps, int[] repi) {
		String res = getString(resourceName);
		// Replacements are applied in array order. Null arrays throw, so callers pass empty arrays
		// instead.
		if (reps.length > 0) {
			for (int i = 0; i < reps.length; i++) {
				res = StringUtil.replace(res, "%s", reps[i]);
			}
		}
		if (repi.length > 0) {
			for (int i = 0; i < repi.length; i++) {
				res = StringUtil.replace(res, "%d", Integer.toString(repi[i]));
			}
		}

		return res;
	}

	/**
	 * Gets a boolean.
	 * 
	 * @param resourceName the resource name
	 * 
	 * @return the boolean
	 */
	public boolean getBoolean(String resourceName) {
		String res = (String) strings.get(resourceName);
		if (res == null)
			return false;
		// A missing key gives false; the value is trimmed and compared ignoring case.
		return res.trim().equalsIgnoreCase("true");
	}

	
	/**
	 * Gets a int.
	 * 
	 * @param resourceName the resource name
	 * 
	 * @return the int
	 */
	public int getInt(String resourceName) {
		String res = (String) strings.get(resourceName);
		if (res == null)
			return -1;

		// A missing key gives -1. parseInt does not trim, so " 5" throws NumberFormatException.
		return Integer.parseInt(res);

	}

}
