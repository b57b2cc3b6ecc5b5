/**
 * String property that also carries a long type, with type code 6 in place of StringProperty's 4.
 * Its XML form is a "property" node holding "id" and a "typedstring" child with "type" and
 * "string". The type is always written; an empty value becomes an empty "string" element.
 */
public class TypedStringProperty extends StringProperty {
    private long type;

    public TypedStringProperty(long id, long type, String value) {
        super(id, value);
        this.type = type;
        // Called after the superclass constructor, so it overrides the code 4 set there.
        setTypeCode(6);
    }

	
    public TypedStringProperty(XmlNode xmlNode){
        super(xmlNode.findChild("id").getLongValue(),
              xmlNode.findChild("typedstring").findChild("string").getDataString());
        // Both the value and the type are read from the typedstring child.
        type = xmlNode.findChild("typedstring").findChild("type").getLongValue();
        setTypeCode(6);
    }

    public long getType() {
        return type;
    }

    public String toString() {
        return "Type:" + type + " " + getValue();
    }
    
    public XmlNode getRecord(){
	    XmlNode propNode = new XmlNode("property");
	    propNode.addChild(new XmlNode("id", null, new Long(getId()), null));
	    XmlNode typedStringNode = new XmlNode("typedstring");
	    // Both branches write the type first; they differ only in whether the string element has
	    // content.
	    if(getValue().length() > 0){
		    typedStringNode.addChild(new XmlNode("type", null, 
				    new Long(getType()), null));
		    typedStringNode.addChild(new XmlNode("string", getValue()));
	    } else {
		    typedStringNode.addChild(new XmlNode("type", null, 
				    new Long(getType()), null));
		    typedStringNode.addChild(new XmlNode("string"));
	    }
	    propNode.addChild(typedStringNode);
	    return propNode;
    }

    public boolean isUnset() {
        // Unset while the value is empty and the property is not dirty.
        return getValue().length() == 0 && !isDirty();
    }
}
