public class KeyedValue {
   private int index;
   private Object value;
   private int key;

   public KeyedValue(int key, Object value) {
      this.key = key;
      this.value = value;
   }

   public int getIndex() {
      return this.index;
   }

   public Object getValue() {
      return this.value;
   }

   public int getKey() {
      return this.key;
   }

   public void setIndex(int index) {
      this.index = index;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
