public class StringProperty extends Property {
    private String value;

    public StringProperty(long id, String value) {
        super(id);

        this.value = value;
        setTypeCode(4);
    }
	
    public StringProperty(XmlNode xmlNode){
        super(xmlNode.findChild("id").getLongValue());

        value = xmlNode.findChild("string").getDataString();
        setTypeCode(4);
    }

    /**
     * A null value reads as "", so getRecord, toString and isUnset never see null.
     */
    public String getValue() {
        return (value==null) ? "" : value;
    }
    
    public XmlNode getRecord(){
	    XmlNode propNode = new XmlNode("property");
	    propNode.addChild(new XmlNode("id", null, new Long(getId()), null));
	    // An empty value still writes an empty "string" element.
	    if(getValue().length() > 0){
		    propNode.addChild(new XmlNode("string", getValue()));
	    } else {
		    propNode.addChild(new XmlNode("string"));
	    }
	    return propNode;
    }

    public String toString() {
        return "String:" + getValue();
    }

    public boolean isUnset() {
        // Unset while the value is empty and the property is not dirty.
        return getValue().length() == 0 && !isDirty();
    }
}
