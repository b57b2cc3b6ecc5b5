/*
 * Keeps the device's JSR 75 contact list and the stored contact records in step, in both
 * directions. startSync or startRestore starts a background thread whose mode picks the work: mode
 * 1 runs mergeContacts to detect differences and then asks the user, and mode 2 runs syncAll,
 * which matches device contacts to stored records by UID hash and dispatches add, update and
 * delete tasks to the SyncService. onResult does the reverse, turning stored record changes into
 * device edits through createContact, deleteContact and applyRemote/applyField. All state is
 * static and shared: the open contactList, the cached records array, mode and syncThread. The
 * list-walking methods call openList first and closeList before returning. The add/set helpers
 * report 0 for success, 1 for an unsupported field, 2 for an unsupported attribute and -1
 * otherwise.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.UnsupportedFieldException;

public class ContactSync extends Thread implements TextSubmitListener, Callback {

    /**
     * Shared zero-length default, so readRecord's addEntry loops do nothing for value kinds the
     * contact lacks.
     */
    private final static NumberedTextProperty[] emptyFields = {};

	/**
	 * PIM singleton obtained at class load; every list open in this class goes through it.
	 */
	private static PIM pim = PIM.getInstance();

    /**
     * Open list cached by openList and nulled by closeList; null means closed.
     */
    private static ContactList contactList = null;
    
    /**
     * Stored records loaded lazily by loadRecords; reset, run and onSubmit clear it so the next
     * pass reloads. It stays null when the store has no matching entries.
     */
    private static ContactData[] records = null;

    /**
     * Sync service for entries, key values and task dispatch; the start methods dereference it in
     * their guard, so it must be set before they are called.
     */
    public static SyncService store = null;
    
    /** Whether to dispatch a completion status when no differences are found. */
    public static boolean reportEmpty = false;
    /** Shared instance, used as the sync thread's runnable and as the dialog listener. */
    public static ContactSync instance = null;

    /**
     * Screen the dialog in run returns to when the store's platform id is 2.
     */
    public static Displayable  displayable = null;
    /**
     * Non-null while a sync run owns the work; startSync and startRestore return without starting
     * another while it is set.
     */
    private static Thread syncThread = null;
    /** Running mode: 0 idle, 1 startup check, 2 restore, 3 waiting for the first prompt's answer. */
    private static int mode = 0;

    /**
     * Used to show the confirmation dialogs and to look up the current Display.
     */
    public static SnapMIDlet midlet = null;

    /* Shared */
    
    private static int addString(Contact c, int field, int attrib, String value) {
    	try {
    		// Null or empty values are skipped and still report 0. A generic failure is split by
    		// asking the list whether the attribute is supported: 2 if not, -1 if it is.
    		if(value != null && value.length() != 0){
    			c.addString(field, attrib, value);
    		}
            return 0;
        }
    	catch(UnsupportedFieldException e){return 1;}
    	catch(Exception e){
    		if(!c.getPIMList().isSupportedAttribute(field, attrib))
    			return 2;
    		else
    			return -1;
    	}
    }

    /**
     * Replaces value number entry of a field. A null or empty value removes that entry instead, so
     * clearing a field in a record clears it on the device.
     */
    private static int setStringValue(Contact c, int field, int entry, int attrib, String value) {
    	try {
    		if(value != null && value.length() != 0){
                c.setString(field, entry, attrib, value);
    			return 0;
    		}
            else{
                try {
                    // A failed removal is ignored, so removing an entry that is not there still
                    // returns 0.
                    c.removeValue(field, entry);
                } catch (Exception ex){}
            }
            return 0;
        }
    	catch(UnsupportedFieldException e){return 1;}
    	catch(Exception e){

    		if(!c.getPIMList().isSupportedAttribute(field, attrib))
    			return 2;
    		else
    			return -1;
    	}
    }

    /**
     * Adds a structured value such as a name or address; arrays that are null or blank per
     * ContactData.isBlank are skipped with result 0.
     */
    private static int addStringArray(Contact c, int field, int attrib, String[] values) {
    	try {
            if(values != null && !ContactData.isBlank(values))
    			c.addStringArray(field, attrib, values);
            return 0;
    	}
    	catch(UnsupportedFieldException e){return 1;}
    	catch(Exception e){

    		if(!c.getPIMList().isSupportedAttribute(field, attrib))
    			return 2;
    		else
    			return -1;
    	}
    }

    /**
     * Overwrites structured value number entry, or removes it when the new array is null or blank;
     * removal errors are ignored.
     */
    private static int setStringArrayValue(Contact c, int field, int entry, int attrib, String[] values) {
        try {
            if(values != null && !ContactData.isBlank(values))
                c.setStringArray(field, entry, attrib, values);
            else{
                try {
                    c.removeValue(field, entry);
                } catch (Exception ex){}

            }
            return 0;
        }
        catch(UnsupportedFieldException e){return 1;}
        catch(Exception e){

            if(!c.getPIMList().isSupportedAttribute(field, attrib))
                return 2;
            else
                return -1;
        }
    }

    /**
     * A date of 0 means no date and is not written. Failures other than an unsupported field give
     * -1 without checking the attribute.
     */
    private static int addDate(Contact c, int field, long value) {
    	try {
    		if(value != 0){
    			c.addDate(field, 0, value);
    		}
            return 0;
        }
    	catch(UnsupportedFieldException e){return 1;}
    	catch(Exception e){
    			return -1;
    	}
    }
    
    /**
     * Writes the first date value; 0 removes it instead.
     */
    private static int setDateValue(Contact c, int field, long value) {
    	try {
    		if(value != 0){
                c.setDate(field, 0, 0, value);
    		}
            else {
                try {
                    c.removeValue(field, 0);
                } catch (Exception e){
                }
            }
            return 0;
        }
    	catch(UnsupportedFieldException e){return 1;}
    	catch(Exception e){
    		return -1;
    	}
    }

    /**
     * Writes an address into the contact. If structured addresses are not
     * supported, a formatted address is written instead.
     */
    private static void writeAddress(Contact c, int index, int atype, String[] parts, String[] oldParts, String[] deviceParts) {
        // With an existing device address of this kind, it is overwritten at index only when some
        // part differs (firstDifference is not -1); otherwise a new address is added.
        if (deviceParts != null) {
            if (ContactData.firstDifference(parts, deviceParts) != -1)
                setStringArrayValue(c, Contact.ADDR, index, atype, parts);
        } else {
            // If the list rejects the home attribute on addresses, it falls back to no attribute
            // rather than failing the add.
            if (atype == Contact.ATTR_HOME && !contactList.isSupportedAttribute(Contact.ADDR, Contact.ATTR_HOME))
                atype = 0;
            // When structured addresses are unsupported (code 1), the five parts are joined with
            // semicolons into one formatted address, e.g. "1 Main St;Springfield;IL;62701;US".
            if (addStringArray(c, Contact.ADDR, atype, parts) == 1) {
                StringBuffer convertedAddress = new StringBuffer();
                convertedAddress.append(parts[Contact.ADDR_STREET]).append(";");
                convertedAddress.append(parts[Contact.ADDR_LOCALITY]).append(";");
                convertedAddress.append(parts[Contact.ADDR_REGION]).append(";");
                convertedAddress.append(parts[Contact.ADDR_POSTALCODE]).append(";");
                convertedAddress.append(parts[Contact.ADDR_COUNTRY]);
                // The same home-attribute fallback is applied to the formatted address field.
                if (atype == Contact.ATTR_HOME && !contactList.isSupportedAttribute(Contact.FORMATTED_ADDR, Contact.ATTR_HOME))
                    atype = 0;
                addString(c, Contact.FORMATTED_ADDR, atype, convertedAddress.toString());
            }
        }
    }

    /**
     * Converts field attributes encoded in the flags to the JSR75 notation.
     * Record flag bits: 1 home, 2 work, 4 phone, 8 mobile, 0x10 e-mail,
     * 0x20 fax, 0x40 pager, 0x80 URL.
     *  
     * @param flags Flags to transform.
     * @return JSR75 field attributes.
     */
    private static int flagsToAttributes(long flags) {
        // Type bits are mutually exclusive here, with priority mobile (8), then fax (0x20), then
        // pager (0x40); a plain phone (4), e-mail or URL gets no type attribute. Home (1) wins
        // over work (2). Example: 0x09 gives ATTR_MOBILE|ATTR_HOME, and 0x22 gives
        // ATTR_FAX|ATTR_WORK.
        int attrib = 0;
        if ((flags & 8) != 0)
            attrib = Contact.ATTR_MOBILE;
        else if ((flags & 0x20) != 0)
            attrib = Contact.ATTR_FAX;
        else if ((flags & 0x40) != 0)
            attrib = Contact.ATTR_PAGER;
        if ((flags & 1) != 0)
            attrib |= Contact.ATTR_HOME;
        else if ((flags & 2) != 0)
            attrib |= Contact.ATTR_WORK;
        return attrib;
    }
        
    /**
     * Reads fields from a contact into a collection of NumberedTextProperty objects
     *  
     * @param c The contact to read fields from
     * @param field Field ID
     * @param type Base record flags for the read values.
     * @return Array of read records.
     * @throws Exception
     */
    private static NumberedTextProperty[] readFields(Contact c, int field, long type) throws Exception {
        // Turns each value of a multi-valued field into a property whose number carries the record
        // flag bits rebuilt from the value's JSR 75 attributes.
        NumberedTextProperty[] list = null;
        int j = c.countValues(field);
        int k = 0;
        long tmpFlags = 0;
        long baseFlags = type;
        // At most six values are read, matching the six phone slots of a record; later values are
        // dropped.
        if (j > 6) 
            j = 6;
        list = new NumberedTextProperty[j];
        for(k = 0; k < j; ++k){
            tmpFlags = baseFlags;
            // The number is set to 0 here and replaced by the computed flags below.
            list[k] = new NumberedTextProperty(0, 0, c.getString(field, k));
            int attribs = c.getAttributes(field, k);
            if ((attribs & Contact.ATTR_HOME) != 0) tmpFlags |= 1;
            if ((attribs & Contact.ATTR_WORK) != 0) tmpFlags |= 2;
            // For a typed phone, XOR with the base clears the base bit before adding the type bit.
            // Example: TEL base 4 with HOME and MOBILE gives 4|1=5, then 5^4=1, |8=9.
            if ((attribs & Contact.ATTR_MOBILE) != 0) tmpFlags = tmpFlags ^ baseFlags | 8;
            if ((attribs & Contact.ATTR_FAX) != 0) tmpFlags = tmpFlags ^ baseFlags | 0x20;
            if ((attribs & Contact.ATTR_PAGER) != 0) tmpFlags = tmpFlags ^ baseFlags | 0x40;
            list[k].setNumber(tmpFlags);
        }    
        return list;
    }
    
    /**
     * Prepares field values for merging, so that similar field values will end
     * up assigned to the same slots.
     *  
     * @param c Target contact object.
     * @param records Collection of records.
     * @param fields Collection of fields.
     */
    private static void mergeFields(ContactData c, NumberedTextProperty[] records, NumberedTextProperty[] fields) {
        // For each device value, searches the six stored slots for the first one sameEntry
        // matches, puts the value in that slot index and nulls it in fields. This keeps unchanged
        // values at their old positions. records must hold at least six slots.
        for (int i = 0; i < fields.length; i++){
            for (int j = 0; j < 6; j++){
                if (records[j].sameEntry(fields[i])){
                    c.setPhone(j, fields[i]);
                    fields[i] = null;
                    break;
                }    
            }    
        }
        
    }
    
    /* JSR75 reading */

    /**
     * Prepares for reading records for the first time, loading them from
     * record store
     */
    public static void loadRecords(){
    	// Loads once per cycle, selecting entries with 128, the same value onResult requires of a
    	// record's version. An empty result leaves records null, which findRecord and
    	// mergeContacts treat as no stored records.
    	if (records == null) {
            Vector l = store.listEntries(128L);
            if (l.size() == 0)
                return;
            records = new ContactData[l.size()];
            for (int i = 0; i < l.size(); i++){                
                records[i] = new ContactData((RecordSet) l.elementAt(i));
            }
    	}
    }
    
    /**
     * Finds a record from the database record store.
     * @param flags The flags marker for the contact, that was earlier saved in 
     * the database or loaded from the contact list. 
     * @return A pointer to the ContactData instance, or null if it could not be found.
     */
    public static ContactData findRecord(int flags){
        
        // Linear search comparing the low 32 bits of each record's flags with a UID hash; the
        // first match wins.
        if (records == null)
            return null;
        for (int i = 0; i < records.length; i++)
            if ((int) records[i].getFlags() == flags)
                return records[i];
        return null;    
    }
    
    /**
     * Opens the contact list for reading and writing, unless it is already open.
     * @param flags Ignored.
     * @return The opened reference to the contact list, or null on failure. 
     */
    public static ContactList openList(int flags){
        // The argument is not used: the list is always opened read-write, and an already open list
        // is returned as is. On failure it returns null and contactList stays null.
        try {
            if (contactList != null)
                return contactList;
            contactList = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            return contactList;
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Closes the contact list that was opened. If list was closed, it will be
     * set to null.
     */    
    public static void closeList(){
        // Close errors are swallowed; the field is nulled either way so the next openList reopens.
        if (contactList != null) try {
            contactList.close();
        } catch (PIMException e) {
        };    
        contactList = null;
    }
    
    /**
     * Factory method for ContactData instances. Reads a Contact into a structure
     * used for merge and storage.
     * @param c Contact to read data from.
     * @param cd If other ContactData is found, the fields of that object will
     * participate in field mapping. 
     * @param flags Record flags
     * @param recordId Record ID
     * @return Constructed ContactData object.
     * @throws Exception on adapter errors
     */
    public static ContactData readRecord(final Contact c, ContactData cd, final long flags, final long recordId) throws Exception {
        // Builds a ContactData from whichever fields the contact reports. When cd is given, values
        // matching cd's slots keep those slot positions.
        ContactData record = null;
        String[] ay = null;
        String nameFormatted = null;
        NumberedTextProperty[] vals = emptyFields;
        NumberedTextProperty[] urls = emptyFields;
        NumberedTextProperty[] tels = emptyFields;

        final int[] fields = c.getFields();
        
        // A ContactData is created only when the contact reports at least one field.
        if (fields.length != 0) {
            record = new ContactData(flags, recordId);
            for (int i = 0; i < fields.length; i++){
                switch (fields[i]){
                    case Contact.ADDR:
                        // Each address value is passed with its attributes, so setAddress receives
                        // the home, work or other kind.
                        for (int j = 0; j < c.countValues(Contact.ADDR); j++)
                            record.setAddress(c.getStringArray(Contact.ADDR, j), c.getAttributes(Contact.ADDR, j));
                        break;
                    case Contact.BIRTHDAY:
                        record.setDate(c.getDate(Contact.BIRTHDAY, 0));
                        break;
                    case Contact.FORMATTED_ADDR:
                        c.getString(Contact.FORMATTED_ADDR, 0);
                        break;
                    case Contact.FORMATTED_NAME:
                        nameFormatted = c.getString(Contact.FORMATTED_NAME, 0);
                        break;
                    case Contact.NAME:
                        // Only the given and family parts of the structured name are kept.
                        ay = c.getStringArray(Contact.NAME, 0);
                        record.setFirstName(ay[Contact.NAME_GIVEN]);
                        record.setLastName(ay[Contact.NAME_FAMILY]);
                        break;
                    case Contact.EMAIL:
                        // Base flags are e-mail 0x10, phone 4 and URL 0x80, the same bits addField
                        // decodes when writing back.
                        vals = readFields(c, fields[i], 16);
                        break;                        
                    case Contact.TEL:
                        tels = readFields(c, fields[i], 4);
                        break;
                    case Contact.URL:
                        urls = readFields(c, fields[i], 128);
                        break;
                    case Contact.ORG:
                        record.setOrganization(c.getString(Contact.ORG, 0));
                        break;
                    case Contact.TITLE:
                        record.setTitle(c.getString(Contact.TITLE, 0));
                        break;
                    case Contact.NOTE:
                        record.setMemo(c.getString(Contact.NOTE, 0));
                        break;
                    case Contact.UID:
                        // The UID hash replaces the flags argument and becomes the key findRecord
                        // and deleteContact match on.
                        record.setFlags(c.getString(Contact.UID, 0).hashCode());
                        break;
                    case Contact.REVISION:
                        record.revision = c.getDate(Contact.REVISION, 0);
                        break;
                    default:
                        break;
                }    
            }
        }
        
        // The formatted name serves as full name only when there is no structured given or family
        // name.
        if (record.getFirstName() == null && record.getLastName() == null)
            record.setFullName(nameFormatted);
        // Merging runs phones, e-mails and URLs in that order against the same six slots, so an
        // earlier kind takes a matching slot first.
        if (cd != null){
            NumberedTextProperty[] phones = cd.getPhones();
            mergeFields(record, phones, tels);
            mergeFields(record, phones, vals);
            mergeFields(record, phones, urls);
        }    
        // Every entry of the three arrays is handed to addEntry, including slots mergeFields set
        // to null.
        for (int i = 0; i < tels.length; i++)
            record.addEntry(tels[i]);
        for (int i = 0; i < vals.length; i++)
            record.addEntry(vals[i]);
        for (int i = 0; i < urls.length; i++)
            record.addEntry(urls[i]);
        
        return record;
    }

    /* JSR75 merging, midlet handler and utilities */
    
    /**
     * Checks whether the device contacts differ from the stored records.
     * @return -1 if no difference was found or an error occurred, otherwise the
     * number of contacts read before the first difference (0 if there are no
     * stored records).
     */
    private static int mergeContacts(){
        
    	// i counts device contacts that matched their stored record. Example: with three device
    	// contacts where the second was edited, the first matches (i=1) and the second returns 1.
    	int i = 0;
    	int j = 0;
    	Enumeration e = null;    
    	
        // The argument is ignored by openList.
        openList(PIM.READ_WRITE);
        loadRecords();
        if (records == null)
            return 0;
        
        try {
            e = contactList.items();
            while (e.hasMoreElements()) {
                Contact c = (Contact) e.nextElement();
                // Device contacts are identified by the hash of their UID string, the same key
                // stored as record flags.
                final int flags = c.getString(Contact.UID, 0).hashCode();

                final ContactData nr = findRecord(flags);        
                // A device contact with no stored record counts as a difference.
                if (nr == null) {
                    closeList();
                    return i;
                }    
                    
                // Clearing active marks the record as seen; any still active after the loop have
                // no device contact.
                nr.active = false;
                final ContactData ld = readRecord(c, nr, 0, ServerConnection.serviceId);
                // updateFrom returning true is taken as a changed contact.
                if (ld.updateFrom(nr)) {
                    closeList();                    
                    return i;
                }    
                i++;
                                        
                }
                // A stored record left active means its device contact is gone, which is also a
                // difference.
                for(j = 0; j < records.length; j++) {
                    if (records[j].active){
                        closeList();
                        return i;
                    }
                }
            }
        catch(Exception ex){
        }
        
        // Reached when the walk finds no difference or an exception cuts it short; both return -1.
        closeList();
        return -1;
    }
    
    /** 
     * Mirrors a change of a stored contact record in the device contacts.
     * 
     * @param result Event code: 6 added, 7 modified, 8 deleted.
     * @param param Previous version of the record, for modifications.
     * @param source The changed record.
     */
    public void onResult(final int result, final Object param, final Object source){
        // Only RecordSets whose version is 128 are contact records; anything else is ignored.
        if (source == null || !(source instanceof RecordSet) 
            || ((RecordSet) source).getVersion() != 128L)  {
            return;
        }
        
        try {
            // Returns when contacts are not allowed or store key 4 is 0, which onSubmit sets when
            // the first prompt is declined. An exception here is swallowed and processing goes on.
            if (!SyncService.isContactsAllowed() || store.getLongValue(4) == 0)
                return;
        } catch (final Exception e) {
        }

        switch (result) {
            
            // Added record: a device contact is created only when the record has no device link
            // yet (flags 0). The entry is then saved so the flags set by createContact persist.
            case 6:
                final ContactData cd = new ContactData((RecordSet) source);
                if (cd.getFlags() == 0){
                    try {
                        if (createContact(cd) != null) {
                            store.updateEntry((RecordSet) source, true);
                        }
                    } catch (final Exception e) {
                    }    
                } else {
                    return; 
                }    
                break;
            // Deleted record: only a linked record (non-zero flags) can be matched to a device
            // contact.
            case 8: 
                final ContactData cd2 = new ContactData((RecordSet) source);
                if (cd2.getFlags() != 0)
                    deleteContact(cd2);
                else {
                    return;
                }
                break;
            // Modified record: the previous version is needed because its flags and values locate
            // the device contact and its entries.
            case 7:
                final ContactData cd3 = new ContactData((RecordSet) source);
                if (param != null){
                    final ContactData cd4 = new ContactData((RecordSet) param);
                    applyRemote(cd3, cd4);
                }        
                break;
        }
    }

    /* JSR75 writing utils */

    public static Contact createContact(final ContactData c) throws Exception {
        // Writes a new device contact from a record. On success the record is linked to it by
        // setting its flags to the new UID hash.
        openList(PIM.READ_WRITE);
        int i = 0;

        Contact jc = contactList.createContact();

        // NAME arrays have five parts; only family and given are filled, the rest stay null.
        final String[] array = new String[5];
        array[Contact.NAME_FAMILY] = c.getLastName();
        array[Contact.NAME_GIVEN] = c.getFirstName();
        if (array[Contact.NAME_FAMILY] != null || array[Contact.NAME_GIVEN] != null) {
            i = addStringArray(jc, Contact.NAME, 0, array);
            // If structured names are unsupported (code 1), the full name goes into FORMATTED_NAME
            // instead.
            if (i == 1) addString(jc, Contact.FORMATTED_NAME, 0, c.getFullName());
        }

        addString(jc, Contact.TITLE, 0, c.getTitle());
        addString(jc, Contact.NICKNAME, 0, c.getNickname());
        addString(jc, Contact.NOTE, 0, c.getMemo());

        addDate(jc, Contact.BIRTHDAY, c.getDate());

        // The six phone slots may hold phones, e-mails or URLs; addField routes each by its flag
        // bits and skips null slots.
        addField(jc, c.getPhone1());
        addField(jc, c.getPhone2());
        addField(jc, c.getPhone3());
        addField(jc, c.getPhone4());
        addField(jc, c.getPhone5());
        addField(jc, c.getPhone6());
        // Address kinds are selected with 1 (home), 2 (work) and 0 (other), mirroring the home and
        // work flag bits.
        if (c.hasHomeAddress())
            writeAddress(jc, 0, Contact.ATTR_HOME, c.getAddressParts(1L), null, null);
        if (c.hasWorkAddress())
            writeAddress(jc, 0, Contact.ATTR_WORK, c.getAddressParts(2L), null, null);
        if (c.hasOtherAddress())
            writeAddress(jc, 0, 0, c.getAddressParts(0L), null, null);                        

        try {
            // The UID exists only after commit, so flags can be set only here; on any failure the
            // method returns null and the record keeps its old flags.
            jc.commit();
            c.setFlags(jc.getString(Contact.UID, 0).hashCode());
        } catch (final Exception ex) {
            jc = null;
        }

        closeList();
        return jc;
    }

    /**
     * Adds one slot value to the right field. The kind is chosen by priority: mobile 8, phone 4,
     * fax 0x20, pager 0x40, e-mail 0x10, URL 0x80. Example: 0x12 becomes an EMAIL with ATTR_WORK.
     * Bit 4 is tested before fax here, so 0x24 is written as a plain TEL, while flagsToAttributes
     * maps 0x24 to ATTR_FAX.
     */
    private static int addField(final Contact c, final NumberedTextProperty pr) throws Exception{
        if (pr != null) {
            final long num = pr.getNumber();
            int field = -1;
            int type = 0;

            if ((num & 8) != 0) {
                field = Contact.TEL;
                type = Contact.ATTR_MOBILE;
            } else if ((num & 4) != 0) {
                field = Contact.TEL;
            } else if ((num & 0x20) != 0) {
                field = Contact.TEL;
                type |= Contact.ATTR_FAX;
            } else if ((num & 0x40) != 0) {
                field = Contact.TEL;
                type |= Contact.ATTR_PAGER;
            } else if ((num & 0x10) != 0) {
                field = Contact.EMAIL;
            } else if ((num & 0x80) != 0) {
                field = Contact.URL;
            }

            // Home (1) wins over work (2) when both are set.
            if (field != -1){                
                if ((num & 1) != 0)
                    type |= Contact.ATTR_HOME;
                else if ((num & 2) != 0)
                    type |= Contact.ATTR_WORK;
            
                String value = pr.getValue();
                
                if (value != null && value.length() != 0){
                    try {
                        c.addString(field, type, value);
                        return 0;
                    } catch (UnsupportedFieldException ex) { return 1; }
                    catch (Exception exx) {
                        if (!c.getPIMList().isSupportedAttribute(field, type))
                            return 2;
                        else
                            return -1;
                    }
                }
                // An empty value is skipped with 0; -1 means a null property or no recognised kind
                // bit.
                return 0;
            }
        }   
        return -1;
    }    

    /**
     * Removes the first device contact whose UID hash equals the low 32 bits of the record's
     * flags; errors are swallowed and the list is closed.
     */
    public static void deleteContact(final ContactData c){
        openList(PIM.READ_WRITE);
        try {
            final Enumeration enm = contactList.items();
            final int j = (int) c.getFlags();
            while (enm.hasMoreElements()) {
                final Contact jc = (Contact) enm.nextElement();
                if (jc.getString(Contact.UID, 0).hashCode() == j) {
                    contactList.removeContact(jc);
                    break;
                }
            }
        } catch (final Exception e) {
        }
        closeList();
    }

    /**
     * Clears the running marker, mode and cached records so the next run starts fresh; a thread
     * already running is not stopped.
     */
    public static void reset(){
        syncThread = null;
        mode = 0;
        records = null;
    }    
    
    /**
     * Full two-way pass. Device-side changes are dispatched as tasks (3 new, 5 changed, 4
     * deleted), and stored records with no device link are written to the device.
     */
    private static void syncAll() {
        Enumeration e = null;
        boolean rec = false;
        openList(PIM.READ_WRITE);
        loadRecords();
        
        try {
            e = contactList.items();
            while (e.hasMoreElements()) {
                final Contact j = (Contact) e.nextElement();
                final int flags = j.getString(Contact.UID, 0).hashCode();

                final ContactData oldrecord = findRecord(flags);
                if (oldrecord != null) {
                    oldrecord.active = false;
                    // The stored record's own flags and id are passed so the re-read record keeps
                    // its identity; task 5 is dispatched only when updateFrom reports a change.
                    final ContactData newrecord = readRecord(j, oldrecord, oldrecord.getStore().getFlags(), oldrecord.getStore().getId());
                                        
                    if (newrecord.updateFrom(oldrecord)){
                        store.dispatchTask(new TaggedValue(5, newrecord.getStore()));
                        rec = true;
                    }    
                } else {
                    // An unknown device contact becomes a new record with a fresh store id in its
                    // flags, dispatched as task 3.
                    final ContactData newrecord = readRecord(j, null, 0, ServerConnection.serviceId);                    
                    newrecord.getStore().setFlags(store.nextId());    
                    store.dispatchTask(new TaggedValue(3, newrecord.getStore()));
                    rec = true;
                }
            }
            // Records still active were not seen on the device. Flags 0 means never linked, so a
            // device contact is created; otherwise the device contact was removed and task 4 is
            // dispatched.
            for(int i = 0; i < records.length; i++) {
                if (records[i].active){
                    if(records[i].getFlags() == 0){
                        if (createContact(records[i]) != null) {
                            store.updateEntry(records[i].getStore(), true);
                        }
                    }    
                    else {
                        store.dispatchTask(new TaggedValue(4, records[i].getStore()));
                        rec = true;
                    }    
               	}
            }    
        } catch (Exception ex) {
        }

        // rec stays false when nothing was dispatched; with reportEmpty set (startRestore's
        // showMsg), status 7 is dispatched, twice.
        if (!rec && reportEmpty){
            store.dispatchTask(new TaggedValue(7, null));
            store.dispatchTask(new TaggedValue(7, null));
        }
        closeList();
    }



    
	/**
	 * Required by Callback; events are ignored.
	 */
	public void onEvent(int key, Object param) {
	}    
        
	/**
	 * Applies a modified record to the matching device contact.
	 * @param  c New version of the record
	 * @param  rd Previous version of the record, used to find the device contact
	 */
	public static void applyRemote(ContactData c, ContactData rd) {
		
		// Pushes a modified record into the device contact found by the previous version's UID
		// hash, after first reporting any device-side edits to that contact.
		Enumeration e = null;
        openList(PIM.READ_WRITE);
                
        int j = 0;
        int k = (int) rd.getFlags();
        ContactData resultset = null;
        
        try {
            e = contactList.items();            
            while (e.hasMoreElements()) {
                final Contact fetched = (Contact) e.nextElement();
                j = fetched.getString(Contact.UID, 0).hashCode();

                if (j == k) {
                    // Device contact compared with the previous version; if the device copy
                    // differs, task 5 is dispatched before the new version is written.
                    resultset = readRecord(fetched, rd, rd.getStore().getFlags(), rd.getStore().getId());
                    if (resultset.updateFrom(rd))
                        store.dispatchTask(new TaggedValue(5, resultset.getStore()));
                    // Only entries marked dirty among the first 14 are written, each through
                    // applyField with the previous version used to locate values.
                    if (c.updateFrom(rd)){
                        AbstractEntry[] entries = c.getStore().getRecords();
                        // 14 record fields
                        for(int i = 0; i < 14; i++) {
                            if (entries[i].isDirty())
                             applyField(fetched, i, c, rd);
                        }
                        // The record is saved only after a successful commit; commit failures are
                        // swallowed and leave the record unsaved.
                        try {
                            fetched.commit();
                            store.updateEntry(c.getStore(), true);
                        } catch (Exception ex) {
                        }
                    }
                    // Stops at the first contact with the matching UID hash.
                    break;
                }
            }
        } catch (Exception ex) {
        }
        
        closeList();
	}

        /*
         * Writes one field of the new record version into the device contact,
         * comparing it with the previous version where needed.
         */
        private static void applyField(Contact dest, int entry, ContactData locRecord, ContactData remRecord) throws Exception {
                // Entry numbers map to fields: 0 and 1 name, 2 to 7 the six phone slots, 8
                // addresses, 9 title, 10 note, 11 nickname and 13 birthday. Text fields fall
                // through to the shared write at the end.
                int type = 0;
        	int field = 0;
                final AbstractEntry prop = locRecord.getStore().getRecord(entry);
                final AbstractEntry prop2 = remRecord.getStore().getRecord(entry);
                
        	switch (entry) {
        	case 0:
        	case 1:
                    String[] names = null;
                    try {
                        // Read the device's structured name to compare its given and family parts.
                        names = dest.getStringArray(Contact.NAME, 0);
                    }
                    catch (UnsupportedFieldException ex) {
                        try {
                            if (!dest.getString(Contact.FORMATTED_NAME, 0).equals(locRecord.getFullName())) {
                                setStringValue(dest, Contact.FORMATTED_NAME, 0, 0, locRecord.getFullName());
                            }
                        }
                        catch (Throwable th) {
                            addString(dest, Contact.FORMATTED_NAME, 0, locRecord.getFullName());
                        }
                        return;
                    }
                    catch (Throwable th) {
                        names = new String[5];
                        names[Contact.NAME_GIVEN] = locRecord.getFirstName();
                        names[Contact.NAME_FAMILY] = locRecord.getLastName();
                        addStringArray(dest, Contact.NAME, 0, names);
                        return;
                    }
                    finally {
                        locRecord.getFirstName();
                        if (names != null && !ContactData.equalsNullAsEmpty(locRecord.getFirstName(), names[Contact.NAME_GIVEN])) {
                            names[Contact.NAME_GIVEN] = locRecord.getFirstName();
                            setStringArrayValue(dest, Contact.NAME, 0, 0, names);
                        }
                        if (names != null && !ContactData.equalsNullAsEmpty(locRecord.getLastName(), names[Contact.NAME_FAMILY])) {
                            names[Contact.NAME_FAMILY] = locRecord.getLastName();
                            setStringArrayValue(dest, Contact.NAME, 0, 0, names);
                        }
                    }
                    return;
                
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				    
                                    NumberedTextProperty np = (NumberedTextProperty) prop;
                                    NumberedTextProperty np2 = (NumberedTextProperty) prop2;
                                    NumberedTextProperty[] values = null;
                                    final long nFlags2 = np2.getNumber();
                                    final long nFlags = np.getNumber();
                                    final String val = np.getValue();
                                    int ind = -1;
                                    
                                    // The previous version's flags pick the list: any of the
                                    // phone, mobile, fax or pager bits mean TEL, otherwise e-mail
                                    // (0x10) or URL (0x80).
                                    if ((nFlags2 & 4) == 0 && (nFlags2 & 0x20) == 0 && (nFlags2 & 8) == 0 && (nFlags2 & 0x40) == 0) {
                                        if ((nFlags2 & 0x10) != 0) {
                                            values = readFields(dest, Contact.EMAIL, 16);
                                            field = Contact.EMAIL;
                                        } else if ((nFlags2 & 0x80) != 0) {
                                            values = readFields(dest, Contact.URL, 128);
                                            field = Contact.URL;
                                        }
                                    } else {
                                        values = readFields(dest, Contact.TEL, 4);
                                        field = Contact.TEL;
                                    }
                                    
                                    // ind becomes the index of the device value matching the
                                    // previous version; it stays -1 when nothing matches.
                                    if (values != null) 
                                        for(int i = 0; i < values.length; i++){
                                            if (np2.sameEntry(values[i])){
                                                ind = i;
                                                break;
                                            }
                                        }
                                    // No match and an empty previous value means the slot was
                                    // empty before, so the new value is added. Otherwise the found
                                    // entry is overwritten with attributes from the new flags, and
                                    // an empty new value removes it.
                                    if (ind == -1 && np2.getValue().length() == 0) {
                                        addField(dest, np);
                                    } else {
                                        type = flagsToAttributes(nFlags);
                                        setStringValue(dest, field, ind, type, val);
                                    }    
                                    
                                    return;
                                case 8:
                            String[] home = null;
                            String[] work = null;
                            String[] other = null;
                            int homed = 0;
                            int workd = 0;
                            int nohomd = 0;
                            
                            // Scans device addresses and keeps the last one seen of each kind:
                            // home, work, or other when neither attribute is set. Indices stay 0
                            // when a kind is absent.
                            for (int i = 0; i < dest.countValues(Contact.ADDR); i++) {
                                if ((dest.getAttributes(Contact.ADDR, i) & Contact.ATTR_HOME) != 0) {
                                    home = dest.getStringArray(Contact.ADDR, i);
                                    homed = i;
                                } else if ((dest.getAttributes(Contact.ADDR, i) & Contact.ATTR_WORK) != 0) {
                                    work = dest.getStringArray(Contact.ADDR, i);
                                    workd = i;
                                } else {
                                    other = dest.getStringArray(Contact.ADDR, i);
                                    nohomd = i;
                                }    
                            }
                            
                            // Each kind present in the new record is written; writeAddress
                            // overwrites the device address found above only if it differs, or
                            // adds one when none of that kind existed.
                            if (locRecord.hasHomeAddress())
                                writeAddress(dest, homed, Contact.ATTR_HOME, locRecord.getAddressParts(1L), remRecord.getAddressParts(1L), home);
                            if (locRecord.hasWorkAddress())
                                writeAddress(dest, workd, Contact.ATTR_WORK, locRecord.getAddressParts(2L), remRecord.getAddressParts(2L), work);
                            if (locRecord.hasOtherAddress())
                                writeAddress(dest, nohomd, Contact.ATTR_OTHER, locRecord.getAddressParts(0L), remRecord.getAddressParts(0L), other);            
                        return;
                                            
				case 9:
					field = Contact.TITLE;
					break;
				case 10:
					field = Contact.NOTE;
					break;
				case 11:
					field = Contact.NICKNAME;
					break;
				case 13:
                            // Birthday is replaced only when it differs from the device value; if
                            // reading fails it is added instead.
                            final long l = locRecord.getDate();
                            try {
                                if (dest.getDate(Contact.BIRTHDAY, 0) != l)
                                    setDateValue(dest, Contact.BIRTHDAY, l);
                            } catch (Throwable th) {
                                    addDate(dest, Contact.BIRTHDAY, l);
                            }
                            return;
				default:
					break;
				}
				
                                // Title, note and nickname records are text properties; type stays
                                // 0, so no attribute is written.
                                final String val2 = ((TextProperty) prop).getValue();
                
        	try {
                    // Replaces the first value only when it differs; if it cannot be read, for
                    // example because none exists yet, the value is added.
                    if (!dest.getString(field, 0).equals(val2))
                        setStringValue(dest, field, 0, type, val2);
        	} catch (Throwable th) {
                    addString(dest, field, type, val2);
        	}                    
        }
        
	/**
	 * Starts a full sync (mode 2) if contacts are allowed, store key 4 is non-zero and no run is
	 * active. showMsg controls the empty-result status in syncAll.
	 */
	public static void startRestore(boolean showMsg) {
		try {
	            if (!SyncService.isContactsAllowed() || store.getLongValue(4) == 0) return;
                
                    if (syncThread != null)
                        return;
                    reportEmpty = showMsg;
                    mode = 2;
                    syncThread = new Thread(instance);
                    syncThread.start();
                        
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the startup check (mode 1) under the same guards.
	 */
	public static void startSync() {
		try {
	            if (!SyncService.isContactsAllowed() || store.getLongValue(4) == 0) return;
                    if (syncThread != null)
                        return;
                    mode = 1;
                    syncThread = new Thread(instance);
                    syncThread.start();
		} catch (Exception e) {
		}
	}

	/**
	 * mode is read when the thread runs, so it must be set before start, as both start methods do.
	 */
	public void run() {
            switch (mode){
                case 1:
                    // Clearing the cache makes mergeContacts reload stored records.
                    records = null;
                    try {
                        if (store.getLongValue(4) != 0) {
                            // -1 means no difference or an error; break leaves the switch and
                            // syncThread is cleared below.
                            if (mergeContacts() == -1)
                                break;
                            // On platform id 2 the dialog returns to the stored displayable;
                            // elsewhere it returns to the current screen.
                            if (store.getPlatformId() != 2) {
                                midlet.showDialog(SnapMIDlet.resources.getString("newdirtitle"), SnapMIDlet.resources.getString("startcont"), "", 0, instance, Display.getDisplay(midlet).getCurrent());
                            } else
                                midlet.showDialog(SnapMIDlet.resources.getString("newdirtitle"), SnapMIDlet.resources.getString("startcont"), "", 0, instance, displayable);
                            
                            }
                        else
                            break;
		} catch (Exception ex) { 
                }
                // After the dialog is shown, syncThread is left set so no new run starts until
                // onSubmit clears it.
                return;
                
                default:
                    return;
                case 2:
                    records = null;
                    syncAll();
                    break;
                
            }
            syncThread = null;
            
	}
        
	public void onSubmit(String value, int code) {
		
                // Clears the run marker and cached records so a restore can start immediately.
                syncThread = null;
                records = null;
                
                // Code 0 accepts and starts a full sync with no empty-result message.
                if (code == 0) {
                    mode = 0;
                    startRestore(false);
                    return;
                } else if (mode == 3) try {
                    store.putLongKey(4, 0);
                } catch (Exception ex) { };
                mode = 0;
                
                return;
                
                
	}    
    /**
     * Opens the default contact list read-only and asks whether it supports the field; false if it
     * cannot be opened.
     */
    public static boolean supportsField(final int fld) {
        ContactList jci;
        try {
            jci = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        }
        catch (final Exception e) {
            return false;
        }
        return jci.isSupportedField(fld); 
    }

    /**
     * Same check for the contact list with the given name.
     */
    public static boolean supportsFieldIn(final String name, final int fld) {
        ContactList jci;
        try {
            jci = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, name);
        }
        catch (final Exception e) {
            return false;
        }
        return jci.isSupportedField(fld); 
    }

    /**
     * Shows the first sync question once the guards pass; mode 3 tells onSubmit that a decline
     * should turn contact sync off.
     */
    public static void promptSync(final Displayable caller, final SyncService ss) {
        try {
            if (!SyncService.isContactsAllowed() || store.getLongValue(4) == 0) return;
            // reset clears any prior run state before the dialog is shown.
            reset();
            store = ss;
            mode = 3;
            midlet.showDialog(SnapMIDlet.resources.getString("title"), SnapMIDlet.resources.getString("contquest"), "", 0, instance, caller);
        } catch (Exception ex) {
        }
	}

    /**
     * Items of the named contact list opened read-only, or null if opening or listing fails.
     */
    public static Enumeration listContacts(final String name) {
        ContactList jci;
        try {
            jci = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY, name);                
        }
        catch (final Exception e) {
            return null;
        }
        
        try {
            return jci.items();
        }
        catch (final Exception e) {
            return null;
        }
        
    }

    /**
     * Names of the device's contact lists as reported by PIM.
     */
    public static String[] listNames() {
        return pim.listPIMLists(PIM.CONTACT_LIST);
    }
    
    /**
     * Items of the default contact list opened read-only, or null on failure.
     */
    public static Enumeration listDefaultContacts() {
        ContactList jci;
        try {
            jci = (ContactList) pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);                
        }
        catch (final Exception e) {
            return null;
        }
        
        try {
            return jci.items();
        }
        catch (final Exception e) {
            return null;
        }
    }
}
