/**
 * Typed view over a record with three string properties: username at index 0, password at 1 and
 * host at 2. The id and context constructors create a new record with empty strings through
 * RecordBase.create. The CogObject constructor wraps an existing record without adding properties.
 */
public class AccountRecord extends RecordBase 
{
  
	protected long getState() {
		return 0;
	}
	
	protected int getCount() { 
		return 3; 
	}
  
  public long getId() { 
      return 0x578;
  }
  
  public AccountRecord( long objectId, long context)  { 
      super();

      addProperty( new StringProperty( 0, ""));
      addProperty( new StringProperty( 1, ""));
      addProperty( new StringProperty( 2, ""));

      create( objectId, context);
  }
  
  public AccountRecord( long context)  { 
      this( -1, context);
  }
  
  public AccountRecord(CogObject record) {
      this.record = record;
  }

  public String getUsername() {
      return getString( 0);
  }
  
  public String getPassword() {
      return getString( 1);
  }
  
  public String getHost()
  {
  	return getString( 2);
  }
  
  public void setHost( String host)
  {
  	setString( 2, host);
  }
  
  protected long getVersion() {
      return 1;
  }
}
