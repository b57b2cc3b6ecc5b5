/**
 * Wraps an action type and optional data, passing them to KeyedValue with the type first.
 */
public class ActionMessage extends KeyedValue
{
	public ActionMessage( int type )
	{
		this( null, type );
	}

	public ActionMessage( Object data, int type )
	{
		super( type, data );
	}
}
