/**
 * ActionEvent
 */
public class ActionEvent extends TaggedValue {

    /**
     * Method <code>ActionEvent</code>
     * 
     * @param topic
     * @param subjectId
     */
    public ActionEvent(Object topic, int subjectId) {

       super(subjectId,topic);
    }

    /**
     * Method <code>ActionEvent</code>
     * 
     * @param subjectId
     */
    public ActionEvent(int subjectId) {

       this(null,subjectId);
    }
}
