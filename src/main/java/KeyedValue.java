/**
 * Holds an int key fixed at construction, a replaceable value, and a sequence number that stays 0
 * until setSequence is called.
 */
public class KeyedValue {
   private int sequence;
   private Object value;
   private int key;

   public KeyedValue(int key, Object value) {
      this.key = key;
      this.value = value;
   }

   public int getSequence() {
      return this.sequence;
   }

   public Object getValue() {
      return this.value;
   }

   public int getKey() {
      return this.key;
   }

   public void setSequence(int sequence) {
      this.sequence = sequence;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
