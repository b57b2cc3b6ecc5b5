/*
 * Property with type code 8 that holds StringProperty elements plus an element type. It is built
 * either from a vector or from a property node whose array child has a type and el children, and
 * getRecord writes the same layout back. Only element type 2 carries strings. For other types, el
 * nodes are skipped when reading and written empty.
 */
import java.util.Vector;

public class StringArrayProperty extends Property 
{

	private long type;
	private Vector elements;
  
  public StringArrayProperty( long id, long type, Vector value) 
  { 
      super(id);

      this.type = type;
      // The vector is kept as given, so changes made through getElements change what getRecord
      // writes.
      this.elements = value;
      setTypeCode( 8 );
      
      if ( elements.size() > 1 )
      {
      	reset();
      }
  }
  
  public StringArrayProperty( long id, long type) 
  { 
      this( id, type, new Vector());
  }
  
  public StringArrayProperty( XmlNode node)
  {
  	super( node.findChild("id").getLongValue());
    
  	XmlNode array = node.findChild( "array");
    
    setType( array.findChild( "type").getLongValue());
    
    setTypeCode( 8);
    
  	elements = new Vector();
    
    Vector list = array.findChildren( "el");
    
    // A null child list leaves the elements empty.
    if ( list != null )
    {
    	XmlNode node2 = null;
    	for ( int i = 0; i < list.size(); i++ )
      {
    		node2 = (XmlNode)list.elementAt(i);
    		switch ( (int)getType() )
    		{
    		case 2:
    			// Elements read here always get id 0, whatever ids they had when written.
    			elements.addElement( new StringProperty( 0, node2.findChild("string").getDataString() ));
    			break;
    		default:
    			break;
    		}
      }
    }
  }
  
  public void setType( long type )
  {
	  this.type = type;
  }
  
  public long getType() 
  { 
      return type;
  }
  
  public Vector getElements() 
  { 
      return elements;
  }

  private void reset()
  {
  	
  }
  
  public XmlNode getRecord() {
    
  	XmlNode node = new XmlNode("property");
    
  	node.addChild( new XmlNode("id", null, new Long( getId()), null));

  	XmlNode array = new XmlNode("array");
    
    array.addChild( new XmlNode("type", null, new Long( getType()), null));
    
    for ( int i = 0; i < elements.size(); i++ )
    {
    	XmlNode xmlNode = new XmlNode("el");
      switch ( (int)getType() )
      {
      case 2:
      	String value = ((StringProperty)elements.elementAt(i)).getValue(); 
      	// An empty string is written as a string node without data.
      	if (value.length() > 0)
      		xmlNode.addChild( new XmlNode("string", value));
      	else 
      		xmlNode.addChild( new XmlNode("string"));
        break;
      default:
        break;
      }
      array.addChild( xmlNode );
    }

    node.addChild( array);
  	
  	return node;
  }
  
  public boolean isUnset()
  {
  	// Unset only while there are no elements and it is not dirty.
  	return elements.size() == 0 && !isDirty();
  }
  
}
