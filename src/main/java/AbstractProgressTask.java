/**
 * Base for a task with an id, a size, progress and a cancel flag.
 */
public abstract class AbstractProgressTask extends BaseTask {

	private long id;
    /**
     * Stays 0 until a subclass calls setSize.
     */
    private long size;
    private boolean cancelled = false;
    private long progress = 0;
    
    /**
     * Create a new progress task with a given id
     * 
     * @param id
     */
    public AbstractProgressTask(long id) {
    	this.id = id;
    }
    
    public long getId() {
    	return id;
    }
    
    public long getProgress() {   	
    	return progress;	
    }
    
    public long getSize() {
    	return size;	
    }   

    public void markCancelled() {
    	cancelled = true;
    }
    
    public boolean isCancelled() {
    	return (cancelled);
    }
    
    /**
     * Lets a cancelled task run again.
     */
    public void clearCancelled() {
    	cancelled = false;
    }
    
    /**
     * Packs id, size and progress with a fixed constant.
     */
    public Rect getInfo() {
        return(new Rect(getId(), getSize(), getProgress(), 0x00FFFFFFL));
    }
    
    protected void setSize(long size) {
    	this.size = size;
    }
    
    abstract public XmlNode getRecord();
    
    abstract public boolean isRunning();
    
}
