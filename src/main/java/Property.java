/**
 * Base for a property with an id, a type code, a smart-property type and a dirty flag.
 */
public abstract class Property {

	private long id;
    /**
     * Stays 0 until a subclass calls setTypeCode.
     */
    private long typeCode;
    private boolean dirty = false;
    private long smartType = 0;
    
    /**
     * Create a new property with a given id
     * 
     * @param id
     */
    public Property(long id) {
    	this.id = id;
    }
    
    public long getId() {
    	return id;
    }
    
    public long getSmartType() {   	
    	return smartType;	
    }
    
    public long getTypeCode() {
    	return typeCode;	
    }   

    public void markDirty() {
    	dirty = true;
    }
    
    public boolean isDirty() {
    	return (dirty);
    }
    
    /**
     * Clears the mark, so the property no longer counts as changed.
     */
    public void clearDirty() {
    	dirty = false;
    }
    
    /**
     * Packs id, type code and smart-property type with a fixed constant.
     */
    public Rect getInfo() {
        return(new Rect(getId(), getTypeCode(), getSmartType(), 0x00FFFFFFL));
    }
    
    protected void setTypeCode(long typeCode) {
    	this.typeCode = typeCode;
    }
    
    abstract public XmlNode getRecord();
    
    abstract public boolean isUnset();
    
}
