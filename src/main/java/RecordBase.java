/*
 * Base for typed records kept in a CogObject; each subclass supplies an id, a property count, a
 * state and a version. A subclass constructor adds its default properties and then calls create,
 * which builds the CogObject and stamps state, version and the current time. Accessors reach
 * properties by index through the CogObject, and the static helpers do the same on any CogObject.
 */
import java.util.Vector;

public abstract class RecordBase 
{
  protected CogObject record;
  protected Property properties[];

  public abstract long getId();
  
  protected abstract int getCount();
  protected abstract long getState();
  protected abstract long getVersion();
  
  public void create( long objectId, long context) 
  {
    // Must follow the addProperty calls, since it hands over the array they filled.
    record = new CogObject( context, getId(), objectId, properties);
    
    record.setState( getState());
    record.setVersion( getVersion());
    record.setTime( System.currentTimeMillis());
  }
  
  public long getObjectId()
  {
  	return record.getObjectId();
  }
  
  protected void addProperty( Property property) {
    if (properties == null)
      properties = new Property[getCount()];
    // Each property goes into the slot equal to its id, so ids must run from 0 to getCount()-1.
    // The array is sized on the first call.
    properties[ (int)property.getId()] = property;
  }
  
  protected boolean getFlag( int id) {
    // Only the value 1 reads as true; setFlag writes 1 or 0.
    return getLong(id) == 1;
  }
  
  protected void setFlag( int id, boolean value) {
    setLong( id, value ? 1 : 0);
  }
  
  protected void setLong( int id, long value) {
    record.setProperty( new LongProperty( id, value));
  }
  
  protected void setString( int id, String value) {
    record.setProperty( new StringProperty( id, value));
  }
  
  protected long getLong( int id) {
    return ((LongProperty)record.getProperty( id)).getValue();
  }

  protected String getString( int id) {
    return ((StringProperty)record.getProperty( id)).getValue();
  }
  
  protected void setDate( int id, long value) {
    record.setProperty( new DateProperty( id, value));
  }
  
  protected String[] getStringArray( int id) {
    
    int p = 0;
    Vector elements = ((StringArrayProperty)record.getProperty( id)).getElements();
    String values[] = new String[ elements.size()];
    
    for (int i = 0; i < elements.size(); i++) {
      
      StringProperty property = (StringProperty)elements.elementAt( i);
      values[p++] = property.getValue();
    }
    
    return values;
  }
  
  protected void setStringArray( int id, String value[]) {

    // Each element takes the array's id, and the array is stored with type 2, the only element
    // type StringArrayProperty reads or writes.
    Vector elements = new Vector( value.length);
    
    for (int i = 0; i < value.length; i++) {
      
      elements.addElement( new StringProperty( id, value[i]));
    }
    
    record.setProperty( new StringArrayProperty( id, 2, elements));
  }
  
  public CogObject getRecord() {
    return record;
  }
  
  public static long readLong( int id, CogObject obj)
  {
    return ((LongProperty)obj.getProperty( id)).getValue();
  }
  
  public static void writeLong( int id, long value, CogObject obj)
  {
    obj.setProperty( new LongProperty( id, value));
  }

  public static String readString( int id, CogObject obj)
  {
    return ((StringProperty)obj.getProperty( id)).getValue();
  }

  public static FileAttachment readFile( int id, CogObject obj)
  {
    return (FileAttachment)obj.getProperty( id);
  }

}
