/**
 * Base for a property with an id, a size, a smart-property type and a dirty flag.
 */
public abstract class Property {

	private long id;
    /**
     * Stays 0 until a subclass calls setSize.
     */
    private long size;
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
    
    public long getSize() {
    	return size;	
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
     * Packs id, size and smart-property type with a fixed constant.
     */
    public Rect getInfo() {
        return(new Rect(getId(), getSize(), getSmartType(), 0x00FFFFFFL));
    }
    
    protected void setSize(long size) {
    	this.size = size;
    }
    
    abstract public XmlNode getRecord();
    
    abstract public boolean isUnset();
    
}
