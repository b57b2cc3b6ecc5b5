/*
 * Static helpers over the device's contact PIM lists, opened read-only either by name or as the
 * default list. The PIM instance is fetched lazily on first use and kept in a shared static field.
 * Failures to open a list or read its items are caught and returned as null or false instead of
 * being thrown.
 */
import java.util.Enumeration;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public class ContactLists
{
  public static ContactLists instance = null;
  
  private static PIM pim = null;
  
  public static String[] listLists()
  {
  	if ( pim == null )
  	{
  		pim = PIM.getInstance();
  	}
    
    // Unlike the other methods, this one does not catch errors from PIM.getInstance or
    // listPIMLists, so they reach the caller.
    return pim.listPIMLists( PIM.CONTACT_LIST);
  }
  
  public static Enumeration openItems( String listName)
  {
  	PIMList pimList = null;

    try
    {
	    if ( pim == null )
	  	{
	  		pim = PIM.getInstance();
	  	}
	
	    pimList = pim.openPIMList( PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
    }
    catch( Exception e )
    {
    	return null;
    }
    
    try
    {
      // A null result means either that the list could not be opened or that its items could not
      // be read, and callers cannot tell which.
      return pimList.items();
    }
    catch ( Exception e)
    {
      return null;
    }
  }
  
  public static Enumeration openDefaultItems()
  {
  	PIMList pimList = null;

    try
    {
	    if ( pim == null )
	  	{
	  		pim = PIM.getInstance();
	  	}
	
	    pimList = pim.openPIMList( PIM.CONTACT_LIST, PIM.READ_ONLY);
    }
    catch( Exception e )
    {
    	return null;
    }
    
    try
    {
      return pimList.items();
    }
    catch ( Exception e)
    {
      return null;
    }
  }
  
  public static boolean supportsField( String listName, int fieldId)
  {
  	if ( pim == null )
  	{
  		pim = PIM.getInstance();
  	}
  	
  	ContactList pimList = null;

    try
    {
	    pimList = (ContactList)pim.openPIMList( PIM.CONTACT_LIST, PIM.READ_ONLY, listName);
    }
    catch ( Exception e )
    {
    	return false;
    }
    
    return pimList.isSupportedField( fieldId);
  }

  public static boolean supportsDefaultField( int fieldId)
  {
  	if ( pim == null )
  	{
  		pim = PIM.getInstance();
  	}
  	
  	ContactList pimList = null;

    try
    {
	    pimList = (ContactList)pim.openPIMList( PIM.CONTACT_LIST, PIM.READ_ONLY);
    }
    catch ( Exception e )
    {
    	return false;
    }
    
    return pimList.isSupportedField( fieldId);
  }  
  
  
}
