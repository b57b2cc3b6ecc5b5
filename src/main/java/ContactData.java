/*
 * Wraps a fixed 14-entry RecordSet as a contact. Indexes 0 and 1 hold first and last name, 2 to 7
 * six phone entries, 8 a vector of address lines, 9 title, 10 memo, 11 nickname, 12 flags and 13 a
 * packed date. Text getters read an entry by key and report empty text as null. Setters build a
 * fresh entry with the same key and pass it to putRecord. Addresses live in up to three six-slot
 * blocks inside entry 8, found by their label and grown on demand. updateFrom compares two
 * contacts entry by entry and marks the differing entries of this store dirty.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.pim.Contact;

public class ContactData {
	public boolean active = true;
	public long revision = 0L;
	/**
	 * Every accessor reads or writes this store by entry key, so the key layout built in the main
	 * constructor must match the keys used below.
	 */
	public RecordSet store;
	public ContactData(long idx, long parent) {
		// Each entry's key equals its array index, which is the key the accessors later pass to
		// getRecord and putRecord.
		AbstractEntry[] arr = new AbstractEntry[14];
		arr[0] = new TextProperty(0L, "");
		arr[1] = new TextProperty(1L, "");
		// Phone slots start with numbers 4, 8 and 16 for the first three and 0 for the rest; their
		// text starts empty, so addEntry treats all six as free.
		arr[2] = new NumberedTextProperty(2L, 4L, "");
		arr[3] = new NumberedTextProperty(3L, 8L, "");
		arr[4] = new NumberedTextProperty(4L, 16L, "");
		arr[5] = new NumberedTextProperty(5L, 0L, "");
		arr[6] = new NumberedTextProperty(6L, 0L, "");
		arr[7] = new NumberedTextProperty(7L, 0L, "");
		// Entry 8 starts as a vector property whose children the address methods fill in six-slot
		// blocks.
		arr[8] = new VectorProperty(8L, 2L);
		arr[9] = new TextProperty(9L, "");
		arr[10] = new TextProperty(10L, "");
		arr[11] = new TextProperty(11L, "");
		arr[12] = new LongValue(12L, 0L);
		arr[12].setSize((long) 4);
		arr[13] = new LongValue(13L, 0L);
		this.revision = 0L;
		this.active = true;
		// Parent is passed first, then idx; idx is -1 when the contact is built through the
		// single-argument constructor.
		this.store = new RecordSet(parent, idx, 128L, arr);
		this.store.setSize(RecordSet.MAX_SIZE);
		this.store.setCreated(1L);
		this.store.setTimestamp(new NanoDate(System.currentTimeMillis()));
	}
	
	/**
	 * Wraps an existing record set without checking its layout; accessors assume it holds the same
	 * 14 keys and entry types, or their casts fail.
	 */
	public ContactData(RecordSet store) {
		this.store = store;
	}
	
	public ContactData(long parent) {
		this(-1L, parent);
	}
	// Packed date: day in bits 24-31, month in bits 16-23, year in bits 0-15
	public static Calendar toCalendar(long date) {
		// Starts from the current time in the default zone, overwrites the date fields and zeroes
		// the time fields, so the result is local midnight of the packed day.
		Calendar calendar = Calendar.getInstance();
		int bottom16 = (int) (date & 0xFFFFL);
		calendar.set(Calendar.YEAR, bottom16);
		int middle16 = (int) ((date & 0xFF0000L) >> 16);
		// The stored month is 1-based while Calendar.MONTH is 0-based, so a stored month of 3
		// becomes Calendar.MONTH 2.
		calendar.set(Calendar.MONTH, middle16 - 1);
		int top = (int) (date & 0xFF000000L);
		calendar.set(Calendar.DAY_OF_MONTH, top >> 24);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}
	public static long toMillis(long date) {
		// A packed value of 0 stands for no date and is returned as 0 without going through
		// Calendar.
		if(date != 0L) {
			return toCalendar(date).getTime().getTime();
		}
		return 0L;
	}
	
	/**
	 * Inverse of toCalendar in the default time zone; the time of day is dropped, so
	 * toMillis(fromMillis(t)) gives local midnight of t's day.
	 */
	public static long fromMillis(long millis) {
		Date d = new Date(millis);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		int day = calendar.get(Calendar.DAY_OF_MONTH) & 0xFF;
		// Addition binds tighter than &, so this is (MONTH + 1) & 0xFF, turning Calendar's 0-based
		// month back into the stored 1-based form.
		int month = calendar.get(Calendar.MONTH) + 1 & 0xFF;
		int year = calendar.get(Calendar.YEAR) & 0xFFFF;
		// Each field is shifted into its own byte range before being widened; a day of at most 31
		// keeps day << 24 positive as an int.
		return (long)(day << 24) | (long)(month << 16) | (long)year;
	}
	/**
	 * Goes through setPhone, so the slot key and the carried 0x200 bit are applied. If all six
	 * slots already hold text, the entry is dropped; null is ignored.
	 */
	public void addEntry(NumberedTextProperty newProp) {
		if(newProp == null) {
			return;
		}
		for(int i = 0; i < 6; i++) {
			NumberedTextProperty prop = getPhoneEntry(i);
			if(prop.getLength() == 0) {
				setPhone(i, newProp);
				return;
			}
		}
	}
	
	/**
	 * Returns the first index where the arrays differ, treating null and empty strings alike, or
	 * -1 when they match. The same reference counts as a match, and exactly one null array counts
	 * as a difference at 0. Only a1's length is walked.
	 */
	public static int firstDifference(String[] a1, String[] a2) {
		if(a1 == a2) return -1;
		if(a1 == null || a2 == null) return 0;
		for(int i = 0; i < a1.length; i++) {
			if(!equalsNullAsEmpty(a1[i], a2[i])) return i;
		}
		return -1;
	}
	
	public static boolean equalsNullAsEmpty(String s1, String s2) {
		if(s1 == null) s1 = "";
		if(s2 == null) s2 = "";
		return s1.equals(s2);
	}
	public String[] getAddressParts(long type) {
		String[] result = new String[7];
		if((type & 2L) != 0L) {
			result[Contact.ADDR_STREET] = getWorkLine1();
			result[Contact.ADDR_LOCALITY] = getWorkLine2();
			result[Contact.ADDR_REGION] = getWorkLine3();
			result[Contact.ADDR_POSTALCODE] = getWorkLine4();
			result[Contact.ADDR_COUNTRY] = getWorkLine5();
		}
		else if((type & 1L) != 0L) {
			result[Contact.ADDR_STREET] = getHomeLine1();
			result[Contact.ADDR_LOCALITY] = getHomeLine2();
			result[Contact.ADDR_REGION] = getHomeLine3();
			result[Contact.ADDR_POSTALCODE] = getHomeLine4();
			result[Contact.ADDR_COUNTRY] = getHomeLine5();
		}
		else {
			result[Contact.ADDR_STREET] = getOtherLine1();
			result[Contact.ADDR_LOCALITY] = getOtherLine2();
			result[Contact.ADDR_REGION] = getOtherLine3();
			result[Contact.ADDR_POSTALCODE] = getOtherLine4();
			result[Contact.ADDR_COUNTRY] = getOtherLine5();
		}
		return result;
	}
	public long getDate() {
		// The date is stored packed as day, month and year, so the millis returned are local
		// midnight of that day, or 0 when unset.
		LongValue date = (LongValue)this.store.getRecord(13L);
		return toMillis(date.getValue());
	}
	public RecordSet getStore() {
		return this.store;
	}
	public String getMemo() {
		return this.getStringField(10L);
	}
	/**
	 * Valid for phone 0 to 5, which map to keys 2 to 7.
	 */
	public NumberedTextProperty getPhoneEntry(int phone) {
		return (NumberedTextProperty)this.store.getRecord((long)(2 + phone));
	}
	public NumberedTextProperty getPhone1() {
		return (NumberedTextProperty)this.store.getRecord(2L);
	}
	public NumberedTextProperty getPhone2() {
		return (NumberedTextProperty)this.store.getRecord(3L);
	}
	public NumberedTextProperty getPhone3() {
		return (NumberedTextProperty)this.store.getRecord(4L);
	}
	public NumberedTextProperty getPhone4() {
		return (NumberedTextProperty)this.store.getRecord(5L);
	}
	public NumberedTextProperty getPhone5() {
		return (NumberedTextProperty)this.store.getRecord(6L);
	}
	public NumberedTextProperty getPhone6() {
		return (NumberedTextProperty)this.store.getRecord(7L);
	}
	public NumberedTextProperty[] getPhones() {
		NumberedTextProperty[] p = new NumberedTextProperty[6];
		p[0] = (NumberedTextProperty)this.store.getRecord(2L);
		p[1] = (NumberedTextProperty)this.store.getRecord(3L);
		p[2] = (NumberedTextProperty)this.store.getRecord(4L);
		p[3] = (NumberedTextProperty)this.store.getRecord(5L);
		p[4] = (NumberedTextProperty)this.store.getRecord(6L);
		p[5] = (NumberedTextProperty)this.store.getRecord(7L);
		return p;
	}
	public String getFirstName() {
		return this.getStringField(0L);
	}
	/**
	 * Joins first and last name with one space, using empty text for a missing part. Only when
	 * both are missing is the result a lone space, which is turned into null. A contact with just
	 * a first name gets a trailing space.
	 */
	public String getFullName() {
		StringBuffer fullname = new StringBuffer();
		String firstName = this.getFirstName();
		String lastName = this.getLastName();
		fullname.append(firstName == null ? "" : firstName).append(" ");
		fullname.append(lastName == null ? "" : lastName);
		String name = fullname.toString();
		if(name.equals(" ")) return null;
		return name;
	}
	public boolean hasHomeAddress() {
		// Any non-null line counts; getAddressLine already turns empty lines into null, so a block
		// of blank lines does not count as an address.
		if(this.getHomeLine1() != null || this.getHomeLine2() != null || this.getHomeLine3() != null || this.getHomeLine4() != null || this.getHomeLine5() != null) return true;
		return false;
	}
	public boolean hasOtherAddress() {
		if(this.getOtherLine1() != null || this.getOtherLine2() != null || this.getOtherLine3() != null || this.getOtherLine4() != null || this.getOtherLine5() != null) return true;
		return false;
	}
	public boolean hasWorkAddress() {
		if(this.getWorkLine1() != null || this.getWorkLine2() != null || this.getWorkLine3() != null || this.getWorkLine4() != null || this.getWorkLine5() != null) return true;
		return false;
	}
	
	/**
	 * Joins the five lines with ';'. StringBuffer appends a null line as the four characters null,
	 * so two contacts give equal strings only if their empty and filled lines match position by
	 * position. updateFrom compares these strings.
	 */
	public String getHomeAddress() {
		StringBuffer homeAddress = new StringBuffer();
		homeAddress.append(this.getHomeLine1()).append(";");
		homeAddress.append(this.getHomeLine2()).append(";");
		homeAddress.append(this.getHomeLine3()).append(";");
		homeAddress.append(this.getHomeLine4()).append(";");
		homeAddress.append(this.getHomeLine5());
		return homeAddress.toString();
	}
	public String getHomeLine2() {
		return this.getAddressLine("HOME", 2);
	}
	public String getHomeLine5() {
		return this.getAddressLine("HOME", 5);
	}
	public String getHomeLine3() {
		return this.getAddressLine("HOME", 3);
	}
	public String getHomeLine4() {
		return this.getAddressLine("HOME", 4);
	}
	public String getHomeLine1() {
		return this.getAddressLine("HOME", 1);
	}
	public String getNickname() {
		return this.getStringField(11L);
	}
	public String getLastName() {
		return this.getStringField(1L);
	}
	public String getTitle() {
		return this.getStringField(9L);
	}
	
	public String getOtherAddress() {
		StringBuffer otherAddress = new StringBuffer();
		otherAddress.append(this.getOtherLine1()).append(";");
		otherAddress.append(this.getOtherLine2()).append(";");
		otherAddress.append(this.getOtherLine3()).append(";");
		otherAddress.append(this.getOtherLine4()).append(";");
		otherAddress.append(this.getOtherLine5());
		return otherAddress.toString();
	}
	public String getOtherLine2() {
		return this.getAddressLine("OTHER", 2);
	}
	public String getOtherLine5() {
		return this.getAddressLine("OTHER", 5);
	}
	public String getOtherLine3() {
		return this.getAddressLine("OTHER", 3);
	}
	public String getOtherLine4() {
		return this.getAddressLine("OTHER", 4);
	}
	public String getOtherLine1() {
		return this.getAddressLine("OTHER", 1);
	}
	
	private String getAddressLine(String addr, int which) {
		// Entry 8 holds a flat vector of TextProperty children; line n of a block sits n places
		// after the block's label.
		VectorProperty property = (VectorProperty)this.store.getRecord(8L);
		Vector addresses = property.getChildren();
		int addressBlock = this.findAddressBlock(addr,addresses);
		if(addressBlock == -1) {
			return null;
		}
		// A vector too short to reach the requested line yields null rather than an index error.
		if(addresses.size() <= (addressBlock + which)) {
			return null;
		}
		String s = ((TextProperty)addresses.elementAt(addressBlock + which)).getValue();
		if(s != null && s.length() == 0) s = null;
		return s;
	}
	
	// Address blocks are 6 entries long: the type label followed by 5 lines
	private int findAddressBlock(String addr, Vector addresses) {
		// Only offsets 0, 6 and 12 are checked, so at most three blocks are found. For a 12-entry
		// vector with WORK at 6, looking up WORK returns 6 and OTHER returns -1.
		if(addresses.isEmpty()) return -1;
		else {
			String s = ((TextProperty)addresses.elementAt(0)).getValue();
			if(addr.equals(s)) return 0;
			if(addresses.size() <= 6) return -1;
			s = ((TextProperty)addresses.elementAt(6)).getValue();
			if(addr.equals(s)) return 6;
			if(addresses.size() <= 12) return -1;
			s = ((TextProperty)addresses.elementAt(12)).getValue();
			if(addr.equals(s)) return 12;
			else return -1;
		}
	}
	
	/**
	 * Expects a TextProperty at fieldId; empty and unset text both come back as null.
	 */
	public String getStringField(long fieldId) {
		TextProperty prop = (TextProperty)this.store.getRecord(fieldId);
		String s = prop.getValue();
		if(s != null && s.length() == 0) s = null;
		return s;
	}
	public long getFlags() {
		LongValue flags = (LongValue)this.store.getRecord(12L);
		return flags.getValue();
	}
	
	public String getWorkAddress() {
		StringBuffer workAddress = new StringBuffer();
		workAddress.append(this.getWorkLine1()).append(";");
		workAddress.append(this.getWorkLine2()).append(";");
		workAddress.append(this.getWorkLine3()).append(";");
		workAddress.append(this.getWorkLine4()).append(";");
		workAddress.append(this.getWorkLine5());
		return workAddress.toString();
	}
	public String getWorkLine2() {
		return this.getAddressLine("WORK", 2);
	}
	public String getWorkLine5() {
		return this.getAddressLine("WORK", 5);
	}
	public String getWorkLine3() {
		return this.getAddressLine("WORK", 3);
	}
	public String getWorkLine4() {
		return this.getAddressLine("WORK", 4);
	}
	public String getWorkLine1() {
		return this.getAddressLine("WORK", 1);
	}
	
	/**
	 * True for a null array, an empty array, or one holding only null or empty strings.
	 */
	public static boolean isBlank(String[] category) {
		if(category != null) {
			for(int i = 0; i < category.length; i++) {
				if(category[i] != null && category[i].length() != 0) return false;
			}
			return true;
		}
		else return true;
	}
	/**
	 * Compares the name, title, memo, nickname, date, phone and address entries, marks each entry
	 * of this store that differs from peer dirty, and returns whether any did. Text compares
	 * through getValue, so null and empty are equal. A phone entry matches only if both number and
	 * text match. The three address blocks are compared as joined strings, and any difference
	 * marks entry 8 as a whole.
	 */
	public boolean updateFrom(ContactData peer) {
		AbstractEntry[] old = this.store.getRecords();
		AbstractEntry[] update = peer.getStore().getRecords();
		this.store.resetRecords();
		boolean hasChanges = false;
		if(!((TextProperty)old[0]).getValue().equals(((TextProperty)update[0]).getValue())) {
			old[0].markDirty();
			hasChanges = true;
		}
		if(!((TextProperty)old[1]).getValue().equals(((TextProperty)update[1]).getValue())) {
			old[1].markDirty();
			hasChanges = true;
		}
		if(!((TextProperty)old[9]).getValue().equals(((TextProperty)update[9]).getValue())) {
			old[9].markDirty();
			hasChanges = true;
		}
		if(!((TextProperty)old[10]).getValue().equals(((TextProperty)update[10]).getValue())) {
			old[10].markDirty();
			hasChanges = true;
		}
		if(!((TextProperty)old[11]).getValue().equals(((TextProperty)update[11]).getValue())) {
			old[11].markDirty();
			hasChanges = true;
		}
		if(((LongValue)old[13]).getValue() != ((LongValue)update[13]).getValue()) {
			old[13].markDirty();
			hasChanges = true;
		}
		if(!((NumberedTextProperty)old[2]).sameEntry((NumberedTextProperty)update[2])) {
			old[2].markDirty();
			hasChanges = true;
		}
		if(!((NumberedTextProperty)old[3]).sameEntry((NumberedTextProperty)update[3])) {
			old[3].markDirty();
			hasChanges = true;
		}
		if(!((NumberedTextProperty)old[4]).sameEntry((NumberedTextProperty)update[4])) {
			old[4].markDirty();
			hasChanges = true;
		}
		if(!((NumberedTextProperty)old[5]).sameEntry((NumberedTextProperty)update[5])) {
			old[5].markDirty();
			hasChanges = true;
		}
		if(!((NumberedTextProperty)old[6]).sameEntry((NumberedTextProperty)update[6])) {
			old[6].markDirty();
			hasChanges = true;
		}
		if(!((NumberedTextProperty)old[7]).sameEntry((NumberedTextProperty)update[7])) {
			old[7].markDirty();
			hasChanges = true;
		}

		boolean homeAddressChanged = !this.getHomeAddress().equals(peer.getHomeAddress());
		boolean workAddressChanged = !this.getWorkAddress().equals(peer.getWorkAddress());
		boolean otherAddressChanged = !this.getOtherAddress().equals(peer.getOtherAddress());
		if(homeAddressChanged || workAddressChanged || otherAddressChanged) {
			old[8].markDirty();
			hasChanges = true;
		}
		return hasChanges;
	}
	/**
	 * Writes addressSlot at index slot, padding with null-text entries first if the vector is
	 * shorter. For slot 7, integer division gives 7 / 6 = 1, so blockEnd is 12 and the vector ends
	 * up at least 12 long.
	 */
	private void putAddressSlot(int slot, String addressSlot, Vector addresses) {
		while(addresses.size() < slot) addresses.addElement(new TextProperty(8L, (String)null));
		// When the vector is exactly slot long the value is appended; otherwise the existing child
		// at slot is replaced.
		if(addresses.size() == slot) addresses.addElement(new TextProperty(8L, addressSlot));
		else addresses.setElementAt(new TextProperty(8L, addressSlot), slot);
		// Pad the vector up to the end of the block containing the slot
		float x = slot / 6;
		int next = (int)x;
		if(x - next > 0.5) next++;
		int blockEnd = (next + 1) * 6;
		while(addresses.size() < blockEnd) addresses.addElement(new TextProperty(8L, (String)null));
	}
	public void setAddress(String[] parts, int type) {
		if((type & Contact.ATTR_WORK) != 0) {
			this.setWorkLine1(parts[Contact.ADDR_STREET]);
			this.setWorkLine2(parts[Contact.ADDR_LOCALITY]);
			this.setWorkLine3(parts[Contact.ADDR_REGION]);
			this.setWorkLine4(parts[Contact.ADDR_POSTALCODE]);
			this.setWorkLine5(parts[Contact.ADDR_COUNTRY]);
		}
		else if((type & Contact.ATTR_OTHER) != 0) {
			this.setOtherLine1(parts[Contact.ADDR_STREET]);
			this.setOtherLine2(parts[Contact.ADDR_LOCALITY]);
			this.setOtherLine3(parts[Contact.ADDR_REGION]);
			this.setOtherLine4(parts[Contact.ADDR_POSTALCODE]);
			this.setOtherLine5(parts[Contact.ADDR_COUNTRY]);
		}
		else {
			this.setHomeLine1(parts[Contact.ADDR_STREET]);
			this.setHomeLine2(parts[Contact.ADDR_LOCALITY]);
			this.setHomeLine3(parts[Contact.ADDR_REGION]);
			this.setHomeLine4(parts[Contact.ADDR_POSTALCODE]);
			this.setHomeLine5(parts[Contact.ADDR_COUNTRY]);
		}
	}
	
	/**
	 * Only day, month and year survive; the time of day is lost.
	 */
	public void setDate(long millis) {
		this.store.putRecord(new LongValue(13L, fromMillis(millis)));
	}
	
	public void setMemo(String memo) {
		this.store.putRecord(new TextProperty(10L, memo));
	}
	
	/**
	 * Sets bit 0x200 of the new entry's number when the number already stored under the same key
	 * has it, so that bit carries across replacements. textProp's key must already be set.
	 */
	private void saveEntry(NumberedTextProperty textProp) {
		long existingType = ((NumberedTextProperty)this.store.getRecord(textProp.getKey())).getNumber() & 0x200L;
		textProp.setNumber(textProp.getNumber() | existingType);
		this.store.putRecord(textProp);
	}
	
	public void setPhone(int whichPhone, NumberedTextProperty textProp) {
		// The key must be set before saveEntry, which looks up the current entry by it; whichPhone
		// 0 to 5 maps to keys 2 to 7.
		textProp.setKey(2 + whichPhone);
		this.saveEntry(textProp);
	}
	
	public void setFirstName(String firstName) {
		this.store.putRecord(new TextProperty(0L, firstName));
	}
	
	/**
	 * Splits at the first space only: Ann Marie Lee gives first name Ann and last name Marie Lee.
	 * Without a space, only the first name is set and the last name keeps its old value. null
	 * clears both.
	 */
	public void setFullName(String fullName) {
		if(fullName != null) {
			int spacepos = fullName.indexOf(" ");
			if(spacepos != -1) {
				String firstName = fullName.substring(0, spacepos);
				this.setFirstName(firstName);
				String lastName = fullName.substring(spacepos + 1, fullName.length());
				this.setLastName(lastName);
			}
			else this.setFirstName(fullName);
		}
		else {
			setFirstName("");
			setLastName("");
		}
	}
	
	public void setHomeLine2(String line2) {
		this.setAddressLine("HOME", 2, line2);
	}
	public void setHomeLine5(String line5) {
		this.setAddressLine("HOME", 5, line5);
	}
	public void setHomeLine3(String line3) {
		this.setAddressLine("HOME", 3, line3);
	}
	public void setHomeLine4(String line4) {
		this.setAddressLine("HOME", 4, line4);
	}
	public void setHomeLine1(String line1) {
		this.setAddressLine("HOME", 1, line1);
	}
	public void setNickname(String nickname) {
		this.store.putRecord(new TextProperty(11L, nickname));
	}
	public void setLastName(String lastName) {
		this.store.putRecord(new TextProperty(1L, lastName));
	}
	public void setTitle(String title) {
		this.store.putRecord(new TextProperty(9L, title));
	}
	
	public void setOtherLine2(String line2) {
		this.setAddressLine("OTHER", 2, line2);
	}
	public void setOtherLine5(String line5) {
		this.setAddressLine("OTHER", 5, line5);
	}
	public void setOtherLine3(String line3) {
		this.setAddressLine("OTHER", 3, line3);
	}
	public void setOtherLine4(String line4) {
		this.setAddressLine("OTHER", 4, line4);
	}
	public void setOtherLine1(String line1) {
		this.setAddressLine("OTHER", 1, line1);
	}
	
	public void setFlags(long flags) {
		this.store.putRecord(new LongValue(12L, flags));
	}
	
	public void setWorkLine2(String line2) {
		this.setAddressLine("WORK", 2, line2);
	}
	public void setWorkLine5(String line5) {
		this.setAddressLine("WORK", 5, line5);
	}
	public void setWorkLine3(String wline3) {
		this.setAddressLine("WORK", 3, wline3);
	}
	public void setWorkLine4(String line4) {
		this.setAddressLine("WORK", 4, line4);
	}
	public void setWorkLine1(String line1) {
		this.setAddressLine("WORK", 1, line1);
	}
	
	public String toString() {
		return this.store.toString();
	}
	
	/**
	 * Finds the labelled block or, if it is absent, starts a new one at the end. The label goes
	 * into slot size, putAddressSlot pads to six, and then the line is written at block plus
	 * which. From an empty vector, setWorkLine3 puts WORK at 0, pads to 6, then sets slot 3.
	 */
	private void setAddressLine(String addr, int which, String line) {
		VectorProperty property = (VectorProperty)this.store.getRecord(8L);
		Vector addresses = property.getChildren();
		int addressBlock = this.findAddressBlock(addr, addresses);
		if(addressBlock == -1) {
			int size = addresses.size();
			// A length other than 0, 6 or 12 means the blocks are not whole, so no new block is
			// started. A vector already holding three blocks, 18 long, also ends up here.
			if(size != 0 && size != 6 && size != 12) throw new IllegalStateException("CogContactData: Address property misused. Array size = " + addresses.size());
			this.putAddressSlot(size, addr, addresses);
			addressBlock = size;
		}
		this.putAddressSlot(addressBlock + which, line, addresses);
		// The modified vector is set back and the entry is re-put, so the change goes through
		// putRecord like every other setter.
		property.setChildren(addresses);
		this.store.putRecord(property);
	}
	
}
