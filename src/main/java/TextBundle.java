/*
 * Loads key=value text resources from the jar into a table and answers string, int and boolean
 * lookups. One constructor reads a named config resource and falls back to a default one. The
 * other reads a per-name resource for the locale's language, falls back to its default language,
 * and keeps the locale for loadFromRecords. Both strip carriage returns before parseEntries, and
 * any exception ends loading with whatever was parsed by then. putEntry and loadFromRecords add or
 * replace entries afterwards.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public class TextBundle {
   Hashtable entries;
   private LocaleSettings locale;

   public TextBundle(String name) {
      super();
      this.entries = new Hashtable();

      try {
         Class type = this.getClass();
         InputStream stream = type.getResourceAsStream("/resources/config_" + name + ".res");
         if(stream == null) {
            stream = type.getResourceAsStream("/resources/config.res");
         }

         if(stream != null) {
            InputStreamReader reader = new InputStreamReader(stream);
            StringBuffer buffer = new StringBuffer();

            int read;
            // Reads one char at a time in the platform default encoding and drops CR, so CRLF
            // files split cleanly on LF.
            while((read = reader.read()) > -1) {
               if((char)read != 13) {
                  buffer.append((char)read);
               }
            }

            this.parseEntries(buffer.toString());
         }
      } catch (Exception e) {
         ;
      }

   }

   public TextBundle(String name, LocaleSettings locale) {
      super();
      this.entries = new Hashtable();
      this.locale = locale;

      try {
         Class type = this.getClass();
         // A null locale throws inside the try, which leaves the table empty.
         InputStream stream = type.getResourceAsStream("/resources/resources_" + name + "_" + locale.getLanguage() + ".res");
         if(stream == null) {
            stream = type.getResourceAsStream("/resources/resources_" + name + "_" + locale.getDefaultLanguage() + ".res");
         }

         if(stream != null) {
            InputStreamReader reader = new InputStreamReader(stream);
            StringBuffer buffer = new StringBuffer();

            int read;
            while((read = reader.read()) > -1) {
               if((char)read != 13) {
                  buffer.append((char)read);
               }
            }

            this.parseEntries(buffer.toString());
         }
      } catch (Exception e) {
         ;
      }

   }

   public boolean getBoolean(String key) {
      String value = (String)this.entries.get(key);
      // A missing key gives false. The value is trimmed and compared case-insensitively.
      return value == null?false:value.trim().equalsIgnoreCase("true");
   }

   public int getInt(String key) {
      String value = (String)this.entries.get(key);
      // A missing key gives -1. A non-numeric value, including one with surrounding spaces, throws
      // NumberFormatException to the caller.
      return value == null?-1:Integer.parseInt(value);
   }

   public LocaleSettings getLocale() {
      return this.locale;
   }

   public String getString(String key) {
      String value = (String)this.entries.get(key);
      // A missing key returns the literal text Bundle Error rather than null.
      return value == null?"Bundle Error":value;
   }

   private void parseEntries(String text) {
      if(text != null) {
         String[] lines = StringSplitter.split(text, '\n');

         for(int index = 0; index < lines.length; ++index) {
            // Lines starting with # or lacking = are skipped. The key is everything before the
            // first =, and the value everything after it, both untrimmed. A later duplicate key
            // replaces an earlier one.
            if(!lines[index].startsWith("#") && lines[index].indexOf('=') > -1) {
               String key = lines[index].substring(0, lines[index].indexOf('='));
               String value = lines[index].substring(lines[index].indexOf('=') + 1);
               this.entries.put(key, value);
            }
         }

      }
   }

   public void putEntry(String key, String value) {
      this.entries.put(key, value);
   }

   public void loadFromRecords(SyncService service) {
      // Adds only records whose address equals the locale's language and whose title is not 0,
      // keyed by the lowercased title, replacing file entries with the same key. It needs the
      // constructor that stores a locale.
      Vector records = service.listEntries(1536L);

      for(int index = 0; index < records.size(); ++index) {
         ProfileRecord record = new ProfileRecord((RecordSet)records.elementAt(index));
         if(record.getAddress().equalsIgnoreCase(this.locale.getLanguage()) && !record.getTitle().equalsIgnoreCase("0")) {
            this.putEntry(record.getTitle().toLowerCase(), record.getNote());
         }
      }

   }
}
