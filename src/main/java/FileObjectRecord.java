/**
 * Holds the ids of a file object (object, class, user and device), an incoming flag and its
 * FileAttachment. It can be built from an XmlNode record and written out as a filepdu XmlNode,
 * with each field exposed through setters and getters.
 */
public class FileObjectRecord {
 
	private long objectId;
	  
	private long classId;
	
	private long userId;

	private long deviceId;

    private FileAttachment property;

    private boolean incoming;
	    
	/**
	 * Leaves the ids at 0, incoming false and property null; setProperty must be called before
	 * toPdu, which calls getRecord on the property.
	 */
	public FileObjectRecord() {
	}
		
    /**
     * Expects the children objectid, classid, userid, deviceid, incomming and property. incoming
     * is true only when the incomming value equals 1.
     */
    public FileObjectRecord(XmlNode record){
                    this.objectId= record.findChild("objectid").getLongValue();
                    this.classId= record.findChild("classid").getLongValue();
                    this.userId= record.findChild("userid").getLongValue();
                    this.deviceId= record.findChild("deviceid").getLongValue();
                    this.incoming= record.findChild("incomming").getLongValue()==1;
                   
                    this.property = new FileAttachment(record.findChild("property"));
            }
            
    public long getClassId() {
		return classId;
	}	    
	    
	public void setObjectId(long id) {
			this.objectId = id;
	}

	public void setClassId(long classId) {
			this.classId = classId;
	}	    
	
	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public void setUserId(long userId) {
			this.userId = userId;
	}

	public void setProperty(FileAttachment record) {
		this.property = record;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public long getObjectId() {
		return objectId;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public long getUserId() {
		return userId;
	}

	
    public FileAttachment getProperty() {
		return property;
	}

	public boolean isIncoming() {
    		return incoming;
    }
    
    
    /**
     * The flag is written as 1 or 0 under the same incomming name the record constructor reads,
     * and the attachment's own record is appended as the last child.
     */
    public XmlNode toPdu() {
    		  XmlNode node = new XmlNode("filepdu");
   	    	  node.addChild(new XmlNode("objectid", null, new Long(getObjectId()),null));
   	    	  node.addChild(new XmlNode("classid", null, new Long(getClassId()),null));
    		  node.addChild(new XmlNode("userid", null, new Long(getUserId()),null));
   	    	  node.addChild(new XmlNode("deviceid", null, new Long(getDeviceId()),null));
   	    	 
   	    	  node.addChild(new XmlNode("incomming", null, new Long(isIncoming() ? 1L:0L),null));
   	    	  node.addChild(property.getRecord());
    	      
    	      return node;
     }
	   
	  
}
