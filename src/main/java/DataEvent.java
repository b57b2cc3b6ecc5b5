public class DataEvent extends TaggedValue {

    /** Variable <code>data</code> argument to pass with event subject. */
    private Object data = null;

    /**
     * Getter for the property <code>data</code>.
     * 
     * @return data
     */
    public Object getData() {
        return data;
    }

    /**
     * Create a new instance of <code>DataEvent</code>.
     * 
     * @param subjectId
     * @param topic
     */
    public DataEvent(int subjectId, Object topic) {
        super(subjectId,topic);
    }

    /**
     * Create a new instance of <code>DataEvent</code>.
     * 
     * @param subjectId
     * @param data
     * @param topic
     */
    public DataEvent(int subjectId, Object data, Object topic) {
        super(subjectId,topic);
        this.data = data;
    }
}
