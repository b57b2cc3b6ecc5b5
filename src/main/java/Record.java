import java.util.Vector;

public class Record extends RecordBase {
	
	protected long getState() {
		return 0L;
	}
	protected int getCount() {
		return 8;
	}
	public long getId() {
		return 1363L;
	
	}
	protected long getVersion() {
		return 2L;
	}
	/**
	 * Creates a new record
	 */
	public Record(long category, long uniqueId) {
		
		// Properties are indexed by the order they are added, 0 to 7, matching getCount; the
		// setters and the static readers below rely on these positions.
		super.addProperty(new StringProperty(0L, ""));

		super.addProperty(new StringProperty(1L, ""));
		
		super.addProperty(new StringProperty(2L, ""));
		
		super.addProperty(new DateProperty(3L, 0L));
		
		// Index 4 starts at 1 and is the flag isActive reads; collectMatches resets it to 0.
		super.addProperty(new IdProperty(4L, 1L));
		
		super.addProperty(new StringProperty(5L, ""));
		
		super.addProperty(new StringProperty(6L, ""));
		
		super.addProperty(new IdProperty(7L, 0L));
		
		super.create(category, uniqueId);
	}
   
	/**
	 * Creates a new record without a category
	 */
	public Record(long uniqueId) {
		// -1 stands for no category.
		this(-1, uniqueId);
	}
	
	public Record(CogObject vobj) {
		record = vobj;
	}
	
	public long getDate() {
  		return getLong(3);
  	}
	
	public boolean isActive() {
		return getFlag(4);
	}
	
	public void setName(String name){
		setString(1,name);
	}
	
	public void setUrl(String url){
		setString(2,url);
	}
	
	public void setTitle(String title){
		setString(0,title);
	}
	
	public void setTimestamp(long unix) {
		setLong(3,unix);
	}
	
	public void setCategory(long catId) {
		setLong(7, catId);
	}
	
	/**
	 * Only records with a timestamp above 0 can be chosen, and on equal timestamps the earliest in
	 * the vector wins. A null msgfolder ignores folder and category.
	 */
	public static CogObject findLatest(Vector amp, String msgfolder, long category){
		long time = 0;
		int latest = -1;
		if(amp == null || amp.size() == 0){
			return null;
		}
		if(msgfolder == null){
			for(int i = 0;i<amp.size();i++){
				CogObject r = (CogObject)amp.elementAt(i);
				long p_time = Record.readLong(3, r);
				if(p_time > time){
					time = p_time;
					latest = i;
				}
			}
		}else{
			for(int i = 0;i<amp.size();i++){
				CogObject r = (CogObject)amp.elementAt(i);
				long p_time = Record.readLong(3, r);
				long p_cat = Record.readLong(7, r);
				if(Record.readString(0, r).equals(msgfolder) && p_cat == category){
					if(p_time > time){
						time = p_time;
						latest = i;
					}
				}
			}
		}
		if(latest == -1) return null;
		return (CogObject)amp.elementAt(latest);
	}
	/**
	 * A null vector returns null. A null msgfolder never matches, since equals(null) is false.
	 */
	public static ListItem[] collectMatches(Vector ampl, String msgfolder, long catId, CogSyncService sync)
	{
		SortableVector lis = new SortableVector();
		if(ampl == null) return null;
			for(int i = 0;i<ampl.size();i++){
				CogObject r = (CogObject)ampl.elementAt(i);
				long p_time = Record.readLong(3, r);
				String folder = Record.readString(0, r);
				long p_cat = Record.readLong(7, r);
				if(folder.equals(msgfolder) && catId == p_cat){
					ListItem item = new ListItem(Record.readString(2, r));
					item.displayName = Record.readString(1, r);
					// size carries the timestamp, not a byte count.
					item.size = p_time;
					lis.addElement(item);
					// Clear the new message flag!
					if(sync!=null && Record.readLong(4, r) != 0){
						Record.writeLong(4, 0, r);
						sync.updateObject(r, true);
					}
				}
			}
		
		lis.sortByKey(1);
		
			return lis.getElements();
	}
}
