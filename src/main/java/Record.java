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
	public Record(long objectId, long context) {
		
		// Properties are indexed by the order they are added, 0 to 7, matching getCount; the
		// setters and the static readers below rely on these positions.
		super.addProperty(new StringProperty(0L, ""));

		super.addProperty(new StringProperty(1L, ""));
		
		super.addProperty(new StringProperty(2L, ""));
		
		super.addProperty(new DateProperty(3L, 0L));
		
		// Index 4 starts at 1 and is the unread flag isUnread reads; collectMatches resets it to 0.
		super.addProperty(new LongProperty(4L, 1L));
		
		super.addProperty(new StringProperty(5L, ""));
		
		super.addProperty(new StringProperty(6L, ""));
		
		super.addProperty(new LongProperty(7L, 0L));
		
		super.create(objectId, context);
	}
   
	/**
	 * Creates a new record without an object id
	 */
	public Record(long context) {
		// -1 stands for no object id.
		this(-1, context);
	}
	
	public Record(CogObject vobj) {
		record = vobj;
	}
	
	public long getDate() {
  		return getLong(3);
  	}
	
	public boolean isUnread() {
		return getFlag(4);
	}
	
	public void setAuthor(String author){
		setString(1,author);
	}
	
	public void setText(String text){
		setString(2,text);
	}
	
	public void setThreadKey(String threadKey){
		setString(0,threadKey);
	}
	
	public void setTimestamp(long unix) {
		setLong(3,unix);
	}
	
	public void setServiceKey(long serviceKey) {
		setLong(7, serviceKey);
	}
	
	/**
	 * Only records with a timestamp above 0 can be chosen, and on equal timestamps the earliest in
	 * the vector wins. A null threadKey ignores thread key and service key.
	 */
	public static CogObject findLatest(Vector amp, String threadKey, long serviceKey){
		long time = 0;
		int latest = -1;
		if(amp == null || amp.size() == 0){
			return null;
		}
		if(threadKey == null){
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
				long p_key = Record.readLong(7, r);
				if(Record.readString(0, r).equals(threadKey) && p_key == serviceKey){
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
	 * A null vector returns null. A null threadKey never matches, since equals(null) is false.
	 */
	public static ListItem[] collectMatches(Vector ampl, String threadKey, long serviceKey, CogSyncService sync)
	{
		SortableVector lis = new SortableVector();
		if(ampl == null) return null;
			for(int i = 0;i<ampl.size();i++){
				CogObject r = (CogObject)ampl.elementAt(i);
				long p_time = Record.readLong(3, r);
				String folder = Record.readString(0, r);
				long p_key = Record.readLong(7, r);
				if(folder.equals(threadKey) && serviceKey == p_key){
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
