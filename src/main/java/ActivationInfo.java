import java.util.Vector;

/**
 * Activation request data, serialized as an XML activate element.
 */
public class ActivationInfo extends XmlMessage {
    /**
     * Fields left unset go out as 0 or null; the four-argument constructor sets type to -1.
     */
    private long encoding;
    private long type;
    private String deviceReference;
    private long trickleType;
    private String trickleAddress;
    private String username;
    private String password;
    private long serviceId;
    private long configId;
    private String version;
    private Vector deviceCapabilities = new Vector();

	/**
	 * Instantiates a new activation info.
	 * 
	 * @param configId the config id
	 * @param user the user
	 * @param pass the pass
	 * @param trickle the trickle
	 */
	public ActivationInfo( long configId, String user, String pass,
			String trickle ) {
				
		this.configId = configId;
		this.username = user;
		this.password = pass;
		this.trickleAddress = trickle;
		// With this constructor the XML carries type -1 unless setType is called.
		type = -1;

	}
	
	/**
	 * Instantiates a new activation info.
	 * 
	 * @param type the type
	 * @param configId the config id
	 * @param user the user
	 * @param pass the pass
	 * @param trickle the trickle
	 */
	public ActivationInfo( long type, long configId, String user, String pass,
			String trickle ) {
		this.configId = configId;
		this.username = user;
		this.password = pass;
		this.trickleAddress = trickle;
		this.type = type;

	}

	/**
	 * Make xml activate element.
	 * 
	 * @return the xml node
	 */
	public XmlNode toActivateElement() {
		XmlNode elem, cap;
		elem = new XmlNode("activate");
		elem.addChild(new XmlNode("encoding", null, new Long(encoding), null));
		elem.addChild(new XmlNode("type", null, new Long(type), null));
		elem.addChild(new XmlNode("device-reference", deviceReference));
		// The element names spell "tickle" and differ from the field names; the XML names are what
		// gets written.
		elem.addChild(new XmlNode("tickle-type", null, new Long(trickleType), null));
		elem.addChild(new XmlNode("tickle-address", trickleAddress));
		elem.addChild(new XmlNode("version", version));
		elem.addChild(new XmlNode("serviceid", null, new Long(serviceId), null));
		elem.addChild(new XmlNode("configid", null, new Long(configId), null));
		elem.addChild(new XmlNode("username", username));
		elem.addChild(new XmlNode("password", password));

		cap = new XmlNode("device-capabilities");
		String[] cc = null;
		for (int i = 0; i < deviceCapabilities.size(); i++) {
			// Each capability must be a String[] with the element name at 0 and its text at 1; any
			// other element type throws ClassCastException.
			cc = (String[]) deviceCapabilities.elementAt(i);
			cap.addChild(new XmlNode(cc[0], cc[1]));
		}
		elem.addChild(cap);
		return elem;
	}

	/**
	 * Sets the encoding.
	 * 
	 * @param encoding the encoding
	 */
	public void setEncoding( long encoding ) {
		this.encoding = encoding;
	}

	/**
	 * Sets the trickle type.
	 * 
	 * @param type the trickle type
	 */
	public void setTrickleType( long type ) {
		this.trickleType = type;

	}

	/**
	 * Sets the device reference.
	 * 
	 * @param ref the ref
	 */
	public void setDeviceReference( String ref ) {
		this.deviceReference = ref;
	}

	/**
	 * Sets the activation type.
	 * 
	 * @param type the activation type
	 */
	public void setType( long type ) {
		this.type = type;

	}

	/**
	 * Sets the service id.
	 * 
	 * @param id the id
	 */
	public void setServiceId( long id ) {
		this.serviceId = id;

	}

	
	
	/**
	 * Sets the version.
	 * 
	 * @param version the version
	 */
	public void setVersion( String version ) {
		this.version = version;

	}
	
	
	/**
	 * Sets the device capabilities.
	 * 
	 * @param devices the devices
	 */
	public void setDeviceCapabilities( Vector devices ) {
		// The vector is kept by reference, so later changes by the caller appear in the XML, and
		// null makes toActivateElement throw.
		deviceCapabilities = devices;
	}
	
	public long getType(){
		return type;
	}

}
