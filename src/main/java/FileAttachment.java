/**
 * Property with type code 9 that describes a file: id, size, name, url, path, mime type and a
 * follows-file flag. The XmlNode constructor reads these from a property node's id and file
 * children, and getRecord writes the same structure back. When the path read contains "$", the
 * name gets the file id as a prefix. The path is then replaced by a directory under the database
 * directory, named after the hex of the path's hash made positive, plus "thumb/". For example, a
 * hash of -255 gives "ff" then "thumb/". isFollowsFile is true only for the value 1, and isUnset
 * never reports the property unset.
 */
public class FileAttachment extends Property 
{
  private long followsFile;
  private String path;
  private String url;
  private String mime;
  private String name;
  private long fileSize;
  private long fileId;
  
  public FileAttachment( long id, long followsFile, String path, String name, long fileSize, long fileId) { 
      super( id);
      setTypeCode( 9);

      this.followsFile = followsFile;
      this.path = path;
      this.name = name;
      this.fileSize = fileSize;
      this.fileId = fileId;
  }

  public FileAttachment( long id) { 
      super( id);
      setTypeCode( 9);
  }
  
  public FileAttachment( XmlNode node) { 
	  super( node.findChild("id").getLongValue());
	  XmlNode file = node.findChild( "file");
	  fileId = file.findChild( "fileid").getLongValue();
	  fileSize = file.findChild( "size").getLongValue();
	  name = file.findChild( "name").getDataString();
	  url = file.findChild( "url").getDataString();
	  path = file.findChild( "path").getDataString();
	  
	  if (path != null && path.indexOf("$") > -1) 
	  {
		  name = fileId + name;
		  int nHash = path.hashCode();
		  if (nHash < 0) nHash *= -1;
		  path = StorageLocations.getDbDir() + Integer.toHexString(nHash) + "thumb/";
	  }
	  
	  mime = file.findChild( "mime").getDataString();
	  followsFile = file.findChild( "filefollows").getLongValue();
	  setTypeCode( 9);
  }
  
  public long getFileId()
  {
	  return fileId;
  }
  
  public String getName()
  {
	  return name;
  }
  
  public String getPath()
  {
	  return path;
  }
  
  public long getFileSize()
  {
	  return fileSize;
  }
  
  public boolean isFollowsFile()
  {
	  return followsFile == 1;
  }
  
  public XmlNode getRecord() {
    
	  XmlNode node = new XmlNode("property");
	    
	  node.addChild( new XmlNode("id", null, new Long( getId()), null));
	
	  XmlNode file = new XmlNode("file");
	  file.addChild( new XmlNode( "fileid", null, new Long( fileId), null));
	  file.addChild( new XmlNode( "size", null, new Long( fileSize), null));
	  file.addChild( new XmlNode( "name", name));
	  file.addChild( new XmlNode( "url", url));
	  file.addChild( new XmlNode( "path", path));
	  file.addChild( new XmlNode( "mime", mime));
	  file.addChild( new XmlNode( "filefollows", null, new Long( followsFile), null));
	    
	  node.addChild( file);
	  
	  return node;
  }
  
  public boolean isUnset()
  {
  	return false;
  }
  
}
